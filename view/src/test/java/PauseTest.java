/*
 * Drives the pause menu and the cheats through the shared ViewSteps helpers, with play state 8 and
 * the pause menu at (9, 3) as the points each detour returns to. PlayTest reuses skipOpening. The
 * second test quits mid-run and starts again with false as the first argument, so its second half
 * checks what the record store kept: the unlocked level count and the continue level, but not the
 * cheat flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/** The pause menu, the cheats, and a restart of the program that continues from the record store. */
public class PauseTest
{
    @After
    public void tearDown()
    {
        ViewSteps.quit();
    }

    /**
     * KEY_5 is held only after the script has moved past its start position, and then only until
     * the script stops. Control counts as restored at state 8 with input unlocked and hero state
     * 4.
     */
    static void skipOpening()
    {
        ViewSteps.await("script runs", () -> ViewSteps.flag("introRunning") && ViewSteps.get("scriptPos") > ViewSteps.get("scriptStart"), 5000);
        assertTrue("skipped", ViewSteps.holdUntil(ViewSteps.KEY_5, () -> !ViewSteps.flag("introRunning"), 3000));
        ViewSteps.await("control", () -> ViewSteps.get("gameState") == 8 && ViewSteps.get("inputLock") == 0 && ViewSteps.hero("state") == 4, 5000);
    }

    static void pause()
    {
        ViewSteps.pressOn(8, -1, ViewSteps.SOFT_RIGHT);
        ViewSteps.awaitReady(9, 3);
    }

    @Test
    public void pauseMenuItemsAndPauseAfterTheWindowIsHidden()
    {
        ViewSteps.play();
        pause();
        List<Integer> items = new ArrayList<>();
        // Records the highlighted item and steps down with KEY_6, six times, which gives the
        // menu's item ids in order.
        for (int i = 0; i < 6; i++)
        {
            items.add(ViewSteps.currentRow());
            ViewSteps.pressOn(9, 3, ViewSteps.KEY_6);
        }
        assertEquals(Arrays.asList(24, 3, 6, 25, 26, 8), items);
        ViewSteps.choose(24);
        ViewSteps.awaitReady(8, -1);

        // Hiding the program brings up the pause menu by itself. Help and options opened from it
        // return to (9, 3), not to the main menu.
        Emulator.interrupt();
        ViewSteps.awaitReady(9, 3);
        ViewSteps.choose(6);
        ViewSteps.awaitReady(11, -1);
        ViewSteps.pressOn(11, -1, ViewSteps.SOFT_LEFT);
        ViewSteps.awaitReady(9, 3);
        ViewSteps.choose(3);
        ViewSteps.awaitReady(9, 2);
        ViewSteps.pressOn(9, 2, ViewSteps.SOFT_LEFT);
        ViewSteps.awaitReady(9, 3);
        ViewSteps.choose(24);
        ViewSteps.awaitReady(8, -1);

        int x = ViewSteps.hero("x");
        assertTrue("moved", ViewSteps.holdUntil(ViewSteps.RIGHT, () -> ViewSteps.hero("x") > x + 30, 3000));
        pause();
        ViewSteps.choose(25);
        skipOpening();
        // Restart puts the hero back at x, where control began, undoing the walk of more than 30
        // units.
        assertEquals("restarted at the start", x, ViewSteps.hero("x"));

        pause();
        ViewSteps.choose(8);
        ViewSteps.awaitReady(9, 4);
        // SOFT_LEFT cancels item 8's confirmation. Item 26's confirmation at (9, 6) is accepted
        // with SOFT_RIGHT, which leads to the main menu.
        ViewSteps.pressOn(9, 4, ViewSteps.SOFT_LEFT);
        ViewSteps.awaitReady(9, 3);
        ViewSteps.choose(26);
        ViewSteps.awaitReady(9, 6);
        ViewSteps.pressOn(9, 6, ViewSteps.SOFT_RIGHT);
        ViewSteps.awaitReady(5, 0);
        assertEquals("continue shown", 1, ViewSteps.currentRow());
    }

    @Test
    public void cheatsThenRestartContinuesAndSelectsLevelsFromTheRecordStore()
    {
        ViewSteps.start(true, false);
        ViewSteps.toMainMenu();
        ViewSteps.cheat();
        assertTrue(ViewSteps.flag("cheatUnlocked"));
        assertEquals(10, ViewSteps.get("maxLevel"));
        ViewSteps.playLevel(0);
        skipOpening();
        ViewSteps.pressOn(8, -1, ViewSteps.KEY_5);
        ViewSteps.await("energy spent", () -> ViewSteps.heroParam(14) <= 41, 2000);
        // With cheats on, raw key code 55 restores energy to 50 and health to 100. Key code 57
        // ends the level with the completion popup aimed at level 1.
        ViewSteps.pressOn(8, -1, 55);
        ViewSteps.await("refilled", () -> ViewSteps.heroParam(14) == 50 && ViewSteps.hero("health") == 100, 2000);
        ViewSteps.pressOn(8, -1, 57);
        ViewSteps.await("level skipped", () -> ViewSteps.get("popupType") == 5 && ViewSteps.get("targetLevel") == 1, 3000);
        ViewSteps.await("popup shown", () -> ViewSteps.get("popupAnim") >= 7 && ViewSteps.get("inputLock") == 0, 3000);
        Emulator.press(ViewSteps.KEY_0);
        ViewSteps.await("level 1 title", () -> ViewSteps.get("gameState") == 7 && ViewSteps.get("loadedLevel") == 1, 15000);
        ViewSteps.quit();

        byte[] saved = Emulator.record("KK", 1);
        // Byte 0 keeps the highest unlocked level, 10 from the cheat, and byte 1 keeps the level
        // to continue from.
        assertEquals(10, saved[0]);
        assertEquals(1, saved[1]);
        ViewSteps.start(false, false);
        ViewSteps.toMainMenu();
        assertFalse("cheat not kept", ViewSteps.flag("cheatUnlocked"));
        assertEquals("continue shown", 1, ViewSteps.currentRow());
        ViewSteps.pressOn(5, 0, ViewSteps.KEY_6);
        ViewSteps.await("level select item", () -> ViewSteps.currentRow() == 2, 3000);
        ViewSteps.choose(2);
        ViewSteps.awaitReady(5, 1);
        // Eleven items are levels 0 to 10, which matches the saved maximum of 10 even though the
        // cheat flag itself was not kept.
        assertEquals("every level open", 11, ViewSteps.get("visibleItems"));
        ViewSteps.pressOn(5, 1, ViewSteps.SOFT_LEFT);
        ViewSteps.awaitReady(5, 0);
        ViewSteps.choose(1);
        ViewSteps.await("continued at level 1", () -> ViewSteps.get("gameState") == 7 && ViewSteps.get("targetLevel") == 1, 15000);
    }
}
