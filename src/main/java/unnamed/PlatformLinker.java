package unnamed;

import core.IMLoader;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class PlatformLinker {
    public static void openUrl(String url) throws ConnectionNotFoundException {
        ((MIDlet) IMLoader.getInstance()).platformRequest(url);
    }
}
