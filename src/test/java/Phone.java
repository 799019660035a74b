import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host, in this JVM, and works it as a phone does: keys
 * and any change of the game's fields go through the display's event thread, between frames.
 */
public class Phone {
	/**
	 * Negative codes the game takes as the directions and fire. Digits, '*' and '#' are passed as
	 * their char values.
	 */
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;

	/**
	 * Only one MIDlet runs at a time, so each new Phone first ends the previous one.
	 */
	private static Phone last;

	public Alphaman midlet;
	public GameCanvas game;

	/**
	 * Ends the game started before, then starts the MIDlet as the host does and waits for the
	 * intro.
	 */
	public Phone() throws Exception {
		if (last != null) {
			last.game.requestExit();
			// Waits up to 10 s for the host to drop the old MIDlet, then goes on either way.
			long end = System.currentTimeMillis() + 10000;
			while (MIDletBridge.getCurrentMIDlet() == last.midlet
					&& System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
		}
		// Records are kept in memory. The system class loader gives the MIDlet the same Alphaman
		// class as the test, so the cast below works.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				"system", "Alphaman" });
		midlet = (Alphaman) MIDletBridge.getCurrentMIDlet();
		game = midlet.game;
		last = this;
		waitFor(GameCanvas.STATE_INTRO);
	}

	/**
	 * A started game past its intro and title, loaded and showing the main menu.
	 */
	public static Phone atMenu() throws Exception {
		final Phone phone = new Phone();
		phone.onEventThread(new Runnable() {
			public void run() {
				// Skips straight from the intro to loading.
				phone.game.setState(GameCanvas.STATE_LOADING);
			}
		});
		phone.waitFor(GameCanvas.STATE_MENU);
		return phone;
	}

	/**
	 * From the menu, picks Continue and waits for play on the highest level reached.
	 */
	public static Phone playing() throws Exception {
		Phone phone = atMenu();
		phone.press(FIRE);
		phone.waitFor(GameCanvas.STATE_PLAY);
		return phone;
	}

	public void onEventThread(final Runnable task) throws Exception {
		final boolean[] done = new boolean[1];
		// callSerially runs the task on the display's event thread, between frames.
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				task.run();
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 5000;
			// Gives up silently after 5 s. A task that has not run by then may still run later.
			while (!done[0] && System.currentTimeMillis() < end) {
				done.wait(100);
			}
		}
	}

	public void press(final int keyCode) throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				game.keyPressed(keyCode);
			}
		});
	}

	/**
	 * Sets one of the game's fields and presses a key in the same frame.
	 */
	public void press(final String name, final Object value, final int keyCode)
			throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				put(game, name, value);
				game.keyPressed(keyCode);
			}
		});
	}

	public void release(final int keyCode) throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				game.keyReleased(keyCode);
			}
		});
	}

	public void tap(int keyCode) throws Exception {
		press(keyCode);
		release(keyCode);
	}

	/**
	 * Holds a key for the given number of frames.
	 */
	public void hold(int keyCode, int frames) throws Exception {
		press(keyCode);
		frames(frames);
		release(keyCode);
	}

	/**
	 * Holds a key until the player stops moving or play ends; returns the player's column.
	 */
	public int walk(int keyCode) throws Exception {
		press(keyCode);
		int x = -1;
		long end = System.currentTimeMillis() + 60000;
		// Stops when the column is unchanged over 8 frames, when play ends, or after 60 s. x
		// starts at -1 so the loop runs at least once.
		while (game.state == GameCanvas.STATE_PLAY && x != levelInt("playerX")
				&& System.currentTimeMillis() < end) {
			x = levelInt("playerX");
			frames(8);
		}
		release(keyCode);
		return x;
	}

	/**
	 * Holds a key until the player reaches column x.
	 */
	public void walkTo(int keyCode, int x) throws Exception {
		press(keyCode);
		long end = System.currentTimeMillis() + 60000;
		// Reads the column off the event thread and never fails; after 60 s the key is released
		// wherever the player is.
		while (levelInt("playerX") < x && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		release(keyCode);
	}

	public void frames(int count) throws InterruptedException {
		// A frame is taken as 50 ms of wall time, not as a counted frame.
		Thread.sleep(count * 50L);
	}

	/**
	 * Waits for the state, then for the frame that set it to end.
	 */
	public void waitFor(int state) throws Exception {
		until("state", state);
		// The empty task returns only after the event thread has finished the frame that set the
		// state.
		onEventThread(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * Waits up to a minute for the game's field to hold the value.
	 */
	public void until(String name, int value) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (get(name) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(name + " is " + get(name) + ", not " + value);
			}
			Thread.sleep(10);
		}
	}

	public int get(String name) throws Exception {
		// The field must hold a Number, and it is read off the event thread.
		return ((Number) field(game, name).get(game)).intValue();
	}

	public Object object(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	public void set(Object owner, String name, Object value) throws Exception {
		set(owner, new String[] { name }, new Object[] { value });
	}

	/**
	 * Sets the fields together, between two frames.
	 */
	public void set(final Object owner, final String[] names,
			final Object[] values) throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				for (int i = 0; i < names.length; ++i) {
					put(owner, names[i], values[i]);
				}
			}
		});
	}

	public Level level() throws Exception {
		return (Level) object(game, "activeLevel");
	}

	public int levelInt(String name) throws Exception {
		// Only Integer fields can be read this way.
		return ((Integer) object(level(), name)).intValue();
	}

	/**
	 * The state of one of the game's music players: bgmPlayer, completeJingle or deathJingle.
	 */
	public int music(String player) throws Exception {
		return ((Player) object(game, player)).getState();
	}

	public String[] records() {
		// The three records: music level, highest level and high score.
		return game.loadRecords("options9", 3);
	}

	private static void put(Object owner, String name, Object value) {
		try {
			field(owner, name).set(owner, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object owner, String name) throws Exception {
		// getDeclaredField sees only fields declared on the owner's own class, not inherited ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
