package com.bridalix.chart;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Utility class for drawing text and managing image cache for rotated text
 * labels.
 * It also stores a set of common cursors.
 *
 */
public class TextRenderer implements Serializable {

    public static Cursor northResizeCursor;
    public static Cursor eastResizeCursor;
    public static Cursor eastResizeCursor2;
    public static Cursor northResizeCursor2;
    public static Cursor handCursor;
    public static Cursor defaultCursor;

    protected static final int imageSizeLimit = 350;
    private Image textBuffer;
    private Image probeImage;
    static Hashtable imageCache = new Hashtable();
    private static Object cacheRing[] = new Object[900]; // array objects: (Long, Image)
    private static int cacheCount;
    private static int cacheReadIndex;
    private static int cacheWriteIndex;
    boolean java2Available;

    protected ChartBase host;

    public TextRenderer(){};

    public TextRenderer(ChartBase host) {
        this.host = host;
        // These cursors are static, so every new instance replaces them for all instances.
        northResizeCursor = new Cursor(Cursor.N_RESIZE_CURSOR);
        eastResizeCursor = new Cursor(Cursor.E_RESIZE_CURSOR);
        handCursor = new Cursor(Cursor.HAND_CURSOR);
        defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        northResizeCursor2 = new Cursor(Cursor.N_RESIZE_CURSOR);
        eastResizeCursor2 = new Cursor(Cursor.E_RESIZE_CURSOR);
        // Any version string not starting with "1.1" counts as Java 2 or later.
        java2Available = !System.getProperty("java.version").startsWith("1.1");
    }

    protected int getWidth() { return host.getChartWidth(); }
    protected int getHeight() { return host.getChartHeight(); }
    protected String translate(String str) { return host.translate(str); }
    protected int getIntValue(String key) { return host.getIntValue(key); }
    protected Font lookupFont(String fontName) { return host.lookupFont(fontName); }
    protected FontMetrics fontMetrics(Font font) { return host.getFontMetrics(font); }


    /**
     *  Returns a Dimension containing the size of the given image.
     *  If null image or image is not found, returns a Dimension with
     *  width and height both set to 0.
     *  @param imageName name of the image resolved by the host chart
     *  @return Dimension containing the image size
     */
    protected Dimension getImageSize(String imageName) {
        Dimension d = new Dimension(0,0);
        if (imageName != null) {
            Image img = host.getImage(imageName);
            if (img != null) {
                // The image size comes from the host acting as image observer; AWT reports -1
                // while a size is not yet known.
                d.width = img.getWidth(host);
                d.height = img.getHeight(host);
            }
        }
        return d;
    }

    
    protected static Color darken(Color c) {
        if (c == null)
            return null;
        // Each RGB channel is scaled by 0.7, for example 200 becomes 140. Alpha is kept.
        return new Color(
            (int)(c.getRed()*0.7),
            (int)(c.getGreen()*0.7),
            (int)(c.getBlue()*0.7), c.getAlpha()
        );
    }

    
    protected static Color brighten(Color c) {
        if (c == null) // prevent NPE
            return null;
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();
        int alpha = c.getAlpha();
        // Dividing by 0.7 reverses darken (140 becomes 200), capped at 255. A zero channel becomes
        // 64 so that black can still be brightened.
        if (r == 0) r = 64; else r = Math.min((int)(r/0.7), 255);
        if (g == 0) g = 64; else g = Math.min((int)(g/0.7), 255);
        if (b == 0) b = 64; else b = Math.min((int)(b/0.7), 255);
        return new Color(r, g, b, alpha);
    }

    
    /**
     * Clears the specified area.
     * Draws a transparent rectangle of the given size.
     * In Java 1.1 environment does nothing.
     */
    protected void clearArea(Graphics g, Dimension size) {
        if (java2Available) {
            Rectangle r = new Rectangle(0, 0, size.width, size.height);
            // Fills the area with a clear composite through reflection
            try {
                // Graphics2D and AlphaComposite are reached through reflection so that this class
                // has no direct reference to them and can still load on 1.1. The Clear composite
                // makes the fill write transparent pixels, and the old composite is set back
                // afterwards.
                Class cls = Class.forName("java.awt.Graphics2D");
                Method getComposite = cls.getMethod("getComposite", (Class[])null);
                Object oldComp = getComposite.invoke(g, (Object[])null);
                cls = Class.forName("java.awt.AlphaComposite");
                Field f = cls.getField("Clear");
                Object newComp = f.get(null);
                cls = Class.forName("java.awt.Graphics2D");
                Method setComposite = cls.getMethod("setComposite", new Class[] {Class.forName("java.awt.Composite")});
                setComposite.invoke(g, new Object[] {newComp});
                cls = Class.forName("java.awt.Graphics2D");
                Method fill = cls.getMethod("fill", new Class[] {Class.forName("java.awt.Shape")});
                fill.invoke(g, new Object[] {r});
                setComposite.invoke(g, new Object[] {oldComp});
            } catch (ClassNotFoundException cnfe) {
            } catch (NoSuchFieldException nsfe) {
            } catch (InvocationTargetException ite) {
            } catch (IllegalAccessException iae) {
            } catch (NoSuchMethodException nsme) { }
        }
    }

    
    /**
     * Draws given lines of text at given angle.
     * @param g graphics context to paint to.
     * @param text the text to be painted. Line breaks are read from \n chars.
     * @param x the x coordinate of the lower-left corner of the text in this graphics context.
     * @param y the y coordinate of the lower-left corner of the text in this graphics context.
     * @param area bounding rectangle
     * @param alignment alignment type: -1 left, 0 center, 1 right
     * @param angle rotation angle of text
     * @param underline true if underlined
     */
    protected void drawText(Graphics g, String text, int x, int y, Dimension area,
            int alignment, int angle, boolean underline) {
        FontMetrics fm = g.getFontMetrics();
        if (text != null && angle == 0) {
            String[] lines = Chart.splitString(text, "\n");
            for (int i = 0; lines != null && i < lines.length; i++) {
                if (lines[i] != null && !lines[i].equals("") && !lines[i].equals("\n")) {
                    int xx = x;
                    int yy = y;
                    if (alignment != -1) {
                        if (alignment == 1)
                            xx = x+area.width - fm.stringWidth(lines[i]);
                        else if (alignment == 0)
                            xx = x+area.width/2 - fm.stringWidth(lines[i])/2;
                    }
                    g.drawString(lines[i], xx, yy);
                    if (underline)
                        g.drawLine(xx, yy+1, xx+fm.stringWidth(lines[i])-2, yy+1);
                } // endif lines[i] not empty
                // Empty lines still advance y, so blank lines keep their space.
                y += fm.getMaxAscent()+1;
            }
        } else if (text != null && area.width != 0 && area.height != 0) { // use image buffer for rotated text
            drawCachedText(g, text, x, y, area, alignment, angle, underline);
        }
    }

    
    void drawCachedText(Graphics g, String text, int x, int y, Dimension area, int alignment, int angle, boolean underline) {

        // Check obsolete cache clearing
        if (cacheCount != imageCache.size()) clearCache();

        // initialize offscreen image and buffer
        FontMetrics fm = g.getFontMetrics();
        Image cacheImage = null;

        // The cache is only used while it is enabled
        Long key = null;
        if (cacheRing != null && !host.isCacheDisabled()) {
            // The key combines the text hash, angle, font hash and color hash; a cached image is
            // only reused when this sum matches.
            key = new Long(hashString(text)+angle+g.getFont().hashCode()+g.getColor().hashCode());
            cacheImage = (Image)imageCache.get(key);
        }

        if (cacheImage == null) { // was not found from cache
            boolean java1 = System.getProperty("java.version").startsWith("1.1");
            if (java1) {
                // Java 1.1: draw into an offscreen buffer, make the background
                // transparent and rotate the pixels by hand
                if (textBuffer == null ||
                    area.width > textBuffer.getWidth(host) ||
                    area.height > textBuffer.getHeight(host)
                ) {
                    if (textBuffer != null) {
                        textBuffer.flush();
                        textBuffer = null;
                        System.gc();
                    }
                    try {
                        textBuffer = host.createImage(area.width, area.height);
                    } catch (Throwable t) {
                        // try to release memory
                        clearCache();
                        try {
                            textBuffer = host.createImage(area.width, area.height);
                        } catch (Throwable t1) {
                            // Fail safe.
                            try {
                                textBuffer = host.createFallbackImage(area.width, area.height);
                            } catch (Throwable t2) { }
                        }
                    }
                }
                if (textBuffer != null) {
                    Color fg = g.getColor();
                    Color[] bgFg = new Color[] {null, fg};
                    int colors[] = new int[2]; // This array is used by grabPixels later

                    // Background is white unless the foreground is white. colors receives the two
                    // pixel values as the image actually stores them, which is what the
                    // transparency pass compares against.
                    probeBackground(bgFg, colors);
                    Color bg = bgFg[0];

                    Graphics textBufferGraphics = textBuffer.getGraphics();
                    textBufferGraphics.setColor(bg);
                    textBufferGraphics.fillRect(0, 0, area.width, area.height);

                    textBufferGraphics.setColor(fg); // Paint with the current color
                    textBufferGraphics.setFont(g.getFont());
                    drawText(textBufferGraphics, text, 0,
                             fm.getMaxAscent()-fm.getDescent()+2, area,
                             host.getTextAlignment(), 0, underline);
                    textBufferGraphics.dispose();
                    int pixels[] = new int[area.width*area.height];
                    PixelGrabber pg = new PixelGrabber(textBuffer, 0, 0, area.width, area.height, pixels, 0, area.width);
                    pg.startGrabbing();
                    pg.getPixels();

                    for (int pI = 0; pI < pixels.length; pI++) {
                        if (pixels[pI] == colors[0]) {
                            // Pixels equal to the grabbed background keep their RGB but get alpha
                            // 0, which makes them transparent.
                            pixels[pI] = colors[0] & 0x00FFFFFF; // Clear bg to be transparent
                        }
                    }

                    Dimension newSize = new Dimension(area.width, area.height);
                    int rotBuf[] = rotatePixels(pixels, angle, newSize, colors[0]);
                    try {
                        cacheImage = host.createImage(new MemoryImageSource(newSize.width, newSize.height, rotBuf, 0, newSize.width));
                    } catch (Throwable t) { } // skip drawing
                }
            } else {
                // Java 2: draw the text rotated into a transparent image
                if (angle == 90) area.width += 2;
                // The image is sized to hold the rotated text. The text is drawn centred in it at
                // (x1, y1), and the transform rotates it about the image centre.
                Dimension imageSize = getRotatedSize(area, angle);
                double rad = angle / 180.0 * Math.PI;
                double centerX = imageSize.width / 2.0;
                double centerY = imageSize.height / 2.0;

                int y1 = (imageSize.height - area.height)/2;
                int x1 = (imageSize.width - area.width)/2;

                cacheImage = new BufferedImage(imageSize.width, imageSize.height, BufferedImage.TYPE_INT_ARGB);
                AffineTransform transform = new AffineTransform();
                transform.setToRotation(rad, centerX, centerY);

                Graphics2D ig = (Graphics2D)cacheImage.getGraphics();
                ig.setTransform(transform);
                if (host.isAntialiasingEnabled()) {
                    ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                }
                ig.setColor(g.getColor());
                ig.setFont(g.getFont());
                drawText(ig, text, x1, y1+fm.getAscent()-fm.getDescent()+2, area, -1, 0, underline);
            }

            if (cacheRing != null && !host.isCacheDisabled() && key != null && cacheImage != null) {
                synchronized (cacheRing) {
                    // When the ring is full, the oldest entry is evicted from both the ring and
                    // the table, and its image is flushed before the new one is added.
                    if (cacheCount >= cacheRing.length) {
                        Object[] obj = removeFromCache();
                        if (obj != null) {
                            imageCache.remove(obj[0]);
                            ((Image)obj[1]).flush();
                        }
                    }
                    imageCache.put(key, cacheImage);
                    addToCache(new Object[]{key, cacheImage});
                }
            }
        }
        // 180-degree text is shifted up by the ascent less 2.
        if (angle == 180) y -= fm.getAscent()-2;
        if (cacheImage != null) g.drawImage(cacheImage, x, y, null);
    }

    private void probeBackground(Color colors[], int colorsDst[]) {
        colors[0] = Color.white;
        if (colors[0].equals(colors[1])) { // fg color is white
            colors[0] = Color.black; // then use black as bg color
        }

        // draw two pixels onto the probe image
        if (probeImage == null) {
            try {
                probeImage = host.createImage(2, 1);
            } catch (Throwable t) {
                probeImage = host.createFallbackImage(2, 1);
            }
        }
        if (probeImage != null) {
            Graphics textBufferGraphics = probeImage.getGraphics();
            textBufferGraphics.setColor(colors[0]);
            textBufferGraphics.drawLine(0, 0, 0, 0);
            textBufferGraphics.setColor(colors[1]);
            textBufferGraphics.drawLine(1, 0, 1, 0);
            // grab the two pixels, pixels[0] is the background color we wanted to know
            PixelGrabber pg = new PixelGrabber(probeImage, 0, 0, 2, 1, colorsDst, 0, 2);
            pg.startGrabbing();
            pg.getPixels();
            // If background and foreground read back as the same stored value, the text could not
            // be told apart, so a different background color is used.
            if (colorsDst[0] == colorsDst[1]) // avoid bg==fg
                colors[0] = new Color(0x7FFFFF);
            textBufferGraphics.dispose();
        }
    }


    private int[] rotatePixels(int pixels[], int angle,
                               Dimension area, int bgColor) {
        if (angle % 360 == 0)
            return pixels;

        if (angle % 360 == 90) {
            int pixels2[] = new int[pixels.length];
            for (int y = 0; y < area.height; y++) {
                for (int x = 0; x < area.width; x++) {
                    // Output row x, column y takes source row (h-1-y), column x, so the output
                    // width is the source height. For example, with a 3x2 source, output pixel 0
                    // comes from source index 3.
                    pixels2[x*area.height+y] = pixels[area.width*area.height-area.width-y*area.width+x];
                }
            }
            // width and height are swapped in place so that newSize describes the rotated buffer.
            int tmp = area.width;
            area.width = area.height;
            area.height = tmp;
            return pixels2;
        }
        if (angle % 360 == 180) {
            int pixels2[] = new int[pixels.length];
            for (int y = 0; y < area.width; y++) {
                for (int x = 0; x < area.height; x++) {
                    // For 180 degrees the source is read from the opposite corner; the size is
                    // unchanged.
                    pixels2[y+x*area.width] = pixels[(area.height-x-1)*area.width + (area.width-y-1)];
                }
            }
            return pixels2;
        }
        if (angle % 360 == 270) {
            int pixels2[] = new int[pixels.length];
            for (int y = 0; y < area.height; y++) {
                for (int x = 0; x < area.width; x++) {
                    // Output row x, column y takes source row y, column (w-1-x).
                    pixels2[x*area.height+y] = pixels[y*area.width+(area.width-x)-1];
                }
            }
            int tmp = area.width;
            area.width = area.height;
            area.height = tmp;
            return pixels2;
        }

        // The angle is negated so that the non-right-angle case turns the same way as the fixed
        // cases above.
        int angleDegrees = -angle;
        double sin = Math.sin(angleDegrees * (Math.PI / 180.0));
        double cos = Math.cos(angleDegrees * (Math.PI / 180.0));
        double outCoordinates[] = new double[2];
        Rectangle inArea = new Rectangle(area);
        // inArea becomes the bounding box of the rotated source and may have a negative origin;
        // the shift below moves that origin to 0,0.
        computeRotatedBounds(cos, sin, inArea, outCoordinates);

        int shiftX = -inArea.x;
        int shiftY = -inArea.y;

        int rotatedPixels[] = new int[inArea.width*inArea.height];
        int rowPixels[] = new int[inArea.width];

        for (int rotY = 0; rotY < inArea.height; rotY++) {
            rotatePoint(cos,sin, 0-shiftX, rotY-shiftY, outCoordinates);
            double srcXStart = outCoordinates[0]; // that is the originX aka starting X
            double srcYStart = outCoordinates[1]; // that is the starting Y

            // Only the start and end of each output row are mapped back to the source. The points
            // between are reached by equal steps dx, dy and rounded to the nearest source pixel.
            rotatePoint(cos,sin, inArea.width-shiftX, rotY-shiftY, outCoordinates);
            double srcXEnd = outCoordinates[0];
            double srcYEnd = outCoordinates[1];

            double dx = (srcXEnd - srcXStart)/inArea.width;
            double dy = (srcYEnd - srcYStart)/inArea.width;

            for (int rotX = 0; rotX < inArea.width; rotX++) {
                int srcX = (int)(Math.round(srcXStart));
                int srcY = (int)(Math.round(srcYStart));
                boolean inBounds = srcX >= 0 && srcY >= 0 && srcX < area.width && srcY < area.height;
                if (inBounds)
                    rowPixels[rotX] = pixels[srcX + srcY*area.width];
                else
                    rowPixels[rotX] = bgColor & 0x00FFFFFF;
                srcXStart+= dx;
                srcYStart+= dy;
            }
            System.arraycopy(rowPixels, 0, rotatedPixels, rotY*inArea.width, rowPixels.length);
        }
        // area is overwritten with the output size, which is larger than the input for angles that
        // are not right angles.
        area.width = inArea.width;
        area.height = inArea.height;
        return rotatedPixels;
    }


    // rotates (x, y) by the negative of the angle given by cos and sin
    private void inverseRotate(double cos, double sin, double x, double y, double outPoint[]) {
        outPoint[0] = (cos*x+sin*y);
        outPoint[1] = (cos*y-sin*x);
    }

    // rotates (x, y) by the angle given by cos and sin
    private void rotatePoint(double cos, double sin, double x, double y, double outPoint[]) {
        outPoint[0] = (cos*x-sin*y);
        outPoint[1] = (cos*y+sin*x);
    }

    private void computeRotatedBounds(double cos, double sin, Rectangle inArea, double tmp[]) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (int j = 0; j <= 1; j++) {
            for (int i = 0; i <= 1; i++) {
                inverseRotate(cos,sin, inArea.x+i*inArea.width, inArea.y+j*inArea.height, tmp);
                minX = Math.min(minX, tmp[0]);
                minY = Math.min(minY, tmp[1]);
                maxX = Math.max(maxX, tmp[0]);
                maxY = Math.max(maxY, tmp[1]);
            }
        }
        // All four corners are rotated and the box is rounded outward, plus 1. For example, a 10x4
        // rect at 0,0 at -45 degrees gives x -2.83..7.07 and y 0..9.90, so x=-3, y=0, width 12,
        // height 11.
        inArea.x = (int)Math.floor(minX);
        inArea.y = (int)Math.floor(minY);
        inArea.width = (int)Math.ceil(maxX)-inArea.x + 1;
        inArea.height = (int)Math.ceil(maxY)-inArea.y + 1;
    }


    /**
     * Draws a filled rectangle with a bevel.
     * The bevel uses white and the darker shade of the given color;
     * <tt>up</tt> swaps the two.
     * @param borderColor fill color, also used for the dark bevel edges.
     */
    protected void drawBevel(Graphics g, Color borderColor, int x, int y,
            int width, int height, boolean up)
    {
        g.setColor(borderColor);
        g.fillRect(x, y, width, height);

        // top and left edges
        g.setColor(up ? borderColor.darker() : Color.white);
        g.drawLine(x, y, x+width, y);
        g.drawLine(x, y+1, x, y+height);
        // bottom and right edges
        g.setColor(up ? Color.white : borderColor.darker());
        // The edge lines are drawn at x+width and y+height, one pixel past the filled rectangle.
        g.drawLine(x+1, y+height, x+width, y+height);
        g.drawLine(x+width, y+1, x+width, y+height);
    }

    protected Dimension getTextSize(String str, FontMetrics fm) {
        if (str == null || str.equals("") || fm == null)
            return new Dimension(0,0);
        Long key = new Long(str.hashCode() + fm.getFont().hashCode());
        Dimension size = (Dimension)host.textSizeCache.get(key);
        if (size == null) {
            size = new Dimension(0,0);
            if (str.indexOf("\n") == -1) {
                size.width = fm.stringWidth(str)+2;
                size.height = fm.getMaxAscent()+2;
            } else {
                String[] lines = Chart.splitString(str, "\n");
                for (int i = 0; lines != null && i < lines.length; i++) {
                    // Every line, empty ones included, adds maxAscent+1 to the height, plus 1 at
                    // the end. With maxAscent 10 and three lines the height is 34.
                    size.height += fm.getMaxAscent()+1;
                    if (lines[i] != null && !lines[i].equals("")) {
                        size.width = Math.max(size.width, fm.stringWidth(lines[i])+2);
                    }
                }
                size.height++;
            }
            // The height is at least the maximum ascent.
            size.height = Math.max(size.height, fm.getMaxAscent());

            // The stored Dimension is the same object that is returned, so a caller that modifies
            // it changes the cached value.
            if (!host.isCacheDisabled()) host.textSizeCache.put(key, size);
        }
        return size != null ? size : new Dimension(0,0);
    }

    
    protected Dimension getRotatedSize(Dimension area, int angle) {
        // 90 and 270 just swap the sides. Angles from 1 to 359 give the rounded bounding box:
        // 100x20 at 45 degrees gives 85x85. Any other angle returns the same Dimension object, not
        // a copy.
        if (angle == 90 || angle == 270)
            return new Dimension(area.height, area.width);
        else if (angle > 0 && angle < 360) {
            double rad = angle*(Math.PI/180.0);
            double sin = Math.sin(rad);
            double cos = Math.cos(rad);
            int w = (int)(Math.abs(cos*area.width) + Math.abs(sin*area.height)+0.5);
            int h = (int)(Math.abs(sin*area.width) + Math.abs(cos*area.height)+0.5);
            return new Dimension(w, h);
        } else {
            return area;
        }
    }

    /**
     * Set the size of the image cache used for rotated text labels.
     * If the given size is 0 then the feature is disabled and cache is
     * cleared immediately.
     * @param size the new cache size
     */
    public static void setCacheSize(int size) {
        if (cacheRing != null) {
            synchronized (cacheRing) {
                if (size > 0) {
                    // A positive size replaces the ring with an empty one and clears the table.
                    // Zero or less sets the ring to null, which stops drawCachedText from caching.
                    cacheRing = new Object[size];
                    cacheCount = 0;
                    cacheReadIndex = cacheWriteIndex = 0;
                    imageCache.clear();
                } else {
                    cacheRing = null;
                    imageCache.clear();
                }
            }
        } else {
            if (size > 0) {
                cacheRing = new Object[size];
                cacheCount = 0;
                cacheReadIndex = cacheWriteIndex = 0;
                imageCache.clear();
            } else {
                imageCache.clear();
            }
        }
    }

    
    /**
     * Returns a modifiable reference to the image cache
     * @return a handle to cache
     */
    public static Hashtable getImageCache() { return imageCache; }

    // Cache operators
    public static void addToCache(Object obj[]) {
        // Full means the read and write indexes meet and the slot at the write index is occupied;
        // empty means they meet on a null slot. With length 3, three adds move the write index 1,
        // 2, 0, and at that point it again equals the read index 0 with slot 0 occupied.
        if (obj == null || obj.length != 2 || cacheReadIndex == cacheWriteIndex && cacheRing[cacheWriteIndex] != null) // full
            return;
        // The index is advanced before storing, so the first entry lands in slot 1, not slot 0.
        cacheWriteIndex++;
        if (cacheWriteIndex >= cacheRing.length)
            cacheWriteIndex = 0;
        cacheRing[cacheWriteIndex] = obj;
        cacheCount++;
    }
    
    public static Object[] removeFromCache() {
        if (cacheReadIndex == cacheWriteIndex && cacheRing[cacheWriteIndex] == null) // empty
            return null;
        // Reading also advances first, so entries come out oldest first, matching the order
        // addToCache wrote them.
        cacheReadIndex++;
        if (cacheReadIndex >= cacheRing.length)
            cacheReadIndex = 0;
        Object ret[] = (Object[])cacheRing[cacheReadIndex];
        cacheRing[cacheReadIndex] = null; // nullify to allow cleanup
        cacheCount--;
        return ret;        
    }
    
    public static void clearCache() {
        if (cacheRing == null) { // cache disabled
            cacheCount = 0;
            imageCache.clear();
            return;
        }
        synchronized (cacheRing) { // Avoid ConcurrentModificationException
            for (int i = 0; cacheRing != null && i < cacheRing.length;i++) {
                Object obj[] = (Object[])cacheRing[i];
                if (obj != null && obj[1] != null)
                    ((Image)obj[1]).flush();
                cacheRing[i] = null;
            }
            cacheCount = 0;
            cacheReadIndex = cacheWriteIndex = 0;
            imageCache.clear();
            System.gc(); // clean all images
        }
    }
    
    /**
     * This returns the live ring array, not a copy.
     */
    public static Object[] getCacheArray() { return cacheRing; }
    public static int getCacheCount() { return cacheCount; }
        
    /**
     * Calculates a hash code from a string
     * @param str input
     * @return hash value
     */
    public static int hashString(String str) {
        int h = 0;
        int bptr = 0;             // offset of first element
        int len = str.length();   // length of char[]
        int nbytes = len;
        char chars[] = new char[len];
        str.getChars(0,len,chars,0);
        while (nbytes-- > 0) {
            // Int overflow wraps silently. "ab" gives 97*37+98 = 3687, an empty string gives 0,
            // and null throws NullPointerException.
            h = (h*37) + chars[bptr++];
        }
        return h;
    }


}
