import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

        // Public static variables.
        public static cMIDlet app;
        public static GameCanvas gameCanvas;


        // Constructors.
        public cMIDlet() {
                // Initialize the game application variables.
                app = this;
                // Created once here, so startApp, which may run again after a pause, reuses the
                // same canvas.
                gameCanvas = new GameCanvas();
        }

        // MIDlet life cycle methods implementation (public).
        /** Method to start the game. */
        public final void startApp() {
                // Setup the game full screen mode with the graphics.
                gameCanvas.setFullScreenMode(true);

                // Redraw after switching to full screen so the canvas fills the whole display.
                gameCanvas.resume();
        }

        /** Method to pause the game. */
        public final void pauseApp() {}

        /**
         * Method to destroy the game.
         * @param unconditional Not used.
         */
        public final void destroyApp(boolean unconditional) {
                // Stop the game.
                GameCanvas.exitGame();

                // Notify the application manager to destroy the game.
                notifyDestroyed();
        }

}
