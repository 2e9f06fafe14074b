import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

/** The start: title rings, splash pages, the sound prompt, the transition, the main menu and its music. */
public class BootTest extends CoreCase
{
    Class<?> sound;

    @Test
    public void titleSplashPagesSoundPromptTransitionMainMenuAndItsSound() throws Exception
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

        // SoundPlayer, queued behind every frame, plays the latest request by its type in the /d2
        // sound table (1 MIDI, 5 AMR) unless a playing sound has a lower priority value.
        sound = Emulator.type("SoundPlayer");
        // The menu's music (0: MIDI, priority 2) plays; MicroEmulator keeps a MIDI player started.
        until("menu music", () -> playing() == 0, 3000);
        Object menu = Emulator.get(sound, "player");
        assertNotNull(menu);
        request(28);
        assertEquals("priority 4 waits for 2", 0, playing());
        request(3);
        assertEquals("priority 1 takes over", 3, playing());
        Object complete = Emulator.get(sound, "player");
        assertNotSame(menu, complete);
        request(3);
        assertSame("the same MIDI resumes", complete, Emulator.get(sound, "player"));
        request(5);
        assertEquals(3, playing());

        // Hiding the window stops the sound; an AMR clip (5) then starts by its own type (MicroEmulator
        // has no AMR player: SoundPlayer records the error and the game plays on).
        Emulator.interrupt();
        assertEquals(-1, playing());
        request(5);
        assertEquals(5, playing());
        assertEquals("Sound_Play(5)", Emulator.get(Emulator.type("Debug"), "lastMessage"));

        // With sound off nothing is queued.
        set("soundEnabled", false);
        game.getMethod("playSfx", int.class).invoke(null, 3);
        assertEquals(-1, Emulator.getInt(sound, "pendingSound"));
    }

    /** Requests sound id through GameCore.playSfx and waits for the player's run to take it. */
    void request(int id) throws Exception
    {
        game.getMethod("playSfx", int.class).invoke(null, id);
        until("taken", () -> Emulator.getInt(sound, "pendingSound") == -1, 2000);
    }

    int playing()
    {
        return Emulator.getInt(sound, "currentSound");
    }
}
