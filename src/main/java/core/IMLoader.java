package core;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

import unnamed.AccountListScreen;
import unnamed.AccountManager;
import unnamed.ChatManager;
import unnamed.Config;
import unnamed.ContactList;
import unnamed.HistoryManager;
import unnamed.HttpApi;
import unnamed.MainCanvas;
import unnamed.MenuCanvas;
import unnamed.MessageHandler;
import unnamed.MessageParams;
import unnamed.MessageScreen;
import unnamed.SplashCanvas;

/**
 * The IM+ MIDlet: it shows the splash, then the accounts screen, which starts the gateway session.
 * It hands out the application's single objects, and shows screens and alerts for every part.
 */
public class IMLoader extends MIDlet {

    public static final int primaryCommandType = Command.SCREEN;
    public static final int commandType = Command.SCREEN;
    public static final int okCommandType = Command.OK;
    public static final int backCommandType = Command.BACK;
    public static final int cancelCommandType = Command.CANCEL;
    public static final int actionCommandType = Command.SCREEN;
    public static final int screenCommandType = Command.SCREEN;

    /** How long a short information alert stays, in milliseconds. */
    public static final int alertTimeout = 3000;
    /**
     * Same value as alertTimeout: 3000 ms.
     */
    public static final int defaultDelay = alertTimeout;

    public static boolean keyRepeatSupported = false;
    /** Whether the composer turns U+2029 into a line break; its loop takes ASCII text only. */
    public static boolean convertLineBreaks = false;

    private static IMLoader instance;

    /** The device platform, as microedition.platform names it. */
    public String platform;
    /** 2 on BlackBerry devices, which get online updates and the vibrate reminder. */
    public int platformType = 0;
    /** 2 when the device can vibrate. */
    public int vibrationMode = 0;

    private Display display;
    private boolean mainScreenShown = false;
    private MessageHandler smsHandler;
    private Displayable dialog;
    private final Vector waitingDialogs = new Vector();
    /** The screen that the alerts shown now go back to. */
    private Displayable screenUnderAlerts;
    /** Whether an alert has been asked for on the event thread and is not shown yet. */
    private boolean alertComing;

    public IMLoader() {
        // The static accessors below go through this instance, so they work only once the MIDlet
        // is created.
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every pause, and the setup below must happen once.
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        platform = System.getProperty("microedition.platform");
        if (platform != null && platform.startsWith("BlackBerry")) {
            platformType = 2;
        }
        // vibrate(0) asks for no vibration; its result tells only whether the device can vibrate.
        vibrationMode = display.vibrate(0) ? 2 : 0;
        MenuCanvas.initIconColumns();
        SplashCanvas splash = new SplashCanvas();
        keyRepeatSupported = splash.hasRepeatEvents();
        // The splash is shown before the settings are loaded, so it is up while they load.
        setCurrent(splash);
        Config.getInstance(null);
        HttpApi.startPeriodicStats();
    }

    protected void pauseApp() {
    }

    /** Ends the gateway session on a normal exit. */
    protected void destroyApp(boolean unconditional) {
        AccountManager manager = AccountManager.getInstance();
        // A conditional destroy, including exit(false), logs nothing out and keeps the connection.
        if (unconditional && manager.getConnection() != null) {
            manager.disconnectAllAccounts(true);
            // Accounts are logged out before the connection stops, so the Logout lines can still
            // go out.
            try {
                manager.getConnection().stop();
            } catch (RuntimeException e) {
                // the gateway closed the connection already
            }
        }
    }

    /** Leaves the application; a normal exit (true) logs the accounts out first. */
    public void exit(boolean normal) {
        destroyApp(normal);
        notifyDestroyed();
    }

    /** After the splash: starts the gateway session once, and shows the accounts screen. */
    public synchronized void showMainScreen() {
        AccountListScreen screen = getAccountsScreen();
        if (!mainScreenShown) {
            // The flag, under the instance lock, keeps this setup to the first call; later calls
            // only show the list.
            mainScreenShown = true;
            ChatManager.getInstance().addMessageListener();
            // Called for its effect: the store is created and starts following the session before
            // the accounts load.
            getContacts();
            screen.loadAccounts();
        }
        screen.showList();
    }

    /** Logs in again on a new connection, after the socket gave way to HTTP. */
    public void loginAgain() {
        getAccountManager().login();
    }

    public String getProperty(String key) {
        return getAppProperty(key);
    }

    // --- SMS, which the gateway bills

    /** Makes this handler the one that receives the SMS answers, in place of the one set before. */
    public void setSmsHandler(MessageHandler handler) {
        // The first time nothing is set, and removing it changes nothing; addListener skips a
        // handler already there.
        getAccountManager().getListeners().removeElement(smsHandler);
        smsHandler = handler;
        getAccountManager().addListener(handler);
    }

    /** Asks for the SMS credits. */
    public void requestSmsCredits() {
        // sendRaw drops blank text and needs a connection; without one nothing is sent.
        getAccountManager().sendRaw("SmsSt");
    }

    /** Asks for the price of an SMS to the recipient. */
    public void requestSmsPrice(String recipient) {
        getAccountManager().sendRaw("SmsPrice phnnum(" + MessageParams.escape(recipient) + ")");
    }

    public void sendSms(String recipient, String body) {
        getAccountManager().sendRaw("Sms phnnum(" + MessageParams.escape(recipient) + ") text(" + MessageParams.escape(body) + ")");
    }

    /** Redeems a voucher code for SMS credits. */
    public void redeem(String code) {
        getAccountManager().sendRaw("SmsCode code(" + MessageParams.escape(code) + ")");
    }

    // --- the single objects of the application

    public static IMLoader getInstance() {
        return instance;
    }

    public static Display getDisplay() {
        return Display.getDisplay(instance);
    }

    public static Displayable getCurrent() {
        return getDisplay().getCurrent();
    }

    public static AccountListScreen getAccountsScreen() {
        return AccountListScreen.getInstance();
    }

    public static ContactList getContactListScreen() {
        return ContactList.getInstance();
    }

    public static CoreActions getContacts() {
        return CoreActions.getInstance();
    }

    public static ChatManager getChatManager() {
        return ChatManager.getInstance();
    }

    public static HistoryManager getHistoryManager() {
        return HistoryManager.getInstance();
    }

    public static AccountManager getAccountManager() {
        return AccountManager.getInstance();
    }

    /** The screen that says IM+ is running, with its new-message line. */
    public static MainCanvas getLogScreen() {
        return getAccountsScreen().getLogScreen();
    }

    // --- helpers

    /** Whether the device plays tones. */
    public static boolean supportsSound() {
        try {
            // Only the device protocol counts; any error, including the media API being absent,
            // means no sound.
            String[] protocols = Manager.getSupportedProtocols(null);
            for (int i = 0; i < protocols.length; i++) {
                if ("device".equals(protocols[i])) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /** The text with every occurrence of one part replaced by another. */
    public static String replaceAll(String text, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        // Example: replaceAll("a-b-c", "-", "+") gives "a+b+c"; with no match the text comes back
        // unchanged.
        for (int at = text.indexOf(from); at >= 0; at = text.indexOf(from, start)) {
            sb.append(text.substring(start, at)).append(to);
            start = at + from.length();
        }
        return sb.append(text.substring(start)).toString();
    }

    // --- screens and alerts

    /** Shows a screen; an alert returns to the current screen. Nothing happens for null. */
    public static void setCurrent(Displayable displayable) {
        if (displayable != null) {
            getDisplay().setCurrent(displayable);
        }
    }

    /** Shows a question that waits for an answer; one that comes while another is open waits its turn. */
    public static synchronized void showScreen(Displayable question, boolean waitForAnswer) {
        // Questions wait in order of arrival; a screen that waits for no answer is shown at once
        // and clears the open one.
        if (waitForAnswer && instance.dialog != null) {
            instance.waitingDialogs.addElement(question);
            return;
        }
        instance.dialog = waitForAnswer ? question : null;
        setCurrent(question);
    }

    /** The open question has been answered. */
    public static synchronized void dialogAnswered() {
        instance.dialog = null;
    }

    /** Shows the next waiting question, after the screen that the answer leads to. */
    public static synchronized void showNextDialog() {
        // The next question counts as open at once, before it is shown, so a new one queues behind
        // it.
        if (instance.dialog == null && !instance.waitingDialogs.isEmpty()) {
            final Displayable next = (Displayable) instance.waitingDialogs.elementAt(0);
            instance.waitingDialogs.removeElementAt(0);
            instance.dialog = next;
            // Run later on the event thread, after the screen changes asked for before.
            getDisplay().callSerially(new Runnable() {
                public void run() {
                    setCurrent(next);
                }
            });
        }
    }

    /** Shows an alert; a timeout of -2 keeps it until dismissed; it then goes to next, or back when null. */
    public static void showAlert(String title, String text, Image image, AlertType type, int timeout, final Displayable next) {
        final Alert alert = new Alert(title, text, image, type);
        // 0 and negatives other than FOREVER become 3000 ms; positive timeouts are kept.
        alert.setTimeout(timeout == Alert.FOREVER ? Alert.FOREVER : timeout > 0 ? timeout : alertTimeout);
        getDisplay().callSerially(new Runnable() {
            public void run() {
                if (instance.alertComing) {
                    // the alert asked for just before is not shown yet: this one goes over it
                    getDisplay().callSerially(this);
                    return;
                }
                // decided on the event thread, where the screen changes asked for before are done;
                // an alert over another alert goes back to the screen under both, not to the other alert
                Displayable current = getCurrent();
                // A next that is itself an alert is not used as the screen to return to.
                Displayable back = next != null && !(next instanceof Alert) ? next
                    : current instanceof Alert ? instance.screenUnderAlerts : current;
                instance.screenUnderAlerts = back;
                if (current instanceof Alert) {
                    getDisplay().setCurrent(alert, back);
                    return;
                }
                // setCurrent(alert) hides the screen under it, to be shown again after the alert
                if (back != current) {
                    getDisplay().setCurrent(back);
                }
                getDisplay().setCurrent(alert);
                instance.alertComing = true;
                // Queued behind the alert change, so later alerts wait for it.
                getDisplay().callSerially(new Runnable() {
                    public void run() {
                        instance.alertComing = false;
                    }
                });
            }
        });
    }

    /** Shows a message screen; with a delay of 0 or less it stays until OK. */
    public static void showMessage(String title, String text, Image image, AlertType type, int delay, Displayable next) {
        // A null text shows as empty.
        MessageScreen screen = new MessageScreen(title, text == null ? "" : text, next);
        screen.setDelay(delay);
        setCurrent(screen);
    }
}
