import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 12: a missing key or a bad scenario line shows its message on the error screen, and any key
 * exits. A bad scenario is put ahead of the game's own on the classpath for one load at a time.
 */
public class ErrorTest extends GameDriver {

	private static String loadScenario(String... lines) throws Exception {
		// Written beside GameDriver.class so that it is found ahead of the game's own scenario.
		File file = new File(new File(GameDriver.class.getResource("/GameDriver.class").toURI()).getParentFile(),
				"scenario.txt.JUTF");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			for (String line : lines) {
				out.writeUTF(line);
			}
		}

		try {
			canvas.loadScenario();
		} finally {
			// Deleted even when loading throws, so later loads read the game's own scenario again.
			file.delete();
		}

		assertEquals(99, GameCanvas.screenPhase);
		return (String) field("errorMessage");
	}

	@Test
	public void badScenarioOrMissingKeyShowsTheMessageAndAnyKeyExits() throws Exception {
		waitFor("loading", () -> canvas.loadingProgress == 100 && canvas.loadingDone);
		// The header lacks its target number. The message quotes the line after a backslash.
		assertEquals("Can't parse header at\\#000 AI 1 AA", loadScenario("#000 AI 1 AA", "No target."));
		// A hex id passes as a header but fails as a number.
		assertEquals("Can't parse some numbers at\\#0x0 AI 1 AA 001", loadScenario("#0x0 AI 1 AA 001", "Hex."));
		// The third line reuses id 000.
		assertEquals("Frame 0 already exists!",
				loadScenario("#000 AI 1 AA 001", "One.", "#001 AI 1 AA 000", "Two.", "#000 AI 1 AA 001", "Again."));

		// Without this key, initMenus fails on reading it.
		canvas.strings.remove("HELP_FIELD_HEIGHT");
		canvas.initMenus();
		assertEquals(99, GameCanvas.screenPhase);
		assertEquals("Can't read HELP_FIELD_HEIGHT", field("errorMessage"));
		Image screen = paint();
		// The error screen is white, with the message drawn in black across the middle.
		assertEquals(0xffffff, rgb(screen, 0, 0));
		assertTrue(count(screen, 0, 0, 180, 360, 24) > 50);

		press(LEFT);
		// Any key, here LEFT, ends the MIDlet.
		assertTrue(GameCanvas.destroyed);
	}
}
