package unnamed;

import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import mobi.midp.MobiViewer;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The program in MicroEmulator, headless and in-process, with the content-server stand-in. */
final class Phone {
    /**
     * Set by start and shared by every helper; each test's start replaces it.
     */
    static MobiViewer viewer;

    /** Starts the stub server unless one is listening, then the MIDlet; extra are MicroEmulator options. */
    static MobiViewer start(final String... extra) throws Exception {
        // The stub on port 8917 is started once per JVM and reused by later tests.
        if (!listening()) {
            final Process stub = new ProcessBuilder("python3", "stubs/content_server.py").inheritIO().start();
            // Stops the stub when the JVM exits, waiting until it has gone.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                stub.destroy();
                try {
                    stub.waitFor();
                } catch (final InterruptedException e) {
                }
            }));
            // Waits until the stub accepts connections before the MIDlet makes its first request.
            until(Phone::listening);
        }
        // The extra options go first; the class loader option and the MIDlet class name always
        // come last.
        final String[] args = new String[extra.length + 2];
        System.arraycopy(extra, 0, args, 0, extra.length);
        // The MIDlet is loaded by the tests' own class loader, so the statics the tests read, such
        // as PageController.screen, are the MIDlet's own.
        args[extra.length] = "--usesystemclassloader";
        args[extra.length + 1] = "mobi.midp.MobiViewer";
        Headless.main(args);
        viewer = (MobiViewer) MIDletBridge.getCurrentMIDlet();
        // The display has no current screen until the MIDlet has shown its first one.
        until(() -> current() != null);
        return viewer;
    }

    /** Starts the program and waits, pressing a key after the wipe, until the main page shows. */
    static RecordScreen mainPage() throws Exception {
        start();
        final ScreenMetrics splash = (ScreenMetrics) current();
        // Frames are painted here too: MicroEmulator's repaint can fail when called while it
        // dispatches, which ends the splash's own repaint thread.
        until(() -> {
            frame(splash);
            onPhone(() -> splash.keyPressed(-5));
            // The main page is ready once a record screen is current and its load has finished.
            return current() instanceof RecordScreen && !RecordScreen.requestPending;
        });
        return (RecordScreen) current();
    }

    private static boolean listening() {
        // The stub's port; a refused connection means nothing is listening yet.
        try (Socket socket = new Socket("127.0.0.1", 8917)) {
            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    static Displayable current() {
        return viewer.getDisplay().getCurrent();
    }

    /** Paints one frame of the canvas into an image, on the phone's event thread, between its own paints. */
    static Image frame(final Canvas canvas) throws Exception {
        // The image matches the canvas size, so pixel coordinates match the screen.
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        onPhone(() -> {
            if (canvas instanceof ScreenMetrics) {
                ((ScreenMetrics) canvas).paint(image.getGraphics());
            } else if (canvas instanceof ImageScreen) {
                ((ImageScreen) canvas).paint(image.getGraphics());
            } else {
                ((RecordScreen) canvas).paint(image.getGraphics());
            }
        });
        return image;
    }

    /** Runs the action on the phone's event thread, as its key presses and paints run, and waits for it. */
    static void onPhone(final Runnable action) throws Exception {
        // An array so the lambda can set the flag; it is read by polling in until.
        final boolean[] done = new boolean[1];
        viewer.getDisplay().callSerially(() -> {
            action.run();
            done[0] = true;
        });
        until(() -> done[0]);
    }

    static int pixel(final Image image, final int x, final int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 10 s for the condition. */
    static void until(final Condition condition) throws Exception {
        // Polls every 20 ms and fails with an AssertionError after 10000 ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    /** Presses the keys on the record screen, paints until its animations end, waits for any load. */
    static RecordScreen press(final int... keys) throws Exception {
        for (final int key : keys) {
            // Read again for each key, because a key can replace the controller's screen.
            final RecordScreen screen = PageController.screen;
            onPhone(() -> screen.keyPressed(key));
            // frame never returns null; the call paints a frame on every poll so the animation
            // keeps moving.
            until(() -> frame(screen) != null && screen.animPhase == 0 && screen.menuAction == 0);
            // Gives a load started by this key time to set requestPending before the wait reads
            // it.
            Thread.sleep(100);
            until(() -> !RecordScreen.requestPending);
        }
        return PageController.screen;
    }

    /** Taps the phone's keys: digits and '#'. */
    static RecordScreen tap(final String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // A char widens to its code: '2' is 50, which is Canvas.KEY_NUM2, and '#' is 35, which
            // is KEY_POUND.
            press(keys.charAt(i));
        }
        return PageController.screen;
    }

    /** Moves down to the entry and opens it. */
    static RecordScreen open(final String label) throws Exception {
        final RecordScreen screen = PageController.screen;
        // indexOf gives -1 for a missing label; the loop then stops after 30 presses and select is
        // pressed anyway.
        final int index = screen.resultList.labels.indexOf(label);
        for (int i = 0; i < 30 && (screen.mode != 0 || screen.selectedIndex != index); i++) {
            // -2 moves down and -1 moves up until mode is 0 and the entry is selected.
            press(screen.mode == 0 && screen.selectedIndex < index ? -2 : -1);
        }
        return press(-5);
    }

    /** Moves down to the icon bar, turns it to the command and runs it. */
    static RecordScreen command(final int id) throws Exception {
        final RecordScreen screen = PageController.screen;
        // At most 30 presses down to reach mode 1.
        for (int i = 0; i < 30 && screen.mode != 1; i++) {
            press(-2);
        }
        // Turns the bar with -4, at most 30 times, until the command's id, held as a String, is
        // selected.
        for (int i = 0; i < 30 && !selected(screen).equals(Integer.toString(id)); i++) {
            press(-4);
        }
        return press(-5);
    }

    static String selected(final RecordScreen screen) {
        return (String) screen.controller.commandIds.elementAt(screen.selectedIndex);
    }
}
