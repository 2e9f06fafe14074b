import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What the record store keeps across a restart: exit asks and saves; continue and level select read it. */
public class RecordTest extends CanvasCase
{
    @Test
    public void exitAsksSavesAndClosesThenContinueAndLevelSelectAfterARestart()
    {
        toMenu(SOFT_L);
        // No record yet: continue is hidden and item 2 starts a new game.
        assertTrue((((int[]) get("menuItems"))[1] & 131072) != 0);
        cheat();
        choose(2);
        until("level select", () -> i("menuCurrent") == 1 && i("menuAnimFrames") == 0, 3000);
        for (int n = 0; n < 2; n++)
        {
            press(RIGHT);
            until("slide", () -> i("menuSlideSteps") == 0, 10000);
        }
        assertEquals(10, current());
        press(FIRE);
        until("level 3 splash", () -> i("screenState") == 7 && i("levelIndex") == 2, 20000);
        assertRecord(10, 2, 1);
        // Exit from the main menu asks; no keeps the game, yes saves and closes it.
        set("maxLevelReached", 4);
        press(FIRE);
        until("play", () -> i("screenState") == 8, 3000);
        press(SOFT_R);
        until("pause menu", () -> i("screenState") == 9, 3000);
        for (int n = 0; n < 8 && current() != 7; n++)
        {
            press(DOWN);
        }
        press(FIRE);
        until("asks", () -> i("menuCurrent") == 4, 3000);
        press(SOFT_L);
        until("back", () -> i("menuCurrent") == 3, 3000);
        press(FIRE);
        until("asks", () -> i("menuCurrent") == 4, 3000);
        press(SOFT_R);
        until("closed", CanvasCase::closed, 5000);
        assertRecord(4, 2, 1);
        // After a restart the menu offers continue (level 3) and the five levels reached.
        restart();
        until("sound prompt", () -> i("screenState") == 5 && i("menuCurrent") == 5, 60000);
        awaitMenu(5);
        press(SOFT_L);
        awaitMainMenu();
        assertEquals(1, current());
        choose(2);
        until("level select", () -> i("menuCurrent") == 1 && i("visibleItemCount") == 5 && i("menuAnimFrames") == 0, 5000);
        press(SOFT_L);
        awaitMenu(0);
        choose(1);
        until("level 3 splash", () -> i("screenState") == 7 && i("levelSelected") == 2, 20000);
    }
}
