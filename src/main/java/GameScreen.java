import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
  {

    private static int[] crcTable;
    private static int crcValue;
    private static int pngLength;
    private static int chunkCounter;
    private static byte[] ihdrType = "IHDR".getBytes();
    private static byte[] plteType = "PLTE".getBytes();
    private static byte[] trnsType = "tRNS".getBytes();
    private static byte[] iendType = "IEND".getBytes();
    private static byte[] idatType = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean isReady = false;
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] pngBuffer = new byte[414074];
    private static int currentPalette;
    private static boolean decodedFlag;
    private static int animLength;
    private static int animTimer;
    private static byte[] pixelBackup = new byte[414074];
    private static int pixelStart;
    private static Image[] frameImages = new Image[1265];
    private static int[] frameKinds = new int[1265];
    private static int pixelCount;
    private static int soundStartTick = 0;
    private static int soundPriority = 0;
    private static int soundLength = 0;
    private static int soundLoops = 1;
    private static boolean[] activeFlags;
    private static int pixelData;
    private static byte[][] pageData;
    private static PlayerListener soundListener = new PlayerEventListener();
    private static Player player;
    private static VolumeControl mc;
    private static boolean initialized = false;
    private static int displayWidth;
    private static int displayHeight;
    private static int displayMode;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int focusIndex = -1;
    private static int pendingIndex = -1;
    private static Graphics screenGraphics = null;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int gameTick;
    private static int viewHeight;
    private static int scrollOffset;
    private static boolean pauseRequested;
    private static int pauseTimer;
    private static boolean keyLocked;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int heldKeys;
    private static int lastKey;
    private static int keyRepeat;
    private static int[] clipRect = new int[4];
    private static byte[] saveData;
    private static byte[] fontData;
    private static short[] glyphTable;
    private static int[] dataArray;
    private static boolean dataLoaded;
    private static boolean dataChanged;
    private static byte languageId;
    private static boolean hasSave;
    private static int recordId;
    private static int recordSize;
    private static int recordCount;
    private static int loadProgress;
    private static int loadTotal;
    private static boolean loading;
    private static DataInputStream dataStream;
    private static String[] texts = new String[2553];
    private static boolean textsLoaded = false;
    private static boolean textChanged;
    private static int textCount;
    private static int[] eventQueue = new int[20];
    private static boolean[] switches = new boolean[211];
    private static boolean[] eventFlags = new boolean[20];
    private static int eventCount = 0;
    private static boolean repaintNeeded;
    private static Graphics graphics;
    private static boolean offscreenReady = false;
    private static boolean saving;
    private static ByteArrayOutputStream saveBytes;
    private static DataOutputStream saveOutput;
    private static ByteArrayInputStream loadBytes;
    private static DataInputStream loadInput;
    private static boolean running;
    private static boolean shown;
    private static boolean hidden;
    public static boolean exitRequested;
    private static boolean menuOpen;
    private static boolean menuChanged;
    private static MainMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int frameDelay;
    private static Object lock = new Object();
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean firePressed;
    private static boolean softPressed;
    private static int menuIndex;
    private static String menuTitle;
    private static int[] menuItems = new int[6];
    private static int[] menuActions = new int[6];
    private static int[] numberKeys = new int[9];
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int mapColumns;
    private static int mapRows;
    private static int layerCount;
    private static int tileCount;
    private static boolean mapLoaded;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;
    private static int shakePower;
    private static boolean shaking;
    private static SceneObject[] sceneObjects;
    private static int objectCount;
    private static int playerIndex;
    private static int followIndex;
    private static int spawnX;
    private static int spawnY;
    private static int spawnDirection;
    private static int targetIndex;
    private static int scriptIndex;
    private static boolean scriptRunning;
    private static boolean scriptWaiting;
    private static int scriptPos;
    private static int scriptLength;
    private static int scriptWait;
    private static int scriptResult;
    private static int scriptLine;
    private static ActorState[] actorStates;
    private static int[] actorOrder;
    private static boolean sortNeeded;
    private static int fadeLevel;
    private static int fadeStep;
    private static boolean fading;
    private static int fadeColor;
    private static boolean showHud;
    private static boolean showMap;
    private static boolean showDialog;
    private static boolean showChoice;
    private static boolean showInventory;
    private static boolean showStatus;
    private static boolean showTitle;
    private static int hudX;
    private static int hudY;
    private static boolean dialogOpen;
    private static int dialogX;
    private static int dialogY;
    private static int dialogLines;
    private static boolean dialogWaiting;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textColor;
    private static int textSpeed;
    private static int textPosition;
    private static int textLength;
    private static int textPage;
    private static boolean textFinished;
    private static boolean textSkip;
    private static int choiceCount;
    private static int choiceIndex;
    private static int choiceX;
    private static int choiceY;
    private static int choiceWidth;
    private static int[] choiceValues;
    private static String[] choiceTexts;
    private static int inputValue;
    private static int inputDigits;
    private static int inputX;
    private static int inputCursor;
    private static int inputY;
    private static int inputMin;
    private static int inputMax;
    private static int inputVariable;
    private static int inputResult;
    private static int inputTimer;
    private static boolean inputActive;
    private static boolean inputDone;
    private static int bgColor;
    private static int fgColor;
    private static int borderColor;
    private static boolean messageVisible;
    private static String messageText;
    private static short[] variables = new short[2400];
    private static short[] localVars = new short[400];
    private static short[] systemVars = new short[80];
    private static short[] itemCounts = new short[400];
    private static int timerValue;
    private static int timerLimit;
    private static int timerEvent;
    private static int weatherType;
    private static int weatherTimer;
    private static int flashColor;
    private static int flashTime;
    private static int soundVolume;
    private static int musicVolume;
    private static int selectedItem;
    private static int itemCount;
    private static int itemPage;
    private static int itemScroll;
    private static int gold;
    private static int stepCount;
    private static String playerName;
    private static boolean nameEntry;
    private static int battleState;
    private static int battleTurn;
    private static int battleTarget;
    private static int battleAction;
    private static int battleDamage;
    private static int battleTimer;
    private static int enemyCount;
    private static int enemyIndex;
    private static int battleResult;
    private static boolean inBattle;
    private static boolean commandVisible = false;
    private static Command exitCommand;
    private static Random random;
    private static String statusText;
    private static boolean saveSelected;
    private static boolean saveExists;
    private static boolean loadSelected;
    private static boolean confirmOpen;
    private static boolean confirmResult;
    private static int saveSlot;
    private static int slotCount;
    private static int confirmIndex;
    private static int confirmTimer;
    private static int[] slotTimes;
    private static String confirmText;
    private static int optionIndex;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean vibrationOn;
    private static int optionCount;
    private static boolean helpOpen;
    private static boolean aboutOpen;
    private static boolean quitConfirm;
    private static int helpPage;
    private static int[] helpLines;
    private static String[] helpTexts;
    private static int shopIndex;
    private static int shopCount;
    private static int shopScroll;
    private static int priceValue;
    private static int buyCount;
    private static int sellCount;
    private static boolean shopOpen;
    private static boolean sellMode;
    private static String shopTitle;
    private static String[] shopItems;
    private static int equipSlot;
    private static int equipIndex;
    private static boolean[] equipped;
    private static boolean[] usable;
    private static int partyIndex;
    private static int partySize;
    private static boolean partyOpen;
    private static boolean partyChanged;
    private static int mapId;
    private static int nextMapId;
    private static int warpX;
    private static int warpY;
    private static int warpDir;
    private static int warpType;
    private static int warpTimer;
    private static int encounterRate;
    private static boolean warping;
    private static RecordEntry[] recordEntries;
    private static boolean recordsLoaded;
    private static int pictureId;
    private static int pictureX;
    private static int pictureY;
    private static int pictureW;
    private static int pictureH;
    private static int pictureAlpha;
    private static int pictureTimer;
    private static boolean pictureShown;
    private static int animationId;
    private static int[] animationFrames;
    private static int animX;
    private static int animY;
    private static int animFrameIndex;
    private static int animFrameCount;
    private static int animDelay;
    private static int animTargetIndex;
    private static int animLoopCount;
    private static int animSpeed;
    private static int animPhase;
    private static int[] pathX;
    private static int pathLength;
    private static int[] pathY;
    private static int pathIndex;
    private static int[] pathCosts;
    private static byte[] mapData;
    private static int mapDataWidth;
    private static int mapDataHeight;

    // Updates the running CRC-32 over the given bytes.
    private static void countTiles(byte[] data, int length)
    {
        // The 256-entry table uses the reflected polynomial 0xEDB88320 and is built only once, on
        // first use.
        if (crcTable == null)
        {
            crcTable = new int[0x100];
            for (int i = 0; i < 256; i++)
            {
                int j = i;
                for (int k = 0; k < 8; k++)
                    if ((j & 1) != 0)
                        j = 0xedb88320 ^ j >>> 1;
                else j >>>= 1;
                crcTable[i] = j;
            }
        }
        for (int i = 0; i < length; i++)
            crcValue = crcTable[(crcValue ^ data[i]) & 0xff] ^ crcValue >>> 8;
    }

    private static void readTileUnsigned(int offset, int value)
    {
        // Writes a big-endian int into chunkBuffer at the given offset.
        chunkBuffer[offset] = (byte)(value >> 24);
        chunkBuffer[offset + 1] = (byte)(value >>> 16);
        chunkBuffer[offset + 2] = (byte)(value >>> 8);
        chunkBuffer[offset + 3] = (byte)value;
    }

    /**
     * Appends raw bytes to pngBuffer at pngLength, with no bounds check against the buffer size.
     */
    private static void writeTileUnsigned(byte[] src, int length)
    {
        for (int i = 0; i < length; i++)
            pngBuffer[pngLength++] = src[i];
    }

    /**
     * Appends an int to pngBuffer in big-endian order.
     */
    private static void writeTileSigned(int value)
    {
        pngBuffer[pngLength++] = (byte)(value >> 24);
        pngBuffer[pngLength++] = (byte)(value >>> 16);
        pngBuffer[pngLength++] = (byte)(value >>> 8);
        pngBuffer[pngLength++] = (byte)value;
    }

    // Writes one PNG chunk (length, type, data from chunkBuffer, CRC).
    private static void writeTileMasked(byte[] type, int length)
    {
        // The CRC register starts at all ones and is inverted after the type and data are
        // processed, as the standard CRC-32 requires. The length field is not part of the CRC.
        crcValue = -1;
        writeTileSigned(length);
        writeTileUnsigned(type, 4);
        writeTileUnsigned(chunkBuffer, length);
        countTiles(type, 4);
        countTiles(chunkBuffer, length);
        writeTileSigned(~crcValue);
    }

    // Builds an indexed PNG with uncompressed deflate blocks from the pixels starting at paletteIndex.
    private static int writePngTile(int paletteIndex)
    {
        pngLength = 0;
        byte[] pngSignature;
        writeTileUnsigned(pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // After a transposed copy (decodedFlag true), the stored width and height swap roles, so
        // the image header uses animTimer as its width.
        int tileWidth = decodedFlag ? animTimer : animLength;
        int tileHeight = decodedFlag ? animLength : animTimer;
        int palette = currentPalette;
        readTileUnsigned(0, tileWidth);
        readTileUnsigned(4, tileHeight);
        // IHDR settings: 8-bit depth, colour type 3 (indexed), deflate compression, adaptive
        // filtering, and no interlace.
        chunkBuffer[8] = 8;
        chunkBuffer[9] = 3;
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeTileMasked(ihdrType, 13);
        // Palette slot 0 is never filled from data; it keeps whatever was last left in
        // chunkBuffer[0..2]. The tRNS chunk that follows covers only that first entry.
        for (int i = 1; i < palettes[palette].length; i++)
        {
            short col;
            // Each colour is RGB565. Every channel is widened to 8 bits by copying its top bits
            // into the low end, so 0x1F becomes 255 and 0 stays 0.
            int r = (col = palettes[palette][i]) >> 11 & 0x1f;
            chunkBuffer[i * 3] = (byte)((r << 3) + (r >> 2));
            int g = col >> 5 & 0x3f;
            chunkBuffer[i * 3 + 1] = (byte)((g << 2) + (g >> 4));
            int b = col & 0x1f;
            chunkBuffer[i * 3 + 2] = (byte)((b << 3) + (b >> 2));
        }
        // The length here is palette length * 3 + 3, which is three bytes more than the entries
        // written from slot 0 upward.
        writeTileMasked(plteType, palettes[palette].length * 3 + 3);
        // A one-byte tRNS gives an alpha value only to palette index 0. The byte sent is
        // chunkBuffer[0], left over from the palette.
        writeTileMasked(trnsType, 1);
        // pixelCount is the number of source pixels that belong to this tile. The mirror and
        // transpose copies, and the restore loop in readGlyphSet, use it to know how much of
        // pixelBackup to move.
        pixelCount = paletteIndex - pixelStart;
        // The zlib header bytes 0x78 0xDA go out in an IDAT chunk of their own. A PNG decoder
        // joins all IDAT payloads into one stream, so splitting the stream across several chunks
        // is valid.
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeTileMasked(idatType, 2);
        int s1 = 1;
        int s2 = 0;
        int el = (tileWidth + 1) * tileHeight;
        int el2 = el;
        int xCnt = 0;
        do
        {
            // A stored deflate block holds at most 65535 bytes, but each block here is staged in
            // the 4096-byte chunkBuffer after a 5-byte header, so 4087 is the largest payload that
            // fits. For example, a 100x50 tile needs (100+1)*50 = 5050 bytes, sent as blocks of
            // 4087 and 963.
            int sl = el > 4087 ? 4087 : el;
            el -= sl;
            for (int i = 0; i < sl; i++)
            {
                int isData = 0;
                // Every row starts with a PNG filter-type byte. Position 0 of each (tileWidth +
                // 1)-byte row writes 0 (filter "None") and does not consume a pixel; the other
                // positions copy the next source pixel.
                if (xCnt % (tileWidth + 1) != 0)
                {
                    isData = pngBuffer[paletteIndex];
                    paletteIndex++;
                }
                xCnt++;
                chunkBuffer[i + 5] = (byte)isData;
                // Java bytes are signed, so a negative value is raised by 256 before it is added
                // to the Adler-32 sums, which need 0..255.
                if (isData < 0)
                    isData += 256;
                s1 += isData;
                s2 += s1;
                // Reducing both sums modulo 65521 on every byte keeps them well inside int range.
                // These are the Adler-32 running values, starting from s1 = 1 and s2 = 0.
                s1 %= 65521;
                s2 %= 65521;
            }

            // The BFINAL bit is set only on the last stored block, that is, once the remaining
            // length reaches zero. Any earlier block carries 0.
            if (el == 0)
                chunkBuffer[0] = 1;
            else chunkBuffer[0] = 0;
            // A stored block header is LEN in little-endian order, followed by its one's
            // complement NLEN. For sl = 4087 that gives LEN = F7 0F and NLEN = 08 F0.
            chunkBuffer[1] = (byte)sl;
            chunkBuffer[2] = (byte)(sl >>> 8);
            chunkBuffer[3] = (byte)(65535 - sl);
            chunkBuffer[4] = (byte)((65535 - sl) >>> 8);
            writeTileMasked(idatType, sl + 5);
        } while (el > 0);
        // The Adler-32 trailer is stored big-endian, with s2 in the high half and s1 in the low
        // half, and it ends the zlib stream in a final 4-byte IDAT.
        readTileUnsigned(0, (s2 << 16) + s1);
        writeTileMasked(idatType, 4);
        writeTileMasked(iendType, 0);
        chunkCounter = pngLength;
        return paletteIndex;
    }

    private static Image createImage(byte[] imageData, int imageOffset, int length)
    {
        Image image = Image.createImage(imageData, 0, length);
        return image;
    }

    // Copies the saved pixels back, mirrored horizontally and/or vertically.
    private static void copyTileHorizontal(boolean mirrorH, boolean mirrorV)
    {
        decodedFlag = false;
        int step = 1;
        int rowAdjust = 0;
        // The destination starts where this tile's pixels sit inside pngBuffer, offset by
        // pixelCount from pixelStart.
        int destOffset = pixelStart + pixelCount;
        int sourceOffset = pixelCount;

        if (mirrorH)
        {
            step = -1;
            destOffset += animLength - 1;
            if (!mirrorV)
                rowAdjust = animLength << 1;
        }
        if (mirrorV)
        {
            destOffset += animLength * (animTimer - 1);
            if (!mirrorH)
                rowAdjust = -animLength << 1;
        }
        for (int i = 0; i < animTimer; i++)
        {
            for (int j = 0; j < animLength; j++)
            {
                pngBuffer[destOffset] = pixelBackup[sourceOffset];
                destOffset += step;
                sourceOffset++;
            }
            destOffset += rowAdjust;
        }
    }

    // Copies the saved pixels back transposed, optionally mirrored.
    private static void copyTileVertical(boolean mirrorH, boolean mirrorV)
    {
        decodedFlag = true;
        int step = animTimer;
        // In a transpose, each source row becomes a destination column. After a column, this step
        // moves back to the top and one column to the right.
        int rowAdjust = 1 - (animLength * animTimer);
        int destOffset = pixelStart + pixelCount;
        int sourceOffset = pixelCount;

        if (mirrorH && mirrorV)
        {
            step = -animTimer;
            rowAdjust = animTimer * animLength - 1;
            destOffset += animLength * animTimer - 1;
        }
        else if (mirrorH)
        {
            rowAdjust = 0 - (animTimer * animLength) - 1;
            destOffset += animTimer - 1;
        }
        else if (mirrorV)
        {
            rowAdjust = animTimer * animLength + 1;
            step = -animTimer;
            destOffset += animTimer * (animLength - 1);
        }
        for (int i = 0; i < animTimer; i++)
        {
            for (int j = 0; j < animLength; j++)
            {
                pngBuffer[destOffset] = pixelBackup[sourceOffset];
                destOffset += step;
                sourceOffset++;
            }
            destOffset += rowAdjust;
        }
    }

    private static int findMaskedIndex(int glyphCode, int state)
    {
        int index = glyphTable[glyphCode + 1440];
        if (state != 0)
        {
            int modMap;
            while ((modMap = frameKinds[index]) != 15)
            {
                index++;
                if (modMap == state)
                    return index;
            }
        }
        return index;
    }

    private static int getBoundingY2Length(int glyphCode)
    {
        int modMap = findMaskedIndex(glyphCode, 0);
        return frameImages[modMap].getHeight();
    }

    private static int getBoundingXLength(int glyphCode)
    {
        int modMap = findMaskedIndex(glyphCode, 0);
        return frameImages[modMap].getWidth();
    }

    private static void fillPixelSpan(int glyphCode)
    {
        int frameStart = glyphTable[glyphCode + 1428];
        // The palette resource is loaded once, on first use. An exception leaves isReady false, so
        // the load is tried again on the next call.
        if (!isReady)
        {
            try
            {
                openResource("p", 0L);
                int pCnt = dataStream.readByte();
                if (pCnt < 0)
                    pCnt += 256;
                palettes = new short[pCnt][];
                for (int i = 0; i < pCnt; i++)
                {
                    int len = dataStream.readByte();
                    if (len < 0)
                        len += 256;
                    palettes[i] = new short[len];
                    // Entry 0 of each palette is left at zero, because only entries 1 and above
                    // are read.
                    for (int j = 1; j < len; j++)
                        palettes[i][j] = dataStream.readShort();
                }
                isReady = true;
            }
            catch(Exception exception1) { }
        }
        // The set is treated as already loaded if its first image exists.
        if (frameImages[frameStart] != null)
            return;
        try
        {
            openResource(new StringBuffer().append("g").append(glyphCode).toString(), 0L);
            for (; frameStart < glyphTable[1428 + (glyphCode + 1)]; frameStart = readGlyphSet(frameStart))
                readCodePoints(2, frameStart);
            closeRecordStream();
        }
        catch(Exception exception1) { }
    }

    private static void releaseGlyphImages(int i)
    {
        // Clears every image slot in this glyph set's range, so that fillPixelSpan loads it again
        // the next time it is needed.
        for (int j = glyphTable[i + 1428]; j < glyphTable[1428 + (i + 1)]; j++)
            frameImages[j] = null;
    }

    private static int readGlyphSet(int frameStart)
    {
        try
        {
            animLength = dataStream.readUnsignedShort();
            animTimer = dataStream.readUnsignedShort();
            currentPalette = dataStream.readUnsignedByte();
            // A palette id of 255 means four bytes per pixel, so the read length is four times
            // larger.
            int len = currentPalette == 255 ? animLength << 2 : animLength;
            len *= animTimer;
            int animPos;
            // The raw pixels are read into the tail of pngBuffer, one byte before the end. The PNG
            // is built from offset 0 upward, and its output must not reach the pixels still being
            // read.
            readBytes(animPos = 414074 - len - 1, len, pngBuffer);
            decodedFlag = false;
            int reWriteCnt = len;
            int nextStartPos = animPos;
            pixelStart = animPos;
            // pixelBackup keeps an untouched copy because each transformed variant overwrites the
            // pixel area in pngBuffer.
            for (int t = 0; t < reWriteCnt; t++)
                pixelBackup[t] = pngBuffer[t + nextStartPos];
            writePngTile(animPos);
            frameImages[frameStart] = createImage(pngBuffer, 0, chunkCounter);
            byte data;
            int modCnt;
            // Low nibble holds the number of transformed variants that follow.
            if ((modCnt = (data = dataStream.readByte()) & 0xf) > 0)
            {
                int[] mods = new int[modCnt];
                for (int i = 0; i < modCnt; i++)
                    mods[i] = dataStream.readByte();

                for (int i = 0; i < modCnt; i++)
                {
                    int mod = mods[i];
                    // The original pixels are restored before each transform, so that every
                    // variant is built from the unmodified tile and not from the previous variant.
                    for (int t = 0; t < pixelCount; t++)
                        pngBuffer[t + pixelStart] = pixelBackup[t];

                    switch (mod)
                    {
                        default:
                            break;
                        case 1:
                            copyTileVertical(true, false);
                            break;
                        case 2:
                            copyTileHorizontal(true, true);
                            break;
                        case 4:
                            copyTileHorizontal(true, false);
                            break;
                        case 5:
                            copyTileHorizontal(false, true);
                            break;
                        case 3:
                            copyTileVertical(false, true);
                            break;
                        case 6:
                            copyTileVertical(false, false);
                            break;
                        case 7:
                            copyTileVertical(true, true);
                            break;
                    }
                    writePngTile(pixelStart);
                    // Variants are stored right after the base image, and frameKinds records the
                    // transform code for each one. A final 15 marks the end of the list, and
                    // findMaskedIndex searches by those codes.
                    frameImages[frameStart + 1] = createImage(pngBuffer, 0, chunkCounter);
                    frameKinds[frameStart] = mods[i];
                    frameStart++;
                }

                frameKinds[frameStart] = 15;
            }
        }
        catch(Exception exception1) { }
        // This returns the slot after the last image written, which is where the next glyph set
        // begins.
        return frameStart + 1;
    }

    private static void drawImageGlyph(int glyphCode, int i, int j, int k, int mapAlignment)
    {
        int areaW = getBoundingXLength(glyphCode);
        int areaH = getBoundingY2Length(glyphCode);
        // Alignments 1, 3, 6 and 7 are the transposed variants, so their width and height are
        // swapped before anchoring.
        if (mapAlignment == 1 || mapAlignment == 3 || mapAlignment == 6 || mapAlignment == 7)
        {
            int temp = areaW;
            areaW = areaH;
            areaH = temp;
        }
        int x = i - anchorOffsetX(k, areaW);
        int y = j - anchorYOffsetX(k, areaH);
        int modIdx = findMaskedIndex(glyphCode, mapAlignment);
        graphics.drawImage(frameImages[modIdx], x, y, 0);
    }

    private static void setFillLevel(int level)
    {
        if (player != null)
        {
            // Converts the level from a 0..64 scale to a percentage, so 32 becomes 50. The result
            // is then clamped to the 0..100 range that VolumeControl accepts.
            int vol = level * 100 >> 6 << 8 >> 8;
            if (vol > 100)
                vol = 100;
            else if (vol < 0)
                vol = 0;
            mc = (VolumeControl)((Controllable)player).getControl("VolumeControl");
            mc.setLevel(vol);
        }
    }

    private static void renderAt(int tileIndex, String subtype, int boolParam)
    {
        stopPlayer();
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(pageData[tileIndex]), subtype);
            player.prefetch();
            player.addPlayerListener(soundListener);
            setFillLevel(saveData[1]);
            if (boolParam != 1)
            {
                // A loop count of 0 is mapped to -1, which means play indefinitely. 1 keeps the
                // player's default of a single play.
                if (boolParam == 0)
                    boolParam = -1;
                player.setLoopCount(boolParam);
            }
            player.start();
        }
        catch(Exception _ex) { }
    }

    private static void playSoundAt(int j, int k, int l)
    {
        byte dataByte = fontData[j + 3875];
        // saveData[0] works as a sound on/off switch, and a type of 0 means the entry has no
        // sound.
        if (saveData[0] == 0 || dataByte == 0)
            return;
        // A sound that is still running (priority 128, within its length times its loop count)
        // blocks a new one. Loops of 0 or less block until it is stopped.
        if (128 < soundPriority && (soundLoops <= 0 || gameTick < soundStartTick + soundLoops * soundLength))
            return;
        stopPlayer();
        short tileIndex = glyphTable[j + 2699];
        switch (dataByte)
        {

            case 1: // '\001'
                renderAt(tileIndex, "audio/midi", 1);
                break;

            case 3: // '\003'
                renderAt(tileIndex, "audio/x-wav", 1);
                break;

            case 9: // '\t'
                renderAt(tileIndex, "audio/mpeg", 1);
                break;


            case 11: // '\013'
                {
                    short toneIndex = tileIndex;
                    stopPlayer();
                    try
                    {
                        player = Manager.createPlayer("device://tone");
                        player.realize();
                        ToneControl startTone;
                        (startTone = (ToneControl)((Controllable)player).getControl("ToneControl"))
                                .setSequence(pageData[toneIndex]);
                        setFillLevel(saveData[1]);
                        player.start();
                    }
                    catch(Exception _ex) { }
                }
                break;

            case 15: // '\017'
                renderAt(tileIndex, "audio/aac", 1);
                break;

            case 16: // '\020'
                renderAt(tileIndex, "audio/mp4", 1);
                break;
        }
        pixelData = j;
        soundStartTick = gameTick;
        soundPriority = 128;
        soundLength = dataArray[j + 72];
        soundLoops = 1;
    }

    private static void stopSoundByIndex(int pauseIndex)
    {
        if (pauseIndex == pixelData)
        {
            stopPlayer();
        }
    }

    private static void stopPlayer()
    {
        soundStartTick = 0;
        soundPriority = 0;
        soundLength = 0;
        // The player is closed only when a sound index is recorded; the timing fields are reset in
        // every case. A failure while stopping is ignored, and the reference is still cleared.
        if (pixelData != -1 && initialized)
        {
            try
            {
                player.stop();
                player.close();
            }
            catch(Exception _ex) { }
            player = null;
            pixelData = -1;
        }
    }

    private static int anchorOffsetX(int anchor, int size)
    {
        // Bit 1 centres horizontally and bit 8 aligns to the right edge. If both are set, centring
        // takes priority.
        if ((anchor & 1) != 0)
            return size >> 1;
        if ((anchor & 8) != 0)
            return size;
        return 0;
    }

    private static int anchorYOffsetX(int anchor, int size)
    {
        // Bit 2 centres vertically and bit 0x20 aligns to the bottom edge. If both are set,
        // centring takes priority.
        if ((anchor & 2) != 0)
            return size >> 1;
        if ((anchor & 0x20) != 0)
            return size;
        return 0;
    }
}
