/*
 * Builds the animator window's menu bar, installs it on the ProgramAnimator that listens to every
 * item, and prepares a single load dialog limited to .cod files, which the animator reaches
 * through fileDialog().
 */
package animator;

import java.awt.FileDialog;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.io.File;
import java.io.FilenameFilter;

/**
 * The animator window's menu bar. Items report to the ProgramAnimator with the AnimatorConstants
 * strings, or in an applet with the example program's name, as their commands.
 */
class AnimatorMenu extends MenuBar implements AnimatorConstants {
    private FileDialog fileDialog;

    AnimatorMenu(ProgramAnimator pa, boolean inApplet) {
        Menu file = new Menu("File");
        // In an applet the File menu gets one item per example program, whose command is that
        // program's name; elsewhere it gets only Animate....
        if (inApplet)
            for (int i = 0; i < EXAMPLE_PROGRAMS.length; i++)
                file.add(item(EXAMPLE_PROGRAMS[i], pa));
        else
            file.add(item(ANIMATE, pa));
        file.addSeparator();
        file.add(item(EXIT, pa));
        Menu help = new Menu("Help");
        help.add(item(USINGANIMATOR, pa));
        add(file);
        add(help);
        pa.setMenuBar(this);
        fileDialog = new FileDialog(pa, "Animate object file", FileDialog.LOAD);
        fileDialog.setFile("*.cod");
        fileDialog.setFilenameFilter(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".cod");
            }
        });
    }

    private static MenuItem item(String command, ProgramAnimator pa) {
        MenuItem m = new MenuItem(command);
        // The command is the very string passed in, so menu items built from the constants keep
        // the identity that the listener's == comparisons depend on.
        m.setActionCommand(command);
        m.addActionListener(pa);
        return m;
    }

    FileDialog fileDialog() {
        return fileDialog;
    }
}
