/*
 * Keeps a singleton canvas of the contact store's entries as rows, with optional group header
 * rows, in step with store events delivered through ContactListener. items2 holds one key per row,
 * either a contact key or a group name, and is index-aligned with the rows of MenuCanvas. A row
 * whose key has no contact in the store is a group header. updateContact removes a contact's row
 * and reinserts it by status rank or by login, as Config.sortMode picks. Collapsing a group moves
 * its contact keys to hiddenNames and expanding reinserts them, and updateCommands rebuilds the
 * soft keys for the selected row after each such change.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ContactList extends MenuCanvas implements CommandListener {


	private Command groupCommand;

	private Command infoCommand;

	private Command deleteCommand;

	private Command backCommand;

	private Command menuCommand;

	private Command collapseCommand;

	private Command expandCommand;

	private ProgressCanvas progressCanvas;

	/**
	 * One key per row, at the same index as the MenuCanvas row it belongs to: a contact key for
	 * contact rows, the group name for header rows.
	 */
	private Vector items2;

	/**
	 * Row capacity the list grows toward; addRow and addGroup call updateVisibleRows while
	 * getVisibleRows() is below it.
	 */
	private int visibleRows3;

	private ListSelectionListener listener;

	private Image messageIcon;

	/**
	 * Group names whose headers are collapsed; insertContact and insertContactSorted divert
	 * contacts of these groups into hiddenNames.
	 */
	private Vector collapsedNames;

	/**
	 * Keys of contacts whose rows were removed because their group is collapsed; expanding the
	 * group reinserts them through updateContact.
	 */
	private Vector hiddenNames;

	/**
	 * Set in showNotify and hideNotify and toggled by the blink task through setUnreadMarkShown;
	 * paint draws the unread icon only while it is true.
	 */
	private boolean visible;

	/**
	 * Replaced on every showNotify, because a cancelled Timer cannot schedule again.
	 */
	private Timer timer;

	private static ContactList instance;

	/**
	 * Started and stopped with the screen's visibility, only while an overlay is open.
	 */
	private ProgressIndicator player;

	/**
	 * Computed once at class load and passed to the superclass constructor of every instance.
	 */
	public static String title = Strings.get(Strings.CONTACTS);

	/**
	 * Lazily creates the single shared list. The check is not synchronized, so it relies on being
	 * called from one thread.
	 */
	public static ContactList getInstance() {

		if (instance == null) {
			instance = new ContactList();
		}

		return instance;
	}

	public ContactList() {
		super(title, MenuCanvas.LAYOUT_TALL | MenuCanvas.LAYOUT_WIDE_HIRES);

		this.items2 = new Vector();
		this.collapsedNames = new Vector();
		this.hiddenNames = new Vector();
		this.visible = false;
		this.timer = new Timer();
		this.messageIcon = IconCache.loadImage("/message.png");
		this.player = new ProgressIndicator(Strings.get(Strings.PROGRESS));
		// Derives the row target from screen height and bold medium font height plus 5 px; for
		// example, a 320 px screen with a 16 px font gives 320 / 21 = 15.
		this.visibleRows3 = this.getHeight() / (5 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight());
		this.listener = new ListSelectionListener(this);
		this.backCommand = new Command(Strings.get(Strings.BACK), IMLoader.commandType, 1);
		this.groupCommand = new Command(Strings.get(Strings.GROUP), IMLoader.commandType, 2);
		this.infoCommand = new Command(Strings.get(Strings.INFO), IMLoader.commandType, 4);
		this.deleteCommand = new Command(Strings.get(Strings.DELETE), IMLoader.commandType, 7);
		this.collapseCommand = new Command(Strings.get(Strings.COLLAPSE), IMLoader.commandType, 8);
		this.expandCommand = new Command(Strings.get(Strings.EXPAND), IMLoader.commandType, 9);
		this.menuCommand = new Command(Strings.get(Strings.MENU), IMLoader.commandType, 10);
		this.addCommand(this.backCommand);

		// The list is still empty here, so updateCommands removes the optional commands and adds
		// none, leaving only Back.
		this.updateCommands();
		this.setCommandListener(this);

		if (Config.tcpMode) {
			// In TCP mode the heading is prefixed with '*'.
			this.setHeading(new StringBuffer().append('*').append(Strings.get(Strings.CONTACTS)).toString());
		}

		// Registering in the constructor means the singleton receives store events from its
		// creation on.
		IMLoader.getContacts().addListener(new ContactListener(this));
	}

	public final void paint(Graphics graphics) {
		super.paint(graphics);
		// Any exception from the unread check or the drawing is dropped, so the list itself still
		// paints.
		try {
			if (this.visible) {
				if (IMLoader.getChatManager().hasUnreadFlag()) {
					graphics.drawImage(this.messageIcon, this.getWidth() - 2, 1, Graphics.TOP | Graphics.RIGHT);
				}
			}
		} catch (Exception e) {
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.backCommand) {
			// Back does not return. No later branch matches it, though, so nothing else happens
			// for this command.
			IMLoader.getAccountsScreen().showList();
		}

		int index;
		// Every row command, Menu included, needs a selected row; with no selection the method
		// ends here.
		if ((index = this.getSelectedIndex2()) == -1) {
			return;
		}

		// list commands only apply while no overlay is open
		boolean listActive = true;
		if (this.overlay != null) {
			listActive = false;
		}

		// SELECT, Collapse and Expand share one path, and the row kind decides the action: a
		// contact row opens its chat, a collapsed header expands, and any other header collapses.
		if ((command == List.SELECT_COMMAND || command == this.collapseCommand || command == this.expandCommand) && listActive) {
			String key = (String) this.items2.elementAt(index);
			if (IMLoader.getContacts().getContact(key) != null) {
				this.openChat(index);
				return;
			}

			if (this.collapsedNames.contains(key)) {
				// expand the group and bring its hidden contacts back
				this.collapsedNames.removeElement(key);
				String noun = "contact";
				// The noun is singular only when exactly one contact is online; for example, 1 of
				// 5 gives "1 / 5 contact" and 3 of 5 gives "3 / 5 contacts".
				if (IMLoader.getContacts().onlineCount(key) != 1) {
					noun = new StringBuffer().append(noun).append("s").toString();
				}

				this.updateRow(index, key, new StringBuffer().append("").append(IMLoader.getContacts().onlineCount(key)).append(" / ").append(IMLoader.getContacts().totalCount(key)).append(" ").append(noun).toString(), IconCache.getImage("arrow_down"), null);
				// The group was already dropped from collapsedNames, so updateContact reinserts
				// each matching hidden contact as a visible row. Decrementing i after the removal
				// keeps the next hidden key from being skipped.
				for (int i = 0; i < this.hiddenNames.size(); ++i) {
					String hiddenKey = (String) this.hiddenNames.elementAt(i);
					if (IMLoader.getContacts().getContact(hiddenKey) != null && IMLoader.getContacts().getContact(hiddenKey).getGroupName().equals(key)) {
						this.updateContact(IMLoader.getContacts().getContact(hiddenKey));
						this.hiddenNames.removeElement(this.hiddenNames.elementAt(i));
						--i;
					}
				}

				this.updateCommands();
			}

			else {
				this.collapseGroup(key, index);
			}

			return;
		}

		if (command == this.deleteCommand && listActive) {
			String key = (String) this.items2.elementAt(index);
			if (IMLoader.getContacts().getContact(key) != null) {
				// The delete itself happens later in ContactMenuListener, once the user confirms
				// with OK in the alert.
				if (this.getSelectedIndex2() != -1) {
					String selectedKey = (String) this.items2.elementAt(this.getSelectedIndex2());
					Contact contact = IMLoader.getContacts().getContact(selectedKey);
					AlertForm alertForm;
					(alertForm = new AlertForm(Strings.get(Strings.CONFIRM_TITLE), Strings.format(Strings.CONFIRM_TEXT, contact.getLogin()))).setCommandListener(new ContactMenuListener(this, contact));
					IMLoader.setCurrent(alertForm);
				}
			}

			return;
		}

		if (command == this.groupCommand && listActive) {
			this.openChat(index);
			return;
		}

		if (command == this.infoCommand && listActive) {
			String key = (String) this.items2.elementAt(index);
			if (IMLoader.getContacts().getContact(key) != null) {
				// Only contact rows get an info form; header rows are ignored.
				new ContactInfoForm(IMLoader.getContacts().getContact(key));
			}

			return;
		}

		if (command == this.menuCommand) {
			ActiveChatsScreen.getInstance().showFrom(this);
		}
	}

	/**
	 * Asks the chat manager to open the chat for the row's contact. The Menu command is added only
	 * when that succeeds and the active chats screen had no items before, so the user gains a way
	 * to reach the chat.
	 */
	private void openChat(int index) {
		if (index == -1) {
			return;
		}

		String key = (String) this.items2.elementAt(index);
		if (IMLoader.getChatManager().openContact(IMLoader.getContacts().getContact(key)) && ActiveChatsScreen.getInstance().getItemCount() <= 0) {
			this.addCommand(this.menuCommand);
		}
	}

	/**
	 * Marks the group collapsed, switches its header arrow to point right, and moves each of its
	 * contact rows into hiddenNames. For rows [G, a, b, H] with a and b in G, removing a shifts b
	 * down to index 1, and the --i re-checks that index.
	 */
	private void collapseGroup(String group, int index) {
		this.collapsedNames.addElement(group);
		String noun = "contact";
		if (IMLoader.getContacts().onlineCount(group) != 1) {
			noun = new StringBuffer().append(noun).append("s").toString();
		}

		this.updateRow(index, group, new StringBuffer().append("").append(IMLoader.getContacts().onlineCount(group)).append(" / ").append(IMLoader.getContacts().totalCount(group)).append(" ").append(noun).toString(), IconCache.getImage("arrow_right"), null);
		for (int i = 0; i < this.items2.size(); ++i) {
			String key;
			if ((key = (String) this.items2.elementAt(i)) != null && IMLoader.getContacts().getContact(key) != null && IMLoader.getContacts().getContact(key).getGroupName().equals(group)) {
				this.hiddenNames.addElement(key);
				this.removeRow(i);
				--i;
			}
		}

		this.updateCommands();
	}

	// shows the progress screen, returning to the current screen when it stops
	public final void showProgress() {
		Displayable current = IMLoader.getCurrent();
		this.progressCanvas = new ProgressCanvas(this, current);
		IMLoader.setCurrent(this.progressCanvas);
		this.progressCanvas.start();
	}

	// stops the progress screen if it is still shown once the screen changes asked for before are made
	public final void hideProgress() {
		IMLoader.getDisplay().callSerially(new Runnable() {
			public void run() {
				// The canvas is stopped only if it is still the current screen. stop() sets the
				// display back to the screen saved at showProgress, which would otherwise replace
				// a screen the user has since moved to.
				if (progressCanvas != null && IMLoader.getCurrent() == progressCanvas) {
					progressCanvas.stop();
				}
			}
		});
	}

	/**
	 * Entry point for contact added and changed events and for reloadAll. It finds the contact's
	 * current row, drops the row, and reinserts the contact in the order Config.sortMode selects.
	 */
	public final synchronized void updateContact(Contact contact) {
		if (contact == null) {
			return;
		}

		int index = this.items2.indexOf(contact.getKey());
		if (Config.hideOffline && contact.getStatus() == 6) {
			// A status 6 contact with an open chat keeps its row even when Config.hideOffline is
			// set.
			if (!IMLoader.getChatManager().hasChat(IMLoader.getContacts().getContact(contact.getKey()))) {
				this.removeRow(index);
				return;
			}
		}

		if (index != -1 && IMLoader.getContacts().getContact((String) this.items2.elementAt(index)).getStatus() != contact.getStatus()) {
			return;
		}

		this.removeRow(index);
		switch (Config.sortMode) {

			case 0:
				this.insertContact(contact);
				break;

			case 1:
				this.insertContactSorted(contact);
				break;

		}
	}

	/**
	 * Places the contact by status rank within its group block. Statuses 1 and 5 come first, then
	 * 2 and 4, then 3, then 6; any other status goes straight after the header. Example: [G, a(1),
	 * b(5), c(3)] with d(2) inserted gives last = 2, so d lands at 3, before c.
	 */
	private synchronized void insertContact(Contact contact) {
		if (this.collapsedNames.contains(contact.getGroupName())) {
			this.hiddenNames.addElement(contact.getKey());
			return;
		}

		int position = 0;
		// With groups shown, the search starts just below the contact's header; otherwise it
		// starts at the top.
		if (Config.showGroups && this.items2.contains(contact.getGroupName())) {
			position = this.items2.indexOf(contact.getGroupName()) + 1;
		}

		if (contact.getStatus() == 2 || contact.getStatus() == 4) {
			int last = position - 1;
			for (int i = position; i < this.items2.size(); ++i) {
				String key;
				// Without groups every contact row counts; with groups only rows of the same group
				// move the insertion point.
				if ((key = (String) this.items2.elementAt(i)) != null && IMLoader.getContacts().getContact(key) != null && (IMLoader.getContacts().getContact(key).getStatus() == 1 || IMLoader.getContacts().getContact(key).getStatus() == 5) && (!Config.showGroups || IMLoader.getContacts().getContact(key).getGroupName().equals(contact.getGroupName()))) {
					last = i;
				}
			}

			position = last + 1;
		}

		else if (contact.getStatus() == 3) {
			int last = position - 1;
			for (int i = position; i < this.items2.size(); ++i) {
				String key;
				if ((key = (String) this.items2.elementAt(i)) != null && IMLoader.getContacts().getContact(key) != null && (IMLoader.getContacts().getContact(key).getStatus() == 1 || IMLoader.getContacts().getContact(key).getStatus() == 5 || IMLoader.getContacts().getContact(key).getStatus() == 2 || IMLoader.getContacts().getContact(key).getStatus() == 4) && (!Config.showGroups || IMLoader.getContacts().getContact(key).getGroupName().equals(contact.getGroupName()))) {
					last = i;
				}
			}

			position = last + 1;
		}

		else if (contact.getStatus() == 6) {
			int last = position - 1;
			for (int i = position; i < this.items2.size(); ++i) {
				String key;
				if ((key = (String) this.items2.elementAt(i)) != null && IMLoader.getContacts().getContact(key) != null && IMLoader.getContacts().getContact(key).getStatus() != 6 && (!Config.showGroups || IMLoader.getContacts().getContact(key).getGroupName().equals(contact.getGroupName()))) {
					last = i;
				}
			}

			position = last + 1;
		}

		this.items2.insertElementAt(contact.getKey(), position);
		if (this.collapsedNames.contains(contact.getGroupName())) {
			this.hiddenNames.addElement(contact.getKey());
			return;
		}

		String subtitle;
		// An empty or null status text falls back to the status label.
		if ((subtitle = contact.getStatusText()) == null || subtitle.equals("")) {
			subtitle = contact.getStatusLabel();
		}

		Image image = IconCache.getContactImage(contact);
		// Twitter contacts show neither a contact image nor a subtitle.
		if (contact.isTwitter()) {
			image = null;
			subtitle = "";
		}

		this.addRow(position, contact.getLogin(), subtitle, image, IconCache.getContactTransportIcon(contact));
		// Recounts the header above the new row, since its online and total figures may have
		// changed.
		this.refreshGroupHeader(position);
	}

	/**
	 * Finds the header of the group of the contact at index and rewrites its count subtitle and
	 * arrow image. Returns that header's index, or -1 when groups are not shown.
	 */
	private int refreshGroupHeader(int index) {
		int headerIndex = -1;
		if (Config.showGroups) {
			boolean found = false;
			String key = (String) this.items2.elementAt(index);
			String group = "";
			if (IMLoader.getContacts().getContact(key) != null) {
				group = IMLoader.getContacts().getContact(key).getGroupName();
			}

			// Walks upward from the row above index. When the loop ends, both index and key refer
			// to the header row whose key equals the group name.
			while (!found && --index >= 0) {
				if ((key = (String) this.items2.elementAt(index)).equals(group)) {
					found = true;
				}
			}

			String noun = "contact";
			if (IMLoader.getContacts().onlineCount(group) != 1) {
				noun = new StringBuffer().append(noun).append("s").toString();
			}

			if (this.hiddenNames.indexOf(key) == -1) {
				this.updateRow(index, group, new StringBuffer().append("").append(IMLoader.getContacts().onlineCount(group)).append(" / ").append(IMLoader.getContacts().totalCount(group)).append(" ").append(noun).toString(), IconCache.getImage("arrow_down"), null);
			}

			else {
				this.updateRow(index, group, new StringBuffer().append("").append(IMLoader.getContacts().onlineCount(group)).append(" / ").append(IMLoader.getContacts().totalCount(group)).append(" ").append(noun).toString(), IconCache.getImage("arrow_right"), null);
			}

			headerIndex = index;
		}

		return headerIndex;
	}

	/**
	 * Places the contact alphabetically by lower-cased login inside its group block. A contact
	 * without status 6 goes before the first status 6 row or the first greater login; a status 6
	 * contact goes to the end of the block. Example: with [ann, carl, dave(6)], bob stops at carl
	 * and is inserted at index 1.
	 */
	private synchronized void insertContactSorted(Contact contact) {
		if (this.collapsedNames.contains(contact.getGroupName())) {
			this.hiddenNames.addElement(contact.getKey());
			return;
		}

		int position = 0;
		if (Config.showGroups && this.items2.contains(contact.getGroupName())) {
			position = this.items2.indexOf(contact.getGroupName()) + 1;
		}

		for (int i = position; i < this.items2.size(); ++i) {
			String key = (String) this.items2.elementAt(i);
			Contact other;
			// stop at a group header or at the end of this contact's group
			if ((other = IMLoader.getContacts().getContact(key)) == null || (Config.showGroups && !other.getGroupName().equals(contact.getGroupName()))) {
				break;
			}

			if (contact.getStatus() != 6) {
				if (other.getStatus() == 6) {
					position = i;
					break;
				}

				if (other.getLogin().toLowerCase().compareTo(contact.getLogin().toLowerCase()) > 0) {
					position = i;
					break;
				}

				position = i + 1;
			}

			else {
				position = i + 1;
			}
		}

		this.items2.insertElementAt(contact.getKey(), position);

		String subtitle;
		if ((subtitle = contact.getStatusText()) == null || subtitle.equals("")) {
			subtitle = contact.getStatusLabel();
		}

		this.addRow(position, contact.getLogin(), subtitle, IconCache.getContactImage(contact), IconCache.getContactTransportIcon(contact));
		this.refreshGroupHeader(position);
	}

	/**
	 * Removes the contact's row, or does nothing to rows if the contact is not listed, and clears
	 * any hidden entry for it. It then drops the group header and the store's group once the group
	 * has no contacts left.
	 */
	synchronized void removeContact(Contact contact) {
		if (contact == null) {
			return;
		}

		this.removeRow(this.items2.indexOf(contact.getKey()));
		if (this.hiddenNames.contains(contact.getKey())) {
			this.hiddenNames.removeElement(contact.getKey());
		}

		int groupIndex;
		if ((groupIndex = this.items2.indexOf(contact.getGroupName())) == -1) {
			return;
		}

		// drop the group header once no contact follows it and the group has none left, hidden ones too
		if ((groupIndex + 1 >= this.items2.size() || IMLoader.getContacts().getContact((String) this.items2.elementAt(groupIndex + 1)) == null)
				&& IMLoader.getContacts().totalCount(contact.getGroupName()) == 0) {
			String group = contact.getGroupName();

			int headerIndex;
			if ((headerIndex = this.items2.indexOf(group)) >= 0) {
				this.removeRow(headerIndex);
			}

			this.updateCommands();
			IMLoader.getContacts().removeGroup(IMLoader.getContacts().findGroup(contact.getGroupName()));
		}
	}

	public final void openList() {
		IMLoader.setCurrent(this);
		// Showing the screen first, then running updateContact for every stored contact, re-places
		// each row against the current settings.
		this.reloadAll();
	}

	protected final boolean hasScrollbar() {
		return true;
	}

	public final void refreshContact(Contact contact) {
		this.refreshContactById(contact.getKey());
	}

	/**
	 * Refreshes only the subtitle and icons of an existing row, keeping its title and position.
	 * Unlisted keys, and keys not found in the store, are ignored.
	 */
	public final void refreshContactById(String key) {
		Contact contact;
		int index;
		if ((index = this.items2.indexOf(key)) == -1) {
			return;
		}

		if ((contact = IMLoader.getContacts().getContact(key)) == null) {
			return;
		}

		// Despite the variable name, this is the transport icon, and it is drawn as the row's
		// right-hand image.
		Image avatarImage = IconCache.getContactTransportIcon(contact);
		String subtitle;
		if ((subtitle = contact.getStatusText()) == null || subtitle.equals("")) {
			subtitle = contact.getStatusLabel();
		}

		Image contactImage = IconCache.getContactImage(contact);
		this.updateRow(index, this.getItemTitle(index), subtitle, contactImage, avatarImage);
	}

	public final void reloadAll() {
		Enumeration enumeration = IMLoader.getContacts().keys();
		while (enumeration.hasMoreElements()) {
			this.updateContact((Contact) IMLoader.getContacts().get(enumeration.nextElement()));
		}

		this.updateCommands();
	}

	/**
	 * Removes all six optional commands, then adds back those that fit the selection. With no
	 * selection it adds Chat, Info and Delete. A header row gets Expand if collapsed, otherwise
	 * Collapse. A contact row gets Chat, Info and Delete, plus Menu when chats are open. An empty
	 * list gets none, leaving only Back.
	 */
	public final void updateCommands() {
		if (this.groupCommand != null) {
			this.removeCommand(this.groupCommand);
		}

		if (this.deleteCommand != null) {
			this.removeCommand(this.deleteCommand);
		}

		if (this.collapseCommand != null) {
			this.removeCommand(this.collapseCommand);
		}

		if (this.infoCommand != null) {
			this.removeCommand(this.infoCommand);
		}

		if (this.expandCommand != null) {
			this.removeCommand(this.expandCommand);
		}

		if (this.menuCommand != null) {
			this.removeCommand(this.menuCommand);
		}

		if (this.getItemCount() > 0) {
			int index;
			if ((index = this.getSelectedIndex2()) == -1 || this.items2.size() == 0) {
				this.addCommand(this.groupCommand);
				this.addCommand(this.infoCommand);
				this.addCommand(this.deleteCommand);
				return;
			}

			String key = (String) this.items2.elementAt(index);
			if (IMLoader.getContacts().getContact(key) == null) {
				if (this.collapsedNames.contains(key)) {
					this.addCommand(this.expandCommand);
					return;
				}

				this.addCommand(this.collapseCommand);
				return;
			}

			this.addCommand(this.groupCommand);
			this.addCommand(this.infoCommand);
			this.addCommand(this.deleteCommand);
			if (ChatManager.getInstance().hasOpenChats()) {
				this.addCommand(this.menuCommand);
			}
		}

	}

	protected final void showNotify() {
		super.showNotify();
		// Listener, visibility flag and timer are undone in reverse by hideNotify.
		this.addListener(this.listener);
		this.visible = true;
		if (this.timer != null) {
			this.timer.cancel();
		}
		this.timer = new Timer();
		// The blink task first runs after 500 ms and then every 1000 ms.
		this.timer.schedule(new ContactListBlinkTask(this), 500L, 1000L);

		if (this.overlay != null && !player.isRunning()) {
			player.start();
		}
	}

	protected final void hideNotify() {
		this.removeListener(this.listener);
		this.visible = false;
		try {
			// If the timer is already null, the NullPointerException is caught, so a repeated hide
			// is harmless.
			this.timer.cancel();
			this.timer = null;
		} catch (Exception e) {
		}

		if (this.overlay != null && player.isRunning()) {
			player.stop();
		}
	}

	/**
	 * Removes a row from the canvas and from items2 together, keeping both aligned. An index of -1
	 * is ignored, so callers can pass indexOf results directly.
	 */
	private void removeRow(int index) {
		if (index != -1) {
			super.removeItem(index);
			this.items2.removeElementAt(index);
		}
	}

	/**
	 * Inserts a row on the canvas only; callers must already have inserted the key into items2 at
	 * the same index.
	 */
	private void addRow(int index, String label, String subtitle, Image leftImage, Image rightImage) {
		if (this.getVisibleRows() < this.visibleRows3) {
			this.updateVisibleRows();
		}

		super.insertItemAt(index, label, subtitle, leftImage, rightImage);
	}

	private void updateRow(int index, String label, String subtitle, Image leftImage, Image rightImage) {
		super.updateItem(index, label, subtitle, leftImage, rightImage);
	}

	public final void onInputEnd() {
		this.updateCommands();
	}

	public final void onSoftKeyPressed() {
		this.pageDown();
	}

	/**
	 * Fills the area below the title bar (fontHeight + 2) and then draws each visible row. Row r
	 * maps to items2 index r + firstVisible. Images widen the left and right margins, which start
	 * at 8 px, and text is cut to fit the width between them.
	 */
	protected final void drawItems(int index, Graphics graphics) {
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		graphics.setColor(this.color);
		graphics.fillRect(0, super.fontHeight + 2, super.width3, super.height - (super.fontHeight + 2));
		Vector items = this.getVisibleItems();
		boolean drawContactImage = Config.isAvatarsShown();
		int y = super.fontHeight + 2;
		int count = items.size();

		for (int row = 0; row < count; ++row) {
			ListItem listItem = (ListItem) items.elementAt(row);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			int rowHeight = listItem.getRowHeight();
			int left = 8;
			int right = 8;
			// The highlight is drawn only while no footer is visible, and the selection index is
			// made relative to the first visible row.
			if ((super.footer == null || !super.footer.isVisible()) && row == super.selectedIndex - super.firstVisible) {
				graphics.setColor(this.selectionColor);
				graphics.fillRect(6, y, super.width3 - 8 - 8 + 4, rowHeight);
				graphics.setColor(13355727);
				graphics.drawRect(6, y, super.width3 - 8 - 8 + 4, rowHeight);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			}

			if (drawContactImage && !listItem.isCompact()) {
				String key = (String) this.items2.elementAt(row + super.firstVisible);
				Contact contact = IMLoader.getContacts().getContact(key);
				Image avatar = contact.getAvatar();
				graphics.drawImage(avatar, 8, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
				left = 8 + (avatar.getWidth() + 2);
			}

			Image leftImage;
			if ((leftImage = listItem.getLeftImage()) != null) {
				graphics.drawImage(leftImage, left, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
				// Each image advances the text start by its width plus 2; for example, a 16 px
				// icon moves left from 8 to 26, and the label is drawn at 28.
				left += leftImage.getWidth() + 2;
			}

			Image rightImage;
			if ((rightImage = listItem.getRightImage()) != null) {
				right = 8 + rightImage.getWidth();
				graphics.drawImage(rightImage, super.width3 - right, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
				right += 2;
			}

			int labelY = y + 1;
			if (!listItem.isCompact() && listItem.getSubtitle() != null && listItem.getSubtitle().length() > 0) {
				String subtitle = DeviceInfo.fitText(graphics.getFont(), listItem.getSubtitle(), super.width3 - left - right);
				graphics.setColor(13355727);
				// The subtitle sits in the lower half of the row, while the label stays at the
				// top.
				graphics.drawString(subtitle, left + 2, y + rowHeight / 2 + 1, Graphics.TOP | Graphics.LEFT);
			}

			else {
				// Without a subtitle the label is centred vertically; for example, a 30 px row
				// with a 16 px font gives labelY = y + 1 + 7.
				labelY += (rowHeight - graphics.getFont().getHeight()) / 2;
			}

			graphics.setColor(this.offset);
			graphics.drawString(DeviceInfo.fitText(graphics.getFont(), listItem.getLabel(), super.width3 - left - right), left + 2, labelY, Graphics.TOP | Graphics.LEFT);
			y += rowHeight;
		}
	}

	// accessors used by the blinking task
	static boolean setUnreadMarkShown(ContactList list, boolean value) {
		// Writes the same flag that gates the unread icon in paint, and returns the value passed
		// in.
		list.visible = value;
		return value;
	}

	static boolean isUnreadMarkShown(ContactList list) {
		return list.visible;
	}

	/**
	 * Adds a header row showing the group's online and total counts with a down arrow. A group
	 * named Twitter, in any case, is put at the top and every other group at the bottom. Both
	 * items2 and the canvas are changed the same way.
	 */
	final void addGroup(String group) {
		String noun = "contact";
		if (IMLoader.getContacts().onlineCount(group) != 1) {
			noun = new StringBuffer().append(noun).append("s").toString();
		}

		String subtitle = new StringBuffer().append("").append(IMLoader.getContacts().onlineCount(group)).append(" / ").append(IMLoader.getContacts().totalCount(group)).append(" ").append(noun).toString();
		Image image = IconCache.getImage("arrow_down");

		if (this.getVisibleRows() < this.visibleRows3) {
			this.updateVisibleRows();
		}

		if (group.equalsIgnoreCase("Twitter")) {
			this.items2.insertElementAt(group, 0);
			super.insertItem(0, group, subtitle, image, null, true);
		}

		else {
			this.items2.addElement(group);
			super.addItem(group, subtitle, image, null, true);
		}

		this.updateCommands();
	}

	/**
	 * Removes only the header row; rows of contacts in that group are left in place.
	 */
	final synchronized void removeGroup(String group) {
		this.removeRow(this.items2.indexOf(group));
		this.updateCommands();
	}
}
