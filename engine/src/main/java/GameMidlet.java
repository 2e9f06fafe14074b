import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
    private static final long ID = -1L;
    public static GameMidlet instance;
    public static GameEngine controller;

    public GameMidlet()
    {
        // Assigned first, so it is already set while GameEngine is being constructed.
        instance = this;
        controller = new GameEngine();
    }

    public final void startApp()
    {
        // The constructor already made the canvas current; setting it again while it is shown
        // makes MicroEmulator send a late hideNotify that leaves the game paused for good.
        if (GameEngine.paused)
        {
            controller.restoreDisplay();
        }
    }

    public final void pauseApp()
    {
        controller.requestRedraw();
        notifyPaused();
    }

    public final void destroyApp(final boolean unconditional)
    {
        // Runs before the MIDlet reports itself destroyed.
        GameEngine.releaseDisplay();
        notifyDestroyed();
    }
}
