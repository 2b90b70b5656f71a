/*
 * Reduces images to an 8-bit palette under colour type 3. On packed int input, buildPalette()
 * writes a fixed 256-colour table into paletteStream and records each colour's index in a
 * FastHashtable. mapPixel() then snaps every pixel to a cube colour or a gray shade and looks up
 * its index there. On byte input, the supplied IndexColorModel's colours become the palette and
 * the indices are copied as delivered. encode() resets the palette stream and flag so the first
 * setPixels of each image fills it once.
 */
package app.strings;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IndexedEncoder extends AbstractPngEncoder
{
   /**
    * Maps a packed 0xRRGGBB key to its palette index, and is filled by buildPalette().
    */
   private FastHashtable palette = new FastHashtable();
   protected ByteArrayOutputStream paletteStream = new ByteArrayOutputStream();
   /**
    * Reset by encode(); it keeps the palette from being written more than once per image when
    * several blocks arrive.
    */
   protected boolean paletteWritten;
   
   IndexedEncoder(final int level)
   {
      super(level);
      this.colorType = 3;
   }
   
   synchronized void encode(final Image image, final DataOutputStream out) throws IOException
   {
      this.paletteStream.reset();
      // The tag must be in the stream before colours are appended, because writeChunk() treats the
      // first 4 bytes as the tag.
      this.paletteStream.write(StringTable.lookup(354791).getBytes());
      this.paletteWritten = false;
      super.encode(image, out);
   }
   
   protected void writeChunks(final DataOutputStream out) throws IOException
   {
      this.writeChunk(this.headerStream, out);
      this.writeChunk(this.paletteStream, out);
      this.writeChunk(this.idatStream, out);
   }
   
   /**
    * Produces exactly 256 entries: 3 whites (indices 0-2), 210 cube colours (3-212) and 43 grays
    * (213-255). White is put three times, so the table maps it to 2, the index of the last put.
    */
   protected void buildPalette()
   {
      int i = 0;
      int pal = 0xFFFFFF;
      
      // reserving default colors
      for(; i < 3; i++)
      {
         // set white as default
         this.paletteStream.write(0xFF);
         this.paletteStream.write(0xFF);
         this.paletteStream.write(0xFF);
         this.palette.put(pal, i);
      }
      
      // uniform 6x6x6 RGB cube
      for(int j = 50; j <= 0xFF; j += 41)
         for(int k = 50; k <= 0xFF; k += 41)
            for(int l = 50; l <= 0xFF; l += 41)
            {
               // Six levels per channel (50, 91, 132, 173, 214, 255) give 216 points. The 6 with
               // equal channels are skipped, leaving 210.
               if((j == k) && (j == l)) continue;
               pal = j << 16 | k << 8 | l;
               this.paletteStream.write((byte) j);
               this.paletteStream.write((byte) k);
               this.paletteStream.write((byte) l);
               // i continues from 3 after the whites, so cube indices start at 3.
               this.palette.put(pal, i);
               i++;
            }
      
      // now add gray shades (0-252) in steps of 6
      for(int n = 0; n <= 0xFC; n += 6)
      {
         // 0 to 252 in steps of 6 gives 43 shades.
         pal = n << 16 | n << 8 | n;
         this.paletteStream.write(n);
         this.paletteStream.write(n);
         this.paletteStream.write(n);
         this.palette.put(pal, i);
         i++;
      }
   }
   
   public void setPixels(final int x, final int y, final int w, final int h, final ColorModel model, final int[] pixels, final int off, final int scansize)
   {
      if((model == null) || (pixels == null)) return;
      
      if(!this.paletteWritten)
      {
         this.buildPalette();
         this.paletteWritten = true;
      }
      
      // Grown only when a wider block arrives; it holds the filter byte plus one index per pixel.
      if((this.scanline == null) || (this.scanline.length < (scansize + 1)))
         this.scanline = new byte[scansize + 1];
      
      final int lines = h;
      int pixel = off;
      
      for(int i = 0; i < lines; i++)
      {
         this.scanline[0] = 0;
         
         // mapPixel writes into scanline[j + 1], which leaves slot 0 for the filter byte.
         for(int j = 0; j < scansize; j++, pixel++)
            this.mapPixel(model, pixels[pixel], j);
         
         try
         {
            this.deflaterStream.write(this.scanline, 0, scansize + 1);
         }
         catch(IOException e)
         {
         }
      }
   }
   
   /**
    * Turns a packed RGB value into a palette index at scanline[pos + 1]. It chooses between the
    * gray ramp and the colour cube, then looks the resulting colour key up in the palette table;
    * alpha bits are ignored.
    */
   protected void mapPixel(final ColorModel model, final int pixel, final int pos)
   {
      int red = (pixel >> 16) & 0xFF,
              green = (pixel >> 8) & 0xFF,
              blue = pixel & 0xFF,
              epsilon = 24;
      // For example, (100, 110, 105) has a largest channel difference of 10, which is below 24, so
      // it is treated as gray.
      int palIndex;
      
      // colors whose channels differ by less than epsilon count as gray
      final boolean grey = Math.max(Math.max((float) Math.abs(red - green), (float) Math.abs(red - blue)), Math.abs(blue - green)) < epsilon;
      
      // cube colors run from 50 to 255 in steps of 41
      if(grey || ((red < 50) && (green < 50) && (blue < 50)))
      {
         // Takes the weighted average, then the nearest multiple of 6, clamped to 6..252. For
         // example, (100, 110, 105) gives 106.45, truncated to 106, then rounded to 18*6 = 108.
         int waverage = (int) ((red * 0.3) + (green * 0.59) + (blue * 0.11));
         int gray = (int) Math.round((double) waverage / 6) * 6;
         gray = Math.min(Math.max(gray, 6), 252);
         palIndex = gray << 16 | gray << 8 | gray;
      }
      else
      {
         // Rounds each channel to the nearest cube level. For example, (200, 100, 60) gives 150/41
         // ≈ 3.66 → 4 → 214, 50/41 ≈ 1.22 → 1 → 91, and 10/41 ≈ 0.24 → 0 → 50.
         int red2 = ((int) Math.round((double) (red - 50) / 41) * 41) + 50,
                 green2 = ((int) Math.round((double) (green - 50) / 41) * 41) + 50,
                 blue2 = ((int) Math.round((double) (blue - 50) / 41) * 41) + 50;
         // Values below 50 round to a negative step; for example, red 10 gives -41+50 = 9, so it
         // is lifted to the lowest level, 50.
         red = Math.max(red2, 50);
         green = Math.max(green2, 50);
         blue = Math.max(blue2, 50);
         palIndex = red << 16 | green << 8 | blue;
         
         if((red == green) && (green == blue))
         {
            // equal-channel points are not in the cube, so take the nearest gray shade
            int gray = Math.min((int) Math.round((double) red / 6) * 6, 252);
            // For example, cube point (214, 214, 214) becomes 214/6 ≈ 35.67 → 36 → 216, a shade
            // that is present in the gray ramp.
            palIndex = gray << 16 | gray << 8 | gray;
         }
      }
      
      // Returns -1 when the key is not in the table.
      int index = this.palette.get(palIndex);
      
      // A missing key falls back to index 0, one of the white entries.
      if(index >= 0)
         this.scanline[pos + 1] = (byte) index;
      else
         this.scanline[pos + 1] = 0;
   }
   
   public void setPixels(final int x, final int y, final int width, final int height, final ColorModel model, final byte[] pixels, final int off, final int scansize)
   {
      if((model == null) || (pixels == null)) return;
      
      // use the loaded model
      if(!this.paletteWritten)
      {
         // The casts below need an IndexColorModel, and other models throw ClassCastException.
         // Slots past the model's size stay zero, and all 256 palette entries are written either
         // way.
         byte[] reds = new byte[256];
         byte[] greens = new byte[256];
         byte[] blues = new byte[256];
         ((IndexColorModel) model).getReds(reds);
         ((IndexColorModel) model).getGreens(greens);
         ((IndexColorModel) model).getBlues(blues);
         
         for(int i = 0; i < 256; i++)
         {
            this.paletteStream.write(reds[i]);
            this.paletteStream.write(greens[i]);
            this.paletteStream.write(blues[i]);
         }
         
         this.paletteWritten = true;
      }
      
      // One filter byte precedes each row of the delivered block.
      try
      {
         for(int r = 0; r < height; r++)
         {
            this.deflaterStream.write(0);
            // The delivered indices are written unchanged, width bytes per row, each row preceded
            // by filter byte 0.
            this.deflaterStream.write(pixels, off + r * scansize, width);
         }
      }
      catch(IOException e)
      {
      }
   }
   
   /**
    * Chained hash map from int keys to int values over a fixed 101 buckets, storing primitive ints
    * without boxing.
    */
   class FastHashtable
   {
      HashEntry[] buckets = new HashEntry[101];
      
      class HashEntry
      {
         int key;
         int value;
         HashEntry next;
      }
      
      void put(final int key, final int index)
      {
         // Masking the sign bit keeps the bucket index non-negative; for example, key 0xFFFFFF is
         // 16777215 % 101 = 4.
         int pos = (key & 0x7FFFFFFF) % this.buckets.length;
         HashEntry entry = this.buckets[pos];
         
         while(entry != null)
         {
            if(entry.key == key)
            {
               // An existing key keeps its entry and takes the new value, which is why white ends
               // at index 2.
               entry.value = index;
               return;
            }
            
            entry = entry.next;
         }
         
         entry = new HashEntry();
         entry.key = key;
         entry.value = index;
         // New entries are pushed onto the front of the bucket's chain.
         entry.next = this.buckets[pos];
         this.buckets[pos] = entry;
      }
      
      int get(final int key)
      {
         int pos = (key & 0x7FFFFFFF) % this.buckets.length;
         HashEntry entry = this.buckets[pos];
         
         while(entry != null)
         {
            if(entry.key == key)
               return entry.value;
            
            entry = entry.next;
         }
         
         // -1 signals absence, since valid indices are 0..255.
         return -1;
      }
      
      void clear()
      {
         // Drops every chain, leaving the table empty.
         for(int i = 0; i < this.buckets.length; i++)
            this.buckets[i] = null;
      }
      
   }  // FastHashtable
   
}  // IndexedEncoder
