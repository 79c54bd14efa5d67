/*
 * Turns a row selection on ActiveChatsScreen into a SELECT_COMMAND call on it, but only while the
 * contact list screen has items.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.List;

class ChatSelectListener implements IndexListener {

    private final ActiveChatsScreen screen;

    ChatSelectListener(ActiveChatsScreen scr) {
        screen = scr;
    }

    public final void itemSelected(int newIndex) {
        if (IMLoader.getContactListScreen().getItemCount() > 0) {
            screen.commandAction(List.SELECT_COMMAND, ActiveChatsScreen.getInstance());
        }
    }

}
