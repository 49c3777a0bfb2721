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
    private static final int MARGIN = 4;
    private String title;
    private ScrollPane scrollPane;
    StringBuffer text = new StringBuffer();

    IOPanel(String title, Font font, ScrollPane scrollPane) {
        this.title = title;
        this.scrollPane = scrollPane;
        setFont(font);
    }

    private String[] lines() {
        return text.toString().split("\n", -1);
    }

    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        String[] l = lines();
        int w = fm.stringWidth(title + "  ");
        for (int i = 0; i < l.length; i++)
            w = Math.max(w, fm.stringWidth(l[i]));
        return new Dimension(w + 2 * MARGIN, (l.length + 1) * fm.getHeight() + 2 * MARGIN);
    }

    public void paint(Graphics g) {
        FontMetrics fm = g.getFontMetrics(getFont());
        int h = fm.getHeight(), a = fm.getAscent();
        String[] l = lines();
        g.setFont(getFont().deriveFont(Font.BOLD));
        g.drawString(title, MARGIN, MARGIN + a);
        g.setFont(getFont());
        for (int i = 0; i < l.length; i++)
            g.drawString(l[i], MARGIN, MARGIN + (i + 1) * h + a);
    }

    /** Appends c; a '\n' starts a new line. */
    void updateIO(char c) {
        text.append(c);
        showEnd();
    }

    /** Removes the last character. */
    void updateIO() {
        if (text.length() > 0)
            text.setLength(text.length() - 1);
        showEnd();
    }

    private void showEnd() {
        invalidate();
        scrollPane.validate();
        scrollPane.setScrollPosition(0, Integer.MAX_VALUE);
    }
}
