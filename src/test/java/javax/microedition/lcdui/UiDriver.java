package javax.microedition.lcdui;

import java.util.Vector;

/** Test helper: reaches the commands that a screen shows, as the user sees them in its menu. */
public final class UiDriver {

    private UiDriver() {
    }

    /** The labels of the commands that the screen shows now. */
    public static Vector labels(Displayable screen) {
        Vector labels = new Vector();
        // getCommands is reached because this helper lies in the lcdui package.
        Vector commands = screen.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            labels.addElement(((Command) commands.elementAt(i)).getLabel());
        }
        return labels;
    }

    /** The command with this label that the screen shows, or null. */
    public static Command command(Displayable screen, String label) {
        Vector commands = screen.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            // The first command with an equal label is returned.
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                return (Command) commands.elementAt(i);
            }
        }
        return null;
    }

    /** Chooses a command of the screen, as the user does from its menu. */
    public static void choose(Displayable screen, Command command) {
        // The listener runs directly on the calling thread.
        screen.getCommandListener().commandAction(command, screen);
    }

    /** Presses the key of a game action on a canvas. */
    public static void press(Canvas canvas, int gameAction) {
        // keyPressed is protected; the package of this class is what lets it be called.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    /** Puts the pointer down on a canvas, moves it, and lifts it; a tap when both points are the same. */
    public static void drag(Canvas canvas, int x, int y, int toX, int toY) {
        // A drag event is always sent, even for a tap, with the same point given twice.
        canvas.pointerPressed(x, y);
        canvas.pointerDragged(toX, toY);
        canvas.pointerReleased(toX, toY);
    }
}
