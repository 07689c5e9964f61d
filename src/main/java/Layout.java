/**
 * The layout of the 240x320 screen: sizes, positions and the regions cut from the surface images
 * (see Shared.drawSprite). A region is { x, y, width, height } in its image.
 */
public final class Layout {
	static final int width = 240;
	static final int height = 320;
	static final int screenWidth = width;
	static final int screenHeight = height;
	// The play view takes the whole screen; the HUD is drawn over it.
	static final int viewWidth = width;
	static final int viewHeight = height;

	// Height of a help or about page, between the upper arrow and the lower arrow.
	static final int textPageHeight = 150;

	// The loading bar is two 80-pixel halves, centred; its 38 ticks run 148 pixels inside it.
	static final int loadBarX = (width - 160) / 2;
	static final int loadTickX = (width - 152) / 2;

	// Title menu: a label row (18 pixels each, in image 24) per entry. Entry 3 has its own
	// 35x44 label and entry 4 a 36-pixel one.
	static final int[] itemFrames = { 0, 1, 2, 3, 4, 6 };
	// Button corners of the six menu entries, one column down the screen.
	static final int[][] itemPositions = { { 90, 80 }, { 90, 120 }, { 90, 160 },
			{ 90, 200 }, { 90, 240 }, { 90, 280 } };
	// Offset of a label inside its 60x24 button.
	static final int itemOffsetX = 13;
	static final int itemOffsetY = 3;
	// In-game menu: resume, music, help, back to title; menuOrder puts them on itemPositions.
	static final int[] menuFrames = { 7, 2, 4, 8 };
	static final int[] menuOrder = { 1, 2, 3, 4 };

	// Image 23: 0 menu button, 1 volume segment, 2 small cell (music cursor, name-entry border),
	// 3 up arrow, 4 down arrow.
	static final int[][] buttonRects = { { 0, 0, 60, 24 }, { 0, 24, 20, 12 },
			{ 20, 24, 12, 12 }, { 32, 24, 16, 8 }, { 48, 24, 16, 8 } };
	// 16 border cells of 12 pixels, 3 apart, fill the 240-pixel width.
	static final int cellSpacing = 3;

	// Image 15: 0-7 labels (0 round score, 1 time, 2 hit points, 3 left soft key, 4 right soft
	// key, 5 total, 6 running total, 7 continue), 8 equals sign, 9 times sign, 10 clock,
	// 11 lives, 12 hit point, 13 hit-point spacing.
	static final int[][] iconRects = { { 0, 0, 30, 12 }, { 30, 0, 30, 12 },
			{ 60, 0, 30, 12 }, { 90, 0, 30, 12 }, { 120, 0, 30, 12 },
			{ 150, 0, 30, 12 }, { 180, 0, 30, 12 }, { 210, 0, 30, 12 },
			{ 240, 0, 8, 8 }, { 248, 0, 6, 6 }, { 254, 0, 12, 12 },
			{ 266, 0, 12, 12 }, { 278, 0, 10, 10 }, { 288, 0, 10, 10 } };

	// Glyph cells { width, height } of the digit strips: styles 0-3 are images 16-19, style 4
	// the top of image 25.
	static final int[][] digitSizes = { { 8, 10 }, { 8, 10 }, { 8, 10 }, { 8, 10 },
			{ 12, 18 } };

	// Image 21: 0 continue animation frame, 1 continue window, 2 game-over window.
	static final int[][] windowRects = { { 0, 0, 120, 40 }, { 0, 40, 160, 40 },
			{ 0, 80, 160, 40 } };

	// Ticks between the background colour changes of the continue and game-over screens.
	static final int[] blinkPeriods = { 6, 12 };

	// Score columns: the continue and game-over screens, then the result panel rows.
	static final int scoreX = 140;
	static final int scoreX2 = 130;
	static final int scoreLabelX = 116;
	static final int scoreValueX = 126;
	static final int scoreListY = 160;

	// The 9 by 3 letter grid, 19 by 16 pixel cells, centred.
	static final int nameGridX = (width - 171) / 2;
}
