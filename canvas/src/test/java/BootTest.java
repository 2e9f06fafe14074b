import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // The left soft key answers "no": sound effects stay off, then the curtain opens on the menu.
        press(SOFT_L);
        awaitMainMenu();
        assertFalse(b("sfxOn"));
        assertEquals(2, current());
        assertTrue("sound worker", (Boolean) Emulator.get("MidiPlayer", "isRunning"));
    }
}
