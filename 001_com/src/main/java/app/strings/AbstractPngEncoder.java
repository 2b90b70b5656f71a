/*
 * Collects an AWT image through the ImageConsumer callbacks and writes it as PNG chunks into a
 * DataOutputStream. encode() starts the image's producer, then blocks on this object's monitor
 * until imageComplete() clears the producing flag. While it waits, setDimensions() fills the
 * header stream and each subclass's setPixels() pushes filtered scanlines through the Deflater
 * into idatStream. After the wait the deflater is finished, and writeChunks() emits each buffered
 * stream as a length, then the tag and data, then a CRC. Subclasses set colorType in their
 * constructors, before any header is written.
 */
package app.strings;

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

abstract class AbstractPngEncoder implements ImageConsumer
{
   private ImageProducer producer;
   /**
    * Holds the header tag and its body; it is rebuilt on each setDimensions() call.
    */
   protected ByteArrayOutputStream headerStream;
   /**
    * Holds the data tag followed by the compressed scanlines, which deflaterStream writes into it.
    */
   protected ByteArrayOutputStream idatStream;
   protected DeflaterOutputStream deflaterStream;
   protected Deflater deflater;
   private CRC32 crc;
   protected int colorType;
   /**
    * Scanline buffer shared by subclasses, holding the filter byte plus the pixel bytes. It grows
    * when a wider block arrives and is reused otherwise.
    */
   protected byte[] scanline;
   private boolean producing;
   
   AbstractPngEncoder(final int level)
   {
      // Accepts only -1 (the default) through 9, and rejects any other level before a stream is
      // created.
      if((level < Deflater.DEFAULT_COMPRESSION) || (level > Deflater.BEST_COMPRESSION))
         throw new IllegalArgumentException(StringTable.lookup(354559) + level);
      
      this.headerStream = new ByteArrayOutputStream();
      this.idatStream = new ByteArrayOutputStream();
      this.deflater = new Deflater(level);
      this.crc = new CRC32();
   }
   
   void setCompressionLevel(final int level)
   {
      this.deflater.setLevel(level);
   }
   
   synchronized void encode(final Image image, final DataOutputStream stream) throws IOException
   {
      if((image == null) || (stream == null))
         return;
      
      // Reset before the tag is rewritten, so a second encode does not append to the previous
      // image's data. The Deflater is reset for the same reason.
      this.idatStream.reset();
      this.idatStream.write(StringTable.lookup(354554).getBytes());
      this.deflater.reset();
      this.deflaterStream = new DeflaterOutputStream(this.idatStream, this.deflater);
      
      this.producing = true;
      this.producer = image.getSource();
      // Production may call back on this thread or another; the callbacks build the header and
      // feed deflaterStream.
      this.producer.startProduction(this);
      
      // wait until imageComplete() has been called
      while(this.producing)
      {
         try
         {
            // wait() releases the monitor held by this synchronized method, which lets the
            // synchronized imageComplete() run and notify.
            this.wait();
         }
         catch(InterruptedException e)
         {
            // An interrupt is only printed, and the loop keeps waiting until producing is false.
            e.printStackTrace();
         }
      }
      
      // finish() flushes the remaining compressed bytes into idatStream; without it the data chunk
      // would be cut short.
      this.deflaterStream.finish();
      this.writeChunks(stream);
   }
   
   public void setDimensions(final int width, final int height)
   {
      this.headerStream.reset();
      
      try
      {
         DataOutputStream stream = new DataOutputStream(this.headerStream);
         stream.write(StringTable.lookup(354549).getBytes());
         stream.writeInt(width);
         stream.writeInt(height);
         // Follows the PNG header layout: bit depth 8, the subclass's colour type, then
         // compression, filter and interlace methods, all 0. That gives a 13-byte body after the
         // tag.
         stream.write(8);
         stream.write(this.colorType);
         stream.write(0);
         stream.write(0);
         stream.write(0);
      }
      catch(IOException ioe)
      {
      }
   }
   
   public void setColorModel(final ColorModel model)
   {
   }
   
   public abstract void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize);
   
   public void setPixels(final int x, final int y, final int w, final int h, final ColorModel model, final byte[] pixels, final int off, final int scansize)
   {
      if((model == null) || (pixels == null))
         return;
      
      // Each byte is widened as unsigned, so -1 becomes 255, and passed on as the colour it indexes.
      int[] ints = new int[pixels.length];
      
      // The whole array is converted, so off and scansize still index the same positions in ints.
      for(int i = 0; i < pixels.length; i++)
         ints[i] = model.getRGB(pixels[i] & 0xFF);
      
      this.setPixels(x, y, w, h, ColorModel.getRGBdefault(), ints, off, scansize);
   }
   
   public void setHints(final int flags)
   {
   }
   
   public void setProperties(final Hashtable properties)
   {
   }
   
   // notify if done
   public synchronized void imageComplete(final int status)
   {
      // Detaching stops further callbacks before the waiting encode() is woken.
      this.producer.removeConsumer(this);
      this.producing = false;
      this.notifyAll();
   }
   
   protected void writeChunks(final DataOutputStream stream) throws IOException
   {
      this.writeChunk(this.headerStream, stream);
      this.writeChunk(this.idatStream, stream);
   }
   
   protected void writeChunk(final ByteArrayOutputStream stream, final DataOutputStream out) throws IOException
   {
      if((stream == null) || (out == null))
         return;
      
      // The length excludes the 4-byte tag, while the CRC below covers both tag and data. For
      // example, a 17-byte header stream yields length 13.
      out.writeInt(stream.size() - 4);     // subtract 4 byte tag
      byte[] data = stream.toByteArray();
      out.write(data);
      this.crc.reset();
      this.crc.update(data);
      // CRC32 returns a 32-bit value in a long, and the cast keeps those low 32 bits for writeInt.
      out.writeInt((int) this.crc.getValue());
   }
}
// AbstractPngEncoder
