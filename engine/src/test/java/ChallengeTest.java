import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The challenges level scripts start: the swing on level 1 (command 205), the countdown on level 2 (200 4). */
public class ChallengeTest
{
    static final int KEY_4 = 52;

    @After
    public void tearDown()
    {
        EngineSteps.quit();
    }

    /** Unlocks every level with the cheat, starts slot from level select and skips its opening. */
    private static void playLevel(int slot)
    {
        EngineSteps.start(true, false);
        EngineSteps.toMainMenu();
        for (int key : new int[] {'*', '#', '1', '9', '8', '3', '2', '7', '#'})
        {
            EngineSteps.pressOn(5, 0, key);
        }
        EngineSteps.await("cheat message", () -> EngineSteps.get("messageId") == 23 && EngineSteps.get("inputLock") == 0, 5000);
        Emulator.press(EngineSteps.KEY_0);
        EngineSteps.awaitReady(5, 0);
        EngineSteps.choose(2);
        EngineSteps.awaitReady(5, 1);
        EngineSteps.choose(slot + 8);
        EngineSteps.pressOn(7, -1, EngineSteps.KEY_0);
        skipOpening();
    }

    private static void skipOpening()
    {
        EngineSteps.await("opening", () -> EngineSteps.flag("cutsceneActive") && EngineSteps.get("scriptPos") > EngineSteps.get("scriptStart"), 10000);
        assertTrue("skip", EngineSteps.holdUntil(EngineSteps.KEY_5, () -> !EngineSteps.flag("cutsceneActive"), 5000));
    }

    /** The swing's needle (toolValue) sways; '4' and '6' pressed against it hold the player up. */
    private static void awaitSwing()
    {
        EngineSteps.await("on the swing", () -> EngineSteps.hero("state") == 13 && EngineSteps.get("toolType") == 1
                && EngineSteps.get("toolTimer") == 6 && EngineSteps.get("hintIndex") == 2 && EngineSteps.get("inputLock") == 0, 5000);
        assertEquals("hangs", 112, EngineSteps.hero("posY"));
    }

    @Test
    public void swingSwaysHoldsWithFourAndSixDropsPastSixtyAndEndsWhenTheGuardIsBeaten()
    {
        playLevel(1);
        awaitSwing();
        Object guard = EngineSteps.object(11);
        int leaned = 0;
        long start = System.currentTimeMillis();
        while (EngineSteps.hero("state") == 13 && System.currentTimeMillis() < start + 20000)
        {
            // One push a frame took (velocity moved by 512), released for the next frame (it decays).
            // After 5 s held, 5 near the middle hits the guard beside the swing.
            int value = EngineSteps.get("toolValue");
            int velocity = EngineSteps.get("toolVelocity");
            leaned = Math.max(leaned, Math.abs(value));
            if (System.currentTimeMillis() > start + 5000 && Emulator.getInt(guard, "health") > 0 && Math.abs(value) < 30
                    && EngineSteps.hero("subState") != 3)
            {
                Emulator.press(EngineSteps.KEY_5, 60);
                continue;
            }
            Emulator.down(value > 0 ? KEY_4 : EngineSteps.KEY_6);
            Emulator.waitFor(() -> Math.abs(EngineSteps.get("toolVelocity") - velocity) > 256, 300);
            int pushed = EngineSteps.get("toolVelocity");
            Emulator.up(value > 0 ? KEY_4 : EngineSteps.KEY_6);
            Emulator.waitFor(() -> EngineSteps.get("toolVelocity") != pushed, 300);
        }
        assertTrue("needle moved " + leaned, leaned > 0);
        // Beating the guard ran script 2, whose command 201 ended the swing (not a fall past 60).
        assertEquals("guard beaten", 0, Emulator.getInt(guard, "health"));
        assertTrue("held", Math.abs(EngineSteps.get("toolValue")) < 60 && System.currentTimeMillis() > start + 5000);
        EngineSteps.await("control back", () -> EngineSteps.hero("state") == 4 && EngineSteps.get("hintIndex") < 0, 2000);
        EngineSteps.await("down", () -> EngineSteps.hero("posY") == 160, 3000);

        // Again from the level's start, left alone: the swing drifts past 60 and drops the player.
        EngineSteps.pressOn(8, -1, EngineSteps.SOFT_LEFT);
        EngineSteps.awaitReady(9, 3);
        EngineSteps.choose(24);
        skipOpening();
        awaitSwing();
        EngineSteps.await("fell", () -> EngineSteps.hero("state") == 4, 10000);
        assertEquals(60, Math.abs(EngineSteps.get("toolValue")));
        EngineSteps.await("dropped", () -> EngineSteps.hero("posY") == 160, 3000);
        EngineSteps.await("swing over", () -> EngineSteps.get("toolTimer") < 0 && EngineSteps.get("hintIndex") < 0, 3000);
        int x = EngineSteps.hero("posX");
        assertTrue("walks", EngineSteps.holdUntil(EngineSteps.RIGHT, () -> EngineSteps.hero("posX") > x + 12, 3000));
    }

    @Test
    public void countdownFailsAtTimeOutAndBeatingTheGuardStopsIt()
    {
        playLevel(2);
        EngineSteps.await("clock", () -> EngineSteps.get("toolType") == 3 && EngineSteps.get("toolTimer") == 4
                && EngineSteps.get("toolValue") < 300, 3000);
        int shown = EngineSteps.get("toolValue");
        EngineSteps.await("counts down", () -> EngineSteps.get("toolValue") < shown, 2000);
        // Near the end (as if 29 s had passed): time-out fails the attempt with message 1.
        Emulator.set(Emulator.type("GameEngine"), "toolValue", 10);
        EngineSteps.await("time is up", () -> EngineSteps.get("eventState") == 2 && EngineSteps.get("messageType") == 1
                && EngineSteps.get("messageId") == 1, 5000);
        assertTrue(EngineSteps.text(1, 1).startsWith("TIME IS UP"));
        EngineSteps.await("message shown", () -> EngineSteps.get("messageTimer") >= 7 && EngineSteps.get("inputLock") == 0, 3000);
        Emulator.press(EngineSteps.SOFT_LEFT);
        skipOpening();
        EngineSteps.await("clock again", () -> EngineSteps.get("toolTimer") == 4 && EngineSteps.get("toolValue") > 200, 3000);
        EngineSteps.beatEnemy();
        EngineSteps.await("clock stopped", () -> EngineSteps.get("toolTimer") < 0 && !EngineSteps.flag("cutsceneActive"), 5000);
        assertTrue("in time", EngineSteps.get("toolValue") > 0);
        assertEquals(0, EngineSteps.get("eventState"));
    }
}
