import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the system font: single lines, and blocks wrapped per character (and at '\n')
 * into a box, clipped to the box and to an optional panel clip. Between beginDraw and endDraw,
 * drawText reveals the text a few characters per frame; resetScroll starts the reveal again.
 */
public class TextPanel {
    private Font font;
    private int fontHeight;
    private int lineGap;
    private int charGap;
    private int revealStep;
    private int revealed;
    private boolean revealing;
    private boolean clipOn;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;

    /**
     * fontHeight: wanted line height in pixels (the largest system font that fits it is used),
     * lineGap: pixels between lines, charGap: pixels between characters, revealStep: characters
     * revealed per frame between beginDraw and endDraw.
     */
    public TextPanel(int fontHeight, int lineGap, int charGap, int revealStep) {
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[0]);
        for (int i = 1; i < sizes.length; i++) {
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[i]);
            if (f.getHeight() <= fontHeight) {
                font = f;
            }
        }
        this.fontHeight = Math.max(fontHeight, font.getHeight());
        this.lineGap = lineGap;
        this.charGap = charGap;
        this.revealStep = revealStep;
    }

    public int getFontHeight() {
        return fontHeight;
    }

    public int getLineGap() {
        return lineGap;
    }

    /**
     * Breaks text into lines no wider than width: at each '\n', and before the character that
     * would pass the width (at least one character a line).
     */
    public String[] wrap(String text, int width) {
        if (text == null) {
            text = "";
        }
        String[] lines = new String[8];
        int count = 0;
        StringBuffer line = new StringBuffer();
        int lineW = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == '\r') {
                continue;
            }
            int cw = font.charWidth(c);
            boolean full = c != '\n' && line.length() > 0 && lineW + charGap + cw > width;
            if (c == '\n' || full) {
                if (count == lines.length) {
                    String[] grown = new String[count * 2];
                    System.arraycopy(lines, 0, grown, 0, count);
                    lines = grown;
                }
                lines[count++] = line.toString();
                line.setLength(0);
                lineW = 0;
            }
            if (c != '\n') {
                lineW += line.length() > 0 ? charGap + cw : cw;
                line.append(c);
            }
        }
        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    /**
     * One line at an anchor point (Graphics anchors: LEFT, HCENTER, RIGHT with TOP, BASELINE,
     * BOTTOM), clipped to the panel clip when it is on.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (clipOn) {
            g.clipRect(clipX, clipY, clipW, clipH);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        }
        drawLine(g, s, alignX(s, x, 0, anchor), y, s.length());
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Wrapped text in the box x, y, w, h, clipped to the box and the panel clip. Anchor bits:
     * HCENTER / RIGHT align each line in the box, VCENTER / BOTTOM place the block in the box,
     * otherwise lines run down from y.
     */
    public void drawText(Graphics g, String s, int x, int y, int w, int h, int anchor) {
        String[] lines = wrap(s, w);
        int lineH = fontHeight + lineGap;
        int blockH = lines.length * lineH - lineGap;
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y + (h - blockH) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y + h - blockH;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        if (clipOn) {
            g.clipRect(clipX, clipY, clipW, clipH);
        }
        int left = revealing ? revealed : Integer.MAX_VALUE;
        for (int i = 0; i < lines.length && left > 0; i++) {
            int n = Math.min(left, lines[i].length());
            drawLine(g, lines[i], alignX(lines[i], x, w, anchor), top + i * lineH, n);
            left -= n;
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * When on, later draws are also clipped to this rectangle; when off, only to their box.
     */
    public void setClip(boolean on, int x, int y, int w, int h) {
        clipOn = on;
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public void beginDraw() {
        revealing = true;
    }

    public void endDraw() {
        revealing = false;
        revealed += revealStep;
    }

    public void resetScroll() {
        revealed = 0;
    }

    private int alignX(String s, int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x + (w - stringWidth(s)) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            return x + w - stringWidth(s);
        }
        return x;
    }

    private int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += font.charWidth(s.charAt(i)) + charGap;
        }
        return w > 0 ? w - charGap : 0;
    }

    private void drawLine(Graphics g, String s, int x, int y, int n) {
        g.setFont(font);
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
            x += font.charWidth(c) + charGap;
        }
    }
}
