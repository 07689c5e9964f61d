import javax.microedition.lcdui.Graphics;

/**
 * A stage character. Positions are map cells when created and pixels after: xPos is the centre
 * of the cell, yPos the bottom of the cell's row. Types 4, 5 and 6 cross the map in groups of
 * four; the map's extra items (created with -1, -1) stay where they are and hold the player up;
 * the others walk back and forth between their two cells.
 */
public final class Npc extends Animator {
	int id;
	int groupIndex;
	int kind;
	int startX;
	int startY;
	int targetX;
	int targetY;
	boolean still;

	// Pixels moved per frame by the group members and by the other walkers.
	static final int GROUP_SPEED = 4;
	static final int WALK_SPEED = 2;

	public Npc(FrameSet frameSet) {
		super(frameSet);
	}

	public static final Npc create(int type, int direction, int subType, int x, int y, int pathX, int pathY) {
		// Walkers use frame set 1, group members 2, the extra items 3; the sub-type is the
		// animation sequence.
		Npc npc = new Npc(Shared.frameSets[type < 4 ? 1 : type < 7 ? 2 : 3]);
		npc.kind = type;
		npc.still = pathX == -1 && pathY == -1;
		npc.startX = npc.xPos = x * Stage.tileWidth + (Stage.tileWidth >> 1);
		npc.startY = npc.yPos = (y + 1) * Stage.tileHeight;
		npc.targetX = npc.still ? npc.startX : pathX * Stage.tileWidth + (Stage.tileWidth >> 1);
		npc.targetY = npc.still ? npc.startY : (pathY + 1) * Stage.tileHeight;
		npc.setSequence(subType);
		npc.setLoop(true);
		return npc;
	}

	final boolean isGroupMember() {
		return kind >= 4 && kind <= 6;
	}

	public final void update() {
		if (!still) {
			xPos += step(targetX - xPos);
			yPos += step(targetY - yPos);
			if (xPos == targetX && yPos == targetY) {
				if (!isGroupMember()) {
					// Walk back the other way.
					targetX = startX;
					targetY = startY;
					startX = xPos;
					startY = yPos;
				} else if (GameScreen.groupLastMembers[groupIndex] == id) {
					// The group's last member has crossed: the whole group starts over.
					for (int i = 0; i < Stage.npcs.length; i++) {
						Npc member = Stage.npcs[i];
						if (member != null && member.isGroupMember() && member.groupIndex == groupIndex) {
							member.xPos = member.startX;
							member.yPos = member.startY;
						}
					}
				}
			}
		}
		touchPlayer();
	}

	private int step(int distance) {
		int speed = isGroupMember() ? GROUP_SPEED : WALK_SPEED;
		return distance > speed ? speed : distance < -speed ? -speed : distance;
	}

	/**
	 * The player's body is tested one pixel below the feet, so that standing on an extra item
	 * counts as touching it.
	 */
	private void touchPlayer() {
		PlayerCharacter player = GameScreen.player;
		if (!Shared.rectsOverlap(player.xPos - 5, player.yPos - 20, 10, 21, xPos - (frameWidth >> 1),
				yPos - frameHeight, frameWidth, frameHeight)) {
			return;
		}
		if (still) {
			player.blocked = true;
		} else if (!player.flashing && player.hitPoints > 0) {
			GameScreen.loseHitPoint();
			player.startFlash();
		}
	}

	public final void paint(Graphics g) {
		paint(g, xPos - GameScreen.camera.x, yPos - GameScreen.camera.y);
		nextFrame();
	}
}
