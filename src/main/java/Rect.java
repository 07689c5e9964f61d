/**
 * A rectangle in pixels: the view in map pixels, the camera limits, or a point (width and height
 * 0).
 */
public final class Rect {
	int x;
	int y;
	int width;
	int height;

	public Rect() {
	}

	public Rect(int x, int y) {
		this(x, y, 0, 0);
	}

	public Rect(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	public final void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void set(int x, int y, int width, int height) {
		set(x, y);
		this.width = width;
		this.height = height;
	}

	/**
	 * The right and bottom edges are inside, so a point rectangle contains its own point.
	 */
	public final boolean contains(int px, int py) {
		return px >= x && px <= x + width && py >= y && py <= y + height;
	}
}
