/*
 * Persists and loads survey questions over JDBC for the QuestionDao interface. It handles the
 * question row itself plus its free-text settings, named attributes, comments, tag fields with
 * their dropdowns, validator rows and the per-type details that QuestionDetails subclasses save
 * and load. Each public method opens its own connection from ConnectionFactory2 and closes it in
 * finally; the private helpers work on the caller's connection and close only their own statements
 * and result sets. Statement text is fetched through StringTable.I at each call, and every
 * SQLException is rethrown as a DataAccessException carrying the failing statement. Question
 * numbers within a survey form a 1-based sequence that loadQuestions rewrites to 1..n whenever it
 * finds gaps or duplicates.
 */
package app.export;

import app.errors.DataAccessException;
import app.errors.GenericDaoImpl;
import app.errors.QuestionDao;
import app.errors.QuestionDetails;
import app.image.encoder.StringTable;
import com.bridalix.survey.business.CachedItem;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.TagMismatchReport;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import com.bridalix.survey.database.SequenceManager;

public class QuestionStore
   implements QuestionDao {

   private static final String verifyConditionsKey = "verifyConditions";

   private static final String customId = "customId";
   private static final String isUpToDate = "isUpToDate";
   private static final String hiddenQuestion = "hidden question";
   private static final String ansRotation = "ans rotation";
   private static final String uploadType = "upload type";
   private static final String weight = "weight";
   private static final String textBefore = "text before";


   /**
    * Logger for the warnings issued on unexpected row counts and on failures while closing
    * statements, result sets and connections; its category name comes from StringTable.
    */
   private static final Logger LOG =
      Logger.getLogger(StringTable.I(4776));



   /**
    * Six placeholders: new id, position number, text, layout, survey id and relation key. This is
    * the same order in which addQuestion binds its values.
    */
   private static final String insertQuestionSql =
      "INSERT INTO OPS_Question (QuestionId, QuestionNo, QuestionText, QuestionLayout, SurveyId, RelationKey) VALUES (?, ?, ?, ?, ?, ?) ";

   private static final String selectQuestionSql =
      "SELECT QuestionType, DisplayNo, QuestionText, TextBefore, TextAfter, QuestionLayout, SurveyId, QuestionNo, RelationKey FROM OPS_Question WHERE\tQuestionId = ?";

   private static final String deleteQuestionSql =
      "DELETE FROM OPS_Question WHERE QuestionId = ?";

   private static final String updateQuestionSql =
      "UPDATE OPS_Question SET\tDisplayNo = ? , QuestionText = ? , QuestionType = ? , TextBefore = ? , TextAfter = ? , QuestionLayout = ? , RelationKey = ? WHERE\tQuestionId = ? ";

   private static final String insertFreeTextSql =
      "INSERT INTO OPS_QuestionFreeText (QuestionFreeTextId, QuestionId, Row_Count, Column_Count, Label, MaxLength) VALUES (?, ?, ?, ?, ?, ?) ";

   private static final String selectFreeTextSql =
      "SELECT Row_Count, Column_Count, Label, MaxLength FROM OPS_QuestionFreeText WHERE\tQuestionId = ? ";

   private static final String deleteFreeTextSql =
      "DELETE FROM OPS_QuestionFreeText WHERE QuestionId = ? ";

   /**
    * This and the next three updates form a park, shift and restore sequence that uses -1 as a
    * free slot. Moving 2 to 5 parks question 2 at -1, shifts 3, 4 and 5 down to 2, 3 and 4, then
    * writes 5 into the parked row. Moving 5 to 2 parks 5, shifts 2, 3 and 4 up to 3, 4 and 5, then
    * restores the parked row as 2.
    */
   private static final String parkQuestionNoSql =
      "UPDATE OPS_Question SET QuestionNo = -1 WHERE QuestionNo = ? AND SurveyId = ? ";

   private static final String decrementQuestionNosSql =
      "UPDATE OPS_Question SET QuestionNo = QuestionNo - 1 WHERE\t\tQuestionNo > ? AND   QuestionNo <= ? AND  SurveyId = ? ";

   private static final String incrementQuestionNosSql =
      "UPDATE \tOPS_Question SET QuestionNo = QuestionNo + 1 WHERE QuestionNo >= ? AND  QuestionNo < ? AND SurveyId = ? ";

   private static final String restoreQuestionNoSql =
      "UPDATE OPS_Question SET QuestionNo = ? WHERE QuestionNo = -1 AND SurveyId = ? ";

   /**
    * Closes the gap left by a removed number: with 1..5 and 3 removed, rows 4 and 5 become 3 and
    * 4.
    */
   private static final String decrementAfterSql =
      "UPDATE OPS_Question SET QuestionNo = QuestionNo - 1 WHERE QuestionNo > ? AND SurveyId = ? ";

   /**
    * Opens a gap at a number before an insert: with 1..4 and position 2, rows 2, 3 and 4 become 3,
    * 4 and 5, leaving 2 free.
    */
   private static final String incrementFromSql =
      "UPDATE OPS_Question SET QuestionNo = QuestionNo + 1 WHERE\t\tQuestionNo >= ? AND  \t\t\tSurveyId = ? ";

        private static final String selectQuestionIdSql =
      "SELECT QuestionId FROM OPS_Question WHERE\t\tQuestionNo = ? AND SurveyId = ? ";


   /**
    * The ORDER BY is what lets loadQuestions compare each row against an expected running number.
    */
   private static final String selectQuestionNosSql =
      "SELECT QuestionId, QuestionNo FROM OPS_Question WHERE\t\tSurveyId = ? ORDER BY\tQuestionNo ";



   /**
    * Seven columns. The attribute writers fill every column with a null or zero default and then
    * overwrite only the column that carries the attribute's value.
    */
   private static final String insertAttributeSql =
      "INSERT INTO OPS_QuestionAttribute (QuestionAttributeId, AttributeName, StringValue, LongValue, BigTextValue, FloatValue, QuestionId) VALUES\t(?, ?, ?, ?, ?, ?, ?) ";

   private static final String insertCommentSql =
      "INSERT INTO OPS_QuestionComment (QuestionCommentId, QuestionId, CommentText, CommentBy, EntryDate) VALUES\t(?, ?, ?, ?, ?) ";

   private static final String selectAttributesSql =
      "SELECT QuestionAttributeId, AttributeName, StringValue, LongValue, BigTextValue, FloatValue, QuestionId FROM OPS_QuestionAttribute WHERE QuestionId = ? ";

   private static final String selectCommentsSql =
      "SELECT QuestionCommentId, QuestionId, CommentText, CommentBy, EntryDate FROM OPS_QuestionComment WHERE QuestionId = ? ";

   /**
    * Counts comments across all questions of one survey by joining each comment to its question
    * row.
    */
   private static final String countCommentsSql =
      "SELECT COUNT(*) FROM OPS_QuestionComment, OPS_Question WHERE  OPS_QuestionComment.questionId = OPS_Question.questionId AND    OPS_Question.surveyId = ?";

   private static final String deleteAttributeByNameSql =
      "DELETE FROM OPS_QuestionAttribute WHERE AttributeName = ? AND QuestionId = ? ";

   private static final String deleteAttributesSql =
      "DELETE FROM OPS_QuestionAttribute WHERE QuestionId = ? ";

   private static final String deleteCommentsSql =
      "DELETE FROM OPS_QuestionComment WHERE QuestionId = ? ";



   /**
    * DropdownId is nullable; saveTagFields binds SQL NULL when a field has no dropdown.
    */
   private static final String insertTagFieldSql =
      "INSERT INTO OPS_QuestionTagField (\tQuestionTagFieldId,\tTagFieldType, TagId, \tFieldSize, DropdownId, QuestionId) VALUES (?, ?, ?, ?, ?, ?)";

   private static final String selectTagFieldsSql =
      "SELECT QuestionTagFieldId, TagFieldType, TagId, FieldSize, DropdownId FROM OPS_QuestionTagField WHERE\tQuestionId = ? ORDER BY QuestionTagFieldId";

   private static final String deleteTagFieldsSql =
      "DELETE FROM OPS_QuestionTagField WHERE QuestionId = ?";

   private static final String updateQuestionNoSql =
      "UPDATE OPS_Question SET QuestionNo = ? WHERE QuestionId = ?  ";

   private static final String selectConditionIdsSql =
      "SELECT QuestionConditionId FROM OPS_QuestionCondition WHERE QuestionId = ?";

   /**
    * Inserts one question row at position_number under parent_id. The new id comes from the
    * sequence and is written onto the passed question object before the insert runs. If the insert
    * fails, the object still carries that id.
    */
   public void addQuestion(Question question, int position_number, long parent_id)
      throws DataAccessException {

      Connection conn = null;
      PreparedStatement stmt = null;
      try {
	 conn = ConnectionFactory2.getConnection();
	 // The id is assigned on this method's own connection, so it is taken even if the insert below
	 // fails.
	 question.setQuestionId(SequenceManager.nextIdWithConnection(conn, 7));

	 stmt = conn.prepareStatement(StringTable.I(155705));
	 stmt.setLong(1, question.getQuestionId());
	 stmt.setInt(2, position_number);
	 String qText = question.getQuestionText();
	 // Null text is stored as an empty string, which matches how readQuestion and updateQuestion
	 // treat a missing text.
	 if (qText == null) {
	    qText = "";
	 }
	 stmt.setString(3, qText);
	 stmt.setString(4, question.getQuestionLayout());
	 stmt.setLong(5, parent_id);
	 stmt.setString(6, question.getRandomId());
	 // Anything other than exactly one affected row is reported as DataAccessException code 2.
	 // That exception is not an SQLException, so it passes the catch below unchanged.
	 if (stmt.executeUpdate() != 1) {
	    throw new DataAccessException(2,
		  StringTable.I(155835) +
		  position_number +
		  StringTable.I(88641) +
		  parent_id);
	 }
      }
      catch (SQLException sqle) {
	 throw new DataAccessException(StringTable.I(155883) +
				       sqle.toString(),
				       stmt);
      }
      finally {
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(155905) +
			e.getMessage());
	    }
	 }
	 if (conn != null) {
	    try {
	       conn.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(155957) +
			e.getMessage());
	    }
	 }
      }
   }


   /**
    * Builds a fully populated Question from its row and its dependent rows. When conn is null, it
    * opens a connection and closes it at the end; a connection passed in by the caller is used but
    * left open. Result columns map by index: 1 is the type, 2 the display number, 3 the text, 4
    * and 5 the before and after texts, 6 the layout, 7 the parent id, 8 the position and 9 the
    * random id.
    */
   private Question readQuestion(CachedItem ci, long questionId, Connection conn)
      throws DataAccessException {

      PreparedStatement stmt = null;
      ResultSet rs = null;
      boolean usingNewConn = false;
      Question question = null;
      QuestionDetails condQuestion = null;
      try {
	 if (conn == null) {
	    usingNewConn = true;
	    conn = ConnectionFactory2.getConnection();
	 }

	 stmt = conn.prepareStatement(StringTable.I(155285));
	 stmt.setLong(1, questionId);
	 rs = stmt.executeQuery();
	 // A missing row is reported as DataAccessException code 3.
	 if (!rs.next()) {
	    throw new DataAccessException(3, StringTable.I(155443)+
		  questionId +
		  StringTable.I(118800));
	 }
	 int qType = rs.getInt(1);
	 String qText = rs.getString(2);
	 String qPrompt = rs.getString(3);
	 String qErrorMessage = rs.getString(4);
	 String qHelptext = rs.getString(5);
	 String qLayout = rs.getString(6);
	 long parent_id = rs.getLong(7);
	 int position_number = rs.getInt(8);
	 String prefix = rs.getString(9);

	 //done with resultset
	 stmt.close(); rs.close(); rs = null; stmt = null;

	 // Types 1 to 5 pick a QuestionDetails subclass that loads its own details through ci and
	 // conn. Any other value, including 0, yields a plain Question with no details.
	 switch (qType) {
	    case 1:
	       condQuestion = new QuestionNumeric(questionId);
	       condQuestion.loadDetails(ci, conn);
	       break;
	    case 2:
	       condQuestion = new OptionQuestion(questionId);
	       condQuestion.loadDetails(ci, conn);
	       break;
	    case 3:
	       condQuestion = new MatrixQuestion(questionId);
	       condQuestion.loadDetails(ci, conn);
	       break;
	    case 4:
	       condQuestion = new DropdownQuestion(questionId);
	       condQuestion.loadDetails(ci, conn);
	       break;
	    case 5:
	       condQuestion = new QuestionRating(questionId);
	       condQuestion.loadDetails(ci, conn);
	       break;
	    default:
	       question = new Question(questionId);
	       break;
	 }
	 if (condQuestion != null) {
	    // The cast requires each of the five detail types to also be a Question; if one were not,
	    // this line would throw ClassCastException.
	    question = (Question) condQuestion;
	 }

	 question.setDisplayNo(qText);

	 // A null text becomes an empty string, which keeps the value consistent with what addQuestion
	 // and updateQuestion store.
	 if (qPrompt == null) {
	    question.setQuestionText("");
	 }
	 else {
	    question.setQuestionText(qPrompt);
	 }
	 question.setQuestionType(qType);
	 question.setTextBefore(qErrorMessage);
	 question.setTextAfter(qHelptext);
	 question.setQuestionLayout(qLayout);
	 question.setRandomId(prefix);

	 // A matching free-text row switches free text on and supplies rows, columns, label and
	 // maximum length. Only the first row is read.
	 stmt = conn.prepareStatement(StringTable.I(155480));
	 stmt.setLong(1, question.getQuestionId());
	 rs = stmt.executeQuery();
	 if (rs.next()) {
	    question.setFreeTextOn(true);
	    question.setFreeTextRows(rs.getInt(1));
	    question.setFreeTextColumns(rs.getInt(2));
	    question.setFreeTextLabel(rs.getString(3));
	    question.setFreeTextMaxLength(rs.getInt(4));
	 }
	 else {
	    question.setFreeTextOn(false);
	 }
	 // Attributes load after the main columns, so an attribute that sets text-before overrides the
	 // value taken from column 4 above.
	 loadAttributes(question, conn);

	 //load tag fields
	 ArrayList unresolvedFields = loadTagFields(questionId, conn);
	 // For a cached item, the tag fields go in as temporary fields and placeholders are resolved.
	 // A non-empty mismatch report adds one status message keyed by this question's position
	 // number. Otherwise the fields are stored as they are.
	 if (ci.isCached()) {
	    //resolve placeholders and report mismatches
	    question.setTempTagFields(unresolvedFields);
	    TagMismatchReport report = question.resolvePlaceholders();
	    if (report != null && !report.isEmpty()) {
	       ci.addMessage(new com.bridalix.survey.business.StatusMessage(1,
		    ""+position_number,
		    StringTable.I(155577),
		    false));
	    }
	 }
	 else {
	    question.setTagFields(unresolvedFields);
	 }

	 // When the item is not cached, the validators are looked up under the item's parent id rather
	 // than the parent id read from the row.
	 if (!ci.isCached()) {
	    parent_id = ci.getParentId();
	 }

	 question.setValidators(
	    new ValidatorDaoImpl().listQuestionAnswers(question, parent_id, position_number, conn));
      }
      catch (SQLException sqle) {
	 throw new DataAccessException(StringTable.I(155130) +
				       sqle.toString(),
				       stmt);
      }
      finally {
	 if (rs != null) {
	    try {
	       rs.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(155150) +
			e.getMessage());
	    }
	 }
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(155192) +
			e.getMessage());
	    }
	 }
	 // Only a connection opened by this method is closed; a borrowed one stays with its caller.
	 if (usingNewConn && conn != null) {
	    try {
	       conn.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(155242) +
			e.getMessage());
	    }
	 }
      }
      return question;
   }

   /**
    * Finds the question id for question_number within ci's survey, then delegates to readQuestion
    * on this same connection. Because of that, readQuestion leaves the connection open, and this
    * method's finally closes it after the result has been built.
    */
   public Question loadQuestion(CachedItem ci, int question_number)
      throws DataAccessException {

      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      long sId = -1;
      long question_id = -1;

      Question q = null;
      long parent_id = ci.getSurveyId();

      try {
	 conn = ConnectionFactory2.getConnection();
	 stmt = conn.prepareStatement(StringTable.I(154952));
	 stmt.setInt(1, question_number);
	 stmt.setLong(2, parent_id);
	 rs = stmt.executeQuery();

	 // No row is reported as DataAccessException code 3.
	 if (rs.next()) {
	    question_id = rs.getLong(1);
	 }
	 else {
	    throw new DataAccessException(3,
					  StringTable.I(155028) +
					  question_number +
					  StringTable.I(118340) +
					  parent_id +
					  StringTable.I(118353));
	 }

	 // A second row means the number is duplicated within the survey. That is only logged, and the
	 // first row's id is used.
	 if (rs.next()) {
	    LOG.warn(StringTable.I(155064) +
		     question_number +
		     StringTable.I(155119) +
		     parent_id +
		     StringTable.I(118430));
	 }

	 //hand off to private method

	 return readQuestion(ci, question_id, conn);

      }
      catch (SQLException sqle) {
	 throw new DataAccessException(StringTable.I(155130) +
				       sqle.toString(),
				       stmt);
      }
      finally {
	 if (rs != null) {
	    try {
	       rs.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(155150) +
			e.getMessage());
	    }
	 }
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(155192) +
			e.getMessage());
	    }
	 }
	 if (conn != null) {
	    try {
	       conn.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(155242) +
			e.getMessage());
	    }
	 }
      }
   }


   /**
    * Deletes a question and everything hanging off it on one connection, children first and the
    * question row last. The order is: options, free-text row if enabled, attributes, comments, tag
    * fields with dropdowns, validator rows, type details, question row. The method itself issues
    * no commit or rollback, so each step takes effect as the connection's commit mode dictates.
    */
   public void deleteQuestion(
      Question question)
      throws DataAccessException {

      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
	 conn = ConnectionFactory2.getConnection();

	 //delete options
	 OptionHelper optDao = new OptionHelper();
	 stmt = conn.prepareStatement(
	    StringTable.I(154434));

	 stmt.setLong(1, question.getQuestionId());

	 rs = stmt.executeQuery();

	 // Each id returned by the first query is passed to OptionHelper.deleteOption on this
	 // connection.
	 while (rs.next()) {
	    optDao.deleteOption(rs.getLong(1), conn);
	 }
	 stmt.close();
	 stmt = null;
	 
	// The free-text row is deleted only when the in-memory flag is on. A count other than one is
	// logged, not thrown.
	if (question.isFreeTextOn()) {
         stmt = conn.prepareStatement(StringTable.I(154058));
         stmt.setLong(1, question.getQuestionId());
		 int updated = stmt.executeUpdate();
		 if(updated < 1) {
			LOG.warn(StringTable.I(154509)+question.getQuestionId());
		 }
		 else if(updated > 1) {
			LOG.warn(StringTable.I(154569)+question.getQuestionId());
		 }
		 stmt.close();
		 stmt = null;
     }

	 deleteAttributes(question.getQuestionId(), conn);

	 deleteComments(question.getQuestionId(), conn);

	 deleteTagFields(question.getQuestionId(), conn);

	 GenericDaoImpl gdi = new ValidatorDaoImpl();
	 gdi.deleteQuestions(question.getQuestionId(), conn);


      // Type 0 marks a plain question without details; any other type is cast to QuestionDetails
      // to remove its rows.
      if (question.getQuestionType() != 0) {
	 ((QuestionDetails) question).deleteDetails(conn);
      }

	 // The question row goes last so that no dependent row is left pointing at a missing question.
	 // Zero or several deleted rows are only logged.
	 stmt = conn.prepareStatement(StringTable.I(154635));
	 stmt.setLong(1, question.getQuestionId());
	 int updated = stmt.executeUpdate();
	 if(updated < 1){
		LOG.warn(StringTable.I(154681)+ question.getQuestionId());
	 }
	 else if(updated > 1) {
		LOG.warn(StringTable.I(154732)+ question.getQuestionId());
	 }
	 }
      catch (SQLException sqle) {
	 throw new DataAccessException(StringTable.I(154789) +
				       Utilities.getStackTraceAsString(sqle),
				       stmt);
      }
      finally {
	 if (rs != null) {
	    try {
	       rs.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(154811) +
			e.getMessage());
	    }
	 }
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(154855) +
			e.getMessage());
	    }
	 }
	 if (conn != null) {
	    try {
	       conn.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(154907) +
			e.getMessage());
	    }
	 }
      }
   }

   /**
    * Rewrites a stored question from updatedQuestion with a delete-then-insert strategy for every
    * dependent set: attributes, type details, tag fields, validators and the free-text row. The
    * main row is updated in place. Both objects must carry the same id, checked before any
    * connection is opened.
    */
   public void updateQuestion(
      Question existingQuestion,
      Question updatedQuestion)
      throws DataAccessException {

      Connection conn = null;
      PreparedStatement stmt = null;
      long question_id = existingQuestion.getQuestionId();

      // A mismatch throws IllegalArgumentException, so nothing is written for a wrong pairing.
      if (existingQuestion.getQuestionId() != updatedQuestion.getQuestionId()) {
	 throw new IllegalArgumentException(StringTable.I(153696) +
					    updatedQuestion.getQuestionId() +
					    StringTable.I(153737) +
					    existingQuestion.getQuestionId());
      }

      try {
	 conn = ConnectionFactory2.getConnection();

	 //replace all stored attributes with the updated ones
	 deleteAttributes(question_id, conn);
	 saveAllAttributes(updatedQuestion, conn);

	 stmt = conn.prepareStatement(StringTable.I(153770));
	 // Parameters 1 to 7 come from updatedQuestion, with null text stored as an empty string.
	 // Parameter 8 is the row key.
	 stmt.setString(1, updatedQuestion.getDisplayNo());
	 String questionText = updatedQuestion.getQuestionText();

	 if (questionText == null) {
	    questionText = "";
	 }

	 stmt.setString(2, questionText);
	 stmt.setInt(3, updatedQuestion.getQuestionType());
	 stmt.setString(4, updatedQuestion.getTextBefore());
	 stmt.setString(5, updatedQuestion.getTextAfter());
	 stmt.setString(6, updatedQuestion.getQuestionLayout());
	 stmt.setString(7, updatedQuestion.getRandomId());
	 stmt.setLong(8, updatedQuestion.getQuestionId());

	 int updated = stmt.executeUpdate();
	 stmt.close(); stmt = null;
	 // An update touching no row or several rows is logged and processing continues.
	 if(updated < 1) {
	    LOG.warn(StringTable.I(153940)+question_id);
	 }
	 else if (updated > 1) {
	    LOG.warn(StringTable.I(154001)+question_id);
	 }

      // Details are removed through the existing object and saved through the updated one, so a
      // question can change type. A type of 0 on either side skips that side.
      if(existingQuestion.getQuestionType() != 0) {
	     ((QuestionDetails)existingQuestion).deleteDetails(conn);
       }

      if(updatedQuestion.getQuestionType() != 0) {
	     ((QuestionDetails)updatedQuestion).saveDetails(conn);
	 }

	 //fields
	 deleteTagFields(question_id, conn);
	 saveTagFields(updatedQuestion, conn);

	 //validators
	 GenericDaoImpl gdi = new ValidatorDaoImpl();
	 gdi.deleteQuestions(question_id, conn);

	 gdi.saveQuestions(updatedQuestion.getValidators(), question_id, conn);

	 //write free text question parameters, if any

	 stmt = conn.prepareStatement(StringTable.I(154058));
	 stmt.setLong ( 1, question_id );
	 if (stmt.executeUpdate() > 1) {
	    LOG.warn(StringTable.I(154113) +
		     existingQuestion.getQuestionId());
	 }
	 stmt.close();
	 stmt = null;

	 // When free text is on, a fresh row is inserted with a new id from the sequence, whether or
	 // not one existed before.
	 if (updatedQuestion.isFreeTextOn()) {
	    stmt = conn.prepareStatement(StringTable.I(154179));
	    stmt.setLong(1, SequenceManager.nextIdWithConnection(conn, 54));
	    stmt.setLong(2, updatedQuestion.getQuestionId());
	    stmt.setInt(3, updatedQuestion.getFreeTextRows());
	    stmt.setInt(4, updatedQuestion.getFreeTextColumns());
	    stmt.setString(5, updatedQuestion.getFreeTextLabel());
	    stmt.setInt(6, updatedQuestion.getFreeTextMaxLength());

	    stmt.executeUpdate();
	 }
      }
      catch (SQLException sqle) {
	 throw new DataAccessException(StringTable.I(154315) +
				       sqle.toString(),
				       stmt);
      }
      finally {
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(154337) +
			e.getMessage());
	    }
	 }
	 if (conn != null) {
	    try {
	       conn.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(154389) +
			e.getMessage());
	    }
	 }
      }
   }

   /**
    * Moves the question at old_number to new_number within parent_id using three updates on one
    * connection: park the moving row, shift the rows between the two numbers, then restore the
    * parked row at new_number. Equal numbers return at once without a connection. Example: old 2,
    * new 5 binds (2, parent), then (2, 5, parent), then (5, parent).
    */
   public void moveQuestion(int old_number, int new_number, long parent_id)
      throws DataAccessException {

      if (old_number == new_number) {
	 return;
      }

      PreparedStatement stmt = null;
      Connection conn = null;
      try {
	 conn = ConnectionFactory2.getConnection();
	 stmt = conn.prepareStatement(StringTable.I(152964));
	 stmt.setInt(1, old_number);
	 stmt.setLong(2, parent_id);

	 // Exactly one row is expected. Zero or several are logged and the shift still runs.
	 int qParked = stmt.executeUpdate();
	 if (qParked < 1) {
	    LOG.warn(StringTable.I(153043) +
		     old_number +
		     StringTable.I(88641) +
		     parent_id);
	 }
	 else if (qParked > 1) {
	    LOG.warn(StringTable.I(153117) +
		     old_number +
		     StringTable.I(88641) +
		     parent_id);
	 }
	 stmt.close();
	 stmt = null;

	 // The branch decides bind order. Moving down binds (old, new); moving up binds (new, old), so
	 // the first bound value is always the smaller number.
	 if (old_number < new_number) {
	    //push down other questions
	    stmt = conn.prepareStatement(StringTable.I(153187));
	    stmt.setInt(1, old_number);
	    stmt.setInt(2, new_number);
	    stmt.setLong(3, parent_id);
	    stmt.executeUpdate();
	 }
	 else {

	    //push up other questions
	    stmt = conn.prepareStatement(StringTable.I(153302));
	    stmt.setInt(1, new_number);
	    stmt.setInt(2, old_number);
	    stmt.setLong(3, parent_id);
	    stmt.executeUpdate();
	 }

	 stmt.close();
	 stmt = null;

	 stmt = conn.prepareStatement(StringTable.I(153415));
	 stmt.setInt(1, new_number);
	 stmt.setLong(2, parent_id);
	 // The restore is also expected to touch exactly one row, and any other count is only logged.
	 int qRestored = stmt.executeUpdate();
	 if (qRestored < 1) {
	    LOG.warn(StringTable.I(153494) +
		     new_number +
		     StringTable.I(88641) +
		     parent_id);
	 }
	 else if (qRestored > 1) {
	    LOG.warn(StringTable.I(153117) +
		     new_number +
		     StringTable.I(88641) +
		     parent_id);
	 }

      }
      catch (SQLException sqle) {
	 throw new DataAccessException(StringTable.I(153558) +
				       sqle.toString(),
				       stmt);
      }
      finally {
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(153587) +
			e.getMessage());
	    }
	 }
	 if (conn != null) {
	    try {
	       conn.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(153645) +
			e.getMessage());
	    }
	 }
      }
   }

   /**
    * Loads all questions of ci's survey in number order. First it reads the id and number pairs
    * and closes that connection. Then it loads each question on a fresh connection. Numbers are
    * repaired to 1..n along the way, and a question that fails to load is replaced by an invalid
    * placeholder so the list keeps its length. Status messages go into resultCollector, which must
    * be non-null whenever a repair or failure occurs.
    */
   public ArrayList loadQuestions(CachedItem ci, ArrayList resultCollector)
      throws DataAccessException {

      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList questions = new ArrayList(100);
      Connection conn = null;
      int questionNo = 0;
      long questionId = 0L;
      int nextNo = 1;
      boolean repairMsgSent = false;
      long sId = ci.getSurveyId();

      try {
	 conn = ConnectionFactory2.getConnection();
	 stmt = conn.prepareStatement(StringTable.I(152460));
	 stmt.setLong(1, sId);

	 rs = stmt.executeQuery();
	 ArrayList questionBeans = new ArrayList(50);
	 while (rs.next()) {
	    long questionIdTemp = rs.getLong(1);
	    int questionNoTemp = rs.getInt(2);
	    // The pairs are buffered so the first connection can close before the per-question reads
	    // open their own.
	    questionBeans.add(new QuestionIdBean(questionIdTemp, questionNoTemp));
	 }
	 rs.close();
	 rs = null;
	 stmt.close();
	 stmt = null;
	 conn.close();
	 conn = null;

	 for (int i = 0; i < questionBeans.size(); i++) {
	    conn = ConnectionFactory2.getConnection();
	    QuestionIdBean qBean = (QuestionIdBean) questionBeans.get(i);

	    questionId = qBean.getQuestionId();
	    questionNo = qBean.getQuestionNo();
	    // nextNo is the number the current row should have. Stored 1, 2, 4 makes the third row 3;
	    // stored 1, 1, 2 makes the rows 1, 2 and 3. Only the first repair logs and adds the code-4
	    // message.
	    if (questionNo != nextNo) {
	       if (!repairMsgSent) {
		  LOG.warn(StringTable.I(152549) +
			   sId);

		  resultCollector.add(new com.bridalix.survey.business.StatusMessage(
		     4,
		     StringTable.I(152608)));
		  repairMsgSent = true;
	       }
	       questionNo = nextNo;
	       // The corrected number is written back to the database at once, so later loads see the
	       // repaired sequence.
	       resetQuestionNo(questionId, nextNo, conn);
	    }
	    Question newQuestion;
	    try {
	       newQuestion = readQuestion(ci, questionId, conn);
	    }
	    catch (Exception e) {
	       Utilities.logException(
		  null,
		  e,
		  StringTable.I(152648) +
		  questionId +
		  StringTable.I(152685) +
		  sId);
	       resultCollector.add(new com.bridalix.survey.business.StatusMessage(
		  1,
		  ""+nextNo,
		  StringTable.I(152697),
		  false));
	       newQuestion = new Question(questionId);
	       newQuestion.setQuestionText(StringTable.I(152737));
	       newQuestion.setValid(false);
	    }
	    // After the repair above, questionNo always equals i + 1, which is the current list size,
	    // so this insert appends. A number larger than the size would throw
	    // IndexOutOfBoundsException.
	    questions.add(questionNo-1, newQuestion); //implicit error checking on order
	    nextNo++;
	    conn.close();
	    conn = null;
	 }
      }

      catch (SQLException sqle) {

	   throw new DataAccessException(StringTable.I(152776) + sqle.toString(), stmt);
      }
      finally {
	 if (rs != null) {
	    try {
	       rs.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(152805) + e.getMessage());
	    }
	 }
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(152855) + e.getMessage());
	    }
	 }
	 if (conn != null) {
	    try {
	       conn.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(152913) +
			e.getMessage());
	    }
	 }
      }
      return questions;
   }


   /**
    * deleteQuestion runs on its own connection and finishes before the statement bound with
    * (number, parentId) runs on this one. The two steps do not share a connection.
    */
   public void removeQuestion(Question question, int number, long parentId)
      throws DataAccessException {

      PreparedStatement stmt = null;
      Connection conn = null;

      try {
	 conn = ConnectionFactory2.getConnection();
	 deleteQuestion(question);

	 stmt = conn.prepareStatement(StringTable.I(152226));
	 stmt.setInt(1, number);
	 stmt.setLong(2, parentId);

	 stmt.executeUpdate();
      }
      catch (SQLException sqle) {

	   throw new DataAccessException(StringTable.I(152317) +
					 sqle.toString(), stmt);
      }
      finally {
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(152347) +
			e.getMessage());
	    }
	 }
	 if (conn != null) {
	    try {
	       conn.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(152407) +
			e.getMessage());
	    }
	 }
      }
   }

   /**
    * The statement bound with (number, parentId) runs first. addQuestion then inserts newQuestion
    * at number on its own connection.
    */
   public void replaceQuestion(Question newQuestion, int number, long parentId)
      throws DataAccessException {

      PreparedStatement stmt = null;
      Connection conn = null;

      try {
	 conn = ConnectionFactory2.getConnection();

	 stmt = conn.prepareStatement(StringTable.I(151986));
	 stmt.setInt(1, number);
	 stmt.setLong(2, parentId);

	 stmt.executeUpdate();

	 addQuestion(newQuestion, number, parentId);
      }
      catch (SQLException sqle) {
	 throw new DataAccessException(StringTable.I(152083) +
				       sqle.toString(),
				       stmt);
      }
      finally {
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(152113) +
			e.getMessage());
	    }
	 }
	 if (conn != null) {
	    try {
	       conn.close();
	    }
	    catch (Exception e) {
	       LOG.warn(StringTable.I(152173) +
			e.getMessage());
	    }
	 }
      }
   }

   /**
    * Reads the rows for one question into QuestionComment objects from columns 3 to 5: text,
    * author and entry date. Columns 1 and 2 are not read. No rows yields an empty list.
    */
   public ArrayList loadOptions(long questionId)
      throws DataAccessException {

      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList options = new ArrayList();

      try {
	 conn = ConnectionFactory2.getConnection();
	 stmt = conn.prepareStatement(StringTable.I(151703));
	 stmt.setLong(1, questionId);

	 rs = stmt.executeQuery();
	 while (rs.next()) {
	    com.bridalix.survey.business.QuestionComment opt = new
	    com.bridalix.survey.business.QuestionComment();
	    opt.setCommentText(rs.getString(3));
	    opt.setCommentBy(rs.getString(4));
	    opt.setEntryDate(rs.getLong(5));
	    options.add(opt);
	 }
      }

      catch (SQLException sqle) {

   throw new DataAccessException(StringTable.I(151822) + sqle.toString(), stmt);
      }
      finally {
	 if (rs != null) {
	    try {
	       rs.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(151858) + e.getMessage());
	    }
	 }
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(151919) + e.getMessage());
	    }
	 }
	 if (conn != null) {
	    try {

	       LOG.debug(StringTable.I(109575));
	       conn.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(109628) + e.getMessage());
	    }
	 }
      }
      return options;
   }

   /**
    * Returns true only when the first row's first column is greater than zero. No row, or a value
    * of zero or less, returns false.
    */
   public boolean hasDependents(long questionId)
      throws DataAccessException {

      Connection conn = null;
      boolean depends = false;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
	 conn = ConnectionFactory2.getConnection();

	 stmt = conn.prepareStatement(StringTable.I(151295));
	 stmt.setLong(1, questionId);
	 rs = stmt.executeQuery();

	 if (rs.next()) {
	    long qry;
	    if ( (qry = rs.getLong(1)) > 0L) {
	       depends = true;
	    }
	    else {
	       depends = false;
	    }
	 }
      }
      catch (SQLException sqle) {

	   throw new DataAccessException(StringTable.I(151447) + sqle.toString(), stmt);
      }
      finally {
	 if (rs != null) {
	    try {
	       rs.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(151491) +
			e.getMessage());
	    }
	 }
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(151560) + e.getMessage());
	    }
	 }
	 if (conn != null) {
	    try {
	       conn.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(151636) + e.getMessage());
	    }
	 }
      }
      return depends;
   }

   /**
    * Copies attribute rows onto the question by matching each name against StringTable keys.
    * Numeric attributes read column 4. Flag attributes read column 3 and are true only when the
    * text equals one fixed StringTable value. Unmatched names are skipped. A null name or a null
    * text on a flag row throws NullPointerException from equals.
    */
   private void loadAttributes(Question question, Connection conn)
      throws DataAccessException {

      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
	 stmt = conn.prepareStatement(StringTable.I(150965));
	 stmt.setLong(1, question.getQuestionId());
	 rs = stmt.executeQuery();

	 while (rs.next()) {
	    String attName = rs.getString(2);
	    if (attName.equals(StringTable.I(151118))) {
	       String msgTxt = rs.getString(3);
	       question.setTextBefore(msgTxt);
	    }
	    else if (attName.equals(StringTable.I(150533))) {
	       question.setDisplayMode(rs.getInt(4));
	    }
	    else if (attName.equals(StringTable.I(150540))) {
	       question.setUploadType(rs.getInt(4));
	    }
	    else if (attName.equals(StringTable.I(150552))) {
	       question.setAnswerRotation(rs.getString(3).equals(StringTable.I(73150)));
	    }
	    else if (attName.equals(StringTable.I(150565))) {
	       question.setHiddenQuestion(rs.getString(3).equals(StringTable.I(73150)));
	    }
	    else if (attName.equals(StringTable.I(150581))) {
	       question.setValid(rs.getString(3).equals(StringTable.I(73150)));
	    }
	    else if (attName.equals(StringTable.I(150592))) {
	       question.setCustomId(rs.getString(3));
	    }
	    else if (attName.equals(StringTable.I(150601))) {
	       question.setAllowOther(rs.getString(3).equals(StringTable.I(73150)));
	    }
	    else if (attName.equals(StringTable.I(150618))) {
	       question.setLastModified(rs.getLong(4));
	    }
	 }
      }
      catch (SQLException sqle) {

	   throw new DataAccessException(StringTable.I(151130) +
					 sqle.toString(), stmt);
      }
      finally {
	 if (rs != null) {
	    try {
	       rs.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(151167) + e.getMessage());
	    }
	 }
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(151227) + e.getMessage());
	    }
	 }
      }
   }

   /**
    * Replaces one named attribute of the question. It deletes any rows with that name for the
    * question, then inserts a single row with a fresh id and null or zero defaults. It fills in
    * only the column that carries the value for the names handled below. Any other name is stored
    * with the defaults only.
    */
   public void saveAttribute(Question question, String attName)
      throws DataAccessException {

      PreparedStatement stmt = null;
      Connection conn = null;
      try {
	 conn = ConnectionFactory2.getConnection();
	 //delete old values
	 stmt = conn.prepareStatement(StringTable.I(150742));
	 stmt.setString(1, attName);
	 stmt.setLong(2, question.getQuestionId());
	 stmt.execute();
	 stmt.close();
	 stmt = null;

	 stmt = conn.prepareStatement(StringTable.I(150370));
	 stmt.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
	 stmt.setString(2, attName);
	 stmt.setString(3, null);
	 stmt.setLong(4, 0L);
	 stmt.setString(5, null);
	 stmt.setDouble(6, 0D);

	 if (attName.equals(StringTable.I(150533))) {
	    stmt.setLong(4, question.getDisplayMode());
	 }
	 else if (attName.equals(StringTable.I(150540))) {
	    stmt.setLong(4, question.getUploadType());
	 }
	 else if (attName.equals(StringTable.I(150552))) {
	    // For this name, the stored text is isEquivalent() turned into "true" or "false" by string
	    // concatenation.
	    stmt.setString(3, "" + question.isEquivalent());
	 }
	 else if (attName.equals(StringTable.I(150565))) {
	    stmt.setString(3, "" + question.getHiddenQuestion());
	 }
	 else if (attName.equals(StringTable.I(150618))) {
	    stmt.setLong(4, question.getLastModified());
	 }

	 stmt.setLong(7, question.getQuestionId());
	 stmt.execute();
      }

      catch (SQLException sqle) {

	   throw new DataAccessException(StringTable.I(150820) + sqle.toString(), stmt);
      }
      finally {
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(150850) + e.getMessage());
	    }
	 }
	 if (conn != null) {
	    try {
	       conn.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(150911) + e.getMessage());
	    }
	 }
      }
   }


   /**
    * Writes the full set of eight attribute rows for the question on the caller's connection after
    * clearing the old ones. One prepared statement is reused for all inserts. JDBC parameters stay
    * bound between execute calls, so each row first resets the columns the previous row changed.
    * Without those resets, a display mode or upload type would carry into the following rows.
    */
   private void saveAllAttributes(Question question, Connection conn)
      throws DataAccessException {

      PreparedStatement stmt = null;
      try {
	 //delete old values
	 deleteAttributes(question.getQuestionId(), conn);

	 stmt = conn.prepareStatement(StringTable.I(150370));

	 // Defaults are set once here; the first two rows change only the name and column 4 on top of
	 // them.
	 stmt.setString(3, null);
	 stmt.setLong(4, 0L);
	 stmt.setString(5, null);
	 stmt.setDouble(6, 0D);
	 stmt.setLong(7, question.getQuestionId());

	 stmt.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
	 stmt.setString(2, StringTable.I(150533));
	 stmt.setLong(4, question.getDisplayMode());
	 stmt.execute();

	 stmt.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
	 stmt.setString(2, StringTable.I(150540));
	 stmt.setLong(4, question.getUploadType());
	 stmt.execute();

	 stmt.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
	 stmt.setString(2, StringTable.I(150552));
	 // Booleans are stored as the text "true" or "false" produced by concatenating with an empty
	 // string.
	 stmt.setString(3, "" + question.isEquivalent());
	 stmt.setLong(4, 0L);
	 stmt.setString(5, null);
	 stmt.setDouble(6, 0D);
	 stmt.setLong(7, question.getQuestionId());

	 stmt.execute();

	 stmt.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
	 stmt.setString(2, StringTable.I(150565));
	 stmt.setString(3, "" + question.getHiddenQuestion());
	 stmt.setLong(4, 0L);
	 stmt.setString(5, null);
	 stmt.setDouble(6, 0D);
	 stmt.setLong(7, question.getQuestionId());

	 stmt.execute();

	 stmt.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
	 stmt.setString(2, StringTable.I(150581));
	 stmt.setString(3, "" + question.isValid());
	 stmt.setLong(4, 0L);
	 stmt.setString(5, null);
	 stmt.setDouble(6, 0D);
	 stmt.setLong(7, question.getQuestionId());

	 stmt.execute();

	 stmt.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
	 stmt.setString(2, StringTable.I(150592));
	 stmt.setString(3, question.getCustomId());
	 stmt.setLong(4, 0L);
	 stmt.setString(5, null);
	 stmt.setDouble(6, 0D);
	 stmt.setLong(7, question.getQuestionId());

	 stmt.execute();

	 stmt.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
	 stmt.setString(2, StringTable.I(150601));
	 stmt.setString(3, "" + question.isAllowOther());
	 stmt.setLong(4, 0L);
	 stmt.setString(5, null);
	 stmt.setDouble(6, 0D);
	 stmt.setLong(7, question.getQuestionId());

	 stmt.execute();

	 stmt.setLong(1, SequenceManager.nextIdWithConnection(conn, 24));
	 stmt.setString(2, StringTable.I(150618));
	 // Column 3 is reset to null so the custom-id text from the previous rows does not carry into
	 // the last-modified row.
	 stmt.setString(3, null);
	 stmt.setLong(4, question.getLastModified());
	 stmt.setString(5, null);
	 stmt.setDouble(6, 0D);
	 stmt.setLong(7, question.getQuestionId());

	 stmt.execute();

      }
      catch (SQLException sqle) {

	   throw new DataAccessException(StringTable.I(150635) + Utilities.getStackTraceAsString(
			sqle),
			stmt);
      }
      finally {
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(150673) +
			e.getMessage());
	    }
	 }
      }
   }


   /**
    * Inserts one comment row for questionId with a new id from the sequence. The comment's text,
    * author and entry date are stored as given.
    */
   public void addOption(long questionId, com.bridalix.survey.business.QuestionComment option)
      throws DataAccessException {

      PreparedStatement stmt = null;
      Connection conn = null;

      try {
	 conn = ConnectionFactory2.getConnection();
	 stmt = conn.prepareStatement(StringTable.I(150031));

	 stmt.setLong(1, SequenceManager.nextIdWithConnection(conn, 52));
	 stmt.setLong(2, questionId);
	 stmt.setString(3, option.getCommentText());
	 stmt.setString(4, option.getCommentBy());
	 stmt.setLong(5, option.getEntryDate());
	 stmt.execute();
      }

      catch (SQLException sqle) {

	   throw new DataAccessException(StringTable.I(150154) +
					 sqle.toString(), stmt);
      }
      finally {
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(150187) + e.getMessage());
	    }
	 }
	 if (conn != null) {
	    try {

	       LOG.debug(StringTable.I(150254));
	       conn.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(150310) +
			e.getMessage());
	    }
	 }
      }
   }

   /**
    * Removes every attribute row of the question on the caller's connection. It closes only its
    * own statement.
    */
   private void deleteAttributes(long questionId, Connection conn)
      throws DataAccessException {

      PreparedStatement stmt = null;
      try {
	 stmt = conn.prepareStatement(StringTable.I(149866));
	 stmt.setLong(1, questionId);
	 stmt.execute();
      }

      catch (SQLException sqle) {

	   throw new DataAccessException(StringTable.I(149922) +
					 sqle.toString(), stmt);
      }
      finally {
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(149961) +
			e.getMessage());
	    }
	 }
      }
   }

   /**
    * Removes every comment row of the question on the caller's connection. It closes only its own
    * statement.
    */
   private void deleteComments(long questionId, Connection conn)
      throws DataAccessException {

      PreparedStatement stmt = null;
      try {
	 stmt = conn.prepareStatement(StringTable.I(149714));
	 stmt.setLong(1, questionId);
	 stmt.execute();
      }
      catch (SQLException sqle) {

	   throw new DataAccessException(StringTable.I(149768) +
					 sqle.toString(), stmt);
      }
      finally {
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(149803) +
			e.getMessage());
	    }
	 }
      }
   }

   //TagId, tagFieldType, field size
   private ArrayList loadTagFields(long questionId, Connection conn)
      throws DataAccessException {

      // Reads the tag fields of a question ordered by their id, so fields come back in insertion
      // order. For type 1, the dropdown named in column 5 is loaded through DropdownDao on the
      // same connection. The list is returned from inside try; finally still closes the result set
      // and statement.
      PreparedStatement stmt = null;
      ResultSet rs = null;
      QuestionTagField qtf;
      ArrayList fields = new ArrayList();
      try {
	 stmt = conn.prepareStatement(StringTable.I(149430));
	 stmt.setLong(1, questionId);
	 rs = stmt.executeQuery();
	 while (rs.next()) {

	    qtf = new QuestionTagField();
	    qtf.setQuestionTagFieldId(rs.getLong(1));
	    qtf.setTagFieldType(rs.getInt(2));
	    qtf.setTagId(rs.getString(3));
	    qtf.setFieldSize(rs.getInt(4));

	    if (qtf.getTagFieldType() == 1) {
	       long dropdownId = rs.getLong(5);
	       qtf.setDropdown(new DropdownDao().loadDropdown(dropdownId, conn));
	    }

	    fields.add(qtf);
	 }
	 return fields;
      }
      catch (SQLException sqle) {

      throw new DataAccessException(StringTable.I(149575) + sqle.toString(), stmt);
      }
      finally {
	 if (rs != null) {
	    try {
	       rs.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(149603) + e.getMessage());
	    }
	 }
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(149654) + e.getMessage());
	    }
	 }
      }
   }

   /**
    * Inserts one row per tag field of the question, each with a new id. For a type-1 field, the
    * dropdown is saved first so its id exists for the foreign-key column. A null field list throws
    * NullPointerException.
    */
   private void saveTagFields(Question question, Connection conn)
      throws DataAccessException {

      PreparedStatement stmt = null;
      ArrayList fields = question.getTagFields();
      QuestionTagField qtf;

      try {
	 for (int i = 0; i < fields.size(); i++) {
	    qtf = (QuestionTagField) fields.get(i);
	    long dropdownId = -1;

	    if (qtf.getTagFieldType() == 1) {
	       DropdownDao dDao = new DropdownDao();
	       Dropdown dropdown = qtf.getDropdown();
	       dDao.saveDropdown(dropdown, question.getQuestionId(), 1, conn);
	       dropdownId = dropdown.getDropdownId();
	    }
	    stmt = conn.prepareStatement(StringTable.I(149202));
	    stmt.setLong(1, SequenceManager.nextIdWithConnection(conn, 37));
	    stmt.setInt(2, qtf.getTagFieldType());
	    stmt.setString(3, qtf.getTagId());
	    stmt.setInt(4, qtf.getFieldSize());

	    // Only a positive dropdown id is stored. Fields without a dropdown keep -1 here and get
	    // SQL NULL instead.
	    if (dropdownId > 0) {
	       stmt.setLong(5, dropdownId);
	    }
	    else {
	       stmt.setNull(5, Types.BIGINT);
	    }

	    stmt.setLong(6, question.getQuestionId());

	    stmt.execute();
	    // Each iteration closes its own statement. If an insert fails, the finally block closes
	    // the statement that was open at that moment.
	    if (stmt != null) {
	       stmt.close();
	       stmt = null;
	    }
	 }
      }
      catch (SQLException sqle) {

	   throw new DataAccessException(StringTable.I(149340) + sqle.toString(), stmt);
      }
      finally {
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(149369) + e.getMessage());
	    }
	 }
      }
   }

   /**
    * Deleting the tag field rows also removes the dropdowns stored under this question id with
    * kind 1, the same pair saveTagFields passes to saveDropdown.
    */
   private void deleteTagFields(long questionId, Connection conn)
      throws DataAccessException {

      PreparedStatement stmt = null;
      try {
	 stmt = conn.prepareStatement(StringTable.I(146893));
	 stmt.setLong(1, questionId);
	 stmt.execute();

	 // also delete any dropdowns
	 new DropdownDao().deleteDropdowns(
	    questionId, 1, conn);
      }
      catch (SQLException sqle) {

	   throw new DataAccessException(StringTable.I(146947) + sqle.toString(), stmt);
      }
      finally {
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(146977) + e.getMessage());
	    }
	 }
      }
   }

   /**
    * Writes a new number onto one question row by id. loadQuestions uses it to close gaps and
    * resolve duplicates.
    */
   private void resetQuestionNo(long questionId, int newQuestionNumber, Connection conn)
      throws DataAccessException {
      PreparedStatement stmt = null;
      try {
	 stmt = conn.prepareStatement(StringTable.I(146737));
	 stmt.setInt(1, newQuestionNumber);
	 stmt.setLong(2, questionId);
	 stmt.executeUpdate();
      }

      catch (SQLException sqle) {

	   throw new DataAccessException(StringTable.I(146799) +
					 sqle.toString(), stmt);
      }
      finally {
	 if (stmt != null) {
	    try {
	       stmt.close();
	    }
	    catch (Exception e) {

		   LOG.warn(StringTable.I(146831) +
			e.getMessage());
	    }
	 }
      }

   }

   /**
    * Holds one id and number pair from the first pass of loadQuestions, so the pairs outlive the
    * result set and connection that produced them.
    */
   private class QuestionIdBean {
      long questionId;
      int questionNo;
      protected QuestionIdBean(long qid, int qno) {
	 this.questionId = qid;
	 this.questionNo = qno;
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

}
