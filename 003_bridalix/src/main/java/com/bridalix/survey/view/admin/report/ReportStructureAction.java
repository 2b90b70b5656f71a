/*
 * A Struts dispatch action for the screens where an admin edits a report's structure: the list of
 * report elements, a two-step add/edit flow for one element, and delete and reorder. execute runs
 * before every handler and checks edition, feature access, report edit access and the survey lock.
 * It then loads report and survey identity into the ReportStructureForm before super.execute hands
 * control to the handler method named by the action parameter, as the redirect URLs built here
 * show. Across screens the form carries the element position (negative for a new element), the
 * selected questions and the plugin choices. The add/edit flow goes viewAddReportElement or
 * viewEditReportElement, then viewContinueReportElement, then saveElement, which redirects to
 * viewEditStructure.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IReportElement;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.surveyutil.PluginSelectBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class ReportStructureAction extends AdminViewDispatchAction {
	/**
	 * Logical forward names resolved by the Struts mapping through prepareForward; the two
	 * continue forwards lead to the second screen of the add/edit flow.
	 */
	private final static String FORWARD_REPORT_STRUCTURE = "reportStructure";
	private final static String FORWARD_REPORT_ELEMENT_EDIT = "reportElementEdit";
	private final static String FORWARD_REPORT_ELEMENT_CONTINUE_EDIT = "reportElementContinueEdit";
	private final static String FORWARD_REPORT_ELEMENT_CONTINUE_ADD = "reportElementContinueAdd";
	private final static String FORWARD_REPORT_ELEMENT_ADD = "reportElementAdd";

	/**
	 * Each failed check returns its own page and skips super.execute, so no handler runs. The
	 * report is loaded before the report access check because that check needs the report's survey
	 * id.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		User2 user = ActionUtil.getUser(request);
		ReportStructureForm f = (ReportStructureForm) form;
		
		if(!SystemGlobals.hasEdition(1)) {
			return prepareLimitedEditionPage(mapping, request, resp, (AdminActionForm) form);
		}
		if (!AccessControl.hasPluginFeatureAccess(user, 11)) {
			log.info(getLogStartText(user)+"does not have feature access to edit reports");
			return prepareNoAccessPage(mapping, request, resp, (AdminActionForm) form);
		}
		f.setDetailedStatsSupported(true);

		// The third argument is the fallback when the request has no reportId parameter, so posts
		// that carry the id only in the form still find the report.
		long reportId = Util.getRequestLongValue(request, "reportId", f.getReportId());
		Report report = ReportManager.getReport(user, reportId, 0);
		// The survey id is taken from the report, not from the request, so the access and lock
		// checks always concern the survey the report belongs to.
		long surveyId = report.getSurveyId(); 
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		String sName = survey.getSurveyName();
		
		// 2 = edit access
		if (!ReportManager.hasReportAccess(user, reportId, surveyId, 2)) {
			log.info(getLogStartText(user)+"does not have permission to modify report, report '"+report.getName()+"' (id "+reportId+")"+", survey '"+sName+"' (id "+surveyId+").");
			return prepareNoAccessPage(mapping, request, resp, f);
		}

		// The lock check comes after the access check, so a user without edit rights sees the
		// no-access page even when the survey is also locked.
		if(ActionUtil.isLockedForUser(user, survey)) {
			log.info(getLogStartText(user)+"tried to access 'report structure' screen, but survey is locked by another user, report '"+report.getName()+"' (id "+reportId+")"+", survey '"+sName+"' (id "+surveyId+").");
			return prepareSurveyLockedPage(mapping, request, resp, f);
		}

		// Handlers read surveyId, reportName and totalQuestionNo from the form instead of
		// reloading them; for example, copyFormToElement filters question numbers against
		// getTotalQuestionNo.
		f.setReportId(report.getReportId());
		f.setReportName(report.getName());
		f.setSurveyName(survey.getSurveyName());
		f.setSurveyId(survey.getSurveyId());
		f.setTotalQuestionNo(survey.getQuestionCount());

		return super.execute(mapping, form, request, resp);
	}

	/**
	 * Cancel from an element screen shows the structure list again; nothing from the form is
	 * written to the report.
	 */
	public ActionForward cancelled(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		return viewEditStructure(mapping, form, request, resp);
	}

	/**
	 * Goes from the second element screen back to the first. Question rows are rebuilt from the
	 * request's questionNo values, not from the form. Numbers outside 1..question count are
	 * dropped first, so toBitSet never sees a value that would give a negative bit index. A
	 * non-negative elementPos means an existing element is being edited; -1, set by
	 * viewAddReportElement, means a new one.
	 */
	@Override
	public ActionForward back(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		User2 user = ActionUtil.getUser(request);
		ReportStructureForm f = (ReportStructureForm) form;
		
		SurveyProxy survey = SurveyManager2.getSurvey(user, f.getSurveyId());

		f.setSelectQuestions(TableListGenerator.buildQuestionRows(survey, toBitSet(questionNumbersInRange(getSelectedQuestionNumbers(request), survey.getQuestionCount())), false, true, f.getUserLanguage()));			

		if (f.getElementPos() >= 0) {
			log.info(getLogStartText(user)+"goes to 'edit report element'-screen, report '"+f.getReportName()+"' (id "+f.getReportId()+")"+", survey '"+survey.getSurveyName()+"' (id "+f.getSurveyId()+").");
			populateSuperForm(mapping, f, request, resp, -3);
			return prepareForward(mapping, request, FORWARD_REPORT_ELEMENT_EDIT);
		} else {
			log.info(getLogStartText(user)+"goes to 'add report element'-screen, report '"+f.getReportName()+"' (id "+f.getReportId()+")"+", survey '"+survey.getSurveyName()+"' (id "+f.getSurveyId()+").");
			populateSuperForm(mapping, f, request, resp, -2);
			return prepareForward(mapping, request, FORWARD_REPORT_ELEMENT_ADD);
		}
	}

	/**
	 * The report is fetched again on each call, so after the save, delete and move redirects the
	 * list shows the current order. The invalid-report warning goes in the info-message slot; the
	 * error slot is null.
	 */
	public ActionForward viewEditStructure(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		ReportStructureForm f = (ReportStructureForm) form;		
		User2 user = ActionUtil.getUser(request);
		Report report = ReportManager.getReport(user, f.getReportId(), 0);
	
		f.setElementList(TableListGenerator.getReportElements(user, report));			
		f.setResourceName(report.getName());
		ActionMessages infoMessages = new ActionMessages();
		if(!report.isValid()) {
			addUserWarningMessage(infoMessages, "report.invalid");
		}
		log.info(getLogStartText(user)+"goes to 'report structure'-screen, report '"+f.getReportName()+"'(id "+f.getReportId()+"), survey id "+f.getSurveyId());
		populateSuperForm(mapping, f, request, resp, -1);
		return prepareForward(mapping, request, FORWARD_REPORT_STRUCTURE, infoMessages, null);
	}

	/**
	 * Setting elementPos to -1 marks the whole add flow; back, continue, validation and
	 * saveElement all branch on it. The empty BitSet means no question starts selected, and
	 * numeric precision starts at 2.
	 */
	public ActionForward viewAddReportElement(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		ReportStructureForm f = (ReportStructureForm) form;
		User2 user = ActionUtil.getUser(request);
		
		f.setElementName("");
		f.setHeading("");
		f.setDescription("");
		f.setElementPos(-1);
		f.setNumericPrecision(2);
		
		SurveyProxy survey = SurveyManager2.getSurvey(user, f.getSurveyId());		
		f.setSelectQuestions(TableListGenerator.buildQuestionRows(survey, new BitSet(), false, true, f.getUserLanguage()));			
		f.setResourceName(Utilities.getMessage("reportElement.createBoxTitle", f.getUserLanguage()));
		f.setConfirmExit(true);
		

		log.info(getLogStartText(user)+"goes to 'add report element'-screen, report '"+f.getReportName()+"'(id "+f.getReportId()+")"+", survey '"+survey.getSurveyName()+"' (id "+f.getSurveyId()+").");
		populateSuperForm(mapping, f, request, resp, -2);
		return prepareForward(mapping, request, FORWARD_REPORT_ELEMENT_ADD);
	}
	
	/**
	 * A missing elementPos parameter defaults to 0, which opens the first element. The position is
	 * stored in the form so continue, back and save address the same element.
	 */
	public ActionForward viewEditReportElement(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		ReportStructureForm f = (ReportStructureForm) form;
		User2 user = ActionUtil.getUser(request);
		
		int elementPos = Util.getRequestIntValue(request, "elementPos", 0);

		Report report = ReportManager.getReport(user, f.getReportId(), 0);
		ReportElement element = report.getElement(elementPos);
		f.setElementPos(elementPos);

		copyElementToForm(f, user, element);
		f.setResourceName(element.getName());
		f.setConfirmExit(true);

		log.info(getLogStartText(user)+"goes to 'edit report element'-screen, report '"+f.getReportName()+"' (id "+f.getReportId()+"), survey id "+f.getSurveyId());
		populateSuperForm(mapping, f, request, resp, -3);
		return prepareForward(mapping, request, FORWARD_REPORT_ELEMENT_EDIT);
	}
	
	/**
	 * Validation runs first; when it fails, the first screen is returned and cross-tab and plugin
	 * state are not computed.
	 */
	public ActionForward viewContinueReportElement(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		ReportStructureForm f = (ReportStructureForm) form;

		User2 user = ActionUtil.getUser(request);
		// The locale for the cross-tab messages comes from the user's preference language, while
		// question rows elsewhere use the form's user language.
		String lang = user.getPreferences().getLanguage();

		ActionForward validationError = validateElementForm(mapping, f, request, resp);
		if (validationError != null) {
			return validationError;
		}
		
		SurveyProxy survey = SurveyManager2.getSurvey(user, f.getSurveyId());
		setCrossTabState(f, survey, new Locale(lang));
		// For an existing element this also restores the plugin types saved on it, so they show as
		// selected on the second screen.
		loadPluginOptions(f, user);		
		
		f.setConfirmExit(true);

		if (f.getElementPos() >= 0) {
			populateSuperForm(mapping, f, request, resp, -3);			
			log.info(getLogStartText(user)+"continues to next 'edit report element'-screen, report '"+f.getReportName()+"'(id "+f.getReportId()+")"+", survey '"+survey.getSurveyName()+"' (id "+f.getSurveyId()+").");
			return prepareForward(mapping, request, FORWARD_REPORT_ELEMENT_CONTINUE_EDIT);
		} else {
			populateSuperForm(mapping, f, request, resp, -2);
			log.info(getLogStartText(user)+"continues to next 'add report element'-screen, report '"+f.getReportName()+"'(id "+f.getReportId()+")"+", survey '"+survey.getSurveyName()+"' (id "+f.getSurveyId()+").");
			return prepareForward(mapping, request, FORWARD_REPORT_ELEMENT_CONTINUE_ADD);
		}
	}
	
	/**
	 * The report is reloaded and the element is looked up by the position kept in the form; a
	 * negative position creates a fresh ReportElement instead.
	 */
	public ActionForward saveElement(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		ReportStructureForm f = (ReportStructureForm) form;
		
		User2 user = ActionUtil.getUser(request);
		long reportId = f.getReportId();
		Report report = ReportManager.getReport(user, reportId, 0);
		ReportElement element;
		int elementPos = f.getElementPos();
		if (elementPos >= 0) {
			element = report.getElement(elementPos);
		} else {
			element = new ReportElement(); 
		}

		// Question numbers are read from the request parameters here, not from the form, and
		// filtered against the form's total question count.
		copyFormToElement(request, f, element);
		if (elementPos >= 0) {
			report.updateElement(element);
			log.info(getLogStartText(user)+"has modified report element (position "+elementPos+") with id "+element.getReportElementId()+", report '"+report.getName()+"' (id "+reportId+")"+", survey id "+report.getSurveyId());
		} else {
			// Only new elements get default attributes, taken from the user's preference extra
			// data, and they are set before saveNewElement persists the element.
			element.createUserDefaultAttributes(user.getPreferences().getExtraData());
			report.saveNewElement(element);
			log.info(getLogStartText(user)+"has added a new report element (id "+element.getReportElementId()+"), report '"+report.getName()+"' (id "+reportId+")"+", survey id "+report.getSurveyId());
		}
		element.setValid(true);
		// Redirecting to viewEditStructure for the same report means reloading the result page
		// does not post the save again.
		return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, "reportStructure_do", new String[][] {{"action", "viewEditStructure"}, {"reportId", f.getReportId()+""}}));
	}

	/**
	 * Deletes by the position given in the request; a missing parameter defaults to 0, the first
	 * element. The redirect rebuilds the list from the changed report.
	 */
	public ActionForward deleteReportElement(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		ReportStructureForm f = (ReportStructureForm) form;
		
		User2 user = ActionUtil.getUser(request);

		Report report = ReportManager.getReport(user, f.getReportId(), 0);
		int elementPos = Util.getRequestIntValue(request, "elementPos", 0);
		
		report.deleteElement(elementPos);
		log.info(getLogStartText(user)+"has deleted report element (position "+elementPos+"), report '"+report.getName()+"' (id "+report.getReportId()+"), survey id "+report.getSurveyId());
		return prepareRedirect(mapping, request, "reportStructure_do", new String[][] {{"action", "viewEditStructure"}, {"reportId", f.getReportId()+""}});
	}
	
	/**
	 * The request position is the element's current place before the move; the log records it as
	 * the old position.
	 */
	public ActionForward moveElementUp(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		ReportStructureForm f = (ReportStructureForm) form;
		
		User2 user = ActionUtil.getUser(request);

		Report report = ReportManager.getReport(user, f.getReportId(), 0);
		int elementPos = Util.getRequestIntValue(request, "elementPos", 0);
		
		report.moveElementUp(elementPos);
		log.info(getLogStartText(user)+"has moved report element one position up (old position "+elementPos+"), report '"+report.getName()+"' (id "+report.getReportId()+"), survey id "+report.getSurveyId());
		return prepareRedirect(mapping, request, "reportStructure_do", new String[][] {{"action", "viewEditStructure"}, {"reportId", f.getReportId()+""}});
	}
	
	/**
	 * Same as moveElementUp, but passes the position to moveElementDown; the list is reloaded
	 * through the redirect.
	 */
	public ActionForward moveElementDown(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp) {
		ReportStructureForm f = (ReportStructureForm) form;
		
		User2 user = ActionUtil.getUser(request);

		Report report = ReportManager.getReport(user, f.getReportId(), 0);
		int elementPos = Util.getRequestIntValue(request, "elementPos", 0);
		
		report.moveElementDown(elementPos);
		log.info(getLogStartText(user)+"has moved report element one position down (old position "+elementPos+"), report '"+report.getName()+"' (id "+report.getReportId()+"), survey id "+report.getSurveyId());
		return prepareRedirect(mapping, request, "reportStructure_do", new String[][] {{"action", "viewEditStructure"}, {"reportId", f.getReportId()+""}});
	}

	// type: -1 = structure view, -2 = add element, -3 = edit element
	@Override
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int type) {
		// All three types set the same action menu with the survey and report ids and differ only
		// in icon and title key; any other type value leaves menu and page header unset.
		// Breadcrumbs and the context guide are set for every type.
		ReportStructureForm f = (ReportStructureForm)form;
		long surveyId = f.getSurveyId();
		long reportId = f.getReportId();

		setContextGuideSurvey(mapping, form, request, surveyId);
		setCrumbs(mapping, form, request, reportId, 8);			
		
		switch (type) {
		case -1:
			setActionMenu(mapping, form, request, "reportStructure", new String[][] {{"surveyId", surveyId+""},{"reportId", reportId+""}});
			setPageAttributes(form, "images/big/report_edit_48_48.png", "report.structure.title", f.getResourceName());
			break;
		case -2:
			setActionMenu(mapping, form, request, "reportStructure", new String[][] {{"surveyId", surveyId+""},{"reportId", reportId+""}});
			setPageAttributes(form, "images/big/element_add_48_48.png", "reportElement.createTitle", f.getResourceName());
			break;
		case -3:
			setActionMenu(mapping, form, request, "reportStructure", new String[][] {{"surveyId", surveyId+""},{"reportId", reportId+""}});
			setPageAttributes(form, "images/big/element_edit_48_48.png", "reportElement.editTitle", f.getResourceName());
		}
	}

	/**
	 * Fills the second screen's plugin choices. Only plugins that PluginManager lists for the
	 * IReportElement interface name and that report availableForReport as true are offered, each
	 * as a bean of class name and element type label. For an existing element, its saved plugin
	 * report types become the form's selection; if that list is null, the form's selection is left
	 * unchanged.
	 */
	private void loadPluginOptions(ReportStructureForm f, User2 user) {
		long reportId = f.getReportId();
		long surveyId = f.getSurveyId();
		ArrayList plugins = PluginManager.getPluginsByInterface(IReportElement.class.getName());
		if (f.getElementPos() >= 0) {
			Report r = ReportManager.getReport(user, reportId, 0);
			ReportElement element = r.getElement(f.getElementPos());
			StringList prt = element.getPluginReportTypes();
			if (prt != null) {
				String[] prt2 = new String[prt.size()];
				for (int i=0; i<prt.size(); i++)
					prt2[i] = prt.get(i);
				f.setSelectedPlugins(prt2);
			}
		}
		int nPlugins = plugins.size();
		ArrayList rePlugins = new ArrayList();
		for (int i = 0; i < nPlugins; i++) {
			Plugin plugin = (Plugin) plugins.get(i);
			IReportElement ie = (IReportElement)plugin;
			String pluginName = plugin.getClassName();
			// getElementType is called for every listed plugin, including ones then skipped as
			// unavailable.
			String rpeName = ie.getElementType(surveyId, reportId);
			if (ie.availableForReport(surveyId, reportId))
				rePlugins.add(new PluginSelectBean(pluginName,rpeName));
		}
		f.setReportElementPlugins(rePlugins);
	}

	/**
	 * Cross tabulation needs exactly two selected questions. Selecting three, for example,
	 * disables it with the notTwo message. Only the unavailable-types branch also sets the
	 * crossTab choice to false.
	 */
	private void setCrossTabState(ReportStructureForm f, SurveyProxy survey, Locale locale) {
		int[] qNos = f.getSelectedQuestionNos();
		f.setCrossTabDisabled(false);
		if (qNos.length != 2) {
			f.setCrossTabDisabled(true);
			f.setCrossTabDisabledMsg(Utilities.getMessage("reportElement.reporttype.crossTab.disabled.notTwo", locale));			
		} else {
			int qNo1 = qNos[0];
			int qNo2 = qNos[1];
			Question q1 = survey.getQuestionAt(qNo1);
			Question q2 = survey.getQuestionAt(qNo2);
			// cross tabulation is not available for question types 4, 2 and 0
			if (q1.getQuestionType() == Question.QUESTION_MATRIX || q1.getQuestionType() == Question.QUESTION_NUMERIC || q1.getQuestionType() == 0 ||
					q2.getQuestionType() == Question.QUESTION_MATRIX || q2.getQuestionType() == Question.QUESTION_NUMERIC || q2.getQuestionType() == 0) {
				f.setCrossTabDisabled(true);
				f.setCrossTabDisabledMsg(Utilities.getMessage("reportElement.reporttype.crossTab.disabled.unavailableTypes", locale));
				f.setCrossTab(false);
			}
		}
	}

	/**
	 * Name and question errors are merged into one message set. A null return tells the caller to
	 * continue. On errors, the form's action is set to the first screen's method name and that
	 * screen is prepared with the messages in the error slot.
	 */
	private ActionForward validateElementForm(ActionMapping mapping, ReportStructureForm f, HttpServletRequest request, HttpServletResponse resp) {
		ActionMessages msg = validateElementName(f);
		msg.add(checkQuestionsSelected(f));
		ActionForward forward = null;
		if(fieldErrorsExist(msg)) {
			if (f.getElementPos() >= 0) {
				f.setAction("viewEditReportElement");
				populateSuperForm(mapping, f, request, resp, -3);
				forward = prepareForward(mapping, request, FORWARD_REPORT_ELEMENT_EDIT, null, msg);
			} else {
				f.setAction("viewAddReportElement");
				populateSuperForm(mapping, f, request, resp, -2); 
				forward = prepareForward(mapping, request, FORWARD_REPORT_ELEMENT_ADD, null, msg);
			}
			// Keep the questions selected in the request when the page is shown again with errors
			SurveyProxy survey = SurveyManager2.getSurvey(ActionUtil.getUser(request), f.getSurveyId());
			BitSet questions = Utilities.buildQuestionBitSet(survey.getQuestionCount(), f.getSelectedQuestionNos(), true);
			f.setSelectQuestions(TableListGenerator.buildQuestionRows(survey, questions, false, true, f.getUserLanguage()));			
		}
		return forward;
	}
	
	/**
	 * A null array and an empty array both count as nothing selected and give the same error.
	 */
	private ActionMessages checkQuestionsSelected(ReportStructureForm f) {
		ActionMessages msg = new ActionMessages();
		int[] qNos = f.getSelectedQuestionNos();
		if(qNos == null || qNos.length == 0) { 
			addUserErrorMessage(msg, "reportElement.error.noQuestionNumbersSelected");
		}
		return msg;
	}

	/**
	 * Collects every questionNo parameter in request order. Values that do not parse as integers
	 * are skipped and duplicates are kept; for example ["3","x","3"] gives [3,3], and no
	 * parameters give an empty list.
	 */
	private IntegerList getSelectedQuestionNumbers(HttpServletRequest request) {
		IntegerList it = new IntegerList();
		String[] sc = request.getParameterValues("questionNo");
		if (sc != null) {
			for (int i = 0; i < sc.length; i++) {
				try {
					it.add(new Integer(sc[i]));
				} catch (NumberFormatException e) {
					// ignore values that are not question numbers
				}
			}
		}
		return it;
	}

	/**
	 * Keeps only 1-based numbers from 1 to questionCount, preserving order and duplicates; with a
	 * count of 5, [0,3,7,5] becomes [3,5].
	 */
	private IntegerList questionNumbersInRange(IntegerList qNos, int questionCount) {
		IntegerList it = new IntegerList();
		for (int i = 0; i < qNos.size(); i++) {
			int qNo = qNos.get(i).intValue();
			if (qNo >= 1 && qNo <= questionCount) {
				it.add(qNos.get(i));
			}
		}
		return it;
	}

	/**
	 * Bit index is the question number minus one, so question 1 sets bit 0. Callers pass a
	 * range-filtered list because a 0 would give index -1, which BitSet.set rejects with
	 * IndexOutOfBoundsException. The constructor size is only an initial capacity.
	 */
	private BitSet toBitSet(IntegerList selectedQuestionNumbers) {
		BitSet bitSet = new BitSet(selectedQuestionNumbers.size());
		for (int i = 0; i < selectedQuestionNumbers.size(); i++) {
			bitSet.set(selectedQuestionNumbers.get(i).intValue() - 1);
		}
		return bitSet;
	}
	
	/**
	 * Both checks always run and both attach their error to the elementName field.
	 */
	private ActionMessages validateElementName(ReportStructureForm f) {
		ActionMessages msg = new ActionMessages();
		String elementName = f.getElementName();
		if(Utilities.isNullOrEmpty(elementName)) {
			addFieldError(msg, "reportElement.error.nameRequired", "elementName");
		}
		if(Util.containsHtmlCharacters(elementName)) {
			addFieldError(msg, "reportElement.error.nameContainsHTMLCharacters", "elementName");
		}
		return msg;
	}
	
	/**
	 * allQuestions is true when the number of kept entries equals the form's total; with 10
	 * questions and all 10 sent, it is true. The report-type collection is cleared before each id
	 * is set from its form flag, so the element ends up holding only the types set below. A
	 * non-empty plugin selection is copied into a new StringList; a null or empty one stores null.
	 */
	private void copyFormToElement(HttpServletRequest request, ReportStructureForm f, ReportElement element) {
		IntegerList qs = questionNumbersInRange(getSelectedQuestionNumbers(request), f.getTotalQuestionNo());
		element.setQuestionNumbers(qs);
		if (qs.size() == f.getTotalQuestionNo()) {
			element.setAllQuestions(true);
		} else {
			element.setAllQuestions(false);
		}
		element.setName(f.getElementName());
		element.setHeading(f.getHeading());
		element.setDescription(f.getDescription());
		element.setNumericPrecision(f.getNumericPrecision());
		element.setShowSectionTexts(f.getShowSectionTexts());
		element.setShowAverage(f.getShowAverage());
		element.setShowAdjustedRelativeFrequency(f.getShowAdjustedRelativeFrequency());
		element.setShowCumulativeAdjustedRelativeFrequency(f.getShowCumulativeAdjustedRelativeFrequency());
		element.setCollapseTextLists(f.getCollapseTextLists());
		element.setShowNonSelectedOptions(f.getIncludeNonSelectedItems());
		element.getReportTypes().clear();
		element.setReportType(1, f.getSummary());
		element.setReportType(3, f.getCrossTab());
		element.setReportType(7, f.getEssayTextComments());
		element.setReportType(4, f.getFreeTextComments());
		element.setReportType(6, f.getMatrixTextComments());
		element.setReportType(5, f.getMultOtherComments());
		element.setReportType(2, f.getStatistic());
		element.setReportType(13, f.getMatrixCount());
		element.setReportType(14, f.getMatrixColPercent());
		element.setReportType(15, f.getMatrixRowPercent());
		element.setReportType(16, f.getMatrixTotalPercent());
		element.setReportType(17, f.getMatrixTotalAdjustedPercent());
		element.setReportType(10, f.getPiechart());
		element.setReportType(9, f.getBarchartV());
		element.setReportType(12, f.getBarchartVBehind());
		element.setReportType(8, f.getBarchartH());
			
		element.setReportType(18, f.getStartQuestionsFromNewPage());
		
		String[] selectedPlugins = f.getSelectedPlugins();
		if (selectedPlugins != null && selectedPlugins.length > 0 ) {
			int nSelectedPlugins = selectedPlugins.length;
			StringList prt = new StringList();
			for (int i = 0; i < nSelectedPlugins; i++) {
				prt.add(selectedPlugins[i]);
			}
			element.setPluginReportTypes(prt);
		} else {
			element.setPluginReportTypes(null);
		}
	}

	/**
	 * Mirrors copyFormToElement for the same text fields, flags and report-type ids; plugin
	 * selections are not copied here but restored later by loadPluginOptions on the continue step.
	 */
	private void copyElementToForm(ReportStructureForm f, User2 user, ReportElement element) {
			
		f.setElementName(element.getName());
		f.setHeading(element.getHeading());
		f.setDescription(element.getDescription());
		f.setNumericPrecision(element.getNumericPrecision());
		f.setShowAverage(element.getShowAverage());
		f.setShowSectionTexts(element.getShowSectionTexts());
		f.setShowAdjustedRelativeFrequency(element.getShowAdjustedRelativeFrequency());
		f.setShowCumulativeAdjustedRelativeFrequency(element.getShowCumulativeAdjustedRelativeFrequency());
		f.setCollapseTextLists(element.getCollapseTextLists());
		f.setIncludeNonSelectedItems(element.getShowNonSelectedOptions());
		f.setSummary(element.getReportType(1));
		f.setStatistic(element.getReportType(2));
		f.setFreeTextComments(element.getReportType(4));
		f.setCrossTab(element.getReportType(3));
		f.setMultOtherComments(element.getReportType(5));
		f.setEssayTextComments(element.getReportType(7));
		f.setMatrixTextComments(element.getReportType(6));
		f.setMatrixCount(element.getReportType(13));
		f.setMatrixColPercent(element.getReportType(14));
		f.setMatrixRowPercent(element.getReportType(15));
		f.setMatrixTotalPercent(element.getReportType(16));
		f.setMatrixTotalAdjustedPercent(element.getReportType(17));
		f.setPiechart(element.getReportType(10));
		f.setBarchartV(element.getReportType(9));
		f.setBarchartVBehind(element.getReportType(12));
		f.setBarchartH(element.getReportType(8));
		f.setStartQuestionsFromNewPage(element.getReportType(18));
		
		// Question rows come from the element's stored numbers, not from the request, so the edit
		// screen opens with the saved selection.
		BitSet questions = toQuestionBitSet(element, f.getTotalQuestionNo());
		f.setSelectQuestions(TableListGenerator.buildQuestionRows(SurveyManager2.getSurvey(user, f.getSurveyId()), questions, false, true, f.getUserLanguage()));
	}

	/**
	 * Uses the same 1-based to 0-based mapping as toBitSet, but reads the element's stored numbers
	 * without range filtering; totalQuestionNo only sizes the initial capacity.
	 */
	private BitSet toQuestionBitSet(ReportElement element, int totalQuestionNo) {
		IntegerList qNos = element.getQuestionNumbers();
		BitSet bitSet = new BitSet(totalQuestionNo);
		for (int i = 0; i < qNos.size(); i++) {
			bitSet.set(qNos.get(i).intValue()-1);
		}
		return bitSet;		
	}
}
