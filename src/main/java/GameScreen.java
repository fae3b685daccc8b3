/*
 * Runs a full-screen MIDP game of timed four-answer questions on its own thread. run loads packed
 * data tables from the resource "i", then loops once per frame through updateTiming, processKeys,
 * the menu or game update, and a repaint that it waits for. Key and pointer callbacks on the UI
 * thread only queue codes, with the pointer as code 97, and processKeys drains them on the game
 * thread; every field is static and shared by both threads. Images are rebuilt at load time by
 * turning raw palette pixels into in-memory PNG files, and text is laid out into runs by
 * layoutText and drawn by drawText. Menus are a stack of table-driven screens; once a game starts,
 * updateState moves through modes 5 to 10 via nextPhase, and options, names, the saved game,
 * trophies and per-mode high scores persist in RecordStore records.
 */
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{

    /**
     * Number of high-score tables, one per difficulty 0 to 3. The reset behind menu row 7 loops
     * over this many modes, and each table is a separate record named "420" followed by the mode
     * number.
     */
    private static final int HIGH_SCORE_COUNT = 4;
    /**
     * Record-store names for the saved player names, the saved game and the ten trophy flags. The
     * options live in the record "ropt", and each score table in its own "420" record.
     */
    private static final String NAMESTORE = "names";
    private static final String SAVE_FILE = "savegame";
    private static final String TROPHIES_FILE = "trophies";
    /**
     * Application property holding a link. When it is absent or empty, setupScreen sets
     * dataShorts[2867], the visibility word of menu row 15 (2805 + 15 * 4 + 2), to 2, which hides
     * that row; row 15 is the row that opens the link through checkUpdateUrl.
     */
    private static final String APP_URL_PROP = "X-Mrg-GMG-URL";
    private static final int MAX_COLOR = 0xffffff;
    /**
     * Height in pixels of the bottom band in which taps count as soft-key presses; the left and
     * right soft keys are the 64-pixel-wide corners of this band.
     */
    private static final int SOFTKEY_HEIGHT = 60;
    /**
     * Glyph code of the full-screen background drawn centred behind the splash, the loading screen
     * and the menus.
     */
    private static final int SPLASHSCREEN_SPRITE = 121;
    /**
     * Splash timings in milliseconds: each slide-in phase lasts START_TIME before the image slides
     * out, and the last image stays ONIMAGE_TIME before the splash ends on its own.
     */
    private static final int START_TIME = 4000;
    private static final int ONIMAGE_TIME = 8000;
    /**
     * Slide speed at full distance, in 16.16 fixed point: 320 << 10 is 5 pixels, and
     * paintMenuScreen moves by speed times frameDelta / 2, so the image starts at 2.5 pixels per
     * millisecond.
     */
    private static final int MAX_ACCELERATION = 320 << 10;
    /**
     * Lazily built 256-entry CRC-32 table and the running CRC of the PNG chunk being written.
     */
    private static int[] crcTable;
    private static int crcValue;
    /**
     * pngLength is the write position in pngBuffer while a PNG is being built; pngSize is the
     * finished length handed to createImage.
     */
    private static int pngLength;
    private static int pngSize;
    /**
     * Four-byte PNG chunk type names written in front of each chunk body by writeChunk.
     */
    private static byte[] ihdrType = "IHDR".getBytes();
    private static byte[] plteType = "PLTE".getBytes();
    private static byte[] trnsType = "tRNS".getBytes();
    private static byte[] iendType = "IEND".getBytes();
    private static byte[] idatType = "IDAT".getBytes();
    /**
     * One palette per entry of resource "p", each a list of RGB565 colours. Entry 0 of each list
     * is never read from the stream and keeps the value 0.
     */
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    /**
     * Body of the chunk being written. Its 4096 bytes hold the largest body built here, a 5-byte
     * stored-block header plus 4087 data bytes, which is 4092.
     */
    private static byte[] chunkBuffer = new byte[4096];
    /**
     * Shared buffer: the PNG is built from offset 0 while the raw pixels being encoded are read
     * from its tail, at 414074 - len - 1, so the PNG written so far must stay short of the pixels
     * not yet read.
     */
    private static byte[] pngBuffer = new byte[414074];
    /**
     * Palette of the image being decoded; the value 255 means four bytes a pixel with alpha
     * instead of a palette index.
     */
    private static int currentPalette;
    /**
     * Set by copyTransposed, so that writePngTile swaps width and height in the image header.
     */
    private static boolean transposed;
    private static int sourceWidth;
    private static int sourceHeight;
    /**
     * Unchanged copy of the base image's pixels; each variant is built by copying from here back
     * into pngBuffer in a new order.
     */
    private static byte[] pixelBackup = new byte[414074];
    /**
     * pixelStart is where the raw pixels begin in pngBuffer; pixelCount is set by writePngTile as
     * pixelOffset minus pixelStart.
     */
    private static int pixelStart;
    /**
     * Decoded images by frame slot. A glyph set owns the slots from dataShorts[1428 + set] up to
     * dataShorts[1429 + set], and a glyph code's base frame is dataShorts[1440 + code].
     */
    private static Image[] frameImages = new Image[1265];
    /**
     * For each slot, the transform code of the variant image stored in the next slot, with 15
     * marking the end of one glyph's variant list.
     */
    private static int[] frameKinds = new int[1265];
    private static int pixelCount;
    /**
     * Start time, priority, length and loop count of the sound last started through playSoundAt,
     * used to decide whether a new sound may interrupt it; stopPlayer clears the first three.
     */
    private static int soundStartTick = 0;
    private static int soundPriority = 0;
    private static int soundLength = 0;
    private static int soundLoops = 1;
    private static boolean[] loadedFlags;
    /**
     * Sound id last started, or -1 when none is recorded; stopPlayer stops and closes the player
     * only while this is set.
     */
    private static int playingSound;
    /**
     * Raw sound files kept in memory, indexed by the page number dataShorts[2699 + sound].
     */
    private static byte[][] soundData;
    private static PlayerListener soundListener = new PlayerEventListener();
    private static Player player;
    private static VolumeControl volumeControl;
    private static boolean soundInitialized = false;
    /**
     * screenWidth and screenHeight are the size used for layout; canvasWidth is compared with
     * getWidth each frame to detect a change of canvas size.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int canvasWidth;
    private static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL,
        Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
        Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
        Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * drawText remembers the font id, frame and Graphics it last set, so setFont runs only when
     * one of them changes; paint resets cachedFontId so each paint sets its font again.
     */
    private static int cachedFontId = -1;
    private static int cachedFontFrame = -1;
    private static Graphics currentGraphics = null;
    /**
     * Copy of the clip last set through setClipRect, kept so saveClip, restoreClip and clipRect
     * can work with it without reading it back from Graphics.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * currentTime is a smoothed clock in milliseconds from timeBase, frameDelta the milliseconds
     * it moved this frame, and accumulatedTime a clock that moves only while the game screen runs.
     */
    private static int frameCount;
    private static int currentTime;
    private static int accumulatedTime;
    private static int frameDelta;
    /**
     * blinkPhase flips every 300 ms in updateTiming; cursorMoveTime is when it last flipped, and
     * cursor moves set both so the cursor shows at once.
     */
    private static boolean blinkPhase;
    private static int cursorMoveTime;
    private static boolean paused;
    private static int frameStartTime;
    private static int previousTime;
    private static int sampleCount;
    private static int averageDelta;
    private static int timeBase;
    /**
     * Timestamps of the last four frames, oldest first, used for the average frame step.
     */
    private static int[] frameTimes = new int[4];
    /**
     * The 7-byte options record "ropt": byte 0 is sound on, 1 the volume from 0 to 64, 3 the
     * endless-mode win count, 4 the bit mask of edited player names, and 5 and 6 are set by
     * saveGame when a game is saved.
     */
    private static byte[] saveData;
    /**
     * Tables read from resource "i" at start, 3894 bytes, 4217 shorts and 110 ints, indexed by
     * fixed offsets all through this class.
     */
    private static byte[] dataBytes;
    private static short[] dataShorts;
    private static int[] dataInts;
    /**
     * Set once run has loaded the tables and the first strings; updateFrame does nothing before
     * that.
     */
    private static boolean gameInitialized;
    private static boolean gameStarted;
    /**
     * Volume read from the options record at start; sound begins off, and accepting menu row 9
     * restores this volume, using 64 if it was 0.
     */
    private static byte defaultVolume;
    /**
     * When set, the next loading paint draws a text box with one to three dots instead of the full
     * loading screen.
     */
    private static boolean showLoadingOverlay;
    private static int loadingDots;
    /**
     * Last pointer position and the position of the last press; resetInput sets all four to -1 so
     * that no hit test matches.
     */
    private static int pointerX;
    private static int pointerY;
    private static int pressPointerX;
    private static int pressPointerY;
    /**
     * True for the processKeys pass that follows a pointer callback, and false on every other
     * pass.
     */
    private static boolean pointerEventThisPass;
    /**
     * Resource stream opened by openResource and closed by closeRecordStream; only one is open at
     * a time.
     */
    private static DataInputStream dataStream;
    /**
     * All text strings, loaded in banks by loadStrings and released by clearStrings.
     */
    private static String[] strings = new String[2553];
    private static boolean pointerEventPending = false;
    /**
     * lineDragging is true between a pointer drag and its release; lineDragOffset is press y minus
     * current y, positive when dragging up.
     */
    private static boolean lineDragging;
    private static int lineDragOffset;
    /**
     * Event queue filled on the UI thread: keyQueue holds key codes plus 50, eventPressed tells a
     * press from a release, and keyQueueSize is the count.
     */
    private static int[] keyQueue = new int[20];
    private static boolean[] keyState = new boolean[211];
    private static boolean[] eventPressed = new boolean[20];
    private static int keyQueueSize = 0;
    /**
     * Set by every queued event; run's repaint wait keeps yielding until one yield passes with no
     * new event.
     */
    private static boolean keyEventQueued;
    private static Graphics graphics;
    /**
     * paintDirty lets paint draw only the frames asked for by requestRepaint; paintFinished is
     * cleared by that request and set again when paint ends.
     */
    private static boolean paintDirty = false;
    private static boolean paintFinished;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataReader;
    /**
     * inGame is set once a game has been entered and stays set while the in-game menu shows;
     * gameRunning is true only while the game screen itself runs.
     */
    private static boolean inGame;
    private static boolean gameRunning;
    /**
     * Makes paint draw the loading view; it is set only for the duration of pauseGame.
     */
    private static boolean loadingRepaint;
    public static boolean isHidden;
    /**
     * repaintNeeded asks run to repaint at the end of the frame; clearBackground asks paint to
     * reset the clip to the full screen first.
     */
    private static boolean repaintNeeded;
    private static boolean clearBackground;
    /**
     * Host object that supplies application properties, platform requests, the exit call and the
     * Display used by askText.
     */
    private static AppHost engine;
    /**
     * The game thread; setting it to null makes run return at its next check.
     */
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastInputTime;
    /**
     * Monitor that keyPressed notifies and on which run waits while the menus are idle.
     */
    private static Object keyLock = new Object();
    /**
     * Set when paintMenuScreen draws a menu, which allows run's idle wait at the end of the frame.
     */
    private static boolean menuIdle;
    /**
     * Makes updateGameplay return false, which run takes as the signal to leave the menus and
     * enter the game.
     */
    private static boolean exitRequested;
    /**
     * splashActive while the splash runs; commandPending while a confirmation dialog is shown;
     * splashReady once the splash animation has been set up.
     */
    private static boolean splashActive;
    private static boolean commandPending;
    private static boolean splashReady;
    /**
     * Set once the main menu has first been built, so setupScreen's one-time work, such as
     * inserting row 15, runs only once.
     */
    private static boolean menuOpen;
    /**
     * Row waiting for confirmation, and the dialog text shown for it.
     */
    private static int confirmCommand;
    private static String dialogText;
    /**
     * Menu stack of at most six menu ids with the saved cursor of each level; menuItems lists the
     * visible rows of the top menu, at most nine.
     */
    private static int[] menuStack = new int[6];
    private static int[] menuCursors = new int[6];
    private static int[] menuItems = new int[9];
    private static int menuDepth;
    private static int selectedIndex;
    private static int menuItemCount;
    /**
     * Screen kind of the top menu, read from its record: 0 and 5 are lists, 1 a text page, 2 a
     * custom screen.
     */
    private static int currentScreen;
    private static int menuTitle;
    private static int topRow;
    private static int pendingMenu;
    private static int returnMenu;
    private static int dragLine;
    /**
     * visibleRows is how many rows fit; scrollY is the list scroll in 1/1024 pixel; savedScroll is
     * the scroll when a drag began.
     */
    private static int visibleRows;
    private static int scrollY;
    private static int savedScroll;
    private static boolean dragging;
    /**
     * flingVelocity is the list's glide step in 1/1024 pixel per 10 ms; flingTimer carries the
     * time left over between frames.
     */
    private static int flingVelocity;
    private static int flingTimer;
    /**
     * Page index moved by the up and down keys while a confirmation dialog is open.
     */
    private static int dialogPage;
    private static int dragStartLine;
    private static boolean keyNavEnabled;
    private static Panel[] panels;
    private static int lastSpriteId;
    private static int leftGap;
    private static int rightGap;
    private static int bottomGap;
    private static int topGap;
    private static int repeatKey;
    private static int keyRepeatCount;
    private static int keyPressTime;
    private static boolean pointerHandled;
    private static boolean activated;
    private static int layoutLeft;
    private static int layoutRight;
    private static int layoutTop;
    private static int layoutBottom;
    private static int spriteCount;
    /**
     * Up to 20 sprites of the player-setup scene; drawOrder lists their indexes from back to
     * front.
     */
    private static Sprite[] sprites;
    private static int[] drawOrder;
    private static boolean active;
    /**
     * hoverSprite is the sprite under the pointer last frame, focusSprite the focused one,
     * pressSprite the one focused at the last press; -1 means none.
     */
    private static int hoverSprite;
    private static int focusSprite;
    /**
     * While set, setSpriteState accepts no state changes and paintSprites draws nothing.
     */
    private static boolean frozen;
    private static int pressSprite;
    /**
     * controlsEnabled allows left and right focus moves and sideways clamping; flatMode makes
     * navigation compare only y positions.
     */
    private static boolean controlsEnabled;
    private static boolean flatMode;
    private static boolean moving;
    private static boolean dragging2;
    private static boolean inputLocked;
    /**
     * Lets setActiveSprite(-1) clear the focus; resetScene sets it.
     */
    private static boolean needsLayout;
    private static boolean edgeScroll;
    private static int pressX;
    private static int pressY;
    private static boolean pointerDown;
    private static int lastX;
    private static int lastY;
    private static int heldSprite;
    private static boolean painted;
    /**
     * Sprite-scene scroll: the eased offset moves from scrollFrom to scrollPos over scrollDuration
     * ms starting at scrollStartTime.
     */
    private static int scrollPosX;
    private static int scrollPosY;
    private static int scrollFromX;
    private static int scrollFromY;
    private static int scrollStartTime;
    /**
     * Viewport of the sprite scene, used for clipping, hit tests and clamping.
     */
    private static int boundsX;
    private static int boundsY;
    private static int boundsW;
    private static int boundsH;
    private static boolean scrolling;
    private static boolean dragActive;
    /**
     * Space kept free around the content when clamping and when scrolling to a sprite.
     */
    private static int margin;
    private static int scrollDuration;
    private static int dragBaseX;
    private static int dragBaseY;
    private static int scoreMode;
    /**
     * Cached score table of mode scoreMode. highScoreValues holds five columns of ten: score,
     * rank, a zero column, save time in seconds and a tie flag; highScoreNames holds the ten
     * names, then ten empty strings.
     */
    private static int[] highScoreValues;
    private static String[] highScoreNames;
    /**
     * scrollPos is the text scroll in 1/1024 pixel; scrollBase, flingDistance, flingStart and
     * flingDuration define an eased scroll, and scrollVelocity is momentum added by keys and
     * flicks.
     */
    private static int scrollPos;
    private static int scrollBase;
    private static int flingDuration;
    private static int flingStart;
    private static int flingDistance;
    private static int scrollVelocity;
    private static int momentumTime;
    /**
     * Bits for the text box: 1 key scrolling, 2 pointer dragging, 4 paging from the arrow hit
     * areas; -1 sets them all. returnState is the value remembered for when the game resumes.
     */
    private static int dialogMode;
    private static int savedDialogMode;
    private static int returnState;
    /**
     * Pointer drag over the text box: dragScrolling is armed by a press inside it, pointerMoved is
     * set once the drag passes 10 pixels, and dragStartScroll and dragAnchorY hold the start
     * values.
     */
    private static boolean dragScrolling;
    private static boolean pointerMoved;
    private static int dragStartScroll;
    private static int dragAnchorY;
    /**
     * touchDelta is the last frame's drag step, handed on as momentum at release; touchHeld is
     * true while a drag scroll is active.
     */
    private static int touchDelta;
    private static boolean touchHeld;
    /**
     * Text last laid out by layoutText; drawText cuts the strings of its runs from it.
     */
    private static String layoutString;
    /**
     * Filled by layoutText in the formats described above it; linePositions holds the y of each
     * line start, and the array sizes limit how much text one layout can take.
     */
    private static short[] textRuns = new short[2400];
    private static short[] linePositions = new short[400];
    private static short[] imageRuns = new short[80];
    private static short[] blockRuns = new short[400];
    private static int textRunCount;
    private static int imageRunCount;
    /**
     * lastPageLine is the first line of the last page; boxRunCount is the number of shorts in
     * blockRuns, three per framed block.
     */
    private static int lastPageLine;
    private static int boxRunCount;
    private static int linePositionCount;
    /**
     * pageHeight is the height the layout was made for, contentHeight the height of all its lines,
     * and contentWidth the widest line.
     */
    private static int pageHeight;
    private static int contentHeight;
    private static int layoutX;
    /**
     * Arguments of the last layout made with remember set, so that run can lay the text out again
     * when the game resumes.
     */
    private static int savedX;
    private static int linesPerPage;
    private static int pageCount;
    private static int maxLine;
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean messageCenter;
    /**
     * boxX to boxHeight is the framed text box, and textX and textY are where the text starts
     * inside it.
     */
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static int textY;
    private static int contentWidth;
    private static int textFont;
    /**
     * Line the scroll is on, found as the page whose line range holds scrollPos.
     */
    private static int currentLine;
    /**
     * Set when a layout completes; drawText draws nothing while it is false.
     */
    private static boolean layoutReady;
    /**
     * True while askText shows its TextBox; hideNotify then does not leave the game screen.
     */
    private static boolean inputOpen = false;
    private static Command exitCommand;
    private static Random random;
    /**
     * Round title shown by modes 5 and 10.
     */
    private static String caption;
    /**
     * Layout flags for the player slots, set by checkOverflow.
     */
    private static boolean namesOverflow;
    private static boolean compactHeight;
    private static boolean wideNames;
    private static boolean dragged;
    /**
     * True while mode 6 shows its intro text and picture countdown.
     */
    private static boolean introPlaying;
    /**
     * Answer slot 0 to 3 under the cursor in mode 7.
     */
    private static int selectedSlot;
    /**
     * Time at which the life-lost animation starts, 500 ms after a wrong answer in endless mode.
     */
    private static int lifeLostTime;
    /**
     * viewHeight is the height of the answer list; scrollRow counts the 37-pixel rows of the
     * selected answer hidden below it.
     */
    private static int viewHeight;
    private static int scrollRow;
    /**
     * Player indexes sorted by score for the ranking screen.
     */
    private static int[] sortOrder;
    private static String label;
    /**
     * Ranking rows after this index show their final score; the index moves up one row every 750
     * ms, so rows are revealed from the bottom up.
     */
    private static int lastRankIndex;
    /**
     * isPaused shows the pause banner before the endless-mode ranking; detailView, showingUnlock,
     * answerShown and resultEmpty pick what modes 8 and 9 show.
     */
    private static boolean isPaused;
    private static boolean detailView;
    private static boolean showingUnlock;
    private static int resultTimeLeft;
    private static boolean answerShown;
    private static boolean resultEmpty;
    /**
     * Bonus count-up in mode 8: bonusRemaining shrinks by 3 per millisecond and the player's shown
     * score climbs by the same amount.
     */
    private static boolean bonusStarted;
    private static int bonusRemaining;
    /**
     * Per player slot, the chosen entry of the default name list (0 to 20) and the current name.
     */
    private static int[] entryValues;
    private static String[] entryLabels;
    /**
     * Id of the focused row in the player-setup scene, 1000 for the start row or 1001 to 1004 for
     * a player row.
     */
    private static int focusedRowId;
    /**
     * difficulty 0 to 2 has a round limit and 3 is endless with lives; playerCount is 1 to 4;
     * activePlayer is the player whose turn it is.
     */
    private static int difficulty;
    private static int playerCount;
    private static int activePlayer;
    private static int roundNumber;
    private static int roundLimit;
    private static boolean isWin;
    private static boolean turnResolved;
    /**
     * Current question: its text, the four answer labels and the slot that holds the right one.
     */
    private static String questionText;
    private static String[] answerLabels;
    private static int correctSlot;
    /**
     * Time left to answer in milliseconds, counted down from 25000.
     */
    private static int timeLeft;
    /**
     * Trophy flags, and those unlocked but not yet shown to the player.
     */
    private static boolean[] trophyUnlocked;
    private static boolean[] pendingUnlocks;
    private static int selectedTrophy;
    /**
     * Bottom of the lowest player row drawn in the setup scene.
     */
    private static int rowsBottom;
    /**
     * Set on each menu frame by updateGameplay; mode 7 lays its answer list out again once when it
     * finds it set.
     */
    private static boolean scrolled;
    /**
     * True while the name TextBox is shown.
     */
    private static boolean namePromptOpen;
    /**
     * Horizontal span into which the player names are clipped.
     */
    private static int nameFieldLeft;
    private static int nameFieldRight;
    /**
     * Splash animation: animFrame is the glyph shown, animPos its x offset in 16.16, and animState
     * 0 while sliding in, 1 while sliding out, 2 when finished and 666 when skipped.
     */
    private static int animFrame;
    private static int animPos;
    private static int animState;
    private static int animBaseY;
    private static int splashPhaseStart;
    private static int animSpeed;
    private static boolean introMusicStarted;
    /**
     * Four player records with name, score, score text, lives, streak, wins and icon.
     */
    private static MenuEntry[] menuEntries;
    /**
     * Makes updateState return false, which ends the game.
     */
    private static boolean busy;
    /**
     * Positions of the header arrows, recorded by drawHeader for hitsLeftArrow and hitsRightArrow.
     */
    private static int leftArrowX;
    private static int leftArrowY;
    private static int rightArrowX;
    private static int rightArrowY;
    /**
     * gameMode is the running mode 5 to 10; nextPhase the mode queued by input, -1 for none;
     * modeStartTime when the current mode began.
     */
    private static int gameMode;
    private static int nextPhase;
    private static int modeStartTime;
    /**
     * Set when a saved game has been loaded, so resetGameState keeps its scores and round.
     */
    private static boolean loaded;
    /**
     * Index into backgroundOrder, which holds the two backgrounds in random order; -1 before the
     * first one.
     */
    private static int backgroundIndex;
    private static int[] backgroundOrder;
    private static int lastUpdateTime;
    /**
     * Answers given since the last reset; reaching 50 unlocks trophy 6.
     */
    private static int turnCount;
    /**
     * Background sound now playing and the time at which nextBackgroundSound should move on.
     */
    private static int currentSound;
    private static int soundEndTime;
    /**
     * Clip saved by saveClip and restored by restoreClip.
     */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    /**
     * Entry of the current question, an index into the 485-entry order.
     */
    private static int currentCode;
    /**
     * randomOrder is a shuffled list of the 485 entries, used from the end down through
     * orderPosition.
     */
    private static int[] randomOrder;
    private static int orderPosition;
    /**
     * Text banks (recentQueue) and picture banks (pictureQueue) loaded, oldest first, -1 for an
     * empty place.
     */
    private static int[] recentQueue;
    private static int pictureIndex;
    private static int[] pictureQueue;
    /**
     * Picture index per entry from 339 on, read from resource "b0".
     */
    private static byte[] pictureMap;
    /**
     * randomSeed drives nextOrderRandom; lastSeed is the seed the current order was shuffled from,
     * written by saveGame.
     */
    private static int randomSeed;
    private static int lastSeed;


    // Updates the running CRC-32 over the given bytes.
    private static void updateCrc(byte[] data, int length)
    {
        // The table is the reflected CRC-32 table built on first use from polynomial 0xedb88320.
        // Callers must start crcValue at -1 and invert the result, as writeChunk does.
        if (crcTable == null)
        {
            crcTable = new int[0x100];
            for (int i = 0; i < 256; i++)
            {
                int crc = i;
                for (int k = 0; k < 8; k++)
                    if ((crc & 1) != 0)
                        crc = 0xedb88320 ^ crc >>> 1;
                else crc >>>= 1;
                crcTable[i] = crc;
            }
        }
        for (int i = 0; i < length; i++)
            crcValue = crcTable[(crcValue ^ data[i]) & 0xff] ^ crcValue >>> 8;
    }

    /**
     * Stores value big-endian at offset in chunkBuffer; 300 becomes 00 00 01 2C.
     */
    private static void putInt(int offset, int value)
    {
        chunkBuffer[offset] = (byte)(value >> 24);
        chunkBuffer[offset + 1] = (byte)(value >>> 16);
        chunkBuffer[offset + 2] = (byte)(value >>> 8);
        chunkBuffer[offset + 3] = (byte)value;
    }

    /**
     * Appends the first length bytes of src to pngBuffer and advances pngLength.
     */
    private static void appendBytes(byte[] src, int length)
    {
        for (int i = 0; i < length; i++)
            pngBuffer[pngLength++] = src[i];
    }

    /**
     * Big-endian append, the byte order PNG uses for lengths and CRCs.
     */
    private static void appendInt(int value)
    {
        pngBuffer[pngLength++] = (byte)(value >> 24);
        pngBuffer[pngLength++] = (byte)(value >>> 16);
        pngBuffer[pngLength++] = (byte)(value >>> 8);
        pngBuffer[pngLength++] = (byte)value;
    }

    // Writes one PNG chunk (length, type, data from chunkBuffer, CRC).
    private static void writeChunk(byte[] type, int length)
    {
        // The CRC covers the type and body but not the length field, as PNG requires.
        crcValue = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkBuffer, length);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, length);
        appendInt(~crcValue);
    }

    // Builds an indexed PNG with uncompressed deflate blocks from the pixels starting at pixelOffset;
    // palette id 255 builds a truecolour PNG with alpha from four bytes a pixel instead.
    private static int writePngTile(int pixelOffset)
    {
        pngLength = 0;
        // Writes the fixed eight-byte signature that starts every PNG file.
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // After a transposed copy (transposed true), the stored width and height swap roles, so
        // the image header uses sourceHeight as its width.
        int tileWidth = transposed ? sourceHeight : sourceWidth;
        int tileHeight = transposed ? sourceWidth : sourceHeight;
        int palette = currentPalette;
        putInt(0, tileWidth);
        putInt(4, tileHeight);
        // IHDR settings: 8-bit depth, colour type 3 (indexed) or 6 (RGBA), deflate compression,
        // adaptive filtering, and no interlace.
        chunkBuffer[8] = 8;
        chunkBuffer[9] = (byte) (palette == 255 ? 6 : 3);
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(ihdrType, 13);
        if (palette != 255)
        {
            // RGB565 colours are widened to 8 bits by repeating the high bits in the low bits: red
            // 31 gives (31 << 3) + (31 >> 2) = 255 and green 63 gives (63 << 2) + (63 >> 4) = 255,
            // so full intensity stays full.
            for (int i = 1; i < palettes[palette].length; i++)
            {
                short col;
                int r = (col = palettes[palette][i]) >> 11 & 0x1f;
                chunkBuffer[i * 3] = (byte)((r << 3) + (r >> 2));
                int g = col >> 5 & 0x3f;
                chunkBuffer[i * 3 + 1] = (byte)((g << 2) + (g >> 4));
                int b = col & 0x1f;
                chunkBuffer[i * 3 + 2] = (byte)((b << 3) + (b >> 2));
            }
            writeChunk(plteType, palettes[palette].length * 3 + 3);
            // A one-byte tRNS gives palette index 0 its alpha. That byte is chunkBuffer[0], still
            // the top byte of the width written by putInt, which is 0 because widths are read as
            // unsigned shorts, so index 0 is fully transparent.
            writeChunk(trnsType, 1);
        }
        // Called from readGlyphSet with pixelOffset equal to pixelStart, so pixelCount is 0 there
        // and the variant copies start at the first pixel.
        pixelCount = pixelOffset - pixelStart;
        // The two-byte zlib stream header goes out as its own IDAT chunk; the stored deflate
        // blocks follow in later IDAT chunks, which a PNG decoder reads as one stream.
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(idatType, 2);
        int adlerA = 1;
        int adlerB = 0;
        // Each row is one filter byte plus its pixel bytes: an indexed row 10 pixels wide is 11
        // bytes and an RGBA row 10 wide is 41; remaining counts the whole filtered image.
        int rowBytes = (palette == 255 ? tileWidth << 2 : tileWidth) + 1;
        int remaining = rowBytes * tileHeight;
        int streamPos = 0;
        do
        {
            // Each stored block carries at most 4087 bytes, so the 5-byte header plus the data,
            // 4092 bytes, fits in chunkBuffer.
            int blockLen = remaining > 4087 ? 4087 : remaining;
            remaining -= blockLen;
            for (int i = 0; i < blockLen; i++)
            {
                int pixelByte = 0;
                // Every row starts with a PNG filter-type byte. Position 0 of each rowBytes-long
                // row writes 0 (filter "None") and does not consume a pixel byte; the other
                // positions copy the next source byte.
                if (streamPos % rowBytes != 0)
                {
                    pixelByte = pngBuffer[pixelOffset];
                    pixelOffset++;
                }
                streamPos++;
                // Block data goes after the 5 header bytes, which are filled once the block length
                // is known.
                chunkBuffer[i + 5] = (byte)pixelByte;
                if (pixelByte < 0)
                    pixelByte += 256;
                adlerA += pixelByte;
                adlerB += adlerA;
                // Reducing both sums modulo 65521 on every byte keeps them well inside int range.
                // These are the Adler-32 running values, starting from adlerA = 1 and adlerB = 0.
                adlerA %= 65521;
                adlerB %= 65521;
            }

            // Byte 1 marks the final block; both values leave the block-type bits at 0, which
            // means a stored, uncompressed block.
            if (remaining == 0)
                chunkBuffer[0] = 1;
            else chunkBuffer[0] = 0;
            // A stored block header is LEN in little-endian order, followed by its one's
            // complement NLEN. For blockLen = 4087 that gives LEN = F7 0F and NLEN = 08 F0.
            chunkBuffer[1] = (byte)blockLen;
            chunkBuffer[2] = (byte)(blockLen >>> 8);
            chunkBuffer[3] = (byte)(65535 - blockLen);
            chunkBuffer[4] = (byte)((65535 - blockLen) >>> 8);
            writeChunk(idatType, blockLen + 5);
        } while (remaining > 0);
        // The Adler-32 trailer is stored big-endian, with adlerB in the high half and adlerA in the low
        // half, and it ends the zlib stream in a final 4-byte IDAT.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(idatType, 4);
        writeChunk(iendType, 0);
        pngSize = pngLength;
        // Returns the offset just past the last pixel byte read.
        return pixelOffset;
    }

    private static Image createImage(byte[] imageData, int imageOffset, int length)
    {
        // Decodes the PNG from the start of the given buffer.
        return Image.createImage(imageData, 0, length);
    }

    // Copies the saved pixels back, mirrored horizontally and/or vertically.
    private static void copyMirrored(boolean mirrorH, boolean mirrorV)
    {
        // Example for a 3-by-2 image mirrored only horizontally: writing starts at row 0, column 2
        // and steps -1; after a row the offset sits one before that row's start, and rowAdjust 6
        // (twice the width) moves it to row 1, column 2.
        transposed = false;
        int step = 1;
        int rowAdjust = 0;
        int destOffset = pixelStart + pixelCount;
        int sourceOffset = pixelCount;

        if (mirrorH)
        {
            step = -1;
            destOffset += sourceWidth - 1;
            if (!mirrorV)
                rowAdjust = sourceWidth << 1;
        }
        // Mirrored only vertically, writing starts on the last row and rowAdjust of minus twice
        // the width takes it back up one row; with both mirrors writing starts at the last pixel
        // and runs backwards with no adjustment.
        if (mirrorV)
        {
            destOffset += sourceWidth * (sourceHeight - 1);
            if (!mirrorH)
                rowAdjust = -sourceWidth << 1;
        }
        // The source is always read in row order from pixelBackup; only the destination order
        // changes.
        for (int i = 0; i < sourceHeight; i++)
        {
            for (int j = 0; j < sourceWidth; j++)
            {
                pngBuffer[destOffset] = pixelBackup[sourceOffset];
                destOffset += step;
                sourceOffset++;
            }
            destOffset += rowAdjust;
        }
    }

    // Copies the saved pixels back transposed, optionally mirrored.
    private static void copyTransposed(boolean mirrorH, boolean mirrorV)
    {
        // The output is sourceHeight wide, so with no mirror source pixel (r, c) goes to c *
        // sourceHeight + r: each step moves down one output row, and rowAdjust 1 - W * H returns
        // to the top of the next output column. A 3-by-2 source fills offsets 0, 2, 4 from row 0
        // and 1, 3, 5 from row 1.
        transposed = true;
        int step = sourceHeight;
        int rowAdjust = 1 - (sourceWidth * sourceHeight);
        int destOffset = pixelStart + pixelCount;
        int sourceOffset = pixelCount;

        if (mirrorH && mirrorV)
        {
            // With both mirrors, pixel (r, c) goes to (W - 1 - c) * H + (H - 1 - r), starting at
            // the last offset and running backwards.
            step = -sourceHeight;
            rowAdjust = sourceHeight * sourceWidth - 1;
            destOffset += sourceWidth * sourceHeight - 1;
        }
        else if (mirrorH)
        {
            // Mirrored horizontally, pixel (r, c) goes to c * H + (H - 1 - r), filling the output
            // columns from the right.
            rowAdjust = 0 - (sourceHeight * sourceWidth) - 1;
            destOffset += sourceHeight - 1;
        }
        else if (mirrorV)
        {
            // Mirrored vertically, pixel (r, c) goes to (W - 1 - c) * H + r, filling each output
            // column from the bottom.
            rowAdjust = sourceHeight * sourceWidth + 1;
            step = -sourceHeight;
            destOffset += sourceHeight * (sourceWidth - 1);
        }
        for (int i = 0; i < sourceHeight; i++)
        {
            for (int j = 0; j < sourceWidth; j++)
            {
                pngBuffer[destOffset] = pixelBackup[sourceOffset];
                destOffset += step;
                sourceOffset++;
            }
            destOffset += rowAdjust;
        }
    }

    private static int findVariantFrame(int glyphCode, int variantCode)
    {
        // variantCode 0 returns the base frame. Otherwise the scan walks frameKinds from the base
        // slot; a slot holding the wanted code means the image in the next slot, so index is
        // advanced before the return. If no code matches, the scan stops on the 15 terminator and
        // that slot is returned.
        int index = dataShorts[glyphCode + 1440];
        if (variantCode != 0)
        {
            int kind;
            while ((kind = frameKinds[index]) != 15)
            {
                index++;
                if (kind == variantCode)
                    return index;
            }
        }
        return index;
    }

    private static int getImageHeight(int glyphCode)
    {
        // Size of the untransformed base image; drawImageGlyph swaps the two for transposing
        // variants.
        int frameIndex = findVariantFrame(glyphCode, 0);
        return frameImages[frameIndex].getHeight();
    }

    private static int getImageWidth(int glyphCode)
    {
        int frameIndex = findVariantFrame(glyphCode, 0);
        return frameImages[frameIndex].getWidth();
    }

    private static void loadGlyphSet(int glyphCode)
    {
        // Loads one glyph set from resource "g" plus the set number, unless its first slot already
        // holds an image; decoding errors are swallowed and leave the remaining slots null.
        int frameStart = dataShorts[glyphCode + 1428];
        // The palette resource is loaded once, on first use. An exception leaves palettesLoaded false, so
        // the load is tried again on the next call.
        if (!palettesLoaded)
        {
            try
            {
                openResource("p", 0L);
                int paletteCount = dataStream.readByte();
                if (paletteCount < 0)
                    paletteCount += 256;
                palettes = new short[paletteCount][];
                for (int i = 0; i < paletteCount; i++)
                {
                    int len = dataStream.readByte();
                    if (len < 0)
                        len += 256;
                    palettes[i] = new short[len];
                    for (int j = 1; j < len; j++)
                        palettes[i][j] = dataStream.readShort();
                }
                palettesLoaded = true;
            }
            catch(Exception ex) { }
        }
        if (frameImages[frameStart] != null)
            return;
        try
        {
            openResource(new StringBuffer().append("g").append(glyphCode).toString(), 0L);
            // Each readGlyphSet call decodes one base image with its variants and returns the next
            // free slot; updateFrame lets the loading screen repaint between images.
            for (; frameStart < dataShorts[1428 + (glyphCode + 1)]; frameStart = readGlyphSet(frameStart))
                updateFrame(2, frameStart);
            closeRecordStream();
        }
        catch(Exception ex) { }
    }

    private static void releaseGlyphImages(int glyphCode)
    {
        // Clears every image slot in this glyph set's range, so that loadGlyphSet loads it again
        // the next time it is needed.
        for (int j = dataShorts[glyphCode + 1428]; j < dataShorts[1428 + (glyphCode + 1)]; j++)
            frameImages[j] = null;
    }

    private static int readGlyphSet(int frameStart)
    {
        // Image record: unsigned short width, unsigned short height, palette byte, then one byte a
        // pixel (four for palette 255), then a byte whose low nibble counts the variants, then one
        // transform code per variant.
        try
        {
            sourceWidth = dataStream.readUnsignedShort();
            sourceHeight = dataStream.readUnsignedShort();
            currentPalette = dataStream.readUnsignedByte();
            int len = currentPalette == 255 ? sourceWidth << 2 : sourceWidth;
            len *= sourceHeight;
            int pixelOffset;
            // The pixels are read into the tail of pngBuffer; a 20-by-10 indexed image has len 200
            // and starts at 414074 - 201 = 413873.
            readFully(pixelOffset = 414074 - len - 1, len, pngBuffer);
            transposed = false;
            pixelStart = pixelOffset;
            for (int t = 0; t < len; t++)
                pixelBackup[t] = pngBuffer[t + pixelOffset];
            writePngTile(pixelOffset);
            frameImages[frameStart] = createImage(pngBuffer, 0, pngSize);
            int variantCount;
            // Low nibble holds the number of transformed variants that follow.
            if ((variantCount = dataStream.readByte() & 0xf) > 0)
            {
                int[] mods = new int[variantCount];
                for (int i = 0; i < variantCount; i++)
                    mods[i] = dataStream.readByte();

                for (int i = 0; i < variantCount; i++)
                {
                    int mod = mods[i];
                    // Each variant restarts from the untransformed pixels saved in pixelBackup.
                    for (int t = 0; t < pixelCount; t++)
                        pngBuffer[t + pixelStart] = pixelBackup[t];

                    // The transform codes are the ones drawImageGlyph takes; codes 1, 3, 6 and 7
                    // transpose the image and so swap its width and height.
                    switch (mod)
                    {
                        default:
                            break;
                        case 1:
                            copyTransposed(true, false);
                            break;
                        case 2:
                            copyMirrored(true, true);
                            break;
                        case 4:
                            copyMirrored(true, false);
                            break;
                        case 5:
                            copyMirrored(false, true);
                            break;
                        case 3:
                            copyTransposed(false, true);
                            break;
                        case 6:
                            copyTransposed(false, false);
                            break;
                        case 7:
                            copyTransposed(true, true);
                            break;
                    }
                    writePngTile(pixelStart);
                    // Variants are stored right after the base image, and frameKinds records the
                    // transform code for each one. A final 15 marks the end of the list, and
                    // findVariantFrame searches by those codes.
                    frameImages[frameStart + 1] = createImage(pngBuffer, 0, pngSize);
                    frameKinds[frameStart] = mods[i];
                    frameStart++;
                }

                frameKinds[frameStart] = 15;
            }
        }
        catch(Exception ex) { }
        // Returns the slot after the 15 terminator, or the slot after the base image when there
        // were no variants: a base at b with two variants uses b to b + 2 and returns b + 3.
        return frameStart + 1;
    }

    private static void drawImageGlyph(int glyphCode, int posX, int posY, int anchor, int variantCode)
    {
        // The image is always drawn with anchor 0, top-left, after the anchor is applied by hand:
        // anchor 3 puts a 40-by-20 image at (100, 50) with its top-left at (80, 40).
        int areaW = getImageWidth(glyphCode);
        int areaH = getImageHeight(glyphCode);
        if (variantCode == 1 || variantCode == 3 || variantCode == 6 || variantCode == 7)
        {
            int temp = areaW;
            areaW = areaH;
            areaH = temp;
        }
        int x = posX - anchorOffsetX(anchor, areaW);
        int y = posY - anchorOffsetY(anchor, areaH);
        int frameIndex = findVariantFrame(glyphCode, variantCode);
        graphics.drawImage(frameImages[frameIndex], x, y, 0);
    }

    private static void setVolume(int level)
    {
        if (player != null)
        {
            // Level 0 to 64 maps to 0 to 100 percent: 64 * 100 >> 6 = 100 and 32 gives 50. The <<
            // 8 >> 8 pair keeps only the low 24 bits, with sign, before the clamp.
            int vol = level * 100 >> 6 << 8 >> 8;
            if (vol > 100)
                vol = 100;
            else if (vol < 0)
                vol = 0;
            // The control is fetched from the current player each time, since a new player is made
            // for every sound.
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(vol);
        }
    }

    private static void playSoundData(int soundIndex, String contentType, int loopCount)
    {
        // Replaces any playing sound with a new Player for an in-memory file; any failure leaves
        // no sound playing and is not reported.
        stopPlayer();
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), contentType);
            player.prefetch();
            player.addPlayerListener(soundListener);
            setVolume(saveData[1]);
            // A count of 1 keeps the player's default single play; 0 becomes -1, which a media
            // Player takes as looping until stopped.
            if (loopCount != 1)
            {
                if (loopCount == 0)
                    loopCount = -1;
                player.setLoopCount(loopCount);
            }
            player.start();
        }
        catch(Exception ex) { }
    }

    private static void playSoundAt(int soundId, int priority, int loops)
    {
        // The sound's type byte picks how it is played: 1, 3, 9, 15 and 16 are files passed with a
        // MIME type, and 11 is a tone sequence for ToneControl. Type 0, or sound switched off in
        // saveData[0], plays nothing.
        byte soundType = dataBytes[soundId + 3875];
        if (saveData[0] == 0 || soundType == 0)
            return;
        // A running sound (within its length times its loop count; loops of 0 or less until it is
        // stopped) of a priority above the new sound's would block it. Every sound here has
        // priority 128, so a new sound always takes over from the one before.
        if (128 < soundPriority && (soundLoops <= 0 || currentTime < soundStartTick + soundLoops * soundLength))
            return;
        stopPlayer();
        // Index of the sound's bytes in soundData.
        short soundDataIndex = dataShorts[soundId + 2699];
        switch (soundType)
        {

            case 1:
                playSoundData(soundDataIndex, "audio/midi", 1);
                break;

            case 3:
                playSoundData(soundDataIndex, "audio/x-wav", 1);
                break;

            case 9:
                playSoundData(soundDataIndex, "audio/mpeg", 1);
                break;


            case 11:
                {
                    stopPlayer();
                    try
                    {
                        player = Manager.createPlayer("device://tone");
                        player.realize();
                        ((ToneControl)player.getControl("ToneControl")).setSequence(soundData[soundDataIndex]);
                        setVolume(saveData[1]);
                        player.start();
                    }
                    catch(Exception ex) { }
                }
                break;

            case 15:
                playSoundData(soundDataIndex, "audio/aac", 1);
                break;

            case 16:
                playSoundData(soundDataIndex, "audio/mp4", 1);
                break;
        }
        // Records the sound for stopPlayer and the interrupt check, taking its length from
        // dataInts[72 + id].
        playingSound = soundId;
        soundStartTick = currentTime;
        soundPriority = 128;
        soundLength = dataInts[soundId + 72];
        soundLoops = 1;
    }

    private static void stopSoundByIndex(int soundId)
    {
        // Stops only when the given sound is the one last started, so stopping an old background
        // track does not cut a later effect.
        if (soundId == playingSound)
        {
            stopPlayer();
        }
    }

    private static void stopPlayer()
    {
        // The bookkeeping is always cleared, but the player is stopped and closed only when a
        // sound is recorded and sound was set up; errors from stopping are ignored.
        soundStartTick = 0;
        soundPriority = 0;
        soundLength = 0;
        if (playingSound != -1 && soundInitialized)
        {
            try
            {
                player.stop();
                player.close();
            }
            catch(Exception ex) { }
            player = null;
            playingSound = -1;
        }
    }

    private static int anchorOffsetX(int anchor, int size)
    {
        // How far x must move left so the anchor point lands on x: half the size for HCENTER (1),
        // the whole size for RIGHT (8), else 0.
        if ((anchor & 1) != 0)
            return size >> 1;
        if ((anchor & 8) != 0)
            return size;
        return 0;
    }

    private static int anchorOffsetY(int anchor, int size)
    {
        // How far y must move up: half the size for VCENTER (2), the whole size for BOTTOM (0x20),
        // else 0.
        if ((anchor & 2) != 0)
            return size >> 1;
        if ((anchor & 0x20) != 0)
            return size;
        return 0;
    }



	/**
	 * The low 7 flag bits are the font id, 0x2000 upper-cases the text and 0x4000 lower-cases it;
	 * 16389 is 0x4000 | 5, font 5 in lower case. Ids 0, 1, 2 and 16 are system fonts; ids 3 and
	 * above are bitmap fonts.
	 */
	private static void drawText(int flags, String text, int x, int y, int anchor) {
		if (text == null)
			text = "";
		if ((flags & 0x2000) != 0)
			text = text.toUpperCase();
		if ((flags & 0x4000) != 0)
			text = text.toLowerCase();
		// Font ids 3 and above are bitmap fonts drawn from dataBytes, which have no anchor support,
		// so the anchor is applied by shifting x and y by hand.
		if ((flags & 0x7f) >= 3) {
			x -= anchorOffsetX(anchor, measureText(flags, text));
			y -= anchorOffsetY(anchor, getFontHeight(flags));
		}
		Graphics g = graphics;
		int fontId = flags & 0x7f;
		// only switch the font when the target, frame or font changed
		if (currentGraphics != g || cachedFontFrame != frameCount
				|| cachedFontId != fontId) {
			currentGraphics = g;
			cachedFontFrame = frameCount;
			cachedFontId = fontId;
			g.setFont(getFont(fontId));
		}
		if ((flags & 0x7f) >= 3) {
			// bitmap font: draw glyph by glyph
			int xCursor = x;
			int ci = 0;
			while (ci < text.length()) {
				// The glyph index in the font's character list picks an entry in the glyph-code
				// table at 2927, offset by the font's base dataShorts[2921 + font - 3]; an entry
				// of 0 has no image, such as a space, but its advance still applies.
				int glyphIndex = indexOfChar(fontId, text.charAt(ci));
				int glyphCode;
				if ((glyphCode = dataShorts[2927
						+ (dataShorts[2921 + (fontId - 3)] + glyphIndex)]) > 0) {
					// Per-glyph x and y offsets come from dataBytes; glyphs are always drawn with
					// anchor 20 (top-left) after that adjustment.
					drawImageGlyph(glyphCode - 1, xCursor
							+ dataBytes[1290
									+ (dataShorts[66 + (fontId - 3)] + glyphIndex)], y
							+ dataBytes[2580
									+ (dataShorts[72 + (fontId - 3)] + glyphIndex)], 20, 0);
				}
				// Advance width of the glyph, from the byte table starting at dataShorts[60 + font
				// - 3].
				xCursor += dataBytes[0 + (dataShorts[60 + (fontId - 3)] + glyphIndex)];
				ci++;
			}
		} else {
			graphics.drawString(text, x, y, anchor);
		}
	}

	/**
	 * Applies the same case flags as drawText so that widths match what is drawn; bitmap fonts sum
	 * their glyph advances, and system fonts ask the Font.
	 */
	private static int measureText(int flags, String text) {
		if ((flags & 0x2000) != 0) {
			text = text.toUpperCase();
		}
		if ((flags & 0x4000) != 0) {
			text = text.toLowerCase();
		}
		if ((flags & 0x7f) >= 3) {
			int fontIdx = flags & 0x7f;
			int width = 0;
			for (int ci = 0; ci < text.length(); ++ci) {
				int glyphIndex = indexOfChar(fontIdx,
						text.charAt(ci));
				width += dataBytes[0 + (dataShorts[60 + (fontIdx - 3)] + glyphIndex)];
			}
			return width;
		} else {
			return getFont(flags).stringWidth(text);
		}
	}

	/**
	 * Only ids 0, 1, 2 and 16 map to a Font of their own; any other id gives the default font,
	 * which is what MIDP makes of setFont(null) and which the host needs spelled out.
	 */
	private static Font getFont(int flags) {
		switch (flags & 0x7f) {
		case 0:
			return defaultFont;
		case 1:
			return titleFont;
		case 2:
			return boldFont;
		case 16:
			return smallFont;
		default:
			return Font.getDefaultFont();
		}
	}

	/**
	 * Bitmap fonts read their height from dataBytes[3870 + font - 3]; an unknown system font id
	 * gives -1.
	 */
	private static int getFontHeight(int flags) {
		int fontId;
		if ((fontId = flags & 0x7f) >= 3) {
			return dataBytes[3870 + (fontId - 3)];
		}
		switch (fontId) {
		case 0:
			return defaultFont.getHeight();
		case 1:
			return titleFont.getHeight();
		case 2:
			return boldFont.getHeight();
		case 16:
			return smallFont.getHeight();
		default:
			return -1;
		}
	}

	/**
	 * Sets the clip and records it, so that saveClip, restoreClip and clipRect see the current
	 * value.
	 */
	private static void setClipRect(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipW = width;
		clipH = height;
		graphics.setClip(clipX, clipY, clipW, clipH);
	}

	private static void resetTiming() {
		// Starts a new timing series: the frame count and averaging restart and currentTime jumps
		// to real time, so the first frames after a reset do not average across the gap.
		frameCount = 0;
		sampleCount = 0;
		frameDelta = 0;
		accumulatedTime = 0;
		paused = false;
		// Times are taken relative to timeBase and truncated to int, so all timing arithmetic
		// uses differences rather than absolute values.
		currentTime = (int) System.currentTimeMillis() - timeBase;
		for (int i = 0; i < 4; ++i)
			frameTimes[i] = 0;
		blinkPhase = true;
		cursorMoveTime = 0;
	}

	private static void updateTiming() {
		frameCount++;
		previousTime = currentTime;
		int delta = (frameStartTime = (int) System.currentTimeMillis() - timeBase)
				- previousTime;
		for (int i = 0; i < 3; ++i) {
			frameTimes[i] = frameTimes[i + 1];
		}
		frameTimes[3] = frameStartTime;
		if (sampleCount < 4) {
			sampleCount++;
		}
		if (sampleCount > 1) {
			// frameTimes keeps the last four timestamps; the average step spans the oldest valid
			// one. With samples 100, 130, 170, 200 and sampleCount 4: (200 - 100) / 3 = 33.
			averageDelta = (frameStartTime - frameTimes[4 - sampleCount])
					/ (sampleCount - 1);
		} else {
			averageDelta = 0;
		}
		// advance by the average step and pull a quarter of the way towards real time
		frameDelta = currentTime;
		currentTime += averageDelta;
		currentTime = currentTime + ((frameStartTime - currentTime) >> 2);
		// Example: with currentTime 1000, an average step of 33 and real time 1100, currentTime
		// becomes 1033 + (67 >> 2) = 1049 and frameDelta is 49.
		frameDelta = currentTime - frameDelta;
		// A real gap of more than a second between frames counts as a 10 ms frame, so timers do
		// not leap forward.
		if (delta < -1000 || delta > 1000) {
			frameDelta = 10;
		}
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		// Only game time counts here; mode 6 times its intro with accumulatedTime, so time spent
		// in the menus does not use up the intro.
		if (gameRunning) {
			accumulatedTime += frameDelta;
		}
		// blinkPhase flips at most once a frame, and only when 300 ms have passed since the last
		// flip or cursor move.
		if (currentTime - cursorMoveTime > 300) {
			blinkPhase = !blinkPhase;
			cursorMoveTime = currentTime;
		}
	}

	private static void saveOptions() {
		// Writes the seven option bytes to the "ropt" store as record 1.
		writeRecord("ropt", saveData);
	}

	private static void setViewport(int width, int height) {
		// Adopts a new canvas size and lays out the text of the current screen again, so its line
		// breaks and box sizes fit the new width.
		canvasWidth = width;
		screenWidth = width;
		screenHeight = height;
		clearBackground = true;
		if (inGame) {
			if (gameMode == 6) {
				if (introPlaying && currentTime - modeStartTime < 3000)
					drawIntroText();
				else
					drawTitleText();
			} else if (gameMode == 7) {
				drawHelpText();
				rebuildScrollList();
			} else if (gameMode == 8) {
				if (showingUnlock)
					drawTrophyInfo();
				else
					drawCorrectAnswer();
			} else if (gameMode == 5)
				checkOverflow();
			else if (gameMode == 9) {
				if (detailView)
					drawMessage(126);
				else
					drawHighScores();
			}
		} else {
			switch (menuOpen && menuDepth >= 0 ? menuStack[menuDepth]
					: 0) {
			case 10:
				cycleTrophyIndex(0);
				break;
			case 9:
				drawHighScoreTable();
				break;
			case 11:
				drawMessage(109);
				break;
			}
		}
		// refreshMenu resets dialogMode through setMenuCursor(0, false), so the text-box mode is
		// kept across it.
		int keptDialogMode = dialogMode;
		if (!gameRunning)
			refreshMenu();
		dialogMode = keptDialogMode;
		// A confirmation dialog open during the resize is laid out again: commandPending is
		// cleared so that openCommand accepts the same row once more.
		if (commandPending) {
			commandPending = false;
			openCommand(confirmCommand);
		}
	}

	private static void updateFrame(int stage, int progress) {
		// Progress hook for the loaders: once the tables are loaded it advances the clock and, at
		// most every 200 ms, repaints the loading screen through pauseGame.
		if (!gameInitialized)
			return;
		updateTiming();
		if (currentTime - lastUpdateTime > 200) {
			pauseGame();
			lastUpdateTime = currentTime;
		}
		clearBackground = true;
	}

	private static void restart() {
		// Makes pauseGame's repaint draw the loading box; layoutText calls this during long
		// layouts.
		showLoadingOverlay = true;
		pauseGame();
	}

	/**
	 * A pending transition is answered with a synthetic key derived from dataShorts[35], unless a
	 * command is already pending.
	 */
	public final void hideNotify() {
		if (splashActive && !commandPending) {
			instance.keyPressed(dataShorts[35] - 50);
		}
		clearBackground = true;
		stopPlayer();
		if (gameRunning && !inputOpen) {
			restartGame();
		}
		isHidden = true;
	}

	public final void showNotify() {
		// On return to the screen, menu music restarts with sound 4; in a game, clearing
		// currentSound makes updateState pick the next track. Input held while hidden is dropped.
		if (gameStarted) {
			if (!inGame) {
				stopPlayer();
				startSound(4);
			} else {
				currentSound = -1;
			}
		}
		resetInput();
		clearBackground = true;
		repaintNeeded = true;
		// The same synthetic confirm key as in hideNotify, ending the splash once the screen is
		// shown again.
		if (splashActive && !commandPending) {
			instance.keyPressed(dataShorts[35] - 50);
		}
		isHidden = false;
	}

	private static boolean inSoftKeyZone() {
		// True for a pointer in the right soft-key corner: the bottom 60 pixels and the right 64.
		return pointerY > screenHeight - 1 - SOFTKEY_HEIGHT
				&& pointerX > screenWidth - 64;
	}

	private static byte[] readRecord(String recordName) {
		// Returns record 1 of the named store, or null when the store does not exist or cannot be
		// read; the store is closed in every case.
		RecordStore store = null;
		byte[] data = null;
		try {
			store = RecordStore.openRecordStore(recordName, false);
			data = store.getRecord(1);
		} catch (Exception ex) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return data;
	}

	private static boolean writeRecord(String recordName, byte[] data) {
		// Creates the store when needed; the first write adds record 1 and later writes replace
		// it. Returns false when any step fails.
		RecordStore store = null;
		boolean ok = true;
		try {
			store = RecordStore.openRecordStore(recordName, true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
			ok = false;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return ok;
	}

	private static void deleteRecord(String recordName) {
		// Deletes a whole store; a store that does not exist is ignored.
		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception ex) {
		}
	}

	private static void closeRecordStream() {
		// Despite its name, closes the resource stream opened by openResource.
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception ex) {
			}
			dataStream = null;
		}
	}

	private static void openResource(String name, long length) {
		// Opens "/" + name from the application's resources and skips length bytes into it; skip
		// may skip less than asked, so it loops. Any earlier stream is closed first, and any error
		// leaves dataStream null.
		try {
			updateFrame(4, (int) length);
			closeRecordStream();
			DataInputStream stream = new DataInputStream(instance.getClass()
					.getResourceAsStream("/" + name));
			while (length > 0L) {
				length -= stream.skip(length);
			}
			dataStream = stream;
		} catch (Exception ex) {
		}
	}

	private static void readFully(int offset, int count, byte[] buffer)
			throws IOException {
		// Loops because a stream read may return fewer bytes than asked.
		while (count > 0) {
			int read = dataStream.read(buffer, offset, count);
			offset += read;
			count -= read;
		}
	}

	private static byte[] readBlock(int blockId, int blockIndex, int blockSize,
			byte[] buffer) {
		byte[] block = new byte[146];
		try {
			openResource("b" + 0, 0L);
			readFully(0, 146, block);
			closeRecordStream();
		} catch (Exception ex) {
		}
		return block;
	}

	private static void clearStrings(int index) {
		// String bank index owns strings[dataShorts[1374 + index]] up to but not including
		// strings[dataShorts[1375 + index]]; clearing them lets loadStrings read the bank again.
		int idx = dataShorts[index + 1374];
		while (idx < dataShorts[index + 1374 + 1]) {
			strings[idx++] = null;
		}
	}

	private static void loadStrings(int index) {
		// A bank counts as loaded when its first string is non-null; otherwise its strings are
		// read as UTF strings from resource "l", starting dataInts[index] bytes in.
		if (strings[dataShorts[index + 1374]] != null)
			return;
		try {
			openResource("l", dataInts[index + 0]);
			for (int idx = dataShorts[index + 1374]; idx < dataShorts[index
					+ 1374 + 1]; ++idx) {
				strings[idx] = dataStream.readUTF();
			}
			closeRecordStream();
		} catch (Exception ex) {
		}
	}

	private static String replacePlaceholder(String text, String replacement,
			int index) {
		// Only the first "%index" is replaced: "Round %1" with "3" and index 1 gives "Round 3".
		// Text without the placeholder comes back unchanged.
		String placeholder = "%" + index;
		int pos;
		if ((pos = text.indexOf(placeholder)) == -1)
			return text;
		return text.substring(0, pos) + replacement
				+ text.substring(pos + placeholder.length(), text.length());
	}

	private static String formatMessage(String text, String[] args) {
		// args[0] fills %1, args[1] fills %2, and so on, one occurrence each.
		for (int i = 0; i < args.length; ++i)
			text = replacePlaceholder(text, args[i],
					i + 1);
		return text;
	}

	public final void pointerDragged(int x, int y) {
		// Runs on the UI thread and only records the position, which the game thread reads on its
		// next frame.
		lineDragging = true;
		lineDragOffset = pressPointerY - y;
		pointerX = x;
		pointerY = y;
		pointerEventPending = true;
	}

	public final void pointerPressed(int x, int y) {
		// A press inside the screen is queued as key 47, stored as 97, so isKeyBound(key, 97) and
		// isKeyDown(97) mean the pointer throughout this class.
		pointerX = x;
		pointerY = y;
		pressPointerX = x;
		pressPointerY = y;
		pointerEventPending = true;
		lineDragOffset = 0;
		if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0
				&& pointerY < screenHeight) {
			keyPressed(47);
		}
	}

	public final void pointerReleased(int x, int y) {
		// The matching release is queued as a key-47 release, which clears keyState[97].
		pointerX = x;
		pointerY = y;
		pointerEventPending = true;
		lineDragging = false;
		lineDragOffset = 0;
		if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0
				&& pointerY < screenHeight) {
			keyReleased(47);
		}
	}

	private static void resetInput() {
		// Drops queued events and held keys, and moves the pointer off screen so that no hit test
		// matches.
		keyQueueSize = 0;
		for (int i = 0; i < 211; ++i)
			keyState[i] = false;
		pointerX = -1;
		pointerY = -1;
		pressPointerX = -1;
		pressPointerY = -1;
	}

	public final void keyPressed(int keyCode) {
		// Runs on the UI thread; lastInputTime tells run's idle wait that input arrived recently.
		lastInputTime = (int) System.currentTimeMillis();
		int tooHigh;
		int tooLow;
		synchronized (keyLock) {
			keyLock.notifyAll();
			// Codes are stored offset by 50, so only -50..160 are accepted; this keeps keyQueue
			// entries inside the 211-entry keyState range. The monitor notify wakes any thread
			// waiting on keyLock for input.
			tooHigh = keyCode + 50 >= 211 ? 1 : 0;
			tooLow = keyCode < -50 ? 1 : 0;
		}
		if ((tooHigh | tooLow) != 0)
			return;
		keyEventQueued = true;
		// A full queue of 19 entries is emptied, held keys included, before the new event is
		// added, so the newest event is always kept.
		if (keyQueueSize >= 19) {
			resetInput();
		}
		keyQueue[keyQueueSize] = keyCode + 50;
		eventPressed[keyQueueSize] = true;
		keyQueueSize++;
	}

	public final void keyReleased(int keyCode) {
		// Same range check and queue handling as keyPressed, but queues a release and does not
		// wake the idle wait.
		if (((keyCode + 50 >= 211 ? 1 : 0) | (keyCode < -50 ? 1
				: 0)) != 0)
			return;
		keyEventQueued = true;
		if (keyQueueSize >= 19) {
			resetInput();
		}
		keyQueue[keyQueueSize] = keyCode + 50;
		eventPressed[keyQueueSize] = false;
		keyQueueSize++;
	}

    /**
     * Runs once per frame and drains the buffered key and pointer events in arrival order. Each
     * one updates keyState, and then goes to a scroll handler, to the pointer or key callbacks, or
     * to the current screen. keyQueueSize is reset to zero at the end, so an event is never handled
     * twice.
     */
    private static void processKeys()
    {

        // Whether pointerEventThisPass is true depends on pointerEventPending as it stood on entry. Because the
        // flag is cleared here, pointerEventThisPass stays true for exactly one pass of this loop.
        if (pointerEventPending)
        {
            pointerEventPending = false;
            pointerEventThisPass = true;
        }
        else
        {
            pointerEventThisPass = false;
        }
        for (int idx = 0; idx < keyQueueSize; idx++)
        {
            int key = keyQueue[idx];
            // Each slot of keyQueue pairs with a slot of eventPressed, which holds press (true)
            // or release (false). keyState has 211 entries, so any key code stored in the buffer
            // has to be below 211.
            if (eventPressed[idx])
            {
                keyState[key] = true;
                if (dialogMode != 0)
                {
                    if (dialogMode == 0)
                    {
                        continue;
                    }
                    int consumed;
                    checkScroll:
                    {
                        // Bit 1 of dialogMode turns on key scrolling. Direction code 4 scrolls
                        // the text up and code 2 scrolls it down.
                        if ((dialogMode & 1) == 1)
                        {
                            // These are packed bindings: 262171 >> 16 is 4 keys listed from
                            // dataShorts[27], and 262175 is 4 keys listed from dataShorts[31].
                            if (isKeyBound(key, 262171))
                            {
                                scrollLine(4);
                                consumed = 1;
                                break checkScroll;
                            }
                            if (isKeyBound(key, 262175))
                            {
                                scrollLine(2);
                                consumed = 1;
                                break checkScroll;
                            }
                        }
                        // Bit 2 of dialogMode turns on pointer dragging. A drag arms only when
                        // the press falls strictly inside the text box and does not land on the
                        // top or bottom hit areas.
                        if ((dialogMode & 2) == 2 && isKeyBound(key, 97))
                        {
                            pointerMoved = false;
                            dragScrolling = false;

                            if (pointerX > boxX && pointerY > boxY && pointerX < boxX + boxWidth && pointerY < boxY + boxHeight)
                            {
                                if (!isBottomHit() && !isTopHit())
                                {
                                    dragScrolling = true;
                                }
                                dragStartScroll = scrollPos;
                                dragAnchorY = pointerY;
                            }
                        }
                        consumed = 0;
                    }
                    if (consumed != 0)
                    {
                        continue;
                    }
                }

                pointerHandled = false;
                activated = false;

                // A pointer press goes to the sprite scene's hit test; any other key moves the
                // sprite focus.
                if (isKeyBound(key, 97))
                {
                    onPointerPressed();
                }
                else
                {
                    // With key repeat disabled, moveFocusByKey is not called and the repeat
                    // bookkeeping is not reset for this key.
                    if (!frozen)
                    {
                        repeatKey = key;
                        keyRepeatCount = 0;
                        keyPressTime = currentTime;
                        moveFocusByKey(key);
                    }
                }

                // Menu and screen handling runs when the press handlers claimed nothing, or when
                // they targeted nothing (focusSprite -1) and no drag happened.
                if (!pointerHandled || focusSprite == -1 && !activated)
                {
                    if (!gameRunning)
                    {
                        if (!exitRequested)
                        {
                            if (commandPending)
                            {
                                // In a confirmation, keys of the binding at 35 run row 13, which
                                // accepts, and keys of the binding at 40 run row 14, which
                                // cancels.
                                if (isKeyBound(key, 327715))
                                {
                                    runAction(13, 1);
                                }
                                if (isKeyBound(key, 131112))
                                {
                                    runAction(14, 1);
                                }
                                // The pre-decrement changes dialogPage before the bound check, and
                                // a negative result is clamped to zero.
                                if (isKeyBound(key, 262171) && --dialogPage < 0)
                                {
                                    dialogPage = 0;
                                }
                                // The check is against pageCount - 1 after the increment, so
                                // dialogPage stops at the last entry, pageCount - 1. An empty list
                                // gives -1 here.
                                if (isKeyBound(key, 262175) && ++dialogPage >= pageCount - 1)
                                {
                                    dialogPage = pageCount - 1;
                                }
                            }
                            else if (splashActive)
                            {
                                if (splashReady)
                                {
                                    int stayOpen;
                                    // The splash stays open unless its animation was skipped
                                    // (animState 666), or the key is in the binding at 16, or it
                                    // is the pointer.
                                    if (animState != 666 && !isKeyBound(key, 458768) && !isKeyBound(key, 97))
                                    {
                                        stayOpen = 1;
                                    }
                                    else
                                    {
                                        // With currentSound at -1, nextBackgroundSound only
                                        // schedules the menu sound when the splash is left before
                                        // the intro music has started.
                                        if (!introMusicStarted)
                                        {
                                            currentSound = -1;
                                            nextBackgroundSound();
                                        }
                                        stayOpen = 0;
                                    }
                                    // Leaving the splash frees its glyph set and strings and
                                    // builds the main menu.
                                    if (stayOpen == 0)
                                    {
                                        splashActive = false;
                                        releaseGlyphImages(1);
                                        clearStrings(1);
                                        setupScreen();
                                        resetInput();
                                    }
                                }
                            }
                            else
                            {
                                switch (currentScreen)
                                {
                                    case 0:
                                    case 5:
                                    {
                                        // Up and down here are the bindings at 27 and 31; step
                                        // stays 0 for other keys, so the loop below does not run.
                                        int step = 0;
                                        if (isKeyBound(key, 262171))
                                        {
                                            step = -1;
                                        }
                                        if (isKeyBound(key, 262175))
                                        {
                                            step = 1;
                                        }
                                        // The loop keeps stepping the selection in the same
                                        // direction, wrapping at both ends, until it reaches an
                                        // item whose flag in dataShorts is zero. If every item has a
                                        // nonzero flag, the loop never ends.
                                        while (step != 0)
                                        {
                                            blinkPhase = true;
                                            cursorMoveTime = currentTime;
                                            if ((selectedIndex += step) < 0)
                                            {
                                                selectedIndex = menuItemCount - 1;
                                            }
                                            if (selectedIndex >= menuItemCount)
                                            {
                                                selectedIndex = 0;
                                            }
                                            int firstVisible;
                                            // Keeps the selection visible. With 50-pixel rows, a
                                            // 5-row window and selectedIndex 7, scrollY becomes (7
                                            // - 5 + 1) * 50 << 10, putting row 7 on the last
                                            // visible line.
                                            int lastVisible = (firstVisible = scrollY / getRowHeight() >> 10) + visibleRows;
                                            if (selectedIndex <= firstVisible)
                                            {
                                                scrollY = selectedIndex * getRowHeight() << 10;
                                            }
                                            if (selectedIndex >= lastVisible)
                                            {
                                                scrollY = (selectedIndex - visibleRows + 1) * getRowHeight() << 10;
                                            }
                                            // Every menu item owns four shorts in dataShorts, starting
                                            // at offset 2805. Word 2 is the flag tested here. For
                                            // example, item 3 reads dataShorts[2805 + 12 + 2] =
                                            // dataShorts[2819].
                                            if (dataShorts[2805 + ((menuItems[selectedIndex] << 2) + 2)] == 0)
                                            {
                                                step = 0;
                                            }
                                        }
                                        int selectedItem = menuItems[selectedIndex];
                                        if (!isKeyBound(key, 327715) && !isKeyBound(key, 262194) && !isKeyBound(key, 262198))
                                        {
                                            break;
                                        }
                                        // actionMode 1 is confirm; 2 and 3 come from the bindings
                                        // at 50 and 54, which runAction applies to type-5 rows as
                                        // steps of +1 and -1.
                                        int actionMode = 1;
                                        if (!isKeyBound(key, 327715))
                                        {
                                            if (isKeyBound(key, 262194))
                                            {
                                                actionMode = 2;
                                            }
                                            else if (isKeyBound(key, 262198))
                                            {
                                                actionMode = 3;
                                            }
                                        }
                                        runAction(selectedItem, actionMode);
                                        break;
                                    }
                                    case 1:
                                    {
                                        // On menu 6's text page, up and down scroll a line only
                                        // while there is more text that way, and back or confirm
                                        // close the page; other text pages fall through to the
                                        // common back handling.
                                        int fullscreenSlot = menuOpen && menuDepth >= 0 ? menuStack[menuDepth] : 0;
                                        int consumed;
                                        if (fullscreenSlot == 6)
                                        {
                                            int dialogType = menuOpen && menuDepth >= 0 ? menuStack[menuDepth] : 0;
                                            if (isKeyBound(key, 262175))
                                            {
                                                if (currentLine < lastPageLine - 1)
                                                {
                                                    scrollLine(2);
                                                }
                                            }
                                            else if (isKeyBound(key, 262171))
                                            {
                                                if (currentLine > 0 || scrollPos > 0)
                                                {
                                                    scrollLine(4);
                                                }
                                            }
                                            else if (isKeyBound(key, 131112))
                                            {
                                                popMenu();
                                            }
                                            else if (isKeyBound(key, 327715))
                                            {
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
                                            // Custom screens: menu 9 shows the score tables, 10
                                            // the trophies, 11 a message and 14 the player setup.
                                            int menuType = menuStack[menuDepth];
                                            // While namePromptOpen is set, the per-type handlers are
                                            // skipped, but cursor-move tracking below still runs.
                                            if (!namePromptOpen)
                                            {
                                                switch (menuType)
                                                {
                                                    case 9:
                                                    {
                                                        if (isKeyBound(key, 97))
                                                        {
                                                            int tapX = pointerX;
                                                            int tapY = pointerY;
                                                            if (hitsLeftArrow(tapX, tapY))
                                                            {
                                                                cycleHighScoreTable(false);
                                                            }
                                                            if (hitsRightArrow(tapX, tapY))
                                                            {
                                                                cycleHighScoreTable(true);
                                                            }
                                                        }
                                                        // Left and right, the bindings at 8 and 12, and taps
                                                        // on the header arrows switch among the four score
                                                        // tables.
                                                        if (isKeyBound(key, 262152))
                                                        {
                                                            cycleHighScoreTable(false);
                                                        }
                                                        if (isKeyBound(key, 262156))
                                                        {
                                                            cycleHighScoreTable(true);
                                                        }
                                                        if (isKeyBound(key, 131097))
                                                        {
                                                            popMenu();
                                                            setMenuCursor(0, true);
                                                        }
                                                        if (isKeyBound(key, 262144))
                                                        {
                                                            scrollLine(4);
                                                        }
                                                        if (isKeyBound(key, 262148))
                                                        {
                                                            scrollLine(2);
                                                        }
                                                        break;
                                                    }
                                                    case 10:
                                                        if (isKeyBound(key, 131097))
                                                        {
                                                            popMenu();
                                                            setMenuCursor(0, true);
                                                        }
                                                        if (isKeyBound(key, 262152))
                                                        {
                                                            cycleTrophyIndex(-1);
                                                        }
                                                        if (isKeyBound(key, 262156))
                                                        {
                                                            cycleTrophyIndex(1);
                                                        }
                                                        if (isKeyBound(key, 97))
                                                        {
                                                            int trophyX = pointerX;
                                                            int trophyY = pointerY;
                                                            if (hitsLeftArrow(trophyX, trophyY))
                                                            {
                                                                cycleTrophyIndex(-1);
                                                            }
                                                            if (hitsRightArrow(trophyX, trophyY))
                                                            {
                                                                cycleTrophyIndex(1);
                                                            }
                                                        }
                                                        break;
                                                    case 11:
                                                        if (isKeyBound(key, 131097))
                                                        {
                                                            popMenu();
                                                            setMenuCursor(0, true);
                                                        }
                                                        break;
                                                    case 14:
                                                    {
                                                        // Leaving the player setup with the binding at 25
                                                        // saves the names and clears the sprite scene before
                                                        // popping the menu.
                                                        if (isKeyBound(key, 131097) && !namePromptOpen)
                                                        {
                                                            saveSlotNames();
                                                            resetScene();
                                                            popMenu();
                                                            break;
                                                        }
                                                        // Sprites 1001 to 1004 are the player name rows;
                                                        // left and right step that slot through the default
                                                        // name list.
                                                        if (getFocusId() >= 1001 && getFocusId() <= 1004)
                                                        {
                                                            int flagIndex = getFocusId() - 1001;
                                                            if (isKeyBound(key, 262152))
                                                            {
                                                                stepMenuItem(false, flagIndex);
                                                            }
                                                            if (isKeyBound(key, 262156))
                                                            {
                                                                stepMenuItem(true, flagIndex);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        // Custom screens end here: both branches continue, so the
                                        // back handling after the switch is skipped, and a cursor
                                        // move restarts the blink.
                                        if (!isKeyBound(key, 262171) && !isKeyBound(key, 262175))
                                        {
                                            continue;
                                        }
                                        blinkPhase = true;
                                        cursorMoveTime = currentTime;
                                        continue;
                                    default:
                                        break;
                                }
                                // Back, the binding at 40, runs row 10 from the top menu during a
                                // game, row 5 from the top menu otherwise, and row 12 from a
                                // submenu.
                                if (isKeyBound(key, 131112))
                                {
                                    if (menuDepth == 0)
                                    {
                                        if (inGame)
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
                        // In the game, the binding at 25 stops the sound and returns to the
                        // in-game menu.
                        if (isKeyBound(key, 131097))
                        {
                            stopPlayer();
                            currentSound = -1;
                            restartGame();
                        }
                        else
                        {
                            switch (gameMode)
                            {
                                case 5:
                                {
                                    // Mode 5 shows the round start; fire moves on through
                                    // chooseNextState.
                                    if (isKeyBound(key, 458768))
                                    {
                                        chooseNextState();
                                    }
                                    break;
                                }
                                case 6:
                                {
                                    if (introPlaying)
                                    {
                                        // During the countdown, any accepted key skips ahead. If
                                        // the pre-image phase (under 3000 ms) is still running, it
                                        // jumps to the image phase. Otherwise it moves
                                        // modeStartTime 8000 ms back, which ends the countdown
                                        // shown in paint.
                                        if (!isKeyBound(key, 131095) && !isKeyBound(key, 458768) && !isKeyBound(key, 262152)
                                                && !isKeyBound(key, 262156))
                                        {
                                            break;
                                        }
                                        if (accumulatedTime - modeStartTime <= 3000)
                                        {
                                            modeStartTime = accumulatedTime - 3000;
                                            break;
                                        }
                                        modeStartTime = accumulatedTime - 8000;
                                        break;
                                    }
                                    // Keys of the bindings at 23, 16, 8 and 12 move from the
                                    // question to the answer list, mode 7.
                                    dragged = false;
                                    if (!isKeyBound(key, 131095) && !isKeyBound(key, 458768) && !isKeyBound(key, 262152) && !isKeyBound(key, 262156))
                                    {
                                        break;
                                    }
                                    nextPhase = 7;
                                    break;
                                }
                                case 7:
                                {
                                    dragged = false;
                                    int tappedRow;
                                    // A tap selects the answer whose framed block contains it.
                                    if (isKeyBound(key, 97) && (tappedRow = findHitArea(pointerY)) >= 0)
                                    {
                                        selectedSlot = tappedRow;
                                    }
                                    // Left or right returns to the question; setting introPlaying
                                    // makes updateState's toggle come out false, so the question
                                    // shows without the intro.
                                    if (!isKeyBound(key, 262152) && !isKeyBound(key, 262156))
                                    {
                                        if (isKeyBound(key, 262144) && --selectedSlot < 0)
                                        {
                                            selectedSlot = 0;
                                        }
                                        if (isKeyBound(key, 262148))
                                        {
                                            // When the selected answer is taller than the view,
                                            // down first scrolls through its hidden rows, a page
                                            // at most per press, before moving to the next answer.
                                            if (scrollRow > 0)
                                            {
                                                int pageLines = viewHeight / 37 <= scrollRow ? viewHeight / 37 : scrollRow;
                                                for (int line = 0; line < pageLines; line++)
                                                {
                                                    scrollLine(2);
                                                }
                                                scrollRow -= pageLines;
                                                break;
                                            }
                                            // There are always exactly four choices, so
                                            // selectedSlot is clamped to 0..3.
                                            if (++selectedSlot >= 4)
                                            {
                                                selectedSlot = 3;
                                                break;
                                            }
                                        }
                                        rebuildScrollList();
                                        if (isKeyBound(key, 458768))
                                        {
                                            // Fire answers with the selected slot.
                                            playTurn(selectedSlot);
                                        }
                                        break;
                                    }
                                    nextPhase = 6;
                                    introPlaying = true;
                                    break;
                                }
                                case 8:
                                    handleResultKey(key);
                                    break;
                                case 9:
                                    handleFireKey(key);
                                    break;
                                case 10:
                                {
                                    if (isKeyBound(key, 458768))
                                    {
                                        resetToMenu();
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // A key handler above may queue a screen change in nextPhase.
                            // A negative value means no change.
                            if (nextPhase >= 0)
                            {
                                resetInput();
                            }
                        }
                    }
                }
            }
            else if (keyState[key])
            {
                // A release counts only for a key seen pressed, so releases of keys pressed before
                // resetInput are ignored.
                keyState[key] = false;
                pointerHandled = false;
                if (isKeyBound(key, 97))
                {
                    onPointerReleased();
                }
                else
                {
                    handleKeyHeld(key);
                }
                // As with presses, the release reaches the menu or game handlers unless a sprite
                // claimed it.
                if (!pointerHandled || focusSprite == -1)
                {
                    if (!gameRunning)
                    {
                        handleMenuKeyRelease(key);
                    }
                    else
                    {
                        handleGameKeyRelease(key);
                    }
                }
            }

        }

        keyQueueSize = 0;
    }

    // A binding below 65536 is one key code; a larger one packs a count (high 16 bits)
    // and an offset into dataShorts (low 16 bits) listing several key codes.
    private static boolean isKeyDown(int act)
    {
        // Example: isKeyDown(262171) tests the four keys listed at dataShorts[27] to
        // dataShorts[30].
        if (act < 65536)
        {
            if (act < 211)
            {
                return keyState[act];
            }
        }
        else
        {
            for (int k = 0; k < act >> 16; k++)
            {
                short boundKey;
                // Packed entries in dataShorts that are 211 or more are skipped, for the same range
                // reason.
                if ((boundKey = dataShorts[(act & 0xffff) + k]) < 211 && keyState[boundKey])
                {
                    return true;
                }
            }
        }
        return false;
    }

    // Same binding encoding as isKeyDown.
    private static boolean isKeyBound(int keyCode, int binding)
    {
        if (binding < 65536)
        {
            return keyCode == binding;
        }

        // Example: 458768 >> 16 is 7 and 458768 & 65535 is 16, so the binding matches any of the
        // seven codes at dataShorts[16] to dataShorts[22].
        int keyCount = binding >> 16;
        int listOffset = binding & 65535;
        for (int i = 0; i < keyCount; i++)
        {
            if (dataShorts[listOffset + i] == keyCode)
            {
                return true;
            }
        }
        return false;
    }

    private void requestRepaint()
    {
        // Runs on the game thread: marks a frame as wanted, and serviceRepaints asks the platform
        // to call paint now; callers still wait for paintFinished.
        paintFinished = false;
        paintDirty = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g)
    {

        // cachedFontId is reset on every paint call, including calls that return early.
        cachedFontId = -1;
        // paint calls the platform makes on its own draw nothing, so only frames asked for by
        // requestRepaint are drawn.
        if (!paintDirty)
        {
            return;
        }
        paintDirty = false;
        DirectUtils.getDirectGraphics(g);
        graphics = g;

        if (clearBackground)
        {
            setClipRect(0, 0, screenWidth, screenHeight);
        }
        painted = false;

        if (loadingRepaint)
        {
            if (showLoadingOverlay)
            {

                // strings[18] gets one to three dots in turn, cycling with loadingDots.
                String loadingText = strings[18];
                for (int i = 0; i < 1 + loadingDots % 3; i++)
                {
                    loadingText = new StringBuffer().append(loadingText).append(".").toString();
                }
                loadingDots++;

                int textWidth;
                // The box is a quarter wider than the text with three dots and twice the font
                // height tall, centred a little above the middle; the first fill is offset by 2
                // pixels under the second.
                int overlayWidth = (textWidth = measureText(0, new StringBuffer().append(strings[18]).append("...").toString())) + (textWidth >> 2);
                int height = defaultFont.getHeight();
                int overlayY = (screenHeight >> 1) - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect((screenWidth >> 1) - (overlayWidth >> 1) - 1, overlayY + 2, overlayWidth, height << 1);
                graphics.setColor(0);
                graphics.fillRect((screenWidth >> 1) - (overlayWidth >> 1), overlayY, overlayWidth, height << 1);
                graphics.setColor(15396848);
                graphics.drawRect((screenWidth >> 1) - (overlayWidth >> 1), overlayY, overlayWidth, height << 1);
                drawText(0, loadingText, (screenWidth >> 1) - (measureText(0, new StringBuffer().append(strings[18]).append("...").toString()) >> 1), screenHeight >> 1,
                        36);
                showLoadingOverlay = false;
            }
            else
            {

                setClipRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // step advances every 1024 ms and cycles 0 to 3; step n shows the first n of three
                // markers, left to right.
                int step = (currentTime >> 10) % 4;
                int cx = (screenWidth >> 1) - 53;

                // Until gameStarted, the markers are filled squares rather than glyph 0, whose set
                // is loaded only at the end of start-up.
                if (gameStarted)
                {
                    drawImageGlyph(SPLASHSCREEN_SPRITE, screenWidth >> 1, screenHeight >> 1, 3, 0);
                    drawText(7, strings[18], screenWidth >> 1, screenHeight >> 1, 33);
                    if (step > 0)
                    {
                        drawImageGlyph(0, cx, screenHeight >> 1, 17, 0);
                    }
                    cx += 53;
                    if (step > 1)
                    {
                        drawImageGlyph(0, cx, screenHeight >> 1, 17, 0);
                    }
                    cx += 53;
                    if (step > 2)
                    {
                        drawImageGlyph(0, cx, screenHeight >> 1, 17, 0);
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
        else if (!gameRunning)
        {
            paintMenuScreen();
        }
        else
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            // The two backgrounds alternate through backgroundOrder; order entry 0 uses image 1228
            // from glyph set 3, which nextBackground loads.
            int backgroundImage;
            switch (backgroundOrder[backgroundIndex])
            {
                case 0:
                    backgroundImage = 1228;
                    break;
                case 1:
                    backgroundImage = SPLASHSCREEN_SPRITE;
                    break;
                default:
                    backgroundImage = SPLASHSCREEN_SPRITE;
                    break;
            }
            drawImageGlyph(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3, 0);
            graphics.setColor(MAX_COLOR);
            switch (gameMode)
            {
                // Mode 5 shows the round start with the player slots in the screen corners and the
                // caption in the middle.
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

                    // difficulty 3 shows the free message text. Every other mode shows a fixed
                    // display string, centred above the 60 px frame.
                    if (difficulty == 3)
                    {
                        drawTitledBox(caption, screenWidth >> 1, screenHeight >> 1);
                    }
                    else
                    {
                        drawTitledBox(strings[122], screenWidth >> 1, screenHeight - 60 >> 1);
                    }
                    drawSoftKeys(4, 60);
                    break;
                }
                case 6:
                    if (introPlaying)
                    {
                        // The intro shows the text for 3 s, then the picture with a countdown that
                        // starts at 5 and runs until the intro ends at 8 s.
                        if (accumulatedTime - modeStartTime < 3000)
                        {
                            drawFramedBox((screenWidth - (screenWidth - 88)) / 2, difficulty == 3 ? 152 : 141, screenWidth - 88, screenHeight - 126 - 63 - 44 - getFontHeight(7));
                            drawText(textFont, textX, textY, scrollPos >> 10);
                        }
                        else
                        {
                            int imageId;
                            // A negative pictureIndex gives image id -1.
                            int imageWidth = getImageWidth(imageId = pictureIndex >= 0 ? 1229 + pictureIndex : -1);
                            int imageHeight = getImageHeight(imageId);
                            int centerY = (screenHeight - 37) / 2;
                            drawFramedBox((screenWidth >> 1) - imageWidth / 2 - 18, centerY - imageHeight / 2 - 18, imageWidth + 36, imageHeight + 36);
                            drawImageGlyph(imageId, (screenWidth >> 1) - imageWidth / 2, centerY - imageHeight / 2, 20, 0);
                            int elapsed = accumulatedTime - modeStartTime - 3000;
                            drawText(7, new StringBuffer().append("").append(1 + (4999 - elapsed) / 1000).toString(), screenWidth >> 1,
                                    screenHeight - 12, 33);
                        }
                    }
                    else
                    {
                        drawPlayerHeader();
                        int panelY = difficulty == 3 ? 152 : 141;
                        if (difficulty == 3)
                        {
                            panelY = 152;
                        }
                        drawFramedBox((screenWidth - (screenWidth - 88)) / 2, panelY, screenWidth - 88, screenHeight - 126 - 63 - 44 - getFontHeight(7));
                        drawText(textFont, textX, textY, scrollPos >> 10);
                        drawRowLabels(currentLine > 0 || scrollPos > 0, currentLine < lastPageLine - 1);
                        // The side marker bobs sideways by getScrollOffset.
                        drawImageGlyph(4, screenWidth - (screenWidth - (screenWidth - 88)) / 2 / 2 + getScrollOffset(),
                                (difficulty == 3 ? 152 : 141) + (screenHeight - 126 - 63 - 44 - getFontHeight(7)) / 2, 3, 0);
                        drawScoreBar();
                    }
                    drawSoftKeys(4, 60);
                    break;
                case 7:
                {
                    drawPlayerHeader();
                    int panelY = difficulty == 3 ? 152 : 141;
                    if (difficulty == 3)
                    {
                        panelY = 152;
                    }
                    drawFramedBox((screenWidth - (screenWidth - 88)) / 2, panelY, screenWidth - 88, screenHeight - 126 - 63 - 44 - getFontHeight(7));
                    drawText(textFont, textX, textY, scrollPos >> 10);
                    drawRowLabels(currentLine > 0 || scrollPos > 0, currentLine < lastPageLine - 1);
                    drawImageGlyph(3, (screenWidth - (screenWidth - 88)) / 2 / 2 + getScrollOffset(), (difficulty == 3 ? 152 : 141) + (screenHeight - 126 - 63 - 44 - getFontHeight(7)) / 2,
                            3, 0);
                    drawScoreBar();
                    drawSoftKeys(4, 60);
                    break;
                }
                // Mode 8 shows, in order of priority, a trophy unlock, the correct answer after a
                // miss, or the result banner with the bonus counting into the score.
                case 8:
                    drawPlayerHeader();
                    if (showingUnlock)
                    {
                        drawFramedBox(boxX, boxY, boxWidth, boxHeight);
                        drawText(textFont, textX, textY, scrollPos >> 10);
                        drawRowLabels(currentLine > 0 || scrollPos > 0, currentLine < lastPageLine - 1);
                    }
                    else if (answerShown)
                    {
                        drawFramedBox((screenWidth - (screenWidth - 88)) / 2, difficulty == 3 ? 152 : 141, screenWidth - 88, screenHeight - 126 - 63 - 44 - getFontHeight(7));
                        drawText(textFont, textX, textY, scrollPos >> 10);
                        drawRowLabels(currentLine > 0 || scrollPos > 0, currentLine < lastPageLine - 1);
                    }
                    else
                    {
                        if (!resultEmpty)
                        {
                            drawTitledBox(isWin ? strings[117] : strings[118], screenWidth >> 1, screenHeight >> 1);
                        }
                        else
                        {
                            drawTitledBox(strings[127], screenWidth >> 1, screenHeight >> 1);
                        }
                        // From 500 ms after a win, bonusRemaining counts down by 3 per millisecond
                        // of frame time and the score text shows the score minus what is left, so
                        // it climbs to the final score.
                        if (currentTime > modeStartTime + 500 && isWin)
                        {
                            if (!bonusStarted)
                            {
                                bonusStarted = true;
                            }
                            if (bonusRemaining > 0)
                            {
                                bonusRemaining -= 3 * frameDelta;
                            }
                            else
                            {
                                bonusRemaining = 0;
                            }
                            menuEntries[activePlayer].scoreText = new StringBuffer().append("").append(menuEntries[activePlayer].score - bonusRemaining).toString();
                        }
                        drawProgressPanel(resultTimeLeft, bonusRemaining);
                    }
                    drawSoftKeys(4, 60);
                    break;
                case 9:
                    drawGameScreen();
                    break;
                case 10:
                    drawPlayerHeader();
                    drawTitledBox(caption, screenWidth >> 1, screenHeight >> 1);
                    drawSoftKeys(4, 60);
                    break;
                default:
                    break;
            }
            clearBackground = false;
        }

        // The sprite scene is drawn over every view; paintSprites draws at most once per paint
        // through its painted flag.
        paintSprites();
        paintFinished = true;
    }



  /**
   * This blocks the calling thread until the canvas sets paintFinished again after the requested
   * repaint. It returns at once if the canvas is not ready, so it never waits on a canvas that
   * cannot paint.
   */
  private static void pauseGame()
  {
    if (!paintFinished) return;

    // repaintNeeded is cleared because this repaint replaces the one run would make.
    repaintNeeded = false;

    loadingRepaint = true;

    instance.requestRepaint();

    // This is a busy-wait with yield and no timeout. It depends on the paint path setting
    // paintFinished back to true.
    do {
      try { Thread.yield(); } catch (Exception ex) {  }
    } while (!paintFinished);

    loadingRepaint = false;

    clearBackground = true;
  }

  public GameScreen()
  {
    // false keeps the normal keyPressed and keyReleased callbacks, which the input queue depends
    // on; no host or shared instance is recorded here.
    super(false);
  }

  public GameScreen(AppHost host)
  {
    // Records the host and this canvas as the shared instance that the static code calls back
    // into; the game thread is created here but not started.
    super(false);

    engine = host;

    instance = this;

    setFullScreenMode(true);

    gameThread = new Thread(this);
  }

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

  /**
   * Game thread body: loads the tables, options and sounds once, shows the splash, then runs one
   * frame per loop pass until gameThread is cleared, sleeping while hidden.
   */
  public final void run()
  {
    screenWidth = getWidth();

    screenHeight = getHeight();

    canvasWidth = screenWidth;

    gameInitialized = false;

    scoreMode = -1;

    paintFinished = true;

    dialogMode = 0;

    // Clears the eased text scroll before any layout exists.
    startScroll(0, 0);

    scrollPos = 0;

    momentumTime = 0;

    flingStart = 0;

    layoutString = null;

    try {
      // Resource "i" holds, in order, 3894 bytes, 4217 big-endian shorts and 110 ints; if reading
      // fails the tables stay partly filled.
      openResource("i", 0L);

      dataBytes = new byte[3894];
      readFully(0, 3894, dataBytes);

      dataShorts = new short[4217];
      for (int i = 0; i < 4217; i++) dataShorts[i] = dataStream.readShort();

      dataInts = new int[110];
      for (int i = 0; i < 110; i++) dataInts[i] = dataStream.readInt();

      closeRecordStream();
    } catch (Exception ex) {
    }

    inGame = false;

    gameRunning = false;

    loadingRepaint = false;

    repaintNeeded = false;

    clearBackground = true;

    if (!gameInitialized)
    {
      timeBase = (int)System.currentTimeMillis();
      currentTime = 0;
      frameStartTime = 0;
      previousTime = 0;
      resetTiming();

      // An options record that is absent or not exactly seven bytes is replaced by defaults with
      // sound on and volume 0.
      if (((saveData = readRecord("ropt")) == null) || (saveData.length != 7)) {
        saveData = new byte[7];

        for (int i = 0; i < 7; i++) saveData[i] = 0;
        saveData[0] = 1;
        saveData[1] = 0;
      }
      // Sound starts off with volume 0; the stored volume is kept in defaultVolume, and accepting
      // row 9 turns sound on with it.
      saveData[0] = 0;
      defaultVolume = saveData[1];

      saveData[1] = 0;

      // soundData has room for seven files and loadedFlags one flag, for the single preload below.
      if (!soundInitialized)
      {
        player = null;

        playingSound = -1;

        loadedFlags = new boolean[1];

        soundData = new byte[7][];

        for (int i = 0; i < 1; i++) loadedFlags[i] = false;

        soundInitialized = true;
      }

      // preload the sound resources that are kept in memory
      if (!loadedFlags[0])
      {
        // Sounds firstEntry to firstEntry + entryCount - 1 lie one after another in resource "s"
        // from byte dataInts[firstEntry + 53], each dataInts[i + 91] bytes long; playable types
        // are read into soundData and other entries are skipped.
        short firstEntry = dataShorts[2698];
        short entryCount = dataShorts[2697];

        int resourceId = dataInts[firstEntry + 53];

        try {
          openResource("s", resourceId);
          for (int i = firstEntry; i < firstEntry + entryCount; i++) {
            updateFrame(3, i);
            byte kind = dataBytes[(i + 3875)];
            int size = dataInts[i + 91];
            switch (kind)
            {
            case 1:
            case 3:
            case 9:
            case 11:
            case 15:
            case 16:
              short pageIdx = dataShorts[i + 2699];

              if (soundData[pageIdx] == null)
              {
                soundData[pageIdx] = new byte[size];
                readFully(0, size, soundData[pageIdx]);
              }
              break;
            default:
              for (long remaining = size;
                remaining > 0L;
                remaining -= dataStream.skip(remaining));
            }
          }
          loadedFlags[0] = true;
        } catch (Exception ex) {
        }
      }

      // Empty sprite scene with nothing focused, hovered or held.
      sprites = new Sprite[20];

      drawOrder = new int[20];

      spriteCount = 0;

      focusSprite = -1;

      hoverSprite = -1;

      heldSprite = -1;

      controlsEnabled = false;

      frozen = false;

      keyNavEnabled = false;

      panels = new Panel[10];

      lastSpriteId = 0;

      setActive(false);

      splashActive = true;

      pendingMenu = -1;

      splashReady = false;

      menuOpen = false;

      menuTitle = -1;

      returnMenu = -1;

      commandPending = false;

      scrollY = 0;

      savedScroll = 0;

      dragging = false;

      flingVelocity = 0;

      flingTimer = 0;

      lastUpdateTime = currentTime;

      namePromptOpen = false;

      turnCount = 0;

      turnResolved = false;

      currentSound = -1;

      // Defaults for a new game: difficulty 1 and two players.
      difficulty = 1;

      playerCount = 2;

      loaded = false;

      menuEntries = new MenuEntry[4];
      for (int i = 0; i < menuEntries.length; i++)
      {
        menuEntries[i] = new MenuEntry();
        menuEntries[i].name = "";
        menuEntries[i].scoreText = "";
        menuEntries[i].streak = 0;
        menuEntries[i].icon = i;
        menuEntries[i].wins = 0;
      }

      answerLabels = new String[4];
      for (int i = 0; i < answerLabels.length; i++) answerLabels[i] = "";

      trophyUnlocked = new boolean[10];
      pendingUnlocks = new boolean[10];
      for (int i = 0; i < pendingUnlocks.length; i++) pendingUnlocks[i] = false;

      loadTrophies();

      // The two backgrounds start in random order.
      backgroundOrder = new int[2];
      for (int i = 0; i < backgroundOrder.length; i++) backgroundOrder[i] = i;
      shuffle(backgroundOrder);

      backgroundIndex = -1;

      entryLabels = null;

      recentQueue = new int[5];
      for (int i = 0; i < recentQueue.length; i++) recentQueue[i] = -1;

      pictureMap = readBlock(0, 0, 146, null);

      pictureQueue = new int[5];
      for (int i = 0; i < pictureQueue.length; i++) pictureQueue[i] = -1;

      randomOrder = new int[485];
      if (!loaded)
      {
        randomSeed = 1;
        for (int i = nextRandom() & 0x7FFF; i >= 0; i--) {
          nextOrderRandom();
        }
        refillCycle();
      }
      else
      {
        shuffleOrder();
        orderPosition += 1;
      }

      // Bank 0 strings and glyph set 0 are needed by the first screens; gameInitialized is set
      // between them so that updateFrame can show the loading screen, which uses strings[18],
      // while the glyphs load.
      loadStrings(0);
      gameInitialized = true;
      loadGlyphSet(0);
      gameStarted = true;
    }

    inGame = false;

    gameRunning = false;

    loadingRepaint = false;

    repaintNeeded = false;

    clearBackground = true;

    showLoadingOverlay = false;

    isHidden = false;

    // With splashActive set, setupScreen starts the splash.
    setupScreen();

    resetInput();

    while (gameThread != null)
    {
      menuIdle = false;

      // While hidden the thread sleeps in 100 ms steps and does no work, returning if the game is
      // stopped meanwhile.
      while (isHidden) {
        try { Thread.sleep(100L); } catch (Exception ex) {  }

        if (gameThread == null) {
          return;
        }
      }

      // Per-frame order: clock, input, text and sprite scrolling, sprite input, menu or game
      // update, then the repaint.
      updateTiming();
      processKeys();

      if (gameThread == null) return;

      // Held scroll keys add momentum, 48 units per millisecond of frame time, while the text can
      // move that way and no eased scroll is running.
      if (dialogMode != 0)
      {
        int dragDistance;
        if ((dialogMode & 0x1) != 0)
        {
          if (isKeyDown(262171))
          {
            if ((!isScrolling()) && ((currentLine > 0) || (scrollPos > 0)))
            {
              addScrollMomentum(-frameDelta * 48);
            }
          }

          if (isKeyDown(262175))
          {
            if ((!isScrolling()) && (currentLine < lastPageLine - 1))
            {
              addScrollMomentum(frameDelta * 48);
            }
          }
        }

        if ((dialogMode & 0x2) != 0)
        {
          // A press on the top or bottom hit zone pages once and clears dragScrolling. Otherwise a
          // held pointer drags the page directly.
          if (((dialogMode & 0x4) != 0) && (isKeyDown(97)) && ((isTopHit()) || (isBottomHit())) && (!dragScrolling))
          {
            if ((isTopHit()) && ((currentLine > 0) || (scrollPos > 0))) {
              addScrollMomentum(-frameDelta * 48);
            }
            if ((isBottomHit()) && (currentLine < lastPageLine - 1)) {
              addScrollMomentum(frameDelta * 48);
            }

            dragScrolling = false;
          }
          else if ((isKeyDown(97)) && (dragScrolling))
          {
            // dragDistance is the absolute vertical travel. Past 10 pixels the gesture becomes a scroll
            // and stays one until release.
            if ((dragDistance = pressPointerY - pointerY) < 0) dragDistance = -dragDistance;
            if (dragDistance > 10) {
              pointerMoved = true;
            }
            if (pointerMoved)
            {
              // The page follows the finger: 20 pixels of upward travel from the press adds 20 <<
              // 10 to the scroll at the press.
              scrollPos = dragStartScroll + (pressPointerY - pointerY << 10);
              clampScroll();

              scrollBase = scrollPos;

              flingDistance = 0;
              touchDelta = (dragAnchorY - pointerY);
              dragAnchorY = pointerY;

              touchHeld = true;
            }
          }
          else if (touchHeld)
          {
            // On release the last frame's drag step is handed on as momentum, which updateScroll
            // lets decay.
            addScrollMomentum(touchDelta << 10);

            touchHeld = false;
          }
        }
      }

      if (edgeScroll) edgeScrollStep(-1);

      if (dragActive)
      {
        // A focused sprite that lies outside the viewport, as marked by edgeScrollStep, is
        // scrolled into view.
        if ((focusSprite != -1) && (!sprites[focusSprite].onScreen))
        {
          scrollToSprite(focusSprite);
        }

        // keep the focused object inside the visible bounds
        if (scrolling)
        {
          int dx = 0;
          int dy = 0;

          if ((layoutLeft + scrollPosX < boundsX) || (layoutRight + scrollPosX >= boundsX + boundsW)) {
            dx = getFocusX() - dragBaseX;
          }
          if ((layoutTop + scrollPosY < boundsY) || (layoutBottom + scrollPosY >= boundsY + boundsH)) {
            dy = getFocusY() - dragBaseY;
          }
          // The view offset moves by the pointer's travel since the last frame, is clamped, and is
          // applied at once: scrollFrom equals scrollPos, so there is no easing.
          int px = scrollPosX + dx;
          int py = scrollPosY + dy;

          px = clampX(px);
          py = clampY(py);

          scrollFromX = (scrollPosX = px);
          scrollFromY = (scrollPosY = py);
          scrollStartTime = currentTime;

          dragBaseX = getFocusX();
          dragBaseY = getFocusY();
        }
      }

      stepFrame();

      updateScroll();

      if (gameRunning) {
        // updateState returning false ends the game: its strings and glyph set 2 are freed, timing
        // restarts and the menus come back.
        if (!updateState())
        {
          if (gameThread == null) {
            return;
          }
          clearStrings(3);

          releaseGlyphImages(2);
          resetTiming();

          inGame = false;
          gameRunning = false;
          clearBackground = true;

          repaintNeeded = false;
          setupScreen();
          resetInput();
        }
      }
      else if (!updateGameplay())
      {
        if (gameThread == null) {
          return;
        }
        repaintNeeded = false;
        clearBackground = true;
        gameRunning = true;

        if (!inGame) {
          clearStrings(2);

          dialogText = null;
          resetTiming();

          inGame = true;
          resetGameState();
        }
        else if (savedText != null)
        {
          layoutText(savedX, savedFont, savedText, savedWidth, savedHeight, false, messageCenter);

          dialogMode = returnState;
        }
        resetInput();
      }

      if (gameThread == null) return;

      if (repaintNeeded)
      {
        // A changed canvas width is applied before the paint; then the thread yields until the
        // paint is done.
        if (canvasWidth != instance.getWidth())
          setViewport(instance.getWidth(), instance.getHeight());
        instance.requestRepaint();
        do
        {
          keyEventQueued = false;
          try {
            Thread.yield();
          }
          catch (Exception ex) {
          }
        }
        while ((!paintFinished) || (keyEventQueued));
        repaintNeeded = false;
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
      // input. It skips the wait if a wait ended within the last 10 s. lastInputTime holds that time
      // as truncated millis.
      if ((!gameRunning & menuIdle))
      {
        if (lastInputTime + 10000 >= (int)System.currentTimeMillis())
          continue;
        synchronized (keyLock)
        {
          try {
            keyLock.wait(10000L);
          }
          catch (Exception ex)
          {
            lastInputTime = (int)System.currentTimeMillis();
          }
        }
      }
    }
  }

  public static void stopGame()
  {
    // Called from outside to end the game: run stops at its next check, sound stops and the
    // options are saved.
    gameThread = null;
    stopPlayer();

    saveOptions();
  }

  private static void exitApp()
  {
    // Asks the host to destroy the application.
    engine.destroyApp(false);
  }

  private static void restartGame() {
    // Leaves the game screen for the in-game menu; inGame stays set, so the game can resume.
    stopPlayer();
    gameRunning = false;
    clearBackground = true;
    setupScreen();
  }

  public final void commandAction(Command c, Displayable d)
  {
    // The only command handled is the OK of askText's TextBox; notifying its monitor lets the
    // waiting game thread go on.
    if (c == exitCommand)
      synchronized (exitCommand) {
        exitCommand.notifyAll();
      }
  }

  private static void setupScreen() {
    // Builds the menu stack for the current state: the splash with its confirmation, the in-game
    // menu, or the main menu with any pending submenu.
    if (splashActive)
    {
      loadGlyphSet(1);

      loadStrings(1);

      // Sound stays off during the splash.
      saveData[0] = 0;

      // Shows row 9 as a confirmation when that row asks for one (its param word is 1); the splash
      // animation waits while a confirmation is pending.
      openCommand(9);

      return;
    }

    exitRequested = false;

    menuDepth = -1;

    if (inGame)
    {
      // In a game the stack starts at returnMenu if one is set, else at menu 2, and sound stops.
      if (returnMenu != -1) {
        pushMenu(returnMenu);
        returnMenu = -1;
      }
      else
      {
        pushMenu(2);
      }
      stopPlayer();
    }
    else
    {
      loadStrings(2);

      if (!menuOpen)
      {
        try
        {
          String url = engine.getAppProperty(APP_URL_PROP);

          if ((url == null) || (url.equals("")))
            dataShorts[2867] = 2;
        }
        catch (Exception ex)
        {
          dataShorts[2867] = 2;
        }

        // insert option 15 into the option list at its sorted place
        int firstIndex = findOptionIndex(0, 1);
        short listStart = dataShorts[2789];
        short marker = dataShorts[2718 + (listStart + 4 + firstIndex)];

        // insertAt is the position of the entry after item 1. The loop moves each entry from there
        // on one place later, dropping the last, and row 15 takes position insertAt, right after
        // item 1.
        int insertAt = findOptionIndex(0, marker);
        short listBase = dataShorts[2789];
        for (int i = dataShorts[2718 + (listBase + 2)] - 1; i > insertAt; i--) {
          dataShorts[2718 + (listBase + i + 3)] = dataShorts[2718 + (listBase + i + 2)];
        }

        dataShorts[2718 + (listBase + insertAt + 3)] = (short) 15;

        if (!menuOpen)
        {
          nameFieldLeft = 0;
          nameFieldRight = 0;

          loadSlotNames();
          // Byte 6 set means a saved game should resume at once; handleCommand(16) loads it and
          // asks to enter the game.
          if (saveData[6] != 0)
          {
            saveData[6] = 0;
            saveOptions();
            handleCommand(16);
          }
          menuOpen = true;
        }
      }
      // The main menu is the bottom of the stack; a pending submenu is pushed over it.
      pushMenu(0);

      if (pendingMenu != -1) {
        pushMenu(pendingMenu);
        pendingMenu = -1;
      }
    }
  }

  private static boolean updateGameplay() {
    // Per-frame menu update; returns true to stay in the menus and false once exitRequested asks
    // for the game.
    if (splashActive) {
      if (!commandPending)
      {
        // The splash animation is set up once, after any confirmation has been answered.
        if (!splashReady)
        {
          animPos = (screenWidth << 16);
          animState = 0;
          splashPhaseStart = (animBaseY = currentTime);

          animSpeed = MAX_ACCELERATION;

          animFrame = 1214;

          introMusicStarted = false;

          // A game that will resume skips the splash: animState 666 and the synthetic confirm key
          // close it at once.
          if (saveData[6] != 0)
          {
            animState = 666;
            instance.keyPressed(dataShorts[35] - 50);
          }

          splashReady = true;
        }

        // Three seconds after the intro starts, sound 18 is started once. introMusicStarted keeps
        // it from being started again.
        if ((!introMusicStarted) && (currentTime - splashPhaseStart >= 3000))
        {
          startSound(18);

          introMusicStarted = true;
        }

        if (animState == 2)
        {
          animState = 666;
          instance.keyPressed(dataShorts[35] - 50);
        }
      }

      repaintNeeded = true;
      return true;
    }

    if (exitRequested) return false;

    // A held pointer on a list becomes a drag once it has moved 5 pixels vertically from the
    // press, and the list then follows it.
    if (isKeyDown(97))
    {
      int h = getFontHeight(6);

      if (currentScreen == 5) h = getMenuItemHeight();

      int dy;
      if (((dy = pressPointerY - pointerY) <= -5) || (dy >= 5) || (dragging))
      {
        if (!dragging) savedScroll = scrollY;
        // The velocity is this frame's change in scroll (in 1/1024-pixel units). It is recorded
        // before scrollY moves, so on release the list keeps the speed of the last drag step.
        flingVelocity = (savedScroll + (dy << 10) - scrollY);

        scrollY = (savedScroll + (dy << 10));

        // The scroll is clamped to [0, (menuItemCount-visibleRows)*h] in fixed point. The lower clamp
        // comes second, so a list shorter than the view ends up at 0.
        if (scrollY > (menuItemCount - visibleRows) * h << 10) {
          scrollY = (menuItemCount - visibleRows) * h << 10;
        }
        if (scrollY < 0) scrollY = 0;

        dragging = true;
      }

      if (dragging)
      {
        // While dragging, the selection is pushed back inside the visible window of rows.
        while (selectedIndex * h << 10 < scrollY)
        {
          selectedIndex += 1;
        }
        while (((selectedIndex + 1) * h << 10) - scrollY > visibleRows * h << 10)
        {
          selectedIndex -= 1;
        }
      }
      else
      {
        handleTouchSelect();
      }
    }
    else if ((isKeyDown(97)) && (pointerEventThisPass))
    {
      handleTouchSelect();
    }

    // let the list glide on after the pointer is released
    if ((!dragging) && (!isKeyDown(97)) && (flingVelocity != 0))
    {
      flingTimer += frameDelta;

      while (flingTimer > 10)
      {
        scrollY += flingVelocity;

        // Every 10 ms the velocity keeps 920/1024 of itself: from 1024 it is 920 after one step
        // and about 350 after ten, and it stops below 10.
        flingVelocity = flingVelocity * 920 >> 10;

        if ((flingVelocity > -10) && (flingVelocity < 10)) flingVelocity = 0;
        int h = getFontHeight(6);

        if (currentScreen == 5) h = getMenuItemHeight();

        if (scrollY > (menuItemCount - visibleRows) * h << 10) {
          scrollY = (menuItemCount - visibleRows) * h << 10;
        }
        if (scrollY < 0) scrollY = 0;

        flingTimer -= 10;
      }
    }

    if (!lineDragging)
    {
      // On a text page a drag moves dragLine by whole lines, one per font-6 height of travel,
      // clamped to 0 and maxLine.
      dragStartLine = dragLine;
    }
    else if (currentScreen == 1)
    {
      dragLine = (dragStartLine + lineDragOffset / getFontHeight(6));

      if (dragLine < 0) {
        dragLine = 0;
        dragStartLine = 0;
      }
      if (dragLine > maxLine) {
        dragLine = maxLine;
        dragStartLine = maxLine;
      }
    }

    while (topRow > selectedIndex) {
      topRow -= 1;
    }
    while (topRow + visibleRows <= selectedIndex) {
      topRow += 1;
    }
    refreshRowMetrics();

    scrolled = true;

    // Moves to the next background sound when none is playing or the current one has run its
    // length.
    if ((currentSound < 0) || (currentTime > soundEndTime)) nextBackgroundSound();

    int entry = menuOpen && menuDepth >= 0 ? menuStack[menuDepth] : 0;

    if ((entry == 14) && (getFocusId() != -1)) {
      focusedRowId = getFocusId();
    }

    repaintNeeded = true;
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
    if (currentScreen == 5) h = getMenuItemHeight();

    if (py + h < contentTop()) return false;

    py += (scrollY >> 10);

    // Example: with contentTop 148, 50-pixel rows and no scroll, a pointer at y 260 is on row (260
    // - 148) / 50 = 2.
    int row = (py - contentTop()) / h;

    if (row < 0) return false; if (row >= menuItemCount) return false;

    if (py - contentTop() <= 0) return false;

    int type = dataShorts[2805 + (menuItems[row] << 2) + 2];

    if (type != 0) return false;
    selectedIndex = row;

    // volume slider row: pick the level from the pointer position
    if ((dataShorts[2805 + (menuItems[row] << 2)] == 5) && (menuItems[row] == 8))
    {
      if (isKeyDown(97))
      {
        String s = strings[dataShorts[2805 + (menuItems[row] << 2) + 3]] + " : ";
        int labelW = measureText(6, s);
        int totalW = labelW + 80;

        int startX = (screenWidth >> 1) - (totalW >> 1) + labelW;

        byte oldVal = saveData[1];
        int newVal = oldVal;
        if ((pointerX >= startX - labelW) && (pointerX < startX))
        {
          newVal = 0;
        }
        else if ((pointerX >= startX) && (pointerX < startX + 80))
        {
          // Example: a pointer 45 pixels into the bar gives (45 << 3) / 80 + 1 = 5, so the volume
          // becomes 40.
          int fill = (pointerX - startX << 3) / 80 + 1;
          newVal = fill << 3;
        }

        if (newVal != oldVal)
        {
          saveData[1] = ((byte)newVal);
          adjustSetting(0, 0);
        }
      }
      return false;
    }
    return true;
  }

  private static boolean openCommand(int action)
  {
    short type = dataShorts[2805 + (action << 2) + 1];

    if (!commandPending && type == 1)
    {
      commandPending = true;

      confirmCommand = action;

      savedDialogMode = dialogMode;

      // Row 7 has its own dialog text, strings[99]; other rows get strings[3] with %1 replaced by
      // the row's label.
      if ((dialogText = action == 7 ? strings[99] : null) == null)
      {
        dialogText = replacePlaceholder(strings[3], strings[dataShorts[2805 + (action << 2) + 3]], 1);
      }

      // Example: on a 640-pixel screen the margin is (24 * 44 / 224) + 44 + 640 * 3 / 80 = 4 + 44
      // + 24 = 72, leaving a 496-pixel box.
      int dialogMargin = (screenWidth - 616) * 44 / 224 + 44 + screenWidth * 3 / 80;

      setViewport(6, "\u0016" + dialogText, dialogMargin, contentTop(), screenWidth - dialogMargin - dialogMargin, bottomY() - contentTop(), 0, 0, 12, false);

      setMenuCursor(-1, false);

      dialogPage = 0;

      return false;
    }
    return true;
  }


    /**
     * Carries out a menu row: action 1 is confirm, 2 and 3 the two stepping keys. The row type
     * picks a submenu (1), an option toggle (4), a stepped setting (5), a built-in command (2) or
     * handleCommand (3).
     */
    private static void runAction(int row, int action) {
        // Each row in the dataShorts block starting at 2805 takes four shorts: type, param,
        // visibility and label string index. So row i begins at 2805 + 4*i; for i = 3 that is 2805
        // + 12 = 2817.
        short type = dataShorts[2805 + (row << 2)];

        short param = dataShorts[2805 + ((row << 2) + 1)];

        // Row 15 opens the link from APP_URL_PROP.
        if (action == 1 && row == 15) {

            checkUpdateUrl();
        }

        if (type == 1 && action == 1) {
            pushMenu(param);

        }
        if (type == 4 && action == 1) {
            // Type 4 flips saveData[param] between 0 and 1 and saves; switching byte 0, the sound,
            // off also stops the player.
            saveData[param] = (byte) (1 - saveData[param]);
            saveOptions();
            if (param == 0)
                stopPlayer();
            handleSelectPressed(param);
        }
        // Type 5 is a stepped setting: confirm toggles it, and the two stepping keys move it up or
        // down one step.
        if (type == 5) {
            if (action == 1) {
                adjustSetting(param, 100);
            }

            if (action == 2) {
                adjustSetting(param, 1);
            }

            if (action == 3) {
                adjustSetting(param, -1);
            }
            if (param == 0 && saveData[param] == 0)
                stopPlayer();
            saveOptions();
            handleSelectPressed(param);
        }
        if (type == 2 && action == 1) {
            // openCommand must accept the row before any command-specific effect runs.
            if (openCommand(row)) {
                // These comparisons use the row index rather than param, so the command numbers
                // are row positions in the table.
                if (row == 10)
                    exitRequested = true;
                if (row == 5)
                    exitApp();

                if (row == 12) {

                    popMenu();
                }
                if (row == 13) {
                    // confirmCommand == -1 means no action is waiting for confirmation. The dialog is
                    // then simply closed without running anything.
                    if (confirmCommand != -1) {
                        // Running the confirmed row again works because commandPending is still
                        // true, so openCommand skips the dialog and returns true; commandPending
                        // is cleared only afterwards.
                        runAction(confirmCommand, 1);
                        commandPending = false;
                        setMenuCursor(savedDialogMode, false);
                    } else {
                        commandPending = false;
                    }
                }
                if (row == 14) {
                    commandPending = false;
                    if (confirmCommand != -1) {
                        setMenuCursor(savedDialogMode, false);
                    }
                }
                if (row == 7) {
                    // Each reset leaves its own table cached with scoreMode set to its mode, so
                    // scoreMode keeps naming the cached table and any other mode is reloaded.
                    for (int slot = 0; slot < HIGH_SCORE_COUNT; ++slot) {
                        resetHighScores(slot);
                    }
                    deleteRecord(SAVE_FILE);
                    deleteRecord(TROPHIES_FILE);
                    // Only the first ten enabled flags are cleared. trophyUnlocked must therefore
                    // hold at least ten entries.
                    for (int slot = 0; slot < 10; ++slot) {
                        trophyUnlocked[slot] = false;
                    }
                    deleteRecord(NAMESTORE);

                    resetSlotNames();
                    // set defaults
                    saveData[5] = 0;
                    saveData[6] = 0;
                    saveData[3] = 0;
                    saveData[4] = 0;

                    saveOptions();

                    // turnCount goes back to zero before refillCycle, so the cycle is rebuilt
                    // from the start.
                    turnCount = 0;
                    refillCycle();
                }
                if (row == 9) {

                    // Row 9 turns sound on with the volume read at start, using 64 if that was 0.
                    saveData[1] = defaultVolume;
                    if (saveData[1] == 0)
                        saveData[1] = 64;

                    saveData[0] = 1;
                    setVolume(saveData[1]);
                }
            }
        }
        if (type == 3 && action == 1) {
            if (openCommand(row)) {
                handleCommand(row);
            }
        }
    }

    private static void handleMenuKeyRelease(int key) {

        // On screen 2 with item 14 on top of the stack, a tap either confirms at the end of the
        // list or steps the selected sprite. The sprite ids run from 1000 to 1001 + playerCount.
        if (currentScreen == 2 && !isKeyBound(key, 131112)
                && menuDepth >= 0) {
            if (menuStack[menuDepth] == 14) {
                if (isKeyBound(key, 97)) {
                    if (inSoftKeyZone()) {

                        saveSlotNames();

                        popMenu();
                        resetScene();
                        resetInput();
                    } else if (isTopHit()) {
                        // focusedRowId is only moved while the result stays inside
                        // 1000..1001+playerCount.
                        if (focusedRowId > 1000) {
                            selectSprite(focusedRowId - 1);
                        }
                    } else if (isBottomHit()) {

                        if (focusedRowId < 1001 + playerCount)
                            selectSprite(focusedRowId + 1);
                    }
                }
            }
        }
        if (!dragging && isKeyBound(key, 97)) {

            if (dialogMode == 0
                    && (currentScreen == 0 || currentScreen == 5)
                    && currentScreen != 2) {
                if (isTopHit()) {
                    // Keys 58 and 59 are queued as codes 108 and 109, a press and a release
                    // together.
                    instance.keyPressed(58);
                    instance.keyReleased(58);
                    return;
                } else if (isBottomHit()) {
                    instance.keyPressed(59);
                    instance.keyReleased(59);
                    return;
                }
            }
            // In the soft-key band, the left and right corners give keys 62 and 63; during a
            // dialog the band counts even over a row.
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
                // Subtracting 50 from dataShorts[35] gives the key code used for selection, the
                // same one sent on screen 4.
                instance.keyPressed(dataShorts[35] - 50);
                return;
            }
            if (currentScreen == 4) {
                instance.keyPressed(dataShorts[35] - 50);
            }
        }
        dragging = false;

    }

    private static void refreshMenu() {
        // Rebuilds the top menu from its record: dataShorts[2789 + menu] is the record's offset in
        // the block at 2718, whose words are screen kind, title string, item count (or text type),
        // then items.
        int item = menuStack[menuDepth];

        short baseIdx = dataShorts[item + 2789];

        // The high bit of the kind word is masked off.
        currentScreen = (short) (dataShorts[2718 + baseIdx] & (~0x8000));

        menuTitle = dataShorts[2718 + (baseIdx + 1)];
        menuItemCount = 0;
        topRow = 0;
        setMenuCursor(0, false);

        int fontHeight = getFontHeight(6);
        if (currentScreen == 5) {
            fontHeight = getMenuItemHeight();
        }
        visibleRows = ((bottomY() - contentTop()) / fontHeight);
        savedScroll = 0;
        scrollY = 0;
        dragging = false;

        if (selectedIndex >= visibleRows) {

            // scrollY is a fixed-point scroll offset with 10 fraction bits. With selectedIndex 12,
            // 10 visible rows and 28-pixel rows it is 3 * 28 << 10.
            scrollY = (selectedIndex - visibleRows + 1) * fontHeight << 10;
        }
        // These loops shift topRow until selectedIndex falls inside the visible window
        // [topRow, topRow + visibleRows).
        while (topRow > selectedIndex) {
            --topRow;
        }
        while (topRow + visibleRows <= selectedIndex) {
            ++topRow;
        }
        if (currentScreen == 5) {
            visibleRows = ((bottomY() - contentTop()) / getMenuItemHeight());
        } else {
            visibleRows = ((bottomY() - contentTop()) / getFontHeight(6));
        }

        if (currentScreen == 0 || currentScreen == 5) {
            int bestIdx = -1;
            // Item visibility: 0 is selectable, 1 listed but greyed and skipped by the cursor, 2
            // hidden; -1 marks an empty place in the list.
            for (int k = 3; k < dataShorts[2718 + (baseIdx + 2)] + 3; k++) {
                short rowItem;

                if ((rowItem = dataShorts[2718 + (baseIdx + k)]) != -1
                        // IF THE NODE ISN'T TO BE HIDDEN
                        && dataShorts[2805 + ((rowItem << 2) + 2)] != 2) {

                    // ADD IT TO THE LIST
                    menuItems[menuItemCount] = rowItem;

                    // IF THIS IS THE FIRST SELECTABLE VALUE
                    if (bestIdx == -1
                            && dataShorts[2805 + ((rowItem << 2) + 2)] == 0) {
                        // RECORD IT
                        bestIdx = menuItemCount;

                    }
                    // INCREASE ITEM COUNT
                    menuItemCount = menuItemCount + 1;
                }
            }

            // IF THE SELECTED ITEM ISN'T SELECTABLE, MOVE TO THE FIRST ONE THAT IS
            if (dataShorts[2805 + ((menuItems[selectedIndex] << 2) + 2)] != 0
                    && bestIdx > -1) {
                selectedIndex = bestIdx;

            }
        } else if (currentScreen == 2) {

            if (item == 14) {
                showMainMenu();
            }
        } else if (currentScreen == 1) {
            // On a text page, text type 1 shows string textArg, with strings[87] added for menu 3,
            // and type 2 shows the score table of mode textArg.
            String text = "";
            short textType = dataShorts[2718 + (baseIdx + 2)];

            short textArg = dataShorts[2718 + (baseIdx + 3)];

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
            setViewport(6, text, 44 + ((screenWidth - 616)) * 44 / 224 + screenWidth
                    * 3 / 80, contentTop(), screenWidth
                    - (44 + ((screenWidth - 616)) * 44 / 224 + screenWidth
                            * 3 / 80)
                    - (44 + ((screenWidth - 616)) * 44 / 224 + screenWidth
                            * 3 / 80), bottomY() - contentTop(), 0, 0, 12,
                    false);

            setMenuCursor(-1, false);

            dragLine = 0;

            // The page counts as one item.
            menuItemCount = menuItemCount + 1;
        }
        if (item == 2) {
            // dataShorts[2835] is the visibility word of row 7. Opening item 2 hides that row and
            // opening item 0 shows it again.
            dataShorts[2835] = 2;
        }
        if (item == 0) {

            dataShorts[2835] = 0;
        }
        refreshRowMetrics();
    }

    private static void pushMenu(int item) {
        // Saves the current level's cursor and opens item with the cursor at 0; nesting must stay
        // within the six levels of menuStack.
        if (menuDepth >= 0) {

            menuCursors[menuDepth] = selectedIndex;
        }
        menuDepth = menuDepth + 1;

        menuStack[menuDepth] = item;
        selectedIndex = 0;
        refreshMenu();
    }

    private static void popMenu() {

        // Calling this at menuDepth 0 leaves the index at -1, so callers must only pop from a
        // nested menu.
        menuDepth = menuDepth - 1;

        selectedIndex = menuCursors[menuDepth];
        refreshMenu();
    }

    // Confirm on the text page of menu 6 closes it, as back does.
    private static void acceptDialog() {
        popMenu();
    }

    private static void acceptMenu() {
        popMenu();
    }

    private static int findOptionIndex(int item, int value) {
        // Position of value among the entries of menu item, or -1 if it is not there.
        short baseIdx = dataShorts[item + 2789];

        for (int i = 0; i < dataShorts[2718 + (baseIdx + 2)]; i++) {
            if (dataShorts[2718 + (baseIdx + 3) + i] == value)
                return i;
        }
        return -1;
    }

    private static int getRowHeight() {
        // Row height of a list screen: the font-6 height for kind 0, the menu item height for kind
        // 5, and 0 on other screens.
        if (currentScreen == 0 || currentScreen == 5) {
            int fontHeight = getFontHeight(6);
            if (currentScreen == 5)
                fontHeight = getMenuItemHeight();
            return fontHeight;
        }
        return 0;
    }

    private static int getVisibleHeight() {
        // Height of the list, capped at the content area between contentTop and bottomY.
        if (currentScreen == 0 || currentScreen == 5) {
            int fontHeight = getFontHeight(6);
            if (currentScreen == 5)
                fontHeight = getMenuItemHeight();
            int height;
            if ((height = menuItemCount * fontHeight) > bottomY() - contentTop()) {
                height = bottomY() - contentTop();
            }
            return height;
        }
        return 0;
    }

    private static boolean isTouchInRegion(int region) {
        // Region 0 and 1 are left and right of the selected setting row's label and bar; 2 and 3
        // are the upper and lower halves of the bottom band's centre strip.
        int leftHit = 0;
        int rightHit = 0;
        int upHit = 0;
        int downHit = 0;
        if (menuTitle != -1) {
            int cell = menuItems[selectedIndex];
            short cellKind = dataShorts[2805 + (cell << 2)];
            if (pointerY <= screenHeight - 1 - SOFTKEY_HEIGHT
                    && (cellKind == 5 || cellKind == 6)) {
                measureText(6, strings[dataShorts[2805 + ((cell << 2) + 3)]]
                        + (cellKind == 5 ? " : " : ""));
                int px = pointerX;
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

        // openUrl itself exits the app when the platform must close it to open the URL.
        openUrl(engine.getAppProperty(APP_URL_PROP));

    }

    private static void refreshRowMetrics() {
        if (currentScreen == 0 || currentScreen == 5) {
            getFontHeight(6);
            if (currentScreen == 5) {
                getMenuItemHeight();
            }
        }
    }

    private static void drawScrollControls(boolean canUp, boolean canDown) {
        if (showLoadingOverlay)
            return;

        drawRowLabels(canUp, canDown);
    }

    /**
     * Draws the soft-key labels, string ids with -1 for none, or their icons; a text label turns
     * white while the pointer is held in its corner.
     */
    private static void drawSoftKeys(int left, int right) {
        if (showLoadingOverlay) {
            return;
        }
        if (drawSideButton(true, left)) {
            left = -1;
        }

        if (drawSideButton(false, right)) {
            right = -1;
        }

        boolean leftActive = false;
        boolean rightActive = false;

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

    private static void paintMenuScreen() {
        // Draws the menu view: a confirmation dialog over the background, the splash animation, or
        // the top menu by screen kind.
        setClipRect(0, 0, screenWidth, screenHeight);
        if (commandPending) {

            paintScreen();


            graphics.setColor(0xaaaaaa);
            drawText(6, textX, textY, scrollPos >> 10);

            drawScrollControls(currentLine > 0 || scrollPos > 0, currentLine < lastPageLine
                    - 1);
            drawSoftKeys(1, 2);
            return;
        }

        if (splashActive) {

            if (saveData[6] == 0 && animState <= 1) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawImageGlyph(SPLASHSCREEN_SPRITE, screenWidth >> 1, screenHeight >> 1,
                        3, 0);

                switch (animState) {
                case 0:
                    // At the start animPos >> 16 equals screenWidth, so animSpeed is 320 << 10 and
                    // a 20 ms frame moves the image 50 pixels; the speed falls in step with the
                    // distance left, so the image eases into the centre.
                    animSpeed = (animPos >> 16) * MAX_ACCELERATION
                            / screenWidth;
                    animPos -= animSpeed * frameDelta / 2;
                    if (animFrame == 1212) {
                        if (currentTime - splashPhaseStart > ONIMAGE_TIME)
                            animState = 2;
                    } else {
                        if (currentTime - splashPhaseStart > START_TIME) {
                            ++animState;
                            splashPhaseStart = currentTime;
                        }
                    }
                    break;
                case 1:
                    // Sliding out, the speed drops by 56 per millisecond of frame time and turns
                    // negative, so the image accelerates off to the left.
                    animSpeed -= (56 * frameDelta);

                    animPos += animSpeed * frameDelta;

                    if (currentTime - splashPhaseStart > 3000) {

                        animPos = screenWidth << 16;
                        animState = 0;
                        splashPhaseStart = currentTime;

                        // Images 1214, 1213 and 1212 are shown in turn; after 1212 the splash
                        // waits ONIMAGE_TIME and ends.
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
                drawImageGlyph(animFrame, (screenWidth >> 1) + (animPos >> 16),
                        screenHeight >> 1, 3, 0);
            }
            drawSoftKeys(84, -1);
            return;
        }

        // Marks the menus as idle for run's wait at the end of the frame.
        menuIdle = true;
        paintScreen();

        int offset = contentTop() - (scrollY >> 10);

        // banner
        graphics.setColor(0xff0000);
        drawText(16389, strings[menuTitle], screenWidth >> 1, 11, 17);
        int softKey = -1;
        // The right soft key is back (5) when the menu is nested, otherwise string 8 or 7
        // depending on inGame.
        int softKeyRight = menuDepth > 0 ? 5
                : inGame ? 8 : 7;

        switch (currentScreen) {
        case 0: {
            int oldClipX = clipX;
            int oldClipY = clipY;
            int oldClipW = clipW;
            int oldClipH = clipH;
            setClipRect(0, contentTop(), screenWidth, bottomY()
                    - contentTop() + 1);
            for (int row = 0; row < menuItemCount; row++) {

                int rowOffset = menuItems[row] << 2;

                short itemType = dataShorts[rowOffset + 2805];

                short itemParam = dataShorts[2805 + (rowOffset + 1)];

                short visibility = dataShorts[2805 + (rowOffset + 2)];

                short labelIndex = dataShorts[2805 + (rowOffset + 3)];
                String itemText = strings[labelIndex];
                int textColor = 0xaaaaaa;
                int labelX;
                // Toggle rows show their label with strings[9] or strings[10], depending on the
                // option byte.
                if (itemType == 4) {

                    String labelPrefix = itemText + " : ";
                    if (saveData[itemParam] == 1) {
                        itemText = labelPrefix + strings[9];
                    } else {
                        itemText = labelPrefix + strings[10];
                    }
                }
                labelX = screenWidth >> 1;
                // Setting rows show the label followed by an 80-pixel bar of blocks; the label is
                // centred over the width left of the bar.
                if (itemType == 5) {
                    itemText = itemText + " : ";
                    int labelWidth;
                    int totalWidth = (labelWidth = measureText(6, itemText)) + 80;
                    int barX;
                    labelX = (barX = (screenWidth >> 1) - (totalWidth >> 1) + labelWidth)
                            - (labelWidth >> 1);
                    if (itemParam == 0) {
                        drawBlockBar(barX, offset, getFontHeight(6), saveData[1]);
                    } else {
                        drawBlockBar(barX, offset, getFontHeight(6),
                                saveData[itemParam]);
                    }
                }
                // Greyed rows are drawn dim; the selected row is white and sets the left soft key
                // to describe what confirm will do.
                if (visibility == 1)

                {
                    textColor = 0x555555;
                } else {
                    if (row == selectedIndex) {
                        textColor = MAX_COLOR;
                        if (itemType == 4) {
                            softKey = 6;
                        } else {
                            if (itemType == 5) {
                                if (itemParam == 0) {
                                    softKey = saveData[1] != 0 ? 10
                                            : 9;
                                } else {

                                    softKey = saveData[itemParam] != 0 ? 10
                                            : 9;
                                }
                            } else {
                                softKey = 4;
                            }
                        }
                    }
                }
                graphics.setColor(textColor);
                drawText(row == selectedIndex ? 7 : 6, itemText, labelX, offset,
                        17);

                // DRAW THE ARROWS
                if ((itemType == 5 || itemType == 6) && row == selectedIndex) {
                    int itemId = rowOffset >> 2;
                    if (!showLoadingOverlay) {
                        drawSideMarkers(true, true, itemId, offset);
                    }
                }
                offset += getFontHeight(6);
            }
            setClipRect(oldClipX, oldClipY, oldClipW, oldClipH);
            // Down scrolling is still allowed while scrollY is below the largest offset, (menuItemCount -
            // visibleRows) rows in fixed point.
            drawScrollControls(scrollY > 0, scrollY < ((menuItemCount - visibleRows)
                    * getRowHeight() << 10) - 1);

            drawSoftKeys(softKey, softKeyRight);

            return;
        }
        case 1:
            graphics.setColor(0xaaaaaa);
            drawText(6, 44 + ((screenWidth - 616)) * 44 / 224 + screenWidth * 3 / 80,
                    boxY, scrollPos >> 10);

            drawScrollControls(currentLine > 0 || scrollPos > 0, currentLine < lastPageLine - 1);

            drawSoftKeys(-1, softKeyRight);
            return;
        case 2: {
            int item;
            if ((item = menuStack[menuDepth]) == 10) {

                drawFramedBox(44 + ((screenWidth - 616)) * 44 / 224, contentTop(),
                        screenWidth - 2 * (44 + ((screenWidth - 616)) * 44 / 224),
                        screenHeight - contentTop() - SOFTKEY_HEIGHT);

                drawText(textFont, textX, textY,
                        scrollPos >> 10);

                drawHeader(strings[trophyNameId(selectedTrophy)],
                        contentTop() + 5, true);
                drawRowLabels(currentLine > 0 || scrollPos > 0, currentLine < lastPageLine - 1);

                drawSoftKeys(-1, 5);
            } else if (item == 9) {

                drawFramedBox(44 + ((screenWidth - 616)) * 44 / 224, contentTop(),
                        screenWidth - 2 * (44 + ((screenWidth - 616)) * 44 / 224),
                        screenHeight - contentTop() - SOFTKEY_HEIGHT);

                drawText(textFont, textX, textY,
                        scrollPos >> 10);

                String difficultyName;
                switch (difficulty) {
                case 0:
                    difficultyName = strings[23];
                    break;
                case 1:
                    difficultyName = strings[24];
                    break;
                case 2:
                    difficultyName = strings[25];
                    break;
                case 3:
                    difficultyName = strings[26];
                    break;
                default:
                    difficultyName = "";
                    break;
                }
                drawHeader(difficultyName, contentTop() + 5, true);
                drawRowLabels(currentLine > 0 || scrollPos > 0, currentLine < lastPageLine - 1);
                drawSoftKeys(-1, 5);
            } else if (item == 14) {
                drawRowLabels(layoutTop + scrollPosY < boundsY, layoutBottom + scrollPosY > boundsY + boundsH);
            }

            return;
        }
        case 5: {
            int oldClipX = clipX;
            int oldClipY = clipY;
            int oldClipW = clipW;
            int oldClipH = clipH;
            setClipRect(0, contentTop(), screenWidth, bottomY()
                    - contentTop() + 1);
            for (int row = 0; row < menuItemCount; row++) {

                int rowOffset = menuItems[row] << 2;

                short itemType = dataShorts[rowOffset + 2805];
                if (dataShorts[2805 + (rowOffset + 2)] != 1
                        && row == selectedIndex) {
                    softKey = (itemType == 4 || itemType == 5) ? 6
                            : 4;
                }
                drawMenuItem(offset, rowOffset >> 2);
                offset += getMenuItemHeight();
            }
            setClipRect(oldClipX, oldClipY, oldClipW, oldClipH);
            drawScrollControls(scrollY > 0, scrollY < ((menuItemCount - visibleRows)
                    * getRowHeight() << 10) - 1);

            drawSoftKeys(softKey, softKeyRight);
            return;
        }
        default:
            return;
        }

    }

    // Draws an icon in place of a soft key label; false when the key has no icon.
    private static boolean drawSideButton(boolean left, int labelId) {
        int iconSprite;
        if (gameInitialized) {
            // Icons come in pairs: softKeyIcon(labelId) - 1 is the normal image and
            // softKeyIcon(labelId) the pressed one, so label 2 uses 115 and 116.
            iconSprite = softKeyIcon(labelId) > 0 ? softKeyIcon(labelId) - 1 : -1;
        } else {
            iconSprite = -1;
        }
        if (iconSprite == -1) {
            return false;
        }

        int anchor = left ? 36 : 40;
        int pressedIcon = softKeyIcon(labelId);
        boolean hit = false;
        if (isKeyDown(97)) {
            int h = screenHeight - (screenHeight - 1 - SOFTKEY_HEIGHT);
            int x0 = (anchor & 0xd) == 4 ? 0
                    : screenWidth - 64;
            // The hit box is the 64-pixel corner of the soft-key band on the icon's side.
            int y0 = (anchor & 0x32) == 16 ? 0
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

        drawImageGlyph(hit && pressedIcon != -1 ? pressedIcon : iconSprite, x, screenHeight - 6, anchor, 0);
        return true;
    }

	/**
	 * Only setting 0, the music volume in byte 1, is handled; it moves through the nine levels 0,
	 * 8 to 64, and a step past either end wraps, so 64 + 8 goes to 0.
	 */
	private static void adjustSetting(int idx, int delta) {
		switch (idx) {
			case 0: {
				// idx=0, 背景音樂設定
				byte oldval = saveData[1];
				if (delta == 100) {
					// 如果背景音樂不是0，改0；反之改64
					if (saveData[1] > 0) {
						saveData[1] = 0;
					} else {
						saveData[1] = 64;
					}
				} else if (delta > 0) {
					// 先 + 8,如果超過最大值(64),改0
					if ((saveData[1] += 8) > 64) {
						saveData[1] = 0;
					}
				} else if (delta < 0) {
					// 先 - 8,如果小於0,改最大值(64)
					if ((saveData[1] -= 8) < 0) {
						saveData[1] = 64;
					}
				}
				// 音量為0時關閉音樂,反之開啟
				if (saveData[1] == 0) {
					saveData[0] = 0;
				} else {
					saveData[0] = 1;
				}
				// 音樂在開與關之間切換時
				if ((saveData[1] == 0 && oldval != 0) ||
					(saveData[1] != 0 && oldval == 0)) {
					handleSelectPressed(1);
				}
				setVolume(saveData[1]);
				return;
			}
		}
	}

	private static void runSpriteCommand(int sprite, int command, int phase)
	{
		switch (sprite) {
			case -1:
				return;
			default:
				break;
		}

		// phase 2 runs phase 0 first and then continues as phase 1
		if (phase == 2) {
			runSpriteCommand(sprite, command, 0);
			phase = 1;
		}

		switch (command) {

		case 0:
			if (phase == 0) {
				setSpriteState(sprite, 1, true);
			}
			return;

		default:
			break;
		}
	}

	private static void showSprite(int idx) {
		// Focuses the sprite only when it is visible.
		if (sprites[idx].visible) {
            setActiveSprite(idx);
        }
	}

	private static void setActive(boolean newActive) {
		// Turning the scene active drops any held sprite and, if nothing is focused, focuses the
		// sprite with id 0.
		if (active == newActive) {
            return;
        }
		active = newActive;
        if (newActive && spriteCount > 0) {
            releaseHeldSprite();
            if (focusSprite == -1) {
                int idx;
                if ((idx = findSpriteIndexById(0)) != -1) {
                    showSprite(idx);
                }
            }
        }
	}

    private static int getSpriteScreenX(int sprite)
    {
        int x = getSpriteX(sprite);
        if (!sprites[sprite & 0xf0ffffff].scrollable) {
            return x;
        }
        if (x < boundsX + (boundsW >> 1)) {
            return x - leftGap;
        }
        return x + rightGap;
    }

    private static int getSpriteScreenY(int sprite)
    {
        int y = getSpriteY(sprite);
        if (!sprites[sprite & 0xf0ffffff].scrollable) {
            return y;
        }
        if (y < boundsY + (boundsH >> 1)) {
            return y - topGap;
        }
        return y + bottomGap;
    }

    // Compares how well two candidates line up with the reference along the
    // primary axis: -1 favours the first candidate, 1 the second, 0 a tie.
    private static int compareSpriteDistance(int focusPos, int focusSize,
                                      int newPos, int newSize,
                                      int bestPos, int bestSize,
                                      int unused,
                                      int focusCross, int focusCrossSize,
                                      int newCross, int newCrossSize,
                                      int bestCross, int bestCrossSize)
    {
        int focusMid = focusPos + (focusSize >> 1);
        int newMid = newPos + (newSize >> 1);
        int bestMid = bestPos + (bestSize >> 1);
        int focusCrossMid = focusCross + (focusCrossSize >> 1);
        int newCrossMid = newCross + (newCrossSize >> 1);
        int bestCrossMid = bestCross + (bestCrossSize >> 1);
        int dx1 = focusMid - newMid;
        int dx2 = focusMid - bestMid;
        int dy1 = focusCrossMid - newCrossMid;
        int dy2 = focusCrossMid - bestCrossMid;
        if (dx1 < 0) dx1 = -dx1;
        if (dx2 < 0) dx2 = -dx2;
        if (dy1 < 0) dy1 = -dy1;
        if (dy2 < 0) dy2 = -dy2;
        // Score is the primary-axis offset divided by the squared distance, scaled by 65536, so a
        // closer and better-aligned candidate scores higher. Example: dx=3, dy=4 gives (3<<16)/25
        // = 7864. A zero offset on the primary axis scores 0, also where both offsets are zero
        // and the division would fail.
        int newScore = dx1 == 0 ? 0 : (dx1 << 16) / (dx1 * dx1 + dy1 * dy1);
        int bestScore = dx2 == 0 ? 0 : (dx2 << 16) / (dx2 * dx2 + dy2 * dy2);
        if (newScore == bestScore) {
            return 0;
        } else if (newScore > bestScore) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Keeps bestSprite unless newSprite reaches past the selection's far edge in the move
     * direction, is visible, and lines up better according to compareSpriteDistance; with no best
     * yet, the first acceptable candidate wins.
     */
    private static int pickNearerSprite(int incX, int incY,
                                 int selX, int selY, int selW, int selH,
                                 int sprX, int sprY, int sprW, int sprH,
                                 int newSprite, int bestSprite)
    {
        if ( (incX > 0 && (sprX + sprW <= selX + selW))
            || (incX < 0 && (sprX >= selX))
            || (incY > 0 && (sprY + sprH <= selY + selH))
            || (incY < 0 && (sprY >= selY))
             ) {
            return bestSprite;
        }
        if ((sprites[newSprite & 0xf0ffffff].visible == false)) {
            return bestSprite;
        }
        if (bestSprite == -1) {
            return newSprite;
        }
        int focus = focusSprite;
        // sprite positions and sizes
        int focusX = getSpriteScreenX(focus);
        int focusY = getSpriteScreenY(focus);
        int focusW = sprites[focus & 0xf0ffffff].width;
        int focusH = sprites[focus & 0xf0ffffff].height;
        int newX = getSpriteScreenX(newSprite);
        int newY = getSpriteScreenY(newSprite);
        int newW = sprites[newSprite & 0xf0ffffff].width;
        int newH = sprites[newSprite & 0xf0ffffff].height;
        int bestX = getSpriteScreenX(bestSprite);
        int bestY = getSpriteScreenY(bestSprite);
        int bestW = sprites[bestSprite & 0xf0ffffff].width;
        int bestH = sprites[bestSprite & 0xf0ffffff].height;
        if (flatMode) {
            // flat mode: ignore x coordinates/width
            focusX = 0;
            newX = 0;
            bestX = 0;
            focusW = 1;
            newW = 1;
            bestW = 1;
        }
        if (!(incY == 0
              ? compareSpriteDistance(focusX, focusW, newX, newW, bestX, bestW, 0, focusY, focusH, newY, newH, bestY, bestH) == -1
              : incX == 0
                 && compareSpriteDistance(focusY, focusH, newY, newH, bestY, bestH, 0, focusX, focusW, newX, newW, bestX, bestW) == -1))
        {
            return bestSprite;
        }
        return newSprite;
    }

    // Eases from startV (time <= 0) to stopV (time >= total), clamped to their range.
    private static int easeValue(int startV, int stopV, int time, int total)
    {
        if (time < 0) return startV;
        if (time > total) return stopV;
        // Example: time 100 of 400 gives eased = 100 * (-64 + 512) >> 8 = 175, so a quarter of the
        // time covers 175/400 of the way and the motion slows towards the end.
        int eased = time * ((-(time << 8) / total) + 512) >> 8;
        int interpol = (startV * (total - eased) + stopV * eased) / total;
        if (interpol < (startV < stopV ? startV : stopV))
        {
            interpol = (startV < stopV ? startV : stopV);
        }
        if (interpol > (startV > stopV ? startV : stopV))
        {
            interpol = (startV > stopV ? startV : stopV);
        }
        return interpol;
    }

    private static void repeatHeldKey()
    {
        // Releasing the key clears repeatKey, which stops the repeat until a key is pressed again.
        if (!isKeyDown(repeatKey)) {
            repeatKey = 0;
            return;
        }
        // first repeat after 400 ms, then every 100 ms
        int timeAgo;
        // keyPressTime holds the time of the last repeat and advances by fixed steps rather than being
        // reset to currentTime. A long frame therefore fires several catch-up moves in one call.
        while((timeAgo = currentTime - keyPressTime) > 400 && keyRepeatCount < 1
              || timeAgo > 100 && keyRepeatCount >= 1) {
            moveFocusByKey(repeatKey);
            if (keyRepeatCount < 1) {
                keyPressTime +=400;
            } else {
                keyPressTime += 100;
            }
            keyRepeatCount++;
        }
    }

    private static void moveFocusByKey(int keyCode)
    {
        if (frozen || spriteCount <= 0) {
            return;
        }
        moving = true;
        moving = false;
        if (!keyNavEnabled) {
            return;
        }
        boolean wasFocus = focusSprite != -1; /* a selection exists */
        moving = true;
        if (active && focusSprite == -1)
            setActiveSprite(0);
        if (!active) {
            setActive(true);
            if (focusSprite == -1) {
                showSprite(0);
            }
        }
        boolean handled = false;
        if (wasFocus) {
            if (isKeyBound(keyCode, 458768)) { // fire
                runSpriteCommand(focusSprite, 0, 0);
                handled = true;
            }
            if (!handled) {
                int dh = 0;
                int dv = 0;
                if (isKeyBound(keyCode, 262152) && controlsEnabled) { dh--; } // left
                if (isKeyBound(keyCode, 262156) && controlsEnabled) { dh++; } // right
                if (isKeyBound(keyCode, 262144)) { dv--; } // up
                if (isKeyBound(keyCode, 262148)) { dv++; } // down
                if (dh != 0 || dv != 0) {
                    int bestSprite = -1;
                    int selectionX, selectionY, selectionW, selectionH;
                    // sprite positions and sizes
                    if (focusSprite != -1) {
                        selectionX = getSpriteScreenX(focusSprite);
                        selectionY = getSpriteScreenY(focusSprite);
                        selectionW = sprites[focusSprite].width;
                        selectionH = sprites[focusSprite].height;
                    } else {
                        // dummy selection sprite for starting
                        selectionX = pointerX;
                        selectionY = pointerY;
                        selectionW = 1;
                        selectionH = 1;
                    }
                    leftGap = 0;  // left
                    rightGap = 0; // right
                    bottomGap = 0; // down
                    topGap = 0;     // up
                    // Records, per side, the largest distance between the layout edge and a
                    // scrollable, visible sprite lying outside the viewport on that side;
                    // getSpriteScreenX and getSpriteScreenY use these gaps.
                    for (int i = 0; i < spriteCount; ++i) {
                        if (sprites[i].scrollable && sprites[i].visible) {
                            int sx = getSpriteX(i);
                            int sy = getSpriteY(i);
                            int width = sprites[i].width;
                            int gap;
                            if (sy + sprites[i].height > layoutTop && sy < layoutBottom) {
                                if (sx < boundsX && sx > layoutLeft) {
                                    gap = sx - layoutLeft;
                                    if (gap > leftGap) {
                                        leftGap = gap;
                                    }
                                } else {
                                    if (sx > boundsX + boundsW
                                        && sx < layoutRight) {
                                        gap = layoutRight - sx;
                                        if (gap > rightGap) {
                                            rightGap = gap;
                                        }
                                    }
                                }
                            }
                            if (sx + width > layoutLeft && sx < layoutRight) {
                                if (sy < boundsY && sy > layoutTop) {
                                    gap = sy - layoutTop;
                                    if (gap > topGap) {
                                        topGap = gap;
                                    }
                                } else {
                                    if (sy > boundsY + boundsH
                                        && sy < layoutBottom) {
                                        gap = layoutBottom - sy;
                                        if (gap > bottomGap) {
                                            bottomGap = gap;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    for (int i = 0; i < spriteCount; ++i) {
                        if (i != focusSprite
                            && sprites[i].selectable) {
                            int candidateX = getSpriteScreenX(i);
                            int candidateY = getSpriteScreenY(i);
                            int candidateW = sprites[i].width;
                            int candidateH = sprites[i].height;
                            if (flatMode) {
                                // flat mode => compare only y, ignore x coordinates
                                bestSprite = pickNearerSprite(0, dv,
                                                              0, selectionY, 1, selectionH,
                                                              0, candidateY, 1, candidateH,
                                                              i, bestSprite);
                            } else {
                                bestSprite = pickNearerSprite(dh, dv,
                                                              selectionX, selectionY, selectionW, selectionH,
                                                              candidateX, candidateY, candidateW, candidateH,
                                                              i, bestSprite);
                            }
                        }
                    }
                    if (bestSprite != -1) {
                        // The mask clears the 0x0F000000 bits that the position helpers read as
                        // shift flags.
                        setActiveSprite(bestSprite & 0xf0ffffff);
                    }
                }
            }
        }
        moving = false;
	}

    private static void handleKeyHeld(int keyCode)
    {
        if (inputLocked) return;
        if (frozen || spriteCount <= 0) {
            return;
        }
        moving = true;
        moving = false;
        if (!keyNavEnabled) {
            return;
        }
        boolean wasFocus = focusSprite != -1; /* a selection exists */
        if (wasFocus) {
            if (isKeyBound(keyCode, 458768)) {
                /* FIRE */
                runSpriteCommand(focusSprite, 0, 1);
                return;
            }
            if (focusSprite != -1 && sprites[focusSprite].type == 1) {
                if (isKeyBound(keyCode, 262152)) {
                    runSpriteCommand(focusSprite, 1, 1);
                    return;
                }
                if (isKeyBound(keyCode, 262156)) {
                    runSpriteCommand(focusSprite, 2, 1);
                }
            }
        }
    }

    private static int getFocusId() {
		if (focusSprite == -1) {
            return -1;
        }
        return sprites[focusSprite].id;
	}

	private static int findSpriteIndexById(int id) {
		for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i].id == id) {
                return i;
            }
        }
        // not found
        return -1;
	}

	private static void setFlatMode(boolean flat) {
		controlsEnabled = !flat;
        flatMode = flat;
	}

	private static void layoutSprite(int id, int originX, int originY, int w, int h) {
		// Moves the sprite to a new origin, applies its anchor, and recomputes the layout bounds
		// from every sprite.
		int index = findSpriteIndexById(id);
        if (index == -1) return;
        sprites[index].originX = originX;
        sprites[index].originY = originY;
        // the size is fixed regardless of w and h
        sprites[index].width = 69;
        sprites[index].height = 96;

        computeSpriteAnchor(sprites[index]);
        /* update bounding box */
        layoutLeft = Integer.MAX_VALUE;
        layoutTop = Integer.MAX_VALUE;
        layoutRight = Integer.MIN_VALUE;
        layoutBottom = Integer.MIN_VALUE;
        for (int i = 0; i < spriteCount; ++i) {
            Sprite sp = sprites[i];
            int sx = getSpriteX(i);
            int sy = getSpriteY(i);
            int ex = sx + sp.width;
            int ey = sy + sp.height;
            if (sx < layoutLeft) {
                layoutLeft = sx;
            }
            if (sy < layoutTop) {
                layoutTop = sy;
            }
            if (ex > layoutRight) {
                layoutRight = ex;
            }
            if (ey > layoutBottom) {
                layoutBottom = ey;
            }
        }
	}

	private static void setSpriteVisible(int id, boolean visible) {
		int index = findSpriteIndexById(id);
        if (index != -1) {
            sprites[index].visible = visible;
        }
	}

	private static void computeSpriteAnchor(Sprite sprite) {
		// dx and dy count half sizes: HCENTER gives 1 and RIGHT 2, so a 69-wide sprite with
		// HCENTER and origin 100 gets x = 100 - 34 = 66, and with RIGHT 31; flags 8 and 2 negate
		// them.
		int anchor = sprite.anchorFlags;
        int flags = sprite.flags;
        int dx = 0;
        int dy = 0;
        if ((flags & 0x10) == 0) {
            if ((anchor & Graphics.RIGHT) != 0) dx = 2;
            if ((anchor & Graphics.HCENTER) != 0) dx = 1;
            if ((flags & 8) != 0) dx = -dx;
        } else {
            if ((anchor & Graphics.LEFT) != 0) dx = 1;
            if ((anchor & Graphics.RIGHT) != 0) dx = -1;
        }
        if ((flags & 0x20) == 0) {
            if ((anchor & Graphics.BOTTOM) != 0) dy = 2;
            if ((anchor & Graphics.VCENTER) != 0) dy = 1;
            if ((flags & 2) != 0) dy = -dy;
        } else {
            if ((anchor & Graphics.TOP) != 0) dy = 1;
            if ((anchor & Graphics.BOTTOM) != 0) dy = -1;
        }
        /* apply change */
        sprite.x = sprite.originX - (dx * sprite.width >> 1);
        sprite.y = sprite.originY - (dy * sprite.height >> 1);
	}

	private static void moveSpriteToFront(int idx) {
		/* remove idx from list */
        int moved = drawOrder[idx];
        int end;
        for (end = idx + 1; end < spriteCount; ++end) ;
        for (int i = idx; i < end - 1; ++i) {
            drawOrder[i] = drawOrder[i + 1];
        }
        /* add it at the end */
        drawOrder[end - 1] = moved;
	}

	private static void setSpriteLabel(int id, String text) {
		int index;
        if ((index = findSpriteIndexById(id)) != -1) {
            sprites[index].label = text;
        }
	}

	private static void resetScene() {
		// Empties the sprite scene and restores the default viewport, scroll, focus and navigation
		// settings.
		for (int i = 0; i < spriteCount; ++i) {
            Sprite sprite;
            if ((sprite = sprites[i]).extraData != null) {
                sprite.extraData = null;
            }
            sprite.label = null;
            sprite.history = null;
            sprites[i] = null;
        }
        spriteCount = 0;
        focusSprite = -1;
        hoverSprite = -1;
        dragging2 = false;
        needsLayout = true;

        if (frozen) {
            for (int i = 0; i < spriteCount; ++i) {
                setSpriteState(i, 6, false);
            }
        }
        frozen = false;
        keyNavEnabled = false;
        lastSpriteId = 0;
        setFlatMode(false);
        margin = 0;
        scrollDuration = 400;
        edgeScroll = false;
        dragActive = false;
        setViewport(0, 0, screenWidth, screenHeight);
        scrollStartTime = 0;
        scrollFromY = 0;
        scrollFromX = 0;
        scrollPosY = 0;
        scrollPosX = 0;
        scrolling = false;
        inputLocked = false;
        repeatKey = 0;
        moving = false;
        controlsEnabled = true;
        layoutLeft = Integer.MAX_VALUE;
        layoutTop = Integer.MAX_VALUE;
        layoutRight = Integer.MIN_VALUE;
        layoutBottom = Integer.MIN_VALUE;
	}

	private static void addSprite(int id, String text, int ignoredFlags,
			int ignoredAnchor, int x, int y, int w, int h) {
        Sprite sprite = new Sprite();
        sprite.type = 0;
        sprite.id = id;
        sprite.x = x;
        sprite.y = y;
        sprite.width = w;
        sprite.height = h;
        sprite.label = text;
        sprite.scale = 1;
        sprite.flags = 5;
        sprite.extraData = null;
        sprite.clickable = false;
        sprite.hidden = false;

        boolean scrollable = false;
        sprite.originX = sprite.x;
        sprite.originY = sprite.y;
        sprite.anchorFlags = 20;
        /* apply anchoring */
        computeSpriteAnchor(sprite);

        sprites[spriteCount] = new Sprite();
        sprites[spriteCount].history = new int[12];
        for (int i = 0; i < 12; i++) sprites[spriteCount].history[i] = Integer.MIN_VALUE;
        /* copy the prepared sprite into the new slot */
        Sprite copy = sprites[spriteCount];
        copy.type = sprite.type;
        copy.id = sprite.id;
        copy.index = sprite.index;
        copy.flags = sprite.flags;
        copy.anchorFlags = sprite.anchorFlags;
        copy.x = sprite.x;
        copy.y = sprite.y;
        copy.width = sprite.width;
        copy.height = sprite.height;
        copy.label = sprite.label;
        copy.scale = sprite.scale;
        copy.clickable = sprite.clickable;
        copy.hidden = sprite.hidden;
        if (sprite.extraData == null) {
            copy.extraData = null;
        } else {
            copy.extraData = new int[sprite.extraData.length];
            for (int i = 0; i < sprite.extraData.length; i++) {
                copy.extraData[i] = sprite.extraData[i];
            }
        }
        sprites[spriteCount].index = spriteCount;
        sprites[spriteCount].parent = -1;
        sprites[spriteCount].selectable = true;
        sprites[spriteCount].visible = true;
        sprites[spriteCount].enabled = true;
        sprites[spriteCount].depth = 0;

        // The new index goes to the front of drawOrder, and moveSpriteToFront(0) then moves it to
        // the end, so the newest sprite is drawn last and hit first.
        for (int i = spriteCount - 1; i >= 0; --i) {
            drawOrder[i + 1] = drawOrder[i];
        }
        drawOrder[0] = spriteCount;
        sprites[spriteCount].scrollable = scrollable;

        /* update bounding box */
        if (!scrollable) {
            int sx = getSpriteX(spriteCount);
            int sy = getSpriteY(spriteCount);
            int ex = sx + sprite.width;
            int ey = sy + sprite.height;
            if (sx < layoutLeft) {
                layoutLeft = sx;
            }
            if (sy < layoutTop) {
                layoutTop = sy;
            }
            if (ex > layoutRight) {
                layoutRight = ex;
            }
            if (ey > layoutBottom) {
                layoutBottom = ey;
            }
        }
        int newIndex = ++spriteCount - 1;
        setSpriteState(newIndex, 6, false);
        moveSpriteToFront(0);
	}

	private static int getFocusX() {
		return pointerX;
	}

	private static int getFocusY() {
		return pointerY;
	}

	private static int getSpriteX(int token) {
		// Example: a centred sprite (flags 0x10) 69 wide at x 10 on a 480-pixel screen is at 240 +
		// 10 - 34 = 216; bits 0x04000000 and 0x08000000 of the token move it a layout width times
		// four left or right.
		int range = layoutRight - layoutLeft;
        int shift = 0;
        /* token bits shift the sprite out of the layout horizontally */
        if ((token & 0x4000000) != 0) {
            shift = -range << 2;
        }
        if ((token & 0x8000000) != 0) {
            shift = range << 2;
        }
        int sp = token & 0xf0ffffff;
        int spriteWidth = sprites[sp].width;
        if ((sprites[sp].flags & 4) != 0) { /* from left edge */
            return sprites[sp].x + shift;
        } else if ((sprites[sp].flags & 0x10) != 0) { /* from screen center */
            return (screenWidth >> 1) + sprites[sp].x - (spriteWidth >> 1) + shift;
        } else { /* from right edge */
            return screenWidth - sprites[sp].x + shift;
        }
	}

	private static int getSpriteY(int token) {
		int range = layoutBottom - layoutTop;
        int shift = 0;
        /* token bits shift the sprite out of the layout vertically */
        if ((token & 0x1000000) != 0) {
            shift = -range << 2;
        }
        if ((token & 0x2000000) != 0) {
            shift = range << 2;
        }
        int sp = token & 0xf0ffffff;
        int spriteHeight = sprites[sp].height;
        if ((sprites[sp].flags & 1) != 0) { /* from top edge */
            return sprites[sp].y + shift;
        } else if ((sprites[sp].flags & 0x20) != 0) { /* from screen center */
            return (screenHeight >> 1) + sprites[sp].y - (spriteHeight >> 1) + shift;
        } else  { /* from bottom edge */
            return screenHeight - sprites[sp].y + shift;
        }
	}

	private static int getAbsoluteSpriteX(int token) {
        // Non-scrollable sprites move with the eased view offset; scrollable ones keep their
        // layout position.
        int index = token & 0xf0ffffff;
        if (!sprites[index].scrollable) {
            return getSpriteX(index) + getScrollOffsetX();
        }
        return getSpriteX(index);
	}

	private static int getAbsoluteSpriteY(int token) {
        int index = token & 0xf0ffffff;
        if (!sprites[index].scrollable) {
            return getSpriteY(index) + getScrollOffsetY();
        }
        return getSpriteY(index);
	}

    private static int findSpriteAt(int px, int py)
    {
        for (int i = spriteCount - 1; i >= 0; i--)
        {
            int index = drawOrder[i];
            int width = sprites[index].width;
            int height = sprites[index].height;
            if (px >= getAbsoluteSpriteX(index) && py >= getAbsoluteSpriteY(index) &&
                px < getAbsoluteSpriteX(index) + width && py < getAbsoluteSpriteY(index) + height &&
                (px >= boundsX && px < boundsX + boundsW && py >= boundsY &&
                py < boundsY + boundsH && !sprites[index].fullClip ||
                sprites[index].fullClip))
            {
                return index;
            }
        }
        return -1;
    }

    private static void selectSprite(int id)
    {
        // An id of -1 clears the focus (when needsLayout allows it); any other id focuses the
        // first sprite with that id.
        if (id == -1)
        {
            setActiveSprite(-1);
        }
        int index;
        if ((index = findSpriteIndexById(id)) != -1)
        {
            setActiveSprite(index);
        }
    }

    /**
     * Gives focus to the sprite at index, sending state 5 to the old focus and 4 to the new one, then
     * moves it to the front of the draw order. A request to clear focus (-1) is ignored unless
     * needsLayout is set.
     */
    private static void setActiveSprite(int index)
    {
        if (index == -1 && !needsLayout)
        {
            return;
        }
        if (focusSprite != index)
        {
            int previousFocus = focusSprite;
            focusSprite = index;
            setSpriteState(previousFocus, 5, false);
            setSpriteState(focusSprite, 4, false);
        }
        if (index != -1)
        {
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
     * Repeated press events are dropped until a release clears pointerDown. While inputLocked is
     * set, no hit testing or state change happens.
     */
    private static void onPointerPressed()
    {
        if (pointerDown)
        {
            return;
        }
        pointerDown = true;
        if (inputLocked)
        {
            return;
        }
        setActive(false);
        int px = pointerX;
        int py = pointerY;
        pressX = lastX = px;
        pressY = lastY = py;
        int hitSprite;
        if ((hitSprite = findSpriteAt(px, py)) != -1 && !sprites[hitSprite].enabled)
        {
            return;
        }
        setActiveSprite(hitSprite);
        pressSprite = focusSprite;
        heldSprite = -1;
        setSpriteState(hitSprite, 2, false);
    }

    /**
     * Records the state (1-based, since history[state - 1] is written) with its timestamp. Disabled
     * sprites only accept state 7, and a frozen scene or negative index accepts nothing. State 1
     * is the activation that runs the sprite's action.
     */
    private static void setSpriteState(int index, int state, boolean instant)
    {
        if (frozen || index < 0)
        {
            return;
        }
        if (!sprites[index].enabled && state != 7)
        {
            return;
        }
        pointerHandled = true;
        if (state == 1)
        {
            activated = true;
        }
        sprites[index].state = state;
        sprites[index].stateTime = currentTime;
        sprites[index].history[state - 1] = currentTime;
        switch (state)
        {
        case 10:
        case 5:
        case 4:
        case 9:
            break;

        case 1:
            if ((sprites[index].flags & 1) != 0)
            {
                int id = sprites[index].id;
                int firstIndex = -1;
                for (int m = 0; m < spriteCount; m++)
                {
                    if (sprites[m].id == id)
                    {
                        firstIndex = m;
                        break;
                    }
                }
                if (firstIndex < -1 || sprites[firstIndex].enabled)
                {
                    // Ids 0x10000000 to 0x10000002 run menu rows 13, 14 and 12, accept, cancel and
                    // back, after clearing the scene.
                    if (id == 0x10000000)
                    {
                        resetScene();
                        runAction(13, 1);
                    }
                    else if (id == 0x10000001)
                    {
                        resetScene();
                        runAction(14, 1);
                    }
                    else if (id == 0x10000002)
                    {
                        resetScene();
                        runAction(12, 1);
                    }
                    switch (id)
                    {
                    // Ids 2000 to 2007 come in pairs per player: activePlayer = (id - 2000) / 2, so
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
                        activePlayer = (id - 2000) / 2;
                        selectSprite(1001 + activePlayer);
                        stepMenuItem(id % 2 == 0, activePlayer);
                        break;

                    case 1001: 
                    case 1002: 
                    case 1003: 
                    case 1004: 
                        // Input is held off with inputLocked while the modal text prompt runs, so
                        // pointer handlers return early. keyNavEnabled is restored to true once the
                        // prompt ends.
                        inputLocked = false;
                        keyNavEnabled = false;
                        inputLocked = true;
                        activePlayer = id - 1001;
                        namePromptOpen = true;
                        String name = strings[59];
                        if ((name = askText(name, entryLabels[activePlayer], 61, 8)).length() > 0 && activePlayer >= 0)
                        {
                            entryLabels[activePlayer] = name;
                            setSpriteLabel(id, name);
                        }
                        namePromptOpen = false;
                        resetInput();
                        keyNavEnabled = true;
                        inputLocked = false;
                        break;

                    // Copies entered names and values into the player slots, drops the saved game
                    // record, clears two save-data bytes and writes options before requesting
                    // exit. playerCount must not exceed the length of menuEntries or entryLabels.
                    case 1000:
                        resetScene();
                        for (int l = 0; l < playerCount; l++)
                        {
                            menuEntries[l].name = entryLabels[l];
                            menuEntries[l].icon = entryValues[l];
                        }

                        saveSlotNames();
                        deleteRecord(SAVE_FILE);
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

    private static void onPointerReleased()
    {
        if (!pointerDown)
        {
            return;
        }
        pointerDown = false;
        if (inputLocked)
        {
            return;
        }
        if (scrolling)
        {
            scrolling = false;
        }
        int hitSprite = findSpriteAt(pointerX, pointerY);
        if (heldSprite == -1)
        {
            if (focusSprite == hitSprite)
            {
                setSpriteState(hitSprite, 1, false);
            }
            else
            {
                if (focusSprite != -1 && sprites[focusSprite].state == 2)
                {
                    setSpriteState(focusSprite, 3, false);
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
            setSpriteState(heldSprite, 9, false);
            heldSprite = -1;
        }
    }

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
        if (inputLocked)
        {
            return;
        }
        int px = pointerX;
        int py = pointerY;
        int hitSprite = findSpriteAt(px, py);
        int previousHover = hoverSprite;
        int dragDx = px - pressX;
        int dragDy = py - pressY;
        if (pointerDown && heldSprite == -1)
        {
            // Movement has to exceed 10 pixels on an axis before it counts as a drag. Example:
            // pressing at x=50 and moving to x=61 gives dragDx=11, which starts a horizontal drag.
            boolean movedX = dragDx < -10 || dragDx > 10;
            boolean movedY = dragDy < -10 || dragDy > 10;
            if (movedX || movedY)
            {
                if (hitSprite != -1 && (movedX && sprites[hitSprite].draggableX || movedY && sprites[hitSprite].draggableY) && !scrolling)
                {
                    if (hitSprite == focusSprite)
                    {
                        heldSprite = hitSprite;
                        setSpriteState(hitSprite, 10, false);
                    }
                }
                // Content does not fit inside the viewport: drag the whole view
                else if (dragActive && !((layoutTop + scrollPosY >= boundsY && layoutBottom + scrollPosY < boundsY + boundsH) && (layoutLeft + scrollPosX >= boundsX && layoutRight + scrollPosX < boundsX + boundsW)) && !scrolling)
                {
                    scrolling = true;
                    dragBaseX = pointerX;
                    dragBaseY = pointerY;
                    selectSprite(-1);
                }
            }
        }
        // With no drag or hold active, moving onto another sprite moves the press there: the old
        // focus gets state 3 and the new sprite focus and state 2.
        if (!scrolling && heldSprite == -1 && hitSprite != previousHover && pressSprite != -1)
        {
            if (pointerDown)
            {
                if (focusSprite != -1 && sprites[focusSprite].state != 3)
                {
                    setSpriteState(focusSprite, 3, false);
                }
                setActiveSprite(hitSprite);
                setSpriteState(hitSprite, 2, false);
            }
            else if (previousHover == focusSprite && pointerDown)
            {
                setSpriteState(previousHover, 3, false);
            }
        }
        lastX = px;
        lastY = py;
        hoverSprite = hitSprite;
    }

    // The per-frame input of the player-setup scene: key auto-repeat and pointer drags.
    private static void stepFrame()
    {
        repeatHeldKey();
        onPointerDragged();
    }

    /**
     * Marks which sprites lie wholly inside the viewport, so that run scrolls to the focused
     * sprite only when it is off screen. The one caller passes -1, for all sprites.
     */
    private static void edgeScrollStep(int sprite)
    {
        for (int i = 0; i < spriteCount; i++)
        {
            int x = getAbsoluteSpriteX(i);
            int y = getAbsoluteSpriteY(i);
            sprites[i].onScreen = x >= boundsX && y >= boundsY && x + sprites[i].width <= boundsX + boundsW
                    && y + sprites[i].height <= boundsY + boundsH;
        }
    }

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
        int prevClipX = clipX;
        int prevClipY = clipY;
        int prevClipW = clipW;
        int prevClipH = clipH;
        for (int i = 0; i < spriteCount; i++)
        {
            int index = drawOrder[i];
            int spriteId = sprites[index].id;
            int spriteX = getAbsoluteSpriteX(index);
            int spriteY = getAbsoluteSpriteY(index);
            if (!sprites[index].visible)
            {
                continue;
            }
            if (!sprites[index].fullClip)
            {
                setClipRect(boundsX, boundsY, boundsW, boundsH);
            }
            else
            {
                setClipRect(0, 0, screenWidth, screenHeight);
            }
            switch (sprites[index].kind)
            {
            case 0:
                String label = sprites[index].label;
                boolean focused = focusSprite == index;
                switch (spriteId)
                {
                // Sprite 1000 draws the scene title, strings[98] for several players and
                // strings[97] for one, and a frame behind its label, the focused style when
                // focused.
                case 1000: 
                    saveClip();
                    setClipRect(0, 0, screenWidth, screenHeight);
                    if (playerCount > 1)
                    {
                        drawText(16389, strings[98], screenWidth >> 1, 11, 17);
                    }
                    else
                    {
                        drawText(16389, strings[97], screenWidth >> 1, 11, 17);
                    }
                    restoreClip();
                    int frameWidth = measureText(6, label) + 24;
                    spriteY += 11;
                    if (focused)
                    {
                        drawFrame((screenWidth >> 1) - frameWidth / 2, spriteY - 4, frameWidth, 58);
                    }
                    else
                    {
                        drawFrameAlt((screenWidth >> 1) - frameWidth / 2, spriteY - 4, frameWidth, 58);
                    }
                    activePlayer = -1;
                    break;

                // Player name rows draw their label right-aligned in the name field, clipped to
                // it, in font 4 when focused.
                case 1001: 
                case 1002: 
                case 1003: 
                case 1004: 
                    if (focused)
                    {
                        activePlayer = spriteId - 1001;
                    }
                    spriteY += 10;
                    int style = focused ? 4 : 3;
                    int labelWidth = measureText(style, label);
                    // Right-aligns the label to the end of the name field, nameFieldRight, which is
                    // screenWidth - 44 - 34, but never further left than nameFieldLeft. Example: with
                    // screenWidth 360 and labelWidth 40, it gives 360 - 44 - 34 - 40 = 242.
                    int labelX = screenWidth - (screenWidth - (screenWidth - 88)) / 2 - 34 - labelWidth;
                    if (labelX < nameFieldLeft)
                    {
                        labelX = nameFieldLeft;
                    }
                    clipRect(nameFieldLeft, 0, nameFieldRight - nameFieldLeft, screenHeight);
                    drawText(style, label, labelX, spriteY, 20);
                    restoreClip();
                    continue;

                // The arrow sprites draw glyph 4 for the even ids and glyph 3 for the odd ones.
                case 2000: 
                case 2002: 
                case 2004: 
                case 2006: 
                    drawImageGlyph(4, spriteX + 23, spriteY + 32, 20, 0);
                    continue;

                case 2001: 
                case 2003: 
                case 2005: 
                case 2007: 
                    drawImageGlyph(3, spriteX + 23, spriteY + 32, 20, 0);
                    continue;

                default:
                    break;
                }
                drawText(focused ? 7 : 6, label, screenWidth >> 1, spriteY, 17);
                break;

            default:
                break;
            }
        }

        setClipRect(prevClipX, prevClipY, prevClipW, prevClipH);
    }

    /**
     * Current scroll offset, interpolated from the start value scrollFromX to target scrollPosX over
     * scrollDuration ms. The start time is stored in scrollStartTime.
     */
    private static int getScrollOffsetX()
    {
        return easeValue(scrollFromX, scrollPosX, currentTime - scrollStartTime, scrollDuration);
    }

    /**
     * Vertical counterpart of getScrollOffsetX.
     */
    private static int getScrollOffsetY()
    {
        return easeValue(scrollFromY, scrollPosY, currentTime - scrollStartTime, scrollDuration);
    }

    /**
     * Keeps the content span layoutLeft..layoutRight, widened by margin on both sides, within the
     * viewport. Content narrower than the viewport is pinned one pixel in from an edge. Wider
     * content may not leave a gap at either edge. With controls disabled the current scrollPosX is
     * returned unchanged.
     */
    private static int clampX(int offset)
    {
        if (!controlsEnabled)
        {
            return scrollPosX;
        }
        int span = layoutRight - layoutLeft + 2 * margin;
        // Example: content at 100 to 300 in a 480-wide view at 0, with offset 50 and no margin,
        // has gaps on both sides and keeps offset 50.
        boolean gapBefore = layoutLeft - margin + offset > boundsX;
        boolean gapAfter = layoutRight + margin + offset < boundsX + boundsW;
        if (span < boundsW)
        {
            if (gapBefore && !gapAfter)
            {
                offset = (boundsX + boundsW) - margin - layoutRight - 1;
            }
            if (!gapBefore && gapAfter || !gapBefore)
            {
                offset = boundsX + margin - layoutLeft + 1;
            }
        }
        else
        {
            if (gapBefore && !gapAfter)
            {
                offset = boundsX + margin - layoutLeft;
            }
            if (!gapBefore && gapAfter)
            {
                offset = (boundsX + boundsW) - margin - layoutRight;
            }
        }
        return offset;
    }

    /**
     * Vertical counterpart of clampX, using layoutTop..layoutBottom as the content span. It has no
     * controlsEnabled guard.
     */
    private static int clampY(int offset)
    {
        int span = layoutBottom - layoutTop + 2 * margin;
        boolean gapBefore = layoutTop - margin + offset > boundsY;
        boolean gapAfter = layoutBottom + margin + offset < boundsY + boundsH;
        if (span < boundsH)
        {
            if (gapBefore && !gapAfter)
            {
                offset = (boundsY + boundsH) - margin - layoutBottom - 1;
            }
            if (!gapBefore && gapAfter || !gapBefore)
            {
                offset = boundsY + margin - layoutTop + 1;
            }
        }
        else
        {
            if (gapBefore && !gapAfter)
            {
                offset = boundsY + margin - layoutTop;
            }
            if (!gapBefore && gapAfter)
            {
                offset = (boundsY + boundsH) - margin - layoutBottom;
            }
        }
        return offset;
    }

    private static void setViewport(int x, int y, int w, int h)
    {
        boundsX = 0;
        boundsY = y;
        boundsW = w;
        boundsH = h;
    }

    private static void scrollToSprite(int index)
    {
        int spriteX = getSpriteX(index) + scrollPosX;
        int spriteY = getSpriteY(index) + scrollPosY;
        int width = sprites[index].width;
        int height = sprites[index].height;
        int shiftX = 0;
        int shiftY = 0;
        if (spriteX + width + margin > boundsX + boundsW)
        {
            shiftX = (boundsX + boundsW) - spriteX - width - margin;
        }
        if (spriteY + height + margin > boundsY + boundsH)
        {
            shiftY = (boundsY + boundsH) - spriteY - height - margin;
        }
        if (spriteX - margin < boundsX)
        {
            shiftX = -spriteX + boundsX + margin;
        }
        if (spriteY - margin < boundsY)
        {
            shiftY = -spriteY + boundsY + margin;
        }
        shiftX += scrollPosX;
        shiftY += scrollPosY;
        int targetX = clampX(shiftX);
        int targetY = clampY(shiftY);
        if (targetX != scrollPosX || targetY != scrollPosY)
        {
            scrollDuration = 400;
            // The start point is sampled before scrollPosX/scrollPosY change, so a scroll already in
            // progress continues from where it is instead of jumping.
            scrollFromX = getScrollOffsetX();
            scrollFromY = getScrollOffsetY();
            scrollPosX = targetX;
            scrollPosY = targetY;
            scrollStartTime = currentTime;
        }
    }

    private static boolean loadHighScores(int mode)
    {
        if (highScoreValues == null)
        {
            highScoreValues = new int[50];
            highScoreNames = new String[20];
        }

        scoreMode = mode;
        byte[] data = readRecord((new StringBuffer()).append("420").append(scoreMode).toString());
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
     * Nothing is saved until a mode has been set through scoreMode.
     */
    private static boolean saveHighScores()
    {
        // A negative scoreMode means no table is cached yet.
        if (0 > scoreMode)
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
            ok = writeRecord((new StringBuffer()).append("420").append(scoreMode).toString(), data);
        }
        catch (Exception ex) {}

        return ok;
    }

    private static void resetHighScores(int mode)
    {
        if (highScoreValues == null)
        {
            highScoreValues = new int[50];
            highScoreNames = new String[20];
        }

        scoreMode = mode;
        for (int i = 0; i < 10; i++)
        {
            highScoreValues[10 + i] = 1 + i;
            int rank = i;
            int score;
            switch (mode)
            {
            case 0:
                score = 10000 - 1000 * rank;
                break;

            case 1:
                score = 20000 - 2000 * rank;
                break;

            case 2:
            case 3:
                score = 40000 - 4000 * rank;
                break;

            default:
                score = 0;
                break;
            }
            highScoreValues[i] = score;
            highScoreValues[20 + i] = 0;
            highScoreNames[i] = "---";
            highScoreValues[40 + i] = 0;
            highScoreValues[30 + i] = (int)(System.currentTimeMillis() / 1000L);
            highScoreNames[10 + i] = "";
        }

        saveHighScores();
    }

    private static String getScoreText(int mode)
    {
        if (scoreMode != mode)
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
        if (flingStart + flingDuration > currentTime)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static void startScroll(int duration, int distance)
    {
        scrollBase = scrollPos;
        flingStart = currentTime;
        flingDistance = distance;
        flingDuration = duration;
        scrollVelocity = 0;
    }

    private static void addScrollMomentum(int amount)
    {
        scrollVelocity += amount;
        flingDistance = 0;
    }

    private static void clampScroll()
    {
        if (scrollPos < 0)
        {
            scrollPos = 0;
        } else
        if (lastPageLine > 0 && scrollPos > linePositions[lastPageLine - 1] << 10)
        {
            scrollPos = linePositions[lastPageLine - 1] << 10;
        }
    }

    private static void updateScroll()
    {
        if (layoutString == null)
        {
            return;
        }
        if (flingStart + flingDuration > currentTime && flingDuration != 0)
        {
            // Eased scroll: quadratic ease-in/ease-out over the scroll duration
            int elapsed = currentTime - flingStart;
            // Folds elapsed time around the midpoint half = flingDuration/2. Example: with
            // flingDuration 400 and elapsed 100, fromMiddle=-100, fromNearEnd=100, bend=50,
            // eased = -(200 - 50) + 200 = 50, so the position is a quarter of the distance toward a
            // curve that ends at flingDistance.
            // flingDuration must be at least 2 so the division by flingDuration >> 1 is safe.
            int fromMiddle = elapsed - (flingDuration >> 1);
            int absFromMiddle = fromMiddle >= 0 ? fromMiddle : -fromMiddle;
            int fromNearEnd = (flingDuration >> 1) - absFromMiddle;
            int bend = fromNearEnd * fromNearEnd / (flingDuration >> 1);
            int eased = (flingDuration >> 1) - bend;
            if (fromMiddle < 0)
            {
                eased = -eased;
            }
            eased = eased + (flingDuration >> 1);
            scrollPos = scrollBase + (eased * flingDistance) / flingDuration;
        }
        else
        {
            if (scrollVelocity != 0)
            {
                // Momentum is applied in fixed 10-unit time steps accumulated from frameDelta, so
                // decay does not depend on frame rate. Each step keeps 920/1024 (about 90%) of the
                // velocity and stops below 10.
                for (momentumTime += frameDelta; momentumTime > 10;)
                {
                    scrollBase = scrollPos += scrollVelocity;
                    scrollVelocity = (scrollVelocity * 920) >> 10;
                    if (scrollVelocity > -10 && scrollVelocity < 10)
                    {
                        scrollVelocity = 0;
                    }
                    clampScroll();
                    momentumTime -= 10;
                }

            }
            else
            {
                scrollPos = scrollBase + flingDistance;
            }
            clampScroll();
            // Finds the page whose break range contains the current line. linePositions[lastPageLine]
            // must exist because j + 1 is read.
            for (int j = 0; j < lastPageLine; j++)
            {
                if (linePositions[j] > (scrollPos >> 10) || linePositions[j + 1] <= (scrollPos >> 10))
                {
                    continue;
                }
                currentLine = j;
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
     * Converts a screen coordinate to content space using textY and the integer scroll
     * position. blockRuns holds triples whose second and third entries are start and length.
     * Bounds are exclusive, and the result is the triple index.
     */
    private static int findHitArea(int screenY)
    {
        int contentY = screenY - (textY - (scrollPos >> 10));
        for (int k = 0; k < boxRunCount; k += 3)
        {
            short offset;
            int end = (offset = blockRuns[k + 1]) + blockRuns[k + 2];
            if (contentY > offset && contentY < end)
            {
                return k / 3;
            }
        }

        return -1;
    }

	/** Text runs: six shorts (start, length, x, y, width, font height) or one negative font/color code. */
	/** Image runs: four shorts (image id, x, y, height). */
	/** Framed boxes: three shorts (first line, y, height). */

	/**
	 * Breaks {@code text} into lines of at most {@code width} pixels and fills the text, image and box runs.
	 * Control characters in the text switch fonts, colors, alignment and embed images.
	 */
	private static void layoutText(int x, int font, String text, int width, int height, boolean remember, boolean centered) {
		currentLine = 0;
		linePositionCount = 0;
		scrollPos = 0;
		startScroll(0, 0);
		int lastRefresh = (int) System.currentTimeMillis();
		layoutReady = false;
		if (remember) {
			savedX = x;
			savedFont = font;
			savedWidth = width;
			savedHeight = height;
			savedText = text;
			messageCenter = centered;
		}
		layoutX = x;
		layoutString = null;
		layoutString = text;
		pageHeight = height;
		textRunCount = 0;
		lastPageLine = 0;
		contentWidth = 0;
		int runCount = 0;
		int pos = 0;
		int itemX = 0;
		int lineY = 0;
		// lineHeight and spaceWidth follow the current font and change with font tags.
		int lineHeight = getFontHeight(font);
		int spaceWidth = measureText(font, " ");
		// Font code 0 goes back to this font, as it does in drawText.
		int baseFont = font;
		int rowHeight = 0;
		int align = centered ? 2 : 0;
		linePositions[0] = 0;
		int lineIndex = 1;
		int cursorX = 0;
		int rightEdge = width;
		int imageCount = 0;
		int floatLeft = 0;
		int floatRight = width;
		int floatBottom = -1;
		int imageVAlignStart = 0;
		int imageAlignStart = 0;
		int indent = 0;
		int tabWidth;
		// Tab stops fall every eighth of the width: a 400-pixel width gives stops at multiples of
		// 50.
		if ((tabWidth = width / 8) == 0) {
			tabWidth = 1;
		}
		int wordWidth = 0;
		int textVAlignStart = 0;
		int alignChanged = 0;
		int textAlignStart = 0;
		int lineStartX = 0;
		int lineEndX = 0;
		int nextAlign = align;
		final int length = text.length();
		boxRunCount = 0;
		int boxOpen = 0;
		short boxLine = 0;
		short boxTop = 0;
		while (pos < length) {
			// keep the screen alive during long layouts
			if ((!inGame || !gameRunning && inGame) && (int) (System.currentTimeMillis() - lastRefresh) > 250) {
				restart();
				lastRefresh = (int) System.currentTimeMillis();
			}
			final char chr = text.charAt(pos);
			pos++;
			int lineBreak = 0;
			int paragraphBreak = 0;
			switch (chr) {
				case '\t':
					if (align == 1) {
						// In right alignment a tab pulls the right edge in to the previous stop
						// instead of moving the cursor.
						rightEdge = width + (rightEdge - width - tabWidth) / tabWidth * tabWidth;
						break;
					}
					// Example: cursor 70 with stops every 50 moves to 100.
					cursorX = (cursorX + tabWidth) / tabWidth * tabWidth;
					break;
				case '\n':
					indent = 0;
					// A newline also clears the indent and ends any floating image, moving the
					// next line below it.
					if (lineY < floatBottom - rowHeight) {
						lineY = floatBottom - rowHeight;
					}
					floatBottom = -1;
					lineBreak = 1;
					paragraphBreak = 1;
					break;
				case '\u0013': // font change
				case '\u0019': // inline image
				case '\u001b': // color change
				case '\u001c': // floating image
				{
					int tagStart = pos - 1;
					int code = 0;
					for (; text.charAt(pos) != ':'; pos++) {
						code = code * 10 + (text.charAt(pos) - '0');
					}
					pos++;
					if (chr != '\u0019' && chr != '\u001c') {
						if (chr == '\u001b') {
							// Colour changes are stored as -(code + 16384) and font changes as
							// -(code + 1), apart from text runs, whose first short is a start
							// index of 0 or more; colour 20 is stored as -16404.
							textRuns[runCount++] = (short) -(code + 1 + 16383);
							break;
						}
						textRuns[runCount++] = (short) -(code + 1);
						spaceWidth = measureText(font = code == 0 ? baseFont : fontForCode(code), " ");
						lineHeight = getFontHeight(font);
						if (cursorX == lineStartX) {
							rowHeight = lineHeight;
						}
						break;
					}
					int imageSize = inlineImageSize(code);
					int imageWidth = imageSize >> 16 & 0xffff;
					int imageHeight = imageSize & 0xffff;
					if (chr == '\u0019') {
						itemX = cursorX;
						// An inline image that overflows moves to the next line, unless it is
						// wider than the whole line.
						if ((cursorX += imageWidth) > rightEdge && width - indent >= imageWidth) {
							pos = tagStart;
							lineBreak = 1;
							break;
						}
						imageRuns[imageCount++] = (short) code;
						imageRuns[imageCount++] = (short) itemX;
						imageRuns[imageCount++] = (short) lineY;
						imageRuns[imageCount++] = (short) imageHeight;
						if (rowHeight < imageHeight) {
							rowHeight = imageHeight;
						}
						lineEndX = cursorX;
						if (pos == length) {
							lineBreak = 1;
						}
						break;
					}
					// A floating image starts only at the beginning of a line; mid-line, the tag
					// is read again after a line break.
					if (cursorX == 0) {
						switch (align) {
							case 0:
								itemX = 0;
								// Alignment 0 floats the image left with text to its right, 1
								// floats it right, and 2 centres it on its own rows, adding line
								// starts through its height.
								floatLeft = imageWidth;
								cursorX = imageWidth;
								break;
							case 1: {
								int floatX = width - imageWidth;
								itemX = floatX;
								floatRight = floatX;
								rightEdge = floatX;
								break;
							}
							case 2:
								itemX = (width - imageWidth) / 2;
								rowHeight = imageHeight;
								lineBreak = 1;
								paragraphBreak = 1;
								for (int offset = lineHeight; offset < imageHeight; offset += lineHeight) {
									linePositions[lineIndex] = (short) (lineY + offset);
									lineIndex++;
								}
								break;
							default:
								break;
						}
						lineStartX = cursorX;
						// Lines above floatBottom keep the narrowed margins; the extra 2 pixels
						// leave space under the image.
						floatBottom = lineY + imageHeight + 2;
						imageRuns[imageCount++] = (short) code;
						imageRuns[imageCount++] = (short) itemX;
						imageRuns[imageCount++] = (short) lineY;
						imageRuns[imageCount++] = (short) imageHeight;
						imageVAlignStart = imageCount;
						imageAlignStart = imageCount;
						break;
					}
					indent = 0;
					lineBreak = 1;
					paragraphBreak = 1;
					pos = tagStart;
					break;
				}
				case '\u0014': // align left
				case '\u0015': // align right
				case '\u0016': // align center
					alignChanged = 1;
					nextAlign = chr - 20;
					// Leaving right alignment in a centred layout, or leaving centre, after text
					// on the line starts a new line.
					if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
						lineBreak = 1;
					}
					if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
						lineBreak = 1;
					}
					break;
				case '\u0018': // opens or closes a framed box
					if (boxOpen != 0) {
						// Closing a box records its first line, top y and height, which reaches
						// the end of the current row plus 2 pixels.
						blockRuns[boxRunCount++] = boxLine;
						blockRuns[boxRunCount++] = boxTop;
						blockRuns[boxRunCount++] = (short) (lineY - boxTop + rowHeight + 2);
						boxOpen = 0;
						break;
					}
					boxLine = (short) (lineIndex - 1);
					boxTop = (short) lineY;
					boxOpen = 1;
					break;
				case '\u001a': // indent following lines to the current position
					indent = cursorX;
					break;
				case ' ':
					// Spaces at the start of a line are dropped, and a run of spaces counts as
					// one.
					if (cursorX > lineStartX) {
						cursorX += spaceWidth;
					}
					for (; pos < length && text.charAt(pos) == ' '; pos++) {
					}
					break;
				default: {
					pos--;
					int wordStart = pos;
					int lastBreak = -1;
					int available = rightEdge - cursorX;
					int breakAfter = 0;
					int fullWidth = floatRight - floatLeft - indent;
					for (; pos <= length; pos++) {
						int c = pos == length ? -1 : text.charAt(pos);
						// Words end at a space, newline, tab, a control character 19 to 28, or the
						// end of the text.
						if (c == 32 || c == 10 || c == 9 || c >= 19 && c <= 28 || c == -1) {
							int measured;
							if ((measured = measureText(font, text.substring(wordStart, pos))) > available) {
								// When the text since the word start no longer fits, the run ends
								// at the last break that fitted.
								if (lastBreak >= 0) {
									pos = lastBreak;
									if (c == 32 && measured - wordWidth < fullWidth) {
										breakAfter = 1;
									}
									break;
								}
								// A word that would fit a full line but not the rest of this one
								// moves to the next line.
								if (available < fullWidth && measured < fullWidth) {
									pos = wordStart;
									lineBreak = 1;
									break;
								}
								// the word alone is too wide: split it where it fits
								pos = wordStart + 1;
								int partWidth;
								int fitWidth = partWidth = measureText(font, text.substring(wordStart, pos));
								for (; partWidth < available; partWidth = measureText(font, text.substring(wordStart, pos))) {
									pos++;
									fitWidth = partWidth;
								}
								wordWidth = fitWidth;
								if (wordStart == --pos) {
									if (partWidth < fullWidth) {
										lineBreak = 1;
										break;
									}
									pos++;
									wordWidth = measureText(font, text.substring(wordStart, pos));
								}
								break;
							}
							lastBreak = pos;
							wordWidth = measured;
							// At a non-space break, trailing spaces are trimmed from the run.
							if (c != 32) {
								for (; text.charAt(pos - 1) == ' '; pos--) {
								}
								wordWidth = pos > wordStart ? measureText(font, text.substring(wordStart, pos)) : 0;
								break;
							}
						}
					}
					if (lineBreak == 0) {
						itemX = cursorX;
						lineEndX = cursorX += wordWidth;
						// Text run: start, length, x, y, width and font height.
						textRuns[runCount++] = (short) wordStart;
						textRuns[runCount++] = (short) (pos - wordStart);
						textRuns[runCount++] = (short) itemX;
						textRuns[runCount++] = (short) lineY;
						textRuns[runCount++] = (short) wordWidth;
						textRuns[runCount++] = (short) lineHeight;
						if (breakAfter != 0) {
							lineBreak = 1;
						}
						if (rowHeight < lineHeight) {
							rowHeight = lineHeight;
						}
					}
					break;
				}
			}
			if (pos == length) {
				lineBreak = 1;
			}
			if (alignChanged != 0 || lineBreak != 0) {
				if (contentWidth < cursorX) {
					contentWidth = cursorX;
				}
				if (align != 0) {
					// shift the finished part of the line for right or center alignment
					int shift = rightEdge - lineEndX;
					if (align == 2) {
						shift = (shift + 1) / 2;
					}
					while (textAlignStart < runCount) {
						if (textRuns[textAlignStart] >= 0) {
							textRuns[textAlignStart + 2] += shift;
							textAlignStart += 6;
							continue;
						}
						textAlignStart++;
					}
					for (; imageAlignStart < imageCount; imageAlignStart += 4) {
						imageRuns[imageAlignStart + 1] += shift;
					}
					if (align == 1) {
						contentWidth = rightEdge;
						cursorX = lineStartX;
						rightEdge = lineStartX + shift;
					} else if (nextAlign == 1) {
						cursorX = lineEndX;
					} else {
						cursorX = lineStartX;
						rightEdge -= lineEndX;
					}
				} else {
					textAlignStart = runCount;
					imageAlignStart = imageCount;
				}
				lineStartX = cursorX;
				alignChanged = 0;
				align = nextAlign;
			}
			if (lineBreak != 0) {
				// center every run of the line vertically within the row
				while (textVAlignStart < runCount) {
					if (textRuns[textVAlignStart] >= 0) {
						// Example: in a 37-pixel row, a run 25 pixels tall moves down 6.
						textRuns[textVAlignStart + 3] += (rowHeight - textRuns[textVAlignStart + 5]) / 2;
						textVAlignStart += 6;
						continue;
					}
					textVAlignStart++;
				}
				for (; imageVAlignStart < imageCount; imageVAlignStart += 4) {
					imageRuns[imageVAlignStart + 2] += (rowHeight - imageRuns[imageVAlignStart + 3]) / 2;
				}
				lineY += rowHeight;
				rowHeight = lineHeight;
				if (lineY > floatBottom) {
					cursorX = indent;
					rightEdge = width;
					floatLeft = 0;
					floatRight = width;
				} else {
					cursorX = indent > floatLeft ? indent : floatLeft;
					rightEdge = floatRight;
				}
				lineStartX = cursorX;
				lineEndX = cursorX;
				linePositions[lineIndex] = (short) lineY;
				lineIndex++;
			}
		}
		// Pads the text with empty lines until it passes the bottom of the last floating image.
		while (lineY <= floatBottom) {
			lineY += lineHeight;
			linePositions[lineIndex] = (short) lineY;
			lineIndex++;
		}
		contentHeight = lineY;
		textRunCount = runCount;
		imageRunCount = imageCount;
		linePositionCount = lineIndex;
		// find the first line of the last page
		while (lineIndex > 1) {
			lineIndex--;
			if (linePositions[linePositionCount - 1] - linePositions[lineIndex - 1] > height) {
				lineIndex++;
				break;
			}
		}
		lastPageLine = lineIndex;
		layoutReady = true;
		showLoadingOverlay = false;
	}

	/**
	 * Draws the laid-out text at (x, y) scrolled up by scroll pixels and clipped to the box; font
	 * and colour changes take effect as the runs meet them, and images are drawn after all text.
	 */
	private static void drawText(int font, int x, int y, int scroll) {
		if (!layoutReady) {
			return;
		}
		int savedColor = graphics.getColor();
		int baseFont = font;
		int index = 0;
		int oldClipX = clipX;
		int oldClipY = clipY;
		int oldClipWidth = clipW;
		int oldClipHeight = clipH;
		int clipRight = oldClipX + oldClipWidth;
		int clipBottom = oldClipY + oldClipHeight;
		int top = y - 1;
		int right = screenWidth;
		int bottom = top + boxHeight - (textY - boxY << 1) + 2;
		int left = oldClipX < 0 ? 0 : oldClipX;
		int clipTop = top > oldClipY ? top : oldClipY;
		setClipRect(left, clipTop, (right < clipRight ? right : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - clipTop);
		while (index < textRunCount) {
			if (textRuns[index] >= 0) {
				int relY;
				// Runs above the page are skipped; the first run below it ends the loop, since
				// runs are in top-to-bottom order.
				if ((relY = textRuns[index + 3] - scroll) > -textRuns[index + 5] && relY <= pageHeight) {
					int drawY = relY + y;
					int drawX = x + textRuns[index + 2];
					short start = textRuns[index];
					drawText(font, layoutString.substring(start, start + textRuns[index + 1]), drawX, drawY, 20);
				} else if (relY >= 0) {
					break;
				}
				index += 6;
				continue;
			}
			int code;
			if ((code = -textRuns[index] - 1) < 16383) {
				font = code == 0 ? baseFont : fontForCode(code);
			} else {
				code -= 16383;
				int newColor;
				if (code == 0) {
					newColor = savedColor;
				} else {
					// Colour code 0 restores the starting colour; codes 6 and 8 share one colour;
					// the selected answer's code (slot + 1) and code 20 get the highlight colour,
					// and others MAX_COLOR.
					newColor = code == 6 ? 0xAAAA00 : code == 8 ? 0xAAAA00 : selectedSlot != code - 1 && code != 20 ? MAX_COLOR : 0xFF0000;
				}
				graphics.setColor(newColor);
			}
			index++;
		}
		for (int i = 0; i < imageRunCount; i += 4) {
			int relY;
			if ((relY = imageRuns[i + 2] - scroll) >= -imageRuns[i + 3] && relY < pageHeight) {
				int drawX = x + imageRuns[i + 1];
				short imageId = imageRuns[i];
				int drawY = relY + y;
				// Image ids 1 to 4 are answer markers, drawn only for the selected slot.
				if (imageId >= 1 && imageId <= 4) {
					if (selectedSlot == imageId - 1) {
						drawImageGlyph(4, drawX, drawY, 20, 0);
					}
				} else if (imageId >= 3000 && imageId < 9000) {
					drawY += 67;
					drawImageGlyph(133, drawX, drawY, 3, 0);
					if (imageId - 3000 == 10) {
						drawImageGlyph(132, drawX, drawY, 3, 0);
					} else {
						int digitImage;
						switch (imageId - 3000) {
							case 0:
								digitImage = 122;
								break;
							case 1:
								digitImage = 123;
								break;
							case 2:
								digitImage = 124;
								break;
							case 3:
								digitImage = 125;
								break;
							case 4:
								digitImage = 126;
								break;
							case 5:
								digitImage = 127;
								break;
							case 6:
								digitImage = 128;
								break;
							case 7:
								digitImage = 129;
								break;
							case 8:
								digitImage = 130;
								break;
							case 9:
								digitImage = 131;
								break;
							default:
								digitImage = 122;
								break;
						}
						drawImageGlyph(digitImage, drawX, drawY, 3, 0);
					}
				} else if (imageId >= 9000) {
					// ranking row
					int tileX = 0;
					// Ranking row rank shows player sortOrder[rank]: portrait, a tiled bar, the
					// score and the name; the score text is read by rank because
					// updateScoreDisplay stores it that way.
					int rank = imageId - 9000;
					int entryIndex = sortOrder[rank];
					drawY += 37;
					drawImageGlyph((rank >= lastRankIndex ? 49 : 70) + menuEntries[entryIndex].icon, 0, drawY - 37, 20, 0);
					tileX += 112;
					int scoreRight = screenWidth - 34 - 12;
					clipRect(112, drawY, scoreRight - 112, 58);
					for (; tileX < scoreRight; tileX += 36) {
						drawImageGlyph(136, tileX, drawY, 20, 0);
					}
					restoreClip();
					drawImageGlyph(135, scoreRight, drawY, 20, 0);
					drawY += 10;
					int scoreFont = rank > lastRankIndex ? 4 : 3;
					int scoreWidth = measureText(scoreFont, menuEntries[rank].scoreText);
					drawText(scoreFont, new StringBuffer().append("").append(menuEntries[rank].scoreText).toString(), scoreRight - scoreWidth, drawY, 20);
					clipRect(0, 0, scoreRight - scoreWidth, screenHeight);
					if (difficulty == 3) {
						drawText(3, menuEntries[entryIndex].name, 112, drawY, 20);
					} else {
						drawText(3, new StringBuffer().append("").append(rank + 1).append(". ").append(menuEntries[entryIndex].name).toString(),
								112, drawY, 20);
					}
					restoreClip();
				}
			} else if (relY >= 0) {
				break;
			}
		}
		setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		graphics.setColor(savedColor);
	}

	private static void setViewport(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean remember) {
		// Lays out text for a framed box at x, y, width by height with padding, then fits the box:
		// align bits 4 and 8 are vertical, 1 and 2 horizontal.
		final int innerHeight = height - (padY << 1);
		final int innerWidth = width - (padX << 1);
		layoutText(-1, font, text, innerWidth - 2, innerHeight, remember, true);

		if ((linesPerPage = innerHeight / getFontHeight(font)) < 1) {
			linesPerPage = 1;
		}

		pageCount = 1;
		// Counts pages by the line starts that pass the page height from the current page's start.
		for (int i = 1; i < linePositionCount; i++) {
			if (linePositions[i] - linePositions[currentLine] >= pageHeight) {
				currentLine = i - 1;
				pageCount++;
			}
		}
		maxLine = lastPageLine - 1;

		boxX = x + padX;
		boxY = y + padY;
		boxWidth = width - (padX << 1);
		boxHeight = height - (padY << 1);
		textX = boxX;
		textY = boxY;
		int textHeight;
		// Text shorter than the box is centred in it vertically.
		if ((textHeight = contentHeight) < boxHeight) {
			textY += boxHeight - textHeight >> 1;
		}

		if (align != 0) {
			if (pageCount == 1) {
				int verticalSlack = height - (padY << 1) - textHeight;
				// Example with align 12 on a single page: a 300-pixel box with 200 pixels of text
				// moves down 50 and shrinks to 200.
				if ((align & 4) != 0 && (align & 8) != 0) {
					boxY += verticalSlack >> 1;
					boxHeight -= verticalSlack;
				} else if ((align & 4) != 0) {
					boxY = textY = boxY + boxHeight - textHeight;
					boxHeight = textHeight;
				} else if ((align & 8) != 0) {
					textY = boxY;
					boxHeight = textHeight;
				}
			}
			int horizontalSlack = width - (padX << 1) - contentWidth;
			if ((align & 1) != 0 && (align & 2) != 0) {
				boxX += horizontalSlack >> 1;
				boxWidth -= horizontalSlack;
			} else if ((align & 1) != 0) {
				boxX += horizontalSlack >> 1;
				boxWidth -= horizontalSlack >> 1;
			} else if ((align & 2) != 0) {
				boxWidth -= horizontalSlack >> 1;
			}
		}

		boxX -= padX;
		boxY -= padY;
		boxWidth += padX << 1;
		boxHeight += padY << 1;

		textFont = font;

		currentLine = 0;
	}

	/** Scrolls one line up (key 4) or down (key 2); scroll positions are line offsets shifted left by 10 bits. */
	private static boolean scrollLine(int key) {

		// When scrollPos lies between line starts, key 4 first glides back to the current line's
		// start over 250 ms.
		if (key == 4 && (scrollPos & 0x3ff) != 0 && !isScrolling()) {
			startScroll(250, -(scrollPos - (linePositions[currentLine] << 10)));
			return true;
		} else if (key == 2 && (++currentLine > maxLine)) {
			currentLine = maxLine;
		} else if (key == 4 && (--currentLine < 0)) {
			currentLine = 0;
		} else {
			// Glides over 250 ms to the start of the new current line.
			startScroll(250, (linePositions[currentLine] << 10) - scrollPos);
			return true;
		}

		return false;
	}

	private static String askText(final String caption, final String value,
			final int aConstraints, final int aMaxSize) {

		inputOpen = true;
		final TextBox textBox;
		textBox = new TextBox(caption, value, 8, 0);

		exitCommand = new Command(strings[61], Command.OK, 0);
		textBox.addCommand(exitCommand);
		textBox.setCommandListener(instance);
		AppHost.display.setCurrent(textBox);

		try {
			synchronized (exitCommand) {
				exitCommand.wait();
			}
		} catch (final InterruptedException e) {
			// An interrupted wait gives an empty name, and the game screen is not put back here.
			inputOpen = false;
			return "";
		}
		// Puts the game canvas back on the Display.
		AppHost.display.setCurrent(instance);
		exitCommand = null;
		inputOpen = false;

		resetInput();
		return textBox.getString();
	}

	/** Returns the index of {@code c} among the glyphs of font {@code font}, or 0 if it is missing. */
	private static int indexOfChar(int font, char c) {
		for (int i = 0; i < dataShorts[78 + (font + 1 - 3)] - dataShorts[78 + (font - 3)]; i++)
			if (dataShorts[84 + (dataShorts[78 + (font - 3)] + i)] == c) return i;
		return 0;
	}

	private static int nextRandom() {
		// Non-negative random int from a lazily created Random.
		if (random == null) random = new Random();
		return random.nextInt() & (-1 >>> 1);
	}

	private static void shuffle(final int[] array) {
		// Swaps each position with a random one at or after it, so any order can come out.
		final int length = array.length;
		int tmp;
		int index;

		for (int i = 0; i < length; i++) {
			index = i + (nextRandom() % (length - i));
			tmp = array[i];
			array[i] = array[index];
			array[index] = tmp;
		}
	}

	private static int fontForCode(final int c) {
		// Maps tag font codes to font ids; codes 1 to 4 are answer numbers: the selected answer's
		// code (selectedSlot + 1) and code 20 give font 4, other codes font 3.
		if (c == 6) {
			return 4;
		}
		if (c == 7) {
			return 6;
		}
		if (c == 8) {
			return 3;
		}
		if (c == 9) {
			return 7;
		}
		if (selectedSlot != c - 1 && c != 20) {
			return 3;
		}
		return 4;
	}

	private static void startRound() {
		// Starts a round: sets the caption and score texts, changes the background every fifth
		// round at player 0 (round 0 included), and checks the slot layout.
		modeStartTime = currentTime;

		caption = replacePlaceholder(strings[123], new StringBuffer().append("").append(roundNumber + 1).toString(), 1);

		for (int i = 0; i < playerCount; i++)
			menuEntries[i].scoreText = new StringBuffer().append("").append(menuEntries[i].score).toString();

		if (activePlayer == 0 && roundNumber % 5 == 0)
			nextBackground();

		checkOverflow();
	}

	/** Detects whether the menu's buttons exceed the screen size and decides how to lay them out. */
	private static void checkOverflow() {
		namesOverflow = false;
		compactHeight = false;
		wideNames = false;

		if (playerCount > 1) {
			int maxW = 0;
			for (int k = 0; k < playerCount; k++)
				maxW = maxW >= measureText(3, menuEntries[k].name) ? maxW : measureText(3, menuEntries[k].name);

			// Example: two players with the widest name 150 pixels need 230 + 300 = 530 pixels, so
			// a 480-pixel screen sets namesOverflow.
			if (230 + maxW * 2 > screenWidth) {
				namesOverflow = true;

				if (517 > screenHeight - 60)
					compactHeight = true;

				if (maxW > screenWidth >> 1) wideNames = true;
			}
		}
	}


    private static void drawPlayerSlot(int slot, int x, int y, int anchor) {
        // Draws one player's portrait toggle with name and score in a corner given by anchor,
        // adjusted for the overflow layouts.
        MenuEntry entry = menuEntries[slot];
        if (namesOverflow && (anchor == 36 || anchor == 40)) {
            y -= 74;
        }
        if (!compactHeight) {
            // Outside endless mode, the active player's toggle blinks for 1500 ms after the round
            // starts, alternating every 300 ms.
            int flash = modeStartTime + 1500 - currentTime;
            boolean show = difficulty == 3 || flash < 0 || flash / 300 % 2 == 1;
            if (slot != activePlayer) {
                show = true;
            }
            if (show) {
                drawToggle(entry.icon, x, y, slot == activePlayer);
            }
        } else {
            if (anchor == 24 || anchor == 20) {
                y -= 126;
            }
            switch (anchor) {
                case 20: y += 12; break;
                case 24: y += 12; break;
            }
        }
        int nameFont = activePlayer == slot ? 4 : 3;
        // In wideNames layout each name is clipped to its own half of the screen so that long names
        // do not spill across.
        if (wideNames) {
            if (anchor == 24 || anchor == 40) {
                setClipRect(0, 0, screenWidth >> 1, screenHeight);
            } else {
                setClipRect(screenWidth >> 1, 0, screenWidth >> 1, screenHeight);
            }
        }
        if (namesOverflow) {
            int textAnchor;
            switch (anchor) {
                case 20: textAnchor = 24; x -= 12; break;
                case 24: textAnchor = 20; x += 12; break;
                case 36: textAnchor = 24; x -= 12; break;
                case 40: textAnchor = 20; x += 12; break;
                default: textAnchor = anchor; break;
            }
            if (textAnchor == 24 || textAnchor == 40) {
                x += 115;
                if (wideNames && measureText(3, entry.name) + 12 > screenWidth >> 1) {
                    x = screenWidth >> 1;
                    if (textAnchor == 24) textAnchor = 20;
                    if (textAnchor == 40) textAnchor = 36;
                }
            }
            anchor = textAnchor;
            y += 126;
        } else {
            if (anchor == 24 || anchor == 20) {
                y += 26;
            } else {
                y -= 26;
            }
            int textAnchor;
            switch (anchor) {
                case 20: textAnchor = 24; x -= 6; break;
                case 24: textAnchor = 20; x += 121; break;
                case 36: textAnchor = 40; x -= 6; y += 89; break;
                case 40: textAnchor = 36; x += 121; y += 89; break;
                default: textAnchor = anchor; break;
            }
            anchor = textAnchor;
        }
        drawText(nameFont, entry.name, x, y, anchor);
        y += 37;
        drawText(nameFont, entry.scoreText, x, y, anchor);
        setClipRect(0, 0, screenWidth, screenHeight);
    }

    private static void chooseNextState() {
        // After the round start, endless mode goes straight to the question with a fresh timer;
        // other modes show the round caption, mode 10, first.
        if (difficulty == 3) {
            nextPhase = 6;
            resetScore();
        } else {
            nextPhase = 10;
        }
    }

    private static void drawIntroText() {
        // Lays out strings[121] in the question panel as the intro text, remembered for when the
        // game resumes.
        setViewport(3, strings[0x79],
            (screenWidth - (screenWidth - 88)) / 2,
            (difficulty == 3 ? 152 : 141) + 12,
            screenWidth - 88,
            screenHeight - 126 - 63 - 44 - getFontHeight(7) - 2 - 24,
            30, 0, 0, true);
        setMenuCursor(-1, true);
    }

    private static void drawTitleText() {
        // Lays out the question in the same panel, remembered for when the game resumes.
        setViewport(3, questionText,
            (screenWidth - (screenWidth - 88)) / 2,
            (difficulty == 3 ? 152 : 141) + 12,
            screenWidth - 88,
            screenHeight - 126 - 63 - 44 - getFontHeight(7) - 2 - 24,
            30, 0, 0, true);
        setMenuCursor(-1, true);
    }

    private static void drawPlayerHeader() {
        MenuEntry entry = menuEntries[activePlayer];
        int shiftX = 0;
        // shiftX starts at 0, so it only goes negative when the name is wider than half the screen;
        // that shifts the whole header left.
        int spaceLeft = (screenWidth >> 1) - measureText(6, entry.name);
        if (shiftX > spaceLeft) {
            shiftX = spaceLeft;
        }
        drawImageGlyph(1215, (screenWidth >> 1) - 18 + shiftX, 100, 20, 4);
        drawToggle(entry.icon, (screenWidth >> 1) - 115 + shiftX, 0, true);
        drawText(6, entry.name, (screenWidth >> 1) + shiftX, 6, 20);
        drawText(7, entry.scoreText, (screenWidth >> 1) + shiftX, 50, 20);
        if (difficulty == 3) {
            int dx = (screenWidth >> 1) + shiftX;
            int dy = 106;
            for (int i = entry.lives; --i >= 0; dx += 53) {
                drawImageGlyph(0, dx, dy, 20, 0);
            }
            // frames of the life-lost animation
            int lossFrame = (currentTime - lifeLostTime) / 200;
            // Each frame lasts 200 ms. Before lifeLostTime the lost heart is still drawn whole,
            // and after five frames (1000 ms) nothing is drawn for it. The time itself is compared,
            // as the division rounds the last 199 ms before the start to frame 0.
            if (currentTime < lifeLostTime) {
                drawImageGlyph(0, dx, dy, 20, 0);
                return;
            }
            if (lossFrame >= 5) {
                return;
            }
            drawImageGlyph(1223 + lossFrame, dx, dy, 20, 0);
        }
    }

    private static void drawScoreBar() {
        // Time bar for the answer, with the current time bonus printed over it.
        drawProgressPanel(timeLeft, getTimeBonus());
    }

    private static void drawProgressPanel(int total, int obtained) {
        // Example: on a 640-pixel screen the inner bar is 439 pixels, so 12500 of 25000 ms fills
        // 219 of them.
        int sw = screenWidth - 180;
        int sx = (screenWidth >> 1) - sw / 2;
        int sy = screenHeight - 44 - 22;
        drawImageGlyph(1222, sx, sy, 20, 0);
        sx = sx + 7;
        sw = sw - 14;
        setClipRect(sx, 0, sw, screenHeight);
        for (int i = 0; i < sw; i = i + 41) {
            drawImageGlyph(1221, sx + i, sy, 20, 0);
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        drawImageGlyph(1222, sx + sw, sy, 20, 4);
        sx = sx + 3;
        sw = sw - 7;
        sy = sy + 6;
        if (total > 0) {
            int fillWidth = total * sw / 25000;
            drawImageGlyph(1220, sx, sy, 24, 4);
            setClipRect(sx, 0, fillWidth, screenHeight);
            for (int i = 0; i < fillWidth; i = i + 7) {
                drawImageGlyph(1219, sx + i, sy, 20, 0);
            }
            setClipRect(0, 0, screenWidth, screenHeight);
            drawImageGlyph(1220, sx + fillWidth, sy, 20, 0);
        }
        if (obtained > 0) {
            drawText(7, "" + obtained, screenWidth / 2, sy, 33);
        }
    }

    private static void drawFramedBox(int px, int py, int width, int height) {
        // Tiles glyph 94 over the area, then glyph 95 at the corners in four transforms and glyph
        // 96 along the edges, rotated for the sides.
        saveClip();
        setClipRect(px, py, width, height);
        for (int j = 0; j < height; j = j + 64) {
            for (int i = 0; i < width; i = i + 64) {
                drawImageGlyph(94, px + i, py + j, 20, 0);
            }
        }
        restoreClip();
        px = px + 5;
        width = width - 11;
        py = py + 5;
        height = height - 11;
        drawImageGlyph(95, px, py, 40, 0);
        drawImageGlyph(95, px + width, py, 36, 4);
        drawImageGlyph(95, px, py + height, 24, 5);
        drawImageGlyph(95, px + width, py + height, 20, 2);
        saveClip();
        setClipRect(px, py - 11, width, height + 22);
        for (int i = px; i < px + width; i = i + 61) {
            drawImageGlyph(96, i, py, 36, 0);
            drawImageGlyph(96, i, py + height, 20, 2);
        }
        setClipRect(px - 61, py, width + 122, height);
        for (int j = py; j < py + height; j = j + 61) {
            drawImageGlyph(96, px, j, 24, 1);
            drawImageGlyph(96, px + width, j, 20, 3);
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
            buffer.append(answerLabels[i - 1]);
            buffer.append('\u0018');
            buffer.append('\n');
        }
        viewHeight = screenHeight - 126 - 63 - 44 - getFontHeight(7) - 2 - 24;
        setViewport(3, buffer.toString(),
            (screenWidth - (screenWidth - 88)) / 2 - 23,
            (difficulty == 3 ? 152 : 141) + 12,
            screenWidth - 88 + 46,
            viewHeight, 30, 0, 0, true);
        setMenuCursor(2, true);
    }

    private static void updateScrollRows() {
        // Every block takes three shorts; the third holds its height. scrollRow counts how many 37
        // px rows overflow viewHeight, rounded up by one.
        if (blockRuns[selectedSlot * 3 + 2] > viewHeight) {
            scrollRow = (blockRuns[selectedSlot * 3 + 2] - viewHeight) / 37 + 1;
        } else {
            scrollRow = 0;
        }
    }

    private static void rebuildScrollList() {
        // Moves the cursor back one step for each 37 px of contentHeight, then forward past the rows
        // of every block before selectedSlot.
        for (int i = contentHeight; i >= 0; i = i - 37) {
            scrollLine(4);
        }
        for (int i = 0; i < selectedSlot; ++i) {
            for (int j = blockRuns[i * 3 + 2] / 37; j > 0; --j) {
                scrollLine(2);
            }
        }
        updateScrollRows();
    }

    private static void playTurn(int choice) {
        // Settles the answer once per question: scores, streaks, trophies and sound, then queues
        // mode 8; choice -1 means the time ran out.
        if (!turnResolved) {
            turnResolved = true;
            int points = 0;
            isWin = choice == correctSlot;
            // A win is cancelled whenever the game is over, even when the result matched
            // correctSlot.
            if (isGameOver()) {
                isWin = false;
            }
            ++turnCount;
            if (turnCount >= 50) {
                unlockTrophy(6);
            }
            if (isWin) {
                byte winCount;
                // The endless win count is capped at 100; reaching 10, 30 and 50 wins unlocks
                // trophies 7, 8 and 9.
                if (difficulty == 3 && (winCount = saveData[3]) < 100) {
                    byte newWinCount = (byte)(winCount + 1);
                    saveData[3] = newWinCount;
                    if (newWinCount == 10) {
                        unlockTrophy(7);
                    }
                    if (newWinCount == 30) {
                        unlockTrophy(8);
                    }
                    if (newWinCount == 50) {
                        unlockTrophy(9);
                    }
                }
                menuEntries[activePlayer].wins++;
                menuEntries[activePlayer].streak++;
                // Answering with under 2 s left unlocks trophy 3, three wins in a row trophy 0,
                // and a bonus of 3000 trophy 1.
                if (timeLeft < 2000) {
                    unlockTrophy(3);
                }
                if (menuEntries[activePlayer].streak == 3) {
                    unlockTrophy(0);
                }
                points = getTimeBonus();
                menuEntries[activePlayer].score = menuEntries[activePlayer].score + points;
                if (points >= 3000) {
                    unlockTrophy(1);
                }
                playSoundAt(12, 128, 1);
                if (difficulty != 3) {
                    if (menuEntries[activePlayer].score >= 30000) {
                        unlockTrophy(4);
                    }
                }
            } else {
                menuEntries[activePlayer].streak = 0;
                if (difficulty == 3) {
                    --menuEntries[activePlayer].lives;
                    lifeLostTime = currentTime + 500;
                    playSoundAt(8, 128, 1);
                } else if (choice == -1) {
                    playSoundAt(14, 128, 1);
                } else {
                    playSoundAt(13, 128, 1);
                }
            }
        }
        nextPhase = 8;
    }

    private static void showFinalScores() {
        // Prepares the ranking: endless mode starts paused, and the game-over sound plays when the
        // game has ended.
        isPaused = difficulty == 3;
        if (difficulty == 3) {
            playSoundAt(9, 128, 1);
        } else if (roundNumber >= roundLimit) {
            playSoundAt(9, 128, 1);
        }
        detailView = false;
        modeStartTime = currentTime;
        lastRankIndex = playerCount - 1;
        final int[] scores = new int[playerCount];
        sortOrder = new int[playerCount];
        for (int i = 0; i < playerCount; ++i) {
            sortOrder[i] = i;
            scores[i] = menuEntries[i].score;
        }
        // Bubble sort by score, highest first; equal scores keep their order.
        for (int j = 0; j < playerCount; ++j) {
            for (int i = 0; i < playerCount - 1; ++i) {
                if (scores[i] < scores[i + 1]) {
                    final int tmpScore = scores[i];
                    scores[i] = scores[i + 1];
                    scores[i + 1] = tmpScore;
                    final int tmpEntry = sortOrder[i];
                    sortOrder[i] = sortOrder[i + 1];
                    sortOrder[i + 1] = tmpEntry;
                }
            }
        }
        // At the end of a game the saved game is dropped and each player's score is tried against
        // the table for the difficulty.
        if (roundNumber >= roundLimit) {
            deleteRecord(SAVE_FILE);
            saveData[5] = 0;
            saveData[6] = 0;
            saveOptions();
            for (int i = 0; i < playerCount; ++i) {
                String name = menuEntries[i].name;
                int score = menuEntries[i].score;
                // The table is reloaded only when the cached one belongs to another mode; scoreMode
                // is taken as the mode of the cached table.
                if (scoreMode != difficulty || highScoreValues == null) {
                    loadHighScores(difficulty);
                }
                // insert the score into the table, shifting lower entries down
                int slot = -1;
                int r = 0;
                // Finds the first row with a lower score; rows r to 8 move down one in all five
                // value columns and both name columns, and row 9 drops off.
                while (r < 10) {
                    if (score <= highScoreValues[r]) {
                        r++;
                        continue;
                    }
                    for (int k = 8; k >= r; k--) {
                        for (int col = 0; col < 5; col++) {
                            highScoreValues[k + 1 + col * 10] = highScoreValues[k + col * 10];
                        }
                        for (int col = 0; col < 2; col++) {
                            highScoreNames[k + 1 + col * 10] = highScoreNames[k + col * 10];
                        }
                    }
                    highScoreValues[r] = score;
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
        // The ranking title is strings[119] with the round number.
        label = replacePlaceholder(strings[0x77], "" + roundNumber, 1);
    }

    private static void drawHighScores() {
        // One ranking-row image per player, code 9000 + rank, which drawText turns into a row.
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < playerCount; ++i) {
            sb.append('\u0019');
            sb.append(i + 9000);
            sb.append(":\n");
        }
        setViewport(3, sb.toString(),
            screenWidth / 8,
            95,
            6 * (screenWidth / 8),
            screenHeight - 95 - SOFTKEY_HEIGHT,
            30, 0, 8, true);
        setMenuCursor(-1, true);
    }

    private static void updateScoreDisplay() {
        // Each row animates from startScore to score over 750 ms: with start 1000, final 3000 and
        // 375 ms gone it shows 2000.
        for (int i = 0; i < playerCount; ++i) {
            final int entryIndex = sortOrder[i];
            menuEntries[i].scoreText = "" + menuEntries[entryIndex].startScore;
            if (i > lastRankIndex) {
                menuEntries[i].scoreText = "" + menuEntries[entryIndex].score;
            } else if (i == lastRankIndex) {
                int dt = currentTime - modeStartTime;
                if (dt > 750) {
                    dt = 750;
                    --lastRankIndex;
                    modeStartTime = currentTime;
                }
                menuEntries[i].scoreText = "" + (menuEntries[entryIndex].startScore + (menuEntries[entryIndex].score - menuEntries[entryIndex].startScore) * dt / 750);
            }
        }
        int dragDistance = pressPointerY - pointerY;
        if (dragDistance < 0) {
            dragDistance = -dragDistance;
        }
        if (dragDistance > 10) {
            dragged = true;
        }
    }

    private static void drawGameScreen() {
        // Ranking screen: the trophy detail, the pause banner, or the ranking with its title.
        if (detailView) {
            drawFramedBox((screenWidth - (screenWidth - 88)) / 2,
                difficulty == 3 ? 152 : 141,
                screenWidth - 88,
                screenHeight - 126 - 63 - 44 - getFontHeight(7));
            drawText(textFont, textX, textY, scrollPos >> 10);
            drawRowLabels(currentLine > 0 || scrollPos > 0, currentLine < lastPageLine - 1);
            drawSoftKeys(4, -1);
        } else if (isPaused) {
            drawTitledBox(strings[0x7C], screenWidth >> 1, screenHeight >> 1);
        } else {
            drawText(textFont, textX, textY, scrollPos >> 10);
            if (roundNumber >= roundLimit) {
                drawText(5, strings[0x74], screenWidth >> 1, 12, 17);
            } else {
                drawText(5, label, screenWidth >> 1, 12, 17);
            }
            drawRowLabels(currentLine > 0 || scrollPos > 0, currentLine < lastPageLine - 1);
        }
        drawSoftKeys(4, 60);
    }

    private static void handleFireKey(int key) {
        // Fire steps through the ranking: close the detail, end the pause, reveal all rows, then
        // leave, ending the game when it is over (busy) or going on to the next round.
        if (isKeyBound(key, 458768)) {
            if (detailView) {
                detailView = false;
                drawHighScores();
            } else if (isPaused) {
                isPaused = false;
                modeStartTime = currentTime;
            } else if (lastRankIndex < 0) {
                if (roundNumber >= roundLimit) {
                    busy = true;
                    if (currentSound != 9) {
                        startSound(4);
                    }
                } else {
                    nextPhase = 5;
                }
            } else {
                lastRankIndex = -1;
            }
        }
        dragged = false;
    }

    private static void drawTrophyInfo() {
        // Builds the trophy view: the badge image, the name in font code 6 and the text in font
        // code 8.
        final StringBuffer sb = new StringBuffer();
        sb.append('\u0019');
        sb.append(3000 + selectedTrophy);
        sb.append(":\n");
        sb.append('\u0013');
        sb.append("6:");
        sb.append(strings[trophyNameId(selectedTrophy)]);
        sb.append("\n");
        sb.append('\u0013');
        sb.append("8:");
        sb.append(strings[trophyTextId(selectedTrophy)]);
        setViewport(3, sb.toString(), screenWidth / 8,
            difficulty == 3 ? 152 : 141,
            6 * (screenWidth / 8),
            screenHeight - (difficulty == 3 ? 152 : 141) - SOFTKEY_HEIGHT,
            30, 30, 12, true);
        setMenuCursor(-1, true);
    }

    private static void drawCorrectAnswer() {
        // The answer uses font code 20, which fontForCode and drawText show in the highlight
        // style.
        final StringBuffer sb = new StringBuffer();
        sb.append(strings[0x78]);
        sb.append(": \n");
        sb.append('\u0013');
        sb.append(20);
        sb.append(':');
        sb.append(answerLabels[correctSlot]);
        setViewport(3, sb.toString(),
            (screenWidth - (screenWidth - 88)) / 2,
            (difficulty == 3 ? 152 : 141) + 12,
            screenWidth - 88,
            screenHeight - 126 - 63 - 44 - getFontHeight(7) - 2 - 24,
            30, 0, 0, true);
        setMenuCursor(-1, true);
    }

    private static void handleResultKey(int key) {
        if (isKeyBound(key, 458768)) {
            advanceLevel();
        }
    }

    private static void advanceLevel() {
        // Takes the first pending trophy; each press shows one before anything else.
        int unlockIndex = -1;
        for (int i = 0; i < 10; ++i) {
            if (pendingUnlocks[i]) {
                pendingUnlocks[i] = false;
                unlockIndex = i;
                break;
            }
        }
        selectedTrophy = unlockIndex;
        showingUnlock = selectedTrophy >= 0;
        if (showingUnlock) {
            drawTrophyInfo();
        } else {
            setMenuCursor(0, true);
        }
        if (!showingUnlock) {
            // In counted modes a wrong answer first shows the correct one, once per question.
            boolean gameContinues = true;
            if (difficulty != 3) {
                if (!isWin) {
                    if (!answerShown) {
                        answerShown = true;
                        drawCorrectAnswer();
                        return;
                    }
                }
            }
            // Endless mode ends when player 0 has no lives; otherwise the turn passes on, and
            // after the last player the round number grows.
            if (difficulty == 3 && menuEntries[0].lives <= 0) {
                gameContinues = false;
            } else if (++activePlayer >= playerCount) {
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
                    if (roundNumber >= roundLimit) {
                        gameContinues = false;
                    }
                }
                if (gameContinues) {
                    dealAnswers();
                    saveGame();
                }
            } else {
                saveGame();
            }
            // The ranking comes when the game is over, and in counted modes after every fifth
            // round.
            if (!gameContinues || (difficulty != 3 && activePlayer == 0 && roundNumber % 5 == 0 && roundNumber > 0)) {
                nextPhase = 9;
            } else {
                nextPhase = 5;
            }
        }
    }

    private static void resetToMenu() {
        // Starts the question: a fresh timer and mode 6.
        resetScore();
        nextPhase = 6;
    }

    private static void drawHighScoreTable() {
        // Lays out the table of the current difficulty, one strings[107] line per row with rank,
        // name and score.
        loadHighScores(difficulty);
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; ++i) {
            sb.append(formatMessage(strings[0x6B], new String[] { "" + highScoreValues[i + 10], highScoreNames[i], "" + highScoreValues[i] }));
        }
        setViewport(3, sb.toString(), screenWidth / 8, 172, 6 * (screenWidth / 8), screenHeight - 93 - 60 - 23 - 50 - 24, 30, 0, 12, true);
        setMenuCursor(-1, true);
    }

    private static boolean hitsLeftArrow(int x, int y) {
        // Hit box around the arrow, 69 pixels wide and 96 tall.
        return x >= leftArrowX - 23 && x < leftArrowX + 46 && y >= leftArrowY - 32 && y < leftArrowY + 64;
    }

    private static boolean hitsRightArrow(int x, int y) {
        return x >= rightArrowX - 23 && x < rightArrowX + 46 && y >= rightArrowY - 32 && y < rightArrowY + 64;
    }

    private static void cycleHighScoreTable(boolean next) {
        // Switches the table by difficulty, wrapping from 3 to 0 and back.
        if (next) {
            ++difficulty;
        } else {
            --difficulty;
        }
        if (difficulty >= 4) {
            difficulty = 0;
        }
        if (difficulty < 0) {
            difficulty = 3;
        }
        drawHighScoreTable();
    }





    private static void showMainMenu() {
        // Builds the player-setup scene: row 1000 at the top, then for each player a name row 1001
        // + i and two hidden arrow sprites 2000 + 2i and 2001 + 2i at its sides, rows 95 pixels
        // apart.
        int rowWidth   = (5 * screenWidth) / 6;
        int rowY = contentTop();

        resetScene();
        setViewport(0, contentTop(), screenWidth, (screenHeight - contentTop()
            - SOFTKEY_HEIGHT));
        edgeScroll = true;
        keyNavEnabled = true;
        setFlatMode(true);

        addSprite(1000, strings[96], 5, 20, (screenWidth / 12), rowY,
            rowWidth, 50) ;
        setSpriteVisible(1000, true);

        rowY += 100;

        for (int i = 0; i < playerCount; ++i) {
            final int spriteId = 1001 + i;

            addSprite (spriteId, entryLabels [i], 5, 20, (screenWidth >> 1), rowY,
                (5 * screenWidth) / 6, 95);
            setSpriteVisible(spriteId, true);

            if (i == activePlayer)
                selectSprite (1001 + i);

            int changeSpriteId = 2000 + (i << 1);

            drawBlankRow (changeSpriteId);
            drawBlankRow (changeSpriteId + 1);

            int changeSpriteMinX = ((screenWidth - (screenWidth - 88)) / 2) +
                112 - 46 + 11;
             layoutSprite (changeSpriteId, changeSpriteMinX, rowY + 12 - 32,
                115 - 46, 96);

             changeSpriteMinX = ((screenWidth - (screenWidth - 88)) / 2) - 23 - 11;
             layoutSprite(changeSpriteId + 1, changeSpriteMinX, rowY + 12 - 32,
                115 - 46, 96);

            rowY += 95;
        }

        nameFieldLeft = ((screenWidth - (screenWidth - 88)) / 2) + 112 + 23;

        if (activePlayer < 0)
            selectSprite(1000);
        else
            selectSprite(1001 + activePlayer);

        // activePlayer is cleared; paintSprites sets it again from the focused name row.
        activePlayer = -1;
        rowsBottom         = 0;
        focusedRowId   = 1000;
    }

    /**
     * Steps the name-list choice for one slot by one, forward when forward is true and backward
     * otherwise, wrapping within 0..20.
     */
    private static void stepMenuItem (boolean forward, int index) {
        if (forward)
            ++entryValues [index];
        else
            --entryValues [index];

        if (entryValues [index]  < 0)
            entryValues [index]  = 20;

        if (entryValues [index] >= 21)
            entryValues [index]  = 0;

        // only slots whose name was not edited follow the default name list
        if ((saveData [4] &   1 << index) == 0) {
            entryLabels [index] = strings [62 + entryValues [index]];
            setSpriteLabel (1001 + index , entryLabels [index]);
        }
    }

    private static void loadSlotNames() {
        // Record format: per slot an int choice and a UTF name; without a record the defaults are
        // used.
        entryLabels = new String[4];
        entryValues = new int   [4];

        byte[] recordBytes;

        if ((recordBytes = readRecord(NAMESTORE)) == null) {
            resetSlotNames();
            return;
        }

        try {
            byteIn     = new ByteArrayInputStream(recordBytes);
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

    private static void resetSlotNames() {
        // Slot i defaults to entry i of the name list, strings[62 + i].
        for (int i = 0; i < 4; ++i) {
            entryValues[i] = i;
            entryLabels[i] = strings[i + 62];
        }
    }

    private static void saveSlotNames() {
        // Bit i of the mask is set when slot i's name differs from its list entry; renaming only
        // slot 2 gives 4. Options are saved only when the mask changes.
        byte oldMask = saveData[4];
        int editedMask = 0;

        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);

            for (int i = 0; i < 4; ++i) {
                dataOut.writeInt(entryValues[i]);
                dataOut.writeUTF(entryLabels[i]);

                editedMask |= (entryLabels[i].equals(strings[62 + entryValues[i]]))
                        ? 0 : 1 << i;
            }

            final byte[] recordBytes  = byteOut.toByteArray();
            byteOut             = null;
            dataOut             = null;

            writeRecord(NAMESTORE, recordBytes);
        }
        catch (Exception ex) {}

        if (editedMask != oldMask) {
            saveData[4] = (byte) editedMask;
                    saveOptions();
        }

    }

    private static int trophyNameId(int value) {
        // Trophy i's name is string 29 + i; other values give 0.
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

    private static int trophyTextId(int value) {
        // Trophy i's text is string 49 + i; other values give 0.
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

    private static void saveGame() {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);

            // header packs difficulty, player count, active player, bonus and round
            int header = 0;
            header      |= difficulty;
            header      |= (playerCount << 2);
            // Both callers have just moved activePlayer to a player, so it is not -1 here, which
            // would set every bit from 5 up.
            header      |= (activePlayer << 5);
            if (difficulty != 3)
                header      |= (roundLimit << 8);
            header     |= (roundNumber << 8) << 5;

            dataOut.writeInt(header);

            for (int i = 0; i < playerCount; ++ i) {
                dataOut.writeInt  (menuEntries[i].startScore );
                dataOut.writeInt  (menuEntries[i].score);

                if (difficulty == 3)
                    dataOut.writeInt(menuEntries[i].lives);

                dataOut.writeInt  (menuEntries[i].streak);
                dataOut.writeInt  (menuEntries[i].wins);
            }

            dataOut.writeInt   (lastSeed  );
            dataOut.writeInt   (orderPosition );

            final byte[] recordBytes = byteOut.toByteArray();
            byteOut             = null;
            dataOut             = null;

            writeRecord (SAVE_FILE, recordBytes);

            saveData[5]   =  1;
            saveData[6]   =  1;
            saveOptions();
        }
        catch (Exception ex) {}
    }

    private static void loadTrophies() {
        byte[] recordBytes;

        if ((recordBytes = readRecord(TROPHIES_FILE)) == null)
                return;

        try {
            byteIn     = new ByteArrayInputStream(recordBytes);
            dataReader = new DataInputStream (byteIn);

            for (int i = 0; i < 10; ++i) {
                trophyUnlocked[i] = dataReader.readBoolean();
            }

            byteIn     = null;
            dataReader = null;
        }  catch(Exception ex) {}
    }

    /**
     * Maps the timeLeft to a value from 1000 to 3000. A timeLeft of 11500 gives 11500*2000/23000 +
     * 1000 = 2000, and a negative timeLeft gives 0.
     */
    private static int getTimeBonus() {
		int timeBonus;

		if ( timeLeft < 0) {
			timeBonus = 0;
		} else if ( timeLeft + 2000 > 25000) {
			timeBonus = 3000;
		} else {
			timeBonus = ((timeLeft * 2000) / (25000 - 2000)) + 1000;
		}
		return timeBonus;
    }

    /**
     * The game is over only when the timeLeft drops below zero; exactly zero is still in play.
     */
    private static boolean isGameOver() {
    	boolean result = false;
    	if( timeLeft < 0) {
    		result = true;
    	}
		return result;
	}

    private static void dealAnswers() {
		advanceQueue();

		final int[] answerSlots = {0, 1, 2, 3};

		shuffle(answerSlots);

		questionText = getCurrentLabel();
		correctSlot = answerSlots[0];
		for (int i = 0; i < 4; ++i) {
			answerLabels[answerSlots[i]] = strings[(128 + (currentCode * 5) + 1) + i];
		}
		nextRandom();

		selectedSlot = 0;
	}

    private static void resetScore() {
        turnResolved = false;
        timeLeft   = 25000;
    }

    private static void reduceTimeLeft() {
        timeLeft -= frameDelta;
    }

    private static void unlockTrophy(int index) {
        if (difficulty != 3
                && index    != 4 )
            return;

        if (index <0 || index>9)
            return;

        if (!trophyUnlocked[index]) {
            trophyUnlocked  [index]    = true ;
            pendingUnlocks[index] = true;

            try {
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);

                for (int i = 0; i < 10; ++i) {
                    dataOut.writeBoolean(trophyUnlocked[i]);
                }

                byte[] recordBytes  = byteOut.toByteArray();
                byteOut             = null;
                dataOut             = null;

                writeRecord(TROPHIES_FILE, recordBytes);
            }
            catch (Exception ex) {}
        }
    }

    private static void handleCommand (int code) {

        switch (code) {
            case 1:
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
                saveData[6] = 0;
                saveOptions();

                exitRequested = true;
                busy = true;
                startSound(4);
                break;
            case 16: {
                final byte[] recordBytes;
                if ((recordBytes = readRecord(SAVE_FILE)) != null) {

                    try {
                        byteIn = new ByteArrayInputStream(recordBytes);
                        dataReader = new DataInputStream (byteIn);

                        final int header = dataReader.readInt();
                        difficulty  =  header         & 3  ;
                        playerCount = (header >>  2 ) & 7  ;
                        activePlayer   = (header >>  5) & 7  ;
                        roundLimit       = (header >>  8) & 31 ;
                        roundNumber     = (header >> 13) & 0xFFFF;

                        if (difficulty == 3)
                            roundLimit = -1;

                        for (int i = 0; i < playerCount; ++ i) {
                            menuEntries[i].startScore  = dataReader.readInt();
                            menuEntries[i].score = dataReader.readInt();
                            if (difficulty == 3)
                                menuEntries[i].lives = dataReader.readInt();
                            menuEntries[i].streak   = dataReader.readInt();
                            menuEntries[i].wins   = dataReader.readInt();

                            menuEntries[i].name =  entryLabels[i];
                            menuEntries[i].scoreText = new StringBuffer().append("").append(menuEntries[i].score).toString();

                            menuEntries[i].icon = entryValues[i];
                        }

                        // saveGame wrote lastSeed, the seed that the current order was shuffled
                        // from; run shuffles again from it, so the same order comes back.
                        randomSeed = dataReader.readInt();
                        orderPosition  = dataReader.readInt();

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
                activePlayer = -1;
                difficulty  = 2;

                pushMenu(13);
                return;
            case 21:
                activePlayer = -1;
                playerCount = 1;
                difficulty  = 3;

                pushMenu(14);
                return;
            case 22:
                pushMenu (12);
                return;
            case 23:
                selectedTrophy = 0;
                cycleTrophyIndex(0);

                pushMenu (10);
                setMenuCursor (-1, true) ;
                return;
            case 25:
                activePlayer = -1;
                playerCount = 2;

                pushMenu(14);
                return;
            case 26:
                activePlayer = -1;
                playerCount = 3;

                pushMenu(14);
                return;
            case 27:
                activePlayer = -1;
                playerCount = 4;

                pushMenu(14);
                return;
            default:
                break;
        }
    }

    private static void drawMessage (int stringIndex) {
        setViewport(3
                , strings[stringIndex]
            , (screenWidth - (screenWidth - 88)) / 2, (difficulty == 3) ? 152: 141
            , screenWidth -  88, screenHeight - 126 - 63 - 44 - getFontHeight(7)
            , 30, 0, 0, true);

         setMenuCursor(-1, true);

    }

    private static void cycleTrophyIndex (int direction) {
        if (direction > 0 )
            ++selectedTrophy;
        else if (direction < 0)
            --selectedTrophy;

        if (selectedTrophy >= 10)
            selectedTrophy = 0;

        if (selectedTrophy <   0)
            selectedTrophy = 9;

        StringBuffer str = new StringBuffer();
        str. append  ('\u0019');

        if (trophyUnlocked[selectedTrophy] ) {
            str.append (0xBB8 + selectedTrophy);
            str.append (":\n");
            str.append (strings[trophyTextId(selectedTrophy)]);
        }
        else {
            str.append (0xBB8 + 0xA);
            str.append (":\n");

            str.append (strings[
                (new int[] {39, 40, 41, 42, 43, 44
                        ,   45, 46, 47, 48}) [selectedTrophy]]);
        }

        setViewport (
            3,
            str .toString(),  screenWidth / 8, 172,
            6 * (screenWidth / 8),
                    screenHeight - 93 - 23 - 60 - 50 - 12,
            30, 0,
            8, true) ;
    }

    private static void paintScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawImageGlyph(SPLASHSCREEN_SPRITE, screenWidth >> 1, screenHeight >> 1, 3, 0);

        if ((menuOpen && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 14) {

            setClipRect (0, contentTop(), screenWidth, screenHeight - contentTop()
                                                                - SOFTKEY_HEIGHT);

            for (int i = 0; i < playerCount; ++i) {
                int nameGlyphY = -1;

                final int layoutIndex = findSpriteIndexById(1001 + i);

                if   (layoutIndex   != -1)
                    nameGlyphY = getAbsoluteSpriteY(layoutIndex);

                // the active player's portrait uses a different frame set
                int frameBase = 49;
                if (i != activePlayer)
                    frameBase = 70;

                drawImageGlyph (frameBase + entryValues[i],
                             (screenWidth - (screenWidth - 88)) / 2,
                             nameGlyphY - 37, 20, 0);

                int tileX = ((screenWidth - (screenWidth - 88)) / 2) + 112;

                final int     nameFieldEnd  = screenWidth - 34 - ((screenWidth -
                                          (screenWidth - 88)) / 2);

                clipRect(tileX, nameGlyphY, nameFieldEnd - tileX, 58);
                nameFieldRight = nameFieldEnd;
                // Tiles frame 136 every 36 pixels up to nameFieldEnd inside the clip, then caps the
                // end with frame 135.
                while (tileX < nameFieldEnd) {
                    drawImageGlyph(136, tileX, nameGlyphY  ,   20, 0);

                    tileX += 36;
                }

                restoreClip();
                drawImageGlyph(135,   nameFieldEnd, nameGlyphY, 20, 0);

                // rowsBottom ends up as the bottom of the lowest player row.
                rowsBottom = (rowsBottom  >=  nameGlyphY + 95
                            ?  rowsBottom : nameGlyphY + 95);
            }

            setClipRect(0, 0, screenWidth, screenHeight);

            if (namePromptOpen)
                drawSoftKeys(4, 110);
            else
                drawSoftKeys(4, 5);
            return;
        }

        if ((menuOpen && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 0) {
            int itemWidth;

            drawImageGlyph(1,
                        (screenWidth <= (screenWidth >> 1) + 308
                               ? screenWidth : (screenWidth >> 1) + 308)
                    , 0, 24, 0);

            if (commandPending) {
                drawFramedBox(boxX - 18, boxY - 18,
                                  boxWidth + 36, boxHeight + 36);
                return;
            }

            if (currentScreen != 0 && currentScreen != 5) {
                itemWidth = 0;
            } else {
                final int savedSelectedIndex = selectedIndex;
                itemWidth       = 0;

                for (int i = 0; i < menuItemCount; ++i) {
                    int rowWidth;
                    selectedIndex = i;
                    final int glyphBase    = menuItems[selectedIndex] << 2;
                    final short valueIndex = dataShorts[2805 + (glyphBase + 1)];

                    final StringBuffer str = new StringBuffer();

                    str.append(strings[dataShorts[2805 + (glyphBase + 3)]]);

                    if (dataShorts[glyphBase + 2805] == 4) {
                        str. append (" : ") ;
                        str. append (saveData[valueIndex] != 0
                                            ?   strings[9]
                                            :   strings[10]) ;
                        rowWidth = measureText(6, str. toString ());
                    } else if (dataShorts[glyphBase + 2805] == 5) {
                        str. append (" : ");

                        int barWidth = measureText(6, str.toString()) + 80 + 2 + (screenWidth >> 6);

                        int requiredHeight = getFontHeight(6) >> 1;

                        if ((requiredHeight & 1) == 0)
                            requiredHeight++;

                        rowWidth = barWidth + requiredHeight * 2;
                    } else {
                        rowWidth        = measureText(6, str  .toString());
                    }

                    if (rowWidth > itemWidth)
                        itemWidth = rowWidth;
                }
                selectedIndex = savedSelectedIndex  ;
            }

            int listHeight = getVisibleHeight();
            int contentTop      = contentTop();

            drawFramedBox((screenWidth >> 1) - itemWidth / 2 - 72,
                          contentTop - 18,
                          itemWidth + 144,
                          listHeight + 36);
            return;
        }

        if (currentScreen == 1) {
                drawFramedBox ( ((screenWidth - 616) *  44 /  224)  +
                                    44, contentTop(), screenWidth - 2 *
                                (((screenWidth- 616) * 44 /  224) +  44),
                                screenHeight -  contentTop() - SOFTKEY_HEIGHT);
        }

    }

    private static int bottomY() {
        return (screenHeight - SOFTKEY_HEIGHT - 6);
    }

    private static int contentTop() {

        if ((menuOpen && menuDepth >= 0   ? menuStack[menuDepth] : 0) == 0) {

                if (commandPending)
                        return 91;
                else
                    return 148;
            }

        return 93;

    }

    /**
     * Returns the icon image for a soft key label id; any id not listed gives -1.
     */
    private static int softKeyIcon (int labelId) {
        switch (labelId) {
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

    private static void drawBlankRow (int spriteId) {
        addSprite (spriteId,  "" , 5, 0x14, 0,  0,  0,  0);
        setSpriteVisible (spriteId, false );
    }

    private static int topRowY() {
        if (inGame && (gameRunning || !inGame)) {
                if (gameMode    ==    8       && showingUnlock)
                    return (  difficulty  == 3 ? 152 : 141) - 23;
                else if  (gameMode == 6 ||  gameMode ==  7
                            ||    gameMode == 8) {
                    return ((difficulty  == 3 ? 152 : 141) - 23 - 6);
                }
        }
            else {
            final int menu;
            if ((menu =(menuOpen && menuDepth >= 0
                                               ?   menuStack[menuDepth ] : 0) ) == 14)
                            return ((contentTop() - 23 - 6));
            else if  (menu== 10|| menu == 9)
                    return  151-2;
            else if   (currentScreen == 0 || currentScreen == 5)
                return           contentTop() - 42;
        }

        return          contentTop() - 23;
    }

    private static int bottomRowY() {
        if (inGame && (gameRunning || !inGame)) {
            if ( gameMode ==  8  && showingUnlock)
                return (  bottomY());
            if  (gameMode == 6 ||  gameMode ==  7
                      ||   gameMode == 8 )
                return ((difficulty  == 3 ? 152 : 141)
                                 + (screenHeight - 126 - 63 - 44 - getFontHeight(7)));
        }
            else   {
                    if ((menuOpen && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 14)
                        return (  contentTop() + (screenHeight - contentTop() - SOFTKEY_HEIGHT) - 6);

                if (currentScreen == 0
                        || currentScreen == 5)
                    return            bottomY()  + 12;
        }

        return bottomY();
    }

    private static void drawRowLabels
                          (    boolean drawTopRow  , boolean drawBottomRow ) {
        if (drawTopRow)
            drawImageGlyph(5,  screenWidth >> 1,
                                     topRowY(), 17, 0);

        if (drawBottomRow)
                drawImageGlyph(2,  screenWidth >> 1,
                                    bottomRowY() + 6 , 17, 0) ;

    }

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
     * one per 8 units of level. The highest level, 64, gives 8 blocks, which fill the
     * 80-pixel bar.
     */
    private static void drawBlockBar(int     originX,    int    originY,
            final int rowHeight    , final int level) {

        final     int        baseY  =   originY       + rowHeight /
                                                                2  -
                                                             15;

        graphics.setColor(0);
        graphics.fillRect(originX - 1, baseY - 1, ((8  * 10) + 1),
                                31);

        final int count = level   / 8;

        for   (int i  = 0    ; i <  count     ; i++)
            drawImageGlyph(0x6, (originX + i * 10),
                                               baseY  , 0x14,   0)  ;
    }

    private static int labelHalfWidth (final int index  ) {
        final int itemBase = (index    << 2);
        final short labelId   = dataShorts[2805 + (itemBase
                          +  3) ];

        final String itemLabel  =   strings[labelId];
        final String label = new   StringBuffer()
            .append(itemLabel).append(" : ").toString();

        final int width = measureText(6, label);
        return ((width + 80) >> 1) + 6;
    }

    private static void drawSideMarkers(boolean left, boolean right
                                        , final int textIndex , int y) {
        if (!left && !right)
            return;

        final  int fontHeight = getFontHeight(getLineFont());
        final int halfWidth  =   labelHalfWidth(textIndex);

        if (left)
            drawImageGlyph(0x3, ((screenWidth)
                     >> 1) - (halfWidth), (y + (fontHeight / 2) )
                               , 0xA, 0);

        if   (right)
                drawImageGlyph(0x4,
                        ((screenWidth) >> 1) + (halfWidth),
                            (y + (fontHeight / 2)), 0x6, 0);
    }

    /** Draws one menu entry at the given y, framed when it is the selected one. */
    private static void drawMenuItem(int y, int item) {
        boolean highlighted = menuItems[selectedIndex] == item;
        int font = getLineFont();
        int highlightFont = screenWidth < 560 ? 4 : 7;
        int fontHeight = getFontHeight(font);
        if (highlighted && isKeyDown(97) && (dragging || pointerY < contentTop() || pointerY >= bottomY()
                || pointerY >= contentTop() + getVisibleHeight())) {
            highlighted = false;
        }
        int menu = menuOpen && menuDepth >= 0 ? menuStack[menuDepth] : 0;
        // The menu record at dataShorts[2718 + offset] holds its item count at +2 and its item ids
        // from +3. Each item uses four shorts from 2805: type, setting index, visibility and label
        // string.
        short itemCount = dataShorts[2718 + (dataShorts[menu + 2789] + 2)];
        // widest visible entry of the menu decides the frame width
        int maxWidth = 0;
        for (int k = 0; k < itemCount; k++) {
            short entry = dataShorts[2718 + (dataShorts[menu + 2789] + k + 3)];
            short visibility = dataShorts[2805 + ((entry << 2) + 2)];
            if (visibility == 0 || visibility == 1) {
                short type = dataShorts[2805 + (entry << 2)];
                int width;
                if (type != 5) {
                    String label = strings[dataShorts[2805 + ((entry << 2) + 3)]];
                    if (type == 4) {
                        String prefix = label + " : ";
                        if (saveData[dataShorts[2805 + ((entry << 2) + 1)]] == 1) {
                            label = prefix + strings[9];
                        } else {
                            label = prefix + strings[10];
                        }
                    }
                    width = measureText(font, label);
                } else {
                    width = measureText(font, strings[dataShorts[2805 + ((entry << 2) + 3)]] + " : ") + 80 + 12 + 46;
                }
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
        }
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
            drawFrame((screenWidth >> 1) - maxWidth / 2, y, maxWidth, fontHeight + 8);
        } else if (!plain) {
            drawFrameAlt((screenWidth >> 1) - maxWidth / 2, y, maxWidth, fontHeight + 8);
        }
        y += 4;
        short type = dataShorts[2805 + (item << 2)];
        if (type != 5) {
            String label = strings[dataShorts[2805 + ((item << 2) + 3)]];
            if (type == 4) {
                String prefix = label + " : ";
                if (saveData[dataShorts[2805 + ((item << 2) + 1)]] == 1) {
                    label = prefix + strings[9];
                } else {
                    label = prefix + strings[10];
                }
            }
            drawText(highlighted ? highlightFont : font, label, screenWidth >> 1, y, 17);
        } else {
            short valueIndex = dataShorts[2805 + ((item << 2) + 1)];
            if (valueIndex == 0) {
                valueIndex = 1;
            }
            String label = strings[dataShorts[2805 + ((item << 2) + 3)]] + " : ";
            int labelWidth = measureText(font, label);
            drawText(highlighted ? highlightFont : font, label, (screenWidth >> 1) - (labelWidth + 80) / 2, y, 20);
            drawBlockBar((screenWidth >> 1) - (labelWidth + 80) / 2 + labelWidth, y, fontHeight, saveData[valueIndex]);
            drawSideMarkers(true, true, item, y);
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
        int fontHeight = getFontHeight(getLineFont());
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
                    if ((height = (bottomY() - contentTop()) / rows) > maxHeight) {
                        return maxHeight;
                    }
                    if (height < minHeight) {
                        return minHeight;
                    }
                    return height;
                }
            case 8:
                return fontHeight + 10 + 74 + 12;
            default:
                return fontHeight + 10;
        }
    }

    private static void handleSelectPressed(int option) {
        if (option == 0 && saveData[0] != 0) {
            if (!inGame) {
                stopPlayer();
                startSound(4);
                return;
            }
            currentSound = -1;
        }
    }

    // font used for menu lines, larger on wide screens
    static int getLineFont() {
        return screenWidth < 560 ? 3 : 6;
    }

    private static void resetGameState() {
        loadStrings(3);
        loadGlyphSet(2);
        nextBackground();
        busy = false;
        clearBackground = true;
        nextPhase = -1;
        isWin = false;
        timeLeft = 0;
        reset: {
            if (!loaded) {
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
                    menuEntries[i].startScore = 0;
                    menuEntries[i].score = 0;
                    menuEntries[i].lives = 3;
                    menuEntries[i].streak = 0;
                    menuEntries[i].wins = 0;
                }
                activePlayer = 0;
                roundNumber = 0;
            }
        }
        dealAnswers();
        gameMode = 5;
        startRound();
        startSound(7);
    }

    private static void handleGameKeyRelease(int key) {
        if (isKeyBound(key, 97) && inSoftKeyZone()) {
            stopPlayer();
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
                        if (accumulatedTime - modeStartTime < 3000) {
                            modeStartTime = accumulatedTime - 3000;
                            break;
                        }
                        modeStartTime = accumulatedTime - 8000;
                    }
                    break;
                }
                if (isKeyBound(key, 97) && !dragged && !isTopHit() && !isBottomHit()) {
                    nextPhase = 7;
                }
                dragged = false;
                break;
            case 7:
                if (!isTopHit() && !isBottomHit()) {
                    if (isKeyBound(key, 97)) {
                        boolean cornerHit = pointerY > screenHeight - 1 - SOFTKEY_HEIGHT && pointerX < 64;
                        if (cornerHit) {
                            if (selectedSlot >= 0) {
                                playTurn(selectedSlot);
                            }
                        } else {
                            if (pointerX < (screenWidth - (screenWidth - 88)) / 2
                                    || pointerX > (screenWidth - (screenWidth - 88)) / 2 + (screenWidth - 88)) {
                                nextPhase = 6;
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
        if (nextPhase >= 0) {
            resetInput();
        }
    }

    private static boolean updateState() {
        if (busy) {
            return false;
        }
        if (currentSound < 0 || currentTime > soundEndTime) {
            nextBackgroundSound();
        }
        if (nextPhase >= 0) {
            // leave the current mode
            switch (gameMode) {
                case 6:
                    setMenuCursor(0, true);
                    break;
                case 7:
                    setMenuCursor(0, true);
                    break;
                case 9:
                    sortOrder = null;
                    for (int i = 0; i < playerCount; i++) {
                        menuEntries[i].startScore = menuEntries[i].score;
                    }
                    break;
                default:
                    break;
            }
            // enter the next mode; mode 6 times its intro in accumulatedTime instead
            modeStartTime = currentTime;
            switch (nextPhase) {
                case 5:
                    startRound();
                    break;
                case 6:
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
                    lifeLostTime = 0;
                    scrolled = false;
                    updateScrollRows();
                    break;
                case 8:
                    showingUnlock = false;
                    resultTimeLeft = timeLeft;
                    answerShown = false;
                    resultEmpty = timeLeft <= 0;
                    bonusStarted = false;
                    bonusRemaining = getTimeBonus();
                    break;
                case 9:
                    showFinalScores();
                    break;
                case 10:
                    caption = replacePlaceholder(strings[123], "" + (roundNumber + 1), 1);
                    break;
                default:
                    break;
            }
            gameMode = nextPhase;
            nextPhase = -1;
            resetInput();
        }
        switch (gameMode) {
            case 6:
                {
                    if (introPlaying) {
                        if (accumulatedTime - modeStartTime >= 8000) {
                            introPlaying = false;
                            drawTitleText();
                            playSoundAt(15, 128, 1);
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
                    reduceTimeLeft();
                    if (isGameOver()) {
                        nextPhase = 7;
                    }
                    break;
                }
            case 7:
                {
                    if (scrolled) {
                        drawHelpText();
                        rebuildScrollList();
                        scrolled = false;
                        break;
                    }
                    int drag;
                    if ((drag = pressPointerY - pointerY) < 0) {
                        drag = -drag;
                    }
                    if (drag > 10) {
                        dragged = true;
                    }
                    reduceTimeLeft();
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

    private static void nextBackground() {
        if (backgroundIndex >= 0) {
            switch (backgroundOrder[backgroundIndex]) {
                case 0: releaseGlyphImages(3); break;
                default:
            }
            backgroundIndex = ++backgroundIndex % 2;
        } else {
            backgroundIndex = 0;
        }
        switch (backgroundOrder[backgroundIndex]) {
            case 0: loadGlyphSet(3); break;
            default:
        }
    }

    private static void drawToggle(int index, int x, int y, boolean on) {
        x = x + 8;
        y = y + 7;
        drawImageGlyph(92, x, y, 20, 0);
        drawImageGlyph((on ? 7 : 28) + index, x, y, 20, 0);
        x = x - 8;
        y = y - 7;
        drawImageGlyph(on ? 93 : 91, x, y, 20, 0);
    }

    /** Banner with end caps and a tiled middle around the text. */
    private static void drawTitledBox(String text, int centerX, int y) {
        int width = measureText(5, text);
        int x = centerX - (width + 122) / 2;
        y -= 58;
        drawImageGlyph(1217, x, y, 20, 0);
        x += 61;
        saveClip();
        setClipRect(x, 0, width, screenHeight);
        for (int i = 0; i < width; i += 64) {
            drawImageGlyph(1216, x + i, y, 20, 0);
        }
        restoreClip();
        drawImageGlyph(1218, x + width, y, 20, 0);
        drawText(5, text, x, y + 23, 20);
    }

    // small back-and-forth offset for the header arrows
    private static int getScrollOffset() {
        int phase;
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
        drawImageGlyph(3, leftArrowX + bob, leftArrowY, 20, 0);
        drawImageGlyph(4, rightArrowX - bob, rightArrowY, 20, 0);
        drawText(7, title, screenWidth >> 1, y, 17);
    }

    /** Fills the area with 64x64 tiles. */
    private static void fillArea(int x, int y, int width, int height) {
        saveClip();
        clipRect(x, y, width, height);
        for (int row = 0; row < height; row += 64) {
            for (int col = 0; col < width; col += 64) {
                drawImageGlyph(94, x + col, y + row, 20, 0);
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
        clipRect(x + 12, 0, width - 24, screenHeight);
        for (int i = 0; i < width; i += 12) {
            drawImageGlyph(102, x + i, y, 20, 0);
            drawImageGlyph(97, x + i, y + height, 36, 0);
        }
        restoreClip();
        clipRect(0, y + 11, screenWidth, height - 22);
        for (int i = 0; i < height; i += 11) {
            drawImageGlyph(100, x, y + i, 20, 0);
            drawImageGlyph(101, x + width, y + i, 24, 0);
        }
        restoreClip();
        drawImageGlyph(103, x, y, 20, 0);
        drawImageGlyph(104, x + width, y, 24, 0);
        drawImageGlyph(98, x, y + height, 36, 0);
        drawImageGlyph(99, x + width, y + height, 40, 0);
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
            drawImageGlyph(110, x + i, y, 20, 0);
            drawImageGlyph(105, x + i, y + height, 36, 0);
        }
        restoreClip();
        clipRect(0, y + 11, screenWidth, height - 22);
        for (int i = 0; i < height; i += 11) {
            drawImageGlyph(108, x, y + i, 20, 0);
            drawImageGlyph(109, x + width, y + i, 24, 0);
        }
        restoreClip();
        drawImageGlyph(111, x, y, 20, 0);
        drawImageGlyph(112, x + width, y, 24, 0);
        drawImageGlyph(106, x, y + height, 36, 0);
        drawImageGlyph(107, x + width, y + height, 40, 0);
    }

    private static int inlineImageSize(int code) {
        if (code >= 1 && code <= 4)
            return 0x1E0020;
        if (code >= 3000 && code < 9000)
            return 0x000087;
        if (code >= 9000)
            return 0x00005F;
        return 0x000000;
    }

    private static void startSound(int sound) {
        if (currentSound >= 0) {
            stopSoundByIndex(currentSound);
        }
        currentSound = sound;
        // Each sound's length comes from dataInts starting at entry 72; soundEndTime tells
        // nextBackgroundSound when to move on.
        soundEndTime = currentTime + dataInts[sound + 72];
        playSoundAt(sound, 128, 1);
    }

    /** Picks the next background sound once the current one has ended. */
    private static void nextBackgroundSound() {
        if (currentSound >= 0) {
            stopSoundByIndex(currentSound);
        }
        if (!inGame) {
            if (currentSound == -1) {
                currentSound = 4;
                soundEndTime = currentTime + 5000;
                return;
            }
            currentSound = 4;
        } else if (gameRunning || !inGame) {
            if (currentSound == 5) {
                currentSound = 6;
            } else {
                currentSound = 5;
            }
        }
        if (currentSound >= 0) {
            soundEndTime = currentTime + dataInts[72 + currentSound];
            playSoundAt(currentSound, 128, 1);
        }
    }

    private static void saveClip() {
        savedClipX = clipX;
        savedClipY = clipY;
        savedClipWidth = clipW;
        savedClipHeight = clipH;
    }

    private static void restoreClip() {
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /** Intersects the saved clip with the given rectangle. */
    private static void clipRect(int x, int y, int w, int h) {
        int left = savedClipX >= x ? savedClipX : x;
        int top = savedClipY >= y ? savedClipY : y;
        int right = savedClipX + savedClipWidth <= x + w ? savedClipX + savedClipWidth : x + w;
        int bottom = savedClipY + savedClipHeight <= y + h ? savedClipY + savedClipHeight : y + h;
        saveClip();
        setClipRect(left, top, right - left, bottom - top);
    }

    // shift-register generator
    private static int nextOrderRandom() {
        return randomSeed = (randomSeed >> 1) ^ ((-(randomSeed & 1)) & 0x20000029 & 0x3FFFFFFF);
    }

    private static void shuffleOrder() {
        for (int i = 0; i < randomOrder.length; i++) {
            randomOrder[i] = i;
        }
        lastSeed = randomSeed;
        int remaining = randomOrder.length;
        while (remaining > 0) {
            int pick = nextOrderRandom() % remaining;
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
        orderPosition = randomOrder.length;
        advanceQueue();
    }

    /** Moves to the next entry with a non-empty label, loading the banks it needs. */
    private static void advanceQueue() {
        do {
            resetInput();
            if (--orderPosition < 0) {
                shuffleOrder();
                orderPosition = randomOrder.length - 1;
            }
            currentCode = randomOrder[orderPosition];
            int bank = currentCode / 10;
            int slot = 0;
            while (slot < recentQueue.length && recentQueue[slot] != bank) {
                slot++;
            }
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
            int row = currentCode - 339;
            pictureIndex = (row >= 0 && row < pictureMap.length) ? (pictureMap[row] & 0xFF) : -1;
            if (pictureIndex >= 0) {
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
                        releaseGlyphImages(4 + pictureQueue[0]);
                    }
                    for (int i = 1; i < pictureQueue.length; i++) {
                        pictureQueue[i - 1] = pictureQueue[i];
                    }
                    loadGlyphSet(pictureBank + 4);
                    pictureQueue[pictureQueue.length - 1] = pictureBank;
                }
            }
            resetInput();
        } while (getCurrentLabel().length() == 0);
    }

    private static String getCurrentLabel() {
        return strings[128 + currentCode * 5];
    }
}
