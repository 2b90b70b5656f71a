/*
 * Lets JasperReports draw a Chart through its SVG renderer base by painting the chart onto the
 * graphics the engine supplies.
 */
package com.bridalix.survey.business.report.reportfile;

import com.bridalix.chart.Chart;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import net.sf.jasperreports.engine.JRAbstractSvgRenderer;

public class EasyChartsRenderer extends JRAbstractSvgRenderer {

	private static final long serialVersionUID = 10200L;

	private Chart chart = null;
	
	public EasyChartsRenderer(Chart chart){
		this.chart = chart;
	}
	
	/**
	 * With a null chart nothing is drawn; otherwise antialiasing is turned on, the chart is sized
	 * to the integer bounds enclosing the area, then painted.
	 */
	public void render(Graphics2D grx, Rectangle2D rctngl) {
		if(chart != null){
			grx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);			
			chart.setBounds(rctngl.getBounds());
			chart.paint(grx);
		}
	}
}
