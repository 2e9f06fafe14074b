import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * SoundPlayer, queued behind every frame: it plays the latest request by its type in the /d2
 * sound table (1 MIDI, 5 AMR) unless a playing sound has a lower priority value.
 */
public class SoundTest extends CoreCase
{
    Class<?> sound;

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

    @Test
    public void requestsPlayByTypeAndPriority() throws Exception
    {
        toMenu(SOFT_L);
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

        // Hiding the window stops the sound; an AMR clip (5) then starts by its own type.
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
}
