/*
 * Reads and writes survey questions over JDBC, opening pooled connections of its own. Its private
 * helpers take the caller's connection, so a question's row and the attribute, comment, tag field,
 * free text, condition, answer and result rows tied to it are handled on one connection.
 * loadQuestion builds a typed question from the question row and then fills in free text,
 * attributes, tag fields and answers; findQuestion reaches it by number and listQuestions by
 * survey. saveQuestion and deleteQuestion remove the rows tied to a question and remove the
 * question row last, while copyQuestion rewrites those rows for an unchanged id. moveQuestion,
 * updateQuestion, clearQuestion and updateQuestionNumber adjust per-survey question numbers, and
 * listQuestions repairs numbers that are out of sequence.
 */
package app.survey.store;

import app.strings.StringTable;
import app.survey.store.Store.ResultDao;
import app.survey.store.Store.SurveyException;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.EssayQuestion;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.NamedItem;
import com.bridalix.survey.business.Notice;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.business.TextQuestion;
import com.bridalix.survey.business.ValidationResult;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 *  Handles the storage of {@link com.bridalix.survey.business.Question questions}.
 */
public class QuestionDao implements Store.QuestionDao {

	/**
	 * The logger name comes from the string table. Every close failure below is logged here as a
	 * warning rather than thrown, so a failed close never replaces the exception or result of the
	 * method.
	 */
	private static final Logger log = Logger.getLogger(StringTable.get(3181));
	
	/**
	 * Six placeholders in column order; the number and the survey id place the question within its
	 * survey.
	 */
	private static final String INSERT_QUESTION =
		"INSERT INTO OPS_Question " +
		"(QuestionId, QuestionNo, QuestionText, QuestionLayout, SurveyId, RelationKey) VALUES "+
		"(?, ?, ?, ?, ?, ?) ";
	private static final String SELECT_QUESTION =
		"SELECT " +
		"QuestionType, DisplayNo, QuestionText, TextBefore, TextAfter, QuestionLayout, SurveyId, QuestionNo, RelationKey " +
		"FROM " +
		"OPS_Question " +
		"WHERE" +
		"\tQuestionId = ?";
	private static final String DELETE_QUESTION =
		"DELETE FROM OPS_Question WHERE QuestionId = ?";
	/**
	 * QuestionNo and SurveyId are not among the columns set, so this update leaves a question's
	 * position and survey as they were.
	 */
	private static final String UPDATE_QUESTION =
		"UPDATE OPS_Question SET" +
		"\tDisplayNo = ? ," +
		" QuestionText = ? ," +
		" QuestionType = ? ," +
		" TextBefore = ? ," +
		" TextAfter = ? ," +
		" QuestionLayout = ? ," +
		" RelationKey = ?" +
		" WHERE" +
		"\tQuestionId = ? ";
		
	private static final String INSERT_FREE_TEXT =
		"INSERT INTO OPS_QuestionFreeText " +
		"(QuestionFreeTextId, QuestionId, Row_Count, Column_Count, Label, MaxLength) VALUES " +
		"(?, ?, ?, ?, ?, ?) ";
	private static final String SELECT_FREE_TEXT =
		"SELECT " +
		"Row_Count, Column_Count, Label, MaxLength FROM OPS_QuestionFreeText WHERE" +
		"\tQuestionId = ? ";
	private static final String DELETE_FREE_TEXT =
		"DELETE FROM OPS_QuestionFreeText WHERE QuestionId = ? ";
	
	/**
	 * -1 lies outside the numbering that listQuestions restores, which counts from 1, so a parked
	 * question cannot clash with a numbered one.
	 */
	private static final String PARK_QUESTION_NO =
		"UPDATE OPS_Question SET QuestionNo = -1 WHERE QuestionNo = ? AND SurveyId = ? ";
	/**
	 * Closes the gap left by a question moved to a later position: with bounds 2 and 5, rows
	 * numbered 3, 4 and 5 become 2, 3 and 4.
	 */
	private static final String SHIFT_DOWN_IN_RANGE =
		"UPDATE OPS_Question SET QuestionNo = QuestionNo - 1 WHERE" +
		"\t\tQuestionNo > ? AND" +
		"   QuestionNo <= ? AND" +
		"  SurveyId = ? ";
	/**
	 * Opens a slot for a question moved to an earlier position: with bounds 2 and 5, rows numbered
	 * 2, 3 and 4 become 3, 4 and 5.
	 */
	private static final String SHIFT_UP_IN_RANGE =
		"UPDATE " +
		"\tOPS_Question SET QuestionNo = QuestionNo + 1 WHERE QuestionNo >= ? AND" +
		"  QuestionNo < ? AND" +
		" SurveyId = ? ";
	/**
	 * Gives the parked row its target number; if several rows of the survey are parked, all of
	 * them get that number.
	 */
	private static final String RESTORE_PARKED_NO =
		"UPDATE OPS_Question SET QuestionNo = ? WHERE QuestionNo = -1 AND SurveyId = ? ";
	/**
	 * With bound 3, rows numbered 4 and up each drop by one, closing the gap a removed question
	 * leaves.
	 */
	private static final String SHIFT_DOWN_AFTER =
		"UPDATE OPS_Question SET QuestionNo = QuestionNo - 1 WHERE QuestionNo > ? AND SurveyId = ? ";
	/**
	 * Pushes the given number and every later number up by one, opening that slot for a new
	 * question.
	 */
	private static final String SHIFT_UP_FROM =
		"UPDATE OPS_Question SET QuestionNo = QuestionNo + 1 WHERE" +
		"\t\tQuestionNo >= ? AND" +
		"  \t\t\tSurveyId = ? ";
	private static final String SELECT_ID_BY_NO =
		"SELECT QuestionId FROM OPS_Question WHERE" +
		"\t\tQuestionNo = ? AND SurveyId = ? ";
	/**
	 * Ordered by QuestionNo, so ids come back in position order, with any gaps or duplicate
	 * numbers included.
	 */
	private static final String SELECT_IDS_BY_SURVEY =
		"SELECT QuestionId, QuestionNo FROM OPS_Question WHERE" +
		"\t\tSurveyId = ? ORDER BY" +
		"\tQuestionNo ";
		
	private static final String INSERT_ATTRIBUTE =
		"INSERT INTO OPS_QuestionAttribute " +
		"(QuestionAttributeId, AttributeName, StringValue, LongValue, BigTextValue, FloatValue, QuestionId) VALUES" +
		"\t(?, ?, ?, ?, ?, ?, ?) ";
	private static final String INSERT_COMMENT = 
		"INSERT INTO OPS_QuestionComment " +
		"(QuestionCommentId, QuestionId, CommentText, CommentBy, EntryDate) VALUES" +
		"\t(?, ?, ?, ?, ?) ";
	private static final String SELECT_ATTRIBUTES =
		"SELECT " +
		"QuestionAttributeId, AttributeName, StringValue, LongValue, BigTextValue, FloatValue, QuestionId " +
		"FROM " +
		"OPS_QuestionAttribute " +
		"WHERE " +
		"QuestionId = ? ";
	private static final String SELECT_COMMENTS =
		"SELECT " +
		"QuestionCommentId, QuestionId, CommentText, CommentBy, EntryDate " +
		"FROM " +
		"OPS_QuestionComment " +
		"WHERE " +
		"QuestionId = ? ";
	/**
	 * Joins comments to questions, so the count covers every question of one survey rather than a
	 * single question.
	 */
	private static final String COUNT_COMMENTS =
		"SELECT COUNT(*) " +
		"FROM OPS_QuestionComment, OPS_Question " +
		"WHERE  OPS_QuestionComment.questionId = OPS_Question.questionId " +
		"AND    OPS_Question.surveyId = ?";
	/**
	 * Removes one named attribute of one question and leaves its other attributes in place.
	 */
	private static final String DELETE_ATTRIBUTE_BY_NAME =
   "DELETE FROM OPS_QuestionAttribute WHERE AttributeName = ? AND QuestionId = ? ";
	private static final String DELETE_ATTRIBUTES =
		"DELETE FROM OPS_QuestionAttribute WHERE QuestionId = ? ";
	private static final String DELETE_COMMENTS =
		"DELETE FROM OPS_QuestionComment WHERE QuestionId = ? ";
		
	private static final String INSERT_TAG_FIELD =
		"INSERT INTO OPS_QuestionTagField (" +
		"\tQuestionTagFieldId," +
		"\tTagFieldType, TagId, \tFieldSize, DropdownId, QuestionId) VALUES (?, ?, ?, ?, ?, ?)";

	private static final String SELECT_TAG_FIELDS =
		"SELECT QuestionTagFieldId, TagFieldType, TagId, FieldSize, DropdownId FROM OPS_QuestionTagField WHERE" +
		"\tQuestionId = ? ORDER BY QuestionTagFieldId";
	private static final String DELETE_TAG_FIELDS =
		"DELETE FROM OPS_QuestionTagField WHERE QuestionId = ?";
	private static final String UPDATE_QUESTION_NO =
		"UPDATE OPS_Question SET QuestionNo = ? WHERE QuestionId = ?  ";

	private static final String SELECT_CONDITION_IDS =
		"SELECT QuestionConditionId FROM OPS_QuestionCondition WHERE QuestionId = ?";
		
	/**
	 * Saves the given question with a newly allocated id.
	 */
	public void insertQuestion(Question question, int questionNo, long surveyId) throws SurveyException {
		// Statement and connection are declared outside the try so that the finally block can
		// close whichever of them was opened.
		PreparedStatement stmt = null;
		Connection conn = null;

		try {
			conn = ConnectionPoolManager.openConnection();
			
			// The id is stored on the caller's question before the insert runs, so the object
			// keeps the new id even when the insert then fails.
			question.setQuestionId(SequenceIdAllocator.nextId(conn, 7));

			// Insert live question
			stmt = conn.prepareStatement(StringTable.get(149052));
			stmt.setLong(1, question.getQuestionId());
			stmt.setInt(2, questionNo);

			// A null text is stored as the empty string; copyQuestion does the same, and
			// loadQuestion turns a null it reads back into the empty string.
			String questionText = question.getQuestionText();
			if(questionText==null) {
				questionText="";
			}
			stmt.setString(3, questionText);

			stmt.setString(4, question.getQuestionLayout());
			stmt.setLong(5, surveyId);
			stmt.setString(6, question.getRelationKey());
			
			int rowsAffected = stmt.executeUpdate();
			// Exactly one inserted row is required; any other count throws SurveyException with
			// the question number and survey id in its message.
			if (rowsAffected != 1) {
				throw new SurveyException(2, StringTable.get(149182) + questionNo + StringTable.get(85691) + surveyId);
			}
			
		} catch (SQLException ex) {
			// The statement goes into the exception with the message; it is still null when the
			// failure came from opening the connection, allocating the id or preparing.
			throw new SurveyException(StringTable.get(149230) + ex.toString(), stmt);
		} finally {
			// The statement is closed before the connection. A failure closing either is only
			// logged, so it cannot hide an exception already on its way out.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(149252) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(149304) + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Handles the loading of the question body and attributes. This is used by
	 * findQuestion and listQuestions. Opens its own connection if none is given.
	 */
	private Question loadQuestion(Survey2 survey, long questionId, Connection conn) throws SurveyException {
		// Works on the given connection when one is passed and leaves it open. Only a connection
		// opened here is closed in the finally block, which ownConnection tracks; listQuestions
		// and findQuestion both pass their own connection.
		PreparedStatement stmt = null;
		ResultSet rs1 = null;
		Question question = null;
		ResultDao resultDao = null;
		boolean ownConnection = false;
		try {
			if (conn == null) {
				ownConnection = true;
				conn = ConnectionPoolManager.openConnection();
			}
			stmt = conn.prepareStatement(StringTable.get(148632));
			stmt.setLong(1, questionId);
			rs1 = stmt.executeQuery();
			// No row for the id throws SurveyException with code 3, the same code findQuestion
			// uses for a number that is missing.
			if (!rs1.next()) {
				throw new SurveyException(3, StringTable.get(148790) + questionId + StringTable.get(113156));
			}
			// All nine columns are copied into locals so that the first result set can be closed
			// before the typed question is built.
			int type = rs1.getInt(1);
			String displayNo = rs1.getString(2);
			String text = rs1.getString(3);
			String textBefore = rs1.getString(4);
			String textAfter = rs1.getString(5);
			String questionLayout = rs1.getString(6);
			long realSurveyId = rs1.getLong(7);
			int qno = rs1.getInt(8);
			String relationKey = rs1.getString(9);

			// The first statement and result set are closed and nulled here. The variables are
			// then reused for the free text query, and the finally block does not close these two
			// a second time.
			stmt.close();
			rs1.close();
			rs1 = null;
			stmt = null;
			// Types 1 to 5 build a typed question that is also a ResultDao, and insertResult is
			// called on it with the survey and this connection before the shared fields are set.
			// Any other stored type, 0 included, gives a plain Question.
			switch (type) {
				case 1 :
					resultDao = new EssayQuestion(questionId);
					resultDao.insertResult(survey, conn);
					break;
				case 2 :
					resultDao = new TextQuestion(questionId);
					resultDao.insertResult(survey, conn);
					break;
				case 3 :
					resultDao = new OptionQuestion(questionId);
					resultDao.insertResult(survey, conn);
					break;
				case 4 :
					resultDao = new MatrixQuestion(questionId);
					resultDao.insertResult(survey, conn);
					break;
				case 5: 
					resultDao = new DropdownQuestion(questionId);
					resultDao.insertResult(survey, conn);
					break;
				default :
					question = new Question(questionId);
			}

			// Only the typed branches set resultDao, so the cast applies to them alone; the
			// default branch has already assigned question.
			if (resultDao != null) {
				question = (Question) resultDao;
			}

			question.setDisplayNo(displayNo);
			if( text==null ) {
				question.setQuestionText("");
			} else {
				question.setQuestionText(text);
			}
			// The stored type number is kept as read, so a question of an unknown type keeps that
			// number even though it is built as a plain Question.
			question.setQuestionType(type);
			question.setTextBefore(textBefore);
			question.setTextAfter(textAfter);
			question.setQuestionLayout(questionLayout);
			question.setRelationKey(relationKey);

			// A returned row marks the question as having free text and supplies its row count,
			// column count, label and maximum length; no row sets the flag to false.
			stmt = conn.prepareStatement(StringTable.get(148827));
			stmt.setLong(1, question.getQuestionId());
			rs1 = stmt.executeQuery();
			if (rs1.next()) {
				question.setFreeText(true);
				question.setRowCount(rs1.getInt(1));
				question.setColumnCount(rs1.getInt(2));
				question.setFreeTextLabel(rs1.getString(3));
				question.setMaxLength(rs1.getInt(4));
			} else {
				question.setFreeText(false);
			}

			// Attributes are applied after the row fields, so an attribute that applyAttributes
			// maps to setTextBefore overrides the text before read from the question row.
			applyAttributes(question, conn);

			ArrayList tagFields = findTagFields(questionId, conn);
			// For a root survey, the tag fields become the question's own and the question is
			// validated: a non-empty ValidationResult adds a notice to the survey with the stored
			// number. For any other survey, the same fields are set as inherited and no validation
			// notice is added.
			if (survey.isRoot()) {
				question.setTagFields(tagFields);
				ValidationResult vr = question.getValidationResult();
				if (vr != null && !vr.isEmpty()) {
					survey.addNotice(new Notice(1, "" + qno, StringTable.get(148924), false));
				}
			} else {
				question.setInheritedTagFields(tagFields);
			}

			// Determine where to look for answers to the question
			long surveyIdToFindAnswers = survey.isRoot() ? realSurveyId : survey.getRootSurveyId();
			question.setAnswers(new ValidatorDao().findAnswers(question, surveyIdToFindAnswers, qno, conn));

		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(148477) + ex.toString(), stmt);
		} finally {

			// Resources are closed in reverse order of opening, and the connection is closed only
			// when this method opened it.
			if (rs1 != null) {
				try {
					rs1.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(148497) + ex.getMessage());
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(148539) + ex.getMessage());
				}
			}

			if (ownConnection && conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(148589) + ex.getMessage());
				}
			}
		}
		return question;
	}

	public Question findQuestion(Survey2 survey, int questionNo) throws SurveyException {
		Question question = null;
		long questionId = -1;
		PreparedStatement stmt = null;
		ResultSet rs1 = null;
		Connection conn = null;
		long surveyId = survey.getSurveyId();

		// One connection serves both the id lookup and loadQuestion, which receives it and
		// therefore opens none of its own; this method closes it.
		try {
			conn = ConnectionPoolManager.openConnection();

			// The id is looked up by number within the survey; no matching row throws
			// SurveyException with code 3.
			stmt = conn.prepareStatement(StringTable.get(148299));
			stmt.setInt(1, questionNo);
			stmt.setLong(2, surveyId);
			rs1 = stmt.executeQuery();
			if (!rs1.next()) { 
				throw new SurveyException(3, StringTable.get(148375) + questionNo + StringTable.get(112696) + surveyId + StringTable.get(112709));
			}

			questionId = rs1.getLong(1);
			// A second row means two questions share the number. Only a warning is logged and the
			// first id returned is used.
			if (rs1.next()) {
				// This should never happen
				log.warn(StringTable.get(148411) + questionNo + StringTable.get(148466) + surveyId + StringTable.get(112786));
			}
			// Load the question
			question = loadQuestion(survey, questionId, conn);

		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(148477) + ex.toString(), stmt);
		} finally {

			if (rs1 != null) {
				try {
					rs1.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(148497) + ex.getMessage());
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(148539) + ex.getMessage());
				}
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(148589) + ex.getMessage());
				}
			}
		}
		return question;
	}

	public void saveQuestion(Question question) throws SurveyException {
		PreparedStatement stmt = null;
		Connection conn = null;
		ResultSet rs1 = null;

		try {

			// Removes the stored question and every row tied to its id on one connection, with the
			// question row last; nothing from the object is written back.
			conn = ConnectionPoolManager.openConnection();

			QuestionConditionDao zoneDao = new QuestionConditionDao();

			// Delete the conditions of this question, if any
			stmt = conn.prepareStatement(StringTable.get(147781));
			// Each condition id from this query is handed to deleteZone on the same connection
			// while the result set is still open.
			stmt.setLong(1, question.getQuestionId());
			rs1 = stmt.executeQuery();
			while (rs1.next()) {
				zoneDao.deleteZone(rs1.getLong(1), conn);
			}
			stmt.close();
			stmt = null;

			// Delete free text
			if (question.hasFreeText()) {

				// This free text delete runs only when the in-memory question says it has free
				// text. Zero or several deleted rows are logged, not thrown.
				stmt = conn.prepareStatement(StringTable.get(147405));
				stmt.setLong(1, question.getQuestionId());
				int rowsAffected = stmt.executeUpdate();
				if (rowsAffected < 1) {
					log.warn(StringTable.get(147856) + question.getQuestionId());
				} else if (rowsAffected > 1) {
					log.warn(StringTable.get(147916) + question.getQuestionId());
				}
				stmt.close();
				stmt = null;
			}

			// Delete attributes
			deleteAttributes(question.getQuestionId(), conn);

			// Delete comments
			deleteComments(question.getQuestionId(), conn);

			// Delete tag fields
			deleteTagFields(question.getQuestionId(), conn);

			// Delete answers
			ValidatorDao validatorDao = new ValidatorDao();
			// Result rows are removed through the question itself, which is cast to ResultDao
			// whenever its type is not 0. For that cast to work, a question with a nonzero type
			// must be one of the typed classes loadQuestion builds.
			validatorDao.deleteAnswers(question.getQuestionId(), conn);

			// Delete old result records
			if (question.getQuestionType() != 0) {
				((ResultDao) question).deleteResults(conn);
			} 
			
			// Delete from live table
			stmt = conn.prepareStatement(StringTable.get(147982));
			stmt.setLong(1, question.getQuestionId());
			// A missing or duplicated question row is only logged, so the call still returns
			// normally.
			int rowsAffected = stmt.executeUpdate();
			if (rowsAffected < 1) {
				log.warn(StringTable.get(148028) + question.getQuestionId());
			} else if (rowsAffected > 1) {
				// This should never happen
				log.warn(StringTable.get(148079) + question.getQuestionId());
			}

		} catch (SQLException ex) {
			// Unlike most handlers here, this one puts the full stack trace into the message
			// rather than just the exception text.
			throw new SurveyException(StringTable.get(148136) + Utilities.getStackTraceAsString(ex), stmt);
		} finally {
			if (rs1 != null) {
				try {
					rs1.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(148158) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(148202) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(148254) + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Replaces the stored data of the question with that of the destination question.
	 * Both questions must have the same id.
	 */
	public void copyQuestion(Question sourceQuestion, Question destinationQuestion) throws SurveyException {
		PreparedStatement stmt = null;
		Connection conn = null;
		// Both objects must carry the same id; a mismatch throws IllegalArgumentException before
		// any connection is opened. The stored rows are then rewritten from the destination, while
		// old results are removed according to the source's type.
		long questionId = sourceQuestion.getQuestionId();

		// ids must be equal
		if (sourceQuestion.getQuestionId() != destinationQuestion.getQuestionId()) {
			throw new IllegalArgumentException(StringTable.get(147043) + destinationQuestion.getQuestionId() + StringTable.get(147084) + sourceQuestion.getQuestionId());
		}

		try {
			conn = ConnectionPoolManager.openConnection();

			// Delete old attributes and insert the new ones
			deleteAttributes(questionId, conn);
			// insertAttributes also clears the attributes itself, so afterwards the question holds
			// exactly the seven attribute rows written there.
			insertAttributes(destinationQuestion, conn);

			// Update live question
			stmt = conn.prepareStatement(StringTable.get(147117));
			// Eight values are taken from the destination, with the id as the last parameter; a
			// null text becomes the empty string, as on insert.
			stmt.setString(1, destinationQuestion.getDisplayNo());

			String questionText = destinationQuestion.getQuestionText();
			if(questionText==null) {
				questionText="";
			}
			stmt.setString(2, questionText);

			stmt.setInt(3, destinationQuestion.getQuestionType());
			stmt.setString(4, destinationQuestion.getTextBefore());
			stmt.setString(5, destinationQuestion.getTextAfter());
			stmt.setString(6, destinationQuestion.getQuestionLayout());
			stmt.setString(7, destinationQuestion.getRelationKey());
			stmt.setLong(8, destinationQuestion.getQuestionId());
			int rowsAffected = stmt.executeUpdate();
			stmt.close();
			stmt = null;
			// A row count other than one is only logged, and the copy goes on with results, tag
			// fields, answers and free text.
			if (rowsAffected < 1) {
				// This should never happen
				log.warn(StringTable.get(147287) + questionId);
			} else if (rowsAffected > 1) {
				// This should never happen
				log.warn(StringTable.get(147348) + questionId);
			}

			// Delete old result records and insert new result records
			if (sourceQuestion.getQuestionType() != 0) {
				((ResultDao) sourceQuestion).deleteResults(conn);
			}
			// Results are deleted by the source's type and inserted by the destination's type. A
			// change of type from 3 to 0, for example, removes the old result rows and adds none.
			if (destinationQuestion.getQuestionType() != 0) {
				((ResultDao) destinationQuestion).insertResults(conn);
			}

			// Tag fields and their dropdowns are dropped and rebuilt from the destination's list.
			deleteTagFields(questionId, conn);
			insertTagFields(destinationQuestion, conn);

			// Replace the answers
			Store.ValidatorDao validatorDao = new ValidatorDao();
			// The stored answers are replaced wholesale by the destination's answers.
			validatorDao.deleteAnswers(questionId, conn);
			validatorDao.saveAnswer(destinationQuestion.getAnswers(), questionId, conn);

			// Delete free text
			stmt = conn.prepareStatement(StringTable.get(147405));
			stmt.setLong(1, questionId);
			// Unlike in saveQuestion, this free text delete runs whether or not either question
			// has free text, so a destination without free text ends with none. Only more than one
			// deleted row is logged.
			if (stmt.executeUpdate() > 1) {
				// This should never happen
				log.warn(StringTable.get(147460) + sourceQuestion.getQuestionId());
			}
			stmt.close();
			stmt = null;

			// Then re-insert
			if (destinationQuestion.hasFreeText()) {
				stmt = conn.prepareStatement(StringTable.get(147526));
				// The re-inserted free text row gets a freshly allocated id rather than its old
				// one.
				stmt.setLong(1, SequenceIdAllocator.nextId(conn, 54));
				stmt.setLong(2, destinationQuestion.getQuestionId());
				stmt.setInt(3, destinationQuestion.getRowCount());
				stmt.setInt(4, destinationQuestion.getColumnCount());
				stmt.setString(5, destinationQuestion.getFreeTextLabel());
				stmt.setInt(6, destinationQuestion.getMaxLength());
				stmt.executeUpdate();
			}
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(147662) + ex.toString(), stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(147684) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(147736) + ex.getMessage());
				}
			}
		}
	}

	/** Move the question to a new position.*/
	public void moveQuestion(int fromNo, int toNo, long surveyId) throws SurveyException {
		// Equal positions return before any connection is opened.
		if (fromNo == toNo) {
			return;
		}
		PreparedStatement stmt = null;
		Connection conn = null;

		try {
			conn = ConnectionPoolManager.openConnection();

			// Give the question a negative no
			stmt = conn.prepareStatement(StringTable.get(146311));
			// The move runs as three statements on one connection: park the question at fromNo,
			// shift the questions between the two positions, then give the parked question toNo.
			// Row counts other than one in the first and last steps are logged, and the move
			// continues anyway.
			stmt.setInt(1, fromNo);
			stmt.setLong(2, surveyId);
			int rowsAffected = stmt.executeUpdate();
			if (rowsAffected < 1) {
				// This should never happen
				log.warn(StringTable.get(146390) + fromNo + StringTable.get(85691) + surveyId);
			} else if (rowsAffected > 1) {
				// This should never happen
				log.warn(StringTable.get(146464) + fromNo + StringTable.get(85691) + surveyId);
			}
			stmt.close();
			stmt = null;

			// Shift down or up
			if (fromNo < toNo) {
				stmt = conn.prepareStatement(StringTable.get(146534));
				// The lower position is always bound first: a move from 2 to 5 binds 2 then 5, and
				// a move from 5 to 2 also binds 2 then 5; only the chosen statement differs.
				stmt.setInt(1, fromNo);
				stmt.setInt(2, toNo);
				stmt.setLong(3, surveyId);
				stmt.executeUpdate();
			} else {
				stmt = conn.prepareStatement(StringTable.get(146649));
				stmt.setInt(1, toNo);
				stmt.setInt(2, fromNo);
				stmt.setLong(3, surveyId);
				stmt.executeUpdate();
			}
			stmt.close();
			stmt = null;

			// Restore the question from its negative state by updating the no.
			stmt = conn.prepareStatement(StringTable.get(146762));
			// Only the target number and the survey id are bound, so the parked question is found
			// by its parked state, not by its id.
			stmt.setInt(1, toNo);
			stmt.setLong(2, surveyId);
			rowsAffected = stmt.executeUpdate();
			if (rowsAffected < 1) {
				// This should never happen
				log.warn(StringTable.get(146841) + toNo + StringTable.get(85691) + surveyId);
			} else if (rowsAffected > 1) {
				// This should never happen
				log.warn(StringTable.get(146464) + toNo + StringTable.get(85691) + surveyId);
			}
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(146905) + ex.toString(), stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(146934) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(146992) + ex.getMessage());
				}
			}
		}
	}

	public ArrayList listQuestions(Survey2 survey, ArrayList notices) throws SurveyException {
		ArrayList questions = new java.util.ArrayList(100);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// questionNo is the running position, counting from 1. The first flag makes the warning
		// and the notice appear once per call, however many numbers are out of sequence.
		int questionNo = 1;
		int qnoInDb = 0;
		long questionId = 0;
		boolean first = true;
		long surveyId = survey.getSurveyId();
		try {
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(StringTable.get(145807));
			stmt.setLong(1, surveyId);

			rs = stmt.executeQuery();
			ArrayList questionIdBeanArrayList = new ArrayList(50);
			// All ids and stored numbers are read before any question is loaded. That connection
			// is then closed, and each question below gets a fresh one.
			while (rs.next()) {
				questionId = rs.getLong(1);
				qnoInDb = rs.getInt(2);
				questionIdBeanArrayList.add(new QuestionIdBean(questionId, qnoInDb));
			}

			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			conn.close();
			conn = null;
			for (int i = 0; i < questionIdBeanArrayList.size(); i++) {
				conn = ConnectionPoolManager.openConnection();
				QuestionIdBean bean = (QuestionIdBean) questionIdBeanArrayList.get(i);
				questionId = bean.getQuestionId();
				qnoInDb = bean.getQuestionNo();
				
				// Renumber questions whose stored number is out of sequence
				if (qnoInDb != questionNo) {
					// A stored number that differs from the running position is rewritten to match
					// it. Stored numbers 1, 2, 4, 7, for example, become 1, 2, 3, 4, and only the
					// first mismatch logs a warning and adds a notice.
					if (first) {
						log.warn(StringTable.get(145896) + surveyId);
						notices.add(new Notice(4, StringTable.get(145955)));
						first = false;
					}
					qnoInDb = questionNo;
					updateQuestionNo(questionId, questionNo, conn);
				}

				Question question;
				// Any exception while loading, not only SurveyException, yields a placeholder
				// question marked invalid and a notice with its position, so one bad question does
				// not stop the list.
				try {
					question = loadQuestion(survey, questionId, conn);
				} catch (Exception ex) {
					// Log the problem and go on with a placeholder question
					Utilities.logError(null, ex, StringTable.get(145995) + questionId + StringTable.get(146032) + surveyId);
					notices.add(new Notice(1, "" + questionNo, StringTable.get(146044), false));
					question = new Question(questionId);
					question.setQuestionText(StringTable.get(146084));
					question.setValid(false);
				}
				// qnoInDb equals the running position at this point, so the index is always the
				// current list size and the question is appended.
				questions.add(qnoInDb - 1, question);
				questionNo++;
				// The per-question connection is closed at the end of each pass. If an exception
				// escapes the loop, for example from updateQuestionNo, the finally block closes
				// the one still open.
				conn.close();
				conn = null;
			}
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(146123) + ex.toString(), stmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(146152) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(146202) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(146260) + ex.getMessage());
				}
			}
		}
		return questions;
	}

	public void updateQuestion(Question question, int questionNo, long surveyId) throws SurveyException {
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			// saveQuestion removes the question on a connection of its own. The statement here
			// then runs on this method's connection with the number and the survey id, so two
			// connections are held at once.
			conn = ConnectionPoolManager.openConnection();

			saveQuestion(question);

			stmt = conn.prepareStatement(StringTable.get(145573));
			stmt.setInt(1, questionNo);
			stmt.setLong(2, surveyId);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(145664) + ex.toString(), stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(145694) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(145754) + ex.getMessage());
				}
			}
		}
	}

	public void clearQuestion(Question question, int questionNo, long surveyId) throws SurveyException {
		PreparedStatement stmt = null;
		Connection conn = null;

		try {
			conn = ConnectionPoolManager.openConnection();

			// A statement bound with the number and the survey id runs first. insertQuestion then
			// stores the question under that number with a new id, using a connection of its own.
			stmt = conn.prepareStatement(StringTable.get(145333));
			stmt.setInt(1, questionNo);
			stmt.setLong(2, surveyId);
			stmt.executeUpdate();

			insertQuestion(question, questionNo, surveyId);

		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(145430) + ex.toString(), stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(145460) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(145520) + ex.getMessage());
				}
			}
		}
	}

	// Returns a list of NamedItem read for the given question id
	public ArrayList loadAttributes(long questionId) throws SurveyException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList attributes = new ArrayList();
		
		try {
			// Each row becomes a NamedItem that takes its name, description and id from result
			// columns 3, 4 and 5 by position; no rows give an empty list.
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(StringTable.get(145050));
			stmt.setLong(1, questionId);
			
			rs = stmt.executeQuery();
 
			while ( rs.next() ){
				NamedItem nmItem = new NamedItem();
				nmItem.setName(rs.getString(3));
				nmItem.setDescription(rs.getString(4));
				nmItem.setId(rs.getLong(5));	
				attributes.add(nmItem);
			}   
 
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(145169) + ex.toString(), stmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(145205) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(145266) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					// A debug line is written just before the connection is closed.
					log.debug(StringTable.get(105893));
					conn.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(105946) + ex.getMessage());
				}
			}
		}
		return attributes;
	} 
	// true if the count query gives more than zero for the given id
	public boolean existsQuestion(long questionId) throws SurveyException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existence = false;
		long numberOfcomments=0;
		try {
			// Returns true only when the first column of the first row is above zero. No row at
			// all, or a value of zero, returns false.
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(StringTable.get(144642));
			stmt.setLong(1, questionId);
			
			rs = stmt.executeQuery();

			if(rs.next()){
				numberOfcomments=rs.getLong(1);
				if (numberOfcomments>0){
					existence=true;
				}else{
					existence=false;
				}
			}
 
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(144794) + ex.toString(), stmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(144838) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(144907) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(144983) + ex.getMessage());
				}
			}
		}
		return existence;
	}

	private void applyAttributes(Question question, Connection conn) throws SurveyException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// Runs on the caller's connection and leaves it open. The name in column 2 of each row
			// selects one setter, and names it does not know are skipped.
			stmt = conn.prepareStatement(StringTable.get(144312));
			stmt.setLong(1, question.getQuestionId());
			rs = stmt.executeQuery();
			while (rs.next()) {
				String name = rs.getString(2);
				// Text values come from column 3 and numeric values from column 4. The three flags
				// are true only when column 3 equals one fixed string-table entry, so any other
				// text means false; column 3 must not be null for those names.
				if (name.equals(StringTable.get(144465))) {
					question.setTextBefore(rs.getString(3));
				} else if (name.equals(StringTable.get(143916))) {
					question.setMinimumValue(rs.getInt(4));
				} else if (name.equals(StringTable.get(143923))) {
					question.setMaximumValue(rs.getInt(4));
				} else if (name.equals(StringTable.get(143935))) {
					question.setNumbersOnly(rs.getString(3).equals(StringTable.get(71044)));
				} else if (name.equals(StringTable.get(122493))) {
					question.setRequired(rs.getString(3).equals(StringTable.get(71044)));
				} else if (name.equals(StringTable.get(102818))) {
					question.setDefaultValue(rs.getString(3));
				} else if (name.equals(StringTable.get(143948))) {
					question.setHidden(rs.getString(3).equals(StringTable.get(71044)));
				} else if (name.equals(StringTable.get(143965))) {
					question.setReferenceId(rs.getLong(4));
				} 
			}

		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(144477) + ex.toString(), stmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(144514) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(144574) + ex.getMessage());
				}
			}
		}
	}

	public void renameQuestion(Question question, String name) throws SurveyException {
		PreparedStatement stmt = null;
		Connection conn = null;		
		try {
			// Replaces one named attribute: the stored row for that name and question is deleted,
			// then one new row is inserted with the question's current value for that name.
			conn = ConnectionPoolManager.openConnection();
			//Delete the attribute with the given name
		    stmt = conn.prepareStatement(StringTable.get(144089));
            stmt.setString(1, name );
            stmt.setLong(2, question.getQuestionId());
            stmt.execute();
            stmt.close();
            stmt = null;
           
            //Insert it again with the question's current value
            stmt = conn.prepareStatement(StringTable.get(143753));
            
            // Defaults are bound first, so the columns a name does not use hold null or zero. A
            // name outside the seven handled below still gets a row, carrying only these defaults.
            stmt.setString(3, null); //String Value
            stmt.setLong(4, 0);      //Long Value
            stmt.setString(5, null);         //Big text
            stmt.setDouble(6, 0.0);      //Float Value
            
            // Seven names carry a value here. The minimum, maximum and reference id go to the
            // long column, the numbers-only, required and hidden flags go to the string column as
            // "true" or "false", and the default value goes to the string column as it is.
            if( name.equals(StringTable.get(143916)))
            {
            	// the value goes in the long value column
    			stmt.setLong(4, question.getMinimumValue());
            }
            else if(name.equals(StringTable.get(143923)))
            {
            	// the value goes in the long value column
	   			stmt.setLong(4, question.getMaximumValue());
            }
            else if(name.equals(StringTable.get(143935)))
            {
            	// the value goes in the string value column
	   			stmt.setString(3, "" +question.isNumbersOnly());
            }
            else if(name.equals(StringTable.get(122493)))
            {
            	// the value goes in the string value column
	   			stmt.setString(3, "" +question.isRequired());
            }
            else if(name.equals(StringTable.get(102818)))
            {
            	// the value goes in the string value column
	   			stmt.setString(3, question.getDefaultValue());
            }
            else if(name.equals(StringTable.get(143948)))
            {
            	// the value goes in the string value column
	   			stmt.setString(3, "" +question.isHidden());
            }
            else if(name.equals(StringTable.get(143965)))
            {
            	// the value goes in the long value column
	   			stmt.setLong(4, question.getReferenceId());
            }                    
            
            // This uses the same statement text, allocator key and parameter layout as
            // insertAttributes, so rows written either way read back alike in applyAttributes.
            stmt.setLong(7, question.getQuestionId());
            
            
            stmt.setLong(1, SequenceIdAllocator.nextId(conn, 24));            
            stmt.setString(2, name);
            
			stmt.execute();
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(144167) + ex.toString(), stmt);
		} finally {
			if (stmt != null) {

				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(144197) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(144258) + ex.getMessage());
				}
			}
		}
	}
	
	//inner class to store id and no
	private class QuestionIdBean{
		
		/**
		 * Pairs an id with its stored number, so listQuestions can close its query before loading
		 * each question on a new connection.
		 */
		long questionId;
		int questionNo;
		
		protected QuestionIdBean (long questionId, int questionNo){
			this.questionId = questionId;
			this.questionNo = questionNo;
		} 
		
		public long getQuestionId() {
			return questionId;
		}
		
		public void setQuestionId(long questionId) {
			this.questionId = questionId;
		}
		
		public int getQuestionNo() {
			return questionNo;
		}
	
		public void setQuestionNo(int questionNo) {
			this.questionNo = questionNo;
		}
	}
	

	private void insertAttributes(Question question, Connection conn) throws SurveyException {
		PreparedStatement stmt = null;

		// Runs on the caller's connection and deletes the existing attributes first, so calling it
		// twice still leaves a single set of seven rows.
		try {
			// First delete the existing attributes
			deleteAttributes(question.getQuestionId(), conn);

			// One prepared statement is reused for all seven rows, and bound parameters persist
			// between executions. After the maximum row, for example, column 4 still holds the
			// maximum, so the numbers-only row resets it to 0 and that row carries only its string
			// value.
			stmt = conn.prepareStatement(StringTable.get(143753));

			// These defaults cover the first two rows, which set only column 4.
			stmt.setString(3, null); //String Value
			stmt.setLong(4, 0);      //Long Value
			stmt.setString(5, null);         //Big text
			stmt.setDouble(6, 0.0);      //Float Value
			
			stmt.setLong(7, question.getQuestionId());

			// Every row gets its own id from the allocator before it is executed.
			stmt.setLong(1, SequenceIdAllocator.nextId(conn, 24));
			stmt.setString(2, StringTable.get(143916));
			// the value goes in the long value column
			stmt.setLong(4, question.getMinimumValue());
			stmt.execute();

			stmt.setLong(1, SequenceIdAllocator.nextId(conn, 24));
			stmt.setString(2, StringTable.get(143923));
			// the value goes in the long value column
			stmt.setLong(4, question.getMaximumValue());
			stmt.execute();

			stmt.setLong(1, SequenceIdAllocator.nextId(conn, 24));
			stmt.setString(2, StringTable.get(143935));
			// the value goes in the string value column
			stmt.setString(3, "" +question.isNumbersOnly());
			stmt.setLong(4, 0);
			stmt.setString(5, null);
			stmt.setDouble(6, 0.0);
			stmt.setLong(7, question.getQuestionId());
			stmt.execute();

			stmt.setLong(1, SequenceIdAllocator.nextId(conn, 24));
			stmt.setString(2, StringTable.get(122493));
			// the value goes in the string value column
			stmt.setString(3, "" +question.isRequired());
			stmt.setLong(4, 0);
			stmt.setString(5, null);
			stmt.setDouble(6, 0.0);
			stmt.setLong(7, question.getQuestionId());
			stmt.execute();

			stmt.setLong(1, SequenceIdAllocator.nextId(conn, 24));
			stmt.setString(2, StringTable.get(102818));
			// the value goes in the string value column
			stmt.setString(3, question.getDefaultValue());
			stmt.setLong(4, 0);
			stmt.setString(5, null);
			stmt.setDouble(6, 0.0);
			stmt.setLong(7, question.getQuestionId());
			stmt.execute();

			stmt.setLong(1, SequenceIdAllocator.nextId(conn, 24));
			stmt.setString(2, StringTable.get(143948));
			// the value goes in the string value column
			stmt.setString(3, "" + question.isHidden());
			stmt.setLong(4, 0);
			stmt.setString(5, null);
			stmt.setDouble(6, 0.0);
			stmt.setLong(7, question.getQuestionId());
			stmt.execute();
			
			// The last row goes back to the long column, so column 3, still holding the hidden
			// flag from the previous row, is cleared to null.
			stmt.setLong(1, SequenceIdAllocator.nextId(conn, 24));
			stmt.setString(2, StringTable.get(143965));
			// the value goes in the long value column
			stmt.setString(3, null);					
			stmt.setLong(4, question.getReferenceId());
			stmt.setString(5, null);
			stmt.setDouble(6, 0.0);
			stmt.setLong(7, question.getQuestionId());
			stmt.execute();
			 
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(143982) + Utilities.getStackTraceAsString(ex), stmt);
		} finally {
			if (stmt != null) {

				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(144020) + ex.getMessage());
				}
			}
		}
	}

	public void insertComment(long questionId, NamedItem comment) throws SurveyException {
		PreparedStatement stmt = null;
		Connection conn = null;

		try {
			conn = ConnectionPoolManager.openConnection();

			// The comment's name, description and id fill parameters 3, 4 and 5 by position, after
			// a freshly allocated comment id and the question id.
			stmt = conn.prepareStatement(StringTable.get(143414));
			stmt.setLong(1, SequenceIdAllocator.nextId(conn, 52));
			stmt.setLong(2, questionId);
			stmt.setString(3, comment.getName());
			stmt.setString(4, comment.getDescription());
			stmt.setLong(5, comment.getId());
			stmt.execute();
			 
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(143537) + ex.toString(), stmt);
		} finally {
			if (stmt != null) {

				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(143570) + ex.getMessage());
				}
			}
			
			if (conn != null) {

				try {
					// A debug line is written just before the connection is closed.
					log.debug(StringTable.get(143637));
					conn.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(143693) + ex.getMessage());
				}
			}			
			
		}
	}

	private void deleteAttributes(long questionId, Connection conn) throws SurveyException {
		PreparedStatement stmt = null;

		try {
			// Uses the caller's connection and closes only its own statement, so it can run inside
			// a larger sequence such as copyQuestion or saveQuestion.
			stmt = conn.prepareStatement(StringTable.get(143249));
			stmt.setLong(1, questionId);
			stmt.execute();
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(143305) + ex.toString(), stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(143344) + ex.getMessage());
				}
			}
		}
	}

	private void deleteComments(long questionId, Connection conn) throws SurveyException {
		PreparedStatement stmt = null;

		try {
			// Removes every comment of the question; like deleteAttributes, it leaves the
			// connection open.
			stmt = conn.prepareStatement(StringTable.get(143097));
			stmt.setLong(1, questionId);
			stmt.execute();
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(143151) + ex.toString(), stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(143186) + ex.getMessage());
				}
			}
		}
	}

	private ArrayList findTagFields(long questionId, Connection conn) throws SurveyException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList tagFields = new java.util.ArrayList();

		try {
			// Rows become tag fields in query order. For type 1, the dropdown id in column 5 is
			// loaded through DropdownDao on the same connection; other types leave the dropdown
			// unset and do not read column 5.
			stmt = conn.prepareStatement(StringTable.get(142813));
			stmt.setLong(1, questionId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				QuestionTagField tagField = new QuestionTagField();
				tagField.setQuestionTagFieldId(rs.getLong(1));
				tagField.setTagFieldType(rs.getInt(2));
				tagField.setTagId(rs.getString(3));
				tagField.setFieldSize(rs.getInt(4));

				// Type 1 tag fields carry a dropdown
				if (tagField.getTagFieldType() == 1) {
					long dropdownId = rs.getLong(5);
					tagField.setDropdown(new DropdownDao().findDropdown(dropdownId, conn));
				}

				tagFields.add(tagField);
			}
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(142958) + ex.toString(), stmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(142986) + ex.getMessage());
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(143037) + ex.getMessage());
				}
			}
		}

		return tagFields;
	}

	private void insertTagFields(Question question, Connection conn) throws SurveyException {

		PreparedStatement stmt = null;
		ArrayList tagFields = question.getTagFields();

		try {

			// Insert Tag Fields
			for (int i = 0; i < tagFields.size(); i++) {
				// Each field gets its own statement, prepared and closed within the pass, and a
				// fresh id.
				QuestionTagField tagField = (QuestionTagField) tagFields.get(i);
				long dropdownId = -1;

				// Save the dropdown first if tag field is a dropdown
				if (tagField.getTagFieldType() == 1) {
					// A type 1 field's dropdown is inserted first so that its id can go into
					// column 5; the id is read from the dropdown after insertDropdown returns.
					DropdownDao dropdownDao = new DropdownDao();
					Dropdown dropdown = tagField.getDropdown();
					dropdownDao.insertDropdown(dropdown, question.getQuestionId(), 1, conn);
					dropdownId = dropdown.getDropdownId();
				}

				stmt = conn.prepareStatement(StringTable.get(142585));
				stmt.setLong(1, SequenceIdAllocator.nextId(conn, 37));
				stmt.setInt(2, tagField.getTagFieldType());
				stmt.setString(3, tagField.getTagId());
				stmt.setInt(4, tagField.getFieldSize());

				// Only a positive dropdown id is stored. The -1 kept for other types, or any id
				// that is not positive, becomes SQL NULL.
				if (dropdownId > 0) {
					stmt.setLong(5, dropdownId);
				} else {
					stmt.setNull(5, Types.BIGINT);
				}

				stmt.setLong(6, question.getQuestionId());
				
				stmt.execute();

				// stmt is nulled after closing so the finally block does not close it again. On a
				// failure, the statement still open is closed there.
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			}

		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(142723) + ex.toString(), stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(142752) + ex.getMessage());
				}
			}
		}
	}

	private void deleteTagFields(long questionId, Connection conn) throws SurveyException {
		PreparedStatement stmt = null;

		try {
			stmt = conn.prepareStatement(StringTable.get(140276));
			stmt.setLong(1, questionId);
			stmt.execute();
			
			// Delete attached dropdowns
			DropdownDao dao = new DropdownDao();
			// Dropdowns are removed by question id with kind 1, the same value insertTagFields
			// passes to insertDropdown.
			dao.removeDropdownItem(questionId, 1, conn);
			
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(140330) + ex.toString(), stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(140360) + ex.getMessage());
				}
			}
		}
	}

	private void updateQuestionNo(long questionId, int questionNo, Connection conn) throws SurveyException {
		PreparedStatement stmt = null;

		try {
			// Sets the stored number for one id on the caller's connection; listQuestions uses
			// this to repair numbers that are out of sequence.
			stmt = conn.prepareStatement(StringTable.get(140120));
			stmt.setInt(1, questionNo);
			stmt.setLong(2, questionId);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(140182) + ex.toString(), stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn(StringTable.get(140214) + ex.getMessage());
				}
			}
		}
	}

	// The members below stood in QuestionDao.2.java, a second piece of this class: deleting a question
	// and renumbering it, with the rows tied to it.


	/*
	 * statics
	 */
	private static final Logger logger = Logger.getLogger(StringTable.I(3181)); //$NON-NLS-1$

	// SQL statements

	private static final String deleteQuestionSql = "DELETE FROM OPS_Question WHERE QuestionId = ?";

	private static final String deleteQuestionFreeTextSql = "DELETE FROM OPS_QuestionFreeText WHERE QuestionId = ? ";

	/**
	 * Drops every number above the bound by one within one survey: with bound 3, numbers 4, 5 and
	 * 6 become 3, 4 and 5.
	 */
	private static final String updateQuestionNumberSql = "UPDATE\t\tOPS_Question SET\t\tQuestionNo = QuestionNo - 1 WHERE\t\tQuestionNo > ? AND  \t\t\tSurveyID = ? "; //$NON-NLS-1$

	private static final String deleteQuestionAttributeSql = "DELETE FROM OPS_QuestionAttribute WHERE \tQuestionId = ? "; //$NON-NLS-1$

	private static final String deleteQuestionTagFieldSql = "DELETE FROM OPS_QuestionTagField WHERE QuestionId = ?";

	private static final String selectQuestionRatingSql = "SELECT QuestionRatingId FROM OPS_QuestionRating WHERE QuestionId = ?";

	private static final String deleteQuestionRatingSql = "DELETE FROM OPS_QuestionRating WHERE QuestionId = ?";

	private static final String deleteBranchRatingSql = "DELETE FROM OPS_BranchRating WHERE QuestionRatingId = ?";

	private static final String deleteBranchRatingOptionSql = "DELETE FROM OPS_BranchRatingOption WHERE QuestionRatingId = ?";

	private static final String selectQuestionNumericSql = "SELECT QuestionNumericId FROM OPS_QuestionNumeric WHERE QuestionId = ?";

	private static final String deleteQuestionNumericSql = "DELETE FROM OPS_QuestionNumeric WHERE QuestionId = ?";

	private static final String deleteBranchNumericSql = "DELETE FROM OPS_BranchNumeric WHERE QuestionNumericId = ?";

	private static final String selectQuestionMultipleSql = "SELECT QuestionMultipleId FROM OPS_QuestionMultiple WHERE QuestionId = ?";

	private static final String deleteQuestionMultipleSql = "DELETE FROM OPS_QuestionMultiple WHERE QuestionMultipleId = ?"; //$NON-NLS-1$

	private static final String deleteQuestionMultipleOptionSql = "DELETE FROM OPS_QuestionMultipleOption WHERE QuestionMultipleId = ?";

	private static final String deleteBranchMultipleSql = "DELETE FROM OPS_BranchMultiple WHERE QuestionMultipleId = ?";

	private static final String deleteBranchMultipleOptionSql = "DELETE FROM OPS_BranchMultipleOption WHERE QuestionMultipleId = ?";

	private static final String selectQuestionMatrixSql = "SELECT\tQuestionMatrixId FROM\tOPS_QuestionMatrix WHERE\tQuestionId = ?";

	private static final String deleteQuestionMatrixSql = "DELETE FROM OPS_QuestionMatrix WHERE \tQuestionMatrixId = ?"; //$NON-NLS-1$

	private static final String deleteQuestionMatrixGroupSql = "DELETE FROM OPS_QuestionMatrixGroup WHERE\tQuestionMatrixId = ?"; //$NON-NLS-1$

	private static final String deleteQuestionMatrixCellSql = "DELETE FROM OPS_QuestionMatrixCell WHERE \tQuestionMatrixId = ? ";

	private static final String deleteBranchMatrixSql = "DELETE FROM OPS_BranchMatrix WHERE QuestionMatrixId = ?"; //$NON-NLS-1$

	private static final String deleteBranchMatrixOptionSql = "DELETE FROM OPS_BranchMatrixOption WHERE QuestionMatrixId = ?";

	/**
	 * Returns two ids per row, the dropdown id and the question dropdown id, which are used
	 * separately when cleaning up.
	 */
	private static final String selectQuestionDropdownSql = "SELECT DropdownId, QuestionDropdownId FROM OPS_QuestionDropdown WHERE QuestionId = ?";

	private static final String deleteQuestionDropdownSql = "DELETE FROM OPS_QuestionDropdown WHERE QuestionId = ?";

	private static final String deleteBranchDropdownSql = "DELETE FROM OPS_BranchDropdown WHERE QuestionDropdownId = ?";

	private static final String deleteBranchDropdownOptionSql = "DELETE FROM OPS_BranchDropdownOption WHERE QuestionDropdownId = ?";

	private static final String deleteDropdownSql = "DELETE FROM OPS_Dropdown WHERE DropdownId = ? "; //$NON-NLS-1$

	private static final String deleteDropdownItemSql = "DELETE FROM OPS_DropdownItem WHERE DropdownId = ?";

	private static final String selectQuestionConditionSql = "SELECT QuestionConditionId FROM OPS_QuestionCondition WHERE QuestionId = ?";

	/**
	 * Delete the question specified by the argument. This involves removing all
	 * entries which in some way refer to the question. If something goes wrong,
	 * an exception is thrown, since then, the data cannot be considered
	 * consistent.
	 * 
	 * @param questionId
	 *            The unique id of the question
	 * 
	 * @exception DatabaseException
	 *                if anything goes wrong
	 */
	public void deleteQuestion(long questionId) throws DatabaseException {

		/*
		 * Locals
		 */
		Connection connection = null; // Transient database connection
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			// Everything runs on one connection: conditions, three statements keyed by the
			// question id, answers, then the rating, numeric, multiple, dropdown and matrix
			// dependents, and a final statement keyed by the question id.
			connection = ConnectionPoolManager.openConnection();

			/*
			 * Get rid of the question condition(s).
			 */
			QuestionConditionDao questionConditionDao = new QuestionConditionDao();
			pstmt = connection.prepareStatement(StringTable.I(127429));
			pstmt.setLong(1, questionId);
			rs = pstmt.executeQuery();
			// Each condition id is handed to deleteZone while its result set is still open.
			// Closing the statement afterwards also closes that result set, as JDBC requires.
			while (rs.next()) {
				questionConditionDao.deleteZone(rs.getLong(1), connection);
			}
			pstmt.close();
			pstmt = null;

			/*
			 * Statements keyed directly by the question id.
			 */
			pstmt = connection.prepareStatement(StringTable.I(127504));
			pstmt.setLong(1, questionId);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;

			pstmt = connection.prepareStatement(StringTable.I(127559));
			pstmt.setLong(1, questionId);
			pstmt.execute();
			pstmt.close();
			pstmt = null;

			pstmt = connection.prepareStatement(StringTable.I(127616));
			pstmt.setLong(1, questionId);
			pstmt.execute();
			pstmt.close();
			pstmt = null;

			ValidatorDao validatorDao = new ValidatorDao();
			validatorDao.deleteAnswers(questionId, connection);

			/*
			 * Make sure we delete the associated rating.
			 */
			deleteRatingDependents(questionId, connection);

			/*
			 * Make sure we delete the associated numeric.
			 */
			deleteNumericDependents(questionId, connection);

			/*
			 * Make sure we delete the associated multiple.
			 */
			deleteMultipleDependents(questionId, connection);

			/*
			 * Make sure we delete the associated dropdown.
			 */
			deleteDropdownDependents(questionId, connection);

			/*
			 * Make sure we delete the associated matrix.
			 */
			deleteMatrixDependents(questionId, connection);

			pstmt = connection.prepareStatement(StringTable.I(127670));
			pstmt.setLong(1, questionId);
			// This last statement stays open until the finally block closes it.
			pstmt.executeUpdate();
		}
		catch (SQLException se) {
			// An SQLException raised directly here becomes a DatabaseException that carries
			// whichever statement was open; DatabaseException from the helpers passes through
			// unchanged.
			throw new DatabaseException(StringTable.I(127271) + se.toString(), pstmt); //$NON-NLS-1$
		}
		finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					// Nothing we can do about, but make note of it...
					logger.warn(StringTable.I(127306) + e.getMessage()); //$NON-NLS-1$
				}
			}
			if (connection != null) {
				try {
					connection.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(127371) + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Delete the question and update question numbers in the survey.
	 * 
	 * @param question
	 *            The question
	 * @param number
	 *            The number bound to the update statement
	 * @param surveyId
	 *            The unique id of the survey it belongs to
	 * @exception DatabaseException
	 *                if anything goes wrong
	 */
	public void updateQuestionNumber(Question question, int number, long surveyId) throws DatabaseException {
		/*
		 * Locals
		 */
		Connection connection = null; // Transient database connection
		PreparedStatement pstmt = null;

		try {
			// deleteQuestion opens and closes its own connection, so the question is gone before
			// the statement here runs. The number is bound exactly as passed; nothing here derives
			// it from the question.
			connection = ConnectionPoolManager.openConnection();

			/*
			 * Delete the question.
			 */
			deleteQuestion(question.getQuestionId());

			pstmt = connection.prepareStatement(StringTable.I(127173));
			pstmt.setInt(1, number);
			pstmt.setLong(2, surveyId);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
		}
		catch (SQLException se) {
			throw new DatabaseException(StringTable.I(127271) + se.toString(), pstmt); //$NON-NLS-1$
		}
		finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					// Nothing we can do about, but make note of it...
					logger.warn(StringTable.I(127306) + e.getMessage()); //$NON-NLS-1$
				}
			}
			if (connection != null) {
				try {
					connection.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(127371) + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Delete all entries associated with the rating. If anything goes wrong an
	 * exception is thrown, since then, the data cannot be considered
	 * consistent.
	 * 
	 * @param questionId
	 *            The unique id of the question that contains the rating to be
	 *            removed
	 * @exception DatabaseException
	 *                if anything goes wrong
	 */
	private void deleteRatingDependents(long questionId, Connection connection) throws DatabaseException {
		/*
		 * Locals
		 */
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		long questionRatingId = -1;

		try {

			/*
			 * Locate the question rating id first; dependent rows are only
			 * removed when one is found.
			 */
			pstmt = connection.prepareStatement(StringTable.I(126779));
			// Only the first matching row is used, and any further rows are ignored.
			pstmt.setLong(1, questionId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				questionRatingId = rs.getLong(1);
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// The id stays -1 when no row is found, and an SQL NULL reads as 0. Either case skips
			// all three deletes, including the one keyed by the question id.
			if (questionRatingId > 0) {

				// Two statements keyed by the rating id run before the one keyed by the question
				// id.
				pstmt = connection.prepareStatement(StringTable.I(126848));
				pstmt.setLong(1, questionRatingId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
				pstmt = connection.prepareStatement(StringTable.I(126910));
				pstmt.setLong(1, questionRatingId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(126966));
				pstmt.setLong(1, questionId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
			}

		}
		catch (SQLException e) {
			throw new DatabaseException(StringTable.I(127018) + e.toString(), pstmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(127051) + e.getMessage()); //$NON-NLS-1$
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(127108) + e.getMessage()); //$NON-NLS-1$
				}
			}
		}

	}

	/**
	 * Delete all entries associated with the numeric. If anything goes wrong an
	 * exception is thrown, since then, the data cannot be considered
	 * consistent.
	 * 
	 * @param questionId
	 *            The unique id of the question which contains the numeric to be
	 *            removed
	 * @exception DatabaseException
	 *                if anything goes wrong
	 */
	private void deleteNumericDependents(long questionId, Connection connection) throws DatabaseException {
		/*
		 * Locals
		 */
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		long questionNumericId = -1;

		try {

			/*
			 * Locate the question numeric id first; dependent rows are only
			 * removed when one is found.
			 */
			pstmt = connection.prepareStatement(StringTable.I(126439));
			pstmt.setLong(1, questionId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				questionNumericId = rs.getLong(1);
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// One statement keyed by the numeric id runs, then one keyed by the question id; both
			// are skipped when no positive id was found.
			if (questionNumericId > 0) {

				pstmt = connection.prepareStatement(StringTable.I(126510));
				pstmt.setLong(1, questionNumericId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(126568));
				pstmt.setLong(1, questionId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
			}

		}
		catch (SQLException e) {
			throw new DatabaseException(StringTable.I(126621) + e.toString(), pstmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(126655) + e.getMessage()); //$NON-NLS-1$
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(126713) + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Delete all entries associated with the multiple. If something goes wrong
	 * an exception is thrown, since then, the data cannot be considered
	 * consistent.
	 * 
	 * @param questionId
	 *            The unique id of the question that contains the multiple to be
	 *            removed
	 * @exception DatabaseException
	 *                if anything goes wrong
	 */
	private void deleteMultipleDependents(long questionId, Connection connection) throws DatabaseException {
		/*
		 * Locals
		 */
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		long questionMultipleId = -1;

		try {

			/*
			 * Locate the question multiple id first; dependent rows are only
			 * removed when one is found.
			 */
			pstmt = connection.prepareStatement(StringTable.I(125949));
			pstmt.setLong(1, questionId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				questionMultipleId = rs.getLong(1);
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// All four statements are keyed by the multiple id and none uses the question id, so
			// nothing runs when no positive id was found.
			if (questionMultipleId > 0) {

				pstmt = connection.prepareStatement(StringTable.I(126022));
				pstmt.setLong(1, questionMultipleId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
				pstmt = connection.prepareStatement(StringTable.I(126088));
				pstmt.setLong(1, questionMultipleId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(126148));
				pstmt.setLong(1, questionMultipleId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(126216));
				pstmt.setLong(1, questionMultipleId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
			}

		}
		catch (SQLException e) {
			throw new DatabaseException(StringTable.I(126278) + e.toString(), pstmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(126313) + e.getMessage()); //$NON-NLS-1$
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(126372) + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Delete all entries associated with the matrix. If anything goes wrong an
	 * exception is thrown, since then, the data cannot be considered
	 * consistent.
	 * 
	 * @param questionId
	 *            The unique id of the question that contains the matrix to be
	 *            removed
	 * @exception DatabaseException
	 *                if anything goes wrong
	 */
	private void deleteMatrixDependents(long questionId, Connection connection) throws DatabaseException {
		/*
		 * Locals
		 */
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		long questionMatrixId = -1;

		try {

			/*
			 * Locate the question matrix id first; dependent rows are only
			 * removed when one is found.
			 */
			pstmt = connection.prepareStatement(StringTable.I(125421));
			pstmt.setLong(1, questionId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				questionMatrixId = rs.getLong(1);
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// Five statements, all keyed by the matrix id, run only when a positive id was found.
			if (questionMatrixId > 0) {

				pstmt = connection.prepareStatement(StringTable.I(125490));
				pstmt.setLong(1, questionMatrixId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
				pstmt = connection.prepareStatement(StringTable.I(125552));
				pstmt.setLong(1, questionMatrixId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(125608));
				pstmt.setLong(1, questionMatrixId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(125672));
				pstmt.setLong(1, questionMatrixId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(125735));
				pstmt.setLong(1, questionMatrixId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
			}

		}
		catch (SQLException e) {
			throw new DatabaseException(StringTable.I(125794) + e.toString(), pstmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(125827) + e.getMessage()); //$NON-NLS-1$
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(125884) + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Delete all entries associated with the dropdown. If anything goes wrong
	 * an exception is thrown, since then, the data cannot be considered
	 * consistent.
	 * 
	 * @param questionId
	 *            The unique id of the question that contains the dropdown to be
	 *            removed
	 * @exception DatabaseException
	 *                if anything goes wrong
	 */
	private void deleteDropdownDependents(long questionId, Connection connection) throws DatabaseException {
		/*
		 * Locals
		 */
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		long dropdownId = -1;
		long questionDropdownId = -1;

		try {

			/*
			 * Locate both dropdown ids first; each group of dependent rows is
			 * only removed when its id is found.
			 */
			pstmt = connection.prepareStatement(StringTable.I(124898));
			pstmt.setLong(1, questionId);
			rs = pstmt.executeQuery();
			// Both ids come from the first row only; without a row, both stay -1 and nothing below
			// runs.
			if (rs.next()) {
				dropdownId = rs.getLong(1);
				questionDropdownId = rs.getLong(2);
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// The two groups are decided independently. A row with question dropdown id 8 and a
			// null dropdown id, which reads as 0, runs the first two deletes and skips the last
			// three.
			if (questionDropdownId > 0) {

				pstmt = connection.prepareStatement(StringTable.I(124983));
				pstmt.setLong(1, questionDropdownId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
				pstmt = connection.prepareStatement(StringTable.I(125049));
				pstmt.setLong(1, questionDropdownId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
			}

			if (dropdownId > 0) {

				// The first statement of this group is keyed by the question id and the other two
				// by the dropdown id.
				pstmt = connection.prepareStatement(StringTable.I(125109));
				pstmt.setLong(1, questionId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(125163));
				pstmt.setLong(1, dropdownId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(125213));
				pstmt.setLong(1, dropdownId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
			}
		}
		catch (SQLException e) {
			// This handler puts the full stack trace into the message rather than just the
			// exception text.
			throw new DatabaseException(StringTable.I(125260) + Utilities.getStackTraceAsString(e), pstmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(125295) + e.getMessage()); //$NON-NLS-1$
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(125354) + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}

}
