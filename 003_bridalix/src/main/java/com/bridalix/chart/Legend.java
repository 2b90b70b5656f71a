package com.bridalix.chart;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * Lays legend items out in a grid of rows and columns, then paints them clipped to contentRect
 * with optional scrollbars. itemRects, rowHeights, columnWidths and the thumb rectangles are
 * filled by layout and paint and then read by indexAt and handleMouse, so hit testing reflects the
 * last paint.
 */
public class Legend extends TextRenderer {
	
	Rectangle[] itemRects; // Legend item bounds
	Rectangle bounds;     // Bounding rectangle
	Rectangle contentRect;// Scrollable content rectangle
	Rectangle vScrollRect;// Vertical scroll thumb rectangle
	Rectangle hScrollRect;// Horizontal scroll thumb rectangle
	double vScrollPos;    // Vertical scrolling position, fraction in [0,1]
	double hScrollPos;    // Horizontal scrolling position, fraction in [0,1]
	private boolean vDragging;      // Dragging the vertical scroll thumb?
	private boolean hDragging;      // Dragging the horizontal scroll thumb?
	boolean vScrollable;  // Content can be scrolled vertically?
	boolean hScrollable;  // Content can be scrolled horizontally?
	private boolean upArrowPressed;
	private boolean downArrowPressed;
	private boolean leftArrowPressed;
	private boolean rightArrowPressed; // Scroll button states
	int[] rowHeights;
	int[] columnWidths;
	int dragStart;  // Mouse coordinate at the beginning of drag operation
	
	/**
	 * Construct a new Legend object for the given host.
	 * 
	 * @param host
	 *            the chart to draw the legend on
	 */
	public Legend(ChartBase host) {
		super(host);
		this.host = host;
		bounds = new Rectangle();
		contentRect = new Rectangle();
		vScrollRect = new Rectangle();
		hScrollRect = new Rectangle();
	}
	
	/**
	 * Layout the legend. This method will not paint anything but simply adjust the internal coordinate values to
	 * match the current preferred size of the legend.
	 * 
	 * @param settings
	 *            the settings of the legend to layout
	 * @param rectangle
	 *            the rectangle that defines the paintable area in which the legend is to be placed
	 */
	public void layout(LegendSettings settings, Rectangle rectangle) {
		
		if (!settings.isDrawBorder())
			return;
		int width = getWidth();
		boolean showUndefined = host.isShowUndefined();
		int position = settings.getPosition();
		// Count defined legend items
		String[] legend = host.getLegendLabels();
		// This counting rule must match the skip test inside the loop below and the same pair in
		// paint. Otherwise rows and columns disagree with the items actually placed.
		int nrOfLegends = 0;
		for (int i = 0; i < legend.length; i++)
			if (width <= 1 && !showUndefined)
				nrOfLegends += (legend[i] == null || legend[i].equals("")) ? 0 : 1; // Count non-empty labels
			else
				nrOfLegends += (!host.isSeriesEmpty(i) || (i < legend.length && legend[i] != null && !legend[i].equals("")))
						? 1
						: 0; // Skip empty labels of empty series
		
		// Calculate number of rows and columns in the legend area
		int columns = settings.getSpacing();
		int rows = 0;
		int spill = 0; // Number of items on the bottom row that fail to span all the columns

		// A spacing of 0 means automatic: positions 0 and 1 stack every item in one column, other
		// positions put them all in one row. Math.max keeps both arrays at least one long when
		// nothing is counted.
		if (columns == 0) {
			if (position == 0 || position == 1) {
				columns = 1;
				rows = Math.max(nrOfLegends, 1);
			} else {
				columns = Math.max(nrOfLegends, 1);
				rows = 1;
			}
		} else {
			// Find out and initialize the number of rows and columns in the chart
			rows = nrOfLegends / columns;
			spill = nrOfLegends % columns;
			if (spill > 0)
				rows++;
		}
		
		FontMetrics fm = fontMetrics(lookupFont("legendFont"));
		// Find bounds and proper width for each column
		bounds.width = 0;
		bounds.height = 0;
		rowHeights = new int[rows];
		columnWidths = new int[columns];
		// When isDrawBox is set, n runs from k - 1 down to 0, so items are placed in reverse
		// order.
		for (int i = 0, j = 0, column = 0, k = Math.max(width, legend.length); i < k; i++) {
			int n = i; // Traverse from end to start if the legend box is draw from bottom to top
			if (settings.isDrawBox())
				n = k - i - 1;
			
			if (n >= legend.length || ((width <= 1 && !showUndefined) ? (legend[n] == null || legend[n].equals("")) : (host.isSeriesEmpty(n) && (legend[n] == null || legend[n].equals("")))))
				continue;
			
			// The second test ends columns at or after spill one row early, which gives the 3, 2,
			// 2 split shown above.
			if (j == rows || (j == rows - 1 && column >= spill && spill > 0)) // Start a new column?
			{
				j = 0; // Yes it is time to start a new column
				if (column >= columns - 1)
					break; // Abort if we have more legends than columns
				column++;
			}
			Dimension size = getTextSize(legend[n], fm);
			Dimension imageSize = getImageSize(settings.getLabel(n));
			// Use a default size when there is no image
			imageSize.height = imageSize.height > 0 ? imageSize.height : 6;
			imageSize.width = imageSize.width > 0 ? imageSize.width : 6;
			int cellWidth = size.width + imageSize.width + 12;
			int cellHeight = Math.max(imageSize.height + 6, size.height + 2);
			cellHeight = Math.max(cellHeight, 13);
			columnWidths[column] = Math.max(columnWidths[column], cellWidth);
			rowHeights[j] = Math.max(rowHeights[j], cellHeight);
			j++;
		}
		for (int i = 0; i < columns && i < columnWidths.length; i++)
			bounds.width += columnWidths[i];
		for (int i = 0; i < rows && i < rowHeights.length; i++)
			bounds.height += rowHeights[i];
		
		// Place the legend inside the given rectangle and at the proper position
		Dimension size = host.getSize();
		Dimension titleSize = getTextSize(host.getTitle(), fontMetrics(lookupFont("titleFont")));
		// The caller's rectangle is shrunk in place to leave room for the legend. The default
		// case, which includes position 1, is the right side. 0 is the left, 2 the top and 3 the
		// bottom.
		switch (position) {
			default :
				bounds.x = size.width - bounds.width - 1;
				// The legend is centred vertically. Example: a height of 300 and a legend of 100
				// give y = 100, which is then kept below the title or 10 px from the top.
				bounds.y = size.height / 2 - bounds.height / 2;
				rectangle.width -= (bounds.width + 5);
				// When the legend is taller than the space below it, 9 more pixels are reserved
				// for the vertical scrollbar. Positions 2 and 3 reserve 12 for the horizontal one
				// when the legend is too wide.
				if (bounds.height > size.height - bounds.y - 12) {
					bounds.x -= 9;
					rectangle.width -= 9;
				}
				if (host.isTitleOn())
					bounds.y = Math.max(bounds.y, titleSize.height + 7);
				else
					bounds.y = Math.max(bounds.y, 10);
				break;
			case 0 :
				bounds.x = 6;
				bounds.y = size.height / 2 - bounds.height / 2;
				rectangle.x += bounds.width + 10;
				rectangle.width -= bounds.width + 10;
				if (bounds.height > size.height - bounds.y - 12) {
					rectangle.x += 9;
					rectangle.width -= 9;
				}
				if (host.isTitleOn())
					bounds.y = Math.max(bounds.y, titleSize.height + 7);
				else
					bounds.y = Math.max(bounds.y, 10);
				break;
			case 2 :
				bounds.x = size.width / 2 - bounds.width / 2;
				bounds.y = 6;
				if (host.isTitleOn())
					bounds.y = (titleSize != null ? titleSize.height + 7 : 7);
				rectangle.y += bounds.height + fm.getDescent();
				rectangle.height -= bounds.height + fm.getDescent();
				if (bounds.width > size.width - bounds.x - 10) {
					rectangle.y += 12;
					rectangle.height -= 12;
				}
				bounds.x = Math.max(bounds.x, 10);
				break;
			case 3 :
				bounds.x = size.width / 2 - bounds.width / 2;
				bounds.y = size.height - bounds.height - 5;
				rectangle.height -= bounds.height + 2;
				if (bounds.width > size.width - bounds.x - 10) {
					bounds.y -= 12;
					rectangle.height -= 12;
				}
				bounds.x = Math.max(bounds.x, 10);
				break;
		}
	}	
	
	/**
	 * Checks whether the legend should be scrollable and calculates the
	 * content rectangle for the given legend settings.
	 */
	private void layoutContent(LegendSettings settings)
	{
		// bounds is the full content size and contentRect is the visible window into it. The 9 px
		// taken off either side is room for a scrollbar. Each scrollbar can make the other one
		// necessary, which is why both checks follow one another.
		contentRect = new Rectangle(bounds);
		// Check whether the legend should be scrollable
		Dimension size = host.getSize();
		Rectangle plotRect = host.getPlotBounds();
		switch (settings.getPosition()) {
			case 0 :
				contentRect.width = plotRect.x - 15;
				contentRect.x = bounds.x;
				contentRect.y = bounds.y;
				contentRect.height = size.height - bounds.y - 12;
				if (bounds.width > contentRect.width) // Make space for the
													// horizontal scrollbar
					contentRect.height = Math.min(bounds.height,
							contentRect.height - 9);
				if (bounds.height > contentRect.height) {
					contentRect.width = Math.min(bounds.width,
							contentRect.width - 9);
					contentRect.x += 9;
				}
				break;
			default :
				contentRect.x = plotRect.x + plotRect.width + 15;
				contentRect.y = bounds.y;
				contentRect.width = size.width - contentRect.x;
				contentRect.height = size.height - bounds.y - 12;
				if (bounds.width > contentRect.width) // Make space for the
													// horizontal scrollbar
					contentRect.height = Math.min(bounds.height,
							contentRect.height - 9);
				if (bounds.height > contentRect.height)
					contentRect.width = Math.min(bounds.width,
							contentRect.width - 9);
				break;
			case 2 :
				contentRect.width = size.width - bounds.x - 9;
				contentRect.height = plotRect.y - 13;
				if (host.getMargins().top != -1 && host.isTitleOn())
					contentRect.height -= getTextSize(host.getTitle(), fontMetrics(lookupFont("titleFont"))).height;
				if (bounds.height > contentRect.height)
					contentRect.width = Math.min(bounds.width,
							contentRect.width - 9);
				if (bounds.width > contentRect.width) // Make space for the
													// horizontal scrollbar
					contentRect.height = Math.min(bounds.height,
							contentRect.height - 9);
				break;
			case 3 :
				// For the bottom position, bounds.y is pushed below the plot area, so this call
				// can move the legend as well as size it.
				bounds.y = Math.max(bounds.y, plotRect.y + plotRect.height + 6);
				contentRect.y = bounds.y;
				contentRect.width = size.width - bounds.x - 9;
				contentRect.height = size.height - contentRect.y - 4;
				if (bounds.height > contentRect.height) // Make space for the vertical scrollbar
					contentRect.width = Math.min(bounds.width, contentRect.width - 9);
				if (bounds.width > contentRect.width)
					contentRect.height = Math.min(bounds.height,	contentRect.height - 9);
				break;
		}
		// These flags gate handleMouse and the scrollbar painting.
		hScrollable = bounds.width > contentRect.width;
		vScrollable = bounds.height > contentRect.height;
	}
	
	/**
	 * Paints a legend for the given host.
	 * 
	 * @param g
	 *            the graphics context to draw on
	 * @param settings
	 *            the settings for the legend
	 * @param rectangle
	 *            the size of the area to draw in
	 * @param labels
	 *            legend labels to paint, usually obtained by calling the host's method <code>getLegendLabels</code>
	 */
	protected void paint(Graphics g, LegendSettings settings,
			Rectangle rectangle, String[] labels) {
		
		if (g == null || rectangle == null || labels == null)
			return;
		
		layoutContent(settings);
		g.setClip(contentRect.x, contentRect.y,
				contentRect.width - 2, contentRect.height + 1);
		// The array is only reallocated when the label count changes. Otherwise the rectangles are
		// reused and overwritten by paintItem.
		if (itemRects == null || itemRects.length != labels.length) {
			itemRects = new Rectangle[labels.length];
			for (int i = 0; i < itemRects.length; i++)
				itemRects[i] = new Rectangle();
		}
		
		FontMetrics fm = fontMetrics(lookupFont("legendFont"));
		// Paint the legend text
		int nrOfLegends = 0;
		// Find out number of legend items
		for (int i = 0; i < labels.length; i++)
			if (getWidth() <= 1 && !host.showUndefined)
				nrOfLegends += (labels[i] == null || labels[i].equals("")) ? 0
						: 1;
			else
				nrOfLegends += (!host.isSeriesEmpty(i) || (i < labels.length && labels[i] != null && !labels[i].equals(""))) ? 1
						: 0;
					
		int columns = settings.getSpacing();
		int rows = 0;
		int spill = 0; // Number of items on the bottom row that fail to span
					// all the columns
		int position = settings.getPosition(); 
		
		if (columns == 0) {
			if (position == 0 || position == 1) {
				columns = 1;
				rows = nrOfLegends;
			} else {
				columns = nrOfLegends;
				rows = 1;
			}
		} else {
			// Find out and initialize the number of rows and columns in the chart
			rows = nrOfLegends / columns;
			spill = nrOfLegends % columns;
			if (spill > 0)
				rows++;
		}
		
		g.setFont(lookupFont("legendFont"));
		int startx = contentRect.x; 
		int x = startx;
		int y = bounds.y + 1;
		// Scroll legend horizontally?
		if (bounds.width > contentRect.width) // Scrolling necessary?
			x -= (int) (hScrollPos * (bounds.width - contentRect.width));
		// Scroll legend vertically?
		if (bounds.height > contentRect.height)
			y -= (int) (vScrollPos * (bounds.height - contentRect.height));

		for (int i = 0, j = 0, column = 0, k = Math.max(getWidth(), labels.length); i < k; i++) {
			int n = i;
			if (settings.isDrawBox()) {
				n = k - i - 1;
			}

			// Ignore undefined legends according to flags and rules
			if (n >= labels.length)
				continue;
			if (getWidth() <= 1 && !host.showUndefined) {
				if (labels[n] == null || labels[n].equals(""))
					continue;
			} else if (host.isSeriesEmpty(n) && (labels[n] == null || labels[n].equals("")))
				continue;

			// This break rule must match layout so that columnWidths and rowHeights index the same
			// cells.
			if (j == rows || (j == rows - 1 && column >= spill && spill > 0)) { // Start a new column?
				if (columnWidths != null && column < columnWidths.length)
					x += columnWidths[column];  // Advance to next horizontal position
				y = bounds.y + 1;
				// Scroll legend vertically?
				if (bounds.height > contentRect.height)
					y -= (int) (vScrollPos * (bounds.height - contentRect.height));
				j = 0;
				
				if (column >= columns - 1)
					break; // Abort if we have more legends than columns
				column++;
			}
			if (rowHeights != null) {
				paintItem(g, settings, n, x, y, rowHeights[j], labels[n],fm);
				y +=  rowHeights[j];
			}
			j++;
		}
		
		// The clip is widened to about 32767 square so the scrollbars, drawn outside contentRect,
		// are visible.
		g.setClip(0, 0, (1 << 15)-1, (1 << 15)-1);

		// Draw scrollbars
		if (!host.isScrollBarsHidden())
			paintScrollBars(g, settings);
	}
	
	/**
	 * Paints a single item inside the legend.
	 */
	protected void paintItem(Graphics g, LegendSettings settings, int index, int x, int y, 
			int rowHeight, String label, FontMetrics fm)
	{
		// h sets the colour box size when labels are shown. An image wins over a marker, and a
		// marker wins over a colour box.
		int h = fm.getAscent() - fm.getDescent(); // Line height
		int labelSize = 6;  // Label size
		if (settings.isShowLabels())
			labelSize = h;
		// Give image label preceedence over color
		String imageName = settings.getLabel(index);
		Dimension imageSize = getImageSize(imageName);
		// Use the label size when there is no image
		imageSize.height = imageSize.height > 0 ? imageSize.height
				: labelSize;
		imageSize.width = imageSize.width > 0 ? imageSize.width : labelSize;
		if (imageName != null && imageSize.height > 0
				&& imageSize.width > 0) {
			Image image = host.lookupImage(imageName);
			if (image != null)
				g.drawImage(image, x, y + 3, host);
		} else if (index < host.getSeriesCount() && host.hasMarker(index)) {
			host.markerRenderer.drawMarker(g, index, -1, x + 3, y + 6,
					host.getSeriesColor(index));
		} else {
			// Give color label preceedence to default color
			Color c = settings.getColor(index);
			Color c2;
			if (c == null) {
				c = host.getSeriesColor(index);
				if (host instanceof Chart)
					c2 = ((Chart) host).getGradientColor(index);
				else
					c2 = null;
				// With no gradient colour, some chart styles get a darker-to-brighter box.
				// Otherwise the fill is a single colour.
				if (c2 == null) {
					if ((host instanceof PieChart && ((PieChart) host).isShowSliceNames())
							|| (host instanceof BarChart && ((BarChart) host).getBarShape() == 1)
							|| (host instanceof LineChart2 && ((LineChart2) host).getMarkerSize(index) == 1)) {
						c2 = brighten(c);
						c = darken(c);
					} else
						c2 = c;
				}
			} else {
				c2 = c;
			}
			GradientPaint paint = new GradientPaint(x, y, c, x+labelSize, y+labelSize, c2, true);
			((Graphics2D) g).setPaint(paint);
			g.fillRect(x, y + (rowHeight - labelSize) / 2, labelSize,
					labelSize);
			g.setColor(Color.black);
			g.drawRect(x, y + (rowHeight - labelSize) / 2, labelSize,
					labelSize);
		}
		g.setColor(host.getForeground());
		Color altColor = settings.getAltColor(index); 
		if (altColor != null)
			g.setColor(altColor);

		int yoff = (rowHeight - h) / 2;
		Dimension size = getTextSize(label, fm);
		int yPos = y + yoff + h;
		int xPos = x + imageSize.width + 6;
		drawText(g, label, xPos, yPos, size,
				-1, 0, false);

		// These rectangles are what indexAt tests, so index must be below itemRects.length.
		itemRects[index].x = x - 3;
		itemRects[index].y = y;
		itemRects[index].width = size.width + xPos - x + 6;
		itemRects[index].height = Math.max(imageSize.height + 5, size.height + 2);
		itemRects[index].height = Math.max(itemRects[index].height,
				labelSize + 6); // Minimum cell height
		// The clip is briefly widened by 3 px so the selection outline around the item is not cut
		// off. It is then restored to exactly the clip paint set.
		if (index >= 0 && index < host.selectedLegends.length && host.selectedLegends[index]) {
			g.setClip(contentRect.x - 3, contentRect.y,
					contentRect.width + 1, contentRect.height + 3);
			g.setColor(host.getForeground());
			g.drawRect(itemRects[index].x, itemRects[index].y, itemRects[index].width,
					itemRects[index].height);
			g.setClip(contentRect.x, contentRect.y,
					contentRect.width - 2, contentRect.height + 1);
		}
	}
	
	/**
	 * Paints the horizontal and vertical scrollbars inside the legend.
	 */
	private void paintScrollBars(Graphics g, LegendSettings settings) {
		// Draw the vertical scrollbar?
		if (vScrollable && contentRect.height > 25) {
			int x, y = contentRect.y;
			x = contentRect.x + contentRect.width - 2;
			// For the left position, layoutContent shifted contentRect.x right by 9, so the bar
			// sits left of the items.
			if (settings.getPosition() == 0)
				x = contentRect.x - 13;
			
			g.setColor(host.getBackground().darker());
			g.drawLine(x + 4, y, x + 4, y + contentRect.height);
			g.setColor(host.getBackground().brighter());
			g.drawLine(x + 5, y, x + 5, y + contentRect.height);
			
			// Draw up arrow
			drawBevel(g, Color.lightGray, x, y, 8, 8,
					upArrowPressed);
			y += upArrowPressed ? 1 : 0;
			g.setColor(Color.black);
			g.drawLine(x + 4, y + 3, x + 4, y + 3);
			g.drawLine(x + 3, y + 4, x + 5, y + 4);
			g.drawLine(x + 2, y + 5, x + 6, y + 5);
			// Draw down arrow
			y = contentRect.y + contentRect.height - 8;
			drawBevel(g, Color.lightGray, x, y, 8, 8,
					downArrowPressed);
			y += downArrowPressed ? 1 : 0;
			g.setColor(Color.black);
			g.drawLine(x + 4, y + 5, x + 4, y + 5);
			g.drawLine(x + 3, y + 4, x + 5, y + 4);
			g.drawLine(x + 2, y + 3, x + 6, y + 3);
			
			int yMax = contentRect.height - 18;
			// The thumb is proportional to the visible share, with a minimum of 8. Example: window
			// 120, track 102 and content 200 give a thumb of 61.
			int height = Math.max(contentRect.height * yMax / bounds.height, 8);
			y = contentRect.y + 9 + (int) (vScrollPos * (yMax - height));
			drawBevel(g, Color.lightGray, x, y, 8, height, false);
			// The thumb bounds are stored for hit testing in handleMouse.
			vScrollRect.x = x;
			vScrollRect.y = y;
			vScrollRect.height = height;
			vScrollRect.width = 8;
		}
		
		// Draw the horizontal scrollbar?
		if (hScrollable && contentRect.width > 26) {
			int x = contentRect.x - 1, y;
			y = contentRect.y + contentRect.height + 1;
			
			g.setColor(host.getBackground().darker());
			g.drawLine(x, y + 4, x + contentRect.width - 2, y + 4);
			g.setColor(host.getBackground().brighter());
			g.drawLine(x, y + 5, x + contentRect.width - 2, y + 5);
			
			// Draw left arrow
			drawBevel(g, Color.lightGray, x, y, 8, 8,
					leftArrowPressed);
			x += leftArrowPressed ? 1 : 0;
			g.setColor(Color.black);
			g.drawLine(x + 3, y + 4, x + 3, y + 4);
			g.drawLine(x + 4, y + 3, x + 4, y + 5);
			g.drawLine(x + 5, y + 2, x + 5, y + 6);
			// Draw right arrow
			x = contentRect.x + contentRect.width - 10;
			drawBevel(g, Color.lightGray, x, y, 8, 8,
					rightArrowPressed);
			x += rightArrowPressed ? 1 : 0;
			g.setColor(Color.black);
			g.drawLine(x + 5, y + 4, x + 5, y + 4);
			g.drawLine(x + 4, y + 3, x + 4, y + 5);
			g.drawLine(x + 3, y + 2, x + 3, y + 6);
			
			int xMax = contentRect.width - 19;
			int width = Math.max(contentRect.width * xMax / bounds.width, 8);
			x = contentRect.x + 8 + (int) (hScrollPos * (xMax - width));
			drawBevel(g, Color.lightGray, x, y, width, 8, false);
			hScrollRect.x = x;
			hScrollRect.y = y;
			hScrollRect.height = 8;
			hScrollRect.width = width;
		}
	}
	
	/**
	 * Returns the index of the legend item which contains the given point. It is assumed that the given point coordinates are
	 * relative to the graphics context in which the legend was last painted.
	 * 
	 * @param point the point coordinates
	 * @param settings legend settings which were in effect when the legend was painted
	 * @return the index of the legend value that contains the given point or -1 if no value contains the point
	 */
	public int indexAt(Point point, LegendSettings settings)
	{
		// Only points inside the visible window count, so items scrolled out of view are never
		// hit.
		if (itemRects != null && settings.isDrawBorder()) {
			if (contentRect.contains(point)) {
				for (int i = 0; i < itemRects.length; i++)
					if (itemRects[i] != null && itemRects[i].contains(point))
						return i;
			}
			return -1;  // Point does not lie inside any legend item
		} else {
			return -1;  // Cannot compare to empty rects
		}
	}
	
	/**
	 * Handle mouse events sent to legend.
	 */
	public void handleMouse(AWTEvent e) {
		if (!vScrollable & !hScrollable)
			return;
		
		// e must be a MouseEvent. The arrow zones reuse the thumb's x or y span, so they depend on
		// the last paint.
		int x = ((MouseEvent) e).getX(), y = ((MouseEvent) e).getY();
		Rectangle r = vScrollRect;
		boolean inVn = x >= r.x && x <= r.x + r.width && y >= r.y && y <= r.y+r.height;
		boolean inVu = x >= r.x && x <= r.x + r.width && y >= contentRect.y && y <= contentRect.y+8;
		boolean inVd = x >= r.x && x <= r.x + r.width && y <= contentRect.y+contentRect.height && y >= contentRect.y+contentRect.height-8;
		r = hScrollRect;
		boolean inHn = y >= r.y && y <= r.y + r.height && x >= r.x && x <= r.x + r.width;
		boolean inHl = y >= r.y && y <= r.y + r.height && x >= contentRect.x && x <= contentRect.x+8;
		boolean inHr = y >= r.y && y <= r.y + r.height && x <= contentRect.x+contentRect.width && x >= contentRect.x+contentRect.width-8;
		// The hand cursor is shown while hovering over either thumb.
		if (inVn || inHn)
			host.currentCursor = handCursor;
		switch (e.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				upArrowPressed = inVu;
				downArrowPressed = inVd;
				leftArrowPressed = inHl;
				rightArrowPressed = inHr;
				if (inVn || inHn || inVu || inVd || inHl || inHr)
					host.chartPressed = false; // Not pressing on the actual chart
				if (inVn) {
					vDragging = true;
					dragStart = y;
				} else if (inHn) {
					hDragging = true;
					dragStart = x;
				} else if (inVu) { // Press on scroll up button
					// Scrolling up snaps to the next row boundary counted from the bottom.
					// Example: rows of 20, 20 and 20 in a 30 px window give a range of 30. From
					// vScrollPos 1 the offset from the end is 0, the first row sum above that is
					// 20, so vScrollPos becomes 1 - 20/30 = 0.33.
					long step = Math.round((1 - vScrollPos)
							* (bounds.height - contentRect.height));
					int h = 0;
					for (int i = rowHeights.length - 1; i >= 0; i--) {
						h += rowHeights[i];
						if (h > step) // Advance to next row break?
						{
							step = h;
							break;
						}
					}
					vScrollPos = 1 - ((double) step)
							/ (bounds.height - contentRect.height);
					vScrollPos = Math.max(vScrollPos, 0);
				} else if (inVd) {
					// Scrolling down snaps to the next row boundary from the top. Example: rows of
					// 20 with a range of 30 take vScrollPos from 0 to 20/30 = 0.67, clamped at 1.
					long step = Math.round(vScrollPos
							* (bounds.height - contentRect.height));
					int h = 0;
					for (int i = 0; i < rowHeights.length; i++) {
						h += rowHeights[i];
						if (h > step) // Advance to next row break?
						{
							step = h;
							break;
						}
					}
					vScrollPos = ((double) step)
							/ (bounds.height - contentRect.height);
					vScrollPos = Math.min(vScrollPos, 1);
				} else if (inHl) {
					// Scrolling left and right uses the same snapping as up and down, with column
					// widths.
					long step = Math.round((1 - hScrollPos)
							* (bounds.width - contentRect.width));
					int w = 0;
					for (int i = columnWidths.length - 1; i >= 0; i--) {
						w += columnWidths[i];
						if (w > step) // Advance to next column break?
						{
							step = w;
							break;
						}
					}
					hScrollPos = 1 - ((double) step)
							/ (bounds.width - contentRect.width);
					hScrollPos = Math.max(hScrollPos, 0);
				} else if (inHr) {
					long step = Math.round(hScrollPos
							* (bounds.width - contentRect.width));
					int w = 0;
					for (int i = 0; i < columnWidths.length; i++) {
						w += columnWidths[i];
						if (w > step) // Advance to next column break?
						{
							step = w;
							break;
						}
					}
					hScrollPos = ((double) step)
							/ (bounds.width - contentRect.width);
					hScrollPos = Math.min(hScrollPos, 1);
				}
				host.repaintAll = true;
				host.repaint();
				break;
			case MouseEvent.MOUSE_RELEASED:
				upArrowPressed = false;
				downArrowPressed = false;
				leftArrowPressed = false;
				rightArrowPressed = false;
				vDragging = false;
				hDragging = false;
				host.repaintAll = true;
				host.repaint();
				break;
			case MouseEvent.MOUSE_DRAGGED:
				if (vDragging) {
					host.currentCursor = handCursor;
					int yMax = contentRect.height - 18;
					int height = Math.max(contentRect.height * yMax / bounds.height, 8);
					// The pixel movement is converted to a fraction of the free track. Example: 10
					// px on a track with 41 px to spare adds 0.24. dragStart is reset on every
					// event so each delta is incremental, and the result is clamped to [0,1].
					double delta = (y - dragStart) / (double) (yMax - height);
					vScrollPos = Math.min(Math.max(vScrollPos + delta, 0), 1);
					dragStart = y;
				} else if (hDragging) {
					host.currentCursor = handCursor;
					int xMax = contentRect.width - 18;
					int width = Math.max(contentRect.width * xMax / bounds.width, 8);
					double delta = (x - dragStart) / (double) (xMax - width);
					hScrollPos = Math.min(Math.max(hScrollPos + delta, 0), 1);
					dragStart = x;
				}
				host.repaintAll = true;
				host.repaint();
				break;
		}
	}
}
