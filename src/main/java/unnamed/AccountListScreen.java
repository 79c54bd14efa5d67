/*
 * Draws one row per account, each with a status icon and a transport icon, and turns menu commands
 * into AccountManager connect and close calls or opens the edit, settings and compose forms. A
 * single shared instance comes from getInstance; loadAccounts hands it to an AccountListener,
 * which fills the rows and later reports states through setItemStatus and setItemDefault.
 * updateCommands rebuilds the command set from the selected row's protocol, that account's status
 * and the overall connection counts, and it runs again on showList, on input end and after each
 * status update. The busy flag is set when connecting starts and blocks the log screen until
 * resetBusy clears it, and the progress overlay set in the constructor stays until hideProgress.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class AccountListScreen extends MenuCanvas implements CommandListener
{
	/**
	 * Shared heading text; setHighlighted adds a " *" prefix to it.
	 */
	private static String title = Strings.get(Strings.ACCOUNTS_TITLE);

	private Command addContactCommand;
	private Command logCommand;
	private Command contactsCommand;
	private Command startCommand;
	private Command disconnectCommand;
	private Command statusCommand;
	private Command editCommand;
	private Command connectAllCommand;
	private Command disconnectAllCommand;
	private Command settingsCommand;
	private Command exitCommand;
	private Command aboutCommand;
	private Command helpCommand;

	private boolean highlighted = false;
	/**
	 * Created once with this list as its parent and reused by the log command and getLogScreen.
	 */
	private MainCanvas logScreen = new MainCanvas(this);
	private boolean busy = false;

	/**
	 * Estimated number of rows that fit on screen: the screen height divided by the bold medium
	 * font height plus 5px, so 320 / (19 + 5) gives 13; addItem grows the visible rows up to this
	 * figure.
	 */
	private int visibleRows2 = 1;
	private ListSelectHandler refreshTask;
	private ProgressIndicator progressBar;

	private static AccountListScreen instance;

	public AccountListScreen()
	{
		super(title, 2);
		super.centerText(1);

		visibleRows2 = getHeight()/(5 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight());

		refreshTask = new ListSelectHandler(this);

		addContactCommand = new Command(Strings.get(Strings.CMD_ADD_CONTACT), IMLoader.primaryCommandType, 5);
		logCommand = new Command(Strings.get(Strings.CMD_LOG), IMLoader.primaryCommandType, 10);

		if (IMLoader.getInstance().platform != null)
			IMLoader.getInstance().platform.startsWith("SE");

		contactsCommand = new Command(Strings.get(Strings.CMD_CONTACTS), IMLoader.primaryCommandType, 1);
		startCommand = new Command(Strings.get(Strings.CMD_START), IMLoader.primaryCommandType, 2);
		disconnectCommand = new Command(Strings.get(Strings.CMD_DISCONNECT), IMLoader.primaryCommandType, 3);
		statusCommand = new Command(Strings.get(Strings.CMD_DETAILS), IMLoader.primaryCommandType, 4);
		editCommand = new Command(Strings.get(Strings.CMD_EDIT), IMLoader.primaryCommandType, 6);
		connectAllCommand = new Command(Strings.get(Strings.CMD_CONNECT_ALL), IMLoader.primaryCommandType, 7);
		disconnectAllCommand = new Command(Strings.get(Strings.CMD_DISCONNECT_ALL), IMLoader.primaryCommandType, 8);
		settingsCommand = new Command(Strings.get(Strings.CMD_SETTINGS), IMLoader.primaryCommandType, 9);
		aboutCommand = new Command(Strings.get(Strings.CMD_ABOUT), IMLoader.primaryCommandType, 30);
		helpCommand = new Command(Strings.get(Strings.CMD_HELP), IMLoader.primaryCommandType, 20);
		exitCommand = new Command(Strings.get(Strings.CMD_EXIT), Command.EXIT, 100);

		// The log command is offered only on devices without pointer input.
		if (!hasPointerEvents())
			addCommand(logCommand);

		// add commands
		addCommand(addContactCommand);
		addCommand(contactsCommand);
		addCommand(startCommand);
		addCommand(disconnectCommand);
		addCommand(statusCommand);
		addCommand(editCommand);
		addCommand(connectAllCommand);
		addCommand(disconnectAllCommand);
		addCommand(settingsCommand);
		addCommand(helpCommand);
		addCommand(aboutCommand);
		addCommand(exitCommand);

		updateCommands();

		setCommandListener(this);

		if (Config.tcpMode)
			setHeading("*" + Strings.get(Strings.ACCOUNTS_TITLE));

		// The overlay set here blocks the account commands in commandAction until hideProgress
		// removes it; showNotify starts its animation.
		progressBar = new ProgressIndicator(Strings.get(Strings.LOADING));
		progressBar.setCanvas(this);
		setOverlay(progressBar);
	}

	private void updateCommands()
	{
		// While the footer is visible, only these three commands are removed and the rest are left
		// as they are.
		if (footer != null && footer.isVisible())
		{
			removeCommand(disconnectCommand);
			removeCommand(addContactCommand);
			removeCommand(startCommand);
			return;
		}

		// With no selection or no rows, the current commands stay unchanged.
		if (getSelectedIndex2() < 0 || items.size() == 0)
			return;

		// The protocol is looked up from the row title, so row titles must match the names
		// AccountManager resolves.
		char protocol = IMLoader.getAccountManager().getProtocol(getItemTitle(getSelectedIndex2()));

		// An SMS row drops the per-account commands at this step.
		if (protocol == AccountManager.smsKey.charValue())
		{
			removeCommand(startCommand);
			removeCommand(disconnectCommand);
			removeCommand(statusCommand);
			removeCommand(addContactCommand);
		}
		else
		{
			addCommand(startCommand);
			addCommand(disconnectCommand);
			addCommand(statusCommand);
			addCommand(addContactCommand);
		}

		byte status = IMLoader.getAccountManager().getStatus(protocol);

		// When the status is 6 or -1, Start is offered; for any other value, Disconnect and Add
		// contact replace it. The value 6 is also the status icon each row gets when it is first
		// listed.
		if (status != 6 && status != -1)
		{
			removeCommand(startCommand);
			addCommand(disconnectCommand);
			addCommand(addContactCommand);
		}
		else
		{
			removeCommand(disconnectCommand);
			removeCommand(addContactCommand);
			addCommand(startCommand);
		}

		// Twitter and Facebook never keep Add contact, whatever their status.
		if (protocol == AccountManager.twitterKey.charValue() || protocol == AccountManager.facebookKey.charValue())
		{
			removeCommand(addContactCommand);
		}

		if (AccountManager.getInstance().hasConnections())
		{
			addCommand(disconnectAllCommand);
			addCommand(contactsCommand);
		}
		else
		{
			removeCommand(contactsCommand);
			removeCommand(disconnectAllCommand);
		}

		// Connect all is hidden only when the number of connected accounts equals the number of
		// active accounts.
		if (AccountManager.getInstance().connectedCount() == AccountManager.getInstance().countActiveAccounts())
		{
			removeCommand(connectAllCommand);
		}
		else
		{
			addCommand(connectAllCommand);
		}
	}

	public final static AccountListScreen getInstance()
	{
		// The screen is created on the first call; later calls return the same screen, which forms
		// and the listener hold as their parent.
		if (instance == null)
			instance = new AccountListScreen();

		return instance;
	}

	public final void loadAccounts()
	{
		IMLoader.getAccountManager().loadAccounts(new AccountListener(this));
	}

	/**
	 * Action Handler
	 */
	public final void commandAction(Command c, Displayable d)
	{
		// Settings, about and exit return early. Log, contacts and help fall through to the
		// selection checks below, where none of the account branches match them.
		if (c == logCommand)
		{
			if (!busy)
			{
				IMLoader.setCurrent(logScreen);
				logScreen.repaint();
			}
			else
				IMLoader.setCurrent(new Alert("", Strings.get(Strings.BUSY), null, AlertType.INFO));
		}
		else if (c == settingsCommand)
		{
			Config.show(this);
			return;
		}
		else if (c == contactsCommand)
		{
			// An alert is shown only when no account is connecting, none is connected and the
			// contact list is empty.
			if (IMLoader.getAccountManager().connectingAccounts.isEmpty() && IMLoader.getContactListScreen().getItemCount() == 0 && IMLoader.getAccountManager().connectedAccounts.isEmpty())
				IMLoader.setCurrent(new Alert("", Strings.get(Strings.NO_CONTACTS), null, AlertType.INFO));
			else
				ContactList.getInstance().openList();
		}
		else if (c == aboutCommand)
		{
			try
			{
				// verify runs before the about alert is built; any exception on this path silently
				// skips the alert.
				Checksum.getInstance();
				Checksum.verify();

				IMLoader.showAlert("",
					IMLoader.getInstance().getProperty("MIDlet-Name") +
					" for Java \nv." + DeviceInfo.getAppVersion() + ". " +
					"\nwww.company.example" +
					"\n" + "\n\u00A9 " + IMLoader.getInstance().getProperty("MIDlet-Vendor") +
					" " + IMLoader.getInstance().getProperty("CP-Date"),
					IconCache.loadImage("/implus.png"), AlertType.INFO, Alert.FOREVER, null
				);
			}
			catch (Exception e)
			{
			}

			return;
		}
		else if (c == helpCommand)
		{
			new MenuList();
		}
		else if (c == exitCommand)
		{
			IMLoader.getInstance().exit(true);
			return;
		}

		// The account commands below need a selected row and no progress overlay.
		if (getSelectedIndex2() == -1)
			return;

		if (overlay != null)
			return;

		char protocol = IMLoader.getAccountManager().getProtocol(getItemTitle(getSelectedIndex2()));

		if (c == addContactCommand)
		{
			if (IMLoader.getAccountManager().isConnected(protocol))
				IMLoader.setCurrent(new FieldEditForm("[" + AccountManager.getDisplayName(protocol) + "]" + " - " + Strings.get(Strings.ADD_CONTACT_TITLE), protocol));
			else
				IMLoader.showAlert("", Strings.get(Strings.NOT_CONNECTED), null, AlertType.INFO, IMLoader.alertTimeout, null);
		}
		else if (c == List.SELECT_COMMAND)
		{
			// Selecting a row composes an SMS for the SMS account, opens the settings form for a
			// connected account, and connects any other account.
			if (AccountManager.getProtocolId(new Character(protocol)).equals("sms"))
				IMLoader.setCurrent(new ComposeForm(this, this, Strings.get(Strings.NEW_SMS)));
			else if (IMLoader.getAccountManager().isConnected(protocol))
				new SettingsForm(this, protocol);
			else
				connect(protocol);
		}
		else if (c == startCommand)
			connect(protocol);
		else if (c == disconnectCommand)
			disconnectAccount(protocol);
		else if (c == connectAllCommand)	//connect all avaiable accounts
		{
			// Connect all first checks that at least one key in the account table is configured,
			// then checks whether any listed row is still disconnected.
			boolean accsOn = false;
			Enumeration enKeys = IMLoader.getAccountManager().getAccountTable().keys();

			while (enKeys.hasMoreElements())
			{
				Character key = (Character)enKeys.nextElement();

				if (Checksum.getInstance().isConfigured(key.charValue()))
				{
					accsOn = true;
					break;
				}
			}

			if (!accsOn)
				IMLoader.showAlert("", Strings.get(Strings.NO_ACCOUNTS), null, AlertType.INFO, 4000, null);
			else
			{
				boolean allAccsAlreadyOn = true;
				// busy stays set when connecting proceeds and is cleared here only when every row
				// is already connected.
				busy = true;

				for (int i = 0; i < getItemCount(); i++)
					if (!IMLoader.getAccountManager().isConnected(IMLoader.getAccountManager().getProtocol(getItemTitle(i))))
					{
						allAccsAlreadyOn = false;

						break;
					}

				if (allAccsAlreadyOn)
				{
					IMLoader.showAlert("", Strings.get(Strings.ALL_CONNECTED), null, AlertType.INFO, IMLoader.alertTimeout, null);
					busy = false;
					return;
				}

				// On the Nokia 6600 path the alert goes on to the contact list screen instead of
				// the default.
				if (AccountManager.isNokia6600)
					IMLoader.showAlert("", Strings.get(Strings.CONNECTING_ALL), null, AlertType.INFO, IMLoader.alertTimeout, IMLoader.getContactListScreen());
				else
					IMLoader.showAlert("", Strings.get(Strings.CONNECTING_ALL), null, AlertType.INFO, IMLoader.alertTimeout, null);

				IMLoader.getAccountManager().connectAll();
			}
		}
		else if (c == disconnectAllCommand)	//Disconnect all accounts
		{
			IMLoader.getAccountManager().disconnectAllAccounts(true);
			IMLoader.showAlert("", Strings.get(Strings.DISCONNECTING_ALL), null, AlertType.INFO, IMLoader.alertTimeout, null);
		}
		else if (c == editCommand)	// Account edit
		{
			// Editing is blocked while the first row is still the loading placeholder.
			if (getItemCount() == 0 || (getItemCount() > 0 && !getItemTitle(0).equals(Strings.get(Strings.LOADING))))
			{
				if (AccountManager.getProtocolId(new Character(protocol)).equals("sms"))
					IMLoader.setCurrent(new ReplyToForm(this, this, protocol));
				else
					IMLoader.setCurrent(new AccountEditForm(this, protocol));
			}
		}
		else if (c == statusCommand)
			new SettingsForm(this, protocol);
	}

	public final void hideProgress()
	{
		// Removing the overlay lets the account commands in commandAction work again.
		progressBar.reset();

		setOverlay(null);
		repaint();
	}

	public final void showList()
	{
		updateCommands();
		IMLoader.setCurrent(this);
	}

	public final void clearItems2()
	{
		// Removes rows from last to first so that removing one doesn't shift the indexes still to
		// be visited.
		for (int i = getItemCount() - 1; i >= 0; i--)
			if (getItemCount() > 0 && i >= 0 && i < getItemCount())
				removeItem(i);
	}

	/**
	 * Connects a given account
	 */
	private void connect(char protocol)
	{
		// Reconnects using the status stored for this protocol.
		connectAccount(protocol, Checksum.getInstance().getStatus(protocol));
	}

	public final void connectAccount(char protocol, byte type)
	{
		// A connected account gets a 2-second alert, and an unconfigured one opens the edit form
		// instead of connecting.
		if (IMLoader.getAccountManager().isConnected(protocol))
		{
			IMLoader.showAlert(AccountManager.getDisplayName(protocol), Strings.get(Strings.ALREADY_CONNECTED), null, AlertType.INFO, 2000, null);
			return;
		}

		if (!Checksum.getInstance().isConfigured(protocol))
		{
			IMLoader.setCurrent(new AccountEditForm(this, protocol));
			return;
		}

		// The busy flag and the contact list progress are set before the connect request is made.
		busy = true;
		ContactList.getInstance().showProgress();
		IMLoader.getAccountManager().connect(protocol, type);
	}

	public final void disconnectAccount(char protocol)
	{
		// The second argument tells close whether the account is currently connected; afterwards
		// the contact list opens if any connection remains, otherwise this list.
		IMLoader.getAccountManager().close(protocol, IMLoader.getAccountManager().isConnected(protocol));

		if (IMLoader.getAccountManager().hasConnections())
			IMLoader.getContactListScreen().openList();
		else
			showList();
	}

	private int indexOf(char protocol)
	{
		// Returns the first row whose title equals the display name, or -1, in which case
		// setItemStatus and setItemDefault do nothing.
		String caption = AccountManager.getDisplayName(protocol);

		for (int i = 0; i < getItemCount(); i++)
			if (getItemTitle(i).equals(caption))
				return i;

		return -1;
	}

	public final void setItemStatus(char protocol, byte status)
	{
		int index = indexOf(protocol);

		if (index == -1)
			return;

		// The status icon goes on the left and the transport icon on the right.
		super.updateItem(
							index,
							AccountManager.getDisplayName(protocol),
							null,
							IconCache.getStatusIcon(status),
							IconCache.getTransportIcon(protocol)
		);

		// a status comes on the gateway's thread; the commands change on the event thread, not while it shows the screen
		IMLoader.getDisplay().callSerially(new Runnable()
		{
			public void run()
			{
				updateCommands();
			}
		});
	}

	public final void setItemDefault(char protocol)
	{
		int index = indexOf(protocol);

		if (index == -1)
			return;

		// Same as setItemStatus but with the connecting icon, and the commands are not refreshed.
		super.updateItem(
							index,
							AccountManager.getDisplayName(protocol),
							null,
							IconCache.getConnectingIcon(),
							IconCache.getTransportIcon(protocol)
		);
	}

	public final void setHighlighted(boolean val)
	{
		// Does nothing when the state is unchanged, so the headings are rewritten only on a real
		// change.
		if (val == highlighted)
			return;

		highlighted = val;

		if (highlighted)
		{
			// Marks the headings of both this list and the contact list together.
			setHeading(" *" + title);
			IMLoader.getContactListScreen().setHeading(" *" + ContactList.title);
		}
		else
		{
			setHeading(title);
			IMLoader.getContactListScreen().setHeading(ContactList.title);
		}
	}

	public final void resetBusy()
	{
		busy = false;
	}

	public final void activate()
	{
		IMLoader.setCurrent(this);
		setCommandListener(this);
	}

	static void addItem(AccountListScreen list, String label, Image leftImage, Image rightImage)
	{
		// Grows the visible row count step by step until it reaches the estimate made in the
		// constructor.
		if (list.getVisibleRows() < list.visibleRows2)
		{
			list.updateVisibleRows();
		}

		list.addItem(label, null, leftImage, rightImage, true);
	}

	protected final void showNotify()
	{
		super.showNotify();

		// If the overlay is still present when the screen is shown again, its animation restarts;
		// the refresh listener is attached only while the screen is visible.
		if (overlay != null && !progressBar.isRunning())
			progressBar.start();

		addListener(refreshTask);
	}

	protected final void hideNotify()
	{
		if (overlay != null && progressBar.isRunning())
			progressBar.stop();

		removeListener(refreshTask);
	}

	public final MainCanvas getLogScreen()
	{
		return logScreen;
	}

	public final void onInputEnd()
	{
		updateCommands();
	}

	protected final void drawItems(int count, javax.microedition.lcdui.Graphics g)
	{
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

		g.setColor(color);
		// Clears the area below the heading, which is fontHeight + 2 pixels tall.
		g.fillRect(0, fontHeight + 2, width3, height - (fontHeight + 2));

		Vector vis = getVisibleItems();

		int z = vis.size();

		z = vis.size();

		int posY = 2 + fontHeight;

		for (int i = 0; i < z; i++)
		{
			ListItem li = (ListItem)vis.elementAt(i);
			int halfHeight = li.getRowHeight();

			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

			// Leaves an 8px margin on the left; the right margin starts at 8px below.
			int prefix = 8;

			// highlight the selected row unless the footer is active
			if (!(footer != null && footer.isVisible()) && i == selectedIndex - firstVisible)
			{
				g.setColor(selectionColor);
				// The highlight starts at x = 6 and is width3 - 12 wide, so with width3 = 240 it
				// spans 6 to 234.
				g.fillRect(6, posY, width3 - 8 - 8 + 4, halfHeight);

				g.setColor(0xcbcacf);
				g.drawRect(6, posY, width3 - 8 - 8 + 4, halfHeight);

				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			}

			Image leftImg = li.getLeftImage();
			// The icon is centred vertically in the row, and the text space starts 2px after it.
			g.drawImage(leftImg, prefix, posY + halfHeight/2, Graphics.LEFT | Graphics.VCENTER);
			prefix += (2 + leftImg.getWidth());

			Image rightImg = li.getRightImage();
			int suffix = 8;

			// The optional right icon ends at width3 - 8, and the text space stops 2px to its
			// left.
			if (rightImg != null)
			{
				suffix += rightImg.getWidth();
				g.drawImage(rightImg, width3 - suffix, posY + halfHeight/2, Graphics.LEFT | Graphics.VCENTER);
				suffix += 2;
			}

			// Shortens the label to the space left between the icons: with width3 = 240, a 16px
			// left icon and no right icon, prefix is 26, suffix is 8, and the text gets 206px.
			String caption = DeviceInfo.fitText(g.getFont(), li.getLabel(), width3 - prefix - suffix);
			g.setColor(offset);

			// Text is centred on the screen width, not between the icons, and placed vertically in
			// the middle of the row.
			g.drawString(caption, width3/2, posY + (halfHeight - g.getFont().getHeight())/2, Graphics.HCENTER | Graphics.TOP);

			posY += halfHeight;
		}
	}
}
