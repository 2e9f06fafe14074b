/*
 * Checks rules of play with the same key-driven harness. The level 1 door stays shut while its
 * enemy lives, and the final level's door ends the game and saves unlockLevel -2. The cheat
 * unlocks every level and adds refill and skip keys in play, and a more-games page closes the
 * program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules of play: the door waits for the guards, the last door ends the game, cheat keys, links. */
public class RulesTest extends RegistryCase
{
    @Test
    public void theDoorStaysShutWhileAGuardLives()
    {
        toMenu(SOFT_L);
        newGame();
        skipCutscene();
        // The player waits at the door at 340 px; its subMode stays 0 and menuAction stays -1.
        walkTo(RIGHT, 340);
        Emulator.sleep(1000);
        assertEquals(0, Emulator.getInt(object(3), "subMode"));
        assertEquals(-1, i("menuAction"));
        assertEquals(1, Emulator.getInt("GameObject", "remainingEnemies"));
        // Zeroing the guard's energy opens the door without the player moving.
        Emulator.set(object(5), "energy", 0);
        until("opens as the guard falls", () -> i("menuType") == 5 && i("menuAction") >= 0, 3000);
    }

    @Test
    public void theLastDoorEndsTheGameAndHidesContinue()
    {
        toMenu(SOFT_L);
        // The cheat raises maxLevel to 10, so the level list offers every level.
        cheat();
        choose(2);
        awaitMenu(1);
        press(LEFT);
        // LEFT from the first level wraps to action 19, the eleventh level, which the card loads
        // as targetLevel 10.
        until("level 11", () -> current() == 19 && i("slideSteps") == 0, 3000);
        press(FIRE);
        until("card", () -> i("sceneState") == 7 && i("targetLevel") == 10, 20000);
        press(FIRE);
        until("play", () -> i("sceneState") == 8, 3000);
        skipCutscene();
        // Both guards fall as they come near (they only act within reach of the view).
        Emulator.down(RIGHT);
        until("the ending", () ->
        {
            if (object(5) != null)
            {
                Emulator.set(object(5), "energy", 0);
            }
            // Every poll zeroes whichever enemy is live, so each one falls as soon as it appears.
            return i("menuType") == 3 && i("menuAction") >= 0;
        }, 15000);
        Emulator.up(RIGHT);
        assertEquals(-2, i("unlockLevel"));
        assertRecord(10, -2, 1, 0);
        press(FIRE);
        awaitMainMenu();
        // Bit 0x20000 on the second main-menu item is the flag that hides Continue once the game
        // is finished.
        assertTrue((((int[]) get("menuItems"))[1] & 0x20000) != 0);
    }

    @Test
    public void cheatKeysRefillAndSkipInPlay()
    {
        toMenu(SOFT_L);
        cheat();
        choose(2);
        awaitMenu(1);
        press(FIRE);
        until("card", () -> i("sceneState") == 7 && i("targetLevel") == 0, 20000);
        press(FIRE);
        until("play", () -> i("sceneState") == 8, 3000);
        skipCutscene();
        Emulator.set(player(), "energy", 30);
        // Key 55 ('7') refills energy to 100, and key 57 ('9') skips to the level-complete screen
        // with level 2 next.
        press(55);
        until("refilled", () -> p("energy") == 100, 2000);
        press(57);
        until("skipped", () -> i("menuType") == 5 && i("targetLevel") == 1, 2000);
    }

    @Test
    public void selectingAMoreGamesPageOpensItsLinkAndCloses()
    {
        toMenu(SOFT_L);
        // Action 7 opens the more-games scene 13; FIRE opens its link and the MIDlet destroys
        // itself, leaving sceneState 0.
        choose(7);
        until("more games", () -> i("sceneState") == 13, 3000);
        press(FIRE);
        until("closed", RegistryCase::closed, 5000);
        assertEquals(0, i("sceneState"));
    }
}
