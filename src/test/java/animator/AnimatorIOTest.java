/*
 * Checks the IO panel. Output a run prints shows up there and disappears when the printing packet
 * is undone, and a read asks for input once, keeping the value when it is undone and redone.
 */
package animator;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The running program's output and input. */
class AnimatorIOTest extends WindowTestSupport {
    @Test
    void outputIsShownAndGoesWhenUnexecuted() {
        open("examples/sumloop.cod");
        press(bp.execToEnd());
        assertEquals("Sum=6\n", io());
        click(bp.backward());
        // With Backward chosen the button unexecutes, so this undoes the packet just executed, the
        // one that printed the line.
        press(bp.advOrExec());
        assertEquals("", io());
    }

    @Test
    void inputIsAskedOnceALine() {
        AtomicInteger asked = answerInputs("3");
        open("examples/factorial.cod");
        click(bp.pause());
        press(bp.advOrExec());
        // The first run reaches the read without performing it; the second performs it and opens
        // one input dialog.
        assertEquals(0, asked.get());
        press(bp.advOrExec());
        assertEquals(1, asked.get());
        assertTrue(varLines().contains("*c = 3\n"));
        click(bp.backward());
        press(bp.advOrExec());
        assertTrue(varLines().contains("*c is undefined\n"));
        // Redoing the read reuses the value given before, which is why the count is still 1 at the
        // end.
        click(bp.forward());
        press(bp.advOrExec());
        assertTrue(varLines().contains("*c = 3\n"));
        press(bp.execToEnd());
        assertEquals("Factorial=6\n", io());
        assertEquals(1, asked.get());
    }
}
