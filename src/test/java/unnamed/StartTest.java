/*
 * Checks start-up by sampling painted pixels. The splash shows its colour at first, and a key
 * press keeps the same splash screen while it wipes to the background colour. A second key press
 * shows the loading screen until the main page arrives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashWipesToTheBackgroundAndAKeyLoadsTheMainPage() throws Exception {
        Phone.start();
        final ScreenMetrics splash = (ScreenMetrics) Phone.current();
        assertEquals(0x1E3C78, Phone.pixel(Phone.frame(splash), 5, 5));
        Phone.onPhone(() -> splash.keyPressed(-5));
        assertTrue(Phone.current() == splash);
        // The wipe runs over several frames, so the test polls until the corner reaches the
        // background colour.
        Phone.until(() -> Phone.pixel(Phone.frame(splash), 5, 5) == 0x0A1E3C);
        Phone.onPhone(() -> splash.keyPressed(-5));
        // the loading screen: the background, a wave along the bottom
        assertEquals(0x2850C8, Phone.pixel(Phone.frame(splash), 2, splash.getHeight() - 2));
        Phone.until(() -> Phone.current() instanceof RecordScreen);
        assertEquals("Main", ((RecordScreen) Phone.current()).title);
    }
}
