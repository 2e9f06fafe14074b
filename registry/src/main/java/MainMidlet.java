/*
 * Routes the MIDP lifecycle callbacks to one SpriteRegistry built in the constructor: start
 * reclaims the display, pause resets the view, and destroy releases the display before notifying.
 */
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    private static final long ID = -1;
    public static MainMidlet instance;
    public static SpriteRegistry controller;

    public MainMidlet() {
        // Static fields publish this instance and its registry globally, so constructing another
        // would replace both.
        instance = this;
        controller = new SpriteRegistry();
    }

    @Override
    public final void startApp() {
        controller.reclaimDisplay();
    }

    @Override
    public final void pauseApp() {
        controller.resetView();
        notifyPaused();
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        SpriteRegistry.releaseDisplay();
        notifyDestroyed();
    }
}
