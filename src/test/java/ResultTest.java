/*
 * Checks the result screens for a goal, a fall into the bonus hole, and lost lives. The record
 * store is deleted before and after each test, so every save shows in hasRecordStore.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class ResultTest {
	@Before
	@After
	public void clearRecords() throws Exception {
		Play.start();
		Play.clearRecords();
	}

	/** Runs frames until the state is s and the screen's step is step, at most n. */
	private static void until(int s, int step, int n) {
		// A matching state at another step keeps the frames running, and only the state is
		// asserted at the end.
		for (int i = 0; i < n && (GameScreen.screenState != s || GameScreen.screenPhase != step); i++) {
			Play.frame();
		}
		assertEquals(s, GameScreen.screenState);
	}

	/** Walks the stage's walker into the player, who has one hit point left. */
	private static void lastHit() {
		PlayerCharacter p = GameScreen.player;
		// With one hit point left, the walker on the player's spot takes the last one on its next
		// update.
		p.hitPoints = 1;
		Stage.npcs[0].xPos = p.xPos;
		Stage.npcs[0].yPos = p.yPos;
	}

	@Test
	public void goalGivesBonusesAndALifeAndFireSavesAndLoadsTheNextStage() throws Exception {
		Play.playStage(2);
		GameScreen.lives = 9;
		GameScreen.totalScore = 1000;
		Play.game.keyPressed(Play.RIGHT);
		until(19, 0, 30);
		Play.game.keyReleased(Play.RIGHT);
		assertEquals(150, GameScreen.hitPointBonus);
		assertTrue(GameScreen.timeBonus > 1950 && GameScreen.timeBonus < 2000);
		// The round score is 20 from the item on the way, plus the time bonus, plus five hit
		// points at 150 each.
		assertEquals(20 + GameScreen.timeBonus + 5 * 150, GameScreen.roundScore);
		assertEquals(1000 + GameScreen.roundScore, GameScreen.totalScore);
		assertEquals(9, GameScreen.lives);
		assertEquals(3, GameScreen.stageIndex);
		until(19, 3, 80);
		Play.key(Play.FIRE);
		until(8, 0, 60);
		assertEquals(3, GameScreen.stageIndex);
		assertTrue(GameScreen.hasRecordStore);
	}

	@Test
	public void bonusFallGoesToAResultWithNoBonusAndRightSoftSavesForTheTitle() throws Exception {
		Play.playStage(10);
		// the hole at column 1
		Play.game.keyPressed(Play.LEFT);
		until(19, 0, 60);
		Play.game.keyReleased(Play.LEFT);
		assertEquals(0, GameScreen.timeBonus + GameScreen.hitPointBonus);
		assertEquals(5, GameScreen.stageIndex);
		until(19, 3, 80);
		Play.key(Play.SOFT_RIGHT);
		assertEquals(3, GameScreen.screenState);
		assertEquals(1, GameScreen.menuCursor);
		// Zeroing stageIndex and reading the record back gives 5 again, so the save made by the
		// right soft key held it.
		GameScreen.stageIndex = 0;
		GameScreen.saveOrLoadRecord(false, 1);
		assertEquals(5, GameScreen.stageIndex);
	}

	@Test
	public void aLostLifeContinuesAtHalfScoreAndTheLastEndsTheGame() throws Exception {
		Play.playStage(2);
		GameScreen.lives = 2;
		GameScreen.roundScore = 101;
		lastHit();
		until(18, 1, 80);
		assertEquals(1, GameScreen.lives);
		Play.key(Play.FIRE);
		until(8, 0, 20);
		// Continuing halves the round score with integer division, 101 to 50, and refills the hit
		// points to 5.
		assertEquals(50, GameScreen.roundScore);
		assertEquals(5, GameScreen.player.hitPoints);
		Play.frames(20);
		lastHit();
		// With one life left, the next lost life leads to state 11, where the total score reads 0.
		until(11, 1, 80);
		assertEquals(0, GameScreen.totalScore);
		Play.key(Play.SOFT_RIGHT);
		assertEquals(3, GameScreen.screenState);
		assertTrue(GameScreen.hasRecordStore);
	}
}
