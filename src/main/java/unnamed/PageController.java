package unnamed;

import java.util.Vector;

import mobi.midp.MobiViewer;

/**
 * Base of the page controllers. The canvas reads a page's commands from it (commandLabels and the
 * numeric commandIds) and hands it the chosen command; the commands every page shares are here.
 */
public abstract class PageController {
    /**
     * Set once by the first startApp. The controllers reach the MIDlet through it.
     */
    public static MobiViewer viewer;
    static RecordScreen screen;
    /** The request in progress. */
    static ServerConnection loader;
    /** Set when a load is cancelled or fails; the next showScreen shows nothing. */
    public static boolean cancelled;
    static boolean initialized;
    static boolean active;
    static final String subjectsLabel = "Subjects";
    static final String emailLabel = "Email";
    byte mode;
    boolean busy;
    boolean exitRequested;
    /** 2 while the exit confirmation is shown. */
    int exitStage;
    /**
     * Parallel with commandIds: label i belongs to id i. Ids are kept as decimal strings for
     * Integer.parseInt.
     */
    final Vector commandLabels = new Vector();
    final Vector commandIds = new Vector();

    public abstract byte getMode();

    public abstract String[] getItems();

    public abstract void dispatchCommand(int command);

    public abstract Integer getNextRecordId();

    public abstract void refreshList(boolean zoomedOut, boolean clearCurrent);

    /**
     * Back (5) loads the newest page of the back stack, or the main page when it is empty; subjects
     * (10) loads the subjects page; any other command loads the page already in "next".
     */
    public void handleCommand(final int commandId) {
        if (commandId == 5) {
            final Vector forms = viewer.getBackForm();
            // The back page is read before removeLastForm drops it. Because form is cleared, run
            // does not push the page being left, so the stack shrinks by one.
            viewer.getHashtable().put("next", forms.isEmpty() ? "mainPage1.mobi" : forms.lastElement());
            viewer.removeLastForm();
        } else if (commandId == 10) {
            viewer.getHashtable().put("next", "subjects.mobi");
        }
        // The request runs off the event thread.
        new Thread(viewer).start();
    }

    /** Marks the controllers as set up. */
    static boolean register(final PageController controller) {
        // The controller is not kept, and the result is always true.
        initialized = true;
        return true;
    }

    /** Shows what went wrong, unless the load was cancelled; the page that follows is not shown. */
    public void showError(final Exception e) {
        e.printStackTrace();
        RecordScreen.requestPending = false;
        if (!cancelled && screen != null) {
            // Falls back to toString() for exceptions without a message.
            screen.showMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        // Set even when nothing is shown, so run skips the back-stack push.
        cancelled = true;
    }

    /** The bar's shared commands: main page, search and edit. */
    void addCommonCommands() {
        commandLabels.addElement("Main page");
        commandIds.addElement(Integer.toString(12));
        commandLabels.addElement("Search");
        commandIds.addElement(Integer.toString(21));
        commandLabels.addElement("Edit");
        commandIds.addElement(Integer.toString(19));
    }

    /** The page name to load for a request; the same name here. */
    static String resolveNext(final String page) {
        // Returns the name unchanged.
        return page;
    }
}
