package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.QuestionMatrixCell;

import java.util.ArrayList;

/**
 * This class is responsible for choosing the right page given the current page number.
 */
public class QuestionNavigator {

	/**
	 * This method detects the previous page to fill based on the page 
	 * number passed in.
	 */
	protected static int findPreviousPage(SurveyProxy survey, int page) {
		// Page numbers are 1-based, while the pages list is 0-based.
		if (page < 1) {
			return -1;
		}
		
		page = page -1;
		
		if (page <= 0 ) {
			return 1;
		}
		
		ArrayList pages = survey.getSurveySections();
		int pageNumber = -1; 
		
		if (page < 0 || page >= pages.size()) {
			return -1;
		}
		
		//make sure that we are not at the beginning
		if ((page) == 0) {
			return 1;
		}
		
		// Scans back from the page before the given one to the nearest page break, and returns the
		// number of the page after it. For example, for page 6 with a break only at index 2, the
		// scan checks indexes 4, 3 and 2 and returns 4. With no break, it returns 1.
		int virtualPage = page - 1;
		SurveySection pageBean = (SurveySection) pages.get(virtualPage);
		
		while (!pageBean.getPageBreak()) {
			if (--virtualPage < 0) {
				break;
			} else {
				pageBean = (SurveySection) pages.get(virtualPage);
			}
		}
		
		virtualPage++;
		
		if (virtualPage < pages.size()) {
		  pageNumber = virtualPage + 1;
		} else {
		  pageNumber = -1;
		}
		
		return pageNumber;
	}
	
	/**
	 * This method detects the next page to fill based on the page 
	 * number passed in.
	 */
	protected static int findNextPage(SurveyProxy survey, int page) {
		if (page < 1) {
			return -1;
		}
		
		page -= 1;
		ArrayList pages = survey.getSurveySections();
		int pageNumber = -1; 
		
		// The last page, or any number past it, is returned unchanged. An empty page list always
		// lands here.
		if (page >= pages.size() - 1) {
			//-- the last page in the survey
			return page + 1;
		}
		
		if (page < pages.size()) {
			int virtualPage = page;
			SurveySection pageBean = (SurveySection) pages.get(virtualPage);
			
			// Walks forward to the first page break and returns its page number, or the last page
			// if there is none. For example, for page 2 with a break at index 3, it returns 4.
			while (!pageBean.getPageBreak()) {
				if (virtualPage < pages.size() - 1) {
					virtualPage++;
				} else {
					virtualPage = pages.size() - 1;
					break;
				}
				if (virtualPage < pages.size()) {
					pageBean = (SurveySection) pages.get(virtualPage);
				} else {
					break;
				}
			}
			if (pageBean != null) {
				pageNumber = virtualPage + 1;
			} else {
				pageNumber = -1;
			}
			
		} else {
			pageNumber = -1;
		}
		
		return pageNumber;
	}
	
	/**
	 * Null cells and cells of type 1 or 8 count as skippable.
	 */
	static boolean isSkippableCell(QuestionMatrixCell bean) {
		if (bean == null) {
			return true;
		}
		
		if ((bean.getType() == QuestionMatrixCell.LABEL)
				|| (bean.getType() == QuestionMatrixCell.IMAGE)) {
			return true;
		}
		
		return false;
	}
	
}
