/*
 * Deflates each row of ARGB pixels as a zero byte followed by red, green and blue bytes, with
 * colorType 2 in the header.
 */
package app.image.encoder;

import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * Three bytes per pixel; the alpha byte of each ARGB int is dropped.
 */
public class RgbEncoder extends Encoder
{
	RgbEncoder(int compressionLevel)
	{
		super(compressionLevel);
		colorType = 2;
	}

	public void setPixels(int x, int y, int w, int h, ColorModel cm,
			int pixels[], int off, int scansize)
	{
		if (cm == null || pixels == null)
		{
			return;
		}
		if (rowBuffer == null || rowBuffer.length < scansize * 3 + 1)
		{
			rowBuffer = new byte[scansize * 3 + 1];
		}
		// Only scansize and the array length shape the rows. x, y, w, h and off are not read, so
		// each call is taken as whole rows from the start of the array.
		int rows = pixels.length / scansize;
		int rowOffset = 0;
		for (int row = 0; row < rows; row++)
		{
			rowBuffer[0] = 0;
			for (int pos = 1, col = 0; col < scansize; col++, pos += 3, rowOffset++)
			{
				rowBuffer[pos] = (byte) ((pixels[rowOffset] >> 16) & 0xff);
				rowBuffer[pos + 1] = (byte) ((pixels[rowOffset] >> 8) & 0xff);
				rowBuffer[pos + 2] = (byte) (pixels[rowOffset] & 0xff);
			}
			try
			{
				deflateOut.write(rowBuffer, 0, scansize * 3 + 1);
			}
			catch (IOException ioe)
			{
			}
		}
	}
}
