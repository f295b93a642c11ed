/*
 * Runs command 19 with typed text, first on the main page and then on the Rivers record. The reply
 * page is titled after its source and carries the record's raw data unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EditTest {
    @Test
    public void theRecordsRawDataGoesToTheEditorAndItsReplyShows() throws Exception {
        // a page with no record of its own
        Phone.mainPage();
        Phone.command(19);
        Phone.tap("6667");
        assertEquals("Edited: Main", Phone.press(-5).title);
        Phone.command(12);
        Phone.open("Subjects");
        final String text = Phone.open("Rivers").rawData;
        Phone.command(19);
        Phone.tap("6667");
        final RecordScreen screen = Phone.press(-5);
        assertEquals("Edited: Nile", screen.title);
        assertEquals(text, screen.rawData);
    }
}
