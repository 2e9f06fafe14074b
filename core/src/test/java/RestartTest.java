import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** After a restart, the record store brings back the level to continue and the levels reached. */
public class RestartTest extends CoreCase
{
    @Test
    public void continueAndLevelSelectComeFromTheRecordStore()
    {
        toMenu(SOFT_R);
        cheat();
        awaitMainMenu();
        choose(2);
        until("level select", () -> i("menuSet") == 1 && i("menuPending") == 0, 3000);
        for (int n = 0; n < 2; n++)
        {
            press(RIGHT);
            until("slide", () -> i("menuSlideTicks") == 0, 3000);
        }
        assertEquals(10, current());
        press(FIRE);
        until("level 3 intro", () -> i("gameState") == 7 && i("currentLevel") == 2, 20000);
        assertRecord(10, 2, 1);

        restart();
        until("sound prompt", () -> i("gameState") == 5 && i("menuSet") == 5, 40000);
        press(SOFT_R);
        awaitMainMenu();
        assertEquals(10, i("highestLevel"));
        assertEquals(2, i("savedParam"));
        // Continue is shown and highlighted; it loads the saved level.
        assertEquals(0, ((int[]) get("menuItems"))[1] & 0x20000);
        assertEquals(1, current());
        play(1);
        assertEquals(2, i("currentLevel"));
        pauseAndQuit();
        choose(2);
        until("level select", () -> i("menuSet") == 1 && i("menuPending") == 0, 3000);
        assertEquals(11, i("menuCount"));
        assertTrue(i("gameState") == 5);
    }

    void pauseAndQuit()
    {
        press(SOFT_L);
        until("paused", () -> i("gameState") == 9, 3000);
        for (int n = 0; n < 8 && current() != 25; n++)
        {
            press(DOWN);
        }
        press(FIRE);
        until("quit?", () -> i("menuSet") == 6, 3000);
        press(SOFT_L);
        awaitMainMenu();
    }
}
