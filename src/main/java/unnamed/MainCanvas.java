package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Idle screen showing a header, three text lines and a new-message indicator.
 */
public final class MainCanvas extends Canvas
{
   private boolean showMessage;
   private final AccountListScreen owner;
   
   public
   MainCanvas(
      AccountListScreen owner)
   {
      this.owner = owner;
      showMessage = false;
   }
   
   public void
   setShowMessage(
      boolean showMessage)
   {
      this.showMessage = showMessage;
      repaint();
   }
   
   /** Shows whether new messages wait. */
   public void
   refresh()
   {
      setShowMessage(ChatManager.getInstance().hasUnreadFlag());
   }

   public void
   keyRepeated(
      int keyCode)
   {
      // Only repeat events of the pound key, sent while it is held, activate the owner. A single
      // press does nothing here.
      if(keyCode == Canvas.KEY_POUND)
      {
         owner.activate();
      }
   }
   
   public void
   paint(
      Graphics g)
   {
      // Clears the whole canvas first, since paint must cover every pixel.
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, getWidth(), getHeight());
      
      g.setColor(0xFF0000);
      g.drawString(Strings.get(Strings.HEADER),  2,  5, Graphics.TOP | Graphics.LEFT);
      
      g.setColor(0);
      g.drawString(Strings.get(Strings.LINE_ONE),   2,25, Graphics.TOP | Graphics.LEFT);
      // Rows sit one default-font height apart from y=25. With a 15-pixel font the rows fall at
      // 25, 40 and 55, and the indicator at 70.
      g.drawString(Strings.get(Strings.LINE_TWO),   2,25+Font.getDefaultFont().getHeight(), Graphics.TOP | Graphics.LEFT);
      g.drawString(Strings.get(Strings.LINE_THREE), 2,25+Font.getDefaultFont().getHeight()*2, Graphics.TOP | Graphics.LEFT);
      if(showMessage)
      {
         g.drawImage(IconCache.loadImage("/message.png"), 2, 25+Font.getDefaultFont().getHeight()*3, Graphics.TOP | Graphics.LEFT);
         g.setColor(0xFF0000);
         // Text starts at x=15 to leave room for the icon drawn at x=2.
         g.drawString(Strings.get(Strings.NEW_MESSAGES),   15,25+Font.getDefaultFont().getHeight()*3, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
         g.setColor(0);
         g.drawString(Strings.get(Strings.NO_NEW_MESSAGES), 15,25+Font.getDefaultFont().getHeight()*3, Graphics.TOP | Graphics.LEFT);
      }
   }

}
