/*
 * Loads a survey's display texts into a SurveyTextsForm, lets the user merge stored header and
 * footer snippets into the edit fields, and writes the edited texts back. execute gates every
 * request: it checks feature access, then survey access under either of two permission codes, then
 * whether another user holds the lock. Only after these checks does it take the lock and hand the
 * request to the matching method. The survey's poll flag chooses the sub-screen code, which sets
 * the action menu, the page title and the look-and-feel screen that saving redirects to.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ItemDescriptor;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class manages the data transfer between the surveyTexts screen and the db.
 */
public class SurveyTextsAction extends AdminViewDispatchAction {

  /**
   * Action-menu targets; populateSuperForm picks one by sub-screen so the menu leads to the poll
   * or the survey look-and-feel screen.
   */
  private static final String SURVEY_LOOK_FEEL_SCREEN = "surveyLookFeel";
  private static final String POLL_LOOK_FEEL_SCREEN = "pollLookFeel";
  public static final String SURVEY_TEXTS_SCREEN = "surveyTexts";
 
  /**
   * Sub-screen codes for populateSuperForm. SURVEY_TEXTS_TYPE is also the list type used when
   * fetching stored header and footer lists, for polls as well.
   */
  private static final int SURVEY_TEXTS_TYPE = 1;
  private static final int POLL_TEXTS_TYPE = 2;

  protected static Logger log = Logger.getLogger(SurveyTextsAction.class.getName());
  /**
   * Set as the form's anchor by viewSurveyTextsRefreshed. When several snippets are chosen at
   * once, the last one handled wins, in the order header, tablet, mobile, footer.
   */
  private static final String HEADER_ANCHOR = "headerAnchor";
  private static final String TABLET_HEADER_ANCHOR = "tabletHeaderAnchor";
  private static final String MOBILE_HEADER_ANCHOR = "mobileHeaderAnchor";
  private static final String FOOTER_ANCHOR = "footerAnchor";

  /**
   * Checks if the view is accessible to the user and if so, directs the request
   * to the matching method.
   * @param mapping The ActionMapping used to select this instance
   * @param form The ActionForm bean for this request (if any)
   * @param request The HTTP request we are processing
   * @param response The HTTP response we are creating
   */
  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    SurveyTextsForm actionForm = (SurveyTextsForm)form;
    long surveyId = actionForm.getSurveyId();
    User2 user = ActionUtil.getUser(request);
   
    // The feature check comes first, so a user without it gets the no-access page before the
    // survey is looked up.
    if (!AccessControl.hasPluginFeatureAccess(user, 3)) {
      log.info(getLogStartText(user) + "does not have access to edit survey feature.");
      return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
    }

    // Either permission code 2 or 12 grants access; the empty branch only lets execution continue.
    if (hasSurveyAccess(user, surveyId, 2) || hasSurveyAccess(user, surveyId, 12)) {
      // user can view/edit the survey texts
    }
    else {
      // The name is fetched only for the denial log line.
      String surveyName = ResourceNameManager.getResourceName(3, surveyId);
      if (log.isInfoEnabled()) {
        log.info(getLogStartText(user) + "cannot access survey texts '" + surveyName + "' (id " + surveyId + "): permission denied.");
      }
      return prepareNoAccessPage(mapping, request, response, actionForm);
    }

    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
    // The lock check runs only after the permission checks pass, so only permitted users reach the
    // locked page.
    if (ActionUtil.isLockedForUser(user, survey)) {
      if (log.isInfoEnabled()) {
        log.info(getLogStartText(user) + "cannot access survey texts for '" + survey.getSurveyName() + "' (id " + surveyId + "): survey is locked by another user.");
      }
      return prepareSurveyLockedPage(mapping, request, response, actionForm);
    }
    // The lock is taken on every request that passes, including a plain view, before the request
    // is passed to the matching method.
    survey.acquireLock();
    return super.execute(mapping, form, request, response);
  }

  public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    // Requests with no action fall back to the plain view.
    return viewSurveyTexts(mapping, form, request, response);
  }
 
  public ActionForward viewSurveyTexts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    User2 user = ActionUtil.getUser(request);
    SurveyTextsForm actionForm = (SurveyTextsForm)form;
    long surveyId = actionForm.getSurveyId();

    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
    populateForm(actionForm, user, survey);
    // Any survey that is not a poll uses SURVEY_TEXTS_TYPE.
    int screen = survey.isPoll() ? POLL_TEXTS_TYPE : SURVEY_TEXTS_TYPE;
    // populateForm runs first so the survey name is on the form for the page title and the log
    // line.
    populateSuperForm(mapping, (AdminActionForm)form, request, response, screen);
    if (log.isInfoEnabled()) {
      log.info(getLogStartText(user) + "is viewing survey texts screen for survey '" + actionForm.getSurveyName() + "' (id " + surveyId + ").");
    }
    return prepareForward(mapping, request, SurveyTextsAction.SURVEY_TEXTS_SCREEN);
  }

  /**
   * Shows the texts screen after a stored header or footer has been chosen.
   * The chosen ids are reset so the same text is not appended twice.
   * */
  public ActionForward viewSurveyTextsRefreshed(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    User2 user = ActionUtil.getUser(request);
    SurveyTextsForm actionForm = (SurveyTextsForm)form;
    long surveyId = actionForm.getSurveyId();
    //if a header has been chosen, append its text
    if (0L < actionForm.getHeaderId()) {
      ItemDescriptor header = ResourceManager.getInstance().getHeader(user, actionForm.getHeaderId());
      if (actionForm.getHeader() != null) {
        actionForm.setHeader(actionForm.getHeader() + "\n" + header.getText());
      } else {
        actionForm.setHeader(header.getText());
      }
      actionForm.setAnchor(HEADER_ANCHOR);
    }
    if (0L < actionForm.getTabletHeaderId()) {
      ItemDescriptor header = ResourceManager.getInstance().getHeader(user, actionForm.getTabletHeaderId());
      if (actionForm.getTabletHeader() != null) {
        actionForm.setTabletHeader(actionForm.getTabletHeader() + "\n" + header.getText());
      } else {
        actionForm.setTabletHeader(header.getText());
      }
      actionForm.setAnchor(TABLET_HEADER_ANCHOR);
    }
    if (0L < actionForm.getMobileHeaderId()) {
      ItemDescriptor header = ResourceManager.getInstance().getHeader(user, actionForm.getMobileHeaderId());
      if (actionForm.getMobileHeader() != null) {
        actionForm.setMobileHeader(actionForm.getMobileHeader() + "\n" + header.getText());
      } else {
        actionForm.setMobileHeader(header.getText());
      }
      actionForm.setAnchor(MOBILE_HEADER_ANCHOR);
    }
    //if a footer has been chosen, append its text
    if (0L < actionForm.getFooterId()) {
      ItemDescriptor footer = ResourceManager.getInstance().getFooter(user, actionForm.getFooterId());
      if (actionForm.getFooter() != null) {
        actionForm.setFooter(actionForm.getFooter() + "\n" + footer.getText());
      } else {
        actionForm.setFooter(footer.getText());
      }
      actionForm.setAnchor(FOOTER_ANCHOR);
    }

    // The stored snippet lists are set again so the select boxes are filled on the re-shown page.
    actionForm.setHeaderList(ResourceManager.getInstance().getHeaderList(user, SURVEY_TEXTS_TYPE));
    actionForm.setTabletHeaderList(ResourceManager.getInstance().getTabletHeaderList(user, SURVEY_TEXTS_TYPE));
    actionForm.setMobileHeaderList(ResourceManager.getInstance().getMobileHeaderList(user, SURVEY_TEXTS_TYPE));
    actionForm.setFooterList(ResourceManager.getInstance().getFooterList(user, SURVEY_TEXTS_TYPE));
    actionForm.setHeaderId(0l);
    actionForm.setTabletHeaderId(0l);
    actionForm.setMobileHeaderId(0l);
    actionForm.setFooterId(0l);

    // The survey is loaded here only for its poll flag. The edited texts on the form are not
    // replaced from the survey, so unsaved edits survive the refresh.
    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
    int screen = survey.isPoll() ? POLL_TEXTS_TYPE : SURVEY_TEXTS_TYPE;
    populateSuperForm(mapping, (AdminActionForm)form, request, response, screen);
    if (log.isInfoEnabled()) {
      log.info(getLogStartText(user) + "is viewing survey texts screen (refreshed) for survey '" + actionForm.getSurveyName() + "' (id " + surveyId + ").");
    }
    return prepareForward(mapping, request, SurveyTextsAction.SURVEY_TEXTS_SCREEN);
  }

  public ActionForward saveSurveyTexts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    User2 user = ActionUtil.getUser(request);
    SurveyTextsForm actionForm = (SurveyTextsForm)form;
    long surveyId = actionForm.getSurveyId();
    // The name is read only for the log line after the update.
    String surveyName = ResourceNameManager.getResourceName(3, surveyId);

    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

    // Each text passes through sanitizeXSSifEnabled with false before it is stored. The snippet
    // texts below go through the same call.
    survey.setSurveyHeading(Util.sanitizeXSSifEnabled(actionForm.getSurveyHeading(), false));
    survey.setSurveyIntro(Util.sanitizeXSSifEnabled(actionForm.getSurveyIntro(), false));
    survey.setHeader(Util.sanitizeXSSifEnabled(actionForm.getHeader(), false));
    survey.setTabletHeader(Util.sanitizeXSSifEnabled(actionForm.getTabletHeader(), false));
    survey.setMobileHeader(Util.sanitizeXSSifEnabled(actionForm.getMobileHeader(), false));
    survey.setFooter(Util.sanitizeXSSifEnabled(actionForm.getFooter(), false));
    survey.setThankYouNote(Util.sanitizeXSSifEnabled(actionForm.getThankYouNote(), false));
    // The window title is stored only for surveys, and the two poll labels only for polls; the
    // other form values are not written.
    if (!survey.isPoll()) {
      survey.getSurveyTexts().setWindowTitle(Util.sanitizeXSSifEnabled(actionForm.getSurveyWindowTitle(), false));
    }
    else {
      //For polls, the see-results and total-count labels are stored
      survey.setPollSeeResultText(Util.sanitizeXSSifEnabled(actionForm.getPollSeeResultLabel(), false));
      survey.setPollTotalText(Util.sanitizeXSSifEnabled(actionForm.getPollTotalCountLabel(), false));
    }

    // The survey is written before any snippet is stored.
    SurveyManager2.updateSurvey(user, survey);

    // if both name and value is defined for header, footer they are saved
    if (!Utilities.isNullOrEmpty(actionForm.getHeaderName()) && !Utilities.isNullOrEmpty(actionForm.getHeader())) {
      // The constructor argument differs by kind: 1 for header, 3 for tablet header, 5 for mobile
      // header, 2 for footer.
      ItemDescriptor header = new ItemDescriptor(1);
      header.setName(actionForm.getHeaderName());
      header.setText(Util.sanitizeXSSifEnabled(actionForm.getHeader(), false));
      ResourceManager.getInstance().createHeaderFooter(user, header);
    }
    // if both name and value is defined for header, footer they are saved
    if (!Utilities.isNullOrEmpty(actionForm.getTabletHeaderName()) && !Utilities.isNullOrEmpty(actionForm.getTabletHeader())) {
      ItemDescriptor header = new ItemDescriptor(3);
      header.setName(actionForm.getTabletHeaderName());
      header.setText(Util.sanitizeXSSifEnabled(actionForm.getTabletHeader(), false));
      ResourceManager.getInstance().createHeaderFooter(user, header);
    }
    // if both name and value is defined for header, footer they are saved
    if (!Utilities.isNullOrEmpty(actionForm.getMobileHeaderName()) && !Utilities.isNullOrEmpty(actionForm.getMobileHeader())) {
      ItemDescriptor header = new ItemDescriptor(5);
      header.setName(actionForm.getMobileHeaderName());
      header.setText(Util.sanitizeXSSifEnabled(actionForm.getMobileHeader(), false));
      ResourceManager.getInstance().createHeaderFooter(user, header);
    }
    if (!Utilities.isNullOrEmpty(actionForm.getFooterName()) && !Utilities.isNullOrEmpty(actionForm.getFooter())) {
      ItemDescriptor footer = new ItemDescriptor(2);
      footer.setName(actionForm.getFooterName());
      footer.setText(Util.sanitizeXSSifEnabled(actionForm.getFooter(), false));
      ResourceManager.getInstance().createHeaderFooter(user, footer);
    }

    log.info(getLogStartText(user) + "has updated survey texts for survey '" + surveyName + "' (id " + surveyId + ").");

    String forwardUrl = null;
    // The poll flag chooses which look-and-feel view the redirect opens.
    if (survey.isPoll()) {
      forwardUrl = Util.createUrl(mapping, "surveyLookFeel_do", new String[][] {
        {"action", "viewPollLookFeel"}, {"surveyId", surveyId + ""}
      });
    }
    else {
      forwardUrl = Util.createUrl(mapping, "surveyLookFeel_do", new String[][] {
        {"action", "viewSurveyLookFeel"}, {"surveyId", surveyId + ""}
      });
    }
    return prepareConfirmSavedRedirect(mapping, request, forwardUrl);
  }

  @Override
  protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int subScreen) {
    SurveyTextsForm actionForm = (SurveyTextsForm)form;
    long surveyId = actionForm.getSurveyId();
    setCrumbs(mapping, form, request, surveyId, 2, 2);
    setContextGuideSurvey(mapping, form, request, surveyId);
    String[][] idParams = new String[][] {
      {
        "surveyId", surveyId + ""
      }
    };
    // Exit confirmation is switched on for both sub-screens.
    form.setConfirmExit(true);
   
    // A sub-screen other than 1 or 2 sets neither the action menu nor the page attributes.
    switch (subScreen) {
      case SURVEY_TEXTS_TYPE:
        setActionMenu(mapping, form, request, SURVEY_LOOK_FEEL_SCREEN, idParams);
        setPageAttributes(form, "images/big/text_edit_48_48.png", "survey.texts.mainTextsTitle", actionForm.getSurveyName());
        break;
      case POLL_TEXTS_TYPE:
        setActionMenu(mapping, form, request, POLL_LOOK_FEEL_SCREEN, idParams);
        setPageAttributes(form, "images/big/text_edit_48_48.png", "survey.texts.mainTextsTitle.polls", actionForm.getSurveyName());
        break;
    }
  }
 
  /**
   * Fills the form from the survey and the stored header and footer lists.
   */
  private void populateForm(SurveyTextsForm actionForm, User2 user, SurveyProxy survey) {
    actionForm.setIsPoll(survey.isPoll());
    actionForm.setSurveyName(survey.getSurveyName());
    actionForm.setSurveyHeading(survey.getSurveyHeading());
    actionForm.setSurveyIntro(survey.getSurveyIntro());
    actionForm.setHeader(survey.getHeader());
    // Every list is fetched with SURVEY_TEXTS_TYPE, whether the survey is a poll or not.
    actionForm.setHeaderList(ResourceManager.getInstance().getHeaderList(user, SURVEY_TEXTS_TYPE));
    actionForm.setTabletHeader(survey.getTabletHeader());
    actionForm.setTabletHeaderList(ResourceManager.getInstance().getTabletHeaderList(user, SURVEY_TEXTS_TYPE));
    actionForm.setMobileHeader(survey.getMobileHeader());
    actionForm.setMobileHeaderList(ResourceManager.getInstance().getMobileHeaderList(user, SURVEY_TEXTS_TYPE));
    actionForm.setFooter(survey.getFooter());
    actionForm.setFooterList(ResourceManager.getInstance().getFooterList(user, SURVEY_TEXTS_TYPE));
    actionForm.setThankYouNote(survey.getThankYouNote());
    // The window title is copied for polls too, although saveSurveyTexts stores it only for
    // surveys.
    actionForm.setSurveyWindowTitle(survey.getSurveyTexts().getWindowTitle());
    // For surveys that are not polls the poll labels are not copied, so the form keeps whatever
    // values it already held.
    if (survey.isPoll()) {
      actionForm.setPollSeeResultLabel(survey.getPollSeeResultText());
      actionForm.setPollTotalCountLabel(survey.getPollTotalText());
    }
  }

}
