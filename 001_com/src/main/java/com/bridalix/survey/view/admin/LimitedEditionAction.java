/*
 * Builds an admin page that only needs navigation data. A full-layout request records the current
 * action as the last valid admin URL. The method then sets a fixed request attribute, picks one of
 * two forward targets by layout and sets the page header. Finally it loads navigation into the
 * form and forwards to the chosen target.
 */
package com.bridalix.survey.view.admin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import strings.StringTable;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LimitedEditionAction extends AdminDispatchAction
{
	private static final String LIMITED_EDITION_NAME = "limitedEdition";
    private static final String LIMITED_EDITION_SIMPLE_NAME = "limitedEditionSimple";
    
    public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest  request, HttpServletResponse response)
		      throws Exception
		{
	        AdminActionForm superform = (AdminActionForm) form;
	        
	        // Simple-layout requests leave the stored last valid admin URL as it was, so only
	        // full-layout views become the remembered return point.
	        if(!superform.getIsSimpleLayout()) 
	      	  superform.setLastValidAdminUrl(AdminViewUtils.getCurrentActionName(mapping, request));
	        
			request.setAttribute(StringTable.get(481589), StringTable.get(492513));
	
	        
	        // The same layout flag that guarded the URL update also picks the forward target, so
	        // the two stay consistent for one request.
	        String url = superform.getIsSimpleLayout() ? StringTable.get(492535) : StringTable.get(492556);
	         
			setPageHeader(superform, StringTable.get(492571), StringTable.get(492608), null);

			// Index -1 is passed, but populateSuperForm here ignores the index and only loads
			// navigation; it runs before forwardTo so the navigation is on the form when the
			// target renders.
			populateSuperForm(mapping, superform, request, response, -1);
			return forwardTo(mapping, request, url);
		}
    
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm superform, HttpServletRequest request, HttpServletResponse response, int index)throws Exception
    {
    	loadNavigation(mapping, request, response, superform);
    }
}
