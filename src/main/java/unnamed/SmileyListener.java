/*
 * Listens on the smiley picker opened by a MessageComposer. A chosen index inserts the matching
 * emoticon text at the composer's caret. Any command returns to the composer, except the picker's
 * select command, which makes the latest picker report its current index back here.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class SmileyListener
    implements CommandListener, IndexListener {
  private final MessageComposer composer;

  SmileyListener(MessageComposer composer) {
    this.composer = composer;
  }

  /**
   * Indexes follow the order in which MessageComposer added the images, and any other index leaves
   * the text empty. Text that would push the box past its maximum size is not inserted: with 298
   * of 300 characters used, ":-) " adds 4 and is refused.
   */
  public final void itemSelected(int index) {
    TextBox box = this.composer;
    String text = "";
    switch (index) {
      case 0:
        text = ":-) ";
        break;
      case 1:
        text = ":-D ";
        break;
      case 2:
        text = ":-( ";
        break;
      case 3:
        text = ";-) ";
        break;
      case 4:
        text = ":-P ";
        break;
      case 5:
        text = ":\'( ";
        break;
      case 6:
        text = ":-$ ";
        break;
      case 7:
        text = ":@ ";
        break;
      case 8:
        text = ":-O ";
    }

    boolean tooLong = false;
    if (box.getString().length() + text.length() > box.getMaxSize()) {
      tooLong = true;
    } else {
      box.insert(text, box.getCaretPosition());
    }

    IMLoader.setCurrent(this.composer);
    if (tooLong) {
      IMLoader.showAlert(Strings.get(Strings.ERROR),
                               Strings.format(Strings.TEXT_TOO_LONG, "140"), null,
                               AlertType.ERROR, IMLoader.alertTimeout, this.composer);
    }
  }

  public final void commandAction(Command command, Displayable displayable) {
    // The static picker instance is the one constructed most recently, which is the picker that
    // MessageComposer just opened.
    if (command == SmileyPicker.SELECT_COMMAND) {
      SmileyPicker.getInstance().notifyListeners();
    } else {
      IMLoader.setCurrent(this.composer);
    }
  }
}
