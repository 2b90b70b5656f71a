/*
 * Runs the given SPSS export's runExport on a daemon thread at minimum priority.
 */
package com.bridalix.survey.business.report;

class ReportTaskThread extends Thread {

	final ReportSpssExport reportTask;

	ReportTaskThread(ReportSpssExport reportTask) {
		super();
		this.reportTask = reportTask;
		setDaemon(true);
		setPriority(MIN_PRIORITY);
	}

	public void run() {
		reportTask.runExport();
	}
}
