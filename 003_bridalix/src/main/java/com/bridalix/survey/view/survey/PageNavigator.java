package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;

import java.util.ArrayList;

/**
 * This utility class contains all page navigator methods.
 */
public class PageNavigator {

   /**
    * Returns the beginning page index # for the given page index.
    * 
    * @return the beginning page index for the given page or <code>-1</code> if not found.
    */
   protected static int findPreviousPageStart(SurveyProxy s, int page) {
      // Pages are numbered from 1, and page n corresponds to section n - 1. The backward walk from
      // the preceding section stops at the nearest section with a page break. With a break on
      // section 1, page 5 walks back from section 3 to section 1 and returns 3.
      if (page < 1)
         return -1;
      int c = page - 1; // first page is at index 0.

      if (c <= 0)
         return 1; //this is the first page
      ArrayList sections = s.getSurveySections();
      int i = -1;
      // A page past the last section gives -1.
      if (c >= 0 && c < sections.size()) {
         if (c == 0) { // first section, obviously
            i = 1;
         }
         else {
            int k = c - 1;
            SurveySection ss = (SurveySection) sections.get(k);
            while (!ss.getPageBreak()) {
               k--;
               if (k > -1)
                  ss = (SurveySection) sections.get(k);
               else
                  break;
            }
            k += 1;
            if (k < sections.size()) {
               i = k + 1;
            }
            else {
               i = -1;
            }
         }
      }
      return i;
   }

   /**
    * Returns the page start index for the page that starts from the given page argument.
    * 
    * @return the page number
    */
   protected static int findNextPageStart(SurveyProxy s, int page) {
      // Walks forward from section page - 1 to the first section with a page break and returns its
      // 1-based number. With a break on section 3, page 2 gives 4. The last page, or any page
      // beyond it, is returned unchanged.
      if (page < 1)
         return -1;
      int c = page - 1;
      ArrayList sections = s.getSurveySections();
      if (c >= sections.size() - 1)
         return page;
      if (c < sections.size()) {
         SurveySection ss = (SurveySection) sections.get(c);
         while (!ss.getPageBreak() && c < sections.size() - 1) {
            c++;
            if (c < sections.size())
               ss = (SurveySection) sections.get(c);
            else
               break;
         }
         if (ss != null)
            return c + 1;
         else
            return -1;
      }
      else {
         return -1;
      }
   }

   /**
    * A null cell and cell types 1 and 8 count as blank.
    */
   static boolean isBlankCell(QuestionMatrixCell qc) {
      if (qc == null)
         return true; // if cell is null, default is blank.
      else if (qc.getType() == 1 || qc.getType() == 8) // blank cell types
         return true;
      else
         return false;
   }
}
