/*
 * Drives the animator window through its buttons, checkboxes and menu on the example programs.
 * After each step it checks the main button's label, the cost counter, the highlighted source
 * stretch and its colour, the variable lines and which controls are enabled. As the assertions
 * pair them with the labels, red marks a packet about to execute, green one just executed, and
 * black one about to be unexecuted. Two tests post events without waiting, so the test thread can
 * watch a long action and stop it or answer its dialog.
 */
package animator;

import java.awt.Button;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The window's controls, worked as a user works them on examples/sumloop.cod and factorial.cod. */
class AnimatorWindowTest extends WindowTestSupport {
    /**
     * The dark green used for an executed packet; Color.green would not equal s.hColor.
     */
    static final Color GREEN = new Color(0, 128, 0);
    /**
     * The heading line the variables panel shows first for sumloop.
     */
    static final String HEAD = "-=-=- sumloop -=-=-\n";

    /** Opens sumloop with Pause off and executes to the loop's first packet. */
    void toLoop() {
        open("examples/sumloop.cod");
        click(bp.pause());
        press(bp.advOrExec());
        press(bp.advOrExec());
    }

    @Test
    void pausedPressesAlternateAdvanceAndExecute() {
        open("examples/sumloop.cod");
        assertEquals("Advance", label());
        assertEquals("7", cost());
        assertNull(source().hColor);
        // Nothing has run yet, so there is nothing to undo.
        assertFalse(bp.backward().isEnabled());
        press(bp.advOrExec());
        highlighted(2, 2, 1, 20, Color.red);
        assertEquals("Execute", label());
        // Advancing costs nothing: the counter stays 7 until the packet executes, and then it
        // reads 9.
        assertEquals("7", cost());
        press(bp.advOrExec());
        highlighted(2, 2, 1, 20, GREEN);
        assertEquals("Advance", label());
        assertEquals("9", cost());
        assertTrue(bp.backward().isEnabled());
        press(bp.advOrExec());
        highlighted(4, 4, 3, 10, Color.red);
        press(bp.advOrExec());
        highlighted(4, 4, 3, 10, GREEN);
        assertEquals(HEAD + "i is undefined\n*sum = 0\n", varLines());
        assertFalse(bp.stepOverLoop().isEnabled());
        press(bp.advOrExec());
        highlighted(5, 5, 7, 12, Color.red);
        assertTrue(bp.stepOverLoop().isEnabled());
    }

    @Test
    void unpausedExecuteRunsToNextPausePoint() {
        open("examples/sumloop.cod");
        click(bp.pause());
        assertFalse(bp.pause().getState());
        assertEquals("Execute", label());
        press(bp.advOrExec());
        highlighted(4, 4, 3, 10, Color.red);
        assertEquals("9", cost());
        press(bp.advOrExec());
        highlighted(5, 5, 7, 12, Color.red);
        assertEquals("Execute", label());
        assertEquals(HEAD + "i is undefined\n*sum = 0\n", varLines());
    }

    @Test
    void backwardUnexecutesAndForwardRedoes() {
        toLoop();
        // Choosing Backward relabels the button Unexecute and disables Pause and Execute to end
        // until Forward is chosen again.
        click(bp.backward());
        assertEquals("Unexecute", label());
        highlighted(4, 4, 3, 10, Color.black);
        assertFalse(bp.pause().isEnabled());
        assertFalse(bp.execToEnd().isEnabled());
        press(bp.advOrExec());
        highlighted(2, 2, 1, 20, Color.black);
        assertEquals("9", cost());
        assertEquals(HEAD + "i is undefined\n*sum is undefined\n", varLines());
        click(bp.forward());
        assertEquals("Execute", label());
        assertTrue(bp.execToEnd().isEnabled());
        press(bp.advOrExec());
        highlighted(5, 5, 7, 12, Color.red);
        assertEquals("11", cost());
        assertEquals(HEAD + "i is undefined\n*sum = 0\n", varLines());
    }

    @Test
    void executeToEndStopsAtLastPacketThenCompletes() {
        open("examples/sumloop.cod");
        // Execute to end stops with the last packet highlighted instead of finishing, and the
        // Automatic dialog (kind 3) is gone once it returns.
        press(bp.execToEnd());
        assertNull(dialog(3));
        highlighted(8, 8, 1, 4, Color.red);
        assertEquals("104", cost());
        assertEquals(HEAD + "i = 4\nsum = 6\n", varLines());
        // This final press completes the program and adds 7 to the cost, 104 to 111. Only Reset
        // program, Backward and Reset cost stay usable.
        press(bp.advOrExec());
        assertEquals("Completed", label());
        assertEquals("111", cost());
        assertNull(source().hColor);
        assertFalse(bp.advOrExec().isEnabled() || bp.execToEnd().isEnabled() || bp.pause().isEnabled());
        assertTrue(bp.resetProgram().isEnabled() && bp.backward().isEnabled() && bp.resetCost().isEnabled());
    }

    /** Presses the button through the event queue, without waiting for its action to end. */
    static void post(Button b) {
        // Unlike press, this returns at once, so the test thread stays free while the action runs
        // on the event thread.
        EventQueue.invokeLater(() ->
            b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
    }

    /** Polls the condition off the event thread for up to 10 s. */
    static boolean waitFor(java.util.function.BooleanSupplier c) throws InterruptedException {
        // 200 polls of 50 ms give the 10 s; the check after the loop decides the result.
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++)
            Thread.sleep(50);
        return c.getAsBoolean();
    }

    @Test
    void cancelStopsExecuteToEndOfEndlessLoop() throws InterruptedException {
        // An endless loop keeps Execute to end running, so it has to be posted, and only the
        // Automatic dialog's button can end it.
        open("src/test/resources/forever.cod");
        int start = Integer.parseInt(cost());
        post(bp.execToEnd());
        assertTrue(waitFor(() -> dialog(3) != null), "no Automatic dialog");
        AnimatorDialog d = dialog(3);
        // find returns the dialog's first Button, which is pressed here as Cancel.
        post(find(d, Button.class));
        boolean ended = waitFor(() -> "Execute".equals(label()));
        if (!ended) // ends the loop all the same (dispose waits for the event thread), freeing it
            new Thread(() -> d.actionPerformed(null)).start();
        assertTrue(ended, "Cancel did not stop the stepping");
        // An empty task on the event thread waits for the events already queued to finish before
        // the controls are checked.
        edt(() -> { });
        assertTrue(bp.advOrExec().isEnabled() && bp.execToEnd().isEnabled()
            && bp.resetProgram().isEnabled());
        assertNull(dialog(3));
        // The loop executed packets before it was cancelled, so the cost has grown.
        assertTrue(Integer.parseInt(cost()) > start);
    }

    @Test
    void stepOverLoopBothWays() {
        toLoop();
        press(bp.stepOverLoop());
        assertNull(dialog(3));
        highlighted(7, 7, 3, 22, Color.red);
        assertEquals("60", cost());
        assertEquals(HEAD + "i = 4\nsum = 6\n", varLines());
        assertFalse(bp.stepOverLoop().isEnabled());
        click(bp.backward());
        press(bp.stepOverLoop());
        highlighted(4, 4, 3, 10, Color.black);
        assertEquals("11", cost());
        assertEquals(HEAD + "i is undefined\nsum = 0\n", varLines());
        assertEquals("Unexecute", label());
    }

    @Test
    void stepOverCallBothWays() {
        // The answerer supplies 3 for factorial's read, so the call computes f = 6.
        answerInputs("3");
        open("examples/factorial.cod");
        click(bp.pause());
        for (int i = 0; i < 3; i++)
            press(bp.advOrExec());
        highlighted(12, 12, 3, 14, Color.red);
        press(bp.stepOverCall());
        highlighted(13, 13, 3, 26, Color.red);
        assertEquals("93", cost());
        assertTrue(varLines().contains("\nf = 6\n"));
        click(bp.backward());
        press(bp.stepOverCall());
        highlighted(11, 11, 3, 24, Color.black);
        assertEquals("23", cost());
        assertTrue(varLines().contains("\nf is undefined\n"));
    }

    @Test
    void resetProgramGoesBackToTheStart() {
        open("examples/sumloop.cod");
        press(bp.execToEnd());
        // Reset program also works after a finished run. It restores Pause and Forward, the
        // starting cost of 7, empty output and no highlight.
        press(bp.resetProgram());
        assertEquals("Advance", label());
        assertTrue(bp.pause().getState() && bp.forward().getState());
        assertFalse(bp.backward().isEnabled());
        assertEquals("7", cost());
        assertEquals("", io());
        assertNull(source().hColor);
        assertEquals(HEAD, varLines());
        press(bp.advOrExec());
        highlighted(2, 2, 1, 20, Color.red);
    }

    @Test
    void resetCostCountsFromZero() {
        open("examples/sumloop.cod");
        // After the counter is zeroed, advancing and executing the first packet add 2, as they did
        // from 7 to 9 above.
        press(bp.resetCost());
        assertEquals("0", cost());
        press(bp.advOrExec());
        press(bp.advOrExec());
        assertEquals("2", cost());
    }

    @Test
    void badFileGivesErrorThenAnimateLoadsChosenFile(@TempDir Path dir) throws Exception {
        Path bad = Files.writeString(dir.resolve("bad.cod"), "NOT AN OBJECT FILE\n");
        // Text that is not an object file opens the error dialog (kind 1) and leaves the step
        // buttons disabled.
        open(bad.toString());
        AnimatorDialog d = dialog(1);
        assertNotNull(d);
        assertEquals("Error occurred while loading object file:", find(d, Label.class).getText());
        assertFalse(bp.advOrExec().isEnabled());
        FileDialog fd = ((AnimatorMenu) pa.getMenuBar()).fileDialog();
        // The file dialog is modal, and menu() waits on the event thread until it closes. This
        // thread therefore waits until it shows, fills in the examples folder and sumloop.cod,
        // then hides it to hand back that choice.
        new Thread(() -> {
            while (!fd.isShowing())
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            fd.setDirectory(new File("examples").getAbsolutePath() + File.separator);
            fd.setFile("sumloop.cod");
            fd.setVisible(false);
        }).start();
        menu("Animate...");
        assertEquals("Animate: sumloop.cod", pa.getTitle());
        assertEquals("program sumloop(output);", source().lines[0]);
        assertEquals("7", cost());
        press(bp.advOrExec());
        highlighted(2, 2, 1, 20, Color.red);
    }

    @Test
    void helpShowsTheControls() {
        open("examples/sumloop.cod");
        menu("Using the animator");
        // The help item opens the dialog of kind 0.
        assertNotNull(dialog(0));
    }
}
