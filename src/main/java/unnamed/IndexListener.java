package unnamed;

/**
 * Interface for index listeners
 *
 */
public interface IndexListener {

	/**
	 * Called when the item at the given index is selected.
	 *
	 * @param index The index
	 */
	public void itemSelected(final int index);
}
