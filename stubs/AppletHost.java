// AppletHost: a stand-in for a web browser, for trying the animator as an applet.
// It gives animator.AnimatorApplet an AppletStub whose code base is FOLDER's URL and whose
// parameter "program" is PROGRAM, then calls init() and start(). Not part of the jar.
// Run: java -cp target/classes stubs/AppletHost.java FOLDER PROGRAM
//   e.g. java -cp target/classes stubs/AppletHost.java examples sumloop

import animator.AnimatorApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

@SuppressWarnings("removal")
public class AppletHost {
    public static void main(String[] args) throws Exception {
        URL base = new File(args[0]).getAbsoluteFile().toURI().toURL();
        String program = args[1];
        AnimatorApplet applet = new AnimatorApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return name.equals("program") ? program : null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        applet.init();
        applet.start();
    }
}
