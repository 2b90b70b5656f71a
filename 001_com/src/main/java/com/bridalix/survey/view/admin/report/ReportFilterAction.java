package com.bridalix.survey.view.admin.report;

import data.DataException;
import exception.SurveyException;
import app.report.ReportManager;
import app.report.ReportSpec;
import app.report.SurveyDocument;
import app.report.ValueFormatter;
import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.CellValueRange;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TextQuestion;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.ValidatorSettings;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.PlaceholderResolver;
import com.bridalix.survey.view.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * <p>This class controls all report group filter operations.</p>
 */
public class ReportFilterAction extends AdminDispatchAction {

   // Forward mappings:
   private static final String LIST_FORWARD = "reportFilterList";
   private static final String ADD_FORWARD = "reportFilterAdd";
   private static final String ADD_CONTINUE_FORWARD = "reportFilterAddContinue";
   private static final String EDIT_FORWARD = "reportFilterEdit";
   private static final String EDIT_CONTINUE_FORWARD = "reportFilterEditContinue";

   private static final String SEPARATOR = "_";

   /**
    * Called when the user cancels; shows the filter list.
    *
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form    The ActionForm for the current request.
	 * @param request The incoming request instance.
	 * @param response The HTTP response.
	 * @exception Exception if the application business logic throws an exception
    */	
   public ActionForward cancelled(ActionMapping mapping,
	ActionForm form,
	HttpServletRequest request,
	HttpServletResponse response) throws Exception {

      // Cancel always returns to the list, whatever page it was pressed on.
      ReportFilterForm filterForm = (ReportFilterForm)form;

      filterForm.setAction(StringTable.get(473743));
      return viewReportFilterList(mapping, filterForm, request, response);

   }
   
   /**
    * Called when the user presses the back navigation link.
    *
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form    The ActionForm for the current request.
	 * @param request The incoming request instance.
	 * @param response The HTTP response.
	 * @exception Exception if the application business logic throws an exception
    */	
   public ActionForward back(ActionMapping mapping,
	ActionForm form,
	HttpServletRequest request,
	HttpServletResponse response) throws Exception {

      User user = AdminViewUtils.getCurrentUser(request);
      ReportFilterForm filterForm = (ReportFilterForm)form;

      // The reusable filters list must be repopulated.
      filterForm.setReusableFilters(Utilities.getReusableFilters(
         SurveyManager.getSurvey(user,
         filterForm.getSurveyId()), user));

      String prev = filterForm.getPreviousAction();
      // The previous action decides which entry page is rebuilt. Add pages use header level -2 and
      // the edit page uses -3. The action is reset so a new data entry error returns to the same
      // page.
      if (prev.equals(StringTable.get(473817))) {
         filterForm.setAction(StringTable.get(474293));
         populateSuperForm(mapping, filterForm, request, response, -2);
         return forwardTo(mapping, request, StringTable.get(474132));
      } else if (prev.equals(StringTable.get(474589))) {
         filterForm.setAction(StringTable.get(474110));
         populateSuperForm(mapping, filterForm, request, response, -2);
         return forwardTo(mapping, request, StringTable.get(474132));
      } else if (prev.equals(StringTable.get(474619))) {
         filterForm.setAction(StringTable.get(473936));
         populateSuperForm(mapping, filterForm, request, response, -3);
         return forwardTo(mapping, request, StringTable.get(473957));
      } else {
         // An unknown previous action falls back to the add page without resetting the action or
         // the page header.
         return forwardTo(mapping, request, StringTable.get(474132));
      }
   }

   /**
	 * Checks the access control constraints on group filters.<ul><li>
    * 1/ the license must allow the feature.</li><li>
    * 2/ the user must have access to the feature.</li><li>
	 * 3/ the user must have view access to the report.</li><li>
    * 4/ the user must have access to the report's survey.</li></ul>
    * The report and survey values of the form are then set from the stored objects.
    *
	 * @param mapping   the <code>ActionMapping</code> used to select this instance
	 * @param form      the <code>ActionForm</code> bean for this request (if any)
	 * @param request   the incoming <code>HttpServletRequest</code>
	 * @param response  the outgoing <code>HttpServletResponse</code>

    * @return forward   the action mapping that shall be forwarded to
    * @throws Exception propagated application exceptions
    */
   public ActionForward execute(ActionMapping mapping,
	ActionForm form,
	HttpServletRequest request,
	HttpServletResponse response) throws Exception {

		// Get the current user.
		User user = AdminViewUtils.getCurrentUser(request);

      // The license, the feature, the report permission and the survey access are checked in this
      // order before any handler runs. Each failure returns without dispatching.
      ReportFilterForm filterForm = (ReportFilterForm)form;

		// 1/ Check so that the calling environment is entitled to the applied feature.
		if (!SystemGlobals.hasLicenseLevel(1)) {
			return forwardAlternate(mapping, request, response, (AdminActionForm)form);
		}

		// 2/ Check so that this user is not trying to access unlicensed features.
		if (!AccessControl.hasFeatureAccess(user, 9)) {
      	AppLog.info(buildUserLabel(user) + StringTable.get(474463));
			return forwardTertiary(mapping, request, response, filterForm);
		}

		// 3/ Load the report and its survey.
		long reportId = Util.getRequestLongValue(request, StringTable.get(407268), filterForm.getReportId());

		// The report id comes from the request parameter, with the form value as the fallback. The
		// survey id is always taken from the loaded report, never from the request.
		SurveyDocument definition = ReportManager.openReport(user, reportId, 0);
		long surveyId = definition.getDefinitionId();
		Survey session = SurveyManager.getSurvey(user, surveyId);
		String surveyName = session.getSessionOwner();

      // 4.a/ Check so that the user has view access to the report.
      if (!ReportManager.hasReportPermission(user,
         reportId, surveyId,
         2)) {

         AppLog.info(buildUserLabel(user) +
            StringTable.get(467788) + definition.getHeader() + StringTable.get(402707) +
            reportId + StringTable.get(359170) + surveyName + StringTable.get(402707) +
            surveyId + StringTable.get(387539));
         return forwardTertiary(mapping, request, response, filterForm);
      }

      // 5/ Check so that the calling user has access to work with this questionnaire.
		if (AdminViewUtils.isAccessDenied(user, session)) {
         AppLog.info(buildUserLabel(user) + StringTable.get(474506) +
            surveyName + StringTable.get(402707) + surveyId + StringTable.get(387539));
			return forwardPrimary(mapping, request, response, filterForm);
		}

		// Apply authenticated values:
      filterForm.setReportId(definition.getId());
      filterForm.setReportName(definition.getHeader());
      filterForm.setSurveyName(session.getSessionOwner());
		filterForm.setSurveyId(session.getSessionId());

		// This is only reached when all checks pass, and it dispatches to the handler for the
		// requested action.
		return super.execute(mapping, form, request, response);
	}

   /**
    * Shows the list of filters of the report.
    *
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form    The ActionForm for the current request.
	 * @param request The incoming request instance.
	 * @param response The HTTP response.
	 * @exception Exception if the application business logic throws an exception
    */	
   public ActionForward viewReportFilterList(ActionMapping mapping,
	ActionForm form,
	HttpServletRequest request,
	HttpServletResponse response) throws Exception {

      ReportFilterForm filterForm = (ReportFilterForm)form;
      User user = AdminViewUtils.getCurrentUser(request);
      SurveyDocument definition = ReportManager.openReport(user, filterForm.getReportId(), 0);

      // Prepare with list contents.
      filterForm.setFilterList(AdminTableBuilder.buildGroupRowsTable(user, definition));
      filterForm.setResourceName(definition.getHeader());

		// Add notices about the state of the report.
		ActionMessages messages = new ActionMessages();
		// A validated report gets a notice. A report without warnings gets a warning message.
		if (definition.getValidated()) {
			addNoticeMessage(messages, StringTable.get(473688));
		}
		if (!definition.getHasWarnings()) {
			addWarningMessage(messages, StringTable.get(468998));
		}
      AppLog.info(buildUserLabel(user) + StringTable.get(474412) +
         filterForm.getReportName() + StringTable.get(402707) + filterForm.getReportId() + StringTable.get(468470) +
         filterForm.getSurveyId());

      // Header level -1 is the list page.
      populateSuperForm(mapping, filterForm, request, response, -1);
      return forwardWithMessages(mapping, request, StringTable.get(473511), messages, null);
   }

   /**
    * Forward to the page with empty input fields.
    *
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form    The ActionForm for the current request.
	 * @param request The incoming request instance.
	 * @param response The HTTP response.
	 * @exception Exception if the application business logic throws an exception
    */	
   public ActionForward viewAddReportFilter(ActionMapping mapping,
	ActionForm form,
	HttpServletRequest request,
	HttpServletResponse response) throws Exception {

      ReportFilterForm filterForm = (ReportFilterForm)form;
      User user = AdminViewUtils.getCurrentUser(request);
   
		SurveyDocument definition = ReportManager.openReport(user, filterForm.getReportId(), 0);

		ActionMessages messages = new ActionMessages();
		// A validated report cannot get new groups, so the list is shown with the notice.
		if (definition.getValidated()) {
			addNoticeMessage(messages, StringTable.get(473688));
			saveMessages(request, messages);
			return viewReportFilterList(mapping, form, request, response);
		}

      Survey session = SurveyManager.getSurvey(user, filterForm.getSurveyId());

      // Set default values:
      filterForm.setFilterPos(-1);          // -1 signifies new group
      filterForm.setFilterType(StringTable.get(419817));

      // Populate reusable filter selection list. It must be re-populated after 
      // any forwards to the data entry page.
      filterForm.setReusableFilters(Utilities.getReusableFilters(session, user));

      // Set header and tab label.
      filterForm.setResourceName(Utilities.getText(StringTable.get(474211), filterForm.getUserLanguage()));

      // Fresh page view, set the confirm exit flag to true.
      filterForm.setConfirmExit(true);

      AppLog.info(buildUserLabel(user) + StringTable.get(474367) +
			filterForm.getReportName() + StringTable.get(402707) + filterForm.getReportId() + StringTable.get(359170) +
         session.getSessionOwner() + StringTable.get(402707) + filterForm.getSurveyId() + StringTable.get(387539));
      populateSuperForm(mapping, filterForm, request, response, -2);
      return forwardTo(mapping, request, StringTable.get(474132));
   }

   /**
    * The user clicks the continue button. Check if there is a filter name and
    * a filtering category, and prepare the selected input components.
    *
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form    The ActionForm for the current request.
	 * @param request The incoming request instance.
	 * @param response The HTTP response.
	 * @exception Exception if the application business logic throws an exception
    */	
   public ActionForward viewAddReportFilterContinue(ActionMapping mapping,
	ActionForm form,
	HttpServletRequest request,
	HttpServletResponse response) throws Exception {

      ReportFilterForm filterForm = (ReportFilterForm)form;
      User user = AdminViewUtils.getCurrentUser(request);
		Survey session = SurveyManager.getSurvey(user, filterForm.getSurveyId());

      // The name and category checks run before any entry component is prepared. On error the user
      // returns to the add page with its reusable list rebuilt.
      ActionMessages messages = validateFilterCriteria(filterForm);
      if (hasAnyMessages(messages)) {
         // Fetch fresh reusable filters. In case of user data-entry error, the list
         // must be repopulated.
         filterForm.setReusableFilters(Utilities.getReusableFilters(session, user));

         // This is the page to return to, in case of data entry error.
         filterForm.setAction(StringTable.get(474293));
         populateSuperForm(mapping, filterForm, request, response, -2);

         return forwardWithMessages(mapping, request, StringTable.get(474132), null, messages);
      }

      // If checked, render the question conditions.
      if (filterForm.getQuestionResponses()) {
         // Passing null conditions renders the question criteria with nothing preselected.
         filterForm.setQuestionConditionHTML(SurveyQuestionRenderer.renderSurvey(user, session, null));
      }

      // If checked, then prepare the list selection component of the page.
      if (filterForm.getResponseLanguage()) {
         filterForm.setSurveyLanguages(Utilities.getSurveyLanguages(session, user));
      }

      // If checked, then prepare the entry date patterns.
      if (filterForm.getDateRange()) {
         setDatePatternFields(filterForm, Utilities.getDateFormat(user), null, null);
      }

      // Set save warning.
      filterForm.setSaveWarning(Utilities.getText(StringTable.get(473480), filterForm.getUserLanguage()));

      AppLog.info(buildUserLabel(user) + StringTable.get(474313) +
			filterForm.getReportName() + StringTable.get(402707) + filterForm.getReportId() + StringTable.get(359170) +
         session.getSessionOwner() + StringTable.get(402707) + filterForm.getSurveyId() + StringTable.get(387539));
      populateSuperForm(mapping, filterForm, request, response, -2);

      // Forward to the entry page.
      return forwardTo(mapping, request, StringTable.get(473845));

   }

   /**
    * Prefill the add page from a selected reusable filter.
    *
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form    The ActionForm for the current request.
	 * @param request The incoming request instance.
	 * @param response The HTTP response.
	 * @exception Exception if the application business logic throws an exception
    */	
   public ActionForward viewAddReusableFilter(ActionMapping mapping,
	ActionForm form,
	HttpServletRequest request,
	HttpServletResponse response) throws Exception {

      ReportFilterForm filterForm = (ReportFilterForm)form;
      User user = AdminViewUtils.getCurrentUser(request);
      Survey session = SurveyManager.getSurvey(user, filterForm.getSurveyId());

      // The reusable filter only decides which categories are checked. Its values are filled in on
      // continue.
      ReportSpec filter = loadReusableFilter(filterForm, user);
      setFormFromFilter(filterForm, filter);

      // Fetch fresh reusable filters.
      filterForm.setReusableFilters(Utilities.getReusableFilters(session, user));

      filterForm.setResourceName(Utilities.getText(StringTable.get(474211), filterForm.getUserLanguage()));

      // Set "add" mode.
      filterForm.setFilterPos(-1);

      AppLog.info(buildUserLabel(user) + StringTable.get(474239) +
			filterForm.getReportName() + StringTable.get(402707) + filterForm.getReportId() + StringTable.get(359170) +
         session.getSessionOwner() + StringTable.get(402707) + filterForm.getSurveyId() + StringTable.get(387539));
      populateSuperForm(mapping, filterForm, request, response, -2);
      return forwardTo(mapping, request, StringTable.get(474132));
   }

   /**
    * Called when the user presses the <i>Continue</i> button.
    *
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form    The ActionForm for the current request.
	 * @param request The incoming request instance.
	 * @param response The HTTP response.
	 * @exception Exception if the application business logic throws an exception
    */	
   public ActionForward viewAddReusableFilterContinue(ActionMapping mapping,
	ActionForm form,
	HttpServletRequest request,
	HttpServletResponse response) throws Exception {

      ReportFilterForm filterForm = (ReportFilterForm)form;
      User user = AdminViewUtils.getCurrentUser(request);

      ActionMessages messages = validateFilterCriteria(filterForm);
      if (hasAnyMessages(messages)) {
         filterForm.setAction(StringTable.get(474110));
         populateSuperForm(mapping, filterForm, request, response, -2);
         return forwardWithMessages(mapping, request, StringTable.get(474132), null, messages);
      }

      Survey session = SurveyManager.getSurvey(user, filterForm.getSurveyId());
      // The reusable filter is loaded again on continue, because the form keeps only its
      // reference.
      ReportSpec filter = loadReusableFilter(filterForm, user);
      // This fills the inputs of the checked categories with the reusable filter's values.
      appendFilterValues(filterForm, user, session, filter);

      AppLog.info(buildUserLabel(user) + StringTable.get(474148) +
			filterForm.getReportName() + StringTable.get(402707) + filterForm.getReportId() + StringTable.get(359170) +
         session.getSessionOwner() + StringTable.get(402707) + filterForm.getSurveyId() + StringTable.get(387539));
      populateSuperForm(mapping, filterForm, request, response, -2);
      return forwardTo(mapping, request, StringTable.get(473845));
   }

   /**
    * Forward to the edit page.
    *
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form    The ActionForm for the current request.
	 * @param request The incoming request instance.
	 * @param response The HTTP response.
	 * @exception Exception if the application business logic throws an exception
    */	
   public ActionForward viewEditReportFilter(ActionMapping mapping,
	ActionForm form,
	HttpServletRequest request,
	HttpServletResponse response) throws Exception {

      ReportFilterForm filterForm = (ReportFilterForm)form;
      User user = AdminViewUtils.getCurrentUser(request);

      long reportId = filterForm.getReportId();

      SurveyDocument definition = ReportManager.openReport(user, reportId, 0);

		// Get the selected filter.
      int filterPos = Util.getRequestIntValue(request, StringTable.get(474054), 0);
      // The position defaults to 0 when the request has no position parameter.
      ReportSpec filter = definition.getGroup(filterPos);

		ActionMessages messages = new ActionMessages();
		// A validated report cannot be edited. The list is shown with a notice instead of the edit
		// page.
		if (definition.getValidated()) {
			addNoticeMessage(messages, StringTable.get(473688));
			saveMessages(request, messages);
			return viewReportFilterList(mapping, form, request, response);
		}

      // Set all input values, which are identical to an input value from ADD.
      setFormFromFilter(filterForm, filter);

      // Edit values, specific for this mode.
      filterForm.setFilterName(filter.getName());
      // A position of 0 or more puts saveReportFilter into edit mode for this group.
      filterForm.setFilterPos(filterPos);

      // Set page resources.
      filterForm.setResourceName(filter.getName());

      // Fresh page view, set the confirm exit flag to true.
      filterForm.setConfirmExit(true);

      AppLog.info(buildUserLabel(user) + StringTable.get(474064) +
			filter.getName() + StringTable.get(359162) + filter.getSize() + StringTable.get(468458) +
			filterForm.getReportName() + StringTable.get(402707) + reportId + StringTable.get(359170) +
			filterForm.getSurveyName() + StringTable.get(402707) + filterForm.getSurveyId() + StringTable.get(387539));
      populateSuperForm(mapping, filterForm, request, response, -3);
      return forwardTo(mapping, request, StringTable.get(473957));
   }

   /**
    * Called when the user presses the <i>Continue</i> button on the edit page;
    * if the user input contains an error, forward back to the edit page.
    *
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form    The ActionForm for the current request.
	 * @param request The incoming request instance.
	 * @param response The HTTP response.
	 * @exception Exception if the application business logic throws an exception
    */	
   public ActionForward viewEditReportFilterContinue(ActionMapping mapping,
	ActionForm form,
	HttpServletRequest request,
	HttpServletResponse response) throws Exception {

      ReportFilterForm filterForm = (ReportFilterForm)form;
      User user = AdminViewUtils.getCurrentUser(request);

      ActionMessages messages = validateFilterCriteria(filterForm);
      if (hasAnyMessages(messages)) {
         filterForm.setAction(StringTable.get(473936));
         populateSuperForm(mapping, filterForm, request, response, -3);
         return forwardWithMessages(mapping, request, StringTable.get(473957), null, messages);
      }

		// Get the selected filter.
      long reportId = filterForm.getReportId();
      SurveyDocument definition = ReportManager.openReport(user, reportId, 0);
      // The group position comes from the form, set when the edit page was opened, not from the
      // request.
      ReportSpec filter = definition.getGroup(filterForm.getFilterPos());

      Survey session = SurveyManager.getSurvey(user, filterForm.getSurveyId());
      appendFilterValues(filterForm, user, session, filter);

      AppLog.info(buildUserLabel(user) + StringTable.get(473974) +
			filter.getName() + StringTable.get(359162) + filter.getSize() + StringTable.get(468458) +
			filterForm.getReportName() + StringTable.get(402707) + reportId + StringTable.get(359170) +
			filterForm.getSurveyName() + StringTable.get(402707) + filterForm.getSurveyId() + StringTable.get(387539));
      populateSuperForm(mapping, filterForm, request, response, -3);
      return forwardTo(mapping, request, StringTable.get(474029));

   }

   /**
    * Save the report filter.
    *
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form    The ActionForm for the current request.
	 * @param request The incoming request instance.
	 * @param response The HTTP response.
	 * @exception Exception if the application business logic throws an exception
    */	
	public ActionForward saveReportFilter(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) throws Exception {

      ReportFilterForm filterForm = (ReportFilterForm)form;
      User user = AdminViewUtils.getCurrentUser(request);
      Survey session = SurveyManager.getSurvey(user, filterForm.getSurveyId());
		SurveyDocument definition = ReportManager.openReport(user, filterForm.getReportId(), 0);

		// 0/ Check the state of the report.
		ActionMessages messages = new ActionMessages();
      ActionMessages inputMessages = null;
      ArrayList conditions = null;
		// A validated report accepts no group changes. Input is not even checked, and only the
		// notice is shown.
		if (definition.getValidated()) {
			addNoticeMessage(messages, StringTable.get(473688));
		} else {
         // 1/ Check mandatory fields.
         inputMessages = validateFilterInput(filterForm, user);

         // 2/ Read questionnaire filter criteria.
         if (filterForm.getQuestionResponses()) {
            // This stays null when question responses are not checked. The new-group and merge
            // paths both accept null conditions.
            conditions =
               readQuestionConditions(request, session, inputMessages);

            // 2.a/ Must have at least one valid criteria.
            if (conditions == null || conditions.size() < 1) {
               addInfoMessage(inputMessages, StringTable.get(473780));
            }
         }
   	}

		// This branch is taken when the report is validated or any input message exists. In that
		// case nothing is stored, and the entry page is rebuilt from the posted values.
		if (!(messages.isEmpty() && !hasAnyMessages(inputMessages))) {
         filterForm.setAction(StringTable.get(473817));

         // Populate wizard with posted criteria:
         if (filterForm.getQuestionResponses()) {
            // The posted conditions are passed back so the question criteria the user entered are
            // shown again, not the empty ones.
            filterForm.setQuestionConditionHTML(SurveyQuestionRenderer.renderSurvey(user, session, conditions));
         }

         // If checked, then prepare the list selection component of the page.
         if (filterForm.getResponseLanguage()) {
            filterForm.setSurveyLanguages(Utilities.getSurveyLanguages(session, user));
         }

         // Setup superform and forward back to page.
         populateSuperForm(mapping, filterForm, request, response, -2);
         return forwardWithMessages(mapping, request, StringTable.get(473845), messages, inputMessages);
		}

      ReportSpec filter;
      int filterPos = filterForm.getFilterPos();
      // A position of -1, set by the add and reusable-filter views, creates a new group. Any
      // position from 0 up edits the stored group at that position.
      if (filterPos >= 0) {
         // Edit existing filter:
   		filter = definition.getGroup(filterPos);
      } else {
         // Create new filter:
   		filter = new ReportSpec();
      }
      copyFormToFilter(filterForm, user, filter);
      filter.setEnabled(true);

      if (filterPos >= 0) {
         // The new group gets the posted conditions directly. An edited group merges them so the
         // stored rule ids survive.
         mergeConditions(conditions, filter); // merge the posted conditions with the stored ones
   		definition.updateGroup(filter);
         AppLog.info(buildUserLabel(user) + StringTable.get(473869) +
            filter.getSize() + StringTable.get(468458) +
            filterForm.getReportName() + StringTable.get(402707) + filterForm.getReportId() +
            StringTable.get(359170) + filterForm.getSurveyName() +
            StringTable.get(387533) + filterForm.getSurveyId() + StringTable.get(387539));
      } else {
         filter.setConditions(conditions);
   		definition.saveNewGroup(filter);
         // This is called when a group is added or removed, not when one is edited.
         ReportManager.updateHasData(filterForm.getSurveyId());
         AppLog.info(buildUserLabel(user) + StringTable.get(473901) +
            filter.getSize() + StringTable.get(468458) +
            filterForm.getReportName() + StringTable.get(402707) + filterForm.getReportId() +
            StringTable.get(359170) + filterForm.getSurveyName() +
            StringTable.get(387533) + filterForm.getSurveyId() + StringTable.get(387539));
      }

      // This runs after the group change, so result collection sees the updated set of groups.
      ValueFormatter.getInstance().collectResults(definition, session);

      String[][] forwardParameters = {
         {StringTable.get(256486), StringTable.get(473743)},
         {StringTable.get(407268), filterForm.getReportId() + ""}
      };
      // The response is a redirect to the list rather than a forward, so reloading the resulting
      // page does not post the save again.
      return createRedirect(mapping, request, StringTable.get(473764), forwardParameters);
   }

   /**
    * Delete a report filter, called from the listing page.
    *
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form    The ActionForm for the current request.
	 * @param request The incoming request instance.
	 * @param response The HTTP response.
	 * @exception Exception if the application business logic throws an exception
    */	
	public ActionForward deleteReportFilter(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) throws Exception {

      ReportFilterForm filterForm = (ReportFilterForm)form;
      User user = AdminViewUtils.getCurrentUser(request);

		// 1/ Load the survey.
      long surveyId = filterForm.getSurveyId();
      Survey session = SurveyManager.getSurvey(user, surveyId);

		// 2/ Load the report and the selected filter position.
      long reportId = filterForm.getReportId();
      SurveyDocument definition = ReportManager.openReport(user, reportId, 0);
      int filterPos = filterForm.getFilterPos();

		ActionMessages messages = new ActionMessages();
		// A validated report cannot lose groups. The list is shown again with the notice and
		// nothing is removed.
		if (definition.getValidated()) {
			addNoticeMessage(messages, StringTable.get(473688));
			saveMessages(request, messages);
			return viewReportFilterList(mapping, form, request, response);
		}

      // The group is removed by its position in the report, taken from the form.
      definition.removeGroup(filterPos);
      ReportManager.updateHasData(surveyId);
      AppLog.info(buildUserLabel(user) + StringTable.get(473712) +
         filterForm.getReportName() + StringTable.get(402707) + reportId +
         StringTable.get(359170) + filterForm.getSurveyName() +
         StringTable.get(387533) + surveyId + StringTable.get(387539));

      // This runs after the removal, so results are collected without the removed group.
      ValueFormatter.getInstance().collectResults(definition, session);

      String[][] forwardParameters = {
         {StringTable.get(256486), StringTable.get(473743)},
         {StringTable.get(407268), filterForm.getReportId() + ""}
      };
      return createRedirect(mapping, request, StringTable.get(473764), forwardParameters);
	}

   /**
    * Load sublinks, header and breadcrumbs to the calling form.
    *
    * @param mapping the mapping used in this request
    * @param form The form bean containing all values
    * @param request the request that carries the current invocation
    * @param response the outgoing response
    * @param pageLevel the page level that decides the header to show
    * @throws Exception if loading the page data fails
    */
   protected void populateSuperForm(ActionMapping mapping,
      AdminActionForm form,
      HttpServletRequest request,
      HttpServletResponse response,
      int pageLevel) throws Exception {

      ReportFilterForm filterForm = (ReportFilterForm)form;
      long surveyId = filterForm.getSurveyId();

      long reportId = filterForm.getReportId();
      loadObjectNavigation(mapping, form, request, surveyId);
      loadBreadcrumbs(mapping, form, request, reportId, 8);

      String[][] forwardParameters =  {
         {StringTable.get(-23318), surveyId + ""},
         {StringTable.get(407268), reportId + ""}
      };

      loadPageActions(mapping, form, request, StringTable.get(473511), forwardParameters);

      // Render header information according to current page view level!
      switch (pageLevel) {
         case -1:
            setPageHeader(form, StringTable.get(473528), StringTable.get(473556), filterForm.getResourceName());
            break;
         case -2:
            setPageHeader(form, StringTable.get(473575), StringTable.get(473607), filterForm.getResourceName());
            break;
         case -3:
            setPageHeader(form, StringTable.get(473632), StringTable.get(473665), filterForm.getResourceName());
            break;
      }

   }

   //------------ UTILITY METHODS ------------//

   /**
    * Load the reusable filter selected in the form.
    *
    * @param form the form bean containing all values
    */
   private ReportSpec loadReusableFilter(ReportFilterForm form, User user) throws SurveyException {
      String filterRef = form.getReusableFilter();
      // The reference has the form "<reportId><separator><position>", for example "12", then the
      // separator, then "3". It is split at the first separator. The position part starts one
      // character after it, so the separator must be a single character. A reference without a
      // separator, or with non-numeric parts, throws before any report is opened.
      long reoportId = Long.parseLong(filterRef.substring(0, filterRef.indexOf(StringTable.get(471307))));
      int filterPos = Integer.parseInt(filterRef.substring(filterRef.indexOf(StringTable.get(471307)) + 1));
      SurveyDocument definition = ReportManager.openReport(user, reoportId, 0);
      return definition.getGroup(filterPos);
   }

   /**
    * Set checkbox options.
    *
    * @param form the form bean containing all values
    */
   private void setFormFromFilter(ReportFilterForm form, ReportSpec filter) {
      // Initialize filter type.
      form.setFilterType(filter.getFilterType() + "");

      // If there are days, check the respective checkbox.
      if (filter.getCount() > 0) {
         form.setLastNDays(true);
      }

      // If there are dates, check the respective checkbox.
   	long startTime = filter.getStartTime();
   	long endTime = filter.getEndTime();
      // A start or end time of 0 means that bound is unset. This matches the 0L that
      // copyFormToFilter stores for an empty date.
      if (startTime > 0 || endTime > 0) {
         form.setDateRange(true);
      }

      // If there are question conditions, check the respective checkbox.
      if (filter.getConditions() != null && filter.getConditions().size() > 0) {
         form.setQuestionResponses(true);
      }

      // If there are languages, check the respective checkbox.
      if (filter.getLanguages() != null && filter.getLanguages().length > 0) {
         form.setResponseLanguage(true);
      }
   }

   /**
    * Set input values to all dynamic components to a form.
    *
    * @param form the form bean containing all values
    */
   private void appendFilterValues(ReportFilterForm form,
         User user,
         Survey session,
         ReportSpec filter) throws Exception {

      // If checked, then fetch days and pass to field.
      if (form.getLastNDays()) {
         // Both the checkbox and a count above 0 are required. A checked box over a stored count
         // of 0 leaves the field as it is.
         long count = filter.getCount();
         if (count > 0) {
            form.setNoOfDays(count + "");
         }
      }

      // If checked, then fetch date span and pass to fields.
      if (form.getDateRange()) {

      	SimpleDateFormat formatter = Utilities.getDateFormat(user);
         long startTime = filter.getStartTime();
         long endTime = filter.getEndTime();

         Date entryStartDate = null;
         Date entryStopDate = null;

         // Only bounds above 0 are shown. The dates are also passed on so the date picker opens at
         // the stored months.
         if (startTime > 0) {
            entryStartDate = new Date(startTime);
            form.setStartDate(formatter.format(entryStartDate));
         }
         if (endTime > 0) {
            entryStopDate = new Date(endTime);
            form.setStopDate(formatter.format(entryStopDate));
         }
         // This gets null for an unset bound, and the matching millisecond field is then left
         // untouched.
         setDatePatternFields(form, formatter, entryStartDate, entryStopDate);
      }

      // If checked, then render the stored question conditions.
      if (form.getQuestionResponses()) {
         form.setQuestionConditionHTML(SurveyQuestionRenderer.renderSurvey(user, session, filter.getConditions()));
      }

      // If checked, then prepare the list selection component of the page.
      if (form.getResponseLanguage()) {
         form.setSurveyLanguages(Utilities.getSurveyLanguages(session, user));

         // Mark selected response language(s).
         String[] languages = filter.getLanguages();
         if (languages != null && languages.length > 0) {
            form.setSelectedLanguages(languages);
         }
      }

      // Set save warning.
      form.setSaveWarning(Utilities.getText(StringTable.get(473480), form.getUserLanguage()));

   }

   /**
    * Set the date pattern values used by the date picker.
    *
    * @param form the form bean containing all values
    */
   private void setDatePatternFields(ReportFilterForm form,
         SimpleDateFormat formatter,
         Date startDate,
         Date endDate) {
      // The localized pattern is shown to the user. The raw pattern, after placeholder resolution,
      // drives the calendar widget.
      form.setDatePattern(formatter.toLocalizedPattern());
      form.setCalendarDateFormat(PlaceholderResolver.resolve(formatter.toPattern()));

      // Millis for start and stop are used to display proper months when
      // entering dates.
      Calendar calendar = formatter.getCalendar();
      if (startDate != null) {
         calendar.setTime(startDate);
         form.setLocalStartDateMillisec(calendar.getTimeInMillis());
      }
      if (endDate != null) {
         calendar.setTime(endDate);
         form.setLocalStopDateMillisec(calendar.getTimeInMillis());
      }
   }

   /**
    * Copy all user parameters to the supplied data object.
    *
    * @param form the form holding user supplied values
    * @param filter the data object providing storage destination
    * @throws ParseException if a date cannot be parsed
    */
   private void copyFormToFilter(ReportFilterForm form,
      User user,
      ReportSpec filter) throws ParseException {

      // Time stamps must be mapped in the correct format.
   	DateFormat formatter = Utilities.getDateFormat(user);

      filter.setName(form.getFilterName());
      filter.setFilterType(Integer.parseInt(form.getFilterType()));

      // Save days if entered.
      if (form.getNoOfDays() != null) {
         // noOfDays must be null or an integer string. validateFilterInput checks it only when
         // last-N-days is checked.
         filter.setCount(Integer.parseInt(form.getNoOfDays()));
      } else {
         // A count of 0 means no last-N-days limit. setFormFromFilter and appendFilterValues treat
         // 0 as unset.
         filter.setCount(0);
      }

      // Save dates if entered.
      String dateTime = form.getStartDate();
		if (!Utilities.isNullOrEmpty(dateTime)) {
   		// The date is parsed with the user's date format, the same one used to display it, so a
   		// stored value shows again as entered.
   		filter.setStartTime(formatter.parse(dateTime).getTime());
      } else {
   		filter.setStartTime(0L);
      }
      dateTime = form.getStopDate();
		if (!Utilities.isNullOrEmpty(dateTime)) {
   		filter.setEndTime(formatter.parse(dateTime).getTime());
      } else {
   		filter.setEndTime(0L);
      }

      // Save languages if they are selected.
      String[] languages = form.getSelectedLanguages();
      // When no languages are posted, the filter keeps the languages it already has.
      if (languages != null) {
   		filter.setLanguages(languages);
      }

      if (form.getInvitations()) {
         // Conditions are set by the caller.
      }

   }

   /**
    * <p>Validates that a filter name and at least one filtering category
    * are supplied.</p>
    */
   private ActionMessages validateFilterCriteria(ReportFilterForm form) {

      ActionMessages messages = new ActionMessages();

      // Name must be filled.
      if (Utilities.isNullOrEmpty(form.getFilterName())) {
         // An empty name blocks the continue step on both the add and edit paths.
         addReversedMessage(messages, StringTable.get(473398), StringTable.get(473430));
      }

      // User must choose at least one filtering category.
      boolean checked = form.getLastNDays() || form.getQuestionResponses() || form.getResponseLanguage() ||
         form.getDateRange() || form.getInvitations();
      // The invitations category counts as a choice here, but no field is checked for it in
      // validateFilterInput.
      if (!checked) {
         addInfoMessage(messages, StringTable.get(473441));
      }

      return messages;
   }

   /**
    * <p>Validates the input of the checked filtering categories.</p>
    */
   private ActionMessages validateFilterInput(ReportFilterForm form, User user) {

      ActionMessages messages = new ActionMessages();
      DateFormat formatter = Utilities.getDateFormat(user);

      // Date range is checked?
      if (form.getDateRange()) {
         String startTime = form.getStartDate();
         String stopTime = form.getStopDate();
         Date startDate = null;
         Date stopDate = null;
         // At least one of the two dates is required. Either bound may be left empty for an
         // open-ended range.
         if (Utilities.isNullOrEmpty(startTime) && Utilities.isNullOrEmpty(stopTime)) {
            addReversedMessage(messages, StringTable.get(473094), StringTable.get(473133));
         }
         if (!Utilities.isNullOrEmpty(startTime)) {
            try {
               startDate = formatter.parse(startTime);
            } catch (ParseException e) {
               addReversedMessage(messages, StringTable.get(473143), StringTable.get(473133));
            }
         }
         if (!Utilities.isNullOrEmpty(stopTime)) {
            try {
               stopDate = formatter.parse(stopTime);
            } catch (ParseException e) {
               addReversedMessage(messages, StringTable.get(473183), StringTable.get(473222));
            }
         }
         // Start and stop may be equal. Only a start after the stop is rejected.
         if (startDate != null && stopDate != null && startDate.compareTo(stopDate) > 0) {
            addReversedMessage(messages, StringTable.get(473231), StringTable.get(473222));
         }
      }

      // Last n checked?
      if (form.getLastNDays()) {
         String days = form.getNoOfDays();
         if (Utilities.isNullOrEmpty(days)) {
            addReversedMessage(messages, StringTable.get(473266), StringTable.get(473301));
         } else if (!Util.isPositiveInt(days, false)) {
            addReversedMessage(messages, StringTable.get(473310), StringTable.get(473301));
         }
      }

      if (form.getResponseLanguage()) {
         String[] languages = form.getSelectedLanguages();
         if (languages == null || languages.length == 0) {
            addReversedMessage(messages, StringTable.get(473344), StringTable.get(473380));
         }
      }

      return messages;
   }

   /**
     * Reads the question conditions posted in the request.
     */
   private ArrayList readQuestionConditions(HttpServletRequest request, Survey session, ActionMessages messages) throws DataException {

      ArrayList conditions = new ArrayList(5);

      int questionCount = session.getSessionCount();
      // Questions are numbered from 1 up to and including the count. The same number i builds the
      // request parameter names, so it must match the numbering used by SurveyQuestionRenderer.
      for (int i = 1; i <= questionCount; i++) {

         Question question = session.getQuestion(i);
         long flag = question.getId();

         // According to the question type, extract the condition for this particular question.
         ValidatorSettings condition = null;
         // Question types other than 1 to 5 produce no condition and are silently left out of the
         // filter.
         switch (question.getType()) {
            case 1:
               condition = readSelectionCondition(request, i);
               break;
            case 2:
               condition = readRangeCondition(request, i, (TextQuestion)question, messages);
               break;
            case 3:
               condition = readSelectionComparisonCondition(request, i);
               break;
            case 4:
               condition = readCellCondition(request, i);
               break;
            case 5:
               condition = readTextCondition(request, i);
               break;
         }

         // Add condition to filter array.
         if (condition != null) {
            // The question id is stored as the flag so that mergeConditions can pair posted
            // conditions with stored ones.
            condition.setFlag(flag);
            conditions.add(condition);
         }
      }

      return conditions;
   }

   // Reads the selected row numbers of a question.
   private ValidatorSettings readSelectionCondition(HttpServletRequest request, int i) {

      ValidatorSettings condition = null;

      String[] selectedRows = request.getParameterValues(SurveyQuestionRenderer.questionId(i));
      if (selectedRows != null && selectedRows.length > 0) {
         condition = new ValidatorSettings();
         for (int n = 0; n < selectedRows.length; n++) {
            // Each row number is parsed from the posted value. A non-numeric value throws
            // NumberFormatException and aborts the whole save request.
            int row = Integer.parseInt(selectedRows[n]);
            CellValueRange range = new CellValueRange(row);
            range.setRow(row);
            condition.addItem(range);
         }
      }

      return condition;
   }

   // Reads the selected row numbers of a question and the comparison to apply.
   private ValidatorSettings readSelectionComparisonCondition(HttpServletRequest request, int i) {

      ValidatorSettings result = null;

      String[] days = request.getParameterValues(SurveyQuestionRenderer.questionId(i));

      if (days != null && days.length != 0){
	      result = new ValidatorSettings();
	      int day;
	      for (int j = 0; j < days.length; j++) {
	         day = Integer.parseInt(days[j]);
	         CellValueRange range = new CellValueRange(day);
	         range.setRow(day);
	         result.addItem(range);
	      }
      }

      if (result != null) {
         String comparison = request.getParameter(SurveyQuestionRenderer.comparisonName(i));
         if (comparison != null) {
            result.setComparison(Integer.parseInt(comparison));
         }
      }

      return result;
   }

   // Reads the lower and upper numeric bounds of a text question.
   private ValidatorSettings readRangeCondition(HttpServletRequest request,
                                          int i,
                                          TextQuestion question,
                                          ActionMessages messages) {

      boolean err = false;

      String lower = request.getParameter(SurveyQuestionRenderer.lowerName(i));
      String upper = request.getParameter(SurveyQuestionRenderer.upperName(i));

      // An untouched question, with both bounds empty, yields no condition rather than an
      // unbounded range.
      if (Utilities.isNullOrEmpty(lower) && Utilities.isNullOrEmpty(upper)) {
         return null;
      }

      ValidatorSettings result = new ValidatorSettings();
      CellValueRange range = new CellValueRange();
      result.addItem(range);

      // Line type 1 is read as whole numbers into the long bounds. Every other line type is read
      // as real numbers into the double bounds.
      if (question.getLineType() == 1) {

         // The bounds start at the extremes, so a one-sided range such as only "10" entered as
         // lower never trips the upper-below-lower check. If a bound fails to parse, it also stays
         // at its extreme, so only the parse error is reported.
         long minInt = Long.MIN_VALUE;
         long maxInt = Long.MAX_VALUE;

         if (!Utilities.isNullOrEmpty(lower)) {
            try {
               minInt = Long.parseLong(lower);
               range.setMinLong(minInt);
            } catch (NumberFormatException e) {
               err = true;
            }
         }
         if (!Utilities.isNullOrEmpty(upper)) {
            try {
               maxInt = Long.parseLong(upper);
               range.setMaxLong(maxInt);
            } catch (NumberFormatException e) {
               err = true;
            }
         }
         // With lower "10" and upper "5" this adds a message keyed to question number i. The range
         // is still returned, so the caller must check the messages before storing.
         if (maxInt < minInt) {
            addKeyedMessage(messages, StringTable.get(407426), StringTable.get(473014), (Object) new StringBuffer().append("").append(i).toString());
         }

      } else {

         // This uses -Double.MAX_VALUE, not Double.MIN_VALUE, because Double.MIN_VALUE is the
         // smallest positive double and would reject negative input.
         double minReal = -Double.MAX_VALUE;
         double maxReal = Double.MAX_VALUE;

         if (!Utilities.isNullOrEmpty(lower)) {
            try {
               minReal = Double.parseDouble(lower);
               range.setMinDouble(minReal);
            } catch (NumberFormatException e) {
               err = true;
            }
         }
         if (!Utilities.isNullOrEmpty(upper)) {
            try {
               maxReal = Double.parseDouble(upper);
               range.setMaxDouble(maxReal);
            } catch (NumberFormatException e) {
               err = true;
            }
         }
         if (maxReal < minReal) {
            addKeyedMessage(messages, StringTable.get(407426), StringTable.get(473014), (Object) new StringBuffer().append("").append(i).toString());
         }

      }

      if (err) {
         // Report the data entry error for the checked question.
         addKeyedMessage(messages, StringTable.get(407426), StringTable.get(473058), (Object) new StringBuffer().append("").append(i).toString());
      }

      return result;
   }

   // Reads the selected text values of a question and the comparison to apply.
   private ValidatorSettings readTextCondition(HttpServletRequest request, int i) {

      ValidatorSettings result = null;

      String[] rows = request.getParameterValues(SurveyQuestionRenderer.questionId(i));

      if (rows != null && rows.length > 0) {
         result = new ValidatorSettings();
         String row;
         for (int j = 0; j < rows.length; j++) {
            row = rows[j];
            CellValueRange range = new CellValueRange();
            range.setText(row);
            result.addItem(range);
         }
      }

      if (result != null) {
         String comp = request.getParameter(SurveyQuestionRenderer.comparisonName(i));
         if (comp != null) {
            result.setComparison(Integer.parseInt(comp));
         }
      }

      return result;
   }

   // Reads the selected cells (row and column) of a question and the comparison to apply.
   private ValidatorSettings readCellCondition(HttpServletRequest request, int i) {

      ValidatorSettings result = null;

      String[] items = request.getParameterValues(SurveyQuestionRenderer.questionId(i));

      if (items != null && items.length > 0) {
         result = new ValidatorSettings();
         String item;
         for (int j = 0; j < items.length; j++) {
            // Each value is split into a row and a column at the separator.
            item = items[j];
            // Each posted cell value is "<row><separator><column>" and is split at the first
            // separator. A value without a separator makes substring throw.
            int index = item.indexOf(StringTable.get(471307));
            int row = Integer.parseInt(item.substring(0, index));
            int col = Integer.parseInt(item.substring(index + 1, item.length()));
            result.addItem(new CellValueRange(row, col));
         }
      }

      if (result != null) {
         String comp = request.getParameter(SurveyQuestionRenderer.comparisonName(i));
         if (comp != null) {
            result.setComparison(Integer.parseInt(comp));
         }
      }

      return result;
   }

   // Replaces the stored conditions with the posted ones, keeping the stored rule ids.
   private void mergeConditions(ArrayList conditions, ReportSpec filter) {
   	// There are three cases. If no conditions are stored, the posted list is taken as is. If
   	// nothing was posted, the stored conditions are cleared. Otherwise the posted list replaces
   	// the stored one and carries over rule ids.
   	ArrayList referenceConditions = filter.getConditions();
   	if (referenceConditions == null || referenceConditions.size() == 0) {
	      filter.setConditions(conditions);
   		return;
   	}
   	if (conditions == null || conditions.size() == 0) {
      	filter.setConditions((ArrayList)null);
   		return;
   	}

   	// Let the new conditions rule in this container and not the reference.
      int cnt = conditions.size();
   	for (int i = 0; i < cnt; i++) {
      	ValidatorSettings condition = (ValidatorSettings)conditions.get(i);
      	// Matching is by the flag, which readQuestionConditions sets to the question id. A posted
      	// condition for question 42 inherits the rule id of the stored condition for question 42.
      	// A posted condition with no stored match keeps the rule id it was built with.
      	ValidatorSettings refCondition = filter.findItemById(condition.getFlag());
      	if (refCondition != null) {
         	condition.setRuleId(refCondition.getRuleId());
      	}
   	}
   	filter.setConditions(conditions);
   }

}
