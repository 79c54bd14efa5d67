package unnamed;

import javax.microedition.lcdui.Canvas;

/** This class is the base for drawable classes.*/
public abstract class BaseCanvas extends Canvas {

	/**
	 * Shared drawing state for subclasses; color starts as white (0xFFFFFF) until setColor is
	 * called.
	 */
	protected int posX = 0, posY = 0, width = 0, offset = 0, color = 0xFFFFFF, flags = 0;

	public final void setOffset(int o) {

		offset = o;
	}

	public final int getOffset() {

		return offset;
	}
	public final void setColor(int c) {

		color = c;
	}
}
