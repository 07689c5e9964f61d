/*
 * Checks stage loading, the frame set stream format with its mirrored drawing, and the NPC rules,
 * reading results back one pixel at a time. The NPC tests put a player on a 12x4 map and call
 * update directly rather than running frames.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The stage loading, the frame set format and drawing, and the NPCs' rules. */
@RunWith(Emulator.class)
public class StageTest {
	private static int rgb(Image img, int x, int y) {
		int[] c = new int[1];
		img.getRGB(c, 0, 1, x, y, 1, 1);
		return c[0] & 0xffffff;
	}

	@Test
	public void stagesPickTheirTileSetAndDrawTheGradientFromItsStartRow() throws Exception {
		Play.start();
		int[] set = { 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 2, 3, 4 };
		for (int i = 0; i < set.length; i++) {
			GameScreen.stageIndex = i;
			Stage s = new Stage();
			s.loadStage();
			// Each tile set is told apart by green 70 + 30 * (set - 1); set 3, for example,
			// expects 130.
			assertEquals("stage index " + i, set[i], Stage.tileSetIndex);
			// tile<set - 1>.dat, told apart by the green of its first sheet
			assertEquals(70 + 30 * (set[i] - 1), rgb(Stage.tileSheet1, 0, 0) >> 8 & 0xff);
			if (i == 0) {
				// color1.dat: rows 6 to 15 from (40, 60, 160) by (16, 16, 9) a row
				assertEquals(0x283ca0, rgb(s.stageImage, 5, 6 * 22));
				// Row 15 is nine rows past row 6: 40 + 16 * 9 = 184 (b8), 60 + 144 = 204 (cc), 160
				// + 81 = 241 (f1). It is read on that row's last pixel line, 15 * 22 + 21.
				assertEquals(0xb8ccf1, rgb(s.stageImage, 5, 15 * 22 + 21));
			}
		}
	}

	@Test
	public void frameSetReadsItsFormatAndDrawsMirroredToTheLeft() throws Exception {
		Play.start();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The stream holds two rects of five shorts each, the first naming surface 39. Then come
		// two frames, each a part count, four shorts per part, and three more shorts that
		// frames[i] does not keep. Last is the sequence count.
		short[] data = { 2, 39, 0, 0, 4, 1, 39, 2, 0, 2, 1, // rects
				2, 1, 0, 3, 1, 0, 0, 0, 0, 2, 1, -5, 0, 1, 0, 0, 0, 0, 7, 7, 7, // frames
				2 }; // sequences, after a boolean
		for (int i = 0; i < data.length; i++) {
			out.writeShort(data[i]);
		}
		out.writeBoolean(true);
		// Sequence 0 has one entry, 0, and sequence 1 has three entries, 1, 0, 1.
		short[] seqs = { 1, 0, 3, 1, 0, 1 };
		for (int i = 0; i < seqs.length; i++) {
			out.writeShort(seqs[i]);
		}
		FrameSet fs = new FrameSet(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(2, fs.rectCount);
		assertArrayEquals(new short[] { 39, 0, 0, 4, 1, 39, 2, 0, 2, 1 }, fs.rects);
		assertArrayEquals(new short[] { 0, 3, 1, 0 }, fs.frames[0]);
		assertArrayEquals(new short[] { 1, -5, 0, 1, 0, 0, 0, 0 }, fs.frames[1]);
		assertEquals(2, fs.sequenceCount);
		assertArrayEquals(new short[] { 1, 0, 1 }, fs.sequences[1]);
		assertEquals(1, fs.sequenceAt(1, 0));

		// a 4x1 surface: red, red, blue, blue
		int r = 0xff0000, b = 0x0000ff;
		Shared.surfaces[39] = Image.createRGBImage(new int[] { r, r, b, b }, 4, 1, false);
		try {
			Image img = Image.createImage(20, 3);
			fs.drawFrame(img.getGraphics(), 0, 0, 10, 1);
			fs.drawFrame(img.getGraphics(), 0, 2, 10, 0);
			// right: at pos_x + 3; left: mirrored at pos_x - 3 - 4
			int[] right = { r, r, b, b }, left = { b, b, r, r };
			// Frame 0's one part puts rect 0 three pixels from x 10. It is drawn plain at 13 to
			// 16, and mirrored at 10 - 3 - 4 = 3 to 6 with its colours reversed.
			for (int i = 0; i < 4; i++) {
				assertEquals(right[i], rgb(img, 13 + i, 2));
				assertEquals(left[i], rgb(img, 3 + i, 1));
			}
			// The pixels just past each end of the mirrored copy keep the new image's white.
			assertEquals(0xffffff, rgb(img, 7, 1));
			assertEquals(0xffffff, rgb(img, 13, 1));
		} finally {
			Shared.surfaces[39] = null;
		}
	}

	private static PlayerCharacter player() throws Exception {
		Play.start();
		Stage.mapWidth = 12;
		Stage.mapHeight = 4;
		Stage.npcs = new Npc[0];
		// standing on row 3 of column 3: x 66..88, feet at 66
		return GameScreen.player = PlayerCharacter.create(3, 2, 3, 0);
	}

	private static Npc npc(int type, int sub, int x, int y, int px, int py) {
		Npc n = Npc.create(type, 0, sub, x, y, px, py);
		n.paint(Play.g);
		n.paint(Play.g);
		return n;
	}

	@Test
	public void touchingAnNpcCostsOneHitPointAndExtraItemsHoldThePlayerUp() throws Exception {
		PlayerCharacter p = player();
		Npc n = npc(0, 0, 3, 2, 3, 2);
		// One touch costs one hit point, starts the flash and sets slot 4 to 10. While flashing, a
		// second touch costs nothing, and at 0 with no flash nothing is taken.
		n.update();
		assertEquals(4, p.hitPoints);
		assertTrue(p.flashing);
		assertEquals(10, GameScreen.hitPointSlots[4]);
		n.update();
		assertEquals(4, p.hitPoints);
		p.flashing = false;
		p.hitPoints = 0;
		n.update();
		assertEquals(0, p.hitPoints);
		assertFalse(p.flashing);

		p = player();
		Npc item = npc(11, 2, 3, 2, -1, -1);
		// Type 11 blocks the player instead of hurting, and is centred on column 3: 3 * 22 + 11 =
		// 77.
		item.update();
		item.update();
		assertTrue(p.blocked);
		assertEquals(5, p.hitPoints);
		assertFalse(p.flashing);
		assertEquals(77, item.xPos);
	}

	@Test
	public void walkersGoBackAndForthAndAGroupStartsOverWhenItsLastMemberCrossed() throws Exception {
		PlayerCharacter p = player();
		// row 0, from column 2 to 5, 2 pixels a frame
		Npc w = npc(1, 1, 2, 0, 5, 0);
		// Column 2's centre, 55, plus 33 frames at 2 reaches 121, column 5's centre. The next step
		// turns back, and 32 more steps reach 55 again.
		for (int i = 0; i < 33; i++) {
			w.update();
		}
		assertEquals(121, w.xPos);
		w.update();
		assertEquals(119, w.xPos);
		for (int i = 0; i < 32; i++) {
			w.update();
		}
		assertEquals(55, w.xPos);
		w.update();
		assertEquals(57, w.xPos);
		assertEquals(5, p.hitPoints);

		// as loadNpcs builds a group heading left: columns 12, 18, 24, 30 to -1, 4 pixels a frame
		Stage.npcs = new Npc[4];
		for (int i = 0; i < 4; i++) {
			Stage.npcs[i] = Npc.create(4, 2, 0, 12 + 6 * i, 0, -1, 0);
			Stage.npcs[i].id = i;
		}
		GameScreen.groupLastMembers = new int[] { 3 };
		for (int f = 0; f < 170; f++) {
			for (int i = 0; i < 4; i++) {
				Stage.npcs[i].update();
			}
		}
		// The first member stopped at column -1's centre, -11, while the last, starting from 671,
		// is still at -9.
		assertEquals(-11, Stage.npcs[0].xPos);
		assertEquals(671 - 170 * 4, Stage.npcs[3].xPos);
		for (int i = 0; i < 4; i++) {
			Stage.npcs[i].update();
		}
		// One more update takes the last member past -11, and the whole group goes back to columns
		// 12 to 30, 132 pixels (six tiles) apart.
		for (int i = 0; i < 4; i++) {
			assertEquals(275 + 132 * i, Stage.npcs[i].xPos);
		}
	}
}
