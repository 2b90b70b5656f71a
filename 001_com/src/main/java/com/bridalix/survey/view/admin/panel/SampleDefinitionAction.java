/*
 * Serves the admin pages that list, add, edit, copy, rename, recount and delete sample
 * definitions, which are Table2 records kept by QuestionManager and tied to a signup Panel.
 * execute checks the license level and feature access, then hands the request to the base
 * dispatcher, which calls one of the public handlers. The view handlers fill a
 * SampleDefinitionForm, call populateSuperForm with a mode code that picks the page actions and
 * header, and then forward to a page. The edit handler rebuilds the definition's columns from
 * request parameters, validates them (turning date text into milliseconds), applies the size and
 * type, and saves. fillFormFromDefinition and loadConditions turn a definition back into a flat
 * list of condition beans that the page renders.
 */
package com.bridalix.survey.view.admin.panel;

import app.notify.Choice;
import app.notify.Column2;
import app.notify.ItemCollection;
import app.notify.Label;
import app.notify.Panel;
import notify.QuestionManager;
import app.notify.Section;
import app.notify.SignupSurveyManager;
import app.notify.Table2;

import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.PlaceholderResolver;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class SampleDefinitionAction extends AdminDispatchAction
{
	private final static String addActionName = "addSampleDefinition";
	private final static String copyActionName = "copySampleDefinition";
	private final static String renameActionName = "renameSampleDefinition";
	
	private final static String listActionName = "sampleDefinitionList";
	private final static String addFormActionName = "sampleDefinitionAdd";
	private final static String editActionName = "sampleDefinitionEdit";
	private final static String copyFormActionName = "sampleDefinitionCopy";
	private final static String renameFormActionName = "sampleDefinitionRename";

	private final static String sampleDefinitionPath = "sampleDefinition";

	/**
	 * Compared against attribute.getPosition() in readSelectionFromRequest: only when they are
	 * equal is the selection's align value read from the request, otherwise align is forced to 0.
	 */
	private static final int NUMBER_TYPE = 1;

	private static final int ATTRIBUTE_TYPE = 2;

	private static final int CALENDAR_TYPE = 10;
	
	private final static int RANGE_TYPE = 2;

	public ActionForward execute(ActionMapping mapping,
								 ActionForm form,
								 HttpServletRequest request,
								 HttpServletResponse response) throws Exception
	{
		// The license check runs before the user is looked up. A low license level goes to the
		// alternate forward, and a user without feature 68 is logged and sent to the tertiary
		// forward. The base class dispatches to a handler only when both checks pass.
		if (!SystemGlobals.hasLicenseLevel(2))
			return forwardAlternate(mapping, request, response, (AdminActionForm) form);

		User user = AdminViewUtils.getCurrentUser(request);
		if (!AccessControl.hasFeatureAccess(user, 68))
		{
			AppLog.info(buildUserLabel(user) + StringTable.getString(484337));
			return forwardTertiary(mapping, request, response, (AdminActionForm) form);
		}

		return super.execute(mapping, form, request, response);
	}

	public ActionForward unspecified(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		// A request that names no dispatch method falls back to the list page.
		return viewSampleDefinitionList(mapping, form, request, response);
	}

	public ActionForward viewSampleDefinitionList(ActionMapping mapping,
												  ActionForm form,
												  HttpServletRequest request,
												  HttpServletResponse response) throws Exception
	{
		SampleDefinitionForm sampleDefinitionForm = (SampleDefinitionForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		ActionMessages errors = new ActionMessages();

		// First load the signup Panel and its name.
		Panel signupSurvey = SignupSurveyManager.getInstance().loadOrCreate(user);
		sampleDefinitionForm.setResourceName(signupSurvey.getName());
		sampleDefinitionForm.setPanelId(signupSurvey.getUpdatedAt());

		// Then load all other questions and save in form as table for viewing
		ItemCollection questions = QuestionManager.getInstance().listQuestions(user);
		// The table is built from every question the user can list, not only those of this panel.
		sampleDefinitionForm.setSampleDefinitionsTable(AdminTableBuilder.buildSurveyTable(user, questions));
		
		// Any entry whose setting is not enabled adds one keyed notice. These messages go into the
		// first message slot of forwardWithMessages, while validation errors elsewhere go into the
		// second.
		if (hasDisabledEntry(questions)) {
			addKeyedMessage(errors, StringTable.getString(482720),
							StringTable.getString(484247), (Object) "");
		}

		AppLog.info(buildUserLabel(user) + StringTable.getString(484292)
						+ sampleDefinitionForm.getPanelId());

		// Mode -1 selects the list page actions and a header that shows the panel's resource name.
		populateSuperForm(mapping, sampleDefinitionForm, request, response, -1);

		return forwardWithMessages(mapping, request, StringTable.getString(483196), errors, null);
	}

	public ActionForward viewAddSampleDefinition(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		SampleDefinitionForm sampleDefinitionForm = (SampleDefinitionForm) form;
		User user = AdminViewUtils.getCurrentUser(request);

		Panel signupSurvey = SignupSurveyManager.getInstance().loadOrCreate(user);
		sampleDefinitionForm.setPanelId(signupSurvey.getUpdatedAt());

		AppLog.info(getUserKey(request) + StringTable.getString(484176)
				+ sampleDefinitionForm.getPanelId());

		// Each entry form gets its own action marker on the form; the copy and rename views set
		// different values.
		sampleDefinitionForm.setAction(StringTable.getString(484227));

		populateSuperForm(mapping, sampleDefinitionForm, request, response, -2);

		return forwardTo(mapping, request, StringTable.getString(483831));
	}

	public ActionForward viewEditSampleDefinition(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		SampleDefinitionForm sampleDefinitionForm = (SampleDefinitionForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		long sampleDefinitionId = sampleDefinitionForm.getSampleDefinitionId();

		Table2 sampleDefinition = QuestionManager
				.getInstance().getQuestion(user, sampleDefinitionId);

		// Copies the name, size and type into the form and builds the condition beans. It also
		// overwrites the form's panel id with the definition's own panel id, so the edit page
		// posts that id back.
		fillFormFromDefinition(user, sampleDefinitionForm, sampleDefinition);
		
		// Entry in recent items list
		String[][] params = new String[2][];
	
		params[0] = new String[] { StringTable.getString(480859),
				StringTable.getString(484037) };
	
		params[1] = new String[] { StringTable.getString(484062),
				"" + sampleDefinitionId };
	
		MenuListItem item =
		    Util.createRecentItem(mapping,request,
				StringTable.getString(484080),
				sampleDefinition.getName(),					// resource name
				StringTable.getString(483581),
				params);										// parameters.
	
		// Resource type 15 together with the definition id is the key that deleteSampleDefinition
		// later passes to removeMenuHistory to drop this entry.
		item.setResourceType(15);
		item.setResourceId(sampleDefinitionId);
		addMenuHistory(request, item);
		
		// Asks the page to confirm before the user leaves with unsaved changes; the copy and
		// rename views set the same flag.
		sampleDefinitionForm.setConfirmExit(true);

		AppLog.info(buildUserLabel(user) + StringTable.getString(484127)
				+ sampleDefinition.getName() + StringTable.getString(360740)
				+ sampleDefinitionId + StringTable.getString(221283)
				+ sampleDefinitionForm.getPanelId()+ StringTable.getString(336143));

		populateSuperForm(mapping, sampleDefinitionForm, request, response, -3);

		return forwardTo(mapping, request, StringTable.getString(483774));
	}

	public ActionForward viewCopySampleDefinition(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		SampleDefinitionForm sampleDefinitionForm = (SampleDefinitionForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		long sampleDefinitionId = sampleDefinitionForm.getSampleDefinitionId();
		Table2 sampleDefinition = QuestionManager
				.getInstance().getQuestion(user, sampleDefinitionId);

		Panel signupSurvey = SignupSurveyManager.getInstance().loadOrCreate(user);
		sampleDefinitionForm.setPanelId(signupSurvey.getUpdatedAt());

		sampleDefinitionForm.setAction(StringTable.getString(483967));

		String language = AdminViewUtils.getUserLanguage(request);
		sampleDefinitionForm.setSampleDefinitionName(sampleDefinition.getName());
		// The proposed copy name is a localized prefix for the user's language, then a fixed
		// separator, then the original name. For an original named "Adults" the field is prefilled
		// as prefix + separator + "Adults", and the user can edit it before submitting.
		sampleDefinitionForm.setNewSampleDefinitionName(
				Utilities.withPrefix(StringTable.getString(463850),
						language) + StringTable.getString(1594)
						+ sampleDefinition.getName());

		AppLog.info(buildUserLabel(user) + StringTable.getString(483988)
				+ sampleDefinition.getName() + StringTable.getString(483961)
				+ sampleDefinitionId + StringTable.getString(221283)
				+ sampleDefinitionForm.getPanelId() + StringTable.getString(336143));
		
		sampleDefinitionForm.setConfirmExit(true);

		// Mode 1 gives the copy page its header, with the current definition name as the subject.
		populateSuperForm(mapping, sampleDefinitionForm, request, response, 1);

		return forwardTo(mapping, request, StringTable.getString(483718));
	}

	public ActionForward viewRenameSampleDefinition(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		SampleDefinitionForm sampleDefinitionForm = (SampleDefinitionForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		long sampleDefinitionId = sampleDefinitionForm.getSampleDefinitionId();
		Table2 sampleDefinition = QuestionManager
				.getInstance().getQuestion(user, sampleDefinitionId);

		Panel signupSurvey = SignupSurveyManager.getInstance().loadOrCreate(user);
		sampleDefinitionForm.setPanelId(signupSurvey.getUpdatedAt());

		sampleDefinitionForm.setAction(StringTable.getString(483887));
		sampleDefinitionForm.setSampleDefinitionName(sampleDefinition.getName());
		// Both names start as the current name, so the rename field opens showing what is stored
		// now.
		sampleDefinitionForm.setNewSampleDefinitionName(sampleDefinition.getName());

		AppLog.info(buildUserLabel(user) + StringTable.getString(483910)
				+ sampleDefinition.getName() + StringTable.getString(483961)
				+ sampleDefinitionId + StringTable.getString(221283)
				+ sampleDefinitionForm.getPanelId() + StringTable.getString(336143));
		
		sampleDefinitionForm.setConfirmExit(true);

		populateSuperForm(mapping, sampleDefinitionForm, request, response, 2);

		return forwardTo(mapping, request, StringTable.getString(483642));
	}
	
	/**
	 * Writes plain text straight to the response instead of forwarding a page. For each matching
	 * id it writes a fixed string followed by the id, so ids 4 and 9 give string + "4" + string +
	 * "9". Returning null tells Struts that the response is already complete.
	 */
	public ActionForward viewSample(ActionMapping mapping,
			  ActionForm form,
			  HttpServletRequest request,
			  HttpServletResponse response) throws Exception
	{
		SampleDefinitionForm sampleDefinitionForm = (SampleDefinitionForm) form;
		User user = AdminViewUtils.getCurrentUser(request);

		long sampleDefinitionId = sampleDefinitionForm.getSampleDefinitionId();
		
		LongList idList = QuestionManager.getInstance().getMatchingIds(user, sampleDefinitionId);
		
		PrintWriter writer = response.getWriter();
			
		for (int i = 0; i < idList.size(); i++)
		{
			long id = idList.get(i);
			
			writer.write(StringTable.getString(68806)+id);
		}
			
		// Flushed so the text is sent before Struts finishes the request, because no forward will
		// follow.
		writer.flush();
		
		return null;
	}
	

	public ActionForward addSampleDefinition(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{		
		SampleDefinitionForm sampleDefinitionForm = (SampleDefinitionForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		long panelId = sampleDefinitionForm.getPanelId();
		long sampleDefinitionId = sampleDefinitionForm.getSampleDefinitionId();
		String name = sampleDefinitionForm.getNewSampleDefinitionName();
		
		ActionMessages errors = new ActionMessages();
		// Only the name is checked when adding. On error the add page is shown again in mode -2,
		// with the errors in the second message slot.
		validateName(errors, name);
		
		if (hasAnyMessages(errors))
		{
			populateSuperForm(mapping, (AdminActionForm) form, request, response,
								-2);

			return forwardWithMessages(mapping, request, StringTable.getString(483831),
					null, errors);
		}
		else
		{
			// The new definition carries only its name; conditions, size and type are set later
			// through the edit page.
			Table2 definition = new Table2();
			definition.setName(name);
			
			QuestionManager.getInstance().saveQuestion(user, definition);
			
			AppLog.info(buildUserLabel(user) + StringTable.getString(483851)
					+ name + StringTable.getString(402707)
					+ sampleDefinitionId + StringTable.getString(336143));
	
			// Every handler that leads back to the list uses this shape: a fixed first pair and a
			// second pair with the panel id taken from the posted form.
			String[][] params = new String[][] {
					{ StringTable.getString(480859),
					  StringTable.getString(483556) },
					{ StringTable.getString(480900),
					  panelId + "" } };

			return createRedirect(mapping, request, StringTable.getString(483581), params);
		}
	}

	public ActionForward editSampleDefinition(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		SampleDefinitionForm sampleDefinitionForm = (SampleDefinitionForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		
		long panelId = sampleDefinitionForm.getPanelId();
		long sampleDefinitionId = sampleDefinitionForm.getSampleDefinitionId();
		String name = sampleDefinitionForm.getNewSampleDefinitionName();

		// The survey comes from the panelId posted by the edit page, which fillFormFromDefinition
		// took from the definition. The definition is loaded fresh so the submitted values replace
		// its stored columns.
		Panel signupSurvey = SignupSurveyManager.getInstance().getSurvey(panelId);
		Table2 sampleDefinition = QuestionManager.getInstance().getQuestion(user, sampleDefinitionId);

		// Must run before validation: validateConditions reads the columns this call builds, and
		// it rewrites date values in those columns into milliseconds.
		updateFromRequest(request, signupSurvey, sampleDefinition);

		ActionMessages errors = new ActionMessages();
		
		// Perform server side validation
		validateConditions(user, errors, sampleDefinitionForm, sampleDefinition, signupSurvey);
			
		if (hasAnyMessages(errors))
		{
			// fillFormFromDefinition would overwrite the user's size and type with the stored
			// values, so both are saved here and put back afterwards. The condition beans are
			// rebuilt from the definition, whose columns already hold the submitted values, so the
			// page shows what the user entered.
			String size = sampleDefinitionForm.getMaxSampleSize();
			int type = sampleDefinitionForm.getSampleType();
			fillFormFromDefinition(user, sampleDefinitionForm, sampleDefinition);
			sampleDefinitionForm.setMaxSampleSize(size);
			sampleDefinitionForm.setSampleType(type);		
			
			populateSuperForm(mapping, (AdminActionForm) form, request, response,
					-3);

			return forwardWithMessages(mapping, request, StringTable.getString(483774),
					null, errors);
		}

		// Runs only after validation has passed, because applyFormValues parses the size with
		// Integer.parseInt and depends on validateConditions having rejected text that is not a
		// number.
		applyFormValues(sampleDefinition, sampleDefinitionForm);

		QuestionManager.getInstance().updateQuestion(user, sampleDefinition);

		AppLog.info(buildUserLabel(user) + StringTable.getString(483795)
				+ name + StringTable.getString(402707)
				+ sampleDefinitionId + StringTable.getString(221283)
				+ sampleDefinitionForm.getPanelId()	+ StringTable.getString(336143));

		String[][] params = new String[][] {
				{ StringTable.getString(480859),
				  StringTable.getString(483556) },
				{ StringTable.getString(480900),
					  panelId + "" } };

		// Edit and rename finish with createSuccessRedirect and a built URL; add, copy, recount
		// and delete use createRedirect with the parameters.
		return createSuccessRedirect(mapping, request, Util.createUrl(mapping,
				StringTable.getString(483581), params));
	}
	

	public ActionForward copySampleDefinition(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		SampleDefinitionForm sampleDefinitionForm = (SampleDefinitionForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		
		long panelId = sampleDefinitionForm.getPanelId();
		long sampleDefinitionId = sampleDefinitionForm.getSampleDefinitionId();
		String name = sampleDefinitionForm.getSampleDefinitionName();
		String newName = sampleDefinitionForm.getNewSampleDefinitionName();
		
		ActionMessages errors = new ActionMessages();
		validateName(errors, newName);
		
		if (hasAnyMessages(errors))
		{
			populateSuperForm(mapping, (AdminActionForm) form, request, response,
								1);

			return forwardWithMessages(mapping, request, StringTable.getString(483718),
					null, errors);
		}
		else
		{
			// Perform the copy
			QuestionManager.getInstance().copyQuestion(user, sampleDefinitionId, newName);
		
			AppLog.info(buildUserLabel(user) + StringTable.getString(483739)
					+ name + StringTable.getString(402707)
					+ sampleDefinitionId + StringTable.getString(221283)
					+ sampleDefinitionForm.getPanelId() + StringTable.getString(336143));

			String[][] params = new String[][] {
					{ StringTable.getString(480859),
					  StringTable.getString(483556) },
					{ StringTable.getString(480900),
					  panelId + "" } };

			return createRedirect(mapping, request, StringTable.getString(483581), params);
		}
	}

	public ActionForward renameSampleDefinition(ActionMapping mapping,
												ActionForm form,
												HttpServletRequest request,
												HttpServletResponse response) throws Exception
	{
		SampleDefinitionForm sampleDefinitionForm = (SampleDefinitionForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		
		long panelId = sampleDefinitionForm.getPanelId();
		long sampleDefinitionId = sampleDefinitionForm.getSampleDefinitionId();
		String name = sampleDefinitionForm.getSampleDefinitionName();
		String newName = sampleDefinitionForm.getNewSampleDefinitionName();
		
		ActionMessages errors = new ActionMessages();
		validateName(errors, newName);
		
		if (hasAnyMessages(errors))
		{
			populateSuperForm(mapping, (AdminActionForm) form, request, response,
					2);

			return forwardWithMessages(mapping, request, StringTable.getString(483642),
					null, errors);
		}
		else
		{
			// Reloaded so that only the name changes; every other stored field goes back through
			// updateQuestion as loaded.
			Table2 sampleDefinition = QuestionManager.getInstance().getQuestion(user, sampleDefinitionId);
			
			// Update the name and save it in backend
			sampleDefinition.setName(newName);
			QuestionManager.getInstance().updateQuestion(user, sampleDefinition);
			
			AppLog.info(buildUserLabel(user) + StringTable.getString(483665)
					+ name + StringTable.getString(402707)
					+ sampleDefinitionId + StringTable.getString(483701)
					+ newName +  StringTable.getString(483708)
					+ sampleDefinitionForm.getPanelId());
	
			String[][] params = new String[][] {
					{ StringTable.getString(480859),
					  StringTable.getString(483556) },
					{ StringTable.getString(480900),
						  panelId + "" } };
	
			return createSuccessRedirect(mapping, request, Util.createUrl(mapping,
					StringTable.getString(483581), params));
		}
	}
	
	public ActionForward recalculateSampleDefinition(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{		
		SampleDefinitionForm sampleDefinitionForm = (SampleDefinitionForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		long panelId = sampleDefinitionForm.getPanelId();
		long sampleDefinitionId = sampleDefinitionForm.getSampleDefinitionId();
		Table2 sampleDefinition = QuestionManager.getInstance().getQuestion(user, sampleDefinitionId);
		// The name is read before the recount so it can be logged.
		String name = sampleDefinition.getName();
		
		QuestionManager.getInstance().recountAnswers(user, sampleDefinitionId);
			
		AppLog.info(buildUserLabel(user) + StringTable.getString(483601)
				+ name + StringTable.getString(402707)
				+ sampleDefinitionId + StringTable.getString(221283)	+ sampleDefinitionForm.getPanelId()	+ StringTable.getString(336143));

		String[][] params = new String[][] {
				{ StringTable.getString(480859),
				  StringTable.getString(483556) },
				{ StringTable.getString(480900),
				  panelId + "" } };

		return createRedirect(mapping, request, StringTable.getString(483581), params);
	}

	
	public ActionForward deleteSampleDefinition(ActionMapping mapping,
												ActionForm form,
												HttpServletRequest request,
												HttpServletResponse response) throws Exception
	{
		SampleDefinitionForm sampleDefinitionForm = (SampleDefinitionForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		long panelId = sampleDefinitionForm.getPanelId();
		long sampleDefinitionId = sampleDefinitionForm.getSampleDefinitionId();
		Table2 sampleDefinition = QuestionManager
				.getInstance().getQuestion(user, sampleDefinitionId);
		
		// Read before deleteQuestion because the definition can no longer be loaded after that
		// call.
		String name = sampleDefinition.getName();
		QuestionManager.getInstance().deleteQuestion(user, sampleDefinitionId);
	
		// Removes the recent-items entry using the same type 15 and id key that
		// viewEditSampleDefinition used when adding it.
		removeMenuHistory(request, 15,
						  sampleDefinitionId);

		AppLog.info(buildUserLabel(user) + StringTable.getString(483520)
				+ name + StringTable.getString(402707)
				+ sampleDefinitionId + StringTable.getString(221283)
				+ sampleDefinitionForm.getPanelId()	+ StringTable.getString(336143));

		String[][] params = new String[][] {
				{ StringTable.getString(480859),
				  StringTable.getString(483556) },
				{ StringTable.getString(480900),
				  panelId + "" } };

		return createRedirect(mapping, request, StringTable.getString(483581), params);
	}

	protected void populateSuperForm(ActionMapping mapping,
									 AdminActionForm actionForm,
									 HttpServletRequest request,
									 HttpServletResponse response,
									 int mode) throws Exception
	{
		SampleDefinitionForm sampleDefinitionForm = (SampleDefinitionForm) actionForm;
		long panelId = sampleDefinitionForm.getPanelId();
		
		// The context guide and breadcrumbs are loaded for every mode; breadcrumbs use the form's
		// panel id.
		loadContextGuide(mapping, actionForm, request, StringTable.getString(483190), (String[][]) null, true);

		loadBreadcrumbs(mapping, actionForm, request, panelId, 10);

		// Create action link parameters
		String[][] params = new String[][] {
				{ StringTable.getString(480900),
				  panelId + "" }
				};

		// Mode codes used by the handlers: -1 list, -2 add, -3 edit, 1 copy, 2 rename. Every mode
		// except -1 loads the same set of page actions. A code not listed here sets no page
		// actions or header.
		switch (mode)
		{
			case -1:
				loadPageActions(mapping, actionForm, request, StringTable.getString(483196), params);
				setPageHeader(actionForm, StringTable.getString(483217), StringTable.getString(483249),
						sampleDefinitionForm.getResourceName());
				break;

			case -2:
				loadPageActions(mapping, actionForm, request, StringTable.getString(483282), params);
				setPageHeader(actionForm, StringTable.getString(483299), StringTable.getString(483335), "");
				break;

			case -3:
				loadPageActions(mapping, actionForm, request, StringTable.getString(483282), params);
				setPageHeader(actionForm, StringTable.getString(483373), StringTable.getString(483410),
						sampleDefinitionForm.getSampleDefinitionName());
				break;

			case 1:
				loadPageActions(mapping, actionForm, request, StringTable.getString(483282), params);
				setPageHeader(actionForm, StringTable.getString(483217), StringTable.getString(483446),
						sampleDefinitionForm.getSampleDefinitionName());
				break;

			case 2:
				loadPageActions(mapping, actionForm, request, StringTable.getString(483282), params);
				setPageHeader(actionForm, StringTable.getString(483373), StringTable.getString(483482),
						sampleDefinitionForm.getSampleDefinitionName());
				break;
		}
	}


	private void fillFormFromDefinition(User user,
			SampleDefinitionForm sampleDefinitionForm, Table2 sampleDefinition)
			throws errors.SurveyException, SurveyException
	{
		sampleDefinitionForm.setSampleDefinitionName(sampleDefinition.getName());
		// The maximum sample size is held in the definition's kind and the sample type in its
		// mode. applyFormValues writes them back the other way.
		sampleDefinitionForm.setMaxSampleSize("" + sampleDefinition.getKind());
		sampleDefinitionForm.setSampleType(sampleDefinition.getMode());
		sampleDefinitionForm.setPanelId(sampleDefinition.getPanelId());
		// The global enabled flag decides whether the form offers sample types other than random.
		sampleDefinitionForm.setEnableOtherSampleTypesThanRandom(QuestionManager.getInstance().isEnabled());

		loadConditions(user, sampleDefinitionForm, sampleDefinition);

		// Counts attribute conditions across all sections, not header or end beans. For example,
		// 11 attributes turn collapse mode on and 10 leave it off.
		if (sampleDefinitionForm.getConditionCount() > 10)
			sampleDefinitionForm.setIsCollapseMode(true);
	}


	private void applyFormValues(Table2 sampleDefinition, SampleDefinitionForm sampleDefinitionForm)
	{
		// The size and type are derived together. "250" sets kind 250 and copies the form's type.
		// An empty field sets kind 0, and a kind of 0 or less forces mode 1, whatever type was
		// submitted.
		String maxSampleSize = sampleDefinitionForm.getMaxSampleSize();

		if (Utilities.isNullOrEmpty(maxSampleSize))
			sampleDefinition.setKind(0);
		else
			sampleDefinition.setKind(Integer.parseInt(maxSampleSize));

		if (sampleDefinition.getKind() > 0)
			sampleDefinition.setMode(sampleDefinitionForm.getSampleType());
		else
			sampleDefinition.setMode(1);
	}

	/**
	 * Builds the flat bean list that the page walks. Each section contributes a category bean, one
	 * bean per choice, and an end marker. For example, sections with 2 and 3 choices produce 4 + 5
	 * = 9 beans and a condition count of 5.
	 */
	private void loadConditions(User user,
			SampleDefinitionForm sampleDefinitionForm,
			Table2 sampleDefinition) throws errors.SurveyException,
			SurveyException
	{
		ArrayList sampleConditions = new ArrayList();

		// Load the Panel to know what type of column is set for current ques
		Panel signupSurvey = SignupSurveyManager
				.getInstance().getSurvey(sampleDefinitionForm.getPanelId());

		int questionCount = signupSurvey.sectionCount();
		sampleDefinitionForm.setCategoryCount(questionCount);

		int conditionCount = 0;

		for (int questionIndex = 0; questionIndex < questionCount; questionIndex++)
		{
			// Start of title for selectons
			Section signupSurveyQuestion = signupSurvey.getSection(questionIndex);

			SampleConditionIteratorBean categoryIterator = 
								new SampleConditionIteratorBean();
			
			categoryIterator.setIsCategory(true);
			categoryIterator.setCategoryIndex(questionIndex);
			categoryIterator.setTitle(signupSurveyQuestion.getTitle());

			// Index of group in list which will be used to join bean later
			int groupIndex = sampleConditions.size();
			sampleConditions.add(categoryIterator);

			int attributeCount = signupSurveyQuestion.getChoiceCount();

			boolean isGroupIncluded = false;
			
			for (int attributeIndex = 0; attributeIndex < attributeCount; attributeIndex++)
			{
				Choice attribute = signupSurveyQuestion.getChoice(attributeIndex);
				SampleConditionIteratorBean conditionIterator =
					new SampleConditionIteratorBean();

				// Set category and attribute ID and title
				conditionIterator.setIsAttribute(true);
				conditionIterator.setCategoryIndex(questionIndex);
				conditionIterator.setAttributeIndex(attributeIndex);
				conditionIterator.setTitle(attribute.getLabel());
				Column2 sampleDefinitionColumn = null;

				// Find the column
				Column2[] sampleDefinitionColumns = sampleDefinition.getColumns();

				// A column belongs to a choice when its offset equals the choice id; the first
				// match wins. A match marks both the attribute and its whole category as included.
				for (int columnIndex = 0; columnIndex < sampleDefinitionColumns.length; columnIndex++)
				{
					Column2 column = sampleDefinitionColumns[columnIndex];

					if (column.getOffset() == attribute.getChoiceId())
					{
						// Found the overriding column
						conditionIterator.setIsIncluded(true);
						isGroupIncluded = true;
						sampleDefinitionColumn = column;
						break;
					}
				}

				// Fill the condition Bean
				fillConditionBean(user, conditionIterator, attribute, sampleDefinitionColumn);
				sampleConditions.add(conditionIterator);
				conditionCount++;
			}

			// We found a selected column in this column group
			if (isGroupIncluded)
			{
				// Mark the group as included and put it back in its place
				categoryIterator.setIsIncluded(true);
				// The category bean goes back at its recorded index, so it still comes before its
				// attribute beans.
				sampleConditions.remove(groupIndex);
				sampleConditions.add(groupIndex, categoryIterator);
			}

			// With two sections or fewer, every category is shown as included even when none of
			// its choices has a column.
			if (questionCount <= 2)
			{
				// With two or fewer categories, always show them
				categoryIterator.setIsIncluded(true);
			}

			// Add an end marker to each group
			SampleConditionIteratorBean endBean = new SampleConditionIteratorBean();
			
			endBean.setIsCategoryEnd(true);
			sampleConditions.add(endBean);
		}
		
		sampleDefinitionForm.setSampleConditions(sampleConditions);
		sampleDefinitionForm.setConditionCount(conditionCount);
	}

	private void fillConditionBean(
			User user,
			SampleConditionIteratorBean conditionIterator,
			Choice attribute,
			Column2 sampleDefinitionColumn)
	{
		// Flags pick the condition editor: 0 and 1 give a search box, 2 a selection, 3 a checkbox,
		// 4 a date range, and 5 and 6 a number range. updateFromRequest maps the same flags to the
		// matching request readers. Any other flag leaves the bean with only its title and
		// indexes.
		switch (attribute.getFlags())
		{
			case 0:
				fillSearchBean(conditionIterator,
							   sampleDefinitionColumn);
				break;

			case 1:
				fillSearchBean(conditionIterator,
							   sampleDefinitionColumn);
				break;

			case 2:
				fillSelectionBean(
						conditionIterator,
						attribute,
						sampleDefinitionColumn);
				break;

			case 3:
				fillCheckedBean(conditionIterator,
								sampleDefinitionColumn);
				break;

			case 4:
				fillDateBean(
						user,
						conditionIterator,
						attribute,
						sampleDefinitionColumn);
				break;

			case 5:
				fillNumberBean(conditionIterator,
							   attribute,
							   sampleDefinitionColumn);
				break;

			case 6:
				fillNumberBean(conditionIterator,
							   attribute,
							   sampleDefinitionColumn);
				break;
		}
	}

	private void fillSelectionBean(SampleConditionIteratorBean conditionIterator,
						 Choice attribute,
						 Column2 sampleDefinitionColumn)
	{
		// First set if it is single or selection based on max length
		switch (attribute.getMaxLength())
		{
			case 0:
				conditionIterator.setConditionType(1);
				break;

			case 1:
				conditionIterator.setConditionType(2);
				break;
		}

		// Position is the selection mode. When it equals NUMBER_TYPE, readSelectionFromRequest
		// also reads an align value from the request.
		conditionIterator.setSelectionMode(attribute.getPosition());

		// Get the currently stored value.
		StringList statuses = new StringList();
		
		// With no column, the value list stays empty and no option is preselected.
		if (sampleDefinitionColumn != null)
			statuses = sampleDefinitionColumn.getValues();

		ArrayList selectionItems = new ArrayList();
		
		// Lopp through all possible values
		int optionCount = attribute.getOptionCount();
		
		for (int optionIndex = 0; optionIndex < optionCount; optionIndex++)
		{
			Label label = attribute.getOption(optionIndex);
			String option = label.getText();
			String value = label.getCode();
			OptionBean optionBean = new OptionBean(option, value);

			// See if the value is selected
			if (statuses.contains(value))
				optionBean.setIsSelected(true);

			selectionItems.add(optionBean);
		}

		conditionIterator.setSelectionItems(selectionItems);
		
		// The stored align value is shown as the selection type only when a column exists.
		if (sampleDefinitionColumn != null)
			conditionIterator.setConditionSelectionType(sampleDefinitionColumn.getAlign());
	}




	private void fillSearchBean(SampleConditionIteratorBean conditionIterator,
			Column2 sampleDefinitionColumn)
	{
		// Set cond iterator type
		conditionIterator.setConditionType(4);

		// The column's span holds the chosen search type, and the first stored value is the search
		// text. Without a column or values the text stays empty.
		if (sampleDefinitionColumn != null)
			conditionIterator.setConditionSearchType(sampleDefinitionColumn.getSpan());

		// Here selection is also the only item in list of selected
		String value = "";

		if (sampleDefinitionColumn != null)
		{
			StringList statuses = sampleDefinitionColumn.getValues();

			if (statuses != null && statuses.size() > 0)
				value = statuses.get(0);
		}

		conditionIterator.setSearchString(value);
	}


	private void fillCheckedBean(SampleConditionIteratorBean conditionIterator,
			Column2 sampleDefinitionColumn)
	{
		// Set cond iterator type
		conditionIterator.setConditionType(3);

		// A choice with no condition yet defaults to checked. With a column, it is checked only
		// when the first stored value equals one fixed string.
		if (sampleDefinitionColumn == null)
		{
			conditionIterator.setIsChecked(true);
		}
		else
		{
			boolean isChecked = false;
			StringList statuses = sampleDefinitionColumn.getValues();
			
			if (statuses != null && statuses.size() > 0)
			{
				String statusValue = statuses.get(0);

				if (Utilities.isSameValue(statusValue, StringTable.getString(483185)))
					isChecked = true;
			}

			conditionIterator.setIsChecked(isChecked);
		}
	}


	private void fillDateBean(
							  User user,
							  SampleConditionIteratorBean conditionIterator,
							  Choice attribute,
							  Column2 sampleDefinitionColumn)
	{
		// Set cond iterator type
		conditionIterator.setConditionType(5);

		// The choice's note is the date pattern used both for display here and for parsing in
		// validateDateRange. The resolved form is given to the page as the calendar picker's
		// pattern.
		String datePattern = attribute.getNote();
		conditionIterator.setDatePattern(datePattern);

		String calendarDatePattern = PlaceholderResolver.resolve(attribute.getNote());
		conditionIterator.setCalendarDatePattern(calendarDatePattern);

		String minDate = "";
		String maxDate = "";

		// Create a dateFormat and get default calendar for that same format
		DateFormat format = new SimpleDateFormat(datePattern);
		// Uses the user's time-zone attribute, the same way validateDateRange does, so
		// milliseconds stored during validation format back to the text the user typed.
		format.setTimeZone(TimeZone.getTimeZone(
					user.getUserInfo().getAttribute(StringTable.getString(76396))));

		Calendar calendar = format.getCalendar();

		if (sampleDefinitionColumn != null)
		{
			StringList dates = sampleDefinitionColumn.getValues();

			if (dates != null)
			{
				// Create the date string from the stored value in predefined format
				if (dates.size() > 0)
				{
					// Stored dates are normally milliseconds written by validateDateRange. Text
					// that does not parse as a long is shown unchanged and no millisecond value is
					// set on the bean.
					try
					{
						// Stored value is millisecs, otherwise keep the raw text
						long millisecs = Long.parseLong(dates.get(0));
						minDate = format.format(new Date(millisecs));
						// The calendar comes from the format and shares its time zone. Setting the
						// millis and reading them back passes the same instant to the bean.
						calendar.setTimeInMillis(millisecs);
						conditionIterator.setLocalDateMinMillisec(calendar.getTimeInMillis());
					}
					catch (NumberFormatException ex)
					{
						minDate = dates.get(0);
					}
				}

				// Create the date string from the stored value in predefined format
				if (dates.size() > 1)
				{
					try
					{
						// Stored value is millisecs, otherwise keep the raw text
						long millisecs = Long.parseLong(dates.get(1));
						maxDate = format.format(new Date(millisecs));
						calendar.setTimeInMillis(millisecs);
						conditionIterator.setLocalDateMaxMillisec(calendar.getTimeInMillis());
					}
					catch (NumberFormatException ex)
					{
						maxDate = dates.get(1);
					}
				}
			}
		}

		conditionIterator.setDateStringMin(minDate);
		conditionIterator.setDateStringMax(maxDate);
	}

	private void fillNumberBean(SampleConditionIteratorBean conditionIterator,
			Choice attribute,
			Column2 sampleDefinitionColumn)
	{
		// Set cond iterator type
		switch (attribute.getFlags())
		{
			case 5:
				conditionIterator.setConditionType(6);
				break;

			case 6:
				conditionIterator.setConditionType(7);
				break;
		}
	
		String min = "";
		String max = "";

		// Min is the first stored value and max the second; a missing position leaves that bound
		// empty.
		if (sampleDefinitionColumn != null)
		{
			StringList strings = sampleDefinitionColumn.getValues();

			if (strings != null)
			{
				if (strings.size() > 0)
					min = strings.get(0);

				if (strings.size() > 1)
					max = strings.get(1);
			}
		}

		conditionIterator.setNumberValueMin(min);
		conditionIterator.setNumberValueMax(max);
	}


	private void updateFromRequest(HttpServletRequest request,
			Panel signupSurvey,
			Table2 sampleDefinition)
	{
		// Each value of this parameter names one included condition as section index, a fixed
		// separator, then choice index. With separator s, "2" + s + "5" means section 2, choice 5.
		// Those indexes then locate the choice inside the posted panel.
		String[] questions = request
			.getParameterValues(StringTable.getString(483167));

		ArrayList sampleDefinitionColumns = new ArrayList();

		// When no condition is posted, the definition's columns are replaced with an empty list,
		// so unticking everything removes all conditions.
		if (questions == null)
		{
			// Nothing is set as old settings in def we will clear
			sampleDefinition.setColumns(sampleDefinitionColumns);
			return;
		}
		for (int i = 0; i < questions.length; i++)
		{
			String question = questions[i];
			int questionId = parseQuestionIndex(question);
			int attributeId = parseAttributeIndex(question);
			
			// Get corresponding attribute information to check type and ID
			Section signupSurveyQuestion =
				signupSurvey.getSection(questionId);
				
			Choice attribute = signupSurveyQuestion.getChoice(attributeId);

			// Now get the selected column from survey definition
			Column2 sampleDefinitionColumn = sampleDefinition.findColumn(attribute.getChoiceId());

			Column2 updatedColumn = null;

			switch (attribute.getFlags())
			{
				case 0:
					updatedColumn = readNumberFromRequest(request, attribute, sampleDefinitionColumn, question);
					break;

				case 1:
					updatedColumn = readNumberFromRequest(request, attribute, sampleDefinitionColumn, question);
					break;

				case 2:
					updatedColumn = readSelectionFromRequest(request, attribute, sampleDefinitionColumn, question);
					break;

				case 3:
					updatedColumn = readAttributeFromRequest(request, attribute, sampleDefinitionColumn, question);
					break;

				case 4:
					updatedColumn = readDateFromRequest(request, attribute, sampleDefinitionColumn, question);
					break;

				case 5:
					updatedColumn = readRangeFromRequest(request, attribute, sampleDefinitionColumn, question);
					break;

				case 6:
					updatedColumn = readRangeFromRequest(request, attribute, sampleDefinitionColumn, question);
					break;
			}

			sampleDefinitionColumns.add(updatedColumn);
		}

		sampleDefinition.setColumns(sampleDefinitionColumns);
	}

	private Column2 readSelectionFromRequest(HttpServletRequest request,
							  Choice attribute,
							  Column2 column,
							  String question)
	{
		// Every reader creates a column keyed by the choice id when none exists yet, so it can be
		// matched back in loadConditions.
		if (column == null)
		{
			column = new Column2();
			column.setOffset(attribute.getChoiceId());
		}

		if (attribute.getPosition() == NUMBER_TYPE)
		{
			// The first value of this prefixed parameter becomes the align value. It must be
			// present and numeric when the choice's position equals NUMBER_TYPE.
			String[] typeValues = request
				.getParameterValues(StringTable.getString(483143) + question);
		
			column.setAlign(Integer.parseInt(typeValues[0]));
		}
		else
			column.setAlign(0);

		StringList values = new StringList();

		// Every checked status is kept. If none is posted the list is empty, and
		// validateConditions reports the condition as having no value.
		String[] statuses = request.getParameterValues(StringTable.getString(483157) + question);

		if (statuses != null)
			for (int i = 0; i < statuses.length; i++)
				values.add(statuses[i]);

		column.setValues(values);
		return column;
	}

	private Column2 readNumberFromRequest(HttpServletRequest request,
									  	  Choice attribute,
									  	  Column2 column,
									  	  String question)
	{
		if (column == null)
		{
			column = new Column2();
			column.setOffset(attribute.getChoiceId());
		}

		// The search type parameter must be present and numeric. The text is added only when it is
		// non-empty, so an empty search box leaves no values and triggers the missing-value
		// message.
		String[] typeValues = request
			.getParameterValues(StringTable.getString(483121) + question);
	
		column.setSpan(Integer.parseInt(typeValues[0]));

		String[] textValues = request
			.getParameterValues(StringTable.getString(483132) + question);

		StringList values = new StringList();

		if (!Utilities.isNullOrEmpty(textValues[0]))
			values.add(textValues[0]);

		column.setValues(values);
		return column;
	}

	private Column2 readAttributeFromRequest(HttpServletRequest request,
									  	  Choice attribute,
									  	  Column2 column,
									  	  String question)
	{
		if (column == null)
		{
			column = new Column2();
			column.setOffset(attribute.getChoiceId());
		}

		// Only the first posted value is kept, so the column holds exactly one status.
		String[] statuses = request
				.getParameterValues(StringTable.getString(483107) + question);

		StringList values = new StringList();

		values.add(statuses[0]);
		column.setValues(values);
		return column;
	}

	private Column2 readDateFromRequest(HttpServletRequest request,
									  	  Choice attribute,
									  	  Column2 column,
									  	  String question)
	{
		if (column == null)
		{
			column = new Column2();
			column.setOffset(attribute.getChoiceId());
		}

		String[] min = request
				.getParameterValues(StringTable.getString(483091) + question);

		String[] max = request
				.getParameterValues(StringTable.getString(483099) + question);

		StringList values = new StringList();

		// Both bounds are always stored, even when empty, so the list has two entries.
		// validateDateRange reads indexes 0 and 1 without a size check.
		values.add(min[0]);
		values.add(max[0]);
		column.setValues(values);
		return column;
	}


	private Column2 readRangeFromRequest(HttpServletRequest request,
									  	  Choice attribute,
									  	  Column2 column,
									  	  String question)
	{
		if (column == null)
		{
			column = new Column2();
			column.setOffset(attribute.getChoiceId());
		}

		String[] min = request
				.getParameterValues(StringTable.getString(483071) + question);

		String[] max = request
				.getParameterValues(StringTable.getString(483081) + question);
		
		StringList values = new StringList();

		// As with dates, both bounds are stored so that validateNumberRange can read positions 0
		// and 1.
		values.add(min[0]);
		values.add(max[0]);
		column.setValues(values);
		return column;
	}



	private void validateConditions(User user,
								   ActionMessages errors,
								   SampleDefinitionForm sampleDefinitionForm,
								   Table2 sampleDefinition,
								   Panel signupSurvey) throws Exception
	{
		// First verify that max amount if set, is an integer
		String maxValue = sampleDefinitionForm.getMaxSampleSize();

		if (!Utilities.isNullOrEmpty(maxValue))
		{
			try
			{
				int value = Integer.parseInt(maxValue);

				if (value < 0)
					addReversedMessage(errors, StringTable.getString(482980), StringTable.getString(483021));
			}
			catch (Exception ex)
			{
				addReversedMessage(errors, StringTable.getString(483035), StringTable.getString(483021));
			}
		}

		// Now iterate through all columns and check each value for validity
		Column2[] columns = sampleDefinition.getColumns();
		
		for (int i = 0; i < columns.length; i++)
		{
			Column2 column = columns[i];
			// The choice is found by the column's offset, which every reader sets to the choice
			// id.
			Choice attribute = signupSurvey.findAttribute(column.getOffset());

			// Get the value of the column, make sure there is a value
			StringList value = column.getValues();

			// A column with no values gets one missing-value message, and the type checks for it
			// are skipped.
			if (value.size() == 0)
			{
				addMessageWithArg(errors, StringTable.getString(482757),
						attribute.getLabel());
				continue;
			}

			// Only dates (4) and number ranges (5, 6) get further checks. Other condition types
			// pass once they have at least one value.
			switch (attribute.getFlags())
			{
				case 4:
					// Verify the dates and store them as millisecs
					validateDateRange(user, errors, value, attribute);
					break;

				case 5:
					// Verify range is correct
					validateNumberRange(errors, value, attribute);
					break;

				case 6:
					// Verify range is correct
					validateNumberRange(errors, value, attribute);
					break;
			}
		}
	}


	private void validateName(ActionMessages errors, String name)
	{
		// An empty name and a name containing HTML characters give different messages with the
		// same second key. At most one message is added per name.
		if (Utilities.isNullOrEmpty(name))
			addReversedMessage(errors, StringTable.getString(482926),
					StringTable.getString(482957));
		else if (Util.containsHtmlCharacters(name))
			addReversedMessage(errors, StringTable.getString(413537),
					StringTable.getString(482957));
	}


	private void validateDateRange(User user,
							ActionMessages errors,
							StringList dates,
							Choice attribute) throws Exception
	{
		String datePattern = attribute.getNote();
		String min = dates.get(0);
		String max = dates.get(1);
		
		// Uses the same pattern and time zone as fillDateBean, so the milliseconds stored here
		// display as the same text later.
		DateFormat format = new SimpleDateFormat(datePattern);
		format.setTimeZone(TimeZone.getTimeZone(
				user.getUserInfo().getAttribute(StringTable.getString(76396))));
		
		// A range needs at least one bound; an open range with only min or only max is accepted.
		if (Utilities.isNullOrEmpty(min) && Utilities.isNullOrEmpty(max))
		{
			addMessageWithArg(errors, StringTable.getString(482757),
					attribute.getLabel());

			return;
		}

		// && binds tighter than ||, so this reads as (min given and badly formatted) or (max given
		// and badly formatted). The first failing bound ends the check with one message.
		if (!Utilities.isNullOrEmpty(min) && !AdminViewUtils.isValidDateFormat(min, datePattern) || !Utilities.isNullOrEmpty(max) && !AdminViewUtils.isValidDateFormat(max, datePattern))
		{
			addMessageWithArg(errors,
					StringTable.getString(482893),
					attribute.getLabel());

			return;
		}
				
		if (!Utilities.isNullOrEmpty(min) && !Utilities.isNullOrEmpty(max))
		{
			// Verify that max is after min
			try
			{
				// Strict parsing rejects out-of-range fields such as a thirteenth month instead of
				// rolling them over. The setting stays on the format for the conversions below.
				format.setLenient(false);
				Date minDate = format.parse(min);
				Date maxDate = format.parse(max);

				// A min later than max adds a message, but the method still goes on to convert
				// both bounds.
				if (minDate.compareTo(maxDate) > 0)
					addMessageWithArg(errors,
						StringTable.getString(482865),
						attribute.getLabel());
			}
			catch (ParseException ex)
			{
				addMessageWithArg(errors,
						StringTable.getString(482893),
						attribute.getLabel());
				return;
			}
		}
		
		// Now replace Text message for min and max with millisecs
		if (!Utilities.isNullOrEmpty(min))
		{
			Date minDate = format.parse(min);
		
			min = "" + minDate.getTime();
		}
		
		if (!Utilities.isNullOrEmpty(max))
		{
			Date maxDate = format.parse(max);
		
			max = "" + maxDate.getTime();
		}

		// Written back into the list taken from the column, at the same two positions.
		dates.set(0,min);
		dates.set(1, max);
	}


	private void validateNumberRange(ActionMessages errors,
									StringList values,
									Choice attribute)
	{
		String min = values.get(0);
		String max = values.get(1);

		if (Utilities.isNullOrEmpty(min) && Utilities.isNullOrEmpty(max))
		{
			addMessageWithArg(errors, StringTable.getString(482757),
					attribute.getLabel());

			return;
		}

		// Flag 5 bounds must be long values and flag 6 bounds decimal values; the first bad bound
		// adds one message and stops. When both bounds are present they are compared. For example,
		// min "10" with max "3" adds the order message, while "2.5" with "2.5" passes because
		// equal bounds are allowed.
		int type = attribute.getFlags();
		
		switch (type)
		{
			case 5:
				if ((!Utilities.isNullOrEmpty(min) && !Util.isLong(min, true))
						|| (!Utilities.isNullOrEmpty(max) && !Util.isLong(max, true)))
				{
					addMessageWithArg(errors,
						StringTable.getString(482794),
							attribute.getLabel());

					return;
				}
				break;

			case 6:
				if ((!Utilities.isNullOrEmpty(min) && !Util.isDouble(min, true))
					|| (!Utilities.isNullOrEmpty(max) && !Util.isDouble(max, true)))
				{
					addMessageWithArg(errors,
						StringTable.getString(482829),
							attribute.getLabel());

					return;
				}
				break;
		}

		if (!Utilities.isNullOrEmpty(min) && !Utilities.isNullOrEmpty(max))
		{
			// Verify that max is after min

			switch (type)
			{
				case 5:
					int iMin = Integer.parseInt(min);
					int iMax = Integer.parseInt(max);

					if (iMin > iMax)
						addMessageWithArg(errors,
								StringTable.getString(482865),
								attribute.getLabel());
					break;

				case 6:
					double dMin = Double.parseDouble(min);
					double dMax = Double.parseDouble(max);

					if (dMin > dMax)
						addMessageWithArg(errors,
								StringTable.getString(482865),
								attribute.getLabel());
					break;
			}
		}
	}
	
	/**
	 * Returns the number before the first occurrence of the separator string, which is the section
	 * index used with getSection.
	 */
	private int parseQuestionIndex(String question)
	{
		int index = question.indexOf(StringTable.getString(471307));
		int panelId = Integer.parseInt(question.substring(0, index));

		return panelId;
	}

	/**
	 * Reads from one character after the separator's position to the end, so a one-character
	 * separator is assumed. The result is the choice index used with getChoice.
	 */
	private int parseAttributeIndex(String question)
	{
		int index = question.indexOf(StringTable.getString(471307));
		int panelId = Integer.parseInt(question.substring(index + 1, question.length()));

		return panelId;
	}
	
	/**
	 * Returns true at the first setting that is not enabled. An empty collection returns false, so
	 * no notice is shown.
	 */
	private boolean hasDisabledEntry(ItemCollection panels) {
		
		for (int i = 0; i < panels.size(); i++) {
			if (!panels.getSetting(i).isEnabled()) {
				return true;
			}
		}
		
		return false;
	}
}
