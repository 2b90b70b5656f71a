/*
 * The public entry point that writes an image to a stream. It picks one Encoder subclass from the
 * format constant. encode then writes PNG_SIGNATURE, lets that encoder write its output, and ends
 * with IEND_CHUNK. Changing the format replaces the encoder, while changing the compression level
 * updates the current one. The methods that use the encoder after construction are synchronized.
 */
package app.image.encoder;

import java.awt.Image;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PngEncoder
{
	/**
	 * NO_FILTER has the value 0, and in createEncoder it selects GrayscaleEncoder.
	 */
	public static final int NO_FILTER = 0;
	public static final int RGB = 2;
	public static final int PALETTE = 3;
	public static final int GRAYSCALE_ALPHA = 4;
	public static final int ALPHA_PALETTE = 5;
	public static final int RGBA = 6;
	public static final int DEFAULT_COMPRESSION = -1;
	public static final int BEST_SPEED = 1;
	public static final int BEST_COMPRESSION = 9;
	private static final byte PNG_SIGNATURE[] = { -119, 80, 78, 71, 13, 10, 26,
			10 };
	private static final byte IEND_CHUNK[] = { 0, 0, 0, 0, 73, 69, 78, 68, -82,
			66, 96, -126 };
	private int format;
	private int compressionLevel;
	private Encoder encoder;

	public PngEncoder()
	{
		this(PngEncoder.RGB);
	}

	public PngEncoder(int format)
	{
		this(format, PngEncoder.DEFAULT_COMPRESSION);
	}

	public PngEncoder(int format, int compressionLevel)
	{
		// The level is stored before createEncoder, so setFormat can later build a new encoder
		// with the same level.
		this.compressionLevel = compressionLevel;
		createEncoder(format, compressionLevel);
	}

	private void createEncoder(int format, int compressionLevel)
	{
		this.format = format;
		switch (format)
		{
		case PngEncoder.NO_FILTER:
			encoder = new GrayscaleEncoder(compressionLevel);
			break;
		case RGB:
			encoder = new RgbEncoder(compressionLevel);
			break;
		case PngEncoder.PALETTE:
			encoder = new PaletteEncoder(compressionLevel);
			break;
		case PngEncoder.GRAYSCALE_ALPHA:
			encoder = new GrayscaleAlphaEncoder(compressionLevel);
			break;
		case PngEncoder.ALPHA_PALETTE:
			encoder = new AlphaPaletteEncoder(compressionLevel);
			break;
		case PngEncoder.RGBA:
			encoder = new RgbaEncoder(compressionLevel);
			break;
		// Format values other than 0 and 2 through 6 throw here; 1 has no case.
		default:
			throw new IllegalArgumentException(StringTable.getString(352002));
		}
	}

	public synchronized void setFormat(int format)
	{
		// A fresh encoder replaces the old one and keeps only the stored compression level.
		createEncoder(format, compressionLevel);
	}

	public synchronized int getFormat()
	{
		return format;
	}

	public synchronized void setCompressionLevel(int compressionLevel)
	{
		this.compressionLevel = compressionLevel;
		encoder.setLevel(compressionLevel);
	}

	public static String getVersion()
	{
		return StringTable.getString(351998);
	}

	public static void main(String[] argv)
	{
		System.out.println(StringTable.getString(351941) + PngEncoder.getVersion());
		System.out.println(StringTable.getString(351958));
	}

	public synchronized void encode(Image img, OutputStream os)
			throws IOException
	{
		// A null image, a null image source or a null stream makes encode return without writing
		// anything.
		if (img == null || img.getSource() == null || os == null)
		{
			return;
		}
		os.write(PngEncoder.PNG_SIGNATURE);
		encoder.writeImage(img, new DataOutputStream(os));
		os.write(PngEncoder.IEND_CHUNK);
	}
}
