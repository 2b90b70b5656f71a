/*
 * Keeps the elements of a report, with every call naming the report by id. loadElements returns an
 * untyped ArrayList, and insertElement and removeElement also take the element's sort order.
 * deleteElement removes one element by its own id, while deleteElementsOfReport clears the whole
 * report.
 */
package DataStore;

import com.bridalix.survey.business.report.ReportElement;
import errors.SurveyException;
import java.util.ArrayList;

/**
 * Data access (report element store api); ReportElementStore is the JDBC implementation.
 */
public interface ReportElementStoreApi {
	ArrayList loadElements(long reportId) throws SurveyException;
	void insertElement(ReportElement element, int sortOrder, long reportId) throws SurveyException;
	void removeElement(ReportElement element, int sortOrder, long reportId) throws SurveyException;
	void deleteElementsOfReport(long reportId) throws SurveyException;
	void updateElement(ReportElement element, long reportId) throws SurveyException;
	void deleteElement(long reportElementId, long reportId) throws SurveyException;
}
