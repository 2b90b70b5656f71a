/*
 * Encodes packed pixels as 8-bit RGB under colour type 2. It uses the base class header and writes
 * one filtered scanline per delivered row to the deflater stream.
 */
package app.strings;

import java.awt.image.ColorModel;
import java.io.IOException;

public class RgbEncoder extends AbstractPngEncoder
{
   RgbEncoder(final int level)
   {
      super(level);
      this.colorType = 2;
   }
   
   public void setPixels(final int x, final int y, final int w, final int h, final ColorModel model, final int[] pixels, final int off, final int scansize)
   {
      if((model == null) || (pixels == null))
         return;
      
      // Needs three bytes per pixel plus the filter byte; for example, scansize 100 needs 301
      // bytes.
      if((this.scanline == null) || (this.scanline.length < ((scansize * 3) + 1)))
         this.scanline = new byte[(scansize * 3) + 1];
      
      // Rows start at pixels[off], one per line of the block.
      final int lines = h;
      int pixel = off;
      
      for(int i = 0; i < lines; i++)
      {
         this.scanline[0] = 0;
         
         for(int j = 0, k = 1; j < scansize; j++, k += 3, pixel++)
         {
            // Channels are unpacked as ARGB straight from the int; the model is only checked for
            // null, and alpha is dropped.
            this.scanline[k] = (byte) ((pixels[pixel] >> 16) & 0xFF);
            this.scanline[k + 1] = (byte) ((pixels[pixel] >> 8) & 0xFF);
            this.scanline[k + 2] = (byte) (pixels[pixel] & 0xFF);
         }
         
         try
         {
            // I/O errors on a row are swallowed, and the remaining rows are still written.
            this.deflaterStream.write(this.scanline, 0, (scansize * 3) + 1);
         }
         catch(IOException e)
         {
         }
      }
   }
}
// RgbEncoder
