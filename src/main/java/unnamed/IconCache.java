package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Loads the images of the application once and keeps them. */
public final class IconCache {

    private static final String[] STATUS_NAMES = {"online", "away", "dnd", "na", "invisible", "offline"};

    /**
     * One Image per path for the life of the application, so callers may compare icons by
     * identity, as the tests do with the default avatar.
     */
    private static final Hashtable images = new Hashtable();

    /** The image at a path of the application's resources; a blank one when the file is missing. */
    public static synchronized Image loadImage(String path) {
        Image image = (Image) images.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
            } catch (Exception e) {
                // A missing or unreadable file gets a 1x1 blank image, which is cached too, so the
                // file is tried only once.
                image = Image.createImage(1, 1);
            }
            images.put(path, image);
        }
        return image;
    }

    /** An image by name, such as "arrow_down", or by its path. */
    public static Image getImage(String name) {
        // A bare name becomes a resource path: "arrow_down" reads "/arrow_down.png".
        return loadImage(name.startsWith("/") ? name : "/" + name + ".png");
    }

    /** The icon of a status from 1 (online) to 6 (offline); offline for any other value. */
    public static Image getStatusIcon(byte status) {
        // Status 1..6 maps to index 0..5: 3 gives "status_dnd", while 0 or 7 give
        // "status_offline".
        return getImage("status_" + STATUS_NAMES[status >= 1 && status <= 6 ? status - 1 : 5]);
    }

    public static Image getConnectingIcon() {
        return getImage("status_connecting");
    }

    /** The icon of a network, named by its protocol id. */
    public static Image getTransportIcon(char protocol) {
        String id = AccountManager.getProtocolId(new Character(protocol));
        // An empty id falls back to "transport_unknown".
        return getImage("transport_" + (id.length() > 0 ? id : "unknown"));
    }

    public static Image getUnreadMessageIcon() {
        return loadImage("/message.png");
    }

    public static Image getDefaultAvatar() {
        return loadImage("/avatar.png");
    }

    /** The left icon of a contact row: the unread mark while messages wait, else the status. */
    public static Image getContactImage(Contact contact) {
        return ChatManager.getInstance().hasUnreadFrom(contact) ? getUnreadMessageIcon() : getStatusIcon(contact.getStatus());
    }

    /** The right icon of a contact row: its network. */
    public static Image getContactTransportIcon(Contact contact) {
        return getTransportIcon(contact.getTr());
    }
}
