package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action for adding and editing survey sections. Every request passes the modify check, the
 * section feature check and the survey lock in execute before the superclass dispatches to one of
 * the public handlers.
 */
public class SectionAction extends SurveyModifyAction {

	// Survey section screens
	public static final String SECTION_ADD_SCREEN = "sectionAdd";
	public static final String SECTION_EDIT_SCREEN = "sectionEdit";
  
	/**
	 * Screen modes for populateSuperForm; the values only need to be distinct within this class.
	 */
	private static final int EDIT_SURVEY_SECTION_MODE = 1;
	private static final int ADD_SURVEY_SECTION_MODE = 2;
	private static final int EDIT_POLL_SECTION_MODE = 3;
	private static final int ADD_POLL_SECTION_MODE = 4;
	
  
	/**
	 * Menu keys passed to setActionMenu; poll screens get their own menu.
	 */
	private static final String POLL_SECTION_MENU = "pollSection";
	private static final String SURVEY_SECTION_MENU = "surveySection";
	
	/**
	 * Checks modify and feature access, and locks the survey before dispatching.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		SectionForm sectionForm = (SectionForm)form;
    
		ActionForward actionForward = checkModifySurvey(mapping, sectionForm, request, response, sectionForm.getSurveyId(), true);

		if (actionForward != null) {
			// User did not have access...
			return actionForward;
		}

		// 32: survey sections feature
		if (!AccessControl.hasPluginFeatureAccess(user, 32)) {
			if (log.isInfoEnabled()) {
				log.info(getLogStartText(user) + "does not have feature access to survey sections");
			}

			return prepareNoAccessPage(mapping, request, response, sectionForm);
		}

		// Survey can be edited, acquire lock
		SurveyManager2.getSurvey(user, sectionForm.getSurveyId()).acquireLock();
		
		// Reached only when both checks passed and the lock was taken, so a refused user never
		// locks the survey.
		return super.execute(mapping, form, request, response);
	}

	/**
	 * Fetches and populates the section being managed into the superform and 
	 * forwards the request to the screen for edit an survey section.
	 */
	public ActionForward viewEditSection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		SectionForm sectionForm = (SectionForm)form;
		User2 user = ActionUtil.getUser(request);
		int sectionNo = sectionForm.getSectionNo();

		// Survey proxy
		SurveyProxy survey = SurveyManager2.getSurvey(user, sectionForm.getSurveyId());
		SurveySection section = survey.getSectionAt(sectionNo);
		
		sectionForm.setFromQuestion(section.getFromQuestion());
		sectionForm.setToQuestion(section.getToQuestion());
		
		sectionForm.setIsPageBreak(section.getPageBreak());
		sectionForm.setTitle(section.getTitle());

		sectionForm.setTitleBgColor(section.getTitleBgColor());
		sectionForm.setTitleColor(section.getTitleColor());
		sectionForm.setTitleFont(section.getTitleFont());
		sectionForm.setTitleSize(section.getTitleSize());
		
		sectionForm.setIsRandomQuestionOrder(section.getRandomQuestionOrder());
    
		// Force user to confirm if they leaves without saving
		sectionForm.setConfirmExit(true);
		sectionForm.setIsPoll(survey.isPoll());
		

		// Content type 2 selects the poll modes; any other value gets the survey modes.
		switch (survey.getContentType()) {		
			case 2 :
				populateSuperForm(mapping, sectionForm, request, response, EDIT_POLL_SECTION_MODE);
				break;

			default :
				populateSuperForm(mapping, sectionForm, request, response, EDIT_SURVEY_SECTION_MODE);
				break;
		}

		if (log.isInfoEnabled()) {
			log.info(getLogStartText(user) + "is viewing edit section '" + section.getTitle() + "' (no " + sectionNo + ") in survey '" + survey.getSurveyName() + "' (id " + survey.getSurveyId() + ")");
		}		

		return prepareForward(mapping, request, SECTION_EDIT_SCREEN);
	}

	/**
	 * Fetches and populates the section being managed into a new 
	 * superform and forwards the request to the screen for add a new survey section.
	 */
	public ActionForward viewAddSection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
	  // Any throwable, checked or not, is passed on unchanged through rethrowUnchecked rather than
	  // wrapped.
	  try {
		SectionForm sectionForm = (SectionForm)form;
		User2 user = ActionUtil.getUser(request);
  		
		// Survey proxy 
		SurveyProxy survey = SurveyManager2.getSurvey(user, sectionForm.getSurveyId());
		int fromQuestion = sectionForm.getFromQuestion(), toQuestion = 0;
		long surveyId = sectionForm.getSurveyId();
  		
		// Find questions to include in this new section
		int sectionIndex = survey.getSurveySectionByQuestionNo(fromQuestion);
		
		// A result of 0 or less is treated as no section containing fromQuestion; the range below
		// cannot be computed without it.
		if (sectionIndex <= 0) {
			throw new ViewException("fatalerror.message", "Unable to create new section: section with fromQuestion " + fromQuestion + " is not found. " + getLogStartText(user) + ", survey " + surveyId);
		}
  		
		// Here section indexes run from 1 to getSurveySectionCount(). Example: fromQuestion 5 lies
		// in section 2 of 3 and section 3 starts at question 9, so toQuestion is 8; if section 2
		// were the last in a 12-question survey, toQuestion would be 12.
		if (sectionIndex < survey.getSurveySectionCount()) {
			// Up to the question before the next section
			toQuestion = survey.getSectionAt(sectionIndex + 1).getFromQuestion() - 1;
		}
		else {
			// Last question of the survey
			toQuestion = survey.getQuestionCount();
		}
  		
		// Prepare some defaults
		sectionForm.setFromQuestion(fromQuestion);
		sectionForm.setToQuestion(toQuestion);

		sectionForm.setSurveyId(surveyId);
		sectionForm.setIsPageBreak(true);
		
		// Reserve section value
		sectionForm.setSectionNo(0);
		
		// Set default values for title fonts etc
		sectionForm.setTitleFont("Arial");
		sectionForm.setTitleSize(12);

    	// Force user to confirm if they leaves without saving
		sectionForm.setConfirmExit(true);

  		// The new section takes the number after the one it splits, e.g. 3 when splitting section
  		// 2; addSection reuses this number for its log line and anchor.
  		sectionForm.setSectionNo(sectionIndex + 1);
		sectionForm.setIsPoll(survey.isPoll());
		
		switch (survey.getContentType()) {		
			case 2 :
				populateSuperForm(mapping, sectionForm, request, response, ADD_POLL_SECTION_MODE);
				break;

			default :
				populateSuperForm(mapping, sectionForm, request, response, ADD_SURVEY_SECTION_MODE);
				break;
		}
  		
		if (log.isInfoEnabled()) {
			log.info(getLogStartText(user) + "is viewing create new section screen (from qNo " + fromQuestion + ", to qNo " + toQuestion + ") for survey '" + survey.getSurveyName() + "' (id " + survey.getSurveyId() + ")");
		}

		return prepareForward(mapping, request, SECTION_ADD_SCREEN);
	  }
	  catch (Throwable t) {
		  // rethrowUnchecked always throws; the throw keyword here only satisfies the compiler's
		  // return check.
		  throw rethrowUnchecked(t);
	  }
	}
  
	/**
	 * Populates the section being managed with the current values of the superform.
	 */
	public ActionForward editSection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// Retrieve superform
		SectionForm sectionForm = (SectionForm) form;
		User2 user = ActionUtil.getUser(request);
		long surveyId = sectionForm.getSurveyId();
		int sectionNo = sectionForm.getSectionNo();

		// Survey proxy
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
    
		ActionUtil.updateBranchingState(user, survey);
		
		// Copy the values from superform, and update DB
		SurveySection section = survey.getSectionAt(sectionNo);
		copyFormToSection(sectionForm, section);
		survey.refreshSectionAt(sectionNo);

		if (log.isInfoEnabled()) {
			log.info(getLogStartText(user) + "has updated section no. " + sectionNo + " in survey '" + survey.getSurveyName() + "' (id " + surveyId + ")");
		}
				
		// Redirect to the question list view, with auto-jump to the section edited
		return prepareConfirmSavedRedirect(mapping,
				request,
				Util.createUrl(mapping, 
						"questionList_do", 
						new String[][]{{"action", "viewQuestionList"}, {"surveyId", surveyId + ""}, {"anchor", ActionUtil.getSectionName(sectionNo)}}));
	}
	
	/**
	 * Populates a survey section with the current values of the superform.
	 */
	public ActionForward addSection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// Retrieve superform
		SectionForm sectionForm = (SectionForm) form;
		User2 user = ActionUtil.getUser(request);
		long surveyId = sectionForm.getSurveyId();
		int sectionNo = sectionForm.getSectionNo();

		// Survey proxy
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);    
		ActionUtil.updateBranchingState(user, survey);
		
		// Copy the values from superform, and add the section to the survey
		SurveySection section = new SurveySection(sectionForm.getFromQuestion(), sectionForm.getToQuestion());
		copyFormToSection(sectionForm, section);
		survey.updateSection(section);

		if (log.isInfoEnabled()) {
			log.info(getLogStartText(user) + "has created new section no. " + sectionNo + " in survey '" + survey.getSurveyName() + "' (id " + surveyId + ")");
		}
		
		// Redirect to the question list view, with auto-jump to the section edited
		return this.prepareRedirect(mapping,
				request,
				"questionList_do",
				new String[][] { { "surveyId", surveyId + "" }, { "anchor", ActionUtil.getSectionName(sectionNo) } });

	}

	/**
	 * Copies data from super form to the data object.
	 * @param form
	 * @param section
	 */
	private void copyFormToSection(SectionForm form, SurveySection section) {
		// The question range is not copied: an added section gets it from the constructor, an
		// edited one keeps its existing range.
		section.setPageBreak(form.getIsPageBreak());
		section.setTitle(form.getTitle());
		
		section.setTitleBgColor(form.getTitleBgColor());
		section.setTitleColor(form.getTitleColor());
		section.setTitleFont(form.getTitleFont());
		section.setTitleSize(form.getTitleSize());
    
		section.setRandomQuestionOrder(form.getIsRandomQuestionOrder());
	}

	/**
	 * Establish breadcrumbs, header and menu items for the section screens.
	 * 
	 * @param form
	 *            The action form bean to store the common values in.
	 */
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int mode) {
		SectionForm sectionForm = (SectionForm) form;

		long surveyId = sectionForm.getSurveyId();
		String language = ActionUtil.getUserLanguage(request);

		// Breadcrumbs
		setCrumbs(mapping, form, request, surveyId, 2, 1);

		// Context guide
		setContextGuideSurvey(mapping, form, request, surveyId);
		
		// Menu
		String[][] menuParams = new String[][] { { "surveyId", surveyId + "" } };

		// Header
	      String title = sectionForm.getTitle();
	      // Edit screens fall back to a numbered placeholder when the title is null or empty, e.g.
	      // the "section.noTitle" message followed by " 4" for section 4. Add modes ignore this
	      // and show a fixed message.
	      if (Utilities.isNullOrEmpty(title)) {
	    	  title =  Utilities.getMessage("section.noTitle", language) + " " + sectionForm.getSectionNo();
	      }

		// There is no default branch, so an unlisted mode sets neither menu nor page attributes.
		switch (mode) {
		case EDIT_SURVEY_SECTION_MODE :
			// Menu
			setActionMenu(mapping, form, request, SURVEY_SECTION_MENU, menuParams);
			// Header
			setPageAttributes(form, 
					"images/big/section_edit_48_48.png", 
					"section.editTitle",					
					title);
			break;
		case ADD_SURVEY_SECTION_MODE :
			// Menu
			setActionMenu(mapping, form, request, SURVEY_SECTION_MENU, menuParams);
			// Header
			setPageAttributes(form, 
					"images/big/section_add_48_48.png",
					"section.createTitle",
					Utilities.getMessage("section.newSection", language));
			break;

		case EDIT_POLL_SECTION_MODE :
			// Menu
			setActionMenu(mapping, form, request, POLL_SECTION_MENU, menuParams);
			// Header
			setPageAttributes(form, 
					"images/big/section_edit_48_48.png",
					"section.editTitle.poll",					
					title);
			break;

		case ADD_POLL_SECTION_MODE :
			// Menu
			setActionMenu(mapping, form, request, POLL_SECTION_MENU, menuParams);
			// Header
			setPageAttributes(form, 
					"images/big/section_add_48_48.png",
					"section.createTitle.poll",
					Utilities.getMessage("folder.new.title", language));

			break;
		}
	}
  
  /**
   * T is inferred as RuntimeException at the call site and the cast is erased, so any Throwable,
   * checked ones included, escapes without being declared or wrapped. The return type exists only
   * so callers can write "throw rethrowUnchecked(t)".
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
	    throw (T)thrown; // rely on vacuous cast
	  }
}
