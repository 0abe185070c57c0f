/**
 * Mutable integer rectangle used for dirty regions, with in-place union and intersection; the
 * right and bottom edges at x + width and y + height are exclusive.
 */
public class Rect {
	public int x, y, width, height;

	public Rect() {
		this(0, 0, 0, 0);
	}

	public Rect(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	public Rect(Rect rect) {
		copyFrom(rect);
	}

	public void copyFrom(Rect rect) {
		this.x = rect.x;
		this.y = rect.y;
		this.width = rect.width;
		this.height = rect.height;
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Strict comparisons mean that rects which only share an edge do not intersect.
	 */
	public boolean intersects(Rect rect) {
		return ((x < rect.x + rect.width)
			&& (y < rect.y + rect.height)
			&& (x + width > rect.x)
			&& (y + height > rect.y));
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		else if (!(obj instanceof Rect))
			return false;

		Rect rect = (Rect) obj;

		return (x == rect.x) && (y == rect.y) && (width == rect.width) && (height == rect.height);
	}

	/**
	 * Grows this rect to the bounding box of both, even when they do not overlap.
	 */
	public void union(Rect rect) {
		int X1 = x;
		int Y1 = y;
		int X2 = x + width;
		int Y2 = y + height;

		if (rect.x + rect.width > X2) {
			X2 = rect.x + rect.width;
		}
		if (rect.y + rect.height > Y2) {
			Y2 = rect.y + rect.height;
		}

		if (rect.x < X1) {
			X1 = rect.x;
		}
		if (rect.y < Y1) {
			Y1 = rect.y;
		}

		x = X1;
		y = Y1;
		width = X2 - X1;
		height = Y2 - Y1;
	}

	public void intersectWith(Rect rect) {
		intersect(rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * Clips this rect in place: (0,0,10,10) clipped by (5,5,10,10) becomes (5,5,5,5).
	 */
	public void intersect(int X, int Y, int Width, int Height) {
		int X1 = x;
		int Y1 = y;
		int X2 = x + width;
		int Y2 = y + height;

		if (X + Width < X2) {
			X2 = X + Width;
		}
		if (Y + Height < Y2) {
			Y2 = Y + Height;
		}

		if (X > X1) {
			X1 = X;
		}
		if (Y > Y1) {
			Y1 = Y;
		}

		x = X1;
		y = Y1;
		width = X2 - X1;
		height = Y2 - Y1;

		// An empty or inverted result is reset to all zeros, so every empty rect compares equal.
		if ((width <= 0) || (height <= 0)) {
			width = 0;
			height = 0;

			x = 0;
			y = 0;
		}
	}
}
