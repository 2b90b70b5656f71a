package com.bridalix.chart;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Panel;

/**
 A panel with a custom double buffering implementation. Call
 releaseBuffer() when you know that the buffer isn't needed for a while.
 */
public class DoubleBufferPanel extends Panel {
  private Image buffer; // used for double buffering

  public DoubleBufferPanel() {
  }

  public DoubleBufferPanel(LayoutManager layout) {
    super(layout);
  }

  /**
   Releases the double buffer that is used to draw the panel and its
   components.
   */
  public void releaseBuffer() {
    if (buffer != null) {
      buffer.flush();
      buffer = null;
      // The buffer is created again on the next paint.
      System.gc();
    }
  }

  public void invalidate() {
    super.invalidate();
    // After invalidation the size may change, so the buffer sized for the old bounds is dropped.
    releaseBuffer();
  }

  public void update(Graphics g) {
    // Skipping the default background clear and painting over the whole area avoids flicker.
    paint(g);
  }

  public void paint(Graphics gr) {
    final Dimension size = getSize();

    if (buffer == null && size != null && size.width > 0 && size.height > 0) {
      try {
        buffer = this.createImage(size.width, size.height);
      }
      catch (Throwable e) {
        // Without a buffer the panel paints directly
      }
    }
    if (size != null && size.width > 0 && size.height > 0) {
      Graphics g = gr;
      if (buffer != null) {
        g = buffer.getGraphics();
      }
      // The clip covers the whole panel.
      g.setClip(0, 0, size.width, size.height);
      super.paint(g);
      if (buffer != null) {
        gr.drawImage(buffer, 0, 0, null);
        // Only the buffer's graphics is disposed; gr belongs to the caller.
        g.dispose();
      }
    }
  }
}
