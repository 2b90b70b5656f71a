/*
 * Serves admin AJAX calls as Struts DispatchAction methods: the base execute chooses a method from
 * the request, and each method writes its answer straight to the response writer and returns null,
 * so Struts forwards nowhere. Most methods first load the user and language through
 * AdminRequestHelper, and when there is no user they print a localized error snippet and stop.
 * Answers are either ResourceHtml fragments or a response header followed by name and value fields
 * added with appendField between fixed opening and closing strings. Any Throwable that escapes a
 * method is logged with its stack trace and replaced by a generic error snippet in execute.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.PermissionChecker;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingInfo;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.report.ReportContext;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.AjaxConstants;
import com.bridalix.survey.view.util.ResourceHtml;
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
 * Server urls supporting ajax requests, handled by dispatched methods.
 */
public class AjaxAction extends DispatchAction {
	
	public static final String PARAM_NAME_SHOW_SEARCH_FIELD = "displaySearch";
	private final static String searchValueParam = "searchValue";
	private final static String SEARCH_VALUE_PLACEHOLDER = "[SEARCH_VALUE]";	
	
	//this is used to control dataset for the portal list, with values over this number
	//the user is shown a message instead of the list
	private final static int MAX_LIST_SIZE = 20;
	
	private static final Logger log = Logger.getLogger( Strings.StringTable.get(251522) );

	/**
	 * @see org.apache.struts.actions.DispatchAction#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response)
		throws Exception {

		try {
		   // Catching Throwable turns even Errors from a dispatched method into the generic
		   // snippet; any output the method wrote before failing stays in front of that snippet.
		   return super.execute(mapping, form, request, response);
		} 
		catch ( Throwable ex ) {
		   log.warn(Strings.StringTable.get(518736) + Utilities.getStackTraceAsString(ex));
		   String language = AdminRequestHelper.getLanguage(request);
		   response.getWriter().print(ResourceHtml.inputHtml(Strings.StringTable.get(467863), Strings.StringTable.get(467881), language));
      }
		// null is returned on both the normal and the error path, so Struts never forwards after
		// these calls.
		return null;
	}

	public ActionForward test(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		
		// Prints a fixed string and logs; it reads neither the form nor any request parameter.
		response.getWriter().print(Strings.StringTable.get(518669));
		
		log.info(Strings.StringTable.get(518688));
		
		return null;
	}

	/**
	 * Returns ajax json string with test mark.
	 */	
	public ActionForward testJSON(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {
		
		PrintWriter pw = response.getWriter();
		// The parameter is HTML-encoded before it is echoed back with a fixed suffix; when the
		// parameter is absent, a fixed default string is printed instead.
		String jsonTxt = request.getParameter(Strings.StringTable.get(518584));
		if ( jsonTxt != null ) {
			pw.print(Util.htmlEncode(jsonTxt) + Strings.StringTable.get(518593));
		}
		else {
			pw.print(Strings.StringTable.get(518604));
		}
		log.info(Strings.StringTable.get(518610));
		
		return null;
	}

	/**
	 * Returns the list of piping fields of a survey.
	 */	
	public ActionForward getPopupPipingList(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {
		
		User user = AdminRequestHelper.getUser(request);
		String language = AdminRequestHelper.getLanguage(request);
       
        if ( user == null ) {
            response.getWriter().print(ResourceHtml.inputHtml(Strings.StringTable.get(466790), Strings.StringTable.get(466813), language));
            return null;
        }
        
        // Get questions
        long sid = Util.getRequestLongValue(request, Strings.StringTable.get(-21723), 0);
        // A missing survey id parameter becomes 0, and that value goes to SurveyManager.getSurvey
        // as it is.
        Survey survey = SurveyManager.getSurvey(user, sid);
        PipingInfo pipingInfo = survey.getPipingInfo();
		StringBuffer buf = new StringBuffer();
		// A null PipingInfo and an empty one both take the message branch, so the field list is
		// only written when there is at least one piping entry.
		if ( pipingInfo != null && pipingInfo.size() > 0 ) {			
			buf.append(AjaxConstants.RESPONSE_HEADER).append(Strings.StringTable.get(466923));			
			PipingDetails[] pdd = pipingInfo.getDetails();
			for( int i = 0; i < pdd.length; i++ ) {
				PipingDetails pd = pdd[i];
				// Each piping field's name is used as both the field's name and its value.
				ResourceHtml.appendField(buf, pd.getName(), pd.getName());
			}
			buf.append(Strings.StringTable.get(466963));
		}
		else {
			buf.append(ResourceHtml.inputHtml(Strings.StringTable.get(518562), Strings.StringTable.get(466813), language));
		}
		
		response.getWriter().print(buf.toString());
		
		return null;
	}
	
	/**
	 * Returns portal list.  This method is used in reports section.
	 */
	public ActionForward getReportPortalList(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {

		User user = AdminRequestHelper.getUser(request);
		String language = AdminRequestHelper.getLanguage(request);

        if ( user == null ) {
            response.getWriter().print(ResourceHtml.inputHtml(Strings.StringTable.get(466790), Strings.StringTable.get(466813), language));
            return null;
        }
        
		StringBuffer buf = new StringBuffer();
		boolean searching = false;

		//check if we should search or return the full list
		//follow the search box mechanism
		
		String inputValue = request.getParameter(Strings.StringTable.get(518478));
		if ( !Utilities.isNullOrEmpty(inputValue) ) {
			// searching stays false when the input is null, empty or equal to a fixed string, and
			// all three cases list every portal instead of searching.
			searching = !Utilities.isEqual(Strings.StringTable.get(518490), inputValue);
		}

		Portals.PortalManager man = Portals.PortalManager.getInstance();
		Portals.PortalList portalData = null;
		if ( searching ) {
			portalData = man.searchPortals(user, 1, inputValue);
		}
		else {
			// With no search, every portal is requested, using 0 and Integer.MAX_VALUE as the last
			// two arguments, and the size checks below decide what is shown.
			portalData = man.getPortals(user, 1, 0, Integer.MAX_VALUE);
		}

		// An empty result uses selectHtml when searching and inputHtml otherwise, both with the
		// same message key.
		if ( portalData.size() == 0 ) {
			if ( searching ) {
				buf.append(ResourceHtml.selectHtml(Strings.StringTable.get(518505), Strings.StringTable.get(466813), language));
			}
			else {
				buf.append(ResourceHtml.inputHtml(Strings.StringTable.get(518505), Strings.StringTable.get(466813), language));
			}
		}
		else if ( portalData.size() > MAX_LIST_SIZE ) {
			buf.append(ResourceHtml.selectHtml(Strings.StringTable.get(518533), Strings.StringTable.get(466813), language));
		}
		else {
			//convert to java util array list because resource html takes that type
			ArrayList plist = new ArrayList();
			for ( int i = 0; i < portalData.size(); i++ ) {
				Portals.IPortalDetails pdet = portalData.get(i);
				plist.add(pdet);
			}
			// Portals are copied in index order, so the list keeps the order the manager returned.
			buf.append(ResourceHtml.resourceListHtml(plist, language));
		}

		response.getWriter().print(buf.toString());
		
		return null;
	}
	
	/**
	 * Returns the respondent counts of a survey.  Used in ajax in reports.
	 */
   public ActionForward getRespondentCounts(
   		ActionMapping mapping,
   		ActionForm form,
   		HttpServletRequest request,
   		HttpServletResponse response)
   		throws Exception {

   	User user = AdminRequestHelper.getUser(request);
   	String language = AdminRequestHelper.getLanguage(request);
            
        if ( user == null ) {
            response.getWriter().print(ResourceHtml.inputHtml(Strings.StringTable.get(466790), Strings.StringTable.get(466813), language));
            return null;
        }
               
   	// Get the respondent counts.
        long sid = Util.getRequestLongValue(request, Strings.StringTable.get(-21723), 0);
        // As in getPopupPipingList, a missing survey id becomes 0 before the survey is loaded.
        Survey survey = SurveyManager.getSurvey(user, sid);

        StringBuffer buf = new StringBuffer();
       // The three counts are written as decimal strings through string concatenation, in the
       // order total, completed, incomplete.
       buf.append(AjaxConstants.RESPONSE_HEADER).append(Strings.StringTable.get(466923));
       ResourceHtml.appendField(
                     buf,
                     Strings.StringTable.get(518453),
                     "" + survey.getTotalRespondents());
       ResourceHtml.appendField(
                     buf,
                     Strings.StringTable.get(518460),
                     "" + survey.getCompletedRespondents());
      ResourceHtml.appendField(
                     buf,
                     Strings.StringTable.get(518468),
                     "" + survey.getIncompleteRespondents());
       buf.append(Strings.StringTable.get(466963));

       response.getWriter().print(buf.toString());
		
		return null;
	}
   
   /**
    * Returns report progress information. Used in ajax.
    */
   public ActionForward getReportFileProgress(
   		ActionMapping mapping,
   		ActionForm form,
   		HttpServletRequest request,
   		HttpServletResponse response)
   		throws Exception {

      long requestId = Util.getRequestLongValue(request, Strings.StringTable.get(421944), 0);
	  // Unlike the other methods, this one looks up no request user and fetches the report context
	  // with SystemGlobals.getSystemUser(); a missing request id becomes 0.
	  ReportContext rcon = ReportManager.getReportContext(SystemGlobals.getSystemUser(), requestId, 0);
	  
	  // fileType defaults to 0 when absent, and the same value selects both the done state and the
	  // progress.
	  int fileType = Util.getRequestIntValue(request, Strings.StringTable.get(518418), 0);
	  boolean doneCalc = rcon.isDone(fileType);
	  double dvalForm = rcon.getProgress(fileType);
	  // The cast drops the fraction, so a progress of 99.9 is reported as 99, while completion is
	  // reported separately through doneCalc.
	  int percentProgress = (int)dvalForm;

	  //construct response
      StringBuffer buf = new StringBuffer();
      buf.append(AjaxConstants.RESPONSE_HEADER).append(Strings.StringTable.get(466923));
      ResourceHtml.appendField(
    		  buf,
    		  Strings.StringTable.get(518433),
              "" + doneCalc);
      ResourceHtml.appendField(
    		  buf,
    		  Strings.StringTable.get(518444),
              "" + percentProgress);
      buf.append(Strings.StringTable.get(466963));

      response.getWriter().print(buf.toString());
      
		return null;
   }

   /**
    * Adds the given report to the given portal, or fails if the user lacks permission.
    */
   public ActionForward addToPortal(
  		ActionMapping mapping,
  		ActionForm form,
  		HttpServletRequest request,
  		HttpServletResponse response)
  		throws Exception {

     User user = AdminRequestHelper.getUser(request);
     String language = AdminRequestHelper.getLanguage(request);
     PrintWriter pw = response.getWriter();
     
     if ( user == null ) {
      pw.print(ResourceHtml.inputHtml(Strings.StringTable.get(466790), Strings.StringTable.get(466813), language));
      return null;
	 }
     
     // The cast assumes the mapping binds an AjaxForm; any other form type throws
     // ClassCastException, which execute catches.
     AjaxForm daForm = (AjaxForm)form;
     try {
    	 // Report file type 4 must pass the check for permission 15 before any portal work starts;
    	 // all other types skip this check.
    	 if ( daForm.getRft() == 4 ) {
    		 //this report file type needs an extra permission
    		 if ( !PermissionChecker.hasPermission(user, 15) ) {
    			 pw.print(ResourceHtml.inputHtml(Strings.StringTable.get(518231), Strings.StringTable.get(518254), language));
    			 return null;
    		 }
    	 }
       	Portals.PortalManager man = Portals.PortalManager.getInstance();
       	// The portal is looked up first and its own id is passed to addItem, so the item goes to
       	// the portal the manager returned.
       	Portals.IPortalDetails pdet = man.getPortal(user, daForm.getPid());
         ReportContext rcon = ReportManager.getReportContext(user, daForm.getRid(), 0);
       	String url = Util.getRelativeReportFileUrl(daForm.getRid(), daForm.getRft());
         	// The item gets the report id as its resource id, type 1, the relative report file URL
         	// as its location and the report context's title.
         	Portals.PortalItem aItem = Portals.IPortalDetails.createItem();
	       	//NOTE: we use relative url in item details
         aItem.setResourceId(daForm.getRid());
         aItem.setType(1);         
       	aItem.getDetails().setLocation(url);
         aItem.setTitle(rcon.getTitle());
         man.addItem(user, pdet.getId(), aItem);      	
       }
       catch ( AccessDeniedException ex ) {
         // Access denial gets its own message with no log entry, while CodedException is logged
         // with its stack trace; any other exception reaches the generic handler in execute.
         pw.print(ResourceHtml.inputHtml(Strings.StringTable.get(518300), Strings.StringTable.get(518254), language));
         return null;
       }      
       catch ( Errors.CodedException ex ) {
         log.warn(Strings.StringTable.get(518316) + Utilities.getStackTraceAsString(ex));
         pw.print(ResourceHtml.inputHtml(Strings.StringTable.get(518343), Strings.StringTable.get(467881), language));
         return null;
       }

       // everything was OK!
       pw.print(ResourceHtml.inputHtml(Strings.StringTable.get(440211), Strings.StringTable.get(518369), language));
       // Reached only when addItem returned normally, after the success message has been printed.
       return null;
   }	
   
}
