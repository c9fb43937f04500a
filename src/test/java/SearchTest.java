/*
 * Checks the search form that key 3 opens. It searches by performer over every file below the
 * current folder, then searches again within those results and goes back with LEFT. It also checks
 * that the criteria survive leaving and restarting the application.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SearchTest {

    private static SearchForm form() throws Exception {
        Phone.press(MainMidlet.KEY_NUM3);
        return Phone.shown(SearchForm.class);
    }

    @Test
    public void findsByTagsBelowTheFolderAndWithinTheResults() throws Exception {
        MainMidlet main = Phone.start();
        Phone.write("music/a.mp3", Phone.audio());
        Phone.write("music/old/b.mp3", Phone.audio());
        Phone.write("music/c.mp3", Phone.audio());
        new Mp3File("/c/music/a.mp3", main).writeTags("", "", "", "Утро", "Группа", "", null);
        // This file has only ID3v1 tags, in CP1251 and in capitals, so it is found through the
        // ID3v1 fallback and the case-insensitive match.
        new Mp3File("/c/music/old/b.mp3", main).writeTags(Mp3File.toCp1251("Вечер"), Mp3File.toCp1251("ГРУППА"), "", "", "", "", null);
        new Mp3File("/c/music/c.mp3", main).writeTags("", "", "", "Вечер", "Other", "", null);
        Phone.open(main, "c/");

        SearchForm form = form();
        form.nameField.setString("");
        form.titleField.setString("");
        form.performerField.setString("группа");
        form.albumField.setString("");
        // Item 0 unselected searches the folder; selected, it searches within the last results.
        form.sourceChoice.setSelectedIndex(0, false);
        Phone.answer(main, "Izlash");
        // The order depends on the folder walk, hence the set comparison.
        assertEquals(new HashSet(Arrays.asList("/c/music/a.mp3", "/c/music/old/b.mp3")), new HashSet(main.entries));

        form = form();
        form.titleField.setString("веч");
        form.performerField.setString("");
        form.sourceChoice.setSelectedIndex(0, true);
        Phone.answer(main, "Izlash");
        // Only b.mp3 matches, because c.mp3, though titled "Вечер", was not among the results.
        assertEquals(Arrays.asList("/c/music/old/b.mp3"), main.entries);

        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> main.entries.contains("music/"));
    }

    @Test
    public void criteriaOutliveARestart() throws Exception {
        MainMidlet main = Phone.start();
        SearchForm form = form();
        form.nameField.setString("song");
        form.albumField.setString("Альбом");
        form.sourceChoice.setSelectedIndex(0, true);
        Phone.answer(main, "Izlash");

        Phone.access().keyPressed(Phone.RIGHT_SOFT);
        Phone.access().keyReleased(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof TagTools));

        // Phone.restart clears the static criteria, so the form's values must come from storage
        // that outlives the run.
        Phone.restart();
        form = form();
        assertEquals("song", form.nameField.getString());
        assertEquals("Альбом", form.albumField.getString());
        assertTrue(form.sourceChoice.isSelected(0));
    }
}
