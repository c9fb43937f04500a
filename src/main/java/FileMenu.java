/*
 * Builds an implicit list of five file actions with icons, makes itself the current screen as soon
 * as it is constructed, and passes the chosen row index to the controller. The controller receives
 * the row position, so changing the order of the appended rows changes which action runs.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileMenu extends List implements CommandListener {

    private MainMidlet		controller;
    private Image		renameIcon;
    private Image		cutIcon;
    private Image		copyIcon;
    private Image		pasteIcon;
    private Image		deleteIcon;
    private Command		selectCommand = new Command("Tanlash",	Command.OK, 0);
    private Command		backCommand = new Command("Ortga",	Command.BACK, 0);

    public FileMenu(MainMidlet controller) {
        super		("Fayl", List.IMPLICIT);

        this.controller	= controller;

        // If one image fails to load, that icon and every icon after it stay null, and those rows
        // are added without an image.
        try {
            renameIcon		= Image.createImage("/rename.png");
            cutIcon		= Image.createImage("/cut.png");
            copyIcon		= Image.createImage("/copy.png");
            pasteIcon		= Image.createImage("/paste.png");
            deleteIcon		= Image.createImage("/delete.png");
        } catch (IOException e){}
        
        // Rows 0 to 4 here are the indices that runFileAction receives from the select command.
        append("Nomlash",	renameIcon);
        append("Joylashtirish",	cutIcon);
        append("Nusxalash",	copyIcon);
        append("Qo'shish",	pasteIcon);
        append("Yo'qotish",	deleteIcon);

        setSelectCommand	(selectCommand);
        addCommand		(backCommand);
        setCommandListener	(this);

        controller.getDisplay().setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
		// The controller screen comes back first for both select and back; only select then runs
		// an action.
		controller.getDisplay().setCurrent(controller);

        if (command == selectCommand) {
            controller.runFileAction(this.getSelectedIndex());
        }
    }
}
