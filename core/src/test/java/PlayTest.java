import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game: loading, the level intro, the opening and its skip, then play to the next level. */
public class PlayTest extends CoreCase
{
    @Test
    public void newGameWalkJumpPickupCheckpointBeatTheGuardAndTakeTheExit()
    {
        toMenu(SOFT_R);
        choose(2);
        until("loading", () -> i("gameState") == 6, 3000);
        until("level intro", () -> i("gameState") == 7, 20000);
        assertEquals(0, i("currentLevel"));
        // Load step 1 saved the level to continue.
        assertRecord(0, 0, 1);
        press(FIRE);
        until("play", () -> i("gameState") == 8, 3000);
        assertTrue("opening", b("inCutscene"));
        skipCutscene();
        assertEquals(4, h("phase"));

        // Walk right over the energy pickup.
        int pickups = i("objectCount");
        walkTo(RIGHT, 100);
        assertEquals(0, h("state") & 1);
        until("picked up", () -> Emulator.getInt(Emulator.type("GameObject"), "pickupCount") == 1, 2000);
        assertEquals(pickups - 1, i("objectCount"));

        // Jump: up into the air, then down on the floor again.
        int floor = h("posY");
        press(UP);
        until("in the air", () -> h("phase") == 1 && h("posY") < floor, 2000);
        until("landed", () -> h("phase") == 4 && h("posY") == floor, 3000);

        // The lamp is the checkpoint; with hints on its text shows in the hint box.
        walkTo(RIGHT, 140);
        until("checkpoint", () -> b("checkpointSet"), 2000);
        assertEquals(1, i("hintText"));

        // The guard paces at 232; three hits beat it and the counted objects fall to none.
        Object guard = object(5);
        assertNotNull(guard);
        assertEquals(1, Emulator.getInt(Emulator.type("GameObject"), "activeCount"));
        walkTo(RIGHT, 190);
        long end = System.currentTimeMillis() + 15000;
        while (Emulator.getInt(guard, "health") > 0 && System.currentTimeMillis() < end)
        {
            if ((Emulator.getInt(guard, "posX") >> 8) - (h("posX") >> 8) < 28)
            {
                press(FIRE);
            }
            else
            {
                Emulator.sleep(50);
            }
        }
        until("guard removed", () -> object(5) == null, 3000);
        assertEquals(0, Emulator.getInt(Emulator.type("GameObject"), "activeCount"));
        assertEquals("the health bar follows the hero", h("health") == 100 ? 31 : h("health") * 31 / 100, i("lastBarA"));

        // The exit ends the level: "level complete", then the next level loads, saved as reached.
        settle();
        Emulator.down(RIGHT);
        until("level complete", () -> i("messageId") == 0 && i("messageType") == 5, 10000);
        Emulator.up(RIGHT);
        assertRecord(1, 0, 1);
        until("message shown", () -> i("messageTimer") == 6, 3000);
        press(FIRE);
        until("level 2 intro", () -> i("gameState") == 7 && i("currentLevel") == 1, 20000);
        assertFalse(b("checkpointSet"));
    }

    @Test
    public void failureRetriesFromTheCheckpointOrGoesBackToTheMenu()
    {
        toMenu(SOFT_R);
        play(2);
        skipCutscene();
        // The energy taken before a failure with no checkpoint is back on the retry and, jumped over,
        // still there after a retry from the checkpoint reached next.
        walkTo(RIGHT, 100);
        Emulator.set(hero(), "health", 0);
        until("failure", () -> i("messageId") == 0 && i("messageTimer") == 6, 10000);
        press(SOFT_L);
        skipCutscene();
        settle();
        Emulator.down(RIGHT);
        until("run-up", () -> h("posX") >> 8 >= 52, 5000);
        // A key pressed replaces the one held: 2 jumps, then right again carries the hero over.
        Emulator.down(UP);
        until("jump", () -> h("phase") == 1, 2000);
        Emulator.up(UP);
        Emulator.down(RIGHT);
        until("over the energy", () -> h("posX") >> 8 >= 110, 5000);
        Emulator.up(RIGHT);
        assertEquals(0, Emulator.getInt(Emulator.type("GameObject"), "pickupCount"));
        walkTo(RIGHT, 140);
        until("checkpoint", () -> b("checkpointSet"), 2000);
        // Weak, the hero falls to the guard's first touch; the failure message offers a retry.
        Emulator.set(hero(), "health", 20);
        walkTo(RIGHT, 215);
        until("failure", () -> i("messageId") == 0 && i("messageType") == 1 && i("messageTimer") == 6, 10000);
        assertEquals(2, i("levelPhase"));
        press(SOFT_L);
        until("retry", () -> i("messageId") < 0 && i("gameState") == 8, 3000);
        // From the checkpoint, with full health, without the opening again.
        assertEquals(136, h("posX") >> 8);
        assertEquals(100, h("health"));
        assertFalse(b("inCutscene"));
        assertEquals(0, i("levelPhase"));
        assertEquals("the energy", 88, Emulator.getInt(object(2), "posX") >> 8);
        // The guard, saved where it paced at the checkpoint, meets the hero wherever it stands now.
        Emulator.set(hero(), "health", 20);
        settle();
        Emulator.down(RIGHT);
        until("failure again", () -> i("messageId") == 0 && i("messageTimer") == 6, 10000);
        Emulator.up(RIGHT);
        press(SOFT_R);
        awaitMainMenu();
        assertNull(hero());
    }
}
