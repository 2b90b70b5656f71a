/*
 * Serves a tree for selecting surveys and reports. The first request renders the tree into the
 * form's JavaScript string and forwards to the simple select screen. getTreeNode renders the part
 * for the node id sent in the form and forwards to the node view. Both build an AdminTreeRenderer
 * with surveys and reports shown, log the access and call populateSuperForm with index -1, which
 * sets the folder icon and the select-report title. unspecified delegates to viewSelectContent, so
 * a request with no dispatch method gets the full tree page.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class handles the activity to select a shared report.
 * 
 */
public final class SelectAction extends AdminViewDispatchAction {
    
    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.SelectAction");

    /**
     * Forward names handed to prepareForward and resolved through the action mapping.
     */
    public static final String SELECT_SCREEN = "selectSimple";
    
    public static final String SELECT_NODE = "selectNode";
    
    public static final String SELECT_ACTION_MENU = "Simple";
    
    /**
     * Returns first select page.
     * 
     */
    public ActionForward unspecified(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {
        // A request with no method name shows the same page as viewSelectContent.
        return viewSelectContent(mapping, form, request, response);
    }
    
    /**
     * Returns first select page.
     */
    public ActionForward viewSelectContent(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {
               
        SelectForm theForm = (SelectForm) form;
        User2 user = ActionUtil.getUser(request);

        // The node id passed here is null, unlike getTreeNode, which passes the form's nid.
        AdminTreeRenderer tr = new AdminTreeRenderer(user, theForm.getUserLanguage(), null);
        tr.setShowSurveys(true);
        tr.setShowReports(true);
        theForm.setJavaScriptString(tr.render());
        log.info(getLogStartText(user) + "is accessing selector.");          
        // Index -1 makes the override below set the icon, title and subtitle.
        populateSuperForm(mapping, (AdminActionForm) form, request, response, -1);
        return prepareForward(mapping, request, SELECT_SCREEN);
    }  
    
    /**
     * Returns a node of the tree.
     */
    public ActionForward getTreeNode(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {              
        SelectForm theForm = (SelectForm) form;
        User2 user = ActionUtil.getUser(request);
        
        // The node response sets its content type with the system's configured character encoding,
        // so the charset header matches the rendered text.
        String charset = SystemGlobals.getCharacterEncoding();

        response.setContentType("text/html;charset=" + charset);
        
        String nodeId = theForm.getNid();
        // The form's nid is given both to the constructor and to setNodeId before rendering.
        AdminTreeRenderer tr = new AdminTreeRenderer(user, theForm.getUserLanguage(), nodeId);
        tr.setNodeId(theForm.getNid());
        tr.setShowSurveys(true);
        tr.setShowReports(true);
        theForm.setJavaScriptString(tr.render());
        log.info(getLogStartText(user) + "is getting a selector node (" + nodeId + ")"); 
        
        populateSuperForm(mapping, (AdminActionForm) form, request, response, -1);
        return prepareForward(mapping, request, SELECT_NODE);
    }

    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int index) {
        String userLang = ActionUtil.getUserLanguage(request);
        // Only index -1 sets page attributes; any other index leaves the form unchanged. Both
        // actions here pass -1, so each page gets the folder icon, the "folder.content.title" key
        // and the localized select-report subtitle.
        switch (index) {
            case -1:
                setPageAttributes(form, "images/big/folder_48_48.png", "folder.content.title", Utilities.getMessage("reportPortal.item.selectReport", userLang));
                break;
            default:
                break;
        }
    }
}
