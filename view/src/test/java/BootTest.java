/*
 * Boots with both start flags set and follows the program from the splash, through the intro pages
 * and the music prompt, to the main menu. At each stage it checks the state values and flags that
 * stage leaves behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BootTest
{
    @After
    public void tearDown()
    {
        ViewSteps.quit();
    }

    @Test
    public void splashIntroPagesMusicPromptAndIntroAnimationLeadToTheMainMenu()
    {
        ViewSteps.start(true, true);
        ViewSteps.await("splash", () -> ViewSteps.get("gameState") == 1 && ViewSteps.get("splashStep") > 0, 5000);
        ViewSteps.await("intro page 3", () -> ViewSteps.get("gameState") == 2 && ViewSteps.get("textIndex") == 2, 30000);
        ViewSteps.pressOn(5, 5, ViewSteps.SOFT_RIGHT);
        ViewSteps.awaitReady(5, 0);
        assertTrue("intro animation played", ViewSteps.flag("introDone") && ViewSteps.get("introPhase") == 3);
        assertEquals("music on", true, ViewSteps.flag("musicOn"));
        assertEquals("continue hidden, new game shown", 2, ViewSteps.currentRow());
        // Passes if a player object exists or the object count is nonzero, so a scene is loaded
        // behind the menu.
        assertFalse("menu scene loaded", Emulator.get("GameView", "player") == null && ViewSteps.get("objectCount") == 0);
    }
}
