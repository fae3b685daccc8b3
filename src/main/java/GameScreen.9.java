import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
implements Runnable, CommandListener {
    private static int[] crcTable;
    private static int readPosition;
    private static int readLimit;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static int chunkLength;
    private static byte[] resourceData = new byte[414074];
    private static Image[] images = new Image[1265];
    private static byte[][] imageData;
    private static int screenWidth;
    private static int screenHeight;
    private static int keyStates;
    private static int keysPressed;
    private static int keysReleased;
    private static int frameDelay;
    private static int currentTime;
    private static int lastTime;
    private static int frameTime;
    private static int pauseTime;
    private static byte[] saveData;
    private static int[] soundIds;
    private static boolean soundEnabled;
    private static int pointerX;
    private static int pointerY;
    private static int dragX;
    private static int dragY;
    private static int dragStartY;
    private static String[] strings = new String[2553];
    private static int textColor;
    private static int scrollOffset = 0;
    private static Graphics graphics;
    private static boolean running;
    private static boolean shown;
    private static int clipX;
    private static int clipY;
    private static int[] clipStack = new int[6];
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int menuScroll;
    private static int menuTarget;
    private static int soundId;
    private static int soundLoop;
    private static int musicId;
    private static int vibrationTime;
    private static int volume;
    private static int lastKey;
    private static int[] highScoreValues;
    private static String[] highScoreNames;
    private static int scrollPos;
    private static short[] lineStarts = new short[400];
    private static short[] styleRuns = new short[80];
    private static short[] blockRuns = new short[400];
    private static int pageCount;
    private static int textHeight;
    private static int hitOrigin;
    private static int scrollAreaX;
    private static int align;
    private static int columnPos;
    private static boolean needsScroll;
    private static boolean compactHeight;
    private static boolean mirrored;
    private static boolean ignoreNextTap;
    private static int bonusTimer;
    private static int nextPromptTime;
    private static int contentHeight;
    private static int scrollRow;
    private static int[] sortOrder;
    private static String label;
    private static int lastRankIndex;
    private static boolean isPaused;
    private static boolean detailView;
    private static boolean showingUnlock;
    private static boolean finished;
    private static int difficulty;
    private static int buttonCount;
    private static int activePlayer;
    private static int roundNumber;
    private static int bonusVal;
    private static boolean isWin;
    private static boolean turnResolved;
    private static String gameOverText;
    private static String[] labels;
    private static int selectedLevel;
    private static int budget;
    private static boolean[] pressedButtons;
    private static int selectedOption;
    private static MenuEntry[] menuEntries;
    private static boolean busy;
    private static int panelLeft;
    private static int panelTop;
    private static int buttonX;
    private static int buttonY;
    private static int nextPhase;
    private static int modeStartTime;
    private static int checkpoint;
    private static int activeMode;

    private static void drawPlayerSlot(int slot, int x, int y, int anim) {
        MenuEntry entry = menuEntries[slot];
        if (needsScroll && (anim == 36 || anim == 40)) {
            y -= 74;
        }
        if (!compactHeight) {
            // For the first 1500 ms of a mode, the active player's icon blinks with a 300 ms
            // half-period; in difficulty 3 it never blinks. Other players' icons are always drawn.
            int flash = modeStartTime + 1500 - currentTime;
            boolean show = difficulty == 3 || flash < 0 || flash / 300 % 2 == 1;
            if (slot != activePlayer) {
                show = true;
            }
            if (show) {
                drawToggle(entry.icon, x, y, slot == activePlayer);
            }
        } else {
            if (anim == 24 || anim == 20) {
                y -= 126;
            }
            switch (anim) {
                case 20: y += 12; break;
                case 24: y += 12; break;
            }
        }
        int gfont = activePlayer == slot ? 4 : 3;
        // In mirrored layout each name is clipped to its own half of the screen so that long names
        // do not spill across.
        if (mirrored) {
            if (anim == 24 || anim == 40) {
                setClipRect(0, 0, screenWidth >> 1, screenHeight);
            } else {
                setClipRect(screenWidth >> 1, 0, screenWidth >> 1, screenHeight);
            }
        }
        if (needsScroll) {
            int dir;
            switch (anim) {
                case 20: dir = 24; x -= 12; break;
                case 24: dir = 20; x += 12; break;
                case 36: dir = 24; x -= 12; break;
                case 40: dir = 20; x += 12; break;
                default: dir = anim; break;
            }
            if (dir == 24 || dir == 40) {
                x += 115;
                // A name too wide for its half moves to the screen centre and its anchor flips to
                // left alignment.
                if (mirrored && measureText(3, entry.name) + 12 > screenWidth >> 1) {
                    x = screenWidth >> 1;
                    if (dir == 24) dir = 20;
                    if (dir == 40) dir = 36;
                }
            }
            anim = dir;
            y += 126;
        } else {
            if (anim == 24 || anim == 20) {
                y += 26;
            } else {
                y -= 26;
            }
            int dir;
            // These anchor codes swap so the text sits on the side of the icon away from it, with
            // offsets chosen for that side.
            switch (anim) {
                case 20: dir = 24; x -= 6; break;
                case 24: dir = 20; x += 121; break;
                case 36: dir = 40; x -= 6; y += 89; break;
                case 40: dir = 36; x += 121; y += 89; break;
                default: dir = anim; break;
            }
            anim = dir;
        }
        drawText(gfont, entry.name, x, y, anim);
        // The value is drawn one 37 px line below the name.
        y += 37;
        drawText(gfont, entry.value, x, y, anim);
        setClipRect(0, 0, screenWidth, screenHeight);
    }

    private static void chooseNextState() {
        // Difficulty 3 resets the score before it goes to phase 6.
        if (difficulty == 3) {
            nextPhase = 6;
            resetScore();
        } else {
            nextPhase = 10;
        }
    }

    private static void drawIntroText() {
        setViewport(3, strings[0x79],
            (screenWidth - (screenWidth - 88)) / 2,
            (difficulty == 3 ? 152 : 141) + 12,
            screenWidth - 88,
            screenHeight - 126 - 63 - 44 - getFontHeight(7) - 2 - 24,
            30, 0, 0, true);
        setMenuCursor(-1, true);
    }

    private static void drawTitleText() {
        setViewport(3, gameOverText,
            (screenWidth - (screenWidth - 88)) / 2,
            (difficulty == 3 ? 152 : 141) + 12,
            screenWidth - 88,
            screenHeight - 126 - 63 - 44 - getFontHeight(7) - 2 - 24,
            30, 0, 0, true);
        setMenuCursor(-1, true);
    }

    private static void drawPlayerHeader() {
        MenuEntry etry = menuEntries[activePlayer];
        int dir = 0;
        // dir starts at 0, so it only goes negative when the name is wider than half the screen;
        // that shifts the whole header left.
        int hwdth = (screenWidth >> 1) - measureText(6, etry.name);
        if (dir > hwdth) {
            dir = hwdth;
        }
        drawImageAt(1215, (screenWidth >> 1) - 18 + dir, 100, 20, 4);
        drawToggle(etry.icon, (screenWidth >> 1) - 115 + dir, 0, true);
        drawText(6, etry.name, (screenWidth >> 1) + dir, 6, 20);
        drawText(7, etry.value, (screenWidth >> 1) + dir, 50, 20);
        if (difficulty == 3) {
            int hearts = etry.lives;
            int dx = (screenWidth >> 1) + dir;
            int dy = 106;
            // Draws one heart per remaining life, 53 px apart, and leaves dx at the slot of the
            // heart being lost.
            for (int i = hearts; --i >= 0; dx += 53) {
                drawImageAt(0, dx, dy, 20, 0);
            }
            // frames of the life-lost animation
            int towPx;
            // Each frame lasts 200 ms. Before nextPromptTime the lost heart is still drawn whole,
            // and after five frames (1000 ms) nothing is drawn for it.
            if ((towPx = (currentTime - nextPromptTime) / 200) < 0) {
                drawImageAt(0, dx, dy, 20, 0);
                return;
            }
            if (towPx >= 5) {
                return;
            }
            drawImageAt(1223 + towPx, dx, dy, 20, 0);
        }
    }

    private static void drawScoreBar() {
        drawProgressPanel(budget, progressPercent());
    }

    private static void drawProgressPanel(int total, int obtained) {
        int sw = screenWidth - 180;
        int sx = (screenWidth >> 1) - sw / 2;
        int sy = screenHeight - 44 - 22;
        drawImageAt(1222, sx, sy, 20, 0);
        sx = sx + 7;
        sw = sw - 14;
        setClipRect(sx, 0, sw, screenHeight);
        // Tiles 41 px wide repeat across the track, and the clip cuts off the last tile at the
        // track edge.
        for (int i = 0; i < sw; i = i + 41) {
            drawImageAt(1221, sx + i, sy, 20, 0);
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        drawImageAt(1222, sx + sw, sy, 20, 4);
        sx = sx + 3;
        sw = sw - 7;
        sy = sy + 6;
        if (total > 0) {
            // Fill width scales so that a total of 25000 fills the whole track. For example, a 300
            // px track and a total of 5000 give 60 px. Totals above 25000 overflow the track.
            int fx = total * sw / 25000;
            drawImageAt(1220, sx, sy, 24, 4);
            setClipRect(sx, 0, fx, screenHeight);
            for (int i = 0; i < fx; i = i + 7) {
                drawImageAt(1219, sx + i, sy, 20, 0);
            }
            setClipRect(0, 0, screenWidth, screenHeight);
            drawImageAt(1220, sx + fx, sy, 20, 0);
        }
        if (obtained > 0) {
            drawText(7, "" + obtained, screenWidth / 2, sy, 33);
        }
    }

    private static void drawFramedBox(int px, int py, int wdth, int hyt) {
        saveClip();
        setClipRect(px, py, wdth, hyt);
        for (int j = 0; j < hyt; j = j + 64) {
            for (int i = 0; i < wdth; i = i + 64) {
                drawImageAt(94, px + i, py + j, 20, 0);
            }
        }
        restoreClip();
        // The inner rectangle is inset 5 px and shrunk by 11, so corner and edge pieces sit just
        // inside the tiled background.
        px = px + 5;
        wdth = wdth - 11;
        py = py + 5;
        hyt = hyt - 11;
        drawImageAt(95, px, py, 40, 0);
        drawImageAt(95, px + wdth, py, 36, 4);
        drawImageAt(95, px, py + hyt, 24, 5);
        drawImageAt(95, px + wdth, py + hyt, 20, 2);
        saveClip();
        // The clip is widened vertically for the top and bottom edges and horizontally for the
        // side edges, so 61 px tiles cover only the span between the corners.
        setClipRect(px, py - 11, wdth, hyt + 22);
        for (int i = px; i < px + wdth; i = i + 61) {
            drawImageAt(96, i, py, 36, 0);
            drawImageAt(96, i, py + hyt, 20, 2);
        }
        setClipRect(px - 61, py, wdth + 122, hyt);
        for (int j = py; j < py + hyt; j = j + 61) {
            drawImageAt(96, px, j, 24, 1);
            drawImageAt(96, px + wdth, j, 20, 3);
        }
        restoreClip();
    }

    private static void drawHelpText() {
        StringBuffer buffer = new StringBuffer();
        buffer.append('\u0014');
        for (int i = 1; i <= 4; ++i) {
            buffer.append('\u0018');
            buffer.append('\u0019');
            buffer.append(i);
            buffer.append(':');
            buffer.append('\u0013');
            buffer.append(i);
            buffer.append(':');
            buffer.append(i);
            buffer.append('.');
            buffer.append(' ');
            buffer.append('\u001a');
            buffer.append(labels[i - 1]);
            buffer.append('\u0018');
            buffer.append('\n');
        }
        contentHeight = screenHeight - 126 - 63 - 44 - getFontHeight(7) - 2 - 24;
        setViewport(3, buffer.toString(),
            (screenWidth - (screenWidth - 88)) / 2 - 23,
            (difficulty == 3 ? 152 : 141) + 12,
            screenWidth - 88 + 46,
            contentHeight, 30, 0, 0, true);
        setMenuCursor(2, true);
    }

    private static void updateScrollRows() {
        // Every block takes three shorts; the third holds its height. scrollRow counts how many 37
        // px rows overflow contentHeight, rounded up by one.
        if (blockRuns[bonusTimer * 3 + 2] > contentHeight) {
            scrollRow = (blockRuns[bonusTimer * 3 + 2] - contentHeight) / 37 + 1;
        } else {
            scrollRow = 0;
        }
    }

    private static void rebuildScrollList() {
        // Moves the cursor back one step for each 37 px of textHeight, then forward past the rows
        // of every block before bonusTimer.
        for (int i = textHeight; i >= 0; i = i - 37) {
            moveCursor(4);
        }
        for (int i = 0; i < bonusTimer; ++i) {
            for (int j = blockRuns[i * 3 + 2] / 37; j > 0; --j) {
                moveCursor(2);
            }
        }
        updateScrollRows();
    }

    private static void playTurn(int res) {
        int res2 = res;
        // turnResolved makes scoring, trophies and sounds run once per turn, while nextPhase is
        // still set on every call.
        if (!turnResolved) {
            turnResolved = true;
            int diff = 0;
            isWin = res2 == selectedLevel;
            // A win is cancelled whenever the game is over, even when the result matched
            // selectedLevel.
            if (isGameOver()) {
                isWin = false;
            }
            ++checkpoint;
            if (checkpoint >= 50) {
                unlockTrophy(6);
            }
            if (isWin) {
                byte b;
                // The counter in saveData[3] stops at 100, so it stays within a byte and the
                // trophy checks at 10, 30 and 50 each fire only once.
                if (difficulty == 3 && (b = saveData[3]) < 100) {
                    byte b2 = (byte)(b + 1);
                    saveData[3] = b2;
                    if (b2 == 10) {
                        unlockTrophy(7);
                    }
                    if (b2 == 30) {
                        unlockTrophy(8);
                    }
                    if (b2 == 50) {
                        unlockTrophy(9);
                    }
                }
                menuEntries[activePlayer].wins++;
                menuEntries[activePlayer].streak++;
                if (budget < 2000) {
                    unlockTrophy(3);
                }
                if (menuEntries[activePlayer].streak == 3) {
                    unlockTrophy(0);
                }
                diff = progressPercent();
                final int n2 = activePlayer;
                menuEntries[n2].score = menuEntries[n2].score + diff;
                if (diff >= 3000) {
                    unlockTrophy(1);
                }
                playSound(12, 128, 1);
                if (difficulty != 3) {
                    if (menuEntries[activePlayer].score >= 30000) {
                        unlockTrophy(4);
                    }
                }
            } else {
                menuEntries[activePlayer].streak = 0;
                if (difficulty == 3) {
                    final int n2 = activePlayer;
                    --menuEntries[n2].lives;
                    // Starts the life-lost animation 500 ms from now; drawPlayerHeader keeps
                    // showing the heart until then.
                    nextPromptTime = currentTime + 500;
                    playSound(8, 128, 1);
                } else if (res2 == -1) {
                    playSound(14, 128, 1);
                } else {
                    playSound(13, 128, 1);
                }
            }
        }
        nextPhase = 8;
    }

    private static void switchModeToMenu() {
        isPaused = difficulty == 3;
        if (difficulty == 3) {
            playSound(9, 128, 1);
        } else if (roundNumber >= bonusVal) {
            playSound(9, 128, 1);
        }
        detailView = false;
        modeStartTime = currentTime;
        // Score reveal counts down from the last rank to the first; updateScoreDisplay moves one
        // rank on every 750 ms.
        lastRankIndex = buttonCount - 1;
        final int[] array = new int[buttonCount];
        sortOrder = new int[buttonCount];
        for (int i = 0; i < buttonCount; ++i) {
            sortOrder[i] = i;
            array[i] = menuEntries[i].score;
        }
        // Bubble sort in descending score order that swaps sortOrder in step with the scores, so
        // sortOrder[i] gives the entry holding rank i. Equal scores never swap, so ties keep their
        // entry order.
        for (int j = 0; j < buttonCount; ++j) {
            for (int i = 0; i < buttonCount - 1; ++i) {
                if (array[i] < array[i + 1]) {
                    final int n = array[i];
                    array[i] = array[i + 1];
                    array[i + 1] = n;
                    final int n2 = sortOrder[i];
                    sortOrder[i] = sortOrder[i + 1];
                    sortOrder[i + 1] = n2;
                }
            }
        }
        if (roundNumber >= bonusVal) {
            deleteRecord("savegame");
            saveData[5] = 0;
            saveData[6] = 0;
            resetSaveFlags();
            for (int i = 0; i < buttonCount; ++i) {
                final int compactMode = difficulty;
                String name = menuEntries[i].name;
                int score = menuEntries[i].score;
                // The table is reloaded only when the cached one belongs to another mode; lastKey
                // is taken as the mode of the cached table.
                if (lastKey != compactMode || highScoreValues == null) {
                    loadHighScores(compactMode);
                }
                // insert the score into the table, shifting lower entries down
                int slot = -1;
                int r = 0;
                while (r < 10) {
                    // Rows are ordered by falling score, so a score equal to an existing one goes
                    // below it; a score not above row 9 gets no row and slot stays -1.
                    if (score <= highScoreValues[r]) {
                        r++;
                        continue;
                    }
                    // Moves rows r..8 down by one in each of the five value columns and both name
                    // columns; row 9 drops off the table. Each column is a block of ten, so entry
                    // k of column c sits at index k + c*10.
                    for (int k = 8; k >= r; k--) {
                        for (int col = 0; col < 5; col++) {
                            highScoreValues[k + 1 + col * 10] = highScoreValues[k + col * 10];
                        }
                        for (int col = 0; col < 2; col++) {
                            highScoreNames[k + 1 + col * 10] = highScoreNames[k + col * 10];
                        }
                    }
                    highScoreValues[r] = score;
                    // The new row's rank is a placeholder; the renumbering pass below rewrites
                    // every rank.
                    highScoreValues[r + 10] = r;
                    highScoreValues[r + 20] = 0;
                    highScoreValues[r + 30] = (int) (System.currentTimeMillis() / 1000L);
                    highScoreValues[r + 40] = 0;
                    highScoreNames[r] = name;
                    highScoreNames[r + 10] = "";
                    slot = r;
                    break;
                }
                if (slot >= 0) {
                    // renumber ranks; flagged entries with equal scores share a rank
                    int rank = 1;
                    int previous = -1;
                    for (int k = 0; k < 10; k++) {
                        // A row shares the rank of the row above only when its score matches and
                        // its column-40 flag is set. New rows store 0 there, so they always take
                        // their own position as rank.
                        if (highScoreValues[k] == previous && highScoreValues[k + 40] != 0) {
                            highScoreValues[k + 10] = rank;
                        } else {
                            highScoreValues[k + 10] = k + 1;
                            rank = k + 1;
                            previous = highScoreValues[k];
                        }
                    }
                    saveHighScores();
                }
            }
        }
        if (!detailView) {
            drawHighScores();
        }
        label = formatMessage(strings[0x77], "" + roundNumber, 1);
    }

    private static void drawHighScores() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buttonCount; ++i) {
            sb.append('\u0019');
            sb.append(i + 9000);
            sb.append(":\n");
        }
        setViewport(3, sb.toString(),
            screenWidth / 8,
            95,
            6 * (screenWidth / 8),
            screenHeight - 95 - 60,
            30, 0, 8, true);
        setMenuCursor(-1, true);
    }

    private static void updateScoreDisplay() {
        for (int i = 0; i < buttonCount; ++i) {
            final int n = sortOrder[i];
            // Rows above lastRankIndex still show the start score, rows below it the final score,
            // and the row at it the animated value.
            menuEntries[i].value = "" + menuEntries[n].startScore;
            if (i > lastRankIndex) {
                menuEntries[i].value = "" + menuEntries[n].score;
            } else if (i == lastRankIndex) {
                int dt = currentTime - modeStartTime;
                // Clamping to 750 shows the final score on this frame, and resetting modeStartTime
                // starts the next rank's timer from now.
                if (dt > 750) {
                    dt = 750;
                    --lastRankIndex;
                    modeStartTime = currentTime;
                }
                // Linear count-up from startScore to score over 750 ms. For example, start 1000,
                // score 4000 and dt 250 show 1000 + 3000*250/750 = 2000.
                menuEntries[i].value = "" + (menuEntries[n].startScore + (menuEntries[n].score - menuEntries[n].startScore) * dt / 750);
            }
        }
        // A movement of more than 10 pixels counts as a drag, so the tap that ends it is ignored.
        int num = dragStartY - dragX;
        if (num < 0) {
            num = -num;
        }
        if (num > 10) {
            ignoreNextTap = true;
        }
    }

    private static void drawGameScreen() {
        if (detailView) {
            drawFramedBox((screenWidth - (screenWidth - 88)) / 2,
                difficulty == 3 ? 152 : 141,
                screenWidth - 88,
                screenHeight - 126 - 63 - 44 - getFontHeight(7));
            drawPage(align, hitOrigin, scrollAreaX, scrollPos >> 10);
            drawRowLabels(columnPos > 0 || scrollPos > 0, columnPos < pageCount - 1);
            drawSoftKeys(4, -1);
        } else if (isPaused) {
            drawCenteredText(strings[0x7C], screenWidth >> 1, screenHeight >> 1);
        } else {
            drawPage(align, hitOrigin, scrollAreaX, scrollPos >> 10);
            if (roundNumber >= bonusVal) {
                drawText(5, strings[0x74], screenWidth >> 1, 12, 17);
            } else {
                drawText(5, label, screenWidth >> 1, 12, 17);
            }
            drawRowLabels(columnPos > 0 || scrollPos > 0, columnPos < pageCount - 1);
        }
        drawSoftKeys(4, 60);
    }

    private static void handleFireKey(int key) {
        if (isKeyBound(key, 458768)) {
            if (detailView) {
                detailView = false;
                drawHighScores();
            } else if (isPaused) {
                isPaused = false;
                modeStartTime = currentTime;
            } else if (lastRankIndex < 0) {
                if (roundNumber >= bonusVal) {
                    busy = true;
                    if (activeMode != 9) {
                        startMode(4);
                    }
                } else {
                    nextPhase = 5;
                }
            } else {
                lastRankIndex = -1;
            }
        }
        ignoreNextTap = false;
    }

    private static void drawLevelInfo() {
        final StringBuffer sb = new StringBuffer();
        sb.append('\u0019');
        sb.append(3000 + selectedOption);
        sb.append(":\n");
        sb.append('\u0013');
        sb.append("6:");
        sb.append(strings[levelIconId(selectedOption)]);
        sb.append("\n");
        sb.append('\u0013');
        sb.append("8:");
        sb.append(strings[trophyTextId(selectedOption)]);
        setViewport(3, sb.toString(), screenWidth / 8,
            difficulty == 3 ? 152 : 141,
            6 * (screenWidth / 8),
            screenHeight - (difficulty == 3 ? 152 : 141) - 60,
            30, 30, 12, true);
        setMenuCursor(-1, true);
    }

    private static void drawSelectedLevel() {
        final StringBuffer sb = new StringBuffer();
        sb.append(strings[0x78]);
        sb.append(": \n");
        sb.append('\u0013');
        sb.append(20);
        sb.append(':');
        sb.append(labels[selectedLevel]);
        setViewport(3, sb.toString(),
            (screenWidth - (screenWidth - 88)) / 2,
            (difficulty == 3 ? 152 : 141) + 12,
            screenWidth - 88,
            screenHeight - 126 - 63 - 44 - getFontHeight(7) - 2 - 24,
            30, 0, 0, true);
        setMenuCursor(-1, true);
    }

    private static void handleKeyInput3(int key) {
        if (isKeyBound(key, 458768)) {
            advanceLevel();
        }
    }

    private static void advanceLevel() {
        int n = -1;
        // Handles at most one pending unlock per call; each fire press shows the next unlock until
        // none are left.
        for (int i = 0; i < 10; ++i) {
            if (pressedButtons[i]) {
                pressedButtons[i] = false;
                n = i;
                break;
            }
        }
        selectedOption = n;
        showingUnlock = selectedOption >= 0;
        if (showingUnlock) {
            drawLevelInfo();
        } else {
            setMenuCursor(0, true);
        }
        if (!showingUnlock) {
            boolean n2 = true;
            if (difficulty != 3) {
                if (!isWin) {
                    // Outside difficulty 3, a lost turn first shows the selected answer once;
                    // finished stops this from showing again.
                    if (!finished) {
                        finished = true;
                        drawSelectedLevel();
                        return;
                    }
                }
            }
            // In difficulty 3 the game ends when the first entry has no lives left.
            if (difficulty == 3 && menuEntries[0].lives <= 0) {
                n2 = false;
            } else if (++activePlayer >= buttonCount) {
                ++roundNumber;
                if (difficulty == 3) {
                    if (roundNumber >= 9) {
                        unlockTrophy(2);
                    }
                    if (roundNumber >= 29) {
                        unlockTrophy(5);
                    }
                }
                activePlayer = 0;
                if (difficulty != 3) {
                    if (roundNumber >= bonusVal) {
                        n2 = false;
                    }
                }
                if (n2) {
                    initTeamNames();
                    saveGame();
                }
            } else {
                saveGame();
            }
            // Phase 9 is taken at the end of the game, and outside difficulty 3 also after every
            // fifth completed round.
            if (!n2 || (difficulty != 3 && activePlayer == 0 && roundNumber % 5 == 0 && roundNumber > 0)) {
                nextPhase = 9;
            } else {
                nextPhase = 5;
            }
        }
    }

    private static void resetToMenu() {
        resetScore();
        nextPhase = 6;
    }

    private static void drawHighScoreTable() {
        loadHighScores(difficulty);
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; ++i) {
            // Reads the column-10 rank, the name, and the score for each of the ten rows.
            sb.append(fillTemplate(strings[0x6B], new String[] { "" + highScoreValues[i + 10], highScoreNames[i], "" + highScoreValues[i] }));
        }
        setViewport(3, sb.toString(), screenWidth / 8, 172, 6 * (screenWidth / 8), screenHeight - 93 - 60 - 23 - 50 - 24, 30, 0, 12, true);
        setMenuCursor(-1, true);
    }

    private static boolean hitsPlayerButton(int x, int y) {
        // The hit box reaches 23 px left and 32 px above the anchor, so it is 69 px wide and 96 px
        // tall.
        return x >= panelLeft - 23 && x < panelLeft + 46 && y >= panelTop - 32 && y < panelTop + 64;
    }

    private static boolean hitsSecondButton(int x, int y) {
        return x >= buttonX - 23 && x < buttonX + 46 && y >= buttonY - 32 && y < buttonY + 64;
    }

    private static void switchMode(boolean next) {
        if (next) {
            ++difficulty;
        } else {
            --difficulty;
        }
        // difficulty wraps within 0..3 in both directions.
        if (difficulty >= 4) {
            difficulty = 0;
        }
        if (difficulty < 0) {
            difficulty = 3;
        }
        drawHighScoreTable();
    }
}
