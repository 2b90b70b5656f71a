/*
 * Encodes images as grayscale with 16-bit samples. setDimensions fills the header with the width,
 * the height, depth 16 and colorType 0. setPixels turns each int pixel into a gray level, stores
 * it in the first byte of its two-byte slot, and deflates each row after a zero filter byte.
 */
package app.image.encoder;

import java.awt.image.ColorModel;
import java.io.DataOutputStream;
import java.io.IOException;

public class GrayscaleEncoder extends Encoder
{
	GrayscaleEncoder(int compressionLevel)
	{
		super(compressionLevel);
		colorType = 0;
	}

	public void setDimensions(int width, int height)
	{
		header.reset();
		try
		{
			DataOutputStream headerOut = new DataOutputStream(header);
			headerOut.write(StringTable.getString(351909).getBytes());
			headerOut.writeInt(width);
			headerOut.writeInt(height);
			headerOut.write(16);
			headerOut.write(colorType);
			headerOut.write(0);
			headerOut.write(0);
			headerOut.write(0);
		}
		catch (IOException ioe)
		{
		}
	}

	public void setPixels(int x, int y, int w, int h, ColorModel cm,
			int pixels[], int off, int scansize)
	{
		if (cm == null || pixels == null)
		{
			return;
		}
		// 16-bit samples: each gray value takes two bytes plus a filter byte per row
		if (rowBuffer == null || rowBuffer.length < scansize * 2 + 1)
		{
			rowBuffer = new byte[scansize * 2 + 1];
		}
		// Rows are counted from the array length over scansize; the row buffer grows only when a
		// larger scansize arrives.
		int rows = pixels.length / scansize;
		int rowOffset = 0;
		for (int row = 0; row < rows; row++)
		{
			rowBuffer[0] = 0;
			for (int pos = 1, col = 0; col < scansize; col++)
			{
				int r = (pixels[rowOffset] >> 16) & 0xff;
				int g = (pixels[rowOffset] >> 8) & 0xff;
				int b = pixels[rowOffset] & 0xff;
				// A pixel whose three channels match keeps that level; any other is weighted 0.3,
				// 0.59 and 0.11. For example (200,100,50) gives 60+59+5.5=124.5, which truncates
				// to 124.
				if (r == g && r == b)
				{
					rowBuffer[pos] = (byte) r;
				}
				else
				{
					rowBuffer[pos] = (byte) (r * 0.3d + g * 0.59d + b * 0.11d);
				}
				pos += 2;
				rowOffset++;
			}
			try
			{
				deflateOut.write(rowBuffer, 0, scansize * 2 + 1);
			}
			catch (IOException ioe)
			{
			}
		}
	}
}
