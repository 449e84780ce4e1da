import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A sprite: frames cut from an image, a frame sequence, a hit box and children drawn relative to it.
// With tiles set it stands in world coordinates and is drawn through the TileMap's camera.
public final class Actor {
	public short x;
	public short y;
	public int width;
	public int height;
	public Image image;
	public TileMap tiles;
	public byte frame;
	public int frameCount;
	public int hitX;
	public int hitWidth;
	private int hitY;
	private int hitHeight;
	private int regionX;
	private int regionY;
	private byte[] sequence;
	private final Vector children = new Vector();

	// Frames run left to right from x,y and go on at x = 0 one frame lower at the image's right edge.
	public void setImage(Image img, int x, int y, int w, int h, int frames) {
		image = img;
		regionX = x;
		regionY = y;
		width = w;
		height = h;
		sequence = new byte[frames];
		for (int i = 0; i < frames; i++) {
			sequence[i] = (byte) i;
		}
		frameCount = frames;
		frame = 0;
		setBounds(0, 0, w, h);
	}

	public void setFrames(byte[] seq) {
		sequence = seq;
		frameCount = seq.length;
		frame = 0;
	}

	public void setFrame(int i) {
		frame = (byte) i;
	}

	public void animate() {
		if (++frame >= frameCount) {
			frame = 0;
		}
	}

	public void setBounds(int hx, int hy, int hw, int hh) {
		hitX = hx;
		hitY = hy;
		hitWidth = hw;
		hitHeight = hh;
	}

	public void setPosition(int px, int py) {
		x = (short) px;
		y = (short) py;
	}

	public void draw(Graphics g) {
		if (image == null) {
			return;
		}
		int sx = x;
		int sy = y;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (tiles != null) {
			sx += TileMap.originX - TileMap.cameraX;
			sy += TileMap.originY - TileMap.cameraY;
			g.clipRect(TileMap.originX, TileMap.originY, TileMap.viewWidth, TileMap.viewHeight);
		}
		drawAt(g, sx, sy);
		for (int i = 0; i < children.size(); i++) {
			Actor child = (Actor) children.elementAt(i);
			if (child.image != null) {
				child.drawAt(g, sx + child.x, sy + child.y);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private void drawAt(Graphics g, int sx, int sy) {
		int fx = regionX;
		int fy = regionY;
		for (int i = sequence[frame % frameCount]; i > 0; i--) {
			if ((fx += width) + width > image.getWidth()) {
				fx = 0;
				fy += height;
			}
		}
		if (fy + height <= image.getHeight()) {
			g.drawRegion(image, fx, fy, width, height, Sprite.TRANS_NONE, sx, sy, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void addChild(Actor child) {
		children.addElement(child);
	}

	public void removeChild(Actor child) {
		children.removeElement(child);
	}

	public void deactivate() {
		image = null;
		tiles = null;
		children.removeAllElements();
	}

	public boolean isAlive() {
		return image != null;
	}

	public boolean collidesWith(Actor other) {
		return image != null && other.image != null && x + hitX < other.x + other.hitX + other.hitWidth
				&& other.x + other.hitX < x + hitX + hitWidth && y + hitY < other.y + other.hitY + other.hitHeight
				&& other.y + other.hitY < y + hitY + hitHeight;
	}

	// Counts the map tiles of type lo..hi under the hit box; fills the collision map when given.
	public int probe(CollisionMap found, int lo, int hi) {
		return TileMap.scan(found, x + hitX, y + hitY, hitWidth, hitHeight, lo, hi);
	}
}
