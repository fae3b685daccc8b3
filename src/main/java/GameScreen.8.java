import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private static int[] intBuffer;
	private static int stateValue;
	private static int auxValue;
	private static byte[] inputBuffer = new byte[4096];
	private static byte[] dataBuffer = new byte[414074];
	private static int dataLength;
	private static byte[] backupBuffer = new byte[414074];
	private static int dataOffset = 0;
	private static int screenWidth;
	private static int screenHeight;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int currentTime;
	private static int phase;
	private static int phaseTarget;
	private static short[] glyphTable;
	private static boolean redrawPending;
	private static boolean layoutPending;
	private static String[] strings = new String[2553];
	private static Graphics graphics;
	private static boolean suspended;
	private static boolean gameRunning;
	private static GameScreen instance;
	private static boolean active;
	private static int frameIndex;
	private static int frameTimer;
	private static int scrollPos;
	private static String layoutString;
	/** Text runs: six shorts (start, length, x, y, width, font height) or one negative font/color code. */
	private static short[] textRuns = new short[2400];
	private static short[] linePositions = new short[400];
	/** Image runs: four shorts (image id, x, y, height). */
	private static short[] imageRuns = new short[80];
	/** Framed boxes: three shorts (first line, y, height). */
	private static short[] boxRuns = new short[400];
	private static int textRunCount;
	private static int imageRunCount;
	private static int lastPageLine;
	private static int boxRunCount;
	private static int linePositionCount;
	private static int pageHeight;
	private static int contentHeight;
	private static int layoutX;
	private static int savedX;
	private static int linesPerPage;
	private static int pageCount;
	private static int maxLine;
	private static int savedFont;
	private static int savedWidth;
	private static int savedHeight;
	private static String savedText;
	private static boolean savedCentered;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int textX;
	private static int textY;
	private static int contentWidth;
	private static int textFont;
	private static int currentLine;
	private static boolean layoutReady;
	private static boolean inputOpen = false;
	private static Command exitCommand;
	private static Random random;
	private static String caption;
	private static boolean needsScroll;
	private static boolean compactHeight;
	private static boolean mirrored;
	private static int currentPlayer;
	private static int[] rankOrder;
	private static String statusText;
	private static int rankDivider;
	private static int currentTab;
	private static int buttonCount;
	private static int activePlayer;
	private static int roundNumber;
	private static PlayerEntry[] menuEntries;
	private static int modeStartTime;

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
			savedCentered = centered;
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
		int lineHeight = getFontHeight(font);
		int spaceWidth = measureText(font, " ");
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
			if ((!suspended || !gameRunning && suspended) && (int) (System.currentTimeMillis() - lastRefresh) > 250) {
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
						// In right alignment text grows leftwards, so a tab moves the right edge
						// down to the previous tab stop instead of moving the cursor.
						rightEdge = width + (rightEdge - width - tabWidth) / tabWidth * tabWidth;
						break;
					}
					// Rounds the cursor up to the next multiple of tabWidth; with tabWidth 40, a
					// cursor at 45 moves to 80.
					cursorX = (cursorX + tabWidth) / tabWidth * tabWidth;
					break;
				case '\n':
					indent = 0;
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
					// The numeric argument runs up to a ':' terminator; a tag without ':' makes
					// charAt throw past the end of the text.
					for (; text.charAt(pos) != ':'; pos++) {
						code = code * 10 + (text.charAt(pos) - '0');
					}
					pos++;
					if (chr != '\u0019' && chr != '\u001c') {
						if (chr == '\u001b') {
							// Color codes are stored as -(code + 16384), font codes as -(code +
							// 1); drawText tells them apart by comparing code against 16383, so
							// font codes must stay below 16383.
							textRuns[runCount++] = (short) -(code + 1 + 16383);
							break;
						}
						textRuns[runCount++] = (short) -(code + 1);
						spaceWidth = measureText(font = colorForCode(code), " ");
						lineHeight = getFontHeight(font);
						if (cursorX == lineStartX) {
							rowHeight = lineHeight;
						}
						break;
					}
					int imageSize = getImageSize(code);
					int imageWidth = imageSize >> 16 & 0xffff;
					int imageHeight = imageSize & 0xffff;
					if (chr == '\u0019') {
						itemX = cursorX;
						if ((cursorX += imageWidth) > rightEdge && width - indent >= imageWidth) {
							// The inline image does not fit on this line, so pos rewinds to the
							// tag and it is parsed again after the line break; the width - indent
							// test stops an image wider than any line from looping forever.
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
					if (cursorX == 0) {
						switch (align) {
							case 0:
								itemX = 0;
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
								// A centered block image takes its own rows; an extra line
								// position is recorded for every font line it covers so line-based
								// scrolling can stop inside it.
								for (int offset = lineHeight; offset < imageHeight; offset += lineHeight) {
									linePositions[lineIndex] = (short) (lineY + offset);
									lineIndex++;
								}
								break;
							default:
								break;
						}
						lineStartX = cursorX;
						// Text wraps beside the float until lineY passes floatBottom; the 2 pixels
						// give a gap below the image.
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
					// A floating image that is not at the start of a line ends the line and is
					// re-read from its tag, so it is placed at cursorX 0 on the next pass.
					pos = tagStart;
					break;
				}
				case '\u0014': // align left
				case '\u0015': // align right
				case '\u0016': // align center
					alignChanged = 1;
					// The three align characters are 20, 21 and 22, giving 0 left, 1 right and 2
					// center.
					nextAlign = chr - 20;
					if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
						lineBreak = 1;
					}
					if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
						lineBreak = 1;
					}
					break;
				case '\u0018': // opens or closes a framed box
					if (boxOpen != 0) {
						boxRuns[boxRunCount++] = boxLine;
						boxRuns[boxRunCount++] = boxTop;
						boxRuns[boxRunCount++] = (short) (lineY - boxTop + rowHeight + 2);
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
						// A word ends at a space, newline, tab, any control tag from 19 to 28, or
						// the end of the text (-1).
						if (c == 32 || c == 10 || c == 9 || c >= 19 && c <= 28 || c == -1) {
							int measured;
							if ((measured = measureText(font, text.substring(wordStart, pos))) > available) {
								if (lastBreak >= 0) {
									pos = lastBreak;
									// The break falls on the space after the last fitting word;
									// the line is ended right after that run so the next word
									// starts a fresh line.
									if (c == 32 && measured - wordWidth < fullWidth) {
										breakAfter = 1;
									}
									break;
								}
								// The word would fit on an empty line, so the line is ended and
								// the word is measured again from its start.
								if (available < fullWidth && measured < fullWidth) {
									pos = wordStart;
									lineBreak = 1;
									break;
								}
								// the word alone is too wide: split it where it fits
								pos = wordStart + 1;
								int partWidth;
								int fitWidth = partWidth = measureText(font, text.substring(wordStart, pos));
								// Grows the piece one character at a time until it no longer fits;
								// pos then steps back to the last piece that did fit.
								for (; partWidth < available; partWidth = measureText(font, text.substring(wordStart, pos))) {
									pos++;
									fitWidth = partWidth;
								}
								wordWidth = fitWidth;
								// Not even one character fits; if a fresh line is wider, break
								// first, otherwise force one character so layout always advances.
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
							if (c != 32) {
								// Trailing spaces before a non-space terminator are dropped from
								// the run and from its measured width.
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
						// After right-aligned text, the space left for more text on this line ends
						// where that text now begins.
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
						// Each run is moved down by half the difference between the row height and
						// its own height; a 10-pixel run in a 16-pixel row moves 3 down.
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
				// Once the line is below the floating image the full width is available again;
				// otherwise the line starts beside the float.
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
		// Adds lines until the content reaches below the last floating image, so the image is
		// never cut off at the end.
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
		layoutPending = false;
	}

	private static void drawText(int font, int x, int y, int scroll) {
		if (!layoutReady) {
			return;
		}
		int savedColor = graphics.getColor();
		int baseFont = font;
		int index = 0;
		int oldClipX = clipX;
		int oldClipY = clipY;
		int oldClipWidth = clipWidth;
		int oldClipHeight = clipHeight;
		int clipRight = oldClipX + oldClipWidth;
		int clipBottom = oldClipY + oldClipHeight;
		int top = y - 1;
		int right = screenWidth;
		// The clip height is the box height minus the top and bottom text padding, plus 2 pixels.
		int bottom = top + boxHeight - (textY - boxY << 1) + 2;
		int left = oldClipX < 0 ? 0 : oldClipX;
		int clipTop = top > oldClipY ? top : oldClipY;
		setClip(left, clipTop, (right < clipRight ? right : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - clipTop);
		while (index < textRunCount) {
			if (textRuns[index] >= 0) {
				int relY;
				// Only runs overlapping the visible page are drawn; runs are in top-to-bottom
				// order, so the first run below the page ends the loop.
				if ((relY = textRuns[index + 3] - scroll) > -textRuns[index + 5] && relY <= pageHeight) {
					int drawY = relY + y;
					int drawX = x + textRuns[index + 2];
					short start = textRuns[index];
					drawString(font, layoutString.substring(start, start + textRuns[index + 1]), drawX, drawY, 20);
				} else if (relY >= 0) {
					break;
				}
				index += 6;
				continue;
			}
			int code;
			// Values below 16383 are font changes, where code 0 goes back to the caller's font;
			// the rest are color changes, where 0 restores the starting color.
			if ((code = -textRuns[index] - 1) < 16383) {
				font = code == 0 ? baseFont : colorForCode(code);
			} else {
				code -= 16383;
				int newColor;
				if (code == 0) {
					newColor = savedColor;
				} else {
					newColor = code == 6 ? 0xAAAA00 : code == 8 ? 0xAAAA00 : currentPlayer != code - 1 && code != 20 ? 0xFFFFFF : 0xFF0000;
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
				if (imageId >= 1 && imageId <= 4) {
					if (currentPlayer == imageId - 1) {
						drawImage(4, drawX, drawY, 20, 0);
					}
				} else if (imageId >= 3000 && imageId < 9000) {
					// Image ids 3000 to 8999 draw a background image with a digit or a special
					// image for value 10 on top; 9000 and above are ranking rows indexed by rank.
					drawY += 67;
					drawImage(133, drawX, drawY, 3, 0);
					if (imageId - 3000 == 10) {
						drawImage(132, drawX, drawY, 3, 0);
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
						drawImage(digitImage, drawX, drawY, 3, 0);
					}
				} else if (imageId >= 9000) {
					// ranking row
					int tileX = 0;
					int rank = imageId - 9000;
					// rankOrder maps the displayed rank to the entry whose icon and name are
					// shown; the score text is taken by rank itself.
					int entryIndex = rankOrder[rank];
					drawY += 37;
					drawImage((rank >= rankDivider ? 49 : 70) + menuEntries[entryIndex].icon, 0, drawY - 37, 20, 0);
					tileX += 112;
					int scoreRight = screenWidth - 34 - 12;
					clipRect(112, drawY, scoreRight - 112, 58);
					for (; tileX < scoreRight; tileX += 36) {
						drawImage(136, tileX, drawY, 20, 0);
					}
					restoreClip();
					drawImage(135, scoreRight, drawY, 20, 0);
					drawY += 10;
					int scoreWidth = measureText(3, menuEntries[rank].scoreText);
					drawString(rank > rankDivider ? 4 : 3, new StringBuffer().append("").append(menuEntries[rank].scoreText).toString(), scoreRight - scoreWidth, drawY, 20);
					clipRect(0, 0, scoreRight - scoreWidth, screenHeight);
					if (currentTab == 3) {
						drawString(3, menuEntries[entryIndex].name, 112, drawY, 20);
					} else {
						drawString(3, new StringBuffer().append("").append(rank + 1).append(". ").append(menuEntries[entryIndex].name).toString(),
								112, drawY, 20);
					}
					restoreClip();
				}
			} else if (relY >= 0) {
				break;
			}
		}
		setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		graphics.setColor(savedColor);
	}

	private static void setViewport(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean remember) {
		final int innerHeight = height - (padY << 1);
		final int innerWidth = width - (padX << 1);
		layoutText(-1, font, text, innerWidth - 2, innerHeight, remember, true);

		// At least one line per page, even when the box is shorter than a font line.
		if ((linesPerPage = innerHeight / getFontHeight(font)) < 1) {
			linesPerPage = 1;
		}

		pageCount = 1;
		// Counts pages by starting a new one whenever a line would end pageHeight or more below
		// the first line of the current page.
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
		if ((textHeight = contentHeight) < boxHeight) {
			// Text shorter than the box is centered vertically in it.
			textY += boxHeight - textHeight >> 1;
		}

		// Bits 4 and 8 shrink the box vertically to the text, but only when everything fits on one
		// page; bits 1 and 2 shrink it horizontally to contentWidth.
		if (align != 0) {
			if (pageCount == 1) {
				int verticalSlack = height - (padY << 1) - textHeight;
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

		// The padding is added back so the box values describe the outer frame around the text.
		boxX -= padX;
		boxY -= padY;
		boxWidth += padX << 1;
		boxHeight += padY << 1;

		textFont = font;

		currentLine = 0;
	}

	/** Scrolls one line up (key 4) or down (key 2); scroll positions are line offsets shifted left by 10 bits. */
	private static boolean ScrollView(int key) {

		// If a scroll stopped between lines, key 4 first snaps back to the current line instead of
		// going up a line.
		if (key == 4 && (scrollPos & 0x3ff) != 0 && !isScrolling()) {
			startScroll(250, -(scrollPos - (linePositions[currentLine] << 10)));
			return true;
		} else if (key == 2 && (++currentLine > maxLine)) {
			currentLine = maxLine;
		} else if (key == 4 && (--currentLine < 0)) {
			currentLine = 0;
		} else {
			// Scrolling animates over 250 ms from scrollPos to the target line position, both
			// shifted left by 10 bits.
			startScroll(250, (linePositions[currentLine] << 10) - scrollPos);
			return true;
		}

		return false;
	}

	private static String askText(final String caption, final String value,
			final int aConstraints, final int aMaxSize) {

		inputOpen = true;
		final TextBox mab;
		mab = new TextBox(caption, value, 8, 0);

		exitCommand = new Command(strings[61], Command.OK, 0);
		mab.addCommand(exitCommand);
		mab.setCommandListener(instance);
		GameMidlet.display.setCurrent(mab);

		try {
			// The caller blocks here until the command listener notifies exitCommand; if
			// interrupted it returns an empty string.
			synchronized (exitCommand) {
				exitCommand.wait();
			}
		} catch (final InterruptedException e) {
			inputOpen = false;
			return "";
		}
		GameMidlet.display.setCurrent(instance);
		exitCommand = null;
		inputOpen = false;

		resetInput();
		return mab.getString();
	}

	/** Returns the index of {@code c} among the glyphs of font {@code font}, or 0 if it is missing. */
	private static int indexOfChar(int font, char c) {
		// Glyph ranges per font are stored from index 78, counting from font 3; the characters
		// themselves start at index 84.
		for (int i = 0; i < glyphTable[78 + (font + 1 - 3)] - glyphTable[78 + (font - 3)]; i++)
			if (glyphTable[84 + (glyphTable[78 + (font - 3)] + i)] == c) return i;
		return 0;
	}

	private static int nextRandom() {
		if (random == null) random = new Random();
		// Clears the sign bit so the result is never negative and can be used with % as an index.
		return random.nextInt() & (-1 >>> 1);
	}

	private static void shuffle(final int[] array) {
		final int length = array.length;
		int tmp;
		int index;

		for (int i = 0; i < length; i++) {
			// Swaps each slot with a random slot at or after it, so every element is placed once.
			index = i + (nextRandom() % (length - i));
			tmp = array[i];
			array[i] = array[index];
			array[index] = tmp;
		}
	}

	private static int colorForCode(final int c) {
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
		// Codes 1 to 4 pick font 4 only for the current player (code - 1), as does code 20; any
		// other code uses font 3.
		if (currentPlayer != c - 1 && c != 20) {
			return 3;
		}
		return 4;
	}

	private static void startRound() {
		modeStartTime = currentTime;

		caption = replacePlaceholder(strings[123], new StringBuffer().append("").append(roundNumber + 1).toString(), 1);

		for (int i = 0; i < buttonCount; i++)
			menuEntries[i].scoreText = new StringBuffer().append("").append(menuEntries[i].score).toString();

		if (activePlayer == 0 && roundNumber % 5 == 0)
			playNextTrack();

		checkOverflow();
	}

	/** Detects whether the menu's buttons exceed the screen size and decides how to lay them out. */
	private static void checkOverflow() {
		needsScroll = false;
		compactHeight = false;
		mirrored = false;

		if (buttonCount > 1) {
			int maxW = 0;
			for (int k = 0; k < buttonCount; k++)
				maxW = maxW >= measureText(3, menuEntries[k].name) ? maxW : measureText(3, menuEntries[k].name);

			// Two columns of the widest name plus 230 pixels must fit the screen width; otherwise
			// the layout switches to scrolling.
			if (230 + maxW * 2 > screenWidth) {
				needsScroll = true;

				if (517 > screenHeight - 60)
					compactHeight = true;

				if (maxW > screenWidth >> 1) mirrored = true;
			}
		}
	}

}
