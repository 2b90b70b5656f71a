/*
 * Draws the series of a spline chart as smooth cubic Bézier segments through pixel positions held
 * in the inherited positions array, with an optional pseudo-3D depth given by offset.
 * drawAllSeries walks the series by z-order and calls drawSeries for each one. drawSeries builds
 * each segment with makeBezier from the neighbouring points, then either strokes it or, in 3D,
 * fills it together with a depth-shifted copy to form a ribbon; it also fills stacked bands and
 * paints markers. fillBand fills the area between two series by chaining makeSegmentCurve segments
 * of one series forwards and of the other backwards. Both fillBand and drawSeries read positions
 * and offset as already computed, and set the clip to a very large rectangle once they have drawn.
 */
package com.bridalix.chart.plot;

import com.bridalix.chart.BarChart2;
import com.bridalix.chart.DataPoint;
import com.bridalix.chart.SplineChart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;

public class SplineRenderer extends BarChart2 {

	double[][] coords;
	
	/**
	 * Holds the chart with its SplineChart type so spline-specific queries such as depth ratio,
	 * band colour, gradient colour and gap connection can be made.
	 */
	SplineChart plot;
	
	public SplineRenderer(SplineChart plot) {
		super(plot);
		this.plot=plot;
	}
	
	@Override
	protected void fillBand(Graphics2D g, int series, int series2, int series3,
			Rectangle bounds, Rectangle ar, Color color, boolean stacked) {
		// Series indices outside positions are rejected before any indexing, and nothing is drawn
		// for them.
		if (series2<0 || series2>=positions.length || series3<0 || series3>=positions.length) return;
		int count=getSeriesCount();
		// pc is limited by the sample count and by both series' position arrays, so index pc-1 is
		// valid in both series.
		int pc=Math.min(getSampleCount(), Math.min(positions[series2].length, positions[series3].length));
		DataPoint[] dp1=plot.getSeriesPoints(series2);
		DataPoint[] dp2=plot.getSeriesPoints(series3);
		if (dp1==null || dp1.length==0 || dp2==null || dp2.length==0) return;
		// In 3D mode the clip is a hexagon covering the data rectangle plus its copy shifted back
		// by the offset, so depth faces drawn up and to the left are kept; otherwise the clip is
		// the data rectangle, one pixel narrower on the left.
		if (offsetEnabled) {
			Polygon p=new Polygon();
			p.addPoint(bounds.x-offset.x, bounds.y-offset.y);
			p.addPoint(bounds.x, bounds.y);
			p.addPoint(bounds.x+bounds.width, bounds.y);
			p.addPoint(bounds.x+bounds.width, bounds.y+bounds.height);
			p.addPoint(bounds.x+bounds.width-offset.x, bounds.y+bounds.height-offset.y);
			p.addPoint(bounds.x-offset.x, bounds.y+bounds.height-offset.y);
			g.setClip(p);
		}
		else g.setClip(bounds.x+1, bounds.y, bounds.width-1, bounds.height+1);
		Rectangle plotBounds = plot.getPlotBounds(bounds);
		// Both gradients run horizontally across the plot bounds, from the series colour to the
		// band colour; gradient2 is the darkened pair used for depth faces.
		GradientPaint gradient=new GradientPaint(plotBounds.x, 0, color, plotBounds.x+plotBounds.width, 0, plot.getBandColor(series));
		GradientPaint gradient2=new GradientPaint(plotBounds.x, 0, darken(color), plotBounds.x+plotBounds.width, 0, darken(plot.getBandColor(series)));
		int offx=offset.x;
		int offy=offset.y;
		int offx2=offset.x;
		int offy2=offset.y;
		// With orientation 0 the depth is shared among the series, e.g. offset (20,10) with 4
		// series gives a per-series step of (5,3), because 2.5 rounds to 3.
		if (plot.getOrientation()==0) {
			offx=(int)(Math.round(offset.x/(double)count));
			offy=(int)(Math.round(offset.y/(double)count));
			offx2=(int)(Math.round(offset.x/(double)count));
			offy2=(int)(Math.round(offset.y/(double)count));
		}
		// Each edge of the band takes the depth of its own series, scaled by that series' depth
		// ratio.
		int offx1s=(int)(offx*plot.getDepthRatio(series2));
		int offy1s=(int)(offy*plot.getDepthRatio(series2));
		int offx2s=(int)(offx2*plot.getDepthRatio(series3));
		int offy2s=(int)(offy2*plot.getDepthRatio(series3));
		GeneralPath bandPath=new GeneralPath(GeneralPath.WIND_NON_ZERO);
		// noffs moves the end face left by the full offset in 3D mode, matching the -offset.x that
		// makeSegmentCurve applies to the curves.
		int noffs=(offsetEnabled?offset.x:0);
		g.setPaint(gradient2);
		// The first series is walked left to right; a segment whose start point has no value is
		// skipped, and the next appended segment connects across the gap.
		for (int i=0;i<pc-1;i++) {
			if (dp1[i]==null || !dp1[i].hasValue()) continue; 
			CubicCurve2D.Double spline=makeSegmentCurve(dp1, series2, i, i+1);
			// For an unfilled series in 3D, the segment followed by its reversed, depth-shifted
			// copy forms a closed ribbon, which is filled as the top face of that edge.
			if (offsetEnabled && !plot.isFilled(series2)) {
				GeneralPath p=new GeneralPath();
				p.append(spline, true);
				p.append(offsetCurve(reverseCurve(spline), series2), true);
				g.setPaint(gradient2);
				g.fill(p);
			}				
			bandPath.append(spline, true);
		}
		// The second series is walked right to left with reversed curves, so the outline returns
		// to the left end and bandPath encloses the region between the two series.
		for (int i=pc-2;i>=0;i--) {
			if (dp2[i]==null || !dp2[i].hasValue()) continue;
			CubicCurve2D.Double spline=reverseCurve(makeSegmentCurve(dp2, series3, i, i+1));
			if (offsetEnabled && !plot.isFilled(series3)) {
				GeneralPath p=new GeneralPath();
				p.append(spline, true);
				p.append(offsetCurve(reverseCurve(spline), series3), true);
				g.setPaint(gradient2);
				g.fill(p);
			}			
			bandPath.append(spline, true);
		}
		// The band is filled after the ribbons, so it is painted over them.
		g.setPaint(gradient);
		g.fill(bandPath);
		// In 3D the right end is closed by a darkened quadrilateral joining the last point of each
		// series to its depth-shifted copy.
		if (offsetEnabled) {
			int x1=adjustX(positions[series2][pc-1][0], series2)-noffs;
			int y1=adjustY(positions[series2][pc-1][1], series2);
			int x2=adjustX(positions[series3][pc-1][0], series3)-noffs;
			int y2=adjustY(positions[series3][pc-1][1], series3);
			Polygon p=new Polygon();
			p.addPoint(x1, y1);
			p.addPoint(x1+offx1s, y1+offy1s);
			p.addPoint(x2+offx2s, y2+offy2s);
			p.addPoint(x2, y2);
			g.setColor(darken(color));
			g.fillPolygon(p);
		}
		g.setClip(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);
	}	
	
	/**
	 * Builds the Bézier for segment start..end of a series. The points at start-1 and end+1 act as
	 * tangent guides when they exist and have values; otherwise the segment's own endpoints are
	 * used.
	 */
	private CubicCurve2D.Double makeSegmentCurve(DataPoint[] dp, int series, int start, int end)  {
		int offx=0;
		int offy=0;
		// In 3D the curve is centred in the series' depth slice and moved left by offset.x. For
		// example, offset (20,10), one series and depth ratio 0.5 give
		// offx=(int)(0.5*20*0.5)-20=-15 and offy=(int)(0.5*10*0.5)=2.
		if (offsetEnabled) {
			int count=plot.getSeriesCount();
			double offx1=offset.x;
			double offy1=offset.y;
			if (plot.getOrientation()==0 && !plot.isStackedArea()) {
				offx1=offx1/(double)count;
				offy1=offy1/(double)count;
			}
			double ar=plot.getDepthRatio(series);
			offx=(int)((1.0-ar)*(offx1)*0.5)-offset.x;
			offy=(int)((1.0-ar)*(offy1)*0.5);
		}
		int pc=plot.getSampleCount();
		int x1=positions[series][start][0]+offx;
		int y1=positions[series][start][1]+offy;
		// This fallback end point is used only when end lies beyond the series' position array.
		int x2=x1+offx;
		int y2=y1+offy;
		if (series<positions.length && end<positions[series].length) {
			x2=positions[series][end][0]+offx;
			y2=positions[series][end][1]+offy;
		}
		// The previous neighbour is used only when start>0; the next one only when
		// start<sampleCount-2 and dp[end+1] has a value.
		return makeBezier(
				start>0 && dp[start-1]!=null && dp[start-1].hasValue()?positions[series][start-1][0]+offx:x1, 
				start>0 && dp[start-1]!=null && dp[start-1].hasValue()?positions[series][start-1][1]+offy:y1,
				x1, y1, x2, y2, 
				start< pc-2 && dp[end+1]!=null && dp[end+1].hasValue()?positions[series][end+1][0]+offx:x2, 
				start< pc-2 && dp[end+1]!=null && dp[end+1].hasValue()?positions[series][end+1][1]+offy:y2);		
	}
	
	@Override
	protected void drawSeries(Graphics g, final int series, Rectangle bounds, Rectangle ar, Color color, boolean stacked) {
		int count=getSeriesCount();
		// A bad series index throws here, whereas fillBand simply returns.
		if (series<0 || series>=count) throw new IllegalArgumentException("Invalid series: "+series);
		DataPoint[] dp=plot.getSeriesPoints(series);
		if (dp==null || dp.length==0) return;
		// stepplot is true in stacked-area mode; clip is true in 3D mode, which also selects the
		// ribbon drawing below.
		boolean stepplot=plot.isStackedArea();
		boolean clip=plot.isThreeDimensional();
		Graphics g1=g;
		if (clip) {
			Polygon p=new Polygon();
			p.addPoint(bounds.x-offset.x, bounds.y-offset.y);
			p.addPoint(bounds.x, bounds.y);
			p.addPoint(bounds.x+bounds.width, bounds.y);
			p.addPoint(bounds.x+bounds.width, bounds.y+bounds.height);
			p.addPoint(bounds.x+bounds.width-offset.x, bounds.y+bounds.height-offset.y);
			p.addPoint(bounds.x-offset.x, bounds.y+bounds.height-offset.y);
			g.setClip(p);
		}
		else g.setClip(bounds.x+1, bounds.y, bounds.width-1, bounds.height+1);
		// There are three paint levels: base, darkened and twice darkened. When a gradient colour
		// is set, each level becomes a horizontal gradient across the drawing area ar.
		Paint p1=color;
		Paint p2=darken(color);
		Paint p3=darken(darken(color));
		
		Color c=plot.getGradientColor(series);
		if (c!=null) {
			p1=new GradientPaint(ar.x, 0, color, ar.x+ar.width, 0, c);
			p2=new GradientPaint(ar.x, 0, darken(color), ar.x+ar.width, 0, darken(c));
			p3=new GradientPaint(ar.x, 0, darken(darken(color)), ar.x+ar.width, 0, darken(c));
		}
		
		int[] x=new int[4];
		int[] y=new int[4];
		
		boolean skip=false;
		int lastx=0;
		int lasty=0;
		
		// lastx and lasty start at the first position. If positions is null or empty, the
		// exception is ignored and both stay 0.
		try {
			lastx=positions[series][0][0];
			lasty=positions[series][0][1];
		}
		catch (IndexOutOfBoundsException exc) {
		}
		catch (NullPointerException exc) {
		}
		for (int i=0;i<dp.length-1;i++) {
			// In 3D, markers are painted inside the segment loop, before the segment itself, moved
			// left by offset.x.
			if (clip) {
				if (plot.isMarkerVisible(series, i) && dp[i]!=null && dp[i].hasValue()) {
					try{
						int xpos=adjustX(positions[series][i][0], series)-offset.x;
						int ypos=adjustY(positions[series][i][1], series);
						paintMarker(g, series, i, Math.round(xpos), ypos, color);
					}catch (Exception exc) {}		
				}				
			}
			// A segment qualifies when both ends have values, or when only its end has a value and
			// gaps are connected; a line width of zero rules it out.
			boolean y1valid=dp[i]!=null && dp[i].hasValue();
			boolean y2valid=dp[i+1]!=null && dp[i+1].hasValue();
			boolean b=(y1valid && y2valid);
			b |= (y2valid && plot.isConnectingGaps(series));
			b &= plot.getLineWidth(series)>0;
			try {
				// For interior segments, b is set again: the segment is drawn if point i's x
				// differs from the last recorded x, or point i+1's y differs from the last
				// recorded y.
				if (b && i>0 && i<positions[series].length-1) {
					b=positions[series][i][0]!=lastx;
					b |= positions[series][i+1][1]!=lasty;
				}
			}
			catch (IndexOutOfBoundsException exc) {
			}
			catch (NullPointerException exc) {
			}
			// lastx and lasty track the most recent point with a value. skip becomes true at the
			// first such point, so nothing is drawn before it.
			if (y1valid) {
				try {
					lastx=positions[series][i][0];
					lasty=positions[series][i][1];
					skip=true;
				}
				catch (IndexOutOfBoundsException exc) {
				}
				catch (NullPointerException exc) {
				}
			}
			if (!(b & skip)) continue;
			// When gaps are connected, the segment starts from the last point that had a value,
			// which bridges the missing samples.
			if (plot.isConnectingGaps(series)) {
				x[0]=adjustX(lastx, series);
				y[0]=adjustY(lasty, series);
			}
			else
				try{
					x[0]=adjustX(positions[series][i][0], series);
					y[0]=adjustY(positions[series][i][1], series);
				}catch (Exception exc) {}
			
			if (positions!=null && series<positions.length && i+1<positions[series].length) {
				x[1]=adjustX(positions[series][i+1][0], series);
				y[1]=adjustY(positions[series][i+1][1], series);
			}
			if (clip) {
				x[0]-=offset.x;
				x[1]-=offset.x;
				x[2]-=offset.x;
				x[3]-=offset.x;
			}
			// In stacked-area mode, corners 2 and 3 form the lower edge: the previous series' y at
			// the same two samples, or the bottom of bounds for series 0.
			if (stepplot) {
				x[2]=x[1];
				if (series>0)
					try {
						y[2]=adjustY(positions[series-1][i+1][1], series);
					} catch (Exception exc) {}
				else
					y[2]=bounds.y+bounds.height;
				if (clip) y[2]-=offset.y;
				x[3]=x[0];
				if (series>0)
					try {
						y[3]=adjustY(positions[series-1][i][1], series);
					} catch (Exception exc) {}
				else
					y[3]=bounds.y+bounds.height;
				if (clip) y[3]-=offset.y;
			}
			boolean vertical = plot.isVertical(series);
			if (vertical) {
			}
			// The segment is kept if either end lies within the horizontal span or the segment
			// covers it; the last clause also keeps it whenever i is inside the series' positions.
			b=false;
			int start=bounds.x-(clip?offset.x*2:0);
			int end=bounds.x+bounds.width;
			b|=(x[0]>=start && x[0]<=end);
			b|=(x[1]>=start && x[1]<=end);
			b|=(x[0]<=start && x[1]>=end);
			b|=series<positions.length && i<positions[series].length;
			if (!b) continue;
			// offx and offy centre the series in its depth slice, using half of (1 - depth ratio)
			// of the full offset.
			int offy=(int)((1-plot.getDepthRatio(series))*offset.y*0.5);
			int offx=(int)((1-plot.getDepthRatio(series))*offset.x*0.5);
			int xs0=clip?offset.x:0;
			int ys0=clip?offset.y:0;
			
			// These unadjusted, depth-shifted positions are used for the end faces and edge lines
			// drawn in stacked-area mode.
			int x0=positions[series][i][0]-xs0+offx;
			int y0=positions[series][i][1]+offy;
			int x1=positions[series][i+1][0]-xs0+offx;
			int y1=positions[series][i+1][1]+offy;
			// lower edge: the previous series or the bottom of the data area
			int y0p2=(series>0? positions[series-1][i][1]: bounds.y+bounds.height-ys0)+offy;
			int y1p2=(series>0? positions[series-1][i+1][1]: bounds.y+bounds.height-ys0)+offy;
			
			if (plot.isFilled(series) || stacked) {
				int count1=plot.getSampleCount();
				// If a neighbour has no value, the segment's own end plus offset.x is used; the 3D
				// branch then subtracts offset.x, so in 3D the neighbour equals the end point.
				int prevX=i>0 && dp[i-1]!=null && dp[i-1].hasValue()?adjustX(positions[series][i-1][0], series):x[0]+offset.x;
				int prevY=i>0 && dp[i-1]!=null && dp[i-1].hasValue()?adjustY(positions[series][i-1][1], series):y[0];
				int nextX=i<count1-2 && dp[i+2]!=null && dp[i+2].hasValue()?adjustX(positions[series][i+2][0], series):x[1]+offset.x;
				int nextY=i<count1-2 && dp[i+2]!=null && dp[i+2].hasValue()?adjustY(positions[series][i+2][1], series):y[1];
				if (clip) {prevX-=offset.x; nextX-=offset.x;}
				// forceAbrupt is true when the segment climbs more than 0.69 pixels per pixel
				// rightwards in screen terms. For example, y 100→60 over x 0→50 gives 40/50=0.8,
				// and such segments use the darker paint.
				boolean forceAbrupt=(double)(y[0]-y[1])/(x[1]-x[0])>0.69;
				GeneralPath fill=new GeneralPath(GeneralPath.WIND_NON_ZERO);
				GeneralPath fill1=new GeneralPath(GeneralPath.WIND_NON_ZERO);
				GeneralPath fill2=new GeneralPath(GeneralPath.WIND_NON_ZERO);
				fill.moveTo(x[0], y[0]);
				CubicCurve2D.Double spline=makeBezier(
						prevX, 
						prevY,
						x[0],y[0], x[1],y[1],
						nextX,
						nextY);
				CubicCurve2D.Double c1=new CubicCurve2D.Double();
				CubicCurve2D.Double c2=new CubicCurve2D.Double();
				// subdivide splits the curve at t=0.5 into the halves c1 and c2.
				spline.subdivide(c1, c2);
				if (!stacked) ((Graphics2D)g1).setPaint(p1);
				else ((Graphics2D)g1).setPaint(p2);
				// In 2D the curve is only stroked, with the series line width and only when
				// outlined; the stroke is then reset to width 1.
				if (!clip){
					((Graphics2D)g).setStroke(new BasicStroke(plot.getLineWidth(series)));
					if (plot.isOutlined(series))
						((Graphics2D)g).draw(spline);
					((Graphics2D)g).setStroke(new BasicStroke(1));
				}							
				else {
					// The 3D ribbon is the curve forwards, then its reversed copy shifted by the
					// series depth, closed into a face.
					fill.append(spline, false);
					CubicCurve2D.Double spline2=offsetCurve(reverseCurve(spline), series);
					CubicCurve2D.Double d1=new CubicCurve2D.Double();
					CubicCurve2D.Double d2=new CubicCurve2D.Double();
					spline2.subdivide(d1, d2);
					fill1.append(c1, false);
					fill1.append(d2, true);
					fill2.append(c2, false);
					fill2.append(d1, true);
					fill.append(spline2, true);
					fill.closePath();
					if (forceAbrupt) {
						if (!stacked) ((Graphics2D)g1).setPaint(p2);
						else ((Graphics2D)g1).setPaint(p3);
					}
					((Graphics2D)g1).fill(fill);
					plot.setAutoRepaint(false);
					for (int ii=0;ii<100;ii++) {
						double pos=ii/100.0;
					}
					plot.setAutoRepaint(true);
					((Graphics2D)g1).setPaint(p3);
					// The outline uses the twice-darkened paint.
					if (plot.isOutlined(series))
						((Graphics2D)g1).draw(fill);
					// In stacked-area mode the first segment gets a vertical left edge, running
					// from the curve down to the lower edge.
					if (i==0 && plot.isOutlined(series) && stepplot) {
						g.setColor(darken(color));
						g.drawLine(x0, y0, x0, y0p2);
					}
					// After the last segment in stacked-area 3D mode, a side face closes the right
					// end. It is a parallelogram from the last point down to the lower edge,
					// pushed back by the series depth and coloured a shade darker than the
					// gradient colour or the series colour.
					if (i==dp.length-2 && stepplot) {
						int offx1s1=offset.x;
						int offy1s1=offset.y;
						if (plot.getOrientation()==0 && !plot.isStackedArea()) {
							offx1s1=(int)(Math.round(offset.x/(double)count));
							offy1s1=(int)(Math.round(offset.y/(double)count));
						}
						int offx1s=(int)(offx1s1*plot.getDepthRatio(series));
						int offy1s=(int)(offy1s1*plot.getDepthRatio(series));

						GeneralPath sidePath=new GeneralPath();
						sidePath.reset();
						sidePath.moveTo(x1, y1);
						sidePath.lineTo(x1+offx1s, y1+offy1s);
						sidePath.lineTo(x1+offx1s, y1p2+offy1s);
						sidePath.lineTo(x1, y1p2);
						sidePath.closePath();
						Color sideColor=plot.getGradientColor(series)!=null?darken(plot.getGradientColor(series)):darken(color);
						g.setColor(sideColor);				
						((Graphics2D)g).fill(sidePath);
						if (plot.isOutlined(series)) {
							g.setColor(darken(sideColor));
							((Graphics2D)g).draw(sidePath);
						}
					}
				}				
				// The stacked fill is the spline forwards, then either the previous series' spline
				// reversed or, for series 0, straight lines along the bottom, which closes the
				// band beneath this series.
				if (stepplot && plot.isFilled(series)) {
					GeneralPath bandPath=new GeneralPath(GeneralPath.WIND_NON_ZERO);
					bandPath.append(spline, false);
					if (series>0) {
						if (clip) {
							// This undoes the earlier offset.y subtraction, so the lower curve
							// sits at the previous series' adjusted y.
							y[3]+=offset.y;
							y[2]+=offset.y;
						}
						DataPoint[] dp1=plot.getSeriesPoints(series-1);
						int prevX1=i>0 && dp1[i-1]!=null && dp1[i-1].hasValue()?adjustX(positions[series-1][i-1][0], series-1):x[3]+offset.x;
						int prevY1=i>0 && dp1[i-1]!=null && dp1[i-1].hasValue()?adjustY(positions[series-1][i-1][1], series-1):y[3];
						int nextX1=i<count1-2 && dp1[i+2]!=null && dp1[i+2].hasValue()?adjustX(positions[series-1][i+2][0], series-1):x[2]+offset.x;
						int nextY1=i<count1-2 && dp1[i+2]!=null && dp1[i+2].hasValue()?adjustY(positions[series-1][i+2][1], series-1):y[2];
						if (clip) {prevX1-=offset.x; nextX1-=offset.x;}
						CubicCurve2D.Double spline1=makeBezier(
								prevX1, 
								prevY1,
								x[3], y[3], x[2], y[2],
								nextX1,
								nextY1);						
						bandPath.append(reverseCurve(spline1), true);
					}
					else {
						bandPath.lineTo(x[2], y[2]+offy);
						bandPath.lineTo(x[3], y[3]+offy);
						bandPath.closePath();
					}
					{
						((Graphics2D)g1).setPaint(p1);
						((Graphics2D)g1).fill(bandPath);
						// The outline covers the top curve, the bottom line for series 0, and
						// vertical edges at the first and last segments.
						if (plot.isOutlined(series)) {
							((Graphics2D)g1).setPaint(p2);
							((Graphics2D)g1).draw(spline);
							if (series==0)
								g.drawLine(x0, y0p2, x1, y1p2);
							if (i==0)
								g.drawLine(x0, y0, x0, y0p2);
							if (i==plot.getSampleCount()-2)
								g.drawLine(x1, y1, x1, y1p2);
						}													
					}
				}
			}
		}
		// In 2D, markers are drawn after all segments for each point with a value. This happens
		// when markers are visible or the series is vertical, and only inside bounds, with one
		// extra pixel allowed on the right; errors while painting a marker are ignored.
		if (!clip)
		for (int i=0;dp!=null && i<dp.length;i++) {
			DataPoint dp1=dp[i];
			if ((plot.isMarkerVisible(series, i) || plot.isVertical(series)) && dp1!=null && dp1.hasValue()) {
				try{
					int xpos=adjustX(positions[series][i][0], series);
					int ypos=adjustY(positions[series][i][1], series);
					if (ypos>=bounds.y && ypos<=bounds.y+bounds.height && xpos>=bounds.x && xpos<=bounds.x+bounds.width+1) 
						paintMarker(g, series, i, Math.round(xpos), ypos, color);		
				}catch (Exception exc) {}
			}
		}
		g.setClip(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);
	}
	
	/**
	 * Evaluates the curve at parameter f by repeated linear interpolation between the control
	 * points (de Casteljau's method); f=0.5 gives the midpoint. It then draws a depth line from
	 * that point along offset.
	 */
	private void drawCurvePoint(Graphics g, CubicCurve2D.Double c, double f) {
		double x1=c.x1+(c.ctrlx1-c.x1)*f;
		double y1=c.y1+(c.ctrly1-c.y1)*f;
		double x2=c.ctrlx1+(c.ctrlx2-c.ctrlx1)*f;
		double y2=c.ctrly1+(c.ctrly2-c.ctrly1)*f;
		double x3=c.ctrlx2+(c.x2-c.ctrlx2)*f;
		double y3=c.ctrly2+(c.y2-c.ctrly2)*f;
		double x4=x1+(x2-x1)*f;
		double y4=y1+(y2-y1)*f;
		double x5=x2+(x3-x2)*f;
		double y5=y2+(y3-y2)*f;
		double x=x4+(x5-x4)*f;
		double y=y4+(y5-y4)*f;
		int x52=(int)Math.round(x);
		int y52=(int)Math.round(y);
		g.drawLine(x52, y52, x52+offset.x, y52+offset.y);
		
	}
	
	/**
	 * Builds a cubic from (x1,y1) to (x2,y2), where (x,y) and (x3,y3) are the outer neighbours.
	 * Each control point lies a third of the horizontal span inside the segment, and its height
	 * follows the slope of the chord joining the neighbours on either side of that end.
	 */
	private CubicCurve2D.Double makeBezier(int x,int y, int x1,int y1, int x2,int y2, int x3, int y3) {
		// auto-compute slope
		boolean s1=(double)(y1-y2)/(x2-x1)>0.69;
		boolean s2=(double)(y-y1)/(x1-x)>0.69;
		boolean s3=(double)(y2-y3)/(x3-x2)>0.69;
		double f=(double)offset.y/(double)offset.x;
		double slope1=(double)(y-y2)/(x2-x);
		double slope2=(double)(y1-y3)/(x3-x1);
		CubicCurve2D.Double c=new CubicCurve2D.Double();
		c.x1=x1;c.y1=y1;c.x2=x2;c.y2=y2;
		
		// Example: the points (0,0),(30,30),(60,60),(90,90) give slope1=slope2=-1 and xx1=10, so
		// the controls are (40,40) and (50,50), which keeps the curve straight.
		int xx1=(x2-x1)/3;
		int yy1=-(int)(slope1*xx1);
		int xx2=(x2-x1)/3;
		int yy2=-(int)(slope2*xx2);
		// Flattening applies only in 3D mode; in 2D the tangents keep their chord slopes even at
		// peaks. Equality counts, so a neighbour at the same height also flattens the tangent.
		if (offsetEnabled) {
			// flatten the tangents at local peaks and valleys
			if (y<=y1 && y1>=y2) yy1=0;
			if (y1<=y2 && y2>=y3) yy2=0;
			if (y>=y1 && y1<=y2) yy1=0;
			if (y1>=y2 && y2<=y3) yy2=0;
		}
		c.ctrlx1=x1+xx1;
		c.ctrly1=y1+(yy1);
		c.ctrlx2=x2-xx2;
		c.ctrly2=y2-yy2;						
		return c;		
	}
	
	
	private CubicCurve2D.Double makeMonotoneBezier(int x,int y, int x1,int y1, int x2,int y2, int x3, int y3) {
		// auto-compute slope
		boolean s1=(double)(y1-y2)/(x2-x1)>0.69;
		boolean s2=(double)(y-y1)/(x1-x)>0.69;
		boolean s3=(double)(y2-y3)/(x3-x2)>0.69;
		if (x1==148 && x2==264) System.out.println(s2+" "+s1+" "+s3);
		double f=(double)offset.y/(double)offset.x;
		double slope1=(double)(y-y2)/(x2-x);
		double slope2=(double)(y1-y3)/(x3-x1);
		CubicCurve2D.Double c=new CubicCurve2D.Double();
		c.x1=x1;c.y1=y1;c.x2=x2;c.y2=y2;
		
		// Handles start a quarter of the span inside the segment, with a quarter of the rise as
		// vertical offset.
		int xx1=(x2-x1)/4;
		int xx2=xx1;
		int yy1=(y2-y1)/4;
		// When this segment's steepness (threshold 0.69) differs from its left neighbour's, the
		// handle is doubled horizontally and given a vertical offset in proportion to the depth
		// slope offset.y/offset.x, or no vertical offset in 2D. Otherwise its horizontal length
		// comes from the quarter rise divided by the chord slope.
		if ((s1^s2)) {
			xx1*=2;
			yy1=(offsetEnabled?(int)(f*xx1):0);
		}
		else {
			yy1=(y2-y1)/4;
			if (slope1!=0) {
				xx1=(int)Math.abs((yy1/slope1));
			}
		}
		int yy2=(y2-y1)/4;			
		if ((s1^s3)) {
			xx2*=2;
			yy2=(offsetEnabled?(int)(f*xx2):0);
		}
		else {
			yy2=(y2-y1)/4;
			if (slope2!=0) {
				xx2=(int)Math.abs((yy2/slope2));
			}
		}
		c.ctrlx1=x1+xx1;
		c.ctrly1=y1+(yy1);
		c.ctrlx2=x2-xx2;
		c.ctrly2=y2-yy2;						
		return c;		
	}

	/**
	 * Swaps the end points and the control points, giving the same shape traced in the opposite
	 * direction. Appended paths need this so they continue from where the previous piece ended.
	 */
	private CubicCurve2D.Double reverseCurve(CubicCurve2D.Double c) {
		CubicCurve2D.Double c1=new CubicCurve2D.Double();
		c1.x1=c.getX2();
		c1.y1=c.getY2();
		c1.x2=c.getX1();
		c1.y2=c.getY1();
		c1.ctrlx1=c.getCtrlX2();
		c1.ctrly1=c.getCtrlY2();
		c1.ctrlx2=c.getCtrlX1();
		c1.ctrly2=c.getCtrlY1();
		return c1;
	}
	
	/**
	 * Moves all four points by the series' depth vector. The offset is divided among the series in
	 * orientation 0 when not in stacked-area mode, then scaled by the depth ratio.
	 */
	private CubicCurve2D.Double offsetCurve(CubicCurve2D.Double c, int series) {
		int count=getSeriesCount();
		int offx1s1=offset.x;
		int offy1s1=offset.y;
		if (plot.getOrientation()==0 && !plot.isStackedArea()) {
			offx1s1=(int)(Math.round(offset.x/(double)count));
			offy1s1=(int)(Math.round(offset.y/(double)count));
		}
		int offx1s=(int)(offx1s1*plot.getDepthRatio(series));
		int offy1s=(int)(offy1s1*plot.getDepthRatio(series));
		CubicCurve2D.Double c2=new CubicCurve2D.Double();
		c2.x1=c.getX1()+offx1s;
		c2.y1=c.getY1()+offy1s;
		c2.x2=c.getX2()+offx1s;
		c2.y2=c.getY2()+offy1s;
		c2.ctrlx1=c.getCtrlX1()+offx1s;
		c2.ctrly1=c.getCtrlY1()+offy1s;
		c2.ctrlx2=c.getCtrlX2()+offx1s;
		c2.ctrly2=c.getCtrlY2()+offy1s;
		return c2;
	}	
	
	
	/**
	 * The empty body means this override draws nothing; spline fills come from drawSeries and
	 * fillBand.
	 */
	@Override
	protected void fillSeries(Graphics2D g, DataPoint[] dp, int series,
			Rectangle bounds, Rectangle ar, Color color, boolean stacked,
			boolean curve) {
	}


	/**
	 * The empty body means this override draws nothing; curves are stroked inside drawSeries.
	 */
	@Override
	protected void drawSeriesLine(Graphics2D g, DataPoint[] dp, int series,
			Rectangle bounds, Rectangle ar, Color color, boolean curve) {
	}
	

	/**
	 * Draws all series, according to the z-index ordering of the series.
	 * 
	 * @param g
	 *            the graphics context
	 * @param SERIES
	 *            the number of series
	 * @param bounds
	 *            the data area
	 * @param ar
	 *            the actual drawing area
	 */
	@Override
	protected void drawAllSeries(Graphics2D g, int SERIES, Rectangle bounds, Rectangle ar) {
		int j;
		// Because the loop counts down, the series for the highest j is painted first and ends up
		// beneath the ones painted later.
		for (j = SERIES - 1; j >= 0; j--) {
			int index = plot.getZOrderedSeries(j);
			// A series whose range minimum equals its maximum is not drawn at all.
			if (plot.getRangeMin(index)!=plot.getRangeMax(index))
				drawSeries(g, index, bounds, ar, plot.getSeriesColor(index), plot.isSeriesStacked(index, -1));
		}
	}
}
