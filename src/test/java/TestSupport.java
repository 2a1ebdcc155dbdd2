import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once per JVM in the headless emulator and gives the tests its canvas and thread.
 */
public final class TestSupport {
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
	static int pixel(int x, int y) {
		Image image = Image.createImage(240, 320);
		canvas.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
