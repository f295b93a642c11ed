/*
 * Provides the shared screen machinery for full-screen MIDP canvases: a bottom command bar whose
 * icons are painted into off-screen strip images and scrolled sideways, a label bubble over the
 * selected icon, a slide-up text panel fed by multi-tap keypad input, wrapped-text popups, a
 * scrolling loading band, image shrinking for slide transitions and a scrolling title. The
 * animated drawing methods keep their progress in fields and advance one step per call, so they
 * move only as fast as the canvas is repainted. Many flags are static (busy, slideActive,
 * alertShown, firstLayout, titleScrollX), so every instance shares them. loadSlotImages must run
 * before the bar scrolls in drawSlots and before showPanel or drawInputPanel, which read
 * slotImages[0]. drawInputPanel must have built keyboardImage before handleKeyInput, which
 * measures it.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mobi.midp.Resources;

public abstract class MainCanvas extends Canvas
{

  /**
   * Capacity of slotImages; loadSlotImages fills one entry per command label.
   */
  private static final byte          MAX_SLOTS            = 7;

  /**
   * Values of animPhase read by drawSlots: ready draws the strip at rest and the label bubble, and
   * the two scroll states run their step animations.
   */
  static final byte                  STATE_READY          = 0;
  static final byte                  STATE_SCROLL_LEFT    = 1;
  static final byte                  STATE_SCROLL_RIGHT   = 2;
  /**
   * Value of mode under which handleAction dispatches the selected command id and drawSlots shows
   * the bubble and the centre arrow.
   */
  private static final byte          INPUT_MENU           = 1;
  /**
   * Marks no selection; drawSlots shows no bubble while selectedIndex holds it.
   */
  private static final byte          INVALID_INDEX        = -1;

  private static final byte          LEFT_RIGHT_SPACE     = 5;
  /**
   * Milliseconds the label bubble stays visible, compared against System.currentTimeMillis
   * differences in drawSlots.
   */
  private static final long          ANIM_DURATION        = 4000L;
  /**
   * Added to the bar image height, so a 20-pixel bar image gives barHeight 22.
   */
  private static final byte          MIN_BAR_HEIGHT_EXTRA = 2;
  private static final byte          INSET                = 3;
  private static final byte          RIGHT_X_OFFSET       = 3;
  public static boolean repaintPending    = false;
  public static boolean alertShown          = false;
  static short viewHeight;
  static short viewWidth;
  public static String statusText       = null;
  public boolean fullRepaint      = false;
  public String message = "";
  String title = null;
  byte inputMode = INPUT_MENU;
  byte stateFlag;
  boolean menuOpen = false;
  boolean dirty = false;
  Image barImage;
  byte barHeight = 0;
  private Image scrollImageA;
  private Image scrollImageB;
  /**
   * scrollXA starts one image width to the right of scrollXB, so the two loading copies sit side
   * by side; drawLoading moves both.
   */
  private short scrollXA;
  private short scrollXB = 0;
  boolean loaded = false;
  byte repaintCounter = 0;
  public byte menuState = 0;
  byte viewState = 1;
  byte subState;
  short scrollOffset = 0;
  static Image headerImage = null;
  /**
   * One icon per command, filled by loadSlotImages in command order; drawSlots also draws
   * slotImages[highlightIndex] into the entering slot of a scroll.
   */
  Image[] slotImages;
  short slotsLeftX;
  byte slotCount = 5;
  /**
   * Index into commandIds and commandLabels of the chosen command; handleAction parses the id at
   * this index, so it must be valid there.
   */
  byte selectedIndex = INVALID_INDEX;
  private byte slotWidth;
  private byte slotHeight;
  /**
   * slotStrip keeps the strip as first built; slotStripNext is the copy drawSlots draws and
   * replaces after each scroll.
   */
  Image slotStrip;
  Image slotStripNext;
  private Graphics stripGraphics;
  /**
   * One of the STATE_ values; drawSlots resets it to STATE_READY when a scroll ends.
   */
  byte animPhase = 0;
  byte animStep = 0;
  /**
   * Current x of the strip during a left scroll (animXA) and a right scroll (animXB), reset by
   * drawSlots when each scroll ends.
   */
  short animXA;
  short animXB;
  byte animFlag = 0;
  private Image animBuffer;
  Thread worker;
  byte mode = 0;
  byte pendingAction = 0;
  public static boolean slideActive = false;
  public static boolean rightSlideOn = false;
  public static boolean showingHelp = false;
  public boolean scrollingText = false;
  byte dialogState = 0;
  boolean needsRedraw = false;
  public static boolean soundOn = false;
  public static boolean smallScreen = false;
  public static boolean initialized = false;
  /**
   * Rows are picked by caseMode and clamped to the last row, so in caseMode 1 and 2 key 1 always
   * gives '1'.
   */
  private char symbolKeys[][] = { {'.', ',', '-', '?', '!', '@', ':', '#', '$', '/', '_', '1'}, {'1'} };
  /**
   * Rows for caseMode 0, 1 and 2: lower case, upper case and digit only; each letter row ends in
   * its digit, so repeated taps cycle a, b, c, 2 and back to a.
   */
  private char[][] abcKeys=new char[][]{{'a', 'b', 'c', '2'},{'A', 'B', 'C', '2'},{'2'}};
  private char[][] defKeys=new char[][]{{'d', 'e', 'f', '3'},{'D', 'E', 'F', '3'},{'3'}};
  private char[][] ghiKeys=new char[][]{{'g', 'h', 'i', '4'},{'G', 'H', 'I', '4'},{'4'}};
  private char[][] jklKeys=new char[][]{{'j', 'k', 'l', '5'},{'J', 'K', 'L', '5'},{'5'}};
  private char[][] mnoKeys=new char[][]{{'m', 'n', 'o', '6'},{'M', 'N', 'O', '6'},{'6'}};
  private char[][] pqrsKeys=new char[][]{{'p', 'q', 'r', 's', '7'},{'P', 'Q', 'R', 'S', '7'},{'7'}};
  private char[][] tuvKeys=new char[][]{{'t', 'u', 'v', '8'},{'T', 'U', 'V', '8'},{'8'}};
  private char[][] wxyzKeys=new char[][]{{'w', 'x', 'y', 'z', '9'},{'W', 'X', 'Y', 'Z', '9'},{'9'}};
  /**
   * Only one row, so every caseMode clamps to it and key 0 cycles between space and '0'.
   */
  private char[][] spaceKeys=new char[][]{{' ', '0'}};
  /**
   * Tap number within the current multi-tap series, used modulo the row length; reset when a
   * different key or a late press starts a new series.
   */
  byte tapCount = 0;
  /**
   * 0, 1 or 2, cycled by the pound key modulo keyModeCount; drawInputPanel shows it as abc, ABC or
   * 123.
   */
  byte caseMode = 0;
  byte lastKey;
  private long nowTime;
  /**
   * Whole seconds of the previous key press, compared by handleKeyInput to detect repeat taps.
   */
  long prevKeyTime;
  /**
   * Whether the first tap of the current series was inserted; only then do later taps remove the
   * previous character before inserting.
   */
  boolean tapInserted = false;
  /**
   * Inserts happen only while the buffer is shorter than maxLength - 1, so at most 39 characters
   * are typed.
   */
  byte maxLength = 40;
  StringBuffer inputBuffer = new StringBuffer();
  private byte keyModeCount = 3;
  /**
   * Set by handleAction and showPanel, and cleared only when drawInputPanel finishes lowering the
   * panel; drawSlots and drawButtons read it to hide the bubble and switch button images.
   */
  public static boolean busy = false;
  /**
   * Bottom edge of the input panel; the screen height means fully lowered, and drawInputPanel
   * moves it 2 pixels per frame.
   */
  short panelY = 0;
  Image cursorImage = null;
  boolean inputDisabled = false;
  public static boolean updatePending = false;
  private Image arrowImage = null;
  public static Image sharedImage;
  public static String errorMessage = null;
  byte highlightIndex = INVALID_INDEX;
  boolean enabled = true;
  boolean popupVisible = false;
  boolean dialogVisible = false;
  public static int bottomBarHeight;
  public static byte slideCounter = 0;
  /**
   * 1 to 3 choose the bar image drawInputPanel puts above the keyboard strip and the button images
   * drawButtons shows while busy; actionPending set to 1 makes the next drawInputPanel rebuild
   * keyboardImage once.
   */
  byte actionType = 0;
  byte actionPending = 0;
  Image popupImage = null;
  /**
   * True means the next ready frame with a selection builds a fresh bubble and restarts its timer;
   * set again only when a scroll finishes.
   */
  boolean animReady = true;
  long animStartTime = 0L;
  private Image popupBubble = null;
  /**
   * Number of characters to the right of the cursor, counted from the end, so the insert index is
   * length - cursorPos and 0 means the cursor is at the end.
   */
  short cursorPos = 0;
  /**
   * 1 raises the input panel, 2 lowers it, 0 leaves it still; drawInputPanel sets it back to 0
   * when the move completes.
   */
  public byte menuAction = 0;
  /**
   * x of the typed text, shifted left or right by whole character widths so the cursor stays
   * inside the keyboard area; reset to 10 when the panel closes.
   */
  int inputX = 10;
  private Image keyboardImage = null;
  /**
   * Index of the next frame drawKeyboardFrame draws; it starts at -1, so a caller must set it
   * before the first draw.
   */
  byte keyboardIndex = INVALID_INDEX;
  Image[] keyboardFrames = null;
  public Image titleImage = null;
  private Image overlayImage = null;
  /**
   * Step 1 to 5 of the slide sequence, shared by drawSlideLeft and drawSlideRight, so one sequence
   * must reach step 5 before the other starts or it begins mid-way.
   */
  private byte slideStep = 1;
  private Image leftSlide = null;
  private Image rightSlide = null;
  boolean tooSmall = false;


  protected MainCanvas()
  {
    setFullScreenMode(true);
    arrowImage = ImageLoader.loadImage(12);
    cursorImage = ImageLoader.loadImage(32);
    barImage = ImageLoader.loadImage(36);
    headerImage = ImageLoader.loadImage(39);

    scrollImageA = ImageLoader.loadImage(30);
    // Both loading images come from the same index; drawLoading draws the two copies one image
    // width apart to form one continuous band.
    scrollImageB = ImageLoader.loadImage(30);

    barHeight = (byte)(barImage.getHeight() + MIN_BAR_HEIGHT_EXTRA);

    scrollXA = (short)scrollImageA.getWidth();
    ScreenMetrics.ready = false;
    Resources.sendState = 0;
    panelY = (short)ScreenMetrics.screenHeight;
    // Only the exact string "true" sets smallScreen.
    smallScreen = Config.get("issmallscreen").equals("true");
    initialized = false;
    System.gc();
  }

  /**
   * Builds the bar strips from the menu's commands: one icon per command via iconForCommand, the
   * slot size from the first icon, and two strip images one slot wider than the command count.
   * Menus with no labels leave every field unchanged. An exception is printed and leaves whatever
   * was built so far in place.
   */
  final void loadSlotImages(PageController menu)
  {

    if( (menu.commandLabels == null) || (menu.commandLabels.size() == 0) )
    {
      return;
    }

    slotImages = new Image[MAX_SLOTS];
    try
    {
      for( int i = 0; i < menu.commandLabels.size(); i++ )
      {
        slotImages[i] = Resources.images[iconForCommand(menu, i)];
      }
      // Slot size is taken from slotImages[0], which every menu with items has.
      slotWidth = (byte)slotImages[0].getWidth();
      slotHeight = (byte)slotImages[0].getHeight();
      slotCount = (byte)menu.commandLabels.size();

      if( slotStrip != null )
        slotStrip = null;
      // The extra slot holds the icon entering during a scroll; five 24-pixel icons give a strip
      // 144 pixels wide.
      slotStrip = Image.createImage(slotWidth * (slotCount + 1), slotHeight);
      slotStripNext = Image.createImage(slotWidth * (slotCount + 1), slotHeight);

      // Centres the middle slot on the screen. Width 240, slotWidth 24, five slots: 120 - (48 +
      // 12) = 60, and the middle icon covers 108 to 132. With four slots the same sum gives 60,
      // and drawSlots clips off the first slot, leaving 84 to 156, again centred on 120.
      slotsLeftX = (short)(getWidth() / 2 - (slotWidth * (slotCount / 2) + slotWidth / 2));
      animXA = slotsLeftX;
      // The right scroll starts one slot to the left of the rest position.
      animXB = (short)(slotsLeftX - slotWidth);

      stripGraphics = slotStrip.getGraphics();
      drawItemStrip(stripGraphics, menu, 0);
      Graphics g1 = slotStripNext.getGraphics();
      g1.setColor(0);
      // slotStripNext starts as a copy of slotStrip on a black background; drawSlots draws and
      // replaces only this copy.
      g1.fillRect(0, 0, slotStripNext.getWidth(), slotStripNext.getHeight());
      g1.drawImage(slotStrip, 0, 0, 20);
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }

  }

  // Paints the bar background and the menu icons side by side into the strip.
  private void drawItemStrip(Graphics g, PageController menu, int x)
  {
    // Fills white over a screen-sized area, clipped to the strip image, then lays the shared
    // stripBuffer background under the icons.
    g.setColor(16777215);
    g.fillRect(0, 0, getWidth(), ScreenMetrics.screenHeight);
    g.drawImage(Resources.stripBuffer, 0, 0, 0);
    for( int i = 0; i < menu.commandLabels.size(); i++ )
    {
      // Anchor 36 is BOTTOM|LEFT and y is the strip height, so every icon sits on the strip's
      // bottom edge whatever its height.
      g.drawImage(slotImages[i], x, slotStrip.getHeight(), 36);
      x += slotWidth;
    }
  }

  /**
   * serviceRepaints blocks until the pending paint has run, so state set before this call is on
   * screen when it returns.
   */
  public final void refreshScreen()
  {
    repaint();
    serviceRepaints();
  }

  public static void drawLeftImage(Graphics g, Image img, int baseMargin, int y)
  {
    // Anchor 6 is VCENTER|LEFT: the image is centred vertically on y and starts LEFT_RIGHT_SPACE
    // pixels from the left edge.
    g.drawImage(img, LEFT_RIGHT_SPACE, y, 6);
  }

  /**
   * Advances the two loading copies by one pixel per call, anchored BOTTOM|RIGHT at the canvas
   * bottom. With image width 100, A runs 100 to 200 and B 0 to 100; after 101 calls A passes 200
   * and B passes 100 on the same call, so both wrap together and stay exactly one width apart.
   */
  public final void drawLoading(Graphics g)
  {
    g.setColor(16777215);
    g.drawImage(scrollImageA, scrollXA, getHeight(), 40);
    g.drawImage(scrollImageB, scrollXB, getHeight(), 40);
    scrollXA++;
    scrollXB++;
    if( scrollXA > scrollImageA.getWidth() * 2 )
      scrollXA = (short)scrollImageA.getWidth();
    if( scrollXB > scrollImageA.getWidth() )
      scrollXB = 0;

    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    // The label reads from Resources.sendState, which drawTextPopup and the constructor set back
    // to 0.
    String label = loadingLabel( );
    g.drawString(label, getWidth() / 2, getHeight(), 33);
  }

  /**
   * Acts on the confirmed selection. Modes 6 and 7, and menus without items unless in mode 4, do
   * nothing. In INPUT_MENU mode the id at selectedIndex picks either direct dispatch, opening the
   * text panel, or a redraw followed by dispatch. In other modes the list is refreshed and command
   * 0 dispatched, unless mode 4 has no next record id.
   */
  final void handleAction(PageController menu)
  {
    int kind = menu.getMode();
    if( kind == 6 || kind == 7 )
      return;

    if((menu.getItems() == null || menu.getItems().length == 0) && menu.getMode() != 4 )
      return;

    if( mode == INPUT_MENU )
    {
      String itemName=(String)menu.commandIds.elementAt(selectedIndex);
      int itemType = Integer.parseInt(itemName);
      switch( itemType )
      {
      // Ids 13 and 16 go straight to the menu with no redraw and no change to menuState.
      case 13:
      case 16:
        menu.dispatchCommand(itemType);
        break;

      case 17:
        // Opens the text panel: busy hides the bubble, menuAction 1 makes drawInputPanel raise the
        // panel, actionType picks its bar image and actionPending makes it build keyboardImage on
        // the next paint.
        busy = true;
        menuAction = 1;
        actionType = 2;
        actionPending = 1;
        refreshScreen();
        break;

      case 19:
      case 21:
        busy = true;
        actionType = 1;
        actionPending = 1;
        menuAction = 1;
        refreshScreen();
        break;

      case 14:
        busy = true;
        menuAction = 1;
        actionType = 3;
        actionPending = 1;
        refreshScreen();
        break;

      default:
        needsRedraw = true;
        // With animStartTime at 0 the elapsed time in drawSlots is far above ANIM_DURATION, so any
        // bubble on screen is dropped on the next paint.
        animStartTime = 0;
        refreshScreen();
        requestRedraw(0);
        menuState = 0;
        menu.dispatchCommand(itemType);
        break;
      }
      // Runs after every id branch, including the direct dispatches.
      Resources.flush();
    }
    else
    {
      // Mode 4 with no next record has nothing to move on to.
      if( menu.getMode() == 4 && menu.getNextRecordId() == null )
      {
        return;
      }
      else
      {
        needsRedraw = true;
        refreshScreen();
        requestRedraw(0);
        menu.refreshList(true, false);
        menu.dispatchCommand(0);
      }
    }
  }

  /**
   * Only sets the flags other code polls; the delay argument is not read here.
   */
  public final void requestRedraw(int delay)
  {
    repaintPending = true;
    repaintCounter = 1;
  }

  /**
   * Cuts text to fit maxWidth, using plainFont character widths summed one at a time. When the
   * text does not fit, the last three kept characters (or all of them, when fewer are kept) are
   * replaced by "...". Text that fits is returned whole.
   */
  static String truncateText(int maxWidth, String text)
  {
    int totalWidth = 0;
    StringBuffer sb = new StringBuffer();

    for( int i = 0; i < text.length(); i++ )
    {
      char ch = text.charAt(i);
      // Widths are summed one character at a time, so the total can differ slightly from
      // stringWidth of the whole string on fonts with kerning.
      totalWidth = totalWidth + plainFont.stringWidth(String.valueOf(ch));
      // A character that would reach exactly maxWidth is left out, so the kept text is always
      // narrower than maxWidth.
      if( totalWidth >= maxWidth )
      {
        break;
      }
      sb.append(ch);
    }
    // Example: "Hello World" with room for eight characters keeps "Hello Wo", drops "o W" and
    // returns "Hello...". An empty string returns empty.
    if( sb.length() < text.length() )
      sb.delete(Math.max(0, sb.length() - 3), sb.length()).append("...");
    return sb.toString();
  }

  /**
   * Maps the keypad keys 0 to 9 to their digit values; any other key code gives -1.
   */
  static int digitValue(int keyCode)
  {
    int val = -1;
    switch( keyCode )
    {
    case Canvas.KEY_NUM0:
      val = 0;
      break;
    case Canvas.KEY_NUM1:
      val = 1;
      break;
    case Canvas.KEY_NUM2:
      val = 2;
      break;
    case Canvas.KEY_NUM3:
      val = 3;
      break;
    case Canvas.KEY_NUM4:
      val = 4;
      break;
    case Canvas.KEY_NUM5:
      val = 5;
      break;
    case Canvas.KEY_NUM6:
      val = 6;
      break;
    case Canvas.KEY_NUM7:
      val = 7;
      break;
    case Canvas.KEY_NUM8:
      val = 8;
      break;
    case Canvas.KEY_NUM9:
      val = 9;
      break;
    }
    return val;
  }

  private void drawBackdrop(Graphics g, int bgIdx, int anchor, int yOffset)
  {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), ScreenMetrics.screenHeight);
    g.setColor(255, 255, 255);
    Image scaledArt = ImageLoader.loadImage(bgIdx);
    Image leftIcon = ImageLoader.loadImage(3);
    Image rightIcon = ImageLoader.loadImage(0);
    Resources.flush();
    // The art hangs from 10 pixels above the vertical middle (BOTTOM|HCENTER) and the two icons
    // hang from 10 pixels below it at one third and two thirds of viewWidth, the same points where
    // drawHint draws its arrow.
    g.drawImage(scaledArt, viewWidth / 2, ScreenMetrics.screenHeight / 2 - 10, 33);
    g.drawImage(leftIcon, viewWidth / 3, ScreenMetrics.screenHeight / 2 + 10, 17);
    g.drawImage(rightIcon, (viewWidth / 3) << 1, ScreenMetrics.screenHeight / 2 + 10, 17);
  }

  /**
   * Builds the popup image only while popupImage is null; later calls draw the cached image
   * whatever text is passed, so popupImage must be cleared to show new text. The image is 4
   * margins narrower than the screen, for example 240 - 20 = 220 wide.
   */
  final void drawTextPopup(Graphics g, String text)
  {
    if( popupImage == null )
    {
      int imgWidth = getWidth() - (LEFT_RIGHT_SPACE * 4);
      Font f1 = g.getFont();
      int allowedWidth = imgWidth - 10;
      int prevCharIdx = -1;
      int lineStart = 0;
      int msgLen = text.length();
      int lineIdx = 0;
      int numLines = 0;
      // The line count uses the font current on g when the method is entered.
      g.setFont(f1);
      // Count the lines the text wraps into, breaking at spaces where possible.
      while( true )
      {
        // Extends the line while it still fits, remembering the last space; on overflow the next
        // line starts at that space, or at the overflowing character when no space lies past the
        // line start. Empty text counts as one line.
        if( lineIdx < msgLen && g.getFont().stringWidth(text.substring(lineStart, lineIdx)) <= allowedWidth )
        {
          if( text.charAt(lineIdx) == ' ' )
            prevCharIdx = lineIdx;
          lineIdx++;
          continue;
        }
        if( lineIdx == msgLen )
          lineStart = lineIdx;
        else
          lineStart = (prevCharIdx <= lineStart) ? lineIdx : prevCharIdx;
        numLines++;
        if( lineStart == msgLen )
          break;
      }
      g.setFont(plainFont);
      // Height is one plainFont line per counted line, plus the left soft-button image height and
      // 25 pixels for the frame and buttons.
      int popupTextH = numLines * g.getFont().getHeight() + Resources.images[Resources.leftIndex].getHeight() + 25;
      if( popupImage != null )
        popupImage = null;
      popupImage = Image.createImage(imgWidth, popupTextH);
      Graphics g1 = popupImage.getGraphics();
      g1.setColor(0);
      g1.fillRect(0, 0, popupImage.getWidth(), popupImage.getHeight());
      g1.setColor(16777215);
      g1.setFont(popupFont);
      drawWrappedText(g1, 17, text, imgWidth - 16, popupImage.getWidth() / 2, LEFT_RIGHT_SPACE);
      g1.setColor(16764057);
      g1.drawRoundRect(LEFT_RIGHT_SPACE, LEFT_RIGHT_SPACE, popupImage.getWidth() - 10, popupImage.getHeight() - 10, 15, 15);
      // tooSmall is set by sizeChanged in landscape; then the popup is built without its button
      // images.
      if( !tooSmall )
      {
        g1.drawImage(Resources.images[Resources.selectIndex], popupImage.getWidth() / 2, popupImage.getHeight() - 10, 33);
        g1.drawImage(arrowImage, popupImage.getWidth() / 2, popupImage.getHeight() - 10, 33);
      }
      // Sets the loading label back to its default, as loadingLabel returns the sending text only
      // for state 1.
      Resources.sendState = 0;
    }
    int stripHeight;
    if (slotStrip == null)
        stripHeight = 0;
    else
      stripHeight = slotStrip.getHeight();
    // Centred (anchor 3) in the area above the strip: screen height 320 and a 30-pixel strip give
    // centre y 145.
    g.drawImage(popupImage, getWidth() / 2, (ScreenMetrics.screenHeight - stripHeight) / 2, 3);
  }

  /**
   * Draws text as lines at centerX with the given anchor, starting 2 pixels below startY and
   * moving down one plainFont height per line, and returns the y of the last line. Lines break
   * before a space, '-', '_', '/' or ':', so that character starts the next line. Always leaves
   * plainFont set on g.
   */
  public static int drawWrappedText(Graphics g, int anchor, String text, int width, int centerX, int startY)
  {
    int y = startY;
    int wrapPos = 0;
    int lineEnd = 0;
    int lineStart = 0;
    int txtLen = text.length();
    int i = 0;

    while( true )
    {
      // Example with 10-pixel characters and width 35: "ab cd" overflows at "ab c", breaks at the
      // space, and draws "ab" then " cd".
      if( i < txtLen && g.getFont().stringWidth(text.substring(lineEnd, i)) < width )
      {
        if(text.charAt(i) == ' ' || text.charAt(i) == '-' || text.charAt(i) == '_' || text.charAt(i) == '/' || text.charAt(i) == ':')
          wrapPos = i;
        i++;
        continue;
      }
      String hyphen;
      // A word that does not fit on a line is split with a hyphen.
      if( wrapPos == lineEnd && i != txtLen )
      {
        i--;
        wrapPos = i;
        hyphen = "-";
      }
      else
      {
        hyphen = "";
      }
      // The last line runs to the end of the text; with no break point since the line start, the
      // line ends at the overflow.
      if( i == txtLen )
        lineEnd = i;
      else if( wrapPos < lineEnd )
        lineEnd = i;
      else
        lineEnd = wrapPos;
      g.drawString(text.substring(lineStart, lineEnd) + hyphen, centerX, y + 2, anchor);
      if( lineEnd == txtLen )
      {
        g.setFont(plainFont);
        return y;
      }
      lineStart = lineEnd;
      y += plainFont.getHeight();
    }
  }

  /**
   * Draws the command bar: background, the strip either at rest or at one step of a scroll, the
   * label bubble, and the centre arrow. Type 3 and menus without labels get only the background.
   */
  protected final void drawSlots(Graphics g, int type, PageController menuObj)
  {
    // The background is drawn before the early return, so the bar area is always cleared.
    g.setClip(0, ScreenMetrics.screenHeight - Resources.images[Resources.barIndex].getHeight(), getWidth(), Resources.images[Resources.barIndex].getHeight());
    g.setColor(0);
    g.drawImage(Resources.stripBuffer, 0, ScreenMetrics.screenHeight, 36);

    if( (menuObj.commandLabels == null) || (menuObj.commandLabels.size() == 0) || type == 3 )
      return;

    if( slotStrip != null )
    {
      // An odd count shows all slotCount slots from slotsLeftX; an even count hides the first slot
      // and shows one fewer, which keeps the middle centred. The extra strip slot on the right
      // always lies outside this clip.
      if( slotCount % 2 != 0 )
        g.setClip(slotsLeftX, ScreenMetrics.screenHeight - slotStrip.getHeight(), slotCount * slotWidth, slotStrip.getHeight());
      else
        g.setClip(slotsLeftX + slotWidth, ScreenMetrics.screenHeight - slotStrip.getHeight(), slotCount * slotWidth - slotWidth, slotStrip.getHeight());
    }

    switch( animPhase )
    {
    case STATE_READY:
      if( slotStripNext != null )
      {
        g.drawImage(slotStripNext, slotsLeftX, getHeight(), 36);
      }

      if( (selectedIndex != INVALID_INDEX) && !busy && (mode == INPUT_MENU) && (slotStrip != null) )
      {
        g.setClip(slotsLeftX, ScreenMetrics.screenHeight - (slotStrip.getHeight() + 20), slotCount * slotWidth, slotStrip.getHeight() + 20);
        // A new bubble stamps its start time and is sized to the bold width of the label plus 20
        // and the bold height plus 4.
        if( animReady )
        {
          animStartTime = nowTime = System.currentTimeMillis();
          animReady = false;
          if (popupBubble != null)
              popupBubble = null;
          popupBubble = Image.createImage(boldFont.stringWidth(menuObj.commandLabels.elementAt(selectedIndex).toString()) + 20, boldFont.getHeight() + 4);
          Graphics dc = popupBubble.getGraphics();
          dc.setColor(16358150);
          dc.fillRect(0, 0, popupBubble.getWidth(), popupBubble.getHeight());
          dc.setColor(16764057);
          dc.drawLine(0, popupBubble.getHeight() - 1, popupBubble.getWidth(), popupBubble.getHeight() - 1);
          dc.drawLine(popupBubble.getWidth() - 1, 0, popupBubble.getWidth() - 1, popupBubble.getHeight());
          dc.setColor(0);
          dc.setFont(plainFont);
          dc.drawString(menuObj.commandLabels.elementAt(selectedIndex).toString(),popupBubble.getWidth() / 2, 2, 17);
          g.setClip(0, 0, getWidth(), getHeight());
         }

         // The show test uses nowTime from the previous frame and the hide test below uses a fresh
         // time. Started at 1000 ms, a frame at 5001 ms drops the bubble and sets needsRedraw.
         // animReady stays false, so no new bubble appears until a scroll ends.
         if((nowTime - animStartTime) >= 0L && (nowTime - animStartTime) < ANIM_DURATION)
         {
           g.setClip(0, 0, getWidth(), ScreenMetrics.screenHeight);
           g.drawImage(popupBubble, getWidth() / 2, getHeight() - Resources.stripBuffer.getHeight() - 5, 33);
         }
         nowTime = System.currentTimeMillis();
         if( (nowTime - animStartTime) >= ANIM_DURATION )
         {
           needsRedraw = true;
           popupBubble = null;
         }
       }
      break;

    // Left scroll in three steps: append the entering icon to the strip's spare right slot, slide
    // the strip one slot left, then shift the image contents one slot left so it can be drawn at
    // the rest position again.
    case STATE_SCROLL_LEFT:
      switch( animStep )
      {
      case 0:
       if((nowTime - animStartTime) > 0L)
         needsRedraw = true;
        g.drawImage(slotStripNext, animXA, getHeight(), 36);
        animBuffer = Image.createImage(slotWidth * (slotCount + 1), slotHeight);
        Graphics sg = animBuffer.getGraphics();
        sg.drawImage(slotStripNext, 0, 0, 20);
        // Anchor 24 is TOP|RIGHT at x equal to the strip width, so the icon fills the spare last
        // slot.
        sg.drawImage(slotImages[highlightIndex], slotStripNext.getWidth(), 0, 24);
        slotStripNext = animBuffer;
        animStep = 1;
        break;

      case 1:
        g.drawImage(animBuffer, animXA, getHeight(), 36);
        // 2 pixels per frame until the strip has moved one slot: with slotsLeftX 60 and slotWidth
        // 24, animXA runs 60, 58 and so on down to 36, then step 2 takes over.
        if( animXA >= slotsLeftX - slotWidth + 1 )
        {
          animXA -= 2;
        }
        else
        {
          animStep = 2;
        }
        break;

      case 2:
        g.drawImage(slotStripNext, animXA, getHeight(), 36);
        animBuffer = Image.createImage(slotWidth * (slotCount + 1), slotHeight);
        sg = animBuffer.getGraphics();
        // Drawing at -slotWidth drops the leftmost icon, so the result drawn at slotsLeftX matches
        // the last animation frame.
        sg.drawImage(slotStripNext, -slotWidth, 0, 20);
        slotStripNext = animBuffer;
        animXA = slotsLeftX;
        animStep = 0;
        animPhase = STATE_READY;
        animReady = true;
        break;

      default:
        break;
      }
      break;

    // Right scroll in two steps: build a buffer with the strip shifted one slot right and the
    // entering icon in the first slot, then slide it from one slot left to the rest position. No
    // shift step is needed because the buffer already ends where the ready state draws it.
    case STATE_SCROLL_RIGHT:
      switch( animStep )
      {
      case 0:
    	  if((nowTime - animStartTime) > 0L)
    		  needsRedraw = true;
        // animXB + slotWidth equals slotsLeftX on the first frame, so the strip is first drawn
        // where it was at rest.
        g.drawImage(slotStripNext, animXB + slotWidth, getHeight(), 36);
        animBuffer = Image.createImage(slotWidth * (slotCount + 1), slotHeight);
        Graphics sg = animBuffer.getGraphics();
        sg.drawImage(slotStripNext, slotWidth, 0, 20);
        sg.drawImage(slotImages[highlightIndex], 0, 0, 20);
        slotStripNext = animBuffer;
        animStep = 1;
        break;

      case 1:
	      g.drawImage(animBuffer, animXB, getHeight(), 36);
        // With slotsLeftX 60 and slotWidth 24, animXB runs 36, 38 and so on up to 60, then it
        // resets to 36 and the bar returns to ready.
        if( animXB <= slotsLeftX - 1 )
        {
          animXB += 2;
        }
        else
        {
          animXB = (short)(slotsLeftX - slotWidth);
          animStep = 0;
          animPhase = STATE_READY;
          animReady = true;
        }
        break;

      default:
        break;
      }

      break;
    default:
      break;
    }
    if( mode == INPUT_MENU )
    {
      g.drawImage(arrowImage, getWidth() / 2, ScreenMetrics.screenHeight, 33);
    }

  }

  /**
   * Picks the soft-button images for the bottom bar in two passes: the first mainly chooses the
   * right-hand image from mode, items, dialog and busy state, the second the left-hand image.
   * Earlier tests in each chain take precedence; modes 6 and 7, and menus without items outside
   * mode 4, get no image from the first pass.
   */
  final void drawButtons(Graphics g, int idx, PageController menu)
  {

    g.setClip(0, ScreenMetrics.screenHeight - Resources.images[Resources.barIndex].getHeight(), getWidth(), Resources.images[Resources.barIndex]
                                                                                                                            .getHeight());
    if( menu.getMode() == 9 && (menu.getItems() != null && menu.getItems().length != 0) && !busy )
    {

      g.drawImage(Resources.images[Resources.barIndex], getWidth(), ScreenMetrics.screenHeight, 40);
    }
    else if( menu.getMode() == 6 || menu.getMode() == 7 || (menu.getItems() == null || menu.getItems().length == 0) && menu.getMode() != 4 )
    {

    }
    else if( DialogState.active && menu.getNextRecordId() != null )
    {
      g.drawImage(Resources.images[Resources.dialogLeftIndex], 0, ScreenMetrics.screenHeight, 36);
    }
    else if( inputDisabled && rightSlideOn )
    {
      g.drawImage(Resources.images[Resources.rightSlideIndex], getWidth(), ScreenMetrics.screenHeight, 40);
    }
    else if( !inputDisabled && (!busy && (menu.getMode() != 4 || menu.getNextRecordId() != null)) )
    {
      g.drawImage(Resources.images[Resources.barIndex], getWidth(), ScreenMetrics.screenHeight, 40);
    }
    else if( busy )
      switch( actionType )
      {
      case 1:
        g.drawImage(Resources.images[Resources.leftIndex], 0, ScreenMetrics.screenHeight, 36);
        break;
      case 2:
        g.drawImage(Resources.images[Resources.rightIndex], getWidth(), ScreenMetrics.screenHeight, 40);
        break;
      case 3:
        g.drawImage(Resources.images[Resources.rightAltIndex], getWidth(), ScreenMetrics.screenHeight, 40);
        break;
      }
    // idx 1 shows the help icon on the left unless the text panel is open.
    if( idx == 1 && !busy )
    {
      try
      {
        g.drawImage(Resources.images[Resources.iconHelp], 0, ScreenMetrics.screenHeight, 36);
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
    }
    else if( showingHelp )
    {
      g.drawImage(Resources.images[Resources.helpIndex], 0, ScreenMetrics.screenHeight, 36);
      if( rightSlideOn )
      {
        g.drawImage(Resources.images[Resources.rightSlideIndex], getWidth(), ScreenMetrics.screenHeight, 40);
      }
    }
    else if( busy && ((menu.getMode() != 9) || busy) )
    {
      if( busy )
      {
        if( actionType == 2 )
        {
          g.drawImage(Resources.images[Resources.leftIndex], 0, ScreenMetrics.screenHeight, 36);
        }
        else if( actionType == 3 )
        {
          g.drawImage(Resources.images[Resources.leftIndex], 0, ScreenMetrics.screenHeight, 36);
        }
        else
        {
          g.drawImage(Resources.images[Resources.selectIndex], getWidth(), ScreenMetrics.screenHeight, 40);
        }
      }
    }
    else
    {
      g.drawImage(Resources.images[Resources.dialogLeftIndex], 0, ScreenMetrics.screenHeight, 36);
    }
  }

  /**
   * Applies one key press to inputBuffer: the -4 and -3 key codes move the cursor, pound cycles
   * caseMode, and digit keys insert at length - cursorPos by multi-tap. Example, caseMode 0 and
   * empty buffer: key 2 pressed three times in quick succession gives "a", then "b", then "c".
   * keyboardImage must already exist, as its width bounds the text.
   */
  protected final void handleKeyInput(int keycode)
  {
    // Key timing is kept in whole seconds, apart from nowTime, where drawSlots keeps milliseconds.
    long keyTime = new Date( ).getTime( ) / 1000L;
    // Multi-tap rule: the same key pressed again within one second counts as another tap on that
    // key.
    boolean sameKeyQuick = (lastKey == keycode && (keyTime - prevKeyTime) <= 1L);
    if( sameKeyQuick && keycode >= Canvas.KEY_NUM0 && keycode <= Canvas.KEY_NUM9 )
    {
      tapCount++;
      if( tapInserted )
      {
        // A repeat tap removes the character the previous tap inserted just before the cursor, so
        // the next case inserts the following letter in its place. The removal only happens when
        // the first tap of the series was inserted, below maxLength - 1 as the insert checks.
        inputBuffer.deleteCharAt(inputBuffer.length() - 1 - cursorPos);
      }
    }
    else
    {
      tapCount = 0;
      tapInserted = inputBuffer.length() < maxLength - 1;
      // When the text already overflows the keyboard area and the cursor is at the end, the view
      // scrolls left by the width of the last character before the new one is added.
      if( keycode >= Canvas.KEY_NUM0 && keycode <= Canvas.KEY_NUM9 )
      {
        if( plainFont.stringWidth(inputBuffer.toString()) > (keyboardImage.getWidth() - 30) && (cursorPos == 0) )
        {
          if( inputBuffer.length() < maxLength - 1 )
          {
            inputX -= plainFont.stringWidth(String.valueOf(inputBuffer.charAt(inputBuffer.length() - 1)));
          }
        }
      }
    }
    prevKeyTime = keyTime;
    lastKey = (byte)keycode;

    switch( keycode )
    {

    case -4:
      // cursor right
      if( cursorPos > 0 )
        cursorPos--;
      if( (inputX + plainFont.stringWidth(inputBuffer.toString().substring(0,(inputBuffer.toString().length() - cursorPos)))) > (keyboardImage.getWidth() - 15) )
      {
        inputX -= plainFont.stringWidth(String.valueOf(inputBuffer.charAt((inputBuffer.length() - cursorPos) - 1)));
      }

      break;

    // Increasing cursorPos moves the cursor left; if it falls below x 10 the text scrolls right by
    // the character just right of the cursor.
    case -3:
      // cursor left
      if( cursorPos < inputBuffer.length() )
        cursorPos++;
      if( (inputX + plainFont.stringWidth(inputBuffer.toString().substring(0,(inputBuffer.toString().length() - cursorPos)))) < 10 )
      {
        inputX += plainFont.stringWidth(String.valueOf(inputBuffer.charAt(inputBuffer.length() - cursorPos)));
      }
      break;

    case Canvas.KEY_POUND:
      // Pound is not a digit key, so tapCount was reset above and the next digit starts a new
      // series.
      caseMode++;
      caseMode = (byte)(caseMode % keyModeCount);
      break;

    case Canvas.KEY_NUM0:
      // Row is caseMode clamped to the last row.
      int row = caseMode > spaceKeys.length - 1 ? spaceKeys.length - 1 : caseMode;
      char ch = spaceKeys[row][tapCount % spaceKeys[row].length];
      if( inputBuffer.length() < maxLength - 1 )
        inputBuffer.insert(inputBuffer.length() - cursorPos, ch);
      break;

    case Canvas.KEY_NUM1:
      row = caseMode > symbolKeys.length - 1 ? symbolKeys.length - 1 : caseMode;
      ch = symbolKeys[row][tapCount % symbolKeys[row].length];
      if( inputBuffer.length() < maxLength - 1 )
        inputBuffer.insert(inputBuffer.length() - cursorPos, ch);
      break;

    // In caseMode 2 the row holds only the digit, so every tap inserts, or replaces with, '2'.
    case Canvas.KEY_NUM2:
      row = caseMode > abcKeys.length - 1 ? abcKeys.length - 1 : caseMode;
      ch = abcKeys[row][tapCount % abcKeys[row].length];
      if( inputBuffer.length() < maxLength - 1 )
        inputBuffer.insert(inputBuffer.length() - cursorPos, ch);
      break;

    case Canvas.KEY_NUM3:
      row = caseMode > defKeys.length - 1 ? defKeys.length - 1 : caseMode;
      ch = defKeys[row][tapCount % defKeys[row].length];
      if( inputBuffer.length() < maxLength - 1 )
        inputBuffer.insert(inputBuffer.length() - cursorPos, ch);
      break;

    case Canvas.KEY_NUM4:
      row = caseMode > ghiKeys.length - 1 ? ghiKeys.length - 1 : caseMode;
      ch = ghiKeys[row][tapCount % ghiKeys[row].length];
      if( inputBuffer.length() < maxLength - 1 )
        inputBuffer.insert(inputBuffer.length() - cursorPos, ch);
      break;

    case Canvas.KEY_NUM5:
      row = caseMode > jklKeys.length - 1 ? jklKeys.length - 1 : caseMode;
      ch = jklKeys[row][tapCount % jklKeys[row].length];
      if( inputBuffer.length() < maxLength - 1 )
        inputBuffer.insert(inputBuffer.length() - cursorPos, ch);
      break;

    case Canvas.KEY_NUM6:
      row = caseMode > mnoKeys.length - 1 ? mnoKeys.length - 1 : caseMode;
      ch = mnoKeys[row][tapCount % mnoKeys[row].length];
      if( inputBuffer.length() < maxLength - 1 )
        inputBuffer.insert(inputBuffer.length() - cursorPos, ch);
      break;

    case Canvas.KEY_NUM7:
      row = caseMode > pqrsKeys.length - 1 ? pqrsKeys.length - 1 : caseMode;
      ch = pqrsKeys[row][tapCount % pqrsKeys[row].length];
      if( inputBuffer.length() < maxLength - 1 )
        inputBuffer.insert(inputBuffer.length() - cursorPos, ch);
      break;

    case Canvas.KEY_NUM8:
      row = caseMode > tuvKeys.length - 1 ? tuvKeys.length - 1 : caseMode;
      ch = tuvKeys[row][tapCount % tuvKeys[row].length];
      if( inputBuffer.length() < maxLength - 1 )
        inputBuffer.insert(inputBuffer.length() - cursorPos, ch);
      break;

    case Canvas.KEY_NUM9:
      row = caseMode > wxyzKeys.length - 1 ? wxyzKeys.length - 1 : caseMode;
      ch = wxyzKeys[row][tapCount % wxyzKeys[row].length];
      if( inputBuffer.length() < maxLength - 1 )
        inputBuffer.insert(inputBuffer.length() - cursorPos, ch);
      break;
    }
  }

  /**
   * Places the panel fully raised at once, its bottom one first-icon height above the screen
   * bottom; needs slotImages from loadSlotImages.
   */
  public final void showPanel()
  {
    busy = true;
    panelY = (short)(ScreenMetrics.screenHeight - slotImages[0].getHeight());
  }

  /**
   * Moves the panel one step, rebuilds keyboardImage when actionPending is set, then draws it with
   * the case label and, once the panel is still, the text and cursor line. keyboardImage must have
   * been built by an earlier call with actionType 1 to 3 and actionPending set.
   */
  final void drawInputPanel(Graphics g)
  {
    g.setClip(0, 0, getWidth(), ScreenMetrics.screenHeight + 4 - pendingAction);
    switch( menuAction )
    {
    case 1:
      // 2 pixels per frame, snapping to the target: with screen height 320 and a 31-pixel icon,
      // panelY goes 320 down to 290, then 288, then snaps to 289.
      if( panelY > ScreenMetrics.screenHeight - slotImages[0].getHeight() )
      {
        panelY -= 2;
      }
      else
      {
        panelY = (short)(ScreenMetrics.screenHeight - slotImages[0].getHeight());
        menuAction = 0;
      }
      break;

    case 2:
      if( panelY < ScreenMetrics.screenHeight )
      {
        panelY += 2;
      }
      else
      {
        // Fully lowered: clears the text and cursor, resets the view and case mode, and releases
        // busy so the bar returns.
        inputX = 10;
        inputBuffer.delete(0, inputBuffer.length());
        cursorPos = 0;
        panelY = (short)ScreenMetrics.screenHeight;
        caseMode = 0;
        menuAction = 0;
        slideCounter = 0;
        busy = false;
        needsRedraw = true;
      }
      break;
    }

    switch( actionType )
    {
    case 1:
      if( actionPending != 0 )
      {
        // keyboardImage is the action's bar image above Resources.keyboardStrip, with a black box
        // at the top right wide enough for the case label plus 4 pixels.
        Image barImg = ImageLoader.loadImage(2);
        if( keyboardImage != null )
          keyboardImage = null;
        keyboardImage = Image.createImage(Resources.keyboardStrip.getWidth(), Resources.keyboardStrip.getHeight() + barImg.getHeight());
        Graphics kbdGfx = keyboardImage.getGraphics();
        kbdGfx.setColor(0);
        kbdGfx.fillRect(0, 0, keyboardImage.getWidth(), keyboardImage.getHeight());
        kbdGfx.drawImage(barImg, 0, 0, 20);
        kbdGfx.drawImage(Resources.keyboardStrip, 0, barImg.getHeight(), 20);
        kbdGfx.setColor(0);
        kbdGfx.fillRect(keyboardImage.getWidth() - (kbdGfx.getFont().stringWidth("ABC") + 4), 0, kbdGfx.getFont().stringWidth("ABC") + 4, barImg.getHeight());
        kbdGfx.setColor(7237230);
        kbdGfx.drawRect(keyboardImage.getWidth() - (kbdGfx.getFont().stringWidth("ABC") + 4), 0, kbdGfx.getFont().stringWidth("ABC") + RIGHT_X_OFFSET, barImg.getHeight());
        // Clearing actionPending keeps the image from being rebuilt every frame.
        actionPending = 0;
        Resources.flush();
      }
      break;
    case 2:
      if( actionPending != 0 )
      {
        Image barImg = ImageLoader.loadImage(10);
        if( keyboardImage != null )
          keyboardImage = null;
        keyboardImage = Image.createImage(Resources.keyboardStrip.getWidth(), Resources.keyboardStrip.getHeight() + barImg.getHeight());
        Graphics kbdGfx = keyboardImage.getGraphics();
        kbdGfx.setColor(0);
        kbdGfx.fillRect(0, 0, keyboardImage.getWidth(), keyboardImage.getHeight());
        kbdGfx.drawImage(barImg, 0, 0, 20);
        kbdGfx.drawImage(Resources.keyboardStrip, 0, barImg.getHeight(), 20);
        kbdGfx.setColor(0);
        kbdGfx.fillRect(keyboardImage.getWidth() - (kbdGfx.getFont().stringWidth("ABC") + 4), 0, kbdGfx.getFont().stringWidth("ABC") + 4, barImg.getHeight());
        kbdGfx.setColor(7237230);
        kbdGfx.drawRect(keyboardImage.getWidth() - (kbdGfx.getFont().stringWidth("ABC") + 4), 0, kbdGfx.getFont().stringWidth("ABC") + RIGHT_X_OFFSET, barImg.getHeight());
        actionPending = 0;
        Resources.flush();
      }
      break;
    case 3:
      if( actionPending != 0 )
      {
        Image barImg = ImageLoader.loadImage(5);
        if( keyboardImage != null )
          keyboardImage = null;
        keyboardImage = Image.createImage(Resources.keyboardStrip.getWidth(), Resources.keyboardStrip.getHeight() + barImg.getHeight());
        Graphics kbdGfx = keyboardImage.getGraphics();
        kbdGfx.setColor(0);
        kbdGfx.fillRect(0, 0, keyboardImage.getWidth(), keyboardImage.getHeight());
        kbdGfx.drawImage(barImg, 0, 0, 20);
        kbdGfx.drawImage(Resources.keyboardStrip, 0, barImg.getHeight(), 20);
        kbdGfx.setColor(0);
        kbdGfx.fillRect(keyboardImage.getWidth() - (kbdGfx.getFont().stringWidth("ABC") + 4), 0, kbdGfx.getFont().stringWidth("ABC") + 4, barImg.getHeight());
        kbdGfx.setColor(7237230);
        kbdGfx.drawRect(keyboardImage.getWidth() - (kbdGfx.getFont().stringWidth("ABC") + 4), 0, kbdGfx.getFont().stringWidth("ABC") + RIGHT_X_OFFSET, barImg.getHeight());
        actionPending = 0;
        Resources.flush();
      }
      break;
    }
    // Anchor 36 hangs the image from panelY by its bottom edge, so moving panelY slides the whole
    // panel.
    g.drawImage(keyboardImage, 0, panelY, 36);
    g.setColor(16777215);
    g.setFont(plainFont);
    g.setClip(10, panelY - keyboardImage.getHeight(), Resources.keyboardStrip.getWidth(), keyboardImage.getHeight());
    if( caseMode == 0 )
    {
      g.drawString("abc", keyboardImage.getWidth() - 2, panelY - Resources.keyboardStrip.getHeight() + 1, 40);
    }
    else if( caseMode == 1 )
    {
      g.drawString("ABC", keyboardImage.getWidth() - 2, panelY - Resources.keyboardStrip.getHeight() + 1, 40);
    }
    else
    {
      g.drawString("123", keyboardImage.getWidth() - 2, panelY - Resources.keyboardStrip.getHeight() + 1, 40);
    }
    // Text and cursor are drawn only while the panel is still, clipped to the strip minus 10
    // pixels at each side.
    if( menuAction == 0 )
    {
      g.setClip(10, panelY - Resources.keyboardStrip.getHeight(), Resources.keyboardStrip.getWidth() - 20, Resources.keyboardStrip
                                                                                                                                   .getHeight());
      g.setColor(16777215);
      g.drawString(inputBuffer.toString(), inputX, panelY - 2, 36);
      // The cursor's x is inputX plus the width of the text left of the cursor, the same measure
      // handleKeyInput uses to scroll.
      g.drawLine(inputX + plainFont.stringWidth(inputBuffer.toString().substring(0,(inputBuffer.toString().length() - cursorPos))), 
                                                panelY - Resources.keyboardStrip.getHeight() + 2,
                                                inputX + plainFont.stringWidth(inputBuffer.toString().substring(0,(inputBuffer.toString().length() - cursorPos))), 
                                                panelY - 2);
      g.setColor(0);
    }
  }

  public final String getInputText()
  {
    return inputBuffer.toString();
  }

  /**
   * Nearest-neighbour resampling: each destination pixel takes the source pixel at row*srcH/dstH,
   * col*srcW/dstW, rounded down. Shrinking 4 columns to 2 takes columns 0 and 2; growing 2 to 4
   * takes 0, 0, 1, 1.
   */
  private static int[] scaleRgb(int[] src, int srcW, int srcH, int dstW, int dstH)
  {
    int[] dst = new int[dstW * dstH];
    for( int row = 0; row < dstH; row++ )
    {
      int sy = row * srcH / dstH;
      for( int col = 0; col < dstW; col++ )
      {
        dst[(dstW * row) + col] = src[(srcW * sy) + (col * srcW / dstW)];
      }
    }
    Resources.flush();
    return dst;
  }

  /**
   * Scales in four quadrants, each w/2 by h/2 resampled to destW/2 by destH/2 and drawn into its
   * corner of a new image, so each int array holds only a quarter of the pixels. With odd sizes
   * the last source row and column are not sampled and the last result row or column is never
   * drawn.
   */
  public final Image scaleImage(Image img, int destW, int destH)
  {
    int w = img.getWidth();
    int h = img.getHeight();

    int[] region = new int[(w / 2) * (h / 2)];
    img.getRGB(region, 0, w / 2, 0, 0, w / 2, h / 2);
    int[] scaled = scaleRgb(region, w / 2, h / 2, destW / 2, destH / 2);
    // processAlpha false makes every pixel of the tile opaque.
    Image tile = Image.createRGBImage(scaled, destW / 2, destH / 2, false);
    Resources.flush();

    region = new int[(w / 2) * (h / 2)];
    img.getRGB(region, 0, w / 2, w / 2, 0, w / 2, h / 2);
    scaled = scaleRgb(region, w / 2, h / 2, destW / 2, destH / 2);
    Image tileR = Image.createRGBImage(scaled, destW / 2, destH / 2, false);
    Resources.flush();

    region = new int[(w / 2) * (h / 2)];
    img.getRGB(region, 0, w / 2, 0, h / 2, w / 2, h / 2);
    scaled = scaleRgb(region, w / 2, h / 2, destW / 2, destH / 2);
    Image tileB = Image.createRGBImage(scaled, destW / 2, destH / 2, false);
    Resources.flush();

    region = new int[(w / 2) * (h / 2)];
    img.getRGB(region, 0, w / 2, w / 2, h / 2, w / 2, h / 2);
    scaled = scaleRgb(region, w / 2, h / 2, destW / 2, destH / 2);
    Image tileBR = Image.createRGBImage(scaled, destW / 2, destH / 2, false);
    Resources.flush();

    Image result = Image.createImage(destW, destH);
    Graphics g = result.getGraphics();
    g.drawImage(tile, 0, 0, 0);
    Resources.flush();
    g.drawImage(tileR, destW / 2, 0, 0);
    g.drawImage(tileB, 0, destH / 2, 0);
    Resources.flush();
    g.drawImage(tileBR, destW / 2, destH / 2, 0);
    Resources.flush();
    return result;
  }

  /**
   * Draws the current keyboard frame centred in the area below the header and title, then advances
   * the index; the caller keeps it inside keyboardFrames. Screen height 320, header 20 and title
   * 30 give centre y 185.
   */
  public final void drawKeyboardFrame(Graphics g)
  {
    int headerOffset = 0;
    if( titleImage != null && headerImage != null )
    {
      headerOffset = headerImage.getHeight() + titleImage.getHeight();
    }
    g.drawImage(keyboardFrames[keyboardIndex], getWidth() / 2, (ScreenMetrics.screenHeight + headerOffset) / 2, 3);
    keyboardIndex++;
  }

  /**
   * Shrinks both dimensions by divisor, 100 by 60 with divisor 5 giving 20 by 12, by copying
   * one-pixel columns and then one-pixel rows. Several source lines land on each destination line
   * and the last one drawn stays: with divisor 2, destination column k ends up holding source
   * column 2k+1.
   */
  public static Image halveImage(Image img, int divisor)
  {
    int rowSrc = 0;
    int dx = 0;
    int colSrc = 0;
    int dy = 0;
    Image half = Image.createImage(img.getWidth() / divisor, img.getHeight());
    Graphics ghv = half.getGraphics();
    // The source index trails the loop counter by one, so columns 0 to width-2 are copied; copies
    // past the destination width are clipped.
    for( int col = 1; col < img.getWidth(); col++ )
    {
      ghv.drawRegion(img, rowSrc, 0, 1, img.getHeight(), 0, dx, 0, 20);
      rowSrc++;
      if( col % divisor == 0 )
        dx++;
    }
    Image quarter = Image.createImage(img.getWidth() / divisor, img.getHeight() / divisor);
    Graphics gqv = quarter.getGraphics();
    for( int row = 1; row < img.getHeight(); row++ )
    {
      gqv.drawRegion(half, 0, colSrc, quarter.getWidth(), 1, 0, 0, dy, 20);
      colSrc++;
      if( row % divisor == 0 )
        dy++;
    }
    return quarter;
  }

  /**
   * Redraws the title bar into titleImage, which must be mutable for getGraphics. Scrolling text
   * moves one pixel left per call; other text is centred vertically and horizontally.
   */
  public final void drawMarquee(String text)
  {
    int marginY = (barImage.getHeight() - boldFont.getHeight()) / 2;
    Graphics g = titleImage.getGraphics();
    g.setClip(0, 0, viewWidth, barImage.getHeight());
    g.setFont(boldFont);
    g.setColor(255, 255, 255);
    g.drawImage(Resources.stripBuffer, 0, 0, 20);
    // Leaves INSET pixels on each side uncovered by the text.
    g.setClip(INSET, 0, viewWidth - 6, barImage.getHeight());
    if( scrollingText )
    {
      g.drawString(text, titleScrollX, INSET, 20);
      // Once the text's right end, less INSET, reaches x 0 it restarts at the right edge: width
      // 100 at x -97 gives -97 + 97 = 0, so it restarts at viewWidth - 3.
      titleScrollX = (short)(titleScrollX + (boldFont.stringWidth(text) - INSET) <= 0 ? viewWidth - INSET : --titleScrollX);
    }
    else
    {
      g.drawString(text, viewWidth / 2, marginY, 17);
    }
    g.setColor(0);
  }

  public final void setTitle(String s)
  {
    title = s;
  }

  /**
   * Builds the overlay once while the static firstLayout is set, choosing the backdrop art by
   * menu.exitStage, then draws it and the arrow on each call. dialogState 0 puts the arrow on the
   * right-hand icon drawn by drawBackdrop, 1 on the left; other values draw no arrow.
   */
  final void drawHint(Graphics g, PageController menu)
  {
    if( firstLayout )
    {
      if( overlayImage != null )
        overlayImage = null;
      overlayImage = Image.createImage(ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
      Graphics graphics1 = overlayImage.getGraphics();
      switch( menu.exitStage )
      {
      case 1:
        drawBackdrop(graphics1, 37, 3, 0);
        break;

      case 2:
        drawBackdrop(graphics1, 11, 3, 0);
        break;

      case 3:
        drawBackdrop(graphics1, 8, 3, 0);
        break;
      }
      // firstLayout is static, so the overlay is rebuilt only after some code sets it true again.
      firstLayout = false;
    }
    if( overlayImage != null )
    {
      g.drawImage(overlayImage, 0, 0, 20);
    }
    switch( dialogState )
    {
    case 0:
      g.drawImage(arrowImage, (viewWidth / 3) << 1, ScreenMetrics.screenHeight / 2 + 10, 17);
      break;
    case 1:
      g.drawImage(arrowImage, viewWidth / 3, ScreenMetrics.screenHeight / 2 + 10, 17);
      break;
    default:
      break;
    }
  }

  /**
   * Runs one frame of a five-frame slide: base grows from 1/5 to 1/2 of its size while scaled
   * shrinks from 1/2 to 1/5, drawn at the left and right edges of the band below header and title.
   * Step 5 redraws the step-4 images, clears slideActive and resets the step.
   */
  public final void drawSlideLeft(Graphics g, Image base, Image scaled)
  {
    g.setColor(0);
    g.fillRect(0, headerImage.getHeight() + titleImage.getHeight(), getWidth(), bottomBarHeight);
    switch( slideStep )
    {
    case 1:
      // For a 200-pixel wide base the widths over steps 1 to 4 are 40, 50, 66 and 100.
      leftSlide = halveImage(base, 5);
      rightSlide = halveImage(scaled, 2);
      slideStep = 2;
      break;

    case 2:
      leftSlide = halveImage(base, 4);
      rightSlide = halveImage(scaled, 3);
      slideStep = 3;
      break;

    case 3:
      leftSlide = halveImage(base, 3);
      rightSlide = halveImage(scaled, 4);
      slideStep = 4;
      break;

    case 4:
      leftSlide = halveImage(base, 2);
      rightSlide = halveImage(scaled, 5);
      slideStep = 5;
      break;

    case 5:
      slideStep = 1;
      slideActive = false;
      break;
    }
    if( leftSlide != null )
    {
      g.drawImage(rightSlide, 0, headerImage.getHeight() + titleImage.getHeight() + bottomBarHeight/2 , 6);
      g.drawImage(leftSlide, getWidth(), headerImage.getHeight() + titleImage.getHeight() + bottomBarHeight/2, 10);
    }

  }

  /**
   * Reverse of drawSlideLeft: base shrinks from 1/2 to 1/5 while scaled grows, and step 5 clears
   * alertShown instead. The black band is cleared to base's height rather than bottomBarHeight.
   */
  public final void drawSlideRight(Graphics g, Image base, Image scaled)
  {
    g.setColor(0);
    g.fillRect(0, headerImage.getHeight() + titleImage.getHeight(), getWidth(), base.getHeight());
    switch( slideStep )
    {
    case 1:
      leftSlide = halveImage(base, 2);
      rightSlide = halveImage(scaled, 5);
      slideStep = 2;
      break;

    case 2:
      leftSlide = halveImage(base, 3);
      rightSlide = halveImage(scaled, 4);
      slideStep = 3;
      break;

    case 3:
      leftSlide = halveImage(base, 4);
      rightSlide = halveImage(scaled, 3);
      slideStep = 4;
      break;

    case 4:
      leftSlide = halveImage(base, 5);
      rightSlide = halveImage(scaled, 2);
      slideStep = 5;
      break;

    case 5:
      slideStep = 1;
      alertShown = false;
      break;
    }
    if( leftSlide != null )
    {
      g.drawImage(rightSlide, 0, headerImage.getHeight() + titleImage.getHeight() + base.getHeight() / 2, 6);
      g.drawImage(leftSlide, getWidth(), headerImage.getHeight() + titleImage.getHeight() + base.getHeight() / 2, 10);
    }

  }

  /**
   * Called by MIDP when the canvas size changes. Width greater than height counts as landscape and
   * sets the error text and tooSmall; a square or taller canvas clears them, drops the title and
   * asks for a redraw.
   */
  protected void sizeChanged(int w, int h)
  {
    if( getWidth() > getHeight() )
    {
      Orientation.portraitOnly = false;
      tooSmall = true;
      errorMessage = "This application will not work for this mode. Please change the mode";
    }
    else
    {
      tooSmall = false;
      errorMessage = null;

      title = null;
      needsRedraw = true;
    }
  }

  public static void setViewWidth( int value )
  {
    // Values above 32767 wrap when cast to short.
    viewWidth = (short)(value);
  }

  /**
   * All these fonts are small, created once at class load; truncateText and drawWrappedText
   * measure with plainFont.
   */
  private static Font popupFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static Font italicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
  public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font underlinedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
  public static Font systemUnderlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
  public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /**
   * Maps a numeric command id to its icon index. Unknown ids get 0, and the id must parse as an
   * integer.
   */
  private byte iconForCommand(PageController menu, int i )
  {
    // handleAction parses the same ids, so 13, 14, 16, 17 and 21 get both an icon here and a
    // special action there.
    switch( Integer.parseInt((String)menu.commandIds.elementAt(i)))
    {
    case 3:
      return Resources.iconAccept;
    case 4:
      return 0;
    case 14:
      return Resources.iconBookmark;
    case 13:
      return Resources.iconExit;
    case 16:
      return Resources.iconEdit;
    case 17:
      return Resources.iconEmail;
    case 21:
      return Resources.iconHelp;
    case 25:
      return Resources.iconOk;
    case 10:
      return Resources.iconSubjects;
    }
    return 0;
  }

  /**
   * Only sendState 1 gives the sending label; drawLoading calls this on every frame.
   */
  private String loadingLabel(  )
  {
    switch( Resources.sendState  )
    {
    case 1:
    	return "S E N D I N G";
    default:
    	return "L O A D I N G";
    }
  }

  /**
   * x of the scrolling title text, shared by all instances and moved by drawMarquee.
   */
  public static short titleScrollX = 10;
  /**
   * While true, the next drawHint call rebuilds its overlay image and clears it.
   */
  public static boolean firstLayout = true;

}
