package unnamed;

import java.util.TimerTask;

final class ActiveChatsBlinkTask extends TimerTask {

    private final ActiveChatsScreen screen;

    ActiveChatsBlinkTask(ActiveChatsScreen c) {
        screen = c;
    }

    public final void run() {
        screen.repaint(screen.getWidth() - 25, 1, 25, 20);
        screen.blinking = !screen.blinking;
    }
}
