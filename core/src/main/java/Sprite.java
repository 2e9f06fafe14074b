/*
 * GameCore's sprite and bitmap font: modules (the images), parts (a module at an offset with
 * flip bits), frames (lists of parts, with a bounds box), keyframes and animations. Module
 * images are built from the RLE pixels and a palette, kept per palette in imageCache
 * (resetFrame builds them ahead, drawing builds the ones missing) and drawn with the MIDP 2.0
 * transforms for mirroring.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public final void load(byte[] data, int offset)
	{
		try
		{
			if (data == null) return;

			offset += 2;
			offset += 4;

			short numModules = GameCore.readShort(data, offset);
			offset += 2;
			if (numModules > 0)
			{
				frameSizes = new byte[numModules << 1];
				System.arraycopy(data, offset, frameSizes, 0, frameSizes.length);
				offset += frameSizes.length;
			}

			short numParts = GameCore.readShort(data, offset);
			offset += 2;
			if (numParts > 0)
			{
				partData = new byte[numParts << 2];
				System.arraycopy(data, offset, partData, 0, partData.length);
				offset += partData.length;
			}

			short numFrames = GameCore.readShort(data, offset);
			offset += 2;
			if (numFrames > 0)
			{
				partCounts = new byte[numFrames];
				partStart = new short[numFrames];
				for (int i = 0; i < numFrames; i++)
				{
					partCounts[i] = data[offset++];
					offset++;
					partStart[i] = GameCore.readShort(data, offset);
					offset += 2;
				}

				partPositions = new byte[numFrames << 2];
				for (int i = 0; i < partPositions.length; i++) partPositions[i] = data[offset++];
			}

			short numKeyframes = GameCore.readShort(data, offset);
			offset += 2;
			if (numKeyframes > 0)
			{
				keyframes = new byte[numKeyframes * 5];
				System.arraycopy(data, offset, keyframes, 0, keyframes.length);
				offset += keyframes.length;
			}

			short numAnims = GameCore.readShort(data, offset);
			offset += 2;
			if (numAnims > 0)
			{
				animCounts = new byte[numAnims];
				frameStart = new short[numAnims];
				for (int i = 0; i < numAnims; i++)
				{
					animCounts[i] = data[offset++];
					if (animCounts[i] != 0)
					{
						frameStart[i] = GameCore.readShort(data, offset);
						offset += 2;
					}
				}
			}

			if (numModules <= 0) return;

			short format = GameCore.readShort(data, offset);
			offset += 2;
			frameCount = data[offset++] & 255;

			int entries = data[offset++] & 255;
			framePixels = new int[8][];
			for (int i = 0; i < frameCount; i++)
			{
				framePixels[i] = new int[entries];
				for (int j = 0; j < entries; j++)
				{
					int c;
					if (format == 0x4444)
					{
						// ARGB4444, each nibble widened to a byte
						c = GameCore.readShort(data, offset) & 65535;
						offset += 2;
						c = (c & 0xF000) * 0x11000 | (c & 0x0F00) * 0x1100 | (c & 0x00F0) * 0x110 | (c & 0x000F) * 0x11;
					}
					else
					{
						// four 8-bit channels, B G R A
						c = (data[offset++] & 255) | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 24;
					}
					framePixels[i][j] = c;
				}
			}

			compression = GameCore.readShort(data, offset);
			offset += 2;

			frameIndexes = new short[numModules];
			int size = 0;
			int pos = offset;
			for (int i = 0; i < numModules; i++)
			{
				int n = GameCore.readShort(data, pos);
				pos += 2 + n;
				frameIndexes[i] = (short) size;
				size += n;
			}
			frameData = new byte[size];
			for (int i = 0; i < numModules; i++)
			{
				int n = GameCore.readShort(data, offset);
				offset += 2;
				System.arraycopy(data, offset, frameData, frameIndexes[i] & 65535, n);
				offset += n;
			}

			frameRemaps = new int[8][];
			frameRemapIndex = -1;
		}
		catch (Exception e)
		{
			Debug.recordError(e, "Sprite_Load()");
		}
	}

	/** Pixel buffer for building module images (the widest module is 255 x 255). */
	public static int[] pixelBuffer = new int[65536];
	/** Character map of the fonts: the font's glyph part per character code. */
	public static byte[] charMap;
	/** Decoded tiles; GameCore drops them when a level's tileset is loaded. */
	public static Image[] tileCache;

	public short compression;
	/** Number of palettes. */
	public int frameCount;
	/** Palette used for drawing and image building. */
	public int palette;

	/** Module pixels and each module's offset in them; palettes as ARGB. */
	public byte[] frameData;
	public short[] frameIndexes;
	public int[][] framePixels;
	public Image[][] imageCache;

	public byte[] frameSizes;
	public byte[] partData;
	public byte[] partPositions;
	public byte[] partCounts;
	public short[] partStart;
	public byte[] keyframes;
	public short[] frameStart;
	public byte[] animCounts;

	public int[][] frameRemaps;
	public int frameRemapIndex;

	public static byte[] outputBuffer = new byte[71680];
	public static short[] probabilities = new short[16384];
	public static byte[] inputData;
	public static int inputPos;
	public static long rangeBound;
	public static long rangeCode;

	public static int textWidth;
	public static int textHeight;
	public static int textStart = -1;
	public static int textEnd = -1;
	public static int[] lineEnds = new int[20];

	private int lineSpacing;

	/** The image of module index in the current palette, or null without pixels or palette. */
	public final Image getImage(short index)
	{
		int pos = index << 1;
		int width = frameSizes[pos] & 0xFF;
		int height = frameSizes[pos + 1] & 0xFF;
		if (width <= 0 || height <= 0 || frameData == null || framePixels == null || framePixels[palette] == null) return null;

		int[] pal = framePixels[palette];
		int[] out = pixelBuffer;
		byte[] archive = frameData;
		int src = frameIndexes[index] & 65535;
		int size = width * height;
		int n = 0;
		switch (compression)
		{
			case 0x27F1:
				// a byte above 127 repeats the next byte's color (byte - 128) times
				while (n < size)
				{
					int count = archive[src++] & 255;
					if (count > 127)
					{
						int color = pal[archive[src++] & 255];
						count -= 128;
						while (count-- > 0) out[n++] = color;
					}
					else
					{
						out[n++] = pal[count];
					}
				}
				break;
			case 0x1600:
				while (n < size)
				{
					out[n++] = pal[(archive[src] >> 4) & 15];
					out[n++] = pal[archive[src] & 15];
					src++;
				}
				break;
			default:
				while (n < size) out[n++] = pal[archive[src++] & 255];
				break;
		}
		return Image.createRGBImage(out, width, height, true);
	}

	/** Builds the images of modules frameStart..frameEnd (-1: the last) for palette dst, or copies them from palette src. */
	public final void resetFrame(int dst, int frameStart, int frameEnd, int src)
	{
		if (frameSizes == null) return;

		if (frameEnd == -1) frameEnd = (frameSizes.length >> 1) - 1;

		if (imageCache == null) imageCache = new Image[8][];
		if (imageCache[dst] == null) imageCache[dst] = new Image[frameSizes.length >> 1];

		int pal = palette;
		palette = dst;
		for (int i = frameStart; i <= frameEnd; i++)
		{
			imageCache[dst][i] = src >= 0 ? imageCache[src][i] : getImage((short) i);
		}
		palette = pal;
	}

	/** Remap table index: module i draws as module to for each (from, to) pair of data. */
	public final void loadFrame(int index, byte[] data)
	{
		if (frameRemaps[index] == null)
		{
			int numModules = frameSizes.length >> 1;
			frameRemaps[index] = new int[numModules];
			for (int i = 0; i < numModules; i++) frameRemaps[index][i] = i;
		}

		if (data == null) return;

		for (int pos = 0; pos + 3 < data.length; pos += 4)
		{
			frameRemaps[index][GameCore.readShort(data, pos)] = GameCore.readShort(data, pos + 2);
		}
	}

	/** Frames of keyframe keyframeIndex of animation animationID. */
	public final int getKeyframeValue(int animationID, int keyframeIndex)
	{
		return keyframes[(frameStart[animationID] + keyframeIndex) * 5 + 1] & 0xFF;
	}

	/** Keyframe count of animation index. */
	public final int getKeyframeCount(int index)
	{
		return animCounts[index] & 0xFF;
	}

	public final int getAnimCount()
	{
		return animCounts == null ? 0 : animCounts.length;
	}

	/** The box (8.8, left, top, right, bottom) of a keyframe drawn at (x, y) with flip bits. */
	public final void fillKeyframe(int[] output, int animationID, int keyframeIndex, int x, int y, int flags)
	{
		int k = (frameStart[animationID] + keyframeIndex) * 5;
		int frame = (keyframes[k] & 0xFF) | (keyframes[k + 4] & 0xC0) << 2;
		int transform = flags ^ (keyframes[k + 4] & 0x0F);
		int p = frame << 2;
		int x1 = partPositions[p];
		int y1 = partPositions[p + 1];
		int width = partPositions[p + 2] & 255;
		int height = partPositions[p + 3] & 255;
		int ox = (transform & 1) != 0 ? -(x1 + width) : x1;
		int oy = (transform & 2) != 0 ? -(y1 + height) : y1;
		output[0] = x + (ox << 8);
		output[1] = y + (oy << 8);
		output[2] = output[0] + (width << 8);
		output[3] = output[1] + (height << 8);
	}

	public final void drawWithFrame(Graphics g, int animationID, int keyframeIndex, int x, int y, int flags, int offsetX, int offsetY)
	{
		int k = (frameStart[animationID] + keyframeIndex) * 5;
		int frame = (keyframes[k] & 0xFF) | (keyframes[k + 4] & 0xC0) << 2;
		int transform = flags ^ (keyframes[k + 4] & 0x0F);
		draw(g, frame, x - offsetX, y - offsetY, transform, offsetX, offsetY);
	}

	public final void draw(Graphics g, int frameIndex, int x, int y, int flags, int offsetX, int offsetY)
	{
		int numParts = partCounts[frameIndex] & 0xFF;
		for (int i = 0; i < numParts; i++)
		{
			drawPart(g, frameIndex, i, x, y, flags, offsetX, offsetY);
		}
	}

	private void drawPart(Graphics g, int frameIndex, int partID, int x, int y, int flags, int offsetX, int offsetY)
	{
		int p = (partStart[frameIndex] + partID) << 2;
		int partFlags = partData[p + 3] & 0xFF;
		int module = (partData[p] & 0xFF) | (partFlags & 0xC0) << 2;

		int ox = (flags & 1) != 0 ? (x - partData[p + 1]) : (x + partData[p + 1]);
		int oy = (flags & 2) != 0 ? (y - partData[p + 2]) : (y + partData[p + 2]);
		int transform = flags ^ (partFlags & 0x0F);

		if ((partFlags & 0x10) != 0)
		{
			draw(g, module, ox, oy, transform, offsetX, offsetY);
			return;
		}
		if ((flags & 1) != 0) ox -= frameSizes[module << 1] & 0xFF;
		if ((flags & 2) != 0) oy -= frameSizes[(module << 1) + 1] & 0xFF;
		drawTile(g, (short) module, ox, oy, transform);
	}

	/** Draws module index with its top-left at (x, y); transform bit 1 mirrors, bit 2 flips. */
	public final void drawTile(Graphics g, short index, int x, int y, int transform)
	{
		int module = index;
		if (frameRemapIndex >= 0) module = frameRemaps[frameRemapIndex][module];

		int width = frameSizes[module << 1] & 0xFF;
		int height = frameSizes[(module << 1) + 1] & 0xFF;
		if (width <= 0 || height <= 0) return;

		if (imageCache == null) imageCache = new Image[8][];
		if (imageCache[palette] == null) imageCache[palette] = new Image[frameSizes.length >> 1];
		Image image = imageCache[palette][module];
		if (image == null)
		{
			image = imageCache[palette][module] = getImage((short) module);
			if (image == null) return;
		}
		// MIDP transforms: 2 mirror, 1 mirror and rotate 180 (a vertical flip), 3 rotate 180
		int[] midp = {0, 2, 1, 3};
		g.drawRegion(image, 0, 0, width, height, midp[transform & 3], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void finish()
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
				if (w > textWidth) textWidth = w;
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
					frame = charMap[c & 0xFF] & 0xFF;
				}
				if (frame >= (partCounts[0] & 0xFF)) frame = 0;
				int sizeOffset = (partData[frame << 2] & 0xFF) << 1;
				w += (frameSizes[sizeOffset] & 0xFF) - partData[(frame << 2) + 1] + partData[1];
			}
		}

		if (w > textWidth) textWidth = w;
		if (textWidth > 0) textWidth -= partData[1];
	}

	/** One line of text in the font's frame 0 glyphs; anchor 8 right, 1 centre, 0x20 bottom, 2 middle. */
	public final void drawText(Graphics g, String text, int x, int y, int anchor)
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
			else
			{
				int frame;
				if (c < ' ')
				{
					if (c == '\u0001')
					{
						i++;
						palette = text.charAt(i);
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
					frame = charMap[c & 0xFF] & 0xFF;
				}
				if (frame >= (partCounts[0] & 0xFF)) frame = 0;
				int sizeOffset = (partData[frame << 2] & 0xFF) << 1;
				drawPart(g, 0, frame, cx, cy, 0, 0, 0);
				cx += (frameSizes[sizeOffset] & 0xFF) - partData[(frame << 2) + 1] + partData[1];
			}
		}

		palette = oldPalette;
	}

	/** Text with line breaks, each line placed by the anchor, the block centred or raised by it. */
	public final void drawLabel(Graphics g, String text, int x, int y, int anchor)
	{
		int numLines = 0;
		int l = text.length();
		for (int i = 0; i < l; i++)
		{
			if (text.charAt(i) == '\n') lineEnds[numLines++] = i;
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

	private static long decompressionReadB(int numBits)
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

	private static int decompressionReadC(int index)
	{
		int r0 = probabilities[index] & 65535;
		long mbd = rangeBound >> 11;
		long mbd2 = mbd * r0;
		int symbol;

		if (rangeCode < mbd2)
		{
			rangeBound = mbd2;
			r0 = r0 + ((2048 - r0) >> 5);
			symbol = 0;
		}
		else
		{
			rangeBound = rangeBound - mbd2;
			rangeCode = rangeCode - mbd2;
			r0 = r0 - (r0 >> 5);
			symbol = 1;
		}

		if (rangeBound < (1 << 24))
		{
			rangeCode = (rangeCode << 8) | (inputData[inputPos++] & 255);
			rangeBound <<= 8;
		}

		probabilities[index] = (short) r0;

		return symbol;
	}

	private static int decompressionReadD(int idx, int posBitsRaw)
	{
		int mIdx = 1;
		int i = posBitsRaw;
		
		while (i > 0)
		{
			mIdx = (mIdx << 1) + decompressionReadC(idx + mIdx);
			i--;
		}

		return mIdx - (1 << posBitsRaw);
	}

	private static int decompressionReadEReverseBTree(int idx, int numBits)
	{
		int mIdx = 1;
		int sym = 0;

		for (int i = 0; i < numBits; i++)
		{
			int bit = decompressionReadC(idx + mIdx);
			mIdx = (mIdx << 1) + bit;
			sym |= (bit << i);
		}

		return sym;
	}

	private static int decompressionReadF(int idx, int posState)
	{
		if (decompressionReadC(idx + 0) == 0)
		{
			return decompressionReadD(idx + 2 + (posState << 3), 3);
		}
		else if (decompressionReadC(idx + 1) == 0)
		{
			return 8 + decompressionReadD(idx + 130 + (posState << 3), 3);
		}

		return 16 + decompressionReadD(idx + 258, 8);
	}

	/** Decodes an LZMA-alone entry (props, dictionary, u64 size, data) into a new array of its size. */
	public static byte[] inflate(byte[] data)
	{
		int outputSize = 0;

		if (data == null) return null;
		inputData = data;

		for (int i = 0; i < 4; i++)
		{
			outputSize += (inputData[i + 5] & 255) << (i * 8);
		}

		int numPosBits = inputData[0] & 255;
		int posBits = 0;
		while (numPosBits >= 9 * 5)
		{
			posBits++;
			numPosBits -= 9 * 5;
		}

		int lp = 0;
		while (numPosBits >= 9)
		{
			lp++;
			numPosBits -= 9;
		}
		int lc = numPosBits;

		byte[] out = outputBuffer;
		
		int numProbs = 1846 + (768 << (lp + lc));
		int state = 0;
		int provBit = 0;
		int storage = 0;
		byte storage2 = 0;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int writeIdx = 0;
		int posStateMask = (1 << posBits) - 1;
		int decompressionPosMask = (1 << lp) - 1;
		int len2 = 0;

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
			int B = decompressionReadC(0 + (state << 4) + posState);

			if (B == 0)
			{
				// Literal
				int probIdx = 1846 + 768 * (((writeIdx & decompressionPosMask) << lc) + ((storage2 & 255) >> (8 - lc)));
				int symbol = 1;

				if (state < 4) state = 0;
				else if (state < 10) state -= 3;
				else state -= 6;

				if (provBit != 0)
				{
					storage = out[writeIdx - rep0] & 255;

					do
					{
						int matchBit = (storage >> 7) & 1;
						storage <<= 1;
						int numBits = decompressionReadC(probIdx + (1 + matchBit << 8) + symbol);
						symbol = (symbol << 1) | numBits;
						if (matchBit != numBits) break;
					} while (symbol < 0x100);
					while (symbol < 0x100)
					{
						symbol = symbol + symbol | decompressionReadC(probIdx + symbol);
					}
					storage2 = (byte) symbol;
					provBit = 0;
				}
				else
				{
					while (symbol < 0x100)
					{
						symbol = symbol + symbol | decompressionReadC(probIdx + symbol);
					}
					storage2 = (byte) symbol;
				}
				out[writeIdx++] = storage2;
			}
			else
			{
				// Match
				int dist;
				provBit = 1;
				int tmp = decompressionReadC(192 + state);
				// Repeated match
				if (tmp == 1)
				{
					tmp = decompressionReadC(204 + state);
					if (tmp == 0)
					{
						// short rep
						tmp = decompressionReadC(240 + (state << 4) + posState);
						if (tmp == 0)
						{
							state = (state < 7) ? 9 : 11;
							storage2 = out[writeIdx - rep0];
							out[writeIdx++] = storage2;
							continue;
						}
						// otherwise rep0 with a decoded length
					}
					else
					{
						// long rep
						tmp = decompressionReadC(216 + state);
						if (tmp == 0)
						{
							dist = rep1;
						}
						else
						{
							tmp = decompressionReadC(228 + state);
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

					len2 = decompressionReadF(1332, posState);
					state = (state < 7) ? 8 : 11;
				}
				// New match with an explicit distance
				else
				{
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;
					state = (state < 7) ? 7 : 10;
					len2 = decompressionReadF(818, posState);
					int ctx = len2 < 4 ? len2 : 3;
					int slot = decompressionReadD(432 + (ctx << 6), 6);
					if (slot >= 4)
					{
						int reverse = (slot >> 1) - 1;
						dist = (2 | (slot & 1)) << reverse;
						if (slot < 14)
						{
							rep0 = dist + decompressionReadEReverseBTree(688 + dist - slot - 1, reverse);
						}
						else
						{
							int medium = (int) (decompressionReadB(reverse - 4) << 4);
							rep0 = dist + medium + decompressionReadEReverseBTree(802, 4);
						}
					}
					else
					{
						rep0 = slot;
					}
					rep0++;
				}

				if (rep0 == 0) break;
				len2 += 2;

				do
				{
					storage2 = out[writeIdx - rep0];
					out[writeIdx++] = storage2;
				} while ((--len2) > 0 && writeIdx < outputSize);
			}
		}

		byte[] result = new byte[outputSize];
		System.arraycopy(out, 0, result, 0, outputSize);
		return result;
	}
}
