/*
 * Copies a poll chart template's bar and pie chart settings onto every element of a survey's poll
 * report. The template is looked up by name in TemplateManager's module 4 set. Each property keyed
 * "barchart.X" or "piechart.X" becomes attribute X on the element, and the element is then passed
 * to updateElementAttributes.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.PortalTemplate;
import com.bridalix.survey.util.Utilities;

import java.util.Iterator;
import java.util.Properties;

public class TemplateUtils {

	protected static Logger log = Logger.getLogger(
			"com.bridalix.survey.business.TemplateUtils");
	
	/**
	 * Returns quietly on an empty name, an unknown template or a poll report id of 0 or less.
	 * Failures are logged rather than thrown, and elements already updated are not undone here.
	 */
	public static void applyChartTemplate(User2 user, SurveyProxy survey, String template) {
		if (Utilities.isNullOrEmpty(template))
			return;
		
		PortalTemplate t = TemplateManager.getInstance().getTemplateSet(user, 4).getByName(template);
		
		if (t == null)
			return;
		
		// The report id is read from the survey's poll report id.
		long reportId = survey.getPollReportId();
		if (reportId <= 0)
			return;
		
		try {
			Report report = ReportManager.getReport(user, reportId, 0);
			Properties props = t.getProperties();
			for (int i = 0; i < report.getElementCount(); i++) {
				ReportElement element = report.getElement(i);
				
				// apply the template's bar and pie chart attributes
				Iterator iter = props.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String)iter.next();
					String val = (String)props.get(key);
					
					// For example, "barchart.color" calls setBarchartAttribute("color", val); keys
					// with neither prefix are skipped.
					if (key.startsWith("barchart.")) {
						element.setBarchartAttribute(key.substring("barchart.".length()), val);
					} else if (key.startsWith("piechart.")) {
						element.setPiechartAttribute(key.substring("piechart.".length()), val);
					}
				}
				
				report.updateElementAttributes(element);
			}
		} catch (Exception e) {
			log.warn("Unable to set poll template attributes to the chart, poll '" + 
					survey.getSurveyName() + "', id " + 
					survey.getSurveyId() + ": " + Utilities.getStackTraceAsString(e));
		}
	}
}
