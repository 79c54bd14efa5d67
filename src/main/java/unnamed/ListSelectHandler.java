package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.List;

final class ListSelectHandler implements IndexListener
{
	private final AccountListScreen owner;
	
	ListSelectHandler(
		AccountListScreen owner)
	{
		this.owner = owner;
	}

	public void
	itemSelected(int index)
	{
		// Forwards a selection only when the current menu canvas has items. An empty menu ignores
		// it.
		if (((MenuCanvas)IMLoader.getCurrent()).getItemCount () > 0)
			this.owner.commandAction (List.SELECT_COMMAND, IMLoader.getCurrent());
	}
}
