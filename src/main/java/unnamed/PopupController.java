package unnamed;

/** A controller with no commands of its own, registered when a page's own controller is not. */
final class PopupController extends PageController {
    PopupController(final int mode) {
        // Narrowed to a byte; values above 127 wrap.
        this.mode = (byte) mode;
    }

    public byte getMode() {
        return mode;
    }

    public String[] getItems() {
        // No items of its own.
        return null;
    }

    public void dispatchCommand(final int command) {
        // Every command goes to the shared handling.
        handleCommand(command);
    }

    public Integer getNextRecordId() {
        return null;
    }

    public void refreshList(final boolean zoomedOut, final boolean clearCurrent) {
    }
}
