/*
 * Chooses the title's last entry, 5, and follows its confirmations. No returns to the title (state
 * 3). Yes shows the quit page, and a second yes sends the home page URL that watchPlatform puts
 * into url[0]. After that the MIDlet instance and the music players are cleared.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class QuitTest {
	private static void chooseQuit() {
		GameScreen.setScreenState(3);
		GameScreen.menuCursor = 5;
		Play.key(Play.FIRE);
	}

	@Test
	public void quitAsksThenOpensTheHomePageAndEnds() throws Exception {
		Play.start();
		String[] url = new String[1];
		GameJobsTest.watchPlatform(url);
		chooseQuit();
		assertEquals(12, GameScreen.screenState);
		Play.key(Play.SOFT_RIGHT); // no
		assertEquals(3, GameScreen.screenState);
		chooseQuit();
		Play.key(Play.SOFT_LEFT); // yes: the quit page
		assertEquals(0x1e3c1e, Play.pixel(120, 160));
		assertFalse(Shared.quitRequested);
		Play.key(Play.SOFT_LEFT); // yes: the home page, then the end
		assertEquals("http://portal.example/go/game", url[0]);
		assertTrue(Play.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MyMidlet.instance == null;
			}
		}, 5000));
		assertNull(GameScreen.players); // the music is released
	}
}
