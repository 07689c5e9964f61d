import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drives the game as a person and the frame thread do: key codes as the emulator sends them,
 * and frames run one at a time (what one pass of GameScreen.run does), painting onto an
 * off-screen 240x320 image. The game's own frame thread is held once the start-up load is done.
 */
final class Play {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static final Image screen = Image.createImage(240, 320);
	static final Graphics g = screen.getGraphics();
	static GameScreen game;

	/** Waits until cond holds, for at most ms milliseconds. */
	static boolean waitFor(Callable<Boolean> cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (cond.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return cond.call();
	}

	static IntroCanvas intro() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MyMidlet.instance != null && Display.getDisplay(MyMidlet.instance).getCurrent() instanceof IntroCanvas;
			}
		}, 10000);
		return (IntroCanvas) Display.getDisplay(MyMidlet.instance).getCurrent();
	}

	/**
	 * The game past the intro (music turned off at its prompt, unless musicOn) and the start-up
	 * load, on the splash screen, with the frame thread held.
	 */
	static GameScreen start(final boolean musicOn) throws Exception {
		if (game == null) {
			final IntroCanvas intro = intro();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					intro.keyPressed(musicOn ? SOFT_LEFT : SOFT_RIGHT);
					return intro.choiceMade;
				}
			}, 10000);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return Shared.gameScreen != null && GameScreen.screenState == 2;
				}
			}, 30000);
			game = Shared.gameScreen;
			game.running = false;
			Thread.sleep(300);
		}
		return game;
	}

	static GameScreen start() throws Exception {
		return start(false);
	}

	/** One frame: the tick, the screen's update, the music and the paint. */
	static void frame() {
		Shared.tickCount++;
		game.updateFrame();
		game.updateMusic();
		game.paint(g);
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** Runs frames until cond holds, at most max of them; returns whether it held. */
	static boolean until(Callable<Boolean> cond, int max) throws Exception {
		for (int i = 0; i < max && !cond.call(); i++) {
			frame();
		}
		return cond.call();
	}

	/** Presses and releases a key, a frame each. */
	static void key(int code) {
		game.keyPressed(code);
		frame();
		game.keyReleased(code);
		frame();
	}

	/** Holds a key for n frames, then releases it. */
	static void hold(int code, int n) {
		game.keyPressed(code);
		frames(n);
		game.keyReleased(code);
	}

	static Callable<Boolean> stageIs(final int state) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return GameScreen.screenState == state;
			}
		};
	}

	/** From the splash: the title, then entry 0, through the load and the opening, into play. */
	static void newGame() throws Exception {
		start();
		key('1');
		GameScreen.menuCursor = 0;
		key(FIRE);
		until(stageIs(7), 60);
		key(SOFT_RIGHT);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return GameScreen.bannerPhase == 2;
			}
		}, 60);
	}

	/** Loads stage index i as the per-stage load does, and plays it from its banner. */
	static void playStage(int i) throws Exception {
		GameScreen.stageIndex = i;
		GameScreen.setScreenState(17);
		until(stageIs(8), 60);
		if (GameScreen.screenState == 7) {
			key(SOFT_RIGHT);
		}
		until(new Callable<Boolean>() {
			public Boolean call() {
				return GameScreen.bannerPhase == 2;
			}
		}, 60);
	}

	/** Deletes the game's record store, as on a phone that never saved. */
	static void clearRecords() {
		try {
			RecordStore.deleteRecordStore(GameScreen.recordStoreName);
		} catch (Exception e) {
		}
		GameScreen.hasRecordStore = false;
	}

	/** The colour at (x, y) of the last painted frame, as 0xRRGGBB. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
