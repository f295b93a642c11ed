package mobi.midp;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Config;
import unnamed.ScreenMetrics;

/**
 * Shared images of the canvases and the helpers that build requests. The icon and soft-key images
 * are blank placeholders, one flat colour each.
 */
public final class Resources {
    /**
     * Indexes into images. Those below iconAccept (8) are 16 pixels wide and the rest are 20.
     */
    public static final byte barIndex = 0;
    public static final byte leftIndex = 1;
    public static final byte selectIndex = 2;
    public static final byte dialogLeftIndex = 3;
    public static final byte rightSlideIndex = 4;
    public static final byte rightIndex = 5;
    public static final byte rightAltIndex = 6;
    public static final byte helpIndex = 7;
    public static final byte iconAccept = 8;
    public static final byte iconBookmark = 9;
    public static final byte iconExit = 10;
    public static final byte iconEdit = 11;
    public static final byte iconEmail = 12;
    public static final byte iconHelp = 13;
    public static final byte iconOk = 14;
    public static final byte iconSubjects = 15;

    /**
     * One colour per image, and this length sets images.length. The sixteen entries must stay in
     * step with the index constants 0 to 15.
     */
    private static final int[] COLOURS = {0x404040, 0x993333, 0x339933, 0x333399, 0x999933, 0x993399, 0x339999, 0x996633,
            0xCC6666, 0x66CC66, 0xCC3333, 0x6666CC, 0xCCCC66, 0xCC66CC, 0x66CCCC, 0xCC9966};

    /** Soft-key images (16 x 20) then command icons (20 x 20). */
    public static final Image[] images = new Image[COLOURS.length];
    /** The strip image tiled to the screen's width; the background of the icon bar and the title. */
    public static Image stripBuffer;
    /** The text entry strip, as wide as the screen. */
    public static final Image keyboardStrip = flat(ScreenMetrics.screenWidth, 20, 0x202020);
    /** 1 while an email is being sent, so the loading label reads "S E N D I N G". */
    public static int sendState = 0;

    static {
        for (int i = 0; i < images.length; i++) {
            images[i] = flat(i < iconAccept ? 16 : 20, 20, COLOURS[i]);
        }
    }

    private static Image flat(final int width, final int height, final int colour) {
        final Image image = Image.createImage(width, height);
        final Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static void flush() {
        // Both methods only request a garbage collection.
        System.gc();
    }

    public static void freeMemory() {
        System.gc();
    }

    /** The server address, the page, and every shared value as a URL-encoded query. */
    public static String buildUrl(final String page, final MobiViewer viewer) {
        // The page is appended straight after the server setting, with no separator added.
        final StringBuffer url = new StringBuffer(Config.getSetting("server")).append(page);
        char separator = '?';
        // The separator becomes '&' after the first pair. Hashtable order is not fixed, so the
        // order of the values can vary. Example: {next=a b} gives "?next=a%20b".
        for (final Enumeration keys = viewer.getHashtable().keys(); keys.hasMoreElements(); separator = '&') {
            final String key = (String) keys.nextElement();
            // Keys must be Strings. Values are sent as their toString().
            url.append(separator).append(key).append('=').append(encode(viewer.getHashtable().get(key).toString()));
        }
        return url.toString();
    }

    private static String encode(final String value) {
        final StringBuffer encoded = new StringBuffer();
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (final java.io.UnsupportedEncodingException e) {
            // This falls back to the platform's default encoding.
            bytes = value.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            final int b = bytes[i] & 0xFF;
            // Only letters, digits, '-', '_' and '.' pass unchanged. Every other byte, space
            // included, becomes %XX.
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_' || b == '.') {
                encoded.append((char) b);
            } else {
                // 0x100 | b forces three hex digits, and dropping the leading '1' leaves two.
                // Example: 0x0A gives "10a", then "0A".
                encoded.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
            }
        }
        return encoded.toString();
    }
}
