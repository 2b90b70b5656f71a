/*
 * Persists matrix questions in three tables: one matrix row keyed by question id, plus group rows
 * and cell rows keyed by the matrix id. store writes the matrix row first to obtain a matrix id,
 * then the groups, then every non-null cell, creating a dropdown for each dropdown cell. load
 * reads them back in the same order and hands the sizes, the groups and a column-by-row cell grid
 * to the survey object, while delete removes cells, dropdowns, groups and finally the matrix row.
 * load, store and delete use a caller's connection when given one and close only a connection they
 * opened themselves, while setCell and swapCell always take and close their own pooled connection.
 * Cell positions are stored as column and row, matching the [x][y] indexing of the in-memory grid.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.BusinessException2;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.QuestionStorage;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Holds no state apart from the static logger, so one instance can serve any number of calls;
 * every SQL statement is a fixed constant with positional parameters.
 */
public class QuestionMatrixDB implements QuestionStorage {

    protected static Logger log = Logger.getLogger("com.bridalix.survey.database.QuestionMatrixDB");
    
    /**
     * The column order here fixes the parameter indexes used in store: 1 id, 2 columns, 3 rows, 4
     * visible rows, 5 hidden-rows label, 6 question id.
     */
    private static final String INSERT_MATRIX_SQL = 
         "INSERT INTO OPS_QuestionMatrix (QuestionMatrixId, Column_Count, Row_Count, "
        +"VisibleRow_Count, ShowHiddenRowsLabel, QuestionId) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * RowRotationOn is written as text; load reads it back by comparing it with "true".
     */
    private static final String INSERT_GROUP_SQL = 
    
         "INSERT INTO OPS_QuestionMatrixGroup ("
        +"QuestionMatrixGroupId, GroupName, Heading, FromColumn, FromRow, ToColumn, ToRow, "
        +"GroupType, BackgroundColor, RowRotationOn, QuestionMatrixId, DataVar) " +
         "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Shared by setCell and store, which bind the same fourteen parameters in this order;
     * DropdownId is bound as SQL NULL unless a positive dropdown id is known.
     */
    private static final String INSERT_CELL_SQL = 
        "INSERT INTO OPS_QuestionMatrixCell (QuestionMatrixCellId, ColumnPosition, RowPosition, "
       +"MatrixCellType, Label, FieldSize, DropdownId, BackgroundColor, TextColor, CellName, "
       +"QuestionMatrixId, Formula, HelpText, DataVar) "+
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * Looked up by question id, not by matrix id; load uses the first matching row and only warns
     * if there are more.
     */
    private static final String SELECT_MATRIX_SQL =
        "SELECT\tQuestionMatrixId, Column_Count, Row_Count, VisibleRow_Count, ShowHiddenRowsLabel "
       +"FROM\tOPS_QuestionMatrix "
       +"WHERE\tQuestionId = ?";
    
    private static final String SELECT_GROUPS_SQL = 
        "SELECT QuestionMatrixGroupId, GroupName, Heading, FromColumn, FromRow, ToColumn, ToRow, GroupType, "
       +"BackgroundColor, RowRotationOn, DataVar " +
        "FROM \tOPS_QuestionMatrixGroup WHERE \tQuestionMatrixId = ? ";
    
    /**
     * Result columns are read by position in load, so reordering them here means changing the
     * getter indexes there too.
     */
    private static final String SELECT_CELLS_SQL = 
        "SELECT QuestionMatrixCellId, ColumnPosition, RowPosition, MatrixCellType, Label, FieldSize, "
       +"DropdownId, BackgroundColor, TextColor, CellName, Formula, HelpText, DataVar "
       +"FROM\tOPS_QuestionMatrixCell WHERE QuestionMatrixId = ?"; 
    
    private static final String DELETE_MATRIX_SQL = 
        "DELETE FROM OPS_QuestionMatrix WHERE \tQuestionMatrixId = ?";
    
    private static final String DELETE_GROUPS_SQL =    
        "DELETE FROM OPS_QuestionMatrixGroup WHERE\tQuestionMatrixId = ?";
    
    /**
     * Targets one grid slot of one matrix; setCell uses it to clear the slot before inserting a
     * replacement.
     */
    private static final String DELETE_CELL_SQL =
        "DELETE FROM OPS_QuestionMatrixCell WHERE \tQuestionMatrixId = ? AND "
       +"\t\tColumnPosition = ? AND \t\tRowPosition = ? ";

    /**
     * Clears every cell of a matrix at once; used by delete.
     */
    private static final String DELETE_CELLS_SQL =
            "DELETE FROM OPS_QuestionMatrixCell WHERE \tQuestionMatrixId = ? ";
        
    /**
     * Moves a cell by its id alone, so swapCell needs no matrix id.
     */
    private static final String UPDATE_CELL_POSITION_SQL =
        "UPDATE OPS_QuestionMatrixCell SET ColumnPosition = ?, RowPosition = ? WHERE "
       +" QuestionMatrixCellId = ? ";
    
    /**
     * Replaces whatever is at column x, row y with the given cell, or only empties the slot when
     * cell is null; for example setCell(m, q, null, 2, 3) just deletes the row at column 2, row 3
     * of matrix m. The delete and the insert run on one pooled connection that this method opens
     * and always closes. Any SQLException becomes a PersistenceException.
     */
    @Override
    public void setCell(long matrixId, long questionId, QuestionMatrixCell cell, int x, int y) throws PersistenceException {
        
        PreparedStatement ps = null;
        Connection connection = null;
        
        try {

            // first, delete the existing cell
            connection = ConnectionPool2.getConnection();
            ps = connection.prepareStatement(DELETE_CELL_SQL);
            ps.setLong(1, matrixId);
            ps.setLong(2, x);
            ps.setLong(3, y);
            // Zero rows is normal when the slot was empty; more than one only produces a warning.
            int rows = ps.executeUpdate();
            if (rows > 1) {
                log.warn("QuestionMatrixDB.setCell(): multiple rows have been deleted for cell "+x+"x"+y+", question "+questionId);
            }
            // Closed and set to null before reuse, so the finally block does not close the same
            // statement again.
            ps.close();
            ps = null;

            // then, if not null, insert a new cell
            if (cell != null) {
                
                // prepare a dropdown instance for the dropdown type cell (type 2)
                long dropdownId = 0; 
                // The dropdown is created on this method's connection, so the dropdown row and the
                // cell row are written through the same connection.
                if (cell.getType() == QuestionMatrixCell.DROPDOWN) {
                    DropdownDB dropdownDB = new DropdownDB();
                    Dropdown dropdown = cell.getDropdown();
                    // Uses the same question id and constant 2 that delete later passes to
                    // deleteByQuestionId.
                    dropdownDB.create(dropdown, questionId, 2, connection);
                    dropdownId = dropdown.getDropdownId();
                }
                ps = connection.prepareStatement(INSERT_CELL_SQL);
                // The cell keeps the id it already carries; no new id is drawn here, unlike the
                // matrix id in store.
                long cellId = cell.getCellId();
                ps.setLong(1, cellId);
                ps.setInt(2, x);
                ps.setInt(3, y);
                ps.setInt(4, cell.getType());
                ps.setString(5, cell.getLabel());
                ps.setInt(6, cell.getFieldSize());
                // Non-dropdown cells keep dropdownId at 0 and so get SQL NULL instead.
                if (dropdownId > 0) {
                    ps.setLong(7, dropdownId);
                } else {
                    ps.setNull(7, Types.BIGINT);
                }
                ps.setString(8, cell.getBackgroundColor());
                ps.setString(9, cell.getTextColor());
                ps.setString(10, cell.getName());
                ps.setLong(11, matrixId);
                ps.setString(12, cell.getFormula());
                ps.setString(13, cell.getHelpText());
                ps.setString(14, cell.getDataVar()); 
                rows = ps.executeUpdate();
                if (rows > 1) {
                    log.warn("QuestionMatrixDB.setCell(): multiple rows have been inserted for cell "+x+"x"+y+", question "+questionId);
                }
                
            }
            
        } catch (SQLException e) {
            // The statement in use at the moment of failure, possibly null, is passed along with
            // the message.
            throw new PersistenceException("QuestionMatrixDB.setCell(): "+e.toString(), ps);
        } finally {
            if (ps != null) {
                try { ps.close(); } catch (SQLException f) {
                    log.warn("QuestionMatrixDB.setCell(): Cannot close PreparedStatement\n"+Utilities.getStackTraceAsString(f));
                }
            }
            // This method always owns its connection, so it is closed without checking who opened
            // it.
            if (connection != null) { 
                try { connection.close(); } catch (SQLException f) {
                    log.warn("QuestionMatrixDB.setCell(): Cannot close Connection\n"+Utilities.getStackTraceAsString(f));;
                }
            }
        }       
        
    }
    
    /**
     * Fills matrixQuestion from storage in three queries, for the matrix row, its groups and its
     * cells, all on one connection. Size and visible row count go through the survey object rather
     * than directly onto the question, and the cell grid is built only after the size is set. If
     * no matrix row exists for the question id, a PersistenceException is thrown and neither
     * groups nor cells are read.
     */
    @Override
    public void load(Survey2 survey, QuestionMatrix matrixQuestion, Connection connection) throws PersistenceException {

        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean localConnection = false;
        
        try {
            
            // A caller's connection is used as given and left open; only a pooled one opened here
            // is closed in finally.
            if (connection == null) {
                connection = ConnectionPool2.getConnection();
                localConnection = true;
            }
            
            // first, load the matrix basics (1 row: id, size, visible rows and hidden rows label)
            ps = connection.prepareStatement(SELECT_MATRIX_SQL);
            ps.setLong(1, matrixQuestion.getQuestionId());
            rs = ps.executeQuery();
            if (rs.next()) {
                long matrixId = rs.getLong(1);
                matrixQuestion.setMatrixId(matrixId);
                // Sets the column count from column 2 and the row count from column 3; the cell
                // grid further down is sized from these through getColumnCount and getRowCount.
                survey.setQuestionMatrixSize(matrixQuestion, rs.getInt(2), rs.getInt(3));
                survey.setMatrixVisibleRowCount(matrixQuestion, rs.getInt(4));
                matrixQuestion.setShowHiddenRowsLabel(rs.getString(5));
                // A second match is logged and ignored; the values from the first row stay.
                if (rs.next()) {
                    log.warn("QuestionMatrixDB.load(): Multiple rows matching matrix question "+matrixQuestion.getQuestionId());
                }
                // Closing and nulling before the next prepareStatement keeps a single open
                // statement and result set at a time, and leaves finally nothing stale to close.
                rs.close();
                rs = null;
                ps.close();
                ps = null;
                
                // now, load the matrix groups
                ps = connection.prepareStatement(SELECT_GROUPS_SQL);
                ps.setLong(1, matrixId);
                rs = ps.executeQuery();

                while (rs.next()) {
                    long groupId = rs.getLong(1);
                    String groupName = rs.getString(2);
                    String heading = rs.getString(3);
                    int startx = rs.getInt(4);
                    int starty = rs.getInt(5);
                    int endx = rs.getInt(6);
                    int endy = rs.getInt(7);
                    int groupType = rs.getInt(8);
                    String backgroundColor = rs.getString(9);
                    String rotText = rs.getString(10);
                    // Only the exact text "true", which store writes for a true flag, turns
                    // rotation on; NULL or any other value means off.
                    boolean isRotated = (rotText != null && rotText.equals("true"));
                    String dataVar = rs.getString(11);

                    try {
                        
                        // The group is built from its corner coordinates and id, registered with
                        // the survey, and only then given its remaining attributes on the same
                        // object.
                        QuestionMatrixGroup group = new QuestionMatrixGroup(startx, starty, endx, endy, groupId);
                        survey.setQuestionMatrixGroup(matrixQuestion, group);
                        group.setGroupName(groupName);
                        group.setHeading(heading);
                        group.setGroupType(groupType);
                        group.setBackgroundColor(backgroundColor);
                        group.setRowRotationOn(isRotated);
                        group.setDataVar(dataVar);
                        
                    } catch (BusinessException2 e) {
                        // A rejected group aborts the whole load, wrapped with the numeric code 2
                        // and the full stack trace of the business error.
                        throw new PersistenceException(
                            2
                           ,"QuestionMatrixDB.load(): Cannot load matrix group "+matrixId+":"+Utilities.getStackTraceAsString(e));
                    }                    

                }
                
                // stop using the statement and the result set
                rs.close();
                rs = null;
                ps.close();
                ps = null;    
                
                // finally, load all matrix cells
                
                ps = connection.prepareStatement(SELECT_CELLS_SQL);
                ps.setLong(1, matrixId);
                rs = ps.executeQuery();

                // Indexed [column][row]: for a 3-column, 2-row matrix the grid is 3 by 2, and a
                // cell stored at ColumnPosition 2, RowPosition 1 lands in cells[2][1]. Slots with
                // no stored row stay null.
                QuestionMatrixCell[][] cells = new QuestionMatrixCell[matrixQuestion.getColumnCount()][matrixQuestion.getRowCount()];
                
                while (rs.next()) {
                    
                    QuestionMatrixCell cell = new QuestionMatrixCell();
                    cell.setCellId(rs.getLong(1));
                    int x = rs.getInt(2);
                    int y = rs.getInt(3);
                    cell.setType(rs.getInt(4));
                    cell.setLabel(rs.getString(5));
                    cell.setFieldSize(rs.getInt(6));
                    // getLong yields 0 for a NULL DropdownId; the value is only used for
                    // dropdown-type cells.
                    long dropdownId = rs.getLong(7);
                    if (cell.getType() == QuestionMatrixCell.DROPDOWN) {
                        // Loaded on the connection already in use, whether the caller's or the
                        // local one.
                        cell.setDropdown(new DropdownDB().load(dropdownId, connection));
                    }
                    cell.setBackgroundColor(rs.getString(8));
                    cell.setTextColor(rs.getString(9));
                    cell.setName(rs.getString(10));
                    cell.setFormula(rs.getString(11));
                    cell.setHelpText(rs.getString(12));
                    cell.setDataVar(rs.getString(13));
                    
                    // A stored position outside the sized grid throws
                    // ArrayIndexOutOfBoundsException, which is not a SQLException and so passes
                    // through uncaught; finally still closes the result set, statement and any
                    // local connection.
                    cells[x][y] = cell;
                }
                // The grid is handed over only after every cell row has been read.
                survey.setQuestionMatrixCells(matrixQuestion, cells);

            } else throw new PersistenceException(
                     3
                    ,"QuestionMatrixDB.load(): No matrix found in the storage for question id: "+matrixQuestion.getQuestionId());                
            
        } catch (SQLException e) {
            throw new PersistenceException("QuestionMatrixDB.load(): "+e.toString(), ps);
        } finally {
            if (rs != null) {
                try { rs.close(); } catch (SQLException f) {
                    log.warn("QuestionMatrixDB.load(): Cannot close ResultSet\n"+Utilities.getStackTraceAsString(f));;
                }
            }
            if (ps != null) {
                try { ps.close(); } catch (SQLException f) {
                    log.warn("QuestionMatrixDB.load(): Cannot close PreparedStatement\n"+Utilities.getStackTraceAsString(f));
                }
            }
            if (localConnection && connection != null) { 
                try { connection.close(); } catch (SQLException f) {
                    log.warn("QuestionMatrixDB.load(): Cannot close Connection\n"+Utilities.getStackTraceAsString(f));;
                }
            }
        }       
        
    }
    
    /**
     * Stores the matrix question with its groups and cells, does not handle the transaction.
     * @param matrixQuestion must not be null 
     * @param connection if null, a connection is opened and closed here
     * @throws PersistenceException in case of an sql exception or if the matrix was not stored
     */
    @Override
    public void store(QuestionMatrix matrixQuestion, Connection connection) throws PersistenceException {
        
        PreparedStatement ps = null;
        // Cells and groups are read from the question before any connection is opened.
        QuestionMatrixCell[][] cells = matrixQuestion.getCells();
        QuestionMatrixGroup[] groups = matrixQuestion.getGroups();
        boolean localConnection = false;
        
        try {
            
            if (connection == null) {
                connection = ConnectionPool2.getConnection();
                localConnection = true;
            }
            
            // get an id for the matrix
            long matrixId = SequenceManager.nextIdWithConnection(connection, 10);
            matrixQuestion.setMatrixId(matrixId);
            
            ps = connection.prepareStatement(INSERT_MATRIX_SQL);
            
            ps.setLong(1, matrixId);
            ps.setInt(2, matrixQuestion.getColumnCount());
            ps.setInt(3, matrixQuestion.getRowCount());
            ps.setLong(4, matrixQuestion.getVisibleRowCount());
            ps.setString(5, matrixQuestion.getShowHiddenRowsLabel());
            ps.setLong(6, matrixQuestion.getQuestionId());
            
            // Anything other than exactly one inserted row aborts before any group or cell is
            // written.
            if (ps.executeUpdate() != 1) throw new PersistenceException(
                    2
                   ,"QuestionMatrixDB.store(): Matrix question has not been stored!");
            
            ps.close();
            ps = null;
            
            // now, save the matrix groups 
            
            for (int i=0; i < groups.length; i++) {
                // One statement is prepared, run and closed per group; groups keep the ids they
                // already carry and are tied to the new matrix id. An empty groups array writes no
                // group rows.
                ps = connection.prepareStatement(INSERT_GROUP_SQL);
                ps.setLong(1, groups[i].getGroupId());
                ps.setString(2, groups[i].getGroupName());
                ps.setString(3, groups[i].getHeading());
                ps.setInt(4, groups[i].getStartx());
                ps.setInt(5, groups[i].getStarty());
                ps.setInt(6, groups[i].getEndx());
                ps.setInt(7, groups[i].getEndy());
                ps.setInt(8, groups[i].getGroupType());
                ps.setString(9, groups[i].getBackgroundColor());
                // Concatenating with "" writes the flag's text form, which load compares with
                // "true".
                ps.setString(10, groups[i].getRowRotationOn()+"");
                ps.setLong(11, matrixId);
                ps.setString(12, groups[i].getDataVar());
                ps.executeUpdate();
                if (ps != null) {
                    ps.close();
                    ps = null;
                }
            }
            
            // finally, save all cells that exist

            for (int i=0; i < cells.length; i++) {
                for (int j=0; j < cells[i].length; j++) {
                    // Null slots are skipped, so a matrix with no cells stores only its matrix and
                    // group rows.
                    if (cells[i][j] != null) {

                        QuestionMatrixCell cell = cells[i][j];
                        
                        // prepare a dropdown instance for the dropdown type cell (type 2)
                        long dropdownId = -1; 
                        // dropdownId starts at -1, so any cell that is not a dropdown fails the >
                        // 0 test below and gets SQL NULL.
                        if (cell.getType() == QuestionMatrixCell.DROPDOWN) {
                            DropdownDB dropdownDB = new DropdownDB();
                            Dropdown dropdown = cell.getDropdown();
                            // the new dropdown will have its id set by this method:
                            dropdownDB.create(
                                dropdown
                               ,matrixQuestion.getQuestionId()
                               ,2
                               ,connection);
                            dropdownId = dropdown.getDropdownId();
                        }
                        ps = connection.prepareStatement(INSERT_CELL_SQL);
                        ps.setLong(1, cell.getCellId());
                        // The outer index i is written as the column and the inner j as the row,
                        // the same [x][y] order load uses to rebuild the grid.
                        ps.setInt(2, i);
                        ps.setInt(3, j);
                        ps.setInt(4, cell.getType());
                        ps.setString(5, cell.getLabel());
                        ps.setInt(6, cell.getFieldSize());
                        if (dropdownId > 0) {
                            ps.setLong(7, dropdownId);
                        } else {
                            ps.setNull(7, Types.BIGINT);
                        }
                        ps.setString(8, cell.getBackgroundColor());
                        ps.setString(9, cell.getTextColor());
                        ps.setString(10, cell.getName());
                        ps.setLong(11, matrixId);
                        ps.setString(12, cell.getFormula());
                        ps.setString(13, cell.getHelpText());
                        ps.setString(14, cell.getDataVar());
                        ps.executeUpdate();
                        if (ps != null) {
                            ps.close();
                            ps = null;
                        }
                    }
                    
                }
                
            }
            
        } catch (SQLException e) {
            throw new PersistenceException("QuestionMatrixDB.store(): "+e.toString(), ps);
        } finally {
            if (ps != null) {
                try { ps.close(); } catch (SQLException f) {
                    log.warn("QuestionMatrixDB.store(): Cannot close PreparedStatement\n"+Utilities.getStackTraceAsString(f));
                }
            }
            if (localConnection && connection != null) { 
                try { connection.close(); } catch (SQLException f) {
                    log.warn("QuestionMatrixDB.store(): Cannot close Connection\n"+Utilities.getStackTraceAsString(f));;
                }
            }
        }       
        
    }
    
    /**
     * Removes a matrix's cells, then its dropdowns, then its groups, and finally the matrix row
     * itself, so every row that refers to the matrix id goes before the matrix row. Dropdowns are
     * removed by question id and the constant 2, the same pair setCell and store pass when
     * creating them. Zero deleted rows at any step is not treated as an error.
     */
    @Override
    public void delete(long matrixId, long questionId, Connection connection) throws PersistenceException {
        
        PreparedStatement ps = null;
        boolean localConnection = false;
        
        try {
            
            if (connection == null) {
                connection = ConnectionPool2.getConnection();
                localConnection = true;
            }
            
            // delete the cells first
            
            ps = connection.prepareStatement(DELETE_CELLS_SQL);
            ps.setLong(1, matrixId);
            ps.executeUpdate();
            ps.close();
            ps = null;
            
            // Delete dropdown-type cell dropdowns.
            DropdownDB dropdownDB = new DropdownDB();
            dropdownDB.deleteByQuestionId(questionId, 2, connection);
            
            // now delete the groups
            
            ps = connection.prepareStatement(DELETE_GROUPS_SQL);
            ps.setLong(1, matrixId);
            ps.executeUpdate();
            ps.close();
            ps = null;
            
            // finally, delete the matrix
            
            ps = connection.prepareStatement(DELETE_MATRIX_SQL);
            ps.setLong(1, matrixId);
            // More than one removed matrix row is only logged.
            int rows = ps.executeUpdate();
            if (rows > 1) {
                log.warn("QuestionMatrixDB.delete(): multiple rows for multiple choice questions have been removed, questionId "+questionId);
            }
            
        } catch (SQLException e) {
            throw new PersistenceException("QuestionMatrixDB.delete(): "+e.toString(), ps);
        } finally {
            if (ps != null) {
                try { ps.close(); } catch (SQLException f) {
                    log.warn("QuestionMatrixDB.delete(): Cannot close PreparedStatement\n"+Utilities.getStackTraceAsString(f));
                }
            }
            if (localConnection && connection != null) { 
                try { connection.close(); } catch (SQLException f) {
                    log.warn("QuestionMatrixDB.delete(): Cannot close Connection\n"+Utilities.getStackTraceAsString(f));;
                }
            }
        }       
    }
    
    /**
     * Exchanges the positions of two cells by id: fromCellId moves to (tx, ty) and toCellId moves
     * to (fx, fy). An id of 0 or less skips its update, so swapping with an empty slot moves just
     * the one cell; for example fromCellId 7 with toCellId 0 only sets cell 7 to (tx, ty). Both
     * updates run on one pooled connection opened and closed here.
     */
    @Override
    public void swapCell(int fx, int fy, int tx, int ty, long fromCellId, long toCellId) throws PersistenceException {
        
        PreparedStatement ps = null;
        Connection connection = null;
        
        try {

            connection = ConnectionPool2.getConnection();
            
            if (fromCellId > 0) {
                
                ps = connection.prepareStatement(UPDATE_CELL_POSITION_SQL);
                ps.setInt(1, tx);
                ps.setInt(2, ty);
                ps.setLong(3, fromCellId);
                int rows = ps.executeUpdate();
                if (rows > 1) {
                    log.warn("QuestionMatrixDB.swapCell(): More than one cell was moved to the new position, fromCellId "+fromCellId);
                }
                ps.close();
                ps = null;
            }
            
            // This second statement is not closed in the block; the finally block closes it.
            if (toCellId > 0) {
                ps = connection.prepareStatement(UPDATE_CELL_POSITION_SQL);
                ps.setInt(1, fx);
                ps.setInt(2, fy);
                ps.setLong(3, toCellId);
                int rows = ps.executeUpdate();
                if (rows > 1) {
                    log.warn("QuestionMatrixDB.swapCell(): More than one cell was moved, toCellId "+toCellId);
                }
            }

        } catch (SQLException e) {
                throw new PersistenceException("QuestionMatrixDB.swapCell(): "+e.toString(), ps);
        } finally {
            if (ps != null) {
                try { ps.close(); } catch (SQLException f) {
                    log.warn("QuestionMatrixDB.swapCell(): Cannot close PreparedStatement\n"+Utilities.getStackTraceAsString(f));
                }
            }
            if (connection != null) { 
                try { connection.close(); } catch (SQLException f) {
                    log.warn("QuestionMatrixDB.swapCell(): Cannot close Connection\n"+Utilities.getStackTraceAsString(f));;
                }
            }
        }       
    }

}
