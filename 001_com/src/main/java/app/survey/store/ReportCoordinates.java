/*
 * Mutable holder pairing a report definition and a survey proxy with six long position values,
 * each with a plain getter and setter.
 */
package app.survey.store;

import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.report.ReportDefinition;

/**
 * Fields stay null or zero until set, since no constructor fills them.
 */
public class ReportCoordinates {

	private ReportDefinition report;
	public ReportDefinition getReport() { return this.report; }
	public void setReport(ReportDefinition report) { this.report = report; }

	private SurveyProxy sheet;
	public SurveyProxy getSheet() { return this.sheet; }
	public void setSheet(SurveyProxy sheet) { this.sheet = sheet; }

	/**
	 * Any long is accepted, so left may exceed right and top may exceed bottom.
	 */
	private long left;
	public long getLeft() { return this.left; }
	public void setLeft(long left) { this.left = left; }

	private long top;
	public long getTop() { return this.top; }
	public void setTop(long top) { this.top = top; }

	private long right;
	public long getRight() { return this.right; }
	public void setRight(long right) { this.right = right; }

	private long bottom;
	public long getBottom() { return this.bottom; }
	public void setBottom(long bottom) { this.bottom = bottom; }

	/**
	 * Offsets are kept apart from the edges and never added to them here.
	 */
	private long offsetX;
	public long getOffsetX() { return this.offsetX; }
	public void setOffsetX(long offsetX) { this.offsetX = offsetX; }

	private long offsetY;
	public long getOffsetY() { return this.offsetY; }
	public void setOffsetY(long offsetY) { this.offsetY = offsetY; }

}
