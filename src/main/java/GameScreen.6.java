import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] intData;
    private static int dataIndex;
    private static int dataCount;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static short[][] shortTables;
    private static boolean initialized = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] inputData = new byte[414074];
    private static int inputLength;
    private static int inputPos;
    private static byte[] outputData = new byte[414074];
    private static int outputLength;
    private static int outputPos;
    private static int gameState = 0;
    private static int nextState = 0;
    private static int frameCount = 0;
    private static int speed = 1;
    private static boolean[] keyStates;
    private static int lastKey;
    private static byte[][] keyMap;
    private static int width;
    private static int height;
    private static Font boldLargeFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Graphics graphics = null;
    private static int textX;
    private static int textY;
    private static int currentTime;
    private static boolean paused;
    private static int loadStep;
    private static boolean needsRepaint;
    private static byte[] saveData;
    private static byte[] settingsBackup;
    private static boolean running;
    private static int pointerX;
    private static int pointerY;
    private static boolean exitRequested = false;
    private static boolean loaded;
    private static boolean[] eventFlags = new boolean[20];
    private static boolean hasSelection;
    private static int distance;
    private static int animTick;
    private static int animTick2;
    private static int bottomGap;
    private static int bonus;
    private static int dragStart;
    private static int dragMode;
    private static int colCount;
    private static int fadeStep;
    private static int fadeTarget;
    private static int anchorX2;
    private static int anchorY2;
    private static int spriteCount;
    private static Sprite[] sprites;
    private static int[] drawOrder;
    private static boolean active;
    private static int hoverSprite;
    private static int focusSprite;
    private static boolean frozen;
    private static boolean controlsEnabled;
    private static boolean flatMode;
    private static boolean moving;
    private static boolean dragging2;
    private static boolean dragging3;
    private static boolean needsLayout;
    private static boolean edgeScroll;
    private static int scrollPosX;
    private static int scrollPosY;
    private static int scrollFromX;
    private static int scrollFromY;
    private static int scrollTick;
    private static int boundsX;
    private static int boundsY;
    private static int boundsW;
    private static int boundsH;
    private static boolean scrolling;
    private static boolean dragActive;
    private static int margin;
    private static int scrollDuration;

	private static void adjustSetting(int idx, int delta) {
		switch (idx) {
			case 0: {
				// idx=0, 背景音樂設定
				byte oldval = saveData[1];
				// 100 acts as a toggle between silent and full volume (64). Any other positive or
				// negative delta steps by 8 and wraps around 0..64.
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
					handleSelect(1);
				}
				setSliderValue(saveData[1]);
				return;
			}
		}
	}

	private static void runSpriteCommand(int obj, int command, int skip)
	{
		switch (obj) {
			case -1:
				return;
			default:
				break;
		}

		// phase 2 runs phase 0 first and then continues as phase 1
		if (skip == 2) {
			runSpriteCommand(obj, command, 0);
			skip = 1;
		}

		switch (command) {

		case 0:
			if (skip == 0) {
				setSpriteState(obj, 1, true);
			}
			return;

		default:
			break;
		}
	}

	private static void showSprite(int idx) {
		if (sprites[idx].visible) {
            setActiveSprite(idx);
        }
	}

	private static void setActive(boolean flag) {
		if (active == flag) {
            return;
        }
		active = flag;
        if (flag && spriteCount > 0) {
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
        boolean isGameObj;
        if (!(isGameObj = sprites[sprite & 0xf0ffffff].scrollable)) {
            return x;
        }
        if (x < boundsX + (boundsW >> 1)) {
            return x - animTick;
        }
        return x + animTick2;
    }

    private static int getSpriteScreenY(int sprite)
    {
        int y = getSpriteY(sprite);
        boolean isGameObj;
        if (!(isGameObj = sprites[sprite & 0xf0ffffff].scrollable)) {
            return y;
        }
        if (y < boundsY + (boundsH >> 1)) {
            return y - bonus;
        }
        return y + bottomGap;
    }

    // Compares how well two candidates line up with the reference along the
    // primary axis: -1 favours the first candidate, 1 the second, 0 a tie.
    private static int compareSpriteDistance(int a2x, int a2w,
                                      int a3x, int a3w,
                                      int a4x, int a4w,
                                      int a5,
                                      int b2x, int b2w,
                                      int b3x, int b3w,
                                      int b4x, int b4w)
    {
        // Each coordinate is reduced to its centre (x + w/2) before distances are taken, so a wide
        // sprite is judged by its middle, not its edge.
        int c1cx = a2x + (a2w >> 1);
        int c2cx = a3x + (a3w >> 1);
        int c3cx = a4x + (a4w >> 1);
        int c1cy = b2x + (b2w >> 1);
        int c2cy = b3x + (b3w >> 1);
        int c3cy = b4x + (b4w >> 1);
        int dx1 = c1cx - c2cx;
        int dx2 = c1cx - c3cx;
        int dy1 = c1cy - c2cy;
        int dy2 = c1cy - c3cy;
        if (dx1 < 0) dx1 = -dx1;
        if (dx2 < 0) dx2 = -dx2;
        if (dy1 < 0) dy1 = -dy1;
        if (dy2 < 0) dy2 = -dy2;
        // Score is the primary-axis offset divided by the squared distance, scaled by 65536, so a
        // closer and better-aligned candidate scores higher. Example: dx=3, dy=4 gives (3<<16)/25
        // = 7864. A candidate with zero offset on both axes divides by zero.
        int d1 = (dx1 << 16) / (dx1 * dx1 + dy1 * dy1);
        int d2 = (dx2 << 16) / (dx2 * dx2 + dy2 * dy2);
        if (d1 == d2) {
            return 0;
        } else if (d1 > d2) {
            return -1;
        } else {
            return 1;
        }
    }

    private static int pickNearerSprite(int incX, int incY,
                                 int selX, int selY, int selW, int selH,
                                 int sprX, int sprY, int sprW, int sprH,
                                 int newSprite, int bestSprite)
    {
        // A candidate is rejected unless it lies beyond the selection in the pressed direction.
        // Moving right, its right edge must pass the selection's right edge; moving left, its left
        // edge must lie before the selection's left edge.
        if ( (incX > 0 && (sprX + sprW <= selX + selW))
            || (incX < 0 && (sprX >= selX))
            || (incY > 0 && (sprY + sprH <= selY + selH))
            || (incY < 0 && (sprY >= selY))
             ) {
            return bestSprite;
        }
        // The index is masked with 0xf0ffffff so that the layout shift bits (0x1000000 to
        // 0x8000000) never reach the array index.
        if ((sprites[newSprite & 0xf0ffffff].visible == false)) {
            return bestSprite;
        }
        // The first acceptable candidate becomes the best without a comparison, because
        // compareSpriteDistance needs two candidates.
        if (bestSprite == -1) {
            return newSprite;
        }
        int focus = focusSprite;
        int incV = incY;
        int incH = incX;
        int best = bestSprite;
        int newSpr = newSprite;
        // sprite positions and sizes
        int focusX = getSpriteScreenX(focus);
        int focusY = getSpriteScreenY(focus);
        int focusW = sprites[focus & 0xf0ffffff].width;
        int focusH = sprites[focus & 0xf0ffffff].height;
        int newX = getSpriteScreenX(newSpr);
        int newY = getSpriteScreenY(newSpr);
        int newW = sprites[newSpr & 0xf0ffffff].width;
        int newH = sprites[newSpr & 0xf0ffffff].height;
        int bestX = getSpriteScreenX(best);
        int bestY = getSpriteScreenY(best);
        int bestW = sprites[best & 0xf0ffffff].width;
        int bestH = sprites[best & 0xf0ffffff].height;
        if (flatMode) {
            // flat mode: ignore x coordinates/width
            focusX = 0;
            newX = 0;
            bestX = 0;
            focusW = 1;
            newW = 1;
            bestW = 1;
        }
        boolean test;
        // With no vertical step the horizontal coordinates are the primary axis; with no
        // horizontal step the vertical ones are. A diagonal step (both nonzero) never replaces the
        // current best.
        if (((incV == 0 ?
              (compareSpriteDistance(focusX, focusW, newX, newW, bestX, bestW, 0, focusY, focusH, newY, newH, bestY, bestH) == -1
               ? (test = true) : (test = false))
              : (incH == 0 ?
                 (compareSpriteDistance(focusY, focusH, newY, newH, bestY, bestH, 0, focusX, focusW, newX, newW, bestX, bestW) == -1
                  ? (test = true) : (test = false))
                  : (test = false))) ? true : false) == false)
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
        // Quadratic ease-out. eased = t*(2 - t/total) in 8-bit fixed point, so the curve is steep
        // at the start and flat at the end. Example: total=400, t=200 gives 200*(-128+512)>>8 =
        // 300, which is 75% of the way.
        int eased = time * ((-(time << 8) / total) + 512) >> 8;
        int interpol = (startV * (total - eased) + stopV * eased) / total;
        // Clamping keeps integer rounding from overshooting either end, whichever of startV and
        // stopV is larger.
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
        // Releasing the key clears dragStart, which stops the repeat until a key is pressed again.
        if (!isKeyDown(dragStart)) {
            dragStart = 0;
            return;
        }
        // first repeat after 400 ms, then every 100 ms
        int timeAgo;
        // colCount holds the time of the last repeat and advances by fixed steps rather than being
        // reset to currentTime. A long frame therefore fires several catch-up moves in one call.
        while((timeAgo = currentTime - colCount) > 400 && dragMode < 1
              || timeAgo > 100 && dragMode >= 1) {
            moveFocusByKey(dragStart);
            if (dragMode < 1) {
                colCount +=400;
            } else {
                colCount += 100;
            }
            dragMode++;
        }
    }

    private static void moveFocusByKey(int keyCode)
    {
        if (frozen || spriteCount <= 0) {
            return;
        }
        moving = true;
        moving = false;
        if (!hasSelection) {
            return;
        }
        // The focus state is captured before setActive and setActiveSprite may change it. A first
        // key press only establishes focus; it does not also move or fire.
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
                    int incY = dv;
                    int incX = dh;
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
                    // These four gaps are recomputed on every move. They measure how far
                    // scrollable sprites reach beyond the bounds rectangle on each side, and
                    // getSpriteScreenX/Y use them to push scrollable sprites outward.
                    animTick = 0;  // left
                    animTick2 = 0; // right
                    bottomGap = 0; // down
                    bonus = 0;     // up
                    for (int i2 = 0; i2 < spriteCount; ++i2) {
                        if (sprites[i2].scrollable && sprites[i2].visible) {
                            int sx = getSpriteX(i2);
                            int sy = getSpriteY(i2);
                            int width = sprites[i2].width;
                            int gap;
                            // A sprite counts toward the left or right gap only if it overlaps the
                            // overall layout vertically, and toward the top or bottom gap only if
                            // it overlaps the layout horizontally.
                            if (sy + sprites[i2].height > anchorX2 && sy < anchorY2) {
                                if (sx < boundsX && sx > fadeStep) {
                                    gap = sx - fadeStep;
                                    if (gap > animTick) {
                                        animTick = gap;
                                    }
                                } else {
                                    if (sx > boundsX + boundsW
                                        && sx < fadeTarget) {
                                        gap = fadeTarget - sx;
                                        if (gap > animTick2) {
                                            animTick2 = gap;
                                        }
                                    }
                                }
                            }
                            if (sx + width > fadeStep && sx < fadeTarget) {
                                if (sy < boundsY && sy > anchorX2) {
                                    gap = sy - anchorX2;
                                    if (gap > bonus) {
                                        bonus = gap;
                                    }
                                } else {
                                    if (sy > boundsY + boundsH
                                        && sy < anchorY2) {
                                        gap = anchorY2 - sy;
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
                                bestSprite = pickNearerSprite(0, incY,
                                                              0, selectionY, 1, selectionH,
                                                              0, candidateY, 1, candidateH,
                                                              i, bestSprite);
                            } else {
                                bestSprite = pickNearerSprite(incX, incY,
                                                              selectionX, selectionY, selectionW, selectionH,
                                                              candidateX, candidateY, candidateW, candidateH,
                                                              i, bestSprite);
                            }
                        }
                    }
                    if (bestSprite != -1) {
                        // The mask strips the layout shift bits before the index is used as a
                        // sprite slot.
                        setActiveSprite(bestSprite & 0xf0ffffff);
                    }
                }
            }
        }
        moving = false;
	}

    private static void handleKeyHeld(int keyCode)
    {
        if (dragging3) return;
        if (frozen || spriteCount <= 0) {
            return;
        }
        moving = true;
        moving = false;
        if (!hasSelection) {
            return;
        }
        boolean wasFocus = focusSprite != -1; /* a selection exists */
        if (wasFocus) {
            if (isKeyBound(keyCode, 458768)) {
                /* FIRE */
                runSpriteCommand(focusSprite, 0, 1);
                return;
            }
            // Left and right on a type-1 sprite are sent to it as commands 1 and 2 instead of
            // moving focus.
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

	private static void setFlatMode(boolean flag) {
		controlsEnabled = !flag;
        flatMode = flag;
	}

	private static void layoutSprite(int id, int originX, int originY, int w, int h) {
		int index = findSpriteIndexById(id);
        if (index == -1) return;
        sprites[index].originX = originX;
        sprites[index].originY = originY;
        // the size is fixed regardless of w and h
        sprites[index].width = 69;
        sprites[index].height = 96;

        computeSpriteAnchor(sprites[index]);
        /* update bounding box */
        fadeStep = Integer.MAX_VALUE;
        anchorX2 = Integer.MAX_VALUE;
        fadeTarget = Integer.MIN_VALUE;
        anchorY2 = Integer.MIN_VALUE;
        for (int i = 0; i < spriteCount; ++i) {
            Sprite sp = sprites[i];
            int sx = getSpriteX(i);
            int sy = getSpriteY(i);
            int ex = sx + sp.width;
            int ey = sy + sp.height;
            if (sx < fadeStep) {
                fadeStep = sx;
            }
            if (sy < anchorX2) {
                anchorX2 = sy;
            }
            if (ex > fadeTarget) {
                fadeTarget = ex;
            }
            if (ey > anchorY2) {
                anchorY2 = ey;
            }
        }
	}

	private static void setSpriteVisible(int id, boolean flag) {
		int index = findSpriteIndexById(id);
        if (index != -1) {
            sprites[index].visible = flag;
        }
	}

	private static void computeSpriteAnchor(Sprite sprite) {
		int a = sprite.anchorFlags;
        int f = sprite.flags;
        int dx = 0;
        int dy = 0;
        // Without flag 0x10 the anchor gives an offset in half-widths (0, 1 or 2), and flag 8
        // mirrors it. With 0x10, LEFT and RIGHT give a ±half-width shift. Example: HCENTER with
        // width 69 gives x = originX - 34.
        if ((f & 0x10) == 0) {
            if ((a & Graphics.RIGHT) != 0) dx = 2;
            if ((a & Graphics.HCENTER) != 0) dx = 1;
            if ((f & 8) != 0) dx = -dx;
        } else {
            if ((a & Graphics.LEFT) != 0) dx = 1;
            if ((a & Graphics.RIGHT) != 0) dx = -1;
        }
        if ((f & 0x20) == 0) {
            if ((a & Graphics.BOTTOM) != 0) dy = 2;
            if ((a & Graphics.VCENTER) != 0) dy = 1;
            if ((f & 2) != 0) dy = -dy;
        } else {
            if ((a & Graphics.TOP) != 0) dy = 1;
            if ((a & Graphics.BOTTOM) != 0) dy = -1;
        }
        /* apply change */
        sprite.x = sprite.originX - (dx * sprite.width >> 1);
        sprite.y = sprite.originY - (dy * sprite.height >> 1);
	}

	private static void moveSpriteToFront(int idx) {
		/* remove idx from list */
        int mspr = drawOrder[idx];
        int end;
        // This loop only leaves end equal to spriteCount (or idx+1 when idx is already last).
        for (end = idx + 1; end < spriteCount; ++end) ;
        for (int i = idx; i < end - 1; ++i) {
            drawOrder[i] = drawOrder[i + 1];
        }
        /* add it at the end */
        drawOrder[end - 1] = mspr;
	}

	private static void setSpriteLabel(int id, String text) {
		int index;
        if ((index = findSpriteIndexById(id)) != -1) {
            sprites[index].label = text;
        }
	}

	private static void resetScene() {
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

        // spriteCount was just set to 0, so this loop never runs.
        if (frozen) {
            for (int i = 0; i < spriteCount; ++i) {
                setSpriteState(i, 6, false);
            }
        }
        frozen = false;
        hasSelection = false;
        distance = 0;
        setFlatMode(false);
        margin = 0;
        scrollDuration = 400;
        edgeScroll = false;
        dragActive = false;
        setViewport(0, 0, width, height);
        scrollTick = 0;
        scrollFromY = 0;
        scrollFromX = 0;
        scrollPosY = 0;
        scrollPosX = 0;
        scrolling = false;
        dragging3 = false;
        dragStart = 0;
        moving = false;
        controlsEnabled = true;
        fadeStep = Integer.MAX_VALUE;
        anchorX2 = Integer.MAX_VALUE;
        fadeTarget = Integer.MIN_VALUE;
        anchorY2 = Integer.MIN_VALUE;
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

        boolean xStat = false;
        sprite.originX = sprite.x;
        sprite.originY = sprite.y;
        sprite.anchorFlags = 20;
        /* apply anchoring */
        computeSpriteAnchor(sprite);

        // The slot receives a fresh copy of the prepared sprite. sprites and drawOrder need room
        // for spriteCount+1 entries, since nothing here checks capacity.
        sprites[spriteCount] = new Sprite();
        sprites[spriteCount].history = new int[12];
        // The twelve history entries start at MIN_VALUE, which marks them as not yet set.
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

        // The new index is inserted at the front of drawOrder, then moveSpriteToFront(0) moves it
        // to the back. New sprites therefore draw last.
        for (int i = spriteCount - 1; i >= 0; --i) {
            drawOrder[i + 1] = drawOrder[i];
        }
        drawOrder[0] = spriteCount;
        sprites[spriteCount].scrollable = xStat;

        /* update bounding box */
        if (!xStat) {
            int sx = getSpriteX(spriteCount);
            int sy = getSpriteY(spriteCount);
            int ex = sx + sprite.width;
            int ey = sy + sprite.height;
            if (sx < fadeStep) {
                fadeStep = sx;
            }
            if (sy < anchorX2) {
                anchorX2 = sy;
            }
            if (ex > fadeTarget) {
                fadeTarget = ex;
            }
            if (ey > anchorY2) {
                anchorY2 = ey;
            }
        }
        // spriteCount is incremented before setSpriteState so that the new index counts as in
        // range.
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

	private static int getSpriteX(int itoken) {
		int range = fadeTarget - fadeStep;
        int ooffs = 0;
        /* token bits shift the sprite out of the layout horizontally */
        if ((itoken & 0x4000000) != 0) {
            // The shift bits move a sprite four layout-widths out to one side. Example: a layout
            // 100 wide gives an offset of ±400. When both bits are set, the positive shift wins.
            ooffs = -range << 2;
        }
        if ((itoken & 0x8000000) != 0) {
            ooffs = range << 2;
        }
        int sp = itoken & 0xf0ffffff;
        int spriteWidth = sprites[sp].width;
        // Flag 4 anchors x to the left edge, 0x10 to the screen centre, and otherwise x is
        // measured inward from the right edge.
        if ((sprites[sp].flags & 4) != 0) { /* from left edge */
            return sprites[sp].x + ooffs;
        } else if ((sprites[sp].flags & 0x10) != 0) { /* from screen center */
            return (width >> 1) + sprites[sp].x - (spriteWidth >> 1) + ooffs;
        } else { /* from right edge */
            return width - sprites[sp].x + ooffs;
        }
	}

	private static int getSpriteY(int itoken) {
		int range = anchorY2 - anchorX2;
        int ooffs = 0;
        /* token bits shift the sprite out of the layout vertically */
        if ((itoken & 0x1000000) != 0) {
            ooffs = -range << 2;
        }
        if ((itoken & 0x2000000) != 0) {
            ooffs = range << 2;
        }
        int sp = itoken & 0xf0ffffff;
        int spriteHeight = sprites[sp].height;
        // Flag 1 anchors y to the top edge, 0x20 to the screen centre, and otherwise y is measured
        // upward from the bottom edge.
        if ((sprites[sp].flags & 1) != 0) { /* from top edge */
            return sprites[sp].y + ooffs;
        } else if ((sprites[sp].flags & 0x20) != 0) { /* from screen center */
            return (height >> 1) + sprites[sp].y - (spriteHeight >> 1) + ooffs;
        } else  { /* from bottom edge */
            return height - sprites[sp].y + ooffs;
        }
	}

	private static int getAbsoluteSpriteX(int itoken) {
        int id = itoken & 0xf0ffffff;
        if (!sprites[id].scrollable) {
            return getSpriteX(id) + getLeftOffset();
        }
        return getSpriteX(id);
	}

	private static int getAbsoluteSpriteY(int itoken) {
        int id = itoken & 0xf0ffffff;
        if (!sprites[id].scrollable) {
            return getSpriteY(id) + getRightOffset();
        }
        return getSpriteY(id);
	}
}
