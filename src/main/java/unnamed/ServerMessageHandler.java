/*
 * Parses gateway data line by line and dispatches each command by name. The commands update
 * account state, contacts, avatars, timers and screens, and notify every registered
 * MessageHandler. onData stamps manager.lastDataTime and splits the data on newlines.
 * handleCommand builds a MessageParams and picks a branch by case-insensitive name; SmsSt and
 * SmsPrice match case-sensitively. keepOnlineAccounts stores the connected accounts as pending
 * data, and a later Id command carrying a sid sends their login commands again.
 */
package unnamed;

import core.ContactGroup;
import core.CoreActions;
import core.IMLoader;

import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Holds only the AccountManager given at construction; every handler reads and changes its shared
 * lists, maps and connection.
 */
class ServerMessageHandler implements GateListener {

    private final AccountManager manager;

    ServerMessageHandler(final AccountManager am) {
        this.manager = am;
    }

    public void onData(final String data) {
        // The time is stamped before parsing, so data that yields no valid command still counts as
        // activity.
        manager.lastDataTime = new Date().getTime();
        int ind0 = 0;
        int indE = 0;
        // Splits on '\n'. For example, "A\nB" gives "A" then "B", and a trailing '\n' adds no
        // extra line because the loop stops once ind0 reaches the length. Each piece is trimmed
        // before dispatch.
        while (ind0 < data.length()) {
            indE = data.indexOf('\n', ind0);
            String message = null;
            if (indE < 0) {
                message = data.substring(ind0);
                ind0 = data.length();
            } else {
                message = data.substring(ind0, indE);
                ind0 = indE + 1;
            }
            if (message != null) {
                handleCommand(message.trim());
            }
        }
    }

    /**
     * Each Transp line adds one transport to the account table. A line with end set closes the
     * list and starts session setup.
     */
    private void handleTransp(final MessageParams cmd) throws Exception {
        try {
            IMLoader.getAccountsScreen().hideProgress();
            manager.setTransportsPending(false);
            // The mySpaceKey transport is never put in the table, so listeners are not offered it.
            if (cmd.getTransport() != AccountManager.mySpaceKey.charValue()) {
                Character ch = new Character(cmd.getTransport());
                manager.getAccountTable().put(ch, AccountManager.getDisplayName(ch.charValue()));
            }
            if (cmd.has("end") && cmd.isEnd()) {
                // Stores mode 2 for the aimKey tag, which starts the keep-alive timer unless some
                // tag already holds mode 3.
                PresenceTimers.getInstance().setState(AccountManager.aimKey.charValue(), 2);
                String opncmd = "";
                // Joins one login command per connected account, each ending in '\n'. All of them
                // go out in one sendRaw, after the mode, avatar options and OAuth have been sent.
                for (int i = 0; i < manager.connectedAccounts.size(); i++) {
                    opncmd += manager.buildLoginCommand(((Character) manager.connectedAccounts.elementAt(i)).charValue(), (byte) -1) + "\n";
                    IMLoader.getAccountsScreen().setItemDefault(((Character) manager.connectedAccounts.elementAt(i)).charValue());
                }
                manager.sendMode();
                manager.sendAvatarOptions();
                manager.enableOAuth();
                manager.sendRaw(opncmd);
                for (int i = 0; i < manager.getListeners().size(); i++) {
                    ((MessageHandler) manager.getListeners().elementAt(i)).onTransports(manager.getAccountTable());
                }
            }
        } catch (Exception e) {
            // Rewraps any failure with a prefix; handleCommand catches it and shows the message in
            // an error alert.
            throw new Exception("Process TranspCmd error: " + e);
        }
    }

    private void handleRem(final MessageParams cmd) throws Exception {
        try {
            // The Contact is built from transport and id alone and passed to each listener's
            // onContactRemoved.
            Contact c = new Contact(cmd.getTransport(), cmd.getId());
            for (int i = 0; i < manager.getListeners().size(); i++) {
                ((MessageHandler) manager.getListeners().elementAt(i)).onContactRemoved(c);
            }
        } catch (Exception e) {
            throw new Exception("Process Rem error: " + e);
        }
    }

    private void handleAuth(final MessageParams cmd) {
        // The end marker carries no account and is ignored.
        if (cmd.has("end")) {
            return;
        }
        final byte state = Contact.parseStatus(cmd.getStatus());
        // Moves the transport from the connecting list to the connected list; any exception from
        // the removal is swallowed.
        manager.connectedAccounts.addElement(new Character(cmd.getTransport()));
        try {
            manager.connectingAccounts.removeElement(new Character(cmd.getTransport()));
        } catch (Exception e) {
        }
        // The parsed status is stored per transport. The contact list then reloads, and listeners
        // learn of the connection together with cmd.getCleHash().
        manager.getStatusMap().put(new Character(cmd.getTransport()), new Byte(state));
        IMLoader.getContactListScreen().reloadAll();
        for (int j = 0; j < manager.getListeners().size(); j++) {
            ((MessageHandler) manager.getListeners().elementAt(j)).onAccountConnected(cmd.getTransport(), state, cmd.getCleHash());
        }
    }

    private void handleStatus(final MessageParams cmd) {
        // Status lines for transports that are neither connected nor connecting are dropped, so
        // they never reach listeners.
        if (!manager.connectedAccounts.contains(new Character(cmd.getTransport())) && !manager.connectingAccounts.contains(new Character(cmd.getTransport()))) {
            return;
        }
        Contact c = new Contact(cmd.getTransport(), cmd.getId());
        c.setStatus(Contact.parseStatus(cmd.getStatus()));
        // A psm field, when present, becomes the contact's status text.
        if (cmd.has("psm")) {
            c.setStatusText(cmd.getString("psm"));
        }
        for (int j = 0; j < manager.getListeners().size(); j++) {
            ((MessageHandler) manager.getListeners().elementAt(j)).onStatusUpdate(c);
        }
    }

    private void handleError(final MessageParams cmd) {
        final byte code = cmd.getCode();
        // The numeric code picks the reaction. Codes not listed go to every listener's onError,
        // and code 35 is ignored.
        switch(code) {
            case 22:
            case 25:
            case 26:
            case 27:
            case 29:
            case 31:
            case 32:
            case 33:
                {
                    String desc = "";
                    // Registration codes show on the registration form, with an empty description
                    // when desc is absent; only code 22 also calls takeRegistrationAnswer first.
                    if (cmd.has("desc")) desc = cmd.getDesc();
                    if (code == 22) manager.takeRegistrationAnswer();
                    RegistrationForm.getInstance().showError(code, desc);
                    break;
                }
            case 1:
                {
                    // The connected accounts are copied before they are disconnected. The Id
                    // branch with a sid reads that copy to send their login commands again.
                    keepOnlineAccounts();
                    manager.enabled = false;
                    manager.login();
                    manager.disconnectAllAccounts(false);
                    break;
                }
            case 30:
                {
                    // Code 30 clears the install id and registers again with an empty key.
                    Checksum.getInstance().setInstallId("", false);
                    manager.register("");
                    break;
                }
            case 10:
            case 115:
                {
                    // Codes 10 and 115 disconnect every account and show the server's description,
                    // or empty text, in a MessageForm of type 3.
                    manager.disconnectAllAccounts(false);
                    String msg = "";
                    if (cmd.has("desc")) {
                        msg = cmd.getDesc();
                    }
                    new MessageForm((byte) 3, msg);
                    break;
                }
            case 35:
                break;
            default:
                for (int k = 0; k < manager.getListeners().size(); k++) {
                    ((MessageHandler) manager.getListeners().elementAt(k)).onError(cmd.getDesc());
                }
        }
    }

    public void handleCommand(final String text) {
        try {
            // Names that match no branch fall through with no effect.
            final MessageParams cmd = new MessageParams(text);
            final String command = cmd.getCommand();
            if ("Id".equalsIgnoreCase(command)) {
                try {
                    // An inst value stores the install id and clears the pending relogin before
                    // login starts. If the registration form is showing, the accounts screen
                    // replaces it.
                    if (cmd.has("inst")) {
                        Checksum.getInstance().setInstallId(cmd.getInst(), manager.takeRegistrationAnswer());
                        manager.setReloginPending(false);
                        manager.login();
                        if (IMLoader.getCurrent() instanceof RegistrationForm) IMLoader.setCurrent(IMLoader.getAccountsScreen());
                    }
                    // A sid opens the session: the connection switches to path /im with this id.
                    // If a relogin is pending, each stored account gets a login command,
                    // setItemDefault, and mode 3 in PresenceTimers.
                    if (cmd.has("sid")) {
                        manager.enabled = true;
                        manager.getConnection().setSessionId(cmd.getString("sid"));
                        manager.getConnection().setPath("/im");
                        if (manager.isReloginPending()) {
                            String loginCommands = "";
                            for (int i = 0; i < manager.getPendingData().length; i++) {
                                char ch = ((Character) manager.getPendingData()[i]).charValue();
                                // Commands here are joined with '|', unlike the '\n' used for
                                // Transp; e.g. two accounts give "cmdA|cmdB|".
                                loginCommands += manager.buildLoginCommand(ch, (byte) -1) + '|';
                                IMLoader.getAccountsScreen().setItemDefault(ch);
                                PresenceTimers.getInstance().setState(ch, 3);
                            }
                            try {
                                // Sending is skipped when no account was pending. A send failure
                                // shows an alert, but the pending state below is still cleared.
                                if (!"".equals(loginCommands)) manager.getConnection().sendCommands(loginCommands);
                            } catch (Exception e) {
                                IMLoader.showMessage("ReConnecting error", e.getMessage(), null, AlertType.ERROR, Alert.FOREVER, null);
                            }
                            // Clearing both the flag and the pending data keeps a later sid from
                            // sending these logins again.
                            manager.setReloginPending(false);
                            manager.setPendingData(null);
                        }
                    }
                } catch (Exception e) {
                    throw new Exception("Process Rem error: " + e);
                }
            } else if ("Transp".equalsIgnoreCase(command)) {
                handleTransp(cmd);
            } else if ("Rem".equalsIgnoreCase(command)) {
                handleRem(cmd);
            } else if ("AvatarReady".equalsIgnoreCase(command)) {
                try {
                    // Queues an avatar request built from the transport, id, login and size of the
                    // line.
                    AvatarManager.getInstance().addRequest(cmd.getTransport(), cmd.getId(), cmd.getLogin(), cmd.getSize());
                } catch (Exception e) {
                    throw new Exception("Process AvatarReady error: " + e);
                }
            } else if ("Auth".equalsIgnoreCase(command)) {
                handleAuth(cmd);
            } else if ("MsgAck".equalsIgnoreCase(command)) {
                // acknowledgements need no handling
            } else if ("Cle".equalsIgnoreCase(command)) {
                // Contact entries for a transport that is not connected are dropped.
                if (!manager.connectedAccounts.contains(new Character(cmd.getTransport()))) return;
                // The end marker stops the busy and progress indicators and schedules a chat
                // flush. The same line is still stored as a contact below.
                if (cmd.has("end") && cmd.isEnd()) {
                    IMLoader.getAccountsScreen().resetBusy();
                    IMLoader.getContactListScreen().hideProgress();
                    ChatManager.getInstance().scheduleFlush();
                }
                // The group falls back to the default group name; twitterKey contacts always go
                // into a group named after the transport.
                String grp = cmd.has("grpid") ? cmd.getString("grpid") : Strings.get(Strings.defaultGroup);
                final char tp = cmd.getTransport();
                if (tp == AccountManager.twitterKey.charValue()) grp = AccountManager.getDisplayName(tp);
                manager.storeIncoming(cmd.getTransport(), cmd.getId(), cmd.getNick(), grp);
            } else if ("St".equalsIgnoreCase(command)) {
                handleStatus(cmd);
            } else if ("Msg".equalsIgnoreCase(command)) {
                handleMessage(cmd);
            } else if ("AvatarHash".equalsIgnoreCase(command)) {
                try {
                    final char tp = cmd.getTransport();
                    final String cleId = cmd.getId();
                    final String avHash = cmd.getHash();
                    final String contactAv = cmd.getLogin();
                    final String contactData = AvatarManager.getInstance().lookup(tp, cleId);
                    // An empty hash removes the stored avatar data. A hash that differs from the
                    // stored one requests the avatar again. Errors in this branch are ignored.
                    if (avHash.equals("")) {
                        AvatarManager.getInstance().remove(tp, cleId);
                        return;
                    } else {
                        if (!avHash.equals(contactData)) manager.requestAvatar(tp, cleId, contactAv);
                    }
                } catch (Exception e) {
                }
            } else if ("Err".equalsIgnoreCase(command)) {
                handleError(cmd);
            } else if ("Goto".equalsIgnoreCase(command)) {
                String url = null;
                if (cmd.has("url")) url = cmd.getString("url");
                if (url != null && !url.equals("")) {
                    String hint = "";
                    // Only facebookKey and twitterKey transports get a hint text; others show an
                    // alert with empty text before the URL opens through platformRequest.
                    if (cmd.getTransport() == AccountManager.facebookKey.charValue()) hint = "Account details will require validation on official Facebook page. Please press \"OK\" to validate."; else if (cmd.getTransport() == AccountManager.twitterKey.charValue()) hint = "Account details will require validation on official Twitter page. Please press \"OK\" to validate.";
                    IMLoader.showAlert("", hint, null, AlertType.INFO, 999999, AccountListScreen.getInstance());
                    IMLoader.getInstance().platformRequest(url);
                }
            } else if ("Fail".equalsIgnoreCase(command)) {
                handleFailure(cmd);
            } else if ("Rdr".equalsIgnoreCase(command)) {
                String ip = cmd.getString("ip");
                String port = cmd.getString("port");
                String newUrl;
                if (manager.getConnection().getTransport().equals("http")) newUrl = "http://" + ip + ':' + port + "/gate"; else {
                    newUrl = "socket://" + ip + ':' + port;
                    manager.getConnection().stop();
                    manager.setConnection(null);
                    manager.setConnection(new GateClient(new ServerMessageHandler(manager), newUrl));
                    manager.getConnection().start();
                }
                // Both transports then call reconnectTo with isGate1 and keepAccounts true, so
                // accounts online in an Id or Session request are kept for relogin.
                reconnectTo(newUrl, true, true);
            } else if ("AReq".equalsIgnoreCase(command)) {
                final String contactId = cmd.getId();
                final String contactLogin = cmd.getLogin();
                final char tp = cmd.getTransport();
                final Displayable prevScreen = IMLoader.getDisplay().getCurrent();
                // The prompt names the contact id and the transport's display name and adds the
                // optional msg. ReplyListener handles the answer and gets the screen shown before.
                final String alertTitle = Strings.get(Strings.authRequestPrefix) + " " + Strings.get(Strings.authRequestFrom) + contactId + " (" + AccountManager.getDisplayName(tp) + ")";
                String alertText = alertTitle + '\n';
                if (cmd.has("msg")) alertText += cmd.getString("msg");
                alertText += '\n' + Strings.format(Strings.authRequestQuestion, contactId);
                final AlertForm alert = new AlertForm(Strings.format(Strings.authRequestTitle, contactId), alertText);
                alert.setCommandListener(new ReplyListener(this, contactId, tp, contactLogin, prevScreen));
                IMLoader.showScreen(alert, true);
            } else if ("Params".equalsIgnoreCase(command)) {
                final char tport = cmd.getTransport();
                final String sessionKey = cmd.getString("sessionKey");
                final String accessToken = cmd.getString("accessToken");
                final String accessTokenSecret = cmd.getString("accessTokenSecret");
                // Tokens are saved only for the matching transport, and only when every needed
                // value is non-empty; the account's properties are read, updated and written back.
                if (tport == AccountManager.twitterKey.charValue() && accessToken != null && accessToken.length() > 0 && accessTokenSecret != null && accessTokenSecret.length() > 0) {
                    final Hashtable accountProps = Checksum.getInstance().getAccountProperties(tport);
                    accountProps.put("accessToken", accessToken);
                    accountProps.put("accessTokenSecret", accessTokenSecret);
                    Checksum.saveAccountProperties(tport, accountProps);
                }
                if (tport == AccountManager.facebookKey.charValue() && sessionKey != null && sessionKey.length() > 0) {
                    final Hashtable accountProps = Checksum.getInstance().getAccountProperties(tport);
                    accountProps.put("sessionKey", sessionKey);
                    Checksum.saveAccountProperties(tport, accountProps);
                }
            } else if ("UpdAvail".equalsIgnoreCase(command)) {
                // Update offers are handled only when platformType is 2 and level, version and URL
                // are all present.
                if (IMLoader.getInstance().platformType == 2 && cmd.has("ulevel") && cmd.has("uversion") && cmd.has("uurl")) {
                    boolean showAlert = false;
                    final long lastCheck = Checksum.getLong(Config.UPDATE_CHECK_SLOT);
                    // ulevel sets how long since the last shown offer must pass: level 2 one day,
                    // level 1 two days, level 0 five days; any other level never shows. E.g. an
                    // offer last shown 30 hours ago shows at level 2 but not at level 1.
                    switch(cmd.getInt("ulevel")) {
                        case 2:
                            if (System.currentTimeMillis() - lastCheck > 86400000) {
                                showAlert = true;
                            }
                            break;
                        case 1:
                            if (System.currentTimeMillis() - lastCheck > 2 * 86400000) {
                                showAlert = true;
                            }
                            break;
                        case 0:
                            if (System.currentTimeMillis() - lastCheck > 5 * 86400000) {
                                showAlert = true;
                            }
                            break;
                    }
                    if (showAlert) {
                        // The time is stored when the form shows, so the wait restarts from now
                        // whichever command the user picks.
                        Checksum.setLong(System.currentTimeMillis(), Config.UPDATE_CHECK_SLOT);
                        Form updf = new Form("New version of IM+ available!");
                        Command update = new Command("Update", IMLoader.okCommandType, 1);
                        Command cancel = new Command("Cancel", IMLoader.cancelCommandType, 2);
                        String url = cmd.getString("uurl");
                        updf.append("Do you wish to update IM+ now?\n");
                        updf.append(new StringItem("Version: ", cmd.getString("uversion") + "\n"));
                        if (cmd.has("unotes")) {
                            updf.append(new StringItem("Update notes: ", cmd.getString("unotes") + "\n"));
                        }
                        updf.addCommand(update);
                        updf.addCommand(cancel);
                        updf.setCommandListener(new LinkListener(this, update, url));
                        IMLoader.setCurrent(updf);
                    }
                }
            } else if ("SmsSt".equals(command)) {
                try {
                    // Numeric fields are read as ints and turned back into strings; absent fields
                    // stay null.
                    final String smsId = cmd.has("smsid") ? String.valueOf(cmd.getInt("smsid")) : null;
                    final String credits = cmd.has("credits") ? String.valueOf(cmd.getInt("credits")) : null;
                    final String status = cmd.has("status") ? String.valueOf(cmd.getInt("status")) : null;
                    // With no sms id, a credits value alone goes to onSmsCredits; in every other
                    // case status and credits go to onSmsStatus.
                    if (smsId == null || smsId.equals("")) {
                        if (credits == null || credits.equals("")) {
                            for (int i = 0; i < manager.getListeners().size(); i++) {
                                ((MessageHandler) manager.getListeners().elementAt(i)).onSmsStatus(status, credits);
                            }
                        } else {
                            for (int i = 0; i < manager.getListeners().size(); i++) {
                                ((MessageHandler) manager.getListeners().elementAt(i)).onSmsCredits(credits);
                            }
                        }
                    } else {
                        for (int i = 0; i < manager.getListeners().size(); i++) {
                            ((MessageHandler) manager.getListeners().elementAt(i)).onSmsStatus(status, credits);
                        }
                    }
                } catch (Exception e) {
                    throw new Exception("Process SmsSt error: " + e);
                }
            } else if ("SmsPrice".equals(command)) {
                try {
                    final String credits = cmd.has("credits") ? cmd.getString("credits") : null;
                    final String phnnum = cmd.has("phnnum") ? String.valueOf(cmd.getInt("phnnum")) : null;
                    // Listeners get onSmsPrice only when a credits field is present.
                    if (credits != null) {
                        for (int i = 0; i < manager.getListeners().size(); i++) {
                            ((MessageHandler) manager.getListeners().elementAt(i)).onSmsPrice(credits);
                        }
                    }
                } catch (Exception e) {
                    throw new Exception("Process SmsPrice error: " + e);
                }
            }
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException only prints a trace and shows no alert. Every other
            // failure, including the rewrapped ones, shows its message in an error alert.
            ex.printStackTrace();
        } catch (Exception ex) {
            IMLoader.showMessage("Error", ex.getMessage(), null, AlertType.ERROR, Alert.FOREVER, null);
        }
    }

    private void handleFailure(final MessageParams cmd) {
        // Codes 5, 6 and 7 end the whole session: every account is disconnected, timers reset, the
        // connection stopped, and a MessageForm of type 2 shows the reason. Other codes, or a
        // missing code (-1), return to the accounts screen and report per transport.
        String msg = null;
        if (cmd.has("rsn")) {
            msg = cmd.getString("rsn");
        }
        byte err = -1;
        if (cmd.has("code")) err = cmd.getCode();
        if (err != 5 && err != 6 && err != 7) {
            IMLoader.setCurrent(IMLoader.getAccountsScreen());
            // Code 2 with a tr field replaces the reason with the transport-login-failed text;
            // code 4 clears the reason, and code 3 reloads the contact list.
            if (err == 2 && cmd.has("tr")) {
                msg = Strings.format(Strings.transportLoginFailed, AccountManager.getDisplayName(cmd.getTransport()));
            } else if (err == 4) msg = null;
            if (err == 3) IMLoader.getContactListScreen().reloadAll();
            // Code 14 shows the reason as an info message instead of notifying listeners.
            if (err == 14) {
                IMLoader.showMessage(Strings.get(Strings.infoTitle), msg, null, AlertType.INFO, Alert.FOREVER, null);
                return;
            }
            for (int j = 0; j < manager.getListeners().size(); j++) {
                ((MessageHandler) manager.getListeners().elementAt(j)).onAccountError(cmd.getTransport(), msg);
            }
        } else {
            manager.disconnectAllAccounts(false);
            PresenceTimers.getInstance().reset();
            IMLoader.getAccountManager().getConnection().stop();
            new MessageForm((byte) 2, msg);
        }
    }

    private void handleMessage(final MessageParams cmd) {
        // Finds the sender by transport and id, creating a Contact when unknown, and acknowledges
        // msgId when given. The text then goes to every listener's onMessage with its options and
        // time.
        final char prefix = cmd.getTransport();
        final String nick = cmd.getId();
        final String iden = Contact.keyOf(prefix, nick);
        final String time = cmd.getTime();
        Contact tmp = IMLoader.getContacts().getContact(iden);
        if (tmp == null) tmp = new Contact(prefix, nick);
        if (cmd.has("msgId")) {
            manager.sendMessageAck(cmd.getString("msgId"));
        }
        // An unknown sender gets status 1 if its transport is connected, else 6. Non-twitterKey
        // senders are also put in the default group and added to the contacts.
        if (!IMLoader.getContacts().containsKey(tmp.getKey())) {
            if (IMLoader.getAccountManager().isConnected(tmp.getTr())) {
                tmp.setStatus((byte) 1);
            } else {
                tmp.setStatus((byte) 6);
            }
            if (!AccountManager.twitterKey.equals(new Character(prefix))) {
                final String group = Strings.get(Strings.defaultGroup);
                CoreActions.assignGroup(tmp, group);
                // When groups are shown and the default group does not exist yet, listeners hear
                // of the group before the contact is added.
                if (Config.showGroups && !IMLoader.getContacts().hasGroup(group)) {
                    for (int j = 0; j < manager.getListeners().size(); j++) {
                        ((MessageHandler) manager.getListeners().elementAt(j)).onEvent(new ContactGroup(group));
                    }
                }
                IMLoader.getContacts().addContact(tmp);
                // The new-contact prompt appears only while the transport is connected, and
                // DetailListener gets the new contact.
                if (IMLoader.getAccountManager().isConnected(prefix)) {
                    final AlertForm alert = new AlertForm(Strings.get(Strings.newContactTitle), Strings.format(Strings.newContactMessage, tmp.getUserId()));
                    alert.setCommandListener(new DetailListener(this, tmp));
                    IMLoader.setCurrent(alert);
                }
            }
        }
        for (int j = 0; j < manager.getListeners().size(); j++) {
            ((MessageHandler) manager.getListeners().elementAt(j)).onMessage(tmp, cmd.getText(), cmd.getExtOpts(), time);
        }
    }

    /** Keeps the accounts online now, for the login commands sent once the gateway gives the next session. */
    private void keepOnlineAccounts() {
        // The array is sized to the current count, so accounts connected later are not in it.
        manager.setPendingData(new Object[manager.connectedAccounts.size()]);
        manager.connectedAccounts.copyInto(manager.getPendingData());
        manager.setReloginPending(true);
    }

    /**
     * Points the connection at newUrl and repeats the pending request type. AskGateOpt registers
     * again, UpdRg updates the registration, and Id or Session logs in again after every account
     * is disconnected; isGate1 is passed to setRendererId.
     */
    private void reconnectTo(final String newUrl, final boolean isGate1, final boolean keepAccounts) {
        manager.setRendererId(isGate1);
        manager.getConnection().setGateHost(newUrl);
        if ("AskGateOpt".equals(manager.getRequestType())) manager.register(manager.getRequestKey()); else if ("UpdRg".equals(manager.getRequestType())) manager.updateRegistration(manager.getRequestKey()); else if ("Id".equals(manager.getRequestType()) || "Session".equals(manager.getRequestType())) {
            if (keepAccounts) {
                // the accounts online log in again on the new gate, as after Err code 1
                keepOnlineAccounts();
            }
            manager.disconnectAllAccounts(false);
            manager.login();
        }
    }

    /**
     * Returns true only when it switched to the second gate. Before a session is enabled, the
     * second gate is tried unless it equals the first or is already in use, in which case the
     * error shows. With a session, the error shows and autoConnect runs.
     */
    public boolean handleConnectionError(String msg) {
        boolean switched = false;
        if (!manager.enabled) {
            // try the secondary gate before reporting the error
            final String gate1 = ClientBase.getSetting(manager.getGateUrlProperty(), manager.getGateUrl1());
            // The second gate's setting name is the first's plus "2", e.g. a property p is read as
            // p2; the built-in URLs are the defaults.
            final String gate2 = ClientBase.getSetting(manager.getGateUrlProperty() + "2", manager.getGateUrl2());
            if (gate1.equals(gate2) || manager.getConnection().getGateHost().equals(gate2)) {
                new MessageForm(msg);
            } else {
                // keepAccounts is false here, so this switch stores no relogin data.
                reconnectTo(gate2, false, false);
                switched = true;
            }
        } else {
            new MessageForm(msg);
            manager.autoConnect();
        }
        return switched;
    }
}
