package unnamed;

import core.IMLoader;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/** The banner shown under the lists and the chats. */
public final class Notices {

    /**
     * Null until the first getBanner reads the stored list; show replaces the list.
     */
    private static Vector banners = null;

    /** Makes these banners the current ones and redraws the screen. */
    static synchronized void show(Vector entries) {
        banners = entries;
        Displayable current = IMLoader.getCurrent();
        // Only a Canvas is repainted; other screens are left alone.
        if (current instanceof javax.microedition.lcdui.Canvas) {
            ((javax.microedition.lcdui.Canvas) current).repaint();
        }
    }

    /** The current banner, or null when there is none. */
    public static synchronized Banner getBanner() {
        if (banners == null) {
            // The first read takes the list kept by Registry, so a banner can show before any
            // fetch.
            banners = Registry.load();
        }
        return banners.isEmpty() ? null : (Banner) banners.elementAt(0);
    }
}
