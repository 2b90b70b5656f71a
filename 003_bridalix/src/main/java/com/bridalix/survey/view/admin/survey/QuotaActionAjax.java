/*
 * Answers the Ajax calls of the quota editor. Each method writes one JSON string to the response
 * writer instead of returning a forward. Every method reads surveyId (0 when absent) and checks
 * survey access before loading the survey: level 1 for getQuotas and getQuotaGroups, level 2 for
 * the others. On failure it writes result code 7 with the localized no-access text and stops.
 * Otherwise it reads or changes quotas on the SurveyProxy and builds the reply with JsonQuota and
 * JsonUtil. deleteQuota, storeQuota and saveQuotaGroups call resetSurveyState after a change and
 * reply with result code 0 and the affected quota under 'quota'.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionGroup;
import com.bridalix.survey.business.QuestionGroupList;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminAjaxDispatchAction;
import com.bridalix.survey.view.json.JsonQuota;
import com.bridalix.survey.view.json.JsonUtil;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * QuotaActionAjax is the action used to Edit/Create a Quota groups with Ajax
 *
 */

public class QuotaActionAjax extends AdminAjaxDispatchAction {

    /**
     * Only reads data, so level 1 access is enough; the survey's whole quota list is turned into
     * JSON in the user's language.
     */
    public void getQuotas(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        User2 user = ActionUtil.getUser(request);
        String language = ActionUtil.getUserLanguage(request);
        PrintWriter writer = response.getWriter();
        long surveyId = Util.getRequestLongValue(request, "surveyId", 0L);

        if (!hasSurveyAccess(user, surveyId, 1)) {
            writer.print(JsonUtil.createResultJsonString(7,
                    Utilities.getMessage("global.noAccess", language), null));
            return;
        }

        SurveyProxy surveyProxy = SurveyManager2.getSurvey(user, surveyId);
        QuestionGroupList quotas = surveyProxy.getQuotaList();

        if (log.isInfoEnabled())
            log.info(getLogStartText(user) + "is requesting quotas with Ajax for survey: '" + surveyProxy.getSurveyName()
                + "' (id " + surveyId + ").");

        writer.print(JsonQuota.quotaListToJson(quotas, language, surveyProxy));
    }

    /**
     * The outcome depends on the quota's minId. With minId 0 or less, the quota is deleted and the
     * reply has only result code 0. With a positive minId, groupSize comes from the quota found at
     * minId. A top-level quota (parentId -1) is still deleted, and the reply shows a new
     * QuestionGroup built from its minId, maxId and level. Any other quota is kept: its group size
     * is set to 0, it gets zero sub-groups, and it is stored again. Example: minId 5 with parentId
     * 12 updates the quota and skips deleteQuota.
     */
    public void deleteQuota(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        User2 user = ActionUtil.getUser(request);
        PrintWriter writer = response.getWriter();
        long surveyId = Util.getRequestLongValue(request, "surveyId", 0L);
        String language = ActionUtil.getUserLanguage(request);

        if (!hasSurveyAccess(user, surveyId, 2)) {
            writer.print(JsonUtil.createResultJsonString(7,
                    Utilities.getMessage("global.noAccess", language), null));
            return;
        }
        SurveyProxy surveyProxy = SurveyManager2.getSurvey(user, surveyId);
        long quotaId = Util.getRequestLongValue(request, "quotaId", 0L);

        QuestionGroup quota = surveyProxy.findQuota(quotaId);

        // Created before the branch, so the 'quota' key is added only when minId is positive.
        JSONObject resultJson = JsonUtil.createResultObject(0, null, null);
        if (log.isInfoEnabled())
            log.info(getLogStartText(user) + "is deleting quotaId: " + quotaId + " with Ajax for survey: '"
                + surveyProxy.getSurveyName() + "' (id " + surveyId + ").");

        boolean multiplePages = false;
        if (0 < quota.getMinId()) {
            // The group size is read from the quota at minId, not from the quota being deleted.
            int groupSize = surveyProxy.findQuota(quota.getMinId()).getGroupSize();
            if (quota.getParentId() == -1)
                resultJson.put("quota", JsonQuota.quotaToMap(new QuestionGroup(quota.getMinId(), quota.getMaxId(), quota
                    .getLevel()), surveyProxy, groupSize));
            else {
                // Reset groups
                quota.setGroupSize(0);
                quota.createSubGroups(0);
                multiplePages = true;
                // updateQuota must follow the reset so the stored quota holds no groups;
                // multiplePages, set above, keeps deleteQuota from removing it afterwards.
                surveyProxy.updateQuota(quota);
                resultJson.put("quota", JsonQuota.quotaToMap(quota, surveyProxy, groupSize));
            }
        }

        // deleteQuota is called with the quota id only when the sub-group path above was not
        // taken.
        if (!multiplePages)
            surveyProxy.deleteQuota(quotaId);
        // Runs on every path past the access check, after whichever change was made.
        surveyProxy.resetSurveyState();
        writer.print(resultJson.toJSONString());
    }

    /**
     * Expects the 'quota' request parameter to hold a JSON object. Text that is not valid JSON
     * throws ParseException to the caller, and JSON that is not an object fails the cast.
     */
    public void storeQuota(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ParseException {
        User2 user = ActionUtil.getUser(request);
        PrintWriter writer = response.getWriter();
        long surveyId = Util.getRequestLongValue(request, "surveyId", 0L);
        String language = ActionUtil.getUserLanguage(request);

        if (!hasSurveyAccess(user, surveyId, 2)) {
            writer.print(JsonUtil.createResultJsonString(7,
                    Utilities.getMessage("global.noAccess", language), null));
            return;
        }
        JSONObject quotaObj = (JSONObject) new JSONParser().parse(request.getParameter("quota"));
        SurveyProxy surveyProxy = SurveyManager2.getSurvey(user, surveyId);
        QuestionGroup quota = JsonQuota.generateQuota(quotaObj, surveyProxy);

        if (log.isInfoEnabled())
            log.info(getLogStartText(user) + "is storing quotas with Ajax for survey: '" + surveyProxy.getSurveyName()
                + "' (id " + surveyId + "). quotaObj: " + quotaObj);

        // A positive quota id goes to updateQuota, which stores the quota again in place of the
        // old one. Zero or less means a new quota, which goes to addQuota.
        if (0 < quota.getQuotaId())
            surveyProxy.updateQuota(quota);
        else
            surveyProxy.addQuota(quota);

        surveyProxy.resetSurveyState();
        // The group size for the reply is read from 'parentQuestionNo' in the submitted JSON and
        // is 0 when that key is missing.
        int groupSize = JsonUtil.getInt(quotaObj, "parentQuestionNo", 0);

        JSONObject resultJson = JsonUtil.createResultObject(0, null, null);

        resultJson.put("quota", JsonQuota.quotaToMap(quota, surveyProxy, groupSize));
        writer.print(resultJson.toJSONString());
    }

    /**
     * Stores a whole flattened quota list in one call. JsonQuota.storeQuotas does the work and its
     * returned string is written out as it is; no resetSurveyState call follows in this method.
     * numberOfQuotas is 0 when the parameter is absent.
     */
    public void storeQuotas(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ParseException {
        User2 user = ActionUtil.getUser(request);
        PrintWriter writer = response.getWriter();
        // 'flatList' is parsed before the access check, so malformed JSON throws ParseException
        // even for a caller without level 2 access.
        JSONObject flatQuotaListObj = (JSONObject) new JSONParser().parse(request.getParameter("flatList"));
        long surveyId = Util.getRequestLongValue(request, "surveyId", 0L);
        String language = ActionUtil.getUserLanguage(request);

        if (!hasSurveyAccess(user, surveyId, 2)) {
            writer.print(JsonUtil.createResultJsonString(7,
                    Utilities.getMessage("global.noAccess", language), null));
            return;
        }
        SurveyProxy surveyProxy = SurveyManager2.getSurvey(user, surveyId);
        int numberOfQuotas = Util.getRequestIntValue(request, "numberOfQuotas", 0);

        if (log.isInfoEnabled())
            log.info(getLogStartText(user) + "is storing " + numberOfQuotas + " quota(s) with Ajax for survey: '"
                + surveyProxy.getSurveyName() + "' (id " + surveyId + "). flatQuotaListObj: " + flatQuotaListObj);

        writer.print(JsonQuota.storeQuotas(flatQuotaListObj, numberOfQuotas, surveyProxy));
    }

    /**
     * Replaces the groups of one quota from the 'quotaGroups' JSON, using 'groupName' as the
     * parent group name or a fixed default when it is absent. After storing, the reply's group
     * size is read from the quota at minId, or is 0 when minId is 0.
     */
    public void saveQuotaGroups(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ParseException {
        User2 user = ActionUtil.getUser(request);
        PrintWriter writer = response.getWriter();
        long surveyId = Util.getRequestLongValue(request, "surveyId", 0L);
        String language = ActionUtil.getUserLanguage(request);

        if (!hasSurveyAccess(user, surveyId, 2)) {
            writer.print(JsonUtil.createResultJsonString(7,
                    Utilities.getMessage("global.noAccess", language), null));
            return;
        }
        SurveyProxy surveyProxy = SurveyManager2.getSurvey(user, surveyId);
        long quotaId = Util.getRequestLongValue(request, "quotaId", 0L);
        QuestionGroup quota = surveyProxy.findQuota(quotaId);
        String parentGroupName = Util.getRequestStringValue(request, "groupName", "Untiteled group");
        if (log.isInfoEnabled())
            log.info(getLogStartText(user) + "is storing quotaGroup: " + parentGroupName + " with Ajax for survey: '"
                + surveyProxy.getSurveyName() + "' (id " + surveyId + ").");

        JsonQuota.storeQuotaGroups(quota, (JSONObject) new JSONParser().parse(request.getParameter("quotaGroups")),
                parentGroupName, surveyProxy);
        surveyProxy.resetSurveyState();
        JSONObject resultJson = JsonUtil.createResultObject(0, null, null);
        int groupSize = 0;
        long minId = quota.getMinId();
        if (minId != 0)
            groupSize = surveyProxy.findQuota(minId).getGroupSize();
        resultJson.put("quota", JsonQuota.quotaToMap(quota, surveyProxy, groupSize));
        writer.print(resultJson.toJSONString());
    }

    /**
     * Shows one quota's groups with level 1 access. groupIndex is -1 when not sent, and the group
     * size comes from the quota itself rather than from the quota at minId, as it does in the
     * store and delete replies.
     */
    public void getQuotaGroups(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        User2 user = ActionUtil.getUser(request);
        PrintWriter writer = response.getWriter();
        long surveyId = Util.getRequestLongValue(request, "surveyId", 0L);
        String language = ActionUtil.getUserLanguage(request);

        if (!hasSurveyAccess(user, surveyId, 1)) {
            writer.print(JsonUtil.createResultJsonString(7,
                    Utilities.getMessage("global.noAccess", language), null));
            return;
        }
        SurveyProxy surveyProxy = SurveyManager2.getSurvey(user, surveyId);
        long quotaId = Util.getRequestLongValue(request, "quotaId", 0L);
        QuestionGroup quotaGroup = surveyProxy.findQuota(quotaId);
        int groupIndex = Util.getRequestIntValue(request, "groupIndex", -1);

        int groupSize = quotaGroup.getGroupSize();

        JSONObject resultJson = JsonUtil.createResultObject(0, null, null);
        resultJson.put("quotaGroups", JsonQuota.choiceMapForQuota(quotaGroup, groupIndex, surveyProxy, groupSize));

        if (log.isInfoEnabled())
            log.info(getLogStartText(user) + "is getting qouta groups with Ajax for survey: '"
                + surveyProxy.getSurveyName() + "' (id " + surveyId + ").");

        writer.print(resultJson.toJSONString());
    }

    /**
     * Lists the questions a new quota can be placed on, each as a ResourceBean whose id is the
     * question's 1-based position. Only QuestionMultiple, QuestionDropdown and QuestionRating
     * questions qualify. With a positive quotaParentId, a question is skipped when that parent
     * quota already covers it; otherwise it is skipped when any quota in the survey does. Level 2
     * access is required even though nothing is changed.
     */
    public void getQuotaQuestions(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        User2 user = ActionUtil.getUser(request);
        String language = ActionUtil.getUserLanguage(request);
        PrintWriter writer = response.getWriter();
        long surveyId = Util.getRequestLongValue(request, "surveyId", 0L);

        if (!hasSurveyAccess(user, surveyId, 2)) {
            writer.print(JsonUtil.createResultJsonString(7,
                    Utilities.getMessage("global.noAccess", language), null));
            return;
        }
        long quotaParentId = Util.getRequestLongValue(request, "quotaParentId", 0L);
        SurveyProxy surveyProxy = SurveyManager2.getSurvey(user, surveyId);
        ArrayList resultList = new ArrayList();
        ArrayList questions = surveyProxy.getQuestions();

        for (int i = 0; i < questions.size(); i++) {
            Question question = (Question) questions.get(i);
            if (question instanceof QuestionMultiple || question instanceof QuestionDropdown
                    || question instanceof QuestionRating) {
                // Skip questions that already have a quota
                if (0 < quotaParentId) {
                    // The parent quota is looked up again for each qualifying question.
                    QuestionGroup group = surveyProxy.findQuota(quotaParentId);
                    if (JsonQuota.isQuotaOnQuestion(group, i + 1, surveyProxy))
                        continue;
                } else if (JsonQuota.containsQuestionQuota(surveyProxy.getQuotaList(), i + 1))
                    continue;
                ResourceBean resource = new ResourceBean();
                // Example: the third question in the list, at index 2, is reported with id 3, the
                // same number passed to the quota checks above.
                resource.setResourceId(i + 1L);
                resource.setResourceName(JsonQuota.formatText(question.getQuestionText(), true));
                resultList.add(resource);
            }
        }

        if (log.isInfoEnabled())
            log.info(getLogStartText(user) + "is getting qouta questions with Ajax for survey: '"
                + surveyProxy.getSurveyName() + "' (id " + surveyId + ").");

        writer.print(JsonUtil.resourceListToJson("questionList", resultList, language));
    }
}
