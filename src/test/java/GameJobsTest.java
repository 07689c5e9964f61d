import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class GameJobsTest {
	static final int BLUE = 0x5a5ac8; // image 23: volume bars and page arrows

	@Before
	public void start() throws Exception {
		Play.start();
		Play.game.clearKeys(); // none left held by a test that failed
	}

	private static void choose(int entry) {
		GameScreen.setScreenState(3);
		GameScreen.menuCursor = entry;
		Play.key(Play.FIRE);
	}

	/** Walks right into the goal, then waits for the result's keys. */
	private static void finishStage() throws Exception {
		Play.game.keyPressed(Play.RIGHT);
		assertTrue(Play.until(Play.stageIs(19), 60));
		Play.game.keyReleased(Play.RIGHT);
		assertTrue(Play.until(new Callable<Boolean>() {
			public Boolean call() {
				return GameScreen.screenPhase == 3;
			}
		}, 150));
	}

	@Test
	public void nineFreezesPlayAndPansTheCamera() throws Exception {
		Play.playStage(1);
		PlayerCharacter p = GameScreen.player;
		Npc npc = Stage.npcs[0];
		int x = p.xPos, npcX = npc.xPos;
		Play.key('9');
		Play.hold(Play.RIGHT, 6);
		assertEquals(24, GameScreen.camera.x); // the map's right edge
		assertEquals(x, p.xPos);
		assertEquals(npcX, npc.xPos);
		Play.hold(Play.LEFT, 6);
		assertEquals(0, GameScreen.camera.x);
		Play.hold(Play.UP, 6);
		assertEquals(p.yPos - 320, GameScreen.camera.y); // the player stays in view
		Play.hold(Play.DOWN, 6);
		assertEquals(32, GameScreen.camera.y);
		Play.key('9');
		assertEquals(1, GameScreen.camera.x);
		Play.hold(Play.RIGHT, 3);
		assertTrue(p.xPos > x);
	}

	@Test
	public void panningLeftFromTheMapsRightEdgeStaysOnTheMap() throws Exception {
		Play.playStage(0);
		Play.hold(Play.RIGHT, 70); // to the right edge of stage 1, 14 columns wide
		assertEquals(14 * 22 - 11, GameScreen.player.xPos);
		Play.key('9');
		Play.hold(Play.LEFT, 2);
		assertTrue(GameScreen.camera.x <= 14 * 22 - 240);
	}

	@Test
	public void continueRestoresTheSavedGameAlsoAfterARestart() throws Exception {
		GameScreen.lives = 3;
		Play.playStage(3);
		finishStage();
		Play.key(Play.SOFT_RIGHT);
		int total = GameScreen.totalScore;
		for (int restart = 0; restart < 2; restart++) {
			GameScreen.stageIndex = 0;
			GameScreen.totalScore = 0;
			GameScreen.lives = 5;
			if (restart == 1) {
				GameScreen.hasRecordStore = false;
				GameScreen.setScreenState(15);
				Play.until(Play.stageIs(2), 60);
				Play.key('7');
				assertEquals(1, GameScreen.menuCursor);
			}
			choose(1);
			assertEquals(17, GameScreen.screenState);
			assertEquals(4, GameScreen.stageIndex);
			assertEquals(total, GameScreen.totalScore);
			assertEquals(4, GameScreen.lives);
		}
		// a completed game saved at index 13 starts fresh
		GameScreen.stageIndex = 13;
		GameScreen.saveOrLoadRecord(true, GameScreen.recordSlot);
		choose(1);
		assertEquals(0, GameScreen.stageIndex);
		assertEquals(0, GameScreen.totalScore);
		assertEquals(5, GameScreen.lives);
	}

	@Test
	public void lastStageEndsInNameEntryAndASavedTable() throws Exception {
		GameScreen.setScreenState(3); // the title, where every game starts
		GameScreen.initHighScores();
		GameScreen.totalScore = 25000;
		Play.playStage(9);
		finishStage();
		assertEquals(13, GameScreen.stageIndex);
		Play.key(Play.FIRE);
		assertEquals(20, GameScreen.screenState);
		assertEquals(1, GameScreen.newScoreIndex);
		int header = Play.pixel(15, 65);
		// A; down to J, kept; down to S, right to the delete cell, deleting J; left to Z; up to Q
		int[] keys = { Play.FIRE, Play.DOWN, Play.FIRE, Play.DOWN, Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.RIGHT,
				Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.FIRE, Play.LEFT, Play.FIRE, Play.UP,
				Play.FIRE };
		for (int i = 0; i < keys.length; i++) {
			Play.key(keys[i]);
		}
		assertEquals("AZQ", GameScreen.nameBuffer.toString());
		int total = GameScreen.totalScore;
		Play.key(Play.SOFT_RIGHT);
		assertEquals(0xe6e6e6, Play.pixel(8, 188)); // the rank marker on row 1
		Play.key(Play.SOFT_RIGHT);
		assertEquals(3, GameScreen.screenState);
		GameScreen.highScoreNames = null;
		GameScreen.saveOrLoadRecord(false, GameScreen.recordSlot);
		assertEquals("AZQ", GameScreen.highScoreNames[1]);
		assertEquals(total, GameScreen.highScores[1]);
		assertEquals(0, GameScreen.stageIndex);
		// the screen header (image 30) under the title, as on the help and music screens
		assertEquals(0x5078c8, header);
	}

	@Test
	public void musicSettingsSwitchAndSetTheVolume() throws Exception {
		choose(2);
		assertEquals(6, GameScreen.screenState);
		Play.key(Play.UP);
		assertTrue(GameScreen.musicOn);
		Play.key(Play.DOWN);
		assertFalse(GameScreen.musicOn);
		for (int i = 0; i < 5; i++) {
			Play.key(Play.LEFT);
		}
		assertEquals(0, GameScreen.musicVolume);
		assertEquals(0, Play.pixel(70, 194));
		for (int i = 0; i < 6; i++) {
			Play.key(Play.RIGHT);
		}
		assertEquals(100, GameScreen.musicVolume);
		assertEquals(BLUE, Play.pixel(160, 194)); // the fifth bar
		Play.key(Play.SOFT_RIGHT);
		assertEquals(3, GameScreen.screenState);
		Play.playStage(1);
		Play.key(Play.SOFT_LEFT);
		Play.key(Play.DOWN);
		Play.key(Play.FIRE);
		assertEquals(6, GameScreen.screenState);
		Play.key(Play.SOFT_RIGHT);
		assertEquals(9, GameScreen.screenState);
	}

	private static void assertTrack(int track, int loops) {
		Play.frame();
		assertEquals(track, GameScreen.currentTrack);
		assertEquals(400, GameScreen.players[track].getState());
		assertEquals(loops, GameScreen.loopCount);
	}

	@Test
	public void eachScreenPlaysItsTrack() throws Exception {
		GameScreen.setScreenState(3);
		GameScreen.musicOn = true; // as the music menu's up key sets it
		GameScreen.musicState = 1;
		assertTrack(0, -1);
		Play.playStage(1);
		assertTrack(3, -1);
		Play.playStage(6);
		assertTrack(1, -1);
		Play.playStage(11);
		assertTrack(0, -1);
		Play.game.hideNotify();
		assertEquals(300, GameScreen.players[0].getState());
		Play.frame();
		Play.key(Play.SOFT_RIGHT);
		assertTrack(0, -1);
		// the continue screen, as losing a life opens it, plays track 2 once
		GameScreen.setScreenState(18);
		assertTrack(2, 0);
		GameScreen.musicOn = false;
	}

	@Test
	public void helpTurnsPagesWithArrowsAndReturns() throws Exception {
		choose(4);
		assertEquals(4, GameScreen.screenState);
		int pages = GameScreen.getPageCount();
		assertTrue(pages > 1);
		assertEquals(1, GameScreen.helpPage);
		assertEquals(BLUE, Play.pixel(120, 312)); // down arrow
		assertEquals(0, Play.pixel(120, 133)); // no up arrow
		for (int i = 0; i < pages; i++) {
			Play.key(i % 2 == 0 ? Play.DOWN : Play.RIGHT);
		}
		assertEquals(pages, GameScreen.helpPage);
		assertEquals(0, Play.pixel(120, 312));
		assertEquals(BLUE, Play.pixel(120, 133));
		Play.key(Play.UP);
		Play.key(Play.LEFT);
		assertEquals(Math.max(1, pages - 2), GameScreen.helpPage);
		Play.key(Play.SOFT_RIGHT);
		assertEquals(3, GameScreen.screenState);
	}

	/** Records the URLs the MIDlet asks the platform to open; the rest goes on to the emulator. */
	static void watchPlatform(final String[] url) throws Exception {
		// the MIDlet's MIDletBridge, not the copy this class loader made
		Class<?> bridge = MIDlet.class.getClassLoader().loadClass("org.microemu.MIDletBridge");
		Method get = bridge.getMethod("getMicroEmulator");
		final Object real = get.invoke(null);
		Class<?> type = get.getReturnType();
		bridge.getMethod("setMicroEmulator", type).invoke(null, Proxy.newProxyInstance(type.getClassLoader(),
				new Class[] { type }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("platformRequest")) {
							url[0] = (String) args[0];
							return Boolean.FALSE;
						}
						return m.invoke(real, args);
					}
				}));
	}

	@Test
	public void homePageEntryAsksThePlatformToOpenThePortal() throws Exception {
		String[] url = new String[1];
		watchPlatform(url);
		choose(3);
		assertEquals("http://portal.example/go/game", url[0]);
		assertEquals(3, GameScreen.screenState);
	}
}
