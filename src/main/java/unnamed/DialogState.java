/*
 * Drives the record-viewing page. It works out which page to fetch, then takes the record text and
 * a result list either from values already in the viewer's shared hashtable or from a server
 * request, and hands them to a RecordScreen. Soft-key commands go through handleCommand, which
 * writes request keys such as "next", "recordId" and "title" into that hashtable, then starts the
 * viewer on a new thread or defers to PageController. A static history stack snapshots the page
 * state before each forward move, so the back command can restore a page without a new request.
 * When mode is 10, run() instead sends an email in the background.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import javax.microedition.rms.RecordStoreFullException;

import mobi.midp.Resources;

public final class DialogState extends PageController implements Runnable {
    private String subjectId;
    private String categoryId;
    private String title;
    /**
     * Id of the record after the current one, read from the "nextRecordId" response key; null
     * means the current record is the last, and commands 0 and 1 then only report that the end is
     * reached.
     */
    Integer nextRecordId;
    private String data;
    /**
     * Set by run() from the numeric "next" key; showScreen compares it to decide which commands to
     * offer, and the initial empty string counts as an ordinary record page.
     */
    private String nextPage = "";
    private ResultList resultList;
    private String[] pageLinks = null;
    /**
     * Set to 1 by restoreHistoryEntry so that the next run() call clears data and returns without
     * fetching, leaving the restored snapshot in place; run() then resets it to 0.
     */
    private byte restoreFlag = 0;
    String recordId;
    private String[][] pageData = null;
    /**
     * Shared by all instances: a stack of HistoryEntry snapshots with the newest last, capped at
     * 15 by pushHistory and set to null when the user leaves for subjects or the main page.
     */
    public static Vector history;
    /**
     * Set when showScreen has nothing to display and asks the result list to load its first entry;
     * cleared each time run() builds a new ResultList.
     */
    public static boolean needsReload = false;
    /**
     * Last "iteration" value seen by pushHistory, used by decrementIteration when the current
     * value is not a number.
     */
    private static String lastIteration;

    public DialogState(final byte mode) {
        super();
        // Mode 10 makes run() send email, and modes 6 and 7 give the help and about titles in
        // showScreen; other values take the page-loading path.
        this.mode = mode;
    }

    /**
     * Saves the current record under the name typed on the screen and returns the message to show;
     * command 14 puts "recordId" into the hashtable just before calling this.
     */
    private String addBookmark() {
        final String rId = viewer.getHashtable().get("recordId").toString();
        final String defaultZone = Config.getSetting("auto_drm");
        // The zone id is the text after the first comma of the auto_drm setting, so "p,q" gives
        // "q"; with no comma, indexOf returns -1 and the whole setting is used.
        final String zoneId = defaultZone.substring(defaultZone.indexOf(",") + 1, defaultZone.length());
        BookmarkStore bookmarks = null;
        try {
            bookmarks = new BookmarkStore();
            final Vector saved = bookmarks.getBookmarks();
            // Names must be unique: an exact match with an existing bookmark name rejects the save
            // before anything is written.
            for (int x = 0; x < saved.size(); x++) {
                Bookmark bookmark = (Bookmark) saved.elementAt(x);
                if (bookmark.getName().equals(screen.getInputText())) {
                    busy = false;
                    return "Bookmark name already exist.";
                }

            }

            bookmarks.addBookmark(zoneId, rId, screen.getInputText());
            return "Bookmarked Successfully";
        } catch (final RecordStoreFullException e) {
            return "RecordStore Full.";
        } catch (final Exception e) {
            return "Bookmarked failed";
        } finally {
            // Closes the store on every exit path, including the duplicate-name return and both
            // failure messages.
            if (bookmarks != null) bookmarks.close();
        }
    }

    public final void run() {
        switch (this.mode) {
            // Mode 10 sends the email prepared by commands 17 and 18, which put "address" and
            // "next" into the hashtable; the page title becomes the subject.
            case 10:
                viewer.getHashtable().put("subject", this.title);
                final String url = Resources.buildUrl("mail.mobi", viewer);
                ServerConnection connector = new ServerConnection();
                try {
                    connector.send(url, null);
                } catch (final RequestCancelledException e) {
                    // Nothing is shown for a cancelled send, so the cancel is consumed here.
                    cancelled = false;
                    this.mode = 4;
                    return;
                } catch (final Exception e) {
                    showError(e);
                    this.mode = 4;
                    return;
                }

                // The server reports failure through an "errorMessage" key in its response, not
                // through an exception.
                if (connector.getResponse().get("errorMessage") != null) {
                    screen.showMessage("Email not sent");
                } else {
                    screen.showMessage("Email sent");
                }
                // Every exit from the email branch sets mode back to 4, so later run() and
                // showScreen calls take the page path again.
                this.mode = 4;
                busy = false;
                RecordScreen.requestPending = false;
                screen.refresh();
                return;
            default:
                if (cancelled) {
                    return;
                }
                // A history restore has already filled the fields; clearing data and returning
                // here keeps that snapshot instead of fetching again.
                if (this.restoreFlag == 1) {
                    this.data = null;
                    this.restoreFlag = 0;
                    return;
                }
                // "next" must hold a number here: 7 selects the about page, 6 the help page and
                // any other number the record page; a non-numeric value makes parseInt throw.
                if (7 == Integer.parseInt((String) viewer.getHashtable().get("next"))) {
                    nextPage = "about.mobi";
                } else {
                    if (6 == Integer.parseInt((String) viewer.getHashtable().get("next"))) {
                        nextPage = "help.mobi";
                    } else {
                        nextPage = "record.mobi";
                    }
                }
                // Data that is already held means the page is loaded, so nothing more is fetched.
                if (this.data != null) {
                    return;
                } else if (viewer.getHashtable().remove("backToRecord") != null) {
                    // Pops the "record.mobi" entry that commands 0 and 1 push, then restores the
                    // previous record from history; history must be non-empty here.
                    if (viewer.getBackForm().lastElement().equals("record.mobi")) {
                        viewer.getBackForm().removeElementAt(viewer.getBackForm().size() - 1);
                    }

                    restoreHistoryEntry();
                    return;
                } else if (viewer.getHashtable().get("data") != null) {
                    this.data = (String) viewer.getHashtable().get("data");
                    final Object nextRecordIdStr = viewer.getHashtable().remove("nextRecordId");
                    if (nextRecordIdStr != null) {
                        this.nextRecordId = Integer.valueOf(nextRecordIdStr.toString());
                    }
                    this.recordId = (String) viewer.getHashtable().remove("recordId");
                    needsReload = false;
                    this.resultList = new ResultList(viewer.getHashtable());
                    return;
                } else {
                    viewer.getHashtable().remove("title");
                    // subjectId and categoryId persist in fields so that a request without a
                    // record id can repeat the last subject and category.
                    if (viewer.getHashtable().get("subjectId") != null) {
                        this.subjectId = (String) viewer.getHashtable().get("subjectId");
                    }
                    if (viewer.getHashtable().get("categoryId") != null) {
                        this.categoryId = (String) viewer.getHashtable().get("categoryId");
                    }
                    if (viewer.getHashtable().get("recordId") == null && this.categoryId != null && this.subjectId != null) {
                        viewer.getHashtable().put("categoryId", this.categoryId);
                        viewer.getHashtable().put("subjectId", this.subjectId);
                    }
                    viewer.getHashtable().remove("subjectsMain");
                    viewer.getHashtable().remove("subject");
                    final String pageUrl = Resources.buildUrl(nextPage, viewer);
                    Resources.freeMemory();

                    connector = new ServerConnection();
                    try {
                        connector.send(pageUrl, null);
                    } catch (final Exception e) {
                        e.printStackTrace();
                        showError(e);
                        return;
                    }
                    // A null response leaves the previous hashtable and fields unchanged.
                    if (connector.getResponse() == null) {
                        return;
                    }

                    // The response replaces the whole shared hashtable, so keys set for the
                    // request are gone after this line.
                    viewer.setHashtable(connector.getResponse());
                    final Object nextRecordIdStr = viewer.getHashtable().remove("nextRecordId");
                    if (nextRecordIdStr != null) {
                        this.nextRecordId = Integer.valueOf(nextRecordIdStr.toString());
                    }

                    this.recordId = (String) viewer.getHashtable().remove("recordId");
                    needsReload = false;
                    this.resultList = new ResultList(viewer.getHashtable());

                }
        }
    }

    public final void dispatchCommand(final int command) {
        this.handleCommand(command);
    }

    /**
     * busy blocks a second command while one is being handled; the finally block clears it on
     * every return, so it only guards the synchronous part and not the threads started here.
     */
    public final void handleCommand(final int commandId) {
        try {
            if (busy) return;
            busy = true;
            // All commands are ignored while an email is being sent in mode 10.
            if (this.mode == 10) return;
            // Commands 0 and 1 both move to the next record.
            if (commandId == 1 || commandId == 0) {
                if (this.nextRecordId == null) {
                    screen.endReached = true;
                    screen.refresh();
                    return;
                } else {
                    // The record page is pushed onto the back stack only when a next record opens.
                    viewer.getBackForm().addElement("record.mobi");
                    this.refreshList(true, false);
                    this.openRecord(this.nextRecordId);
                    return;
                }
            } else if (commandId == 5) {
                // showScreen appends command labels on every call, so they are emptied here before
                // going back and rebuilt when the previous screen is shown.
                commandLabels.removeAllElements();
                commandIds.removeAllElements();
                if (MainCanvas.errorMessage == null && screen != null) {
                    this.refreshList(false, true);
                }
                // Returning to search results takes priority over the history stack.
                if (null != viewer.getBackForm()
                        && viewer.getBackForm().size() != 0
                        && "searchDataResults.mobi".equals(viewer.getBackForm().lastElement())) {
                    viewer.getHashtable().put("next", "searchDataResults.mobi");
                    super.handleCommand(commandId);
                    return;
                }
                // Back first restores the newest history snapshot locally; the superclass handles
                // it only when history is empty.
                if (history != null && history.size() > 0) {
                    viewer.removeLastForm();
                    restoreHistoryEntry();
                    showScreen();
                    busy = false;
                    return;
                } else {
                    history = null;
                    super.handleCommand(commandId);
                    return;
                }
            } else if (commandId == 10) {
                history = null;
                super.handleCommand(commandId);
                return;
            } else if (commandId == 12) {
                history = null;
                viewer.getHashtable().put("next", "mainPage1.mobi");
                new Thread(viewer).start();
                return;
            } else if (commandId == 14) {
                // The typed text, which must have at least two non-blank characters, becomes the
                // bookmark name.
                if (this.isSearchInvalid()) return;
                viewer.getHashtable().put("title", this.title);
                // A null record id is sent as an empty string.
                viewer.getHashtable().put("recordId", this.recordId == null ? "" : this.recordId);
                viewer.getHashtable().put("next", Integer.toString(11));
                screen.showMessage(this.addBookmark());
                screen.refresh();
                return;
            } else if (commandId == 15) {
                this.handleSelection();
                return;
            } else if (commandId == 18 || commandId == 17) {
                // The typed text is the email address; mode 10 makes the new thread run the email
                // branch of run().
                if (this.isSearchInvalid()) return;
                viewer.getHashtable().put("address", screen.getInputText());
                viewer.getHashtable().put("next", Integer.toString(10));
                this.mode = 10;
                new Thread(this).start();
                return;
            } else if (commandId == 19) {
                if (this.isSearchInvalid()) return;
                // The snapshot is taken before the hashtable is rewritten, so back can return to
                // this record.
                this.pushHistory();
                viewer.getHashtable().put("data", screen.rawData);
                if (viewer.getHashtable().get("splitId") != null) viewer.getHashtable().put("splitId", viewer.getHashtable().get("splitId"));
                viewer.getHashtable().put("next", "editor.mobi");
                viewer.getHashtable().put("title", this.title);
                viewer.getHashtable().put("recordId", this.recordId == null ? "" : this.recordId);
                new Thread(viewer).start();
                return;
            } else if (commandId == 21) {
                if (this.isSearchInvalid()) return;
                this.pushHistory();
                viewer.recordItem = screen;
                viewer.getHashtable().put("search", screen.getInputText());
                viewer.getHashtable().put("searchType", "name");
                viewer.getHashtable().put("next", resolveNext("searchDataResults.mobi"));
                new Thread(viewer).start();
                return;
            } else if (commandId == 13) {
                // Command 13 only raises the exit flags and repaints; isWaiting reports
                // exitRequested.
                exitRequested = true;
                exitStage = 2;
                screen.refresh();
                return;
            } else {
                // Any other command id opens the bookmark page with the current title and record
                // id.
                viewer.getHashtable().put("title", this.title);
                viewer.getHashtable().put("recordId", this.recordId);
                viewer.getHashtable().put("next", "bookmark.mobi");
                super.handleCommand(commandId);
                return;
            }
        } finally {
            busy = false;
        }
    }

    /**
     * Rejects input shorter than two characters after trimming, so " a " trims to "a" and fails;
     * it shows the min_search text and repaints.
     */
    private boolean isSearchInvalid() {
        if (screen.getInputText().trim().length() < 2) {
            screen.showMessage(Config.getText("min_search"));
            busy = false;
            screen.refresh();
            return true;
        }
        return false;
    }

    /**
     * Acts on the screen's pending action: 1 loads the selected result, 4 opens the selected
     * record by its id from the result list, and 5 applies the chosen value. Actions 1 and 4 are
     * reset to 0 first, so each is handled only once.
     */
    public final void handleSelection() {
        final int action = screen.getAction();
        if (action == 1) {
            screen.setAction(0);
            this.resultList.load(screen.selectedIndex, this);
        } else if (action == 4) {
            screen.setAction(0);
            // The record id string at the selected index must parse as an integer.
            this.openRecord(Integer.valueOf((String) this.resultList.recordIds.elementAt(getSelectedIndex())));
        } else if (action == 5) {
            final int color = screen.getChoice();
            screen.applyChoice(color);
        }
    }

    public final void showImage(final Image image) {
        final ImageScreen imgScreen = new ImageScreen(image, this, screen);
        viewer.getDisplay().setCurrent(imgScreen);
    }

    /**
     * Pops the newest snapshot back into the fields; history must be non-empty, because
     * lastElement throws on an empty Vector. It also steps "iteration" back by one and sets
     * restoreFlag, so the following run() skips its fetch.
     */
    private void restoreHistoryEntry() {
        final HistoryEntry entry = (HistoryEntry) history.lastElement();
        this.pageLinks = entry.links;
        this.resultList = entry.results;
        this.title = entry.title;
        this.nextRecordId = entry.nextRecordId;
        this.recordId = entry.recordId;
        this.pageData = entry.pageData;
        final String currentIteration = (String) viewer.getHashtable().get("iteration");
        viewer.getHashtable().put("iteration", decrementIteration(currentIteration));
        this.restoreFlag = 1;
        history.removeElementAt(history.size() - 1);
    }

    /**
     * Returns the iteration one lower, so "3" gives "2"; null gives "", and a non-numeric value
     * falls back to lastIteration or "".
     */
    private static String decrementIteration(final String currentIteration) {
        if (currentIteration == null) {
            return "";
        }
        try {
            return Integer.toString(Integer.parseInt(currentIteration) - 1);
        } catch (final NumberFormatException e) {
            if (lastIteration != null) {
                return lastIteration;
            } else {
                return "";
            }
        }
    }

    /**
     * Builds or updates the RecordScreen from the fields, falling back to "data" and "pageTitle"
     * in the hashtable, and adds the soft-key commands for the page type.
     */
    public final void showScreen() {
        // If registering this controller fails, a PopupController is registered instead.
        if (!initialized && !register(this))
            register(new PopupController(1));
        // A cancelled load is acknowledged here: both flags are cleared and the current display is
        // kept.
        if (cancelled) {
            busy = false;
            cancelled = false;
            return;
        }
        if (this.mode == 10 || this.mode == 11) {
            return;
        }
        if (this.data == null) this.data = (String) viewer.getHashtable().get("data");
        if (this.title == null) this.title = (String) viewer.getHashtable().get("pageTitle");
        switch (this.mode) {
            case 6:
                this.title = Config.getText("help");
                break;
            case 7:
                this.title = Config.getText("about");
                break;
        }
        // Bookmark, subjects and email are offered on record pages only; the common commands and
        // exit are offered everywhere except the about and help pages.
        if (!(this.nextPage.equals("about.mobi")
                || this.nextPage.equals("help.mobi")
                || this.nextPage.equals("titlesDrmFormatted.mobi"))) {
            commandLabels.addElement(Config.getText("bookmark"));
            commandIds.addElement(Integer.toString(14));

            commandLabels.addElement(subjectsLabel);
            commandIds.addElement(Integer.toString(10));

            commandLabels.addElement(emailLabel);
            commandIds.addElement(Integer.toString(17));
        }
        if (!(this.nextPage.equals("about.mobi") || this.nextPage.equals("help.mobi"))) {
            addCommonCommands();

            commandLabels.addElement(Config.getText("exit"));
            commandIds.addElement(Integer.toString(13));
        }
        // Removing "data" keeps this text from being taken as the next page's content.
        viewer.getHashtable().remove("data");
        // nothing to show yet: load the first result instead
        if (this.pageLinks == null && (this.data == null || this.data.trim().equals(""))) {
            // resultList must be set here. When the first result has a link, the screen is dropped
            // and loading that link takes over, and showScreen returns without changing the
            // display.
            if (null != this.resultList.getLink()) {
                screen = null;
                needsReload = true;
                this.resultList.load(0, this);
                return;
            }
        }
        try {
            if (screen == null) {
                screen = new RecordScreen(this.data, this.resultList, this, this.title, this.pageLinks);
            } else {
                screen.setContent(this.data, this.resultList, this, this.title, this.pageLinks);
            }
            // A slide counter of 1 starts the slide show once and is then reset.
            if (MainCanvas.slideCounter == 1) {
                screen.startSlide();
                MainCanvas.slideCounter = 0;
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        viewer.getDisplay().setCurrent(screen);
    }

    /**
     * Snapshots the page state as the newest entry; when a push makes 16 entries, the oldest at
     * index 0 is dropped.
     */
    private void pushHistory() {
        if (null == history) history = new Vector();
        history.addElement(new HistoryEntry(this.pageLinks, this.resultList, this.title, this.nextRecordId, this.recordId, this.pageData));
        // keep at most 15 entries
        if (history.size() > 15) {
            history.removeElementAt(0);
        }
        // The iteration is remembered here so that decrementIteration has a fallback.
        final Object iteration = viewer.getHashtable().get("iteration");
        if (iteration != null) {
            lastIteration = iteration.toString();
        }
    }

    /**
     * The snapshot is pushed before the viewer thread starts, so it holds the record being left;
     * "next" 4 asks the viewer for the record page.
     */
    private void openRecord(final Integer recordId) {
        viewer.getHashtable().remove("title");
        viewer.getHashtable().put("recordId", recordId.toString());
        viewer.getHashtable().put("next", Integer.toString(4));
        this.pushHistory();
        new Thread(viewer).start();
    }

    public final String getPageName() {
        return "record.mobi";
    }

    /**
     * Returns 0 when no screen exists.
     */
    public static int getSelectedIndex() {
        if (screen == null) return 0;
        return screen.selectedIndex;
    }

    public final void setPageLinks(final String[] links) {
        this.pageLinks = links;
    }

    public final String[][] getPageData() {
        return this.pageData;
    }

    public final void setPageData(final String[][] pageData) {
        this.pageData = pageData;
    }

    public final byte getMode() {
        return this.mode;
    }

    public final Integer getNextRecordId() {
        return nextRecordId;
    }

    public final void onIdle(final int state) {
    }

    public final String[] getItems() {
        return null;
    }

    public final boolean isWaiting() {
        return exitRequested;
    }

    public final String getTitlePrefix() {
        return "";
    }

    /**
     * Clears the exit prompt and drops the screen, so that showScreen builds a new one.
     */
    public final void resetState() {
        exitRequested = false;
        MainCanvas.firstLayout = true;
        initialized = true;
        screen = null;
        exitStage = 0;
        this.showScreen();
    }

    /**
     * Does nothing when there is no screen.
     */
    public final void refreshList(final boolean zoomedOut, final boolean clearCurrent) {
        if (screen != null) {
            screen.reset(zoomedOut, clearCurrent);
        }
    }

    /**
     * Makes the same resets as resetState without rebuilding the screen, and stops a running
     * loader.
     */
    public final void clearState() {
        exitRequested = false;
        MainCanvas.firstLayout = true;
        initialized = true;
        exitStage = 0;
        if (loader != null) {
            loader.stop();
        }

    }

    public final void loadResults(final Hashtable results) {
        this.resultList = new ResultList(results);
    }
}
