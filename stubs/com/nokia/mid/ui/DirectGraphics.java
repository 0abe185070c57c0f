package com.nokia.mid.ui;

/**
 * Stand-in for the phone's own DirectGraphics (no registry serves Nokia's UI API), with the members
 * the game calls; DirectUtils hands out the implementation.
 */
public interface DirectGraphics {

	/** 16-bit pixels, 4 bits each of alpha, red, green and blue. */
	int TYPE_USHORT_4444_ARGB = 4444;

	void setARGBColor(int argbColor);

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}
