/*
 * Holds the running program's output and draws it line by line under a title, using SourcePanel's
 * helpers. After each character is appended or removed, it resizes itself inside its scroll pane
 * and scrolls to the bottom.
 */
package animator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.ScrollPane;

/**
 * Shows the running program's output under a title, keeping its end in view.
 */
class IOPanel extends Panel {
    private String title;
    private ScrollPane scrollPane;
    StringBuffer text = new StringBuffer();

    IOPanel(String title, Font font, ScrollPane scrollPane) {
        this.title = title;
        this.scrollPane = scrollPane;
        setFont(font);
    }

    private String[] lines() {
        // The limit -1 keeps trailing empty strings, so "ab\n" gives ["ab", ""] and the empty last
        // line counts in the height.
        return text.toString().split("\n", -1);
    }

    public Dimension getPreferredSize() {
        return SourcePanel.textSize(this, title, lines());
    }

    public void paint(Graphics g) {
        FontMetrics fm = g.getFontMetrics(getFont());
        int h = fm.getHeight(), a = fm.getAscent();
        String[] lines = lines();
        SourcePanel.drawTitle(g, this, title);
        for (int i = 0; i < lines.length; i++)
            g.drawString(lines[i], SourcePanel.MARGIN, SourcePanel.MARGIN + (i + 1) * h + a);
    }

    /** Appends c; a '\n' starts a new line. */
    void updateIO(char c) {
        text.append(c);
        showEnd();
    }

    /** Removes the last character. */
    void updateIO() {
        // Needs at least one character, because setLength with a negative length throws.
        text.setLength(text.length() - 1);
        showEnd();
    }

    private void showEnd() {
        // Invalidating and then validating the scroll pane lays the panel out at its new size
        // before scrolling; ScrollPane bounds Integer.MAX_VALUE to the lowest legal position.
        invalidate();
        scrollPane.validate();
        scrollPane.setScrollPosition(0, Integer.MAX_VALUE);
    }
}
