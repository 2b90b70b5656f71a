/*
 * Struts action behind the admin question list of a survey or poll. execute runs the shared
 * modify-survey check, flags the form for library-only editing when the access level calls for it,
 * takes the survey lock, and then delegates to the superclass, from which the handler methods
 * below are reached. viewQuestionList flattens the survey's sections and questions into a list of
 * iterator beans that the page renders. The edit handlers (move, delete, copy, page breaks) each
 * check a plugin feature access, change the SurveyProxy and redirect back to the list with an
 * anchor, so the page scrolls to the item that was touched. Every handler reads surveyId from
 * QuestionListForm and fetches the survey through SurveyManager2.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.surveyutil.QuestionListIteratorBean;
import com.bridalix.survey.view.survey.HTMLSurveyUtils;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;

public class QuestionListAction extends SurveyModifyAction {
	/**
	 * questionListForward is the forward name used by viewQuestionList. The two content-type
	 * constants pick which action menu populateSuperForm builds, and the two menu names are the
	 * keys passed to setActionMenu.
	 */
	private static final String questionListForward = "questionList";
	final private static int surveyContentType = 1;
	final private static int pollContentType = 2;
	private final static String surveyQuestionListMenu = "surveyQuestionList";
	private final static String pollQuestionListMenu = "pollQuestionList";
	
	/**
	 * The order of steps matters. The modify check runs first and returns its own forward when it
	 * rejects the request, so a rejected request never takes the lock. The lock is acquired before
	 * super.execute, so the handlers run with it already held.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		QuestionListForm theForm = (QuestionListForm) form;
		
		long surveyId = theForm.getSurveyId();
		ActionForward forward = checkModifySurveyByContentType(mapping, theForm, request, response, surveyId, true);
		if(forward!=null) {
			return forward;
		}
		// When getSurveyModifyAccess returns 12, the form is marked isEditByQuestionLibOnly before
		// any handler runs.
		if(getSurveyModifyAccess(user, surveyId) == 12) {
			theForm.setIsEditByQuestionLibOnly(true);
		}
		
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		survey.acquireLock();
		return super.execute(mapping, form, request, response);
	}

	/**
	 * A request that names no handler method just shows the list.
	 */
	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		return viewQuestionList(mapping, form, request, response);
	}
	
	/**
	 * A cancelled submission also falls back to the plain list view.
	 */
	public ActionForward cancelled(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		return viewQuestionList(mapping, form, request, response);
	}
	
	/**
	 * Checks view access, then builds the page. An empty survey is sent straight to inserting
	 * question 1; otherwise the layout is refreshed where needed, the form is filled with beans
	 * and menus, and the request is forwarded to questionList together with any branching
	 * warnings.
	 */
	public ActionForward viewQuestionList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		ActionMessages messages = new ActionMessages();
		User2 user = ActionUtil.getUser(request);
		QuestionListForm theForm = (QuestionListForm) form;
		
		long surveyId = theForm.getSurveyId();
		if(!AccessControl.hasPluginFeatureAccess(user, 31)) {
			log.info(getLogStartText(user) + "does not have question list access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}
		
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		// With no questions there is nothing to list, so the user is redirected to question_do
		// with action insertQuestion and questionNo 1.
		if(survey.getQuestionCount()==0) {
			return prepareRedirect(mapping, request, "question_do", new String[][]{{"surveyId", surveyId+""},
					{"action", "insertQuestion"}, {"questionNo", "1"}});
		}
		
		// The layout is recalculated only when branching is up to date and branching is switched
		// off.
		if(survey.isBranchingUpToDate() && !survey.isBranchingOn()) {
			survey.recalculateLayout();
		}
		
		theForm.setSurveyName(survey.getSurveyName());
		// The flag is true as soon as the survey has at least one branch.
		theForm.setHasBranchingConditions(survey.getBranchList().size() > 0);
		buildIteratorBeans(request, theForm, user, survey);
		// This runs after the beans are built and only changes the anchor, not the list.
		clearAnchorIfFewQuestions(theForm, survey);
		
		int contentType = survey.getContentType();
		// Polls get the poll menu and no branch warnings. Any other content type is treated as a
		// survey: branch warnings are added to the messages and the survey menu is used.
		switch(contentType) {
		case pollContentType:
			populateSuperForm(mapping, theForm, request, response, pollContentType);
			break;
			
		default:
			ActionUtil.addBranchWarnings(messages, survey);
			populateSuperForm(mapping, theForm, request, response, surveyContentType);
		}
		
		if(log.isInfoEnabled()) {
			log.info(getLogStartText(user) + "is viewing questions for survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");
		}
		return prepareForward(mapping, request, questionListForward, messages, null);
	}
	
	/**
	 * Moves one question a single step. A direction other than moveUp or moveDown leaves
	 * toQuestion at -1, which fails the range check, so nothing changes but the redirect still
	 * happens.
	 */
	public ActionForward moveQuestion(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		QuestionListForm theForm = (QuestionListForm) form;
		
		long surveyId = theForm.getSurveyId();
		int fromQuestion  = theForm.getQuestionNo();
		String moveDirection = theForm.getMoveDirection();
		
		if(!AccessControl.hasPluginFeatureAccess(user, 32)) {
			log.info(getLogStartText(user) + "does not have question list edit access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}
		
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		ActionUtil.updateBranchingState(user, survey);
		
		int toQuestion = -1;
		if(moveDirection.equals("moveUp")) {
			toQuestion = fromQuestion - 1;
		} else if(moveDirection.equals("moveDown")) {
			toQuestion = fromQuestion + 1;
		}
		// Question numbers are 1-based. Moving question 1 up gives 0 and moving the last question
		// down gives count+1, and both are rejected. With 5 questions, moveDown on question 3
		// moves it to position 4.
		if(toQuestion > 0 && toQuestion <= survey.getQuestionCount()) {
			survey.moveQuestion(fromQuestion, toQuestion);

			// The change is persisted together with the survey's children, and only when the move
			// actually happened.
			SurveyManager2.updateSurveyAndChildren(user, survey);
			if(log.isInfoEnabled()) {
				log.info(getLogStartText(user) + "has moved question " + fromQuestion + " to position " + toQuestion + " in survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");
			}
		}
		// The anchor names the starting position fromQuestion, not the position the question moved
		// to.
		return prepareRedirect(mapping, request, "questionList_do", new String[][]{{"surveyId", surveyId+""}, {"anchor", ActionUtil.getQuestionName(fromQuestion)}});
	}
	
	/**
	 * Deletes the section at the form's section index and redirects to the anchor built from that
	 * same index. The section count is read afterwards only for the log line.
	 */
	public ActionForward deleteSection(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		QuestionListForm theForm = (QuestionListForm) form;
		
		long surveyId = theForm.getSurveyId();
		
		if(!AccessControl.hasPluginFeatureAccess(user, 32)) {
			log.info(getLogStartText(user) + "does not have question list edit access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}
		
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		ActionUtil.updateBranchingState(user, survey);
		int deletedSectionIndex = theForm.getSectionNo();
		survey.deleteSurveySection(deletedSectionIndex);
		int sections = survey.getSurveySections().size();
		if(log.isInfoEnabled()) {
			log.info(getLogStartText(user) + "has deleted survey section no. " + deletedSectionIndex +
				" in survey '" + survey.getSurveyName() + "' (id " + surveyId + "). No of sections: " + sections);
		}
		return prepareRedirect(mapping, request, "questionList_do", new String[][]{{"surveyId", surveyId+""},
				{"anchor", ActionUtil.getSectionName(deletedSectionIndex)}});
	}
	
	/**
	 * Clears one text slot of a section by setting it to null, then refreshes that section. textNo
	 * follows the slot scheme of buildIteratorBeans: 0 is the section intro, k is the text before
	 * the section's k-th question, and the question count plus 1 is the section end text.
	 */
	public ActionForward deleteSectionText(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		QuestionListForm theForm = (QuestionListForm) form;
		long surveyId = theForm.getSurveyId();
		int sectionNo = theForm.getSectionNo();
		int textNo = theForm.getTextIndex();
		
		if(!AccessControl.hasPluginFeatureAccess(user, 32)) {
			log.info(getLogStartText(user) + "does not have question list edit access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}
		
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		survey.getSectionAt(sectionNo).setSectionText(textNo, null);
		survey.refreshSectionAt(sectionNo);
		if(log.isInfoEnabled()) {
			log.info(getLogStartText(user) + "has deleted section text at index " + textNo +
				" in section no. " + sectionNo + ", survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");
		}
		return prepareRedirect(mapping, request, "questionList_do", new String[][]{{"surveyId", surveyId+""},
				{"anchor", ActionUtil.getSectionElementId(sectionNo, textNo)}});
	}
	
	/**
	 * Removes the item at questionNo. A valid question goes through deleteQuestion; otherwise
	 * deleteOptionAt is used for the same position. The redirect anchors on questionNo-1, the item
	 * just above the removed one.
	 */
	public ActionForward deleteQuestion(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		QuestionListForm theForm = (QuestionListForm) form;
		long surveyId = theForm.getSurveyId();
		int questionNo = theForm.getQuestionNo();
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		Question targetQuestion = survey.getQuestionAt(questionNo);

		if(!AccessControl.hasPluginFeatureAccess(user, 33)) {
			log.info(getLogStartText(user) + "does not have question list edit access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}
		
		ActionUtil.updateBranchingState(user, survey);
		boolean deletingQuestion = targetQuestion.isValid();
		if(deletingQuestion) {
			survey.deleteQuestion(questionNo);
		} else {
			survey.deleteOptionAt(questionNo);
		}
		if(log.isInfoEnabled()) {
			log.info(getLogStartText(user) + "has deleted question at position " + questionNo + " in survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");
		}
		return prepareRedirect(mapping, request, "questionList_do", new String[][]{{"surveyId", surveyId+""},
				{"anchor", ActionUtil.getQuestionName(questionNo-1)}});
	}
	
	/**
	 * Copies questions from other surveys into this one, inserting them one after another from the
	 * form's questionNo. questionsToCopy is comma-separated, and only entries starting with 's'
	 * are handled. The source survey id lies between the 's' and the first '_'. The rest either
	 * contains 'all' or carries a question number after the first 'q'. For example, "s42_q7"
	 * copies question 7 of survey 42, and "s42_all" copies every question of survey 42.
	 */
	public ActionForward copyFromAnotherSurveys(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        QuestionListForm theForm = (QuestionListForm) form;
        long surveyId = theForm.getSurveyId();
        int questionNo = theForm.getQuestionNo();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        if(!AccessControl.hasPluginFeatureAccess(user, 4)) {
		    log.info(getLogStartText(user) + "does not have permission to copy questions from another surveys");
		    return prepareNoAccessPage(mapping, request, response, theForm);
        }
        ActionForward forward = checkModifySurvey(mapping, theForm, request, response, theForm.getSurveyId(), true);
        if(forward != null) {
            return forward;
        }
        // The target survey stays locked for the whole copy. The finally block releases that lock
        // even when a malformed entry makes the parsing throw.
        SurveyProxy lockedSurvey = SurveyManager2.lockSurveyForRespondentDeletion(user, -5, survey);
        String[] surveyAndQuestionsNo = theForm.getQuestionsToCopy().split(",");
        try{
            for(int i = 0; i < surveyAndQuestionsNo.length; i++) {
                String surveyQuestionNo = surveyAndQuestionsNo[i];
                if(surveyQuestionNo.startsWith("s")){
                    long surveyToCopyId = Long.parseLong(surveyQuestionNo.substring(1, surveyQuestionNo.indexOf("_")));
                    SurveyProxy surveyToCopy = SurveyManager2.getSurvey(user, surveyToCopyId);
                    // An entry whose source survey fails the AccessControl.hasAccess check is
                    // logged and skipped, and the remaining entries are still processed.
                    if(!AccessControl.hasAccess(user, 3, surveyToCopyId, 1)){
                        log.info(getLogStartText(user) + "does not have permission to copy question from survey: " 
                                + surveyToCopy.getSurveyName() + " with id: " + surveyToCopyId);
                        continue;
                    }
                    if(surveyQuestionNo.contains("all")){
                        int questionNumbers = surveyToCopy.getQuestions().size();
                        for(int numberOfQuestion = 0; numberOfQuestion < questionNumbers; numberOfQuestion ++){
                            // Source questions are numbered from 1, so loop index numberOfQuestion
                            // maps to numberOfQuestion+1. Each copy takes the next target slot:
                            // copying all 3 questions starting at slot 5 fills slots 5, 6 and 7.
                            copyQuestion(surveyToCopy, numberOfQuestion+1, survey, questionNo);
                            questionNo++;
                        }
                    } else {
                        copyQuestion(surveyToCopy, Integer.parseInt(surveyQuestionNo.substring(
                                surveyQuestionNo.indexOf("q") + 1, surveyQuestionNo.length())), survey, questionNo);
                        questionNo++;
                    }
                }
            }
        }catch(Exception ex) {
            throw ex;
        } finally {
            lockedSurvey.releaseLock();
        }
        log.info(getLogStartText(user) + "has copied questions to survey " + survey.getSurveyName() + " (id " + surveyId + ")" + " from other surveys");
        // The anchor uses the form's original insertion point, because the local questionNo has
        // been advanced past the copies.
        return prepareRedirect(mapping, request, "questionList_do", new String[][]{{"surveyId", surveyId+""},
            {"anchor", ActionUtil.getQuestionName(theForm.getQuestionNo())}});
	}
	
	/**
	 * Clones the source question and inserts an empty raw slot at targetQuestionNo first. This
	 * lets the clone take over the question id the target survey gave that slot. The clone's
	 * random id is then regenerated before the question is placed directly into the slot.
	 */
	private void copyQuestion(SurveyProxy from, int copiedQuestionNo, SurveyProxy to, int targetQuestionNo) {
        Question question = (Question) from.getQuestionAt(copiedQuestionNo).clone();
        to.insertQuestionRaw(targetQuestionNo);
        question.setQuestionId(to.getQuestionAt(targetQuestionNo).getQuestionId());
        question.regenerateRandomId();
        to.setQuestionDirect(question, targetQuestionNo);
        
        to.setQuestionText(question, "multChoiceFilterData");
        // Only ValidatorPlugin instances are repointed. Null entries and other validators are left
        // exactly as cloned.
        ArrayList validators = question.getValidators();
        for(int i = 0; i < validators.size(); i++) {
            Validator validator = (Validator) validators.get(i);
            if(validator != null && validator instanceof ValidatorPlugin) {
                ValidatorPlugin valPlugin = (ValidatorPlugin) validator;
                valPlugin.setSurveyId(to.getSurveyId());//reset surveyId of the plugin to the target survey
                valPlugin.setQuestionNo(targetQuestionNo);//reset questionNo of the plugin to the target question
            }
        }
    }

    /**
     * Shifts a section one place using the survey's own move methods. Any other direction changes
     * nothing but still logs and redirects to that section's anchor.
     */
    public ActionForward moveSection(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		QuestionListForm theForm = (QuestionListForm) form;
		long surveyId = theForm.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		String moveDirection = theForm.getMoveDirection();
		int sectionIndex = theForm.getSectionNo();

		if(!AccessControl.hasPluginFeatureAccess(user, 32)) {
			log.info(getLogStartText(user) + "does not have question list edit access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}
		ActionUtil.updateBranchingState(user, survey);
		if(moveDirection.equals("moveUp")) {
			survey.moveSurveySectionUp(sectionIndex);
		} else if(moveDirection.equals("moveDown")) {
			survey.moveSurveySectionDown(sectionIndex);
		}
		if(log.isInfoEnabled()) {
			log.info(getLogStartText(user) + "has moved section " + sectionIndex + " (" + moveDirection + ") in survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");
		}
		return prepareRedirect(mapping, request, "questionList_do", new String[][]{{"surveyId", surveyId+""},
				{"anchor", ActionUtil.getSectionName(sectionIndex)}});
	}
	
	/**
	 * Page breaks between every pair of questions are applied by the child-survey create task. The
	 * user then returns to surveyAdmin_do with the pageBreakSet message key.
	 */
	public ActionForward setPageBreaks(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		QuestionListForm theForm = (QuestionListForm) form;
		long surveyId = theForm.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

		if(!AccessControl.hasPluginFeatureAccess(user, 32)) {
			log.info(getLogStartText(user) + "does not have question list edit access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}
		SurveyManager2.runChildSurveyTaskCreate(user, survey);
		if(log.isInfoEnabled()) {
			log.info(getLogStartText(user) + "has set page breaks between each question in survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");
		}
		
		ActionRedirect redirect = prepareRedirect(mapping, request, "surveyAdmin_do", new String[][]{{"surveyId", surveyId+""}});
		setRedirectMessage(redirect, "userMessages", "question.pageBreakSet");
		return redirect;
	}
	
	/**
	 * Unlike setPageBreaks, this first updates the branching state and then runs the child-survey
	 * refresh task, redirecting with the pageBreakRemove message key.
	 */
	public ActionForward removePageBreaks(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		QuestionListForm theForm = (QuestionListForm) form;
		long surveyId = theForm.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		
		if(!AccessControl.hasPluginFeatureAccess(user, 32)) {
			log.info(getLogStartText(user) + "does not have question list edit access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}
		ActionUtil.updateBranchingState(user, survey);
		SurveyManager2.runChildSurveyTaskRefresh(user, survey);
		if(log.isInfoEnabled()) {
			log.info(getLogStartText(user) + "has removed all page breaks in survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");
		}
		
		ActionRedirect redirect = prepareRedirect(mapping, request, "surveyAdmin_do", new String[][]{{"surveyId", surveyId+""}});
		setRedirectMessage(redirect, "userMessages", "question.pageBreakRemove");
		return redirect;
	}
	
	/**
	 * Fills the shared admin page frame: breadcrumbs, context guide, icon, title and the action
	 * menu for the content type. A content type matching neither constant leaves the menu unset.
	 */
	@Override
	protected void populateSuperForm(ActionMapping mapping,
			AdminActionForm superForm, HttpServletRequest request,
			HttpServletResponse response, int contentType) {
		QuestionListForm theForm = (QuestionListForm) superForm;
		long surveyId = theForm.getSurveyId();
		setCrumbs(mapping, superForm, request, surveyId, 2, 1);
		setContextGuideSurvey(mapping, superForm, request, surveyId);
		setPageAttributes(superForm, "images/big/questions_48_48.png", "global.questions", theForm.getSurveyName());
		String[][] params = new String[][]{{"surveyId", surveyId + ""}};
		switch(contentType) {
		case surveyContentType:
			setActionMenu(mapping, superForm, request, surveyQuestionListMenu, params);
			break;
			
		case pollContentType:
			setActionMenu(mapping, superForm, request, pollQuestionListMenu, params);
			break;
		}
	}
	
	/**
	 * Produces the ordered bean list the page iterates over. Each section gets a header bean. The
	 * first section is followed by an extra survey intro bean. Then comes one bean per question
	 * from getFromQuestion to getToQuestion inclusive. Section numbers in beans and anchors are
	 * 1-based.
	 */
	private void buildIteratorBeans(HttpServletRequest request, QuestionListForm form, User2 user, SurveyProxy survey) {
		ArrayList surveySections = survey.getSurveySections();
		ArrayList beans = new ArrayList();
		int sections = surveySections.size();
		boolean prevSectionIsEmpty = false;
		for(int sectionNo = 0; sectionNo < sections; sectionNo++) {
			SurveySection section = (SurveySection) surveySections.get(sectionNo);
			QuestionListIteratorBean bean = new QuestionListIteratorBean();
			beans.add(bean);
			bean.setAnchor(ActionUtil.getSectionName(sectionNo + 1));
			bean.setHtmlToDisplay(section.getTitle());
			bean.setSectionNo(sectionNo + 1);
			bean.setIsSection(true);
			
			// Slot 0 of a section's texts is its intro. When that text is empty, an add-text link
			// is offered only if the section has a title or is the intro section.
			String sectionIntro = getSectionTextAt(section, 0);
			bean.setTextBeforeIndex(0);
			if(!Utilities.isNullOrEmpty(sectionIntro)) {
				bean.setTextBefore(sectionIntro);
				bean.setTextBeforeAnchor(ActionUtil.getSectionElementId(sectionNo + 1, 0));
			} else {
				if(!Utilities.isNullOrEmpty(section.getTitle()) || section.isIntroSection()) {
					bean.setIsNewTextBeforeLinkEnabled(true);
				}
			}
			int sectionFirstQuestion = section.getFromQuestion();
			int sectionLastQuestion = section.getToQuestion();
			
			// Move up is disabled right after a section whose first and last question numbers are
			// equal, and move down is disabled for such a section itself.
			if(prevSectionIsEmpty) {
				bean.setIsMoveUpEnabled(false);
			}
			if(sectionFirstQuestion == sectionLastQuestion) {
				bean.setIsMoveDownEnabled(false);
			}
			prevSectionIsEmpty = sectionFirstQuestion == sectionLastQuestion;
			// The first section can't be moved or deleted, and it is always followed by an intro
			// bean holding the survey intro. For this section, prevSectionIsEmpty is overwritten
			// with isIntroSection.
			if(sectionNo == 0) {
				prevSectionIsEmpty = section.isIntroSection();
				bean.setIsMoveUpEnabled(false);
				bean.setIsMoveDownEnabled(false);
				bean.setIsSectionDeleteLinkEnabled(false);
				QuestionListIteratorBean introBean = new QuestionListIteratorBean();
				beans.add(introBean);
				introBean.setIsIntro(true);
				introBean.setSectionNo(sectionNo+1);
				String surveyIntro = survey.getSurveyIntro();
				if(!Utilities.isNullOrEmpty(surveyIntro)) {
					introBean.setHtmlToDisplay(surveyIntro);
				}
				// When the first section is the intro section, its questions are not listed. The
				// intro bean instead takes the section's page break and end marker. With zero
				// questions it also marks the survey end and offers 1 as the next new question
				// number.
				if(section.isIntroSection()) {
					introBean.setHasPageBreakAfter(section.getPageBreak());
					introBean.setIsSectionEnd(true);
					if(survey.getQuestionCount() == 0) {
						introBean.setIsSurveyEnd(true);
						introBean.setNewLastQuestionNo(1);
					}
					continue;
				}
			}
			// The system URL and the user language are fetched per section and passed to every
			// question bean for HTML rendering.
			String systemurl = Util.getSystemUrl(request);
			for(int i = sectionFirstQuestion; i <= sectionLastQuestion; i++) {
				beans.add(buildQuestionBean(survey, section, sectionNo, i, systemurl, ActionUtil.getUserLanguage(request)));
			}
		}
		form.setIteratorBeans(beans);
	}

	/**
	 * Builds one question's bean: the rendered HTML, the 1-based section number, and flags for the
	 * text-before link, moving, the page break, and section or survey end.
	 */
	private QuestionListIteratorBean buildQuestionBean(SurveyProxy survey, SurveySection section, int sectionNo, int questionNo, String systemurl, String userLanguage) {
		QuestionListIteratorBean bean = new QuestionListIteratorBean();
		bean.setSectionNo(sectionNo + 1);
		bean.setAnchor(ActionUtil.getQuestionName(questionNo));
		bean.setHtmlToDisplay(HTMLSurveyUtils.getQuestionHTML(survey, null, systemurl, questionNo, null, null, userLanguage).toString());
		bean.setQuestionNo(questionNo);
		bean.setIsQuestion(true);
		
		// The first question of any section except the first has its new-section link disabled.
		if(questionNo == section.getFromQuestion()) {
			if(sectionNo > 0) {
				bean.setIsNewSectionLinkEnabled(false);
			}
		}
		// The index is 1-based within the section, matching the section's text slots, where slot 0
		// is the intro. In a section spanning questions 4 to 6, question 5 gets index 2 and reads
		// text slot 2.
		int questionIndexInSection = questionNo - section.getFromQuestion() + 1;
		
		String questionIntro = getSectionTextAt(section, questionIndexInSection);
		bean.setTextBeforeIndex(questionIndexInSection);
		if(!Utilities.isNullOrEmpty(questionIntro)) {
			bean.setTextBefore(questionIntro);
			bean.setTextBeforeAnchor(ActionUtil.getSectionElementId(sectionNo + 1, questionIndexInSection));
		} else {
			bean.setIsNewTextBeforeLinkEnabled(true);
		}

		if(questionNo == section.getToQuestion()) {
			bean.setHasPageBreakAfter(section.getPageBreak());
		}
		
		if(questionNo == 1) {
			bean.setIsMoveUpEnabled(false);
		}
		// The survey's last question can't move down and offers insertion at count+1.
		if(questionNo == survey.getQuestionCount()) {
			bean.setIsMoveDownEnabled(false);
			bean.setNewLastQuestionNo(survey.getQuestionCount() + 1);
			bean.setIsSurveyEnd(true);
		}
		if(questionNo == section.getToQuestion()) {
			bean.setIsSectionEnd(true);
			// The section end text sits one slot past the last question's slot. For questions 4 to
			// 6 this is 6-4+2 = 4, since slots 1 to 3 belong to the questions.
			int sectionEndIndex = section.getToQuestion() - section.getFromQuestion() + 2;
			String sectionEnd = getSectionTextAt(section, sectionEndIndex);
			bean.setTextAfterIndex(sectionEndIndex);
			if(!Utilities.isNullOrEmpty(sectionEnd)) {
				bean.setTextAfter(sectionEnd);
				bean.setTextAfterAnchor(ActionUtil.getSectionElementId(sectionNo + 1, sectionEndIndex));
			} else {
				bean.setIsNewTextAfterLinkEnabled(true);
			}
		}
		return bean;
	}

	/**
	 * Returns null for an index past the end of the text list, so callers treat a missing slot
	 * like empty text. Existing text has its line breaks converted for display.
	 */
	private String getSectionTextAt(SurveySection section, int index) {
		if(index >= section.getTextListSize()) {	
			return null;
		}
		return Util.displayLineBreaks(section.getSectionText(index));
	}

	/**
	 * Blanks the anchor when the survey has at most three questions, or when the anchor names
	 * question 1 or 2. A null anchor stays null in every other case.
	 */
	private void clearAnchorIfFewQuestions(QuestionListForm form, SurveyProxy survey) {
		boolean fewQuestions = survey.getQuestionCount() <= 3;
		String anchor = form.getAnchor();
		boolean isTopOfPage = anchor!=null && (anchor.equals(ActionUtil.getQuestionName(1)) || anchor.equals(ActionUtil.getQuestionName(2)));
		if(fewQuestions || isTopOfPage) 	{				// no need for anchor when few questions
			form.setAnchor("");
		}
	}

}
