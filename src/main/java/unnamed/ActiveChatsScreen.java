/*
 * Lists the chats that ChatManager keeps open, one row per login in its open order, and lets the
 * user open one, close one or close all. commandAction maps the selected row back to a Contact
 * through that order. If closing would lose unread messages, it shows an AlertForm whose
 * CloseChatListener or CloseAllListener later calls closeChat or closeAllChats. reloadItems
 * rebuilds the rows from the order and drawItems paints them. While unread messages exist,
 * showNotify starts a timer task, and paint uses the blinking flag to overlay the unread icon.
 */
package unnamed;

import core.IMLoader;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ActiveChatsScreen extends MenuCanvas implements CommandListener {

    /**
     * Set by the constructor on every construction; getInstance only constructs when it is still
     * null.
     */
    private static ActiveChatsScreen instance;
    private Command backCommand, openCommand, closeCommand, closeAllCommand;
    /**
     * Back goes here; a later showFrom with null keeps the earlier value.
     */
    private Displayable returnTo;
    private ChatSelectListener chatSelectListener;
    private Timer timer;
    boolean blinking = false;

    public ActiveChatsScreen() {
        super("Active Chats", MenuCanvas.LAYOUT_TALL);
        instance = this;
        int height = getHeight();
        int listFontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight();
        updateVisibleRows();
        chatSelectListener = new ChatSelectListener(this);

        backCommand = new Command(Strings.get(Strings.BACK_LABEL), IMLoader.backCommandType, 1);
        openCommand = new Command("Open", IMLoader.okCommandType, 1);
        closeCommand = new Command("Close", IMLoader.okCommandType, 3);
        closeAllCommand = new Command("Close All", Command.EXIT, 4);
        addCommand(openCommand);
        addCommand(backCommand);
        addCommand(closeCommand);
        addCommand(closeAllCommand);

        // Row selection comes back into commandAction as SELECT_COMMAND, so selecting a row and
        // the Open command share one path.
        addListener(chatSelectListener);
        setCommandListener(this);

        // Created here so showNotify can always cancel an existing timer before scheduling a new
        // one.
        timer = new Timer();
    }

    public static final ActiveChatsScreen getInstance() {
        if (instance == null) {
            new ActiveChatsScreen();
        }
        return instance;
    }

    public final void commandAction(Command c, Displayable d) {
        // The row index is also the index into the open order, because reloadItems adds exactly
        // one row per entry; row 2 maps to order.elementAt(2).
        int id = getSelectedIndex2();
        Vector order = ChatManager.getInstance().getOpenOrder();
        Contact chosen = null;
        if (id >= 0 && order.size() > 0) {
            chosen = IMLoader.getContacts().getContact((String) order.elementAt(id));
        }
        if (c == List.SELECT_COMMAND || c == openCommand) {
            // Open with an empty order or no selection does nothing.
            if (chosen == null) {
                return;
            }
            IMLoader.getChatManager().openContact(chosen);
        } else {
            if (c == closeCommand) {
                // With unread messages the chat is not closed yet; that happens only if the
                // alert's OK reaches CloseChatListener.
                if (ChatManager.getInstance().hasUnreadFrom(chosen)) {
                    AlertForm af = new AlertForm("Attention",
                            "You have unread messages from '" + chosen.getLogin()
                            + "'.\nAre you sure you want to close this chat(messages will be deleted)?");

                    af.setCommandListener(new CloseChatListener(this, chosen));
                    IMLoader.setCurrent(af);

                } else {
                    closeChat(chosen);
                }
            } else if (c == closeAllCommand) {
                if (ChatManager.getInstance().hasUnreadFlag()) {
                    AlertForm af = new AlertForm("Attention",
                            "You have unread messages.\nAre you sure you want to close all Active Chats(messages will be deleted?");

                    af.setCommandListener(new CloseAllListener(this));
                    IMLoader.setCurrent(af);

                } else {
                    closeAllChats();
                }
            } else if (c == backCommand) {
                IMLoader.setCurrent(returnTo);
            }
        }
    }

    /**
     * Any exception while drawing the overlay icon is swallowed, so the list drawn by super.paint
     * still stands.
     */
    public final void paint(Graphics g) {
        super.paint(g);
        try {
            if (blinking) {
                if (IMLoader.getChatManager().hasUnreadFlag()) {
                    g.drawImage(IconCache.getUnreadMessageIcon(), getWidth() - 2, 1, Graphics.TOP | Graphics.RIGHT);
                }
            }
        } catch (Exception e) {
        }
    }

    public final void showFrom(Displayable where) {
        if (where != null) {
            this.returnTo = where;
        }
        reloadItems();
        IMLoader.setCurrent(this);
    }

    /**
     * The old selection is read only while this screen is on display, otherwise it starts at 0. If
     * the list shrank past it, for example index 3 with two rows left, selection falls back to 0.
     */
    private void reloadItems() {
        int id = 0;
        if (IMLoader.getDisplay().getCurrent() == this) {
            id = getSelectedIndex2();
        }
        int len = getItemCount();
        for (int i = 0; i < len; i++) {
            // Removing index 0 len times empties the list, since each removal shifts the rest
            // down.
            removeItem(0);
        }

        Vector order = ChatManager.getInstance().getOpenOrder();
        for (int i = 0; i < order.size(); i++) {
            Contact c = IMLoader.getContacts().getContact((String) order.elementAt(i));
            addItem(c.getLogin(), null, IconCache.getContactImage(c), IconCache.getContactTransportIcon(c), false);
        }
        if (id >= getItemCount()) {
            setSelectedIndex(0);
        } else {
            setSelectedIndex(id);
        }
    }

    void closeChat(Contact c) {
        ChatManager.getInstance().removeFromOrder(c);
        // The count is still the one from before removal, as reloadItems has not run; so 1 means
        // the last chat was just closed and the contact list is shown instead of an empty screen.
        if (getItemCount() == 1) {
            ContactList.getInstance().openList();
            return;
        }
        reloadItems();
        IMLoader.setCurrent(this);
    }

    void closeAllChats() {
        Vector order = ChatManager.getInstance().getOpenOrder();
        int len = order.size();
        for (int i = 0; i < len; i++) {
            // Always takes element 0 and relies on removeChat dropping it from the order so the
            // next contact moves up; len fixes the number of passes beforehand.
            Contact c = IMLoader.getContacts().getContact((String) order.elementAt(0));
            ChatManager.getInstance().removeChat(c);
            ChatManager.getInstance().markRead(c);
            ContactList.getInstance().refreshContact(c);
        }
        clearItems();
        ContactList.getInstance().openList();
    }

    protected final void showNotify() {
        super.showNotify();
        try {
            if (ChatManager.getInstance().hasUnreadFlag()) {
                blinking = true;
                // A cancelled Timer cannot schedule again, so a fresh one replaces it before the
                // one-second repeating blink task is scheduled.
                timer.cancel();
                timer = new Timer();
                timer.schedule(new ActiveChatsBlinkTask(this), 1000L, 1000L);
            }
        } catch (IllegalStateException ise) {
        }
    }

    protected final void drawItems(int startX, Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(color);
        g.fillRect(0, fontHeight + 2, width3, height - (fontHeight + 2));

        Vector visibleItems = getVisibleItems();
        boolean ka = Config.isAvatarsShown();
        int y = fontHeight + 2;
        int PADDING = 8;
        int rightPadding = 8;
        int leftPadding = PADDING;

        int len = visibleItems.size();
        Vector vOrder = ChatManager.getInstance().getOpenOrder();

        for (int i = 0; i < len; i++) {
            ListItem li = (ListItem) visibleItems.elementAt(i);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            int rowHeight = li.getRowHeight();
            leftPadding = PADDING;
            rightPadding = PADDING;
            boolean selected = false;
            if (footer == null || !footer.isVisible()) {
                // selectedIndex counts from the first row and i from the first visible row, so
                // firstVisible converts between them; no row is highlighted while a footer is
                // visible.
                selected = i == selectedIndex - firstVisible;
            }
            if (selected) {
                g.setColor(selectionColor);
                g.fillRect(leftPadding - 2, y, width3 - PADDING - rightPadding + 4, rowHeight);
                g.setColor(0xCBCACF);
                g.drawRect(leftPadding - 2, y, width3 - PADDING - rightPadding + 4, rowHeight);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            }
            if (ka) {
                // The avatar is found at the same position in the open order, i + firstVisible,
                // matching how reloadItems built the rows.
                Image ico = IMLoader.getContacts().getContact((String) vOrder.elementAt(i + firstVisible)).getAvatar();
                g.drawImage(ico, leftPadding, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                leftPadding += ico.getWidth() + 2;
            }
            Image ico = li.getLeftImage();
            g.drawImage(ico, leftPadding, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            leftPadding += ico.getWidth() + 2;
            if ((ico = li.getRightImage()) != null) {
                // rightPadding grows by the icon width, the icon is drawn at width3 minus that,
                // then 2 more pixels are kept as a gap before the label.
                rightPadding += ico.getWidth();
                g.drawImage(ico, width3 - rightPadding, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                rightPadding += 2;
            }
            g.setColor(offset);
            String text = li.getLabel();
            // The label is trimmed to the width left after both paddings, in the bold font when
            // the row is selected.
            text = DeviceInfo.fitText(g.getFont(), text, width3 - leftPadding - rightPadding);
            g.drawString(text, leftPadding + 2, y + 1, Graphics.LEFT | Graphics.TOP);
            y += rowHeight;
        }
    }
}
