/*
 * Application entry point: the first start builds a GameCanvas and starts its thread, and later
 * starts show the stored canvas again. Pause is forwarded to that canvas. display and canvas are
 * set only by initDisplay, so showCanvas needs it called first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class smrMIDlet extends MIDlet {

	public static int startCount = 0;
	public Display display;
	public GameCanvas canvas;

	public void startApp() throws MIDletStateChangeException {
		// startCount is static, so only the first start in the process builds a canvas.
		if (startCount == 0) {
			GameCanvas gc = new GameCanvas(this, 0);
			gc.startThread();
			startCount++;
		} else {
			showCanvas();
		}
	}

	public void pauseApp() {
		if (canvas != null) canvas.pause();
	}

	public void destroyApp(boolean flag) throws MIDletStateChangeException {}

	public final void quit() {
		try {
			destroyApp(false);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
		notifyDestroyed();
	}

	public void initDisplay() {
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
	}

	public void showCanvas() throws MIDletStateChangeException {
		display.setCurrent(canvas);
	}

	public void reinit() {
		initDisplay();
	}

	public void resume() {
		try {
			showCanvas();
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
	}
}
