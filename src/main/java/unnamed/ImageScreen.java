/*
 * A full-screen canvas that draws a picture, scaled once to its record screen's size, at the top
 * left; any key makes that record screen current again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Shows a picture scaled to the screen; a key returns to the record screen. */
final class ImageScreen extends Canvas {
    private final Image image;
    private final RecordScreen screen;

    ImageScreen(final Image image, final DialogState controller, final RecordScreen screen) {
        setFullScreenMode(true);
        this.screen = screen;
        // Scaled here once, to the record screen's width and height, so paint only draws the
        // stored image.
        this.image = screen.scaleImage(image, screen.getWidth(), screen.getHeight());
    }

    protected void paint(final Graphics g) {
        g.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Every key, the soft keys included, returns.
     */
    protected void keyPressed(final int keyCode) {
        PageController.viewer.getDisplay().setCurrent(screen);
    }
}
