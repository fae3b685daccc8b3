import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static int[] intValues;
    private static int counter;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] imageData = new byte[414074];
    private static byte[] imageWorkData = new byte[414074];
    private static Image[] images = new Image[1265];
    private static int imageCount;
    private static int loadStep = 0;
    private static int loadIndex = 0;
    private static boolean[] keyHeld;
    private static int canvasMode;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenOffset;
    private static Font defaultFont = Font.getFont(64, 1, 16);
    private static int pendingKey = -1;
    private static int lastKeyCode = -1;
    private static Graphics graphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int startTime;
    private static int currentTime;
    private static int lastFrameTime;
    private static int inputMode;
    private static int frameCount;
    private static boolean paused;
    private static int gameState;
    private static byte[] saveData;
    private static byte[] optionData;
    private static short[] layoutData;
    private static int[] layoutOffsets;
    private static boolean dirty;
    private static byte settingsByte;
    private static int pointerX;
    private static int pointerY;
    private static String[] strings = new String[2553];
    private static boolean initialized = false;
    private static boolean started;
    private static int[] eventQueue = new int[20];
    private static boolean running;
    private static boolean closing = false;
    private static boolean shown;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataReader;
    private static boolean exitRequested;
    private static int nextScreen;
    private static boolean hasSelection;
    private static int menuTop;
    private static int menuBottom;
    private static boolean handled;
    private static boolean activated;
    private static int fadeStep;
    private static int fadeTarget;
    private static int anchorX2;
    private static int anchorY2;
    private static int spriteCount;
    private static Sprite[] sprites;
    private static int[] drawOrder;
    private static int hoverSprite;
    private static int focusSprite;
    private static boolean frozen;
    private static int pressSprite;
    private static boolean controlsEnabled;
    private static boolean dragging3;
    private static boolean needsLayout;
    private static int pressX;
    private static int pressY;
    private static boolean pointerDown;
    private static int lastX;
    private static int lastY2;
    private static int heldSprite;
    private static boolean painted;
    private static int anchorX;
    private static int anchorY;
    private static int pendingWidth;
    private static int pendingHeight;
    private static int pendingFlags;
    private static int clipX2;
    private static int clipY2;
    private static int clipWidth;
    private static int clipHeight;
    private static boolean dragActive;
    private static boolean edgeScroll;
    private static int margin;
    private static int scrollDuration;
    private static int dragBaseX;
    private static int dragBaseY;
    private static int lastKey;
    private static int[] highScoreValues;
    private static String[] highScoreNames;
    private static int scrollPos;
    private static int scrollBase;
    private static int scrollLength;
    private static int flingStart;
    private static int flingTime;
    private static int scrollVelocity;
    private static int dragDelta2;
    private static int dialogMode;
    private static int returnState;
    private static String statusText;
    private static short[] lineBreaks = new short[400];
    private static short[] lineWidths = new short[80];
    private static short[] blockRuns = new short[400];
    private static int pageCount;
    private static int blockCount;
    private static int hitOrigin;
    private static int columnPos;
    private static int[] entryValues;
    private static String[] entryLabels;
    private static int bonusCount;
    private static int activePlayer;
    private static boolean bonusShown;
    private static int animX;
    private static int animY;
    private static PlayerSlot[] playerSlots;
    private static boolean loaded;

    /**
     * Hit test walks drawOrder from last to first, so the topmost drawn sprite wins. A sprite must
     * lie inside its own bounds and, unless fullClip is set, also inside the viewport clip;
     * returns -1 when nothing is hit.
     */
    private static int findSpriteAt(int px, int py)
    {
        for (int i = spriteCount - 1; i >= 0; i--)
        {
            int j = drawOrder[i];
            int k = sprites[j].width;
            int l = sprites[j].height;
            if (px >= getAbsoluteSpriteX(j) && py >= getAbsoluteSpriteY(j) &&
                px < getAbsoluteSpriteX(j) + k && py < getAbsoluteSpriteY(j) + l &&
                (px >= clipX2 && px < clipX2 + clipWidth && py >= clipY2 &&
                py < clipY2 + clipHeight && !sprites[j].fullClip ||
                sprites[j].fullClip))
            {
                return j;
            }
        }
        return -1;
    }

    /**
     * Takes a sprite id, not an index, and maps it through findSpriteIndexById before focusing. An
     * id of -1 clears focus first and then still goes through the id lookup.
     */
    private static void selectSprite(int i)
    {
        if (i == -1)
        {
            setActiveSprite(-1);
        }
        int j;
        if ((j = findSpriteIndexById(i)) != -1)
        {
            setActiveSprite(j);
        }
    }

    /**
     * Gives focus to sprite index eC, sending state 5 to the old focus and 4 to the new one, then
     * moves it to the front of the draw order. A request to clear focus (-1) is ignored unless
     * needsLayout is set.
     */
    private static void setActiveSprite(int eC)
    {
        if (eC == -1 && !needsLayout)
        {
            return;
        }
        if (focusSprite != eC)
        {
            int eB = focusSprite;
            focusSprite = eC;
            setSpriteState(eB, 5, false);
            setSpriteState(focusSprite, 4, false);
        }
        if (eC != -1)
        {
            int index = eC;
            for (int i = 0; i < spriteCount; i++)
            {
                if (drawOrder[i] == index)
                {
                    moveSpriteToFront(i);
                    return;
                }
            }
        }
    }

    /**
     * Repeated press events are dropped until a release clears pointerDown. While dragging3 is
     * set, no hit testing or state change happens.
     */
    private static void onPointerPressed()
    {
        if (pointerDown)
        {
            return;
        }
        pointerDown = true;
        if (dragging3)
        {
            return;
        }
        setActive(false);
        int px = pointerX;
        int py = pointerY;
        // Press position is kept in pressX/pressY as the origin for the 10-pixel drag threshold in
        // onPointerDragged.
        pressX = lastX = px;
        pressY = lastY2 = py;
        int hitSprite;
        // A press on a disabled sprite leaves focus and press state untouched.
        if ((hitSprite = findSpriteAt(px, py)) != -1 && !sprites[hitSprite].enabled)
        {
            return;
        }
        setActiveSprite(hitSprite);
        // pressSprite remembers what was under the finger at press time; drag tracking later only
        // runs when it is not -1.
        pressSprite = focusSprite;
        heldSprite = -1;
        setSpriteState(hitSprite, 2, false);
    }

    /**
     * Records state i (1-based, since stateTimes[i - 1] is written) with its timestamp. Disabled
     * sprites only accept state 7, and a frozen scene or negative index accepts nothing. State 1
     * is the activation that runs the sprite's action.
     */
    private static void setSpriteState(int eC, int i, boolean instant)
    {
        if (frozen || eC < 0)
        {
            return;
        }
        if (!sprites[eC].enabled && i != 7)
        {
            return;
        }
        handled = true;
        if (i == 1)
        {
            activated = true;
        }
        sprites[eC].state = i;
        sprites[eC].stateTime = currentTime;
        sprites[eC].stateTimes[i - 1] = currentTime;
        switch (i)
        {
        case 10:
        case 5:
        case 4:
        case 9:
            break;

        case 1:
            // Flag bit 1 marks a sprite whose activation triggers an action keyed by its id; the
            // lookup finds the first sprite carrying that id.
            if ((sprites[eC].flags & 1) != 0)
            {
                int j = sprites[eC].id;
                int k = -1;
                for (int m = 0; m < spriteCount; m++)
                {
                    if (sprites[m].id == j)
                    {
                        k = m;
                        break;
                    }
                }
                if (k < -1 || sprites[k].enabled)
                {
                    if (j == 0x10000000)
                    {
                        resetScene();
                        runAction(13, 1);
                    }
                    else if (j == 0x10000001)
                    {
                        resetScene();
                        runAction(14, 1);
                    }
                    else if (j == 0x10000002)
                    {
                        resetScene();
                        runAction(12, 1);
                    }
                    switch (j)
                    {
                    // Ids 2000 to 2007 come in pairs per player: activePlayer = (j - 2000) / 2, so
                    // 2004 and 2005 both give player 2. Even ids pass true to stepMenuItem and odd
                    // ids pass false.
                    case 2000: 
                    case 2001: 
                    case 2002: 
                    case 2003: 
                    case 2004: 
                    case 2005: 
                    case 2006: 
                    case 2007: 
                        activePlayer = (j - 2000) / 2;
                        selectSprite(1001 + activePlayer);
                        stepMenuItem(j % 2 == 0, activePlayer);
                        break;

                    case 1001: 
                    case 1002: 
                    case 1003: 
                    case 1004: 
                        // Input is held off with dragging3 while the modal text prompt runs, so
                        // pointer handlers return early. hasSelection is restored to true once the
                        // prompt ends.
                        boolean flag = false;
                        dragging3 = flag;
                        hasSelection = flag;
                        dragging3 = true;
                        activePlayer = j - 1001;
                        bonusShown = true;
                        String s = strings[59];
                        // An empty answer keeps the previous label.
                        if ((s = askText(s, entryLabels[activePlayer], 61, 8)).length() > 0 && activePlayer >= 0)
                        {
                            entryLabels[activePlayer] = s;
                            setSpriteLabel(j, s);
                        }
                        bonusShown = false;
                        resetInput();
                        boolean flag1 = true;
                        hasSelection = flag1;
                        flag1 = false;
                        dragging3 = flag1;
                        break;

                    // Copies entered names and values into the player slots, drops the saved game
                    // record, clears two save-data bytes and writes options before requesting
                    // exit. bonusCount must not exceed the length of playerSlots or entryLabels.
                    case 1000:
                        resetScene();
                        for (int l = 0; l < bonusCount; l++)
                        {
                            playerSlots[l].name = entryLabels[l];
                            playerSlots[l].score = entryValues[l];
                        }

                        saveSlotNames();
                        deleteRecord("savegame");
                        saveData[5] = 0;
                        saveData[6] = 0;
                        saveOptions();
                        loaded = false;
                        exitRequested = true;
                        break;

                    default:
                        break;
                    }
                }
            }
            break;

        default:
            return;
        }
    }

    /**
     * On release, a press that started and ended on the same focused sprite activates it (state
     * 1). Otherwise a still-pressed focus is cancelled with state 3 and focus is cleared. A held
     * (dragged) sprite is dropped instead.
     */
    private static void onPointerReleased()
    {
        if (!pointerDown)
        {
            return;
        }
        pointerDown = false;
        if (dragging3)
        {
            return;
        }
        if (dragActive)
        {
            dragActive = false;
        }
        int i = findSpriteAt(pointerX, pointerY);
        if (heldSprite == -1)
        {
            if (focusSprite == i)
            {
                setSpriteState(i, 1, false);
            }
            else
            {
                if (focusSprite != -1 && sprites[focusSprite].state == 2)
                {
                    int j = focusSprite;
                    setSpriteState(j, 3, false);
                }

                setActiveSprite(-1);
            }
        }
        else
        {
            releaseHeldSprite();
        }
        hoverSprite = -1;
    }

    private static void releaseHeldSprite()
    {
        if (heldSprite != -1)
        {
            int i = heldSprite;
            setSpriteState(i, 9, false);
            heldSprite = -1;
        }
    }

    /**
     * Pointer state is first resynced against key 97. A release or press event that was missed is
     * synthesized so the down flag matches the key.
     */
    private static void onPointerDragged()
    {
        if (pointerDown && !isKeyDown(97))
        {
            onPointerReleased();
        }
        if (!pointerDown && isKeyDown(97))
        {
            onPointerPressed();
        }
        if (dragging3)
        {
            return;
        }
        int px = pointerX;
        int py = pointerY;
        int i = findSpriteAt(px, py);
        int eB = hoverSprite;
        int l1 = px - pressX;
        int k1 = py - pressY;
        if (pointerDown && heldSprite == -1)
        {
            // Movement has to exceed 10 pixels on an axis before it counts as a drag. Example:
            // pressing at x=50 and moving to x=61 gives l1=11, which starts a horizontal drag.
            boolean flag = l1 < -10 || l1 > 10;
            boolean flag2 = k1 < -10 || k1 > 10;
            if (flag || flag2)
            {
                if (i != -1 && (flag && sprites[i].draggableX || flag2 && sprites[i].draggableY) && !dragActive)
                {
                    // Only the sprite that already holds focus can be picked up. Its state becomes
                    // 10 while held.
                    if (i == focusSprite)
                    {
                        heldSprite = i;
                        setSpriteState(i, 10, false);
                    }
                }
                // Content does not fit inside the viewport: drag the whole view
                else if (edgeScroll && !((anchorX2 + anchorY >= clipY2 && anchorY2 + anchorY < clipY2 + clipHeight) && (fadeStep + anchorX >= clipX2 && fadeTarget + anchorX < clipX2 + clipWidth)) && !dragActive)
                {
                    dragActive = true;
                    dragBaseX = pointerX;
                    dragBaseY = pointerY;
                    selectSprite(-1);
                }
            }
        }
        // When the finger slides onto a different sprite, focus follows it. The old focus gets
        // state 3 and the new one gets state 2.
        if (!dragActive && heldSprite == -1 && i != eB && pressSprite != -1)
        {
            if (pointerDown)
            {
                setActiveSprite(i);
                if (focusSprite != -1 && sprites[focusSprite].state != 3)
                {
                    int j = focusSprite;
                    setSpriteState(j, 3, false);
                }
                setSpriteState(i, 2, false);
            }
            else if (eB == focusSprite && pointerDown)
            {
                setSpriteState(eB, 3, false);
            }
        }
        lastX = px;
        lastY2 = py;
        hoverSprite = i;
    }

    /**
     * Draws at most once per frame because painted latches. Each sprite is clipped to the viewport
     * unless fullClip is set, and the caller's clip is restored at the end.
     */
    private static void paintSprites()
    {
        if (painted)
        {
            return;
        }
        painted = true;
        if (frozen)
        {
            return;
        }
        int x1 = clipX;
        int y1 = clipY;
        int w1 = clipW;
        int h1 = clipH;
        for (int i = 0; i < spriteCount; i++)
        {
            int j = drawOrder[i];
            int k = sprites[j].id;
            int l = getAbsoluteSpriteX(j);
            int i1 = getAbsoluteSpriteY(j);
            if (!sprites[j].visible)
            {
                continue;
            }
            if (!sprites[j].fullClip)
            {
                setClipRect(clipX2, clipY2, clipWidth, clipHeight);
            }
            else
            {
                setClipRect(0, 0, screenWidth, screenHeight);
            }
            switch (sprites[j].kind)
            {
            case 0:
                String label = sprites[j].label;
                boolean focused = focusSprite == j;
                switch (k)
                {
                case 1000: 
                    saveClip();
                    setClipRect(0, 0, screenWidth, screenHeight);
                    if (bonusCount > 1)
                    {
                        drawText(16389, strings[98], screenWidth >> 1, 11, 17);
                    }
                    else
                    {
                        drawText(16389, strings[97], screenWidth >> 1, 11, 17);
                    }
                    restoreClip();
                    int l2 = measureText(6, label) + 24;
                    i1 += 11;
                    if (focused)
                    {
                        drawFrame((screenWidth >> 1) - l2 / 2, i1 - 4, l2, 58);
                    }
                    else
                    {
                        drawFrameAlt((screenWidth >> 1) - l2 / 2, i1 - 4, l2, 58);
                    }
                    activePlayer = -1;
                    break;

                case 1001: 
                case 1002: 
                case 1003: 
                case 1004: 
                    if (focused)
                    {
                        activePlayer = k - 1001;
                    }
                    i1 += 10;
                    int style = focused ? 4 : 3;
                    int k2 = measureText(style, label);
                    // Right-aligns the label inside the column, but never further left than animX.
                    // The expression reduces to screenWidth - (screenWidth - 88) / 2 - 34 - k2.
                    // Example: with screenWidth 240 and k2 40, it gives 240 - 76 - 34 - 40 = 90.
                    int k3 = screenWidth - (screenWidth - (screenWidth - 88)) / 2 - 34 - k2;
                    if (k3 < animX)
                    {
                        k3 = animX;
                    }
                    clipRect(animX, 0, animY - animX, screenHeight);
                    drawText(style, label, k3, i1, 20);
                    restoreClip();
                    // These cases draw fully here, so continue skips the shared centred label
                    // below.
                    continue;

                case 2000: 
                case 2002: 
                case 2004: 
                case 2006: 
                    drawSprite(4, l + 23, i1 + 32, 20, 0);
                    continue;

                case 2001: 
                case 2003: 
                case 2005: 
                case 2007: 
                    drawSprite(3, l + 23, i1 + 32, 20, 0);
                    continue;

                default:
                    break;
                }
                drawText(focused ? 7 : 6, label, screenWidth >> 1, i1, 17);
                break;

            default:
                break;
            }
        }

        setClipRect(x1, y1, w1, h1);
    }

    /**
     * Current scroll offset, interpolated from the start value pendingWidth to target anchorX over
     * scrollDuration ms. The start time is stored in pendingFlags.
     */
    private static int getLeftOffset()
    {
        return interpolateValue(pendingWidth, anchorX, currentTime - pendingFlags, scrollDuration);
    }

    private static int getRightOffset()
    {
        return interpolateValue(pendingHeight, anchorY, currentTime - pendingFlags, scrollDuration);
    }

    /**
     * Keeps the content span fadeStep..fadeTarget, widened by margin on both sides, within the
     * viewport. Content narrower than the viewport is pinned one pixel in from an edge. Wider
     * content may not leave a gap at either edge. With controls disabled the current anchorX is
     * returned unchanged.
     */
    private static int clampX(int i)
    {
        if (!controlsEnabled)
        {
            return anchorX;
        }
        int j = fadeTarget - fadeStep + 2 * margin;
        boolean flag = fadeStep - margin + i > clipX2;
        boolean flag1 = fadeTarget + margin + i < clipX2 + clipWidth;
        if (j < clipWidth)
        {
            if (flag && !flag1)
            {
                i = (clipX2 + clipWidth) - margin - fadeTarget - 1;
            }
            if (!flag && flag1 || !flag)
            {
                i = clipX2 + margin - fadeStep + 1;
            }
        }
        else
        {
            if (flag && !flag1)
            {
                i = clipX2 + margin - fadeStep;
            }
            if (!flag && flag1)
            {
                i = (clipX2 + clipWidth) - margin - fadeTarget;
            }
        }
        return i;
    }

    /**
     * Vertical counterpart of clampX, using anchorX2..anchorY2 as the content span. It has no
     * controlsEnabled guard.
     */
    private static int clampY(int i)
    {
        int j = anchorY2 - anchorX2 + 2 * margin;
        boolean flag = anchorX2 - margin + i > clipY2;
        boolean flag1 = anchorY2 + margin + i < clipY2 + clipHeight;
        if (j < clipHeight)
        {
            if (flag && !flag1)
            {
                i = (clipY2 + clipHeight) - margin - anchorY2 - 1;
            }
            if (!flag && flag1 || !flag)
            {
                i = clipY2 + margin - anchorX2 + 1;
            }
        }
        else
        {
            if (flag && !flag1)
            {
                i = clipY2 + margin - anchorX2;
            }
            if (!flag && flag1)
            {
                i = (clipY2 + clipHeight) - margin - anchorY2;
            }
        }
        return i;
    }

    /**
     * x is ignored, so the viewport always starts at column 0.
     */
    private static void setViewport(int x, int y, int w, int h)
    {
        clipX2 = 0;
        clipY2 = y;
        clipWidth = w;
        clipHeight = h;
    }

    /**
     * Computes the smallest shift that brings the sprite plus margin into view. The left/top
     * checks run last, so they win when the sprite is larger than the viewport. The shift is
     * clamped, and a 400 ms animation starts from the current interpolated position.
     */
    private static void scrollToSprite(int eC)
    {
        int i = getSpriteX(eC) + anchorX;
        int j = getSpriteY(eC) + anchorY;
        int k = sprites[eC].width;
        int l = sprites[eC].height;
        int i1 = 0;
        int j1 = 0;
        if (i + k + margin > clipX2 + clipWidth)
        {
            i1 = (clipX2 + clipWidth) - i - k - margin;
        }
        if (j + l + margin > clipY2 + clipHeight)
        {
            j1 = (clipY2 + clipHeight) - j - l - margin;
        }
        if (i - margin < clipX2)
        {
            i1 = -i + clipX2 + margin;
        }
        if (j - margin < clipY2)
        {
            j1 = -j + clipY2 + margin;
        }
        i1 += anchorX;
        j1 += anchorY;
        int k1 = clampX(i1);
        int j2 = clampY(j1);
        if (k1 != anchorX || j2 != anchorY)
        {
            scrollDuration = 400;
            // The start point is sampled before anchorX/anchorY change, so a scroll already in
            // progress continues from where it is instead of jumping.
            pendingWidth = getLeftOffset();
            pendingHeight = getRightOffset();
            anchorX = k1;
            anchorY = j2;
            pendingFlags = currentTime;
        }
    }

    /**
     * Record name is "420" followed by the mode, for example "4201" for mode 1. A read error
     * leaves partly filled arrays yet still returns true. A missing record writes the defaults and
     * returns false.
     */
    private static boolean loadHighScores(int mode)
    {
        if (highScoreValues == null)
        {
            highScoreValues = new int[50];
            highScoreNames = new String[20];
        }

        lastKey = mode;
        // Layout is 50 ints followed by 20 UTF strings. saveHighScores must write the same order
        // and counts.
        byte[] data = readRecord((new StringBuffer()).append("420").append(lastKey).toString());
        if (data != null)
        {
            try
            {
                byteIn = new ByteArrayInputStream(data);
                dataReader = new DataInputStream(byteIn);
                for (int i = 0; i < highScoreValues.length; i++)
                {
                    highScoreValues[i] = dataReader.readInt();
                }

                for (int i = 0; i < highScoreNames.length; i++)
                {
                    highScoreNames[i] = dataReader.readUTF();
                }

                byteIn = null;
                dataReader = null;
            }
            catch (Exception ex) { }
            return true;
        }

        resetHighScores(mode);
        return false;
    }

    /**
     * Nothing is saved until a mode has been set through lastKey.
     */
    private static boolean saveHighScores()
    {
        if (0 > lastKey)
        {
            return false;
        }

        boolean ok = false;
        try
        {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);

            for (int i = 0; i < highScoreValues.length; i++)
            {
                dataOut.writeInt(highScoreValues[i]);
            }

            for (int i = 0; i < highScoreNames.length; i++)
            {
                dataOut.writeUTF(highScoreNames[i]);
            }

            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            ok = writeRecord((new StringBuffer()).append("420").append(lastKey).toString(), data);
        }
        catch (Exception ex) {}

        return ok;
    }

    /**
     * Ten rows: slots 0-9 hold scores descending by a mode-dependent step, 10-19 hold ranks 1-10,
     * and 30-39 hold a seconds timestamp. Names 0-9 are set to "---" and 10-19 to empty. Example:
     * mode 1, rank 3 gives 20000 - 6000 = 14000.
     */
    private static void resetHighScores(int mode)
    {
        if (highScoreValues == null)
        {
            highScoreValues = new int[50];
            highScoreNames = new String[20];
        }

        lastKey = mode;
        for (int i = 0; i < 10; i++)
        {
            highScoreValues[10 + i] = 1 + i;
            int rank = i;
            int j;
            switch (mode)
            {
            case 0:
                j = 10000 - 1000 * rank;
                break;

            case 1:
                j = 20000 - 2000 * rank;
                break;

            case 2:
            case 3:
                j = 40000 - 4000 * rank;
                break;

            default:
                j = 0;
                break;
            }
            highScoreValues[i] = j;
            highScoreValues[20 + i] = 0;
            highScoreNames[i] = "---";
            highScoreValues[40 + i] = 0;
            highScoreValues[30 + i] = (int)(System.currentTimeMillis() / 1000L);
            highScoreNames[10 + i] = "";
        }

        saveHighScores();
    }

    /**
     * Reloads only when the mode differs. Each row is rank and name, then score; the control
     * characters \024 and \025 act as field markers for the text renderer.
     */
    private static String getScoreText(int mode)
    {
        if (lastKey != mode)
        {
            loadHighScores(mode);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++)
        {
            sb.append('\024');
            sb.append(highScoreValues[10 + i]);
            sb.append(' ');
            sb.append(highScoreNames[i]);
            sb.append('\025');
            sb.append(highScoreValues[i]);
        }

        return sb.toString();
    }

    private static boolean isScrolling()
    {
        if (flingStart + scrollLength > currentTime)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static void startScroll(int i, int j)
    {
        scrollBase = scrollPos;
        flingStart = currentTime;
        flingTime = j;
        scrollLength = i;
        scrollVelocity = 0;
    }

    private static void addScrollMomentum(int i)
    {
        scrollVelocity += i;
        flingTime = 0;
    }

    /**
     * scrollPos is fixed-point with 10 fraction bits, so a line break value is compared after
     * shifting left by 10.
     */
    private static void clampScroll()
    {
        if (scrollPos < 0)
        {
            scrollPos = 0;
        } else
        if (pageCount > 0 && scrollPos > lineBreaks[pageCount - 1] << 10)
        {
            scrollPos = lineBreaks[pageCount - 1] << 10;
        }
    }

    private static void updateScroll()
    {
        if (statusText == null)
        {
            return;
        }
        if (flingStart + scrollLength > currentTime && scrollLength != 0)
        {
            // Eased scroll: quadratic ease-in/ease-out over the scroll duration
            int i = currentTime - flingStart;
            // Folds elapsed time around the midpoint half = scrollLength/2. Example: with
            // scrollLength 400 and elapsed 100, k=-100, i1=100, m=50, j1 = -(200 - 50) + 200 = 50,
            // so the position is a quarter of the distance toward a curve that ends at flingTime.
            // scrollLength must be at least 2 so the division by scrollLength >> 1 is safe.
            int k = i - (scrollLength >> 1);
            int l = k >= 0 ? k : -k;
            int i1 = (scrollLength >> 1) - l;
            int m = i1 * i1 / (scrollLength >> 1);
            int j1 = (scrollLength >> 1) - m;
            if (k < 0)
            {
                j1 = -j1;
            }
            j1 = j1 + (scrollLength >> 1);
            scrollPos = scrollBase + (j1 * flingTime) / scrollLength;
        }
        else
        {
            if (scrollVelocity != 0)
            {
                // Momentum is applied in fixed 10-unit time steps accumulated from inputMode, so
                // decay does not depend on frame rate. Each step keeps 920/1024 (about 90%) of the
                // velocity and stops below 10.
                for (dragDelta2 += inputMode; dragDelta2 > 10;)
                {
                    scrollBase = scrollPos += scrollVelocity;
                    scrollVelocity = (scrollVelocity * 920) >> 10;
                    if (scrollVelocity > -10 && scrollVelocity < 10)
                    {
                        scrollVelocity = 0;
                    }
                    clampScroll();
                    dragDelta2 -= 10;
                }

            }
            else
            {
                scrollPos = scrollBase + flingTime;
            }
            clampScroll();
            // Finds the page whose break range contains the current line. lineBreaks[pageCount]
            // must exist because j + 1 is read.
            for (int j = 0; j < pageCount; j++)
            {
                if (lineBreaks[j] > (scrollPos >> 10) || lineBreaks[j + 1] <= (scrollPos >> 10))
                {
                    continue;
                }
                columnPos = j;
                break;
            }

            return;
        }
    }

    private static void setMenuCursor(int cursor, boolean remember)
    {
        if (remember)
        {
            returnState = cursor;
        }
        dialogMode = cursor;
    }

    /**
     * Converts a screen coordinate to content space using hitOrigin and the integer scroll
     * position. blockRuns holds triples whose second and third entries are start and length.
     * Bounds are exclusive, and the result is the triple index.
     */
    private static int findHitArea(int xOrY)
    {
        int j = xOrY - (hitOrigin - (scrollPos >> 10));
        for (int k = 0; k < blockCount; k += 3)
        {
            short offset;
            int end = (offset = blockRuns[k + 1]) + blockRuns[k + 2];
            if (j > offset && j < end)
            {
                return k / 3;
            }
        }

        return -1;
    }

}
