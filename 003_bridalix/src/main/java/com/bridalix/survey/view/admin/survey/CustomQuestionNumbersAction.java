/*
 * Guards and serves a screen where an admin sets the displayed number of each survey question.
 * execute requires access level 2 or 12 on the survey, shows a no-access or locked page otherwise,
 * and takes the survey lock before handing the request to the dispatching superclass. The view and
 * save handlers both load the survey through SurveyManager2. They fill the form with one text
 * field per question, named q_1, q_2 and so on, via populateQuestionBeans, and set up crumbs,
 * title and menu via populateSuperForm. The save handler reads those same q_ parameters back.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.util.FormElementListBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Lets the user set custom question numbers.
 */
public class CustomQuestionNumbersAction extends AdminViewDispatchAction
{
  /**
   * Logger named after this class; each message string is built only when info logging is enabled.
   */
  protected static Logger log = Logger.getLogger(
    "com.bridalix.survey.view.admin.survey.CustomQuestionNumbersAction");
  private static final String SURVEY_QUESTION_LIST = "surveyQuestionList";
  private static final String POLL_QUESTION_LIST = "pollQuestionList";
  public static final String CUSTOM_QUESTION_NUMBERS_SCREEN = "customQuestionNumbers";
  /**
   * The only step value that populateSuperForm's switch recognises; it adds the question-list
   * action menu.
   */
  private static final int VIEW_STEP = 1;

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form,
    HttpServletRequest request, HttpServletResponse response) 
  {
    CustomQuestionNumbersForm f = (CustomQuestionNumbersForm)form;
    long surveyId = f.getSurveyId();
    boolean hasringAccess = false;
    User2 user = ActionUtil.getUser(request);
    
    // the user needs one of the access levels 2 or 12 on the survey
    hasringAccess = (hasSurveyAccess(user, surveyId, 2) ||
                     hasSurveyAccess(user, surveyId, 12));
    
    // Denied users are logged and sent to the no-access page before the survey is loaded, so no
    // lock is taken for them.
    if(!hasringAccess)
    {
      String resourcename = ResourceNameManager.getResourceName(3, surveyId);
      if(log.isInfoEnabled())
      {
        log.info(getLogStartText(user) + "cannot access custom question numbers for survey '" +
                                               resourcename + "' (id " + surveyId + "): permission denied.");
      }
      return prepareNoAccessPage(mapping, request, response, f);
    }
    
    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
    
    // If the survey is locked for this user, the locked page is returned and nothing is
    // dispatched.
    if(ActionUtil.isLockedForUser(user, survey))
    {
      return prepareSurveyLockedPage(mapping, request, response, f);
    }
    
    // The lock is taken before super.execute, so whichever handler runs next works while it is
    // held.
    survey.acquireLock();
    return super.execute(mapping, form, request, response);
  }
  
  /**
   * Default handler; it shows the view screen exactly as viewCustomQuestionNumbers does.
   */
  protected ActionForward unspecified( 	
    ActionMapping mapping,
    ActionForm form,
    HttpServletRequest request,
    HttpServletResponse response)
  {
    return viewCustomQuestionNumbers(mapping, form, request, response);
  } 

  /**
   * Logs the visit, then rebuilds the question beans from the survey's current display numbers.
   * After that it populates the page frame and forwards to the customQuestionNumbers screen.
   */
  public ActionForward viewCustomQuestionNumbers( 	
                    ActionMapping mapping,
                    ActionForm form,
                    HttpServletRequest request,
                    HttpServletResponse response)
  {
    User2 user = ActionUtil.getUser(request);
    CustomQuestionNumbersForm f = (CustomQuestionNumbersForm)form;
    long surveyId = f.getSurveyId();
    
    if(log.isInfoEnabled())
    {
      log.info(getLogStartText(user) + "is accessing custom question numbers screen for survey '" +
               f.getSurveyName() + "' (id " + surveyId + ").");
    }
    
    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
    populateQuestionBeans(request, f, user, survey);
    populateSuperForm(mapping, (AdminActionForm)form, request, response, VIEW_STEP);
    return prepareForward(mapping, request, CUSTOM_QUESTION_NUMBERS_SCREEN);
  }
  
  /**
   * Compares each question's current display number with the request parameter of the same
   * position and writes back only the changes. It then redirects to the survey admin page with
   * action viewSurveyAdmin.
   */
  public ActionForward saveCustomQuestionNumbers( 	ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
  {
    User2 user = ActionUtil.getUser(request);
    CustomQuestionNumbersForm f = (CustomQuestionNumbersForm)form;
    long surveyId = f.getSurveyId();
    String name = ResourceNameManager.getResourceName(3, surveyId);
    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
    populateSuperForm(mapping, (AdminActionForm)form, request, response, VIEW_STEP);
    ArrayList questions = survey.getQuestions();

    // i runs from 1 so it matches the 1-based field names built by populateQuestionBeans, while
    // the list itself is read at i-1. Example: the third question is questions.get(2) and its
    // field is q_3.
    for (int i=1; i<=questions.size(); i++) 
    {
      Question q = (Question)questions.get(i-1);
      // getParameter returns null when a field was not submitted; that null goes through the same
      // isNullOrEmpty check as a blank entry.
      String displayNo = request.getParameter("q_" + i);
      
      if(!Utilities.isNullOrEmpty(displayNo))
      {
        String oldDisplayNo = q.getDisplayNo();
        
        // Only a changed value is stored and passed to setQuestionChecked with the question's
        // 1-based position. Submitting "A3" again for a question already numbered "A3" touches
        // nothing.
        if(!displayNo.equals(oldDisplayNo))
        {
          q.setDisplayNo(displayNo);
          survey.setQuestionChecked(q, i);
        }
      }
      else
      {
        // An empty entry clears the number to null, but only if one was set, so questions that
        // already have no number are not marked through setQuestionChecked.
        if(!Utilities.isNullOrEmpty(q.getDisplayNo()))
        {
          q.setDisplayNo(null);
          survey.setQuestionChecked(q, i);
        }
      }
    }
    
    if(log.isInfoEnabled())
    {
      log.info(getLogStartText(user) + "has updated custom question numbers for survey '" +
               name + "'(id " + surveyId + ").");
    }
    
    populateQuestionBeans(request, f, user, survey);
    
    // redirect to edit survey
    return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping,
      "surveyAdmin_do", new String[][] {
        {"action", "viewSurveyAdmin"},
        {"surveyId", surveyId + ""}}));
  }
  
  /**
   * Shared page setup for every step: crumbs, context guide, icon, a title with the survey name,
   * and the confirm-on-exit flag. Any step other than VIEW_STEP gets no action menu.
   */
  @Override
  protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int step)
  {
    User2 user = ActionUtil.getUser(request);
    CustomQuestionNumbersForm f = (CustomQuestionNumbersForm)form;
    long surveyId = f.getSurveyId();
    SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
    setCrumbs(mapping, form, request, surveyId, 2, 5);
    setContextGuideSurvey(mapping, form, request, surveyId);
    String[][] params = {
      {"surveyId", surveyId + ""}
    };
    String image = "images/big/customQuestionNo_48_48.png";
    setPageAttributes(form, image, "customQuestionNo.title", f.getSurveyName());
    form.setConfirmExit(true);
    
    switch(step)
    {
      case VIEW_STEP:
      {
        // Polls and surveys get different action menus, chosen by the survey's poll flag.
        String actionMapping = survey.isPoll() ? POLL_QUESTION_LIST : SURVEY_QUESTION_LIST;
        setActionMenu(mapping, form, request, actionMapping, params);
      } break;
    }
  }
  
  /**
   * Builds one FormElementListBean per question, named q_i and prefilled with its display number
   * (null if none), so the posted fields line up with saveCustomQuestionNumbers. It also copies
   * the survey name and the question count into the form.
   */
  private void populateQuestionBeans(HttpServletRequest request, 
                                     CustomQuestionNumbersForm form, 
                                     User2 user,
                                     SurveyProxy survey)
  {
    form.setSurveyName(survey.getSurveyName());
    int qCount = survey.getQuestionCount();
    ArrayList questionBeans = new ArrayList();
  
    for(int i=1; i<=qCount; i++)
    {
      // getQuestionAt is called with the 1-based index i, unlike the 0-based list read in the save
      // handler.
      Question q = survey.getQuestionAt(i); 
      String displayNo = q.getDisplayNo();
      FormElementListBean questionBean = new FormElementListBean("q_" + i);
      questionBean.setValue(displayNo);
      
      String label = q.getQuestionText();
      
      // Long question texts are cut for the label: anything over 71 characters keeps its first 70
      // plus "...". An 80-character text therefore shows as 73 characters, while a 71-character
      // text stays whole. The text must be non-null here.
      if(label.length() > 71)
      {
        label = label.substring(0,70) + "...";
      }
    
      questionBean.setLabel(label);
      questionBean.setIndex(i + "");
      questionBeans.add(questionBean);
    }
    
    form.setCustomQuestionNumberBeans(questionBeans);
    // The count is stored both as text and as an int, for callers that want either form.
    form.setQuestionCount(qCount + "");
    form.setQuestionCountInt(qCount);
  }
}
