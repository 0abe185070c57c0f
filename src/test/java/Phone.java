import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs TwistMain headless in MicroEmulator, in this JVM, and drives it with the
 * emulator's key codes through GameCanvas.
 */
public class Phone {
	/**
	 * MicroEmulator's codes for the arrows, fire and soft keys; digits, star and hash are pressed
	 * as their characters.
	 */
	static final int UP = -1, DOWN = -2, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * One MIDlet for the whole JVM, shared by all test classes.
	 */
	static TwistMain game;

	/** Starts the MIDlet unless a test before has; for the classes that need MicroEmulator's device. */
	static void running() throws Exception {
		if (game == null)
			start();
	}

	/** Starts a fresh MIDlet with an empty record store and skips the splash to the main menu. */
	static TwistMain restart() throws Exception {
		if (game != null) {
			game.destroyApp(true);
			String[] stores = RecordStore.listRecordStores();
			for (int i = 0; stores != null && i < stores.length; i++)
				RecordStore.deleteRecordStore(stores[i]);
		}
		GameCanvas.setSoundEnabled(true);
		GameCanvas.setVibraEnabled(true);
		return start();
	}

	/** Starts the MIDlet again, keeping the record store, and skips the splash to the main menu. */
	static TwistMain start() throws Exception {
		final TwistMain old = game;
		if (old == null) {
			Thread emulator = new Thread(
					() -> Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "TwistMain" }));
			// Daemon, so the emulator thread does not keep the JVM alive after the tests.
			emulator.setDaemon(true);
			emulator.start();
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		// Waits for a new instance, not the old one still registered.
		await(() -> MIDletBridge.getCurrentMIDlet() instanceof TwistMain && MIDletBridge.getCurrentMIDlet() != old);
		game = (TwistMain) MIDletBridge.getCurrentMIDlet();
		awaitSwitch(() -> {
			// Presses 5 on every poll, not once, until the menu is the current screen.
			if (game.currentScreen == game)
				return true;
			((GameCanvas) GameCanvas.getDisplayable()).keyPressed('5');
			return false;
		});
		return game;
	}

	/** Presses keys, each once the game loop has handled the one before. */
	static void press(int... keyCodes) throws Exception {
		for (int i = 0; i < keyCodes.length; i++) {
			((GameCanvas) GameCanvas.getDisplayable()).keyPressed(keyCodes[i]);
			// Waits until the loop has taken the key, so the next press is not queued behind it.
			await(() -> ((Integer) get(game, "pendingCount")).intValue() == 0);
		}
	}

	/** Waits for a switch of screens, then for the loop to finish it: it drops the keys queued meanwhile. */
	static void awaitSwitch(BooleanSupplier condition) throws Exception {
		await(condition);
		// Lets the loop finish the switch, which drops keys queued before it ends.
		Thread.sleep(100);
	}

	static void await(BooleanSupplier condition) throws Exception {
		// Gives up after 10 s, polling every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** A private field of the game, read the way the game holds it. */
	static Object get(Object owner, String name) {
		try {
			return field(owner.getClass(), name).get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets a private field of the game; a Class as owner sets a static one. */
	static void set(Object owner, String name, Object value) throws Exception {
		if (owner instanceof Class)
			field((Class) owner, name).set(null, value);
		else
			field(owner.getClass(), name).set(owner, value);
	}

	/** The screen item at the index that TwistMain's constant of that name holds. */
	static Widget item(String constant) {
		Widget[] items = (Widget[]) get(game, "screenItems");
		return items[((Integer) get(game, constant)).intValue()];
	}

	private static Field field(Class type, String name) throws Exception {
		// Walks up the superclasses, since getDeclaredField sees only the class's own fields.
		for (; type != null; type = type.getSuperclass()) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
