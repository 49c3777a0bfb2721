/*
 * Base class for the window tests. It opens the animator through its main method, or finds a
 * window already showing, and then works buttons, checkboxes and menu items by dispatching their
 * events on the event thread. Results are read back from the panels' fields. found() sets pa and
 * bp, which every helper uses, so open or found must come first. After each test every window is
 * disposed and any input answerer is interrupted, so leftovers cannot reach the next test's
 * searches.
 */
package animator;

import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

/** Works the animator window through its components, on the event thread. */
@Timeout(60)
abstract class WindowTestSupport {
    ProgramAnimator pa;
    ButtonPanel bp;
    /**
     * The thread started by answerInputs, or null if the test started none.
     */
    Thread answerer;

    static void edt(Runnable r) {
        // invokeAndWait runs r on the event thread and waits for it, so its effects are visible on
        // return; any exception, including one thrown by r, fails the test.
        try { EventQueue.invokeAndWait(r); } catch (Exception e) { throw new AssertionError(e); }
    }

    /** Opens the window as main does and finds it. */
    void open(String file) {
        // Runs inside edt, so the window is already shown when found() looks for it.
        edt(() -> ProgramAnimator.main(new String[] {file}));
        found();
    }

    void found() {
        // If several animator windows are showing, the last one in getFrames order is taken.
        for (Frame f : Frame.getFrames())
            if (f instanceof ProgramAnimator && f.isShowing())
                pa = (ProgramAnimator) f;
        bp = find(pa, ButtonPanel.class);
    }

    @AfterEach
    void closeAll() {
        // interrupt ends the answerer at its next sleep.
        if (answerer != null) answerer.interrupt();
        edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    /**
     * Depth-first search in component order: a component is tested before its children, and the
     * first match wins; null if there is none.
     */
    static <T> T find(Container c, Class<T> k) {
        for (Component x : c.getComponents()) {
            if (k.isInstance(x)) return k.cast(x);
            if (x instanceof Container) { T t = find((Container) x, k); if (t != null) return t; }
        }
        return null;
    }

    SourcePanel source() { return find(pa, SourcePanel.class); }
    VariablesPanel vars() { return find(pa, VariablesPanel.class); }
    String io() { return find(pa, IOPanel.class).text.toString(); }
    String cost() { return bp.costValue().getText(); }
    String label() { return bp.advOrExec().getLabel(); }

    void press(Button b) {
        // A disabled button fails the test, with its label as the message, so no action fires that
        // a user could not trigger.
        assertTrue(b.isEnabled(), b.getLabel());
        edt(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
    }

    /** Clicks a checkbox as a user does: the state changes, then the item event comes. */
    void click(Checkbox c) {
        assertTrue(c.isEnabled(), c.getLabel());
        edt(() -> {
            // A checkbox in a group is always set on, like a radio button, while a lone checkbox
            // flips its state.
            boolean s = c.getCheckboxGroup() != null || !c.getState();
            c.setState(s);
            c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c.getLabel(),
                s ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        });
    }

    void menu(String label) {
        MenuBar mb = pa.getMenuBar();
        // Checks each item of each menu in order and fires the first one whose label matches, with
        // that item's action command.
        for (int i = 0; i < mb.getMenuCount(); i++)
            for (int j = 0; j < mb.getMenu(i).getItemCount(); j++) {
                MenuItem m = mb.getMenu(i).getItem(j);
                if (m.getLabel().equals(label)) {
                    edt(() -> m.dispatchEvent(new ActionEvent(m, ActionEvent.ACTION_PERFORMED,
                        m.getActionCommand())));
                    return;
                }
            }
        fail("no menu item " + label);
    }

    /** Asserts the highlighted source stretch and its color. */
    void highlighted(int line, int endLine, int col, int endCol, Color c) {
        SourcePanel s = source();
        // A null hColor means nothing is highlighted.
        assertEquals(c, s.hColor);
        // Comparing as arrays reports all four bounds together when one differs.
        assertArrayEquals(new int[] {line, endLine, col, endCol},
            new int[] {s.startLine, s.endLine, s.startCol, s.endCol});
    }

    /** The variables' lines, a changed one marked with a leading '*'. */
    String varLines() {
        VariablesPanel v = vars();
        StringBuilder b = new StringBuilder();
        // A panel with no lines yields an empty string.
        for (int i = 0; v.lines != null && i < v.lines.length; i++)
            b.append(v.highlighted && v.changed[i] ? "*" : "").append(v.lines[i]).append('\n');
        return b.toString();
    }

    /**
     * The tests use kind 0 for help, 1 for errors, 2 for input and 3 for the Automatic dialog;
     * only showing dialogs are matched.
     */
    static AnimatorDialog dialog(int kind) {
        for (Window w : Window.getWindows())
            if (w instanceof AnimatorDialog && w.isShowing() && ((AnimatorDialog) w).kind == kind)
                return (AnimatorDialog) w;
        return null;
    }

    /** Answers every input dialog with the line; returns the count of dialogs answered. */
    AtomicInteger answerInputs(String line) {
        AtomicInteger n = new AtomicInteger();
        // Every 50 ms it looks on the event thread for a showing input dialog, types the line into
        // its first TextField, presses its first Button and counts the answer.
        Thread t = answerer = new Thread(() -> {
            while (true) {
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                edt(() -> {
                    AnimatorDialog d = dialog(2);
                    if (d == null) return;
                    find(d, TextField.class).setText(line);
                    Button ok = find(d, Button.class);
                    ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK"));
                    n.incrementAndGet();
                });
            }
        });
        // A daemon thread cannot keep the JVM running if it is never interrupted.
        t.setDaemon(true);
        t.start();
        return n;
    }
}
