/*
 * Answers the close-all confirmation: OK closes every chat through the screen, Cancel shows the
 * active chats screen again, and other commands are ignored.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CloseAllListener implements CommandListener {

    private final ActiveChatsScreen screen;

    CloseAllListener(final ActiveChatsScreen scr) {
        this.screen = scr;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == AlertForm.okCommand) {
            screen.closeAllChats();
        } else {
            if (c == AlertForm.cancelCommand) {
                IMLoader.setCurrent(screen);
            }
        }
    }
}
