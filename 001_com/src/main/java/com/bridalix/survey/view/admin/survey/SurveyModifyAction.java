package com.bridalix.survey.view.admin.survey;
import text.Strings;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.User;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.exception.ViewException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base for actions that edit a survey. The check methods return null to mean "go ahead" and a
 * forward to stop the request.
 */
public abstract class SurveyModifyAction extends AdminDispatchAction {
  // Returns the highest access level the user holds on the survey (2 or 12), or -1 for none.
  protected int getSurveyModifyAccess(User user, long id) throws SurveyException, errors.SurveyException {
    // Level 2 is tested first, so a user holding both levels gets 2.
    if (canManageObject(user, id, 2))
      return 2;
    else if (canManageObject(user, id, 12))
      return 12;
    else
      return -1;
  }

  /**
   * Checks run in a fixed order: permission, then isAccessDenied on the loaded survey, then
   * pending changes. Each failure logs and returns its own forward (tertiary, primary, secondary);
   * null means editing may proceed.
   */
  protected ActionForward checkModifySurvey(ActionMapping mapping,
                                            AdminActionForm form, HttpServletRequest req,
                                            HttpServletResponse res, long surveyId,
                                            boolean checkPaymentAccess) throws Exception {
    User user = AdminViewUtils.getCurrentUser(req);
    boolean allowed;

    // With checkPaymentAccess either level 2 or 12 is enough; without it, only level 2 passes.
    if (checkPaymentAccess) {
      switch(getSurveyModifyAccess(user, surveyId)) {
        case 2:
        case 12:
          allowed = true; break;
        default:
          allowed = false;
      }
    }
    else
      allowed = canManageObject(user, surveyId, 2);

    if (!allowed) {
      // The survey is not loaded yet at this point, so the name for the log comes from the lookup
      // cache.
      String surveyName = LookupCache.lookup(3, surveyId);
      logger.info(buildUserLabel(user) + Strings.get(411458) + surveyName + Strings.get(387533)
                  + surveyId + Strings.get(411481));
      return forwardTertiary(mapping, req, res, form);
    }
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    if (AdminViewUtils.isAccessDenied(user, survey)) {
      logger.info(buildUserLabel(user) + Strings.get(411458) + survey.getSessionOwner() + Strings.get(387533)
          + surveyId + Strings.get(411503));
      return forwardPrimary(mapping, req, res, form);
    }
    if (survey.hasPendingChanges()) {
      logger.info(buildUserLabel(user) + Strings.get(411458) + survey.getSessionOwner() + Strings.get(387533)
          + surveyId + Strings.get(411537));
      return forwardSecondary(mapping, req, res, form);
    }
    return null;
  }
  
  /**
   * Survey codes 0 and 2 take the survey checks and 1 the question library checks. Any other code
   * throws app.exception.SurveyException instead of returning a forward.
   */
  public ActionForward checkModifySurveyByContentType(ActionMapping mapping,
          AdminActionForm form, HttpServletRequest req,
          HttpServletResponse res, long id, boolean checkPaymentAccess) throws Exception {
    Survey survey = SurveyManager.getSurvey(AdminViewUtils.getCurrentUser(req), id);
    switch (survey.getCode()) {
      case 0: return checkModifySurvey(mapping, form, req, res, id, checkPaymentAccess);
      case 1: return checkModifyQuestionLib(mapping, form, req, res, id);
      case 2: return checkModifySurvey(mapping, form, req, res, id, checkPaymentAccess);
      default: throw new app.exception.SurveyException(Strings.get(411428) + survey.getCode() + Strings.get(85691) + id);
    }
  }
  
  /**
   * Question libraries ignore checkPaymentAccess and use a single permission test.
   */
  protected ActionForward checkModifyQuestionLib(ActionMapping mapping,
                                       AdminActionForm form, HttpServletRequest req,
                                       HttpServletResponse res, long id) throws Exception {
    User user = AdminViewUtils.getCurrentUser(req);
    if (!AccessControl.hasPermission(user, 10, id, 2)) {
      String libName = LookupCache.lookup(10, id);
      logger.info(buildUserLabel(user) + Strings.get(411374) + libName + Strings.get(387533)
          + id + Strings.get(411415));
      return forwardTertiary(mapping, req, res, form);
    }
    Survey qlib = SurveyManager.getSurvey(user, id);
    if (AdminViewUtils.isAccessDenied(user, qlib)) {
      return prepareQuestionLibraryLockedPage(mapping, req, res, form, qlib.getSessionOwner());
    }
    return null;
  }

  /**
   * Always forwards to the same target; userFullName does not affect the result.
   */
  protected ActionForward prepareQuestionLibraryLockedPage(ActionMapping mapping, HttpServletRequest req, 
		   HttpServletResponse res, AdminActionForm form, String userFullName) throws ViewException {
	  return forwardTo(mapping, req, Strings.get(411349));
  }
  
  protected abstract void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest req, HttpServletResponse res, int mode) throws Exception;
}
