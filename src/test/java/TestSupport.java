import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The tests' one set of helpers (the test classes extend it): starts the MIDlet once per JVM in
 * the headless emulator, and drives a canvas and its GameThread with the keys a player presses.
 * The helpers work on `canvas` and `thread`: the MIDlet's own, or a pair startOwnTitle() made.
 */
public class TestSupport {
	/**
	 * Key codes as the canvas receives them from the platform: negative numbers, with BACK at -7.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
	static Sango midlet;
	static BattleCanvas canvas;
	static GameThread thread;

	interface Check {
		boolean ok() throws Exception;
	}

	/** Starts the MIDlet once per JVM; the helpers then drive its canvas and GameThread. */
	static synchronized void start() throws Exception {
		// The MIDlet is kept in a static field, so every later call in the same JVM returns here
		// and all test classes share one game.
		if(midlet != null) {
			return;
		}
		// Set before the emulator starts, since AWT reads this property when it is first used.
		System.setProperty("java.awt.headless", "true");
		// The emulator is launched only when it holds no MIDlet yet, so a second launch never
		// replaces the running one.
		if(org.microemu.MIDletBridge.getCurrentMIDlet() == null) {
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet", "Sango"});
		}
		midlet = (Sango) org.microemu.MIDletBridge.getCurrentMIDlet();
		// Waits up to 100 × 50 ms = 5 s for startApp to set a current displayable.
		for(int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) {
			Thread.sleep(50);
		}
		canvas = (BattleCanvas) Display.getDisplay(midlet).getCurrent();
		thread = (GameThread) get(canvas, "gameState");
	}

	/**
	 * A new canvas and GameThread, started and shown as Sango.startApp does, on the title; the
	 * helpers drive them from then on (they share the record store with the MIDlet's own game).
	 */
	static void startOwnTitle() throws Exception {
		start();
		// The order follows startApp: listener, data, first screen, shown, then the thread
		// started.
		canvas = new BattleCanvas(midlet);
		thread = new GameThread();
		thread.setListener(canvas);
		canvas.loadData(thread);
		canvas.setScreen((byte) 0);
		Display.getDisplay(midlet).setCurrent(canvas);
		// A daemon thread does not keep the JVM alive after the last test.
		thread.setDaemon(true);
		thread.start();
		// Screen 0 was set above; the canvas moves on to the title, screen 1, without a key.
		screen(1);
	}

	static Object get(Object target, String name) throws Exception {
		// Only fields declared in the object's own class are found; an inherited field throws
		// NoSuchFieldException.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** True once the MIDlet has been destroyed (quit). */
	static boolean destroyed() throws Exception {
		// The flag is declared on MIDlet itself, not on Sango, so it is looked up there.
		Field f = MIDlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		return f.getBoolean(midlet);
	}

	/** A number field of the canvas (byte, short or int). */
	static int canvasInt(String name) throws Exception {
		return ((Number) get(canvas, name)).intValue();
	}

	static boolean canvasFlag(String name) throws Exception {
		return ((Boolean) get(canvas, name)).booleanValue();
	}

	/** The screen the canvas shows. */
	static int mode() throws Exception {
		return canvasInt("mode");
	}

	/** Polls the check for up to fifteen seconds; fails with the text when it never holds. */
	static void until(String what, Check check) throws Exception {
		// 750 polls × 20 ms = 15 s; the assertion checks once more, so a check that turns true
		// late still passes.
		for(int i = 0; i < 750 && !check.ok(); i++) {
			Thread.sleep(20);
		}
		assertTrue(what, check.ok());
	}

	/**
	 * Waits until the canvas shows the screen and its setup has ended (setScreen holds the
	 * canvas's lock and clears the pending key last, so a key pressed before would be lost).
	 */
	static void screen(final int wanted) throws Exception {
		until("screen " + wanted, new Check() {
			public boolean ok() throws Exception {
				return mode() == wanted;
			}
		});
		// Taking the canvas's lock blocks until a setScreen still holding it has returned.
		synchronized(canvas) {
			Thread.sleep(5);
		}
	}

	/**
	 * Waits until the game thread's flow waits for the canvas's next answer (a list, a map pick,
	 * a report) after the answer just given; for a flow that asks again on the same screen.
	 */
	static void waitAnswer() throws Exception {
		until("the next question", new Check() {
			public boolean ok() throws Exception {
				return get(thread, "answered") == Boolean.FALSE;
			}
		});
		synchronized(canvas) {
			Thread.sleep(5);
		}
	}

	/** Presses a key as the platform does; returns once the game thread has taken it and drawn a frame. */
	static void key(int code) throws Exception {
		canvas.keyPressed(code);
		// A key state of 0 means the game thread has taken the key; after 200 × 5 ms = 1 s the
		// wait ends without failing.
		for(int i = 0; i < 200 && canvas.getKeyState() != 0; i++) {
			Thread.sleep(5);
		}
		// Leaves time for the frame drawn after the key.
		Thread.sleep(60);
	}

	static void keys(int code, int times) throws Exception {
		for(int i = 0; i < times; i++) {
			key(code);
		}
	}

	/** Paints the canvas into a 240x320 image and returns the colour at (x, y). */
	static int pixel(int x, int y) throws Exception {
		int[] rgb = new int[1];
		// paint returns at once while the game thread's own paint runs: try again
		for(int i = 0; i < 20; i++) {
			Image image = Image.createImage(240, 320);
			canvas.paint(image.getGraphics());
			image.getRGB(rgb, 0, 1, x, y, 1, 1);
			if((rgb[0] & 0xffffff) != 0xffffff) {
				break;
			}
			Thread.sleep(20);
		}
		// The mask drops the alpha byte, so callers compare plain RGB.
		return rgb[0] & 0xffffff;
	}

	/** Opens the entry of the title's main menu: 0 新游戏, 1 读取, 2 自建武将, 3 关于, 4 退出. */
	static void titleEntry(int entry) throws Exception {
		// The menu has five entries and wraps, so at most five RIGHT presses reach any entry from
		// any start.
		for(int i = 0; i < 5 && canvasInt("selectedIndex") != entry; i++) {
			key(RIGHT);
		}
		key(FIRE);
	}

	/**
	 * Starts a new game from the title (新游戏, 初级难度, the first ruler 曹操: force 1) and returns
	 * on the map of the player's first turn; returns at once when a game runs.
	 */
	static GameThread newGame() throws Exception {
		start();
		if(get(thread, "inGame") == Boolean.FALSE) {
			screen(1);
			titleEntry(0);
			// The first FIRE takes the first difficulty, the second the first ruler.
			key(FIRE);
			key(FIRE);
			screen(4);
		}
		return thread;
	}

	/**
	 * The city screen of the player's city under the map's cursor, from the title (a new game),
	 * the map of the player's turn, a report or a world event; other forces' turns are waited out.
	 */
	static GameThread cityScreen() throws Exception {
		newGame();
		for(int i = 0; i < 300; i++) {
			int m = mode();
			// The canvas's mode and the thread's own screen field must both say 6 with no command
			// pending before the city screen counts as reached.
			if(m == 6 && thread.currentCommand == 0 && ((Byte) get(thread, "screen")).byteValue() == 6) {
				screen(6);
				return thread;
			}
			// && binds tighter than ||: reports (19, 10, 11) are always confirmed, while the map
			// (4) is confirmed only on the player's own turn with no command running.
			if(m == 19 || m == 10 || m == 11 || m == 4 && thread.currentCommand == 0 && thread.actingForce == thread.playerForce) {
				key(FIRE);
			} else {
				Thread.sleep(50);
			}
		}
		throw new AssertionError("the city screen is not reached");
	}

	/** From the map of the player's turn or a city screen to the city screen of one of the player's cities. */
	static void goToCity(int city) throws Exception {
		// From a city screen BACK returns to the map first, unless it already shows the wanted
		// city.
		if(mode() == 6) {
			if(thread.currentCity == city) {
				screen(6);
				return;
			}
			key(BACK);
		}
		screen(4);
		cursorTo(city);
		key(FIRE);
		screen(6);
		assertEquals(city, thread.currentCity);
	}

	/** Moves the strategic map's cursor onto the city with the arrow keys. */
	static void cursorTo(int city) throws Exception {
		byte[][] grid = (byte[][]) get(canvas, "cityGrid");
		// The grid's row is the cursor's Y and its column the cursor's X; the first cell holding
		// the city is used, and a city not in the grid leaves the cursor where it is.
		for(int r = 0; r < grid.length; r++) {
			for(int k = 0; k < grid[r].length; k++) {
				if(grid[r][k] == city) {
					for(int i = 0; i < 40 && canvasInt("mapCursorY") != r; i++) {
						key(canvasInt("mapCursorY") < r ? DOWN : UP);
					}
					for(int i = 0; i < 40 && canvasInt("mapCursorX") != k; i++) {
						key(canvasInt("mapCursorX") < k ? RIGHT : LEFT);
					}
					return;
				}
			}
		}
	}

	/** Runs the entry of the city screen's 6x4 menu at the column and row (both wrap: the shorter way). */
	static void menu(int column, int row) throws Exception {
		// Six columns wrap, so columns 4 and 5 are two and one LEFT presses away; example: menu(4,
		// 1) is LEFT, LEFT, FIRE, RIGHT, FIRE.
		if(column > 3) {
			keys(LEFT, 6 - column);
		} else {
			keys(RIGHT, column);
		}
		key(FIRE);
		// The rows are also chosen with left and right; with four rows, row 3 is one LEFT away.
		if(row == 3) {
			key(LEFT);
		} else {
			keys(RIGHT, row);
		}
		key(FIRE);
	}

	/** On a general list (screen 7): marks the rows, then 决定, and yes when the list asks. */
	static void listPick(boolean confirm, int... rows) throws Exception {
		for(int i = 0; i < rows.length; i++) {
			listRow(rows[i]);
			// FIRE on a row marks it.
			key(FIRE);
		}
		// The row just past the last general is 决定.
		listRow(canvasInt("listCount"));
		key(FIRE);
		if(confirm) {
			key(FIRE);
		}
	}

	/** Moves a general list's cursor onto the row (ten a page; the row after the last is 决定). */
	static void listRow(int row) throws Exception {
		// Ten rows a page: row 13 is page 1, index 3.
		for(int i = 0; i < 5 && canvasInt("currentPage") != row / 10; i++) {
			key(canvasInt("currentPage") < row / 10 ? RIGHT : LEFT);
		}
		for(int i = 0; i < 10 && canvasInt("selectedIndex") != row % 10; i++) {
			key(canvasInt("selectedIndex") < row % 10 ? DOWN : UP);
		}
	}

	/** 兵器 from the city screen: the buyer's row, the shop's category and row, bought; on the report. */
	static void buy(int buyer, int kind, int row) throws Exception {
		// Column 4, row 1 of the city menu is 兵器.
		menu(4, 1);
		screen(7);
		listPick(true, buyer);
		screen(17);
		keys(RIGHT, kind);
		keys(DOWN, row);
		key(FIRE);
		key(FIRE);
		screen(10);
	}
}
