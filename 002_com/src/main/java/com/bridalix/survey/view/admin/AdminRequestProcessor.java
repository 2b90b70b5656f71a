/*
 * Runs ahead of every admin Struts request to control access: paths the helper allows and requests
 * with an authenticated session go through, and every other request is forwarded to a login page
 * with its path and query saved on the request. On the first request it also stores the site root
 * URL in SystemGlobals if none is set yet. It puts the mapping's form attribute name on the
 * request before the form is built, and lets AdminAction subclasses run their shared preparation
 * before the action executes. Its processContent override has an empty body, so that step of the
 * base processor does nothing.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.tiles.TilesRequestProcessor;

public class AdminRequestProcessor extends TilesRequestProcessor {

   Logger log = Logger.getLogger(Strings.StringTable.get(251522));
   
   //set once the system url has been initialized, so this is done only one time
   private static boolean initialized = false;

   /**
    * Returning false tells Struts the response has already been handled, so no action runs after
    * the forward to the login page.
    */
   protected boolean processPreprocess(
         HttpServletRequest request, HttpServletResponse response) {
      
	   // The full URL string is only built when debug logging is on, so no StringBuffer work is
	   // done otherwise.
	   if ( log.isDebugEnabled() ) {
         StringBuffer fullUrl = request.getRequestURL();
         
         String qstring = request.getQueryString();
         if ( qstring != null ) {
            fullUrl.append(Strings.StringTable.get(2869)).append(qstring);
         }
         log.debug(Strings.StringTable.get(518843) + fullUrl);
      }
      
      // getSession(false) never creates a session, so a visitor without one yields null here, and
      // isAuthenticated receives that null as it is.
      HttpSession session = request.getSession(false);      
      
      //set the system global url once, from the first request
      if ( !initialized ) {
    	  // initSystemUrl checks the flag again inside a synchronized method, so this
    	  // unsynchronized check only lets later requests skip the call.
    	  initSystemUrl(request);
      }
      
      String servletPath = request.getServletPath();
      // The allowed-path check runs before the session check, so those paths are served even
      // without a session.
      if (AdminRequestHelper.isAllowedPath(servletPath)) {
         return true;
      }
      
      if (AdminRequestHelper.isAuthenticated(session)) {
         return true;
      }
      
      redirectToLoginPage(request, response);
      return false;
   }

   public void redirectToLoginPage(HttpServletRequest request, HttpServletResponse response ) {
      
      // remember the requested url
      request.setAttribute(Strings.StringTable.get(484502), request.getServletPath() + Strings.StringTable.get(2869) + request.getQueryString() );
      
      try {
         RequestDispatcher rd = request.getRequestDispatcher(Strings.StringTable.get(403572));
         rd.forward(request, response);
      } catch (Exception e) {
         // A failed forward is handed to Utilities.handleException instead of being thrown, so
         // processPreprocess still returns false.
         Utilities.handleException(null, e, Strings.StringTable.get(518801));
      }      
   }

   protected ActionForm processActionForm(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) {
      String attribute = mapping.getAttribute();
      if ( attribute != null ) {
         // Stored before super.processActionForm runs, so the attribute name is already on the
         // request while Struts looks up or creates the form.
         request.setAttribute(Strings.StringTable.get(518785), attribute);
      }
      ActionForm form = super.processActionForm(request, response, mapping);
      return form;         
   }

   protected ActionForward processActionPerform(HttpServletRequest req,
         HttpServletResponse response, Action action, ActionForm form,
         ActionMapping mapping) throws IOException, ServletException {
       
	   // By this stage Struts has already populated the form, so prepareAction sees the request
	   // values; other Action types go straight to the base method.
	   if ( action instanceof AdminAction ) {
	      //do some processing that is common across admin actions
		  ((AdminAction)action).prepareAction(req, mapping, form);
	   }
		   
      return super.processActionPerform(req, response, action, form, mapping);
   }
	
   protected void processContent(HttpServletRequest req, HttpServletResponse response) {
      // intentionally empty
   }
   
   /**
    * Sets the system url from the request if it is not already set. Runs only once.
    * @param request
    */
   private synchronized void initSystemUrl(HttpServletRequest request) {
	   if ( initialized ) return;
	   if ( Utilities.isNullOrEmpty(SystemGlobals.getSystemUrl()) ) {
		   String rootUrl = Util.getSystemUrl(request);
		   SystemGlobals.setSystemUrl(rootUrl);
	   }
	   // The flag is set even when a URL already existed, so the global is never checked again on
	   // later requests.
	   initialized = true;	   
   }   
}
