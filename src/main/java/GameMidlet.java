import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the screen switcher once, on the sound prompt (screen 0).
 */
public final class GameMidlet extends MIDlet {
    private ScreenSwitcher canvas;

    public static InputStream openResource(Class c, String name) {
        return GameMidlet.class.getResourceAsStream(name);
    }

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new ScreenSwitcher(this, (byte) 0, (short) 36, (short) 4);
            this.canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
