/*
 * Receives account-manager callbacks for the account list screen: the transport table, per-account
 * connection results, account errors and general errors. onTransports rebuilds the rows in
 * protocol-index order and, when an auto-connect is pending, shows the list and starts it once. A
 * connection callback updates the row icon and compares the reported version with the stored one,
 * while an account error closes that account, shows an alert and removes it from the connecting
 * and connected lists.
 */
package unnamed;

import core.IMLoader;
import core.CoreActions;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class AccountListener extends MessageHandler
{
	private final AccountListScreen screen;

	AccountListener(AccountListScreen screen)
	{
		this.screen = screen;
	}

	public final void onTransports(Hashtable accounts)
	{
		// Rows are cleared first so that repeated callbacks don't add duplicates.
		screen.clearItems2();

		Hashtable supportedAccounts = accounts;
		Enumeration keys = supportedAccounts.keys();
		int accountsCount = supportedAccounts.size();
		int i, j;

		// insertion sort of the account keys by protocol index
		Vector accountsSorted = new Vector(supportedAccounts.size());
		while (keys.hasMoreElements())
			accountsSorted.addElement(keys.nextElement());
		// Insertion sort on the protocol index: an entry moves only when its index is not above
		// its predecessor's, so [3,1,2] becomes [1,3,2] and then [1,2,3].
		for (i = 1; i < accountsCount; i++)
			if (AccountManager.getProtocolIndex((Character)accountsSorted.elementAt(i)) <= AccountManager.getProtocolIndex((Character)accountsSorted.elementAt(i-1)))
			{
				Object temp = accountsSorted.elementAt(i);
				j = i - 1;
				while (j >= 0 && AccountManager.getProtocolIndex((Character)accountsSorted.elementAt(j)) > AccountManager.getProtocolIndex((Character)temp))
				{
					accountsSorted.setElementAt(accountsSorted.elementAt(j), j + 1);
					j--;
				}
				accountsSorted.setElementAt(temp, j+1);
			}

		for (Enumeration en = accountsSorted.elements(); en.hasMoreElements(); )
		{
			Character accountKey = (Character)en.nextElement();

			// The SMS key is left out, and every other row starts with status icon 6.
			if (!accountKey.equals(AccountManager.smsKey))
				AccountListScreen.addItem(
									screen,
									"" + accounts.get(accountKey),
									IconCache.getStatusIcon((byte) 6),
									IconCache.getTransportIcon(accountKey.charValue())
				);
		}

		// The flag is cleared after autoConnect so that a later transport list doesn't start it
		// again.
		if (IMLoader.getAccountManager().autoConnectPending)
		{
			screen.showList();
			IMLoader.getAccountManager().autoConnect();
			IMLoader.getAccountManager().autoConnectPending = false;
		}
	}

	/** Handles the status and version of a single account */
	public final void onAccountConnected(char protocol, byte status, String ver)
	{
		screen.setItemStatus(protocol, status);

		// the received version is already stored
		String latestVer = null;
		// When the reported version equals the stored one, the protocol is reloaded; otherwise,
		// including when nothing is stored yet, the new version is stored.
		if ((latestVer = Checksum.getInstance().getVersion(protocol)) != null && latestVer.equals(ver))
		{
			CoreActions.reloadProtocol(protocol);
		}
		else
			Checksum.getInstance().setVersion(protocol, ver);
	}

	/** Handles an account error */
	public final void onAccountError(char protocol, String e)
	{
		// The detail prefix is added only when an error text is present.
		IMLoader.getAccountManager().close(protocol, false);

		String data = (e == null ? "" : Strings.get(Strings.ERROR_DETAILS) + e);

		IMLoader.showAlert(
			Strings.get(Strings.ERROR),
			Strings.format(Strings.ACCOUNT_ERROR, AccountManager.getDisplayName(protocol)) + data,
			null,
			AlertType.INFO,
			Alert.FOREVER,
			null
		);

		// removeElement compares with equals, so a new Character with the same value removes the
		// stored entry.
		IMLoader.getAccountManager().connectingAccounts.removeElement(new Character(protocol));
		IMLoader.getAccountManager().connectedAccounts.removeElement(new Character(protocol));
	}

	public final void onError(String message)
	{
		// On the Nokia 6600 path the alert has no next screen; on other devices it returns to the
		// account list.
		if (AccountManager.isNokia6600)
		{
			IMLoader.showAlert(Strings.get(Strings.ERROR), message, null, AlertType.INFO,
				Alert.FOREVER, null);
		}
		else
		{
			IMLoader.showAlert(Strings.get(Strings.ERROR), message, null, AlertType.INFO, Alert.FOREVER,
				screen);
		}
	}
}
