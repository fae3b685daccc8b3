import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas: menu navigation, pointer input and screen drawing.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static final int HIGH_SCORE_COUNT = 4;
    private static final String NAMESTORE = "names";
    private static final String SAVE_FILE = "savegame";
    private static final String TROPHIES_FILE = "trophies";
    private static final String APP_URL_PROP = "X-Mrg-GMG-URL";
    private static final int MAX_COLOR = 0xffffff;
    private static final int SOFTKEY_HEIGHT = 60;
    private static final int SPLASHSCREEN_SPRITE = 121;
    private static final int START_TIME = 4000;
    private static final int ONIMAGE_TIME = 8000;
    private static final int MAX_ACCELERATION = 320 << 10;

    private static int[] chunkTable;
    private static int chunkCounter;
    private static int chunkLength;
    private static byte[] endChunk = "IEND".getBytes();
    private static byte[] pngDataChunk = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static int decodedLength;
    private static int cellWidthCache;
    private static byte[] imageBuffer2 = new byte[414074];
    private static Image[] spriteImages = new Image[1265];
    private static int colorType = 0;
    private static int stepSize = 1;
    private static boolean[] keyHeld;
    private static byte[][] pageData;
    private static PlayerListener musicListener = new PlayerEventHandler();
    private static VolumeControl volumeControl;
    private static boolean initialized = false;
    private static int screenWidth;
    private static int screenHeight;
    private static int dataPosition;
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static int cachedFontId = -1;
    private static int cachedFontState = -1;
    private static int clipX2;
    private static int clipY2;
    private static int clipWidth;
    private static int clipHeight;
    private static int anchorY3;
    private static int currentTime;
    private static int frameDelta;
    private static int anchorTick;
    private static int[] pixelBuf = new int[4];
    private static byte[] saveData;
    private static short[] glyphTable;
    private static boolean useSoftKeyIcons;
    private static byte defaultVolume;
    private static boolean isPaused;
    private static int pointerX;
    private static int pointerY;
    private static boolean canScroll;
    private static String[] strings = new String[2553];
    private static boolean[] visitedFlags = new boolean[211];
    private static Graphics graphics;
    private static boolean paused2;
    private static boolean loadingState;
    private static boolean gameRunning;
    private static boolean clearBackground;
    private static AppHost engine;
    private static GameScreen instance;
    private static boolean frameReady;
    private static boolean exitRequested;
    private static boolean inTransition;
    private static boolean commandPending;
    private static int focusIndex2;
    private static int[] slotValues = new int[6];
    private static int[] fieldGreen = new int[6];
    private static int[] cellValues = new int[9];
    private static int activeSlot;
    private static int selectedIndex;
    private static int rowCount;
    private static int currentScreen;
    private static int cursorAnim;
    private static int lastMenu;
    private static int rowSpacing;
    private static int animPhase;
    private static int visibleRows;
    private static int lastY;
    private static int savedScroll;
    private static boolean dragging;
    private static int bodyLeft;
    private static int dragMode;
    private static int anchorX2;
    private static int anchorY2;
    private static int anchorY;
    private static int boundsY;
    private static int boundsH;
    private static int lastKey;
    private static int scrollPos;
    private static int dialogMode;
    private static int commandSaved;
    private static int pageCount;
    private static int hitY;
    private static int scrollAreaX;
    private static int hitOrigin;
    private static int align;
    private static int columnPos;
    private static int[] rowOffsets;
    private static int nextScreen;
    private static int difficulty;
    private static int buttonCount;
    private static boolean[] enabledFlags;
    private static int selectedOption;
    private static int animFrame;
    private static int animPos;
    private static int animState;
    private static int animBaseX;
    private static int animSpeed;
    private static int checkpoint;
    private static int[] randomOrder;

    private static void runAction(int i, int action) {
        // Each row in the glyphTable block starting at 2805 takes four shorts: type, param,
        // visibility and label string index. So row i begins at 2805 + 4*i; for i = 3 that is 2805
        // + 12 = 2817.
        short type = glyphTable[2805 + (i << 2)];

        short param = glyphTable[2805 + ((i << 2) + 1)];

        // Row 15 tries the update URL before any handling by type, so a successful launch exits
        // the app before the row's own action runs.
        if (action == 1 && i == 15) {

            checkUpdateUrl();
        }

        if (type == 1 && action == 1) {
            pushMenu(param);

        }
        if (type == 4 && action == 1) {
            // A toggle flips the stored byte between 0 and 1. This only holds while the byte is
            // already 0 or 1, because any other value becomes 1 - v.
            saveData[param] = (byte) (1 - saveData[param]);
            saveOptions();
            // Option 0 is also the slider whose bar shows saveData[1], so changing it means the
            // settings have to be applied again.
            if (param == 0)
                applySettings();
            handleSelect(param);
        }
        // Sliders act on every action code: 1 adds 100, 2 adds 1 and 3 subtracts 1. Other codes
        // change nothing but still save and notify.
        if (type == 5) {
            if (action == 1) {
                adjustSlider(param, 100);
            }

            if (action == 2) {
                adjustSlider(param, 1);
            }

            if (action == 3) {
                adjustSlider(param, -1);
            }
            // The settings are applied again only once option 0 has reached zero.
            if (param == 0 && saveData[param] == 0)
                applySettings();
            saveOptions();
            handleSelect(param);
        }
        if (type == 2 && action == 1) {
            // handleCommand must accept the row before any command-specific effect runs.
            if (handleCommand(i)) {
                int command = i;
                // These comparisons use the row index i rather than param, so the command numbers
                // are row positions in the table.
                if (i == 10)
                    exitRequested = true;
                if (command == 5)
                    exitApp();

                if (command == 12) {

                    popMenu();
                }
                if (command == 13) {
                    // focusIndex2 == -1 means no action is waiting for confirmation. The dialog is
                    // then simply closed without running anything.
                    if (focusIndex2 != -1) {
                        // The row that was waiting runs again with action 1. commandPending is
                        // cleared after the call, so the row's handling still sees the dialog as
                        // open.
                        runAction(focusIndex2, 1);
                        commandPending = false;
                        setMenuCursor(commandSaved, false);
                    } else {
                        commandPending = false;
                    }
                }
                if (command == 14) {
                    commandPending = false;
                    if (focusIndex2 != -1) {
                        setMenuCursor(commandSaved, false);
                    }
                }
                if (command == 7) {
                    // Resetting the high score tables can change lastKey, so it is saved before
                    // and put back after.
                    int savedLastKey = lastKey;
                    for (int slot = 0; slot < HIGH_SCORE_COUNT; ++slot) {
                        resetHighScores(slot);
                    }
                    lastKey = savedLastKey;
                    deleteRecord(SAVE_FILE);
                    deleteRecord(TROPHIES_FILE);
                    // Only the first ten enabled flags are cleared. enabledFlags must therefore
                    // hold at least ten entries.
                    for (int slot = 0; slot < 10; ++slot) {
                        enabledFlags[slot] = false;
                    }
                    deleteRecord(NAMESTORE);

                    // The name store is deleted before the slot names are reset, so the reset
                    // cannot read back old names.
                    resetSlotNames();
                    // set defaults
                    saveData[5] = 0;
                    saveData[6] = 0;
                    saveData[3] = 0;
                    saveData[4] = 0;

                    // saveSettings
                    saveOptions();

                    // checkpoint goes back to zero before refillCycle, so the cycle is rebuilt
                    // from the start.
                    checkpoint = 0;
                    refillCycle();
                }
                if (command == 9) {

                    // The volume falls back to 64 when the default volume is 0, so sound comes
                    // back audible after being enabled.
                    saveData[1] = defaultVolume;
                    if (saveData[1] == 0)
                        saveData[1] = 64;

                    saveData[0] = 1;
                    setVolume(saveData[1]);
                }
            }
        }
        if (type == 3 && action == 1) {
            if (handleCommand(i)) {
                activateItem(i);
            }
        }
    }

    private static void handleKeyInput2(int key) {

        // On screen 2 with item 14 on top of the stack, a tap either confirms at the end of the
        // list or steps the selected sprite. The sprite ids run from 1000 to 1001 + buttonCount.
        if (currentScreen == 2 && !isKeyBound(key, 131112)
                && activeSlot >= 0) {
            if (slotValues[activeSlot] == 14) {
                if (isKeyBound(key, 97)) {
                    if (isEndOfList()) {

                        applySelection();

                        popMenu();
                        resetScene();
                        resetInput();
                    } else if (isTopHit()) {
                        // nextScreen is only moved while the result stays inside
                        // 1000..1001+buttonCount.
                        if (nextScreen > 1000) {
                            selectSprite(nextScreen - 1);
                        }
                    } else if (isBottomHit()) {

                        if (nextScreen < 1001 + buttonCount)
                            selectSprite(nextScreen + 1);
                    }
                }
            }
        }
        // Releases that end a drag are ignored, so a scroll gesture does not also count as a tap.
        if (!dragging && isKeyBound(key, 97)) {

            // A tap on the top or bottom arrow is turned into a synthetic press and release of
            // keys 58 and 59. It returns at once so the same tap cannot also select a row.
            if (dialogMode == 0
                    && (currentScreen == 0 || currentScreen == 5)
                    && currentScreen != 2) {
                if (isTopHit()) {
                    instance.keyPressed(58);
                    instance.keyReleased(58);
                    return;
                } else if (isBottomHit()) {
                    instance.keyPressed(59);
                    instance.keyReleased(59);
                    return;
                }
            }
            // The soft key strip is the bottom SOFTKEY_HEIGHT pixels, and each corner target is 64
            // pixels wide. With a 360-pixel screen the right key starts past x = 296.
            if (pointerY > screenHeight - 1 - SOFTKEY_HEIGHT
                    && (!handleTouchSelect() || commandPending)) {

                if (pointerX < 64) {
                    instance.keyPressed(62);
                }
                if (pointerX > screenWidth - 64) {
                    instance.keyPressed(63);
                }
                if (dialogMode == 0 && currentScreen != 2) {
                    if (isTouchInRegion(1))
                        instance.keyPressed(61);
                    if (isTouchInRegion(0))
                        instance.keyPressed(60);
                }
            } else if (isTouchInRegion(1)) {

                instance.keyPressed(61);
            } else if (isTouchInRegion(0)) {
                instance.keyPressed(60);
            } else if (!commandPending
                    && (currentScreen == 0 || currentScreen == 5)
                    && handleTouchSelect()) {
                // Subtracting 50 from glyphTable[35] gives the key code used for selection, the
                // same one sent on screen 4.
                instance.keyPressed(glyphTable[35] - 50);
                return;
            }
            if (currentScreen == 4) {
                instance.keyPressed(glyphTable[35] - 50);
            }
        }
        // Every tap clears the drag flag, whether or not it hit anything.
        dragging = false;

    }

    private static void refreshMenu() {
        int item = slotValues[activeSlot];

        short baseIdx = glyphTable[item + 2789];

        // Bit 15 of the header word is masked off, and the rest is the screen kind. The next word
        // is the title string index.
        currentScreen = (short) (glyphTable[2718 + baseIdx] & (~0x8000));

        cursorAnim = glyphTable[2718 + (baseIdx + 1)];
        rowCount = 0;
        lastMenu = 0;
        setMenuCursor(0, false);

        int fontHeight = getFontHeight(6);
        if (currentScreen == 5) {
            fontHeight = getItemHeight();
        }
        // visibleRows uses whole rows only. With 300 pixels of content and 28-pixel rows it is 10.
        visibleRows = ((bottomY() - contentTop()) / fontHeight);
        savedScroll = 0;
        lastY = 0;
        dragging = false;

        if (selectedIndex >= visibleRows) {

            int fontHeight2 = getFontHeight(6);
            if (currentScreen == 5) {
                fontHeight2 = getItemHeight();
            }
            // lastY is a fixed-point scroll offset with 10 fraction bits. With selectedIndex 12,
            // 10 visible rows and 28-pixel rows it is 3 * 28 << 10.
            lastY = (selectedIndex - visibleRows + 1) * fontHeight2 << 10;
        }
        // These loops shift lastMenu until selectedIndex falls inside the visible window
        // [lastMenu, lastMenu + visibleRows).
        while (lastMenu > selectedIndex) {
            --lastMenu;
        }
        while (lastMenu + visibleRows <= selectedIndex) {
            ++lastMenu;
        }
        if (currentScreen == 5) {
            visibleRows = ((bottomY() - contentTop()) / getItemHeight());
        } else {
            visibleRows = ((bottomY() - contentTop()) / getFontHeight(6));
        }

        if (currentScreen == 0 || currentScreen == 5) {
            int bestIdx = -1;
            // The header word at +2 holds the child count, and the child row ids start at +3. An
            // id of -1 is an empty slot, and visibility 2 hides a row.
            for (int k = 3; k < glyphTable[2718 + (baseIdx + 2)] + 3; k++) {
                short rowItem;

                if ((rowItem = glyphTable[2718 + (baseIdx + k)]) != -1
                        // IF THE NODE ISN'T TO BE HIDDEN
                        && glyphTable[2805 + ((rowItem << 2) + 2)] != 2) {

                    // ADD IT TO THE LIST
                    cellValues[rowCount] = rowItem;

                    // IF THIS IS THE FIRST SELECTABLE VALUE
                    if (bestIdx == -1
                            && glyphTable[2805 + ((rowItem << 2) + 2)] == 0) {
                        // RECORD IT
                        bestIdx = rowCount;

                    }
                    // INCREASE ITEM COUNT
                    rowCount = rowCount + 1;
                }
            }

            // IF THE SELECTED ITEM ISN'T SELECTABLE, MOVE TO THE FIRST ONE THAT IS
            if (glyphTable[2805 + ((cellValues[selectedIndex] << 2) + 2)] != 0
                    && bestIdx > -1) {
                selectedIndex = bestIdx;

            }
        } else if (currentScreen == 2) {

            if (item == 14) {
                showMainMenu();
            }
        } else if (currentScreen == 1) {
            // Text screens fill one scrolling viewport. Type 1 takes a string index, and type 2
            // builds score text only when the argument is below 256.
            String text = "";
            short textType = glyphTable[2718 + (baseIdx + 2)];

            short textArg = glyphTable[2718 + (baseIdx + 3)];

            switch (textType) {
            case 1:

                text = strings[textArg];
                if (item == 3) {
                    text = text + "\n\n" + strings[87];
                }
                break;
            case 2:
                if (textArg < 256) {
                    text = getScoreText(textArg);
                }
                break;
            default:
                break;
            }
            // This is the side margin. At a width of 616 it is 44 + 0 + 23 = 67 pixels on each
            // side, and it shrinks as the width gets smaller.
            setViewport(6, text, 44 + ((screenWidth - 616)) * 44 / 224 + screenWidth
                    * 3 / 80, contentTop(), screenWidth
                    - (44 + ((screenWidth - 616)) * 44 / 224 + screenWidth
                            * 3 / 80)
                    - (44 + ((screenWidth - 616)) * 44 / 224 + screenWidth
                            * 3 / 80), bottomY() - contentTop(), 0, 0, 12,
                    false);

            setMenuCursor(-1, false);

            animPhase = 0;

            // A text page counts as a single row.
            rowCount = rowCount + 1;
        }
        int lastItem = item;
        if (item == 2) {
            // glyphTable[2835] is the visibility word of row 7. Opening item 2 hides that row and
            // opening item 0 shows it again.
            glyphTable[2835] = 2;
        }
        if (lastItem == 0) {

            glyphTable[2835] = 0;
        }
        refreshRowMetrics();
    }

    private static void pushMenu(int item) {
        if (activeSlot >= 0) {

            // Before going one level deeper, the current selection is stored so that popMenu can
            // restore it.
            fieldGreen[activeSlot] = selectedIndex;
        }
        activeSlot = activeSlot + 1;

        slotValues[activeSlot] = item;
        selectedIndex = 0;
        refreshMenu();
    }

    private static void popMenu() {

        // Calling this at activeSlot 0 leaves the index at -1, so callers must only pop from a
        // nested menu.
        activeSlot = activeSlot - 1;

        selectedIndex = fieldGreen[activeSlot];
        refreshMenu();
    }

    private static int findOptionIndex(int item, int value) {
        short baseIdx = glyphTable[item + 2789];

        // This returns the position of the value among the children of the item, or -1 when it is
        // not there.
        for (int i = 0; i < glyphTable[2718 + (baseIdx + 2)]; i++) {
            if (glyphTable[2718 + (baseIdx + 3) + i] == value)
                return i;
        }
        return -1;
    }

    private static int getRowHeight() {
        if (currentScreen == 0 || currentScreen == 5) {
            int fontHeight = getFontHeight(6);
            if (currentScreen == 5)
                fontHeight = getItemHeight();
            return fontHeight;
        }
        return 0;
    }

    private static int getVisibleHeight() {
        if (currentScreen == 0 || currentScreen == 5) {
            int fontHeight = getFontHeight(6);
            if (currentScreen == 5)
                fontHeight = getItemHeight();
            int height;
            // The height is capped at the content area, so a long list never reports more space
            // than the screen offers.
            if ((height = rowCount * fontHeight) > bottomY() - contentTop()) {
                height = bottomY() - contentTop();
            }
            return height;
        }
        return 0;
    }

    private static boolean isTouchInRegion(int region) {
        int leftHit = 0;
        int rightHit = 0;
        int upHit = 0;
        int downHit = 0;
        if (cursorAnim != -1) {
            int cell = cellValues[selectedIndex];
            short cellKind = glyphTable[2805 + (cell << 2)];
            if (pointerY <= screenHeight - 1 - SOFTKEY_HEIGHT
                    && (cellKind == 5 || cellKind == 6)) {
                measureText(6, strings[glyphTable[2805 + ((cell << 2) + 3)]]
                        + (cellKind == 5 ? " : " : ""));
                int px = pointerX;
                // For sliders and choices, taps to the left or right of the centered label count
                // as decrement or increment. The label bounds use labelHalfWidth, which is
                // centered on the middle of the screen.
                leftHit = px < ((screenWidth >> 1) - labelHalfWidth(cell)) ? 1
                        : 0;
                rightHit = px > ((screenWidth >> 1) + labelHalfWidth(cell)) ? 1
                        : 0;
            }
        }
        if (pointerY > screenHeight - 1 - SOFTKEY_HEIGHT
                && pointerX > (screenWidth >> 1)
                        - (getFontHeight(6) >> 1)
                && pointerX < (screenWidth >> 1)
                        + (getFontHeight(6) >> 1)) {
            // The center soft key strip is split at its vertical middle into an up half and a down
            // half. A tap exactly on the midpoint hits neither.
            if (pointerY < (screenHeight + (screenHeight - 1 - SOFTKEY_HEIGHT)) >> 1) {
                upHit = 1;
            }
            if (pointerY > (screenHeight + (screenHeight - 1 - SOFTKEY_HEIGHT)) >> 1) {
                downHit = 1;
            }
        }
        return ((region == 0) && (leftHit != 0)) ? true
                : ((region == 1) && (rightHit != 0)) ? true
                        : ((region == 2) && (upHit != 0)) ? true : ((region == 3)
                                && (downHit != 0)) ? true : false;
    }

    private static void checkUpdateUrl() {

        boolean updated;
        // The app exits only if the platform accepted the URL launch.
        if (updated = launchUrl(((MIDlet) engine)
                .getAppProperty(APP_URL_PROP))) {
            exitApp();
        }

    }

    private static void refreshRowMetrics() {
        if (currentScreen == 0 || currentScreen == 5) {
            getFontHeight(6);
            if (currentScreen == 5) {
                getItemHeight();
            }
        }
    }

    private static void drawScrollControls(boolean canUp, boolean canDown) {
        if (isPaused)
            return;

        drawScrollControls2(canUp, canDown);
    }

    private static void drawSoftKeys(int left, int right) {
        if (isPaused) {
            return;
        }
        // A key drawn as an icon gets no text label. -1 marks that no label is to be drawn.
        if (drawSideButton(true, left)) {
            left = -1;
        }

        if (drawSideButton(false, right)) {
            right = -1;
        }

        boolean leftActive = false;
        boolean rightActive = false;

        // The corner label is shown in highlight color only while the pointer is held inside that
        // corner's 64-pixel target.
        if (isKeyDown(97) && pointerY > screenHeight - 1 - SOFTKEY_HEIGHT
                && pointerY < screenHeight) {
            if (pointerX < 64) {
                leftActive = true;
            }
            if (pointerX > screenWidth - 64) {
                rightActive = true;
            }
        }

        graphics.setColor(0xaaaaaa);
        if (leftActive) {

            graphics.setColor(MAX_COLOR);
        }
        if (left != -1) {

            // Anchor 36 is bottom-left and 40 is bottom-right in Graphics anchor bits.
            drawText(3, strings[left], screenWidth >> 6, screenHeight - 1, 36);
        }
        graphics.setColor(0xaaaaaa);
        if (rightActive) {

            graphics.setColor(MAX_COLOR);
        }
        if (right != -1) {

            drawText(3, strings[right], screenWidth - (screenWidth >> 6),
                    screenHeight - 1, 40);
        }
    }

    private static void paintScreen2() {
        setClipRect(0, 0, screenWidth, screenHeight);
        // A pending confirmation dialog is drawn over the menu and replaces everything else this
        // frame.
        if (commandPending) {

            paintScreen();

            int bv1 = hitOrigin;

            graphics.setColor(0xaaaaaa);
            drawPage(6, scrollAreaX, bv1, scrollPos >> 10);

            drawScrollControls(columnPos > 0 || scrollPos > 0, columnPos < pageCount
                    - 1);
            drawSoftKeys(1, 2);
            return;
        }

        if (inTransition) {

            // The splash animation runs only when saveData[6] is 0. State 0 slides the sprite in
            // using a speed proportional to its offset, and state 1 accelerates it away.
            if (saveData[6] == 0 && animState <= 1) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawSprite(SPLASHSCREEN_SPRITE, screenWidth >> 1, screenHeight >> 1,
                        3, 0);

                switch (animState) {
                case 0:
                    // animPos is fixed point with 16 fraction bits. MAX_ACCELERATION has 10, so
                    // the speed scales with how far off center the sprite still sits.
                    animSpeed = (animPos >> 16) * MAX_ACCELERATION
                            / screenWidth;
                    animPos -= animSpeed * frameDelta / 2;
                    // Sprite 1212 is the last one in the sequence. It stays up for ONIMAGE_TIME
                    // and then moves to state 2, which stops the animation.
                    if (animFrame == 1212) {
                        if (currentTime - animBaseX > ONIMAGE_TIME)
                            animState = 2;
                    } else {
                        if (currentTime - animBaseX > START_TIME) {
                            ++animState;
                            animBaseX = currentTime;
                        }
                    }
                    break;
                case 1:
                    animSpeed -= (56 * frameDelta);

                    animPos += animSpeed * frameDelta;

                    if (currentTime - animBaseX > 3000) {

                        // After 3 seconds the next sprite starts off screen at the right edge, and
                        // the frames step from 1214 to 1213 to 1212.
                        animPos = screenWidth << 16;
                        animState = 0;
                        animBaseX = currentTime;

                        if (animFrame == 1214) {
                            animFrame = 1213;
                        } else {
                            if (animFrame == 1213) {
                                animFrame = 1212;
                            }
                        }

                    }

                    break;
                default:
                    break;
                }
                drawSprite(animFrame, (screenWidth >> 1) + (animPos >> 16),
                        screenHeight >> 1, 3, 0);
            }
            drawSoftKeys(84, -1);
            return;
        }

        frameReady = true;
        paintScreen();
        int rowTop;

        // The first row is drawn at the top of the content area, moved up by the integer part of
        // the scroll offset.
        int offset = (rowTop = contentTop()) - (lastY >> 10);

        // banner
        graphics.setColor(0xff0000);
        drawText(16389, strings[cursorAnim], screenWidth >> 1, 11, 17);
        int softKey = -1;
        // The right soft key is back (5) when the menu is nested, otherwise string 8 or 7
        // depending on paused2.
        int softKeyRight = activeSlot > 0 ? 5
                : paused2 ? 8 : 7;

        switch (currentScreen) {
        case 0: {
            int s1 = clipX2;
            int t1 = clipY2;
            int u1 = clipWidth;
            int v1 = clipHeight;
            setClipRect(0, contentTop(), screenWidth, bottomY()
                    - contentTop() + 1);
            for (int i4 = 0; i4 < rowCount; i4++) {

                int i5 = cellValues[i4] << 2;

                short s2 = glyphTable[i5 + 2805];

                short s3 = glyphTable[2805 + (i5 + 1)];

                short s4 = glyphTable[2805 + (i5 + 2)];

                short s5 = glyphTable[2805 + (i5 + 3)];
                String s6 = strings[s5];
                int i7 = 0xaaaaaa;
                int textX;
                if (s2 == 4) {

                    String s7 = s6 + " : ";
                    if (saveData[s3] == 1) {
                        s6 = s7 + strings[9];
                    } else {
                        s6 = s7 + strings[10];
                    }
                }
                textX = screenWidth >> 1;
                if (s2 == 5) {
                    s6 = s6 + " : ";
                    int a1;
                    // The slider bar is 80 pixels wide. Label plus bar are centered together, and
                    // the label is drawn centered on its own half.
                    int i8 = (a1 = measureText(6, s6)) + 80;
                    int i9;
                    textX = (i9 = (screenWidth >> 1) - (i8 >> 1) + a1)
                            - (a1 >> 1);
                    if (s3 == 0) {
                        drawBlockBar(i9, offset, getFontHeight(6), saveData[1]);
                    } else {
                        drawBlockBar(i9, offset, getFontHeight(6),
                                saveData[s3]);
                    }
                }
                if (s4 == 1)

                {
                    i7 = 0x555555;
                } else {
                    if (i4 == selectedIndex) {
                        i7 = MAX_COLOR;
                        if (s2 == 4) {
                            softKey = 6;
                        } else {
                            if (s2 == 5) {
                                if (s3 == 0) {
                                    // The select key label shows 10 or 9 depending on whether the
                                    // value is non-zero.
                                    softKey = saveData[1] != 0 ? 10
                                            : 9;
                                } else {

                                    softKey = saveData[s3] != 0 ? 10
                                            : 9;
                                }
                            } else {
                                softKey = 4;
                            }
                        }
                    }
                }
                graphics.setColor(i7);
                drawText(i4 == selectedIndex ? 7 : 6, s6, textX, offset,
                        17);

                // DRAW THE ARROWS
                if ((s2 == 5 || s2 == 6) && i4 == selectedIndex) {
                    int i8 = i5;
                    int i9 = offset;
                    if (!isPaused) {
                        drawSideMarkers(true, true, i8, i9);
                    }
                }
                offset += getFontHeight(6);
            }
            // The caller's clip is restored after the rows are drawn, so softkeys and arrows are
            // not clipped.
            setClipRect(s1, t1, u1, v1);
            // Down scrolling is still allowed while lastY is below the largest offset, (rowCount -
            // visibleRows) rows in fixed point.
            drawScrollControls(lastY > 0, lastY < ((rowCount - visibleRows)
                    * getRowHeight() << 10) - 1);

            drawSoftKeys(softKey, softKeyRight);

            return;
        }
        case 1:
            graphics.setColor(0xaaaaaa);
            drawPage(6, 44 + ((screenWidth - 616)) * 44 / 224 + screenWidth * 3 / 80,
                    hitY, scrollPos >> 10);

            drawScrollControls(columnPos > 0 || scrollPos > 0, columnPos < pageCount - 1);

            drawSoftKeys(-1, softKeyRight);
            return;
        case 2: {
            int item;
            if ((item = slotValues[activeSlot]) == 10) {

                drawFramedBox(44 + ((screenWidth - 616)) * 44 / 224, contentTop(),
                        screenWidth - 2 * (44 + ((screenWidth - 616)) * 44 / 224),
                        screenHeight - contentTop() - SOFTKEY_HEIGHT);

                drawPage(align, scrollAreaX, hitOrigin,
                        scrollPos >> 10);

                drawHeader(strings[levelIconId(selectedOption)],
                        contentTop() + 5, true);
                drawScrollControls2(columnPos > 0 || scrollPos > 0, columnPos < pageCount - 1);

                drawSoftKeys(-1, 5);
            } else if (item == 9) {

                drawFramedBox(44 + ((screenWidth - 616)) * 44 / 224, contentTop(),
                        screenWidth - 2 * (44 + ((screenWidth - 616)) * 44 / 224),
                        screenHeight - contentTop() - SOFTKEY_HEIGHT);

                drawPage(align, scrollAreaX, hitOrigin,
                        scrollPos >> 10);

                String s1;
                switch (difficulty) {
                case 0:
                    s1 = strings[23];
                    break;
                case 1:
                    s1 = strings[24];
                    break;
                case 2:
                    s1 = strings[25];
                    break;
                case 3:
                    s1 = strings[26];
                    break;
                default:
                    s1 = "";
                    break;
                }
                drawHeader(s1, contentTop() + 5, true);
                drawScrollControls2(columnPos > 0 || scrollPos > 0, columnPos < pageCount - 1);
                drawSoftKeys(-1, 5);
            } else if (item == 14) {
                drawScrollControls2(anchorX2 + anchorY < boundsY, anchorY2 + anchorY > boundsY + boundsH);
            }

            return;
        }
        case 5: {
            int s1 = clipX2;
            int t1 = clipY2;
            int u1 = clipWidth;
            int v1 = clipHeight;
            setClipRect(0, contentTop(), screenWidth, bottomY()
                    - contentTop() + 1);
            for (int i4 = 0; i4 < rowCount; i4++) {

                int i5 = cellValues[i4] << 2;

                short s2 = glyphTable[i5 + 2805];
                short s3;
                if ((s3 = glyphTable[2805 + (i5 + 2)]) != 1
                        && i4 == selectedIndex) {
                    softKey = (s2 == 4 || s2 == 5) ? 6
                            : 4;
                }
                drawDialog(offset, i5 >> 2);
                offset += getItemHeight();
            }
            setClipRect(s1, t1, u1, v1);
            drawScrollControls(lastY > 0, lastY < ((rowCount - visibleRows)
                    * getRowHeight() << 10) - 1);

            drawSoftKeys(softKey, softKeyRight);
            return;
        }
        default:
            return;
        }

    }

    // Draws an icon in place of a soft key label; false when the key has no icon.
    private static boolean drawSideButton(boolean left, int k) {
        int slot;
        if (useSoftKeyIcons) {
            int value;
            // softKeyIcon returns the sprite id plus one, and 0 or less means there is no icon, so
            // subtracting one gives the sprite to draw.
            if ((value = softKeyIcon(k) > 0 ? softKeyIcon(k) - 1 : -1) != -1) {
                slot = value;
            } else {
                slot = -1;
            }
        } else {
            slot = -1;
        }
        if (slot == -1) {
            return false;
        }

        int anchor = left ? 36 : 40;
        int sv = softKeyIcon(k);
        boolean hit = false;
        if (isKeyDown(97)) {
            int a8 = anchor;
            // h is SOFTKEY_HEIGHT + 1, the height of the strip from its top line to the bottom of
            // the screen.
            int h = screenHeight - (screenHeight - 1 - SOFTKEY_HEIGHT);
            int x0 = (a8 & 0xd) == 4 ? 0
                    : screenWidth - 64;
            int y0 = (a8 & 0x32) == 16 ? 0
                    : screenHeight - h;
            int px = pointerX;
            int py = pointerY;
            hit = px >= x0 && py >= y0 && px < x0 + 64
                    && py < y0 + h;
        }

        int x = 6;
        if ((anchor & 0xd) == 8) {
            x = screenWidth - 6;
        }

        // While the key is pressed, the unshifted softKeyIcon value is drawn, which is the sprite
        // one after the normal icon.
        drawSprite(hit && sv != -1 ? sv : slot, x, screenHeight - 6, anchor, 0);
        return true;
    }
}
