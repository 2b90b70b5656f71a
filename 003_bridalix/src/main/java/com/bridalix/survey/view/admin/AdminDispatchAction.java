package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;

/**
 *	Base class for the administrator actions.
 */

public abstract class AdminDispatchAction extends DispatchAction
{
	// Logger for administrator actions.
	protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.AdminDispatchAction");


	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	/**
	 *	Checks access to the specified folder.
	 */

	protected boolean hasFolderAccess(User2 user, long folderId, int accessRight)
	{
		return SurveyManager2.hasFolderAccess(user, folderId, accessRight);
	}


	/**
	 *	Checks access to the specified user. Users have access to themselves, except for access right 10.
	 */

	protected boolean hasUserAccess(User2 user, long userId, int accessRight)
	{
		// Access right 10 is never granted through self-access and always goes through
		// UserManager. A null user skips the self check.
		if (user != null && user.getUserId() == userId && accessRight != 10) return true;
		return UserManager.hasAccessToUser(user, userId, accessRight);
	}


	/**
	 *	Checks access to every user in the list.
	 */

	protected boolean hasUserListAccess(User2 user, ArrayList userIds, int accessRight)
	{
		// Entries must be ListItem objects. An empty list passes, and checking stops at the first
		// user without access.
		for (int i = 0; i < userIds.size(); i++) {
			if (!hasUserAccess(user, ((ListItem) userIds.get(i)).getListItemId(), accessRight)) return false;
		}

		return true;
	}


	/**
	 *	Checks access to the specified survey.
	 */

	protected boolean hasSurveyAccess(User2 user, long surveyId, int accessRight)
	{
		return SurveyManager2.hasSurveyAccess(user, surveyId, accessRight);
	}


	/**
	 *	Checks access to the specified report.
	 */

	protected boolean hasReportAccess(User2 user, long surveyId, long reportId, int accessRight)
	{
		try {
			// Only SurveySecurityException becomes false. Any other exception reaches the caller.
			ReportManager.requireReportAccess(user, surveyId, reportId, accessRight);
			return true;
		} catch (SurveySecurityException sse) {
			return false;
		}
	}


	/**
	 *	Checks access to the specified resource.
	 */

	protected boolean hasResourceAccess(User2 user, int targetType, long targetId, int accessRight)
	{
		try {
			// As with reports, only SurveySecurityException is turned into false.
			AccessControl.checkAccess(user, targetType, targetId, accessRight);
			return true;
		} catch (SurveySecurityException sxe) {
			return false;
		}
	}


	/**
	 *	Returns true if the user is the super user.
	 */

	protected boolean isSuperUser(User2 user)
	{
		return AccessControl.isSuperUser(user);
	}


	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	/**
	 *	Debug log - start text for the given user.
	 */

	public String getLogStartText(User2 user)
	{
		return ActionUtil.getLogStartText(user);
	}


	/**
	 *	Debug log - start text for the user of the request.
	 */

	protected String getLogStartText(HttpServletRequest rq)
	{
		return getLogStartText(ActionUtil.getUser(rq));
	}


	/**
	 *	Once the user is logged in, store some information in session used by other pages.
	 */

	protected void prepareUserSession(HttpServletRequest rq, User2 user)
	{
		// user must not be null.
		log.info("User " + user.getLogin() + " has logged in.");

		long userId = user.getUserId();
		HttpSession session = rq.getSession();

		// Other pages read these session keys by name, so renaming one breaks them.
		session.setAttribute("USER", user);
		session.setAttribute("USER_ID", new Long(userId));

		// Set locale
		String lang = user.getPreferences().getLanguage();
		// Without a language preference, the session keeps its current locale.
		if (!Utilities.isNullOrEmpty(lang)) {
			setLocale(rq, new Locale(lang));
		}

		// Store recent items in the session object.
		session.setAttribute("recentItemsList", Util.loadRecentItems(userId));
	}

	public boolean hasMoveFolderAccess(User2 user) {
		boolean isFolderMoveForSuperUsersOnly = Utilities.isTrue(SystemGlobals.getProperty("bridalix.setup.folderMoveForSuperUsersOnly"));
		
		// With the setting on, only super users may move folders. Otherwise every user may.
		return (isFolderMoveForSuperUsersOnly && isSuperUser(user)) || (isFolderMoveForSuperUsersOnly == false);
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
}
