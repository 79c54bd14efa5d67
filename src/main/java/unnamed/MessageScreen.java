/*
 * Shows a titled, scrollable block of text and returns to an earlier screen when OK is chosen or,
 * if a delay is set, when a RestoreTask fires. The constructor wraps the text into the lines
 * vector once. paint draws those lines below a fixed header and records contentHeight, which
 * keyPressed uses to decide whether scrolling down is allowed. showNotify and hideNotify schedule
 * and cancel the shared timer as the screen is shown and hidden.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** This class shows a message to the user.*/
public final class MessageScreen extends BaseCanvas implements CommandListener {

	private int width4 = 0;
	private int height = 0;
	private Vector lines = new Vector();
	private Command okCommand = new Command("OK", Command.CANCEL, 10);
	private String title = null;
	private int contentHeight = 0;
	private int scrollY = 0;
	private int lineHeight = 0;
	private int delay = IMLoader.defaultDelay;
	private Displayable previous = null;
	private Timer timer = new Timer();

	public MessageScreen(String title, String text, Displayable previousScreen) {

		this.width4 = getWidth();
		this.height = getHeight();
		// The title falls back to the MIDlet-Name application property when null or empty, and the
		// previous screen falls back to whatever is showing now.
		lineHeight = Font.getDefaultFont().getHeight();		if(title != null) {
			if(title.equals("")) {		this.title = IMLoader.getInstance().getProperty("MIDlet-Name");		} else {		this.title = title;		}
		} else {		this.title = IMLoader.getInstance().getProperty("MIDlet-Name");		}
		if(previousScreen != null) {		previous = previousScreen;		} else {		previous = IMLoader.getDisplay().getCurrent();		}
		// scrollY is the top of the text, just below the header line at lineHeight+2, and goes
		// negative as the user scrolls down.
		scrollY = lineHeight +4;
		layoutText(text);
		addCommand(okCommand);
		this.setCommandListener(this);
	}

  /** Splits the text into lines that fit the screen width, breaking after spaces and punctuation. */
  private void layoutText(String text) {
  
	String s = text.trim().replace('\t', ' ');
	
	String s2 = "";
	
	String s3 = null;
	
	if(s.length() == 0) return;
	
	int i = 0;
	
	while(i < s.length()) {
	
		// j is the pixel width still free on the current line; pieces are appended until 17 or
		// fewer pixels remain, a newline is taken, or a piece no longer fits.
		int j = width4;
		
		while(j > 17 && i < s.length()) {
		
			String rest = s.substring(i, s.length());
			
			int k = 0;
			
			String s4 = new StringBuffer().append(rest).append(' ').toString();
			
			// k ends at the earliest space, newline, comma, period, question mark or exclamation
			// mark; for "Hi, there" the comma at 2 beats the space at 3, so the piece is "Hi,".
			if(s4.indexOf(' ') > 0 && s4.indexOf(' ') != -1) {
			
				k = s4.indexOf(' ');
			
			}
			
			if(s4.indexOf('\n') < k && s4.indexOf('\n') != -1) {
			
				k = s4.indexOf('\n');
			
			}
			if(s4.indexOf(',') < k && s4.indexOf(',') != -1) {
			
				k = s4.indexOf(',');
			
			}
			if(s4.indexOf('.') < k && s4.indexOf('.') != -1) {
			
				k = s4.indexOf('.');
			}
			if(s4.indexOf('?') < k && s4.indexOf('?') != -1) {
			
				k = s4.indexOf('?');
			
			}
			if(s4.indexOf('!') < k && s4.indexOf('!') != -1) {
			
				k = s4.indexOf('!');
			
			}
			s3 = "";
			if(Font.getDefaultFont().stringWidth(s4.substring(0, k)) > j) {
			
				// A too-wide word on a partly filled line ends that line with an empty piece and
				// is retried on the next one; only on a fresh line is it cut character by
				// character.
				if(j != width4) {
				
					s3 = "";
				
				} else {
				
					// word is wider than a whole line: take as many characters as fit
					for(int l = 0; l < s4.substring(0, k).length() && Font.getDefaultFont().stringWidth(new StringBuffer().append(s3).append(s4.substring(0, k).charAt(l)).toString()) < j; l++) {
					
						s3 = new StringBuffer().append(s3).append(s4.substring(0, k).charAt(l)).toString();
					
					}
				
				}
			
			} else {
			
				// The piece keeps its delimiter, so i moves past it.
				s3 = s4.substring(0, k + 1);
			
			}
			
			i += s3.length();
			s2 = new StringBuffer().append(s2).append(s3).toString();
			j -= Font.getDefaultFont().stringWidth(s3);
			
			if(s3.endsWith("\n") || s3.equals(""))
				break;
		}
		// Newlines only force the break and are drawn as spaces.
		lines.addElement(s2.replace('\n', ' '));
		s2 = "";
	}
	repaint();
}

	public final void paint(Graphics g) {
	
		g.setColor(0xFFFFFF); //set to white
		g.fillRect(0, 0, width4, height);

		g.drawString(title, 1, 1, Graphics.TOP | Graphics.LEFT);
		g.drawLine(0, lineHeight+2, width4, lineHeight+2);
		
		int i = scrollY+2;
		contentHeight = scrollY+2;
		
		for(Enumeration e = lines.elements(); e.hasMoreElements(); ) {
			String s = (String)(e.nextElement());
			g.setColor(0); //set to black
			g.drawString(s, 1, i, Graphics.TOP | Graphics.LEFT);
			i += lineHeight +1;
			contentHeight += lineHeight+1;
		}
		g.setColor(0xFFFFFF); //set to white
		// Repainting the header last hides text scrolled up underneath it.
		g.fillRect(0, 0, width4, lineHeight+1);
		g.setColor(0); //set to black
		g.drawString(title, 1, 1, Graphics.TOP | Graphics.LEFT);
		g.drawLine(0, lineHeight+1, width4, lineHeight+1);
	}

	public final void keyPressed(int keyCode) {

		if(getGameAction(keyCode) == DOWN) {
	
			if(contentHeight > height) {
	
				scrollY -= lineHeight;
				repaint();
			}
	
		} else if(getGameAction(keyCode) == UP) {
			// Up stops near the start: with lineHeight 12, scrollY starts at 16, one down gives 4,
			// up restores 16, which blocks further up.
			if(scrollY < lineHeight+1) {
	
				scrollY += lineHeight;
				repaint();
			}
		}
	}
	public final void commandAction(Command cmd, Displayable disp) {

		if(cmd == okCommand) {

			hideNotify();
			IMLoader.getDisplay().setCurrent(previous);
		}
	}
	public final void setDelay(int time) {
		delay = time;
	}

	protected final void showNotify() {
		// A new Timer is made when hideNotify has discarded the old one, because a cancelled Timer
		// accepts no new tasks.
		if(timer == null)
			timer = new Timer();
		
		if(delay > 0) timer.schedule(new RestoreTask(this), delay);
	}
	protected final void hideNotify() {
		try {
			timer.cancel();
		} catch (Exception ex) {
			return;
		} finally { timer = null; }
	}
	static Displayable getPrevious(MessageScreen scrn) {

		return scrn.previous;
	}

}
