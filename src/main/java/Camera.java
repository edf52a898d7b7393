/*
 * Scrolls a tile map under a followed sprite and draws it through an off-screen ring buffer.
 * setViewport sizes the view and creates the buffer once. loadLevel reads the map and resets
 * scrolling, so setFocus must then pick a sprite, because render returns early while focusSprite
 * is null. Each frame updateCamera moves scrollX and scrollY toward the sprite and clamps them,
 * and render paints only the cells that have just come into view before copying the buffer to the
 * screen in up to four clipped pieces. On stages 2 and 45 the camera and all sprites shift back by
 * one map width so scrolling never ends.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Camera {

	/**
	 * Defaults used by setViewport when it runs before loadLevel; loadLevel replaces them with the
	 * level's tile size.
	 */
	public static int tileWidth = 24;
	public static int tileHeight = 24;

	/**
	 * Copies of the tile size set by loadLevel; getTileType divides by these rather than by
	 * tileWidth and tileHeight.
	 */
	public static int cellWidth = 24;
	public static int cellHeight = 24;

	/**
	 * Stays -1 until loadLevel reads an index into GameCanvas.tilesetImages.
	 */
	public static int tilesetIndex = -1;
	/**
	 * Number of the map file the current stage uses; GameCanvas.loadStageMap sets it.
	 */
	public static int mapId;
	public static int tilesetColumns;
	public static int mapColumns;
	public static int mapRows;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	public static int presetScrollY;
	public static int spareIntA;
	public static int spareIntB;

	/**
	 * One value per map cell in row-major order: bits 0 to 8 hold the tileset id, bits 9 to 13 the
	 * type returned by getTileType, and bits 14 and 15 are passed to GameCanvas.getDrawFlags.
	 */
	public static short[] tileData;

	public static int levelCols;
	public static int levelRows;
	public static int levelCellCount;
	/**
	 * Map pixel at the view's top-left corner; on stages 2 and 45 scrollX can go negative after a
	 * wrap.
	 */
	public static int scrollX;
	public static int scrollY;

	/**
	 * Size of the next shake step; updateShake counts it down and sets it back to 4 when
	 * shakeTimer reaches zero.
	 */
	public static int shakeAmount = 4;
	public static int shakeTimer;
	/**
	 * Ring buffer of map cells: cell (col, row) always goes to slot (col % visibleCols, row %
	 * visibleRows), so scrolling only has to redraw the new strips.
	 */
	public static Image bufferImage;
	public static Image tileBufferImage;

	public static Graphics bufferGraphics;

	public static Graphics tileBufferGraphics;

	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Buffer size in cells; setViewport explains the two extra cells.
	 */
	private static int visibleCols;
	private static int visibleRows;
	/**
	 * Cell range already drawn into the buffer; render compares the current range against these to
	 * find the strips it must redraw.
	 */
	private static int cachedFirstCellX;
	private static int cachedFirstCellY;
	private static int cachedLastCellX;
	private static int cachedLastCellY;

	public static int viewOffsetX;
	public static int viewOffsetY;
	public static int shakeMode;
	public static boolean smoothScroll;

	/**
	 * Visible cell range of the current frame; getTileType also writes firstCellX and firstCellY,
	 * so these hold render's values only until the next getTileType call.
	 */
	public static int firstCellX;
	public static int firstCellY;
	public static int lastCellX;
	public static int lastCellY;

	public int tileOffsetX;
	public int tileEndOffsetX;
	public int tileOffsetY;
	public int tileEndOffsetY;
	/**
	 * True when the visible span on that axis does not pass the buffer's far edge, so one piece
	 * covers that axis.
	 */
	public static boolean splitX;
	public static boolean splitY;

	/**
	 * Set at the start of each render; drawRegion draws nothing while it is null.
	 */
	private static Graphics targetGraphics = null;
	public int renderX;
	public static int tileIndex;
	public static int destX;
	public static int destY;
	public static int tileId;
	public static int drawFlags;
	public static int srcX;
	public static int srcY;
	public static int loopCol;

	public static int loopRow;

	/**
	 * While this is null, render prints an error and draws nothing, and updateCamera leaves the
	 * scroll unchanged.
	 */
	public static Sprite focusSprite;

	public static int maxScrollX;
	public static int minScrollX;
	public static int maxScrollY;
	public static int minScrollY;

	public static byte spareByteA = 32;
	public static byte spareByteB = 32;
	/**
	 * Horizontal focus positions within the view, filled by setViewport; updateCamera picks one by
	 * cameraMode and by sprite facing.
	 */
	public static int[] cameraOffsets = new int[7];

	public static int hudOffsetY;
	public static int cameraMode = 0;
	public static int targetX;
	public static int targetY;
	public static int lastTargetX;
	public static int lastTargetY;
	public static boolean spareFlag;
	public static int followStepX = 0;
	public static int followStepY = 0;
	public static int prevScrollX;

	public static int prevScrollY;

	public static int focusOffsetX = 0;
	public static int focusOffsetY = 0;
	public static int scrollSpeed = 5;
	public static boolean fixedCamera = false;
	public static boolean cameraMoved;
	/**
	 * Set when a wrap moves the sprites back one map width; render clears it once they are
	 * restored.
	 */
	private boolean pendingWrap = false;

	public static void setViewport(int viewW, int viewH) {
		viewWidth = viewW;
		viewHeight = viewH;
		// An unaligned window touches at most viewWidth / tileWidth + 2 cells. For example, a
		// width of 250 at renderX 23 spans cells 0 to 11, which is twelve cells, so no two visible
		// cells share a buffer slot.
		visibleCols = viewWidth / tileWidth + 2;
		visibleRows = viewHeight / tileHeight + 2;
		// Centers the view on the screen; a 240 pixel view on a 240 pixel screen gives an offset
		// of 0.
		viewOffsetX = ((GameCanvas.screenWidth - viewW) >> 1);
		viewOffsetY = ((GameCanvas.screenHeight - viewH) >> 1);
		// With viewWidth 240 the table becomes 72, 168, 120, 4, 144, 236 and 96.
		cameraOffsets[0] = (viewWidth * 3) / 10;
		cameraOffsets[1] = viewWidth - cameraOffsets[0];
		cameraOffsets[2] = viewWidth >> 1;
		cameraOffsets[3] = viewWidth / 10 - 20;
		cameraOffsets[4] = (viewWidth * 6) / 10;
		cameraOffsets[5] = viewWidth - cameraOffsets[3];
		cameraOffsets[6] = viewWidth - cameraOffsets[4];
		hudOffsetY = (viewHeight >> 1) + 30;
		focusOffsetX = viewWidth >> 1;
		focusOffsetY = viewHeight >> 1;
		// createBuffers does nothing after its first call, so the buffer keeps the size computed
		// here the first time.
		createBuffers();
		resetScroll();
	}

	private static void createBuffers() {
		// Returns at once when a buffer already exists, so a later call never resizes it.
		if (bufferImage != null) {
			return;
		}
		bufferImage = Image.createImage((visibleCols * tileWidth), (visibleRows * tileHeight));

		bufferGraphics = bufferImage.getGraphics();
		tileBufferImage = Image.createImage(tileWidth, tileHeight);
		tileBufferGraphics = tileBufferImage.getGraphics();

		tilesetIndex = -1;
	}

	public void loadLevel(InputStream stream) {
		// After the header, values are read in this order: tileset index, columns, rows, tile
		// width, tile height, then one value per cell.
		GameCanvas.skipHeader(stream, 1);
		tilesetIndex = GameCanvas.readValue(stream);
		mapColumns = GameCanvas.readValue(stream);
		mapRows = GameCanvas.readValue(stream);
		tileWidth = GameCanvas.readValue(stream);
		tileHeight = GameCanvas.readValue(stream);
		// Tiles per tileset row, which drawTiles uses to turn a tile id into source coordinates.
		tilesetColumns = GameCanvas.getImageWidth(tilesetIndex) / tileWidth;
		int cellCount = mapColumns * mapRows;
		mapPixelWidth = mapColumns * tileWidth;
		mapPixelHeight = mapRows * tileHeight;

		tileData = new short[cellCount];
		for (int index = 0; index < cellCount; index++) {
			// Each value is narrowed to 16 bits; the flags in bits 14 and 15 still test correctly
			// after the short is widened back to int.
			tileData[index] = (short) GameCanvas.readValue(stream);
		}

		levelCols = mapColumns;
		levelRows = mapRows;
		cellWidth = tileWidth;
		cellHeight = tileHeight;
		levelCellCount = levelCols * levelRows;
		// resetScroll also clears focusSprite, so setFocus must be called before render will draw
		// this level.
		resetScroll();
	}

	public static void resetScroll() {
		// Negative when the map is narrower than the view; updateCamera later replaces scrollX so
		// that such a map is centered.
		maxScrollX = (mapColumns * tileWidth) - viewWidth;
		minScrollX = 0;
		maxScrollY = (mapRows * tileHeight) - viewHeight;
		minScrollY = 0;

		scrollX = 0;
		scrollY = 0;
		focusSprite = null;
	}

	public void render(Graphics graphics) {
		targetGraphics = graphics;

		if (focusSprite == null) {
			System.out.println(new StringBuffer().append("error render: level: ").append(GamePlay.stageId).toString());
			return;
		}
		// Works on a copy, so the wrap below can shift scrollX while cell lookups still use a
		// position inside the map.
		renderX = scrollX;
		// these stages scroll endlessly and wrap around horizontally
		if (GamePlay.stageId == 45 || GamePlay.stageId == 2) {
			wrapHorizontal();
			if (renderX < 0) {
				// Brings a negative position back into the map; for example, -20 on a 960 pixel
				// map gives 940.
				renderX = (renderX + mapPixelWidth) % mapPixelWidth;
			}

			// Sprites moved by a wrap are moved back once scrollX has climbed to 240 or more.
			if (scrollX >= 240 && pendingWrap) {
				unwrapEntities();
				pendingWrap = false;
			}
		}
		firstCellX = renderX / tileWidth;
		firstCellY = scrollY / tileHeight;
		lastCellX = (renderX + viewWidth) / tileWidth;
		lastCellY = (scrollY + viewHeight) / tileHeight;

		// redraw only the tile columns and rows that came into view
		if (firstCellX != cachedFirstCellX || lastCellX != cachedLastCellX) {
			// Only one side can be newly exposed on each axis. Moving right draws columns
			// cachedLastCellX+1 to lastCellX, and moving left draws firstCellX to
			// cachedFirstCellX-1.
			if (lastCellX > cachedLastCellX) {
				drawTiles(cachedLastCellX + 1, firstCellY, lastCellX, lastCellY);
			} else if (firstCellX < cachedFirstCellX) {
				drawTiles(firstCellX, firstCellY, cachedFirstCellX - 1, lastCellY);
			}
			// The cache is updated even when neither branch draws, for example when the range only
			// shrinks.
			cachedFirstCellX = firstCellX;
			cachedLastCellX = lastCellX;
		}

		if (firstCellY != cachedFirstCellY || lastCellY != cachedLastCellY) {
			if (lastCellY > cachedLastCellY) {
				// Uses the column range that was just updated, so a diagonal move also fills the
				// corner cells.
				drawTiles(firstCellX, cachedLastCellY + 1, lastCellX, lastCellY);
			} else if (firstCellY < cachedFirstCellY) {
				drawTiles(firstCellX, firstCellY, lastCellX, cachedFirstCellY - 1);
			}
			cachedFirstCellY = firstCellY;
			cachedLastCellY = lastCellY;
		}

		// the tile buffer is used as a ring buffer; draw it in up to four pieces
		tileOffsetX = renderX % (visibleCols * tileWidth);
		tileOffsetY = scrollY % (visibleRows * tileHeight);
		tileEndOffsetX = (renderX + viewWidth) % (visibleCols * tileWidth);
		tileEndOffsetY = (scrollY + viewHeight) % (visibleRows * tileHeight);
		// Take a 288 pixel buffer and a 240 pixel view. At renderX 100 the start is 100 and the
		// end is 52, so the view crosses the buffer edge. It is drawn as 188 pixels from offset
		// 100, followed by 52 pixels from offset 0 placed at screen x 188.
		splitX = tileOffsetX < tileEndOffsetX;
		splitY = tileOffsetY < tileEndOffsetY;
		// When both are true, one piece is enough. splitY alone needs two pieces side by side,
		// splitX alone needs two stacked pieces, and neither needs four quadrants.
		if (!splitX || !splitY) {
			if (splitY) {
				int firstWidth = (visibleCols * tileWidth) - tileOffsetX;
				drawRegion(tileOffsetX, tileOffsetY, firstWidth, viewHeight, 0, 0);
				drawRegion(0, tileOffsetY, tileEndOffsetX, viewHeight, firstWidth, 0);
			} else if (splitX) {
				int firstHeight = (visibleRows * tileHeight) - tileOffsetY;
				drawRegion(tileOffsetX, tileOffsetY, viewWidth, firstHeight, 0, 0);
				drawRegion(tileOffsetX, 0, viewWidth, tileEndOffsetY, 0, firstHeight);
			} else {
				int firstWidth = (visibleCols * tileWidth) - tileOffsetX;
				int firstHeight = (visibleRows * tileHeight) - tileOffsetY;
				drawRegion(tileOffsetX, tileOffsetY, firstWidth, firstHeight, 0, 0);
				drawRegion(0, tileOffsetY, tileEndOffsetX, firstHeight, firstWidth, 0);
				drawRegion(tileOffsetX, 0, firstWidth, tileEndOffsetY, 0, firstHeight);
				drawRegion(0, 0, tileEndOffsetX, tileEndOffsetY, firstWidth, firstHeight);
			}
		} else {
			drawRegion(tileOffsetX, tileOffsetY, viewWidth, viewHeight, 0, 0);
		}
	}

	public static int tileAt(int col, int row) {
		// Returns -1 for cells outside the map; inside, the value is read from the row-major
		// tileData.
		if (row < 0 || row >= mapRows || col < 0 || col >= mapColumns) {
			return -1;
		}
		return tileData[row * mapColumns + col % mapColumns];
	}

	public static void drawTiles(int startCol, int startRow, int endCol, int endRow) {
		// Cells outside the map are skipped, and their buffer slots keep whatever they already
		// held.
		loopRow = startRow;
		while (loopRow <= endRow) {
			if (loopRow >= 0 && loopRow < mapRows) {
				loopCol = startCol;
				while (loopCol <= endCol) {
					if (loopCol >= 0 && loopCol < mapColumns) {
						tileIndex = tileAt(loopCol, loopRow);
						// Ring buffer slot; for example, column 13 with 12 visible columns lands
						// in slot 1, which is destX 24.
						destX = loopCol % visibleCols * tileWidth;
						destY = loopRow % visibleRows * tileHeight;
						tileId = tileIndex & 0x1ff;
						// Id 511, with all nine id bits set, is filled with white instead of being
						// copied from the tileset.
						if (tileId != 511) {
							drawFlags = GameCanvas.getDrawFlags((tileIndex & 0x4000) != 0, (tileIndex & 0x8000) != 0, false);
							// Position in the tileset; for example, id 30 with 10 tiles per row
							// and 24 pixel tiles reads from x 0, y 72.
							srcX = tileId % tilesetColumns * tileWidth;
							srcY = tileId / tilesetColumns * tileHeight;
							if (drawFlags == 0) {
								if (GameCanvas.tilesetImages == null) {
									return;
								}
								GameCanvas.drawTile(destX, destY, tileWidth, tileHeight, srcX, srcY,
										GameCanvas.tilesetImages[tilesetIndex], bufferGraphics, drawFlags);
							} else {
								GameCanvas.drawTile(destX, destY, tileWidth, tileHeight, srcX, srcY,
										GameCanvas.tilesetImages[tilesetIndex], bufferGraphics, drawFlags);
							}
						} else {
							// The clip is set to this cell so the fill touches nothing else in the
							// buffer.
							bufferGraphics.setClip(destX, destY, tileWidth, tileHeight);
							bufferGraphics.setColor(16777215);
							bufferGraphics.fillRect(destX, destY, tileWidth, tileHeight);
						}
					}
					loopCol++;
				}
			}
			loopRow++;
		}
	}

	public void drawRegion(int regionOriginX, int regionOriginY, int regionWidth, int regionHeight, int screenX, int screenY) {
		if (targetGraphics != null) {
			// Clips to the screen rectangle and draws the whole buffer shifted so that buffer
			// point (regionOriginX, regionOriginY) lands on (screenX, screenY).
			targetGraphics.setClip(screenX, screenY, regionWidth, regionHeight);
			targetGraphics.drawImage(bufferImage, screenX - regionOriginX, screenY - regionOriginY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void updateCamera(boolean snap) {
		// Without a focus sprite only the targets are set; scroll, shake and cameraMoved stay as
		// they were.
		if (focusSprite == null) {
			targetX = minScrollX;
			targetY = minScrollY;
		} else {
			if (fixedCamera) {
				focusOffsetX = cameraOffsets[2];
			} else {
				// Modes 0 and 3 use offset 0 or 1, mode 1 uses 3 or 5, and mode 2 uses 6 or 4,
				// taking the second of each pair when the sprite is flipped.
				if (cameraMode == 0 || cameraMode == 3) {
					int offsetIndex = focusSprite.isFlipped() ? 1 : 0;
					focusOffsetX = cameraOffsets[offsetIndex];
				} else if (cameraMode == 1) {
					int offsetIndex = focusSprite.isFlipped() ? 5 : 3;
					focusOffsetX = cameraOffsets[offsetIndex];
				} else if (cameraMode == 2) {
					int offsetIndex = focusSprite.isFlipped() ? 4 : 6;
					focusOffsetX = cameraOffsets[offsetIndex];
				}
			}
			// A sprite at x 500 with a focus offset of 72 gives targetX 428.
			targetX = focusSprite.x - focusOffsetX;
			targetY = focusSprite.y - focusOffsetY;
			lastTargetX = targetX;
			lastTargetY = targetY;
			// With snap, the camera covers a quarter of the horizontal distance (scrollX 300
			// toward 428 moves by 32) and a quarter of the vertical distance, capped at 32 pixels.
			// followStepX is reused for the vertical step, while followStepY keeps the horizontal
			// one.
			if (snap) {
				followStepX = (targetX - scrollX) / 4;
				targetX = scrollX + followStepX;
				followStepY = followStepX;
				if (targetY < scrollY) {
					followStepX = (scrollY - targetY) >> 2;
					followStepX = followStepX > 32 ? 32 : followStepX;
					targetY = scrollY - followStepX;
				} else if (targetY > scrollY) {
					followStepX = (targetY - scrollY) >> 2;
					followStepX = followStepX > 32 ? 32 : followStepX;
					targetY = scrollY + followStepX;
				}
			}
			// Stages 2 and 45 wrap, so they skip horizontal clamping.
			if (GamePlay.stageId != 2 && GamePlay.stageId != 45) {
				if (targetX < minScrollX) {
					targetX = minScrollX;
				} else if (targetX > maxScrollX) {
					targetX = maxScrollX;
				}
			}
			if (targetY < minScrollY) {
				targetY = minScrollY;
			} else if (targetY > maxScrollY) {
				targetY = maxScrollY;
			}
			prevScrollX = scrollX;
			prevScrollY = scrollY;
			// With smoothScroll, scrollX advances by scrollSpeed on every call, whatever the
			// target.
			if (smoothScroll) {
				scrollX += scrollSpeed;
			} else {
				scrollX = targetX;
			}
			if (cameraMode == 3) {
				// Mode 3 drops back to mode 0 only when the focus position is exactly 3 pixels
				// from scrollX.
				if (Math.abs(focusSprite.x - focusOffsetX - scrollX) == 3) {
					cameraMode = 0;
				}
			}
			scrollY = targetY;
			// A map no wider than the view is centered; for example, a 192 pixel map in a 240
			// pixel view gives scrollX -24.
			if (mapPixelWidth <= viewWidth) {
				scrollX = (mapPixelWidth - viewWidth) >> 1;
			}
			// Runs after scrollY is set, so shakeMode can replace it, and the shake offset is then
			// added on top.
			updateShake(0);
			GamePlay.bgY = getNegatedScrollY();
			// Compares with the values saved before this update, shake offset included.
			cameraMoved = prevScrollX != scrollX || prevScrollY != scrollY;
		}
	}

	public static void updateShake(int fixedY) {
		switch (shakeMode) {
			case 0:
				// Mode 0 keeps the followed scrollY unless the map is no taller than the view, in
				// which case it centers the map.
				if (mapPixelHeight <= viewHeight) {
					scrollY = (mapPixelHeight - viewHeight) >> 1;
				}
				break;
			case 1:
				scrollY = 0;
				break;
			case 2:
				scrollY = presetScrollY;
				break;
			case 3:
				scrollY = fixedY;
				break;
		}
		// The shake alternates in sign and shrinks in size: timer 4 with amount 4 gives -4, +3,
		// -2, +1, after which the amount goes back to 4.
		if (shakeTimer != 0) {
			if (shakeTimer % 2 == 0) {
				scrollY -= shakeAmount;
			} else {
				scrollY += shakeAmount;
			}
			if (shakeAmount > 0) {
				shakeAmount--;
			}
			shakeTimer--;
			if (shakeTimer == 0) {
				shakeAmount = 4;
			}
		}
	}

	private static int getNegatedScrollY() {
		// updateCamera stores this as GamePlay.bgY.
		return -scrollY;
	}

	public static void setFocus(Sprite sprite, boolean snap) {
		// Choosing the same sprite again returns early and skips the full redraw.
		if (focusSprite == sprite) {
			return;
		}
		focusSprite = sprite;
		updateCamera(snap);
		if (sprite != null) {
			// Rebuilds the cached cell range from the new scroll, clears the buffer to black and
			// redraws every visible cell, because render only redraws strips that change.
			cachedFirstCellX = scrollX / tileWidth;
		}
		cachedFirstCellY = scrollY / tileHeight;
		cachedLastCellX = (scrollX + viewWidth) / tileWidth;
		cachedLastCellY = (scrollY + viewHeight) / tileHeight;
		clearBuffer();
		drawTiles(cachedFirstCellX, cachedFirstCellY, cachedLastCellX, cachedLastCellY);
	}

	public static void clearBuffer() {
		bufferGraphics.setClip(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
	}

	public static int getTileType(int pixelX, int pixelY) {
		// Overwrites firstCellX, firstCellY and tileIndex, which render and drawTiles also use.
		firstCellX = pixelX / cellWidth;
		firstCellY = pixelY / cellHeight;
		// The column is reduced modulo levelCols, so an x one map width further right reads the
		// same cell; only the flat index is bounds-checked.
		tileIndex = (firstCellY * levelCols + (firstCellX % levelCols));
		if (tileIndex < 0 || tileIndex >= levelCellCount) {
			return -1;
		}
		// Bits 9 to 13 give a type from 0 to 31; for example, a cell value of 0x0A05 gives 5.
		return (tileData[tileIndex] & 0x3e00) >> 9;
	}

	public void wrapHorizontal() {
		// On a 960 pixel map with a 240 pixel view, scrollX 720 becomes -240, and the cell cache
		// and every sprite move by the same map width.
		if (scrollX >= mapPixelWidth - viewWidth) {
			scrollX -= mapPixelWidth;
			cachedFirstCellX -= mapColumns;
			cachedLastCellX -= mapColumns;
			pendingWrap = true;
			wrapEntities();
		}
	}

	public static void wrapEntities() {
		// Flags each sprite so that unwrapEntities knows which ones to move back.
		for (int index = GameCanvas.spriteCount - 1; index >= 0; index--) {
			Sprite sprite = GameCanvas.sprites[index];
			sprite.x -= mapPixelWidth;
			sprite.wrapped = true;
		}
	}

	private void unwrapEntities() {
		for (int index = GameCanvas.spriteCount - 1; index >= 0; index--) {
			Sprite sprite = GameCanvas.sprites[index];
			if (sprite.wrapped) {
				// Types 29 and 55 keep their shifted position, but their flag is still cleared.
				if (sprite.type != 29 && sprite.type != 55) {
					sprite.x += mapPixelWidth;
				}
				sprite.wrapped = false;
			}
		}
	}
}
