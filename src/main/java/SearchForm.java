/*
 * Shows a search form whose fields are pre-filled from MainMidlet's static search settings and
 * makes itself the current screen as soon as it is built. On the search command it copies the
 * field values and the choice flags back into those statics and then calls controller.search(). On
 * the cancel command it shows the controller again without saving anything.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SearchForm extends Form implements CommandListener {

    private MainMidlet	controller;
    private Command	cancelCommand = new Command("Bekor", Command.BACK, 0);
    private Command	searchCommand = new Command("Izlash",   Command.OK, 0);

    public TextField	nameField;
    public TextField	titleField;
    public TextField	performerField;
    public TextField	albumField;
    public ChoiceGroup	sourceChoice;

    public SearchForm(MainMidlet controller) {
        super("Izlash");

        this.controller	= controller;

        // Menu setup
        addCommand		(cancelCommand);
        addCommand		(searchCommand);
	setCommandListener	(this);
    
        // Define the search fields
	append(nameField	= new TextField	("Nomi: ",	MainMidlet.searchName,	255, TextField.ANY));
	append(titleField	= new TextField	("Nomlanishi: ",	MainMidlet.searchTitle,	255, TextField.ANY));
	append(performerField	= new TextField	("Ijrochi: ",	MainMidlet.searchPerformer,255, TextField.ANY));
	append(albumField	= new TextField	("Albom: ",	MainMidlet.searchAlbum,	255, TextField.ANY));
	append(sourceChoice	= new ChoiceGroup(""
	    , Choice.MULTIPLE, new String[]{"Natijalardan izlash"}, null));
	
	// Load choices
	sourceChoice.setSelectedFlags(MainMidlet.searchFlags);
				
        // Display switches as soon as the form is constructed, so callers only need to create it.
        controller.getDisplay().setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command==cancelCommand) {
            controller.getDisplay().setCurrent(controller);
        } else if (command==searchCommand) {
            MainMidlet.searchName	= nameField.getString();
            MainMidlet.searchTitle	= titleField.getString();
            MainMidlet.searchPerformer	= performerField.getString();
            MainMidlet.searchAlbum	= albumField.getString();
	    // getSelectedFlags fills the shared searchFlags array in place, so the saved choice
	    // persists for the next form.
	    sourceChoice.getSelectedFlags(MainMidlet.searchFlags);

	    // Runs after all fields are stored, so search() sees the new values.
	    controller.search();
        }
    }
}
