/*
 * Base for Struts dispatch actions that gives subclasses access checks and session setup for the
 * signed-in user. Each check hands off to SurveyManager2, UserManager, ReportManager or
 * AccessControl, and some turn a SurveySecurityException into false. storeSurveyInSession saves
 * the user, its id, its preferred locale and its recent-items list in the HTTP session.
 */
package com.bridalix.survey.view.admin;

import app.exception.SurveyException;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.FIFOMenuList;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;

/**
 * Base for actions needing to check access and keep the user's details in
 * the session.
 */
public abstract class BaseSurveyDispatchAction extends DispatchAction {

  /**
   * Static, so one logger is shared by every subclass and instance.
   */
  protected static Logger log = Logger.getLogger(I.I_2.I(487339));

  /**
   * Check access to a survey.
   */
  protected boolean checkSurveyAccess(User2 user, long tid, int mid)
      throws AccessDeniedException, SurveyException {
    return SurveyManager2.hasFolderAccess(user, tid, mid);
  }

  /**
   * Checks access, but lets users reach their own id unless the access type
   * is 10.
   */
  protected boolean checkSurveyAccessOrOwner(User2 user, long tid, int mid) 
      throws SurveyException {
    // Owner shortcut: with a non-null user whose id equals tid and mid other than 10, access is
    // granted without asking UserManager. For example, user id 7, tid 7, mid 3 gives true, while
    // mid 10 or tid 8 goes to UserManager. A null user is always delegated.
    if (null == user || user.getUserId() != tid || mid == 10) {
      return UserManager.hasAccessToUser(user, tid, mid);
    } else {
      // User is the owner so allow access
      return true;
    }
  }

  /**
   * Checks access for every item in the list.
   */
  protected boolean checkAllListItemsAccess(User2 user, ArrayList listItems, 
      int mid) throws SurveyException {
    // Stops at the first denied item, and an empty list returns true. Each element is cast to
    // ListItem, so any other type throws ClassCastException.
    for (int i = 0; i < listItems.size(); i++) {
      if (!checkSurveyAccessOrOwner(user, ((ListItem) listItems.get(i)).getListItemId(), 
          mid)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks access through the survey service.
   */
  protected boolean checkGroupAccess(User2 user, long rid, int mid)
      throws AccessDeniedException, SurveyException {
    return SurveyManager2.hasSurveyAccess(user, rid, mid);
  }

  /**
   * Checks access to a report.
   */
  protected boolean checkReportAccess(User2 user, long rid, long oid, int mid)
      throws SurveyException {
    try {
      ReportManager.requireReportAccess(user, rid, oid, mid);
    } catch (SurveySecurityException ade) {
      return false;
    }
    return true;
  }

  /**
   * Checks whether the user has the given permission.
   */
  protected boolean checkSurveyPermission(User2 user, int model, long tid, int mid) {
    try {
      // AccessControl signals denial by throwing, so a normal return means permission is granted.
      AccessControl.checkAccess(user, model, tid, mid);
    } catch (SurveySecurityException ade) {
      return false;
    }
    return true;
  }

  /**
   * Convenience method to check if user is an administrator.
   */
  protected boolean isSurveyOwnerOrAdmin(User2 user) {
    // The result is only the superuser status from AccessControl.
    return AccessControl.isSuperUser(user);
  }

  /**
   * Describes the user for logging.
   */
  protected String describeSurvey(User2 user) {
    // A null user gets fixed text instead of a NullPointerException.
    if (null != user) {
      return I.I_2.I(85923) + user.getLogin() + I.I_2.I(72784) +
          user.getUserId() + I.I_2.I(405107);
    } else {
      return I.I_2.I(487418);
    }
  }

  protected String describeSurveyFromRequest(HttpServletRequest request) {
    return describeSurvey(ActionUtil.getUser(request));
  }

  /**
   * Stores the signed-in user in the session.
   */
  protected void storeSurveyInSession(HttpServletRequest request, User2 user) {
    // Requires a non-null user, because its login and id are read right away.
    log.info(I.I_2.I(85923) + user.getLogin() + I.I_2.I(487394));
    long userId = user.getUserId();

    // Save user details in current session
    HttpSession session = request.getSession();
    // The user object and its id, boxed as a Long, go under separate session keys.
    session.setAttribute(I.I_2.I(91212), user);
    session.setAttribute(I.I_2.I(487410), new Long(
        userId));

    // Use the user's language if one is set
    String lang = user.getPreferences().getLanguage();
    // The locale changes only when a non-empty language is set; otherwise the request keeps its
    // current locale.
    if (!Utilities.isNullOrEmpty(lang)) {
      setLocale(request, new Locale(lang));
    }

    // Reload and save recently viewed items
    FIFOMenuList recentItems = Util.loadRecentItems(
        userId);
    // The recent items are reloaded from the user id, replacing any list already in the session.
    session.setAttribute(I.I_2.I(483247), recentItems);
  }
}
