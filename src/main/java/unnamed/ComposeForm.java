package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form for sending an SMS. Building one registers its own callback as the loader's SMS handler.
 */
public final class ComposeForm extends Form implements CommandListener
{
	private Command backCommand;
	private Command sendCommand;
        private Command refreshCommand;
        private Command buyCommand;
        private Command requestCommand;
	private Command extraCommand;
	private Displayable returnTo = null;
	private TextField  recipientField;
	private TextField bodyField;

public
ComposeForm(
	AccountListScreen accountList,
	Displayable returnTo,
	String title)
{
	super(title);
	this.returnTo = returnTo;
	// The recipient is limited to 15 phone-number characters and the body to 120 characters.
	recipientField = new TextField(Strings.get(Strings.RECIPIENT_LABEL), "", 15, TextField.PHONENUMBER);
	bodyField  = new TextField(Strings.get(Strings.BODY_LABEL),  "",120,TextField.ANY);
	append(recipientField);
        append(bodyField);
	// Priorities 1 to 6 order the menu, and lower numbers are placed more prominently.
	backCommand = new Command(Strings.get(Strings.BACK), IMLoader.backCommandType, 1);
	sendCommand = new Command(Strings.get(Strings.SEND), IMLoader.actionCommandType, 2);
        refreshCommand = new Command(Strings.get(Strings.REFRESH), IMLoader.actionCommandType, 3);
        requestCommand = new Command(Strings.get(Strings.REQUEST), IMLoader.actionCommandType, 4);
        buyCommand     = new Command(Strings.get(Strings.BUY),     IMLoader.actionCommandType, 5);
	extraCommand   = new Command(Strings.get(Strings.EXTRA),   IMLoader.actionCommandType, 6);
	addCommand(backCommand);
	addCommand(sendCommand);
	addCommand(refreshCommand);
	addCommand(requestCommand);
	addCommand(buyCommand);
	addCommand(extraCommand);
	setCommandListener(this);
	// This is the last step, so the callback sees a fully built form. Its price alert reads the
	// recipient field.
	IMLoader.getInstance().setSmsHandler(new ComposeCallback(this, accountList));
}

public void
commandAction(Command c, Displayable d)
{
	if(c == backCommand)
	{
		IMLoader.setCurrent(returnTo);
		return;
	}
        else if(c == buyCommand)
        {
           // The credits form returns here, to this compose form.
           IMLoader.setCurrent(new CreditsForm(this, this));
	   return;
        }
	else if(c == refreshCommand)
	{
		IMLoader.getInstance().requestSmsCredits();
		return;
	}
	else if(c == requestCommand)
	{
		// The price is asked for whatever recipient is typed, including an empty string.
		IMLoader.getInstance().requestSmsPrice(this.recipientField.getString());
		return;
	}
        else if(c == sendCommand)
        {
	   IMLoader.getInstance().sendSms(this.recipientField.getString(),
				 this.bodyField.getString());
	   return;
        }
}

/**
 * Package accessor the callback uses to read the recipient.
 */
static TextField
getRecipientField(ComposeForm form)
{
	return form.recipientField;
}
}
