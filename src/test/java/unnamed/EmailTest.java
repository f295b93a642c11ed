/*
 * Mails the shown record with command 17 to a typed address and checks the outbox file under
 * stubs. It then checks that a send cancelled midway shows nothing, and that a short address is
 * answered with "Email not sent".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class EmailTest {
    @Test
    public void theRecordIsMailedToATypedAddressAndABadAddressIsNotSent() throws Exception {
        // Deleting the old outbox first means the startsWith check sees only this run's mail at
        // the head of the file.
        Files.deleteIfExists(Paths.get("stubs/outbox.txt"));
        Phone.mainPage();
        Phone.open("Subjects");
        Phone.open("Planets");
        // back from the next record: the mail is of the record shown
        Phone.press(-7, -7, -6);
        Phone.command(17);
        Phone.tap("21111113124");
        assertEquals("a@d.ag", PageController.screen.getInputText());
        assertEquals("Email sent", Phone.press(-5).message);
        final String outbox = new String(Files.readAllBytes(Paths.get("stubs/outbox.txt")), "UTF-8");
        assertTrue(outbox.startsWith("To: a@d.ag\nSubject: Venus\n\nVenus is the hottest planet"));
        Phone.press(-5, -5);
        Phone.tap("23");
        final RecordScreen screen = PageController.screen;
        final String server = Config.get("server");
        // A socket that accepts without replying keeps the send pending, so -6 can cancel it
        // mid-request.
        try (ServerSocket silent = new ServerSocket(0)) {
            Config.values.put("server", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            Phone.onPhone(() -> screen.keyPressed(-5));
            final Socket request = silent.accept();
            Phone.press(-6);
            request.close();
        }
        Config.values.put("server", server);
        // a cancelled send shows nothing, and back and email work again
        Phone.until(() -> screen.controller.getMode() == 4);
        assertEquals("", screen.message);
        // Back from Venus after the cancel reaches Mercury, the record before it.
        assertEquals("Mercury", Phone.press(-6).title);
        Phone.command(17);
        Phone.tap("23");
        assertEquals("Email not sent", Phone.press(-5).message);
    }
}
