package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J7: an authorization request, accepted or declined, then the offer to add the requester. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AuthorizationTest extends MidletCase {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        startMidlet();
        connectIcq();
    }

    @Test
    public void a_acceptingAnswersTheRequesterAndOffersToAddThem() throws Exception {
        Peer asker = new Peer('I', "777777", "pw", "ONL");
        asker.send("Add tr(I) id(111111) nick(Alice)");
        AlertForm request = screen(AlertForm.class);
        // The title carries the requester's id.
        assertEquals(Strings.format(Strings.authRequestTitle, "777777"), request.getTitle());
        choose(Strings.CONFIRM_LABEL);
        // Accepting sends AResp with accept(true), with the own login in lgn.
        awaitGateway("<< \\[.*\\] AResp tr\\(I\\) id\\(777777\\) lgn\\(111111\\) accept\\(true\\)");
        // The requester then receives the ONL status of 111111.
        asker.await("^St tr\\(I\\) id\\(111111\\) status\\(ONL\\)");
        // Accepting goes on to the add form, filled with the requester's id.
        assertEquals("777777", ((TextField) screen(FieldEditForm.class).get(0)).getString());
        choose(Strings.CANCEL_LABEL);
        screen(AccountListScreen.class);
    }

    @Test
    public void b_decliningAnswersTheRequester() throws Exception {
        Peer asker = new Peer('I', "888888", "pw", "ONL");
        asker.send("Add tr(I) id(111111)");
        screen(AlertForm.class);
        choose(Strings.DECLINE_LABEL);
        awaitGateway("<< \\[.*\\] AResp tr\\(I\\) id\\(888888\\) lgn\\(111111\\) accept\\(false\\)");
        // Declining reaches the requester as Rem.
        asker.await("^Rem tr\\(I\\) id\\(111111\\)");
    }
}
