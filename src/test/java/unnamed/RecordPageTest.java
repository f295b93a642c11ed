/*
 * Opens the Planets record and checks its title, the start of its text and the seven command ids
 * of its bar in order. It then steps two records on to Mars, whose first link is Picture.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class RecordPageTest {
    @Test
    public void aLinkedRecordShowsItsTitleTextLinksAndCommandBar() throws Exception {
        Phone.mainPage();
        Phone.open("Subjects");
        final RecordScreen screen = Phone.open("Planets");
        assertEquals("Mercury", screen.title);
        assertTrue(screen.rawData.startsWith("Mercury is the smallest planet"));
        assertEquals(new Vector(java.util.Arrays.asList("14", "10", "17", "12", "21", "19", "13")), screen.controller.commandIds);
        Phone.press(-7, -7);
        assertEquals("Mars", PageController.screen.title);
        assertEquals("Picture", PageController.screen.resultList.labels.elementAt(0));
        // on the bar, the label of the selected command shows in its bubble
        Phone.press(-2, -2);
        assertEquals("Main page", screen.controller.commandLabels.elementAt(screen.selectedIndex));
        final javax.microedition.lcdui.Image frame = Phone.frame(screen);
        boolean bubble = false;
        // Any column of that row with the bubble colour counts, so the check does not depend on
        // where the selected icon sits.
        for (int x = 0; x < screen.getWidth(); x++) {
            bubble |= Phone.pixel(frame, x, screen.getHeight() - 25) == 0xF99B06;
        }
        assertTrue(bubble);
    }
}
