package unnamed;

import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** J4: the status and status text of a connected account. */
public class StatusTest extends MidletCase {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        startMidlet();
    }

    @Test
    public void theStatusIsSentShownAndKeptForTheNextConnect() {
        editAccount("Jabber", "alice", "pw");
        connect("Jabber");
        select(accounts(), "Jabber");
        choose(Strings.CMD_DETAILS);
        SettingsForm form = screen(SettingsForm.class);
        onUi(() -> {
            ((TextField) form.get(0)).setString("at lunch");
            ChoiceGroup statuses = (ChoiceGroup) form.get(1);
            // The away entry is found by its label, so the order of the statuses does not matter.
            for (int i = 0; i < statuses.size(); i++) {
                if (statuses.getString(i).equals(Strings.STATUS_AWAY)) {
                    statuses.setSelectedIndex(i, true);
                }
            }
        });
        choose(Strings.APPLY_LABEL);
        // The status text travels as psm together with the status code.
        awaitGateway("<< \\[.*\\] St tr\\(J\\) status\\(AWY\\) psm\\(at lunch\\)");
        screen(AccountListScreen.class);
        // assertSame: the row must show the very cached image, not an equal copy.
        assertSame(IconCache.getStatusIcon((byte) 2), statusImage("Jabber"));

        select(accounts(), "Jabber");
        choose(Strings.CMD_DISCONNECT);
        screen(AccountListScreen.class);
        connect("Jabber");
        // After the disconnect, the login must repeat the status and text set above.
        awaitGateway("<< \\[.*\\] Login tr\\(J\\) lgn\\(alice@jabber.org\\) pwd\\(pw\\) status\\(AWY\\) psm\\(at lunch\\)");
    }
}
