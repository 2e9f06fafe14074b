import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public final void load(byte[] data, int offset)
	{
		try
		{
			if (data == null) return;

			System.gc();

			offset += 2;
			offset += 4;

			short numFrameSizes = SpriteRegistry.readShortLE(data, offset);
			offset += 2;
			if (numFrameSizes > 0)
			{
				frameSizes = new byte[numFrameSizes << 1];
				System.arraycopy(data, offset, frameSizes, 0, frameSizes.length);
				offset += frameSizes.length;
			}

			short numParts = SpriteRegistry.readShortLE(data, offset);
			offset += 2;
			if (numParts > 0)
			{
				partData = new byte[numParts << 2];
				System.arraycopy(data, offset, partData, 0, partData.length);
				offset += partData.length;
			}

			short numFrames = SpriteRegistry.readShortLE(data, offset);
			offset += 2;
			if (numFrames > 0)
			{
				partCounts = new byte[numFrames];
				partStart = new short[numFrames];
				for (int i = 0; i < numFrames; i++)
				{
					partCounts[i] = data[offset++];
					offset++;
					partStart[i] = SpriteRegistry.readShortLE(data, offset);
					offset += 2;
				}

				partPositions = new byte[numFrames << 2];
				for (int i = 0; i < partPositions.length; i++) partPositions[i] = data[offset++];
			}

			short numKeyframes = SpriteRegistry.readShortLE(data, offset);
			offset += 2;
			if (numKeyframes > 0)
			{
				keyframes = new byte[numKeyframes * 5];
				System.arraycopy(data, offset, keyframes, 0, keyframes.length);
				offset += keyframes.length;
			}

			short numAnims = SpriteRegistry.readShortLE(data, offset);
			offset += 2;
			if (numAnims > 0)
			{
				keyframeCounts = new byte[numAnims];
				keyframeStart = new short[numAnims];
				for (int i = 0; i < numAnims; i++)
				{
					keyframeCounts[i] = data[offset++];
					if (keyframeCounts[i] != 0)
					{
						keyframeStart[i] = SpriteRegistry.readShortLE(data, offset);
						offset += 2;
					}
				}
			}

			if (numFrameSizes <= 0)
			{
				System.gc();
				return;
			}

			paletteFormat = SpriteRegistry.readShortLE(data, offset);
			offset += 2;
			numPalettes = data[offset++] & 255;

			int entriesPerPalette = data[offset++] & 255;
			paletteData = new short[8][];
			for (int i = 0; i < numPalettes; i++)
			{
				paletteData[i] = new short[entriesPerPalette];
				switch (paletteFormat)
				{
					case -30584: // four 8-bit channels packed down to 4444
						for (int j = 0; j < entriesPerPalette; j++)
						{
							paletteData[i][j] = (short) (((data[offset++] & 240) >> 4 | (data[offset++] & 240) | (data[offset++] & 240) << 4 | (data[offset++] & 240) << 8) & 65535);
						}
						break;
					case 0x4444: // stored as 4444 values
						for (int j2 = 0; j2 < entriesPerPalette; j2++)
						{
							paletteData[i][j2] = SpriteRegistry.readShortLE(data, offset);
							offset += 2;
						}
						break;
				}
			}

			compression = SpriteRegistry.readShortLE(data, offset);
			offset += 2;

			if (compression == -1)
			{
				int n = entriesPerPalette - 1;
				bitDepth = 1;
				while (n != 0)
				{
					n >>= 1;
					bitDepth <<= 1;
				}
				bitDepth--;
			}

			if (numFrameSizes > 0)
			{
				frameOffsets = new short[numFrameSizes];
				int pixelDataSize = 0;
				int tempPos = offset;
				for (int j3 = 0; j3 < numFrameSizes; j3++)
				{
					int size = SpriteRegistry.readShortLE(data, tempPos);
					tempPos += 2;
					frameOffsets[j3] = (short) pixelDataSize;
					tempPos += size;
					pixelDataSize += size;
				}

				pixels = new byte[pixelDataSize];
				for (int j2 = 0; j2 < numFrameSizes; j2++)
				{
					int size = SpriteRegistry.readShortLE(data, offset);
					offset += 2;
					System.arraycopy(data, offset, pixels, frameOffsets[j2] & 65535, size);
					offset += size;
				}

				if (SpriteRegistry.sprites[2] != null && this == SpriteRegistry.sprites[2])
				{
					rhsPixelCache = new short[numFrameSizes][];
					for (int fi = 0; fi < numFrameSizes; fi++)
					{
						int fw = frameSizes[fi << 1] & 255;
						int fh = frameSizes[(fi << 1) + 1] & 255;
						rhsPixelCache[fi] = new short[fw * fh];
						fillPixels(fi);
					}
				}
				if (SpriteRegistry.sprites[4] != null && this == SpriteRegistry.sprites[4])
				{
					rhsPixelCache2 = new short[numFrameSizes][];
					for (int fi = 0; fi < numFrameSizes; fi++)
					{
						int fw = frameSizes[fi << 1] & 255;
						int fh = frameSizes[(fi << 1) + 1] & 255;
						rhsPixelCache2[fi] = new short[fw * fh];
						fillPixels(fi);
					}
				}
			}

			frameRemaps = new int[8][];
			frameRemapIndex = -1;

			System.gc();
		}
		catch (Exception e) {}
	}

	public static int outputSize = 0;
	public static short[] pixelBuffer = new short[3072];
	public short paletteFormat = 0;
	public short compression;
	public int numPalettes;
	public int bitDepth;

	public byte[] pixels;
	public short[] frameOffsets;
	public byte[] frameSizes;
	public byte[] partData;
	public byte[] partPositions;
	public byte[] partCounts;
	public short[] partStart;
	public byte[] keyframes;
	public short[] keyframeStart;
	public byte[] keyframeCounts;

	public short[][] paletteData;
	public int[][] frameRemaps;
	public int frameRemapIndex;
	public Image[][] cachedImages;
	public Image[] flippedImages;

	public boolean hasAlpha;
	public short[][] rhsPixelCache;
	public short[][] rhsPixelCache2;

	public static int[] rlePixels = new int[256];
	public static int[] argbPalette = new int[128];
	public static int[] nibblePixels = new int[1024];
	public static int[] rgb888ArgbPixels = new int[1536];

	private static final int opaqueAlpha = 255 << 24;

	public static byte[] inputData;
	public static int inputPos;
	public static long rangeBound;
	public static long rangeCode;
	public static byte[] outputBuffer = new byte[71680];
	public static short[] probabilities = new short[16384];

	public static int textWidth;
	public static int textHeight;

	private int lineSpacing;

	public int currentPalette;
	public static int textStart = -1;
	public static int textEnd = -1;

	public static int[] lineEnds = new int[20];
	public static byte[] charMap;

	public final Image buildImage(int index)
	{
		this.hasAlpha = false;

		int frameOffset = index << 1;
		int width = frameSizes[frameOffset++] & 0xFF;
		int height = frameSizes[frameOffset++] & 0xFF;

		if (width <= 0 || height <= 0) return null;

		Image img = null;

		byte[] archive = pixels;
		int archiveOffset = frameOffsets[index] & 65535;
		int outputPos = 0;
		int size = width * height;
		int[] output = null;

		int[] palette128 = argbPalette;

		switch (compression)
		{
			case -1:
				output = rgb888ArgbPixels;
				break;
			case 0x1600:
				output = nibblePixels;
				break;
			case 0x27F1:
				output = rlePixels;
				break;
		}

		for (int i = 0; i < paletteData[currentPalette].length; i++)
		{
			int color16 = paletteData[currentPalette][i];
			// Convert ARGB4444 to ARGB8888
			int out = 0;
			out |= (color16 & 0xF000) << 16;
			out |= (color16 & 0xF000) << 12;
			out |= (color16 & 0x0F00) << 12;
			out |= (color16 & 0x0F00) << 8;
			out |= (color16 & 0x00F0) << 8;
			out |= (color16 & 0x00F0) << 4;
			out |= (color16 & 0x000F) << 4;
			out |= (color16 & 0x000F);
			palette128[i] = out;
		}

		int bm;
		switch (compression)
		{
			case 0x27F1:
				while (outputPos < size)
				{
					int count = archive[archiveOffset++] & 255;
					int color;
					if (count > 127)
					{
						color = palette128[archive[archiveOffset++] & 255];
						count -= 128;
						while (count-- > 0)
						{
							output[outputPos++] = color;
						}
					}
					else
					{
						color = palette128[count];
						output[outputPos++] = color;
					}

					if ((color & opaqueAlpha) != opaqueAlpha)
					{
						this.hasAlpha = true;
					}
				}
				break;
			
			case 0x1600:
				while (outputPos < size)
				{
					output[outputPos++] = palette128[(archive[archiveOffset] >> 4) & 15];
					output[outputPos++] = palette128[archive[archiveOffset] & 15];
					archiveOffset++;
				}
				break;

			case -1:
				bm = 0;
				while ((bitDepth & (1 << bm)) != 0) bm++;
				
				while (outputPos < size)
				{
					int count = archive[archiveOffset++] & 255;
					int color = palette128[count & bitDepth];
					int repeat = count >> bm;

					while (repeat-- >= 0)
					{
						output[outputPos++] = color;
					}
					if ((color & opaqueAlpha) != opaqueAlpha)
					{
						this.hasAlpha = true;
					}
				}
		}

		switch (compression)
		{
			case -1:
				img = Image.createRGBImage(rgb888ArgbPixels, width, height, this.hasAlpha);
				break;
			case 0x1600:
				size = width * height;
				for (int i = 0; i < size; i++)
				{
					if ((output[i] & opaqueAlpha) != opaqueAlpha)
					{
						this.hasAlpha = true;
						break;
					}
				}

				img = Image.createRGBImage(nibblePixels, width, height, this.hasAlpha);
				break;
			case 0x27F1:
				img = Image.createRGBImage(rlePixels, width, height, this.hasAlpha);
				break;
		}

		// Mirror each row to build the horizontally flipped copy, kept only where cacheFrames made
		// the array for it (sprites[0])
		switch (compression)
		{
			case -1:
				if (this.flippedImages == null) break;
				size = width * height;
				int x2 = width - 1;
				int mw = width >> 1;
				for (int k = 0; k < size; k += width)
				{
					for (int i = 0; i < mw; i++)
					{
						int temp = output[i + k];
						output[k + i] = output[k + x2];
						output[k + x2] = temp;
						x2--;
					}
					x2 = width - 1;
				}

				this.flippedImages[index] = Image.createRGBImage(rgb888ArgbPixels, width, height, this.hasAlpha);
				break;
		}

		return img;
	}

	public final void cacheFrames(int dst, int frameStart, int frameEnd, int src)
	{
		if (frameSizes == null) return;

		if (frameEnd == -1) frameEnd = (frameSizes.length >> 1) - 1;

		if (cachedImages == null) cachedImages = new Image[numPalettes][];
		if (this == SpriteRegistry.sprites[0])
		{
			flippedImages = new Image[frameSizes.length >> 1];
		}
		if (cachedImages[dst] == null) cachedImages[dst] = new Image[frameSizes.length >> 1];

		if (src >= 0)
		{
			for (int i = frameStart; i <= frameEnd; i++)
			{
				cachedImages[dst][i] = cachedImages[src][i];
			}
		}
		else
		{
			int pal = currentPalette;
			currentPalette = dst;

			System.gc();

			for (int i = frameStart; i <= frameEnd; i++)
			{
				cachedImages[dst][i] = buildImage(i);
			}

			System.gc();

			currentPalette = pal;
		}
	}

	public final void loadRemap(int index, byte[] data)
	{
		if (this.frameRemaps[index] == null)
		{
			int numFrames = frameSizes.length >> 1;
			this.frameRemaps[index] = new int[numFrames];
			for (int i = 0; i < numFrames; i++)
			{
				this.frameRemaps[index][i] = i;
			}
		}

		if (data == null) return;

		int pos = 0;
		while (pos < data.length)
		{
			short from = SpriteRegistry.readShortLE(data, pos);
			pos += 2;
			short to = SpriteRegistry.readShortLE(data, pos);
			pos += 2;
			this.frameRemaps[index][from] = to;
		}
	}

	
	public final int getKeyframeValue(int animationID, int keyframeIndex)
	{
		return keyframes[(keyframeStart[animationID] + keyframeIndex) * 5 + 1] & 0xFF;
	}

	public final int getKeyframeCount(int index)
	{
		return keyframeCounts[index] & 0xFF;
	}

	private int getPartCount(int animationID)
	{
		return partCounts[animationID] & 0xFF;
	}

	public final void fillKeyframe(int[] output, int animationID, int keyframeIndex, int x, int y, int flags, int offsetX, int offsetY)
	{
		int keyframeOffset = (keyframeStart[animationID] + keyframeIndex) * 5;
		int frame = keyframes[keyframeOffset] & 0xFF;
		frame |= (keyframes[keyframeOffset + 4] & 0xC0) << 2;

		if ((flags & 0x20) != 0)
		{
			if ((flags & 1) != 0)
			{
				offsetX += keyframes[keyframeOffset + 2];
			}
			else
			{
				offsetX -= keyframes[keyframeOffset + 2];
			}
			if ((flags & 2) != 0)
			{
				offsetY += keyframes[keyframeOffset + 3];
			}
			else
			{
				offsetY -= keyframes[keyframeOffset + 3];
			}
		}

		int transform = flags ^ (keyframes[keyframeOffset + 4] & 0x0F);
		fillFrameQuad(output, frame, x, y, transform, offsetX, offsetY);
	}

	public final void fillFrameQuad(int[] output, int frameIndex, int x, int y, int flags, int offsetX, int offsetY)
	{
		int partIndex = frameIndex << 2;
		int x1 = partPositions[partIndex++];
		int y1 = partPositions[partIndex++];
		int width = (partPositions[partIndex++]) & 255;
		int height = (partPositions[partIndex]) & 255;

		int ox;
		if ((flags & 1) != 0)
		{
			ox = offsetX + (x1 + width);
		}
		else
		{
			ox = offsetX - x1;
		}

		int oy;
		if ((flags & 2) != 0)
		{
			oy = offsetY + (y1 + height);
		}
		else
		{
			oy = offsetY - y1;
		}

		output[0] = x - (ox << 8);
		output[1] = y - (oy << 8);
		output[2] = output[0] + (width << 8);
		output[3] = output[1] + (height << 8);
	}

	public final void fillFrameBounds(int[] output, int frameIndex, int x, int y)
	{
		int pos = frameIndex << 1;
		output[0] = x;
		output[1] = y;
		output[2] = x + ((frameSizes[pos + 0] & 0xFF) << 8);
		output[3] = y + ((frameSizes[pos + 1] & 0xFF) << 8);
	}

	public final void drawKeyframe(Graphics g, int animationID, int keyframeIndex, int x, int y, int flags, int offsetX, int offsetY)
	{
		int keyframeOffset = (keyframeStart[animationID] + keyframeIndex) * 5;
		int frame = keyframes[keyframeOffset] & 0xFF;
		frame |= (keyframes[keyframeOffset + 4] & 0xC0) << 2;

		if ((flags & 0x20) != 0)
		{
			if ((flags & 1) != 0)
			{
				offsetX += keyframes[keyframeOffset + 2];
			}
			else
			{
				offsetX -= keyframes[keyframeOffset + 2];
			}
			if ((flags & 2) != 0)
			{
				offsetY += keyframes[keyframeOffset + 3];
			}
			else
			{
				offsetY -= keyframes[keyframeOffset + 3];
			}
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

		if ((partFlags & 0x10) != 0)
		{
			int transform = flags ^ (partFlags & 0x0F);
			drawFrame(g, frame, ox, oy, transform, offsetX, offsetY);
		}
		else
		{
			if ((flags & 1) != 0)
			{
				ox -= frameSizes[(frame << 1)] & 0xFF;
			}
			if ((flags & 2) != 0)
			{
				oy -= frameSizes[(frame << 1) + 1] & 0xFF;
			}

			int transform = flags ^ (partFlags & 0x0F);
			drawFrameImage(g, frame, ox, oy, transform);
		}
	}

	public final void drawFrameImage(Graphics g, int index, int x, int y, int transform)
	{
		if (frameRemapIndex >= 0)
		{
			index = frameRemaps[frameRemapIndex][index];
		}

		int frameOffset = index << 1;
		int width = frameSizes[frameOffset + 0] & 0xFF;
		int height = frameSizes[frameOffset + 1] & 0xFF;

		if (width <= 0 || height <= 0) return;

		int manipulation = 0;
		if ((transform & 1) != 0)
		{
			if ((transform & 2) != 0)
			{
				manipulation = 180;
			}
			else
			{
				manipulation = 8192;
			}
		}
		else if ((transform & 2) != 0)
		{
			manipulation = 16384;
		}

		// Sprites 2 and 4 draw from their pre-decoded 4444 pixels
		if (SpriteRegistry.sprites[2] != null && this == SpriteRegistry.sprites[2])
		{
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			dg.drawPixels(rhsPixelCache[index], true, 0, width, x, y, width, height, manipulation, 4444);
			return;
		}
		else if (SpriteRegistry.sprites[4] != null && this == SpriteRegistry.sprites[4])
		{
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			dg.drawPixels(rhsPixelCache2[index], true, 0, width, x, y, width, height, manipulation, 4444);
			return;
		}

		Image image = null;
		if (cachedImages != null && currentPalette < cachedImages.length)
		{
			if (cachedImages[currentPalette] != null)
			{
				image = cachedImages[currentPalette][index];
			}
		}
		if (SpriteRegistry.sprites[0] != null && this == SpriteRegistry.sprites[0])
		{
			if ((transform & 1) != 0) image = flippedImages[index];
		}

		if (image == null)
		{
			if (fillPixels(index))
			{
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				dg.drawPixels(pixelBuffer, this.hasAlpha, 0, width, x, y, width, height, manipulation, 4444);
			}
		}
		else
		{
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private boolean fillPixels(int index)
	{
		if (this.pixels == null || this.frameOffsets == null) return false;

		int frameOffset = index << 1;
		int width = frameSizes[frameOffset + 0] & 0xFF;
		int height = frameSizes[frameOffset + 1] & 0xFF;

		short[] palette = null;

		short[] outPixels = null;
		if (SpriteRegistry.sprites[2] != null && this == SpriteRegistry.sprites[2])
		{
			outPixels = rhsPixelCache[index];
		}
		else if (SpriteRegistry.sprites[4] != null && this == SpriteRegistry.sprites[4])
		{
			outPixels = rhsPixelCache2[index];
		}
		else
		{
			outPixels = pixelBuffer;
		}
		
		if ((palette = paletteData[currentPalette]) == null) return false;
		this.hasAlpha = false;
		byte[] archive = this.pixels;
		int archiveOffset = this.frameOffsets[index] & 65535;
		int outputPos = 0;
		int size = width * height;
		int bm;
		switch (compression)
		{
			case 0x27F1:
				while (outputPos < size)
				{
					int count = archive[archiveOffset++] & 255;
					final short color;
					if (count > 127)
					{
						color = (short) (palette[archive[archiveOffset++] & 255] & 65535);
						count -= 128;
						while (count-- > 0)
						{
							outPixels[outputPos++] = color;
						}
					}
					else
					{
						color = (short) (palette[count] & 65535);
						outPixels[outputPos++] = color;
					}

					if ((color & 65536 - 4096) != 65536 - 4096)
					{
						this.hasAlpha = true;
					}
				}
				break;
			
			case 22018:
				while (outputPos < size)
				{
					outPixels[outputPos++] = palette[archive[archiveOffset++] & 255];
				}
				break;

			case 0x1600:
				while (outputPos < size)
				{
					outPixels[outputPos++] = palette[(archive[archiveOffset] >> 4) & 15];
					outPixels[outputPos++] = palette[archive[archiveOffset] & 15];
					archiveOffset++;
				}
				break;
			
			case -1:
				bm = 0;
				while ((bitDepth & (1 << bm)) != 0) bm++;
				
				while (outputPos < size)
				{
					int count = archive[archiveOffset++] & 255;
					final short pixel = (short) (palette[count & bitDepth] & 65535);
					int i = count >> bm;
					while (i-- >= 0)
					{
						outPixels[outputPos++] = pixel;
					}

					if ((pixel & 65536 - 4096) != 65536 - 4096)
					{
						this.hasAlpha = true;
					}
				}
				break;
		}

		if (compression == 0x27F1 || compression == -1) return true;

		// Any pixel whose alpha nibble is not fully opaque needs alpha blending
		size = width * height;
		final int OPAQUE_MASK = 65536 - 4096;
		for (int i = 0; i < size; i++)
		{
			if ((outPixels[i] & OPAQUE_MASK) != OPAQUE_MASK)
			{
				this.hasAlpha = true;
				break;
			}
		}

		return true;
	}

	public final void computeLineSpacing()
	{
		lineSpacing = (frameSizes[1] & 0xFF) >> 1;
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
				if (w > textWidth)
				{
					textWidth = w;
				}
				w = 0;
				textHeight += lineSpacing + (frameSizes[1] & 0xFF);
			}
			else
			{
				int frame;
				if (c < ' ')
				{
					if (c == '\u0001')
					{
						i++;
						continue;
					}
					else if (c != '\u0002')
					{
						continue;
					}

					i++;
					frame = text.charAt(i);
				}
				else
				{
					frame = mapChar(c);
				}

				if (frame >= getPartCount(0)) frame = 0;

				int sizeOffset = (partData[frame << 2] & 0xFF) << 1;
				if (sizeOffset >= frameSizes.length)
				{
					sizeOffset = 0;
					frame = 0;
				}

				w += (frameSizes[sizeOffset] & 0xFF) - partData[(frame << 2) + 1] + partData[1];
			}
		}

		if (w > textWidth)
		{
			textWidth = w;
		}

		if (textWidth > 0)
		{
			textWidth -= partData[1];
		}
	}

	public final void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		int baseOffsetY = y - partData[2];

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
				baseOffsetY -= textHeight;
			}
			else if ((anchor & 2) != 0)
			{
				baseOffsetY -= textHeight >> 1;
			}
		}

		int cx = x;
		int cy = baseOffsetY;
		int oldPalette = currentPalette;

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
			else
			{
				int frame;

				if (c < ' ')
				{
					if (c == '\u0001')
					{
						i++;
						c = text.charAt(i);
						currentPalette = c;
						continue;
					}
					else if (c != '\u0002')
					{
						continue;
					}

					i++;
					frame = text.charAt(i);
				}
				else
				{
					frame = mapChar(c);
				}

				if (frame >= getPartCount(0)) frame = 0;

				int sizeOffset = (partData[frame << 2] & 0xFF) << 1;
				if (sizeOffset >= frameSizes.length)
				{
					sizeOffset = 0;
					frame = 0;
				}

				drawPart(g, 0, frame, cx, cy, 0, 0, 0);
				cx += (frameSizes[sizeOffset] & 0xFF) - partData[(frame << 2) + 1] + partData[1];
			}
		}

		currentPalette = oldPalette;
	}

	private static int mapChar(int original)
	{
		return charMap[original] & 0xFF;
	}

	public final void drawMultilineText(Graphics g, String text, int x, int y, int anchor)
	{
		int numLines = 0;
		int l = text.length();

		for (int i = 0; i < l; i++)
		{
			char c = text.charAt(i);
			if (c == '\n')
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
			drawText(g, text, x, y + i * lineHeight, anchor);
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

	private static long readDirectBits(int numBits)
	{
		long val = 0;

		while ((--numBits) >= 0)
		{
			rangeBound >>= 1;
			val <<= 1;
			
			if (rangeCode >= rangeBound)
			{
				rangeCode -= rangeBound;
				val |= 1;
			}

			if (rangeBound < (1 << 24))
			{
				rangeBound <<= 8;
				rangeCode = (rangeCode << 8) | (inputData[inputPos++] & 255);
			}
		}

		return val;
	}

	private static int decodeBit(int index)
	{
		int prob = probabilities[index] & 65535;
		long rangeStep = rangeBound >> 11;
		long bound = rangeStep * prob;
		int symbol;

		if (rangeCode < bound)
		{
			rangeBound = bound;
			prob = prob + ((2048 - prob) >> 5);
			symbol = 0;
		}
		else
		{
			rangeBound = rangeBound - bound;
			rangeCode = rangeCode - bound;
			prob = prob - (prob >> 5);
			symbol = 1;
		}

		if (rangeBound < (1 << 24))
		{
			rangeCode = (rangeCode << 8) | (inputData[inputPos++] & 255);
			rangeBound <<= 8;
		}

		probabilities[index] = (short) prob;

		return symbol;
	}

	private static int decodeBitTree(int idx, int posBitsRaw)
	{
		int mIdx = 1;
		int i = posBitsRaw;
		
		while (i > 0)
		{
			mIdx = (mIdx << 1) + decodeBit(idx + mIdx);
			i--;
		}

		return mIdx - (1 << posBitsRaw);
	}

	private static int decodeReverseBitTree(int idx, int numBits)
	{
		int mIdx = 1;
		int sym = 0;

		for (int i = 0; i < numBits; i++)
		{
			int bit = decodeBit(idx + mIdx);
			mIdx = (mIdx << 1) + bit;
			sym |= (bit << i);
		}

		return sym;
	}

	private static int decodeLength(int idx, int posState)
	{
		if (decodeBit(idx + 0) == 0)
		{
			return decodeBitTree(idx + 2 + (posState << 3), 3);
		}
		else if (decodeBit(idx + 1) == 0)
		{
			return 8 + decodeBitTree(idx + 130 + (posState << 3), 3);
		}

		return 16 + decodeBitTree(idx + 258, 8);
	}

	// Decodes an LZMA stream into outputBuffer
	public static byte[] decompress(byte[] data)
	{
		outputSize = 0;

		if (data == null) return null;
		inputData = data;

		for (int i = 0; i < 4; i++)
		{
			outputSize += (inputData[i + 5] & 255) << (i * 8);
		}

		int props = inputData[0] & 255;
		int posBits = 0;
		while (props >= 9 * 5)
		{
			posBits++;
			props -= 9 * 5;
		}

		int lp = 0;
		while (props >= 9)
		{
			lp++;
			props -= 9;
		}
		int lc = props;

		byte[] out = outputBuffer;
		
		int numProbs = 1846 + (768 << (lp + lc));
		int state = 0;
		int afterMatch = 0;
		int matchByte = 0;
		byte prevByte = 0;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int writeIdx = 0;
		int posStateMask = (1 << posBits) - 1;
		int decompressionPosMask = (1 << lp) - 1;
		int len = 0;

		for (int i = 0; i < numProbs; i++)
		{
			probabilities[i] = (1 << 10);
		}

		inputPos = 5 + 8;
		rangeCode = 0;
		rangeBound = 0xFFFFFFFFL;

		for (int i = 0; i < 5; i++)
		{
			rangeCode = (rangeCode << 8) | (inputData[inputPos++] & 255);
		}

		while (writeIdx < outputSize)
		{
			int posState = writeIdx & posStateMask;
			int isMatch = decodeBit(0 + (state << 4) + posState);

			if (isMatch == 0)
			{
				// Literal
				int probIdx = 1846 + 768 * (((writeIdx & decompressionPosMask) << lc) + ((prevByte & 255) >> (8 - lc)));
				int symbol = 1;

				if (state < 4) state = 0;
				else if (state < 10) state -= 3;
				else state -= 6;

				if (afterMatch != 0)
				{
					matchByte = out[writeIdx - rep0] & 255;

					do
					{
						int matchBit = (matchByte >> 7) & 1;
						matchByte <<= 1;
						int bit = decodeBit(probIdx + (1 + matchBit << 8) + symbol);
						symbol = (symbol << 1) | bit;
						if (matchBit != bit) break;
					} while (symbol < 0x100);
					while (symbol < 0x100)
					{
						symbol = symbol + symbol | decodeBit(probIdx + symbol);
					}
					prevByte = (byte) symbol;
					afterMatch = 0;
				}
				else
				{
					while (symbol < 0x100)
					{
						symbol = symbol + symbol | decodeBit(probIdx + symbol);
					}
					prevByte = (byte) symbol;
				}
				out[writeIdx++] = prevByte;
			}
			else
			{
				// Match
				int dist;
				afterMatch = 1;
				int tmp = decodeBit(192 + state);
				// Repeated match
				if (tmp == 1)
				{
					tmp = decodeBit(204 + state);
					if (tmp == 0)
					{
						// short rep
						tmp = decodeBit(240 + (state << 4) + posState);
						if (tmp == 0)
						{
							state = (state < 7) ? 9 : 11;
							prevByte = out[writeIdx - rep0];
							out[writeIdx++] = prevByte;
							continue;
						}
						// otherwise rep0 with a decoded length
					}
					else
					{
						// long rep
						tmp = decodeBit(216 + state);
						if (tmp == 0)
						{
							dist = rep1;
						}
						else
						{
							tmp = decodeBit(228 + state);
							if (tmp == 0)
							{
								dist = rep2;
							}
							else
							{
								dist = rep3;
								rep3 = rep2;
							}
							rep2 = rep1;
						}
						rep1 = rep0;
						rep0 = dist;
					}

					len = decodeLength(1332, posState);
					state = (state < 7) ? 8 : 11;
				}
				// New match with an explicit distance
				else
				{
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;
					state = (state < 7) ? 7 : 10;
					len = decodeLength(818, posState);
					int ctx = len < 4 ? len : 3;
					int slot = decodeBitTree(432 + (ctx << 6), 6);
					if (slot >= 4)
					{
						int reverse = (slot >> 1) - 1;
						dist = (2 | (slot & 1)) << reverse;
						if (slot < 14)
						{
							rep0 = dist + decodeReverseBitTree(688 + dist - slot - 1, reverse);
						}
						else
						{
							int medium = (int) (readDirectBits(reverse - 4) << 4);
							rep0 = dist + medium + decodeReverseBitTree(802, 4);
						}
					}
					else
					{
						rep0 = slot;
					}
					rep0++;
				}

				if (rep0 == 0) break;
				len += 2;

				do
				{
					prevByte = out[writeIdx - rep0];
					out[writeIdx++] = prevByte;
				} while ((--len) > 0 && writeIdx < outputSize);
			}
		}

		return out;
	}
}
