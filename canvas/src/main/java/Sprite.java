import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameCanvas's sprite: the pack's sprite format (frame sizes, parts, frames, keyframes, animations,
 * 0x4444 palettes, 0x27F1 run-length pixels). A frame is drawn from its cached image of the current
 * palette when cacheFrame made one, else decoded through pixelBuffer on each draw. The font sprite
 * (frame 0 holds one part per glyph) draws strings through charMap, the character map.
 */
public final class Sprite
{
	public final void load(byte[] data, int offset)
	{
		try
		{
			if (data == null) return;

			offset += 2;
			offset += 4;

			short numFrameSizes = GameCanvas.readShort(data, offset);
			offset += 2;
			if (numFrameSizes > 0)
			{
				frameSizes = new byte[numFrameSizes << 1];
				System.arraycopy(data, offset, frameSizes, 0, frameSizes.length);
				offset += frameSizes.length;
			}

			short numParts = GameCanvas.readShort(data, offset);
			offset += 2;
			if (numParts > 0)
			{
				partData = new byte[numParts << 2];
				System.arraycopy(data, offset, partData, 0, partData.length);
				offset += partData.length;
			}

			short numAnims = GameCanvas.readShort(data, offset);
			offset += 2;
			if (numAnims > 0)
			{
				partCounts = new byte[numAnims];
				partStart = new short[numAnims];
				for (int i = 0; i < numAnims; i++)
				{
					partCounts[i] = data[offset++];
					offset++;
					partStart[i] = GameCanvas.readShort(data, offset);
					offset += 2;
				}

				partPositions = new byte[numAnims << 2];
				for (int i = 0; i < partPositions.length; i++) partPositions[i] = data[offset++];
			}

			short numAnimations = GameCanvas.readShort(data, offset);
			offset += 2;
			if (numAnimations > 0)
			{
				keyframes = new byte[numAnimations * 5];
				System.arraycopy(data, offset, keyframes, 0, keyframes.length);
				offset += keyframes.length;
			}

			short numFlags = GameCanvas.readShort(data, offset);
			offset += 2;
			if (numFlags > 0)
			{
				keyframeCounts = new byte[numFlags];
				frameStart = new short[numFlags];
				for (int i = 0; i < numFlags; i++)
				{
					keyframeCounts[i] = data[offset++];
					if (keyframeCounts[i] != 0)
					{
						frameStart[i] = GameCanvas.readShort(data, offset);
						offset += 2;
					}
				}
			}

			if (numFrameSizes <= 0) return;

			outputFormat = GameCanvas.readShort(data, offset);
			offset += 2;
			paletteCount = data[offset++] & 255;

			int entriesPerPalette = data[offset++] & 255;
			palettes = new short[8][];
			for (int i = 0; i < paletteCount; i++)
			{
				palettes[i] = new short[entriesPerPalette];
				for (int j = 0; j < entriesPerPalette; j++)
				{
					palettes[i][j] = GameCanvas.readShort(data, offset);
					offset += 2;
				}
			}

			compression = GameCanvas.readShort(data, offset);
			offset += 2;

			offsets = new short[numFrameSizes];
			int pixelDataSize = 0;
			int tempPos = offset;
			for (int j = 0; j < numFrameSizes; j++)
			{
				int size = GameCanvas.readShort(data, tempPos);
				tempPos += 2;
				offsets[j] = (short) pixelDataSize;
				tempPos += size;
				pixelDataSize += size;
			}

			rawData = new byte[pixelDataSize];
			for (int j = 0; j < numFrameSizes; j++)
			{
				int size = GameCanvas.readShort(data, offset);
				offset += 2;
				System.arraycopy(data, offset, rawData, offsets[j] & 65535, size);
				offset += size;
			}

			frameRemaps = new int[8][];
			frameRemapIndex = -1;
		}
		catch (Exception e) {}
	}

	/** Entry 0 counts the frame images built since start-up; GameCanvas resets it there. */
	public static int[] counters = new int[1];
	public static int[] pixelBuffer = new int[4096];
	/** The font's character map (/d1 entry 3): the glyph part of each character code. */
	public static byte[] charMap;

	public short outputFormat = 0;
	public short compression;
	/** Number of palettes; cacheFrame builds images per palette. */
	public int paletteCount;

	public byte[] rawData;
	public short[] offsets;
	public byte[] frameSizes;
	public byte[] partData;
	public byte[] partPositions;
	public byte[] partCounts;
	public short[] partStart;
	public byte[] keyframes;
	public short[] frameStart;
	public byte[] keyframeCounts;

	/** The palettes, 0x4444 entries. */
	public short[][] palettes;
	public int[][] frameRemaps;
	public int frameRemapIndex;
	public Image[][] images;
	public boolean hasAlpha;

	private int lineSpacing;

	public int palette;
	public static int textStart = -1;
	public static int textEnd = -1;
	public static int textWidth;
	public static int textHeight;

	public static int[] lineEnds = new int[20];

	/** Decodes module index in the current palette into pixelBuffer; false without pixel data. */
	private boolean fillPixels(int index)
	{
		if (rawData == null || offsets == null || palettes == null || palettes[palette] == null) return false;
		int width = frameSizes[index << 1] & 0xFF;
		int height = frameSizes[(index << 1) + 1] & 0xFF;
		int size = width * height;
		if (pixelBuffer.length < size) pixelBuffer = new int[size];
		int[] argb = new int[palettes[palette].length];
		for (int i = 0; i < argb.length; i++)
		{
			int c = palettes[palette][i];
			argb[i] = (c & 0xF000) << 16 | (c & 0xF000) << 12 | (c & 0x0F00) << 12 | (c & 0x0F00) << 8
					| (c & 0x00F0) << 8 | (c & 0x00F0) << 4 | (c & 0x000F) << 4 | (c & 0x000F);
		}
		hasAlpha = false;
		byte[] archive = rawData;
		int pos = offsets[index] & 65535;
		int out = 0;
		while (out < size)
		{
			int count = archive[pos++] & 255;
			int color;
			if (count > 127)
			{
				color = argb[archive[pos++] & 255];
				count -= 128;
				while (count-- > 0 && out < size)
				{
					pixelBuffer[out++] = color;
				}
			}
			else
			{
				color = argb[count];
				pixelBuffer[out++] = color;
			}
			if ((color & 0xFF000000) != 0xFF000000)
			{
				hasAlpha = true;
			}
		}
		return true;
	}

	public final Image createFrameImage(int index)
	{
		int width = frameSizes[index << 1] & 0xFF;
		int height = frameSizes[(index << 1) + 1] & 0xFF;
		if (width <= 0 || height <= 0 || !fillPixels(index)) return null;
		counters[0]++;
		return Image.createRGBImage(pixelBuffer, width, height, hasAlpha);
	}

	/** Builds the images of modules from..to (-1 the last) in palette dst, or copies them from palette src. */
	public final void cacheFrame(int dst, int from, int to, int src)
	{
		if (frameSizes == null) return;

		if (to == -1) to = (frameSizes.length >> 1) - 1;

		if (images == null) images = new Image[paletteCount][];
		if (images[dst] == null) images[dst] = new Image[frameSizes.length >> 1];

		if (src >= 0)
		{
			for (int i = from; i <= to; i++)
			{
				images[dst][i] = images[src][i];
			}
		}
		else
		{
			int pal = palette;
			palette = dst;
			for (int i = from; i <= to; i++)
			{
				images[dst][i] = createFrameImage(i);
			}
			palette = pal;
		}
	}

	/** Pairs (from, to) of s16 remap module from to module to in remap table index. */
	public final void setFrameData(int index, byte[] data)
	{
		if (frameRemaps[index] == null)
		{
			int numFrames = frameSizes.length >> 1;
			frameRemaps[index] = new int[numFrames];
			for (int i = 0; i < numFrames; i++)
			{
				frameRemaps[index][i] = i;
			}
		}

		if (data == null) return;

		for (int pos = 0; pos + 3 < data.length; pos += 4)
		{
			frameRemaps[index][GameCanvas.readShort(data, pos)] = GameCanvas.readShort(data, pos + 2);
		}
	}

	/** Frames the keyframe of an animation lasts. */
	public final int getKeyframeDuration(int animationID, int keyframeIndex)
	{
		return keyframes[(frameStart[animationID] + keyframeIndex) * 5 + 1] & 0xFF;
	}

	/** Number of keyframes of an animation. */
	public final int getKeyframeCount(int index)
	{
		return keyframeCounts[index] & 0xFF;
	}

	/** The box of a keyframe at (x, y) in 8.8: left, top, right, bottom; flags bit 0 mirrors it. */
	public final void fillKeyframe(int[] output, int animationID, int keyframeIndex, int x, int y, int flags)
	{
		int keyframeOffset = (frameStart[animationID] + keyframeIndex) * 5;
		int frame = keyframes[keyframeOffset] & 0xFF;
		frame |= (keyframes[keyframeOffset + 4] & 0xC0) << 2;
		int partIndex = frame << 2;
		int x1 = partPositions[partIndex++];
		int y1 = partPositions[partIndex++];
		int width = partPositions[partIndex++] & 255;
		int height = partPositions[partIndex] & 255;
		int ox = (flags & 1) != 0 ? -(x1 + width) : x1;
		output[0] = x + (ox << 8);
		output[1] = y + (y1 << 8);
		output[2] = output[0] + (width << 8);
		output[3] = output[1] + (height << 8);
	}

	public final void drawSubFrame(Graphics g, int animationID, int keyframeIndex, int x, int y, int flags, int offsetX, int offsetY)
	{
		int keyframeOffset = (frameStart[animationID] + keyframeIndex) * 5;
		int frame = keyframes[keyframeOffset] & 0xFF;
		frame |= (keyframes[keyframeOffset + 4] & 0xC0) << 2;

		if ((flags & 0x20) != 0)
		{
			offsetX += (flags & 1) != 0 ? keyframes[keyframeOffset + 2] : -keyframes[keyframeOffset + 2];
			offsetY += (flags & 2) != 0 ? keyframes[keyframeOffset + 3] : -keyframes[keyframeOffset + 3];
		}

		int transform = flags ^ (keyframes[keyframeOffset + 4] & 0x0F);
		drawFrame(g, frame, x - offsetX, y - offsetY, transform, offsetX, offsetY);
	}

	public final void drawFrame(Graphics g, int frameIndex, int x, int y, int flags, int offsetX, int offsetY)
	{
		int numParts = partCounts[frameIndex] & 0xFF;
		for (int i = 0; i < numParts; i++)
		{
			drawPart(g, frameIndex, i, x, y, flags, offsetX, offsetY);
		}
	}

	private void drawPart(Graphics g, int frameIndex, int partID, int x, int y, int flags, int offsetX, int offsetY)
	{
		int partOffset = (partStart[frameIndex] + partID) << 2;
		int partFlags = partData[partOffset + 3] & 0xFF;
		int frame = partData[partOffset + 0] & 0xFF;
		frame |= (partFlags & 0xC0) << 2;

		int ox = (flags & 1) != 0 ? (x - partData[partOffset + 1]) : (x + partData[partOffset + 1]);
		int oy = (flags & 2) != 0 ? (y - partData[partOffset + 2]) : (y + partData[partOffset + 2]);

		int transform = flags ^ (partFlags & 0x0F);
		if ((partFlags & 0x10) != 0)
		{
			drawFrame(g, frame, ox, oy, transform, offsetX, offsetY);
			return;
		}
		if ((flags & 1) != 0)
		{
			ox -= frameSizes[(frame << 1)] & 0xFF;
		}
		if ((flags & 2) != 0)
		{
			oy -= frameSizes[(frame << 1) + 1] & 0xFF;
		}
		drawFrameImage(g, frame, ox, oy, transform);
	}

	/** Draws module index with its top-left at (x, y); transform bit 0 mirrors it, bit 1 flips it. */
	public final void drawFrameImage(Graphics g, int index, int x, int y, int transform)
	{
		if (frameRemapIndex >= 0)
		{
			index = frameRemaps[frameRemapIndex][index];
		}

		int width = frameSizes[index << 1] & 0xFF;
		int height = frameSizes[(index << 1) + 1] & 0xFF;
		if (width <= 0 || height <= 0) return;

		// MIDP region transforms: 2 mirror, 1 mirrored 180 degrees (a vertical flip), 3 both.
		int region = ((transform & 1) != 0 ? 2 : 0) ^ ((transform & 2) != 0 ? 1 : 0);
		Image image = null;
		if (images != null && palette < images.length && images[palette] != null)
		{
			image = images[palette][index];
		}
		if (image != null)
		{
			g.drawRegion(image, 0, 0, width, height, region, x, y, Graphics.TOP | Graphics.LEFT);
		}
		else if (fillPixels(index))
		{
			// An image rather than drawRGB: MicroEmulator's drawRGB does not clip at the screen's edge.
			image = Image.createRGBImage(pixelBuffer, width, height, hasAlpha);
			g.drawRegion(image, 0, 0, width, height, region, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Font: the half of the glyph height that separates lines. */
	public final void prepare()
	{
		lineSpacing = (frameSizes[1] & 0xFF) >> 1;
	}

	private int glyph(char c)
	{
		int frame = charMap[c & 0xFF] & 0xFF;
		if (frame >= (partCounts[0] & 0xFF) || ((partData[frame << 2] & 0xFF) << 1) >= frameSizes.length) frame = 0;
		return frame;
	}

	private int advance(int frame)
	{
		return (frameSizes[(partData[frame << 2] & 0xFF) << 1] & 0xFF) - partData[(frame << 2) + 1] + partData[1];
	}

	private void measureText(String text)
	{
		textWidth = 0;
		textHeight = frameSizes[1] & 0xFF;
		int w = 0;
		int ts = textStart >= 0 ? textStart : 0;
		int te = textEnd >= 0 ? textEnd : text.length();
		for (int i = ts; i < te; i++)
		{
			char c = text.charAt(i);
			if (c == ' ')
			{
				w += (frameSizes[0] & 0xFF) + partData[1];
			}
			else if (c == '\n')
			{
				textWidth = Math.max(textWidth, w);
				w = 0;
				textHeight += lineSpacing + (frameSizes[1] & 0xFF);
			}
			else if (c == '\u0001')
			{
				i++;
			}
			else if (c >= ' ')
			{
				w += advance(glyph(c));
			}
		}
		textWidth = Math.max(textWidth, w);
		if (textWidth > 0)
		{
			textWidth -= partData[1];
		}
	}

	/** One line of text at an anchor point (HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 32); \u0001 n picks palette n. */
	public final void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		int cy = y - partData[2];
		if ((anchor & 0x2B) != 0)
		{
			measureText(text);
			if ((anchor & 8) != 0)
			{
				x -= textWidth;
			}
			else if ((anchor & 1) != 0)
			{
				x -= textWidth >> 1;
			}
			if ((anchor & 0x20) != 0)
			{
				cy -= textHeight;
			}
			else if ((anchor & 2) != 0)
			{
				cy -= textHeight >> 1;
			}
		}

		int cx = x;
		int oldPalette = palette;
		int ts = textStart >= 0 ? textStart : 0;
		int te = textEnd >= 0 ? textEnd : text.length();
		for (int i = ts; i < te; i++)
		{
			char c = text.charAt(i);
			if (c == ' ')
			{
				cx += (frameSizes[0] & 0xFF) + partData[1];
			}
			else if (c == '\n')
			{
				cx = x;
				cy += lineSpacing + (frameSizes[1] & 0xFF);
			}
			else if (c == '\u0001')
			{
				palette = text.charAt(++i);
			}
			else if (c >= ' ')
			{
				int frame = glyph(c);
				drawPart(g, 0, frame, cx, cy, 0, 0, 0);
				cx += advance(frame);
			}
		}
		palette = oldPalette;
	}

	/** Text of several lines split at '\n', each line anchored as drawString does. */
	public final void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		int numLines = 0;
		int l = text.length();
		for (int i = 0; i < l; i++)
		{
			if (text.charAt(i) == '\n' && numLines < lineEnds.length - 1)
			{
				lineEnds[numLines++] = i;
			}
		}
		lineEnds[numLines++] = l;

		int lineHeight = lineSpacing + (frameSizes[1] & 0xFF);
		if ((anchor & 0x20) != 0)
		{
			y -= lineHeight * (numLines - 1);
		}
		else if ((anchor & 2) != 0)
		{
			y -= lineHeight * (numLines - 1) >> 1;
		}

		for (int i = 0; i < numLines; i++)
		{
			textStart = i > 0 ? lineEnds[i - 1] + 1 : 0;
			textEnd = lineEnds[i];
			drawString(g, text, x, y + i * lineHeight, anchor);
		}
		textStart = -1;
		textEnd = -1;
	}

	public static int blendColor(int c1, int c2, int step, int maxStep)
	{
		if (step < 0) step = 0;
		if (step > maxStep) step = maxStep;

		int r1 = (c1 >> 16) & 0xFF;
		int g1 = (c1 >> 8) & 0xFF;
		int b1 = c1 & 0xFF;

		int r2 = (c2 >> 16) & 0xFF;
		int g2 = (c2 >> 8) & 0xFF;
		int b2 = c2 & 0xFF;

		int r = r1 + (r2 - r1) * step / maxStep;
		int g = g1 + (g2 - g1) * step / maxStep;
		int b = b1 + (b2 - b1) * step / maxStep;

		return 0xFF000000 + (r << 16) + (g << 8) + b;
	}
}
