/*
 * Exercises the file menu that the left soft key opens: renaming, copying and cutting into another
 * folder, and deleting. It also covers a delete and a paste that cannot be done and must leave the
 * files as they were. Each action is picked by its label from the menu list. The helpers wait on
 * the main screen's entries, because listings reload on another thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class FileMenuTest {

    // Chooses an action of the file menu for the selected entry
    private static void menu(MainMidlet main, String entry, String action) throws Exception {
        Phone.select(main, entry);
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(action);
    }

    // Copies or cuts c/one/<file>, pastes it into c/two/ and goes back to c/
    private static void pasteIntoTwo(MainMidlet main, String file, String action) throws Exception {
        Phone.open(main, "one/");
        menu(main, file, action);
        Phone.press(Phone.LEFT);
        Phone.open(main, "two/");
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose("Qo'shish");
        // The paste lists the folder again when it finishes, so the test waits for the pasted name
        // before going back.
        Phone.waitFor(() -> main.entries.contains(file));
        Phone.press(Phone.LEFT);
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(Phone.card, path).toPath());
    }

    @Test
    public void renamesTheSelectedFile() throws Exception {
        MainMidlet main = Phone.start();
        Phone.write("music/a.mp3", Phone.audio());
        Phone.open(main, "c/");
        Phone.open(main, "music/");

        menu(main, "a.mp3", "Nomlash");
        RenameBox box = Phone.shown(RenameBox.class);
        // The rename box starts with the full file name, extension included.
        assertEquals("a.mp3", box.getString());
        box.setString("b.mp3");
        Phone.answer(main, "Ok");
        // Ok renames the file and reloads the list, which must now hold only the new name.
        assertEquals(Arrays.asList("b.mp3"), main.entries);
        assertTrue(new File(Phone.card, "music/b.mp3").exists());
    }

    @Test
    public void copiesAndCutsIntoAnotherFolder() throws Exception {
        MainMidlet main = Phone.start();
        byte[] audio = Phone.audio();
        Phone.write("one/a.mp3", audio);
        Phone.write("one/b.mp3", audio);
        new File(Phone.card, "two").mkdir();
        Phone.open(main, "c/");

        // Copy leaves the source in place; cut, pasted the same way, removes it.
        pasteIntoTwo(main, "a.mp3", "Nusxalash");
        assertArrayEquals(audio, read("one/a.mp3"));
        assertArrayEquals(audio, read("two/a.mp3"));

        pasteIntoTwo(main, "b.mp3", "Joylashtirish");
        assertArrayEquals(audio, read("two/b.mp3"));
        assertFalse(new File(Phone.card, "one/b.mp3").exists());
    }

    @Test
    public void deletesAndLeavesWhatCannotBeDone() throws Exception {
        MainMidlet main = Phone.start();
        Phone.write("music/a.mp3", Phone.audio());
        Phone.write("music/b.mp3", new byte[] {1, 2, 3});
        Phone.open(main, "c/");

        // a folder that isn't empty
        menu(main, "music/", "Yo'qotish");
        // The delete fails because the folder holds files, and the main screen reloads without
        // reporting it.
        Phone.answer(main, "Ok");
        assertTrue(new File(Phone.card, "music/a.mp3").exists());

        Phone.open(main, "music/");
        menu(main, "a.mp3", "Yo'qotish");
        Phone.answer(main, "Ok");
        assertEquals(Arrays.asList("b.mp3"), main.entries);

        // a pasted name that is taken
        menu(main, "b.mp3", "Nusxalash");
        // Pasting into the same folder meets the copied file's own name, so an alert reports the
        // failure and the file keeps its three bytes.
        menu(main, "b.mp3", "Qo'shish");
        assertEquals("Qo'shib bo'lmadi", Phone.shown(Alert.class).getString());
        assertArrayEquals(new byte[] {1, 2, 3}, read("music/b.mp3"));
    }
}
