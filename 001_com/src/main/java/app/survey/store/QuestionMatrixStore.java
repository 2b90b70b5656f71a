/*
 * Persists matrix questions over JDBC: a matrix row with its dimensions, its cell groups, its
 * cells, and the branch matrices, whose selected cells are stored one row per cell. Cells of type
 * 2 also write or read a Dropdown through DropdownDao. saveMatrix and loadMatrix walk that
 * structure in that order, with loadMatrix ending in loadBranches and saveMatrix ending in
 * insertBranch for each branch, and the branch writers funnel into writeBranch. saveCell and
 * deleteBranchOptionPair always open and close their own pooled connection. The other database
 * methods open one only when handed null and otherwise leave the caller's connection open, so
 * nested calls share it. SQLExceptions are wrapped in SurveyException, while failures during
 * closing are only logged.
 */
package app.survey.store;

import errors.SurveyException;
import app.survey.store.Repository;
import app.survey.store.StringDecoder;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.InvalidBranchException;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.business.ValidationException2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
   Data access object for <code>MatrixQuestions</code> and related object instances.
 */
public class QuestionMatrixStore implements Repository {

    /**
       Logger of this class.
    */
    private static final Logger log = Logger.getLogger(StringDecoder.decode(3181));
    

    /**
       SQL statements.
    */
    private static final String INSERT_MATRIX =
        "INSERT INTO OPS_QuestionMatrix " +
        "(QuestionMatrixId, Column_Count, Row_Count, QuestionId) " +
        "VALUES (?, ?, ?, ?)";
    /**
     * Ten parameters: FromColumn/FromRow and ToColumn/ToRow hold the group's two corner positions,
     * and QuestionMatrixId ties the group to the matrix row rather than to the question.
     */
    private static final String INSERT_GROUP =
        "INSERT INTO OPS_QuestionMatrixGroup ( " +
        "\t\tQuestionMatrixGroupId, GroupName, Heading, " +
        "\t\tFromColumn, FromRow, ToColumn, ToRow, GroupType, " +
        "\t\tBackgroundColor, QuestionMatrixId) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Eleven parameters: ColumnPosition and RowPosition are supplied apart from the cell data, so
     * a cell can be written at any position, and DropdownId is a nullable BIGINT.
     */
    private static final String INSERT_CELL =
        "INSERT INTO OPS_QuestionMatrixCell " +
        "(QuestionMatrixCellId, ColumnPosition, RowPosition, " +
        "\t\tMatrixCellType, Label, FieldSize, " +
        "\t\tDropdownId, BackgroundColor, TextColor, CellName, QuestionMatrixId) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";   
    /**
     * Finds the matrix by question id and returns its own id plus both dimensions; that matrix id,
     * not the question id, is the key of the group, cell and branch tables.
     */
    private static final String SELECT_MATRIX =
        "SELECT\tQuestionMatrixId, Column_Count, Row_Count " +
        "FROM\tOPS_QuestionMatrix " +
        "WHERE\tQuestionId = ?";
    /**
     * Returns every group of one matrix, keyed by the matrix id.
     */
    private static final String SELECT_GROUPS =
        "SELECT QuestionMatrixGroupId, GroupName, Heading, " +
        "\t\tFromColumn, FromRow, ToColumn, ToRow, " +
        "\t\tGroupType, BackgroundColor " +
        "FROM \tOPS_QuestionMatrixGroup " +
        "WHERE \tQuestionMatrixId = ? ";

    /**
     * Returns every cell of one matrix with its stored column and row, keyed by the matrix id.
     */
    private static final String SELECT_CELLS =
        "SELECT\tQuestionMatrixCellId, ColumnPosition, RowPosition, " +
        "MatrixCellType, Label, FieldSize, " +
        "DropdownId, BackgroundColor, TextColor, CellName " +
        "FROM\tOPS_QuestionMatrixCell " +
        "WHERE\tQuestionMatrixId = ?";

    /**
     * Removes only the matrix row; its group and cell rows are keyed by the same id but need their
     * own statements.
     */
    private static final String DELETE_MATRIX =
        "DELETE FROM OPS_QuestionMatrix " +
        "WHERE \tQuestionMatrixId = ?";
    private static final String DELETE_GROUPS =
        "DELETE FROM OPS_QuestionMatrixGroup " +
        "WHERE\tQuestionMatrixId = ?";
    /**
     * Matches on matrix and position, so it removes whatever cell occupies that spot regardless of
     * its cell id.
     */
    private static final String DELETE_CELL =
        "DELETE FROM OPS_QuestionMatrixCell " +
        "WHERE \tQuestionMatrixId = ? AND " +
        "\t\tColumnPosition = ? AND " +
        "\t\tRowPosition = ? ";
    private static final String DELETE_CELLS =
        "DELETE FROM OPS_QuestionMatrixCell " +
        "WHERE \tQuestionMatrixId = ? ";


    /**
     * Moves one cell, found by its own id, to a new column and row without touching its other
     * fields.
     */
    private static final String UPDATE_CELL_POSITION =
        "UPDATE OPS_QuestionMatrixCell SET" +
        "\tColumnPosition = ?, " +
        "\t\tRowPosition = ? " +
        "WHERE  QuestionMatrixCellId = ? ";

    /**
     * One row per branch matrix; FilterArray holds text, and QuestionMatrixId links the branch to
     * its matrix.
     */
    private static final String INSERT_BRANCH_MATRIX =
        "INSERT INTO OPS_BranchMatrix " +
        "\t(BranchMatrixId, BranchType, BranchTitle, " +
        "\tFilterArray, QuestionMatrixId) " +
        "VALUES (?, ?, ?, ?, ?)";


    /**
     * One row per selected cell of a branch matrix; carrying QuestionMatrixId as well lets all
     * options of a matrix be removed without going through the branch rows.
     */
    private static final String INSERT_BRANCH_OPTION =
        "INSERT INTO OPS_BranchMatrixOption " + 
        "\t(ColumnValue, RowValue, BranchMatrixId, QuestionMatrixId) " +
        "VALUES (?, ?, ?, ?)";
    private static final String SELECT_BRANCH_MATRIX =
        "SELECT BranchMatrixId, BranchType, BranchTitle, FilterArray " +
        "FROM OPS_BranchMatrix " +
        "WHERE QuestionMatrixId = ? ";
    /**
     * Returns the selected cell positions of one branch matrix.
     */
    private static final String SELECT_BRANCH_OPTIONS =
        "SELECT ColumnValue, RowValue " +
        "FROM OPS_BranchMatrixOption " +
        "WHERE BranchMatrixId = ? ";

    /**
     * The _BY_ID statements target a single branch matrix, while the others target every branch
     * row of a whole question matrix.
     */
    private static final String DELETE_BRANCH_MATRIX_BY_ID =
        "DELETE FROM OPS_BranchMatrix " +
        "WHERE BranchMatrixId = ?";

    private static final String DELETE_BRANCH_MATRIX =
        "DELETE FROM OPS_BranchMatrix " +
        "WHERE QuestionMatrixId = ?";

    private static final String DELETE_BRANCH_OPTION_BY_ID =
        "DELETE FROM OPS_BranchMatrixOption " +
        "WHERE BranchMatrixId = ?";

    private static final String DELETE_BRANCH_OPTIONS =
        "DELETE FROM OPS_BranchMatrixOption " +
        "WHERE QuestionMatrixId = ?";




    /**
     * Replaces the cell at the given position. A null cell only
     * removes the existing one.
     *
     * @param matrixId The matrix ID of the cell
     * @param questionId The matrix question's Id
     * @param cell The cell to be saved, or null
     * @param col The column number of the cell
     * @param row The row number of the cell
     * 
     */
    public void saveCell(
                         long matrixId, 
                         long questionId, 
                         QuestionMatrixCell cell, 
                         int col, 
                         int row) throws SurveyException {
        // Opens its own pooled connection here and closes it in finally, so it can never join work
        // on a caller's connection.
        PreparedStatement  myStatement = null;
        Connection myCon = null;
        try {
            // are we deleting a cell or creating one?
            myCon = ConnectionPoolManager.openConnection();
            // The first statement is bound only with the matrix id and the target position, and it
            // runs whether or not a cell is given.
            myStatement = myCon.prepareStatement(StringDecoder.decode(166097));
            myStatement.setLong(1, matrixId);
            myStatement.setLong(2, col);
            myStatement.setLong(3, row);
            // Zero affected rows passes silently, and more than one is only logged with the
            // position and question id, never raised.
            int rows = myStatement.executeUpdate();
            if (rows > 1) {
                log.warn(StringDecoder.decode(166208) + col + StringDecoder.decode(77204) + row
                         + StringDecoder.decode(158076) + questionId);
            }
            // Closed and set to null before reuse, so the finally block does not close it a second
            // time.
            myStatement.close();
            myStatement = null;
            if (cell != null) {
                // Cells of type 2 get their Dropdown inserted first, keyed by the question id and
                // 2, and its id is read back from the Dropdown so the cell row can store it;
                // deleteMatrix removes dropdowns by the same question id and 2.
                DropdownDao dao;  // Used in creating the dropdown of a dropdown cell.
                // Starts at 0, so a cell that is not of type 2 ends up with SQL NULL in column 7
                // through the check below.
                long dropdownId = 0;
                if (cell.getType() == 2) {
                    dao = new DropdownDao();
                    Dropdown dd = cell.getDropdown();
                    dao.insertDropdown(dd, questionId, 2, myCon);
                    dropdownId = dd.getDropdownId();
                }
                myStatement = myCon.prepareStatement(StringDecoder.decode(164887));
                // Binds eleven values in the order of INSERT_CELL's column list. The cell keeps
                // its own id, but its position comes from the col and row arguments, not from the
                // cell object.
                myStatement.setLong(1, cell.getQuestionMatrixCellId());
                myStatement.setInt(2, col);
                myStatement.setInt(3, row);
                myStatement.setInt(4, cell.getType());
                myStatement.setString(5, cell.getLabel());
                myStatement.setInt(6, cell.getFieldSize());
                // Only a positive id is stored. Example: a type-2 cell whose dropdown reports id
                // 57 binds 57, while a plain cell still holding 0 binds NULL typed as BIGINT.
                if (dropdownId > 0) {
                    myStatement.setLong(7, dropdownId);
                } else {
                    myStatement.setNull(7, Types.BIGINT);
                }
                myStatement.setString(8, cell.getBackgroundColor());
                myStatement.setString(9, cell.getTextColor());
                myStatement.setString(10, cell.getName());
                myStatement.setLong(11, matrixId);
                rows = myStatement.executeUpdate();
                if (rows > 1) {
                    log.warn(StringDecoder.decode(166278) + col + StringDecoder.decode(77204) + row
                             + StringDecoder.decode(158076) + questionId);
                }
            }
        }
        catch (SQLException e) {
            // The statement in use, which is still null if opening the connection failed, is
            // passed to SurveyException along with the message.
            throw (new SurveyException(StringDecoder.decode(166349) + e.toString(),
                                         myStatement));
        }
        finally {
            // Close failures are only logged, so they cannot replace an exception already thrown
            // from the try block.
            if (myStatement != null) {
                try {
                    myStatement.close();
                }
                catch (SQLException e) {
                    log.warn(StringDecoder.decode(166378) + Utilities.getStackTraceAsString(e));
                }
            }              
            if (myCon != null) {
                try {
                    myCon.close();
                }
                catch (SQLException e) {
                    log.warn(StringDecoder.decode(166438) + Utilities.getStackTraceAsString(e));
                }
            }              
        }
    }


    /**
     * Loads the <code>MatrixQuestion</code> and/or <code>QuestionMatrixCell</code>
     * and <code>QuestionMatrixGroup</code> objects.
     * @param surveyInMemory Survey the loaded parts are attached through.
     * @param matrixQuestion MatrixQuestion to be loaded.
     * @param myCon The Connenction to be used.
     * @throws SurveyException
     */
    public void loadMatrix(Survey2 surveyInMemory, MatrixQuestion matrixQuestion, Connection myCon)
        throws SurveyException {
        // Reads in three stages on one connection: the matrix row, then its groups, then its
        // cells, finishing with loadBranches. Each stage's result set and statement are closed and
        // nulled before the next, so finally only closes what is still open.
        PreparedStatement  myStatement = null;
        ResultSet myResultSet = null;
        boolean closeConnection = false;
        try {
            // A null connection means this call owns one: it opens it here, and closeConnection
            // makes finally close it. A caller's connection is left open.
            if (myCon == null) {
                closeConnection = true; 
                myCon = ConnectionPoolManager.openConnection();
            }
            myStatement = myCon.prepareStatement(StringDecoder.decode(165257));
            myStatement.setLong(1, matrixQuestion.getQuestionId());
            myResultSet = myStatement.executeQuery();
            // A missing matrix row raises code 3. A SurveyException thrown here is not caught by
            // the SQLException handler, but finally still releases the resources.
            if (!myResultSet.next()) {
                throw new SurveyException(3,
                                            StringDecoder.decode(165351) + matrixQuestion.getQuestionId());
            }
            // The matrix's own id keys every later query and is stored on the question through
            // setDropdownId.
            long matrixQuestionId = myResultSet.getLong(1);
            matrixQuestion.setDropdownId(matrixQuestionId);
            // applyDimensions runs before the cell array is built, and that array is sized from
            // getWidth and getHeight.
            surveyInMemory.applyDimensions(matrixQuestion, myResultSet.getInt(2), myResultSet.getInt(3));
            // Duplicate matrix rows are tolerated: only the first is used, and the existence of
            // more is logged.
            if (myResultSet.next()) {
                log.warn(StringDecoder.decode(165425)
                         + matrixQuestion.getQuestionId());
            }
            myResultSet.close();
            myResultSet = null;
            myStatement.close();
            myStatement = null;

            // now let's load up the groups
            myStatement = myCon.prepareStatement(StringDecoder.decode(165490));
            myStatement.setLong(1, matrixQuestionId);
            myResultSet = myStatement.executeQuery();
            long cellId;
            String groupName;
            String heading;
            int colStart, colEnd, rowStart, rowEnd, type;
            String backcolor;
            // Result columns 4 to 7 are start column, start row, end column and end row, and the
            // constructor takes them in that order with the group id last.
            while (myResultSet.next()) {
                cellId = myResultSet.getLong(1);
                groupName  = myResultSet.getString(2);
                heading = myResultSet.getString(3);
                colStart   = myResultSet.getInt(4);
                rowStart   = myResultSet.getInt(5);
                colEnd     = myResultSet.getInt(6);
                rowEnd     = myResultSet.getInt(7);  
                type         = myResultSet.getInt(8);
                backcolor = myResultSet.getString(9);
                QuestionMatrixGroup qmg;
                try {
                    // A ValidationException2 from the constructor or from attachGroup aborts the
                    // load as a SurveyException, so one bad group fails the whole question.
                    qmg = new QuestionMatrixGroup
                        (colStart, rowStart, colEnd, rowEnd, cellId);
                    // Attached right after construction; the name, heading, type and colour
                    // setters run afterwards on the same object.
                    surveyInMemory.attachGroup(matrixQuestion, qmg);
                    qmg.setGroupName(groupName);
                    qmg.setHeading(heading);
                    qmg.setGroupType(type);
                    qmg.setBackgroundColor(backcolor);
                } catch (ValidationException2 vee) {
                    throw new SurveyException(2,
                                                StringDecoder.decode(165668)
                                                + matrixQuestionId + StringDecoder.decode(1718)
                                                + Utilities.getStackTraceAsString(vee));
                }
            }
            myResultSet.close();
            myResultSet = null;
            myStatement.close();
            myStatement = null;


            // now let's load up the cells
            myStatement = myCon.prepareStatement(StringDecoder.decode(165719));
            myStatement.setLong(1, matrixQuestionId);
            myResultSet = myStatement.executeQuery();
            int column, row;
            QuestionMatrixCell cell;

            // Index order is [column][row], the same order saveMatrix walks, so any position with
            // no stored cell stays null.
            QuestionMatrixCell[][] cells = 
                new QuestionMatrixCell[matrixQuestion.getWidth()][matrixQuestion.getHeight()];
            while (myResultSet.next()) {
                cell = new QuestionMatrixCell();
                cell.setQuestionMatrixCellId( myResultSet.getLong(1));
                column = myResultSet.getInt(2);
                row    = myResultSet.getInt(3);
                cell.setMatrixCellType( myResultSet.getInt(4));
                cell.setLabel( myResultSet.getString(5));
                cell.setFieldSize( myResultSet.getInt(6));
                // getLong returns 0 when DropdownId is SQL NULL; the value is used only for type-2
                // cells.
                long dropdownId = myResultSet.getLong(7);
                // grab the dropdown info for dropdown cells
                if (cell.getType() == 2) {
                    // The dropdown lookup reuses the current connection instead of opening another
                    // one.
                    cell.setDropdown( (new DropdownDao()).findDropdown(dropdownId,myCon));
                }
                cell.setBackgroundColor(myResultSet.getString(8));
                cell.setTextColor(myResultSet.getString(9));
                cell.setName(myResultSet.getString(10));
                cells[column][row] = cell;
            }
            // All cells are attached together after the loop, with empty positions left null.
            surveyInMemory.attachCells(matrixQuestion, cells);
            // Branches load last on the same connection; because it is non-null, loadBranches
            // leaves it open.
            loadBranches(matrixQuestion, myCon);
        }
        catch (SQLException e) {
            throw new SurveyException(StringDecoder.decode(165915) + e.toString(),myStatement);
        } finally {
            if (myResultSet != null) {
                try {
                    myResultSet.close();
                } catch (SQLException e) {
                    log.warn(StringDecoder.decode(165941)
                             +Utilities.getStackTraceAsString(e));
                }
            }
            if (myStatement != null) {
                try {
                    myStatement.close();
                } catch (SQLException e) {
                    log.warn(StringDecoder.decode(165990)
                             +Utilities.getStackTraceAsString(e));
                }
            }              
            // Only a connection opened by this call is closed.
            if (closeConnection && myCon != null) {
                try {
                    myCon.close();
                } catch (SQLException e) {
                    log.warn(StringDecoder.decode(166047)+Utilities.getStackTraceAsString(e));
                }
            }              
        }
    }


    /**
     * Saves the <code>MatrixQuestion</code>, <code>QuestionMatrixCell</code>,
     * and <code>QuestionMatrixGroup</code> objects.
     * @param matrixQuestion MatrixQuestion to be Saved.
     * @param myCon The Connenction to be used.
     * @throws SurveyException
     */
    public void saveMatrix(MatrixQuestion matrixQuestion, Connection myCon)
        throws SurveyException {
        // Writes a new matrix row under a freshly allocated id, then every group, every non-null
        // cell and every branch, all on one connection. Nothing here removes rows already stored
        // for the question.
        PreparedStatement  myStatement = null;
        QuestionMatrixCell[][] matrixCells      = matrixQuestion.getCells();
        QuestionMatrixGroup[] matrixGroups = matrixQuestion.getGroups();
        String query = null;
        boolean closeConnection = false;
        try {
            if (myCon == null) {
                closeConnection = true;
                myCon = ConnectionPoolManager.openConnection();
            }
            // A new matrix id is allocated on each call and stored on the question through
            // setDropdownId; the groups and cells below are written with this id.
            long matrixQuestionId = SequenceIdAllocator.nextId(myCon, 10);
            matrixQuestion.setDropdownId(matrixQuestionId);
            myStatement = myCon.prepareStatement(StringDecoder.decode(164508));
            myStatement.setLong(1, matrixQuestionId);
            myStatement.setInt(2, matrixQuestion.getWidth());
            myStatement.setInt(3, matrixQuestion.getHeight());
            myStatement.setLong(4, matrixQuestion.getQuestionId());                
            // Anything other than exactly one inserted row aborts with code 2 before any group or
            // cell is written.
            if (myStatement.executeUpdate() != 1) {
                throw new SurveyException(2,
                                            StringDecoder.decode(164615));
            }
            myStatement.close();
            myStatement = null;

            // Save Groups
            for (int i = 0; i < matrixGroups.length; i++) {
                // A statement is prepared per group and closed at once. Startx/Starty and
                // Endx/Endy fill FromColumn/FromRow and ToColumn/ToRow in INSERT_GROUP's column
                // order, and each group keeps its own id.
                myStatement = myCon.prepareStatement(StringDecoder.decode(164678));
                myStatement.setLong  (1,  matrixGroups[i].getGroupId());
                myStatement.setString(2,  matrixGroups[i].getGroupName());
                myStatement.setString(3,  matrixGroups[i].getHeading());
                myStatement.setInt   (4,  matrixGroups[i].getStartx());
                myStatement.setInt   (5,  matrixGroups[i].getStarty());
                myStatement.setInt   (6,  matrixGroups[i].getEndx());
                myStatement.setInt   (7,  matrixGroups[i].getEndy());
                myStatement.setInt   (8,  matrixGroups[i].getGroupType());
                myStatement.setString(9,  matrixGroups[i].getBackgroundColor());
                myStatement.setLong  (10, matrixQuestionId);
                myStatement.executeUpdate();
                if (myStatement != null) {
                    myStatement.close();
                    myStatement = null;
                }
            }

            // now let's save the cells
            for (int i = 0; i < matrixCells.length; i++) {
                for (int j = 0; j < matrixCells[i].length; j++) {
                    // empty positions are skipped
                    if (matrixCells[i][j] != null) {
                        QuestionMatrixCell cell = matrixCells[i][j];
                        DropdownDao dao;  // Used in creating the dropdown of a dropdown cell.
                        // Starts at -1 here and at 0 in saveCell; either way only a positive id is
                        // bound and anything else becomes NULL.
                        long dropdownId = -1;
                        if (cell.getType() == 2) {
                            dao = new DropdownDao();
                            Dropdown dd = cell.getDropdown();
                            // Dropdowns are keyed by the question id and 2, the same pair
                            // deleteMatrix passes to removeDropdownItem.
                            dao.insertDropdown(dd, matrixQuestion.getQuestionId(), 2, myCon);
                            dropdownId = dd.getDropdownId();
                        }
                        // Binds values in the same order as saveCell, with position taken from the
                        // loop indices.
                        myStatement = myCon.prepareStatement(StringDecoder.decode(164887));
                        myStatement.setLong(1, cell.getQuestionMatrixCellId());
                        myStatement.setInt(2, i);
                        myStatement.setInt(3, j);
                        myStatement.setInt(4, cell.getType());
                        myStatement.setString(5, cell.getLabel());
                        myStatement.setInt(6, cell.getFieldSize());
                        if (dropdownId > 0) {
                            myStatement.setLong(7, dropdownId);
                        } else {
                            myStatement.setNull(7, Types.BIGINT);
                        }
                        myStatement.setString(8, cell.getBackgroundColor());
                        myStatement.setString(9, cell.getTextColor());    
                        myStatement.setString(10, cell.getName());
                        myStatement.setLong(11, matrixQuestionId);
                            myStatement.executeUpdate();
                            if (myStatement != null) {
                                myStatement.close();
                                myStatement = null;
                            }
                        }
                }
            }

            // finally, let's write out the branch matrices!
            ArrayList branchMatrices = matrixQuestion.getBranches();
            // Each branch gets a new id from insertBranch, and writeBranch stores that id back
            // into the BranchMatrix.
            for (int i = 0; i < branchMatrices.size(); i++) {
                // The id passed comes from getDropdownId2. A SurveyException from insertBranch is
                // not caught here and propagates after finally cleans up.
                insertBranch(
                             matrixQuestion.getDropdownId2(),
                             (BranchMatrix) branchMatrices.get(i), 
                             myCon);
            }
        }
        catch (SQLException e) {
            throw (new SurveyException(StringDecoder.decode(165121) + e.toString(),myStatement));
        }
        finally {
            if (myStatement != null) {
                try {
                    myStatement.close();
                }
                catch (SQLException e) {
                    log.warn(StringDecoder.decode(165148) + Utilities.getStackTraceAsString(e));
                }
            }              
            if (closeConnection && myCon != null) {
                try {
                    myCon.close();
                }
                catch (SQLException e) {
                    log.warn(StringDecoder.decode(165206) +Utilities.getStackTraceAsString(e));
                }
            }              
        }
    }


    /**
     * Removes a matrix's stored data on one connection: cells and groups through
     * deleteCellsAndGroups, then three statements keyed by matrixId, with the question's dropdown
     * removal between the first and second. Only the last statement's count is checked, and a
     * count above one is logged with the question id. A passed connection stays open, while a null
     * one is opened here and closed in finally.
     */
    public void deleteMatrix(long matrixId, long questionId, Connection myCon) throws SurveyException {
        boolean closeConnection = false;
        PreparedStatement myStatement = null;
        try {
            if (myCon == null) {
                closeConnection = true;
                myCon = ConnectionPoolManager.openConnection();
            }
            // Shares this connection, so deleteCellsAndGroups leaves it open for the statements
            // that follow.
            deleteCellsAndGroups(matrixId, myCon);

            myStatement = myCon.prepareStatement(StringDecoder.decode(125608));
            myStatement.setLong(1, matrixId);
            myStatement.executeUpdate();
            myStatement.close();
            myStatement = null;

            // Clear dropdown if Exist.
            (new DropdownDao()).removeDropdownItem(questionId, 2, myCon);

            myStatement = myCon.prepareStatement(StringDecoder.decode(125672));
            myStatement.setLong(1, matrixId);
            myStatement.executeUpdate();
            myStatement.close();
            myStatement = null;


            myStatement = myCon.prepareStatement(StringDecoder.decode(125735));
            myStatement.setLong(1, matrixId);
            // Only this statement's row count is checked; a count above one is logged, not raised.
            int rows = myStatement.executeUpdate();
            if (rows > 1) {
                log.warn(StringDecoder.decode(164267) + questionId);
            }
        }
         catch (SQLException e) {
             throw new SurveyException(StringDecoder.decode(164369) +e.toString(),myStatement);
         }
        finally {
            if (myStatement != null) {
                try {
                    myStatement.close();
                }
                catch (SQLException e) {
                    log.warn(StringDecoder.decode(164397) + Utilities.getStackTraceAsString(e));
                }
            }              
            if (closeConnection && myCon != null) {
                try {
                    myCon.close();
                }
                catch (SQLException e) {
                    log.warn(StringDecoder.decode(164456) + Utilities.getStackTraceAsString(e));
                }
            }              
        }
    }
/**
     * Updates the branch options of the given branch matrices with the
     * given positions. An id that is not positive is skipped.
     *
     */
    public void deleteBranchOptionPair(
                         int col, int row,
                         int oldCol, int oldRow,
                         long branchId, long oldBranchId) throws SurveyException {
        // Opens and closes its own connection. The same statement text runs up to twice: bound to
        // (oldCol, oldRow, branchId) when branchId is positive, and to (col, row, oldBranchId)
        // when oldBranchId is positive. Example: col 1, row 2, oldCol 0, oldRow 0, branchId 5,
        // oldBranchId 0 runs once with (0, 0, 5).
        PreparedStatement  myStatement = null;
        Connection myCon = null;
        try {
            myCon = ConnectionPoolManager.openConnection();
            String query;
            if (branchId > 0) {
                query = StringDecoder.decode(163857);
                myStatement = myCon.prepareStatement(query);
                myStatement.setInt(1, oldCol);
                myStatement.setInt(2, oldRow);
                myStatement.setLong(3, branchId);
                int rows = myStatement.executeUpdate();
                // More than one affected row is logged with the branch id, not treated as an
                // error.
                if (rows > 1) {
                    log.warn(StringDecoder.decode(163962)
                             + branchId);
                }
                // The first statement is closed and nulled here so the variable can hold the
                // second, which finally closes.
                myStatement.close();
                myStatement = null;
            }
            if (oldBranchId > 0) {
                query = StringDecoder.decode(163857);
                myStatement = myCon.prepareStatement(query);
                myStatement.setInt(1, col);
                myStatement.setInt(2, row);
                myStatement.setLong(3, oldBranchId);
                int rows = myStatement.executeUpdate();
                if (rows > 1) {
                    log.warn(StringDecoder.decode(164053)
                             + oldBranchId);
                }
            }            
        }
        catch (SQLException e) {
            // When both halves run, the exception carries whichever statement was active at the
            // failure.
            throw (new SurveyException(StringDecoder.decode(164122) + e.toString(),
                                         myStatement));
        }
        finally {
            if (myStatement != null) {
                try {
                    myStatement.close();
                }
                catch (SQLException e) {
                    log.warn(StringDecoder.decode(164152) + Utilities.getStackTraceAsString(e));
                }
            }              
            if (myCon != null) {
                try {
                    myCon.close();
                }
                catch (SQLException e) {
                    log.warn(StringDecoder.decode(164213) + Utilities.getStackTraceAsString(e));
                }
            }              
        }
    }
    /**
     * Replaces pre-existing matrix with new matrix.
     *
     * @param matrixId
     * @param matrix
     * @param myCon
     * @throws SurveyException
     */
    public void replaceBranch(long matrixId, BranchMatrix matrix, Connection myCon)
        throws SurveyException {
        // Reuses the id the matrix already holds: deleteBranches clears the rows stored under it,
        // and writeBranch writes the current contents back under the same id. With a null
        // connection each call opens and closes its own, so the delete and the write then run on
        // separate connections.
        long branchMatrixId = matrix.getValue();
        deleteBranches(branchMatrixId, myCon);
        writeBranch(matrixId, matrix, branchMatrixId, myCon);
    }

    
    /**
     * Inserts a branch matrix
     *
     * @param matrixId
     * @param matrix
     * @param myCon
     */
    public void insertBranch(long matrixId, BranchMatrix matrix, Connection myCon)
        throws SurveyException {
        // Allocates a new branch id on the given connection and passes it to writeBranch, which
        // also stores it in matrix through setValue once every row is written.
        long branchMatrixId = SequenceIdAllocator.nextId
            (myCon, 25);
        writeBranch(matrixId, matrix, branchMatrixId, myCon);
    }

    /**
     * <p> Helper to load all the branches for this question </p>
     *
     * @param matrixQuestion is the <code>MatrixQuestion</code>
     * @param myCon is the database connection
     *
     */
    public void loadBranches(MatrixQuestion matrixQuestion, Connection myCon)
        throws SurveyException {
        // The outer statement lists the branch matrices and stays open for the whole loop, while
        // the inner statement and result set are prepared, read and closed once per branch. Each
        // branch gets a fresh boolean grid sized from the question's width and height, so those
        // must be in place first; loadMatrix calls this only after applyDimensions and
        // attachCells.
        PreparedStatement  matrixStatement = null;
        PreparedStatement  optionStatement = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        String query = null;
        boolean closeConnection = false;
        try {
            if (myCon == null) {
                closeConnection = true;
                myCon = ConnectionPoolManager.openConnection();
            }

            // retrieve the branchMatrices for this matrixQuestion
            matrixStatement = myCon.prepareStatement(StringDecoder.decode(163258));
            // Keyed by the question's getDropdownId2, the same value saveMatrix passes to
            // insertBranch when the branches are stored.
            matrixStatement.setLong(1, matrixQuestion.getDropdownId2());
            rs = matrixStatement.executeQuery();

            while (rs.next()) {
                BranchMatrix newMatrix = new BranchMatrix();
                long branchMatrixId = rs.getLong(1);
                // The stored id goes into setValue, the field replaceBranch later reads to decide
                // which rows to replace.
                newMatrix.setValue(branchMatrixId);
                int branchType = rs.getInt(2);
                newMatrix.setBranchType(branchType);
                String title = rs.getString(3);
                newMatrix.setTitle(title);

                try {
                    // The filter text is the toString form written by writeBranch. Text that
                    // cannot be parsed aborts the whole load as a SurveyException.
                    newMatrix.parseFilterArray(rs.getString(4));
                } catch (InvalidBranchException ibe) {
                    throw new SurveyException(2,
                                                StringDecoder.decode(163368)
                                                + Utilities.getStackTraceAsString(ibe));
                }
        
                // load the selected cells of this branch matrix
                boolean[][] cells = null;
                
                optionStatement = myCon.prepareStatement(StringDecoder.decode(163408));
                optionStatement.setLong(1, branchMatrixId);
                rs2 = optionStatement.executeQuery();
                
                // Every cell not named by an option row stays false.
                cells = new boolean[matrixQuestion.getWidth()][matrixQuestion.getHeight()];
                
                while (rs2.next()) {
                    int col = rs2.getInt(1);
                    int row = rs2.getInt(2);
                    // Options outside the grid mark the branch invalid and are skipped rather than
                    // failing the load. Example: on a matrix 3 wide and 2 high, option (3, 0) is
                    // logged and skipped, while (2, 1) is set.
                    if (col >= matrixQuestion.getWidth() || row >= matrixQuestion.getHeight()) {
                        // the stored option lies outside the matrix
                        newMatrix.setInvalid(true);
                        log.warn(StringDecoder.decode(163491) + col + StringDecoder.decode(91943) + row +
                                 StringDecoder.decode(163584) + matrixQuestion.getQuestionId() +
                                 StringDecoder.decode(163599) + branchMatrixId);
                        continue;
                    }
                    cells[col][row] = true;
                }
                // Closed and nulled per branch, so the next iteration can reuse the variables and
                // finally does not close them twice.
                if (rs2 != null) {
                    rs2.close();
                    rs2 = null;
                }
                if (optionStatement != null) {
                    optionStatement.close();
                    optionStatement = null;
                }
                // An invalid branch is still added, carrying only its in-range cells.
                newMatrix.setCells(cells);
                // finally, lets add the matrix to the question
                matrixQuestion.addBranch(newMatrix);
            }
        } catch (SQLException e) {
            // Both statements, either of which may be null, are passed to the exception.
            throw (new SurveyException(StringDecoder.decode(163611) + e.toString(),
                                         matrixStatement,
                                         optionStatement));
        } finally {
            // Each of the two result sets, the two statements and an owned connection is closed in
            // its own guarded block, so one failure does not stop the rest.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    log.warn(StringDecoder.decode(163653)
                             + Utilities.getStackTraceAsString(ex));
                }
            }
            if (matrixStatement != null) {
                try {
                    matrixStatement.close();
                } catch (SQLException ex) {
                    log.warn(StringDecoder.decode(163718)
                             + Utilities.getStackTraceAsString(ex));
                }
            }
            if (rs2 != null) {
                try {
                    rs2.close();
                } catch (SQLException ex) {
                    log.warn(StringDecoder.decode(163653)
                             + Utilities.getStackTraceAsString(ex));
                }
            }
            if (optionStatement != null) {
                try {
                    optionStatement.close();
                } catch (SQLException ex) {
                    log.warn(StringDecoder.decode(163718)
                             + Utilities.getStackTraceAsString(ex));
                }
            }
            if (closeConnection && myCon != null) {
                try {
                    myCon.close();
                } catch (SQLException ex) {
                    log.warn(StringDecoder.decode(163791)
                             + Utilities.getStackTraceAsString(ex));
                }
            }
        }
    }    

    /**
      *<p> Deletes the branch matrix with the given branchMatrixId </p>
      *
      * @param branchMatrixId is the id.
      * @param myCon is the database connection
      * @throws SurveyException
      *
      */
    public void deleteBranches(long branchMatrixId, Connection myCon) throws SurveyException {
        // Runs two statements keyed by the same branch matrix id on one connection. The first uses
        // execute and ignores any count; the second's count is checked, and more than one row is
        // only logged.
        PreparedStatement myStatement = null;
        boolean closeConnection = false;
        try {
            if (myCon == null) {
                closeConnection = true;
                myCon = ConnectionPoolManager.openConnection();
            }
            myStatement = myCon.prepareStatement(StringDecoder.decode(162870));
            myStatement.setLong(1, branchMatrixId);
            myStatement.execute();
            myStatement.close();
            myStatement = null;

            myStatement = myCon.prepareStatement(StringDecoder.decode(162930));
            myStatement.setLong(1, branchMatrixId);
            int rows = myStatement.executeUpdate();
            if (rows > 1) {
                log.warn(StringDecoder.decode(162984));
            }
        }
         catch (SQLException e) {
             throw new SurveyException(StringDecoder.decode(163076) + e.toString(),myStatement);
         }
        finally {
            if (myStatement != null) {
                try {
                    myStatement.close();
                }
                catch (SQLException e) {
                    log.warn(StringDecoder.decode(163117) + Utilities.getStackTraceAsString(e));
                }
            }              
            if (closeConnection && myCon != null) {
                try {
                    myCon.close();
                }
                catch (SQLException e) {
                    log.warn(StringDecoder.decode(163191) + Utilities.getStackTraceAsString(e));
                }
            }              
        }        
    }

    /**
     * <p>Deletes all cells and groups of the given matrix.</p>
     *
     */
    public void deleteCellsAndGroups(long matrixId, Connection myCon) throws SurveyException {
        // Runs two statements keyed by the matrix id, both through execute, so no row counts are
        // checked; the second stays open for finally to close. deleteMatrix calls this before its
        // own statements and passes its connection along.
        PreparedStatement myStatement = null;
        boolean closeConnection = false;        
        try {
            if (myCon == null) {
                closeConnection = true;
                myCon = ConnectionPoolManager.openConnection();
            }
            myStatement = myCon.prepareStatement(StringDecoder.decode(125490));
            myStatement.setLong(1, matrixId);
            myStatement.execute();
            myStatement.close();
            myStatement = null;
            
            myStatement = myCon.prepareStatement(StringDecoder.decode(125552));
            myStatement.setLong(1, matrixId);
            myStatement.execute();


        }
         catch (SQLException e) {
             throw new SurveyException(StringDecoder.decode(162683) + e.toString(),myStatement);
         }
        finally {
            if (myStatement != null) {
                try {
                    myStatement.close();
                }
                catch (SQLException e) {
                    log.warn(StringDecoder.decode(162727) + Utilities.getStackTraceAsString(e));
                }
            }              
            if (closeConnection && myCon != null) {
                try {
                    myCon.close();
                }
                catch (SQLException e) {
                    log.warn(StringDecoder.decode(162802) + Utilities.getStackTraceAsString(e));
                }
            }              
        }
    }


    /**
       <p> Helper method </p>
       
       @param questionId is the id of the matrix the branching belongs to.
       @param branchMatrix contains the actual branching cope.
       @param branchMatrixId is the id.
       @param myCon is the database Connection.
       @throws SurveyException 
     */

    private void writeBranch(long questionId,
                             BranchMatrix branchMatrix,
                             long branchMatrixId,
                             Connection myCon)
        throws SurveyException {
        // Writes one branch row, then one option row for each true cell, then stores
        // branchMatrixId into the matrix with setValue. The value is set only after every row
        // succeeds, so a failure leaves the object's previous id.
        PreparedStatement  myStatement = null;
        boolean closeConnection = false;
        try {
            if (myCon == null) {
                closeConnection = true;
                myCon = ConnectionPoolManager.openConnection();
            }
            myStatement = myCon.prepareStatement(StringDecoder.decode(161998));
            myStatement.setLong(1, branchMatrixId);
            myStatement.setInt(2, branchMatrix.getBranchType());
            myStatement.setString(3, branchMatrix.getTitle());
            // The filter array is saved through toString and read back by loadBranches with
            // parseFilterArray, so the two forms must stay in step.
            myStatement.setString(4, branchMatrix.getFilterArray().toString());
            // The parameter named questionId receives whatever matrixId insertBranch or
            // replaceBranch was given.
            myStatement.setLong(5, questionId);                    
            int rows = myStatement.executeUpdate();
            if (rows > 1) {
                log.warn(StringDecoder.decode(162125));
            }
            myStatement.close();
            myStatement = null;
            
            // store every selected cell of the branch matrix
            boolean[][] cells = branchMatrix.getCells();
            // A null grid throws NullPointerException, which is not a SQLException and so passes
            // through unwrapped; the branch row above has already been written by then.
            if (cells == null) {
                throw (new NullPointerException(
                       StringDecoder.decode(162216)));
            } else {
                // i is the column and j the row, as loadBranches reads them. Example: a 2x2 grid
                // with [0][0] and [1][1] true writes options (0, 0) and (1, 1), while an all-false
                // grid writes none.
                for (int i = 0; i < cells.length; i++) {
                    for (int j = 0; j < cells[i].length; j++) {
                        if (cells[i][j]) {
                            myStatement = 
                                myCon.prepareStatement(StringDecoder.decode(162290));
                            myStatement.setInt(1, i);
                            myStatement.setInt(2, j);
                            myStatement.setLong(3, branchMatrixId);
                            myStatement.setLong(4, questionId);
                            // Each option insert gets its own prepared statement, closed right
                            // after; more than one affected row is only logged.
                            rows = myStatement.executeUpdate();
                            if (rows > 1) {
                                log.warn(StringDecoder.decode(162404));
                            }
                            if (myStatement != null) {
                                myStatement.close();
                                myStatement = null;
                            }
                       }
                    }
                }
            }
            branchMatrix.setValue(branchMatrixId);
        } catch (SQLException e) {
            throw new SurveyException(StringDecoder.decode(162501) + e.toString(),myStatement);
        }
        finally {
            if (myStatement != null) {
                try {
                    myStatement.close();
                }
                catch (SQLException e) {
                    log.warn(StringDecoder.decode(162543) + Utilities.getStackTraceAsString(e));
                }
            }              
            // A caller-supplied connection is left open, which lets insertBranch and replaceBranch
            // run inside saveMatrix's connection.
            if (closeConnection && myCon != null) {
                try {
                    myCon.close();
                }
                catch (SQLException e) {
                    log.warn(StringDecoder.decode(162617) + Utilities.getStackTraceAsString(e));
                }
            }              
        }
    }



}
