package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.NamedItem;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.survey.QuestionHtmlBuilder;
import com.bridalix.survey.view.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *
 * For managing the comments associated with questions in a survey or poll 
 * 
 *
 */
public class CommentAction extends SurveyModifyAction
{  
   // Logger.
   private static final Logger LOG = Logger.getLogger(StringTable.Strings.get(244419));
   
   // Action screen names.
   public static final String ADD_QUESTION_COMMENT_SCREEN = "addQuestionComment";
   public static final String QUESTION_COMMENT_SCREEN     = "questionComments";
   public static final String SURVEY_COMMENT_SCREEN       = "surveyComments";
   
   // Type codes.
   private static final int   QUESTION_TYPE               = 1;
   private static final int   SURVEY_TYPE                 = 2;

   // Comment screen names for polls and surveys.
   private static final String POLL_COMMENTS              = "pollComments";
   private static final String SURVEY_COMMENTS            = "surveyComments";
     
   
   
   /**
    * Called by Struts framework to process a request using the current action.<p>
    *
    * Checks the licence level, the user's feature access and the user's permissions on the survey
    * before carrying out the action.
    */
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
   {
     
		// Get details of the user.
        User user = AdminViewUtils.getCurrentUser(request);
        
        CommentForm commentForm = (CommentForm) form;
        
        // Get the id of the survey.
        long surveyId = commentForm.getSurveyId();
        
        // If the licence level does not allow this feature, direct the user away from it.
        if (!SystemGlobals.hasEdition(1))
        {
            return forwardAlternate(mapping, request, response, (AdminActionForm)form);
        }

        // If the user does not have access to this feature, 
        // then take them to the class of same-level, primary-feature screens 
        // they can see.
        else if (!AccessControl.hasFeatureAccess(user, 21))
        {
            CommentAction.LOG.info
                (buildUserLabel(user) + StringTable.Strings.get(446747));
                    
            return forwardTertiary(mapping, request, response, (AdminActionForm)form);
		}
            
        // If the user may not manage the current survey, log it and direct them back 
        // to the same class of same-level screens
        else if (!canManageObject(user, surveyId, SURVEY_TYPE))
        {
            // The name is looked up only for the log message.
            String surveyName = LookupCache.lookup(3, surveyId);
            
            // The guard skips building the message when info logging is off.
            if (LOG.isInfoEnabled())
            {
                CommentAction.LOG.info
                   (buildUserLabel(user) + StringTable.Strings.get(446780) + surveyName + StringTable.Strings.get(387533) + surveyId + StringTable.Strings.get(411481));
            }
              
            return forwardTertiary(mapping, request, response, (AdminActionForm)form);
        }
        
        // Finally, if access to the survey is denied, direct the user to some other screen.
        else
		{
            Survey survey = SurveyManager.getSurvey(user, surveyId);

            // The survey is loaded only after the permission check has passed.
            if (AdminViewUtils.isAccessDenied(user, survey))
            {
               // Direct the user back to the primary feature screen.
               return forwardPrimary(mapping, request, response, (AdminActionForm)form);
            }      
            
            // Inform user that any unsaved changes will be lost if he tries to leave the page.
            commentForm.setConfirmExit(true);
            
            // Tell the comment form whether a poll is being handled.
            commentForm.setIsPoll(survey.isDirty());
            
            // Carry out the action.
		   return super.execute(mapping, form, request, response);
        }    
    }
    
    
    /**
     * Handle request to view survey comments.
     */
    public ActionForward viewSurveyComments(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Get current user.
        User user = AdminViewUtils.getCurrentUser(request);
        
        CommentForm commentForm = (CommentForm) form;
        
        // Clear any lingering text in the add survey comment dialog box.
        commentForm.setSurveyComment("");
        
        // Load the survey.        
        Survey survey = SurveyManager.getSurvey(user, commentForm.getSurveyId());
        
        commentForm.setQuestionCommentsAvailable(survey.isSetAt(QUESTION_TYPE));
        
        // Entry slot 0 holds survey-level comments; questions use slots 1 and up.
        ArrayList comments = survey.getEntries(0);
                  
        SimpleDateFormat sdf = Utilities.getDateFormat(user);
        ArrayList entries = new ArrayList(comments.size());
        for (int i = 0; i < comments.size(); i++)
        {
            // Each comment becomes a map of name, description and date for the page; the same keys
            // are used for question comments below.
            HashMap de = new HashMap();
            NamedItem item = ((NamedItem) comments.get(i));
            de.put(StringTable.Strings.get(446575), item.getName());
            de.put(StringTable.Strings.get(404268), item.getDescription());
            // The item id holds its creation time, set from SystemClock when the comment was
            // added, so it is formatted directly as the date.
            String date = sdf.format(new Date(item.getId()));
            de.put(StringTable.Strings.get(446589), date);
            entries.add(de);
        }
        
        commentForm.setSurveyComments(entries);
        
        if (LOG.isInfoEnabled())
        {
            LOG.info(buildUserLabel(user) + StringTable.Strings.get(446703) + survey.getSessionOwner() + StringTable.Strings.get(402707) + survey.getSessionId() + StringTable.Strings.get(336143));
        }
        
        populateSuperForm(mapping, commentForm, request, response, QUESTION_TYPE);
        
        return forwardTo(mapping, request, StringTable.Strings.get(446291));
    }
    
    
    /**
     * Handle request to view add question comment screen.
     */
    public ActionForward viewAddQuestionComment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Get current user.
        User user = AdminViewUtils.getCurrentUser(request);
        
        CommentForm commentForm = (CommentForm) form;
        
        commentForm.setIsSimpleLayout(true);
        
        commentForm.setQuestionNo(commentForm.getQuestionNo());
        
        commentForm.setQuestionComment("");
        
        if (LOG.isInfoEnabled())
        {
            LOG.info(buildUserLabel(user) + StringTable.Strings.get(446657) + commentForm.getQuestionNo()  + StringTable.Strings.get(446478) + commentForm.getSurveyName() + StringTable.Strings.get(402707) + commentForm.getSurveyId()+ StringTable.Strings.get(336143));
        }

        return forwardTo(mapping, request, StringTable.Strings.get(446488));
    }
    
    
    /**
     * Handle request to view question comments.
     */
    public ActionForward viewQuestionComments(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Get current user.
        User user = AdminViewUtils.getCurrentUser(request);
        
        CommentForm commentForm = (CommentForm) form;
        
        long surveyId = commentForm.getSurveyId();
            
        // Load the survey.        
        Survey survey = SurveyManager.getSurvey(user, surveyId);
        
        String surveyName = survey.getSessionOwner();
        
        commentForm.setSurveyId(surveyId);
        commentForm.setSurveyName(surveyName);
            
        int questionCount = survey.getSessionCount();
        
        ArrayList qCommentsList = new ArrayList();
        
        SimpleDateFormat sdf = Utilities.getDateFormat(user);
        
        // Question slots are one-based. With 3 questions, slots 1, 2 and 3 fill list positions 0,
        // 1 and 2.
        for (int i = 1; i < questionCount + 1; i++)
        {
        
            ArrayList qComments = survey.getEntries(i);    
            
            ArrayList entries = new ArrayList(qComments.size());
            
            for (int j = 0; j < qComments.size(); j++)
            {
                HashMap de = new HashMap();
                NamedItem item = ((NamedItem) qComments.get(j));
                de.put(StringTable.Strings.get(446575), item.getName());
                de.put(StringTable.Strings.get(404268), item.getDescription());
                String date = sdf.format(new Date(item.getId()));
                de.put(StringTable.Strings.get(446589), date);
                entries.add(de);
            }        
            qCommentsList.add(entries);
        }
        
        commentForm.setQuestionCommentsList(qCommentsList);
           
        commentForm.setSurveyCommentsAvailable(survey.isSetAt(0));
        
        // Add the HTML for each question to the form.
        ArrayList questions = survey.getSessionList();
        ArrayList htmlList = new ArrayList();
        String url = Utilities.getSystemUrl(request);
        for (int i = 0; i < questions.size(); i++)
        {
            // Questions are numbered from 1 when rendered, matching the comment slots.
            htmlList.add (                           
                QuestionHtmlBuilder.renderQuestion
                    (survey, null, url, i + 1, null, null).toString());            
        }
        commentForm.setQuestionHtmlList(htmlList);
        
        if (LOG.isInfoEnabled())
        {
            LOG.info(buildUserLabel(user) + StringTable.Strings.get(446594) + survey.getSessionOwner() + StringTable.Strings.get(402707) + survey.getSessionId() + StringTable.Strings.get(336143));
        }

        populateSuperForm(mapping, commentForm, request, response, SURVEY_TYPE);
        
        return forwardTo(mapping, request, StringTable.Strings.get(446640));
    }
            
    
    /**
     * Handle request to add a survey comment.
     */
    public ActionForward addSurveyComment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Get current user.
        User user = AdminViewUtils.getCurrentUser(request);
        
        CommentForm commentForm = (CommentForm) form;
        
        long surveyId = commentForm.getSurveyId();
        
        // Load the survey.        
        Survey survey = SurveyManager.getSurvey(user, surveyId);
        
        // If the user may not manage comments on this survey, direct them back
        // to the same class of same-level screens.
        if (!canManageObject(user, surveyId, QUESTION_TYPE))
        {
           return forwardTertiary(mapping, request, response, (AdminActionForm)form);
        }
           
        String newComment = commentForm.getSurveyComment();
        
        // A null or empty comment is skipped, but the request still ends with the redirect and log
        // entry.
        if (!Utilities.isNullOrEmpty(newComment))
        {
            NamedItem item = new NamedItem();

            item.setName(Util.displayLineBreaks(newComment));
            // Comments added in the same millisecond share an id and a displayed date.
            item.setId(SystemClock.getCurrentTime());
            
            String userName = "";
            if (!Utilities.isNullOrEmpty(user.getUserName()))
            {
                userName = StringTable.Strings.get(92506) + user.getUserName() + StringTable.Strings.get(336143);
            }
            
            // The description is the login, followed by the user name only when one is set.
            item.setDescription(user.getLogin() + userName);

            survey.setEntry(item, 0);
        }
        
        if (LOG.isInfoEnabled())
        {
            LOG.info(buildUserLabel(user) + StringTable.Strings.get(446507) + survey.getSessionOwner() + StringTable.Strings.get(402707) + survey.getSessionId() + StringTable.Strings.get(336143));
        }
        
        String[][] params = 
                new String[][]{ {StringTable.Strings.get(256486), StringTable.Strings.get(446545)}, {StringTable.Strings.get(-23318), new StringBuffer().append(surveyId).append("").toString()}};
                    
        return createRedirect(mapping, request, StringTable.Strings.get(446564), params);
    }
    
        
    /**
     * Handle request to add a question comment.
     */
    public ActionForward addQuestionComment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Get current user.
        User user = AdminViewUtils.getCurrentUser(request);
        
        CommentForm commentForm = (CommentForm) form;
        
        long surveyId = commentForm.getSurveyId();
        
        // Load the survey.        
        Survey survey = SurveyManager.getSurvey(user, surveyId);
        
        // If the user may not manage comments on this survey, direct them back
        // to the same class of same-level screens.
        if (!canManageObject(user, surveyId, QUESTION_TYPE))
        {
           return forwardTertiary(mapping, request, response, commentForm);
        }
           
        // The question number is used directly as the entry slot. A value of 0 would add to the
        // survey-level comments.
        int index = commentForm.getQuestionNo();
        String newComment = commentForm.getQuestionComment();
        
        if (!Utilities.isNullOrEmpty(newComment))
        {
            NamedItem item = new NamedItem();
            item.setName(Util.displayLineBreaks(newComment));
            item.setId(SystemClock.getCurrentTime());
   
            String userName = "";
            if (!Utilities.isNullOrEmpty(user.getUserName()))
            {
                userName = StringTable.Strings.get(92506) + user.getUserName() + StringTable.Strings.get(336143);
            }
            
            item.setDescription(user.getLogin() + userName);
            
            // Only a non-empty comment is stored, but the comments-available flag below is
            // refreshed either way.
            survey.setEntry(item, index);
        }
        
        commentForm.setQuestionCommentsAvailable(survey.isSetAt(QUESTION_TYPE));
        
        request.setAttribute(StringTable.Strings.get(396244), StringTable.Strings.get(71044));
         
        if (LOG.isInfoEnabled())
        {
            LOG.info(buildUserLabel(user) + StringTable.Strings.get(446437) + commentForm.getQuestionNo()  + StringTable.Strings.get(446478) + commentForm.getSurveyName() + StringTable.Strings.get(402707) + commentForm.getSurveyId() + StringTable.Strings.get(336143));
        }

        // The request returns to the add-question screen by forward, with the attribute set above.
        return forwardTo(mapping, request, StringTable.Strings.get(446488));       
    }

    
    /**
     * Direct request to default comment view.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {        
        // A request naming no method shows the question comments.
        return viewQuestionComments(mapping, form, request, response);
    }
        
        
    /**
     * Load an admin form with data used directly or indirectly by the page's superform.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int type) throws Exception
    {
        // Get details of the user.
        User user = AdminViewUtils.getCurrentUser(request);
        
        CommentForm commentForm = (CommentForm) form;
     
        long surveyId = commentForm.getSurveyId();

        Survey survey = SurveyManager.getSurvey(user, surveyId);
        
        String surveyName = survey.getSessionOwner();
        
        // Setup bread crumbs used to indicate the User's location.
        setBreadcrumbs(mapping, form, request, surveyId, SURVEY_TYPE);
        
        // Get links to other related objects.
        loadObjectNavigation(mapping, form, request, surveyId);
        
        // Load all the button type links for the top of the page.
        loadPageActions(mapping, form, request, survey.isDirty() ? StringTable.Strings.get(446278): StringTable.Strings.get(446291), 
                new String[][]{{StringTable.Strings.get(-23318), new StringBuffer().append(surveyId).append("").toString()}});
        
        // Set the contents of the page header bar.
        switch (type)
            {
            case QUESTION_TYPE:
             
                String layout = commentForm.getIsPoll() ? StringTable.Strings.get(446306): StringTable.Strings.get(446327);
                setPageHeader(form, StringTable.Strings.get(446343), layout, surveyName);
                break;
                    
            case SURVEY_TYPE:
                setPageHeader(form, StringTable.Strings.get(446380), StringTable.Strings.get(446419), surveyName);
                break;
            
            default:
            }  
    }      
}
