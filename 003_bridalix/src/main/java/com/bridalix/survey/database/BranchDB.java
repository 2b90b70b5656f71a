/*
 * Stores, loads, updates and deletes survey branches over JDBC. Each branch is a row in
 * OPS_Branch, and each of its conditions is a row in one of five typed condition tables; four of
 * those tables keep selected options in a companion option table. Writes go from store or update
 * through storeConditions, which dispatches by condition type to a store method that draws a fresh
 * id and passes it to a private insert method. loadBranches works in reverse and drops any branch
 * whose condition no longer matches its question's type. Methods that check for a null Connection
 * open a pooled one and close it when done, but leave a caller's connection open.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.Branch;
import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.BranchException;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.BranchNumeric;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.Condition;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import lombok.SneakyThrows;

public class BranchDB {

    /**
     * Shared by all instances. Non-fatal problems, such as failed closes and out-of-range stored
     * conditions, are logged here rather than thrown.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.database.BranchDB");

    /**
     * store binds parameters 1 to 8 in exactly this column order. BranchId is taken from the
     * sequence before the insert runs.
     */
    private static final String INSERT_BRANCH_SQL = "INSERT INTO OPS_Branch (BranchId, BranchTitle, FilterArray, Formula, LastQuestionNo, SurveyId, ActionType, RedirectUrl) " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?) ";

    /**
     * delete runs this only after deleteBranchConditions has cleared the branch's condition and
     * option rows.
     */
    private static final String DELETE_BRANCH_SQL = "DELETE FROM OPS_Branch WHERE BranchId = ?";

    /**
     * BranchId is the last parameter (7), after the six updated columns. SurveyId is not among the
     * updated columns, so a branch stays with the survey it was stored under.
     */
    private static final String UPDATE_BRANCH_SQL = "UPDATE OPS_Branch SET BranchTitle = ? , "
            + "FilterArray = ? , Formula = ?, LastQuestionNo = ?, ActionType = ?, RedirectUrl = ? "
            + "WHERE BranchId = ? ";

    /**
     * The column order here is the read order in loadBranches: id, title, filter string, formula,
     * action type, redirect address.
     */
    private static final String SELECT_BRANCHES_BY_SURVEY_SQL = "SELECT BranchId, BranchTitle, FilterArray, Formula, "
            + "ActionType, RedirectUrl FROM OPS_Branch WHERE SurveyId = ?";

    // ANSI outer join form, used for databases other than Oracle
    private static final String SELECT_BRANCH_CONDITION_IDS_SQL = "SELECT BR.BranchRatingId, BM.BranchMultipleId, BN.BranchNumericId, BD.BranchDropdownId, BMA.BranchMatrixId FROM OPS_Branch B "
            + "left outer join OPS_BranchRating BR on B.BranchId = BR.BranchId "
            + "left outer join OPS_BranchMultiple BM on BM.BranchId = B.BranchId "
            + "left outer join OPS_BranchNumeric BN on BN.BranchId = B.BranchId "
            + "left outer join OPS_BranchDropdown BD on BD.BranchId = B.BranchId "
            + "left outer join OPS_BranchMatrix BMA on BMA.BranchId = B.BranchId "
            + "WHERE B.BranchId = ?";

    /**
     * Returns the same five columns in the same order as the ANSI form. Oracle's (+) marker on the
     * child side makes each join outer. loadBranches chooses between the two texts by the isOracle
     * flag.
     */
    private static final String SELECT_BRANCH_CONDITION_IDS_ORACLE_SQL = "SELECT BR.BranchRatingId, BM.BranchMultipleId, BN.BranchNumericId, BD.BranchDropdownId, BMA.BranchMatrixId FROM OPS_Branch B, OPS_BranchRating BR, OPS_BranchMultiple BM, OPS_BranchNumeric BN, OPS_BranchDropdown BD, OPS_BranchMatrix BMA WHERE "
            + "B.BranchId = ? AND "
            + "BR.BranchId(+) = B.BranchId AND "
            + "BM.BranchId(+) = B.BranchId AND "
            + "BN.BranchId(+) = B.BranchId AND "
            + "BD.BranchId(+) = B.BranchId AND "
            + "BMA.BranchId(+) = B.BranchId";

    /**
     * deleteBranches uses this to collect every branch id of a survey before deleting the branches
     * one at a time.
     */
    private static final String SELECT_BRANCH_IDS_BY_SURVEY_SQL = "SELECT BranchId FROM OPS_Branch WHERE SurveyId = ?";

    // rating branch
    private static final String SELECT_RATING_IDS_BY_BRANCH_SQL = "SELECT BranchRatingId FROM OPS_BranchRating WHERE BranchId = ?";

    /**
     * Maps a rating condition id back to its owning branch. updateRatingCondition reads it before
     * deleting the row it comes from.
     */
    private static final String SELECT_RATING_BRANCH_ID_SQL = "SELECT BranchId FROM OPS_BranchRating WHERE BranchRatingId = ?";
    
    /**
     * insertRatingCondition binds these columns 1 to 6 in this order. QuestionRatingId receives
     * the rating question's type id, as resolved in storeConditions.
     */
    private static final String INSERT_RATING_BRANCH_SQL = "INSERT INTO OPS_BranchRating "
            + "\t(BranchRatingId, BranchType, FormulaId, QuestionNo, BranchId, QuestionRatingId) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * Holds one row per selected rating level. Value is the level index, or -1 for the
     * none-selected choice. QuestionRatingId is repeated here so that deleteRatingConditions can
     * clear options by question without going through the condition table.
     */
    private static final String INSERT_RATING_BRANCH_OPTION_SQL = "INSERT INTO OPS_BranchRatingOption "
            + "\t(Value, BranchRatingId, QuestionRatingId) VALUES (?, ?, ?)";

    /**
     * loadRatingCondition reads these columns by position and skips the third.
     */
    private static final String SELECT_RATING_BRANCH_SQL = "SELECT BranchType, QuestionNo, QuestionRatingId, FormulaId FROM OPS_BranchRating WHERE BranchRatingId = ?";

    /**
     * No ORDER BY is needed, because each returned value only sets a flag in an array indexed by
     * that value.
     */
    private static final String SELECT_RATING_BRANCH_OPTION_SQL = "SELECT Value FROM OPS_BranchRatingOption " + "WHERE BranchRatingId = ? ";

    /**
     * Removes a single condition row. deleteRatingCondition runs the matching option delete by the
     * same id just before it.
     */
    private static final String DELETE_RATING_BRANCH_BY_ID_SQL = "DELETE FROM OPS_BranchRating WHERE BranchRatingId = ?";

    /**
     * Question-wide counterpart of the delete by id. deleteRatingConditions runs it after the
     * options for that question are gone.
     */
    private static final String DELETE_RATING_BRANCH_BY_QUESTION_SQL = "DELETE FROM OPS_BranchRating WHERE QuestionRatingId = ?";

    private static final String DELETE_RATING_BRANCH_OPTION_BY_ID_SQL = "DELETE FROM OPS_BranchRatingOption WHERE BranchRatingId = ?";
    
    private static final String DELETE_RATING_BRANCH_OPTION_BY_QUESTION_SQL = "DELETE FROM OPS_BranchRatingOption WHERE QuestionRatingId = ?";

    /**
     * deleteBranchConditions runs this after deleting the options of each rating condition id it
     * listed. The option statements in this class key option rows only by condition id or question
     * id, never by BranchId.
     */
    private static final String DELETE_RATING_BRANCH_BY_BRANCH_SQL = "DELETE FROM OPS_BranchRating WHERE BranchId = ?";

    // multiple choice branch
    private static final String SELECT_MULTIPLE_IDS_BY_BRANCH_SQL = "SELECT BranchMultipleId FROM OPS_BranchMultiple WHERE BranchId = ?";

    /**
     * updateMultipleCondition uses this to recover the owning branch id before the condition row
     * is deleted and re-inserted.
     */
    private static final String SELECT_MULTIPLE_BRANCH_ID_SQL = "SELECT BranchId FROM OPS_BranchMultiple WHERE BranchMultipleId = ?";

    /**
     * Same layout as the rating insert. insertMultipleCondition binds the multiple-choice
     * question's storage id as QuestionMultipleId.
     */
    private static final String INSERT_MULTIPLE_BRANCH_SQL = "INSERT INTO OPS_BranchMultiple "
            + "\t(BranchMultipleId, BranchType, FormulaId, QuestionNo, BranchId, QuestionMultipleId) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * Value is a zero-based option index. loadMultipleCondition checks it against the question's
     * current option count.
     */
    private static final String INSERT_MULTIPLE_BRANCH_OPTION_SQL = "INSERT INTO OPS_BranchMultipleOption "
            + "\t(Value, BranchMultipleId, QuestionMultipleId) VALUES (?, ?, ?)";

    /**
     * The third column is skipped on load. Only type, question number and formula id are read from
     * this row.
     */
    private static final String SELECT_MULTIPLE_BRANCH_SQL = "SELECT BranchType, QuestionNo, QuestionMultipleId, FormulaId FROM OPS_BranchMultiple WHERE BranchMultipleId = ? ";

    /**
     * The result is unordered, since each row just flags the option index it names.
     */
    private static final String SELECT_MULTIPLE_BRANCH_OPTION_SQL = "SELECT Value FROM OPS_BranchMultipleOption " + "WHERE BranchMultipleId = ? ";

    private static final String DELETE_MULTIPLE_BRANCH_BY_ID_SQL = "DELETE FROM OPS_BranchMultiple WHERE BranchMultipleId = ?";

    /**
     * deleteMultipleConditions runs this after the option rows for the same question are deleted.
     */
    private static final String DELETE_MULTIPLE_BRANCH_BY_QUESTION_SQL = "DELETE FROM OPS_BranchMultiple WHERE QuestionMultipleId = ?";

    private static final String DELETE_MULTIPLE_BRANCH_OPTION_BY_ID_SQL = "DELETE FROM OPS_BranchMultipleOption WHERE BranchMultipleId = ?";
    
    private static final String DELETE_MULTIPLE_BRANCH_OPTION_BY_QUESTION_SQL = "DELETE FROM OPS_BranchMultipleOption WHERE QuestionMultipleId = ?";

    /**
     * deleteBranchConditions runs this after the option rows of every listed multiple-choice
     * condition id are removed.
     */
    private static final String DELETE_MULTIPLE_BRANCH_BY_BRANCH_SQL = "DELETE FROM OPS_BranchMultiple WHERE BranchId = ?";

    // numeric branch
    private static final String INSERT_NUMERIC_BRANCH_SQL = "INSERT INTO OPS_BranchNumeric "
            + "\t(BranchNumericId, BranchType, FormulaId, MinLongValue, MaxLongValue, MinDoubleValue, MaxDoubleValue, "
            + "QuestionNo, BranchId, QuestionNumericId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * QuestionNumericId at position 3 is skipped on load. The bound columns follow in the same
     * long-then-double order as the insert.
     */
    private static final String SELECT_NUMERIC_BRANCH_SQL = "SELECT BranchType, QuestionNo, QuestionNumericId, MinLongValue, MaxLongValue, MinDoubleValue, MaxDoubleValue, FormulaId FROM OPS_BranchNumeric WHERE BranchNumericId = ? ";

    /**
     * updateNumericCondition uses this to find the owning branch before removing and re-inserting
     * the row.
     */
    private static final String SELECT_NUMERIC_BRANCH_ID_SQL = "SELECT BranchId FROM OPS_BranchNumeric WHERE BranchNumericId = ?";


    /**
     * Numeric conditions have no option rows, so this one statement is the whole removal of a
     * condition.
     */
    private static final String DELETE_NUMERIC_BRANCH_BY_ID_SQL = "DELETE FROM OPS_BranchNumeric WHERE BranchNumericId = ?";
    
    private static final String DELETE_NUMERIC_BRANCH_BY_QUESTION_SQL = "DELETE FROM OPS_BranchNumeric WHERE QuestionNumericId = ?";

    /**
     * deleteBranchConditions needs only this one statement for numeric conditions, since there are
     * no option ids to collect first.
     */
    private static final String DELETE_NUMERIC_BRANCH_BY_BRANCH_SQL = "DELETE FROM OPS_BranchNumeric WHERE BranchId = ?";

    // dropdown branch
    private static final String SELECT_DROPDOWN_IDS_BY_BRANCH_SQL = "SELECT BranchDropdownId FROM OPS_BranchDropdown WHERE BranchId = ?";

    /**
     * updateDropdownCondition uses this to recover the owning branch id before deleting the
     * condition row.
     */
    private static final String SELECT_DROPDOWN_BRANCH_ID_SQL = "SELECT BranchId FROM OPS_BranchDropdown WHERE BranchDropdownId = ?";

    /**
     * insertDropdownCondition binds these six columns in this order, with the dropdown question's
     * id last.
     */
    private static final String INSERT_DROPDOWN_BRANCH_SQL = "INSERT INTO OPS_BranchDropdown "
            + "\t(BranchDropdownId, BranchType, FormulaId, QuestionNo, BranchId, " + "QuestionDropdownId) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * Dropdown options are stored as text values, not indexes, with one row per selected value.
     */
    private static final String INSERT_DROPDOWN_BRANCH_OPTION_SQL = "INSERT INTO OPS_BranchDropdownOption "
            + "\t(TextValue, BranchDropdownId, QuestionDropdownId) VALUES (?, ?, ?)";

    /**
     * The third column is skipped on load, as with the other condition types.
     */
    private static final String SELECT_DROPDOWN_BRANCH_SQL = "SELECT BranchType, QuestionNo, QuestionDropdownId, FormulaId FROM OPS_BranchDropdown WHERE BranchDropdownId = ? ";

    /**
     * ORDER BY makes the loaded value list sorted by text. It may therefore come back in a
     * different order from the list insertDropdownCondition wrote.
     */
    private static final String SELECT_DROPDOWN_BRANCH_OPTION_SQL = "SELECT TextValue FROM OPS_BranchDropdownOption " + "WHERE BranchDropdownId = ? ORDER BY TextValue";

    private static final String DELETE_DROPDOWN_BRANCH_BY_ID_SQL = "DELETE FROM OPS_BranchDropdown WHERE BranchDropdownId = ?";

    private static final String DELETE_DROPDOWN_BRANCH_BY_QUESTION_SQL = "DELETE FROM OPS_BranchDropdown WHERE QuestionDropdownId = ?";

    private static final String DELETE_DROPDOWN_BRANCH_OPTION_BY_ID_SQL = "DELETE FROM OPS_BranchDropdownOption WHERE BranchDropdownId = ?";
    
    private static final String DELETE_DROPDOWN_BRANCH_OPTION_BY_QUESTION_SQL = "DELETE FROM OPS_BranchDropdownOption WHERE QuestionDropdownId = ?";

    private static final String DELETE_DROPDOWN_BRANCH_BY_BRANCH_SQL = "DELETE FROM OPS_BranchDropdown WHERE BranchId = ?";

    // matrix branch
    private static final String SELECT_MATRIX_IDS_BY_BRANCH_SQL = "SELECT BranchMatrixId FROM OPS_BranchMatrix WHERE BranchId = ?";

    /**
     * updateMatrixCondition uses this to find the owning branch before the condition is deleted
     * and re-inserted.
     */
    private static final String SELECT_MATRIX_BRANCH_ID_SQL = "SELECT BranchId FROM OPS_BranchMatrix WHERE BranchMatrixId = ?";

    /**
     * Same layout as the other typed inserts. insertMatrixCondition binds the matrix question's id
     * as QuestionMatrixId.
     */
    private static final String INSERT_MATRIX_BRANCH_SQL = "INSERT INTO OPS_BranchMatrix "
            + "\t(BranchMatrixId, BranchType, FormulaId, QuestionNo, BranchId, " + "QuestionMatrixId) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * Each selected cell becomes one row holding its zero-based column index and row index, in
     * that order.
     */
    private static final String INSERT_MATRIX_BRANCH_OPTION_SQL = "INSERT INTO OPS_BranchMatrixOption "
            + "\t(ColumnValue, RowValue, BranchMatrixId, QuestionMatrixId) VALUES " + "(?, ?, ?, ?)";

    /**
     * Only type, question number and formula id are read from this row. QuestionMatrixId is
     * skipped.
     */
    private static final String SELECT_MATRIX_BRANCH_SQL = "SELECT BranchType, QuestionNo, QuestionMatrixId, FormulaId FROM OPS_BranchMatrix WHERE BranchMatrixId = ? ";

    /**
     * The column index comes first, matching the boolean[column][row] layout that
     * loadMatrixCondition fills.
     */
    private static final String SELECT_MATRIX_BRANCH_OPTION_SQL = "SELECT ColumnValue, RowValue FROM OPS_BranchMatrixOption " + "WHERE BranchMatrixId = ? ";

    private static final String DELETE_MATRIX_BRANCH_BY_ID_SQL = "DELETE FROM OPS_BranchMatrix WHERE BranchMatrixId = ?";

    private static final String DELETE_MATRIX_BRANCH_BY_QUESTION_SQL = "DELETE FROM OPS_BranchMatrix WHERE QuestionMatrixId = ?";
    
    private static final String DELETE_MATRIX_BRANCH_OPTION_BY_ID_SQL = "DELETE FROM OPS_BranchMatrixOption WHERE BranchMatrixId = ?";
    
    private static final String DELETE_MATRIX_BRANCH_OPTION_BY_QUESTION_SQL = "DELETE FROM OPS_BranchMatrixOption WHERE QuestionMatrixId = ?";

    /**
     * deleteBranchConditions runs this after the cell rows of every listed matrix condition id are
     * deleted.
     */
    private static final String DELETE_MATRIX_BRANCH_BY_BRANCH_SQL = "DELETE FROM OPS_BranchMatrix WHERE BranchId = ?";

    /**
     * Stores the branch and its conditions for the given survey.
     *
     * @param branch
     *                 <code>Branch</code> object to be stored.
     * 
     * @throws PersistenceException
     *                 If the branch cannot be stored.
     */
    @SneakyThrows
    public void store(Survey2 survey, Branch branch, Connection connection) {
        
        // Conditions are read from the branch up front but written only after the branch row
        // exists, because every condition row needs the new BranchId.
        ArrayList<Condition> conditions = branch.getConditions();
       
        // Set only when this method opens the connection itself, so the finally block never closes
        // a connection the caller still holds.
        boolean hasOwnConnection = false;
        PreparedStatement stmt = null;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            stmt = connection.prepareStatement(INSERT_BRANCH_SQL);
            // The id is drawn from SequenceManager on the same connection before the insert. It
            // can then serve as the primary key and be handed on to the condition rows.
            long branchId = SequenceManager.nextIdWithConnection(connection, 77);
            stmt.setLong(1, branchId);
            stmt.setString(2, branch.getBranchTitle());
            // The filter array is saved as its string form. loadBranches rebuilds it with
            // setFilterArrayFromString, so the two formats must stay in step.
            stmt.setString(3, branch.getFilterArray().toString());
            // loadBranches passes this readable formula back to setReadableFormula, where a
            // BranchException aborts the load.
            stmt.setString(4, branch.getReadableFormula());
            stmt.setLong(5, branch.getLastQuestionNo());
            stmt.setLong(6, survey.getSurveyId());
            stmt.setLong(7, branch.getActionType());
            stmt.setString(8, branch.getRedirectAddress());

            // Exactly one inserted row is accepted. Any other count becomes a
            // PersistenceException, and no conditions are written.
            if (stmt.executeUpdate() != 1)
                throw new PersistenceException(2, "BranchDB.store(): no rows "
                        + "for rating branch has been stored");
            
            // The statement is closed as soon as the insert is done, before the condition inserts
            // open their own statements on the same connection.
            stmt.close();
            stmt = null;
            
            // The branch object gets its id only once the row is written, and before
            // storeConditions runs.
            branch.setBranchId(branchId);
            
            // The same connection goes down to every condition insert, so a connection supplied by
            // the caller is used for the whole write.
            storeConditions(survey, branchId, conditions, connection);
    
        } catch (SQLException e) {
            // SQL failures surface as PersistenceException. @SneakyThrows lets this checked
            // exception leave a method that declares no throws clause.
            throw new PersistenceException(2, "BranchDB.store(): " + e.toString());
            
        } finally {
            // Closes only a connection opened here. A connection passed in by the caller stays
            // open for its further use.
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.store(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
  
    /**
     * Writes each condition through the store method for its type. The question id comes from the
     * survey's question at the condition's question number, cast to the question type matching the
     * condition, so a mismatch throws ClassCastException. Conditions of any class other than the
     * five handled ones are passed over without being stored. Each store call gives its condition
     * a new id.
     */
    private void storeConditions(Survey2 survey, long branchId, ArrayList<Condition> conditions, Connection connection) throws PersistenceException {
        
        for (int j = 0; j < conditions.size(); j++) {
            Condition condition = conditions.get(j);

            if (condition instanceof BranchRating) {
                BranchRating ratingCondition = (BranchRating) condition;
                // Rating and numeric conditions key on the question's type id. Multiple-choice,
                // dropdown and matrix conditions use getStorageId, getDropdownId and getMatrixId
                // respectively.
                long questionRatingId = ((QuestionRating) survey.getQuestion(ratingCondition.getQuestionNo())).getTypeId();
                storeRatingCondition(questionRatingId, branchId, ratingCondition, connection);
            }
            else if (condition instanceof BranchMultiple) {
                BranchMultiple multipleCondition = (BranchMultiple) condition;
                // The multiple-choice question's storage id becomes QuestionMultipleId on both the
                // condition row and its option rows.
                long questionMultipleId = ((QuestionMultiple) survey.getQuestion(multipleCondition.getQuestionNo())).getStorageId();
                storeMultipleCondition(questionMultipleId, branchId, multipleCondition, connection);
            }
            else if (condition instanceof BranchNumeric) {
                BranchNumeric numericCondition = (BranchNumeric) condition;
                long questionNumericId = ((QuestionNumeric) survey.getQuestion(numericCondition.getQuestionNo())).getTypeId();
                storeNumericCondition(questionNumericId, branchId, numericCondition, connection);
            }
            
            else if (condition instanceof BranchDropdown) {
                BranchDropdown dropdownCondition = (BranchDropdown) condition;
                // The dropdown question's id becomes QuestionDropdownId on the condition row and
                // on every selected-value row.
                long questionDropdownId = ((QuestionDropdown) survey.getQuestion(dropdownCondition.getQuestionNo())).getDropdownId();
                storeDropdownCondition(questionDropdownId, branchId, dropdownCondition, connection);
            }
            else if (condition instanceof BranchMatrix) {
                BranchMatrix matrixCondition = (BranchMatrix) condition;
                long questionMatrixId = ((QuestionMatrix) survey.getQuestion(matrixCondition.getQuestionNo())).getMatrixId();
                storeMatrixCondition(questionMatrixId, branchId, matrixCondition, connection);
            }
        }    
    }

    /**
     * 
     * @param updateConditions - if <code>true</code> the branch conditions are deleted and stored again,
     *          otherwise only the branch row is updated.
     */
    @SneakyThrows
    public void update(Survey2 survey, Branch branch, Connection connection, boolean updateConditions) {
        
        // Conditions are captured up front but written only when updateConditions is true.
        ArrayList<Condition> conditions = branch.getConditions();
        boolean hasOwnConnection = false;
        PreparedStatement stmt = null;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            // The branch statement stays open through the condition calls and is closed in
            // finally.
            stmt = connection.prepareStatement(UPDATE_BRANCH_SQL);

            stmt.setString(1, branch.getBranchTitle());
            stmt.setString(2, branch.getFilterArray().toString());
            stmt.setString(3, branch.getReadableFormula());
            stmt.setInt(4, branch.getLastQuestionNo());
            stmt.setLong(5, branch.getActionType());
            stmt.setString(6, branch.getRedirectAddress());
            // BranchId selects the row to update, so it must already be set on the branch, as
            // store and loadBranches do.
            stmt.setLong(7, branch.getBranchId());

            int noRows = stmt.executeUpdate();
            // Zero rows means no branch has that id, and more than one means the id is duplicated.
            // Both abort before any condition is touched, and the message carries the count.
            if (noRows != 1) {
                throw new PersistenceException(2, "BranchDB.update(): " + "branch ID: " + branch.getBranchId() + ", "
                        + "incorrect number of records were updated: " + noRows);
            }
            
            // Conditions are replaced, not compared. All condition and option rows of the branch
            // are deleted, then every current condition is inserted again with a fresh sequence
            // id. The old condition ids no longer exist after this.
            if (updateConditions) {
                deleteBranchConditions(branch.getBranchId(), connection);
                storeConditions(survey, branch.getBranchId(), conditions, connection);
            }
        } 
        catch (SQLException e) {
            throw new PersistenceException(2, "BranchDB.update(): " + e.toString());
        } 
        finally {
            // Closed here on every path, including when a condition write has thrown.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.update(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }
            // A caller-supplied connection is left open. Only one opened at the top of this method
            // is closed.
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.update(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }

    /**
     * Deletes the branch together with its conditions.
     */
    @SneakyThrows
    public void delete(long branchId, Connection connection) {
        
        // Tracks whether the connection was opened here, so the finally block closes only that
        // one.
        boolean hasOwnConnection = false;
        
        try {
            // keeps the SQLException handler below valid for the compiler
            if (false) {
                throw (SQLException) null;
            }
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }

            // Conditions and options go first, so no condition row is left pointing at a BranchId
            // that has been removed.
            deleteBranchConditions(branchId, connection);

            // Both steps run on one connection. When this method opened it, the connection is
            // closed only after both are done.
            DatabaseUtils.updateForId(connection, DELETE_BRANCH_SQL, branchId);
        
        } catch (SQLException e) {
            throw new PersistenceException(2, "BranchDB.delete(): " + e.toString());
        } finally {
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.delete(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
    
    
    /** 
     * Deletes all branches of the given survey.
     * 
     * @param surveyId
     * @param connection
     * @throws PersistenceException
     */
    public void deleteBranches(long surveyId, Connection connection) throws PersistenceException {

        // When the caller passes null, one pooled connection is opened here and reused for every
        // branch delete below.
        boolean hasOwnConnection = false;

        try {
            // keeps the SQLException handler below valid for the compiler
            if (false) {
                throw (SQLException) null;
            }
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            // All ids are read before any delete runs. Each branch is then removed with its
            // conditions through delete on the same connection, which therefore stays open until
            // this method's own finally.
            LongList ids = DatabaseUtils.loadIdsLimited(connection, SELECT_BRANCH_IDS_BY_SURVEY_SQL, surveyId, 10);
            for (int i = 0; i < ids.size(); i++) 
                delete(ids.get(i), connection);
            
        } catch (SQLException e) {
            throw new PersistenceException(2, "BranchDB.deleteBranches(): " + e.toString());
        } finally {
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteBranches(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }  
     
    /**
     * Removes every condition of one branch from all five condition tables and their option
     * tables, leaving the branch row in place. update relies on this to clear conditions before
     * storing them again. delete runs it before removing the branch row.
     */
    public void deleteBranchConditions(long branchId, Connection connection) throws PersistenceException {

    boolean hasOwnConnection = false;
        
        try {
            // keeps the SQLException handler below valid for the compiler
            if (false) {
                throw (SQLException) null;
            }

            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            // Condition ids must be read before their rows are deleted, because option rows are
            // found only by condition id. For example, rating conditions 5 and 9 lead to two
            // option deletes, then one delete of both condition rows by BranchId.
            LongList ratingBranchIds = DatabaseUtils.loadIdsLimited(connection, SELECT_RATING_IDS_BY_BRANCH_SQL, branchId, 10);
            for (int k = 0; k < ratingBranchIds.size(); k++)
                DatabaseUtils.updateForId(connection, DELETE_RATING_BRANCH_OPTION_BY_ID_SQL, ratingBranchIds.get(k)); 
            // Runs only after the loop, once every option row of these rating conditions is
            // already gone.
            DatabaseUtils.updateForId(connection, DELETE_RATING_BRANCH_BY_BRANCH_SQL, branchId);
            
            LongList multipleBranchIds = DatabaseUtils.loadIdsLimited(connection, SELECT_MULTIPLE_IDS_BY_BRANCH_SQL, branchId, 10);
            for (int k = 0; k < multipleBranchIds.size(); k++)
                DatabaseUtils.updateForId(connection, DELETE_MULTIPLE_BRANCH_OPTION_BY_ID_SQL, multipleBranchIds.get(k)); 
            DatabaseUtils.updateForId(connection, DELETE_MULTIPLE_BRANCH_BY_BRANCH_SQL, branchId);
            
            // Numeric conditions have no option table, so one delete by BranchId is enough.
            DatabaseUtils.updateForId(connection, DELETE_NUMERIC_BRANCH_BY_BRANCH_SQL, branchId);
 
            LongList dropdownBranchIds = DatabaseUtils.loadIdsLimited(connection, SELECT_DROPDOWN_IDS_BY_BRANCH_SQL, branchId, 10);
            for (int k = 0; k < dropdownBranchIds.size(); k++)
                DatabaseUtils.updateForId(connection, DELETE_DROPDOWN_BRANCH_OPTION_BY_ID_SQL, dropdownBranchIds.get(k)); 
            DatabaseUtils.updateForId(connection, DELETE_DROPDOWN_BRANCH_BY_BRANCH_SQL, branchId);
            
            // Matrix cell rows are removed the same way: ids first, then cells per id, then the
            // condition rows by BranchId.
            LongList matrixBranchIds = DatabaseUtils.loadIdsLimited(connection, SELECT_MATRIX_IDS_BY_BRANCH_SQL, branchId, 10);
            for (int k = 0; k < matrixBranchIds.size(); k++) 
                DatabaseUtils.updateForId(connection, DELETE_MATRIX_BRANCH_OPTION_BY_ID_SQL, matrixBranchIds.get(k));
            DatabaseUtils.updateForId(connection, DELETE_MATRIX_BRANCH_BY_BRANCH_SQL, branchId);
            
        } catch (SQLException e) {
            throw new PersistenceException(2, "BranchDB.store(): " + e.toString());
        } finally {
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadRatingBranchConditions(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    } 

    ///////////////////////////////////////////////////////////////////////////////////
    // Rating branch
    ///////////////////////////////////////////////////////////////////////////////////  

    /**
     * Reads the branch id stored on a condition row, using the given select by condition id.
     */
    private long loadConditionBranchId(String sql, long branchCondId, Connection connection) throws PersistenceException {
        // Asks for at most one id. A condition id with no row is reported as PersistenceException
        // rather than returned as a default value.
        LongList ids = DatabaseUtils.loadIdsLimited(connection, sql, branchCondId, 1);
        if (ids.size() == 0)
            throw new PersistenceException(2, "BranchDB.loadConditionBranchId(): no branch found for condition " + branchCondId);
        return ids.get(0);
    }

    /**
     * Replaces a stored rating condition while keeping its id. The owning branch id is read first,
     * because the delete removes the row it comes from. The old row and options are then deleted
     * and the condition is inserted again under the same id, referring to questionId.
     */
    public void updateRatingCondition(long questionId, BranchRating branchCond, Connection connection) throws PersistenceException {
        long branchCondId = branchCond.getBranchConditionId();
        long branchId = loadConditionBranchId(SELECT_RATING_BRANCH_ID_SQL, branchCondId, connection);
        deleteRatingCondition(branchCondId, connection);
        insertRatingCondition(questionId, branchId, branchCond, branchCondId, connection);
    }
    
    /**
     * Creates a new rating condition under branchId with a fresh id from SequenceManager.
     * insertRatingCondition writes the row and options and then copies the id onto branchCond.
     */
    public void storeRatingCondition(long questionId, long branchId, BranchRating branchCond, Connection connection) throws PersistenceException {
        long branchRatingId = SequenceManager.nextIdWithConnection(connection, 21);
        insertRatingCondition(questionId, branchId, branchCond, branchRatingId, connection);
    }
    
    /**
     * Loads the branches of the survey together with their conditions.
     * 
     * @param survey
     * @param connection
     * @throws PersistenceException
     */
    public void loadBranches(Survey2 survey, Connection connection) throws PersistenceException {
          
        // One result set and one statement variable serve the branch query and then each branch's
        // join query in turn, so the finally block only has to close the last of them.
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        boolean hasOwnConnection = false;
        // Read only to choose between the Oracle and ANSI text of the condition-id join.
        ConfigFlags configFlags = SystemGlobals.getErrorReporter();
        
        try {

            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            // All branches of the survey are read first. Their conditions are loaded afterwards,
            // one branch at a time.
            pstmt = connection.prepareStatement(SELECT_BRANCHES_BY_SURVEY_SQL);
            long surveyId = survey.getSurveyId();
            pstmt.setLong(1, surveyId);
            rs = pstmt.executeQuery();
            
            // Branches are collected in full before any condition is loaded, because the join
            // query below reuses the same statement and result set variables.
            ArrayList<Branch> branches = new ArrayList<Branch>();

            while (rs.next()) {
                int index = 1;
                long branchId = rs.getLong(index++);
                String branchTitle = rs.getString(index++);
                Branch branch = new Branch();
                branch.setBranchId(branchId);
                branch.setBranchTitle(branchTitle);
                // The filter string and formula are parsed into the branch. A BranchException from
                // either becomes a PersistenceException carrying the stack trace and aborts the
                // whole load.
                try {
                    String filterArrayString = rs.getString(index++);
                    branch.setFilterArrayFromString(filterArrayString);
                    String formula = rs.getString(index++);
                    branch.setReadableFormula(formula);
                } catch (BranchException be) {
                    throw new PersistenceException(2, "BranchDB.loadBranches()" + Utilities.getStackTraceAsString(be));
                }
                // Action type is read as a long and narrowed to int.
                branch.setActionType((int) rs.getLong(index++));
                branch.setRedirectAddress(rs.getString(index++));
                branches.add(branch);
            }
            
            // Each pass loads one branch's conditions. A pass that drops its branch shrinks the
            // list, and the index is corrected below.
            for (int i = 0; i < branches.size(); i++) {
                
                // The previous result set and statement are closed before the next query is
                // prepared: the branch list on the first pass, the previous join afterwards. Under
                // JDBC, closing them again in finally has no effect.
                rs.close();
                pstmt.close();
                if (configFlags.isOracle())
                    pstmt = connection.prepareStatement(SELECT_BRANCH_CONDITION_IDS_ORACLE_SQL);
                else
                    pstmt = connection.prepareStatement(SELECT_BRANCH_CONDITION_IDS_SQL);
                Branch branch = branches.get(i);
                pstmt.setLong(1, branch.getBranchId());
                rs = pstmt.executeQuery();
                
                // One list per condition type remembers ids already loaded, because the outer join
                // repeats each id across its cross-product rows. With 2 rating and 3 multiple
                // conditions, each rating id appears on 3 rows but is loaded once.
                ArrayList<Long> ratingBranchIds = new ArrayList<Long>();
                ArrayList<Long> multipleBranchIds = new ArrayList<Long>();
                ArrayList<Long> numericBranchIds = new ArrayList<Long>();
                ArrayList<Long> dropdownBranchIds = new ArrayList<Long>();
                ArrayList<Long> matrixBranchIds = new ArrayList<Long>();
                
                // Mapa zaladowanych warunkow
                HashMap<String, Condition> conds = new HashMap<String, Condition>();
                Condition cond = null;
                // Set when a loader returns null. The rating, multiple and matrix loaders do so
                // when the question at the condition's number is of another type.
                boolean invalidBranch = false;
                while (rs.next()) {
                    // getLong returns 0 for SQL NULL, which a left join yields for a condition
                    // type the branch lacks, so only positive ids are treated as real.
                    if (rs.getLong(1) > 0) {
                        Long branchRatingId = new Long(rs.getLong(1));
                        if (!ratingBranchIds.contains(branchRatingId)) {
                            ratingBranchIds.add(branchRatingId);
                            // Each loaded condition is keyed by its formula id. Two conditions
                            // sharing a formula id would leave only the later one in the map.
                            cond = loadRatingCondition(survey, rs.getLong(1), connection);
                            // A mismatched condition stops the scan of this branch at once. The
                            // break leaves the row loop, and the branch's other conditions are not
                            // loaded.
                            if (cond == null) {
                                invalidBranch = true;
                                break;
                            }
                            else
                                conds.put(cond.getFormulaId(), cond);
                        }
                    }
                    if (rs.getLong(2) > 0) {
                        Long branchMultipleId = new Long(rs.getLong(2));
                        if (!multipleBranchIds.contains(branchMultipleId)) {
                            multipleBranchIds.add(branchMultipleId);
                            cond = loadMultipleCondition(survey, rs.getLong(2), connection);
                            if (cond == null) {
                                invalidBranch = true;
                                break;
                            }
                            else
                                conds.put(cond.getFormulaId(), cond);
                            
                        }
                    }
                    if (rs.getLong(3) > 0) {
                        Long branchNumericId = new Long(rs.getLong(3));
                        if (!numericBranchIds.contains(branchNumericId)) {
                            numericBranchIds.add(branchNumericId);
                            cond = loadNumericCondition(survey, rs.getLong(3), connection);
                            if (cond == null) {
                                invalidBranch = true;
                                break;
                            }
                            else
                                conds.put(cond.getFormulaId(), cond);
                        }
                    }
                    if (rs.getLong(4) > 0) {
                        Long branchDropdownId = new Long(rs.getLong(4));
                        if (!dropdownBranchIds.contains(branchDropdownId)) {
                            dropdownBranchIds.add(branchDropdownId);
                            cond = loadDropdownCondition(survey, rs.getLong(4), connection);
                            if (cond == null) {
                                invalidBranch = true;
                                break;
                            }
                            else
                                conds.put(cond.getFormulaId(), cond);
                        }
                    }
                    if (rs.getLong(5) > 0) {
                        Long branchMatrixId = new Long(rs.getLong(5));
                        if (!matrixBranchIds.contains(branchMatrixId)) {
                            matrixBranchIds.add(branchMatrixId);
                            cond = loadMatrixCondition(survey, rs.getLong(5), connection);
                            if (cond == null) {
                                invalidBranch = true;
                                break;
                            }
                            else
                                conds.put(cond.getFormulaId(), cond);
                        }
                    }
                }
                
                // An invalid branch is dropped from the list and deleted from the database with
                // its conditions, on the same connection. i-- keeps the loop on the branch that
                // shifts into this index, so none is skipped.
                if (invalidBranch) {
                    branches.remove(i--);
                    delete(branch.getBranchId(), connection);
                } 
                else {
                
                    // Conditions are added in formula-id order, not row order. Starting from an
                    // empty string, Branch.nextFormulaId is applied once per loaded condition, and
                    // the k-th result picks the condition with that formula id. For 3 conditions
                    // this covers the first three ids of the sequence; a condition whose id lies
                    // outside them gets no slot.
                    String[] formulaArr = new String[conds.size()];
                    String currFormulaId = "";
                    for (int k = 0; k < formulaArr.length; k++) {
                        currFormulaId = Branch.nextFormulaId(currFormulaId);
                        formulaArr[k] = currFormulaId;
                    }
                    
                    // A generated id that matches no loaded condition yields null from the map,
                    // which addCondition ignores. Such a branch ends up with fewer conditions than
                    // were read.
                    for (int k = 0; k < formulaArr.length; k++) {
                        try {
                            // keeps the BranchException handler below valid for the compiler
                            if (false) {
                                throw (BranchException) null;
                            }
                        	cond = conds.get(formulaArr[k]);
                            addCondition(branch, cond);
                        } catch (BranchException be) {
                            log.error("BranchDB.loadBranches(): branch condition cannot be loaded. BranchId: " + branch.getBranchId() + ", surveyId: " + surveyId + ", error details: "
                                    + be.getMessage());
                        }
                    }
                }
            }
            
            // Branches are handed to the survey only after every branch is processed, so an
            // exception above leaves the survey untouched by this call.
            survey.setBranches(branches);
            
        } catch (SQLException e) {
            // This PersistenceException constructor also receives the statement that was in use
            // when the error occurred.
            throw new PersistenceException("BranchDB.loadBranches(): " + e.toString(), pstmt);
            
        } finally {
            // Closes whatever result set and statement are left from the last query, whether the
            // load ended normally or by exception.
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadBranches(): Cannot close ResultSet\n" + sqle.toString());
                }
            }
            if ((pstmt != null)) {
                try {
                    pstmt.close();
                    pstmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadBranches(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadBranches(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
    
    
    /**
     * Adds the condition to the branch unless it is <code>null</code>.
     */
    private void addCondition(Branch branch, Condition conditionToBeAdded) {
       
        // loadBranches can pass null when a generated formula id has no loaded condition; in that
        // case nothing is added.
        if(conditionToBeAdded != null)
            branch.addBranchCondition(conditionToBeAdded);
    }
 
    
    /**
     * Builds a BranchRating from its condition row and option rows, using the survey to check that
     * the question number still names a rating question. Returns null when it does not, which
     * loadBranches treats as an invalid branch. A missing condition row throws
     * PersistenceException instead.
     */
    public BranchRating loadRatingCondition(Survey2 survey, long branchRatingId, Connection connection) throws PersistenceException {
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt2 = null;
        ResultSet rs2 = null;
        boolean hasOwnConnection = false;
        
        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            stmt = connection.prepareStatement(SELECT_RATING_BRANCH_SQL);
            stmt.setLong(1, branchRatingId);
            rs = stmt.executeQuery();

            if(!rs.next())
                throw new PersistenceException(2, "BranchDB.loadRatingBranchCondition(): Could not load branch rating condition. BranchRatingId: "
                        + branchRatingId);

            // Columns are read by position in the SELECT order: type, question number, the skipped
            // question id, formula id.
            int index = 1;
            BranchRating ratingBranch = new BranchRating();
            ratingBranch.setBranchType(rs.getInt(index++));
            ratingBranch.setQuestionNo(rs.getInt(index++));
            index++; // QuestionRatingId is not read
            ratingBranch.setFormulaId(rs.getString(index++));
            ratingBranch.setBranchConditionId(branchRatingId);

            // The option query runs before the question type check. On the null-return path its
            // result set is still closed in finally.
            stmt2 = connection.prepareStatement(SELECT_RATING_BRANCH_OPTION_SQL);
            stmt2.setLong(1, branchRatingId);
            rs2 = stmt2.executeQuery();
            
            // The question is looked up by its number within the survey, so the check reflects the
            // survey's current question at that number.
            Question question = survey.getQuestion(ratingBranch.getQuestionNo());
            QuestionRating questionRating = null;
            
            // sprawdza czy warunek tego, czy typu pytania sa zgodne
            if (question instanceof QuestionRating)
                questionRating = (QuestionRating) question;
            else {
                log.error("BranchDB.loadRatingBranchCondition(): branch condition type incorrect, should be of type rating. " + 
                        "Condition not loaded. Survey ID: " + survey.getSurveyId() + ", question number: "+ ratingBranch.getQuestionNo() + ", branch rating ID: " + branchRatingId);
                return null;
            }
            
            // Sized ratingLevel + 1, so every level from 0 to ratingLevel is a valid index. For a
            // rating level of 5 the array has 6 slots.
            boolean[] conditions = new boolean[questionRating.getRatingLevel() + 1];
            
            int condition;
            while (rs2.next()) {
                condition = rs2.getInt(1);
                // -1 is the none-selected marker and never indexes the array. For rating level 5,
                // a stored 3 sets conditions[3], while a stored 7 exceeds the level and is
                // flagged, logged and ignored.
                if (condition == -1)
                    ratingBranch.setNoneSelected(true);
                else if (condition <= questionRating.getRatingLevel())
                    conditions[condition] = true;
                else {
                    // The condition is still returned when flagged invalid, so loadBranches keeps
                    // the branch. Only a question type mismatch drops it.
                    ratingBranch.setInvalid(true);
                    log.warn("BranchDB.loadRatingBranchCondition(): Invalid rating branch condition found under survey loading: " +
                            "condition on non-existing rating option (" + condition + "). QuestionId " + question.getQuestionId() + ", branchRatingId " + branchRatingId);
                }
            }

            // The array length follows the question's current rating level, not the level in force
            // when the options were stored.
            ratingBranch.setOptions(conditions);

            return ratingBranch;
        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.loadRatingBranchCondition(): " + e.toString(), stmt, stmt2);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadRatingBranchCondition(): Cannot close ResultSet\n" + sqle.toString());
                }
            }

            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadRatingBranchCondition(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }

            if (rs2 != null) {
                try {
                    rs2.close();
                    rs2 = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadRatingBranchCondition(): Cannot close ResultSet\n" + sqle.toString());
                }
            }

            if ((stmt2 != null)) {
                try {
                    stmt2.close();
                    stmt2 = null;
                } catch (SQLException sqle) {
                    log.warn("QuestionRatingDB.loadBranchCondition(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }

            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadRatingBranchCondition(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
    
    /**
     * Removes one rating condition and its options by condition id, options first. Zero deleted
     * condition rows is not an error, and more than one only logs a warning.
     */
    public void deleteRatingCondition(long branchRatingId, Connection connection) throws PersistenceException {
        
        PreparedStatement stmt = null; 
        boolean hasOwnConnection = false;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            // Options are deleted first, keyed by the same condition id, before the condition row
            // itself.
            stmt = connection.prepareStatement(DELETE_RATING_BRANCH_OPTION_BY_ID_SQL);
            stmt.setLong(1, branchRatingId);
            stmt.execute();
            stmt.close();
            stmt = null;
            
            stmt = connection.prepareStatement(DELETE_RATING_BRANCH_BY_ID_SQL);
            stmt.setLong(1, branchRatingId);
            
            // A count above one is only logged, and the deletion is kept.
            if (stmt.executeUpdate() > 1) 
                log.warn("BranchDB.deleteRatingBranchCondition(): multiple rows for rating branch have been removed");
        
        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.deleteRatingBranchCondition(): " + e.toString(), stmt);
        } finally {
            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteRatingBranchCondition(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteRatingBranchCondition(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
  
    /**
     * Removes every rating condition that refers to one rating question, across all branches,
     * using the question id stored on both tables. Options are deleted before the condition rows,
     * and no count is checked.
     */
    public void deleteRatingConditions(long questionId, Connection connection) throws PersistenceException {
        
        PreparedStatement stmt = null; 
        boolean hasOwnConnection = false;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            // The option table carries the question id itself, so its rows can be cleared without
            // first listing condition ids.
            stmt = connection.prepareStatement(DELETE_RATING_BRANCH_OPTION_BY_QUESTION_SQL);
            stmt.setLong(1, questionId);
            stmt.execute();
            stmt.close();
            stmt = null;
            
            stmt = connection.prepareStatement(DELETE_RATING_BRANCH_BY_QUESTION_SQL);
            stmt.setLong(1, questionId);
            stmt.execute();
        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.deleteRatingBranchConditions(): " + e.toString(), stmt);
        } finally {
            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteRatingBranchConditions(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteRatingBranchConditions(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
     
    /**
     * Writes one rating condition row plus its option rows under a caller-chosen id.
     * storeRatingCondition supplies a new id and updateRatingCondition an existing one. On success
     * the id is copied onto the condition object.
     */
    private void insertRatingCondition(long questionId, long branchId, BranchRating branchRating, long branchRatingId, Connection connection) throws PersistenceException {
        
        PreparedStatement stmt = null; 
        boolean hasOwnConnection = false;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            stmt = connection.prepareStatement(INSERT_RATING_BRANCH_SQL);
            stmt.setLong(1, branchRatingId);
            stmt.setInt(2, branchRating.getBranchType());
            stmt.setString(3, branchRating.getFormulaId());
            stmt.setInt(4, branchRating.getQuestionNo());
            stmt.setLong(5, branchId);
            stmt.setLong(6, questionId);

            // Exactly one condition row must be inserted before any option rows are written.
            if (stmt.executeUpdate() != 1)
                throw new PersistenceException(2, "BranchDB.storeRatingBranchCondition(): no rows "
                        + "for rating branch has been stored");

            stmt.close();
            stmt = null;
            // Option rows are written from the boolean array, each true index becoming one row
            // whose Value is that index. For [false, true, false, true], rows with 1 and 3 are
            // written.
            boolean[] conditionArray = branchRating.getOptions();

            if (conditionArray == null)
                throw new NullPointerException("BranchDB.storeRatingBranchCondition(): ConditionArray in branch is null");

            for (int i = 0; i < conditionArray.length; i++) {
                if (conditionArray[i]) {
                   
                    // A statement is prepared per selected option and closed right after. At most
                    // one is open at a time, so finally only has to close the last one if an
                    // insert fails.
                    stmt = connection.prepareStatement(INSERT_RATING_BRANCH_OPTION_SQL);
                    stmt.setInt(1, i);
                    stmt.setLong(2, branchRatingId);
                    stmt.setLong(3, questionId);

                    if (stmt.executeUpdate() != 1)
                        throw new PersistenceException(2,
                                "BranchDB.storeRatingBranchCondition(): no rows added for rating branch option has been stored");

                    if (stmt != null) {
                        stmt.close();
                        stmt = null;
                    }
                }
            }
            
            // The none-selected choice is stored as one extra row with -1, the marker
            // loadRatingCondition turns back into setNoneSelected(true).
            if (branchRating.isNoneSelected()) {
                
                stmt = connection.prepareStatement(INSERT_RATING_BRANCH_OPTION_SQL);
                stmt.setInt(1, -1);
                stmt.setLong(2, branchRatingId);
                stmt.setLong(3, questionId);

                if (stmt.executeUpdate() != 1)
                    throw new PersistenceException(2, "BranchDB.storeRatingBranchCondition(): Rating branch option has not been stored!\n");

                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            }
            
            // Set only after all inserts succeed, so a failed insert leaves the object's condition
            // id as it was.
            branchRating.setBranchConditionId(branchRatingId);
            
        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.storeRatingBranchCondition(): " + e.toString(), stmt);
        } finally {
            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.storeRatingBranchCondition(): Cannot close PreparedStatement\n " + sqle.toString());
                }
            }
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.storeRatingBranchCondition(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
 
    
    ///////////////////////////////////////////////////////////////////////////////////
    // Numeric branch
   ///////////////////////////////////////////////////////////////////////////////////
     
    public void updateNumericCondition(long questionId, BranchNumeric numericCond, Connection connection) throws PersistenceException {
        // The owning branch id is looked up before the delete removes the row it comes from. The
        // condition is then re-inserted under the same id.
        long branchCondId = numericCond.getBranchConditionId();
        long branchId = loadConditionBranchId(SELECT_NUMERIC_BRANCH_ID_SQL, branchCondId, connection);
        deleteNumericCondition(branchCondId, connection);
        insertNumericCondition(questionId, branchId, numericCond, branchCondId, connection);
    }
    
    /**
     * Creates a new numeric condition under branchId with a fresh sequence id. No option rows are
     * involved for this type.
     */
    public void storeNumericCondition(long questionId, long branchId, BranchNumeric branchCond, Connection connection) throws PersistenceException {
        long branchNumericId = SequenceManager.nextIdWithConnection(connection, 20);
        insertNumericCondition(questionId, branchId, branchCond, branchNumericId, connection);
    }
  
    /**
     * Reads a numeric condition by id. Unlike the rating, multiple and matrix loaders, it makes no
     * question type check, so it never returns null and never causes loadBranches to drop a
     * branch.
     */
    public BranchNumeric loadNumericCondition(Survey2 survey, long branchNumericId, Connection connection)
            throws PersistenceException {
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean hasOwnConnection = false;
       
        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }

            stmt = connection.prepareStatement(SELECT_NUMERIC_BRANCH_SQL);
            stmt.setLong(1, branchNumericId);
            rs = stmt.executeQuery();

            // A missing condition row throws instead of returning null, so it aborts the
            // surrounding loadBranches.
            if(!rs.next())
                throw new PersistenceException(2, "BranchDB.loadNumericBranchCondition(): Could not load branch numeric condition. BranchNumericId: "
                        + branchNumericId);
    
            int index = 1;
            BranchNumeric branchCond = new BranchNumeric();
            branchCond.setBranchType(rs.getInt(index++));
            branchCond.setQuestionNo(rs.getInt(index++));
            index++; // QuestionNumericId is not read
            branchCond.setBranchConditionId(branchNumericId);
            // Both range pairs are read. SQL NULL in any bound column comes back as 0 from getLong
            // or getDouble.
            branchCond.setMinLongValue(rs.getLong(index++));
            branchCond.setMaxLongValue(rs.getLong(index++));
            branchCond.setMinDoubleValue(rs.getDouble(index++));
            branchCond.setMaxDoubleValue(rs.getDouble(index++));
            branchCond.setFormulaId(rs.getString(index++));

            return branchCond;

        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.loadNumericBranchCondition():" + e.toString(), stmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadNumericBranchCondition(): Cannot close ResultSet\n" + sqle.toString());
                }
            }

            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadNumericBranchCondition(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }

            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadNumericBranchCondition(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
 
    /**
     * Deletes only the condition row, since numeric conditions keep no option rows.
     */
    public void deleteNumericCondition(long branchNumericId, Connection connection) throws PersistenceException {
        
        PreparedStatement stmt = null; 
        boolean hasOwnConnection = false;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            stmt = connection.prepareStatement(DELETE_NUMERIC_BRANCH_BY_ID_SQL);
            stmt.setLong(1, branchNumericId);
           
            // A count above one is only logged; zero rows passes silently.
            if (stmt.executeUpdate() > 1) 
                log.warn("BranchDB.deleteNumericBranchCondition(): multiple rows for numeric branch have been removed");

        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.deleteNumericBranchCondition(): " + e.toString(), stmt);
        } finally {
            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteNumericBranchCondition(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteNumericBranchCondition(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
  
    /**
     * Deletes all numeric conditions tied to one numeric question, across branches, in a single
     * statement without checking the count.
     */
    public void deleteNumericConditions(long questionId, Connection connection) throws PersistenceException {
        
        PreparedStatement stmt = null; 
        boolean hasOwnConnection = false;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            stmt = connection.prepareStatement(DELETE_NUMERIC_BRANCH_BY_QUESTION_SQL);
            stmt.setLong(1, questionId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.deleteNumericBranchConditions(): " + e.toString(), stmt);
        } finally {
            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteNumericBranchConditions(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteNumericBranchConditions(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
     
    /**
     * Writes the single numeric condition row with both long and double bounds. Shared by
     * storeNumericCondition with a new id and updateNumericCondition with the existing one.
     */
    private void insertNumericCondition(long questionId, long branchId, BranchNumeric branchCond, long branchNumericId, Connection connection) throws PersistenceException {
        
        PreparedStatement stmt = null; 
        boolean hasOwnConnection = false;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            stmt = connection.prepareStatement(INSERT_NUMERIC_BRANCH_SQL);
            stmt.setLong(1, branchNumericId);
            stmt.setInt(2, branchCond.getBranchType());
            stmt.setString(3, branchCond.getFormulaId());
            stmt.setLong(4, branchCond.getMinLongValue());
            stmt.setLong(5, branchCond.getMaxLongValue());
            stmt.setDouble(6, branchCond.getMinDoubleValue());
            stmt.setDouble(7, branchCond.getMaxDoubleValue());
            stmt.setInt(8, branchCond.getQuestionNo());
            stmt.setLong(9, branchId);
            stmt.setLong(10, questionId);

            // Exactly one row must be inserted, or a PersistenceException is raised before the id
            // is copied to the object.
            if (stmt.executeUpdate() != 1)
                throw new PersistenceException(2, "BranchDB.storeNumericBranchCondition(): Numeric branch has not been stored!");
            
            // The object receives the id only after a successful insert.
            branchCond.setBranchConditionId(branchNumericId);

        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.storeNumericBranchCondition(): " + e.toString(), stmt);
        } finally {
            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.storeNumericBranchCondition(): Cannot close PreparedStatement\n " + sqle.toString());
                }
            }
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.storeNumericBranchCondition(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
  
    
    ///////////////////////////////////////////////////////////////////////////////////
    // Multiple choice branch
    ///////////////////////////////////////////////////////////////////////////////////
   
    public void updateMultipleCondition(long questionId, BranchMultiple multipleCond, Connection connection) throws PersistenceException {
        // The owning branch id is read first, then the condition and its option rows are deleted
        // and written again under the same id.
        long branchCondId = multipleCond.getBranchConditionId();
        long branchId = loadConditionBranchId(SELECT_MULTIPLE_BRANCH_ID_SQL, branchCondId, connection);
        deleteMultipleCondition(branchCondId, connection);
        insertMultipleCondition(questionId, branchId, multipleCond, branchCondId, connection);
    }

    /**
     * Creates a new multiple-choice condition under branchId with a fresh sequence id.
     * insertMultipleCondition writes its row and option rows.
     */
    public void storeMultipleCondition(long questionId, long branchId, BranchMultiple branchCond, Connection connection) throws PersistenceException {
        long branchMultipleId = SequenceManager.nextIdWithConnection(connection, 22);
        insertMultipleCondition(questionId, branchId, branchCond, branchMultipleId, connection);
    }
    
    /**
     * Rebuilds a BranchMultiple from its row and option rows, sizing the option array to the
     * question's current option count. Returns null if the question at the stored number is not
     * multiple choice. A missing condition row throws.
     */
    public BranchMultiple loadMultipleCondition(Survey2 survey, long branchMultipleId, Connection connection)
            throws PersistenceException {
        
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        boolean hasOwnConnection = false;
       
        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            stmt = connection.prepareStatement(SELECT_MULTIPLE_BRANCH_SQL);
            stmt.setLong(1, branchMultipleId);
            rs = stmt.executeQuery();

            if(!rs.next())
                throw new PersistenceException(2, "BranchDB.loadMultipleBranchCondition(): Could not load branch multiple condition. BranchMultipleId: "
                        + branchMultipleId);
            
            int index = 1;
            BranchMultiple branchCond = new BranchMultiple();
            branchCond.setBranchType(rs.getInt(index++));
            branchCond.setQuestionNo(rs.getInt(index++));
            index++; // QuestionMultipleId is not read
            branchCond.setFormulaId(rs.getString(index++));
            branchCond.setBranchConditionId(branchMultipleId);
     
            stmt2 = connection.prepareStatement(SELECT_MULTIPLE_BRANCH_OPTION_SQL);
            stmt2.setLong(1, branchMultipleId);
            rs2 = stmt2.executeQuery();
            
            // The survey's question at the stored number decides both the type check and the array
            // size.
            Question question = survey.getQuestion(branchCond.getQuestionNo());
            QuestionMultiple qm = null;
            
            //sprawdza czy warunek tego, że czy typ pytania sa zgodne
            if (question instanceof QuestionMultiple)
                qm = (QuestionMultiple) question;
            else {
                log.error("BranchDB.loadMultipleBranchConditions(): branch condition type incorrect, should be of type multiple choice. " + 
                        "Condition not loaded. Survey ID: " + survey.getSurveyId() + ", question number: "+ branchCond.getQuestionNo() + ", branch multiple ID: " + branchMultipleId);
                return null;
            }
            
            // Option indexes are zero-based. For a question with 4 options, stored values 0 and 2
            // give [true, false, true, false].
            boolean[] conditions = new boolean[qm.getOptionCount()];
            
            int condition;
            while (rs2.next()) {
                condition = rs2.getInt(1);
                // An index at or past the option count, such as 5 for a 4-option question, flags
                // the condition invalid and is skipped. The condition is still returned and its
                // branch kept.
                if (condition >= conditions.length) {
                    branchCond.setInvalid(true);
                    log.warn("BranchDB.loadMultipleBranchCondition(): Invalid branch condition found under survey loading: " +
                        "condition on non-existing multiple option (" + condition + ")." + " QuestionId " + qm.getQuestionId() + ", branchMultipleId " + branchMultipleId);
                } 
                else
                    conditions[condition] = true;
            }

            branchCond.setOptions(conditions);

            return branchCond;

        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.loadMultipleBranchCondition(): " + e.toString(), stmt, stmt2);

        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadMultipleBranchCondition(): Cannot close ResultSet\n" + sqle.toString());
                }
            }

            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadMultipleBranchCondition(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }

            if (rs2 != null) {
                try {
                    rs2.close();
                    rs2 = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadMultipleBranchCondition(): Cannot close ResultSet\n" + sqle.toString());
                }
            }

            if ((stmt2 != null)) {
                try {
                    stmt2.close();
                    stmt2 = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadMultipleBranchCondition(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }

            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadMultipleBranchCondition(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }

    /**
     * Removes one multiple-choice condition by id: option rows first, then the condition row.
     */
    public void deleteMultipleCondition(long branchMultipleId, Connection connection) throws PersistenceException {
        
        PreparedStatement stmt = null; 
        boolean hasOwnConnection = false;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            stmt = connection.prepareStatement(DELETE_MULTIPLE_BRANCH_OPTION_BY_ID_SQL);
            stmt.setLong(1, branchMultipleId);
            stmt.execute();
            stmt.close();
            stmt = null;

            stmt = connection.prepareStatement(DELETE_MULTIPLE_BRANCH_BY_ID_SQL);
            stmt.setLong(1, branchMultipleId);
            
            // More than one removed condition row only logs a warning; zero is accepted.
            if (stmt.executeUpdate() > 1) 
                log.warn("BranchDB.deleteMultipleBranchCondition(): multiple rows for branch have been removed");

        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.deleteMultipleBranchCondition(): " + e.toString(), stmt);
        } finally {
            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteMultipleBranchCondition(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteMultipleBranchCondition(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
  
    /**
     * Removes every multiple-choice condition tied to one question, across branches. Options are
     * deleted first, keyed by the question id on the option table.
     */
    public void deleteMultipleConditions(long questionId, Connection connection) throws PersistenceException {
        
        PreparedStatement stmt = null; 
        boolean hasOwnConnection = false;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            stmt = connection.prepareStatement(DELETE_MULTIPLE_BRANCH_OPTION_BY_QUESTION_SQL);
            stmt.setLong(1, questionId);
            stmt.execute();
            stmt.close();
            stmt = null;

            stmt = connection.prepareStatement(DELETE_MULTIPLE_BRANCH_BY_QUESTION_SQL);
            stmt.setLong(1, questionId);
            stmt.execute();

        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.deleteMultipleBranchConditions(): " + e.toString(), stmt);
        } finally {
            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteMultipleBranchConditions(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteMultipleBranchConditions(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
  
    /**
     * Writes the condition row and one option row per true index in the options array, under a
     * caller-chosen id. Shared by storeMultipleCondition and updateMultipleCondition.
     */
    private void insertMultipleCondition(long questionId, long branchId, BranchMultiple multipleCond, long branchMultipleId, Connection connection) throws PersistenceException {
        
        PreparedStatement stmt = null; 
        boolean hasOwnConnection = false;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            stmt = connection.prepareStatement(INSERT_MULTIPLE_BRANCH_SQL);
            stmt.setLong(1, branchMultipleId);
            stmt.setInt(2, multipleCond.getBranchType());
            stmt.setString(3, multipleCond.getFormulaId());
            stmt.setInt(4, multipleCond.getQuestionNo());
            stmt.setLong(5, branchId);
            stmt.setLong(6, questionId);

            // A header count above one is only logged here, while a failed option insert below
            // throws.
            if (stmt.executeUpdate() > 1)
                log.warn("BranchDB.storeMultipleBranchCondition(): Multiple rows for multiple question branch have been stored in the storage");

            stmt.close();
            stmt = null;
            boolean[] conditionArray = multipleCond.getOptions();
            if (conditionArray == null)
                throw new NullPointerException("BranchDB.storeMultipleBranchCondition(): ConditionArray in branch is null");
            // For options [true, false, true], rows with values 0 and 2 are written, the indexes
            // loadMultipleCondition sets back to true.
            for (int i = 0; i < conditionArray.length; i++)
                if (conditionArray[i]) {
                   
                    stmt = connection.prepareStatement(INSERT_MULTIPLE_BRANCH_OPTION_SQL);
                    stmt.setInt(1, i);
                    stmt.setLong(2, branchMultipleId);
                    stmt.setLong(3, questionId);

                    // An option insert that affects no row throws PersistenceException, and the
                    // condition id is not set on the object.
                    if (stmt.executeUpdate() < 1)
                        throw new PersistenceException(2, "BranchDB.storeMultipleBranchCondition(): Multiple branch option has not been stored");
                    if (stmt != null) {
                        stmt.close();
                        stmt = null;
                    }
                }
            // Reached only when every insert has succeeded.
            multipleCond.setBranchConditionId(branchMultipleId);
        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.storeMultipleBranchCondition(): " + e.toString(), stmt);
        } finally {
            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.storeMultipleBranchCondition(): Cannot close PreparedStatement\n " + sqle.toString());
                }
            }
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.storeMultipleBranchCondition(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
   
    ///////////////////////////////////////////////////////////////////////////////////
    // Dropdown branch
    ///////////////////////////////////////////////////////////////////////////////////
     
    public BranchDropdown loadDropdownCondition(Survey2 survey, long branchDropdownId, Connection connection) throws PersistenceException {
        
        // Loads a dropdown condition by id without consulting the survey. No question type check
        // is made and the method never returns null, so it never causes loadBranches to drop a
        // branch. A missing condition row throws.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt2 = null;
        ResultSet rs2 = null;
        boolean hasOwnConnection = false;
       
        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }

            stmt = connection.prepareStatement(SELECT_DROPDOWN_BRANCH_SQL);
            stmt.setLong(1, branchDropdownId);
            rs = stmt.executeQuery();

            if(!rs.next())
                throw new PersistenceException(2, "BranchDB.loadDropdownBranchCondition(): Could not load branch dropdown condition. BranchDropdownId: "
                        + branchDropdownId);
             
            // Columns are read by position: type, question number, the skipped question id,
            // formula id.
            int index = 1;
            BranchDropdown dropdown = new BranchDropdown();
            dropdown.setBranchType(rs.getInt(index++));
            dropdown.setQuestionNo(rs.getInt(index++));
            index++; // QuestionDropdownId is not read
            dropdown.setFormulaId(rs.getString(index++));
            dropdown.setBranchConditionId(branchDropdownId);
            
            stmt2 = connection.prepareStatement(SELECT_DROPDOWN_BRANCH_OPTION_SQL);
            stmt2.setLong(1, branchDropdownId);
            rs2 = stmt2.executeQuery();
            
            // Selected values are kept as text in the order the query returns them, sorted by
            // TextValue. An empty list means no option rows exist.
            ArrayList<String> values = new ArrayList<String>(2);

            while (rs2.next()) 
                values.add(rs2.getString(1));
            
            // The option cursor and statement are closed and nulled here. On success the finally
            // block skips them, and it closes them only when an error came first.
            if (rs2 != null) {
                rs2.close();
                rs2 = null;
            }
            
            if (stmt2 != null) {
                stmt2.close();
                stmt2 = null;
            }
            
            // The loaded list replaces whatever selected values the new object held.
            dropdown.setSelectedValues(values);
            
            return dropdown;
        } 
        catch (SQLException e) {
            throw new PersistenceException("BranchDB.loadDropdownBranchCondition(): " + e.toString(), stmt, stmt2);
        } 
        finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadDropdownBranchCondition(): Cannot close ResultSet\n" + sqle.toString());
                }
            }

            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadDropdownBranchCondition(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }

            if (rs2 != null) {
                try {
                    rs2.close();
                    rs2 = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadDropdownBranchCondition(): Cannot close ResultSet\n" + sqle.toString());
                }
            }

            if ((stmt2 != null)) {
                try {
                    stmt2.close();
                    stmt2 = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadDropdownBranchCondition(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }

            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadDropdownBranchCondition(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }  
      
    /**
     * Removes one dropdown condition by id: its text-value rows first, then the condition row.
     */
    public void deleteDropdownCondition(long branchDropdownId, Connection connection) throws PersistenceException {
        
        PreparedStatement stmt = null; 
        boolean hasOwnConnection = false;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            // Option rows are keyed by condition id, so they can be removed before the condition
            // row.
            stmt = connection.prepareStatement(DELETE_DROPDOWN_BRANCH_OPTION_BY_ID_SQL);
            stmt.setLong(1, branchDropdownId);
            stmt.execute();
            stmt.close();
            stmt = null;
            
            stmt = connection.prepareStatement(DELETE_DROPDOWN_BRANCH_BY_ID_SQL);
            stmt.setLong(1, branchDropdownId);
            if (stmt.executeUpdate() > 1) 
                log.warn("BranchDB.deleteDropdownBranchCondition(): multiple rows have been deleted for dropdown branch with id " + branchDropdownId);
        } 
        catch (SQLException e) {
            throw new PersistenceException("BranchDB.deleteDropdownBranchCondition(): " + e.toString(), stmt);
        } 
        finally {
            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteDropdownBranchCondition(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteDropdownBranchCondition(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
  
    /**
     * Removes every dropdown condition tied to one dropdown question, across branches. Option rows
     * are deleted first, and counts are not checked.
     */
    public void deleteDropdownConditions(long questionId, Connection connection) throws PersistenceException {
        
        PreparedStatement stmt = null; 
        boolean hasOwnConnection = false;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            stmt = connection.prepareStatement(DELETE_DROPDOWN_BRANCH_OPTION_BY_QUESTION_SQL);
            stmt.setLong(1, questionId);
            stmt.execute();
            stmt.close();
            stmt = null;
            
            stmt = connection.prepareStatement(DELETE_DROPDOWN_BRANCH_BY_QUESTION_SQL);
            stmt.setLong(1, questionId);
            stmt.execute();
        } 
        catch (SQLException e) {
            throw new PersistenceException("BranchDB.deleteDropdownBranchConditions(): " + e.toString(), stmt);
        } 
        finally {
            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteDropdownBranchConditions(): Cannot close PreparedStatement\n" + sqle.toString());
                }
            }
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteDropdownBranchConditions(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
      
    /**
     * The owning branch id must be read before the delete. The condition is then written again
     * under the same id with its current selected values.
     */
    public void updateDropdownCondition(long questionId, BranchDropdown dropdownCond, Connection connection) throws PersistenceException {
        long branchCondId = dropdownCond.getBranchConditionId();
        long branchId = loadConditionBranchId(SELECT_DROPDOWN_BRANCH_ID_SQL, branchCondId, connection);
        deleteDropdownCondition(branchCondId, connection);
        insertDropdownCondition(questionId, branchId, dropdownCond, branchCondId, connection);
    }
      
    /**
     * Creates a new dropdown condition under branchId with a fresh sequence id.
     */
    public void storeDropdownCondition(long questionId, long branchId, BranchDropdown branchCond, Connection connection) throws PersistenceException {
        long branchDropdownId = SequenceManager.nextIdWithConnection(connection, 23);
        insertDropdownCondition(questionId, branchId, branchCond, branchDropdownId, connection);
    }
    
    /**
     * Writes the dropdown condition row, then one option row per selected text value, under a
     * caller-chosen id. Each insert must affect exactly one row.
     */
    private void insertDropdownCondition(long questionId, long branchId, BranchDropdown dropdown, long branchDropdownId, Connection connection) throws PersistenceException {
        
        PreparedStatement stmt = null; 
        boolean hasOwnConnection = false;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            stmt = connection.prepareStatement(INSERT_DROPDOWN_BRANCH_SQL);
            stmt.setLong(1, branchDropdownId);
            stmt.setInt(2, dropdown.getBranchType());
            stmt.setString(3, dropdown.getFormulaId());
            stmt.setInt(4, dropdown.getQuestionNo());
            stmt.setLong(5, branchId);
            stmt.setLong(6, questionId);

            if (stmt.executeUpdate() != 1)
                throw new PersistenceException(2, "BranchDB.storeDropdownBranchCondition(): Dropdown branch has not been stored.");
            stmt.close();
            stmt = null;
            // A null list raises NullPointerException with a message. An empty list writes the
            // condition row only.
            ArrayList<String> values = dropdown.getSelectedValues();
            if (values == null)
                throw new NullPointerException("BranchDB.storeDropdownBranchCondition(): ConditionArray in branch is null");
            // Values are inserted in list order. loadDropdownCondition returns them sorted by
            // text, not in this order.
            for (int i = 0; i < values.size(); i++) {
             
                stmt = connection.prepareStatement(INSERT_DROPDOWN_BRANCH_OPTION_SQL);
                stmt.setString(1, values.get(i));
                stmt.setLong(2, branchDropdownId);
                stmt.setLong(3, questionId);

                if (stmt.executeUpdate() != 1)
                    throw new PersistenceException(2, "BranchDB.storeDropdownBranchCondition(): Dropdown branch option has not been stored.");
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            }
            // The object receives the id only after the condition row and every value row are
            // written.
            dropdown.setBranchConditionId(branchDropdownId);

        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.storeDropdownBranchCondition(): " + e.toString(), stmt);
        } finally {
            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.storeDropdownBranchCondition(): Cannot close PreparedStatement\n " + sqle.toString());
                }
            }
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.storeDropdownBranchCondition(): Cannot close Connection\n" + sqle.toString());
                }
            }
        }
    }
     
    ///////////////////////////////////////////////////////////////////////////////////
    // Matrix branch
    ///////////////////////////////////////////////////////////////////////////////////
      
    public void updateMatrixCondition(long questionId, BranchMatrix matrixCond, Connection connection) throws PersistenceException {
        // The owning branch id is read first, because the delete removes the row it is read from.
        // The matrix condition is then written again under the same id.
        long branchCondId = matrixCond.getBranchConditionId();
        long branchId = loadConditionBranchId(SELECT_MATRIX_BRANCH_ID_SQL, branchCondId, connection);
        deleteMatrixCondition(branchCondId, connection);
        insertMatrixCondition(questionId, branchId, matrixCond, branchCondId, connection);
    }
     
    /**
     * Creates a new matrix condition under branchId with a fresh sequence id.
     * insertMatrixCondition writes the row and one row per selected cell.
     */
    public void storeMatrixCondition(long questionId, long branchId, BranchMatrix matrixCond, Connection connection) throws PersistenceException {
        long branchMatrixId = SequenceManager.nextIdWithConnection(connection, 25);
        insertMatrixCondition(questionId, branchId, matrixCond, branchMatrixId, connection);
    }
 
    /**
     * Rebuilds a BranchMatrix from its condition row and cell rows. Returns null if the numbered
     * question is not a matrix question. Cells outside the question's current size flag the
     * condition invalid but keep it.
     */
    public BranchMatrix loadMatrixCondition(Survey2 survey, long branchMatrixId, Connection connection) throws PersistenceException {
        
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        boolean hasOwnConnection = false;
       
        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            stmt = connection.prepareStatement(SELECT_MATRIX_BRANCH_SQL);
            stmt.setLong(1, branchMatrixId);
            rs = stmt.executeQuery();

            if(!rs.next())
                throw new PersistenceException(2, "BranchDB.loadMatrixBranchCondition(): Could not load branch matrix condition. BranchMatrixId: "
                        + branchMatrixId);
            
            int index = 1;
            BranchMatrix branchCond = new BranchMatrix();
            branchCond.setBranchType(rs.getInt(index++));
            branchCond.setQuestionNo(rs.getInt(index++));
            index++; // QuestionMatrixId is not read
            branchCond.setFormulaId(rs.getString(index++));
            branchCond.setBranchConditionId(branchMatrixId);
     
            stmt2 = connection.prepareStatement(SELECT_MATRIX_BRANCH_OPTION_SQL);
            stmt2.setLong(1, branchMatrixId);
            rs2 = stmt2.executeQuery();
            
            // The question at the stored number decides both the type check and the matrix
            // dimensions.
            Question question = survey.getQuestion(branchCond.getQuestionNo());
            QuestionMatrix qm = null;
            
            // sprawdza czy warunek tego, czy typ pytania sa zgodne
            if (question instanceof QuestionMatrix)
                qm = (QuestionMatrix) question;
            else {
                log.error("BranchDB.loadMatrixBranchCondition(): branch condition type incorrect, should be of type matrix. " + 
                        "Condition not loaded. Survey ID: " + survey.getSurveyId() + ", question number: "+ branchCond.getQuestionNo() + ", branch rating ID: " + branchMatrixId);
                return null;
            }
            
            // The array is indexed [column][row]. For a question with 3 columns and 2 rows, a
            // stored cell (2, 1) is set.
            boolean[][] conditions = new boolean[qm.getColumnCount()][qm.getRowCount()];
            
            int condColumn;
            int condRow;
            while (rs2.next()) {
                condColumn = rs2.getInt(1);
                condRow = rs2.getInt(2);
                
                // A cell past either bound, such as (3, 0) for 3 columns, is logged and skipped,
                // and the condition is marked invalid.
                if (condColumn >= qm.getColumnCount() || condRow >= qm.getRowCount()) {
                    branchCond.setInvalid(true);
                    log.warn("BranchDB.loadMatrixBranchCondition(): Invalid branch condition found under survey loading: " +
                        "condition on non-existing matrix cell [" + condColumn + ", " + condRow +
                        "]. QuestionId " + question.getQuestionId() + ", branchMatrixId " + branchMatrixId);
                }
                else
                    conditions[condColumn][condRow] = true;
            }

            // The matrix always has the question's current size, whatever cells were stored.
            branchCond.setMatrix(conditions);

            return branchCond;
        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.loadMatrixBranchCondition(): " + e.toString(), stmt, stmt2);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadMatrixBranchCondition(): Cannot close ResultSet\n" + Utilities.getStackTraceAsString(sqle));
                }
            }

            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadMatrixBranchCondition(): Cannot close PreparedStatement\n" + Utilities.getStackTraceAsString(sqle));
                }
            }

            if (rs2 != null) {
                try {
                    rs2.close();
                    rs2 = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadMatrixBranchCondition(): Cannot close ResultSet\n" + Utilities.getStackTraceAsString(sqle));
                }
            }

            if ((stmt2 != null)) {
                try {
                    stmt2.close();
                    stmt2 = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadMatrixBranchCondition(): Cannot close PreparedStatement\n" + Utilities.getStackTraceAsString(sqle));
                }
            }

            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.loadMatrixBranchCondition(): Cannot close Connection\n" + Utilities.getStackTraceAsString(sqle));
                }
            }
        }
    } 

    /**
     * Removes one matrix condition by id: cell rows first, then the condition row. A count above
     * one is only logged.
     */
    public void deleteMatrixCondition(long branchMatrixId, Connection connection) throws PersistenceException {
        PreparedStatement stmt = null; 
        boolean hasOwnConnection = false;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            stmt = connection.prepareStatement(DELETE_MATRIX_BRANCH_OPTION_BY_ID_SQL);
            stmt.setLong(1, branchMatrixId);
            stmt.execute();
            stmt.close();
            stmt = null;
            
            stmt = connection.prepareStatement(DELETE_MATRIX_BRANCH_BY_ID_SQL);
            stmt.setLong(1, branchMatrixId);
            
            if (stmt.executeUpdate() > 1) 
                log.warn("BranchDB.deleteMatrixBranchCondition(): multiple rows for matrix branch have been removed");

        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.deleteMatrixBranchCondition()" + e.toString(), stmt);
        } finally {
            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteMatrixBranchCondition(): Cannot close PreparedStatement\n" + Utilities.getStackTraceAsString(sqle));
                }
            }
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteMatrixBranchCondition(): Cannot close Connection\n" + Utilities.getStackTraceAsString(sqle));
                }
            }
        }
    }

    /**
     * Removes every matrix condition tied to one matrix question, across branches. Cell rows go
     * before condition rows, with no count checked.
     */
    public void deleteMatrixConditions(long questionId, Connection connection) throws PersistenceException {
        
        PreparedStatement stmt = null; 
        boolean hasOwnConnection = false;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            stmt = connection.prepareStatement(DELETE_MATRIX_BRANCH_OPTION_BY_QUESTION_SQL);
            stmt.setLong(1, questionId);
            stmt.execute();
            stmt.close();
            stmt = null;
            
            stmt = connection.prepareStatement(DELETE_MATRIX_BRANCH_BY_QUESTION_SQL);
            stmt.setLong(1, questionId);
            stmt.execute();
        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.deleteMatrixBranchConditions(): " + e.toString(), stmt);
        } finally {
            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteMatrixBranchConditions(): Cannot close PreparedStatement\n" + Utilities.getStackTraceAsString(sqle));
                }
            }
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.deleteMatrixBranchConditions(): Cannot close Connection\n" + Utilities.getStackTraceAsString(sqle));
                }
            }
        }
    }
          
    /**
     * Writes the matrix condition row and one option row per true cell, under a caller-chosen id.
     * i is the column index and j the row index, matching the ColumnValue, RowValue order of the
     * insert and the [column][row] layout of the loader.
     */
    private void insertMatrixCondition(long questionId, long branchId, BranchMatrix matrixCond, long branchMatrixId, Connection connection) throws PersistenceException {
        
        PreparedStatement stmt = null; 
        boolean hasOwnConnection = false;

        try {
            if (connection == null) {
                hasOwnConnection = true;
                connection = ConnectionPool2.getConnection();
            }
            
            stmt = connection.prepareStatement(INSERT_MATRIX_BRANCH_SQL);
            stmt.setLong(1, branchMatrixId);
            stmt.setInt(2, matrixCond.getBranchType());
            stmt.setString(3, matrixCond.getFormulaId());
            stmt.setInt(4, matrixCond.getQuestionNo());
            stmt.setLong(5, branchId);
            stmt.setLong(6, questionId);

            // An unexpected header count is only logged here, and cell rows are still written.
            if (stmt.executeUpdate() > 1)
                log.warn("BranchDB.storeMatrixBranchCondition(): Multiple rows for matrix branch have been stored.");

            stmt.close();
            stmt = null;
            boolean[][] conditionArray = matrixCond.getMatrix();
            if (conditionArray == null)
                throw new NullPointerException("BranchDB.storeMatrixBranchCondition(): ConditionArray in branch is null");
            
            // Each inner array is walked by its own length. For [[false, true], [true, false]],
            // cells (0, 1) and (1, 0) are written.
            for (int i = 0; i < conditionArray.length; i++)
                for (int j = 0; j < conditionArray[i].length; j++)
                    if (conditionArray[i][j]) {
                        
                        stmt = connection.prepareStatement(INSERT_MATRIX_BRANCH_OPTION_SQL);
                        stmt.setInt(1, i);
                        stmt.setInt(2, j);
                        stmt.setLong(3, branchMatrixId);
                        stmt.setLong(4, questionId);

                        // Cell inserts likewise only log counts above one and never throw on the
                        // count.
                        if (stmt.executeUpdate() > 1)
                            log.warn("BranchDB.storeMatrixBranchCondition(): Multiple rows for matrix branch option have been stored");

                        if (stmt != null) {
                            stmt.close();
                            stmt = null;
                        }
                    }
            // Set only once the condition row and every selected cell row are written.
            matrixCond.setBranchConditionId(branchMatrixId);
        } catch (SQLException e) {
            throw new PersistenceException("BranchDB.storeMatrixBranchCondition(): " + e.toString(), stmt);
        } finally {
            if ((stmt != null)) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException sqle) {
                    log.warn("BranchDB.storeMatrixBranchCondition(): Cannot close PreparedStatement\n "+ Utilities.getStackTraceAsString(sqle));
                }
            }
            if (hasOwnConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException sqle) {
                    log.warn("BranchDB.storeMatrixBranchCondition(): Cannot close Connection\n" + Utilities.getStackTraceAsString(sqle));
                }
            }
        }
    }
}
