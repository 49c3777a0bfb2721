package animator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.ScrollPane;

/**
 * Shows the program's source under a title; one stretch of it can be highlighted in a color,
 * drawn in that color and underlined.
 */
class SourcePanel extends Panel {
    static final int MARGIN = 4;
    private String title;
    private ScrollPane scrollPane;
    String[] lines;
    // Lines and columns count from 1, end column included; hColor null means nothing highlighted.
    int startLine, endLine, startCol, endCol;
    Color hColor;

    SourcePanel(String title, Font font, ScrollPane scrollPane, String[] lines) {
        this.title = title;
        this.scrollPane = scrollPane;
        this.lines = lines;
        setFont(font);
    }

    public Dimension getPreferredSize() {
        return textSize(this, title, lines);
    }

    /** The size of a panel that shows the title above the lines (none when null). */
    static Dimension textSize(Component c, String title, String[] lines) {
        FontMetrics fm = c.getFontMetrics(c.getFont());
        int w = fm.stringWidth(title + "  "), n = lines == null ? 0 : lines.length;
        for (int i = 0; i < n; i++)
            w = Math.max(w, fm.stringWidth(lines[i]));
        return new Dimension(w + 2 * MARGIN, (n + 1) * fm.getHeight() + 2 * MARGIN);
    }

    /** Draws the title in bold, then leaves the plain font set for the lines under it. */
    static void drawTitle(Graphics g, Component c, String title) {
        g.setFont(c.getFont().deriveFont(Font.BOLD));
        g.drawString(title, MARGIN, MARGIN + g.getFontMetrics().getAscent());
        g.setFont(c.getFont());
    }

    public void paint(Graphics g) {
        FontMetrics fm = g.getFontMetrics(getFont());
        int h = fm.getHeight(), a = fm.getAscent();
        drawTitle(g, this, title);
        for (int i = 0; lines != null && i < lines.length; i++) {
            String s = lines[i];
            int y = MARGIN + (i + 1) * h + a, from = s.length(), to = s.length();
            if (hColor != null && i + 1 >= startLine && i + 1 <= endLine) {
                to = i + 1 == endLine ? Math.min(endCol, s.length()) : s.length();
                from = i + 1 == startLine ? Math.max(0, Math.min(startCol - 1, to)) : 0;
            }
            int x1 = MARGIN + fm.stringWidth(s.substring(0, from));
            int x2 = x1 + fm.stringWidth(s.substring(from, to));
            g.setColor(Color.black);
            g.drawString(s.substring(0, from), MARGIN, y);
            g.drawString(s.substring(to), x2, y);
            if (to > from) {
                g.setColor(hColor);
                g.drawString(s.substring(from, to), x1, y);
                g.fillRect(x1, y + 2, x2 - x1, 2);
            }
        }
    }

    void highlightText(int startLine, int endLine, int startCol, int endCol, Color color) {
        this.startLine = startLine;
        this.endLine = endLine;
        this.startCol = startCol;
        this.endCol = endCol;
        hColor = color == null ? Color.black : color;
        // Scrolls the stretch into view when it is not wholly shown.
        FontMetrics fm = getFontMetrics(getFont());
        int h = fm.getHeight(), top = MARGIN + startLine * h, x = MARGIN;
        if (lines != null && startLine >= 1 && startLine <= lines.length)
            x += fm.stringWidth(lines[startLine - 1].substring(0,
                Math.max(0, Math.min(startCol - 1, lines[startLine - 1].length()))));
        Point p = scrollPane.getScrollPosition();
        Dimension v = scrollPane.getViewportSize();
        if (top < p.y || top + (endLine - startLine + 1) * h > p.y + v.height)
            p.y = Math.max(0, top - h);
        if (x < p.x || x + h > p.x + v.width)
            p.x = Math.max(0, x - MARGIN);
        scrollPane.setScrollPosition(p);
        repaint();
    }

    void removeHighlighting() {
        hColor = null;
        repaint();
    }
}
