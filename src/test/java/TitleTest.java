/*
 * Drives the title menu with no record saved. The cursor wraps and moves with arrow and number
 * keys, and each choose key opens an entry. A new game resets lives and score, then slides the
 * stage banner in.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class TitleTest {
	/** The title with no saved record: the cursor on entry 0. */
	private static void title() throws Exception {
		Play.start();
		Play.clearRecords();
		GameScreen.setScreenState(3);
		assertEquals(0, GameScreen.menuCursor);
	}

	@Test
	public void cursorWrapsAndEachChooseKeyOpensItsEntry() throws Exception {
		title();
		Play.key(Play.UP);
		assertEquals(5, GameScreen.menuCursor);
		Play.key(Play.DOWN);
		Play.key(Play.DOWN);
		// From 5, two DOWNs and the '8' key end on entry 2, which '5' then opens as state 6.
		Play.key('8');
		assertEquals(2, GameScreen.menuCursor);
		Play.key('5');
		assertEquals(6, GameScreen.screenState);
		Play.key(Play.SOFT_RIGHT);
		assertEquals(3, GameScreen.screenState);
		Play.key(Play.UP);
		Play.key(Play.UP);
		// After two UPs from entry 2, the left soft key opens state 4 rather than the load that
		// FIRE starts on entry 0.
		Play.key(Play.SOFT_LEFT);
		assertEquals(4, GameScreen.screenState);
		Play.key(Play.SOFT_RIGHT);
		Play.key(Play.UP);
		Play.key(Play.FIRE);
		assertEquals(12, GameScreen.screenState);
	}

	@Test
	public void newGameLoadsStageOneSkipsTheOpeningAndSlidesTheBannerIn() throws Exception {
		title();
		GameScreen.lives = 1;
		GameScreen.totalScore = 99;
		Play.key(Play.FIRE);
		assertEquals(17, GameScreen.screenState);
		// the loading bar
		assertEquals(0xc8c828, Play.pixel(45, 260));
		assertTrue(Play.until(Play.stageIs(7), 60));
		assertEquals(0, GameScreen.stageIndex);
		assertEquals(5, GameScreen.lives);
		assertEquals(0, GameScreen.totalScore);
		assertEquals(14, Stage.mapWidth);
		Play.key(Play.SOFT_RIGHT);
		assertEquals(8, GameScreen.screenState);
		int y = GameScreen.bannerY;
		Play.frames(10);
		assertTrue(GameScreen.bannerY > y);
		assertEquals(0, GameScreen.bannerPhase);
		Play.frames(20);
		assertEquals(2, GameScreen.bannerPhase);
		// This is column 1's centre: 22 + 11.
		assertEquals(33, GameScreen.player.xPos);
	}
}
