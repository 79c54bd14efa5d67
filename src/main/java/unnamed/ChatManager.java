package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Manager for all ChatCanvas instances
public final class ChatManager {
    private static ChatManager instance;
    public Hashtable contacts; //all open chats + incoming but not open chats.
    public Image dialogRightImage;
    public Image dialogLeftImage;
    private Hashtable draftFlags = new Hashtable(); // per-contact unread marks: empty string, or a '*' added for each message that arrived while the chat was not shown
    private boolean hasUnread = false;
    private Vector openOrder = new Vector(1); // list of open chats in the order they were created
    private int openIndex = -1; //index of the current chat in the openOrder Vector
    private ToneAlert toneAlert = null; // for new message notification
    private boolean alerted = false;
    private Timer flushTimer;
    private TimerTask flushTask;

    private ChatManager() {
        this.contacts = new Hashtable();
        this.dialogRightImage = IconCache.loadImage("/dialog_right.png");
        this.dialogLeftImage = IconCache.loadImage("/dialog_left.png");
        instance = this;
        if (IMLoader.supportsSound()) {
            this.toneAlert = new ToneAlert();
        }
    }

    public static ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }

        return instance;
    }

    public final void removeChat(Contact contact) {
        if (this.contacts.containsKey(contact.getKey())) {
            this.contacts.remove(contact.getKey());
            this.hasUnread = computeHasUnread();
        }
        removeFromOrder(contact);
    }

    public final void alertVibrate() {
        if (this.toneAlert != null && this.alerted) {
            if (Config.soundType == 0x00) return;

            if (Config.soundType == 0x01) {
                this.toneAlert.playSignal(2);
                return;
            }

            if (IMLoader.getInstance().vibrationMode == 2) {
                IMLoader.getDisplay().vibrate(400);
            }
        }
    }

    public final void scheduleFlush() {
        if (this.flushTimer != null && this.flushTask != null) {
            this.flushTask.cancel();
            this.flushTimer.cancel();
        }

        this.flushTask = new FlushTask(this);
        this.flushTimer = new Timer();
        this.flushTimer.schedule(this.flushTask, Config.pollIntervalMs);
    }

    public final void addMessageListener() {
        IMLoader.getAccountManager().addListener(new MessageListener(this));
    }

    public final boolean openContact(Contact contact) {
        if (contact == null) {
            return false;
        }

        if (contact.isTwitter()) {
            TweetListForm tweetListForm = (TweetListForm) this.contacts.get(contact.getKey());
            if (tweetListForm == null) {
                tweetListForm = new TweetListForm(contact.getLogin());
                this.contacts.put(contact.getKey(), tweetListForm);
            }
            tweetListForm.show();
            return true;
        }

        try {
            this.contacts.get(contact.getKey());
        } catch (Exception ignored) {
        }

        ChatCanvas chatCanvas;
        if (getChat(contact) == null) {
            chatCanvas = new ChatCanvas(contact);
            if (contact.getStatusText() != null && contact.getStatusText().length() > 0) {
                chatCanvas.postMessage((byte) 3, contact.getStatusText());
            }
            this.contacts.put(contact.getKey(), chatCanvas);
        } else {
            chatCanvas = (ChatCanvas) this.contacts.get(contact.getKey());
        }

        if (!this.openOrder.contains(contact.getKey())) {
            this.openOrder.addElement(contact.getKey());
        }

        this.openIndex = this.openOrder.indexOf(contact.getKey());
        IMLoader.setCurrent(chatCanvas);
        return true;
    }

    public final boolean hasUnreadFrom(Contact contact) {
        if (contact == null) {
            return false;
        }
        if (this.draftFlags.containsKey(contact.getKey())) {
            return ((String) this.draftFlags.get(contact.getKey())).length() > 0;
        }

        return false;
    }

    public final boolean hasUnreadFlag() {
        return this.hasUnread;
    }

    public final void markRead(Contact contact) {
        if (this.draftFlags.containsKey(contact.getKey())) {
            if (this.draftFlags.get(contact.getKey()) == null) {
                this.draftFlags.put(contact.getKey(), "");
            }
            this.draftFlags.put(contact.getKey(), "");
        }

        this.hasUnread = computeHasUnread();
        IMLoader.getLogScreen().refresh();
        IMLoader.getContactListScreen().updateContact(contact);
    }

    public final boolean hasChat(Contact contact) {
        return contact != null && this.contacts.containsKey(contact.getKey());
    }

    // whether the stored history of this contact may be cleared
    public final boolean canClearHistory(Contact contact) {
        return contact != null;
    }

    public final ChatCanvas getChat(Contact contact) {
        if (contact == null) {
            return null;
        }

        try {
            return (ChatCanvas) this.contacts.get(contact.getKey());
        } catch (Exception ignored) {
            return null;
        }
    }

    public final void removeFromOrder(Contact contact) {
        if (this.openOrder.contains(contact.getKey())) {
            int index = this.openOrder.indexOf(contact.getKey());
            this.openOrder.removeElement(contact.getKey());
            if (this.openOrder.size() == 0) {
                IMLoader.getContactListScreen().updateCommands();
            }

            if (index <= this.openIndex) {
                this.openIndex--;
            }
        }
    }

    public final boolean hasMultipleOpen() {
        return this.openOrder.size() > 1;
    }

    public final void showNext() {
        if (hasMultipleOpen()) {
            if (this.openIndex + 1 < this.openOrder.size()) {
                this.openIndex++;
            } else {
                this.openIndex = 0;
            }

            ChatCanvas chatCanvas = null;
            try {
                chatCanvas = (ChatCanvas) this.contacts.get(this.openOrder.elementAt(this.openIndex));
            } catch (Exception ignored) {
            }
            IMLoader.setCurrent(chatCanvas);
        }
    }

    public final void showPrevious() {
        if (this.openOrder.size() > 1) {
            if (this.openIndex - 1 >= 0) {
                --this.openIndex;
            } else {
                this.openIndex = this.openOrder.size() - 1;
            }

            IMLoader.setCurrent((ChatCanvas) this.contacts.get(this.openOrder.elementAt(this.openIndex)));
        }
    }

    private boolean computeHasUnread() {
        for (final Enumeration enumeration = IMLoader.getContacts().elements(); enumeration.hasMoreElements(); ) {
            if (hasUnreadFrom((Contact) enumeration.nextElement())) {
                return true;
            }
        }
        return false;
    }

    public final Vector getOpenOrder() {
        return this.openOrder;
    }

    public final boolean hasOpenChats() {
        return this.openOrder.size() > 0;
    }

    public final Hashtable getUnreadMarks() {
        return this.draftFlags;
    }

    // accessors used by FlushTask and MessageListener
    static boolean setAlerted(ChatManager manager, boolean alerted) {
        manager.alerted = alerted;
        return alerted;
    }

    static TimerTask clearFlushTask(ChatManager manager, TimerTask task) {
        manager.flushTask = task;
        return task;
    }

    static Timer clearFlushTimer(ChatManager manager, Timer timer) {
        manager.flushTimer = timer;
        return timer;
    }

    static Hashtable getDraftFlagsOf(ChatManager manager) {
        return manager.draftFlags;
    }

    static boolean setHasUnread(ChatManager manager, boolean hasUnread) {
        manager.hasUnread = hasUnread;
        return hasUnread;
    }

    static Vector getOpenOrderOf(ChatManager manager) {
        return manager.openOrder;
    }

    static ToneAlert getToneAlert(ChatManager manager) {
        return manager.toneAlert;
    }
}
