package unnamed;

import core.CoreActions;
import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ReplyListener implements CommandListener {

    ReplyListener(ServerMessageHandler messageHandler, String url, char tr, String k, Displayable screen) {
        this.url = url;
        this.tr = tr;
        this.k = k;
        this.screen = screen;
    }

    /**
     * OK sends an accepting reply and any other command sends a refusal. The next dialog is shown
     * either way.
     */
    public final void commandAction(Command c, Displayable screen) {
        IMLoader.getAccountManager().sendReply(url, tr, c == AlertForm.okCommand, k);
        IMLoader.dialogAnswered();
        // An address already on the list returns to the screen saved at construction. Otherwise an
        // add-contact form opens prefilled with url.
        if (CoreActions.isOnList(tr, k, url)) {
            IMLoader.showNextDialog();
            IMLoader.setCurrent(this.screen);
        } else {
            StringBuffer sb = (new StringBuffer("[")).append(AccountManager.getDisplayName(tr)).append("]");
            FieldEditForm fef = new FieldEditForm(sb.append(" - ").append(Strings.get(Strings.addContact)).toString(), tr);
            fef.setValue(url);
            IMLoader.showNextDialog();
            IMLoader.setCurrent(fef);
        }
    }
    private final char tr;
    private final String k;
    private final Displayable screen;
    private final String url;
}
