package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** Reads the numbered images /n.png of the jar. */
final class ImageLoader {
    /**
     * Returns null when the image cannot be read.
     */
    static Image loadImage(final int n) {
        try {
            return Image.createImage("/" + n + ".png");
        } catch (final IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
