import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The challenges level scripts start: the swing on level 2 (command 205), the countdown on level 3 (200 4). */
public class ChallengeTest extends RegistryCase
{
    /** Unlocks the levels, starts level index from level select and skips its opening. */
    private void playLevel(int index)
    {
        toMenu(SOFT_L);
        cheat();
        choose(2);
        awaitMenu(1);
        for (int n = 0; n < index; n++)
        {
            press(RIGHT);
            until("slide", () -> i("slideSteps") == 0, 3000);
        }
        assertEquals(9 + index, current());
        press(FIRE);
        until("card", () -> i("sceneState") == 7 && i("targetLevel") == index, 20000);
        press(FIRE);
        until("play", () -> i("sceneState") == 8 && b("inCutscene"), 3000);
        skipCutscene();
    }

    private void awaitSwing()
    {
        until("on the swing", () -> p("mode") == 13 && i("weaponMode") == 1 && i("aimCounter") == 6 && i("selectedItem") == 2, 5000);
        assertEquals("hangs", 128 << 8, p("posY"));
    }

    @Test
    public void swingSwaysHoldsWithFourAndSixDropsPastSixtyAndEndsWhenTheGuardIsBeaten() throws Exception
    {
        playLevel(1);
        awaitSwing();
        // The needle (SpriteRegistry draws its tip at cosLookup, sinLookup of the value - 90) stands up
        // from its pivot and leans with the value.
        Class<?> lookup = Emulator.type("GameObject");
        for (int value : new int[] {0, 30, -30})
        {
            int tipX = (Integer) lookup.getMethod("cosLookup", int.class).invoke(null, value - 90);
            assertTrue("upright", (Integer) lookup.getMethod("sinLookup", int.class).invoke(null, value - 90) < -120);
            assertEquals("leans with " + value, Integer.signum(value), Integer.signum(tipX));
        }
        Object guard = object(5);
        int leaned = 0;
        long start = System.currentTimeMillis();
        while (p("mode") == 13 && System.currentTimeMillis() < start + 20000)
        {
            // One push a frame took (velocity moved by 512), released for the next frame (it decays).
            // After 5 s held, 5 near the middle hits the guard beside the swing.
            int value = i("aimAngle");
            int velocity = i("aimVelocity");
            leaned = Math.max(leaned, Math.abs(value));
            if (System.currentTimeMillis() > start + 5000 && Emulator.getInt(guard, "energy") > 0 && Math.abs(value) < 30 && p("subMode") == 0)
            {
                Emulator.press(53, 60);
                continue;
            }
            Emulator.down(value > 0 ? 52 : 54);
            Emulator.waitFor(() -> Math.abs(i("aimVelocity") - velocity) > 256, 300);
            int pushed = i("aimVelocity");
            Emulator.up(value > 0 ? 52 : 54);
            Emulator.waitFor(() -> i("aimVelocity") != pushed, 300);
        }
        assertTrue("needle moved " + leaned, leaned > 0);
        // Beating the guard ran script 2, whose command 201 ended the swing (not a fall past 60).
        assertEquals("guard beaten", 0, Emulator.getInt(guard, "energy"));
        assertTrue("held", Math.abs(i("aimAngle")) < 60 && System.currentTimeMillis() > start + 5000);
        until("control back, down on the floor", () -> p("mode") == 4 && p("posY") == 160 << 8 && !b("inCutscene"), 5000);

        // Again from the level's start, left alone: the swing drifts past 60 and drops the player.
        press(SOFT_L);
        awaitMenu(3);
        choose(25);
        until("restarted", () -> i("sceneState") == 8 && b("inCutscene"), 5000);
        skipCutscene();
        awaitSwing();
        until("fell", () -> p("mode") != 13, 10000);
        assertEquals(60, Math.abs(i("aimAngle")));
        until("dropped", () -> p("mode") == 4 && p("posY") == 160 << 8, 3000);
        until("swing over", () -> i("aimCounter") < 0, 3000);
        walkTo(RIGHT, 60);
    }

    @Test
    public void countdownFailsAtTimeOutAndBeatingAGuardStopsIt()
    {
        playLevel(2);
        until("clock", () -> i("weaponMode") == 3 && i("aimCounter") == 4 && i("aimAngle") < 300, 3000);
        int shown = i("aimAngle");
        until("counts down", () -> i("aimAngle") < shown, 2000);
        // Near the end (as if 29 s had passed): time-out fails the attempt with message 1.
        set("aimAngle", 10);
        until("time is up", () -> i("playerState") == 2 && i("menuType") == 1 && i("menuAction") == 1 && i("fadeStep") >= 6, 5000);
        press(SOFT_L);
        until("retried", () -> i("sceneState") == 8 && b("inCutscene"), 5000);
        skipCutscene();
        until("clock again", () -> i("aimCounter") == 4 && i("aimAngle") > 200, 3000);
        // The guard falls while the hero walks right: the cut-scene stops the hero where it stands.
        Emulator.down(RIGHT);
        Emulator.set(object(5), "energy", 0);
        until("cut-scene", () -> b("inCutscene"), 5000);
        int x = p("posX");
        Emulator.up(RIGHT);
        until("clock stopped", () -> i("aimCounter") < 0 && !b("inCutscene"), 5000);
        assertEquals("stood still", x, p("posX"));
        assertTrue("in time", i("aimAngle") > 0);
        assertEquals(0, i("playerState"));
    }
}
