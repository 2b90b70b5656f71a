/*
 * Answers a status request by writing a text page straight to the response instead of forwarding
 * to a view. The page is built from StringTable entries, the default settings name, whether a
 * database connection can be opened, whether the schema is at the latest version, a schema status
 * code, and an overall verdict. The verdict is good only when both the connection check and the
 * schema check pass. Any exception is caught and logged, and execute returns null in every case.
 */
package com.bridalix.survey.view.admin.setup;

import store.ConnectionProvider;

import app.schema.SchemaMigrator;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import strings.StringTable;

/**
 * Action that checks the availability of the webapp.
 *
 */

public class SystemInfoAction extends Action
{
   /**
    * The logger name is read from StringTable once, when the class is loaded.
    */
   private static final Logger log = Logger.getLogger (StringTable
         .getString (244419));

   private static final String STATUS_OK = "OPS-GS_OK";
   private static final String STATUS_ERROR = "OPS-GS_ERROR";

   public ActionForward execute (
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
   {
	   
      try {
         // Headers are set before the writer is used, because headers can no longer change once
         // the body is committed.
         Util.setResponseHeaderNoCache(response);
         PrintWriter writer = response.getWriter ();
         writer.print(StringTable.getString(449677));
         writer.print(StringTable.getString(449684));
         writer.print(StringTable.getString(449691));
         writer.print(StringTable.getString(449725));
         writer.print(StringTable.getString(449737));
         writer.print(StringTable.getString(449828));
         writer.print(StringTable.getString(449900));
         writer.print(StringTable.getString(449940));
         writer.print(StringTable.getString(449972));
         writer.print(StringTable.getString(384128));
         writer.print(StringTable.getString(449984));
         writer.print(StringTable.getString(449991));
         // The default settings name is inserted between two table entries.
         writer.print(StringTable.getString(450063) + SystemGlobals.getDefaultSettingsName() + StringTable.getString(450106));
         writer.print(StringTable.getString(450140));
         // The result is kept because it is needed again for the overall verdict below.
         boolean connectionOk= ConnectionProvider.canConnect ();
         if (connectionOk)
         {
           writer.print(StringTable.getString(450227));
         }
         else
         {
           writer.print(StringTable.getString(450317));
         }
       writer.print(StringTable.getString(450416));
       // Also kept for the overall verdict.
       boolean migrationOk= SchemaMigrator.isLatestVersion();
     
       if (migrationOk)
       {
         writer.print(StringTable.getString(450467));
       }
       else
       {
         writer.print(StringTable.getString(450498));
       }

       writer.print(StringTable.getString(381915));
     
       writer.print(StringTable.getString(450526));
       // status reported by the schema migrator
       switch (SchemaMigrator.getStatus ())
       {
         // Only status codes 0 to 4 print a line; any other value matches no case, and the page
         // continues without one.
         case 0:
         {
           writer.print(StringTable.getString(450584));
           break;
         }
         case 1:
         {
           writer.print(StringTable.getString(450629));
           break;
         }
         case 2:
         {
           writer.print(StringTable.getString(450670));
           break;
         }
         case 3:
         {
           writer.print(StringTable.getString(450707));
           break;
         }
         case 4:
         {
           writer.print(StringTable.getString(450769));
           break;
         }
       }
    
        // True only when both checks pass: for example, a working connection with an outdated
        // schema gives false.
        boolean checkOK = true;
        checkOK = checkOK && connectionOk;
        checkOK = checkOK && migrationOk;
     
        writer.print(StringTable.getString(450853));
        if (checkOK)
            writer.print(StringTable.getString(450903));
       else
         writer.print(StringTable.getString(450913));
        writer.print(StringTable.getString(381915));
        writer.print(StringTable.getString(450926));
        writer.print(StringTable.getString(450943));
     
        // Pushes the written text to the client before returning.
        response.flushBuffer ();
        if (log.isDebugEnabled ())
            log.debug (StringTable.getString(450958));
        
      } catch (Exception e) {
        // Any failure, including one while writing, is only logged as a stack trace; nothing more
        // is written to the client.
        log.error (Utilities.getStackTraceAsString (e));
      }
      // A null forward tells Struts that the response is already complete, so no view is rendered.
      return null;
   }
   

}
