/*
 * Copies every respondent of a source survey into a target survey, and is meant to run on its own
 * thread. run() walks the source respondents with a RespondentTraverser and creates one new target
 * respondent for each non-null source respondent. It tags each copy with where it came from and
 * when, then stores it along with the two id arrays. After the loop it refreshes all reports of
 * the target survey as the system user. Failures are logged rather than thrown, and the finally
 * block always closes the traverser and releases the locks of both surveys, whether the copy
 * succeeded or not.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.BranchException;
import com.bridalix.survey.business.LockException;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.database.RespondentTraverser;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;

import java.text.DateFormat;
import java.util.Date;

class RespondentCopier implements Runnable
   {
   private SurveyProxy sourceSurvey;
   private SurveyProxy targetSurvey;
   /**
    * These arrays are handed unchanged to storeRespondentWithNewId for each copied respondent.
    */
   private int[] sourceIds;
   private int[] targetIds;
   
   public RespondentCopier(final SurveyFolderActionAjax owner,
                           SurveyProxy sourceSurvey, 
                           SurveyProxy targetSurvey,
                           int[] sourceIds, int[] targetIds)
      {
      this.owner = owner;
      this.sourceSurvey = sourceSurvey;
      this.targetSurvey = targetSurvey;
      this.sourceIds = sourceIds;
      this.targetIds = targetIds;
      }
   
      
   public void run()
      {
      RespondentTraverser travers = null;
      
      try {
         travers = new RespondentTraverser(sourceSurvey);
         
         Respondent oldRespondent;
         while (travers.next())
            {
            oldRespondent = travers.getRespondent();
            // A null respondent from the traverser is skipped, and no target respondent is created
            // for it.
            if (oldRespondent != null)
               {
               // A fresh respondent is created in the target before the old data is stored, so
               // each copy gets a new id.
               Respondent newRespondent = 
                  RespondentManager.createRespondentForSurvey(targetSurvey);

               // Add some special info
               newRespondent.setAttribute("From survey", 
                                          this.sourceSurvey.getSurveyName());

               newRespondent.setAttribute("From survey id", 
                                          this.sourceSurvey.getSurveyId()+ "");

               // The date and time are formatted with the default locale in long style, each from
               // its own new Date() call.
               newRespondent.setAttribute("Date of copy", 
                                          DateFormat.getDateInstance(DateFormat.LONG).format(new Date()) + 
                                          ", " + DateFormat.getTimeInstance(DateFormat.LONG).format(new Date()));

               // Stores the old respondent's data under the new respondent in the target survey,
               // using the source and target id arrays.
               RespondentManager.storeRespondentWithNewId(oldRespondent, 
                                                          newRespondent, 
                                                          sourceSurvey, 
                                                          targetSurvey, 
                                                          sourceIds, targetIds);
               
               // Decrement the in-progress count
               targetSurvey.decrementInProgressRespondentCount();
               }
            }
            
         travers.close();
         
         // Precalc reports
         AdminAjaxDispatchAction.log.debug("SurveyFolderActionAjax.CopyRespondentDataThread.run(): applying filters for survey " + 
                   targetSurvey.getSurveyId());
         // The reports are refreshed only after every respondent has been copied; an exception in
         // the loop skips this step.
         ReportManager.refreshAllReports(SystemGlobals.getSystemUser(), targetSurvey);
         AdminAjaxDispatchAction.log.debug("SurveyFolderActionAjax.CopyRespondentDataThread.run(): applying filters DONE for survey " + 
                   targetSurvey.getSurveyId());
         }
      
      catch (PersistenceException ex) 
         { 
         Utilities.logError(null, ex, 
                        "CopyRespondentDataThread.run(): Could not copy respondents from survey " + 
                        sourceSurvey.getSurveyId() + " to " +
                        targetSurvey.getSurveyId() + ". " + ex.getMessage());
         }
      
      catch (LockException ex) 
         { 
         // A lock failure is logged with a fixed text instead of the exception message.
         Utilities.logError(null, ex,
                        "CopyRespondentDataThread.run(): Could not copy respondents from survey " + 
                        sourceSurvey.getSurveyId() + " to " +
                        targetSurvey.getSurveyId() + ". " + 
                        "One or both surveys are locked");
         }

      catch (ResponseException ex) 
         {
         Utilities.logError(null, ex,
                        "CopyRespondentDataThread.run(): Could not copy respondents from survey " + 
                        sourceSurvey.getSurveyId() + " to " +
                        targetSurvey.getSurveyId() + ". " + ex.getMessage());          
         }
      
      catch (BranchException ex) 
         {
         Utilities.logError(null, ex,
                        "CopyRespondentDataThread.run(): Could not copy respondents from survey " + 
                        sourceSurvey.getSurveyId() + " to " +
                        targetSurvey.getSurveyId() + ". " + ex.getMessage());
         }
      
      catch (SurveyException ex) 
         {
         Utilities.logError(null, ex,
                        "CopyRespondentDataThread.run(): Could not copy respondents from survey " + 
                        sourceSurvey.getSurveyId() + " to " +
                        targetSurvey.getSurveyId() + ". " + ex.getMessage());
         }
      
      finally
         {
         // Closing sits in its own try so that a close failure is logged and the two lock releases
         // below still run.
         try 
            { 
            if (travers != null)
               travers.close(); 
            }
         
         catch (PersistenceException ex) 
            { 
            Utilities.logError(null, ex,
                           "CopyRespondentDataThread.run(): Could not close respondent traverser " +
                           "when copying respondents from survey " + 
                           sourceSurvey.getSurveyId() + " to " +
                           targetSurvey.getSurveyId() + ". " + ex.getMessage());
            }
    
         // Both locks are released on every path, including after a logged failure.
         sourceSurvey.releaseLock();
         targetSurvey.releaseLock();
         }
      }
   
   
   final SurveyFolderActionAjax owner;
   }
