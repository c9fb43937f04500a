/*
 * Serves as the MIDlet entry point. It loads saved search settings into static fields of
 * MainMidlet before building the controller screen, and keeps the current screen on pause so it
 * can be shown again on restart. On destroy it saves those settings, then releases the
 * controller's resources and stores. Settings are stored as five strings in fixed positions, and
 * the last one holds a single flag as "1" or "0".
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TagTools extends MIDlet {
    
    public static String	appVersion = "";

    private Display		display;
    private Displayable		savedDisplayable;
    private MainMidlet		controller;

    public TagTools() {
        appVersion	= getAppProperty("MIDlet-Version");
        display		= Display.getDisplay(this);
        // Loading comes first, so the static settings are already set when the controller is
        // constructed.
        loadSettings();
        controller	= new MainMidlet(this);
    }

    public final void startApp() {
        // A null saved screen means the app has not been paused yet, so the controller screen is
        // shown.
        if (this.savedDisplayable == null)
            display.setCurrent(controller);
        else
            display.setCurrent(savedDisplayable);
    }

    public final void pauseApp() {
        this.savedDisplayable = display.getCurrent();
    }
    
    public final void destroyApp(boolean unconditional) {
	saveSettings();
	controller.releaseResources();
	controller.closeStores();
	savedDisplayable = null;
	this.display.setCurrent(null);
    }

    public final void pauseIfSonyEricsson() {
	// The platform name is upper-cased before the substring check, so the match ignores case.
	if (System.getProperty("microedition.platform").toUpperCase().indexOf("SONYERICSSON") != -1) {
	    pauseApp();
	    notifyPaused();
	    display.setCurrent(null);
        }
    }

    public final void exit() {
	destroyApp(false);
	notifyDestroyed();
    }

    public final Display getDisplay() {
        return this.display;
    }

    private static void saveSettings() {
        RecordStorage settings = new RecordStorage("setting");

        String visibleSettings[];
        visibleSettings	= new String[5];
        visibleSettings[0]	= MainMidlet.searchName;
        visibleSettings[1]	= MainMidlet.searchTitle;
        visibleSettings[2]	= MainMidlet.searchPerformer;
        visibleSettings[3]	= MainMidlet.searchAlbum;
        // Only the first flag is saved; position 4 must match what loadSettings reads.
        visibleSettings[4]	= MainMidlet.searchFlags[0] ? "1" : "0";
 
        settings.saveStrings(visibleSettings);
    }
    
    private static void loadSettings() {

        RecordStorage settings	= new RecordStorage("setting");

        try {
            String strings[] = settings.loadStrings();
            MainMidlet.searchName	= strings[0];
            MainMidlet.searchTitle	= strings[1];
            MainMidlet.searchPerformer	= strings[2];
            MainMidlet.searchAlbum	= strings[3];
            // If any step fails, the catch leaves fields assigned before the failure with their
            // loaded values and later fields unchanged.
            MainMidlet.searchFlags[0]	= strings[4].equals("1");
        } catch (Exception e){}
    }
}
