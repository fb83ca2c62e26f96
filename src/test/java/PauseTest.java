/*
 * Opens the pause menu from inside the story with the second soft key and checks that continue
 * returns to the same frame and choice lines, that the page screens return to the pause menu, and
 * that its last item leaves for the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 10: the pause menu: continue, options, instructions, about, go to the main menu. */
public class PauseTest extends GameDriver {

	@Test
	public void pauseMenuContinuesOpensPagesAndLeavesTheGame() throws Exception {
		toMainMenu(false);
		press(FIRE);
		press(FIRE);
		ScenarioFrame story = frame();
		int[][][] shown = (int[][][]) field("currentChoices");

		press(SOFT2);
		assertEquals(3, GameCanvas.screenPhase);
		assertEquals(2, canvas.menuLayout);
		// Fires without moving, on the first pause item, continue.
		choose(0);
		assertEquals(10, GameCanvas.screenPhase);
		assertSame(story, frame());
		assertSame(shown, field("currentChoices"));
		waitFor("the game loop", () -> !GameCanvas.closed);

		press(SOFT2);
		// Each return keeps the selection, so each choose(1) steps one item further: options,
		// instructions, about, then leaving the game.
		choose(1);
		assertEquals(6, GameCanvas.screenPhase);
		press(FIRE);
		assertEquals(3, GameCanvas.screenPhase);
		assertEquals(2, canvas.menuLayout);
		choose(1);
		assertEquals(5, GameCanvas.screenPhase);
		press(FIRE);
		choose(1);
		assertSame(field("aboutPages"), field("currentPages"));
		press(FIRE);
		assertEquals(2, canvas.menuLayout);

		choose(1);
		assertEquals(1, canvas.menuLayout);
		assertEquals(0, canvas.menuSelected);
		assertNull(frame());
		assertFalse(GameCanvas.continueAvailable);
	}
}
