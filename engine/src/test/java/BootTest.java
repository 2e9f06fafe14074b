/*
 * Plays the full intro from a fresh start and checks that answering the music prompt with yes
 * reaches the main menu with music on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BootTest
{
    @After
    public void tearDown()
    {
        EngineSteps.quit();
    }

    @Test
    public void curtainAndIntroPagesLeadToMusicPromptThenMainMenu()
    {
        EngineSteps.start(true, true);
        EngineSteps.await("curtain", () -> EngineSteps.get("screenState") == 1 && EngineSteps.get("introStep") > 0, 5000);
        EngineSteps.await("intro page 2", () -> EngineSteps.get("screenState") == 2 && EngineSteps.get("pageIndex") == 2, 15000);
        // The left soft key answers the music prompt (screen 5, menu 5) with yes; toMainMenu uses
        // the right key for no.
        EngineSteps.pressOn(5, 5, EngineSteps.SOFT_LEFT);
        EngineSteps.awaitReady(5, 0);
        assertTrue("music on", EngineSteps.flag("musicOn"));
        assertEquals("new game row", 2, EngineSteps.currentRow());
    }
}
