package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J11: every section of Settings, saved, read back after a restart and applied; clamped numbers; reset. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends MidletCase {

    /**
     * One gateway and midlet serve every test, run in name order. a_ changes settings, b_ resets
     * them and c_ starts from those defaults.
     */
    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        startMidlet();
        connectIcq();
    }

    /** The int that a slot of the settings record store holds. */
    static int slot(int id) throws Exception {
        // Opens the existing store without creating it; record ids count from 1.
        RecordStore store = RecordStore.openRecordStore("ImMIDPSettings", false);
        try {
            // Only the leading int of the record is read.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readInt();
        } finally {
            // Closed in finally, so every open is matched even when the read fails.
            store.closeRecordStore();
        }
    }

    @Test
    public void a_hidingOfflineContactsAndThePollRateTakeEffect() throws Exception {
        choose(Strings.CMD_CONTACTS);
        ContactList list = screen(ContactList.class);
        select(list, "Carol");
        choose(Strings.BACK);
        Form options = settings(Strings.MENU_CONTACT_LIST);
        onUi(() -> ((ChoiceGroup) options.get(0)).setSelectedIndex(0, true));
        saveSettings();
        assertFalse(list.getItemTitle(1).equals("Carol") || list.getItemTitle(list.getItemCount() - 1).equals("Carol"));

        // Each save sends the Mode line again, so the count grows by one per save: 2 after the
        // save above, 3 after the next.
        String mode = "<< \\[.*\\] Mode tcp\\(true\\) poll\\(60\\)";
        await("the mode told at each save", () -> gatewayCount(mode) == 2);
        Form form = settings(Strings.MENU_CONNECTION);
        onUi(() -> ((TextField) form.get(2)).setString("5"));
        saveSettings();
        await("the new poll rate told to the gateway", () -> gatewayCount(mode) == 3);
        // Slot 1 holds the poll rate as typed here, 5.
        assertEquals(5, slot(1));
    }

    @Test
    public void b_resetRestoresTheDefaultLayout() throws Exception {
        settings(Strings.MENU_RESET);
        choose(Strings.OK);
        assertEquals(Strings.RESET_DONE, dismiss());
        // Indexed by slot id minus 1: slot 1 expects 2, slot 22 expects 60000. The length must
        // stay 25 to match the loop.
        int[] defaults = {2, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 40, 1, 1, 60000, 0, 0};
        for (int id = 1; id <= 25; id++) {
            assertEquals("slot " + id, defaults[id - 1], slot(id));
        }
        choose(Strings.BACK);
    }

    @Test
    public void c_everySectionIsSavedClampedAndReadBackAfterARestart() throws Exception {
        Form form = settings(Strings.MENU_CONNECTION);
        onUi(() -> ((TextField) form.get(2)).setString("50"));
        // 50 is over the limit and is saved as 10, which the message reports.
        assertTrue(saveSettings().contains(" Polling rate is set to 10 min."));

        Form options = settings(Strings.MENU_CONTACT_LIST);
        onUi(() -> {
            ((ChoiceGroup) options.get(0)).setSelectedIndex(0, true);
            ((ChoiceGroup) options.get(1)).setSelectedIndex(1, true);
            ((ChoiceGroup) options.get(2)).setSelectedIndex(0, false);
            ((ChoiceGroup) options.get(3)).setSelectedIndex(0, false);
        });
        saveSettings();

        Form alerts = settings(Strings.MENU_ALERTS);
        onUi(() -> ((ChoiceGroup) alerts.get(1)).setSelectedIndex(0, false));
        saveSettings();

        Form history = settings(Strings.MENU_HISTORY);
        onUi(() -> ((TextField) history.get(0)).setString("500"));
        saveSettings();

        Form debug = settings(Strings.MENU_DEBUG);
        onUi(() -> ((ChoiceGroup) debug.get(0)).setSelectedIndex(0, true));
        saveSettings();

        Form group = settings(Strings.GROUP);
        onUi(() -> ((ChoiceGroup) group.get(0)).setSelectedIndex(1, true));
        // The group choice takes effect only after a restart, so saving it shows the restart note.
        assertTrue(saveSettings().contains(Strings.RESTART_NOTE));

        // Pairs of {slot, expected value}. 50 was clamped to 10 in slot 1, and 500 to 300 in slot
        // 11.
        int[][] saved = {{1, 10}, {2, 1}, {14, 1}, {17, 0}, {22, 0}, {13, 1}, {11, 300}, {21, 1}, {5, 1}};
        for (int[] pair : saved) {
            assertEquals("slot " + pair[0], pair[1], slot(pair[0]));
        }
        // The check must stay static and take no arguments, because Restart invokes it by class
        // and method name.
        restartAndCheck(SettingsTest.class, "theSectionsShowTheSavedSettings");
    }

    static void theSectionsShowTheSavedSettings() {
        assertEquals("10", ((TextField) settings(Strings.MENU_CONNECTION).get(2)).getString());
        // Each section is left back to the accounts screen before the next settings() call.
        leave();
        Form options = settings(Strings.MENU_CONTACT_LIST);
        assertTrue(((ChoiceGroup) options.get(0)).isSelected(0));
        assertEquals(1, ((ChoiceGroup) options.get(1)).getSelectedIndex());
        assertFalse(((ChoiceGroup) options.get(2)).isSelected(0));
        assertFalse(((ChoiceGroup) options.get(3)).isSelected(0));
        leave();
        assertFalse(((ChoiceGroup) settings(Strings.MENU_ALERTS).get(1)).isSelected(0));
        leave();
        assertEquals("300", ((TextField) settings(Strings.MENU_HISTORY).get(0)).getString());
        leave();
        assertTrue(((ChoiceGroup) settings(Strings.MENU_DEBUG).get(0)).isSelected(0));
        leave();
        assertEquals(1, ((ChoiceGroup) settings(Strings.GROUP).get(0)).getSelectedIndex());
    }

    /** Goes back from a section of Settings to the accounts screen. */
    static void leave() {
        // A section sits two screens deep: Back to Config, then Back to the accounts screen.
        // screen() waits for each of them.
        choose(Strings.BACK);
        screen(Config.class);
        choose(Strings.BACK);
        screen(AccountListScreen.class);
    }
}
