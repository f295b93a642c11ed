/*
 * Holds what a record page shows (its links, listed entries, title, next and current record ids
 * and page data) so the page can be rebuilt from memory.
 */
package unnamed;

/** A snapshot of a record page, for going back without a request. */
final class HistoryEntry {
    final String[] links;
    final ResultList results;
    final String title;
    final Integer nextRecordId;
    final String recordId;
    final String[][] pageData;

    /**
     * The arrays and the list are kept as given, so later changes to them show through.
     */
    HistoryEntry(final String[] links, final ResultList results, final String title, final Integer nextRecordId,
            final String recordId, final String[][] pageData) {
        this.links = links;
        this.results = results;
        this.title = title;
        this.nextRecordId = nextRecordId;
        this.recordId = recordId;
        this.pageData = pageData;
    }
}
