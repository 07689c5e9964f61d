/*
 * Checks the game's rules inside the emulator: key codes and masks, the high-score table, the
 * saved record, the help-text layout, the stage result and the music state machine. Each test
 * calls Play.start and then sets the static GameScreen fields it relies on, because those fields
 * are shared between tests. The record and music tests put the shared state back in finally
 * blocks, so a failing assert leaves nothing behind for the next test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class GameRulesTest {
	@Test
	public void keyCodesMapToMasksAndAPressLastsOneFrame() throws Exception {
		GameScreen game = Play.start();
		// Codes and expected masks line up by index; FIRE's mask 262176 is the two bits 262144 and
		// 32, tested separately below.
		int[] codes = { -1, -2, -3, -4, -5, -6, -7, 11, '*', '#' };
		int[] masks = { 4096, 16384, 32768, 8192, 262176, 65536, 131072, 524288, 1024, 2048 };
		for (int i = 0; i < 20; i++) {
			// For i of 10 and up the code is a digit: i = 13 gives '3', which must set mask 1 << 3
			// = 8.
			int code = i < 10 ? codes[i] : '0' + i - 10;
			game.clearKeys();
			game.keyPressed(code);
			assertEquals("code " + code, i < 10 ? masks[i] : 1 << i - 10, GameScreen.keyState);
			// the other sign releases the same key
			game.keyReleased(-code);
			assertEquals(0, GameScreen.keyState);
		}
		game.pollKeys();
		// After this baseline, keys are held at the polls on the next three pollKeys lines but
		// one, and none are held at the first and last, hence counter + 3 at the end.
		int counter = GameScreen.heldFrames;
		game.pollKeys();
		game.keyPressed(Play.FIRE);
		game.pollKeys();
		assertTrue(GameScreen.isKeyDown(32) && GameScreen.isKeyHeld(262144));
		game.keyPressed('4');
		game.pollKeys();
		// FIRE was pressed a frame earlier, so its bits are only held now; only '4', bit 16,
		// counts as down in this frame.
		assertFalse(GameScreen.isKeyDown(262176));
		assertTrue(GameScreen.isKeyDown(16) && GameScreen.isKeyHeld(262176));
		game.keyReleased(Play.FIRE);
		game.pollKeys();
		// a release is no press
		assertEquals(0, GameScreen.keyPressedNow);
		// Releasing FIRE leaves '4' held.
		assertTrue(GameScreen.isKeyHeld(16) && !GameScreen.isKeyHeld(262176));
		game.keyReleased('4');
		game.pollKeys();
		assertFalse(GameScreen.isKeyHeld(16));
		// the counter runs only while a key is held
		assertEquals(counter + 3, GameScreen.heldFrames);
	}

	@Test
	public void aTieRanksAboveTheOldScoreAndLowerEntriesShift() throws Exception {
		GameScreen game = Play.start();
		// Each insert moves the rows from its own row down by one: SHOWBU goes from row 0 to row
		// 1, JUST from row 1 to row 3, and each returned row has an empty name.
		GameScreen.initHighScores();
		GameScreen.totalScore = 30000;
		assertEquals(1, game.insertHighScore());
		GameScreen.totalScore = 50000;
		assertEquals(0, game.insertHighScore());
		assertArrayEquals(new int[] { 40000, 40000, 30000, 30000 }, GameScreen.highScores);
		assertArrayEquals(new String[] { "", "SHOWBU", "", "JUST" }, GameScreen.highScoreNames);
		GameScreen.totalScore = 29999;
		// 29999 is below every row, so nothing is inserted and the last row keeps JUST.
		assertEquals(-1, game.insertHighScore());
		assertEquals(30000, GameScreen.highScores[3]);
		assertEquals("JUST", GameScreen.highScoreNames[3]);
	}

	@Test
	public void theRecordKeepsProgressAndTheTable() throws Exception {
		Play.start();
		// The record store outlives a test, so it is emptied both before and after the test.
		Play.clearRecords();
		try {
			// Zeroing the scores lets the 40000 check show that hasRecord filled in the default
			// table.
			GameScreen.highScores = new int[4];
			assertFalse(GameScreen.hasRecord());
			// an empty store brings back the default table
			assertEquals(40000, GameScreen.highScores[0]);
			setProgress(6, 12345, 2, 7);
			GameScreen.highScores[3] = 77;
			GameScreen.highScoreNames[3] = "ZED";
			// Progress and table go into one record; zeroing both and loading back shows that the
			// load restores every field.
			GameScreen.saveOrLoadRecord(true, GameScreen.recordSlot);
			assertTrue(GameScreen.hasRecord());
			setProgress(0, 0, 0, 0);
			GameScreen.initHighScores();
			GameScreen.saveOrLoadRecord(false, GameScreen.recordSlot);
			assertArrayEquals(new int[] { 6, 12345, 2, 7 }, new int[] { GameScreen.stageIndex, GameScreen.totalScore,
					GameScreen.highestRow, GameScreen.lives });
			assertEquals(77, GameScreen.highScores[3]);
			assertEquals("ZED", GameScreen.highScoreNames[3]);
			assertEquals("SHOWBU", GameScreen.highScoreNames[0]);
			// a later save replaces the record
			GameScreen.stageIndex = 8;
			GameScreen.saveOrLoadRecord(true, GameScreen.recordSlot);
			GameScreen.stageIndex = 0;
			GameScreen.saveOrLoadRecord(false, GameScreen.recordSlot);
			assertEquals(8, GameScreen.stageIndex);
		} finally {
			Play.clearRecords();
		}
	}

	private static void setProgress(int stageIndex, int total, int highestRow, int lives) {
		GameScreen.stageIndex = stageIndex;
		GameScreen.totalScore = total;
		GameScreen.highestRow = highestRow;
		GameScreen.lives = lives;
	}

	@Test
	public void helpTextBreaksLinesAndPages() throws Exception {
		Play.start();
		Font font = Shared.font;
		int fh = font.getHeight();
		GameScreen.loadText(GameScreen.helpTextPath, 0, null);
		// pages of five lines; the \p after the fourth line ends the first page early
		GameScreen.layoutText(font, 1, 1000, fh + 5 * (fh + 3));
		assertEquals(3, GameScreen.getPageCount());
		assertTrue(page(1).startsWith("【游戏目标】@0|操作小精灵"));
		assertTrue(page(1).endsWith("停下。@" + 3 * (fh + 3) + "|"));
		assertTrue(page(2).startsWith("上方向键、确定键或数字键2、5：跳跃，按住可以跳得更高。@0|右软键"));
		assertTrue(page(2).endsWith("【注意事项】@" + 4 * (fh + 3) + "|"));
		assertTrue(page(3).startsWith("碰到敌人") && page(3).endsWith("减速。@0|"));
		// With room for 1000 pixels, only the page break splits the text, which leaves two pages.
		GameScreen.layoutText(font, 1, 1000, 1000);
		assertEquals(2, GameScreen.getPageCount());
		assertTrue(page(2).startsWith("上方向键"));
		// narrow lines, each as wide as this font lets it be; the comma that would start a line
		// joins the line before it
		String line = "操作小精灵一路向上攀登";
		// One pixel plus the width of each character fits exactly this eleven-character line.
		int width = 1;
		for (int i = 0; i < line.length(); i++) {
			width += font.charWidth(line.charAt(i));
		}
		GameScreen.layoutText(font, 1, width, 1000);
		assertTrue(page(1).startsWith("【游戏目标】@0|" + line + "，@" + (fh + 3) + "|收集"));
	}

	@Test
	public void stageResultPaysBonusesAddsALifeAndFollowsThePlayOrder() throws Exception {
		Play.start();
		Shared.loadStage(3);
		GameScreen.player.hitPoints = 3;
		// The stage play order: after stage order[i], the stage index must be order[i + 1].
		int[] order = { 0, 1, 2, 3, 4, 10, 5, 6, 7, 11, 8, 12, 9, 13 };
		for (int i = 0; i < 13; i++) {
			int s = order[i];
			// Four lives grow to five after a stage; nine stay nine.
			setProgress(s, 1000, 1, i % 2 == 0 ? 4 : 9);
			GameScreen.playTime = 500;
			GameScreen.roundScore = 100;
			GameScreen.setScreenState(19);
			// time bonus (s + 2) * 500 less the frames played, (s + 1) * 50 a hit point
			int round = s < 10 ? 100 + (s + 2) * 500 - 500 + 3 * (s + 1) * 50 : 100;
			assertEquals(order[i + 1], GameScreen.stageIndex);
			assertEquals(round, GameScreen.roundScore);
			assertEquals(1000 + round, GameScreen.totalScore);
			assertEquals(i % 2 == 0 ? 5 : 9, GameScreen.lives);
			assertEquals(0, GameScreen.highestRow);
		}
		GameScreen.stageIndex = 0;
		GameScreen.playTime = 5000;
		GameScreen.roundScore = 0;
		GameScreen.setScreenState(19);
		// 5000 frames exceed the (0 + 2) * 500 = 1000 limit, so the time bonus is 0, and the three
		// hit points pay 3 * 50 = 150.
		assertEquals(0, GameScreen.timeBonus);
		assertEquals(150, GameScreen.roundScore);
	}

	@Test
	public void musicFollowsTheScreenPausesAndIsReleased() throws Exception {
		GameScreen game = Play.start();
		GameScreen.musicOn = false;
		GameScreen.musicState = 0;
		int[] states = { 11, 18, 7, 3, 19, 8, 8, 8, 8 };
		int[] stages = { 0, 0, 0, 0, 0, 4, 5, 9, 10 };
		// The expected track for each screen state and stage; the first two cases, states 11 and
		// 18, play once (loopCount 1), and the rest loop (-1).
		int[] tracks = { 2, 2, 1, 0, 0, 3, 1, 1, 0 };
		for (int i = 0; i < states.length; i++) {
			GameScreen.stageIndex = stages[i];
			GameScreen.loopCount = 5;
			GameScreen.updateMusicStateFor(states[i]);
			assertEquals(tracks[i], GameScreen.musicIndex);
			assertEquals(i < 2 ? 1 : -1, GameScreen.loopCount);
		}
		assertEquals(0, GameScreen.musicState);
		try {
			GameScreen.musicOn = true;
			GameScreen.updateMusicStateFor(18);
			assertEquals(1, GameScreen.musicState);
			game.updateMusic();
			assertEquals(2, GameScreen.currentTrack);
			// Starting track 2 uses up its single play, so loopCount drops to 0 and a stopped
			// player stays stopped (300 is PREFETCHED, 400 STARTED).
			assertEquals(0, GameScreen.loopCount);
			// played once: not started again
			GameScreen.players[2].stop();
			game.updateMusic();
			assertEquals(300, GameScreen.players[2].getState());
			GameScreen.updateMusicStateFor(3);
			game.updateMusic();
			assertEquals(0, GameScreen.currentTrack);
			assertEquals(400, GameScreen.players[0].getState());
			// hidden: stopped, and the pause screen holds state 3 until right soft resumes
			GameScreen.screenState = 2;
			game.hideNotify();
			assertEquals(300, GameScreen.players[0].getState());
			Play.frame();
			assertEquals(3, GameScreen.musicState);
			game.keyPressed(Play.SOFT_RIGHT);
			Play.frame();
			game.keyReleased(Play.SOFT_RIGHT);
			assertEquals(1, GameScreen.musicState);
			assertEquals(400, GameScreen.players[0].getState());
			// music off: stopped, then idle
			GameScreen.musicOn = false;
			// State 4 with music off stops the track and goes idle; state 5 releases the players
			// and resets loopCount.
			GameScreen.musicState = 4;
			game.updateMusic();
			assertEquals(0, GameScreen.musicState);
			assertEquals(300, GameScreen.players[0].getState());
			GameScreen.musicState = 5;
			game.updateMusic();
			assertNull(GameScreen.players);
			assertEquals(0, GameScreen.loopCount);
			// A further update with no players must not throw.
			game.updateMusic();
		} finally {
			// Rebuilds the players and leaves music off, so later tests start from the same state.
			game.releaseMusic();
			game.initMusic(-1);
			GameScreen.musicOn = false;
			GameScreen.musicState = 4;
		}
	}

	/**
	 * Draws page i into a Graphics stub that records each text run as text@y|, so the asserts
	 * compare text and line offsets rather than pixels.
	 */
	private static String page(int i) {
		final StringBuffer out = new StringBuffer();
		GameScreen.drawTextPage(new Graphics() {
			public void setFont(Font font) {
			}

			public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
				out.append(new String(data, offset, length)).append('@').append(y).append('|');
			}
		}, i, 0, 0);
		return out.toString();
	}
}
