/*
 * Guards the admin interface as the Struts Tiles request processor. processPreprocess runs first
 * for every request. It sets the default system base URL once, then lets through unrestricted
 * paths and valid sessions. Other requests are stopped: Ajax paths get a JSON login error, except
 * loginAjax.do, and the rest are forwarded to the login page. For requests that pass, the form
 * mapping name is exposed as a request attribute and AdminViewDispatchAction forms are populated
 * before the action runs. processContent is overridden with an empty body, so the processor itself
 * never sets a content type.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.json.JsonUtil;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.tiles.TilesRequestProcessor;

/**
 * tiles for admin interface
 * 
 */
public class AdminRequestProcessor extends TilesRequestProcessor 
{
  protected static Logger log = 
    Logger.getLogger("com.bridalix.survey.view.admin.AdminRequestProcessor");
  
  /**
   * Static, so shared by every instance. It is read without a lock in processPreprocess and
   * checked again inside the synchronized initSystemUrl.
   */
  private static boolean initialized = false;

  @Override
  protected boolean processPreprocess(HttpServletRequest request, HttpServletResponse response) {
    if (log.isDebugEnabled()) {
      StringBuffer reqUrl = request.getRequestURL();
      String query = request.getQueryString();
      if (query != null)
        reqUrl.append("?").append(query);
      log.debug("REQUEST:    " + reqUrl);
    }

    // Passing false never creates a session, so a first-time visitor gets null and isSessionValid
    // decides what happens.
    HttpSession s = request.getSession(false);
    if (!initialized) {
      initSystemUrl(request);
    }
    if(ActionUtil.isUnrestrictedPath(request.getServletPath())) {
      return true;
    }
    if (ActionUtil.isSessionValid(s)) {
      return true;
    } else {
      // Ajax calls are recognised only by the "Ajax.do" path suffix. They get a JSON body instead
      // of the login page, which an Ajax caller could not display.
      if (request.getServletPath().endsWith("Ajax.do")) {
        // if the url is an ajax request, let the login ajax action through without redirecting
        if (request.getServletPath().endsWith("loginAjax.do")) {
          return true;
        }
        try {
          // The message is always looked up in "en", because without a valid session there is no
          // user language to use.
          String msg = Utilities.getMessage("global.ajax.errorLogin", "en");
          // Code 3 tells the client a login is needed. The false returned below stops Struts from
          // running the action.
          String jsonResult = JsonUtil.createResultJsonString(3, msg, null);
          response.getWriter().print(jsonResult);
        } catch(IOException e) {
          log.error("AdminRequestProcessor.processPreprocess(): " + request.getServletPath());
          log.error(Utilities.getStackTraceAsString(e));
        }
      } else {
        redirectToLoginPage(request, response);
      }
      return false;
    }
  }
  
  /**
   * Forwards inside the server, so the browser keeps the requested URL. urlAfterLogin records the
   * path and query for use after login.
   */
  public void redirectToLoginPage(HttpServletRequest request, HttpServletResponse response) {
    request.setAttribute("urlAfterLogin", request.getServletPath()+"?"+request.getQueryString());
    try {
      request.getRequestDispatcher("/admin/login.do").forward(request, response);
    } catch (Exception e) {
      Utilities.handleException(null, e, "AdminRequestProcessor.processPreprocess()");
    }
  }

  /**
   * Exposes the mapping's form attribute name as "formMappingName" only when the mapping defines
   * one, then leaves form creation to Tiles.
   */
  @Override
  protected ActionForm processActionForm(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) {
    String fm = mapping.getAttribute();
    if (fm != null) {
      request.setAttribute("formMappingName", fm);
    }
    return super.processActionForm(request, response, mapping);
  }
  
  @Override
  protected ActionForward processActionPerform(HttpServletRequest request,
      HttpServletResponse response, Action action, ActionForm form,
      ActionMapping mapping) throws IOException, ServletException {
    // Only AdminViewDispatchAction forms are filled before the action runs. Other actions get the
    // form exactly as Struts populated it.
    if (action instanceof AdminViewDispatchAction) {
      ((AdminViewDispatchAction)action).populateForm(request, mapping, form);
    }
    return super.processActionPerform(request, response, action, form, mapping);
  }
  
  @Override
  protected void processContent(HttpServletRequest request, HttpServletResponse response){
  }

  /**
   * Double-checked: many threads may find initialized false, but only the first one to get the
   * lock does the work. The flag is set even when a base URL is already configured, so the check
   * runs once per class load, and a configured URL is never overwritten.
   */
  private synchronized void initSystemUrl(HttpServletRequest request) {
    // check again after obtaining lock
    if (initialized) {
      return;
    }
    if(Utilities.isNullOrEmpty(SystemGlobals.getSystemBaseUrl())) {
      SystemGlobals.setDefaultBaseUrl(Util.getSystemUrl(request));
    }
    initialized = true;
  }

}
