/**
 * Runs the midlet's writeTags for the given form on its own thread.
 */
public final class PlayTrackThread extends Thread implements Runnable {
	private MainMidlet midlet;
	private TagEditForm form;

	public PlayTrackThread(MainMidlet midlet, TagEditForm form) {
		this.midlet = midlet;
		this.form = form;
	}

	public final void run() {
		midlet.writeTags(form);
	}
}
