/*
 * Offers one submit button through getFunctionHTML and does the export in processFunctionHTML.
 * That method checks that the user may read the survey, loads the survey name and its respondent
 * ids in ascending order, turns the first and last id into the export range and writes the zip to
 * a new temp file. Every outcome, including any exception, comes back as a ProcessResult message
 * instead of a thrown error.
 */
package com.bridalix.plugin.survey.CSVExportExamplePlugin;

import com.bridalix.survey.business.report.RawDataExport;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.ProcessResult;
import com.bridalix.survey.plugin.api.CSVExportParameters;
import com.bridalix.survey.plugin.api.PluginUtil;
import com.bridalix.survey.plugin.api.SurveyManager;
import com.bridalix.survey.plugin.interfaces.menu.IPageActionSurvey;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Example of a CSV export plugin: a function in the survey menu that exports the data of all
 * respondents of the survey (request parameter surveyId) to a zipped CSV file, through
 * CSVExportParameters and the raw data export of the host.
 */
public class CSVExportExamplePlugin extends Plugin implements IPageActionSurvey {

	/**
	 * Returns the same button for every function number; params is not read.
	 */
	public String getFunctionHTML(int functionNo, HashMap params) {
		return "<INPUT TYPE=submit class=button value=\"Export CSV\">";
	}

	public ProcessResult processFunctionHTML(int functionNo, HashMap params) {
		// The host passes the servlet request in params under "HttpRequest"; both the survey id
		// and the session user are read from it.
		HttpServletRequest req = (HttpServletRequest) params.get("HttpRequest");
		try {
			// A missing or non-numeric surveyId throws NumberFormatException here, and the catch
			// below turns it into a failure result.
			long surveyId = Long.parseLong(req.getParameter("surveyId"));
			// Throws SurveySecurityException when the user may not read the survey.
			SurveyManager.getSurvey(PluginUtil.getUserFromSession(req), surveyId);
			String surveyName = DatabaseUtils.getString(null, "SELECT SurveyName FROM OPS_Survey WHERE SurveyId = ?", surveyId);
			LongList ids = DatabaseUtils.loadIds(null, "SELECT RespondentId FROM OPS_Respondent WHERE SurveyId = ? ORDER BY RespondentId", surveyId, 100);
			// Returns before any file is created when the survey has no respondents; it uses the
			// same true flag as the failure path.
			if (ids.isEmpty()) {
				return new ProcessResult("Survey '" + surveyName + "' has no respondents to export.", true);
			}
			// A new temp file on every run, so two exports never share a path; it is not deleted
			// here, and its absolute path is reported back.
			File zipFile = File.createTempFile("survey" + surveyId + "_", ".zip");
			CSVExportParameters exportParams = new CSVExportParameters(surveyId, zipFile);
			// The lower respondent id bound of the export is exclusive, the upper one inclusive.
			exportParams.setFromRespondentId(ids.get(0).longValue() - 1);
			// The ORDER BY above sorts ascending, so index 0 is the smallest id and the last index
			// the largest: ids 5, 8 and 12 give the range 4 to 12, which covers 5 through 12.
			exportParams.setToRespondentId(ids.get(ids.size() - 1).longValue());
			new RawDataExport(exportParams).export(false, null);
			return new ProcessResult("Exported " + ids.size() + " respondents of survey '" + surveyName + "' to " + zipFile.getAbsolutePath(), false);
		} catch (Exception e) {
			// Logs the exception text through the host, then reports only its message back.
			PluginUtil.error("CSVExportExamplePlugin.processFunctionHTML(): " + e.toString());
			return new ProcessResult("CSV export failed: " + e.getMessage(), true);
		}
	}
}
