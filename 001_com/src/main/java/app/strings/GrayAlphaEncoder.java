/*
 * Encodes each pixel as a weighted gray sample plus alpha under colour type 4. It reuses
 * GrayEncoder's header and widens the scanline to four bytes per pixel.
 */
package app.strings;

import java.awt.image.ColorModel;
import java.io.IOException;

public class GrayAlphaEncoder extends GrayEncoder
{
   GrayAlphaEncoder(final int level)
   {
      super(level);
      this.colorType = 4;
   }
   
   public void setPixels(final int x, final int y, final int w, final int h, final ColorModel model, final int[] pixels, final int off, final int scansize)
   {
      if((model == null) || (pixels == null))
         return;
      
      // Needs four bytes per pixel plus the filter byte; for example, scansize 10 needs 41 bytes.
      if((this.scanline == null) || (this.scanline.length < ((scansize * 4) + 1)))
         this.scanline = new byte[(scansize * 4) + 1];
      
      // As in GrayEncoder, rows start at pixels[off], one per line of the block.
      final int lines = h;
      int pixel = off;
      
      for(int i = 0; i < lines; i++)
      {
         this.scanline[0] = 0;
         
         for(int j = 0, k = 1; j < scansize; j++, k += 4, pixel++)
         {
            // PNG spec says alpha should be 16-bit
            // but Java gives 8-bit samples
            int alpha = (pixels[pixel] >> 24) & 0xFF;
            int red = (pixels[pixel] >> 16) & 0xFF;
            int green = (pixels[pixel] >> 8) & 0xFF;
            int blue = pixels[pixel] & 0xFF;
            
            if((red == green) && (red == blue))
               this.scanline[k] = (byte) red;
            else
               this.scanline[k] = (byte) ((red * 0.3) + (green * 0.59) + (blue * 0.11));
            
            // Because alpha is at most 255, alpha % 256 is the alpha itself and alpha / 256 is
            // always 0. For example, alpha 200 writes 200 and then 0.
            this.scanline[k + 2] = (byte) (alpha % 256);
            this.scanline[k + 3] = (byte) (alpha / 256);
         }
         
         try
         {
            // Write errors are swallowed, and the loop continues with the remaining rows.
            this.deflaterStream.write(this.scanline, 0, (scansize * 4) + 1);
         }
         catch(IOException e)
         {
         }
      }
   }
}
// GrayAlphaEncoder
