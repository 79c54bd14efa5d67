package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

final class RepaintTask3 extends TimerTask {

    private final ChatCanvas owner;

    RepaintTask3(final ChatCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        if (ChatManager.getInstance().hasUnreadFlag()) {
            // repaint the top strip and toggle the blink state
            ((Canvas) owner).repaint(0, 1,
                    ChatCanvas.getCanvasWidth(owner),
                    owner.lineHeight - 2
                    + ChatManager.getInstance().dialogLeftImage.getHeight());

            ChatCanvas.setVisible(owner, !ChatCanvas.isVisible(owner));
        }
    }
}
