/*
 * Plays one sequence of a FrameSet: setSequence selects a sequence and rewinds to its first step,
 * nextFrame steps through it, and paint draws the current frame through FrameSet.drawFrame and
 * keeps its drawn size. frame stays -1 until setSequence runs, so setSequence has to come before
 * nextFrame or paint.
 */
import javax.microedition.lcdui.Graphics;

public class Animator {	
	
	private FrameSet frameSet;

	private int sequence; // 目前的動畫指令集編號
	private int frame; // 目前的frame編號
	private int seqLength; // Sequence 長度
	private int index; // 在sequence中的位置
	private int drawDirection;
	private boolean finished;
	private boolean loop;
	private boolean visible;

	int xPos;
	int yPos;
	int direction, stateCode;	

	int speedX;
	int speedY;
	
	
	int cellColumn;
	int cellRow;
	
	int frameWidth;
	int frameHeight;
	
	public Animator() {
		visible = true;
		drawDirection = 0;
		finished = false; 
		loop = false;
		sequence = -1;
		frame = -1;
	}  
	
	public Animator(FrameSet frameSet) {
		this();  
		this.frameSet = frameSet;
	}
	
	/**
	 * 设Sequence
	 */
	
	public final void setSequence(int animSeq) {
		sequence = animSeq;				
		seqLength = frameSet.sequences[sequence].length;
		index = 0;
		frame = frameSet.sequenceAt(sequence, 0); 
		finished = false;		
	}
	
	public final void drawAt(int x, int y) {
		paint( GameScreen.currentGraphics, x, y );
	}
	
	// 在指定位置繪製目前的frame
	public final void paint( Graphics g, int x, int y ) {
		if (visible) {
			frameSet.drawFrame( g, frame, drawDirection, x, y ); 
			// The size is copied after drawFrame runs, so it is this paint's frame.
			this.frameWidth  = frameSet.drawWidth;
			this.frameHeight = frameSet.drawHeight;
		}	
	}

	/**
	 * Advances one step; past the end a looping sequence wraps to step 0, while a non-looping one
	 * stays on its last step and sets finished, e.g. length 3: index 2 becomes 3, then 2 again.
	 */
	public final int nextFrame() {			
		index++; // 前進到下一個項目

		if (index >= seqLength) {
			if (loop) {
				index = 0;
			} 
			else {			
				index--;
				finished = true;
			}
		}	
		frame = frameSet.sequenceAt(sequence, index);
		return frame;
	}
	
	public final void setVisible(boolean v) {
		visible = v;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setLoop(boolean loop) {
		this.loop = loop;
	}	

	public final int getSequence() {
		return sequence;
	}

	public final boolean isFinished() {
		return finished;
	}	

	public final int getIndex() {
		return index;
	}
	 
}
