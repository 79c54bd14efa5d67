package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A simple progress indicator, consisting of a text and a small block moving
 * inside a bar
 */
public final class ProgressIndicator implements Painter {

    private String text = null;
    private Timer timer = null;
    private BaseCanvas canvas = null;
    private int position = 0;

    public ProgressIndicator(final String text) {
        this.text = text;
    }

    public final void paint(final Graphics g) {
        g.setColor(canvas.getOffset());
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        if (position >= 60) {
            position = 0;
        }

        g.setFont(
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(text, w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
        g.setColor(0x3c67f5);
        g.drawRect(w / 2 - 31, h / 2 + 14, 61, 5);
        g.fillRect(w / 2 - 30 + position, h / 2 + 15, 4, 4);
        position += 4;
    }

    public final void setCanvas(final BaseCanvas canvas) {
        this.canvas = canvas;
    }

    public final synchronized void start() {
        if (!isRunning()) {
            // start timer
            timer = new Timer();
            timer.schedule(new RepaintTask(this), 0, 800);
        }
    }

    public final synchronized void stop() {
        // Stop timer
        try {
            timer.cancel();
            timer = null;
        } catch (Exception e) {
        }
    }

    public final void reset() {
        position = 0;
        stop();
    }

    public final boolean isRunning() {
        if (timer != null) {
            return true;
        }
        return false;
    }

    static BaseCanvas getCanvas(final ProgressIndicator indicator) {
        return indicator.canvas;
    }
}
