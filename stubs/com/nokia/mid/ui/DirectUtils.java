package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone's own DirectUtils (no registry serves Nokia's UI API): its DirectGraphics
 * draws on the MIDP Graphics it wraps.
 */
public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void setARGBColor(int argbColor) {
				// MIDP setColor drops the alpha byte; Nokia's DirectGraphics keeps it.
				g.setColor(argbColor);
			}

			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				int[] rgb = new int[width * height];
				for (int j = 0; j < height; j++) {
					for (int i = 0; i < width; i++) {
						int p = pixels[offset + j * scanlength + i];
						// Each 4-bit channel n becomes the 8-bit n * 17, so 0xF gives 0xFF.
						int argb = 0;
						for (int shift = 0; shift < 16; shift += 4) {
							argb |= ((p >> shift) & 0xF) * 17 << (shift * 2);
						}
						rgb[j * width + i] = transparency ? argb : argb | 0xFF000000;
					}
				}
				g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
			}
		};
	}
}
