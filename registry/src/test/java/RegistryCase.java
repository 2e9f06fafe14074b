import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;

/**
 * Starts MainMidlet in MicroEmulator (176x208) and drives SpriteRegistry as a player would: raw key
 * codes in, the canvas's own static fields out.
 */
public abstract class RegistryCase
{
    /** * # 1 9 8 3 2 7 #, each a new key, on the main menu. */
    static final int[] CHEAT = {42, 35, 49, 57, 56, 51, 50, 55, 35};
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    private Class<?> game;

    void start(boolean fresh)
    {
        Emulator.start("MainMidlet", 176, 208, fresh);
        game = Emulator.type("SpriteRegistry");
    }

    @After
    public void tearDown()
    {
        stopGame();
    }

    /** Ends the program as the phone does, then lets its game thread leave (it would spin on, paused). */
    void stopGame()
    {
        Thread loop = null;
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            for (StackTraceElement e : t.getStackTrace())
            {
                if (e.getClassName().equals("SpriteRegistry") && e.getMethodName().equals("run"))
                {
                    loop = t;
                }
            }
        }
        Emulator.stop();
        // destroyApp hides the canvas, so the loop spins paused; ending it here keeps it from
        // writing the record store during the next start. hideNotify can come late: repeat.
        long end = System.currentTimeMillis() + 10000;
        while (game != null && loop != null && loop.isAlive() && System.currentTimeMillis() < end)
        {
            Emulator.set(game, "paused", false);
            Emulator.set(game, "sceneState", 0);
            Emulator.sleep(50);
        }
        game = null;
    }

    /** True once MainMidlet has destroyed itself (MicroEmulator then shows its launcher). */
    static boolean closed()
    {
        javax.microedition.midlet.MIDlet m = org.microemu.MIDletBridge.getCurrentMIDlet();
        return m == null || !m.getClass().getName().equals("MainMidlet");
    }

    /** Starts the program again on the record store the previous run saved. */
    void restart()
    {
        stopGame();
        start(false);
    }

    /** The successive values field takes until done holds. */
    List<Integer> trace(String field, BooleanSupplier done, long ms)
    {
        List<Integer> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            int v = i(field);
            if (seen.isEmpty() || seen.get(seen.size() - 1) != v)
            {
                seen.add(v);
            }
            if (done.getAsBoolean())
            {
                return seen;
            }
            Emulator.sleep(10);
        }
        throw new AssertionError(field + " went " + seen);
    }

    /** The saved record [maxLevel, unlockLevel, hints toggle, more-games seen]. */
    static byte[] record()
    {
        return Emulator.record("KK", 1);
    }

    /** Waits for the game's write to the record (a read during the write finds no record), then compares. */
    static void assertRecord(int... values)
    {
        byte[] expected = new byte[values.length];
        for (int n = 0; n < values.length; n++)
        {
            expected[n] = (byte) values[n];
        }
        Emulator.waitFor(() -> Arrays.equals(expected, record()), 2000);
        assertArrayEquals(expected, record());
    }

    int i(String field)
    {
        return Emulator.getInt(game, field);
    }

    boolean b(String field)
    {
        return (Boolean) Emulator.get(game, field);
    }

    Object get(String field)
    {
        return Emulator.get(game, field);
    }

    void set(String field, Object value)
    {
        Emulator.set(game, field, value);
    }

    Object player()
    {
        return get("player");
    }

    int p(String field)
    {
        return Emulator.getInt(player(), field);
    }

    static void until(String what, BooleanSupplier condition, long ms)
    {
        assertTrue(what, Emulator.waitFor(condition, ms));
    }

    /** Waits until the canvas takes keys again (its input lock counts frames after each state change). */
    void settle()
    {
        Emulator.sleep(250);
        until("input lock", () -> i("inputLockTime") == 0, 3000);
    }

    void press(int key)
    {
        settle();
        Emulator.press(key);
    }

    /** Fresh start through the intro and credits to the sound prompt, answered with key. */
    void toMenu(int soundKey)
    {
        start(true);
        until("sound prompt", () -> i("sceneState") == 5 && i("menuIndex") == 5, 40000);
        press(soundKey);
        awaitMainMenu();
    }

    /** Waits for menu layout index with its slide-in done (keys are ignored during the slide). */
    void awaitMenu(int index)
    {
        // The pause menu (scene 9) takes keys at once; only the main scene slides items in.
        until("menu " + index, () -> i("menuIndex") == index
                && (i("sceneState") != 5 || i("menuAnimTimer") == 0 && i("slideSteps") == 0), 5000);
    }

    void awaitMainMenu()
    {
        until("main menu", () -> i("sceneState") == 5 && i("menuIndex") == 0 && i("transitionState") == 3
                && i("menuAnimTimer") == 0 && i("slideSteps") == 0, 20000);
    }

    /** Keys the cheat on the main menu and waits for the menu again. */
    void cheat()
    {
        settle();
        for (int key : CHEAT)
        {
            Emulator.press(key);
        }
        until("unlocked", () -> i("maxLevel") == 10, 2000);
        press(FIRE);
        awaitMainMenu();
    }

    /** Slides the main-menu carousel to the item whose action id is action, then selects it. */
    void choose(int action)
    {
        for (int n = 0; n < 8 && current() != action; n++)
        {
            press(RIGHT);
            until("slide", () -> i("sceneState") != 5 || i("slideSteps") == 0, 3000);
        }
        assertTrue("item " + action, current() == action);
        press(FIRE);
    }

    int current()
    {
        return ((int[]) get("menuItems"))[i("menuSelection")] & 0xFFFF;
    }

    /** New Game from the main menu, through the load screen and the level card, into level 1's opening. */
    void newGame()
    {
        choose(2);
        until("level card", () -> i("sceneState") == 7, 20000);
        press(FIRE);
        until("play", () -> i("sceneState") == 8, 3000);
    }

    /** Ends the opening cut-scene by holding select, as a player skips it. */
    void skipCutscene()
    {
        settle();
        Emulator.down(FIRE);
        until("cut-scene skipped", () -> !b("inCutscene"), 5000);
        Emulator.up(FIRE);
        settle();
    }

    /** Calls a public static method of the canvas without arguments. */
    Object invoke(String method)
    {
        try
        {
            return ((Class<?>) game).getMethod(method).invoke(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The first live object of kind (type's low byte: 2 pickup, 3 exit, 4 checkpoint, 5 enemy), or null. */
    Object object(int kind)
    {
        Object[] all = (Object[]) get("objects");
        for (int n = 0; n < i("objectCount"); n++)
        {
            if ((Emulator.getInt(all[n], "type") & 0xFF) == kind)
            {
                return all[n];
            }
        }
        return null;
    }

    /** Holds key until the player's x (px) passes x, or fails after ms. */
    void walkTo(int key, int x)
    {
        settle();
        Emulator.down(key);
        try
        {
            until("reach x " + x, () -> key == RIGHT ? p("posX") >> 8 >= x : p("posX") >> 8 <= x, 8000);
        }
        finally
        {
            Emulator.up(key);
        }
        Emulator.sleep(200);
    }
}
