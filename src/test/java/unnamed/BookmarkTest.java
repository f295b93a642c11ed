/*
 * Drives the bookmark command through the phone: a one-character name is refused, a typed name is
 * stored, and the same name again is refused. The store then holds only the one bookmark, with the
 * record and zone ids of the Rivers record. A page without a record of its own can also be
 * bookmarked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class BookmarkTest {
    @Test
    public void aTypedNameIsStoredOnceAndTooShortOrDuplicateNamesAreRefused() throws Exception {
        Phone.mainPage();
        Phone.open("Subjects");
        Phone.open("Rivers");
        Phone.command(14);
        Phone.tap("2");
        // One tap gives a single character, below the two-character minimum the reply names.
        assertEquals("Please type at least 2 characters.", Phone.press(-5).message);
        Phone.press(-5, -5);
        Phone.tap("633");
        assertEquals("Bookmarked Successfully", Phone.press(-5).message);
        Phone.press(-5, -5);
        Phone.tap("633");
        assertEquals("Bookmark name already exist.", Phone.press(-5).message);
        final Vector bookmarks = new BookmarkStore().getBookmarks();
        // The duplicate was refused, so the store holds one entry, the name "me" typed with the
        // keys 6, 3, 3.
        assertEquals(1, bookmarks.size());
        final Bookmark bookmark = (Bookmark) bookmarks.elementAt(0);
        assertEquals("me", bookmark.getName());
        assertEquals("4", bookmark.recordId);
        assertEquals("2", bookmark.zoneId);
        // a page with no record of its own
        Phone.command(12);
        Phone.command(14);
        Phone.tap("62");
        assertEquals("Bookmarked Successfully", Phone.press(-5).message);
    }
}
