/*
 * Handles the admin screen that edits a survey's or poll's behavior settings, as a dispatch
 * action. execute gates each request in three steps before passing it on: feature access, then
 * manage rights on the survey, then a per-survey denial check. If the request names no method,
 * unspecified sends it to viewSurveyBehavior. The view methods load the survey, copy its settings
 * into a SurveyBehaviorForm through copyBehaviorToForm, fill the page frame with populateSuperForm
 * and forward. saveSurveyBehavior runs validateBehavior, writes the form back into the survey,
 * registers it and redirects. Throughout, the survey's isDirty() result is what selects poll
 * handling over survey handling.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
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

public class SurveyBehaviorAction extends AdminDispatchAction {

    private static final String SURVEY_SETUP_SCREEN = "surveySetup";
    private static final String POLL_SETUP_SCREEN = "pollSetup";

    public static final String SURVEY_BEHAVIOR_SCREEN = "surveyBehavior";
    private static final String POLL_BEHAVIOR_SCREEN = "pollBehavior";

    /**
     * Values for populateSuperForm's navigateCode; any other value leaves the page without action
     * links or a header.
     */
    private static final int SURVEY_MODE = 1;
    private static final int POLL_MODE = 2;

    // logger
    private static final Logger LOG = Logger.getLogger( I.I_2.I( 244419 ) );

    private static final String FIELD_LANGUAGE_CODE = "languageCode";
    private static final String FIELD_MAX_RESPONSES = "maxResponses";
    private static final String FIELD_MAX_UPLOAD_SIZE = "maxUploadSize";
    private static final String FIELD_CUSTOM_ID = "customId";
    private static final String FIELD_FROM_EMAIL = "fromEmail";

    /**
     * Checks that the user has access to surveys and may manage this survey before dispatching the action.
     */
    public ActionForward execute( ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response ) throws Exception {
        ActionForward forward;

        SurveyBehaviorForm behaviorForm = (SurveyBehaviorForm) form;
        long surveyId = behaviorForm.getSurveyId();
        User user = AdminViewUtils.getCurrentUser( request );

        // First gate: without feature access 3 the request goes to the tertiary screen and no
        // survey is loaded at all.
        if ( !AccessControl.hasFeatureAccess( user, 3 ) ) {

            // user has no access to this page - show tertiary screen
            LOG.info( buildUserLabel( user ) + I.I_2.I( 417988 ) );
            forward = forwardTertiary( mapping, request, response, (AdminActionForm) form );

        } else {
            // Passing either of the two manage checks is enough. When both fail, the survey name
            // is looked up only to go into the log message.
            boolean isAllowed = canManageObject( user, surveyId, 2 )
                    || canManageObject( user, surveyId, 12 );

            if ( !isAllowed ) {
                String surveyName = LookupCache.lookup( 3, surveyId );
                // The guard avoids building the message string when info logging is off.
                if ( LOG.isInfoEnabled() ) {
                    LOG.info( buildUserLabel( user )
                            + I.I_2.I( 423404 )
                            + surveyName
                            + I.I_2.I( 402707 )
                            + surveyId
                            + I.I_2.I( 411481 ) );
                }
                forward = forwardTertiary( mapping, request, response, behaviorForm );
            } else {

                // The survey is loaded only after the two cheaper checks pass, for the finer
                // per-survey check.
                Survey survey = SurveyManager.getSurvey( user, surveyId );

                if ( AdminViewUtils.isAccessDenied( user, survey ) ) {
                    // User not allowed to perform this action - show primary action page
                    forward = forwardPrimary( mapping, request, response, behaviorForm );
                } else {
                    // User is allowed to administer the survey - perform action
                    survey.start();
                    // start() is called only once all three checks pass and just before dispatch.
                    // No handler method runs for a user who failed a check.
                    forward = super.execute( mapping, form, request, response );
                }
            }
        }
        return forward;
    }

    /**
     * Runs when the request names no dispatch method, so the default is the survey variant; polls
     * must request viewPollBehavior by name.
     */
    @Override
    protected ActionForward unspecified( ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response ) throws Exception {
        return viewSurveyBehavior( mapping, form, request, response );
    }

    /**
     * Reads only the survey id from the submitted form. It then overwrites the behavior fields
     * with the stored survey's values, builds the frame in SURVEY_MODE and forwards to the survey
     * view.
     */
    public ActionForward viewSurveyBehavior( ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response ) throws Exception {
        User currentUser = AdminViewUtils.getCurrentUser( request );
        SurveyBehaviorForm actionForm = (SurveyBehaviorForm) form;
        long surveyId = actionForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey( currentUser, surveyId );

        copyBehaviorToForm( actionForm, survey );

        // Populate wrapper form attributes - set title, breadcrumbs and action navs
        populateSuperForm( mapping, (AdminActionForm) form, request, response, SURVEY_MODE );

        if ( LOG.isInfoEnabled() ) {
            LOG.info( buildUserLabel( currentUser ) + I.I_2.I( 423357 )
                    + actionForm.getSurveyName() + I.I_2.I( 402707 ) + surveyId
                    + I.I_2.I( 387539 ) );
        }
        return forwardTo( mapping, request, I.I_2.I( 423253 ) );
    }

    /**
     * Same steps as viewSurveyBehavior but in POLL_MODE with the poll forward. This log line is
     * written without an isInfoEnabled check.
     */
    public ActionForward viewPollBehavior( ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response ) throws Exception {
        User currentUser = AdminViewUtils.getCurrentUser( request );
        SurveyBehaviorForm actionForm = (SurveyBehaviorForm) form;
        long surveyId = actionForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey( currentUser, surveyId );

        copyBehaviorToForm( actionForm, survey );

        // Populate wrapper form attributes - set title, breadcrumbs and action navs
        populateSuperForm( mapping, (AdminActionForm) form, request, response, POLL_MODE );

        LOG.info( buildUserLabel( currentUser ) + I.I_2.I( 423314 )
                + actionForm.getSurveyName() + I.I_2.I( 402707 ) + surveyId
                + I.I_2.I( 387539 ) );
        return forwardTo( mapping, request, I.I_2.I( 423240 ) );
    }

    public ActionForward saveSurveyBehavior( ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response ) throws Exception {
        ActionForward nextForward;

        User currentUser = AdminViewUtils.getCurrentUser( request );
        SurveyBehaviorForm actionForm = (SurveyBehaviorForm) form;
        long surveyId = actionForm.getSurveyId();
        // The stored name is read before anything changes and is used only for the log line.
        String surveyName = LookupCache.lookup( 3, surveyId );
        Survey survey = SurveyManager.getSurvey( currentUser, surveyId );

        // Poll mode is fixed here, before the form is applied. It chooses the return forward on
        // error and which set of fields is written below.
        boolean isPoll = survey.isDirty();

        populateSuperForm( mapping, (AdminActionForm) form, request, response, SURVEY_MODE );

        // Validate form inputs
        ActionMessages msg = validateBehavior( currentUser, actionForm, survey );

        if ( hasAnyMessages( msg ) ) {

            // invalid form input - forward back with error messages
            // the dropdown box options need to be repopulated.
            populateOptions( actionForm, survey );
            // Goes back to the same forward viewPollBehavior or viewSurveyBehavior uses, matching
            // the kind of object being edited; the survey is left untouched.
            nextForward =
                    forwardWithMessages( mapping, request, isPoll ? I.I_2.I( 423240 ) : I.I_2.I( 423253 ), null, msg );
        } else {
            // form input is valid - copy to data bean
            survey.setBoolIfNotLocked( actionForm.getBackButtonOn() );

            // set new custom id if not already set, or old and new are different
            String oldId = survey.getMessage();
            String newId = actionForm.getCustomId();
            if ( oldId == null || oldId.equals( "" ) ) { //$NON-NLS-1$
                if ( newId != null ) {
                    LookupCache.storeName( survey.getSessionId(), newId );
                } else if ( oldId != null ) {
                    LookupCache.evict( oldId );
                }
            } else {
                if ( newId == null ) {
                    LookupCache.evict( oldId );
                } else if ( !oldId.equals( newId ) ) {
                    LookupCache.evict( oldId );
                    LookupCache.storeName( survey.getSessionId(), newId );
                }
            }

            // The form's id is stored on the survey even when null, after the cache has been
            // brought in line.
            survey.setStatus( newId );

            // only surveys have the following properties, polls have their action and result types
            if ( !isPoll ) {
                survey.setProperty( I.I_2.I( 275125 ), actionForm.getFromEmail() );
                survey.setProperty( I.I_2.I( 275101 ), actionForm.getFromName() );
                survey.setAlias( actionForm.getRedirectAddress() );
                // A null or whitespace-only redirect address forces the redirect delay to 0;
                // otherwise the form's delay is kept.
                if ( survey.getRedirectAddress() == null || survey.getRedirectAddress().trim().equals( "" ) ) { //$NON-NLS-1$
                    survey.setRedirectAfter( 0 );
                } else {
                    survey.setRedirectAfter( actionForm.getRedirectAfter() );
                }
                survey.setDirty( actionForm.getSaveAndBack() );
                survey.setRandomized( actionForm.getStorePageResponseOn() );
                survey.setSlot( actionForm.getValidationType() );
                // Uses the number validateBehavior stored in the form, not the raw text, so this
                // relies on validation having run first.
                survey.setIntIfNotLocked( actionForm.getMaxUploadSizeValidated() );
            } else {
                survey.setName( actionForm.getPollActionType() );
                survey.setKey( actionForm.getPollResultType() );
            }

            // common
            survey.setPair( survey.getSize(), actionForm.getLanguageCode() );
            survey.setMode( actionForm.getLanguageSwitchType() );

            // validateBehavior only sets this parsed value when the text was a number.
            survey.setGroup( actionForm.getMaxResponsesValidated() );

            survey.setActive( actionForm.getMultipleSubmissions() );
            survey.setRank( actionForm.getMultipleSubmissionsCheckType() );

            // prevent multiple responses bitfield
            BitSet prevMethodsBits = new BitSet( 4 );
            prevMethodsBits.set( 1, actionForm.getPreventMethodIP() );
            prevMethodsBits.set( 2, actionForm.getPreventMethodCookie() );
            prevMethodsBits.set( 3, actionForm.getPreventMethodInvitee() );
            survey.setBitSet( prevMethodsBits );

            survey.setChecked( actionForm.getStoreOPDataOn() );

            SurveyManager.registerSurveyStrict( currentUser, survey );

            // The update notice is sent only if registering returned without throwing.
            SurveyManager.notifySurveyBehaviorUpdated( currentUser, survey );

            LOG.info( buildUserLabel( currentUser ) + I.I_2.I( 423268 )
                    + surveyName + I.I_2.I( 387533 ) + surveyId
                    + I.I_2.I( 387539 ) );

            // recopy core object attributes into the form
            copyBehaviorToForm( actionForm, survey );

            String nextUrl;

            // The redirect always carries the survey id. isDirty() is checked after the updates
            // above and picks both the target and the first parameter's value.
            if ( survey.isDirty() ) {
                String[][] params =
                    { { I.I_2.I( 256486 ), I.I_2.I( 405559 ) },
                    { I.I_2.I( -23318 ), surveyId + "" } }; //$NON-NLS-1$
                nextUrl = Util.createUrl( mapping, I.I_2.I( 405544 ), params );
            } else {
                String[][] params =
                    { { I.I_2.I( 256486 ), I.I_2.I( 406107 ) },
                    { I.I_2.I( -23318 ), surveyId + "" } }; //$NON-NLS-1$
                nextUrl = Util.createUrl( mapping, I.I_2.I( 406089 ), params );
            }
            nextForward = createSuccessRedirect( mapping, request, nextUrl );
        }

        return nextForward;
    }

    /**
     * Sets up the breadcrumbs, object navigation, page actions and page header for the survey or poll screen.
     */
    protected void populateSuperForm( ActionMapping mapping, AdminActionForm form,
            HttpServletRequest request, HttpServletResponse response, int navigateCode ) throws Exception {
        SurveyBehaviorForm actionForm = (SurveyBehaviorForm) form;

        long surveyId = actionForm.getSurveyId();

        // Set up bread crumbs and object navigation
        loadBreadcrumbsWithIndex( mapping, form, request, surveyId, 2, 4 );
        loadObjectNavigation( mapping, form, request, surveyId );

        // params for the action links
        String[][] params =
            { { I.I_2.I( -23318 ), surveyId + "" } }; //$NON-NLS-1$

        // Set before the switch, so exit confirmation is on for every mode, including unknown
        // codes.
        form.setConfirmExit( true );

        switch ( navigateCode ) {
            case SURVEY_MODE:

                loadPageActions( mapping, form, request, I.I_2.I( 423134 ), params );

                // Set the title of the page
                setPageHeader( form, I.I_2.I( 423146 ),
                        I.I_2.I( 423183 ),
                        actionForm.getSurveyName() );
                break;
            case POLL_MODE:

                loadPageActions( mapping, form, request, I.I_2.I( 423209 ), params );

                // Set the title of the page
                setPageHeader( form, I.I_2.I( 423146 ),
                        I.I_2.I( 423219 ),
                        actionForm.getSurveyName() );
                break;
            // An unknown code skips action links and the header, leaving breadcrumbs, object
            // navigation and the exit flag.
            default:
                break;
        }

    }

    /**
     * Copies the behavior attributes of the survey to the survey behavior form.
     */
    private void copyBehaviorToForm( SurveyBehaviorForm form, Survey survey ) {

        form.setSurveyName( survey.getSessionOwner() );

        form.setBackButtonOn( survey.isActive() );
        form.setCustomId( survey.getMessage() );
        form.setFromEmail( survey.getPipedText( I.I_2.I( 275125 ) ) );
        form.setFromName( survey.getPipedText( I.I_2.I( 275101 ) ) );

        form.setLanguageCode( survey.getSize() );
        // Numbers become text because validateBehavior checks the text, first for emptiness and
        // then as a non-negative int, before anything is parsed.
        form.setMaxResponses( survey.getSessionCounter() + "" ); //$NON-NLS-1$
        form.setMaxUploadSize( survey.getMaxUploadSize() + "" ); //$NON-NLS-1$
        form.setRedirectAddress( survey.getRedirectAddress() );
        form.setRedirectAfter( survey.getRedirectAfter() );

        form.setLanguageSwitchType( survey.getWeight() );
        form.setMultipleSubmissions( survey.isSessionPending() );
        form.setMultipleSubmissionsCheckType( survey.getSessionRank() );

        // Reads bits 1 to 3, the same indexes saveSurveyBehavior writes, so a save followed by a
        // view keeps the checkboxes as entered.
        BitSet prevMethodsBits = survey.getSessionBits();
        form.setPreventMethodCookie( prevMethodsBits.get( 2 ) );
        form.setPreventMethodInvitee( prevMethodsBits.get( 3 ) );
        form.setPreventMethodIP( prevMethodsBits.get( 1 ) );

        form.setSaveAndBack( survey.isSessionActive() );
        form.setStorePageResponseOn( survey.isSessionOpen() );
        form.setStoreOPDataOn( survey.isEnabled() );
        form.setValidationType( survey.getSessionSlot() );

        form.setIsCluster( SystemGlobals.isLoginEnabled() );
        // Uses the same two label keys as the first and second validation options in
        // populateOptions: a slot of 2 gets the first, any other value the second.
        if ( survey.getSessionSlot() == 2 ) {
            form.setValidationTypeLabel( Utilities.getLocalizedString( I.I_2.I( 422710 ),
                    form.getUserLanguage() ) );
        } else {
            form.setValidationTypeLabel( Utilities.getLocalizedString( I.I_2.I( 422748 ), form.getUserLanguage() ) );
        }

        // Poll fields are filled only in poll mode; for a survey they keep whatever the form held.
        if ( survey.isDirty() ) {
            form.setPollActionType( survey.getSessionGroup() );
            form.setPollResultType( survey.getSessionIndex() );
        }

        // Called last, so every list the view renders is present after any load.
        populateOptions( form, survey );
    }

    /**
     * Rebuilds each dropdown from labels localized to the user's language and replaces the form's
     * lists on every call. The poll action and result lists are set only when isDirty() is true,
     * so for a survey those lists are left unchanged.
     */
    private void populateOptions( SurveyBehaviorForm form, Survey survey ) {
        ArrayList options;
        String lang = form.getUserLanguage();

        // redirect options
        options = new ArrayList( 3 );
        options.add( new OptionBean( Utilities.getLocalizedString( I.I_2.I( 422539 ), lang ), I.I_2.I( 419858 ) ) );
        options.add( new OptionBean( Utilities.getLocalizedString( I.I_2.I( 422577 ), lang ), I.I_2.I( 419897 ) ) );
        form.setRedirectOptions( options );

        // multiple submissions check type
        options = new ArrayList( 3 );
        options.add( new OptionBean(
                Utilities.getLocalizedString( I.I_2.I( 422619 ), lang ), I.I_2.I( 419817 ) ) );
        options.add( new OptionBean(
                Utilities.getLocalizedString( I.I_2.I( 422664 ), lang ), I.I_2.I( 419858 ) ) );
        form.setMultipleSubmissionCheckOptions( options );

        // validation
        options = new ArrayList( 3 );
        options.add( new OptionBean(
                Utilities.getLocalizedString( I.I_2.I( 422710 ), lang ), I.I_2.I( 419897 ) ) );
        options.add( new OptionBean( Utilities.getLocalizedString( I.I_2.I( 422748 ), lang ), I.I_2.I( 419858 ) ) );
        form.setValidationOptions( options );

        // store responses
        options = new ArrayList( 3 );
        options.add( new OptionBean( Utilities.getLocalizedString( I.I_2.I( 422786 ), lang ), I.I_2.I( 71398 ) ) );
        options.add( new OptionBean( Utilities.getLocalizedString( I.I_2.I( 422828 ), lang ), I.I_2.I( 71044 ) ) );
        form.setStoreResponsesOptions( options );

        // language switch type
        options = new ArrayList( 3 );
        // Only the first language switch label differs between poll and survey; the option values
        // are the same in both.
        if ( survey.isDirty() ) {
            // poll
            options.add( new OptionBean(
                    Utilities.getLocalizedString( I.I_2.I( 422869 ), lang ), I.I_2.I( 419897 ) ) );
        } else {
            // survey
            options.add( new OptionBean(
                    Utilities.getLocalizedString( I.I_2.I( 422921 ), lang ), I.I_2.I( 419897 ) ) );
        }
        options.add( new OptionBean( Utilities.getLocalizedString( I.I_2.I( 422968 ), lang ), I.I_2.I( 419858 ) ) );
        form.setLanguageSwitchOptions( options );

        // poll action types
        if ( survey.isDirty() ) {
            options = new ArrayList( 4 );
            options.add( new OptionBean( Utilities.getLocalizedString( I.I_2.I( 423011 ), lang ), I.I_2.I( 149823 ) ) );
            options.add( new OptionBean( Utilities.getLocalizedString( I.I_2.I( 423028 ), lang ), I.I_2.I( 419858 ) ) );
            options.add( new OptionBean( Utilities.getLocalizedString( I.I_2.I( 423047 ), lang ), I.I_2.I( 419897 ) ) );
            options.add( new OptionBean( Utilities.getLocalizedString( I.I_2.I( 423070 ), lang ), I.I_2.I( 419817 ) ) );
            form.setPollActions( options );

            // poll result types
            options = new ArrayList( 4 );
            options.add( new OptionBean( Utilities.getLocalizedString( I.I_2.I( 423088 ), lang ), I.I_2.I( 419858 ) ) );
            options.add( new OptionBean( Utilities.getLocalizedString( I.I_2.I( 423106 ), lang ), I.I_2.I( 419897 ) ) );
            form.setPollResultTypes( options );
        }
    }

    /**
     * Collects every problem instead of stopping at the first one. As side effects it stores the
     * parsed upload size and max responses in the form and may clear saveAndBack. The caller
     * treats any message in the result as a failed save.
     */
    private ActionMessages validateBehavior( User currentUser, SurveyBehaviorForm form, Survey survey ) {
        ActionMessages msg = new ActionMessages();
        String lang = form.getUserLanguage();

        // Poll mode selects which property name the max-responses messages are reported under.
        final boolean isPollMode = survey.isDirty();

        final String propName;
        if ( isPollMode ) {
            propName = I.I_2.I( 422152 );
        } else {
            propName = I.I_2.I( 422186 );
        }

        // Empty text gets the required-field message only; non-empty text is checked as a
        // non-negative int.
        if ( Utilities.isNullOrEmpty( form.getMaxResponses() ) ) {
            addUtilisedMessage( msg, I.I_2.I( 389472 ),
                    propName, I.I_2.I( 422215 ), lang );
        } else {
            AdminViewUtils.validateNonNegativeInt( msg, I.I_2.I( 422215 ), form
                    .getMaxResponses(), propName, lang );
        }

        // the upload size is only validated for ordinary surveys
        if ( !isPollMode ) {
            if ( Utilities.isNullOrEmpty( form.getMaxUploadSize() ) ) {
                addUtilisedMessage( msg, I.I_2.I( 389472 ),
                        I.I_2.I( 422228 ), I.I_2.I( 422258 ), lang );
            } else {
                AdminViewUtils.validateNonNegativeInt( msg, I.I_2.I( 422258 ), form
                        .getMaxUploadSize(), I.I_2.I( 422228 ), lang );
                // The parse is given 1024 as its default. Its result is stored even when the line
                // above has added a message, but a message stops the save anyway.
                form.setMaxUploadSizeValidated( Utilities.parseIntOrDefault( form.getMaxUploadSize(),
                        1024 ) );
            }
        }

        // the new default language must not already be another language of the survey
        String newLanguageCode = form.getLanguageCode();
        // Rejects choosing another language the survey already supports. For example, with
        // supported {en, de} and current en, choosing de fails, en passes and fr passes because it
        // is not in the list.
        if ( survey.getSupportedLanguages().contains( newLanguageCode )
                && !newLanguageCode.equals( survey.getSize() ) ) {
            addReversedMessage( msg,
                    isPollMode ? I.I_2.I( 422272 ) : I.I_2.I( 422312 ),
                    I.I_2.I( 422347 ) );
        }

        // check the user's max responses limit
        final User user = currentUser;
        final String userLimit = user.getUserInfo().getAttribute( I.I_2.I( 422215 ) );
        // -1 marks text that did not parse; in that case the validated value stays as it was.
        final int value = Utilities.parseIntOrDefault( form.getMaxResponses(), -1 );
        if ( value == -1 ) {

            // not a number - the validated value is left unchanged

        } else {
            // Applies only when the user's limit attribute is present and non-zero. With a limit
            // of 500, 0 (unlimited) and 600 are rejected, while 500 passes.
            if ( ( userLimit != null ) && ( Integer.parseInt( userLimit ) != 0 ) ) {
                // value = 0 stands for unlimited, which a limited user may not set
                int userLimitInt = Integer.parseInt( userLimit );
                if ( value == 0 || value > userLimitInt ) {
                    addPropertyMessage( msg, I.I_2.I( 422360 ),
                            (Object) userLimit, I.I_2.I( 422215 ) );
                }
            }
            // Stored even when the limit check failed; the message it added blocks saving anyway.
            form.setMaxResponsesValidated( value );
        }

        // validate a non-empty custom id
        String id = form.getCustomId();
        // Checked only when an id is given. Both checks run, so an id can collect both messages.
        if ( !Utilities.isNullOrEmpty( id ) ) {
            if ( !SurveyManager.isValidName( id ) ) {
                addReversedMessage( msg, I.I_2.I( 422401 ),
                        I.I_2.I( 422433 ) );
            }
            if ( !SurveyManager.matchesSurveyId( id, survey.getSessionId() ) ) {
                addReversedMessage( msg, I.I_2.I( 422442 ),
                        I.I_2.I( 422433 ) );
            }
        }

        // A blank sender address is allowed; only non-blank text must be a valid email.
        if ( !Utilities.isNullOrEmpty( form.getFromEmail() ) && !Utilities.isValidEmail( form.getFromEmail() ) ) {
            addReversedMessage( msg, I.I_2.I( 422473 ),
                    I.I_2.I( 422494 ) );
        }

        String loggerName = SystemGlobals.getLoggerName();
        // Without a logger name, saveAndBack cannot stay on: a warning is added and the form's
        // flag is cleared together.
        if ( form.getSaveAndBack() && ( loggerName == null || loggerName.equals( "" ) ) ) { //$NON-NLS-1$
            addWarningMessage( msg, I.I_2.I( 422504 ) );
            form.setSaveAndBack( false );
        }

        return msg;
    }
}
