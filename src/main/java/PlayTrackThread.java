public final class PlayTrackThread extends Thread implements Runnable {
	private MainMidlet midlet;
	private TagEditForm track;

	public PlayTrackThread(MainMidlet midlet, TagEditForm track) {
		this.midlet = midlet;
		this.track = track;
	}

	public final void run() {
		midlet.playTrack(track);
	}
}
