import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet once per test class in headless MicroEmulator, as a 360x384 resizable device,
 * and drives its canvas with keys and pointer events as a player does. Each test class runs in a
 * JVM of its own, so it starts from a fresh game.
 */
public abstract class GameDriver {
	protected static GameCanvas canvas;
	/**
	 * Key codes as the emulator sends them for fire, the arrows and the second soft key.
	 */
	protected static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT2 = -7;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// With the system class loader, GameCanvas here is the same class the MIDlet runs, so its
		// static fields can be read and set.
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "360", "384",
				"Main" });
		// The MIDlet starts on its own thread, so the canvas is waited for.
		waitFor("the canvas", () -> Main.currentMidlet != null
				&& Display.getDisplay(Main.currentMidlet).getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) Display.getDisplay(Main.currentMidlet).getCurrent();
	}

	protected static void waitFor(String what, java.util.function.BooleanSupplier condition) throws Exception {
		// Polls every 5 ms and fails after 15 seconds, so a stuck game fails the test rather than
		// hanging it.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(5)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
		}
	}

	/** Paints the current screen into a fresh image, as the display would. */
	protected static Image paint() {
		Image screen = Image.createImage(360, 384);
		canvas.paint(screen.getGraphics());
		return screen;
	}

	/** Presses a key once the screen is painted and waits until any screen switch is over. */
	protected static void press(int keyCode) throws Exception {
		paint();
		canvas.keyPressed(keyCode);
		settle();
	}

	protected static void tap(int x, int y) throws Exception {
		paint();
		canvas.pointerPressed(x, y);
		// A tap releases where it pressed; a swipe releases elsewhere.
		canvas.pointerReleased(x, y);
		settle();
	}

	protected static void swipe(int fromX, int fromY, int toX, int toY) throws Exception {
		paint();
		canvas.pointerPressed(fromX, fromY);
		canvas.pointerReleased(toX, toY);
		settle();
	}

	/** Waits until the screen switch a key started, if any, has run to its end. */
	protected static void settle() throws Exception {
		waitFor("the screen switch", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread instanceof AnimationThread && ((AnimationThread) thread).active == 4));
		// Painted again so the next check sees the screen after the switch.
		paint();
	}

	/** Boots to the finished loading screen, then takes the music choice (on at first) to the main menu. */
	protected static void toMainMenu(boolean music) throws Exception {
		waitFor("loading", () -> canvas.loadingProgress == 100 && canvas.loadingDone);
		press(FIRE);
		if (!music) {
			// With two items, right from "music on" moves to "music off".
			press(RIGHT);
			waitFor("the slide", () -> canvas.menuSelected == canvas.menuTarget);
		}
		press(FIRE);
	}

	/** Moves the menu by steps items (negative to the left), waits for the slide, then fires. */
	protected static void choose(int steps) throws Exception {
		for (int i = 0; i < Math.abs(steps); ++i) {
			press(steps > 0 ? RIGHT : LEFT);
			// Waits for both the target and the scroll offset, so the next key starts from rest.
			waitFor("the slide", () -> canvas.menuSelected == canvas.menuTarget && canvas.scrollOffset == 0);
		}

		press(FIRE);
	}

	/** From the main menu on Start, plays the first choice everywhere up to the photo frame 007. */
	protected static void playToPhotoFrame() throws Exception {
		press(FIRE);
		// Fires through every text and answer on the first choice until frame 7.
		while (frame().id != 7) {
			press(FIRE);
		}
	}

	/** Stops the moving arrow of the photo game in the middle, or far from it. */
	protected static void shoot(boolean hit) throws Exception {
		// A hit waits for the arrow at 0, a miss for it 8 or more away.
		waitFor("the arrow", () -> hit ? canvas.arcadeDrift == 0 : Math.abs(canvas.arcadeDrift) >= 8);
		press(FIRE);
	}

	protected static Object field(String name) throws Exception {
		// Reflection reads the canvas's private fields.
		java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	protected static ScenarioFrame frame() throws Exception {
		return (ScenarioFrame) field("currentFrame");
	}

	/** Counts the pixels of a colour in a box of the screen. */
	protected static int count(Image image, int color, int x, int y, int width, int height) {
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, x, y, width, height);
		int found = 0;
		for (int i = 0; i < pixels.length; ++i) {
			// getRGB returns alpha in the top byte, so only the low 24 bits are compared.
			if ((pixels[i] & 0xffffff) == color) {
				++found;
			}
		}

		return found;
	}

	protected static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xffffff;
	}
}
