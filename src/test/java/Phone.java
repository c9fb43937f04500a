/*
 * Sets up an emulated phone for the tests and drives it. start makes a fresh memory card under
 * target and launches TagTools without a window. The other helpers press keys, run commands, pick
 * list items and wait for screens. They poll with waitFor or wait through callSerially, so each
 * step returns only once the application has reacted. The main screen's entries, currentPath and
 * selected are read directly, and the static card is shared by every helper that writes files.
 */
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts TagTools the way the phone does (MicroEmulator without a window) on a new memory card,
// and drives it with keys and commands.
final class Phone {
    /**
     * Raw key codes sent to the display; the soft keys match MainMidlet's LEFT_SOFT_KEY and
     * RIGHT_SOFT_KEY.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    // The card's root "c/"
    static File card;

    static MainMidlet start() throws Exception {
        File home = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "phone").toFile();
        // Pointing user.home at a new temp folder gives each test an empty card, since the
        // emulator's file system lives below it; the sibling e makes a second root.
        System.setProperty("user.home", home.getAbsolutePath());
        card = new File(home, ".microemulator/filesystem/c");
        card.mkdirs();
        new File(card, "../e").mkdirs();
        return restart();
    }

    // Starts TagTools again on the same card, as a new process would
    static MainMidlet restart() throws Exception {
        // Static search criteria stay in the JVM between runs, so they are reset to what a fresh
        // process would have.
        MainMidlet.searchName = MainMidlet.searchTitle = MainMidlet.searchPerformer = MainMidlet.searchAlbum = "";
        MainMidlet.searchFlags = new boolean[1];
        // Runs the TagTools MIDlet without a window, with record stores kept in files and the
        // file-system API backed by the folders above.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
                "--impl", "org.microemu.cldc.file.FileSystem", "TagTools"});
        MainMidlet main = shown(MainMidlet.class);
        // The first listing of the roots marks the start as complete.
        waitFor(() -> main.entries.size() > 0);
        return main;
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return access().getCurrent();
    }

    static <T> T shown(Class<T> screen) throws InterruptedException {
        waitFor(() -> screen.isInstance(current()));
        return screen.cast(current());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails after 500 tries, about 10 seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    // Presses and releases a key, and waits until the screen has handled it
    static void press(int keyCode) throws InterruptedException {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
        handled();
    }

    static void handled() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch falls once the key has
        // been handled.
        access().getDisplay().callSerially(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            fail("the screen does not answer");
        }
    }

    // Moves the main screen's selection to the entry
    static void select(MainMidlet main, String entry) throws InterruptedException {
        waitFor(() -> main.entries.contains(entry));
        // DOWN wraps around the list, so any entry is reached from any selection.
        while (!main.entries.elementAt(main.selected).equals(entry)) {
            press(DOWN);
        }
    }

    static void open(MainMidlet main, String folder) throws InterruptedException {
        String path = main.currentPath + folder;
        select(main, folder);
        // The old vector is kept to tell a new listing from the old one by identity.
        Vector before = main.entries;
        press(FIRE);
        waitFor(() -> main.currentPath.equals(path) && main.entries != before);
    }

    // Runs the current screen's command, as its soft key or menu does
    static void command(String label) throws Exception {
        Command[] found = new Command[1];
        Displayable[] screen = new Displayable[1];
        // Displayable keeps its commands private, so they are read by reflection; the poll retries
        // until a screen carries a command with this label.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        waitFor(() -> {
            screen[0] = current();
            try {
                for (Object command : (Vector) commands.invoke(screen[0])) {
                    if (((Command) command).getLabel().equals(label)) {
                        found[0] = (Command) command;
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return found[0] != null;
        });
        // Sends the command to the screen it was found on.
        access().commandAction(found[0], screen[0]);
    }

    // Runs a command of the current form and waits until the main screen loads its list again
    static void answer(MainMidlet main, String label) throws Exception {
        Vector before = main.entries;
        command(label);
        waitFor(() -> main.entries != before);
    }

    // Picks an item of the current list
    static void choose(String item) throws Exception {
        List list = shown(List.class);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                press(FIRE);
                // Waits until the list gives way to the next screen.
                waitFor(() -> current() != list);
                return;
            }
        }
        fail(item + " is not listed");
    }

    static File write(String path, byte[] data) throws Exception {
        File file = new File(card, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    // MPEG audio frames, no tags
    static byte[] audio() {
        // 20 frames of 417 bytes, 8340 in all; each frame starts with the same four header bytes
        // and is filled with i * 7 cut to a byte.
        byte[] audio = new byte[20 * 417];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i % 417 < 4 ? new int[] {0xFF, 0xFB, 0x90, 0x64}[i % 417] : i * 7);
        }
        return audio;
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 8 RGB image, all pixels black since a new buffer starts zeroed.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
