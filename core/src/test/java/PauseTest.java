import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu's items, the pause a hidden window leaves, exit, and what a restart brings back. */
public class PauseTest extends CoreCase
{
    /** Opens the pause menu with the left soft key and waits for its items. */
    void pause()
    {
        press(SOFT_L);
        until("paused", () -> i("gameState") == 9 && i("menuSet") == 3, 3000);
    }

    /** Moves the pause menu's cursor to item action and selects it. */
    void pick(int action)
    {
        for (int n = 0; n < 8 && current() != action; n++)
        {
            press(DOWN);
        }
        assertEquals(action, current());
        press(FIRE);
    }

    @Test
    public void resumeOptionsHelpRestartAndQuitToTheMenu()
    {
        toMenu(SOFT_R);
        play(2);
        skipCutscene();
        walkTo(RIGHT, 80);
        int x = h("posX");
        pause();
        pick(23);
        until("resumed", () -> i("gameState") == 8, 3000);
        assertEquals(x, h("posX"));

        // Options and help open over the pause and come back to it.
        pause();
        pick(3);
        until("options", () -> i("menuSet") == 2, 3000);
        press(SOFT_R);
        until("pause again", () -> i("gameState") == 9 && i("menuSet") == 3, 3000);
        pick(5);
        until("help", () -> i("gameState") == 11, 3000);
        press(SOFT_R);
        until("pause again", () -> i("gameState") == 9 && i("menuSet") == 3, 3000);

        // Restart plays the level from its script again, opening included.
        pick(24);
        until("restarted", () -> i("gameState") == 8 && b("inCutscene"), 3000);
        assertEquals(40, h("posX") >> 8);
        skipCutscene();

        // Quit asks first: "no" is back to the pause, "yes" to the main menu.
        pause();
        pick(25);
        until("quit?", () -> i("menuSet") == 6, 3000);
        press(SOFT_R);
        until("pause again", () -> i("gameState") == 9 && i("menuSet") == 3, 3000);
        pick(25);
        until("quit?", () -> i("menuSet") == 6, 3000);
        press(SOFT_L);
        awaitMainMenu();
    }

    @Test
    public void hiddenWindowPausesExitSavesThenContinueAndLevelSelectAfterARestart()
    {
        toMenu(SOFT_R);
        cheat();
        awaitMainMenu();
        playLevel(2);
        assertRecord(10, 2, 1);
        skipCutscene();
        Emulator.interrupt();
        until("paused after the window came back", () -> i("gameState") == 9 && i("menuSet") == 3, 3000);
        pick(7);
        until("exit?", () -> i("menuSet") == 4, 3000);
        press(SOFT_L);
        until("closed", CoreCase::closed, 5000);
        assertRecord(10, 2, 1);

        // Started again, the record store brings back the level to continue and the levels reached.
        restart();
        until("sound prompt", () -> i("gameState") == 5 && i("menuSet") == 5, 40000);
        press(SOFT_R);
        awaitMainMenu();
        assertEquals(10, i("highestLevel"));
        assertEquals(0, ((int[]) get("menuItems"))[1] & 0x20000);
        assertEquals("continue is highlighted", 1, current());
        play(1);
        assertEquals(2, i("currentLevel"));
        press(SOFT_L);
        until("paused", () -> i("gameState") == 9, 3000);
        pick(25);
        until("quit?", () -> i("menuSet") == 6, 3000);
        press(SOFT_L);
        awaitMainMenu();
        choose(2);
        until("level select", () -> i("menuSet") == 1 && i("menuPending") == 0, 3000);
        assertEquals(11, i("menuCount"));
    }
}
