import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    // ---- Image decoding ----
    private static int[] pixelData;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] paletteChunk = "PLTE".getBytes();
    private static byte[] pngTrnsChunk = "tRNS".getBytes();
    private static byte[] pngDataChunk = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[414074];
    private static int imageLength;
    private static byte[] imageBuffer2 = new byte[414074];
    private static int bitBuffer = 0;
    private static int bitCount = 0;
    private static boolean[] keyHeld;
    private static int pageCount;
    private static byte[][] pageData;

    // ---- Screen, clip and timing ----
    private static int screenWidth;
    private static int screenHeight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int currentTime;
    private static int accumulatedTime;
    private static int frameCount;
    private static int frameStartTime;
    private static int frameDelta;
    private static int averageDelta;
    private static int sleepTime;

    // ---- Settings and data tables ----
    private static byte[] settings;
    private static short[] dataTable;
    private static int[] intTable;

    // ---- Pointer ----
    private static boolean pointerPressed;
    private static int pointerAction;
    private static int pointerX;
    private static int pointerY;
    private static int pressPointerX;
    private static int pressPointerY;
    private static boolean pointerDragging;

    // ---- Strings and resource banks ----
    private static DataInputStream dataStream;
    private static String[] strings = new String[2553];
    private static int stringCount;
    private static boolean[] bankLoaded = new boolean[211];
    private static int bankCount = 0;

    // ---- Application state ----
    private static boolean appPaused;
    private static boolean inGame;
    private static boolean altMusic;
    private static boolean repaintNeeded;
    private static boolean gameStarted;
    private static boolean soundReady;

    // ---- Menus ----
    private static boolean menuOpen;
    private static int menuCount;
    private static int[] menuStack = new int[6];
    private static int[] menuStackScroll = new int[6];
    private static int[] menuSelection = new int[9];
    private static int menuDepth;
    private static int currentMenu;
    private static int menuScroll;
    private static boolean menuDragging;
    private static int scrollY;
    private static int scrollTargetY;
    private static int scrollSpeed;
    private static int listOffset;
    private static int listTarget;
    private static int listCount;
    private static int listFirst;
    private static int listLast;
    private static int listTimer;
    private static int listVelocity;
    private static int[] valueTable;

    // ---- Game round ----
    private static String caption;
    private static boolean dragged;
    private static boolean introPlaying;
    private static int selectedSlot;
    private static int selectedOffset;
    private static int[] gridCells;
    private static boolean resultShown;
    private static int resultCount;
    private static boolean resultDone;
    private static boolean resultEmpty;
    private static boolean resultConfirmed;
    private static int resultTarget;
    private static int difficulty;
    private static int playerCount;
    private static int activePlayer;
    private static int roundNumber;
    private static int roundLimit;
    private static boolean roundFinished;
    private static int roundScore;
    private static boolean boardDirty;
    private static MenuEntry[] menuEntries;
    private static boolean suspended;
    private static int leftArrowX;
    private static int leftArrowY;
    private static int rightArrowX;
    private static int rightArrowY;
    private static int gameMode;
    private static int nextMode;
    private static int modeStartTime;
    private static boolean keepProgress;

    // ---- Sound ----
    private static int trackIndex;
    private static int[] playlist;
    private static int currentSound;
    private static int soundEndTime;

    // ---- Saved clip ----
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;

    // ---- Question order and the banks it needs ----
    private static int currentCode;
    private static int[] randomOrder;
    private static int orderPosition;
    private static int[] recentQueue;
    private static int pictureIndex;
    private static int[] pictureQueue;
    private static byte[] pictureMap;
    private static int randomSeed;
    private static int lastSeed;

    /** Draws one menu entry at the given y, framed when it is the selected one. */
    private static void drawMenuItem(int y, int item) {
        boolean highlighted = menuSelection[currentMenu] == item;
        int font = getLineHeight();
        int highlightFont = screenWidth < 560 ? 4 : 7;
        int fontHeight = getFontHeight(font);
        // While the select action is held over a drag, or with the pointer outside the list area,
        // the selected entry is drawn unframed.
        if (highlighted && isActionHeld(97) && (menuDragging || pointerY < getListTop() || pointerY >= getListBottom()
                || pointerY >= getListTop() + getListHeight())) {
            highlighted = false;
        }
        int menu = menuOpen && menuDepth >= 0 ? menuStack[menuDepth] : 0;
        // The menu record at dataTable[2718 + offset] holds its item count at +2 and its item ids
        // from +3. Each item uses four shorts from 2805: type, setting index, visibility and label
        // string.
        short itemCount = dataTable[2718 + (dataTable[menu + 2789] + 2)];
        // widest visible entry of the menu decides the frame width
        int maxWidth = 0;
        for (int k = 0; k < itemCount; k++) {
            short entry = dataTable[2718 + (dataTable[menu + 2789] + k + 3)];
            short visibility = dataTable[2805 + ((entry << 2) + 2)];
            // Only visibility 0 or 1 counts toward the width, so hidden entries do not widen the
            // frame.
            if (visibility == 0 || visibility == 1) {
                int lineFont = getLineHeight();
                short type = dataTable[2805 + (entry << 2)];
                int width;
                if (type != 5) {
                    String label = strings[dataTable[2805 + ((entry << 2) + 3)]];
                    if (type == 4) {
                        String prefix = label + " : ";
                        if (settings[dataTable[2805 + ((entry << 2) + 1)]] == 1) {
                            // Type 4 is an on/off toggle; its setting is shown with string 9 when
                            // it is 1 and string 10 otherwise.
                            label = prefix + strings[9];
                        } else {
                            label = prefix + strings[10];
                        }
                    }
                    width = measureText(lineFont, label);
                } else {
                    // Value-bar entries are measured as label, then the 80-pixel bar, plus room
                    // for the side arrows, so the frame fits the whole control.
                    width = measureText(lineFont, strings[dataTable[2805 + ((entry << 2) + 3)]] + " : ") + 80 + 12 + 46;
                }
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
        }
        int boxWidth = maxWidth;
        boolean plain = true;
        switch (menuOpen && menuDepth >= 0 ? menuStack[menuDepth] : 0) {
            case 7:
            case 12:
            case 13:
                y += (getMenuItemHeight() - fontHeight) / 2;
                y -= 22;
                plain = false;
                break;
            case 8:
                plain = false;
                break;
            default:
                y += 5;
                y -= 11;
                break;
        }
        y += 11;
        if (highlighted) {
            drawFrame((screenWidth >> 1) - boxWidth / 2, y, boxWidth, fontHeight + 8);
        } else if (!plain) {
            drawFrameAlt((screenWidth >> 1) - boxWidth / 2, y, boxWidth, fontHeight + 8);
        }
        y += 4;
        short type = dataTable[2805 + (item << 2)];
        if (type != 5) {
            String label = strings[dataTable[2805 + ((item << 2) + 3)]];
            if (type == 4) {
                String prefix = label + " : ";
                if (settings[dataTable[2805 + ((item << 2) + 1)]] == 1) {
                    label = prefix + strings[9];
                } else {
                    label = prefix + strings[10];
                }
            }
            drawText(highlighted ? highlightFont : font, label, screenWidth >> 1, y, 17);
        } else {
            short valueIndex = dataTable[2805 + ((item << 2) + 1)];
            // A setting index of 0 is changed to 1, so a value bar never shows settings[0].
            if (valueIndex == 0) {
                valueIndex = 1;
            }
            String label = strings[dataTable[2805 + ((item << 2) + 3)]] + " : ";
            int labelWidth = measureText(font, label);
            // The label and the 80-pixel bar are centred together as one block; the bar starts
            // right after the label.
            drawText(highlighted ? highlightFont : font, label, (screenWidth >> 1) - (labelWidth + 80) / 2, y, 20);
            drawValueBar((screenWidth >> 1) - (labelWidth + 80) / 2 + labelWidth, y, fontHeight, settings[valueIndex]);
            drawSideArrows(true, true, item, y);
        }
        if ((menuOpen && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 8) {
            int hintY = y + (fontHeight + 5 + 6);
            if (item == 21) {
                drawText(3, strings[112], screenWidth >> 1, hintY, 17);
                drawText(3, strings[113], screenWidth >> 1, hintY + 37, 17);
                return;
            }
            drawText(3, strings[114], screenWidth >> 1, hintY, 17);
            drawText(3, strings[115], screenWidth >> 1, hintY + 37, 17);
        }
    }

    /** Height of one entry in the currently open menu. */
    private static int getMenuItemHeight() {
        int fontHeight = getFontHeight(getLineHeight());
        int menu;
        switch (menu = menuOpen && menuDepth >= 0 ? menuStack[menuDepth] : 0) {
            case 7:
            case 12:
            case 13:
                {
                    int rows = menu == 7 ? 2 : 3;
                    int minHeight = fontHeight + 10;
                    int maxHeight = fontHeight * 2;
                    int height;
                    // Rows split the list area evenly, kept between fontHeight+10 and twice the
                    // font height. Menu 7 has two rows, menus 12 and 13 have three.
                    if ((height = (getListBottom() - getListTop()) / rows) > maxHeight) {
                        return maxHeight;
                    }
                    if (height < minHeight) {
                        return minHeight;
                    }
                    return height;
                }
            case 8:
                // Menu 8 entries leave room below for the two hint lines drawn in drawMenuItem.
                return fontHeight + 10 + 74 + 12;
            default:
                return fontHeight + 10;
        }
    }

    private static void handleSelectPressed(int option) {
        if (option == 0 && settings[0] != 0) {
            if (!inGame) {
                clearState();
                startMode(4);
                return;
            }
            currentSound = -1;
        }
    }

    // font used for menu lines, larger on wide screens
    static int getLineHeight() {
        return screenWidth < 560 ? 3 : 6;
    }

    private static void resetGameState() {
        loadStrings(3);
        addPalette(2);
        playNextTrack();
        suspended = false;
        gameStarted = true;
        nextMode = -1;
        roundFinished = false;
        roundScore = 0;
        reset: {
            if (!keepProgress) {
                // Difficulty sets the round limit to 5, 10 or 20; 3 gives -1. Any other value
                // leaves the scores as they are.
                switch (difficulty) {
                    case 0:
                        roundLimit = 5;
                        break;
                    case 1:
                        roundLimit = 10;
                        break;
                    case 2:
                        roundLimit = 20;
                        break;
                    case 3:
                        roundLimit = -1;
                        break;
                    default:
                        break reset;
                }
                for (int i = 0; i < 4; i++) {
                    menuEntries[i].shownScore = 0;
                    menuEntries[i].score = 0;
                    menuEntries[i].lives = 3;
                    menuEntries[i].streak = 0;
                    menuEntries[i].bonus = 0;
                }
                activePlayer = 0;
                roundNumber = 0;
            }
        }
        initTeamNames();
        gameMode = 5;
        startRound();
        startMode(7);
    }

    private static void handleKeyInput(int key) {
        if (isKeyBound(key, 97) && inSoftKeyZone()) {
            clearState();
            currentSound = -1;
            restartGame();
            return;
        }
        switch (gameMode) {
            case 5:
                if (isKeyBound(key, 97)) {
                    chooseNextState();
                }
                break;
            case 6:
                if (introPlaying) {
                    // a key press shortens the intro
                    if (isKeyBound(key, 97)) {
                        // The first press within three seconds jumps to the three-second mark; a
                        // later press moves the clock eight seconds back, so updateState ends the
                        // intro on the next tick.
                        if (accumulatedTime - modeStartTime < 3000) {
                            modeStartTime = accumulatedTime - 3000;
                            break;
                        }
                        modeStartTime = accumulatedTime - 8000;
                    }
                    break;
                }
                if (isKeyBound(key, 97) && !dragged && !isTopHit() && !isBottomHit()) {
                    nextMode = 7;
                }
                dragged = false;
                break;
            case 7:
                if (!isTopHit() && !isBottomHit()) {
                    if (isKeyBound(key, 97)) {
                        // The bottom-left corner, 64 pixels wide and 60 high, confirms the current
                        // slot without hit-testing.
                        boolean cornerHit = pointerY > screenHeight - 1 - 60 && pointerX < 64;
                        if (cornerHit) {
                            if (selectedSlot >= 0) {
                                playTurn(selectedSlot);
                            }
                        } else {
                            // The centre band is 88 pixels narrower than the screen, 44 pixels in
                            // from each side. A tap outside it goes back to mode 6 with the intro.
                            if (pointerX < (screenWidth - (screenWidth - 88)) / 2
                                    || pointerX > (screenWidth - (screenWidth - 88)) / 2 + (screenWidth - 88)) {
                                nextMode = 6;
                                introPlaying = true;
                                break;
                            }
                            if (!dragged) {
                                int hit = findHitArea(pointerY);
                                if (hit == selectedSlot && hit != -1) {
                                    playTurn(selectedSlot);
                                }
                            }
                        }
                    }
                    dragged = false;
                }
                break;
            case 8:
                if (isKeyBound(key, 97) && !inSoftKeyZone() && !isTopHit() && !isBottomHit()) {
                    advanceLevel();
                }
                break;
            case 9:
                if (isKeyBound(key, 97) && !dragged && !isTopHit() && !isBottomHit()) {
                    handleFireKey(45);
                }
                break;
            case 10:
                if (isKeyBound(key, 97)) {
                    resetToMenu();
                }
                break;
            default:
                break;
        }
        // Any mode change clears pending input, so the same press is not handled again in the new
        // mode.
        if (nextMode >= 0) {
            resetInput();
        }
    }

    private static boolean updateState() {
        if (suspended) {
            return false;
        }
        // A negative currentSound means nothing is playing, so a new background sound is picked
        // straight away.
        if (currentSound < 0 || currentTime > soundEndTime) {
            switchMode();
        }
        if (nextMode >= 0) {
            // leave the current mode
            switch (gameMode) {
                case 6:
                    setMenuCursor(0, true);
                    break;
                case 7:
                    setMenuCursor(0, true);
                    break;
                case 9:
                    gridCells = null;
                    for (int i = 0; i < playerCount; i++) {
                        // Leaving mode 9 sets each shown score to its final score, so a score
                        // display that is still counting up is not left part way.
                        menuEntries[i].shownScore = menuEntries[i].score;
                    }
                    break;
                default:
                    break;
            }
            // enter the next mode
            switch (nextMode) {
                case 5:
                    startRound();
                    break;
                case 6:
                    // The intro plays only for codes 339 and above, and never twice in a row:
                    // re-entering mode 6 while the intro was on shows the title.
                    introPlaying = currentCode >= 339 && !introPlaying;
                    if (introPlaying) {
                        drawIntroText();
                    } else {
                        drawTitleText();
                    }
                    modeStartTime = accumulatedTime;
                    break;
                case 7:
                    drawHelpText();
                    selectedSlot = 0;
                    selectedOffset = 0;
                    boardDirty = false;
                    updateScrollRows();
                    break;
                case 8:
                    resultShown = false;
                    resultCount = roundScore;
                    resultDone = false;
                    resultEmpty = roundScore <= 0;
                    resultConfirmed = false;
                    resultTarget = progressPercent();
                    break;
                case 9:
                    finishGame();
                    break;
                case 10:
                    caption = replacePlaceholder(strings[123], "" + (roundNumber + 1), 1);
                    break;
                default:
                    break;
            }
            // The mode timer uses currentTime here, although case 6 above and the intro checks use
            // accumulatedTime.
            modeStartTime = currentTime;
            gameMode = nextMode;
            nextMode = -1;
            resetInput();
        }
        switch (gameMode) {
            case 6:
                {
                    if (introPlaying) {
                        if (accumulatedTime - modeStartTime >= 8000) {
                            introPlaying = false;
                            drawTitleText();
                            playTone(15, 128, 1);
                        }
                        break;
                    }
                    // a drag beyond the tap tolerance is not taken as a tap
                    int drag;
                    if ((drag = pressPointerY - pointerY) < 0) {
                        drag = -drag;
                    }
                    if (drag > 10) {
                        dragged = true;
                    }
                    reduceBudget();
                    if (isGameOver()) {
                        nextMode = 7;
                    }
                    break;
                }
            case 7:
                {
                    if (boardDirty) {
                        drawHelpText();
                        rebuildScrollList();
                        boardDirty = false;
                        break;
                    }
                    int drag;
                    if ((drag = pressPointerY - pointerY) < 0) {
                        drag = -drag;
                    }
                    if (drag > 10) {
                        dragged = true;
                    }
                    reduceBudget();
                    if (isGameOver()) {
                        playTurn(-1);
                    }
                    break;
                }
            case 9:
                updateScoreDisplay();
                break;
            default:
                break;
        }
        repaintNeeded = true;
        return true;
    }

    private static void playNextTrack() {
        if (trackIndex >= 0) {
            switch (playlist[trackIndex]) {
                case 0: addTrns(3); break;
                default:
            }
            // Only two tracks alternate; the one that was playing has its group 3 entry removed
            // before the next is added.
            trackIndex = ++trackIndex % 2;
        } else {
            trackIndex = 0;
        }
        switch (playlist[trackIndex]) {
            case 0: addPalette(3); break;
            default:
        }
    }

    private static void drawToggle(int index, int x, int y, boolean on) {
        x = x + 8;
        y = y + 7;
        drawSprite(92, x, y, 20, 0);
        drawSprite((on ? 7 : 28) + index, x, y, 20, 0);
        x = x - 8;
        y = y - 7;
        drawSprite(on ? 93 : 91, x, y, 20, 0);
    }

    /** Banner with end caps and a tiled middle around the text. */
    private static void drawTitledBox(String text, int centerX, int y) {
        int width = measureText(5, text);
        // The end caps are 61 pixels each, 122 in total, around the text width. The middle is
        // tiled in 64-pixel steps, clipped to the exact text width.
        int x = centerX - (width + 122) / 2;
        y -= 58;
        drawSprite(1217, x, y, 20, 0);
        x += 61;
        int textX = x;
        saveClip();
        setClipRect(x, 0, width, screenHeight);
        for (int i = 0; i < width; i += 64) {
            drawSprite(1216, x + i, y, 20, 0);
        }
        restoreClip();
        drawSprite(1218, x + width, y, 20, 0);
        drawText(5, text, textX, y + 23, 20);
    }

    // small back-and-forth offset for the header arrows
    private static int getScrollOffset() {
        int phase;
        // The phase moves every 100 ms over an eight-step cycle of 800 ms, giving offsets
        // 0,1,2,1,0,-1,-2,-1.
        switch (phase = currentTime / 100 % 8) {
            case 3:
                return 1;
            case 4:
                return 0;
            case 5:
            case 7:
                return -1;
            case 6:
                return -2;
            default:
                return phase;
        }
    }

    /** Title with an arrow on each side. */
    private static void drawHeader(String title, int y, boolean isChecked) {
        int width = screenWidth - 176;
        int left = (screenWidth - width) / 2;
        measureText(5, title);
        leftArrowX = left - 23;
        leftArrowY = y + 6;
        rightArrowX = left + width;
        rightArrowY = y + 6;
        int bob = getScrollOffset();
        drawSprite(3, leftArrowX + bob, leftArrowY, 20, 0);
        drawSprite(4, rightArrowX - bob, rightArrowY, 20, 0);
        drawText(7, title, screenWidth >> 1, y, 17);
    }

    /** Fills the area with 64x64 tiles. */
    private static void fillArea(int x, int y, int width, int height) {
        saveClip();
        clipRect(x, y, width, height);
        for (int row = 0; row < height; row += 64) {
            for (int col = 0; col < width; col += 64) {
                drawSprite(94, x + col, y + row, 20, 0);
            }
        }
        restoreClip();
    }

    /** Frame for the selected entry: tiled background, tiled edges and corners. */
    private static void drawFrame(int x, int y, int width, int height) {
        x -= 32;
        width += 64;
        fillArea(x, y, width, height);
        x -= 4;
        y--;
        width += 8;
        height += 6;
        saveClip();
        // Leaves 12 pixels free at each end for the corner sprites drawn afterwards.
        clipRect(x + 12, 0, width - 24, screenHeight);
        for (int i = 0; i < width; i += 12) {
            drawSprite(102, x + i, y, 20, 0);
            drawSprite(97, x + i, y + height, 36, 0);
        }
        restoreClip();
        // This clips against the rectangle saved by the clipRect above, after restoreClip, so the
        // side pieces skip the 11-pixel corner zones at top and bottom.
        clipRect(0, y + 11, screenWidth, height - 22);
        for (int i = 0; i < height; i += 11) {
            drawSprite(100, x, y + i, 20, 0);
            drawSprite(101, x + width, y + i, 24, 0);
        }
        restoreClip();
        drawSprite(103, x, y, 20, 0);
        drawSprite(104, x + width, y, 24, 0);
        drawSprite(98, x, y + height, 36, 0);
        drawSprite(99, x + width, y + height, 40, 0);
        // Several restoreClip calls in a row all give back the last saved rectangle; the clip
        // state is left as it was.
        restoreClip();
    }

    /** Frame for unselected entries, same layout as drawFrame with other sprites. */
    private static void drawFrameAlt(int x, int y, int width, int height) {
        x -= 32;
        width += 64;
        fillArea(x, y, width, height);
        x -= 4;
        y--;
        width += 8;
        height += 6;
        saveClip();
        clipRect(x + 12, 0, width - 24, screenHeight);
        for (int i = 0; i < width; i += 12) {
            drawSprite(110, x + i, y, 20, 0);
            drawSprite(105, x + i, y + height, 36, 0);
        }
        restoreClip();
        clipRect(0, y + 11, screenWidth, height - 22);
        for (int i = 0; i < height; i += 11) {
            drawSprite(108, x, y + i, 20, 0);
            drawSprite(109, x + width, y + i, 24, 0);
        }
        restoreClip();
        drawSprite(111, x, y, 20, 0);
        drawSprite(112, x + width, y, 24, 0);
        drawSprite(106, x, y + height, 36, 0);
        drawSprite(107, x + width, y + height, 40, 0);
    }

    private static int getLevelColor(int x) {
        if (x >= 1 && x <= 4)
            return 0x1E0020;
        if (x >= 3000 && x < 9000)
            return 0x000087;
        if (x >= 9000)
            return 0x00005F;
        return 0x000000;
    }

    private static void startMode(int sound) {
        if (currentSound >= 0) {
            flushMode(currentSound);
        }
        currentSound = sound;
        // Each sound's length comes from intTable starting at entry 72; soundEndTime tells
        // switchMode when to move on.
        soundEndTime = currentTime + intTable[sound + 72];
        playTone(sound, 128, 1);
    }

    /** Picks the next background sound once the current one has ended. */
    private static void switchMode() {
        if (currentSound >= 0) {
            flushMode(currentSound);
        }
        if (!inGame) {
            // Outside a game, the first call only waits 5000 ms before starting sound 4.
            if (currentSound == -1) {
                currentSound = 4;
                soundEndTime = currentTime + 5000;
                return;
            }
            currentSound = 4;
        } else if (altMusic || !inGame) {
            if (currentSound == 5) {
                currentSound = 6;
            } else {
                currentSound = 5;
            }
        }
        if (currentSound >= 0) {
            soundEndTime = currentTime + intTable[72 + currentSound];
            playTone(currentSound, 128, 1);
        }
    }

    private static void saveClip() {
        savedClipX = clipX;
        savedClipY = clipY;
        savedClipWidth = clipWidth;
        savedClipHeight = clipHeight;
    }

    private static void restoreClip() {
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /** Intersects the saved clip with the given rectangle. */
    private static void clipRect(int x, int y, int w, int h) {
        // Intersects with the clip saved before this call, not the live clip, so callers must call
        // saveClip first. The result is saved again so that restoreClip gives back this
        // intersection.
        int left = savedClipX >= x ? savedClipX : x;
        int top = savedClipY >= y ? savedClipY : y;
        int right = savedClipX + savedClipWidth <= x + w ? savedClipX + savedClipWidth : x + w;
        int bottom = savedClipY + savedClipHeight <= y + h ? savedClipY + savedClipHeight : y + h;
        saveClip();
        // When the rectangles do not overlap, width or height comes out zero or negative.
        setClipRect(left, top, right - left, bottom - top);
    }

    // shift-register generator
    private static int nextRandom2() {
        // Galois-style right shift: when the low bit is set, the result is XORed with the tap
        // mask, and clearing the top two bits keeps the seed non-negative so callers may take %
        // directly.
        return randomSeed = (randomSeed >> 1) ^ ((-(randomSeed & 1)) & 0x20000029 & 0x3FFFFFFF);
    }

    private static void shuffleOrder() {
        for (int i = 0; i < randomOrder.length; i++) {
            randomOrder[i] = i;
        }
        // The seed at the start of this shuffle is kept in lastSeed, so the same order can be
        // produced again later from that value.
        lastSeed = randomSeed;
        int remaining = randomOrder.length;
        while (remaining > 0) {
            // pick lies in 0..remaining-1 because the seed never goes negative; swapping it into
            // the shrinking tail is a Fisher-Yates shuffle, so each code appears exactly once per
            // cycle.
            int pick = nextRandom2() % remaining;
            remaining--;
            if (remaining != pick) {
                int t = randomOrder[pick];
                randomOrder[pick] = randomOrder[remaining];
                randomOrder[remaining] = t;
            }
        }
    }

    private static void refillCycle() {
        shuffleOrder();
        // orderPosition starts one past the end, so the pre-decrement in advanceQueue reads the
        // last slot first.
        orderPosition = randomOrder.length;
        advanceQueue();
    }

    /** Moves to the next entry with a non-empty label, loading the banks it needs. */
    private static void advanceQueue() {
        do {
            resetInput();
            // The order is read from the end down to index 0; when it runs out a new shuffle
            // begins at the top.
            if (--orderPosition < 0) {
                shuffleOrder();
                orderPosition = randomOrder.length - 1;
            }
            currentCode = randomOrder[orderPosition];
            // Codes are grouped ten per text bank, so code 57 needs bank 5, loaded as string group
            // 9.
            int bank = currentCode / 10;
            int slot = 0;
            while (slot < recentQueue.length && recentQueue[slot] != bank) {
                slot++;
            }
            // recentQueue is kept oldest first; a miss evicts slot 0, shifts the rest down and
            // appends the new bank at the end. A negative slot 0 means the slot was never filled,
            // so nothing is cleared.
            if (slot == recentQueue.length) { // not loaded: drop the oldest text bank
                if (recentQueue[0] >= 0) {
                    clearStrings(4 + recentQueue[0]);
                }
                for (int i = 1; i < recentQueue.length; i++) {
                    recentQueue[i - 1] = recentQueue[i];
                }
                loadStrings(bank + 4);
                recentQueue[recentQueue.length - 1] = bank;
            }
            // Only codes from 339 upward can carry a picture; row indexes pictureMap, and codes
            // outside its range get -1.
            int row = currentCode - 339;
            // Masking with 0xFF reads the byte as 0..255, so the index is never negative inside
            // the map's range.
            pictureIndex = (row >= 0 && row < pictureMap.length) ? (pictureMap[row] & 0xFF) : -1;
            if (pictureIndex >= 0) {
                // Pictures are grouped four per bank, so picture 9 needs picture bank 2, loaded as
                // palette group 6.
                int pictureBank = pictureIndex / 4;
                boolean have = false;
                for (int i = 0; i < pictureQueue.length; i++) {
                    if (pictureQueue[i] == pictureBank) {
                        have = true;
                        break;
                    }
                }
                if (!have) { // not loaded: drop the oldest picture bank
                    if (pictureQueue[0] >= 0) {
                        addTrns(4 + pictureQueue[0]);
                    }
                    for (int i = 1; i < pictureQueue.length; i++) {
                        pictureQueue[i - 1] = pictureQueue[i];
                    }
                    addPalette(pictureBank + 4);
                    pictureQueue[pictureQueue.length - 1] = pictureBank;
                }
            }
            resetInput();
        } while (getCurrentLabel().length() == 0);
    }

    private static String getCurrentLabel() {
        // Each code owns five consecutive strings starting at 128; the first one is its label.
        return strings[128 + currentCode * 5];
    }
}
