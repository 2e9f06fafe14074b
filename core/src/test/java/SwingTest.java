import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * What level scripts start: the swing (trigger 205, level 2) and the countdown (200 4, level 3),
 * each ended by 201 from the cut-scene that beating the level's guard starts (204).
 */
public class SwingTest extends CoreCase
{
    /**
     * At the next frame, one push against the swing's drift (4 or 6) when the needle's speed, with
     * the push still to come, is not heading back toward 0.
     */
    void balance()
    {
        long frame = ((Number) get("frameStartTime")).longValue();
        until("frame", () -> ((Number) get("frameStartTime")).longValue() != frame, 2000);
        int value = i("hudValue");
        int speed = i("hudSpeed") + i("hudVelocity");
        if (speed > -value * 8 + 128)
        {
            Emulator.press(LEFT, 30);
        }
        else if (speed < -value * 8 - 128)
        {
            Emulator.press(RIGHT, 30);
        }
    }

    @Test
    public void theSwingIsHeldWith4And6DropsThePlayerPast60AndEndsBy201()
    {
        toMenu(SOFT_R);
        cheat();
        awaitMainMenu();
        playLevel(1);
        skipCutscene();
        // The opening's 205: the hero on the swing (13, animation 56), the needle gauge with 6 tries.
        assertEquals(13, h("phase"));
        assertEquals(1, i("hudKind"));
        until("the needle moves", () -> i("hudValue") != 0, 2000);
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end)
        {
            balance();
            assertEquals("held on the swing", 13, h("phase"));
            assertTrue(Math.abs(i("hudValue")) < 60);
        }
        // Left alone it drifts past 60: the hero drops and has control again once the gauge ends.
        until("fall", () -> h("phase") != 13, 10000);
        assertEquals(60, Math.abs(i("hudValue")));
        until("control back", () -> h("phase") == 4 && i("hudTimer") < 0, 3000);
        int x = h("posX");
        walkTo(LEFT, (x >> 8) - 8);
        // The cheat's key 7 refills the hero's health in play.
        Emulator.set(hero(), "health", 40);
        press(55);
        until("refilled", () -> h("health") == 100, 2000);

        // Again from the pause menu's restart: beating the guard from the swing starts the script
        // with 201, which ends the swing with control back.
        press(SOFT_L);
        until("paused", () -> i("gameState") == 9, 3000);
        for (int n = 0; n < 8 && current() != 24; n++)
        {
            press(DOWN);
        }
        press(FIRE);
        until("restarted", () -> i("gameState") == 8 && b("inCutscene"), 3000);
        skipCutscene();
        assertEquals(13, h("phase"));
        Object guard = object(5);
        while (!b("inCutscene") && h("phase") == 13)
        {
            if (Emulator.getInt(guard, "health") > 0 && Math.abs(i("hudValue")) < 25 && Math.abs(i("hudSpeed")) < 400)
            {
                Emulator.press(FIRE, 45);
            }
            else
            {
                balance();
            }
        }
        until("201", () -> !b("inCutscene") && i("hudTimer") < 0, 5000);
        until("control back", () -> h("phase") == 4, 2000);
        assertEquals(null, object(5));
    }

    @Test
    public void theCountdownFailsAtTimeOutAndIsRemovedBy201()
    {
        toMenu(SOFT_R);
        cheat();
        awaitMainMenu();
        playLevel(2);
        skipCutscene();
        // The opening's 200 4: the HUD clock from 300 (00:30), counting down.
        assertEquals(3, i("hudKind"));
        assertEquals(4, i("bossMode"));
        int clock = i("hudValue");
        until("counts down", () -> i("hudValue") < clock, 2000);
        // Near the end (set here to save half a minute) it runs out: failure message 1, retry.
        set("hudValue", 5);
        until("time is up", () -> i("messageId") == 1 && i("messageType") == 1 && i("messageTimer") == 6, 5000);
        press(SOFT_L);
        until("retry", () -> i("gameState") == 8 && b("inCutscene"), 3000);
        skipCutscene();
        assertEquals(300, i("hudValue"), 30);

        // Beating the guard starts the script whose 201 removes the clock.
        walkTo(RIGHT, 60);
        Object guard = object(5);
        while (Emulator.getInt(guard, "health") > 0)
        {
            press(FIRE);
        }
        until("201", () -> i("hudTimer") < 0 && i("bossMode") == -1 && !b("inCutscene"), 8000);
        assertEquals(0, i("levelPhase"));

        // A checkpoint lit after that keeps the guard beaten and the clock stopped on a retry.
        walkTo(RIGHT, 204);
        until("checkpoint", () -> b("checkpointSet"), 2000);
        Emulator.set(hero(), "health", 0);
        until("failure", () -> i("messageId") == 0 && i("messageTimer") == 6, 5000);
        press(SOFT_L);
        until("retry", () -> i("gameState") == 8 && i("messageId") < 0, 3000);
        assertFalse(b("inCutscene"));
        assertEquals(200, h("posX") >> 8);
        assertNull(object(5));
        assertEquals(0, Emulator.getInt(Emulator.type("GameObject"), "activeCount"));
        assertEquals(-1, i("bossMode"));
        assertEquals(-1, i("hudTimer"));
    }
}
