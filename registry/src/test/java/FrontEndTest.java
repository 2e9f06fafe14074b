/*
 * Drives the emulated game through the screens before play, each test starting from the intro or
 * the main menu via RegistryCase helpers. Keys go in with press, and the outcome is read back by
 * polling game fields with until, by trace for the sequence of values a field takes, or by
 * assertRecord and record for the saved record. Timeouts are generous where a whole intro or level
 * load must pass. Toggles and exits are checked both in memory and in what gets written to the
 * record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The screens before play: intro, prompt, main menu and its items, the saved record. */
public class FrontEndTest extends RegistryCase
{
    @Test
    public void introCreditsSoundPromptThenMainMenu()
    {
        start(true);
        // trace gathers every value sceneState takes until it reaches 2, so the second-to-last
        // entry is the scene shown just before it.
        List<Integer> scenes = trace("sceneState", () -> i("sceneState") == 2, 20000);
        assertEquals(1, (int) scenes.get(scenes.size() - 2));
        assertEquals(Arrays.asList(0, 1, 2), trace("menuCursor", () -> i("sceneState") == 5, 20000));
        assertEquals(5, i("menuIndex"));
        // Declining at the sound prompt with SOFT_R is what leaves soundOn false below; the other
        // tests accept with SOFT_L and start with sound on.
        press(SOFT_R);
        List<Integer> title = trace("sceneState", () -> i("sceneState") == 5 && i("transitionState") == 3, 20000);
        // Only the tail from the first 6 is compared, so scenes visited before that are ignored.
        assertEquals(Arrays.asList(6, 4, 5), title.subList(title.indexOf(6), title.size()));
        assertFalse(b("soundOn"));
        awaitMainMenu();
        // A fresh record has nothing to continue: item 1 is hidden and the selection starts on New Game.
        assertTrue((((int[]) get("menuItems"))[1] & 0x20000) != 0);
        assertEquals(2, current());
    }

    @Test
    public void helpAndAboutPageThroughWithTheVersionAtStar() throws Exception
    {
        toMenu(SOFT_L);
        choose(5);
        until("help", () -> i("sceneState") == 11, 3000);
        assertEquals(25, i("menuBase"));
        assertEquals(5, i("menuLimit"));
        // Four RIGHT presses from page 0 land on page 4, the last of the five pages set by
        // menuLimit.
        for (int page = 1; page < 5; page++)
        {
            press(RIGHT);
        }
        assertEquals(4, i("menuCursor"));
        press(LEFT);
        assertEquals(3, i("menuCursor"));
        press(SOFT_L);
        until("back to the menu", () -> i("sceneState") == 5 && i("menuIndex") == 0, 3000);
        awaitMainMenu();
        // Item 6 opens the same scene 11 as help, told apart only by menuBase 35 instead of 25.
        choose(6);
        until("about", () -> i("sceneState") == 11 && i("menuBase") == 35, 3000);
        // Page 0 has the MIDlet-Version put in at its '*'; sceneFrame 1 means the page was drawn.
        Method text = Emulator.type("SpriteRegistry").getDeclaredMethod("getString", int.class, int.class);
        // setAccessible lets the test call getString whatever its declared access.
        text.setAccessible(true);
        assertTrue(((String) text.invoke(null, 1, 35)).contains("*"));
        assertEquals("1.0.0", get("appVersion"));
        until("page drawn", () -> i("sceneFrame") == 1, 2000);
        // Nine SOFT_R presses step through pages 1 to 9, and the tenth press below goes past the
        // last page back to the menu.
        for (int page = 1; page < 10; page++)
        {
            press(SOFT_R);
            assertEquals(page, i("menuCursor"));
        }
        press(SOFT_R);
        until("past the last page", () -> i("sceneState") == 5 && i("menuIndex") == 0, 3000);
    }

    @Test
    public void optionsToggleSoundAndTheSavedHints()
    {
        toMenu(SOFT_L);
        assertTrue(b("soundOn"));
        choose(3);
        awaitMenu(2);
        assertEquals(20, current());
        press(FIRE);
        until("sound off", () -> !b("soundOn"), 2000);
        press(RIGHT);
        // The slide must finish before FIRE, or the press would act on the item being left.
        until("slide", () -> i("slideSteps") == 0 && current() == 22, 3000);
        assertTrue(b("musicOn"));
        press(FIRE);
        until("hints off", () -> !b("musicOn"), 2000);
        // Checked after both toggles, so the record holds the changed settings.
        assertRecord(0, -1, 0, 0);
        press(SOFT_R);
        until("back", () -> i("menuIndex") == 0, 3000);
    }

    @Test
    public void moreGamesPagesAndLeaveConfirmation()
    {
        toMenu(SOFT_L);
        choose(7);
        until("more games", () -> i("sceneState") == 13, 3000);
        assertEquals(0, i("adIndex"));
        assertRecord(0, -1, 1, 1);
        // RIGHT wraps from page 3 to page 0, and LEFT below wraps from 0 back to 3.
        for (int page : new int[] {1, 2, 3, 0})
        {
            press(RIGHT);
            assertEquals(page, i("adIndex"));
        }
        press(LEFT);
        assertEquals(3, i("adIndex"));
        press(SOFT_L);
        until("leave?", () -> b("adOverlayOpen") && b("adSelectYes"), 2000);
        // FIRE with the default selection closes the overlay but stays in scene 13; only after
        // DOWN clears adSelectYes does FIRE leave.
        press(FIRE);
        until("stays", () -> !b("adOverlayOpen"), 2000);
        assertEquals(13, i("sceneState"));
        press(SOFT_L);
        until("leave? again", () -> b("adOverlayOpen"), 2000);
        press(DOWN);
        assertFalse(b("adSelectYes"));
        press(FIRE);
        until("left", () -> i("sceneState") == 5 && i("menuIndex") == 0, 3000);
    }

    @Test
    public void exitAsksSavesAndCloses()
    {
        toMenu(SOFT_L);
        choose(8);
        awaitMenu(4);
        press(SOFT_R);
        until("no", () -> i("menuIndex") == 0, 3000);
        awaitMainMenu();
        // Answering no with SOFT_R writes nothing, so no record exists yet.
        assertEquals(null, record());
        choose(8);
        awaitMenu(4);
        press(SOFT_L);
        until("closed", RegistryCase::closed, 5000);
        assertEquals(0, i("sceneState"));
        assertRecord(0, -1, 1, 0);
    }

    @Test
    public void cheatUnlocksTheLevels()
    {
        toMenu(SOFT_L);
        assertEquals(0, i("maxLevel"));
        settle();
        for (int key : CHEAT)
        {
            Emulator.press(key);
        }
        // The raw key sequence is checked by the message that appears, then by konamiMatched and
        // maxLevel.
        until("message", () -> i("menuType") == 4 && i("menuAction") == 23, 2000);
        assertTrue(b("konamiMatched"));
        assertEquals(10, i("maxLevel"));
        press(FIRE);
        awaitMainMenu();
        choose(2);
        awaitMenu(1);
        // With maxLevel 10, level select lists 11 entries, one for each level 0 to 10.
        assertEquals(11, i("menuItemCount"));
    }

    @Test
    public void restartShowsContinueAndLevelSelectFromTheRecord()
    {
        toMenu(SOFT_L);
        cheat();
        choose(2);
        awaitMenu(1);
        press(RIGHT);
        until("level 2", () -> i("slideSteps") == 0 && current() == 10, 3000);
        press(FIRE);
        until("level 2 card", () -> i("sceneState") == 7, 20000);
        // Picking level index 1 already wrote the record before play begins.
        assertRecord(10, 1, 1, 0);
        restart();
        // The full intro replays after a restart, hence the long timeout.
        until("sound prompt", () -> i("sceneState") == 5 && i("menuIndex") == 5, 40000);
        press(SOFT_L);
        awaitMainMenu();
        // The cheat flag is not carried over, yet level select still lists 11 entries, so the
        // unlocked levels come from the record.
        assertFalse(b("konamiMatched"));
        assertEquals(1, current());
        press(RIGHT);
        until("slide", () -> i("slideSteps") == 0, 3000);
        press(FIRE);
        awaitMenu(1);
        assertEquals(11, i("menuItemCount"));
        press(SOFT_R);
        awaitMenu(0);
        choose(1);
        // Continue resumes at targetLevel 1, the level picked before the restart.
        until("continues level 2", () -> i("sceneState") == 7 && i("targetLevel") == 1, 20000);
    }
}
