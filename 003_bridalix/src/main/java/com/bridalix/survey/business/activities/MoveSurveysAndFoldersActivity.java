/*
 * Set up through its setters and then run through Activity's executeActivity. Surveys are moved
 * first, then folders, each through SurveyDB with its cache entry dropped, and progress counts
 * both kinds together. A stop ends the loops early, and the counts of what actually moved limit
 * which permissions are removed. The source and target folders are always dropped from the cache
 * so they reload with their new contents.
 */
package com.bridalix.survey.business.activities;

import com.bridalix.survey.business.Activity;
import com.bridalix.survey.business.ActivityException;
import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.database.SurveyDB;
import com.bridalix.survey.util.LongList;

import java.util.ArrayList;

/**
 * Moves surveys and folders into a target folder (SurveyManager2.moveFoldersAndSurveys checks the
 * access first). Unless the permissions are kept, users without access to the target folder lose
 * their permissions on the moved surveys and folders.
 */
public class MoveSurveysAndFoldersActivity extends Activity {

   private long currentFolderId;
   private long targetFolderId;
   private LongList folderIds = new LongList ();
   private LongList surveyIds = new LongList ();
   private boolean keepPermissions;
   private int movedSurveyCount;
   private int movedFolderCount;

   public MoveSurveysAndFoldersActivity () {
      className = MoveSurveysAndFoldersActivity.class.getName ();
   }

   public void setCurrentFolderId (long currentFolderId) {
      this.currentFolderId = currentFolderId;
   }

   public void setTargetFolderId (long targetFolderId) {
      this.targetFolderId = targetFolderId;
   }

   public void setFolderIds (LongList folderIds) {
      // Null becomes an empty list so that executeActivity can call size without a check.
      this.folderIds = (folderIds != null) ? folderIds : new LongList ();
   }

   public void setSurveyIds (LongList surveyIds) {
      this.surveyIds = (surveyIds != null) ? surveyIds : new LongList ();
   }

   public void setKeepPermissions (boolean keepPermissions) {
      this.keepPermissions = keepPermissions;
   }

   protected void executeActivity () throws ActivityException {
      SurveyDB db = new SurveyDB ();
      int total = surveyIds.size () + folderIds.size ();
      int done = 0;
      for (int i = 0; i < surveyIds.size () && !isStopPending (); i++) {
         long surveyId = surveyIds.get (i).longValue ();
         db.moveSurvey (null, surveyId, targetFolderId);
         CacheManager.removeSurvey (surveyId);
         // With 3 surveys and 2 folders each item adds 20, so the third survey reports 60. With no
         // ids at all the loops never run, so the division never sees a zero total.
         setPercentComplete (++done * 100 / total);
      }
      for (int i = 0; i < folderIds.size () && !isStopPending (); i++) {
         long folderId = folderIds.get (i).longValue ();
         db.moveFolder (null, folderId, targetFolderId);
         CacheManager.removeFolder (folderId);
         setPercentComplete (++done * 100 / total);
      }
      // Surveys run first, so the first steps are all surveys. With 3 surveys, 2 folders and a
      // stop after 4 steps, 3 surveys and 1 folder have moved.
      movedSurveyCount = Math.min (done, surveyIds.size ());
      movedFolderCount = done - movedSurveyCount;
      if (isStopPending ()) {
         setStatus ("STOPPED");
      }
      // Runs even after a stop, because some items may already have moved.
      CacheManager.removeFolder (currentFolderId);
      CacheManager.removeFolder (targetFolderId);

      if (!keepPermissions) {
         removePermissionsOutsideTarget ();
      }
   }

   private void removePermissionsOutsideTarget () {
      User2 systemUser = SystemGlobals.getSystemUser ();
      ArrayList users = UserManager.getUserListItems (systemUser);
      for (int i = 0; i < users.size (); i++) {
         User2 user = UserManager.getUserById (systemUser, ((ListItem) users.get (i)).getListItemId ());
         // Users for whom hasFolderAccess on the target with 1 returns true keep their
         // permissions, and a null user is skipped.
         if (user == null || SurveyManager2.hasFolderAccess (user, targetFolderId, 1)) {
            continue;
         }
         // The non-short-circuit | makes both calls run, so folder permissions are still removed
         // when the survey call already changed something.
         boolean changed = removeResources (user, 3, surveyIds, movedSurveyCount) | removeResources (user, 2, folderIds, movedFolderCount);
         if (changed) {
            // The user is written back once, and only when some permission was removed.
            UserManager.updateUser (systemUser, user, false, systemUser.getUserId ());
         }
      }
   }

   private boolean removeResources (User2 user, int resourceType, LongList ids, int count) {
      boolean changed = false;
      // Only the first count ids are checked, so items left unmoved by a stop keep their
      // permissions.
      for (int i = 0; i < count; i++) {
         ResourcePermissions rp = user.findResource (resourceType, ids.get (i).longValue ());
         if (rp != null) {
            user.removeResource (rp.getTimestamp ());
            changed = true;
         }
      }
      return changed;
   }
}
