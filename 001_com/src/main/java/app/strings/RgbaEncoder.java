/*
 * Extends the RGB encoder to colour type 6, writing each packed pixel as red, green, blue and
 * alpha bytes, one filtered scanline per delivered row.
 */
package app.strings;

import java.awt.image.ColorModel;
import java.io.IOException;

public class RgbaEncoder extends RgbEncoder
{
   RgbaEncoder(final int level)
   {
      super(level);
      this.colorType = 6;
   }
   
   public void setPixels(final int x, final int y, final int w, final int h, final ColorModel model, final int[] pixels, final int off, final int scansize)
   {
      if((model == null) || (pixels == null))
         return;
      
      // Needs four bytes per pixel plus the filter byte; a buffer already large enough is reused.
      if((this.scanline == null) || (this.scanline.length < ((scansize * 4) + 1)))

         this.scanline = new byte[(scansize * 4) + 1];
      
      final int lines = h;
      int pixel = off;
      
      for(int i = 0; i < lines; i++)
      {
         this.scanline[0] = 0;
         
         for(int j = 0, k = 1; j < scansize; j++, k += 4, pixel++)
         {
            this.scanline[k] = (byte) ((pixels[pixel] >> 16) & 0xFF);
            this.scanline[k + 1] = (byte) ((pixels[pixel] >> 8) & 0xFF);
            this.scanline[k + 2] = (byte) (pixels[pixel] & 0xFF);
            // Alpha comes from the top byte and is written last, since colour type 6 orders
            // samples R, G, B, A.
            this.scanline[k + 3] = (byte) ((pixels[pixel] >> 24) & 0xFF);
         }
         
         try
         {
            // Each row goes to the shared deflater stream at once, and write failures are ignored.
            this.deflaterStream.write(this.scanline, 0, (scansize * 4) + 1);
         }
         catch(IOException e)
         {
         }
      }
   }
}
// RgbaEncoder
