import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once per JVM in the headless emulator and gives the tests its canvas and thread.
 */
public final class TestSupport {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
	static Sango midlet;
	static BattleCanvas canvas;
	static GameThread thread;

	static synchronized void start() throws Exception {
		if(midlet != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		if(org.microemu.MIDletBridge.getCurrentMIDlet() == null) {
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet", "Sango"});
		}
		midlet = (Sango) org.microemu.MIDletBridge.getCurrentMIDlet();
		for(int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) {
			Thread.sleep(50);
		}
		canvas = (BattleCanvas) Display.getDisplay(midlet).getCurrent();
		thread = (GameThread) get(canvas, "gameState");
	}

	static Object get(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	static byte mode() throws Exception {
		return ((Byte) get(canvas, "mode")).byteValue();
	}

	/** Waits until the canvas shows the screen, at most five seconds. */
	static boolean waitMode(int wanted) throws Exception {
		for(int i = 0; i < 100; i++) {
			if(mode() == wanted) {
				// setScreen clears the pending key when its setup ends: let it end first
				Thread.sleep(200);
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Presses a key as the platform does and waits until the game thread has taken it. */
	static void press(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		for(int i = 0; i < 100 && canvas.getKeyState() != 0; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(150);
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
		return rgb[0] & 0xffffff;
	}

	/** A key press, returned once the game thread has taken it. */
	static void key(int code) throws Exception {
		canvas.keyPressed(code);
		for(int i = 0; i < 400 && canvas.getKeyState() != 0; i++) {
			Thread.sleep(5);
		}
		Thread.sleep(5);
	}

	/** Moves the strategic map's cursor onto the city with the arrow keys. */
	static void cursorTo(int city) throws Exception {
		byte[][] grid = (byte[][]) get(canvas, "terrainGrid");
		for(int r = 0; r < grid.length; r++) {
			for(int k = 0; k < grid[r].length; k++) {
				if(grid[r][k] == city) {
					while(((Byte) get(canvas, "count")).byteValue() != r) {
						key(((Byte) get(canvas, "count")).byteValue() < r ? DOWN : UP);
					}
					while(((Byte) get(canvas, "cursorIndex")).byteValue() != k) {
						key(((Byte) get(canvas, "cursorIndex")).byteValue() < k ? RIGHT : LEFT);
					}
					return;
				}
			}
		}
	}

	/** Runs the entry of the city screen's menu at the column and row. */
	static void menu(int column, int row) throws Exception {
		for(int i = 0; i < column; i++) {
			key(RIGHT);
		}
		key(FIRE);
		for(int i = 0; i < row; i++) {
			key(RIGHT);
		}
		key(FIRE);
	}
}
