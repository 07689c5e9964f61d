/*
 * Loads one stage's data from resource files into mostly static fields and draws it. loadStage
 * picks a tile set from the stage index, then loads tile images, the map with its item and
 * extra-item lists, the NPCs, the background layout and the colour bands, and prerenders the
 * colour bands and decorations into stageImage. drawTiles and drawItems then draw each frame
 * relative to a camera offset, and release drops the references. Each loader opens the shared
 * Shared.stream and nulls it when done, and catches its own exceptions; loadMap must run before
 * loadNpcs, which sizes npcs with extraCount and consumes extraItems.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {
	Image stageImage; // 全場景地圖
	Graphics stageGraphics; // 全場景地圖mGraphics
	int stageWidth; // 場景寬
	int stageHeight; // 場景高
	public static byte mapWidth; // 地圖寬
	public static byte mapHeight; // 地圖高
	// 背景裝飾地圖格數/場景格數

	public static byte bgWidth; // 背景裝飾地圖格數寬
	public static byte bgHeight; // 背景裝飾地圖格數高
	public static byte tileWidth; // 區塊寬
	public static byte tileHeight;
	// 這邊區塊是一樣大小的正方體,所以tileHeight此設定等於tileWidth
	// 區塊高

	public static byte[][] mapTiles; // 貼圖編號陣列
	/**
	 * One row per item, {type, x, y}; drawItems skips rows whose type is negative.
	 */
	public static int[][] itemPos; // 地圖物件位置陣列 //道具位置
	public static int[][] bgItemData; // 背景裝飾圖資訊
	public static int[][] bgItemPos; // 背景裝飾圖位置

	public static short[] normalBgData; // 背景一般裝飾範圍
	public static short[] normalBgColor; // 背景一般裝飾顏色
	public static short[] shadeBgData; // 背景漸層顏色範圍
	public static short[] shadeBgColor; // 背景漸層顏色

	static int tileSetIndex; // 場景圖組編號
	/**
	 * Holds tile numbers 0 to 3 side by side, while tileSheet2 holds tile 4 onward; see drawTile.
	 */
	static Image tileSheet1;
	static Image bgSheet; // 背景圖片 在 loadTiles 函式讀取
	static Image tileSheet2; // 磚塊組圖片
	/**
	 * Set by loadMap and read by loadNpcs, which appends that many extra NPCs after the ones in
	 * the file.
	 */
	static int extraCount; // 額外道具數量
	static Npc[] npcs; // 遊戲中的NPC陣列
	public static int[][] extraItems; // 初始地圖裏面沒有的一些道具
	// extraItems[i][j] : i：道具編號 j=0：道具類型,j=1：道具位置x,j=2：道具位置y

	// 各個關卡，資料對應陣列
	public static int[] tierThresholds = { 2, 5, 8, 10 };

	// 道具的矩形資訊 {x, y, w, h}
	public static int[][] itemRects = { { 0, 0, 18, 18 }, { 0, 18, 14, 14 },
			{ 18, 0, 22, 34 }, { 40, 1, 14, 16 }, { 40, 19, 10, 12 },
			{ 57, 0, 9, 18 }, { 58, 18, 7, 14 } };

	// 循環動畫的框資訊
	int[][] cycleFrames = { { 0, 3, 5, 3 }, { 1, 4, 6, 4 } }; // i: 循环动画编号
																// j：框编号
	int[] itemFrame; // 物件目前框編號

	/**
	 * Tile size is fixed at 22 pixels here; map, stage-image and clip sizes in this class are
	 * counted in tiles of this size.
	 */
	public Stage() {
		tileWidth = 22;
		tileHeight = 22;
	}

	// 讀入地圖圖片 sheetNo 圖片編號
	public final void loadTiles(int sheetNo) {
		// Reads three images from one file in the order bgSheet, tileSheet2, tileSheet1; any
		// exception is dropped silently, leaving the images not yet read unchanged.
		try {
			Shared.stream = Shared.open("/res/date/tile"
					+ sheetNo + ".dat");
			bgSheet = Shared.readImage(Shared.stream);
			tileSheet2 = Shared.readImage(Shared.stream);
			tileSheet1 = Shared.readImage(Shared.stream);
			Shared.stream.close();
			Shared.stream = null;
		} catch (Exception e) {
		}
	}

	// 讀入此場景的地圖/NPC/背景與背景的裝飾物品
	final void loadStage() {
		// The stage file number is one-based, while the tile set index tileSetIndex comes from
		// tierThresholds. Stages 0-1 give 1, 2-4 give 2, 5-7 give 3, 8-9 give 4, and 10, 11 and 12
		// reuse 2, 3 and 4. Any higher index keeps the previous tileSetIndex.
		int stageNo = GameScreen.stageIndex + 1;
		if (GameScreen.stageIndex < 10) {
			for (int i = 0; i < tierThresholds.length; i++) {
				if (GameScreen.stageIndex < tierThresholds[i]) {
					tileSetIndex = i + 1;
					break;
				}
			}
		} else {
			switch (GameScreen.stageIndex) {
			case 10:
				tileSetIndex = 2;
				break;
			case 11:
				tileSetIndex = 3;
				break;
			case 12:
				tileSetIndex = 4;
				break;
			}
		}
		// The tile sheet files are zero-based, but stagebg and color use tileSetIndex as it is.
		loadTiles(tileSetIndex - 1); // 讀入地圖圖片
		loadMap("/res/date/stage" + stageNo + ".dat"); // 讀入地圖資訊
		loadNpcs("/res/date/npc" + stageNo + ".dat", 0); // 讀入地圖NPC
		// 讀入背景資訊
		loadBackground("/res/date/stagebg" + tileSetIndex + ".dat");
		loadColors("/res/date/color" + tileSetIndex + ".dat"); // 讀入背景顏色資訊
		// Stage pixel size is the background size in tiles times the tile size, e.g. bgWidth 40
		// gives 40 × 22 = 880 pixels; it does not depend on mapWidth.
		stageWidth = tileWidth * Stage.bgWidth; // 計算整個場景寬
		stageHeight = tileHeight * Stage.bgHeight; // 計算整個場景高
		stageImage = Image.createImage(stageWidth, stageHeight);
		stageGraphics = stageImage.getGraphics();
		drawBackground(); // 繪圖到mGraphics
		GameScreen.panMode = false;
		// 釋放暫存資源
		normalBgData = null;
		// The colour tables are only read by drawBackground, so they are dropped once stageImage
		// holds the result; redrawing the background needs loadColors again.
		normalBgColor = null;
		shadeBgData = null;
		shadeBgColor = null;
	}

	/**
	 * Drops the references so the stage can be collected; loadStage must run again before any draw
	 * method uses these fields.
	 */
	final void release() {
		mapTiles = null;
		bgSheet = null;
		tileSheet2 = null;
		tileSheet1 = null;
		stageImage = null;
		itemPos = null;
		bgItemData = null;
		bgItemPos = null;
		itemFrame = null;
		npcs = null;
		GameScreen.groupLastMembers = null;
	}

	/**
	 * 讀入地圖NPC
	 *
	 * @param npcFile
	 *            NPC檔
	 * @param loading
	 *            0 時建立NPC陣列並加入額外物件
	 */
	public final void loadNpcs(String npcFile, int loading) {
		try {
			// Sized from GameScreen.groupCounts for this stage, one slot per group of four.
			if (GameScreen.groupCounts[GameScreen.stageIndex] > 0)
				GameScreen.groupLastMembers = new int[GameScreen.groupCounts[GameScreen.stageIndex]];
			else
				GameScreen.groupLastMembers = null;
			int group = 0;
			Shared.stream = Shared.open(npcFile);
			@SuppressWarnings("unused")
			short format = Shared.readShort(Shared.stream);
			short num = Shared.readShort(Shared.stream);
			System.out.println("npcnum=" + num); // 場景NPC個數
			if (loading == 0) {
				// Other loading values keep the existing npcs array and overwrite its first slots.
				npcs = new Npc[num + extraCount]; // 先放npcs,最後放額外物件
			}
			for (int j = 0; j < num; j++) {
				short type = Shared.readShort(Shared.stream);
				short direction = Shared.readShort(Shared.stream);
				short subType = Shared.readShort(Shared.stream);
				int x = Shared.readShort(Shared.stream);
				int y = Shared.readShort(Shared.stream);
				short pathX = Shared.readShort(Shared.stream);
				int pathY = Shared.readShort(Shared.stream);
				y = y + 3;
				pathY = pathY + 3;

				if (type == 4 || type == 5 || type == 6) {
					// For these types direction 2 starts the NPC at x = mapWidth with path target
					// -1, and direction 3 the reverse, so start and target sit just past opposite
					// map edges.
					if (direction + 1 == 3) {// right
						x = mapWidth;
						pathX = -1;
					} else if (direction + 1 == 4) { // left
						x = -1;
						pathX = mapWidth;
					}
				}

				System.out.println(type + ";" + direction + ";" + subType + ";"
						+ x + ";" + y + ";" + pathX + ";" + pathY);
				npcs[j] = Npc.create(type, direction, subType, x, y, pathX,
						pathY);
				npcs[j].id = j;

				// 如果 type=4/5/6, 則四個為一組
				if (type == 4 || type == 5 || type == 6) {
					npcs[j].groupIndex = group;
					for (int i = 1; i < 4; i++) {
						if (direction + 1 == 3) {// right 右边
							x += 6;
						} else if (direction + 1 == 4) { // left左边
							x -= 6;
						}
						System.out.println("group=" + type + ";" + direction
								+ ";" + ";" + x + ";" + pathX);

						npcs[j + i] = Npc.create(type, direction, subType, x,
								y, pathX, pathY);
						npcs[j + i].groupIndex = group;
						npcs[j + i].id = j + i;
					}
					// j now points at the group's last slot, so the loop's j++ moves on to the
					// slot after the group.
					j += 3; // 跳过
					// groupLastMembers[group] holds the index of the group's last member. It is null
					// when groupCounts for the stage is 0, so a stage with a group needs groupCounts
					// at least as large as its group count.
					GameScreen.groupLastMembers[group] = j;
					group++;
				}
			}
			if (loading == 0) {
				// extraItems format : 0号:物件类型,1号:x位置,2号:y位置 (新增物件)
				for (int j = num; j < npcs.length; j++) {
					System.out.println(extraItems[j - num][0] + ";"
							+ extraItems[j - num][1] + ";"
							+ extraItems[j - num][2]);

					// Extra items get direction 0 and path -1, -1; type 11 alone gets subType 2.
					int sub = 0;
					int type;
					if ((type = extraItems[j - num][0]) == 11) {
						sub = 2;
					}
					npcs[j] = Npc.create(type, 0, sub, extraItems[j - num][1],
							extraItems[j - num][2], -1, -1);
				}
				// extraItems is cleared after use, so another call with loading 0 needs a fresh
				// loadMap first.
				extraItems = null; // 釋放
			}
			Shared.stream.close();
			Shared.stream = null;
		} catch (Exception ex) {
			System.out.println("Npc - loadFile() error: " + ex);
		}
	}

	// 讀入地圖資訊
	public final void loadMap(String mapFile) {
		try {
			Shared.stream = Shared.open(mapFile);
			// Map size is read as signed bytes, so each side fits 0 to 127 tiles.
			mapWidth = Shared.stream.readByte();
			mapHeight = Shared.stream.readByte();
			System.out.println("mapW=" + mapWidth + ";" + "mapH=" + mapHeight);
			mapTiles = new byte[mapHeight][mapWidth]; // 初始化mapTiles
			for (int k = 0; k < mapHeight; k++) {
				for (int m = 0; m < mapWidth; m++) {
					mapTiles[k][m] = Shared.stream.readByte();
					System.out.println("map =" + mapTiles[k][m]);
				}
			}
			int num;
			// itemPos[i][j] :i:itemIndex,j: 0:itemType,1:itemX,2:itemY
			itemPos = new int[num = Shared.stream.readInt()][3]; // 道具位置
			itemFrame = new int[num];

			for (int k = 0; k < num; k++) {
				for (int m = 0; m < 3; m++) {
					itemPos[k][m] = Shared.stream.readInt();
					System.out.println("itemPos =" + itemPos[k][m]);
				}
			}
			extraCount = Shared.stream.readInt(); // 初始地图里面没有的一些道具的数量
			extraItems = new int[extraCount][3]; // extraItems[i][j] :
													// i：道具编号 j=0：道具类型
													// ,j=1：道具位置x,j=2：道具位置y
			for (int k = 0; k < extraCount; k++) {
				// The file stores type, y, x, so columns 2 and 1 are filled in that order to keep
				// rows as {type, x, y}.
				extraItems[k][0] = Shared.stream.readInt();
				extraItems[k][2] = Shared.stream.readInt();
				extraItems[k][1] = Shared.stream.readInt();
			}
			Shared.stream.close();
			Shared.stream = null;
		} catch (Exception e) {
			System.out.println("Map - loadFile() error: " + e);
		}
	}

	// 讀入背景資訊 bgFile
	public final void loadBackground(String bgFile) {
		try {
			Shared.stream = Shared.open(bgFile);
			// Background size in tiles; loadStage turns it into the stageImage size.
			bgWidth = Shared.stream.readByte();
			bgHeight = Shared.stream.readByte();
			System.out.println("bgW=" + bgWidth + ";" + "bgH=" + bgHeight);
			int num;
			// Each row is a source rectangle {x, y, w, h} inside bgSheet; bgItemPos rows refer to
			// it by index.
			bgItemData = new int[num = Shared.stream.readInt()][4];
			// bgItemData[i][j] : i道具編號 [j]:j=0(x位置) j=1(y位置) j=2(w寬) j=3(h高)

			for (int k = 0; k < num; k++) {
				for (int m = 0; m < 4; m++) {
					bgItemData[k][m] = Shared.stream.readInt();
					System.out.println("bgItemData ="
							+ bgItemData[k][m]);
				}
			}

			// bgItemPos[i][j] : i道具編號 j=0：道具編號 j=1(x位置) j=2(y位置)
			bgItemPos = new int[num = Shared.stream.readInt()][3];
			for (int k = 0; k < num; k++) {
				for (int m = 0; m < 3; m++) {
					bgItemPos[k][m] = Shared.stream.readInt();
					System.out.println("bgItemPos ="
							+ bgItemPos[k][m]);
				}
			}
			Shared.stream.close();
			Shared.stream = null;
		} catch (Exception e) {
			System.out.println("BG - loadFile() error: " + e);
		}
	}

	// 讀入背景顏色資訊
	public final void loadColors(String colorFile) {
		try {
			Shared.stream = Shared.open(colorFile);
			@SuppressWarnings("unused")
			short type = Shared.readShort(Shared.stream);
			// len bands: all start/end row pairs come first, then all RGB triples, in the same
			// band order.
			short len = Shared.readShort(Shared.stream);
			System.out.println("len=" + len);
			normalBgData = new short[len * 2]; // 背景一般裝飾範圍 起（0）|迄（1）
			for (int i = 0; i < len; i++) {
				normalBgData[i * 2] = Shared.readShort(Shared.stream);
				normalBgData[i * 2 + 1] = Shared.readShort(Shared.stream);
				System.out.println("normalBgData=" + normalBgData[i * 2]
						+ ";" + normalBgData[i * 2 + 1]);
			}

			normalBgColor = new short[len * 3]; // 背景一般裝飾顏色 R（0）|G（1）|B（2）
			for (int j = 0; j < len; j++) {
				normalBgColor[j * 3] = Shared.readShort(Shared.stream);
				normalBgColor[j * 3 + 1] = Shared.readShort(Shared.stream);
				normalBgColor[j * 3 + 2] = Shared.readShort(Shared.stream);
				System.out.println("normalBgColor="
						+ normalBgColor[j * 3] + ";"
						+ normalBgColor[j * 3 + 1] + ";"
						+ normalBgColor[j * 3 + 2]);
			}

			// A count of 0 or less skips the gradient tables and leaves shadeBgData null, which
			// drawBackground checks.
			len = Shared.readShort(Shared.stream); // 背景漸層的數量
			System.out.println("len=" + len);
			if (len > 0) {
				shadeBgData = new short[len * 2]; // 背景漸層顏色範圍 起（0）|迄（1）
				for (int k = 0; k < len; k++) {
					shadeBgData[k * 2] = Shared.readShort(Shared.stream);
					shadeBgData[k * 2 + 1] = Shared.readShort(Shared.stream);
					System.out.println("shadeBgData=" + shadeBgData[k * 2]
							+ ";" + shadeBgData[k * 2 + 1]);
				}

				shadeBgColor = new short[len * 6]; // 背景漸層顏色 起始RGB（0-2）|結束RGB（3-5）
				for (int m = 0; m < len; m++) {
					shadeBgColor[m * 6] = Shared.readShort(Shared.stream);
					shadeBgColor[m * 6 + 1] = Shared.readShort(Shared.stream);
					shadeBgColor[m * 6 + 2] = Shared.readShort(Shared.stream);
					shadeBgColor[m * 6 + 3] = Shared.readShort(Shared.stream);
					shadeBgColor[m * 6 + 4] = Shared.readShort(Shared.stream);
					shadeBgColor[m * 6 + 5] = Shared.readShort(Shared.stream);

					System.out.println("shadeBgColor="
							+ shadeBgColor[m * 6] + ";"
							+ shadeBgColor[m * 6 + 1] + ";"
							+ shadeBgColor[m * 6 + 2]);

					System.out.println("shadeBgColor="
							+ shadeBgColor[m * 6 + 3] + ";"
							+ shadeBgColor[m * 6 + 4] + ";"
							+ shadeBgColor[m * 6 + 5]);
				}
			} else {
				shadeBgData = null;
			}
			Shared.stream.close();
			Shared.stream = null;
		} catch (Exception e) {
			System.out.println("Color - loadFile() error: " + e);
		}
	}

	// 繪圖物件動畫包含道具 graphics
	public final void drawItems(Graphics graphics, int dx, int dy) {
		// Type 2 is a still sprite drawn at its top-left; any other non-negative type is animated
		// around its centre through cycleFrames, whose rows cover types 0 and 1. All sprites come
		// from image 26.
		for (int i = 0; i < itemPos.length; i++) {
			int itemIndex;
			if ((itemIndex = itemPos[i][0]) >= 0) {
				if (itemIndex == 2) {
					int itemX = itemPos[i][1] - dx;
					int itemY = itemPos[i][2] - dy;
					if (!isOutside(itemX, itemY)) {
						Shared.drawSprite(graphics, 26,
								itemRects[itemIndex][0],
								itemRects[itemIndex][1],
								itemRects[itemIndex][2],
								itemRects[itemIndex][3], 0, itemX,
								itemY, Graphics.LEFT | Graphics.TOP);
					}
				} else { // 播放循環動畫
					// Centre of the base rectangle, e.g. type 0 at 100, 50 with camera 0 and size
					// 18×18 gives 109, 59; isOutside then tests this centre.
					int x = itemPos[i][1] - dx + (itemRects[itemIndex][2] >> 1);
					int y = itemPos[i][2] - dy + (itemRects[itemIndex][3] >> 1);
					if (!isOutside(x, y)) { // 如果這道具不是完全在屏幕畫面外
						// Each step picks an itemRects row, e.g. type 0 at step 2 uses row 5, {57,
						// 0, 9, 18}, which is then centred on x, y so frames of different sizes
						// share one centre.
						int frameIndex = cycleFrames[itemIndex][itemFrame[i]]; // 此道具的循環幀索引
						int frameX = x - (itemRects[frameIndex][2] >> 1);
						int frameY = y - (itemRects[frameIndex][3] >> 1);

						// Steps 0 to 2 draw as stored; step 3 repeats step 1's rect with transform
						// 2, the left-right mirror named in this file.
						if (itemFrame[i] < 3) { // 不翻轉
							Shared.drawSprite(graphics,
									26,
									itemRects[frameIndex][0],
									itemRects[frameIndex][1],
									itemRects[frameIndex][2],
									itemRects[frameIndex][3], 0, frameX,
									frameY, Graphics.LEFT | Graphics.TOP);
						} else { // 左右鏡射
							Shared.drawSprite(graphics,
									26,
									itemRects[frameIndex][0],
									itemRects[frameIndex][1],
									itemRects[frameIndex][2],
									itemRects[frameIndex][3], 2, frameX,
									frameY, Graphics.LEFT | Graphics.TOP);
						}
						// Advances once per drawItems call and only while the item is near the
						// screen; cycleFrames[0].length, 4, serves as the length of both cycles.
						itemFrame[i] = (itemFrame[i] + 1) % cycleFrames[0].length;
					}
				}
			}
		}
	}

	// 繪製背景裝飾圖
	public final void drawBackgroundItems(Graphics stageGraphics) {
		// Each decoration is clipped to its own width and height, and bgSheet is shifted so that
		// its source rectangle lands at x, y.
		for (int i = 0; i < bgItemPos.length; i++) {
			int bgIndex = bgItemPos[i][0];
			// 背景裝飾物件的索引
			int x = bgItemPos[i][1];
			int y = bgItemPos[i][2];
			stageGraphics.setClip(x, y, bgItemData[bgIndex][2],
					bgItemData[bgIndex][3]);
			stageGraphics.drawImage(bgSheet, x - bgItemData[bgIndex][0], y
					- bgItemData[bgIndex][1], Graphics.LEFT | Graphics.TOP);
		}
	}

	// 繪製背景
	public final void drawBackground() {
		// 畫背景
		for (int i = 0; i < normalBgData.length >> 1; i++) {
			// The j loop repeats the same fill end − start times; the filled band covers rows
			// start to end inclusive, e.g. 2 to 5 gives four rows, 88 pixels from y 44. A band
			// with start equal to end draws nothing.
			for (int j = normalBgData[i << 1]; j < normalBgData[(i << 1) + 1]; j++) {
				int fillY = normalBgData[i << 1] * Stage.tileHeight;
				int fillHeight = (normalBgData[(i << 1) + 1] - normalBgData[i << 1] + 1)
						* Stage.tileHeight;
				stageGraphics.setClip(0, fillY, Stage.tileWidth * bgWidth,
						fillHeight);
				stageGraphics.setColor(normalBgColor[i * 3],
						normalBgColor[i * 3 + 1],
						normalBgColor[i * 3 + 2]);
				stageGraphics.fillRect(0, fillY, Stage.tileWidth * bgWidth,
						fillHeight);
			}
		}

		// 背景漸層 (沒有漸層資料時略過)
		if (shadeBgData != null) {
			for (int i = 0; i < shadeBgData.length >> 1; i++) {
				fillGradient(stageGraphics, shadeBgColor[i * 6],
						shadeBgColor[i * 6 + 1], shadeBgColor[i * 6 + 2],
						shadeBgColor[i * 6 + 3], shadeBgColor[i * 6 + 4],
						shadeBgColor[i * 6 + 5], shadeBgData[i << 1],
						shadeBgData[(i << 1) + 1]);
			}
		}
		drawBackgroundItems(stageGraphics); // 背景裝飾圖

	}

	// 逐列繪製漸層背景
	public final void fillGradient(Graphics graphics, int startR, int startG,
			int startB, int endR, int endG, int endB, int startY, int endY) {
		// Integer division truncates the per-row step: red 0 to 100 over rows 2 to 10 gives 12, so
		// the last row reaches 84, not 100. startY equal to endY throws ArithmeticException.
		int deltaR = (endR - startR) / (endY - startY);
		int deltaG = (endG - startG) / (endY - startY);
		int deltaB = (endB - startB) / (endY - startY);
		// Each pass fills one tile-high row across the full stage width.
		for (int j = startY; j < endY; j++) {
			graphics.setClip(0, j * Stage.tileHeight, Stage.tileWidth
					* bgWidth, Stage.tileHeight);
			// The colour counts from startY, so every gradient begins at its start colour.
			graphics.setColor(startR + (j - startY) * deltaR, startG + (j - startY) * deltaG,
					startB + (j - startY) * deltaB);
			graphics.fillRect(0, j * Stage.tileHeight, Stage.tileWidth
					* bgWidth, Stage.tileHeight);
		}
	}

	// 繪製螢幕範圍內的地圖貼圖
	public final void drawTiles(int cameraX, int cameraY, Graphics graphics) {
		int tileStartX = cameraX / Stage.tileWidth;
		// This is a ceiling division, and the end index is exclusive. For example, cameraX=30, width
		// 176, tile 22 gives columns 1 through 9. The indexes are not clamped, so the view has to
		// stay inside mapTiles.
		int tileEndX = (cameraX + Layout.width + Stage.tileWidth - 1) / Stage.tileWidth;
		int tileStartY = cameraY / Stage.tileHeight;
		int tileEndY = (cameraY + Layout.height + Stage.tileHeight - 1) / Stage.tileHeight;
		int offset = 0;
		for (int y = tileStartY; y < tileEndY; y++) {
			for (int x = tileStartX; x < tileEndX; x++) {
				// Map values are one-based, so 0 becomes −1 and drawTile leaves that cell empty.
				drawTile(graphics, mapTiles[y][x] - 1, x * Stage.tileWidth
						- cameraX, y * Stage.tileHeight - cameraY, Stage.tileWidth,
						Stage.tileHeight, offset, 0);

			}
		}
	}

	// 绘制地图贴图
	// graphics四個變數用於繪製來源到目的的幅度與位置
	final void drawTile(Graphics graphics, int tile, int dest_x, int dest_y,
			int maxW, int maxH, int source_x, int source_y) {
		// The clip is set before the empty-cell check, so it is left on this cell either way.
		graphics.setClip(dest_x, dest_y, maxW, maxH);
		if (tile < 0){ // 沒有貼圖的地方
			return;
		}
		// Tiles sit in one horizontal strip per sheet, tileWidth apart; shifting the sheet left by
		// the column times 22 shows that tile in the clip, e.g. tile 7 is column 3 of tileSheet2,
		// shifted 66 pixels.
		if (tile < 4) { // 貼圖0~3
			graphics.drawImage(tileSheet1, dest_x - tile * Stage.tileWidth
					- source_x, dest_y - source_y, Graphics.LEFT | Graphics.TOP);
		} else if (tile != 4 && tile != 9 && tile != 10 && tile != 11) // 其餘貼圖，4、9、10、11不繪製
			graphics.drawImage(tileSheet2, dest_x - (tile - 4) * Stage.tileWidth
					- source_x, dest_y - source_y, Graphics.LEFT | Graphics.TOP);
	}

	// 判斷位置是否在螢幕範圍外
	final boolean isOutside(int x, int y) {
		// A one-tile margin counts as inside, so with tile 22 an x of −22 is still drawn and −23
		// is not.
		if (x < -tileWidth || x > Layout.width + tileWidth || y < -tileHeight
				|| y > Layout.height + tileHeight) {
			return true;
		}
		return false;
	}

}
