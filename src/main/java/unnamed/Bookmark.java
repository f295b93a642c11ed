package unnamed;

/** One stored bookmark: the zone, the record and the name the user gave it. */
final class Bookmark {
    /**
     * BookmarkStore writes these fields in this order: zone, record, name.
     */
    final String zoneId;
    final String recordId;
    private final String name;

    Bookmark(final String zoneId, final String recordId, final String name) {
        this.zoneId = zoneId;
        this.recordId = recordId;
        this.name = name;
    }

    String getName() {
        return name;
    }
}
