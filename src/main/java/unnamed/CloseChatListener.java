/*
 * Answers the confirmation for closing one chat, holding the contact chosen when the alert was
 * built: OK closes that chat, Cancel returns to the active chats screen, other commands do
 * nothing.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
* Слушатель "Нет, продолжить открытым"/"Да, закрыть".
 */
final class CloseChatListener implements CommandListener {

    /**
     * Fixed at construction, so OK closes this contact whatever row is selected by then.
     */
    private final Contact chat;

    private final ActiveChatsScreen screen;

    CloseChatListener(final ActiveChatsScreen screen, final Contact cont) {
        this.screen = screen;
        this.chat = cont;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == AlertForm.okCommand) {
            screen.closeChat(chat);
        } else {
            if (c == AlertForm.cancelCommand) {
                IMLoader.setCurrent(screen);
            }
        }
    }
}
