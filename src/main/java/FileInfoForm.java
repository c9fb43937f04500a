/*
 * Builds a read-only information screen for one path. For a file path it reads the file through
 * Mp3File and shows the cover art or a plain icon, the duration and the size. It then shows title,
 * artist and album three times, from the metadata, ID3v1 and ID3v2 reads. For a path ending in a
 * slash it shows the directory size and the device's used, available and total space from a
 * FileConnection. Back returns to the main screen. Save writes the cover bytes into the audio
 * file's directory, with an extension chosen from the MIME type.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class FileInfoForm extends Form implements CommandListener {
  private String path;

  private MainMidlet app;

  private Display display;

  /**
   * Raw cover image bytes from the ID3v2 read, or null when none were found; the save command is
   * added only when this is non-null.
   */
  private byte[] imageData;

  /**
   * MIME type reported with the cover; it picks the file extension used when saving.
   */
  private String mimeType = "";

  private Command backCommand = new Command("Ortga", Command.BACK, 0);

  private Command saveCommand = new Command("Saqlash", Command.CANCEL, 0);

  public FileInfoForm(MainMidlet app, Display display, String path) {
    super("Ma'lumot");

    this.app = app;
    this.display = display;
    this.path = path;

    if (!path.endsWith("/")) {
      addCommand(backCommand);
      setCommandListener(this);

      Mp3File mp3File = new Mp3File(path, null);
      mp3File.readFileInfo();
      mp3File.readId3v2();
      imageData = mp3File.coverArt;
      mimeType = mp3File.coverType;

      // Each read on the same Mp3File overwrites title, artist and album, so the ID3v2 values are
      // kept here before the metadata and ID3v1 reads replace them.
      String id3v2_title = mp3File.title;
      String id3v2_artist = mp3File.artist;
      String id3v2_album = mp3File.album;

      if (imageData != null) {
        try {
          // Bytes that cannot be decoded as an image still leave the save command available, so
          // the raw data can be written out anyway.
          append(Image.createImage(imageData, 0, imageData.length));
        } catch (Exception ex) {
          append("Rasmni ko'rsatib bo'lmaydi");
        }
        addCommand(saveCommand);
      } else {
        append(app.fileIcon);
      }

      append("\r\n");
      append("Nomi: " + path);
      append("\r\n");
      // The duration is split into minutes and seconds, each padded to width 2 by padLeft; 125
      // seconds gives minutes 2 and seconds 5.
      append("Davomiyligi: " + BitmapFont.padLeft((int) (mp3File.duration / 60), 2) + ":"
              + BitmapFont.padLeft((int) (mp3File.duration % 60), 2));
      append("\r\n");
      append("Hajmi: " + BitmapFont.formatSize(mp3File.fileSize));
      append("\r\nMetaData\r\n");
      
      
      mp3File.readMetaData();
      append("Nomi: " + mp3File.title + "\r\n");
      append("\r\n");
      append("Ijrochi: " + mp3File.artist + "\r\n");
      append("\r\n");
      append("Albom: " + mp3File.album + "\r\n");
     
      append("\r\nID3v1\r\n");
      mp3File.readId3v1();
      append("Nomi: " + mp3File.title + "\r\n");
      append("\r\n");
      append("Ijrochi: " + mp3File.artist + "\r\n");
      append("\r\n");
      append("Albom: " + mp3File.album + "\r\n");

      append("\r\nID3v2\r\n");
      append("Nomi: " + id3v2_title + "\r\n");
      append("\r\n");
      append("Ijrochi: " + id3v2_artist + "\r\n");
      append("\r\n");
      append("Albom: " + id3v2_album + "\r\n");
    } else {
      long dirSize = 0;
      long available = 0;
      long total = 0;
      long used = 0;
      FileConnection fc = null;
      try {
        fc = (FileConnection) Connector.open("file://"
                + path, Connector.READ);
        dirSize = fc.directorySize(true); // Be careful. This could be very slow.
        available = fc.availableSize();
        total = fc.totalSize();
        used = fc.usedSize();
        fc.close();
      } catch (IOException ex) {
        try {
          fc.close();
        } catch (Exception e) {
        }
      }
      addCommand(backCommand);
      setCommandListener(this);
      append(app.folderIcon);
      append("\r\n");
      append("Nomi: " + path);
      append("\r\n");
      append("Hajmi: " + BitmapFont.formatSize(dirSize));
      append("\r\n");
      append("Qurilma orqali:");
      append("\r\n");
      append("Ishlatilgan: " + BitmapFont.formatSize(used));
      append("\r\n");
      append("Mavjud: " + BitmapFont.formatSize(available));
      append("\r\n");
      append("Barchasi: " + BitmapFont.formatSize(total));
    }
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == backCommand) {
      display.setCurrent(app);
    } else if (c == saveCommand) {
      String dir = Mp3File.directoryOf(path);
      String filename = Mp3File.baseName(path, false);
      // A MIME type other than these three adds no extension to the saved name.
      if (mimeType.equals("image/png")) {
        filename += ".png";
      } else if (mimeType.equals("image/jpeg")) {
        filename += ".jpg";
      } else if (mimeType.equals("image/gif")) {
        filename += ".gif";
      }
      try {
        FileConnection fc = (FileConnection) Connector.open("file://"
                + dir + filename, Connector.READ_WRITE);
        // An existing file with the same name is deleted and then created again, so a cover saved
        // earlier is replaced.
        if (fc.exists()) {
          fc.delete();
        }
        fc.create();
        OutputStream os = fc.openOutputStream();
        os.write(imageData);
        os.close();
        fc.close();
        Alert a = new Alert("Ma'lumot");
        a.setImage(app.alertIcon);
        a.setType(AlertType.INFO);
        a.setString("Rasm qo'shildi " + dir + filename);
        a.setTimeout(Alert.FOREVER);
        // The alert stays until the user dismisses it and then returns to whatever screen was
        // current.
        app.getDisplay().setCurrent(a, app.getDisplay().getCurrent());
      } catch (IOException ex) {
        // On an I/O error an error alert is shown, and this form comes back after it.
        app.getDisplay().setCurrent(new Alert("Xato", "Rasmni saqlab bo'lmadi", app.alertIcon, AlertType.ERROR), this);
      }
    }
  }
}
