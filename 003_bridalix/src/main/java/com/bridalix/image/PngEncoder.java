/*
 * Writes an image as PNG through the first PNG ImageWriter that ImageIO finds. A non-buffered
 * image is first drawn onto an RGB BufferedImage. The deflate level is turned into ImageIO's
 * compression quality, and the writer and its image output stream are released even when writing
 * fails.
 */
package com.bridalix.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image as a PNG stream (the report charts: ReportChartProvider, ReportHtmlWriter), at
 * the deflate level given to the constructor (0 to 9), through the JDK's PNG writer.
 */
public class PngEncoder
{
	private final int compressionLevel;

	public PngEncoder(int compressionLevel)
	{
		// The level is not checked; one outside 0..9 gives a quality outside 0..1, which
		// setCompressionQuality rejects with an IllegalArgumentException.
		this.compressionLevel = compressionLevel;
	}

	public void encode(Image image, OutputStream out) throws IOException
	{
		BufferedImage buffered;
		if (image instanceof BufferedImage)
		{
			buffered = (BufferedImage) image;
		}
		else
		{
			// Any alpha is lost in the RGB copy; getWidth(null) is -1 for an image not yet loaded,
			// and the BufferedImage constructor then throws.
			buffered = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
			buffered.getGraphics().drawImage(image, 0, 0, null);
		}
		Iterator writers = ImageIO.getImageWritersByFormatName("png");
		// next() throws NoSuchElementException if no PNG writer is registered.
		ImageWriter writer = (ImageWriter) writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// Explicit mode lets the quality below take effect; for example level 6 gives 1 - 6/9,
		// about 0.33.
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// the JDK's PNG writer takes the deflate level as 9 * (1 - quality)
		param.setCompressionQuality(1f - compressionLevel / 9f);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try
		{
			writer.setOutput(ios);
			writer.write(null, new IIOImage(buffered, null, null), param);
		}
		finally
		{
			// Dispose comes before closing the stream, and both run even when write throws.
			writer.dispose();
			ios.close();
		}
	}
}
