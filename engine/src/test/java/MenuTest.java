/*
 * Each test starts fresh at the main menu and follows one path by row action: Help and About page
 * back to the menu, Options toggles music and a saved setting, a key sequence unlocks every level,
 * Exit saves only on yes, and Continue stays hidden before any game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest
{
    @Before
    public void setUp()
    {
        EngineSteps.start(true, false);
        EngineSteps.toMainMenu();
    }

    @After
    public void tearDown()
    {
        EngineSteps.quit();
    }

    /** Pages forward with key until the pages close, checking each page's text from first on. */
    private void pageThrough(int first, int pages, int key)
    {
        // pageTextId must equal first and pageIndex counts pages from 0, so each page's text is
        // checked as entry first + page of table 1.
        assertEquals(first, EngineSteps.get("pageTextId"));
        for (int page = 0; page < pages; page++)
        {
            assertEquals(page, EngineSteps.get("pageIndex"));
            assertFalse("page " + page, EngineSteps.text(1, first + page).isEmpty());
            EngineSteps.pressOn(11, -1, key);
        }
        EngineSteps.awaitReady(5, 0);
    }

    @Test
    public void helpPagesThroughAndReturns()
    {
        EngineSteps.choose(5);
        EngineSteps.awaitReady(11, -1);
        pageThrough(25, 5, EngineSteps.KEY_6);
    }

    @Test
    public void aboutPagesThroughAndShowsVersion()
    {
        EngineSteps.choose(6);
        EngineSteps.awaitReady(11, -1);
        assertTrue("version mark", EngineSteps.text(1, 30).contains("*"));
        assertEquals("1.0.0", Emulator.get("GameEngine", "appVersion"));
        pageThrough(30, 8, EngineSteps.RIGHT);
    }

    @Test
    public void optionsToggleMusicAndTheSavedToggle()
    {
        EngineSteps.choose(3);
        EngineSteps.awaitReady(5, 2);
        EngineSteps.choose(19);
        EngineSteps.await("music on", () -> EngineSteps.flag("musicOn"), 3000);
        EngineSteps.choose(21);
        EngineSteps.await("toggle off", () -> !EngineSteps.flag("sfxOn"), 3000);
        // Byte 2 of record 1 in store KK follows the toggle, so 0 shows the off state was written.
        EngineSteps.await("saved toggle", () -> Emulator.record("KK", 1)[2] == 0, 3000);
        EngineSteps.pressOn(5, 2, EngineSteps.SOFT_RIGHT);
        EngineSteps.awaitReady(5, 0);
    }

    @Test
    public void cheatSequenceUnlocksEveryLevel()
    {
        // Each key waits until the main menu listens, so all nine are taken in order.
        for (int key : new int[] {'*', '#', '1', '9', '8', '3', '2', '7', '#'})
        {
            EngineSteps.pressOn(5, 0, key);
        }
        EngineSteps.await("cheat message", () -> EngineSteps.get("messageId") == 23 && EngineSteps.get("inputLock") == 0, 5000);
        assertEquals(10, EngineSteps.get("maxUnlocked"));
        Emulator.press(EngineSteps.KEY_0);
        EngineSteps.awaitReady(5, 0);
        EngineSteps.choose(2);
        EngineSteps.awaitReady(5, 1);
        assertEquals("levels listed", 11, EngineSteps.get("menuOptionCount"));
    }

    @Test
    public void exitAsksSavesAndCloses()
    {
        EngineSteps.choose(7);
        // The right soft key on the exit question (menu 4) says no: back at the main menu with no
        // record written.
        EngineSteps.pressOn(5, 4, EngineSteps.SOFT_RIGHT);
        EngineSteps.awaitReady(5, 0);
        assertNull("nothing saved yet", Emulator.record("KK", 1));
        EngineSteps.choose(7);
        // The left soft key says yes: the game saves its three-byte record, then closes.
        EngineSteps.pressOn(5, 4, EngineSteps.SOFT_LEFT);
        EngineSteps.await("closed", EngineSteps::closed, 5000);
        assertArrayEquals(new byte[] {0, -1, 1}, Emulator.record("KK", 1));
    }

    @Test
    public void continueStaysHiddenBeforeAnyGame()
    {
        TreeSet<Integer> rows = new TreeSet<>();
        // Six presses of 6 cover every row reachable forward; the set holds no action 1, the
        // Continue row FailureTest finds after a game.
        for (int i = 0; i < 6; i++)
        {
            rows.add(EngineSteps.currentRow());
            EngineSteps.pressOn(5, 0, EngineSteps.KEY_6);
        }
        assertEquals("[2, 3, 5, 6, 7]", rows.toString());
    }
}
