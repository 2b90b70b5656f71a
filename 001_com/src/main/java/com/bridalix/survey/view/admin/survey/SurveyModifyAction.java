package com.bridalix.survey.view.admin.survey;
import text.Strings;

import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.constants.SurveyPropertyKeys;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base for actions that edit a survey. The check methods return null to mean "go ahead" and a
 * forward to stop the request.
 */
public abstract class SurveyModifyAction extends AdminViewDispatchAction {
  // Returns the highest access level the user holds on the survey (2 or 12), or -1 for none.
  protected int getSurveyModifyAccess(User2 user, long id) {
    // Level 2 is tested first, so a user holding both levels gets 2.
    if (hasSurveyAccess(user, id, 2))
      return 2;
    else if (hasSurveyAccess(user, id, 12))
      return 12;
    else
      return -1;
  }

  /**
   * Checks run in a fixed order: permission, then a lock held by another user, then existing
   * respondents. Each failure logs and returns its own forward (no access, survey locked,
   * respondents exist); null means editing may proceed.
   */
  protected ActionForward checkModifySurvey(ActionMapping mapping,
                                            AdminActionForm form, HttpServletRequest req,
                                            HttpServletResponse res, long surveyId,
                                            boolean checkPaymentAccess) {
    User2 user = ActionUtil.getUser(req);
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
      allowed = hasSurveyAccess(user, surveyId, 2);

    if (!allowed) {
      // The survey is not loaded yet at this point, so the name for the log comes from the resource
      // name cache.
      String surveyName = ResourceNameManager.getResourceName(3, surveyId);
      log.info(getLogStartText(user) + Strings.get(411458) + surveyName + Strings.get(387533)
                  + surveyId + Strings.get(411481));
      return prepareNoAccessPage(mapping, req, res, form);
    }
    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
    if (ActionUtil.isLockedForUser(user, survey)) {
      log.info(getLogStartText(user) + Strings.get(411458) + survey.getSurveyName() + Strings.get(387533)
          + surveyId + Strings.get(411503));
      return prepareSurveyLockedPage(mapping, req, res, form);
    }
    if (survey.hasRespondents()) {
      log.info(getLogStartText(user) + Strings.get(411458) + survey.getSurveyName() + Strings.get(387533)
          + surveyId + Strings.get(411537));
      return prepareRespondentsExistPage(mapping, req, res, form);
    }
    return null;
  }
  
  /**
   * Survey codes 0 and 2 take the survey checks and 1 the question library checks. Any other code
   * throws a SurveyException instead of returning a forward.
   */
  public ActionForward checkModifySurveyByContentType(ActionMapping mapping,
          AdminActionForm form, HttpServletRequest req,
          HttpServletResponse res, long id, boolean checkPaymentAccess) {
    SurveyProxy survey = SurveyManager2.getSurvey(ActionUtil.getUser(req), id);
    switch (survey.getContentType()) {
      case 0: return checkModifySurvey(mapping, form, req, res, id, checkPaymentAccess);
      case 1: return checkModifyQuestionLib(mapping, form, req, res, id);
      case 2: return checkModifySurvey(mapping, form, req, res, id, checkPaymentAccess);
      default: throw new SurveyException(Strings.get(411428) + survey.getContentType() + Strings.get(85691) + id);
    }
  }
  
  /**
   * Question libraries ignore checkPaymentAccess and use a single permission test.
   */
  protected ActionForward checkModifyQuestionLib(ActionMapping mapping,
                                       AdminActionForm form, HttpServletRequest req,
                                       HttpServletResponse res, long id) {
    User2 user = ActionUtil.getUser(req);
    if (!hasResourceAccess(user, 10, id, 2)) {
      String libName = ResourceNameManager.getResourceName(10, id);
      log.info(getLogStartText(user) + Strings.get(411374) + libName + Strings.get(387533)
          + id + Strings.get(411415));
      return prepareNoAccessPage(mapping, req, res, form);
    }
    SurveyProxy qlib = SurveyManager2.getSurvey(user, id);
    if (ActionUtil.isLockedForUser(user, qlib)) {
      return prepareQuestionLibraryLockedPage(mapping, req, res, form, qlib.getSurveyName());
    }
    return null;
  }

  /**
   * Always forwards to the same target; userFullName does not affect the result.
   */
  protected ActionForward prepareQuestionLibraryLockedPage(ActionMapping mapping, HttpServletRequest req, 
		   HttpServletResponse res, AdminActionForm form, String userFullName) {
	  return prepareForward(mapping, req, Strings.get(411349));
  }

  /**
   * Flags the survey's branching as out of date after its questions changed, so the branching
   * screens warn until the branches are checked (see ActionUtil.addBranchWarnings).
   */
  protected void setBranchCheckNeeded(User2 user, long surveyId) {
    SurveyManager2.getSurvey(user, surveyId).setAttribute(SurveyPropertyKeys.BRANCH_OUT_OF_DATE, "true");
  }
  
  protected abstract void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest req, HttpServletResponse res, int mode);
}
