/*
 * Checks the start on the list of roots, browsing down into folders and back up with LEFT, and the
 * repeating of a held key. It also checks that a key release with no press on this screen does
 * nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void startsOnTheRootsAndBrowsesDownAndBackUp() throws Exception {
        MainMidlet main = Phone.start();
        assertEquals("/", main.currentPath);
        assertEquals(new HashSet(Arrays.asList("c/", "e/")), new HashSet(main.entries));

        Phone.write("music/a.mp3", Phone.audio());
        Phone.open(main, "c/");
        Phone.open(main, "music/");
        assertEquals(Arrays.asList("a.mp3"), main.entries);

        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> main.currentPath.equals("/c/") && main.entries.contains("music/"));
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> main.currentPath.equals("/") && main.entries.contains("e/"));
    }

    @Test
    public void heldKeyRepeatsAndStrayReleaseIsIgnored() throws Exception {
        MainMidlet main = Phone.start();
        for (int i = 0; i < 12; i++) {
            Phone.write(i + ".mp3", Phone.audio());
        }
        Phone.open(main, "c/");

        Phone.access().keyPressed(Phone.DOWN);
        // DOWN held for 900 ms must move the selection at least twice through key repeat.
        Thread.sleep(900);
        Phone.access().keyReleased(Phone.DOWN);
        assertTrue(main.selected >= 2);

        // the release of a key pressed on another screen
        Phone.access().keyReleased(Phone.RIGHT_SOFT);
        Phone.handled();
        // The release must not exit the application as a right soft key press would.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof TagTools);
    }
}
