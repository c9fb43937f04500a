/*
 * Shows a confirmation form with the given text and two commands. Either command first returns the
 * display to the controller screen, and only the OK command then asks the controller to delete the
 * file.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DeleteConfirmForm extends Form implements CommandListener {

    private MainMidlet		controller;
    private Command		cancelCommand = new Command("Bekor",   Command.BACK, 0);
    private Command		okCommand     = new Command("Ok",	Command.OK, 0);

    public DeleteConfirmForm(MainMidlet controller, String text) {
        super("Yo'qotilsinmi?");
        
        this.controller	= controller;

        // Setup fields
	append(text);
	
	// Menu
	addCommand(okCommand);
	addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
	// The controller screen is restored before any deletion, so it is current after either choice,
	// including cancel.
	controller.getDisplay().setCurrent(controller);

        if (command == okCommand) {
            controller.deleteFile();
        }
    }

}
