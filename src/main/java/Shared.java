import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * What the screens share: the font and screen metrics, the frame sets and surface images, the
 * data streams and record buffers, the drawing helpers, the screen transition and the sound
 * effect.
 */
public final class Shared {

	static Font font;
	static Random random;
	/**
	 * Filled by IntroCanvas.initLayout: 4 screen width, 5 height, 6 width of a CJK character,
	 * 7 font height, 8 half the width, 9 and 10 its thirds, 11 half the height, 12 and 13 its
	 * thirds.
	 */
	static int[] metrics = new int[14];
	static long tickCount;
	static long effectTimer;
	static GameScreen gameScreen;
	static boolean quitRequested;
	// True while a screen transition runs; GameScreen.updateFrame waits for it.
	static boolean busy;

	static DataInputStream stream;
	static ByteArrayOutputStream outBuffer;
	static DataOutputStream outStream;
	static ByteArrayInputStream inBuffer;
	static DataInputStream inStream;

	/**
	 * Frame sets by id, from /res/date/frameN.dat: 0 the player and its effects, 1 the single
	 * NPCs, 2 the NPC groups, 3 the map's extra items, 10 the stage-clear animation, 11 the menu
	 * sprites, 12 the continue screen, 13 the opening animation, 14 the ending.
	 */
	static FrameSet[] frameSets = new FrameSet[15];
	static final int[] frameSetIds = { 0, 1, 2, 3, 10, 11, 12, 13, 14 };
	/**
	 * Surface images by id, from /res/img/N.png, loaded when first drawn.
	 */
	static Image[] surfaces = new Image[40];
	static final int[] surfaceIds = { 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32 };

	private static Image fadeImage;
	private static int transitionStyle;
	private static boolean transitionOpening;
	private static int transitionSpeed;
	private static int transitionColor;
	private static int transitionStep;
	private static final int TRANSITION_STEPS = 16;

	private static Player soundPlayer;
	private static boolean soundDone = true;
	private static long soundStart;
	// A sound effect counts as done after this long at the most: without an audio device the
	// emulator's player reports STARTED and never ends.
	static final long SOUND_LIMIT_MS = 2000;

	private Shared() {
	}

	/**
	 * Start-up step 5: reads every frame set and surface image.
	 */
	static final void loadResources() {
		for (int i = 0; i < frameSetIds.length; i++) {
			int id = frameSetIds[i];
			try {
				DataInputStream is = open("/res/date/frame" + id + ".dat");
				frameSets[id] = new FrameSet(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < surfaceIds.length; i++) {
			loadSurface(surfaceIds[i]);
		}
	}

	static final void unloadResources() {
		for (int i = 0; i < frameSets.length; i++) {
			frameSets[i] = null;
		}
		for (int i = 0; i < surfaces.length; i++) {
			surfaces[i] = null;
		}
		GameScreen.titleImage = null;
	}

	private static String imagePath(int id) {
		return "/res/img/" + id + ".png";
	}

	static final void loadSurface(int id) {
		try {
			surfaces[id] = Image.createImage(imagePath(id));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static final void loadTitleImage() {
		try {
			GameScreen.titleImage = Image.createImage(imagePath(99));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static final DataInputStream open(String path) throws IOException {
		InputStream in = Shared.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("missing resource " + path);
		}
		return new DataInputStream(in);
	}

	/**
	 * Reads a little-endian short, as the npc and colour files store them.
	 */
	static final short readShort(DataInputStream is) throws IOException {
		int low = is.readUnsignedByte();
		int high = is.readUnsignedByte();
		return (short) ((high << 8) | low);
	}

	/**
	 * Reads an image stored as an int byte count followed by the PNG bytes.
	 */
	static final Image readImage(DataInputStream is) throws IOException {
		byte[] data = new byte[is.readInt()];
		is.readFully(data);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Puts the player on stage n (numbered from 1). The start cell, direction and state follow
	 * the extra items at the end of the stage file, as four bytes.
	 */
	static final void loadStage(int n) {
		try {
			DataInputStream is = open("/res/date/stage" + n + ".dat");
			int w = is.readByte();
			int h = is.readByte();
			is.skipBytes(w * h);
			is.skipBytes(is.readInt() * 12);
			is.skipBytes(is.readInt() * 12);
			int column = is.readByte();
			int row = is.readByte();
			int direction = is.readByte();
			int state = is.readByte();
			is.close();
			GameScreen.player = PlayerCharacter.create(column, row, direction, state);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	// ---- drawing ----

	private static void fullClip(Graphics g) {
		g.setClip(0, 0, metrics[4], metrics[5]);
	}

	/**
	 * Draws a region of surface image id with a MIDP transform (Sprite.TRANS_*) and anchor.
	 */
	static final void drawSprite(Graphics g, int id, int x, int y, int w, int h, int transform, int destX, int destY,
			int anchor) {
		if (surfaces[id] == null) {
			loadSurface(id);
		}
		fullClip(g);
		g.drawRegion(surfaces[id], x, y, w, h, transform, destX, destY, anchor);
	}

	static final void fillArea(int x, int y, int w, int h, int color) {
		Graphics g = GameScreen.currentGraphics;
		fullClip(g);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	static final void drawMarker(int x, int y, int w, int h, int color) {
		Graphics g = GameScreen.currentGraphics;
		fullClip(g);
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}

	static final void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
		fullClip(g);
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws the text in textColor over a one-pixel outline in outlineColor.
	 */
	static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor,
			int textColor) {
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				if (dx != 0 || dy != 0) {
					drawText(g, text, x + dx, y + dy, anchor, outlineColor);
				}
			}
		}
		drawText(g, text, x, y, anchor, textColor);
	}

	/**
	 * The title's background: black, with the colour fade from drawFade at the top.
	 */
	static final void drawPanel(Graphics g, int w) {
		fullClip(g);
		g.setColor(0);
		g.fillRect(0, 0, w, metrics[5]);
		if (fadeImage != null) {
			g.drawImage(fadeImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * A window frame: a light border inside a dark one. It draws within the current clip.
	 */
	static final void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x404040);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xe0e0e0);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
	}

	/**
	 * Prepares a vertical fade from one colour to another over rows y to y + h of the screen, in
	 * bands of step rows, for drawPanel.
	 */
	static final void drawFade(int r1, int g1, int b1, int r2, int g2, int b2, int y, int h, int step) {
		fadeImage = Image.createImage(metrics[4], y + h);
		Graphics g = fadeImage.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, metrics[4], y + h);
		for (int row = 0; row < h; row += step) {
			g.setColor(r1 + (r2 - r1) * row / h, g1 + (g2 - g1) * row / h, b1 + (b2 - b1) * row / h);
			g.fillRect(0, y + row, metrics[4], step);
		}
	}

	/**
	 * Clears what the last screen left: the title fade and a transition still running.
	 */
	static final void resetDisplay() {
		fadeImage = null;
		transitionStep = TRANSITION_STEPS;
		busy = false;
	}

	/**
	 * Starts a screen transition: style 2 closes or opens horizontal blinds, style 3 vertical
	 * ones, in colour color, speed steps per paint. busy stays true until drawTransition has drawn
	 * the last step.
	 */
	static final void startTransition(int style, boolean opening, int speed, int color) {
		transitionStyle = style;
		transitionOpening = opening;
		transitionSpeed = speed;
		transitionColor = color;
		transitionStep = 0;
		busy = true;
	}

	static final boolean isReady() {
		return !busy;
	}

	/**
	 * Called at the end of each paint: draws the running transition's next step over the screen
	 * and ends the transition after its last step.
	 */
	static final void drawTransition() {
		if (!busy) {
			return;
		}
		Graphics g = GameScreen.currentGraphics;
		int covered = transitionOpening ? TRANSITION_STEPS - transitionStep : transitionStep;
		fullClip(g);
		g.setColor(transitionColor);
		for (int band = 0; band < 16; band++) {
			if (transitionStyle == 3) {
				int bandWidth = metrics[4] / 16;
				g.fillRect(band * bandWidth, 0, bandWidth * covered / TRANSITION_STEPS, metrics[5]);
			} else {
				int bandHeight = metrics[5] / 16;
				g.fillRect(0, band * bandHeight, metrics[4], bandHeight * covered / TRANSITION_STEPS);
			}
		}
		transitionStep += transitionSpeed;
		if (transitionStep >= TRANSITION_STEPS) {
			busy = false;
		}
	}

	// ---- sound ----

	/**
	 * Plays sound effect id (/res/date/soundN.mid) once, or looping, when music is on. The last
	 * two arguments are not used.
	 */
	static final void playSound(int id, boolean loop, int unusedA, int unusedB) {
		soundDone = true;
		if (soundPlayer != null) {
			soundPlayer.close();
		}
		if (!GameScreen.musicOn) {
			return;
		}
		try {
			soundPlayer = Manager.createPlayer(open("/res/date/sound" + id + ".mid"), "audio/midi");
			soundPlayer.addPlayerListener(new PlayerListener() {
				public void playerUpdate(Player player, String event, Object data) {
					if (player == soundPlayer && (PlayerListener.END_OF_MEDIA.equals(event)
							|| PlayerListener.ERROR.equals(event) || PlayerListener.CLOSED.equals(event)
							|| PlayerListener.STOPPED.equals(event))) {
						soundDone = true;
					}
				}
			});
			soundPlayer.setLoopCount(loop ? -1 : 1);
			soundPlayer.realize();
			soundPlayer.prefetch();
			soundDone = false;
			soundStart = System.currentTimeMillis();
			soundPlayer.start();
		} catch (Exception e) {
			soundDone = true;
		}
	}

	/**
	 * True once the last sound has ended, could not play, or has had SOUND_LIMIT_MS.
	 */
	static final boolean isSoundDone() {
		if (!soundDone && (soundPlayer.getState() != Player.STARTED
				|| System.currentTimeMillis() - soundStart >= SOUND_LIMIT_MS)) {
			soundDone = true;
		}
		return soundDone;
	}
}
