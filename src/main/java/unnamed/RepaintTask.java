package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

final class RepaintTask extends TimerTask {
	private final ProgressIndicator progress;

	RepaintTask(ProgressIndicator progress) {
		this.progress = progress;
	}

	public final void run() {
		((Canvas)ProgressIndicator.getCanvas(this.progress)).repaint(((Canvas)ProgressIndicator.getCanvas(this.progress)).getWidth() / 2 - 31, ((Canvas)ProgressIndicator.getCanvas(this.progress)).getHeight() / 2 + 14, 61, 5);
	}
}
