package unnamed;

import static org.junit.Assert.assertEquals;

import core.IMLoader;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** SMS: the composer's requests reach the gateway, which bills nothing and refuses. */
public class SmsTest extends MidletCase {

    @BeforeClass
    public static void start() throws Exception {
        startGateway();
        startMidlet();
    }

    @Test
    public void everyRequestIsSentAndAnsweredUnpaid() throws Exception {
        AccountListScreen accounts = accounts();
        // The composer is opened directly rather than through a menu.
        onUi(() -> IMLoader.setCurrent(new ComposeForm(accounts, accounts, Strings.NEW_SMS)));
        ComposeForm form = screen(ComposeForm.class);
        onUi(() -> {
            ((TextField) form.get(0)).setString("12345");
            ((TextField) form.get(1)).setString("hi");
        });
        choose(Strings.REFRESH);
        // The "$" makes sure the status request carries no parameters.
        awaitGateway("<< \\[.*\\] SmsSt$");
        // The gateway answers 0 credits, shown after the status prefix.
        assertEquals(Strings.STATUS_PREFIX + "0", dismiss());
        choose(Strings.REQUEST);
        awaitGateway("<< \\[.*\\] SmsPrice phnnum\\(12345\\)");
        // The number is shown after the price prefix, followed by the gateway's "not available".
        assertEquals(Strings.PRICE_PREFIX + " 12345: not available", dismiss());
        choose(Strings.SEND);
        awaitGateway("<< \\[.*\\] Sms phnnum\\(12345\\) text\\(hi\\)");
        assertEquals("SMS is not available on this gateway.", dismiss());

        // Goes back to the composer, since the buy command is taken from it.
        IMLoader.setCurrent(form);
        choose(Strings.BUY);
        CreditsForm credits = screen(CreditsForm.class);
        onUi(() -> ((TextField) credits.get(1)).setString("VOUCHER1"));
        choose(Strings.REDEEM);
        awaitGateway("<< \\[.*\\] SmsCode code\\(VOUCHER1\\)");
        assertEquals("The voucher code was not accepted.", dismiss());
    }
}
