/*
 * Hooks into the Struts request cycle for every admin request. processPreprocess logs the full URL
 * when debugging is on, fills in the system URL once per class load, and then lets reserved
 * servlet paths and logged-in sessions continue. Any other request is forwarded to the login page
 * and stopped. Before form handling, the mapping's attribute name is copied into the request.
 * Before an AdminDispatchAction runs, that action is asked to put default values into its form.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import strings.StringTable;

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
 * Request processor for the administrative section.
 */
public class AdminRequestProcessor extends TilesRequestProcessor {
	
	/**
	 * This logger is an instance field, unlike the static loggers in the other admin classes.
	 */
	Logger log = Logger.getLogger(StringTable.get(244419));
			
	/**
	 * Set true once the system URL has been initialized from a request.
	 * Used to avoid repeating the initialization.
	 */
	private static boolean systemUrlReady = false;
	
	protected boolean processPreprocess(HttpServletRequest request, HttpServletResponse response) {
		
		// The URL is only assembled when debug logging is on, which keeps string building off the
		// normal path.
		if (log.isDebugEnabled()) {
			StringBuffer  requestUrl = request.getRequestURL();
			String        q = request.getQueryString();
			if ( q != null ) 
				requestUrl.append(StringTable.get(1722)).append(q);
			log.debug(StringTable.get(500574) + requestUrl);
		}
		
		// Passing false means no session is created here, so session can be null; the null is
		// handed as is to isLoggedIn.
		HttpSession session = request.getSession(false);		
		
		// This is an unlocked fast check of the static flag; ensureSystemUrl checks it again under
		// its lock, so the initialization runs at most once.
		if ( ! this.systemUrlReady ) 
			ensureSystemUrl(request);
		
		// Reserved paths are checked before the login check, so they pass even when there is no
		// session.
		if ( AdminViewUtils.isReservedName(request.getServletPath()) )
			return true;
		
		if ( AdminViewUtils.isLoggedIn(session) )
			return true;
		
		// Returning false tells Struts that the response has been handled, so no action runs for
		// this request.
		redirectToLoginPage(request, response);
		return false;
	}
	
	/**
	 * Stores the current URL in the request for use in building the referer
	 * link after the user completes the login process.
	 */
	public void redirectToLoginPage(HttpServletRequest request, HttpServletResponse response) {
		
		String q = request.getQueryString();
		// The stored value is the servlet path, followed by a separator entry and the query string
		// only when a query is present.
		request.setAttribute(StringTable.get(466114), request.getServletPath() + 
				(q != null ? StringTable.get(1722) + q : ""));
		try {
			request.getRequestDispatcher(StringTable.get(388985))
				.forward(request, response);
		}
		catch (Exception e) {
			// Any failure while forwarding is handed to handleException with a null first
			// argument; it is not rethrown.
			Utilities.handleException(null, e, StringTable.get(500532));
		}
	}
	
	
	/**
	 * Overriding with an empty body drops the base class's content handling for every admin
	 * request.
	 */
	protected void processContent(HttpServletRequest request, HttpServletResponse response) {
		// Intentionally empty
	}
	
	protected ActionForm processActionForm(HttpServletRequest request,
			HttpServletResponse response,
			ActionMapping mapping) {
		// The attribute name is only recorded when the mapping defines one; otherwise the request
		// is left untouched.
		String attribute = mapping.getAttribute();
		if ( attribute != null )
			request.setAttribute(StringTable.get(500516), attribute);
		return super.processActionForm(request, response, mapping);
	}
	
	/**
	 * Adds default values to the form as needed by AdminDispatchAction.
	 */
	protected ActionForward processActionPerform(HttpServletRequest request,
			HttpServletResponse response,
			Action action,
			ActionForm form,
			ActionMapping mapping)
	throws IOException, ServletException
	{
		// Defaults are set after the form is populated and before the action executes. Actions of
		// other types get no defaults.
		if (action instanceof AdminDispatchAction ) {
			((AdminDispatchAction) action).initFormDefaults(request, mapping, form);
		}
		return super.processActionPerform(request, response, action, form, mapping);
	}
	
	/**
	 * The lock plus the second check stop two first requests from both running the setup. The
	 * server name is only set when no application URL is configured. The flag is set in both
	 * cases, so a configured URL is never overwritten and the check is not repeated.
	 */
	private synchronized void ensureSystemUrl(HttpServletRequest request) {
		if ( systemUrlReady ) return;
		if ( Utilities.isNullOrEmpty(SystemGlobals.getApplicationUrl()))
			SystemGlobals.setServerName(Util.getSystemUrl(request));
		systemUrlReady = true;
	}
	
} // ...class AdminRequestProcessor
