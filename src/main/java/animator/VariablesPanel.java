/*
 * Draws the variables view's lines under a title. The changed flags pick which lines get the
 * color, but only once highlightText has set highlighted; this class never clears it.
 */
package animator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.ScrollPane;

/**
 * Shows the variables view's lines under a title; once highlighted, the changed lines are drawn
 * in the color.
 */
class VariablesPanel extends Panel {
    private String title;
    String[] lines;
    /**
     * Parallel to lines: changed[i] decides the color of lines[i], so it needs at least as many
     * entries as lines.
     */
    boolean[] changed;
    Color color;
    boolean highlighted;

    VariablesPanel(String title, Font font, ScrollPane scrollPane, String[] lines,
                   boolean[] changed, Color color) {
        this.title = title;
        this.lines = lines;
        this.changed = changed;
        this.color = color;
        setFont(font);
    }

    public Dimension getPreferredSize() {
        return SourcePanel.textSize(this, title, lines);
    }

    public void paint(Graphics g) {
        FontMetrics fm = g.getFontMetrics(getFont());
        int h = fm.getHeight(), a = fm.getAscent();
        SourcePanel.drawTitle(g, this, title);
        for (int i = 0; lines != null && i < lines.length; i++) {
            // Until highlighted is set, every line is drawn black, whatever changed holds.
            g.setColor(highlighted && changed[i] ? color : Color.black);
            g.drawString(lines[i], SourcePanel.MARGIN, SourcePanel.MARGIN + (i + 1) * h + a);
        }
    }

    void highlightText() {
        highlighted = true;
        repaint();
    }
}
