import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
    public static GameMidlet instance;
    public static GameCore controller;

    public GameMidlet()
    {
        // Assigned first, so it is already set while GameCore is being constructed.
        instance = this;
        controller = new GameCore();
    }

    public final void startApp()
    {
        controller.showCanvas();
    }

    public final void pauseApp()
    {
        controller.markRepaint();
        notifyPaused();
    }

    public final void destroyApp(final boolean unconditional)
    {
        // Runs before the MIDlet reports itself destroyed.
        GameCore.hideCanvas();
        notifyDestroyed();
    }
}
