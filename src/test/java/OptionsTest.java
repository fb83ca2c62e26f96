import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 6: sound on and off, volume held in 1..10, OK goes back, kept across a restart. */
public class OptionsTest extends GameDriver {

	private static void pressTimes(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; ++i) {
			press(keyCode);
		}
	}

	@Test
	public void soundAndVolumeAreSetHeldInRangeAndKept() throws Exception {
		toMainMenu(false);
		// One step right from Start is Options, phase 6.
		choose(1);
		assertEquals(6, GameCanvas.screenPhase);

		press(UP);
		press(RIGHT);
		assertTrue(GameCanvas.musicEnabled);
		waitFor("the melody", () -> GameCanvas.musicPlayer.getState() == Player.STARTED);
		press(LEFT);
		assertFalse(GameCanvas.musicEnabled);
		waitFor("the melody to stop", () -> GameCanvas.musicPlayer.getState() != Player.STARTED);

		press(UP);
		// More steps than the range show the volume held at 10, then at 1.
		pressTimes(RIGHT, 7);
		assertEquals(10, GameCanvas.volume);
		pressTimes(LEFT, 12);
		assertEquals(1, GameCanvas.volume);
		// Two steps up from 1 leaves 3, the value checked after the restart.
		pressTimes(RIGHT, 2);

		// Left and right do nothing on OK, and fire there goes back to the menu
		pressTimes(DOWN, 2);
		press(RIGHT);
		assertEquals(3, GameCanvas.volume);
		press(FIRE);
		assertEquals(3, GameCanvas.screenPhase);
		assertEquals(1, canvas.menuSelected);

		// Exit saves the settings and the next start reads them
		choose(3);
		waitFor("the exit", () -> GameCanvas.destroyed);
		// Other values are set first, so loadSettings is seen to read the stored ones.
		GameCanvas.volume = 5;
		GameCanvas.musicEnabled = true;
		GameCanvas.loadSettings();
		assertEquals(3, GameCanvas.volume);
		assertFalse(GameCanvas.musicEnabled);
	}
}
