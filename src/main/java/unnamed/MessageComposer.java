/*
 * Text box for writing a message to one contact, with commands to send, go back, insert a smiley
 * or insert a canned template. The smiley and template commands build a fresh picker screen on
 * each use and attach listener objects that hold this composer. Those listeners insert text at the
 * caret and return here, reaching the shared back and select commands and the templates menu
 * through the static accessors. Sending reads the text through getMessageText, which trims it,
 * expands tabs and may turn paragraph separators into newlines, then returns to the parent screen.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MessageComposer
    extends TextBox
    implements CommandListener {

  private Command sendCommand;
  private Command closeCommand;
  private Command smileyCommand;
  private Command templateCommand;
  private Command backCommand;
  private Command selectCommand;
  protected Displayable parent;
  protected Contact contact;
  private MenuCanvas templatesBox;
  /**
   * UTF-8 bytes of the separator, which getMessageText compares one at a time against the message
   * bytes.
   */
  private static final int[] paragraphSeparator = new int[] {
      226, 128, 169}; // \u2029

  /**
   * Registers the four commands shown on the text box; back and select are kept for the picker
   * screens opened from commandAction. size is the text box's maximum length in characters.
   */
  protected MessageComposer(Displayable parent, Contact rcpt, String title,
                            int size) {
    super(title, "", size, TextField.ANY);
    this.parent = parent;
    this.contact = rcpt;
    this.sendCommand = new Command(
        Strings.get(Strings.SEND), IMLoader.okCommandType, 10);
    this.closeCommand = new Command(
        Strings.get(Strings.BACK), IMLoader.backCommandType, 20);
    this.smileyCommand = new Command(
        Strings.get(Strings.SMILEYS), IMLoader.okCommandType, 30);
    this.templateCommand = new Command(
        Strings.get(Strings.TEMPLATES), IMLoader.okCommandType, 40);
    this.backCommand = new Command(
        Strings.get(Strings.BACK), IMLoader.backCommandType, 10);
    this.selectCommand = new Command("Select", IMLoader.okCommandType, 1);

    this.addCommand(sendCommand);
    this.addCommand(closeCommand);
    this.addCommand(smileyCommand);
    this.addCommand(templateCommand);

    this.setCommandListener(this);
  }

  public MessageComposer(Displayable parent, Contact rcpt) {
    this(parent, rcpt, Strings.get(Strings.MESSAGE));
  }

  private MessageComposer(Displayable parent, Contact rcpt, String title) {
    // The default maximum is 0x012C, that is 300 characters.
    this(parent, rcpt, title, 0x012C);
  }

  public void commandAction(Command c, Displayable d) {
    if (c == sendCommand) {
      // Send message to receiver
      this.send();

    } else if (c == closeCommand) {
      IMLoader.setCurrent(this.parent);

    } else if (c == smileyCommand) {
      // A new picker is built on each use, and its constructor makes it the instance that
      // SmileyPicker.getInstance returns, which SmileyListener relies on for its select command.
      // The order of the images fixes the index mapping in SmileyListener.itemSelected.
      SmileyPicker smileys = new SmileyPicker("", 25);
      smileys.setColumns(3);
      smileys.updateRows(3);
      smileys.addImage(IconCache.getImage("smiley_amused"));
      smileys.addImage(IconCache.getImage("smiley_laughing"));
      smileys.addImage(IconCache.getImage("smiley_sad"));
      smileys.addImage(IconCache.getImage("smiley_wink"));
      smileys.addImage(IconCache.getImage("smiley_tongueout"));
      smileys.addImage(IconCache.getImage("smiley_crying"));
      smileys.addImage(IconCache.getImage("smiley_ablush"));
      smileys.addImage(IconCache.getImage("smiley_wicked"));
      smileys.addImage(IconCache.getImage("smiley_surprised"));
      smileys.addCommand(this.backCommand);
      // Separate listener objects receive the commands and the selected indexes; both act on this
      // composer.
      smileys.setCommandListener(new SmileyListener(this));
      smileys.addListener(new SmileyListener(this));
      IMLoader.setCurrent(smileys);

    } else if (c == templateCommand) {
      this.templatesBox = new MenuCanvas(Strings.get(Strings.TEMPLATES),
                                         5);
      templatesBox.updateVisibleRows();
      // The item order must match the index switch in TemplateListener.itemSelected.
      templatesBox.addItem("Hello", "Hello! How are you? ", null, null, false);
      templatesBox.addItem("Bye", "Bye! See you later. ", null, null, false);
      templatesBox.addItem("I'm busy",
                           "Excuse me, I'm busy now. Call you later. ", null,
                           null, false);
      templatesBox.addCommand(this.backCommand);
      templatesBox.addCommand(this.selectCommand);
      templatesBox.setCommandListener(new TemplateListener(this));
      templatesBox.addListener(new TemplateListener(this));
      IMLoader.setCurrent(templatesBox);
    }
  }

  /**
   * Returns the trimmed text with each tab as four spaces and, when convertLineBreaks is on, each
   * paragraph separator replaced by a newline. If the conversion throws, it shows an error alert
   * over this box and returns null.
   */
  protected final String getMessageText() {
    String text = this.getString().trim();
    // Switch tabs in our current messaging system to spaces
    text = IMLoader.replaceAll(text, "\t", "    ");

    if (IMLoader.convertLineBreaks) {
      try {
        StringBuffer out = new StringBuffer();
        byte b[];
        try {
          b = text.getBytes("UTF-8");
        } catch (Exception e) {
          b = text.getBytes();
        }
        // replace UTF-8 encoded paragraph separators with new lines
        int b_cnt = 0;
        int t_cnt = 0;
        int c_cnt = 0;
        while (b_cnt < b.length) {
          if ((0xFF & b[b_cnt]) == paragraphSeparator[t_cnt]) {
            b_cnt++;
            t_cnt++;
            if (t_cnt == 3) { // found unicode utf-8 new line \u2029
              out.append("\n");
              c_cnt++;
              t_cnt = 0;
            }
            continue;
          }
          // step over all the bytes of this character, and those of a separator begun but not matched
          char c = text.charAt(c_cnt);
          // The byte width is 1 below 0x80, 2 below 0x800 or for a surrogate (so a pair totals 4),
          // and 3 otherwise. Subtracting t_cnt accounts for leading bytes already consumed by a
          // partial match, as with U+2028, whose first two bytes match the separator.
          b_cnt += (c < 0x80 ? 1 : c < 0x800 || (c >= 0xD800 && c <= 0xDFFF) ? 2 : 3) - t_cnt;
          t_cnt = 0;
          out.append(text.substring(c_cnt, c_cnt + 1));
          c_cnt++;
        }
        text = out.toString();
      } catch (Exception e) {
        IMLoader.showAlert("Error", "The message contains invalid symbols", null,
                   AlertType.ERROR, IMLoader.alertTimeout, this);
        return null;
      }
    }

    return text;
  }

  /**
   * Get the message and send it to the destination
   */
  protected void send() {
    // Get the message text
    String msgText = getMessageText();
    // Empty or failed text just returns to the parent and leaves the box content as it is.
    if (msgText == null || msgText.equals("")) {
      IMLoader.setCurrent(this.parent);
      return;
    }

    // The message is shown, stored and sent only when a chat with this contact is open. The box is
    // cleared afterwards in either case.
    IMLoader.setCurrent(this.parent);

    // Look up the chat with this contact
    ChatCanvas screen = IMLoader.getChatManager().getChat(this.contact);
    // Check if there is a chat opened with this contact
    if (screen != null) {
      // Add the text to the canvas
      screen.postMessage((byte) 2, msgText);
      // Write the text to backlog
      IMLoader.getHistoryManager().storeMessage(this.contact,
                     (byte) 2, msgText);
      // Pass the message on for sending
      IMLoader.getAccountManager().sendMessage(this.contact, msgText, null, null);
    }

    // Clean the text box after the message is accepted to send
    this.setString("");
  }

  /**
   * These static accessors let SmileyListener and TemplateListener compare commands and reach the
   * templates menu of a given composer.
   */
  static Command getBackCommand(MessageComposer composer) {
    return composer.backCommand;
  }

  static Command getSelectCommand(MessageComposer composer) {
    return composer.selectCommand;
  }

  static MenuCanvas getTemplates(MessageComposer composer) {
    return composer.templatesBox;
  }
}
