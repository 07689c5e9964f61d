/*
 * Runs the whole game on one full-screen canvas: a worker thread started by the constructor calls
 * updateFrame, updateMusic and a blocking repaint in turn, and pads each pass to at least
 * frameDelayMs. The integer screenState picks which update and paint pair runs, and setScreenState
 * does a state's entry work, such as scoring a cleared stage or resetting a continue screen,
 * before storing it. Key events set bits in keyState, and pollKeys turns them once per frame into
 * newly pressed bits that isKeyDown tests. Progress and a four-entry high-score table live in one
 * record-store record, MIDI players are driven through musicState, and a small text engine reads a
 * tagged section of a little-endian UTF-16 resource and splits it into lines and pages.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements PlayerListener, Runnable
{
    /**
     * Chooses which update and paint handler runs each frame. setScreenState sets it together with
     * entry work, while a few handlers assign it directly to skip that work.
     */
    public static int screenState;
    public static int helpPage;
    /**
     * Cleared by hideNotify and set by the constructor and showNotify. While it is false the run
     * loop keeps yielding but does no update, music or paint work.
     */
    boolean running;
    /**
     * When set, updateFrame runs only updatePaused and paint draws only the pause screen. Both the
     * pause key in play and hideNotify set it, and the resume keys in updatePaused clear it.
     */
    boolean pausedByUser;
    /**
     * Sub-step of the continue, result and name-entry screens. setScreenState resets it on
     * entering states 11, 18, 19 and 20, and the update handlers advance it.
     */
    static int screenPhase;
    static String helpTextPath = "/res/date/word.txt";
    /**
     * Shortest length of one frame in milliseconds; run busy-waits until this much time has passed
     * since the frame started.
     */
    int frameDelayMs = 80;
    /**
     * Zero-based stage index. After a stage is scored, setScreenState(19) moves it along 0, 1, 2,
     * 3, 4, 10, 5, 6, 7, 11, 8, 12, 9, 13, so 10 to 12 are the bonus stages and 13 marks a
     * finished game.
     */
    static int stageIndex;
    static PlayerCharacter player;
    Stage stageMap;
    /**
     * Frames spent in the current stage. The per-stage load and a continue reset it, and it is
     * subtracted from the time bonus.
     */
    static int playTime;
    /**
     * Set on entering the result screen: timeBonus from the time left, hitPointBonus as points per
     * remaining hit point. Both are 0 for bonus stages.
     */
    static int timeBonus;
    static int hitPointBonus;
    /**
     * roundScore is the current stage's score and is halved on a continue; totalScore collects
     * each roundScore when a stage is scored and is what gets saved and ranked.
     */
    static int roundScore;
    static int totalScore;
    /**
     * Starts at 5, grows by one per scored stage up to 9, and drops by one each time state 18 is
     * entered.
     */
    static int lives;
    static int highestRow;
    static Animator resultAnim;
    static Animator menuBackdrop;
    static Animator cursorAnim;
    static Animator continueAnim;
    static Animator pauseAnim;
    static Animator openingAnim;
    static Image titleImage;
    /**
     * One entry per hit point, indexed by the remaining count. 0 draws the icon, 10 makes it blink
     * until it turns to -1, which draws nothing. releaseStage drops the array.
     */
    static int[] hitPointSlots;
    static final int[] groupCounts = { 0, 0, 0, 0, 0, 3, 6, 4, 3, 6, 0, 0, 0 };
    static int[] groupLastMembers;
    static boolean playStarted;
    /**
     * Four scores kept in falling order, with names at the same indices. initHighScores fills them
     * with defaults, and the saved record stores and restores both arrays.
     */
    static int[] highScores;
    static String[] highScoreNames;
    static final String[] defaultNames = { "SHOWBU", "JUST", "ST", "SOC" };
    /**
     * Stage indices treated as bonus stages: no time or hit-point bonus, a different banner, track
     * 0 in play, and for the first one a background that does not scroll.
     */
    static final int[] bonusStages = { 10, 11, 12 };
    /**
     * When true, the pound key in play jumps straight to the result screen of the current stage.
     */
    boolean stageSkipEnabled = false;
    public static Image quitImage;
    /**
     * Chooses the page of state 12: true shows the yes-or-no question, false shows the quit image.
     * updateQuitConfirm clears it when yes is chosen.
     */
    public static boolean quitConfirmShown;
    /**
     * True once the store is known to hold a record. It decides between setRecord and addRecord
     * when saving, and loading reads only while it is set.
     */
    static boolean hasRecordStore = false;
    /**
     * Record id used for every save and load.
     */
    static int recordSlot = 1;
    static String recordStoreName = "elf";
    /**
     * Rank returned by insertHighScore, or -1 when the score did not place; name entry writes into
     * this slot.
     */
    static int newScoreIndex;
    static int loadStep;
    static int menuCursor;
    /**
     * Volume change per key press, and also the size of one segment of the volume bar, so levels 0
     * to 100 show 0 to 5 segments.
     */
    int volumeStep = 20;
    /**
     * Level edited on the music menu. It is pushed to the players and copied to musicVolume only
     * when the two differ.
     */
    static int volumeLevel;
    /**
     * Stage banner phase: 0 drops it in from bannerY -39, 1 holds it for 8 ticks, and 2 removes it
     * and lets play run.
     */
    static int bannerPhase;
    static int bannerY;
    /**
     * While set, the player and NPCs stand still and the direction keys pan the camera by panSpeed
     * pixels per frame.
     */
    static boolean panMode;
    static int panSpeed;
    /**
     * Toggled by paintSplash to blink the start prompt.
     */
    boolean blinkOn;
    static int gameMenuCursor;
    /**
     * Set by the fourth game menu entry. While true, the game menu shows only a return question
     * and reacts only to select and back.
     */
    boolean confirmReturn;
    static int blinkIndex;
    /**
     * Vertical position of the sliding player sprite on the continue screens, starting at 30.
     */
    static int slideY;
    /**
     * Step of state 18: 0 waits for a choice, 1 counts effectTimer before play resumes.
     */
    static int waitCounter;
    /**
     * Top of the black cover on the result screen; the score rows above it become visible as it
     * moves down.
     */
    int panelY;
    /**
     * Fill colour used by the opening, continue and result screens, picked from animation frames
     * or toggled by a timer.
     */
    static int backgroundColor;
    /**
     * Cell of the 9 by 3 letter grid on name entry: 0 to 25 are A to Z and 26 deletes.
     */
    static int nameCursor;
    static int cursorX;
    static int cursorY;
    static int rankY;
    static StringBuffer nameBuffer;
    /**
     * Scratch result of mapKeyCode; keyPressed and keyReleased use the value it returns.
     */
    int keyMask;
    /**
     * Bits of the keys now held, written by the key callbacks on the event thread and read by
     * pollKeys and isKeyHeld.
     */
    public static int keyState;
    /**
     * Bits set in keyState now but not at the previous poll. isKeyDown tests this, so a held key
     * acts only once.
     */
    public static int keyPressedNow;
    public static int keyStatePrev;
    /**
     * Counts polls during which any key is held.
     */
    public static int heldFrames;
    /**
     * Viewport in map pixels: x and y are its top-left corner, and width and height equal the view
     * size.
     */
    static Rect camera;
    static Rect viewRect;
    /**
     * Bounds for the camera's top-left corner: x from 0 to width and y from 0 to height, where
     * width and height are the map size minus the view size, never below 0.
     */
    static Rect cameraLimits;
    /**
     * Draw position of the stage background image, kept at 0 or below and derived from the camera
     * through scaleX and scaleY.
     */
    int bgOffsetX;
    int bgOffsetY;
    /**
     * Background-to-map size ratios in tenths, set during the per-stage load.
     */
    int scaleX;
    int scaleY;
    /**
     * Graphics of the paint call in progress, or null outside paint. drawSoftKey and
     * drawScrollArrows draw through it, so they work only from within paint.
     */
    static Graphics currentGraphics;
    /**
     * Music state saved by paintPaused when the pause screen first shows, and restored by
     * updatePaused.
     */
    public static int prevMusicState;
    /**
     * Track chosen by updateMusicStateFor and acted on by updateMusic.
     */
    public static int musicIndex;
    public static int musicState;
    public static boolean musicOn;
    public static int musicVolume;
    /**
     * Index of the track last handled by playMusic, or -1 before any; pauseMusic and stopMusic act
     * on it, and resumeMusic replays lastTrack.
     */
    public static int currentTrack = -1;
    public static int lastTrack = -1;
    /**
     * Plays left: -1 repeats forever, a positive value counts restarts at end of media, and 0
     * makes updateMusic do nothing. releaseMusic sets it to 0.
     */
    public static int loopCount = -1;
    /**
     * Number of MIDI players; initMusic loads one resource for each index from 0 to trackCount -
     * 1.
     */
    public static int trackCount = 4;
    public static boolean[] trackDone;
    public static Player[] players;
    public static VolumeControl[] volumeControls;
    /**
     * Section names for loadText, indexed by its tagIndex. setScreenState uses 0 for the help text
     * and 1 for the about text.
     */
    public static final char[][] sectionTags = { { 'H' }, { 'A' }, { 'S' },
        { 'P' }, { 'E' }, { 'D' }, { 'I' }, { 'C' }, { 'M' }, { 'G' }, { 'N' },
        { 'O' } };

    /**
     * Char after a backslash in loaded text: the first ends the line, and the second also ends the
     * page.
     */
    public static final char[] textEscapes = { 'n', 'p' };
    private static char[] textChars;
    private static int textLength;
    private static int lineCount;
    private static int lastLineIndex;
    private static int textHeight;
    private static int textWidth;
    private static int lineHeight;
    /**
     * For each line, the index of its first char in textChars and the index just past its last
     * drawn char.
     */
    private static int[] lineStarts;
    private static int[] lineEnds;
    /**
     * For each page, the 1-based number of its first line.
     */
    private static int[] paragraphStarts;
    private static int[] breakStarts;
    /**
     * Pixel step between rows of text: the font height plus 3.
     */
    private static int lineSpacing;
    /**
     * Drawing mode passed to layoutText: 3 centres each line, 4 scrolls the text upward, 5 runs it
     * as a marquee, and any other value left-aligns.
     */
    private static int alignMode;
    /**
     * Vertical scroll position in pixels for mode 4; -1 makes the next draw restart it.
     */
    private static int scrollOffset;
    /**
     * 0 wraps text char by char using font widths; any other value wraps at spaces with a fixed
     * width per char.
     */
    private static int scrollMode;
    /**
     * Marquee position for mode 5, moved left 2 px per draw; scrollWidth is the pixel width of the
     * whole text.
     */
    private static int scrollX;
    private static int scrollWidth;

    public GameScreen()
    {
        // Registers this canvas for other classes and clears any earlier quit request before the
        // loop starts.
        Shared.gameScreen = this;
        Shared.quitRequested = false;
        this.running = true;

        // Sets lineSpacing to the font height plus 3 and picks char wrapping for text layout.
        setTextSpacing(Shared.font.getHeight());

        screenState = 1;
        // State 15 runs the start-up load through updateLoading.
        setScreenState(15);

        Display.getDisplay(MyMidlet.instance).setCurrent(this);

        // Starts the frame loop in run once everything it reads has been set up above.
        new Thread(this).start();
    }

    public final void run()
    {
        // Loops until quitRequested is set, then releases the players and ends the MIDlet.
        while (!Shared.quitRequested)
        {
            // Yields on every pass, including passes while running is false, so the loop does not
            // hog the CPU while hidden.
            Thread.yield();
            if (this.running)
            {
                long startTime = System.currentTimeMillis();

                // tickCount advances once per frame and restarts at 0 past Integer.MAX_VALUE;
                // several screens reset it to time their own waits.
                Shared.tickCount += 1L;
                if (Shared.tickCount > Integer.MAX_VALUE)
                {
                    Shared.tickCount = 0L;
                }
                try
                {
                    // Game logic and input run first, then music for the possibly new state, then
                    // a repaint that finishes before the pass goes on.
                    updateFrame();
                    updateMusic();
                    flush();

                    long elapsed;
                    // Busy-waits with yields until frameDelayMs has passed; the elapsed >= 0 test
                    // ends the wait if the clock steps backwards. Example: if update and paint
                    // take 30 ms, the loop yields for about 50 ms more.
                    do
                    {
                        Thread.yield();
                    }
                    while (((elapsed = System.currentTimeMillis() - startTime) < this.frameDelayMs) && (elapsed >= 0L));
                }
                catch (Exception e)
                {
                    // An exception ends only the current frame; the loop goes on with the next
                    // one.
                    e.printStackTrace();
                }
            }
        }
        releaseMusic();
        MyMidlet.quit();
    }

    public final void flush()
    {
        // serviceRepaints returns only after the requested paint has run, so that paint finishes
        // before the next updateFrame changes state.
        repaint();
        serviceRepaints();
    }

    final void updatePaused()
    {
        // 655360 holds the bits mapKeyCode gives to key codes of absolute value 7 and 11, so
        // either key resumes. The keys are cleared so the same press does not reach the resumed
        // screen.
        if (isKeyDown(655360))
        {
            musicState = prevMusicState;
            this.pausedByUser = false;
            clearKeys();
        }
    }

    final void paintPaused()
    {
        // The earlier state is saved only on first entry, so repeated paints do not overwrite it
        // with 3. updatePaused restores it.
        if (musicState != 3)
        {
            prevMusicState = musicState;
            musicState = 3;
        }
        // Covers the whole screen with colour 0 before drawing the pause animation and captions.
        Shared.fillArea(0, 0, Shared.metrics[4], Shared.metrics[5], 0);

        pauseAnim.drawAt(Shared.metrics[8], Shared.metrics[11]);
        Shared.drawOutlinedText(currentGraphics, "游戏暂停", Shared.metrics[8], Shared.metrics[11] - 30, 33, 61695, 786687);

        Shared.drawOutlinedText(currentGraphics, "按右软键继续", Shared.metrics[8], Shared.metrics[11], 17, 5443962, 16773120);

        // Side 0 puts the caption at the bottom-right corner.
        drawSoftKey("继续", 0);
    }

    protected final void updateFrame()
    {
        // Polls first so every handler below sees this frame's newly pressed keys.
        pollKeys();

        if (this.pausedByUser)
        {
            updatePaused();
            return;
        }
        // While Shared.busy is set no screen logic runs, yet the keys were already polled, so
        // presses seen on such frames are lost.
        if (Shared.busy) {
            return;
        }
        switch (screenState)
        {
        case 9:
            updateGameMenu();
            break;
        case 1:
            screenState = 0;
            break;
        case 18:
            updateContinueScreen(1);
            break;
        case 2:
            updateSplash();
            break;
        case 19:
            updateResultPanel();
            break;
        case 15:
        case 17:
            updateLoading(screenState == 15 ? 0 : 1);
            break;
        case 3:
            updateTitleMenu();
            break;
        case 11:
            updateContinueScreen(0);
            break;
        case 16:
            updateMusicPrompt();
            break;
        case 8:
            updatePlaying();
            break;
        case 7:
            updateOpening();
            break;
        case 12:
            updateQuitConfirm();
            break;
        case 4:
            updateHelp();
            break;
        case 5:
            updateAbout();
            break;
        case 6:
            updateMusicMenu();
            break;
        case 20:
            updateNameEntry();
        }
    }

    final void releaseStage()
    {
        // Frees what a stage holds before leaving play for the title or the next load;
        // hitPointSlots must be set again before paintHud runs, since drawHitPoints reads its
        // length.
        hitPointSlots = null;
        Shared.resetDisplay();
        this.stageMap.release();
    }

    static final void initHighScores() {
        // Fresh arrays with the default table: entry i scores 40000 - 10000 * i, giving 40000,
        // 30000, 20000 and 10000.
        highScores = new int[4];
        highScoreNames = new String[4];
        for (int i = 0; i < 4; i++) {
            highScores[i] = (40000 - 10000 * i);
            highScoreNames[i] = defaultNames[i];
        }
    }

    final int insertHighScore()
    {
        // Scans from the top for the first entry that totalScore reaches; a tie ranks above the
        // old entry.
        for (int i = 0; i < highScores.length; i++)
        {
            if (totalScore >= highScores[i])
            {
                // Shifts the lower entries down one place and drops the last. Example: table
                // 40000, 30000, 20000, 10000 and totalScore 25000 give i = 2 and scores 40000,
                // 30000, 20000, 20000. Slot 2 keeps the old 20000 until name entry writes 25000
                // there.
                for (int j = highScores.length - 1; j > i; j--)
                {
                    highScores[j] = highScores[(j - 1)];
                    highScoreNames[j] = highScoreNames[(j - 1)];
                }
                // The name is blanked now; updateNameEntry later writes both score and name into
                // the returned slot.
                highScoreNames[i] = "";
                return i;
            }
        }
        // Below all four entries the table stays as it was.
        return -1;
    }

    static final boolean hasRecord()
    {
        boolean found = false;
        try
        {
            // Opens the store, creating it when missing, and checks only whether any record
            // exists.
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);

            RecordEnumeration re = store.enumerateRecords(null, null, false);

            if (re.hasNextElement())
            {
                found = true;
            }
            else
            {
                // An empty store also resets highScores and highScoreNames to the defaults as a
                // side effect.
                found = false;

                initHighScores();
            }
            re.destroy();

            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
        // Any failure, including failing to open the store, yields false without a report.
        return found;
    }

    /**
     * Both directions use one record layout in this order: stageIndex, totalScore, highestRow, lives,
     * then four pairs of a score int and a UTF name. The write and read branches must change
     * together.
     */
    static final void saveOrLoadRecord(boolean save, int index)
    {
        RecordStore store = null;
        try {
            // Creating the store when missing lets both saving and loading start from an empty
            // store.
            store = RecordStore.openRecordStore(recordStoreName, true);

            // The enumeration is only destroyed; records are reached by their id.
            RecordEnumeration re = store.enumerateRecords(null, null, false);

            if (save)
            {
                Shared.outBuffer = new ByteArrayOutputStream();
                Shared.outStream = new DataOutputStream(Shared.outBuffer);

                Shared.outStream.flush();

                // Writes the four progress ints and then the table, in the order the read branch
                // below expects.
                Shared.outStream.writeInt(stageIndex);
                Shared.outStream.writeInt(totalScore);
                Shared.outStream.writeInt(highestRow);
                Shared.outStream.writeInt(lives);

                for (int i = 0; i < 4; i++) {
                    Shared.outStream.writeInt(highScores[i]);
                    Shared.outStream.writeUTF(highScoreNames[i]);
                }
                byte[] record = Shared.outBuffer.toByteArray();
                // Once a record is known to exist it is overwritten in place at index; otherwise
                // new records are added.
                if (hasRecordStore) {
                    store.setRecord(index, record, 0, record.length);
                } else {
                    store.addRecord(record, 0, record.length);
                    store.addRecord(record, 0, record.length);
                }
                Shared.outBuffer.close();
                Shared.outStream.close();

                Shared.outBuffer = null;
                Shared.outStream = null;

                // From here on, saves overwrite and loads read.
                hasRecordStore = true;
            }
            else if (hasRecordStore)
            {
                byte[] buf = store.getRecord(index);

                Shared.inBuffer = new ByteArrayInputStream(buf);
                Shared.inStream = new DataInputStream(Shared.inBuffer);

                stageIndex = Shared.inStream.readInt();
                totalScore = Shared.inStream.readInt();
                highestRow = Shared.inStream.readInt();
                lives = Shared.inStream.readInt();

                // Fresh arrays replace the table, so earlier references to the old arrays no
                // longer see updates.
                highScores = new int[4];
                highScoreNames = new String[4];

                for (int i = 0; i < 4; i++)
                {
                    highScores[i] = Shared.inStream.readInt();
                    highScoreNames[i] = Shared.inStream.readUTF();
                    System.out.println("score=" + highScores[i] + ";name=" + highScoreNames[i]);
                }

                System.out.println("curstage=" + stageIndex);

                Shared.inStream.close();
                Shared.inBuffer.close();
                Shared.inStream = null;
                Shared.inBuffer = null;
            }

            re.destroy();
        }
        catch (Exception e)
        {
            // A failure is printed; when it stops a load midway, the globals read so far keep
            // their new values.
            e.printStackTrace();
        }
        try
        {
            // Closing runs after either branch, even after a failure above.
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void paint(Graphics g)
    {
        // Published for helpers such as drawSoftKey that take no Graphics argument.
        currentGraphics = g;

        if (this.pausedByUser)
        {
            // Pause replaces the current screen's paint and also skips the transition overlay.
            paintPaused();
        }
        else
        {
            switch (screenState)
            {
            case 2:
                paintSplash(g);
                break;
            case 3:
                paintTitleMenu(g);
                break;
            case 5:
                paintAbout(g);
                break;
            case 4:
                paintHelp(g);
                break;
            case 6:
                paintMusicMenu(g);
                break;
            case 7:
                paintOpening(g);
                break;
            case 8:
                paintPlaying(g);
                break;
            case 9:
                paintGameMenu(g);
                break;
            case 11:
                paintContinueScreen(0, g);
                break;
            case 18:
                paintContinueScreen(1, g);
                break;
            case 19:
                paintResultPanel(g);
                break;
            case 15:
            case 17:
                paintLoading(g);
                break;
            case 16:
                paintMusicPrompt(g);
                break;
            case 12:
                paintQuitConfirm(g);
                break;
            case 20:
                paintNameEntry(g);
            }

            // The transition effect is drawn last, over whichever screen painted.
            Shared.drawTransition();
        }

        // Cleared at the end, so currentGraphics is non-null only during paint.
        currentGraphics = null;
    }

    /**
     * Runs the entry actions for a screen state, then stores it in screenState and picks the
     * music. Code that must skip those actions assigns screenState directly.
     */
    public static final void setScreenState(int state)
    {
        switch (state)
        {
        case 3:
            Shared.resetDisplay();

            // Clearing playStarted makes the music and help menus return to the title instead of
            // the game menu.
            playStarted = false;

            // The cursor starts on entry 1, which continues through continueGame, when the store
            // already holds a record.
            if (hasRecord())
            {
                menuCursor = 1;
            }
            else
            {
                menuCursor = 0;
            }
            menuBackdrop.setSequence(0);
            cursorAnim.setSequence(4);

            Shared.drawFade(255, 20, 237, 255, 240, 0, 0, Shared.metrics[11] + 20, 1);

            break;
        case 4:
            // Help opens at its first page. Section 0 of the text resource is laid out
            // left-aligned, 10 px narrower than the screen.
            helpPage = 1;

            menuBackdrop.setSequence(3);

            loadTextAndLayout(helpTextPath, 0, Shared.font, 1, Shared.metrics[4] - 10, Layout.textPageHeight);

            break;
        case 5:
            // About uses section 1 and mode 3, which centres each line, in a width 6 px narrower
            // than the screen.
            helpPage = 1;

            menuBackdrop.setSequence(3);

            loadTextAndLayout(helpTextPath, 1, Shared.font, 3, Shared.metrics[4] - 6, Layout.textPageHeight);

            break;
        case 16:
            menuBackdrop.setSequence(2);
            break;
        case 17:
            Shared.resetDisplay();

            // The per-stage load starts from step 0 on the next frame.
            loadStep = 0;

            break;
        case 15:
            loadStep = 0;
            // Frees loaded resources before the start-up load brings them back at its step 5.
            Shared.unloadResources();
            break;
        case 20:
            // A score that did not place skips letter entry and goes straight to the ranking list.
            if (newScoreIndex < 0)
            {
                screenPhase = 1;
            }
            else
            {
                screenPhase = 0;
                nameCursor = 0;
                nameBuffer = new StringBuffer();
                // The player sprite is shown beside the score while a name is typed.
                player.setSequence(0);
                player.setVisible(true);
            }
            // Reads back the record saved just before this state is entered, so the table shown is
            // the stored one.
            saveOrLoadRecord(false, recordSlot);
            menuBackdrop.setSequence(3);
            break;
        case 6:
            // The menu edits a copy of the current volume.
            volumeLevel = musicVolume;
            menuBackdrop.setSequence(3);
            break;
        case 9:
            gameMenuCursor = 0;
            menuBackdrop.setSequence(1);

            cursorAnim.setSequence(4);

            break;
        case 8:
            Shared.resetDisplay();

            // With playStarted set, the music and help menus return to the game menu.
            playStarted = true;

            // The banner starts 39 px above the top, its own height, and drops in during
            // bannerPhase 0.
            bannerY = -39;

            bannerPhase = 0;

            Shared.startTransition(3, true, 2, 0);

            break;
        case 7:
            // Each opening gets a new animator, which updateOpening drops again on leaving.
            openingAnim = new Animator(Shared.frameSets[13]);
            openingAnim.setSequence(0);
            break;
        case 19:
            Shared.resetDisplay();

            // highestRow and the fill colour are reset before the scoring below.
            highestRow = 0;
            backgroundColor = 0;

            screenPhase = 0;

            if (stageIndex < 10)
            {
                // The time bonus allows (stageIndex + 2) * 500 and subtracts the play frames in
                // playTime. Index 2 gives 2000 - playTime, and it never goes below 0.
                timeBonus = ((stageIndex + 2) * 500 - playTime);
                if (timeBonus < 0)
                {
                    timeBonus = 0;
                }
                // hitPointBonus is paid per remaining hit point. Example: stageIndex 2, playTime
                // 1500 and 3 hit points give timeBonus 500 and hitPointBonus 150, so roundScore
                // grows by 500 + 3 * 150 = 950.
                hitPointBonus = ((stageIndex + 1) * 50);

                roundScore += timeBonus + player.hitPoints * hitPointBonus;
            }
            else
            {
                // Bonus stages and the finish (index 10 and up) pay neither bonus.
                timeBonus = 0;hitPointBonus = 0;
            }

            totalScore += roundScore;
            if (totalScore > Integer.MAX_VALUE)
            {
                totalScore = Integer.MAX_VALUE;
            }
            // Index 9, the last stage before the finish, uses its own result animation.
            if (stageIndex == 9)
            {
                resultAnim = new Animator(Shared.frameSets[14]);
                resultAnim.setSequence(0);
            }
            else
            {
                resultAnim = new Animator(Shared.frameSets[10]);
                resultAnim.setSequence(0);
            }
            // Each scored stage grants a life, capped at 9.
            lives += 1;
            if (lives > 9)
            {
                lives = 9;
            }

            // stageIndex moves on here, before the result screen shows, so that screen and the
            // save after it already use the next index. Example: index 4 becomes 10, the first
            // bonus stage, and index 10 becomes 5.
            switch (stageIndex)
            {
            case 4:
                stageIndex = bonusStages[0];
                break;
            case 7:
                stageIndex = bonusStages[1];
                break;
            case 8:
                stageIndex = bonusStages[2];
                break;
            case 9:
                stageIndex = 13;
                break;
            case 10:
                stageIndex = 5;
                break;
            case 11:
                stageIndex = 8;
                break;
            case 12:
                stageIndex = 9;
                break;
            default:
                stageIndex += 1;
            }
            break;
        case 18:
            Shared.resetDisplay();

            screenPhase = 0;
            player.setSequence(29);

            // The player sprite starts 30 px from the top and slides down during screenPhase 0.
            slideY = 30;
            continueAnim = new Animator(Shared.frameSets[12]);
            continueAnim.setSequence(0);
            waitCounter = 0;

            blinkIndex = 0;

            // tickCount restarts so the blink timing of screenPhase 1 begins from 0.
            Shared.tickCount = 0L;

            // Entering this continue screen costs one life.
            lives -= 1;
            break;
        case 11:
            Shared.resetDisplay();

            screenPhase = 0;
            player.setSequence(29);

            slideY = 30;
            continueAnim = new Animator(Shared.frameSets[12]);
            continueAnim.setSequence(0);
            blinkIndex = 0;

            Shared.startTransition(2, true, 2, 0);

            Shared.tickCount = 0L;

            // Score and lives go back to their starting values.
            totalScore = 0;
            lives = 5;
        }

        screenState = state;

        // Picks the track for the new state and asks for playback if music is on.
        updateMusicStateFor(screenState);
    }

    /**
     * Loading is spread over frames: loadStep rises by one per call, and only steps 5, 10, 15 and
     * 38 do work. Mode 0 is the start-up load (state 15) and mode 1 is the per-stage load (state
     * 17). Step 38 changes state, so the count stops at 39.
     */
    public final void updateLoading(int which)
    {
        switch (which)
        {
        case 0:
            switch (loadStep)
            {
            case 5:
                // Step 5 loads the shared resources.
                Shared.loadResources();
                break;
            case 10:
                // The three menu animators share frame set 11 and differ only by the sequence each
                // screen sets.
                cursorAnim = new Animator(Shared.frameSets[11]);
                menuBackdrop = new Animator(Shared.frameSets[11]);
                pauseAnim = new Animator(Shared.frameSets[11]);
                break;
            case 15:
                this.stageMap = new Stage();
                // The camera is sized to the view at the origin, and viewRect is built from the
                // view's centre.
                camera = new Rect(0, 0, Layout.viewWidth, Layout.viewHeight);

                viewRect = new Rect(Layout.viewWidth >> 1,
                  Layout.viewHeight >> 1);

                cameraLimits = new Rect();
                // The record check must come before the load, because saveOrLoadRecord reads only
                // when hasRecordStore is set.
                hasRecordStore = hasRecord();

                saveOrLoadRecord(false, recordSlot);

                System.out.println("hasrecord=" + hasRecordStore);

                break;
            case 38:
                // All players are created here, before music is first needed.
                initMusic(-1);
                // The earlier music choice decides on or off; either way the splash screen
                // follows.
                if (IntroCanvas.isMusicOn())
                {
                    musicOn = true;
                    musicState = 1;
                    setScreenState(2);
                }
                else
                {
                    musicOn = false;
                    musicState = 4;
                    setScreenState(2);
                }
                break;
            default:
                break;
            }
            break;
        case 1:
            switch (loadStep)
            {
            case 5:
                // The stage map loads first, because the ratios and limits at step 10 depend on
                // its sizes.
                this.stageMap.loadStage();
                break;
            case 10:
                // This is a ratio in tenths. Stage.bgWidth 30 over Stage.mapWidth 40 gives 7, so
                // bgOffsetX moves 0.7 px per px of camera.
                this.scaleX = (Stage.bgWidth * 10 / Stage.mapWidth);

                // Same tenths ratio for the vertical axis.
                this.scaleY = (Stage.bgHeight * 10 / Stage.mapHeight);

                // Example: 40 tiles of 16 px and a 240 px camera give an x limit of 640 - 240 =
                // 400; a map narrower than the camera gives 0.
                cameraLimits.set(0, 0, Math.max(0, Stage.tileWidth * Stage.mapWidth - camera.width),
                  Math.max(0, Stage.tileHeight * Stage.mapHeight - camera.height));

                break;
            case 15:
                // Loads the stage data numbered stageIndex + 1, the same argument a continue uses
                // to restart this stage, then centres the camera on the player.
                Shared.loadStage(stageIndex + 1);

                moveCameraTo(player.xPos, player.yPos);

                // Same formula as in moveCameraTo, without its clamping, to place the background
                // before the first frame.
                this.bgOffsetX = (camera.x * this.scaleX / 10);
                this.bgOffsetY = (camera.y * this.scaleY / 10);
                this.bgOffsetX = (0 - this.bgOffsetX);
                this.bgOffsetY = (0 - this.bgOffsetY);

                System.out.println("bgOddX=" + this.scaleX + ";bgOddY=" + this.scaleY);
                System.out.println("bgX=" + this.bgOffsetX + ";bgY=" + this.bgOffsetY);
                break;
            case 38:
                // Time and stage score start at 0 for each stage.
                playTime = 0;

                roundScore = 0;

                // The first stage opens with the intro animation; later ones go straight to play.
                if (stageIndex == 0)
                {
                    setScreenState(7);
                }
                else
                {
                    setScreenState(8);
                }
                break;
            default:
                break;
            }
            break;
        }

        loadStep += 1;
    }

    public final void paintLoading(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, Shared.metrics[4], Shared.metrics[5]);

        Shared.drawText(g, "数据载入中...", Shared.metrics[8], 254, 33, 16776960);

        Shared.drawSprite(g, 14, 0, 0, 80, 15, 0, Layout.loadBarX, 256, 20);

        Shared.drawSprite(g, 14, 0, 0, 80, 15, 2, Layout.loadBarX + 80, 256, 20);

        Shared.drawSprite(g, 14, 81, 4, 4, 7, 0, Layout.loadTickX, 260, 20);

        // One 4 px tick for each step already passed, from 1 to loadStep - 1. At step 38 the last
        // tick lands at +148, where the end piece is drawn over it.
        if (loadStep >= 1)
        {
            for (int i = 1; i < loadStep; i++)
            {
                Shared.drawSprite(g, 14, 86, 4, 4, 7, 0, Layout.loadTickX + i * 4, 260, 20);
            }
        }

        if (loadStep == 38)
        {
            Shared.drawSprite(g, 14, 91, 4, 4, 7, 0, Layout.loadTickX + 148, 260, 20);
        }
    }

    private void updateTitleMenu()
    {
        // 4100 holds the bits of key code 1 and digit 2. Adding length - 1 modulo length moves up
        // with wrap-around and never goes negative: with 6 items, 0 goes to 5.
        if (isKeyDown(4100))
        {
            menuCursor = (menuCursor + (Layout.itemFrames.length - 1)) % Layout.itemFrames.length;
        }
        else
        {
            // 16640 holds key code 2 and digit 8; this moves down with wrap-around.
            if (isKeyDown(16640))
            {
                menuCursor = (menuCursor + 1) % Layout.itemFrames.length;
            }
            else
            {
                // 327712 holds the masks of key codes 5 and 6, and the code 5 mask also carries
                // digit 5's bit.
                if (isKeyDown(327712))
                {
                    switch(menuCursor)
                    {
                        case 0:
                            // New game: progress is reset before the per-stage load.
                            resetGame();
                            setScreenState(17);
                            break;
                        case 1:
                            // Continue: loads the saved progress, or starts fresh when there is
                            // none or the game was finished.
                            continueGame();
                            setScreenState(17);
                            break;
                        case 2:
                            setScreenState(6);
                            break;
                        case 3:
                            // Opens the home page and stays on the title.
                            openHomePage();
                            break;
                        case 4:
                            setScreenState(4);
                            break;
                        case 5:
                            // quitConfirmShown selects the question page of state 12.
                            quitConfirmShown=true;
                            setScreenState(12);
                            break;
                    }

                }
            }
        }
    }

    private void paintTitleMenu(Graphics g)
    {
        g.setClip(0, 0, Shared.metrics[4], Shared.metrics[5]);

        Shared.drawPanel(g, Shared.metrics[4]);

        menuBackdrop.drawAt(Shared.metrics[8], Shared.metrics[11]);

        // Every item but the selected one gets a plain button frame; the selected one gets the
        // animated cursor instead.
        for (int i = 0; i < Layout.itemFrames.length; i++)
        {
            if (i != menuCursor)
            {
                Shared.drawSprite(g, 23, Layout.buttonRects[0][0], Layout.buttonRects[0][1],
          Layout.buttonRects[0][2],
          Layout.buttonRects[0][3], 0, Layout.itemPositions[i][0], Layout.itemPositions[i][1], 20);
            }

        }

        cursorAnim.drawAt(Layout.itemPositions[menuCursor][0],
          Layout.itemPositions[menuCursor][1]);

        // The cursor animation is advanced and set looping on each paint.
        cursorAnim.nextFrame();
        cursorAnim.setLoop(true);

        // Item labels: item 3 uses a 35 by 44 graphic from row 144, item 4 a 33 by 36 graphic, and
        // the rest 18 px rows chosen by itemFrames.
        for (int i = 0; i < Layout.itemFrames.length; i++)
        {
            if (i == 3)
            {
                Shared.drawSprite(g, 24, 0, 144, 35, 44, 0,
          Layout.itemPositions[i][0] + Layout.itemOffsetX,
          Layout.itemPositions[i][1] + Layout.itemOffsetY - 12, 20);
            }
            else if (i == 4)
            {
                Shared.drawSprite(g, 24, 0, Layout.itemFrames[i] * 18, 33, 36, 0,
          Layout.itemPositions[i][0] + Layout.itemOffsetX,
          Layout.itemPositions[i][1] + Layout.itemOffsetY - 6, 20);
            }
            else
            {
                Shared.drawSprite(g, 24, 0, Layout.itemFrames[i] * 18, 33, 18, 0,
          Layout.itemPositions[i][0] + Layout.itemOffsetX,
          Layout.itemPositions[i][1] + Layout.itemOffsetY, 20);
            }
        }
    }

    final void updateMusicMenu()
    {
        // Up and down switch music on or off; musicState lets updateMusic start or stop the track
        // later in the same pass of run.
        if (isKeyDown(4100))
        {
            musicOn = true;
            musicState = 1;
        }
        else if (isKeyDown(16640))
        {
            musicOn = false;
            musicState = 4;
        }
        else if (isKeyDown(32784))
        {
            // 32784 holds key code 3 and digit 4, and 8256 key code 4 and digit 6; steps of 20 are
            // clamped to 0 through 100.
            volumeLevel -= this.volumeStep;
            if (volumeLevel < 0)
            {
                volumeLevel = 0;
            }
        }
        else if (isKeyDown(8256))
        {
            volumeLevel += this.volumeStep;
            if (volumeLevel > 100)
            {
                volumeLevel = 100;
            }
        }
        // Only a changed level is pushed to all players, so unchanged frames make no control
        // calls.
        if (volumeLevel != musicVolume)
        {
            for (int i = 0; i < trackCount; i++)
            {
                volumeControls[i].setLevel(volumeLevel);
            }

            musicVolume = volumeLevel;
        }

        // The back keys return to the game menu during play and to the title otherwise.
        if (isKeyDown(655360))
        {
            if (playStarted)
                setScreenState(9);
            else
                setScreenState(3);
        }
    }

    final void paintMusicMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Shared.metrics[4], Shared.metrics[5]);

        menuBackdrop.drawAt(Shared.metrics[8], Shared.metrics[11]);

        // Shift binds looser than minus, so this centres a line metrics[7] tall in a 100 px band
        // starting at y 30.
        Shared.drawOutlinedText(g, "音乐设置", Shared.metrics[8], 30 + (100 - Shared.metrics[7] >> 1), 17, 5443962, 16773120);

        int y = 0;
        int x = 0;

        int ystart = 189;

        // volume bar: five segments plus spacing
        int len = 5 * Layout.buttonRects[1][2] + 8;

        // (metrics[4] - len) >> 1 centres the bar; len covers five segments and four 2 px gaps.
        int xstart = Shared.metrics[4] - len >> 1;

        // One segment per volumeStep of the applied volume: 60 draws 3 segments, each 2 px after
        // the previous one.
        for (int i = 0; i < musicVolume / this.volumeStep; i++)
        {
            Shared.drawSprite(g, 23, Layout.buttonRects[1][0], Layout.buttonRects[1][1],
          Layout.buttonRects[1][2],
          Layout.buttonRects[1][3], 0, xstart + (Layout.buttonRects[1][2] + 2) * i, ystart, 20);

        }

        // Offset that centres a text line metrics[7] tall on the segment row.
        y = Shared.metrics[7] - Layout.buttonRects[1][3] >> 1;

        x = xstart - Shared.metrics[6] - 5;
        int highX = xstart + len + 5;

        Shared.drawText(g, "低", x, ystart - y, 20, 16773120);

        Shared.drawText(g, "高", highX, ystart - y, 20, 16773120);

        // The active choice is drawn in the other colour, and the marker sprite sits left of it.
        Shared.drawText(g, "开启", Shared.metrics[8], 222, 17,
          musicOn ? 15728895 : 16773120);

        Shared.drawText(g, "关闭", Shared.metrics[8], 222 + Shared.metrics[7] + 3, 17,
          musicOn ? 16773120 : 15728895);

        y = Shared.metrics[7] - Layout.buttonRects[2][3] >> 1;
        x = Shared.metrics[8] - Shared.metrics[6] - 3 - Layout.buttonRects[2][2];
        int choiceY = musicOn ? 222 : 222 + Shared.metrics[7] + 3;

        Shared.drawSprite(g, 23, Layout.buttonRects[2][0], Layout.buttonRects[2][1],
          Layout.buttonRects[2][2],
          Layout.buttonRects[2][3], 0, x, choiceY + y, 20);

        drawSoftKey("返回", 0);
    }

    final void updateHelp()
    {
        // Page keys are read before the back key, so both can act on one frame.
        updateHelpScroll();
        if (isKeyDown(655360))
        {
            // The text buffers are dropped on leaving.
            resetText();
            if(playStarted)
                setScreenState(9);
            else
                setScreenState(3);
        }
    }

    final void paintHelp(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, Shared.metrics[4], Shared.metrics[5]);

        menuBackdrop.drawAt(Shared.metrics[8], Shared.metrics[11]);

        Shared.drawOutlinedText(g, "帮助信息", Shared.metrics[8], 30 + (100 - Shared.metrics[7] >> 1), 17, 5443962, 16773120);

        g.setColor(16773120);
        // The page starts just below the top marker, whose top is at y 130.
        drawTextPage(g, helpPage, 5, 130 + Layout.buttonRects[3][3] + 3);

        drawScrollArrows(helpPage, getPageCount());
        drawSoftKey("返回", 0);
    }

    private void drawScrollArrows(int current, int total)
    {
        // Both markers share an x centred on the width of sprite rectangle 3.
        int x = Shared.metrics[4] - Layout.buttonRects[3][2] >> 1;

        // A marker near the bottom shows while later pages exist, and one at y 130 while earlier
        // pages exist.
        if (current < total)
        {
            Shared.drawSprite(currentGraphics, 23, Layout.buttonRects[4][0], Layout.buttonRects[4][1],
          Layout.buttonRects[4][2],
          Layout.buttonRects[4][3], 0, x, Shared.metrics[5] - 3 - Layout.buttonRects[3][3], 20);

        }

        if (current > 1)
        {
            Shared.drawSprite(currentGraphics, 23, Layout.buttonRects[3][0], Layout.buttonRects[3][1],
          Layout.buttonRects[3][2],
          Layout.buttonRects[3][3], 0, x, 130, 20);
        }
    }

    final void updateAbout()
    {
        // Unlike help, back is checked before paging, and this screen always returns to the title.
        if (isKeyDown(655360))
        {
            resetText();

            setScreenState(3);
        }

        updateHelpScroll();
    }

    final void paintAbout(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, Shared.metrics[4], Shared.metrics[5]);

        menuBackdrop.drawAt(Shared.metrics[8], Shared.metrics[11]);

        Shared.drawOutlinedText(g, "关于", Shared.metrics[8], 30 + (100 - Shared.metrics[7] >> 1), 17, 5443962, 16773120);

        g.setColor(16773120);
        drawSoftKey("返回", 0);
    }

    final void updateOpening()
    {
        // The fill is colour 0 except on frames 37 to 39, which each use a fixed colour.
        backgroundColor = 0;

        if (openingAnim.getIndex() == 37)
        {
            backgroundColor = 4408131;
        }
        else if (openingAnim.getIndex() == 38)
        {
            backgroundColor = 11316396;
        }
        else if (openingAnim.getIndex() == 39)
        {
            backgroundColor = 16777215;
        }
        // Either the back keys or the end of the animation enter play.
        if ((isKeyDown(655360)) ||
          (openingAnim.isFinished()))
        {
            // openingAnim is cleared before leaving. Only setScreenState(7) creates it again, and
            // paintOpening needs it.
            openingAnim = null;

            Shared.resetDisplay();
            setScreenState(8);
        }
    }

    final void paintOpening(Graphics g)
    {
        Shared.fillArea(0, 0, Shared.metrics[4], Shared.metrics[5], backgroundColor);
        openingAnim.drawAt(Shared.metrics[8], Shared.metrics[11]);

        // Advances one frame per paint, so the animation speed follows the frame rate.
        openingAnim.nextFrame();

        drawSoftKey("跳过", 0);
    }

    /**
     * While quitConfirmShown is set, yes moves on to the image page and no returns to the title
     * without rerunning setScreenState(3). On the image page either key ends the loop, and yes first
     * opens the home page.
     */
    final void updateQuitConfirm()
    {
        boolean yes = false;
        boolean no = false;

        // 65536 is the mask of key code 6 and 131072 that of key code 7.
        if (isKeyDown(65536))
            yes = true;
        else if (isKeyDown(131072)) {
            no = true;
        }
        if (quitConfirmShown)
        {
            if (yes) {
                quitConfirmShown = false;
            } else if (no) {
                screenState = 3;
            }
        }
        else if (yes)
        {
            openHomePage();
            // Setting quitRequested ends the run loop, which then releases the players and quits.
            Shared.quitRequested = true;
        }
        else if (no)
        {
            Shared.quitRequested = true;
        }
    }

    public final void openHomePage()
    {
        try {
            // Asks the platform to open a fixed address; a failure is only printed.
            MyMidlet.instance.platformRequest("http://portal.example/go/game");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void paintQuitConfirm(Graphics g)
    {
        g.setColor(0);

        g.setClip(0, 0, Shared.metrics[4], Shared.metrics[5]);

        g.fillRect(0, 0, Shared.metrics[4], Shared.metrics[5]);
        if(quitConfirmShown) {
            g.setFont(Shared.font);

            g.setColor(16777215);

            // Anchor 17 is HCENTER|TOP; the two answers sit at the bottom-left and bottom-right
            // corners.
            g.drawString("是否退出游戏？", Layout.screenWidth / 2, Layout.screenHeight - 40, 17);
            g.drawString("是", 2, Layout.screenHeight - 20 - 2, 0);

            // The right-hand answer is inset by the width of one full-width glyph plus 2 px.
            g.drawString("否", Layout.screenWidth - (Shared.font.stringWidth("测") + 2), Layout.screenHeight - 20 - 2, 0);
        }
        else
        {
            // The image is loaded on first use and kept for later paints.
            if(quitImage==null)
            {
                try {
                    quitImage = Image.createImage("/box/quit/quit.png");
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            g.drawImage(quitImage,0,0,0);
        }
    }

    private void paintHud(Graphics g)
    {
        int y = 0;

        // Top row from the left: icon 11, icon 9, the lives digit and the hit-point icons. Each y
        // centres a piece on icon 11's height, and a - b >> 1 means half the difference, since
        // shift binds looser than minus.
        drawIcon(g, 11, 3, 3);

        y = Layout.iconRects[11][3] - Layout.iconRects[9][3] >> 1;
        int x = 3 + (Layout.iconRects[11][2] + 1);

        drawIcon(g, 9, x, 3 + y);

        y = Layout.iconRects[11][3] - Layout.digitSizes[2][1] >> 1;
        x += (Layout.iconRects[9][2] + 1);

        drawNumber(2, g, lives, x, 3 + y);

        drawHitPoints(g, x +
          (Layout.digitSizes[2][0] + 1), 3 + y);

        // Four digit widths are reserved at the right edge, matching playTime's cap of 9999.
        x = Shared.metrics[4] - 3 - 4 * Layout.digitSizes[0][0];

        y = Layout.iconRects[10][3] - Layout.digitSizes[0][1] >> 1;

        drawNumber(0, g, playTime, x, 3 + y);

        // Icons 8 and 10 are placed right to left in front of the time digits.
        x -= (Layout.iconRects[8][2] + 1);

        drawIcon(g, 8, x, 3);

        drawIcon(g, 10, x -= (Layout.iconRects[10][2] + 1), 3);

        // Bottom row: icon 0, icon 8 and the stage score, 3 px above the bottom edge.
        int bottomY = Shared.metrics[5] - 3 - Layout.iconRects[0][3];

        drawIcon(g, 0, 3, bottomY);

        x = 3 + (Layout.iconRects[0][2] + 1);

        drawIcon(g, 8, x, bottomY + (
          Layout.iconRects[0][3] - Layout.iconRects[8][3] >> 1));

        x += (Layout.iconRects[8][2] + 1);

        y = Layout.iconRects[0][3] - Layout.digitSizes[0][1] >> 1;

        drawNumber(0, g, roundScore, x, bottomY + y);
    }

    private void drawHitPoints(Graphics g, int startX, int offset)
    {
        // Slots are drawn left to right, each step the width of icon 13 plus 1 px.
        for (int i = 0; i < hitPointSlots.length; i++)
        {
            // a value of 10 blinks for a few frames, then the slot is cleared
            if (hitPointSlots[i] == 10)
            {
                // Odd effectTimer values draw the icon, so it flashes on alternate paints.
                if (Shared.effectTimer % 2L != 0L)
                {
                    drawIcon(g, 12, startX + (Layout.iconRects[13][2] + 1) * i, offset);
                }

                // Once effectTimer reaches 8 the slot becomes -1 and is no longer drawn.
                if (Shared.effectTimer >= 8L)
                {
                    hitPointSlots[i] = -1;
                }
                // The timer is shared and advances once per blinking slot on each paint.
                Shared.effectTimer += 1L;
            }
            if (hitPointSlots[i] == 0)
            {
                drawIcon(g, 12, startX + (Layout.iconRects[13][2] + 1) * i, offset);
            }
        }
    }

    static final void loseHitPoint()
    {
        // The count drops first, so the slot that blinks is the one at the new count: going from 3
        // to 2 marks slot 2. At least one hit point must be left, or the index would be -1.
        player.hitPoints -= 1;

        // Restarts the blink timer read by drawHitPoints.
        Shared.effectTimer = 0L;

        hitPointSlots[player.hitPoints] = 10;
    }

    private synchronized void updatePlaying()
    {
        // 131072 (key code 7) pauses with the pause animation; the rest of this frame's update
        // still runs below.
        if (isKeyDown(131072))
        {
            pauseAnim.setSequence(2);

            this.pausedByUser = true;
        }
        else
        {
            // 65536 (key code 6) opens the game menu and skips the rest of the frame.
            if (isKeyDown(65536))
            {
                setScreenState(9);
                return;
            }
            // With moveMode 0, this key toggles panMode. In that mode the player and NPCs
            // stand still and the keys pan the camera.
            if ((player.moveMode == 0) && (isKeyDown(512)))
            {
                // The toggle key is digit 9 (bit 512); entering pan mode also sets panSpeed.
                if (!panMode)
                {
                    beginPan();
                }
                else
                {
                    panMode = false;
                }
            }
        }

        // 2048 is the pound key's bit.
        if ((stageSkipEnabled) && (isKeyDown(2048)))
        {
            setScreenState(19);
            return;
        }
        switch (bannerPhase)
        {
        case 0:
            // The banner drops 15 px per frame and rests at metrics[11] - 19.
            bannerY += 15;
            if (bannerY >= Shared.metrics[11] - 19)
            {
                bannerY = (Shared.metrics[11] - 19);

                bannerPhase = 1;
                // tickCount restarts so phase 1 holds the banner for 8 frames.
                Shared.tickCount = 0L;
            }
            break;
        case 1:
            if (Shared.tickCount >= 8L)
            {
                // From phase 2 on, paintPlaying no longer draws the banner.
                bannerPhase = 2;
            }
            break;
        case 2:
        {
            // The position from before the update is handed to updateCell afterwards.
            int x = player.xPos;
            int y = player.yPos;

            if (!panMode)
            {
                player.update();

                // blocked is cleared after the player's own update and before the NPCs update.
                player.blocked = false;

                for (int i = 0; i < Stage.npcs.length; i++)
                {
                    Stage.npcs[i].update();
                }

                player.updateCell(x, y);
            }
            else
            {
                // While panning only the camera moves, but the play time still counts.
                updateCameraKeys();
            }
            // playTime counts play frames, capped at 9999 to fit four HUD digits, and it reduces
            // the time bonus.
            if (playTime < 9999)
            {
                playTime += 1;
            }
            break;
        }
        }
    }

    private void beginPan()
    {
        panSpeed = 8;
        panMode = true;
    }

    /**
     * Pans panSpeed px per frame in one direction while a key is held. The limits keep the player
     * in view. Left stops at xPos + 12 - viewWidth (not below 0 nor past the map edge) and right at
     * xPos - 12 or the map edge. Up stops at yPos - viewHeight and down at yPos - height or the map edge.
     */
    private void updateCameraKeys()
    {
        // Only one direction acts per frame, checked in the order up, down, left, right, and only
        // while a key is held.
        if (isKeyHeld(4100))
        {
            camera.y -= panSpeed;
            int value = player.yPos - Layout.viewHeight > 0 ?
          player.yPos -
          Layout.viewHeight : 0;

            if (camera.y < value)
            {
                camera.y = value;
            }

        }
        else if (isKeyHeld(16640))
        {
            camera.y += panSpeed;

            int value = player.yPos - player.frameHeight;

            // Example for down: yPos 300, frameHeight 32 and a 400 px map with a 320 px view give
            // the smaller of 268 and 80, so camera.y stops at 80.
            int max = Stage.tileHeight * Stage.mapHeight - Layout.viewHeight;

            if (value < max)
            {
                max = value;
            }
            if (camera.y > max)
            {
                camera.y = max;
            }
        }
        else if (isKeyHeld(32784))
        {
            camera.x -= panSpeed;

            int value = player.xPos + 12 - Layout.viewWidth;
            if (value <= 0)
            {
                value = 0;
            }
            else if (value > cameraLimits.width)
            {
                value = cameraLimits.width;
            }
            if (camera.x < value)
            {
                camera.x = value;
            }

        }
        else if (isKeyHeld(8256))
        {
            camera.x += panSpeed;
            int value = player.xPos - 12;

            int max = Stage.tileWidth * Stage.mapWidth - Layout.viewWidth;
            if (value < max)
            {
                max = value;
            }
            if (camera.x > max)
            {
                camera.x = max;
            }
        }
    }

    private void paintPlaying(Graphics g)
    {
        // The camera follows the player except while panning, when it stays where the keys left
        // it.
        if (!panMode)
        {
            moveCameraTo(player.xPos, player.yPos);
        }
        // While exitPhase is 2 and Shared.isReady(), the map, NPCs and HUD are skipped and
        // only the player is drawn.
        if ((player.exitPhase != 2) || (!Shared.isReady()))
        {
            // Drawn back to front: background image, tiles, items and NPCs except kind 12, then
            // the player, the HUD and the banner.
            g.drawImage(this.stageMap.stageImage, this.bgOffsetX, this.bgOffsetY, 20);

            this.stageMap.drawTiles(camera.x, camera.y, g);

            this.stageMap.drawItems(g, camera.x, camera.y);

            for (int i = 0; i < Stage.npcs.length; i++)
            {
                if (Stage.npcs[i].kind != 12)
                {
                    Stage.npcs[i].paint(g);
                }
            }
        }

        player.paint(g);
        if ((player.exitPhase != 2) || (!Shared.isReady()))
        {
            paintHud(g);
        }
        // The banner shows while it drops in and while it holds.
        if ((bannerPhase == 0) || (bannerPhase == 1))
        {
            paintStageBanner(g);
        }
    }

    public final void paintStageBanner(Graphics g)
    {
        // Bonus stages show a single 127 by 127 picture centred across the screen.
        if ((stageIndex == bonusStages[0]) ||
          (stageIndex == bonusStages[1]) ||
          (stageIndex == bonusStages[2]))
        {
            Shared.drawSprite(g, 31, 0, 0, 127, 127, 0,
              Shared.metrics[4] - 127 >> 1,
              bannerY, 20);
        }
        else
        {
            int originX = Shared.metrics[4] - 111 >> 1;

            Shared.drawSprite(g, 25, 0, 20, 111, 39, 0, originX, bannerY, 20);

            // Other stages show a 111 px plaque with the stage number 1 to 10 at +50; 10 has two
            // digits, so it starts half a digit further left.
            int stageNum = stageIndex + 1;

            if (stageNum == 10)
            {
                originX -= (Layout.digitSizes[4][0] >> 1);
            }
            drawNumber(4, g, stageNum, originX + 50, bannerY + 15);
        }
    }

    public final void paintMusicPrompt(Graphics g)
    {
        Shared.fillArea(0, 0, Shared.metrics[4], Shared.metrics[5], 0);

        menuBackdrop.drawAt(Shared.metrics[8], Shared.metrics[11]);

        Shared.drawOutlinedText(g, "是否打开音乐?", Shared.metrics[8], Shared.metrics[11], 17, 5443962, 16773120);

        // Side 1 draws at the bottom-left and side 0 at the bottom-right.
        drawSoftKey("是", 1);
        drawSoftKey("否", 0);
    }

    public final void updateMusicPrompt()
    {
        // The select keys (codes 5 and 6) turn music on and the back keys (codes 7 and 11) turn it
        // off; both go on to the splash screen.
        if (isKeyDown(327712))
        {
            musicOn = true;
            musicState = 1;
            setScreenState(2);
        }
        else if (isKeyDown(655360))
        {
            musicOn = false;
            musicState = 4;
            setScreenState(2);
        }
    }

    private void updateSplash()
    {
        // Any key newly pressed this frame leaves for the title.
        if (keyPressedNow != 0)
        {
            Shared.resetDisplay();

            setScreenState(3);
        }
    }

    private void paintSplash(Graphics g)
    {
        Shared.fillArea(0, 0, Shared.metrics[4], Shared.metrics[5], 0);

        Shared.drawSprite(g, 32, 0, 0, 240, 320, 0, 0, 0, 20);

        if (this.blinkOn)
        {
            Shared.drawOutlinedText(g, "按任意键开始", Shared.metrics[8], Shared.metrics[5] - 30, 17, 5443962, 16773120);
        }

        // The prompt toggles every 10 ticks, which at 80 ms per frame is about 0.8 s each way; the
        // toggle happens in paint, after drawing.
        if (Shared.tickCount % 10L == 0L)
        {
            this.blinkOn = (!this.blinkOn);
        }
    }

    final void updateGameMenu()
    {
        if (confirmReturn) {
            // In the return question, select saves and goes to the title and back stays in the
            // menu; other keys do nothing.
            if (isKeyDown(327712))
            {
                // The stage is freed before the save.
                releaseStage();
                saveOrLoadRecord(true, recordSlot);
                setScreenState(3);
                confirmReturn = false;
            }
            else if (isKeyDown(655360))
            {
                confirmReturn = false;
            }
            return;
        }
        if (isKeyDown(4100))
        {
            // Same wrap-around as the title menu, over menuFrames.
            gameMenuCursor = (gameMenuCursor + (Layout.menuFrames.length - 1)) % Layout.menuFrames.length;
        }
        else
        {
            if (isKeyDown(16640))
            {
                gameMenuCursor = (gameMenuCursor + 1) % Layout.menuFrames.length;
            }
            else if (isKeyDown(327712))
            {
                switch (gameMenuCursor)
                {
                case 0:
                    // Assigned directly rather than through setScreenState(8), so the banner,
                    // transition and music change are not replayed and play resumes where it was.
                    screenState = 8;
                    break;
                case 1:
                    setScreenState(6);
                    break;
                case 2:
                    setScreenState(4);
                    break;
                case 3:
                    confirmReturn = true;
                    break;
                }
            }
            else if (isKeyDown(655360))
            {
                // The back keys resume play the same direct way as entry 0.
                screenState = 8;
            }
        }
    }

    private void paintGameMenu(Graphics g)
    {
        if (confirmReturn)
        {
            g.setColor(0);
            g.fillRect(0, 0, Shared.metrics[4], Shared.metrics[5]);

            g.setColor(16777215);
            g.setFont(Shared.font);
            // Same layout as the quit question in paintQuitConfirm.
            g.drawString("是否返回主菜单？", Layout.screenWidth / 2, Layout.screenHeight - 40, 17);
            g.drawString("是", 2, Layout.screenHeight - 20 - 2, 0);

            g.drawString("否", Layout.screenWidth - (Shared.font.stringWidth("测") + 2), Layout.screenHeight - 20 - 2, 0);
        }
        else
        {
            g.setColor(0);
            g.fillRect(0, 0, Shared.metrics[4], Shared.metrics[5]);

            menuBackdrop.drawAt(Shared.metrics[8], Shared.metrics[11]);

            for (int i = 0; i < Layout.menuFrames.length; i++)
            {
                if (i != gameMenuCursor)
                {
                    // menuOrder maps each game menu entry to a slot of itemPositions, so this menu
                    // reuses title positions.
                    int j = Layout.menuOrder[i];
                    Shared.drawSprite(g, 23, Layout.buttonRects[0][0], Layout.buttonRects[0][1],
            Layout.buttonRects[0][2],
            Layout.buttonRects[0][3], 0, Layout.itemPositions[j][0], Layout.itemPositions[j][1], 20);
                }
            }
            cursorAnim.drawAt(Layout.itemPositions[Layout.menuOrder[gameMenuCursor]][0],
              Layout.itemPositions[Layout.menuOrder[gameMenuCursor]][1]);

            cursorAnim.nextFrame();
            cursorAnim.setLoop(true);

            for (int i = 0; i < Layout.menuFrames.length; i++)
            {
                int j = Layout.menuOrder[i];
                Shared.drawSprite(g, 24, 0, Layout.menuFrames[i] * 18, 33, 18, 0,
          Layout.itemPositions[j][0] + Layout.itemOffsetX,
          Layout.itemPositions[j][1] + Layout.itemOffsetY, 20);
            }
        }
    }

    /**
     * screenPhase 0 slides the sprite down 4 px per frame to half the screen height. State 1
     * blinks the background and waits for a choice. Mode 0 follows state 11, which reset score and
     * lives; mode 1 follows state 18, which took a life.
     */
    final void updateContinueScreen(int mode)
    {
        switch (screenPhase)
        {
        case 0:
            slideY += 4;
            if (slideY >= Shared.metrics[5] >> 1)
            {
                screenPhase += 1;
            }
            break;
        case 1:
            // The colour toggles when tickCount is a multiple of the current period, then the next
            // entry of blinkPeriods is used, giving an uneven rhythm.
            if (Shared.tickCount % Layout.blinkPeriods[blinkIndex] == 0L)
            {
                backgroundColor = backgroundColor == 255 ? 57087 :
          255;

                blinkIndex = ((blinkIndex + 1) % Layout.blinkPeriods.length);
            }
            switch (mode)
            {
            case 0:
                // Mode 0 only allows leaving: the stage is freed, progress with its reset score
                // and lives is saved, and the title shows.
                if (isKeyDown(655360))
                {
                    releaseStage();

                    saveOrLoadRecord(true, recordSlot);
                    setScreenState(3);
                }
                break;
            case 1:
                if (waitCounter == 0)
                {
                    if (isKeyDown(327712))
                    {
                        // Continuing halves the stage score, rounding down: 1235 becomes 617.
                        roundScore >>= 1;

                        playTime = 0;

                        // stageIndex + 1 is the argument the per-stage load used, so the current
                        // stage is loaded again and the camera and background are placed as at
                        // step 15 of updateLoading.
                        int nextStage = stageIndex + 1;

                        Shared.loadStage(nextStage);

                        moveCameraTo(player.xPos, player.yPos);

                        this.bgOffsetX = (camera.x * this.scaleX / 10);
                        this.bgOffsetY = (camera.y * this.scaleY / 10);
                        this.bgOffsetX = (0 - this.bgOffsetX);
                        this.bgOffsetY = (0 - this.bgOffsetY);

                        // NPCs are read from the file numbered like the stage data.
                        this.stageMap.loadNpcs("/res/date/npc" + nextStage + ".dat", 1);

                        // Moves to the wait step with the timer at 0.
                        waitCounter += 1;
                        Shared.effectTimer = 0L;
                    }
                    else if (isKeyDown(655360))
                    {
                        releaseStage();

                        saveOrLoadRecord(true, recordSlot);
                        setScreenState(3);
                    }
                }
                else if (waitCounter == 1)
                {
                    // Play resumes once effectTimer passes 8, about 9 frames later, through
                    // setScreenState(8), which replays the banner.
                    if (Shared.effectTimer > 8L)
                    {
                        setScreenState(8);
                    }
                    Shared.effectTimer += 1L;
                }
                break;
            }
            break;
        }
    }

    final void paintContinueScreen(int mode, Graphics g)
    {
        Shared.fillArea(0, 0, Shared.metrics[4], Shared.metrics[5], 0);
        switch (screenPhase)
        {
        case 0:
            // Phase 0 shows only the sliding, looping player sprite.
            player.setVisible(true);
            player.drawAt(Shared.metrics[8], slideY);
            player.nextFrame();
            player.setLoop(true);
            break;
        case 1:
            // Phase 1 fills a band from y 20 to 184 with the blinking colour and draws the
            // continue animation on it.
            Shared.fillArea(0, 20, Shared.metrics[4], 164, backgroundColor);

            continueAnim.drawAt(Shared.metrics[4] - Layout.windowRects[0][2] >> 1, 44);
            continueAnim.setLoop(true);
            continueAnim.nextFrame();

            g.setClip(0, 20, Shared.metrics[4], 164);
            Shared.drawPanel(g, 0, 0, Shared.metrics[4], 164);
            switch (mode)
            {
            case 0:
                Shared.drawSprite(g, 21, Layout.windowRects[2][0], Layout.windowRects[2][1],
            Layout.windowRects[2][2],
            Layout.windowRects[2][3], 0,
            Shared.metrics[4] - Layout.windowRects[2][2] >> 1, 137, 20);

                // Mode 0 shows the total score and one icon at the bottom-right; mode 1 shows
                // lives, the stage score and an icon in each bottom corner.
                drawIcon(g, 5, 98, 251);

                drawNumber(1, g, totalScore, Layout.scoreX, 252);
                drawIcon(g, 4, Shared.metrics[4] - 3 - Layout.iconRects[4][2], Shared.metrics[5] - Layout.iconRects[4][3] - 3);

                break;
            case 1:
                Shared.drawSprite(g, 21, Layout.windowRects[1][0], Layout.windowRects[1][1],
            Layout.windowRects[1][2],
            Layout.windowRects[1][3], 0,
            Shared.metrics[4] - Layout.windowRects[1][2] >> 1, 137, 20);

                drawIcon(g, 7, Shared.metrics[4] - Layout.iconRects[7][2] >> 1, 217);

                drawIcon(g, 11, 98, 234);
                drawIcon(g, 9, 114, 238);
                drawNumber(2, g, lives, 122, 235);

                drawIcon(g, 0, 98, 251);
                drawIcon(g, 8, Layout.scoreX2, 253);
                drawNumber(0, g, roundScore, Layout.scoreX, 252);

                drawIcon(g, 3, 3, Shared.metrics[5] - Layout.iconRects[3][3] - 3);

                drawIcon(g, 4, Shared.metrics[4] - 3 - Layout.iconRects[4][2], Shared.metrics[5] - Layout.iconRects[4][3] - 3);
            }
        }
    }

    /**
     * State 0 plays resultAnim and state 1 waits 8 ticks. State 2 reveals the score rows as panelY
     * moves 16 px every 3 ticks from 217 to the screen bottom. State 3 waits for a key. Index 13
     * goes to name entry after the score is inserted; any other index saves and loads the next
     * stage.
     */
    final void updateResultPanel()
    {
        switch (screenPhase)
        {
        case 0:
            // For normal stages the fill is 0 on frame 0, one colour on frames 1 to 5 and another
            // on frame 6, and other frames keep the last one. stageIndex was already advanced, so
            // 13 here means stage 9 was just cleared.
            if (stageIndex != 13)
            {
                if (resultAnim.getIndex() == 0)
                {
                    backgroundColor = 0;
                }
                else if ((resultAnim.getIndex() >= 1) && (resultAnim.getIndex() <= 5))
                {
                    backgroundColor = 13676544;
                }
                else if (resultAnim.getIndex() == 6)
                {
                    backgroundColor = 16773468;
                }
            }
            else
            {
                // The finish uses its own colours on frames 35 to 40.
                backgroundColor = 70797;
                if ((resultAnim.getIndex() == 35) || (resultAnim.getIndex() == 36))
                {
                    backgroundColor = 23295;
                }
                else if ((resultAnim.getIndex() == 37) || (resultAnim.getIndex() == 38))
                {
                    backgroundColor = 386815;
                }
                else if ((resultAnim.getIndex() == 39) || (resultAnim.getIndex() == 40))
                {
                    backgroundColor = 16777215;
                }
            }

            if (resultAnim.isFinished())
            {
                // tickCount restarts so phase 1 waits 8 ticks; normal stages switch the animation
                // to its second sequence.
                Shared.tickCount = 0L;
                if (stageIndex != 13)
                {
                    resultAnim.setSequence(1);
                }
                screenPhase += 1;
            }
            break;
        case 1:
            if (Shared.tickCount >= 8L)
            {
                Shared.tickCount = 0L;
                // panelY starts at 217, the top of the first score row.
                panelY = 217;
                screenPhase += 1;
            }
            break;
        case 2:
            // Example with a 320 px screen: panelY goes 233, 249 and on, reaches 329 after 7
            // steps, about 21 ticks, and is clamped to 320.
            if ((Shared.tickCount > 0L) && (Shared.tickCount % 3L == 0L))
            {
                panelY += 16;
            }
            if (panelY >= Shared.metrics[5])
            {
                panelY = Shared.metrics[5];
                screenPhase += 1;
            }
            break;
        case 3:
            // Select on a normal stage saves and loads the next stage, whose index
            // setScreenState(19) already chose.
            if (isKeyDown(327712))
            {
                resultAnim = null;
                releaseStage();
                if (stageIndex != 13)
                {

                    saveOrLoadRecord(true, recordSlot);
                    setScreenState(17);
                }
                else
                {
                    // On the finish the score is ranked and the table saved before name entry.
                    newScoreIndex = insertHighScore();

                    saveOrLoadRecord(true, recordSlot);
                    setScreenState(20);
                }
            }
            else if ((isKeyDown(655360)) &&
              (stageIndex != 13))
            {
                // Back is ignored after the finish; elsewhere it saves and returns to the title.
                resultAnim = null;
                releaseStage();

                saveOrLoadRecord(true, recordSlot);
                setScreenState(3);
            }
            break;
        }
    }

    final void paintResultPanel(Graphics g)
    {
        Shared.fillArea(0, 0, Shared.metrics[4], Shared.metrics[5], 0);

        Shared.fillArea(0, 20, Shared.metrics[4], 164, backgroundColor);

        if (stageIndex != 13)
        {
            // Normal results draw the animation at y 151 and loop it from phase 1 on.
            resultAnim.drawAt(Shared.metrics[8], 151);
            resultAnim.nextFrame();
            if (screenPhase >= 1)
            {
                resultAnim.setLoop(true);
            }

        }
        else
        {
            resultAnim.drawAt(Shared.metrics[8], Shared.metrics[11] - 10);
            resultAnim.nextFrame();
            if (screenPhase >= 1)
            {
                drawIcon(g, 5, 98, 80);

                // The total is centred as 4 digits below 10000 and as 5 from there.
                int digCount=totalScore<10000?4:5;
                int j=(Shared.metrics[4] - Layout.digitSizes[4][0]*digCount) >> 1;

                drawNumber(4, g, totalScore, j, 103);
            }
        }

        switch (screenPhase)
        {
        case 0:
            break;
        case 1:
            break;
        case 2:
        case 3:
            // Three rows: stage score, time bonus, and hit points times hitPointBonus.
            drawIcon(g, 0, 84, 217);
            drawIcon(g, 8, Layout.scoreLabelX, 219);
            drawNumber(0, g, roundScore, Layout.scoreValueX, 218);

            drawIcon(g, 10, 84 - Layout.iconRects[0][2] - 1, 233);
            drawIcon(g, 1, 84, 233);
            drawIcon(g, 8, Layout.scoreLabelX, 235);
            drawNumber(0, g, timeBonus, Layout.scoreValueX, 234);

            drawIcon(g, 2, 84, 249);
            drawIcon(g, 8, Layout.scoreLabelX, 251);
            drawNumber(0, g, player.hitPoints, Layout.scoreValueX, 250);
            drawIcon(g, 9, Layout.scoreValueX + Layout.digitSizes[0][0] + 1, 252);
            drawNumber(0, g, hitPointBonus, Layout.scoreValueX + Layout.digitSizes[0][0] + 1 + Layout.iconRects[9][2] + 1, 250);

            // While the cover slides the total uses icon 6 and digit set 3; afterwards it uses
            // icon 5 and set 1 plus soft-key icons, and the finish shows no bottom-right icon,
            // matching back being ignored there.
            if (screenPhase == 2)
            {
                drawIcon(g, 6, 84, 265);
                drawNumber(3, g, totalScore, Layout.scoreValueX, 266);
            }
            else if (stageIndex == 13)
            {
                drawIcon(g, 5, 84, 265);
                drawNumber(1, g, totalScore, Layout.scoreValueX, 266);

                drawIcon(g, 3, 3, Shared.metrics[5] - Layout.iconRects[3][3] - 3);
            }
            else {
                drawIcon(g, 5, 84, 265);
                drawNumber(1, g, totalScore, Layout.scoreValueX, 266);

                drawIcon(g, 3, 3, Shared.metrics[5] - Layout.iconRects[3][3] - 3);

                drawIcon(g, 4, Shared.metrics[4] - 3 - Layout.iconRects[4][2], Shared.metrics[5] - Layout.iconRects[4][3] - 3);
            }
            // Black cover from panelY down; rows above it are revealed as it moves.
            Shared.fillArea(0, this.panelY, Shared.metrics[4], Shared.metrics[5] - this.panelY, 0);
        }
    }

    final void drawIcon(Graphics g, int id, int x, int y)
    {
        // Draws one rectangle of iconRects from atlas 15, anchored top-left.
        Shared.drawSprite(g, 15, Layout.iconRects[id][0], Layout.iconRects[id][1], Layout.iconRects[id][2],
      Layout.iconRects[id][3], 0, x, y, 20);
    }

    final void updateNameEntry()
    {
        switch (screenPhase)
        {
        case 0:
            // Marker position from the cell: column nameCursor % 9 at 19 px steps and row
            // nameCursor / 9 at 16 px steps. Example: cell 11 is column 2, row 1, so x = nameGridX
            // + 36 and y = 215.
            cursorX = (Layout.nameGridX - 2 + nameCursor % 9 * 19);

            cursorY = (199 + nameCursor / 9 * 16);

            // Right and left move by one and stop at 26 and 0 rather than wrapping.
            if (isKeyDown(8256))
            {
                nameCursor += 1;
                if (nameCursor > 26)
                {
                    nameCursor = 26;
                }
            }
            else if (isKeyDown(32784))
            {
                nameCursor -= 1;
                if (nameCursor < 0)
                {
                    nameCursor = 0;
                }
            }
            else if (isKeyDown(4100)) {
                // Up works from rows 1 and 2 and down only from rows 0 and 1, so the cursor stays
                // within 0 to 26.
                if (nameCursor >= 9)
                {
                    nameCursor -= 9;
                }
            }
            else if ((isKeyDown(16640)) && (nameCursor <= 17))
            {
                nameCursor += 9;
            }
            // Select adds the letter under the cursor, up to 6 letters.
            if (isKeyDown(327712))
            {
                // the last cell of the letter grid deletes a character
                if (nameCursor == 26) {
                    if (nameBuffer.length() > 0)
                    {
                        nameBuffer.delete(nameBuffer.length() - 1, nameBuffer.length());
                    }
                }
                else if (nameBuffer.length() < 6)
                {
                    // Cell 0 is 'A', so cell 7 gives 'H'.
                    char letter = (char)('A' +
                      nameCursor);

                    nameBuffer.append(letter);
                }
            }
            else if (isKeyDown(655360))
            {
                // The back keys confirm the name. Phase 0 runs only when newScoreIndex is 0 or
                // more, so the slot exists.
                highScores[newScoreIndex] = totalScore;
                highScoreNames[newScoreIndex] = nameBuffer.toString();

                screenPhase = 1;
            }
            break;
        case 1:
            if (isKeyDown(655360))
            {
                // Progress is reset before saving, so a later continue starts a new game while the
                // table keeps the new entry.
                releaseStage();

                resetGame();
                saveOrLoadRecord(true, recordSlot);
                setScreenState(3);
            }
            break;
        }
    }

    final void paintNameEntry(Graphics g)
    {
        g.setClip(0, 0, Shared.metrics[4], Shared.metrics[5]);

        Shared.fillArea(0, 0, Shared.metrics[4], Shared.metrics[5], 0);

        menuBackdrop.drawAt(Shared.metrics[8], Shared.metrics[11]);
        int x = 0;
        int y = 0;

        int rectX = 0;

        switch (screenPhase)
        {
        case 0:
            // Phase 0 draws the player sprite, total score, name box, letter grid and marker.
            player.drawAt(78 + (player.frameWidth >> 1), 76);

            player.nextFrame();
            player.setLoop(true);

            rectX = 100;
            y = 76 - Layout.iconRects[5][3];

            drawIcon(g, 5, rectX, y);

            x = Layout.iconRects[5][3] - Layout.iconRects[8][3] >> 1;

            rectX += (Layout.iconRects[5][2] + 1);

            drawIcon(g, 8, rectX, y + x);

            rectX += (Layout.iconRects[8][2] + 1);

            x = (Layout.iconRects[5][3] - Layout.digitSizes[2][1] >> 1);

            drawNumber(2, g, totalScore, rectX, y + x);

            rectX = (Shared.metrics[4] - 78 >> 1);
            y = 140;

            // A 78 by 18 box with a 1 px border; the name is centred in it at 9 px per letter.
            Shared.fillArea(rectX, y, 78, 18, 8662232);

            Shared.fillArea(rectX + 1, y + 1, 76, 16, 5113975);
            if (nameBuffer.length() > 0)
            {
                rectX = (Shared.metrics[4] - nameBuffer.length() * 9 >> 1);
                y = 143;

                drawNameString(g, nameBuffer.toString(), rectX, y);
            }
            // Two rows of 16 frame sprites at y 187 and 247 border the letter grid.
            for (int r = 0; r < 16; r++)
            {
                Shared.drawSprite(g, 23, Layout.buttonRects[2][0], Layout.buttonRects[2][1],
          Layout.buttonRects[2][2],
          Layout.buttonRects[2][3], 0, (Layout.cellSpacing + Layout.buttonRects[2][2]) * r, 187, 20);

                Shared.drawSprite(g, 23, Layout.buttonRects[2][0], Layout.buttonRects[2][1],
          Layout.buttonRects[2][2],
          Layout.buttonRects[2][3], 0, (Layout.cellSpacing + Layout.buttonRects[2][2]) * r, 247, 20);
            }

            Shared.drawSprite(g, 28, 0, 0, 159, 43, 0, Layout.nameGridX, 200, 20);

            Shared.drawMarker(cursorX, cursorY, 13, 13, 16777215);

            drawSoftKey("确定", 0);
            break;
        case 1:
            Shared.drawOutlinedText(g, "排行榜", Shared.metrics[8], 30 + (100 - Shared.metrics[7] >> 1), 17, 16771851, 926884);

            for (int r = 0; r < 16; r++)
            {
                Shared.drawSprite(g, 23, Layout.buttonRects[2][0], Layout.buttonRects[2][1],
          Layout.buttonRects[2][2],
          Layout.buttonRects[2][3], 0, (Layout.cellSpacing + Layout.buttonRects[2][2]) * r, 142, 20);

                Shared.drawSprite(g, 23, Layout.buttonRects[2][0], Layout.buttonRects[2][1],
          Layout.buttonRects[2][2],
          Layout.buttonRects[2][3], 0, (Layout.cellSpacing + Layout.buttonRects[2][2]) * r, 272, 20);
            }

            int size = highScores.length;
            // Gap that spreads four 11 px rows over 122 px: (122 - 44) / 5 = 15, so rows are 26 px
            // apart.
            int gap = (122 - 11 * size) / (size + 1);
            if (newScoreIndex >= 0)
            {
                // Icon 11 marks the row of the new entry.
                rankY = (Layout.scoreListY + newScoreIndex * (gap + 11));
                drawIcon(g, 11, 6, rankY);
            }

            for (int r = 0; r < size; r++)
            {
                drawNameString(g, highScoreNames[r], 59, Layout.scoreListY + (gap + 11) * r);

                drawNumber(2, g, highScores[r], 140, Layout.scoreListY + (gap + 11) * r);
            }
            drawSoftKey("确定", 0);
        }
    }

    final void drawNameString(Graphics g, String name, int x, int y)
    {
        for (int i = 0; i < name.length(); i++)
        {
            char ch = name.charAt(i);
            // Letters come from the same 9-column atlas as the entry grid: 'K' is 10, column 1 row
            // 1, so source (19, 16), 9 by 11 px. Names are expected to hold only A to Z.
            int index = ch - 'A';
            Shared.drawSprite(g, 28, index % 9 * 19, index / 9 * 16, 9, 11, 0, x + i * 9, y, 20);
        }
    }

    static final void resetGame()
    {
        // Start values of a new game; the high-score table is left alone.
        highestRow = 0;
        stageIndex = 0;
        roundScore = 0;
        totalScore = 0;
        lives = 5;
    }

    final void continueGame() {
        // Loads saved progress when a record exists; otherwise starts fresh.
        if (hasRecordStore) {
            saveOrLoadRecord(false, recordSlot);
        }
        else {
            resetGame();
        }

        // A saved index of 13 or more means the game was finished, so it starts fresh.
        if (stageIndex >= 13) {
            resetGame();
        }
    }

    protected final void pollKeys() {
        // XOR keeps the changed bits and AND keeps those now down. Example: previous 4096 and now
        // 4096 | 65536 give 65536, so only the new key counts.
        keyPressedNow = (keyStatePrev ^ keyState) & keyState;
        keyStatePrev = keyState;
        if (keyState == 0) {
            return;
        }
        // heldFrames advances only on polls where some key is held.
        heldFrames += 1;
    }

    protected static final boolean isKeyDown(int key)
    {
        // True if any bit of the mask was newly pressed; masks combine several keys, as 4100 does
        // for key code 1 and digit 2.
        if ((keyPressedNow & key) != 0) {
            return true;
        }

        return false;
    }

    protected static final boolean isKeyHeld(int key)
    {
        // Tests held keys, so it stays true on every frame the key is down.
        if ((keyState & key) != 0) {
            return true;
        }

        return false;
    }

    protected final void keyPressed(int keyCode)
    {
        // Merges the key's bits; a key with no mapping adds nothing.
        keyState |= mapKeyCode(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        // Clears the released key's bits; key code 5 and digit 5 share bit 32, so releasing either
        // clears it.
        keyState &= ~mapKeyCode(keyCode);
    }

    /**
     * Works on the absolute key code, so negative codes map like positive ones. Codes 1 to 7 and
     * 11 get their own high bits, star and pound get 1024 and 2048, and digits get 1 << (code -
     * KEY_NUM0), so '5' gives 32. The code 5 mask 262176 also carries bit 32. Unlisted codes
     * return 0.
     */
    private int mapKeyCode(int keyCode)
    {
        int code = Math.abs(keyCode);
        this.keyMask = 0;
        if (code < KEY_POUND)
        {
            switch (code)
            {
            case 1:
                this.keyMask = 4096;
                break;
            case 2:
                this.keyMask = 16384;
                break;
            case 5:
                this.keyMask = 262176;
                break;
            case 3:
                this.keyMask = 32768;
                break;
            case 4:
                this.keyMask = 8192;
                break;
            case 6:
                this.keyMask = 65536;
                break;
            case 7:
                this.keyMask = 131072;
                break;
            case 11:
                this.keyMask = 524288;
                break;
            }
        }
        else if (code < KEY_NUM0)
        {
            switch (code)
            {
            case KEY_STAR:
                this.keyMask = 1024;
                break;
            case KEY_POUND:
                this.keyMask = 2048;
            }
        }
        else if (code <= KEY_NUM9)
        {
            // digit keys map to the low bits
            this.keyMask = (1 << code - KEY_NUM0);
        }

        return this.keyMask;
    }

    public final void clearKeys()
    {
        // Drops both held and new bits, so a key still down must be pressed again to count;
        // keyStatePrev is left as it was.
        keyPressedNow = 0;
        keyState = 0;
    }

    /**
     * Centres the camera on the target within cameraLimits. Except in the first bonus stage, the
     * background offset follows the camera at scale/10: x 200 with scaleX 7 gives -140. The offset
     * is then kept between viewWidth - bgWidth * tileWidth and 0. Returns false when viewRect
     * contains the new centre; otherwise it moves viewRect there and returns true.
     */
    final boolean moveCameraTo(int targetX, int targetY) {
        int halfW = camera.width >> 1;
        int halfH = camera.height >> 1;
        // Clamps the top-left corner into cameraLimits: target x 100 with half width 120 gives
        // -20, clamped to 0.
        camera.x = Math.min(cameraLimits.x + cameraLimits.width, Math.max(cameraLimits.x, targetX - halfW));
        camera.y = Math.min(cameraLimits.y + cameraLimits.height, Math.max(cameraLimits.y, targetY - halfH));

        int cx = camera.x + halfW;
        int cy = camera.y + halfH;

        // In the first bonus stage the offsets are not recomputed, so the background keeps its
        // position.
        if (stageIndex != bonusStages[0]) {
            bgOffsetX = (0 - camera.x * scaleX / 10);
            bgOffsetY = (0 - camera.y * scaleY / 10);
        }
        // Keeps the background covering the view: never right of 0 and never so far left that its
        // right edge enters the view.
        if (bgOffsetX > 0)
            bgOffsetX = 0;
        else if (Stage.bgWidth * Stage.tileWidth - Layout.viewWidth < 0 - bgOffsetX) {
            bgOffsetX = (Layout.viewWidth - Stage.bgWidth * Stage.tileWidth);
        }

        if (bgOffsetY > 0)
            bgOffsetY = 0;
        else if (Stage.bgHeight * Stage.tileHeight - Layout.viewHeight < 0 - bgOffsetY) {
            bgOffsetY = (Layout.viewHeight - Stage.bgHeight * Stage.tileHeight);
        }

        if (viewRect.contains(cx, cy))
            return false;
        viewRect.set(cx, cy);

        return true;
    }

    public final void drawSoftKey(String text, int side)
    {
        // Resets the clip to the whole screen first, since earlier drawing may have narrowed it.
        currentGraphics.setClip(0, 0, Shared.metrics[4], Shared.metrics[5]);

        currentGraphics.setColor(65280);

        if (side == 0)
        {
            // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, each 3 px in from the corner.
            currentGraphics.drawString(text, Shared.metrics[4] - 3, Shared.metrics[5] - 3, 40);
        }
        else {
            currentGraphics.drawString(text, 3, Shared.metrics[5] - 3, 36);
        }
    }

    public final void drawNumber(int idx, Graphics g, int value, int x, int y)
    {
        int i = 0;
        int divisor = 0;

        // Picks the digit count and leading divisor from the value: 307 gives 3 digits and divisor
        // 100, drawn as 3, 0, 7.
        if (value <= 9)
        {
            divisor = 1;
            i = 1;
        }
        else if (value <= 99)
        {
            divisor = 10;
            i = 2;
        }
        else if (value <= 999)
        {
            divisor = 100;
            i = 3;
        }
        else if (value <= 9999)
        {
            divisor = 1000;
            i = 4;
        }
        else {
            divisor = 10000;
            i = 5;
        }
        int remaining = value;

        // each digit is a clipped window onto a horizontal strip of digit glyphs
        for (int digit = 0; digit < i; digit++)
        {
            int digitValue = remaining / divisor;
            remaining %= divisor;
            divisor /= 10;
            // Sets 0 to 3 use surfaces 16 to 19 and any higher set uses surface 25, each loaded on
            // first use.
            if (idx < 4)
            {
                if (Shared.surfaces[(16 + idx)] == null)
                {
                    Shared.loadSurface(16 + idx);
                }
                // A clip one digit wide picks the glyph; the strip is shifted left by digitValue
                // widths so glyph d lands in that window.
                g.setClip(x + digit * Layout.digitSizes[idx][0], y, Layout.digitSizes[idx][0],
          Layout.digitSizes[idx][1]);

                g.drawImage(Shared.surfaces[(16 + idx)], x + (digit - digitValue) * Layout.digitSizes[idx][0], y, 20);
            }
            else {
                if (Shared.surfaces[25] == null)
                {
                    Shared.loadSurface(25);
                }
                g.setClip(x + digit * Layout.digitSizes[idx][0], y, Layout.digitSizes[idx][0],
          Layout.digitSizes[idx][1]);

                g.drawImage(Shared.surfaces[25], x + (digit - digitValue) * Layout.digitSizes[idx][0], y, 20);
            }
        }

        // The clip is reset so later drawing is not cut to the last digit.
        g.setClip(0, 0, Shared.metrics[4], Shared.metrics[5]);
    }

    protected final void showNotify()
    {
        // Frame work restarts, but the game stays on the pause screen until a resume key, since
        // pausedByUser is still set.
        this.running = true;

        clearKeys();
    }

    protected final void hideNotify()
    {
        // Stops frame work, shows the pause screen on return, and stops the current track without
        // rewinding.
        this.running = false;
        pauseAnim.setSequence(2);

        this.pausedByUser = true;

        pauseMusic();
        clearKeys();
    }

    public static final void updateMusicStateFor(int type)
    {
        switch (type)
        {
        // States 11 and 18 play track 2 once, 7 loops track 1, and 3 and 19 loop track 0; other
        // states keep the previous choice.
        case 11:
        case 18:
            musicIndex = 2;

            loopCount = 1;
            break;
        case 7:
            musicIndex = 1;

            loopCount = -1;
            break;
        case 3:
        case 19:
            musicIndex = 0;
            loopCount = -1;
            break;
        case 8:
            // In play the track follows the stage: below 5 track 3, 5 to 9 track 1, and bonus
            // stages track 0.
            if (stageIndex < 5)
            {
                musicIndex = 3;
            }
            else if (stageIndex < 10)
            {
                musicIndex = 1;
            }
            else
            {
                musicIndex = 0;
            }

            loopCount = -1;
        }

        // With music on, musicState 1 makes the next updateMusic start the chosen track.
        if (musicOn)
        {
            musicState = 1;
        }

    }

    /**
     * musicState means 0 idle, 1 play, 2 resume, 3 pause, 4 stop then idle, and 5 release.
     * Once loopCount is 0 nothing happens here. A play-once track starts, playMusic lowers
     * loopCount from 1 to 0, and later frames leave it alone.
     */
    public final void updateMusic()
    {
        // Nothing happens before initMusic, after releaseMusic, or when the chosen player failed
        // to load.
        if (players == null) {
            return;
        }
        if (players[musicIndex] == null) {
            return;
        }
        if (loopCount == 0) {
            return;
        }
        switch (musicState)
        {
        case 0:
            break;
        case 2:
            if (players[musicIndex].getState() != Player.STARTED)
            {
                resumeMusic();
            }
            break;
        case 1:
            if (players[musicIndex].getState() != Player.STARTED)
            {
                // This is how a new track starts: playMusic stops the old one when the index
                // differs.
                playMusic(musicIndex, loopCount);
            }
            break;
        case 3:
            if (players[musicIndex].getState() == Player.STARTED)
            {
                pauseMusic();
            }
            break;
        case 4:
            if (players[musicIndex].getState() == Player.STARTED)
            {
                stopMusic();

                // Moving to state 0 after stopping keeps later frames from stopping again.
                musicState = 0;
            }
            break;
        case 5:
            releaseMusic();
        }
    }

    public final void initMusic(int loopCount)
    {
        // musicState 1 makes the first updateMusic start track musicIndex.
        musicState = 1;

        trackDone = new boolean[trackCount];
        players = new Player[trackCount];
        volumeControls = new VolumeControl[trackCount];
        // Every player starts at volume 60.
        musicVolume = 60;

        try
        {
            for (int i = 0; i < trackCount; i++)
            {
                // Each track is realized and prefetched now so a later start is quick, and this
                // canvas listens for its end of media to loop it.
                players[i] = Manager.createPlayer(getClass()
                  .getResourceAsStream(
                  "/res/date/" + i +
                  ".mid"),
                  "audio/midi");

                players[i].realize();
                players[i].prefetch();
                volumeControls[i] = (VolumeControl)players[i]
                  .getControl("VolumeControl");

                volumeControls[i].setLevel(musicVolume);
                players[i].addPlayerListener(this);
                trackDone[i] = false;
            }
        }
        catch (Exception e)
        {
            // A failure ends the loop, so later players stay null, which updateMusic checks.
            e.printStackTrace();
        }
    }

    public final void playMusic(int index, int loops) {
        // An index of trackCount or more is ignored.
        if ((players == null) || (index >= trackCount)) {
            return;
        }
        try {
            // Switching tracks rewinds and stops the previous one first.
            if (index != currentTrack) {
                stopMusic();
            }

            // A negative loops means repeat forever; otherwise the loopCount set by
            // updateMusicStateFor is kept.
            if (loops < 0) {
                loopCount = -1;
            }
            if ((musicOn) && (loopCount != 0))
            {
                int state = players[index].getState();

                // A player that is only realized is prefetched before it starts.
                if (state == Player.REALIZED)
                {
                    players[index].prefetch();
                }

                int pstate = players[index].getState();

                if (pstate != Player.STARTED)
                {
                    players[index].start();
                    // The volume is applied again each time a player starts.
                    volumeControls[index].setLevel(musicVolume);
                }

                if (loops > 0)
                {
                    // loops 1 leaves loopCount 0, so the track plays once and updateMusic stops
                    // acting on it.
                    loopCount = (loops - 1);
                }
            }
            else
            {
                // With music off or no plays left, the current track is rewound and stopped.
                stopMusic();
            }

            // Both indices are updated even when nothing started; resumeMusic replays lastTrack.
            currentTrack = index;
            lastTrack = index;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void pauseMusic()
    {
        if ((players == null) || (currentTrack < 0)) {
            return;
        }
        try
        {
            if (players[currentTrack] != null)
            {
                // stop keeps the media position, so resumeMusic continues from there.
                players[currentTrack].stop();
            }
        }
        catch (Exception e)
        {
        }
    }

    public final void resumeMusic()
    {
        // Replays lastTrack with the current loopCount.
        playMusic(lastTrack, loopCount);
    }

    public final static void stopMusic() {
        if ((players == null) || (currentTrack < 0)) {
            return;
        }
        try
        {
            if (players[currentTrack] != null)
            {
                // Rewinds to the start before stopping, unlike pauseMusic.
                players[currentTrack].setMediaTime(0L);
                players[currentTrack].stop();
            }
        }
        catch (Exception e)
        {
        }
    }

    public final void releaseMusic()
    {
        if (players == null) {
            return;
        }
        try
        {
            // Stops and closes every player; loopCount 0 and a null array make the other music
            // methods return early.
            for (int i = 0; i < trackCount; i++)
            {
                if (players[i] != null)
                {
                    players[i].stop();
                    players[i].close();
                }

                players[i] = null;
            }
            loopCount = 0;
            players = null;
        }
        catch (Exception e)
        {
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        try
        {
            if (event.equals(PlayerListener.END_OF_MEDIA))
            {
                // At the end of a track with plays left, it rewinds, restarts and counts one play
                // down.
                if (loopCount > 0)
                {
                    players[currentTrack].setMediaTime(0L);
                    player.prefetch();
                    player.start();
                    loopCount -= 1;
                }
                else if (loopCount < 0)
                {
                    // -1 loops without counting, while 0 lets the track end.
                    players[currentTrack].setMediaTime(0L);
                    player.prefetch();
                    player.start();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public static final void setTextSpacing(int height)
    {
        setTextMode(height, 0);
    }

    public static final void setTextMode(int height, int mode)
    {
        // mode 0 picks char wrapping and any other value word wrapping in layoutText.
        lineSpacing = (height + 3);
        scrollMode = mode;
    }

    public static final void resetText()
    {
        // Forgets the loaded text; scrollOffset -1 and scrollX at half width restart the two
        // scroll modes.
        textLength = 0;
        textChars = null;
        lineStarts = null;
        paragraphStarts = null;
        scrollOffset = -1;
        lineCount = 0;
        scrollX = (textWidth >> 1);
    }

    public static final int getPageCount()
    {
        // 0 after resetText, until text is laid out again.
        return lineCount;
    }

    /**
     * Steps through the pages and keeps helpPage between 1 and the page count.
     */
    private static void updateHelpScroll()
    {
        // Up or left goes back a page and down or right goes forward; with no pages, forward sets
        // helpPage to 0.
        if ((isKeyDown(4100)) ||
          (isKeyDown(32784)))
        {
            helpPage -= 1;
            helpPage = (helpPage < 1 ? 1 : helpPage);
        }
        else if ((isKeyDown(16640)) ||
          (isKeyDown(8256)))
        {
            helpPage += 1;
            helpPage = (helpPage > getPageCount() ? getPageCount() : helpPage);
        }
    }

    public static final void drawTextPage(Graphics g, int paraIndex, int x, int y)
    {
        char[] text = textChars;
        int rowY = y;

        // line numbers stored in paragraphStarts are 1-based
        int line = paragraphStarts[(paraIndex - 1)];
        int lastLine = paraIndex < lineCount ? paragraphStarts[paraIndex] - 1 :
          lastLineIndex;

        g.setFont(Shared.font);
        switch (alignMode)
        {
        case 3:
            // The do-while draws at least the first line, and empty lines still take a row.
            do
            {
                int start = lineStarts[(line - 1)];
                int count = lineEnds[(line - 1)] - start;

                if (count != 0)
                {
                    // Centred: x plus half the spare width of the line.
                    g.drawChars(text, start, count, x + (textWidth - Shared.font.charsWidth(text, start, count)) / 2, rowY, 20);
                }

                rowY += lineSpacing;
            }
            while (line++ < lastLine);
            break;
        case 4:
        {
            // scrolls the whole text upwards through the clip area
            int scrollLine = paragraphStarts[0];
            int stopY = y + lineHeight;
            // The offset grows 1 px per paint and restarts at lineSpacing once it passes
            // textHeight + lineHeight.
            scrollOffset = ((scrollOffset < 0) || (scrollOffset > textHeight + lineHeight) ?
              lineSpacing :
              scrollOffset + 1);

            rowY = stopY - scrollOffset;
            g.setClip(x, y, textWidth, lineHeight);
            do
            {
                int start = lineStarts[(scrollLine - 1)];
                int count = lineEnds[(scrollLine - 1)] - start;

                // Only rows that fall inside the clipped window are drawn.
                if ((count != 0) && (rowY > y - lineSpacing) && (rowY < stopY))
                {
                    g.drawChars(text, start, count, x, rowY, 20);
                }

                rowY += lineSpacing;
            }
            while (scrollLine++ < lastLineIndex);
            break;
        }
        case 5:
            // horizontal marquee
            g.setClip(x, y, textWidth, lineHeight);
            // Moves 2 px left per paint and restarts at half width once the text has scrolled past
            // its full width.
            scrollX = (-scrollX > scrollWidth ?
              textWidth >>
              1 :
              scrollX - 2);
            g.drawChars(text, 0, text.length, x + scrollX, rowY, 20);
            break;
        default:
            do
            {
                int start = lineStarts[(line - 1)];
                int count = lineEnds[(line - 1)] - start;

                if (count != 0)
                {
                    g.drawChars(text, start, count, x, rowY, 20);
                }

                rowY += lineSpacing;
            }
            while (line++ < lastLine);
        }
    }

    private static boolean isPunctuation(int ch)
    {
        // ASCII and full-width punctuation that layoutText does not let start a line in char mode.
        return ",./?;':!，。/？；‘：！".indexOf(ch) >= 0;
    }

    public static final void layoutText(Font font, int align, int maxWidth, int maxHeight)
    {
        // Text must be loaded first.
        if (textChars == null){ throw new NullPointerException();}

        textWidth = maxWidth;
        lineHeight = maxHeight;
        char[] text = textChars;

        alignMode = align;

        // Fixed capacities: 100 lines, 60 pages and 100 page marks.
        int[] lineStarts = new int[100];
        int[] lineEnds = new int[100];

        int[] paragraphStarts=new int[60];
        int[] breakStarts = new int[100];

        int lineCount = 0;
        int paragraphCount = 0;
        int i = 0;
        int breakCount = 0;
        int lineWidth = 0;

        // height used on the current page; a new page starts once it reaches maxHeight
        int usedHeight = lineHeight;

        int textLength = GameScreen.textLength;

        boolean skipLine = false;
        boolean forceNewLine = true;
        boolean newParagraph = true;

        if (scrollMode == 0)
        {
            while (i < textLength)
            {
                // Every pass starts a line at i; the line is undone again when it starts with
                // punctuation.
                lineStarts[(lineCount++)] = i;

                if (lineCount == 1)
                {
                    newParagraph = true;
                }

                int charWidth = font.charWidth(text[i]);

                if (!isPunctuation(text[i]))
                {
                    // A full page opens a new one at this line, and the height used restarts at
                    // lineSpacing - 3, the font height. Example: font 12, lineSpacing 15 and
                    // maxHeight 100: before line k the page has used 12 + 15 * (k - 1), which
                    // first reaches 100 at k = 7, so pages hold 6 lines.
                    if (usedHeight >= lineHeight)
                    {
                        paragraphStarts[(paragraphCount++)] = lineCount;

                        newParagraph = true;

                        // A backslash two chars from the end does not open a page of its own.
                        if ((i == textLength - 2) && (text[i] == '\\'))
                        {
                            newParagraph = false;
                            paragraphCount--;
                        }

                        usedHeight = lineSpacing - 3;
                    }

                    // Adds chars while the width so far, counted one char ahead, stays under
                    // maxWidth.
                    while ((charWidth < maxWidth) && (i < textLength))
                    {
                        char curChar = text[(i++)];
                        if (curChar == '\\')
                        {
                            char escape = text[i];
                            // The line escape ends the line, and ending at i - 2 cuts off both
                            // escape chars.
                            if (escape == textEscapes[0])
                            {
                                i++;
                                skipLine = true;
                                break;
                            }
                            if (escape == textEscapes[1])
                            {
                                breakStarts[(breakCount++)] = paragraphCount;

                                // A page escape right at the start of a page, but not at the start
                                // of the text, is skipped by moving the line start past it.
                                if ((newParagraph) && (i != 1)) {
                                    lineStarts[(lineCount - 1)] += 2;
                                    i++;
                                    newParagraph = false;
                                    continue;
                                }

                                // Otherwise it ends the line, and setting usedHeight to lineHeight
                                // forces a new page at the next line.
                                i++;
                                skipLine = true;
                                usedHeight = lineHeight;
                                breakStarts[(breakCount - 1)] = (paragraphCount + 1);
                                break;
                            }
                        }
                        newParagraph = false;

                        // Look-ahead width of the next char; at the text end the index is held at
                        // the last char.
                        charWidth += font.charWidth(text[(i < textLength ? i : textLength - 1)]);
                    }

                    lineEnds[(lineCount - 1)] = (skipLine ? i - 2 : i);

                    usedHeight += lineSpacing;
                }
                else
                {
                    // A punctuation char at a line start is consumed and added to the previous
                    // line, and the new line is dropped; the first line keeps it.
                    i++;
                    if (lineCount > 1)
                    {
                        lineCount--;
                        lineEnds[(lineCount - 1)] = i;
                    }
                }
                skipLine = false;
            }
        }
        else
        {
            // word wrap: words are split on spaces, each char counted as 16 pixels
            int lineStop = 0;
            int lineEnd = 0;
            int wordWidth = 0;

            while (i < textLength)
            {
                // Each line starts where the previous one stopped, at lineStop.
                lineStarts[(lineCount++)] = lineStop;

                if (usedHeight >= lineHeight)
                {
                    paragraphStarts[(paragraphCount++)] = lineCount;
                    usedHeight = lineSpacing - 3;
                    if (forceNewLine)
                    {
                        breakStarts[(breakCount++)] = paragraphCount;
                        forceNewLine = false;
                    }
                }
                while (i < textLength)
                {
                    char curChar = text[(i++)];
                    // Escapes end the line at i - 2 as in char mode, and the page escape also
                    // forces a new page.
                    if (curChar == '\\')
                    {
                        char escape = text[i];

                        if (escape == textEscapes[0])
                        {
                            i++;
                            skipLine = true;
                            lineStop = i;
                            lineEnd = i - 2;
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            break;
                        }
                        if (escape == textEscapes[1])
                        {
                            i++;
                            usedHeight = lineHeight;
                            skipLine = true;
                            forceNewLine = true;
                            lineStop = i;
                            lineEnd = i - 2;
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            break;
                        }
                    }
                    else if ((curChar == ' ') || (i >= textLength))
                    {
                        // At a space or the text end the word is checked; if it does not fit, the
                        // line ends before it and i steps back one char. Example with maxWidth
                        // 100: a 64 px line plus a 48 px word is 112, so the word moves to the
                        // next line.
                        if (lineWidth + wordWidth > maxWidth)
                        {
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            i--;
                            break;
                        }

                        lineWidth += wordWidth;
                        wordWidth = 0;

                        lineStop = i;
                        lineEnd = i - 1;
                    }

                    // Every char, including the space before a word, adds 16 px to the word.
                    wordWidth += 16;
                }

                // The last line runs to the text end unless an escape ended it.
                if ((i >= textLength) &&
                    (!skipLine)) {
                    lineEnd = textLength;
                }

                skipLine = false;

                lineEnds[(lineCount - 1)] = lineEnd;

                usedHeight += lineSpacing;
            }
        }

        // Copies each table into an array of its exact size.
        GameScreen.lineStarts = new int[lineCount];
        System.arraycopy(lineStarts, 0, GameScreen.lineStarts, 0, lineCount);

        GameScreen.lineEnds = new int[lineCount];
        System.arraycopy(lineEnds, 0, GameScreen.lineEnds, 0, lineCount);

        GameScreen.paragraphStarts = new int[paragraphCount];
        System.arraycopy(paragraphStarts, 0, GameScreen.paragraphStarts, 0, paragraphCount);

        GameScreen.breakStarts = new int[breakCount];
        System.arraycopy(breakStarts, 0, GameScreen.breakStarts, 0, breakCount);

        // lastLineIndex receives the line count and lineCount receives the page count;
        // drawTextPage and getPageCount rely on this.
        GameScreen.lastLineIndex = lineCount;
        GameScreen.lineCount = paragraphCount;

        // Total text height plus 10 px, which scroll mode 4 uses to know when to restart.
        GameScreen.textHeight = (lineSpacing * lineCount + 10);

        if (align == 5)
        {
            // Marquee mode measures the whole text and restarts at half width.
            GameScreen.scrollWidth = font.charsWidth(text, 0, text.length);

            scrollX = (textWidth >> 1);
        }
    }

    public static final void loadTextAndLayout(String fileName, int textType, Font font, int align, int maxWidth, int maxHeight) {
        // appendText is passed as null, so textType must not be 5.
        loadText(fileName, textType, null);
        layoutText(font, align, maxWidth, maxHeight);
    }

    /**
     * Reads a little-endian UTF-16 resource. It keeps the text between the first and second
     * closing tags whose name equals sectionTags[tagIndex], extended by appendText when tagIndex
     * is 5, in which case appendText must be non-null. Line breaks are dropped and at most 1024
     * chars are kept. A closing tag, '>' included, must fit in 12 chars. End of file ends reading
     * quietly; any other I/O error becomes IllegalArgumentException.
     */
    public static final void loadText(String filePath, int tagIndex, String appendText)
    {
        try
        {
            // The resource is looked up through the String class with an absolute path.
            DataInputStream dis = new DataInputStream("a".getClass().getResourceAsStream(filePath));

            int tagLength = sectionTags[tagIndex].length;

            char[] tag = null;

            // Index 5 matches a tag name made of its base letter followed by appendText.
            if (tagIndex == 5)
            {
                int baseLength = tagLength;
                tagLength += appendText.length();

                tag = new char[tagLength];
                System.arraycopy(sectionTags[tagIndex], 0, tag, 0, baseLength);

                char[] extra = appendText.toCharArray();
                System.arraycopy(extra, 0, tag, baseLength, extra.length);
            }
            else
            {
                tag = new char[tagLength];
                System.arraycopy(sectionTags[tagIndex], 0, tag, 0, tagLength);
            }

            // Holds one closing tag name together with its '>'.
            char[] tempTag = new char[12];
            char[] buffer = new char[1024];

            char ch = '\000';

            int charCount = 0;
            int bufferPos = 0;

            // the section runs from the first closing tag </name> to the second one
            boolean startWriting = false;
            boolean stopWriting = false;
            boolean hasContent = false;

            // the first char of the file is discarded
            ch = readChar(dis);
            try
            {
                while (true)
                {
                    ch = readChar(dis);
                    if ((ch != '\n') && (ch != '\r'))
                    {
                        // A '<' not followed by '/' is dropped, and the char after it goes on as
                        // text.
                        if (ch == '<')
                        {
                            ch = readChar(dis);
                            if (ch == '/')
                            {
                                do
                                {
                                    // Reads up to '>', then leaves it out of the count.
                                    tempTag[(charCount++)] = readChar(dis);
                                }
                                while (tempTag[(charCount - 1)] != '>');

                                charCount--;
                                // Only names of the right length are compared; a mismatch zeroes
                                // the count as a flag.
                                if (charCount == tagLength)
                                {
                                    for (int j = 0; j < charCount; j++)
                                    {
                                        if (tempTag[j] != tag[j])
                                        {
                                            charCount = 0;
                                            break;
                                        }
                                    }
                                    if (charCount != 0)
                                    {
                                        // The first matching closing tag starts the section and
                                        // the second ends it.
                                        if (startWriting)
                                            stopWriting = true;
                                        else
                                            startWriting = true;
                                    }
                                }
                                charCount = 0;
                            }
                        }
                        else if (startWriting)
                        {
                            // hasContent becomes true at the first ordinary char after the section
                            // opens, so the opening tag's own chars are not stored.
                            hasContent = true;
                        }

                        if ((startWriting) && (hasContent))
                        {
                            if (stopWriting) {
                                // The second matching tag stops reading before anything of it is
                                // stored.
                                break;
                            }
                            buffer[(bufferPos++)] = ch;
                        }
                    }
                }
            }
            catch (EOFException e)
            {
            }

            dis.close();
            textChars = null;
            // Copies exactly the chars read into textChars.
            textLength = bufferPos;
            textChars = new char[textLength];
            System.arraycopy(buffer, 0, textChars, 0, textLength);
            System.gc();
        } catch (IOException e) {
            throw new IllegalArgumentException();
        }
    }

    // reads one little-endian UTF-16 char
    public static final char readChar(DataInputStream is) throws IOException
    {
        // Low byte first: bytes 0x41 then 0x00 give 'A'.
        int ch1 = is.read();
        int ch2 = is.read();
        // A missing byte in either read means end of file; -1 makes the OR negative.
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }

        return (char)((ch2 << 8) + ch1);
    }
}
