/*
 * Shows the system status screen to super users. A request without a dispatch method goes through
 * unspecified to viewSystemStatus. That method sends other users to the no-access page, fills the
 * SystemStatusForm with current counts, sets the page chrome in populateSuperForm and forwards to
 * the viewSystemStatus mapping. Online users, cached respondents and the hourly respondent counts
 * are read here. The running-survey entry and every total are set to the localized loading text.
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class SystemStatusAction extends AdminViewDispatchAction {
    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.setup.SystemStatusAction");

    private static final String VIEW_SYSTEM_STATUS = "viewSystemStatus";
    /**
     * Passed to populateSuperForm, whose override below does not read its action argument.
     */
    protected static final int VIEW_CONTENT_ACTION = -1;
    
    private static final String SETUP_BASIC = "setupBasic";

    @Override
	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		return viewSystemStatus(mapping, form, request, response);
	}

	/**
     * Display system status
     */
    public ActionForward viewSystemStatus(ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response
                                     )
    {
    	SystemStatusForm statusForm = (SystemStatusForm)form;
    	User2 user = ActionUtil.getUser(request);

    	// Runs before any statistics are read, so a user who fails the check triggers none of the
    	// lookups below.
    	if (!isSuperUser(user))
    	{
    		return prepareNoAccessPage(mapping, request, response, statusForm);
    	}
        if (log.isInfoEnabled())
		{
			log.info(getLogStartText(user) +"is viewing system status screen");
		}

        populateStatistics(statusForm, request);
    	populateSuperForm(mapping, (AdminActionForm)form, request, response, VIEW_CONTENT_ACTION);
        return prepareForward(mapping, request, VIEW_SYSTEM_STATUS);
    }

    private void populateStatistics(SystemStatusForm statusForm, HttpServletRequest request)
    {
    	// Dereferences the user's preferences with no null check. It is only reached after the
    	// super-user check in viewSystemStatus.
    	String language = ActionUtil.getUser(request).getPreferences().getLanguage();
    	// The online user count is the size of the login cache at this moment.
    	statusForm.setOnlineUserCount(UserManager.getLoginCache().size());
    	
    	// The same localized text fills the running-surveys entry and every total below, so the
    	// page shows it in place of a number.
    	String loadingMsg = Utilities.getMessage("global.loading", new Locale(language));
    	statusForm.setRunningSurveys(loadingMsg);

    	//Statistics
    	statusForm.setOngoingRespondents(CacheManager.getRespondentKeys().size());

    	int inProgressRespondents = RespondentManager.getCompletedRespondentCount();
    	int completedRespondents = RespondentManager.getInProgressRespondentCount();
    	statusForm.setRespondentsStartedLastHour(inProgressRespondents);
    	statusForm.setRespondentsCompletedLastHour(completedRespondents);
    	// Per-minute rates use integer division of the hourly count. A count of 119 gives 1, and
    	// any count below 60 gives 0.
    	statusForm.setRespondentsStartedPerMinute(inProgressRespondents/60);
    	statusForm.setRespondentsCompletedPerMinute(completedRespondents/60);

    	statusForm.setTotalSurveyCount(loadingMsg);
    	statusForm.setTotalRespondentCount(loadingMsg);
    	statusForm.setTotalUserCount(loadingMsg);
    	statusForm.setTotalFolderCount(loadingMsg);
    	statusForm.setTotalReportPortalCount(loadingMsg);
    	statusForm.setTotalPanelistCount(loadingMsg);
    	statusForm.setTotalInvitationCount(loadingMsg);
    }

    /*********************************************************************
     *
     * Configure SuperForm attributes
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping,
    								 AdminActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response,
    								 int action)
    {
    	String language = ActionUtil.getUserLanguage(request);

        // The "setup" context guide and the SETUP_BASIC action menu place this page in the setup
        // section.
        setContextGuide(mapping, form, request, "setup", (String[][]) null, true);
        setCrumbs(mapping, form, request, 0L, 4);
        String title = Utilities.getMessage("systemInfo.title", language);
        
        // Holds one key/value pair, action=viewSystemSettings, which is passed with "setup_do" to
        // setRecentItem.
        String[][] params = new String[1][2];
        params[0] = new String[]{"action","viewSystemSettings"};
        setRecentItem(mapping, request, "images/medium/box_content/setup_16_16.gif", title, "setup_do", params);
        setActionMenu(mapping, form, request, SETUP_BASIC, (String[][]) null);

    	// Null here because the box title message takes no arguments.
    	String messageArgs = null;
    	setPageAttributes(form, "images/big/system_status_48_48.png", "systemInfo.boxtitle.viewSystemStatus", messageArgs);
    	
    }
}
