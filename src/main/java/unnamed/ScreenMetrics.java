/*
 * Shows the start-up sequence on a full-screen canvas: a splash image, an interlaced wipe to a
 * background image, then a loading screen with scrolling wave images and a LOADING or SENDING
 * caption. The field state picks the stage (1 splash, 2 wipe, 3 loading) and phase steps through
 * the wipe. paint does all the drawing, while run() loops on repaint, first for the splash and
 * wipe and then every 20 ms while animating. A key press after the wipe moves to the loading stage
 * and asks the viewer to load its title; in landscape, an alert replaces everything and any key
 * exits.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mobi.midp.MobiViewer;
import mobi.midp.Resources;

public final class ScreenMetrics extends Canvas implements Runnable {
    /**
     * screenHeight is set by paint in stages 1 and 3; screenWidth is set in the constructor and
     * passed on to MainCanvas.
     */
    public static int screenHeight = 0;
    public static int screenWidth = 0;
    private MobiViewer viewer;
    private int state = 0;
    public static boolean animating;
    private Image backgroundImage = null;
    private Image waveLeft;
    private Image waveRight;
    /**
     * waveX1 and waveX2 are the right edges of the two wave images, advanced by drawWaves.
     */
    private int waveX1;
    private int waveX2 = 0;
    /**
     * Keeps run() in its splash loop; cleared by wipe phase 3, or at construction when state is 4.
     */
    private boolean splashActive = true;
    private Image stripImage;
    /**
     * Line step for wrapped text, taken from the font height.
     */
    private byte lineHeight = 0;
    private Font font;
    /**
     * Twice the screen width: the left half is what gets shown, and the right half holds the
     * background image as the source for the wipe copies.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Wipe step: 0 sets up the buffer, 1 and 2 alternate column copies, 3 draws the final frame,
     * and 4 means done, after which key presses are accepted.
     */
    private int phase = 0;
    private Image splashImage;
    /**
     * When non-null, paint draws only the alert, and any key exits the application.
     */
    private String alertText = null;
    private Image alertImage = null;
    public static boolean drawBackground = true;
    public static boolean ready;
    /**
     * Vertical offset of the copied columns during the wipe; it runs from minus the screen height
     * up to 0 in steps of 4.
     */
    private int scrollOffset;

    public ScreenMetrics(final MobiViewer viewer, final int state) {
        super();
        this.setFullScreenMode(true);
        this.viewer = viewer;
        this.state = state;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // State 4 skips the splash loop in run().
        if (state == 4) {
            this.splashActive = false;
        }
        screenWidth = this.getWidth();
        MainCanvas.setViewWidth(screenWidth);
        if (this.lineHeight == 0) this.lineHeight = (byte) this.font.getHeight();
        try {
            this.backgroundImage = ImageLoader.loadImage(35);
            this.waveLeft = ImageLoader.loadImage(30);
            this.waveRight = ImageLoader.loadImage(30);
            this.waveX1 = this.waveLeft.getWidth();
            this.stripImage = ImageLoader.loadImage(36);

            // tile the strip image across the full screen width
            Resources.stripBuffer = Image.createImage(this.getWidth(), this.stripImage.getHeight());
            final Graphics g = Resources.stripBuffer.getGraphics();
            for (int x = 0; x < this.getWidth(); x++) {
                g.drawImage(this.stripImage,
                        x,
                        0,
                        Graphics.LEFT | Graphics.TOP);
            }

            this.splashImage = ImageLoader.loadImage(33);

            // The thread starts only if every image loads; a load failure is printed and no
            // animation thread runs.
            new Thread(this).start();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        this.buffer = Image.createImage(this.getWidth() << 1, this.getHeight());
        this.bufferGraphics = this.buffer.getGraphics();

        // A screen wider than it is tall gets the alert.
        if (this.getWidth() > this.getHeight()) {
            this.alertText = "This application will not work in this mode.";
        }
    }

    /**
     * In the splash loop, the first pass sleeps 3 s unless state is already 2, then switches to
     * the wipe; later passes call repaint with no pause, each paint advancing one wipe phase,
     * until phase 3 clears splashActive. The thread then repaints every 20 ms while animating is
     * true; if it is false at that point the thread ends, and keyPressed starts a new one.
     */
    public final void run() {
        while (this.splashActive) {
            try {
                if (this.state != 2) {
                    Thread.sleep(3000);
                }
                this.state = 2;
                this.repaint();
            } catch (final InterruptedException e) {
            }
        }
        while (animating) {
            try {
                Thread.sleep(20);
                this.repaint();
            } catch (final InterruptedException e) {
            }
        }
    }

    /**
     * Counts how many lines err wraps into at the image width minus 10, breaking at the last space
     * when one lies in the current line. It then builds a black image tall enough for those lines,
     * the left image and 25 pixels of padding, and draws the text, a rounded border and the select
     * icon.
     */
    private void buildAlertImage(Graphics g, final String err) {
        final int maxWidth = this.getWidth() - 20;
        final Font font = g.getFont();
        final int allowedWidth = maxWidth - 10;
        int lastSpace = -1;

        int lastIndex = 0;
        final int len = err.length();
        int i = 0;
        int numOfLines = 0;
        g.setFont(font);
        // count the lines the text wraps into
        while (true) {
            // Lines are measured with the font the graphics held on entry.
            if (i < len && g.getFont().stringWidth(err.substring(lastIndex, i)) <= allowedWidth) {
                if (err.charAt(i) == ' ') {
                    lastSpace = i;
                }
                i++;
                continue;
            }
            if (i == len) {
                lastIndex = i;
            } else if (lastSpace < lastIndex) {
                lastIndex = i;
            } else {
                lastIndex = lastSpace;
            }
            numOfLines++;

            if (lastIndex == len) break;
        }
        g.setFont(this.font);
        System.out.println("numof lines..." + numOfLines);

        // For 3 lines, a 12 px font and a 20 px image: 36 + 20 + 25 = 81 pixels.
        final int height = numOfLines * g.getFont().getHeight() + Resources.images[Resources.leftIndex].getHeight()
                + 25;
        if (this.alertImage != null)
            this.alertImage = null;
        this.alertImage = Image.createImage(maxWidth, height);

        g = this.alertImage.getGraphics();
        g.setColor(0x00000000);
        g.fillRect(0, 0, this.alertImage.getWidth(), this.alertImage.getHeight());
        g.setColor(0x00FFFFFF);
        g.setFont(this.font);

        this.drawWrappedText(g,
                Graphics.HCENTER | Graphics.TOP,
                err,
                maxWidth - 16,
                this.alertImage.getWidth() / 2,
                5);

        g.setColor(0x00FFCC99);
        g.drawRoundRect(5, 5, this.alertImage.getWidth() - 10, this.alertImage.getHeight() - 10, 15, 15);

        g.drawImage(Resources.images[Resources.selectIndex],
                this.alertImage.getWidth() / 2,
                this.alertImage.getHeight() - 10,
                Graphics.BOTTOM | Graphics.HCENTER);

        // Also resets Resources.sendState to 0.
        Resources.sendState = 0;
    }

    public final void paint(final Graphics g) {
        if (this.alertText != null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0xFFFFFF);
            // The alert image is built once and reused on later paints.
            if (this.alertImage == null) {
                System.out.println("errorString in drawalert..." + this.alertText);
                this.buildAlertImage(g, this.alertText);
            }
            g.drawImage(this.alertImage,
                    this.getWidth() / 2,
                    this.getHeight(),
                    Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }

        switch (this.state) {
            case 1:
                screenHeight = this.getHeight();
                g.drawImage(this.splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                // interlaced wipe from the splash image to the background image
                switch (this.phase) {
                    // Phase 0 puts the splash in the visible half and the background in the source
                    // half, then drops the splash image.
                    case 0:
                        this.bufferGraphics.drawImage(this.splashImage,
                                0,
                                0,
                                Graphics.LEFT | Graphics.TOP);
                        this.bufferGraphics.drawImage(this.backgroundImage,
                                this.getWidth(),
                                0,
                                Graphics.LEFT | Graphics.TOP);
                        this.scrollOffset = -this.getHeight();
                        this.splashImage = null;
                        this.phase = 1;
                        break;
                    case 1:
                        // Phase 1 copies the even columns from the source half shifted by
                        // scrollOffset, so they slide down from above, then advances the offset by
                        // 4.
                        for (int x = 0; x < this.getWidth(); x += 2) {
                            this.bufferGraphics.copyArea(this.getWidth() + x,
                                    0,
                                    1,
                                    this.getHeight(),
                                    x,
                                    this.scrollOffset,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        this.scrollOffset += 4;
                        this.phase = 2;
                        break;
                    case 2:
                        // Phase 2 copies the odd columns with the negated offset, so they rise
                        // from below; a 320 px screen needs 80 phase 1/2 pairs before the offset
                        // reaches 0.
                        for (int x = 1; x < this.getWidth(); x += 2) {
                            this.bufferGraphics.copyArea(this.getWidth() + x,
                                    0,
                                    1,
                                    this.getHeight(),
                                    x,
                                    -(this.scrollOffset),
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        this.phase = 1;
                        if (this.scrollOffset >= 0)
                            this.phase = 3;
                        break;
                    case 3:
                        this.bufferGraphics.drawImage(this.backgroundImage,
                                0,
                                0,
                                Graphics.LEFT | Graphics.TOP);
                        // Ending the splash loop and reaching phase 4 lets keyPressed move on to
                        // the loading stage.
                        this.splashActive = false;
                        this.phase = 4;
                        break;
                }

                g.drawImage(this.buffer, 0, 0, 0);
                break;
            case 3:
                this.buffer = null;
                screenHeight = this.getHeight();
                // The background colour comes from the bgr, bgg and bgb texts, which must parse as
                // integers.
                g.setColor(Integer.parseInt(Config.getText("bgr")),
                        Integer.parseInt(Config.getText("bgg")),
                        Integer.parseInt(Config.getText("bgb")));

                if (drawBackground) {
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                    g.drawImage(this.backgroundImage,
                            0,
                            0,
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    // Without a background, the image is released once and memory is freed.
                    if (this.backgroundImage != null) {
                        this.backgroundImage = null;
                        Resources.freeMemory();
                    }
                }
                animating = true;
                this.drawWaves(g);

                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                String loadingString = null;
                // A sendState of 1 shows SENDING; any other value shows LOADING.
                switch (Resources.sendState) {
                    case 1:
                        loadingString = "S E N D I N G";
                        break;
                    default:
                        loadingString = "L O A D I N G";
                        break;
                }
                g.drawString(loadingString,
                        this.getWidth() / 2,
                        this.getHeight(),
                        Graphics.HCENTER | Graphics.BOTTOM);
                break;
        }
    }

    /**
     * Both waves are anchored bottom-right and move one pixel right per call, with waveX2 staying
     * one wave width behind waveX1 so the images sit edge to edge. With a 40 px wave, waveX1 runs
     * 40 to 80 and waveX2 0 to 40, and both wrap on the same call.
     */
    private void drawWaves(final Graphics g) {
        g.setColor(0x00FFFFFF);
        g.drawImage(this.waveLeft,
                this.waveX1,
                this.getHeight(),
                Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(this.waveRight,
                this.waveX2,
                this.getHeight(),
                Graphics.BOTTOM | Graphics.RIGHT);

        this.waveX1++;
        this.waveX2++;
        if (this.waveX1 > (this.waveLeft.getWidth() << 1))
            this.waveX1 = this.waveLeft.getWidth();
        if (this.waveX2 > this.waveLeft.getWidth())
            this.waveX2 = 0;
    }

    protected final void keyPressed(final int keyCode) {
        if (this.alertText != null) {
            this.alertText = null;
            this.viewer.exitApp();
            return;
        }
        // In state 2, keys are ignored until the wipe reaches phase 4; keys in other states
        // without an alert have no effect.
        if (this.state == 2) {
            if (this.phase != 4) {
                return;
            }
            this.state = 3;
            animating = true;
            // A new thread is needed because the earlier run() loop may already have ended.
            new Thread(this).start();
            this.viewer.loadTitle();
            this.repaint();
        }
    }


    /**
     * Draws text centred at x, one line per step of lineHeight + 2 starting at y + 2, breaking at
     * the last space, '-', '_', '/' or ':' that fits in width; it returns the y of the last line
     * and restores the canvas font.
     */
    private int drawWrappedText(
            final Graphics g,
            final int flags,
            final String text,
            final int width,
            final int x,
            int y) {
        int i = 0;
        int lastIndex = 0;
        int lastSpace = 0;
        int drawStart = 0;
        final int len = text.length();
        while (true) {
            if (i < len && g.getFont().stringWidth(text.substring(lastIndex, i)) < width) {
                if (text.charAt(i) == ' ' || text.charAt(i) == '-' || text.charAt(i) == '_' || text.charAt(i) == '/'
                        || text.charAt(i) == ':') {
                    lastSpace = i;
                }
                i++;
                continue;
            }
            String hyph;
            // no break point on this line: split the word and hyphenate it
            if (lastSpace == lastIndex && i != len) {
                i--;
                lastSpace = i;
                hyph = "-";
            } else {
                hyph = "";
            }
            if (i == len) {
                lastIndex = i;
            } else if (lastSpace < lastIndex) {
                lastIndex = i;
            } else {
                lastIndex = lastSpace;
            }

            g.drawString(text.substring(drawStart, lastIndex) + hyph,
                    x,
                    y + 2,
                    Graphics.HCENTER | Graphics.TOP);
            if (lastIndex == len) {
                g.setFont(this.font);
                return y;
            }
            drawStart = lastIndex;
            y += this.lineHeight + 2;
        }
    }

    /**
     * Turning to landscape sets the alert; turning back does not clear it.
     */
    protected final void sizeChanged(final int w, final int h) {
        if (this.getWidth() > this.getHeight()) {
            this.alertText = "This application will not work for this mode.";
        }
    }
}
