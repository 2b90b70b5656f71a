/*
 * Encodes images with a palette plus an alpha value for each palette slot. writeImage clears the
 * transparency buffer, seeds it with a StringTable string and resets its flag before calling
 * PaletteEncoder.writeImage. writePalette then passes the header, palette, transparency and image
 * data to writeChunk in that order. For int pixels the inherited fixed palette is used, only slot
 * 0 gets an alpha byte, and every zero-alpha pixel goes to slot 0. For byte pixels all 256 alphas
 * of the IndexColorModel are copied.
 */
package app.image.encoder;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AlphaPaletteEncoder extends PaletteEncoder
{
	protected ByteArrayOutputStream transparency = new ByteArrayOutputStream();
	/**
	 * Set once the single slot-0 alpha byte is written, so later setPixels calls for the same
	 * image add no more alpha bytes.
	 */
	private boolean transparencyWritten;

	AlphaPaletteEncoder(int compressionLevel)
	{
		super(compressionLevel);
		colorType = 3;
	}

	synchronized void writeImage(Image img, DataOutputStream os)
			throws IOException
	{
		transparency.reset();
		transparency.write(StringTable.getString(352146).getBytes());
		transparencyWritten = false;
		super.writeImage(img, os);
	}

	protected void writePalette(DataOutputStream os)
			throws IOException
	{
		writeChunk(header, os);
		writeChunk(buffer, os);
		writeChunk(transparency, os);
		writeChunk(imageData, os);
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
			// After the width and height come the literal bytes 8 and 3 and then three zeros; the
			// 3 is a constant here, not read from colorType.
			headerOut.write(8);
			headerOut.write(3);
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
		if (paletteWritten == false)
		{
			buildPalette();
			paletteWritten = true;
		}
		// palette index 0 is marked fully transparent
		if (transparencyWritten == false)
		{
			transparency.write(0);
			transparencyWritten = true;
		}
		// The row count comes from the array length: 100 pixels with scansize 25 give 4 rows, each
		// deflated as 26 bytes (a filter byte plus 25 indices).
		int rows = pixels.length / scansize;
		int rowOffset = 0;
		for (int row = 0; row < rows; row++)
		{
			if (rowBuffer == null || rowBuffer.length < scansize + 1)
			{
				rowBuffer = new byte[scansize + 1];
			}
			rowBuffer[0] = 0;
			for (int col = 0; col < scansize; col++)
			{
				if (cm.getAlpha(pixels[rowOffset]) == 0)
				{
					rowBuffer[col + 1] = 0;
				}
				else
				{
					mapPixel(cm, pixels[rowOffset], col);
				}
				rowOffset++;
			}
			try
			{
				deflateOut.write(rowBuffer, 0, scansize + 1);
			}
			catch (IOException ioe)
			{
			}
		}
	}

	public void setPixels(int x, int y, int w, int h, ColorModel cm,
			byte pixels[], int off, int scansize)
	{
		if (cm == null || pixels == null)
		{
			return;
		}
		if (paletteWritten == false)
		{
			// Byte pixels must come with an IndexColorModel, because the casts below throw
			// ClassCastException for any other ColorModel.
			byte alphas[] = new byte[256];
			byte reds[] = new byte[256];
			byte greens[] = new byte[256];
			byte blues[] = new byte[256];
			((IndexColorModel) cm).getAlphas(alphas);
			((IndexColorModel) cm).getReds(reds);
			((IndexColorModel) cm).getGreens(greens);
			((IndexColorModel) cm).getBlues(blues);
			for (int i = 0; i < 256; i++)
			{
				buffer.write(reds[i]);
				buffer.write(greens[i]);
				buffer.write(blues[i]);
				transparency.write(alphas[i]);
			}
			paletteWritten = true;
		}
		try
		{
			// One filter byte precedes each row of the delivered block.
			for (int row = 0; row < h; row++)
			{
				deflateOut.write(0);
				// Only w bytes of each scansize-wide row are taken, starting from off; with off 0,
				// scansize 10 and w 8 this reads bytes 0-7, then 10-17.
				deflateOut.write(pixels, off + row * scansize, w);
			}
		}
		catch (IOException ioe)
		{
		}
	}
}
