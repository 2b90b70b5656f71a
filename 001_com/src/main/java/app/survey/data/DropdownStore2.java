/*
 * Loads, saves and deletes dropdown answers on a Connection the caller passes in. load and save
 * take the Question and the DropdownResponse to fill or write, and deleteResponse goes by question
 * id and respondent id.
 */
package app.survey.data;

import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.Question;
import errors.SurveyException;
import java.sql.Connection;

/**
 * Data access (dropdown answers); app.survey.store.DropdownResponseDao is the JDBC implementation.
 */
public interface DropdownStore2 {
	void loadResponses(Connection con, Question question, DropdownResponse answer) throws SurveyException;
	void saveResponses(Connection con, Question question, DropdownResponse answer) throws SurveyException;
	void deleteResponse(Connection con, long questionId, long respondentId) throws SurveyException;
}
