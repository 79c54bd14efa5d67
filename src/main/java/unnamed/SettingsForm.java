/*
 * Lets the user pick a status for one account, and a status text for most account types, then
 * applies them. The account type character decides which status values are offered, and the
 * current status is preselected. On apply, the status and text are stored through Checksum. Then
 * the account is connected, updated in place or disconnected, depending on whether it is connected
 * and whether status 6 was chosen. The constructor shows the form itself.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form implements CommandListener {

    private Command saveCommand = new Command(Strings.get(Strings.APPLY_LABEL), IMLoader.okCommandType, 1);
    private Command cancelCommand = new Command(Strings.get(Strings.CANCEL_LABEL), IMLoader.backCommandType, 2);
    private Displayable returnTo = null;
    private char settingType;
    private ChoiceGroup choices = null;
    private TextField valueField = null;
    /**
     * Status values in display order, so a ChoiceGroup index maps straight to a status; index 2 in
     * the aimKey list is status 5.
     */
    private byte[] options;

    public SettingsForm(final Displayable d, final char type) {
        super(Strings.get(Strings.STATUS_TITLE));
        settingType = type;
        returnTo = d;
        choices = new ChoiceGroup(Strings.get(Strings.STATUS_LABEL), Choice.EXCLUSIVE);
        // Prefilled with the status text Checksum stores for this account type.
        valueField = new TextField(Strings.get(Strings.STATUS_TEXT_LABEL), Checksum.getInstance().getStatusText(type), 50, TextField.ANY);

        // aimKey and mySpaceKey offer the same four values, googleKey and yandexKey another four,
        // twitterKey, facebookKey and vkKey only 1 and 6, and any other type all six.
        if (type == AccountManager.aimKey.charValue()) {
            options = new byte[]{1, 2, 5, 6};
        } else if (type == AccountManager.googleKey.charValue()) {
            options = new byte[]{1, 2, 3, 6};
        } else if (type == AccountManager.mySpaceKey.charValue()) {
            options = new byte[]{1, 2, 5, 6};
        } else if (type == AccountManager.twitterKey.charValue()) {
            options = new byte[]{1, 6};
        } else if (type == AccountManager.facebookKey.charValue()) {
            options = new byte[]{1, 6};
        } else if (type == AccountManager.vkKey.charValue()) {
            options = new byte[]{1, 6};
        } else if (type == AccountManager.yandexKey.charValue()) {
            options = new byte[]{1, 2, 3, 6};
        } else {
            options = new byte[]{1, 2, 3, 4, 5, 6};
        }

        byte status = IMLoader.getAccountManager().getStatus(type);

        for (int i = 0; i < options.length; i++) {

            byte state = options[i];
            choices.append(Contact.statusLabel(state), IconCache.getStatusIcon(state));
            // If the current status is not among the options, no entry is selected explicitly.
            if (state == status) {

                choices.setSelectedIndex(i, true);
            }
        }

        // For aimKey and icqKey the text field is neither shown nor saved, and plain setStatus is
        // used later.
        if ((type != AccountManager.aimKey.charValue()) && (type != AccountManager.icqKey.charValue())) {

            append(valueField);
        }
        append(choices);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        IMLoader.setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == saveCommand || c == List.SELECT_COMMAND) {
            byte state = options[choices.getSelectedIndex()];
            // status 6 is not stored and, on a connected account, goes to disconnect
            if (state != 6) {
                Checksum.getInstance().setStatus(settingType, state);
            }
            String hash = null;
            if ((settingType != AccountManager.aimKey.charValue()) && (settingType != AccountManager.icqKey.charValue())) {
                // The text is trimmed before storing; setStatusWithText later reads it back from
                // Checksum, not from the field.
                hash = valueField.getString().trim();
                Checksum.getInstance().setStatusText(settingType, hash);
            }
            // When not connected, choosing 6 only goes back, and any other status connects the
            // account with it.
            if (!IMLoader.getAccountManager().isConnected(settingType)) {
                if ((state == 6)) {
                    IMLoader.setCurrent(returnTo);
                } else {
                    IMLoader.getAccountsScreen().connectAccount(settingType, state);
                }
            } else {
                // When connected, other statuses are applied and the accounts row is updated.
                // Choosing 6 disconnects, and which screen shows next is left to
                // disconnectAccount.
                if (state != 6) {
                    if ((settingType != AccountManager.aimKey.charValue()) && (settingType != AccountManager.icqKey.charValue())) {
                        IMLoader.getAccountManager().setStatusWithText(settingType, state, Checksum.getInstance().getStatusText(settingType));
                    } else {
                        IMLoader.getAccountManager().setStatus(settingType, state);
                    }
                    IMLoader.getAccountsScreen().setItemStatus(settingType, state);
                    IMLoader.setCurrent(returnTo);
                } else {
                    IMLoader.getAccountsScreen().disconnectAccount(settingType);
                }
            }
        } else {
            if (c == cancelCommand) {
                IMLoader.setCurrent(returnTo);
            }
        }
    }
}
