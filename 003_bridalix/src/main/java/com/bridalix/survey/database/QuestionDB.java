/*
 * Stores and loads survey questions through JDBC: a row in OPS_Question plus rows in side tables
 * for free-text settings, named attributes, comments and tag fields. Validators, conditions,
 * dropdowns and type-specific data are handed to ValidatorDB, QuestionConditionDB, DropdownDB and
 * the question's own Persistable store, load and delete. Public methods take a pooled connection
 * from ConnectionPool2 and close it in finally, while the private helpers work on the connection
 * they are given, so a whole create, load or update runs on one connection. Question numbers are
 * 1-based positions within a survey, shifted by moveQuestion, insertQuestion and removeQuestion
 * and repaired by getQuestions.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.EntryInfo;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionTagFieldError;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.business.TypedValue;
import com.bridalix.survey.persistence.ExtrasPersistence;
import com.bridalix.survey.persistence.Persistable;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.QuestionPersistence;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds no instance state, only constants and the shared static logger, so one instance can serve
 * any number of questions; getQuestions also hands this instance to each QuestionRef it builds.
 */
public class QuestionDB implements QuestionPersistence {

	/**
	 * Names stored in OPS_QuestionAttribute.AttributeName and compared with equals in
	 * loadAttributes and updateAttribute, so they must match the stored names exactly, spaces
	 * included; verifyConditions rows are skipped on load.
	 */
	private static final String 	ATTR_VERIFY_CONDITIONS		= "verifyConditions";
	private static final String 	ATTR_CUSTOM_ID				= "customId";
	private static final String 	ATTR_IS_UP_TO_DATE			= "isUpToDate";
	private static final String 	ATTR_HIDDEN_QUESTION		= "hidden question";
	private static final String 	ATTR_ANS_ROTATION			= "ans rotation";
	private static final String 	ATTR_UPLOAD_TYPE			= "upload type";
	private static final String 	ATTR_WEIGHT					= "weight";
	private static final String 	ATTR_TEXT_BEFORE			= "text before";

	/**
	 * The count limit is kept as text in StringValue and parsed back to an int on load; the
	 * instructions live in BigTextValue.
	 */
	private static final String 	ATTR_UPLOAD_FILE_COUNT_LIMIT	= "uploadFileCountLimit";
	private static final String 	ATTR_UPLOAD_FILE_INSTRUCTIONS	= "uploadFileInstructions";

	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.QuestionDB");

	/**
	 * Used by create, which writes only identity, number, text, layout, survey and relation key;
	 * every other column of the row takes its database default.
	 */
	private static final String SQL_INSERT_QUESTION_SHORT = "INSERT INTO OPS_Question (QuestionId, QuestionNo, QuestionText, QuestionLayout, SurveyId, RelationKey) " +
														"VALUES (?, ?, ?, ?, ?, ?) ";

	/**
	 * Full insert used by createWithDetails; RelationKey receives Question.getRandomId() and
	 * loadQuestion reads it back into setRandomId.
	 */
	private static final String SQL_INSERT_QUESTION = "INSERT INTO OPS_Question (QuestionId, QuestionNo, DisplayNo, QuestionType, QuestionText, TextBefore, TextAfter, QuestionLayout, SurveyId, RelationKey) " +
														"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * The column order here fixes the indexes read in loadQuestion: 1 type, 2 display number, 3
	 * text, 4 text before, 5 text after, 6 layout, 7 survey id, 8 number, 9 relation key.
	 */
	private static final String SQL_SELECT_QUESTION = 	"SELECT QuestionType, DisplayNo, QuestionText, TextBefore, TextAfter, QuestionLayout, SurveyId, QuestionNo, RelationKey " +
														"FROM OPS_Question " +
														"WHERE\tQuestionId = ?";
	
	private static final String SQL_DELETE_QUESTION = 	"DELETE FROM OPS_Question " + 
														"WHERE QuestionId = ?";
	

	/**
	 * Rewrites every descriptive column of one question but leaves QuestionNo and SurveyId
	 * untouched, so update never moves a question or changes its survey.
	 */
	private static final String SQL_UPDATE_QUESTION = 	"UPDATE OPS_Question SET\t" +
														"DisplayNo = ? , " +
														"QuestionText = ? , " +
														"QuestionType = ? , " +
														"TextBefore = ? , " +
														"TextAfter = ? , " +
														"QuestionLayout = ? , " +
														"RelationKey = ? " +
														"WHERE\tQuestionId = ? ";
	
	/**
	 * One free-text row per question; loadQuestion treats the mere presence of a row as free text
	 * being switched on.
	 */
	private static final String SQL_INSERT_FREE_TEXT = 	"INSERT INTO OPS_QuestionFreeText (QuestionFreeTextId, QuestionId, Row_Count, Column_Count, Label, MaxLength, DataVar) VALUES (?, ?, ?, ?, ?, ?, ?) ";
	private static final String SQL_SELECT_FREE_TEXT = 	"SELECT Row_Count, Column_Count, Label, MaxLength, DataVar FROM OPS_QuestionFreeText WHERE\tQuestionId = ? ";
	private static final String SQL_DELETE_FREE_TEXT = 	"DELETE FROM OPS_QuestionFreeText WHERE QuestionId = ? ";
	
	/**
	 * First step of moveQuestion: the moved question's number becomes -1, which keeps it outside
	 * both shift ranges below and lets SQL_SET_PARKED_QUESTION_NO find it again afterwards.
	 */
	private static final String SQL_PARK_QUESTION_NO = 	"UPDATE OPS_Question SET QuestionNo = -1 WHERE QuestionNo = ? AND SurveyId = ? ";
	/**
	 * Used when moving forward: numbers in the range from exclusive to target inclusive drop by
	 * one, which frees the target number.
	 */
	private static final String SQL_SHIFT_NOS_DOWN_UP_TO = 	"UPDATE OPS_Question SET QuestionNo = QuestionNo - 1 " +
															"WHERE QuestionNo > ? AND " +
															"  QuestionNo <= ? AND " +
															" SurveyId = ? ";

	/**
	 * Used when moving backward: numbers from the target inclusive up to the old number exclusive
	 * rise by one, which frees the target number.
	 */
	private static final String SQL_SHIFT_NOS_UP_FROM_TO = 	"UPDATE " +
															"\tOPS_Question SET QuestionNo = QuestionNo + 1 " +
															"WHERE QuestionNo >= ? AND " +
															" QuestionNo < ? AND SurveyId = ? ";

	/**
	 * Final step of moveQuestion: the row parked at -1 takes the target number; any other row of
	 * the same survey still at -1 would be updated too, which moveQuestion logs as a multiple-row
	 * warning.
	 */
	private static final String SQL_SET_PARKED_QUESTION_NO = 	"UPDATE OPS_Question SET QuestionNo = ? " +
																"WHERE QuestionNo = -1 AND " +
																"SurveyId = ? ";


	/**
	 * After removing number n, every later question moves up one; with n = 3, numbers 4, 5 and 6
	 * become 3, 4 and 5.
	 */
	private static final String SQL_SHIFT_NOS_DOWN_FROM = 	"UPDATE OPS_Question SET QuestionNo = QuestionNo - 1 " +
															"WHERE QuestionNo > ? " +
															"AND SurveyId = ? ";

	/**
	 * Frees number n before an insert by raising n and every later number by one; inserting at 3
	 * turns 3 and 4 into 4 and 5.
	 */
	private static final String SQL_SHIFT_NOS_UP_FROM = 	"UPDATE OPS_Question SET QuestionNo = QuestionNo + 1 " +
															"WHERE QuestionNo >= ? " +
															"AND SurveyId = ? ";

	
	private static final String SQL_SELECT_ID_BY_NO = 	"SELECT QuestionId FROM OPS_Question WHERE" +
														"\t\tQuestionNo = ? AND" +
														" SurveyId = ? ";

	/**
	 * Ordered by number so getQuestions can compare each row with the next expected number and
	 * notice gaps and duplicates.
	 */
	private static final String SQL_SELECT_IDS_NOS_ORDERED = 	"SELECT QuestionId, QuestionNo FROM OPS_Question WHERE" +
																"\t\tSurveyId = ? ORDER BY" +
																"\tQuestionNo ";



	/**
	 * Value columns by index: 3 StringValue, 4 LongValue, 5 BigTextValue, 6 FloatValue; each
	 * attribute uses one of them and the rest carry null or zero placeholders.
	 */
	private static final String SQL_INSERT_ATTRIBUTE = "INSERT INTO OPS_QuestionAttribute " +
															"(QuestionAttributeId, AttributeName, StringValue, LongValue, BigTextValue, FloatValue, QuestionId) VALUES" +
															"\t(?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * CommentText receives EntryInfo's name, CommentBy its value and EntryDate its entry date as a
	 * long, as written by addQuestionComment and read back in the same mapping by
	 * loadQuestionComments.
	 */
	private static final String SQL_INSERT_COMMENT = "INSERT INTO OPS_QuestionComment " +
															"(QuestionCommentId, QuestionId, CommentText, CommentBy, EntryDate) VALUES" +
															"\t(?, ?, ?, ?, ?) ";
	
	private static final String SQL_SELECT_ATTRIBUTES = "SELECT QuestionAttributeId, AttributeName, StringValue, LongValue, BigTextValue, FloatValue, QuestionId " +
															"FROM OPS_QuestionAttribute WHERE QuestionId = ? ";

	private static final String SQL_SELECT_COMMENTS =	"SELECT QuestionCommentId, QuestionId, CommentText, CommentBy, EntryDate " +
														"FROM OPS_QuestionComment WHERE QuestionId = ? ";

	/**
	 * Counts comments across all questions of one survey through the join on questionId; COUNT
	 * yields one row even when nothing matches, so hasQuestionComments sees zero rather than an
	 * empty result.
	 */
	private static final String SQL_COUNT_COMMENTS_IN_SURVEY =	"SELECT COUNT(*) " +
														"FROM OPS_QuestionComment, OPS_Question " +
														"WHERE  OPS_QuestionComment.questionId = OPS_Question.questionId " +
														"AND    OPS_Question.surveyId = ?";

	/**
	 * Removes every row carrying this name for the question, so updateAttribute can insert a
	 * single fresh one afterwards.
	 */
	private static final String SQL_DELETE_ATTRIBUTE_BY_NAME = "DELETE FROM OPS_QuestionAttribute " +
															"WHERE AttributeName = ? AND QuestionId = ? ";

	private static final String SQL_DELETE_ATTRIBUTES = "DELETE FROM OPS_QuestionAttribute WHERE QuestionId = ? ";
	private static final String SQL_DELETE_COMMENTS = "DELETE FROM OPS_QuestionComment WHERE QuestionId = ? ";

	/**
	 * DropdownId is filled only for tag fields of type 1, whose options are stored by DropdownDB;
	 * other types write SQL NULL there.
	 */
	private static final String SQL_INSERT_TAG_FIELD =	"INSERT INTO OPS_QuestionTagField " +
														"(QuestionTagFieldId, TagFieldType, TagId, FieldSize, DropdownId, QuestionId, DataVar) " +
														"VALUES (?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Ordered by id so the tag-field list is loaded in a fixed order on every call.
	 */
	private static final String SQL_SELECT_TAG_FIELDS =	"SELECT QuestionTagFieldId, TagFieldType, TagId, FieldSize, DropdownId, DataVar " +
														"FROM OPS_QuestionTagField " +
														"WHERE\tQuestionId = ? ORDER BY QuestionTagFieldId";

	private static final String SQL_DELETE_TAG_FIELDS = "DELETE FROM OPS_QuestionTagField WHERE QuestionId = ?";
	
	
	private static final String SQL_UPDATE_QUESTION_NO =	"UPDATE OPS_Question SET QuestionNo = ? WHERE QuestionId = ?  ";
	
	/**
	 * Only the ids are read; delete removes each condition through QuestionConditionDB on the same
	 * connection.
	 */
	private static final String SQL_SELECT_CONDITION_IDS =	"SELECT QuestionConditionId FROM OPS_QuestionCondition WHERE QuestionId = ?";

	
	
	public QuestionDB() {
	}


	/**
	 * Minimal insert of the question row
	 */
	@Override
	public void create(Question question, int questionNo, long surveyId)
	{
		// The outer try lets rethrow pass any failure, PersistenceException included, out of a
		// method whose signature declares none; the inner try only maps SQLException and releases
		// resources.
		try
		{
			PreparedStatement ps = null;
			Connection conn = null;
			
			try
			{
				conn = ConnectionPool2.getConnection();
				// The new id is set on the question before the insert runs, so the object keeps it
				// even when the insert then fails.
				question.setQuestionId(SequenceManager.nextIdWithConnection(conn, 7));
				ps = conn.prepareStatement(SQL_INSERT_QUESTION_SHORT);

				ps.setLong(1, question.getQuestionId());
				ps.setInt(2, questionNo);

				String questionText = question.getQuestionText();
				// A null text is stored as an empty string; loadQuestion applies the same rule
				// when reading a null column.
				if (questionText == null)
					questionText = "";

				ps.setString(3, questionText);
				ps.setString(4, question.getQuestionLayout());
				ps.setLong(5, surveyId);
				ps.setString(6, question.getRandomId());
				
				// Exactly one row must be added; any other count becomes a PersistenceException
				// with code 2.
				if (ps.executeUpdate() != 1)
					throw new PersistenceException(2, "QuestionDB.create(): No row added for question " + questionNo + ", survey " + surveyId);
			}
			catch (SQLException sqle)
			{
				throw new PersistenceException("QuestionDB.create(): " + sqle.toString(), ps);
			}
			finally
			{
				if (ps != null)
				{
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.create():Cannot close PreparedStatement\n" + e.getMessage());
					}
				}
				if (conn != null)
				{
					try
					{
						conn.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.create():Cannot close Connectopn\n" + e.getMessage());
					}
				}
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	

	
	
	/**
	 * Inserts the full row and then, on the same connection, the flagged attributes, tag fields,
	 * type-specific data, validators and, when enabled, the free-text row. No commit or rollback
	 * is issued here, so what becomes of rows written before a failure depends on the pooled
	 * connection's own settings.
	 */
	@Override
	public void createWithDetails(Question question, int questionNo, long surveyId) throws PersistenceException
	{
		PreparedStatement ps = null;
		Connection conn = null;

		try
		{
			conn = ConnectionPool2.getConnection();
			long newQuestionId = SequenceManager.nextIdWithConnection(conn, 7);
			question.setQuestionId(newQuestionId);

			ps = conn.prepareStatement(SQL_INSERT_QUESTION);

			ps.setLong(1, question.getQuestionId());
			ps.setInt(2, questionNo);
			ps.setString(3, question.getDisplayNo());
			ps.setInt(4, question.getQuestionType());

			String questionText = question.getQuestionText();
			if (questionText == null)
				questionText = "";
			ps.setString(5, questionText);

			ps.setString(6, question.getTextBefore());
			ps.setString(7, question.getTextAfter());
			ps.setString(8, question.getQuestionLayout());
			ps.setLong(9, surveyId);
			ps.setString(10, question.getRandomId());

			if (ps.executeUpdate() != 1)
				throw new PersistenceException(2, "QuestionDB.create(): No row added for question " + questionNo + ", survey " + surveyId);

			// false limits the map attributes to those whose set flag is raised; the fixed
			// attributes are written whenever they differ from their defaults.
			storeAttributes(question, conn, false);
			storeTagFields(question, conn);
			// special question types have extra storage
			if (question.getQuestionType() != Question.QUESTION_NO_TYPE)
				((Persistable) question).store(conn);

			// Validators are keyed by the id assigned above, so this call has to follow
			// setQuestionId.
			new ValidatorDB().storeValidators(question.getValidators(), newQuestionId, conn);

			// The question insert is closed before ps is reused, and clearing ps keeps the finally
			// block from closing it again if the free-text branch is skipped.
			ps.close();
			ps = null;

			if (question.isFreeTextOn())
			{
				ps = conn.prepareStatement(SQL_INSERT_FREE_TEXT);

				ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 54));
				ps.setLong(2, question.getQuestionId());
				ps.setInt(3, question.getFreeTextRows());
				ps.setInt(4, question.getFreeTextColumns());
				ps.setString(5, question.getFreeTextLabel());
				ps.setInt(6, question.getFreeTextMaxLength());
				ps.setString(7, question.getFreeTextDataVar());

				ps.executeUpdate();
			}

		} catch (SQLException sqle)
		{
			throw new PersistenceException("QuestionDB.create(): " + sqle.toString(), ps);

		} finally
		{
			if (ps != null)
			{
				try
				{
					ps.close();
				} catch (Exception e)
				{
					log.warn("QuestionDB.create():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (conn != null)
			{
				try
				{
					conn.close();
				}catch (Exception e)
				{
					log.warn("QuestionDB.create():Cannot close Connectopn\n" + e.getMessage());
				}
			}
		}
	}
	
	
	/**
	 * Load a question based on unique Id.
	 * 
	 * @param	survey2	A Survey2 instance
	 * @param   questionId	a unique Id
	 * @param conn the connection to use, or null to open a new one
	 * @return	a Question object
	 * @throws PersistenceException
	 */
	private Question loadQuestion(Survey2 survey2, long questionId, Connection conn)	throws PersistenceException
	{
		// Reads the main row, builds the matching Question subclass, then fills in free text,
		// attributes, tag fields and validators. With a null conn the method opens and later
		// closes its own connection; a passed connection is left open for the caller, which
		// getQuestions and loadQuestionByNo rely on.
		PreparedStatement ps = null;
		ResultSet rs = null;
		Question q = null;
		Persistable qSub = null;
		boolean newConnection = false;

		try
		{
			if (conn == null)
			{
				newConnection = true;
				conn = ConnectionPool2.getConnection();
			}

			ps = conn.prepareStatement(SQL_SELECT_QUESTION);
			ps.setLong(1, questionId);
			rs = ps.executeQuery();

			// A missing row raises PersistenceException with code 3; getQuestions catches it and
			// puts a placeholder question in that position.
			if (!rs.next())
				throw new PersistenceException(3,
						"QuestionDB.load(): question with id " + questionId + " not found in the storage");

			int questionType = rs.getInt(1);
			String displayNo = rs.getString(2);
			String questionText = rs.getString(3);
			String textBefore = rs.getString(4);
			String textAfter = rs.getString(5);
			String questionLayout = rs.getString(6);
			long surveyId = rs.getLong(7);
			int questionNo = rs.getInt(8);
			String relationKey = rs.getString(9);

			// The row is copied into locals and its statement closed before the subclass loads,
			// which run their own statements on this same connection.
			ps.close();
			rs.close();
			rs = null;
			ps = null;

			// Types 1 to 5 select a subclass that loads its own extra data; any other value gives
			// a plain Question. The common fields below are set after that load, so they override
			// anything the load set for the same fields.
			switch (questionType)
			{
			case 1:
				qSub = new QuestionRating(questionId);
				qSub.load(survey2, conn);
				break;
			case 2:
				qSub = new QuestionNumeric(questionId);
				qSub.load(survey2, conn);
				break;
			case 3:
				qSub = new QuestionMultiple(questionId);
				qSub.load(survey2, conn);
				break;
			case 4:
				qSub = new QuestionMatrix(questionId);
				qSub.load(survey2, conn);
				break;
			case 5:
				qSub = new QuestionDropdown(questionId);
				qSub.load(survey2, conn);
				break;
			default:
				q = new Question(questionId);
			}

			// pick up Question from special if instantiated
			if (qSub != null)
				q = (Question) qSub;

			q.setDisplayNo(displayNo);
			if (questionText == null)
				q.setQuestionText("");
			else
				q.setQuestionText(questionText);
			q.setQuestionType(questionType);
			// This value can still be replaced by a stored text before attribute, because
			// loadAttributes runs further down.
			q.setTextBefore(textBefore);
			q.setTextAfter(textAfter);
			q.setQuestionLayout(questionLayout);
			q.setRandomId(relationKey);

			ps = conn.prepareStatement(SQL_SELECT_FREE_TEXT);
			ps.setLong(1, q.getQuestionId());
			rs = ps.executeQuery();
			// The existence of a free-text row switches free text on; no row switches it off.
			if (rs.next())
			{
				q.setFreeTextOn(true);
				q.setFreeTextRows(rs.getInt(1));
				q.setFreeTextColumns(rs.getInt(2));
				q.setFreeTextLabel(rs.getString(3));
				q.setFreeTextMaxLength(rs.getInt(4));
				q.setFreeTextDataVar(rs.getString(5));
			} else
				q.setFreeTextOn(false);

			loadAttributes(q, conn);
			ArrayList tagFields = loadTagFields(questionId, conn);
			// For the main survey the stored tag fields are compared with the tags found in the
			// question text and a mismatch adds a survey issue naming the stored question number;
			// other surveys take the stored list unchanged.
			if (survey2.isMainSurvey())
			{
				// Just store the tag fields temporarily so that we can compare them later to the one in the text
				q.setTempTagFields(tagFields);

				// Make sure the tag fields are in sync with the text. Report any error.
				QuestionTagFieldError tagFieldError = q.syncTagFieldsFromText();
				if (tagFieldError != null && !tagFieldError.isEmpty())
					survey2.addSurveyIssue(new TypedValue(1, "" + questionNo, "loadSurvey.error.questionIntextElem", false));
			} else
			{
				// Otherwise the tag fields are set directly
				q.setTagFields(tagFields);
			}

			// Outside the main survey the validators are looked up with the survey's account id in
			// place of the survey id.
			if (!survey2.isMainSurvey())
				surveyId = survey2.getAccountId();

			// questionNo is the value read from the row, which getQuestions has already corrected
			// through updateQuestionNo before calling here.
			q.setValidators(new ValidatorDB().getValidators(q, surveyId, questionNo, conn));

		}
		catch (SQLException e)
		{
			throw new PersistenceException("QuestionDB.load(): " + e.toString(), ps);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
					log.warn("QuestionDB.load():Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
					log.warn("QuestionDB.load():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (newConnection && conn != null)
			{
				try
				{
					conn.close();
				}
				catch (Exception e)
				{
					log.warn("QuestionDB.load():Cannot close Connection\n" + e.getMessage());
				}
			}
		}

		return q;
	}

	
	/**
	 * Load a question based on survey id and question no
	 */
	@Override
	public Question loadQuestionByNo(Survey2 survey, int questionNo)
	{
		try
		{
			long questionId = -1;
			PreparedStatement ps = null;
			ResultSet rs = null;
			Connection conn = null;
			long surveyId = survey.getSurveyId();
			
			try
			{
				conn = ConnectionPool2.getConnection();
				ps = conn.prepareStatement(SQL_SELECT_ID_BY_NO);
				
				ps.setInt(1, questionNo);
				ps.setLong(2, surveyId);
				
				rs = ps.executeQuery();
				if (!rs.next())
					throw new PersistenceException(3, "QuestionDB.load(): question number " +
							questionNo + " for survey " + surveyId + " not found in the storage.");
				
				questionId = rs.getLong(1);
				
				// Check for more rows, which should not be possible. The number is unique in a survey
				if (rs.next())
					log.warn("QuestionDB.load(): Multiple rows matching question no " + questionNo + " surveyId " + surveyId + " found in the storage");
				
				// Passing conn makes loadQuestion use this connection and leave closing it to the
				// finally block below, which runs after loadQuestion has returned its result.
				return loadQuestion(survey, questionId, conn);
			} 
			catch (SQLException e)
			{
				throw new PersistenceException("QuestionDB.load(): " + e.toString(), ps);
			}
			finally
			{
				if (rs != null)
				{
					try
					{
						rs.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.load():Cannot close ResultSet\n" + e.getMessage());
					}
				}
				if (ps != null)
				{
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.load():Cannot close PreparedStatement\n" + e.getMessage());
					}
				}
				if (conn != null)
				{
					try
					{
						conn.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.load():Cannot close Connection\n" + e.getMessage());
					}
				}
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	
	
	@Override
	public void delete(Question question)
	{
		// Removes dependent rows first and the OPS_Question row last, all on one connection:
		// conditions, free text, attributes, comments, tag fields with their dropdowns,
		// validators, then type-specific data. Later question numbers are not shifted here;
		// removeQuestion does that after calling this method.
		try
		{
			PreparedStatement ps = null;
			Connection conn = null;
			ResultSet rs = null;
			
			if (log.isDebugEnabled())
				log.debug("QuestionDB.delete(): Deleting question w/id: " + question.getQuestionId());
			
			try
			{
				conn = ConnectionPool2.getConnection();
				
				QuestionConditionDB qcDB = new QuestionConditionDB();
				// Delete question conditions
				ps = conn.prepareStatement(SQL_SELECT_CONDITION_IDS);
				ps.setLong(1, question.getQuestionId());
				rs = ps.executeQuery();
				// Each condition is deleted while this result set is still open on the same
				// connection.
				while (rs.next())
					qcDB.delete(rs.getLong(1), conn);
				
				ps.close();
				ps = null;


				// Remove the free text row if any
				if (question.isFreeTextOn())
				{
					// Runs only when the in-memory free-text flag is on, so a stored free-text row
					// stays in place for a question object whose flag is off.
					ps = conn.prepareStatement(SQL_DELETE_FREE_TEXT);
					ps.setLong(1, question.getQuestionId());

					int rows = ps.executeUpdate();

					if (rows < 1)
						log.warn("QuestionDB.delete(): No freetext rows removed for question " + question.getQuestionId());
					else if (rows > 1)
						log.warn("QuestionDB.delete(): multiple freetext rows removed for question " + question.getQuestionId());

					ps.close();
					ps = null;
				}

				// Remove the attributes
				deleteAttributes(question.getQuestionId(), conn);

				deleteComments(question.getQuestionId(), conn);

				deleteTagFields(question.getQuestionId(), conn);

				new ValidatorDB().deleteValidators(question.getQuestionId(), conn);

				// special question types have extra storage
				if (question.getQuestionType() != Question.QUESTION_NO_TYPE)
					((Persistable) question).delete(conn);

				// Delete the main question record
				ps = conn.prepareStatement(SQL_DELETE_QUESTION);
				ps.setLong(1, question.getQuestionId());

				int rows = ps.executeUpdate();

				// Row counts are only logged; a missing question row does not raise an error.
				if (rows < 1)
					log.warn("QuestionDB.delete(): No rows removed for question " + question.getQuestionId());
				else if (rows > 1)
					log.warn("QuestionDB.delete(): multiple rows removed for question " + question.getQuestionId());
			}
			catch (SQLException e)
			{
				// Unlike most methods here, the full stack trace goes into the exception message.
				throw new PersistenceException("QuestionDB.delete(): " + Utilities.getStackTraceAsString(e), ps);
			}
			finally
			{
				if (rs != null)
				{
					try
					{
						rs.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.delete():Cannot close ResultSet\n" + e.getMessage());
					}
				}
				if (ps != null)
				{
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.delete():Cannot close PreparedStatement\n" + e.getMessage());
					}
				}
				if (conn != null)
				{
					try
					{
						conn.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.delete():Cannot close Connection\n" + e.getMessage());
					}
				}
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	

	/**
	 * Replaces the stored data of a question with the data of a new question object.
	 * 
	 * @param oldQuestion The old question already in the DB
	 * @param newQuestion The new question with the same questionId
	 */
	@Override
	public void update(Question oldQuestion, Question newQuestion)
	{
		try
		{
			PreparedStatement ps = null;
			Connection conn = null;

			// Every side table is replaced, not merged: attributes, tag fields, validators and the
			// free-text row are deleted and written again from newQuestion. Type-specific data is
			// deleted through oldQuestion and stored through newQuestion, so a changed type drops
			// the old subtype rows.
			long questionId = oldQuestion.getQuestionId();

			// Make sure the input objects have the same questions id
			if (oldQuestion.getQuestionId() != newQuestion.getQuestionId())
			{
				// Both objects must carry the same id; the check runs before a connection is
				// taken, so a mismatch touches nothing in the database.
				throw new IllegalArgumentException("QuestionDB.updateType(): " +
						"New questionId " + newQuestion.getQuestionId() + " is not the same as the old one " +
								oldQuestion.getQuestionId());
			}

			try
			{
				conn = ConnectionPool2.getConnection();

				deleteAttributes(questionId, conn);
				// true makes storeAttributes walk every key of the attribute map instead of only
				// the flagged ones, though only when at least one set flag exists.
				storeAttributes(newQuestion, conn, true);

				ps = conn.prepareStatement(SQL_UPDATE_QUESTION);
				ps.setString(1, newQuestion.getDisplayNo());

				String questionText = newQuestion.getQuestionText();
				if (questionText == null)
					questionText = "";
				ps.setString(2, questionText);

				ps.setInt(3, newQuestion.getQuestionType());
				ps.setString(4, newQuestion.getTextBefore());
				ps.setString(5, newQuestion.getTextAfter());
				ps.setString(6, newQuestion.getQuestionLayout());
				ps.setString(7, newQuestion.getRandomId());
				ps.setLong(8, newQuestion.getQuestionId());

				int rows = ps.executeUpdate();

				ps.close();
				ps = null;

				if (rows < 1)
					log.warn("QuestionDB.update(): No rows have been updated for question " + questionId);
				else if (rows > 1)
					log.warn("QuestionDB.update(): multiple rows updated for question " + questionId);

				// Replace any special question data when the type changes
				if (oldQuestion.getQuestionType() != Question.QUESTION_NO_TYPE)
					((Persistable) oldQuestion).delete(conn);

				if (newQuestion.getQuestionType() != Question.QUESTION_NO_TYPE)
					((Persistable) newQuestion).store(conn);

				deleteTagFields(questionId, conn);
				storeTagFields(newQuestion, conn);

				ExtrasPersistence dblv = new ValidatorDB();
				dblv.deleteValidators(questionId, conn);
				dblv.storeValidators(newQuestion.getValidators(), questionId, conn);

				// The free-text row is always deleted first, so zero removed rows is normal here
				// and only more than one is logged; a new row follows only when newQuestion has
				// free text on.
				ps = conn.prepareStatement(SQL_DELETE_FREE_TEXT);
				ps.setLong(1, questionId);

				rows = ps.executeUpdate();

				if (rows > 1)
					log.warn("QuestionDB.update(): multiple freetext rows removed for question " + oldQuestion.getQuestionId());

				ps.close();
				ps = null;

				if (newQuestion.isFreeTextOn())
				{
					ps = conn.prepareStatement(SQL_INSERT_FREE_TEXT);

					ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 54));
					ps.setLong(2, newQuestion.getQuestionId());
					ps.setInt(3, newQuestion.getFreeTextRows());
					ps.setInt(4, newQuestion.getFreeTextColumns());
					ps.setString(5, newQuestion.getFreeTextLabel());
					ps.setInt(6, newQuestion.getFreeTextMaxLength());
					ps.setString(7, newQuestion.getFreeTextDataVar());

					rows = ps.executeUpdate();
				}
			} catch (SQLException sqle)
			{
				throw new PersistenceException("QuestionDB.update(): " + sqle.toString(), ps);
			} finally
			{
				if (ps != null)
				{
					try
					{
						ps.close();
					} catch (Exception e)
					{
						log.warn("QuestionDB.update():Cannot close PreparedStatement\n" + e.getMessage());
					}
				}
				if (conn != null)
				{
					try
					{
						conn.close();
					} catch (Exception e)
					{
						log.warn("QuestionDB.update():Cannot close Connection\n" + e.getMessage());
					}
				}
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	
	
	@Override
	public void moveQuestion(int fromNo, int toNo, long surveyId)
	{
		try
		{
			// Equal numbers return before any connection is taken.
			if (fromNo == toNo)
				return;
			
			PreparedStatement ps = null;
			Connection conn = null;
			
			try
			{
				conn = ConnectionPool2.getConnection();
				
				// Change the number to -1 for the question that should be moved
				ps = conn.prepareStatement(SQL_PARK_QUESTION_NO);
				ps.setInt(1, fromNo);
				ps.setLong(2, surveyId);
				
				// If no question has fromNo, nothing is parked, the shift still runs and the last
				// step finds no -1 row; each of these cases is only logged.
				int updatedRows = ps.executeUpdate();
				if (updatedRows < 1)
					log.warn("QuestionDB.moveQuestion(): No rows have been updated for question number " + fromNo + ", survey " + surveyId);
				else if (updatedRows > 1)
					log.warn("QuestionDB.moveQuestion(): multiple rows updated for question number " + fromNo + ", survey " + surveyId);
				
				ps.close();
				ps = null;
				
				// Moving 2 to 5: 2 is parked at -1, 3, 4 and 5 become 2, 3 and 4, then -1 becomes
				// 5. Moving 5 to 2: 5 is parked, 2, 3 and 4 become 3, 4 and 5, then -1 becomes 2.
				if (fromNo < toNo)
				{
					// Move the questions [questionNo + 1  to toNo] one row up
					ps = conn.prepareStatement(SQL_SHIFT_NOS_DOWN_UP_TO);
					ps.setInt(1, fromNo);
					ps.setInt(2, toNo);
					ps.setLong(3, surveyId);
					
					ps.executeUpdate();

				} else {
					// Move questions in the range [questionNo - 1 down to toNo] one row down
					ps = conn.prepareStatement(SQL_SHIFT_NOS_UP_FROM_TO);
					ps.setInt(1, toNo);
					ps.setInt(2, fromNo);
					ps.setLong(3, surveyId);
					
					ps.executeUpdate();
				}
				
				ps.close();
				ps = null;
				
				ps = conn.prepareStatement(SQL_SET_PARKED_QUESTION_NO);
				ps.setInt(1, toNo);
				ps.setLong(2, surveyId);
				updatedRows = ps.executeUpdate();
				
				if (updatedRows < 1)
					log.warn("QuestionDB.moveQuestion(): No rows updated for question number " + toNo + ", survey " + surveyId);
				else  if (updatedRows > 1)
					log.warn("QuestionDB.moveQuestion(): multiple rows updated for question number " + toNo + ", survey " + surveyId);
			}
			catch (SQLException e)
			{
				throw new PersistenceException("QuestionDB.moveQuestion():  " + e.toString(), ps);
			}
			finally
			{
				if (ps != null)
				{
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.moveQuestion():Cannot close PreparedStatement\n" + e.getMessage());
					}
				}
				if (conn != null)
				{
					try
					{
						conn.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.moveQuestion():Cannot close Connection\n" + e.getMessage());
					}
				}	
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}



	/**
	 * Load all questions for a given survey, ordered by questionNo. If the database 
	 * contain 'holes' in the no-order, these are patched (and the DB number corrected).
	 * The renumbering and any question that cannot be loaded are reported in the errors list.
	 *
	 * @param survey with survey Id
	 * @param errors list receiving the reported load errors
	 * @return  List with question objects in order
	 * @throws PersistenceException
	 */
	@Override
	public ArrayList getQuestions(Survey2 survey, ArrayList errors) throws PersistenceException
	{
		ArrayList qList = null;
		ArrayList qRefs = new ArrayList(100);
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int questionNo;
		long questionId = 0;
		int expectedQuestionNo = 1;
		boolean changedOrder = false;
		
		long surveyId = survey.getSurveyId();

		try
		{
			conn = ConnectionPool2.getConnection();
			
			// first create a ref list with all questions in the survey in question number order
			ps = conn.prepareStatement(SQL_SELECT_IDS_NOS_ORDERED);
			ps.setLong(1, surveyId);
			rs = ps.executeQuery();
			
			qRefs = new ArrayList(50);
			// Only ids and numbers are collected in this pass; no question is loaded yet.
			while (rs.next())
			{
				questionId = rs.getLong(1);
				questionNo = rs.getInt(2);
				
				// Only load the question refs here
				qRefs.add(new QuestionRef(this, questionId, questionNo));
			}
			
			// The first connection is closed before loading starts; each question below gets its
			// own connection, closed at the end of its loop pass.
			rs.close();
			rs = null;
			ps.close();
			ps = null;
			conn.close();
			conn = null;
			
			
			qList = new ArrayList(100);
			for (int i = 0; i < qRefs.size(); i++)
			{
				conn = ConnectionPool2.getConnection();
				QuestionRef qr = (QuestionRef) qRefs.get(i);
				questionId = qr.getQuestionId();
				questionNo = qr.getQuestionNo();
				
				// expectedQuestionNo counts 1, 2, 3 and so on, and any stored number that differs
				// is rewritten to it: stored 1, 2, 4, 4 become 1, 2, 3, 4, and stored 1, 1, 2
				// become 1, 2, 3. The out-of-sequence report is added only once per call.
				if (questionNo != expectedQuestionNo)
				{
					if (!changedOrder)
					{
						log.warn("QuestionDB.getQuestions(): questions out of order, survey " + surveyId);
						// Report that the questions will be renumbered
						errors.add(new TypedValue(4, "loadSurvey.error.questionsOutOfSequence"));
						changedOrder = true;
					}
					questionNo = expectedQuestionNo;
					// The corrected number is written before loadQuestion runs, so the loaded
					// question and its validators already see the new number.
					updateQuestionNo(questionId, questionNo, conn);
				}
				Question q = null;
				try
				{
					// Any exception from loadQuestion yields a placeholder question marked
					// invalid, so the list keeps one entry per stored row; errors must be non-null
					// whenever a load fails or a number is repaired.
					q = loadQuestion(survey, questionId, conn);
				}
				catch (Exception e)
				{
					// If an exception is thrown we make a cover question and
					// report to the user that the question cannot be loaded. The 
					// exception is logged.

					Utilities.logException(null, e, "QuestionDB.getQuestions(): question " + questionId + " in survey " + surveyId);

					errors.add(new TypedValue(1, "" + expectedQuestionNo, "loadSurvey.error.questionCannotBeLoaded", false));

					q = new Question(questionId);
					q.setQuestionText("An error has occurred in the question.");
					q.setValid(false);
				}
				// questionNo now always equals expectedQuestionNo, which is i + 1, so this adds at
				// the end of the list.
				qList.add(questionNo - 1, q);
				expectedQuestionNo++;

				// Close the connection inside the loop
				conn.close();
				conn = null;
			}

		}
		catch (SQLException e)
		{
			throw new PersistenceException("QuestionDB.getQuestions():  " + e.toString(), ps);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
					log.warn("QuestionDB.getQuestions():Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
					log.warn("QuestionDB.getQuestions():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (Exception e)
				{
					log.warn("QuestionDB.getQuestions():Cannot close Connection\n" + e.getMessage());
				}
			}
		}
		// A survey without questions gives an empty list; when the first query fails, an exception
		// is thrown instead of returning.
		return qList;
	}

	
	
	@Override
	public void removeQuestion(Question question, int questionNo, long surveyId)
	{
		try
		{
			PreparedStatement ps = null;
			Connection conn = null;
			
			try
			{
				// delete takes its own pooled connection and finishes before this connection
				// shifts later numbers; questionNo must be the removed question's number, since it
				// is not read from the question.
				conn = ConnectionPool2.getConnection();

				// Remove the row from the database
				delete(question);
				
				// Set move the subsequent questions one row up
				ps = conn.prepareStatement(SQL_SHIFT_NOS_DOWN_FROM);
				ps.setInt(1, questionNo);
				ps.setLong(2, surveyId);
				
				ps.executeUpdate();
				
			}
			catch (SQLException e)
			{
				throw new PersistenceException("QuestionDB.deleteQuestion(): " + e.toString(), ps);
			}
			finally
			{
				if (ps != null)
				{
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.deleteQuestion():Cannot close PreparedStatement\n" + e.getMessage());
					}
				}
				if (conn != null)
				{
					try
					{
						conn.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.deleteQuestion():Cannot close Connection\n" + e.getMessage());
					}
				}	
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	
	
	@Override
	public void insertQuestion(Question q, int questionNo, long surveyId)
	{
		try
		{
			PreparedStatement ps = null;
			Connection conn = null;
			// retryNo counts failed shift attempts: the shift runs up to five times, and the fifth
			// failure raises PersistenceException.
			int retryNo = 0;
			
			try
			{
				// This connection only runs the shift; create then opens its own connection and
				// writes the minimal row at the freed number, so q's attributes, tag fields and
				// type data are not stored by this method.
				conn = ConnectionPool2.getConnection();
				
				// Make sure the subsequent questions are one row shifted down
				ps = conn.prepareStatement(SQL_SHIFT_NOS_UP_FROM);
				ps.setInt(1, questionNo);
				ps.setLong(2, surveyId);
				while (true)
				{
					try
					{
						ps.executeUpdate();
						// Update succeeded - continue
					}
					catch (SQLException sqle)
					{
						// If retry failed to often, escalate, else report the failed retry attempt
						if (retryNo == 4)
						{
							throw new PersistenceException("QuestionDB.insertQuestion(): " + sqle.toString(), ps);
						}
						else
						{
							log.warn("QuestionDB.insertQuestion(): could not move questions after q " + questionNo + " after tries: " + retryNo);
							retryNo++;
							continue;
						}
					}
					// If we come down here there was no exception and we can leave the 'while' loop
					break;
				}
				
				// Now create the new question with the given no
				create(q, questionNo, surveyId);
				
				return;
			}
			catch (SQLException e)
			{
				throw new PersistenceException("QuestionDB.insertQuestion(): " + e.toString(), ps);
			}
			finally
			{
				if (ps != null)
				{
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.insertQuestion():Cannot close PreparedStatement\n" + e.getMessage());
					}
				}
				if (conn != null)
				{
					try
					{
						conn.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.insertQuestion():Cannot close Connection\n" + e.getMessage());
					}
				}	
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}


	/**
	 * Loads the question comments based on the question Id.
	 * @param questionId a long value representing a question Id
	 * @return an ArrayList of EntryInfo objects. The arraylist will be empty if no data is found
	 * @see EntryInfo
	 */
	public ArrayList loadQuestionComments(long questionId)
	{
		try
		{
			Connection conn = null;
			PreparedStatement ps = null;
			ResultSet rs = null;

			ArrayList commentList = new ArrayList();

			try
			{
				conn = ConnectionPool2.getConnection();

				ps = conn.prepareStatement(SQL_SELECT_COMMENTS);
				ps.setLong(1, questionId);

				rs = ps.executeQuery();

				// The comment id and question id columns are read by the query but not copied; a
				// question without comments gives an empty list.
				while(rs.next())
				{
					EntryInfo ei = new EntryInfo();
					ei.setName(rs.getString(3));
					ei.setValue(rs.getString(4));
					ei.setEntryDate(rs.getLong(5));
					commentList.add(ei);
				}

			}catch(SQLException sqle)
			{
				throw new PersistenceException("QuestionDB.loadQuestionComments(): " + sqle.toString(), ps);
			}finally{

				if (rs != null)
				{
					try
					{
						rs.close();
					}catch (Exception e)
					{
						log.warn("QuestionDB.loadQuestionComments(): Cannot close ResultSet\n: " + e.getMessage());
					}
				}

				if (ps != null)
				{
					try
					{
						ps.close();
					}catch (Exception e)
					{
						log.warn( "SurveyDB.loadQuestionComments(): Cannot close PreparedStatement\n: " + e.getMessage());
					}
				}
				if (conn != null)
				{
					try
					{
						log.debug("SurveyDB.getSurveyComments(): Closing the connection");
						conn.close();
					}catch (Exception e)
					{
						log.warn("SurveyDB.getSurveyComments(): Cannot close Connection\n: " + e.getMessage());
					}
				}
			}

			return commentList;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}


	/**
	 * Checks if a survey instance contains any comments to its questions.
	 * @param surveyId a long value.
	 * @return true if there are comments, false otherwise.
	 */
	@Override
	public boolean hasQuestionComments(long surveyId)
	{
		try
		{
			boolean qcavailable = false;

			Connection conn = null;
			PreparedStatement ps = null;
			ResultSet rs = null;

			try
			{
				conn = ConnectionPool2.getConnection();

				ps = conn.prepareStatement(SQL_COUNT_COMMENTS_IN_SURVEY);
				ps.setLong(1, surveyId);

				rs = ps.executeQuery();

				// The result is false unless the count is above zero.
				if (rs.next())
				{
					if (rs.getLong(1) > 0)
						qcavailable = true;
					else
						qcavailable = false;
				}
			}
			catch (SQLException sqle)
			{
				throw new PersistenceException("QuestionDB.hasQuestionCommentsAvailable(): " + sqle.toString(), ps);
			}
			finally
			{
				if (rs != null)
				{
					try
					{
						rs.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.hasQuestionCommentsAvailable(): Cannot close ResultSet\n: " + e.getMessage());
					}
				}

				if (ps != null)
				{
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						log.warn( "QuestionDB.hasQuestionCommentsAvailable(): Cannot close PreparedStatement \n" + e.getMessage());
					}
				}
				if (conn != null)
				{
					try
					{
						conn.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.hasQuestionCommentsAvailable():Cannot close Connection\n" + e.getMessage());
					}
				}
			}
			return qcavailable;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}



	/**
	 * Load all attributes form one question.
	 * The attributes have their type specific values in their
	 * natural column
	 * 
	 * @param q the question receiving the attributes
	 * @param conn DB connection
	 * @throws PersistenceException
	 */
	private void loadAttributes(Question q, Connection conn) throws PersistenceException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			ps = conn.prepareStatement(SQL_SELECT_ATTRIBUTES);
			ps.setLong(1, q.getQuestionId());

			rs = ps.executeQuery();

			// Each row is dispatched on its name and read from the column that name is stored in:
			// weight, upload type and panelAttributeId from LongValue, the boolean flags as the
			// text true in StringValue, upload file instructions and multChoiceFilterData from
			// BigTextValue.
			while (rs.next())
			{
				// A non-numeric uploadFileCountLimit value makes Integer.parseInt throw
				// NumberFormatException, which is not caught by the SQLException handler and
				// leaves this method unwrapped.
				String attrName = rs.getString(2);
				if (attrName.equals(ATTR_TEXT_BEFORE))
					q.setTextBefore(rs.getString(3));
				else if (attrName.equals(ATTR_WEIGHT))
					q.setWeight(rs.getInt(4));
				else if (attrName.equals(ATTR_UPLOAD_TYPE))
					q.setUploadType(rs.getInt(4));
				else if (attrName.equals(ATTR_ANS_ROTATION))
					q.setAnswerRotation(rs.getString(3).equals("true") ?
																true : false);
				else if (attrName.equals(ATTR_UPLOAD_FILE_COUNT_LIMIT))
					q.setUploadFileCountLimit(Integer.parseInt(rs.getString(3)), false);
				else if (attrName.equals(ATTR_UPLOAD_FILE_INSTRUCTIONS))
					q.setUploadFileInstructions(rs.getString(5), false);
				else if (attrName.equals(ATTR_HIDDEN_QUESTION))
					q.setHiddenQuestion(rs.getString(3).equals("true") ?
																true : false);
				else if (attrName.equals(ATTR_IS_UP_TO_DATE))
					q.setIsUpToDate(rs.getString(3).equals("true") ?
																 true : false);
				else if (attrName.equals(ATTR_CUSTOM_ID))
					q.setCustomId(rs.getString(3));
				else if (attrName.equals("panelAttributeId"))
					q.setLastModified(rs.getLong(4));
				else if (attrName.equals("panelAttributeName"))
					q.setAttributeSilently("panelAttributeName", rs.getString(3));
				else if (attrName.equals("disabledForPanelist"))
					q.setAttributeSilently("disabledForPanelist", rs.getString(3));
				else if (attrName.equals("multChoiceFilterData"))
					q.setAttributeSilently("multChoiceFilterData", rs.getString(5));
				else if (attrName.equals("uploadFileTypes"))
				{
					// Square brackets are stripped before parsing, so a stored [a, b] is passed on
					// as a, b; null is passed through as null.
					String uploadFileTypes = rs.getString(3);
					if (uploadFileTypes != null)
						uploadFileTypes = uploadFileTypes.replace("[", "").replace("]", "");
					q.parseUploadTypes(uploadFileTypes);
				}
				else
				{
					// Any name without its own branch, other than verifyConditions, is copied into
					// the generic attribute map when its StringValue is non-null.
					if (ATTR_VERIFY_CONDITIONS.equals(attrName))
						continue;
					String value = rs.getString(3);
					if (value != null)
						q.setAttribute(attrName, value);
				}

			}
		}
		catch (SQLException e)
		{
			throw new PersistenceException("QuestionDB.loadQuestionAttributes():" + e.toString(), ps);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
					log.warn("QuestionDB.loadQuestionAttributes():Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
					log.warn("QuestionDB.loadQuestionAttributes():Cannot close PrepareStatement\n " + e.getMessage());
				}
			}
		}
	}

	
	@Override
	public void updateAttribute(Question question, String attrName)
	{
		try
		{
			PreparedStatement ps = null;
			Connection conn = null;

			try
			{
				conn = ConnectionPool2.getConnection();

				// Delete then insert leaves exactly one row for this name after a successful call.
				ps = conn.prepareStatement(SQL_DELETE_ATTRIBUTE_BY_NAME);
				ps.setString(1, attrName);
				ps.setLong(2, question.getQuestionId());
				ps.execute();
				
				ps.close();
				ps = null;
				
				ps = conn.prepareStatement(SQL_INSERT_ATTRIBUTE);
				ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
				ps.setString(2, attrName);
				// Every value column gets a placeholder first; the branch below then overwrites
				// only the column this attribute lives in.
				ps.setString(3, null);
				ps.setLong(4, 0);
				ps.setString(5, null);
				ps.setDouble(6, 0);
				
				if (attrName.equals(ATTR_WEIGHT))
					ps.setLong(4, question.getWeight());
				else if (attrName.equals(ATTR_UPLOAD_TYPE))
					ps.setLong(4, question.getUploadType());
				else if (attrName.equals(ATTR_ANS_ROTATION))
					ps.setString(3, "" + question.getAnswerRotation());
				else if (attrName.equals(ATTR_HIDDEN_QUESTION))
					ps.setString(3, "" + question.getHiddenQuestion());
				else if (attrName.equals(ATTR_IS_UP_TO_DATE))
					ps.setString(3, "" + question.isUpToDate());
				else if (attrName.equals("panelAttributeId"))
					ps.setLong(4, question.getLastModified());
				else if (attrName.equals("multChoiceFilterData"))
					ps.setString(5, question.getAttribute("multChoiceFilterData"));
				else
				{
					// Names without a branch take their value from the attribute map; only a
					// String is written, and writing it clears the name's set flag. Any other
					// value still inserts a row whose StringValue is null.
					Object val = question.getAttributes().get(attrName);
					if (val != null && val instanceof String)
					{
						ps.setString(3, (String) val);
						question.getAttributeSetFlags().remove(attrName);
					}
				}
				
				ps.setLong(7, question.getQuestionId());
				ps.execute();
			}
			catch (SQLException e)
			{
				throw new PersistenceException("QuestionDB.updateAttribute():" + e.toString(), ps);
			}
			finally
			{
				if (ps != null)
				{
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.updateAttribute():Cannot close PrepareStatement.\n" + e.getMessage());
					}
				}
				if (conn != null)
				{
					try
					{
						conn.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.updateAttribute():Cannot close Connection\n" + e.getMessage());
					}
				}	
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}


	@Override
	public void deleteAttribute(Question question, String attrName)
	{
		try
		{
			PreparedStatement ps = null;
			Connection conn = null;

			try
			{
				conn = ConnectionPool2.getConnection();

				// Removes every row of this name for the question; the question object itself is
				// left unchanged.
				ps = conn.prepareStatement(SQL_DELETE_ATTRIBUTE_BY_NAME);
				ps.setString(1, attrName);
				ps.setLong(2, question.getQuestionId());
				ps.execute();
			}catch (SQLException e)
			{
				throw new PersistenceException("QuestionDB.updateAttribute():" + e.toString(), ps);
			}finally{

				if (ps != null)
				{
					try
					{
						ps.close();
					}catch (Exception e)
					{
						log.warn("QuestionDB.updateAttribute():Cannot close PrepareStatement.\n" + e.getMessage());
					}
				}
				if (conn != null)
				{
					try
					{
						conn.close();
					}catch (Exception e)
					{
						log.warn("QuestionDB.updateAttribute():Cannot close Connection\n" + e.getMessage());
					}
				}
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	
	
	/**
	 * Store the attributes of a question to the DB, storing the ones that have
	 * non-default values
	 * 
	 * @param q the question whose attributes are stored
	 * @param conn DB connection
	 * @param checkExtra if true all attribute values are stored, else only the 'set' ones
	 * @throws PersistenceException
	 */
	private void storeAttributes(Question q, Connection conn, boolean checkExtra) throws PersistenceException
	{
		PreparedStatement ps = null;

		try
		{
			// One statement is reused for every row, and a bound parameter keeps its value between
			// executions until a later block rebinds it.
			ps = conn.prepareStatement(SQL_INSERT_ATTRIBUTE);

			ps.setString(3, null);
			ps.setLong(4, 0);
			ps.setString(5, null);
			ps.setDouble(6, 0);
			ps.setLong(7, q.getQuestionId());
			
			// Explicit attribute setting of the 'old' kind
			if (q.getWeight() != 0)
			{	
				// Each block draws a new id, binds the name and its value column, and executes;
				// blocks run only for non-default values: nonzero weight, upload type or
				// lastModified, rotation or hidden question on, isUpToDate false, customId other
				// than Question.NO_STRING, and non-empty panel strings.
				ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
				ps.setString(2, ATTR_WEIGHT);
				ps.setLong(4, q.getWeight());
				ps.execute();
			}
			
			if (q.getUploadType() != 0)
			{	
				ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
				ps.setString(2, ATTR_UPLOAD_TYPE);
				ps.setLong(4, q.getUploadType());
				ps.execute();
			}

			// Upload file instructions are written only when the question has at least one upload
			// type, and then into BigTextValue.
			if (q.getUploadTypes() != null && 0 < q.getUploadTypes().size())
			{
				ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
				ps.setString(2, ATTR_UPLOAD_FILE_INSTRUCTIONS);
				ps.setString(5, q.getUploadFileInstructions());
				ps.execute();
			}
			
			if (q.getAnswerRotation())
			{
				ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
				ps.setString(2, ATTR_ANS_ROTATION);
				ps.setString(3, "" + q.getAnswerRotation());
				ps.setLong(4, 0);
				ps.setString(5, null);
				ps.setDouble(6, 0);
				ps.setLong(7, q.getQuestionId());
				ps.execute();
			}
			
			if (q.getHiddenQuestion())
			{
				ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
				ps.setString(2, ATTR_HIDDEN_QUESTION);
				ps.setString(3, "" + q.getHiddenQuestion());
				ps.setLong(4, 0);
				ps.setString(5, null);
				ps.setDouble(6, 0);
				ps.setLong(7, q.getQuestionId());
				ps.execute();
			}

			// Unlike the other flags this one is written when false, so when no row exists
			// loadAttributes leaves the question's own value in place.
			if (!q.isUpToDate())
			{
				ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
				ps.setString(2, ATTR_IS_UP_TO_DATE);
				ps.setString(3, "" + q.isUpToDate());
				ps.setLong(4, 0);
				ps.setString(5, null);
				ps.setDouble(6, 0);
				ps.setLong(7, q.getQuestionId());
				ps.execute();
			}

			if (q.getCustomId() != Question.NO_STRING)
			{
				ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
				ps.setString(2, ATTR_CUSTOM_ID);
				ps.setString(3, q.getCustomId());
				ps.setLong(4, 0);
				ps.setString(5, null);
				ps.setDouble(6, 0);
				ps.setLong(7, q.getQuestionId());
				ps.execute();
			}

			if (q.getLastModified() != 0)
			{
				ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
				ps.setString(2, "panelAttributeId");
				ps.setString(3, null);
				ps.setLong(4, q.getLastModified());
				ps.setString(5, null);
				ps.setDouble(6, 0);
				ps.setLong(7, q.getQuestionId());
				ps.execute();
			}
			
			String panelAttrName = q.getAttribute("panelAttributeName");
			if (!Utilities.isNullOrEmpty(panelAttrName))
			{
				ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
				ps.setString(2, "panelAttributeName");
				ps.setString(3, panelAttrName);
				ps.setLong(4, 0);
				ps.setString(5, null);
				ps.setDouble(6, 0);
				ps.setLong(7, q.getQuestionId());
				ps.execute();
			}
			
			String disabled = q.getAttribute("disabledForPanelist");
			if (!Utilities.isNullOrEmpty(disabled))
			{
				ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
				ps.setString(2, "disabledForPanelist");
				ps.setString(3, disabled);
				ps.setLong(4, 0);
				ps.setString(5, null);
				ps.setDouble(6, 0);
				ps.setLong(7, q.getQuestionId());
				ps.execute();
			}
			
			String mmFilter = q.getAttribute("multChoiceFilterData");
			if (!Utilities.isNullOrEmpty(mmFilter))
			{
				ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
				ps.setString(2, "multChoiceFilterData");
				ps.setString(3, null);
				ps.setLong(4, 0);
				ps.setString(5, mmFilter);
				ps.setDouble(6, 0);
				ps.setLong(7, q.getQuestionId());
				ps.execute();
			}
			
			// Implicit attribute setting through the attribute Map
			HashMap attrFlags = q.getAttributeSetFlags();
			HashMap attrValues = q.getAttributes();
			String attrName;
			Object value;
			// The map is walked only when at least one set flag exists, even if checkExtra is
			// true; with checkExtra the keys come from the value map, otherwise from the flag map.
			if (0 < attrFlags.size())
			{
				// Iterate over all attribute values if checkExtra is set, else only over the 'set' attributes
				Iterator it = (checkExtra ? attrValues.keySet().iterator() : attrFlags.keySet().iterator());
				while (it.hasNext())
				{
					attrName = (String) it.next();
					// These two names are skipped because the explicit blocks above already write
					// them to BigTextValue.
					if (attrName.equals("multChoiceFilterData") || attrName.equals("uploadFileInstructions"))
						continue;
					// An id is drawn before the value check, so a null or non-String entry that is
					// skipped still uses up one sequence number; only columns 1 to 3 are rebound
					// for these rows.
					ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
					ps.setString(2, attrName);
					value = attrValues.get(attrName);
					if (value != null && value instanceof String)
					{
						ps.setString(3, (String) value);
						ps.execute();
					}
				}
			}

		}
		catch (SQLException e)
		{
			throw new PersistenceException("QuestionDB.storeQuestionAttributes():" + Utilities.getStackTraceAsString(e), ps);
		}
		finally
		{
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
					log.warn("QuestionDB.storeQuestionAttributes():Cannot close PrepareStatement.\n" + e.getMessage());
				}
			}
		}
	}


	public void addQuestionComment(long questionId, EntryInfo comment)
	{
		try
		{
			PreparedStatement ps = null;
			Connection conn = null;
			
			try
			{
				conn = ConnectionPool2.getConnection();
				
				ps = conn.prepareStatement(SQL_INSERT_COMMENT);
				ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 52));
				ps.setLong(2, questionId);
				ps.setString(3, comment.getName());
				ps.setString(4, comment.getValue());
				ps.setLong(5, comment.getEntryDate());
				ps.execute();

			}
			catch (SQLException sqle)
			{
				throw new PersistenceException("QuestionDB.addQuestionComment():" + sqle.toString(), ps);
			}
			finally
			{
				if (ps != null)
				{
					try
					{
						ps.close();
					}
					catch (Exception e)
					{
						log.warn("QuestionDB.addQuestionComment(): Cannot close PreparedStatement\n: " + e.getMessage());
					}
				}
				if (conn != null)
				{
					try
					{
						log.debug("QuestionDB.addQuestionComment(): Closing the connection");
						conn.close();
					}catch (Exception e)
					{
						log.warn("QuestionDB.addQuestionComment(): Cannot close Connection\n: " + e.getMessage());
					}
				}
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}


	private void deleteAttributes(long questionId, Connection conn) throws PersistenceException
	{
		PreparedStatement ps = null;
		try {
			// Removes every attribute row of the question, explicit and map ones alike; update
			// follows this with a fresh storeAttributes.
			ps = conn.prepareStatement(SQL_DELETE_ATTRIBUTES);
			ps.setLong(1, questionId);
			ps.execute();
		} 
		catch (SQLException e)
		{
			throw new PersistenceException("QuestionDB.deleteQuestionAttributes():" + e.toString(), ps);
		}
		finally
		{
			if (ps != null)
			{
				try
				{
					ps.close();
				} catch (Exception e)
				{
					log.warn("QuestionDB.deleteQuestionAttributes():Cannot close PrepareStatement\n " + e.getMessage());
				}
			}
		}

	}



	private void deleteComments(long questionId, Connection conn) throws PersistenceException
	{
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(SQL_DELETE_COMMENTS);
			ps.setLong(1, questionId);
			ps.execute();
		}
		catch (SQLException sqle)
		{
			throw new PersistenceException("SurveyDB.deleteQuestionComments():" + sqle.toString(), ps);
		}
		finally
		{
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
					log.warn( "SurveyDB.QuestionComments(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
		}
	}


	private ArrayList loadTagFields(long questionId, Connection conn) throws PersistenceException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		QuestionTagField ie = null;
		ArrayList tagFields = new ArrayList();

		try {
			ps = conn.prepareStatement(SQL_SELECT_TAG_FIELDS);
			ps.setLong(1, questionId);

			rs = ps.executeQuery();
			while (rs.next())
			{
				ie = new QuestionTagField();
				ie.setTagFieldId(rs.getLong(1));
				ie.setTagFieldType(rs.getInt(2));
				ie.setTagString(rs.getString(3));
				ie.setFieldSize(rs.getInt(4));
				// dropdown tag fields reference their options
				if (ie.getTagFieldType() == 1)
				{
					// DropdownId is read only for type 1, and the dropdown is loaded on the same
					// connection while this result set is still open.
					long dropdownId = rs.getLong(5);
					ie.setDropdownOptions(new DropdownDB().load(dropdownId, conn));
				}
				ie.setDataVar(rs.getString(6));
				tagFields.add(ie);
			}
		}catch (SQLException sqle)
		{
			throw new PersistenceException("QuestionDB.loadIntextElements():" + sqle.toString(), ps);
		}finally {

			if (rs != null)
			{
				try
				{
					rs.close();
				}catch (Exception e)
				{
					log.warn("QuestionDB.loadIntextElements():Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (ps != null)
			{
				try
				{
					ps.close();
				}catch (Exception e)
				{
					log.warn("QuestionDB.loadIntextElements(): Cannot close PrepareStatement\n " + e.getMessage());
				}
			}
		}
		return tagFields;
	}

	
	
	private void storeTagFields(Question question, Connection conn) throws PersistenceException
	{
		PreparedStatement ps = null;

		// getTagFields must return a non-null list; an empty list writes nothing, and each element
		// gets its own statement, closed before the next one.
		ArrayList tagFields = question.getTagFields();
		try {
			for (int i = 0; i < tagFields.size(); i++)
			{
				QuestionTagField intextElem = (QuestionTagField) tagFields.get(i);
				
				// First store any special data for the element
				long dropdownId = -1;
				// The dropdown is created first so its id can be referenced from the tag-field
				// row; the arguments question id and 1 match the ones deleteTagFields uses to
				// remove these dropdowns.
				if (intextElem.getTagFieldType() == 1)
				{
					DropdownDB ddDB = new DropdownDB();
					Dropdown dd = intextElem.getDropdownOptions();
					ddDB.create(dd, question.getQuestionId(), 1, conn);
					dropdownId = dd.getDropdownId();
				}
				
				// Then store the tag field, referencing the dropdown id if set
				ps = conn.prepareStatement(SQL_INSERT_TAG_FIELD);
				ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 37));
				ps.setInt(2, intextElem.getTagFieldType());
				ps.setString(3, intextElem.getTagString());
				ps.setInt(4, intextElem.getFieldSize());
				// Ids not above zero, including the -1 kept for other types, become SQL NULL.
				if (dropdownId > 0)
					ps.setLong(5, dropdownId);
				else
					ps.setNull(5, java.sql.Types.BIGINT);
				ps.setLong(6, question.getQuestionId());
				ps.setString(7, intextElem.getDataVar());
				
				ps.execute();
				if (ps != null)
				{
					ps.close();
					ps = null;
				}
				
			}
		}catch (SQLException e)
		{
			throw new PersistenceException("QuestionDB.storeInTextFields():" + e.toString(), ps);
		}finally{
			if (ps != null)
			{
				try
				{
					ps.close();
				}catch (Exception e)
				{
					log.warn("QuestionDB.storeInTextFields(): Cannot close PrepareStatement.\n" + e.getMessage());
				}
			}
		}
	}

	
	
	private void deleteTagFields(long questionId, Connection conn) throws PersistenceException
	{
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(SQL_DELETE_TAG_FIELDS);
			ps.setLong(1, questionId);
			ps.execute();
			
			// Dropdowns are removed by question id and the same 1 that storeTagFields passes to
			// create, so replacing tag fields also replaces their dropdowns.
			new DropdownDB().deleteByQuestionId(questionId, 1, conn);
			
		}
		catch (SQLException e)
		{
			throw new PersistenceException("QuestionDB.deleteInTextFields():" + e.toString(), ps);
		}
		finally
		{
			if (ps != null)
			{
				try
				{
					ps.close();
				} catch (Exception e)
				{
					log.warn("QuestionDB.deleteInTextFields(): Cannot close PrepareStatement\n " + e.getMessage());
				}
			}
		}
	}



	private void updateQuestionNo(long questionId, int questionNo, Connection conn) throws PersistenceException
	{
		PreparedStatement ps = null;

		try
		{
			// Sets one question's number directly without shifting any other; getQuestions uses it
			// to close gaps while walking the questions in order.
			ps = conn.prepareStatement(SQL_UPDATE_QUESTION_NO);

			ps.setInt(1, questionNo);
			ps.setLong(2, questionId);

			ps.executeUpdate();
		}
		catch (SQLException sqle)
		{
			throw new PersistenceException("QuestionDB.updateQuestionNo(): " + sqle.toString(), ps);
		} finally
		{
			if (ps != null)
			{
				try
				{
					ps.close();
				} catch (Exception e)
				{
					log.warn("QuestionDB.updateQuestionNo():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
		}
	}


	/**
	 * Passes a checked exception on from a method that does not declare it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// At the call sites T is inferred as RuntimeException, and the cast is unchecked at run
		// time, so the original Throwable, checked or not, propagates unchanged; writing throw
		// rethrow(t) tells the compiler the catch block cannot complete normally, and no value is
		// ever returned.
		throw (T) thrown;
	}
	
}
