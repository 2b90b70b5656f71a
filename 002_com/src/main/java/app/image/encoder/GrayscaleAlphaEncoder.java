/*
 * Turns each ARGB pixel into a gray byte followed by alpha bytes, one deflated row at a time, with
 * colorType 4 in the header.
 */
package app.image.encoder;

import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * Like GrayscaleEncoder with an alpha sample: four bytes per pixel, gray (high byte only), then
 * the alpha pair.
 */
public class GrayscaleAlphaEncoder extends GrayscaleEncoder
{
	GrayscaleAlphaEncoder(int compressionLevel)
	{
		super(compressionLevel);
		colorType = 4;
	}

	public void setPixels(int x, int y, int w, int h, ColorModel cm,
			int pixels[], int off, int scansize)
	{
		if (cm == null || pixels == null)
		{
			return;
		}
		// The buffer grows only when a wider row arrives. It needs 4 bytes per pixel plus the
		// leading zero byte.
		if (rowBuffer == null || rowBuffer.length < scansize * 4 + 1)
		{
			rowBuffer = new byte[scansize * 4 + 1];
		}
		int rows = pixels.length / scansize;
		int rowOffset = 0;
		for (int row = 0; row < rows; row++)
		{
			rowBuffer[0] = 0;
			for (int pos = 1, col = 0; col < scansize; col++, pos += 4, rowOffset++)
			{
				int a = (pixels[rowOffset] >> 24) & 0xff;
				int r = (pixels[rowOffset] >> 16) & 0xff;
				int g = (pixels[rowOffset] >> 8) & 0xff;
				int b = pixels[rowOffset] & 0xff;
				// Equal channels are already gray and are copied as they are. Otherwise a weighted
				// sum is used: r 200, g 100 and b 50 give 60 + 59 + 5.5, stored as 124.
				if (r == g && r == b)
				{
					rowBuffer[pos] = (byte) r;
				}
				else
				{
					rowBuffer[pos] = (byte) (r * 0.3d + g * 0.59d + b * 0.11d);
				}
				rowBuffer[pos + 2] = (byte) (a % 256);
				rowBuffer[pos + 3] = (byte) (a / 256);
			}
			try
			{
				deflateOut.write(rowBuffer, 0, scansize * 4 + 1);
			}
			catch (IOException ioe)
			{
			}
		}
	}
}
