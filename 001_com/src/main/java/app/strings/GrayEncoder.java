/*
 * Writes pixels as single gray values under colour type 0. It overrides the header to declare a
 * 16-bit depth and lays out two scanline bytes per pixel, and rows flow through the inherited
 * deflaterStream.
 */
package app.strings;

import java.awt.image.ColorModel;
import java.io.DataOutputStream;
import java.io.IOException;

public class GrayEncoder extends AbstractPngEncoder
{
   GrayEncoder(final int level)
   {
      super(level);
      this.colorType = 0;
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
         // Bit depth 16, in place of the base class's 8.
         stream.write(16);
         stream.write(this.colorType);
         stream.write(0);
         stream.write(0);
         stream.write(0);
      }
      catch(IOException ioe)
      {
      }
   }
   
   public void setPixels(final int x, final int y, final int w, final int h, final ColorModel model, final int[] pixels, final int off, final int scansize)
   {
      if((model == null) || (pixels == null))
         return;
      
      // Two bytes per pixel plus the leading filter byte.
      if((this.scanline == null) || (this.scanline.length < ((scansize * 2) + 1)))
         this.scanline = new byte[(scansize * 2) + 1];
      
      // Rows are read from pixels[off] in steps of scansize, one per line of the block.
      final int lines = h;
      int pixel = off;
      
      for(int i = 0; i < lines; i++)
      {
         // Filter type 0 means the row is stored unfiltered.
         this.scanline[0] = 0;
         
         // Equal channels are copied as they are; otherwise the weights 0.3/0.59/0.11 apply. For
         // example, pure red 255 gives 76.5, which is truncated to 76.
         for(int j = 0, k = 1; j < scansize; j++, k += 2, pixel++)
         {
            // Channels are read through the delivered model, whereas GrayAlphaEncoder unpacks ARGB
            // directly.
            int red = model.getRed(pixels[pixel]);
            int green = model.getGreen(pixels[pixel]);
            int blue = model.getBlue(pixels[pixel]);
            
            // weight colors by visibility
            if((red == green) && (red == blue))
               this.scanline[k] = (byte) red;
            else
               this.scanline[k] = (byte) ((red * 0.3) + (green * 0.59) + (blue * 0.11));
         }
         
         try
         {
            // Each row is compressed as soon as it is built, so the scanline buffer can be reused
            // for the next row.
            this.deflaterStream.write(this.scanline, 0, (scansize * 2) + 1);
         }
         catch(IOException e)
         {
         }
      }
   }
}
// GrayEncoder
