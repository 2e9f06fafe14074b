import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;

/**
 * Starts GameMidlet in MicroEmulator (208x208) and drives GameCore as a player would: raw key
 * codes in, the canvas's own static fields out.
 */
public abstract class CoreCase
{
    /** * # 1 9 8 3 2 7 #, each a new key, on the main menu. */
    static final int[] CHEAT = {42, 35, 49, 57, 56, 51, 50, 55, 35};
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    Class<?> game;

    void start(boolean fresh)
    {
        Emulator.start("GameMidlet", 208, 208, fresh);
        game = Emulator.type("GameCore");
    }

    @After
    public void tearDown()
    {
        stopGame();
    }

    /** Ends the program as its exit item does (gameState 0: run() saves and destroys the MIDlet). */
    void stopGame()
    {
        if (game != null && !closed())
        {
            set("gameState", 0);
            until("closed", CoreCase::closed, 10000);
        }
        game = null;
    }

    /** True once GameMidlet has destroyed itself (MicroEmulator then shows its launcher). */
    static boolean closed()
    {
        javax.microedition.midlet.MIDlet m = org.microemu.MIDletBridge.getCurrentMIDlet();
        return m == null || !m.getClass().getName().equals("GameMidlet");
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
            Emulator.sleep(5);
        }
        throw new AssertionError(field + " went " + seen);
    }

    /** The saved record [highestLevel, savedLevel, hints]. */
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

    Object hero()
    {
        return get("hero");
    }

    int h(String field)
    {
        return Emulator.getInt(hero(), field);
    }

    static void until(String what, BooleanSupplier condition, long ms)
    {
        assertTrue(what, Emulator.waitFor(condition, ms));
    }

    /** Waits until the canvas takes keys again (its input lock counts frames after each state change). */
    void settle()
    {
        until("input lock", () -> i("inputLock") == 0, 5000);
    }

    void press(int key)
    {
        settle();
        Emulator.press(key);
    }

    /** Fresh start through the title and splash pages to the sound prompt, answered with key. */
    void toMenu(int soundKey)
    {
        start(true);
        until("sound prompt", () -> i("gameState") == 5 && i("menuSet") == 5, 40000);
        press(soundKey);
        awaitMainMenu();
    }

    /** Waits for the main menu with its backdrop open and no item moving (keys wait for both). */
    void awaitMainMenu()
    {
        until("main menu", () -> i("gameState") == 5 && i("menuSet") == 0 && i("transitionMode") == 3
                && i("menuSlideTicks") == 0 && i("menuPending") == 0, 30000);
    }

    /** Keys the cheat on the main menu and waits for the menu again. */
    void cheat()
    {
        settle();
        for (int key : CHEAT)
        {
            Emulator.press(key);
        }
        until("unlocked", () -> i("highestLevel") == 10 && i("messageId") == 23, 3000);
        press(FIRE);
        until("message closed", () -> i("messageId") < 0, 3000);
    }

    /** The action id of the highlighted item. */
    int current()
    {
        return ((int[]) get("menuItems"))[i("menuIndex")] & 0xFFFF;
    }

    /** Slides the main menu to the item whose action id is action, then selects it. */
    void choose(int action)
    {
        for (int n = 0; n < 12 && current() != action; n++)
        {
            press(RIGHT);
            until("slide", () -> i("menuSlideTicks") == 0, 3000);
        }
        assertTrue("item " + action, current() == action);
        press(FIRE);
    }

    /** Loads a level through main-menu item (2 new game, 1 continue), the load and the intro, into its opening. */
    void play(int item)
    {
        choose(item);
        until("level intro", () -> i("gameState") == 7, 20000);
        press(FIRE);
        until("play", () -> i("gameState") == 8, 3000);
    }

    /** With every level unlocked (the cheat), plays level (0-10) from the main menu's level select. */
    void playLevel(int level)
    {
        choose(2);
        until("level select", () -> i("menuSet") == 1 && i("menuPending") == 0, 3000);
        for (int n = 0; n < level; n++)
        {
            press(RIGHT);
            until("slide", () -> i("menuSlideTicks") == 0, 3000);
        }
        press(FIRE);
        until("level intro", () -> i("gameState") == 7 && i("currentLevel") == level, 20000);
        press(FIRE);
        until("play", () -> i("gameState") == 8, 3000);
    }

    /** Ends the running cut-scene by holding select, as a player skips it. */
    void skipCutscene()
    {
        until("cut-scene", () -> b("inCutscene") && i("cutscenePos") > i("cutsceneStart") && i("cutsceneCounter") < 12, 5000);
        settle();
        Emulator.down(FIRE);
        until("cut-scene skipped", () -> !b("inCutscene"), 5000);
        Emulator.up(FIRE);
        Emulator.sleep(200);
    }

    /** The first live object whose kind has low byte role (2 pickup, 3 exit, 4 checkpoint, 5-8 enemy), or null. */
    Object object(int role)
    {
        Object[] all = (Object[]) get("objects");
        for (int n = 0; n < i("objectCount"); n++)
        {
            if ((Emulator.getInt(all[n], "kind") & 0xFF) == role)
            {
                return all[n];
            }
        }
        return null;
    }

    /** Holds key until the hero's x (px) passes x, or fails after ms. */
    void walkTo(int key, int x)
    {
        settle();
        Emulator.down(key);
        try
        {
            until("reach x " + x, () -> key == RIGHT ? h("posX") >> 8 >= x : h("posX") >> 8 <= x, 10000);
        }
        finally
        {
            Emulator.up(key);
        }
        Emulator.sleep(200);
    }
}
