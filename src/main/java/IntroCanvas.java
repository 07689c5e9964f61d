/*
 * Runs a MIDP intro screen on its own thread: every 40 ms it advances a state machine and
 * repaints. State 0 loads the logo and sprites and builds the animation table. State 2 shows the
 * logo and waits for a yes/no music choice. State 4 plays the scripted sprite animation, and state
 * 6 shows a loading line before handing over to GameScreen and ending the loop. The worker thread
 * (tick and paint) and the key and pointer callbacks share choiceMade, musicOn and counter. The
 * constructor also fills the Shared layout metrics, but only after the thread has been started.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Owns both the drawing and the timing loop, so all screen changes happen through the state field
 * read by tick and paint.
 */
public final class IntroCanvas extends Canvas implements Runnable {

    public static String labelNo = "否";

    public static String labelYes = "是";

    public static String gameTitle = "手机游戏";

    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static String musicPrompt = "是否打开音乐？";

    public static String loadingText = "载入中，请稍候……";

    /**
     * Minimum time in milliseconds between two ticks; 40 gives about 25 frames per second.
     */
    private long frameInterval;

    /**
     * Starts at 0, so the first pass of run always produces a frame.
     */
    private long lastFrameTime;

    private long currentTime;

    private boolean running;

    /**
     * Current phase; the transitions shown run 0 to 2 to 4 to 6, and values without a case are
     * ignored by both tick and paint.
     */
    private int state;

    /**
     * Ticks spent in the current phase, reset to 0 on each transition; paint and keyPressed also
     * read it, for instance to hold back the music prompt for 20 ticks.
     */
    private int counter;

    private int[] spriteBounds;

    private int[] spriteOffsets;

    /**
     * Read once when the canvas is built, so later changes to Layout are not seen here.
     */
    private int screenWidth = Layout.width;

    private int screenHeight = Layout.height;

    private Image logoImage;

    private Image[] images;

    /**
     * Horizontal centres of the three animation columns, laid out for a 176-pixel-wide design that
     * is centred on the real screen.
     */
    public int[] columnX;

    /**
     * One row per animation step: three (sprite index, vertical offset) pairs, one per column,
     * then the step's duration in ticks at index 6.
     */
    public int[][] sequence;

    public int step;

    /**
     * Set from the UI thread by keyPressed and polled by tick in state 2.
     */
    public boolean choiceMade;

    public Player player;

    /**
     * Static, so the choice outlives this canvas and can be read through isMusicOn.
     */
    public static boolean musicOn = false;

    public IntroCanvas()
    {
        /**
         * Set the display and full screen mode.
         */
        Display.getDisplay(MyMidlet.instance).setCurrent(this);
        setFullScreenMode(true);

        /**
         * Initialise the frame interval and state.
         */
        frameInterval = 40;
        state = 0;

        /**
         * Start the main loop.
         */
        running = true;
        // The loop can tick before initLayout below has run; state 0 does not read Shared.
        new Thread(this).start();

        initLayout();
    }

    /**
     * Runs on the worker thread once per frame. Every branch that changes state also resets
     * counter, so each phase counts its own ticks from 0.
     */
    private final void tick()
    {
        switch (state)
        {

            case 1:
                break;

            case 5:
                if (counter == 36)
                {
                    images[2] = null;
                    images[3] = null;
                    counter = 0;
                    state = 6;
                    return;
                }
                counter++;
                break;

            case 6:
                // On the first tick of state 6 counter is still 0, so one frame of loading text is
                // painted before the menu opens on the next tick.
                if (counter > 0)
                {
                    if (player != null)
                    {
                        try
                        {
                            player.stop();
                            player.close();
                            player = null;
                        }
                        catch (Exception ie)
                        {
                            ie.printStackTrace();
                        }
                    }

                    // Stopping the loop after creating GameScreen ends the thread once this tick
                    // and its repaint finish.
                    openMenu();
                    running = false;
                }
                counter++;
                break;

            case 0:
                spriteBounds = (new int[]
                {
                    0, 0, 177, 61, 177, 14, 7, 10, 177, 26, 5, 8, 177, 26, 5, 8
                });
                spriteOffsets = (new int[]
                {
                    -91, -65, -33, -59, -37, -58, -41, -58
                });
                images = new Image[9];
                logoImage = loadImage("gameLogo");
                loadSprite(3);
                // With a 240-pixel screen the margin is (240-176)/2 = 32, giving centres 67, 120
                // and 172.
                columnX = (new int[]
                {
                    (screenWidth - 176) / 2 + 35, (screenWidth - 176) / 2 + 88, (screenWidth - 176) / 2 + 140
                });
                sequence = buildSequence();
                step = 0;
                counter = 0;
                state = 2;
                break;

            case 2:
                // Counter is 0 only on the first tick of this state, so the sprites are loaded
                // once; loadSprite skips index 3, which state 0 already loaded.
                if (counter == 0)
                    for (int i = 0; i <= 8; i++)
                        loadSprite(i);
                if (choiceMade)
                {
                    if (musicOn)
                        startMusic();
                    counter = 0;
                    state = 4;
                    return;
                }
                counter++;
                break;

            case 3:
                if (counter == 36)
                {
                    counter = 0;
                    state = 4;
                    logoImage = null;
                    images[0] = null;
                    images[1] = null;
                    loadSprite(2);
                    loadSprite(3);
                    counter = 0;
                    state = 5;
                    return;
                }
                counter++;
                break;

            case 4:
                // The equality test means a row with duration d is held for d+1 ticks: with d = 1
                // the counter goes 0 to 1 on one tick and then advances the step on the next.
                if (counter == sequence[step][6])
                {
                    counter = 0;
                    step++;
                    // After the last row, every image reference is dropped so the memory can be
                    // reclaimed before the menu is built.
                    if (step >= sequence.length)
                    {
                        columnX = null;
                        sequence = null;
                        logoImage = null;
                        for (int i = 0; i < images.length; i++)
                            images[i] = null;
                        state = 6;
                        return;
                    }
                } else
                {
                    counter++;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs after each tick through serviceRepaints, so it always draws the state that tick has
     * just set.
     */
    protected final void paint(Graphics g)
    {
        switch (state)
        {
            case 1:
                break;

            case 2:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Anchor 3 centres the image on the point. The logo's bottom edge therefore lies
                // on the screen's middle line, and images[3] is centred on the point one
                // half-logo-height below it.
                g.drawImage(logoImage, screenWidth / 2, screenHeight / 2 - logoImage.getHeight() / 2, 3);
                g.drawImage(images[3], screenWidth / 2, screenHeight / 2 + logoImage.getHeight() / 2, 3);
                // The text appears after 20 ticks (about 800 ms), the same point from which
                // keyPressed starts accepting the choice.
                if (counter >= 20)
                {
                    g.setColor(0xffffff);
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Width is measured with the static font, which has the same face, style and
                    // size as the font set above, so the prompt is centred.
                    g.drawString(musicPrompt, (screenWidth - font.stringWidth(musicPrompt)) / 2, screenHeight - 60, 0);
                    g.drawString(labelYes, 2, screenHeight - 30, 0);
                    g.drawString(labelNo, screenWidth - 18, screenHeight - 30, 0);
                }
                break;

            case 3:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(images[0], screenWidth / 2, screenHeight / 3, 3);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString(gameTitle, (screenWidth - font.stringWidth(gameTitle)) / 2, screenHeight / 10 * 7, 0);
                break;

            case 4:
                g.setColor(0x1b1b1b);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(images[0], screenWidth / 2, screenHeight / 2, 3);
                // A sprite index of -1 leaves that column empty for the step.
                for (int i = 0; i < 3; i++)
                    if (sequence[step][i * 2] > -1)
                        g.drawImage(images[sequence[step][i * 2]], columnX[i] + (i <= 0 || sequence[step][i * 2] != 7 && sequence[step][i * 2] != 8 ? 0 : -1), screenHeight / 2 + sequence[step][i * 2 + 1], 3);

                break;

            case 5:
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setClip(screenWidth / 2 + spriteOffsets[0], screenHeight / 2 - 20 + spriteOffsets[1], spriteBounds[2], spriteBounds[3]);
                g.drawImage(images[3], screenWidth / 2 + spriteOffsets[0], screenHeight / 2 - 20 + spriteOffsets[1], 20);
                int length = (counter / 2 & 3) + 1;
                for (int i = 1; i < length; i++)
                {
                    g.setClip(screenWidth / 2 + spriteOffsets[2 * i], screenHeight / 2 - 20 + spriteOffsets[2 * i + 1], spriteBounds[4 * i + 3], spriteBounds[4 * i + 3]);
                    g.drawImage(images[3], (screenWidth / 2 + spriteOffsets[2 * i]) - spriteBounds[4 * i], (screenHeight / 2 - 20 + spriteOffsets[2 * i + 1]) - spriteBounds[4 * i + 1], 0);
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(images[2], screenWidth / 2, screenHeight / 2 + screenHeight / 10, 17);
                break;

            case 6:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString(loadingText, (screenWidth - font.stringWidth(loadingText)) / 2, screenHeight - 40, 0);
                break;

            case 0:
            default:
                break;
        }
    }

    /**
     * Busy loop that yields between checks; it ends only when tick clears running.
     */
    public final void run()
    {
        while (running)
        {
            currentTime = System.currentTimeMillis();
            // The second test handles a clock that has jumped backwards, which would otherwise
            // stall frames until the old time was reached again.
            if (currentTime >= lastFrameTime + frameInterval || currentTime < lastFrameTime)
            {
                lastFrameTime = System.currentTimeMillis();
                try
                {
                    tick();
                    // serviceRepaints blocks until paint finishes, so the next tick cannot change
                    // state in the middle of drawing.
                    repaint();
                    serviceRepaints();
                }
                catch (Exception e)
                {
                    // a failing frame is skipped
                }
            }
            Thread.yield();
        }
    }

    /**
     * Loads each sprite index at most once; a failed load leaves the slot null, and the next call
     * tries again.
     */
    private final void loadSprite(int index)
    {
        if (images[index] != null)
            return;
        images[index] = loadImage("sp" + index);
    }

    /**
     * Resolves names under /box/sp/ with a .png suffix, so loadImage("sp3") reads /box/sp/sp3.png.
     * On an IOException it returns null, and a later drawImage of that null throws inside run,
     * which skips the frame.
     */
    private final Image loadImage(String path)
    {
        try
        {
            System.out.println("path : " + path);
            return Image.createImage("/box/sp/" + path + ".png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private final void openMenu()
    {
        new GameScreen();
    }

    public static final boolean isMusicOn()
    {
        return musicOn;
    }

    /**
     * Realize and prefetch come before start so the MIDI data is ready when playback begins. The
     * volume level is on the 0 to 100 scale of VolumeControl. Any failure, including a missing
     * VolumeControl, is swallowed; music may then play at the default level or not at all.
     */
    public final void startMusic()
    {
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream("/box/sp/sp_sound.mid"), "audio/midi");
            player.realize();
            player.prefetch();
            player.start();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            vc.setLevel(60);
        }
        catch (Exception e)
        {
            // music is optional; failures are ignored
        }
    }

    /**
     * Pointer taps arrive here too, so the 20-tick delay applies to both inputs.
     */
    protected final void keyPressed(int keyCode)
    {
        // Accepting 6 and -6 alike lets devices that report soft keys as negative codes reach the
        // same branches.
        keyCode = Math.abs(keyCode);
        if (counter < 20)
            return;
        // 6: left soft key (yes), 7: right soft key (no)
        if (keyCode == 6)
        {
            choiceMade = true;
            musicOn = true;
        } else if (keyCode == 7)
        {
            choiceMade = true;
            musicOn = false;
        }
    }

    /**
     * Only the bottom 40 pixels react: the left 32 pixels act as yes and the right 32 pixels as
     * no, matching where the two labels are drawn.
     */
    protected final void pointerPressed(int x, int y)
    {
        if (y >= screenHeight - 40)
        {
            if (x <= 32)
            {
                keyPressed(6);
            } else if (x >= screenWidth - 32)
            {
                keyPressed(7);
            }
        }
    }

    /**
     * Builds a new table on each call; the last row's duration of 24 holds the final frame longest
     * before the loading screen.
     */
    public final int[][] buildSequence()
    {
        return (new int[][]
        {
            {
                3, 0, 1, 0, 2, 0, 12
            },
            {
                3, 2, 1, 2, 2, 2, 1
            },
            {
                3, 8, 1, 8, 2, 8, 1
            },
            {
                3, 14, 1, 14, 2, 14, 1
            },
            {
                -1, -1, -1, -1, -1, -1, 1
            },
            {
                -1, -1, 6, 0, -1, -1, 1
            },
            {
                -1, -1, 7, 0, -1, -1, 1
            },
            {
                -1, -1, 8, -1, -1, -1, 1
            },
            {
                -1, -1, -1, -1, -1, -1, 1
            },
            {
                -1, -1, 6, 0, -1, -1, 1
            },
            {
                -1, -1, 7, 0, 6, 0, 1
            },
            {
                -1, -1, 8, -1, 7, 0, 1
            },
            {
                6, 0, -1, -1, 8, -1, 1
            },
            {
                7, 0, 6, 0, -1, -1, 1
            },
            {
                8, -1, 7, 0, 6, 0, 1
            },
            {
                -1, -1, 8, -1, 7, 0, 1
            },
            {
                6, 0, -1, -1, 8, -1, 1
            },
            {
                7, 0, 6, 0, -1, -1, 1
            },
            {
                8, -1, 3, 14, 6, 0, 1
            },
            {
                -1, -1, 3, 12, 7, 0, 1
            },
            {
                6, 0, 3, 2, 8, -1, 1
            },
            {
                7, 0, 3, -1, -1, -1, 1
            },
            {
                8, -1, 3, -5, 6, 0, 1
            },
            {
                -1, -1, 3, -4, 7, 0, 1
            },
            {
                4, 14, 3, 0, 8, -1, 1
            },
            {
                4, 12, 3, 0, -1, -1, 1
            },
            {
                4, 2, 3, 0, 6, 0, 1
            },
            {
                4, -1, 3, 0, 7, 0, 1
            },
            {
                4, -5, 3, 0, 8, -1, 1
            },
            {
                4, -4, 3, 0, -1, -1, 1
            },
            {
                4, 14, 3, 0, 5, 0, 1
            },
            {
                4, 12, 3, 0, 5, 0, 1
            },
            {
                4, 4, 3, 0, 5, 0, 1
            },
            {
                4, 0, 3, 0, 5, 0, 24
            }
        });
    }

    /**
     * Fills Shared.metrics: entries 0 to 3 are zeroed, 4 and 5 hold screen size, 6 and 7 hold
     * glyph width and line height, and 8 to 13 hold halves and thirds of the size.
     */
    protected final void initLayout()
    {
        Shared.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Shared.random = new Random(System.currentTimeMillis());
        for (int i = 0; i < 14; i++)
            Shared.metrics[i] = 0;

        // Entries 4 and 5 must be set before 8 to 13, which are derived from them; with a width of
        // 240, entries 8, 9 and 10 become 120, 80 and 160.
        Shared.metrics[4] = Layout.width;
        Shared.metrics[5] = Layout.height;
        // A full-width CJK glyph is measured, so entry 6 is the width of one such character in the
        // small font.
        Shared.metrics[6] = Shared.font.charWidth('田');
        Shared.metrics[7] = Shared.font.getHeight();

        // define base layout
        Shared.metrics[8] = Shared.metrics[4] / 2;
        Shared.metrics[9] = Shared.metrics[4] / 3;
        Shared.metrics[10] = Shared.metrics[4] * 2 / 3;
        Shared.metrics[11] = Shared.metrics[5] / 2;
        Shared.metrics[12] = Shared.metrics[5] / 3;
        Shared.metrics[13] = Shared.metrics[5] * 2 / 3;
    }
}
