/*
 * Stores survey branches and their typed conditions in a relational database through JDBC. A
 * branch header row carries title, filter flags, formula, last question number, action type and
 * redirect address, and each condition goes to a per-type table for rating, multiple, numeric,
 * dropdown or matrix questions, most with rows of chosen values beside it. create and update write
 * the header and then hand the conditions to saveBranchItems, which routes each to its insert
 * method. loadBranches reads headers, gathers condition ids with one outer join per branch and
 * rebuilds the conditions. Most methods open and close a pooled connection when given null, and
 * leave a supplied connection open.
 */
package app.survey.store;

import static strings.StringTable.decode;

import com.bridalix.survey.business.Branch;
import com.bridalix.survey.business.BranchNumeric;
import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.BranchException;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.Condition;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Utilities;

import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class BranchDao {

  protected static com.bridalix.survey.util.Logger log =
      com.bridalix.survey.util.Logger.getLogger(decode(279593));

  /**
   * Eight placeholders in column order, with the branch id first and the survey id sixth; the
   * survey id is set only in this statement, since the update below leaves it out.
   */
  private final static String INSERT_BRANCH_SQL = 
    "INSERT INTO OPS_Branch (BranchId, BranchTitle, FilterArray, Formula, LastQuestionNo, SurveyId, ActionType, RedirectUrl) " +
    "VALUES (?, ?, ?, ?, ?, ?, ?, ?) ";
    
  private final static String DELETE_BRANCH_SQL = 
    "DELETE FROM OPS_Branch WHERE BranchId = ?";
    
  /**
   * The branch id to match is the seventh and last placeholder, after the six values being set;
   * SurveyId is not among them, so this statement never moves a branch to another survey.
   */
  private final static String UPDATE_BRANCH_SQL = 
    "UPDATE OPS_Branch SET BranchTitle = ? , FilterArray = ? , Formula = ?, LastQuestionNo = ?, ActionType = ?, RedirectUrl = ? " +
    "WHERE BranchId = ? ";
   
  /**
   * Its six columns match the indexes loadBranches reads: id, title, flags, formula, action type,
   * redirect address.
   */
  private final static String SELECT_BRANCH_BY_SURVEY_SQL = 
    "SELECT BranchId, BranchTitle, FilterArray, Formula, ActionType, RedirectUrl " +
    "FROM OPS_Branch " +
    "WHERE SurveyId = ?";
  
  /**
   * Outer-joins the branch to all five condition tables, so one row comes back per combination of
   * matches: a branch with two rating and three multiple conditions yields six rows, each rating
   * id repeated three times. A table with no match gives SQL NULL in its column, which
   * ResultSet.getLong reads as 0; loadBranches relies on both facts, skipping zeros and loading
   * each id once.
   */
  private final static String SELECT_BRANCH_IDS_SQL =
    "SELECT BR.BranchRatingId, BM.BranchMultipleId, BN.BranchNumericId, BD.BranchDropdownId, BMA.BranchMatrixId " +
      "FROM OPS_Branch B " +
        "left outer join OPS_BranchRating BR on B.BranchId = BR.BranchId " +
        "left outer join OPS_BranchMultiple BM on BM.BranchId = B.BranchId " +
        "left outer join OPS_BranchNumeric BN on BN.BranchId = B.BranchId " +
        "left outer join OPS_BranchDropdown BD on BD.BranchId = B.BranchId " +
        "left outer join OPS_BranchMatrix BMA on BMA.BranchId = B.BranchId " +
      "WHERE B.BranchId = ?";
      
  /**
   * Same five id columns and rows as the query above, written with the (+) marker on each
   * condition table so the outer joins work in Oracle's older join syntax; loadBranches picks this
   * one when its flags report Oracle.
   */
  private final static String SELECT_BRANCH_IDS_COMMA_SQL =
    "SELECT BR.BranchRatingId, BM.BranchMultipleId, BN.BranchNumericId, BD.BranchDropdownId, BMA.BranchMatrixId " +
      "FROM OPS_Branch B, OPS_BranchRating BR, OPS_BranchMultiple BM, OPS_BranchNumeric BN, OPS_BranchDropdown BD, OPS_BranchMatrix BMA " +
    "WHERE B.BranchId = ? " +
      "AND BR.BranchId(+) = B.BranchId " +
      "AND BM.BranchId(+) = B.BranchId " +
      "AND BN.BranchId(+) = B.BranchId " +
      "AND BD.BranchId(+) = B.BranchId " +
      "AND BMA.BranchId(+) = B.BranchId";
  
  private final static String SELECT_BRANCH_ID_BY_SURVEY_SQL =
    "SELECT BranchId FROM OPS_Branch WHERE SurveyId = ?";
  
/************ Ratings ************/

  private final static String SELECT_RATING_ID_BY_BRANCH_SQL = 
    "SELECT BranchRatingId FROM OPS_BranchRating WHERE BranchId = ?";

  /**
   * Maps a rating condition id back to its branch; addRating runs it before deleting, so the
   * branch id is known when the condition is written again.
   */
  private final static String SELECT_BRANCH_ID_BY_RATING_SQL = 
    "SELECT BranchId FROM OPS_BranchRating WHERE BranchRatingId = ?";
    
  private final static String INSERT_BRANCH_RATING_SQL = 
    "INSERT INTO OPS_BranchRating " + 
    "\t(BranchRatingId, BranchType, FormulaId, QuestionNo, BranchId, QuestionRatingId) " +
    "VALUES (?, ?, ?, ?, ?, ?)";
	
  /**
   * Each chosen value is its own row carrying both the condition id and the question id, so these
   * rows can be removed either per condition or per question, as the two option delete statements
   * below do.
   */
  private final static String INSERT_BRANCH_RATING_OPTION_SQL = 
    "INSERT INTO OPS_BranchRatingOption " +
    "\t(Value, BranchRatingId, QuestionRatingId) " +
    "VALUES (?, ?, ?)";
	
  private final static String SELECT_BRANCH_RATING_SQL = 
    "SELECT BranchType, QuestionNo, QuestionRatingId, FormulaId FROM OPS_BranchRating " +
    "WHERE BranchRatingId = ?";
	
  /**
   * No ORDER BY, so values come back in no stated order; the reader only sets flags from them, so
   * order does not matter.
   */
  private final static String SELECT_RATING_OPTION_SQL = 
    "SELECT Value FROM OPS_BranchRatingOption WHERE BranchRatingId = ? ";

  private final static String DELETE_BRANCH_RATING_SQL = 
    "DELETE FROM OPS_BranchRating WHERE BranchRatingId = ?";
	
  /**
   * Keyed by question rather than condition, so all rating conditions that test one question can
   * be removed in one statement.
   */
  private final static String DELETE_BRANCH_RATING_BY_QUESTION_SQL = 
    "DELETE FROM OPS_BranchRating WHERE QuestionRatingId = ?";

  private final static String DELETE_BRANCH_RATING_OPTION_SQL = 
    "DELETE FROM OPS_BranchRatingOption WHERE BranchRatingId = ?";

  private final static String DELETE_BRANCH_RATING_OPTION_BY_QUESTION_SQL = 
    "DELETE FROM OPS_BranchRatingOption WHERE QuestionRatingId = ?";

  private final static String DELETE_BRANCH_RATING_BY_BRANCH_SQL = 
    "DELETE FROM OPS_BranchRating WHERE BranchId = ?";

/************ Multiples ************/

  private final static String SELECT_MULTIPLE_ID_SQL = 
    "SELECT BranchMultipleId FROM OPS_BranchMultiple WHERE BranchId = ?";

  private final static String SELECT_BRANCH_ID_BY_MULTIPLE_SQL = 
    "SELECT BranchId FROM OPS_BranchMultiple WHERE BranchMultipleId = ?";

  private final static String INSERT_BRANCH_MULTIPLE_SQL = 
    "INSERT INTO OPS_BranchMultiple " +
    "\t(BranchMultipleId, BranchType, FormulaId, QuestionNo, BranchId, QuestionMultipleId) " +
    "VALUES (?, ?, ?, ?, ?, ?)";

  private final static String INSERT_BRANCH_MULTIPLE_OPTION_SQL = 
    "INSERT INTO OPS_BranchMultipleOption " +
    "\t(Value, BranchMultipleId, QuestionMultipleId) " +
    "VALUES (?, ?, ?)";
	
  private final static String SELECT_BRANCH_MULTIPLE_SQL = 
    "SELECT BranchType, QuestionNo, QuestionMultipleId, FormulaId FROM OPS_BranchMultiple " +
    "WHERE BranchMultipleId = ? ";
	
  private final static String SELECT_MULTIPLE_OPTION_SQL = 
    "SELECT Value FROM OPS_BranchMultipleOption WHERE BranchMultipleId = ? ";
	
  private final static String DELETE_BRANCH_MULTIPLE_SQL = 
    "DELETE FROM OPS_BranchMultiple WHERE BranchMultipleId = ?";
	
  private final static String DELETE_BRANCH_MULTIPLE_BY_QUESTION_SQL = 
    "DELETE FROM OPS_BranchMultiple WHERE QuestionMultipleId = ?";
	
  private final static String DELETE_BRANCH_MULTIPLE_OPTION_SQL = 
    "DELETE FROM OPS_BranchMultipleOption WHERE BranchMultipleId = ?";
	
  private final static String DELETE_BRANCH_MULTIPLE_OPTION_BY_QUESTION_SQL = 
    "DELETE FROM OPS_BranchMultipleOption WHERE QuestionMultipleId = ?";
	
  private final static String DELETE_BRANCH_MULTIPLE_BY_BRANCH_SQL = 
    "DELETE FROM OPS_BranchMultiple WHERE BranchId = ?";

/************ Numeric ************/

  private final static String INSERT_BRANCH_NUMERIC_SQL = 
    "INSERT INTO OPS_BranchNumeric " +
    "\t(BranchNumericId, BranchType, FormulaId, MinLongValue, MaxLongValue, MinDoubleValue, MaxDoubleValue, " + 
    "QuestionNo, BranchId, QuestionNumericId) " +
    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  /**
   * The numeric condition has no option table; its range is kept twice, as long bounds and as
   * double bounds, matching the column indexes loadNumeric reads.
   */
  private final static String SELECT_BRANCH_NUMERIC_SQL =
    "SELECT BranchType, QuestionNo, QuestionNumericId, MinLongValue, MaxLongValue, MinDoubleValue, MaxDoubleValue, FormulaId " +
    "FROM OPS_BranchNumeric WHERE BranchNumericId = ? ";

  private final static String DELETE_BRANCH_NUMERIC_SQL = 
    "DELETE FROM OPS_BranchNumeric WHERE BranchNumericId = ?";

  private final static String DELETE_BRANCH_NUMERIC_BY_QUESTION_SQL = 
    "DELETE FROM OPS_BranchNumeric WHERE QuestionNumericId = ?";
	
  private final static String DELETE_BRANCH_NUMERIC_BY_BRANCH_SQL = 
    "DELETE FROM OPS_BranchNumeric WHERE BranchId = ?";

  private final static String SELECT_BRANCH_ID_BY_NUMERIC_SQL = 
    "SELECT BranchId FROM OPS_BranchNumeric WHERE BranchNumericId = ?";

/************ Dropdown ************/

  private final static String SELECT_DROPDOWN_ID_SQL =
    "SELECT BranchDropdownId FROM OPS_BranchDropdown WHERE BranchId = ?";

  private final static String SELECT_BRANCH_ID_BY_DROPDOWN_SQL =
    "SELECT BranchId FROM OPS_BranchDropdown WHERE BranchDropdownId = ?";

  private final static String INSERT_BRANCH_DROPDOWN_SQL = 
    "INSERT INTO OPS_BranchDropdown " +
    "\t(BranchDropdownId, BranchType, FormulaId, QuestionNo, BranchId, QuestionDropdownId) " +
    "VALUES (?, ?, ?, ?, ?, ?)";
	
  private final static String INSERT_BRANCH_DROPDOWN_OPTION_SQL = 
    "INSERT INTO OPS_BranchDropdownOption " +
    "\t(TextValue, BranchDropdownId, QuestionDropdownId) " +
    "VALUES (?, ?, ?)";
	
  private final static String SELECT_BRANCH_DROPDOWN_SQL =
    "SELECT BranchType, QuestionNo, QuestionDropdownId, FormulaId FROM OPS_BranchDropdown " +
    "WHERE BranchDropdownId = ? ";
	
  /**
   * Unlike the other option selects this one orders by TextValue, so selected values come back
   * sorted rather than in the order they were inserted.
   */
  private final static String SELECT_DROPDOWN_OPTION_SQL =
    "SELECT TextValue FROM OPS_BranchDropdownOption WHERE BranchDropdownId = ? ORDER BY TextValue";
	
  private final static String DELETE_BRANCH_DROPDOWN_SQL =
    "DELETE FROM OPS_BranchDropdown WHERE BranchDropdownId = ?";
	
  private final static String DELETE_BRANCH_DROPDOWN_BY_QUESTION_SQL =
    "DELETE FROM OPS_BranchDropdown WHERE QuestionDropdownId = ?";
	
  private final static String DELETE_BRANCH_DROPDOWN_OPTION_SQL =
    "DELETE FROM OPS_BranchDropdownOption WHERE BranchDropdownId = ?";
	
  private final static String DELETE_BRANCH_DROPDOWN_OPTION_BY_QUESTION_SQL =
    "DELETE FROM OPS_BranchDropdownOption WHERE QuestionDropdownId = ?";
	
  private final static String DELETE_BRANCH_DROPDOWN_BY_BRANCH_SQL =
    "DELETE FROM OPS_BranchDropdown WHERE BranchId = ?";

/************ Matrix ************/

  private final static String SELECT_MATRIX_ID_SQL =
    "SELECT BranchMatrixId FROM OPS_BranchMatrix WHERE BranchId = ?";

  private final static String SELECT_BRANCH_ID_BY_MATRIX_SQL =
    "SELECT BranchId FROM OPS_BranchMatrix WHERE BranchMatrixId = ?";

  private final static String INSERT_BRANCH_MATRIX_SQL = 
    "INSERT INTO OPS_BranchMatrix " +
    "\t(BranchMatrixId, BranchType, FormulaId, QuestionNo, BranchId, QuestionMatrixId) " +
    "VALUES (?, ?, ?, ?, ?, ?)";
	
  /**
   * One row per checked cell, carrying both grid coordinates plus the condition and question ids.
   */
  private final static String INSERT_BRANCH_MATRIX_OPTION_SQL = 
    "INSERT INTO OPS_BranchMatrixOption " +
    "\t(ColumnValue, RowValue, BranchMatrixId, QuestionMatrixId) " +
    "VALUES (?, ?, ?, ?)";
	
  private final static String SELECT_BRANCH_MATRIX_SQL =
    "SELECT BranchType, QuestionNo, QuestionMatrixId, FormulaId FROM OPS_BranchMatrix " +
    "WHERE BranchMatrixId = ? ";
	
  private final static String SELECT_MATRIX_OPTION_SQL =
    "SELECT ColumnValue, RowValue FROM OPS_BranchMatrixOption WHERE BranchMatrixId = ? ";
	
  private final static String DELETE_BRANCH_MATRIX_SQL =
    "DELETE FROM OPS_BranchMatrix WHERE BranchMatrixId = ?";
	
  private final static String DELETE_BRANCH_MATRIX_BY_QUESTION_SQL =
    "DELETE FROM OPS_BranchMatrix WHERE QuestionMatrixId = ?";
	
  private final static String DELETE_BRANCH_MATRIX_OPTION_SQL =
    "DELETE FROM OPS_BranchMatrixOption WHERE BranchMatrixId = ?";
	
  private final static String DELETE_BRANCH_MATRIX_OPTION_BY_QUESTION_SQL =
    "DELETE FROM OPS_BranchMatrixOption WHERE QuestionMatrixId = ?";
	
  private final static String DELETE_BRANCH_MATRIX_BY_BRANCH_SQL =
    "DELETE FROM OPS_BranchMatrix WHERE BranchId = ?";

  /**
   * Inserts a new branch header under survey s and then its conditions, all on one connection. The
   * header id comes from SequenceGenerator before the insert; only after exactly one row is
   * written does the id go onto branch and the conditions follow, each referencing that id. A
   * SQLException from any step is rethrown as a SurveyException, and a connection opened here is
   * closed in finally.
   */
  public void create(Survey2 s, Branch branch, Connection con) 
      throws SurveyException {
    ArrayList conditions = branch.getConditions();
    boolean shouldClose = false;
    PreparedStatement ps = null;
    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }  
      // The statement takes eight values bound in order below: new id, title, flags text, formula
      // text, last question number, survey id, action type and redirect address.
      ps = con.prepareStatement(decode(290859));
      long branchId = SequenceGenerator.nextId(con, 77);
      ps.setLong(1, branchId);
      ps.setString(2, branch.getBranchTitle());
      // Flags are stored as text; loadBranches reads them back with setFilterArrayFromString.
      ps.setString(3, branch.getFilterArray().toString());
      ps.setString(4, branch.getReadableFormula());
      ps.setLong(5, branch.getLastQuestionNo());
      ps.setLong(6, s.getId());
      ps.setLong(7, branch.getActionType());
      ps.setString(8, branch.getRedirectAddress());
      int i = ps.executeUpdate();
      // Zero rows, or more than one, aborts before any condition is written, so no condition can
      // reference a header that was not stored.
      if (i != 1) {
        throw new SurveyException(2,
          decode(291012));
      }
      ps.close();
      ps = null;
      // The id is put on the branch only after the insert succeeded, so a failure leaves the
      // object's previous id in place.
      branch.setBranchId(branchId);
      // Conditions are written with the new id passed explicitly and on the same connection, so
      // they see the header row even when the caller holds the connection open.
      saveBranchItems(s, branchId, conditions, con);
    } catch (SQLException e) {
      throw new SurveyException(2,
        decode(290320)+e.toString());
    } finally {
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(291072)+e.toString());
        }
      }
    }
  }

  /**
   * Routes each condition by its runtime type to the matching insert method, first finding the
   * question by the condition's question number in s and passing that question's own storage id
   * (getTypeId for rating and numeric, getStorageId, getDropdownId or getMatrixId for the others).
   * Each insert draws a fresh condition id. A condition of none of the five types is skipped; a
   * question number that resolves to a question of another type makes the cast throw
   * ClassCastException and stops the loop after the earlier conditions were written.
   */
  private void saveBranchItems(Survey2 s, long branchId, 
      ArrayList conditions, Connection con)
        throws SurveyException {
    for (int i = 0; i < conditions.size(); i++) {
      Condition bc = (Condition)conditions.get(i);
      if (bc instanceof BranchRating) {
        BranchRating br = (BranchRating)bc;
        QuestionRating rq = (QuestionRating)s.getQuestion(br.getQuestionNo());
        insertRating(rq.getTypeId(), branchId, br, con);
      } else if (bc instanceof BranchMultiple) {
        BranchMultiple bm = (BranchMultiple)bc;
        QuestionMultiple mq = 
          (QuestionMultiple)s.getQuestion(bm.getQuestionNo());
        insertMultiple(mq.getStorageId(), branchId, bm, con);
      } else if (bc instanceof BranchNumeric) {
        BranchNumeric nr = (BranchNumeric)bc;
        QuestionNumeric nq = (QuestionNumeric)s.getQuestion(nr.getQuestionNo());
        insertNumeric(nq.getTypeId(), branchId, nr, con);
      } else if (bc instanceof BranchDropdown) {
        BranchDropdown bd = (BranchDropdown)bc;
        QuestionDropdown dq = 
          (QuestionDropdown)s.getQuestion(bd.getQuestionNo());
        insertDropdown(dq.getDropdownId(), branchId, bd, con);
      } else if (bc instanceof BranchMatrix) {
        BranchMatrix bm = (BranchMatrix)bc;
        QuestionMatrix mq = 
          (QuestionMatrix)s.getQuestion(bm.getQuestionNo());
        insertMatrix(mq.getMatrixId(), branchId, bm, con);
      }
    }
  }

  /**
   * Rewrites the header of an existing branch by its id and, only when updateConditions is true,
   * replaces every stored condition with the branch's current list. With false, stored conditions
   * stay as they were even if the in-memory list changed. An update count other than one, such as
   * zero for an id with no row, throws before conditions are touched.
   */
  public void update(Survey2 s, Branch branch, Connection con, 
      boolean updateConditions) 
          throws SurveyException {
    ArrayList conditions = branch.getConditions();
    boolean shouldClose = false;
    PreparedStatement ps = null;
    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }  
      // Seven values: the six editable columns in order, then the branch id as the match key.
      ps = con.prepareStatement(decode(290576));
      ps.setString(1, branch.getBranchTitle());
      ps.setString(2, branch.getFilterArray().toString());
      ps.setString(3, branch.getReadableFormula());
      ps.setInt(4, branch.getLastQuestionNo());
      ps.setLong(5, branch.getActionType());
      ps.setString(6, branch.getRedirectAddress());
      ps.setLong(7, branch.getBranchId());
      int count = ps.executeUpdate();
      if (count != 1) {
        throw new SurveyException(2,
          decode(290719)+
          branch.getBranchId()+
          decode(290750)+
          count);
      }
      // Deleting first and re-saving means every condition gets a new id from the sequence, and
      // each condition object receives that new id as it is written.
      if (updateConditions) {
        deleteBranchContents(branch.getBranchId(), con);
        saveBranchItems(s, branch.getBranchId(), conditions, con);
      }
    } catch (SQLException e) {
      throw new SurveyException(2,
        decode(290839)+e.toString());
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(290795)+e.toString());
        }
      }
    }
  }

  /**
   * Removes the branch's condition rows through deleteBranchContents, then runs one more statement
   * keyed by the branch id. Both run on the same connection; when con is null one is opened here
   * and reused by deleteBranchContents rather than each opening its own.
   */
  public void deleteBranch(long branchId, Connection con) 
      throws SurveyException {
    boolean shouldClose = false;
    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }  
      deleteBranchContents(branchId, con);
      SqlHelper.executeUpdateByLong(con, decode(290470), branchId);
    } catch (SQLException e) {
      throw new SurveyException(2,
        decode(290556)+e.toString());
    } finally {
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(290512)+e.toString());
        }
      }
    }
  }

  /**
   * Reads the branch ids of one survey and deletes each through deleteBranch, passing the same
   * connection along so the per-branch deletes share it. A survey with no branches does nothing; a
   * failure stops the loop at that branch.
   */
  public void deleteBranchesBySurvey(long surveyId, Connection con) 
      throws SurveyException {
    boolean shouldClose = false;
    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }  
      LongList list = SqlHelper.queryLongList(con, 
        decode(290339), surveyId, 10);  
      for (int i = 0; i < list.size(); i++) {
        deleteBranch(list.get(i).longValue(), con);
      }
    } catch (SQLException e) {
      throw new SurveyException(2,
        decode(290442)+e.toString());
    } finally {
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(290390)+e.toString());
        }
      }
    }
  }
  
  /**
   * Deletes what is stored under one branch apart from its header, in five groups. Four groups
   * first read a list of ids by branch id, run a per-id statement for each, then run one statement
   * keyed by the branch id; the third group is a single branch-keyed statement with no per-id
   * step. The per-id statements are the same ones that deleteRatingsForBranch, deleteMultiples,
   * deleteDropdowns and deleteMatrices run first, in that order.
   */
  public void deleteBranchContents(long branchId, Connection con) 
      throws SurveyException {
    LongList list;
    boolean shouldClose = false;
    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      list = SqlHelper.queryLongList(con, 
        decode(289751), branchId, 10);  
      for (int i = 0; i < list.size(); i++) {
        SqlHelper.executeUpdateByLong(con, 
          decode(288087), list.get(i).longValue());
      }
      SqlHelper.executeUpdateByLong(con, 
        decode(289814), branchId);
      list = SqlHelper.queryLongList(con, 
        decode(289862), branchId, 10);  
      for (int i = 0; i < list.size(); i++) {
        SqlHelper.executeUpdateByLong(con, 
          decode(284430), list.get(i).longValue());
      }
      SqlHelper.executeUpdateByLong(con, 
        decode(289929), branchId);
      SqlHelper.executeUpdateByLong(con, 
        decode(289979), branchId);
      list = SqlHelper.queryLongList(con, 
        decode(290028), branchId, 10);  
      for (int i = 0; i < list.size(); i++) {
        SqlHelper.executeUpdateByLong(con, 
          decode(282586), list.get(i).longValue());
      }
      SqlHelper.executeUpdateByLong(con, 
        decode(290095), branchId);
      list = SqlHelper.queryLongList(con, 
        decode(290145), branchId, 10);  
      for (int i = 0; i < list.size(); i++) {
        SqlHelper.executeUpdateByLong(con, 
          decode(280498), list.get(i).longValue());
      }
      SqlHelper.executeUpdateByLong(con, 
        decode(290208), branchId);
    } catch (SQLException e) {
      throw new SurveyException(2,
        decode(290320)+e.toString());
    } finally {
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(290256)+e.toString());
        }
      }
    }
  }
  
/********** Rating **********/

  /**
   * Reads the branch id stored on a condition row, using the given select by condition id.
   */
  private long loadConditionBranchId(String sql, long cid, Connection con) 
      throws SurveyException {
    LongList ids = SqlHelper.queryLongList(con, sql, cid, 1);
    // A missing row stops the add methods before they delete or rewrite anything.
    if (ids.size() == 0) {
      throw new SurveyException(2,
        "BranchDao.loadConditionBranchId(): no branch found for condition " + cid);
    }
    return ids.get(0).longValue();
  }

  /**
   * Rewrites a rating condition that is already stored, keeping its id. The condition must carry
   * its stored id, as set by loadRating or insertRatingRow; its branch is read first because the
   * old rows are deleted before the new ones are written, and the reinsert needs that branch id.
   */
  public void addRating(long questionRatingId, BranchRating branchRating, 
      Connection con) 
          throws SurveyException {
    long cid = branchRating.getBranchConditionId();
    long branchId = loadConditionBranchId(SELECT_BRANCH_ID_BY_RATING_SQL, cid, con);
    // The old rows go before the reinsert so the new rows do not sit beside them under the same
    // id.
    deleteRatingsForBranch(cid, con);
    // the existing condition id is reused
    insertRatingRow(questionRatingId, branchId, branchRating, cid, con);  
  }
  
  /**
   * Adds a rating condition under an existing branch with a fresh id from SequenceGenerator;
   * insertRatingRow then stores that id on branchRating.
   */
  public void insertRating(long questionRatingId, long branchId, 
      BranchRating branchRating, Connection con) 
          throws SurveyException {
    long cid = SequenceGenerator.nextId(con, 21);
    insertRatingRow(questionRatingId, branchId, branchRating, cid, con);
  }
  
  /**
   * Rebuilds all branches of survey cs and hands them over with setBranches. Headers are read
   * first; then for each branch one outer-join query yields its condition ids, each id is loaded
   * once through the per-type load method on the same connection, and conditions are attached in
   * the order of their generated labels. A branch whose condition comes back null is removed from
   * the list and deleted from the database. A BranchException while attaching is only logged, and
   * the branch stays.
   */
  public void loadBranches(Survey2 cs, Connection con) 
      throws SurveyException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    boolean shouldClose = false;
    // Read once for the whole load; it decides which join syntax each per-branch query uses.
    ConfigFlags uai = SystemGlobals.getErrorReporter();
    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      ps = con.prepareStatement(decode(289332));
      long surveyId = cs.getId();
      ps.setLong(1, surveyId);
      rs = ps.executeQuery();
      // All header rows are buffered before any condition query runs, because the per-branch
      // queries reuse rs and ps and would otherwise close the header result mid-read.
      ArrayList list = new ArrayList();
      while (rs.next()) {
        Branch b = new Branch();
        b.setBranchId(rs.getLong(1));
        b.setBranchTitle(rs.getString(2));
        try {
          // Flags are written as getFilterArray().toString() in create and update, so setFilterArrayFromString must
          // accept that form. A BranchException here aborts the whole load, not just this branch.
          b.setFilterArrayFromString(rs.getString(3));
          b.setReadableFormula(rs.getString(4));
        } catch (BranchException e) {
          throw new SurveyException(2,
              decode(289443)+Utilities.getStackTraceAsString(e));
        }
        // The action type is written through setLong but the branch holds an int, hence the
        // narrowing cast.
        b.setActionType((int) rs.getLong(5));
        b.setRedirectAddress(rs.getString(6));
        list.add(b);
      }
      // Each pass closes the previous result set and statement before preparing the next: on the
      // first pass those belong to the header query, afterwards to the prior branch's join. With
      // no branches the loop never runs and finally closes the header query.
      for (int j = 0; j < list.size(); j++) {
        rs.close();
        ps.close();
        // choose between the (+) outer join syntax and ANSI outer joins
        if (uai.isOracle()) {
          ps = con.prepareStatement(SELECT_BRANCH_IDS_COMMA_SQL);
        } else {
          ps = con.prepareStatement(SELECT_BRANCH_IDS_SQL);
        }
        Branch b = (Branch)list.get(j);
        ps.setLong(1, b.getBranchId());
        rs = ps.executeQuery();
        // Per-type lists of ids already loaded for this branch; the join repeats ids across rows,
        // and these lists keep each one from being loaded twice.
        ArrayList ratingList = new ArrayList();
        ArrayList multiList = new ArrayList();
        ArrayList numList =  new ArrayList();
        ArrayList dropList =  new ArrayList();
        ArrayList matrixList =  new ArrayList();
        // Keyed by formula id so conditions can later be fetched in label order.
        HashMap tempConditions = new HashMap();
        Condition ic;
        boolean hasError = false;
        while (rs.next()) {
          // A NULL id from the outer join reads as 0, so a value above zero means this row has a
          // condition of that type.
          if (rs.getLong(1) > 0) {
            Long id = new Long(rs.getLong(1));
            if (!ratingList.contains(id)) {
              ratingList.add(id);
              // con is passed so the load uses this connection instead of opening its own.
              ic = loadRating(cs, rs.getLong(1), con);
              if (ic != null) {
                tempConditions.put(ic.getFormulaId(), ic);
              } else {
                // break leaves the row loop at once; later rows for this branch are not read,
                // since the branch is dropped anyway.
                hasError = true;
                break;
              }
            }
          }
          if (rs.getLong(2) > 0) {
            Long id = new Long(rs.getLong(2));
            if (!multiList.contains(id)) {
              multiList.add(id);
              ic = loadMultiple(cs, rs.getLong(2), con);
              if (ic != null) {
                tempConditions.put(ic.getFormulaId(), ic);
              } else {
                hasError = true;
                break;
              }
            }
          }
          if (rs.getLong(3) > 0) {
            Long id = new Long(rs.getLong(3));
            if (!numList.contains(id)) {
              numList.add(id);
              ic = loadNumeric(cs, rs.getLong(3), con);
              if (ic != null) {
                tempConditions.put(ic.getFormulaId(), ic);
              } else {
                hasError = true;
                break;
              }
            }
          }
          if (rs.getLong(4) > 0) {
            Long id = new Long(rs.getLong(4));
            if (!dropList.contains(id)) {
              dropList.add(id);
              ic = loadDropdown(cs, rs.getLong(4), con);
              if (ic != null) {
                tempConditions.put(ic.getFormulaId(), ic);
              } else {
                hasError = true;
                break;
              }
            }
          }
          if (rs.getLong(5) > 0) {
            Long id = new Long(rs.getLong(5));
            if (!matrixList.contains(id)) {
              matrixList.add(id);
              ic = loadMatrix(cs, rs.getLong(5), con);
              if (ic != null) {
                tempConditions.put(ic.getFormulaId(), ic);
              } else {
                hasError = true;
                break;
              }
            }
          }
        }
        // j-- makes the loop revisit index j, where the next branch now sits: with three branches
        // and the second removed at j = 1, j drops to 0 and then returns to 1, now the former
        // third branch. A null only comes from loadRating, loadMultiple or loadMatrix when the
        // stored question number points to a question of another type, and such a branch is then
        // deleted from storage too.
        if (hasError) {
          list.remove(j--);
          deleteBranch(b.getBranchId(), con);
        } else {
          // conditions are added in the order of their generated labels
          int size = tempConditions.size();
          String[] letters = new String[size];
          String letter = "";
          // Labels are made by chaining Branch.nextFormulaId from an empty string, one per loaded
          // condition. A condition is applied only when its formula id equals one of these labels.
          // The map is keyed by formula id, so two conditions with the same id leave only the last
          // one loaded.
          for (int i = 0; i < size; i++) {
            letter = Branch.nextFormulaId(letter);  
            letters[i] = letter;
          }
          for (int i = 0; i < letters.length; i++) {
            try {
              // A BranchException from one condition is logged with the branch and survey ids and
              // the remaining labels are still applied, so the branch may keep only some of its
              // conditions.
              applyCondition(b, (Condition)tempConditions.get(letters[i]));
            } catch (BranchException be) {
              log.error(decode(289467)+
                b.getBranchId()+
                decode(289538)+
                surveyId+
                decode(289551)+
                be.getMessage());
            }
          }
        }
      }
      // The list excludes branches deleted above but includes those with conditions that failed to
      // attach.
      cs.setBranches(list);  
    } catch (SQLException e) {
      throw new SurveyException(decode(289725)+e.toString(),
        ps);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          log.warn(decode(289569)+e.toString());
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(289618)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(289675)+e.toString());
        }
      }
    }
  }

  /**
   * Skips null, which is what a label with no matching formula id yields from the map.
   */
  private void applyCondition(Branch b, Condition ic) 
      throws BranchException {
    if (ic != null) {
      b.addBranchCondition(ic);
    }
  }
  
  /**
   * Reads one rating condition and its chosen values. Returns null after logging when the question
   * number does not resolve to a QuestionRating. Throws when no condition row has this id.
   */
  public BranchRating loadRating(Survey2 cs, long ratingId, 
      Connection con) throws SurveyException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    PreparedStatement ps2 = null;
    ResultSet rs2 = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }  
      ps = con.prepareStatement(decode(288469));
      ps.setLong(1, ratingId);
      rs = ps.executeQuery();
      if (rs.next()) {
        BranchRating br = new BranchRating();
        br.setBranchType(rs.getInt(1));
        br.setQuestionNo(rs.getInt(2));
        br.setFormulaId(rs.getString(4));
        // The id is kept on the condition so addRating can later find and rewrite this same stored
        // row.
        br.setBranchConditionId(ratingId);

        // The values query is opened before the question check, so on the null return path it is
        // closed in finally without being read.
        ps2 = con.prepareStatement(decode(288575));
        ps2.setLong(1, ratingId);
        rs2 = ps2.executeQuery();
        // Relies on cs already holding its questions; the lookup is by the stored question number.
        Question q = cs.getQuestion(br.getQuestionNo());
		
        // A stored question number that now points to another type of question ends the load with
        // null, which makes loadBranches drop and delete the branch.
        if (! (q instanceof QuestionRating)) {
          log.error(decode(288642)+
            cs.getId()+
            decode(281199)+
            br.getQuestionNo()+
            decode(281219)+
            ratingId);
          return null;  			
        }
        QuestionRating rq = (QuestionRating)q;
		
        // Length is rating level plus one so stored values 0 through the level index directly: at
        // level 5 the array has six slots, a stored 3 sets slot 3 and a stored 6 marks the
        // condition invalid.
        boolean[] selected = new boolean[rq.getRatingLevel()+1];
        while (rs2.next()) {
          int index = rs2.getInt(1);
          // -1 marks the "none chosen" option
          if (index == -1) {
            br.setNoneSelected(true);
          } else {
            if (index <= rq.getRatingLevel()) {
              selected[index] = true;
            } else {
              // An out-of-range value flags the condition and is skipped; the condition is still
              // returned and kept by loadBranches.
              br.setInvalid(true);
              log.warn(decode(289040)+
                index+
                decode(285509)+
                q.getQuestionId()+
                decode(289180)+
                ratingId);
            }
          }
        }
        br.setOptions(selected);

        return br;
      } else {
        // Unlike a type mismatch, this is an exception, so it aborts loadBranches as a whole
        // instead of removing just the branch.
        throw new SurveyException(2,
          decode(289198)+ratingId);
      }
    } catch (SQLException e) {
      throw new SurveyException(decode(289293)+e.toString(),
        ps, ps2);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          log.warn(decode(288773)+e.toString());
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(288835)+e.toString());
        }
      }
      if (rs2 != null) {
        try {
          rs2.close();
        } catch (SQLException e) {
          log.warn(decode(288773)+e.toString());
        }
      }
      if (ps2 != null) {
        try {
          ps2.close();
        } catch (SQLException e) {
          log.warn(decode(288905)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(288977)+e.toString());
        }
      }
    }
  }
  
  /**
   * Runs two statements with the same id, the first being the per-id statement
   * deleteBranchContents also uses for its rating pass; addRating passes a condition id here. More
   * than one row removed by the second is only logged as a warning, and zero rows passes silently.
   */
  public void deleteRatingsForBranch(long branchId, Connection con) 
      throws SurveyException {
    PreparedStatement ps = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      ps = con.prepareStatement(decode(288087));
      ps.setLong(1, branchId);
      ps.execute();
      ps.close(); ps = null;
      ps = con.prepareStatement(decode(288147));
      ps.setLong(1, branchId);
      int count = ps.executeUpdate();
      if (count > 1) {
        log.warn(decode(288201));
      }
    } catch (SQLException e) {
      throw new SurveyException(decode(288428)+e.toString(),
        ps);
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(288291)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(288363)+e.toString());
        }
      }
    }
  }

  /**
   * Runs two statements keyed by ratingId with no check on how many rows each affects, so an id
   * with no rows is not an error.
   */
  public void deleteRatingRows(long ratingId, Connection con) 
      throws SurveyException {
    PreparedStatement ps = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      ps = con.prepareStatement(decode(275122));
      ps.setLong(1, ratingId);
      ps.execute();
      ps.close(); ps = null;
      ps = con.prepareStatement(decode(275184));
      ps.setLong(1, ratingId);
      ps.execute();
    } catch (SQLException e) {
      throw new SurveyException(decode(288045)+e.toString(),
        ps);
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(287906)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(287979)+e.toString());
        }
      }
    }
  }

  /**
   * Writes one rating condition header under id cid and then one value row per chosen option. The
   * header must insert exactly one row. Each true index j of getOptions is written as value j, and
   * noneSelected adds a -1 row; for [false, true, false, true] with noneSelected the rows are 1, 3
   * and -1. A null options array throws NullPointerException after the header row is already
   * written.
   */
  private void insertRatingRow(long questionRatingId, long branchId, 
      BranchRating branchRating, long cid, Connection con) 
          throws SurveyException {
    PreparedStatement ps = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      ps = con.prepareStatement(decode(287170));
      ps.setLong(1, cid);
      ps.setInt(2, branchRating.getBranchType());
      ps.setString(3, branchRating.getFormulaId());
      ps.setInt(4, branchRating.getQuestionNo());
      ps.setLong(5, branchId);
      ps.setLong(6, questionRatingId);
      int i = ps.executeUpdate();
      if (i != 1) {
        throw new SurveyException(2,
          decode(287306));
      }
      ps.close();
      ps = null;
      boolean[] selected = branchRating.getOptions();
      if (selected == null) {
        throw new NullPointerException(
            decode(287387));
      }
      // Index j becomes the stored value, which loadRating maps back to selected[j].
      for (int j = 0; j < selected.length; j++) {
        if (selected[j]) {
          ps = con.prepareStatement(decode(287459));
          ps.setInt(1, j);
          ps.setLong(2, cid);
          ps.setLong(3, questionRatingId);
          i = ps.executeUpdate();
          if (i != 1) {
            throw new SurveyException(
              2,
              decode(287554));
          }
          if (ps != null) {
            ps.close();
            ps = null;
          }
        }
      }
      // The -1 row is written in addition to any chosen indexes, not instead of them.
      if (branchRating.isNoneSelected()) {
        ps = con.prepareStatement(decode(287459));
        ps.setInt(1, -1);
        ps.setLong(2, cid);
        ps.setLong(3, questionRatingId);
        i = ps.executeUpdate();
        if (i != 1) {
          throw new SurveyException(
            2,
            decode(287648));
        }
        if (ps != null) {
          ps.close();
          ps = null;
        }
      }
      // The id goes onto the condition only after every row is written, so a failure leaves its
      // previous id.
      branchRating.setBranchConditionId(cid);
    } catch (SQLException e) {
      throw new SurveyException(decode(287866)+e.toString(),
        ps);
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(287730)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(287802)+e.toString());
        }
      }
    }
  }

/********** Numeric **********/

  public void addNumeric(long questionNumericId, BranchNumeric num, 
      Connection con) 
          throws SurveyException {
    // Rewrites a stored numeric condition in place: its branch is looked up by the condition's id
    // before deleting, because the reinsert needs that branch and keeps the same id.
    long cid = num.getBranchConditionId();
    long branchId = loadConditionBranchId(SELECT_BRANCH_ID_BY_NUMERIC_SQL, cid, con);
    deleteNumerics(cid, con);
    // the existing condition id is reused
    insertNumericRow(questionNumericId, branchId, num, cid, con);
  }
  
  public void insertNumeric(long questionNumericId, long branchId, 
      BranchNumeric num, Connection con) 
          throws SurveyException {
    // Fresh condition id from SequenceGenerator; the shared row writer then stores it on num.
    long cid = SequenceGenerator.nextId(con, 20);
    insertNumericRow(questionNumericId, branchId, num, cid, con);
  }
  
  /**
   * Reads one numeric condition by id. Unlike the rating, multiple and matrix loads it never
   * consults the survey's question and never returns null; a missing row throws SurveyException,
   * which aborts loadBranches.
   */
  public BranchNumeric loadNumeric(Survey2 cs, long numericId, Connection con) 
      throws SurveyException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }  
      ps = con.prepareStatement(decode(286665));
      ps.setLong(1, numericId);
      rs = ps.executeQuery();
      if (rs.next()) {
        BranchNumeric nr = new BranchNumeric();
        nr.setBranchType(rs.getInt(1));
        nr.setQuestionNo(rs.getInt(2));
        nr.setBranchConditionId(numericId);
        nr.setMinLong(rs.getLong(4));
        nr.setMaxLong(rs.getLong(5));
        nr.setMinDouble(rs.getDouble(6));
        nr.setMaxDouble(rs.getDouble(7));
        nr.setFormulaId(rs.getString(8));
        
        return nr;  			
      } else {
        throw new SurveyException(2,
          decode(286835)+numericId);
      }
    } catch (SQLException e) {
      throw new SurveyException(decode(287131)+e.toString(),
        ps);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          log.warn(decode(286933)+e.toString());
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(286996)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(287067)+e.toString());
        }
      }
    }
  }

  /**
   * Runs a single statement keyed by the given id, with no second statement as the rating,
   * multiple, dropdown and matrix deletes have. More than one row affected is logged; zero passes.
   */
  public void deleteNumerics(long branchId, Connection con) 
      throws SurveyException {
    PreparedStatement ps = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      ps = con.prepareStatement(decode(286336));
      ps.setLong(1, branchId);
      int count = ps.executeUpdate();
      if (count > 1) {
        log.warn(decode(286392));
      }
    } catch (SQLException e) {
      throw new SurveyException(decode(286623)+e.toString(),
        ps);
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(286484)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(286557)+e.toString());
        }
      }
    }
  }

  /**
   * One statement keyed by numericId; the update count is ignored.
   */
  public void deleteNumericRow(long numericId, Connection con) 
      throws SurveyException {
    PreparedStatement ps = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      ps = con.prepareStatement(decode(274784));
      ps.setLong(1, numericId);
      ps.executeUpdate();
    } catch (SQLException e) {
      throw new SurveyException(decode(286293)+e.toString(),
        ps);
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(286152)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(286226)+e.toString());
        }
      }
    }
  }

  /**
   * Writes the numeric condition as a single row holding both the long and the double bounds,
   * whatever kind of number the question takes; there are no value rows. Exactly one row must be
   * inserted, otherwise SurveyException; on success cid goes onto num.
   */
  private void insertNumericRow(long questionNumericId, long branchId, 
      BranchNumeric num, long cid, Connection con) 
          throws SurveyException {
    PreparedStatement ps = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      ps = con.prepareStatement(decode(285686));
      ps.setLong(1, cid);
      ps.setInt(2, num.getBranchType());
      ps.setString(3, num.getFormulaId());
      ps.setLong(4, num.getMinLong());
      ps.setLong(5, num.getMaxLong());
      ps.setDouble(6, num.getMinDouble());
      ps.setDouble(7, num.getMaxDouble());
      ps.setInt(8, num.getQuestionNo());
      ps.setLong(9, branchId);
      ps.setLong(10, questionNumericId);
      int i = ps.executeUpdate();
      if (i != 1) {
        throw new SurveyException(2,
          decode(285897));
      }
      num.setBranchConditionId(cid);
    } catch (SQLException e) {
      throw new SurveyException(decode(286111)+e.toString(),
        ps);
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(285973)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(286046)+e.toString());
        }
      }
    }
  }

/********** Multiple **********/

  public void addMultiple(long questionMultipleId, BranchMultiple mc, 
      Connection con) 
          throws SurveyException {
    // Same in-place rewrite as addRating: branch looked up by condition id first, old rows
    // deleted, new rows written under the unchanged id.
    long cid = mc.getBranchConditionId();
    long branchId = loadConditionBranchId(SELECT_BRANCH_ID_BY_MULTIPLE_SQL, cid, con);
    deleteMultiples(cid, con);
    // the existing condition id is reused
    insertMultipleRow(questionMultipleId, branchId, mc, cid, con);
  }
  
  public void insertMultiple(long questionMultipleId, long branchId, 
      BranchMultiple mc, Connection con) 
          throws SurveyException {
    // Fresh condition id from SequenceGenerator before the shared row writer runs.
    long cid = SequenceGenerator.nextId(con, 22);
    insertMultipleRow(questionMultipleId, branchId, mc, cid, con);
  }
  
  /**
   * Reads one multiple-choice condition and its chosen option indexes. Returns null after logging
   * when the question is not a QuestionMultiple.
   */
  public BranchMultiple loadMultiple(Survey2 cs, long multipleId, 
      Connection con) throws SurveyException {
    PreparedStatement ps = null;
    PreparedStatement ps2 = null;
    ResultSet rs = null;
    ResultSet rs2 = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }  
      ps = con.prepareStatement(decode(284821));
      ps.setLong(1, multipleId);
      rs = ps.executeQuery();
      if (rs.next()) {
        BranchMultiple bm = new BranchMultiple();
        bm.setBranchType(rs.getInt(1));
        bm.setQuestionNo(rs.getInt(2));
        bm.setFormulaId(rs.getString(4));
        bm.setBranchConditionId(multipleId);

        ps2 = con.prepareStatement(decode(284934));
        ps2.setLong(1, multipleId);
        rs2 = ps2.executeQuery();
        // Relies on cs already holding its questions; the lookup is by the stored question number.
        Question q = cs.getQuestion(bm.getQuestionNo());
		
        if (! (q instanceof QuestionMultiple)) {
          log.error(decode(285005)+
            cs.getId()+
            decode(281199)+
            bm.getQuestionNo()+
            decode(285148)+
            multipleId);
          return null;  			
        }
        QuestionMultiple mq = (QuestionMultiple)q;
		
        // One slot per option of the question: with four options, stored indexes 0 to 3 set slots
        // and a stored 4 marks the condition invalid instead of throwing.
        boolean[] selected = new boolean[mq.getOptionCount()]; 
        while (rs2.next()) {
          int index = rs2.getInt(1);
          if (index < selected.length) {
            selected[index] = true;
          } else {
            bm.setInvalid(true);
            log.warn(decode(285372)+
              index+
              decode(285509)+
              q.getQuestionId()+
              decode(285524)+
              multipleId);
          }
        }
        bm.setOptions(selected);

        return bm;
      } else {
        // A missing row throws and aborts loadBranches, unlike the null return for a type
        // mismatch.
        throw new SurveyException(2,
          decode(285544)+multipleId);
      }
    } catch (SQLException e) {
      throw new SurveyException(decode(285645)+e.toString(),
        ps, ps2);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          log.warn(decode(285171)+e.toString());
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(285235)+e.toString());
        }
      }
      if (rs2 != null) {
        try {
          rs2.close();
        } catch (SQLException e) {
          log.warn(decode(285171)+e.toString());
        }
      }
      if (ps2 != null) {
        try {
          ps2.close();
        } catch (SQLException e) {
          log.warn(decode(285235)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(285307)+e.toString());
        }
      }
    }
  }
  
  /**
   * Same two-statement shape as deleteRatingsForBranch, and addMultiple passes a condition id
   * here. Only more than one row removed by the second statement is logged.
   */
  public void deleteMultiples(long branchId, Connection con) 
      throws SurveyException {
    PreparedStatement ps = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      ps = con.prepareStatement(decode(284430));
      ps.setLong(1, branchId);
      ps.execute();
      ps.close(); ps = null;
      ps = con.prepareStatement(decode(284494));
      ps.setLong(1, branchId);
      int count = ps.executeUpdate();
      if (count > 1) {
        log.warn(decode(284552));
      }
    } catch (SQLException e) {
      throw new SurveyException(decode(284778)+e.toString(),
        ps);
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(284637)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(284711)+e.toString());
        }
      }
    }
  }

  /**
   * Two statements keyed by multipleId; row counts are not checked.
   */
  public void deleteMultipleRows(long multipleId, Connection con) 
      throws SurveyException {
    PreparedStatement ps = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      ps = con.prepareStatement(decode(274296));
      ps.setLong(1, multipleId);
      ps.execute();
      ps.close(); ps = null;
      ps = con.prepareStatement(decode(274362));
      ps.setLong(1, multipleId);
      ps.execute();
    } catch (SQLException e) {
      throw new SurveyException(decode(284386)+e.toString(),
        ps);
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(284243)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(284318)+e.toString());
        }
      }
    }
  }

  /**
   * Writes a multiple-choice condition header and one row per chosen option index. Unlike the
   * rating writer, the header insert only logs when more than one row is affected and accepts
   * zero, and there is no none-selected row; each option insert must affect at least one row. A
   * null options array throws NullPointerException after the header insert.
   */
  private void insertMultipleRow(long questionMultipleId, long branchId, 
      BranchMultiple mc, long cid, Connection con) 
          throws SurveyException {
    PreparedStatement ps = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      ps = con.prepareStatement(decode(283544));
      ps.setLong(1, cid);
      ps.setInt(2, mc.getBranchType());
      ps.setString(3, mc.getFormulaId());
      ps.setInt(4, mc.getQuestionNo());
      ps.setLong(5, branchId);
      ps.setLong(6, questionMultipleId);
      int i = ps.executeUpdate();
      if (i > 1) {
        log.warn(decode(283686));
      }
      ps.close();
      ps = null;
      boolean[] selected = mc.getOptions();
      if (selected == null) {
        throw new NullPointerException(
          decode(283802));
      }
      // Option index j is stored as the value; loadMultiple maps it back to selected[j] when it is
      // below the option count.
      for (int j = 0; j < selected.length; j++) {
        if (selected[j]) {
          ps = con.prepareStatement(decode(283876));
          ps.setInt(1, j);
          ps.setLong(2, cid);
          ps.setLong(3, questionMultipleId);
          i = ps.executeUpdate();
          if (i < 1) {
            throw new SurveyException(
              2,
              decode(283977));
          }
          if (ps != null) {
            ps.close();
            ps = null;
          }
        }
      }
      mc.setBranchConditionId(cid);
    } catch (SQLException e) {
      throw new SurveyException(decode(284201)+e.toString(),
        ps);
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(284061)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(284135)+e.toString());
        }
      }
    }
  }

/********** Dropdown **********/

  public void insertDropdown(long questionDropdownId, long branchId, 
      BranchDropdown bd, Connection con) 
          throws SurveyException {
    // Adds a dropdown condition under an existing branch with a fresh id from SequenceGenerator.
    long cid = SequenceGenerator.nextId(con, 23);
    insertDropdownRow(questionDropdownId, branchId, bd, cid, con);
  }
  
  /**
   * Reads one dropdown condition and its selected text values by id. The survey's question is not
   * consulted, so the result is never null; a missing row throws SurveyException and aborts
   * loadBranches.
   */
  public BranchDropdown loadDropdown(Survey2 cs, long dropdownId, Connection con) 
      throws SurveyException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    PreparedStatement ps2 = null;
    ResultSet rs2 = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }  
      ps = con.prepareStatement(decode(282995));
      ps.setLong(1, dropdownId);
      rs = ps.executeQuery();
      if (rs.next()) {
        BranchDropdown bd = new BranchDropdown();
        bd.setBranchType(rs.getInt(1));
        bd.setQuestionNo(rs.getInt(2));
        bd.setFormulaId(rs.getString(4));
        bd.setBranchConditionId(dropdownId);

        ps2 = con.prepareStatement(decode(283108));
        ps2.setLong(1, dropdownId);
        rs2 = ps2.executeQuery();
        ArrayList options = new ArrayList(2);
        while (rs2.next()) {
          options.add(rs2.getString(1));
        }
        // The values statement is closed and nulled here, so on the success path finally finds
        // nothing of it left to close.
        if (rs2 != null) {
          rs2.close(); rs2 = null;
        }
        if (ps2 != null) {
          ps2.close(); ps2 = null;
        }
        bd.setSelectedValues(options);

        return bd;  			
      } else {
        throw new SurveyException(2,
          decode(283201)+dropdownId);				
      }
    } catch (SQLException e) {
      throw new SurveyException(decode(283503)+e.toString(),
        ps, ps2);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          log.warn(decode(283302)+e.toString());
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(283366)+e.toString());
        }
      }
      if (rs2 != null) {
        try {
          rs2.close();
        } catch (SQLException e) {
          log.warn(decode(283302)+e.toString());
        }
      }
      if (ps2 != null) {
        try {
          ps2.close();
        } catch (SQLException e) {
          log.warn(decode(283366)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(283438)+e.toString());
        }
      }
    }
  }

  /**
   * Two statements keyed by the given id, the first shared with the dropdown pass of
   * deleteBranchContents. More than one row from the second is logged with the id; zero passes.
   */
  public void deleteDropdowns(long branchId, Connection con) 
      throws SurveyException {
    PreparedStatement ps = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      ps = con.prepareStatement(decode(282586));
      ps.setLong(1, branchId);
      ps.execute();
      ps.close(); ps = null;
      ps = con.prepareStatement(decode(282650));
      ps.setLong(1, branchId);
      int count = ps.executeUpdate();
      if (count > 1) {
        log.warn(decode(282708)+branchId);
      }
    } catch (SQLException e) {
      throw new SurveyException(decode(282952)+e.toString(),
        ps);
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(282811)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(282885)+e.toString());
        }
      }
    }
  }

  /**
   * Two statements keyed by dropdownId; row counts are not checked.
   */
  public void deleteDropdownRows(long dropdownId, Connection con) 
      throws SurveyException {
    PreparedStatement ps = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      ps = con.prepareStatement(decode(273257));
      ps.setLong(1, dropdownId);
      ps.execute();
      ps.close(); ps = null;
      ps = con.prepareStatement(decode(273323));
      ps.setLong(1, dropdownId);
      ps.execute();
    } catch (SQLException e) {
      throw new SurveyException(decode(282542)+e.toString(),
        ps);
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(282399)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(282474)+e.toString());
        }
      }
    }
  }

  /**
   * In-place rewrite like addRating: the branch is read from the condition's stored row before
   * deleteDropdowns runs, then the rows are written again under the same id.
   */
  public void addDropdown(long questionDropdownId, BranchDropdown bd, 
      Connection con) 
          throws SurveyException {
    long cid = bd.getBranchConditionId();
    long branchId = loadConditionBranchId(SELECT_BRANCH_ID_BY_DROPDOWN_SQL, cid, con);
    deleteDropdowns(cid, con);
    // the existing condition id is reused
    insertDropdownRow(questionDropdownId, branchId, bd, cid, con);
  }
  
  /**
   * Writes the dropdown header and one row per selected text value, each insert required to affect
   * exactly one row. An empty list writes only the header; a null list throws NullPointerException
   * after the header is in. Elements are cast to String, so a non-String element throws
   * ClassCastException.
   */
  private void insertDropdownRow(long questionDropdownId, long branchId, 
      BranchDropdown bd, long cid, Connection con) 
          throws SurveyException {
    PreparedStatement ps = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      ps = con.prepareStatement(decode(281733));
      ps.setLong(1, cid);
      ps.setInt(2, bd.getBranchType());
      ps.setString(3, bd.getFormulaId());
      ps.setInt(4, bd.getQuestionNo());
      ps.setLong(5, branchId);
      ps.setLong(6, questionDropdownId);
      int i = ps.executeUpdate();
      if (i != 1) {
        throw new SurveyException(2,
          decode(281875));
      }
      ps.close();
      ps = null;
      ArrayList opts = bd.getSelectedValues();
      if (opts == null) {
        throw new NullPointerException(
          decode(281953));
      }
      for (int j = 0; j < opts.size(); j++) {
          ps = con.prepareStatement(decode(282027));
          ps.setString(1, (String)opts.get(j));
          ps.setLong(2, cid);
          ps.setLong(3, questionDropdownId);
          i = ps.executeUpdate();
          if (i != 1) {
            throw new SurveyException(
              2,
              decode(282132));
          }
          if (ps != null) {
            ps.close();
            ps = null;
          }
      }
      bd.setBranchConditionId(cid);
    } catch (SQLException e) {
      throw new SurveyException(decode(282357)+e.toString(),
        ps);
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(282217)+e.toString());
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(282291)+e.toString());
        }
      }
    }
  }

/********** Matrix **********/

  public void addMatrix(long questionMatrixId, BranchMatrix bm, 
      Connection con) 
          throws SurveyException {
    // Same in-place rewrite as the other add methods: branch first, then delete by condition id,
    // then reinsert under that id.
    long cid = bm.getBranchConditionId();
    long branchId = loadConditionBranchId(SELECT_BRANCH_ID_BY_MATRIX_SQL, cid, con);
    deleteMatrices(cid, con);
    // the existing condition id is reused
    insertMatrixRow(questionMatrixId, branchId, bm, cid, con);
  }
  
  public void insertMatrix(long questionMatrixId, long branchId, 
      BranchMatrix bm, Connection con) 
          throws SurveyException {
    // Fresh condition id from SequenceGenerator before the shared row writer runs.
    long cid = SequenceGenerator.nextId(con, 25);
    insertMatrixRow(questionMatrixId, branchId, bm, cid, con);
  }
  
  /**
   * Reads one matrix condition and its checked cells. Returns null after logging when the question
   * number does not resolve to a QuestionMatrix, which makes loadBranches drop and delete the
   * branch; a missing row throws instead.
   */
  public BranchMatrix loadMatrix(Survey2 cs, long matrixId, Connection con) 
      throws SurveyException {
    PreparedStatement ps = null;
    PreparedStatement ps2 = null;
    ResultSet rs = null;
    ResultSet rs2 = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }  
      ps = con.prepareStatement(decode(280878));
      ps.setLong(1, matrixId);
      rs = ps.executeQuery();
      if (rs.next()) {
        BranchMatrix bm = new BranchMatrix();
        bm.setBranchType(rs.getInt(1));
        bm.setQuestionNo(rs.getInt(2));
        bm.setFormulaId(rs.getString(4));
        bm.setBranchConditionId(matrixId);

        ps2 = con.prepareStatement(decode(280985));
        ps2.setLong(1, matrixId);
        rs2 = ps2.executeQuery();
        Question q = cs.getQuestion(bm.getQuestionNo());
		
        if (! (q instanceof QuestionMatrix)) {
          log.error(decode(281068)+
            cs.getId()+
            decode(281199)+
            bm.getQuestionNo()+
            decode(281219)+
            matrixId);
          return null;  			
        }
        QuestionMatrix qm = (QuestionMatrix)q;
		
        // Grid sized rows by columns from the question: for 3 rows and 4 columns, a stored (2, 3)
        // is checked while (2, 4) or (3, 0) flags the condition invalid without throwing.
        boolean[][] selected = new boolean[qm.getRowCount()][qm.getColumnCount()]; 
        while (rs2.next()) {
          int row = rs2.getInt(1);
          int column = rs2.getInt(2);
          if (row < qm.getRowCount() && column < qm.getColumnCount()) {
            selected[row][column] = true;
          } else {
            bm.setInvalid(true);
            log.warn(decode(281435)+
              row+
              decode(186235)+
              column+
              decode(281566)+
              q.getQuestionId()+
              decode(281581)+
              matrixId);
          }
        }
        bm.setMatrix(selected);

        return bm;
      } else {
        throw new SurveyException(2,
          decode(281599)+matrixId);
      } 			
    } catch (SQLException e) {
      throw new SurveyException(decode(281694)+e.toString(),
        ps, ps2);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          log.warn(decode(281240)+
              Utilities.getStackTraceAsString(e));
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(281302)+
              Utilities.getStackTraceAsString(e));
        }
      }
      if (rs2 != null) {
        try {
          rs2.close();
        } catch (SQLException e) {
          log.warn(decode(281240)+
              Utilities.getStackTraceAsString(e));
        }
      }
      if (ps2 != null) {
        try {
          ps2.close();
        } catch (SQLException e) {
          log.warn(decode(281302)+
              Utilities.getStackTraceAsString(e));
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(281372)+
              Utilities.getStackTraceAsString(e));
        }
      }
    }
  }

  /**
   * Two statements keyed by the given id; addMatrix passes a condition id. Only more than one row
   * removed by the second is logged.
   */
  public void deleteMatrices(long branchId, Connection con) 
      throws SurveyException {
    PreparedStatement ps = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      ps = con.prepareStatement(decode(280498));
      ps.setLong(1, branchId);
      ps.execute();
      ps.close(); ps = null;
      ps = con.prepareStatement(decode(280558));
      ps.setLong(1, branchId);
      int count = ps.executeUpdate();
      if (count > 1) {
        log.warn(decode(280612));
      }
    } catch (SQLException e) {
      throw new SurveyException(decode(280839)+e.toString(),
        ps);
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(280702)+
              Utilities.getStackTraceAsString(e));
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(280774)+
              Utilities.getStackTraceAsString(e));
        }
      }
    }
  }

  /**
   * Two statements keyed by matrixId; row counts are not checked.
   */
  public void deleteMatrixRows(long matrixId, Connection con) 
      throws SurveyException {
    PreparedStatement ps = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      ps = con.prepareStatement(decode(273764));
      ps.setLong(1, matrixId);
      ps.execute();
      ps.close(); ps = null;
      ps = con.prepareStatement(decode(273826));
      ps.setLong(1, matrixId);
      ps.execute();
    } catch (SQLException e) {
      throw new SurveyException(decode(280456)+e.toString(),
        ps);
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(280317)+
              Utilities.getStackTraceAsString(e));
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(280390)+
              Utilities.getStackTraceAsString(e));
        }
      }
    }
  }

  /**
   * Writes a matrix condition header and one row per checked cell with its two indexes. Row counts
   * are only checked for more than one, which logs a warning; zero rows passes. Each row of the
   * grid is walked by its own length, so rows of different widths are handled. A null grid throws
   * NullPointerException after the header insert.
   */
  private void insertMatrixRow(long questionMatrixId, long branchId, 
      BranchMatrix bm, long cid, Connection con) 
          throws SurveyException {
    PreparedStatement ps = null;
    boolean shouldClose = false;

    try {
      if (con == null) {
        shouldClose = true;
        con = ConnectionPoolManager.openConnection();
      }
      ps = con.prepareStatement(decode(279635));
      ps.setLong(1, cid);
      ps.setInt(2, bm.getBranchType());
      ps.setString(3, bm.getFormulaId());
      ps.setInt(4, bm.getQuestionNo());
      ps.setLong(5, branchId);
      ps.setLong(6, questionMatrixId);
      int i = ps.executeUpdate();
      if (i > 1) {
        log.warn(decode(279771));
      }
      ps.close();
      ps = null;
      boolean[][] selected = bm.getMatrix();
      if (selected == null) {
        throw new NullPointerException(
            decode(279860));
      }
      for (int j = 0; j < selected.length; j++) {
        for (int k = 0; k < selected[j].length; k++) {
          if (selected[j][k]) {
            ps = con.prepareStatement(decode(279932));
            ps.setInt(1, j);
            ps.setInt(2, k);
            ps.setLong(3, cid);
            ps.setLong(4, questionMatrixId);
            i = ps.executeUpdate();
            if (i > 1) {
              log.warn(decode(280046));
            }
            if (ps != null) {
              ps.close();
              ps = null;
            }
          }
        }
      }
      // As in the other writers, cid goes onto the condition only once every row is in.
      bm.setBranchConditionId(cid);
      } catch (SQLException e) {
      throw new SurveyException(decode(280277)+e.toString(),
        ps);
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn(decode(280141)+
              Utilities.getStackTraceAsString(e));
        }
      }
      if (shouldClose && con!=null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn(decode(280213)+
              Utilities.getStackTraceAsString(e));
        }
      }
    }
  }

}
