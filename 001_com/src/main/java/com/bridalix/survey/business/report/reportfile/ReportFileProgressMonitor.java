/*
 * Reports export progress for one question of a tracked report: JasperReports calls
 * afterPageExport after each exported page, and the monitor maps pages done onto the upper half of
 * that question's progress value.
 */
package com.bridalix.survey.business.report.reportfile;

import app.report.ReportManager;
import app.report.SurveyDocument;

import strings.StringTable;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import net.sf.jasperreports.engine.export.JRExportProgressMonitor;

public class ReportFileProgressMonitor implements JRExportProgressMonitor {
	
	protected static final Logger log = Logger.getLogger(StringTable.get(184930));
	
	private long progressKey;
	
	private int questionIndex;
	
	private int totalPages;
	
	private int pagesExported;
	
	public ReportFileProgressMonitor(long progressKey, int questionIndex, int totalPages) {
		this.progressKey = progressKey;
		this.questionIndex = questionIndex;
		this.totalPages = totalPages;
		this.pagesExported = 0;
	}
	
	/* (non-Javadoc)
	 * @see net.sf.jasperreports.engine.export.JRExportProgressMonitor#afterPageExport()
	 */
	public void afterPageExport() {
		try {
			this.pagesExported++;
			// Page export fills the second half of the progress (50% to 100%).
			double progress = (this.pagesExported * 50.0)/this.totalPages;
			SurveyDocument surveyReport = ReportManager.getInstance().findReport(this.progressKey);
			if (surveyReport != null) {
				// With totalPages 4, the second page gives 2 * 50.0 / 4 = 25, so 75 is stored, and
				// the last page reaches 100; a report no longer found by its key is skipped.
				surveyReport.setNumber(this.questionIndex, 50.0 + progress);
			}
		} catch (Exception e) {
			// A failed progress update is only logged.
			log.warn(new StringBuffer().append(StringTable.get(357116)).append(this.progressKey).append(StringTable.get(357221)).append(this.questionIndex).append(StringTable.get(357236)).append(Utilities.getStackTraceAsString(e)).toString());
		}
	}
}
