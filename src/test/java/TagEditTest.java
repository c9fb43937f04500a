/*
 * Checks the tag editor that FIRE opens on an MP3. Typed ID3v1 and ID3v2 values and a picked
 * picture are saved and read back through Mp3File, with the audio unchanged. The name and folder
 * options overwrite old tags in both versions, and clearing removes the tags entirely.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class TagEditTest {

    private static TagEditForm edit(MainMidlet main, String file) throws Exception {
        Phone.select(main, file);
        Phone.press(Phone.FIRE);
        return Phone.shown(TagEditForm.class);
    }

    // The audio between the ID3v2 tag and the last 128 bytes
    private static byte[] audioOf(File file, int id3v2Size) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        // An ID3v1 tag is the file's last 128 bytes.
        return Arrays.copyOfRange(data, id3v2Size, data.length - 128);
    }

    @Test
    public void savesTypedTagsAndPickedPicture() throws Exception {
        MainMidlet main = Phone.start();
        byte[] audio = Phone.audio();
        byte[] picture = Phone.png();
        File file = Phone.write("music/song.mp3", audio);
        Phone.write("pics/Cover.png", picture);
        Phone.open(main, "c/");
        Phone.open(main, "music/");

        TagEditForm form = edit(main, "song.mp3");
        assertEquals("", form.id3v1Title.getString());
        // Cyrillic ID3v1 text must survive the CP1251 conversion in writeTags.
        form.id3v1Title.setString("Ёлка");
        form.id3v1Artist.setString("Группа");
        form.id3v1Album.setString("Альбом");
        form.id3v2Title.setString("Ёлочка");
        form.id3v2Artist.setString("Band");
        form.id3v2Album.setString("Album");
        Phone.command("Rasm qo'shish");
        // The picture is picked through the list of roots and folders, after which the same form
        // comes back.
        Phone.choose("c/");
        Phone.choose("pics/");
        Phone.choose("Cover.png");
        assertSame(form, Phone.shown(TagEditForm.class));
        Phone.answer(main, "Saqlash");
        assertSame(main, Phone.current());

        Mp3File mp3File = new Mp3File("/c/music/song.mp3", null);
        mp3File.readId3v1();
        assertEquals(Arrays.asList("Ёлка", "Группа", "Альбом"), Arrays.asList(mp3File.title, mp3File.artist, mp3File.album));
        mp3File.readId3v2();
        assertEquals(Arrays.asList("Ёлочка", "Band", "Album"), Arrays.asList(mp3File.title, mp3File.artist, mp3File.album));
        assertEquals("image/png", mp3File.coverType);
        assertArrayEquals(picture, mp3File.coverArt);
        // The ID3v2 area is 1024 bytes plus the picture, and the audio after it must be untouched.
        assertArrayEquals(audio, audioOf(file, 1024 + picture.length));
    }

    @Test
    public void optionsNameTheTagsOverOldOnesAndClearRemovesThem() throws Exception {
        MainMidlet main = Phone.start();
        byte[] audio = Phone.audio();
        File file = Phone.write("Best Of/track one.mp3", audio);
        new Mp3File("/c/Best Of/track one.mp3", main).writeTags("Old", "Old", "Old", "Old", "Old", "Old", null);
        Phone.open(main, "c/");
        Phone.open(main, "Best Of/");

        TagEditForm form = edit(main, "track one.mp3");
        assertEquals("Old", form.id3v2Title.getString());
        // Selecting item 0 of each option takes the title from the file name, and the artist and
        // album from the folder.
        form.titleFromName.setSelectedIndex(0, true);
        form.artistFromFolder.setSelectedIndex(0, true);
        form.albumFromFolder.setSelectedIndex(0, true);
        Phone.answer(main, "Saqlash");

        form = edit(main, "track one.mp3");
        // Both tag versions hold the derived values in place of the old "Old" ones.
        assertEquals(Arrays.asList("track one", "Best Of", "Best Of", "track one", "Best Of", "Best Of"),
                Arrays.asList(form.id3v1Title.getString(), form.id3v1Artist.getString(), form.id3v1Album.getString(),
                        form.id3v2Title.getString(), form.id3v2Artist.getString(), form.id3v2Album.getString()));
        // Without a picture the ID3v2 area is 1024 bytes.
        assertArrayEquals(audio, audioOf(file, 1024));

        Phone.command("Tozalash");
        Phone.answer(main, "Saqlash");
        // After clearing and saving, the file is the bare audio again, with neither tag left.
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }
}
