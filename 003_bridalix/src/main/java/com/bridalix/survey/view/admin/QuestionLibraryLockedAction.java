/*
 * Shows a page saying the question library is locked, using the form's layout flag to pick between
 * the normal and simple screen names. Only a full-layout request stores the last admin page. The
 * message key, icon and title are set for both layouts, and populateSuperForm then adds only the
 * last-valid data.
 */
package com.bridalix.survey.view.admin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class returns a page informing the user that the question library
 * is locked.
 *
 */
public class QuestionLibraryLockedAction extends AdminViewDispatchAction {
    
    private static final String QUESTION_LIBRARY_LOCKED_SCREEN = "questionLibraryLocked";
    private static final String QUESTION_LIBRARY_LOCKED_SIMPLE_SCREEN = "questionLibraryLockedSimple";    

    @Override
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        AdminActionForm theForm = (AdminActionForm) form;       
        String target;
        
        // A full layout records where the user came from; a simple layout only gets its screen
        // name.
        if (!theForm.getIsSimpleLayout()) {
            // Discover and set the last valid url 
        	theForm.setLastValidAdminUrl(ActionUtil.getLastAdminPage(mapping, request));
            target = QUESTION_LIBRARY_LOCKED_SCREEN;
        }
    	else {
            target = QUESTION_LIBRARY_LOCKED_SIMPLE_SCREEN;
    	}      
                
        request.setAttribute("key", "library.locked");
        setPageAttributes(theForm, "images/big/locked_48_48.png", "library.lockedTitle", null);
        // Called for both layouts; the override below ignores the index, so -1 has no effect here.
        populateSuperForm(mapping, theForm, request, response, -1);
        
        return prepareForward(mapping, request, target);
    }

    /**
     * Fills only the last-valid data and adds no user flags or page attributes.
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int index) {
        populateSuperFormLastValid(mapping, request, response, form);  
    }       
}
