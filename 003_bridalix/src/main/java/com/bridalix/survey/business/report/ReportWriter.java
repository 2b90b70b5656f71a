package com.bridalix.survey.business.report;

import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.File;

/**
 * The <code>ReportWriter</code> class writes files holding reports, in
 * <code>FORMAT_PDF</code> or <code>FORMAT_HTML</code>
 * (See the constants for details).
 *
 */
public class ReportWriter {
	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.report.ReportWriter");

	/** PDF format */
	public static final int FORMAT_PDF = 1;
	/** HTML format */
	public static final int FORMAT_HTML = 2;

	public static final String PLACEHOLDER_START = "[##";
	public static final String PLACEHOLDER_END = "##]";

	/**
	 * The colors for the charts.
	 */
	public static final String CHART_COLORS = "#AEE089, #A4C28C, #FFBA47, #FFE099, #F4FF99, #D3EFFD, #D9D7D8, #DEA19C, #9BBEDE, #DBB8D9, #255084, #E8A1F5, #FFB299, #FF99CC, #A6EADE, #E2DFA8, #BDB277, #E5FF99";

	/** Minimum spacing between charts */
	public static final double MIN_CHART_SPACING = 10;
	/** Maximum spacing between charts */
	public static final double MAX_CHART_SPACING = 50;



	/**
	 * Writes a report PDF file.
	 * <p>
	 * @param report the report
	 * @param fileToWrite the PDF file to write the report to
	 * @param paperSize the paper size
	 * @exception SurveyException if the report file cannot be written
	 */
	protected void writePDFFile(Report report, File fileToWrite, int paperSize)
		throws SurveyException
	{
		log.debug("ReportWriter.writePDFFile(): Writing file for report '" + report.getName() + "' in survey " + report.getSurveyId());

		// Any Throwable, errors included, is wrapped in a SurveyException whose message carries
		// the full stack trace, so callers see a single exception type.
		try {
			new ReportPdfWriter(report, fileToWrite, paperSize).write();
		} catch (Throwable e) {
			throw new SurveyException("ReportWriter.writePDFFile(): Exception occured while filling the report file " + fileToWrite.getAbsolutePath() + ": " + Utilities.getStackTraceAsString(e));
		}

		// Logged only when writing succeeded.
		log.debug("ReportWriter.writePDFFile(): Writing file for report '" + report.getName() + "' in survey " + report.getSurveyId() + " done.");
	}

	/**
	 * Writes a report HTML file.
	 * <p>
	 * @param report the report
	 * @param fileToWrite the html file to write the report to
	 * @param paperSize the page size
	 * @param charsByFile not used
	 * @exception SurveyException if the report file cannot be written
	 */
	protected void writeHTMLFile(Report report, File fileToWrite, int paperSize, int charsByFile)
		throws SurveyException
	{
		log.debug("ReportWriter.writeHTMLFile(): Writing file for report '" + report.getName() + "' in survey " + report.getSurveyId());

		// Same wrapping as writePDFFile, but unlike it, no completion line is logged.
		try {
			new ReportHtmlWriter(report, fileToWrite, paperSize).generate();
		} catch (Throwable e) {
			throw new SurveyException("ReportWriter.writeHTMLFile(): Exception occured while filling the report file " + fileToWrite.getAbsolutePath() + ": " + Utilities.getStackTraceAsString(e));
		}
	}
}
