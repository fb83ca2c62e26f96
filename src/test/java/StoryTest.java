import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the story from frame 000 through the I, D, C and V frames to the photo game. */
public class StoryTest extends GameDriver {

	private static void expect(int id, int choiceMode, int choiceIndex) throws Exception {
		assertEquals("frame", id, frame().id);
		assertEquals("text or answer", choiceMode, canvas.choiceMode);
		assertEquals("choice", choiceIndex, field("choiceIndex"));
		// The shown choices are the frame's own arrays: texts in mode 1, answers in mode 2.
		assertSame(choiceMode == 1 ? frame().texts : frame().answers, field("currentChoices"));
	}

	@Test
	public void framesShowTextThenAnswerAndFollowChoicesAndVisits() throws Exception {
		toMainMenu(false);
		press(FIRE);
		assertEquals(10, GameCanvas.screenPhase);
		// Frame 000 opens on its first text.
		expect(0, 1, 0);
		// A letter picture sits on the common frame; the text is white in a box at the bottom
		assertEquals(0xc8d8e8, rgb(paint(), 60, 50));
		assertEquals(0x2f2f3f, rgb(paint(), 20, 60));
		assertTrue(count(paint(), 0xffffff, 0, 300, 360, 84) > 100);
		press(FIRE);
		expect(0, 2, 0);

		// The upper layout draws its text in black on the picture, with no box
		press(FIRE);
		expect(1, 1, 0);
		assertEquals(-2, frame().heads[0]);
		assertEquals(0xe0e8f0, rgb(paint(), 20, 60));
		assertTrue(count(paint(), 0, 0, 130, 360, 50) > 100);
		assertEquals(0, count(paint(), 0xffffff, 0, 300, 360, 84));

		// A "(-)" question is passed over to its answer
		press(FIRE);
		press(FIRE);
		expect(2, 2, 0);

		// C: left and right move between the choices, and the clothes id is taken
		press(FIRE);
		expect(3, 1, 0);
		assertEquals(1, field("clothesId"));
		press(RIGHT);
		expect(3, 1, 1);
		press(RIGHT);
		// Right past the last choice wraps to the first, so C has two choices here.
		expect(3, 1, 0);
		press(LEFT);
		press(FIRE);
		// The answer follows the chosen text, choice 1.
		expect(3, 2, 1);
		press(FIRE);
		// Frame 3 counts two visits at this point.
		assertEquals(2, canvas.frameVisits[3]);

		// D: the first choice leads to the V frame, whose first visit shows its first text
		expect(4, 1, 0);
		press(FIRE);
		press(FIRE);
		expect(5, 1, 0);
		press(RIGHT);
		// Right changes nothing on the V frame. Its text is picked by the visit count, not the
		// player.
		expect(5, 1, 0);
		press(FIRE);
		press(FIRE);
		expect(6, 1, 0);
		assertEquals(1, canvas.frameVisits[5]);

		// Back to the V frame: the second visit shows the second text and its own target
		press(FIRE);
		press(FIRE);
		expect(5, 1, 1);
		press(FIRE);
		press(FIRE);
		expect(7, 1, 0);
		assertEquals(2, canvas.frameVisits[5]);
		// Phase 1 starts the photo game at frame 7.
		assertEquals(1, canvas.phase);
	}
}
