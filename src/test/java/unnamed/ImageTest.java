/*
 * Opens the Picture entry of the Mars record and checks that the picture screen paints the same
 * colour near two opposite corners, so the picture covers the screen. A single number key then
 * returns to the very same Mars screen object.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ImageTest {
    @Test
    public void aRecordsPictureFillsTheScreenAndAKeyReturns() throws Exception {
        Phone.mainPage();
        Phone.open("Subjects");
        Phone.open("Planets");
        // Two -7 presses step from Mercury past Venus to Mars.
        final RecordScreen mars = Phone.press(-7, -7);
        Phone.open("Picture");
        Phone.until(() -> Phone.current() instanceof ImageScreen);
        final ImageScreen picture = (ImageScreen) Phone.current();
        final javax.microedition.lcdui.Image frame = Phone.frame(picture);
        assertEquals(0xBE5028, Phone.pixel(frame, 2, 2));
        assertEquals(0xBE5028, Phone.pixel(frame, picture.getWidth() - 3, picture.getHeight() - 3));
        Phone.onPhone(() -> picture.keyPressed(Canvas.KEY_NUM5));
        assertSame(mars, Phone.current());
        assertEquals("Mars", mars.title);
    }
}
