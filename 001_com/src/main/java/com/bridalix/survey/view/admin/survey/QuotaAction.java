package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.PermissionChecker;
import com.bridalix.survey.business.ResourceNames;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.plugin.interfaces.menu.IPageActionSurvey;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminRequestHelper;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Action class for viewing a survey's quotas.
 */
public class QuotaAction extends SurveyModifyAction
{

    //==========================================================================
    // Static Variables

    protected static Logger log = Logger.getLogger(LookupStrings.MessageTable.get(508976));

    //==========================================================================
    // Constants

    private static final String QUOTAS_VIEW = "quotas";
    /**
     * Resource name constant; it is not referenced in the code shown here.
     */
    private static final String RESOURCE_NAME = "surveyAdmin";
    /**
     * Passed to populateSuperForm as its menuItemLimit argument.
     */
    private static final int DEFAULT_INDEX = 0;
    
	/* (non-Javadoc)
	 * @see org.apache.struts.actions.DispatchAction#unspecified(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected ActionForward unspecified(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception
    {

        // Requests without a dispatch parameter fall through to the quota view, so the default and
        // explicit calls behave the same.
        return viewQuotas(mapping,form,request, response);
    }

    //==========================================================================
    // Business Methods

    /**
     * Display quotas page. 
	 * @throws Exception 
     */
    public ActionForward viewQuotas(ActionMapping mapping,
            ActionForm         form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception
    {
        // Objects
        User user = AdminRequestHelper.getUser(request);
        // Assumes the mapping is configured with a QuotaForm; any other form type throws
        // ClassCastException here.
        QuotaForm quotaForm = (QuotaForm)form;

        // A survey id the request did not bind stays at the long default of 0, and the access
        // checks below then decide.
        long surveyId = quotaForm.getSurveyId();
        
        // Check access
        if (!PermissionChecker.hasPermission(user,70))
        {            
            // Not authorized
        	log.info(describeSurvey(user) +
                LookupStrings.MessageTable.get(509069));

            // The checks run in order: global permission, then feature flag, then group access on
            // this survey. The survey is loaded only after all three pass.
            return forwardTertiary(mapping,request,response,quotaForm);
        }
        // Check feature enabled
        if (!SystemGlobals.isEnabled(1)){
            // A disabled feature goes to the default forward rather than the denial forward used
            // by the two access checks.
            return forwardDefault(mapping,request,response, quotaForm);
        }
        // Check access
        if (!checkGroupAccess(user,surveyId,1))
        {
            // Not authorized to view survey
            String valueOne = ResourceNames.getName(3,surveyId);

            // The log line carries the survey's resource name and id so that refused views can be
            // traced.
            log.info(describeSurvey(user) +
                LookupStrings.MessageTable.get(506649) + valueOne +
                LookupStrings.MessageTable.get(481906) + surveyId + LookupStrings.MessageTable.get(491439));

            return forwardTertiary(mapping,request,response, quotaForm);
        }

        // Load domain objects
        Survey survey = SurveyService.getSurvey(user,surveyId);

        // Prepare form bean for viewing
        prepareForm(mapping,request,quotaForm,user,survey);

        // Add notice if survey is locked
        if (survey.isLocked())
        {
            // Create message list
            ActionMessages messages = new ActionMessages();

            // Add lock information
            addMessage(messages, LookupStrings.MessageTable.get(505146));

            // Save messages
            saveMessages(request,messages);
        }

        // Log
        log.info(describeSurvey(user) +
            LookupStrings.MessageTable.get(509108) + survey.getName() +
            LookupStrings.MessageTable.get(481906) + surveyId + LookupStrings.MessageTable.get(431167));

        // Populate page actions
        populateSuperForm(mapping,(AdminActionForm)form,request, response, DEFAULT_INDEX);

        // Forward to view
        return forwardTo(mapping,request,LookupStrings.MessageTable.get(509145));
    }

    //--------------------------------------------------------------------------
    // Private Business Methods

    /**
     * Prepares the action form for viewing.
     */
    private void prepareForm(ActionMapping mapping,HttpServletRequest request,
            QuotaForm form,
            User user,
            Survey survey)
            throws Exception
    {
        // The confirm-lock message is built only while the lock is unconfirmed. Otherwise it is
        // left unset on the form.
        if (!survey.isLockConfirmed())
        {
            // Look up lock messages
            String language = user.getLocale().getLanguage();
            String valueOne = Utilities.getMessage(LookupStrings.MessageTable.get(505025),language);
            String valueTwo = Utilities.getMessage(LookupStrings.MessageTable.get(505074),language);

            // Set confirm lock message
            form.setConfirmLockMessage(valueOne + LookupStrings.MessageTable.get(398556) + valueTwo);
        }

        // Access flags
        form.setModifyAccess(checkGroupAccess(user,form.getSurveyId(),2));
    }

    /**
     * Set survey header, crumbs, menu items and others from form.
     * @throws Exception 
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping,
    		 AdminActionForm      form,
    		 HttpServletRequest   request,
    		 HttpServletResponse  response,
    		 int menuItemLimit)
         throws Exception
    {

        // Objects
        QuotaForm quotaForm = (QuotaForm)form;

        // Object IDs
        long surveyId = quotaForm.getSurveyId();

        // Look up survey name
        String valueOne = SurveyService.getSurvey(SystemGlobals.getSystemUser(),surveyId).getName();

	   // Page action parameters
       String[][] actions =
           {{LookupStrings.MessageTable.get(484862),surveyId+""}};

       // Set up context guide
       setContextGuideForId(mapping,form,request,surveyId);

       // Set crumbs
       int contextOffset = 2;
       // The offset and selected index are passed unchanged to the crumb builder.
       int selectedIndex = 16;
       setCrumbsForClassPair(mapping, form, request,
    		 surveyId, contextOffset, selectedIndex);

        // Set header. Page subject comes from the survey name.
        setPageHeader(form,LookupStrings.MessageTable.get(509030),LookupStrings.MessageTable.get(485964),valueOne);

    	// inline forward path
		String name = LookupStrings.MessageTable.get(509057);

		// Set page actions
		setPageActions(mapping,form,request,name,actions);
		
		// Add plugin menu functions
		this.addPluginFunctions(request,response,quotaForm,IPageActionSurvey.class.getName());

        // Enable unsaved changes warning
        form.setConfirmExit(true);

        // The second pair carries the survey id as a string, matching the page action parameters
        // above.
        String[][] recentParams =
            {{LookupStrings.MessageTable.get(167193), LookupStrings.MessageTable.get(484944) },
            {LookupStrings.MessageTable.get(484862), surveyId + "" } };

        MenuListItem menuItem = Util.createRecentItem(mapping, request,
            LookupStrings.MessageTable.get(505638), valueOne, LookupStrings.MessageTable.get(484929), recentParams);

        // Resource type 3 is the same type used for the name lookup in viewQuotas, so the recent
        // item refers to this survey.
        menuItem.setResourceType(3);
        menuItem.setResourceId(surveyId);

        // Add menu item
        addMenuItem(request,menuItem);
    }
}
