/*
 * Shows a scrolling canvas list of TweetItem rows and turns commands into TweetComposer screens or
 * account-manager calls. A list named "DirectMessages" hides reply, retweet and favorite. Each
 * repaint checks whether the selection changed; if so, updateCommands swaps the favorite label and
 * shows or hides the open-URL command for the new item. wrapText and fitPrefix split text to the
 * screen width with the shared static font, and TweetItem sizes its rows from the result.
 */
package unnamed;

import core.IMLoader;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TweetListForm extends MenuCanvas implements CommandListener, IndexListener {
	
	/**
	 * This font measures text in wrapText and sets row heights via getTextFont. drawItems draws
	 * with a font of the same face, style and size.
	 */
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	
	private Command homeCommand = null;
	private Command refreshCommand = null;
	private boolean avatarsShown = false;
	private boolean directMessages = false;
	private Command directMessageCommand;
	private Command replyCommand;
	private Command retweetCommand;
	private Command favoriteCommand;
	private Command openUrlCommand;
	private TweetItem commandsItem;
	/**
	 * The icon is loaded once for the class and drawn before the sender name of favorite rows.
	 */
	private static Image favoriteIcon = IconCache.getImage("/twitter/favorite_icon.png");
	
	public TweetListForm(String name) {
		super(name, MenuCanvas.LAYOUT_TALL | MenuCanvas.LAYOUT_WIDE_HIRES);
		
		directMessages = name.equalsIgnoreCase("DirectMessages") ? true : false;
		avatarsShown = Config.isAvatarsShown();
        
        super.indented = false;

        directMessageCommand = new Command(Strings.get(Strings.DIRECT_MESSAGE), IMLoader.commandType, 2);
        replyCommand = new Command(Strings.get(Strings.REPLY), IMLoader.commandType, 3);
        retweetCommand = new Command(Strings.get(Strings.RETWEET), IMLoader.commandType, 4);
        homeCommand = new Command(Strings.get(Strings.HOME), IMLoader.commandType, 1);
        refreshCommand = new Command(Strings.get(Strings.REFRESH), IMLoader.commandType, 8);
        favoriteCommand = new Command(Strings.get(Strings.FAVORITE), IMLoader.commandType, 5);
        openUrlCommand = new Command(Strings.get(Strings.OPEN_URL), IMLoader.commandType, 5);

		addCommand(directMessageCommand);
		if (!directMessages) {
			addCommand(replyCommand);
			addCommand(retweetCommand);
			addCommand(favoriteCommand);
		}
		addCommand(homeCommand);
		addCommand(refreshCommand);

		// With no items yet, this removes the favorite command just added and returns, because
		// getSelected gives null.
		updateCommands();
		
		this.setCommandListener(this);
		// Registering as its own index listener routes item selection to itemSelected.
		addListener(this);
	}

	public final void itemSelected(int index) {
		// A null command tells commandAction to open a plain tweet composer for the selected
		// item's owner.
		commandAction(null, this);
	}
	
    private void updateCommands() {
    	// A Command's label cannot change, so the favorite command is recreated with the FAVORITE
    	// or UNFAVORITE text. commandAction compares against this field, so the new instance still
    	// matches.
    	removeCommand(favoriteCommand);
    	
		TweetItem item = getSelected();
        if (item == null) return;

        if (!directMessages) {
			if (!item.isFavorite()) {
				favoriteCommand = new Command(Strings.get(Strings.FAVORITE), IMLoader.commandType, 5);
			} else {
				favoriteCommand = new Command(Strings.get(Strings.UNFAVORITE), IMLoader.commandType, 5);
			}
			addCommand(favoriteCommand);
        }

        removeCommand(openUrlCommand);
        if (TweetItem.hasUrl(item)) {
			// Open URL is offered only when the item found a URL longer than six characters.
			if (item.getUrl() != null && item.getUrl().length() > 6) {
				addCommand(openUrlCommand);
			}
        }
    }

	public final void addMessage(Contact contact, String message, boolean isFavorite, String msgId, String tstamp) {
		// The timestamp must be a decimal long; otherwise parseLong throws NumberFormatException.
		long time = Long.parseLong(tstamp);
		String timeText = DeviceInfo.formatTime(time);
		TweetItem item = new TweetItem(this, contact, message, isFavorite, msgId, timeText);
		super.items.addElement(item);
		// -1 means nothing is selected. itemCount is read before the increment, so it is the new
		// item's index, and the first added item becomes selected.
		if (super.selectedIndex == -1) {
			super.selectedIndex = super.itemCount;
		}
		super.itemCount++;
		repaint();
	}

	public final void show() {
		IMLoader.setCurrent(this);

		boolean oldKeepAlive = avatarsShown;
		Config.isAvatarsShown();
		// The avatar setting is read again each time the list is shown.
		avatarsShown = Config.isAvatarsShown();
	}

	public final void commandAction(Command cmd, Displayable disp) {
		// Commands from any other screen are ignored.
		if (disp != this) { return; }
		
		// Home and refresh fall through, since none of the later comparisons match them.
		if (cmd == homeCommand) {
			IMLoader.getAccountsScreen().showList();
		} else if (cmd == refreshCommand) {
			IMLoader.getAccountManager().refreshTwitter();
		}

		final TweetListForm list = this;
		TweetItem item = null;
		
		if (cmd == null) {
			if ((item = getSelected()) != null) {
				IMLoader.setCurrent(new TweetComposer(
					list, item.getOwner(), "", TweetComposer.TYPE_TWEET, null
				));
			}
			return;
		}
		
		if (cmd == directMessageCommand) {
			if ((item = getSelected()) != null) {
				// The header names the recipient, and the item's message id becomes replyToId.
				IMLoader.setCurrent(new TweetComposer(
					list, item.getOwner(), Strings.get(Strings.DIRECT_MESSAGE) + " " + item.getOwner().getLogin(), TweetComposer.TYPE_DIRECT_MESSAGE, item.getMessageId())
				);
			}
			return;
		}
		
		if (cmd == replyCommand) {
			if ((item = getSelected()) != null) {
				IMLoader.setCurrent(new TweetComposer(
					list, item.getOwner(), Strings.get(Strings.REPLY) + " " + item.getOwner().getLogin(), TweetComposer.TYPE_REPLY, item.getMessageId())
				);
			}
			return;
		}
		
		if (cmd == retweetCommand) {
			if ((item = getSelected()) != null) {
				TweetComposer tw = new TweetComposer(
					list, item.getOwner(), Strings.get(Strings.RETWEET) + " " + item.getOwner().getLogin(), TweetComposer.TYPE_RETWEET, item.getMessageId()
				);
				// The composer starts with the item's filtered text, and send adds "RT @login " in
				// front.
				tw.setString(item.getLabel());
				IMLoader.setCurrent(tw);
			}
			return;
		}
		
		if (cmd == favoriteCommand) {
			item = getSelected();
			// The new state is sent first, then flipped locally, so the next updateCommands shows
			// the opposite label.
			IMLoader.getAccountManager().setFavorite(!item.isFavorite(), item.getMessageId());
			item.setFavorite(!item.isFavorite());
			updateCommands();
			list.repaint();
			return;
		}
		
		if (cmd == openUrlCommand) {
			String url = getSelected().getUrl();
			try {
				// A ConnectionNotFoundException here means the platform cannot handle the URL, and
				// an error alert returns to this list.
				IMLoader.getInstance().platformRequest(url);
			} catch (ConnectionNotFoundException cnfe) {
				IMLoader.showAlert(Strings.get(Strings.ERROR), "Error open URL + " + url, null, AlertType.ERROR, IMLoader.alertTimeout, list);
			}
			return;
		}

	}

    protected final synchronized void drawList(int selectedIndex, Graphics g) {
        super.drawList(selectedIndex, g);
        // commandsItem records the item the commands were built for, so updateCommands runs only
        // when the selection changes between repaints.
        if (getSelected() != commandsItem) {
            commandsItem = getSelected();
            updateCommands();
        }
    }

    protected final void drawItems(int selectedIndex, Graphics g)
    {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(super.color);
        // Clears the area below the header strip, which is fontHeight+2 pixels tall.
        g.fillRect(0, super.fontHeight + 2, super.width3, super.height - (super.fontHeight + 2));
        
        Vector visibleItems = getVisibleItems();
        boolean drawAvatars = Config.isAvatarsShown();
        
        int y = super.fontHeight + 2;
        int len = visibleItems.size();
        for (int i = 0; i < len; i++)
        {
        	TweetItem item = (TweetItem)visibleItems.elementAt(i);

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

        	int rowHeight = item.getRowHeight();

            // Rows are counted from firstVisible, so the selected row is at i = selectedIndex -
            // firstVisible. It is highlighted only while the footer is hidden.
            if ((footer == null || !footer.isVisible()) &&
            		i == super.selectedIndex - super.firstVisible)
            {
                g.setColor(super.selectionColor);
                g.fillRect(3, y, super.width3 - 5 - 1 + 4, rowHeight);
                g.drawRect(3, y, super.width3 - 5 - 1 + 4, rowHeight);
            }
            
            final int offsetX = 5;
            final int offsetY = 0;
            
            int x = offsetX;
            int avatarHeight = 0;
            int yy = y + offsetY;
            // The avatar sits at the row's top left. The icon and name move right by its width
            // plus 2, and down to its vertical middle.
            if (drawAvatars) {
	            Image avatar = item.getAvatar();
	            g.drawImage(avatar, x, yy, Graphics.TOP | Graphics.LEFT);
	            avatarHeight = avatar.getHeight();
	            x += avatar.getWidth() + 2;
	            yy += avatarHeight / 2;
            }
            
            if (item.isFavorite()) {
            	g.drawImage(favoriteIcon, x, yy, Graphics.VCENTER | Graphics.LEFT);
            	x += favoriteIcon.getWidth();
            }
            
            g.setColor(0);
            // The time is drawn only in avatar mode, at the top of the row beside the avatar.
            if (drawAvatars) {
	            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
	            g.drawString(item.getTimeText(), x, y + 2, Graphics.TOP | Graphics.LEFT);
            }
            
            Font nameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            g.setFont(nameFont);
            g.drawString(item.getSenderName() + " : ", x, yy, Graphics.TOP | Graphics.LEFT);
            
            // Text starts below the taller of the avatar and the name line. With a 32 px avatar
            // and an 18 px name font, that is y+32.
            int textY = y + Math.max(avatarHeight, nameFont.getHeight());
            // Set back font for text
            Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(textFont);
            Vector lines = item.getLines();
            for (int j = 0; j < lines.size(); j++)
            {
                // Lines start at x=5 even when an avatar is shown. This matches wrapText, which
                // wraps to getWidth()-6.
                g.drawString((String)lines.elementAt(j), 5, textY, Graphics.TOP | Graphics.LEFT);
                textY += textFont.getHeight();
            }
            // Rows advance by the height TweetItem computed, so the wrapped lines drawn must fit
            // that height.
            y += rowHeight;
        }
    }

    protected final boolean hasScrollbar() {
    	return true;
    }

    private TweetItem getSelected() {
    	// Returns the item at selectedIndex when the list has items, otherwise null.
    	if (super.items != null && super.items.size() > 0)
    		return (TweetItem)super.items.elementAt(super.selectedIndex);
    		
    	return null;
    }
    
    /**
     * Returns the next piece of text that fits in maxWidth pixels, up to and including the first
     * delimiter. If the word before the delimiter is too wide, it breaks the word only on a fresh
     * line, where maxWidth equals the full width. Mid-line it returns "", which tells wrapText to
     * start a new line.
     */
    private String fitPrefix(String text, int maxWidth)
    {
        String fit = "";
        // The appended space ensures a delimiter exists, so the last word ends at the end of the
        // text.
        String s = text + ' ';
        int width = getWidth() - 5 - 1;
        int breakAt = 0;
        
        if (s.indexOf(' ') > 0 && s.indexOf(' ') != -1) {
            breakAt = s.indexOf(' ');
        }
        // Each later delimiter replaces the break only if present and earlier. For "hello, world",
        // the comma at 5 beats the space at 6, giving "hello,".
        if (s.indexOf('\n') < breakAt && s.indexOf('\n') != -1) {
            breakAt = s.indexOf('\n');
        }
        if (s.indexOf(',') < breakAt && s.indexOf(',') != -1) {
            breakAt = s.indexOf(',');
        }
        if (s.indexOf('.') < breakAt && s.indexOf('.') != -1) {
            breakAt = s.indexOf('.');
        }
        if (s.indexOf('?') < breakAt && s.indexOf('?') != -1) {
            breakAt = s.indexOf('?');
        }
        if (s.indexOf('!') < breakAt && s.indexOf('!') != -1) {
            breakAt = s.indexOf('!');
        } 
        if (s.indexOf('(') < breakAt && s.indexOf('(') != -1) {
            breakAt = s.indexOf('(');
        }
        if (s.indexOf(')') < breakAt && s.indexOf(')') != -1) {
            breakAt = s.indexOf(')');
        }

        // The width is measured without the delimiter, but the delimiter is included in the
        // returned piece.
        if (DeviceInfo.stringWidth(s.substring(0, breakAt), font) <= maxWidth) {
            fit = s.substring(0, breakAt + 1);
        } else if (maxWidth == width) { // Breaks in the word
            for (int j = 0; j < (s.substring(0, breakAt)).length(); j++) {
                // Characters are added while the piece stays narrower than the line, so it fills
                // as much of a fresh line as possible.
                if (DeviceInfo.stringWidth(fit + (s.substring(0, breakAt)).charAt(j), font) < maxWidth) {
                    fit += (s.substring(0, breakAt)).charAt(j);
                } else {
                    break;
                }
            }
        }
        return fit;
    }
    
    /**
     * Splits text into display lines. It trims the text and turns tabs into spaces, then fills
     * each line with fitPrefix pieces while more than 17 px remain. Each outer pass adds one line,
     * and pos tracks how far the text has been consumed.
     */
    static Vector wrapText(TweetListForm list, String inputText)
    {
        Vector lines = new Vector();
        String remaining = inputText.trim();
        remaining = remaining.replace('\t', ' ');
        String line = "";
        String fit = null;
        int pos = 0;
        // The width matches fitPrefix's getWidth()-5-1. The first call on each line therefore
        // passes the full width and counts as a fresh line.
        int maxWidth = list.getWidth() - 5 - 1;

        while (pos < remaining.length())
        {
            int width = maxWidth;

            while (width > 17 && pos < remaining.length())
            {
                fit = list.fitPrefix(remaining.substring(pos, remaining.length()), width);
                pos += fit.length();
                line = line + fit;
                // Text with smileys is measured by DeviceInfo; plain text uses the font directly.
                if (DeviceInfo.hasSmiley(fit) == false) {
                    width -= font.stringWidth(fit);
                } else {
                    width -= DeviceInfo.stringWidth(fit, font);
                }
                // A piece ending in a newline ends the line and keeps the newline in it. An empty
                // piece means the next word did not fit the space left.
                if (fit.endsWith("\n") || fit.equals("")) {
                    break;
                }
            }
            lines.addElement(line);
            line = "";
        }
        return lines;
    }

	/**
	 * TweetItem sizes each row with this font's height times its line count.
	 */
	static Font getTextFont() {
		return font;
	}
}
