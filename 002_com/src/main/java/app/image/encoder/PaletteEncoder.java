/*
 * Encodes images as indexed colour. writeImage clears the palette buffer, seeds it with a
 * StringTable string and resets paletteWritten before calling Encoder.writeImage. The first
 * setPixels call fills the palette. For int pixels, buildPalette writes a fixed table and records
 * each colour's index in colorIndex, and mapPixel snaps each pixel to a table entry. For byte
 * pixels, the IndexColorModel's colours are copied and the bytes are passed through. Each row is
 * deflated after a zero filter byte.
 */
package app.image.encoder;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PaletteEncoder extends Encoder
{
	/**
	 * Maps packed 0xRRGGBB keys to palette indices; buildPalette fills it and mapPixel reads it.
	 * It is never cleared between images, but each rebuild writes the same keys with the same
	 * indices.
	 */
	private PaletteEncoder.FastHashtable colorIndex = new PaletteEncoder.FastHashtable();
	protected ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	protected boolean paletteWritten;

	PaletteEncoder(int compressionLevel)
	{
		super(compressionLevel);
		colorType = 3;
	}

	synchronized void writeImage(Image img, DataOutputStream os)
			throws IOException
	{
		buffer.reset();
		buffer.write(StringTable.getString(352151).getBytes());
		paletteWritten = false;
		super.writeImage(img, os);
	}

	protected void finish()
	{
		try
		{
			deflateOut.finish();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}

	protected void writePalette(DataOutputStream os)
			throws IOException
	{
		writeChunk(header, os);
		writeChunk(buffer, os);
		writeChunk(imageData, os);
	}

	// Fixed 256-entry palette: three white entries, a colour cube without
	// its grays, then a gray ramp in steps of 6.
	protected void buildPalette()
	{
		int count = 0;
		// 16777215 is 0xFFFFFF. All three white slots use this key, so put leaves it at the last
		// index, 2; write(-1) stores the byte 255.
		int key = 16777215;
		for (int i = 0; i < 3; i++)
		{
			buffer.write(-1);
			buffer.write(-1);
			buffer.write(-1);
			colorIndex.put(key, count);
			count++;
		}
		// The levels 50, 91, 132, 173, 214 and 255 give 216 combinations; skipping the 6 grays
		// leaves 210, at indices 3 to 212.
		for (int r = 50; r <= 255; r += 41)
		{
			for (int g = 50; g <= 255; g += 41)
			{
				for (int b = 50; b <= 255; b += 41)
				{
					if (r == g && r == b)
					{
						continue;
					}
					key = (r << 16) | (g << 8) | b;
					buffer.write((byte) r);
					buffer.write((byte) g);
					buffer.write((byte) b);
					colorIndex.put(key, count);
					count++;
				}
			}
		}
		// The ramp 0, 6, ..., 252 adds 43 entries at indices 213 to 255, which fills all 256
		// slots.
		for (int k = 0; k <= 252; k += 6)
		{
			key = (k << 16) | (k << 8) | k;
			buffer.write(k);
			buffer.write(k);
			buffer.write(k);
			colorIndex.put(key, count);
			count++;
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
		if (rowBuffer == null || rowBuffer.length < scansize + 1)
		{
			rowBuffer = new byte[scansize + 1];
		}
		int rows = pixels.length / scansize;
		int rowOffset = 0;
		for (int row = 0; row < rows; row++)
		{
			rowBuffer[0] = 0;
			for (int col = 0; col < scansize; col++)
			{
				mapPixel(cm, pixels[rowOffset], col);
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

	/**
	 * The row parameter is really the column position; the index is stored at row + 1, just after
	 * the filter byte.
	 */
	protected void mapPixel(ColorModel cm, int pixel, int row)
	{
		int r = (pixel >> 16) & 0xff;
		int g = (pixel >> 8) & 0xff;
		int b = pixel & 0xff;
		int key;
		float maxDist = Math.max(Math.max((float) Math.abs(r - g),
				(float) Math.abs(r - b)), Math.abs(b - g));
		// near-gray or dark pixels use the gray ramp, others the colour cube
		if (maxDist < 24 || (r < 50 && g < 50 && b < 50))
		{
			// For example (100,110,105) has a largest channel gap of 10, so it goes to the ramp:
			// 30+64.9+11.55 gives 106, and 106/6 rounds to 18, giving 108. The floor of 6 sends
			// black to 6, never to 0.
			int lum = (int) (r * 0.3d + g * 0.59d + b * 0.11d);
			lum = (int) Math.round(lum / 6d) * 6;
			lum = Math.max(lum, 6);
			lum = Math.min(lum, 252);
			key = (lum << 16) | (lum << 8) | lum;
		}
		else
		{
			// Each channel snaps to the nearest cube level: 200 gives round(150/41)=4, so 214. A
			// channel below 50 can round to 9, which the max below lifts to 50.
			r = (int) Math.round((r - 50) / 41d) * 41 + 50;
			g = (int) Math.round((g - 50) / 41d) * 41 + 50;
			b = (int) Math.round((b - 50) / 41d) * 41 + 50;
			r = Math.max(r, 50);
			g = Math.max(g, 50);
			b = Math.max(b, 50);
			key = (r << 16) | (g << 8) | b;
			// The cube holds no grays, so equal levels go to the gray ramp.
			if (r == g && r == b)
			{
				// For example, a cube level of 173 gives round(28.83)=29, which becomes ramp entry
				// 174.
				int lum = Math.min((int) Math.round(r / 6d) * 6, 252);
				key = (lum << 16) | (lum << 8) | lum;
			}
		}
		// A missing key gives -1, and the pixel falls back to index 0.
		int index = colorIndex.get(key);
		if (index >= 0)
		{
			rowBuffer[row + 1] = (byte) index;
		}
		else
		{
			rowBuffer[row + 1] = 0;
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
			byte reds[] = new byte[256];
			byte greens[] = new byte[256];
			byte blues[] = new byte[256];
			((IndexColorModel) cm).getReds(reds);
			((IndexColorModel) cm).getGreens(greens);
			((IndexColorModel) cm).getBlues(blues);
			for (int i = 0; i < 256; i++)
			{
				buffer.write(reds[i]);
				buffer.write(greens[i]);
				buffer.write(blues[i]);
			}
			paletteWritten = true;
		}
		try
		{
			for (int row = 0; row < h; row++)
			{
				deflateOut.write(0);
				deflateOut.write(pixels, off + row * scansize, w);
			}
		}
		catch (IOException ioe)
		{
		}
	}

	/**
	 * A chained int-to-int hash table with a fixed 101 buckets. get returns -1 for an absent key,
	 * and put replaces the value of an existing key.
	 */
	class FastHashtable
	{
		HashEntry[] entries;

		class HashEntry
		{
			int key;
			int value;
			HashEntry next;
		}

		FastHashtable()
		{
			entries = new HashEntry[101];
		}

		void put(int key, int value)
		{
			// Masking the sign bit keeps the bucket index non-negative; for example, key 16777215
			// lands in bucket 4.
			int index = (key & 0x7fffffff) % entries.length;
			HashEntry current = entries[index];
			while (current != null)
			{
				if (current.key == key)
				{
					current.value = value;
					return;
				}
				current = current.next;
			}
			HashEntry entry = new HashEntry();
			entry.key = key;
			entry.value = value;
			entry.next = entries[index];
			entries[index] = entry;
		}

		int get(int key)
		{
			int index = (key & 0x7fffffff) % entries.length;
			HashEntry current = entries[index];
			while (current != null)
			{
				if (current.key == key)
				{
					return current.value;
				}
				current = current.next;
			}
			return -1;
		}

		void clear()
		{
			for (int i = 0; i < entries.length; i++)
			{
				entries[i] = null;
			}
		}
	}
}
