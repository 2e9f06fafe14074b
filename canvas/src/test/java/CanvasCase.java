import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;

/**
 * Starts cMIDlet in MicroEmulator (132x176, on the device description of src/device) and drives
 * GameCanvas as a player would: the handset's raw key codes in, the canvas's own static fields out.
 */
public abstract class CanvasCase
{
    static final int SOFT_L = -1, SOFT_R = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_7 = 55, KEY_9 = 57;
    /** * # 1 9 8 3 2 7 #, each a new key, on the main menu (GameCanvas.cheatKeys). */
    static final int[] CHEAT = {42, 35, 49, 57, 56, 51, 50, 55, 35};

    private Class<?> game;

    void start(boolean fresh)
    {
        Emulator.start("cMIDlet", 132, 176, fresh);
        game = Emulator.type("GameCanvas");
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
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run"))
                {
                    loop = t;
                }
            }
        }
        if (!closed())
        {
            Emulator.stop();
        }
        long end = System.currentTimeMillis() + 10000;
        while (game != null && loop != null && loop.isAlive() && System.currentTimeMillis() < end)
        {
            set("paused", false);
            set("screenState", 0);
            Emulator.sleep(50);
        }
        if (game != null)
        {
            Emulator.set(Emulator.type("MidiPlayer"), "isRunning", false);
        }
        game = null;
    }

    /** True once cMIDlet has destroyed itself. */
    static boolean closed()
    {
        javax.microedition.midlet.MIDlet m = org.microemu.MIDletBridge.getCurrentMIDlet();
        return m == null || !m.getClass().getName().equals("cMIDlet");
    }

    /** Starts the program again on the record store the previous run saved. */
    void restart()
    {
        stopGame();
        start(false);
    }

    /** The saved record [maxLevelReached, continueLevel, hints]. */
    static byte[] record()
    {
        return Emulator.record("KK", 1);
    }

    static void assertRecord(int... values)
    {
        byte[] expected = new byte[values.length];
        for (int n = 0; n < values.length; n++)
        {
            expected[n] = (byte) values[n];
        }
        Emulator.waitFor(() -> Arrays.equals(expected, record()), 3000);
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

    /** Player field; x and y (8.8) in whole world units. */
    int p(String field)
    {
        int v = Emulator.getInt(player(), field);
        return field.equals("x") || field.equals("y") ? v >> 8 : v;
    }

    static void until(String what, BooleanSupplier condition, long ms)
    {
        assertTrue(what, Emulator.waitFor(condition, ms));
    }

    /** Waits until the canvas takes keys again (its input lock counts frames after each change). */
    void settle()
    {
        Emulator.sleep(200);
        until("input lock", () -> i("inputLock") == 0, 3000);
    }

    void press(int key)
    {
        settle();
        Emulator.press(key);
    }

    /** The main menu's label box at rest (keys act only then). */
    void awaitMenu(int menu)
    {
        boolean ok = Emulator.waitFor(() -> i("screenState") == 5 && i("menuCurrent") == menu && i("menuAnimFrames") == 0
                && i("menuSlideSteps") == 0 && i("transitionType") < 0, 20000);
        assertTrue("menu " + menu + ": screen " + i("screenState") + " menu " + i("menuCurrent") + " anim " + i("menuAnimFrames")
                + " slide " + i("menuSlideSteps") + " card " + i("transitionType"), ok);
    }

    /** Fresh start through the title and help pages to the sound prompt, answered with key, then the curtain to the main menu. */
    void toMenu(int soundKey)
    {
        start(true);
        until("sound prompt", () -> i("screenState") == 5 && i("menuCurrent") == 5, 60000);
        awaitMenu(5);
        press(soundKey);
        awaitMainMenu();
    }

    void awaitMainMenu()
    {
        until("curtain", () -> i("screenState") == 5 && i("curtainMode") == 3, 30000);
        awaitMenu(0);
    }

    /** The highlighted item's id. */
    int current()
    {
        return ((int[]) get("menuItems"))[i("menuCursor")] & 0xFFFF;
    }

    /** Steps the menu right to the item id, then selects it. */
    void choose(int id)
    {
        for (int n = 0; n < 12 && current() != id; n++)
        {
            press(RIGHT);
            until("slide", () -> i("menuSlideSteps") == 0, 10000);
        }
        assertTrue("item " + id, current() == id);
        press(FIRE);
    }

    /** New game (level 1) from the main menu, through loading and the splash, into the opening. */
    void newGame()
    {
        choose(2);
        until("splash", () -> i("screenState") == 7, 20000);
        press(FIRE);
        until("play", () -> i("screenState") == 8, 3000);
    }

    /** Ends a cut-scene by holding select, as a player skips it. */
    void skipCutscene()
    {
        settle();
        Emulator.down(FIRE);
        until("cut-scene skipped", () -> !b("inCutscene"), 5000);
        Emulator.up(FIRE);
        settle();
    }

    /** Keys the cheat on the main menu and dismisses its card. */
    void cheat()
    {
        settle();
        for (int n = 0; n < CHEAT.length; n++)
        {
            // Each key is a new press the menu must see in its own frame.
            final int next = (n + 1) % CHEAT.length;
            Emulator.press(CHEAT[n]);
            until("cheat key " + n, () -> i("cheatIndex") == next, 3000);
        }
        until("unlocked", () -> b("cheatUnlocked"), 2000);
        press(FIRE);
        awaitMainMenu();
    }

    /** The first live object of kind (type's low byte: 2 pickup, 4 checkpoint, 5 enemy, 6 exit), or null. */
    Object object(int kind)
    {
        Object[] all = (Object[]) get("objects");
        for (int n = 0; n < i("objectCount"); n++)
        {
            if ((Emulator.getInt(all[n], "type") & 0xFF) == kind && (Emulator.getInt(all[n], "flags") & 4096) == 0)
            {
                return all[n];
            }
        }
        return null;
    }

    /** Holds key until the player's x passes x (world units), or fails after ms. */
    void walkTo(int key, int x)
    {
        settle();
        Emulator.down(key);
        try
        {
            until("reach x " + x, () -> key == RIGHT ? p("x") >= x : p("x") <= x, 10000);
        }
        finally
        {
            Emulator.up(key);
        }
        Emulator.sleep(200);
    }

    /** Calls a public static method of the canvas. */
    Object invoke(String method, Class<?>[] types, Object... args)
    {
        try
        {
            return game.getMethod(method, types).invoke(null, args);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
