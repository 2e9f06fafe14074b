/*
 * Plays level 0 through the ViewSteps and Emulator helpers. The first test goes from a new game
 * through loading, the skipped opening, movement, attack, pickup, checkpoint, the enemy and the
 * exit. The second test fails the level and checks what each kind of retry restores. beatEnemy,
 * dieOnSpike and retry are shared steps that rely on level 0's layout and the failure popup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;
import org.junit.After;
import org.junit.Test;

public class PlayTest
{
    @After
    public void tearDown()
    {
        ViewSteps.quit();
    }

    /**
     * Stands facing right just outside level 0's enemy patrol (x 183-247) but within the 16-unit
     * reach of its turning point, and strikes whenever it comes near and no longer blinks.
     */
    static void beatEnemy()
    {
        // Backing off to x 150 first makes the RIGHT hold approach from the left and stop at the
        // first x of 156 or more, so the hero ends up facing right.
        if (ViewSteps.hero("x") > 150)
        {
            ViewSteps.holdUntil(ViewSteps.LEFT, () -> ViewSteps.hero("x") <= 150, 5000);
        }
        assertTrue("in place", ViewSteps.holdUntil(ViewSteps.RIGHT, () -> ViewSteps.hero("x") >= 156, 10000));
        long end = System.currentTimeMillis() + 30000;
        Object enemy;
        // Each pass waits at most 200 ms, so the loop checks several times a second whether object
        // 11 still exists and whether the 30-second deadline has passed.
        while ((enemy = ViewSteps.object(11)) != null && System.currentTimeMillis() < end)
        {
            // The lambda needs an effectively final copy, because the loop condition reassigns
            // enemy.
            Object target = enemy;
            // The enemy's x is shifted right by 8 before it is compared with the hero's x. At the
            // turning point, 183 - 156 = 27, which is within the limit of 28. A strike also needs
            // the enemy's state not to be 9, the hero's subState not to be 3, and at least 10
            // energy.
            if (Emulator.waitFor(() -> (Emulator.getInt(target, "x") >> 8) - ViewSteps.hero("x") <= 28
                    && Emulator.getInt(target, "state") != 9 && ((int[]) Emulator.get(target, "params"))[19] == 0
                    && ViewSteps.hero("subState") != 3 && ViewSteps.heroParam(14) >= 10, 200))
            {
                Emulator.press(ViewSteps.KEY_5, 60);
            }
        }
        assertNull("enemy beaten", ViewSteps.object(11));
    }

    /**
     * Fails level 0 short of its checkpoint (x 135, on the floor): from under the low platform (x 64-112)
     * up onto it, '3' jumps right to the high one (x 144-208), whose spike (x 160-176) throws the hero
     * past it; '1' jumps back, let go above the spike, so the hero drops and bounces on it.
     */
    static void dieOnSpike()
    {
        ViewSteps.pressOn(8, -1, ViewSteps.UP);
        // A y of 128 with no vertical speed means standing on the low platform, and smaller y is
        // higher, as the jump check in the first test shows.
        ViewSteps.await("on the low platform", () -> ViewSteps.hero("y") == 128 && ViewSteps.hero("vy") == 0, 3000);
        assertTrue("spiked", ViewSteps.holdUntil(ViewSteps.KEY_3, () -> ViewSteps.hero("health") < 100, 5000));
        // A y of 96 is the high platform's top, and an x of 182 or more is clear of the spike,
        // which ends at 176.
        ViewSteps.await("right of the spike", () -> ViewSteps.hero("y") == 96 && ViewSteps.hero("vy") == 0
                && ViewSteps.hero("state") == 4 && ViewSteps.hero("x") >= 182, 3000);
        assertTrue("above the spike", ViewSteps.holdUntil(ViewSteps.KEY_1, () -> ViewSteps.hero("x") <= 172, 2000));
        // pendingStateFlag 2 marks a failed level, the value the failure test pairs with zero
        // health and popup type 1.
        ViewSteps.await("failed", () -> ViewSteps.get("pendingStateFlag") == 2, 10000);
    }

    /** Retries from the failure popup. */
    static void retry()
    {
        // The single KEY_5 is sent only after popupAnim reaches 7 and input unlocks, so it acts on
        // the popup. A popupIndex below 0 then shows the popup closed.
        ViewSteps.await("popup shown", () -> ViewSteps.get("popupAnim") >= 7 && ViewSteps.get("inputLock") == 0, 3000);
        Emulator.press(ViewSteps.KEY_5);
        ViewSteps.await("playing again", () -> ViewSteps.get("popupIndex") < 0 && ViewSteps.hero("health") == 100, 3000);
    }

    @Test
    public void newGamePlaysLevelZeroToItsExit()
    {
        ViewSteps.start(true, false);
        ViewSteps.toMainMenu();
        ViewSteps.choose(2);
        TreeSet<Integer> steps = new TreeSet<>();
        ViewSteps.await("level title", () ->
        {
            if (ViewSteps.get("gameState") == 6)
            {
                steps.add(ViewSteps.get("loadStep"));
            }
            return ViewSteps.get("gameState") == 7;
        }, 15000);
        // Distinct loadStep values are collected each time the await condition is polled during
        // state 6. At least four of them, the highest 14 or more, show that loading was seen
        // across several steps.
        assertTrue("loading " + steps, steps.size() >= 4 && steps.last() >= 14);
        assertEquals(0, ViewSteps.get("targetLevel"));
        // Byte 1 of the record becomes 0 for level 0 as soon as the level starts, whereas
        // MenuTest's exit without play leaves -1.
        assertEquals("continue point saved", 0, Emulator.record("KK", 1)[1]);
        ViewSteps.pressOn(7, -1, ViewSteps.KEY_0);
        ViewSteps.await("script runs", () -> ViewSteps.flag("introRunning") && ViewSteps.get("scriptPos") > ViewSteps.get("scriptStart"), 5000);
        assertTrue("skipped", ViewSteps.holdUntil(ViewSteps.KEY_5, () -> !ViewSteps.flag("introRunning"), 1000));
        assertEquals("the skip target's tail queues script 2", 2, ViewSteps.get("queuedScript"));
        ViewSteps.await("control", () -> ViewSteps.get("gameState") == 8 && ViewSteps.get("inputLock") == 0 && ViewSteps.hero("state") == 4, 5000);

        // x and y are the standing position when control begins. The jump counts once y drops more
        // than 16 below it, and the landing once y is back with no vertical speed.
        int x = ViewSteps.hero("x");
        int y = ViewSteps.hero("y");
        assertTrue("moves", ViewSteps.holdUntil(ViewSteps.RIGHT, () -> ViewSteps.hero("x") > x + 12, 3000));
        ViewSteps.pressOn(8, -1, ViewSteps.UP);
        ViewSteps.await("jumps", () -> ViewSteps.hero("y") < y - 16, 2000);
        ViewSteps.await("lands", () -> ViewSteps.hero("y") == y && ViewSteps.hero("vy") == 0, 3000);
        // Both HUD bars read 21 at full health (100) and full energy (50). An attack then takes
        // energy to 41 or less and lowers the ammo bar.
        ViewSteps.await("hud bars", () -> ViewSteps.get("hpValue") == 21 && ViewSteps.get("ammoValue") == 21, 3000);
        ViewSteps.pressOn(8, -1, ViewSteps.KEY_5);
        ViewSteps.await("attack spends energy", () -> ViewSteps.heroParam(14) <= 41 && ViewSteps.get("ammoValue") < 21, 2000);

        // heroParam(15) becomes 1 once object 25 is picked up, and the object is removed.
        assertTrue("pickup", ViewSteps.holdUntil(ViewSteps.RIGHT, () -> ViewSteps.heroParam(15) == 1, 5000));
        assertNull("pickup gone", ViewSteps.object(25));
        assertEquals("toast", 5, ViewSteps.get("toastId"));

        // Running on, the hero loses 25 health (100 to 75), and by then the checkpoint has set
        // stateSaved.
        assertTrue("hurt", ViewSteps.holdUntil(ViewSteps.RIGHT, () -> ViewSteps.hero("health") < 100, 10000));
        assertEquals(75, ViewSteps.hero("health"));
        assertTrue("checkpoint passed", ViewSteps.flag("stateSaved"));
        // GameObject's static bonusRemaining drops from 1 to 0 only once the enemy is beaten,
        // after which script 2 runs.
        assertEquals(1, Emulator.getInt("GameObject", "bonusRemaining"));
        beatEnemy();
        assertEquals(0, Emulator.getInt("GameObject", "bonusRemaining"));
        ViewSteps.await("script 2", () -> ViewSteps.flag("introRunning"), 3000);
        ViewSteps.await("script 2 over", () -> !ViewSteps.flag("introRunning") && ViewSteps.get("inputLock") == 0, 8000);

        assertTrue("level complete", ViewSteps.holdUntil(ViewSteps.RIGHT,
                () -> ViewSteps.get("popupType") == 5 && ViewSteps.get("popupIndex") >= 0, 10000));
        assertEquals(1, ViewSteps.get("maxLevel"));
        ViewSteps.await("unlocked level saved", () -> Emulator.record("KK", 1)[0] == 1, 2000);
        ViewSteps.await("popup shown", () -> ViewSteps.get("popupAnim") >= 7 && ViewSteps.get("inputLock") == 0, 3000);
        Emulator.press(ViewSteps.KEY_0);
        ViewSteps.await("level 1 title", () -> ViewSteps.get("gameState") == 7 && ViewSteps.get("targetLevel") == 1, 15000);
    }

    @Test
    public void failurePopupRetriesAtTheCheckpointOrReturnsToTheMenu()
    {
        ViewSteps.play();
        // Holding RIGHT alone, with no attacks, fails the level within 20 s. The asserts then read
        // zero health and failure popup type 1 at index 0.
        assertTrue("failed", ViewSteps.holdUntil(ViewSteps.RIGHT, () -> ViewSteps.get("pendingStateFlag") == 2, 20000));
        assertEquals(0, ViewSteps.hero("health"));
        assertEquals(1, ViewSteps.get("popupType"));
        assertEquals(0, ViewSteps.get("popupIndex"));
        assertFalse(ViewSteps.text(1, 6).isEmpty());
        retry();
        assertEquals(8, ViewSteps.get("gameState"));
        assertEquals(0, ViewSteps.get("pendingStateFlag"));
        // The retry resumes within 16 units of the checkpoint at x 135, keeps the pickup taken
        // before it, and does not replay the opening script.
        assertTrue("at the checkpoint", Math.abs(ViewSteps.hero("x") - 135) <= 16);
        assertEquals("pickup kept", 1, ViewSteps.heroParam(15));
        assertNull("pickup stays taken", ViewSteps.object(25));
        assertFalse("no opening script", ViewSteps.flag("introRunning"));

        assertTrue("failed again", ViewSteps.holdUntil(ViewSteps.RIGHT, () -> ViewSteps.get("pendingStateFlag") == 2, 20000));
        ViewSteps.await("popup shown", () -> ViewSteps.get("popupAnim") >= 7 && ViewSteps.get("inputLock") == 0, 3000);
        Emulator.press(ViewSteps.SOFT_LEFT);
        ViewSteps.awaitReady(5, 0);
        assertEquals("continue shown", 1, ViewSteps.currentRow());

        // A retry with no checkpoint forgets that life's removals: the pickup taken in a life failed short of
        // the checkpoint and jumped over in the next, which passes it, is there on the retry at the checkpoint.
        ViewSteps.choose(1);
        ViewSteps.pressOn(7, -1, ViewSteps.KEY_0);
        PauseTest.skipOpening();
        assertTrue("pickup", ViewSteps.holdUntil(ViewSteps.RIGHT, () -> ViewSteps.heroParam(15) == 1, 5000));
        dieOnSpike();
        // Failing before the checkpoint leaves nothing saved, so this retry restarts the level and
        // replays its opening.
        assertFalse("no checkpoint", ViewSteps.flag("stateSaved"));
        retry();
        PauseTest.skipOpening();
        // From x 48, holding '3' keeps jumping right, over the pickup this time, past the
        // checkpoint until the level fails.
        assertTrue("run-up", ViewSteps.holdUntil(ViewSteps.RIGHT, () -> ViewSteps.hero("x") >= 48, 3000));
        assertTrue("failed past the checkpoint", ViewSteps.holdUntil(ViewSteps.KEY_3, () -> ViewSteps.get("pendingStateFlag") == 2, 20000));
        assertTrue("checkpoint passed", ViewSteps.flag("stateSaved"));
        assertEquals("pickup jumped over", 0, ViewSteps.heroParam(15));
        retry();
        assertNotNull("pickup back", ViewSteps.object(25));
    }
}
