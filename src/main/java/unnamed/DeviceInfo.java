package unnamed;

import core.IMLoader;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/** Facts about the device and text helpers for its screen. */
public final class DeviceInfo {

    private static final String[] IMEI_PROPERTIES = {"com.nokia.IMEI", "com.nokia.mid.imei", "phone.imei",
        "com.sonyericsson.imei", "com.samsung.imei", "com.siemens.imei", "com.motorola.IMEI", "IMEI"};

    private static final String[] SMILEYS = {":-)", ":-(", ":-$", ":-D", ":-P", ":-p", ":-O", ":-o", ":'(", ";-)",
        ":)", ":(", ":$", ":@", ":D", ":P", ":p", ":O", ":o", ";)"};

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private static int screenWidth = 0;

    /** The text, cut and ended with "..." where it is wider than maxWidth. */
    public static String fitText(Font font, String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (font.stringWidth(text) <= maxWidth) {
            return text;
        }
        int n = text.length();
        while (n > 0 && font.stringWidth(text.substring(0, n) + "...") > maxWidth) {
            n--;
        }
        return n > 0 ? text.substring(0, n) + "..." : "";
    }

    /** The width of a text in which each smiley code is drawn as a smiley image. */
    public static int stringWidth(String text, Font font) {
        int smileyWidth = IconCache.getImage("smiley_amused").getWidth();
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int k = 0;
            while (k < SMILEYS.length && !text.startsWith(SMILEYS[k], i)) {
                k++;
            }
            if (k < SMILEYS.length) {
                width += smileyWidth;
                i += SMILEYS[k].length() - 1;
            } else {
                width += font.charWidth(text.charAt(i));
            }
        }
        return width;
    }

    /** Whether the text holds a smiley code. */
    public static boolean hasSmiley(String text) {
        return ChatCanvas.hasSmiley(text);
    }

    /** A message time as day.month.year hours:minutes. */
    public static String formatTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        return calendar.get(Calendar.DAY_OF_MONTH) + "." + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR)
            + " " + (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
    }

    /** Encodes a form value: UTF-8, letters, digits and -_.* kept, space as +, the rest as %XX. */
    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append(HEX[b >> 4]).append(HEX[b & 15]);
            }
        }
        return sb.toString();
    }

    public static String getAppVersion() {
        return IMLoader.getInstance().getProperty("MIDlet-Version");
    }

    /** The IMEI that the phone maker publishes as a system property, or null. */
    public static String getImei() {
        for (int i = 0; i < IMEI_PROPERTIES.length; i++) {
            String imei = System.getProperty(IMEI_PROPERTIES[i]);
            if (imei != null && imei.length() > 0) {
                return imei;
            }
        }
        return null;
    }

    public static synchronized int getScreenWidth() {
        if (screenWidth == 0) {
            screenWidth = new Canvas() {
                protected void paint(javax.microedition.lcdui.Graphics g) {
                }
            }.getWidth();
        }
        return screenWidth;
    }

    /** False on the old Series 60 phones that cannot keep a socket open. */
    public static boolean isFullFeatured() {
        String platform = System.getProperty("microedition.platform");
        return platform == null || !(platform.startsWith("Nokia3650") || platform.startsWith("Nokia7650")
            || platform.startsWith("Nokia7210") || platform.startsWith("Nokia7250") || platform.startsWith("NokiaN-Gage"));
    }

    /** The MD5 digest of a text, in lower-case hex. */
    public static String digest(String text) {
        byte[] bytes = (text == null ? "" : text).getBytes();
        MD5Digest md5 = new MD5Digest();
        md5.update(bytes, bytes.length);
        byte[] d = md5.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < d.length; i++) {
            sb.append(HEX[(d[i] >> 4) & 15]).append(HEX[d[i] & 15]);
        }
        return sb.toString();
    }
}
