// Stand-in for the handset maker's UI API (com.nokia.mid.ui), which no registry serves: only the
// members the programs call, with the behaviour they rely on.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Draws 16-bit pixels on a MIDP Graphics. Only format 4444 (ARGB, 4 bits each) and the
 * manipulations 0, 8192 (flip horizontally), 16384 (flip vertically) and 180 (rotate by 180
 * degrees) are drawn; other values draw unflipped.
 */
public class DirectGraphics
{
	final Graphics graphics;
	private static int[] rgb = new int[0];

	DirectGraphics(Graphics g)
	{
		graphics = g;
	}

	/**
	 * Pixel (i, j) of the w x h area is pixels[offset + j * scanlength + i]. Each nibble is
	 * widened to 8 bits (x 17); without transparency every pixel is opaque. Only
	 * the part inside the clip is drawn.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
	{
		// Only the part inside the clip is handed on: the host's drawRGB does not clip.
		int left = Math.max(x, graphics.getClipX());
		int top = Math.max(y, graphics.getClipY());
		int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
		int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
		if (left >= right || top >= bottom) return;
		if (rgb.length < width * height) rgb = new int[width * height];
		boolean flipX = manipulation == 8192 || manipulation == 180;
		boolean flipY = manipulation == 16384 || manipulation == 180;
		int n = 0;
		for (int j = 0; j < height; j++)
		{
			int row = offset + (flipY ? height - 1 - j : j) * scanlength;
			for (int i = 0; i < width; i++)
			{
				int p = pixels[row + (flipX ? width - 1 - i : i)];
				int a = transparency ? ((p >> 12) & 15) * 17 : 255;
				rgb[n++] = a << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
			}
		}
		graphics.drawRGB(rgb, (top - y) * width + left - x, width, left, top, right - left, bottom - top, transparency);
	}
}
