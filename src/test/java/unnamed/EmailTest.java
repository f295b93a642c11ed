package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class EmailTest {
    @Test
    public void theRecordIsMailedToATypedAddressAndABadAddressIsNotSent() throws Exception {
        Files.deleteIfExists(Paths.get("stubs/outbox.txt"));
        Phone.mainPage();
        Phone.open("Subjects");
        Phone.open("Planets");
        Phone.command(17);
        Phone.tap("21111113124");
        assertEquals("a@d.ag", PageController.screen.getInputText());
        assertEquals("Email sent", Phone.press(-5).message);
        final String outbox = new String(Files.readAllBytes(Paths.get("stubs/outbox.txt")), "UTF-8");
        assertTrue(outbox.startsWith("To: a@d.ag\nSubject: Mercury\n\nMercury is the smallest planet"));
        Phone.press(-5, -5);
        Phone.tap("23");
        assertEquals("Email not sent", Phone.press(-5).message);
    }
}
