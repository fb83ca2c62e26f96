import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 8: the photo game. A miss goes to the fail frame, whose 999 target brings the player back to
 * retry the same shot; a hit shows the success text and goes on by the choice that was made.
 */
public class PhotoGameTest extends GameDriver {

	@Test
	public void missRetriesTheSameShotAndAHitGoesOn() throws Exception {
		toMainMenu(true);
		playToPhotoFrame();
		// Right picks the second choice of the photo frame.
		press(RIGHT);
		assertEquals(1, field("choiceIndex"));
		press(FIRE);
		press(FIRE);
		// Phase 5 asks to confirm the shot.
		assertEquals(5, canvas.phase);
		assertEquals(2, canvas.frameVisits[7]);
		press(FIRE);
		// Phase 2 is the first shot.
		assertEquals(2, canvas.phase);

		shoot(false);
		// A miss moves on to phase 3, the second shot. A hit after it still ends in phase 4 as a
		// failure.
		assertEquals(3, canvas.phase);
		shoot(true);
		assertEquals(4, canvas.phase);
		assertFalse((Boolean) field("arcadeSuccess"));
		// The result sound has stopped and the melody plays again.
		assertTrue(GameCanvas.soundPlayer.getState() != Player.STARTED);
		waitFor("the melody again", () -> GameCanvas.musicPlayer.getState() == Player.STARTED);

		// The fail frame shows the blurred picture of C, then returns to confirm the same shot
		press(FIRE);
		assertEquals(8, frame().id);
		// The blurred picture's colour at the centre.
		assertEquals(0xe8d8c8, rgb(paint(), 180, 150));
		press(FIRE);
		press(FIRE);
		// The 999 target returns to frame 7, on the confirm phase.
		assertEquals(7, frame().id);
		assertEquals(5, canvas.phase);
		press(FIRE);
		shoot(true);
		shoot(true);
		assertTrue((Boolean) field("arcadeSuccess"));

		// Success text and its answer, then the J frame picks the text of the second shot
		press(FIRE);
		// Choice 3 is the success text, in text mode.
		assertEquals(3, field("choiceIndex"));
		assertEquals(1, canvas.choiceMode);
		press(FIRE);
		press(FIRE);
		assertEquals(9, frame().id);
		assertEquals(2, field("choiceIndex"));
		// "@" keeps the picture of the photo frame
		assertEquals(0xd0c0e0, rgb(paint(), 60, 50));

		// That leads to the ending titled "(-)", which shows no title over the end text
		press(FIRE);
		press(FIRE);
		assertEquals(11, frame().id);
		press(FIRE);
		assertEquals(89, GameCanvas.screenPhase);
		// No ink in the title band, while the end text sits lower, at y 192.
		assertEquals(0, count(paint(), EndingTest.TEXT, 0, 150, 360, 22));
		assertTrue(count(paint(), EndingTest.TEXT, 0, 192, 360, 30) > 50);
	}
}
