import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Turns held keys into accelerating repeats and reports short presses, driven by a 10 ms timer.
 */
public class RepeatCanvas extends Canvas {
	private boolean keyHeld = false;

	private int heldKey = 0;
	private long pressStart;
	private long lastRepeat;
	// Длина паузы, через которую начинается повторное срабатывание нажатия при удержании. МС
	public static long initialDelay = 500L;
	// Частота повторного срабатывания. МС
	public static long repeatInterval = 100L;
	private long repeatDelay = repeatInterval;

	// Перерисовка формы каждые указанное количество мс.
	// Заставляет отрисовать графику в пределах заказанного интервала
	public static long repaintInterval = Long.MAX_VALUE;
	// Время последней перерисовки
	private long lastRepaint = System.currentTimeMillis();

	private Timer timer = new Timer();

	public RepeatCanvas() {
		setFullScreenMode(true);
		timer.scheduleAtFixedRate(new TickTask(this), 10L, 10L);
	}

	// Переопределите метод для отрисовки графики canvas
	public void paint(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	/**
	 * After this, tick is no longer called.
	 */
	public final void stopTimer() {
		timer.cancel();
		timer = null;
	}

	/**
	 * Synchronized because the timer thread calls this while key events arrive on another thread.
	 */
	public final synchronized void tick() {
		// Кешируем текущее время, чтобы не вызывать несколько раз
		long current = System.currentTimeMillis();

		if (heldKey != 0) {
			long delay = current - pressStart;
			if (delay > initialDelay && current - lastRepeat > repeatDelay) {
				lastRepeat = current;
				// Repeats speed up with hold time. Held 1000 ms gives 500*100/1000 = 50 ms, and
				// 5000 ms gives 10 ms.
				repeatDelay = initialDelay * repeatInterval / delay;

				if (repeatDelay < 1L) {
					repeatDelay = 1L;
				}

				// Marks that a repeat fired, so the release is not also reported as a short press.
				keyHeld = true;
				onRepeat(heldKey);
			}
		}

		onTick();
		// With the default Long.MAX_VALUE this never repaints.
		if (current - lastRepaint > repaintInterval) {
			lastRepaint = current;
			repaint();
		}
	}

	// Вызывается на каждом тике таймера
	public void onTick() { }

	// Сработало повторное нажатие
	// Заменяет метод keyPressed
	// Переопределите метод, чтобы совершить нужные изменения
	public void onRepeat(int keyCode) { }

	// Короткое нажатие.
	// Используйте этот метод вместо keyReleased
	// Переопределите метод, чтобы совершить нужные изменения
	public void onShortPress(int keyCode) { }

	public final synchronized void keyPressed(int keyCode) {
		keyHeld = false;

		heldKey = keyCode;
		pressStart = System.currentTimeMillis();
		lastRepeat = System.currentTimeMillis();
		repeatDelay = repeatInterval;
	}

	public final synchronized void keyReleased(int keyCode) {
		if (!keyHeld && heldKey == keyCode)
			onShortPress(keyCode);
		repeatDelay = repeatInterval;
		lastRepeat = 0L;
		pressStart = 0L;
		heldKey = 0;
		keyHeld = false;
	}
}
