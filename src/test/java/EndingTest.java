/*
 * Plays the story into an ending frame, then checks the ending screen's title and end text and
 * that fire leads to a fresh main menu with no frame left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: an ending shows its title and the end text; fire goes to the main menu. */
public class EndingTest extends GameDriver {
	/**
	 * Colour of the ending title and end text, also used by PhotoGameTest.
	 */
	static final int TEXT = 0x202040;

	@Test
	public void endingShowsTitleAndEndTextThenFireGoesToTheMainMenu() throws Exception {
		toMainMenu(false);
		playToPhotoFrame();
		press(FIRE);
		press(FIRE);
		press(FIRE);
		// Two hits in the photo game, after which the first choice leads through frame 9 to ending
		// frame 10.
		shoot(true);
		shoot(true);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		assertEquals(9, frame().id);
		assertEquals(1, field("choiceIndex"));
		press(FIRE);
		press(FIRE);
		assertEquals(10, frame().id);

		press(FIRE);
		assertEquals(89, GameCanvas.screenPhase);
		// The band at row 150 checks the title and the band at row 210 the end text, each needing
		// over 50 pixels of that colour.
		assertTrue(count(paint(), TEXT, 0, 150, 360, 22) > 50);
		assertTrue(count(paint(), TEXT, 0, 210, 360, 22) > 50);

		press(FIRE);
		assertEquals(3, GameCanvas.screenPhase);
		assertEquals(0, canvas.menuSelected);
		assertNull(frame());
	}
}
