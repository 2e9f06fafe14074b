import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A packed sprite: modules (pixel rectangles), frames made of parts that place modules, keyframed
 * animations, up to eight palettes, and per-palette module images (made by buildCache, or on first
 * draw while the pixel data is kept). The font is a sprite whose frame 0 holds one part per glyph,
 * picked through the character map in charMap.
 */
public final class Sprite
{
    /**
     * ARGB scratch for building one module's image, shared by all sprites; a module may hold at
     * most 128 * 160 pixels.
     */
    public static int[] pixelBuffer = new int[128 * 160];
    /**
     * Character map from the boot pack: the glyph part of each character code.
     */
    public static byte[] charMap;
    /**
     * Probability table of the LZMA decoder; dropped to free memory and made again on the next
     * unpack.
     */
    public static short[] probabilities;

    /**
     * Palette count; each palette has its own slot of images in imageCache.
     */
    public int paletteCount;
    /**
     * Palette used for drawing and for the images getModuleImage makes.
     */
    public int palette;
    public Image[][] imageCache;
    /**
     * Encoded module pixels, the palettes (ARGB) and each module's start in the pixels; the caller
     * drops all three once the images it needs are made.
     */
    public byte[] rawData;
    public int[][] paletteColors;
    public short[] moduleOffsets;

    private short encoding;
    private int bitDepth;
    private byte[] moduleSizes;
    private byte[] parts;
    private byte[] partCounts;
    private short[] partStart;
    private byte[] keyframes;
    private short[] animStart;
    private int lineSpacing;

    private static int textWidth;
    private static int textHeight;
    private static int textStart = -1;
    private static int textEnd = -1;
    private static int[] lineEnds = new int[20];

    private static byte[] inputData;
    private static int inputPos;
    private static long rangeBound;
    private static long rangeCode;

    public final void load(byte[] data, int offset)
    {
        try
        {
            if (data == null)
            {
                return;
            }
            offset += 6;

            int numModules = GameView.readShort(data, offset);
            offset += 2;
            if (numModules > 0)
            {
                moduleSizes = new byte[numModules << 1];
                System.arraycopy(data, offset, moduleSizes, 0, moduleSizes.length);
                offset += moduleSizes.length;
            }

            int numParts = GameView.readShort(data, offset);
            offset += 2;
            if (numParts > 0)
            {
                parts = new byte[numParts << 2];
                System.arraycopy(data, offset, parts, 0, parts.length);
                offset += parts.length;
            }

            // Frame records (part count, pad, first part), then one bounding box per frame, which
            // nothing here reads.
            int numFrames = GameView.readShort(data, offset);
            offset += 2;
            if (numFrames > 0)
            {
                partCounts = new byte[numFrames];
                partStart = new short[numFrames];
                for (int i = 0; i < numFrames; i++)
                {
                    partCounts[i] = data[offset++];
                    offset++;
                    partStart[i] = GameView.readShort(data, offset);
                    offset += 2;
                }
                offset += numFrames << 2;
            }

            int numKeyframes = GameView.readShort(data, offset);
            offset += 2;
            if (numKeyframes > 0)
            {
                keyframes = new byte[numKeyframes * 5];
                System.arraycopy(data, offset, keyframes, 0, keyframes.length);
                offset += keyframes.length;
            }

            int numAnims = GameView.readShort(data, offset);
            offset += 2;
            if (numAnims > 0)
            {
                animStart = new short[numAnims];
                for (int i = 0; i < numAnims; i++)
                {
                    if (data[offset++] != 0)
                    {
                        animStart[i] = GameView.readShort(data, offset);
                        offset += 2;
                    }
                }
            }

            if (numModules <= 0)
            {
                return;
            }

            // Palettes become ARGB: 0x4444 entries are widened, 0x8888 entries are four bytes
            // blue, green, red, alpha.
            int format = GameView.readShort(data, offset);
            offset += 2;
            paletteCount = data[offset++] & 0xff;
            int entries = data[offset++] & 0xff;
            paletteColors = new int[8][];
            for (int i = 0; i < paletteCount; i++)
            {
                paletteColors[i] = new int[entries];
                for (int j = 0; j < entries; j++)
                {
                    if (format == 0x4444)
                    {
                        int c = GameView.readShort(data, offset) & 0xffff;
                        offset += 2;
                        paletteColors[i][j] = (c >> 12) * 17 << 24 | (c >> 8 & 15) * 17 << 16 | (c >> 4 & 15) * 17 << 8 | (c & 15) * 17;
                    }
                    else
                    {
                        paletteColors[i][j] = GameView.readInt(data, offset);
                        offset += 4;
                    }
                }
            }

            encoding = GameView.readShort(data, offset);
            offset += 2;
            // Encoding -1 packs a palette index in the low bits and a repeat count above them.
            if (encoding == -1)
            {
                int n = entries - 1;
                bitDepth = 1;
                while (n != 0)
                {
                    n >>= 1;
                    bitDepth <<= 1;
                }
                bitDepth--;
            }

            moduleOffsets = new short[numModules];
            int total = 0;
            int pos = offset;
            for (int i = 0; i < numModules; i++)
            {
                int size = GameView.readShort(data, pos) & 0xffff;
                moduleOffsets[i] = (short) total;
                pos += 2 + size;
                total += size;
            }
            rawData = new byte[total];
            for (int i = 0; i < numModules; i++)
            {
                int size = GameView.readShort(data, offset) & 0xffff;
                offset += 2;
                System.arraycopy(data, offset, rawData, moduleOffsets[i] & 0xffff, size);
                offset += size;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Pre-renders modules start to end (-1 for the last) in palette slot dst, copying them from
     * slot src when src is not negative.
     */
    public final void buildCache(int dst, int start, int end, int src)
    {
        if (moduleSizes == null)
        {
            return;
        }
        if (end == -1)
        {
            end = (moduleSizes.length >> 1) - 1;
        }
        if (imageCache == null)
        {
            imageCache = new Image[paletteCount][];
        }
        if (imageCache[dst] == null)
        {
            imageCache[dst] = new Image[moduleSizes.length >> 1];
        }
        if (src >= 0)
        {
            for (int i = start; i <= end; i++)
            {
                imageCache[dst][i] = imageCache[src][i];
            }
            return;
        }
        int saved = palette;
        palette = dst;
        for (int i = start; i <= end; i++)
        {
            imageCache[dst][i] = getModuleImage(i);
        }
        palette = saved;
    }

    /**
     * Sets colour palette index from the data's little-endian 0x4444 entries, as load reads the
     * sprite's own; null keeps the palette the sprite holds (palette 0).
     */
    public final void setPaletteData(int index, byte[] data)
    {
        if (data == null)
        {
            return;
        }
        paletteColors[index] = new int[data.length >> 1];
        for (int j = 0; j < paletteColors[index].length; j++)
        {
            int c = GameView.readShort(data, j << 1) & 0xffff;
            paletteColors[index][j] = (c >> 12) * 17 << 24 | (c >> 8 & 15) * 17 << 16 | (c >> 4 & 15) * 17 << 8 | (c & 15) * 17;
        }
        if (paletteCount <= index)
        {
            paletteCount = index + 1;
        }
    }

    /**
     * One image of a module in the current palette, or null for an empty module.
     */
    public final Image getModuleImage(int index)
    {
        int width = moduleSizes[index << 1] & 0xff;
        int height = moduleSizes[(index << 1) + 1] & 0xff;
        if (width <= 0 || height <= 0 || !fillPixels(index))
        {
            return null;
        }
        return Image.createRGBImage(pixelBuffer, width, height, true);
    }

    /**
     * Draws keyframe keyframe of animation anim: its frame at its offset, its flip bits added.
     */
    public final void drawAnimFrame(Graphics g, int anim, int keyframe, int x, int y, int flags, int offsetX, int offsetY)
    {
        int pos = (animStart[anim] + keyframe) * 5;
        int frame = (keyframes[pos] & 0xff) | (keyframes[pos + 4] & 0xc0) << 2;
        if ((flags & 0x20) != 0)
        {
            offsetX += (flags & 1) != 0 ? keyframes[pos + 2] : -keyframes[pos + 2];
            offsetY += (flags & 2) != 0 ? keyframes[pos + 3] : -keyframes[pos + 3];
        }
        drawFrame(g, frame, x - offsetX, y - offsetY, flags ^ (keyframes[pos + 4] & 0x0f), offsetX, offsetY);
    }

    /**
     * Draws every part of a frame at x, y; flags bit 1 mirrors horizontally, bit 2 vertically.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY)
    {
        int count = partCounts[frame] & 0xff;
        for (int i = 0; i < count; i++)
        {
            drawPart(g, frame, i, x, y, flags, offsetX, offsetY);
        }
    }

    private void drawPart(Graphics g, int frame, int part, int x, int y, int flags, int offsetX, int offsetY)
    {
        int pos = (partStart[frame] + part) << 2;
        int partFlags = parts[pos + 3] & 0xff;
        int module = (parts[pos] & 0xff) | (partFlags & 0xc0) << 2;
        int px = (flags & 1) != 0 ? x - parts[pos + 1] : x + parts[pos + 1];
        int py = (flags & 2) != 0 ? y - parts[pos + 2] : y + parts[pos + 2];
        // Flag 0x10 makes the part a whole frame instead of a module.
        if ((partFlags & 0x10) != 0)
        {
            drawFrame(g, module, px, py, flags ^ (partFlags & 0x0f), offsetX, offsetY);
            return;
        }
        if ((flags & 1) != 0)
        {
            px -= moduleSizes[module << 1] & 0xff;
        }
        if ((flags & 2) != 0)
        {
            py -= moduleSizes[(module << 1) + 1] & 0xff;
        }
        drawModule(g, module, px, py, flags ^ (partFlags & 0x0f));
    }

    /**
     * Draws a module from its image in the current palette, rendering and keeping the image on
     * first use; transform bit 1 mirrors, bit 2 flips.
     */
    private void drawModule(Graphics g, int index, int x, int y, int transform)
    {
        Image image = null;
        if (imageCache != null && palette < imageCache.length && imageCache[palette] != null)
        {
            image = imageCache[palette][index];
        }
        if (image == null)
        {
            if ((image = getModuleImage(index)) == null)
            {
                return;
            }
            if (imageCache == null)
            {
                imageCache = new Image[paletteCount][];
            }
            if (imageCache[palette] == null)
            {
                imageCache[palette] = new Image[moduleSizes.length >> 1];
            }
            imageCache[palette][index] = image;
        }
        // MIDP transforms: 2 mirror, 1 mirror rotated 180 (a vertical flip), 3 rotate 180.
        int midp = (transform & 3) == 1 ? 2 : (transform & 3) == 2 ? 1 : transform & 3;
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), midp, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Decodes a module into pixelBuffer with the current palette; false once the pixel data or
     * that palette is gone.
     */
    private boolean fillPixels(int index)
    {
        if (rawData == null || moduleOffsets == null || paletteColors == null || paletteColors[palette] == null)
        {
            return false;
        }
        int[] colors = paletteColors[palette];
        int[] out = pixelBuffer;
        byte[] data = rawData;
        int pos = moduleOffsets[index] & 0xffff;
        int size = (moduleSizes[index << 1] & 0xff) * (moduleSizes[(index << 1) + 1] & 0xff);
        int n = 0;
        switch (encoding)
        {
        // Below 128 a byte is one pixel's index; from 128 it repeats the next byte's color
        // (byte - 128) times.
        case 0x27F1:
            while (n < size)
            {
                int count = data[pos++] & 0xff;
                if (count > 127)
                {
                    int color = colors[data[pos++] & 0xff];
                    for (count -= 128; count > 0; count--)
                    {
                        out[n++] = color;
                    }
                }
                else
                {
                    out[n++] = colors[count];
                }
            }
            break;

        case 0x5602:
            while (n < size)
            {
                out[n++] = colors[data[pos++] & 0xff];
            }
            break;

        case 0x1600:
            while (n < size)
            {
                out[n++] = colors[(data[pos] >> 4) & 15];
                out[n++] = colors[data[pos++] & 15];
            }
            break;

        case -1:
            int shift = 0;
            while ((bitDepth & (1 << shift)) != 0)
            {
                shift++;
            }
            while (n < size)
            {
                int b = data[pos++] & 0xff;
                int color = colors[b & bitDepth];
                for (int i = b >> shift; i >= 0; i--)
                {
                    out[n++] = color;
                }
            }
            break;

        default:
            return false;
        }
        return true;
    }

    /**
     * Half a glyph height between lines; call once the font is loaded.
     */
    public final void prepare()
    {
        lineSpacing = (moduleSizes[1] & 0xff) >> 1;
    }

    /**
     * Width of glyph part frame plus the spacing in part 0's x offset.
     */
    private int advance(int frame)
    {
        if (frame >= (partCounts[0] & 0xff))
        {
            frame = 0;
        }
        return (moduleSizes[(parts[frame << 2] & 0xff) << 1] & 0xff) - parts[(frame << 2) + 1] + parts[1];
    }

    private void measureText(String text)
    {
        textWidth = 0;
        textHeight = moduleSizes[1] & 0xff;
        int w = 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        for (int i = textStart >= 0 ? textStart : 0; i < end; i++)
        {
            char c = text.charAt(i);
            if (c == ' ')
            {
                w += (moduleSizes[0] & 0xff) + parts[1];
            }
            else if (c == '\n')
            {
                textWidth = Math.max(textWidth, w);
                w = 0;
                textHeight += lineSpacing + (moduleSizes[1] & 0xff);
            }
            else if (c == '\u0002')
            {
                w += advance(text.charAt(++i));
            }
            else if (c == '\u0001')
            {
                i++;
            }
            else if (c > ' ')
            {
                w += advance(charMap[c & 0xff] & 0xff);
            }
        }
        textWidth = Math.max(textWidth, w);
        if (textWidth > 0)
        {
            textWidth -= parts[1];
        }
    }

    /**
     * Width in pixels of text as drawString lays it out.
     */
    public final int stringWidth(String text)
    {
        measureText(text);
        return textWidth;
    }

    /**
     * Draws text with a Graphics anchor (1 centre, 8 right, 2 middle, 32 bottom); '\n' starts a
     * line, '\u0001' c switches to palette c, '\u0002' c draws glyph part c.
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        int top = y - parts[2];
        if ((anchor & 0x2b) != 0)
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
                top -= textHeight;
            }
            else if ((anchor & 2) != 0)
            {
                top -= textHeight >> 1;
            }
        }
        int cx = x;
        int cy = top;
        int saved = palette;
        int end = textEnd >= 0 ? textEnd : text.length();
        for (int i = textStart >= 0 ? textStart : 0; i < end; i++)
        {
            char c = text.charAt(i);
            int frame;
            if (c == ' ')
            {
                cx += (moduleSizes[0] & 0xff) + parts[1];
                continue;
            }
            else if (c == '\n')
            {
                cx = x;
                cy += lineSpacing + (moduleSizes[1] & 0xff);
                continue;
            }
            else if (c == '\u0001')
            {
                palette = text.charAt(++i);
                continue;
            }
            else if (c == '\u0002')
            {
                frame = text.charAt(++i);
            }
            else if (c > ' ')
            {
                frame = charMap[c & 0xff] & 0xff;
            }
            else
            {
                continue;
            }
            if (frame >= (partCounts[0] & 0xff))
            {
                frame = 0;
            }
            drawPart(g, 0, frame, cx, cy, 0, 0, 0);
            cx += advance(frame);
        }
        palette = saved;
    }

    /**
     * Draws each '\n'-separated line with drawString, the block placed by the anchor's vertical
     * bits.
     */
    public final void drawWrappedString(Graphics g, String text, int x, int y, int anchor)
    {
        int lines = 0;
        int length = text.length();
        for (int i = 0; i < length; i++)
        {
            if (text.charAt(i) == '\n')
            {
                lineEnds[lines++] = i;
            }
        }
        lineEnds[lines++] = length;
        int lineHeight = lineSpacing + (moduleSizes[1] & 0xff);
        if ((anchor & 0x20) != 0)
        {
            y -= lineHeight * (lines - 1);
        }
        else if ((anchor & 2) != 0)
        {
            y -= lineHeight * (lines - 1) >> 1;
        }
        for (int i = 0; i < lines; i++)
        {
            textStart = i > 0 ? lineEnds[i - 1] + 1 : 0;
            textEnd = lineEnds[i];
            drawString(g, text, x, y + i * lineHeight, anchor);
        }
        textStart = -1;
        textEnd = -1;
    }

    /**
     * Opaque color step of maxStep of the way from c1 to c2 (step clamped to 0..maxStep).
     */
    public static int blendColor(int c1, int c2, int step, int maxStep)
    {
        if (step < 0)
        {
            step = 0;
        }
        if (step > maxStep)
        {
            step = maxStep;
        }
        int r = (c1 >> 16 & 0xff) + ((c2 >> 16 & 0xff) - (c1 >> 16 & 0xff)) * step / maxStep;
        int g = (c1 >> 8 & 0xff) + ((c2 >> 8 & 0xff) - (c1 >> 8 & 0xff)) * step / maxStep;
        int b = (c1 & 0xff) + ((c2 & 0xff) - (c1 & 0xff)) * step / maxStep;
        return 0xff000000 + (r << 16) + (g << 8) + b;
    }

    private static int readBit(int index)
    {
        int p = probabilities[index] & 0xffff;
        long bound = (rangeBound >> 11) * p;
        int bit;
        if (rangeCode < bound)
        {
            rangeBound = bound;
            probabilities[index] = (short) (p + ((2048 - p) >> 5));
            bit = 0;
        }
        else
        {
            rangeBound -= bound;
            rangeCode -= bound;
            probabilities[index] = (short) (p - (p >> 5));
            bit = 1;
        }
        if (rangeBound < (1 << 24))
        {
            rangeBound <<= 8;
            rangeCode = (rangeCode << 8) | (inputData[inputPos++] & 0xff);
        }
        return bit;
    }

    private static int readDirect(int numBits)
    {
        int value = 0;
        while (--numBits >= 0)
        {
            rangeBound >>= 1;
            value <<= 1;
            if (rangeCode >= rangeBound)
            {
                rangeCode -= rangeBound;
                value |= 1;
            }
            if (rangeBound < (1 << 24))
            {
                rangeBound <<= 8;
                rangeCode = (rangeCode << 8) | (inputData[inputPos++] & 0xff);
            }
        }
        return value;
    }

    private static int readTree(int index, int numBits)
    {
        int m = 1;
        for (int i = 0; i < numBits; i++)
        {
            m = (m << 1) + readBit(index + m);
        }
        return m - (1 << numBits);
    }

    private static int readReverseTree(int index, int numBits)
    {
        int m = 1;
        int symbol = 0;
        for (int i = 0; i < numBits; i++)
        {
            int bit = readBit(index + m);
            m = (m << 1) + bit;
            symbol |= bit << i;
        }
        return symbol;
    }

    private static int readLength(int index, int posState)
    {
        if (readBit(index) == 0)
        {
            return readTree(index + 2 + (posState << 3), 3);
        }
        if (readBit(index + 1) == 0)
        {
            return 8 + readTree(index + 130 + (posState << 3), 3);
        }
        return 16 + readTree(index + 258, 8);
    }

    /**
     * Decodes LZMA-alone data (props byte, dictionary size, 64-bit size, stream) into a new array
     * of the decoded size; null gives null.
     */
    public static byte[] unpack(byte[] data)
    {
        if (data == null)
        {
            return null;
        }
        inputData = data;
        int size = GameView.readInt(data, 5);
        int props = data[0] & 0xff;
        int pb = props / 45;
        int lp = props % 45 / 9;
        int lc = props % 9;
        if (probabilities == null)
        {
            probabilities = new short[1846 + (768 << 4)];
        }
        for (int i = 1846 + (768 << (lc + lp)) - 1; i >= 0; i--)
        {
            probabilities[i] = 1024;
        }
        byte[] out = new byte[size];
        int posMask = (1 << pb) - 1;
        int literalPosMask = (1 << lp) - 1;
        int state = 0;
        boolean afterMatch = false;
        byte previous = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int n = 0;
        inputPos = 13;
        rangeCode = 0;
        rangeBound = 0xffffffffL;
        for (int i = 0; i < 5; i++)
        {
            rangeCode = (rangeCode << 8) | (inputData[inputPos++] & 0xff);
        }
        while (n < size)
        {
            int posState = n & posMask;
            if (readBit((state << 4) + posState) == 0)
            {
                int probs = 1846 + 768 * (((n & literalPosMask) << lc) + ((previous & 0xff) >> (8 - lc)));
                int symbol = 1;
                state = state < 4 ? 0 : state < 10 ? state - 3 : state - 6;
                if (afterMatch)
                {
                    int match = out[n - rep0] & 0xff;
                    do
                    {
                        int matchBit = (match >> 7) & 1;
                        match <<= 1;
                        int bit = readBit(probs + ((1 + matchBit) << 8) + symbol);
                        symbol = (symbol << 1) | bit;
                        if (matchBit != bit)
                        {
                            break;
                        }
                    }
                    while (symbol < 0x100);
                    afterMatch = false;
                }
                while (symbol < 0x100)
                {
                    symbol = (symbol << 1) | readBit(probs + symbol);
                }
                previous = (byte) symbol;
                out[n++] = previous;
                continue;
            }
            int length;
            afterMatch = true;
            if (readBit(192 + state) == 1)
            {
                if (readBit(204 + state) == 0)
                {
                    // Short rep: one byte from rep0.
                    if (readBit(240 + (state << 4) + posState) == 0)
                    {
                        state = state < 7 ? 9 : 11;
                        previous = out[n - rep0];
                        out[n++] = previous;
                        continue;
                    }
                }
                else
                {
                    int distance;
                    if (readBit(216 + state) == 0)
                    {
                        distance = rep1;
                    }
                    else
                    {
                        if (readBit(228 + state) == 0)
                        {
                            distance = rep2;
                        }
                        else
                        {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                length = readLength(1332, posState);
                state = state < 7 ? 8 : 11;
            }
            else
            {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                length = readLength(818, posState);
                int slot = readTree(432 + ((length < 4 ? length : 3) << 6), 6);
                if (slot >= 4)
                {
                    int bits = (slot >> 1) - 1;
                    rep0 = (2 | (slot & 1)) << bits;
                    if (slot < 14)
                    {
                        rep0 += readReverseTree(688 + rep0 - slot - 1, bits);
                    }
                    else
                    {
                        rep0 += (readDirect(bits - 4) << 4) + readReverseTree(802, 4);
                    }
                }
                else
                {
                    rep0 = slot;
                }
                rep0++;
                // Distance 0xFFFFFFFF + 1 is the end marker.
                if (rep0 == 0)
                {
                    break;
                }
            }
            for (length += 2; length > 0 && n < size; length--)
            {
                previous = out[n - rep0];
                out[n++] = previous;
            }
        }
        return out;
    }
}
