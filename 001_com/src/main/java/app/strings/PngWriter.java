/*
 * Writes an AWT image as a PNG stream: the PNG signature, then the chunks from the encoder chosen
 * for the current type, then a fixed end chunk. The type constants select one of six encoder
 * classes. The stored level is passed to each newly created encoder, so it carries over through
 * setType(). The public instance methods are synchronized, so changing the type or level does not
 * interleave with an encode in progress on the same writer.
 */
package app.strings;

import java.awt.Image;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

public class PngWriter
{
   /**
    * These values select an encoder in createEncoder(); each encoder sets its own PNG colour type.
    */
   public static final int GRAY = 0;
   public static final int RGB = 2;
   public static final int INDEXED = 3;
   public static final int GRAY_ALPHA = 4;
   public static final int INDEXED_ALPHA = 5;
   public static final int RGBA = 6;
   
   public static final int DEFAULT_COMPRESSION = Deflater.DEFAULT_COMPRESSION;
   public static final int BEST_SPEED = Deflater.BEST_SPEED;
   public static final int BEST_COMPRESSION = Deflater.BEST_COMPRESSION;
   
   /**
    * Fixed 8-byte PNG file signature, written before any chunk.
    */
   private static final byte[] PNG_SIGNATURE =
   {
      (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n',
   };
   
   /**
    * Zero-length end chunk: length 0, then the tag, then its four CRC bytes.
    */
   private static final byte[] IEND_CHUNK =
   {
      0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, 'B', '`', (byte) 0x82,
   };
   
   private int type;
   private int level;
   private AbstractPngEncoder encoder;
   
   public PngWriter()
   {
      this(RGB);
   }
   
   public PngWriter(final int type)
   {
      this(type, DEFAULT_COMPRESSION);
   }
   
   public PngWriter(final int type, final int level)
   {
      // Stored so setType() can recreate an encoder with the same level; an out-of-range level
      // makes the encoder constructor throw.
      this.level = level;
      this.createEncoder(type, level);
   }
   
   private void createEncoder(final int type, final int level)
   {
      this.type = type;
      
      // Any value other than the six constants is rejected, although type has already been
      // assigned by then.
      switch(type)
      {
         case GRAY:
            this.encoder = new GrayEncoder(level);
            break;
            
         case RGB:
            this.encoder = new RgbEncoder(level);
            break;
            
         case INDEXED:
            this.encoder = new IndexedEncoder(level);
            break;
            
         case GRAY_ALPHA:
            this.encoder = new GrayAlphaEncoder(level);
            break;
            
         case INDEXED_ALPHA:
            this.encoder = new IndexedAlphaEncoder(level);
            break;
            
         case RGBA:
            this.encoder = new RgbaEncoder(level);
            break;
            
         default:
            throw new IllegalArgumentException(StringTable.lookup(354642));
      }
   }
   
   public synchronized void setType(int type)
   {
      // Replaces the encoder outright, so the previous encoder's palette and buffers are dropped.
      this.createEncoder(type, this.level);
   }
   
   public synchronized int getType()
   {
      return this.type;
   }
   
   public synchronized void setCompressionLevel(final int level)
   {
      this.level = level;
      // Passed straight to the current encoder's Deflater, and also stored for encoders created
      // later by setType().
      this.encoder.setCompressionLevel(level);
   }
   
   public static String getName()
   {
      return StringTable.lookup(354638);
   }
   
   public static void main(final String[] args)
   {
      // Only prints strings from the table; it encodes nothing.
      System.out.println(StringTable.lookup(354581) + PngWriter.getName());
      System.out.println(StringTable.lookup(354598));
   }
   
   public synchronized void encode(final Image image, final OutputStream stream) throws IOException
   {
      // A null image, source or stream writes nothing, not even the signature.
      if(image == null || (image.getSource() == null) || (stream == null))
         return;
      
      stream.write(PNG_SIGNATURE);
      // The stream is wrapped but neither closed nor flushed here, so the caller keeps ownership
      // of it.
      this.encoder.encode(image, new DataOutputStream(stream));
      stream.write(IEND_CHUNK);
   }
}
// PngWriter
