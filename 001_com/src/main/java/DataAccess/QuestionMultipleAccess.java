package DataAccess;

import com.bridalix.survey.business.MultipleChoiceQuestion;
import errors.SurveyException;
import java.sql.Connection;

/**
 * Data access for question multiple access; QuestionMultipleStore is the JDBC implementation.
 */
public interface QuestionMultipleAccess {
	void load(MultipleChoiceQuestion mcq, Connection con) throws SurveyException;
	void save(MultipleChoiceQuestion mcq, Connection con) throws SurveyException;
	void delete(long questionMultipleId, long questionId, Connection con) throws SurveyException;
}
