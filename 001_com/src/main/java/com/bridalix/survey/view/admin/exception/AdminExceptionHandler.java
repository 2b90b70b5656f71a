package com.bridalix.survey.view.admin.exception;

import strings.StringTable;

import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.action.ExceptionHandler;
import org.apache.struts.config.ExceptionConfig;

/**
 * Handles exceptions thrown by admin actions: logs them and forwards or
 * redirects to the matching page.
 */
public class AdminExceptionHandler extends ExceptionHandler {

    private static final String EXCEPTION_PAGE_PATH = "/admin/exception.do";
    private static final String EXCEPTION_BACKUP_KEY = "exceptionBackup";
    
    
    /**
     * Handles the given exception and returns the ActionForward to go to.
     * The exception object is stored as a request attribute.
     *
     * @param ex the exception object that was thrown
     * @param ae the ExceptionConfig object configured for the exception
     * @param mapping the ActionMapping instance for this request
     * @param formInstance the ActionForm instance for this request
     * @param request the HttpServletRequest instance for this request
     * @param response the HttpServletResponse instance for this request
     *
     * @return ActionForward the action forward
     */
    public ActionForward execute(final Exception ex, final ExceptionConfig ae,
    		final ActionMapping mapping, final ActionForm formInstance,
    		final HttpServletRequest request, final HttpServletResponse response)
    		throws ServletException {

		Logger logger = Logger.getLogger(StringTable.getString(244419));
    	
    	// This servlet path is checked before the exception type, so for it every exception is
    	// logged at info and goes to a fixed forward.
    	if (request.getServletPath().equals(StringTable.getString(491202))) {
        	logger.info(StringTable.getString(491222) +
        			Utilities.getStackTraceAsString(ex));
    		return mapping.findForward(StringTable.getString(491246));
    	}

    	// Two different SurveyException types are handled: the business one redirects, and the one
    	// in package exception is logged by severity and then forwarded.
    	if (ex instanceof SurveyException) {
    		
        	User2 user = ActionUtil.getUser(request);
        	// A request with no current user is logged under a placeholder name and does not fail.
        	String loginName = user==null ? StringTable.getString(336180) : user.getLogin();
        	
    		// getQueryString returns null when the request has no query, so the value is passed
    		// through Utilities.getEmptyIfNull before concatenation.
    		String requestUrl = StringTable.getString(1722) + Utilities.getEmptyIfNull(request.getQueryString());
    		
        	logger.error(StringTable.getString(491262) +
            		loginName + StringTable.getString(491291) +
            		request.getContextPath() + requestUrl +
            		StringTable.getString(811) + ex.getMessage());    		
        	// This is a redirect, so the request attributes set further down are never reached on
        	// this path.
        	return new ActionRedirect(mapping.findForward(StringTable.getString(407743)));
    	} else if (ex instanceof app.exception.SurveyException) {
    		app.exception.SurveyException sex = 
    			(app.exception.SurveyException)ex;
    		// The logger name comes from the exception's default message, not from the shared
    		// admin logger.
    		logByLevel(Logger.getLogger(sex.getDefaultMessage()), sex);
    	} else {
    		// A NoSuchMethodException is logged at warn and redirected to an error page, and it
    		// skips the attributes and forward below.
    		if (ex instanceof NoSuchMethodException) {
    			logger.warn(StringTable.getString(491315) + ex.getMessage());
    			
    			// redirect to a page that shows the error
    			String url = Util.createUrl(mapping,
    					StringTable.getString(386422), 
    					(String[][])null);
            	ActionRedirect redirect = new ActionRedirect(
            			mapping.findForward(StringTable.getString(407642)));
            	redirect.addParameter(StringTable.getString(407563),
            			url);
            	redirect.addParameter(StringTable.getString(482401),
            			StringTable.getString(491353));
            	redirect.addParameter(StringTable.getString(407617),
            			StringTable.getString(407629));
        		return redirect;
    		}
    		else {    		
		        logger.error(Utilities.getStackTraceAsString(ex));
    		}
	    }
        // Request attributes reach the page only through a forward, which is why this path ends in
        // an ActionForward and not a redirect.
        request.setAttribute(StringTable.getString(491373), ex);
        // This assumes every admin mapping uses an AdminActionForm; a null form or a different
        // form type throws here.
        boolean isSimpleLayout = ((AdminActionForm)formInstance).getIsSimpleLayout();
        request.setAttribute(StringTable.getString(386316), new Boolean(isSimpleLayout));

        // build the forward URL
        StringBuffer buffer = new StringBuffer();
        // The forward path is the configured exception path followed by fixed query parts.
        buffer.append(ae.getPath());
        buffer.append(StringTable.getString(1722));
        buffer.append(StringTable.getString(480859));
        buffer.append(StringTable.getString(1646));
        buffer.append(StringTable.getString(491383));

        String url = buffer.toString();
            
        return new ActionForward(url);
    }
    
    private void logByLevel(Logger logger, app.exception.SurveyException ex) {
    	// Severities 1 to 3 map to fatal, error and warn, and any other value is logged as error
    	// with a different separator string.
    	switch (ex.getSeverity()) {
	    		case 1:
	    			logger.fatal(ex.getMessage() + StringTable.getString(491199) +
	    					Utilities.getStackTraceAsString(ex));
	    			break;
				case 2:					
					logger.error(ex.getMessage() + StringTable.getString(491199) +
	    					Utilities.getStackTraceAsString(ex));
					break;
				case 3:
					logger.warn(ex.getMessage() + StringTable.getString(491199) +
	    					Utilities.getStackTraceAsString(ex));
					break;
				default:
					logger.error(ex.getMessage() + StringTable.getString(68806) +
	    					Utilities.getStackTraceAsString(ex));
					break;
			}
    }

}
