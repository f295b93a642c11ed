/*
 * Checks lower-level rules on one main page started once for the whole class: the history cap, the
 * iteration countdown, an unreachable server, popup word breaking and multi-tap entry. Private
 * DialogState members are reached by reflection. The tests reset the history and the server
 * setting they change, so later tests still meet the normal main page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import mobi.midp.Resources;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on a running phone. */
public class RulesTest {
    /**
     * Shared by all the tests in the class, set once in start().
     */
    private static RecordScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Phone.mainPage();
    }

    @Test
    public void historyKeepsTheNewest15Pages() throws Exception {
        final DialogState page = new DialogState((byte) 4);
        final Method push = DialogState.class.getDeclaredMethod("pushHistory");
        push.setAccessible(true);
        // Clearing the static history first makes the count start from zero. With 17 pushes and a
        // cap of 15, the two oldest, ids "1" and "2", are dropped, so the first kept entry is "3".
        DialogState.history = null;
        for (int i = 1; i <= 17; i++) {
            page.recordId = Integer.toString(i);
            push.invoke(page);
        }
        assertEquals(15, DialogState.history.size());
        assertEquals("3", ((HistoryEntry) DialogState.history.elementAt(0)).recordId);
        DialogState.history = null;
    }

    @Test
    public void iterationCountsDownAndFallsBackToTheSavedValue() throws Exception {
        final Method decrement = DialogState.class.getDeclaredMethod("decrementIteration", String.class);
        decrement.setAccessible(true);
        // A null count gives an empty string, and "3" counts down to "2".
        assertEquals("", decrement.invoke(null, (Object) null));
        assertEquals("2", decrement.invoke(null, "3"));
        final java.lang.reflect.Field saved = DialogState.class.getDeclaredField("lastIteration");
        saved.setAccessible(true);
        // A value that is not a number falls back to the saved lastIteration, or to "" when none
        // is saved, as the next two checks show.
        saved.set(null, null);
        assertEquals("", decrement.invoke(null, "x"));
        saved.set(null, "7");
        assertEquals("7", decrement.invoke(null, "x"));
    }

    @Test
    public void aServerThatCannotBeReachedShowsItsErrorAndThePageStays() throws Exception {
        final String server = Config.get("server");
        final int port;
        // The socket is closed as soon as its free port is read, so a connection to that port is
        // refused and the load fails at once.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Config.values.put("server", "http://127.0.0.1:" + port + "/");
        try {
            Phone.command(10);
        } finally {
            Config.values.put("server", server);
        }
        assertSame(screen, Phone.current());
        assertEquals("Main", screen.title);
        assertTrue(screen.message.length() > 0);
        // The error message is dismissed so the next test starts on a page with no popup.
        Phone.press(-5);
    }

    @Test
    public void aPopupBreaksAWordWiderThanItself() throws Exception {
        // The address has no spaces, so it is one word wider than the popup and has to be broken.
        screen.showMessage("Not found: http://127.0.0.1:8917/searchDataResults.mobi?search=planets");
        Phone.frame(screen);
        // The line count is the popup image height, less the image at Resources.leftIndex and 25
        // more pixels, divided by the plain font's line height.
        final int lines = (screen.popupImage.getHeight() - Resources.images[Resources.leftIndex].getHeight() - 25)
                / MainCanvas.plainFont.getHeight();
        assertTrue(lines >= 3);
        Phone.press(-5);
    }

    @Test
    public void multiTapCyclesLettersSwitchesCaseAndStopsAt39Characters() throws Exception {
        // Command 21 opens text entry. Four taps on 2 cycle round to the digit "2", 333 gives f,
        // and # switches case so 4 gives G.
        Phone.command(21);
        Phone.tap("2222");
        assertEquals("2", screen.getInputText());
        Phone.tap("333#4");
        assertEquals("2fG", screen.getInputText());
        // Two -3 presses move the insertion point back before "fG", so the text from #9 lands
        // after the first character, giving "29fG".
        Phone.press(-3, -3);
        Phone.tap("#9");
        assertEquals("29fG", screen.getInputText());
        Phone.tap("#");
        // 24 pairs of the keys 4 and 5 offer 48 more characters after the 4 already typed, but the
        // text stops at 39.
        for (int i = 0; i < 24; i++) {
            Phone.press(Canvas.KEY_NUM4, Canvas.KEY_NUM5);
        }
        assertEquals(39, screen.getInputText().length());
        Phone.press(-6);
        assertEquals("", screen.getInputText());
    }
}
