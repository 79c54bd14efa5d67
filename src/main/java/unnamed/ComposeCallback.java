package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.AlertType;

/**
 * Receives SMS service replies for a compose form and shows each as an info alert under the common
 * alert title.
 */
final class ComposeCallback extends MessageHandler
{
	private final ComposeForm form;
	
ComposeCallback(ComposeForm form, AccountListScreen accountList)
{
	this.form = form;
}

public void
onSmsCredits(String status)
{
	IMLoader.showAlert(Strings.get(Strings.ALERT_TITLE), new StringBuffer().append(Strings.get(Strings.STATUS_PREFIX)).append(status).toString(), null, AlertType.INFO, -2, null);
}

public void
onSmsPrice(String message)
{
	// Reads the recipient field when the reply arrives, not when the price was requested.
	IMLoader.showAlert(Strings.get(Strings.ALERT_TITLE), new StringBuffer().append(Strings.get(Strings.PRICE_PREFIX)).append(" ").append(ComposeForm.getRecipientField(form).getString()).append(": ").append(message).toString(), null, AlertType.INFO, -2, null);
}

public void
onSmsStatus(String status, String credits)
{
	IMLoader.showAlert(Strings.get(Strings.ALERT_TITLE), new StringBuffer().append(Strings.get(Strings.STATUS_PREFIX)).append(status).toString(), null, AlertType.INFO, -2, null);
    System.out.println("status = " + status);
    System.out.println("credits = " + credits);
}

}
