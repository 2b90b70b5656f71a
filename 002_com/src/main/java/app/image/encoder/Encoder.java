/*
 * Acts as an ImageConsumer that turns an AWT image into encoded bytes. writeImage starts the
 * image's producer and blocks until imageComplete runs. Meanwhile setDimensions fills the header,
 * and the subclass setPixels deflates each row into imageData after its tag. A subclass sets
 * colorType in its constructor, before setDimensions reads it. Once production ends, writeImage
 * finishes the deflater and writes the header and the image data as chunks.
 */
package app.image.encoder;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Base of the format encoders: pulls the pixels of an image from its producer into the header and
 * the deflated image data, then writes each buffer as a length, data and CRC chunk.
 */
abstract class Encoder implements ImageConsumer
{
	/** Tag of the image data chunk, as bytes (like PngEncoder's end chunk). */
	private static final byte IDAT_TAG[] = { 73, 68, 65, 84 };
	protected ByteArrayOutputStream header = new ByteArrayOutputStream();
	protected ByteArrayOutputStream imageData = new ByteArrayOutputStream();
	protected DeflaterOutputStream deflateOut;
	protected Deflater deflater;
	protected int colorType;
	protected byte rowBuffer[];
	private CRC32 crc = new CRC32();
	private ImageProducer producer;
	private boolean producing;

	Encoder(int compressionLevel)
	{
		deflater = new Deflater(compressionLevel);
	}

	void setLevel(int compressionLevel)
	{
		deflater.setLevel(compressionLevel);
	}

	synchronized void writeImage(Image img, DataOutputStream os)
			throws IOException
	{
		// Both buffers are reused across calls, so imageData is cleared and the tag is written
		// first. writeChunk's length relies on the tag being the leading 4 bytes.
		imageData.reset();
		imageData.write(IDAT_TAG);
		// One deflater serves every image. reset drops the previous image's state and keeps the
		// level given by setLevel.
		deflater.reset();
		deflateOut = new DeflaterOutputStream(imageData, deflater);
		producing = true;
		producer = img.getSource();
		producer.startProduction(this);
		// imageComplete clears the flag, on this thread or on the producer's
		while (producing)
		{
			try
			{
				// wait releases this object's lock, so the synchronized imageComplete can run on
				// the producer's thread.
				wait();
			}
			catch (InterruptedException ie)
			{
				ie.printStackTrace();
			}
		}
		// Finishing must come before writePalette, or the last deflated bytes would be missing
		// from imageData.
		finish();
		writePalette(os);
	}

	protected void finish() throws IOException
	{
		deflateOut.finish();
	}

	/**
	 * Writes the chunks between signature and end chunk: here the header and the image data.
	 */
	protected void writePalette(DataOutputStream os)
			throws IOException
	{
		writeChunk(header, os);
		writeChunk(imageData, os);
	}

	protected void writeChunk(ByteArrayOutputStream chunk, DataOutputStream os)
			throws IOException
	{
		// the length leaves out the 4-byte tag; the CRC covers tag and data
		os.writeInt(chunk.size() - 4);
		byte data[] = chunk.toByteArray();
		os.write(data);
		// The CRC is reset for each chunk. Casting its value to int writes the low 32 bits.
		crc.reset();
		crc.update(data);
		os.writeInt((int) crc.getValue());
	}

	public void setDimensions(int width, int height)
	{
		// Rebuilt each time the producer reports a size. Width and height follow the StringTable
		// bytes as big-endian ints.
		header.reset();
		try
		{
			DataOutputStream headerOut = new DataOutputStream(header);
			headerOut.write(StringTable.getString(351909).getBytes());
			headerOut.writeInt(width);
			headerOut.writeInt(height);
			headerOut.write(8);
			headerOut.write(colorType);
			headerOut.write(0);
			headerOut.write(0);
			headerOut.write(0);
		}
		catch (IOException ioe)
		{
		}
	}

	public void setColorModel(ColorModel cm)
	{
	}

	public void setHints(int flags)
	{
	}

	public void setProperties(Hashtable props)
	{
	}

	public abstract void setPixels(int x, int y, int w, int h, ColorModel cm,
			int pixels[], int off, int scansize);

	/**
	 * Byte pixels are widened (unsigned) to int pixels.
	 */
	public void setPixels(int x, int y, int w, int h, ColorModel cm,
			byte pixels[], int off, int scansize)
	{
		if (cm == null || pixels == null)
		{
			return;
		}
		int ints[] = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++)
		{
			// Each byte is an unsigned index that cm turns into an ARGB value, so the int version
			// receives the default RGB model.
			ints[i] = cm.getRGB(pixels[i] & 0xff);
		}
		setPixels(x, y, w, h, ColorModel.getRGBdefault(), ints, off, scansize);
	}

	public synchronized void imageComplete(int status)
	{
		// Detaching first stops further callbacks. Clearing the flag and calling notifyAll then
		// wake writeImage.
		producer.removeConsumer(this);
		producing = false;
		notifyAll();
	}
}
