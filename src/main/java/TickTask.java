/*
 * Timer task that calls the canvas's tick on every scheduled run.
 */
import java.util.TimerTask;

public final class TickTask extends TimerTask {
	private RepeatCanvas canvas;

	public TickTask(RepeatCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		this.canvas.tick();
	}
}
