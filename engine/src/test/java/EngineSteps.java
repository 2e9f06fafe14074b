import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** Steps shared by the engine tests: start the program, wait for its states, press keys when it listens. */
final class EngineSteps
{
    static final int UP = -1, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_0 = 48, KEY_5 = 53, KEY_6 = 54;

    private EngineSteps()
    {
    }

    static int get(String field)
    {
        return Emulator.getInt("GameEngine", field);
    }

    static boolean flag(String field)
    {
        return (Boolean) Emulator.get("GameEngine", field);
    }

    static Object player()
    {
        return Emulator.get("GameEngine", "player");
    }

    /** Player field; positions (8.8) in whole map units. */
    static int hero(String field)
    {
        int value = Emulator.getInt(player(), field);
        return field.startsWith("pos") ? value >> 8 : value;
    }

    static int heroAttribute(int index)
    {
        return ((int[]) Emulator.get(player(), "attributes"))[index];
    }

    /** The live level object whose type's low byte is kind (11 enemy, 12 pickup, 13 exit, 14 checkpoint), or null. */
    static Object object(int kind)
    {
        Object[] objects = (Object[]) Emulator.get("GameEngine", "objects");
        for (int i = 0; i < get("objectCount"); i++)
        {
            if ((Emulator.getInt(objects[i], "type") & 0xff) == kind && (Emulator.getInt(objects[i], "stateFlags") & 0x1000) == 0)
            {
                return objects[i];
            }
        }
        return null;
    }

    /** String index of the game's text table (its getText), as the screen shows it. */
    static String text(int table, int index)
    {
        try
        {
            java.lang.reflect.Method m = Emulator.type("GameEngine").getDeclaredMethod("getText", int.class, int.class);
            m.setAccessible(true);
            return (String) m.invoke(null, table, index);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The program has ended: MicroEmulator shows its launcher instead of the game's canvas. */
    static boolean closed()
    {
        Object canvas = Emulator.canvas();
        return canvas == null || !canvas.getClass().getName().equals("GameEngine");
    }

    static int currentRow()
    {
        return ((int[]) Emulator.get("GameEngine", "menuRows"))[get("menuCursor")] & 0xffff;
    }

    static void await(String what, BooleanSupplier condition, long ms)
    {
        assertTrue(what, Emulator.waitFor(condition, ms));
    }

    /** Starts the program; unless intro is wanted, each intro phase is ended at once (BootTest plays it). */
    static void start(boolean fresh, boolean intro)
    {
        Emulator.start("GameMidlet", 128, 160, fresh);
        if (!intro)
        {
            await("music prompt", () ->
            {
                Emulator.set(Emulator.type("GameEngine"), "introStep", 10000);
                return get("screenState") == 5 && get("menuId") == 5;
            }, 20000);
        }
    }

    /**
     * Ends the program through its own quit path (screen state 0: it saves, then calls destroyApp), so
     * its game thread ends too; MicroEmulator's destroyApp alone leaves that thread spinning.
     */
    static void quit()
    {
        if (!closed())
        {
            Emulator.set(Emulator.type("GameEngine"), "screenState", 0);
            if (!Emulator.waitFor(EngineSteps::closed, 5000))
            {
                Emulator.stop();
            }
        }
    }

    static boolean ready(int screen, int menu)
    {
        // The pause menu acts on keys at once; the main menu first plays its slide and fade.
        return get("screenState") == screen && (menu < 0 || get("menuId") == menu) && get("inputLock") == 0
                && get("messageId") < 0 && (screen != 5 || get("menuSlideSteps") == 0 && get("menuFadeSteps") == 0);
    }

    static void awaitReady(int screen, int menu)
    {
        await("screen " + screen + " menu " + menu, () -> ready(screen, menu), 20000);
    }

    /** Waits until the game shows screen (and menu, if >= 0) with input open, then presses key. */
    static void pressOn(int screen, int menu, int key)
    {
        awaitReady(screen, menu);
        Emulator.press(key);
    }

    /** Answers the music prompt (off) and waits for the main menu. */
    static void toMainMenu()
    {
        pressOn(5, 5, SOFT_RIGHT);
        awaitReady(5, 0);
    }

    /** On the shown menu, moves forward to the row with action and confirms it with '5'. */
    static void choose(int action)
    {
        int screen = get("screenState");
        int menu = get("menuId");
        for (int i = 0; i < 12 && currentRow() != action; i++)
        {
            pressOn(screen, menu, KEY_6);
        }
        assertTrue("row " + action, currentRow() == action);
        pressOn(screen, menu, KEY_5);
    }

    /** Holds key (once input is open) until condition holds; false on time-out. */
    static boolean holdUntil(int key, BooleanSupplier condition, long ms)
    {
        await("input open", () -> get("inputLock") == 0, 5000);
        Emulator.down(key);
        boolean met = Emulator.waitFor(condition, ms);
        Emulator.up(key);
        return met;
    }

    /** Fresh start to the level title of slot 0 through New game. */
    static void newGame()
    {
        start(true, false);
        toMainMenu();
        choose(2);
        await("level title", () -> get("screenState") == 7, 10000);
    }

    /** Level 0 in play, its opening cut-scene skipped, the player in control. */
    static void play()
    {
        newGame();
        pressOn(7, -1, KEY_0);
        await("cut-scene", () -> flag("cutsceneActive") && get("scriptPos") > get("scriptStart"), 5000);
        assertTrue("skip", holdUntil(KEY_5, () -> !flag("cutsceneActive"), 5000));
        await("control", () -> get("screenState") == 8 && get("inputLock") == 0 && hero("state") == 4, 5000);
    }

    /** Ends the life as a fatal hit does (health 0, dying state 9) and waits for the failure message to listen. */
    static void die()
    {
        Emulator.set(player(), "health", 0);
        Emulator.set(player(), "state", 9);
        await("failed", () -> get("eventState") == 2 && get("messageTimer") >= 7 && get("inputLock") == 0, 5000);
    }

    /**
     * Stands facing right just outside the enemy's patrol (x 183-247) but within the 16-unit reach
     * of its turning point, and strikes whenever it comes near and no longer blinks.
     */
    static void beatEnemy()
    {
        if (hero("posX") > 150)
        {
            holdUntil(LEFT, () -> hero("posX") <= 150, 5000);
        }
        assertTrue("in place", holdUntil(RIGHT, () -> hero("posX") >= 156, 10000));
        long end = System.currentTimeMillis() + 30000;
        Object enemy;
        while ((enemy = object(11)) != null && System.currentTimeMillis() < end)
        {
            Object target = enemy;
            if (Emulator.waitFor(() -> (Emulator.getInt(target, "posX") >> 8) - hero("posX") <= 28
                    && Emulator.getInt(target, "state") != 9 && ((int[]) Emulator.get(target, "attributes"))[19] == 0
                    && hero("subState") != 3 && heroAttribute(14) >= 10, 200))
            {
                Emulator.press(KEY_5, 60);
            }
        }
        assertTrue("enemy beaten", object(11) == null);
    }

    /** Beats the enemy, lets cut-scene 2 play, walks into the exit and waits for the level-complete message to listen. */
    static void completeLevelZero()
    {
        beatEnemy();
        await("cut-scene 2 over", () -> get("transitionTimer") < 0 && !flag("cutsceneActive"), 5000);
        assertTrue("level complete", holdUntil(RIGHT, () -> get("messageType") == 5 && get("messageId") >= 0, 10000));
        await("message shown", () -> get("messageTimer") >= 7 && get("inputLock") == 0, 3000);
    }
}
