/*
 * Checks the byte output of the PNG encoders: the fixed start and end of the file, that an image
 * cache directory is left empty, and that an unknown type number is refused in the constructor.
 */
package app.image.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The chunk names come from hidden strings, so only the fixed signature and end chunk are checked.
 */
public class PngEncoderTest {
	@Test
	public void writesSignatureChunksAndEnd() throws Exception {
		// A 3x2 image with one non-black pixel, so the encoder has real pixel data to write
		// between the signature and the end chunk.
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, 0xff8000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PngEncoder().encode(image, out);
		byte[] png = out.toByteArray();
		// The eight-byte PNG signature that every PNG file begins with.
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, Arrays.copyOf(png, 8));
		// The last 12 bytes: a zero data length, the IEND chunk type and that chunk's fixed CRC.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, 'B', '`', (byte) 0x82},
				Arrays.copyOfRange(png, png.length - 12, png.length));
		// Signature and IEND take 20 bytes together, so a longer file holds chunks between them.
		assertTrue(png.length > 8 + 12);
	}

	/** The report charts' encoder (003 com.bridalix.image) leaves no image cache file behind. */
	@Test
	public void reportChartEncoderReleasesItsCacheFile() throws Exception {
		// ImageIO's cache settings are shared by the whole process, so the old values are saved
		// here and restored in finally; without that, later tests would run with this temp
		// directory.
		File cache = Files.createTempDirectory("pngcache").toFile();
		File previous = ImageIO.getCacheDirectory();
		boolean useCache = ImageIO.getUseCache();
		try {
			ImageIO.setUseCache(true);
			ImageIO.setCacheDirectory(cache);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new com.bridalix.image.PngEncoder(2).encode(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), out);
			assertEquals(0x89, out.toByteArray()[0] & 0xff);
			// Checked after encode has returned, so any cache file created during encoding must
			// already be gone by then.
			assertArrayEquals(new String[0], cache.list());
		} finally {
			ImageIO.setCacheDirectory(previous);
			ImageIO.setUseCache(useCache);
			// The files go first because File.delete fails on a directory that still has entries.
			for (File f : cache.listFiles())
				f.delete();
			cache.delete();
		}
	}

	/**
	 * The no-argument constructor takes no type; 99 is a type number the constructor refuses.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void unknownTypeIsRejected() {
		new PngEncoder(99);
	}
}
