/*
 * Confirmation form with a message and shared OK and Cancel commands; listeners tell the choice
 * apart by comparing against these static fields.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

public final class AlertForm extends Form {

    public AlertForm(String title, String message) {
        super(title);
        append(message);
        addCommand(okCommand);
        addCommand(cancelCommand);
    }
    public static final Command okCommand = new Command(Strings.get(Strings.CONFIRM_LABEL), IMLoader.okCommandType, 1);
    public static final Command cancelCommand = new Command(Strings.get(Strings.DECLINE_LABEL), IMLoader.backCommandType, 2);
}
