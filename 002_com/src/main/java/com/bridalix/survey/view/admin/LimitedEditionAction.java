/*
 * Serves an admin page request and returns the Struts forward that renders it. When the full
 * layout is in use, it first records the current request URL as the last valid admin URL on the
 * shared AdminActionForm. It then sets a request attribute, picks one of two forward names by
 * layout, and sets the page title. Next, populateSuperForm fills in the user's rights flags and
 * the base form data, and the chosen forward is returned.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import strings.StringTable;

public class LimitedEditionAction extends AdminAction {
	
	
    private static final String LIMITED_EDITION_KEY="limitedEdition";
    private static final String LIMITED_EDITION_SIMPLE_KEY="limitedEditionSimple";
    

    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        // The Struts mapping must supply an AdminActionForm; any other form type fails here with a
        // ClassCastException.
        final AdminActionForm f = (AdminActionForm)form;
        
        // Simple-layout requests are not stored as the last valid admin URL, so they never replace
        // the URL kept from a full-layout page.
        if (!f.getIsSimpleLayout())
            f.setLastValidAdminUrl(AdminRequestHelper.getRequestUrl(mapping, request));
 
 
    	
        request.setAttribute(StringTable.get(500040),StringTable.get(511025));
        // The default forward is the full layout; it is replaced just below when the form asks for
        // the simple layout.
        String forwardName=StringTable.get(511068); 
        // if simple layout specified, use corresponding forward
        if (f.getIsSimpleLayout()) 
            forwardName=StringTable.get(511047);

        String h = StringTable.get(511083);
        String td = StringTable.get(511120);
        
        setPageTitle(f, h, td, null);

        // The form is filled after the title is set and before the forward is resolved, so the
        // view sees the title, the rights flags and the base data together.
        populateSuperForm(mapping, f, request, response, -1);     
        
        return getForward(mapping, request, forwardName);

    }


    /**
     * Reads the current user from the request, sets the super-user flag and the user-management
     * flag on the form, then hands off to populateBaseForm for the shared fields.
     */
    protected void populateSuperForm(ActionMapping mapping,
            AdminActionForm superForm,
            HttpServletRequest request,
            HttpServletResponse response,
            int surveyId) throws Exception {
                            
        User user = AdminRequestHelper.getUser(request);
    
        superForm.setSuperUser(isSuperUser(user));
        superForm.setHasUserAdminRights(UserManager.canManageUsers(user));          
        
        populateBaseForm(mapping, request, response, superForm);
    }
}
