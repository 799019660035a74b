/*
 * Acts as the MIDlet entry point: the first startApp builds and shows the GameCanvas in its intro
 * state, later startApp calls resume it, pauseApp forwards to onPause, and quit drops the canvas
 * before destroying.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Alphaman extends MIDlet {
	protected GameCanvas game;

	public Alphaman() {
	}

	public void startApp() {
		if (game == null) {
			game = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(game);
			game.setState(GameCanvas.STATE_INTRO);
			game.repaint();
		} else {
			game.resumeGame();
		}
	}

	public void pauseApp() {
		game.onPause();
	}

	public void destroyApp(boolean unconditional) {
		if (game != null) {
			game.requestExit();
		}
	}

	public void quit() {
		game = null;
		System.gc();
		notifyDestroyed();
	}
}
