/*
 * Plays level 1 through RegistryCase's helpers: raw key codes go into the emulated canvas, and its
 * static fields and the player's fields are read back. Most tests begin with toMenu, newGame and
 * skipCutscene, so they start in play (sceneState 8) with the opening over. Positions and speeds
 * are fixed point with 8 fraction bits, so 40 << 8 is 40 pixels. Some tests set energy directly to
 * reach a state quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

/** Level 1 as a player meets it: loading, card, opening, controls, objects, failure, pause. */
public class PlayTest extends RegistryCase
{
    @Test
    public void newGameLoadsShowsTheCardThenTheOpening()
    {
        toMenu(SOFT_L);
        choose(2);
        // trace keeps each distinct loadProgress value until the level card (sceneState 7) shows.
        // More than ten steps ending at 30 or above means the bar climbs rather than jumps.
        List<Integer> progress = trace("loadProgress", () -> i("sceneState") == 7, 20000);
        assertTrue(progress.toString(), progress.size() > 10 && progress.get(progress.size() - 1) >= 30);
        assertEquals(0, i("targetLevel"));
        // The record is [maxLevel, unlockLevel, hints toggle, more-games seen], so a new game
        // saves level 0, nothing unlocked and hints on.
        assertRecord(0, 0, 1, 0);
        press(FIRE);
        until("play", () -> i("sceneState") == 8, 3000);
        assertTrue(b("inCutscene"));
        // The opening shows level text 0 in the bottom bar, then hands over by itself.
        until("hint", () -> i("pendingHint") == 0, 3000);
        until("opening ends", () -> !b("inCutscene"), 20000);
        // Mode 4 is also the mode the player returns to on landing after a jump.
        assertEquals(4, p("mode"));
    }

    @Test
    public void holdingSelectSkipsTheOpening()
    {
        toMenu(SOFT_L);
        newGame();
        // The opening waits 26 frames (over 2 s) in all; holding select ends it within a few frames.
        settle();
        assertTrue(b("inCutscene"));
        assertFalse((Boolean) invoke("isScriptDone"));
        Emulator.down(FIRE);
        until("skipped", () -> !b("inCutscene"), 600);
        Emulator.up(FIRE);
        // Skipping still leaves the player at the start, at x 40 px.
        assertEquals(40 << 8, p("posX"));
        assertEquals(4, p("mode"));
    }

    @Test
    public void moveRunJumpAndAttack()
    {
        toMenu(SOFT_L);
        newGame();
        skipCutscene();
        int x = p("posX");
        Emulator.down(RIGHT);
        // Walking speed is 4 << 8, and x must have moved more than 8 px.
        until("walks", () -> p("velX") == 4 << 8 && p("posX") > x + (8 << 8), 2000);
        Emulator.up(RIGHT);
        // Flags bit 0 is the facing: 0 after walking right, 1 after turning left.
        assertEquals(0, p("flags") & 1);
        settle();
        // A 60 ms tap followed by holding the key again is the double tap that raises velX to the
        // run speed, 6 << 8.
        Emulator.press(RIGHT, 60);
        Emulator.down(RIGHT);
        until("runs on a double tap", () -> p("velX") == 6 << 8, 2000);
        Emulator.up(RIGHT);
        Emulator.down(LEFT);
        until("turns and walks back", () -> p("velX") == -(4 << 8) && (p("flags") & 1) == 1, 2000);
        Emulator.up(LEFT);
        press(UP);
        // y grows downward and the ground is at 160 px, so a y under 150 px means the player is
        // airborne.
        until("in the air", () -> p("mode") == 1 && p("posY") < 150 << 8, 2000);
        until("lands", () -> p("mode") == 4, 3000);
        assertEquals(160 << 8, p("posY"));
        press(FIRE);
        until("swings", () -> p("subMode") > 0, 1000);
    }

    @Test
    public void pickupsFillTheHudBars()
    {
        toMenu(SOFT_L);
        newGame();
        skipCutscene();
        assertEquals(31, i("lastHealthValue"));
        assertEquals(0, i("lastSecondValue"));
        Emulator.set(player(), "energy", 50);
        // The bar matches 31 × energy / 100 rounded down: 50 gives 15, and 75 later gives 23.
        until("bar drops", () -> i("lastHealthValue") == 15, 2000);
        Emulator.down(RIGHT);
        // The pickup adds 25 energy (50 to 75) and shows icon 5.
        until("energy pickup", () -> p("energy") == 75, 5000);
        assertEquals(5, i("iconId"));
        walkTo(RIGHT, 180);
        assertEquals(23, i("lastHealthValue"));
        press(UP);
        // The jump reaches the gem, which sets stats[14] to 10, counts one bonus and shows icon 6.
        until("gem", () -> ((int[]) Emulator.get(player(), "stats"))[14] == 10, 3000);
        assertEquals(1, Emulator.getInt("GameObject", "bonusCounter"));
        assertEquals(6, i("iconId"));
        until("gem bar", () -> i("lastSecondValue") == 6, 2000);
    }

    @Test
    public void theGuardHurtsAndFallsToThreeBlows()
    {
        toMenu(SOFT_L);
        newGame();
        skipCutscene();
        assertEquals(1, Emulator.getInt("GameObject", "remainingEnemies"));
        // The guard's reference is kept so its fields can still be read once it leaves the object
        // list.
        Object guard = object(5);
        Emulator.down(RIGHT);
        // One contact costs 20 energy, from 100 to 80.
        until("touched", () -> p("energy") < 100, 8000);
        Emulator.up(RIGHT);
        assertEquals(80, p("energy"));
        int blows = 0;
        // At most eight swings, ending early once no enemy object remains.
        for (int n = 0; n < 8 && object(5) != null; n++)
        {
            boolean left = Emulator.getInt(guard, "posX") < p("posX");
            // The player turns with a short tap whenever facing away from the guard.
            if (left != ((p("flags") & 1) == 1))
            {
                Emulator.press(left ? LEFT : RIGHT, 40);
            }
            int before = Emulator.getInt(guard, "energy");
            Emulator.press(FIRE, 40);
            // 700 ms lets the swing land before the guard's energy is read.
            Emulator.sleep(700);
            if (Emulator.getInt(guard, "energy") < before)
            {
                // Each hit takes 34, floored at 0: 100, 66, 32, 0, hence exactly three blows.
                assertEquals(Math.max(0, before - 34), Emulator.getInt(guard, "energy"));
                blows++;
            }
        }
        until("removed", () -> object(5) == null, 3000);
        assertEquals(3, blows);
        assertEquals(0, Emulator.getInt("GameObject", "remainingEnemies"));
    }

    @Test
    public void theDoorLeadsToLevelTwoOnceTheGuardIsDown()
    {
        toMenu(SOFT_L);
        newGame();
        skipCutscene();
        Emulator.set(object(5), "energy", 0);
        until("guard down", () -> Emulator.getInt("GameObject", "remainingEnemies") == 0, 3000);
        Emulator.down(RIGHT);
        // menuType 5 with a menuAction set is the level-complete screen.
        until("level done", () -> i("menuType") == 5 && i("menuAction") >= 0, 10000);
        Emulator.up(RIGHT);
        assertEquals(1, i("targetLevel"));
        assertRecord(1, 0, 1, 0);
        press(FIRE);
        until("level 2 card", () -> i("sceneState") == 7, 20000);
        // unlockLevel becomes 1 only once the level 2 card is reached.
        assertRecord(1, 1, 1, 0);
    }

    @Test
    public void gameOverOffersRetryFromTheCheckpointAndQuit()
    {
        toMenu(SOFT_L);
        newGame();
        skipCutscene();
        // Life 1 takes the energy pickup (x 88) and fails before the checkpoint; life 2 jumps it on the way there.
        Emulator.set(player(), "energy", 50);
        walkTo(RIGHT, 100);
        assertEquals(75, p("energy"));
        // Zero energy leads to game over: playerState 2, menuType 1, fade step 6 or more.
        Emulator.set(player(), "energy", 0);
        until("game over", () -> i("playerState") == 2 && i("menuType") == 1 && i("fadeStep") >= 6, 5000);
        press(SOFT_L);
        until("retried", () -> i("sceneState") == 8 && i("playerState") == 0 && p("energy") == 100, 3000);
        // No checkpoint is set yet, so the retry replays the opening.
        skipCutscene();
        walkTo(RIGHT, 60);
        // Jumping near 60 px while RIGHT stays held carries the player over the pickup at 88.
        Emulator.press(UP, 40);
        Emulator.down(RIGHT);
        walkTo(RIGHT, 150);
        assertTrue(b("checkpointSet"));
        // The checkpoint's spawn point is 136 px.
        assertEquals(136 << 8, i("spawnX"));
        die();
        press(SOFT_L);
        until("retried", () -> i("sceneState") == 8 && i("playerState") == 0 && p("energy") == 100, 3000);
        assertEquals(136 << 8, p("posX"));
        assertFalse(b("inCutscene"));
        // The pickup was jumped, not taken, so the retry from the checkpoint still has it.
        assertEquals("the pickup left alive at the checkpoint", 88, Emulator.getInt(object(2), "posX") >> 8);
        die();
        // SOFT_R on game over quits to the main menu.
        press(SOFT_R);
        awaitMainMenu();
        // Quitting kept the level to continue.
        assertEquals(1, current());
    }

    /** Lets the guard take the last of the player's energy. */
    private void die()
    {
        // 20 energy is exactly one contact with the guard, so walking into it ends the life.
        Emulator.set(player(), "energy", 20);
        settle();
        Emulator.down(RIGHT);
        until("falls", () -> p("mode") == 15, 10000);
        Emulator.up(RIGHT);
        until("game over", () -> i("playerState") == 2 && i("menuType") == 1 && i("fadeStep") >= 6, 5000);
    }

    @Test
    public void pauseMenuItemsWork()
    {
        toMenu(SOFT_L);
        newGame();
        skipCutscene();
        // SOFT_L in play opens the pause menu: scene 9, menu index 3.
        press(SOFT_L);
        until("paused", () -> i("sceneState") == 9 && i("menuIndex") == 3, 2000);
        press(SOFT_R);
        until("resumed", () -> i("sceneState") == 8, 2000);
        // A checkpoint is set here so the later restart can be seen to drop it.
        walkTo(RIGHT, 150);
        assertTrue(b("checkpointSet"));
        press(SOFT_L);
        awaitMenu(3);
        // Action 3 opens menu 2, where FIRE switches sound off and SOFT_R returns to pause.
        choose(3);
        awaitMenu(2);
        press(FIRE);
        until("sound off", () -> !b("soundOn"), 2000);
        press(SOFT_R);
        awaitMenu(3);
        // Action 5 shows help: scene 11, menuBase 25.
        choose(5);
        until("help", () -> i("sceneState") == 11 && i("menuBase") == 25, 2000);
        press(SOFT_L);
        until("back to pause", () -> i("sceneState") == 9, 2000);
        awaitMenu(3);
        // Restart drops the checkpoint: back at the level's start, with the opening again.
        choose(25);
        until("restarted", () -> i("sceneState") == 8 && p("posX") == 40 << 8 && b("inCutscene"), 5000);
        assertFalse(b("checkpointSet"));
        skipCutscene();
        press(SOFT_L);
        awaitMenu(3);
        // Action 26 opens menu 6, and SOFT_L there leads to the main menu.
        choose(26);
        awaitMenu(6);
        press(SOFT_L);
        awaitMainMenu();
    }

    @Test
    public void pauseOpensAfterTheWindowWasHidden()
    {
        toMenu(SOFT_L);
        newGame();
        skipCutscene();
        // Interrupting the emulator hides the window; the canvas then pauses without any key.
        Emulator.interrupt();
        until("paused", () -> i("sceneState") == 9 && i("menuIndex") == 3, 3000);
        press(SOFT_R);
        until("resumed", () -> i("sceneState") == 8, 2000);
    }
}
