/*
 * Shows an editor for one account, reads its stored values from Checksum's account table, and on
 * save writes a new Hashtable back through saveAccount. The constructor uses the protocol
 * character to pick the fields: Facebook and Twitter get no password field, only Jabber gets host
 * and port, and only ICQ and AIM get an encoding choice. The same protocol tests decide which keys
 * are read in the constructor and which are written in commandAction. The login loaded at
 * construction is kept so that saving can spot a changed login and close a connected account
 * before returning to the previous screen.
 */
package unnamed;

import core.IMLoader;

import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** The form containing settings for specific account */
public final class AccountEditForm extends Form implements CommandListener
{
	private Command saveCommand, cancelCommand;

	private TextField loginField;
	private TextField passwordField;
	private TextField hostField;

	private ChoiceGroup portChoice;
	private ChoiceGroup encodingChoice;
	private ChoiceGroup connectOnStartChoice;

	private Displayable previousScreen = null;
	private char protocol;
	/**
	 * Login as it was loaded from storage; on save it is compared with the edited value to decide
	 * whether a connected account has to be closed.
	 */
	private String login = "";

	/** The form constructor */
	public AccountEditForm(Displayable previousScreen, char protocol)
	{
		super(Strings.format(Strings.ACCOUNT_TITLE, AccountManager.getDisplayName(protocol)));

		this.protocol = protocol;
		this.previousScreen = previousScreen;

		// commands
		saveCommand = new Command(Strings.get(Strings.CMD_SAVE), IMLoader.primaryCommandType, 1);
		cancelCommand = new Command(Strings.get(Strings.CMD_CANCEL), IMLoader.backCommandType, 2);

		// fields
		String loginLabel = protocol == AccountManager.vkKey.charValue() ? "id :" : Strings.get(Strings.LOGIN);
		// Login, password and host are all limited to 128 characters; the EMAILADDR hint on the
		// login is replaced below with NUMERIC for ICQ and URL for AIM.
		loginField = new TextField(loginLabel, "", 128, TextField.EMAILADDR);
		passwordField = new TextField(Strings.get(Strings.PASSWORD), "", 128, TextField.PASSWORD);
		hostField = new TextField(Strings.get(Strings.HOST), "", 128, TextField.URL);

		// choices
		portChoice = new ChoiceGroup(Strings.get(Strings.PORT), ChoiceGroup.EXCLUSIVE);
		encodingChoice = new ChoiceGroup(Strings.get(Strings.ENCODING), ChoiceGroup.EXCLUSIVE);
		connectOnStartChoice = new ChoiceGroup(Strings.get(Strings.OPTIONS), ChoiceGroup.MULTIPLE);
		connectOnStartChoice.append(Strings.get(Strings.CONNECT_ON_START), null);

		// adding fields
		if (this.protocol == AccountManager.icqKey.charValue())
			loginField.setConstraints(TextField.NUMERIC);
		else if (this.protocol == AccountManager.aimKey.charValue())
			loginField.setConstraints(TextField.URL);

		append(loginField);
		// The password field is not shown for Facebook and Twitter, but it is still filled from
		// storage below and its trimmed text is still saved.
		if (this.protocol != AccountManager.facebookKey.charValue() && this.protocol != AccountManager.twitterKey.charValue())
			append(passwordField);

		if (this.protocol == AccountManager.jabberKey.charValue())
		{

			// Index 0 means 5222 and index 1 means 5223; both the loading code and the saving code
			// depend on this order.
			portChoice.append("5222", null);
			portChoice.append("5223", null);

			append(hostField);
			append(portChoice);
		}

		if (this.protocol == AccountManager.icqKey.charValue() || this.protocol == AccountManager.aimKey.charValue())
		{
			// The selected index is stored under "enc", not the name, so this order fixes what
			// each stored number means.
			encodingChoice.append("Cp1252", null);
			encodingChoice.append("Cp1251", null);
			encodingChoice.append("Cp1250", null);
			encodingChoice.append("Latin-1", null);
			append(encodingChoice);
		}

		append(connectOnStartChoice);

		addCommand(saveCommand);
		addCommand(cancelCommand);
		setCommandListener(this);

		// populating data
		Hashtable acc = Checksum.getInstance().getAccount(protocol);

		login = (String)acc.get("login");
		loginField.setString(login == null ? "" : login);

		String pass = (String)acc.get("password");
		passwordField.setString(pass == null ? "" : pass);

		// Any stored value other than "0" checks the box, and a missing key checks it by default.
		if (acc.containsKey("connectOnStart"))
			connectOnStartChoice.setSelectedIndex(0, !((String)acc.get("connectOnStart")).equals("0"));
		else
			connectOnStartChoice.setSelectedIndex(0, true);

		if (protocol == AccountManager.icqKey.charValue() || protocol == AccountManager.aimKey.charValue())
		{
			int enc = 0;

			try
			{
				// A missing or non-numeric "enc" makes parseInt throw, and the catch falls back to
				// index 0; negative numbers are clamped to 0 as well.
				enc = Integer.parseInt((String)acc.get("enc"));

				if (enc < 0)
					enc = 0;
			}
			catch (Exception e)
			{
				enc = 0;
			}

			encodingChoice.setSelectedIndex(enc, true);
		}

		if (protocol == AccountManager.jabberKey.charValue())
		{
			String host = (String)acc.get("host");
			String port = (String)acc.get("port");

			// default Jabber server
			if (host == null || "".equals(host))
				hostField.setString("jabber.org");
			else
				hostField.setString(host);

			// Index 1 (5223) is selected first and then replaced by index 0 when the stored port
			// is missing, empty or "5222"; in an exclusive group the second selection clears the
			// first, so any other stored value, such as "5223", stays on index 1.
			portChoice.setSelectedIndex(1, true);

			if (port == null || "".equals(port) || "5222".equals(port))
				portChoice.setSelectedIndex(0, true);
		}
	}

	/** Called when needed to handle a carried command action. */
	public final void commandAction(Command c, Displayable d)
	{
		if (c == saveCommand)
		{
			String newLogin = loginField.getString();

			// acc.get("login") may have returned null in the constructor.
			if (login == null)
				login = "";

			// if the account is connected and the login has changed
			if (!login.equals(newLogin) && IMLoader.getAccountManager().isConnected(protocol))
			{
				IMLoader.getAccountManager().close(protocol, true);
				IMLoader.showAlert("", Strings.get(Strings.RECONNECT_REQUIRED), null, AlertType.INFO, IMLoader.alertTimeout, previousScreen);
			}
			else
				IMLoader.setCurrent(previousScreen);

			Hashtable hash = new Hashtable();

			String c1 = loginField.getString().trim();
			String c2 = passwordField.getString().trim();

			// Removes every newline left after trimming, so "ab\ncd" becomes "abcd".
			while (c1.indexOf('\n') != -1)
				c1 = c1.substring(0, c1.indexOf('\n')) + c1.substring(c1.indexOf('\n')+1);

			while (c2.indexOf('\n') != -1)
				c2 = c2.substring(0, c2.indexOf('\n')) + c2.substring(c2.indexOf('\n')+1);

			hash.put("login", c1);
			hash.put("password", c2);

			// getSelectedFlags returns how many elements are selected, so this one-element group
			// stores "1" or "0", which matches the "0" test in the constructor.
			hash.put("connectOnStart", String.valueOf(connectOnStartChoice.getSelectedFlags(new boolean[1])));

			if (protocol == AccountManager.icqKey.charValue() || protocol == AccountManager.aimKey.charValue())
			{
				int enc = encodingChoice.getSelectedIndex();

				if (enc < 0)
					enc = 0;

				hash.put("enc", enc + "");
			}

			if (protocol == AccountManager.jabberKey.charValue())
			{
				String host = hostField.getString().trim();
				String port = "5222";

				if (portChoice.getSelectedIndex() == 1)
					port = "5223";

				if ("".equals(host))
				{
					if (c1.indexOf("@") == -1)
					{
						host = "jabber.org";

						if (!"".equals(c1))
							c1 += ("@" + host);
					}
					else
						host = c1.substring(c1.indexOf("@") + 1);
				}
				else
				{
					// With host "h", login "bob" becomes "bob@h"; a login that already holds "@"
					// is kept as it is, even if its domain differs from the host.
					if (!"".equals(c1) && c1.indexOf("@") == -1)
					{
						c1 += ("@" + host);
					}
				}

				hash.put("host", host);
				hash.put("port", port);
				// Replaces the login stored earlier with the version that may now carry the
				// "@host" suffix.
				hash.put("login", c1);
			}

			// Runs for every protocol, after the screen has already been switched.
			Checksum.getInstance().saveAccount(protocol, hash);
		}
		else
			IMLoader.setCurrent(previousScreen);
	}
}
