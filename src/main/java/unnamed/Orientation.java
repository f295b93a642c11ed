package unnamed;

/** Cleared when the screen turns to landscape, where the application does not work. */
final class Orientation {
    /**
     * Static, so every screen shares it. It starts true.
     */
    static boolean portraitOnly = true;
}
