package unnamed;

import java.util.TimerTask;

final class ChatBlinkTask extends TimerTask {

    private final ChatCanvas owner;

    ChatBlinkTask(final ChatCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        if (ChatManager.getInstance().hasUnreadFlag()) {
            // repaint the top strip and toggle the blink state
            owner.repaint(0, 1,
                    ChatCanvas.getCanvasWidth(owner),
                    owner.lineHeight - 2
                    + ChatManager.getInstance().dialogLeftImage.getHeight());

            ChatCanvas.setVisible(owner, !ChatCanvas.isVisible(owner));
        }
    }
}
