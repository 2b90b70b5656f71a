/*
 * Serves the admin screen where a survey's save-and-return settings are viewed and edited: an
 * enabled flag, a button label or image, and seven email and message texts. execute gates every
 * request (feature access, then rights on the survey, then an access-denied check on the loaded
 * survey) before handing over to the parent dispatch, which reaches the view, refreshed view and
 * save methods. The view copies stored settings into the form with copySurveyToForm; the save
 * validates with append, writes the form back, registers the survey and redirects.
 * populateSuperForm fills navigation, breadcrumbs and header for surveys whose code is 0.
 */
package com.bridalix.survey.view.admin.survey;

import errors.SurveyException;
import text.Strings;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.TextBundle;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class SurveySaveReturnAction extends AdminDispatchAction {
  private static final String LOOK_FEEL_SCREEN = "surveyLookFeel";
  public static final String SURVEY_SAVE_RETURN_SCREEN = "surveySaveReturn";
  /**
   * DEFAULT_STEP is the only mode populateSuperForm handles, and each caller in this class passes
   * it.
   */
  private static final int DEFAULT_STEP = 1;
  private static final Logger LOG = Logger.getLogger(Strings.get(244419));

  private static final String BUTTON_LABEL_PROPERTY = "saveReturnButtonLabel";
  private static final String EMAIL_BODY_PROPERTY = "saveReturnEmailBody";
  private static final String EMAIL_LABEL_PROPERTY = "saveReturnEmailLabel";
  private static final String EMAIL_SUBJECT_PROPERTY = "saveReturnEmailSubject";
  private static final String HELP_MSG_PROPERTY = "saveReturnHelpMsg";
  private static final String INVALID_EMAIL_MSG_PROPERTY = "saveReturnInvalidEmailMsg";
  private static final String LINK_SENT_MSG_PROPERTY = "saveReturnLinkSentMsg";
  private static final String SEND_BUTTON_LABEL_PROPERTY = "saveReturnSendButtonLabel";

  public ActionForward execute(ActionMapping mapping,
                                  ActionForm form,
                                  HttpServletRequest req,
                                  HttpServletResponse res)
                           throws Exception {
    // The form is cast without a check, so the mapping must bind this action to a
    // SurveySaveReturnForm or a ClassCastException follows.
    SurveySaveReturnForm saveReturnForm = (SurveySaveReturnForm) form;
    long surveyId = saveReturnForm.getSurveyId();
    User user = AdminViewUtils.getCurrentUser(req);
    // Checks run in a fixed order and each failure logs and returns a forward instead of
    // dispatching: feature access first, then rights on the survey, then the access-denied check,
    // which needs the loaded survey.
    if (!AccessControl.hasFeatureAccess(user, 3)) {
      LOG.info(buildUserLabel(user) + Strings.get(417988));
      return forwardTertiary(mapping, req, res, (AdminActionForm) form);
    }
    
    // Either right 2 or right 12 on the survey is enough; the second call runs only when the first
    // is false.
    boolean authorised = canManageObject(user, surveyId, 2) || 
      canManageObject(user, surveyId, 12);
    if (!authorised) {
      // The survey is not loaded yet, so the name for the log comes from LookupCache rather than
      // from the survey.
      String surveyName = LookupCache.lookup(3, surveyId);
      if (LOG.isInfoEnabled()) LOG.info(buildUserLabel(user) + Strings.get(419653) + surveyName + Strings.get(387533)
          + surveyId + Strings.get(411481));
      return forwardTertiary(mapping, req, res, saveReturnForm);
    }
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    if (AdminViewUtils.isAccessDenied(user, survey)) {
      if (LOG.isInfoEnabled()) LOG.info(buildUserLabel(user) + Strings.get(419653) + survey.getSessionOwner() + Strings.get(387533)
          + surveyId + Strings.get(418114));
      return forwardPrimary(mapping, req, res, saveReturnForm);
    }
    // start is called only after all three checks pass and before the dispatch, so every handler
    // method runs after it.
    survey.start();
    return super.execute(mapping, form, req, res);
  }
  
  protected ActionForward unspecified(ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest req,
                                      HttpServletResponse res)
                               throws Exception {
    // Delegates to viewSurveySaveReturn, so this path also reloads the stored settings into the
    // form.
    return viewSurveySaveReturn(mapping, form, req, res);
  }
  
  public ActionForward viewSurveySaveReturn(ActionMapping mapping, 
                                            ActionForm form,
                                            HttpServletRequest req, 
                                            HttpServletResponse res)
                                     throws Exception {
    User user = AdminViewUtils.getCurrentUser(req);
    SurveySaveReturnForm saveReturnForm = (SurveySaveReturnForm) form;
    long surveyId = saveReturnForm.getSurveyId();
    if (LOG.isInfoEnabled()) LOG.info(buildUserLabel(user) + Strings.get(419596) + saveReturnForm.getSurveyName()
                                      + Strings.get(402707) + surveyId + Strings.get(387539));
  
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    // Overwrites whatever the request put into the form with the stored settings, so this view
    // shows the saved state.
    copySurveyToForm(req, saveReturnForm, user, survey);
    // Navigation, breadcrumbs and header are filled only when the survey's code is 0; for other
    // codes the page is forwarded without them.
    if (survey.getCode() == 0) populateSuperForm(mapping, (AdminActionForm) form, req, res, DEFAULT_STEP);
    return forwardTo(mapping, req, Strings.get(419461));
  }
  
  /**
   * Unlike viewSurveySaveReturn this never calls copySurveyToForm, so values already in the form,
   * such as those just submitted, are redisplayed instead of the stored ones.
   */
  public ActionForward viewSurveySaveReturnRefreshed(ActionMapping mapping, 
                                                     ActionForm form,
                                                     HttpServletRequest req, 
                                                     HttpServletResponse res)
                                               throws Exception {
    User user = AdminViewUtils.getCurrentUser(req);
    SurveySaveReturnForm saveReturnForm = (SurveySaveReturnForm) form;
    long surveyId = saveReturnForm.getSurveyId();
    if (LOG.isInfoEnabled()) LOG.info(buildUserLabel(user) + Strings.get(419528) + saveReturnForm.getSurveyName()
        + Strings.get(402707) + surveyId + Strings.get(387539));
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    if (survey.getCode() == 0) populateSuperForm(mapping, (AdminActionForm) form, req, res, DEFAULT_STEP);
    return forwardTo(mapping, req, Strings.get(419461));
  }
  
  public ActionForward saveSurveySaveReturn(ActionMapping mapping, 
                                            ActionForm form,
                                            HttpServletRequest req, 
                                            HttpServletResponse res)
                                     throws Exception {
    User user = AdminViewUtils.getCurrentUser(req);
    SurveySaveReturnForm saveReturnForm = (SurveySaveReturnForm) form;
    long surveyId = saveReturnForm.getSurveyId();
    // The name is read from LookupCache before anything changes and is used only in the log line
    // after the save.
    String surveyName = LookupCache.lookup(3, surveyId);
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    // The page furniture is set up before validation so that, if append finds errors, the
    // redisplayed page still has its navigation and header.
    if (survey.getCode() == 0) populateSuperForm(mapping, (AdminActionForm) form, req, res, DEFAULT_STEP);
    
    ActionMessages errors = append(saveReturnForm);
    // With any error the request goes back to the edit page with the messages, and nothing is
    // written to the survey.
    if (hasAnyMessages(errors)) return forwardWithMessages(mapping, req, Strings.get(419461), null, errors);
    
    // From here each form value is written back: the enabled flag, label and image are passed to
    // the survey, and the seven texts go to its TextBundle, each setValue letter pairing with the
    // getValue letter copySurveyToForm reads, e.g. the email label goes in through setValueH and
    // comes back from getValueH.
    survey.setDirty(saveReturnForm.isSaveReturnEnabled());
    survey.removeName(saveReturnForm.getSaveReturnButtonLabel());
    survey.removeKey(saveReturnForm.getSaveReturnButtonImage());
    TextBundle textBundle = survey.getSessionFilter();
    textBundle.setValueH(saveReturnForm.getSaveReturnEmailLabel());
    textBundle.setValueN(saveReturnForm.getSaveReturnSendButtonLabel());
    textBundle.setValueK(saveReturnForm.getSaveReturnEmailSubject());
    textBundle.setValueL(saveReturnForm.getSaveReturnEmailBody());
    textBundle.setValueO(saveReturnForm.getSaveReturnInvalidEmailMsg());
    textBundle.setValueM(saveReturnForm.getSaveReturnLinkSentMsg());
    textBundle.setValueG(saveReturnForm.getSaveReturnHelpMsg());
    
    // Called after all fields are written, so the survey passed in carries every change from this
    // request.
    SurveyManager.registerSurvey(user, survey);
    if (LOG.isInfoEnabled()) LOG.info(buildUserLabel(user) + Strings.get(419478) + surveyName + Strings.get(402707)
                                      + surveyId + Strings.get(387539));
    // Reloads the form from the survey after registering, so it holds the values as the survey now
    // reports them.
    copySurveyToForm(req, saveReturnForm, user, survey);
    // The redirect URL carries the survey id as a parameter, so the page reached after the
    // redirect can load the same survey.
    String[][] params = new String[][] { { Strings.get(256486), Strings.get(405821) }, { Strings.get(-23318),  "" + surveyId } };
    return createSuccessRedirect(mapping, req, Util.createUrl(mapping, Strings.get(405803), params));
  }

  protected void populateSuperForm(ActionMapping mapping,
                                   AdminActionForm form,
                                   HttpServletRequest req,
                                   HttpServletResponse res,
                                   int mode)
                            throws Exception {
    SurveySaveReturnForm saveReturnForm = (SurveySaveReturnForm) form;
    long surveyId = saveReturnForm.getSurveyId();
    // Navigation is loaded for every mode; only the breadcrumbs, page actions and header depend on
    // the mode.
    loadObjectNavigation(mapping, form, req, surveyId);
    String[][] params = new String[][] {{Strings.get(-23318),  surveyId +"" }};

    // confirmExit is set before the switch, so it holds for every mode, including ones the switch
    // ignores.
    form.setConfirmExit(true);
    // Only DEFAULT_STEP is handled; any other mode leaves breadcrumbs, page actions and header
    // untouched.
    switch(mode) {
      case DEFAULT_STEP:
        loadBreadcrumbsWithIndex(mapping, form, req, surveyId, 2, 2);
        loadPageActions(mapping, form, req, Strings.get(419413), params);
        setPageHeader(form, Strings.get(417761), Strings.get(419428), saveReturnForm.getSurveyName());
        break;
    }
  }
  
  /**
   * Copies the stored settings into the form, replacing every save-and-return value it held,
   * surveyName included; the seven texts come from the survey's TextBundle and the flag, label and
   * image from the survey itself.
   */
  private void copySurveyToForm(HttpServletRequest req, SurveySaveReturnForm form, User user, Survey survey) throws SurveyException {
    form.setSurveyName(survey.getSessionOwner());
    TextBundle textBundle = survey.getSessionFilter();
    form.setSaveReturnEnabled(survey.isSessionActive());
    form.setSaveReturnButtonLabel(survey.getSessionValue());
    form.setSaveReturnButtonImage(survey.getSessionKey());
    form.setSaveReturnEmailLabel(textBundle.getValueH());
    form.setSaveReturnEmailBody(textBundle.getValueL());
    form.setSaveReturnEmailSubject(textBundle.getValueK());
    form.setSaveReturnHelpMsg(textBundle.getValueG());
    form.setSaveReturnInvalidEmailMsg(textBundle.getValueO());
    form.setSaveReturnLinkSentMsg(textBundle.getValueM());
    form.setSaveReturnSendButtonLabel(textBundle.getValueN());
  }

  /**
   * Validates the form and collects every problem at once rather than stopping at the first: one
   * message per required text that Utilities.isNullOrEmpty reports as null or empty, all in the
   * form's user language.
   */
  private ActionMessages append(SurveySaveReturnForm form) {
    ActionMessages errors = new ActionMessages();
    String language = form.getUserLanguage();
    // The button needs a label or an image, not both: label empty and image set passes, and only
    // both empty adds an error.
    if (Utilities.isNullOrEmpty(form.getSaveReturnButtonLabel()) && Utilities.isNullOrEmpty(form.getSaveReturnButtonImage())) {
      addUtilisedMessage(errors, Strings.get(389472),
          Strings.get(418966), Strings.get(418996), language);
    }
    // Each of the seven texts is required on its own; for example an empty body with all else
    // filled adds exactly one message.
    if (Utilities.isNullOrEmpty(form.getSaveReturnEmailBody())) {
      addUtilisedMessage(errors, Strings.get(389472),
          Strings.get(419018), Strings.get(419051), language);
    }
    if (Utilities.isNullOrEmpty(form.getSaveReturnEmailLabel())) {
      addUtilisedMessage(errors, Strings.get(389472),
          Strings.get(419071), Strings.get(419100),language );
    }
    if (Utilities.isNullOrEmpty(form.getSaveReturnEmailSubject())) {
      addUtilisedMessage(errors, Strings.get(389472),
          Strings.get(419121), Strings.get(419157), language);
    }
    if (Utilities.isNullOrEmpty(form.getSaveReturnHelpMsg())) {
      addUtilisedMessage(errors, Strings.get(389472),
          Strings.get(419180), Strings.get(419211), language);
    }
    if (Utilities.isNullOrEmpty(form.getSaveReturnInvalidEmailMsg())) {
      addUtilisedMessage(errors, Strings.get(389472),
          Strings.get(419229), Strings.get(419265), language);
    }
    if (Utilities.isNullOrEmpty(form.getSaveReturnLinkSentMsg())) {
      addUtilisedMessage(errors, Strings.get(389472),
          Strings.get(419291), Strings.get(419326), language);
    }
    if (Utilities.isNullOrEmpty(form.getSaveReturnSendButtonLabel())) {
      addUtilisedMessage(errors, Strings.get(389472),
          Strings.get(419348), Strings.get(419387), language);
    }
    // An empty result lets the save go ahead; saveSurveySaveReturn tests it with hasAnyMessages.
    return errors;
  }
}
