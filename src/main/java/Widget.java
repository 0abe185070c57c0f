/*
 * Base for drawable items: holds position, size, an image or glyph sprite and an optional clip,
 * and keeps a pending dirty region for a redraw pass. Mutators call markDirty before and after a
 * change so both old and new bounds end up in the region, and consumePending hands that region to
 * the caller and resets it. Drawing prefers the image over the sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget {

	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public Image image = null;
	public GlyphImage sprite = null;
	public Rect clip = null;

	public boolean visible = true;
	public boolean enabled = true;
	public boolean changed = false;

	private boolean hasPending = false;
	private Rect pendingRegion = new Rect();

	/**
	 * getBounds fills and returns this one object, so each call overwrites what the previous one
	 * returned.
	 */
	public Rect dirtyRect = new Rect();

	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}
	
	public int getWidth() {
		return width;
	}

	public void setEnabled(boolean b) {

		// markDirty returns early while disabled, so enabling marks only the new bounds and
		// disabling only the old ones.
		if (b != enabled) {
			markDirty();
			enabled = b;
			markDirty();
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setPosition(int nx, int ny) {
		markDirty();
		x = nx;
		y = ny;
		markDirty();
	}

	public void onChanged() {
	}

	/**
	 * Position is not copied; a null clip leaves the target's clip as it was, and a set clip is
	 * copied into a new Rect.
	 */
	public void copyTo(Widget widget) {
		widget.visible = visible;
		widget.enabled = enabled;
		widget.width = width;
		widget.height = height;
		widget.image = image;
		widget.sprite = sprite;
		if (clip != null)
			widget.clip = new Rect(clip);
	}

	public void paint(Graphics graphics) {

		if (null == image && null == sprite || !visible)
			return;

		if (clip != null) {
			int x0 = graphics.getClipX();
			int y0 = graphics.getClipY();
			int cw = graphics.getClipWidth();
			int ch = graphics.getClipHeight();
			graphics.clipRect(clip.x, clip.y, clip.width, clip.height);
			if (image != null)
				graphics.drawImage(image, x, y,
						Graphics.LEFT | Graphics.TOP);
			else
				sprite.draw(graphics, x, y);
			graphics.setClip(x0, y0, cw, ch);
		} else {
			if (image != null)
				graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
			else
				sprite.draw(graphics, x, y);
		}
	}

	public boolean consumePending(int updateType, Rect region) {
		
		// visible follows enabled only here, so a disabled widget keeps painting until the next
		// pass consumes it.
		visible = enabled;
		
		if (hasPending) {
			hasPending = false;
			mergeRect(region, pendingRegion);
			pendingRegion.setBounds(0, 0, 0, 0);
			return true;
		} else {
			return false;
		}
	}

	public Rect getBounds() {
		// A width or height of -1 gives an empty box at x, y, which markDirty then ignores.
		if (width == -1 || height == -1) {
			dirtyRect.setBounds(x, y, 0, 0);
		} else {
			dirtyRect.setBounds(x, y, width, height);
			if (clip != null)
				dirtyRect.intersectWith(clip);
		}
		return dirtyRect;
	}

	public void mergeRect(Rect target, Rect source) {
		// An empty target takes the source as is; otherwise the source is unioned in only when it
		// has some extent.
		if ((target.width == 0) || (target.height == 0))
			target.setBounds(source.x, source.y, source.width, source.height);
		else if (source.width > 0 || source.height > 0)
			target.union(source);
	}

	public void markDirty() {
		if (!enabled)
			return;
		
		Rect bounds = getBounds();
		if (bounds.width <= 0)
			return;
		
		addDirty(bounds);
	}

	public void addDirty(Rect region) {
		// An empty pending region is replaced outright rather than merged.
		if (pendingRegion.width == 0)
			pendingRegion.copyFrom(region);
		else
			mergeRect(pendingRegion, region);
		hasPending = true;
	}

	public void setImage(Image img) {
		markDirty();
		image = img;
		if (null != image) {
			width = image.getWidth();
			height = image.getHeight();
		}
		markDirty();
	}

	public void setSprite(GlyphImage sp) {
		markDirty();
		sprite = sp;
		if (null != sprite) {
			width = sprite.width;
			height = sprite.height;
		}
		markDirty();
	}

	public void clearContent() {
		// Unlike setImage and setSprite, these setters change neither size nor dirty state.
		image = null;
		sprite = null;
	}
	
	public void assignImage(Image img) {
		image = img;
	}

	public void assignSprite(GlyphImage spr) {
		sprite = spr;
	}
}
