/*
 * Timer task that switches the display back to a MessageScreen's previous screen once its delay
 * expires.
 */
package unnamed;

import core.IMLoader;

import java.util.TimerTask;

final class RestoreTask extends TimerTask {

	private final MessageScreen screen;

	RestoreTask(MessageScreen screen) {
		this.screen = screen;
	}
	public final void run() {
	
		IMLoader.getDisplay().setCurrent(MessageScreen.getPrevious(screen));
	}
}
