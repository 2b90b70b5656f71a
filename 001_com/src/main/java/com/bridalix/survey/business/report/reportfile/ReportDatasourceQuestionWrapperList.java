/*
 * Collects ReportDatasourceQuestion objects in an ArrayList and exposes them as a Collection whose
 * size and iterator come straight from that list, with the newest question first.
 */
package com.bridalix.survey.business.report.reportfile;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

public class ReportDatasourceQuestionWrapperList extends AbstractCollection {
	
	private ArrayList questions;
	
	public ReportDatasourceQuestionWrapperList(ReportDatasourceQuestion question) {
		this.questions = new ArrayList();
		// The constructor's question becomes the first element, so a new list never starts empty.
		add(question);
	}
	
	public void add(ReportDatasourceQuestion question) {
		// Inserts at index 0, so questions come out in reverse order of adding: adding A then B
		// gives [B, A]. This overload takes a question; Collection.add(Object) is not overridden
		// and keeps AbstractCollection's behaviour of throwing UnsupportedOperationException.
		this.questions.add(0, question);
	}
	
	public ReportDatasourceQuestion get(int index) {
		return (ReportDatasourceQuestion) this.questions.get(index);
	}
	
	public ArrayList getReportDatasourceQuestions() {
		return questions;
	}
	
	public void setReportDatasourceQuestions(ArrayList list) {
		// Replaces the backing list itself, so later add, get, size and iterator calls all work on
		// the caller's list.
		this.questions = list;
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#size()
	 */
	public int size() {
		return this.questions.size();
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#iterator()
	 */
	public Iterator iterator() {
		return this.questions.iterator();
	}
	
}
