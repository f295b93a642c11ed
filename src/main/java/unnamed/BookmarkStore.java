/*
 * Keeps bookmarks in the record store "bookmarks", one record per bookmark holding three UTF
 * strings in the order zone, record, name. getBookmarks reads every record back in that order into
 * Bookmark objects. The store stays open from construction until close.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** The bookmarks, kept in the phone's record store "bookmarks". */
final class BookmarkStore {
    private final RecordStore store;

    BookmarkStore() throws RecordStoreException {
        // Passing true creates the store on first use, so a missing store is not an error here.
        store = RecordStore.openRecordStore("bookmarks", true);
    }

    Vector getBookmarks() throws RecordStoreException, IOException {
        final Vector bookmarks = new Vector();
        // With no comparator, the enumeration's order is not defined, so the vector need not
        // follow the order the bookmarks were added in.
        final RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
            // The three reads must match the writes of addBookmark field for field; a shorter
            // record makes readUTF throw and ends the whole listing.
            bookmarks.addElement(new Bookmark(in.readUTF(), in.readUTF(), in.readUTF()));
        }
        records.destroy();
        return bookmarks;
    }

    void addBookmark(final String zoneId, final String recordId, final String name) throws RecordStoreException, IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // This write order is the record format that getBookmarks reads back.
        out.writeUTF(zoneId);
        out.writeUTF(recordId);
        out.writeUTF(name);
        final byte[] record = bytes.toByteArray();
        store.addRecord(record, 0, record.length);
    }

    void close() {
        // Errors on closing are swallowed, so callers can close without handling a checked
        // exception.
        try {
            store.closeRecordStore();
        } catch (final RecordStoreException e) {
        }
    }
}
