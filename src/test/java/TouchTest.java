import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: a tap acts as fire, a swipe as the arrow keys, a tap on the menu icon pauses the game. */
public class TouchTest extends GameDriver {

	private static void slid(int selected) throws Exception {
		// Assert only once the slide has come to rest; the index is wrapped over the line count,
		// so a left step past the first line reads as the last.
		waitFor("the slide", () -> canvas.menuSelected == canvas.menuTarget && canvas.scrollOffset == 0);
		assertEquals(selected, GameCanvas.wrapIndex(canvas.menuSelected, canvas.choiceLines.length));
	}

	@Test
	public void tapsAndSwipesDriveTheGame() throws Exception {
		waitFor("loading", () -> canvas.loadingProgress == 100 && canvas.loadingDone);
		tap(100, 100);
		assertEquals(3, GameCanvas.screenPhase);
		assertEquals(2, canvas.choiceItems.length);

		// Right to left is the left key, left to right the right key
		swipe(300, 200, 100, 210);
		slid(0);
		swipe(100, 200, 300, 190);
		slid(1);
		tap(180, 190);
		assertEquals(5, canvas.choiceItems.length);
		// From the first of five lines the left key wraps round to the fifth, index 4.
		swipe(300, 200, 100, 200);
		slid(4);
		swipe(100, 200, 300, 200);
		slid(0);

		tap(180, 190);
		assertEquals(10, GameCanvas.screenPhase);
		assertEquals(1, canvas.choiceMode);
		tap(100, 300);
		assertEquals(2, canvas.choiceMode);

		tap(350, 10);
		assertEquals(3, GameCanvas.screenPhase);
		assertEquals(2, canvas.menuLayout);
		swipe(100, 200, 300, 200);
		slid(1);
		swipe(100, 200, 300, 200);
		slid(2);
		tap(180, 190);
		assertEquals(5, GameCanvas.screenPhase);

		// Downwards is the down key, upwards the up key
		swipe(180, 100, 185, 300);
		assertEquals(1, field("pageOffset"));
		swipe(180, 300, 180, 100);
		assertEquals(0, field("pageOffset"));
	}
}
