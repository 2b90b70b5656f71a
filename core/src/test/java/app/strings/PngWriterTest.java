/*
 * Runs the same checks as for PngEncoder against PngWriter: the PNG signature, the closing IEND
 * chunk, some content between them, and refusal of an unknown type number.
 */
package app.strings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * The chunk names come from hidden strings, so only the fixed signature and end chunk are checked.
 */
public class PngWriterTest {
	@Test
	public void writesSignatureChunksAndEnd() throws Exception {
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, 0xff8000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PngWriter().encode(image, out);
		byte[] png = out.toByteArray();
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, Arrays.copyOf(png, 8));
		assertArrayEquals(new byte[] {0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, 'B', '`', (byte) 0x82},
				Arrays.copyOfRange(png, png.length - 12, png.length));
		// Signature and IEND take 20 bytes together, so anything longer holds chunks between them.
		assertTrue(png.length > 8 + 12);
	}

	/**
	 * The constructor itself throws, before any encoding is done.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void unknownTypeIsRejected() {
		new PngWriter(99);
	}
}
