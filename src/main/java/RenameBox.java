/*
 * Lets the user edit a file name in a text box and passes the new name back to the midlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class RenameBox extends TextBox implements CommandListener {
	private MainMidlet midlet;
	private Command cancelCommand = new Command("Bekor", Command.BACK, 0);
	private Command okCommand = new Command("Ok", Command.OK, 0);

	public RenameBox(MainMidlet midlet, String fileName) {
		// Prefills the box with the current name, up to 255 characters of any kind.
		super("Yangi nomi:", fileName, 255, TextField.ANY);
		this.midlet = midlet;
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		// Either command first returns the screen to the midlet; only Ok then calls rename with
		// the edited text.
		midlet.getDisplay().setCurrent(midlet);
		if (c == okCommand) {
			midlet.rename(getString());
		}
	}
}
