/*
 * Lays out the animator's controls in two rows and registers the ProgramAnimator as listener on
 * each one. The animator reaches every control through its getter to relabel, enable or read it,
 * and it calls disableButtons and initButtons to switch the whole set between states.
 */
package animator;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;

/**
 * The row of controls under the animator's panels. Buttons report to the ProgramAnimator's
 * actionPerformed, checkboxes to its itemStateChanged.
 */
class ButtonPanel extends Panel implements AnimatorConstants {
    private Button advOrExec = new Button(ADVANCE);
    private Button execToEnd = new Button("Execute to end");
    private Button stepOverCall = new Button("Step over call");
    private Button stepOverLoop = new Button("Step over loop");
    private Button resetProgram = new Button("Reset program");
    private Button resetCost = new Button("Reset cost");
    /**
     * Forward and Backward share this group, so checking one unchecks the other.
     */
    private CheckboxGroup direction = new CheckboxGroup();
    private Checkbox pause = new Checkbox("Pause", true);
    private Checkbox forward = new Checkbox("Forward", direction, true);
    private Checkbox backward = new Checkbox("Backward", direction, false);
    private Label costValue = new Label("0");

    ButtonPanel(ProgramAnimator pa, Font font) {
        setFont(font);
        setLayout(new GridLayout(2, 1));
        // Equal cells, as wide as the widest button, so every label of advOrExec fits.
        Panel row1 = new Panel(new GridLayout(1, 5, 6, 2));
        Panel row2 = new Panel(new FlowLayout(FlowLayout.CENTER, 6, 2));
        Button[] b = {advOrExec, execToEnd, stepOverCall, stepOverLoop, resetProgram, resetCost};
        // Buttons 0 to 4 fill the five equal cells of row1. Button 5, Reset cost, is the only
        // button added to row2, and the inserts below place the other row2 controls ahead of it.
        for (int i = 0; i < b.length; i++) {
            b[i].addActionListener(pa);
            (i < 5 ? row1 : row2).add(b[i]);
        }
        Checkbox[] c = {pause, forward, backward};
        for (int i = 0; i < c.length; i++) {
            c[i].addItemListener(pa);
            // Inserting at index i puts Pause, Forward and Backward before Reset cost. The cost
            // label and value then go in at 3 and 4, so row2 ends up as Pause, Forward, Backward,
            // Cost:, value, Reset cost.
            row2.add(c[i], i);
        }
        row2.add(new Label("Cost:"), 3);
        row2.add(costValue, 4);
        add(row1);
        add(row2);
    }

    Button advOrExec() { return advOrExec; }
    Button execToEnd() { return execToEnd; }
    Button stepOverCall() { return stepOverCall; }
    Button stepOverLoop() { return stepOverLoop; }
    Button resetProgram() { return resetProgram; }
    Button resetCost() { return resetCost; }
    Checkbox pause() { return pause; }
    Checkbox forward() { return forward; }
    Checkbox backward() { return backward; }
    Label costValue() { return costValue; }

    /**
     * Turns off every control here, the three checkboxes included; initButtons turns all of them
     * back on except the step-over buttons and Backward.
     */
    void disableButtons() {
        advOrExec.setEnabled(false);
        execToEnd.setEnabled(false);
        stepOverCall.setEnabled(false);
        stepOverLoop.setEnabled(false);
        resetProgram.setEnabled(false);
        resetCost.setEnabled(false);
        pause.setEnabled(false);
        forward.setEnabled(false);
        backward.setEnabled(false);
    }

    /** Readies the controls for a freshly loaded program; the step-over buttons are left alone. */
    void initButtons() {
        // Forward is checked and Backward stays disabled, so a freshly loaded program can only be
        // stepped forward, starting from the Advance label.
        pause.setState(true);
        forward.setState(true);
        advOrExec.setLabel(ADVANCE);
        advOrExec.setEnabled(true);
        pause.setEnabled(true);
        forward.setEnabled(true);
        execToEnd.setEnabled(true);
        resetProgram.setEnabled(true);
        resetCost.setEnabled(true);
        backward.setEnabled(false);
    }
}
