package unnamed;

import java.util.TimerTask;

/** Moves the bar of a ProgressCanvas on. */
final class ProgressTask extends TimerTask {

    private final ProgressCanvas canvas;

    ProgressTask(ProgressCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Each run only asks the canvas to repaint.
     */
    public final void run() {
        canvas.repaint();
    }
}
