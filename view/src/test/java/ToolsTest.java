/*
 * Drives levels 1 and 2 of the running game through ViewSteps and Emulator, reading GameView and
 * player fields by name and pressing keys, to check the swing gauge and the countdown clock. Each
 * test starts fresh, enters the cheat sequence, picks its level and waits for the opening script
 * to end. tearDown then closes the program, so the next test starts anew. Both tests end their
 * gauge by striking the guard (object kind 11) until it is no longer live, which starts script 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The swing (event 205, level 1) and the countdown (event 200 4, level 2) that level scripts start. */
public class ToolsTest
{
    @After
    public void tearDown()
    {
        // Runs after every test, failed ones too; it stops the emulator if the game's own exit
        // takes over 5 s.
        ViewSteps.quit();
    }

    /** One press the game sees once: held until a frame has read it, released until a frame has seen that. */
    static void tap(int key, int mask)
    {
        Emulator.down(key);
        // The mask bit in prevKeys shows that a frame read the key; waitFor's result is ignored,
        // so a missed frame just ends the wait after 500 ms.
        Emulator.waitFor(() -> (ViewSteps.get("prevKeys") & mask) != 0, 500);
        Emulator.up(key);
        // Waiting for prevKeys to clear keeps the next tap from merging with this one.
        Emulator.waitFor(() -> ViewSteps.get("prevKeys") == 0, 500);
    }

    /** Pushes against the needle's drift with 4 and 6 until done holds or ms pass; false if the player fell. */
    static boolean balance(java.util.function.BooleanSupplier done, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !done.getAsBoolean())
        {
            // State 13 is the swing state the tests await, so any other state means the hero fell.
            if (ViewSteps.hero("state") != 13)
            {
                return false;
            }
            // Example: hudPhase 5, hudSpeed 16, hudVelocity 32 give 80 + 2 + 2 = 84, above 80, so
            // 4 is tapped; the shifts round negative values down.
            int lean = ViewSteps.get("hudPhase") * 16 + (ViewSteps.get("hudSpeed") >> 3) + (ViewSteps.get("hudVelocity") >> 4);
            if (lean > 80)
            {
                tap(ViewSteps.KEY_4, 0x10);
            }
            else if (lean < -80)
            {
                tap(ViewSteps.KEY_6, 0x40);
            }
            else
            {
                // Within ±80 the needle is left alone for 20 ms.
                Emulator.sleep(20);
            }
        }
        // A time-out also returns true, so a done of false means the hero stayed on for the whole
        // time.
        return true;
    }

    @Test
    public void swingHeldWithFourAndSixEndsByEvent201OrByAFall()
    {
        ViewSteps.start(true, false);
        ViewSteps.toMainMenu();
        ViewSteps.cheat();
        ViewSteps.playLevel(1);
        ViewSteps.await("on the swing", () -> !ViewSteps.flag("introRunning") && ViewSteps.hero("state") == 13, 10000);
        assertEquals(1, ViewSteps.get("hudMode"));
        assertEquals(6, ViewSteps.get("hudValue"));
        int y = ViewSteps.hero("y");
        assertFalse(ViewSteps.text(3, 2).isEmpty());
        assertEquals("hint", 2, ViewSteps.get("hintIndex"));

        java.util.Set<Integer> phases = new java.util.HashSet<>();
        // add runs before the size test, so this holds once more than 8 distinct needle values
        // were seen.
        assertTrue("held", balance(() -> phases.add(ViewSteps.get("hudPhase")) && phases.size() > 8, 8000));
        assertTrue("held for 3 s", balance(() -> false, 3000));
        // hudValue still 6 shows no try was spent while balancing.
        assertEquals("no try used", 6, ViewSteps.get("hudValue"));
        assertEquals("hanging", y, ViewSteps.hero("y"));

        // The guard beside the swing, struck from it, starts script 2, whose event 201 ends the swing.
        long end = System.currentTimeMillis() + 15000;
        while (ViewSteps.object(11) != null && System.currentTimeMillis() < end)
        {
            // Keeps balancing until these hero and guard fields allow a strike; the guard's params
            // are read only while it is live.
            assertTrue("still on the swing", balance(() -> ViewSteps.hero("subState") != 3 && ViewSteps.heroParam(14) >= 10
                    && (ViewSteps.object(11) == null || ((int[]) Emulator.get(ViewSteps.object(11), "params"))[19] == 0), 2000));
            // 0x20 is the prevKeys bit that tap waits for with 5.
            tap(ViewSteps.KEY_5, 0x20);
        }
        ViewSteps.await("script 2", () -> ViewSteps.flag("introRunning"), 3000);
        ViewSteps.await("control back", () -> !ViewSteps.flag("introRunning") && ViewSteps.hero("state") == 4, 8000);
        // -1 in hudValue is how the ended gauge shows.
        assertEquals(-1, ViewSteps.get("hudValue"));
        assertEquals("hint gone", -1, ViewSteps.get("hintIndex"));
        int x = ViewSteps.hero("x");
        assertTrue("walks", ViewSteps.holdUntil(ViewSteps.RIGHT, () -> ViewSteps.hero("x") > x + 8, 3000));

        // Restarted from the pause menu, the opening starts the swing again; left alone it falls.
        ViewSteps.pressOn(8, -1, ViewSteps.SOFT_RIGHT);
        ViewSteps.awaitReady(9, 3);
        ViewSteps.choose(25);
        ViewSteps.await("on the swing again", () -> !ViewSteps.flag("introRunning") && ViewSteps.hero("state") == 13, 10000);
        // With no input the needle reaches ±60, and the hero drops.
        ViewSteps.await("needle past 60", () -> Math.abs(ViewSteps.get("hudPhase")) == 60, 10000);
        ViewSteps.await("dropped and in control", () -> ViewSteps.hero("state") == 4, 3000);
        ViewSteps.await("gauge ended", () -> ViewSteps.get("hudValue") < 0, 3000);
        assertEquals("hint gone after the drop", -1, ViewSteps.get("hintIndex"));
    }

    @Test
    public void countdownFailsTheLevelAtTimeOutAndEvent201RemovesIt()
    {
        ViewSteps.start(true, false);
        ViewSteps.toMainMenu();
        ViewSteps.cheat();
        ViewSteps.playLevel(2);
        ViewSteps.await("clock", () -> !ViewSteps.flag("introRunning") && ViewSteps.get("hudMode") == 3, 10000);
        assertEquals(4, ViewSteps.get("bonusState"));
        int start = ViewSteps.get("hudPhase");
        // The clock must fall by more than 5 within 3 s.
        ViewSteps.await("counts down", () -> ViewSteps.get("hudPhase") < start - 5, 3000);
        ViewSteps.await("time out", () -> ViewSteps.get("popupType") == 1 && ViewSteps.get("popupIndex") == 1, 120000);
        // The literal holds an escaped newline, replaced here to match the real line break.
        assertEquals("time-out text", "TIME IS UP!\\nTRY AGAIN?".replace("\\n", "\n"), ViewSteps.text(1, 7));
        ViewSteps.await("popup shown", () -> ViewSteps.get("popupAnim") >= 7 && ViewSteps.get("inputLock") == 0, 3000);
        Emulator.press(ViewSteps.KEY_5);
        // hudPhase above 250 shows the clock restarted near its start.
        ViewSteps.await("clock again", () -> !ViewSteps.flag("introRunning") && ViewSteps.get("hudValue") == 4
                && ViewSteps.get("hudPhase") > 250, 10000);

        // The guard beside the start, beaten, starts script 2, whose event 201 takes the clock away.
        long end = System.currentTimeMillis() + 15000;
        while (ViewSteps.object(11) != null && System.currentTimeMillis() < end)
        {
            // The wait's result is ignored, so after 1 s the strike comes anyway.
            Emulator.waitFor(() -> ViewSteps.hero("subState") != 3 && ViewSteps.heroParam(14) >= 10, 1000);
            Emulator.press(ViewSteps.KEY_5, 60);
        }
        ViewSteps.await("script 2", () -> ViewSteps.flag("introRunning"), 3000);
        ViewSteps.await("clock gone", () -> ViewSteps.get("hudValue") == -1 && ViewSteps.get("bonusState") == -1, 8000);
        ViewSteps.await("script 2 over", () -> !ViewSteps.flag("introRunning"), 8000);
        int phase = ViewSteps.get("hudPhase");
        Emulator.sleep(1000);
        // An unchanged hudPhase after a second means the clock stopped, while gameState stays 8.
        assertEquals("stopped", phase, ViewSteps.get("hudPhase"));
        assertEquals(8, ViewSteps.get("gameState"));
    }
}
