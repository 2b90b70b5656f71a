/*
 * Serves the admin publish area for one survey or poll: the publish-links page, the print-options
 * page with its PDF download, and the phone-interviewer page with adding and removing
 * interviewers. execute checks access level 1 on the form's survey before the superclass
 * dispatches to any handler method. View handlers load the survey, fill the PublishForm, call
 * populateSuperForm with a page constant that picks the menu and page attributes, then forward.
 * Interviewer edits write paired piEmail<n>/piKey<n> attributes on the survey, store them, and
 * redirect to viewPhoneInterview. printSurvey writes the PDF straight into the response and
 * returns null.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.pdf.SurveyPdfPrinter;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.RandomCodeGenerator;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Handles events on the Survey/Poll Publish page.
 * 
 */
public class PublishAction extends AdminViewDispatchAction {

	/**
	 * One logger shared by all instances; handlers log each view, change and denial with the user
	 * prefix from getLogStartText.
	 */
	protected static Logger log = Logger
			.getLogger("com.bridalix.survey.view.admin.survey.PublishAction");

	/**
	 * Forward names passed to prepareForward; viewPublishSurvey picks between these two with
	 * survey.isPoll().
	 */
	private static final String POLL_PUBLISH_FORWARD = "pollPublish";
	private static final String SURVEY_PUBLISH_FORWARD = "surveyPublish";

	/**
	 * Action-menu link names for setActionMenu; the phone and print pages also use
	 * SURVEY_PUBLISH_LINK, so they show the survey publish menu.
	 */
	private static final String POLL_PUBLISH_LINK = "pollPublish";
	private static final String SURVEY_PUBLISH_LINK = "surveyPublish";
	private static final String PHONE_INTERVIEW_FORWARD = "phoneInterview";
	private static final String PRINT_SURVEY_FORWARD = "printSurvey";

	/**
	 * Page types read only by the switch in populateSuperForm; a value outside 1..4 sets crumbs
	 * and guide but no menu or page attributes.
	 */
	private static final int PAGE_SURVEY = 1;
	private static final int PAGE_POLL = 2;
	private static final int PAGE_PHONE = 3;
	private static final int PAGE_PRINT = 4;

	/**
	 * Checks the view permission on the survey before dispatching the request.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
								 HttpServletRequest request, HttpServletResponse response) {

		//first check account permission
		User2 user = ActionUtil.getUser(request);
		// The mapped form must be a PublishForm, or this cast throws ClassCastException before any
		// check runs.
		PublishForm publishForm = (PublishForm)form;

		long surveyId = publishForm.getSurveyId();

		//we don't need to lock survey to publish
		if (!hasSurveyAccess(user, surveyId, 1)) {
			// The name is looked up only for the log line, since no survey object is loaded on
			// this path.
			String surveyName = ResourceNameManager.getResourceName(
					3, surveyId);

			log
					.info(getLogStartText(user)
							+ "cannot view publish pages for survey '"
							+ surveyName + "'(id " + surveyId
							+ "): permission denied.");
			return prepareNoAccessPage(mapping, request, response, publishForm);
		}

		// Only requests that pass the check above reach the superclass, which calls the handler
		// methods below.
		return super.execute(mapping, form, request, response);
	}

	/**
	 * Used when no dispatch method is named; viewPublishSurvey itself decides between the poll and
	 * survey pages.
	 */
	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
									 HttpServletRequest request, HttpServletResponse response) {
		//handle both Publish and Publish Poll pages
		return viewPublishSurvey(mapping, form, request, response);
	}

	/**
	 * Cancel action on PublishSurvey form - same behavior as unspecified
	 *
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The optional ActionForm bean for this request (if any)
	 * @param request The HTTP request we are processing
	 * @param response The HTTP response to create
	 */
	public ActionForward cancelled(ActionMapping mapping, ActionForm form,
								   HttpServletRequest request, HttpServletResponse response) {
		// Cancelling just redisplays the publish page, so nothing from the cancelled form is
		// stored.
		return viewPublishSurvey(mapping, form, request, response);
	}

	/**
	 * This method handles the survey publish page.
	 */
	public ActionForward viewPublishSurvey(ActionMapping mapping,
										   ActionForm form, HttpServletRequest request,
										   HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		PublishForm publishForm = (PublishForm)form;

		long surveyId = publishForm.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

		// Builds the per-language survey URLs shown as publish links.
		ArrayList publishLinks = TableListGenerator.getLanguageUrlList(request, user,
				survey);
		publishForm.setPublishLinks(publishLinks);
		publishForm.setResourceName(survey.getSurveyName());

		log
				.info(getLogStartText(user)
						+ "is viewing publish pages for survey '"
						+ survey.getSurveyName() + "'(id " + surveyId + ").");

		// The same isPoll() result picks both the page type and the forward, so a poll always gets
		// the poll menu and the poll JSP together.
		populateSuperForm(mapping, publishForm, request, response, (survey.isPoll() ? PAGE_POLL
				: PAGE_SURVEY));

		return prepareForward(mapping, request, (survey.isPoll() ? POLL_PUBLISH_FORWARD
				: SURVEY_PUBLISH_FORWARD));
	}

	public ActionForward viewPrintSurvey(ActionMapping mapping,
										 ActionForm form, HttpServletRequest request,
										 HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		PublishForm publishForm = (PublishForm)form;

		long surveyId = publishForm.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

		log.info(getLogStartText(user)
						+ "is viewing print survey pages for survey '"
						+ survey.getSurveyName() + "'(id " + surveyId + ").");

		populateSuperForm(mapping, publishForm, request, response, PAGE_PRINT);
		// Any branch in the survey turns on the branching options section of the print form.
		if (survey.getBranchList().size() > 0) 
		    publishForm.setBranchingSectionOn(true);
		// Questions are indexed from 1 to getQuestionCount() inclusive. Each of types 1 to 5 turns
		// on its own options section, and other types turn on none; flags are only ever set to
		// true here. Example: a survey with one rating and two dropdown questions sets only the
		// rating and dropdown sections.
		for (int i=1; i<=survey.getQuestionCount(); i++) {
		    switch(survey.getQuestionAt(i).getQuestionType()) {
		    case 1: publishForm.setRatingSectionOn(true); break;
		    case 2: publishForm.setNumericSectionOn(true); break;
		    case 3: 
		        publishForm.setMultipleChoiceSectionOn(true); break;
		    case 4: 
		        publishForm.setMatrixSectionOn(true); break;
		    case 5:
		        publishForm.setDropdownSectionOn(true); break;
		    }
		}
		// Default print options shown on the form. The bracketed tokens in the branch texts travel
		// unchanged to the PDF printer through populatePrintParameters when printSurvey runs.
		publishForm.setShowBranchingText(true);
		publishForm.setUseCJKFont(false);
		publishForm.setBranchBeginningText("Note: if you have [NOT]");
		publishForm.setBranchConditionText("answered/chosen [r] in question [q]");
		publishForm.setBranchEndingText("skip the following question");
		publishForm.setTextsSectionOn(false);
		publishForm.setCJKFontSectionOn(false);
		return prepareForward(mapping, request, PRINT_SURVEY_FORWARD);
	}

	public ActionForward printSurvey(ActionMapping mapping,
									 ActionForm form, HttpServletRequest request,
									 HttpServletResponse response) {
		// Every failure, checked ones included, is rethrown unwrapped through sneakyThrow, so this
		// method declares no exceptions.
		try {
			PublishForm publishForm = (PublishForm)form;
			User2 user = ActionUtil.getUser(request);
			long surveyId = publishForm.getSurveyId();
			// The resource name serves both as the download file name and in the log line.
			String surveyName = ResourceNameManager.getResourceName(
					3, surveyId);
			String baseUrl = Util.getSystemUrl(request);

			//check edition
			if (!SystemGlobals.hasEdition(1)) {
				// Limited edition
				return prepareForward(mapping, request, "limitedEdition_do");
			}

			//check plugin access
			if (!AccessControl.hasPluginFeatureAccess(user,
					69)) {
				log.info(getLogStartText(user)
						+ "does not have access to survey print feature");
				return prepareNoAccessPage(mapping, request, response,
						publishForm);
			}

			//check account permission
			if (!hasSurveyAccess(user, surveyId, 1)) {
				return prepareNoAccessPage(mapping, request, response, publishForm);
			}

			SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

			// Settings must be copied from the form before renderSurvey, because the printer is
			// built fresh for each request.
			SurveyPdfPrinter pdf = new SurveyPdfPrinter();
			populatePrintParameters(user, publishForm, pdf); // print setting
			// The whole PDF is rendered into memory, which gives the exact size for
			// Content-Length.
			ByteArrayOutputStream baos = pdf.renderSurvey(user, survey, baseUrl);

			// Wraps the rendered bytes as a stream for Util.setDownloadFile.
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			response.setContentLength(baos.size());
			// Expiry and cache headers are set before the body is written.
			response.setHeader("Expires", "0");
			response.setHeader("Cache-Control",
					"must-revalidate, post-check=0, pre-check=0");
			response.setHeader("Pragma", "public");
			// The charset appended to the PDF type comes from the system-wide character encoding.
			String contentType = "application/pdf" + "; charset="
					+ SystemGlobals.getCharacterEncoding();
			// Sent as an attachment named after the survey, e.g. survey "Guests" downloads as
			// Guests.pdf.
			Util.setDownloadFile(response, bais, surveyName
					+ ".pdf", contentType, "attachment");
			if (log.isInfoEnabled()) {
				log.info(getLogStartText(user)
						+ "has printed survey/poll '" + surveyName
						+ "' (id " + surveyId + ") in folder with id "
						+ survey.getSurveyGroupId());
			}

			baos.close();
			// Returning null tells Struts the response is complete, so no forward is processed.
			return null;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public ActionForward viewPhoneInterview(ActionMapping mapping,
											ActionForm form, HttpServletRequest request,
											HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		PublishForm publishForm = (PublishForm)form;

		//check feature access
		if (!AccessControl.hasPluginFeatureAccess(user,
				67)) {
			log.info(getLogStartText(user)
					+ "does not have feature access to telephone interviews");
			return prepareNoAccessPage(mapping, request, response,
					publishForm);
		}

		long surveyId = publishForm.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

		publishForm.setResourceName(survey.getSurveyName());
		log
				.info(getLogStartText(user)
						+ "is viewing phone interview page for survey '"
						+ survey.getSurveyName() + "'(id " + surveyId + ").");

		setInterviewerTable(request, publishForm, survey);
		populateSuperForm(mapping, publishForm, request, response,
				PAGE_PHONE);

		return prepareForward(mapping, request, PHONE_INTERVIEW_FORWARD);
	}

	public ActionForward addInterviewer(ActionMapping mapping,
										ActionForm form, HttpServletRequest request,
										HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		PublishForm publishForm = (PublishForm)form;

		// Read before any check; it may be null or blank, and validateInterviewer reports that.
		String newInterviewerEmail = publishForm.getNewInterviewerEmail();

		//check feature access
		if (!AccessControl.hasPluginFeatureAccess(user,
				67)) {
			log.info(getLogStartText(user)
					+ "does not have feature access to telephone interviews");
			return prepareNoAccessPage(mapping, request, response,
					publishForm);
		}

		long surveyId = publishForm.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

		// Changing interviewers needs survey access level 2, and the survey must not be locked for
		// this user.
		if (!hasSurveyAccess(user, surveyId, 2)) {
			String surveyName = ResourceNameManager.getResourceName(
					3, surveyId);

			log
					.info(getLogStartText(user)
							+ "cannot add interviewer for survey '" + surveyName
							+ "'(id " + surveyId + "): permission denied.");
			return prepareNoAccessPage(mapping, request, response, publishForm);
		}

		if (ActionUtil.isLockedForUser(user, survey))
			return prepareSurveyLockedPage(mapping, request, response,
					publishForm);

		// Validation errors come first; the slot scan below adds to the same message list.
		ActionMessages errors = validateInterviewer(publishForm);
		int i;
		int emptySlot = -1;
		// The slot count comes from the property, with 10 as the fallback passed to toInt.
		int maxInterviewers = Utilities.toInt(SystemGlobals.getProperty("bridalix.invitees.maxinterviewers"), 10);
		// Scans slots 0..max-1, keeps the first empty one, and compares the raw input with every
		// non-empty slot. Example: slots "a@x", empty, "b@x" give emptySlot 1, and adding "b@x"
		// reports it already exists.
		for (i = 0; i < maxInterviewers; i++) {
			String email = survey.getAttribute("piEmail"
					+ i);
			if (emptySlot < 0 && Utilities.isNullOrEmpty(email)) {
				//an empty interviewer slot found
				emptySlot = i;
			}
			else if (Utilities.isEqual(newInterviewerEmail,
					email)) {
				//check duplicate email address
				addFieldError(errors, "interviewer.error.exist",
						"newInterviewerEmail");
			}
		}

		// With no empty slot the list is full; the error stops the save below.
		if (emptySlot < 0)
			addFieldError(errors, "interviewer.maxReached",
					"newInterviewerEmail");

		// On any error, the page is rebuilt with the current table and the messages, and nothing
		// is stored.
		if (fieldErrorsExist(errors)) {
			setInterviewerTable(request, publishForm, survey);
			populateSuperForm(mapping, publishForm, request, response,
					PAGE_PHONE);
			return prepareForward(mapping, request, PHONE_INTERVIEW_FORWARD,
					null, errors);
		}

		// Validation has already rejected null or empty input, so trim is reached only with text;
		// the stored address is trimmed.
		String trimedEmail = newInterviewerEmail.trim();

		// Email and key share the slot index, so the pair stays aligned; the key is a fresh
		// 6-character random code.
		survey.setAttributeUnchecked("piEmail" + emptySlot,
				trimedEmail);
		survey.setAttributeUnchecked("piKey" + emptySlot,
				RandomCodeGenerator.randomCode(6));

		SurveyManager2.storeSurveyAttributes(survey);

		log
				.info(getLogStartText(user)
						+ "has added phone interviewer for survey '"
						+ survey.getSurveyName() + "'(id " + surveyId + ").");

		// A redirect rather than a forward, so reloading the result page does not resubmit the
		// add.
		return redirectToPhoneInterview(mapping, request, surveyId);
	}

	public ActionForward deleteInterviewer(ActionMapping mapping,
										   ActionForm form, HttpServletRequest request,
										   HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		PublishForm publishForm = (PublishForm)form;

		//check feature access
		if (!AccessControl.hasPluginFeatureAccess(user,
				67)) {
			log.info(getLogStartText(user)
					+ "does not have feature access to telephone interviews");
			return prepareNoAccessPage(mapping, request, response,
					publishForm);
		}

		long surveyId = publishForm.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

		if (!hasSurveyAccess(user, surveyId, 2)) {
			String surveyName = ResourceNameManager.getResourceName(
					3, surveyId);

			log
					.info(getLogStartText(user)
							+ "cannot delete interviewer for survey '"
							+ surveyName + "'(id " + surveyId
							+ "): permission denied.");
			return prepareNoAccessPage(mapping, request, response, publishForm);
		}

		if (ActionUtil.isLockedForUser(user, survey))
			return prepareSurveyLockedPage(mapping, request, response,
					publishForm);

		// Only non-negative positions are cleared. Blanking both attributes makes the slot the
		// first empty one that addInterviewer can reuse.
		int interviewerPos = publishForm.getInterviewerPos();
		if (interviewerPos >= 0) {
			survey.setAttributeUnchecked("piEmail"
					+ interviewerPos, "");
			survey.setAttributeUnchecked("piKey"
					+ interviewerPos, "");
			SurveyManager2.storeSurveyAttributes(survey);
			log
					.info(getLogStartText(user)
							+ "has deleted phone interviewer at position ("
							+ interviewerPos + ") for survey '"
							+ survey.getSurveyName() + "'(id " + surveyId
							+ ").");
		}

		return redirectToPhoneInterview(mapping, request, surveyId);
	}

	@Override
	protected void populateSuperForm(ActionMapping mapping,
									 AdminActionForm form, HttpServletRequest request,
									 HttpServletResponse response, int pageType) {

		// The survey is loaded as the system user only to read its name for the page title.
		long surveyId = ((PublishForm)form).getSurveyId();

		String surveyName = SurveyManager2.getSurvey(
				SystemGlobals.getSystemUser(), surveyId).getSurveyName();

		// Passed to each action menu so its links carry the current survey id.
		String[][] menuParams = { { "surveyId", surveyId + "" } };

		setCrumbs(mapping, form, request, surveyId, 2,
				11);
		setContextGuideSurvey(mapping, form, request, surveyId);
		// Each page type picks its menu link, icon, title key and survey name for the header.
		switch (pageType) {
			case PAGE_SURVEY:
				setActionMenu(mapping, form, request, SURVEY_PUBLISH_LINK,
						menuParams);
				setPageAttributes(form, "images/big/publish_48_48.png", 
						"survey.publish", surveyName);
				break;

			case PAGE_POLL:
				setActionMenu(mapping, form, request, POLL_PUBLISH_LINK,
						menuParams);
				setPageAttributes(form, "images/big/publish_48_48.png", 
						"survey.publish.poll", surveyName);
				break;

			case PAGE_PHONE:
				setActionMenu(mapping, form, request, SURVEY_PUBLISH_LINK,
						menuParams);
				setPageAttributes(form, "images/big/interview_48_48.png", 
						"survey.publish.phone", surveyName);
				break;

			case PAGE_PRINT:
				setActionMenu(mapping, form, request, SURVEY_PUBLISH_LINK,
						menuParams);
				setPageAttributes(form, "images/big/print_48_48.png", 
				                  "survey.publish.print", surveyName);
				break;
		}
	}

	private ActionForward redirectToPhoneInterview(ActionMapping mapping,
												   HttpServletRequest request, long surveyId) {

		// Lands on viewPhoneInterview through publish_do with the same survey id.
		String[][] params = { { "action", "viewPhoneInterview" },
				{ "surveyId", surveyId + "" } };

		return prepareRedirect(mapping, request, "publish_do", params);
	}

	/**
	 * Blank or null input gives a required-field error; otherwise the trimmed address must be a
	 * valid email, and the error message quotes the untrimmed input.
	 */
	private ActionMessages validateInterviewer(PublishForm form) {

		ActionMessages errors = new ActionMessages();

		String newInterviewerEmail = form.getNewInterviewerEmail();
		if (Utilities.isNullOrEmpty(newInterviewerEmail))
			addFieldErrorKeyParam(errors,
					"global.error.requiredInput", "interviewer.email",
					"newInterviewerEmail", form.getUserLanguage());
		else if (!Utilities.isValidEmail(newInterviewerEmail.trim()))
			addFieldError(errors,
					"global.error.invalidEmailParam", newInterviewerEmail,
					"newInterviewerEmail");

		return errors;
	}

	private void setInterviewerTable(HttpServletRequest request,
									 PublishForm form, SurveyProxy survey) {

		// The table's links are built from the survey's public URL, which includes its custom id.
		TableBean interviewers = TableListGenerator.getInterviewerLinks(
				survey, Util.getSurveyUrl(request, survey
				.getSurveyId(), survey.getCustomId()));

		form.setInterviewers(interviewers);

		//check if rows in table reach maximum size
		int maxInterviewers = Utilities.toInt(SystemGlobals.getProperty("bridalix.invitees.maxinterviewers"), 10);
		// At the configured maximum (default 10) the add control is disabled, matching the
		// full-list check in addInterviewer.
		if (interviewers.size() >= maxInterviewers)
			form.setDisableNewInterviewer(true);
	}

	/**
	 * Copies every print option from the form into string settings on the printer; booleans become
	 * "true" or "false" and ints their decimal text.
	 */
	private void populatePrintParameters(User2 user, PublishForm form, SurveyPdfPrinter pdf) {

		// paper size and background image
		pdf.setSetting("ps_pageSize", form.getPageSize());
		pdf.setSetting("ps_backgroundImage", form.getBackgroundImage());

		// show page breaks in print out
		boolean showPageBreaks = form.getEnablePageBreaks();
		pdf.setSetting("ps_enablePageBreaks", "" + showPageBreaks);

		// rating
		boolean ratingVerticalLayout = form.getRatingVerticalLayout();
		pdf.setSetting("ps_ratingVerticalLayout", "" + 
		        ratingVerticalLayout);

		// multiple-choice
		boolean multipleVerticalLayout = form.getMultipleVerticalLayout();
		pdf.setSetting("ps_multipleVerticalLayout", ""
		        + multipleVerticalLayout);
		boolean multipleSingleColumn = form.getMultipleSingleColumn();
		pdf.setSetting("ps_multipleSingleColumn", "" + 
		        multipleSingleColumn);

		// numeric
		boolean numericVerticalLayout = form.getNumericVerticalLayout();
		pdf.setSetting("ps_numericVerticalLayout", ""
		        + numericVerticalLayout);

		// dropdown
		boolean dropdownVerticalLayout = form.getDropdownVerticalLayout();
		pdf.setSetting("ps_dropdownVerticalLayout", ""
				+ dropdownVerticalLayout);
		boolean dropdownSingleColumn = form.getDropdownSingleColumn();
		pdf.setSetting("ps_dropdownSingleColumn", ""
				+ dropdownSingleColumn);

		// matrix
		boolean matrixVerticalLayout = form.getMatrixVerticalLayout();
		pdf.setSetting("ps_matrixVerticalLayout", "" + 
		        matrixVerticalLayout);
		boolean matrixScaleDown = form.getMatrixScaleDown();
		pdf.setSetting("ps_matrixScaleDown", "" + matrixScaleDown);
		int matrixExtractDropdown = form.getMatrixExtractDropdown();
		// The int option is sent as decimal text, e.g. 2 becomes "2".
		pdf.setSetting("ps_matrixExtractDropDown", ""
		        + matrixExtractDropdown);
		pdf.setSetting("ps_matrixDropOrCut", form.getMatrixCutOrDrop());

		// branching
		boolean showBranchingText = form.getShowBranchingText();
		pdf.setSetting("ps_showBranchingText", "" + showBranchingText);
		pdf.setSetting("ps_branchConditionText", form.getBranchConditionText());
		pdf.setSetting("ps_branchBeginningText", form.getBranchBeginningText());
		pdf.setSetting("ps_branchEndingText", form.getBranchEndingText());
		
		//texts
		 pdf.setSetting("ps_referTo", form.getReferTo());
		 pdf.setSetting("ps_otherChoice", form.getOtherChoice());
		 pdf.setSetting("ps_matrixDropped", form.getMatrixDropped()); 
		 pdf.setSetting("ps_matrixCut", form.getMatrixCut());
		 
		 pdf.setSetting("ps_greaterThan", form.getGreaterThan()); 
		 pdf.setSetting("ps_lessThan", form.getLessThan());
		 pdf.setSetting("ps_valueRange", form.getValueRange()); 
		 pdf.setSetting("ps_valueNone", form.getValueNone()); 
		 pdf.setSetting("ps_valueOne", form.getValueOne()); 
		 pdf.setSetting("ps_atLeastOne", form.getAtLeastOne());
		 
		 pdf.setSetting("ps_item", form.getItem()); 
		 pdf.setSetting("ps_itemAll", form.getItemAll()); 
		 pdf.setSetting("ps_itemNone", form.getItemNone());
		 
		 pdf.setSetting("ps_not", form.getNot()); 
		 pdf.setSetting("ps_and", form.getAnd()); 
		 pdf.setSetting("ps_or", form.getOr());
		 
		 pdf.setSetting("ps_page", form.getPage()); 
		 pdf.setSetting("ps_of", form.getOf());

		 // language fonts
		 boolean useCJKFont = form.getUseCJKFont();
		 // The CJK font choice is sent along with the on/off flag; viewPrintSurvey starts both the
		 // flag and its section off.
		 pdf.setSetting("ps_useCJKFont", "" + useCJKFont);
		 pdf.setSetting("ps_CJKFontDropDown", form.getCJKFontDropdown());

	}

	// rethrows any throwable, checked ones included, without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at run time, so the original Throwable is thrown unchanged.
		// At the call site T is taken as RuntimeException, and the compiler asks for no throws
		// clause. The declared return value is never produced; it only lets callers write throw.
		throw (T) thrown;
	}
}
