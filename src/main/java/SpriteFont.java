/*
 * Loads a packed sprite sheet of palettes, compressed frame pixels and part and frame layout
 * tables, then draws frames, composed parts and text through Nokia DirectGraphics. load must run
 * first, because it fills the tables that every drawing and measuring method indexes. For the
 * instances held in ImageBank.fonts slots 0, 2, 4 and 7 it also predecodes pixels into per-frame
 * caches. Drawing runs paintFrame, then paintFrameParts, then paintPart, then paintSprite, and
 * paintPart recurses into nested part lists; drawText and drawWrappedText reuse paintPart with
 * part list 0 as a glyph table. The static pixelBuffer, the text range fields and the state of the
 * separate static LZMA decoder are shared by all instances, and each call overwrites them.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont {
	/**
	 * Shared decode target for frames that are not held in a cache; a frame must have at most 3072
	 * pixels to fit.
	 */
	public static short pixelBuffer[] = new short[3072];
	/**
	 * Set by decodeFrame when the frame it last decoded has any pixel that is not fully opaque;
	 * drawPixels receives it as its transparency switch.
	 */
	public static boolean alpha;
	public byte frameSizes[];
	public byte partCounts[];
	/**
	 * Start of each part list's entries in partAttributes, counted in four-byte entries.
	 */
	public short partIndex[];
	public byte partPositions[];
	public byte partAttributes[];
	public byte frameFlags[];
	public short frameStart[];
	public byte frameData[];
	/**
	 * Eight optional frame substitution tables filled by setRemap; remapIndex selects the active
	 * one, and -1 means none.
	 */
	public int frameRemap[][];
	public int remapIndex;
	public int codeMask;
	public short palettes[][];
	public int paletteCount;
	public int paletteIndex;
	/**
	 * Selects the pixel encoding that decodeFrame expects for every frame of this sheet.
	 */
	public short compressionType;
	public byte pixelData[];
	public short frameOffsets[];
	public Image frameImages[][];
	public short cachedPixels0[][];
	public short cachedPixels2[][];
	public short cachedPixels4[][];
	/**
	 * Static, so the frame 0 cached by whichever instance is ImageBank.fonts[7] is shared across
	 * instances.
	 */
	public static short cachedPixels7[][];
	/**
	 * Number of bytes the last decompress call produced in outputBuffer.
	 */
	public static int decodedSize = 0;
	public static int textWidth;
	public static int textHeight;
	private int lineSpacing;
	/**
	 * Character range used by measureText and drawText; -1 means the string's start or end.
	 */
	public static int textStart = -1;
	public static int textEnd = -1;
	public static byte charMap[];
	public static int lineEnds[] = new int[20];
	/**
	 * Adaptive probabilities for the LZMA decoder, in the layout described in decompress.
	 */
	public static short probs[] = new short[0x4000];
	public static byte inputBuffer[];
	/**
	 * Output buffer and sliding window for decompress; a decoded stream must fit its 71680 bytes.
	 */
	public static byte outputBuffer[] = new byte[71680];
	public static int inputPos;
	/**
	 * Range decoder code and range, held in longs so they can carry the unsigned 32-bit values the
	 * range coder needs.
	 */
	public static long rangeCode;
	public static long rangeRange;

	/**
	 * Parses the sheet from pos, first skipping a two-byte and a four-byte header field. The
	 * sections follow in order, each led by a short count: frame sizes (a width and a height byte
	 * per frame), part attributes (four bytes each), part lists (a count byte, a skipped byte and
	 * a start short each, then four position bytes per list), frame records (five bytes each), and
	 * frame flags (a flag byte, plus a start short when the flag is nonzero). Palettes and pixels
	 * follow only when frames exist. Any exception ends the load silently and keeps whatever was
	 * already assigned.
	 */
	public final void load(byte data[], int pos) {
		try {
			if (data == null) {
				return;
			} else {
				System.gc();
				pos += 2;
				pos += 4;
				short frameCount = ImageBank.readShort(data, pos);
				pos += 2;
				if (frameCount > 0) {
					frameSizes = new byte[frameCount << 1];
					System.arraycopy(data, pos, frameSizes, 0, frameSizes.length);
					pos += frameSizes.length;
				}
				short attrCount = ImageBank.readShort(data, pos);
				pos += 2;
				if (attrCount > 0) {
					partAttributes = new byte[attrCount << 2];
					System.arraycopy(data, pos, partAttributes, 0, partAttributes.length);
					pos += partAttributes.length;
				}
				short partTotal = ImageBank.readShort(data, pos);
				pos += 2;
				if (partTotal > 0) {
					partCounts = new byte[partTotal];
					partIndex = new short[partTotal];
					for (int part = 0; part < partTotal; part++) {
						partCounts[part] = data[pos++];
						pos++;
						partIndex[part] = ImageBank.readShort(data, pos);
						pos += 2;
					}
					int partPosCount = partTotal << 2;
					partPositions = new byte[partPosCount];
					for (int p = 0; p < partPosCount; p++)
						partPositions[p] = data[pos++];
				}
				short frameDataCount = ImageBank.readShort(data, pos);
				pos += 2;
				if (frameDataCount > 0) {
					frameData = new byte[frameDataCount * 5];
					System.arraycopy(data, pos, frameData, 0, frameData.length);
					pos += frameData.length;
				}
				short flagCount = ImageBank.readShort(data, pos);
				pos += 2;
				if (flagCount > 0) {
					frameFlags = new byte[flagCount];
					frameStart = new short[flagCount];
					for (int part = 0; part < flagCount; part++) {
						frameFlags[part] = data[pos++];
						if (frameFlags[part] == 0)
							continue;
						frameStart[part] = ImageBank.readShort(data, pos);
						pos += 2;
					}
				}
				if (frameCount <= 0) {
					System.gc();
					return;
				}
				// Up to eight palette slots are allocated. Format 17476 reads each entry with
				// ImageBank.readShort, format -30584 builds each entry from four bytes, and any
				// other format leaves the entries zero.
				short paletteFormat = ImageBank.readShort(data, pos);
				pos += 2;
				paletteCount = data[pos++] & 0xFF;
				int paletteWidth = data[pos++] & 0xFF;
				palettes = new short[8][];
				for (int paletteIdx = 0; paletteIdx < paletteCount; paletteIdx++) {
					palettes[paletteIdx] = new short[paletteWidth];
					switch (paletteFormat) {
					case 17476:
						for (int colorIdx = 0; colorIdx < paletteWidth; colorIdx++) {
							palettes[paletteIdx][colorIdx] = ImageBank.readShort(data, pos);
							pos += 2;
						}

						break;

					case -30584:
						for (int colorIdx = 0; colorIdx < paletteWidth; colorIdx++) {
							// Each of the four bytes contributes only its high nibble, filled from
							// the lowest nibble upward: bytes A0, B0, C0, F0 give 0xFCBA.
							int nibA = (data[pos++] & 0xF0) >> 4;
							int nibB = nibA | data[pos++] & 0xF0;
							int nibC = nibB | (data[pos++] & 0xF0) << 4;
							int nibD = nibC | (data[pos++] & 0xF0) << 8;
							palettes[paletteIdx][colorIdx] = (short) (nibD & 0xFFFF);
						}

						break;
					}
				}

				compressionType = ImageBank.readShort(data, pos);
				pos += 2;
				// For run-length type -1, codeMask becomes the smallest all-ones mask that covers
				// index paletteWidth-1, and decodeFrame reads run lengths from the bits above it:
				// width 16 gives 15, width 5 gives 7, and width 1 gives 0.
				if (compressionType == -1) {
					paletteWidth--;
					codeMask = 1;
					while (paletteWidth != 0) {
						paletteWidth >>= 1;
						codeMask <<= 1;
					}
					codeMask--;
				}
				// Makes two passes over the same length-prefixed blocks. The first sums the
				// lengths into frameOffsets so pixelData can be allocated once at its total size,
				// and the second copies each block to its offset. Offsets are stored as shorts and
				// read back masked, so totals up to 65535 are kept.
				if (frameCount > 0) {
					frameOffsets = new short[frameCount];
					int total = 0;
					int scan = pos;
					for (int frame = 0; frame < frameCount; frame++) {
						short len = ImageBank.readShort(data, scan);
						scan += 2;
						frameOffsets[frame] = (short) total;
						scan += len;
						total += len;
					}

					pixelData = new byte[total];
					for (int frame = 0; frame < frameCount; frame++) {
						short len = ImageBank.readShort(data, pos);
						pos += 2;
						System.arraycopy(data, pos, pixelData, frameOffsets[frame] & 0xFFFF, len);
						pos += len;
					}

					// Frames are decoded now only when this instance is already stored in one of
					// these ImageBank.fonts slots. They go into per-frame arrays, which
					// decodeFrame selects by the same identity checks, using whichever
					// paletteIndex is current at load time.
					if (ImageBank.fonts[0] != null && this == ImageBank.fonts[0]) {
						cachedPixels0 = new short[frameCount][];
						for (int frame = 0; frame < frameCount; frame++) {
							int off = frame << 1;
							int w = frameSizes[off] & 0xFF;
							int h = frameSizes[off + 1] & 0xFF;
							cachedPixels0[frame] = new short[w * h];
							decodeFrame(frame);
						}

					}
					if (ImageBank.fonts[2] != null && this == ImageBank.fonts[2]) {
						cachedPixels2 = new short[frameCount][];
						for (int frame = 0; frame < frameCount; frame++) {
							int off = frame << 1;
							int w = frameSizes[off] & 0xFF;
							int h = frameSizes[off + 1] & 0xFF;
							cachedPixels2[frame] = new short[w * h];
							decodeFrame(frame);
						}

					}
					if (ImageBank.fonts[4] != null && this == ImageBank.fonts[4]) {
						cachedPixels4 = new short[frameCount][];
						for (int frame = 0; frame < frameCount; frame++) {
							int off = frame << 1;
							int w = frameSizes[off] & 0xFF;
							int h = frameSizes[off + 1] & 0xFF;
							cachedPixels4[frame] = new short[w * h];
							decodeFrame(frame);
						}

					}
					// Slot 7 caches only frame 0.
					if (ImageBank.fonts[7] != null && this == ImageBank.fonts[7]) {
						cachedPixels7 = new short[frameCount][];
						for (int frame = 0; frame < frameCount; frame++) {
							if (frame == 0) {
								int off = frame << 1;
								int w = frameSizes[off] & 0xFF;
								int h = frameSizes[off + 1] & 0xFF;
								cachedPixels7[frame] = new short[w * h];
								decodeFrame(frame);
							}
						}

					}
				}
				// Remapping stays off until remapIndex is set to a slot that setRemap has filled.
				frameRemap = new int[8][];
				remapIndex = -1;

				System.gc();
				return;
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Builds a mutable image for one frame from the shared pixelBuffer. It returns null for a
	 * zero-area frame or when decoding fails.
	 */
	private Image createFrameImage(int frame) {
		int pos = frame << 1;
		int w = frameSizes[pos++] & 0xFF;
		int h = frameSizes[pos] & 0xFF;
		if (w * h == 0)
			return null;
		short[] pixels = pixelBuffer;
		if (!decodeFrame(frame))
			return null;
		// Odd dimensions are padded up to even, with zero pixels in the extra column and row, so a
		// 7x5 frame becomes an 8x6 image.
		if ((w & 1) != 0 || (h & 1) != 0) {
			int pw = w + (w & 1);
			int ph = h + (h & 1);
			short[] padded = new short[pw * ph];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++)
					padded[x + y * pw] = pixels[x + y * w];

			}

			if ((w & 1) != 0) {
				for (int y = 0; y < ph; y++)
					padded[w + y * pw] = 0;

			}
			if ((h & 1) != 0) {
				for (int x = 0; x < pw; x++)
					padded[x + (ph - 1) * pw] = 0;

			}
			w = pw;
			h = ph;
			pixels = padded;
		}
		Image image;
		// Pixels go in as the DirectGraphics 4444 ARGB type, with the alpha flag that decodeFrame
		// left.
		DirectUtils.getDirectGraphics((image = DirectUtils.createImage(w, h, 0)).getGraphics())
				.drawPixels(pixels, alpha, 0, w, 0, 0, w, h, 0, 4444);
		System.gc();
		return image;
	}

	/**
	 * Returns a fresh copy of the decoded frame, so the caller keeps it after pixelBuffer is
	 * reused. It returns null for a zero-area frame or a failed decode.
	 */
	public final short[] getPixels(int frame) {
		int pos = frame << 1;
		int count;
		if ((count = (frameSizes[pos++] & 0xFF) * (frameSizes[pos] & 0xFF)) == 0)
			return null;
		if (!decodeFrame(frame))
			return null;
		short[] result = new short[count];
		System.arraycopy(pixelBuffer, 0, result, 0, count);
		return result;
	}

	/**
	 * Fills frameImages[palette] for frames from through to inclusive, where to of -1 means the
	 * last frame. When src is not negative, it shares the image references of palette row src
	 * instead of decoding. Otherwise it switches paletteIndex to palette for the decode and
	 * restores it afterward. The outer array is sized by paletteCount on first use.
	 */
	public final void cacheFrames(int palette, int from, int to, int src) {
		if (frameSizes == null)
			return;
		if (to == -1)
			to = (frameSizes.length >> 1) - 1;
		if (frameImages == null)
			frameImages = new Image[paletteCount][];
		if (frameImages[palette] == null)
			frameImages[palette] = new Image[frameSizes.length >> 1];
		if (src >= 0) {
			for (int f = from; f <= to; f++)
				frameImages[palette][f] = frameImages[src][f];

		} else {
			int savedPalette = paletteIndex;
			paletteIndex = palette;
			System.gc();
			for (int f = from; f <= to; f++)
				frameImages[palette][f] = createFrameImage(f);

			System.gc();
			paletteIndex = savedPalette;
		}
	}

	public final void setRemap(int slot, byte data[]) {
		// The table starts as the identity map; slot selects one of the eight remap tables.
		if (frameRemap[slot] == null) {
			int count = frameSizes.length >> 1;
			frameRemap[slot] = new int[count];
			for (int k = 0; k < count; k++)
				frameRemap[slot][k] = k;

		}
		// data holds key and value short pairs, and each value replaces the frame drawn for frame
		// number key, so a later duplicate key wins. Null data only creates or keeps the identity
		// table.
		if (data == null)
			return;
		int pos = 0;
		while (pos < data.length) {
			short key = ImageBank.readShort(data, pos);
			pos += 2;
			short value = ImageBank.readShort(data, pos);
			pos += 2;
			frameRemap[slot][key] = value;
		}
	}

	/**
	 * Reads byte 1 of the five-byte record at frameStart[frame]+offset.
	 */
	public final int getFrameAttribute(int frame, int offset) {
		return frameData[(frameStart[frame] + offset) * 5 + 1] & 0xFF;
	}

	public final int getFrameFlag(int frame) {
		return frameFlags[frame] & 0xFF;
	}

	private int getPartCount(int frame) {
		return partCounts[frame] & 0xFF;
	}

	/**
	 * Produces the bounding rectangle of the part a frame record names, with the same offset and
	 * flip rules as paintFrame.
	 */
	public final void computeFrameQuad(int quad[], int frame, int offset, int x, int y, int flags, int dx, int dy) {
		int pos = (frameStart[frame] + offset) * 5;
		// The part number takes the record's first byte as its low eight bits and the top two bits
		// of byte 4 as bits 8 and 9: bytes 0x10 and 0x40 give part 272.
		int part = (frameData[pos] & 0xFF) | (frameData[pos + 4] & 0xC0) << 2;
		// Flag 0x20 folds the record's signed offsets in bytes 2 and 3 into dx and dy. Each is
		// added when the matching flip bit (1 horizontal, 2 vertical) is set and subtracted
		// otherwise.
		if ((flags & 0x20) != 0) {
			if ((flags & 1) != 0) {
				dx += frameData[pos + 2];
			} else {
				dx -= frameData[pos + 2];
			}
			if ((flags & 2) != 0) {
				dy += frameData[pos + 3];
			} else {
				dy -= frameData[pos + 3];
			}
		}
		// The low nibble of byte 4 toggles the caller's flip bits, since & binds before ^.
		computePartQuad(quad, part, x, y, flags ^ frameData[pos + 4] & 0xF, dx, dy);
	}

	/**
	 * Writes left, top, right and bottom into quad in units of 1/256 pixel: x and y are taken as
	 * already scaled, while the offsets and size are shifted left by 8. With flags 0, dx 0, a
	 * position byte of -3 and width 10, x0 is 3, so quad[0] is x-768 and quad[2] is quad[0]+2560.
	 */
	public final void computePartQuad(int quad[], int part, int x, int y, int flags, int dx, int dy) {
		int pos = part << 2;
		byte dxb = partPositions[pos];
		byte dyb = partPositions[pos + 1];
		int w = partPositions[pos + 2] & 0xFF;
		int h = partPositions[pos + 3] & 0xFF;
		int x0;
		if ((flags & 1) != 0)
			x0 = dx + (dxb + w);
		else
			x0 = dx - dxb;
		int y0;
		if ((flags & 2) != 0)
			y0 = dy + (dyb + h);
		else
			y0 = dy - dyb;
		quad[0] = x - (x0 << 8);
		quad[1] = y - (y0 << 8);
		quad[2] = quad[0] + (w << 8);
		quad[3] = quad[1] + (h << 8);
	}

	/**
	 * Gives the same scaled rectangle for a whole frame, with its top-left at x, y.
	 */
	public final void computeSpriteQuad(int quad[], int frame, int x, int y) {
		int pos = frame << 1;
		quad[0] = x;
		quad[1] = y;
		quad[2] = x + ((frameSizes[pos + 0] & 0xFF) << 8);
		quad[3] = y + ((frameSizes[pos + 1] & 0xFF) << 8);
	}

	public final void paintSprite(Graphics graphics, int frame, int x, int y, int flags) {
		// Remapping comes first, so every later lookup uses the substituted frame.
		if (remapIndex >= 0)
			frame = frameRemap[remapIndex][frame];
		int pos = frame << 1;
		int w = frameSizes[pos + 0] & 0xFF;
		int h = frameSizes[pos + 1] & 0xFF;
		if (w <= 0 || h <= 0)
			return;
		// Bit 1 alone maps to FLIP_HORIZONTAL, bit 2 alone to FLIP_VERTICAL, and both together to
		// ROTATE_180.
		int transform = 0;
		if ((flags & 1) != 0) {
			if ((flags & 2) != 0)
				transform = 180;
			else
				transform = 0x2000;
		} else if ((flags & 2) != 0)
			transform = 0x4000;
		Image image = null;
		// Cached instances draw their predecoded arrays with transparency always on, ignoring
		// paletteIndex and frameImages.
		if (ImageBank.fonts[0] != null && this == ImageBank.fonts[0]) {
			DirectUtils.getDirectGraphics(graphics).drawPixels(cachedPixels0[frame], true, 0, w, x, y, w, h,
					transform, 4444);
			return;
		} else if (ImageBank.fonts[2] != null && this == ImageBank.fonts[2]) {
			DirectUtils.getDirectGraphics(graphics).drawPixels(cachedPixels2[frame], true, 0, w, x, y, w, h,
					transform, 4444);
			return;
		} else if (ImageBank.fonts[4] != null && this == ImageBank.fonts[4]) {
			DirectUtils.getDirectGraphics(graphics).drawPixels(cachedPixels4[frame], true, 0, w, x, y, w, h,
					transform, 4444);
			return;
		} else if (ImageBank.fonts[7] != null && this == ImageBank.fonts[7] && frame == 0) {
			DirectUtils.getDirectGraphics(graphics).drawPixels(cachedPixels7[frame], true, 0, w, x, y, w, h,
					transform, 4444);
			return;
		}
		// Otherwise the image that cacheFrames made for the current palette is used; without one,
		// the frame is decoded into pixelBuffer on every call.
		if (frameImages != null && paletteIndex < frameImages.length && frameImages[paletteIndex] != null)
			image = frameImages[paletteIndex][frame];
		if (image == null) {
			if (!decodeFrame(frame))
				return;
			DirectUtils.getDirectGraphics(graphics).drawPixels(pixelBuffer, alpha, 0, w, x, y, w, h, transform,
					4444);
			return;
		} else {
			// Anchor 20 is Graphics.TOP|Graphics.LEFT.
			graphics.drawImage(image, x, y, 20);
			return;
		}
	}

	/**
	 * Paints the entries of a part list in order, so later entries draw over earlier ones.
	 */
	public final void paintFrameParts(Graphics graphics, int part, int x, int y, int flags, int dx, int dy) {
		int count = partCounts[part] & 0xFF;
		for (int k = 0; k < count; k++)
			paintPart(graphics, part, k, x, y, flags, dx, dy);

	}

	private void paintPart(Graphics graphics, int part, int k, int x, int y, int flags, int dx, int dy) {
		// Addition binds before the shift, so this is (partIndex[part]+k)*4, the offset of entry k
		// of the list.
		int pos = partIndex[part] + k << 2;
		// Byte 3 holds the two high bits of the target number, bit 0x10 that chooses a nested part
		// list over a frame, and a low nibble that toggles the flip bits.
		int attrs = partAttributes[pos + 3] & 0xFF;
		int p = (partAttributes[pos + 0] & 0xFF) | (attrs & 0xC0) << 2;
		int px;
		if ((flags & 1) != 0)
			px = x - partAttributes[pos + 1];
		else
			px = x + partAttributes[pos + 1];
		int py;
		if ((flags & 2) != 0)
			py = y - partAttributes[pos + 2];
		else
			py = y + partAttributes[pos + 2];
		if ((attrs & 0x10) != 0) {
			paintFrameParts(graphics, p, px, py, flags ^ attrs & 0xF, dx, dy);
			return;
		}
		// A flipped frame is moved back by its own width or height, so its far edge lands on the
		// mirrored offset.
		if ((flags & 1) != 0)
			px -= frameSizes[(p << 1) + 0] & 0xFF;
		if ((flags & 2) != 0)
			py -= frameSizes[(p << 1) + 1] & 0xFF;
		paintSprite(graphics, p, px, py, flags ^ attrs & 0xF);
	}

	/**
	 * Draws one frame record by painting the part list it names at x-dx, y-dy, after flag 0x20 has
	 * folded the record's offsets into dx and dy as in computeFrameQuad.
	 */
	public final void paintFrame(Graphics graphics, int frame, int offset, int x, int y, int flags, int dx, int dy) {
		int pos = (frameStart[frame] + offset) * 5;
		int part = (frameData[pos] & 0xFF) | (frameData[pos + 4] & 0xC0) << 2;
		if ((flags & 0x20) != 0) {
			if ((flags & 1) != 0) {
				dx += frameData[pos + 2];
			} else {
				dx -= frameData[pos + 2];
			}
			if ((flags & 2) != 0) {
				dy += frameData[pos + 3];
			} else {
				dy -= frameData[pos + 3];
			}
		}
		paintFrameParts(graphics, part, x - dx, y - dy, flags ^ frameData[pos + 4] & 0xF, dx, dy);
	}

	// Expands a frame's palette-indexed pixel data; sets alpha when any pixel is not fully opaque.
	private boolean decodeFrame(int frame) {
		// Returns false before writing anything when no pixel data was loaded or the current
		// palette slot is empty. The destination is a cache array for the instances in slots 0, 2
		// and 4 and for frame 0 of slot 7; otherwise it is pixelBuffer.
		if (pixelData == null || frameOffsets == null)
			return false;
		int pos = frame << 1;
		int w = frameSizes[pos + 0] & 0xFF;
		int h = frameSizes[pos + 1] & 0xFF;
		short dest[];
		if (ImageBank.fonts[0] != null && this == ImageBank.fonts[0])
			dest = cachedPixels0[frame];
		else if (ImageBank.fonts[2] != null && this == ImageBank.fonts[2])
			dest = cachedPixels2[frame];
		else if (ImageBank.fonts[4] != null && this == ImageBank.fonts[4])
			dest = cachedPixels4[frame];
		else if (ImageBank.fonts[7] != null && this == ImageBank.fonts[7] && frame == 0)
			dest = cachedPixels7[frame];
		else
			dest = pixelBuffer;
		short palette[];
		if ((palette = palettes[paletteIndex]) == null)
			return false;
		alpha = false;
		byte data[] = pixelData;
		int srcPos = frameOffsets[frame] & 0xFFFF;
		int outPos = 0;
		int count = w * h;
		switch (compressionType) {
		// Type -1 is run-length: the bits under codeMask index the palette, and the bits above
		// give the run length minus one. With codeMask 7 the shift is 3, so byte 43 paints
		// palette[3] six times.
		case -1:
			int shift;
			for (shift = 0; (codeMask & 1 << shift) != 0; shift++)
				;
			while (outPos < count) {
				int index;
				short s = palette[(index = data[srcPos++] & 0xFF) & codeMask];
				int run = index >> shift;
				while (run-- >= 0)
					dest[outPos++] = s;
				if ((s & 0xFFFFF000) != 0xFFFFF000)
					alpha = true;
			}
			break;

		// Type 5632 packs two 4-bit indices per byte, high nibble first.
		case 5632:
			while (outPos < count) {
				dest[outPos++] = palette[data[srcPos] >> 4 & 0xF];
				dest[outPos++] = palette[data[srcPos] & 0xF];
				srcPos++;
			}
			break;

		// Type 10225: a byte above 127 starts a run of (byte-128) copies of the entry named by the
		// next byte, and any other byte is itself the index of one pixel. Bytes 0x85, 0x02 give
		// five pixels of palette[2].
		case 10225:
			while (outPos < count) {
				int run;
				short s;
				if ((run = data[srcPos++] & 0xFF) > 127) {
					s = palette[data[srcPos++] & 0xFF];
					run -= 128;
					while (run-- > 0)
						dest[outPos++] = s;
				} else {
					s = palette[run];
					dest[outPos++] = s;
				}
				if ((s & 0xFFFFF000) != 0xFFFFF000)
					alpha = true;
			}
			break;

		// Type 22018 stores one palette index byte per pixel.
		case 22018:
			while (outPos < count)
				dest[outPos++] = palette[data[srcPos++] & 0xFF];
			break;
		}
		// The run-length types already checked opacity per run, so only the other types scan the
		// output. A pixel counts as opaque only when its sign-extended value has the top four bits
		// all set.
		if (compressionType != 10225 && compressionType != -1) {
			int total = w * h;
			for (int idx = 0; idx < total; idx++)
				if ((dest[idx] & 0xFFFFF000) != 0xFFFFF000) {
					alpha = true;
					break;
				}

		}
		return true;
	}

	/**
	 * The line gap is half of frame 0's height; it stays 0 until this is called.
	 */
	public final void updateLineSpacing() {
		lineSpacing = (frameSizes[1] & 0xFF) >> 1;
	}

	/**
	 * Fills the static textWidth and textHeight for the textStart to textEnd range of s. It uses
	 * frame 0's height per line and the same per-character advance as drawText.
	 */
	private void measureText(String s) {
		textWidth = 0;
		textHeight = frameSizes[1] & 0xFF;
		int lineWidth = 0;
		int start = textStart >= 0 ? textStart : 0;
		int end = textEnd >= 0 ? textEnd : s.length();
		for (int idx = start; idx < end; idx++) {
			char ch;
			if ((ch = s.charAt(idx)) == ' ') {
				// A space advances by frame 0's width plus the letter gap, which is the x offset
				// byte of attribute entry 0.
				lineWidth += (frameSizes[0] & 0xFF) + partAttributes[1];
				continue;
			}
			if (ch == '\n') {
				if (lineWidth > textWidth)
					textWidth = lineWidth;
				lineWidth = 0;
				textHeight += lineSpacing + (frameSizes[1] & 0xFF);
				continue;
			}
			int code;
			// Control character 1 skips the palette character after it, and 2 takes the next
			// character as a raw glyph code; other control characters add nothing.
			if (ch < ' ') {
				if (ch == '\001') {
					idx++;
					continue;
				}
				if (ch != '\002')
					continue;
				code = s.charAt(++idx);
			} else
				code = mapChar(ch);
			// Codes past the glyph list (part list 0), or codes whose frame lies past the frame
			// table, fall back to glyph 0.
			if (code >= getPartCount(0))
				code = 0;
			int pos;
			if ((pos = (partAttributes[code << 2] & 0xFF) << 1) >= frameSizes.length) {
				pos = 0;
				code = 0;
			}
			// The advance is the frame width, minus the glyph's own x offset, plus the gap.
			lineWidth += (frameSizes[pos] & 0xFF) - partAttributes[(code << 2) + 1] + partAttributes[1];
		}

		if (lineWidth > textWidth)
			textWidth = lineWidth;
		// The gap after the last glyph is dropped: two glyphs of widths 5 and 6, with zero offsets
		// and a gap of 1, measure 12.
		if (textWidth > 0)
			textWidth -= partAttributes[1];
	}

	/**
	 * Flags 8 and 1 align right or centre horizontally, and 0x20 and 2 align bottom or centre
	 * vertically. 0x2b is their union, so the text is measured only when some alignment needs it.
	 * The start y is moved up by the y offset byte of attribute entry 0.
	 */
	public final void drawText(Graphics graphics, String s, int x, int y, int flags) {
		int baseY = y - partAttributes[2];
		if ((flags & 0x2b) != 0) {
			measureText(s);
			if ((flags & 8) != 0)
				x -= textWidth;
			else if ((flags & 1) != 0)
				x -= textWidth >> 1;
			if ((flags & 0x20) != 0)
				baseY -= textHeight;
			else if ((flags & 2) != 0)
				baseY -= textHeight >> 1;
		}
		int penX = x;
		int penY = baseY;
		// Control character 1 can switch paletteIndex partway through the string, so the caller's
		// palette is saved here and restored after the loop.
		int savedPalette = paletteIndex;
		int start = textStart >= 0 ? textStart : 0;
		int end = textEnd >= 0 ? textEnd : s.length();
		for (int idx = start; idx < end; idx++) {
			char ch;
			if ((ch = s.charAt(idx)) == ' ') {
				penX += (frameSizes[0] & 0xFF) + partAttributes[1];
				continue;
			}
			if (ch == '\n') {
				penX = x;
				penY += lineSpacing + (frameSizes[1] & 0xFF);
				continue;
			}
			int code;
			if (ch < ' ') {
				if (ch == '\001') {
					idx++;
					paletteIndex = s.charAt(idx);
					continue;
				}
				if (ch != '\002')
					continue;
				code = s.charAt(++idx);
			} else
				code = mapChar(ch);
			if (code >= getPartCount(0))
				code = 0;
			int pos;
			if ((pos = (partAttributes[code << 2] & 0xFF) << 1) >= frameSizes.length) {
				pos = 0;
				code = 0;
			}
			// Each glyph is entry code of part list 0, painted unflipped through paintPart, so it
			// may itself be a nested part list.
			paintPart(graphics, 0, code, penX, penY, 0, 0, 0);
			penX += (frameSizes[pos] & 0xFF) - partAttributes[(code << 2) + 1] + partAttributes[1];
		}

		paletteIndex = savedPalette;
	}

	/**
	 * Looks up the glyph code in the static charMap, which must be set before any text call and be
	 * long enough for every character drawn.
	 */
	private static int mapChar(int ch) {
		return charMap[ch] & 0xFF;
	}

	/**
	 * Splits s at each newline and records each line's end index in the static lineEnds, which has
	 * room for 20 lines. Each line is drawn by drawText through textStart and textEnd. The range
	 * is then reset to -1, so later calls use whole strings again.
	 */
	public final void drawWrappedText(Graphics graphics, String s, int x, int y, int flags) {
		int lineCount = 0;
		int length = s.length();
		for (int idx = 0; idx < length; idx++)
			if (s.charAt(idx) == '\n')
				lineEnds[lineCount++] = idx;

		lineEnds[lineCount++] = length;
		int lineHeight = lineSpacing + (frameSizes[1] & 0xFF);
		// The block moves up only by its extra lines, since drawText still aligns each single
		// line. Three lines of height 12 start 12 pixels higher with flag 2 and 24 higher with
		// flag 0x20.
		if ((flags & 0x20) != 0)
			y -= lineHeight * (lineCount - 1);
		else if ((flags & 2) != 0)
			y -= lineHeight * (lineCount - 1) >> 1;
		for (int line = 0; line < lineCount; line++) {
			textStart = line > 0 ? lineEnds[line - 1] + 1 : 0;
			textEnd = lineEnds[line];
			drawText(graphics, s, x, y + line * lineHeight, flags);
		}

		textStart = -1;
		textEnd = -1;
	}

	/**
	 * Clamps t into 0..max, interpolates each RGB channel linearly, and always returns full alpha.
	 * From 0x000000 to 0xFF0000 with t 1 and max 2, it gives 0xFF7F0000.
	 */
	public static int blendColor(int from, int to, int t, int max) {
		if (t < 0)
			t = 0;
		if (t > max)
			t = max;
		int r1 = from >> 16 & 0xFF;
		int g1 = from >> 8 & 0xFF;
		int b1 = from & 0xFF;
		int r2 = to >> 16 & 0xFF;
		int g2 = to >> 8 & 0xFF;
		int b2 = to & 0xFF;
		int red = r1 + ((r2 - r1) * t) / max;
		int blue = b1 + ((b2 - b1) * t) / max;
		return 0xff000000 + (red << 16) + ((g1 + ((g2 - g1) * t) / max) << 8) + blue;
	}

	/**
	 * Reads count direct bits at even odds, halving the range per bit. It pulls in another input
	 * byte whenever the range drops below 2^24.
	 */
	private static long decodeBits(int count) {
		long result = 0L;
		for (int bit = count; bit > 0; bit--) {
			rangeRange >>= 1;
			result <<= 1;
			if (rangeCode >= rangeRange) {
				rangeCode -= rangeRange;
				result |= 1L;
			}
			if (rangeRange < 0x1000000L) {
				rangeRange <<= 8;
				rangeCode = (rangeCode << 8) | (inputBuffer[inputPos++] & 0xff);
			}
		}

		return result;
	}

	/**
	 * Decodes one adaptive bit with 11-bit probabilities out of 2048. A 0 moves the probability up
	 * by 1/32 of the remaining distance and a 1 moves it down by 1/32, so 1024 becomes 1056 or
	 * 992.
	 */
	private static int decodeBit(int index) {
		int prob = probs[index] & 0xffff;
		long bound = (rangeRange >> 11) * prob;
		int bit = 0;
		int newProb;
		if (rangeCode < bound) {
			rangeRange = bound;
			newProb = prob + ((2048 - prob) >> 5);
		} else {
			rangeRange -= bound;
			rangeCode -= bound;
			newProb = prob - (prob >> 5);
			bit = 1;
		}
		if (rangeRange < 0x1000000L) {
			rangeCode = (rangeCode << 8) | (inputBuffer[inputPos++] & 0xff);
			rangeRange <<= 8;
		}
		probs[index] = (short) newProb;
		return bit;
	}

	/**
	 * Walks a bit tree from node 1, building the value most significant bit first. For 3 bits, m
	 * ends in 8..15 and the result is m-8.
	 */
	private static int decodeBitTree(int base, int bits) {
		int m = 1;
		for (int k = bits; k > 0; k--)
			m = (m + m) + decodeBit(base + m);

		return m - (1 << bits);
	}

	/**
	 * Walks the same kind of tree, but bit i of the result is the i-th decoded bit, least
	 * significant first.
	 */
	private static int decodeReverseBitTree(int base, int bits) {
		int m = 1;
		int result = 0;
		for (int i = 0; i < bits; i++) {
			int bit = decodeBit(base + m);
			m = m + m + bit;
			result |= bit << i;
		}

		return result;
	}

	/**
	 * Two choice bits pick the range: 0..7 or 8..15 from 3-bit trees chosen by posState, or
	 * 16..271 from one 8-bit tree. The caller adds 2, giving lengths 2..273.
	 */
	private static int decodeLength(int base, int posState) {
		if (decodeBit(base + 0) == 0)
			return decodeBitTree(base + 2 + (posState << 3), 3);
		if (decodeBit(base + 1) == 0)
			return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
		return 16 + decodeBitTree(base + 258, 8);
	}

	// Decodes an LZMA stream into the shared output buffer.
	public static byte[] decompress(byte[] input) {
		// The header is the LZMA layout: byte 0 packs lc, lp and pb, and bytes 1 to 4 give the
		// dictionary size, which is not read because the whole output buffer is the window. The
		// low four bytes of the size field from byte 5 give decodedSize.
		decodedSize = 0;
		if (input == null)
			return null;
		inputBuffer = input;
		for (int byteIdx = 0; byteIdx < 4; byteIdx++)
			decodedSize += (inputBuffer[byteIdx + 5] & 0xFF) << 8 * byteIdx;

		// Byte 93 gives pb 2, lp 0 and lc 3.
		int props = inputBuffer[0] & 0xFF;
		int pb = 0;
		while (props >= 45) {
			pb++;
			props -= 45;
		}
		int lp = 0;
		while (props >= 9) {
			lp++;
			props -= 9;
		}
		int lc = props;
		byte[] window = outputBuffer;
		// The literal coders follow 1846 fixed probabilities, at 768 per literal context. With lc
		// 3 and lp 0, that is 7990 of the 16384 shared entries, all reset to 1024, an even split.
		int numProbs = 1846 + (768 << lc + lp);
		int state = 0;
		int lastMatch = 0;
		byte prev = 0;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int outPos = 0;
		int posMask = (1 << pb) - 1;
		int lpMask = (1 << lp) - 1;
		for (int k = 0; k < numProbs; k++)
			probs[k] = 1024;

		// The compressed data begins after the 13-byte header, and the range decoder is primed
		// with five bytes.
		inputPos = 13;
		rangeCode = 0L;
		rangeRange = 0xffffffffL;
		for (int k = 0; k < 5; k++)
			rangeCode = (rangeCode << 8) | (inputBuffer[inputPos++] & 0xff);

		while (outPos < decodedSize) {
			int posState = outPos & posMask;
			if (decodeBit(0 + (state << 4) + posState) == 0) {
				// The literal context combines the low lp bits of the position with the top lc
				// bits of the previous byte.
				int litBase = 1846 + 768 * (((outPos & lpMask) << lc) + ((prev & 0xff) >> (8 - lc)));
				if (state < 4)
					state = 0;
				else if (state < 10)
					state -= 3;
				else
					state -= 6;
				// Right after a match, the literal is decoded against the byte at distance rep0
				// with the matched probability set, until the first differing bit; the plain set
				// is used from then on.
				if (lastMatch != 0) {
					int symbol = 1;
					int matchByte = window[outPos - rep0] & 0xff;
					do {
						int matchBit = (matchByte >> 7) & 1;
						matchByte <<= 1;
						int decoded = decodeBit(litBase + ((1 + matchBit) << 8) + symbol);
						symbol = (symbol << 1) | decoded;
						if (matchBit != decoded) {
							while (symbol < 256)
								symbol = symbol + symbol | decodeBit(litBase + symbol);

							break;
						}
					} while (symbol < 256);
					prev = (byte) symbol;
					lastMatch = 0;
				} else {
					int symbol = 1;
					while ((symbol = symbol + symbol | decodeBit(litBase + symbol)) < 256)
						;
					prev = (byte) symbol;
				}
				window[outPos++] = prev;
				continue;
			}
			// Every match branch sets this flag, so the next literal is decoded in matched mode.
			lastMatch = 1;
			int lenCode;
			// Offsets 192, 204, 216, 228 and 240 hold the is-rep, rep0, rep1, rep2 and rep0-long
			// bits. A short rep copies one byte from rep0.
			if (decodeBit(192 + state) == 1) {
				if (decodeBit(204 + state) == 0) {
					if (decodeBit(240 + (state << 4) + posState) == 0) {
						state = state < 7 ? 9 : 11;
						prev = window[outPos - rep0];
						window[outPos++] = prev;
						continue;
					}
				} else {
					// Using rep1, rep2 or rep3 moves it to the front of the four recent distances.
					int repTmp;
					if (decodeBit(216 + state) == 0)
						repTmp = rep1;
					else {
						if (decodeBit(228 + state) == 0)
							repTmp = rep2;
						else {
							repTmp = rep3;
							rep3 = rep2;
						}
						rep2 = rep1;
					}
					rep1 = rep0;
					rep0 = repTmp;
				}
				lenCode = decodeLength(1332, posState);
				state = state < 7 ? 8 : 11;
			} else {
				// A new match pushes the recent distances down and decodes a fresh one: first a
				// 6-bit slot whose tree is chosen by the length, capped at 3, then any extra bits.
				rep3 = rep2;
				rep2 = rep1;
				rep1 = rep0;
				state = state < 7 ? 7 : 10;
				lenCode = decodeLength(818, posState);
				int slot;
				if ((slot = decodeBitTree(432 + ((lenCode < 4 ? lenCode : 3) << 6), 6)) >= 4) {
					// Slots 4 to 13 take their low bits from reverse trees, and higher slots take
					// direct bits plus a 4-bit aligned tail. Slot 6 has 2 extra bits and base 8,
					// giving 8..11 before the increment.
					int numBits = (slot >> 1) - 1;
					int base = (2 | (slot & 1)) << numBits;
					if (slot < 14)
						rep0 = base + decodeReverseBitTree(688 + base - slot - 1, numBits);
					else {
						rep0 = (int) (base + (decodeBits(numBits - 4) << 4))
								+ decodeReverseBitTree(802, 4);
					}
				} else
					rep0 = slot;
				// Distances are stored minus one, so the increment gives the real backward offset.
				rep0++;
			}
			// The end marker decodes as all ones, the increment wraps it to zero, and that stops
			// decoding.
			if (rep0 == 0)
				break;
			lenCode += 2;
			// Copying byte by byte lets a match overlap its own output. The loop stops at
			// decodedSize, even partway through a match.
			do {
				prev = window[outPos - rep0];
				window[outPos++] = prev;
			} while (--lenCode > 0 && outPos < decodedSize);
		}
		// Returns the shared outputBuffer. Only its first decodedSize bytes are valid, and the
		// next call overwrites it.
		return window;
	}

}
