/*
 * Counts timer runs: the first run repaints the splash, and the second run closes it.
 */
package unnamed;

import java.util.TimerTask;

final class SplashTimerTask extends TimerTask {

    private int timerCount;
    private final SplashCanvas owner;

    private SplashTimerTask(SplashCanvas splashCanvas, byte ignored) {
        this.owner = splashCanvas;
    }

    public final void run() {
        if (this.timerCount == 1) {
            SplashCanvas.closeSplash(this.owner);
            return;
        }
        try {
            this.timerCount = this.timerCount + 1;
        } catch (Exception e) {}
        this.owner.repaint();
    }

    SplashTimerTask(SplashCanvas splashCanvas) {
        this(splashCanvas, (byte) 0);
    }
}
