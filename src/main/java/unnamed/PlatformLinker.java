package unnamed;

import core.IMLoader;

import javax.microedition.midlet.MIDlet;

public final class PlatformLinker {
    public static void openUrl(String url) {
        ((MIDlet) IMLoader.getInstance()).platformRequest(url);
    }
}
