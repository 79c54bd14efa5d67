package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Read-only screen showing one entry's text, with Back returning to the owning list. The
 * constructor makes it current, so creating it is enough to show it.
 */
final class ItemForm extends Form implements CommandListener {

    private final MenuList owner;

    public ItemForm(final MenuList owner, String title, String description) {
        super(title);

        this.owner = owner;
        append(description);
        addCommand(MenuList.getBackCommand(owner));
        setCommandListener(this);

        IMLoader.setCurrent(this);
    }


    /**
     * This method should be called when an abstract command has been invoked.
     *
     * @param c Command the abstract command invoked
     * @param d Displayable the Displayable on which this event has occurred
     */
    public final void commandAction(final Command c, final Displayable d) {
        // Compared by identity with the owner's Back command, the same instance added in the
        // constructor.
        if (c == MenuList.getBackCommand(owner)) {
            IMLoader.setCurrent(owner);
        }
    }
}
