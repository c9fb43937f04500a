/*
 * Checks the info screen that key 1 opens: its name, size and tag text, the cover shown for an
 * MP3, and the command that saves that cover next to the song. The info helper selects an entry
 * and waits for the form. text joins the texts of every string item so each check can search one
 * string.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class FileInfoTest {

    private static FileInfoForm info(MainMidlet main, String entry) throws Exception {
        Phone.select(main, entry);
        Phone.press(MainMidlet.KEY_NUM1);
        return Phone.shown(FileInfoForm.class);
    }

    private static String text(FileInfoForm form) {
        String text = "";
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                text += ((StringItem) form.get(i)).getText();
            }
        }
        return text;
    }

    @Test
    public void showsMp3TagsAndSavesItsCover() throws Exception {
        MainMidlet main = Phone.start();
        byte[] picture = Phone.png();
        Phone.write("music/song.mp3", Phone.audio());
        Phone.write("music/cover.png", picture);
        // Tags are written straight through Mp3File before browsing: ID3v1 gets only a title,
        // ID3v2 a title and an artist, plus the picture.
        new Mp3File("/c/music/song.mp3", main).writeTags("Song", "", "", "Qo'shiq", "Band", "", "/c/music/cover.png");
        Phone.open(main, "c/");
        Phone.open(main, "music/");

        FileInfoForm form = info(main, "song.mp3");
        assertNotNull(((ImageItem) form.get(0)).getImage());
        String text = text(form);
        assertTrue(text, text.contains("Nomi: /c/music/song.mp3"));
        // The tags and picture lift the 8340 bytes of audio past 9216, so 9 K is shown.
        assertTrue(text, text.contains("Hajmi: 9 Kbayt"));
        assertTrue(text, text.contains("ID3v1\r\nNomi: Song\r\n"));
        assertTrue(text, text.contains("ID3v2\r\nNomi: Qo'shiq\r\n\r\nIjrochi: Band\r\n"));

        // Saving puts the cover beside the song, named after it with .png, and reports that path
        // in an alert.
        Phone.command("Saqlash");
        Alert alert = Phone.shown(Alert.class);
        assertEquals("Rasm qo'shildi /c/music/song.png", alert.getString());
        assertArrayEquals(picture, Files.readAllBytes(new File(Phone.card, "music/song.png").toPath()));
    }

    @Test
    public void showsFrontCoverWrittenByOtherTaggers() throws Exception {
        MainMidlet main = Phone.start();
        byte[] picture = Phone.png();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // A hand-made ID3v2.3 header with revision and flags at zero, then a size covering the
        // 10-byte frame header and 13 + picture bytes of frame data.
        out.writeBytes("ID3\3\0\0");
        out.writeInt(10 + 13 + picture.length);
        // APIC frame: encoding, MIME type, picture type 3 (front cover), empty description, picture
        out.writeBytes("APIC");
        out.writeInt(13 + picture.length);
        // Two zero flag bytes, then the 13 bytes before the picture: encoding 0, "image/png" and
        // its terminator, type 3, and the empty description's terminator.
        out.writeBytes("\0\0\0image/png\0\3\0");
        out.write(picture);
        out.write(Phone.audio());
        Phone.write("music/song.mp3", file.toByteArray());
        Phone.open(main, "c/");
        Phone.open(main, "music/");

        // A cover in a frame written by other tools must also be shown and saved.
        assertNotNull(((ImageItem) info(main, "song.mp3").get(0)).getImage());
        Phone.command("Saqlash");
        Phone.shown(Alert.class);
        assertArrayEquals(picture, Files.readAllBytes(new File(Phone.card, "music/song.png").toPath()));
    }

    @Test
    public void showsFolderSize() throws Exception {
        MainMidlet main = Phone.start();
        Phone.write("music/song.mp3", Phone.audio());
        Phone.open(main, "c/");

        String text = text(info(main, "music/"));
        assertTrue(text, text.contains("Nomi: /c/music/"));
        // The folder's size is its one file, 8340 bytes of untagged audio, shown as 8 K.
        assertTrue(text, text.contains("Hajmi: 8 Kbayt"));
    }
}
