/*
 * Declares question persistence that runs on a Connection supplied by the caller, so several calls
 * can share one connection. It lists a question's answers for a user, saves or deletes a group's
 * questions, and saves a validation rule for a user.
 */
package app.errors;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Validator;

import java.sql.Connection;
import java.util.ArrayList;

public abstract interface QuestionDao
{
	public abstract ArrayList listQuestionAnswers(Question question,
			long userId, int userVariableId, Connection connection)
			throws DataAccessException;

	public abstract void saveQuestions(ArrayList questions, long groupId,
			Connection connection) throws DataAccessException;

	public abstract void deleteQuestions(long groupId, Connection connection)
			throws DataAccessException;

	public abstract void saveQuestion(Validator validationRule,
			long userId, Connection connection) throws DataAccessException;
}
