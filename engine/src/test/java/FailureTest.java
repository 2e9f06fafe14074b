/*
 * Each test reaches the failure message from level 0: setUp holds right from the player's first
 * control past the checkpoint, which saves the level, and on into the enemy until health is 0 and
 * eventState turns 2. The message (type 1, id 0) then waits for a soft key: left retries from the
 * checkpoint, right leaves for the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Walking into the enemy past the checkpoint until health runs out, then answering the failure message. */
public class FailureTest
{
    @Before
    public void setUp()
    {
        EngineSteps.play();
        assertTrue("failed", EngineSteps.holdUntil(EngineSteps.RIGHT, () -> EngineSteps.get("eventState") == 2, 15000));
        assertEquals(0, EngineSteps.hero("health"));
        assertTrue("checkpoint passed", EngineSteps.flag("levelSaved"));
        assertEquals(1, EngineSteps.get("messageType"));
        assertEquals(0, EngineSteps.get("messageId"));
        // Keys are pressed only after messageTimer reaches 7 and inputLock is 0, the point at
        // which the message takes input.
        EngineSteps.await("message shown", () -> EngineSteps.get("messageTimer") >= 7 && EngineSteps.get("inputLock") == 0, 3000);
    }

    @After
    public void tearDown()
    {
        EngineSteps.quit();
    }

    @Test
    public void retryRestartsAtTheCheckpoint()
    {
        Emulator.press(EngineSteps.SOFT_LEFT);
        EngineSteps.await("playing again", () -> EngineSteps.get("messageId") < 0 && EngineSteps.hero("health") == 100, 3000);
        assertEquals(8, EngineSteps.get("screenState"));
        assertEquals(0, EngineSteps.get("eventState"));
        // Accepts any x from 119 to 151, within 16 map units of the checkpoint at 135.
        assertTrue("at checkpoint x 135", Math.abs(EngineSteps.hero("posX") - 135) <= 16);
        assertEquals("pickup kept", 1, EngineSteps.heroAttribute(15));
        assertNull("pickup stays taken", EngineSteps.object(12));
        assertFalse("no opening cut-scene", EngineSteps.flag("cutsceneActive"));
    }

    @Test
    public void backToMenuOffersContinue()
    {
        Emulator.press(EngineSteps.SOFT_RIGHT);
        EngineSteps.awaitReady(5, 0);
        assertEquals(0, EngineSteps.get("lastLevel"));
        assertEquals("continue row", 1, EngineSteps.currentRow());
    }
}
