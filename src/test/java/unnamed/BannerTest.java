package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.UiDriver;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J17: the banner list, fetched at start, shown under the lists and chats, opened by selecting it, kept. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BannerTest extends MidletCase {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        startMidlet();
    }

    @Test
    public void a_theBannerIsFetchedAndShownUnderTheLists() throws Exception {
        // The list is fetched first, then the image it names.
        awaitGateway("HTTP GET /ws/a.do");
        awaitGateway("HTTP GET /ws/banners/b1.png");
        await("the banner", () -> Notices.getBanner() != null);
        assertEquals("http://127.0.0.1/offer", Notices.getBanner().getUrl());
        AccountListScreen accounts = accounts();
        // The repaint lets the screen take up the banner as its footer.
        onUi(() -> accounts.repaint());
        await("the banner under the accounts", () -> accounts.footer == Notices.getBanner());
        connectIcq();
        choose(Strings.CMD_CONTACTS);
        ChatCanvas chat = openChat("Bob");
        await("the banner under the chat", () -> field(chat, "notice") == Notices.getBanner());
        choose(Strings.CONTACTS);
        choose(Strings.BACK);
    }

    @Test
    public void b_movingDownOntoItAndFireOpensItsUrl() {
        AccountListScreen accounts = accounts();
        select(accounts, "Ya.Online");
        // DOWN from the last row moves the selection onto the banner.
        press(Canvas.DOWN);
        assertTrue(Notices.getBanner().isVisible());
        press(Canvas.FIRE);
        await("the banner's page", () -> platformRequests.contains("http://127.0.0.1/offer"));
    }

    @Test
    public void b_theNextScreenHasItsOwnSelectionNotTheBanner() {
        choose(Strings.CMD_CONTACTS);
        ChatCanvas bob = openChat("Bob");
        choose(Strings.CONTACTS);
        openChat("Ann");
        press(Canvas.DOWN);
        press(Canvas.RIGHT);
        await("Bob's chat", () -> current() == bob);
        press(Canvas.FIRE);
        screen(MessageComposer.class);
        choose(Strings.BACK);
        screen(ChatCanvas.class);
        press(Canvas.DOWN);
        choose(Strings.CONTACTS);
        openChat("Ann");
        // Only the request from the test before; moving and firing on this screen opened nothing.
        assertEquals(1, platformRequests.size());
        choose(Strings.CONTACTS);
        choose(Strings.BACK);
    }

    @Test
    public void b_withThePointerATapOnTheLastRowSelectsItAndOneOnTheBannerOpensItAlone() {
        AccountListScreen accounts = accounts();
        select(accounts, "ICQ");
        int requests = platformRequests.size();
        // Two pixels above the bottom is on the last row of the accounts screen but on the banner
        // of the chat.
        int bottom = accounts.getHeight() - 2;
        onUi(() -> UiDriver.drag(accounts, 30, bottom, 30, bottom));
        assertTrue(accounts.getSelectedIndex2() > 0);
        // The tap only selected a row; no page was opened.
        assertEquals(requests, platformRequests.size());

        choose(Strings.CMD_CONTACTS);
        ChatCanvas chat = openChat("Bob");
        int banner = chat.getHeight() - 2;
        onUi(() -> UiDriver.drag(chat, 30, banner, 30, banner));
        await("the banner's page", () -> platformRequests.size() == requests + 1);
        // A tap on the banner opens its URL only, not the composer.
        onUi(() -> assertSame("no composer opens", chat, current()));
    }

    /**
     * b2_ sorts before every b_ test, since '2' comes before '_'; it uses no screen.
     */
    @Test
    public void b2_theListKeepsOnlyWellFormedLinesWithAnImage() {
        // Of the comment, empty, bar-less, missing-image and good lines, only the last gives a
        // banner; trim removes the '\r'.
        java.util.Vector banners = Parser.parse("# a comment\n\nno bar here\nbanners/missing.png|http://127.0.0.1/a\r\n"
            + "banners/b1.png|http://127.0.0.1/b\r\n");
        assertEquals(1, banners.size());
        assertEquals("http://127.0.0.1/b", ((Banner) banners.elementAt(0)).getUrl());
        // 30 is the height of b1.png.
        assertEquals(30, ((Banner) banners.elementAt(0)).getHeight());
    }

    @Test
    public void c_anUnchangedListIsSkippedAndTheBannerKeptAfterARestart() throws Exception {
        int images = gatewayCount("HTTP GET /ws/banners/b1.png");
        HttpApi.fetchStatsInBackground();
        // This is the second fetch of the list, after the one at start.
        await("the second fetch", () -> gatewayCount("HTTP GET /ws/a.do") == 2);
        restartAndCheck(BannerTest.class, "theBannerIsBack");
        // The restart fetches the list a third time.
        await("the fetch at the restart", () -> gatewayCount("HTTP GET /ws/a.do") == 3);
        // An unchanged list fetches no image, so the count of image requests stays the same.
        assertEquals("the unchanged list fetched no image", images, gatewayCount("HTTP GET /ws/banners/b1.png"));
    }

    static void theBannerIsBack() {
        assertNotNull(Notices.getBanner());
        assertEquals("http://127.0.0.1/offer", Notices.getBanner().getUrl());
    }
}
