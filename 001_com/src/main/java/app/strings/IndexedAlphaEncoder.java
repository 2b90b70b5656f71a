/*
 * Extends the palette encoder with an alpha chunk, written between the palette and the data chunk.
 * encode() resets and tags alphaStream before delegating to the palette setup and the base wait
 * loop. For packed int pixels it uses the generated palette, appends one alpha byte for entry 0
 * and sends fully transparent pixels to index 0. For byte pixels it copies the colours and alphas
 * of the supplied IndexColorModel.
 */
package app.strings;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IndexedAlphaEncoder extends IndexedEncoder
{
   /**
    * Holds the tag followed by per-entry alpha bytes, and is filled on the first setPixels call of
    * each encode.
    */
   protected ByteArrayOutputStream alphaStream = new ByteArrayOutputStream();
   /**
    * Keeps the alpha entry from being written again when the producer delivers several blocks.
    */
   private boolean alphaWritten;
   
   IndexedAlphaEncoder(final int level)
   {
      super(level);
      this.colorType = 3;
   }
   
   synchronized void encode(final Image image, final DataOutputStream out) throws IOException
   {
      this.alphaStream.reset();
      // Must come before super.encode(), which starts production and so triggers the setPixels
      // callbacks that append to this stream.
      this.alphaStream.write(StringTable.lookup(354786).getBytes());
      this.alphaWritten = false;
      super.encode(image, out);
   }
   
   protected void writeChunks(final DataOutputStream out) throws IOException
   {
      // The order matters: header first, then palette, then alpha, then image data.
      this.writeChunk(this.headerStream, out);
      this.writeChunk(this.paletteStream, out);
      this.writeChunk(this.alphaStream, out);
      this.writeChunk(this.idatStream, out);
   }
   
   /**
    * Same header as the base class: colour type 3 with 8-bit indices.
    */
   public void setDimensions(final int width, final int height)
   {
      this.headerStream.reset();
      
      try
      {
         DataOutputStream stream = new DataOutputStream(this.headerStream);
         stream.write(StringTable.lookup(354549).getBytes());
         stream.writeInt(width);
         stream.writeInt(height);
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
   
   public void setPixels(final int x, final int y, final int w, final int h, final ColorModel model, final int[] pixels, final int off, final int scansize)
   {
      if((model == null) || (pixels == null))
         return;
      
      // init palette for this frame only
      if(!this.paletteWritten)
      {
         // paletteWritten comes from IndexedEncoder and is shared with the byte path below, so
         // whichever path runs first supplies the palette.
         this.buildPalette();
         this.paletteWritten = true;
      }
      
      // init alpha
      if(!this.alphaWritten)
      {
         // Writes a single zero alpha for palette entry 0, which the loop below uses for
         // transparent pixels; later entries get no byte here.
         this.alphaStream.write(0);
         this.alphaWritten = true;
      }
      
      final int lines = h;
      int pixel = off;
      
      for(int i = 0; i < lines; i++)
      {
         // Checked inside the loop, but the size depends only on scansize, so it grows at most
         // once per call.
         if((this.scanline == null) || (this.scanline.length < (scansize + 1)))
            this.scanline = new byte[scansize + 1];
         
         this.scanline[0] = 0;
         
         for(int j = 0; j < scansize; j++, pixel++)
         {
            // Zero alpha maps straight to index 0; any other alpha, even a partial one, is matched
            // by colour alone in mapPixel.
            if(model.getAlpha(pixels[pixel]) == 0)
               this.scanline[j + 1] = 0;
            else
               this.mapPixel(model, pixels[pixel], j);
         }
         
         try
         {
            this.deflaterStream.write(this.scanline, 0, scansize + 1);
         }
         catch(IOException e)
         {
         }
      }
   }
   
   public void setPixels(final int x, final int y, final int w, final int h, final ColorModel model, final byte[] pixels, final int off, final int scansize)
   {
      if((model == null) || (pixels == null))
         return;
      
      // use the loaded model
      if(!this.paletteWritten)
      {
         // The casts below need an IndexColorModel, and any other model throws ClassCastException.
         // Slots past the model's size stay zero in these 256-slot arrays.
         byte[] alphas = new byte[256];
         byte[] reds = new byte[256];
         byte[] greens = new byte[256];
         byte[] blues = new byte[256];
         ((IndexColorModel) model).getAlphas(alphas);
         ((IndexColorModel) model).getReds(reds);
         ((IndexColorModel) model).getGreens(greens);
         ((IndexColorModel) model).getBlues(blues);
         
         // All 256 entries are written even for a smaller model, giving 768 palette bytes and 256
         // alpha bytes.
         for(int i = 0; i < 256; i++)
         {
            this.paletteStream.write(reds[i]);
            this.paletteStream.write(greens[i]);
            this.paletteStream.write(blues[i]);
            this.alphaStream.write(alphas[i]);
         }
         
         this.paletteWritten = true;
      }
      
      // One filter byte precedes each row of indices delivered in this call.
      try
      {
         for(int i = 0; i < h; i++)
         {
            // Indices are copied raw, w bytes per row, each row after a filter byte of 0.
            this.deflaterStream.write(0);
            this.deflaterStream.write(pixels, off + (i * scansize), w);
         }
      }
      catch(IOException e)
      {
      }
   }
}
// IndexedAlphaEncoder
