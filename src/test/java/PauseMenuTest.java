/*
 * Pauses and resumes a stage in play, then walks the in-game menu, pressing keys through Play with
 * the frame thread held, so each key press runs two frames. After each test the record store is
 * deleted, because confirming the return to the title saves.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class PauseMenuTest {
	@After
	public void clearRecords() {
		Play.clearRecords();
	}

	@Test
	public void pauseResumeAndTheInGameMenu() throws Exception {
		Play.start();
		Play.playStage(1);
		Play.key(Play.SOFT_RIGHT);
		assertTrue(Play.game.pausedByUser);
		int t = GameScreen.playTime;
		Play.frames(5);
		assertEquals(t, GameScreen.playTime);
		Play.key(Play.SOFT_RIGHT);
		assertFalse(Play.game.pausedByUser);
		assertTrue(GameScreen.playTime > t);
		// hideNotify pauses the game the same way the soft key does, and the right soft key then
		// resumes it.
		Play.game.hideNotify();
		assertTrue(Play.game.pausedByUser);
		Play.key(Play.SOFT_RIGHT);
		assertFalse(Play.game.pausedByUser);
		// the menu: resume keeps the play as it was
		Play.key(Play.SOFT_LEFT);
		assertEquals(9, GameScreen.screenState);
		Play.key(Play.FIRE);
		assertEquals(8, GameScreen.screenState);
		// Resume leaves state 8 with bannerPhase still 2, the value newGame waits for before play
		// starts.
		assertEquals(2, GameScreen.bannerPhase);
		// music and help return to the menu
		Play.key(Play.SOFT_LEFT);
		Play.key(Play.DOWN);
		Play.key(Play.FIRE);
		assertEquals(6, GameScreen.screenState);
		Play.key(Play.SOFT_RIGHT);
		Play.key(Play.DOWN);
		Play.key(Play.DOWN);
		Play.key(Play.FIRE);
		assertEquals(4, GameScreen.screenState);
		Play.key(Play.SOFT_RIGHT);
		assertEquals(9, GameScreen.screenState);
		// back to title: no stays, yes saves and shows the title
		Play.key(Play.UP);
		Play.key(Play.FIRE);
		assertTrue(Play.game.confirmReturn);
		Play.key(Play.SOFT_RIGHT);
		assertEquals(9, GameScreen.screenState);
		Play.key(Play.FIRE);
		Play.key(Play.FIRE);
		assertEquals(3, GameScreen.screenState);
		// Back on the title, the cursor starts at entry 1, not the 0 that TitleTest sees when no
		// record is saved.
		assertEquals(1, GameScreen.menuCursor);
	}
}
