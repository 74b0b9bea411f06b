import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped to a width. Style 2 is a left-aligned paragraph, style 3 a menu item
 * with centred lines. An optional icon sits at the left with the text beside it.
 */
public class InfoPopup {

    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public int width;
    public int height;
    private String[] lines;
    private int style;
    private int iconId = -1;
    /**
     * Icon width plus the gap; 0 without an icon.
     */
    private int iconW;

    public InfoPopup(String text, int width, int style) {
        this(text, width, style, -1);
    }

    public InfoPopup(String text, int width) {
        this(text, width, 2, -1);
    }

    public InfoPopup(String text, int width, int style, int iconId) {
        this.style = style;
        this.iconId = iconId;
        int iconH = 0;
        if (iconId >= 0) {
            // 4 px gap between the icon and the text
            iconW = GfxAssets.getSpriteSize(iconId, 2) + 4;
            iconH = GfxAssets.getSpriteSize(iconId, 3);
        }
        // Text wraps in the space beside the icon: width 100 and a 12 px icon leave 84 px.
        Vector v = wrap(text, width - iconW);
        lines = new String[v.size()];
        v.copyInto(lines);
        int textW = 0;
        for (int i = 0; i < lines.length; i++) {
            textW = Math.max(textW, font.stringWidth(lines[i]));
        }
        // The width is the widest line, not the requested width, so callers centre on what is
        // actually drawn.
        this.width = iconW + textW;
        height = Math.max(iconH, lines.length * font.getHeight());
    }

    /**
     * Breaks at '\n', then at the last space that fits; a word wider than w is cut.
     */
    private static Vector wrap(String text, int w) {
        Vector out = new Vector();
        int start = 0;
        while (true) {
            int nl = text.indexOf('\n', start);
            int end = (nl < 0) ? text.length() : nl;
            int s = start;
            while (true) {
                int i = s;
                int space = -1;
                while (i < end) {
                    if (text.charAt(i) == ' ') {
                        space = i;
                    }
                    // Measures from s up to and including i; stops at the first character that
                    // would not fit.
                    if (font.substringWidth(text, s, i + 1 - s) > w) {
                        break;
                    }
                    i++;
                }
                if (i >= end) {
                    out.addElement(text.substring(s, end));
                    break;
                }
                // A space at s itself is not a break point, so no line is empty.
                if (space > s) {
                    out.addElement(text.substring(s, space));
                    s = space + 1;
                    // A trailing space ends the paragraph without adding an empty line.
                    if (s >= end) {
                        break;
                    }
                } else {
                    // at least one character per line
                    i = Math.max(i, s + 1);
                    out.addElement(text.substring(s, i));
                    s = i;
                }
            }
            if (nl < 0) {
                return out;
            }
            start = nl + 1;
        }
    }

    /**
     * Draws with the current colour, top-left at (x, y).
     */
    public void draw(Graphics g, int x, int y) {
        if (iconId >= 0) {
            // drawSprite subtracts the anchor, so adding it here puts the icon's top-left at (x,
            // y).
            GfxAssets.drawSprite(x + GfxAssets.getSpriteSize(iconId, 4), y + GfxAssets.getSpriteSize(iconId, 5), iconId, g);
        }
        g.setFont(font);
        int textW = width - iconW;
        int lineH = font.getHeight();
        for (int i = 0; i < lines.length; i++) {
            int lx = x + iconW;
            if (style == 3) {
                // Centred within the text column, beside the icon.
                lx += (textW - font.stringWidth(lines[i])) >> 1;
            }
            g.drawString(lines[i], lx, y + i * lineH, Graphics.TOP | Graphics.LEFT);
        }
    }
}
