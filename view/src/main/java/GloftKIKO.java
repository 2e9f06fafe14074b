import javax.microedition.midlet.MIDlet;

public class GloftKIKO extends MIDlet
{
    public static GloftKIKO instance;
    public static GameView gameView;

    public GloftKIKO()
    {
        // Assigned first: GameView's constructor already shows itself on this MIDlet's display.
        instance = this;
        gameView = new GameView();
    }

    public final void startApp()
    {
        // The constructor already made the canvas current; setting it again while it is shown
        // makes MicroEmulator send a late hideNotify that leaves the game paused for good.
        if (GameView.paused)
        {
            gameView.showCanvas();
        }
    }

    public final void pauseApp()
    {
        gameView.pauseGame();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional)
    {
        GameView.exit();
        notifyDestroyed();
    }
}
