/*
 * Draws a full-screen busy indicator: a box holding the progress text and a bar with a 4 px block.
 * The block moves 4 px on each paint and wraps when tick reaches 60. start schedules a
 * ProgressTask every 100 ms, and only once, since it checks for a null timer. stop cancels that
 * timer, resets tick and makes the saved previous screen current again; any key press calls stop.
 * Bar geometry is fixed in the constructor from the screen size.
 */
package unnamed;

import core.IMLoader;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

final class ProgressCanvas extends Canvas {


	private int tick;

	private String text;

	private Timer timer;

	private long startTime;

	private Displayable previous;

	private int barX;

	private int barY;

	private int barHeight;

	private int barWidth;

	public ProgressCanvas(ContactList contactList, Displayable previous) {
		super();
		this.text = Strings.get(Strings.PROGRESS);
		this.timer = null;
		this.previous = previous;
		// The 61 px bar is centred horizontally; on a 240 px wide screen it spans x 89 to 150.
		this.barX = this.getWidth() / 2 - 31;
		// Places the bar near the bottom of the text box; with height 300, barY = 150 - 15 + 50 -
		// 12 = 173, inside a box drawn from y 137 to 183.
		this.barY = this.getHeight() / 2 - 15 + this.getHeight() / 6 - 2 * this.getHeight() / 50;
		this.barHeight = this.getHeight() / 50;
		this.barWidth = 61;
	}

	protected final void paint(Graphics graphics) {
		int width = this.getWidth();
		int height = this.getHeight();
		// Wrapping at 60 keeps the 4 px block inside the 61 px bar, since the largest tick drawn
		// is 56 and the block then ends at barX + 60.
		if (this.tick >= 60) {
			this.tick = 0;
		}

		int boxY = height / 2 - 15 + 2;
		int boxWidth = width * 2 / 3;
		int boxHeight = height / 6 - 4;
		int color = graphics.getColor();

		graphics.setColor(13355727);
		graphics.fillRect((width - boxWidth) / 2, boxY - 2, boxWidth, boxHeight + 4);
		graphics.setColor(0);
		graphics.drawRect((width - boxWidth) / 2 + 2, boxY, boxWidth - 4, boxHeight);
		graphics.setColor(color);
		graphics.drawString(this.text, width / 2, boxY + 2, Graphics.TOP | Graphics.HCENTER /* 17 */);
		graphics.setColor(3958773);
		graphics.drawRect(this.barX, this.barY, this.barWidth, this.barHeight);
		graphics.fillRect(this.barX + this.tick, this.barY + 1, 4, this.barHeight - 1);
		this.tick += 4;
	}

	public final void start() {
		if (this.timer == null) {
			this.startTime = System.currentTimeMillis();
			this.timer = new Timer();
			this.timer.schedule(new ProgressTask(this), 0L, 100L);
		}
	}

	public final void stop() {
		this.tick = 0;
		try {			
			// If stop runs before start, the timer is null and the exception is caught, so the
			// previous screen is still restored.
			this.timer.cancel();
			this.timer = null;
		} catch (Exception e) {}
		
		IMLoader.setCurrent(this.previous);
	}

	public final synchronized void keyPressed(int keyCode) {
		this.stop();
	}
}
