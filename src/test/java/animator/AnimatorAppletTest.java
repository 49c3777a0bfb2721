/*
 * Starts AnimatorApplet with a hand-built AppletStub whose code base is the examples folder and
 * whose "program" parameter is sumloop. It then checks that the window opens on that program, that
 * the menu switches it to factorial, and that Exit hides the window.
 */
package animator;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The applet, started as a browser starts it, on the examples folder as its code base. */
@SuppressWarnings("removal")
class AnimatorAppletTest extends WindowTestSupport {
    @Test
    void appletOpensItsProgramAndLoadsExamplesFromCodeBase() throws Exception {
        // Both the document base and the code base are this folder, so programs named by the
        // parameter or by the menu are loaded from examples.
        URL base = new File("examples").getAbsoluteFile().toURI().toURL();
        AnimatorApplet applet = new AnimatorApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            // Only "program" has a value; every other parameter reads as null.
            public String getParameter(String name) { return name.equals("program") ? "sumloop" : null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        // init and start run on the event thread, and found() then picks up the window they
        // showed.
        edt(() -> { applet.init(); applet.start(); });
        found();
        assertEquals("Animate: sumloop", pa.getTitle());
        assertEquals("program sumloop(output);", source().lines[0]);
        menu("factorial");
        assertEquals("Animate: factorial", pa.getTitle());
        assertEquals("program factorial(input, output);", source().lines[0]);
        assertEquals("Advance", label());
        menu("Exit");
        assertFalse(pa.isVisible());
    }
}
