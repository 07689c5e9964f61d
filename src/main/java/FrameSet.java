/*
 * Reads binary animation data into three tables and draws frames from them. rects holds five
 * shorts per source rectangle (image number, x, y, width, height), frames holds four shorts per
 * placed piece (rect index, x offset, y offset, flip code), and sequences lists frame numbers per
 * animation step. drawFrame walks one frame's pieces, picks a transform and position from the flip
 * code and facing direction, and draws each piece through Shared.drawSprite, or from
 * GameScreen.titleImage for image number 99. drawWidth and drawHeight are rewritten per piece, so
 * after drawFrame they hold the last piece's size.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class FrameSet { // 整組精靈動畫的圖形album
	int rectCount; // rect_count的縮寫
	short[] rects; // rects[i][j]==>rects[ i*5 + j ]
	int frameGroupCount; // 外框的數量就是group的數量
	short[][] frames; // 外框
	int sequenceCount; // 指令集合的數量
	short[][] sequences; // 動畫指令集
	int drawHeight;
	int drawWidth;

	/**
	 * FrameSet splits a PNG image of a character into several rectangles,
	 * storing their location, so they can in turn define frames in a given
	 * animation.
	 */

	/**
	 * 讀進.dat 存到class FrameSet
	 */
	public FrameSet(DataInputStream is) throws IOException {
		// The stream has to be read in this exact order: rects, then frame groups, then sequences,
		// each preceded by its count.
		rectCount = is.readShort();
		rects = new short[rectCount * 5]; // 一組rect五個 = img + x + y
											// + width + height
		for (int i = 0; i < rectCount; i++) {
			// rects[i][0] block_index img
			rects[i * 5] = is.readShort();
			rects[i * 5 + 1] = is.readShort();
			rects[i * 5 + 2] = is.readShort();
			rects[i * 5 + 3] = is.readShort();
			rects[i * 5 + 4] = is.readShort();
		}
		frameGroupCount = is.readShort();
		frames = new short[frameGroupCount][];
		for (int i = 0; i < frameGroupCount; i++) {
			short frameCount = is.readShort(); // frameCount 框框的個數 rect
			frames[i] = new short[frameCount * 4];
			for (int j = 0; j < frameCount; j++) {
				frames[i][j * 4] = is.readShort(); // rectBlockIndex
				frames[i][j * 4 + 1] = is.readShort(); // pos_x
				frames[i][j * 4 + 2] = is.readShort(); // pos_y
				frames[i][j * 4 + 3] = is.readShort(); // 翻轉
			}
			// Three shorts end each frame group; they are read only to keep the stream aligned and
			// are dropped.
			is.readShort();
			is.readShort();
			is.readShort();
		}

		sequenceCount = is.readShort(); // 總共有幾個指令集合
		// A boolean sits between the sequence count and the sequences and is read and dropped.
		is.readBoolean();

		sequences = new short[sequenceCount][]; // sequences[i][j]表示第i組指令集的第j個指令,
												// 指令內容是 frame 號碼
		for (int i = 0; i < sequenceCount; i++) {
			short seq = is.readShort();
			sequences[i] = new short[seq];
			// 指令members
			for (int j = 0; j < seq; j++) {
				sequences[i][j] = is.readShort();
			}
		}
	}

	/**
	 * Get the frame value at the given position in a certain piece.
	 */
	public final int sequenceAt(int piece_index, int step) {
		// sequences一組指令member每個是frame號碼
		return sequences[piece_index][step];

	}

	/**
	 * 將某一整個frame排出
	 */
	public final void drawFrame(Graphics mGraphics, int frame_index,
			int direction, int pos_x, int pos_y) {
		// direction參數：0-Right, 2-Left

		short[] frame = frames[frame_index]; // 将frame_index帧的内容给frame

		// 將frame的框圖依左右方向鏡射繪圖
		int index = 0;
		for (int i = 0; i < frame.length; i += 4) {
			// The mask reads the stored shorts as unsigned 0..65535, while the x and y offsets
			// below stay signed.
			index = frame[i]& 0xffff;

			int surface_index = rects[index * 5] & 0xffff;
			// ------rects一组五个------
			int rects_img_x = rects[index * 5 + 1] & 0xffff;
			int rects_img_y = rects[index * 5 + 2] & 0xffff;
			int rects_w = rects[index * 5 + 3] & 0xffff;
			int rects_h = rects[index * 5 + 4] & 0xffff;
			drawWidth = rects_w;
			drawHeight = rects_h;
			int drawX, drawY;
			int transform = 0;

			// These defaults stay in force when the direction is neither 0 nor 2 or the flip code
			// is not listed, and then transform stays 0.
			drawX = pos_x + frame[i + 1];
			drawY = pos_y + frame[i + 2];

			if (direction == 0) { // right
				switch (frame[i + 3]) 
				{
				case 0: 
					transform = 0; // 0(原始)
					drawX = pos_x + frame[i + 1];
					drawY = pos_y + frame[i + 2];
					break;
				case 1:
					transform = 2; // 2(左右鏡)
					drawX = pos_x + frame[i + 1];
					drawY = pos_y + frame[i + 2];
					break;
				case 4:
					transform = 5; // 5()
					drawX = pos_x + frame[i + 1];
					drawY = pos_y + frame[i + 2];
					break;
				case 5:
					transform = 7; // 7()
					drawX = pos_x + frame[i + 1];
					drawY = pos_y + frame[i + 2];
					break;
				case 8:
					transform = 3; // 3
					drawX = pos_x + frame[i + 1];
					drawY = pos_y + frame[i + 2];
					break;
				case 9:
					transform = 1; // 1
					drawX = pos_x + frame[i + 1];
					drawY = pos_y + frame[i + 2];
					break;
				case 16:
					transform = 6; // 6
					drawX = pos_x + frame[i + 1];
					drawY = pos_y + frame[i + 2];
					break;
				case 17:
					transform = 4; // 4
					drawX = pos_x + frame[i + 1];
					drawY = pos_y + frame[i + 2];
					break;
				}// end switch
			}

			else if (direction == 2) { // left
				// Facing left mirrors the piece around pos_x: with pos_x 100, offset 10 and width
				// 20 it is drawn from 70 to 90, mirroring 110 to 130 when facing right. Codes 4,
				// 5, 16 and 17 subtract rects_h instead of the width.
				switch (frame[i + 3]) {
				case 0:
					transform = 2; // 2(左右鏡)
					drawX = pos_x - frame[i + 1] - rects_w;
					drawY = pos_y + frame[i + 2];
					break;
				case 1:
					transform = 0; // 0(原始)
					drawX = pos_x - frame[i + 1] - rects_w;
					drawY = pos_y + frame[i + 2];
					break;
				case 4:
					transform = 7; // 7
					drawX = pos_x - frame[i + 1] - rects_h;
					drawY = pos_y + frame[i + 2];
					break;
				case 5:
					transform = 5; // 5
					drawX = pos_x - frame[i + 1] - rects_h;
					drawY = pos_y + frame[i + 2];
					break;
				case 8:
					transform = 1;
					drawX = pos_x - frame[i + 1] - rects_w;
					drawY = pos_y + frame[i + 2];
					break;
				case 9:
					transform = 3;
					drawX = pos_x - frame[i + 1] - rects_w;
					drawY = pos_y + frame[i + 2];
					break;
				case 16:
					transform = 4;
					drawX = pos_x - frame[i + 1] - rects_h;
					drawY = pos_y + frame[i + 2];
					break;
				case 17:
					transform = 6;
					drawX = pos_x - frame[i + 1] - rects_h;
					drawY = pos_y + frame[i + 2];
					break;
				}// end switch
			}
			// Image 99 is loaded on first use, then clipped to the piece and shifted so the source
			// rectangle lands at drawX, drawY; this path applies no transform.
			if (surface_index == 99) {
				if (GameScreen.titleImage == null) {
					Shared.loadTitleImage();
				}
				mGraphics.setClip(drawX, drawY, rects_w, rects_h);
				mGraphics.drawImage(GameScreen.titleImage, drawX - rects_img_x,
						drawY - rects_img_y, Graphics.LEFT | Graphics.TOP);

			} else {
				Shared.drawSprite(mGraphics, surface_index, rects_img_x,
						rects_img_y, rects_w, rects_h, transform, drawX,
						drawY,
						Graphics.LEFT | Graphics.TOP);
			}

		}
	}
}
