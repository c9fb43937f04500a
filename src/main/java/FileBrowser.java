/*
 * Lets the user walk the device's file system and pick a cover image for the tag editor. The path
 * shown is held in currentPath, and every move rebuilds a fresh List and makes it the current
 * screen. At the root the list shows the file system roots. Below the root it shows a parent
 * entry, the subfolders, and only files ending in gif, png or jpg. Choosing a folder moves down
 * into it and choosing ../ moves up. Choosing an image passes its full path to
 * TagEditForm.setImagePath, and cancelling passes null.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileBrowser implements CommandListener {
    /**
     * Directory being shown, written with a leading and trailing slash such as /E:/Music/; the
     * single / stands for the list of file system roots rather than a real directory.
     */
    private String currentPath = "/";

    private Command cancelCommand = new Command("Bekor", Command.BACK, 0),
            selectCommand = new Command("Tanlash", Command.OK, 0);

    private List list;

    private TagEditForm editForm;

    private Display display;

    private Image folderIcon;
    private Image artIcon;

    public FileBrowser(Display display, TagEditForm editForm) {
        this.display = display;
        this.editForm = editForm;

        // If either icon fails to load it stays null, and entries are then appended without an
        // image, since List.append accepts a null image.
        try {
            folderIcon = Image.createImage("/folder.png");
            artIcon = Image.createImage("/art.png");
        } catch (IOException ex) {
        }

        reloadList();

    }

    private void reloadList() {
        list = null;
        // A new List is built on each navigation step with the current path as its title, and it
        // replaces the previous screen at the end of this method.
        list = new List(currentPath, List.IMPLICIT);
        list.addCommand(cancelCommand);
        list.setSelectCommand(selectCommand);
        list.setCommandListener(this);
        Enumeration e = null;
        if (currentPath.equals("/")) {
            try {
                e = FileSystemRegistry.listRoots();
            } catch (Exception ex) {
            }
        } else {
            try {
                FileConnection fc = (FileConnection) Connector.open("file://"
                        + currentPath, Connector.READ);
                e = fc.list("*", true);
                fc.close();
                // The parent entry is added only below a real directory, so the root list has no
                // way further up.
                list.append("../", folderIcon);
            } catch (Exception ex) {
            }
        }
        if (e != null) {
            while(e.hasMoreElements()) {
                String name = ""+e.nextElement();
                // Directory entries end with a slash, so the slash is cut, the last path segment
                // is kept and the slash is put back; an entry a/b/ shows as b/, and a root named
                // E:/ still shows as E:/.
                if (name.endsWith("/")) {
                    name = name.substring(0, name.length()-1);
                    name = name.substring(name.lastIndexOf('/')+1);
                    list.append(name+"/", folderIcon);
                } else {
                    name = name.substring(name.lastIndexOf('/')+1);
                    String lc = name.toLowerCase();
                    // Only files with these extensions, in any letter case, are listed, and every
                    // other file is skipped.
                    if (lc.endsWith(".gif") || lc.endsWith(".png") || lc.endsWith(".jpg")) {
                        list.append(name, artIcon);
                    }
                }
            }
        }
        display.setCurrent(list);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            editForm.setImagePath(null);
        } else if (c == selectCommand) {
            int i = list.getSelectedIndex();
            if (i != -1) {
                String name = list.getString(i);
                if (name.equals("../")) {
                    // Going up drops the trailing slash and cuts just after the previous one:
                    // /E:/Music/ becomes /E:/Music, its last slash is at index 3, and the path
                    // becomes /E:/. From /E:/ the same steps give /, and the roots are listed
                    // again.
                    currentPath = currentPath.substring(0, currentPath.length() - 1);
                    int j = 1 + currentPath.lastIndexOf('/');
                    currentPath = currentPath.substring(0, j);
                    reloadList();
                } else if (name.endsWith("/")) {
                    currentPath += name;
                    reloadList();
                } else {
                    editForm.setImagePath(currentPath + name);
                }
            }
        }
    }
}
