package mobi.midp;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.DialogState;
import unnamed.PageController;
import unnamed.RecordScreen;
import unnamed.ScreenMetrics;
import unnamed.ServerConnection;

/**
 * The MIDlet. It opens on the splash screen, and run() loads the page that the shared value
 * "next" names: a page mode of DialogState (a number), or a page name that it fetches itself.
 */
public class MobiViewer extends MIDlet implements Runnable {
    /**
     * The shared values. buildUrl sends every entry as a query value, and a page's reply replaces
     * the whole table.
     */
    private Hashtable hashtable = new Hashtable();
    /** Names of the pages to go back to, the newest last. */
    private final Vector backForm = new Vector();
    /** The page shown now when it was loaded by name; it goes onto the back stack when left. */
    private String form;
    public RecordScreen recordItem;

    protected void startApp() {
        // startApp runs again after a pause. This guard sets the viewer and shows the splash only
        // on the first start.
        if (PageController.viewer == null) {
            PageController.viewer = this;
            getDisplay().setCurrent(new ScreenMetrics(this, 1));
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    public Hashtable getHashtable() {
        return hashtable;
    }

    public void setHashtable(final Hashtable hashtable) {
        this.hashtable = hashtable;
    }

    public Vector getBackForm() {
        return backForm;
    }

    /** Drops the newest page of the back stack; the page shown now is not returned to either. */
    public void removeLastForm() {
        if (!backForm.isEmpty()) {
            backForm.removeElementAt(backForm.size() - 1);
        }
        form = null;
    }

    /** Called when a key leaves the splash: loads the main page behind the loading screen. */
    public void loadTitle() {
        hashtable.put("next", "mainPage1.mobi");
        new Thread(this).start();
    }

    public void run() {
        final String next = (String) hashtable.get("next");
        // "next" must not be empty. A leading digit marks a page mode, e.g. "4" gives mode 4. Any
        // other name is fetched from the server and shown in mode 4.
        final boolean isMode = Character.isDigit(next.charAt(0));
        // Both flags are reset before the request, so an earlier cancel does not hide this page
        // and the loading ticker shows.
        PageController.cancelled = false;
        RecordScreen.requestPending = true;
        final DialogState page = new DialogState(isMode ? Byte.parseByte(next) : (byte) 4);
        if (!isMode) {
            final ServerConnection connection = new ServerConnection();
            try {
                connection.send(Resources.buildUrl(next, this), null);
                // A picture returns early, before page.run. The back stack and form keep their
                // values, and animating is not cleared.
                if (next.endsWith(".png")) {
                    RecordScreen.requestPending = false;
                    final byte[] picture = connection.getData();
                    page.showImage(Image.createImage(picture, 0, picture.length));
                    return;
                }
                // From here on, only the values in this reply are sent with later requests.
                setHashtable(connection.getResponse());
                // The page's reply is shown as a record page.
                hashtable.put("next", Integer.toString(4));
            } catch (final Exception e) {
                // showError sets cancelled, so the failed page is not pushed onto the back stack.
                page.showError(e);
            }
        }
        page.run();
        // A cancelled or failed load leaves the back stack unchanged.
        if (!PageController.cancelled) {
            if (form != null) {
                backForm.addElement(form);
            }
            // Pages loaded by mode are never recorded, so Back skips over them.
            form = isMode ? null : next;
        }
        page.showScreen();
        RecordScreen.requestPending = false;
        ScreenMetrics.animating = false;
    }
}
