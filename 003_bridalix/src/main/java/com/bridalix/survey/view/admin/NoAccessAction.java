/*
 * Renders the not-authorized page for a Struts request, with a full or a simple layout chosen by
 * the form's layout flag. For a full layout it first stores the last admin page on the form and
 * then fills the super-user, user-admin and last-valid data through populateSuperForm. For a
 * simple layout that step is skipped. In both cases the message key and page attributes are set
 * before forwarding.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action returns a web page informing the user that she does not have
 * access to the given web page.
 * 
 */
public class NoAccessAction extends AdminViewDispatchAction {
    
    private static final String NO_ACCESS_SCREEN = "noAccess";
    private static final String NO_ACCESS_SIMPLE_SCREEN = "noAccessSimple";    

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        AdminActionForm theForm = (AdminActionForm) form;
        String forward;

        // Only a full-layout page gets the last admin URL and the user flags; a simple-layout form
        // goes straight to the message setup.
        if (!theForm.getIsSimpleLayout()) {
            // Discover and set the last valid url 
            theForm.setLastValidAdminUrl(ActionUtil.getLastAdminPage(mapping, request));
            populateSuperForm(mapping, theForm, request, response, -1);
        }
        
        // Prepare page               
        request.setAttribute("key", "notauthorized.message");
        // The forward name follows the same layout flag as the branch above, so a simple form
        // always pairs with the simple screen.
        forward = theForm.getIsSimpleLayout() ? NO_ACCESS_SIMPLE_SCREEN : NO_ACCESS_SCREEN;
        setPageAttributes(theForm, "images/big/no_access_48_48.png", "notauthorized.pageTitle", null);
             
        return prepareForward(mapping, request, forward);
    }

    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int index) {
        // Both flags come from the request's current user, and the last-valid data is added after
        // them.
        User2 u = ActionUtil.getUser(request);
        form.setSuperUser(isSuperUser(u));
        form.setHasUserAdminRights(UserManager.hasUserGroups(u));
        populateSuperFormLastValid(mapping, request, response, form);        
    }  
}
