package animator;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SecondaryLoop;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The animator's dialogs. Kind 0: help; 1: an error showing line1 and line2; 2: input for a file
 * (modal), handing the typed line with a '\n' to the FileInfo; 3: automatic stepping, with Cancel.
 */
class AnimatorDialog extends Dialog implements ActionListener {
    private static final String[] HELP = {
        "Advance / Execute: with Pause checked, Advance shows the next packet in red",
        "   and Execute runs it, showing it in green. Without Pause, Execute runs",
        "   to the next pause point.",
        "Forward / Backward: the direction. Backward makes the button Unexecute,",
        "   which undoes the program back to the previous pause point.",
        "Execute to end: runs to the program's end; Cancel stops it.",
        "Step over call: runs (or undoes) a whole procedure call in one step.",
        "Step over loop: runs (or undoes) a whole loop in one step.",
        "Reset program: back to the start, as after loading.",
        "Cost: the size of the packets executed so far; Reset cost sets it to 0.",
        "File > Animate...: chooses an object file (.cod) and loads it.",
        "File > Exit: ends the animator (in a web page: closes its window, and the",
        "   File menu lists example programs in place of Animate...)."};
    int kind;
    private FileInfo fileInfo;
    private TextField input;
    private boolean cancelled = false;

    AnimatorDialog(Frame f, int kind, FileInfo fi, String line1, String line2) {
        super(f, kind == 0 ? AnimatorConstants.USINGANIMATOR : kind == 1 ? "Error"
              : kind == 2 ? "Input" : AnimatorConstants.AUTOMATIC, kind == 2);
        this.kind = kind;
        fileInfo = fi;
        String[] text = kind == 0 ? HELP : kind == 1 ? new String[] {line1, line2}
            : kind == 2 ? new String[] {"Input for file " + fi.name + ":"}
            : new String[] {"Automatic stepping..."};
        Panel p = new Panel(new GridLayout(0, 1));
        for (int i = 0; i < text.length; i++)
            p.add(new Label(text[i]));
        if (kind == 2) {
            input = new TextField(40);
            input.addActionListener(this);
            p.add(input);
        }
        add(p, BorderLayout.CENTER);
        Panel b = new Panel(new FlowLayout());
        Button button = new Button(kind == 3 ? "Cancel" : "OK");
        button.addActionListener(this);
        b.add(button);
        add(b, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                actionPerformed(null);
            }
        });
        pack();
        setLocationRelativeTo(f);
        setVisible(true);
    }

    /** The button, Enter in the input field or the window's close box. */
    public void actionPerformed(ActionEvent e) {
        if (kind == 2)
            fileInfo.input.append(input.getText()).append('\n');
        if (kind == 3)
            cancelled = true;
        dispose();
    }

    /**
     * True once Cancel was pressed. Called on the event thread between automatic steps, so the
     * events already queued (painting, the press on Cancel) are dispatched before it answers.
     */
    boolean cancel() {
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        EventQueue.invokeLater(loop::exit);
        loop.enter();
        return cancelled;
    }
}
