package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ListItem {

    private String title;
    private String subtitle;
    private boolean compact = false;
    private Image leftImage;
    private Image rightImage;
    private final MenuCanvas owner;

    /**
     * Instantiates the item, with texts and images
     *
     * @param owner The owner
     * @param title The text
     * @param subtitle The additional text
     * @param leftImage The image on the left side
     * @param rightImage The image on the right side
     */
    public ListItem(final MenuCanvas owner,
            final String title,
            final String subtitle,
            final Image leftImage,
            final Image rightImage) {
        this(owner, title, subtitle, leftImage, rightImage, false);
    }

    public ListItem(final MenuCanvas owner,
            final String title,
            final String subtitle,
            final Image leftImage,
            final Image rightImage,
            final boolean compact) {
        this.owner = owner;
        this.title = title;
        this.subtitle = subtitle;
        this.leftImage = leftImage;
        this.rightImage = rightImage;
        this.compact = compact;
    }

    public String getLabel() {
        if (compact && title.equalsIgnoreCase("Twitter")) {
            return title;
        } else if (compact && subtitle != null) {
            return new StringBuffer()
                    .append(title)
                    .append(" (")
                    .append(subtitle)
                    .append(")")
                    .toString();
        } else {
            return title;
        }
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getSubtitle() {
        if (!compact && Config.isAvatarsShown()) {
            return subtitle;
        }
        return null;
    }

    public void setSubtitle(final String subtitle) {
        this.subtitle = subtitle;
    }

    public Image getRightImage() {
        return rightImage;
    }

    public void setRightImage(final Image rightImage) {
        this.rightImage = rightImage;
    }

    public Image getLeftImage() {
        return leftImage;
    }

    public void setLeftImage(final Image leftImage) {
        this.leftImage = leftImage;
    }

    public boolean isCompact() {
        return compact;
    }

    public int getRowHeight() {
        if ((owner.layoutMode & MenuCanvas.LAYOUT_WIDE) != 0) {
            final int leftHeight = leftImage.getHeight();
            final int rightHeight = rightImage.getHeight();
            final int imageHeight = Math.max(leftHeight, rightHeight) + 10;
            final Font font = Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_BOLD, Font.SIZE_SMALL);
            final int fontHeight = 5 + font.getHeight();

            int rh = Math.max(fontHeight, imageHeight);
            if (rh * 10 < owner.height) {
                rh = owner.height / 10;
            }

            return rh;
        } else if ((owner.layoutMode & MenuCanvas.LAYOUT_TALL) != 0) {
            if (compact) {
                final int leftHeight = leftImage.getHeight();
                final Font font = Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD, Font.SIZE_SMALL);
                final int fontHeight = 5 + font.getHeight();

                return Math.max(fontHeight, leftHeight);

            } else if (Config.isAvatarsShown()) {
                return IconCache.getDefaultAvatar().getHeight() + 4;
            } else {
                final int rightHeight = rightImage.getHeight();
                final Font font = Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD, Font.SIZE_SMALL);
                return Math.max(rightHeight, font.getHeight()) + 4;
            }
        } else {
            return 5 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
        }
    }
}
