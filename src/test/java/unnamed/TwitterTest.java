package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.IMLoader;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.UiDriver;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.ui.CommandManager;

/** J13: the Twitter timeline and its composers, favorites, refresh, links and home. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwitterTest extends MidletCase {

    /**
     * Set once in start() and shared by all tests. The tests run in name order and rely on items
     * added by earlier ones.
     */
    static TweetListForm home;

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        startMidlet();
        // Twitter logs in without a password, so none is given.
        editAccount("Twitter", "alice", null);
        select(accounts(), "Twitter");
        choose(Strings.CMD_START);
        dismiss();
        // 'T' is the network code of Twitter.
        await("Twitter connected", () -> IMLoader.getAccountManager().isConnected('T'));
        screen(AccountListScreen.class);
        choose(Strings.CMD_CONTACTS);
        ContactList list = screen(ContactList.class);
        select(list, "Home");
        press(Canvas.FIRE);
        home = screen(TweetListForm.class);
    }

    /**
     * Returns the first item whose label matches exactly, or null when there is none.
     */
    static TweetItem item(TweetListForm list, String text) {
        for (Object item : (Vector) list.items) {
            if (((TweetItem) item).getLabel().equals(text)) {
                return (TweetItem) item;
            }
        }
        return null;
    }

    static void selectItem(TweetListForm list, String text) {
        // Items arrive from the gateway asynchronously, so this waits for the item before
        // selecting it.
        await("the item " + text, () -> item(list, text) != null);
        // The item is looked up again on the UI thread, since the list may have changed after the
        // wait.
        onUi(() -> list.setSelectedIndex(list.items.indexOf(item(list, text))));
    }

    static void compose(String command, String text) {
        choose(command);
        TweetComposer composer = screen(TweetComposer.class);
        onUi(() -> composer.setString(text));
        choose(Strings.SEND);
        // Waits until sending has closed the composer and the timeline is back.
        screen(TweetListForm.class);
    }

    @Test
    public void a_theTimelineShowsSenderTimeAndText() {
        TweetItem welcome = item(home, "Welcome to IM+! This timeline is played by the stand-in gateway.");
        assertEquals("implus", welcome.getSenderName());
        // The pattern is day.month.four-digit year, then hours:minutes.
        assertTrue(welcome.getTimeText().matches("\\d+\\.\\d+\\.\\d{4} \\d\\d:\\d\\d"));
        assertTrue(item(home, "Coffee anyone? @bob") != null);
    }

    @Test
    public void b_replyRetweetAndDirectMessageSendTheirText() {
        selectItem(home, "Coffee anyone? @bob");
        compose(Strings.REPLY, "yes please");
        // A reply is prefixed with "@" and the author of the selected tweet, and replyTo carries
        // that tweet's id.
        awaitGateway("<< \\[.*\\] Msg tr\\(T\\) id\\(Home\\) text\\(@carol yes please\\) msgId\\(\\d+\\) replyTo\\(\\d+\\)");
        selectItem(home, "@carol yes please");

        selectItem(home, "Coffee anyone? @bob");
        compose(Strings.RETWEET, "Coffee anyone? @bob");
        // The retweet shows on the timeline prefixed with "RT @" and the author.
        selectItem(home, "RT @carol Coffee anyone? @bob");

        selectItem(home, "Coffee anyone? @bob");
        compose(Strings.DIRECT_MESSAGE, "see you there");
        // A direct message goes out as "d", the recipient and the text.
        awaitGateway("<< \\[.*\\] Msg tr\\(T\\) id\\(Home\\) text\\(d carol see you there\\)");
        await("the direct message", () -> {
            TweetListForm messages = (TweetListForm) IMLoader.getChatManager().contacts.get(Contact.keyOf('T', "DirectMessages"));
            // The DirectMessages list may not exist yet, hence the null check inside the wait.
            return messages != null && item(messages, "d carol see you there") != null;
        });
    }

    @Test
    public void c_favoriteAndUnfavoriteReachTheGateway() {
        selectItem(home, "Coffee anyone? @bob");
        TweetItem coffee = item(home, "Coffee anyone? @bob");
        choose(Strings.FAVORITE);
        // The msgId sent must equal the id of the item shown on the timeline.
        awaitGateway("<< \\[.*\\] TwFav tr\\(T\\) msgId\\(" + coffee.getMessageId() + "\\) fav\\(true\\)");
        assertTrue(coffee.isFavorite());
        choose(Strings.UNFAVORITE);
        awaitGateway("<< \\[.*\\] TwFav tr\\(T\\) msgId\\(" + coffee.getMessageId() + "\\) fav\\(false\\)");
    }

    @Test
    public void c1_fireWritesANewTweet() {
        selectItem(home, "Coffee anyone? @bob");
        press(Canvas.FIRE);
        TweetComposer composer = screen(TweetComposer.class);
        onUi(() -> composer.setString("hello timeline"));
        choose(Strings.SEND);
        // The "$" right after msgId rules out a replyTo, so FIRE writes a new tweet, not a reply.
        awaitGateway("<< \\[.*\\] Msg tr\\(T\\) id\\(Home\\) text\\(hello timeline\\) msgId\\(\\d+\\)$");
        selectItem(home, "hello timeline");
    }

    @Test
    public void c2_aMenuPickRunsTheChosenCommandWhileTheTimelineRepaints() {
        selectItem(home, "Coffee anyone? @bob");
        CommandManager menu = CommandManager.getInstance();
        // Private fields of the emulator's command manager are read by name, so these names must
        // match that library.
        List list = (List) field(menu, "menuList");
        Graphics g = Image.createImage(home.getWidth(), home.getHeight()).getGraphics();
        onUi(() -> {
            // The timeline is painted before and after the menu selection, so the pick must
            // survive a repaint.
            home.paint(g);
            list.setSelectedIndex(((Vector) field(menu, "menuCommands")).indexOf(UiDriver.command(home, Strings.RETWEET)), true);
            home.paint(g);
            // The command is taken from the menu's selected index, so a repaint that moved the
            // selection would run another command.
            UiDriver.choose(home, (Command) ((Vector) field(menu, "menuCommands")).elementAt(list.getSelectedIndex()));
        });
        // The retweet composer opens already filled with the text of the selected tweet.
        assertEquals("Coffee anyone? @bob", screen(TweetComposer.class).getString());
        choose(Strings.BACK);
        screen(TweetListForm.class);
    }

    @Test
    public void d_refreshFetchesNewItems() throws Exception {
        Peer bob = new Peer('T', "bob", "", "ONL");
        bob.send("Msg tr(T) id(Home) text(fresh news) msgId(1)");
        // Waits until the gateway has taken bob's post, so the refresh below has something new to
        // fetch.
        bob.await("^MsgAck");
        choose(Strings.REFRESH);
        awaitGateway("<< \\[.*\\] TwRefresh tr\\(T\\)");
        selectItem(home, "fresh news");
    }

    @Test
    public void e_aLinkOpensInThePlatform() {
        selectItem(home, "Our new banner is up: http://127.0.0.1/ws/banners/b1.png");
        choose(Strings.OPEN_URL);
        // The URL must be recorded as a platform request, not fetched by the test.
        await("the platform request", () -> platformRequests.contains("http://127.0.0.1/ws/banners/b1.png"));
    }

    @Test
    public void f_homeGoesBackToTheAccounts() {
        // Must run last: it leaves the timeline that the other tests use.
        choose(Strings.HOME);
        screen(AccountListScreen.class);
    }
}
