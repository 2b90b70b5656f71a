/*
 * Draws chart elements for a ChartBase: multi-line text labels, raised or sunken boxes, a
 * background clear, and labels rotated by any angle. Unrotated labels are drawn line by line in
 * paintLabel. Any other angle goes to paintAngledLabel. Depending on a system property test, it
 * either paints the label into a work image, grabs and rotates the pixels with rotatePixels, or
 * paints through reflectively loaded classes. Rotated images go into a Hashtable shared by all
 * instances, with a static circular queue of key/image pairs that evicts the oldest first.
 * setLabelAngleCacheSize resizes or disables that queue.
 */
package com.bridalix.chart;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Provides methods for chart rendering.
 */

public class Renderer implements java.io.Serializable {
    
    /**
     * These static cursors are reassigned each time the chart constructor runs and stay null until
     * one Renderer(ChartBase) has been built.
     */
    public static Cursor RESIZE_CURSOR,RESIZE_HOR_CURSOR;
    public static Cursor GRID_CURSOR_HORZ,GRID_CURSOR_VERT;
    public static Cursor HAND_CURSOR,DEFAULT_CURSOR;    
    protected static final int DOUBLE_CLICK_TIME = 350;    
    
    /**
     * rotateImage is a work image reused across angled labels and replaced only when a label does
     * not fit; pixel_grabber_image is the 2x1 image chooseContrastColors paints into.
     */
    private Image rotateImage,pixel_grabber_image;
    
    // note that fifoqueue is static - same for all objects
    private static Object[] fifoQueue = new Object[30*30];
    /**
     * Live entries sit in slots fifoHead+1 through fifoTail, wrapping around; fifoHead is the slot
     * last emptied. Equal indices mean empty when the tail slot is null and full when it is not.
     */
    private static int fifoCount,fifoHead,fifoTail;

    // note that the angled label cache is static - same for all objects
    static Hashtable angledLabelCache = new Hashtable();
    
    /**
     * Set only by the chart constructor, so it is false after the no-argument constructor, and
     * clearBackground then does nothing.
     */
    boolean is_java2;
    protected ChartBase chart;
    
    /**
     * Leaves chart null and the static cursors untouched; every method below that reads chart
     * needs it assigned first.
     */
    public Renderer() {}
    
    public Renderer(ChartBase chart) {
        this.chart = chart;
        
        RESIZE_CURSOR = new Cursor(Cursor.N_RESIZE_CURSOR);
        RESIZE_HOR_CURSOR = new Cursor(Cursor.E_RESIZE_CURSOR);
        HAND_CURSOR = new Cursor(Cursor.HAND_CURSOR);
        DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);
        GRID_CURSOR_VERT = new Cursor(Cursor.N_RESIZE_CURSOR);
        GRID_CURSOR_HORZ = new Cursor(Cursor.E_RESIZE_CURSOR);
        // True when the property named by one table entry does not start with the text of another;
        // paintAngledLabel repeats the same test to choose its drawing path.
        is_java2 = !System.getProperty(StringTable.TABLE.get(345186)).startsWith(StringTable.TABLE.get(345199));
    }
    
    protected int getSeriesCount() {
        return chart.getSeriesCount();
    }  
    
    protected int getSampleCount() {
        return chart.getSampleCount();
    }
    
    protected String getLabel(String which) {
        return chart.translate(which);
    }
    
    protected int getLabelAngle(String which) {
        return chart.getLabelAngle(which);
    }    
    
    protected Font getFont(String which) {
        return chart.lookupFont(which);
    }
    
    protected FontMetrics getFontMetrics(Font font) {
        return chart.getFontMetrics(font);
    }
    
    /**
     * Returns 0x0 for a null name or an unknown image; AWT reports -1 for a dimension that is not
     * yet known, so width or height can be -1.
     */
    protected Dimension getImageSize(String which) {
        Dimension s;
        Image image;
        
        s = new Dimension(0,0);
        if (which != null) {
            image = chart.getImage(which);
            if (image != null) {
                s.width = image.getWidth(chart);
                s.height = image.getHeight(chart);
            }
        }
        
        return s;
    }
    
    /**
     * Scales red, green and blue by 0.7 with truncation and keeps alpha, so (200,100,0) becomes
     * (140,70,0); null in gives null out.
     */
    protected static Color getDarker(Color c) {
        if (c == null) return null;
        else return new Color((int)(c.getRed()*0.7),
                              (int)(c.getGreen()*0.7),
                              (int)(c.getBlue()*0.7),
                              c.getAlpha());
    }
    
    /**
     * Divides each component by 0.7 and caps it at 255, so 140 becomes 200 and 200 becomes 255.
     * Alpha is kept.
     */
    protected static Color getBrighter(Color c) {
        int r,g,b,alpha;
        
        if (c == null) return null;
        r = c.getRed();
        g = c.getGreen();
        b = c.getBlue();
        alpha = c.getAlpha();
        
        // zero components become 64 so that black also gets brighter
        if (r == 0) r = 64; else r = Math.min((int)(r/0.7),255);
        // The zero check matters because dividing 0 leaves 0, so without it black would stay
        // black.
        if (g == 0) g = 64; else g = Math.min((int)(g/0.7),255);
        if (b == 0) b = 64; else b = Math.min((int)(b/0.7),255);
        
        return new Color(r,g,b,alpha);
    }
    
    /**
     * Clears the area by reflection, so the method compiles and runs where the named classes are
     * absent. Any lookup or invoke failure is swallowed and leaves g unchanged.
     */
    protected void clearBackground(Graphics g, Dimension size) {
        Rectangle r;
        
        if (is_java2) {
            r = new Rectangle(0,0,size.width,size.height);
            try {              
                Class graphicsClass = Class.forName(StringTable.TABLE.get(345010));
                // getMethod with null parameter types finds a no-argument method, and invoke with
                // null passes no arguments; the value read here is what gets restored later.
                Object savedValue = graphicsClass.getMethod(StringTable.TABLE.get(345303),null).invoke(g,null);              
                Object fieldValue = Class.forName(StringTable.TABLE.get(345316)).getField(StringTable.TABLE.get(345340)).get(null);
                Class[] method_parameters1 = new Class[]{Class.forName(StringTable.TABLE.get(345346))};
                Method setter = graphicsClass.getMethod(StringTable.TABLE.get(345365),method_parameters1);
                setter.invoke(g,fieldValue);              
                Class[] method_parameters2 = new Class[]{Class.forName(StringTable.TABLE.get(345378))};                
                // The rectangle spans the whole of size from the origin.
                graphicsClass.getMethod(StringTable.TABLE.get(345393),method_parameters2).invoke(g,r);              
                // restore the value read before
                setter.invoke(g,savedValue);              
            } catch (ClassNotFoundException e) {              
            } catch (NoSuchFieldException e) {                
            } catch (InvocationTargetException e) {            
            } catch (IllegalAccessException e) {                
            } catch (NoSuchMethodException e) {              
            }
        }
    }
    
    // paints a label; any angle other than 0 is drawn through paintAngledLabel.
    // alignment -1 keeps x, 1 aligns right, anything else centers
    
    protected void paintLabel(Graphics g, String label, int x, int y,
      Dimension labelSize, int alignment, int angle, boolean shadow) {
        int curX,curY;
        FontMetrics fm;
        String items[];
        
        fm = g.getFontMetrics();          
        // The angled branch runs only for a non-empty box, so a label whose size is 0 in either
        // direction draws nothing when angled.
        if (label != null && angle == 0) {
            // The label is split on the separator from the string table, and pieces equal to the
            // separator or null are skipped.
            items = Chart.splitString(label, StringTable.TABLE.get(68806));	  
            curX = x;
            curY = y;
            for (int i = 0;items != null && i < items.length; i++) {
                if (items[i] != null && !items[i].equals(StringTable.TABLE.get(68806))) {
                    if (alignment == -1)curX = x;	      
                    else if (alignment == 1)
                        curX = x + labelSize.width - fm.stringWidth(items[i]);
                    else
                        curX = x+labelSize.width/2-fm.stringWidth(items[i])/2;	      
                    g.drawString(items[i], curX, curY);
                    if (shadow) {
                        // With shadow set, a line one pixel under the baseline runs the text width
                        // less 2 pixels.
                        g.drawLine(curX, curY+1 ,curX +
                          fm.stringWidth(items[i]) - 2, curY+1);
                    }
                }		
                // The advance also happens for skipped pieces, so empty lines keep their vertical
                // space; this matches the maxAscent+1 per piece counted by getLabelSize.
                curY += fm.getMaxAscent()+1;
            }
        } else if (label != null && labelSize.width != 0 && labelSize.height != 0)
            paintAngledLabel(g,label,x,y,labelSize,
              alignment,angle,shadow);
    }
    
    // draws a label rotated by the given angle, caching the rotated image

    void paintAngledLabel(Graphics g, String label, int x, int y,
      Dimension labelSize, int alignment, int angle, boolean shadow) {                 
        // If entries were put in or removed outside the fifo functions, for example through
        // getAngledLabelCache, the count drifts from the table size, and the whole cache is
        // dropped.
        if (fifoCount != angledLabelCache.size()) fifo_clear();
        FontMetrics fm = g.getFontMetrics();
        Image angled_image = null;
        Long angledLabelCachekey = null;

        // No cache lookup is made while the chart has its cache disabled or when setLabelAngleCacheSize disabled caching
        // by leaving fifoQueue null.
        if (fifoQueue != null && ! chart.isCacheDisabled()) {
            // The key sums the label hash, the angle, and the font and color hashes in int
            // arithmetic before boxing. The same text, angle, font and color therefore always
            // reach the same entry.
            angledLabelCachekey = new Long(hashCode(label)+
              angle+g.getFont().hashCode()+g.getColor().hashCode());
            angled_image = (Image)angledLabelCache.get(angledLabelCachekey);
        }
        
        if (angled_image == null) {            
            // This is the same property test as is_java2. False selects the pixel-rotation path;
            // true selects the reflection path.
            boolean rotate_angled_labels = ! System.getProperty (
              StringTable.TABLE.get(345186)).startsWith(StringTable.TABLE.get(345199));
            if (! rotate_angled_labels) {
                // The work image is replaced, not grown to the larger of old and new. An 80x20
                // image facing a 60x30 label is replaced by a 60x30 one.
                if (rotateImage == null || labelSize.width > rotateImage.getWidth(chart) || labelSize.height > rotateImage.getHeight(chart)) {
                    if (rotateImage != null) {
                        rotateImage.flush();
                        rotateImage = null;
                        System.gc();
                    }
                    
                    // on failure, clear the cache and retry, then fall back to createFallbackImage()
                    
                    try {
                        // Creation is tried twice, with the label cache emptied between tries so
                        // its images can be released. A chart fallback image is the last resort,
                        // and rotateImage stays null if that also fails.
                        rotateImage = chart.createImage(labelSize.width,labelSize.height);
                    } catch (Throwable e) {
                        fifo_clear();
                        try {
                            rotateImage = chart.createImage(labelSize.width,labelSize.height);
                        } catch (Throwable e1) {
                            try {
                                rotateImage = chart.createFallbackImage(labelSize.width, labelSize.height);
                            } catch (Throwable e2) {}
                        }
                    }
                }
                
                if (rotateImage != null) {
                       
                    // c[1] holds the label color; chooseContrastColors fills c[0] with a
                    // background and colorpixels with the grabbed values of both colors.
                    Color c[] = new Color[2];
                    c[1] = g.getColor();
                    int[] colorpixels = new int[2];
                    chooseContrastColors(c, colorpixels);
                    
                    // paint the unrotated label into the work image
                    
                    Graphics gr = rotateImage.getGraphics();
                    gr.setColor(c[0]);
                    gr.fillRect(0,0,labelSize.width,labelSize.height);
                    gr.setColor(c[1]);
                    gr.setFont(g.getFont());
                    // The label is drawn unrotated and centered into the top-left corner of the
                    // work image, which can be larger than labelSize.
                    paintLabel(gr,label,0,fm.getMaxAscent()-fm.getDescent()+2,
                      labelSize,0,0,shadow);
                    gr.dispose();
                    
                    // grab pixels of the label we just painted and then rotate the pixels
                    
                    int[] pixels = new int[labelSize.width*labelSize.height];
                    // The grab covers only the labelSize area, row-major with a scan width of
                    // labelSize.width, matching the index arithmetic in rotatePixels.
                    PixelGrabber pg = new PixelGrabber(rotateImage,0,0,labelSize.width,labelSize.height,pixels,0,labelSize.width);
                    pg.startGrabbing();
                    pg.getPixels();
                    
                    // make the background pixels fully transparent
                    
                    for (int i = 0; i < pixels.length; i++) {
                        // Pixels that match the grabbed background value get alpha 0. Every other
                        // pixel, including blended edge pixels, stays opaque.
                        if (pixels[i] == colorpixels[0]) {
                            pixels[i] = colorpixels[0]&0x00ffffff;
                        }
                    }
                    
                    // rotate the pixels; imageSize is updated to the rotated size
                    
                    Dimension imageSize = new Dimension(labelSize.width,labelSize.height);
                    // rotatePixels may return a new array and rewrites imageSize to the rotated
                    // width and height, which the MemoryImageSource below must use.
                    pixels = rotatePixels(pixels,angle,imageSize,colorpixels[0]);
                    
                    // create the rotated image directly from pixels
                    
                    try {
                        // If creation fails, angled_image stays null, so nothing is drawn or
                        // cached for this call.
                        angled_image = chart.createImage(new MemoryImageSource(imageSize.width,imageSize.height,pixels,0,imageSize.width));
                    } catch (Throwable e) {}
                }
            } else {
                // This widens the Dimension the caller passed in, and the caller sees the change;
                // for 90 degrees getAngledLabelSize then just swaps the enlarged sides.
                if (angle == 90) labelSize.width += 2;
                // For a 100x20 label at 45 degrees, both sides become (int)(70.71+14.14+0.5) = 85.
                Dimension newSize = getAngledLabelSize(labelSize,angle);
                // For example, 45 degrees becomes about 0.785 radians. The Float values are
                // widened to the double parameters when Method.invoke unboxes them.
                Float degrees = new Float((double)angle/180.0*Math.PI);
                Float width = new Float((double)newSize.width/2.0);
                Float height = new Float((double)newSize.height/2.0);                
                // These offsets center the unrotated box in the new image; for 100x20 in 85x85
                // they are x = -7 and y = 32.
                int adjust_y = (newSize.height-labelSize.height)/2;
                int adjust_x = (newSize.width-labelSize.width)/2;  
                
                // the classes are loaded through reflection
                
                try {                  	               	               
                    Class imageClass = Class.forName(StringTable.TABLE.get(345203));                 
                    Class[] image_constructor = new Class[] {int.class,int.class,int.class};
                    Constructor create_new_image = imageClass.getConstructor(image_constructor);
                    // A static int constant of the loaded image class is passed as the third
                    // constructor argument, after the new width and height.
                    int constantValue = imageClass.getField(StringTable.TABLE.get(345232)).getInt(null);                    
                    angled_image = (Image)create_new_image.newInstance(new Object [] {new Integer(newSize.width),new Integer(newSize.height),new Integer(constantValue)});                   
                    Class argumentClass = Class.forName(StringTable.TABLE.get(345246));                    
                    Object argument = argumentClass.newInstance();                  
                    Class[] doubleParameters = new Class[] {double.class,double.class,double.class};                    
                    // The three-double method receives the angle in radians and half the new width
                    // and height.
                    Method setupMethod = argumentClass.getMethod(StringTable.TABLE.get(345276),doubleParameters);
                    setupMethod.invoke(argument,new Object[]{degrees,width,height});                 
                    Graphics g2 = angled_image.getGraphics();                 
                    Class[] argumentParameters = new Class[] {argumentClass};                  
                    Class graphicsClass = Class.forName(StringTable.TABLE.get(345010));                   
                    graphicsClass.getMethod(StringTable.TABLE.get(345290),argumentParameters).invoke(g2,new Object[] {argument});                                    
                    // Only with antialiasing enabled, a two-argument graphics method gets two
                    // static field values read from a further class.
                    if (chart.isAntialiasingEnabled()) {                    	
                        Class constantsClass = Class.forName(StringTable.TABLE.get(345030));                       
                        Class firstParameterClass = Class.forName(StringTable.TABLE.get(345054));                        
                        Class secondParameterClass = Class.forName(StringTable.TABLE.get(345082));                       
                        Class[] twoArgumentParameters = new Class[]{firstParameterClass,secondParameterClass};                       
                        Method twoArgumentMethod = graphicsClass.getMethod(StringTable.TABLE.get(345099),twoArgumentParameters);                                             	                                               	               	               	
                        Field firstField = constantsClass.getField(StringTable.TABLE.get(345116));                       
                        Field secondField = constantsClass.getField(StringTable.TABLE.get(345133));                       
                        Object firstValue = firstField.get(null);                       
                        Object secondValue = secondField.get(null);                       
                        twoArgumentMethod.invoke(g2,new Object[]{firstValue,secondValue});                       
                    }                    
                    g2.setColor(g.getColor());
                    g2.setFont(g.getFont());
                    // Drawn left-aligned at the centering offsets, so the unrotated box sits in
                    // the middle of the new image.
                    paintLabel(g2,label,adjust_x,adjust_y+fm.getAscent()-fm.getDescent()+2,labelSize,-1,0,shadow);                                 
                } catch (ClassNotFoundException e) {                    
                } catch (NoSuchMethodException e) {                    
                } catch (NoSuchFieldException e) {                    
                } catch (InstantiationException e) {                    
                } catch (IllegalAccessException e) {                    
                } catch (InvocationTargetException e) {                    
                }  
            }
            
            // Storing needs caching on, a key computed on entry and a produced image.
            if (fifoQueue != null && ! chart.isCacheDisabled() && angledLabelCachekey != null & angled_image != null) {
                synchronized (fifoQueue) {
                    // fifo_add ignores additions to a full queue, so the oldest entry is evicted
                    // and its image flushed first, keeping the table and queue in step.
                    if (fifoCount >= fifoQueue.length) {
                        Object[] removed = fifo_remove();
                        if (removed != null) {
                            angledLabelCache.remove(removed[0]);
                            ((Image)removed[1]).flush();
                        }
                    }
                    angledLabelCache.put(angledLabelCachekey,angled_image);
                    fifo_add(new Object[] {angledLabelCachekey,angled_image});
                }
            }
        }
        
        // recognize that rotated image needs to be "adjusted" for 180
        // degree case.
        
        if (angle == 180) {
            // For a 180 degree label, the drawing point moves up by the ascent less 2 pixels
            // before drawing.
            y -= fm.getAscent() - 2; 
        }
        // x and y are the top-left corner of the rotated image, which can be larger than
        // labelSize.
        if (angled_image != null) g.drawImage(angled_image, x, y, null);
    }
    
    /*
    picks a background color c[0] whose grabbed pixel value differs from
    that of the label color c[1]; the grabbed pixel values are stored in
    colorpixels
    */
    
    private void chooseContrastColors(Color[] c, int[] colorpixels) {
        // White is the default background and black replaces it only when the label is white.
        c[0] = Color.white;
        if (c[0].equals(c[1])) c[0] = Color.black;
        // The 2x1 image is made once per instance and reused; if the fallback also returns null,
        // the grab is skipped and colorpixels stay as the caller allocated them.
        if (pixel_grabber_image == null) {
            try {
                pixel_grabber_image = chart.createImage(2, 1);
            } catch (Throwable e) {
                pixel_grabber_image = chart.createFallbackImage(2, 1);
            }
        }
        
        if (pixel_grabber_image != null) {
            Graphics g3 = pixel_grabber_image.getGraphics();
            g3.setColor(c[0]);
            g3.drawLine(0, 0, 0, 0);
            g3.setColor(c[1]);
            g3.drawLine(1, 0, 1, 0);
            PixelGrabber pg = new PixelGrabber(pixel_grabber_image,0,0,2,1,colorpixels,0,2);
            pg.startGrabbing();
            pg.getPixels();
            // Equal grabbed values mean the two colors map to the same pixel value, so the
            // background switches to a fixed RGB value; colorpixels is not grabbed again
            // afterwards.
            if (colorpixels[0] == colorpixels[1]) {
                c[0] = new Color(0x007FFFFF);
            }
            g3.dispose();
        }
    }
    
    /*
    rotates the pixels by the given angle in degrees. imageSize is updated
    to the size of the rotated image; pixels outside the source get the
    background color with zero alpha
    */
    
    private int[] rotatePixels(int[] pixels, int angle, Dimension imageSize, int backgroundColor) {
        // The remainder keeps the sign, so only 0, 90, 180 and 270 after % 360 use the exact
        // remappings, and -90 goes to the sampling branch.
        if (angle % 360 == 0) {
            return pixels;
        } else if (angle % 360 == 90) {
            int x,y;
            int rotatedPixels[] = new int[pixels.length];
            for (y = 0; y < imageSize.height; y++) {
                for (x = 0; x < imageSize.width; x++) {
                    // The source index equals (height-1-y)*width + x, so for a 3x2 source the new
                    // top-left pixel comes from the bottom-left source pixel. Width and height are
                    // then swapped.
                    rotatedPixels[x*imageSize.height+y] = pixels[pixels.length-imageSize.width-y*imageSize.width+x];
                }
            }
            int temp = imageSize.width;
            imageSize.width = imageSize.height;
            imageSize.height = temp;
            return rotatedPixels;
        } else if (angle % 360 == 180) {
            int x,y;
            int[] rotatedPixels = new int[pixels.length];
            for (x = 0; x < imageSize.width; x++) {
                for (y = 0; y < imageSize.height; y++) {
                    // Each destination index i gets pixels[length-1-i]: the array is reversed, and
                    // the size stays the same.
                    rotatedPixels[y*imageSize.width+x]=pixels[pixels.length-1-y*imageSize.width-x];
                }
            }
            return rotatedPixels;
        } else if (angle % 360 == 270) {
            int x,y;
            int[] rotatedPixels = new int[pixels.length];
            for (y = 0; y < imageSize.height; y++) {
                for (x = 0; x < imageSize.width; x++) {
                    // The destination pixel at column y, row x comes from source column width-1-x
                    // of row y, and the sides swap afterwards.
                    rotatedPixels[x*imageSize.height+y]=pixels[y*imageSize.width+imageSize.width-x-1];
                }
            }
            int temp = imageSize.width;
            imageSize.width = imageSize.height;
            imageSize.height = temp;
            return rotatedPixels;
        } else {
            double sourceX,sourceY,destinationX,destinationY;
            int x;
            double sinRotatedAngle,cosRotatedAngle;
            Rectangle sourceBounds,destinationBounds;
            double[] destinationPoint = new double[2];
            int[] result;
            int[] destinationPixels;
            
            // The angle is negated and the corners are run through rotatePointInverse to find the
            // destination bounds. Each destination pixel is then mapped back to the source with
            // rotatePoint.
            angle = -angle;
            sinRotatedAngle = Math.sin(angle * (Math.PI / 180.0));
            cosRotatedAngle = Math.cos(angle * (Math.PI / 180.0));
            sourceBounds = new Rectangle(imageSize);
            // For a 100x20 source at 45 degrees, the bounds come out at x -15, y 0 and 87x86 in
            // size, a little larger than getAngledLabelSize gives.
            getRotatedBounds(cosRotatedAngle,sinRotatedAngle,sourceBounds,destinationPoint);
            destinationBounds = sourceBounds;
            result = new int[destinationBounds.width*destinationBounds.height];
            destinationPixels = new int[destinationBounds.width];
            for (int tmp = 0; tmp < destinationBounds.height; tmp++) {
                // source positions of the row's first and last destination pixel
                rotatePoint(cosRotatedAngle,sinRotatedAngle,0-(-destinationBounds.x),tmp-(-destinationBounds.y),destinationPoint);
                sourceX = destinationPoint[0];
                sourceY = destinationPoint[1];
                // The second point is one pixel past the row end; dividing the difference by the
                // width gives the source step per destination pixel, so each row costs two
                // rotations.
                rotatePoint(cosRotatedAngle,sinRotatedAngle,destinationBounds.width-(-destinationBounds.x),tmp-(-destinationBounds.y),destinationPoint);
                destinationX = destinationPoint[0];
                destinationY = destinationPoint[1];
                destinationX = (destinationX-sourceX)/destinationBounds.width;
                destinationY = (destinationY-sourceY)/destinationBounds.width;
                for (x = 0; x < destinationBounds.width; x++) {                    
                    // Nearest-neighbor sampling: the source position is rounded, and positions
                    // outside the source get the background color with alpha 0.
                    int sx = (int)Math.round(sourceX);
                    int sy = (int)Math.round(sourceY);
                    if ((sx < 0) || (sy < 0) || (sx >= imageSize.width) || (sy >= imageSize.height)) {
                        destinationPixels[x] = backgroundColor&0x00ffffff;
                    } else {
                        destinationPixels[x] = pixels[(sy*imageSize.width)+sx];
                    }
                    sourceX = sourceX+destinationX;
                    sourceY = sourceY+destinationY;
                }
                // Each row is built in destinationPixels, which is reused for every row, then
                // copied into result at its row offset.
                System.arraycopy(destinationPixels,0,result, tmp*destinationBounds.width,destinationPixels.length);
            }
            imageSize.width = destinationBounds.width;
            imageSize.height = destinationBounds.height;
            return result;
        }
    }
    
    /**
     * Rotates by the negative of the angle whose cosine and sine are given; rotatePoint rotates by
     * the positive angle, so one undoes the other. Both write into result to avoid allocating.
     */
    private void rotatePointInverse(double cos, double sin, double x, double y, double[] result) {
        result[0] = cos*x+sin*y;
        result[1] = cos*y-sin*x;
    }
    
    private void rotatePoint(double cos, double sin, double x, double y, double[] result) {
        result[0] = cos*x-sin*y;
        result[1] = cos*y+sin*x;
    }    
    
    private void getRotatedBounds(double cos, double sin, Rectangle rectangle, double[] destinationPoint) {
        double minX,minY,maxX,maxY;
        double x,y;
        
        minX = Double.POSITIVE_INFINITY;
        minY = Double.POSITIVE_INFINITY;
        maxX = Double.NEGATIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;
        for (y = 0; y <= 1; y++) {
            for (x = 0; x <= 1; x++) {
                rotatePointInverse(cos,sin,rectangle.x+x*rectangle.width,rectangle.y+y*rectangle.height,destinationPoint);
                minX = Math.min(minX,destinationPoint[0]);
                minY = Math.min(minY,destinationPoint[1]);
                maxX = Math.max(maxX,destinationPoint[0]);
                maxY = Math.max(maxY,destinationPoint[1]);
            }
        }
        // Floor of the minimum and ceiling of the maximum plus 1 give a box that contains every
        // rotated corner. The rectangle is overwritten in place.
        rectangle.x = (int)Math.floor(minX);
        rectangle.y = (int)Math.floor(minY);
        rectangle.width = (int)Math.ceil(maxX)-rectangle.x+1;
        rectangle.height = (int)Math.ceil(maxY)-rectangle.y+1;
    }    
    
    /**
     * With up true, the top and left edges are darker and the bottom and right edges white; with
     * up false the colors swap. The bottom and right lines sit at x+width and y+height, one pixel
     * past the filled area.
     */
    protected void paintBox(Graphics g, Color color, int x, int y,
      int width, int height, boolean up) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(up?color.darker():Color.white);
        g.drawLine(x, y, x+width, y);
        g.drawLine(x, y+1, x, y+height);
        g.setColor(up?Color.white:color.darker());
        g.drawLine(x+1, y+height, x+width, y+height);
        g.drawLine(x+width, y+1, x+width, y+height);
    }
    
    /**
     * A single line measures stringWidth+2 by maxAscent+2. Multi-line text adds maxAscent+1 per
     * piece plus 1, so two lines at ascent 12 give 27 high. The width is the widest piece plus 2.
     */
    protected Dimension getLabelSize(String label, FontMetrics fm) {
        if (label != null && fm != null) {
            // The key sums the label and font hash codes, and later hits return the same Dimension
            // instance that was stored.
            Long labelcachekey = new Long(label.hashCode()+ fm.getFont().hashCode());
            Dimension labelSize = (Dimension) chart.textSizeCache.get(labelcachekey);
            if (labelSize == null) {
                labelSize = new Dimension(0, 0);
                if (label.indexOf(StringTable.TABLE.get(68806)) == -1) {
                    labelSize.width = fm.stringWidth(label)+2;
                    labelSize.height = fm.getMaxAscent()+2;
                } else {
                    String items[] = Chart.splitString(
                      label, StringTable.TABLE.get(68806));
                    for (int i = 0;items != null && i < items.length; i++) {
                        labelSize.height+= fm.getMaxAscent()+1;
                        if (items[i] != null) {
                            labelSize.width = Math.max(labelSize.width, fm.stringWidth(
                              items[i])+2);
                        }
                    }
                    labelSize.height += 1;
                }
                // Height is at least the font's maxAscent, even when the split yields no pieces.
                labelSize.height = Math.max(labelSize.height,
                  fm.getMaxAscent());
                if (! chart.isCacheDisabled()) chart.textSizeCache.put(labelcachekey, labelSize);
            }
            return labelSize != null ? labelSize : new Dimension(0, 0);
        } else
            return new Dimension(0, 0);
    }
    
    /**
     * 90 and 270 just swap the sides; other angles strictly between 0 and 360 use the rotated
     * box's extent rounded to nearest.
     */
    protected Dimension getAngledLabelSize(Dimension labelSize,
      int angle) {
        if (angle == 90 || angle == 270)
            return new Dimension(labelSize.height, labelSize.width);
        else {
            if (angle > 0 && angle < 360) {
                double sin = Math.sin(angle * (Math.PI / 180.0));
                double cos = Math.cos(angle * (Math.PI / 180.0));
                int width = (int)(Math.abs(labelSize.width*cos)+
                  Math.abs(labelSize.height*sin)+0.5);
                int height = (int)(Math.abs(labelSize.width*sin)+
                  Math.abs(labelSize.height*cos)+0.5);
                return new Dimension(width, height);
            }
            
            // angles outside 0..360 keep the original size
            return labelSize;
            
        }
    }
    
    //-------------------------
    // static fifo functions
    //-------------------------
    
    public static void setLabelAngleCacheSize(int count) {
        // A positive count installs an empty queue with that capacity; zero or less sets the queue
        // to null, which turns off caching in paintAngledLabel. Either way the label table is
        // emptied without flushing the images the old queue held.
        if (fifoQueue != null) {
            synchronized (fifoQueue) {
                if (count > 0) {
                    fifoQueue = new Object[count];
                    fifoCount = 0;
                    fifoHead = 0;
                    fifoTail = 0;
                    angledLabelCache.clear();
                } else {
                    fifoQueue = null;
                    fifoCount = 0;
                    angledLabelCache.clear();
                }
            }
        } else {
            if (count > 0) {
                fifoQueue = new Object[count];
                fifoCount = 0;
                fifoHead = 0;
                fifoTail = 0;
                angledLabelCache.clear();
            } else
                angledLabelCache.clear();
        }
    }
    
    /**
     * The live shared table is returned; changing it directly makes fifoCount disagree with its
     * size, and the next angled label then clears everything.
     */
    public static Hashtable getAngledLabelCache() {
        return angledLabelCache;
    }
    
    /**
     * Only two-element key/image arrays are taken, and the call does nothing when the queue is
     * full. The tail advances before storing, so with capacity 3 the slots fill in the order 1, 2,
     * 0.
     */
    public static void fifo_add(Object[] o) {
        if (o != null && o.length == 2) {
            if (fifoHead != fifoTail || fifoQueue[fifoTail] == null) {
                fifoTail++;
                if (fifoTail >= fifoQueue.length) fifoTail = 0;
                fifoQueue[fifoTail] = o;
                fifoCount++;
            }
        }
    }
    
    /**
     * Returns the oldest pair and empties its slot, or null when the queue is empty.
     */
    public static Object[] fifo_remove() {
        Object[] ret;
        
        if (fifoHead != fifoTail || fifoQueue[fifoTail] != null) {
            fifoHead++;
            if (fifoHead >= fifoQueue.length) fifoHead = 0;
            ret = (Object[]) fifoQueue[fifoHead];
            fifoQueue[fifoHead] = null;
            fifoCount--;
            return ret;
        }
        return null;
    }
    
    /**
     * Flushes every queued image, resets all indices and the count, and empties the label table
     * before requesting a garbage collection.
     */
    public static void fifo_clear() {
        synchronized (fifoQueue) {
            for (int i = 0; fifoQueue != null && i < fifoQueue.length; i++) {
                Object[] temp = (Object[]) fifoQueue[i];
                if (temp != null && temp[1] != null) ((Image) temp[1]).flush();
                fifoQueue[i] = null;
            }
            fifoCount = 0;
            fifoHead = 0;
            fifoTail = 0;
            angledLabelCache.clear();
            System.gc();
        }
    }
    
    public static Object[] getfifo_queue() {
        return fifoQueue;
    }
    
    public static int getfifo_count() {
        return fifoCount;
    }
    
    /**
     * A polynomial hash with base 37 and int wraparound; "ab" gives 37*97+98 = 3687 and the empty
     * string gives 0.
     */
    public static int hashCode(String s) {
        int n = s.length();
        char[] c = new char[n];
        int off = 0;
        int h = 0;
        s.getChars(0, n, c, 0);
        while (n-- > 0)
            h = 37*h+c[off++];
        return h;
    }
}
