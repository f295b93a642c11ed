/*
 * Walks the main, subjects, help and about pages, checking each title. Command 10 leads to
 * Subjects and command 12 to Main. Help and about have no commands on their bar, and back from
 * help returns to Main.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PagesTest {
    @Test
    public void mainSubjectsHelpAndAboutShowWithTheirTitles() throws Exception {
        Phone.mainPage();
        Phone.open("Subjects");
        Phone.open("Rivers");
        assertEquals("Subjects", Phone.command(10).title);
        Phone.open("Planets");
        assertEquals("Main", Phone.command(12).title);
        final RecordScreen help = Phone.open("Help");
        assertEquals("Help", help.title);
        assertTrue(help.controller.commandIds.isEmpty());
        // a colour choice sets the colour of the text
        Phone.open("Yellow text");
        assertEquals(0xFFFF00, help.textColour);
        assertEquals("Main", Phone.press(-6).title);
        final RecordScreen about = Phone.open("About");
        assertEquals("About", about.title);
        assertTrue(about.controller.commandIds.isEmpty());
    }
}
