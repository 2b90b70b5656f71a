/*
 * Holds the settings for one report run (user, survey id, output format, report id and column
 * indexes) and passes itself to a new ReportGenerator2, whose start call carries out the
 * generation.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;

/**
 * Starts the generation of a report.
 * 
 */
public class ReportGenerator 
{
	long surveyId;
	User2 user;
	String format;
	long reportId;
	int[] columns;

	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.report.ReportGenerator");
	
	public ReportGenerator(User2 user, long surveyId, String format, long reportId, int[] columns)
	{
		this.user = user;
		this.surveyId = surveyId; 
		this.format = format;
		this.reportId = reportId;
		this.columns = columns;
	}
	
	public void startGeneration() 
	{
		// Passing this hands the stored settings to the new generator, which shares this package.
		ReportGenerator2 generator = new ReportGenerator2(this);
		generator.start();
	}

}
