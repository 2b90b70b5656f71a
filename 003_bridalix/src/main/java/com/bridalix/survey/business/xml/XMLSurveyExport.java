/*
 * Queues survey exports on one thread pool shared by every instance. Each instance keeps the user,
 * survey and export key it was built with, and export hands them to the pool as a SurveyExportTask
 * along with the caller's options.
 */
package com.bridalix.survey.business.xml;

import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.ThreadPool;
import com.bridalix.survey.util.Utilities;

public class XMLSurveyExport
{
	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.xml.XMLSurveyExport");
	private SurveyProxy survey;
	private User2 user;
	private String exportKey;
	private static final int DEFAULT_THREAD_COUNT = 5;
	private static ThreadPool exportQueue;

	/**
	 * Runs once at class load; Utilities.parseInt parses the configured thread count string, with
	 * 5 passed as the fallback.
	 */
	static
	{
		String threadCountStr = SystemGlobals.getProperty("bridalix.survey.maxSurveyExportThreads");
		final int threadCount = Utilities.parseInt(threadCountStr, DEFAULT_THREAD_COUNT);

		exportQueue = new ThreadPool("Survey export queue", threadCount);
	}

	public XMLSurveyExport(User2 user, SurveyProxy survey, String exportKey)
	{
		this.user = user;
		this.survey = survey;
		this.exportKey = exportKey;
	}

	/**
	 * Returns as soon as the task is queued; the message buffer is passed on to the task rather
	 * than filled here.
	 */
	public void export(boolean includeQuestions, boolean includeResponses, boolean includeReports, String exportFilename, StringBuffer message) 
	{
		SurveyExportTask task = new SurveyExportTask(this, user, survey, exportKey, includeQuestions, includeResponses, includeReports, exportFilename, message);
		exportQueue.execute(task);
	}
}
