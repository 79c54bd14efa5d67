package unnamed;

import core.IMLoader;

import javax.microedition.io.ConnectionNotFoundException;

public final class PlatformLinker {
    public static void openUrl(String url) throws ConnectionNotFoundException {
        IMLoader.getInstance().platformRequest(url);
    }
}
