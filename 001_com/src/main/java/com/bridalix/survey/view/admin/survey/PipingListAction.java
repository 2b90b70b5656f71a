/*
 * Serves the admin pages that list, rename and delete a survey's pipings, plus a popup that
 * returns their names as an HTML fragment. execute checks the edition, the user's right to manage
 * the survey and access to the loaded survey, then calls survey.start() before handing the request
 * to the superclass for dispatch to a handler. The list and rename views build their page chrome
 * through populateSuperForm, while rename and delete finish with a redirect to the list. Each
 * handler reloads the survey through SurveyManager using the survey id on the form.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingDetailsMap;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class PipingListAction extends AdminDispatchAction {
  private static final String RENAME_PIPING_ACTION = "renamePiping";
  private static final String PIPING_LIST_ACTION = "pipingList";
  private static final String PIPING_LIST_SIMPLE_ACTION = "pipingListSimple";
  private static final String PIPING_RENAME_ACTION = "pipingRename";
  private static final String PIPING_RENAME_SIMPLE_ACTION = "pipingRenameSimple";

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    User user = AdminViewUtils.getCurrentUser(request);
    PipingListForm viewForm = (PipingListForm) form;
    long surveyId = viewForm.getSurveyId();
    // The edition check comes before any survey is loaded, so without that edition no handler runs
    // and the request goes to the alternate forward.
    if (!SystemGlobals.hasEdition(2)) {
      return forwardAlternate(mapping, request, response, viewForm);
    }
    // A refusal here is logged with the survey's name from LookupCache rather than by loading the
    // survey. The isInfoEnabled guard skips building the message when info logging is off.
    if (!canManageObject(user, surveyId, 2)) {
      String name = LookupCache.lookup(3, surveyId);
      if (logger.isInfoEnabled()) {
        logger.info(buildUserLabel(user) + StringTable.Strings.get(429780) + name + StringTable.Strings.get(387533) + surveyId + StringTable.Strings.get(418901));
      }
      return forwardTertiary(mapping, request, response, viewForm);
    } else {
      Survey survey = SurveyManager.getSurvey(user, surveyId);
      // A survey that loads but fails the access check goes to the primary forward. Only after
      // both checks pass is start() called and the request dispatched.
      if (AdminViewUtils.isAccessDenied(user, survey)) {
        return forwardPrimary(mapping, request, response, viewForm);
      }
      survey.start();
      return super.execute(mapping, form, request, response);
    }
  }

    /**
     * Get all PIPEs available.
     */
    public ActionForward getPopupPipingList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        PipingListForm pForm = (PipingListForm) form;
        Survey survey = SurveyManager.getSurvey(AdminViewUtils.getCurrentUser(request), pForm.getSurveyId());
        PipingDetailsMap pipings = survey.getOptions();
        StringBuffer stringBuffer = new StringBuffer();
        if (pipings != null) {
            PipingDetails[] pipingDetails = pipings.toArray2();
            for (int i = 0; i < pipingDetails.length; i++) {
                String pipingName = Util.htmlEncode(pipingDetails[i].getSourceName());
                stringBuffer.append(StringTable.Strings.get(246915))
                        .append(pipingName).append(StringTable.Strings.get(267090))
                        .append(pipingName).append(StringTable.Strings.get(246905));
            }
        }
        response.getWriter().print(stringBuffer.toString());
        return null;
    }

  /**
   * When no handler is named, this sets the form's action and then shows the same list view as
   * viewPipingList.
   */
  @Override
  public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    ((PipingListForm) form).setAction(StringTable.Strings.get(406535));
    return viewPipingList(mapping, form, request, response);
  }

  /**
   * Rebuilds the piping table from the current survey in the user's language on every view. It
   * then fills the page chrome with selector -1, which populateSuperForm maps to the list header.
   * The forward target depends only on getIsSimpleLayout.
   */
  public ActionForward viewPipingList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    PipingListForm viewForm = (PipingListForm) form;
    User user = AdminViewUtils.getCurrentUser(request);
    long surveyId = viewForm.getSurveyId();
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    viewForm.setPipingTable(AdminTableBuilder.buildPipingTable(survey, viewForm.getUserLanguage()));
    logger.info(buildUserLabel(user) + StringTable.Strings.get(429707) + survey.getSessionOwner() + StringTable.Strings.get(387533)
        + surveyId + StringTable.Strings.get(336143));
    populateSuperForm(mapping, (AdminActionForm) viewForm, request, response, -1);
    return (forwardTo(mapping, request, viewForm.getIsSimpleLayout() ? StringTable.Strings.get(429752)
        : StringTable.Strings.get(429769)));
  }

  /**
   * Copies the current name into newPipingName so the rename field starts with it, and sets
   * confirmExit. The warning goes in the first messages slot of forwardWithMessages, while
   * renamePiping passes validation errors in the second slot, so the same page can show either
   * kind. Selector -3 gives the rename header.
   */
  public ActionForward viewRenamePiping(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    PipingListForm viewForm = (PipingListForm) form;
    User user = AdminViewUtils.getCurrentUser(request);
    viewForm.setNewPipingName(viewForm.getPipingName());
    viewForm.setConfirmExit(true);
    viewForm.setAction(StringTable.Strings.get(429630));
    ActionMessages messages = new ActionMessages();
    addWarningMessage(messages, StringTable.Strings.get(429643));
    long surveyId = viewForm.getSurveyId();
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    logger.info(buildUserLabel(user) + StringTable.Strings.get(429665) + survey.getSessionOwner() + StringTable.Strings.get(387533)
        + surveyId + StringTable.Strings.get(336143));
    populateSuperForm(mapping, (AdminActionForm) viewForm, request, response, -3);
    return forwardWithMessages(mapping, request, viewForm.getIsSimpleLayout() ? StringTable.Strings.get(429517)
        : StringTable.Strings.get(429536), messages, null);
  }

  public ActionForward renamePiping(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    PipingListForm viewForm = (PipingListForm) form;
    User user = AdminViewUtils.getCurrentUser(request);
    long surveyId = viewForm.getSurveyId();
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    // When isSameText reports the names as the same, validation and every survey update are
    // skipped, but the log line and redirect still run.
    boolean pipingChanged = !Utilities.isSameText(viewForm.getNewPipingName(), viewForm.getPipingName());
    if (pipingChanged) {

      ActionMessages messages = SurveyFieldValidator.validateName(survey, StringTable.Strings.get(429503),
          viewForm.getNewPipingName(), pipingChanged, viewForm.getUserLanguage());

      // On validation errors the rename page is redisplayed with the same chrome (-3) as
      // viewRenamePiping, and the survey is left unchanged.
      if (hasAnyMessages(messages)) {
        populateSuperForm(mapping, (AdminActionForm) viewForm, request, response, -3);
        return forwardWithMessages(mapping, request, viewForm.getIsSimpleLayout() ? StringTable.Strings.get(429517)
            : StringTable.Strings.get(429536), null, messages);
      }
      // The details are read under the old name before applyPiping is called with that name. They
      // are then renamed and stored with setPipingDetails, so the stored object carries the new
      // name.
      PipingDetails piping = survey.getPipingDetails(viewForm.getPipingName());
      survey.applyPiping(viewForm.getPipingName());
      piping.setSourceName(viewForm.getNewPipingName());
      survey.setPipingDetails(piping);
    }
    logger.info(buildUserLabel(user) + StringTable.Strings.get(429549) + survey.getSessionOwner() + StringTable.Strings.get(387533)
        + surveyId + StringTable.Strings.get(336143));
    // Unlike deletePiping, this redirect carries only the survey id, not the simple-layout flag.
    String[][] params = { { StringTable.Strings.get(-23318), viewForm.getSurveyId() + "" } };
    String url = Util.createUrl(mapping, StringTable.Strings.get(406521), params);
    return createRedirectWithTwoParams(mapping, request, url, StringTable.Strings.get(429579));
  }

  public ActionForward deletePiping(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    PipingListForm viewForm = (PipingListForm) form;
    User user = AdminViewUtils.getCurrentUser(request);
    long surveyId = viewForm.getSurveyId();
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    String pipingName = viewForm.getPipingName();
    survey.applyPiping(pipingName);
    logger.info(buildUserLabel(user) + StringTable.Strings.get(429459) + pipingName + StringTable.Strings.get(429481) + survey.getSessionOwner() + StringTable.Strings.get(387533)
        + surveyId + StringTable.Strings.get(336143));
    // The redirect passes both the survey id and the layout flag, so the list reopens in the
    // layout it was opened from.
    String[][] params = { { StringTable.Strings.get(-23318), viewForm.getSurveyId() + "" },
        { StringTable.Strings.get(386316), viewForm.getIsSimpleLayout() + "" } };
    return createRedirect(mapping, request, StringTable.Strings.get(429493), params);
  }

  /**
   * Does nothing for the simple layout, so those pages get no page actions, breadcrumbs,
   * navigation or header. Otherwise the survey is loaded as the guest user, and whether it is
   * dirty picks which page-action set is loaded. selectedAction -3 sets the rename header and -1
   * the list header; any other value still loads navigation but sets no header.
   */
  protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response,
      int selectedAction) throws Exception {
    PipingListForm viewForm = (PipingListForm) form;
    if (viewForm.getIsSimpleLayout()) {
      return;
    }
    long surveyId = viewForm.getSurveyId();
    Survey survey = SurveyManager.getSurvey(SystemGlobals.getGuestUser(), surveyId);
    String sessionOwner = survey.getSessionOwner();
    String[][] params = { { StringTable.Strings.get(-23318), surveyId + "" } };
    loadPageActions(mapping, form, request, (survey.isDirty() ? (StringTable.Strings.get(429393)) : (StringTable.Strings.get(429404))), params);
    loadBreadcrumbsWithIndex(mapping, form, request, surveyId, 2, 10);
    loadObjectNavigation(mapping, form, request, surveyId);
    switch (selectedAction) {
    case -3: {
      setPageHeader(form, StringTable.Strings.get(429417), StringTable.Strings.get(429445), sessionOwner);
      break;
    }
    case -1: {
      setPageHeader(form, StringTable.Strings.get(429417), StringTable.Strings.get(392294), sessionOwner);
      break;
    }
    default:
      break;
    }
  }
}
