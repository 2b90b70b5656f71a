/*
 * Serves admin Ajax requests that answer with JSON: a folder tree of surveys, polls and
 * subfolders, a survey's questions, the options of its multiple-choice questions, and a background
 * copy of response data between two surveys. Each public handler first sets the JSON content type
 * and reads the user and language. It then checks access at level 1, and on failure prints result
 * code 7 with the localized global.noAccess message and stops. getFolderContent hands the loaded
 * folder to buildFolderJson, which recurses into subfolders. copyData first checks that the paired
 * questions are equivalent and only then starts a RespondentCopier thread.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.json.JsonUtil;
import com.bridalix.survey.view.util.Util;

import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import java.io.IOException;

public class SurveyFolderActionAjax extends AdminAjaxDispatchAction {	
	
	/**
	 * Key of the flag in the copyData result; it starts as true, is set to false on a count
	 * mismatch or any non-equivalent pair, and is read back to decide whether the copy starts.
	 */
	private static final String AREEQUIVALENT_KEY = "areEquivalent";

	public void getFolderContent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException {
		setJsonResponseType(response);
		User2 user = ActionUtil.getUser(request);
		String lang = ActionUtil.getUserLanguage(request);
		PrintWriter out = response.getWriter();
		// A missing folderId yields 0, and the access check below then decides on that value.
		long folderId = Util.getRequestLongValue(request, "folderId", 0);
		if (log.isInfoEnabled()) log.info(getLogStartText(user) + "is getting folder content with Ajax for folder id " + folderId + ".");
		// The four flags are passed unchanged into buildFolderJson and through every recursive
		// level, so one request shapes the whole tree.
		boolean recursive = Util.getRequestBooleanValue(request, "recursive");
		boolean includeSurveys = Util.getRequestBooleanValue(request, "includeSurveys");
		boolean includePolls = Util.getRequestBooleanValue(request, "includePolls");
		boolean includeFolders = Util.getRequestBooleanValue(request, "includeFolders");
		if (!hasFolderAccess(user, folderId, 1)) {
			out.print(JsonUtil.createResultJsonString(7, Utilities.getMessage("global.noAccess", lang), null));
			return;
		} else {
			SurveyFolder folder = SurveyManager2.getSurveyFolder(user, folderId);
			// The root call passes true so the top object is a result object carrying the success
			// code, while nested folder objects are plain.
			JSONObject jsonObj = buildFolderJson(user, folder, recursive, includeSurveys, includePolls, includeFolders, true);
			out.print(jsonObj.toJSONString());
		}
	}
	
	public void copyData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException {
		setJsonResponseType(response);
		User2 user = ActionUtil.getUser(request);
		String lang = ActionUtil.getUserLanguage(request);
		PrintWriter out = response.getWriter();
		long srcSurveyId = Util.getRequestLongValue(request, "surveyId", 0);
		long trgSurveyId = Util.getRequestLongValue(request, "surveyId2", 0);
		boolean isDirectionToTarget = Util.getRequestBooleanValue(request, "isDirectionToTarget");
		if (log.isInfoEnabled()) log.info(getLogStartText(user) + "is transferring response data from " + srcSurveyId + " to " + trgSurveyId + ".");
		String sqs = "sourceQuestions";
		String ssqs = Util.getRequestStringValue(request, sqs, null);   
		// json-simple parses whole numbers as Long, hence the cast before narrowing each id to
		// int.
		JSONArray srcQuestionArray = (JSONArray) JSONValue.parse(ssqs);
	    int[] srcQuestionIds = new int[srcQuestionArray.size()];
	    for (int i=0;i<srcQuestionArray.size();i++) {
	    	srcQuestionIds[i] = ((Long)srcQuestionArray.get(i)).intValue();
	    }
		String tqs = "targetQuestions";
		String stqs = Util.getRequestStringValue(request, tqs, null);   
		JSONArray trgQuestionArray = (JSONArray) JSONValue.parse(stqs);
	    int[] trgQuestionIds = new int[trgQuestionArray.size()];
	    for (int i=0;i<trgQuestionArray.size();i++) {
	    	trgQuestionIds[i] = ((Long)trgQuestionArray.get(i)).intValue();
	    }
		// Access to both surveys is required, whichever direction the copy runs.
		if (!hasSurveyAccess(user, srcSurveyId, 1) ||
			!hasSurveyAccess(user, trgSurveyId, 1)) {
			out.print(JsonUtil.createResultJsonString(7, Utilities.getMessage("global.noAccess", lang), null));
			return;
		} else {
			SurveyProxy srcSurvey = SurveyManager2.getSurvey(user, srcSurveyId);
			SurveyProxy trgSurvey = SurveyManager2.getSurvey(user, trgSurveyId);
			JSONObject result = JsonUtil.createResultObject(0, null, null);
			JSONArray nonEquivQuestions = new JSONArray();
			Boolean areEquivalent = new Boolean("true");
			result.put(AREEQUIVALENT_KEY, areEquivalent);
			// check if the two lists of questions are equivalent
			if (srcQuestionIds.length != trgQuestionIds.length) {
				result.put(AREEQUIVALENT_KEY, new Boolean("false"));
				result.put("resultDetail", "Number of source and target questions are not the same.");
				out.print(result.toJSONString());
				return;
			}
			// Every pair is checked even after a mismatch, so the response lists all
			// non-equivalent source ids, not just the first.
			for (int i=0;i<srcQuestionIds.length;i++) {
				int srcQId = srcQuestionIds[i];
				Question q1 = srcSurvey.getQuestionAt(srcQId);
				Question q2 = trgSurvey.getQuestionAt(trgQuestionIds[i]);
				boolean equivalent = false;
				// The comparison is chosen by the source question's type; if the target is of a
				// different class the pair stays non-equivalent, and other types fall back to the
				// general isEquivalent2.
				switch (q1.getQuestionType()) {
				case Question.QUESTION_RATING:
					if (q2 instanceof QuestionRating)
						equivalent = ((QuestionRating)q1).isEquivalentTo((QuestionRating)q2);
					break;
				case Question.QUESTION_NUMERIC:
					if (q2 instanceof QuestionNumeric)
						equivalent = ((QuestionNumeric)q1).isEquivalentTo((QuestionNumeric)q2);
					break;
				case Question.QUESTION_MULTIPLE:
					if (q2 instanceof QuestionMultiple)
						equivalent = ((QuestionMultiple)q1).isEquivalent5((QuestionMultiple)q2);
					break;
				case Question.QUESTION_MATRIX:
					if (q2 instanceof QuestionMatrix)
						equivalent = ((QuestionMatrix)q1).isEquivalent4((QuestionMatrix)q2);
					break;
				case Question.QUESTION_DROPDOWN:
					if (q2 instanceof QuestionDropdown)
						equivalent = ((QuestionDropdown)q1).isEquivalent3((QuestionDropdown)q2);
					break;
				default:
					equivalent = q1.isEquivalent2(q2);
					break;
				}
				if (!equivalent) {
					result.put(AREEQUIVALENT_KEY, new Boolean("false"));
					nonEquivQuestions.add(new Integer(srcQId));
				}
			}
			if ((Boolean)result.get(AREEQUIVALENT_KEY)) {
				int[] dataSource = srcQuestionIds;
				int[] dataTarget = trgQuestionIds;
				SurveyProxy origin = null;
				SurveyProxy destination = null;
				// Going the other way swaps both the surveys and the id arrays, so position i
				// still pairs the same two questions; e.g. the pair (3,4) then copies data from
				// question 4 into question 3.
				if (isDirectionToTarget) {
					origin = srcSurvey;
					destination = trgSurvey;
				} else {
					origin = trgSurvey;
					destination = srcSurvey;
					dataSource = trgQuestionIds;
					dataTarget = srcQuestionIds;
				}
            	
	            RespondentCopier copier = new RespondentCopier(this, origin, destination, dataSource, dataTarget);
	            // The copy runs on its own thread, so the response is printed at once and only
	            // reports that the questions matched, not that the copy finished.
	            Thread cpThread = new Thread(copier);
	            cpThread.start();
				out.print(result.toJSONString());
			} else {
				// The nonEquivalentQuestions key appears only when at least one pair failed.
				if (0 < nonEquivQuestions.size()) {
					result.put("nonEquivalentQuestions", nonEquivQuestions);
				}
				out.print(result.toJSONString());
			}
		}
	}

	/**
	 * Builds the JSON for one folder and returns null for a null folder, so a subfolder that could
	 * not be loaded gets a null content. A SurveySecurityException while reading the lists leaves
	 * them null, and the folder then has no surveys or folders entries.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject buildFolderJson(User2 user, SurveyFolder folder, boolean recursive, boolean includeSurveys, boolean includePolls, boolean includeFolders, boolean root) {
		if (folder == null) return null;
		ArrayList surveys = null;
		ArrayList childFolders = null;
		try {
			surveys = folder.getSurveys();
			childFolders = folder.getSubFolders();
		} catch (SurveySecurityException e) {
			// Ignored; the lists stay null.
		}
		JSONObject folderJson = null;
		if (root)
			folderJson = JsonUtil.createResultObject(0, null, null);
		else
			folderJson = new JSONObject();
		// collect surveys
		JSONArray surveyarr = null;
		JSONArray pollsarr = null;
		// The loop runs only if surveys or polls are wanted; items whose attribute is 2 go to the
		// polls array and all others to surveys, each kept only if the user passes the survey
		// access check. E.g. with includeSurveys only and attributes null, 2 and 1, two entries
		// land in surveys and the polls key is omitted.
		for (int i=0;surveys!=null && i < surveys.size() && (includeSurveys || includePolls);i++) {
			if (surveyarr == null)
			surveyarr = new JSONArray();
			if (pollsarr == null)
			pollsarr = new JSONArray();
			ListItem item = (ListItem)surveys.get(i);
			if (item != null && hasSurveyAccess(user, item.getListItemId(), 1)) {
				JSONObject json = new JSONObject();
				json.put("id", new Long(item.getListItemId()));
				json.put("name", item.getListItemName());
				Integer tc = (Integer)item.getAttribute();
				if (tc != null && tc.intValue() == 2) {
					if (includePolls) pollsarr.add(json);
				} else {
					if (includeSurveys) surveyarr.add(json);
				}
			}
		}
		// Empty arrays are left out, so callers must treat a missing surveys, polls or folders key
		// as empty.
		if (surveyarr != null && 0 < surveyarr.size()) {
			folderJson.put("surveys", surveyarr);
		}
		if (pollsarr != null && 0 < pollsarr.size()) {
			folderJson.put("polls", pollsarr);
		}
		// collect folders
		JSONArray folderarr = null;
		for (int i=0;childFolders!=null && i < childFolders.size() && includeFolders;i++) {
			if (folderarr == null)
			folderarr = new JSONArray();
			ListItem item = (ListItem)childFolders.get(i);
			if (item != null && hasFolderAccess(user, item.getListItemId(), 1)) {
				JSONObject json = new JSONObject();
				json.put("id", new Long(item.getListItemId()));
				json.put("name", item.getListItemName());
				// Recursion descends into every accessible subfolder with the same flags and root
				// false, so the depth of the JSON follows the folder tree.
				if (recursive) {
					SurveyFolder folder2 = null;
					try {
						folder2 = SurveyManager2.getSurveyFolder(user, item.getListItemId());
					} catch (PersistenceException e) {
						// Ignored; the content is then built from a null folder.
					}
					json.put("content", buildFolderJson(user, folder2, recursive, includeSurveys, includePolls, includeFolders, false));
				}
				if (includeFolders) folderarr.add(json);
			}
		}
		if (folderarr != null && 0 < folderarr.size())
			folderJson.put("folders", folderarr);
		return folderJson;
	}
	
	public void getQuestions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException {
		setJsonResponseType(response);
		User2 user = ActionUtil.getUser(request);
		String lang = ActionUtil.getUserLanguage(request);
		PrintWriter out = response.getWriter();
		long surveyId = Util.getRequestLongValue(request, "surveyId", 0);
		if (log.isInfoEnabled()) log.info(getLogStartText(user) + "is getting survey questions with Ajax for survey " + surveyId + ".");
		if (!hasSurveyAccess(user, surveyId, 1)) {
			out.print(JsonUtil.createResultJsonString(7, Utilities.getMessage("global.noAccess", lang), null));
			return;
		} else {
			SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
			// Questions are listed in survey order with only id and text, together with the survey
			// name.
			ArrayList questions = survey.getQuestions();
			JSONArray questionarr = new JSONArray();
			for (int i=0;i<questions.size();i++) {
				Question q = (Question)questions.get(i);
				JSONObject json = new JSONObject();
				json.put("id", new Long(q.getQuestionId()));
				json.put("questionText", q.getQuestionText());
				questionarr.add(json);
			}
			JSONObject result = JsonUtil.createResultObject(0, null, null);
			result.put("questions", questionarr);
			result.put("surveyName", survey.getSurveyName());
			out.print(result.toJSONString());
		}
	}

    public void getQuestionMultipleOptions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException {
        setJsonResponseType(response);
        User2 user = ActionUtil.getUser(request);
        String lang = ActionUtil.getUserLanguage(request);
        PrintWriter out = response.getWriter();
        long surveyId = Util.getRequestLongValue(request, "surveyId", 0);
        if (log.isInfoEnabled()) log.info(getLogStartText(user) + "is getting question multiple options with Ajax for survey " + surveyId + ".");
        if (!hasSurveyAccess(user, surveyId, 1)) {
            out.print(JsonUtil.createResultJsonString(7, Utilities.getMessage("global.noAccess", lang), null));
            return;
        } else {
            SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
            ArrayList questions = survey.getQuestions();
            JSONArray arr = new JSONArray();
            for (int i = 0; i < questions.size(); i++) {
                Question q = (Question) questions.get(i);
                if (!(q instanceof QuestionMultiple))
                    continue;
                JSONObject json = new JSONObject();
                // qNo is the 1-based position in the full question list, counting questions of
                // other types too; e.g. a rating question followed by a multiple-choice one gives
                // qNo 2. Option indexes, by contrast, start at 0.
                json.put("qNo", new Long(i + 1));
                json.put("questionText", q.getQuestionText());
                JSONArray arrOptions = new JSONArray();
                ArrayList options = ((QuestionMultiple)q).getOptions();
                for (int j = 0; j < options.size(); j++) {
                    QuestionMultipleOption opt = (QuestionMultipleOption)options.get(j);
                    JSONObject optionsJson = new JSONObject();
                    optionsJson.put("index", new Long(j));
                    String txt = opt.getText();
                    if (j == (options.size()-1)) {
                        // The last option's text gets converted separately.
                        txt = Utilities.getOtherOptionText(txt);
                    }
                    optionsJson.put("text", txt);
                    arrOptions.add(optionsJson);
                }
                json.put("options", arrOptions);
                arr.add(json);
            }
            JSONObject result = JsonUtil.createResultObject(0, null, null);
            result.put("questions", arr);
            out.print(result.toJSONString());
        }
    }
	
    private void setJsonResponseType(HttpServletResponse response) {
    	// The charset comes from system configuration and is set before any handler calls
    	// getWriter, since the servlet API fixes the writer's encoding when the writer is
    	// obtained.
    	String encoding = SystemGlobals.getCharacterEncoding();
    	response.setContentType("application/json; charset=" + encoding);
    }
}
