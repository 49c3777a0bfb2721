package animator;

import java.util.Vector;

/**
 * The running program's files: output goes to the animator's I/O panel, input is typed into an
 * input dialog a line at a time. Each undo step reverses the matching do step.
 */
public class AnimatorIO {
    private ProgramAnimator pa;
    // A handle is the file's index here; files are opened and unopened in stack order.
    private Vector files = new Vector();

    public AnimatorIO(ProgramAnimator pa) {
        this.pa = pa;
    }

    public int openFile(String name, int mode) {
        files.addElement(new FileInfo(name));
        return files.size() - 1;
    }

    public void unOpenFile(int handle) {
        files.removeElementAt(handle);
    }

    public char readFile(int handle) {
        FileInfo fi = (FileInfo)files.elementAt(handle);
        while (fi.position >= fi.input.length())
            pa.showInputDialog(fi);
        return fi.input.charAt(fi.position++);
    }

    public void unReadFile(int handle) {
        ((FileInfo)files.elementAt(handle)).position--;
    }

    public void writeFile(int handle, char c) {
        pa.updateIO(c);
    }

    public void unWriteFile(int handle) {
        pa.updateIO();
    }
}
