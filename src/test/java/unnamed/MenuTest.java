package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import core.IMLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J18: the help topics, the log screen, and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends MidletCase {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        startMidlet();
        connectIcq();
    }

    @Test
    public void a_helpListsItsTopicsAndEachOpensItsText() {
        choose(Strings.CMD_HELP);
        MenuList help = screen(MenuList.class);
        // Exactly three topics, each matched to its title and text below.
        assertEquals(3, help.size());
        String[][] topics = {{Strings.ITEM_TITLE_1, Strings.ITEM_TEXT_1}, {Strings.ITEM_TITLE_2, Strings.ITEM_TEXT_2},
            {Strings.ITEM_TITLE_3, Strings.ITEM_TEXT_3}};
        for (int i = 0; i < topics.length; i++) {
            assertEquals(topics[i][0], help.getString(i));
            int index = i;
            // Picks the row through the list's select command, on the event thread.
            onUi(() -> {
                help.setSelectedIndex(index, true);
                help.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, help);
            });
            ItemForm topic = screen(ItemForm.class);
            assertEquals(topics[i][0], topic.getTitle());
            assertEquals(topics[i][1], ((StringItem) topic.get(0)).getText());
            choose(Strings.BACK);
            screen(MenuList.class);
        }
        choose(Strings.BACK);
        screen(AccountListScreen.class);
    }

    /**
     * Sorts before b_ because '2' comes before '_'; it builds its own list, so it does not depend
     * on the screens of the other tests.
     */
    @Test
    public void b2_afterTheSelectedLastRowGoesAListShowsItsLastRows() {
        onUi(() -> {
            MenuCanvas list = new MenuCanvas("List", MenuCanvas.LAYOUT_TALL);
            list.updateVisibleRows();
            int rows = list.getVisibleRows();
            // Adds five rows more than fit; after the last one is removed, rows + 4 remain, which
            // is still more than a page.
            for (int i = 0; i < rows + 5; i++) {
                list.addItem("Row " + i, null, IconCache.getImage("arrow_down"), null, true);
            }
            list.setSelectedIndex(rows + 4);
            list.removeItem(rows + 4);
            java.util.Vector shown = list.getVisibleItems();
            assertEquals(rows, shown.size());
            // The page stays full and ends at the row that is selected after the removal.
            assertSame(list.items.elementAt(list.getSelectedIndex2()), shown.lastElement());
        });
    }

    @Test
    public void b_theLogScreenShowsUntilHashIsHeld() {
        // MicroEmulator's device has a pointer, so the accounts screen leaves the Log command out of its menu
        AccountListScreen accounts = accounts();
        onUi(() -> accounts.commandAction((javax.microedition.lcdui.Command) field(accounts, "logCommand"), accounts));
        MainCanvas log = screen(MainCanvas.class);
        // Holding # rather than pressing it is what leaves the log.
        onUi(() -> log.keyRepeated(Canvas.KEY_POUND));
        screen(AccountListScreen.class);
    }

    @Test
    public void c_exitLogsOutAndEnds() {
        // Exit ends the program, so this test sorts last.
        choose(Strings.CMD_EXIT);
        awaitGateway("<< \\[.*\\] Logout tr\\(I\\)");
        await("the program to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != IMLoader.getInstance());
    }
}
