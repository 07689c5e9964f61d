import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class PlayTest {
	/** Holds a key until the player's x passes x or n frames have run. */
	private static void walk(int code, int x, int n) {
		Play.game.keyPressed(code);
		for (int i = 0; i < n && (code == Play.LEFT ? GameScreen.player.xPos > x : GameScreen.player.xPos < x); i++) {
			Play.frame();
		}
		Play.game.keyReleased(code);
	}

	@Test
	public void walkPickUpJumpFallAndTouchTheGoal() throws Exception {
		Play.start();
		Play.playStage(0);
		PlayerCharacter p = GameScreen.player;
		walk(Play.RIGHT, 70, 10);
		assertEquals(20, GameScreen.roundScore);
		Play.frames(30);
		int x = p.xPos;
		Play.frame();
		assertEquals(x, p.xPos);
		// the HUD's lives icon
		assertEquals(0xe6e6e6, Play.pixel(5, 5));
		Play.key(Play.UP);
		Play.frames(3);
		assertTrue(p.yPos < 418);
		Play.frames(15);
		assertEquals(418, p.yPos);
		assertEquals(0, p.stateCode);
		// off the edge of platform C (row 10) down to the ground: 9 rows cost a hit point
		GameScreen.player = p = PlayerCharacter.create(3, 9, 3, 0);
		walk(Play.RIGHT, 90, 10);
		Play.frames(20);
		assertEquals(418, p.yPos);
		assertEquals(4, p.hitPoints);
		GameScreen.player = p = PlayerCharacter.create(3, 9, 3, 0);
		walk(Play.LEFT, 0, 10);
		assertEquals(19, GameScreen.screenState);
	}

	@Test
	public void npcsMoveHitAndTheExtraItemHoldsThePlayerUp() throws Exception {
		Play.start();
		Play.playStage(0);
		assertEquals(2, Stage.npcs.length);
		Npc walker = Stage.npcs[0];
		int x = walker.xPos;
		PlayerCharacter p = GameScreen.player;
		Play.frame();
		assertEquals(x + 2, walker.xPos);
		p.xPos = walker.xPos;
		Play.frames(2);
		assertEquals(4, p.hitPoints);
		assertTrue(p.flashing);
		// a step onto the extra item over the gap at column 12
		GameScreen.player = p = PlayerCharacter.create(11, 18, 3, 0);
		Play.hold(Play.RIGHT, 2);
		Play.frames(10);
		assertEquals(12, p.cellColumn);
		assertEquals(418, p.yPos);
		assertEquals(0, p.stateCode);
		// stage 6: a group of four, six columns apart, crossing from the right edge
		Play.playStage(5);
		assertEquals(5, Stage.npcs.length);
		assertEquals(3, GameScreen.groupLastMembers[0]);
		Npc first = Stage.npcs[0];
		assertTrue(Stage.npcs[3].isGroupMember());
		assertEquals(18 * 22, Stage.npcs[3].xPos - first.xPos);
		x = first.xPos;
		Play.frame();
		assertEquals(x - 4, first.xPos);
		// once the last one has crossed the group starts over
		for (int i = 0; i < 200 && first.xPos != x; i++) {
			Play.frame();
		}
		assertEquals(x, first.xPos);
	}
}
