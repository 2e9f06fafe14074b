import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** The main menu's items: help, about, options, the cheat sequence and exit. */
public class MenuTest extends CoreCase
{
    String text(int table, int id) throws Exception
    {
        Method m = game.getDeclaredMethod("readString", int.class, int.class);
        m.setAccessible(true);
        return (String) m.invoke(null, table, id);
    }

    @Test
    public void helpAboutOptionsCheatThenExitAsksSavesAndCloses() throws Exception
    {
        toMenu(SOFT_L);
        // Help: five pages, paged with 4/6, 6 past the last goes back to the menu.
        choose(5);
        until("help", () -> i("gameState") == 11, 3000);
        assertEquals(25, i("textId"));
        assertEquals(5, i("textCount"));
        for (int page = 1; page < 5; page++)
        {
            press(RIGHT);
            assertEquals(page, i("textIndex"));
        }
        press(LEFT);
        assertEquals(3, i("textIndex"));
        press(SOFT_R);
        until("back to the menu", () -> i("gameState") == 5, 3000);
        awaitMainMenu();

        // About: nine pages, the first with the MIDlet-Version at its '*'.
        choose(6);
        until("about", () -> i("gameState") == 11 && i("textId") == 30, 3000);
        assertEquals(9, i("textCount"));
        assertTrue(text(1, 30).contains("*"));
        assertEquals("1.0.0", get("appVersion"));
        press(SOFT_R);
        awaitMainMenu();

        // Options: sound is not saved, hints are.
        assertTrue(b("soundEnabled"));
        choose(3);
        until("options", () -> i("menuSet") == 2 && i("menuPending") == 0, 3000);
        assertEquals("SOUND: ON", text(0, 19));
        press(FIRE);
        until("sound off", () -> !b("soundEnabled"), 2000);
        assertTrue("nothing saved", record() == null);
        press(RIGHT);
        until("hints item", () -> i("menuSlideTicks") == 0 && current() == 21, 3000);
        assertTrue(b("hintsEnabled"));
        press(FIRE);
        until("hints off", () -> !b("hintsEnabled"), 2000);
        assertRecord(0, -1, 0);
        press(SOFT_R);
        awaitMainMenu();

        // The cheat unlocks every level: item 2 becomes the level select, all eleven enabled.
        cheat();
        awaitMainMenu();
        assertEquals("LEVEL SELECT", text(0, 0));
        choose(2);
        until("level select", () -> i("menuSet") == 1 && i("menuPending") == 0, 3000);
        assertEquals(11, i("menuCount"));
        press(SOFT_R);
        awaitMainMenu();

        // Exit asks first; "no" keeps the menu, "yes" saves and closes the program.
        choose(7);
        until("exit?", () -> i("menuSet") == 4 && i("menuPending") == 0, 3000);
        press(SOFT_R);
        awaitMainMenu();
        choose(7);
        until("exit?", () -> i("menuSet") == 4 && i("menuPending") == 0, 3000);
        press(SOFT_L);
        until("closed", CoreCase::closed, 5000);
        assertRecord(10, -1, 0);
    }
}
