package unnamed;

import java.util.TimerTask;

final class KeyRepeatTask extends TimerTask {

    private final MenuCanvas owner;

    KeyRepeatTask(final MenuCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.onInputEnd();
        MenuCanvas.clearTimer(owner, null);
    }
}
