/*
 * Handles the admin pages for creating, renaming, filling, editing, exporting and deleting invitee
 * lists, logging each step through ActionLogger. execute first checks the current user's feature
 * access and only then lets the superclass execute handle the request. The view methods load the
 * list through SurveyResourceService, prefill the InviteeListForm and call populateSuperForm with
 * a page number to set page actions, breadcrumbs and header before forwarding. The changing
 * methods validate the form first and re-show the same page with messages on failure. On success
 * they call the service and redirect back to the list view, either through redirectToList or
 * through an equivalent URL built with Util.createUrl.
 */
package com.bridalix.survey.view.admin.resource;

import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.SurveyResourceService;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.invitation.ExportSettings;
import com.bridalix.survey.business.invitation.InvitationBean;
import com.bridalix.survey.business.invitation.InvitationTemplates;
import com.bridalix.survey.util.ItemList;
import com.bridalix.survey.util.ListItem;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.ImportHelper;
import com.bridalix.survey.view.util.Util;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;

public class InviteeListAction extends AdminDispatchAction {

	private static final String addInviteeListForward = "addInviteeList";

	private static final String renameInviteeListForward = "renameInviteeList";

	private static final String addInviteesForward = "addInvitees";

	private static final String addInviteeListAltForward = "addInviteeList";

	private static final String renameInviteeListAltForward = "renameInviteeList";

	private static final String editInviteesForward = "editInvitees";

	private static final String inviteeListsForward = "inviteeLists";

	private static final String exportInviteesForward = "exportInvitees";

	/**
	 * Page numbers passed to populateSuperForm; the add-list and rename-list forms use the literal
	 * values -2 and -3 instead of named constants.
	 */
	private static final int addInviteesPage = 1;

	private static final int editInviteesPage = 2;
	
	private static final int exportInviteesPage = 3;
	

	public InviteeListAction() {
		super();
	}

	/**
	 * @see com.bridalix.survey.view.admin.AdminDispatchAction#execute(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		InviteeListForm actionForm = (InviteeListForm) form;
		User user = AdminViewUtils.getCurrentUser(request);

		// The access check runs before any dispatch, so a user without this feature never reaches
		// the methods below and is sent to forwardTertiary instead.
		if (!AccessControl.hasFeatureAccess(user, 24)) {
			ActionLogger.info(buildUserLabel(user) + StringTable.getString(454627));
			return forwardTertiary(mapping, request, response, actionForm);
		}
		return super.execute(mapping, form, request, response);
	}

	/**
	 * Both unspecified and cancelled do no work and just redirect to the invitee list view.
	 */
	public ActionForward unspecified(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return redirectToList(actionMapping, request, (InviteeListForm) actionForm);
	}

	public ActionForward cancelled(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return redirectToList(actionMapping, request, (InviteeListForm) actionForm);
	}

	public ActionForward viewAddInviteeList(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		ActionLogger.info(getUserKey(request) + StringTable.getString(454580));

		InviteeListForm f = (InviteeListForm) actionForm;
		// Sets the form's confirm-exit flag, then builds page -2 (the add-list form) before
		// forwarding.
		f.setConfirmExit(true);
		f.setAction(StringTable.getString(454244));
		populateSuperForm(actionMapping, f, request, response, -2);
		return forwardTo(actionMapping, request, StringTable.getString(454244));

	}

	public ActionForward viewRenameInviteeList(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		InviteeListForm f = (InviteeListForm) actionForm;
		User user = AdminViewUtils.getCurrentUser(request);
		// Loads the existing list so its label can prefill the name field and serve as the
		// resource name shown on the page.
		InvitationBean inviteeList = SurveyResourceService.getInstance().getInvitee(user,
				f.getInviteeListId());
		f.setAction(StringTable.getString(454176));
		f.setInviteeListName(inviteeList.getLabel());
		f.setResourceName(inviteeList.getLabel());
		f.setConfirmExit(true);
		populateSuperForm(actionMapping, f, request, response, -3);

		ActionLogger.info(buildUserLabel(user) + StringTable.getString(454520)
				+ inviteeList.getLabel() + StringTable.getString(360740)
				+ f.getInviteeListId());

		return forwardTo(actionMapping, request, StringTable.getString(454176));
	}

	public ActionForward viewAddInvitees(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		InviteeListForm f = (InviteeListForm) actionForm;
		User user = AdminViewUtils.getCurrentUser(request);
		long inviteeListId = f.getInviteeListId();
		InvitationBean inviteeList = SurveyResourceService.getInstance().getInvitee(user,
				f.getInviteeListId());
		f.setInviteeListName(inviteeList.getLabel());
		f.setResourceName(inviteeList.getLabel());
		f.setConfirmExit(true);
		// Opens the add form with manual entry selected, import turned off and import type 0.
		f.setIsInviteeManual(true);
		f.setIsInviteeImport(false);
		f.setImportType(0);
		populateSuperForm(actionMapping, f, request, response, addInviteesPage);

		ActionLogger.info(buildUserLabel(user) + StringTable.getString(454461)
				+ inviteeList.getLabel() + StringTable.getString(402707) + inviteeListId
				+ StringTable.getString(336143));
		return forwardTo(actionMapping, request, StringTable.getString(454118));
	}

	public ActionForward viewInviteeList(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		return viewEditInvitees(actionMapping, actionForm, request, response);
	}

	public ActionForward viewEditInvitees(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		User user = AdminViewUtils.getCurrentUser(request);
		InviteeListForm f = (InviteeListForm) actionForm;
		long inviteeListId = f.getInviteeListId();

		// The count decides whether the invitees are shown as editable text or whether the user is
		// sent to the export page instead.
		int numInvitees = SurveyResourceService.getInstance().countInviteeOptions(user,
				inviteeListId);
		InvitationBean inviteeList = SurveyResourceService.getInstance().getInvitee(user,
				inviteeListId);
		f.setResourceName(inviteeList.getLabel());

		String maxInviteesVal = SystemGlobals
				.lookupProperty(StringTable.getString(280862));
		// The limit is 500 unless the system property holds a value, which is passed to
		// Utilities.toInt with 500 as the fallback argument.
		int maxInviteesEnabled = 500;
		if (!Utilities.isNullOrEmpty(maxInviteesVal)) {
			maxInviteesEnabled = Utilities.toInt(maxInviteesVal, maxInviteesEnabled);
		}
		// Only a count strictly above the limit switches pages: with a limit of 500, 500 invitees
		// stay editable and 501 go to export.
		boolean overMax = (maxInviteesEnabled < numInvitees);

		ActionMessages messages = new ActionMessages();
		if (overMax) {
			addNoticeMessage(messages, StringTable.getString(454375));
			this.saveMessages(request, messages);
			// Saves a notice into the request, then renders the export page in this same request
			// instead of the edit page.
			return viewExportInvitees(actionMapping, actionForm, request, response);

		} else {
			StringBuffer invitees = new StringBuffer();
			// The service writes the list's invitees into the buffer and returns the entries it
			// reports as invalid; the buffer text becomes the editable field.
			ItemList invalidInvitees = SurveyResourceService.getInstance().exportInvitees(
					user, inviteeListId, invitees);
			f.setInvitees(invitees.toString());

			// One keyed message is added per invalid entry, built from its name and choices, so
			// the edit page can list every problem.
			for (int i = 0; i < invalidInvitees.size(); i++) {
				ListItem r = invalidInvitees.getItem(i);
				addKeyedArrayMessage(messages, StringTable.getString(407396),
						r.getName(), r.getChoices());
			}

			ActionLogger.info(buildUserLabel(user) + StringTable.getString(454401)
					+ inviteeList.getLabel() + StringTable.getString(402707)
					+ inviteeListId + StringTable.getString(336143));

			populateSuperForm(actionMapping, f, request, response, editInviteesPage);

			return forwardWithMessages(actionMapping, request, StringTable
					.getString(454057), messages, null);
		}
	}

	public ActionForward viewExportInvitees(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		User user = AdminViewUtils.getCurrentUser(request);
		InviteeListForm f = (InviteeListForm) actionForm;
		InvitationBean inviteeList = SurveyResourceService.getInstance().getInvitee(user,
				f.getInviteeListId());
        f.setResourceName(inviteeList.getLabel());
		// Prefills the recipient with the current user's email and sets a default delimiter, so
		// the export form starts filled in.
		f.setEmail(user.getUserInfo().getEmail());
		f.setDelimiter(StringTable.getString(336691));

		ActionLogger.info(buildUserLabel(user) + StringTable.getString(454313)
				+ inviteeList.getLabel() + StringTable.getString(402707)
				+ inviteeList.getId() + StringTable.getString(336143));

		populateSuperForm(actionMapping, f, request, response, exportInviteesPage);
		
		return forwardTo(actionMapping, request, StringTable.getString(453971));

	}

	public ActionForward addInviteeList(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		User user = AdminViewUtils.getCurrentUser(request);
		InviteeListForm f = (InviteeListForm) actionForm;

		// Validate form data
		ActionMessages messages = validateListName(f);
		// On a missing name the add form is rebuilt as page -2 and shown again, and nothing is
		// saved.
		if (hasAnyMessages(messages)) {
			populateSuperForm(actionMapping, f, request, response, -2);
			return forwardTo(actionMapping, request, StringTable.getString(454244));
		}

		// A fresh bean carries only the label; the log line below reads its id only after
		// addInvitee has run.
		InvitationBean inviteeList = new InvitationBean();
		inviteeList.setLabel(f.getInviteeListName());
		SurveyResourceService.getInstance().addInvitee(user, inviteeList);

		ActionLogger.info(buildUserLabel(user) + StringTable.getString(454259)
				+ inviteeList.getLabel() + StringTable.getString(360740)
				+ inviteeList.getId());

		return redirectToList(actionMapping, request, f);
	}

	public ActionForward renameInviteeList(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		User user = AdminViewUtils.getCurrentUser(request);
		InviteeListForm f = (InviteeListForm) actionForm;

		// Validate form data
		ActionMessages messages = validateListName(f);
		if (hasAnyMessages(messages)) {
			populateSuperForm(actionMapping, f, request, response, -3);
			return forwardTo(actionMapping, request, StringTable.getString(454176));
		}
		// Save changes
		InvitationBean inviteeList = SurveyResourceService.getInstance().getInvitee(user,
				f.getInviteeListId());
		// Only the label is changed on the loaded bean, so its other fields go back to
		// updateInvitee unchanged.
		inviteeList.setLabel(f.getInviteeListName());
		SurveyResourceService.getInstance().updateInvitee(user, inviteeList);

		ActionLogger.info(buildUserLabel(user) + StringTable.getString(454194)
				+ inviteeList.getLabel() + StringTable.getString(360740)
				+ f.getInviteeListId());

		return redirectToList(actionMapping, request, f);
	}

	public ActionForward addInvitees(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		InviteeListForm f = (InviteeListForm) actionForm;
		User user = AdminViewUtils.getCurrentUser(request);
		long inviteeListId = f.getInviteeListId();

		ActionMessages messages = null;
		File file = null;
		String status = null;

		// Validate and save invitees depending on where they come from.
		messages = validateInviteeSource(f);
		// Source validation failed, so the add page is shown again and no file is written.
		if (hasAnyMessages(messages)) {
			populateSuperForm(actionMapping, f, request, response, addInviteesPage);
			return forwardWithMessages(actionMapping, request, StringTable.getString(454118), null,
					messages);
		}

		// Manual text is checked before import, so if both flags are set the typed text wins; if
		// neither is set, file stays null.
		if (f.getIsInviteeManual()) {
			file = ImportHelper.saveUrlToFile(user, f.getInvitees());

		} else if (f.getIsInviteeImport()) {
			// Any problem met while opening the import stream is added to the same messages object
			// that is checked after parsing.
			file = ImportHelper.saveStreamToFile(user, ImportHelper.openImportStream(messages, user, f
					.getImportType(), f.getImportFile(), f.getImportURL()));
		}

		// The saved file is parsed with the form's delimiter and language; the status string
		// decides whether the import goes ahead.
		status = InvitationTemplates.readInviteeFile(file, f.getDelimiter(), f
				.getUserLanguage());

		if (status != null) { // non-null indicates bad data
			if (f.getIsInviteeManual()) {
				addPropertyMessage(messages, StringTable.getString(423554), status,
						StringTable.getString(453118));
			} else if (f.getIsInviteeImport()) {
				// Import type 0 and every other import type get different field labels in the
				// error message.
				if (0 == f.getImportType()) {
					addPropertyMessage(messages, StringTable.getString(423554), status,
							StringTable.getString(453230));
				} else {
					addPropertyMessage(messages, StringTable.getString(423554), status,
							StringTable.getString(453273));
				}
			}
			if (hasAnyMessages(messages)) {
				// The file saved for this request is deleted before the form is shown again, so a
				// rejected upload leaves no file behind.
				if (file != null)
					file.delete();
				populateSuperForm(actionMapping, f, request, response, addInviteesPage);
				return forwardWithMessages(actionMapping, request, StringTable.getString(454118),
						null, messages);
			}
		}

		// Reached only when parsing returned null, or when it failed but no message was added; the
		// same file and delimiter are then imported into the list.
		SurveyResourceService.getInstance().importInviteeFile(inviteeListId, file,
				f.getDelimiter());

		ActionLogger.info(buildUserLabel(user) + StringTable.getString(454130)
				+ f.getInviteeListName() + StringTable.getString(360740)
				+ inviteeListId);
		

		return redirectToList(actionMapping, request, f);
	}

	public ActionForward editInvitees(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		User user = AdminViewUtils.getCurrentUser(request);
		InviteeListForm f = (InviteeListForm) actionForm;
		long inviteeListId = f.getInviteeListId();

		// Read in invitees and check for errors.
		ActionMessages messages = new ActionMessages();
		// An empty invitee text is rejected here, before anything is written to a file.
		AdminViewUtils.validateRequired(messages, StringTable.getString(453118), f
				.getInvitees(), StringTable.getString(453127), f.getUserLanguage());
		if (hasAnyMessages(messages)) {
			populateSuperForm(actionMapping, f, request, response, editInviteesPage);
			return forwardWithMessages(actionMapping, request, StringTable.getString(454057), null,
					messages);
		}

		// The text is parsed before anything is changed, so bad data leaves the existing list as
		// it was.
		File file = ImportHelper.saveUrlToFile(user, f.getInvitees());
		String status = InvitationTemplates.readInviteeFile(file,
				f.getDelimiter(), f.getUserLanguage());
		if (status != null) { // non-null indicates bad data
			if (file != null)
				file.delete();
			addPropertyMessage(messages, StringTable.getString(423554), status,
					StringTable.getString(453118));
			populateSuperForm(actionMapping, f, request, response, editInviteesPage);
			return forwardWithMessages(actionMapping, request, StringTable.getString(454057), null,
					messages);
		}

		// Purge runs only after a good parse and right before the import, so the list's invitees
		// are replaced as a whole rather than merged with the new ones.
		SurveyResourceService.getInstance().purgeInvitee(user, inviteeListId);
		SurveyResourceService.getInstance().importInviteeFile(inviteeListId, file,
				f.getDelimiter());

		// The guard skips the LookupCache call when info logging is off.
		if (ActionLogger.isInfoEnabled()) {
			String name = LookupCache.lookup(9, inviteeListId);
			ActionLogger.info(buildUserLabel(user) + StringTable.getString(454070) + name
					+ StringTable.getString(-1354) + inviteeListId);
		}
		
        // Both redirect parameters hold the list view's settings; the layout flag is sent as the
        // text "true" or "false".
        String[][] params = {
            {StringTable.getString(256486), StringTable.getString(395226)},
            {StringTable.getString(386316), "" +f.getIsSimpleLayout()}
        };
		String url = Util.createUrl(actionMapping,StringTable.getString(404953),params);
		// Unlike redirectToList, this redirect goes through createSuccessRedirect with a URL built
		// by Util.createUrl.
		return createSuccessRedirect(actionMapping, request, url);

	}

	public ActionForward exportInvitees(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		User user = AdminViewUtils.getCurrentUser(request);
		InviteeListForm f = (InviteeListForm) actionForm;
		long inviteeListId = f.getInviteeListId();

		// Read in email form data and check for errors
		ActionMessages messages = validateExportForm(f);
		// On a bad email or delimiter the export page is rebuilt as page 3 and shown again with
		// the messages.
		if (hasAnyMessages(messages)) {
			populateSuperForm(actionMapping, f, request, response, exportInviteesPage);
			return forwardWithMessages(actionMapping, request, StringTable.getString(453971), null,
					messages);
		}

		// Builds export settings from the form with email sending turned on, and asks the service
		// to deliver the list to the given address.
		ExportSettings exportSettings = new ExportSettings();
		exportSettings.setBody(f.getDelimiter());
		exportSettings.setSendEmail(true);
		exportSettings.setRecipientEmail(f.getEmail());
		exportSettings.setFileName(f.getUserLanguage());
		SurveyResourceService.getInstance().sendInvitations(user, inviteeListId,
				exportSettings);

		ActionLogger.info(buildUserLabel(user) + StringTable.getString(453986)
				+ f.getInviteeListName() + StringTable.getString(360740)
				+ inviteeListId);
		
        String[][] params = {
            {StringTable.getString(256486), StringTable.getString(395226)},
            {StringTable.getString(386316), "" +f.getIsSimpleLayout()}
        };
	    String url = Util.createUrl(actionMapping,StringTable.getString(404953),params);
		// Redirects to the same list URL as the other actions, adding one extra string through
		// createRedirectWithTwoParams.
		return createRedirectWithTwoParams(actionMapping, request, url, StringTable
				.getString(454036));

	}

	public ActionForward deleteInviteeList(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		InviteeListForm f = (InviteeListForm) actionForm;
		User user = AdminViewUtils.getCurrentUser(request);

		long inviteeListId = f.getInviteeListId();
		// An id of 0 means the form carried none, so the id is read from a request parameter,
		// which also falls back to 0.
		if (inviteeListId == 0) {
			inviteeListId = Util.retrieveLongValue(request, StringTable.getString(453861), 0L);
		}
		String errmsg = null;

		long countAdded = SurveyResourceService.getInstance().countAddedPermissions(
				inviteeListId);
		long countAppended = SurveyResourceService.getInstance().countAppended(inviteeListId);

		// Both counts are checked; if both are above zero the second message overwrites the first,
		// so only the appended-count error is shown.
		if (countAdded > 0) {
			errmsg = StringTable.getString(453875);
		}
		if (countAppended > 0) {
			errmsg = StringTable.getString(453905);
		}

		// While either count is above zero the list is kept, and the user goes back to the list
		// with the error added as a message parameter.
		if (!Utilities.isNullOrEmpty(errmsg)) {
			ActionRedirect redirect = redirectToList(actionMapping, request, f);
			addMessageParams(redirect, StringTable.getString(386758), errmsg);
			return redirect;
		} else {
			// Remove invitee list
			String name = LookupCache.lookup(9, inviteeListId);
			SurveyResourceService.getInstance().removeInvitee(user, inviteeListId);
			// Drops this list from the user's menu history along with the record itself.
			removeMenuHistory(request, 9, inviteeListId);

			ActionLogger.info(buildUserLabel(user) + StringTable.getString(453935) + name
					+ StringTable.getString(402707) + inviteeListId
					+ StringTable.getString(387539));
			return redirectToList(actionMapping, request, f);
		}
	}

	protected void populateSuperForm(ActionMapping actionMapping, AdminActionForm superForm,
			HttpServletRequest request, HttpServletResponse response, int pageNumber)
			throws Exception {
		InviteeListForm form = (InviteeListForm) superForm;
		// These common page actions are loaded for every page number, including values that match
		// no case below.
		loadPageActions(actionMapping, superForm, request, StringTable
				.getString(453559), (String[][]) null);
		// Each case adds page-wide actions, breadcrumbs and a header; the add-list case passes an
		// empty string as the header's third argument, while the others pass the list name or the
		// resource name.
		switch (pageNumber) {

		case -2: // add invitee list form
			loadPageActionsForAll(actionMapping, superForm, request, StringTable.getString(453572),
					(String[][]) null);
			loadBreadcrumbsWithIndex(actionMapping, superForm, request, form
					.getInviteeListId(), 6, 5);
			setPageHeader(superForm, StringTable.getString(453595), StringTable.getString(453633),
					"");
			break;
		case -3: // rename invitee list form
			loadPageActionsForAll(actionMapping, superForm, request, StringTable.getString(453652),
					(String[][]) null);
			loadBreadcrumbsWithIndex(actionMapping, superForm, request, form
					.getInviteeListId(), 6, 5);
			setPageHeader(superForm, StringTable.getString(453676), StringTable.getString(453710),
					form.getInviteeListName());
			break;
		case 1: // addInviteesPage - import and manual entry forms
			loadPageActionsForAll(actionMapping, superForm, request, StringTable.getString(453652),
					(String[][]) null);
			loadBreadcrumbsWithIndex(actionMapping, superForm, request, form
					.getInviteeListId(), 6, 5);
			setPageHeader(superForm, StringTable.getString(453729), StringTable.getString(453768),
					form.getResourceName());
			break;
		case 2: // editInvitee
			loadPageActionsForAll(actionMapping, superForm, request, StringTable.getString(453652),
					(String[][]) null);
			loadBreadcrumbsWithIndex(actionMapping, superForm, request, form
					.getInviteeListId(), 6, 5);
			setPageHeader(superForm, StringTable.getString(453729), StringTable.getString(453784),
					form.getResourceName());
			break;
		case 3:// viewExportInvitee
			loadPageActionsForAll(actionMapping, superForm, request, StringTable.getString(453652),
					(String[][]) null);
			loadBreadcrumbsWithIndex(actionMapping, superForm, request, form
					.getInviteeListId(), 6, 5);
			setPageHeader(superForm, StringTable.getString(453801), StringTable.getString(453842),
					form.getResourceName());
			break;
		}
	}

	private ActionRedirect redirectToList(ActionMapping mapping, HttpServletRequest request,
			InviteeListForm form) {
          
        // Builds the two list-view parameters; the simple-layout flag is carried over so the list
        // view keeps the same layout after the redirect.
        String[][] params = {
            {StringTable.getString(256486), StringTable.getString(395226)},
            {StringTable.getString(386316), ""+form.getIsSimpleLayout()}
        };
		return createRedirect(mapping, request, StringTable.getString(404953), params);
	}

	private ActionMessages validateListName(InviteeListForm form) {

		// Returns an empty messages object when the list name passes the required check.
		ActionMessages messages = new ActionMessages();
		String listName = form.getInviteeListName();
		String label = form.getUserLanguage();

		// Validate invitee list name
		AdminViewUtils.validateRequired(messages, StringTable.getString(453526), listName, StringTable.getString(453542), label);

		return messages;
	}// end of validateListName()

	private ActionMessages validateInviteeSource(InviteeListForm form) {
		ActionMessages messages = new ActionMessages();

		// Checks only the active source: typed text when manual entry is on, otherwise the import
		// settings; with neither flag set no messages are returned.
		if (form.getIsInviteeManual()) {
			AdminViewUtils.validateRequired(messages, StringTable.getString(453118), form
					.getInvitees(), StringTable.getString(453127), form.getUserLanguage());
		} else if (form.getIsInviteeImport()) {
			ImportHelper.validateImportSource(messages, form.getImportType(), form
					.getImportFile(), form.getImportURL());
		}
		return messages;
	}

	private ActionMessages validateExportForm(InviteeListForm form) {
		ActionMessages messages = new ActionMessages();
		boolean required = AdminViewUtils.validateRequired(messages,
				StringTable.getString(453085), form.getEmail(), StringTable.getString(391161),
				form.getUserLanguage());
		// The email format is checked only when the required check returns true, so an empty email
		// gets one message rather than two.
		if (required) {
			if (!Utilities.isValidEmail(form.getEmail())) {
				addReversedMessage(messages, StringTable.getString(431195),
						StringTable.getString(453085));
			}
		}
		// Validate form data
		AdminViewUtils.validateRequired(messages, StringTable.getString(453091), form
				.getDelimiter(), StringTable.getString(453101), form.getUserLanguage());
		return messages;
	}

}// end of InviteeListAction class
