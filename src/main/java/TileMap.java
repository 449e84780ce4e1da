import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The level map: a grid of tile types, drawn through a camera into a viewport.
// A map resource is one byte, the width in tiles, then the rows of tile types, top to bottom.
// Types: 20..63 platforms (drawn), 1..19 other solid tiles (drawn), 99 a hidden item (not drawn).
public final class TileMap {
	/**
	 * Static, so every TileMap shares the loaded levels and the current map.
	 */
	private static final Hashtable levels = new Hashtable();
	private static int tileWidth = 8;
	private static int tileHeight = 8;
	private static byte[] map;
	private static int columns;
	private static int rows;
	private static Image background;
	private static int backgroundStepX = 1;
	private static int backgroundStepY = 1;
	public static int backgroundColor;
	public static int originX;
	public static int originY;
	public static int viewWidth;
	public static int viewHeight;
	public static short cameraX;
	public static short cameraY;

	/**
	 * The tile size is static and applies to every level.
	 */
	public TileMap(int w, int h) {
		tileWidth = w;
		tileHeight = h;
	}

	public void loadLevel(String name) {
		byte[] data = GraphicsUtil.loadBytes(name);
		if (data != null) {
			// A missing resource leaves any earlier entry under that name.
			levels.put(name, data);
		}
	}

	public static void setLevel(String name) {
		map = name == null ? null : (byte[]) levels.get(name); // none yet when a round is left before its first stage loads
		// The first byte is an unsigned width of up to 255. A map of 1 + 20 × 140 bytes of width
		// 20 gives 140 rows; a trailing partial row is ignored.
		columns = map == null ? 0 : map[0] & 255;
		rows = columns == 0 ? 0 : (map.length - 1) / columns;
	}

	// Called before another level loads: the map is let go; the flag tells whether the next is on the same island.
	public static void saveLevel(String name, boolean sameIsland) {
		// hitTile writes into this stored array, so hidden items stay taken until the level is
		// removed here and loaded again.
		levels.remove(name);
	}

	public static int levelWidth() {
		return columns * tileWidth;
	}

	public static int levelHeight() {
		return rows * tileHeight;
	}

	public static void setViewport(int x, int y, int w, int h) {
		originX = x;
		originY = y;
		viewWidth = w;
		viewHeight = h;
	}

	public static int scrollX(int x) {
		// The camera stays within 0..levelWidth - viewWidth. A level narrower than the view keeps
		// it at 0.
		cameraX = (short) Math.max(0, Math.min(x, levelWidth() - viewWidth));
		return cameraX;
	}

	public static int scrollY(int y) {
		cameraY = (short) Math.max(0, Math.min(y, levelHeight() - viewHeight));
		return cameraY;
	}

	// The background image repeats behind the tiles, moving a/b times slower than the camera.
	public static void setBackground(Image img, int a, int b) {
		background = img;
		// At least 1, so the divisions in draw never divide by zero.
		backgroundStepX = Math.max(1, a);
		backgroundStepY = Math.max(1, b);
	}

	private static int tileAt(int column, int row) {
		if (map == null || column < 0 || column >= columns || row < 0 || row >= rows) {
			return 0;
		}
		return map[1 + row * columns + column] & 255;
	}

	public static void draw(Graphics g) {
		// The clip stays set after draw returns.
		g.setClip(originX, originY, viewWidth, viewHeight);
		g.setColor(backgroundColor);
		g.fillRect(originX, originY, viewWidth, viewHeight);
		if (background != null) {
			int w = background.getWidth();
			int h = background.getHeight();
			// Offset within one copy of the image, so drawing starts at or left of the viewport.
			// Camera 300, step 2, width 64 gives 150 % 64 = 22, so the start is originX - 22.
			int startX = originX - cameraX / backgroundStepX % w;
			int startY = originY - cameraY / backgroundStepY % h;
			for (int by = startY; by < originY + viewHeight; by += h) {
				for (int bx = startX; bx < originX + viewWidth; bx += w) {
					g.drawImage(background, bx, by, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		int firstColumn = cameraX / tileWidth;
		int firstRow = cameraY / tileHeight;
		for (int row = firstRow; row * tileHeight < cameraY + viewHeight; row++) {
			for (int column = firstColumn; column * tileWidth < cameraX + viewWidth; column++) {
				int type = tileAt(column, row);
				// 0 is empty and 99 is at least 64, so neither is drawn.
				if (type > 0 && type < 64) {
					g.setColor(type >= 20 ? 0x8a4b12 : 0x606060);
					g.fillRect(originX + column * tileWidth - cameraX, originY + row * tileHeight - cameraY,
							tileWidth, tileHeight);
				}
			}
		}
	}

	// Counts the tiles of type lo..hi that the rectangle touches, top row first; fills the collision map when given.
	public static int scan(CollisionMap found, int x, int y, int w, int h, int lo, int hi) {
		int count = 0;
		// The last row and column are inclusive of y + h - 1. A rectangle at x 8 that is 16 wide
		// covers columns 1 and 2 with 8-pixel tiles.
		for (int row = floorDiv(y, tileHeight); row <= floorDiv(y + h - 1, tileHeight); row++) {
			for (int column = floorDiv(x, tileWidth); column <= floorDiv(x + w - 1, tileWidth); column++) {
				int type = tileAt(column, row);
				if (type >= lo && type <= hi) {
					if (found != null) {
						// Once the arrays are full, scanning stops and the count equals their
						// length, so tiles beyond are not counted.
						if (count == found.xs.length) {
							return count;
						}
						found.xs[count] = column * tileWidth;
						found.ys[count] = row * tileHeight;
						found.types[count] = type;
					}
					count++;
				}
			}
		}
		return count;
	}

	private static int floorDiv(int a, int b) {
		// Rounds down for negatives: -1 and 8 give (-1 - 8 + 1) / 8 = -1, so space left of or
		// above the map reads as empty rather than as column or row 0.
		return a >= 0 ? a / b : (a - b + 1) / b;
	}

	// A hidden item tile gives its item once.
	public static void hitTile(int x, int y) {
		int column = x / tileWidth;
		int row = y / tileHeight;
		if (tileAt(column, row) == 99) {
			// Changes the stored level data in place.
			map[1 + row * columns + column] = 0;
		}
	}
}
