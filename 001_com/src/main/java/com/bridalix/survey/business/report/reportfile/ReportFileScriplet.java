/*
 * Scriptlet methods called while a report is filled: addContent gathers table of contents entries
 * into a list passed in as a report parameter, and updateProgress maps questions filled onto the
 * 10% to 50% stretch of a tracked report's progress. Both always return Boolean.FALSE.
 */
package com.bridalix.survey.business.report.reportfile;

import app.report.ReportManager;
import app.report.SurveyDocument;

import strings.StringTable;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

/**
 * Scriplet class used while filling report files.
 * 
 */
public class ReportFileScriplet extends JRDefaultScriptlet {
	
	protected static final Logger log = Logger.getLogger(StringTable.get(184930));
	
	private static final String TABLE_OF_CONTENTS_COLLECTION = "TableOfContentsCollection";
	
	public ReportFileScriplet() {
		super();
	}
	
	public Boolean addContent(String contentType, String contentText, String contentReference, int pageNumber) throws JRScriptletException {
		// Read on every call and cast to ArrayList; the parameter must hold a mutable ArrayList,
		// which collects entries across all calls during the fill.
		ArrayList tableOfContentsCollection = (ArrayList) getParameterValue(StringTable.get(529380));
		
		// The suffix is added before the length check, so it counts toward the limit and is itself
		// cut off when the text is long.
		contentText = new StringBuffer().append(contentText).append(StringTable.get(529406)).toString(); 
		
		// Restrict the text length depending on the content type so that each entry does not exceed two lines.
		if (contentType.equals(StringTable.get(355435))) {
			if (contentText.length() > 110) {
				contentText = contentText.substring(0, 110);
			}
		}
		else if (contentType.equals(StringTable.get(355220))) {
			if (contentText.length() > 95) {
				contentText = contentText.substring(0, 95);
			}
		}
		
		TableOfContentsBean tableOfContentsBean = new TableOfContentsBean(contentType, contentText, contentReference, new Integer(pageNumber));
		
		// contains uses TableOfContentsBean.equals, which ignores the page number, so a repeat of
		// the same type, text and reference on a later page is dropped and the first page seen is
		// kept.
		if (!tableOfContentsCollection.contains(tableOfContentsBean)) { // Avoid duplicates.
			tableOfContentsCollection.add(tableOfContentsBean);
		}
		
		return Boolean.FALSE;
	}
	
	public Boolean updateProgress(long progressKey, int questionIndex, int totalQuestions, int processedQuestions) throws JRScriptletException {
		try {
			// Report filling covers the progress range from 10% to 50%.
			double progress = 10 + (processedQuestions * 40.0)/totalQuestions;
			SurveyDocument surveyReport = ReportManager.getInstance().findReport(progressKey);
			if (surveyReport != null) {
				// Nothing is stored when no report matches the key.
				surveyReport.setNumber(questionIndex, progress);
			}
		} catch (Exception e) {
			// A failed progress update is only logged.
			log.warn(new StringBuffer().append(StringTable.get(529283)).append(progressKey).append(StringTable.get(357221)).append(questionIndex).append(StringTable.get(3107)).append(Utilities.getStackTraceAsString(e)).toString());
		}

		return Boolean.FALSE;
	}
	
	/**
	 * Writes each collected entry's text, page number, type and reference to standard output
	 * between two marker lines, not to the log.
	 */
	private void printTableOfContents(ArrayList tableOfContentsCollection) {
		System.out.println(StringTable.get(529166));	
		
		for (int i = 0; i < tableOfContentsCollection.size(); i++) {
			TableOfContentsBean forPrint = (TableOfContentsBean) tableOfContentsCollection.get(i);
			System.out.println("");	
			System.out.println(new StringBuffer().append(StringTable.get(529223)).append(forPrint.getContentText()).toString());
			System.out.println(new StringBuffer().append(StringTable.get(529237)).append(forPrint.getContentPageNumber()).toString());
			System.out.println(new StringBuffer().append(StringTable.get(529250)).append(forPrint.getContentType()).toString());
			System.out.println(new StringBuffer().append(StringTable.get(529264)).append(forPrint.getContentReference()).toString());
		}
		
		System.out.println(StringTable.get(529166));
	}

}
