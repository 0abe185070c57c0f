/*
 * Draws an integer as a row of glyphs cut from one image strip, in plain, grouped, cents or
 * hours-minutes-seconds form chosen by the mode. setImage divides the strip into equal cells,
 * setValue stores the number and recomputes its width, and paint walks the digits from least
 * significant, right to left, placing separators as it goes. Widths are kept in half-cell units in
 * textWidth, which getDigitsWidth turns into pixels and getBounds uses for the dirty area under
 * the chosen alignment.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NumberText extends AnimatedSprite {

	private int value;
	private int textWidth;
	private int minDigits;
	private int align = 0;
	private int spacing;

	private boolean centsMode;
	private boolean plainStyle;
	private boolean timeMode;
	
	public NumberText() {
		this(0);
	}
	
	public NumberText(int mode) {
		// Mode 1 is plain digits, 2 cents, 3 time; any other value, such as 0, gives grouped
		// digits with a sign.
		centsMode = mode == 2;
		plainStyle = mode == 1;
		timeMode = mode == 3;
	}

	public NumberText(boolean cents, boolean plain) {
		centsMode = cents;
		plainStyle = plain;
		timeMode = false;
	}
	
	public void copyTo(NumberText nt) {
		super.copyTo(nt);
		nt.align = align;
		nt.minDigits = minDigits;
		nt.spacing = spacing;
		nt.textWidth = textWidth;
		nt.value = value;
		nt.plainStyle = plainStyle;
		nt.centsMode = centsMode;
		nt.timeMode = timeMode;
	}

	public Widget copy() {
		// This constructor never sets time mode, but copyTo then copies timeMode across.
		NumberText nt = new NumberText(centsMode, plainStyle);
		copyTo(nt);
		return nt;
	}
	
	public void setAlign(int a) {
		align = a;
	}

	public void setImage(Image img) {
		super.setImage(img);
		// The strip holds 10 cells in plain style and 15 otherwise, the five extra cells before
		// the digits holding non-digit glyphs; width becomes one cell.
		if (null != image) 
			width = width / (plainStyle ? 10 : 15);
	}
	
	public void setMinDigits(int digits) {
		minDigits = digits;
	}

	public void setValue(int v) {
		markDirty();
		
		// time mode stores seconds as decimal hhmmss digits
		if (timeMode) {
			// Example: 3725 seconds becomes 10000, then 10200, then 10205, which paint shows as
			// pairs for hours, minutes and seconds.
			int acc = 0;
			if (v >= 3600) {
				acc = (v / 3600) * 10000;
				v %= 3600;
			}
			if (v >= 60) {
				acc += (v / 60) * 100;
				v %= 60;
			}
			v = acc + v;
		}
		
		value = v;
		updateWidth();

		markDirty();
	}
	
	public int getValue() {
		if (!timeMode) {
			return value;
		} else {
			// Reverses setValue: 10205 gives 3600 + 120 + 5 = 3725.
			int v = value, acc = 0;
			if (v >= 10000) {
				acc += (v / 10000) * (60 * 60);
				v %= 10000;
			}
			if (v >= 100) {
				acc += (v / 100) * 60;
				v %= 100;
			}
			acc += v;
			return acc;
		}
	}
	
	public int getDigitsWidth() {
		// textWidth counts half cells, rounded up here; each glyph after the first is pulled back
		// by spacing, which the second term removes.
		int w = (width * textWidth + 1) / 2;
		int separators = spacing * (textWidth - 2) / 2;
		if (separators > 0)
			w -= separators;
		return w;
	}
	
	public Rect getBounds() {
		
		int w = getDigitsWidth();
		int xx;
		
		// Align 1 centres on x, 2 ends at x and 0 starts at x. Example: w 20 with align 1 starts
		// at x - 10.
		if (align == 1) {
			xx = x + w / 2 - w;
			dirtyRect.setBounds(xx, y, w, height);
		} else if (align == 2) {
			xx = x - w;
			dirtyRect.setBounds(xx, y, w, height);
		} else if (align == 0) {
			xx = x;
			dirtyRect.setBounds(xx, y, w, height);
		}
			
		return dirtyRect;
	}

	
	private void updateWidth() {
		
		textWidth = 2;
	
		// Starts at one digit (2 half cells), even for 0, and adds 2 per further digit. Example:
		// 1234567 gives 14, and the grouped style below adds 12/6 = 2 half cells for two
		// half-width separators, 16 in all.
		int digits = value > 0 ? value / 10 : -value / 10;
		while (digits > 0) {
			digits /= 10;
			textWidth += 2;
		}
		if (textWidth < minDigits * 2)
			textWidth = minDigits * 2;
		
		if (centsMode) {
			
			textWidth += (textWidth-6)/6;
			textWidth += 2;
			
			if (value % 100 != 0) {
				textWidth++;
				if (value < 10)
					textWidth += 2;
			} else if (value != 0) {
				textWidth-=4;
			}
			
		} else if (timeMode) {
			// Each hours-minutes or minutes-seconds boundary that paint will draw adds one full
			// separator cell.
			if (value >= 10000 || minDigits >= 5)
				textWidth += 2;
			if (value >= 100 || minDigits >= 3)
				textWidth += 2;
		} else {
			if (!plainStyle)
				textWidth += (textWidth-2)/6;
		}
			
		if (value < 0 && !plainStyle) 
			textWidth += 2;

	}
	
	
	public void paint(Graphics g) {
		
		if (null == image || !visible)
			return;
		
		int xx;
		int val = value > 0 ? value : -value;		
		
		// xx starts at the right edge of the number for each alignment, and each glyph is drawn
		// just left of it.
		switch (align) {
			case 0:
				xx = x + getDigitsWidth();
				break;
			case 1:
				xx = x + getDigitsWidth() / 2;
				break;
			case 2:
				xx = x;
				break;
			default: 
				return;
		}
		
		int digitsOffset = 5;
		int digits = 0;
		
		// Whole amounts in cents mode drop the two zero digits; digits = 3 also skips the decimal
		// mark.
		if (centsMode && val >= 100 && val % 100 == 0) {
			val /= 100;
			digits = 3;
		}
		
		// The loop goes on while digits remain, until both cent digits exist for a positive cents
		// value, or until minDigits is reached; 5 in cents mode draws 5, then 0, then the mark.
		do {
			int digit = val % 10;
			val /= 10;
			
			xx -= width;
			drawDigit(g, xx, y, digit + (plainStyle ? 0 : digitsOffset), false);
			xx += spacing;
			
			// In cents mode the second digit is followed by a half-width mark from cell 4; digits
			// jumps to 3 so this happens only once.
			if (++digits == 2 && centsMode) {
				xx -= width / 2;
				drawDigit(g, xx, y, digitsOffset - 1, true);
				digits = 3;
				xx += spacing / 2;
			} else if (timeMode) {
				// Time mode puts a full-width cell 0 after every second digit when more digits are
				// to come.
				if (digits % 2 == 0 && (val > 0 || digits < minDigits)) {
					xx -= width;
					drawDigit(g, xx, y, 0, false);
					xx += spacing;
				}
			} else {
				if (digits % 3 == 0 && (val > 0 || digits < minDigits) && !plainStyle) {
					xx -= width / 2;
					drawDigit(g, xx, y, digitsOffset - 2, true); //thousands separator
					xx += spacing / 2;
				}
			}
		} while (val > 0 || (centsMode && digits < 3 && value > 0) || digits < minDigits);
		
		if (centsMode) {
			xx -= width;
			drawDigit(g, xx, y, digitsOffset - 3, false);
			xx += spacing;
		}
		
		if (value < 0 && !plainStyle) {
			xx -= width;
			drawDigit(g, xx, y, digitsOffset - 4, false); //minus
			xx += spacing;
		}
	}

	
	private void drawDigit(Graphics g, int x, int y, int number, boolean semiWidth) {
		// The current clip is saved and restored so each glyph can be clipped to its own cell;
		// drawing the image at x - width * number brings cell number under x.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, semiWidth ? width / 2 : width, height);
		if (clip != null)
			g.clipRect(clip.x, clip.y, clip.width, clip.height);
		g.drawImage(image, x - width * number, y, Graphics.LEFT | Graphics.TOP);
		g.setClip(cx, cy, cw, ch);
	}
	
}
