/*
 * Canvas showing images in a grid and tracking one selected index, which the arrow keys or a
 * pointer tap move and a fire key confirms. The selection wraps around the image list in both
 * directions. Confirming calls itemSelected on every registered IndexListener with the current
 * index, and nothing is called when there are no images. Each constructed picker becomes the
 * static instance, so getInstance returns the latest one and lets a command listener with no
 * reference to the picker trigger the notification.
 */
package unnamed;

import core.IMLoader;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SmileyPicker
    extends BaseCanvas {

  // Info
  private int width;
  private int height;
  /**
   * nCols and nRows size the grid cells in paint, page is moved by the up and down keys, and
   * currentImage is the selected index into images.
   */
  private int imgSize, nCols, nRows = 1, page = 0, currentImage;
  private String name = "";
  private Vector images;
  private int selectionColor = 0xFDFACD, selectionBorderColor = 0x000000;
  // listeners
  private Vector listeners = new Vector();
  private int nameHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                      Font.SIZE_SMALL).getHeight();
  private Painter painter = null;
  // Commands
  public static final Command SELECT_COMMAND = new Command("Select",
      IMLoader.okCommandType, 1);
  // Most recently created object
  private static SmileyPicker instance;

  public SmileyPicker(String treeName, int imageSize) {
    // Call to the parent constructor
    super();
    // Set first so that getInstance returns this picker from now on.
    instance = this;
    // Initialize objects
    serviceRepaints();
    name = treeName; // Set the name
    imgSize = 25; // Image size
    // applyTheme is only called with 0, here and again on every showNotify.
    applyTheme(0);
    width = getWidth();
    height = getHeight();
    currentImage = 0;
    page = 0;
    // Initialize the vector
    images = new Vector();
    // Initialize commands
    addCommand(SELECT_COMMAND);
  }

  /**
   * Singleton methods
   * @return The last created instance, or a new one if none exists yet
   */
  public static SmileyPicker getInstance() {
    if (instance == null) {
      return new SmileyPicker("", 25);
    }
    return instance;
  }

  /**
   * Sets the inherited offset and colour plus the selection fill and border colours. Theme values
   * other than 0 to 3 change nothing.
   */
  private void applyTheme(int theme) {
    if (theme == 0) {
      setOffset(0);
      selectionBorderColor = 0x000000;
      selectionColor = 0xFDFACD;
      setColor(0xFFFFFF);
    } else if (theme == 1) {
      setOffset(0x4A854A);
      selectionBorderColor = 0xFFFFFF;
      selectionColor = 0x4A854A;
      setColor(0xFFFFFF);
    } else if (theme == 2) {
      setOffset(3958773);
      selectionBorderColor = 0xFFFFFF;
      selectionColor = 3958773;
      setColor(0xFFFFFF);
    } else if (theme == 3) {
      setOffset(3958773);
      selectionBorderColor = 0xCBCACF;
      selectionColor = 0x2D3A74;
      setColor(0x2D3A74);
    }
  }

  /**
   * Add a new image to show in the options
   * @param img The image to show
   */
  protected final synchronized void addImage(Image img) {
    // Just add an element in the vector
    images.addElement(img);
    repaint();
  }

  public final void setColumns(int numColumns) {
    // The column count is fixed at 3, which matches the 3 by 3 grid lines and the tap mapping.
    nCols = 3;
  }

  public final synchronized void updateRows(int w) {
    // The row count is as many small bold text lines (font height plus 5) as fit the canvas,
    // capped at 3. For a 300-pixel canvas and a 15-pixel font, 300 / 20 = 15 gives 3.
    int h = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                         Font.SIZE_SMALL).getHeight() + 5;
    int lRows = getHeight() / h;
    if (3 < lRows) {
      nRows = 3;
    } else {
      nRows = lRows;
    }
  }

  protected final void showNotify() {
    applyTheme(0);
    repaint();
  }

  public final void paint(Graphics g) {
    g.setColor(0xFFFFFF);

    // Paint the background without name
    g.fillRect(0, 0, width, height);

    g.setColor(offset);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.drawString(name, 2, 1, Graphics.LEFT | Graphics.TOP);
    g.drawLine(0, nameHeight + 1, width, nameHeight + 1);

    // Paint the background with name
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    g.setColor(color);
    g.fillRect(0, nameHeight, width, height - nameHeight);
    // Cells split the whole canvas height, not just the area under the title. With width 240,
    // height 300 and a 3 by 3 grid, cells are 80 by 100, so image 4 centres at (120, 150) and its
    // 25-pixel highlight starts at (107, 137).
    int tableWidth = width / nCols;
    int tableHeight = height / nRows;
    for (int i = 0; i < images.size(); i++) {
      int tableX = (i % nCols) * tableWidth;
      int tableY = (i / nCols) * tableHeight;
      if (i == currentImage) {
        g.setColor(selectionColor);
        g.fillRect(tableX + (width / nCols - imgSize) / 2,
                   tableY + (height / nRows - imgSize) / 2, imgSize,
                   imgSize);
        g.setColor(selectionBorderColor);
        g.drawRect(tableX + (width / nCols - imgSize) / 2,
                   tableY + (height / nRows - imgSize) / 2, imgSize,
                   imgSize);
      }
      g.drawImage( (Image) images.elementAt(i), tableX + tableWidth / 2,
                  tableY + tableHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
    }
    // Grid lines are drawn for a fixed 3 by 3 layout, as doubled lines two pixels apart at each
    // inner cell edge.
    g.setColor(0);
    int cSize = height / 3;
    g.drawLine(0, 1, width, 1);
    for (int i = 1; i < 3; i++) {
      g.drawLine(0, cSize * i - 1, width, cSize * i - 1);
      g.drawLine(0, cSize * i + 1, width, cSize * i + 1);
    }
    g.drawLine(0, cSize * 3 - 1, width, cSize * 3 - 1);
    tableWidth = width / 3;
    g.drawLine(0, 1, 0, height);
    for (int i = 1; i < 3; i++) {
      g.drawLine(tableWidth * i - 1, 1, tableWidth * i - 1, height);
      g.drawLine(tableWidth * i + 1, 1, tableWidth * i + 1, height);
    }
    g.drawLine(tableWidth * 3 + 1, 1, tableWidth * 3 + 1, height);
  }

  /**
   * Moves newImage steps one at a time so every step wraps at either end. From index 7 of 9
   * images, +3 gives 8, then 0, then 1.
   */
  private final void updateCurrentImage(int newImage) {
    if (newImage < 0) {
      for (int i = 0; i < -newImage; i++) {
        moveBack();
      }
    } else if (newImage > 0) {
      for (int i = 0; i < newImage; i++) {
        moveForward();
      }
    }
  }

  private final void moveBack() {
    if (currentImage > 0) {
      currentImage--;
    } else {
      currentImage = images.size() - 1;
    }
  }

  private final void moveForward() {
    if (currentImage < images.size() - 1) {
      currentImage++;
    } else {
      currentImage = 0;
    }
  }

  public final void addListener(IndexListener l) {
    if (l == null) {
      return;
    }
    listeners.addElement(l);
  }

  /**
   * Up and down move by a whole row of nCols steps while adjusting page, left and right move by
   * one, and fire notifies the listeners. With one image or none, the movement keys do nothing.
   */
  public final synchronized void keyPressed(int keyCode) {
    String plat = IMLoader.getInstance().platform;
    boolean isSE = false;
    if (plat != null && plat.startsWith("SE")) {
      isSE = true;
    }

    if (getGameAction(keyCode) == UP) {
      // If size is down or empty, don't do anything
      if (images.size() <= 1) {
        return;
      } else if (page > 0) {
        page--;
        updateCurrentImage( -nCols);
      } else {
        // From the first page, up jumps to the last image and sets page to the last row, ceil(size
        // / nCols) - 1. For example, 10 images in 3 columns give 3.
        currentImage = images.size() - 1;
        page = images.size() / nCols - 1;
        if (images.size() % nCols > 0) {
          page++;
        }
      }
      // Repaint the thing
      repaint();
    } else if (getGameAction(keyCode) == DOWN) {
      // If size is down or empty, don't do anything
      if (images.size() <= 1) {
        return;
      } else if (page == images.size() / nCols && images.size() % nCols > 0) {
        page++;
        updateCurrentImage( -nCols);
      } else {
        page++;
        updateCurrentImage(nCols);
      }
      // Repaint the thing
      repaint();
    } else if (getGameAction(keyCode) == LEFT || keyCode == -38) {
      // If size is down or empty, don't do anything
      if (images.size() <= 1) {
        return;
      }
      // Move to the previous element
      moveBack();
      // Repaint the thing
      repaint();
    } else if (getGameAction(keyCode) == RIGHT || keyCode == -39) {
      // If size is down or empty, don't do anything
      if (images.size() <= 1) {
        return;
      }
      // Move to the next element
      moveForward();
      // Repaint the thing
      repaint();
    } else if (getGameAction(keyCode) == FIRE || keyCode == -42) {
      notifyListeners();
    }
  }

  /**
   * A held key repeats the same movement or selection.
   */
  public final void keyRepeated(int keyCode) {
    // Just do the key pressed things
    keyPressed(keyCode);
  }

  public final void keyReleased(int keyCode) {
    if (getGameAction(keyCode) == DOWN) {
    } else if (getGameAction(keyCode) == UP) {
    }
  }

  public final String toString() {
    return "GTable";
  }

  /**
   * Listeners are called in the order they were added, each with the current index.
   */
  public final void notifyListeners() {
    // Don't notify if the table is empty
    if (images.size() <= 0) {
      return;
    }
    // Notify all the listeners
    for (int i = 0; i < listeners.size(); i++) {
      ( (IndexListener) listeners.elementAt(i)).itemSelected(currentImage);
    }
  }

  /**
   * Maps the tap to a cell of a fixed 3 by 3 grid over the whole canvas and selects at once. On a
   * 240 by 300 canvas, a tap at (130, 160) gives row 1, column 1, index 4. An index beyond the
   * last image wraps round through updateCurrentImage.
   */
  protected final void pointerPressed(int x, int y) {
    int tableWidth = width / 3;
    int tableHeight = height / 3;
    int newSelection = (y / tableHeight) * 3 +
        (x / tableWidth);
    updateCurrentImage(newSelection - currentImage);
    repaint();
    notifyListeners();
  }
}
