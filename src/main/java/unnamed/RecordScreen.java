/*
 * Draws a record page and routes its keys. paint draws in layers: the header, the title marquee,
 * the page text and its entries (or a slide between old and new page images), then the loading
 * ticker or the icon bar and its buttons, then the input panel and a text popup. keyPressed hands
 * each key to the first layer that applies: the exit confirmation, a popup, a pending load, the
 * input panel, then the page. A background thread repaints every 50 ms while the screen is shown.
 * mode 0 puts the selection on the page's entries, mode 1 on the icon bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mobi.midp.Resources;

/**
 * The record page: the title as a marquee, the page's text and the entries it lists, and the icon
 * bar of its commands. Down scrolls the page, then moves through the entries and on to the bar, up
 * comes back; left and right turn the bar. Fire runs the command or opens the entry selected, or
 * else opens the next record, as the right soft key does; the left soft key goes back (or cancels
 * a load, an email being sent or the text entry).
 */
public final class RecordScreen extends MainCanvas implements Runnable {
    /** True while a page is loading or an email is sending; the loading ticker shows. */
    public static boolean requestPending;
    /**
     * Shows the "End reached" popup; the next key clears it.
     */
    public boolean endReached;
    /** The page's text as the server sent it. */
    public String rawData;
    /**
     * Supplies the commands, page data and waiting state shown here; setContent replaces it.
     */
    DialogState controller;
    ResultList resultList;
    /**
     * The kind of entry that fire opened, set just before command 15 is dispatched: 4 for a
     * result, 5 for a "#" colour link, 1 for any other link.
     */
    private int action;
    int textColour = 0xFFFFFF;
    /**
     * The old page, taken in setContent, and the new one, taken in startSlide: the two sides of
     * the slide.
     */
    private Image shownPage;
    private Image nextPage;
    /** Where the page's last line ends on the screen. */
    private int pageEnd;

    RecordScreen(final String data, final ResultList resultList, final DialogState controller, final String title,
            final String[] links) {
        // A buffer as wide as the screen and as tall as the bar image, drawn just below the header
        // in paint.
        titleImage = Image.createImage(getWidth(), barImage.getHeight());
        setContent(data, resultList, controller, title, links);
        // The repaint thread starts last, once setContent has set a controller, because paint
        // reads the controller at once.
        worker = new Thread(this);
        worker.start();
    }

    /** Repaints for the animations. */
    public void run() {
        // Never ends, so the thread lasts as long as the application.
        while (true) {
            try {
                Thread.sleep(50);
            } catch (final InterruptedException e) {
            }
            // Skips repaints while another screen, such as an image screen, is current.
            if (isShown()) {
                repaint();
            }
        }
    }

    /** Shows a page. Its text is the controller's page data, made from data when it has none. */
    void setContent(final String data, final ResultList resultList, final DialogState controller, final String title,
            final String[] links) {
        // Captures the page still on screen before the fields change, so startSlide can slide from
        // it; on the first page there is none and no slide runs.
        shownPage = this.controller == null ? null : renderPage();
        this.controller = controller;
        this.resultList = resultList;
        // The controller's page data wins; data is used only when there is none, and null data
        // becomes empty text.
        if (controller.getPageData() == null) {
            controller.setPageData(new String[][] {{data == null ? "" : data}});
        }
        // The text shown is always cell [0][0] of the page data.
        rawData = controller.getPageData()[0][0];
        setTitle(title == null ? "" : title);
        // The title scrolls only when wider than the screen less 6 pixels: on a 176-pixel screen,
        // a 171-pixel title scrolls.
        scrollingText = boldFont.stringWidth(this.title) > getWidth() - 6;
        titleScrollX = (short) getWidth();
        message = "";
        popupImage = null;
        endReached = false;
        scrollOffset = 0;
        slotStripNext = null;
        loadSlotImages(controller);
        // Each new page opens on its text, at the top, with nothing selected.
        mode = 0;
        selectedIndex = -1;
    }

    private void toBar() {
        mode = 1;
        loadSlotImages(controller);
        // Starts on the middle slot (2 of 5 slots), or on -1 when the page has no commands, so the
        // turn keys do nothing.
        selectedIndex = (byte) (controller.commandIds.isEmpty() ? -1 : slotCount / 2);
        animPhase = STATE_READY;
        animReady = true;
    }

    void showMessage(final String text) {
        message = text;
        popupImage = null;
    }

    void refresh() {
        popupImage = null;
        repaint();
    }

    void reset(final boolean zoomedOut, final boolean clearCurrent) {
        endReached = false;
        scrollOffset = 0;
        if (zoomedOut) {
            mode = 0;
        }
        if (clearCurrent) {
            slotStripNext = null;
        }
    }

    /** Slides from the page shown before to the new one. */
    void startSlide() {
        nextPage = renderPage();
        slideActive = shownPage != null;
    }

    int getAction() {
        return action;
    }

    void setAction(final int action) {
        this.action = action;
    }

    /** The colour of the selected choice. */
    int getChoice() {
        // Reads the selected target after its leading '#' as hex: "#FF8000" gives 0xFF8000.
        // selectedIndex must point at a colour link.
        return Integer.parseInt(((String) resultList.targets.elementAt(selectedIndex)).substring(1), 16);
    }

    void applyChoice(final int colour) {
        textColour = colour;
    }

    private int pageTop() {
        return headerImage.getHeight() + titleImage.getHeight();
    }

    private Image renderPage() {
        // Sized to the area between the title and the icon bar, the same area paint clips the page
        // to.
        final Image page = Image.createImage(getWidth(), getHeight() - pageTop() - Resources.images[Resources.barIndex].getHeight());
        final Graphics g = page.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, page.getWidth(), page.getHeight());
        // Drawn at the current scroll, so the slide starts from what was on screen.
        drawPage(g, -scrollOffset);
        return page;
    }

    private int drawPage(final Graphics g, final int top) {
        g.setColor(textColour);
        g.setFont(plainFont);
        // The text wraps within the screen width less 10 pixels, centred; the entries start two
        // text lines below it.
        int y = drawWrappedText(g, Graphics.HCENTER | Graphics.TOP, rawData, getWidth() - 10, getWidth() / 2, top)
                + 2 * plainFont.getHeight();
        g.setFont(underlinedFont);
        for (int i = 0; i < resultList.labels.size(); i++) {
            // Highlights only in mode 0, since in mode 1 selectedIndex is a bar slot.
            if (mode == 0 && i == selectedIndex) {
                g.setColor(0x333399);
                g.fillRect(0, y, getWidth(), underlinedFont.getHeight() + 2);
            }
            g.setColor(textColour);
            g.drawString((String) resultList.labels.elementAt(i), getWidth() / 2, y + 1, Graphics.HCENTER | Graphics.TOP);
            y += underlinedFont.getHeight() + 2;
        }
        // The y below the last entry, kept by paint in pageEnd, so down knows whether to scroll.
        return y;
    }

    public void paint(final Graphics g) {
        final int top = pageTop();
        bottomBarHeight = getHeight() - top - Resources.images[Resources.barIndex].getHeight();
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // While the exit confirmation waits, only its hint is drawn.
        if (controller.isWaiting()) {
            drawHint(g, controller);
            return;
        }
        g.drawImage(headerImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        drawMarquee(title);
        g.drawImage(titleImage, 0, headerImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        if (slideActive) {
            drawSlideLeft(g, shownPage, nextPage);
        } else {
            g.setClip(0, top, getWidth(), bottomBarHeight);
            // pageEnd is updated on every paint that is not a slide.
            pageEnd = drawPage(g, top - scrollOffset);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        // The ticker replaces the bar and buttons while a request is pending.
        if (requestPending) {
            drawLoading(g);
        } else {
            drawSlots(g, 0, controller);
            g.setClip(0, 0, getWidth(), getHeight());
            drawButtons(g, 0, controller);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        if (actionType != 0) {
            drawInputPanel(g);
            g.setClip(0, 0, getWidth(), getHeight());
            // The panel is drawn while actionType is set, and it is cleared after the first paint
            // in which busy is false.
            if (!busy) {
                actionType = 0;
            }
        }
        // "End reached" wins when both it and a message are set.
        if (endReached || message.length() > 0) {
            drawTextPopup(g, endReached ? "End reached" : message);
        }
    }

    protected void keyPressed(final int keyCode) {
        if (controller.isWaiting()) {
            // the exit confirmation: left is yes, right is no
            if (keyCode == -3 || keyCode == -4) {
                // Either turn key flips dialogState between 0 and 1.
                dialogState = (byte) (1 - dialogState);
            } else if (keyCode == -6 || keyCode == -5 && dialogState == 1) {
                PageController.viewer.exitApp();
            } else if (keyCode == -7 || keyCode == -5) {
                dialogState = 0;
                controller.clearState();
            }
        } else if (endReached || message.length() > 0) {
            endReached = false;
            message = "";
            popupImage = null;
        } else if (requestPending) {
            // Only the left soft key cancels: the ticker stops at once, and cancelled keeps the
            // load off the back stack.
            if (keyCode == -6) {
                PageController.cancelled = true;
                requestPending = false;
                Resources.sendState = 0;
                controller.clearState();
            }
        } else if (actionType != 0) {
            keyInPanel(keyCode);
        } else {
            keyOnPage(keyCode);
        }
        repaint();
    }

    private void keyInPanel(final int keyCode) {
        // Keys are ignored while menuAction is non-zero.
        if (menuAction != 0) {
            return;
        }
        if (keyCode == -6) {
            // The left soft key closes the panel without running a command.
            menuAction = 2;
        } else if (keyCode == -5 || keyCode == -7) {
            final int command = Integer.parseInt((String) controller.commandIds.elementAt(selectedIndex));
            if (command == 17) {
                // Command 17 shows the sending ticker during dispatch; it stays on only if the
                // controller is then in mode 10.
                Resources.sendState = 1;
                requestPending = true;
            }
            controller.dispatchCommand(command);
            if (command == 17 && controller.getMode() != 10) {
                requestPending = false;
            }
            menuAction = 2;
        } else {
            handleKeyInput(keyCode);
        }
    }

    private void keyOnPage(final int keyCode) {
        final int entries = resultList.labels.size();
        final int count = slotCount;
        switch (keyCode) {
            case -6:
                controller.dispatchCommand(5);
                break;
            case -7:
                controller.dispatchCommand(1);
                break;
            case -5:
                if (mode == 0 && selectedIndex >= 0) {
                    // Fire on an entry: 4 when the list holds results, else 5 for a "#" target and
                    // 1 for any other link; command 15 lets the controller open it.
                    action = resultList.recordIds.isEmpty()
                            ? ((String) resultList.targets.elementAt(selectedIndex)).startsWith("#") ? 5 : 1
                            : 4;
                    controller.dispatchCommand(15);
                } else {
                    // Fire with no entry selected, or on the bar, goes to handleAction.
                    handleAction(controller);
                }
                break;
            case -1:
                // Up from the bar returns to the last entry, or to -1 when there are none.
                if (mode == 1) {
                    mode = 0;
                    selectedIndex = (byte) (entries - 1);
                } else if (selectedIndex >= 0) {
                    selectedIndex--;
                } else if (scrollOffset > 0) {
                    // Up first walks the selection back to -1, then scrolls up one text line per
                    // key.
                    scrollOffset -= plainFont.getHeight();
                }
                break;
            case -2:
                if (mode == 1) {
                    break;
                } else if (pageEnd > getHeight() - Resources.images[Resources.barIndex].getHeight()) {
                    scrollOffset += plainFont.getHeight();
                } else if (selectedIndex < entries - 1) {
                    selectedIndex++;
                } else {
                    toBar();
                }
                break;
            case -4:
                // the bar turns left by one icon: the first icon goes to the end
                if (mode == 1 && animPhase == STATE_READY && selectedIndex >= 0) {
                    highlightIndex = (byte) ((selectedIndex - count / 2 + count) % count);
                    selectedIndex = (byte) ((selectedIndex + 1) % count);
                    animPhase = STATE_SCROLL_LEFT;
                }
                break;
            case -3:
                // the bar turns right by one icon: the last icon comes in at the start
                if (mode == 1 && animPhase == STATE_READY && selectedIndex >= 0) {
                    // With 5 slots at 2, selectedIndex becomes 1, then highlightIndex (1 - 2 + 5)
                    // % 5 = 4.
                    selectedIndex = (byte) ((selectedIndex - 1 + count) % count);
                    highlightIndex = (byte) ((selectedIndex - count / 2 + count) % count);
                    animPhase = STATE_SCROLL_RIGHT;
                }
                break;
        }
    }
}
