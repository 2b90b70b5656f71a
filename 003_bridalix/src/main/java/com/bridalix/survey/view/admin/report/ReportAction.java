/*
 * Serves three Struts dispatch entry points for reports: showing one report, showing the
 * create-report screen, and creating a report. Each entry point reads the logged-on user and runs
 * a chain of gates: edition, plugin feature access, plugin report limits, survey or report
 * permission, and survey lock. The first gate that fails returns a no-access, locked or
 * limited-edition page. On success the ReportForm is filled, and populateSuperForm sets crumbs,
 * action menu and page header for layout -1 (viewReport) or -2 (create screen). createReport
 * builds a Report with one main element in createReportFromForm, saves it and redirects to the
 * survey's report list.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.TemplateManager;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.business.report.ReportTexts;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.ICreateReportLimit;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Contains Struts action methods for Reports.
 *
 */
public class ReportAction extends AdminViewDispatchAction
{
   /**
    * Forward name used by viewCreateReport and by createReport when validation fails; "report"
    * below is the forward used by viewReport.
    */
   private static final String newReportAction    = "newReport";
   private static final String reportAction       = "report";
   /**
    * Placeholder shown for the created date or creator when populateFormFromReport has no usable
    * value.
    */
   private static final String noValue            = "-";
   /**
    * Action menu keys chosen in populateSuperForm for layout -1, depending on whether the survey
    * is a poll.
    */
   private static final String pollReportAction   = "pollReport";
   private static final String surveyReportAction = "surveyReport";

   /**
    * Defaults to the create report screen.
    */
   public ActionForward unspecified( ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
                                        HttpServletResponse response )
   {
      // A request without a dispatch action is treated as viewCreateReport, so it passes through
      // the same edition, feature, lock, limit and permission gates.
      return viewCreateReport( actionMapping, actionForm, request, response );
   }

 
   /**
    * Shows report.
    */
   public ActionForward viewReport( ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
                                    HttpServletResponse response )
   {
      ReportForm reportForm = ( ReportForm ) actionForm;
      User2 user = ActionUtil.getUser( request );

      // Read request parameters
      long reportId = Util.getRequestLongValue( request, "reportId", 0 );
      reportForm.setReportId( reportId );

      // The report is loaded before the permission check because its survey id is an argument to
      // hasReportAccess.
      Report report = ReportManager.getReport(user, reportId, 0);
      long surveyId = report.getSurveyId();
      if (hasReportAccess(user, reportId, surveyId, 1) == false)
      {
         String resourceName = ResourceNameManager.getResourceName(
            4, reportId);
         log.info( getLogStartText( user ) + "does not have permission to view report"
            + ", report '" + resourceName + "'(id " + reportId + ")"
            + ", survey '" + reportForm.getSurveyName() + "' (id " + reportForm.getSurveyId() + ")."
         );
         return prepareNoAccessPage( actionMapping, request, response, reportForm);
      }
      
      // The feature check runs after the per-report permission check, and both failures lead to
      // the same no-access page.
      if (AccessControl.hasPluginFeatureAccess(user, 14) == false)
      {
         log.info( getLogStartText( user ) + "does not have feature access to view reports");
         return prepareNoAccessPage( actionMapping, request, response, reportForm );
      }
      
      SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
      // The form's survey fields are overwritten from the loaded survey, so the header and the
      // later log lines use stored values rather than posted ones.
      reportForm.setSurveyId(survey.getSurveyId());
      reportForm.setSurveyName(survey.getSurveyName());
      
      if (ActionUtil.isLockedForUser(user, survey))
      {
         log.info( getLogStartText( user ) + "cannot access report '" + report.getName() + "'(id " + reportId + 
            "): survey '" + reportForm.getSurveyName() + "' (id " + reportForm.getSurveyId() + 
            ") is locked by another user." );
         return prepareSurveyLockedPage(actionMapping, request, response, reportForm);
      }

      // An invalid report is still shown. It only adds a user warning to the messages passed to
      // prepareForward.
      ActionMessages m = new ActionMessages();
      if (report.isValid() == false)
         addUserWarningMessage(m, "report.invalid");
      
      log.info( getLogStartText( user ) + "is viewing report '" + report.getName() + "'(id " + reportId + ")"
            + ", survey '" + reportForm.getSurveyName() + "' (id " + reportForm.getSurveyId() + ")." );

      // The recent item links back to viewReport with the same reportId, so reopening it passes
      // through every gate again.
      String[][] params = {{"action", "viewReport"}, {"reportId", "" + reportId}};
      MenuListItem recentItem = Util.createRecentItem(actionMapping, request,
         "images/medium/box_content/reports_16_16.gif", report.getName(), "report_do", params);
      recentItem.setResourceType(4);
      recentItem.setResourceId(reportId);
      setRecentItem(request, recentItem);
      
      // Fills name, template, creator and file table before the header is built.
      populateFormFromReport(request, reportForm, user, report);

      // The resource name must be set before populateSuperForm, because the -1 layout uses it as
      // the page title text.
      reportForm.setResourceName(report.getName());
      populateSuperForm(actionMapping, reportForm, request, response, -1);
      
      // Forwards to the report page with the warning messages and no error messages.
      return prepareForward( actionMapping, request, reportAction, m, null);  
   }


   /**
    * Shows Create Report screen.
    */
   public ActionForward viewCreateReport( ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
                                          HttpServletResponse response )
   {
      ReportForm reportForm = ( ReportForm ) actionForm;
      User2 user = ActionUtil.getUser( request );;

      // The edition check comes before any user-specific check, so every user gets the
      // limited-edition page when edition 1 is missing.
      if (SystemGlobals.hasEdition(1) == false)
         return prepareLimitedEditionPage( actionMapping, request, response, ( AdminActionForm ) actionForm );

      if (AccessControl.hasPluginFeatureAccess(user, 13) == false)
      {
         log.info( getLogStartText( user ) + "does not have feature access to create reports");
         return prepareNoAccessPage( actionMapping, request, response, reportForm );
      }
      
      // A missing surveyId parameter becomes 0. The form's survey id is then taken from the loaded
      // survey, and populateSuperForm and the limit check use that value.
      long surveyId = Util.getRequestLongValue( request, "surveyId", 0 );
      SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
      String surveyName = survey.getSurveyName();
      reportForm.setSurveyId(survey.getSurveyId());
      reportForm.setSurveyName(survey.getSurveyName());

      // Check if locked
      if (ActionUtil.isLockedForUser(user, survey))
      {
         log.info( getLogStartText( user ) + "cannot view create report screen" +
                  ": Survey '" + surveyName + "'(id: " + surveyId + ") is locked by another user."
         );              
         return prepareSurveyLockedPage(actionMapping, request, response, reportForm);
      }

      // Any plugin reporting its maximum shows the same no-access page as a missing permission.
      if( isReportLimitReached(user, reportForm.getSurveyId()) )
      {
         log.info( getLogStartText( user ) + "cannot view create report screen: limit reached");
         return prepareNoAccessPage(actionMapping, request, response, reportForm);
      }
          
      log.info( getLogStartText( user ) + "is viewing create report screen for survey '" 
         + surveyName + "'(id " + surveyId + ")."
      );
      
      // Creating a report needs permission level 6 on the survey.
      if (hasSurveyAccess(user, surveyId, 6) == false)
      {
         log.info( getLogStartText( user ) + "does not have permission to create report for survey '" 
            + surveyName + "'(id " + surveyId + ")."
         );
         return prepareNoAccessPage( actionMapping, request, response, reportForm);
      }

      // The survey's languages go to a request attribute for the page, and the form's language
      // code is preset to the survey's language.
      request.setAttribute( "surveyLanguages", Utilities.getSurveyLanguageList(survey, user));
      reportForm.setLanguageCode( survey.getLanguageCode() );

      // Localized title text in the user's language. The -2 layout shows it as the page header.
      reportForm.setResourceName(Utilities.getMessage("report.newReport",
         reportForm.getUserLanguage()));
      populateSuperForm( actionMapping, reportForm, request, response, -2 );
      return prepareForward(actionMapping, request, newReportAction);
   }

   
   /**
    * Creates new report.
    */
   public ActionForward createReport( ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
                                      HttpServletResponse response )
   {
      ReportForm reportForm = ( ReportForm ) actionForm;
      User2 user = ActionUtil.getUser( request );

      if (SystemGlobals.hasEdition(1) == false)
         return prepareLimitedEditionPage( actionMapping, request, response, ( AdminActionForm ) actionForm );

      if( AccessControl.hasPluginFeatureAccess(user, 13) == false )
      {
         log.info( getLogStartText( user ) + "does not have feature access to create reports");
         return prepareNoAccessPage( actionMapping, request, response, reportForm);
      }

      // The survey id comes from the posted form, not from a request parameter, so the create
      // screen must post it back.
      long surveyId = reportForm.getSurveyId();
      String resourceName = ResourceNameManager.getResourceName(
         4, surveyId);
      
      // The limit is checked again on submit, so it holds even if the create screen was shown
      // before the limit was reached.
      if( isReportLimitReached(user, reportForm.getSurveyId()) )
      {
         log.info( getLogStartText( user ) + "does not have create report access: limit reached");
         return prepareNoAccessPage(actionMapping, request, response, reportForm);
      }
              
      if( hasSurveyAccess(user, surveyId, 6) == false )
      {
         log.info( getLogStartText( user ) + "does not have permission to create report for this survey "  
            + "'" + resourceName + "'(id " + surveyId + ")."
         );
         return prepareNoAccessPage( actionMapping, request, response, reportForm);
      }
      
      // Set before validation so that a redisplayed create screen has its header text.
      reportForm.setResourceName(Utilities.getMessage("report.newReport",
         reportForm.getUserLanguage()));
      
      SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
      if (ActionUtil.isLockedForUser(user, survey))
      {
         log.info( getLogStartText( user ) + "cannot create report: Survey '" 
               + resourceName + "'(id: " + surveyId + ")"
               + "is locked by another user.");
         return prepareSurveyLockedPage(actionMapping, request, response, reportForm);
      }
      
      // Only the report name is validated. On field errors nothing is saved, and the create screen
      // is shown again with the form's action reset to viewCreateReport.
      ActionMessages messages = validateReportForm( reportForm );

      if( fieldErrorsExist( messages ) )
      {
         reportForm.setAction( "viewCreateReport" );
         populateSuperForm( actionMapping, reportForm, request, response, -2 );
         return prepareForward( actionMapping, request, newReportAction, null, messages);
      }
      
      //Create ok
      String languageCode = survey.getLanguageCode();      
      Report report = createReportFromForm(user, reportForm, languageCode);
      ReportManager.createReport(user, report);
      
      // The id is read back from the report after ReportManager.createReport, and both the form
      // and the log line use it.
      reportForm.setReportId(report.getReportId());      
      
      log.info( getLogStartText( user ) + "has created report '" + report.getName() + "'(id " + report.getReportId() + ")" 
            + ", survey '" + survey.getSurveyName() + "'(id " + surveyId + ")."
      );
         
      // The report is created in both branches and both redirect to the same report list. An
      // unsupported survey language only adds a message that stays on the list page, and
      // createReportFromForm falls back to English texts in that case.
      if( ! Utilities.isSupportedLanguage(languageCode) )
      {
         return prepareNonRemovableMessageRedirect(actionMapping, request, 
            Util.createUrl(actionMapping, "reportList_do",
               new String[][] {{"action", "viewReportList"}, {"surveyId", surveyId + ""}}),
            "report.message.notSupportedLanguage");
      }    
      else
      {
         return prepareRedirect( actionMapping, request, "reportList_do", 
                  new String[][] {{"action", "viewReportList"}, {"surveyId", surveyId + ""}});
         
      }
   }

   /**
    * Implements a static standard context menu for this action.
    */
   @Override
protected void populateSuperForm( ActionMapping actionMapping, AdminActionForm actionForm,  HttpServletRequest request,
                                     HttpServletResponse response, int superMenuType )
   {
      // The survey is loaded again from the form's survey id, so callers must set that id on the
      // form before calling this method.
      ReportForm reportForm = ( ReportForm ) actionForm;
      long surveyId = reportForm.getSurveyId();
      long reportId = reportForm.getReportId();
      SurveyProxy survey = SurveyManager2.getSurvey(ActionUtil.getUser(request), surveyId);

      setContextGuideSurvey(actionMapping, actionForm, request, surveyId);

      // Layout -1 keys crumbs and menu by reportId, layout -2 keys them by surveyId, and any other
      // value only sets the context guide.
      switch ( superMenuType )
      {
         // Report view
         case -1: 
         {
            setCrumbs( actionMapping, actionForm, request, reportId, 8 );
            String [][] parameters = new String[][]{
               {"surveyId", surveyId + ""}, 
               {"reportId", reportId + ""}
            };
            setActionMenu(actionMapping, actionForm, request, 
               survey.isPoll() ? pollReportAction : surveyReportAction, parameters);
            setPageAttributes( actionForm, "images/big/reports_48_48.png", 
                     "report.title", reportForm.getResourceName());
            break;
         }
         // Create report screen
         case -2: 
         {
            setCrumbs( actionMapping, actionForm, request, surveyId, 2, 8 );
            String [][] parameters = new String[][]{{"surveyId", surveyId + ""}};
            setActionMenu(actionMapping, actionForm, request, 
               survey.isPoll() ? "pollReportList" : "surveyReportList", parameters);
            setPageAttributes( actionForm, "images/big/report_add_48_48.png", 
                     "report.newTitle", reportForm.getResourceName());           
            break;
         }
         default: break;
      }
   }

   /**
    * Skapar Report object fr?n report form. 
    */
   private Report createReportFromForm(User2 loggedOnUser, ReportForm reportForm, String languageCode)
   {
      // The report name is used as both name and heading, and the created date is stamped at build
      // time.
      Report report = new Report();
      report.setSurveyId(reportForm.getSurveyId());
      report.setName(reportForm.getReportName());
      report.setHeading(reportForm.getReportName());
      report.setLanguage(languageCode);
      report.setDescription(reportForm.getDescription());
      report.setCreatedBy(loggedOnUser.getUserId());
      report.setCreatedDate( TimeUtil.getLongTime() );
      
      // Report texts use the survey language's locale when it is supported, otherwise "en". For
      // example, an unsupported survey language gets English texts.
      if (Utilities.isSupportedLanguage(languageCode))
         report.setStyleSheet(new ReportTexts(new Locale(languageCode)));
      else
         report.setStyleSheet(new ReportTexts( new Locale( "en" )));
 
      // One main element covers all questions. Its default attributes come from the user's
      // preference extra data, and its name is localized in the user's own preference language,
      // not the report language.
      ReportElement mainElement = new ReportElement();
      mainElement.createUserDefaultAttributes( loggedOnUser.getPreferences().getExtraData());
      
      String message = Utilities.getMessage("report.mainElement", 
         loggedOnUser.getPreferences().getLanguage());
      mainElement.setName(message);
      mainElement.setAllQuestions(true);
      mainElement.setReportType(1, true);
      mainElement.setReportType(8, true);
      mainElement.setReportType(18, true);
      mainElement.setReportType(13, true);
      mainElement.setReportType(15, true);
      mainElement.setReportType(16, true);
      report.addElement(mainElement);
      
      return report;
   }

   
   /**
    * Asks every plugin that implements ICreateReportLimit and returns true at the first one whose
    * maximum is reached. With no such plugins it returns false, so creation is not limited here.
    */
   private boolean isReportLimitReached( User2 user, long surveyId )
   {
      //Check if user is allowed to create more reports for this survey
      ArrayList plugins = PluginManager.getPluginsByInterface( ICreateReportLimit.class.getName() );
      for ( int i = 0; i < plugins.size(); i++ )
      {
         if( ((ICreateReportLimit)plugins.get(i)).isMaxReportsPerSurveyReached(user.getUserId(), surveyId) )
            return true;
      }
      return false;
   }
   
    /**
    * Validates report data from report form.
    * @param reportForm
    * @return messages
    */
   private ActionMessages validateReportForm( ReportForm reportForm )
   {
      // An empty result means the form is valid. A name can collect both errors under the same
      // reportName field.
      ActionMessages messages = new ActionMessages();
      String reportName = reportForm.getReportName();
      if( Utilities.isNullOrEmpty( reportName ) )
         addFieldError( messages, "report.error.nameRequired", "reportName" );
      
      if (Util.containsHtmlCharacters(reportName))
         addFieldError(messages, "report.error.nameContainsHTMLCharacters", "reportName");
      
      return messages;
   }

   /**
    * Puts report data in report form so that the report can be presented
    * on html page.
    * @param request
    * @param reportForm
    * @param user user that is logged on
    * @param report
    */
   private void populateFormFromReport(HttpServletRequest request, ReportForm reportForm, User2 user, Report report)
   {
      reportForm.setReportName( report.getName() );
      reportForm.setDescription( report.getDescription() );
      TemplateManager templateManager = TemplateManager.getInstance();

      // The default template's name is used unless the report has its own format info.
      String templateName = Utilities.getMessage(templateManager
         .getDefaultTemplateKey(), reportForm.getUserLanguage());
      if( report.getFormatInfo() != null )
         templateName = Utilities.getMessage(report.getFormatInfo().getTemplateKey(),
            reportForm.getUserLanguage());
      reportForm.setTemplateName(templateName);

      long createdDate = report.getCreatedDate();
      String createdDateText = noValue;
      // A created date of 0 or less is shown as "-". Otherwise it is formatted with the viewing
      // user's date format.
      if( createdDate > 0 ) 
      {   
         createdDateText = Utilities.getDateFormat( user ).format( new Date( createdDate ));
      }
      reportForm.setCreatedDate( createdDateText );

      String createdByText = noValue;
      // The creator's login is shown only when the stored id is positive and the user still
      // exists. The lookup runs as the system user, not as the viewer.
      if( report.getCreatedBy() > 0 && UserManager.userExists(report.getCreatedBy()))
      {
         User2 createdByUser = UserManager.getUserById(SystemGlobals.getSystemUser(), 
            report.getCreatedBy());
         createdByText = createdByUser.getLogin();
      }
      reportForm.setCreatedBy(createdByText);
      reportForm.setIsPublic( report.isDirty() );
      // The report's language code is shown as a display name in the viewer's language.
      reportForm.setReportLanguage( Util.getLanguageDisplayName
         ( report.getLanguage(), reportForm.getUserLanguage() ));
      
      SurveyProxy survey = SurveyManager2.getSurvey(user, reportForm.getSurveyId());
      reportForm.setSurveyLanguages( Utilities.getSurveyLanguageList(survey, user));
      
      // The poll-report flag is true only when the survey is a poll and its poll report id equals
      // this report's id. The file table built below depends on this flag, so it must be set
      // first.
      reportForm.setIsPollReport(false);
      if (survey.isPoll() && survey.getPollReportId() == report.getReportId())
         reportForm.setIsPollReport(true);
      
      reportForm.setLastRecalculated(report.getValidatedAt());
      reportForm.setReportFileTable(TableListGenerator.getReportFiles(request, user, report, 
         reportForm.getIsPollReport()));
   }
}
