import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns text into the glyph codes the vector fonts draw. The charset resource holds the
 * characters in glyph order as writeUTF strings; a character's code is its place there plus one,
 * so 0 is left for padding and for characters the charset lacks, which are left out.
 */
public final class TextLoader {
	private final String charset;
	// Packed text holds three 8-bit codes to an int, the first character lowest
	private final int codesPerInt;

	public TextLoader(String resource, boolean packed) throws IOException {
		InputStream resourceStream = this.getClass().getResourceAsStream(resource);
		if (resourceStream == null) {
			throw new IOException("Missing " + resource);
		}

		DataInputStream stream = new DataInputStream(resourceStream);
		StringBuffer characters = new StringBuffer();
		try {
			// readUTF throws EOFException at the end of the resource, which is the only way out of
			// this loop.
			while (true) {
				characters.append(stream.readUTF());
			}
		} catch (EOFException e) {
		} finally {
			stream.close();
		}

		this.charset = characters.toString();
		this.codesPerInt = packed ? 3 : 1;
	}

	public int[] encode(String text) {
		// Rounds up. For packed text, 4 characters take (4 + 2) / 3 = 2 ints.
		int[] codes = new int[(text.length() + this.codesPerInt - 1) / this.codesPerInt];
		for (int i = 0; i < text.length(); ++i) {
			// indexOf gives -1 for a character the charset lacks, so its code is 0 and it reads as
			// padding. Packed text needs codes below 256, so the charset can hold at most 255
			// characters.
			codes[i / this.codesPerInt] |= (this.charset.indexOf(text.charAt(i)) + 1) << 8 * (i % this.codesPerInt);
		}

		return codes;
	}
}
