package animator;

import java.awt.Point;

/**
 * The animator's command and label strings. Menu commands are compared with ==, so these very
 * strings must be passed as action commands.
 */
public interface AnimatorConstants {
    String USINGANIMATOR = "Using the animator";
    String EXIT = "Exit";
    String ANIMATE = "Animate...";
    String EXECUTE = "Execute";
    String ADVANCE = "Advance";
    String UNEXECUTE = "Unexecute";
    String COMPLETED = "Completed";
    String AUTOMATIC = "Automatic";
    Point INITIAL_SCROLL_POSITION = new Point(0, 0);
    /** The example programs the applet's File menu lists, each loaded as NAME.cod. */
    String[] EXAMPLE_PROGRAMS = {"sumloop", "factorial", "declarations"};
}
