/*
 * Serves an admin page for deleting a survey's stored responses, as two Struts dispatch methods.
 * viewDeleteResponses checks feature access and per-survey permission, warns when an attached
 * report is flagged, presets the form to incomplete-only deletion and builds the page chrome
 * through populateSuperForm before forwarding. deleteResponses repeats both checks, then deletes
 * either all or only incomplete responses according to the form's delete status, logs the outcome
 * and redirects. A failed check in either method logs the user and forwards through
 * forwardTertiary without touching any data.
 */
package com.bridalix.survey.view.admin.report;

import app.report.ReportManager;
import app.report.SurveyDocument;
import app.exception.SurveyException;
import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class DeleteResponsesAction extends AdminDispatchAction {

    private static final String DELETE_RESPONSES = "deleteResponses";

    /**
     * Renders the confirmation page; the survey id comes from a request value defaulting to 0,
     * while populateSuperForm later reads the id held on the form.
     */
    public ActionForward viewDeleteResponses(ActionMapping mapping, 
            ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        
        DeleteResponsesForm f = (DeleteResponsesForm)form;
        User user = AdminViewUtils.getCurrentUser(request);

        // Load the survey.
        long surveyId = Util.getRequestLongValue(request, 
                StringTable.getString(-23318), 0L);
        Survey survey = SurveyManager.getSurvey(user, surveyId);
        // The value from getSessionOwner serves as the survey's display name in log lines and as
        // the form's resource name.
        String surveyName = survey.getSessionOwner();

        // Ensures the user has access to this feature.
        if (!AccessControl.hasFeatureAccess(user, 42)) {
            AppLog.info(buildUserLabel(user) + StringTable.getString(479841));
            return forwardTertiary(mapping, request, response, f);
        }
        
        // Ensures the user has the required permission on the survey.
        if (!canManageObject(user, surveyId, 7)) {
            AppLog.info(buildUserLabel(user) 
                    + StringTable.getString(479880)
                    + surveyName + StringTable.getString(402707)
                    + surveyId + StringTable.getString(387539));
            return forwardTertiary(mapping, request, response, f);
        }

        // The isInfoEnabled guard skips building the long concatenated message when info logging
        // is off.
        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(user) 
                    + StringTable.getString(480050)
                    + surveyName 
                    + StringTable.getString(402707)
                    + surveyId 
                    + StringTable.getString(336143));
        }

        // The result only adds a warning message; the page is still rendered and both deletion
        // choices stay available.
        if (!allResponsesDeletable(user, survey)) {
            ActionMessages messages = new ActionMessages();
            addWarningMessage(messages, StringTable.getString(480099));
            addMessages(request, messages);
        }
        
        // setDeleteAll(false) stores the form's incomplete value in deleteStatus, so the choice
        // shown first is to delete only incomplete responses.
        f.setDeleteAll(false);
        f.setDeleteAllMessage(Utilities.translate(StringTable.getString(480132), f.getUserLanguage()));
        f.setDeleteIncompleteMessage(Utilities.translate(StringTable.getString(480158), f.getUserLanguage()));
        
        // Sets the resource name.
        f.setResourceName(surveyName);
        
        // Mode -1 is the only mode populateSuperForm handles, so passing it is what loads the page
        // actions and header.
        populateSuperForm(mapping, f, request, response, -1);
        
        return forwardTo(mapping, request, StringTable.getString(480194));
    }
    
    /**
     * Performs the deletion chosen on the confirmation page; the survey id is taken from the form,
     * not from a request parameter.
     */
    public ActionForward deleteResponses(ActionMapping mapping, 
            ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        DeleteResponsesForm f = (DeleteResponsesForm)form;
        User user = AdminViewUtils.getCurrentUser(request);

        long id = f.getSurveyId();
        
        // Ensures the user has access to this feature.
        if (!AccessControl.hasFeatureAccess(user, 42)) {
            AppLog.info(buildUserLabel(user) + StringTable.getString(479841));
            return forwardTertiary(mapping, request, response, f);
        }

        // Loads the survey.
        Survey survey = SurveyManager.getSurvey(user, id);

        // Ensures the user has the required permission on the survey.
        if (!canManageObject(user, id, 7)) {
            AppLog.info(buildUserLabel(user) 
                    + StringTable.getString(479880)
                    + survey.getSessionOwner() + StringTable.getString(402707)
                    + id + StringTable.getString(387539));
            return forwardTertiary(mapping, request, response, f);
        }

        // getDeleteAll is true only when deleteStatus equals the form's delete-all value; any
        // other submitted string, including the incomplete value, takes the else branch.
        if (f.getDeleteAll()) {
            // Deletes all responses for this survey.
            RespondentManager.deleteAllResponses(user, survey);

            if (AppLog.isInfoEnabled()) {
                AppLog.info(buildUserLabel(user) 
                    + StringTable.getString(479943)
                    + survey.getSessionOwner() 
                    + StringTable.getString(402707)
                    + id
                    + StringTable.getString(387539));
            }
        }
        else {
            // Deletes all incomplete responses for this survey.
            RespondentManager.deleteIncompleteResponses(user, survey);

            if (AppLog.isInfoEnabled()) {
                AppLog.info(buildUserLabel(user) 
                        + StringTable.getString(479978)
                        + survey.getSessionOwner() 
                        + StringTable.getString(402707)
                        + id
                        + StringTable.getString(387539));
            }
        }
        
        // Redirects with the survey id as a request parameter.
        String url = Util.createUrl(mapping,
                                    StringTable.getString(406462), 
                                    new String[][] { { StringTable.getString(256486), 
                                                       StringTable.getString(406476) }, 
                                                     { StringTable.getString(-23318), 
                                                       id + "" }
                                                    });

        // The target URL carries two name/value pairs, the second being the survey id as decimal
        // text, so the next page reopens the same survey.
        return createRedirectWithTwoParams(mapping, request, url, StringTable.getString(480025));
    }

    /**
     * Populates the super <code>AdminActionForm</code>.
     */
    protected void populateSuperForm(ActionMapping mapping, 
                                     AdminActionForm form, 
                                     HttpServletRequest request,
                                     HttpServletResponse response,
                                     int mode) throws Exception {
        User user = AdminViewUtils.getCurrentUser(request);
        DeleteResponsesForm f = (DeleteResponsesForm)form;
        long id = f.getSurveyId();

        Survey survey = SurveyManager.getSurvey(user, id);

        // Navigation and breadcrumbs are loaded for every mode; only the switch below depends on
        // mode.
        loadObjectNavigation(mapping, form, request, id);

        loadBreadcrumbsWithIndex(mapping, form, request, id, 
                2, 7);

        // Any mode other than -1 leaves page actions and header unset.
        switch (mode) {
            case -1 : {
                // id + "" turns the long into decimal text, for example 1052 becomes "1052", as
                // the parameter value.
                String[][] params = {{StringTable.getString(-23318), id + ""}};
                // The page-action set is picked by survey.isDirty(): one string key when the
                // survey is dirty, another when it is not.
                loadPageActions(mapping, form, request, 
                        survey.isDirty() 
                                ? StringTable.getString(469911) 
                                : StringTable.getString(469926),
                        params);
                setPageHeader(form, StringTable.getString(479770),
                                    StringTable.getString(479814),
                                    f.getResourceName());
                break;
            }
        }
    }
    
    /**
     * Checks the reports attached to the survey.
     * @return false if at least one existing report has any of the
     * checked flags set, true otherwise.
     */
    private boolean allResponsesDeletable(User user, Survey survey) throws SurveyException {
        // Each element is expected to be a Long report id; any other element type makes the cast
        // below throw ClassCastException.
        ArrayList list = survey.getSessionItems();
        
        for (int i=0; i<list.size(); i++) {
            long reportId = ((Long)list.get(i)).longValue();
            // Ids without a stored report are skipped without opening anything.
            if (ReportManager.getInstance().hasReport(reportId)) {
                SurveyDocument doc = ReportManager.openReport(user, reportId, 0);
                // A null document is treated as unflagged and does not block deletion.
                if (doc != null) {
                    boolean hasProtected = doc.hasNumber(4);
                    boolean hasSensitive = doc.hasNumber(1);
                    boolean hasUserInfo = doc.hasNumber(2);
                    // The loop returns on the first flagged report, so later ids are never opened.
                    if (hasProtected || hasSensitive || hasUserInfo) {
                        return false;
                    }
                }
            }
        }
        
        // Reached when no report is flagged, including when the survey has no report ids at all.
        return true;
    }
}
