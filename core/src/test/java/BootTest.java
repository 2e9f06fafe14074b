import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

/** The start: title rings, splash pages, the sound prompt, the transition, the main menu. */
public class BootTest extends CoreCase
{
    @Test
    public void titleSplashPagesSoundPromptTransitionThenMainMenu()
    {
        start(true);
        until("title rings", () -> i("gameState") == 1 && i("introStep") > 10, 10000);
        until("splash page 2", () -> i("gameState") == 2 && i("textIndex") == 2, 15000);
        until("sound prompt", () -> i("gameState") == 5 && i("menuSet") == 5, 15000);
        press(SOFT_L);
        List<Integer> states = trace("gameState", () -> i("gameState") == 5 && i("transitionMode") == 3, 30000);
        assertEquals(java.util.Arrays.asList(6, 4, 5), states.subList(states.indexOf(6), states.size()));
        assertTrue("sound on", b("soundEnabled"));
        awaitMainMenu();
        // A fresh record has nothing to continue: item 1 is hidden and the selection is New Game.
        assertTrue((((int[]) get("menuItems"))[1] & 0x20000) != 0);
        assertEquals(2, current());
        assertTrue("nothing saved yet", record() == null);
    }
}
