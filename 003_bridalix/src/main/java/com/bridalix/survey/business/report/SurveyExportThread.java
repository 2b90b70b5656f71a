/*
 * Runs a raw data export on a low-priority daemon thread and then notifies an optional callback.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.event.CallBack;
import com.bridalix.survey.util.Utilities;

class SurveyExportThread extends Thread {

	private CallBack callback;
	final RawDataExport exporter;

	SurveyExportThread(RawDataExport reportSpss, CallBack callBack) {
		super();
		this.exporter = reportSpss;
		setDaemon(true);
		setPriority(MIN_PRIORITY);
		this.callback = callBack;
	}

	public void run() {
		try {
			exporter.runExport(callback);
			if (callback != null) {
				try {
					// Runs only after runExport returns normally. A failure here is logged on its
					// own, so it is not reported as an export error.
					callback.callBack();
				} catch (Exception e) {
					RawDataExport.log.error(
                            "Error calling export callback. Survey id: " + exporter.surveyId
                                    + " \n" + Utilities.getStackTraceAsString(e));
				}
			}
		} catch (Throwable t) {
			// Catching Throwable means even errors get logged with the survey id before the thread
			// ends.
			RawDataExport.log.error("Error exporting survey data. Survey id: " + exporter.surveyId
                    + " \n" + Utilities.getStackTraceAsString(t));
		}
	}
}
