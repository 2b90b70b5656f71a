/*
 * Struts action for one validator plugin's setup screen on one survey question. execute runs in a
 * set order before handing off to the superclass's execute: the survey content-type check, then
 * the feature access check, then loading and starting the survey, then switching the form to
 * simple layout. viewSetup and saveSetup both find the question's ValidatorPlugin by class name,
 * or build one from the form's target and validator types. Each then asks the registered
 * IPluginValidator to render setup HTML from the plugin's property map. saveSetup also attaches a
 * new plugin to the question and copies prefixed request parameters into the map before rendering.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.survey.SurveyModifyAction;
import strings.StringTable;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Allows editing of a validation plugin's setup.
 */
public class PluginValidatorAction extends SurveyModifyAction {

    private static final String PLUGIN_VALIDATOR_SCREEN = "pluginValidator"; 
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        User currentUser = AdminViewUtils.getCurrentUser(request);
        PluginValidatorForm pluginValidatorForm = (PluginValidatorForm)form;
        
        // The final argument is false; a non-null forward ends the request here, before the access
        // check or any survey loading.
        ActionForward forward = checkModifySurveyByContentType(mapping, pluginValidatorForm, request, response, pluginValidatorForm.getSurveyId(), false);
        if (forward != null)
            return forward;
        
        // A user without feature 34 is logged and sent to the tertiary forward, so neither
        // viewSetup nor saveSetup runs.
        if (! AccessControl.hasFeatureAccess(currentUser, 34)) {
            if (AppLog.isInfoEnabled()) {
                AppLog.info(buildUserLabel(currentUser) + StringTable.get(411295));
            }
            return forwardTertiary(mapping, request, response, pluginValidatorForm);
        }
        
        // The survey is started and checked for branching before dispatch; the value returned by
        // hasBranching is not kept.
        Survey survey = SurveyManager.getSurvey(currentUser, pluginValidatorForm.getSurveyId());
        survey.start();
        AdminViewUtils.hasBranching(currentUser, survey);

        // Switch to simple layout.
        pluginValidatorForm.setIsSimpleLayout(true);

        // Control passes to the superclass only after every check above has passed.
        return super.execute(mapping, form, request, response);
    }
    
    /**
     * Shows the setup HTML without changing the survey: a plugin missing from the question is
     * built only as a temporary object and is never added, so its properties start empty.
     */
    public ActionForward viewSetup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        User currentUser = AdminViewUtils.getCurrentUser(request);

        PluginValidatorForm pluginValidatorForm = (PluginValidatorForm)form;
        long surveyId = pluginValidatorForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(currentUser, surveyId);
        
        String pluginClassName = pluginValidatorForm.getPluginClassName();        
        // The class name must name a registered plugin that implements IPluginValidator, since the
        // result is cast and then used without a null check.
        IPluginValidator pluginValidator = (IPluginValidator)PluginRegistry.findPlugin(pluginClassName);
        
        int questionNo = pluginValidatorForm.getQuestionNo();
        // Null here means the question has no validator plugin of this class yet.
        ValidatorPlugin plugin = AdminViewUtils.findValidatorPlugin(survey.getQuestion(questionNo), pluginClassName);   
        if (plugin == null) {
            plugin = new ValidatorPlugin(pluginValidatorForm.getTargetType(), pluginValidatorForm.getValidatorType(), pluginClassName, surveyId, questionNo);
        }

        // Ask the plugin for the fragment of HTML to render giving a GUI for it's setup.
        HashMap properties = plugin.getProperties();
        // A plugin with no stored properties gets an empty map, so getAdvancedHTML is never passed
        // null on this path.
        if (properties == null) {
            properties = new HashMap();
        }
        pluginValidatorForm.setHtml(pluginValidator.getAdvancedHTML(properties));    
        // This display name is what populateSuperForm later copies into the form's resource name.
        pluginValidatorForm.setPluginName(Utilities.getPluginName(pluginClassName, StringTable.get(404268)));

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(currentUser) + StringTable.get(416815) + pluginClassName + StringTable.get(96856) + questionNo + StringTable.get(411199) + survey.getSessionOwner() + StringTable.get(402707) + surveyId + StringTable.get(387539));
        }

        // The -1 ordinal is not used by this class's populateSuperForm.
        populateSuperForm(mapping, pluginValidatorForm, request, response, -1);
        
        // viewSetup and saveSetup forward to the same string-table screen key.
        return forwardTo(mapping, request, StringTable.get(416799));
    }

    /**
     * Saves a plugin's settings from the submitted page. Unlike viewSetup, a plugin missing from
     * the question is created and added to it here, so saving is what attaches a new validator to
     * the question.
     */
    public ActionForward saveSetup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        User currentUser = AdminViewUtils.getCurrentUser(request);

        PluginValidatorForm pluginValidatorForm = (PluginValidatorForm)form;
        long surveyId = pluginValidatorForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(currentUser, surveyId);
        
        // Find the question.
        int questionNo = pluginValidatorForm.getQuestionNo();  
        Question question = survey.getQuestion(questionNo);

        String pluginClassName = pluginValidatorForm.getPluginClassName();
        ValidatorPlugin plugin = AdminViewUtils.findValidatorPlugin(question, pluginClassName);   
        if (plugin == null) {
            plugin = new ValidatorPlugin(pluginValidatorForm.getTargetType(), pluginValidatorForm.getValidatorType(), pluginClassName, surveyId, questionNo);
            question.addValidatorPlugin(plugin);
        }

        // Collect the properties for the plugin.
        HashMap properties = plugin.getProperties();
        if (properties == null) {
            properties = new HashMap();
        }
        // Only parameters whose names start with the plugin's prefix are stored; others such as
        // the survey id are skipped. Keys already in the map but absent from the request keep
        // their old values, and getParameter stores only the first value of a repeated parameter.
        Enumeration enumeration = request.getParameterNames();
        String targetPrefix = Utilities.getParameterPrefix(pluginClassName); 
        while (enumeration.hasMoreElements()) {
            String name = (String)enumeration.nextElement();
            if (name.startsWith(targetPrefix)) {
                properties.put(name, request.getParameter(name));
            }
        }
        // Setting the map back matters when a new map was created above, because that map is not
        // yet held by the plugin.
        plugin.setProperties(properties);        
        
        IPluginValidator pluginValidator = (IPluginValidator)PluginRegistry.findPlugin(pluginClassName);
        // The HTML is rebuilt from the just-saved map, so the returned page shows the stored
        // values.
        pluginValidatorForm.setHtml(pluginValidator.getAdvancedHTML(properties));

        // Flag the screen to refresh and close.
        pluginValidatorForm.setRefreshAndClose(true);

        if (AppLog.isInfoEnabled()) {
            AppLog.info(buildUserLabel(currentUser) + StringTable.get(416749) + pluginClassName + StringTable.get(96856) + questionNo + StringTable.get(411199) + survey.getSessionOwner() + StringTable.get(402707) + surveyId + StringTable.get(387539));
        }

        populateSuperForm(mapping, pluginValidatorForm, request, response, -1);

        return forwardTo(mapping, request, StringTable.get(416799));
    }    
    
    /**
     * Sets the form's resource name from the plugin name.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm adminActionForm, HttpServletRequest request, HttpServletResponse response, int errorScreenViewOrdinal) throws Exception {
        PluginValidatorForm pluginValidatorForm = (PluginValidatorForm)adminActionForm;
        // Only pluginName is used; the mapping, request, response and error ordinal are ignored.
        pluginValidatorForm.setResourceName(pluginValidatorForm.getPluginName());
    }            
}
