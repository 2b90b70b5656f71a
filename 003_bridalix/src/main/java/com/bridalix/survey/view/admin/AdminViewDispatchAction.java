package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.lucene.SearchIndexManager;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.FIFOMenuList;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;

/**
 * Abstract super class for admin view DispatchActions.  Uses the AdminActionForm as the formBean for all the Actions.
 * Sub-classes implement populateSuperForm() to finish populating the AdminActionForm with data needed to show the page.
 */
public abstract class AdminViewDispatchAction extends AdminDispatchAction
{

  protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.AdminViewDispatchAction");

  /** --- Constant(s) --- */
  private static final String MSG_TYPE_PARAM = "msgType";
  private static final String MSG_KEY_PARAM = "msgKey";
  private static final String MSG_REP_PARAM = "msgRep";
  protected static final int VIEW_CONTENT_ACTION = -1;
  protected static final int VIEW_ADD_ACTION = -2;
  protected static final int VIEW_EDIT_ACTION = -3;
  
  protected static final String NO_ACTIONS_AVAILABLE_MENU = "noActionsAvailable";
  
  public static final String AUTO_CLOSE_SCREEN = "autoClose";
  

  /**
   * Override the execute() method to set common form values before and after delegating to the superclass.
   */
  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    //
    // Type-safe cast for the ActionForm we're expecting to receive for ALL AdminViewDispatchActions.
    // If the ActionForm is of the wrong type (i.e. actually different than what's in the Struts config),
    // trigger a ClassCastException so we know it.
    //
    AdminActionForm adminForm = (AdminActionForm) form;

    //
    // Check for indexed scopes and set flags on the form indicating which indexes have been created.
    // Also populates the superUser and hasUserAdminRights form values.
    //
    User2 user = ActionUtil.getUser(request);
    if (user != null)
    {
      boolean superUser = AccessControl.isSuperUser(user);
      // Super users count as having user admin rights even without user groups.
      boolean hasUserAdminRights = UserManager.hasUserGroups(user) || superUser;
      
      adminForm.setSuperUser(superUser);
      adminForm.setHasUserAdminRights(hasUserAdminRights);
      
      SearchIndexManager indexer = SearchIndexManager.getInstance();
      adminForm.setSurveyIndexed(indexer.isSurveyIndexed());
      adminForm.setFolderIndexed(indexer.isFolderIndexed());
      // The user index is flagged only for users with user admin rights.
      adminForm.setUserIndexed(indexer.isUserIndexed() && adminForm.getHasUserAdminRights());
      adminForm.setAnyIndexed(indexer.isSurveyIndexed() || indexer.isFolderIndexed() || indexer.isUserIndexed());
    }
    else
    {
      // Without a user, only anyIndexed is cleared. superUser and the other flags keep whatever
      // the form already holds.
      adminForm.setAnyIndexed(false);
    }
    
    adminForm.setPipingEnabled(Util.isPipingEnabled(null));

    //
    // Add any messages passed in the request parameters
    //
    addMessagesFromParams(request);

    //
    // Call the superclass execute() to get the ActionForward
    //
    ActionForward forward;
    try
    {
      forward = super.execute(mapping, form, request, response);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      // DispatchAction.execute declares Exception; a checked exception of the dispatched method goes on unchecked
      throw new RuntimeException(e);
    }
    if (forward == null)
    {
      // Some Actions just return null, in which case we DON'T want to finish the code below
      return null;
    }

    //
    // Save last good URL, except for the limitedEdition forward
    //
    String forwardName = forward.getName();
    // A null forward name still saves the URL. Only the limitedEdition_do forward is kept out of
    // the back() history.
    boolean ignoreRequestUrl = forwardName != null && forwardName.equals("limitedEdition_do");
    if (!ignoreRequestUrl)
    {
      saveLastValidUrl(form, request);   
    }

    //
    // Make sure all the empty collections in the form (for menus, crumbs, etc.) have sensible values so
    // they won't break JSTL expressions that depend on the collections having values
    //
    ensurePageDefaults(request, adminForm);

    return forward;
  }

  /**
   * Forward to the auto close screen.
   */
  public ActionForward autoClose(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    // findForward returns null when no forward has this name. In that case execute returns null
    // and skips saving the URL and the page defaults.
    return mapping.findForward(AUTO_CLOSE_SCREEN);
  }
  
  /**
   * Take the user back to the last valid URL stored in the session
   */
  protected ActionForward back(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    AdminActionForm adminForm = (AdminActionForm) form;

    //
    // Retrieve last URL saved for the appropriate layout type as a String
    //
    String lastUrl = null;
    HttpSession session = request.getSession();
    if (adminForm.getIsSimpleLayout())
      lastUrl = (String) session.getAttribute("lastUrlSimpleLayout");
    else
      lastUrl = (String) session.getAttribute("lastUrlAdminLayout");

    //
    // If no URL was set, use the path of the index_do forward
    //
    if (Utilities.isNullOrEmpty(lastUrl))
    {
      ActionForward actionFwd = mapping.findForward("index_do");
      // Used when nothing is saved for the current layout. The URL saved for the other layout is
      // not consulted.
      lastUrl = actionFwd.getPath();
    }

    //
    // Redirect to lastUrl
    //
    return new ActionRedirect(lastUrl);
  }

  /**
   * Create a redirect to the named forward with the given parameters.
   */
  protected ActionRedirect prepareRedirect(ActionMapping mapping, HttpServletRequest request, String masterForwardName, String[][] params)
  {
    ActionRedirect redirect = new ActionRedirect(mapping.findForward(masterForwardName));
    if (params != null)
    {
      for (int i = 0; i < params.length; i++)
      {
        String[] param = params[i];
        // Each row must hold a name at index 0 and a value at index 1. A shorter row throws
        // ArrayIndexOutOfBoundsException, and extra elements are ignored.
        redirect.addParameter(param[0], param[1]);
      }
    }

    //
    // If a seat quota change was flagged on the request, pass the notification along with the redirect
    //
    Object quotaChanged = request.getAttribute("quotaChanged");
    // Only a String attribute equal to "true" triggers the message. A Boolean.TRUE stored under
    // quotaChanged does not equal the String.
    if ("true".equals(quotaChanged))
    {
      setRedirectMessage(redirect, "userMessages", "quota.error.outOfSync");
    }

    return redirect;
  }

  /**
   * Set the given ActionMessages msgType (e.g. "userWarnings") and msgKey (resourceProperty key value) into an ActionRedirect for
   * later extraction by addMessagesFromParams().
   */
  protected void setRedirectMessage(ActionRedirect redirect, String msgType, String msgKey)
  {
    // These names must match what addMessagesFromParams reads. The message is shown after the
    // redirect only when both type and key arrive.
    redirect.addParameter(MSG_TYPE_PARAM, msgType);
    redirect.addParameter(MSG_KEY_PARAM, msgKey);
  }

  /**
   * Set the given ActionMessages msgType (e.g. "userWarnings"), msgKey (resourceProperty key value), and property
   * replacement value into an ActionRedirect for
   * later extraction by addMessagesFromParams().
   */
  protected void setRedirectMessage(ActionRedirect redirect, String msgType, String msgKey, String msgRep)
  {
    setRedirectMessage(redirect, msgType, msgKey);
    redirect.addParameter(MSG_REP_PARAM, msgRep);
  }

  /**
   * Return the named ActionForward.
   */
  protected ActionForward prepareForward(ActionMapping mapping, HttpServletRequest request, String forwardName)
  {
    return mapping.findForward(forwardName);
  }

  /**
   * Create an ActionForward of the named forward with the given messages.
   */
  protected ActionForward prepareForward(ActionMapping mapping, HttpServletRequest request, String forwardName, ActionMessages userMessages,
      ActionMessages userErrors)
  {
    // Add user messages and errors and save the Struts token
    addMessages(request, userMessages, userErrors);
    // Saves a Struts transaction token in the session so the next submit can be checked with
    // isTokenValid. The plain prepareForward overload does not do this.
    saveToken(request);

    return mapping.findForward(forwardName);
  }

  /**
   * Add the given messages to the request; the second set is added as errors
   */
  protected void addMessages(HttpServletRequest request, ActionMessages userMessages, ActionMessages userWarnings)
  {
    if ((userMessages != null) && (!userMessages.isEmpty()))
      addMessages(request, userMessages);
    if ((userWarnings != null) && (!userWarnings.isEmpty()))
      addErrors(request, userWarnings);
  }

  /**
   * Layout-dependant convenience method for preparing an ActionForward that directs the user to the simple or advanced-styled macro layout.
   */
  protected ActionForward prepareLayoutForward(ActionMapping mapping, AdminActionForm adminForm, HttpServletRequest request, String forwardName, String simpleForwardName)
  {
    // Get the ActionForward
    if (adminForm.getIsSimpleLayout())
    {
      return prepareForward(mapping, request, simpleForwardName);
    }
    else
    {
      return prepareForward(mapping, request, forwardName);
    }
  }

  /**
   * Layout-dependant convenience method for preparing an ActionForward that directs the user to the simple or advanced-styled macro layout.
   */
  protected ActionForward prepareLayoutForward(ActionMapping mapping, AdminActionForm adminForm, HttpServletRequest request, String forwardName, String simpleForwardName, ActionMessages userMessages, ActionMessages userErrors)
  {
    // Get the ActionForward
    if (adminForm.getIsSimpleLayout())
    {
      return prepareForward(mapping, request, simpleForwardName, userMessages, userErrors);
    }
    else
    {
      return prepareForward(mapping, request, forwardName, userMessages, userErrors);
    }
  }

  /**
   * Return the surveyLocked_do forward.
   */
  protected ActionForward prepareSurveyLockedPage(ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, AdminActionForm adminForm)
  {
    return prepareForward(mapping, request, "surveyLocked_do");
  }

  /**
   * Return the respondentsExist_do forward.
   */
  protected ActionForward prepareRespondentsExistPage(ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, AdminActionForm adminForm)
  {
    return prepareForward(mapping, request, "respondentsExist_do");
  }

  /**
   * Return the noAccess_do forward.
   */
  protected ActionForward prepareNoAccessPage(ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, AdminActionForm adminForm)
  {
    return prepareForward(mapping, request, "noAccess_do");
  }

  /**
   * Return the page not found forward.
   */
  protected ActionForward prepareNotFoundPage(ActionMapping mapping, HttpServletRequest request, HttpServletResponse response)
  {
    // Get the forward
    return prepareForward(mapping, request, "/pageNotFound.do");
  }

  /**
   * Create a redirect to the confirm_do forward, which will display a 'changes saved OK' confirmation.
   */
  protected ActionRedirect prepareConfirmSavedRedirect(ActionMapping mapping, HttpServletRequest request, String confirmOkUrl)
  {
    boolean isSimpleLayout = Util.getRequestBooleanValue(request, "isSimpleLayout");
    
    // isSimpleLayout is read from the request and sent on as "true" or "false", so the confirm
    // page keeps the current layout.
    ActionRedirect redirect = prepareRedirect(mapping, request, "confirm_do", 
      new String[][] { 
        { "confirmOkUrl", confirmOkUrl }, 
        { "confirmMessageKey", "global.confirm.changesSaved" }, 
        { "confirmType", "infoChangesSaved" },
        { "isSimpleLayout", isSimpleLayout + "" } 
    });

    return redirect;
  }

  /**
   * Create a redirect to the confirm_do forward, which will display a 'changes saved OK' confirmation
   * with the given message key and a link to the specified URL.
   */
  protected ActionRedirect prepareConfirmSavedRedirect(ActionMapping mapping, HttpServletRequest request, String confirmOkUrl, String confirmMessageKey)
  {
    boolean isSimpleLayout = Util.getRequestBooleanValue(request, "isSimpleLayout");
    
    ActionRedirect redirect = prepareRedirect(mapping, request, "confirm_do", 
        new String[][] { 
          { "confirmOkUrl", confirmOkUrl }, 
          { "confirmMessageKey", confirmMessageKey }, 
          { "confirmType", "infoChangesSaved" },
          { "isSimpleLayout", isSimpleLayout + "" } 
    });

    // Return
    return redirect;
  }

  /**
   * Create a redirect to the confirm_do forward, which will display a 'changes saved OK' confirmation
   * with a link to the specified URL.  The message parameter is substituted into the message key.
   */
  protected ActionRedirect prepareConfirmSavedRedirect(ActionMapping mapping, HttpServletRequest request, String confirmOkUrl, String confirmMessageKey, String confirmMessageKeyParam)
  {
    // Unlike the overloads above, this one sends no isSimpleLayout parameter.
    ActionRedirect redirect = prepareRedirect(mapping, request, "confirm_do", new String[][] { 
        { "confirmOkUrl", confirmOkUrl }, 
        { "confirmMessageKey", confirmMessageKey }, 
        { "confirmMessageKeyParam", confirmMessageKeyParam },
        { "confirmType", "infoChangesSaved" } });

    // Return
    return redirect;
  }

  /**
   * Create a redirect to the confirm_do forward, which will display a 'changes saved OK' confirmation
   * with a Close button.  The onload JavaScript is only passed on if it is one of the known script snippets.
   */
  protected ActionRedirect prepareConfirmSavedWithClose(ActionMapping mapping, HttpServletRequest request, String onloadJavaScript, String confirmMessageKey)
  {
    // The onload script is passed on only when it equals one of ScriptSnippets.SCRIPT_SNIPPETS
    // exactly. Any other value, including null, is sent as a null parameter value.
    ActionRedirect redirect = prepareRedirect(mapping, request, "confirm_do", new String[][] { 
        { "confirmCloseButtonOn", "true" }, 
        { "confirmOnloadJavaScript", Arrays.asList(ScriptSnippets.SCRIPT_SNIPPETS).contains(onloadJavaScript) ? onloadJavaScript : null },
        { "confirmMessageKey", confirmMessageKey }, 
        { "confirmType", "infoChangesSaved" },
        { "isSimpleLayout", "true" } });

    // Return
    return redirect;
  }

  /**
   * Create a redirect to the confirm_do forward, which will display a non-removable message
   * with a link to the specified URL.
   */
  protected ActionRedirect prepareNonRemovableMessageRedirect(ActionMapping mapping, HttpServletRequest request, String confirmOkUrl, String confirmMessageKey)
  {
    return prepareRedirect(mapping, request, "confirm_do", new String[][] {
        { "confirmOkUrl", confirmOkUrl },  
        { "confirmMessageKey", confirmMessageKey },
        { "confirmType", "nonRemovable" }
    });
  }

  /**
   * Create a redirect to the confirm_do forward in the simple layout, which will display a non-removable message
   * with a link to the specified URL.  The message parameter is substituted into the message key.
   */
  protected ActionRedirect prepareNonRemovableMessageRedirectSimple(ActionMapping mapping, HttpServletRequest request, String confirmOkUrl, String confirmMessageKey, String confirmMessageKeyParam)
  {
    // Always sends isSimpleLayout as "true", whatever the current request used.
    return prepareRedirect(mapping, request, "confirm_do", new String[][] {
        { "confirmOkUrl", confirmOkUrl },  
        { "confirmMessageKey", confirmMessageKey },
        { "confirmMessageKeyParam", confirmMessageKeyParam },
        { "confirmType", "nonRemovable" }, 
        { "isSimpleLayout", Boolean.toString(true) } 
    });
  }
  
  /**
   * Return the limitedEdition_do forward.
   */
  protected ActionForward prepareLimitedEditionPage(ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, AdminActionForm adminForm)
  {
    return prepareForward(mapping, request, "limitedEdition_do");
  }

  /**
   * Check if the survey is locked by another user and report the issue if so.  Returns
   * true if it is locked by another user.
   */
  protected boolean reportLockedByAnotherUser(HttpServletRequest request, User2 user, SurveyProxy surveyProxy)
  {
    if (ActionUtil.isLockedForUser(user, surveyProxy))
    {
      ActionMessages userInfos = new ActionMessages();
      // Reported as an informational message under "userMessages", not as an error. On true, the
      // caller chooses where to go next.
      addUserInfoMessage(userInfos, "exception.LockException");
      addMessages(request, userInfos);
      return true;
    }

    return false;
  }

  /**
   * Check if the given survey has respondents and report the issue if so.  Returns
   * true if the condition is detected.
   */
  protected boolean reportRespondentsExist(HttpServletRequest request, SurveyProxy surveyProxy)
  {
    if (surveyProxy.hasRespondents())
    {
      ActionMessages userInfos = new ActionMessages();
      // Reported as an informational message under "userMessages". On true, the caller chooses
      // where to go next.
      addUserInfoMessage(userInfos, "respondentsExist.message");
      addMessages(request, userInfos);
      return true;
    }

    return false;
  }

  /**
   * Re-create the crumbs, context guide and page action menus of the last valid page from the values saved in the session.
   * On failure the menus are left empty.
   */
  protected void populateSuperFormLastValid(ActionMapping mapping, HttpServletRequest request, HttpServletResponse response, AdminActionForm adminForm)
  {
    try
    {
      HttpSession session = request.getSession();
      
      //
      // Get the user and the user's preferred language, which we need in order to generate menus
      //
      User2 user = ActionUtil.getUser(request);
      // "en" is used only when there is no user. A user's stored language is used as is.
      String language = "en"; // default to English
      if (user != null)
      {
        language = user.getPreferences().getLanguage();
      }

      //
      // Create the crumb menu
      //
      Long crumbId = (Long) session.getAttribute("lastCrumbId");
      // Missing crumb attributes default to 0, the same sub type setCrumbs saves when none is
      // given.
      long id = crumbId == null ? 0 : crumbId.longValue();
      Integer crumbType = (Integer) session.getAttribute("lastCrumbType");
      int type = crumbType == null ? 0 : crumbType.intValue();
      Integer subType = (Integer) session.getAttribute("lastCrumbSubType");
      int subtype = subType == null ? 0 : subType.intValue();
      adminForm.setCrumbs(Crumbs.getCrumbs(mapping, user, id, type, subtype));

      //
      // Create the context guide
      //
      MenuList contextGuideItems = getLastContextGuideMenu(mapping, request, session, language);
      adminForm.setContextGuideItems(contextGuideItems);

      //
      // Create the page actions menu
      //
      String[][] actionParams = (String[][]) session.getAttribute("lastActionMenuParams");
      String actionName = (String) session.getAttribute("lastActionMenuName");
      MenuList actionMenuItems = ActionMenuGenerator.getMenu(mapping, request, actionName, actionParams, language);
      adminForm.setPageActionItems(actionMenuItems);
      
      //
      // Add last plugin menu items
      //
      String lastInterface = (String) session.getAttribute("lastPluginInterface");
      // Only set when addPluginMenuItems found plugins, and cleared by saveLastActionMenu.
      if (!Utilities.isNullOrEmpty(lastInterface))
      {
        // This must run after setPageActionItems above, because plugin items are appended to the
        // existing page action menu rather than replacing it.
        addPluginMenuItems(request, response, adminForm, lastInterface);
      }
    }
    catch (Exception e)
    {
      // Worst case is the menus are empty.
      log.warn("AdminViewDispatchAction.populateSuperFormLastValid(): unable to re-create last valid page: " + Utilities.getStackTraceAsString(e));
      // Reached on any exception above, including a failed cast of a session attribute. All three
      // menus are reset, even ones already built.
      adminForm.setCrumbs(new MenuList());
      adminForm.setContextGuideItems(new MenuList());
      adminForm.setPageActionItems(new MenuList());
    }
  }

  /**
   * Get the context guide menu from the session parameters
   */
  protected MenuList getLastContextGuideMenu(ActionMapping mapping, HttpServletRequest request, HttpSession session, String language)
  {
    String[][] cgParams = (String[][]) session.getAttribute("lastContextGuideParams");
    String contextGuideType = (String) session.getAttribute("lastContextGuideType");
    Long surveyId = (Long) session.getAttribute("lastContextGuideId");
    boolean showAccess = Utilities.toBoolean((String)session.getAttribute("lastContextGuideShowDetails"));
    MenuList contextGuideItems;
    // A stored survey id selects the survey-specific menu. Without one, the general guide menu is
    // built from the same type and parameters.
    if (surveyId == null)
    {
      // The context guide is not tied to a specific surveyId
      contextGuideItems = ActionMenuGenerator.getGuideMenu(mapping, request, contextGuideType, cgParams, language, showAccess);
    }
    else
    {
      // Otherwise it is
      contextGuideItems = ActionMenuGenerator.getSurveyMenu(mapping, request, contextGuideType, surveyId.longValue(), cgParams, language, showAccess);
    }
    return contextGuideItems;
  }

  /**
   * Adds an 'informational' message to the "userMessages" property of the ActionMessages instance.
   *
   * @param userInfos the instance to add to
   * @param key the International resource 'key' to lookup the message
   */
  protected void addUserInfoMessage(ActionMessages userInfos, String key)
  {
    ActionMessage msg = new ActionMessage(key);
    userInfos.add("userMessages", msg);
  }

  /**
   * Adds an 'informational' message to the "userMessages" property of the ActionMessages instance.
   *
   * @param userInfos the instance to add to
   * @param key the International resource 'key' to lookup the message
   * @param msgText the replacement value for the message
   */
  protected void addUserInfoMessage(ActionMessages userInfos, String key, String msgText)
  {
    // If msgText is null, treat the call as a standard addUserInfoMessage
    if (msgText == null)
    {
      // A null msgText adds the message without a replacement value.
      addUserInfoMessage(userInfos, key);
    }
    else
    {
      ActionMessage msg = new ActionMessage(key, msgText);
      userInfos.add("userMessages", msg);
    }
  }

  /**
   * Adds a 'warning' message to the "userWarnings" property of the ActionMessages instance.
   *
   * @param userWarnings the instance to add to
   * @param key the International resource 'key' to lookup the message
   */
  protected void addUserWarningMessage(ActionMessages userWarnings, String key)
  {
    ActionMessage msg = new ActionMessage(key);
    userWarnings.add("userWarnings", msg);
  }

  /**
   * Adds a 'warning' message to the "userWarnings" property of the ActionMessages instance.
   *
   * @param userWarnings the instance to add to
   * @param key the International resource 'key' to lookup the message
   * @param msgText the replacement value for the message
   */
  protected void addUserWarningMessage(ActionMessages userWarnings, String key, String msgText)
  {
    // If msgText is null, treat the call as a standard addUserWarningMessage
    if (msgText == null)
    {
      addUserWarningMessage(userWarnings, key);
    }
    else
    {
      ActionMessage msg = new ActionMessage(key, msgText);
      userWarnings.add("userWarnings", msg);
    }
  }

  /**
   * Adds a 'warning' message to the "userWarnings" property of the ActionMessages instance.
   *
   * @param userWarnings the instance to add to
   * @param key the International resource 'key' for the message
   * @param msgText1 first replacement value for the message
   * @param msgText2 second replacement value for the message
   */
  protected void addUserWarningMessage(ActionMessages userWarnings, String key, String msgText1, String msgText2)
  {
    // If either replacement is null, treat the call as a standard addUserWarningMessage
    if ((msgText1 == null) || (msgText2 == null))
    {
      // If either replacement is null, both are dropped and the message is added without any
      // replacement.
      addUserWarningMessage(userWarnings, key);
    }
    else
    {
      ActionMessage msg = new ActionMessage(key, msgText1, msgText2);
      userWarnings.add("userWarnings", msg);
    }
  }

  /**
   * Adds an 'error' message to the "userErrors" property of the ActionMessages instance.
   *
   * @param userErrors the instance to add to
   * @param key the International resource 'key' to lookup the message
   */
  protected void addUserErrorMessage(ActionMessages userErrors, String key)
  {
    ActionMessage msg = new ActionMessage(key);
    userErrors.add("userErrors", msg);
  }

  /**
   * Adds an 'error' message to the "userErrors" property of the ActionMessages instance.
   *
   * @param userErrors the instance to add to
   * @param key the International resource 'key' to lookup the message
   * @param msgText the replacement value for the message
   */
  protected void addUserErrorMessage(ActionMessages userErrors, String key, String msgText)
  {
    // If msgText is null, treat the call as a standard addUserErrorMessage
    if (msgText == null)
    {
      addUserErrorMessage(userErrors, key);
    }
    else
    {
      ActionMessage msg = new ActionMessage(key, msgText);
      userErrors.add("userErrors", msg);
    }
  }

  /**
   * Adds an 'internal system informational' message to the "systemMessages" property of the ActionMessages instance.
   *
   * @param sysInfos the instance to add to
   * @param key the International resource 'key' to lookup the message
   */
  protected void addSystemInfoMessage(ActionMessages sysInfos, String key)
  {
    ActionMessage msg = new ActionMessage(key);
    sysInfos.add("systemMessages", msg);
  }

  /**
   * Adds an 'internal system warning' message to the "systemWarnings" property of the ActionMessages instance.
   *
   * @param sysWarnings the instance to add to
   * @param key the International resource 'key' to lookup the message
   */
  protected void addSystemWarningMessage(ActionMessages sysWarnings, String key)
  {
    ActionMessage msg = new ActionMessage(key);
    sysWarnings.add("systemWarnings", msg);
  }

  /**
   * Adds an 'internal system error' message to the "systemErrors" property of the ActionMessages instance.
   *
   * @param sysErrors the instance to add to
   * @param key the International resource 'key' to lookup the message
   */
  protected void addSystemErrorMessage(ActionMessages sysErrors, String key)
  {
    ActionMessage msg = new ActionMessage(key);
    sysErrors.add("systemErrors", msg);
  }

  /**
   * Add a message with one replacement value to the given property.
   *
   * @param messages the instance to add to
   * @param messagesField the property to add the message to
   * @param key the International resource 'key' to lookup the message
   * @param replacement the replacement value
   */
  protected void addMessage(ActionMessages messages, String messagesField, String key, Object replacement)
  {
    ActionMessage msg = new ActionMessage(key, replacement);
    messages.add(messagesField, msg);
  }

  /**
   * Add a message with several replacement values to the given property.
   *
   * @param messages the instance to add to
   * @param messagesField the property to add the message to
   * @param key the International resource 'key' to lookup the message
   * @param replacements the replacement values
   */
  protected void addMessage(ActionMessages messages, String messagesField, String key, Object[] replacements)
  {
    ActionMessage msg = new ActionMessage(key, replacements);
    messages.add(messagesField, msg);
  }

  /**
   * General convenience method for adding field errors.
   *
   * @param errors The ActionMessages instance to add the message to
   * @param key The key to the message in the corresponding Struts properties file
   * @param field The name of the field that the error is associated with
   */
  protected void addFieldError(ActionMessages errors, String key, String field)
  {
    ActionMessage msg = new ActionMessage(key);
    errors.add(field, msg);
  }

  /**
   * General convenience method for adding field errors.
   *
   * @param errors The ActionMessages instance to add the message to
   * @param key The key to the message in the corresponding Struts properties file
   * @param value Object replaced in the {0} place in the message string contained in the Struts properties file
   * @param field The name of the field that the error is associated with
   */
  protected void addFieldError(ActionMessages errors, String key, Object value, String field)
  {
    // Get the message key resolved and add it to the list
    ActionMessage msg = new ActionMessage(key, value);
    errors.add(field, msg);
  }

  /**
   * General convenience method for adding field errors.
   *
   * @param errors The ActionMessages instance to add the message to
   * @param key The key to the message in the corresponding Struts properties file
   * @param values Objects replaced in the {0}, {1} places in the message string contained in the Struts properties file
   * @param field The name of the field that the error is associated with
   */
  protected void addFieldError(ActionMessages errors, String key, Object[] values, String field)
  {
    // Get the message key resolved and add it to the list
    ActionMessage msg = new ActionMessage(key, values);
    errors.add(field, msg);
  }

  /**
   * Add a field error, replacing {0} in the error message with the resolved message of replacementKey
   */
  protected void addFieldErrorKeyParam(ActionMessages lookups, String errKey, String replacementKey, String fieldName, String replacementParam)
  {
    String errReplacement = Utilities.getMessage(replacementKey, replacementParam);
    // The replacement key is resolved here with replacementParam, and the resulting text fills {0}
    // of errKey.
    addFieldError(lookups, errKey, errReplacement, fieldName);
  }

  protected boolean userInfoMessagesExist(ActionMessages userInfos)
  {
    // Counts only the "userMessages" property, and the argument must not be null, unlike in
    // fieldErrorsExist.
    return userInfos.size("userMessages") > 0;
  }

  protected boolean userWarningMessagesExist(ActionMessages userWarnings)
  {
    return userWarnings.size("userWarnings") > 0;
  }

  protected boolean userErrorMessagesExist(ActionMessages userErrors)
  {
    return userErrors.size("userErrors") > 0;
  }

  protected boolean systemInfoMessagesExist(ActionMessages sysInfos)
  {
    return sysInfos.size("systemMessages") > 0;
  }

  protected boolean systemWarningMessagesExist(ActionMessages sysWarnings)
  {
    return sysWarnings.size("systemWarnings") > 0;
  }

  protected boolean systemErrorMessagesExist(ActionMessages sysErrors)
  {
    return sysErrors.size("systemErrors") > 0;
  }

  /**
   * Test if any field errors exist
   */
  protected boolean fieldErrorsExist(ActionMessages errors)
  {
    // Counts messages under every property, so one message of any kind makes this true. A null
    // argument gives false.
    return errors != null && errors.size() > 0;
  }

  /**
   * Set the page icon, the page title, and the resource name into the form.  Note that resourceName will be truncated to 100 characters
   * before it's set into the form.
   */
  protected void setPageAttributes(AdminActionForm form, String pageIcon, String pageTitleKey, String resourceName)
  {
    // Set the attributes
    form.setPageIcon(pageIcon);
    form.setPageTitleKey(pageTitleKey);
    
    // Truncate resourceName if needed
    if (resourceName != null && resourceName.length() > 100)
    {
      // Shorten and set
      resourceName = resourceName.substring(0, 100) + "...";
    }
    // Example: a 150-character name becomes its first 100 characters plus "...", 103 in all. A
    // name of exactly 100 characters, or null, is set unchanged.
    form.setResourceName(resourceName);
  }

  /**
   * Add a link to a recent item to the list of all recently viewed items
   */
  protected void setRecentItem(ActionMapping mapping, HttpServletRequest request, String pageParam, String resourceName, String titleKey, String[][] params)
  {
    MenuListItem recentItem = Util.createRecentItem(mapping, request, pageParam, resourceName, titleKey, params);
    setRecentItem(request, recentItem);
  }

  /**
   * Add a link to a recent item to the list of all recently viewed items
   */
  protected void setRecentItem(HttpServletRequest request, MenuListItem recentItem)
  {
    HttpSession session = request.getSession();
    FIFOMenuList recentItems = (FIFOMenuList) session.getAttribute("recentItemsList");
    // Expects the list that ensurePageDefaults puts into the session. Setting the attribute again
    // after changing the list lets the container register the change.
    recentItems.add(recentItem);
    session.setAttribute("recentItemsList", recentItems);
  }

  /**
   * Remove the recent item for this entity that has been deleted.
   */
  protected void removeRecentItem(HttpServletRequest request, int entityType, long entityId)
  {
    HttpSession session = request.getSession();
    FIFOMenuList recentItems = (FIFOMenuList) session.getAttribute("recentItemsList");
    recentItems.remove(entityType, entityId);
  }

  /**
   * Set the action menu attribute into the form, and save the parameters to session for later resurrection if an error occurs.
   */
  protected void setActionMenu(ActionMapping mapping, AdminActionForm adminForm, HttpServletRequest request, String actionName, String[][] actionParams)
  {
    // Generate the menu
    MenuList pageActionItems = ActionMenuGenerator.getMenu(mapping, request, actionName, actionParams, ActionUtil.getUser(request).getPreferences().getLanguage());

    // Inject the menu, leaving context guide and crumbs intact
    adminForm.setPageActionItems(pageActionItems);

    // Save the menu parameters to the session
    saveLastActionMenu(request, actionParams, actionName);
  }

  /**
   * Convenience method for calling setContextGuide(mapping, adminForm, request, surveyId, defaultCgOpen, params, false)
   */
  protected void setContextGuide(ActionMapping mapping, AdminActionForm adminForm, HttpServletRequest request, long surveyId, String defaultCgOpen, String[][] params)
  {
    setContextGuide(mapping, adminForm, request, surveyId, defaultCgOpen, params, false);
  }

  /**
   * Set the context guide attribute into the form and save its parameters to session for later resurrection of
   * the state if an error occurs.
   */
  protected void setContextGuide(ActionMapping mapping, AdminActionForm adminForm, HttpServletRequest request, long surveyId, String defaultCgOpen, String[][] params, boolean showAccess)
  {
    // Generate the menu
    MenuList contextGuideItems;
    // The language is read directly from the current user, so this needs a logged-in user.
    contextGuideItems = ActionMenuGenerator.getSurveyMenu(mapping, request, defaultCgOpen, surveyId, params, ActionUtil.getUser(request).getPreferences().getLanguage(), showAccess);

    // Inject the menu, leaving action menu and crumbs intact
    adminForm.setContextGuideItems(contextGuideItems);

    // Save the menu parameters to the session
    saveLastContextGuide(request, params, surveyId, defaultCgOpen, showAccess);
  }

  /**
   * Initialize a new context guide for this survey or poll
   */
  protected void setContextGuideSurvey(ActionMapping mapping, AdminActionForm adminForm, HttpServletRequest request, long surveyId)
  {
    // Set the context guide
    String[][] params = { { "surveyId", surveyId + "" } };
    User2 user = ActionUtil.getUser(request);
    boolean showAccess = false;
    // showAccess is true when the user passes hasSurveyAccess with either 2 or 12.
    if (SurveyManager2.hasSurveyAccess(user, surveyId, 2) || SurveyManager2.hasSurveyAccess(user, surveyId, 12))
    {
      showAccess = true;
    }
    // The survey is loaded as the system user, so the poll check does not depend on the current
    // user's own access.
    boolean isPoll = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId).isPoll();
    // Polls and surveys differ here only in the guide section opened by default.
    String defaultCgOpen = isPoll ? "poll" : "survey";
    setContextGuide(mapping, adminForm, request, surveyId, defaultCgOpen, params, showAccess);
  }

  /**
   * Convenience method for calling setContextGuide(mapping, adminForm, request, 0, defaultCgOpen, params, false)
   */
  protected void setContextGuide(ActionMapping mapping, AdminActionForm adminForm, HttpServletRequest request, String defaultCgOpen, String[][] params)
  {
    // 0L means no survey, so saveLastContextGuide removes lastContextGuideId.
    setContextGuide(mapping, adminForm, request, 0L, defaultCgOpen, params, false);
  }

  /**
   * Convenience method for calling setContextGuide(mapping, adminForm, request, 0, defaultCgOpen, params, showAccess)
   */
  protected void setContextGuide(ActionMapping mapping, AdminActionForm adminForm, HttpServletRequest request, String defaultCgOpen, String[][] params, boolean showAccess)
  {
    setContextGuide(mapping, adminForm, request, 0L, defaultCgOpen, params, showAccess);
  }

  /**
   * Set the crumb menu into the form and save its parameters to the session.
   */
  protected void setCrumbs(ActionMapping mapping, AdminActionForm adminForm, HttpServletRequest request, long folderId, int crumbsType)
  {
    MenuList crumbs = Crumbs.getCrumbs(mapping, ActionUtil.getUser(request), folderId, crumbsType);
    adminForm.setCrumbs(crumbs);
    // Saves sub type 0, the same value populateSuperFormLastValid uses when none was stored.
    saveLastCrumb(request, folderId, crumbsType, 0);
  }

  /**
   * Set the crumb menu with the given sub type into the form and save its parameters to the session.
   */
  protected void setCrumbs(ActionMapping mapping, AdminActionForm adminForm, HttpServletRequest request, long folderId, int crumbsType, int showPath)
  {
    MenuList crumbs = Crumbs.getCrumbs(mapping, ActionUtil.getUser(request), folderId, crumbsType, showPath);
    adminForm.setCrumbs(crumbs);
    saveLastCrumb(request, folderId, crumbsType, showPath);
  }

  /**
   * Set an already generated crumb menu into the form and save the given parameters to the session so the
   * crumbs can be re-created later.
   */
  protected void setCrumbs(AdminActionForm adminForm, HttpServletRequest request, MenuList crumbs, long folderId, int crumbsType, int showPath)
  {
    // The given crumbs are used as is. The saved values should describe them, since
    // populateSuperFormLastValid rebuilds the crumbs from those values alone.
    adminForm.setCrumbs(crumbs);
    saveLastCrumb(request, folderId, crumbsType, showPath);
  }

  /**
   * Populate the common form values: localized labels and the user's login, language and popup settings.
   */
  protected final void populateForm(HttpServletRequest request, ActionMapping mapping, ActionForm form)
  {
    // Type-safe cast to the expected ActionForm.
    AdminActionForm adminForm = (AdminActionForm) form;

    // Get the user's Locale and use that to define some defaults we need onscreen
    Locale locale = (Locale) request.getSession().getAttribute(Globals.LOCALE_KEY);
    // The locale comes from the session, where Struts keeps the user's locale under
    // Globals.LOCALE_KEY. ensurePageDefaults reads the request attribute instead.
    adminForm.setConfirmExitMsg(Util.htmlEncode(Utilities.getMessage("view.confirmMessage.default", locale)));
    adminForm.setSimpleEditLabel(Utilities.getMessage("global.editMoode.simple", locale));
    adminForm.setAdvancedEditLabel(Utilities.getMessage("global.editMoode.advanced", locale));

    //
    // Populate the user-specific values
    //
    User2 user = ActionUtil.getUser(request);
    if (user != null)
    {
      adminForm.setLoginName(user.getLogin());
      adminForm.setUserLanguage(user.getPreferences().getLanguage());
      String helpUrl = Utilities.getMessage("help.language", locale);
      adminForm.setHelpLanguage(helpUrl);
      String infoPopupToggle = user.getPreferences().getAttribute("infoPopup");
      String warningPopupToggle = user.getPreferences().getAttribute("warningPopup");
      
      // Default to 'on' if the setting doesn't exist yet
      boolean infoPopupOn = infoPopupToggle == null || infoPopupToggle.equals("on");
      boolean warningPopupOn = warningPopupToggle == null || warningPopupToggle.equals("on");
      // Matching is case-sensitive. A missing setting or exactly "on" enables popups, while any
      // other value, such as "off" or "ON", disables them.
      adminForm.setIsInfoPopupsOn(infoPopupOn);
      adminForm.setIsWarningPopupsOn(warningPopupOn);
    }
  }

  /**
   * Any Action that needs initialization for the page should
   * implement this method to add code to perform the necessary
   * adminForm bean value assignments
   */
  protected abstract void populateSuperForm(ActionMapping mapping, AdminActionForm adminForm,
      HttpServletRequest request,
      HttpServletResponse response, int actionCode);

  /**
   * Add Plugin menu items based upon the plugin interface name passed in.
   * 
   * @param pluginInterfaceName Name of the plugin interface.
   */
  protected void addPluginMenuItems(HttpServletRequest request, HttpServletResponse response, AdminActionForm form, String pluginInterfaceName)
  {
    User2 user = ActionUtil.getUser(request);

    ArrayList plugins = PluginManager.getPluginsByInterface(pluginInterfaceName);

    // If plugins exist for this screen, add to the menu
    if (plugins != null && plugins.size() != 0)
    {

      HashMap pluginResources = Util.createPluginResources(request, response);

      // Get the existing page action items
      MenuList plugMenu = form.getPageActionItems();

      // No page action items, so create a MenuList
      if (plugMenu == null)
      {
        plugMenu = new MenuList();
        form.setPageActionItems(plugMenu);
      }

      // Add a delimiter between action items and plugin items.
      plugMenu.add(ActionMenuGenerator.createDelimiterItem());

      // The delimiter above is added once whenever plugins exist, even if the user may use none of
      // their functions.
      for (int i = 0; i < plugins.size(); i++)
      {
        Plugin p = (Plugin) plugins.get(i);
        // Plugin function numbers are 1-based: a plugin reporting 3 functions is asked about 1, 2
        // and 3.
        for (int j = 1; j <= p.getFunctionCount(); j++)
        {
          // Assumes a logged-in user, since user.getUserId() is called for every function.
          if (p.hasFunctionAccess(user.getUserId(), j, pluginResources))
          {

            String label = p.getFunctionLabel(j, pluginResources);

            String url = p.getFunctionUrl(j, pluginResources);

            String icon = p.getFunctionIconSmall(j, pluginResources);
            if (icon == null)
            {
              icon = "images/medium/box_content/plugin_setup_16_16.gif";
            }

            if (label == null)
            {
              // A function without a label is listed under its plugin's class name.
              label = p.getClassName();
            }

            MenuListItem pmItem = new MenuListItem();
            pmItem.setIcon(icon);
            pmItem.setLabel(label);
            // Function URLs are prefixed with the system URL, so getFunctionUrl values are taken
            // as relative to it.
            pmItem.setUrl(Util.getSystemUrl(request) + url);

            plugMenu.add(pmItem);
          }
        }
      }

      // Save the name for later re-creation of the menu.
      request.getSession().setAttribute("lastPluginInterface", pluginInterfaceName);

    }

  }

  /**
   * Returns the URL kept under 'lastUrlSimpleLayout' or 'lastUrlAdminLayout' session scope depending
   * on the form.getIsSimpleLayout() value passed in, or null if none has been set.
   */
  protected String getLastValidUrl(ActionForm form, HttpServletRequest request)
  {
    String lastValidLayoutUrl = null;
    HttpSession session = request.getSession();
    AdminActionForm adminForm = (AdminActionForm) form;

    if (adminForm.getIsSimpleLayout())
      lastValidLayoutUrl = (String) session.getAttribute("lastUrlSimpleLayout");
    else
      lastValidLayoutUrl = (String) session.getAttribute("lastUrlAdminLayout");

    return lastValidLayoutUrl;
  }

  /**
   * The most recent URL for this session is kept under 'lastUrlSimpleLayout' or 'lastUrlAdminLayout' depending on whether
   * the isSimpleLayout value in ActionForm is true or false.  This enables back() to direct the user to the last valid page.
   */
  private void saveLastValidUrl(ActionForm form, HttpServletRequest request)
  {
    // Only store GET requests
    String method = request.getMethod();
    // back() answers with a redirect, which the browser follows with GET, so only GET URLs can be
    // replayed. The check ignores case, so "get" also passes.
    if (method == null || !"GET".equals(method.toUpperCase()))
    {
      log.debug("AdminViewDispatchAction.setLastValidUrl(): method = " + method);
      return;
    }

    // Get servlet path and skip anything that should not be stored as last good URL
    String path = request.getServletPath();
    if (path == null || ActionUtil.isUnrestrictedPath(path))
    {
      log.debug("AdminViewDispatchAction.setLastValidUrl(): ignored servlet path: " + path);
      return;
    }

    HttpSession session = request.getSession();
    AdminActionForm adminForm = (AdminActionForm) form;

    // Build the URL including the query string
    String lastUrl = path;
    String queryString = request.getQueryString();
    if (queryString != null)
    {
      // Example: path "/survey.do" with query "id=5" is saved as "/survey.do?id=5". With no query
      // string, only the path is saved.
      lastUrl += "?" + queryString;
    }
    if (adminForm.getIsSimpleLayout())
    {
      // Save the last visited simple layout
      session.setAttribute("lastUrlSimpleLayout", lastUrl);
    }
    else
    {
      // Save the last visited admin layout and also clear the simple layout
      session.setAttribute("lastUrlAdminLayout", lastUrl);
      // Saving an admin-layout URL drops the saved simple-layout one. Saving a simple-layout URL
      // never touches the admin one.
      if (session.getAttribute("lastUrlSimpleLayout") != null)
      {
        session.removeAttribute("lastUrlSimpleLayout");
      }
    }
    
    log.debug("AdminViewDispatchAction.setLastValidUrl(): set last valid to " + lastUrl);
  }

  /**
   * Make sure the menus and crumbs in the form are not null and that the session has a recent items list.
   */
  private void ensurePageDefaults(HttpServletRequest request, AdminActionForm adminForm)
  {
    Locale locale = (Locale) request.getAttribute(Globals.LOCALE_KEY);

    //
    // Empty crumbs can be replaced by an empty MenuList.  The crumbs menu will render without any crumbs but it won't be a
    // broken menu.
    //
    if (adminForm.getCrumbs() == null)
    {
      adminForm.setCrumbs(new MenuList());
    }

    //
    // Empty page action items are replaced by a MenuList with a noItemsInList entry instead
    //
    if (adminForm.getPageActionItems() == null)
    {
      MenuList menu = new MenuList();
      // A null page action menu gets one "no items" entry, while null crumbs above stay empty.
      MenuListItem item = new MenuListItem(null, Utilities.getMessage("global.noItemsInList", locale), null);
      menu.add(item);
      adminForm.setPageActionItems(menu);
    }

    //
    // Empty context guides are replaced by a MenuList with a noItemsInList entry instead
    //
    if (adminForm.getContextGuideItems() == null)
    {
      MenuList menu = new MenuList();
      MenuListItem item = new MenuListItem(null, Utilities.getMessage("global.noItemsInList", locale), null);
      menu.add(item);
      adminForm.setContextGuideItems(menu);
    }

    //
    // Make sure the recent items list exists in the session
    //
    HttpSession session = request.getSession();
    if (session.getAttribute("recentItemsList") == null)
    {
      // Created once per session, and later requests reuse the same list, so recent items carry
      // over between pages.
      session.setAttribute("recentItemsList", new FIFOMenuList(10));
    }
  }

  /**
   * Pass any request messages from the 'msgType', 'msgKey' and 'msgRep' parameters into the request scope.  These parameters are used
   * to carry messages across redirects.
   */
  private void addMessagesFromParams(HttpServletRequest request)
  {
    String msgType = request.getParameter(MSG_TYPE_PARAM);
    String msgKey = request.getParameter(MSG_KEY_PARAM);
    String msgRep = request.getParameter(MSG_REP_PARAM);

    if (msgType != null && msgKey != null)
    {
      ActionMessages messages = new ActionMessages();
      // msgType becomes the ActionMessages property, e.g. "userWarnings". When msgRep is absent,
      // null is still passed as the replacement value.
      addMessage(messages, msgType, msgKey, msgRep);
      addMessages(request, messages);
    }
  }

  /**
   * Save the crumbs parameters in the session so we can re-create them later if necessary.
   */
  private void saveLastCrumb(HttpServletRequest request, long id, int type, int subtype)
  {
    HttpSession session = request.getSession();
    // The wrapper types must stay Long, Integer and Integer. populateSuperFormLastValid casts to
    // exactly these, and a mismatch throws there, which its catch turns into empty menus.
    session.setAttribute("lastCrumbId", new Long(id));
    session.setAttribute("lastCrumbType", new Integer(type));
    session.setAttribute("lastCrumbSubType", new Integer(subtype));
  }

  /**
   * Save the context guide parameters in the session so we can re-create them later if necessary.
   */
  private void saveLastContextGuide(HttpServletRequest request, String[][] params, long surveyId, String defaultCgOpen, boolean showAccess)
  {
    HttpSession session = request.getSession();
    session.setAttribute("lastContextGuideParams", params);
    // A surveyId of 0 is the "no survey" value passed by the String-typed setContextGuide
    // overloads, and any stored id is removed for it.
    if (surveyId != 0)
      session.setAttribute("lastContextGuideId", new Long(surveyId));
    else
      session.removeAttribute("lastContextGuideId");
    session.setAttribute("lastContextGuideType", defaultCgOpen);
    // Stored as the text "true" or "false" because getLastContextGuideMenu reads it back with a
    // String cast and Utilities.toBoolean.
    session.setAttribute("lastContextGuideShowDetails", showAccess + "");
  }

  /**
   * Save the action menu parameters in the session so we can re-create the menu later if necessary.
   */
  private void saveLastActionMenu(HttpServletRequest request, String[][] params, String actionName)
  {
    HttpSession session = request.getSession();
    session.setAttribute("lastActionMenuParams", params);
    session.setAttribute("lastActionMenuName", actionName);
    // Setting the attribute to null removes it, so a newly generated action menu forgets earlier
    // plugin items. Within a request, call addPluginMenuItems after setActionMenu, or the
    // interface name it saves is cleared again.
    session.setAttribute("lastPluginInterface", null);
  }

  /**
   * Check whether a URL may be used as a forward target.
   */
  protected boolean isForwardUrlAllowed(String forwardUrl)
  {
    // Null or empty URLs are refused.
    if (Utilities.isNullOrEmpty(forwardUrl))
      return false;

    // Restrict access to some of the folders i.e. WEB-INF, META-INF etc.
    if (forwardUrl.toUpperCase().contains("WEB-INF") || forwardUrl.toUpperCase().contains("META-INF") || forwardUrl.contains("..")
        || forwardUrl.toLowerCase().contains("/reports/") ||
        forwardUrl.toLowerCase().contains("/upload/"))
    {
      // The folder checks ignore case, and ".." has no case to ignore. For example,
      // "/web-inf/a.jsp", "/x/Reports/y" and "a/../b" are all refused.
      return false;
    }

    return true;
  }

}
