package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import core.IMLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.UiDriver;

import org.junit.AfterClass;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Test helper: runs the stand-in gateway as its own process and the real MIDlet in MicroEmulator
 * without a window, with the record stores in a fresh folder, and drives the screens as a user does.
 */
public abstract class MidletCase {

    /**
     * Read once per JVM. A JVM started by restartAndCheck gets -Dimplus.home, so it reuses this
     * folder and its record stores.
     */
    static final File HOME = newHome();
    /**
     * The reader thread appends while tests iterate, hence the copy-on-write lists.
     */
    static final List<String> gateLog = new CopyOnWriteArrayList<>();
    /**
     * The URLs the MIDlet passed to platformRequest, in order, as recorded by the proxy in
     * startMidlet.
     */
    static final List<String> platformRequests = new CopyOnWriteArrayList<>();
    static Process gateway;
    static Writer gatewayInput;

    private static File newHome() {
        try {
            String restarted = System.getProperty("implus.home");
            return restarted != null ? new File(restarted) : Files.createTempDirectory("implus-home").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the stand-in gateway with these options and waits until it listens. */
    static void startGateway(String... options) throws Exception {
        List<String> command = new Vector<>();
        // Runs the gateway's source file with the launcher of the running JVM. The path is
        // relative, so the tests must run from the project folder.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("stubs/Gateway.java");
        for (String option : options) {
            command.add(option);
        }
        // Standard error goes into the same stream, so one reader sees all output and neither pipe
        // fills up unread.
        gateway = new ProcessBuilder(command).redirectErrorStream(true).start();
        gatewayInput = new OutputStreamWriter(gateway.getOutputStream(), "UTF-8");
        CountDownLatch ready = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(gateway.getInputStream(), "UTF-8"))) {
                // Keeps draining after READY, so every later line reaches gateLog and the gateway
                // does not block on a full pipe.
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    gateLog.add(line);
                    if (line.equals("READY")) {
                        ready.countDown();
                    }
                }
            } catch (Exception e) {
            }
        });
        // A daemon, so a reader blocked on the pipe does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // On timeout, the message lists what the gateway printed so far.
        if (!ready.await(60, TimeUnit.SECONDS)) {
            fail("the stand-in gateway did not start: " + gateLog);
        }
    }

    /** A copy of the stand-in's data folder, which a test may change; give it to --data. */
    static File gatewayData() throws Exception {
        // Lives under HOME, so a restarted JVM sees the same copy. REPLACE_EXISTING lets a second
        // call overwrite earlier changes to each copied file.
        File copy = new File(HOME, "gatedata");
        for (String name : new String[] {"roster-seed.txt", "twitter-seed.txt", "banners.txt", "avatars", "banners"}) {
            File from = new File("stubs", name);
            // A directory is copied one level deep, each file kept under the directory's name. A
            // single file keeps its own name.
            File[] files = from.isDirectory() ? from.listFiles() : new File[] {from};
            for (File file : files) {
                File to = new File(copy, from.isDirectory() ? name + "/" + file.getName() : name);
                to.getParentFile().mkdirs();
                Files.copy(file.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return copy;
    }

    /** Tells the stand-in gateway to send a line to every session. */
    static void gatewaySends(String line) throws Exception {
        // One command per line on the gateway's standard input. The flush is needed because the
        // writer buffers.
        gatewayInput.write("send " + line + "\n");
        gatewayInput.flush();
    }

    /** Waits for the gateway to log a line received (<<) or sent (>>) that matches; returns it. */
    static String awaitGateway(String regex) {
        Pattern pattern = Pattern.compile(regex);
        String[] found = new String[1];
        // The search covers the whole log, including lines from before the call, so a repeat of an
        // earlier event cannot be awaited; count it with gatewayCount instead. This snapshot only
        // feeds the failure message, which shows its last 15 lines.
        List<String> seen = new java.util.ArrayList<>(gateLog);
        await("the gateway log line " + regex + " after " + seen.subList(Math.max(0, seen.size() - 15), seen.size()), () -> {
            for (String line : gateLog) {
                if (pattern.matcher(line).find()) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Counts matching lines over the whole log kept so far, not just those since some call.
     */
    static int gatewayCount(String regex) {
        Pattern pattern = Pattern.compile(regex);
        int n = 0;
        for (String line : gateLog) {
            if (pattern.matcher(line).find()) {
                n++;
            }
        }
        return n;
    }

    @AfterClass
    public static void stopGateway() {
        // Runs after each test class and waits up to 10 seconds, so the next class can start its
        // own gateway. Setting null makes a second call do nothing.
        if (gateway != null) {
            gateway.destroy();
            try {
                gateway.waitFor(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            gateway = null;
        }
    }

    /** Starts the MIDlet as MicroEmulator does, and waits for the accounts screen after the splash. */
    static void startMidlet() throws Exception {
        // The JAD built into target/classes.
        startMidlet("target/classes/implus.jad");
    }

    /** A copy of the JAD in which one property has another value. */
    static String jadWith(String name, String value) throws Exception {
        // Every call writes the same file in HOME, so only the latest change holds. A property the
        // JAD lacks is not added.
        File jad = new File(HOME, "changed.jad");
        StringBuffer text = new StringBuffer();
        for (String line : Files.readAllLines(new File("target/classes/implus.jad").toPath())) {
            // The new value follows ": ". Every other line is kept as it is.
            text.append(line.startsWith(name + ":") ? name + ": " + value : line).append('\n');
        }
        Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        return jad.getPath();
    }

    static void startMidlet(String jad) throws Exception {
        // Set before the emulator starts, so the file record stores chosen by "--rms file" land in
        // HOME.
        System.setProperty("user.home", HOME.getPath());
        // English texts, which the tests compare with Strings.
        System.setProperty("microedition.locale", "en-US");
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
            "--propertiesjad", jad, "core.IMLoader"});
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // Replaces the emulator after Headless.main has made it. platformRequest URLs are
        // recorded, then every call goes on to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MidletCase.class.getClassLoader(),
            new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                if (method.getName().equals("platformRequest")) {
                    platformRequests.add((String) args[0]);
                }
                return method.invoke(emulator, args);
            }));
        await("the accounts screen", () -> current() instanceof AccountListScreen);
    }

    /**
     * Exits the program as the user does, starts it again in a new JVM with the same record stores,
     * and runs there the named static method of the test class, which checks what the program shows.
     */
    static void restartAndCheck(Class<?> test, String method) throws Exception {
        // Exits through the program itself, on the event thread, and only while it still runs, so
        // the new JVM finds the record stores it left.
        if (MIDletBridge.getCurrentMIDlet() == IMLoader.getInstance()) {
            onUi(() -> IMLoader.getInstance().exit(true));
        }
        // The child gets the same class path and HOME. Restart receives the names of the test
        // class and the method.
        Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dimplus.home=" + HOME.getPath(), "-cp", System.getProperty("java.class.path"),
            Restart.class.getName(), test.getName(), method).redirectErrorStream(true).start();
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Reads the output to its end before waitFor, so the child cannot block on a full pipe.
        for (int n = run.getInputStream().read(chunk); n != -1; n = run.getInputStream().read(chunk)) {
            output.write(chunk, 0, n);
        }
        String text = output.toString("UTF-8");
        // The child must exit with 0. The last 3000 characters of its output go into the failure
        // message.
        assertEquals("the check after the restart: " + text.substring(Math.max(0, text.length() - 3000)), 0, run.waitFor());
    }

    static Displayable current() {
        // null until IMLoader has an instance.
        return IMLoader.getInstance() == null ? null : IMLoader.getCurrent();
    }

    /** Waits up to 20 seconds for the condition. */
    static void await(String what, BooleanSupplier condition) {
        // Polls every 50 ms. On timeout, the message names the current screen, and for a
        // MessageScreen also its title and lines.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Displayable screen = current();
                fail("waited in vain for " + what + "; the screen is " + screen
                    + (screen instanceof MessageScreen ? " saying " + field(screen, "title") + ": " + field(screen, "lines") : ""));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for a screen of this kind to be shown, and returns it. */
    static <T> T screen(Class<T> type) {
        // isInstance(null) is false, so this also waits for a first screen to appear.
        await("a " + type.getName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Runs an action on the event thread of the display, as key presses and menu choices run. */
    static void onUi(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        // Any throwable from the action is carried back and rethrown on the test thread as an
        // AssertionError.
        IMLoader.getDisplay().callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            // After 20 seconds, the failure lists every thread's stack to show what is holding the
            // event thread.
            if (!done.await(20, TimeUnit.SECONDS)) {
                StringBuffer threads = new StringBuffer();
                for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    threads.append('\n').append(thread.getKey().getName());
                    for (StackTraceElement frame : thread.getValue()) {
                        threads.append("\n    ").append(frame);
                    }
                }
                fail("the event thread did not run the action; the threads:" + threads);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** The labels of the commands in the menu of the current screen. */
    static Vector labels() {
        return UiDriver.labels(current());
    }

    /** Chooses a command of the current screen by its label, once a screen shows it. */
    static void choose(String label) {
        Displayable[] screen = new Displayable[1];
        // Remembers the screen on which the command was found, so the command is chosen there even
        // if another screen has come since.
        await("a screen with the command " + label, () -> UiDriver.command(screen[0] = current(), label) != null);
        onUi(() -> UiDriver.choose(screen[0], UiDriver.command(screen[0], label)));
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) on the current canvas. */
    static void press(int gameAction) {
        // The current screen must be a Canvas. It is taken now, not when the event thread runs the
        // press.
        Canvas canvas = (Canvas) current();
        onUi(() -> UiDriver.press(canvas, gameAction));
    }

    /** Waits for an alert, dismisses it as the user does, and returns its text. */
    static String dismiss() {
        javax.microedition.lcdui.Alert alert = screen(javax.microedition.lcdui.Alert.class);
        String text = alert.getString();
        // The alert's first command dismisses it.
        onUi(() -> UiDriver.choose(alert, UiDriver.command(alert, (String) UiDriver.labels(alert).elementAt(0))));
        // Waits for the alert to go, so a following screen() call does not find it again.
        await("the alert to go", () -> current() != alert);
        return text;
    }

    /** Moves the selection of a list to the row with this title, as the cursor keys do. */
    static void select(MenuCanvas list, String title) {
        // Holds the found index for the lambda. await fails before -1 could ever be used.
        int[] row = {-1};
        await("the row " + title, () -> {
            for (int i = 0; i < list.getItemCount(); i++) {
                if (list.getItemTitle(i).equals(title)) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        onUi(() -> {
            // Sets the index, then calls onInputEnd, as the cursor keys' handling does.
            list.setSelectedIndex(row[0]);
            list.onInputEnd();
        });
    }

    /** The accounts screen, once the gateway's networks are listed. */
    static AccountListScreen accounts() {
        AccountListScreen accounts = AccountListScreen.getInstance();
        // Also waits for no overlay and no pending connect-at-start, so a following select or
        // choose is not overtaken by them.
        await("the networks", () -> accounts.getItemCount() > 0 && accounts.overlay == null
            && !IMLoader.getAccountManager().autoConnectPending);
        return accounts;
    }

    /** Sets up an account through its form on the accounts screen, leaving connect-at-start on. */
    static void editAccount(String network, String login, String password) {
        select(accounts(), network);
        choose(Strings.CMD_EDIT);
        AccountEditForm form = screen(AccountEditForm.class);
        onUi(() -> {
            ((javax.microedition.lcdui.TextField) form.get(0)).setString(login);
            if (password != null) {
                ((javax.microedition.lcdui.TextField) form.get(1)).setString(password);
            }
        });
        choose(Strings.CMD_SAVE);
        screen(AccountListScreen.class);
    }

    /** Sets up the ICQ account 111111 and connects it. */
    static void connectIcq() {
        editAccount("ICQ", "111111", "secret");
        connect("ICQ");
    }

    static Peer bob;
    static Peer ann;

    /** Starts with Bob and Ann online at the gateway, ICQ 111111 connected, and its contact list open. */
    static void startWithFriendsOnline() throws Exception {
        startGateway();
        // The peers log in after the gateway starts and before the MIDlet does, so both are
        // already online when the account connects.
        bob = new Peer('I', "222222", "pw", "ONL");
        ann = new Peer('I', "444444", "pw", "ONL");
        startMidlet();
        connectIcq();
        choose(Strings.CMD_CONTACTS);
    }

    /** Writes a message in the composer of the open chat and sends it. */
    static void sendMessage(String text) {
        // The first SEND opens the composer from the chat; the second sends what was written.
        choose(Strings.SEND);
        MessageComposer composer = screen(MessageComposer.class);
        onUi(() -> composer.setString(text));
        choose(Strings.SEND);
    }

    /** The text that a chat shows, its wrapped lines joined. */
    static String chatText(ChatCanvas chat) {
        StringBuffer text = new StringBuffer();
        // Wrapped lines are joined with no separator.
        for (Object line : (Vector) field(chat, "lines")) {
            text.append(line);
        }
        return text.toString();
    }

    /** Connects an account, unless it is connected, with the Connect command of the accounts screen. */
    static void connect(String network) {
        char protocol = IMLoader.getAccountManager().getProtocol(network);
        // Returns early when already connected, so calling connect twice does no harm.
        if (IMLoader.getAccountManager().isConnected(protocol)) {
            return;
        }
        select(accounts(), network);
        choose(Strings.CMD_START);
        // Waits both for the connection and for the accounts screen to come back.
        await(network + " to connect", () -> IMLoader.getAccountManager().isConnected(protocol) && current() instanceof AccountListScreen);
    }

    /** The left (status) image of an accounts-screen row. */
    static javax.microedition.lcdui.Image statusImage(String network) {
        AccountListScreen accounts = accounts();
        for (int i = 0; i < accounts.getItemCount(); i++) {
            if (accounts.getItemTitle(i).equals(network)) {
                // items holds the rows in the same order as the item indexes.
                return ((ListItem) accounts.items.elementAt(i)).getLeftImage();
            }
        }
        return null;
    }

    /** A private field of a screen, read as the screen paints it. */
    static Object field(Object owner, String name) {
        try {
            Class<?> type = owner.getClass();
            // Walks up the superclasses to the one that declares the name. A name no class
            // declares ends, through a null superclass, in IllegalStateException.
            while (Arrays.stream(type.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) {
                type = type.getSuperclass();
            }
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the chat with a contact from the contact list, as Fire on its row does. */
    static ChatCanvas openChat(String label) {
        ContactList list = screen(ContactList.class);
        select(list, label);
        press(javax.microedition.lcdui.Canvas.FIRE);
        return screen(ChatCanvas.class);
    }

    /** Opens a section of Settings from the accounts screen and returns its form, past the welcome note. */
    static javax.microedition.lcdui.Form settings(String section) {
        accounts();
        screen(AccountListScreen.class);
        choose(Strings.CMD_SETTINGS);
        Config list = screen(Config.class);
        // the welcome note comes after the form, on the first opening of the connection section
        boolean welcome = section.equals(Strings.MENU_CONNECTION) && Checksum.getFlag(10) == 0 && !AccountManager.isNokia6600;
        // Opens every row titled with the section. If no row matches, screen(Form.class) below
        // waits in vain.
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(section)) {
                int index = i;
                onUi(() -> {
                    // Selects the row, then sends SELECT_COMMAND as the select key does.
                    list.setSelectedIndex(index, true);
                    list.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
                });
            }
        }
        if (welcome) {
            assertEquals(Strings.WELCOME_NOTE, dismiss());
        }
        return screen(javax.microedition.lcdui.Form.class);
    }

    /** Saves the open section of Settings and returns the note that says so. */
    static String saveSettings() {
        choose(Strings.SAVE);
        // The saved note must be dismissed before the accounts screen comes back.
        String note = dismiss();
        screen(AccountListScreen.class);
        return note;
    }
}
