/*
 * Wraps the MIDP calls the game repeats. It reads jar resources into byte arrays and builds images
 * from them, optionally after rewriting the PNG palette and its CRC. It keeps one record per
 * record store, and draws images, strings and characters by the anchor rule in the class comment.
 * Centred drawing measures against the canvas given to attach, so attach must run before any draw
 * with bit 1 set. Failed loads, image builds and record reads come back as null, and failed record
 * writes are ignored.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Static helpers: resources, record stores, fonts and drawing.
// Anchors: bit 1 centres across the screen (x is then an offset); anything else draws at x,y top-left.
public final class GraphicsUtil
{
    /**
     * The canvas whose width left() centres against; it is null until attach is called.
     */
    private static Canvas canvas = null;
    /**
     * The CRC-32 lookup table, built on the first crc call and reused after that.
     */
    private static int[] crcTable = null;

    public static void attach(Canvas c)
    {
        canvas = c;
    }

    public static byte[] loadBytes(String name)
    {
        // With no resource of that name the caller gets null, the same as for a failed read.
        InputStream in = GraphicsUtil.class.getResourceAsStream(name);
        if (in == null)
        {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try
        {
            int n;
            // read returns -1 at the end of the stream, which ends the loop; each pass copies out
            // only the bytes that read actually delivered.
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        catch (Exception e)
        {
            // A failing read gives null, never partial bytes.
            return null;
        }
        return out.toByteArray();
    }

    public static Image loadImage(String name)
    {
        return loadPalettedImage(name, null);
    }

    public static Image loadPalettedImage(String name, short[] rgb)
    {
        // A name with no dot gets ".png", so "title" loads "title.png"; a name with any dot is
        // used as given.
        if (name.indexOf('.') < 0)
        {
            name = name + ".png";
        }
        byte[] data = loadBytes(name);
        return data == null ? null : buildImage(data, rgb);
    }

    // A PNG whose PLTE colours are replaced, in order, by the rgb triples.
    public static Image buildImage(byte[] png, short[] rgb)
    {
        if (rgb != null)
        {
            png = replacePalette(png, rgb);
        }
        try
        {
            // Any decoding failure, including one from a badly rewritten palette, yields null.
            return Image.createImage(png, 0, png.length);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static byte[] replacePalette(byte[] png, short[] rgb)
    {
        // Works on a copy, so the caller's array keeps its original palette.
        byte[] copy = new byte[png.length];
        System.arraycopy(png, 0, copy, 0, png.length);

        // Chunks start after the 8-byte PNG signature. Each one is a 4-byte big-endian length, a
        // 4-byte type, the data and a 4-byte CRC, hence the step of 12 + length.
        for (int pos = 8; pos + 8 <= copy.length;)
        {
            int length = readInt(copy, pos);
            if (copy[pos + 4] == 'P' && copy[pos + 5] == 'L' && copy[pos + 6] == 'T' && copy[pos + 7] == 'E')
            {
                // There is one rgb entry per palette byte. A PLTE of two colours has length 6, so
                // rgb {255,0,0} replaces only the first colour and the second keeps its bytes; rgb
                // entries beyond length are ignored.
                for (int i = 0; i < length && i < rgb.length; ++i)
                {
                    copy[pos + 8 + i] = (byte) rgb[i];
                }

                // The chunk CRC covers type and data, so it is recomputed over length + 4 bytes
                // from the type and written big-endian after the data; a stale CRC can make
                // decoding fail.
                int crc = crc(copy, pos + 4, length + 4);
                copy[pos + 8 + length] = (byte) (crc >>> 24);
                copy[pos + 9 + length] = (byte) (crc >>> 16);
                copy[pos + 10 + length] = (byte) (crc >>> 8);
                copy[pos + 11 + length] = (byte) crc;
                // Only the first PLTE chunk is changed.
                break;
            }
            pos += 12 + length;
        }
        return copy;
    }

    private static int readInt(byte[] b, int pos)
    {
        // Big-endian, as PNG stores its chunk lengths.
        return (b[pos] & 255) << 24 | (b[pos + 1] & 255) << 16 | (b[pos + 2] & 255) << 8 | b[pos + 3] & 255;
    }

    private static int crc(byte[] b, int offset, int length)
    {
        if (crcTable == null)
        {
            crcTable = new int[256];
            for (int n = 0; n < 256; ++n)
            {
                int c = n;
                for (int k = 0; k < 8; ++k)
                {
                    // This is the reflected CRC-32 polynomial that PNG uses; each table entry is
                    // its byte's remainder after eight shift steps.
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }

        // The register starts at all ones and is inverted at the end, as the PNG CRC requires.
        int c = 0xffffffff;
        for (int i = offset; i < offset + length; ++i)
        {
            c = crcTable[(c ^ b[i]) & 255] ^ (c >>> 8);
        }
        return c ^ 0xffffffff;
    }

    // The one record of the record store of that name, null when there is none.
    public static byte[] readRecord(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Record ID 1 is the first record added to a store. Opening a missing store without
            // create throws, and that yields null.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void writeRecord(String name, byte[] data)
    {
        RecordStore store = null;
        try
        {
            // The store is created on demand; record 1 is overwritten when present, otherwise
            // added as the first record.
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }
        }
        catch (Exception e)
        {
        }
        // Closing runs whether or not the write succeeded; any exception here is ignored,
        // including one for a store that never opened.
        try
        {
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    public static Font loadFont(int face, int style, int size)
    {
        return Font.getFont(face, style, size);
    }

    public static int fontHeight(Font font)
    {
        return font.getHeight();
    }

    public static int charWidth(Font font, char c)
    {
        return font.charWidth(c);
    }

    public static int stringWidth(Font font, String s)
    {
        return font.stringWidth(s);
    }

    public static Font currentFont(Graphics g)
    {
        return g.getFont();
    }

    public static void setColor(Graphics g, int rgb)
    {
        g.setColor(rgb);
    }

    public static void setRgb(Graphics g, int r, int gr, int b)
    {
        g.setColor(r, gr, b);
    }

    public static void setFont(Graphics g, Font font)
    {
        g.setFont(font);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int aw, int ah)
    {
        g.fillRoundRect(x, y, w, h, aw, ah);
    }

    private static int left(int x, int width, int anchor)
    {
        // Bit 1 adds half the free width: on a canvas 176 wide, an image 40 wide at x 0 lands at
        // 68, and at x 10 it lands at 78.
        return (anchor & 1) != 0 ? x + (canvas.getWidth() - width) / 2 : x;
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor)
    {
        g.drawImage(image, left(x, image.getWidth(), anchor), y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        g.drawString(s, left(x, g.getFont().stringWidth(s), anchor), y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        drawString(g, s, x, y, anchor);
    }

    public static void drawChar(Graphics g, char c, int x, int y, int anchor)
    {
        g.drawChar(c, left(x, g.getFont().charWidth(c), anchor), y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawStringPart(Graphics g, String s, int offset, int length, int x, int y, int anchor)
    {
        // Draws the characters from offset to offset + length - 1, measured and centred as one
        // string.
        drawString(g, s.substring(offset, offset + length), x, y, anchor);
    }

    // Lays the text box over the screen, its text centred vertically.
    public static void layoutBox(TextBox box, int width, int height)
    {
        // The first call sets the width to width - 8 before totalLines is read. The second call
        // moves the top down by half the spare height: height 200 with 10 lines of 12 gives (200 -
        // 120) / 2 = 40, and text taller than the box clamps to 0.
        box.setBounds(8, 0, width - 8, height, 0);
        box.setBounds(8, Math.max(0, (height - box.totalLines * box.lineHeight) / 2), width - 8, height, 0);
    }

    // A JAD property's text: "\n" in the value stands for a line break.
    public static String resolveText(String value)
    {
        if (value == null)
        {
            return null;
        }

        StringBuffer text = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); ++i)
        {
            char c = value.charAt(i);
            // Only a backslash directly followed by n becomes a line break, so a, backslash, n, b
            // gives a, line break, b; a backslash at the end or before any other character stays.
            if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n')
            {
                c = '\n';
                ++i;
            }
            text.append(c);
        }
        return text.toString();
    }
}
