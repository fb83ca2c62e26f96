import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 4: the instructions in pages, scrolled by up and down, marked lines in bold; fire goes back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpTest extends GameDriver {

	@Test
	public void instructionsScrollWithBoldHeadingsAndFireGoesBack() throws Exception {
		toMainMenu(false);
		choose(2);
		assertEquals(5, GameCanvas.screenPhase);
		int[][] pages = (int[][]) field("currentPages");
		int star = new TextLoader("/charset.txt.JUTF", true).encode("*")[0];
		// The first help line starts with the bold marker.
		assertEquals(star, pages[0][0] & 0xff);
		// There are more lines than a page holds, so there is room to scroll.
		assertTrue(pages.length > (Integer) field("linesPerPage"));

		// The marked heading is drawn without its marker in bold: the first line holds more ink
		// than the same words in the plain font
		Image screen = paint();
		Image plain = Image.createImage(360, 384);
		// Anchor 17 is HCENTER | TOP. The line is drawn at y 0 to compare with the screen's first
		// row at y 46.
		new VectorFont("/ls_15.font").drawText(plain.getGraphics(), VectorFont.dropFirst(pages[0], 1), 172, 0, 17);
		assertTrue(count(screen, 0, 0, 46, 360, 18) > count(plain, 0, 0, 0, 360, 18));

		press(UP);
		// Up on the first page stays at 0.
		assertEquals(0, field("pageOffset"));
		press(DOWN);
		press(DOWN);
		assertEquals(2, field("pageOffset"));
		// After scrolling, the first row shows another line, so its ink differs.
		assertTrue(count(paint(), 0, 0, 46, 360, 18) != count(screen, 0, 0, 46, 360, 18));
		press(UP);
		assertEquals(1, field("pageOffset"));

		press(FIRE);
		assertEquals(3, GameCanvas.screenPhase);
		assertEquals(2, canvas.menuSelected);
	}

	/** Runs after the first test, from the main menu on Instructions. */
	@Test
	public void switchesKeepTheirTargetsAndCloseFromAnyHeight() throws Exception {
		// A second switch asked for while one runs is dropped and leaves the first its heights
		paint();
		// keyPressed without settle, so the switch is still running when a second one is started.
		canvas.keyPressed(FIRE);
		waitFor("the switch", () -> GameCanvas.switching);
		// A second switch thread on the same canvas, whose heights must not replace the running
		// one's.
		new AnimationThread(canvas, 4, 6).start();
		settle();
		assertEquals(5, GameCanvas.screenPhase);
		assertEquals(GameCanvas.helpFieldHeight, canvas.clipHalfHeight);

		// A frame lower than the closing speed, as early in an opening, still closes
		canvas.clipHalfHeight = 3;
		press(FIRE);
		assertEquals(3, GameCanvas.screenPhase);
		// The menu opens to its own field height.
		assertEquals(GameCanvas.menuFieldHeight, canvas.clipHalfHeight);
	}
}
