/*
 * Lets the user edit the ID3v1 and ID3v2 title, artist and album of one file. The six text fields
 * are filled from Mp3File reads, and three single-option checkboxes start unchecked. The commands
 * copy one tag set onto the other, empty all fields, go back to the main screen, or hand the whole
 * form to app.saveTags. The add-image command opens a FileBrowser, which returns its choice
 * through setImagePath into imagePath. The fields and imagePath are public, and saveTags receives
 * the form itself.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class TagEditForm extends Form implements CommandListener {
    private Command cancelCommand = new Command("Bekor", Command.BACK, 0),
                    saveCommand = new Command("Saqlash", Command.OK, 0),
                    id3v1ToId3v2Command = new Command("ID3v1->ID3v2", Command.OK, 1),
                    id3v2ToId3v1Command = new Command("ID3v2->ID3v1", Command.OK, 1),
                    clearCommand = new Command("Tozalash", Command.OK, 1),
                    addImageCommand = new Command("Rasm qo'shish", Command.OK, 1);

    public TextField id3v1Title, id3v1Artist, id3v1Album;
    public TextField id3v2Title, id3v2Artist, id3v2Album;
    public ChoiceGroup titleFromName, artistFromFolder, albumFromFolder;
    /**
     * Path of the chosen cover image, or null when none was picked or the browser was cancelled.
     */
    public String imagePath = null;

    private MainMidlet app;

    public TagEditForm(MainMidlet app, String path) {
        super("O'zgartirish");

        this.app = app;

        addCommand(cancelCommand);
        addCommand(saveCommand);
        addCommand(id3v1ToId3v2Command);
        addCommand(id3v2ToId3v1Command);
        addCommand(clearCommand);
        addCommand(addImageCommand);
        setCommandListener(this);

        // Reading ID3v1 and then ID3v2 from the same object works because each group of fields
        // copies title, artist and album before the next read replaces them.
        Mp3File mp3File = new Mp3File(path, app);

        // ID3v1
        mp3File.readId3v1();
        append("ID3v1");
        // TextField throws IllegalArgumentException for initial text longer than its 250-character
        // limit, so a longer tag value stops the constructor.
        append(id3v1Title = new TextField("Nomlanishi: ", mp3File.title, 250, TextField.ANY));
        append(id3v1Artist = new TextField("Ijrochi: ", mp3File.artist, 250, TextField.ANY));
        append(id3v1Album = new TextField("Albom: ", mp3File.album, 250, TextField.ANY));

        // ID3v2
        mp3File.readId3v2();
        append("ID3v2");
        append(id3v2Title = new TextField("Nomlanishi: ", mp3File.title, 250, TextField.ANY));
        append(id3v2Artist = new TextField("Ijrochi: ", mp3File.artist, 250, TextField.ANY));
        append(id3v2Album = new TextField("Albom: ", mp3File.album, 250, TextField.ANY));

        // Each option is a single-entry multiple-choice group, and its flag is set to unchecked
        // right after it is added.
        append(titleFromName = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]{
            "Nomidan nomlash",
        }, null));
        titleFromName.setSelectedFlags(new boolean[]{false});
        append(artistFromFolder = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]{
            "Papkadan ijrochi...",
        }, null));
        artistFromFolder.setSelectedFlags(new boolean[]{false});
        append(albumFromFolder = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]{
            "Papkadan albom...",
        }, null));
        albumFromFolder.setSelectedFlags(new boolean[]{false});

        // Building the form also makes it the current screen.
        app.getDisplay().setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            app.getDisplay().setCurrent(app);
        } else if (c == id3v1ToId3v2Command) {
            // Copying overwrites the target fields at once, with no confirmation.
            id3v2Title.setString(id3v1Title.getString());
            id3v2Artist.setString(id3v1Artist.getString());
            id3v2Album.setString(id3v1Album.getString());
        } else if (c == id3v2ToId3v1Command) {
            id3v1Title.setString(id3v2Title.getString());
            id3v1Artist.setString(id3v2Artist.getString());
            id3v1Album.setString(id3v2Album.getString());
        } else if (c == clearCommand) {
            // Clearing empties all six text fields but leaves the checkboxes and imagePath
            // unchanged.
            id3v1Title.setString("");
            id3v1Artist.setString("");
            id3v1Album.setString("");
            id3v2Title.setString("");
            id3v2Artist.setString("");
            id3v2Album.setString("");
        } else if (c == saveCommand) {
            app.saveTags(this);
        } else if (c == addImageCommand) {
            // The browser shows itself when it is constructed and reports back through
            // setImagePath.
            new FileBrowser(app.getDisplay(), this);
        }
    }

    /**
     * Called by the browser with a picked path, or with null on cancel; either way this form
     * becomes current again, and a null replaces any earlier choice.
     */
    public final void setImagePath(String path) {
        app.getDisplay().setCurrent(this);
        imagePath = path;
    }

}
