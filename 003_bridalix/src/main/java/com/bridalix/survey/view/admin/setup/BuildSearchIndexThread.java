/*
 * Rebuilds the whole search index on its own named thread by calling indexAll(true) on the
 * SearchIndexManager singleton, and logs any exception with its stack trace through
 * SetupActionAjax's logger.
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.business.lucene.SearchIndexManager;
import com.bridalix.survey.util.Utilities;

class BuildSearchIndexThread extends Thread {
   final SetupActionAjax setupActionAjax;
   
   BuildSearchIndexThread(SetupActionAjax setupactionajax, String name) {
      super(name);
      setupActionAjax = setupactionajax;
   }

   @Override
   public void run() {
      try {
         SearchIndexManager.getInstance().indexAll(true);
      }
      catch (Exception e) {
         SetupActionAjax.log.error("SetupAction.buildSearchIndex(): " + 
            Utilities.getStackTraceAsString(e));
      }
   }
   
}
