/*
 * Struts dispatch action for viewing and saving a survey's or poll's behavior settings. execute
 * gates every request: feature access, then survey access, then the lock check; it takes the
 * survey lock before passing control to the superclass. The view handlers copy the stored
 * SurveyProxy into a SurveyBehaviorForm through loadSurveyIntoForm, which ends by calling
 * populateOptions, and build the page menu and title through populateSuperForm. saveSurveyBehavior
 * runs validateForm, which also writes validated values back onto the form; it then copies the
 * form into the proxy, persists it, reloads the form and redirects.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.BitSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * All public handlers run only after execute has passed its checks and acquired the survey lock.
 */
public class SurveyBehaviorAction
extends AdminViewDispatchAction {

   /**************************************************************
    * Screen constants
    **************************************************************/
   private static final String SURVEY_SETUP_SCREEN = "surveySetup";
   /**
    * The two setup names are action-menu names used by populateSuperForm; the two behavior names
    * are forward names passed to prepareForward.
    */
   private static final String POLL_SETUP_SCREEN = "pollSetup";
   public static final String SURVEY_BEHAVIOR_SCREEN = "surveyBehavior";
   private static final String POLL_BEHAVIOR_SCREEN = "pollBehavior";
   
   // Determine the page type for populateSuperForm() method.
   private static final int SURVEY_PAGE_TYPE = 1; 
   /**
    * These are the only cases handled by the switch in populateSuperForm; any other value leaves
    * the action menu and page title unset.
    */
   private static final int POLL_PAGE_TYPE = 2;
   
   /**************************************************************
    * Class constants
    **************************************************************/
   protected static Logger log = 
      Logger.getLogger("com.bridalix.survey.view.admin.survey.SurveyBehaviorAction");
   
   /**
    * Used as the property of field errors in validateForm, so each message is tied to the input of
    * that name.
    */
   private static final String LANGUAGE_CODE_PARAM = "languageCode";
   private static final String MAX_RESPONSES_PARAM = "maxResponses";
   
   /**
    * Controls page maximum size that users can upload on survey. 
    */
   private static final String MAX_UPLOAD_SIZE_PARAM = "maxUploadSize";
   /**
    * Also field-error properties, for the custom ID and sender address inputs checked in
    * validateForm.
    */
   private static final String CUSTOM_ID_PARAM = "customId";
   private static final String FROM_EMAIL_PARAM = "fromEmail";
   


   
   /**
    * The order matters: the cheaper feature check runs first, and the lock is taken only after
    * both access checks pass. Any failed check returns its own page, so no handler runs and no
    * lock is taken. Because the lock is acquired here, even a plain view request locks the survey
    * for this user.
    */
   @Override
   public ActionForward execute( ActionMapping mapping,
      ActionForm form, HttpServletRequest request,
      HttpServletResponse response ){
      
      // The mapping must bind a SurveyBehaviorForm; the survey ID comes from the request-populated
      // form, so every check below uses the ID the client sent.
      SurveyBehaviorForm surveyForm = (SurveyBehaviorForm) form;
      long surveyId = surveyForm.getSurveyId();
      
      // Get User
      User2 user = ActionUtil.getUser( request );
      
      // Check whether user has access to Edit Feature.
      if( !AccessControl.hasPluginFeatureAccess(user, 3 ) ){
         log.info( getLogStartText(user) + "does not have access to edit survey feature." );
         return prepareNoAccessPage( mapping, request, response, (AdminActionForm) form );
      }
      
      
      // User must have a permission to access this survey. 
      boolean hasAdminAccess = hasSurveyAccess( user, surveyId, 2 )
         || hasSurveyAccess( user, surveyId, 12 );
      
      // Either of the two hasSurveyAccess results is enough; the resource name is looked up only
      // to build the log line.
      if( !hasAdminAccess ){
         String resourceName = ResourceNameManager.getResourceName( 3, surveyId );
         
         // The guard avoids building the log string when info logging is off.
         if( log.isInfoEnabled() ){
            log.info( getLogStartText(user) + "cannot access survey behavior for '" 
               + resourceName + "' (id " + surveyId + "): permission denied.");
         }
         return prepareNoAccessPage( mapping, request, response, surveyForm );
      }
      
      // Check if survey is Locked by another user.
      SurveyProxy survey = SurveyManager2.getSurvey( user, surveyId );
      
      // When the survey is locked for this user, the locked page is shown and the lock is left
      // alone. Otherwise acquireLock is called on every request that reaches here, including
      // requests from a user who already holds the lock.
      if( ActionUtil.isLockedForUser( user, survey ) ){
         return prepareSurveyLockedPage( mapping, request, response, surveyForm );
      }
      else{
         // Lock the survey.
         survey.acquireLock();
      }
      
      // Reached only when all checks passed; the superclass then selects which handler of this
      // class runs.
      return super.execute( mapping, form, request, response );
   }
   
   
   /**************************************************************
    * unspecified
    **************************************************************/
   protected ActionForward unspecified( ActionMapping mapping, 
         ActionForm form, 
         HttpServletRequest request, 
         HttpServletResponse response ){
      // Always delegates to the survey view, so this path renders the survey menu and screen even
      // when the survey is a poll.
      return viewSurveyBehavior( mapping, form, request, response );
   }
   
   /**************************************************************
    * viewSurveyBehavior
    **************************************************************/
   public ActionForward viewSurveyBehavior( ActionMapping mapping, 
         ActionForm form, 
         HttpServletRequest request, 
         HttpServletResponse response ){
      
      User2 user = ActionUtil.getUser( request );
         
      // The form already carries the survey ID from the request; all other fields are overwritten
      // from the stored survey by loadSurveyIntoForm.
      SurveyBehaviorForm behaviorForm = (SurveyBehaviorForm) form;
      long surveyId = behaviorForm.getSurveyId();
      
      // Load survey into the form.
      loadSurveyIntoForm( behaviorForm, SurveyManager2.getSurvey( user, surveyId ) );
      
      // Show survey setup menu.
      populateSuperForm ( mapping, (AdminActionForm) form, request, response, SURVEY_PAGE_TYPE );
      
      // The form is loaded before this line, so the logged name is the stored survey name.
      if( log.isInfoEnabled() ){
         log.info( getLogStartText(user)
               + "is viewing survey behavior screen for survey '" 
               + behaviorForm.getSurveyName()
               + "' (id " + surveyId + ").");
      }
      
      return prepareForward( mapping, request, SURVEY_BEHAVIOR_SCREEN );
   }
   
   /********************************************************************
    * viewPollBehavior
    ********************************************************************/
   public ActionForward viewPollBehavior( ActionMapping mapping, 
      ActionForm form, 
      HttpServletRequest request, 
      HttpServletResponse response ){
      
      // Same steps as viewSurveyBehavior, except for the poll page type, which selects the poll
      // menu and title, and the poll forward.
      User2 user = ActionUtil.getUser( request );
         
      SurveyBehaviorForm behaviorForm = (SurveyBehaviorForm) form;
      long surveyId = behaviorForm.getSurveyId();
      
      // Load survey into the form.
      loadSurveyIntoForm( behaviorForm, SurveyManager2.getSurvey( user, surveyId ) );
      
      // Show poll setup breadcrumb menu.
      populateSuperForm ( mapping, (AdminActionForm) form, request, response, POLL_PAGE_TYPE);
      
      log.info( getLogStartText(user)
            + "is viewing poll behavior screen for poll '" 
            + behaviorForm.getSurveyName()
            + "' (id " + surveyId + ").");
      
      return prepareForward( mapping, request, POLL_BEHAVIOR_SCREEN );
   }
   

   /**************************************************************
    * saveSurveyBehavior
    **************************************************************/
   public ActionForward saveSurveyBehavior( ActionMapping mapping, 
         ActionForm form, 
         HttpServletRequest request, 
         HttpServletResponse response ){
      
      User2 user = ActionUtil.getUser( request );
      SurveyBehaviorForm formUpdates = (SurveyBehaviorForm) form;
      long surveyId = formUpdates.getSurveyId();
      // Read before anything is saved, so the update log names the survey as it was when the save
      // began.
      String originalSurveyName = ResourceNameManager.getResourceName( 3, surveyId );
      
      // Proxy of the Survey
      SurveyProxy survey = SurveyManager2.getSurvey( user, surveyId );
      // The stored survey decides whether this is a poll, not the submitted form. This flag picks
      // the page setup, the error forward, and which group of settings is copied below.
      boolean isPoll = survey.isPoll();

      // Set up the poll or survey page.
      if( isPoll ){
         // The page chrome is set before validation, so a re-shown form with errors still has its
         // breadcrumbs, menu and title.
         populateSuperForm ( mapping, (AdminActionForm) form, request, response, POLL_PAGE_TYPE );  
      }
      else{
         populateSuperForm ( mapping, (AdminActionForm) form, request, response, SURVEY_PAGE_TYPE );
      }

      // validateForm changes the form as well as returning messages. It sets the validated max
      // responses and upload size, and may clear saveAndBack; the copy below reads those values.
      ActionMessages tempErrorMessages = validateForm( user, formUpdates, survey );
      
      // Refresh user options on failure
      if( fieldErrorsExist( tempErrorMessages ) ){
         
         // Put user options back for the form.
         populateOptions( formUpdates, survey );
         
         // Return appropriate form
         String forward = SURVEY_BEHAVIOR_SCREEN;
         
         if( isPoll ){
            forward = POLL_BEHAVIOR_SCREEN;
         }
         
         // Nothing is written to the survey on this path. The option lists were put back just
         // above so the re-shown screen has its choices.
         return prepareForward( mapping, request, forward, null, tempErrorMessages );
      }
      
      // Back Button ON/OFF
      survey.setBackButtonOn( formUpdates.getBackButtonOn() );
      
      // Registry examples: null or "" changed to "spring" registers "spring"; "spring" changed to
      // null removes it; "spring" changed to "fall" removes the old value and registers the new
      // one. When the value is unchanged, no branch runs.
      String originalCustomId = survey.getCustomId();
      String newCustomId = formUpdates.getCustomId();
      
      // Custom ID is set for the first time.
      if( ( ( originalCustomId == null || originalCustomId.equals( "" ) ) && newCustomId != null ) ){
         ResourceNameManager.setSurveyCustomId( survey.getSurveyId(), newCustomId );
      }
      // It was set; now it needs to be unset.
      else if( (originalCustomId != null && newCustomId == null ) ){
         
         // Unset the custom id.
         ResourceNameManager.removeSurveyCustomId( originalCustomId );
      }
      // Custom ID is modified. 
      else if( (originalCustomId != null && newCustomId != null ) && !originalCustomId.equals( newCustomId ) ){
         // Remove old custom id.
         ResourceNameManager.removeSurveyCustomId( originalCustomId );
         
         // Add new custom id.
         ResourceNameManager.setSurveyCustomId( survey.getSurveyId(), newCustomId );
      }

      // The proxy always takes the submitted value, whichever registry branch ran.
      survey.setCustomId( newCustomId );
      
      // Surveys only. If the redirect address is null, empty or whitespace, redirect-after is
      // forced to 0, which is not one of the offered options; otherwise the submitted choice is
      // kept. Polls skip all of this and store only the poll action and result type.
      if( !isPoll ){
         
         // From Email Address (for auto response survey)
         survey.setAttribute( "fromEmailAddress", formUpdates.getFromEmail() );
  
         // From Email Name
         survey.setAttribute( "fromEmailName", formUpdates.getFromName() );

         // Redirect URL
         survey.setRedirectAddress( formUpdates.getRedirectAddress() );
         
         // If redirect url is empty, then skip redirect options.
         if( survey.getRedirectAddress() == null || survey.getRedirectAddress().trim().equals("") ){
            
            // NO redirect option is selected by default.
            survey.setRedirectAfter( 0 );
         }
         else{
            // Redirect After
            survey.setRedirectAfter(formUpdates.getRedirectAfter());
         }
         
         // Redirect Type
         survey.setRedirectType(formUpdates.getRedirectType());
         
         // Save and Back
         survey.setSaveAndBack( formUpdates.getSaveAndBack() );

         // Store Page Response
         survey.setStorePageResponseOn(formUpdates.getStorePageResponseOn());
         
         // The form value is stored as given. loadSurveyIntoForm reads 2 as client-side and any
         // other value as server-side. The upload size stored next is the byte count computed in
         // validateForm.
         survey.setValidationType(formUpdates.getValidationType());
         
         // Max Upload Size
         survey.setMaxUploadSize(formUpdates.getMaxUploadSizeValidated());
      }
      else{
         
         // Poll style id
         survey.setPollAction(formUpdates.getPollActionType());
         
         // Poll result type
         survey.setPollResultType(formUpdates.getPollResultType());
      }
      
      // Language Code
      survey.setLanguageCode( survey.getLanguageCode(), formUpdates.getLanguageCode() );
      
      // Language Switch
      survey.setLanguageSwitchType(formUpdates.getLanguageSwitchType());
      
      // Maximum Responses
      survey.setMaxResponses(formUpdates.getMaxResponsesValidated());
      
      // Multiple Responses
      survey.setMultipleSubmissions(formUpdates.getMultipleSubmissions());
      
      // Multiple Responses Check Type
      survey.setMultipleSubmissionsCheckType(formUpdates.getMultipleSubmissionsCheckType());
      
      // Prevent methods (bit 1: IP, bit 2: cookie, bit 3: invitee)
      BitSet preventMethodsBitSet = new BitSet( 4 );
      
      // Bit 0 is never set. Each of bits 1 to 3 is set or cleared from its checkbox; for example,
      // IP and invitee ticked with cookie unticked gives the set {1, 3}.
      preventMethodsBitSet.set( 1, formUpdates.getPreventMethodIP() );
      preventMethodsBitSet.set( 2, formUpdates.getPreventMethodCookie() );
      preventMethodsBitSet.set( 3, formUpdates.getPreventMethodInvitee() );
      
      // This replaces the whole set, so a method whose box is unticked is cleared from the survey.
      survey.setPreventMethods( preventMethodsBitSet );
      
      // Store OP data
      survey.setStoreOPDataOn( formUpdates.getStoreOPDataOn() );
      
      // The update runs before the notification, so the notification is sent only after the update
      // call returns.
      SurveyManager2.updateSurveyAndChildren( user, survey );
      SurveyManager2.notifySurveyBehaviorUpdated( user, survey );

         // Logged with the name captured at the start of the save.
         log.info( getLogStartText( user )
               + "has updated survey behavior for survey/poll '" 
               + originalSurveyName + "'" 
               + "(id " + surveyId + ")." );

      // Update the form.
      loadSurveyIntoForm( formUpdates, survey );
      
      // The form was reloaded from the saved proxy just above, so it reflects the stored values,
      // including the byte-to-kilobyte rounding.
      String forwardUrl = null;
      
      // After saving, a poll goes to the survey admin screen and a survey goes to the security
      // screen; both URLs carry the survey ID.
      if( survey.isPoll() ){
         forwardUrl = Util.createUrl( mapping, "surveyAdmin_do", new String[][] { { "action",
               "viewSurveyAdmin" }, { "surveyId", surveyId + "" } } );
      }
      else{
         forwardUrl = Util.createUrl( mapping, "surveySecurity_do", new String[][] { { "action",
               "viewSurveySecurity" }, { "surveyId", surveyId + "" } } );
      }
      
      // Ends with a redirect instead of a forward to the behavior screen.
      return prepareConfirmSavedRedirect( mapping, request, forwardUrl );
   }
   
   /**************************************************************
    * populateSuperForm
    **************************************************************/
   @Override
   protected void populateSuperForm( ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
         HttpServletResponse response, int pageType ){
      
      // Needs a SurveyBehaviorForm, because the survey ID and name are read from it.
      SurveyBehaviorForm behaviorForm = (SurveyBehaviorForm) form;
      long surveyId = behaviorForm.getSurveyId();
      
      // Breadcrumbs and the context guide are set for every page type, before the switch.
      setCrumbs( mapping, form, request, surveyId, 2, 4 );
      setContextGuideSurvey( mapping, form, request, surveyId );

      // Pass query parameters
      String[][] queryParams = { { "surveyId", surveyId + "" } };
      
      // Warn user that he is going to discard all changes. 
      form.setConfirmExit( true );
      
      // Both cases use the same icon and pass the survey name to the title. They differ only in
      // the menu and the title key.
      switch( pageType ){
      
         case SURVEY_PAGE_TYPE:
            setActionMenu( mapping, form, request, SURVEY_SETUP_SCREEN, queryParams );
            setPageAttributes( form, "images/big/survey_behavior_48_48.png", "survey.behavior.pageTitle", behaviorForm.getSurveyName() );
           
            break;
         
         case POLL_PAGE_TYPE:
            setActionMenu( mapping, form, request, POLL_SETUP_SCREEN, queryParams );
            setPageAttributes( form, "images/big/survey_behavior_48_48.png", "survey.behavior.poll", behaviorForm.getSurveyName() );
            
            break;
         default:   
      }
   }
   
   /**************************************************************
    * loadSurveyIntoForm
    **************************************************************/
   private void loadSurveyIntoForm( SurveyBehaviorForm form, SurveyProxy survey ){
      
      // Name
      form.setSurveyName( survey.getSurveyName() );
      
      // Back Button On
      form.setBackButtonOn( survey.getBackButtonOn() );
      
      // Custom ID
      form.setCustomId( survey.getCustomId() );
      
      // From Email Address
      form.setFromEmail( survey.getAttribute( "fromEmailAddress" ));
      
      // From Email Name
      form.setFromName( survey.getAttribute( "fromEmailName" ));
      
      // Language Code
      form.setLanguageCode( survey.getLanguageCode() );
      
      // Max Responses
      form.setMaxResponses( survey.getRespondentLimit() + "" );
      
      // Max Upload Size ( Convert Bytes to KBytes )
      long maxUploadSizeInKBytes = Math.max (( survey.getMaxUploadSize() / 1024L), 1L );
      
      // Bytes are converted to kilobytes by integer division, with a minimum of 1. For example,
      // 5,242,880 bytes shows as 5120, and 500 bytes divides to 0 and shows as 1. Saving
      // multiplies by 1024, so a stored 1,536 bytes shows as 1 and would save back as 1,024.
      form.setMaxUploadSize( maxUploadSizeInKBytes + ""  );
      
      // Redirect URL
      form.setRedirectAddress( survey.getRedirectAddress() );
      
      // Redirect After
      form.setRedirectAfter( survey.getRedirectAfter() );
      
      // Redirect Type
      form.setRedirectType( survey.getRedirectType() );
      
      // Language Switch
      form.setLanguageSwitchType( survey.getLanguageSwitchType() );
      
      // Multiple Submissions
      form.setMultipleSubmissions( survey.getMultipleSubmissions() );
      
      // Multiple Submissions Check Type 
      form.setMultipleSubmissionsCheckType( survey.getMultipleSubmissionsCheckType() );
      
      // Prevent Methods (bit 1: IP, bit 2: cookie, bit 3: invitee)
      BitSet preventMethodBitSet = survey.getPreventMethods();
      
      // The system-wide switch decides how the stored IP bit is shown.
      boolean disableIPcheck = Utilities.isTrue( SystemGlobals
            .getProperty( "bridalix.survey.disableIPcheck" ) );
      // The cookie box is ticked when bit 2 is set, or when bit 1 is set while IP checking is
      // disabled. For example, stored {1} with checking disabled shows cookie ticked and IP
      // unticked, so saving unchanged stores {2}.
      form.setPreventMethodCookie( preventMethodBitSet
            .get( 2 )
            || (preventMethodBitSet.get( 1 ) && disableIPcheck) );
      form.setPreventMethodInvitee( preventMethodBitSet
            .get( 3 ) );

      // The IP box is ticked only when bit 1 is set and IP checking is enabled; the disabled flag
      // set next is passed to the view.
      form.setPreventMethodIP( preventMethodBitSet.get( 1 )
            && !disableIPcheck );
      form.setPreventMethodIPdisabled( disableIPcheck );
      
      // Save and back
      form.setSaveAndBack( survey.getSaveAndBack() );
      
      // Store Page Response
      form.setStorePageResponseOn( survey.getStorePageResponseOn() );
      
      // Store OP data
      form.setStoreOPDataOn( survey.getStoreOPDataOn() );
      
      // Validation type
      form.setValidationType( survey.getValidationType() );
      
      // Cluster
      form.setIsCluster( SystemGlobals.hasEnterpriseFeatures() );
      
      // Validation Type label -- Client (2) or Server side
      if( survey.getValidationType() == 2 ){
         // The label uses the same message keys as the validation options, so it matches the
         // option whose value is "2" or "1".
         form.setValidationTypeLabel( Utilities.getMessage( "survey.behavior.validationType_client", form.getUserLanguage() ) );
      }
      else{
         form.setValidationTypeLabel( Utilities.getMessage( "survey.behavior.validationType_server", form.getUserLanguage() ) );
      }
      
      // Poll fields are copied only for polls; for a survey, the form keeps whatever poll values
      // it already held.
      if( survey.isPoll() ){
         
         // Poll Action Style
         form.setPollActionType( survey.getPollAction() );
         
         // Poll result type
         form.setPollResultType( survey.getPollResultType() );
      }
      
      
      // Populate the options.
      populateOptions( form, survey );
   }
   
   /**************************************************************
    * populateOptions
    **************************************************************/
   private void populateOptions( SurveyBehaviorForm form, SurveyProxy survey ){
      // Labels are localized in the user's language. The option values are the strings the form
      // posts back, and they match the numbers the survey stores.
      String userLanguage = form.getUserLanguage();
      
      // Redirect Options
      ArrayList<OptionBean> redirectAfterOption = new ArrayList( 3 );
      
      // Values "1" and "2" are offered; 0 appears only when saveSurveyBehavior forces it for an
      // empty redirect address.
      redirectAfterOption.add( new OptionBean( Utilities.getMessage( "survey.behavior.redirectAfterLastPage", userLanguage ), 
                                               "1" ) );
      
      redirectAfterOption.add( new OptionBean( Utilities.getMessage( "survey.behavior.redirectAfterThankYouNote", userLanguage ), 
         "2" ) );
      
      form.setRedirectOptions( redirectAfterOption );
      
      // Multiple Submission Check Type Options
      ArrayList<OptionBean> multipleSubmCheckTypeOption = new ArrayList( 3 );
      
      // Check type options are "0" and "1", in that order.
      multipleSubmCheckTypeOption.add( new OptionBean( Utilities.getMessage( "survey.behavior.multipleSubmCheckTypeDefault", userLanguage ), 
                                                       "0" ) );
      
      multipleSubmCheckTypeOption.add( new OptionBean( Utilities.getMessage( "survey.behavior.multipleSubmCheckTypeThorough", userLanguage ), 
                                                       "1" ) );
      
      form.setMultipleSubmissionCheckOptions( multipleSubmCheckTypeOption );
      
      // Validation Options
      ArrayList<OptionBean> validationOptions = new ArrayList( 3 );
      
      // Client-side "2" is listed before server-side "1", matching the 2-means-client test in
      // loadSurveyIntoForm.
      validationOptions.add( new OptionBean( Utilities.getMessage( "survey.behavior.validationType_client", userLanguage ), 
                                              "2" ) );
      
      validationOptions.add( new OptionBean( Utilities.getMessage( "survey.behavior.validationType_server", userLanguage ), 
                                              "1" ) );
      
      form.setValidationOptions( validationOptions );
      
      // Store Responses Options (Store on very page)
      ArrayList<OptionBean> storeResponsesOption = new ArrayList( 3 );
      
      // Boolean values are posted as the strings "false" and "true".
      storeResponsesOption.add( new OptionBean( Utilities.getMessage( "survey.behavior.saveResponsesOnCompletion", userLanguage ), "false" ));
      
      storeResponsesOption.add( new OptionBean( Utilities.getMessage( "survey.behavior.saveResponsesOnEveryPage", userLanguage ), "true" ));
      
      form.setStoreResponsesOptions( storeResponsesOption );
      
      // Language Switch options
      ArrayList<OptionBean> languageSwitchOptions = new ArrayList( 3 );
      
      // Only the label key differs for polls; both branches use value "2", and the URL-only option
      // that follows is "1".
      if( survey.isPoll() ){
         languageSwitchOptions.add( new OptionBean( Utilities.getMessage( "survey.behavior.languageSwitchType_InSurveyTop.poll", userLanguage ), 
               "2" ) );   
      }
      else{
         languageSwitchOptions.add( new OptionBean( Utilities.getMessage( "survey.behavior.languageSwitchType_InSurveyTop", userLanguage ), 
               "2" ) );
      }
      
      languageSwitchOptions.add( new OptionBean( Utilities.getMessage( "survey.behavior.languageSwitchType_UrlOnly", userLanguage ), 
            "1" ) );
      
      // Set them
      form.setLanguageSwitchOptions( languageSwitchOptions );
      
      // Poll Action Styles
      if( survey.isPoll() ){
         
         // Poll lists are built only for polls; for a survey, the form's poll option lists are
         // left as they were.
         ArrayList<OptionBean> pollStyleActions = new ArrayList( 4 );
         
         pollStyleActions.add( new OptionBean( Utilities.getMessage( "poll.result.ajax", userLanguage ), 
               "4" ));    
         
         pollStyleActions.add( new OptionBean( Utilities.getMessage( "poll.result.reload", userLanguage ), 
               "1" ));      
         
         pollStyleActions.add( new OptionBean( Utilities.getMessage( "poll.result.JavaScript", userLanguage ), 
               "2" ));
         
         pollStyleActions.add( new OptionBean( Utilities.getMessage( "poll.result.popup", userLanguage ), 
               "0" ));
         
         form.setPollActions( pollStyleActions );
         
         ArrayList<OptionBean> pollResultTypes = new ArrayList( 4 );
         
         // Result type "1" is the chart and "2" is the thank-you note text.
         pollResultTypes.add( new OptionBean( Utilities.getMessage( "poll.result.chart", userLanguage ),
               "1" ));
         
         pollResultTypes.add( new OptionBean( Utilities.getMessage( "editSurveyText.thankYouNote", userLanguage ),
               "2" ));
         
         form.setPollResultTypes( pollResultTypes );
      }
      
   }
   
   /**************************************************************
    * validateForm
    **************************************************************/
   private ActionMessages validateForm( User2 user, SurveyBehaviorForm form, SurveyProxy survey ){
      // Every check runs and adds to the same message set with no early return, so all problems
      // are reported together. The method also writes validated values onto the form.
      ActionMessages messages = new ActionMessages();
      String userLanguage = form.getUserLanguage();
      boolean isPoll = survey.isPoll();
      
      // Maximum Responses Validation
      if( Utilities.isNullOrEmpty( form.getMaxResponses() ) ){
         // An empty value gets a required-input error, with a label key that depends on the poll
         // flag. Otherwise the positive-number check is delegated to ActionUtil.
         addFieldErrorKeyParam( messages, "global.error.requiredInput",
               isPoll? "survey.behavior.maxResponses.poll" : "survey.behavior.maxResponses", MAX_RESPONSES_PARAM, userLanguage );
      }
      else{
         String fieldKey = isPoll? "survey.behavior.maxResponses.poll" : "survey.behavior.maxResponses";
         ActionUtil.validatePositiveNumber( messages, MAX_RESPONSES_PARAM,
               form.getMaxResponses(), fieldKey, userLanguage );
      }
      
      // Upload size is checked only for surveys; saveSurveyBehavior never writes it for polls.
      if( !isPoll ){
         
         // Max upload size validation
         if( Utilities.isNullOrEmpty( form.getMaxUploadSize() ) ){
            addFieldErrorKeyParam( messages, "global.error.requiredInput",
                  "survey.behavior.maxUploadSize", MAX_UPLOAD_SIZE_PARAM, userLanguage );
         }
         else{
            
            // The upper bound in kilobytes is the configured value times 1024; with the default of
            // 5, that is 5120.
            int maxValue = SystemGlobals.getIntProperty( "bridalix.files.uploadFileSizeLimit", 5 ) * 1024;
            
            // Values outside 1 to maxValue get a field error from ActionUtil.
            ActionUtil.validateNumberRange( messages, MAX_UPLOAD_SIZE_PARAM,
                  form.getMaxUploadSize(), 1, maxValue, "survey.behavior.maxUploadSize", userLanguage );
         
            // Stored in bytes: the parsed kilobytes times 1024, using 5 * 1024 kilobytes if
            // parsing fails. For example, "200" becomes 204,800. This runs even when the range
            // check has just added an error.
            form.setMaxUploadSizeValidated( Utilities.parseIntOrDefault(
                  form.getMaxUploadSize(), 5 * 1024 ) * 1024 );
         }
      }
      
      // Language Code
      String languageCode = form.getLanguageCode();

      // Make sure that the language code is not already used by another language of this survey.
      if( !survey.getSurveyLanguages().contains( languageCode ) || languageCode.equals( survey.getLanguageCode() )){
         
      }
      else{
         // An error is added only when the code belongs to another language of this survey. For a
         // survey in "en" with a "de" translation, "de" fails, while "en" or "fr" passes.
         addFieldError( messages, isPoll? "survey.behavior.languageCodeExists.poll" : "survey.behavior.languageCodeExists",
               LANGUAGE_CODE_PARAM );
      }
      
      // Validate maximum responses value against parent maximum response limit.
        
      // Get the survey global max responses
      String attribute = user.getPreferences().getAttribute( "maxResponses" );
      
      // -1 marks empty or unparseable input. In that case the parent-limit check is skipped and
      // the validated value is not set.
      int curMaxResponses = Utilities.parseIntOrDefault( form.getMaxResponses(), -1 );

      if( curMaxResponses != -1 ){
         // The user's "maxResponses" preference acts as the parent limit. When it is absent or
         // "0", any value passes. For a limit of 500, 0 (unlimited) and 600 fail, and 400 passes.
         if( attribute != null ){
            
            // If its equal to zero, then everything is possible.
            if( Integer.parseInt( attribute ) != 0 ){
               
               // If new limit value is bigger than parent limit, or it is unlimited
               // then it can not be set this particular value.
               if( curMaxResponses == 0 || ( curMaxResponses > Integer.parseInt( attribute ) ) ){
                  addFieldError( messages, "survey.behavior.cannotChangeMaxResponses", attribute,
                        MAX_RESPONSES_PARAM );
               }
            }
         }
         
         // Legal value, set it.
         form.setMaxResponsesValidated( curMaxResponses );
      }
      
      
      // Custom ID is OPTIONAL
      String customId = form.getCustomId();

      // The custom ID is checked only when given. The character check and the uniqueness check are
      // independent, so both errors can appear together. Uniqueness is tested against this
      // survey's own ID.
      if( !Utilities.isNullOrEmpty( customId ) ){

         // Ensure that it is valid and unique character set.
         if( !SurveyManager2.isValidName( customId ) ){
            addFieldError( messages, "survey.behavior.customIdInvalid", CUSTOM_ID_PARAM );
         }

         if( !SurveyManager2.isNameFreeForId( customId, survey.getSurveyId() ) ){
            addFieldError( messages, "survey.behavior.customIdUnique", CUSTOM_ID_PARAM);
         }
      }
      
      // From email is optional
      String fromEmail = form.getFromEmail();
      
      // The sender address is optional; only a non-empty value is checked for email format.
      if( !Utilities.isNullOrEmpty( fromEmail ) &&
          !Utilities.isValidEmail( fromEmail ) ){
         addFieldError( messages, "global.email.invalid", FROM_EMAIL_PARAM );
      }
      
      String mainMailServer = SystemGlobals.getMainMailServer();
      
      // Mail server requirement
      if ( form.getSaveAndBack() == true && ( mainMailServer == null || mainMailServer.equals("") ) ) 
      {
         // Save-and-back needs a main mail server. Without one, this adds a user warning rather
         // than a field error, and the form flag is cleared so false is what gets saved.
         addUserWarningMessage( messages, "survey.behavior.mailServerRequired" );
         form.setSaveAndBack( false );
      }
      
      // The caller decides from the field errors in this set whether to save.
      return messages;
   }
}
