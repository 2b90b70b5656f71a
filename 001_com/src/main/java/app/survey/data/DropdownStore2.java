package app.survey.data;

import com.bridalix.survey.business.DropdownAnswer;
import com.bridalix.survey.business.Question;
import errors.SurveyException;
import java.sql.Connection;

/**
 * Data access (dropdown store2); DropdownResponseDao is the JDBC implementation.
 */
public interface DropdownStore2 {
	void loadResponses(Connection con, Question question, DropdownAnswer answer) throws SurveyException;
	void saveResponses(Connection con, Question question, DropdownAnswer answer) throws SurveyException;
	void deleteResponse(Connection con, long questionId, long respondentId) throws SurveyException;
}
