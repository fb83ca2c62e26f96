import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 14: pausing the app or hiding the canvas pauses the music; resuming or showing resumes it. */
public class PauseResumeTest extends GameDriver {

	private static void music(int state) throws Exception {
		waitFor("the melody in state " + state, () -> GameCanvas.musicPlayer.getState() == state);
	}

	@Test
	public void musicPausesAndResumesWithTheApp() throws Exception {
		toMainMenu(true);
		music(Player.STARTED);

		Main.currentMidlet.pauseApp();
		// Stopping a started player leaves it PREFETCHED, from where it can start again.
		music(Player.PREFETCHED);
		Main.currentMidlet.startApp();
		music(Player.STARTED);

		canvas.hideNotify();
		music(Player.PREFETCHED);
		canvas.showNotify();
		music(Player.STARTED);

		// A resume without a pause leaves the playing melody alone
		Main.currentMidlet.startApp();
		// Gives a wrong restart time to happen; the state must still be STARTED.
		Thread.sleep(200);
		assertEquals(Player.STARTED, GameCanvas.musicPlayer.getState());
	}
}
