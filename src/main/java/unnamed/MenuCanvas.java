package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A class that maintains its contents in a numbered list and can be controlled
 * with the cursor keys.<br>
 * The Canvas background is painted white.
 *
 */
public class MenuCanvas extends BaseCanvas {

    private int visibleRows = 1;
    protected int selectedIndex = 0;
    protected int firstVisible;
    private int drawnCount;
    private String heading = "";
    protected int itemCount;
    protected int selectionColor = 0xFC8800;
    /**
     * Height of the heading font
     */
    protected int fontHeight =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_SMALL).getHeight();
    protected int width3, height;
    private int textAnchor = Graphics.LEFT;
    private int scrollPos = 1;
    private Vector listeners = new Vector();
    protected Vector items;
    private boolean unusedFlag;
    private boolean atEnd;
    /**
     * The layout of the list
     */
    protected int layoutMode = LAYOUT_TALL;
    public static final int LAYOUT_TALL = 0x0001;
    public static final int LAYOUT_WIDE = 0x0002;
    public static final int LAYOUT_WIDE_HIRES = 0x0004;
    protected boolean indented;
    protected Painter overlay = null;
    private static int leftIconX;
    private static int rightIconX;
    private int lastPointerY;
    private byte pointerState;
    protected Banner footer = Notices.getBanner();
    private Timer repeatTimer;

    /**
     * Creates a new instance of this canvas.
     *
     * @param title The header of the menu
     * @param layoutMode Layout flags of the menu
     */
    public MenuCanvas(
            final String title,
            final int layoutMode) {
        super();
        serviceRepaints();
        this.heading = title;
        this.layoutMode = layoutMode;
        this.unusedFlag = false;
        this.indented = false;
        if ((layoutMode & MenuCanvas.LAYOUT_WIDE_HIRES) > 0
                && (layoutMode & MenuCanvas.LAYOUT_TALL) > 0) {
            indented = true;
        }
        height = getHeight();
        width3 = getWidth();
        itemCount = 0;
        items = new Vector();
    }

    public static void initIconColumns() {
        leftIconX = 14;
        rightIconX = leftIconX - 3;
    }

    /**
     * Add an item to this canvas
     *
     * @param title The text to be added
     * @param subtitle The additional text
     * @param leftImage The left image
     * @param rightImage The right image
     * @param compact Whether the item is shown in one line
     */
    protected final synchronized void addItem(final String title,
            final String subtitle,
            final Image leftImage,
            final Image rightImage,
            final boolean compact) {
        items.addElement(new ListItem(this, title, subtitle, leftImage,
                rightImage, compact));
        if (selectedIndex == -1) {
            selectedIndex = itemCount;
        }
        itemCount++;
        repaint();
    }

    /**
     * Inserts a compact item at the top, without right image.
     *
     * @param title The text to be added
     * @param subtitle The additional text
     * @param leftImage The left image
     */
    protected final synchronized void insertItem(int index, final String title,
            final String subtitle,
            final Image leftImage,
            final Image rightImage,
            final boolean compact) {
        items.insertElementAt(new ListItem(this, title, subtitle, leftImage,
                null, true), 0);
        if (selectedIndex == -1) {
            selectedIndex = itemCount;
        }
        itemCount++;
        repaint();
    }

    /**
     * Removes the item at this index
     *
     * @param i The index of the item
     */
    protected final synchronized void removeItem(final int i) {
        if (getItemCount() <= 0 || i < 0 || i >= getItemCount()) {
            return;
        }

        items.removeElementAt(i);

        itemCount--;
        if (i < selectedIndex) {
            selectedIndex--;
        }

        // If current screen is at bottom, shift entries up.
        if (firstVisible > 0
                && firstVisible + visibleRows > itemCount + 2) {
            firstVisible--;
        }

        if (selectedIndex >= itemCount) {
            if (itemCount > 0) {
                // Fix firstVisible so it shows from last visible canvas.
                firstVisible = itemCount - visibleRows + 1 > 0
                        ? itemCount - visibleRows : 0;

                // Fix selectedIndex so that it doesn't fall off end of
                // canvas if firstVisible is shifted.
                selectedIndex = selectedIndex == itemCount
                        ? itemCount - 1
                        : itemCount;
            } else {
                selectedIndex = -1;
            }
        }

        repaint();
    }

    /**
     * Clears the items
     *
     */
    protected final synchronized void clearItems() {
        for (int i = getItemCount(); i > 0; --i) {
            removeItem(0);
        }
    }

    /**
     * Insert an item at this index
     *
     * @param pos The index where the item shall be inserted
     * @param title The text to be added
     * @param subtitle Some additional text to be shown
     * @param leftImage The left image
     * @param rightImage The right image
     */
    protected final synchronized void insertItemAt(final int pos,
            final String title,
            final String subtitle,
            final Image leftImage,
            final Image rightImage) {
        items.insertElementAt(new ListItem(this, title, subtitle, leftImage,
                rightImage), pos);
        if (selectedIndex == -1) {
            selectedIndex = itemCount;
        }
        itemCount++;
        // the selection stays on its item; a row that changes is removed and inserted at its place again
        if (pos < selectedIndex) {
            selectedIndex++;
        }

        // Fix firstVisible so that top entry stays same
        if (firstVisible + visibleRows <= selectedIndex) {
            firstVisible++;
        }

        repaint();
    }

    /**
     * Update an item
     *
     * @param index the index of the entry to be updated.
     * @param title New title
     * @param subtitle New subtitle
     * @param leftImage New left image
     * @param rightImage New right image
     */
    protected final synchronized void updateItem(final int index,
            final String title,
            final String subtitle,
            final Image leftImage,
            final Image rightImage) {
        if (getItemCount() <= 0 || index < 0 || index >= getItemCount()) {
            return;
        }

        final ListItem item = (ListItem) items.elementAt(index);

        item.setTitle(title);
        item.setSubtitle(subtitle);
        item.setLeftImage(leftImage);
        item.setRightImage(rightImage);

        repaint();
    }

    /**
     * Update the visible rows to match the screen height
     */
    public final synchronized void updateVisibleRows() {
        visibleRows = layoutMode == LAYOUT_WIDE
                ? height / Math.max(30, 5 + Font.getFont(
                Font.FACE_SYSTEM,
                Font.STYLE_BOLD,
                Font.SIZE_SMALL).getHeight())
                : getHeight() / (5 + Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD,
                Font.SIZE_SMALL).getHeight());
    }

    /**
     * Returns the number of visible rows in the list
     *
     * @return visibleRows
     */
    public final synchronized int getVisibleRows() {
        return visibleRows;
    }

    /**
     * Is called when a list canvas shows
     */
    protected void showNotify() {
        if ((footer = Notices.getBanner()) != null) {
            footer.setVisible(false);
        }
        repaint();
    }

    /**
     * Get the height, excluding footer height
     *
     * @return the height
     */
    public int getHeight() {
        int h = super.getHeight();
        if (footer != null) {
            h -= footer.getHeight();
        }
        return h;
    }

    /**
     * Paints the menu
     *
     * @param g the Graphics context of this canvas
     */
    public void paint(final Graphics g) {
        height = getHeight();
        width3 = getWidth();
        g.setColor(0xffffff);
        g.fillRect(0, 0, width3, height);
        g.setColor(offset);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        g.drawString(heading,
                2,
                1,
                Graphics.LEFT | Graphics.TOP);
        g.drawLine(0, fontHeight + 1, width3, fontHeight + 1);

        drawList(selectedIndex, g);

        if ((footer = Notices.getBanner()) != null) {
            // Clean out old canvas
            g.setColor(0xffffff);
            g.fillRect(0, height, width3, footer.getHeight());

            // Refresh banner
            g.drawImage(footer.getImage(),
                    width3 / 2,
                    height,
                    Graphics.HCENTER | Graphics.TOP);

            if (footer.isVisible()) {
                g.setColor(selectionColor);
                g.drawLine(0, height - 1, width3, height - 1);
                g.drawLine(0, height - 2, width3, height - 2);
                g.drawLine(0, height + footer.getHeight() - 1, width3, height + footer.getHeight() - 1);
                g.drawLine(0, height + footer.getHeight() - 2, width3, height + footer.getHeight() - 2);
                g.drawLine(0, height + footer.getHeight(), 0, height);
                g.drawLine(1, height + footer.getHeight(), 1, height);
                g.drawLine(width3 - 1, height + footer.getHeight(), width3 - 1, height);
                g.drawLine(width3 - 2, height + footer.getHeight(), width3 - 2, height);
            }
        }

        if (overlay != null) {
            overlay.paint(g);
        }
    }

    protected void drawItems(final int selectedIndex, final Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM));

        // Paint the background
        g.setColor(super.color);
        final int x = indented ? 4 : 0;
        g.fillRect(x, fontHeight + 2, width3 - x,
                height - (fontHeight + 2));

        final Vector list = getVisibleItems();
        drawnCount = list.size();

        // Number of extra lines taken by subtitles so far
        int extraLines = 0;

        /**
         * Draw items
         */
        for (int idx = 0; idx < drawnCount; idx++) {
            final ListItem item = (ListItem) list.elementAt(idx);

            // Draw the title
            drawItemText(g, item.getLabel(), idx + extraLines, super.offset, textAnchor);

            // Draw the subtitle
            final String subtitle = item.getSubtitle();
            if (subtitle != null) {
                extraLines++;
                drawItemText(g, subtitle, idx + extraLines, super.offset, textAnchor);
            }

            // Draw the images of the row
            final int index = firstVisible + idx;
            if (index < itemCount && items.elementAt(index) != null) {
                final Image leftImage = ((ListItem) items.elementAt(index)).getLeftImage();
                final Image rightImage = ((ListItem) items.elementAt(index)).getRightImage();
                final int rowTop = fontHeight + 2 + (idx + extraLines - (subtitle != null ? 1 : 0)) * ((height - (fontHeight + 2)) / visibleRows);
                final int rowHeight = (height - (fontHeight + 2)) / visibleRows;
                if (leftImage != null) {
                    g.drawImage(leftImage,
                            layoutMode == LAYOUT_TALL ? leftIconX + 1 : rightIconX,
                            rowTop + rowHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                if (rightImage != null) {
                    g.drawImage(rightImage,
                            width3 - rightImage.getWidth(),
                            rowTop + rowHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    /**
     * Draw item text
     *
     * @param g the graphics context
     * @param text the text to be drawn
     * @param line the line number
     * @param color2 text color
     * @param indentWidth the alignment of the text (left or centered)
     */
    private void drawItemText(final Graphics g,
            final String text,
            final int line,
            final int color2,
            final int indentWidth) {
        /**
         * Make sure that the text actually fits into the available bitmap width
         */

        String s = DeviceInfo.fitText(g.getFont(), text, width3 - 23);

        if (indentWidth == Graphics.LEFT) {
            // Draw the text in normal color
            g.setColor(color2);
            g.drawString(s,
                    23 + g.getFont().charWidth('*'),
                    fontHeight + 2 + height / (8 * visibleRows) + line * ((height - (fontHeight + 2)) / visibleRows),
                    indentWidth | Graphics.TOP);

            if (IMLoader.getContacts().containsKey(text) && IMLoader.getChatManager().hasUnreadFrom(IMLoader.getContacts().getContact(text))) {
                g.setColor(0xFF0000);
                g.drawString("*", 23,
                        fontHeight + 2 + height / (8 * visibleRows) + line * ((height - (fontHeight + 2)) / visibleRows),
                        indentWidth | Graphics.TOP);
            }
        }
        if (indentWidth == Graphics.HCENTER) {
            /**
             * Draw the text in normal color
             */
            g.setColor(color2);
            g.drawString(s,
                    width3 / 2 + 8,
                    fontHeight + 2 + height / (8 * visibleRows) + line * ((height - (fontHeight + 2)) / visibleRows),
                    indentWidth | Graphics.TOP);
        }
    }

    /**
     * Gets visible items
     */
    protected final Vector getVisibleItems() {
        final Vector v = new Vector();
        int height;
        int i;
        ListItem item;
        try {
            atEnd = false;
            height = getHeight() - fontHeight;
            i = 0;
            for (int j = firstVisible; j < this.items.size(); j++) {
                item = (ListItem) items.elementAt(j);

                i += item.getRowHeight();
                v.addElement(item);
                if (i >= height) {
                    atEnd = true;
                    break;
                }
            }
        } catch (final Exception e) {
        }
        return v;
    }

    /**
     * Draws the list, appropriately shifted
     *
     * @param selectedIndex The selected index
     * @param g The graphics context
     */
    protected synchronized void drawList(final int selectedIndex, final Graphics g) {
        // No items? Then exit this method here.
        if (getItemCount() == 0) {
            return;
        }

        try {
            drawItems(selectedIndex, g);

            if (hasScrollbar()) {
                /**
                 * Compute the position and size of the scrollbar square
                 */
                int selHeight;
                scrollPos = ((height - fontHeight
                                - drawnCount) * selectedIndex) / getItemCount();
                selHeight = (height - fontHeight - 2 - drawnCount) / getItemCount();
                if (selHeight < 4) {
                    selHeight = 4;
                } else if (selHeight > height / 2) {
                    return;
                }

                /**
                 * Draw the scrollbar and its square
                 */
                g.setColor(offset);
                g.drawLine(2, fontHeight + 2, 2, height - 2);
                g.drawRect(1, fontHeight + 2 + scrollPos, 2, selHeight);
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Does this menu use scrollbars
     *
     * @return true if the list has scrollbar otherwise false
     */
    protected boolean hasScrollbar() {
        return false;
    }

    /**
     * Resets the text indent
     *
     * @param indent ignored
     */
    public final void centerText(final int indent) {
        this.textAnchor = Graphics.HCENTER;
    }

    /**
     * Sets the heading for this menu
     *
     * @param s The heading
     */
    public final void setHeading(final String s) {
        this.heading = s;
        repaint();
    }

    /**
     * Returns the current selected index. 0 is the first index.
     */
    public final synchronized int getSelectedIndex2() {
        return selectedIndex;
    }

    /**
     * Select the item at selected index
     */
    public final synchronized void setSelectedIndex(final int i) {
        if (i > getItemCount() - 1 || i < 0) {
            return;
        }

        if (i == 0) {
            selectedIndex = i;
            firstVisible = 0;
        } else {
            while (selectedIndex != i) {
                // Wrap around if at bottom of list
                if (selectedIndex == itemCount - 1) {
                    selectedIndex = 0;
                    firstVisible = 0;
                } else {
                    selectedIndex++;
                }

                if (selectedIndex == firstVisible + visibleRows) {
                    firstVisible++;
                }
            }
        }
        repaint();
    }

    /**
     * Adds a listener which will be notified when an item is selected.
     */
    public final void addListener(final IndexListener l) {
        if (l == null) {
            return;
        }

        listeners.addElement(l);
    }

    /**
     * Removes the given index listener
     */
    public final void removeListener(final IndexListener l) {
        listeners.removeElement(l);
    }

    /**
     * The overridable keyPressed method
     *
     * @param p_keyCode The key code of the keypress
     */
    public synchronized void keyPressed(final int p_keyCode) {
        if (IMLoader.getInstance().platform != null
                && IMLoader.getInstance().platform.startsWith("SE")
                && p_keyCode == -11) {
            onSoftKeyPressed();
        }

        int keyCode;
        try {
            keyCode = getGameAction(p_keyCode);
        } catch (final Exception e) {
            return;
        }

        if (keyCode == DOWN || p_keyCode == -39) {
            moveDown();
            // Start repeat only for the raw key code
            if (p_keyCode == -39) {
                if (repeatTimer == null) {
                    startRepeatTimer();
                }
            } else {
                onInputEnd();
            }
            repaint();
        } else if (keyCode == UP || p_keyCode == -38) {
            moveUp();
            // Start repeat only for the raw key code
            if (p_keyCode == -38) {
                if (repeatTimer == null) {
                    startRepeatTimer();
                }
            } else {
                onInputEnd();
            }
            repaint();
        } else if (keyCode == LEFT) {
            int n = getVisibleRows() - 2;
            if (getSelectedIndex2() > firstVisible) {
                n = getSelectedIndex2() - firstVisible;
            }

            for (int i = 0; i < n; i++) {
                if (getSelectedIndex2() > 0) {
                    moveUp();
                }
            }
            repaint();
        } else if (keyCode == RIGHT) {
            pageDown();
            repaint();
        } else if (keyCode == FIRE || p_keyCode == -42) {
            if (footer != null && footer.isVisible()) {
                footer.openUrl();
                return;
            }
            if (getItemCount() <= 0) {
                return;
            }
            for (int i = 0; i < listeners.size(); i++) {
                final IndexListener l = (IndexListener) listeners.elementAt(i);
                l.itemSelected(selectedIndex);
            }
        }
    }

    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public void keyReleased(int p_keyCode) {
        int keyCode;
        try {
            keyCode = getGameAction(p_keyCode);
        } catch (final Exception e) {
            return;
        }

        if (keyCode == DOWN || keyCode == UP
                || keyCode == LEFT || keyCode == RIGHT) {
            if (keyCode == DOWN || keyCode == UP) {
                // if repeat keys work, start repeat timer
                if (IMLoader.keyRepeatSupported) {
                    if (repeatTimer == null) {
                        startRepeatTimer();
                    }
                } else {
                    onInputEnd();
                }
            } else {
                // key released
                onInputEnd();
            }
        }
    }

    /**
     * Create repeat timer for held down keys
     */
    private void startRepeatTimer() {
        if (repeatTimer != null) {
            try {
                repeatTimer.cancel();
            } catch (final Exception e) {
            }
        }
        this.repeatTimer = new Timer();
        repeatTimer.schedule(new KeyRepeatTask(this), 500);
    }

    /**
     * Returns the title of the item that was selected by the index
     *
     * @param index The index of the item to retrieve the title of
     * @return String The retrieved title
     */
    public final synchronized String getItemTitle(final int index) {
        final ListItem item = (ListItem) items.elementAt(index);

        return item.getLabel();
    }

    /**
     * Gets the number of entries in this list menu
     *
     * @return int The number of entries in this list menu
     */
    public final synchronized int getItemCount() {
        return itemCount;
    }

    /**
     * Move down one "page" of items
     */
    protected final void pageDown() {
        int n = 0;

        if ((layoutMode & LAYOUT_WIDE_HIRES) != 0) {
            n = 1;
        }

        n = getVisibleRows() - 1 - n;

        if (getSelectedIndex2() < firstVisible + n) {
            n -= getSelectedIndex2() - firstVisible;
        }

        for (int i = 0; i < n; i++) {
            if (getSelectedIndex2() < itemCount - 1) {
                moveDown();
            }
        }
    }

    /**
     * Moves the selected index one position upward
     */
    private void moveUp() {
        final int rowCount = getVisibleItems().size();

        if (footer != null) {
            if (footer.isVisible()) {
                selectedIndex = firstVisible + rowCount - 1;
                footer.setVisible(false);
                return;
            }

            footer.setVisible(false);
        }

        if (getItemCount() <= 1) {
            return;
        }

        // Stop at the top of the list
        if (selectedIndex == 0) {
            return;
        }

        selectedIndex--;

        if (selectedIndex == firstVisible - 1) {
            firstVisible--;
        }
        if (selectedIndex > firstVisible + rowCount - 1) {
            selectedIndex = firstVisible + rowCount - 1;
        }
    }

    /**
     * Moves the selected index one position downwards
     */
    private void moveDown() {
        if (getItemCount() <= 1) {
            return;
        }

        if (selectedIndex >= itemCount - 1) {
            if (footer != null) {
                footer.setVisible(true);
            }
        } else {
            selectedIndex++;
            final Vector v = getVisibleItems();

            int n = v.size();
            v.elementAt(n - 1);

            if (selectedIndex >= firstVisible + (n - 1)
                    && n < itemCount
                    && (selectedIndex != itemCount - 1 || atEnd)) {
                firstVisible = selectedIndex - n + 2;
            }
        }
    }

    public void onInputEnd() {
    }

    public void onSoftKeyPressed() {
    }

    public final void setOverlay(final Painter overlay) {
        this.overlay = overlay;
    }

    public static void markAllRead() {
        if (IMLoader.getChatManager().hasUnreadFlag()) {
            final Enumeration enu = IMLoader.getChatManager().getUnreadMarks().keys();
            while (enu.hasMoreElements()) {
                final String accountUID = (String) enu.nextElement();

                final Contact contact = IMLoader.getContacts().getContact(accountUID);
                if (IMLoader.getChatManager().hasUnreadFrom(contact)) {
                    IMLoader.getChatManager().markRead(contact);
                }
            }
        }
    }

    /**
     * Handle pointer drag event
     *
     * @param x x-coordinate of the dragged point
     * @param y y-coordinate of the dragged point
     */
    protected void pointerDragged(final int x, final int y) {
        final int diff = y - lastPointerY;
        if (diff > 30) {
            pointerState |= 8;
            keyPressed(getKeyCode(DOWN));
            lastPointerY = y;
        } else if (diff < -30) {
            pointerState |= Canvas.LEFT;
            keyPressed(getKeyCode(UP));
            lastPointerY = y;
        }
    }

    /**
     * Handle pointer press event
     *
     * @param x x-coordinate of the pressed point
     * @param y y-coordinate of the pressed point
     */
    protected void pointerPressed(final int x, final int y) {
        lastPointerY = y;
        pointerState = Canvas.UP;
    }

    /**
     * Handle pointer release event
     *
     * @param x x-coordinate of the released point
     * @param y y-coordinate of the released point
     */
    protected void pointerReleased(final int x, final int y) {
        if (pointerState == Canvas.UP) {
            if (y <= fontHeight + 2) {
                final int from = ((Canvas) IMLoader.getCurrent()).getWidth() - 25;
                final int to = ((Canvas) IMLoader.getCurrent()).getWidth() - 2;
                if (x >= from && x <= to) {
                    markAllRead();
                }
                return;
            }

            // Open site banner URL
            if (footer != null && y > height) {
                footer.openUrl();
                return;
            }

            if (x >= 7) {
                final int selHeight = y - (fontHeight + 2);

                // Figure out which item selected.
                int idx = selectedIndex;
                int acc = 0;
                for (int a = firstVisible; a < this.items.size(); a++) {
                    ListItem item = (ListItem) this.items.elementAt(a);
                    acc += item.getRowHeight();
                    if (acc > selHeight) {
                        idx = a;
                        break;
                    }
                }

                System.out.println("idx = " + idx
                        + ", selHeight = " + (height - (fontHeight + 2)) / visibleRows
                        + ", getSelectedIndex() = " + getSelectedIndex2()
                        + ", y = " + selHeight);

                // Is the selected item pressed?
                if (getSelectedIndex2() == idx) {
                    keyPressed(getKeyCode(FIRE));
                } else {
                    // select by index, keeping the scroll position
                    final int first = firstVisible;
                    setSelectedIndex(idx);
                    firstVisible = first;
                }
            } else if (y < scrollPos + (fontHeight + 2)) {
                // Is the first visible item pressed?
                if (getSelectedIndex2() == firstVisible) {
                    // Move one page up
                    int idx = firstVisible - getVisibleRows() + 1;
                    if (idx < 0) {
                        idx = 0;
                    }
                    setSelectedIndex(idx);
                    firstVisible = idx;
                } else {
                    // select the first visible item
                    setSelectedIndex(firstVisible);
                    firstVisible = getSelectedIndex2();
                }
            } else if (y > scrollPos + (fontHeight + 2)) {
                // select by index
                int idx = getSelectedIndex2() + getVisibleRows() - 1;
                if (idx >= getItemCount()) {
                    idx = getItemCount() - 1;
                }
                setSelectedIndex(idx);
            }
        }

        onInputEnd();
    }

    /**
     * Clear key repeat timer
     *
     * @return null
     */
    static Timer clearTimer(final MenuCanvas canvas,
            final Timer timer) {
        canvas.repeatTimer = null;
        return null;
    }
}
