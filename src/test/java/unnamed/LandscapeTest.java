/*
 * Starts the emulator on a resizable 320 by 240 device, wider than it is tall, and checks that the
 * first screen is painted white at its corner. Any key press then ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LandscapeTest {
    @Test
    public void aWideScreenShowsTheAlertAndAnyKeyExits() throws Exception {
        Phone.start("--resizableDevice", "320", "240");
        final ScreenMetrics splash = (ScreenMetrics) Phone.current();
        // the alert is drawn over white, in place of the splash
        assertEquals(0xFFFFFF, Phone.pixel(Phone.frame(splash), 5, 5));
        Phone.onPhone(() -> splash.keyPressed(Canvas.KEY_NUM7));
        Phone.until(() -> MIDletBridge.getCurrentMIDlet() != Phone.viewer);
    }
}
