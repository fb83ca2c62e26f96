/*
 * Walks from the main menu to the about pages and back with fire, checking the screen phase, the
 * page set shown and that text is drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: the about text in pages; fire goes back. */
public class AboutTest extends GameDriver {

	@Test
	public void aboutShowsItsTextAndFireGoesBack() throws Exception {
		toMainMenu(false);
		choose(3);
		assertEquals(5, GameCanvas.screenPhase);
		assertTrue(field("currentPages") == field("aboutPages"));
		// Over 500 black pixels below the top 46 rows means the about text was drawn.
		assertTrue(count(paint(), 0, 0, 46, 360, 290) > 500);
		press(FIRE);
		assertEquals(3, GameCanvas.screenPhase);
		assertEquals(3, canvas.menuSelected);
	}
}
