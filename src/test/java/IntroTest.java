import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class IntroTest {
	@Test
	public void logoThenPromptTapTurnsMusicOnThenGameScreen() throws Exception {
		final IntroCanvas intro = Play.intro();
		// the prompt is not up yet: its keys are ignored
		intro.keyPressed(Play.SOFT_LEFT);
		assertFalse(intro.choiceMade);
		assertTrue(Play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				intro.paint(Play.g);
				return Play.pixel(120, 130) == 0xc82828;
			}
		}, 5000));
		// a tap bottom-left, once the prompt shows, is yes
		assertTrue(Play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				intro.pointerPressed(4, 316);
				return intro.choiceMade;
			}
		}, 5000));
		assertTrue(IntroCanvas.musicOn);
		assertTrue(Play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return intro.player != null;
			}
		}, 5000));
		Player music = intro.player;
		GameScreen game = Play.start(true);
		// the intro's music is stopped and released at the hand-over
		assertEquals(Player.CLOSED, music.getState());
		// the animation ran to its end before the hand-over
		assertNull(intro.sequence);
		assertSame(game, Display.getDisplay(MyMidlet.instance).getCurrent());
		assertTrue(GameScreen.musicOn);
		assertEquals(1, GameScreen.musicState);
	}
}
