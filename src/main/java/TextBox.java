/*
 * Lays out text into lines and draws a scrolling window of them. setText and setBounds both
 * rewrap, filling lines with each line's text, markers included, and lineBold with the state that
 * line starts in; draw then reads from scrollPos through drawLine, which flips fonts at each
 * marker. Until setBounds gives a width, every word takes its own line and no line is visible.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Word-wrapped, scrolling text: "%b" toggles bold, "\n" breaks the line.
public final class TextBox
{
    private String text = "";
    private final Vector lines = new Vector();
    private final Vector lineBold = new Vector();
    private int left = 0;
    private int top = 0;
    private int right = 0;
    private int bottom = 0;
    private Font plainFont = Font.getDefaultFont();
    private Font boldFont = Font.getDefaultFont();
    public int scrollPos = 0;
    public int totalLines = 0;
    public int visibleLines = 0;
    public int lineHeight = 0;
    public int scrollOffset = 0;

    public void clear()
    {
        text = "";
        lines.removeAllElements();
        lineBold.removeAllElements();
        totalLines = 0;
        visibleLines = 0;
        reset();
    }

    public void setText(String s)
    {
        text = s == null ? "" : s;
        wrap();
    }

    public void setBounds(int left, int top, int right, int bottom, int fontSize)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
        wrap();
    }

    // Breaks the text into lines that fit the width; each line remembers whether it starts in bold.
    private void wrap()
    {
        lines.removeAllElements();
        lineBold.removeAllElements();
        // The bold font's height spaces lines of both styles.
        lineHeight = boldFont.getHeight();
        int width = right - left;
        boolean bold = false;
        StringBuffer line = new StringBuffer();
        boolean lineStartsBold = false;
        int lineWidth = 0;
        int i = 0;

        // Runs one step past the end so the last line is always added: empty text yields one empty
        // line, and text ending in "\n" yields a trailing empty line.
        while (i <= text.length())
        {
            if (i == text.length() || text.charAt(i) == '\n')
            {
                addLine(line, lineStartsBold);
                // Bold state carries across the break, so the next line starts as the last marker
                // left it.
                lineStartsBold = bold;
                lineWidth = 0;
                ++i;
                continue;
            }
            if (text.startsWith("%b", i))
            {
                bold = !bold;
                // The marker stays in the line text for drawLine to act on and adds no width.
                line.append("%b");
                i += 2;
                continue;
            }

            int end = i;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n' && !text.startsWith("%b", end))
            {
                ++end;
            }
            // A space forms a one-character word.
            if (end == i)
            {
                end = i + 1;
            }
            String word = text.substring(i, end);
            int wordWidth = (bold ? boldFont : plainFont).stringWidth(word);

            // A line breaks only when it already holds something, so a word wider than the box
            // still goes on an empty line and overflows it; a space that would overflow is dropped
            // instead of starting the next line.
            if (lineWidth + wordWidth > width && lineWidth > 0)
            {
                addLine(line, lineStartsBold);
                lineStartsBold = bold;
                lineWidth = 0;
                if (word.equals(" "))
                {
                    i = end;
                    continue;
                }
            }
            line.append(word);
            lineWidth += wordWidth;
            i = end;
        }

        totalLines = lines.size();
        // Whole lines that fit the box height, capped by the line count: 100 pixels at 16 per line
        // gives 6.
        visibleLines = lineHeight > 0 ? Math.min(totalLines, (bottom - top) / lineHeight) : 0;
        // Re-clamps scrollPos to the new line count.
        scroll(0);
    }

    private void addLine(StringBuffer line, boolean bold)
    {
        lines.addElement(line.toString());
        lineBold.addElement(bold ? Boolean.TRUE : Boolean.FALSE);
        line.setLength(0);
    }

    // Draws the visible lines, centred when asked; clipped to the box when asked.
    public void draw(Graphics g, boolean centred, boolean clipped)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (clipped)
        {
            g.clipRect(left, top, right - left, bottom - top);
        }

        // Unclipped, one line more than visibleLines is drawn.
        int count = clipped ? visibleLines : visibleLines + 1;
        for (int n = 0; n < count && scrollPos + n < totalLines; ++n)
        {
            int y = top + scrollOffset + n * lineHeight;
            String line = (String) lines.elementAt(scrollPos + n);
            boolean bold = ((Boolean) lineBold.elementAt(scrollPos + n)).booleanValue();
            int x = left;
            if (centred)
            {
                // Measures the line with no Graphics first to centre it in the box width.
                x += (right - left - drawLine(null, line, bold, 0, 0)) / 2;
            }
            drawLine(g, line, bold, x, y);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // Draws one line, switching to bold and back at each "%b", and gives its width; with no Graphics it only measures.
    private int drawLine(Graphics g, String line, boolean bold, int x, int y)
    {
        int width = 0;
        int start = 0;
        // Parts between markers alternate fonts from the line's stored state: "a%bb" starting
        // plain draws "a" plain, then "b" bold. start jumps two past each marker, and past the end
        // after the last part, which ends the loop.
        while (start <= line.length())
        {
            int end = line.indexOf("%b", start);
            if (end < 0)
            {
                end = line.length();
            }
            Font font = bold ? boldFont : plainFont;
            String part = line.substring(start, end);
            if (g != null)
            {
                g.setFont(font);
                g.drawString(part, x + width, y, Graphics.TOP | Graphics.LEFT);
            }
            width += font.stringWidth(part);
            bold = !bold;
            start = end + 2;
        }
        return width;
    }

    public void scroll(int count)
    {
        // Keeps scrollPos between 0 and totalLines - visibleLines: 10 lines with 6 visible allow
        // positions 0 to 4.
        scrollPos = Math.max(0, Math.min(scrollPos + count, totalLines - visibleLines));
    }

    public void reset()
    {
        scrollPos = 0;
        scrollOffset = 0;
    }

    public boolean canScroll()
    {
        // True while lines remain below the window.
        return scrollPos < totalLines - visibleLines;
    }

    public void nextPage()
    {
        scroll(visibleLines);
    }
}
