/*
 * Runs the game on one worker thread. startApp starts the thread, which builds the first Screen
 * and then loops: it forwards queued keys, updates the screen by the elapsed milliseconds, asks
 * GameCanvas to repaint the whole area or a dirty part, and follows screen transitions through
 * nextScreen. The lifecycle calls and the loop share the thread, paused and repaint fields and
 * this object's monitor, so pauseApp and destroyApp can wake a waiting loop.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
	public static String version;

	/**
	 * Null before startApp and after destroyApp; the loop runs only while it is non-null, so
	 * clearing it is how the thread is told to stop.
	 */
	private Thread thread = null;
	private boolean paused, repaint;
	private Rect dirtyRect = new Rect();

	public Screen currentScreen, previousScreen;
	/**
	 * Keys from queueKey wait here until the next pass forwards them; a key arriving while four
	 * are queued is dropped.
	 */
	private int[] pendingCodes = new int[4];
	private int[] pendingActions = new int[4];
	private int pendingCount = 0;

	private static Random random = new Random();

	public GameMidlet() {
		version = getAppProperty("MIDlet-Version");

		GameCanvas.init(this);
	}

	public synchronized void startApp() {
		if (thread == null) {
			Display.getDisplay(this).setCurrent(GameCanvas.getDisplayable());

			this.paused = false;
			this.repaint = true;

			thread = new Thread(this);
			thread.start();
		} else
			setPaused(false);
	}

	public synchronized void pauseApp() {
		setPaused(true);
	}

	/**
	 * Nulling thread ends gameLoop's while condition, and notify wakes a loop parked in wait(500)
	 * so it returns at once; since thread stays null, repeat calls do nothing.
	 */
	public synchronized void destroyApp(boolean unconditional) {
		if (thread != null) {
			thread = null;
			this.notify();

			GameCanvas.flushRepaint();

			cleanup();

			notifyDestroyed();
		}
	}

	private synchronized void setPaused(boolean paused) {
		if (paused == this.paused)
			return;

		this.paused = paused;
		if (this.paused) {
			GameCanvas.flushRepaint();
		} else {
			this.repaint = true;
			this.notify();
		}
	}

	public final void run() {
		try {
			Screen screen = createFirstScreen();
			screen.init();

			currentScreen = screen;
			showScreen();

			gameLoop();
		} catch (Throwable e) {
			destroyApp(true);
		}
	}

	public void gameLoop() throws Exception {
		long lastTime = System.currentTimeMillis();

		boolean clean;
		long time;
		int deltaTime;
		while (thread != null) {
			clean = false;

			while (paused) {
				synchronized (this) {
					try {
						this.wait(500);
					} catch (InterruptedException e) {
					}
					if (thread == null)
						return;
					// Restarting the clock on each wait keeps paused time out of the next
					// deltaTime.
					lastTime = System.currentTimeMillis();
				}
			}

			time = System.currentTimeMillis();
			deltaTime = (int) (time - lastTime);
			lastTime = time;

			// With no elapsed millisecond and no keys there is nothing to update, so the loop
			// sleeps 5 ms instead.
			if (deltaTime != 0 || pendingCount > 0) {
				if (pendingCount > 0) {
					// Slot 0 is read outside the lock, matching queueKey, which writes slot 0
					// without locking when the queue is empty.
					forwardKey(pendingCodes[0], pendingActions[0]);

					synchronized (pendingCodes) {
						for (int i = 1; i < pendingCount; i++)
							forwardKey(pendingCodes[i], pendingActions[i]);
						pendingCount = 0;
					}

					time = System.currentTimeMillis();
					// Time spent handling keys is added so update still sees all elapsed time: 16
					// ms since the last pass plus 3 ms of key handling gives update(19).
					deltaTime += (int) (time - lastTime);
					lastTime = time;
				}

				currentScreen.update(deltaTime);

				dirtyRect.setBounds(0, 0, 128, 128);
				// dirtyRect is reset to the whole 128 by 128 area on each pass; the boolean
				// returned decides whether the rect, as drawRegion leaves it, is repainted when no
				// full repaint is due.
				clean = currentScreen.drawRegion(dirtyRect);
			} else {
				synchronized (this) {
					try {
						this.wait(5);
					} catch (InterruptedException e) {
					}
				}
			}

			repaint |= GameCanvas.consumeShown();

			if (repaint) {
				GameCanvas.repaintArea(0, 0, 128, 128);
			} else if (clean) {
				dirtyRect.intersect(0, 0, 128, 128);
				GameCanvas.repaintArea(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);
			}

			repaint = false;
			GameCanvas.updateLights();

			// Switch screens if need be
			boolean switchedScreens = false;

			// This is a loop because a freshly initialised screen may already ask for another
			// transition; a null from nextScreen ends the application.
			while (currentScreen.hasPendingTransition()) {
				switchedScreens = true;

				currentScreen.hide();
				previousScreen = currentScreen;
				currentScreen = nextScreen(currentScreen);
				if (currentScreen == null) {
					destroyApp(true);
					return;
				}

				// Reclaim memory from the previous screen
				System.gc();

				currentScreen.init();
			}

			if (switchedScreens) {
				// Show the new screen
				repaint = true;
				showScreen();

				// The new screen's first update counts from now, and keys queued for the old
				// screen are discarded.
				lastTime = System.currentTimeMillis();
				pendingCount = 0;
			}

			Thread.yield();
		}
	}

	private void showScreen() {
		if (currentScreen == null)
			return;

		Displayable disp = currentScreen.getDisplayable();
		if (disp != null) {
			if (disp != Display.getDisplay(this).getCurrent())
				Display.getDisplay(this).setCurrent(disp);
		}
	}

	private void forwardKey(int keyCode, int keyAction) {
		if (currentScreen != null)
			currentScreen.keyPressed(keyCode, keyAction);
	}

	public void queueKey(int keyCode, int action) {
		if (pendingCount == 0) {
			pendingCodes[pendingCount] = keyCode;
			pendingActions[pendingCount] = action;
			pendingCount = 1;
		} else {
			synchronized (pendingCodes) {
				if (pendingCount < 4) {
					pendingCodes[pendingCount] = keyCode;
					pendingActions[pendingCount] = action;
					pendingCount++;
				}
			}
		}
	}

	public void paint(Graphics g) {
		if (currentScreen != null) {
			try {
				currentScreen.render(g, this.repaint);
			} catch (Throwable e) {
			}
		}
	}

	public abstract Screen createFirstScreen();

	public abstract Screen nextScreen(Screen previous);

	public void cleanup() {
	}

	public static Image loadImage(String name) throws Exception {
		return Image.createImage(name);
	}

	/**
	 * Returns 0 to max inclusive: max 5 takes a remainder modulo 6, giving 0 to 5.
	 */
	public static int randomInt(int max) {
		return Math.abs(random.nextInt()) % (max + 1);
	}
}
