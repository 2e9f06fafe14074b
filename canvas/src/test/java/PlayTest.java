import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Level 1 as a player meets it: loading, splash, opening, controls, objects, exit, failure. */
public class PlayTest extends CanvasCase
{
    @Test
    public void newGameLoadingSplashOpeningThenWalkJumpPickupCheckpointEnemyAndExitToLevel2()
    {
        toMenu(SOFT_L);
        choose(2);
        List<Integer> steps = new ArrayList<>();
        until("splash", () -> {
            int v = i("loadingProgress");
            if (steps.isEmpty() || steps.get(steps.size() - 1) != v)
            {
                steps.add(v);
            }
            return i("screenState") == 7;
        }, 20000);
        assertTrue(steps.toString(), steps.size() > 8 && steps.get(steps.size() - 1) == 16);
        assertEquals(0, i("levelIndex"));
        // A new game stores its level as the one to continue.
        assertRecord(0, 0, 1);
        press(FIRE);
        until("play", () -> i("screenState") == 8, 3000);
        assertTrue(b("inCutscene"));
        until("opening text", () -> i("dialogueText") == 0, 3000);
        // Holding select skips the opening.
        skipCutscene();
        assertEquals(4, p("state"));
        assertEquals(32, p("x"));
        walkTo(RIGHT, 48);
        assertEquals(0, p("flags") & 1);
        assertEquals(4, p("state"));
        press(UP);
        until("in the air", () -> p("state") == 1 && p("y") < 180, 2000);
        until("lands", () -> p("state") == 4, 3000);
        assertEquals(192, p("y"));
        // The health pickup fills the meter the HUD draws.
        Emulator.set(player(), "health", 50);
        until("meter", () -> i("hudValue1") == 10, 2000);
        Object pickup = object(2);
        walkTo(RIGHT, 84);
        until("picked up", () -> p("health") == 75 && object(2) != pickup, 2000);
        until("meter", () -> i("hudValue1") == 15, 2000);
        walkTo(RIGHT, 116);
        until("checkpoint", () -> i("respawnX") >> 8 == 112, 2000);
        // The enemy falls to three attacks and leaves the counted list.
        Object enemy = object(5);
        int enemies = Emulator.getInt("GameObject", "enemyCount");
        walkTo(RIGHT, 130);
        for (int n = 0; n < 30 && Emulator.getInt(enemy, "health") > 0; n++)
        {
            // Waits for the patrol to come within reach (16 units in front), then attacks.
            until("in reach", () -> (Emulator.getInt(enemy, "x") >> 8) - p("x") < 24, 5000);
            Emulator.set(player(), "health", 100);
            press(KEY_5);
        }
        until("enemy beaten", () -> object(5) == null, 3000);
        assertEquals(enemies - 1, Emulator.getInt("GameObject", "enemyCount"));
        Emulator.set(player(), "health", 100);
        settle();
        Emulator.down(RIGHT);
        until("level card at the door", () -> i("transitionType") == 0 && i("transitionMode") == 5, 15000);
        Emulator.up(RIGHT);
        assertTrue(p("x") > 236);
        until("card shown", () -> i("transitionStep") >= 8, 2000);
        press(FIRE);
        until("level 2 splash", () -> i("screenState") == 7 && i("levelIndex") == 1, 20000);
        assertRecord(1, 1, 1);
    }

    @Test
    public void failureOffersRetryFromTheCheckpointOrTheMenu()
    {
        toMenu(SOFT_L);
        newGame();
        skipCutscene();
        // A pickup taken in a life without a checkpoint is back on the retry, and after the next checkpoint too.
        Object pickup = object(2);
        walkTo(RIGHT, 90);
        until("picked up", () -> object(2) != pickup, 2000);
        Emulator.set(player(), "health", 0);
        until("failure card", () -> i("transitionMode") == 1 && i("transitionType") == 0 && i("transitionStep") >= 8, 5000);
        press(FIRE);
        until("retry", () -> i("transitionType") < 0 && p("health") == 100, 3000);
        skipCutscene();
        assertEquals(32, p("x"));
        walkTo(RIGHT, 62);
        // Jumps, then steers right over the pickup at x 80 on to the checkpoint.
        Emulator.down(UP);
        until("in the air", () -> p("state") == 1, 2000);
        Emulator.up(UP);
        Emulator.down(RIGHT);
        until("checkpoint", () -> i("respawnX") >> 8 == 112, 5000);
        Emulator.up(RIGHT);
        assertEquals(80, Emulator.getInt(object(2), "x") >> 8);
        Emulator.set(player(), "health", 0);
        until("failure card", () -> i("transitionMode") == 1 && i("transitionType") == 0 && i("transitionStep") >= 8, 5000);
        press(FIRE);
        until("retry", () -> i("transitionType") < 0 && p("health") == 100, 3000);
        assertEquals(112, p("x"));
        assertEquals(4, p("state"));
        assertEquals(80, Emulator.getInt(object(2), "x") >> 8);
        Emulator.set(player(), "health", 0);
        until("failure card", () -> i("transitionType") == 0 && i("transitionStep") >= 8, 5000);
        press(SOFT_L);
        awaitMainMenu();
    }
}
