/*
 * Converts HTML text into report text and removes a fixed marker from list item names.
 * htmlToReportText maps marker brackets to square brackets and turns break, paragraph and
 * table-row tags into a temporary token. It then trims the text and swaps the token for the
 * platform line separator. stripTextMarkers applies stripTextMarker to each list item's name.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

public class ReportTextConverter {

    private static final String BLOCK_OPEN = "[ ";
    private static final String BLOCK_CLOSE = " ]";
    
    private static final String NEWLINE_TOKEN = "NEWLINE";
    
    
    /**
     * "<<#x#>>" becomes "[ x ]". Breaks stay as the NEWLINE token until after Utilities.trim runs,
     * and only then become real line separators. Row tags are kept but get a break before them,
     * and cell tags get two leading spaces. Any literal word NEWLINE already in the input also
     * becomes a line break.
     */
    public static String htmlToReportText(String htmlText) {
        
        String reportText = htmlText;
        
        reportText = Utilities.replace(reportText, "<<#", BLOCK_OPEN);
        reportText = Utilities.replace(reportText, "#>>", BLOCK_CLOSE);
        
        reportText = Util.displayLineBreaks(reportText);
        
        // USE <NEWLINE> token.
        reportText = Utilities.replace(reportText, "<br>", NEWLINE_TOKEN);
        reportText = Utilities.replace(reportText, "<br/>", NEWLINE_TOKEN);
        reportText = Utilities.replace(reportText, "<BR>", NEWLINE_TOKEN);
        reportText = Utilities.replace(reportText, "<BR/>", NEWLINE_TOKEN);
        reportText = Utilities.replace(reportText, "<p>", NEWLINE_TOKEN);
        reportText = Utilities.replace(reportText, "<P>", NEWLINE_TOKEN);
        reportText = Utilities.replace(reportText, "</p>", "");
        reportText = Utilities.replace(reportText, "</P>", "");
        
        reportText = Utilities.replace(reportText, "<tr", NEWLINE_TOKEN + "<tr");
        reportText = Utilities.replace(reportText, "<TR", NEWLINE_TOKEN + "<TR");
        reportText = Utilities.replace(reportText, "<td", "  <td");
        reportText = Utilities.replace(reportText, "<TD", "  <TD");
        reportText = Utilities.replace(reportText, "&nbsp;", " ");
        
        reportText = Utilities.trim(reportText);
        reportText = Utilities.replace(reportText, NEWLINE_TOKEN, System.getProperty("line.separator"));     
        
        
        return reportText;
    }

    
    /**
     * Removes every exact "<<#TXT10#>>" and then passes the rest through Utilities.trim. For
     * example "Other <<#TXT10#>>" becomes "Other " before trimming.
     */
    public static String stripTextMarker(String listItemName) {
        String result = listItemName;
        result = Utilities.replace(result, "<<#TXT10#>>", "");
        result = Utilities.trim(result);
        
        return result; 
    }


    /**
     * Rewrites each item's name in place in the given array. A null array or a null element throws
     * NullPointerException.
     */
    public static void stripTextMarkers(ListItem[] listItems) {

        for (int i = 0; i < listItems.length; i++) {
            ListItem listItem = listItems[i];
            String listItemName = listItem.getListItemName();
            
            listItemName = stripTextMarker(listItemName);
            
            listItem.setListItemName(listItemName);
        }
    }

}
