// The tiles that one TileMap scan found: their corners in pixels and their types.
public final class CollisionMap {
	public final int[] xs;
	public final int[] ys;
	public final int[] types;

	public CollisionMap(int size) {
		xs = new int[size];
		ys = new int[size];
		types = new int[size];
	}
}
