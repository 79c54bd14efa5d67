/*
 * Shows a splash image centered on a white screen until it is dismissed by a key press, a pointer
 * press, a paint error, or the timer task's second run. Dismissing cancels the timer once and then
 * switches to the main screen. The screen height is kept in a public static field for use
 * elsewhere.
 */
package unnamed;

import core.IMLoader;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

    private static int screenWidth = 0;
    public static int screenHeight = 0;

    private int splashDelay = 2000;

    private static Image splashImage = null;
    private int centerX = 0;
    private int centerY = 0;

    private Timer timer = new Timer();


    public SplashCanvas() {
        splashImage = IconCache.loadImage("/splash.png");
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // Zero delay with a 2000 ms period: the task repaints at once and closes the splash on its
        // next run, about two seconds later.
        timer.schedule(new SplashTimerTask(this), 0, this.splashDelay);
    }

    public final void paint(Graphics g) {
        try {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImage != null)
                g.drawImage(splashImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

        } catch (Exception e) {
            dismissSplash();
        }
    }

    public final void keyPressed(int keyCode) {
        dismissSplash();
    }

    public final void pointerPressed(int x, int y) {
        dismissSplash();
    }

    private void dismissSplash() {
        // Clearing the field stops later dismissals from cancelling the timer a second time.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        IMLoader.getInstance().showMainScreen();
    }

    static void closeSplash(SplashCanvas splashCanvas) {
        splashCanvas.dismissSplash();
    }
}
