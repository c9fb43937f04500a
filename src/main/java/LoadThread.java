/**
 * Runs the controller's tag loading on its own thread once started.
 */
public final class LoadThread extends Thread implements Runnable {
    
    private MainMidlet controller;

    public LoadThread(MainMidlet controller) {
        
        this.controller = controller;
    }

    public final void run() {
	controller.loadTags();
    }

}
