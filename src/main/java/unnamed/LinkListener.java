package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class LinkListener implements CommandListener {

    LinkListener(ServerMessageHandler messageHandler, Command command, String url) {
        this.command = command;
        this.url = url;
    }

    /**
     * The bound command asks the platform to open url and then exits even if the request threw.
     * Any other command returns to the accounts screen.
     */
    public final void commandAction(Command c, Displayable screen) {
        if (c == command) {
            try {
				IMLoader.getInstance().platformRequest(url);
			} catch (Exception e) {
			}
            IMLoader.getInstance().exit(false);
            return;
        } else {
            IMLoader.setCurrent(IMLoader.getAccountsScreen());
            return;
        }
    }

    private final Command command;
    private final String url;
}
