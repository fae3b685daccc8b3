import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
  implements Runnable, CommandListener
{

  private static int[] workTable;
  private static int srcOff;
  private static int srcRemaining;
  private static byte[] paletteChunk = "PLTE".getBytes();
  private static byte[] pngTrnsChunk = "tRNS".getBytes();
  private static byte[] endChunk = "IEND".getBytes();
  private static byte[] pngDataChunk = "IDAT".getBytes();
  private static boolean isReady = false;
  private static byte[] inflateBuffer = new byte[4096];
  private static byte[] imageBuffer = new byte[414074];
  private static boolean valid;
  private static int bitPos;
  private static byte[] imageBuffer2 = new byte[414074];
  private static int[] huffTable = new int[1265];
  private static int imgWidth = 0;
  private static int imgHeight = 0;
  private static int frameCount = 1;
  private static boolean[] keyHeld;
  private static int pageIndex;
  private static byte[][] pageData;
  private static PlayerListener musicListener = new MusicListener();
  private static Player player;
  private static boolean initialized = false;
  private static int screenWidth;
  private static int screenHeight;
  private static int canvasWidth;
  private static Font titleFont = Font.getFont(64, 1, 16);
  private static Font menuFont = Font.getFont(64, 1, 16);
  private static Font smallFont = Font.getFont(0, 0, 8);
  private static int cachedFontState = -1;
  private static int clipY2;
  private static int anchorY3;
  private static int currentTime;
  private static int accumulatedTime;
  private static int stepSize;
  private static boolean blinkPhase;
  private static int anchorTick;
  private static int bonusCount;
  private static int cursorLimit;
  private static int fadeLevel;
  private static byte[] saveData;
  private static byte[] fontData;
  private static short[] glyphTable;
  private static int[] dataInts;
  private static boolean gameInitialized;
  private static boolean gameStarted;
  private static byte defaultVolume;
  private static boolean isPaused;
  private static int pointerX;
  private static int pointerY;
  private static int dragStartY;
  private static boolean canScroll;
  private static DataInputStream dataStream;
  private static String[] strings = new String[2553];
  private static boolean lineDragging;
  private static int lineDragOffset;
  private static boolean[] keyHeld2 = new boolean[20];
  private static boolean frameDrawn;
  private static boolean busy2 = false;
  private static boolean canvasReady;
  private static boolean paused2;
  private static boolean gameRunning;
  private static boolean pausing;
  public static boolean isHidden;
  private static boolean frameReady;
  private static boolean clearBackground;
  private static AppHost engine;
  public static Thread gameThread;
  private static GameScreen instance;
  private static int focusIndex;
  private static Object keyLock = new Object();
  private static boolean isDone;
  private static boolean exitRequested;
  private static boolean inTransition;
  private static boolean commandPending;
  private static boolean inDialog;
  private static boolean hasFocus;
  private static int confirmCommand;
  private static String dialogText;
  private static int[] slotValues = new int[6];
  private static int[] fieldGreen = new int[6];
  private static int[] cellValues = new int[9];
  private static int activeSlot;
  private static int selectedIndex;
  private static int rowCount;
  private static int currentScreen;
  private static int cursorAnim;
  private static int topRow;
  private static int pendingMenu;
  private static int returnMenu;
  private static int cursorX;
  private static int visibleRows;
  private static int lastY;
  private static int savedScroll;
  private static boolean dragging;
  private static int flingVelocity;
  private static int flingTimer;
  private static int dragX;
  private static int cursorXStart;
  private static boolean hasSelection;
  private static Panel[] panels;
  private static int lastSpriteId;
  private static int animTick2;
  private static int dragStart;
  private static int dragMode;
  private static int focusLeft;
  private static int focusRight;
  private static int focusTop;
  private static int focusBottom;
  private static int spriteCount;
  private static Sprite[] sprites;
  private static int[] drawOrder;
  private static int heldSprite;
  private static int hoverSprite;
  private static boolean frozen;
  private static boolean confirmed;
  private static boolean edgeScroll;
  private static int selectedSprite;
  private static int anchorX;
  private static int anchorY;
  private static int pendingWidth;
  private static int pendingHeight;
  private static int pendingFlags;
  private static int boundsX;
  private static int boundsY;
  private static int boundsW;
  private static int boundsH;
  private static boolean followFocus;
  private static boolean dragActive;
  private static int dragBaseX;
  private static int dragBaseY;
  private static int lastKey;
  private static int scrollPos;
  private static int scrollBase;
  private static int flingStart;
  private static int flingTime;
  private static int inputMode;
  private static int dialogMode;
  private static int savedDialogMode;
  private static int returnState;
  private static boolean keyScrolling;
  private static boolean pointerMoved;
  private static int dragAnchorX;
  private static int dragAnchorY;
  private static int touchDelta;
  private static boolean touchHeld;
  private static String statusText;
  private static short[] blockRuns = new short[400];
  private static int pageCount;
  private static int msgX;
  private static int maxLine;
  private static int msgY;
  private static int msgWidth;
  private static int msgHeight;
  private static String message;
  private static boolean messageCenter;
  private static int currentPage;
  private static Command exitCommand;
  private static int[] rowOffsets;
  private static String[] entryLabels;
  private static int nextScreen;
  private static int difficulty;
  private static int buttonCount;
  private static boolean cursorVisible;
  private static String[] labels;
  private static boolean[] enabledFlags;
  private static boolean[] pressedButtons;
  private static boolean scrolled;
  private static boolean bonusShown;
  private static int animX;
  private static int animY;
  private static int animFrame;
  private static int animPos;
  private static int animState;
  private static int animBaseY;
  private static int animBaseX;
  private static int animSpeed;
  private static boolean suspended;
  private static MenuEntry[] menuEntries;
  private static boolean loaded;
  private static int iconIndex;
  private static int[] frameTable;
  private static int lastUpdateTime;
  private static int checkpoint;
  private static int activeMode;
  private static int cursorLimit2;
  private static int[] randomOrder;
  private static int carryOver;
  private static int[] recentQueue;
  private static int[] offsetTable;
  private static byte[] codeMap;
  private static int bonusCount2;

  /**
   * This blocks the calling thread until the canvas sets canvasReady again after the requested
   * repaint. It returns at once if the canvas is not ready, so it never waits on a canvas that
   * cannot paint.
   */
  private static void pauseGame()
  {
    if (!canvasReady) return;

    frameReady = false;

    pausing = true;

    instance.requestRepaint();

    // This is a busy-wait with yield and no timeout. It depends on the paint path setting
    // canvasReady back to true.
    do {
      try { Thread.yield(); } catch (Exception ex) {  }
    } while (!canvasReady);

    pausing = false;

    clearBackground = true;
  }

  public GameScreen()
  {
    super(false);
  }

  public GameScreen(AppHost host)
  {
    super(false);

    engine = host;

    instance = this;

    setFullScreenMode(true);

    gameThread = new Thread(this);
  }

  /**
   * If the platform needs the app to exit to handle the URL, it exits. The method returns true
   * whether or not an exit was needed, and false only when the request threw.
   */
  private static boolean openUrl(String url)
  {
    try {
      if (engine.platformRequest(url)) {
        exitApp();
      }
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  public final void run()
  {
    screenWidth = getWidth();

    screenHeight = getHeight();

    canvasWidth = screenWidth;

    gameInitialized = false;

    lastKey = -1;

    canvasReady = true;

    dialogMode = 0;

    startScroll(0, 0);

    scrollPos = 0;

    inputMode = 0;

    flingStart = 0;

    statusText = null;

    try {
      openResource("i", 0L);

      fontData = new byte[3894];
      readFully(0, 3894, fontData);

      glyphTable = new short[4217];
      for (int i = 0; i < 4217; i++) glyphTable[i] = dataStream.readShort();

      dataInts = new int[110];
      for (int i = 0; i < 110; i++) dataInts[i] = dataStream.readInt();

      closeRecordStream();
    } catch (Exception ex) {
    }

    paused2 = false;

    gameRunning = false;

    pausing = false;

    frameReady = false;

    clearBackground = true;

    if (!gameInitialized)
    {
      fadeLevel = (int)System.currentTimeMillis();
      currentTime = 0;
      bonusCount = 0;
      cursorLimit = 0;
      resetTiming();

      // The options record must be exactly 7 bytes. Anything else is replaced by defaults with
      // byte 0 set to 1.
      if (((saveData = readRecord("ropt")) == null) || (saveData.length != 7)) {
        saveData = new byte[7];

        for (int i = 0; i < 7; i++) saveData[i] = 0;
        saveData[0] = 1;
        saveData[1] = 0;
      }
      // Byte 1 is remembered as the default volume and then zeroed in memory. Sound starts muted
      // until it is set again.
      saveData[0] = 0;
      defaultVolume = saveData[1];

      saveData[1] = 0;

      if (!initialized)
      {
        player = null;

        pageIndex = -1;

        keyHeld = new boolean[1];

        pageData = new byte[7][];

        for (int i = 0; i < 1; i++) keyHeld[i] = false;

        initialized = true;
      }

      // preload the sound resources that are kept in memory
      if (!keyHeld[0])
      {
        short firstEntry = glyphTable[2698];
        short entryCount = glyphTable[2697];

        int resourceId = dataInts[firstEntry + 53];

        try {
          openResource("s", resourceId);
          for (int i = firstEntry; i < firstEntry + entryCount; i++) {
            updateFrame(3, i);
            byte kind = fontData[(i + 3875)];
            int size = dataInts[i + 91];
            switch (kind)
            {
            case 1:
            case 3:
            case 9:
            case 11:
            case 15:
            case 16:
              short pageIdx = glyphTable[i + 2699];

              if (pageData[pageIdx] == null)
              {
                pageData[pageIdx] = new byte[size];
                readFully(0, size, pageData[pageIdx]);
              }
              break;
            default:
              for (long l = size;
                l > 0L;
                l -= dataStream.skip(l));
            }
          }
          // This flag is set only when every entry was read without an exception, so a failed
          // preload is tried again on the next start.
          keyHeld[0] = true;
        } catch (Exception ex) {
        }
      }

      sprites = new Sprite[20];

      drawOrder = new int[20];

      spriteCount = 0;

      hoverSprite = -1;

      heldSprite = -1;

      selectedSprite = -1;

      confirmed = false;

      frozen = false;

      hasSelection = false;

      panels = new Panel[10];

      lastSpriteId = 0;

      setActive(false);

      inTransition = true;

      pendingMenu = -1;

      inDialog = false;

      hasFocus = false;

      cursorAnim = -1;

      returnMenu = -1;

      commandPending = false;

      lastY = 0;

      savedScroll = 0;

      dragging = false;

      flingVelocity = 0;

      flingTimer = 0;

      lastUpdateTime = currentTime;

      bonusShown = false;

      checkpoint = 0;

      cursorVisible = false;

      activeMode = -1;

      difficulty = 1;

      buttonCount = 2;

      loaded = false;

      menuEntries = new MenuEntry[4];
      for (int i = 0; i < menuEntries.length; i++)
      {
        menuEntries[i] = new MenuEntry();
        menuEntries[i].label = "";
        menuEntries[i].hint = "";
        menuEntries[i].kind = 0;
        menuEntries[i].position = i;
        menuEntries[i].state = 0;
      }

      labels = new String[4];
      for (int i = 0; i < labels.length; i++) labels[i] = "";

      enabledFlags = new boolean[10];
      pressedButtons = new boolean[10];
      for (int i = 0; i < pressedButtons.length; i++) pressedButtons[i] = false;

      loadTrophies();

      frameTable = new int[2];
      for (int i = 0; i < frameTable.length; i++) frameTable[i] = i;
      shuffle(frameTable);

      iconIndex = -1;

      entryLabels = null;

      recentQueue = new int[5];
      for (int i = 0; i < recentQueue.length; i++) recentQueue[i] = -1;

      codeMap = readBlock(0, 0, 146, null);

      offsetTable = new int[5];
      for (int i = 0; i < offsetTable.length; i++) offsetTable[i] = -1;

      randomOrder = new int[485];
      if (!loaded)
      {
        bonusCount2 = 1;
        // The second generator is advanced by a seed-dependent count (0..32767) so that each run
        // starts at a different point.
        for (int i = nextRandom() & 0x7FFF; i >= 0; i--) {
          nextRandom2();
        }
        refillCycle();
      }
      else
      {
        shuffleOrder();
        carryOver += 1;
      }

      setState(0);
      gameInitialized = true;
      setPhase(0);
      gameStarted = true;
    }

    paused2 = false;

    gameRunning = false;

    pausing = false;

    frameReady = false;

    clearBackground = true;

    isPaused = false;

    isHidden = false;

    setupScreen();

    resetInput();

    while (gameThread != null)
    {
      isDone = false;

      // While hidden, the loop polls every 100 ms. It exits at once if stopGame clears gameThread.
      while (isHidden) {
        try { Thread.sleep(100L); } catch (Exception ex) {  }

        if (gameThread == null) {
          return;
        }
      }

      updateTiming();
      processKeys();

      // gameThread set to null is the stop signal, so it is checked again after each step that can
      // take time.
      if (gameThread == null) return;

      if (dialogMode != 0)
      {
        int num11;
        if ((dialogMode & 0x1) != 0)
        {
          if (isKeyDown(262171))
          {
            if ((!isScrolling()) && ((currentPage > 0) || (scrollPos > 0)))
            {
              addScrollMomentum(-stepSize * 48);
            }
          }

          if (isKeyDown(262175))
          {
            if ((!isScrolling()) && (currentPage < pageCount - 1))
            {
              addScrollMomentum(stepSize * 48);
            }
          }
        }

        if ((dialogMode & 0x2) != 0)
        {
          // A press on the top or bottom hit zone pages once and clears keyScrolling. Otherwise a
          // held pointer drags the page directly.
          if (((dialogMode & 0x4) != 0) && (isKeyDown(97)) && ((isTopHit()) || (isBottomHit())) && (!keyScrolling))
          {
            if ((isTopHit()) && ((currentPage > 0) || (scrollPos > 0))) {
              addScrollMomentum(-stepSize * 48);
            }
            if ((isBottomHit()) && (currentPage < pageCount - 1)) {
              addScrollMomentum(stepSize * 48);
            }

            keyScrolling = false;
          }
          else if ((isKeyDown(97)) && (keyScrolling))
          {
            // num11 is the absolute vertical travel. Past 10 pixels the gesture becomes a scroll
            // and stays one until release.
            if ((num11 = dragStartY - pointerY) < 0) num11 = -num11;
            if (num11 > 10) {
              pointerMoved = true;
            }
            if (pointerMoved)
            {
              scrollPos = dragAnchorX + (dragStartY - pointerY << 10);
              clampScroll();

              scrollBase = scrollPos;

              flingTime = 0;
              touchDelta = (dragAnchorY - pointerY);
              dragAnchorY = pointerY;

              touchHeld = true;
            }
          }
          else if (touchHeld)
          {
            // On release, the last per-frame pointer delta is turned into fixed-point momentum, so
            // the page keeps moving.
            addScrollMomentum(touchDelta << 10);

            touchHeld = false;
          }
        }
      }

      if (edgeScroll) edgeScrollStep(-1);

      if (dragActive)
      {
        if ((hoverSprite != -1) && (!sprites[hoverSprite].onScreen))
        {
          scrollToSprite(hoverSprite);
        }

        // keep the focused object inside the visible bounds
        if (followFocus)
        {
          int dx = 0;
          int dy = 0;

          // The view only scrolls when the focus box leaves the visible bounds. It then moves by
          // the focus movement since the last frame and is clamped.
          if ((focusLeft + anchorX < boundsX) || (focusRight + anchorX >= boundsX + boundsW)) {
            dx = getFocusX() - dragBaseX;
          }
          if ((focusTop + anchorY < boundsY) || (focusBottom + anchorY >= boundsY + boundsH)) {
            dy = getFocusY() - dragBaseY;
          }
          int px = anchorX + dx;
          int py = anchorY + dy;

          px = clampX(px);
          py = clampY(py);

          pendingWidth = (anchorX = px);
          pendingHeight = (anchorY = py);
          pendingFlags = currentTime;

          dragBaseX = getFocusX();
          dragBaseY = getFocusY();
        }
      }

      stepFrame();

      updateScroll();

      if (gameRunning) {
        if (!updateState())
        {
          if (gameThread == null) {
            return;
          }
          clearStrings(3);

          changeMode(2);
          resetTiming();

          paused2 = false;
          gameRunning = false;
          clearBackground = true;

          frameReady = false;
          setupScreen();
          resetInput();
        }
      }
      else if (!updateGameplay())
      {
        if (gameThread == null) {
          return;
        }
        frameReady = false;
        clearBackground = true;
        gameRunning = true;

        if (!paused2) {
          clearStrings(2);

          dialogText = null;
          resetTiming();

          paused2 = true;
          resetGameState();
        }
        else if (message != null)
        {
          layoutText(msgX, msgY, message, msgWidth, msgHeight, false, messageCenter);

          dialogMode = returnState;
        }
        resetInput();
      }

      if (gameThread == null) return;

      paintScreen();

      // After a frame is built, the loop waits until a paint has run with no newer frame flagged.
      // Only then is the next frame built, so drawing state is never changed mid-paint.
      if (frameReady)
      {
        // A width change, such as a rotation, relayouts the screen before the repaint is
        // requested.
        if (canvasWidth != instance.getWidth())
          resizeScreen(instance.getWidth(), instance.getHeight());
        instance.requestRepaint();
        do
        {
          frameDrawn = false;
          try {
            Thread.yield();
          }
          catch (Exception ex) {
          }
        }
        while ((!canvasReady) || (frameDrawn));
        frameReady = false;
      }
      else
      {
        if (gameThread == null) {
          return;
        }
        try { Thread.yield(); } catch (Exception ex) {
        }
      }
      // When the game is idle and the frame is done, the thread may wait up to 10 s on keyLock for
      // input. It skips the wait if a wait ended within the last 10 s. focusIndex holds that time
      // as truncated millis.
      if ((!gameRunning & isDone))
      {
        if (focusIndex + 10000 >= (int)System.currentTimeMillis())
          continue;
        synchronized (keyLock)
        {
          try {
            keyLock.wait(10000L);
          }
          catch (Exception ex)
          {
            focusIndex = (int)System.currentTimeMillis();
          }
        }
      }
    }
  }

  /**
   * Clearing gameThread stops the run loop at its next check. The options are then written to
   * storage.
   */
  public static void stopGame()
  {
    gameThread = null;
    clearScreen();

    saveOptions();
  }

  private static void exitApp()
  {
    engine.destroyApp(false);
  }

  private static void restartGame() {
    clearScreen();
    gameRunning = false;
    clearBackground = true;
    setupScreen();
  }

  /**
   * Only the exit command is handled here. It wakes any thread waiting on exitCommand.
   */
  public final void commandAction(Command c, Displayable d)
  {
    if (c == exitCommand)
      synchronized (exitCommand) {
        exitCommand.notifyAll();
      }
  }

  private static void setupScreen() {
    if (inTransition)
    {
      setPhase(1);

      setState(1);

      saveData[0] = 0;

      openCommand(9);

      return;
    }

    exitRequested = false;

    activeSlot = -1;

    if (paused2)
    {
      if (returnMenu != -1) {
        pushMenu(returnMenu);
        returnMenu = -1;
      }
      else
      {
        pushMenu(2);
      }
      clearScreen();
    }
    else
    {
      setState(2);

      if (!hasFocus)
      {
        try
        {
          String url = engine.getAppProperty("X-Mrg-GMG-URL");

          // A missing or empty app property sets option entry 2867 to 2. An exception while
          // reading the property sets it the same way.
          if ((url == null) || (url.equals("")))
            glyphTable[2867] = 2;
        }
        catch (Exception ex)
        {
          glyphTable[2867] = 2;
        }

        // insert option 15 into the option list at its sorted place
        int firstIndex = findOptionIndex(0, 1);
        short listStart = glyphTable[2789];
        short marker = glyphTable[2718 + (listStart + 4 + firstIndex)];

        int insertAt = findOptionIndex(0, marker);
        short listBase = glyphTable[2789];
        for (int i = glyphTable[2718 + (listBase + 2)] - 1; i > insertAt; i--) {
          glyphTable[2718 + (listBase + i + 3)] = glyphTable[2718 + (listBase + i + 2)];
        }

        glyphTable[2718 + (listBase + insertAt + 3)] = (short) 15;

        if (!hasFocus)
        {
          animX = 0;
          animY = 0;

          loadSlotNames();
          if (saveData[6] != 0)
          {
            saveData[6] = 0;
            saveOptions();
            handleCommand(16);
          }
          hasFocus = true;
        }
      }
      pushMenu(0);

      if (pendingMenu != -1) {
        pushMenu(pendingMenu);
        pendingMenu = -1;
      }
    }
  }

  private static boolean updateGameplay() {
    if (inTransition) {
      if (!commandPending)
      {
        if (!inDialog)
        {
          animPos = (screenWidth << 16);
          animState = 0;
          animBaseX = (animBaseY = currentTime);

          animSpeed = 327680;

          animFrame = 1214;

          suspended = false;

          if (saveData[6] != 0)
          {
            animState = 666;
            instance.keyPressed(glyphTable[35] - 50);
          }

          inDialog = true;
        }

        // Three seconds after the intro starts, event 18 is queued once. suspended prevents it
        // from being queued again.
        if ((!suspended) && (currentTime - animBaseX >= 3000))
        {
          queueEvent(18);

          suspended = true;
        }

        if (animState == 2)
        {
          animState = 666;
          instance.keyPressed(glyphTable[35] - 50);
        }
      }

      frameReady = true;
      return true;
    }

    if (exitRequested) return false;

    if (isKeyDown(97))
    {
      int h = getFontHeight(6);

      if (currentScreen == 5) h = getItemHeight();

      int dy;
      // A drag starts only after 5 pixels of vertical travel. Smaller moves count as a tap and go
      // to handleTouchSelect. Once dragging, it stays a drag even when the travel drops below 5.
      if (((dy = dragStartY - pointerY) <= -5) || (dy >= 5) || (dragging))
      {
        if (!dragging) savedScroll = lastY;
        // The velocity is this frame's change in scroll (in 1/1024-pixel units). It is recorded
        // before lastY moves, so on release the list keeps the speed of the last drag step.
        flingVelocity = (savedScroll + (dy << 10) - lastY);

        lastY = (savedScroll + (dy << 10));

        // The scroll is clamped to [0, (rowCount-visibleRows)*h] in fixed point. The lower clamp
        // comes second, so a list shorter than the view ends up at 0.
        if (lastY > (rowCount - visibleRows) * h << 10) {
          lastY = (rowCount - visibleRows) * h << 10;
        }
        if (lastY < 0) lastY = 0;

        dragging = true;
      }

      if (dragging)
      {
        // These loops move the selection until the selected row lies inside the dragged window.
        // This runs first, so the topRow loops below leave the scroll as it is.
        while (selectedIndex * h << 10 < lastY)
        {
          selectedIndex += 1;
        }
        while (((selectedIndex + 1) * h << 10) - lastY > visibleRows * h << 10)
        {
          selectedIndex -= 1;
        }
      }
      else
      {
        handleTouchSelect();
      }
    }
    else if ((isKeyDown(97)) && (canScroll))
    {
      handleTouchSelect();
    }

    // let the list glide on after the pointer is released
    if ((!dragging) && (!isKeyDown(97)) && (flingVelocity != 0))
    {
      flingTimer += stepSize;

      // A long frame runs several fixed 10 ms steps, so the glide distance does not depend on the
      // frame rate. Any leftover time below 10 ms is kept for the next frame.
      while (flingTimer > 10)
      {
        lastY += flingVelocity;

        // Each 10 ms step scales the speed by 920/1024 (about 0.9). Once the speed falls inside
        // ±10 it is set to exactly 0, so the glide ends and does not creep forever.
        flingVelocity = flingVelocity * 920 >> 10;

        if ((flingVelocity > -10) && (flingVelocity < 10)) flingVelocity = 0;
        int h = getFontHeight(6);

        if (currentScreen == 5) h = getItemHeight();

        if (lastY > (rowCount - visibleRows) * h << 10) {
          lastY = (rowCount - visibleRows) * h << 10;
        }
        if (lastY < 0) lastY = 0;

        flingTimer -= 10;
      }
    }

    if (!lineDragging)
    {
      cursorXStart = cursorX;
    }
    else if (currentScreen == 1)
    {
      cursorX = (cursorXStart + lineDragOffset / getFontHeight(6));

      if (cursorX < 0) {
        cursorX = 0;
        cursorXStart = 0;
      }
      if (cursorX > maxLine) {
        cursorX = maxLine;
        cursorXStart = maxLine;
      }
    }

    // topRow follows selectedIndex so that the selected row is always among the visibleRows rows
    // shown.
    while (topRow > selectedIndex) {
      topRow -= 1;
    }
    while (topRow + visibleRows <= selectedIndex) {
      topRow += 1;
    }
    refreshRowMetrics();

    scrolled = true;

    if ((activeMode < 0) || (currentTime > cursorLimit2)) switchMode();

    int entry = hasFocus && activeSlot >= 0 ? slotValues[activeSlot] : 0;

    if ((entry == 14) && (getFocusId() != -1)) {
      nextScreen = getFocusId();
    }

    frameReady = true;
    return true;
  }

  private static boolean handleTouchSelect()
  {
    int px = pointerX;
    int py = pointerY;

    if ((px < 0) || (px >= screenWidth) || (py < contentTop()) || (py >= bottomY()))
    {
      return false;
    }

    int h = getFontHeight(6);
    if (currentScreen == 5) h = getItemHeight();

    if (py + h < contentTop()) return false;

    // The pointer y is turned into list coordinates by adding the whole-pixel part of the 22.10
    // fixed-point scroll.
    py += (lastY >> 10);

    int row = (py - contentTop()) / h;

    if (row < 0) return false; if (row >= rowCount) return false;

    if (py - contentTop() <= 0) return false;

    // Each option has four shorts at 2805 + id*4. Only rows whose third field is 0 can be selected
    // by touch.
    int type = glyphTable[2805 + (cellValues[row] << 2) + 2];

    if (type != 0) return false;
    selectedIndex = row;

    // volume slider row: pick the level from the pointer position
    if ((glyphTable[2805 + (cellValues[row] << 2)] == 5) && (cellValues[row] == 8))
    {
      if (isKeyDown(97))
      {
        String s = strings[glyphTable[2805 + (cellValues[row] << 2) + 3]] + " : ";
        int labelW = measureText(6, s);
        int totalW = labelW + 80;

        int startX = (screenWidth >> 1) - (totalW >> 1) + labelW;

        // A pointer inside the label area sets the volume to 0, and a pointer on the 80-pixel bar
        // sets it in steps of 8. Example: 40 pixels into the bar gives (40<<3)/80+1 = 5, so the
        // volume is 40. The right end gives 8, so the volume is 64.
        byte oldVal = saveData[1];
        int newVal = oldVal;
        if ((pointerX >= startX - labelW) && (pointerX < startX))
        {
          newVal = 0;
        }
        else if ((pointerX >= startX) && (pointerX < startX + 80))
        {
          // The bar is split into eight 10-pixel cells, and the +1 makes the leftmost cell a
          // non-zero level. Zero is reachable only from the label area.
          int fill = (pointerX - startX << 3) / 80 + 1;
          newVal = fill << 3;
        }

        if (newVal != oldVal)
        {
          saveData[1] = ((byte)newVal);
          adjustSlider(0, 0);
        }
      }
      return false;
    }
    return true;
  }

  private static boolean openCommand(int action)
  {
    short type = glyphTable[2805 + (action << 2) + 1];

    // Only type-1 commands open a confirmation, and only one can be pending at a time. In that
    // case it returns false to mean "not run yet". Otherwise it returns true.
    if (!commandPending && type == 1)
    {
      commandPending = true;

      confirmCommand = action;

      // The dialog mode is saved so that it can be restored when the confirmation closes.
      savedDialogMode = dialogMode;

      if ((dialogText = action == 7 ? strings[99] : null) == null)
      {
        dialogText = replacePlaceholder(strings[3], strings[glyphTable[2805 + (action << 2) + 3]], 1);
      }

      // The dialog margin grows linearly with screen width. Example: width 616 gives 44 + 23 = 67
      // pixels on each side.
      int margin = (screenWidth - 616) * 44 / 224 + 44 + screenWidth * 3 / 80;

      showTextBox(6, "\u0016" + dialogText, margin, contentTop(), screenWidth - margin - margin, bottomY() - contentTop(), 0, 0, 12, false);

      setMenuCursor(-1, false);

      dragX = 0;

      return false;
    }
    return true;
  }
}
