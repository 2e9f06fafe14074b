import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The start as a player sees it: title, help pages, sound prompt, curtain, main menu, on the handset's keys. */
public class BootTest extends CanvasCase
{
    @Test
    public void titleHelpSoundPromptCurtainMainMenu()
    {
        start(true);
        List<Integer> screens = new ArrayList<>();
        until("sound prompt", () -> {
            int s = i("screenState");
            if (screens.isEmpty() || screens.get(screens.size() - 1) != s)
            {
                screens.add(s);
            }
            return s == 5 && i("menuCurrent") == 5;
        }, 30000);
        assertTrue(screens.toString(), screens.indexOf(1) < screens.indexOf(2));
        // The device's buttons send the codes mapKeyCode reads.
        StringBuilder codes = new StringBuilder();
        for (Object button : org.microemu.device.DeviceFactory.getDevice().getButtons())
        {
            org.microemu.device.j2se.J2SEButton b = (org.microemu.device.j2se.J2SEButton) button;
            codes.append(b.getName()).append('=').append(b.getKeyCode()).append(' ');
        }
        for (String code : new String[] {"SOFT1=-1 ", "SOFT2=-4 ", "UP=-59 ", "DOWN=-60 ", "LEFT=-61 ", "RIGHT=-62 ", "SELECT=-26 "})
        {
            assertTrue(codes.toString(), codes.indexOf(code) >= 0);
        }
        // The right soft key answers "yes": sound on. MidiPlayer, GameCanvas's worker, plays the
        // silent track 8 the loading steps queue, then switches to the menu's track 0.
        assertTrue((Boolean) Emulator.get("MidiPlayer", "isRunning"));
        assertTrue(Emulator.type("MidiPlayer").isInstance(get("workerThread")));
        List<Integer> tracks = new ArrayList<>();
        press(SOFT_R);
        until("menu track", () -> {
            int t = Emulator.getInt("MidiPlayer", "currentTrack");
            if (tracks.isEmpty() || tracks.get(tracks.size() - 1) != t)
            {
                tracks.add(t);
            }
            return t == 0;
        }, 30000);
        assertTrue(tracks.toString(), tracks.contains(8));
        awaitMainMenu();
        assertTrue(b("sfxOn"));
        assertEquals(2, current());
    }
}
