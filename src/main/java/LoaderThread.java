/**
 * Runs the midlet's load on its own thread once started.
 */
public final class LoaderThread extends Thread implements Runnable {
	private MainMidlet midlet;

	public LoaderThread(MainMidlet midlet) {
		this.midlet = midlet;
	}

	public final void run() {
		midlet.load();
	}
}
