import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 3: the main menu icons slide left and right, and the chosen item's label shows under them. */
public class MenuTest extends GameDriver {

	private static int[] label() {
		// wrapIndex keeps the target in range for the label lookup.
		return canvas.choiceLines[GameCanvas.wrapIndex(canvas.menuTarget, canvas.choiceLines.length)];
	}

	@Test
	public void iconsSlideAndTheLabelFollowsTheChoice() throws Exception {
		toMainMenu(false);
		TextLoader text = new TextLoader("/charset.txt.JUTF", true);
		assertArrayEquals(text.encode("Start"), label());
		Image start = paint();

		paint();
		// keyPressed rather than press, so the slide can be seen while it moves.
		canvas.keyPressed(RIGHT);
		waitFor("the icons to move", () -> canvas.scrollOffset != 0);
		waitFor("the slide", () -> canvas.menuSelected == canvas.menuTarget && canvas.scrollOffset == 0);
		assertEquals(1, canvas.menuSelected);
		assertArrayEquals(text.encode("Options"), label());
		// The label band at y 220 holds a different count of pixels for another label.
		assertNotEquals(count(start, 0x202040, 0, 220, 360, 30), count(paint(), 0x202040, 0, 220, 360, 30));

		// Left past the first item wraps round to the last one
		press(LEFT);
		// From Options, two steps left pass Start and wrap to Exit.
		press(LEFT);
		waitFor("the slide", () -> canvas.menuSelected == canvas.menuTarget && canvas.scrollOffset == 0);
		assertEquals(4, canvas.menuSelected);
		assertArrayEquals(text.encode("Exit"), label());
	}
}
