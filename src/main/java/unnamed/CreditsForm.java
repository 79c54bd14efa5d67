package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Lets the user redeem a code for SMS credits or open a purchase page on the device.
 */
final class CreditsForm extends Form implements CommandListener
{
	private Command backCommand;
	private Command redeemCommand;
	private Command buyCreditsCommand;
	private Displayable returnTo = null;
	private StringItem infoItem;
        private TextField codeField;

public
CreditsForm(
	ComposeForm composeForm,
	Displayable returnTo)
{
	super("");
	this.returnTo = returnTo;
        infoItem = new StringItem("", Strings.get(Strings.CREDITS_INFO));
        codeField  = new TextField(Strings.get(Strings.CODE_LABEL),  "",20,TextField.ANY);
	append(infoItem);
        append(codeField);
	backCommand = new Command(Strings.get(Strings.BACK), IMLoader.backCommandType, 1);
	// Redeem shares priority 1 with Back and differs only in command type.
	redeemCommand = new Command(Strings.get(Strings.REDEEM), IMLoader.actionCommandType, 1);
	buyCreditsCommand = new Command(Strings.get(Strings.BUY_CREDITS), IMLoader.actionCommandType, 3);
	addCommand(backCommand);
	addCommand(redeemCommand);
	addCommand(buyCreditsCommand);
	setCommandListener(this);
}

public void
commandAction(Command c, Displayable d)
{
	if(c == backCommand)
		IMLoader.setCurrent(returnTo);
        else if(c == redeemCommand)
        {
           // Goes back right after handing the code over. The form does not wait for a result.
           IMLoader.getInstance().redeem(codeField.getString());
           IMLoader.setCurrent(returnTo);
        }
        else if(c == buyCreditsCommand)
        {
           try
           {
               // Any exception from the request is caught and dropped, and this form stays on
               // screen.
               IMLoader.getInstance().platformRequest("http://wap.imvendor.example/blackberry/buy_credits.php");
           }
           catch(Exception e)
           {
           }
        }
}
}
