package com.bridalix.survey.business.report;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.database.ReportFileDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;

import java.io.File;

/**
 * Runs report output file generation in its own thread, thus freeing a browsing
 * user of waiting for the file creation to be completed.
 */
class ReportWriterThread extends Thread {

	/**
	 * A link to report which delivers the data and created output file.
	 */
	private Report report;
	/**
	 * The file format to be generated, e.g. html, pdf etc.
	 */
	private int fileType;
	/** Output folder path together with defined extra level subfolders */
	private StringBuffer outputPath;
	/** File preparation mode passed to the report writer */
	private int mode;
	
	/**
	 * Used only for buildFileName, so the written file names match those that getReportFileUrl and
	 * reportFileExists look up.
	 */
	final ReportFileManager manager;

	/**
	 * Creates new ReportWriterThread which performs an output file
	 * generation.
	 * @param p_manager
	 * @param p_report
	 * @param p_fileType
	 * @param p_outputPath
	 * @param p_mode
	 */
	public ReportWriterThread(final ReportFileManager p_manager, Report p_report, int p_fileType, StringBuffer p_outputPath, int p_mode) {
		super();
		manager = p_manager;
		setName("ReportWriterThread " + p_report.getName() + " (" + p_report.getReportId() + ")"
				+ "  filetype " + p_fileType);
		// Set daemon => will not survive
		setDaemon(true);

		this.report = p_report;
		this.fileType = p_fileType;
		this.outputPath = p_outputPath;
		this.mode = p_mode;
	}

	public void run() {

		ReportFileManager.log.info("ReportWriterThread: Running report " + report.getReportId()
				+ " [" + report.getName() + "], survey " + report.getSurveyId());

		// This check runs before progress is set. On shutdown the progress flag is still cleared,
		// so a later request can queue the report again.
		if (SystemGlobals.isAllThreadsStopped()) {
			ReportFileManager.log
					.info("ReportFileManager.ReportWriterThread.run(): stop report file generation, application is about to be shut down");
			report.setProgressActive(fileType, false);
			return;
		}

		// Report file generation is about to begin
		report.setProgress(fileType, 1);

		// Each case appends to the shared outputPath buffer, so a thread instance must run only
		// once. The subfolder names must match getReportFileUrl.
		try {
			switch (fileType) {
			// Write html file
			case ReportFileManager.TYPE_HTML:
				// Create html file that is available for display on webcontext
				String completeHTMLFileName = manager.buildFileName(report, ReportFileManager.TYPE_HTML);
				// Create html folder under report folder
				outputPath.append("html")
						.append("/");
				// Last append filename
				outputPath.append(completeHTMLFileName);

				File htmlOut = new File(outputPath.toString());

				ReportFileManager.generator.writeHTMLFile(report, htmlOut, fileType, mode);
				// Write/update the files size info in database
				updateReportFileRecords(report, "html");
				break;
			// Write pdf file
			case ReportFileManager.TYPE_PDF:
				// Create pdf file that is available for display on webcontext
				String completePDFFileName = manager.buildFileName(report, ReportFileManager.TYPE_PDF);
				// Create pdf folder under report folder
				outputPath.append("pdf")
						.append("/");
				// Last append filename
				outputPath.append(completePDFFileName);

				File pdfOut = new File(outputPath.toString());

				ReportFileManager.generator.writePDFFile(report, pdfOut, fileType);
				// Write/update the files size info in database
				updateReportFileRecords(report, "pdf");
				break;
			// Write raw file
			case ReportFileManager.TYPE_RAW_DATA:
				// Create complete raw filename
				String completeRawDataFileName = manager.buildFileName(report,
						ReportFileManager.TYPE_RAW_DATA);
				// Create raw_data folder under report folder
				outputPath.append("raw_data")
						.append("/");
				// Last append filename
				outputPath.append(completeRawDataFileName);

				File rawFile = new File(outputPath.toString());
				RawDataExport exporter = new RawDataExport(report, rawFile);
				// Create zipped output
				exporter.export(false ,null);
				
				// The ".csv" and ".sav" keys are the ones read back in isReportFileExpired,
				// although the written file is a .zip.
				updateReportFileRecords(report, ".csv");
				break;
			// Write spss file
			case ReportFileManager.TYPE_SPSS:
				String completeSpssFileName = manager.buildFileName(report, ReportFileManager.TYPE_SPSS);
				// Create spss folder under report folder
				outputPath.append("spss")
						.append("/");
				// Last append filename
				outputPath.append(completeSpssFileName);
				
				File spssFile = new File(outputPath.toString());
				new ReportSpssExport(report, spssFile).export(false);
				updateReportFileRecords(report, ".sav");
				break;
			default:
				ReportFileManager.log
						.warn("ReportFileManager.ReportWriterThread.prepareReportFile(): Unknown file type "
								+ fileType);
				break;
			}
			// Indicate report file generation completed OK
			report.setGenerated(fileType, true);
		} catch (Throwable e) {
			Utilities
					.logError(
							null,e,
							"ReportFileManager.ReportWriterThread.run(): Error occured while writing file to "
									+ outputPath);
			// Setting the failed flag lets the page show the failure notice. The return still runs
			// the finally block.
			report.setGenerated(fileType, false);
			report.setGenerationFailed(fileType, true);
			return;
		} finally {
			// This clears the in-progress flag that prepareReportFile set, on success, failure or
			// unknown type, so the report can be prepared again.
			report.setProgressActive(fileType, false);
		}

	}

	/**
	 * Updates reportfile database records, first deleted potentially existing
	 * record for the given file type and then creates new.
	 * @param p_report
	 * @param extension
	 */
	private void updateReportFileRecords(Report p_report, String extension) {
		// The old record is deleted before the new one is created. A failure is only logged, which
		// leaves the file on disk without a current record. isReportFileExpired then treats it as
		// expired and it is regenerated.
		try {
			ReportFileDB rfDb = new ReportFileDB();
			long reportId = p_report.getReportId();
			// Remove previous records for this file type (if available).
			rfDb.delete(reportId, extension);
			// Write/update the files timestamp in database
			rfDb.create(p_report, extension);
		} catch (PersistenceException e) {
			Utilities
					.logError(
							null,e,
							"ReportFileManager.ReportWriterThread.updateReportFileDbRecords(): Error occured while updating report file records in storage, report id "
									+ p_report.getReportId() + ", report file extension " + extension);
		}
	}
}
