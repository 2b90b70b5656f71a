/*
 * Serves the advanced-setup screen for one validator plugin on one survey question. execute runs
 * the survey modify check and a plugin feature check, either of which can end the request; it then
 * locks the survey, updates its branching state, turns on the simple layout and passes control to
 * the superclass. viewSetup finds the question's validator for the chosen plugin class, or builds
 * one that is not attached, then puts the plugin's advanced HTML and name on the form. saveSetup
 * does the same lookup, attaches a new validator if needed, merges the plugin's prefixed request
 * parameters into its attributes and renders the HTML again.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.survey.SurveyModifyAction;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PluginValidatorAction extends SurveyModifyAction {

	/**
	 * Forward name shared by viewSetup and saveSetup, so both end on the same screen.
	 */
	private static final String PLUGIN_VALIDATOR_SCREEN = "pluginValidator";

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		PluginValidatorForm form = (PluginValidatorForm)actionForm;
				
		ActionForward fwd = checkModifySurveyByContentType(mapping, form, request, response, form.getSurveyId(), false);
		if (fwd != null) return fwd; // error or forward happened
		// Runs after the modify check and before acquireLock. A user who fails it reaches the
		// no-access page without the survey being locked or its branching state changed.
		if (!AccessControl.hasPluginFeatureAccess(user, 34)){
			if (log.isInfoEnabled()) log.info(getLogStartText(user) + "does not have feature access to edit question screens");
			return prepareNoAccessPage(mapping, request, response, form);
		}

		// acquire lock and update branching state
		SurveyProxy survey = SurveyManager2.getSurvey(user, form.getSurveyId());
		// The lock is taken on each execute call that passes both checks, before the branching
		// update and before the superclass runs.
		survey.acquireLock();
		ActionUtil.updateBranchingState(user, survey);
		
		// use wizard layout
		form.setIsSimpleLayout(true);
	    // Reached only after both checks, the lock, the branching update and the layout flag; the
	    // form passed on is the same object the flag was set on.
	    return super.execute(mapping, actionForm, request, response);
	}

	public ActionForward viewSetup(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		
		User2 user = ActionUtil.getUser(request);
		PluginValidatorForm form = (PluginValidatorForm)actionForm;
		long surveyId = form.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		String className = form.getPluginClassName();
		// The plugin is fetched by the class name taken from the form and cast to
		// IPluginValidator. A plugin of another type fails here with a ClassCastException, before
		// any form field changes.
		IPluginValidator validatorPlugin = (IPluginValidator) PluginManager.getPlugin(className);
		
		int questionNo = form.getQuestionNo();
		// Reuses the question's existing validator for this class when there is one. Otherwise it
		// builds one from the form's target type, validator type, class name, survey id and
		// question number, but unlike saveSetup does not add it to the question.
		ValidatorPlugin vp = ActionUtil.findValidatorPlugin(survey.getQuestionAt(questionNo), className);
		if (vp == null){
			vp = new ValidatorPlugin(form.getTargetType(), form.getValidatorType(), className, surveyId, questionNo);
		}
		
		// get advanced html of selected plugin
		HashMap attributes = vp.getAttributes();
		// A missing attribute map becomes an empty one, so a validator that was never configured
		// can still render its advanced HTML.
		if (attributes == null) attributes = new HashMap();
		form.setHtml(validatorPlugin.getAdvancedHTML(attributes));
		// Set before populateSuperForm, which copies this name into the screen title.
		form.setPluginName(Utilities.getPluginProperty(className, "name"));
		
		if (log.isInfoEnabled()) log.info(getLogStartText(user) + "is viewing advanced setup for plugin validator '" + 
				className + "' for question " + questionNo + " in survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");
		
		// -1 is passed as the current page; the override below ignores that argument.
		populateSuperForm(mapping, form, request, response, -1);
		return prepareForward(mapping, request, PLUGIN_VALIDATOR_SCREEN);
	}	
	
	
	public ActionForward saveSetup(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		
		User2 user = ActionUtil.getUser(request);
		PluginValidatorForm form = (PluginValidatorForm)actionForm;
		long surveyId = form.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		int questionNo = form.getQuestionNo();
		Question q = survey.getQuestionAt(questionNo);
		String className = form.getPluginClassName();
		ValidatorPlugin vp = ActionUtil.findValidatorPlugin(q, className);
				
		if (vp == null){
			vp = new ValidatorPlugin(form.getTargetType(), form.getValidatorType(), className, surveyId, questionNo);
			// Unlike in viewSetup, the new validator is attached to the question, so the
			// attributes stored below end up on it.
			q.addValidator(vp);
		}

		// get parameters of advanced setup html 
		HashMap attributes = vp.getAttributes();
		if (attributes == null) attributes = new HashMap();
		
		// Scans every request parameter name and copies only those starting with the plugin's
		// field prefix, keyed by the full name. If the prefix were xy_, a parameter xy_max=10 is
		// stored as xy_max → "10" and surveyId is skipped. Matching keys are overwritten; keys
		// missing from this request keep their old values. getParameter returns only the first
		// value of a multi-valued field.
		Enumeration errorFields = request.getParameterNames();
		String prefix = Utilities.getPluginFieldPrefix(className) ;  // field name prefix

		while (errorFields.hasMoreElements()) {
			String fieldName = (String)errorFields.nextElement();
			if (fieldName.startsWith(prefix))
				attributes.put(fieldName, request.getParameter(fieldName));
		}
		// The merged map goes back onto the validator before the HTML below is rendered from that
		// same map.
		vp.setAttributes(attributes);
		
		// load advanced html
		IPluginValidator validatorPlugin = (IPluginValidator) PluginManager.getPlugin(className);
		form.setHtml(validatorPlugin.getAdvancedHTML(attributes));
		// Only saveSetup sets this flag; viewSetup leaves it at whatever value the form holds.
		form.setRefreshAndClose(true);
		
		if (log.isInfoEnabled()) log.info(getLogStartText(user) + "has updated advanced setup for plugin validator '" + 
				className + "' for question " + questionNo + " in survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");
		
		// saveSetup never calls setPluginName, so the title here is whatever name the form already
		// carries, which is null on a fresh form.
		populateSuperForm(mapping, form, request, response, -1);
		return prepareForward(mapping, request, PLUGIN_VALIDATOR_SCREEN);
	}

	@Override
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
			HttpServletResponse response, int currentPage) {
		
		// Only the screen title is set; mapping, request, response and currentPage go unused, and
		// the cast fails for any form of another type.
		PluginValidatorForm validatorForm = (PluginValidatorForm)form;
		
		// title of screen
		validatorForm.setResourceName(validatorForm.getPluginName());
		
	}
}
