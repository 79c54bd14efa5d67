package unnamed;

import core.IMLoader;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Edits the reply-to mail address and phone number kept in one protocol's account properties.
 */
final class ReplyToForm extends Form implements CommandListener
{
	private Command cancelCommand;
	private Command saveCommand;
	private Displayable returnTo = null;
	private char protocol;
	private TextField mailField;
	private TextField phoneField;

public
ReplyToForm(
	AccountListScreen accountList,
	Displayable returnTo,
        char protocol)
{
	super (Strings.format(Strings.REPLY_TO_TITLE, AccountManager.getDisplayName(protocol)));
	this.protocol = protocol;
	this.returnTo = returnTo;
	this.mailField = new TextField(Strings.get(Strings.MAIL_LABEL), "", 128, TextField.EMAILADDR);
	this.phoneField = new TextField(Strings.get(Strings.PHONE_LABEL), "", 128, TextField.NUMERIC);
	append(mailField);
	append(phoneField);
	cancelCommand = new Command(Strings.get(Strings.BACK), IMLoader.backCommandType, 2);
	saveCommand = new Command(Strings.get(Strings.SAVE), IMLoader.actionCommandType, 1);
	addCommand (cancelCommand);
	addCommand (saveCommand);
	setCommandListener (this);
	// A missing key shows as an empty field.
	Hashtable props = Checksum.getInstance().getAccountProperties(this.protocol);
	String s = (String)props.get("mailReplyTo");
	this.mailField.setString(s == null ? "" : s);
	s = (String)props.get("phoneReplyTo");
	this.phoneField.setString(s == null ? "" : s);
}

public void
commandAction(Command c, Displayable d)
{
	if(c == cancelCommand)
		IMLoader.setCurrent(returnTo);
	// A command equals at most one of these fields, so only one branch runs.
	if(c == saveCommand)
	{
		// Both keys are always written, including empty strings.
		Hashtable props = new Hashtable();
		// Trimming happens before the line-break removal, so spaces around an inner break remain.
		// For example, "a \n b" becomes "a  b".
		String mail = mailField.getString().trim();
		String phone = phoneField.getString().trim();
		// strip line breaks from both entries
		while(mail.indexOf('\n') != -1)
			mail = mail.substring(0, mail.indexOf('\n')) + mail.substring(mail.indexOf('\n')+1);
		while(phone.indexOf('\n') != -1)
			phone = phone.substring(0, phone.indexOf('\n')) + phone.substring(phone.indexOf('\n')+1);
		props.put("mailReplyTo",mail);
		props.put("phoneReplyTo",phone);
		Checksum.saveAccountProperties(this.protocol,props);
		IMLoader.setCurrent(returnTo);
	}
}
}
