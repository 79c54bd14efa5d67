package unnamed;

import java.util.Vector;

/** Reads the banner list that the stats server sends: lines of "image path|click URL". */
final class Parser {

    /** The banners of the list whose images could be fetched; never null. */
    static Vector parse(String text) {
        Vector banners = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            // start moves past the newline before any skip; trim removes the '\r' of "\r\n" lines.
            start = end + 1;
            int bar = line.indexOf('|');
            // Comments, lines without a bar and lines with an empty path (bar at 0) are skipped.
            if (line.startsWith("#") || bar <= 0) {
                continue;
            }
            String path = line.substring(0, bar).trim();
            byte[] data = path.startsWith("http://") ? HttpApi.fetchBytes(path) : HttpApi.fetchPath(path);
            try {
                Banner banner = new Banner();
                banner.setImageData(data);
                banner.setUrl(line.substring(bar + 1).trim());
                banners.addElement(banner);
            } catch (Exception e) {
                // an image that is missing or not readable leaves its banner out
            }
        }
        return banners;
    }
}
