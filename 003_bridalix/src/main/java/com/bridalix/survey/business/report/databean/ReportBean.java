/*
 * Base holder for the display data of one report element: titles, an items label, a content
 * reference, a data type, a response ratio, paths to pie and bar chart images, and plugin results.
 * It computes nothing; callers set the values and read them back. Subclasses add question-specific
 * data and build on this clone.
 */
package com.bridalix.survey.business.report.databean;

import java.util.ArrayList;

public class ReportBean implements Cloneable{

	/**
	 * Protected, unlike the other fields, so subclasses can use it directly.
	 */
	protected int responseRatio;

	private String elementTitle;
	private String elementTitle2;
	private String itemsLabel;
	private String contentReference;
	private String pieChartImagePath;
	private String horizontalBarChartImagePath;
	private String verticalBarChartImagePath;
	private String behindBarChartImagePath;
	private int dataType;
	/**
	 * Raw list; a clone shares this same list with its original.
	 */
	private ArrayList pluginResults;

	/**
	 * Object.clone copies fields one to one, so the strings and the plugin list are shared with
	 * the copy, not duplicated.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public String getElementTitle2() {
		return elementTitle2;
	}

	public void setElementTitle2(String elementTitle2) {
		this.elementTitle2 = elementTitle2;
	}

	public String getElementTitle() {
		return elementTitle;
	}

	public void setElementTitle(String title) {
		elementTitle = title;
	}

	public void setResponseRatio(int ratio) {
		responseRatio = ratio;
	}

	public int getResponseRatio() {
		return responseRatio;
	}

	/**
	 * Always 1024, whatever the bean holds.
	 */
	public int getSize() {
		return 1024;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int type) {
		dataType = type;
	}

	public String getContentReference() {
		return contentReference;
	}

	public void setContentReference(String reference) {
		contentReference = reference;
	}

	public String getPieChartImagePath() {
		return pieChartImagePath;
	}

	public void setPieChartImagePath(String pieChartImagePath) {
		this.pieChartImagePath = pieChartImagePath;
	}

	public String getHorizontalBarChartImagePath() {
		return horizontalBarChartImagePath;
	}

	public void setHorizontalBarChartImagePath(String horizontalBarChartImagePath) {
		this.horizontalBarChartImagePath = horizontalBarChartImagePath;
	}

	public String getVerticalBarChartImagePath() {
		return verticalBarChartImagePath;
	}

	public void setVerticalBarChartImagePath(String verticalBarChartImagePath) {
		this.verticalBarChartImagePath = verticalBarChartImagePath;
	}

	public String getBehindBarChartImagePath() {
		return behindBarChartImagePath;
	}

	public void setBehindBarChartImagePath(String behindBarChartImagePath) {
		this.behindBarChartImagePath = behindBarChartImagePath;
	}

	public ArrayList getPluginResults() {
		return pluginResults;
	}

	public void setPluginResults(ArrayList pluginResults) {
		this.pluginResults = pluginResults;
	}

	public String getItemsLabel() {
		return itemsLabel;
	}

	public void setItemsLabel(String itemsLabel) {
		this.itemsLabel = itemsLabel;
	}
}
