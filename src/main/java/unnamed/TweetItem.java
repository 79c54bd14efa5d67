package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

final class TweetItem extends ListItem
{
    private boolean favorite;
    private Contact owner2;
    private String senderName;
    private Image avatar;
    private String messageId;
    private String timeText;
    private String text;
    private int imageHeight = 0;
    private Vector lines;
    private int height;
    private boolean hasUrl = false;
    private String url;
        
    public TweetItem(TweetListForm list, Contact owner, String text, boolean isFavorite, String msgid, String time)
    {
        super(list, "", "", null, null, false);
        favorite = isFavorite;
        messageId = msgid;
        timeText = time;
        owner2 = owner;
        senderName = owner.getLogin();
        // The label keeps the TextFilter.filterLine result, while the wrapping and URL search
        // below use the unfiltered argument.
        this.text = core.TextFilter.filterLine(text);
        avatar = owner.getAvatar();
        boolean noImage = false;
        if (Config.isAvatarsShown() && avatar != null) {
        	imageHeight = avatar.getHeight();
        } else {
        	noImage = true;
        }
        lines = TweetListForm.wrapText(list, text);
        int foundPos;
        if ((foundPos = text.indexOf("http://")) >= 0) {
            hasUrl = true;
            String _tmpText = text + " ";
            int endPos = _tmpText.indexOf(" ", foundPos);
            url = text.substring(foundPos, endPos);
        }
        // Without a shown avatar, one extra font line is reserved in its place.
        int extraLines =  ((noImage) ? 1 : 0);
        // For example, a 32 px avatar, 16 px font and 3 lines give 32+48+4=84. Without the avatar:
        // 0+16*4+4=68.
        height = imageHeight + (TweetListForm.getTextFont().getHeight() * (lines.size() + extraLines)) + 4;
    }

    static boolean hasUrl(TweetItem tweetItem) {
    	return tweetItem.hasUrl;
    }

	public final String getUrl() {
		return url;
	}

	public final int getRowHeight() {
		return height;
	}

	public final boolean isFavorite() {
		return favorite;
	}

	public final void setFavorite(boolean isFavorite) {
		this.favorite = isFavorite;
	}

	public final Contact getOwner() {
		return owner2;
	}

	public final String getSenderName() {
		return senderName;
	}

	public final Image getAvatar() {
		return avatar;
	}

	public final String getMessageId() {
		return messageId;
	}

	public final String getTimeText() {
		return timeText;
	}

	public final String getLabel() {
		return text;
	}

	public final Vector getLines() {
		return lines;
	}
}
