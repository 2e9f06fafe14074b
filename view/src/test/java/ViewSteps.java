import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** Steps shared by the view tests: start GloftKIKO, wait for GameView's states, press keys when it listens. */
final class ViewSteps
{
    static final int UP = -1, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, STAR = 42, POUND = 35;

    private ViewSteps()
    {
    }

    static int get(String field)
    {
        return Emulator.getInt("GameView", field);
    }

    static boolean flag(String field)
    {
        return (Boolean) Emulator.get("GameView", field);
    }

    static Object player()
    {
        return Emulator.get("GameView", "player");
    }

    /** Player field; positions (8.8) in whole world units. */
    static int hero(String field)
    {
        int value = Emulator.getInt(player(), field);
        return field.equals("x") || field.equals("y") ? value >> 8 : value;
    }

    static int heroParam(int index)
    {
        return ((int[]) Emulator.get(player(), "params"))[index];
    }

    /** The live level object whose type's low byte is kind (11 enemy, 25 pickup, 13 exit, 14 checkpoint), or null. */
    static Object object(int kind)
    {
        Object[] objects = (Object[]) Emulator.get("GameView", "objects");
        for (int i = 0; i < get("objectCount"); i++)
        {
            if ((Emulator.getInt(objects[i], "type") & 0xff) == kind && (Emulator.getInt(objects[i], "flags") & 0x1000) == 0)
            {
                return objects[i];
            }
        }
        return null;
    }

    /** String of the game's text set (its getText), as the screen shows it. */
    static String text(int set, int index)
    {
        try
        {
            java.lang.reflect.Method m = Emulator.type("GameView").getDeclaredMethod("getText", int.class, int.class);
            m.setAccessible(true);
            return (String) m.invoke(null, set, index);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The program has ended: MicroEmulator no longer shows the game's canvas. */
    static boolean closed()
    {
        Object canvas = Emulator.canvas();
        return canvas == null || !canvas.getClass().getName().equals("GameView");
    }

    static int currentRow()
    {
        return ((int[]) Emulator.get("GameView", "menuItems"))[get("menuSel")] & 0xffff;
    }

    static void await(String what, BooleanSupplier condition, long ms)
    {
        assertTrue(what, Emulator.waitFor(condition, ms));
    }

    /** Starts the program; unless intro is wanted, each splash and intro phase is ended at once (BootTest plays them). */
    static void start(boolean fresh, boolean intro)
    {
        Emulator.start("GloftKIKO", 128, 160, fresh);
        if (!intro)
        {
            await("music prompt", () ->
            {
                Emulator.set(Emulator.type("GameView"), "splashStep", 10000);
                return get("gameState") == 5 && get("menuId") == 5;
            }, 20000);
        }
    }

    /** Ends the program through its own exit path (gameState 0: it saves, then calls destroyApp). */
    static void quit()
    {
        if (!closed())
        {
            Emulator.set(Emulator.type("GameView"), "gameState", 0);
            if (!Emulator.waitFor(ViewSteps::closed, 5000))
            {
                Emulator.stop();
            }
        }
    }

    static boolean ready(int screen, int menu)
    {
        // The main menu first plays its slide and box animations; the pause menu acts on keys at once.
        return get("gameState") == screen && (menu < 0 || get("menuId") == menu) && get("inputLock") == 0
                && get("popupIndex") < 0 && (screen != 5 || get("scrollSteps") == 0 && get("scrollPhase") == 0);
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

    /** Answers the music prompt (off) and waits for the main menu over the intro scene. */
    static void toMainMenu()
    {
        pressOn(5, 5, SOFT_LEFT);
        awaitReady(5, 0);
    }

    /** On the shown menu, moves forward to the item with action and confirms it with '5'. */
    static void choose(int action)
    {
        int screen = get("gameState");
        int menu = get("menuId");
        for (int i = 0; i < 14 && currentRow() != action; i++)
        {
            pressOn(screen, menu, KEY_6);
        }
        assertTrue("item " + action, currentRow() == action);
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

    /** Fresh start to the title of level 0 through New game. */
    static void newGame()
    {
        start(true, false);
        toMainMenu();
        choose(2);
        await("level title", () -> get("gameState") == 7, 15000);
    }

    /** Level 0 in play, its opening script skipped, the player in control. */
    static void play()
    {
        newGame();
        pressOn(7, -1, KEY_0);
        await("script", () -> flag("introRunning") && get("scriptPos") > get("scriptStart"), 5000);
        assertTrue("skip", holdUntil(KEY_5, () -> !flag("introRunning"), 5000));
        await("control", () -> get("gameState") == 8 && get("inputLock") == 0 && hero("state") == 4, 5000);
    }

    /** Keys of the cheat sequence (GameView.keyMasks): *, #, 1, 9, 8, 3, 2, 7, #. */
    static final int[] CHEAT = {STAR, POUND, 49, 57, 56, 51, 50, 55, POUND};

    /** Enters the cheat sequence on the main menu, closes its popup with a key and waits for the menu again. */
    static void cheat()
    {
        awaitReady(5, 0);
        for (int key : CHEAT)
        {
            Emulator.press(key, 100);
        }
        await("cheat popup", () -> get("popupType") == 4 && get("popupIndex") == 29, 3000);
        await("popup shown", () -> get("popupAnim") >= 7 && get("inputLock") == 0, 3000);
        Emulator.press(KEY_0);
        awaitReady(5, 0);
    }

    /** From the main menu, level select, then level (0-10) to its title and into play. */
    static void playLevel(int level)
    {
        choose(2);
        awaitReady(5, 1);
        choose(9 + level);
        await("level title", () -> get("gameState") == 7 && get("targetLevel") == level, 15000);
        pressOn(7, -1, KEY_0);
        await("opening script", () -> flag("introRunning"), 5000);
    }
}
