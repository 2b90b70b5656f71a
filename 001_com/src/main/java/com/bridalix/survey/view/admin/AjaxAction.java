/*
 * Answers AJAX calls from the admin pages, with the Struts dispatch parameter choosing which
 * public method runs. Each method writes its whole XML body straight to the response writer and
 * returns null, so Struts never forwards. Lists are built from xmlHeader, an open entry, one item
 * per value from appendField or appendResourceItem, and a close entry. Problems and success
 * notices share the envelope from buildErrorResponse, which holds a localized message and an icon
 * name. execute catches every Throwable from the dispatched method, so any uncaught failure still
 * produces a generic error XML reply.
 */
package com.bridalix.survey.view.admin;

import app.report.ReportManager;
import app.report.SurveyDocument;
import app.menu.Menu;
import app.menu.MenuItem;
import app.menu.MenuManager;
import app.menu.ResourceBeanList;
import strings.StringTable;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingDetailsMap;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Actions that return XML data for AJAX requests.
 */
public class AjaxAction extends DispatchAction {

    private static final String displaySearchAction = "displaySearch";
    
    private static final String searchValueParam = "searchValue";
    private static final String searchValuePlaceholder = "[SEARCH_VALUE]";
    
    /**
     * Used by getReportPortalList: 20 matching resources are listed, while 21 or more give the
     * detailed error response instead of a list.
     */
    private static final int maxResults = 20;
    
    private static final Logger log = Logger.getLogger(StringTable.get(244419));
    
    /**
     * The header is built once when the class loads, using the character encoding that is
     * configured at that moment.
     */
    private static final String xmlHeader = StringTable.get(499617) + SystemGlobals.getCharacterEncoding() + StringTable.get(499648) + StringTable.get(68806);
    
    private static final String itemsOpenTag = "<items>\n";
    private static final String itemsCloseTag = "</items>\n";
    private static final String itemOpenTag = "\t<item>\n";
    private static final String labelOpenTag = "\t\t<label>";
    private static final String valueOpenTag = "\t\t<value>";
    
    private static final String labelCloseTag = "</label>\n";
    private static final String valueCloseTag = "</value>\n";
    private static final String itemCloseTag = "\t</item>\n";
    
    private static final String infoOpenTag = "<info>";
    private static final String infoCloseTag = "</info>";
    private static final String msgOpenTag = "<msg>";
    private static final String msgCloseTag = "</msg>";
    
    private static final String iconOpenTag = "<icon>";
    private static final String iconCloseTag = "</icon>";
    
    private static final String paramNameOpenTag = "<paramName>";
    private static final String paramNameCloseTag = "</paramName>";
    
    private static final String paramValueOpenTag = "<paramValue>";
    private static final String paramValueCloseTag = "</paramValue>";
    
    public ActionForward execute(
       	ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    throws Exception {
    	// DispatchAction picks the target method by name from a request parameter. If that method
    	// throws anything, the stack trace is logged as a warning and a generic error envelope is
    	// written in the user's language.
    	try {
    		return super.execute(mapping, form, request, response);
    	}
    	catch(Throwable t) {
    		log.warn(StringTable.get(500449) + Utilities.getStackTraceAsString(t));
    		
    		String language = AdminViewUtils.getUserLanguage(request);
    		
    		response.getWriter().print(buildErrorResponse(StringTable.get(500498),
    				StringTable.get(500040), 
    				language));
    		return null;
    	}
    }
    
    public ActionForward test
    	(ActionMapping mapping, ActionForm form,
         HttpServletRequest		request, HttpServletResponse	response)
    throws Exception
    {
        PrintWriter output = response.getWriter();
        output.print(StringTable.get(500382));
        log.info(StringTable.get(500401));
        return null;
    }
    
    /**
     * The parameter value is HTML-encoded before it is echoed back. A missing parameter gets a
     * fixed reply instead.
     */
    public ActionForward testJSON
		(ActionMapping mapping, ActionForm form,
		 HttpServletRequest		request, HttpServletResponse	response)
	throws Exception
	{
		PrintWriter output = response.getWriter();
		String data = request.getParameter(StringTable.get(500297));
		if ( data != null ) 
			output.print(Util.htmlEncode(data) + StringTable.get(500306));
		else
			output.print(StringTable.get(500317));
		log.info(StringTable.get(500323));
		return null;
	}
    
    
    public ActionForward getPopupPipingList
		(ActionMapping mapping, ActionForm form,
		 HttpServletRequest		request, HttpServletResponse	response)
	throws Exception
	{
    	User u = AdminViewUtils.getCurrentUser(request);

    	String language = AdminViewUtils.getUserLanguage(request);
    	
    	// Without a current user, an error envelope is written and no survey lookup takes place.
    	// getReportPortalList, getRespondentCounts and addToPortal make the same check.
    	if ( u == null ) {
    		response.getWriter().print(buildErrorResponse(StringTable.get(462713),
    				StringTable.get(499856), language));
    			
    		return null;
    	}
    	
    	// A missing or unparsable survey id falls back to 0, and that value is still passed to
    	// getSurvey.
    	long surveyId = Util.getRequestLongValue(request, StringTable.get(-23318), 0);
    	
    	Survey s = SurveyManager.getSurvey(u, surveyId);
    	
    	PipingDetailsMap pipings = s.getOptions();
    	
    	StringBuffer results = new StringBuffer();
    	
		// Both null and an empty map lead to the error envelope instead of an empty list.
		if ( pipings != null && pipings.size() > 0 ) {
			results.append(xmlHeader);
			results.append(StringTable.get(499837));
			
			PipingDetails [] piping = pipings.toArray2();
			
			for (int i=0; i < piping.length; i++) {
				
				PipingDetails pd = piping[i];
				
				// The source name is written as both the label and the value of each item, in
				// array order.
				appendField(results, pd.getSourceName(), pd.getSourceName());
			}
			results.append(StringTable.get(499846));
		}
    	else {
    		results.append(buildErrorResponse(StringTable.get(500275),
    				StringTable.get(499856), language));
    	}
    			
    	response.getWriter().print(results.toString());
		return null;
	}
    
    public ActionForward getReportPortalList
		(ActionMapping mapping, ActionForm form,
		 HttpServletRequest		request, HttpServletResponse	response)
	throws Exception
	{
    	User u = AdminViewUtils.getCurrentUser(request);

    	String language = AdminViewUtils.getUserLanguage(request);
    	
    	if ( u == null ) {
    		response.getWriter().print(buildErrorResponse(StringTable.get(462713),
    				StringTable.get(499856), language));
    			
    		return null;
    	}

    	String searchValue = request.getParameter(StringTable.get(500191));
    	
    	// Searching is skipped when the value is null, empty, or equal to one fixed string table
    	// entry. In those cases every resource is listed instead.
    	boolean useSearchValue = ! (Utilities.isNullOrEmpty(searchValue) 
    									 || (Utilities.textEquals(StringTable.get(500203), searchValue)));
    	
    	MenuManager mm = MenuManager.getInstance();
		ResourceBeanList resourceBeanList = null;
		if ( useSearchValue ) 
			resourceBeanList = mm.searchResources(u, 1, searchValue);
		else 
    		resourceBeanList = mm.listResourceBeans(u, 1, 0, Integer.MAX_VALUE);
		
		StringBuffer results = new StringBuffer();
		if ( resourceBeanList.size() == 0 ) {
				// An empty result gets the detailed error when a search value was used, and the
				// plain error when listing everything.
				if ( useSearchValue )
					results.append(buildErrorResponseWithDetail(StringTable.get(500218), 
						StringTable.get(499856), language));
				else
					results.append(buildErrorResponse(StringTable.get(500218), 
						StringTable.get(499856), language));
		}
		
		else if ( resourceBeanList.size() > maxResults ) {
    		results.append(buildErrorResponseWithDetail(StringTable.get(500246), StringTable.get(499856), language));
    	}
    	
    	else {
    		
    		// The beans are copied into an ArrayList because buildResourceList takes an ArrayList
    		// rather than a ResourceBeanList.
    		ArrayList items = new ArrayList();
    		
    		for ( int i = 0; i < resourceBeanList.size(); ++i)
    			items.add(resourceBeanList.get(i));
    		
    		results.append(buildResourceList(items, language));
    	}
		
		response.getWriter().print(results.toString());
		return null;
	}
    
    public ActionForward getRespondentCounts
    		(ActionMapping mapping, ActionForm form,
    		 HttpServletRequest		request, HttpServletResponse	response)
    	throws Exception
    	{
    		
    	    	User u = AdminViewUtils.getCurrentUser(request);

    	    	String language = AdminViewUtils.getUserLanguage(request);
    	    	
    	    	if ( u == null ) {
    	    		response.getWriter().print(buildErrorResponse(StringTable.get(462713),
    	    				StringTable.get(499856), language));
    	    			
    	    		return null;
    	    	}
    	    	
    	    	long surveyId = Util.getRequestLongValue(request, StringTable.get(-23318), 0);

    	    	Survey s = SurveyManager.getSurvey(u, surveyId);
    	    	
    	    	StringBuffer results = new StringBuffer(xmlHeader);
    	    	results.append(StringTable.get(499837));
    	    	
    	    	// Each numeric getter is turned into text by string concatenation, so a value of
    	    	// 12 is sent as "12".
    	    	appendField(results, StringTable.get(500166), ""+s.getSessionStart());
    	    	appendField(results, StringTable.get(500173), ""+s.getWidth());
    	    	appendField(results, StringTable.get(500181), ""+s.getNumber());
    	    	
    	    	results.append(StringTable.get(499846));
    	    	
    	    			
    	    	response.getWriter().print(results.toString());
    			
    			return null;
    		}
    
    public ActionForward getReportFileProgress
	(ActionMapping mapping, ActionForm form,
	 HttpServletRequest		request, HttpServletResponse	response)
    	throws Exception
    		{
    		
    	    	// Unlike the methods that check for a current user, this one opens the report with
    	    	// the system guest user and works without a session user. A missing report id
    	    	// becomes 0.
    	    	long reportId = Util.getRequestLongValue(request, StringTable.get(407268), 0);
    	    	
    	    	SurveyDocument sd = ReportManager.openReport(SystemGlobals.getGuestUser(), 
    	    			                                     reportId, 0);
    	    	
    	    	int numberToke = Util.getRequestIntValue(request, StringTable.get(500131), 0);
    	    	
    	    	boolean hasNumber = sd.hasNumber(numberToke);
    	    	
    	    	// The cast to int drops any fraction, so 7.9 is sent as 7. The hasNumber flag is
    	    	// sent alongside it so the client can tell whether the value exists.
    	    	int numberValue = (int)sd.getNumber(numberToke);
    	    	
    	    	StringBuffer results = new StringBuffer(xmlHeader);
    	    	results.append(StringTable.get(499837));
    	    	
    	    	appendField(results, StringTable.get(500146), ""+hasNumber);
    	    	appendField(results, StringTable.get(500157), ""+numberValue);
    	    	
    	    	results.append(StringTable.get(499846));
    	    	
    	    	response.getWriter().print(results.toString());
    			
    		return null;
    		}
    
    public ActionForward addToPortal
	(ActionMapping mapping, ActionForm form,
	 HttpServletRequest		request, HttpServletResponse	response)
	    	throws Exception {
	    		
	    	    	User u = AdminViewUtils.getCurrentUser(request);

	    	    	String language = AdminViewUtils.getUserLanguage(request);
	    	    	
	    	    	PrintWriter output = response.getWriter();
	    	    	if ( u == null ) {
	    	    		output.print(buildErrorResponse(StringTable.get(462713),
	    	    				StringTable.get(499856), language));
	    	    			
	    	    		return null;
	    	    	}
	    	    	
	    	    	// The cast needs the mapping to bind an AjaxForm. Any other form type throws
	    	    	// here, and execute turns that into the generic error.
	    	    	AjaxForm f = (AjaxForm)form;
	    	    			
	    	    	try {
	    	    		// When rft is 4, feature 15 is also required. Without it, an access error
	    	    		// is written and nothing is added.
	    	    		if ( f.getRft() == 4 && ! AccessControl.hasFeatureAccess(u, 15)) {
				    		
	    	    			output.print(buildErrorResponse(StringTable.get(499902), StringTable.get(499925), language));

	    	    			return null;
				    	}
				    	
				    	MenuManager mm = MenuManager.getInstance();
				    	
				    	Menu m = mm.loadMenu(u, f.getPid());
				    	
						SurveyDocument sd = ReportManager.openReport(u, f.getRid(), 0);
						
						// The link stored in the menu item is a relative URL built from the report
						// id and rft.
						String reportFileUrl = Util.getRelativeReportFileUrl(f.getRid(), f.getRft());
				    					    	    	
				    	// The new item is ordered by the report id, has type 1, points at the
				    	// report file and is labeled with the report header.
				    	MenuItem mi = Menu.createItem();
				    	mi.setOrder(f.getRid());
				    	mi.setType(1);
				    	mi.getLink().setLocation(reportFileUrl);
				    	mi.setLabel(sd.getHeader());
				    	
				    	mm.addItem(u, m.getResourceId(), mi);
				    	}
	    	    	
	    	    	catch (SurveyException se) {
	    	    		output.print(buildErrorResponse(StringTable.get(499971), StringTable.get(499925), language));

	    	    		return null;
	    	    	}
	    	    	
	    			catch (app.exception.SurveyException ae) {
	    				
	    				this.log.warn(StringTable.get(499987) + Utilities.getStackTraceAsString(ae));
	    				
	    				output.print(buildErrorResponse(StringTable.get(500014),
	    						StringTable.get(500040), language));
	    				return null;
	    			}
	    	    	
	    	    	// Success also uses the buildErrorResponse envelope, with a different message
	    	    	// key and icon.
	    	    	output.print(buildErrorResponse(StringTable.get(425441), StringTable.get(500082), language));
	    	    	return null;
	    		}
    
    private StringBuffer buildResourceList(ArrayList resourceBeans, String language) {
	    						
		StringBuffer results = new StringBuffer();
    	
    		results.append(xmlHeader);
    		
    		results.append(StringTable.get(499837));
    		
    		// A null or empty list still produces one item, whose name is a localized message and
    		// whose id comes from a freshly created bean.
    		if ( resourceBeans == null || 0 >= resourceBeans.size()) {
    			ResourceBean r = new ResourceBean();
    			r.setResourceName(Utilities.getMessage(StringTable.get(403989), language));
    			appendResourceItem(results, r);
    		}
    		else 
    			for ( int i = 0; i < resourceBeans.size(); ++i)
    				appendResourceItem(results, (ResourceBean)resourceBeans.get(i));
    		
    		results.append(StringTable.get(499846));
	    	    	
	    	return results;
    	}
    
    private StringBuffer buildSingleItem(String value) {
	    	    	
		StringBuffer  results = new StringBuffer();
    	
    		results.append(xmlHeader);
    		
    		results.append(StringTable.get(499837));
    		
    		ResourceBean r = new ResourceBean();
    		
    		r.setResourceName(value);
    		
    		appendResourceItem(results, r);
    		
    		results.append(StringTable.get(499846));
	    	    	
	    	return results;
    	}
    
    private void appendResourceItem(StringBuffer list, ResourceBean resourceBean) {
    	
    	list.append(StringTable.get(499778));
    	list.append(StringTable.get(499787));
    	
    	// The name is HTML-encoded but the resource id is appended raw. Numeric ids need no
    	// encoding.
    	list.append(Util.htmlEncode(resourceBean.getResourceName()));
    	
    	list.append(StringTable.get(499797));
    	list.append(StringTable.get(499807));
    	list.append(resourceBean.getResourceId());
    	list.append(StringTable.get(499817));
    	list.append(StringTable.get(499827));	    			
    }
    
    private void appendField(StringBuffer list, String key, String value) {
    	
    	list.append(StringTable.get(499778));
    	list.append(StringTable.get(499787));
    	
    	// In this method both the key and the value are HTML-encoded, unlike appendResourceItem.
    	list.append(Util.htmlEncode(key));
    	
    	list.append(StringTable.get(499797));
    	list.append(StringTable.get(499807));
    	list.append(Util.htmlEncode(value));
    	list.append(StringTable.get(499817));
    	list.append(StringTable.get(499827));	    			
    }
    
    /**
     * info is a message key that is resolved for the language and then encoded. iconName is
     * inserted without encoding, so it must already be valid XML text.
     */
    private String buildErrorResponse(String info, String iconName, String language) {
    	StringBuffer response = new StringBuffer();
    	
    	response.append(xmlHeader);
    	response.append(StringTable.get(499669));
    		response.append(StringTable.get(499676));
    			response.append(Util.htmlEncode(Utilities.getMessage(info, language)));
    		response.append(StringTable.get(499682));
    		response.append(StringTable.get(499689));
    			response.append(iconName);
    		response.append(StringTable.get(499696));
    	response.append(StringTable.get(499770));
    	return response.toString();
    }
    
    private String buildErrorResponseWithDetail(String info, String iconName, String language) {
    	StringBuffer response = new StringBuffer();
    	
    	response.append(xmlHeader);
    	response.append(StringTable.get(499669));
    		response.append(StringTable.get(499676));
    			response.append(Util.htmlEncode(Utilities.getMessage(info, language)));
    		response.append(StringTable.get(499682));
    		response.append(StringTable.get(499689));
    			response.append(iconName);
    		response.append(StringTable.get(499696));
    	
    		// The detail block is a fixed run of string table entries placed between the icon and
    		// the closing entry; it does not depend on info.
    		response.append(StringTable.get(499704));
    		response.append(StringTable.get(499716));
    		response.append(StringTable.get(499730));
    		response.append(StringTable.get(499743));
    		response.append(StringTable.get(483185));
    		response.append(StringTable.get(499756));
    	
    	response.append(StringTable.get(499770));
    	return response.toString();
    }
}
