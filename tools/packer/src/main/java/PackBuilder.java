/*
 * Writes a program's resource packs from readable sources: PackBuilder <srcDir> <outDir>.
 *
 * Every srcDir/NAME.pack becomes outDir/NAME: u16 LE N, N u32 LE offsets (relative to the data
 * start, so offset 0 is 0), then the data; N is the entry count + 1, the last offset marks the end,
 * so entry i spans [off i, off i+1). Every srcDir/NAME.png.txt ("W H RRGGBB") becomes a flat
 * outDir/NAME.png.
 *
 * A .pack is text: '#' starts a comment, blank lines are skipped, every other line is one
 * directive giving one entry, in order. Paths are relative to the .pack file.
 *   empty                   zero-length entry
 *   bytes TOKENS...         each token one byte; V:2, V:3, V:4 write V little-endian in that many
 *                           bytes; decimal, 0x hex or negative; @FILE splices the tokens of a text
 *                           file (same syntax, '#' comments, any whitespace)
 *   file PATH               the raw bytes of a file
 *   strings PATH            UTF-8 text, one string per line ('\n' escapes a line break): the
 *                           strings NUL-terminated, back to back. No offsets entry is written; add
 *                           `empty` (or bytes) after it where the canvas reads one.
 *   grid PATH               lines "= C VALUE" map a character to a byte; the other non-blank lines
 *                           are rows of equal width; W*H bytes, row 0 first
 *   sprite KEY=VALUE...     placeholder sprite in Sprite.load's format (below)
 *   font KEY=VALUE...       font sprite: frame 0 has one part per glyph, glyphs drawn from an AWT font
 *   charmap PATH            256-byte character map of a glyph file (the glyph part index per code)
 *   lzma DIRECTIVE...       the entry of DIRECTIVE, LZMA-alone (lc 3, lp 0, pb 2, 64 KiB dictionary,
 *                           the real u64 size; the input must not exceed 71680 bytes)
 *   sine [SCALE]            181 s16 LE values, round(sin(i degrees) * SCALE), SCALE default 256
 *   silence midi|wav        a tiny valid silent clip
 *
 * sprite keys, read in order: size=WxH, color=RRGGBB, at=DX,DY (part offset, default 0,0: the
 * top-left at the draw point) and border=1 (a darker 1-pixel outline) set what the next frames
 * get; frames=N adds N such frames, frame=WxH,DX,DY[,RRGGBB] adds one; anims=A or anims=AxK adds
 * A animations of K keyframes (keyframe j of animation a shows frame (a*K + j) mod F);
 * anim=F0,F1,... adds one animation; @FILE splices keys from a text file ('#' comments). Frame i
 * is one part showing module i at its offset. Two 0x4444 palettes: palette 0 is transparent, then
 * each color and its dark shade; palette 1 the same lightened half way to white. Pixels RLE 0x27F1.
 * font keys: glyphs=PATH (one glyph per line, part index = line number; the line's first
 * character is drawn, and the codes mapped to it are that character (if < 256) and every further
 * character on the line), name=SansSerif, style=plain|bold, size=PT, color=RRGGBB (palette 0),
 * highlight=RRGGBB (palette 1), third=RRGGBB (adds palette 2), spacing=N (part 0's x offset, which drawText adds after every
 * glyph). Every glyph module is as tall as the font's inked rows and as wide as its advance; part 0
 * is the fallback (unmapped codes read 0) and its width plus the spacing is the space width.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class PackBuilder
{
    public static void main(String[] args) throws IOException
    {
        System.setProperty("java.awt.headless", "true");
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        File[] files = src.listFiles();
        if (files == null)
        {
            return;
        }
        for (File f : files)
        {
            String name = f.getName();
            if (name.endsWith(".pack"))
            {
                write(new File(out, name.substring(0, name.length() - 5)), pack(f));
            }
            else if (name.endsWith(".png.txt"))
            {
                String[] t = text(f).trim().split("\\s+");
                int w = Integer.parseInt(t[0]);
                int h = Integer.parseInt(t[1]);
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new java.awt.Color(Integer.parseInt(t[2], 16)));
                g.fillRect(0, 0, w, h);
                g.dispose();
                ImageIO.write(img, "png", new File(out, name.substring(0, name.length() - 4)));
            }
        }
    }

    static byte[] pack(File f) throws IOException
    {
        List<byte[]> entries = new ArrayList<>();
        int n = 0;
        for (String line : text(f).split("\n"))
        {
            n++;
            int hash = line.indexOf('#');
            if (hash >= 0)
            {
                line = line.substring(0, hash);
            }
            line = line.trim();
            if (line.isEmpty())
            {
                continue;
            }
            try
            {
                entries.add(entry(line, f.getParentFile()));
            }
            catch (RuntimeException e)
            {
                throw new IOException(f + ":" + n + ": " + e, e);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, entries.size() + 1, 2);
        int off = 0;
        le(out, 0, 4);
        for (byte[] e : entries)
        {
            off += e.length;
            le(out, off, 4);
        }
        for (byte[] e : entries)
        {
            out.write(e);
        }
        return out.toByteArray();
    }

    static byte[] entry(String line, File dir) throws IOException
    {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (w[0])
        {
        case "empty":
            break;
        case "bytes":
            tokens(out, arg, dir);
            break;
        case "file":
            out.write(Files.readAllBytes(new File(dir, arg).toPath()));
            break;
        case "strings":
            String[] lines = text(new File(dir, arg)).split("\n", -1);
            int count = lines.length;
            if (count > 0 && lines[count - 1].isEmpty())
            {
                count--;
            }
            for (int i = 0; i < count; i++)
            {
                out.write(lines[i].replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
                out.write(0);
            }
            break;
        case "grid":
            grid(out, new File(dir, arg));
            break;
        case "sprite":
            sprite(out, keys(arg, dir));
            break;
        case "font":
            font(out, keys(arg, dir), dir);
            break;
        case "charmap":
            byte[] map = new byte[256];
            List<String> glyphs = glyphs(new File(dir, arg));
            for (int i = 0; i < glyphs.size(); i++)
            {
                for (char c : codes(glyphs.get(i)))
                {
                    map[c] = (byte) i;
                }
            }
            out.write(map);
            break;
        case "lzma":
            byte[] raw = entry(arg, dir);
            if (raw.length > 71680)
            {
                throw new IllegalArgumentException("lzma input over 71680 bytes: " + raw.length);
            }
            LZMA2Options opt = new LZMA2Options();
            opt.setDictSize(1 << 16);
            opt.setLcLp(3, 0);
            opt.setPb(2);
            LZMAOutputStream z = new LZMAOutputStream(out, opt, raw.length);
            z.write(raw);
            z.finish();
            break;
        case "sine":
            int scale = arg.isEmpty() ? 256 : Integer.parseInt(arg);
            for (int i = 0; i <= 180; i++)
            {
                le(out, (int) Math.round(Math.sin(Math.toRadians(i)) * scale), 2);
            }
            break;
        case "silence":
            if (arg.equals("midi"))
            {
                // Format 0, one track, 96 ticks per beat; the track waits one beat and ends.
                out.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0x60, (byte) 0xFF, 0x2F, 0});
            }
            else
            {
                // 8-bit mono PCM at 8000 Hz, 800 samples of silence (0x80).
                int samples = 800;
                out.write(new byte[] {'R', 'I', 'F', 'F'});
                le(out, 36 + samples, 4);
                out.write(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0});
                le(out, 8000, 4);
                le(out, 8000, 4);
                out.write(new byte[] {1, 0, 8, 0, 'd', 'a', 't', 'a'});
                le(out, samples, 4);
                for (int i = 0; i < samples; i++)
                {
                    out.write(0x80);
                }
            }
            break;
        default:
            throw new IllegalArgumentException("unknown directive " + w[0]);
        }
        return out.toByteArray();
    }

    static void tokens(ByteArrayOutputStream out, String s, File dir) throws IOException
    {
        for (String t : s.split("\\s+"))
        {
            if (t.isEmpty())
            {
                continue;
            }
            if (t.startsWith("@"))
            {
                File f = new File(dir, t.substring(1));
                StringBuilder sb = new StringBuilder();
                for (String line : text(f).split("\n"))
                {
                    int hash = line.indexOf('#');
                    sb.append(hash >= 0 ? line.substring(0, hash) : line).append(' ');
                }
                tokens(out, sb.toString(), f.getParentFile());
                continue;
            }
            int colon = t.indexOf(':');
            int size = colon < 0 ? 1 : Integer.parseInt(t.substring(colon + 1));
            le(out, (int) number(colon < 0 ? t : t.substring(0, colon)), size);
        }
    }

    static long number(String t)
    {
        boolean neg = t.startsWith("-");
        String v = neg ? t.substring(1) : t;
        long n = v.startsWith("0x") || v.startsWith("0X") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v);
        return neg ? -n : n;
    }

    static void grid(ByteArrayOutputStream out, File f) throws IOException
    {
        int[] map = new int[65536];
        java.util.Arrays.fill(map, -1);
        List<String> rows = new ArrayList<>();
        for (String line : text(f).split("\n"))
        {
            if (line.startsWith("= "))
            {
                String[] t = line.trim().split("\\s+");
                map[t[1].charAt(0)] = (int) number(t[2]);
            }
            else if (!line.trim().isEmpty())
            {
                rows.add(line.replaceAll("\\s+$", ""));
            }
        }
        int width = rows.get(0).length();
        for (String row : rows)
        {
            if (row.length() != width)
            {
                throw new IllegalArgumentException(f + ": rows of unequal width");
            }
            for (char c : row.toCharArray())
            {
                if (map[c] < 0)
                {
                    throw new IllegalArgumentException(f + ": unmapped character '" + c + "'");
                }
                out.write(map[c]);
            }
        }
    }

    /** One module per frame: width, height, part offset, color and pixel indexes. */
    static class Module
    {
        int w;
        int h;
        int dx;
        int dy;
        byte[] px;
    }

    static void sprite(ByteArrayOutputStream out, List<String[]> keys) throws IOException
    {
        int[] size = {8, 8};
        int color = 0xffffff;
        int[] at = {0, 0};
        boolean border = false;
        List<Module> modules = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        for (String[] k : keys)
        {
            switch (k[0])
            {
            case "size": size = ints(k[1], "x"); break;
            case "color": color = Integer.parseInt(k[1], 16); break;
            case "at": at = ints(k[1], ","); break;
            case "border": border = k[1].equals("1"); break;
            case "frames":
                for (int i = Integer.parseInt(k[1]); i > 0; i--)
                {
                    modules.add(flat(size[0], size[1], at[0], at[1], border));
                    colors.add(color);
                }
                break;
            case "frame":
                String[] t = k[1].split(",");
                int[] wh = ints(t[0], "x");
                modules.add(flat(wh[0], wh[1], Integer.parseInt(t[1]), Integer.parseInt(t[2]), border));
                colors.add(t.length > 3 ? Integer.parseInt(t[3], 16) : color);
                break;
            default: break;
            }
        }
        for (String[] k : keys)
        {
            if (k[0].equals("anims"))
            {
                int[] ak = k[1].contains("x") ? ints(k[1], "x") : new int[] {Integer.parseInt(k[1]), 1};
                for (int a = 0; a < ak[0]; a++)
                {
                    int[] kf = new int[ak[1]];
                    for (int j = 0; j < ak[1]; j++)
                    {
                        kf[j] = (a * ak[1] + j) % modules.size();
                    }
                    anims.add(kf);
                }
            }
            else if (k[0].equals("anim"))
            {
                anims.add(ints(k[1], ","));
            }
        }
        // Modules of different colors index different palette entries: entry 0 transparent, then
        // a color and its dark shade per distinct color.
        List<Integer> distinct = new ArrayList<>();
        for (int c : colors)
        {
            if (!distinct.contains(c))
            {
                distinct.add(c);
            }
        }
        int[] pal = new int[1 + 2 * distinct.size()];
        for (int i = 0; i < distinct.size(); i++)
        {
            pal[1 + 2 * i] = distinct.get(i);
            pal[2 + 2 * i] = mix(distinct.get(i), 0, 2);
        }
        for (int i = 0; i < modules.size(); i++)
        {
            int base = 2 * distinct.indexOf(colors.get(i));
            byte[] px = modules.get(i).px;
            for (int p = 0; p < px.length; p++)
            {
                px[p] = (byte) (px[p] + base);
            }
        }
        int[] light = new int[pal.length];
        for (int i = 0; i < pal.length; i++)
        {
            light[i] = mix(pal[i], 0xffffff, 2);
        }
        write(out, modules, anims, pal, light);
    }

    static Module flat(int w, int h, int dx, int dy, boolean border)
    {
        Module m = new Module();
        m.w = w;
        m.h = h;
        m.dx = dx;
        m.dy = dy;
        m.px = new byte[w * h];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                m.px[y * w + x] = (byte) (border && (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? 2 : 1);
            }
        }
        return m;
    }

    static void font(ByteArrayOutputStream out, List<String[]> keys, File dir) throws IOException
    {
        String name = "SansSerif";
        int style = Font.PLAIN;
        int size = 9;
        int color = 0xffffff;
        int highlight = 0xffcc00;
        int third = -1;
        int spacing = 0;
        List<String> glyphs = null;
        for (String[] k : keys)
        {
            switch (k[0])
            {
            case "glyphs": glyphs = glyphs(new File(dir, k[1])); break;
            case "name": name = k[1]; break;
            case "style": style = k[1].equals("bold") ? Font.BOLD : Font.PLAIN; break;
            case "size": size = Integer.parseInt(k[1]); break;
            case "color": color = Integer.parseInt(k[1], 16); break;
            case "highlight": highlight = Integer.parseInt(k[1], 16); break;
            case "third": third = Integer.parseInt(k[1], 16); break;
            case "spacing": spacing = Integer.parseInt(k[1]); break;
            default: break;
            }
        }
        Font awt = new Font(name, style, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(awt);
        int cell = fm.getAscent() + fm.getDescent();
        List<BufferedImage> images = new ArrayList<>();
        int top = cell;
        int bottom = 0;
        for (String g : glyphs)
        {
            String s = g.substring(0, 1);
            BufferedImage img = new BufferedImage(Math.max(1, fm.stringWidth(s)), cell, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = img.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g2.setFont(awt);
            g2.setColor(java.awt.Color.WHITE);
            g2.drawString(s, 0, fm.getAscent());
            g2.dispose();
            images.add(img);
            for (int y = 0; y < cell; y++)
            {
                for (int x = 0; x < img.getWidth(); x++)
                {
                    if ((img.getRGB(x, y) >>> 24) != 0)
                    {
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
        }
        List<Module> modules = new ArrayList<>();
        for (BufferedImage img : images)
        {
            Module m = new Module();
            m.w = img.getWidth();
            m.h = bottom - top + 1;
            m.px = new byte[m.w * m.h];
            for (int y = 0; y < m.h; y++)
            {
                for (int x = 0; x < m.w; x++)
                {
                    m.px[y * m.w + x] = (byte) ((img.getRGB(x, y + top) >>> 24) != 0 ? 1 : 0);
                }
            }
            modules.add(m);
        }
        // Part 0's x offset is the canvases' letter spacing.
        modules.get(0).dx = spacing;
        // One frame holding every glyph as a part; no animations.
        if (third < 0)
        {
            write(out, modules, null, new int[] {0, color}, new int[] {0, highlight});
        }
        else
        {
            write(out, modules, null, new int[] {0, color}, new int[] {0, highlight}, new int[] {0, third});
        }
    }

    /** Writes the sprite in Sprite.load's layout; with anims null, frame 0 holds all modules. */
    static void write(ByteArrayOutputStream out, List<Module> modules, List<int[]> anims, int[]... palettes) throws IOException
    {
        int n = modules.size();
        boolean font = anims == null;
        out.write(new byte[6]);
        le(out, n, 2);
        for (Module m : modules)
        {
            out.write(m.w);
            out.write(m.h);
        }
        le(out, n, 2);
        for (int i = 0; i < n; i++)
        {
            out.write(i & 255);
            out.write(modules.get(i).dx);
            out.write(modules.get(i).dy);
            out.write((i >> 8) << 6);
        }
        int frames = font ? 1 : n;
        le(out, frames, 2);
        for (int i = 0; i < frames; i++)
        {
            out.write(font ? n : 1);
            out.write(0);
            le(out, i, 2);
        }
        for (int i = 0; i < frames; i++)
        {
            Module m = modules.get(i);
            out.write(font ? 0 : m.dx);
            out.write(font ? 0 : m.dy);
            out.write(m.w);
            out.write(m.h);
        }
        int keyframes = 0;
        if (!font)
        {
            for (int[] a : anims)
            {
                keyframes += a.length;
            }
        }
        le(out, keyframes, 2);
        if (!font)
        {
            for (int[] a : anims)
            {
                for (int f : a)
                {
                    out.write(new byte[] {(byte) f, 1, 0, 0, (byte) ((f >> 8) << 6)});
                }
            }
        }
        le(out, font ? 0 : anims.size(), 2);
        int first = 0;
        if (!font)
        {
            for (int[] a : anims)
            {
                out.write(a.length);
                if (a.length != 0)
                {
                    le(out, first, 2);
                }
                first += a.length;
            }
        }
        // 0x4444 palettes; entry 0 is transparent.
        le(out, 0x4444, 2);
        out.write(palettes.length);
        out.write(palettes[0].length);
        for (int[] pal : palettes)
        {
            for (int i = 0; i < pal.length; i++)
            {
                int c = pal[i];
                le(out, i == 0 ? 0 : 0xf000 | (c >> 12 & 0xf00) | (c >> 8 & 0xf0) | (c >> 4 & 0xf), 2);
            }
        }
        le(out, 0x27F1, 2);
        for (Module m : modules)
        {
            ByteArrayOutputStream rle = new ByteArrayOutputStream();
            for (int i = 0; i < m.px.length; )
            {
                int run = 1;
                while (i + run < m.px.length && run < 127 && m.px[i + run] == m.px[i])
                {
                    run++;
                }
                if (run == 1)
                {
                    rle.write(m.px[i]);
                }
                else
                {
                    rle.write(128 + run);
                    rle.write(m.px[i]);
                }
                i += run;
            }
            le(out, rle.size(), 2);
            rle.writeTo(out);
        }
    }

    static int mix(int c, int to, int div)
    {
        int r = (c >> 16 & 255) + ((to >> 16 & 255) - (c >> 16 & 255)) / div;
        int g = (c >> 8 & 255) + ((to >> 8 & 255) - (c >> 8 & 255)) / div;
        int b = (c & 255) + ((to & 255) - (c & 255)) / div;
        return r << 16 | g << 8 | b;
    }

    static List<String> glyphs(File f) throws IOException
    {
        List<String> list = new ArrayList<>();
        for (String line : text(f).split("\n"))
        {
            if (!line.isEmpty())
            {
                list.add(line);
            }
        }
        return list;
    }

    static List<Character> codes(String glyphLine)
    {
        List<Character> list = new ArrayList<>();
        if (glyphLine.charAt(0) < 256)
        {
            list.add(glyphLine.charAt(0));
        }
        for (char c : glyphLine.substring(1).toCharArray())
        {
            list.add(c);
        }
        return list;
    }

    static List<String[]> keys(String s, File dir) throws IOException
    {
        List<String[]> list = new ArrayList<>();
        for (String t : s.trim().split("\\s+"))
        {
            if (t.startsWith("@"))
            {
                StringBuilder sb = new StringBuilder();
                for (String line : text(new File(dir, t.substring(1))).split("\n"))
                {
                    int hash = line.indexOf('#');
                    sb.append(hash >= 0 ? line.substring(0, hash) : line).append(' ');
                }
                list.addAll(keys(sb.toString(), dir));
            }
            else if (!t.isEmpty())
            {
                list.add(t.split("=", 2));
            }
        }
        return list;
    }

    static int[] ints(String s, String sep)
    {
        String[] t = s.split(sep);
        int[] v = new int[t.length];
        for (int i = 0; i < t.length; i++)
        {
            v[i] = Integer.parseInt(t[i].trim());
        }
        return v;
    }

    static void le(ByteArrayOutputStream out, int v, int size)
    {
        for (int i = 0; i < size; i++)
        {
            out.write(v >> (8 * i));
        }
    }

    static String text(File f) throws IOException
    {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r", "");
    }

    static void write(File f, byte[] data) throws IOException
    {
        Files.write(f.toPath(), data);
    }
}
