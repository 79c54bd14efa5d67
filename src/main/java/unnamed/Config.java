/*
 * Keeps the user settings in static fields, saves them as 4-byte integer records keyed by slot
 * number in the "ImMIDPSettings" record store, and shows them as an implicit List of categories.
 * Picking a category refills one shared Form with that category's widgets. Save reads the widgets
 * back, clamps the values and writes each slot, then reconnects and reloads or resends state for
 * what changed. loadSettings first sets every static to a default, then overrides the values from
 * the store and copies the result into the widgets, so it must run after the widgets exist. The
 * debug and welcome flags and the loaded transport mode come through Checksum rather than the
 * store.
 */
package unnamed;

import core.IMLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One shared settings screen; callers reach it through getInstance or show rather than the private
 * constructor.
 */
public final class Config extends List implements CommandListener {

    /**
     * Slot numbers used as record IDs in the settings store and, for some, as Checksum flag
     * indexes; slots 1 (poll minutes), 2 (hide offline) and 16 (sound type) are used as plain
     * literals instead.
     */
    public static final int ITEM_A 		= 3;
    public static final int ITEM_B 		= 4;
    public static final int GROUP_SLOT 		= 5;
    public static final int ITEM_D 		= 6;
    public static final int TCP_MODE_SLOT 		= 7;
    public static final int WELCOME_SHOWN_SLOT 		= 10;
    public static final int HISTORY_SIZE_SLOT 		= 11;
    public static final int SOUND_LEVEL_SLOT 		= 12;
    public static final int POPUP_OFF_SLOT 		= 13;
    public static final int SORT_SLOT 		= 14;
    public static final int VIBRATE_SLOT 		= 15;
    public static final int SHOW_GROUPS_SLOT 		= 17;
    public static final int UPDATE_CHECK_SLOT 		= 18;
    public static final int ITEM_N 		= 19;
    public static final int VOLUME_SLOT 		= 20;
    public static final int DEBUG_SLOT 		= 21;
    public static final int SHOW_AVATARS_SLOT 		= 22;
    public static final int ITEM_R 		= 23;
    public static final int NOTICES_HASH_SLOT 		= 25;
    /**
     * Alias that shares its slot number with NOTICES_HASH_SLOT.
     */
    public static final int ITEM_T 		= NOTICES_HASH_SLOT;



    /**
     * Created lazily by getInstance and stays null if construction throws.
     */
    private static Config instance = null;
    /**
     * Target of Back on the category list and of the alert shown after Save; getInstance replaces
     * it on every call.
     */
    private Displayable returnDisplayable = null;
    private Command okCommand = null;
    private Command backCommand = null;
    /**
     * Only present on the reset sub-screen; SettingsCommandListener strips both from the form
     * after any command.
     */
    private Command infoCommand;
    private Command altCommand;



    /**
     * A single Form reused by every sub-screen; showScreen empties it before appending the items
     * for the chosen category.
     */
    private Form form = new Form("");
    private TextField pollRateField;
    private ChoiceGroup hideOfflineGroup;
    private ChoiceGroup sortGroup;
    private ChoiceGroup protocolGroup;
    private ChoiceGroup soundLevelGroup;
    private ChoiceGroup flashGroup;
    private ChoiceGroup vibrationGroup;
    private ChoiceGroup soundTypeGroup;
    private ChoiceGroup showGroupsChoice;
    private ChoiceGroup showAvatarsGroup;
    private ChoiceGroup debugGroup;
    private Gauge volumeGauge;

    private TextField retryField = null;
    private ChoiceGroup groupChoice;

    /**
     * Milliseconds between polls: 60000 in TCP mode, otherwise the entered minutes times 60000.
     */
    public static int pollIntervalMs = 120 * 1000;
    public static boolean hideOffline = false;
    public static boolean tcpMode = true;
    /**
     * False on the listed platform prefixes, where the connection screen shows a note instead of
     * the transport choice.
     */
    private static boolean isFullFeatured = true;

    /**
     * Number of history entries, kept within 0..300 by Save.
     */
    public static int historySize = 0;
    public static int unusedY = 0;

    /**
     * Index into soundLevelGroup, where 0 is off and 1 to 3 are levels.
     */
    public static int soundLevel = 1;
    /**
     * Group index as last loaded; Save compares the choice against it to add a restart note but
     * does not update it.
     */
    private static int savedGroupIndex = 0;
    public static boolean flashEnabled = true;
    public static int sortMode = 0;
    public static boolean vibrateEnabled = true;
    public static int soundType = 0;
    public static boolean showGroups = true;
    /**
     * Holds the show-avatars checkbox state and is what isAvatarsShown returns.
     */
    private static boolean keepAlive = true;

    public static boolean debugOn = false;
    /**
     * Volume in steps of ten, 0..100, shown on a 0..10 gauge by dividing by 10.
     */
    public static byte volumeLevel = 40;

    private Config(Displayable returnDisplayable) {
        super(Strings.get(Strings.TITLE_SETTINGS), List.IMPLICIT);
        this.returnDisplayable = returnDisplayable;
        // Must run before loadSettings, which reads the debug and transport flags from Checksum.
        Checksum.init();
        String platform = System.getProperty("microedition.platform");
        // Any platform string starting with one of these prefixes turns off the full-featured
        // connection screen.
        isFullFeatured = !(
            platform.startsWith("Nokia3650") ||
            platform.startsWith("Nokia7650") ||
            platform.startsWith("Nokia7210") ||
            platform.startsWith("Nokia7250") ||
            platform.startsWith("NokiaN-Gage"));
        // Poll rate in minutes, at most two digits; Save clamps it to 1..10.
        pollRateField = new TextField(Strings.get(Strings.POLL_RATE), "", 2, TextField.NUMERIC);
        hideOfflineGroup = new ChoiceGroup(Strings.get(Strings.HIDE_OFFLINE), Choice.MULTIPLE);
        hideOfflineGroup.append(Strings.get(Strings.ON), null);
        protocolGroup = new ChoiceGroup(Strings.get(Strings.TRANSPORT), Choice.EXCLUSIVE);
        protocolGroup.append("TCP/IP", null);
        protocolGroup.append("HTTP", null);
        // History size, at most three digits, clamped by Save to 0..300.
        retryField = new TextField(Strings.get(Strings.HISTORY_SIZE), historySize + "", 3, TextField.NUMERIC);
        showGroupsChoice = new ChoiceGroup(Strings.get(Strings.SHOW_GROUPS), Choice.MULTIPLE);
        showGroupsChoice.append(Strings.get(Strings.ON), null);

        showAvatarsGroup = new ChoiceGroup(Strings.get(Strings.SHOW_AVATARS), Choice.MULTIPLE);
        showAvatarsGroup.append(Strings.get(Strings.ON), null);
        soundLevelGroup = new ChoiceGroup(Strings.get(Strings.ALERT_SOUND), Choice.EXCLUSIVE);
        soundLevelGroup.append(Strings.get(Strings.OFF), null);
        soundLevelGroup.append("1", null);
        soundLevelGroup.append("2", null);
        soundLevelGroup.append("3", null);
        soundLevelGroup.setSelectedIndex(0, true);
        // Interactive gauge with a maximum of 10; the default volume 40 starts it at 4.
        volumeGauge = new Gauge("Volume:", true, 10, volumeLevel / 10);
        soundTypeGroup = new ChoiceGroup(Strings.get(Strings.SOUND_TYPE), Choice.EXCLUSIVE);
        soundTypeGroup.append(Strings.get(Strings.SOUND_TYPE_1), null);
        soundTypeGroup.append(Strings.get(Strings.SOUND_TYPE_2), null);
        soundTypeGroup.append(Strings.get(Strings.SOUND_TYPE_3), null);
        soundTypeGroup.setSelectedIndex(0, true);
        flashGroup = new ChoiceGroup(Strings.get(Strings.FLASH), Choice.MULTIPLE);
        flashGroup.append(Strings.get(Strings.ON), null);
        flashGroup.setSelectedIndex(0, false);
        vibrationGroup = new ChoiceGroup(Strings.get(Strings.ALERT_VIBRATE), Choice.MULTIPLE);
        vibrationGroup.append(Strings.get(Strings.ON), null);
        vibrationGroup.setSelectedIndex(0, true);
        sortGroup = new ChoiceGroup(Strings.get(Strings.SORT_CONTACTS), Choice.EXCLUSIVE);
        sortGroup.append(Strings.get(Strings.SORT_BY_STATUS), null);
        sortGroup.append(Strings.get(Strings.SORT_BY_NAME), null);
        sortGroup.setSelectedIndex(0, true);
        debugGroup = new ChoiceGroup(Strings.get(Strings.DEBUG), Choice.MULTIPLE);
        debugGroup.append(Strings.get(Strings.OK), null);
        groupChoice = new ChoiceGroup(Strings.get(Strings.GROUP), Choice.EXCLUSIVE);
        groupChoice.append(Strings.GROUP_1, null);
        groupChoice.append(Strings.GROUP_2, null);

        // showScreen tells the categories apart by these same localized strings, so the strings
        // passed here and the ones it compares against must match.
        append(Strings.get(Strings.MENU_CONNECTION), null);
        append(Strings.get(Strings.MENU_CONTACT_LIST), null);
        append(Strings.get(Strings.MENU_ALERTS), null);
        append(Strings.get(Strings.MENU_HISTORY), null);
        append(Strings.get(Strings.MENU_DEBUG), null);
        append(Strings.get(Strings.MENU_RESET), null);
        append(Strings.get(Strings.GROUP), null);

        this.setSelectedIndex(0, true);
        if (okCommand != null) {
            removeCommand(okCommand);
            form.removeCommand(okCommand);
        }

        if (backCommand != null) {
            removeCommand(backCommand);
            form.removeCommand(backCommand);
        }

        // Save and OK share the OK command type, and Back and the alternate command share the back
        // type; the identity checks in commandAction tell them apart.
        okCommand = new Command(Strings.get(Strings.SAVE), IMLoader.okCommandType, 1);
        backCommand = new Command(Strings.get(Strings.BACK), IMLoader.backCommandType, 2);
        infoCommand = new Command(Strings.get(Strings.OK), IMLoader.okCommandType, 1);
        altCommand = new Command(Strings.get(Strings.ALT_COMMAND), IMLoader.backCommandType, 2);

        addCommand(okCommand);
        addCommand(backCommand);
        // Runs after every widget is built because it sets their selections from the loaded
        // values.
        loadSettings();
        setCommandListener(this);
    }

    /**
     * Fills the shared form for the category named by the selected list text and shows it;
     * categories that match nothing leave only Save and Back.
     */
    private void showScreen(String itemName) {
        // Removes the previous category's items, since the same Form serves every category.
        while (form.size() > 0)
            form.delete(0);
        boolean isInfo = false;
        if (itemName.equals(Strings.get(Strings.MENU_CONNECTION))) {
            if (isFullFeatured) {
                form.append(Strings.get(Strings.NOTE_FULL));
                form.append(protocolGroup);
            } else form.append(Strings.get(Strings.NOTE_LIMITED));
            form.append(pollRateField);
        } else
        if (itemName.equals(Strings.get(Strings.MENU_CONTACT_LIST))) {
            form.append(hideOfflineGroup);
            form.append(sortGroup);
            form.append(showGroupsChoice);
            form.append(showAvatarsGroup);
        } else
        if (itemName.equals(Strings.get(Strings.MENU_ALERTS))) {
            form.append(Strings.get(Strings.ALERTS_NOTE));
            form.append(flashGroup);

            // Vibration is offered only when platformType is 2, the sound widgets only when sound
            // is supported, and the sound type only when both hold.
            if (IMLoader.getInstance().platformType == 2)
                form.append(vibrationGroup);
            if (IMLoader.supportsSound()) {
                form.append(soundLevelGroup);
                form.append(volumeGauge);
            }

            if (IMLoader.supportsSound() && IMLoader.getInstance().platformType == 2) {
                form.append(Strings.get(Strings.SOUND_NOTE));
                form.append(soundTypeGroup);
            }
        } else
        if (itemName.equals(Strings.get(Strings.MENU_HISTORY)))
            form.append(retryField);
        else
        if (itemName.equals(Strings.get(Strings.MENU_RESET))) {
            // The reset screen replaces Save with OK (infoCommand), which performs the reset, and
            // the alternate command, which returns to the list.
            form.removeCommand(okCommand);
            form.append(Strings.get(Strings.RESET_INFO));
            form.addCommand(infoCommand);
            form.addCommand(altCommand);
            isInfo = true;
        } else
        if (itemName.equals(Strings.get(Strings.MENU_DEBUG))) {
            form.append(debugGroup);
        } else  if (itemName.equals(Strings.get(Strings.GROUP))) {
            form.append(groupChoice);
        }
        // Every screen except reset gets Save; any screen gets Back.
        if (!isInfo)
            form.addCommand(okCommand);
        form.addCommand(backCommand);
        // A fresh listener each time routes Back from the form to the category list and hands Save
        // and OK to commandAction.
        form.setCommandListener(new SettingsCommandListener(this));
        IMLoader.setCurrent(form);
        // the welcome note is shown only the first time the connection screen opens
        if (itemName.equals(Strings.get(Strings.MENU_CONNECTION))) {
            // A zero flag means the welcome note has not been shown; setting it to 1 first keeps
            // it from appearing again.
            if (Checksum.getFlag(WELCOME_SHOWN_SLOT) == 0) {
                Checksum.setFlag(1, WELCOME_SHOWN_SLOT);
                if (!AccountManager.isNokia6600)
                    IMLoader.showAlert("", Strings.get(Strings.WELCOME_NOTE), null, AlertType.INFO, Alert.FOREVER, form);
            }
        }
    }

    /**
     * Handles Save, Back and the alternate command, list selection and reset. Save validates the
     * fields, builds the confirmation message, copies the widget states into the statics, writes
     * them to the store and then triggers follow-up actions.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            boolean restartNeeded = false;
            String msg = Strings.get(Strings.SAVED_PREFIX);
            // An empty or non-numeric entry leaves 1; for example 0 becomes 1, and 15 becomes 10
            // with a note added to the message.
            int tempPollInterval = 1;
            try {
                tempPollInterval = Integer.parseInt(pollRateField.getString());
                if (tempPollInterval <= 0) {
                    tempPollInterval = 1;
                } else
                if (tempPollInterval > 10) {
                    tempPollInterval = 10;
                    msg += " Polling rate is set to 10 min.";
                }
            } catch (NumberFormatException e) { }
            // Writes the clamped value back so the field shows what was saved.
            pollRateField.setString(tempPollInterval + "");

            // True when the hide-offline checkbox differs from the current setting; used after
            // saving to reload the contact list screen.
            boolean tempNotifyEnabled = hideOffline != hideOfflineGroup.isSelected(0);

            // Switching to TCP from HTTP adds restart and reconnect notes, switching to HTTP from
            // TCP adds a restart note; tcpMode itself is not changed here.
            if (protocolGroup.getSelectedIndex() == 0 && !tcpMode) {
                msg += Strings.get(Strings.RESTART_NOTE) + Strings.get(Strings.RECONNECT_NOTE);
            } else
            if (protocolGroup.getSelectedIndex() == 1 && tcpMode) {
                msg += Strings.get(Strings.RESTART_NOTE);
            }
            // Non-numeric input gives 0; for example 500 becomes 300 and -5 becomes 0.
            int temp = 0;
            try {
                temp = Integer.parseInt(retryField.getString());
            } catch (Exception e) {}
            if (temp < 0)
                temp = 0;
            if (temp > 300)
                temp = 300;
            historySize = temp;

            if (groupChoice.getSelectedIndex() != savedGroupIndex)
                msg += Strings.get(Strings.RESTART_NOTE);
            // The message is complete at this point, so the alert can be shown before the
            // remaining widgets are read; it then returns to returnDisplayable.
            IMLoader.showAlert("", msg, null, AlertType.INFO, IMLoader.alertTimeout, returnDisplayable);
            soundLevel = soundLevelGroup.getSelectedIndex();
            // For example, gauge value 7 is stored as 70.
            volumeLevel = (byte) (volumeGauge.getValue() * 10);
            boolean[] tempFlashArr = new boolean[1];
            flashGroup.getSelectedFlags(tempFlashArr);
            flashEnabled = tempFlashArr[0];
            sortMode = sortGroup.getSelectedIndex();
            boolean[] tempSoundArr = new boolean[1];
            vibrationGroup.getSelectedFlags(tempSoundArr);
            vibrateEnabled = tempSoundArr[0];
            soundType = soundTypeGroup.getSelectedIndex();
            // Each checkbox group has one element, so this one-slot array is reused for
            // showGroups, avatars and debug.
            boolean[] tempVibArr = new boolean[1];
            showGroupsChoice.getSelectedFlags(tempVibArr);
            showGroups = tempVibArr[0];

            showAvatarsGroup.getSelectedFlags(tempVibArr);
            keepAlive = tempVibArr[0];

            debugGroup.getSelectedFlags(tempVibArr);
            // Debug goes to the Checksum flag, not the record store.
            Checksum.setFlag(tempVibArr[0] ? 1 : 0, DEBUG_SLOT);
            // Computed before debugOn is overwritten so the change can be detected.
            boolean debugChanged = debugOn != tempVibArr[0];
            debugOn = tempVibArr[0];


            Config conf = this;
            // Minutes implied by the previous interval, for example 1 in TCP mode; compared with
            // the new rate below.
            int tempval = pollIntervalMs / 60000;
            int i = tempPollInterval;
            boolean tempNotify = conf.hideOfflineGroup.isSelected(0);
            boolean tempProtocol = conf.protocolGroup.isSelected(0);
            // Stored inverted: 0 when flash is enabled, 1 when disabled.
            int isFlashOn = flashEnabled ? 0 : 1;
            try {
                recordStore = RecordStore.openRecordStore("ImMIDPSettings", true);
                // Compares against the stored avatar flag before it is overwritten below; a change
                // reloads the contact list, and turning avatars on also sends the avatar options.
                if(keepAlive != loadBoolean(SHOW_AVATARS_SLOT)) {
                    if(keepAlive)
                        IMLoader.getAccountManager().sendAvatarOptions();
                    ContactList.getInstance().reloadAll();
                }
                // setRecord only replaces existing records, so these slots must already exist; any
                // failure jumps to the catch, which skips the remaining writes and the two updates
                // after closing.
                saveInt(GROUP_SLOT, conf.groupChoice.getSelectedIndex());
                saveInt(1, i);
                saveBoolean(2, tempNotify);
                saveBoolean(TCP_MODE_SLOT, tempProtocol);
                saveInt(HISTORY_SIZE_SLOT, historySize);
                saveInt(SOUND_LEVEL_SLOT, soundLevel);
                saveInt(POPUP_OFF_SLOT, isFlashOn);
                saveInt(SORT_SLOT, sortMode);
                saveInt(16, soundType);
                saveBoolean(VIBRATE_SLOT, vibrateEnabled);
                saveBoolean(SHOW_AVATARS_SLOT, keepAlive);
                saveBoolean(SHOW_GROUPS_SLOT, showGroups);
                saveInt(VOLUME_SLOT, volumeLevel);

                recordStore.closeRecordStore();
                // With TCP selected the interval is always 60000; with HTTP and rate 3 it becomes
                // 180000.
                pollIntervalMs = (tempProtocol) ? 60000 : i * 60000;
                hideOffline = tempNotify;
            } catch (Exception ex) {
            }
            finally {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException ignore) {}
            }
            // Runs whether or not the save succeeded.
            PresenceTimers.getInstance().reconnect();

            // Sends the mode again when the poll minutes or the debug flag changed, for example
            // TCP before (1) and HTTP at 3 after.
            if (tempval != i || debugChanged)
                IMLoader.getAccountManager().sendMode();
            if (tempNotifyEnabled)
                IMLoader.getContactListScreen().reloadAll();
        } else if (command == backCommand || command == altCommand)
            IMLoader.setCurrent(returnDisplayable);
        else if (command == List.SELECT_COMMAND) {
            String selectedItem = getString(getSelectedIndex());
            showScreen(selectedItem);
        } else if (command == infoCommand) {
            Checksum.clear();
            Checksum.writeDefaults();
            IMLoader.showAlert("", Strings.get(Strings.RESET_DONE), null, AlertType.INFO, IMLoader.alertTimeout, instance);
        }
    }

    /**
     * Returns the shared instance and points Back at the given screen; if construction throws, the
     * exception is swallowed and null is returned.
     */
    public static Config getInstance(Displayable returnDisplayable) {
        if (Config.instance == null) {
            try {
                Config.instance = new Config(returnDisplayable);
            } catch (Exception e) {}
        }
        try {
            Config.instance.returnDisplayable = returnDisplayable;
        } catch (Exception e) {}
        return Config.instance;
    }

    /**
     * Opens the category list with Back leading to the given screen.
     */
    public static void show(Displayable displayable) {
        IMLoader.setCurrent(Config.getInstance(displayable));
    }

    /**
     * Sets every setting to its default, then overrides each from the store when the store has
     * records, and finally mirrors the values into the widgets.
     */
    private void loadSettings() {
        Config.tcpMode = true;
        int pollRateValue = 2;
        hideOffline = false;
        int tempval = 0;
        // On platformType 2 flash defaults to off, and tempval 1 carries that into the flash
        // checkbox if nothing is loaded.
        if(IMLoader.getInstance().platformType == 2) {
            flashEnabled = false;
            tempval = 1;
        } else {
            flashEnabled = true;
        }
        soundLevel = 0;
        volumeLevel = 40;
        sortMode = 0;
        vibrateEnabled = true;
        soundType = 0;
        showGroups = true;
        keepAlive = true;

        // Both flags come from Checksum rather than from the settings record store.
        debugOn = Checksum.getFlag(DEBUG_SLOT) != 0;
        Config.tcpMode = Checksum.getFlag(TCP_MODE_SLOT) != 0;
        try {
            recordStore = RecordStore.openRecordStore("ImMIDPSettings", true);
            // An empty store keeps all the defaults set above; a failed read keeps the values read
            // so far.
            if (recordStore.getNumRecords() > 0) {
                savedGroupIndex = loadInt(GROUP_SLOT);
                pollRateValue = loadInt(1);
                // A missing or zero poll rate is treated as 1 minute.
                if(pollRateValue == 0)
                    pollRateValue = 1;
                hideOffline = loadBoolean(2);
                historySize = loadInt(HISTORY_SIZE_SLOT);
                soundLevel = loadInt(SOUND_LEVEL_SLOT);
                // tempval is also used for the flash checkbox at the end, so both stay in step.
                tempval = loadInt(POPUP_OFF_SLOT);
                flashEnabled = tempval == 0 ? true : false;
                sortMode = loadInt(SORT_SLOT);
                // Any nonzero stored value maps to 1, keeping the index inside the two sort
                // choices.
                if(sortMode == 0)
                    sortMode = 0;
                else
                    sortMode = 1;
                vibrateEnabled = loadBoolean(VIBRATE_SLOT);
                soundType = loadInt(16);
                showGroups = loadBoolean(SHOW_GROUPS_SLOT);
                keepAlive = loadBoolean(SHOW_AVATARS_SLOT);

                volumeLevel = (byte) loadInt(VOLUME_SLOT);
            }
        } catch (Exception ex) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex1) {
            }
        }
        // Copies the final values into the widgets so the sub-screens open showing them.
        protocolGroup.setSelectedIndex((Config.tcpMode) ? 0 : 1, true);
        pollRateField.setString(pollRateValue + "");
        pollIntervalMs = (Config.tcpMode) ? 60000 : pollRateValue * 60000;
        hideOfflineGroup.setSelectedIndex(0, hideOffline);
        retryField.setString(historySize + "");
        soundLevelGroup.setSelectedIndex(soundLevel, true);
        volumeGauge.setValue(volumeLevel / 10);
        flashGroup.setSelectedIndex(0, tempval == 0 ? true : false);
        sortGroup.setSelectedIndex(sortMode, true);
        vibrationGroup.setSelectedIndex(0, vibrateEnabled);
        soundTypeGroup.setSelectedIndex(soundType, true);
        showGroupsChoice.setSelectedIndex(0, showGroups);
        showAvatarsGroup.setSelectedIndex(0, keepAlive);
        debugGroup.setSelectedIndex(0, debugOn);
        groupChoice.setSelectedIndex(savedGroupIndex, true);
    }

    /**
     * Stores a boolean as a 4-byte big-endian int, 1 or 0, replacing the record with the given ID;
     * recordStore must already be open.
     */
    private static void saveBoolean(int id, boolean value) throws IOException, RecordStoreException {
        ByteArrayOutputStream buffer;
        (new DataOutputStream(buffer = new ByteArrayOutputStream())).writeInt(value ? 1 : 0);
        recordStore.setRecord(id, buffer.toByteArray(), 0, buffer.toByteArray().length);
    }

    /**
     * Stores an int as 4 big-endian bytes, replacing the record with the given ID; recordStore
     * must already be open.
     */
    private static void saveInt(int id, int value) throws IOException, RecordStoreException {
        ByteArrayOutputStream buffer;
        (new DataOutputStream(buffer = new ByteArrayOutputStream())).writeInt(value);
        recordStore.setRecord(id, buffer.toByteArray(), 0, buffer.toByteArray().length);
    }

    /**
     * Reads the record as a big-endian int; a missing record or one shorter than 4 bytes gives 0.
     */
    private static int loadInt(int id) {
        byte record[] = null;
        try {
            record = recordStore.getRecord(id);
        } catch (RecordStoreException e) {
            return 0;
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream in = new DataInputStream(bytes);
        try {
            return in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Any nonzero stored int is true; a missing or short record prints a diagnostic and gives
     * false.
     */
    private static boolean loadBoolean(int id) {
        byte record[] = null;
        try {
            record = recordStore.getRecord(id);
        } catch (RecordStoreException e) {
            System.out.println("EXCEPTION1 READING SETTING " + id);
            return false;
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream in = new DataInputStream(bytes);
        try {
            return in.readInt() == 0 ? false : true;
        } catch (IOException e) {
            System.out.println("EXCEPTION2 READING SETTING " + id);
        }
        return false;
    }

    /**
     * Default value per slot; slots not listed give 0. The TCP slot defaults to 1 when
     * DeviceInfo.isFullFeatured() is true, and the popup-off slot to 1 on platformType 2.
     */
    public static int getDefaultSetting(int id) {
        switch (id) {
        default:
            return 0;

        case 1:
            return 120000;

        case TCP_MODE_SLOT:
            if (DeviceInfo.isFullFeatured())
                return 1;
            else
                return 0;

        case POPUP_OFF_SLOT:
            if(IMLoader.getInstance().platformType == 2)
                return 1;
            else
                return 0;

        case VIBRATE_SLOT:
            return 1;

        case SHOW_GROUPS_SLOT:
            return 1;

        case VOLUME_SLOT:
            return 40;

        case DEBUG_SLOT:
            return 1;

        case SHOW_AVATARS_SLOT:
            return 1;

        case ITEM_R:
            return 60000;
        }
    }

    public static boolean isAvatarsShown() {
        return keepAlive;
    }

    /**
     * Package-level accessors that let SettingsCommandListener compare commands by identity and
     * reach the shared form.
     */
    static Command getBackCommand(Config config) { return config.backCommand; }

    static Command getAltCommand(Config config) { return config.altCommand; }

    static Config getInstance() { return instance; }

    static Command getOkCommand(Config config) { return config.okCommand; }

    static Command getInfoCommand(Config config) { return config.infoCommand; }

    static Form getForm(Config config) { return config.form; }

    /**
     * Shared by the save and load helpers; it is opened before them and closed afterwards.
     */
    private static RecordStore recordStore;
    private static int settingIdH = 1;
    private static int settingIdI = 2;
    private static int settingIdJ = 8;
    private static int settingIdK = 9;
    private static int settingIdL = 16;

}
