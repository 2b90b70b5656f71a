/*
 * Serves the admin requests that list, add, edit and delete headers and footers, with each public
 * method handling one request on a HeaderFooterForm. execute first checks feature access for the
 * current user and only then hands the request to the superclass. Edit and delete handlers check
 * the user's role on the target item, write changes through the SurveyResourceService singleton
 * and log each step; add and edit validate the form first and, on error, redisplay the screen with
 * messages instead of saving. View handlers fill the form and call populateSuperForm, which reads
 * the simple-layout flag from the request and, for the full layout only, loads page actions,
 * breadcrumbs, the page header and recent-menu history.
 */
package com.bridalix.survey.view.admin.resource;

import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.RespondentRef;
import com.bridalix.survey.business.SurveyResourceService;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * This action handles adding, editing and deleting headers and footers.
 */
public class HeaderFooterAction extends AdminDispatchAction {
    public static final String HEADER_ADD_SCREEN = "headerAdd";
    public static final String HEADER_ADD_SIMPLE_SCREEN = "headerAddSimple";
    public static final String HEADER_EDIT_SCREEN = "headerEdit";
    public static final String HEADER_EDIT_SIMPLE_SCREEN = "headerEditSimple";
    public static final String FOOTER_ADD_SCREEN = "footerAdd";
    public static final String FOOTER_ADD_SIMPLE_SCREEN = "footerAddSimple";
    public static final String FOOTER_EDIT_SCREEN = "footerEdit";
    public static final String FOOTER_EDIT_SIMPLE_SCREEN = "footerEditSimple";
    public static final String RESOURCES_SCREEN = "resources";
    
    /**
     * Screen kinds passed to populateSuperForm to choose which page actions, breadcrumbs and page
     * header it loads; any other value loads only the shared page actions.
     */
    private static final int ADD_HEADER_TYPE = 1;
    private static final int EDIT_HEADER_TYPE = 2;
    private static final int ADD_FOOTER_TYPE = 3;
    private static final int EDIT_FOOTER_TYPE = 4;
    
    /**
     * These strings match the names of the view handler methods below.
     */
    public static final String VIEW_ADD_HEADER = "viewAddHeader";
    public static final String VIEW_EDIT_HEADER = "viewEditHeader";
    public static final String VIEW_ADD_FOOTER = "viewAddFooter";
    public static final String VIEW_EDIT_FOOTER = "viewEditFooter";
    
    // Default Invocation Method Override
    /////////////////////////////////////////////////////////////////////////
    
    public ActionForward unspecified(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        // Fallback handler: redirects to the resource list URL with one fixed parameter pair plus
        // the form's simple-layout flag, which string concatenation turns into true or false, so
        // the layout choice survives the redirect.
        HeaderFooterForm myForm = (HeaderFooterForm) form;
        String[][] params = {
            { StringTable.get(256486), StringTable.get(454742) },
			{ StringTable.get(386316), "" + myForm.getIsSimpleLayout() }
        };
        return createRedirect(mapping, request,
            StringTable.get(404953), params);
    }
    
    
    public ActionForward cancelled(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        // Picks where a cancelled request returns by the form's action value: the header list for
        // either header action name, the footer list for either footer action name, and otherwise
        // the same redirect as unspecified. A null or empty action always takes that last branch.
        String action = ((HeaderFooterForm) form).getAction();
        if(isHeaderAction(action)) {
            return viewHeaderResources(mapping, form, request, response);
        }
        else if(isFooterAction(action)) {
            return viewFooterResources(mapping, form, request, response);
        }
        return unspecified(mapping, form, request, response);
    }
    
    public ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        HeaderFooterForm myForm = (HeaderFooterForm) form;
        
        // Shall we proceed?
        User user = AdminViewUtils.getCurrentUser(request);
        // The access check runs before the superclass sees the request, so a user without feature
        // 23 never reaches any handler method; the refusal is logged and sent to forwardTertiary
        // instead.
        if(!AccessControl.hasFeatureAccess(user, 23)) {
            
            ActionLogger.info(buildUserLabel(user)
                + StringTable.get(459491));
            return forwardTertiary(mapping, request, response, myForm);
        }
        
        // Reached only when the access check passes.
        return super.execute(mapping, form, request, response);
    }
    
    // Header Management Action Methods
    /////////////////////////////////////////////////////////////////////////
    
    public ActionForward viewHeaderResources(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
            
        // Logs the visit, then redirects to the same list URL as unspecified but with a different
        // first parameter value, keeping the simple-layout flag from the form.
        ActionLogger.info(getUserKey(request) +
            StringTable.get(459455));
            
        HeaderFooterForm myForm = (HeaderFooterForm) form;
        String[][] params = {
            { StringTable.get(256486), StringTable.get(395428) },
			{ StringTable.get(386316), "" + myForm.getIsSimpleLayout() }
        };
        return createRedirect(mapping, request,
            StringTable.get(404953), params);
    }
    
    public ActionForward viewFooterResources(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
            
        ActionLogger.info(getUserKey(request) +
            StringTable.get(459419));
            
        // Same as viewHeaderResources, with the footer value in the first parameter.
        HeaderFooterForm myForm = (HeaderFooterForm) form;
        String[][] params = {
            { StringTable.get(256486), StringTable.get(395516) },
			{ StringTable.get(386316), "" + myForm.getIsSimpleLayout() }
        };
        return createRedirect(mapping, request,
            StringTable.get(404953), params);
    }
    
    public ActionForward viewAddHeader(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        HeaderFooterForm myForm = (HeaderFooterForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        ActionLogger.info(buildUserLabel(user)
            + StringTable.get(459378));
        // Resets the id to 0 and blanks name and text so the add screen starts empty, even if the
        // form instance still carries values from an earlier request.
        myForm.setHeaderFooterId(0L);
        myForm.setName("");
        myForm.setText("");
        myForm.setConfirmExit(true);

        // populateSuperForm must run before forwardByLayout, because it sets the form's
        // simple-layout flag from the request and forwardByLayout receives that same form.
        populateSuperForm(mapping, myForm, request, response, ADD_HEADER_TYPE);
        return forwardByLayout(mapping, myForm, request, StringTable.get(459287),
                StringTable.get(459297));
    }
    
    public ActionForward viewEditHeader(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        HeaderFooterForm myForm = (HeaderFooterForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        // The id comes from the form when it is non-zero, otherwise from a request parameter with
        // -1 as the default; see getResourceId.
        long headerId = getResourceId(myForm, request);
        RespondentRef header = SurveyResourceService
            .getInstance().getPanelItem(user, headerId);
        // Copies the stored item into the form, so the edit screen shows its current name and text
        // and a later submit carries its id.
        myForm.setHeaderFooterId(header.getId());
        myForm.setName(header.getName());
        myForm.setText(header.getText());
        myForm.setConfirmExit(true);
        ActionLogger.info(buildUserLabel(user)
            + StringTable.get(459343) + header.getName()
            + StringTable.get(402707) + headerId + StringTable.get(336143));

        // Because the form now holds the loaded name, populateSuperForm's edit case also adds a
        // recent-menu entry and puts that name in the page header.
        populateSuperForm(mapping, myForm, request, response, EDIT_HEADER_TYPE);
        return forwardByLayout(mapping, myForm, request, StringTable.get(459228),
                StringTable.get(459239));
    }
    
    public ActionForward addHeader(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
      
        HeaderFooterForm myForm = (HeaderFooterForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        
        // Prepare for error let's bail out scenario.
        ActionMessages errors = validateForm(myForm);
        // On any validation error nothing is saved: populateSuperForm rebuilds the layout flag,
        // page actions and breadcrumbs, and the add screen is shown again with the messages.
        if(hasAnyMessages(errors)) {
            populateSuperForm(mapping, (AdminActionForm) form, request, response, ADD_HEADER_TYPE);
            return forwardByLayoutWithMessages(mapping, myForm,
                request, StringTable.get(459287), StringTable.get(459297), null, errors);
        }
        
        // Adds the header to database.
        RespondentRef header = new RespondentRef(1);
        // The constructor argument 1 is the same type value editHeader sets on every save; footers
        // use 2 in both places.
        header.setName(myForm.getName());
        header.setText(myForm.getText());
        header.setUserId(user.getUserId());
        // The owner id is taken from the current user, and the item is passed to addPanelItem
        // together with that user.
        SurveyResourceService.getInstance().addPanelItem(user, header);
        ActionLogger.info(buildUserLabel(user)
            + StringTable.get(459313) + header.getName()
            + StringTable.get(402707) + header.getId() + StringTable.get(336143));
   
        // Indicate success.
        String[][] params = {
            { StringTable.get(256486), StringTable.get(395428) }
        };
        // The success URL carries only the list-selector parameter, not the simple-layout flag
        // that viewHeaderResources adds.
        return createSuccessRedirect(mapping, request,
            Util.createUrl(mapping, StringTable.get(404953), params));
    }
    
    public ActionForward editHeader(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
            
        HeaderFooterForm myForm = (HeaderFooterForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        // The role check that follows runs before validation or any read, so a user who fails it
        // is logged and forwarded to forwardTertiary without seeing validation messages or the
        // stored item.
        long headerId = getResourceId(myForm, request);
        
        // Security check.
        if (!checkRole(user, 6, headerId, 2)) {
            
            ActionLogger.info(buildUserLabel(user)
                + StringTable.get(459195) + headerId
                + StringTable.get(458912));
            return forwardTertiary(mapping, request, response, myForm);
        }
        
        // Prepare for error let's bail out scenario.
        ActionMessages errors = validateForm(myForm);
        if(hasAnyMessages(errors)) {
            populateSuperForm(mapping, (AdminActionForm) form, request, response, ADD_HEADER_TYPE);
            return forwardByLayoutWithMessages(mapping, myForm,
                request, StringTable.get(459228), StringTable.get(459239), null, errors);
        }
        
        // Edits the header in database.
        RespondentRef header = SurveyResourceService
            .getInstance().getPanelItem(user, headerId);
        // The stored name is saved before the form values overwrite it, so the test after the
        // update can tell whether the name changed.
        String oldHeader = header.getName();
        header.setName(myForm.getName());
        header.setText(myForm.getText());
        // The type is set to 1 on every edit, the same value addHeader constructs headers with.
        header.setType(1);
        // The owner id is replaced with the current user's id on each edit.
        header.setUserId(user.getUserId());
        SurveyResourceService.getInstance().updatePanelItem(user, header);
        
        // Adds to recent history when the name has changed.
        if(!myForm.getName().equals(oldHeader)) {
            // addRecentHeader builds its entry from the form's id and new name, so a recent-menu
            // entry with the new label is added only after a rename.
            addRecentHeader(mapping, myForm, request);
        }
        
        ActionLogger.info(buildUserLabel(user)
            + StringTable.get(459256) + header.getName()
            + StringTable.get(402707) + header.getId() + StringTable.get(336143));
            
        // Indicate success.
        String[][] params = {
            { StringTable.get(256486), StringTable.get(395428) }
        };
        return createSuccessRedirect(mapping, request,
            Util.createUrl(mapping, StringTable.get(404953), params));
    }
    
    public ActionForward deleteHeader(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        HeaderFooterForm myForm = (HeaderFooterForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        // A failed role check returns before any lookup or removal; delete passes 0 as the last
        // checkRole argument where edit passes 2, with the same type code 6.
        long headerId = getResourceId(myForm, request);

        // Security check.
        if (!checkRole(user, 6, headerId, 0)) {

            ActionLogger.info(buildUserLabel(user)
                + StringTable.get(459130) + headerId
                + StringTable.get(458824));
            return forwardTertiary(mapping, request, response, myForm);
        }

        // Save for log
        String headerName = LookupCache.lookup(6, headerId);

        // Deletes header.
        SurveyResourceService.getInstance().removeItemOfType(user, headerId, 1);
        // removeMenuHistory gets type code 6, the value addRecentHeader sets on its menu items,
        // together with this id; the name was looked up earlier, while the item still existed.
        removeMenuHistory(request, 6, headerId);
        // After the delete is logged, the handler reuses viewHeaderResources, which logs again and
        // redirects to the header list with the layout flag.
        ActionLogger.info(buildUserLabel(user)
            + StringTable.get(459165) + headerName
            + StringTable.get(387533) + headerId + StringTable.get(387539));

        // Returns to header admin.
        return viewHeaderResources(mapping, form, request, response);
    }
    
    
    // Footer Management Action Methods
    /////////////////////////////////////////////////////////////////////////
    
    public ActionForward viewAddFooter(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        // Same steps as viewAddHeader, with the footer screen kind and forward keys.
        HeaderFooterForm myForm = (HeaderFooterForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        ActionLogger.info(buildUserLabel(user)
            + StringTable.get(459089));
        myForm.setHeaderFooterId(0L);
        myForm.setName("");
        myForm.setText("");
        myForm.setConfirmExit(true);

        populateSuperForm(mapping, myForm, request, response, ADD_FOOTER_TYPE);
        return forwardByLayout(mapping, myForm, request, StringTable.get(458997),
                StringTable.get(459007));
    }
    
    public ActionForward viewEditFooter(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        HeaderFooterForm myForm = (HeaderFooterForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        // Footers are loaded with getGroupItem, where headers use getPanelItem.
        long footerId = getResourceId(myForm, request);
        RespondentRef footer = SurveyResourceService
            .getInstance().getGroupItem(user, footerId);
        myForm.setHeaderFooterId(footer.getId());
        myForm.setName(footer.getName());
        myForm.setText(footer.getText());
        myForm.setConfirmExit(true);
        ActionLogger.info(buildUserLabel(user)
            + StringTable.get(459054) + footer.getName()
            + StringTable.get(402707) + footerId + StringTable.get(336143));
           
        // As in viewEditHeader, the loaded name lets the edit case add a recent-footer entry and
        // fill the page header.
        populateSuperForm(mapping, myForm, request, response, EDIT_FOOTER_TYPE);
        return forwardByLayout(mapping, myForm, request, StringTable.get(458938),
                StringTable.get(458949));
    }
    
    public ActionForward addFooter(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        HeaderFooterForm myForm = (HeaderFooterForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        
        // Prepare for error let's bail out scenario.
        ActionMessages errors = validateForm(myForm);
        if(hasAnyMessages(errors)) {
            populateSuperForm(mapping, (AdminActionForm) form, request, response, ADD_FOOTER_TYPE);
            return forwardByLayoutWithMessages(mapping, myForm,
                request, StringTable.get(458997), StringTable.get(459007), null, errors);
        }
        
        // Adds the footer to database.
        RespondentRef footer = new RespondentRef(2);
        // Footers are built with type 2, the value editFooter sets on every save.
        footer.setName(myForm.getName());
        footer.setText(myForm.getText());
        footer.setUserId(user.getUserId());
        SurveyResourceService.getInstance().addPanelItem(user, footer);
        ActionLogger.info(buildUserLabel(user)
            + StringTable.get(459023) + footer.getName()
            + StringTable.get(402707) + footer.getId() + StringTable.get(336143));
   
        // Indicate success.
        String[][] params = {
            { StringTable.get(256486), StringTable.get(395516) }
        };
        return createSuccessRedirect(mapping, request,
            Util.createUrl(mapping, StringTable.get(404953), params));
    }
    
    public ActionForward editFooter(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
            
        HeaderFooterForm myForm = (HeaderFooterForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        // Same order as editHeader: role check with type code 7, then validation, then load,
        // update and an optional history entry.
        long footerId = getResourceId(myForm, request);
        
        // Security check.
        if (!checkRole(user, 7, footerId, 2)) {
            
            ActionLogger.info(buildUserLabel(user)
                + StringTable.get(458879) + footerId
                + StringTable.get(458912));
            return forwardTertiary(mapping, request, response, myForm);
        }
        
        // Prepare for error let's bail out scenario.
        ActionMessages errors = validateForm(myForm);
        if(hasAnyMessages(errors)) {
            populateSuperForm(mapping, (AdminActionForm) form, request, response, ADD_FOOTER_TYPE);
            return forwardByLayoutWithMessages(mapping, myForm,
                request, StringTable.get(458938), StringTable.get(458949), null, errors);
        }
        
        // Edits the footer in database.
        RespondentRef footer = SurveyResourceService
            .getInstance().getGroupItem(user, footerId);
        // Old name kept for the rename test below.
        String oldFooter = footer.getName();
        footer.setName(myForm.getName());
        footer.setText(myForm.getText());
        footer.setType(2);
        footer.setUserId(user.getUserId());
        // Saved with updateGroupItem, the counterpart of the getGroupItem read above.
        SurveyResourceService.getInstance().updateGroupItem(user, footer);
        
        // Adds to recent history when the name has changed.
        if(!myForm.getName().equals(oldFooter)) {
            // Only a renamed footer gets a fresh recent-menu entry, built from the form's id and
            // new name.
            addRecentFooter(mapping, myForm, request);
        }
        
        ActionLogger.info(buildUserLabel(user)
            + StringTable.get(458966) + footer.getName()
            + StringTable.get(402707) + footer.getId() + StringTable.get(336143));
            
        // Indicate success.
        String[][] params = {
            { StringTable.get(256486), StringTable.get(395516) }
        };
        return createSuccessRedirect(mapping, request,
            Util.createUrl(mapping, StringTable.get(404953), params));
    }
    
    public ActionForward deleteFooter(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        HeaderFooterForm myForm = (HeaderFooterForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        // Mirrors deleteHeader, using type code 7 for the role check, name lookup and menu
        // history, and item type 2 for the removal.
        long footerId = getResourceId(myForm, request);

        // Security check.
        if (!checkRole(user, 7, footerId, 0)) {

            ActionLogger.info(buildUserLabel(user)
                + StringTable.get(458789) + footerId
                + StringTable.get(458824));
            return forwardTertiary(mapping, request, response, myForm);
        }

        // Save for log
        String footerName = LookupCache.lookup(7, footerId);

        // Deletes footer.
        SurveyResourceService.getInstance().removeItemOfType(user, footerId, 2);
        removeMenuHistory(request, 7, footerId);
        ActionLogger.info(buildUserLabel(user)
            + StringTable.get(458849) + footerName
            + StringTable.get(387533) + footerId + StringTable.get(387539));

        // Returns to footer admin.
        return viewFooterResources(mapping, form, request, response);
    }
    
    
    // Utilities
    /////////////////////////////////////////////////////////////////////////
    
    private ActionMessages validateForm(HeaderFooterForm myForm) {
        
        // Collects every failure instead of stopping at the first one. The name gets at most one
        // message, because the HTML check runs only for a non-empty name, and the text is checked
        // separately. For example, an empty name with empty text yields two messages, while an
        // HTML-flagged name with non-empty text yields one.
        ActionMessages errors = new ActionMessages();
        
        // Name validation.
        String name = myForm.getName();
        String text = myForm.getText();
        if(Utilities.isNullOrEmpty(name)) {
            addReversedMessage(errors,
                StringTable.get(458669), StringTable.get(458701));
        }
        else if(Util.containsHtmlCharacters(name)) {
            addReversedMessage(errors,
                StringTable.get(458706), StringTable.get(458701));
        }
        
        // Text validation.
        if(Utilities.isNullOrEmpty(text)) {
            addReversedMessage(errors,
                StringTable.get(458752), StringTable.get(458784));
        }
        
        return errors;
    }
    
    private boolean isSimpleLayoutRequested(HttpServletRequest request) {

        // Reads the layout flag from the request parameter, not from the form. Only an exact,
        // case-sensitive match with the expected string counts, so a missing, empty or different
        // value selects the full layout.
        String isSimple = request.getParameter(StringTable.get(386316));
        if((!Utilities.isNullOrEmpty(isSimple))
            && (isSimple.equals(StringTable.get(71044)))) {

            return true;
        }
        return false;
    }
    
    private long getResourceId(HeaderFooterForm form, HttpServletRequest request) {
        
        // Example: a form id of 42 is returned without reading the request. A form id of 0 falls
        // back to the request parameter, with -1 as the default passed to Util.retrieveLongValue.
        long id = form.getHeaderFooterId();
        if(id == 0) {
            // If not specified through form, let's get it from URI parameters.
            return Util.retrieveLongValue(request, StringTable.get(405259), -1L);
        }
        return id;
    }
    
    private boolean isHeaderAction(String action) {
        // Null or empty is never a header action; otherwise two exact action names count, one of
        // which is the action value addRecentHeader puts into its recent-menu links.
        if(Utilities.isNullOrEmpty(action)) {
            return false;
        }
        else if(action.equals(StringTable.get(458655))
            || (action.equals(StringTable.get(458626)))) {
            
            return true;
        }
        return false;
    }
    
    private boolean isFooterAction(String action) {
        // Same test as isHeaderAction with the two footer action names; one is the action value
        // used in addRecentFooter links.
        if(Utilities.isNullOrEmpty(action)) {
            return false;
        }
        else if(action.equals(StringTable.get(458641))
            || (action.equals(StringTable.get(458611)))) {
            
            return true;
        }
        return false;
    }
    
    private void addRecentHeader(ActionMapping mapping, HeaderFooterForm myForm,
        HttpServletRequest request) {
        
        // Builds a menu-history entry that links back with the edit action and this id, is
        // labelled with the form's current name, and is tagged with type code 6 and the id, the
        // same pair deleteHeader passes to removeMenuHistory.
        long id = myForm.getHeaderFooterId();
        String name = myForm.getName();
        String[][] params = {
            { StringTable.get(256486), StringTable.get(458626) },
            { StringTable.get(405259), "" + id }
        };
        
        MenuListItem recent = Util.createRecentItem(mapping, request,
            StringTable.get(395448), name, StringTable.get(405228), params);
        recent.setResourceType(6);
        recent.setResourceId(id);
        addMenuHistory(request, recent);
    }
    
    private void addRecentFooter(ActionMapping mapping, HeaderFooterForm myForm,
        HttpServletRequest request) {
        
        // Footer counterpart of addRecentHeader; the entry is tagged with type code 7.
        long id = myForm.getHeaderFooterId();
        String name = myForm.getName();
        String[][] params = {
            { StringTable.get(256486), StringTable.get(458611) },
            { StringTable.get(405259), "" + id }
        };
        
        MenuListItem recent = Util.createRecentItem(mapping, request,
            StringTable.get(395448), name, StringTable.get(405228), params);
        recent.setResourceType(7);
        recent.setResourceId(id);
        addMenuHistory(request, recent);
    }
  
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
        HttpServletRequest request, HttpServletResponse response, int actionType)
        throws Exception {
            
        HeaderFooterForm myForm = (HeaderFooterForm) form;
        // The flag is recomputed from the request on every call, overwriting whatever the form
        // held, and it is what the early return below tests.
        myForm.setIsSimpleLayout(isSimpleLayoutRequested(request));
        
        // No need to proceed further if simple layout.
        if(myForm.getIsSimpleLayout()) {
            return;
        }
        
        // Add screens pass this 0 as the breadcrumb id; edit screens pass the form's id instead.
        long startupId = 0;
        
        // Loads the page actions.
        loadPageActions(mapping, form, request,
            StringTable.get(458398), (String[][]) null);
            
        // Adds the screen specific actions, breadcrumbs and page header.
        switch(actionType) {
        // Header screens pass 2 as the last breadcrumb argument and footer screens pass 3, all
        // with 6 before it.
        case ADD_HEADER_TYPE:
            loadPageActionsForAll(mapping, form, request,
                StringTable.get(458408), (String[][]) null);
            loadBreadcrumbsWithIndex(mapping, form, request, startupId,
                6, 2);
            setPageHeader(form, StringTable.get(458426),
                StringTable.get(458461), null);
            break;
        
        // Besides the page actions, breadcrumbs and header, edit screens also re-add the item to
        // menu history.
        case EDIT_HEADER_TYPE:
            loadPageActionsForAll(mapping, form, request,
                StringTable.get(458484), (String[][]) null);
            loadBreadcrumbsWithIndex(mapping, form, request, myForm.getHeaderFooterId(),
                6, 2);
            // Skipped when the form has no name, so an edit page whose form name is empty adds no
            // history entry.
            if(!Utilities.isNullOrEmpty(myForm.getName())) {
                addRecentHeader(mapping, myForm, request);
            }
            setPageHeader(form, StringTable.get(458426),
                StringTable.get(458503), myForm.getName());
            break;
            
        case ADD_FOOTER_TYPE:
            loadPageActionsForAll(mapping, form, request,
                StringTable.get(458527), (String[][]) null);
            loadBreadcrumbsWithIndex(mapping, form, request, startupId,
                6, 3);
            setPageHeader(form, StringTable.get(458426),
                StringTable.get(458545), null);
            break;
            
        // Same as the header edit case, with the footer keys, breadcrumb index 3 and
        // addRecentFooter.
        case EDIT_FOOTER_TYPE:
            loadPageActionsForAll(mapping, form, request,
                StringTable.get(458568), (String[][]) null);
            loadBreadcrumbsWithIndex(mapping, form, request, myForm.getHeaderFooterId(),
                6, 3);
            if(!Utilities.isNullOrEmpty(myForm.getName())) {
                addRecentFooter(mapping, myForm, request);
            }
            setPageHeader(form, StringTable.get(458426),
                StringTable.get(458587), myForm.getName());
            break;
        }
    }
}
