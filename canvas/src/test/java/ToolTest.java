import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tools level scripts start: the countdown (200 4, level 2) and the swing (205, level 3); 201 ends either. */
public class ToolTest extends CanvasCase
{
    /** Level item (8 + level index) from level select, through its splash into its opening, skipped. */
    void play(int item)
    {
        toMenu(SOFT_L);
        cheat();
        choose(2);
        until("level select", () -> i("menuCurrent") == 1 && i("menuAnimFrames") == 0, 5000);
        for (int n = 0; n < 12 && current() != item; n++)
        {
            press(RIGHT);
            until("slide", () -> i("menuSlideSteps") == 0, 10000);
        }
        press(FIRE);
        until("splash", () -> i("screenState") == 7, 20000);
        press(FIRE);
        until("opening", () -> i("screenState") == 8 && b("inCutscene"), 5000);
        skipCutscene();
    }

    /** Attacks the guard (kind 5) until it is beaten. */
    void beatTheGuard()
    {
        Object guard = object(5);
        int[] patrol = (int[]) Emulator.get(guard, "params");
        walkTo(RIGHT, (patrol[3] >> 8) - patrol[0] - 10);
        for (int n = 0; n < 30 && Emulator.getInt(guard, "health") > 0; n++)
        {
            until("in reach", () -> (Emulator.getInt(guard, "x") >> 8) - p("x") < 24, 5000);
            Emulator.set(player(), "health", 100);
            press(KEY_5);
        }
        until("guard beaten", () -> object(5) == null, 3000);
    }

    @Test
    public void countdownRunsOutToTheFailureCardAndEndsWhenTheGuardIsBeaten()
    {
        play(9);
        // The opening's 200 4 started the clock: 300 tenths, counting down on the HUD in play.
        assertEquals(3, i("minigameType"));
        assertEquals(4, i("stateCode"));
        int start = i("minigameA");
        until("counts down", () -> i("minigameA") < start - 3 && i("minigameTimer") == 4, 5000);
        set("minigameA", 12);
        until("time-out card", () -> i("transitionMode") == 1 && i("transitionType") == 1 && i("transitionStep") >= 8, 5000);
        // Retry restarts the level and its opening, which starts the clock again.
        press(FIRE);
        until("retry", () -> i("screenState") == 8 && b("inCutscene"), 5000);
        skipCutscene();
        until("clock again", () -> i("minigameTimer") == 4 && i("minigameA") > 250, 3000);
        // Beating the guard starts script 2 (armed by 204), whose 201 removes the clock.
        beatTheGuard();
        until("clock removed", () -> i("minigameTimer") == -1 && i("stateCode") == -1, 5000);
        until("play", () -> !b("inCutscene"), 5000);
        assertTrue(i("transitionType") < 0);
        // The menu path of the time-out card: a second run out goes back to the main menu.
        invoke("applyScriptEvent", new Class<?>[] {int.class, int.class}, 200, 4);
        set("minigameA", 5);
        until("time-out card", () -> i("transitionType") == 1 && i("transitionStep") >= 8, 5000);
        press(SOFT_L);
        awaitMainMenu();
    }

    @Test
    public void swingHoldsWith4And6DropsThePlayerPast60And201EndsIt()
    {
        play(10);
        // The opening's 205: the player on the swing (13, animation 56), the dial's needle drifting.
        until("on the swing", () -> p("state") == 13 && i("minigameType") == 1 && i("minigameTimer") == 6, 3000);
        assertEquals(56, p("animId"));
        until("needle moves", () -> Math.abs(i("minigameA")) > 5, 5000);
        press(KEY_4);
        until("4 pushes", () -> i("minigameB") < 0, 2000);
        press(KEY_6);
        until("6 pushes", () -> i("minigameB") > 0, 2000);
        // Left alone the needle passes 60: the player drops off and, the tool over, has control back.
        until("falls", () -> p("state") != 13, 15000);
        assertEquals(60, Math.abs(i("minigameA")));
        until("tool over", () -> i("minigameTimer") < 0, 3000);
        until("control back", () -> p("state") == 4, 3000);
        walkTo(RIGHT, p("x") + 8);
        // Restarted, the player is on the swing again; held with 4 and 6 it lasts until the guard
        // falls on the spikes, whose script (armed by 204) ends the swing with 201.
        press(SOFT_R);
        until("pause", () -> i("screenState") == 9, 3000);
        for (int n = 0; n < 8 && current() != 24; n++)
        {
            press(DOWN);
        }
        press(FIRE);
        until("restarted", () -> i("screenState") == 8 && b("inCutscene"), 5000);
        skipCutscene();
        until("on the swing", () -> p("state") == 13 && i("minigameTimer") == 6, 3000);
        long end = System.currentTimeMillis() + 30000;
        while (p("state") == 13 && i("minigameTimer") == 6 && System.currentTimeMillis() < end)
        {
            int a = i("minigameA");
            int c = i("minigameC");
            if (a > 0 && c >= 0 || a > 20)
            {
                Emulator.press(KEY_4, 80);
            }
            else if (a < 0 && c <= 0 || a < -20)
            {
                Emulator.press(KEY_6, 80);
            }
            else
            {
                Emulator.sleep(40);
            }
        }
        until("201", () -> i("minigameTimer") == -1 && b("inCutscene"), 5000);
        until("control back", () -> p("state") == 4 && !b("inCutscene"), 10000);
        walkTo(RIGHT, p("x") + 8);
    }
}
