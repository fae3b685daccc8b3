import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable,
		CommandListener {
	private static int[] cellIndex;
	private static int totalWidth;
	private static int chunkCounter;
	private static byte[] endChunk = "IEND".getBytes();
	private static byte[] pngDataChunk = "IDAT".getBytes();
	private static short[][] tileTable;

	private static boolean isReady = false;
	private static byte[] inflateBuffer = new byte[4096];
	private static byte[] imageBuffer = new byte[414074];
	private static boolean buffering;
	private static int cellWidthCache;
	private static byte[] imageBuffer2 = new byte[414074];

	private static Image[] spriteImages = new Image[1265];
	private static int frameTick = 0;
	private static int cellWidth;
	private static int screenWidth;
	private static int screenHeight;
	private static int canvasWidth;
	private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font smallFont2 = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int cachedFontId = -1;
	private static int cachedFontState = -1;
	private static Graphics currentGraphics = null;
	private static int clipX2;
	private static int clipY2;
	private static int clipWidth;
	private static int clipHeight;
	private static int anchorY3;
	private static int currentTime;
	private static int accumulatedTime;
	private static int dragDelta2;
	private static boolean blinkPhase;
	private static int anchorTick;
	private static boolean paused;
	private static int bonusCount;
	private static int cursorLimit;
	private static int sampleCount;
	private static int averageDelta;
	private static int fadeLevel;
	private static int[] pixelBuf = new int[4];
	private static byte[] saveData;
	private static byte[] fontData;
	private static short[] glyphTable;
	private static int[] dataInts;
	private static boolean fullscreen;
	private static boolean gameStarted;
	private static boolean isPaused;
	private static int loadingDots;
	private static int pointerX;
	private static int pointerY;
	private static int currentPlayer;
	private static int dragStartY;
	private static DataInputStream dataStream;
	private static String[] strings = new String[2553];
	private static boolean initialized2 = false;
	private static boolean dragging4;
	private static int dragDelta;
	private static int[] keyQueue = new int[20];
	private static boolean[] visitedFlags = new boolean[211];
	private static boolean[] keyHeld2 = new boolean[20];
	private static int keyQueueSize = 0;
	private static boolean frameDrawn;
	private static Graphics graphics;
	private static boolean paused2;
	private static boolean gameRunning;
	public static boolean isHidden;
	private static boolean frameReady;
	private static boolean clearBackground;
	private static GameScreen instance;
	private static int focusIndex;
	private static Object keyLock = new Object();
	private static boolean inTransition;
	private static boolean commandPending;
	private static boolean hasFocus;
	private static int focusIndex2;
	private static int[] slotValues = new int[6];
	private static int activeSlot;
	private static int selectedIndex;
	private static int displayMode;
	private static int lastSlot;
	private static int dialogMode;
	private static boolean inputOpen = false;
	private static boolean timedSequence;
	private static boolean flagAd;
	private static boolean flagAe;
	private static int nextMode;
	private static int modeStartTime;
	private static int lastUpdateTime;
	private static int activeMode;

	private static void drawText(int flags, String text, int x, int y, int anchor) {
		if (text == null)
			text = "";
		if ((flags & 0x2000) != 0)
			text = text.toUpperCase();
		if ((flags & 0x4000) != 0)
			text = text.toLowerCase();
		// Font ids 3 and above are bitmap fonts drawn from fontData, which have no anchor support,
		// so the anchor is applied by shifting x and y by hand.
		if ((flags & 0x7f) >= 3) {
			x -= alignOffset(anchor, measureText(flags, text));
			y -= alignOffsetY(anchor, getFontHeight(flags));
		}
		Graphics g = graphics;
		int fontId = flags & 0x7f;
		// only switch the font when the target, frame or font changed
		if (currentGraphics != g || cachedFontState != anchorY3
				|| cachedFontId != fontId) {
			currentGraphics = g;
			cachedFontState = anchorY3;
			cachedFontId = fontId;
			g.setFont(getFont(fontId));
		}
		if ((flags & 0x7f) >= 3) {
			// bitmap font: draw glyph by glyph
			int yCursor = y;
			int xCursor = x;
			String str = text;
			int fontIdx = flags & 0x7f;
			int ci = 0;
			while (ci < str.length()) {
				int glyphIndex = indexOfChar(fontIdx, str.charAt(ci));
				int glyphCode;
				// A glyph code of 0 means nothing is drawn, but the advance width is still added
				// so spacing is kept.
				if ((glyphCode = glyphTable[2927
						+ (glyphTable[2921 + (fontIdx - 3)] + glyphIndex)]) > 0) {
					// Per-glyph x and y offsets come from fontData; glyphs are always drawn with
					// anchor 20 (top-left) after that adjustment.
					drawGlyph(glyphCode - 1, xCursor
							+ fontData[1290
									+ (glyphTable[66 + (fontIdx - 3)] + glyphIndex)], yCursor
							+ fontData[2580
									+ (glyphTable[72 + (fontIdx - 3)] + glyphIndex)], 20, 0);
				}
				xCursor += fontData[0 + (glyphTable[60 + (fontIdx - 3)] + glyphIndex)];
				ci++;
			}
		} else {
			graphics.drawString(text, x, y, anchor);
		}
	}

	private static int measureText(int flags, String text) {
		if ((flags & 0x2000) != 0) {
			text = text.toUpperCase();
		}
		if ((flags & 0x4000) != 0) {
			text = text.toLowerCase();
		}
		if ((flags & 0x7f) >= 3) {
			String str = text;
			int fontIdx = flags & 0x7f;
			int width = 0;
			for (int ci = 0; ci < str.length(); ++ci) {
				int glyphIndex = indexOfChar(fontIdx,
						str.charAt(ci));
				width += fontData[0 + (glyphTable[60 + (fontIdx - 3)] + glyphIndex)];
			}
			return width;
		} else {
			Font font;
			return (font = getFont(flags)).stringWidth(text);
		}
	}

	/**
	 * Only ids 0, 1, 2 and 16 map to a Font; any other id gives null.
	 */
	private static Font getFont(int flags) {
		switch (flags & 0x7f) {
		case 0:
			return smallFont;
		case 1:
			return largeFont;
		case 2:
			return boldFont;
		case 16:
			return smallFont2;
		default:
			return null;
		}
	}

	/**
	 * Returns -1 for a built-in id with no font, so callers must pass one of 0, 1, 2, 16 or a
	 * bitmap id.
	 */
	private static int getFontHeight(int flags) {
		int fontId;
		if ((fontId = flags & 0x7f) >= 3) {
			return fontData[3870 + (fontId - 3)];
		}
		switch (fontId) {
		case 0:
			return smallFont.getHeight();
		case 1:
			return largeFont.getHeight();
		case 2:
			return boldFont.getHeight();
		case 16:
			return smallFont2.getHeight();
		default:
			return -1;
		}
	}

	private static void setClipRect(int x, int y, int width, int height) {
		clipX2 = x;
		clipY2 = y;
		clipWidth = width;
		clipHeight = height;
		graphics.setClip(clipX2, clipY2, clipWidth, clipHeight);
	}

	private static void resetTiming() {
		anchorY3 = 0;
		sampleCount = 0;
		dragDelta2 = 0;
		accumulatedTime = 0;
		paused = false;
		// Times are taken relative to fadeLevel and truncated to int, so all timing arithmetic
		// uses differences rather than absolute values.
		currentTime = (int) System.currentTimeMillis() - fadeLevel;
		for (int i = 0; i < 4; ++i)
			pixelBuf[i] = 0;
		blinkPhase = true;
		anchorTick = 0;
	}

	private static void updateTiming() {
		anchorY3++;
		cursorLimit = currentTime;
		// The delta from the previous smoothed time is checked below; a jump over one second in
		// either direction (clock change, long suspend) is replaced by a fixed 10 ms step.
		int delta = (bonusCount = (int) System.currentTimeMillis() - fadeLevel)
				- cursorLimit;
		for (int i = 0; i < 3; ++i) {
			pixelBuf[i] = pixelBuf[i + 1];
		}
		pixelBuf[3] = bonusCount;
		if (sampleCount < 4) {
			sampleCount++;
		}
		if (sampleCount > 1) {
			// pixelBuf keeps the last four timestamps; the average step spans the oldest valid
			// one. With samples 100, 130, 170, 200 and sampleCount 4: (200 - 100) / 3 = 33.
			averageDelta = (bonusCount - pixelBuf[4 - sampleCount])
					/ (sampleCount - 1);
		} else {
			averageDelta = 0;
		}
		// advance by the average step and pull a quarter of the way towards real time
		dragDelta2 = currentTime;
		currentTime += averageDelta;
		// Example: currentTime 1000 plus averageDelta 33 gives 1033; real time 1073 pulls it by
		// (1073 - 1033) >> 2 = 10 to 1043.
		currentTime = currentTime + ((bonusCount - currentTime) >> 2);
		dragDelta2 = currentTime - dragDelta2;
		if (delta < -1000 || delta > 1000) {
			dragDelta2 = 10;
		}
		// The per-frame step is never negative, so accumulatedTime only grows and only while
		// gameRunning.
		if (dragDelta2 < 0) {
			dragDelta2 = 0;
		}
		if (gameRunning) {
			accumulatedTime += dragDelta2;
		}
		// blinkPhase flips at most once per 300 ms of smoothed time.
		if (currentTime - anchorTick > 300) {
			blinkPhase = !blinkPhase;
			anchorTick = currentTime;
		}
	}

	private static void saveOptions() {
		writeRecord("ropt", saveData);
	}

	private static void setViewport(int width, int height) {
		canvasWidth = width;
		screenWidth = width;
		screenHeight = height;
		clearBackground = true;
		if (paused2) {
			if (nextMode == 6) {
				if (timedSequence && currentTime - modeStartTime < 3000)
					playTimedIntro();
				else
					playIntroSequence();
			} else if (nextMode == 7) {
				drawHelpScreen();
				stepAnimation();
			} else if (nextMode == 8) {
				if (flagAe)
					showFlagAeScreen();
				else
					showScreenEight();
			} else if (nextMode == 5)
				showLevelScreen();
			else if (nextMode == 9) {
				if (flagAd)
					drawMessage(126);
				else
					showFinalScreen();
			}
		} else {
			switch (hasFocus && activeSlot >= 0 ? slotValues[activeSlot]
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
		// refreshMenu may change dialogMode, so it is saved and restored around the call.
		int savedDialogMode = dialogMode;
		if (!gameRunning)
			refreshMenu();
		dialogMode = savedDialogMode;
		if (commandPending) {
			commandPending = false;
			openCommand(focusIndex2);
		}
	}

	private static void updateFrame(int width, int height) {
		if (!fullscreen)
			return;
		updateTiming();
		if (currentTime - lastUpdateTime > 200) {
			enterPauseSeq();
			lastUpdateTime = currentTime;
		}
		clearBackground = true;
	}

	private static void restart() {
		isPaused = true;
		enterPauseSeq();
	}

	/**
	 * A pending transition is answered with a synthetic key derived from glyphTable[35], unless a
	 * command is already pending.
	 */
	public final void hideNotify() {
		if (inTransition && !commandPending) {
			instance.keyPressed(glyphTable[35] - 50);
		}
		clearBackground = true;
		resetState();
		if (gameRunning && !inputOpen) {
			restartGame();
		}
		isHidden = true;
	}

	public final void showNotify() {
		if (gameStarted) {
			if (!paused2) {
				resetState();
				startMode(4);
			} else {
				activeMode = -1;
			}
		}
		resetInput();
		clearBackground = true;
		frameReady = true;
		if (inTransition && !commandPending) {
			instance.keyPressed(glyphTable[35] - 50);
		}
		isHidden = false;
	}

	/**
	 * Touch zone is the bottom-right corner: last 60 pixels of height and last 64 of width.
	 */
	private static boolean inSoftKeyZone() {
		return pointerY > screenHeight - 1 - 60
				&& pointerX > screenWidth - 64;
	}

	/**
	 * Returns null if the store is missing or unreadable; only record 1 is used.
	 */
	private static byte[] readRecord(String recordName) {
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

	/**
	 * Stores the data as the single record 1, adding it on first write. Returns false on any
	 * failure; the store is closed in both cases.
	 */
	private static boolean writeRecord(String recordName, byte[] data) {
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
		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception ex) {
		}
	}

	private static void closeRecordStream() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception ex) {
			}
			dataStream = null;
		}
	}

	/**
	 * On any failure dataStream stays null, since the previous stream was already closed.
	 */
	private static void openResource(String name, long length) {
		try {
			updateFrame(4, (int) length);
			closeRecordStream();
			DataInputStream stream = new DataInputStream(instance.getClass()
					.getResourceAsStream("/" + name));
			// skip may return fewer bytes than asked, so it is repeated until the offset is
			// reached.
			while (length > 0L) {
				length -= stream.skip(length);
			}
			dataStream = stream;
		} catch (Exception ex) {
		}
	}

	private static void readFully(int offset, int count, byte[] buffer)
			throws IOException {
		while (count > 0) {
			// No end-of-stream check is made: a read returning -1 would move offset and count the
			// wrong way.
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
		int idx = glyphTable[index + 1374];
		while (idx < glyphTable[index + 1374 + 1]) {
			strings[idx++] = null;
		}
	}

	private static void loadStrings(int index) {
		// A string group counts as loaded when its first entry is non-null; clearStrings resets
		// the whole range so it is read again.
		if (strings[glyphTable[index + 1374]] != null)
			return;
		try {
			openResource("l", dataInts[index + 0]);
			// Strings are read in order from the "l" resource at the offset stored in dataInts for
			// this group.
			for (int idx = glyphTable[index + 1374]; idx < glyphTable[index
					+ 1374 + 1]; ++idx) {
				strings[idx] = dataStream.readUTF();
			}
			closeRecordStream();
		} catch (Exception ex) {
		}
	}

	private static String replacePlaceholder(String text, String replacement,
			int index) {
		// Only the first occurrence of each %n is replaced. "%1" also matches the start of "%10",
		// so a text with ten or more arguments can be replaced wrongly.
		String placeholder = "%" + index;
		int pos;
		if ((pos = text.indexOf(placeholder)) == -1)
			return text;
		String result;
		return result = text.substring(0, pos) + replacement
				+ text.substring(pos + placeholder.length(), text.length());
	}

	private static String formatMessage(String text, String[] args) {
		for (int i = 0; i < args.length; ++i)
			text = replacePlaceholder(text, args[i],
					i + 1);
		return text;
	}

	public final void pointerDragged(int x, int y) {
		dragging4 = true;
		dragDelta = dragStartY - y;
		pointerX = x;
		pointerY = y;
		initialized2 = true;
	}

	public final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		currentPlayer = x;
		dragStartY = y;
		initialized2 = true;
		dragDelta = 0;
		// A press inside the screen is queued as key code 47, so touch and keys share one path.
		if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0
				&& pointerY < screenHeight) {
			keyPressed(47);
		}
	}

	public final void pointerReleased(int x, int y) {
		pointerX = x;
		pointerY = y;
		initialized2 = true;
		dragging4 = false;
		dragDelta = 0;
		if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0
				&& pointerY < screenHeight) {
			keyReleased(47);
		}
	}

	private static void resetInput() {
		keyQueueSize = 0;
		for (int i = 0; i < 211; ++i)
			visitedFlags[i] = false;
		pointerX = -1;
		pointerY = -1;
		currentPlayer = -1;
		dragStartY = -1;
	}

	public final void keyPressed(int keyCode) {
		// Records the time of the latest key press in milliseconds, truncated to int.
		focusIndex = (int) System.currentTimeMillis();
		int tooHigh;
		int tooLow;
		synchronized (keyLock) {
			keyLock.notifyAll();
			// Codes are stored offset by 50, so only -50..160 are accepted; this keeps keyQueue
			// entries inside the 211-entry visitedFlags range. The monitor notify wakes any thread
			// waiting on keyLock for input.
			tooHigh = keyCode + 50 >= 211 ? 1 : 0;
			tooLow = keyCode < -50 ? 1 : 0;
		}
		if ((tooHigh | tooLow) != 0)
			return;
		frameDrawn = true;
		// At 19 queued events the queue and all visited flags are dropped before appending, so
		// keyQueue (20 slots) never overflows; events pending at that moment are lost.
		if (keyQueueSize >= 19) {
			resetInput();
		}
		keyQueue[keyQueueSize] = keyCode + 50;
		keyHeld2[keyQueueSize] = true;
		keyQueueSize++;
	}

	public final void keyReleased(int keyCode) {
		// Same -50..160 range check as keyPressed, without the timestamp or the keyLock notify.
		if (((keyCode + 50 >= 211 ? 1 : 0) | (keyCode < -50 ? 1
				: 0)) != 0)
			return;
		frameDrawn = true;
		if (keyQueueSize >= 19) {
			resetInput();
		}
		keyQueue[keyQueueSize] = keyCode + 50;
		keyHeld2[keyQueueSize] = false;
		keyQueueSize++;
	}
}
