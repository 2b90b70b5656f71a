/*
 * Serves the admin pages for the panelists of a panel: a paged list, one panelist's profile form,
 * a password change, the panelist's survey lists, single and bulk deletion, and bulk creation of
 * test panelists. execute gates every request on an edition check and a plugin feature check
 * before super.execute routes it to a handler. Each view handler loads data through PanelManager
 * and PanelistManager, copies it into the shared PanelistForm, calls populateSuperForm with a mode
 * that picks the page title, and then forwards. The handlers that change data end with a redirect
 * to the list. The panel's getStartDate value serves throughout as the id of the panel's profile
 * survey.
 */
package com.bridalix.survey.view.admin.panel;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.database.PanelistDB;
import com.bridalix.survey.panel.Panel2;
import com.bridalix.survey.panel.PanelAttribute;
import com.bridalix.survey.panel.PanelAttributeGroup;
import com.bridalix.survey.panel.PanelAttributeResponse;
import com.bridalix.survey.panel.PanelAttributeResponseList;
import com.bridalix.survey.panel.PanelManager;
import com.bridalix.survey.panel.Panelist;
import com.bridalix.survey.panel.PanelistManager;
import com.bridalix.survey.panel.PanelistSurveyParticipationList;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.PasswordEncrypter;
import com.bridalix.survey.util.RandomCodeGenerator;
import com.bridalix.survey.util.RespondentUtils;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class PanelistAction extends AdminViewDispatchAction {
  
  /**
   * Logical forward names, looked up through the ActionMapping by prepareForward or findForward.
   */
  private static final String LIST_FORWARD = "panelistList";
  private static final String CHANGE_PASSWORD_FORWARD = "panelistChangePassword";
  private static final String PANELIST_FORWARD = "panelist";
  private static final String SURVEY_INFO_FORWARD = "panelistSurveyInfo";
  private static final String PORTAL_INFO_FORWARD = "panelPortalInfo";
  
  
  /**
   * Modes passed to populateSuperForm to choose the page title key; the list view passes -1 rather
   * than a named constant.
   */
  private static final int CHANGE_PASSWORD_MODE = 1;
  private static final int PANELIST_MODE = 2;
  private static final int SURVEYS_MODE = 3;

  /**
   * Joined as ", " between the values of an attribute that has several responses in
   * buildAttributeBeans.
   */
  private static final char SEPARATOR = ',';
  private static final String SPACE = " ";
  
  /**
   * Number of panelists requested per list page, also handed to the pagination menu builder.
   */
  private static final int PAGE_SIZE = 50;
  
  
  
  // forwarding ====
  
  
  /**
   *  Overridden to enforce edition and feature access checks. 
   */
  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) {
    // Without the required edition the limited-edition page is shown and no handler runs.
    if (!SystemGlobals.hasEdition(2)) {
      return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm) form);
    } else {
      User2 user = ActionUtil.getUser(request);
      // A user lacking the plugin feature is logged and sent to the no-access page, again before
      // any handler runs.
      if (!AccessControl.hasPluginFeatureAccess(user, 68)) {
        log.info(getLogStartText(user) + "does not have feature access to panel management");
        return prepareNoAccessPage(mapping, request, response, (AdminActionForm) form);
      }
    }
    // Reached only when both checks pass.
    return super.execute(mapping, form, request, response);
  }

  /**
   *  Forwards to viewPanelistList() if method argument 'action' wasn't used.
   */
  public ActionForward unspecified(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) {
    return viewPanelistList(mapping, form, request, response);
  }

  /**
   *  Forwards to viewPanelistList() if button 'cancel' was pressed.
   */
  public ActionForward cancelled(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) {
    ((PanelistForm)form).setAction("viewPanelistList");
    return viewPanelistList(mapping, form, request, response);
  }


  
  /**
   *  Handles "viewPanelistList" action.
   */
  public ActionForward viewPanelistList(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) {
    PanelistForm panelistForm = (PanelistForm)form;
    User2 user = ActionUtil.getUser(request);
    // The panel comes from the logged-in user, not from the form, so this list always shows the
    // user's own panel.
    Panel2 panel = PanelManager.getInstance().getUserPanel(user);
    long panelId = panel.getPanelId();
    // Asks for PAGE_SIZE panelists starting at the form's fromRow; with fromRow 100 that is 50
    // panelists starting at row 100, rendered in the user's language.
    TableBean panelistRows = TableListGenerator.getPanelistRows(
      PanelistManager.getInstance().getPanelistList(panelId, panelistForm.getFromRow(), PAGE_SIZE), user.getPreferences().getLanguage());
    
    panelistForm.setPanelistList(panelistRows);
    // The pagination menu is built from fromRow, PAGE_SIZE and the panel's getAttributeCursor
    // value.
    panelistForm.setPages(ActionUtil.buildPaginationMenu(panelistForm.getFromRow(), PAGE_SIZE, panel
        .getAttributeCursor(), panelistForm.getUserLanguage()));
    panelistForm.setPanelId(panelId);
    panelistForm.setResourceName(panel.getName());
    // profileSurveyId holds the panel's start-date value here, the same value that viewPanelist
    // uses to load the profile survey.
    panelistForm.setProfileSurveyId(panel.getStartDate());
    log.info(getLogStartText(user) + "is viewing list of panelists for panel " + panelistForm.getPanelId());
    populateSuperForm(mapping, panelistForm, request, response, -1);
    return prepareForward(mapping, request, LIST_FORWARD);
  }
  

  
  /**
   *  Handles "viewPanelist" action.
   */
  public ActionForward viewPanelist(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) {
    PanelistForm panelistForm = (PanelistForm)form;
    // Unlike the list view, this takes the panel id from the form.
    long panelId = panelistForm.getPanelId();
    long panelistId = panelistForm.getPanelistId();
    Panel2 panel = PanelManager.getInstance().getPanel(panelId);
    // Only whether the returned key is null matters; the key itself is never shown.
    String errorMsg = checkProfileAvailable(panel);
    ActionMessages warnings = new ActionMessages();
    // The warning is built on every call but attached only in the fallback branch below.
    warnings.add("userWarnings", new ActionMessage("panel.error.profileFormOutOfSync"));
    // If the profile survey cannot be used, the list page is rebuilt exactly as in
    // viewPanelistList and shown with the out-of-sync warning.
    if (errorMsg != null) {
      User2 user = ActionUtil.getUser(request);
      TableBean panelistRows = TableListGenerator.getPanelistRows(
        PanelistManager.getInstance().getPanelistList(panelId, panelistForm.getFromRow(), PAGE_SIZE), user.getPreferences().getLanguage());
      panelistForm.setPanelistList(panelistRows);
      panelistForm.setPages(ActionUtil.buildPaginationMenu(panelistForm.getFromRow(), PAGE_SIZE, panel
          .getAttributeCursor(), panelistForm.getUserLanguage()));
      panelistForm.setPanelId(panelId);
      panelistForm.setResourceName(panel.getName());
      panelistForm.setProfileSurveyId(panel.getStartDate());
      log.info(getLogStartText(user) + "is viewing list of panelists for panel " + panelistForm.getPanelId());
      populateSuperForm(mapping, panelistForm, request, response, -1);
      return prepareForward(mapping, request, LIST_FORWARD, warnings, null);
    } else {
      // The profile survey is loaded as the system user, not the logged-in admin.
      SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), panel.getStartDate());
      // Runs before the panelist is read, so the fields copied into the form come from the
      // panelist loaded after this call.
      PanelistManager.getInstance().prepareProfileRespondent(panelistId);
      Panelist panelist = PanelistManager.getInstance().getPanelist(panelistId);
      panelistForm.setResourceName(panelist.getName());
      panelistForm.setProfileSurveyId(survey.getSurveyId());
      // The survey's password and the panelist's profile ticket go into the form together with the
      // survey and panelist ids.
      panelistForm.setProfileKey(survey.getPassword());
      panelistForm.setProfilePanelistId(panelist.getId());
      panelistForm.setProfileTicket(panelist.getProfileTicket());
      if (log.isInfoEnabled()) {
        log.info("Panelist " + panelistId + " is viewing edit profile screen");
      }
      populateSuperForm(mapping, panelistForm, request, response, -1);
      // Forwards through the mapping directly instead of prepareForward, and populateSuperForm
      // above got mode -1 rather than PANELIST_MODE.
      return mapping.findForward(PANELIST_FORWARD);
    }
  }
  
  
  /**
   *  Handles "viewChangePassword" action.
   */
  public ActionForward viewChangePassword(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) {
    PanelistForm panelistForm = (PanelistForm)form;
    User2 user = ActionUtil.getUser(request);
    Panel2 panel = PanelManager.getInstance().getUserPanel(user);
    long panelistId = panelistForm.getPanelistId();
    Panelist panelist = PanelistManager.getInstance().getPanelist(panelistId);
    // Writes back the id it just read, keeping the form's panelist id set for the page.
    panelistForm.setPanelistId(panelistId);
    // The panelist's email is what the page shows as the login.
    panelistForm.setPanelistLogin(panelist.getEmail());
    panelistForm.setResourceName(panelist.getName());
    panelistForm.setProfileSurveyId(panel.getStartDate());
    log.info(getLogStartText(user) + "is viewing change password screen for " + panelistId + 
        " for panel " + panelistForm.getPanelId());
    populateSuperForm(mapping, panelistForm, request, response, CHANGE_PASSWORD_MODE);
    return prepareForward(mapping, request, CHANGE_PASSWORD_FORWARD);
  }


  
  /**
   *  Handles "viewPanelistSurveys" action.
   */
  public ActionForward viewPanelistSurveys(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) {
    PanelistForm panelistForm = (PanelistForm)form;
    User2 user = ActionUtil.getUser(request);
    Panel2 panel = PanelManager.getInstance().getUserPanel(user);
    long panelistId = panelistForm.getPanelistId();
    Panelist panelist = PanelistManager.getInstance().getPanelist(panelistId);
    panelistForm.setPanelistId(panelistId);
    PanelistSurveyParticipationList participationList = PanelistManager.getInstance().getPanelistSurveyList(panelistId);
    // 0 = incompleted surveys, 1 = completed surveys
    TableBean surveyRows = TableListGenerator.getPanelResponseRows(request, user, panelist, participationList, 0);
    panelistForm.setSurveyListIncompleted(surveyRows);
    surveyRows = TableListGenerator.getPanelResponseRows(request, user, panelist, participationList, 1);
    panelistForm.setSurveyListCompleted(surveyRows);
    // The completed count is the row count of the completed table as text, e.g. 3 rows give "3".
    panelistForm.setCompletedCount(surveyRows.size() + "");
    panelistForm.setProfileSurveyId(panel.getStartDate());
    panelistForm.setResourceName(panelist.getName());
    log.info(getLogStartText(user) + "is viewing list of surveys for panelist " + panelistId + 
        " for panel " + panelistForm.getPanelId());
    populateSuperForm(mapping, panelistForm, request, response, SURVEYS_MODE);
    return prepareForward(mapping, request, SURVEY_INFO_FORWARD);
  }

  
  /**
   *  Handles "changePanelistPassword" action.
   */
  public ActionForward changePanelistPassword(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) {
    PanelistForm panelistForm = (PanelistForm)form;
    User2 user = ActionUtil.getUser(request);
    long panelistId = panelistForm.getPanelistId();
    Panelist panelist = PanelistManager.getInstance().getPanelist(panelistId);
    Panel2 panel = PanelManager.getInstance().getUserPanel(user);
    // Refuses the change when the panelist belongs to a panel other than the logged-in user's
    // panel.
    if (panelist.getPanelId() != panel.getPanelId()) {
      return prepareNoAccessPage(mapping, request, response, panelistForm);
    }

    ActionMessages errors = validatePasswordChange(panelistForm);
    // When validation fails, the change-password page is shown again with the field errors and
    // nothing is saved.
    if (fieldErrorsExist(errors)) {
      populateSuperForm(mapping, panelistForm, request, response, CHANGE_PASSWORD_MODE);
      return prepareForward(mapping, request, CHANGE_PASSWORD_FORWARD, null, errors);
    }
    
    String newPassw = panelistForm.getPanelistNewPassword();
    // A blank new password leaves the stored password unchanged, yet the panelist is still written
    // back below.
    if (!Utilities.isNullOrEmpty(newPassw)) {
      panelist.setPassword(PasswordEncrypter.encrypt(newPassw));
      // A new password resets the panelist's login count to 0.
      panelist.setLoginCount(0);
    }
    
    PanelistManager.getInstance().updatePanelist(panelist);
    log.info(getLogStartText(user) + "has changed password for panelist " + panelistId + 
        " for panel " + panelistForm.getPanelId());
    // Redirects to the list action once the update is saved.
    return prepareRedirect(mapping, request, "panelist_do", new String[][] {
      {"action", "viewPanelistList"}
    });
  }

  
  
  /**
   *  Handles "deletePanelist" action.
   */
  public ActionForward deletePanelist(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) {
    PanelistForm panelistForm = (PanelistForm)form;
    User2 user = ActionUtil.getUser(request);
    long panelistId = panelistForm.getPanelistId();
    // The panel id comes from the form; the user is passed along with the panel and panelist ids.
    PanelistManager.getInstance().deletePanelist(user, panelistForm.getPanelId(), panelistId);
    log.info(getLogStartText(user) + "has deleted panelist " + panelistId + 
        " for panel " + panelistForm.getPanelId());
    return prepareRedirect(mapping, request, "panelist_do", new String[][] {
      {"action", "viewPanelistList"}
    });
  }
  
  

  public ActionForward createTestPanelists(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) {
    // Without the matching "key" request parameter this only shows the list and creates nothing.
    String key = Util.getRequestStringValue(request, "key", null);
    if (key == null || !key.equals("M3KL8En")) {
      return viewPanelistList(mapping, form, request, response);
    }
    User2 user = ActionUtil.getUser(request);
    Panel2 panel = PanelManager.getInstance().getUserPanel(user);
    long panelId = panel.getPanelId();
    // With the default count of 0 the loop never runs.
    int panelistCount = Util.getRequestIntValue(request, "count", 0);
    // Each "[count]" in the template becomes the loop index, so the third panelist gets the
    // template with 3 in that place; the brackets are escaped because replaceAll takes a regex.
    String emailTemplate = Util.getRequestStringValue(request, "emailTemplate", "panelist@myTestDomain[count].com");
    String password = Util.getRequestStringValue(request, "pw", "test");
    SurveyProxy profile = null;
    // A profile survey exists only when the start-date value is positive; otherwise no respondents
    // are created.
    if (panel.getStartDate() > 0) {
      profile = SurveyManager2.getSurvey(user, panel.getStartDate());
    }
    for (int i = 1; i <= panelistCount; i++) {
      Panelist panelist = new Panelist();
      panelist.setPanelId(panelId);
      panelist.setName("Panelist Test " + i);
      panelist.setEmail(emailTemplate.replaceAll("\\[count\\]", i + ""));
      panelist.setPassword(PasswordEncrypter.encrypt(password));
      // Each panelist gets a random 6-character profile ticket and status 0, with created and
      // modified set to the same current time.
      panelist.setProfileTicket(RandomCodeGenerator.randomCode(6));
      panelist.setCreatedDate(TimeUtil.getLongTime());
      panelist.setModifiedDate(TimeUtil.getLongTime());
      panelist.setStatus(0);
      // A failed insert is logged as a warning and the loop moves on to the next index.
      try {
        PanelistDB pdb = new PanelistDB();
        pdb.createPanelist(panelist);
        PanelManager.getInstance().increasePanelistCount(panelId);
      } catch (Exception e) {
        log.warn("PanelistAction.createTestPanelists(): test panelist could not be created: " + e.getMessage());
      }
      // Creates a transient completed profile respondent for each panelist, using the id the
      // panelist holds after the insert attempt.
      if (profile != null) {
        RespondentUtils.createTransientCompletedRespondent(profile, panelist.getId());
      }
    }
    return viewPanelistList(mapping, form, request, response);
  }

  
  public ActionForward deleteAllPanelists(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) {
    PanelistForm panelistForm = (PanelistForm)form;
    User2 user = ActionUtil.getUser(request);
    // Same request-key gate as createTestPanelists; without a match the list is shown.
    if (!Utilities.isEqual(request.getParameter("key"), "nH83SDfas")) {
      return viewPanelistList(mapping, panelistForm, request, response);
    }
    // Deletes from the logged-in user's panel, whatever panel id the form holds.
    long panelId = PanelManager.getInstance().getUserPanel(user).getPanelId();
    PanelManager.getInstance().deletePanelists(user, panelId);
    log.info(getLogStartText(user) + "has started deletion of all panelists in panel " + panelId);
    return prepareRedirect(mapping, request, "panelist_do", new String[][] {
        {"action", "viewPanelistList"}
    });
  }

  
  
  // end forwarding
  
  
  private ArrayList buildAttributeBeans(User2 user, Panel2 panel, Panelist panelist) {
    // Builds one ResourceBean per attribute of every group, in group then attribute order, with
    // the panelist's values joined into one string as the bean's attribute.
    String language = user.getPreferences().getLanguage();
    ArrayList beans = new ArrayList();
    LongKeyMap attributeMap = panelist.getAttributeMap();
    for (int g = 0; g < panel.getGroupCount(); g++) {
      PanelAttributeGroup group = panel.getGroup(g);
      for (int a = 0; a < group.getAttributeCount(); a++) {
        PanelAttribute attribute = group.getAttribute(a);
        long attributeId = attribute.getAttributeId();
        ResourceBean bean = new ResourceBean();
        bean.setResourceId(attributeId);
        bean.setResourceName(attribute.getName());
        StringBuffer values = new StringBuffer();
        // The panelist's responses are looked up by attribute id; a missing entry and an empty
        // list both lead to the placeholder in the else branch.
        PanelAttributeResponseList attributeResponses = (PanelAttributeResponseList)attributeMap.get(attributeId);
        if (attributeResponses != null && attributeResponses.size() > 0) {
          boolean containsData = false;
          for (int i = 0; i < attributeResponses.size(); i++) {
            PanelAttributeResponse response = attributeResponses.getResponse(i);
            if (response != null && !response.isEmpty()) {
              // A separator goes in only once an earlier response has held data, so responses [A,
              // empty, B] give "A, B" and [empty, A] gives "A".
              if (i > 0 && containsData) {
                values.append(SEPARATOR);
                values.append(SPACE);
              }
              String stringValue = response.getValueAsString();
              // Date attributes are formatted from the response's long value with the attribute's
              // date pattern in place of the string value.
              if (attribute.isDateType()) {
                stringValue = Utilities.formatDate(response.getLongValue(), attribute.getDatePattern());
              }
              values.append(stringValue);
              containsData = true;
            }
          }
          // Responses that exist but are all null or empty also get the localized no-value
          // message.
          if (containsData == false) {
            values.append(Utilities.getMessage("panel.noAttributeValue", language));
          }
          bean.setAttribute(values.toString());
          beans.add(bean);
        } else {
          values.append(Utilities.getMessage("panel.noAttributeValue", language));
          bean.setAttribute(values.toString());
          beans.add(bean);
        }
      }
    }
    return beans;
  }

  
  
  /**
   *  Validates input from Change Password dialog.
   */
  private ActionMessages validatePasswordChange(PanelistForm form) {
    ActionMessages errors = new ActionMessages();
    String pwd1 = form.getPanelistNewPassword();
    String pwd2 = form.getConfirmedPassword();
    // Mismatched entries add a field error on the new-password field; both errors can be reported
    // at once.
    if (!pwd1.equals(pwd2)) {
      addFieldError(errors, "panelPortal.error.passwordMustMatchConfirm", PanelistForm.FIELD_PASSWORD);
    }
    // The minimum length is read from a system property, with 8 passed as the default to
    // Utilities.parseInt.
    int minLength = Utilities.parseInt(SystemGlobals.getProperty("bridalix.panel.minpasswordlength"), 8);
    // An empty password skips the length check, so an empty password with an empty confirmation
    // yields no errors.
    if (!Utilities.isNullOrEmpty(pwd1) && pwd1.length() < minLength) {
      addFieldError(errors, "panelPortal.error.passwordMinLength", minLength + "", PanelistForm.FIELD_PASSWORD);
    }
    return errors;
  }


  @Override
  protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int mode) {
    PanelistForm panelistForm = (PanelistForm)form;
    long panelId = panelistForm.getPanelId();
    // Sets the shared page chrome from the form's panel id: context guide, breadcrumbs and the
    // "panelistList" action menu.
    setContextGuide(mapping, form, request, "panel", (String[][])null, true);
    setCrumbs(mapping, form, request, panelId, 10);
    setActionMenu(mapping, form, request, "panelistList", new String[][] {
      {"panelId", panelId + ""}
    });
    // A mode other than these four leaves the page attributes unset.
    switch (mode) {
      case -1:
        setPageAttributes(form, "images/big/panel_48_48.png", "panel.panelists", panelistForm.getResourceName());
        break;
      case CHANGE_PASSWORD_MODE:
        setPageAttributes(form, "images/big/panel_48_48.png", "panel.changePassword", panelistForm.getResourceName());
        break;
      case PANELIST_MODE:
        setPageAttributes(form, "images/big/panel_48_48.png", "panel.panelist", panelistForm.getResourceName());
        break;
      case SURVEYS_MODE:
        setPageAttributes(form, "images/big/panel_48_48.png", "panel.panelistSurveys", panelistForm.getResourceName());
        break;
    }

  }

  
  private String checkProfileAvailable(Panel2 panel) {
    // Returns the same message key for any of three failures: no positive start-date value, a
    // disabled panel, or no survey found for that value. It returns null when the profile survey
    // can be used.
    String errorMsg = "panelPortal.profileForm.unavailable";
    if (panel.getStartDate() <= 0) {
      return errorMsg;
    } else if (!panel.isEnabled()) {
      return errorMsg;
    } else {
      SurveyProxy profileSurvey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), panel.getStartDate());
      if (profileSurvey == null) {
        return errorMsg;
      }
    }
    return null; 
  }
}
