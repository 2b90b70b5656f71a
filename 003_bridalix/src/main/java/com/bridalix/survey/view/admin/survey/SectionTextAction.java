package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action for adding, editing and saving section texts. execute runs the modify check, the
 * same feature check 32 as sections and the lock before the superclass dispatches.
 */
public class SectionTextAction extends SurveyModifyAction {
	  /** Section text screens */
	  public static final String SECTION_TEXT_ADD_SCREEN = "sectionTextAdd";
	  public static final String SECTION_TEXT_EDIT_SCREEN = "sectionTextEdit";
	  
	  /**
	   * Screen modes for populateSuperForm. The numbering differs from SectionAction's modes; each
	   * class interprets only its own.
	   */
	  private static final int EDIT_SURVEY_TEXT_MODE = 1;
	  private static final int EDIT_POLL_TEXT_MODE = 2;
	  private static final int ADD_SURVEY_TEXT_MODE = 3;
	  private static final int ADD_POLL_TEXT_MODE = 4;
	  
	  private static final String POLL_SECTION_TEXT_MENU = "pollSectionText";
	  private static final String SURVEY_SECTION_TEXT_MENU = "surveySectionText";

	  /**
	   * Checks modify and feature access, and locks the survey before dispatching.
	   */
	  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		    User2 user = ActionUtil.getUser(request);
		    SectionTextForm sectionTextForm = (SectionTextForm)form;
		    	    
		    long surveyId = sectionTextForm.getSurveyId();
		    ActionForward actionForward = checkModifySurvey(mapping, sectionTextForm, request, response, surveyId, true);
		    
		    if (actionForward != null) {
		      // User did not have access...
		      return actionForward;
		    }

		    // 32: survey sections feature
		    if (!AccessControl.hasPluginFeatureAccess(user, 32)) {
		      if (log.isInfoEnabled()) {
		        log.info(getLogStartText(user) + "does not have feature access to section texts");
		      }

		      return prepareNoAccessPage(mapping, request, response, sectionTextForm);
		    }

		    // Survey can be edited, acquire lock
		    SurveyManager2.getSurvey(user, surveyId).acquireLock();

		    // Reached only after both checks passed and the lock was taken.
		    return super.execute(mapping, form, request, response);
	  }


	  /**
	    * Initializes the the super form, and forwards to screen for add new section text.
	    *
	    * @param mapping The ActionMapping used to select this instance
	    * @param form The ActionForm describing the form to view
	    * @param request The HTTP request we are processing
	    * @param response The HTTP response we are creating
	    */
	   public ActionForward viewAddSectionText(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
	          SectionTextForm sectionTextForm = (SectionTextForm)form;
	          User2 user = ActionUtil.getUser(request);
	          
	          // Cleared so the add screen starts empty whatever text the form carried in.
	          sectionTextForm.setText("");
	          
	          // Force user to confirm if they leaves without saving
	          sectionTextForm.setConfirmExit(true);

	          long surveyId = sectionTextForm.getSurveyId();

	          SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
			  
		      // Content type 2 selects the poll modes; any other value gets the survey modes.
		      switch (survey.getContentType()) {		
		      	case 2 :
		      		populateSuperForm(mapping, sectionTextForm, request, response, ADD_POLL_TEXT_MODE);
		      		break;
		      	
		      	default :
		      		populateSuperForm(mapping, sectionTextForm, request, response, ADD_SURVEY_TEXT_MODE);
		      		break;
		      }
	          
		      if (log.isInfoEnabled()) {
		          log.info(getLogStartText(user) + "is viewing new section text at index " + sectionTextForm.getIndex() + " in section " + sectionTextForm.getSectionNo() + " in survey '" + survey.getSurveyName() + "' (id " + surveyId + ")");
		        }
	          
	          return prepareForward(mapping, request, SECTION_TEXT_ADD_SCREEN);
	  }

	  /**
	    * Initializes the the super form, and forwards to screen for edit the section text being managed.
	    *
	    * @param mapping The ActionMapping used to select this instance
	    * @param form The ActionForm describing the form to view
	    * @param request The HTTP request we are processing
	    * @param response The HTTP response we are creating
	    */
	   public ActionForward viewEditSectionText(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
	          SectionTextForm sectionTextForm = (SectionTextForm)form;
	          User2 user = ActionUtil.getUser(request);

	          long surveyId = sectionTextForm.getSurveyId();

	          SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
	          int sectionNo = sectionTextForm.getSectionNo();
	          
	          // Survey can be edited here.
			  SurveySection section = survey.getSectionAt(sectionNo);
			  
			  // Loads the text stored at the form's index in the section's text list.
			  sectionTextForm.setText(section.getSectionText(sectionTextForm.getIndex()));
			  
	          // Force user to confirm if they leaves without saving
	          sectionTextForm.setConfirmExit(true);

	          switch (survey.getContentType()) {
	          	case 2 :
	          		populateSuperForm(mapping, sectionTextForm, request, response, EDIT_POLL_TEXT_MODE);
	          		break;
	          	
	          	default :
	          		populateSuperForm(mapping, sectionTextForm, request, response, EDIT_SURVEY_TEXT_MODE);
	          		break;
	          }
	          
	          if (log.isInfoEnabled()) {
		          log.info(getLogStartText(user) + "is viewing edit section text at index " + sectionTextForm.getIndex() + " in section " + sectionTextForm.getSectionNo() + " in survey '" + survey.getSurveyName() + "' (id " + surveyId + ")");
		        }
	          
	          return prepareForward(mapping, request, SECTION_TEXT_EDIT_SCREEN);
	  }

	  
	  /**
	    *  Saves the section text.
	    *  
	    * @param mapping The ActionMapping used to select this instance
	    * @param form The ActionForm describing the form to view
	    * @param request The HTTP request we are processing
	    * @param response The HTTP response we are creating
	    */
	   public ActionForward saveSectionText(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
	          SectionTextForm sectionTextForm = (SectionTextForm)form;
	          User2 user = ActionUtil.getUser(request);

	          long surveyId = sectionTextForm.getSurveyId();

	          SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
	          int sectionNo = sectionTextForm.getSectionNo();
	          
	          // Survey can be edited here.
			  SurveySection section = survey.getSectionAt(sectionNo);
			  
			  // Add and edit both end here; the text is stored at the form's index either way.
			  int index = sectionTextForm.getIndex();
			  
			  // Sanitize text
			  String sectionText = sectionTextForm.getText();
			  // Sanitizing happens before the text reaches the section, so what is stored is the
			  // cleaned value.
			  String cleanedSectionText = Util.sanitizeXSSifEnabled(sectionText,false);
			  section.setSectionText(index, cleanedSectionText);
			  survey.refreshSectionAt(sectionNo);
			  
	          if (log.isInfoEnabled()) {
		          log.info(getLogStartText(user) + "has updated section text at index " + sectionTextForm.getIndex() + " in section " + sectionTextForm.getSectionNo() + " in survey '" + survey.getSurveyName() + "' (id " + surveyId + ")");
		        }
	          
	          /* Redirect to the section text anchor, or to the top of the
	             question list. */
	          String anchor = "";
	          // Both numbers must exceed 1 to get an anchor. For example, section 3 with index 2
	          // jumps to that text, while section 1, or index 0 or 1, sends an empty anchor and
	          // lands at the top of the list.
	          if ( sectionNo > 1 && index > 1 ) {
	            anchor = ActionUtil.getSectionElementId( sectionNo, index );
	          }
	          
	          return prepareRedirect( mapping, 
	                                  request, 
	                                  "questionList_do",
	                                  new String[][] {{ "surveyId", ""+surveyId }, 
	                                                  { "anchor", anchor }} );
	          
	  }


	  /**
	    * Establish breadcrumbs, and corresponding menu items for the section text screens.
	    *
	    * @param superForm The action form bean to store the common values in.
	    */
	   protected void populateSuperForm(ActionMapping mapping, 
			   							AdminActionForm superForm, 
			   							HttpServletRequest request,
			   							HttpServletResponse response, 
			   							int mode) {
		      // The cast requires a SectionTextForm; any other form throws ClassCastException.
		      long surveyId = ((SectionTextForm)superForm).getSurveyId();
		      
		      // Breadcrumbs
		      setCrumbs(mapping, superForm, request, surveyId, 2, 1);
		      
		      // Context guide
		      setContextGuideSurvey(mapping, superForm, request, surveyId);
		      
		      // Menu
		      String[][] menuParams = new String[][]{{"surveyId", surveyId + ""}};

		      // Header
		      
		      		switch (mode) {
		    	  		// Edit and add differ in icon and title key; poll and survey variants
		    	  		// differ only in the menu. The header subtitle is always empty. With no
		    	  		// default branch, an unlisted mode sets no menu or header.
		    	  		case EDIT_SURVEY_TEXT_MODE :
	  						// Menu
	  						setActionMenu(mapping, superForm, request, this.SURVEY_SECTION_TEXT_MENU, menuParams);
	  						// Header
	  						setPageAttributes(superForm, "images/big/section_text_edit_48_48.png", "sectionText.editTitle", "");
	  						break;
		      			case EDIT_POLL_TEXT_MODE :
		      					// Menu
		      					setActionMenu(mapping, superForm, request, this.POLL_SECTION_TEXT_MENU, menuParams);
		      					// Header
		      					setPageAttributes(superForm, "images/big/section_text_edit_48_48.png", "sectionText.editTitle", "");
		      					break;
		      			case ADD_SURVEY_TEXT_MODE :
		      					// Menu
		      					setActionMenu(mapping, superForm, request, this.SURVEY_SECTION_TEXT_MENU, menuParams);
		      					// Header
		      					setPageAttributes(superForm, "images/big/section_text_add_48_48.png", "sectionText.createTitle", "");
		      					break;
		      			case ADD_POLL_TEXT_MODE :
		      					// Menu
		      					setActionMenu(mapping, superForm, request, this.POLL_SECTION_TEXT_MENU, menuParams);
		      					// Header
		      					setPageAttributes(superForm, "images/big/section_text_add_48_48.png", "sectionText.createTitle", "");
		      					break;
		      		}
	  	
	  }
}
