package com.bridalix.plugin.survey.ReportPlugin;

import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.interfaces.IReport;

public class ReportPlugin extends Plugin implements IReport{

	@Override
	public String getReportName(long surveyID) {
		// The survey ID is ignored, so every survey shows the same name.
		return "My test report plugin";
	}

	/**
	 * This report will now be available for all surveys
	 * More implementation can be done to make it conditional
	 */
	@Override
	public boolean availableForSurvey(long surveyID) {
		return  true;	
	}

	/**
	 * This method should return the report
	 */
	@Override
	public String getReportHTML(long surveyID) {
		StringBuffer buffer = new StringBuffer();
		// A complete HTML document, not a fragment, identical for every survey.
		buffer.append("<html><head></head><body>");
		buffer.append("<br><br><br>Hello! this is my first report plugin");
		buffer.append("</body></html>");
		return buffer.toString();
	}

}
