import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu in play, and the pause a hidden window brings. */
public class PauseTest extends CanvasCase
{
    /** Steps the pause menu to item id, then selects it (the pause screen takes keys at once). */
    void pick(int id)
    {
        for (int n = 0; n < 8 && current() != id; n++)
        {
            press(DOWN);
        }
        assertEquals(id, current());
        press(FIRE);
    }

    void awaitPause()
    {
        until("pause menu", () -> i("screenState") == 9 && i("menuCurrent") == 3, 3000);
    }

    @Test
    public void pauseMenuItemsAndPauseAfterTheWindowIsHidden()
    {
        toMenu(SOFT_L);
        newGame();
        skipCutscene();
        walkTo(RIGHT, 60);
        press(SOFT_R);
        awaitPause();
        // Resume (also the left soft key) goes back to play where it was.
        press(SOFT_L);
        until("resumed", () -> i("screenState") == 8, 3000);
        assertTrue(p("x") >= 60);
        // A call or another window hides the canvas: play comes back paused.
        Emulator.interrupt();
        awaitPause();
        // Options and help open over the pause screen and come back to it.
        pick(3);
        until("options", () -> i("menuCurrent") == 2, 3000);
        press(SOFT_L);
        awaitPause();
        pick(5);
        until("help", () -> i("screenState") == 11, 3000);
        press(SOFT_L);
        awaitPause();
        // Restart begins the level again from its spawn, with its opening.
        pick(24);
        until("restarted", () -> i("screenState") == 8 && b("inCutscene"), 3000);
        assertEquals(32, p("x"));
        skipCutscene();
        press(SOFT_R);
        awaitPause();
        // Quit to menu asks first: no goes back, yes returns to the main menu.
        pick(25);
        until("asks", () -> i("menuCurrent") == 6, 3000);
        press(SOFT_L);
        awaitPause();
        pick(25);
        until("asks", () -> i("menuCurrent") == 6 && i("menuAnimFrames") == 0, 3000);
        press(SOFT_R);
        awaitMainMenu();
    }
}
