/*
 * Walks one session through the main menu's items in turn, opening each, checking what it shows,
 * and waiting for awaitReady(5, 0) before the next choose. Option changes are checked both in the
 * flags and in byte 2 of the saved record. The run ends by confirming exit, after which the record
 * is three bytes long with -1 in byte 1, as no level was started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The main menu's help, about, options, dialog and exit, in one run. */
public class MenuTest
{
    @After
    public void tearDown()
    {
        ViewSteps.quit();
    }

    /**
     * Only usable while a dialog is open, since the GameView field is null once it closes, as
     * asserted further down.
     */
    static int dialog(String field)
    {
        return Emulator.getInt(Emulator.get("GameView", "dialogScreen"), field);
    }

    @Test
    public void helpAboutOptionsDialogAndExit()
    {
        ViewSteps.start(true, false);
        ViewSteps.toMainMenu();

        ViewSteps.choose(6);
        ViewSteps.awaitReady(11, -1);
        assertEquals(31, ViewSteps.get("textId"));
        // Four KEY_6 presses step textIndex from 0 to 4, and the fifth leaves help for the main
        // menu.
        for (int page = 1; page < 5; page++)
        {
            ViewSteps.pressOn(11, -1, ViewSteps.KEY_6);
            // The lambda cannot capture the changing loop variable, so it gets an effectively
            // final copy.
            int expected = page;
            ViewSteps.await("help page " + page, () -> ViewSteps.get("textIndex") == expected, 3000);
        }
        ViewSteps.pressOn(11, -1, ViewSteps.KEY_6);
        ViewSteps.awaitReady(5, 0);

        ViewSteps.choose(7);
        ViewSteps.awaitReady(11, -1);
        assertEquals(36, ViewSteps.get("textId"));
        assertTrue("version mark", ViewSteps.text(1, 36).contains("*"));
        assertEquals("1.0.0", Emulator.get("GameView", "appVersion"));
        ViewSteps.pressOn(11, -1, ViewSteps.SOFT_LEFT);
        ViewSteps.awaitReady(5, 0);

        ViewSteps.choose(3);
        ViewSteps.awaitReady(5, 2);
        // Starting with false as the second argument leaves music off here, while the boot test's
        // true leaves it on.
        assertFalse(ViewSteps.flag("musicOn"));
        ViewSteps.choose(20);
        ViewSteps.await("music on", () -> ViewSteps.flag("musicOn"), 3000);
        ViewSteps.choose(22);
        ViewSteps.await("hints off", () -> !ViewSteps.flag("sfxOn"), 3000);
        ViewSteps.await("hints saved", () -> Emulator.record("KK", 1)[2] == 0, 3000);
        ViewSteps.pressOn(5, 2, ViewSteps.SOFT_LEFT);
        ViewSteps.awaitReady(5, 0);

        ViewSteps.choose(5);
        ViewSteps.awaitReady(13, -1);
        ViewSteps.pressOn(13, -1, ViewSteps.RIGHT);
        ViewSteps.await("page 2", () -> dialog("page") == 1, 2000);
        Emulator.press(ViewSteps.LEFT);
        // From page 1, two LEFT presses go to page 0 and then wrap to page 2, the last one.
        Emulator.press(ViewSteps.LEFT);
        ViewSteps.await("wrapped to page 3", () -> dialog("page") == 2, 2000);
        Emulator.press(ViewSteps.SOFT_LEFT);
        ViewSteps.await("confirmation", () -> (Boolean) Emulator.get(Emulator.get("GameView", "dialogScreen"), "confirming"), 2000);
        Emulator.press(ViewSteps.KEY_5);
        ViewSteps.await("stays", () -> !(Boolean) Emulator.get(Emulator.get("GameView", "dialogScreen"), "confirming"), 2000);
        Emulator.press(ViewSteps.SOFT_LEFT);
        // Moves the confirmation's choice to 1, after which KEY_5 closes the dialog instead of
        // keeping it.
        Emulator.press(-2);
        ViewSteps.await("leave chosen", () -> dialog("choice") == 1, 2000);
        Emulator.press(ViewSteps.KEY_5);
        ViewSteps.awaitReady(5, 0);
        assertNull(Emulator.get("GameView", "dialogScreen"));
        assertEquals("back on the dialog's item", 5, ViewSteps.currentRow());
        // Select asks the platform for the page's address and closes the dialog.
        ViewSteps.pressOn(5, 0, ViewSteps.KEY_5);
        ViewSteps.awaitReady(13, -1);
        ViewSteps.pressOn(13, -1, ViewSteps.KEY_5);
        ViewSteps.awaitReady(5, 0);

        ViewSteps.choose(8);
        ViewSteps.awaitReady(5, 4);
        ViewSteps.pressOn(5, 4, ViewSteps.SOFT_LEFT);
        ViewSteps.awaitReady(5, 0);
        ViewSteps.choose(8);
        ViewSteps.pressOn(5, 4, ViewSteps.SOFT_RIGHT);
        ViewSteps.await("closed", ViewSteps::closed, 5000);
        assertEquals(0, ViewSteps.get("gameState"));
        byte[] saved = Emulator.record("KK", 1);
        assertEquals("saved on exit", 3, saved.length);
        assertEquals(-1, saved[1]);
    }
}
