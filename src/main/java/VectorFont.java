import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A font whose glyphs are line segments. The resource holds the line height and the glyph count,
 * then for each glyph code from 1 its advance, its segment count and the segments as signed bytes
 * x1, y1, x2, y2 from the pen position at the top of the line. Text is given as glyph codes, three
 * 8-bit codes to an int, the first lowest; code 0 is padding.
 */
public final class VectorFont {
	public int lineHeight;
	private int[] advances;
	private byte[][] segments;

	public VectorFont(String resource) throws IOException {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(resource));
		try {
			this.lineHeight = stream.readUnsignedByte();
			int count = stream.readUnsignedByte();
			// Slot 0 is never filled. unpack drops code 0, so it is never looked up.
			this.advances = new int[count + 1];
			this.segments = new byte[count + 1][];
			for (int code = 1; code <= count; ++code) {
				this.advances[code] = stream.readUnsignedByte();
				// Four signed bytes per segment.
				this.segments[code] = new byte[stream.readUnsignedByte() * 4];
				stream.readFully(this.segments[code]);
			}
		} finally {
			stream.close();
		}
	}

	/**
	 * Splits the text into lines no wider than width, at the spaces, which are dropped, and at
	 * every newline code, which is dropped too. A word wider than the width is split between
	 * characters. There is always at least one line.
	 */
	public int[][] wrapText(int[] text, int width, int spaceCode, int newlineCode) {
		// The codes are unpacked with padding dropped, and each line is packed again on its own.
		int[] codes = unpack(text);
		Vector lines = new Vector();
		int lineStart = 0;
		int lastSpace = -1;
		for (int i = 0; i < codes.length; ++i) {
			if (codes[i] == newlineCode) {
				lines.addElement(pack(codes, lineStart, i));
				lineStart = i + 1;
				lastSpace = -1;
				continue;
			}

			if (codes[i] == spaceCode) {
				lastSpace = i;
			}

			// Breaks only once a line holds two or more codes. A single glyph wider than width
			// gets a line of its own, and the loop still ends.
			while (i > lineStart && this.width(codes, lineStart, i + 1) > width) {
				// A space at lineStart itself would give an empty line, so only a later space is
				// used to break.
				if (lastSpace > lineStart) {
					lines.addElement(pack(codes, lineStart, lastSpace));
					lineStart = lastSpace + 1;
					lastSpace = -1;
				} else {
					lines.addElement(pack(codes, lineStart, i));
					// The current code starts the next line. lastSpace is then at or before
					// lineStart, so it is not used.
					lineStart = i;
				}
			}
		}

		// The rest is always added, even when empty. Empty text gives one empty line, and a
		// trailing newline gives an empty last line.
		lines.addElement(pack(codes, lineStart, codes.length));
		int[][] result = new int[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draws the text in the current colour. Anchors: HCENTER centres it on x, BOTTOM puts the
	 * bottom of the line at y, otherwise x and y are the left and the top.
	 */
	public void drawText(Graphics graphics, int[] text, int x, int y, int anchor) {
		int[] codes = unpack(text);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= this.width(codes, 0, codes.length) / 2;
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.lineHeight;
		}

		for (int i = 0; i < codes.length; ++i) {
			// Codes past the font's glyph count are skipped and take no room, as in width.
			if (codes[i] >= this.advances.length) {
				continue;
			}

			byte[] glyph = this.segments[codes[i]];
			for (int s = 0; s < glyph.length; s += 4) {
				// Glyph offsets are signed, relative to the pen at the top of the line.
				graphics.drawLine(x + glyph[s], y + glyph[s + 1], x + glyph[s + 2], y + glyph[s + 3]);
			}

			x += this.advances[codes[i]];
		}
	}

	/**
	 * Drops the first count codes, with padding not counted. A count past the end gives an empty
	 * line.
	 */
	public static int[] dropFirst(int[] line, int count) {
		int[] codes = unpack(line);
		return pack(codes, Math.min(count, codes.length), codes.length);
	}

	private int width(int[] codes, int from, int to) {
		int width = 0;
		for (int i = from; i < to; ++i) {
			if (codes[i] < this.advances.length) {
				width += this.advances[codes[i]];
			}
		}

		return width;
	}

	private static int[] unpack(int[] text) {
		int[] codes = new int[text.length * 3];
		int count = 0;
		for (int i = 0; i < codes.length; ++i) {
			int code = text[i / 3] >> 8 * (i % 3) & 0xff;
			// Zero codes are padding. Dropping them can leave fewer than three codes per int.
			if (code != 0) {
				codes[count++] = code;
			}
		}

		int[] result = new int[count];
		System.arraycopy(codes, 0, result, 0, count);
		return result;
	}

	private static int[] pack(int[] codes, int from, int to) {
		// (n + 2) / 3 rounds up: 4 codes need 2 ints, 0 codes need none.
		int[] text = new int[(to - from + 2) / 3];
		for (int i = from; i < to; ++i) {
			text[(i - from) / 3] |= codes[i] << 8 * ((i - from) % 3);
		}

		return text;
	}
}
