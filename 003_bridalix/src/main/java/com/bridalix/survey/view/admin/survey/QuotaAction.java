/*
 * Serves a survey's quota screen in the admin area as a Struts dispatch action. A request that
 * names no method falls through to viewQuotas, which checks feature access, edition and view
 * access, loads the survey, sets lock and modify state on the QuotaForm, and adds a quota-full
 * message when needed. It then calls the overridden populateSuperForm to set the guide, crumbs,
 * title, menus and recent item before forwarding to the quotas view.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.plugin.interfaces.menu.IPageActionSurvey;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * QuotaAction is the action used to Edit/Create a quotas
 */

public class QuotaAction extends SurveyModifyAction {
    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.survey.QuotaAction");

    private static final String QUOTAS_FORWARD = "quotas";
    private static final String SURVEY_ADMIN_MENU = "surveyAdmin";
    private static final int DEFAULT_INDEX = 0;

    /**
     * This is the default dispatch target when the request names no method, so a bare request
     * opens the quota screen.
     */
    protected ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        return viewQuotas(mapping, form, request, response);
    }

    public ActionForward viewQuotas(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuotaForm qForm = (QuotaForm) form;
        long surveyId = qForm.getSurveyId();

        // The checks run in this order: feature access, edition, then survey access at level 1.
        // Each failure returns before the survey is loaded, so a missing or foreign survey id
        // never reaches getSurvey.
        if (!AccessControl.hasPluginFeatureAccess(user, 70)) {
            log.info(getLogStartText(user) + "does not have access to quota feature.");
            // Both denial branches lead to the same no-access page; only the survey-level branch
            // logs the survey's resource name.
            return prepareNoAccessPage(mapping, request, response, qForm);
        }

        if (!SystemGlobals.hasEdition(1)) {
            return prepareLimitedEditionPage(mapping, request, response, qForm);
        }

        if (!hasSurveyAccess(user, surveyId, 1)) {
            // Uses resource type 3, the same type code that populateSuperForm gives the recent
            // survey item.
            String resourceName = ResourceNameManager.getResourceName(3, surveyId);
            log.info(getLogStartText(user) + "cannot view survey '" + resourceName + "' (id " + surveyId
                    + "): permission denied.");
            return prepareNoAccessPage(mapping, request, response, qForm);
        }

        SurveyProxy surveyProxy = SurveyManager2.getSurvey(user, surveyId);
        // Must run after the survey is loaded, because the confirm message depends on the survey's
        // lock state.
        populateLockState(mapping, request, qForm, user, surveyProxy);

        // A survey whose quota is full gets an info message on the quota screen. The screen
        // still opens.
        if (surveyProxy.isQuotaFull()) {
            ActionMessages messages = new ActionMessages();
            addUserInfoMessage(messages, "survey.closedByQuotas");
            saveMessages(request, messages);
        }
        log.info(getLogStartText(user) + "is viewing quota screen for survey '" + surveyProxy.getSurveyName()
                + "' (id " + surveyId + ").");

        // Passes the form as an AdminActionForm; the override casts it back to QuotaForm, so this
        // action must always be mapped with a QuotaForm.
        populateSuperForm(mapping, (AdminActionForm) form, request, response, DEFAULT_INDEX);
        return prepareForward(mapping, request, QUOTAS_FORWARD);
    }

    /**
     * Sets a confirmation text only when the survey is not yet locked: the lock message and the
     * continue prompt, in the user's language, joined by a newline. An already locked survey
     * leaves the form's message as it was. Modify access comes from a separate level-2 check and
     * does not depend on the lock state.
     */
    private void populateLockState(ActionMapping mapping, HttpServletRequest request, QuotaForm qForm, User2 user,
            SurveyProxy surveyProxy) {
        if (!surveyProxy.isLocked()) {
            String language = user.getPreferences().getLanguage();
            String lockMessage = Utilities.getMessage("survey.lockMessage", language);
            String continueMessage = Utilities.getMessage("global.confirm.continue", language);
            qForm.setConfirmLockMessage(lockMessage + "\n" + continueMessage);
        }
        qForm.setModifyAccess(hasSurveyAccess(user, qForm.getSurveyId(), 2));
    }

    /**
     * Loads the survey again through the system user rather than the request user, so the caller
     * must already have done the access checks, as viewQuotas does.
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
            HttpServletResponse response, int maxCrumbId) {
        QuotaForm qForm = (QuotaForm) form;
        long surveyId = qForm.getSurveyId();
        User2 user = SystemGlobals.getSystemUser();
        SurveyProxy surveyProxy = SurveyManager2.getSurvey(user, surveyId);
        String surveyName = surveyProxy.getSurveyName();
        // Holds one parameter pair, surveyId, which goes to setActionMenu together with the survey
        // admin menu name.
        String params[][] = { { "surveyId", surveyId + "" } };

        setContextGuideSurvey(mapping, form, request, surveyId);
        setCrumbs(mapping, form, request, surveyId, 2, 16);
        setPageAttributes(form, "images/big/quota_48_48.png", "quota.title", surveyName);
        setActionMenu(mapping, form, request, SURVEY_ADMIN_MENU, params);
        addPluginMenuItems(request, response, qForm, IPageActionSurvey.class.getName());
        form.setConfirmExit(true);

        // The recent item points back to the survey admin page (viewSurveyAdmin) for this survey,
        // not to the quota screen.
        MenuListItem item = Util.createRecentItem(mapping, request, "images/medium/box_content/survey_16_16.gif",
                surveyName, "surveyAdmin_do", new String[][] { { "action", "viewSurveyAdmin" },
                        { "surveyId", "" + surveyId } });
        item.setResourceType(3);
        item.setResourceId(surveyId);
        setRecentItem(request, item);
    }
}
