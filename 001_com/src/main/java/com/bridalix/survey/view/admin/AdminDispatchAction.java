package com.bridalix.survey.view.admin;

import app.report.ReportManager;

import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.util.FIFOMenuList;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * Extends the Struts DispatchAction class with navigation, redirect and
 * message helpers shared by the admin actions.
 */
public abstract class AdminDispatchAction extends DispatchAction {

  /** Logger */
  protected static final Logger logger = Logger.getLogger(StringTable.getString(244419));

  /** Parameter names for messages */
  private static final String messageTypeParam = "msgType";
  private static final String messageKeyParam = "msgKey";
  private static final String messageRepParam = "msgRep";

  /** Index values used when more than one object is currently present */
  protected static final int NO_INDEX = -1;
  /**
   * All negative, so they cannot clash with 0, the index stored by loadBreadcrumbs and used by
   * loadNavigation when none is stored.
   */
  protected static final int PLUGIN_INDEX = -2;
  protected static final int RECENT_ITEM_INDEX = -3;
  /** Parameter name for indicating no page actions and context guide items */
  protected static final String noActionsAvailableParam = "noActionsAvailable";
  /** Parameter name for auto closing */
  public static final String autoCloseParam = "autoClose";

  /**
   * Sets up the user rights in the form, dispatches the request and then
   * records the location and fills in default navigation.
   */
  public ActionForward execute(ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
  throws Exception {
    AdminActionForm f = (AdminActionForm) form;
    User user = AdminViewUtils.getCurrentUser(request);
    // With no current user, the form keeps whatever rights flags it already had.
    if (user != null) {
      boolean isSuperUser = AccessControl.isAdmin(user);
      // Super users always get list item rights, even with no list items of their own.
      boolean isListItemManager = UserManager.hasListItems(user) || isSuperUser;
      f.setSuperUser(isSuperUser);
      f.setHasUserAdminRights(isListItemManager);
    }

    /** Check if piping is enabled */
    f.setPipingEnabled(Util.isPipingEnabled(null));
    // Turns message parameters added by addMessageParams on the previous response back into
    // request messages, so they show after a redirect.
    addRequestMessages(request);
    // The ordering matters. Rights flags, the piping flag and messages from the redirect
    // parameters are all in place before the handler runs. Location recording and navigation
    // defaults come after it, so they see the layout and menus the handler set.
    ActionForward fwd = super.execute(mapping, form, request, response);
    // Runs only after the handler returns normally. If the handler throws, no location is recorded
    // and no defaults are filled in.
    recordLastLocation(form, request);
    // Also creates the recent-locations list. Until this or addMenuHistory has run once in a
    // session, removeMenuHistory finds no list.
    ensureNavigationDefaults(request, f);
    return fwd;
  }

  /**
   * Implementation of cancel.
   *
   * @param mapping    The ActionMapping used to select this instance
   * @param form       The ActionForm bean for this request (if any)
   * @param request    The HTTP request we are processing
   * @param response   The HTTP response we are creating
   * @return ActionForward the forward configured for cancelling
   * @exception Exception if maping fails
   */
  public ActionForward cancel(ActionMapping mapping,
  ActionForm form,
  HttpServletRequest request,
  HttpServletResponse response)
  throws Exception {
    // Returns null if the mapping has no such forward.
    return mapping.findForward(StringTable.getString(407791));
  }

  /**
   * Backs out to the last recorded page, or to the default forward if none
   * was recorded.
   *
   * @param mapping    The ActionMapping used to select this instance
   * @param form       The ActionForm bean for this request (if any)
   * @param request    The HTTP request we are processing
   * @param response   The HTTP response we are creating
   * @return ActionForward a redirect to the last page
   * @exception Exception if maping fails
   */
  protected ActionForward back(ActionMapping mapping,
  ActionForm form,
  HttpServletRequest request,
  HttpServletResponse response)
  throws Exception {
    AdminActionForm f = (AdminActionForm) form;
    String url = null;
    HttpSession session = request.getSession();
    if (f.getIsSimpleLayout()) {
      url = (String)session.getAttribute(StringTable.getString(404141));
    } else {
      url = (String)session.getAttribute(StringTable.getString(386403));
    }
    if (Utilities.isNullOrEmpty(url)) {
      // This forward must be configured in the mapping, since its path is read without a null
      // check.
      ActionForward forward = mapping.findForward(StringTable.getString(386422));
      url = forward.getPath();
    }
    // Redirects, not forwards, so the browser's address shows the earlier page.
    return new ActionRedirect(url);
  }

  /**
   * Create redirect with parameters
   *
   * @param mapping     The ActionMapping used to select this instance
   * @param request     The HTTP request we are processing
   * @param forwardTo   the name of the forward to redirect to
   * @param params      name and value pairs to add as parameters
   * @return ActionRedirect the redirect to the given forward
   */
  protected ActionRedirect createRedirect(ActionMapping mapping,
  HttpServletRequest request,
  String forwardTo,
  String[][] params)  {
    ActionRedirect approot = new ActionRedirect(mapping.findForward(forwardTo));
    if (params != null) {
      /**
       * Then add all parameters
       */
      for (int i = 0; i < params.length; i++) {
        String[] param = params[i];
        // Each row must hold at least two entries, as name and value. Extra entries are ignored,
        // and a null params array adds nothing.
        approot.addParameter(param[0], param[1]);
      }
    }
    return approot;
  }

  /**
   * Add the parameters for messages
   *
   * @param approot     The ActionRedirect to which we are adding parameters
   * @param msgType     the message type
   * @param msgKey      the message key
   */
  protected void addMessageParams(ActionRedirect approot,
  String msgType,
  String msgKey) {
    // These parameter names are the ones addRequestMessages reads on the next request. Changing
    // one side alone loses the message.
    approot.addParameter(StringTable.getString(403927), msgType);
    approot.addParameter(StringTable.getString(403935), msgKey);
  }

  protected void addMessageParamsWithReplacement(ActionRedirect approot, String msgType, String msgKey, String msgRep) {
    addMessageParams(approot, msgType, msgKey);
    approot.addParameter(StringTable.getString(403942), msgRep);
  }

  protected ActionForward forwardTo(ActionMapping mapping,
                                    HttpServletRequest request,
                                    String forwardTo) {
    /**
     * Get the forward specified by caller
     */
    return mapping.findForward(forwardTo);
  }

  protected ActionForward forwardWithMessages(ActionMapping mapping,
                                              HttpServletRequest request,
                                              String forwardTo,
                                              ActionMessages infoMsgs,
                                              ActionMessages errors) {
    /**
     * first persist the messages into the request
     */
    saveMessages2(request, infoMsgs, errors);

    /**
     * Then save a transaction token
     */
    saveToken(request);

    /**
     * And finally return the mapped forward
     */
    return mapping.findForward(forwardTo);
  }

  protected void saveMessages2(HttpServletRequest request, ActionMessages infoMsgs, ActionMessages errors) {
    // Null or empty collections are skipped. Non-empty ones are merged into any messages already
    // on the request, not put in their place.
    if (infoMsgs != null && !infoMsgs.isEmpty()) {
      addMessages(request, infoMsgs);
    }
    if (errors != null && !errors.isEmpty()) {
      addErrors(request, errors);
    }
  }

  protected ActionForward forwardByLayout(ActionMapping mapping,
                                          AdminActionForm form,
                                          HttpServletRequest request,
                                          String advancedForwardTo,
                                          String simpleForwardTo) {
    // The layout flag on the form alone chooses between the two forward names.
    if (form.getIsSimpleLayout()) {
      return forwardTo(mapping, request, simpleForwardTo);
    } else {
      return forwardTo(mapping, request, advancedForwardTo);
    }
  }

  protected ActionForward forwardByLayoutWithMessages(ActionMapping mapping,
                                                      AdminActionForm form,
                                                      HttpServletRequest request,
                                                      String advancedForwardTo,
                                                      String simpleForwardTo,
                                                      ActionMessages infoMsgs,
                                                      ActionMessages errors) {
    if (form.getIsSimpleLayout()) {
      return forwardWithMessages(mapping, request, simpleForwardTo, infoMsgs, errors);
    } else {
      return forwardWithMessages(mapping, request, advancedForwardTo, infoMsgs, errors);
    }
  }

  protected ActionForward forwardPrimary(ActionMapping mapping,
  HttpServletRequest request,
  HttpServletResponse response,
  AdminActionForm form)
  throws ViewException {
    return forwardTo(mapping, request, StringTable.getString(407775));
  }

  protected ActionForward forwardSecondary(ActionMapping mapping,
  HttpServletRequest request,
  HttpServletResponse response,
  AdminActionForm form) {
    return forwardTo(mapping, request, StringTable.getString(407755));
  }

  protected ActionForward forwardTertiary(ActionMapping mapping,
  HttpServletRequest request,
  HttpServletResponse response,
  AdminActionForm form)
  throws ViewException {
    return forwardTo(mapping, request, StringTable.getString(407743));
  }

  /**
   * Creates a redirect carrying the given message key.
   */
  protected ActionRedirect createSuccessRedirect(ActionMapping mapping, HttpServletRequest request, String msgKey) {
    // The auto-close flag from the current request is passed on as "true" or "false". Absent or
    // unreadable values are whatever Util.getRequestBooleanValue returns for them.
    boolean autoExit = Util.getRequestBooleanValue(request, StringTable.getString(386316));
    String[][] params = {
      {StringTable.getString(407563), msgKey},
      {StringTable.getString(407576), StringTable.getString(407715)},
      {StringTable.getString(407617), StringTable.getString(407698)},
      {StringTable.getString(386316), new StringBuffer().append(autoExit).append("").toString()}
    };

    return createRedirect(mapping, request, StringTable.getString(407642), params);
  }

  protected ActionRedirect createRedirectWithTwoParams(ActionMapping mapping, HttpServletRequest request, String msgKey, String msgRep) {
    boolean autoExit = Util.getRequestBooleanValue(request, StringTable.getString(386316));
    String[][] params = {
      {StringTable.getString(407563), msgKey},
      {StringTable.getString(407576), msgRep},
      {StringTable.getString(407617), StringTable.getString(407698)},
      {StringTable.getString(386316), new StringBuffer().append(autoExit).append("").toString()}
    };
    return createRedirect(mapping, request, StringTable.getString(407642), params);
  }

  protected ActionRedirect createRedirectWithThreeParams(ActionMapping mapping, HttpServletRequest request, String msgKey, String msgRep, String msgRep2) {
    // Unlike the two helpers above, this redirect does not carry the auto-close flag.
    String[][] params = {
            {StringTable.getString(407563), msgKey},
            {StringTable.getString(407576), msgRep},
            {StringTable.getString(407594), msgRep2},
            {StringTable.getString(407617), StringTable.getString(407698)}
    };
    return createRedirect(mapping, request, StringTable.getString(407642), params);
  }

  protected ActionRedirect createRedirectWithFlags(ActionMapping mapping, HttpServletRequest request, String msgKey, String msgRep) {
    // The message key goes under a different parameter name than in the other helpers, and both
    // flags get fixed table values.
    String[][] params = {
            {StringTable.getString(407653), StringTable.getString(71044)},
            {StringTable.getString(407674), msgKey},
            {StringTable.getString(407576), msgRep},
            {StringTable.getString(407617), StringTable.getString(407698)},
            {StringTable.getString(386316), StringTable.getString(71044)}
    };
    return createRedirect(mapping, request, StringTable.getString(407642), params);
  }

  protected ActionRedirect createRedirectNoFlag(ActionMapping mapping, HttpServletRequest request, String msgKey, String msgRep) {
    // Unlike createSuccessRedirect, this carries no auto-close flag and uses a different value for
    // the third parameter.
    String[][] params = {
            {StringTable.getString(407563), msgKey},
            {StringTable.getString(407576), msgRep},
            {StringTable.getString(407617), StringTable.getString(407629)},
    };

    return createRedirect(mapping, request, StringTable.getString(407642), params);
  }

  protected ActionRedirect createRedirectTrueFlag(ActionMapping mapping, HttpServletRequest request, String msgKey, String msgRep, String msgRep2) {
    // Auto-close is always "true" here, whatever the current request says.
    String[][] params = {
            {StringTable.getString(407563), msgKey},
            {StringTable.getString(407576), msgRep},
            {StringTable.getString(407594), msgRep2},
            {StringTable.getString(407617), StringTable.getString(407629)},
            {StringTable.getString(386316), Boolean.toString(true)},
    };

    return createRedirect(mapping, request, StringTable.getString(407642), params);

  }

  protected ActionForward forwardAlternate(ActionMapping mapping,
                                           HttpServletRequest request,
                                           HttpServletResponse response,
                                           AdminActionForm form)
  throws ViewException {
    return forwardTo(mapping, request, StringTable.getString(386298));
  }

  protected boolean rejectIfNotAllowed(HttpServletRequest request, User user, Survey survey) {
    // A true result means the info message is already on the request and the caller should stop.
    if (AdminViewUtils.isAccessDenied(user, survey)) {
      /**
       * Add the info msg using the request scope
       */
      ActionMessages infoMsgs = new ActionMessages();
      addPlainMessage(infoMsgs, StringTable.getString(206618));
      addMessages(request, infoMsgs);
      return true;
    } else {
      return false;
    }
  }

  /**
   * If true a message has been added to the request and should be reported
   */
  protected boolean rejectIfPendingChanges(HttpServletRequest request, Survey survey) {
    if (survey.hasPendingChanges()) {
      /**
       * Add the info msg using the request scope
       */
      ActionMessages errors = new ActionMessages();
      addPlainMessage(errors, StringTable.getString(407538));
      // Stored with addMessages, so the text appears among the info messages, not the errors. The
      // survey must be non-null.
      addMessages(request, errors);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Retrieves menu data and sets the appropriate structures in the form.
   * If any exceptions occur during this part the menus are emptied
   * and a warning is logged.
   */
  protected void loadNavigation(ActionMapping mapping,
                                HttpServletRequest request,
                                HttpServletResponse response,
                                AdminActionForm form) {
    try {
      /**
       * Find some data...
       */
      HttpSession session = request.getSession();
      User user = AdminViewUtils.getCurrentUser(request);
      // Used only when no user is logged in. Otherwise the user's own language replaces it.
      String language = StringTable.getString(74851);
      if (user != null) {
        /**
         * Only do this one if we know who we are...
         */
        language = user.getUserInfo().getLanguage();
      }

      /**
       * Get object id and type so that we can build the correct trail
       */
      Long tempIdentifier = (Long)session.getAttribute(StringTable.getString(403884));
      // Missing session values fall back to 0 for id, type and index, which is also the index
      // loadBreadcrumbs stores.
      long identifier = (tempIdentifier == null)? 0L: tempIdentifier.longValue();

      Integer tmpObjectType = (Integer)session.getAttribute(StringTable.getString(403896));
      int objectType = (tmpObjectType == null)? 0: tmpObjectType.intValue();

      Integer tmpIndex = (Integer)session.getAttribute(StringTable.getString(403910));
      int index =(tmpIndex == null )? 0: tmpIndex.intValue();

      MenuList trail = ActionMenuBuilder.getMenu(mapping, user, identifier, objectType, index);
      form.setCrumbs(trail);

      /**
       * Then get the navigation...
       */
      MenuList gm = buildContextGuide(mapping, request, session, language);

      form.setContextGuideItems(gm);

      MenuList pam = AdminMenuBuilder.buildMenu(mapping, request, (String)session.getAttribute(StringTable.getString(403754)),
      (String[][])session.getAttribute(StringTable.getString(403733)), language);
      form.setPageActionItems(pam);

      /**
       * Then check the plugins
       */
      String module = (String)session.getAttribute(StringTable.getString(403773));
      // Plugins are appended only when a module name is stored. storePageActions clears it and
      // loadPlugins sets it again.
      if (!Utilities.isNullOrEmpty(module)) {
        loadPlugins(request, response, form, module);
      }
    } catch (Exception ex) {
      /**
       * Just log any exceptions as warnings and continue
       */
      logger.warn(new StringBuffer()
          .append(StringTable.getString(407450))
          .append(Utilities.getStackTraceAsString(ex))
          .toString());
      // Any failure leaves all three menus as empty lists, not null. ensureNavigationDefaults
      // therefore adds no "no actions" placeholder to them, and the page shows empty menus.
      form.setCrumbs(new MenuList());
      form.setContextGuideItems(new MenuList());
      form.setPageActionItems(new MenuList());
    }
  }

  /**
   * Helper method for building the context guide from the id and switch info
   * which are stored in the session.
   */
  protected MenuList buildContextGuide(ActionMapping mapping, HttpServletRequest request, HttpSession session, String language)
  throws ViewException {
    String[][] gmo = (String[][])session.getAttribute(StringTable.getString(403793));
    String gmm = (String)session.getAttribute(StringTable.getString(403835));
    Long gmnid = (Long)session.getAttribute(StringTable.getString(403816));
    boolean sw = Utilities.toBoolean((String)session.getAttribute(StringTable.getString(403856)));

    // Without a stored id, the menu is built with the switch only. With one, the id is passed as
    // well.
    MenuList gm = (gmnid == null)?
        AdminMenuBuilder.buildMenuWithSwitch(mapping, request, gmm, gmo, language, sw):
          AdminMenuBuilder.buildMenuWithId(mapping, request, gmm, gmnid.longValue(), gmo, language, sw);

    return gm;
  }

  /**
   * Check if the given user has access to a given object through a survey.
   *
   * @param user The user in
   * @param oid  The object we check for access
   * @param code The operation we wish to perform
   * @return true if the user has permission to access the given object in the
   *         specified fashion, false otherwise
   * @exception SurveyException if an unexpected situation occured
   * @exception app.exception.SurveyException if an unexpected situation occured
   */
  protected boolean hasUserAccessBySurvey(User user, long oid, int code) throws SurveyException, app.exception.SurveyException {
    return SurveyManager.hasPermission(user, oid, code);
  }

  /**
   * Check if the given user has access to the object id given. <p>
   *
   * A user checking for itself is allowed access, except for permission code 10.
   *
   * @param user current User
   * @param oid object that we check for
   * @param code permission
   * @return true if user has current access, false otherwise
   * @throws app.exception.SurveyException thrown by parent methods
   */
  protected boolean hasUserAccess(User user, long oid, int code)
  throws app.exception.SurveyException {
    // A user may always act on its own id, except with code 10. A null user is passed on to
    // UserManager.hasAccess.
    if (user != null && user.getUserId() == oid && code !=10) {
      return true;
    }
    return UserManager.hasAccess(user,oid,code);
  }

  /**
   * Checks if the given user has access to all items in the *candidates* list.
   */
  protected boolean hasAccessToAll(User user, ArrayList candidates, int code) throws app.exception.SurveyException {
    // An empty list yields true. Checking stops at the first denied item, and every element must
    // be a ListItem.
    for (int i = 0; i < candidates.size(); ++i) {
      if (!hasUserAccess(user, ((ListItem)candidates.get(i)).getListItemId(), code)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Check if a user can manage the given object instance using a *specific*
   * permission code.
   *
   * @param user The user in question
   * @param oid  The object id
   * @param code The permission code
   * @return true if the user can manage the given object instance wrt the given
   *         permission or false if not (at all)
   * @exception SurveyException if an unexpected situation occured
   * @exception app.exception.SurveyException if an unexpected situation occured
   */
  protected boolean canManageObject(User user, long oid, int code) throws SurveyException, app.exception.SurveyException {
    return SurveyManager.hasSurveyPermission(user, oid, code);
  }

  /**
   * Check if the given user has access to a report of the given survey.
   *
   * @param user The user in question
   * @param sid  The survey whose reports we check for
   * @param rid  The report we want access to
   * @param code The permission code
   * @return true if the user can manage the given reports instance wrt the given
   *         permission or false if not (at all)
   * @exception app.exception.SurveyException if an unexpected situation occured
   */
  protected boolean checkPermission(User user, long sid, long rid, int code)
  throws app.exception.SurveyException {
    try {
      // Only a SurveyException means "no access". A app.exception.SurveyException still reaches the caller.
      ReportManager.checkReportPermission(user, sid, rid, code);
      return true;
    } catch (SurveyException e) {
      return false;
    }
  }

  /**
   * Check if the given user has an assigned role.
   *
   * @param user  The user
   * @param role  The role
   * @param orgID The organization
   * @param sid   The survey id where the check applies
   * @return true if the user has the assigned role or false if not
   */
  protected boolean checkRole(User user, int role, long orgID, int sid) {
    try {
      // A failed check is reported as false. Exceptions other than SurveyException still reach the
      // caller.
      AccessControl.requirePermission(user, role, orgID, sid);
      return true;
    } catch (SurveyException e) {
      return false;
    }
  }

  /**
   * Check if the given user has system admin status.
   *
   * @param user The user
   * @return true if the user is a system admin or false if not
   */
  protected boolean hasSystemAccess(User user) {
    return AccessControl.isAdmin(user);
  }

  /**
   * Shortcut for adding a plain message.
   *
   * @param msgs the messages object
   * @param key  the key used to lookup the resource text
   */
  protected void addPlainMessage(ActionMessages msgs, String key) {
    ActionMessage msg = new ActionMessage(key);
    msgs.add(StringTable.getString(407437), msg);
  }

  /**
   * Shortcut for adding a plain message with a replacement value.
   *
   * @param msgs the messages object
   * @param key  the key used to lookup the resource text
   * @param name value to be replaced into the resource text, or null for none
   */
  protected void addMessageWithArg(ActionMessages msgs, String key, String name) {
    // A null name gives a message with no replacement argument, instead of one with a null
    // argument.
    if (name == null) {
      addPlainMessage(msgs, key);
    } else {
      /**
       * First create an action message wrapper for the STR text
       */
      ActionMessage msg = new ActionMessage(key, name);
      msgs.add(StringTable.getString(407437), msg);
    }
  }

  /**
   * Shortcut for adding a message that is to be posted as a warning.
   *
   * @param msgs   the messages object
   * @param msgtxt key of message text
   */
  protected void addWarningMessage(ActionMessages msgs, String msgtxt) {
    ActionMessage msg = new ActionMessage(msgtxt);
    msgs.add(StringTable.getString(386758), msg);
  }

  /**
   * Shortcut for adding a message that is to be posted as an info message.
   *
   * @param msgs   the messages object
   * @param msgtxt key of message text
   */
  protected void addInfoMessage(ActionMessages msgs, String msgtxt) {
    ActionMessage msg = new ActionMessage(msgtxt);
    msgs.add(StringTable.getString(407426), msg);
  }

  /**
   * Shortcut for adding a message that is to be posted as a notice message.
   *
   * @param msgs   the messages object
   * @param msgtxt key of message text
   */
  protected void addNoticeMessage(ActionMessages msgs, String msgtxt) {
    ActionMessage msg = new ActionMessage(msgtxt);
    msgs.add(StringTable.getString(407411), msg);
  }

  /**
   * Shortcut for adding a message that is to be posted as a hint message.
   *
   * @param msgs   the messages object
   * @param msgtxt key of message text
   */
  protected void addHintMessage(ActionMessages msgs, String msgtxt) {
    ActionMessage msg = new ActionMessage(msgtxt);
    msgs.add(StringTable.getString(407396), msg);
  }

  /**
   * Shortcut for adding a message that is to be posted as a debug message.
   *
   * @param msgs   the messages object
   * @param msgtxt key of message text
   */
  protected void addDebugMessage(ActionMessages msgs, String msgtxt) {
    ActionMessage msg = new ActionMessage(msgtxt);
    msgs.add(StringTable.getString(407383), msg);
  }

  /**
   * Shortcut for adding a custom message
   * @param msgs - message container
   * @param headerText - Used to distinguish between different types of messages in the gui
   * @param msgtxt - Text shown in the message
   * @param args - arguments to be filled into the message
   */
   protected void addKeyedMessage (ActionMessages msgs, String headerText, String msgtxt, Object args) {
    // args is one replacement value even when it is an array. addKeyedArrayMessage spreads an
    // array over several placeholders.
    msgs.add(headerText, new ActionMessage(msgtxt,args));
  }

 /**
   * Shortcut for adding a custom message
   * @param msgs - message container
   * @param headerText - Used to distinguish between different types of messages in the gui
   * @param msgtxt - Text shown in the message
   * @param args - arguments to be filled into the message
   */
  protected void addKeyedArrayMessage (ActionMessages msgs, String headerText, String msgtxt, Object[] args) {
    msgs.add(headerText, new ActionMessage(msgtxt,args));
  }

  protected void addReversedMessage(ActionMessages msgs, String msgtxt, String headerText) {
    // The arguments come in the reverse order to addKeyedMessage: text first, then header.
    msgs.add(headerText, new ActionMessage(msgtxt));
  }

  /**
   * Shortcut for adding a message which is to be posted with a specific property
   * reference.
   *
   * @param msgs   the messages object
   * @param key    key of message to lookup
   * @param arg    formatting argument for message
   * @param entity string representation of the property which the message applies
   *               to, most often a property name
   */
  protected void addPropertyMessage(ActionMessages msgs, String key, Object arg, String entity) {
    msgs.add(entity, new ActionMessage(key, arg));
  }

  /**
   * Shortcut for adding a message which is to be posted with a specific property
   * reference.
   *
   * @param msgs   the messages object
   * @param key    key of message to lookup
   * @param args   formatting arguments for message
   * @param entity string representation of the property which the message applies
   *               to, most often a property name
   */
  protected void addPropertyArrayMessage(ActionMessages msgs, String key, Object[] args, String entity) {
    msgs.add(entity, new ActionMessage(key, args));
  }

  /**
   * Adds a property message whose argument is resolved from two values.
   * @param msgs        the messages object
   * @param key         key of message to lookup
   * @param msgEnabled  first value passed to the resolver
   * @param entity      the property which the message applies to
   * @param msgDisabled second value passed to the resolver
   */
  protected void addUtilisedMessage(ActionMessages msgs, String key, String msgEnabled, String entity, String msgDisabled) {
    // The argument order is unusual: entity is fourth and the second value to resolve is fifth.
    addPropertyMessage(msgs, key, Utilities.resolveValue(msgEnabled, msgDisabled), entity);
  }

  /**
   * Returns true if there is at least one plain message posted.
   *
   * @param msgs the messages object
   * @return true if there are any plain messages posted
   *         for this request, false otherwise
   */
  protected boolean hasPlainMessage(ActionMessages msgs) {
    // msgs must be non-null here and in the other has methods. Only hasAnyMessages treats null as
    // empty.
    return msgs.size(StringTable.getString(407437)) > 0;
  }

  /**
   * Returns true if there is a warning message.
   */
  protected boolean hasWarningMessages(ActionMessages msgs) {
    return msgs.size(StringTable.getString(386758)) > 0;
  }

  /**
   * Returns true if there is an info message.
   */
  protected boolean hasInfo(ActionMessages msgs) {
    return msgs.size(StringTable.getString(407426)) > 0;
  }

  /**
   * Returns true if there is a notice message.
   */
  protected boolean hasNotice(ActionMessages msgs) {
    return msgs.size(StringTable.getString(407411)) > 0;
  }

  /**
   * Returns true if there is a hint message.
   */
  protected boolean hasHint(ActionMessages msgs) {
    return msgs.size(StringTable.getString(407396)) > 0;
  }

  /**
   * Returns true if there is a debug message.
   */
  protected boolean hasDebug(ActionMessages msgs) {
    return msgs.size(StringTable.getString(407383)) > 0;
  }

  protected boolean hasAnyMessages(ActionMessages msgs) {
    return msgs != null && msgs.size() > 0;
  }

  /**
   * Sets up header information that the JSP needs to render the page.
   *
   * @param form      the form bean containing the paramter objects
   * @param pageIcon  the icon to use
   * @param pageTitle the title key
   * @param resName   the resource name, a null value means no resource qualifier
   */
  protected void setPageHeader(AdminActionForm form, String pageIcon, String pageTitle, String resName) {
    form.setPageIcon(pageIcon);
    form.setPageTitleKey(pageTitle);

    /**
     * Make sure resname is shortened when longer than 100 chars
     */
    if (resName != null && resName.length() > 100) {
      resName = new StringBuffer().append(resName.substring(0, 100)).append(StringTable.getString(362325)).toString();
    }
    form.setResourceName(resName);
  }

  /**
   * Adds a new item to the recent activity history.
   * @param mapping        the action mapping
   * @param request        the request object
   * @param pageName       the page name
   * @param recentActTitle the item title
   * @param recentActIcon  the item icon
   * @param orderSettings  the item parameters
   */
  protected void createRecentItem(ActionMapping mapping,
                                  HttpServletRequest request,
                                  String pageName,
                                  String recentActTitle,
                                  String recentActIcon,
                                  String[][] orderSettings) {
    MenuListItem item = Util.createRecentItem(mapping, request, pageName, recentActTitle, recentActIcon, orderSettings);
    // Add it to the session list
    addMenuHistory(request, item);
  }

  /**
   * Adds a new item to the menu history list in the session.
   *
   * @param request the request object
   * @param item    the MenuListItem to add
   */
  protected void addMenuHistory(HttpServletRequest request, MenuListItem item) {
    HttpSession session = request.getSession();
    FIFOMenuList recentLocations = (FIFOMenuList) session.getAttribute(StringTable.getString(404010));
    // Creates the list the same way ensureNavigationDefaults does if it is not in the session yet.
    if (recentLocations == null) {
      recentLocations = new FIFOMenuList(10);
    }
    recentLocations.add(item);
    // Setting the attribute again after changing the list marks it changed for containers that
    // only notice setAttribute calls.
    session.setAttribute(StringTable.getString(404010), recentLocations);
  }

  /**
   * Removes a (recent history) menu item from the FIFO list.
   *
   * @param request the request object
   * @param type    the object type
   * @param oid     the object id
   */
  protected void removeMenuHistory(HttpServletRequest request, int type, long oid) {
    HttpSession session = request.getSession();
    FIFOMenuList recentLocations = (FIFOMenuList)session.getAttribute(StringTable.getString(404010));
    // Expects the recent-locations list to be in the session already.
    recentLocations.remove(type, oid);
  }

  /**
   * Loads the page actions associated with the current user and stores the
   * menu settings in the session.
   *
   * @param mapping   The action mapping object used for path resolution
   * @param form      the form object where the menu will be stored
   * @param request   the presentation request object
   * @param name      the menu name
   * @param order     the name and order of each selected item
   * @exception ViewException in case of failures
   */
  protected void loadPageActions(ActionMapping mapping,
                             AdminActionForm form,
                             HttpServletRequest request,
                             String name,
                             String[][] order)
  throws ViewException {
    MenuList pam = AdminMenuBuilder.buildMenu(mapping,
            request,
            name,
            order,
            AdminViewUtils.getCurrentUser(request).getUserInfo().getLanguage());

    form.setPageActionItems(pam);
    // Also clears the stored plugin module, so loadNavigation rebuilds this menu without plugin
    // items.
    storePageActions(request, order, name);
  }

  /**
   * Loads the context guide for the given object id without the switch flag.
   *
   * @param mapping   The action mapping object used for path resolution
   * @param form      the form object where the menu will be stored
   * @param request   the presentation request object
   * @param oid       the object id of the object to which context guide items
   *                  apply
   * @param name      the menu name
   * @param order     the name and order of each selected item
   * @exception ViewException in case of failures
   */
  protected void loadContextGuideFor(ActionMapping mapping,
                            AdminActionForm form,
                            HttpServletRequest request,
                            long oid,
                            String name,
                            String[][] order)
  throws ViewException {
    loadContextGuide(mapping, form, request, oid, name, order, false);
  }

  /**
   * Loads the context guide associated with the current user and stores the
   * menu settings in the session.
   *
   * @param mapping   The action mapping object used for path resolution
   * @param form      the form object where the menu will be stored
   * @param request   the presentation request object
   * @param oid       the object id of the object to which context guide items
   *                  apply
   * @param name      the menu name
   * @param order     the name and order of each selected item
   * @param switcher  the switch status
   * @exception ViewException in case of failures
   */
  protected void loadContextGuide(ActionMapping mapping,
                            AdminActionForm form,
                            HttpServletRequest request,
                            long oid,
                            String name,
                            String[][] order,
                            boolean switcher)
  throws ViewException {
    MenuList gm = AdminMenuBuilder.buildMenuWithId(mapping,
            request,
            name,
            oid,
            order,
            AdminViewUtils.getCurrentUser(request).getUserInfo().getLanguage(),
            switcher);

    form.setContextGuideItems(gm);
    // Stored only after a successful build, so a failed build keeps the previous session settings.
    storeContextGuide(request, order, oid, name, switcher);
  }

  /**
   * Loads the context guide for a survey, chosen by the survey's dirty state.
   *
   * @param mapping   the mapping object used for path resolution
   * @param form      the form object where the menu will be stored
   * @param request   the presentation request object
   * @param oid       the survey id
   * @exception ViewException in case of failures
   * @throws SurveyException if the permission check or survey lookup fails
   * @throws app.exception.SurveyException if the permission check or survey lookup fails
   */
  protected void loadObjectNavigation(ActionMapping mapping,
                                      AdminActionForm form,
                                      HttpServletRequest request,
                                      long oid)
  throws ViewException, SurveyException, app.exception.SurveyException {
    // One pair: a table key and the survey id as decimal text, so id 42 gives "42".
    String[][] reoutOrder = {{StringTable.getString(-23318), new StringBuffer().append(oid).append("").toString()}};
    User user = AdminViewUtils.getCurrentUser(request);
    boolean hasAdminRole = false;

    // Either permission code 2 or 12 turns on the switch flag passed to the context guide.
    if (SurveyManager.hasSurveyPermission(user, oid, 2) || SurveyManager.hasSurveyPermission(user, oid, 12)) {
      hasAdminRole = true;
    }
    // The survey is read as the guest user, and only its dirty state is used, to choose between
    // the two menus.
    Survey survey = SurveyManager.getSurvey(SystemGlobals.getGuestUser() , oid);
    boolean isDirty = survey.isDirty();
    if (isDirty) {
      loadContextGuide(mapping, form, request, oid, StringTable.getString(75647), reoutOrder,hasAdminRole);
    } else {
      loadContextGuide(mapping, form, request, oid, StringTable.getString(75652), reoutOrder,hasAdminRole);
    }
  }

  /**
   * Loads the context guide not bound to an object id, without the switch flag.
   *
   * @param mapping   The action mapping object used for path resolution
   * @param form      the form object where the menu will be stored
   * @param request   the presentation request object
   * @param name      the menu name
   * @param order     the name and order of each selected item
   * @exception ViewException in case of failures
   */
  protected void loadPageActionsForAll(ActionMapping mapping,
                                       AdminActionForm form,
                                       HttpServletRequest request,
                                       String name,
                                       String[][] order)
  throws ViewException {
    // Passing 0 means no object id is stored for the context guide.
    loadContextGuide(mapping, form, request, 0L,name, order, false);

  }

  /**
   * Loads the context guide not bound to an object id.
   *
   * @param mapping   The action mapping object used for path resolution
   * @param form      the form object where the menu will be stored
   * @param request   the presentation request object
   * @param name      the menu name
   * @param order     the name and order of each selected item
   * @param switcher  the switcher status
   * @exception ViewException in case of failures
   */
  protected void loadPageActionsWithFlag(ActionMapping mapping,
                                         AdminActionForm form,
                                         HttpServletRequest request,
                                         String name,
                                         String[][] order,
                                         boolean switcher)
  throws ViewException {
    loadContextGuide(mapping, form, request, 0L,name, order, switcher);
  }

  /**
   * Loads the breadcrumbs associated with the current user and stores the
   * crumb context in the session.
   *
   * @param mapping  the mapping object used for path resolution
   * @param form     the form object where the menu will be stored
   * @param request  the presentation request object
   * @param oid      the object ID
   * @param clsid    the class ID
   * @exception ViewException in case of failures
   */
  protected void loadBreadcrumbs(ActionMapping mapping,
                                 AdminActionForm form,
                                 HttpServletRequest request,
                                 long oid,
                                 int clsid)
  throws ViewException {
    // Builds the trail without an index. The stored index is 0.
    MenuList trail = ActionMenuBuilder.getMenu(mapping, AdminViewUtils.getCurrentUser(request), oid, clsid);

    form.setCrumbs(trail);
    // The index is always stored as 0 here. loadBreadcrumbsWithIndex stores a given one.
    storeNavigationContext(request, oid, clsid, 0);
  }

  /**
   * Loads the breadcrumbs associated with the current user for the given index
   * and stores the crumb context in the session.
   */
  protected void loadBreadcrumbsWithIndex(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, long id, int cls, int index) throws ViewException {
    MenuList trail = ActionMenuBuilder.getMenu(mapping, AdminViewUtils.getCurrentUser(request), id, cls, index);
    form.setCrumbs(trail);
    storeNavigationContext(request, id, cls, index);
  }

  /**
   * Sets a given breadcrumb trail and stores the crumb context in the session.
   */
  protected void setBreadcrumbs(AdminActionForm form, HttpServletRequest request, MenuList trail, long id, int cls, int index) throws ViewException {
    form.setCrumbs(trail);
    storeNavigationContext(request, id, cls, index);
  }

  /**
   * Returns an identifier label for the given user built from the login
   * and the user id.
   *
   * @param user the user object, may be null
   * @return the string represenstation of the user
   */
  protected String buildUserLabel(User user) {
    if (user != null) {
      StringBuffer buf = new StringBuffer();
      // The login and the user id are framed by fixed table strings. A null user gives one fixed
      // label.
      buf.append(StringTable.getString(76390));
      buf.append(user.getLogin());
      buf.append(StringTable.getString(-1354));
      buf.append(user.getUserId());
      buf.append(StringTable.getString(1594));
      return buf.toString();
    } else {
      return StringTable.getString(404911);
    }
  }

  /**
   * Retrieves the currently logged-in user and creates the
   * proper ID value.
   * @param request the http request
   *
   */
  protected String getUserKey(HttpServletRequest request){
    return buildUserLabel(AdminViewUtils.getCurrentUser(request));
  }

  /**
   * Initializes common form bean values that are needed
   * in order for the JSP to render the page properly.
   *
   * @param request the servlet request
   * @param mapping the method mapping
   * @param form the associated form bean
   */
  protected final void initFormDefaults(HttpServletRequest request, ActionMapping mapping, ActionForm form) {
    AdminActionForm f = (AdminActionForm) form;

    /**
     * Set up the localized labels
     */
    Locale locale = (Locale)request.getSession().getAttribute(StringTable.getString(246755));
    // Only the exit confirmation is HTML-encoded. The two edit labels are set unchanged.
    f.setConfirmExitMsg(Util.htmlEncode(Utilities.getMessage(StringTable.getString(404810), locale)));
    f.setSimpleEditLabel(Utilities.getMessage(StringTable.getString(404838), locale));
    f.setAdvancedEditLabel(Utilities.getMessage(StringTable.getString(404862), locale));

    User user = AdminViewUtils.getCurrentUser(request);
    /**
     * Load login and language for current user
     */
    if (user != null) {
      f.setLoginName(user.getLogin());
      f.setUserLanguage(user.getUserInfo().getLanguage());

      /**
       * Popups can be turned on/off per user
       */
      String showInfo = user.getUserInfo().getAttribute(StringTable.getString(404888));
      String showWarning = user.getUserInfo().getAttribute(StringTable.getString(404898));
      // Popups stay on when the user attribute is missing. Any stored value other than the table
      // value turns them off.
      boolean infoOn = (showInfo == null || showInfo.equals(StringTable.getString(378824)));
      boolean warningOn = (showWarning == null ||showWarning.equals(StringTable.getString(378824)));
      f.setIsInfoPopupsOn(infoOn);
      f.setIsWarningPopupsOn(warningOn);
    }
  }

  /**
   * Implemented by sub-classes to populate the form bean that the JSP page
   * reads its properties from.
   *
   * @param mapping the action mapping object
   * @param form the form bean (AdminActionForm)
   * @param request the presentation request
   * @param response the presentation response
   * @param task the task to execute
   * @exception Exception any
   */
  protected abstract void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int task) throws Exception;

  /**
   * Adds the plugin functions of the given module, which the current user may
   * access, to the page actions.
   *
   * @param request   the presentation request object
   * @param response  the presentation response object
   * @param form      the form object where the menu will be stored
   * @param module    the module name
   */
  protected void loadPlugins(HttpServletRequest request,
  HttpServletResponse response,
  AdminActionForm form,
  String module) {
    User user = AdminViewUtils.getCurrentUser(request);
    ArrayList plugins = PluginRegistry.getPluginsFor(module);

    // A null or empty plugin list leaves the page actions and the stored module untouched.
    if (plugins == null || plugins.size() == 0) {
      /**
       * Nothing to do
       */
      return;
    }

    /**
     * Create the resource object needed by plugins
     */
    HashMap resources = Util.createPluginResources(request, response);

    /**
     * Set up the plugin page actions
     */
    MenuList pam = null;

    pam = form.getPageActionItems();
    if (pam == null) {
      pam = new MenuList();
      form.setPageActionItems(pam);
    }

    /**
     * Add a separator item to the page actions
     */
    pam.add(AdminMenuBuilder.newSeparatorItem());

    for (int i = 0; i < plugins.size(); i++) {
      Plugin plugin = (Plugin) plugins.get(i);

      /**
       * Now find all the functions that are associated with this plugin
       */
      for (int f = 1; f <= plugin.getFunctionCount(); f++) {
        /**
         * Get access
         */
        if (!plugin.hasFunctionAccess(user.getUserId(), f, resources)) {
          continue;
        }

        /**
         * We may add this
         */
        String label = plugin.getFunctionLabel(f, resources);
        String url = plugin.getFunctionUrl(f, resources);
        String icon = plugin.getFunctionIconSmall(f, resources);

        if (icon == null) {
          /**
           * Then just use a default icon
           */
          icon = StringTable.getString(404219);
        }

        if (label == null) {
          label = plugin.getClassName();
        }

        /**
         * Create and add the menu list item
         */
        MenuListItem item = new MenuListItem();

        item.setIcon(icon);
        item.setLabel(label);
        // Plugin URLs are relative, so the system URL is put in front. For example, a system URL
        // ending in "/" followed by a plugin path gives one absolute link.
        item.setUrl(new StringBuffer().append(Util.getSystemUrl(request)).append(url).toString());

        pam.add(item);
      }
    }
    /**
     * Remember the module so the plugins can be re-loaded
     */
    request.getSession().setAttribute(StringTable.getString(403773), module);
  }

  /**
   * Utility method for retrieving the url of the last page.
   */
  protected String getLastUrl(ActionForm form, HttpServletRequest req) {
    HttpSession session = req.getSession();

    if (((AdminActionForm)form).getIsSimpleLayout()) {
      // Returns null when no location has been recorded for the current layout.
      return  (String)session.getAttribute(StringTable.getString(404141));
    } else {
      return (String)session.getAttribute(StringTable.getString(386403));
    }
  }

  /**
   * Records the current location in the session for the back history, if
   * the request method matches and the servlet path is not excluded by
   * <code>AdminViewUtils.isValidPath</code>.
   */
  private void recordLastLocation(ActionForm form, HttpServletRequest req) {
    String method = req.getMethod();
    // Requests whose method does not match are never recorded. Back then keeps pointing at the
    // last matching page.
    if (method != null && StringTable.getString(404026).equals(method.toUpperCase())) {
      String servletPath = req.getServletPath();
      // The location is recorded only when isValidPath returns false for the servlet path.
      // Otherwise the previous location stays.
      if (servletPath != null && !AdminViewUtils.isValidPath(servletPath)) {
        HttpSession session = req.getSession();
        AdminActionForm f = (AdminActionForm) form;

        String url = servletPath;
        String queryString = req.getQueryString();
        if (queryString != null) {
            // The query string is kept, so back repeats the same request parameters.
            url += (StringTable.getString(1722) + queryString);
        }

        // Each layout keeps its own last location, so back returns to a page of the same layout.
        if (f.getIsSimpleLayout()) {
          session.setAttribute(StringTable.getString(404141), url);
        } else {
          session.setAttribute(StringTable.getString(386403), url);
          // And since we use the advanced location: reset the simple link
          if (session.getAttribute(StringTable.getString(404141)) != null) {
            // After an advanced page, the simple location is dropped. A later back in simple
            // layout then falls through to the default forward.
            session.removeAttribute(StringTable.getString(404141));
          }
        }
        logger.debug(new StringBuffer().append(StringTable.getString(404161)).append(url).toString());
      } else {
        logger.debug(new StringBuffer().append(StringTable.getString(404079)).append(servletPath).toString());
      }
    } else {
        logger.debug(new StringBuffer().append(StringTable.getString(404030)).append(method).toString());
    }
  }

  /**
   * Fills in default navigation menus that were not set and creates the
   * recent locations list in the session if missing.
   */
  private void ensureNavigationDefaults(HttpServletRequest request, AdminActionForm form) {
    // Only menus that are still null get defaults. Empty lists set by a handler are kept as they
    // are.
    Locale locale = (Locale)request.getAttribute(StringTable.getString(246755));
    /**
     * If not set: assume no navigation currently available
     */
    if (form.getCrumbs() == null) {
      form.setCrumbs(new MenuList());
    }
    if (form.getPageActionItems() == null) {
      MenuList lst = new MenuList();
      MenuListItem noactions = new MenuListItem(null, Utilities.getMessage(StringTable.getString(403989), locale), null);
      lst.add(noactions);
      form.setPageActionItems(lst);
    }
    if (form.getContextGuideItems() == null) {
      MenuList lst = new MenuList();
      MenuListItem noactions = new MenuListItem(null, Utilities.getMessage(StringTable.getString(403989), locale), null);
      lst.add(noactions);
      form.setContextGuideItems(lst);
    }
    /**
     * Also create the MRU list if it does not exist in the session
     */
    HttpSession session = request.getSession();
    if (session.getAttribute(StringTable.getString(404010)) == null) {
      // Created once per session, with 10 passed to its constructor.
      session.setAttribute(StringTable.getString(404010), new FIFOMenuList(10));
    }
  }

  private void addRequestMessages(HttpServletRequest request) {
    String msgType = request.getParameter(StringTable.getString(403927));
    String msgKey = request.getParameter(StringTable.getString(403935));
    String msgRep = request.getParameter(StringTable.getString(403942));

    // A message is posted only when both type and key are present. The replacement may be missing,
    // and is then passed on as a single null argument.
    if (msgType != null && msgKey != null) {
      ActionMessages msgs = new ActionMessages();
      addKeyedMessage(msgs, msgType, msgKey, msgRep);

      /**
       * And finally add these to the request so that any JSP can present them
       */
      addMessages(request, msgs);
    }
  }

  /**
   * Stores the object id, class and index used for building the breadcrumbs
   */
  private void storeNavigationContext(HttpServletRequest req, long oid, int cls, int index) {
    HttpSession session = req.getSession();
    // Stored as Long, Integer and Integer because loadNavigation casts these attributes back to
    // exactly those types. Storing another type makes that cast fail, and loadNavigation then
    // empties all three menus.
    session.setAttribute(StringTable.getString(403884), new Long(oid));
    session.setAttribute(StringTable.getString(403896), new Integer(cls));
    session.setAttribute(StringTable.getString(403910), new Integer(index));
  }

  /**
   * Stores the context guide settings in the session.
   */
  private void storeContextGuide(HttpServletRequest req, String[][] menuGuide, long nid, String menuName, boolean showDirty) {
    HttpSession session = req.getSession();
    session.setAttribute(StringTable.getString(403793), menuGuide);
    /**
     * Not all context guide item objects have a concept of ID
     */
    if (nid != 0) {
      // An id of 0 is never stored, and an id stored by an earlier call is not removed either.
      // buildContextGuide keeps building with that earlier id until another non-zero id replaces
      // it.
      session.setAttribute(StringTable.getString(403816), new Long(nid));
    }
    session.setAttribute(StringTable.getString(403835), menuName);
    /**
     * Persist the flag too
     */
    session.setAttribute(StringTable.getString(403856), new StringBuffer().append("").append(showDirty).toString());
  }

  private void storePageActions(HttpServletRequest req, String[][] order, String menuName)  {
    HttpSession session = req.getSession();
    session.setAttribute(StringTable.getString(403733), order);

    session.setAttribute(StringTable.getString(403754), menuName);
    /**
     * And reset the plugin module name if we're just setting straight menu items
     */
    session.setAttribute(StringTable.getString(403773), null);

  }
}
