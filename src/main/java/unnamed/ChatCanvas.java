/*
 * Shows one contact's conversation on an MIDP Canvas. addMessage prefixes the sender and passes
 * each text line through TextFilter.filterLine. It then wraps the text into rows that fit the
 * screen width and stores them in lines. paint draws those rows from messageY downward, swapping
 * emoticon sequences for icons, then draws the header, the bottom banner and a scroll thumb over
 * them. Keys and pointer gestures move messageY by lineHeight and dispatch commands, using drawY
 * from the last paint to detect the bottom. showNotify and hideNotify start and stop a one-second
 * timer holding a ChatBlinkTask.
 */
package unnamed;

import core.IMLoader;
import core.TextFilter;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor registers this instance as its own listener, so every command added here, plus
 * keys and taps that call it directly, goes through commandAction.
 */
public final class ChatCanvas extends Canvas implements CommandListener {
    /**
     * Source of the login, transport and status shown in the header; also handed to the composer,
     * history form and chat manager.
     */
    private Contact contact = null;

    /**
     * Y at which the first stored row is drawn. It starts just below the header and is lowered by
     * one lineHeight per scroll step or per overflowing new row.
     */
    private int messageY;
    /**
     * After each paint, holds the y just below the last drawn row. keyPressed compares it with the
     * screen bottom to tell whether anything is left to scroll into view.
     */
    private int drawY;
    /**
     * Read once in the constructor; all layout and wrapping uses these cached sizes.
     */
    private int canvasHeight;
    private int canvasWidth;

    /**
     * One String per display row, already wrapped. A message's first row starts with "<sender>: "
     * or "[sender]: ".
     */
    private Vector lines;

    private Font font;
    /**
     * Row pitch for text rows; at least one pixel taller than an emoticon icon whenever the font
     * is shorter than the icon.
     */
    protected int lineHeight;

    private Command sendCommand;
    private Command contactsCommand;
    private Command activeChatsCommand;
    private Command historyCommand;
    private Command closeChatCommand;

    /**
     * Width charged for each emoticon by measureWidth, so wrapping leaves room for the icon
     * instead of its characters.
     */
    private int smileyWidth = 0;

    /**
     * True between showNotify and hideNotify; the unread icon is only drawn while set.
     */
    private boolean visible = false;

    /**
     * Recreated on every showNotify, because a cancelled java.util.Timer cannot take new tasks.
     */
    private Timer timer = new Timer();

    private int pointerX;
    private int pointerY;
    /**
     * Bit set: 1 set on press, 4 vertical scroll step, 8 rightward swipe, 2 leftward swipe, 16
     * near-still tap. pointerReleased acts on 16, 8 and 2.
     */
    private byte gestureFlags;

    /**
     * Height of the area above the message rows: avatar height (or font height without avatars)
     * plus the chat-switch arrow image plus one.
     */
    private int headerHeight;
    /**
     * Row index chosen during paint for the scroll thumb; it is only valid after a paint.
     */
    private int firstVisibleLine;

    /**
     * Refreshed from Notices in paint and showNotify, so a banner appearing later is picked up on
     * the next repaint.
     */
    private Banner notice = Notices.getBanner();

    public ChatCanvas(Contact c) {
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Example: a 13 px font with 15 px icons gives 16; a 17 px font gives 17.
        lineHeight = font.getHeight() < IconCache.getImage("smiley_amused").getHeight() ? IconCache.getImage("smiley_amused").getHeight() + 1 : font.getHeight();

        // Reserves space for the header whether or not the arrow row is drawn, so message rows
        // never start under the header.
        headerHeight = Config.isAvatarsShown() ? IconCache.getDefaultAvatar().getHeight() + ChatManager.getInstance().dialogLeftImage.getHeight() + 1
                                : font.getHeight() + ChatManager.getInstance().dialogLeftImage.getHeight() + 1;

        // One pixel of gap below the header before the first row.
        messageY = headerHeight + 1;
        drawY = 0;

        canvasHeight = getHeight();
        canvasWidth = getWidth();

        smileyWidth = IconCache.getImage("smiley_amused").getWidth();

        lines = new Vector();

        contact = c;

        // In MIDP a lower priority number ranks higher, so Send (10) is preferred and Active chats
        // (50) is least preferred.
        sendCommand = new Command(Strings.get(Strings.SEND), IMLoader.screenCommandType, 10);
        contactsCommand = new Command(Strings.get(Strings.CONTACTS), IMLoader.backCommandType, 20);
        activeChatsCommand = new Command(Strings.get(Strings.ACTIVE_CHATS), IMLoader.screenCommandType, 50);
        historyCommand = new Command(Strings.get(Strings.HISTORY), IMLoader.screenCommandType, 40);
        closeChatCommand = new Command(Strings.get(Strings.CLOSE_CHAT), Command.EXIT, 30);

        addCommand(sendCommand);
        addCommand(contactsCommand);
        addCommand(activeChatsCommand);
        addCommand(historyCommand);
        addCommand(closeChatCommand);
        setCommandListener(this);
    }

    /**
     * Draws rows first and the header last, so rows scrolled above the top are hidden under the
     * white header fill. Any exception in the row loop ends row drawing but the header, banner and
     * indicator are still drawn.
     */
    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setFont(font);
        // drawY walks down from messageY as each row is drawn; its final value feeds keyPressed.
        drawY = messageY;

        try {
            int x = 5;

            boolean hasSmiley = false;
            String myNick = Strings.get(Strings.SELF_NAME);

            boolean isMeMessage = false;
            boolean isSystem = false;
            boolean isOwnMessage = false;

            Image smiley = null;

            String string = null;

            int n = lines.size();
            // Reset each paint and set again in the row loop below.
            firstVisibleLine = 0;
            for (int i = 0; i < n; ++i) {
                string = (String) lines.elementAt(i);
                x = 5;

                isMeMessage = false;
                isSystem = false;

                isOwnMessage = false;

                // "[" marks rows built for direction 3. Rows from other messages start with "<";
                // continuation rows usually match neither.
                if (string.startsWith("[")) {
                    isMeMessage = true;
                } else if (string.startsWith("<")) {
                    isSystem = true;
                }

                // Example: with self name "me", a row "<me>: hi" has "<me>" as its first four
                // characters and is drawn in blue instead of red.
                if (myNick.length() + 2 < string.length() && string.substring(0, myNick.length() + 2).equals("<" + myNick + ">")) {
                    isOwnMessage = true;
                }

                // Bracketed rows are drawn grey in one call, with no emoticon processing.
                if (isMeMessage) {
                    g.setColor(0xCBCACF);
                    g.drawString(string, 5, drawY, Graphics.TOP | Graphics.LEFT);
                    drawY += lineHeight;
                } else {
                    if (isSystem) {
                        String toSkip = ">:";

                        g.setColor(0x000000);
                        g.drawChar('<', x, drawY, Graphics.TOP | Graphics.LEFT);
                        x += font.charWidth('<');

                        if (isOwnMessage) {
                            g.setColor(0x3C67F5);
                        } else {
                            g.setColor(0xFF0000);
                        }

                        // Example: "<bob>: hi" gives l = 4, so "bob" is drawn coloured between a
                        // black "<" and a black ">:".
                        int l = string.indexOf(toSkip);
                        if (l < 0) {
                            l = string.length() - 1;
                        }

                        String tempString = string.substring(1, l);

                        g.drawString(tempString, x, drawY, Graphics.TOP | Graphics.LEFT);
                        x += font.charsWidth(tempString.toCharArray(), 0, tempString.length());

                        g.setColor(0x000000);
                        g.drawString(toSkip, x, drawY, Graphics.TOP | Graphics.LEFT);
                        x += font.charsWidth(toSkip.toCharArray(), 0, toSkip.length());

                        // Skips past ">:". If nothing follows, string is left whole and the
                        // following draw uses the full row.
                        l += 2;
                        if (l < string.length()) {
                            string = string.substring(l);
                        }
                    }

                    // Rows with an emoticon are drawn piece by piece in the loop below instead.
                    // Rows more than one line above the top are not drawn at all.
                    if (hasSmiley(string) || drawY < 0 - lineHeight) {
                    } else {
                        g.drawString(string, x, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                    // Example "a:b :)": the first pass finds ":b", matches nothing and draws "a".
                    // The next pass draws ":". The third finds ":)", draws "b " and the icon, and
                    // leaves "", which the tail draw then writes.
                    while (hasSmiley(string)) {
                        hasSmiley = true;
                        smiley = null;

                        // Takes the earliest ':' or ';', using the string length when either is
                        // absent.
                        int p = string.indexOf(":");
                        if (p < 0) {
                            p = string.length();
                        }
                        int q = string.indexOf(";");
                        if (q < 0) {
                            q = string.length();
                        }

                        p = Math.min(p, q);

                        // Each branch tests a different second character or a hyphen form, so the
                        // order of the tests does not change which icon wins.
                        int localSkipLen = 0;
                        String smileyCandidate = string.substring(p);
                        if (smileyCandidate.startsWith(":)")) {
                            smiley = IconCache.getImage("smiley_amused");
                            localSkipLen = 2;
                        } else if (smileyCandidate.startsWith(":-)")) {
                            smiley = IconCache.getImage("smiley_amused");
                            localSkipLen = 3;
                        } else if (smileyCandidate.startsWith(":(")) {
                            smiley = IconCache.getImage("smiley_sad");
                            localSkipLen = 2;
                        } else if (smileyCandidate.startsWith(":-(")) {
                            smiley = IconCache.getImage("smiley_sad");
                            localSkipLen = 3;
                        } else if (smileyCandidate.startsWith(":$")) {
                            smiley = IconCache.getImage("smiley_ablush");
                            localSkipLen = 2;
                        } else if (smileyCandidate.startsWith(":-$")) {
                            smiley = IconCache.getImage("smiley_ablush");
                            localSkipLen = 3;
                        } else if (smileyCandidate.startsWith(":@")) {
                            smiley = IconCache.getImage("smiley_wicked");
                            localSkipLen = 2;
                        } else if (smileyCandidate.startsWith(":D")) {
                            smiley = IconCache.getImage("smiley_laughing");
                            localSkipLen = 2;
                        } else if (smileyCandidate.startsWith(":-D")) {
                            smiley = IconCache.getImage("smiley_laughing");
                            localSkipLen = 3;
                        } else if (smileyCandidate.startsWith(":P") || smileyCandidate.startsWith(":p")) {
                            smiley = IconCache.getImage("smiley_tongueout");
                            localSkipLen = 2;
                        } else if (smileyCandidate.startsWith(":-P") || smileyCandidate.startsWith(":-p")) {
                            smiley = IconCache.getImage("smiley_tongueout");
                            localSkipLen = 3;
                        } else if (smileyCandidate.startsWith(":O") || smileyCandidate.startsWith(":o")) {
                            smiley = IconCache.getImage("smiley_surprised");
                            localSkipLen = 2;
                        } else if (smileyCandidate.startsWith(":-O") || smileyCandidate.startsWith(":-o")) {
                            smiley = IconCache.getImage("smiley_surprised");
                            localSkipLen = 3;
                        } else if (smileyCandidate.startsWith(":\'(")) {
                            smiley = IconCache.getImage("smiley_crying");
                            localSkipLen = 3;
                        } else if (smileyCandidate.startsWith(";)")) {
                            smiley = IconCache.getImage("smiley_wink");
                            localSkipLen = 2;
                        } else if (smileyCandidate.startsWith(";-)")) {
                            smiley = IconCache.getImage("smiley_wink");
                            localSkipLen = 3;
                        }

                        // Draws the text before the emoticon, then the icon, and keeps only what
                        // follows the matched sequence.
                        if (smiley != null) {
                            String preSmiley = string.substring(0, p);

                            g.drawString(preSmiley, x, drawY, Graphics.TOP | Graphics.LEFT);
                            x += font.charsWidth(preSmiley.toCharArray(), 0, preSmiley.length());

                            g.drawImage(smiley, x, drawY, Graphics.TOP | Graphics.LEFT);
                            x += smiley.getWidth();

                            string = string.substring(p + localSkipLen);
                        } else {
                            // No match at p: only the first character of the remaining text is
                            // drawn and dropped, so the scan advances one character per pass until
                            // the unmatched ':' or ';' is consumed.
                            smileyCandidate = string.substring(0, 1);
                            g.drawString(smileyCandidate, x, drawY, Graphics.TOP | Graphics.LEFT);
                            x += font.charsWidth(smileyCandidate.toCharArray(), 0, smileyCandidate.length());

                            string = string.substring(1);
                        }
                        // When no emoticon remains, the rest of the text is drawn after the last
                        // icon.
                        if (!hasSmiley(string)) {
                            g.drawString(string, x, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // hasSmiley is declared outside the row loop and never reset. Once one row had
                    // an emoticon, that row and every later row advance by icon height plus one
                    // instead of lineHeight.
                    drawY += hasSmiley ? IconCache.getImage("smiley_amused").getHeight() + 1 : lineHeight;

                    // Records the index of the first row whose bottom lies below y = 0, i.e. the
                    // first row at least partly on screen.
                    if (drawY > 0) {
                        if (firstVisibleLine == 0) {
                            firstVisibleLine = i;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Blanks the header band, covering any rows drawn into it.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, canvasWidth, headerHeight + 2);

        int startX = 1;
        int startY = 0;

        // The transport icon goes at the right edge and the status icon at the left. Both are
        // vertically centred on startY, which is half the avatar height or half the taller icon.
        Image transportImage = IconCache.getTransportIcon(contact.getTr());
        Image statusImage = IconCache.getStatusIcon(contact.getStatus());

        // With avatars shown, the avatar pushes the status icon and login to its right.
        if (Config.isAvatarsShown()) {
            Image avatar = contact.getAvatar();
            g.drawImage(avatar, startX, 0, Graphics.TOP | Graphics.LEFT);

            startX += avatar.getWidth();
            startY += (avatar.getHeight()) / 2;
        } else {
            startY += (Math.max(transportImage.getHeight(), statusImage.getHeight())) / 2;
        }

        // y of the line separating the header from the messages
        int separatorY = startY + startY;

        g.setColor(0x000000);

        // separatorY, twice startY, is the height of the avatar or icon row; the separator line
        // sits one pixel below it.
        g.drawImage(transportImage, canvasWidth - transportImage.getWidth(), startY, Graphics.VCENTER | Graphics.LEFT);
        g.drawImage(statusImage, startX, startY, Graphics.VCENTER | Graphics.LEFT);

        startX += statusImage.getWidth();

        Font headerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(headerFont);
        // The login is cut to fit between the status icon and the transport icon, and centred on
        // startY.
        g.drawString(DeviceInfo.fitText(headerFont, contact.getLogin(), canvasWidth - transportImage.getWidth() - startX), startX, startY - g.getFont().getHeight() / 2,
                Graphics.TOP | Graphics.LEFT);

        // With several chats open, the left and right arrow images are drawn under the header with
        // a line between them at their mid-height. separatorY moves down by the arrow height so
        // the scroll track starts below them.
        if (ChatManager.getInstance().hasMultipleOpen()) {
            g.drawImage(ChatManager.getInstance().dialogLeftImage, 1, separatorY + 1, Graphics.TOP | Graphics.LEFT);
            g.drawImage(ChatManager.getInstance().dialogRightImage, canvasWidth - 5, separatorY + 1, Graphics.TOP | Graphics.LEFT);

            int h = ChatManager.getInstance().dialogLeftImage.getHeight();
            g.drawLine(7, separatorY + h / 2 + 1, canvasWidth - 8, separatorY + h / 2 + 1);
            separatorY += ChatManager.getInstance().dialogLeftImage.getHeight();
        } else {
            g.drawLine(1, separatorY + 1, canvasWidth - 1, separatorY + 1);
        }

        // The banner image is centred in the bottom band. A two-pixel orange frame marks it as
        // visible, which makes FIRE and taps in that band open its URL.
        notice = Notices.getBanner();
        if (notice != null) {
            g.drawImage(notice.getImage(), canvasWidth / 2, canvasHeight - notice.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            if (notice.isVisible()) {
                g.setColor(0xFC8800);
                g.drawLine(0, canvasHeight - 1, canvasWidth, canvasHeight - 1);
                g.drawLine(0, canvasHeight - 2, canvasWidth, canvasHeight - 2);

                g.drawLine(0, canvasHeight - notice.getHeight(), canvasWidth, canvasHeight - notice.getHeight());
                g.drawLine(0, canvasHeight - notice.getHeight() + 1, canvasWidth, canvasHeight - notice.getHeight() + 1);

                g.drawLine(0, canvasHeight - notice.getHeight(), 0, canvasHeight);
                g.drawLine(1, canvasHeight - notice.getHeight(), 1, canvasHeight);

                g.drawLine(canvasWidth - 1, canvasHeight - notice.getHeight(), canvasWidth - 1, canvasHeight);
                g.drawLine(canvasWidth - 2, canvasHeight - notice.getHeight(), canvasWidth - 2, canvasHeight);
            }
        }

        // The unread icon sits at the top right, over the transport icon, only while this screen
        // is shown.
        if (visible) {
            if (ChatManager.getInstance().hasUnreadFlag()) {
                g.drawImage(IconCache.getUnreadMessageIcon(), canvasWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
            }
        }

        // Pixel span for the scroll track: from the separator to the bottom, minus the banner. n
        // is how many header-font rows fit in it.
        int viewIndicatorHeight = canvasHeight - separatorY;
        if (notice != null) {
            viewIndicatorHeight -= notice.getHeight();
        }
        int n = viewIndicatorHeight / headerFont.getHeight();

        // No thumb is drawn while every stored row fits the track.
        if (lines == null || lines.size() < n) {
            return;
        }

        // which quarter of the history is in view
        int quarter = 0;
        // Example: 100 rows, n = 10, firstVisibleLine = 40 gives midpoint 45. That is past 25 but
        // not past 50, so quarter = 1.
        if (firstVisibleLine + n / 2 > lines.size() / 4) {
            quarter = 1;
        }
        if (firstVisibleLine + n / 2 > lines.size() / 2) {
            quarter = 2;
        }
        if (firstVisibleLine + n / 2 > lines.size() * 3 / 4) {
            quarter = 3;
        }
        // Continuing the example with a 200 px track: k = 200 * (40 + 1*10/3) / 100 = 200 * 43 /
        // 100 = 86.
        int k = viewIndicatorHeight * (firstVisibleLine + quarter * n / 3) / lines.size();

        // The division happens before the multiply, so 198 px over 100 rows gives 1*4 = 4. Values
        // under 4 are raised to 4. A thumb taller than half the track skips the indicator
        // entirely.
        int h = (viewIndicatorHeight - 2) / lines.size() * 4;
        if (h < 4) {
            h = 4;
        } else if (h > viewIndicatorHeight / 2) {
            return;
        }

        // When the last rows are in view, the thumb is pinned to the bottom of the track.
        if (firstVisibleLine + n >= lines.size()) {
            k = viewIndicatorHeight - h;
        }

        g.setColor(0x000000);

        // The track ends two pixels above the screen bottom, or above the banner.
        n = canvasHeight - 2;
        if (notice != null) {
            n -= notice.getHeight();
        }
        g.drawLine(2, separatorY + 2, 2, n);
        g.drawRect(1, separatorY + 2 + k, 2, h);
    }

    /**
     * Showing the chat clears its unread mark and hides the banner frame. It restarts the
     * repeating timer task after a one-second delay, then every second.
     */
    protected final void showNotify() {
        if (IMLoader.getChatManager().hasUnreadFrom(contact)) {
            IMLoader.getChatManager().markRead(contact);
        }
        visible = true;
        if ((notice = Notices.getBanner()) != null) {
            notice.setVisible(false);
        }

        // Cancels the previous timer first so at most one task from this canvas keeps running.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new ChatBlinkTask(this), 1000, 1000);
    }

    /**
     * Stops the timer task while the screen is hidden. The catch absorbs the null timer left by an
     * earlier hideNotify.
     */
    protected final void hideNotify() {
        visible = false;
        try {
            timer.cancel();
            timer = null;
        } catch (Exception e) {
        }
    }

    /**
     * Uses the default sender that addMessage derives from dir.
     */
    public final void postMessage(byte dir, String msg) {
        addMessage(dir, msg, null);
    }

    /**
     * Turns one message into display rows. It trims it and turns tabs into spaces, filters each
     * line, then prefixes the sender. It splits the text into wrapLine chunks and packs them into
     * rows until the pixel budget runs low. Each row is appended to lines, and the view is
     * scrolled to keep new rows visible.
     */
    public final void addMessage(byte dir, String msg, String from) {
        int lineWidth = canvasWidth - 5;

        // dir 2 defaults to the self name; any other direction defaults to the contact's login.
        if (from == null) {
            from = (dir == 2) ? Strings.get(Strings.SELF_NAME) : contact.getLogin();
        }

        String remembered = "";
        String line = "";

        // Trimming also removes leading newlines, which the split loop below relies on.
        msg = msg.trim();
        msg = msg.replace('\t', ' ');

        if (msg != null) {
            StringBuffer sb = new StringBuffer();
            String endl = "\n";
            // A trailing newline makes the last line end like the others, so one split loop
            // handles them all.
            msg = new StringBuffer().append(msg).append(endl).toString();
            int p = 0;
            while (p < msg.length() - 1) {
                int q = msg.length();
                int i = msg.indexOf(endl, p);
                // msg has no leading newline, so i > 0 means another newline was found. Otherwise
                // q stays at the end of msg.
                if (i > 0) {
                    q = i;
                }
                sb.append(TextFilter.filterLine(msg.substring(p, q)));
                sb.append("\n");
                p = q + endl.length();
            }

            // Trimming drops the newline added after the last line.
            msg = sb.toString().trim();
        }

        // dir 3 builds "[from]: text", drawn grey by paint. Every other direction builds "<from>:
        // text", drawn with a coloured name.
        if (dir == 3) {
            msg = new StringBuffer().append("[").append(from).append("]: ").append(msg).toString();
        } else {
            msg = new StringBuffer().append("<").append(from).append(">: ").append(msg).toString();
        }

        // Each pass of this loop builds exactly one row, starting from a full budget of
        // canvasWidth - 5 pixels.
        int pos = 0;
        while (pos < msg.length()) {

            int lineLen = lineWidth;
            remembered = "";

            // Chunks are added while more than 17 px remain. A chunk too wide for a partly filled
            // row comes back as "", which ends the row so the word starts the next one.
            while (lineLen > 17 && pos < msg.length()) {
                remembered = msg.substring(pos, msg.length());

                remembered = wrapLine(remembered, lineLen);

                // pos moves by the chunk as wrapLine returned it, before any substitution, so
                // substitution only changes what is displayed.
                pos += remembered.length();

                // For the transport equal to mySpaceKey, a whole chunk such as "*HAPPY* " becomes
                // an emoticon that paint can turn into an icon. wrapLine appends a space, so a
                // token at the very end of the message also matches.
                if (contact.getTr() == AccountManager.mySpaceKey.charValue()) {
                    if (remembered.equals("*HAPPY* ")) {
                        remembered = ":) ";
                    } else {
                        if (remembered.equals("*BIGSMILE* ")) {
                            remembered = ":D ";
                        } else {
                            if (remembered.equals("*DEVIL* ")) {
                                remembered = ":@ ";
                            } else {
                                if (remembered.equals("*GROWL* ")) {
                                    remembered = ":@ ";
                                } else {
                                    if (remembered.equals("*MAD* ")) {
                                        remembered = ":@ ";
                                    } else {
                                        if (remembered.equals("*SIDEFROWN* ")) {
                                            remembered = ":\'( ";
                                        } else {
                                            if (remembered.equals("*UPSET* ")) {
                                                remembered = ":( ";
                                            } else {
                                                if (remembered.equals("*WARRIED* ")) {
                                                    remembered = ":( ";
                                                } else {
                                                    if (remembered.equals("*SCARED* ")) {
                                                        remembered = ":-O ";
                                                    } else {
                                                        if (remembered.equals("*MESSED* ")) {
                                                            remembered = ":-P ";
                                                        } else {
                                                            if (remembered.equals("*TONGUE* ")) {
                                                                remembered = ":-P ";
                                                            } else {
                                                                if (remembered.equals("*PIRATE* ")) {
                                                                    remembered = ";) ";
                                                                } else {
                                                                    if (remembered.equals("*WINK* ")) {
                                                                        remembered = ";) ";
                                                                    } else {
                                                                        if (remembered.equals("*FRAZZLED* ")) {
                                                                            remembered = ":$ ";
                                                                        } else {
                                                                            if (remembered.equals("*GOOGLES* ")) {
                                                                                remembered = ":$ ";
                                                                            } else {
                                                                                if (remembered.equals("*SMIRK* ")) {
                                                                                    remembered = ":$ ";
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Chunks keep their break characters, so joining them rebuilds the original text
                // of the row.
                line = new StringBuffer().append(line).append(remembered).toString();

                // Chunks containing emoticons are measured with icon widths so the budget matches
                // what paint draws.
                if (!hasSmiley(remembered)) {
                    lineLen -= font.stringWidth(remembered);
                } else {
                    lineLen -= measureWidth(remembered, font);
                }

                // A chunk ending in a newline forces a row break, just like an empty chunk.
                if (remembered.endsWith("\n") || remembered.equals("")) {
                    break;
                }
            }

            // Each finished row is stored even when it holds a single chunk.
            lines.addElement(line);
            // Example: canvasHeight 320 and lineHeight 16 allow 18 rows. From the 19th row on,
            // each new row lowers messageY one line so the newest stays visible.
            if (lines.size() > canvasHeight / lineHeight - 2) {
                messageY -= lineHeight;
            }
            line = "";
        }
        repaint();
    }

    /**
     * Returns the next chunk of s: the text up to and including the earliest break character, or
     * "" or a hard-cut prefix when that text is wider than allowedLen.
     */
    private String wrapLine(String s, int allowedLen) {

        String remembered = "";

        int lineWidth = canvasWidth - 5;
        // The appended space guarantees a break position even when s has no break character.
        s = new StringBuffer().append(s).append(' ').toString();

        int wrapPos = 0;

        // Starts from the first space. If that space is at index 0, wrapPos stays 0 and the chunk
        // is that single space.
        if ((s.indexOf(' ') > 0) && (s.indexOf(' ') != -1)) {
            wrapPos = s.indexOf(' ');
        }
        // Each test below lowers wrapPos to an earlier break character. Example: "hello, world"
        // ends at the comma, so the chunk is "hello,".
        if ((s.indexOf('\n') < wrapPos) && (s.indexOf('\n') != -1)) {
            wrapPos = s.indexOf('\n');
        }
        if ((s.indexOf(',') < wrapPos) && (s.indexOf(',') != -1)) {
            wrapPos = s.indexOf(',');
        }
        if ((s.indexOf('.') < wrapPos) && (s.indexOf('.') != -1)) {
            wrapPos = s.indexOf('.');
        }
        if ((s.indexOf('?') < wrapPos) && (s.indexOf('?') != -1)) {
            wrapPos = s.indexOf('?');
        }
        if ((s.indexOf('!') < wrapPos) && (s.indexOf('!') != -1)) {
            wrapPos = s.indexOf('!');
        }

        if ((s.indexOf('(') < wrapPos) && (s.indexOf('(') != -1)) {
            wrapPos = s.indexOf('(');
        }
        if ((s.indexOf(')') < wrapPos) && (s.indexOf(')') != -1)) {
            wrapPos = s.indexOf(')');
        }

        // The width check excludes the break character itself.
        if (measureWidth(s.substring(0, wrapPos), font) > allowedLen) {
            // allowedLen below the full width means the row already has text, so "" pushes the
            // word to the next row.
            if (allowedLen != lineWidth) {
                return "";
            }
            // A word too wide even for an empty row is cut after the characters that fit strictly
            // under allowedLen, without a break character. The next call resumes mid-word.
            int i = 0;
            while (i < s.substring(0, wrapPos).length()
                    && measureWidth(new StringBuffer().append(remembered).append(s.substring(0, wrapPos).charAt(i)).toString(), font) < allowedLen) {
                remembered = new StringBuffer().append(remembered).append(s.substring(0, wrapPos).charAt(i)).toString();
                ++i;
            }

        } else {
            // Includes the break character, so the caller advances past it.
            remembered = s.substring(0, wrapPos + 1);
        }
        return remembered;
    }

    /**
     * True if any of the 19 listed emoticon sequences occurs anywhere in the string. paint uses it
     * to pick piece-by-piece drawing, and addMessage to pick measureWidth.
     */
    static boolean hasSmiley(String string) {
        if (string.indexOf(":)") == -1 && string.indexOf(":@") == -1 && string.indexOf(":$") == -1 && string.indexOf(":-)") == -1 && string.indexOf(":(") == -1
                && string.indexOf(":\'(") == -1 && string.indexOf(":-(") == -1 && string.indexOf(":-D") == -1 && string.indexOf(":D") == -1 && string.indexOf(":P") == -1
                && string.indexOf(":-P") == -1 && string.indexOf(":-o") == -1 && string.indexOf(":-O") == -1
                && string.indexOf(":p") == -1 && string.indexOf(":-p") == -1 && string.indexOf(":O") == -1 && string.indexOf(":o") == -1
                && string.indexOf(";)") == -1 && string.indexOf(";-)") == -1) {
            return false;
        }
        return true;
    }

    /**
     * Sums character widths, charging smileyWidth for each recognised sequence. That is ':' or ';'
     * followed by ')', '(', '$' or '@', or by '-' and one of ")(PDoO", or by an apostrophe and
     * '('. Example: ":-)" sets i to 2, adds one smileyWidth, and the loop ends.
     */
    private int measureWidth(String str, Font f) {
        StringBuffer sb = new StringBuffer(str);
        int len = 0;

        boolean isSmiley = false;

        int i = 0;
        try {
            for (; i < sb.length(); ++i) {
                isSmiley = false;
                // Lookahead may run past the end, e.g. a trailing ':'. The resulting exception is
                // handled below.
                if (sb.charAt(i) == ':' || sb.charAt(i) == ';') {
                    if (sb.charAt(i + 1) == ')') {
                        ++i;
                        len += smileyWidth;
                        isSmiley = true;
                    } else if (sb.charAt(i + 1) == '(') {
                        ++i;
                        len += smileyWidth;
                        isSmiley = true;
                    } else if (sb.charAt(i + 1) == '$') {
                        ++i;
                        len += smileyWidth;
                        isSmiley = true;
                    } else if (sb.charAt(i + 1) == '@') {
                        ++i;
                        len += smileyWidth;
                        isSmiley = true;
                    } else if (sb.charAt(i + 1) == '-') {
                        if (sb.charAt(i + 2) == ')') {
                            i += 2;
                            len += smileyWidth;
                            isSmiley = true;
                        } else if (sb.charAt(i + 2) == '(') {
                            i += 2;
                            len += smileyWidth;
                            isSmiley = true;
                        } else if (sb.charAt(i + 2) == 'P') {
                            i += 2;
                            len += smileyWidth;
                            isSmiley = true;
                        } else if (sb.charAt(i + 2) == 'D') {
                            i += 2;
                            len += smileyWidth;
                            isSmiley = true;
                        } else if (sb.charAt(i + 2) == 'o') {
                            i += 2;
                            len += smileyWidth;
                            isSmiley = true;
                        } else if (sb.charAt(i + 2) == 'O') {
                            i += 2;
                            len += smileyWidth;
                            isSmiley = true;
                        }
                    } else if (sb.charAt(i + 1) == '\'') {
                        if (sb.charAt(i + 2) == '(') {
                            i += 2;
                            len += smileyWidth;
                            isSmiley = true;
                        }
                    }
                } else if (sb.charAt(i) == ';') {
                    if (sb.charAt(i + 1) == ')') {
                        ++i;
                        len += smileyWidth;
                        isSmiley = true;
                    } else if (sb.charAt(i + 1) == '-') {
                        if (sb.charAt(i + 2) == ')') {
                            i += 2;
                            len += smileyWidth;
                            isSmiley = true;
                        }
                    }
                }

                // Characters not consumed by a match are measured with the font.
                if (!isSmiley) {
                    len += f.charWidth(sb.charAt(i));
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Example: "ok :" throws while looking past the final ':', so the width of ":" from
            // index 3 is added as plain text.
            len += f.substringWidth(str, i, str.length() - i);
        }

        return len;
    }

    /**
     * Scrolling moves messageY in lineHeight steps and repaints. The last paint's drawY decides
     * whether more rows lie below. LEFT and RIGHT switch between open chats.
     */
    public final void keyPressed(int keyCode) {
        // On platforms whose name starts with "SE", key code -11 opens the contact list. Key
        // handling then continues below.
        if (IMLoader.getInstance().platform != null && IMLoader.getInstance().platform.startsWith("SE") && keyCode == -11) {
            commandAction(contactsCommand, this);
        }
        // Key code -39 is treated like DOWN, and -38 below like UP.
        if (getGameAction(keyCode) == Canvas.DOWN || keyCode == -39) {
            int maxY = canvasHeight;
            if (notice != null) {
                maxY -= notice.getHeight();
            }
            // When the last row already ends above the bottom (or above the banner), DOWN shows
            // the banner frame instead of scrolling.
            if (drawY <= maxY) {
                if (notice != null) {
                    notice.setVisible(true);
                    repaint();
                }
                return;
            }
            // Moves the rows up by one line. The next paint recomputes drawY.
            messageY -= lineHeight;
            repaint();
        } else if (getGameAction(keyCode) == Canvas.UP || keyCode == -38) {
            if (notice != null) {
                notice.setVisible(false);
                repaint();
            }

            // Scrolling back stops once messageY reaches 10 or more.
            if (messageY < 10) {
                messageY += lineHeight;
                repaint();
            }
        } else if (getGameAction(keyCode) == Canvas.FIRE) {
            // FIRE opens the banner URL when its frame is shown, otherwise acts like Send.
            if (notice != null && notice.isVisible()) {
                notice.openUrl();
            } else {
                commandAction(sendCommand, this);
            }
        } else if (getGameAction(keyCode) == Canvas.LEFT) {
            // LEFT and RIGHT are also what horizontal swipes replay from pointerReleased.
            ChatManager.getInstance().showPrevious();
        } else if (getGameAction(keyCode) == Canvas.RIGHT) {
            ChatManager.getInstance().showNext();
        }
    }

    /**
     * Holding a key repeats scrolling or switching through keyPressed.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Dispatches the menu commands; keyPressed and pointerReleased also call it directly with
     * sendCommand or contactsCommand.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == sendCommand) {
            // The composer opens only when the account for this contact's transport is connected;
            // otherwise an info alert returns to this screen.
            if (IMLoader.getAccountManager().isConnected(contact.getTr())) {
                IMLoader.setCurrent(new MessageComposer(this, contact));
            } else {
                IMLoader.showAlert(Strings.get(Strings.ERROR_TITLE), Strings.get(Strings.NOT_ONLINE), null, AlertType.INFO, IMLoader.alertTimeout, this);
            }
        } else if (cmd == contactsCommand) {
            // Refreshes the log screen before the contact list is opened.
            IMLoader.getLogScreen().refresh();
            ContactList.getInstance().openList();
        } else if (cmd == activeChatsCommand) {
            ActiveChatsScreen.getInstance().showFrom(this);
        } else if (cmd == historyCommand) {
            IMLoader.setCurrent(new HistoryForm(contact));
        } else if (cmd == closeChatCommand) {
            // Moves to another open chat, or to the contact list if this is the only one. Then it
            // removes this contact from the chat order.
            if (ChatManager.getInstance().hasMultipleOpen()) {
                ChatManager.getInstance().showNext();
            } else {
                ContactList.getInstance().openList();
            }
            // Runs after the switch, so the next chat is chosen while this contact is still in the
            // order.
            ChatManager.getInstance().removeFromOrder(contact);
        }
    }

    /**
     * Called for every drag event. Vertical moves of more than 20 px replay UP or DOWN keys.
     * Horizontal totals measured from the press point mark a swipe for pointerReleased.
     */
    protected final void pointerDragged(int x, int y) {
        // Cleared per event, so only the flags from the latest drag event reach pointerReleased.
        gestureFlags = 0;

        int deltaX = x - pointerX;
        int deltaY = y - pointerY;

        // pointerY is reset after each step, so every further 20 px of drag scrolls one more line.
        if (deltaY > 20) {
            gestureFlags |= 4;
            keyPressed(getKeyCode(DOWN));
            pointerY = y;
        } else if (deltaY < -20) {
            gestureFlags |= 4;
            keyPressed(getKeyCode(UP));
            pointerY = y;
        }

        // pointerX is never updated during a drag, so swipe direction uses the total horizontal
        // travel since the press.
        if (deltaX > 30) {
            gestureFlags |= 8;
        } else if (deltaX < -30) {
            gestureFlags |= 2;
        } else if (Math.abs(deltaX) < 5 && Math.abs(deltaY) < 5) {
            // Bit 16 is set only when the latest drag event is within 5 px of the press point on
            // both axes.
            gestureFlags |= 16;
        }
    }

    /**
     * Records the start point for drag deltas and sets bit 1, which no release branch tests.
     */
    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;

        gestureFlags = 1;
    }

    /**
     * Acts on the flags left by the last drag event: a tap (16) or a swipe (8 right, 2 left).
     */
    protected final void pointerReleased(int x, int y) {
        // A tap in the top band of lineHeight pixels only matters near the right edge; elsewhere
        // it opens the composer or, in the banner band, the banner URL.
        if ((gestureFlags & 16) == 16) {
            if (y < lineHeight) {
                // This is the 23 px strip by the right edge of the log screen, where paint draws
                // the unread icon.
                if (x >= IMLoader.getLogScreen().getWidth() - 25 && x <= IMLoader.getLogScreen().getWidth() - 2) {
                    MenuCanvas.markAllRead();
                }
            } else {
                // Taps above the banner band, or any tap when there is no banner, act like Send.
                if (notice == null || y <= canvasHeight - notice.getHeight()) {
                    commandAction(sendCommand, this);
                } else {
                    notice.openUrl();
                }
            }
        } else if ((gestureFlags & 8) == 8 || (gestureFlags & 2) == 2) {
            // A right swipe replays RIGHT (next chat) and a left swipe replays LEFT (previous
            // chat).
            if ((gestureFlags & 8) == 8) {
                keyPressed(getKeyCode(RIGHT));
            } else if ((gestureFlags & 2) == 2) {
                keyPressed(getKeyCode(LEFT));
            }
        }
    }

    // Accessors used by the repaint timer task.
    static int getCanvasWidth(ChatCanvas canvas) {
        // Static accessors take the canvas explicitly, so other code reads or sets its private
        // fields through this class.
        return canvas.canvasWidth;
    }

    static boolean setVisible(ChatCanvas canvas, boolean value) {
        // Returns the value it stored. It does not repaint.
        canvas.visible = value;
        return value;
    }

    static boolean isVisible(ChatCanvas canvas) {
        // Reads the flag set by showNotify and cleared by hideNotify.
        return canvas.visible;
    }
}
