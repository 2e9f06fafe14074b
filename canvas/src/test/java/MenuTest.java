import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's pages and settings, and the cheat, from a fresh start. */
public class MenuTest extends CanvasCase
{
    @Test
    public void helpAboutOptionsAndTheCheat()
    {
        toMenu(SOFT_L);
        // Help: five pages from text 25, paged with the right soft key, then back to the menu.
        choose(5);
        until("help", () -> i("screenState") == 11 && i("textId") == 25 && i("textCount") == 5, 3000);
        for (int page = 1; page < 5; page++)
        {
            press(SOFT_R);
            final int p = page;
            until("page " + p, () -> i("textSubIndex") == p, 2000);
        }
        press(SOFT_R);
        awaitMenu(0);
        // About: eight pages from text 30; its first shows the MIDlet-Version for the '*'.
        choose(6);
        until("about", () -> i("screenState") == 11 && i("textId") == 30 && i("textCount") == 8, 3000);
        assertEquals("1.0.0", get("gameVersion"));
        press(SOFT_L);
        awaitMenu(0);
        // Options: sound effects (not saved) and hints (saved).
        choose(3);
        until("options", () -> i("menuCurrent") == 2 && i("menuAnimFrames") == 0, 3000);
        assertEquals(19, current());
        press(FIRE);
        until("sound on", () -> b("sfxOn"), 2000);
        press(RIGHT);
        until("hints item", () -> current() == 21 && i("menuSlideSteps") == 0, 2000);
        press(FIRE);
        until("hints off", () -> !b("hintsOn"), 2000);
        assertRecord(0, -1, 0);
        press(SOFT_L);
        awaitMenu(0);
        // The cheat opens every level: its card, then level select instead of a new game.
        cheat();
        assertEquals(10, i("maxLevelReached"));
        choose(2);
        until("level select", () -> i("menuCurrent") == 1 && i("visibleItemCount") == 11, 3000);
    }
}
