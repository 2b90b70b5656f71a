package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.ISurveyLogin;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.surveyutil.PluginSelectBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * This class handles the display of the survey security screen and the management
 * of its operations such as saving.
 */
public class SurveySecurityAction extends AdminViewDispatchAction {
  protected static Logger log = Logger.getLogger(SurveySecurityAction.class.getName());
  public static final String SURVEY_SECURITY_SCREEN = "surveySecurity";
  public static final String FIELD_NAME_PASSWORD = "password";
  private static final String SETUP_SCREEN = "surveySetup";
 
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
    // The permission and lock checks run here, before dispatch. Returning early skips
    // super.execute, so no view or save method runs for a refused user.
    SurveySecurityForm actionForm = (SurveySecurityForm)form;
    long surveyId = actionForm.getSurveyId();
    User2 user = ActionUtil.getUser(request);
   
    // The feature check comes first. A user without it gets the no-access page whatever survey
    // permissions they hold.
    if (!AccessControl.hasPluginFeatureAccess(user, 3)) {
      log.info(getLogStartText(user) + "does not have access to edit survey feature.");
      return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
    }

    // Either of the two survey permissions is enough. The empty branch only marks the allowed
    // case.
    if (hasSurveyAccess(user, surveyId, 2) || hasSurveyAccess(user, surveyId, 12)) {
      // user can view/edit the survey security
    }
    else {
      // The name is looked up only for the log message.
      String surveyName = ResourceNameManager.getResourceName(3, surveyId);
      if (log.isInfoEnabled()) {
        log.info(getLogStartText(user) + "cannot access survey security for survey '" + surveyName + "'(id " + surveyId + ") : permission denied.");
      }
      return prepareNoAccessPage(mapping, request, response, actionForm);
    }

    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
    // This runs before acquireLock, so a survey held by another user is refused rather than taken
    // over.
    if (ActionUtil.isLockedForUser(user, survey)) {
      if (log.isInfoEnabled()) {
        log.info(getLogStartText(user) + "cannot access survey security texts for '" + survey.getSurveyName() + "' (id " + surveyId + "): survey is locked by another user.");
      }
      return prepareSurveyLockedPage(mapping, request, response, actionForm);
    }
    // The lock is taken on every dispatch, views included, so both view and save run while holding
    // it.
    survey.acquireLock();
    return super.execute(mapping, form, request, response);
  }

  protected ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    return viewSurveySecurity(mapping, form, request, response);
  }
 
  public ActionForward viewSurveySecurity(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    User2 user = ActionUtil.getUser(request);
    SurveySecurityForm actionForm = (SurveySecurityForm)form;
    long surveyId = actionForm.getSurveyId();
    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
    populateForm(request, actionForm, user, survey);
    if (log.isInfoEnabled()) {
      log.info(getLogStartText(user) + "is viewing security screen for survey '" + actionForm.getSurveyName() + "' (id " + surveyId + ").");
    }
    // -1 is the only sub-screen populateSuperForm handles, so it is the only value that gets a
    // title and icon.
    populateSuperForm(mapping, (AdminActionForm)form, request, response, -1);
    return prepareForward(mapping, request, SURVEY_SECURITY_SCREEN);
  }

  public ActionForward saveSurveySecurity(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    User2 user = ActionUtil.getUser(request);
    SurveySecurityForm actionForm = (SurveySecurityForm)form;
    long surveyId = actionForm.getSurveyId();
    String surveyName = ResourceNameManager.getResourceName(3, surveyId);
    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

    // Validation runs before any setter touches the survey, so rejected input leaves the survey
    // unchanged.
    ActionMessages errors = validateForm(actionForm);
    if (fieldErrorsExist(errors)) {
      /*
       * Re-initialize the plugin list
       */
      actionForm.setSurveyLoginPluginList(getSurveyLoginPlugins(request, actionForm, survey));
      updateAuthPluginsExists(actionForm);
      populateSuperForm(mapping, (AdminActionForm)form, request, response, -1);
      return prepareForward(mapping, request, SURVEY_SECURITY_SCREEN, null, errors);
    }

    survey.setAuthenticationType(actionForm.getAuthenticationType());
    survey.setPassword(actionForm.getPassword());
    // The chosen plugin class is stored in the survey. populateForm reads it back
    // through getAuthPluginClass.
    survey.setAuthPluginClass(actionForm.getAuthPluginClass());
    survey.setInvitationsAnonymity(actionForm.getInvitationsAnonymity());
    SurveyManager2.updateSurveyAndChildren(user, survey);
    if (log.isInfoEnabled()) {
      log.info(getLogStartText(user) + "has updated survey security for survey '" + surveyName + "' (id " + surveyId + ").");
    }
    // The form is refreshed from the saved survey before the redirect to the survey admin
    // overview.
    populateForm(request, actionForm, user, survey);
    populateSuperForm(mapping, (AdminActionForm)form, request, response, -1);

    String forwardUrl = Util.createUrl(mapping, "surveyAdmin_do", new String[][] {
      {
        "action", "viewSurveyAdmin"
      }, {
        "surveyId", surveyId + ""
      }
    });
    return prepareConfirmSavedRedirect(mapping, request, forwardUrl);
  }
 
  @Override
  protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int subScreen) {
    SurveySecurityForm actionForm = (SurveySecurityForm)form;
    long surveyId = actionForm.getSurveyId();
    setCrumbs(mapping, form, request, surveyId, 2, 14);
    setContextGuideSurvey(mapping, form, request, surveyId);
    setActionMenu(mapping, form, request, SETUP_SCREEN, new String[][] {
      {
        "surveyId", surveyId + ""
      }
    });
    form.setConfirmExit(true);

    // Any value other than -1 leaves the page title and icon unset.
    switch (subScreen) {
      case -1:
        setPageAttributes(form, "images/big/survey_security_48_48.png", "survey.security.pageTitle", actionForm.getSurveyName());
        break;
    }
  }
 
  /**
   * Fills the form from the survey and reports an authentication plugin
   * that is no longer registered.
   */
  private void populateForm(HttpServletRequest request, SurveySecurityForm actionForm, User2 user, SurveyProxy survey) {
    actionForm.setSurveyName(survey.getSurveyName());
    actionForm.setAuthenticationType(survey.getAuthenticationType());
    actionForm.setAuthPluginClass(survey.getAuthPluginClass());
    actionForm.setPassword(survey.getPassword());
    actionForm.setSurveyLoginPluginList(getSurveyLoginPlugins(request, actionForm, survey));
    updateAuthPluginsExists(actionForm);
    actionForm.setInvitationsAnonymity(survey.getInvitationsAnonymity());

    // 3 matches SurveySecurityForm.AUTH_PLUGIN. If the stored plugin class is no longer
    // registered, an error is shown and the form falls back to 0 (AUTH_NONE). Only the form
    // changes here; the survey keeps its stored type until the user saves.
    if (survey.getAuthenticationType() == 3 && !isAuthPluginRegistered(survey.getAuthPluginClass())) {
      ActionMessages actionErrors = new ActionMessages();
      addSystemErrorMessage(actionErrors, "surveyAttributesForm.error.setPluginNotFound");
      saveMessages(request, actionErrors);
      actionForm.setAuthenticationType(0);
    }
  }

  /**
   * Sets whether any survey login plugins are available.
   */
  private void updateAuthPluginsExists(SurveySecurityForm actionForm) {
    ArrayList tmpPluginList = actionForm.getSurveyLoginPluginList();
    // A null list and an empty list both report that no plugins exist.
    if (tmpPluginList != null && tmpPluginList.size() > 0) {
      actionForm.setAuthPluginsExists(true);
    } else {
      actionForm.setAuthPluginsExists(false);
    }
  }
 
  /**
   * Validates the SurveySecurityForm bean.
   * Note that this method gets the parameters from the form bean directly instead of getting the parameters from request.
   * @param actionForm the form bean created by Struts
   * @return the action errors found
   */
  private ActionMessages validateForm(SurveySecurityForm actionForm) {
    ActionMessages errors = new ActionMessages();

    String password = actionForm.getPassword();
    // 1 matches AUTH_PASSWORD_FIXED. Only this type requires a password; every other type passes
    // with a null or empty one.
    if (actionForm.getAuthenticationType() == 1 && Utilities.isNullOrEmpty(password)) {
      addFieldError(errors, "surveyAttributesForm.error.passwordRequired", FIELD_NAME_PASSWORD);
      return errors;
    }
    return errors;
  }
 
  /**
   * Gets all plugins that implement interface ISurveyLogin.
   * @return ArrayList of PluginSelectBean
   */
  private ArrayList getSurveyLoginPlugins(HttpServletRequest request, SurveySecurityForm actionForm, SurveyProxy survey) {
    ArrayList tmpList = PluginManager.getPluginsByInterface(ISurveyLogin.class.getName());
    ArrayList result = new ArrayList();
    PluginSelectBean bean = null;
    Plugin el = null;
    String fullClassName = null;
    String className = null;

    for (int i = 0; i < tmpList.size(); i++) {
      el = (Plugin)tmpList.get(i);
      // The option value is the class name of the plugin. isAuthPluginRegistered
      // compares against the same name, so a saved choice is found again on the next load.
      fullClassName = el.getClassName();
      className = Utilities.getPluginProperty(el.getClassName(), "name");
      // Every option starts unselected, and the list keeps the order returned by PluginManager.
      bean = new PluginSelectBean(fullClassName, className, false);
      result.add(bean);
      log.debug("populateSecurityForm(): added plugin " + className);
    }

    return result;
  }
 
  /**
   * Tests whether the given plugin class name has been registered as a plugin.
   * If the plugin class name has not been registered, the plugin name is not found
   * from a list of all registered plugins.
   * @param pluginClassName complete class name of the plugin
   * @return true if the class is found from list. Otherwise returns false. If there is no
   * registered plugins then returns false.
   */
  private boolean isAuthPluginRegistered(String pluginClassName) {
    // No stored class name, for example when no plugin was ever chosen, counts as not registered.
    if (pluginClassName == null) {
      return false;
    }

    ArrayList pluginList = PluginManager.getPluginsByInterface(ISurveyLogin.class.getName());
    if (pluginList == null) {
      return false;
    }

    Plugin el = null;
    String fullClassName = null;

    for (int i = 0; i < pluginList.size(); i++) {
      el = (Plugin)pluginList.get(i);
      fullClassName = el.getClassName();
      // The comparison is exact and case-sensitive against the plugin's class name.
      if (pluginClassName.equals(fullClassName)) {
        return true;
      }
    }
    return false;
  }
 
}
