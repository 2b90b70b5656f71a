/*
 * Handles the administrator pages for the panelists of the current user's panel: listing them a
 * page at a time, showing one panelist's attributes and surveys, changing a panelist's password,
 * deleting one or all panelists, and bulk-creating test panelists. Every request passes execute,
 * which checks the license level and feature access before the Struts dispatch superclass picks
 * the handler method from the request. Each handler loads the panel through
 * SignupSurveyManager.loadOrCreate and panelist data through SurveyEventListener, fills a
 * PanelistForm, and calls populateSuperForm to set breadcrumbs, page actions and the header before
 * forwarding. Handlers that change data end with a redirect back to the list instead of a forward.
 */
package com.bridalix.survey.view.admin.panel;

import app.notify.Choice;
import app.notify.Panel;
import app.notify.ResponseList;
import app.notify.Section;
import app.notify.SignupSurveyManager;
import app.notify.SurveyEventListener;
import app.notify.SurveyInfo;
import app.notify.TaggedValue;
import app.notify.ValueList;

import strings.StringTable;

import app.survey.store.PanelistDao;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.HashUtil;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.RandomTextGenerator;
import com.bridalix.survey.util.SurveyResponseSimulator;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Struts action for administrator management of the panelists of a panel.
 */
public class PanelistAction extends AdminDispatchAction
{
  private static final String panelistListForward = "panelistList";
  private static final String panelistChangePasswordForward = "panelistChangePassword";
  private static final String panelistForward = "panelist";
  private static final String panelistSurveyInfoForward = "panelistSurveyInfo";
  /**
   * Header modes passed to populateSuperForm; the value -1 is used instead for the list and for
   * the single-panelist view.
   */
  private static final int MODE_CHANGE_PASSWORD = 1;
  private static final int MODE_SURVEY_INFO = 2;
  private static final int MODE_SURVEY_LIST = 3;
  private static final char LIST_DELIMITER = ',';
  private static final String SPACE_SEPARATOR = " ";
  /**
   * Rows per list page, used both for the fetch and for the page menu so the two step alike.
   */
  private static final int PAGE_SIZE = 50;

  @Override
  public ActionForward execute(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
    throws Exception
  {
    // The license check runs first, so a request below level 2 is forwarded away before the user
    // is looked up or any handler is dispatched.
    if(!SystemGlobals.hasLicenseLevel(2)){
      return forwardAlternate(mapping, request, response, (AdminActionForm)form);
    }

    User user = AdminViewUtils.getCurrentUser(request);
    // A user without feature 68 is logged and sent to the tertiary forward; only users passing
    // both checks reach a handler through super.execute.
    if(!AccessControl.hasFeatureAccess(user, 68)) {
      AppLog.info(buildUserLabel(user) + StringTable.get(484337));
      return forwardTertiary(mapping, request, response, (AdminActionForm)form);
    }
    return super.execute(mapping, form, request, response);
  }

  @Override
  public ActionForward unspecified(ActionMapping mapping,
                                   ActionForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response)
    throws Exception
  {
    // A request naming no dispatch method falls back to the list page.
    return viewPanelistList(mapping, form, request, response);
  }

  @Override
  public ActionForward cancelled(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
    throws Exception
  {
    PanelistForm pForm = (PanelistForm)form;
    // On cancel the form's action is overwritten with a fixed table string, and then the list is
    // shown again.
    pForm.setAction(StringTable.get(484580));
    return viewPanelistList(mapping, form, request, response);
  }

 /**
  * Displays one page of panelists of the current user's panel, starting at
  * the form's <code>fromRow</code>.
  */
  public ActionForward viewPanelistList(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
    throws Exception
  {
    PanelistForm pForm = (PanelistForm)form;
    User user = AdminViewUtils.getCurrentUser(request);

    // loadOrCreate returns the current user's panel; its getUpdatedAt() value is what this class
    // uses as the panel id throughout, for fetching panelists, logging and page links.
    Panel panel = SignupSurveyManager.getInstance().loadOrCreate(user);
    long panelId = panel.getUpdatedAt();
    // Requests PAGE_SIZE rows starting at fromRow and turns them into table rows in the user's
    // language; with fromRow 0 the first 50 are asked for.
    ArrayList panelistTableList = AdminTableBuilder.buildPanelistTable(SurveyEventListener.getInstance().loadResponse(panelId, pForm.getFromRow(), PAGE_SIZE), user.getUserInfo().getLanguage());
    pForm.setPanelistList(panelistTableList);
    // The page menu is built from fromRow, PAGE_SIZE and panel.getDepth(), using the same step as
    // the fetch above.
    pForm.setPages(AdminViewUtils.buildPageMenu(pForm.getFromRow(), PAGE_SIZE, panel.getDepth(), pForm.getUserLanguage()));
    pForm.setPanelId(panelId);
    pForm.setResourceName(panel.getName());
    pForm.setProfileSurveyId(panel.getParentId());
    AppLog.info(buildUserLabel(user) + StringTable.get(484953) + pForm.getPanelId());
    // populateSuperForm reads the panel id back from the form, so it must be called after
    // setPanelId.
    populateSuperForm(mapping, pForm, request, response, -1);
    return forwardTo(mapping, request, StringTable.get(484386));
  }

 /**
  * Displays information about a panelist.
  */
  public ActionForward viewPanelist(ActionMapping mapping,
                                    ActionForm form,
                                    HttpServletRequest request,
                                    HttpServletResponse response)
    throws Exception
  {
    PanelistForm pForm = (PanelistForm)form;
    User user = AdminViewUtils.getCurrentUser(request);

    Panel panel = SignupSurveyManager.getInstance().loadOrCreate(user);
    long panelistId = pForm.getPanelistId();
    SurveyInfo info = SurveyEventListener.getInstance().loadSurvey(panelistId);
    // Rows come from the panel's sections and choices, so every choice of the panel yields a row
    // even when this panelist has no value for it.
    pForm.setPanelistAttributes(buildPanelistAttributes(user, panel, info));
    pForm.setPanelistId(panelistId);
    // Set before populateSuperForm, which builds breadcrumbs and page-action links from the form's
    // panel id.
    pForm.setPanelId(panel.getUpdatedAt());
    pForm.setResourceName(info.getCode());
    pForm.setProfileSurveyId(panel.getParentId());
    AppLog.info(buildUserLabel(user) + StringTable.get(484923) + panelistId + StringTable.get(481098) + pForm.getPanelId());
    populateSuperForm(mapping, pForm, request, response, -1);
    return forwardTo(mapping, request, StringTable.get(484944));
  }

  /**
   * Shows the password-change page for the panelist whose id the request supplied.
   */
  public ActionForward viewChangePassword(ActionMapping mapping,
                                          ActionForm form,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
    throws Exception
  {
    PanelistForm pForm = (PanelistForm)form;
    User user = AdminViewUtils.getCurrentUser(request);

    Panel panel = SignupSurveyManager.getInstance().loadOrCreate(user);
    long panelistId = pForm.getPanelistId();
    SurveyInfo info = SurveyEventListener.getInstance().loadSurvey(panelistId);
    pForm.setPanelistId(panelistId);
    // The login shown on the page is taken from the panelist's label.
    pForm.setPanelistLogin(info.getLabel());
    pForm.setResourceName(info.getCode());
    pForm.setProfileSurveyId(panel.getParentId());
    AppLog.info(buildUserLabel(user) + StringTable.get(484884) + panelistId + StringTable.get(481098) + pForm.getPanelId());
    populateSuperForm(mapping, pForm, request, response, MODE_CHANGE_PASSWORD);
    return forwardTo(mapping, request, StringTable.get(484767));
  }

  /**
   * Shows the panelist's surveys as two tables built from one response list.
   */
  public ActionForward viewPanelistSurveys(ActionMapping mapping,
                                           ActionForm form,
                                           HttpServletRequest request,
                                           HttpServletResponse response)
    throws Exception
  {
    PanelistForm pForm = (PanelistForm)form;
    User user = AdminViewUtils.getCurrentUser(request);

    Panel panel = SignupSurveyManager.getInstance().loadOrCreate(user);
    long panelistId = pForm.getPanelistId();
    SurveyInfo info = SurveyEventListener.getInstance().loadSurvey(panelistId);
    pForm.setPanelistId(panelistId);

    // Create completed and uncompleted survey lists
    ResponseList responses = SurveyEventListener.getInstance().loadRecord(panelistId);
    // The same ResponseList is passed twice; the last argument 0 or 1 makes buildResponseTable
    // produce the rows that feed the incompleted and the completed setter respectively.
    pForm.setSurveyListIncompleted(AdminTableBuilder.buildResponseTable(request, user, info, responses, 0));
    pForm.setSurveyListCompleted(AdminTableBuilder.buildResponseTable(request, user, info, responses, 1));
    pForm.setProfileSurveyId(panel.getParentId());
    pForm.setResourceName(info.getCode());
    AppLog.info(buildUserLabel(user) + StringTable.get(484824) + panelistId + StringTable.get(481098) + pForm.getPanelId());
    populateSuperForm(mapping, pForm, request, response, MODE_SURVEY_LIST);
    return forwardTo(mapping, request, StringTable.get(484865));
  }

  /**
   * Validates and stores a new password for one panelist, then redirects to the list.
   */
  public ActionForward changePanelistPassword(ActionMapping mapping,
                                              ActionForm form,
                                              HttpServletRequest request,
                                              HttpServletResponse response)
    throws Exception
  {
    PanelistForm pForm = (PanelistForm)form;
    User user = AdminViewUtils.getCurrentUser(request);

    long panelistId = pForm.getPanelistId();
    SurveyInfo info = SurveyEventListener.getInstance().loadSurvey(panelistId);
    Panel panel = SignupSurveyManager.getInstance().loadOrCreate(user);
    // The panelist's getOpenTime() must equal the panel id from getUpdatedAt();
    // createTestPanelists stores the panel id in that field, so a panelist of another panel is
    // sent to the tertiary forward before anything is validated or saved.
    if (info.getOpenTime() != panel.getUpdatedAt()) {
      return forwardTertiary(mapping, request, response, pForm);
    }

    // On validation errors the header and links are rebuilt and the change page is shown again
    // with the messages; nothing is saved.
    ActionMessages errors = validateNewPassword(pForm);
    if(hasAnyMessages(errors)){
      populateSuperForm(mapping, pForm, request, response, MODE_CHANGE_PASSWORD);
      return forwardWithMessages(mapping, request, StringTable.get(484767), null, errors);
    }
    String pw = pForm.getPanelistNewPassword();
    // An empty new password that passed validation leaves the stored digest as it was, though the
    // record is still saved below; otherwise the digest of the password, not the password itself,
    // is stored through setUrl.
    if (!Utilities.isNullOrEmpty(pw)){
      info.setUrl(HashUtil.computeDigest(pw));
    }
    SurveyEventListener.getInstance().saveSurvey(info);

    AppLog.info(buildUserLabel(user) + StringTable.get(484790) + panelistId + StringTable.get(481098) + pForm.getPanelId());
    // The redirect carries one fixed parameter pair, the same one deletePanelist and
    // deleteAllPanelists send.
    String[][] parameters = { { StringTable.get(480859), StringTable.get(484580) } };
    return createRedirect(mapping, request, StringTable.get(484597), parameters);
  }

  /**
   * Removes one panelist using the panel id and panelist id taken from the form, logs it and
   * redirects to the list.
   */
  public ActionForward deletePanelist(ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response)
    throws Exception
  {
    PanelistForm pForm = (PanelistForm)form;
    User user = AdminViewUtils.getCurrentUser(request);
    long panelistId = pForm.getPanelistId();
    SurveyEventListener.getInstance().removeSurvey(user, pForm.getPanelId(), panelistId);
    AppLog.info(buildUserLabel(user) + StringTable.get(484745) + panelistId + StringTable.get(481098) + pForm.getPanelId());
    String[][] parameters = { { StringTable.get(480859), StringTable.get(484580) } };
    return createRedirect(mapping, request, StringTable.get(484597), parameters);
  }

  /**
   * Bulk-creates numbered test panelists when the request option matches a fixed value; with any
   * other option, or none, it only shows the list.
   */
  public ActionForward createTestPanelists(ActionMapping mapping,
                                           ActionForm form,
                                           HttpServletRequest request,
                                           HttpServletResponse response)
    throws Exception
  {
    String opt = Util.getRequestStringValue(request, StringTable.get(481589), null);
    if(opt != null && opt.equals(StringTable.get(484609))){
      User user = AdminViewUtils.getCurrentUser(request);
      Panel panel = SignupSurveyManager.getInstance().loadOrCreate(user);
      long panelId = panel.getUpdatedAt();
      // A missing count defaults to 0, in which case the loop does not run and only the list is
      // shown.
      int panelistCount = Util.getRequestIntValue(request, StringTable.get(484617), 0);
      Survey survey = null;
      // A profile survey is loaded only when the panel's parent id is above 0; with none, the
      // created panelists get no simulated responses.
      if (panel.getParentId() > 0L)
          survey = SurveyManager.getSurvey(user, panel.getParentId());
      // Numbering starts at 1: a count of 3 creates panelists whose code and label carry 1, 2 and
      // 3.
      for(int i=1; i<=panelistCount; i++){
        SurveyInfo info = new SurveyInfo();
        // The panel id goes into the open time, the field changePanelistPassword compares with the
        // panel id.
        info.setOpenTime(panelId);
        info.setCode(StringTable.get(484623) + i);
        info.setLabel(StringTable.get(484638) + i + StringTable.get(484660));
        // Every test panelist gets the digest of the same fixed table string as its password and
        // six random characters as its email.
        info.setUrl(HashUtil.computeDigest(StringTable.get(484665)));
        info.setEmail(RandomTextGenerator.generateText(6));
        info.setCloseTime(SystemClock.getCurrentTime());
        info.setLastModified(SystemClock.getCurrentTime());
        info.setStatus(SurveyInfo.STATE_OPEN);
        // A failure while creating one panelist is logged as a warning and the loop goes on with
        // the next number.
        try{
          PanelistDao dao = new PanelistDao();
          dao.createPanelist(info);
          // endSurvey is called on the panel after each successful creation, not once after the
          // loop.
          SignupSurveyManager.getInstance().endSurvey(panelId);
        }catch(Exception e){
          AppLog.warn(StringTable.get(484670) + e.getMessage());
        }
        if (survey != null) {
            SurveyResponseSimulator.completeTransientRespondent(
                    survey, info.getOwnerId());
        }
      }
      return viewPanelistList(mapping, form, request, response);
    }
    return viewPanelistList(mapping, form, request, response);
  }

  /**
   * Deletes all panelists of the user's panel only when the request option equals a fixed value;
   * any other value, including none, shows the list unchanged.
   */
  public ActionForward deleteAllPanelists(ActionMapping mapping,
                                          ActionForm form,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
    throws Exception
  {
    PanelistForm pForm = (PanelistForm)form;
    User user = AdminViewUtils.getCurrentUser(request);
    String opt = request.getParameter(StringTable.get(481589));
    if (!Utilities.isEqual(opt, StringTable.get(484522))) {
      return viewPanelistList(mapping, pForm, request, response);
    }
    long panelId = SignupSurveyManager.getInstance().loadOrCreate(user).getUpdatedAt();
    // This method redirects as soon as startAsync returns; no outcome of the deletion is checked
    // here.
    SignupSurveyManager.getInstance().startAsync(user, panelId);
    AppLog.info(buildUserLabel(user) + StringTable.get(484532) + panelId);
    String[][] parameters = { { StringTable.get(480859), StringTable.get(484580) } };
    return createRedirect(mapping, request, StringTable.get(484597), parameters);
  }

  /**
   * Builds one ResourceBean per choice of every section of the panel, in section order then choice
   * order, holding the choice id, its label and the panelist's value text.
   */
  private ArrayList buildPanelistAttributes(User user,
                                            Panel panel,
                                            SurveyInfo panelist)
  {
    String lang = user.getUserInfo().getLanguage();
    ArrayList table = new ArrayList();
    LongKeyMap pageActions = panelist.getPages();
    for (int i = 0; i < panel.sectionCount(); i++) {
      Section section = panel.getSection(i);
      for (int j = 0; j < section.getChoiceCount(); j++) {
        Choice node = section.getChoice(j);
        long nodeId = node.getChoiceId();
        ResourceBean r = new ResourceBean();
        r.setResourceId(nodeId);
        r.setResourceName(node.getLabel());
        // Look up attribute if available:
        StringBuffer output = new StringBuffer();
        // The panelist's values are looked up by choice id in the map from getPages(); a missing
        // or empty value list yields the localized placeholder text.
        ValueList collection = (ValueList)pageActions.get(nodeId);
        if (collection != null && collection.size() > 0) {
          boolean nonEmpty = false;
          for (int k = 0; k < collection.size(); k++) {
            TaggedValue choiceActions = collection.getValue(k);
            if (choiceActions != null && !choiceActions.isEmpty()) {
              // A separator goes only between non-empty values: for values [empty, A, B], index 0
              // is skipped, A is appended without separator since nothing came before it, and B
              // gets one, giving A, separator, B.
              if (k > 0 && nonEmpty) {
                output.append(StringTable.get(186523));
              }
              nonEmpty = true;
              String valueText = choiceActions.asText();
              // For expanded choices the long value is formatted with the choice's note instead of
              // using the plain text.
              if (node.isExpanded()) {
                valueText = Utilities.formatValue(choiceActions.getLongValue(), node.getNote());
              }
              output.append(valueText);
            }
          }
          // When every value in the list was null or empty, the placeholder is written just as for
          // a missing list.
          if (!nonEmpty) {
            output.append(Utilities.getLocalizedString(StringTable.get(484499), lang));
          }
          r.setAttribute(output.toString());
          table.add(r);
        }
        else {
          output.append(Utilities.getLocalizedString(StringTable.get(484499), lang));
          r.setAttribute(output.toString());
          table.add(r);
        }
      }
    }
    return table;
  }

  /**
   * Collects errors for the new password: one if it differs from the confirmation and one if it is
   * non-empty but shorter than 6 characters, so both can be reported together. For example new and
   * confirmed password "abc" gives only the length error.
   */
  private ActionMessages validateNewPassword(PanelistForm pForm)
  {
    ActionMessages errors = new ActionMessages();

    String pw = pForm.getPanelistNewPassword();
    if (!pw.equals(pForm.getConfirmedPassword())) {
      addReversedMessage(errors, StringTable.get(480465), StringTable.get(484479) );
    }
    if (!Utilities.isNullOrEmpty(pw) && pw.length() < 6){
      addPropertyMessage(errors, StringTable.get(480517), (Object)StringTable.get(149827), StringTable.get(484479));
    }
    return errors;
  }

  /**
   * Fills the shared admin page parts from the form's panel id: page actions, breadcrumbs, the
   * list-page action link with the panel id as parameter, and a header chosen by action. Values
   * -1, MODE_CHANGE_PASSWORD, MODE_SURVEY_LIST and MODE_SURVEY_INFO each pick a different title;
   * any other value leaves the header unset.
   */
  protected void populateSuperForm(ActionMapping mapping,
                                   AdminActionForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response,
                                   int action)
    throws Exception
  {
    PanelistForm pForm = (PanelistForm)form;
    long panelId = pForm.getPanelId();
    loadPageActionsWithFlag(mapping, form, request, StringTable.get(483190), (String[][])null, true);
    loadBreadcrumbs(mapping, form, request, panelId, 10);
    // The panel id is turned into a string to serve as a request parameter value in the link.
    String params[][] = { { StringTable.get(480900), panelId + "" } };
    loadPageActions(mapping, form, request, StringTable.get(484386), params);
    switch(action){
      case -1:
        setPageHeader(form, StringTable.get(484399), StringTable.get(484426), pForm.getResourceName());
        break;
      case MODE_CHANGE_PASSWORD:
        setPageHeader(form, StringTable.get(484399), StringTable.get(391421), pForm.getResourceName());
        break;
      case MODE_SURVEY_LIST:
        setPageHeader(form, StringTable.get(484399), StringTable.get(484457), pForm.getResourceName());
        break;
      case MODE_SURVEY_INFO:
        setPageHeader(form, StringTable.get(484399), StringTable.get(484442), pForm.getResourceName());
        break;
    }
  }
}
