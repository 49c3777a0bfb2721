package animator;

import java.applet.Applet;

/**
 * Runs the animator from a web page: opens the window on the program named by the parameter
 * "program", loaded from the code base as NAME.cod.
 */
public class AnimatorApplet extends Applet {
    public void init() {
        new ProgramAnimator(this, getParameter("program"));
    }
}
