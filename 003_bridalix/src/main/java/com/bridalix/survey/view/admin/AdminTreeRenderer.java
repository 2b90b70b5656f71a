/*
 * Builds HTML script blocks that drive a client-side NlsTree widget for browsing folders, surveys,
 * reports and report files. The constructor turns a node id such as "f_12" into a node type and a
 * numeric item id. render() then picks one of two paths. For the root it builds the whole initial
 * tree: the root folder, its surveys and its top-level subfolders. For any other node it builds a
 * script that runs against the parent window's tree, clears that node's children and adds the real
 * ones. The show and selectable flags, set through the constructor or setters before render(),
 * decide which children appear and which get the "selectable" style. Names and ids are passed
 * through escapeJs before being placed in JavaScript strings.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.UploadTypes;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

public class AdminTreeRenderer
   {
   /**
    * Id prefixes for each node kind; parseNodeId compares only their first letter, and the h_, p_,
    * d_ and v_ prefixes are put in front of a whole report node id.
    */
   private static final String REPORT_PREFIX = "r_";
   private static final String SURVEY_PREFIX = "s_";
   private static final String FOLDER_PREFIX = "f_";
   private static final String HTML_PREFIX    = "h_";
   private static final String PDF_PREFIX     = "p_";
   private static final String RAW_DATA_PREFIX  = "d_";
   private static final String SPSS_PREFIX = "v_";

   /**
    * Node kinds that parseNodeId can detect; any id it cannot classify stays NODE_TYPE_ROOT and
    * gets the full tree.
    */
   private static final int NODE_TYPE_ROOT         = 0;
   private static final int NODE_TYPE_FOLDER       = 1;
   private static final int NODE_TYPE_SURVEY       = 2;
   private static final int NODE_TYPE_REPORT_FILE  = 3;

   User2 user;
   String locale;
   /**
    * nodeId is the raw id from the client, and itemId is its numeric part as parsed in the
    * constructor.
    */
   private String  nodeId;
   private long    itemId;
   /**
    * Surveys and reports are left out unless turned on through the setters; subfolders are emitted
    * whatever these flags say.
    */
   private boolean showSurveys     = false;
   private boolean showReports     = false;
   /**
    * When true, nodes of that kind get the "selectable" style in the emitted script.
    */
   private boolean selectableFolders = false;
   private boolean selectableSurveys = false;
   private boolean selectableReports = false;
   private int nodeType = NODE_TYPE_ROOT;
   
   
   /**
    * Leaves every show and selectable flag false, so only folders appear and none are selectable
    * until the setters are called.
    */
   public AdminTreeRenderer(User2 user, String locale, String nodeId)
      {
      this.user   = user;
      this.locale = locale;
      this.nodeId = nodeId;

      parseNodeId();
      }


   /**
    * withFolders and withSurveys set only the selectable flags; showSurveys stays false and must
    * be turned on separately for surveys to be listed.
    */
   public AdminTreeRenderer(User2 user, String locale, String nodeId, 
                            boolean withFolders, boolean withSurveys)
      {
      this.user   = user;
      this.locale = locale;
      this.selectableFolders = withFolders;
      this.selectableSurveys = withSurveys;
      this.nodeId = nodeId;

      parseNodeId();
      }

        
   // Node ids have the form <prefix letter>_<item id>
   private void parseNodeId()
      {
      // Resetting to root first makes any id with an unknown prefix fall back to the full-tree
      // rendering.
      nodeType = NODE_TYPE_ROOT;
      
      // A null id, or one without an underscore such as "abc", becomes the root with itemId 0.
      if (nodeId == null)
         {
         itemId = 0;
         return;
         }
         
      String[] parts = nodeId.split("_");
      if (parts == null)
         {
         itemId = 0;
         return;
         }
      
      if (parts.length <= 1)
         {
         itemId = 0;
         return;
         }
         
      // Example "s_42" splits into ["s","42"], matches the survey letter and yields itemId 42; a
      // file id such as "h_r_7" splits into ["h","r","7"], matches no letter and stays root.
      if (parts[0].equals(FOLDER_PREFIX.substring(0,1)))
         nodeType = NODE_TYPE_FOLDER;
         
      if (parts[0].equals(SURVEY_PREFIX.substring(0,1)))
         nodeType = NODE_TYPE_SURVEY;
         
      if (parts[0].equals(REPORT_PREFIX.substring(0,1)))
         nodeType = NODE_TYPE_REPORT_FILE;
         
      // A non-numeric second part, as in "f_x", keeps the folder type but sets itemId to 0.
      try
         {
         itemId = Long.parseLong(parts[1]);
         }
         
      catch (NumberFormatException ex)
         {
         itemId = 0;
         }
      }
   
   
   /**
    * Root ids produce the initial tree; folder, survey and report-file ids produce only the
    * children of that node.
    */
   public String render()
      {
      String res = "";
      
      if (nodeType == NODE_TYPE_ROOT)
         res = renderFolderTree();
         
      else
         res = renderReportTree();
         
      return res;
      }
   
      
   /**
    * Declares the global tree variable in the current page; the expansion scripts from
    * renderReportTree later reach it through the parent window.
    */
   private String renderFolderTree()
      {
      StringBuffer buf = new StringBuffer();
      
      // Init tree
      buf.append("<script>");
      buf.append(UploadTypes.NEWLINE);
      buf.append("var tree = new NlsTree(\"selectTree\");");
      buf.append(UploadTypes.NEWLINE);
    
      // Do not sort tree nodes
      buf.append("tree.opt.sort = \"no\";");
      buf.append(UploadTypes.NEWLINE);
      
      // Set treeOnClick handler
      buf.append("tree.treeOnClick = ev_click;");
      buf.append(UploadTypes.NEWLINE);
      
      long    topId;
      String  topObj;
      
      // Item id -1 loads the root folder, and "0" is the client-side id of the root node and the
      // parent of every top-level child.
      topId  = -1L;
      topObj = "0";
      
      // Add root folder
      SurveyFolder rootFolder = SurveyManager2.getSurveyFolder(user, topId);

      buf.append("tree.add(\"" + topObj +"\", 0, \"" + 
                 escapeJs(rootFolder.getFolderName()) + "\", \"\", \"" +
                 "images/medium/box_content/folder_16_16.gif" + "\", true);");
      buf.append(UploadTypes.NEWLINE);

      // Add surveys for root folder
      boolean allAllowed = SurveyManager2.hasFolderAccess(user, -1, 0);
      if (showSurveys)
         {
         ArrayList surveys = rootFolder.getSurveys();
         
         for (int i = 0; i < surveys.size(); ++i)
            {
            boolean isAllowed = allAllowed;
            
            ListItem item = (ListItem)surveys.get(i);
            if (!isAllowed)
               {
               // Looks up the user's permission entry for this survey; holding either permission 0
               // or permission 1 is enough to list it.
               ResourcePermissions permission = user.findResource(3, item.getListItemId());
               
               if (permission != null && 
                  (permission.hasPermission(0) ||
                   permission.hasPermission(1)))
                  {
                  isAllowed = true;
                  }
               }
           
            // An item the user has no permission for is still listed when the global
            // hide-if-no-access setting is off.
            if (isAllowed || !SystemGlobals.getHideSurveysIfNoAccess())
               {
               String itemIdStr = item.getListItemId() + "";
               
               buf.append("tree.add(\"" + SURVEY_PREFIX + itemIdStr + "\", " + topObj + ", \"" +
                          escapeJs(item.getListItemName()) +
                          "\", \"\", \"" + "images/medium/box_content/survey_16_16.gif" +
                          "\", false, false, new ExtraNodeInfo());");
               buf.append(UploadTypes.NEWLINE);
               if( selectableSurveys )
                  buf.append("tree.setNodeStyle(\"" + SURVEY_PREFIX + itemIdStr + "\", \"selectable\", false);");
                  
               buf.append(UploadTypes.NEWLINE);
               // An empty-id "..." child makes the node expandable; it is removed by removeChilds
               // in renderReportTree when the node is expanded.
               buf.append("tree.add(\"\", \"" + SURVEY_PREFIX + itemIdStr 
                               + "\", \"...\", \"\", \"\", false);");
               buf.append(UploadTypes.NEWLINE);
               }
            }
         }
   
      // Add top level folders
      ArrayList folders = rootFolder.getSubFolders();
      for (int i = 0; i < folders.size(); ++i)
         {
         boolean isAllowed = allAllowed;
         
         ListItem item = (ListItem)folders.get(i);
         if (!isAllowed)
            {
            ResourcePermissions permission = user.findResource(2, item.getListItemId());
            
            if (permission != null &&
               (permission.hasPermission(0) || 
               permission.hasPermission(1)))
               {
               isAllowed = true;
               }
            }
     
         if (isAllowed || !SystemGlobals.getHideSurveysIfNoAccess())
            {
            String itemIdStr = item.getListItemId() + "";
            
            buf.append("tree.add(\"" + FOLDER_PREFIX + itemIdStr + "\", " + topObj + ", \"" +
                    escapeJs(item.getListItemName()) + "\", \"\", \"" +
                    "images/medium/box_content/folder_16_16.gif" + "\", false, false, new ExtraNodeInfo());");
            
            buf.append(UploadTypes.NEWLINE);
            if( selectableFolders )
               buf.append("tree.setNodeStyle(\"" + FOLDER_PREFIX + itemIdStr + "\", \"selectable\", false);");

            buf.append(UploadTypes.NEWLINE);
            buf.append("tree.add(\"\", \"" + FOLDER_PREFIX + itemIdStr 
               + "\", \"...\", \"\", \"\", false);");
            buf.append(UploadTypes.NEWLINE);
            }
         }
         
      // Sets the expand handler before render so expanding any node goes through the client-side
      // treeExpand function.
      buf.append("tree.treeOnExpand=treeExpand;");
      buf.append(UploadTypes.NEWLINE);         
      buf.append("tree.render();");
      buf.append(UploadTypes.NEWLINE);
      buf.append("</script>");
      buf.append(UploadTypes.NEWLINE);
      
      return buf.toString();
      }
      
   
   /**
    * Produces the script that fills in one expanded node, for the node type parsed from nodeId.
    */
   private String renderReportTree()
      {
      StringBuffer buf = new StringBuffer();
      
      // The with (parent) wrapper makes tree refer to the parent window's tree, and nId holds the
      // escaped id of the node being filled.
      buf.append("<script>"+ UploadTypes.NEWLINE +"with (parent) {"+ UploadTypes.NEWLINE +"var nId=\"" + escapeJs(nodeId) + 
                  "\";"+ UploadTypes.NEWLINE );
      // Clears the existing children first, including the "..." placeholder, so re-expanding a
      // node never shows duplicates.
      buf.append("tree.removeChilds(nId, false);"+ UploadTypes.NEWLINE);
      
      boolean allAllowed = SurveyManager2.hasFolderAccess(user, -1, 0);
      
      if (nodeType == NODE_TYPE_FOLDER)
         {
         // itemId comes from the folder id, so "f_12" loads folder 12 and "f_x" loads folder 0.
         SurveyFolder folder = SurveyManager2.getSurveyFolder(user, itemId);
         
         // Add surveys for folder
         ArrayList surveys = folder.getSurveys();
         
         if (showSurveys)
         for (int i = 0; i < surveys.size(); ++i)
            {
            boolean isAllowed = allAllowed;
            
            ListItem item = (ListItem)surveys.get(i);
            if (!isAllowed)
               {
               // Unlike the initial tree, no hide setting is consulted here, so surveys without
               // access are always left out.
               isAllowed = 
                  SurveyManager2.hasSurveyAccess(user, item.getListItemId(), 1);
               }
            
            if (isAllowed)
               {
               buf.append("tree.add(\"" + SURVEY_PREFIX + item.getListItemId() + "\", \"" + escapeJs(nodeId) + 
                          "\", \"" +  escapeJs(item.getListItemName()) +
                          "\", \"\", \"" + "images/medium/box_content/survey_16_16.gif" +
                          "\", false, false, new ExtraNodeInfo());");
               buf.append(UploadTypes.NEWLINE);
               
               if( selectableSurveys )
                  buf.append("tree.setNodeStyle(\"" + SURVEY_PREFIX + item.getListItemId() 
                             + "\", \"selectable\", false);");

               buf.append("tree.add(\"\", \"" + SURVEY_PREFIX + item.getListItemId() + "\", \"...\", \"\", \"\", false);");
               buf.append(UploadTypes.NEWLINE);
               }
            }
   
            {
            // Add subfolders
            ArrayList folders = folder.getSubFolders();
            
            // Subfolders are listed for folder nodes even when showSurveys is false.
            for (int i = 0; i < folders.size(); ++i)
               {
               boolean isAllowed = allAllowed;
               
               ListItem item = (ListItem)folders.get(i);
               if (!isAllowed)
                  isAllowed = SurveyManager2.hasFolderAccess(user, item.getListItemId(), 1);
              
               if (isAllowed)
                  {
                  buf.append("tree.add(\"" + FOLDER_PREFIX + item.getListItemId() + "\", \"" + escapeJs(nodeId) + 
                             "\", \"" +  escapeJs(item.getListItemName()) +
                             "\", \"\", \"" + "images/medium/box_content/folder_16_16.gif" +
                             "\", false, false, new ExtraNodeInfo());");
                  buf.append(UploadTypes.NEWLINE);
                  
                  if( selectableFolders )
                     buf.append("tree.setNodeStyle(\"" + FOLDER_PREFIX + item.getListItemId() + "\", \"selectable\", false);");

                  buf.append("tree.add(\"\", \"" + FOLDER_PREFIX + item.getListItemId() + "\", \"...\", \"\", \"\", false);");
                  buf.append(UploadTypes.NEWLINE);
                  }
               }
            }
         }
         
      // A survey node gets report children only when showReports is on; otherwise only the
      // placeholder is cleared and nothing is added.
      if (nodeType == NODE_TYPE_SURVEY)
         {
         if (showReports)
            {
            SurveyProxy survey = SurveyManager2.getSurvey(user, itemId);
            
            // Add reports for survey
            ArrayList reports = ReportManager.getReportList(user, survey);
            
            for (int i = 0; i < reports.size(); ++i)
               {
               ListItem item = (ListItem)reports.get(i);
               
               // Each report gets its own "..." placeholder, so expanding it runs this method
               // again with an r_ id.
               buf.append("tree.add(\"" + REPORT_PREFIX + item.getListItemId() + "\", \"" + escapeJs(nodeId) + 
                          "\", \"" +  escapeJs(item.getListItemName()) +
                          "\", \"\", \"" + "images/medium/box_content/reports_16_16.gif" +
                          "\", false, false, new ExtraNodeInfo());");
               buf.append(UploadTypes.NEWLINE);

               if( selectableReports )
                  buf.append("tree.setNodeStyle(\"" + REPORT_PREFIX + item.getListItemId() + "\", \"selectable\", false);");

               buf.append("tree.add(\"\", \"" + REPORT_PREFIX + item.getListItemId() + "\", \"...\", \"\", \"\", false);");
               buf.append(UploadTypes.NEWLINE);
               }
            }
         }
         
      // A report node always gets the same four file-format leaves, with no placeholders; their
      // ids prepend a format letter, so "r_7" yields "h_r_7", "p_r_7" and so on.
      if (nodeType == NODE_TYPE_REPORT_FILE)
         {
         String htmlMessage = Utilities.getMessage("report.htmlFile", locale);
         String pdfMessage  = Utilities.getMessage("report.pdfFile", locale);
         String rawDataMessage  = Utilities.getMessage("report.rawDataFile", locale);
         String spssMessage = Utilities.getMessage("report.spssFile", locale);

         buf.append("tree.add(\"" + HTML_PREFIX + escapeJs(nodeId) + "\", \"" + escapeJs(nodeId) + "\", \"" + htmlMessage + 
                    "\", \"\", \"" + "images/medium/box_content/html_16_16.gif" + "\", false);");
     
         buf.append("tree.add(\"" + PDF_PREFIX + escapeJs(nodeId) + "\", \"" + escapeJs(nodeId) + "\", \"" + pdfMessage + 
                    "\", \"\", \"" + "images/medium/box_content/pdf_16_16.gif" + "\", false);");
   
         buf.append("tree.add(\"" + RAW_DATA_PREFIX + escapeJs(nodeId) + "\", \"" + escapeJs(nodeId) + "\", \"" + rawDataMessage + 
                    "\", \"\", \"" + "images/medium/box_content/raw_data_16_16.gif" + "\", false);");
                    
         buf.append("tree.add(\"" + SPSS_PREFIX + escapeJs(nodeId) + "\", \"" + escapeJs(nodeId) + "\", \"" + spssMessage + 
                    "\", \"\", \"" + "images/medium/box_content/spss_16_16.gif" + "\", false);");
   
         // The four file leaves always get the selectable style, whatever selectableReports says.
         buf.append("tree.setNodeStyle(\"" + HTML_PREFIX + escapeJs(nodeId) + "\", \"selectable\", false);");
         buf.append("tree.setNodeStyle(\"" + PDF_PREFIX + escapeJs(nodeId) + "\", \"selectable\", false);");
         buf.append("tree.setNodeStyle(\"" + RAW_DATA_PREFIX + escapeJs(nodeId) + "\", \"selectable\", false);");
         buf.append("tree.setNodeStyle(\"" + SPSS_PREFIX + escapeJs(nodeId) + "\", \"selectable\", false);");
         }
	 
      buf.append("}" + UploadTypes.NEWLINE + "</script>" + UploadTypes.NEWLINE);
      
      return buf.toString();
      }
   
   
   // Escapes a value for use inside a double-quoted JavaScript string in a script block
   private static String escapeJs(String s)
      {
      // A null input is returned as null, which string concatenation then writes as the text null.
      if (s == null)
         return null;

      StringBuffer out = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); ++i)
         {
         char c = s.charAt(i);
         switch (c)
            {
            case '\\': out.append("\\\\"); break;
            case '"':  out.append("\\\""); break;
            case '\'': out.append("\\'");  break;
            // Writing '<' as \x3C stops a name containing "</script>" from closing the surrounding
            // script block; example He said "hi" becomes He said \"hi\".
            case '<':  out.append("\\x3C"); break;
            case '\n': out.append("\\n");  break;
            case '\r': out.append("\\r");  break;
            default:   out.append(c);
            }
         }
      return out.toString();
      }
   
   
   public boolean getSelectableFolders() { return selectableFolders; }
   public boolean getSelectableSurveys() { return selectableSurveys; }
   
   public void setSelectableFolders(boolean selectableFolders) 
      { this.selectableFolders = selectableFolders; }
   
   public void setSelectableSurveys(boolean selectableSurveys) 
      { this.selectableSurveys = selectableSurveys; }
   
   public boolean getSelectableReports() { return selectableReports; }
   
   public void setSelectableReports(boolean selectableReports) 
      { this.selectableReports = selectableReports; }
   
   public boolean getShowReports() { return showReports; }
   public boolean getShowSurveys() { return showSurveys; }
   
   public void setShowReports(boolean showReports) 
      { this.showReports = showReports; }
   
   public void setShowSurveys(boolean showSurveys) 
      { this.showSurveys = showSurveys; }
   
   /**
    * nodeType and itemId are derived only in the constructor; setNodeId and setItemId change the
    * stored values without re-parsing.
    */
   public String getNodeId() { return nodeId; }
   public void  setNodeId(String nodeId) { this.nodeId = nodeId; }
    
   public long getItemId() { return itemId; }
   public void setItemId(long itemId) { this.itemId = itemId; }
   }
