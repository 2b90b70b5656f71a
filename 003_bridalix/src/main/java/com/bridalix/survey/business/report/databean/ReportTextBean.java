package com.bridalix.survey.business.report.databean;

import com.bridalix.survey.business.ListItem;

import java.util.ArrayList;

/**
 * Question value object
 */
public class ReportTextBean extends ReportBean implements Cloneable  {
	/**
	 * The text of answers
	 */
	private ArrayList textArray;

	/**
	 * The url of answers
	 */
	private ArrayList urlArray;


	/**
	 * Override clone method
	 * textArray and urlArray will clone once
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		ReportTextBean cTextBean = (ReportTextBean) super.clone();

		if (textArray != null) {
			// Each list is rebuilt so the copy can be changed on its own. Every element must be a
			// ListItem, or the cast throws ClassCastException; a null element throws
			// NullPointerException.
			cTextBean.textArray = new ArrayList (textArray.size());

			for (int i=0; i<textArray.size(); i++) {
				cTextBean.textArray.add(((ListItem) textArray.get(i)).clone());
			}
		}

		// A null list stays null in the copy, and an empty list becomes a new empty list.
		if (urlArray != null) {
			cTextBean.urlArray = new ArrayList (urlArray.size());

			for (int i=0; i<urlArray.size(); i++) {
				cTextBean.urlArray.add(((ListItem) urlArray.get(i)).clone());
			}
		}

		return cTextBean;
	}


	/**
	 * @param textArray The textArray to set.
	 */
	public void setTextArray(ArrayList textArray) {
		this.textArray = textArray;
	}


	/**
	 * @return Returns the textArray.
	 */
	public ArrayList getTextArray() {
		return textArray;
	}


	/**
	 * @param urlArray The urlArray to set.
	 */
	public void setUrlArray(ArrayList urlArray) {
		this.urlArray = urlArray;
	}


	/**
	 * @return Returns the urlArray.
	 */
	public ArrayList getUrlArray() {
		return urlArray;
	}
}
