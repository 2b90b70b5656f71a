package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.TableRow;

import java.util.ArrayList;

/**
 * Navigates through paged survey. 
 */
public class PageNavigator {
  
  /**
   * Retrieves previous question page if it is allowed to navigate on that. 
   * If it is not allowed -1 is returned.
   * @param survey survey
   * @param page current page
   * @return previous page
   */
  protected static int previousPage(Survey survey, int page) {
    // Pages are one-based, so anything below 1 is invalid and returns -1.
    if (page < 1) {
      return -1;
    }
    
    int p = page - 1; // current page (starting on 0)
    
    // first page has no previous page
    if (p <= 0) {
      // Page 1 has no earlier page, so it returns itself.
      return 1;
    }
    
    int p2 = -1; // resulting page
    ArrayList rows = survey.getSessionWeight();
    // A page beyond the weight rows returns -1.
    if (p >= 0 && p < rows.size()) { // there should be a row in weight table
      TableRow row = null;
      if (p == 0)
        p2 = 1;
      else {
        // go back as long as rows don't have pagebreak flag, i.e. isPinned
        // or as long as first row is not reached
        int i = p - 1;
        row = (TableRow) rows.get(i);
        // This walks back from row p - 1 to the nearest pinned row. With row 2 pinned, page 5
        // returns page 4; with none pinned, it returns page 1.
        while (!row.isPinned() && --i > -1) {
          row = (TableRow) rows.get(i);
        }
        // the page starts at the row after the page break, or at the first row
        i++;
        
        if (i < rows.size())
          p2 = i + 1;
      }
    }
    
    return p2;
  }
  
  /**
   * Returns next page.
   * @param survey survey
   * @param page current page
   * @return next page
   */
  protected static int nextPage(Survey survey, int page) {
    if (page < 1) {
      return -1;
    }
    
    int p = page - 1;
    int p1 = -1;
    ArrayList rows = survey.getSessionWeight();
    
    // At or past the last row, the current page is returned.
    if (p >= rows.size() - 1) { // last page
      p1 = page; // just refresh current page
    }
    else if (p < rows.size()) { // content is created from rows
      TableRow row = (TableRow) rows.get(p);
      // do as long as we find a row containing page break flag
      while (!row.isPinned() && p < rows.size() - 1) {
        p++;
        if (p >= rows.size()) 
          break;
        row = (TableRow) rows.get(p);             
      }
      if (row != null)
        p1 = p + 1;
    }

    return p1;
  }

}
