/*
 * Serves the admin screens for reading and adding comments, both on a whole survey (comment slot
 * 0) and on single questions (slots 1 to the question count). execute guards every request in
 * order: product edition, access to the comments feature, write access to the survey, and the
 * survey lock. Only then does it fill the form's confirmExit and isPoll fields and pass the
 * request on to SurveyModifyAction.execute, which calls one of the public action methods. Comments
 * are EntryInfo records: the name holds the comment text, the value holds the author and the entry
 * date holds the time. The view methods turn these records into maps for the JSPs, and
 * populateSuperForm adds crumbs, menus and page attributes for the screen chosen by its id.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.EntryInfo;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.survey.HTMLSurveyUtils;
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

public class CommentAction extends SurveyModifyAction {
    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.survey.CommentAction");

    public static final String ADD_QUESTION_COMMENT_SCREEN  = "addQuestionComment";
    public static final String QUESTION_COMMENT_SCREEN      = "questionComments";
    public static final String SURVEY_COMMENT_SCREEN        = "surveyComments";
    
    /**
     * Access levels passed to hasSurveyAccess: execute requires the write level, and the add
     * methods check again at the read level.
     */
    private static final int SURVEY_ACCESS_READ = 1;

    private static final int SURVEY_ACCESS_WRITE = 2;
    
    /**
     * populateSuperForm picks between these two menu names according to whether the survey is a
     * poll.
     */
    private static final String POLL_COMMENTS_MENU = "pollComments";
    
    private static final String SURVEY_COMMENTS_MENU = "surveyComments";
    
    /**
     * Checks edition, comment feature access, survey access and survey lock before dispatching.
     */ 
    @Override
    public ActionForward execute(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) {
        
        User2 user = ActionUtil.getUser(request);
            
        CommentForm commentForm = (CommentForm)form;
        long surveyId = commentForm.getSurveyId();
        
        if (!SystemGlobals.hasEdition(1)) {
            return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm) form);       
        }
        
        // Check if user has access to comments plugin
		if (!AccessControl.hasPluginFeatureAccess(user, 21)) {
			log.info(getLogStartText(user) + "does not have access to comments");
			return prepareNoAccessPage(mapping, request, response, (AdminActionForm) form);		
		}
        
        // Write access is required here for every action in this class, including the read-only
        // views.
        if (!hasSurveyAccess(user, surveyId, SURVEY_ACCESS_WRITE)) {
	    	String surveyName = ResourceNameManager.getResourceName(3, surveyId);
        	if (log.isInfoEnabled()) {	        	
        		log.info(getLogStartText(user) + "cannot access survey comments for '" + surveyName + "'(id " + surveyId + "): permission denied.");
       		}
	        return prepareNoAccessPage(mapping, request, response, commentForm);   
        }
        
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        
        // The lock is checked after access, so a user without access sees the no-access page
        // rather than the locked page.
        if(ActionUtil.isLockedForUser(user, survey)) {
        	return prepareSurveyLockedPage(mapping, request, response, commentForm);
        }
        commentForm.setConfirmExit(true);
        // isPoll is set before the call is passed on, because populateSuperForm reads it to choose
        // the page title key.
        commentForm.setIsPoll(survey.isPoll());
        return super.execute(mapping, form, request, response);

        
    }

    public ActionForward viewSurveyComments(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	User2 user = ActionUtil.getUser(request);
    	CommentForm commentForm = (CommentForm)form;
    
    	// The survey comment field is cleared so the add box on the page starts empty.
    	commentForm.setSurveyComment("");
    	SurveyProxy survey = SurveyManager2.getSurvey(user, commentForm.getSurveyId());
    	// Slot 1 is queried here to decide whether the question comments are offered from the
    	// survey comments screen.
    	commentForm.setQuestionCommentsAvailable(survey.isCommentsAvailable(1));
    
    	ArrayList comments = survey.getComments(0);
    	SimpleDateFormat format = Utilities.getUserDateFormat(user);
    	ArrayList list = new ArrayList(comments.size());	
    	for (int i = 0; i < comments.size(); i++) {
    		HashMap h = new HashMap();
    		EntryInfo entryInfo = (EntryInfo) comments.get(i);
    		// The comment text is in EntryInfo's name and the author in its value, matching how
    		// the add methods store them. Only the text is HTML-encoded here.
    		h.put("commentString", Util.htmlEncode(entryInfo.getName()));
    		h.put("name", entryInfo.getValue());
    		// The entry date is read as epoch milliseconds and shown in the user's own date
    		// format.
    		h.put("date", format.format(new Date(entryInfo.getEntryDate())));
    		list.add(h);
    	}
        commentForm.setSurveyComments(list);

    	if (log.isInfoEnabled()) {
    		log.info(getLogStartText(user) + "is viewing the survey comments for survey '" + survey.getSurveyName() + "' (id " + survey.getSurveyId() + ")");
    	}
    	populateSuperForm(mapping, commentForm, request, response, 1);
    	return prepareForward(mapping, request, SURVEY_COMMENT_SCREEN); 
    }

    public ActionForward viewAddQuestionComment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	User2 user = ActionUtil.getUser(request);
    	CommentForm commentForm = (CommentForm)form;
    	// The add-question popup uses the simple layout and skips populateSuperForm, so it has no
    	// crumbs or menus.
    	commentForm.setIsSimpleLayout(true);
    	commentForm.setQuestionNo(commentForm.getQuestionNo());
    	commentForm.setQuestionComment("");

    	if (log.isInfoEnabled()) {
    		log.info(getLogStartText(user) + "is viewing add question comment for question " + commentForm.getQuestionNo() + " survey '" + commentForm.getSurveyName() + "' (id " + commentForm.getSurveyId() + ")");
    	}

    	return prepareForward(mapping, request, ADD_QUESTION_COMMENT_SCREEN); 
    }

  
    public ActionForward viewQuestionComments(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	User2 user = ActionUtil.getUser(request);
    	CommentForm commentForm = (CommentForm)form;

    	long surveyId = commentForm.getSurveyId();
    	SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        String surveyName = survey.getSurveyName();

        commentForm.setSurveyId(surveyId);
        commentForm.setSurveyName(surveyName);

    	int questionCount = survey.getQuestionCount();
    	ArrayList comments = null;
    	ArrayList list = new ArrayList();
    	SimpleDateFormat format = Utilities.getUserDateFormat(user);
        // Question comment slots are numbered from 1, so list element i-1 holds the comments of
        // question i, and the JSP can pair it by index with questionHtmlList.
        for (int i=1; i<questionCount+1; i++) {
        	comments = survey.getComments(i);
        	ArrayList innerlist = new ArrayList(comments.size());
        	for (int x=0; x<comments.size(); x++) {
        		HashMap h = new HashMap();
        		EntryInfo entryInfo = (EntryInfo) comments.get(x);
        		h.put("commentString", Util.htmlEncode(entryInfo.getName()));
        		h.put("name", entryInfo.getValue());
        		h.put("date", format.format(new Date(entryInfo.getEntryDate())));
        		innerlist.add(h);
        	}
            list.add(innerlist);
        }
        commentForm.setQuestionCommentsList(list);
        commentForm.setSurveyCommentsAvailable(survey.isCommentsAvailable(0));
        
        // Get the question html.
		ArrayList questions = survey.getQuestions();
    	ArrayList htmlList = new ArrayList();
        String baseURL = Utilities.getSystemUrl(request);
        String language = ActionUtil.getUserLanguage(request);
        for (int i=0;i<questions.size();i++) {
            // Each question is rendered by its 1-based number in the survey's public HTML form, so
            // the comments appear next to the question as respondents see it.
            htmlList.add(HTMLSurveyUtils.getQuestionHTML(survey, null, baseURL, i+1, null, null, language).toString());
        }
        commentForm.setQuestionHtmlList(htmlList);
        
    	if (log.isInfoEnabled()) {
    		log.info(getLogStartText(user) + "is viewing the question comments for survey '" + survey.getSurveyName() + "' (id " + survey.getSurveyId() + ")");
    	}
    	populateSuperForm(mapping, commentForm, request, response, 2);
    	return prepareForward(mapping, request, QUESTION_COMMENT_SCREEN); 
    }
    
    public ActionForward addSurveyComment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	User2 user = ActionUtil.getUser(request);
    	CommentForm commentForm = (CommentForm)form;
    	long surveyId = commentForm.getSurveyId();
    	SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
    	
        // The access check runs after the survey is loaded but before anything is stored.
        if (!hasSurveyAccess(user, surveyId, SURVEY_ACCESS_READ)) {
            return prepareNoAccessPage(mapping, request, response, commentForm);       
        }
    	
    	String surveyComment = commentForm.getSurveyComment();
    	// An empty or null comment is not stored, but the request still redirects to the list as
    	// if it succeeded.
    	if (!Utilities.isNullOrEmpty(surveyComment)) {
        	 EntryInfo entryInfo = new EntryInfo();
	     	 // displayLineBreaks is applied to the text before it is stored, so the stored text is
	     	 // what the view methods show.
	     	 entryInfo.setName(Util.displayLineBreaks(surveyComment));
	     	 entryInfo.setEntryDate(TimeUtil.getLongTime());
	     		String userName = user.getUserName();
	     		// The author string is the login, followed by the user name in parentheses when
	     		// one is set; e.g. login admin with user name Admin User gives "admin (Admin
	     		// User)", and an empty user name gives just "admin".
	     		if (Utilities.isNullOrEmpty(userName)) userName = "";
	     		else userName = " ("+ userName + ")";
	         	 entryInfo.setValue(user.getLogin()+userName);
	    	 survey.addComment(entryInfo, 0);	
         }
    	
      	if (log.isInfoEnabled()) {
        	log.info(getLogStartText(user) + "has added survey comment for survey '" + survey.getSurveyName() + "' (id " + survey.getSurveyId() + ")"); 
        }
        // Redirecting to viewSurveyComments instead of forwarding means that reloading the result
        // page repeats the view, not the add.
        return prepareRedirect(mapping, request, "comment_do", new String[][] {{"action" , "viewSurveyComments"}, {"surveyId" , Long.toString(surveyId)}});
    }

    
    public ActionForward addQuestionComment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	
    	User2 user = ActionUtil.getUser(request);
    	CommentForm commentForm = (CommentForm)form;
    	long surveyId = commentForm.getSurveyId();
    	SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        if (!hasSurveyAccess(user, surveyId, SURVEY_ACCESS_READ)) {
            return prepareNoAccessPage(mapping, request, response, commentForm);       
        }

    	int questionNo = commentForm.getQuestionNo();
    	String questionComment = commentForm.getQuestionComment();
  
    	if (!Utilities.isNullOrEmpty(questionComment)) {
	     	 EntryInfo entryInfo = new EntryInfo();
	     	 entryInfo.setName(Util.displayLineBreaks(questionComment));
	     	 entryInfo.setEntryDate(TimeUtil.getLongTime());
	     	 String userName = user.getUserName();
	     	 if (Utilities.isNullOrEmpty(userName)) userName = "";
	     	 else userName = " ("+ userName + ")";
	         entryInfo.setValue(user.getLogin()+userName);
        	 // The question number from the form is the comment slot, so question 3's comment goes
        	 // to slot 3, the slot viewQuestionComments reads for that question.
        	 survey.addComment(entryInfo, questionNo);
        }
    	commentForm.setQuestionCommentsAvailable(survey.isCommentsAvailable(1));
        
        // The updated attribute lets the popup page know a comment was submitted; the action
        // returns to the same popup screen instead of redirecting.
        request.setAttribute("updated", "true");
    	if (log.isInfoEnabled()) {
    		log.info(getLogStartText(user) + "has added question comment for question " + commentForm.getQuestionNo() + " survey '" + commentForm.getSurveyName() + "' (id " + commentForm.getSurveyId() + ")");
    	}
    	return prepareForward(mapping, request, ADD_QUESTION_COMMENT_SCREEN); 
    	
    }
    
    
    public ActionForward unspecified(ActionMapping mapping,
        ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
    	// Requests that name no action show the question comments.
    	return viewQuestionComments(mapping, form, request, response);
    }

  
    /**
     * Sets up the necessary data for displaying the header and menus in the jsps
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int screenId) {
    	
    	User2 user = ActionUtil.getUser(request);
    	CommentForm commentForm = (CommentForm)form;
    	long surveyId = commentForm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
    	String surveyName = survey.getSurveyName();
    	
    	this.setCrumbs(mapping, form, request, surveyId, 2);
		setContextGuideSurvey(mapping, form, request, surveyId);
    	// The surveyId parameter is added to the menu links so they stay on the same survey.
    	this.setActionMenu(mapping, form, request, survey.isPoll() ? POLL_COMMENTS_MENU : SURVEY_COMMENTS_MENU, new String[][] {{"surveyId", surveyId + ""}});
     	
    	// screenId 1 is the survey comments screen, with a poll-specific title key when the form
    	// says poll, and 2 is the question comments screen. Any other id leaves the page
    	// attributes unset.
    	switch(screenId) {
		case 1:
			 setPageAttributes(form, "images/big/survey_comments_48_48.png", 
		     (commentForm.getIsPoll() ? "comments.survey.poll" : "comments.survey"), surveyName);
			 break;
		case 2:
			setPageAttributes(form, "images/big/question_comments_48_48.png", "comments.question", surveyName);
			break;
		default:
			break;
		}
    }
    
}
