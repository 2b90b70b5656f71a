/*
 * Runs a full search index rebuild, indexAll(true), on a named background thread, and logs any
 * exception with its stack trace through SetupAction's logger so the failure does not escape
 * run().
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.business.lucene.SearchIndexManager;
import com.bridalix.survey.util.Utilities;

class IndexAllThread extends Thread {
   final SetupAction setupAction;
   IndexAllThread(SetupAction setupaction, String name) {
      super(name);
      setupAction = setupaction;
   }
   
   @Override
   public void run() {
      try {
         SearchIndexManager.getInstance().indexAll(true);
      }
      catch (Exception e) {
         SetupAction.log.error("SetupAction.indexAll(): " + 
            Utilities.getStackTraceAsString(e));
      }
   }
}
