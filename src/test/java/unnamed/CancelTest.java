/*
 * Checks that cancelling a load in progress leaves the main page as it was. The server setting
 * points at a local socket that accepts but never answers, so the request stays pending until -6
 * cancels it. The test then waits for the cancel flag to clear, closes the connection, and
 * restores the server before checking that a normal page load still works.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class CancelTest {
    @Test
    public void cancellingALoadStopsItShowsNothingAndThePageStaysUsable() throws Exception {
        final RecordScreen screen = Phone.mainPage();
        final String server = Config.get("server");
        try (ServerSocket silent = new ServerSocket(0)) {
            Config.values.put("server", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            Phone.onPhone(() -> screen.keyPressed(-2));
            Phone.onPhone(() -> screen.keyPressed(-5));
            // accept returns once the phone has connected, so the request is known to be in flight
            // before the cancel.
            final Socket request = silent.accept();
            assertTrue(RecordScreen.requestPending);
            Phone.press(-6);
            Phone.until(() -> !PageController.cancelled);
            request.close();
        }
        assertSame(screen, Phone.current());
        assertEquals("Main", screen.title);
        assertEquals("", screen.message);
        assertFalse(RecordScreen.requestPending);
        Config.values.put("server", server);
        assertEquals("Subjects", Phone.open("Subjects").title);
    }
}
