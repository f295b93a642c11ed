/*
 * Steps forward through the Planets records from Mercury to Mars, where a further -7 sets
 * endReached and leaves Mars shown. It then goes back, checking that back reuses stored history
 * rather than loading again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NextAndBackTest {
    @Test
    public void nextRecordsUntilTheEndThenBackFromHistoryWithoutARequest() throws Exception {
        Phone.mainPage();
        Phone.open("Subjects");
        Phone.open("Planets");
        Phone.press(-5);
        assertEquals("Venus", PageController.screen.title);
        Phone.press(-7);
        assertEquals("Mars", PageController.screen.title);
        final ServerConnection lastRequest = PageController.loader;
        Phone.press(-7);
        assertTrue(PageController.screen.endReached);
        assertEquals("Mars", PageController.screen.title);
        // Pressing -5 at the end clears the endReached flag again.
        Phone.press(-5);
        assertFalse(PageController.screen.endReached);
        Phone.press(-6);
        assertEquals("Venus", PageController.screen.title);
        assertTrue(PageController.screen.rawData.startsWith("Venus is the hottest"));
        // The loader is the same object as before, so Venus came from history with no new request
        // to the server.
        assertSame(lastRequest, PageController.loader);
        Phone.press(-6, -6);
        // with no history left, back goes through the page stack: to the subjects page
        assertEquals("Subjects", PageController.screen.title);
    }
}
