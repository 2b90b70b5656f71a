package DataAccess;

import com.bridalix.survey.business.OptionQuestion;
import errors.SurveyException;
import java.sql.Connection;

/**
 * Data access (question multiple access); QuestionMultipleStore is the JDBC implementation.
 */
public interface QuestionMultipleAccess {
	void load(OptionQuestion mcq, Connection con) throws SurveyException;
	void save(OptionQuestion mcq, Connection con) throws SurveyException;
	void delete(long questionMultipleId, long questionId, Connection con) throws SurveyException;
}
