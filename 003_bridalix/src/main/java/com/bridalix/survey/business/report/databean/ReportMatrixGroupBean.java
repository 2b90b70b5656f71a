/*
 * Describes one group within a matrix report: start and end X/Y coordinates, the rating beans for
 * the group, and a cross-tab table bean. clone deep-copies the rating list and the table, so a
 * copy shares neither with its original.
 */
package com.bridalix.survey.business.report.databean;

import java.util.ArrayList;

public class ReportMatrixGroupBean extends ReportBean implements Cloneable {

	public Object clone() throws CloneNotSupportedException {
		ReportMatrixGroupBean bean = (ReportMatrixGroupBean) super.clone();

		if (ratingBeans != null) {
			bean.ratingBeans = new ArrayList(ratingBeans.size());
			for (int i = 0; i < ratingBeans.size(); i++) {
				// Each rating entry must be a ReportRatingBean, or the cast throws.
				bean.ratingBeans.add(((ReportRatingBean) ratingBeans.get(i)).clone());
			}
		}

		if (matrixTableBean != null) {
			bean.matrixTableBean = (ReportCrossTabBean) matrixTableBean.clone();
		}

		return bean;
	}

	/**
	 * All four coordinates stay -1 until set, which lies outside any valid array index.
	 */
	private int startX = -1;
	private int startY = -1;
	private int endX = -1;
	private int endY = -1;
	private ArrayList ratingBeans;
	private ReportCrossTabBean matrixTableBean;

	public ReportMatrixGroupBean() {
	}

	public ReportCrossTabBean getMatrixTableBean() {
		return matrixTableBean;
	}

	public ArrayList getRatingBeans() {
		return ratingBeans;
	}

	public void setMatrixTableBean(ReportCrossTabBean matrixTableBean) {
		this.matrixTableBean = matrixTableBean;
	}

	public void setRatingBeans(ArrayList ratingBeans) {
		this.ratingBeans = ratingBeans;
	}

	public int getStartX() {
		return startX;
	}

	public int getStartY() {
		return startY;
	}

	public void setStartX(int startX) {
		this.startX = startX;
	}

	public void setStartY(int startY) {
		this.startY = startY;
	}

	public int getEndX() {
		return endX;
	}

	public int getEndY() {
		return endY;
	}

	public void setEndX(int endX) {
		this.endX = endX;
	}

	public void setEndY(int endY) {
		this.endY = endY;
	}
}
