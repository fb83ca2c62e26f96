/*
 * Checks the text helpers directly: three codes packed to an int, wrapping at spaces and
 * backslashes within a width, dropping a leading marker, and anchors; sizes are measured from
 * black pixels drawn into images.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The text rules every screen rests on: packing, wrapping, the bold marker and anchors. */
public class TextTest extends GameDriver {
	private final TextLoader text;
	private final VectorFont font;
	private final int space, backslash, star;

	public TextTest() throws Exception {
		this.text = new TextLoader("/charset.txt.JUTF", true);
		this.font = new VectorFont("/ls_15.font");
		// Space sits in the low byte, then backslash, then star.
		int markers = this.text.encode(" \\*")[0];
		this.space = markers & 0xff;
		this.backslash = markers >> 8 & 0xff;
		this.star = markers >> 16 & 0xff;
	}

	/**
	 * Draws the line at the left of a 400x40 image and returns the column just past the rightmost
	 * black pixel, its drawn width.
	 */
	private int width(int[] line) {
		Image image = Image.createImage(400, 40);
		this.font.drawText(image.getGraphics(), line, 0, 0, Graphics.LEFT | Graphics.TOP);
		int[] pixels = new int[400 * 40];
		image.getRGB(pixels, 0, 400, 0, 0, 400, 40);
		int right = 0;
		for (int i = 0; i < pixels.length; ++i) {
			if ((pixels[i] & 0xffffff) == 0) {
				right = Math.max(right, i % 400 + 1);
			}
		}

		return right;
	}

	@Test
	public void codesArePackedThreeToAnIntFirstLowest() {
		assertTrue(this.space != 0 && this.backslash != 0 && this.star != 0);
		assertTrue(this.space != this.backslash && this.backslash != this.star && this.star != this.space);
		// Four characters need two ints, the fourth starting the second int in its low byte.
		assertArrayEquals(new int[] { this.text.encode(" \\*")[0], this.text.encode("*")[0] },
				this.text.encode(" \\**"));
		// A longer text's first int holds only its first three codes.
		assertEquals(this.text.encode("(-)")[0], this.text.encode("(-) more")[0]);
	}

	@Test
	public void wrapBreaksAtSpacesAndEveryBackslashWithinTheWidth() {
		// At 80 wide, spaces break lines, each backslash ends one, and two in a row give an empty
		// line.
		int[][] lines = this.font.wrapText(this.text.encode("one two three four five six\\seven\\\\eight"), 80,
				this.space, this.backslash);
		String[] expected = { "one two", "three four", "five six", "seven", "", "eight" };
		assertEquals(expected.length, lines.length);
		for (int i = 0; i < lines.length; ++i) {
			assertArrayEquals(expected[i], this.text.encode(expected[i]), lines[i]);
			assertTrue(this.width(lines[i]) <= 80);
		}

		// A word wider than the line is split, and empty text still gives one line
		int[][] split = this.font.wrapText(this.text.encode("Lighthouselighthouse"), 60, this.space, this.backslash);
		// A 20-letter word with no space must be split between characters into three or more
		// pieces.
		assertTrue(split.length > 2);
		for (int i = 0; i < split.length; ++i) {
			assertTrue(this.width(split[i]) <= 60);
		}

		assertEquals(1, this.font.wrapText(new int[0], 100, this.space, this.backslash).length);
	}

	@Test
	public void markerIsDroppedFromTheFront() {
		int[] marked = this.font.wrapText(this.text.encode("*Photo game"), 300, this.space, this.backslash)[0];
		// Wrapping keeps the star first; dropFirst removes that one code and repacks the rest.
		assertEquals(this.star, marked[0] & 0xff);
		assertArrayEquals(this.text.encode("Photo game"), VectorFont.dropFirst(marked, 1));
	}

	@Test
	public void anchorsCentreOnXAndPutTopOrBottomOnY() {
		int[] line = this.text.encode("Middle");
		Image image = Image.createImage(360, 100);
		// Both copies go into one image: top at 10, then bottom at 90, each centred on 180.
		this.font.drawText(image.getGraphics(), line, 180, 10, Graphics.HCENTER | Graphics.TOP);
		this.font.drawText(image.getGraphics(), line, 180, 90, Graphics.HCENTER | Graphics.BOTTOM);
		int[] pixels = new int[360 * 100];
		image.getRGB(pixels, 0, 360, 0, 0, 360, 100);
		int left = 360, right = 0, top = 100, bottom = 0;
		for (int i = 0; i < pixels.length; ++i) {
			if ((pixels[i] & 0xffffff) == 0) {
				left = Math.min(left, i % 360);
				right = Math.max(right, i % 360);
				top = Math.min(top, i / 360);
				bottom = Math.max(bottom, i / 360);
			}
		}

		assertTrue(Math.abs(left + right - 360) <= 3);
		// The top copy's ink starts within a line height below 10, the bottom copy's ends within
		// one above 90.
		assertTrue(top >= 10 && top < 10 + this.font.lineHeight);
		assertTrue(bottom < 90 && bottom >= 90 - this.font.lineHeight);
	}
}
