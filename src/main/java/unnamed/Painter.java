package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Classes that implement this interface can be assigned as a widget painter to
 * draw some particular stuff
 */
public interface Painter {

  /**
   * Draws onto the given graphics context
   * @param g The graphics context
   */
  public void paint(Graphics g);
}
