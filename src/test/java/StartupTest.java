import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class StartupTest {
	@Test
	public void loadFillsTheBarThenTheSplashWaitsForAnyKey() throws Exception {
		Play.start();
		// state 15 ran its steps: frame sets, images, record store and music tracks
		assertEquals(2, GameScreen.screenState);
		assertNotNull(Shared.frameSets[0]);
		assertNotNull(Shared.surfaces[14]);
		assertNotNull(GameScreen.players[3]);
		assertFalse(GameScreen.hasRecordStore);
		Play.frames(20);
		assertEquals(2, GameScreen.screenState);
		Play.key('7');
		assertEquals(3, GameScreen.screenState);
	}
}
