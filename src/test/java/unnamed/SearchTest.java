/*
 * Searches from the Planets record with command 21 and the keys 2, 6, 6, which give "an". The
 * results page lists only Danube, and opening it shows that record. Back returns to the results
 * page with Danube's record id "6" still in its list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class SearchTest {
    @Test
    public void typedTextListsTheMatchingRecordsWhichOpenAndGoBackToTheResults() throws Exception {
        Phone.mainPage();
        Phone.open("Subjects");
        Phone.open("Planets");
        Phone.command(21);
        Phone.tap("266");
        final RecordScreen results = Phone.press(-5);
        assertEquals("Search: an", results.title);
        assertEquals(new Vector(Arrays.asList("Danube")), results.resultList.labels);
        assertEquals("Danube", Phone.open("Danube").title);
        assertEquals("Search: an", Phone.press(-6).title);
        assertEquals(new Vector(Arrays.asList("6")), PageController.screen.resultList.recordIds);
    }
}
