/*
 * Handles commands on the shared settings form. Back and the alternate command return to the
 * category list, while Save and OK are passed to Config's own commandAction. After any command it
 * removes the reset-only commands, so the next category opens without them.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class SettingsCommandListener implements CommandListener {

    private final Config owner;

    SettingsCommandListener(Config config) {
        this.owner = config;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == Config.getBackCommand(this.owner) || command == Config.getAltCommand(this.owner)) {
            IMLoader.setCurrent(Config.getInstance());
        } else if (command == Config.getOkCommand(this.owner) || command == Config.getInfoCommand(this.owner)) {
            Config.getInstance().commandAction(command, displayable);
        }
        Config.getForm(this.owner).removeCommand(Config.getInfoCommand(this.owner));
        Config.getForm(this.owner).removeCommand(Config.getAltCommand(this.owner));
    }
}
