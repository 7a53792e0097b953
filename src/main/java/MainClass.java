/*
 * MIDlet entry point: it builds the GameCanvas, loads saved settings and starts the canvas thread
 * on each start, and saves progress when paused in the menu or destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainClass extends MIDlet {
	public static MainClass instance;
	public static final int[] sizes = {20, 32, 42, 0};
	public GameCanvas canvas;
	public Display display;

	public MainClass() {
		instance = this;
		this.display = Display.getDisplay(this);
		this.canvas = new GameCanvas();
	}

	public final void startApp() {
		AppState.load();
		this.display.setCurrent(this.canvas);
		this.canvas.startThread();
		this.canvas.setFullScreenMode(true);
		if (GameState.mode != 1) {
			return;
		}
		
		if (!GameState.resumed) {
			this.canvas.startThread();
			return;
		}
		
		GameState.resumed = true;
	}

	public final void pauseApp() {
		// In menu mode, progress is saved and all three scene redraw flags are set so the menu
		// repaints fully when shown again; in race mode only the resumed flag is set.
		if (GameState.mode == 0) {
			AppState.saveProgress();
			GameCanvas.instance.scene.needsRedraw = true;
			GameCanvas.instance.scene.repaintPending = true;
			GameCanvas.instance.scene.dirty = true;
		} else if (GameState.mode == 1) {
			GameState.resumed = true;
		}

	}

	public final void destroyApp(boolean unconditional) {
		AppState.saveProgress();
	}
}
