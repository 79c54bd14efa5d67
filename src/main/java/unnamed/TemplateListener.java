/*
 * Listens on the templates menu opened by a MessageComposer and inserts the chosen template
 * sentence at the composer's caret. Its back command returns to the composer, and its select
 * command is passed to the menu as a FIRE key press.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class TemplateListener
    implements CommandListener, IndexListener {
  private final MessageComposer composer;

  TemplateListener(MessageComposer composer) {
    this.composer = composer;
  }

  /**
   * The index order matches the items added in MessageComposer, and any other index inserts
   * nothing. Text that would exceed the box's maximum size is refused with an alert. The third
   * template is 41 characters, so it fits only while 259 or fewer of 300 characters are used.
   */
  public final void itemSelected(int index) {
    TextBox box = this.composer;
    String text = "";
    switch (index) {
      case 0:
        text = "Hello! How are you? ";
        break;
      case 1:
        text = "Bye! See you later. ";
        break;
      case 2:
        text = "Excuse me, I\'m busy now. Call you later. ";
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
    if (command == MessageComposer.getBackCommand(this.composer)) {
      IMLoader.setCurrent(this.composer);
    } else if (command == MessageComposer.getSelectCommand(this.composer)) {
      // Selection goes through the menu's own key handling, using the device key code for FIRE.
      MessageComposer.getTemplates(this.composer).keyPressed(MessageComposer.getTemplates(this.composer).getKeyCode(Canvas.FIRE));
    }

  }
}
