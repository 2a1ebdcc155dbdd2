/*
 * MIDlet that, on first start, builds the canvas and game thread, links them, shows the canvas and
 * starts the thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Sango extends MIDlet {
	
	public void startApp() {
		// Skipped once a screen is shown, so a resume after pause does not rebuild the game.
		if(Display.getDisplay(this).getCurrent() == null) {
			final BattleCanvas canvas = new BattleCanvas(this);
			final GameThread thread = new GameThread();
			thread.setListener(canvas);
			canvas.loadData(thread);
			canvas.setScreen((byte)0);
			Display.getDisplay(this).setCurrent(canvas);
			// Started last, after data loading and display setup.
			thread.start();
		}
	}
	public final void quit() {
		destroyApp(false);
		notifyDestroyed();
	}
	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {}
}
