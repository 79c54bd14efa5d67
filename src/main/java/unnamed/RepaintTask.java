/*
 * Timer task that repaints a 61 by 5 pixel strip of the progress canvas, centred horizontally 14
 * pixels below the middle.
 */
package unnamed;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
	private final ProgressIndicator progress;

	RepaintTask(ProgressIndicator progress) {
		this.progress = progress;
	}

	public final void run() {
		ProgressIndicator.getCanvas(this.progress).repaint(ProgressIndicator.getCanvas(this.progress).getWidth() / 2 - 31, ProgressIndicator.getCanvas(this.progress).getHeight() / 2 + 14, 61, 5);
	}
}
