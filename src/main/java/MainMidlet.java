/*
 * Runs the main screen of an MP3 tag editor. It is a canvas that browses the phone's file system,
 * searches MP3 tags and passes entries to rename, copy, cut, paste, delete, info and tag-edit
 * screens. Listing, searching and saving start separate thread classes with this canvas. load,
 * loadTags and writeTags each end by showing new entries or reloading the folder. The state they
 * share is the current folder, the shown entries and whether they are folder names or search
 * results, the selection, a status text that blocks keys while set, and a clipboard connection
 * kept open from copy or cut until paste. writeTags needs editPath, which only a FIRE or RIGHT
 * press on an .mp3 entry sets.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMidlet extends RepeatCanvas {

    /**
     * Raw key codes of the left and right soft keys, matched in onShortPress before any game
     * action; the tests send the same -6 and -7.
     */
    private static final int	LEFT_SOFT_KEY	= -6;
    private static final int	RIGHT_SOFT_KEY	= -7;

    /**
     * Search criteria, public and static so other screens can set them, and Phone.restart resets
     * them between runs. An empty string matches every value because contains finds it with
     * indexOf. When searchFlags[0] is set, loadTags filters the last results instead of walking
     * the current folder.
     */
    public static String	searchName	= "";
    public static String	searchTitle	= "";
    public static String	searchPerformer	= "";
    public static String	searchAlbum	= "";
    public static boolean[]	searchFlags	= new boolean[1];

    /**
     * Loaded in the constructor; each stays null when its resource fails to load.
     */
    public Image		fileIcon;
    public Image		folderIcon;
    public Image		alertIcon;

    private TagTools		midlet;
    private Display		display;
    /**
     * Folder being listed, kept with a trailing '/' so entry names can be appended to it; "/"
     * stands for the list of file-system roots.
     */
    String			currentPath	= "/";
    /**
     * Names now on screen, package-private like currentPath and selected so the tests can read
     * them. load builds a new vector each time, so a reload can be spotted by comparing identity.
     */
    Vector			entries		= new Vector();
    /**
     * Full paths of the last search, kept so refresh can show them again after rename or
     * deleteFile has changed them in place.
     */
    private Vector		results		= new Vector();
    private boolean		showResults;
    int				selected;
    /**
     * Text of the centred status box; while it is non-null, keys are ignored, and show clears it.
     */
    private String		status;
    /**
     * Drawn as a bar only while progressTotal is above zero; writeTags sets it back to zero.
     */
    private int			progressTotal;
    private int			progressDone;
    /**
     * Open connection to the copied or cut entry, held until a cut is pasted or the next copy or
     * cut; null when the clipboard is empty.
     */
    private FileConnection	clipboard;
    private boolean		clipboardCut;
    /**
     * MP3 opened in the tag editor, set just before TagEditForm is created and read by writeTags.
     */
    private String		editPath;

    public MainMidlet(TagTools midlet) {
        this.midlet	= midlet;
        this.display	= midlet.getDisplay();

        try {
            fileIcon	= Image.createImage("/file.png");
            folderIcon	= Image.createImage("/folder.png");
            alertIcon	= Image.createImage("/alert.png");
        } catch (IOException e) {}

        // Starts a LoaderThread with this canvas; the tests wait for the first non-empty listing
        // before going on.
        new LoaderThread(this).start();
    }

    public final Display getDisplay() {
        return display;
    }

    // Folder entries ("name", "folder/"); the file-system roots for "/"
    private static Enumeration list(String path) throws IOException {
        // The root listing comes from the registry, with names such as "c/" and "e/" in the tests.
        if (path.equals("/")) {
            return FileSystemRegistry.listRoots();
        }
        FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
        try {
            // The true flag also lists hidden entries; folder names end in '/', which searchFolder
            // and onShortPress rely on.
            return fc.list("*", true);
        } finally {
            fc.close();
        }
    }

    public final void load() {
        Vector list = new Vector();
        // Any listing error is swallowed, so the screen shows whatever was read before it,
        // possibly nothing.
        try {
            Enumeration e = list(currentPath);
            while (e.hasMoreElements()) {
                list.addElement(e.nextElement());
            }
        } catch (Exception e) {}
        show(list, false);
    }

    private void show(Vector list, boolean isResults) {
        entries		= list;
        showResults	= isResults;
        status		= null;
        // Keeps the selection inside the new list: with 5 entries a selection of 9 becomes 4, and
        // with none, min gives -1 and max lifts it to 0.
        selected	= Math.max(0, Math.min(selected, list.size() - 1));
        repaint();
    }

    private void refresh() {
        // In results mode the stored results are shown again, with the in-place edits of rename
        // and deleteFile; otherwise the folder is listed anew.
        if (showResults) {
            show(results, true);
        } else {
            new LoaderThread(this).start();
        }
    }

    private String selectedPath() {
        // Null only when the list is empty, since show then leaves selected at 0.
        if (selected >= entries.size()) {
            return null;
        }
        String entry = (String) entries.elementAt(selected);
        // Search results hold full paths, folder entries only names relative to currentPath.
        return showResults ? entry : currentPath + entry;
    }

    public final void search() {
        // The status box blocks keys until show clears it when the search ends.
        status = "Izlanmoqda...";
        display.setCurrent(this);
        repaint();
        new LoadThread(this).start();
    }

    public final void loadTags() {
        Vector found = new Vector();
        // With searchFlags[0] set, only the previous results are filtered, so a second search
        // narrows the first; otherwise every file below currentPath is read.
        if (searchFlags[0]) {
            for (int i = 0; i < results.size(); i++) {
                match((String) results.elementAt(i), found);
            }
        } else {
            searchFolder(currentPath, found);
        }
        // The new results replace the old ones and the selection goes to the top.
        results		= found;
        selected	= 0;
        show(found, true);
    }

    private void searchFolder(String path, Vector found) {
        try {
            Enumeration e = list(path);
            while (e.hasMoreElements()) {
                String name = path + e.nextElement();
                // Folders are searched recursively, depth first; since each call has its own
                // catch, an error ends the walk of that folder only.
                if (name.endsWith("/")) {
                    searchFolder(name, found);
                } else {
                    match(name, found);
                }
            }
        } catch (Exception e) {}
    }

    private static void match(String path, Vector found) {
        // Tags are read only for .mp3 files, in any case, whose base name with extension contains
        // searchName.
        if (!path.toLowerCase().endsWith(".mp3") || !contains(Mp3File.baseName(path, true), searchName)) {
            return;
        }
        Mp3File mp3File = new Mp3File(path, null);
        // The ID3v2 values are copied out before readId3v1 overwrites the same fields. Each
        // criterion then checks the ID3v2 value and falls back to ID3v1 only when that field is
        // empty.
        mp3File.readId3v2();
        String title	= mp3File.title;
        String artist	= mp3File.artist;
        String album	= mp3File.album;
        mp3File.readId3v1();
        if (contains(title.equals("") ? mp3File.title : title, searchTitle)
                && contains(artist.equals("") ? mp3File.artist : artist, searchPerformer)
                && contains(album.equals("") ? mp3File.album : album, searchAlbum)) {
            found.addElement(path);
        }
    }

    private static boolean contains(String value, String part) {
        // Case-insensitive substring test through BitmapFont's upper-casing; the search test
        // expects "группа" to match both "Группа" and "ГРУППА".
        return BitmapFont.toUpperCase(value).indexOf(BitmapFont.toUpperCase(part)) != -1;
    }

    public final void saveTags(TagEditForm form) {
        // Shows the saving status before the thread class started below runs; writeTags clears it.
        status = "Saqlanmoqda...";
        display.setCurrent(this);
        repaint();
        new PlayTrackThread(this, form).start();
    }

    public final void writeTags(TagEditForm form) {
        // The base name without extension and the parent folder name feed the name and folder
        // options: for "/c/Best Of/track one.mp3" the tests expect "track one" and "Best Of".
        String name	= Mp3File.baseName(editPath, false);
        String folder	= Mp3File.parentFolderName(editPath);
        // ID3v1 text goes through toCp1251, ID3v2 text is passed as it is. A failed write shows an
        // error alert, and the list is refreshed either way.
        if (!new Mp3File(editPath, this).writeTags(
                Mp3File.toCp1251(option(form.titleFromName, name, form.id3v1Title.getString())),
                Mp3File.toCp1251(option(form.artistFromFolder, folder, form.id3v1Artist.getString())),
                Mp3File.toCp1251(option(form.albumFromFolder, folder, form.id3v1Album.getString())),
                option(form.titleFromName, name, form.id3v2Title.getString()),
                option(form.artistFromFolder, folder, form.id3v2Artist.getString()),
                option(form.albumFromFolder, folder, form.id3v2Album.getString()),
                form.imagePath)) {
            display.setCurrent(new Alert("Xato", "Saqlab bo'lmadi", alertIcon, AlertType.ERROR));
        }
        // Zero hides the progress bar in paint, and clearing status lets keys work again.
        progressTotal = 0;
        status = null;
        refresh();
    }

    private static String option(ChoiceGroup choice, String value, String typed) {
        // Takes the derived value when the choice group's first item is selected, otherwise the
        // typed text.
        return choice.isSelected(0) ? value : typed;
    }

    public final void updateProgress(int total, int processed) {
        progressTotal	= total;
        progressDone	= processed;
        repaint();
    }

    public final void runFileAction(int index) {
        // Index 0 renames, 1 cuts, 2 copies, 3 pastes and 4 asks to delete. Only paste may run
        // with nothing selected, since it writes into currentPath.
        String path = selectedPath();
        if (path == null && index != 3) {
            return;
        }
        if (index == 0) {
            // Folder paths end in '/', so their name comes from parentFolderName; a file name
            // keeps its extension, as "a.mp3" in the tests.
            String name = path.endsWith("/") ? Mp3File.parentFolderName(path) : Mp3File.baseName(path, true);
            display.setCurrent(new RenameBox(this, name));
        } else if (index == 1 || index == 2) {
            // Any earlier clipboard connection is closed first. READ_WRITE lets a later paste
            // delete the source of a cut, and if opening fails the clipboard stays empty.
            closeStores();
            try {
                clipboard	= (FileConnection) Connector.open("file://" + path, Connector.READ_WRITE);
                clipboardCut	= index == 1;
            } catch (Exception e) {}
        } else if (index == 3) {
            try {
                // The target takes the clipboard's name inside currentPath. create runs before the
                // copy's own try, so when the name is taken its failure goes to the alert without
                // the delete that would remove the existing file.
                FileConnection fc = (FileConnection) Connector.open("file://" + currentPath + clipboard.getName(), Connector.READ_WRITE);
                try {
                    fc.create();
                    InputStream is	= null;
                    OutputStream os	= null;
                    try {
                        is	= clipboard.openInputStream();
                        os	= fc.openOutputStream();
                        byte[] buffer	= new byte[4096];
                        int count;
                        // read returns -1 at the end of the stream, which ends the loop; each
                        // chunk is at most 4096 bytes.
                        while ((count = is.read(buffer)) > 0) {
                            os.write(buffer, 0, count);
                        }
                    } catch (IOException e) {
                        fc.delete();	// the unfinished copy
                        throw e;
                    } finally {
                        if (os != null) {
                            os.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    }
                } finally {
                    fc.close();
                }
                // A cut removes its source only after the whole copy has succeeded, then empties
                // the clipboard; a copy stays on it for further pastes.
                if (clipboardCut) {
                    clipboard.delete();
                    closeStores();
                }
            } catch (Exception e) {
                display.setCurrent(new Alert("Xato", "Qo'shib bo'lmadi", alertIcon, AlertType.ERROR));
            }
            // The folder is listed again whether or not the paste worked.
            new LoaderThread(this).start();
        } else if (index == 4) {
            display.setCurrent(new DeleteConfirmForm(this, path));
        }
    }

    public final void rename(String name) {
        String path = selectedPath();
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ_WRITE);
            try {
                fc.rename(name);
            } finally {
                fc.close();
            }
            // In results mode the stored full path becomes directory plus new name, so refresh
            // shows it; a failed rename changes nothing.
            if (showResults) {
                results.setElementAt(Mp3File.directoryOf(path) + name, selected);
            }
        } catch (Exception e) {}
        refresh();
    }

    public final void deleteFile() {
        String path = selectedPath();
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ_WRITE);
            try {
                fc.delete();
            } finally {
                fc.close();
            }
            // Removing the selected result leaves the selection on the next one, which show clamps
            // at the end. A failed delete, such as of a non-empty folder in the tests, is ignored.
            if (showResults) {
                results.removeElementAt(selected);
            }
        } catch (Exception e) {}
        refresh();
    }

    public final void releaseResources() {
        stopTimer();
    }

    public final void closeStores() {
        if (clipboard != null) {
            try {
                clipboard.close();
            } catch (IOException e) {}
            clipboard = null;
        }
    }

    public void onRepeat(int keyCode) {
        // Ignored while a status box is up, and on an empty list, where the modulo below would
        // divide by zero.
        if (status != null || entries.size() == 0) {
            return;
        }
        int action = getGameAction(keyCode);
        if (action == UP) {
            // Wraps around, and adding size before subtracting keeps the value non-negative: with
            // 3 entries, UP from 0 gives (0 + 3 - 1) % 3 = 2.
            selected = (selected + entries.size() - 1) % entries.size();
        } else if (action == DOWN) {
            selected = (selected + 1) % entries.size();
        }
        repaint();
    }

    public void onShortPress(int keyCode) {
        if (status != null) {
            return;
        }
        // Fetched before branching; it may be null on an empty list, which the branches that use
        // it check.
        String path = selectedPath();
        if (keyCode == LEFT_SOFT_KEY) {
            new FileMenu(this);
        } else if (keyCode == RIGHT_SOFT_KEY) {
            midlet.exit();
        } else if (keyCode == KEY_NUM1) {
            if (path != null) {
                display.setCurrent(new FileInfoForm(this, display, path));
            }
        } else if (keyCode == KEY_NUM3) {
            new SearchForm(this);
        } else if (getGameAction(keyCode) == LEFT) {
            // LEFT leaves search results for a fresh listing of currentPath, or moves up a folder:
            // "/c/music/" loses its last '/' and directoryOf gives "/c/", as the browsing test
            // expects. At "/" with no results it does nothing.
            if (showResults || !currentPath.equals("/")) {
                if (!showResults) {
                    currentPath = Mp3File.directoryOf(currentPath.substring(0, currentPath.length() - 1));
                }
                selected = 0;
                new LoaderThread(this).start();
            }
        } else if (getGameAction(keyCode) != FIRE && getGameAction(keyCode) != RIGHT) {
            onRepeat(keyCode);
        } else if (path != null && path.endsWith("/")) {
            currentPath	= path;
            selected	= 0;
            new LoaderThread(this).start();
        } else if (path != null && path.toLowerCase().endsWith(".mp3")) {
            editPath = path;
            new TagEditForm(this, path);
        }
    }

    // Characters that BitmapFont has no glyph for are drawn as '?'
    private static void drawText(Graphics g, String text, int x, int y) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // Keeps printable ASCII, the Cyrillic range from А to я, and Ё and ё; any other char
            // becomes '?'.
            if ((c < 32 || c > 127) && c != 1025 && c != 1105 && (c < 1040 || c > 1103)) {
                chars[i] = '?';
            }
        }
        BitmapFont.drawText(g, new String(chars), x, y);
    }

    public void paint(Graphics g) {
        int width	= getWidth();
        int height	= getHeight();
        // Each row is a glyph plus 2 pixels, and the header, hint and soft-key bars each take top
        // pixels, hence 3 * top off the height. With glyphHeight 8 and height 320: line is 10, top
        // is 12, and rows is (320 - 36) / 10 = 28.
        int line	= BitmapFont.glyphHeight + 2;
        int top		= line + 2;
        int rows	= (height - 3 * top) / line;
        // Scrolls so the selection sits on the last visible row once it passes the first page:
        // with 28 rows and selected 30, first is 3.
        int first	= Math.max(0, selected - rows + 1);

        g.setColor(BitmapFont.colorLight);
        g.fillRect(0, 0, width, height);

        BitmapFont.drawBevelBox(g, 0, 0, width, top);
        drawText(g, showResults ? "Natijalar" : currentPath, 2, 2);

        for (int i = first; i < entries.size() && i < first + rows; i++) {
            int y = top + (i - first) * line;
            if (i == selected) {
                BitmapFont.drawBevelBox(g, 0, y, width, line);
            }
            drawText(g, (String) entries.elementAt(i), 2, y + 1);
        }

        if (status != null) {
            // The status box is centred and two bars tall, with the progress bar on its lower
            // half.
            int y = height / 2 - top;
            BitmapFont.drawBevelBox(g, 4, y, width - 8, 2 * top);
            drawText(g, status, 8, y + 2);
            if (progressTotal > 0) {
                g.setColor(0x000080);
                // The long cast keeps (width - 16) * progressDone from overflowing int; with width
                // 240 and 3 of 4 done, the bar is 224 * 3 / 4 = 168 pixels.
                g.fillRect(8, y + top, (int) ((long) (width - 16) * progressDone / progressTotal), line - 2);
            }
        }

        BitmapFont.drawBevelBox(g, 0, height - 2 * top, width, top);
        drawText(g, "1 Ma'lumot  3 Izlash  < Ortga", 2, height - 2 * top + 2);
        BitmapFont.drawBevelBox(g, 0, height - top, width, top);
        drawText(g, "Fayl", 2, height - top + 2);
        // Soft-key labels sit left, centred and right-aligned, measured with the same font.
        drawText(g, "Tanlash", (width - BitmapFont.measureText("Tanlash")) / 2, height - top + 2);
        drawText(g, "Chiqish", width - BitmapFont.measureText("Chiqish") - 2, height - top + 2);
    }
}
