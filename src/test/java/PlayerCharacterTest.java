import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The player's rules on small maps, run as updatePlaying and paintPlaying do. */
@RunWith(Emulator.class)
public class PlayerCharacterTest {
	// keyState masks of the right, left and up keys
	static final int R = 8192, L = 32768, U = 4096;
	static PlayerCharacter p;

	/** A map of rows ('.' is 0, 'e' 14, a digit itself) and a player facing right on the floor row. */
	private static void map(int col, int row, String... rows) throws Exception {
		Play.start();
		Stage.mapHeight = (byte) rows.length;
		Stage.mapWidth = (byte) rows[0].length();
		Stage.mapTiles = new byte[rows.length][rows[0].length()];
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length(); c++) {
				char ch = rows[r].charAt(c);
				Stage.mapTiles[r][c] = (byte) (ch == '.' ? 0 : ch == 'e' ? 14 : ch - '0');
			}
		}
		Stage.itemPos = new int[0][];
		Stage.npcs = new Npc[0];
		GameScreen.roundScore = 0;
		GameScreen.keyState = 0;
		p = GameScreen.player = PlayerCharacter.create(col, row - 1, 3, 0);
		tick(0);
	}

	/** One play frame with the keys held. */
	private static void tick(int keys) {
		GameScreen.keyState = keys;
		Play.game.pollKeys();
		int x = p.xPos, y = p.yPos;
		p.update();
		p.blocked = false;
		p.updateCell(x, y);
		p.paint(Play.g);
	}

	private static int walk(int keys, int n) {
		int x = p.xPos;
		for (int i = 0; i < n; i++) {
			tick(keys);
		}
		return p.xPos - x;
	}

	static final String[] FLAT = { "..........................", "..........................", "11111111111111111111111111" };

	@Test
	public void walkingBrakesByHowLongTheKeyWasHeld() throws Exception {
		// walkTicks (held frames - 1) up to 1 stops at once, up to 4 brakes 2, more 1 per frame
		int[] held = { 2, 3, 5, 6 };
		int[] slide = { 6, 12, 12, 21 };
		for (int i = 0; i < 4; i++) {
			map(1, 2, FLAT);
			assertEquals(6 * held[i], walk(R, held[i]));
			assertEquals(slide[i], walk(0, 10));
			assertEquals(0, p.stateCode);
		}
		// the map edges stop the player half a tile in
		assertEquals(-18, walk(L, 3));
		walk(L, 20);
		assertEquals(11, p.xPos);
		walk(R, 100);
		assertEquals(26 * 22 - 11, p.xPos);
	}

	/** A jump from the ground, the jump key held only on the first frame or all along; returns the top. */
	private static int jump(int keys) {
		int top = p.yPos;
		tick(U);
		tick(keys);
		assertEquals(2, p.stateCode);
		assertEquals(16, p.speedY);
		for (int i = 0; i < 20; i++) {
			tick(keys);
			top = Math.min(top, p.yPos);
		}
		assertEquals(0, p.stateCode);
		return top;
	}

	@Test
	public void jumpTakesOffAt16AndHoldingBoostsIt() throws Exception {
		map(3, 6, "......", "......", "......", "......", "......", "......", "111111");
		// rises 16+11+6+1; held, the first frame adds 12: 16+23+18+13+8+3
		assertEquals(132 - 34, jump(0));
		assertEquals(132 - 81, jump(U));
		assertEquals(132, p.yPos);
	}

	@Test
	public void aCeilingStopsTheJumpThenThePlayerFallsBack() throws Exception {
		// row 1 is met on the first rising frame (rows scanned), row 0 on the sixth of a held jump
		String[] low = { "......", "...1..", "......", "......", "111111" };
		String[] high = { "...1..", "......", "......", "......", "......", "......", "111111" };
		for (int c = 1; c >= 0; c--) {
			map(3, 6 - 2 * c, c == 1 ? low : high);
			for (int i = 0; i < 10 && p.stateCode != 5 && p.stateCode != 3; i++) {
				tick(U);
			}
			// the head (30 high) stops at the bottom of the ceiling row, and the fall begins
			assertEquals(22 * c + 22 + 30, p.yPos);
			if (p.stateCode == 5) {
				tick(U);
			}
			assertEquals(3, p.stateCode);
			assertEquals(0, p.speedY);
			walk(0, 8);
			assertEquals(0, p.stateCode);
			assertEquals(22 * (6 - 2 * c), p.yPos);
		}
	}

	@Test
	public void aFallOf8RowsCostsAHitPointAndStartsTheFlash() throws Exception {
		String[] rows = { "......", "......", "......", "......", "......", "......", "......", "......", "......",
				"......", ".1....", "1.1111" };
		map(1, 3, rows);
		walk(0, 14);
		assertEquals(220, p.yPos);
		assertEquals(5, p.hitPoints);
		assertFalse(p.flashing);
		for (int dir = 3; dir >= 2; dir--) {
			map(4, 3, rows);
			p = GameScreen.player = PlayerCharacter.create(4, 2, dir, 0);
			walk(0, 14);
			assertEquals(0, p.stateCode);
			assertEquals(242, p.yPos);
			assertEquals(4, p.hitPoints);
			assertTrue(p.flashing);
			assertEquals(10, GameScreen.hitPointSlots[4]);
		}
	}

	/** The pixels moved in each of n frames. */
	private static String steps(int keys, int n) {
		String s = "";
		for (int i = 0; i < n; i++) {
			s += " " + walk(keys, 1);
		}
		return s.trim();
	}

	@Test
	public void floorTiles9And14() throws Exception {
		// tile 9 pushes 2 in the direction it was entered and stops the braking on it
		String[] nine = { "..............", "11119999111ee1" };
		map(1, 1, nine);
		assertEquals("6 6 6 6 6 6 6 6 6 8 8", steps(R, 11));
		assertEquals("8 8 8 8 8 8 8 8 8 8 7 6 5 4", steps(0, 14));
		map(1, 1, nine);
		steps(R, 11);
		assertEquals("-4 -4 -4", steps(L, 3));
		// tile 14 slows by two thirds of the speed; not while flashing
		String[] fourteen = { "..........", "1ee1111111" };
		map(0, 1, fourteen);
		assertEquals("6 2 5 3 4 4", steps(R, 6));
		map(0, 1, fourteen);
		p.startFlash();
		assertEquals("6 6 6 6 6 6", steps(R, 6));
	}

	@Test
	public void eachNewHigherRowScores10() throws Exception {
		map(2, 6, "............", "............", "............", "............", "............", "....11111111",
				"111111111111");
		walk(R | U, 16);
		walk(0, 5);
		assertEquals(110, p.yPos);
		assertEquals(10, GameScreen.roundScore);
		// down and up again to the same row
		walk(L, 20);
		walk(0, 5);
		assertEquals(132, p.yPos);
		walk(R | U, 16);
		walk(0, 5);
		assertEquals(110, p.yPos);
		assertEquals(10, GameScreen.roundScore);
	}

	@Test
	public void itemsScore20And10AndTheGoalEndsTheStage() throws Exception {
		map(1, 1, "............", "111111111111");
		Stage.itemPos = new int[][] { { 0, 4 * 22 + 2, 22 - 18 }, { 1, 6 * 22 + 4, 22 - 14 }, { 2, 9 * 22, 22 - 34 } };
		GameScreen.stageIndex = 0;
		GameScreen.screenState = 2;
		walk(R, 10);
		assertEquals(20, GameScreen.roundScore);
		assertEquals(-1, Stage.itemPos[0][0]);
		walk(R, 8);
		assertEquals(30, GameScreen.roundScore);
		assertEquals(-1, Stage.itemPos[1][0]);
		assertEquals(2, GameScreen.screenState);
		walk(R, 12);
		assertEquals(19, GameScreen.screenState);
	}
}
