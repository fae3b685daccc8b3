import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static int[] pngTable;
    private static int pngBitBuffer;
    private static int pngBitCount;
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static int chunkLength;
    private static byte[] resourceData = new byte[414074];
    private static int resourceOffset = 0;
    private static int resourceLength = 0;
    private static int resourceIndex = 0;
    private static int resourceFlag = 1;
    private static boolean[] loadedFlags;
    private static int currentSound;
    private static byte[][] soundData;
    private static VolumeControl volumeControl;
    private static int screenWidth;
    private static int screenHeight;
    private static int frameInterval;
    private static Font font = Font.getFont(64, 1, 16);
    private static int keyMin = -1;
    private static int touchStartX;
    private static int touchStartY;
    private static int touchLastX;
    private static int touchLastY;
    private static int touchDistance;
    private static int currentTime;
    private static int realTime;
    private static int frameDelta;
    private static boolean cursorMoved;
    private static int cursorMoveTime;
    private static int scrollSpeed;
    private static int scrollTarget;
    private static short[] keyMap;
    private static boolean imagesLoaded;
    private static byte volumeLevel;
    private static boolean showLoadingOverlay;
    private static int loadingDots;
    private static int pointerX;
    private static int pointerY;
    private static boolean mapReady;
    private static String[] displayItems = new String[2553];
    private static boolean eventsConsumed = false;
    private static int pointerStartY;
    private static int[] pressedKeys = new int[20];
    private static boolean[] keyState = new boolean[211];
    private static boolean[] eventPressed = new boolean[20];
    private static int keyBufPos = 0;
    private static Graphics graphics;
    private static boolean paintDirty = false;
    private static boolean paintFinished;
    private static boolean resumeAvailable;
    private static boolean overlayMode;
    private static boolean loading;
    private static boolean fullRepaint;
    private static boolean inputLocked;
    private static boolean splashActive;
    private static boolean listMode;
    private static boolean splashReady;
    private static boolean menuOpen;
    private static int[] menuTypes = new int[6];
    private static int[] menuCursors = new int[6];
    private static int[] menuItems = new int[9];
    private static int menuDepth;
    private static int menuSelection;
    private static int menuItemCount;
    private static int screenState;
    private static int stateTimer;
    private static int visibleRows;
    private static int scrollY;
    private static int listIndex;
    private static int listScroll;
    private static int lastKey;
    private static int keyRepeatCount;
    private static int keyPressTime;
    private static boolean pointerHandled;
    private static boolean pointerDragged;
    private static int pointerTarget;
    private static boolean keyRepeatDisabled;
    private static boolean highlightDrawn;
    private static int scrollPixels;
    private static int scrollFlags;
    private static boolean dragScrolling;
    private static boolean dragMoved;
    private static int dragStartScroll;
    private static int dragStartY;
    private static short[] lineOffsets = new short[400];
    private static int lineCount;
    private static int listSize;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxW;
    private static int textBoxH;
    private static int textLeft;
    private static int textTop;
    private static int textSource;
    private static int topLine;
    private static String messageText;
    private static boolean autoAdvance;
    private static boolean countdownActive;
    private static int choiceIndex;
    private static int viewHeight;
    private static int remainingLines;
    private static String statusText;
    private static boolean showTextBox;
    private static int bonusType;
    private static boolean showPanelText;
    private static boolean resultAlternate;
    private static boolean bonusStarted;
    private static int bonusRemaining;
    private static int layoutMode;
    private static int playerCount;
    private static int currentEntry;
    private static boolean resultPositive;
    private static boolean menuLocked;
    private static int splashCode;
    private static boolean actionPending;
    private static ScoreEntry[] scoreEntries;
    private static int overlayScreen;
    private static int nextOverlayScreen;
    private static int overlayStartTime;
    private static int backgroundIndex;
    private static int[] backgroundTypes;
    private static int pendingCommand;
    private static int rewardImage;
    private static int[] offsetTable;

    /**
     * Runs once per frame and drains the buffered key and pointer events in arrival order. Each
     * one updates keyState, and then goes to a scroll handler, to the pointer or key callbacks, or
     * to the current screen. keyBufPos is reset to zero at the end, so an event is never handled
     * twice.
     */
    private static void processKeys()
    {

        // Whether mapReady is true depends on eventsConsumed as it stood on entry. Because the
        // flag is cleared here, mapReady stays true for exactly one pass of this loop.
        if (eventsConsumed)
        {
            eventsConsumed = false;
            mapReady = true;
        }
        else
        {
            mapReady = false;
        }
        for (int idx = 0; idx < keyBufPos; idx++)
        {
            int sc = pressedKeys[idx];
            // Each slot of pressedKeys pairs with a slot of eventPressed, which holds press (true)
            // or release (false). keyState has 211 entries, so any key code stored in the buffer
            // has to be below 211.
            if (eventPressed[idx])
            {
                keyState[sc] = true;
                // While text scrolling is on, scroll keys and pointer presses are first offered to
                // the text box. If this block consumes the event, the rest of the handling for it
                // is skipped.
                if (scrollFlags != 0)
                {
                    if (scrollFlags == 0)
                    {
                        continue;
                    }
                    int scrollKey = sc;
                    int consumed;
                    checkScroll:
                    {
                        // Bit 1 of scrollFlags turns on key scrolling. Direction code 4 scrolls
                        // the text up and code 2 scrolls it down.
                        if ((scrollFlags & 1) == 1)
                        {
                            if (isKeyBound(scrollKey, 262171))
                            {
                                scrollText(4);
                                consumed = 1;
                                break checkScroll;
                            }
                            if (isKeyBound(scrollKey, 262175))
                            {
                                scrollText(2);
                                consumed = 1;
                                break checkScroll;
                            }
                        }
                        // Bit 2 of scrollFlags turns on pointer dragging. A drag arms only when
                        // the press falls strictly inside the text box and does not land on the
                        // top or bottom hit areas.
                        if ((scrollFlags & 2) == 2 && isKeyBound(scrollKey, 97))
                        {
                            dragMoved = false;
                            dragScrolling = false;

                            if (pointerX > textBoxX && pointerY > textBoxY && pointerX < textBoxX + textBoxW && pointerY < textBoxY + textBoxH)
                            {
                                if (!isBottomHit() && !isTopHit())
                                {
                                    dragScrolling = true;
                                }
                                // These record the scroll position and the pointer Y where the
                                // drag began. Later drag steps work out their offset from these
                                // values.
                                dragStartScroll = scrollPixels;
                                dragStartY = pointerY;
                            }
                        }
                        // Reaching this line means no scroll key was consumed. A pointer press
                        // here falls through, even when it armed a drag, so the normal pointer
                        // handling still sees it.
                        consumed = 0;
                    }
                    if (consumed != 0)
                    {
                        continue;
                    }
                }

                // These flags are cleared before the callbacks run, so the checks below only see
                // what this event's callbacks set.
                pointerHandled = false;
                pointerDragged = false;

                if (isKeyBound(sc, 97))
                {
                    onPointerPressed();
                }
                else
                {
                    int pressedKey = sc;
                    // With key repeat disabled, onKeyPressed is not called and the repeat
                    // bookkeeping is not reset for this key.
                    if (!keyRepeatDisabled)
                    {
                        lastKey = pressedKey;
                        keyRepeatCount = 0;
                        keyPressTime = currentTime;
                        onKeyPressed(pressedKey);
                    }
                }

                // Menu and screen handling runs when the press handlers claimed nothing, or when
                // they targeted nothing (pointerTarget -1) and no drag happened.
                if (!pointerHandled || pointerTarget == -1 && !pointerDragged)
                {
                    if (!overlayMode)
                    {
                        int activeKey = sc;
                        if (!inputLocked)
                        {
                            if (listMode)
                            {
                                if (isKeyBound(activeKey, 327715))
                                {
                                    runAction(13, 1);
                                }
                                if (isKeyBound(activeKey, 131112))
                                {
                                    runAction(14, 1);
                                }
                                // The pre-decrement changes listIndex before the bound check, and
                                // a negative result is clamped to zero.
                                if (isKeyBound(activeKey, 262171) && --listIndex < 0)
                                {
                                    listIndex = 0;
                                }
                                // The check is against listSize - 1 after the increment, so
                                // listIndex stops at the last entry, listSize - 1. An empty list
                                // gives -1 here.
                                if (isKeyBound(activeKey, 262175) && ++listIndex >= listSize - 1)
                                {
                                    listIndex = listSize - 1;
                                }
                            }
                            else if (splashActive)
                            {
                                if (splashReady)
                                {
                                    int splashKey = activeKey;
                                    int stayOpen;
                                    // Splash code 666 closes on any key. Any other code closes
                                    // only on the confirm binding or a pointer press.
                                    if (splashCode != 666 && !isKeyBound(splashKey, 458768) && !isKeyBound(splashKey, 97))
                                    {
                                        stayOpen = 1;
                                    }
                                    else
                                    {
                                        // Setting pendingCommand to -1 before running it makes
                                        // sure no earlier command is carried out when the splash
                                        // is left.
                                        if (!actionPending)
                                        {
                                            pendingCommand = -1;
                                            runPendingCommand();
                                        }
                                        stayOpen = 0;
                                    }
                                    if (stayOpen == 0)
                                    {
                                        splashActive = false;
                                        switchScreen(1);
                                        setMenuLevel(1);
                                        refreshMenu();
                                        applyNextScreen();
                                    }
                                }
                            }
                            else
                            {
                                switch (screenState)
                                {
                                    case 0:
                                    case 5:
                                    {
                                        int step = 0;
                                        if (isKeyBound(activeKey, 262171))
                                        {
                                            step = -1;
                                        }
                                        if (isKeyBound(activeKey, 262175))
                                        {
                                            step = 1;
                                        }
                                        // The loop keeps stepping the selection in the same
                                        // direction, wrapping at both ends, until it reaches an
                                        // item whose flag in keyMap is zero. If every item has a
                                        // nonzero flag, the loop never ends.
                                        while (step != 0)
                                        {
                                            cursorMoved = true;
                                            cursorMoveTime = currentTime;
                                            if ((menuSelection += step) < 0)
                                            {
                                                menuSelection = menuItemCount - 1;
                                            }
                                            if (menuSelection >= menuItemCount)
                                            {
                                                menuSelection = 0;
                                            }
                                            int firstVisible;
                                            // scrollY is stored in 1/1024-pixel units. Dividing by
                                            // the row height and shifting right by 10 gives the
                                            // first visible row. For example, with a row height of
                                            // 40 and scrollY = 40960 (40 px), the result is row 1.
                                            int lastVisible = (firstVisible = scrollY / getRowHeight() >> 10) + visibleRows;
                                            if (menuSelection <= firstVisible)
                                            {
                                                // The view scrolls so that the selected row is at
                                                // the top, or at the bottom in the branch below,
                                                // which keeps it in view. The value is converted
                                                // back to the 1/1024 fixed-point unit.
                                                scrollY = menuSelection * getRowHeight() << 10;
                                            }
                                            if (menuSelection >= lastVisible)
                                            {
                                                scrollY = (menuSelection - visibleRows + 1) * getRowHeight() << 10;
                                            }
                                            short itemFlag;
                                            // Every menu item owns four shorts in keyMap, starting
                                            // at offset 2805. Word 2 is the flag tested here. For
                                            // example, item 3 reads keyMap[2805 + 12 + 2] =
                                            // keyMap[2819].
                                            if ((itemFlag = keyMap[2805 + ((menuItems[menuSelection] << 2) + 2)]) == 0)
                                            {
                                                step = 0;
                                            }
                                        }
                                        int selectedItem = menuItems[menuSelection];
                                        if (!isKeyBound(activeKey, 327715) && !isKeyBound(activeKey, 262194) && !isKeyBound(activeKey, 262198))
                                        {
                                            break;
                                        }
                                        // Action modes: 1 is confirm, 2 and 3 are the two
                                        // alternate bindings. The action always runs on the item
                                        // that is selected after any cursor movement above.
                                        int actionMode = 1;
                                        if (!isKeyBound(activeKey, 327715))
                                        {
                                            if (isKeyBound(activeKey, 262194))
                                            {
                                                actionMode = 2;
                                            }
                                            else if (isKeyBound(activeKey, 262198))
                                            {
                                                actionMode = 3;
                                            }
                                        }
                                        runAction(selectedItem, actionMode);
                                        break;
                                    }
                                    case 1:
                                    {
                                        // Only a fullscreen text dialog (type 6) at the top of the
                                        // menu stack takes over keys here. Every other case falls
                                        // through to the common back-key handling below.
                                        int fullscreenSlot = menuOpen && menuDepth >= 0 ? menuTypes[menuDepth] : 0;
                                        int dialogKey = activeKey;
                                        int consumed;
                                        if (fullscreenSlot == 6)
                                        {
                                            int dialogType = menuOpen && menuDepth >= 0 ? menuTypes[menuDepth] : 0;
                                            int actionKey = dialogKey;
                                            if (isKeyBound(dialogKey, 262175))
                                            {
                                                // Scrolling stops once the last line reaches the
                                                // top. Upward scrolling is allowed while any line or
                                                // pixel offset is left above.
                                                if (topLine < lineCount - 1)
                                                {
                                                    scrollText(2);
                                                }
                                            }
                                            else if (isKeyBound(actionKey, 262171))
                                            {
                                                if (topLine > 0 || scrollPixels > 0)
                                                {
                                                    scrollText(4);
                                                }
                                            }
                                            else if (isKeyBound(actionKey, 131112))
                                            {
                                                popMenu();
                                            }
                                            else if (isKeyBound(actionKey, 327715))
                                            {
                                                int confirmType = dialogType;
                                                // dialogType is always 6 inside this block, so
                                                // confirm always goes to acceptDialog.
                                                if (dialogType == 6)
                                                {
                                                    acceptDialog();
                                                }
                                                else
                                                {
                                                    acceptMenu();
                                                }
                                            }
                                            consumed = 1;
                                        }
                                        else
                                        {
                                            consumed = 0;
                                        }
                                        if (consumed != 0)
                                        {
                                            continue;
                                        }
                                        break;
                                    }
                                    case 2:
                                        if (menuDepth >= 0)
                                        {
                                            int menuType = menuTypes[menuDepth];
                                            int menuKey = activeKey;
                                            // While menuLocked is set, the per-type handlers are
                                            // skipped, but cursor-move tracking below still runs.
                                            if (!menuLocked)
                                            {
                                                switch (menuType)
                                                {
                                                    case 9:
                                                    {
                                                        int optionKey = menuKey;
                                                        if (isKeyBound(menuKey, 97))
                                                        {
                                                            int fireX = pointerX;
                                                            int firePointerY = pointerY;
                                                            if (hitsPlayerButton(fireX, firePointerY))
                                                            {
                                                                switchMode(false);
                                                            }
                                                            if (hitsSecondButton(fireX, firePointerY))
                                                            {
                                                                switchMode(true);
                                                            }
                                                        }
                                                        if (isKeyBound(optionKey, 262152))
                                                        {
                                                            switchMode(false);
                                                        }
                                                        if (isKeyBound(optionKey, 262156))
                                                        {
                                                            switchMode(true);
                                                        }
                                                        if (isKeyBound(optionKey, 131097))
                                                        {
                                                            popMenu();
                                                            setMenuCursor(0, true);
                                                        }
                                                        if (isKeyBound(optionKey, 262144))
                                                        {
                                                            scrollText(4);
                                                        }
                                                        if (isKeyBound(optionKey, 262148))
                                                        {
                                                            scrollText(2);
                                                        }
                                                        break;
                                                    }
                                                    case 10:
                                                        if (isKeyBound(menuKey, 131097))
                                                        {
                                                            popMenu();
                                                            setMenuCursor(0, true);
                                                        }
                                                        if (isKeyBound(menuKey, 262152))
                                                        {
                                                            cycleTrophyIndex(-1);
                                                        }
                                                        if (isKeyBound(menuKey, 262156))
                                                        {
                                                            cycleTrophyIndex(1);
                                                        }
                                                        if (isKeyBound(menuKey, 97))
                                                        {
                                                            int trophyX = pointerX;
                                                            int trophyY = pointerY;
                                                            if (hitsPlayerButton(trophyX, trophyY))
                                                            {
                                                                cycleTrophyIndex(-1);
                                                            }
                                                            if (hitsSecondButton(trophyX, trophyY))
                                                            {
                                                                cycleTrophyIndex(1);
                                                            }
                                                        }
                                                        break;
                                                    case 11:
                                                        if (isKeyBound(menuKey, 131097))
                                                        {
                                                            popMenu();
                                                            setMenuCursor(0, true);
                                                        }
                                                        break;
                                                    case 14:
                                                    {
                                                        int optionKey = menuKey;
                                                        if (isKeyBound(menuKey, 131097) && !menuLocked)
                                                        {
                                                            // The state is saved and then restored right away,
                                                            // before the menu is popped.
                                                            saveCurrentState();
                                                            restoreCurrentState();
                                                            popMenu();
                                                            break;
                                                        }
                                                        // Items 1001 to 1004 correspond to toggle flags 0 to
                                                        // 3.
                                                        if (getSelectedItemId() >= 1001 && getSelectedItemId() <= 1004)
                                                        {
                                                            int flagIndex = getSelectedItemId() - 1001;
                                                            if (isKeyBound(optionKey, 262152))
                                                            {
                                                                toggleFlags(false, flagIndex);
                                                            }
                                                            if (isKeyBound(optionKey, 262156))
                                                            {
                                                                toggleFlags(true, flagIndex);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        // State 2 always continues to the next event here, so the
                                        // common back-key handling below never runs for it.
                                        if (!isKeyBound(activeKey, 262171) && !isKeyBound(activeKey, 262175))
                                        {
                                            continue;
                                        }
                                        cursorMoved = true;
                                        cursorMoveTime = currentTime;
                                        continue;
                                    default:
                                        break;
                                }
                                // Back at menu depth 0 either resumes the game (action 10) or runs
                                // action 5, depending on whether resuming is possible. At deeper
                                // levels it goes up one level (action 12).
                                if (isKeyBound(activeKey, 131112))
                                {
                                    if (menuDepth == 0)
                                    {
                                        if (resumeAvailable)
                                        {
                                            runAction(10, 1);
                                        }
                                        else
                                        {
                                            runAction(5, 1);
                                        }
                                    }
                                    else
                                    {
                                        runAction(12, 1);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        int activeKey = sc;
                        // The dismiss binding closes any overlay, clears the pending command and
                        // goes back to the menu before any per-screen handling.
                        if (isKeyBound(sc, 131097))
                        {
                            closeOverlayScreen();
                            pendingCommand = -1;
                            returnToMenu();
                        }
                        else
                        {
                            switch (overlayScreen)
                            {
                                case 5:
                                {
                                    int introKey = activeKey;
                                    if (isKeyBound(activeKey, 458768))
                                    {
                                        finishIntro();
                                    }
                                    break;
                                }
                                case 6:
                                {
                                    int rewardKey = activeKey;
                                    if (countdownActive)
                                    {
                                        // During the countdown, any accepted key skips ahead. If
                                        // the pre-image phase (under 3000 ms) is still running, it
                                        // jumps to the image phase. Otherwise it moves
                                        // overlayStartTime 8000 ms back, which ends the countdown
                                        // shown in paint.
                                        if (!isKeyBound(rewardKey, 131095) && !isKeyBound(rewardKey, 458768) && !isKeyBound(rewardKey, 262152)
                                                && !isKeyBound(rewardKey, 262156))
                                        {
                                            break;
                                        }
                                        if (realTime - overlayStartTime <= 3000)
                                        {
                                            overlayStartTime = realTime - 3000;
                                            break;
                                        }
                                        overlayStartTime = realTime - 8000;
                                        break;
                                    }
                                    autoAdvance = false;
                                    if (!isKeyBound(rewardKey, 131095) && !isKeyBound(rewardKey, 458768) && !isKeyBound(rewardKey, 262152) && !isKeyBound(rewardKey, 262156))
                                    {
                                        break;
                                    }
                                    nextOverlayScreen = 7;
                                    break;
                                }
                                case 7:
                                {
                                    int choiceKey = activeKey;
                                    autoAdvance = false;
                                    int tappedRow;
                                    if (isKeyBound(choiceKey, 97) && (tappedRow = rowAtY(pointerY)) >= 0)
                                    {
                                        choiceIndex = tappedRow;
                                    }
                                    // Left and right leave the choice list and return to the
                                    // countdown screen (overlay 6).
                                    if (!isKeyBound(choiceKey, 262152) && !isKeyBound(choiceKey, 262156))
                                    {
                                        if (isKeyBound(choiceKey, 262144) && --choiceIndex < 0)
                                        {
                                            choiceIndex = 0;
                                        }
                                        if (isKeyBound(choiceKey, 262148))
                                        {
                                            // Down first pages through text that has not been
                                            // shown yet, with a page of viewHeight / 37 lines but
                                            // never more than what is left. The cursor only moves
                                            // once nothing is left. For example, viewHeight 185
                                            // with 12 lines left scrolls 5 lines.
                                            if (remainingLines > 0)
                                            {
                                                int pageLines = viewHeight / 37 <= remainingLines ? viewHeight / 37 : remainingLines;
                                                for (int line = 0; line < pageLines; line++)
                                                {
                                                    scrollText(2);
                                                }
                                                remainingLines -= pageLines;
                                                break;
                                            }
                                            // There are always exactly four choices, so
                                            // choiceIndex is clamped to 0..3.
                                            if (++choiceIndex >= 4)
                                            {
                                                choiceIndex = 3;
                                                break;
                                            }
                                        }
                                        updateChoiceScroll();
                                        if (isKeyBound(choiceKey, 458768))
                                        {
                                            selectChoice(choiceIndex);
                                        }
                                        break;
                                    }
                                    nextOverlayScreen = 6;
                                    countdownActive = true;
                                    break;
                                }
                                case 8:
                                    handleResultKey(activeKey);
                                    break;
                                case 9:
                                    handleSummaryKey(activeKey);
                                    break;
                                case 10:
                                {
                                    int messageKey = activeKey;
                                    if (isKeyBound(activeKey, 458768))
                                    {
                                        finishMessage();
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // A key handler above may queue a screen change in nextOverlayScreen.
                            // A negative value means no change.
                            if (nextOverlayScreen >= 0)
                            {
                                applyNextScreen();
                            }
                        }
                    }
                }
            }
            else if (keyState[sc])
            {
                keyState[sc] = false;
                pointerHandled = false;
                if (isKeyBound(sc, 97))
                {
                    onPointerReleased();
                }
                else
                {
                    onKeyReleased(sc);
                }
                // The release goes to the menu or overlay handling only when the release callbacks
                // claimed nothing or targeted nothing.
                if (!pointerHandled || pointerTarget == -1)
                {
                    if (!overlayMode)
                    {
                        handleKeyRelease(sc);
                    }
                    else
                    {
                        handleOverlayKeyRelease(sc);
                    }
                }
            }

        }

        // All buffered events have been handled, so the buffer is reset for the next frame.
        keyBufPos = 0;
    }

    // A binding below 65536 is one key code; a larger one packs a count (high 16 bits)
    // and an offset into keyMap (low 16 bits) listing several key codes.
    private static boolean isKeyDown(int act)
    {
        if (act < 65536)
        {
            // Key codes of 211 and above are out of range for keyState and read as not pressed.
            if (act < 211)
            {
                return keyState[act];
            }
        }
        else
        {
            for (int k = 0; k < act >> 16; k++)
            {
                short sc;
                // Packed entries in keyMap that are 211 or more are skipped, for the same range
                // reason.
                if ((sc = keyMap[(act & 0xffff) + k]) < 211 && keyState[sc])
                {
                    return true;
                }
            }
        }
        return false;
    }

    // Same binding encoding as isKeyDown.
    private static boolean isKeyBound(int actKey, int buttons)
    {
        // A plain binding matches a single exact key code. A packed binding matches if any of the
        // key codes it lists is equal.
        if (buttons < 65536)
        {
            return actKey == buttons;
        }

        int itemSpread = buttons >> 16;
        int size = buttons & 65535;
        for (int i = 0; i < itemSpread; i++)
        {
            if (keyMap[size + i] == actKey)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the frame dirty and then blocks in serviceRepaints until paint has run. paint ignores
     * calls when paintDirty is false.
     */
    private void requestRepaint()
    {
        paintFinished = false;
        paintDirty = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws either the loading screen, the game, or the current overlay. Nothing is drawn unless
     * requestRepaint set paintDirty, and paintFinished is set at the end so callers can see the
     * frame is complete.
     */
    public final void paint(Graphics g)
    {

        // keyMin is reset on every paint call, including calls that return early.
        keyMin = -1;
        if (!paintDirty)
        {
            return;
        }
        paintDirty = false;
        // graphics is kept in a static field so the shared drawing helpers can use it for this
        // frame only.
        DirectUtils.getDirectGraphics(g);
        graphics = g;

        // After a full repaint the clip is widened to the whole screen. The flag is cleared only
        // at the end of the overlay branch.
        if (fullRepaint)
        {
            setClipRect(0, 0, screenWidth, screenHeight);
        }
        highlightDrawn = false;

        if (loading)
        {
            if (showLoadingOverlay)
            {

                String expression = displayItems[18];
                // The loading text gets one to three dots, cycling as loadingDots counts up each
                // time the overlay is drawn.
                for (int i = 0; i < 1 + loadingDots % 3; i++)
                {
                    expression = new StringBuffer().append(expression).append(".").toString();
                }
                loadingDots++;

                int textWidth;
                // The box width is based on the text with three dots, so it does not change size
                // while the dots animate, plus a quarter of that width as padding. For example,
                // 120 px of text gives a box 150 px wide.
                int boxWidth = (textWidth = measureText(0, new StringBuffer().append(displayItems[18]).append("...").toString())) + (textWidth >> 2);
                int height = font.getHeight();
                int boxY = (screenHeight >> 1) - (height >> 1) - height;
                graphics.setColor(0);
                // The same black rectangle is drawn twice, the first offset one pixel left and two
                // pixels down, before the border is added.
                graphics.fillRect((screenWidth >> 1) - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(0);
                graphics.fillRect((screenWidth >> 1) - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(15396848);
                graphics.drawRect((screenWidth >> 1) - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawText(0, expression, (screenWidth >> 1) - (measureText(0, new StringBuffer().append(displayItems[18]).append("...").toString()) >> 1), screenHeight >> 1,
                        36);
                showLoadingOverlay = false;
            }
            else
            {

                setClipRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // currentTime >> 10 steps about once per 1024 time units, so 0 to 3 indicator
                // slots show in turn.
                int step = (currentTime >> 10) % 4;
                // Three slots 53 px apart are centred on the screen, starting 53 px left of the
                // middle. The fallback squares below use 52 px spacing instead.
                int cx = (screenWidth >> 1) - 53;

                if (imagesLoaded)
                {
                    drawImage(121, screenWidth >> 1, screenHeight >> 1, 3, 0);
                    drawText(7, displayItems[18], screenWidth >> 1, screenHeight >> 1, 33);
                    if (step > 0)
                    {
                        drawImage(0, cx, screenHeight >> 1, 17, 0);
                    }
                    cx += 53;
                    if (step > 1)
                    {
                        drawImage(0, cx, screenHeight >> 1, 17, 0);
                    }
                    cx += 53;
                    if (step > 2)
                    {
                        drawImage(0, cx, screenHeight >> 1, 17, 0);
                    }
                }
                else
                {
                    graphics.setColor(16711680);
                    if (step > 0)
                    {
                        graphics.fillRect(cx, screenHeight >> 1, 26, 26);
                    }
                    cx += 52;
                    if (step > 1)
                    {
                        graphics.fillRect(cx, screenHeight >> 1, 26, 26);
                    }
                    cx += 52;
                    if (step > 2)
                    {
                        graphics.fillRect(cx, screenHeight >> 1, 26, 26);
                    }
                }
            }
        }
        else if (!overlayMode)
        {
            drawGame();
        }
        else
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            int backgroundType;
            int backgroundImage;
            // Background type 0 uses image 1228. Every other value uses image 121.
            switch (backgroundType = backgroundTypes[backgroundIndex])
            {
                case 0:
                    backgroundImage = 1228;
                    break;
                case 1:
                    backgroundImage = 121;
                    break;
                default:
                    backgroundImage = 121;
                    break;
            }
            drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3, 0);
            graphics.setColor(16777215);
            switch (overlayScreen)
            {
                case 5:
                {
                    int x = screenWidth - 115;
                    int y = screenHeight - 60 - 126;
                    // Each player count also draws the slots of the smaller counts below it.
                    switch (playerCount)
                    {
                        case 1:
                            drawPlayerHeader();
                            break;
                        case 4:
                            drawPlayerSlot(3, x, y, 36);
                        case 3:
                            drawPlayerSlot(2, 0, y, 40);
                        case 2:
                            drawPlayerSlot(1, x, 0, 20);
                            drawPlayerSlot(0, 0, 0, 24);
                            break;
                        default:
                            break;
                    }

                    // layoutMode 3 shows the free message text. Every other mode shows a fixed
                    // display string, centred above the 60 px frame.
                    if (layoutMode == 3)
                    {
                        drawWhiteText(messageText, screenWidth >> 1, screenHeight >> 1);
                    }
                    else
                    {
                        drawWhiteText(displayItems[122], screenWidth >> 1, screenHeight - 60 >> 1);
                    }
                    drawFrame(4, 60);
                    break;
                }
                case 6:
                    if (countdownActive)
                    {
                        // The countdown overlay shows text for its first 3000 ms, then the reward
                        // image along with a seconds counter.
                        if (realTime - overlayStartTime < 3000)
                        {
                            // The panel is 88 px narrower than the screen, so 44 px is left on
                            // each side. Its height subtracts the header, footer and frame heights
                            // and the height of font 7.
                            drawPanel((screenWidth - (screenWidth - 88)) / 2, layoutMode == 3 ? 152 : 141, screenWidth - 88, screenHeight - 126 - 63 - 44 - getFontHeight(7));
                            drawTextLines(textSource, textLeft, textTop, scrollPixels >> 10);
                        }
                        else
                        {
                            int imageId;
                            // A negative rewardImage gives image id -1.
                            int imageWidth = getImageWidth(imageId = rewardImage >= 0 ? 1229 + rewardImage : -1);
                            int imageHeight = getImageHeight(imageId);
                            int centerY = (screenHeight - 37) / 2;
                            drawPanel((screenWidth >> 1) - imageWidth / 2 - 18, centerY - imageHeight / 2 - 18, imageWidth + 36, imageHeight + 36);
                            drawImage(imageId, (screenWidth >> 1) - imageWidth / 2, centerY - imageHeight / 2, 20, 0);
                            int elapsed = realTime - overlayStartTime - 3000;
                            // elapsed counts from the 3000 ms mark, so the counter shows 5 and
                            // drops to 1. For example, elapsed 0 shows 5 and elapsed 4500 shows 1.
                            drawText(7, new StringBuffer().append("").append(1 + (4999 - elapsed) / 1000).toString(), screenWidth >> 1,
                                    screenHeight - 12, 33);
                        }
                    }
                    else
                    {
                        drawPlayerHeader();
                        // panelY is 152 in layout 3 and 141 otherwise. The if below sets the same
                        // value again.
                        int panelY = layoutMode == 3 ? 152 : 141;
                        if (layoutMode == 3)
                        {
                            panelY = 152;
                        }
                        drawPanel((screenWidth - (screenWidth - 88)) / 2, panelY, screenWidth - 88, screenHeight - 126 - 63 - 44 - getFontHeight(7));
                        drawTextLines(textSource, textLeft, textTop, scrollPixels >> 10);
                        drawScrollArrows(topLine > 0 || scrollPixels > 0, topLine < lineCount - 1);
                        drawImage(4, screenWidth - (screenWidth - (screenWidth - 88)) / 2 / 2 + getArrowOffset(),
                                (layoutMode == 3 ? 152 : 141) + (screenHeight - 126 - 63 - 44 - getFontHeight(7)) / 2, 3, 0);
                        drawPanelFooter();
                    }
                    drawFrame(4, 60);
                    break;
                case 7:
                {
                    drawPlayerHeader();
                    int panelY = layoutMode == 3 ? 152 : 141;
                    if (layoutMode == 3)
                    {
                        panelY = 152;
                    }
                    drawPanel((screenWidth - (screenWidth - 88)) / 2, panelY, screenWidth - 88, screenHeight - 126 - 63 - 44 - getFontHeight(7));
                    drawTextLines(textSource, textLeft, textTop, scrollPixels >> 10);
                    drawScrollArrows(topLine > 0 || scrollPixels > 0, topLine < lineCount - 1);
                    drawImage(3, (screenWidth - (screenWidth - 88)) / 2 / 2 + getArrowOffset(), (layoutMode == 3 ? 152 : 141) + (screenHeight - 126 - 63 - 44 - getFontHeight(7)) / 2,
                            3, 0);
                    drawPanelFooter();
                    drawFrame(4, 60);
                    break;
                }
                case 8:
                    drawPlayerHeader();
                    if (showTextBox)
                    {
                        drawPanel(textBoxX, textBoxY, textBoxW, textBoxH);
                        drawTextLines(textSource, textLeft, textTop, scrollPixels >> 10);
                        drawScrollArrows(topLine > 0 || scrollPixels > 0, topLine < lineCount - 1);
                    }
                    else if (showPanelText)
                    {
                        drawPanel((screenWidth - (screenWidth - 88)) / 2, layoutMode == 3 ? 152 : 141, screenWidth - 88, screenHeight - 126 - 63 - 44 - getFontHeight(7));
                        drawTextLines(textSource, textLeft, textTop, scrollPixels >> 10);
                        drawScrollArrows(topLine > 0 || scrollPixels > 0, topLine < lineCount - 1);
                    }
                    else
                    {
                        if (!resultAlternate)
                        {
                            drawWhiteText(resultPositive ? displayItems[117] : displayItems[118], screenWidth >> 1, screenHeight >> 1);
                        }
                        else
                        {
                            drawWhiteText(displayItems[127], screenWidth >> 1, screenHeight >> 1);
                        }
                        // Half a second after the result appears, a positive result counts its
                        // bonus down by 3 per frame-delta unit and updates the entry text to
                        // match. The text shows value - bonusRemaining, so the full value is
                        // reached once the bonus gets to zero.
                        if (currentTime > overlayStartTime + 500 && resultPositive)
                        {
                            if (!bonusStarted)
                            {
                                bonusStarted = true;
                            }
                            // The bonus can go below zero during the decrement. It is clamped to
                            // zero only on the following frame.
                            if (bonusRemaining > 0)
                            {
                                bonusRemaining -= 3 * frameDelta;
                            }
                            else
                            {
                                bonusRemaining = 0;
                            }
                            scoreEntries[currentEntry].text = new StringBuffer().append("").append(scoreEntries[currentEntry].value - bonusRemaining).toString();
                        }
                        drawBonus(bonusType, bonusRemaining);
                    }
                    drawFrame(4, 60);
                    break;
                case 9:
                    drawGameScreen();
                    break;
                case 10:
                    drawPlayerHeader();
                    drawWhiteText(messageText, screenWidth >> 1, screenHeight >> 1);
                    drawFrame(4, 60);
                    break;
                default:
                    break;
            }
            fullRepaint = false;
        }

        // The layout cache is cleared after every painted frame, in every branch.
        resetLayoutCache();
        paintFinished = true;
    }

}
