package unnamed;

import java.util.TimerTask;

final class FlushTask extends TimerTask {
    private final ChatManager owner;

    FlushTask(ChatManager owner) {
        this.owner = owner;
    }

    public final void run() {
        synchronized (this) {
            ChatManager.setAlerted(this.owner, true);
            ChatManager.clearFlushTask(this.owner, null);
            ChatManager.clearFlushTimer(this.owner, null);
        }
    }
}
