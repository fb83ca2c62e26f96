import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 1 and 2: splash, title with the loading bar, blinking prompt, then the music choice. */
public class StartTest extends GameDriver {
	private static final int LOGO = 0x1f3f7f, TITLE = 0x3f6f9f, WHITE = 0xffffff;

	@Test
	public void splashTitleAndPromptThenMusicChoiceLeadsToTheMainMenu() throws Exception {
		waitFor("the splash", () -> {
			Image screen = paint();
			// A white corner with the logo colour at the centre marks the splash.
			return rgb(screen, 0, 0) == WHITE && rgb(screen, 180, 192) == LOGO;
		});
		waitFor("loading", () -> canvas.loadingProgress == 100 && canvas.loadingDone);
		assertEquals(TITLE, rgb(paint(), 0, 0));

		// The bar while loading runs: half of it filled at 50 %
		canvas.loadingProgress = 50;
		Image loading = paint();
		canvas.loadingProgress = 100;
		// At 50 % the bar is white near its left end at x 81 and still the title colour near its
		// right end at x 279.
		assertEquals(WHITE, rgb(loading, 81, 340));
		assertEquals(TITLE, rgb(loading, 279, 340));

		// The prompt blinks at the bottom
		waitFor("the prompt", () -> count(paint(), WHITE, 0, 360, 360, 24) > 20);
		// Seen shown and then hidden, so the prompt blinks.
		waitFor("the prompt to hide", () -> count(paint(), WHITE, 0, 360, 360, 24) == 0);

		// No settings stored yet: music is on and the choice starts on "music on"
		press(FIRE);
		assertEquals(3, GameCanvas.screenPhase);
		assertEquals(2, canvas.choiceItems.length);
		assertEquals(1, canvas.menuSelected);
		assertTrue(GameCanvas.musicEnabled);

		press(FIRE);
		// "Music on" leads to the main menu: five items, on Start.
		assertEquals(5, canvas.choiceItems.length);
		assertEquals(0, canvas.menuSelected);
		waitFor("the melody", () -> GameCanvas.musicPlayer.getState() == Player.STARTED);
	}
}
