package unnamed;

import java.util.TimerTask;

final class RepaintTask2 extends TimerTask {

    private final ActiveChatsScreen screen;

    RepaintTask2(ActiveChatsScreen c) {
        screen = c;
    }

    public final void run() {
        screen.repaint(screen.getWidth() - 25, 1, 25, 20);
        screen.blinking = !screen.blinking;
    }
}
