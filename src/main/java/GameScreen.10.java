import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener{

    private static int[] tempValues;
    private static int crc;
    private static int chunkCounter;
    private static int currentLevel;
    private static byte[] paletteChunk      = "PLTE".getBytes();
    private static byte[] endChunk          = "IEND".getBytes();
    private static byte[] pngDataChunk      = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static int frameCounter;
    private static int cellWidthCache;
    private static int colorType = 0;
    private static int animTick3 = 0;
    private static int screenWidth;
    private static int screenHeight;
    private static Graphics currentGraphics = null;
    private static int clipWidth;
    private static int clipHeight;
    private static int anchorY3;
    private static int currentTime;
    private static int accumulatedTime;
    private static int dragDelta2;
    private static int cursorLimit;
    private static byte[] saveData;
    private static short[] glyphTable;
    private static boolean gameStarted;
    private static byte defaultVolume;
    private static boolean isPaused;
    private static int pointerX;
    private static int pointerY;
    private static boolean canScroll;
    private static DataInputStream dataStream;
    private static String[] strings       = new String[2553];
    private static boolean dragging4;
    private static boolean[] visitedFlags = new boolean[211];

    private static Graphics graphics;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataReader;

    private static boolean paused2;
    private static boolean gameRunning;
    private static boolean pausing;
    private static boolean frameReady;
    private static boolean clearBackground;
    private static boolean exitRequested;
    private static boolean commandPending;
    private static boolean hasFocus;

    private static int[] slotValues   = new int[6];
    private static int[] fieldGreen   = new int[6];
    private static int[] cellValues = new int[9];
    private static int activeSlot;
    private static int selectedIndex;
    private static int rowTotal;
    private static int currentScreen;
    private static int lastMenu;
    private static int rowSpacing;
    private static int cursorX;
    private static int animPhase;
    private static int visibleRows;
    private static int lastY;
    private static int savedScroll;
    private static int rowOffset;
    private static int dragX;
    private static int dragY;
    private static int bodyLeft;
    private static boolean hasSelection;
    private static int bonus;
    private static int colCount;
    private static boolean edgeScroll;
    private static int hitX;
    private static int hitY;
    private static int hitW;
    private static int hitH;
    private static int bonusTimer;
    private static int[] rowOffsets;
    private static boolean flagAe;
    private static int[] entryValues;
    private static String[] entryLabels;
    private static int nextScreen;
    private static int difficulty;
    private static int buttonCount;
    private static int activePlayer;
    private static int roundNumber;
    private static int bonusVal;
    private static boolean cursorVisible;
    private static String gameOverText;
    private static String[] labels;
    private static int selectedLevel;
    private static int budget;
    private static boolean[] enabledFlags;
    private static boolean[] pressedButtons;
    private static int selectedOption;
    private static int minY;
    private static boolean bonusShown;
    private static int animX;
    private static int animY;
    private static MenuEntry[] menuEntries;
    private static boolean busy;
    private static int nextMode;
    private static boolean loaded;
    private static int[] frameTable;
    private static int currentCode;
    private static int carryOver;
    private static int[] recentQueue;
    private static int bonusCount2;
    private static int lastBonus;

    private static void showMainMenu() {
        int rowWidth   = (5 * screenWidth) / 6;
        int contentTop = contentTop();

        resetScene();
        setViewport(0, contentTop(), screenWidth, (screenHeight - contentTop()
            - 60));
        edgeScroll = true;
        hasSelection = true;
        setFlatMode(true);

        addSprite(1000, strings[96], 5, 20, (screenWidth / 12), contentTop,
            rowWidth, 50) ;
        setSpriteVisible(1000, true);

        contentTop += 100;

        for (int i = 0; i < buttonCount; ++i) {
            final int spriteId = 1001 + i;
            final String label = entryLabels [i];

            addSprite (spriteId, label, 5, 20, (screenWidth >> 1), contentTop,
                (5 * screenWidth) / 6, 95);
            setSpriteVisible(spriteId, true);

            if (i == activePlayer)
                selectSprite (1001 + i);

            int changeSpriteId = 2000 + (i << 1);

            drawBlankRow (changeSpriteId);
            drawBlankRow (changeSpriteId + 1);

            int changeSpriteMinX = ((screenWidth - (screenWidth - 88)) / 2) +
                112 - 46 + 11;
             layoutSprite (changeSpriteId, changeSpriteMinX, contentTop + 12 - 32,
                115 - 46, 96);

             changeSpriteMinX = ((screenWidth - (screenWidth - 88)) / 2) - 23 - 11;
             layoutSprite(changeSpriteId + 1, changeSpriteMinX, contentTop + 12 - 32,
                115 - 46, 96);

            contentTop += 95;
        }

        animX = ((screenWidth - (screenWidth - 88)) / 2) + 112 + 23;

        if (activePlayer < 0)
            selectSprite(1000);
        else
            selectSprite(1001 + activePlayer);

        activePlayer = -1;
        minY         = 0;
        nextScreen   = 1000;
    }

    /**
     * Steps the name-list choice for one slot by one, forward when wrap is true and backward
     * otherwise, wrapping within 0..20.
     */
    private static void stepMenuItem (boolean wrap, int index) {
        if (wrap)
            ++entryValues [index];
        else
            --entryValues [index];

        // Range is 0..20 inclusive, so stepping back from 0 lands on 20 and stepping forward from
        // 20 lands on 0.
        if (entryValues [index]  < 0)
            entryValues [index]  = 20;

        if (entryValues [index] >= 21)
            entryValues [index]  = 0;

        // only slots whose name was not edited follow the default name list
        if ((saveData [4] &   1 << index) == 0) {
            // Default names start at strings[62], so choice 3 reads strings[65].
            entryLabels [index] = strings [62 + entryValues [index]];
            setSpriteLabel (1001 + index , entryLabels [index]);
        }
    }

    /**
     * Restores the four player slots from the "names" record; with no record every slot gets its
     * default name.
     */
    private static void loadSlotNames() {
        entryLabels = new String[4];
        entryValues = new int   [4];

        byte[] temp;

        if ((temp = readRecord("names")) == null) {
            resetSlotNames();
            return;
        }

        // Each slot is stored as an int choice followed by a UTF label, which is the order
        // saveSlotNames writes them.
        try {
            byteIn     = new ByteArrayInputStream(temp);
            dataReader = new DataInputStream(byteIn);

            for (int i = 0; i < 4; ++i) {
                entryValues[i] = dataReader.readInt() ;
                entryLabels[i] = dataReader.readUTF() ;
            }

            byteIn     = null;
            dataReader = null;
        }
        catch (Exception ex) {}
    }

    /**
     * Slot i gets choice i and its matching default name, strings[62 + i].
     */
    private static void resetSlotNames() {
        for (int i = 0; i < 4; ++i) {
            entryValues[i] = i;
            entryLabels[i] = strings[i + 62];
        }
    }

    /**
     * Writes the four slots and rebuilds the edited-name mask kept in saveData[4], so bit i is set
     * when slot i's label differs from its default.
     */
    private static void saveSlotNames() {
        byte temp = saveData[4];
        int state = 0;

        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);

            for (int i = 0; i < 4; ++i) {
                dataOut.writeInt(entryValues[i]);
                dataOut.writeUTF(entryLabels[i]);

                // Slot 2 with an edited label adds 1 << 2 = 4 to the mask.
                state |= (entryLabels[i].equals(strings[62 + entryValues[i]]))
                        ? 0 : 1 << i;
            }

            final byte[] temp2  = byteOut.toByteArray();
            byteOut             = null;
            dataOut             = null;

            writeRecord("names", temp2);
        }
        catch (Exception ex) {}

        // Options are rewritten only when the mask changed, which avoids an extra store write on
        // every save.
        if (state != temp) {
            saveData[4] = (byte) state;
                    saveOptions();
        }

    }

    /**
     * Maps level 0..9 to strings 29..38; any other value gives 0.
     */
    private static int levelIconId(int value) {
        switch(value) {
        	case 0: return 29;
        	case 1: return 30;
        	case 2: return 31;
        	case 3: return 32;
        	case 4: return 33;
        	case 5: return 34;
        	case 6: return 35;
        	case 7: return 36;
        	case 8: return 37;
        	case 9: return 38;
        	default: return 0;
        }
    }

    /**
     * Maps trophy 0..9 to its unlocked text, strings 49..58; any other value gives 0.
     */
    private static int trophyTextId(int value) {
        switch(value) {
        	case 0: return 49;
        	case 1: return 50;
        	case 2: return 51;
        	case 3: return 52;
        	case 4: return 53;
        	case 5: return 54;
        	case 6: return 55;
        	case 7: return 56;
        	case 8: return 57;
        	case 9: return 58;
        	default: return 0;
        }
    }

    /**
     * Writes the running game to the "savegame" record and marks in saveData[5] and saveData[6]
     * that a save exists.
     */
    private static void saveGame() {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);

            // header packs difficulty, player count, active player, bonus and round
            int temp = 0;
            temp      |= difficulty;
            temp      |= (buttonCount << 2);
            // An active player of -1 sets every bit from 5 up, so the reading side masks each
            // field.
            temp      |= (activePlayer << 5);
            if (difficulty != 3)
                temp      |= (bonusVal << 8);
            // Shifting by 8 and then by 5 puts the round at bit 13, above the five bonus bits.
            temp     |= (roundNumber << 8) << 5;

            dataOut.writeInt(temp);

            for (int i = 0; i < buttonCount; ++ i) {
                dataOut.writeInt  (menuEntries[i].xPos );
                dataOut.writeInt  (menuEntries[i].value);

                // Only difficulty 3 stores the extra field, so writing and reading must check the
                // same condition.
                if (difficulty == 3)
                    dataOut.writeInt(menuEntries[i].extra);

                dataOut.writeInt  (menuEntries[i].column);
                dataOut.writeInt  (menuEntries[i].row);
            }

            dataOut.writeInt   (lastBonus  );
            dataOut.writeInt   (carryOver );

            final byte[] temp2 = byteOut.toByteArray();
            byteOut             = null;
            dataOut             = null;

            writeRecord ("savegame", temp2);

            saveData[5]   =  1;
            saveData[6]   =  1;
            saveOptions();
        }
        catch (Exception ex) {}
    }

    /**
     * Reads the ten trophy flags; with no record the flags stay unchanged.
     */
    private static void loadTrophies() {
        byte[] temp;

        if ((temp = readRecord("trophies")) == null)
                return;

        try {
            byteIn     = new ByteArrayInputStream(temp);
            dataReader = new DataInputStream (byteIn);

            for (int i = 0; i < 10; ++i) {
                enabledFlags[i] = dataReader.readBoolean();
            }

            byteIn     = null;
            dataReader = null;
        }  catch(Exception ex) {}
    }

    /**
     * Maps the budget to a value from 1000 to 3000. A budget of 11500 gives 11500*2000/23000 +
     * 1000 = 2000, and a negative budget gives 0.
     */
    private static int progressPercent() {
		int percent;

		if ( budget < 0) {
			percent = 0;
		} else if ( budget + 2000 > 25000) {
			percent = 3000;
		} else {
			percent = ((budget * 2000) / (25000 - 2000)) + 1000;
		}
		return percent;
    }

    /**
     * The game is over only when the budget drops below zero; exactly zero is still in play.
     */
    private static boolean isGameOver() {
    	boolean result = false;
    	if( budget < 0) {
    		result = true;
    	}
		return result;
	}

    /**
     * Hands out the four answer labels for the current code in a shuffled order and records where
     * label 0 ended up.
     */
    private static void initTeamNames() {
		advanceQueue();

		final int[] teamIndices = {0, 1, 2, 3};

		shuffle(teamIndices);

		gameOverText = getCurrentLabel();
		selectedLevel = teamIndices[0];
		for (int i = 0; i < 4; ++i) {
			// Each code owns five strings from 128 + code*5. The first is skipped and the next
			// four fill the shuffled slots.
			labels[teamIndices[i]] = strings[(128 + (currentCode * 5) + 1) + i];
		}
		nextRandom();

		bonusTimer = 0;
	}

    private static void resetScore() {
        cursorVisible = false;
        budget   = 25000;
    }

    private static void reduceBudget() {
        budget -= dragDelta2;
    }

    /**
     * Trophy unlocks apply only at difficulty 3, except trophy 4, which can be earned at any
     * difficulty.
     */
    private static void unlockTrophy(int index) {
        if (difficulty != 3
                && index    != 4 )
            return;

        if (index <0 || index>9)
            return;

        // Only a new unlock marks the button and rewrites the record, so a repeat unlock writes
        // nothing.
        if (!enabledFlags[index]) {
            enabledFlags  [index]    = true ;
            pressedButtons[index] = true;

            try {
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);

                for (int i = 0; i < 10; ++i) {
                    dataOut.writeBoolean(enabledFlags[i]);
                }

                byte[] temp2  = byteOut.toByteArray();
                byteOut             = null;
                dataOut             = null;

                writeRecord("trophies", temp2);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Runs the menu command for the given code; codes with no case here do nothing.
     */
    private static void handleCommand (int code) {

        switch (code) {
            case 1:
                // A saveData[5] value of 0 means no saved game, so menu 8 opens in place of menu
                // 7.
                if (saveData[5] == 0) {
                    pushMenu(8);
                    return;
                }
                pushMenu(7);
                return;
            case 6:
                difficulty = 0;

                drawHighScoreTable();

                pushMenu (9) ;
                setMenuCursor (-1, true) ;
                return;
            case 11:
                // Clears the resume marker before leaving, so a saved game is not offered again.
                saveData[6] = 0;
                saveOptions();

                exitRequested = true;
                busy = true;
                startMode(4);
                break;
            // Loads the saved game. Even when there is no record or reading it fails, loaded and
            // exitRequested are still set.
            case 16: {
                final byte[] temp;
                if ((temp = readRecord("savegame")) != null) {

                    try {
                        byteIn = new ByteArrayInputStream(temp);
                        dataReader = new DataInputStream (byteIn);

                        final int temp2 = dataReader.readInt();
                        difficulty  =  temp2         & 3  ;
                        buttonCount = (temp2 >>  2 ) & 7  ;
                        activePlayer   = (temp2 >>  5) & 7  ;
                        bonusVal       = (temp2 >>  8) & 31 ;
                        roundNumber     = (temp2 >> 13) & 0xFFFF;

                        // Difficulty 3 does not store a bonus, so the bits just read are replaced
                        // with -1.
                        if (difficulty == 3)
                            bonusVal = -1;

                        for (int i = 0; i < buttonCount; ++ i) {
                            menuEntries[i].xPos  = dataReader.readInt();
                            menuEntries[i].value = dataReader.readInt();
                            if (difficulty == 3)
                                menuEntries[i].extra = dataReader.readInt();
                            menuEntries[i].column   = dataReader.readInt();
                            menuEntries[i].row   = dataReader.readInt();

                            // Names and name choices come from the current slot lists and are not
                            // read from the save.
                            menuEntries[i].label =  entryLabels[i];
                            menuEntries[i].text = new StringBuffer().append("").append(menuEntries[i].value).toString();

                            menuEntries[i].labelIndex = entryValues[i];
                        }

                        // This reads into bonusCount2, while saveGame wrote this position from
                        // lastBonus.
                        bonusCount2 = dataReader.readInt();
                        carryOver  = dataReader.readInt();

                        byteIn      = null;
                        dataReader  = null;
                    }
                    catch (Exception e) {}

                }
                loaded = true;

                exitRequested = true;
                return;
            }
            case 17:
                pushMenu (8);
                return;
            case 18:
                activePlayer = -1;
                difficulty  = 0;

                pushMenu(13);
                return;
            case 19:
                activePlayer = -1;
                difficulty  = 1;

                pushMenu(13);
                return;
            case 20:
                // Difficulties 0 to 2 clear the active player and open player-count menu 13.
                // Difficulty 3 sets a single player and goes straight to menu 14.
                activePlayer = -1;
                difficulty  = 2;

                pushMenu(13);
                return;
            case 21:
                activePlayer = -1;
                buttonCount = 1;
                difficulty  = 3;

                pushMenu(14);
                return;
            case 22:
                pushMenu (12);
                return;
            case 23:
                selectedOption = 0;
                cycleTrophyIndex(0);

                pushMenu (10);
                setMenuCursor (-1, true) ;
                return;
            case 25:
                activePlayer = -1;
                buttonCount = 2;

                pushMenu(14);
                return;
            case 26:
                activePlayer = -1;
                buttonCount = 3;

                pushMenu(14);
                return;
            case 27:
                activePlayer = -1;
                buttonCount = 4;

                pushMenu(14);
                return;
            default:
                break;
        }
    }

    /**
     * The box top is 152 at difficulty 3 and 141 otherwise, matching the offsets topRowY and
     * bottomRowY use for modes 6 to 8.
     */
    private static void drawMessage (int stringIndex) {
        showTextBox(3
                , strings[stringIndex]
            , (screenWidth - (screenWidth - 88)) / 2, (difficulty == 3) ? 152: 141
            , screenWidth -  88, screenHeight - 126 - 63 - 44 - getFontHeight(7)
            , 30, 0, 0, true);

         setMenuCursor(-1, true);

    }

    /**
     * Moves the trophy selection by the sign of direction, wrapping within 0..9. Locked trophies
     * show the shared number 0xBB8 + 10 and a hint in place of their text.
     */
    private static void cycleTrophyIndex (int direction) {
        if (direction > 0 )
            ++selectedOption;
        else if (direction < 0)
            --selectedOption;

        if (selectedOption >= 10)
            selectedOption = 0;

        if (selectedOption <   0)
            selectedOption = 9;

        StringBuffer str = new StringBuffer();
        str. append  ('\u0019');

        if (enabledFlags[selectedOption] ) {
            str.append (0xBB8 + selectedOption);
            str.append (":\n");
            str.append (strings[trophyTextId(selectedOption)]);
        }
        else {
            str.append (0xBB8 + 0xA);
            str.append (":\n");

            // Locked hints are strings 39..48, one for each trophy.
            str.append (strings[
                (new int[] {39, 40, 41, 42, 43, 44
                        ,   45, 46, 47, 48}) [selectedOption]]);
        }

        showTextBox (
            3,
            str .toString(),  screenWidth / 8, 172,
            6 * (screenWidth / 8),
                    screenHeight - 93 - 23 - 60 - 50 - 12,
            30, 0,
            8, true) ;
    }

    /**
     * Paints the background for the current screen state: 14 draws player rows, 0 draws a menu box
     * sized to its widest item, and screen 1 draws a content frame.
     */
    private static void paintScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawFrameAt(121,  screenWidth >> 1, screenHeight >> 1, 3, 0);

        if ((hasFocus && activeSlot >= 0 ? slotValues[activeSlot] : 0) == 14) {

            setClipRect (0, contentTop(), screenWidth, screenHeight - contentTop()
                                                                - 60);

            for (int i = 0; i < buttonCount; ++i) {
                final int stepIndex = entryValues[i];
                int nameGlyphY = -1;

                final int layoutIndex = findSpriteIndexById(1001 + i);

                if   (layoutIndex   != -1)
                    nameGlyphY = getAbsoluteSpriteY(layoutIndex);

                // the active player's portrait uses a different frame set
                int frameBase = 49;
                if (i != activePlayer)
                    frameBase = 70;

                drawFrameAt (frameBase + stepIndex,
                             (screenWidth - (screenWidth - 88)) / 2,
                             nameGlyphY - 37, 20, 0);

                int greenX = ((screenWidth - (screenWidth - 88)) / 2) + 112;
                int greenY = nameGlyphY;

                final int     greenEnd  = screenWidth - 34 - ((screenWidth -
                                          (screenWidth - 88)) / 2);

                clipRect(greenX, greenY, greenEnd - greenX, 58);
                animY = greenEnd;
                // Tiles frame 136 every 36 pixels up to greenEnd inside the clip, then caps the
                // end with frame 135.
                while (greenX < greenEnd) {
                    drawFrameAt(136, greenX, greenY  ,   20, 0);

                    greenX += 36;
                }

                restoreClip();
                drawFrameAt(135,   greenEnd, greenY, 20, 0);

                // minY ends up as the bottom of the lowest player row.
                minY = (minY  >=  nameGlyphY + 95
                            ?  minY : nameGlyphY + 95);
            }

            setClipRect(0, 0, screenWidth, screenHeight);

            if (bonusShown)
                drawSoftKeys(4, 110);
            else
                drawSoftKeys(4, 5);
            return;
        }

        if ((hasFocus && activeSlot >= 0 ? slotValues[activeSlot] : 0) == 0) {
            int itemWidth;

            drawFrameAt(1,
                        (screenWidth <= (screenWidth >> 1) + 308
                               ? screenWidth : (screenWidth >> 1) + 308)
                    , 0, 24, 0);

            if (commandPending) {
                drawFramedBox(hitX - 18, hitY - 18,
                                  hitW + 36, hitH + 36);
                return;
            }

            if (currentScreen != 0 && currentScreen != 5) {
                itemWidth = 0;
            } else {
                // Measuring sets selectedIndex to each row in turn, so the old value is saved
                // first and put back afterwards.
                final int temp2 = selectedIndex;
                itemWidth       = 0;

                for (int i = 0; i < rowTotal; ++i) {
                    int itemWidth2;
                    selectedIndex = i;
                    final int glyphBase    = cellValues[selectedIndex] << 2;
                    final short valueIndex = glyphTable[2805 + (glyphBase + 1)];

                    final StringBuffer str = new StringBuffer();

                    str.append(strings[glyphTable[2805 + (glyphBase + 3)]]);

                    if (glyphTable[glyphBase + 2805] == 4) {
                        str. append (" : ") ;
                        str. append (saveData[valueIndex] != 0
                                            ?   strings[9]
                                            :   strings[10]) ;
                        itemWidth2 = measureText(6, str. toString ());
                    } else if (glyphTable[glyphBase + 2805] == 5) {
                        str. append (" : ");

                        int barWidth = measureText(6, str.toString()) + 80 + 2 + (screenWidth >> 6);

                        int requiredHeight = getFontHeight(6) >> 1;

                        // The value is forced odd, so a font 14 high gives 7 and a font 16 high
                        // gives 8, which becomes 9.
                        if ((requiredHeight & 1) == 0)
                            requiredHeight++;

                        itemWidth2 = barWidth + requiredHeight * 2;
                    } else {
                        final String text = str  .toString();
                        itemWidth2        = measureText(6, text);
                    }

                    if (itemWidth2 > itemWidth)
                        itemWidth = itemWidth2;
                }
                selectedIndex = temp2  ;
            }

            int partialMaxHeight = getVisibleHeight();
            int contentTop      = contentTop();

            // The box spans the widest item plus 72 pixels on each side, and pads the height by 18
            // above and below.
            drawFramedBox((screenWidth >> 1) - itemWidth / 2 - 72,
                          contentTop - 18,
                          itemWidth + 144,
                          partialMaxHeight + 36);
            return;
        }

        if (currentScreen == 1) {
                drawFramedBox ( ((screenWidth - 616) *  44 /  224)  +
                                    44, contentTop(), screenWidth - 2 *
                                (((screenWidth- 616) * 44 /  224) +  44),
                                screenHeight -  contentTop() - 60);
        }

    }

    private static int bottomY() {
        return (screenHeight - 0x3C - 6);
    }

    /**
     * Screen state 0 starts content at 91 while a command is pending and at 148 otherwise; every
     * other state starts at 93.
     */
    private static int contentTop() {
        int state                      ;

        if ((state = (hasFocus && activeSlot >= 0   ? slotValues[activeSlot] : 0)) == 0) {

                if (commandPending)
                        return 91;
                else
                    return 148;
            }

        return 93;

    }

    /**
     * Returns the HUD baseline for a row id; any id not listed gives -1.
     */
    private static int hudRowY (int rowIndex) {
        switch (rowIndex) {
            case 1  : case 4  : case 6:
                return 118;

            case 2  :    return 116;

            case 5  :
            case 8  :       return 114;

            case 60 :
            return 120;

             default: return -1;
       }
    }

    private static void drawBlankRow (int rowIndex) {
        addSprite (rowIndex,  "" , 5, 0x14, 0,  0,  0,  0);
        setSpriteVisible (rowIndex, false );
    }

    /**
     * Y of the top arrow. Paused modes 6 to 8 align it with the message box, and the other states
     * follow contentTop.
     */
    private static int topRowY() {
        if (paused2 && (gameRunning || !paused2)) {
                if (nextMode    ==    8       && flagAe)
                    return (  difficulty  == 3 ? 152 : 141) - 23;
                else if  (nextMode == 6 ||  nextMode ==  7
                            ||    nextMode == 8) {
                    return ((difficulty  == 3 ? 152 : 141) - 23 - 6);
                }
        }
            else {
            final int state;
            if ((state =(hasFocus && activeSlot >= 0
                                               ?   slotValues[activeSlot ] : 0) ) == 14)
                            return ((contentTop() - 23 - 6));
            else if  (state== 10|| state == 9)
                    return  151-2;
            else if   (currentScreen == 0 || currentScreen == 5)
                return           contentTop() - 42;
        }

        return          contentTop() - 23;
    }

    /**
     * Y of the bottom arrow, following the same branches as topRowY.
     */
    private static int bottomRowY() {
        if (paused2 && (gameRunning || !paused2)) {
            if ( nextMode ==  8  && flagAe)
                return (  bottomY());
            if  (nextMode == 6 ||  nextMode ==  7
                      ||   nextMode == 8 )
                return ((difficulty  == 3 ? 152 : 141)
                                 + (screenHeight - 126 - 63 - 44 - getFontHeight(7)));
        }
            else   {
                    if ((hasFocus && activeSlot >= 0 ? slotValues[activeSlot] : 0) == 14)
                        return (  contentTop() + (screenHeight - contentTop() - 60) - 6);

                if (currentScreen == 0
                        || currentScreen == 5)
                    return            bottomY()  + 12;
        }

        return bottomY();
    }

    private static void drawRowLabels
                          (    boolean drawTopRow  , boolean drawBottomRow ) {
        if (drawTopRow)
            drawFrameAt(5,  screenWidth >> 1,
                                     topRowY(), 17, 0);

        if (drawBottomRow)
                drawFrameAt(2,  screenWidth >> 1,
                                    bottomRowY() + 6 , 17, 0) ;

    }

    /**
     * The hit area is 128 pixels wide around the centre and runs from 23 above to 46 below the
     * arrow's y.
     */
    private static boolean isTopHit() {

        final int x        = pointerX;
        final int y        = pointerY;

        return x >= (screenWidth >> 1) - 64
                && x <= (screenWidth >> 1) + 64
                && y >= topRowY() - 23
                && y <= topRowY() + 46;
    }

    private static boolean isBottomHit () {
        final int x        = pointerX;
        final int y        = pointerY;

        return x >= (screenWidth >> 1) - 64
                && x <= (screenWidth >> 1) + 64
                && y >= bottomRowY() - 23
                && y <= bottomRowY() + 46;
    }

    /**
     * Draws a black backing of 81 by 31 centred on the row height, then one block every 10 pixels,
     * one per 8 units of sizeMagicCount. A count of 80 gives 10 blocks, which fills the 80-pixel
     * bar.
     */
    private static void drawBlockBar(int     originX,    int    originY,
            final int ForgotWhyAddedHeight    , final int sizeMagicCount) {

        final     int        baseY  =   originY       + ForgotWhyAddedHeight /
                                                                2  -
                                                             15;

        graphics.setColor(0);
        graphics.fillRect(originX - 1, baseY - 1, ((8  * 10) + 1),
                                31);

        final int count = sizeMagicCount   / 8;

        for   (int i  = 0    ; i <  count     ; i++)
            drawFrameAt(0x6, (originX + i * 10),
                                               baseY  , 0x14,   0)  ;
    }

    /**
     * Half the width of a "label : " line plus the 80-pixel bar, plus 6, so 100 pixels of text
     * gives 96.
     */
    private static int labelHalfWidth (final int index  ) {
        final int bytePos = (index    << 2);
        final short code   = glyphTable[2805 + (bytePos
                          +  3) ];

        final String lhs  =   strings[code];
        final String label = new   StringBuffer()
            .append(lhs).append(" : ").toString();

        final int width = measureText(6, label);
        return ((width + 80) >> 1) + 6;
    }

    /**
     * Draws the left and right markers just outside the value line for the row at textIndex, level
     * with the middle of the font.
     */
    private static void drawSideMarkers(boolean left, boolean right
                                        , final int textIndex , int row) {
        if (!left && !right)
            return;

        final  int fontHeight = getFontHeight(getLineHeight());
        final int halfWidth  =   labelHalfWidth(textIndex);

        if (left)
            drawFrameAt(0x3, ((screenWidth)
                     >> 1) - (halfWidth), (row + (fontHeight / 2) )
                               , 0xA, 0);

        if   (right)
                drawFrameAt(0x4,
                        ((screenWidth) >> 1) + (halfWidth),
                            (row + (fontHeight / 2)), 0x6, 0);
    }
}
