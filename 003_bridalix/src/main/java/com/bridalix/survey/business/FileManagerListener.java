/*
 * Keeps uploaded files on disk in step with survey and respondent events from the event bus. The
 * constructor registers the instance for four category/type pairs, and handleEvent branches on the
 * event class. Before an uploaded file is edited, it copies the stored file into a temp folder.
 * When a respondent is deleted, it removes that respondent's upload folder. After respondents are
 * deleted, it moves the survey folder to the trashed survey's folder. I/O and persistence failures
 * are logged rather than thrown.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.PostDeleteRespondentsEvent;
import com.bridalix.survey.event.events.PreUploadedFileEditEvent;
import com.bridalix.survey.event.events.RespondentDeletedEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

public class FileManagerListener implements IEventListener {
   private static Logger log = Logger.getLogger ("com.bridalix.survey.business.FileManagerListener");

   /**
    * Registration happens during construction, so the listener receives these events as soon as it
    * is created.
    */
   public FileManagerListener () {
      EventBusManager eventBus = EventBusManager.instance ();
      // register for the event category/type pairs handled below
      eventBus.addListener (this, 0, 15);
      eventBus.addListener (this, 4, 25);
      eventBus.addListener (this, 4, 2);
      eventBus.addListener (this, 4, 4);
   }

   @Override
   public void handleEvent (Event event) {
      File respondentFolder;
      if (event instanceof PreUploadedFileEditEvent) {
         PreUploadedFileEditEvent preUploadedFileEditEvent = (PreUploadedFileEditEvent) event;

         try {
            SurveyProxy survey = SurveyManager2.getSurvey (SystemGlobals.getSystemUser (), preUploadedFileEditEvent.getSurveyId ());
            Question q = (survey != null ? survey.getQuestionAt (preUploadedFileEditEvent.getQuestionNo ()) : null);

            // Handling ends here when the survey or question is null or the question's upload
            // types are null or empty.
            if (q == null || q.getUploadTypes () == null || q.getUploadTypes ().size () == 0) {
               // This particular question doesn't have any uploads
               return;
            }
         } catch (PersistenceException ex) {
            // On a lookup failure the error is only logged and handling continues to the copy
            // below, so the copy is attempted without the upload check.
            log.error ("FileManagerListener.handleEvent(): could not get survey " + preUploadedFileEditEvent.getSurveyId () + " or question " + preUploadedFileEditEvent.getQuestionNo () + "." + ex.getMessage ());
         }

         // create the folder path for the respondent
         respondentFolder = FileManager.getQuestionFolder (preUploadedFileEditEvent.getSurveyId (), preUploadedFileEditEvent.getRespondentId (), preUploadedFileEditEvent.getQuestionNo ());

         File fileTempBaseFolder = FileManager.getUploadTempFolder ();
         // The temp folder name joins response date and respondent id with a hyphen; for example,
         // a response date value of 1700 and respondent 42 give the folder 1700-42.
         File tempRespondentDir = new File (fileTempBaseFolder, preUploadedFileEditEvent.getResponseDate () + "-" + preUploadedFileEditEvent.getRespondentId ());

         File tempFile = new File (tempRespondentDir, preUploadedFileEditEvent.getFileName ());
         File file = new File (respondentFolder, preUploadedFileEditEvent.getFileName ());

         // Nothing is copied when the stored file is missing. FileUtils.copyFile creates the temp
         // folder if needed and overwrites an earlier temp copy.
         if (file.exists ()) {
            // copy the uploaded file into the temporary folder
            try {
               FileUtils.copyFile (file, tempFile);
            } catch (IOException ex) {
               log.error ("FileManagerListener.handleEvent(): could not copy file " + file.getPath () + " to " + tempFile.getPath () + ". " + ex.getMessage ());
            }
         }

      } else if (event instanceof RespondentDeletedEvent) {
         RespondentDeletedEvent respondentDeleteEvent = (RespondentDeletedEvent) event;
         try {
            // deleteDirectory removes the folder and everything under it recursively.
            FileUtils.deleteDirectory (FileManager.getResponseFolder (respondentDeleteEvent.getSurveyId (), respondentDeleteEvent.getRespondentId ()));
         } catch (IOException e) {
            log.error ("FileManagerListener.handleEvent(): could not delete respondent upload folder for " + respondentDeleteEvent.getRespondentId () + ". " + e.getMessage ());
         }
      }  else if (event instanceof PostDeleteRespondentsEvent){
         // rename the survey folder to match the trashed survey folder name.
         PostDeleteRespondentsEvent postDeleteRespondentsEvent = (PostDeleteRespondentsEvent) event;
         File sourceFolder;

         sourceFolder = FileManager.getSurveyFolder (postDeleteRespondentsEvent.getSurveyId (), false);

         if (!sourceFolder.exists ()) {
            // folder not found. no need to rename
            return;
         }
         
         File newFolder;
         newFolder = FileManager.getSurveyFolder (postDeleteRespondentsEvent.getTrashedSurveyId (), false);
                 
         // An existing trash folder is never overwritten; the source folder stays where it is.
         if(newFolder.exists ()){
            // the trashed survey folder already exists
            log.warn ("FileManagerListener.handleEvent(): tried to rename folder to a folder already existing: " + newFolder.getAbsolutePath ());
            return;
         }

         try {
            // ATOMIC_MOVE makes the rename all-or-nothing. If the file system cannot move
            // atomically, Files.move throws, and the catch below logs it.
            Files.move (Paths.get (sourceFolder.getAbsolutePath ()), Paths.get (newFolder.getAbsolutePath ()), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
         } catch (Exception e) {
            log.error ("FileManagerListener.handleEvent(): could not rename survey upload folder " + postDeleteRespondentsEvent.getSurveyId () + " to new survey trash id " + postDeleteRespondentsEvent.getTrashedSurveyId () + ". " + e.getMessage ());            
         }
      }
   }
}
