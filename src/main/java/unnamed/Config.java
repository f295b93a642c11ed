/*
 * Reads the jar's /config.txt on the first get, decodes it as UTF-8 and keeps its key=value lines
 * in one static table; getText and getSetting are plain lookups in it. parse, with another
 * separator, also splits link queries and server replies.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Texts and settings, read once from the key=value lines of /config.txt in the jar.
 */
public final class Config {
    static Hashtable values;

    /**
     * Synchronized so that two threads making the first call do not both load the file; after a
     * failed read the empty table stays, and later lookups return null with no retry.
     */
    public static synchronized String get(final String key) {
        if (values == null) {
            values = new Hashtable();
            try {
                final InputStream in = Config.class.getResourceAsStream("/config.txt");
                parse(new String(read(in), "UTF-8"), '\n', values);
                in.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        return (String) values.get(key);
    }

    public static String getText(final String key) {
        return get(key);
    }

    public static String getSetting(final String key) {
        return get(key);
    }

    static byte[] read(final InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        // read returns -1 only at the end of the stream, so every chunk of up to 1024 bytes is
        // copied.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** Puts each key=value entry of text, the entries cut at separator, into values. */
    static Hashtable parse(final String text, final char separator, final Hashtable values) {
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            // The first '=' after start; an entry with no '=' before its separator is skipped.
            // Example: "a = b=c" gives key "a" and value "b=c".
            final int equals = text.indexOf('=', start);
            if (equals >= 0 && equals < end) {
                // A repeated key keeps its last value.
                values.put(text.substring(start, equals).trim(), text.substring(equals + 1, end).trim());
            }
            // Steps past the separator; after the last entry end + 1 passes the length and the
            // loop stops.
            start = end + 1;
        }
        return values;
    }
}
