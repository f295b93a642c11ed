/*
 * Checks the exit confirmation. Command 13 puts the controller into waiting and -7 answers no,
 * back to the main page. After -5 reopens the question, -3 then -5 accept it, and the test waits
 * until the running MIDlet is no longer the viewer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksFirstNoReturnsToThePageAndYesExits() throws Exception {
        final RecordScreen screen = Phone.mainPage();
        Phone.command(13);
        assertTrue(screen.controller.isWaiting());
        // the confirmation's backdrop covers the page
        assertEquals(0x782828, Phone.pixel(Phone.frame(screen), screen.getWidth() / 2, screen.getHeight() / 2 - 20));
        Phone.press(-7);
        assertFalse(screen.controller.isWaiting());
        assertEquals("Main", screen.title);
        Phone.press(-5);
        assertTrue(screen.controller.isWaiting());
        Phone.press(-3);
        Phone.onPhone(() -> screen.keyPressed(-5));
        Phone.until(() -> MIDletBridge.getCurrentMIDlet() != Phone.viewer);
    }
}
