/*
 * Picks Exit from the main menu and checks that the frame closes to zero height, the phase becomes
 * -1, the game is marked closed and destroyed, and one settings record is stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 11: exit from the main menu closes the frame, saves the settings and destroys the MIDlet. */
public class ExitTest extends GameDriver {

	@Test
	public void exitClosesTheFrameSavesAndDestroys() throws Exception {
		toMainMenu(false);
		paint();
		// Left from Start wraps round to Exit, item 4; the key is sent directly so the slide can
		// be waited on.
		canvas.keyPressed(LEFT);
		waitFor("the slide", () -> canvas.menuSelected == canvas.menuTarget && canvas.scrollOffset == 0);
		assertEquals(4, canvas.menuSelected);
		// Height before fire, so the wait below can see the frame start closing.
		int open = canvas.clipHalfHeight;
		press(FIRE);
		waitFor("the frame to close", () -> canvas.clipHalfHeight < open);
		waitFor("the MIDlet to be destroyed", () -> GameCanvas.destroyed);
		assertEquals(0, canvas.clipHalfHeight);
		assertEquals(-1, GameCanvas.screenPhase);
		assertTrue(GameCanvas.closed);
		// Opened without creating, so this fails if exit saved nothing.
		RecordStore settings = RecordStore.openRecordStore("Settings", false);
		assertEquals(1, settings.getNumRecords());
	}
}
