package com.bridalix.survey.business;

import com.bridalix.survey.database.QuestionMatrixDB;
import com.bridalix.survey.database.SequenceManager;
import com.bridalix.survey.persistence.Persistable;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MATRIX QUESTION BUSSINES OBJECT
 */
public class QuestionMatrix extends Question implements Persistable {

    /** The system logger. */
    protected static Logger    log             = Logger.getLogger("com.bridalix.survey.business.QuestionMatrix");

    /**
     * Every constructor sizes cells as [columnCount][rowCount], and the other methods index the
     * array by these two counts, so they must stay in step with the array.
     */
    public static final int    DEFAULT_COLUMN_COUNT     = 5;
    public static final int    DEFAULT_ROW_COUNT     = 5;

    public static final int    CELL_TYPE_LABEL = 0;
    public static final int    CELL_TYPE_DROPDOWN = 1;
    public static final int    CELL_TYPE_CHECKBOX = 2;

    private long matrixId;
    private int columnCount;
    private int rowCount;
    /**
     * The constructors set this to rowCount. insertRow and deleteRow shift it so that the same
     * rows stay visible, while setVisibleRowCount stores any value as given.
     */
    private int visibleRowCount;
    private String showHiddenRowsLabel;
    /**
     * Keys are Long group ids and values are QuestionMatrixGroup objects. Hashtable iteration
     * order is unspecified, so getGroups sorts before returning.
     */
    private Hashtable groups = new Hashtable();
    /**
     * The array is indexed column first, as cells[col][row]. A null entry is an empty position.
     */
    private QuestionMatrixCell[][] cells;

    /**
     *
     * Replicates this matrix.
     *
     * @return the cloned matrix
     *
     */
    @Override
    public Object clone() {

        // super.clone() gives a shallow copy. The matrix id is reset to 0 so the copy carries no
        // stored matrix id of its own.
        QuestionMatrix cloned = (QuestionMatrix) super.clone();
        cloned.matrixId = 0;

        // Groups and cells are replaced with copies so the clone shares no group or cell objects
        // with this matrix. The clone itself is passed in so validators on the clone can be
        // pointed at the cloned groups.
        cloned.groups = cloneGroups(cloned);

        cloned.cells = cloneCells();

        return cloned;

    }


    /**
     * Clones the groups and points the group validators of the given clone to
     * the cloned groups.
     *
     * @param cloned
     *            the cloned matrix
     * @return the cloned groups, or null if there are no groups
     */
    protected Hashtable cloneGroups(QuestionMatrix cloned) {
        if (groups != null) {

            Hashtable newObject = new Hashtable(groups.size());

            // Each group is cloned and stored under the clone's id. Validators on the clone that
            // target the original id are then retargeted to that id.
            for (Iterator keys = groups.values().iterator(); keys.hasNext();) {
                QuestionMatrixGroup group = (QuestionMatrixGroup) keys.next();

                QuestionMatrixGroup clonedGroup = (QuestionMatrixGroup) group.clone();
                newObject.put(new Long(clonedGroup.getGroupId()), clonedGroup);

                // The lookup uses the original group id on the clone's validator list. A null
                // result means the clone has no validators at all.
                ArrayList validatorsList = cloned.getValidatorsOfGroup(group.getGroupId());
                if (validatorsList != null) {
                    for (int vCnt = 0; vCnt < validatorsList.size(); vCnt++) {
                        Validator validator = (Validator) validatorsList.get(vCnt);
                        validator.setLongTargetIndex(clonedGroup.getGroupId());
                    }
                }

            }
            return newObject;
        }
        return null;
    }


    /**
     * Clones the cells, giving each cloned cell a new id.
     *
     * @return the cloned cells, or null if there are no cells
     */
    protected QuestionMatrixCell[][] cloneCells() {
        if (cells != null) {
            try {

                // The copy has the same columnCount x rowCount shape the counts describe.
                QuestionMatrixCell newCells[][] = new QuestionMatrixCell[columnCount][rowCount];

                for (int i = 0; i < newCells.length; i++) {
                    for (int j = 0; j < newCells[i].length; j++) {

                        QuestionMatrixCell currCell = cells[i][j];
                        QuestionMatrixCell newCell = null;

                        if (currCell != null) {
                            newCell = (QuestionMatrixCell) currCell.clone();
                            // Each cloned cell draws a fresh id, so cell ids in the copy do not
                            // repeat ids of the source.
                            newCell.setCellId(SequenceManager.nextId(11));
                        }

                        newCells[i][j] = newCell;
                    }

                }
                return newCells;
            } catch (Exception e) {
                // A failure to get an id is rethrown as an unchecked MissingResourceException. Any
                // other exception propagates unchanged.
                if (e instanceof PersistenceException) {
                    throw new MissingResourceException("QuestionMatrix.clone(): Unable to get matrix cell id\n" + Utilities.getStackTraceAsString(e), "QuestionMatrixCell",
                            "questionMatrixCellId");
                }
                throw e;
            }

        } else {
            return (QuestionMatrixCell[][]) null;
        }
    }

    /**
     * Creates new <code>QuestionMatrix</code> with QuestionId=0 and empty
     * values.
     *
     */
    public QuestionMatrix() {
        // The default matrix is 5 x 5 with every cell null.
        columnCount = QuestionMatrix.DEFAULT_COLUMN_COUNT;
        rowCount = QuestionMatrix.DEFAULT_ROW_COUNT;
        visibleRowCount = rowCount;

        cells = new QuestionMatrixCell[columnCount][rowCount];
    }

    /**
     * Creates new <code>QuestionMatrix</code> for question with given id.
     *
     * @param questionId
     *            the assigned question id
     *
     */
    public QuestionMatrix(long questionId) {
        super(questionId);
        columnCount = QuestionMatrix.DEFAULT_COLUMN_COUNT;
        rowCount = QuestionMatrix.DEFAULT_ROW_COUNT;
        visibleRowCount = rowCount;
        cells = new QuestionMatrixCell[columnCount][rowCount];

    }

    /**
     *
     * Creates new <code>QuestionMatrix</code> from the given question.
     *
     * @param q
     */
    public QuestionMatrix(Question q) {
        // Base question data comes from q, but the matrix part always starts as an empty
        // default-sized grid.
        super(q);
        columnCount = QuestionMatrix.DEFAULT_COLUMN_COUNT;
        rowCount = QuestionMatrix.DEFAULT_ROW_COUNT;
        visibleRowCount = rowCount;
        cells = new QuestionMatrixCell[columnCount][rowCount];

    }

    /**
     * Creates new <code>QuestionMatrix</code> for question with given id, with
     * specified number of rows and columns.
     *
     * @param questionId
     *            question id
     * @param cols
     *            columns
     * @param rows
     *            rows
     *
     */
    public QuestionMatrix(long questionId, int cols, int rows) {
        // cols and rows are used as given. A negative value makes the array allocation throw
        // NegativeArraySizeException.
        super(questionId);
        columnCount = cols;
        rowCount = rows;
        visibleRowCount = rowCount;
        cells = new QuestionMatrixCell[cols][rows];

    }

    /**
     * Creates new <code>QuestionMatrix</code> with number of rows and columns.
     *
     * @param cols
     *            columns
     * @param rows
     *            rows
     */
    public QuestionMatrix(int cols, int rows) {
        columnCount = cols;
        rowCount = rows;
        visibleRowCount = rowCount;
        cells = new QuestionMatrixCell[cols][rows];

    }

    /*
     * (non-Javadoc)
     *
     * @see com.bridalix.survey.business.Question#compareAndKeepText(com.bridalix.survey.business.Question)
     */
    @Override
    public void compareAndKeepText(Question qOld) {
        super.compareAndKeepText(qOld);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.bridalix.survey.business.Question#replaceAllLabels(com.bridalix
     * .survey.business.Question, java.lang.String)
     */
    @Override
    public void replaceAllLabels(Question currOld, String languageCode) {
        // Groups are paired by isEquivalent, not by position, so each new group takes texts from
        // every old group equivalent to it.
        super.replaceAllLabels(currOld, languageCode);

        // currOld must be a QuestionMatrix. Otherwise the cast throws ClassCastException.
        QuestionMatrix currOldMatrix = (QuestionMatrix) currOld;

        QuestionMatrixGroup[] currOldGroups = currOldMatrix.getGroups();
        QuestionMatrixGroup[] newGroups = getGroups();

        for (int c = 0; c < newGroups.length; c++) {

            QuestionMatrixGroup newGroup = newGroups[c];

            for (int m = 0; m < currOldGroups.length; m++) {

                QuestionMatrixGroup oldGroup = currOldGroups[m];

                if (oldGroup != null) {
                    if (newGroup.isEquivalent(oldGroup)) {
                        newGroup.setAllTexts(oldGroup, languageCode);
                    }
                }

            }
        }

        // Cells are paired by coordinates over this matrix's size. The old matrix must be at least
        // as large, and every position holding an old cell must also hold a current cell.
        QuestionMatrixCell[][] currOldCells = currOldMatrix.getCells();

        for (int i = 0; i < columnCount; i++) {
            for (int j = 0; j < rowCount; j++) {

                QuestionMatrixCell currOldCell = currOldCells[i][j];
                QuestionMatrixCell currCell = cells[i][j];

                if (currOldCell != null) {
                    currCell.setAllTexts(currOldCell, languageCode);
                }

            }
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.bridalix.survey.business.Question#updateTranslationStatus()
     */
    @Override
    public void updateTranslationStatus() {
        super.updateTranslationStatus();

        // The matrix texts are only examined when the base question is already up to date. The
        // first text containing the marker clears upToDate and returns.
        if (isUpToDate()) {

            // A text counts as untranslated if the marker appears anywhere in it, not only when it
            // is the whole text.
            final String emptyMarker = "<@empty@>";

            QuestionMatrixGroup groups[] = getGroups();

            for (int g = 0; g < groups.length; g++) {

                QuestionMatrixGroup group = groups[g];

                String groupHeading = group.getHeading();
                if (groupHeading != null) {
                    if (groupHeading.indexOf(emptyMarker) != -1) {
                        upToDate = false;
                        log.debug("QuestionMatrix.setTranslationStatus(): Group heading in matrix group '" + group.getGroupName() + "' is NOT up to date in question " + questionId);
                        return;
                    }

                }
            }

            for (int i = 0; i < columnCount; i++) {
                for (int j = 0; j < rowCount; j++) {

                    QuestionMatrixCell cell = cells[i][j];

                    if (cell != null) {
                        // Labels are checked for type 1 cells, and the dropdown label and items
                        // for type 2 cells. Cells of any other type are not examined.
                        if (cell.getType() == QuestionMatrixCell.LABEL) {

                            String cellLabel = cell.getLabel();
                            if (cellLabel != null) {
                                if (cellLabel.indexOf(emptyMarker) != -1) {
                                    upToDate = false;
                                    log.debug("QuestionMatrix.setTranslationStatus(): Label in matrix cell [" + i + "][" + j + "] is NOT up to date in question " + questionId);
                                    return;
                                }

                            }

                        } else if (cell.getType() == QuestionMatrixCell.DROPDOWN) {

                            // The dropdown and its item list are used without null checks, so a
                            // type 2 cell must carry both.
                            Dropdown dropdown = cell.getDropdown();

                            String dropdownLabel = dropdown.getDropdownLabel();
                            if (dropdownLabel != null) {

                                if (dropdownLabel.indexOf(emptyMarker) != -1) {
                                    upToDate = false;
                                    log.debug(
                                            "QuestionMatrix.setTranslationStatus(): Dropdown label is NOT up to date in matrix cell [" + i + "][" + j + "] " + " in question " + questionId);
                                    return;
                                }

                            }

                            ArrayList items = dropdown.getItems();
                            for (int d = 0; d < items.size(); d++) {
                                DropdownItem item = (DropdownItem) items.get(d);
                                String itemName = item.getItemName();
                                if (itemName != null) {
                                    if (itemName.indexOf(emptyMarker) != -1) {
                                        upToDate = false;
                                        log.debug("QuestionMatrix.setTranslationStatus(): Label in dropdown item " + (d + 1) + "in matrix cell [" + i + "][" + j
                                                + "] is NOT up to date in question " + questionId);
                                        return;
                                    }

                                }
                            }

                        }

                    }

                }
            }

            // getShowHiddenRowsLabel never returns null, so an unset label is checked as "".
            String hiddenRowsLabel = getShowHiddenRowsLabel();
            if (hiddenRowsLabel != null) {
                if (hiddenRowsLabel.indexOf(emptyMarker) != -1) {
                    upToDate = false;
                    log.debug("QuestionMatrix.setTranslationStatus(): Show hidden rows label label is NOT up to date in matrix question " + questionId);
                    return;
                }

            }

            // If we get this far, we're ok.
            upToDate = true;
        }

    }

    /**
     * Sets <code>QuestionMatrixCell</code> for specified column and row.
     *
     * @param cell
     *            <code>QuestionMatrixCell</code>
     * @param col
     *            column
     * @param row
     *            row
     */
    public void setCell(QuestionMatrixCell cell, int col, int row) {
        try {
            // The cell is stored first and then given a new id, replacing any id it already had.
            // An index out of range leaves nothing stored. A failed id fetch leaves the cell
            // stored. Both surface as IllegalArgumentException.
            cells[col][row] = cell;

            if (cell != null) {
                cell.setCellId(SequenceManager.nextId(11));
            }

            return;
        } catch (Exception e) {
            throw new IllegalArgumentException("QuestionMatrix.setCell(): illegal values: " + col + "." + row + e.toString());
        }

    }

    /**
     * Sets <code>QuestionMatrixCell</code> for specified column and row and
     * persists it.
     *
     *
     * @param cell
     *            <code>QuestionMatrixCell</code>
     * @param col
     *            column
     * @param row
     *            row
     * @param surveyId
     *
     */
    public void setCellPersistent(QuestionMatrixCell cell, int col, int row, long surveyId) {

        // The cell is stored and given its new id before the database write, so the write uses
        // that id. If the write fails, the in-memory cell stays set.
        setCell(cell, col, row);

        try {
            // persist cell
            QuestionMatrixDB dbObject = new QuestionMatrixDB();
            dbObject.setCell(getMatrixId(), getQuestionId(), cell, col, row);

            // The survey cache is refreshed only when enterprise features are on.
            if (SystemGlobals.hasEnterpriseFeatures()) {
                // Refresh cache
                CacheManager.refreshSurvey(surveyId);
            }
        } catch (Exception e) {
            if (e instanceof PersistenceException) {
                ((PersistenceException) e).addMethodCallTrace("QuestionMatrix.setCellPersistant()");
            }
            throw e;
        }

    }

    /**
     * Resizes the matrix, adjusting it's groups and cell content to fit into new
     * size.
     *
     * @param newCol
     *            new size for columns
     * @param newRow
     *            new size for rows
     */
    protected void setSize(int newCol, int newRow) {

        // An unchanged size returns without touching cells, validators or groups.
        if (newCol == columnCount && newRow == rowCount) {
            return;
        }

        QuestionMatrixCell[][] tmpCells = new QuestionMatrixCell[newCol][newRow];
        int minCol = 0;

        // The kept block is min(old, new) columns by min(old, new) rows. For example, going from 5
        // x 5 to 3 x 7 copies 3 columns of 5 rows each, and rows 5 and 6 stay null.
        if (columnCount > newCol) {
            minCol = newCol;
        } else {
            minCol = columnCount;
        }

        if (newRow < rowCount) {
            for (int i = 0; i < minCol; i++) {
                System.arraycopy(cells[i], 0, tmpCells[i], 0, newRow);
            }
        } else {
            for (int i = 0; i < minCol; i++) {
                System.arraycopy(cells[i], 0, tmpCells[i], 0, rowCount);
            }
        }

        // delete validators of the removed columns and rows
        if (newCol < columnCount) {
            // Validators of the dropped columns and rows are removed while columnCount and
            // rowCount still hold the old sizes. Both helpers loop over those counts, so this must
            // run before the counts are updated.
            for (int i = newCol; i < columnCount; i++) {
                removeColumnValidators(i);
            }
        }

        if (newRow < rowCount) {
            for (int i = newRow; i < rowCount; i++) {
                removeRowValidators(i);
            }
        }

        // The old sizes are kept to decide whether the matrix shrank in either direction.
        int oldCol = columnCount;
        int oldRow = rowCount;

        cells = tmpCells;
        columnCount = newCol;
        rowCount = newRow;

        if (oldCol > columnCount || oldRow > rowCount) { // delete groups
                                                         // affected by new
                                                         // size
            Vector keysToDelete = new Vector();

            for (Iterator keys = groups.values().iterator(); keys.hasNext();) {
                QuestionMatrixGroup gx = (QuestionMatrixGroup) keys.next();
                // A group whose start lies outside the new size is deleted. A group that only
                // overhangs the edge is clipped to the last column or row. For example, with 4
                // columns left, a group spanning x 2..5 becomes 2..3, and a group starting at x 4
                // is deleted.
                if (gx.getStartx() > columnCount - 1 || gx.getStarty() > rowCount - 1) { // group
                                                                                         // start
                                                                                         // is
                                                                                         // outside
                                                                                         // of
                                                                                         // new
                                                                                         // array
                                                                                         // dimensions
                                                                                         // -
                                                                                         // mark
                                                                                         // for
                                                                                         // deletion.
                    Long id = new Long(gx.getGroupId());
                    keysToDelete.add(id);
                } else if (gx.getEndx() >= columnCount || gx.getEndy() >= rowCount) {
                    if (gx.getEndx() >= columnCount) {
                        gx.setEndx(columnCount - 1);
                    }
                    if (gx.getEndy() >= rowCount) {
                        gx.setEndy(rowCount - 1);
                    }
                }

            }

            // Groups are deleted only after the loop, because removing entries from the Hashtable
            // during iteration over its values makes the iterator throw
            // ConcurrentModificationException.
            for (int i = 0; i < keysToDelete.size(); i++) {
                Long id = (Long) keysToDelete.get(i);
                deleteGroup(id.longValue());
            }

        }

    }

    /**
     * Sets matrixId.
     *
     * @param matrixId
     */
    public void setMatrixId(long matrixId) {
        this.matrixId = matrixId;
    }

    /**
     * Returns a QuestionMatrixCell on given column and row.
     *
     * @param col
     *            column
     * @param row
     *            row
     * @return <code>QuestionMatrixCell</code>
     */
    public QuestionMatrixCell getCell(int col, int row) {
        // A bad index becomes IllegalArgumentException. An empty position returns null.
        try {
            return cells[col][row];
        } catch (Exception e) {
            throw new IllegalArgumentException("QuestionMatrix.getCell()\n" + e.toString());
        }

    }

    /**
     * Returns QuestionMatrixGroup array of all groups.
     *
     * @return <code>QuestionMatrixGroup[]</code>
     */
    public QuestionMatrixGroup[] getGroups() {
        // Each call returns a new array sorted by QuestionMatrixGroupComparator. The array is
        // empty when there are no groups.
        QuestionMatrixGroup[] res = new QuestionMatrixGroup[groups.size()];
        res = (QuestionMatrixGroup[]) groups.values().toArray(res);

        sortGroups(res);

        return res;
    }


    /**
     * Returns QuestionMatrixGroup for specified <code>groupId</code>.
     *
     * @param groupId
     *            the specific group id
     *
     * @return <code>QuestionMatrixGroup</code>
     */
    public QuestionMatrixGroup getGroup(long groupId) {
        // An unknown id throws instead of returning null. Use hasGroup to test first.
        Long id = new Long(groupId);

        if (groups.containsKey(id)) {
            return (QuestionMatrixGroup) groups.get(id);
        } else {
            // not found
            throw new IllegalArgumentException("QuestionMatrix.getGroup(): Group with id " + groupId + " is not found");
        }

    }

    /**
     * Checks if group with specified <code> groupId</code> exists.
     *
     * @param groupId
     *            the id of the group
     *
     * @return <code>boolean</code>
     */
    public boolean hasGroup(long groupId) {
        Long id = new Long(groupId);

        if (groups.containsKey(id)) {
            return true;
        } else {
            // not found
            return false;
        }

    }

    /**
     *
     * Returns an enumeration of the group ids.
     *
     * @return <code>Enumeration</code>
     */
    public Enumeration getGroupIds() {

        // The elements are Long group ids, in no particular order.
        Enumeration res = groups.keys();

        return res;

    }

    /**
     * Returns the QuestionMatrixGroup on the specified coordinates, or null if
     * there is no such group.
     *
     * @param col
     *            the column in the matrix
     * @param row
     *            the row in the matrix
     * @return <code>QuestionMatrixGroup</code>
     */
    public QuestionMatrixGroup findGroup(int col, int row) {

        // This returns the first group in Hashtable order whose area contains the cell. Groups
        // added through setGroup, setGroups or createGroup are checked against overlap, so at most
        // one of those matches.
        QuestionMatrixGroup group = null;

        Collection collection = groups.values();

        for (Iterator elements = collection.iterator(); elements.hasNext();) {

            group = (QuestionMatrixGroup) elements.next();

            if (group.containsCell(col, row)) {
                return group;
            }

        }
        return null;

    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getVisibleRowCount() {
        return visibleRowCount;
    }

    public void setVisibleRowCount(int cnt) {
        visibleRowCount = cnt;
    }

    /**
     * @return the label for showing hidden rows, or an empty string if none is set
     */
    public String getShowHiddenRowsLabel() {
        // A null label is returned as "".
        return showHiddenRowsLabel == null ? "" : showHiddenRowsLabel;
    }

    /**
     * @param showHiddenRowsLabel
     */
    public void setShowHiddenRowsLabel(String showHiddenRowsLabel) {
        this.showHiddenRowsLabel = showHiddenRowsLabel;
    }

    public long getMatrixId() {
        return matrixId;
    }

    /**
     * Returns a two-dimensional array of cells for the question.
     *
     * @return <code>QuestionMatrixCell[][]</code>
     */
    public QuestionMatrixCell[][] getCells() {
        // This returns the internal array itself. Writing into it skips the id assignment done by
        // setCell.
        return cells;
    }

    /**
     * Returns type of the cell on specified column and row.
     *
     * @param col
     *            column
     * @param row
     *            row
     *
     * @return <code>int</code>
     *
     */
    public int getCellType(int col, int row) {
        // An empty position makes this throw NullPointerException, because getCell returns null
        // there.
        QuestionMatrixCell cell = getCell(col, row);
        return cell.getType();

    }


    /**
     * Returns true, if this matrix contains radio buttons or checkboxes.
     *
     * @return <code>true</code>
     *
     */
    public boolean hasChoiceCells() {
        int cellType;
        boolean retval = false;

        // The break leaves only the inner loop. Once retval is true it stays true.
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {

                QuestionMatrixCell cell = getCell(j, i);

                if (cell != null) {
                    cellType = cell.getType();

                    if (cellType == 4
                            || cellType == 3) {
                        retval = true;
                        break;
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Inserts new row to the matrix.
     *
     * @param row
     *            the row at which to insert the new blank row
     */
    protected void insertRow(int row) {

        // A row equal to rowCount is allowed and appends a row at the bottom.
        if (row < 0 || row > rowCount) {
            throw new IllegalArgumentException("QuestionMatrix.insertRow(): Invalid row: " + row + " Row count : " + rowCount);
        }

        QuestionMatrixCell cell = null;

        // If all rows were visible, the new row is visible too. An insert above the limit moves
        // the limit down by one, so the same rows stay visible. For example, with 10 rows and 6
        // visible, inserting at row 2 gives 7 visible, while inserting at row 8 leaves 6.
        if (visibleRowCount >= rowCount) {
            visibleRowCount = rowCount + 1;
        } else if (visibleRowCount > row) {
            visibleRowCount++;
        }

        // The count is raised before the copy, so the loops use the new size and j - 1 reads the
        // old row below the insert point.
        rowCount++;

        QuestionMatrixCell newArray[][] = new QuestionMatrixCell[columnCount][rowCount];

        for (int i = 0; i < columnCount; i++) {
            for (int j = 0; j < rowCount; j++) {
                if (j < row) {
                    newArray[i][j] = cells[i][j];
                } else if (j == row) {
                    newArray[i][j] = cell;
                } else
                    newArray[i][j] = cells[i][j - 1];
            }
        }

        // Validators are matched by indices alone, so this shifts those on the insert row and
        // below down by one before the new array is installed.
        shiftRowValidators(row, 1);

        cells = newArray;

        if (groups != null) {

            for (Iterator keys = groups.values().iterator(); keys.hasNext();) {
                QuestionMatrixGroup gx = (QuestionMatrixGroup) keys.next();

                // A group spanning the insert row grows by one row. A group starting at or below
                // that row moves down one. Groups wholly above are untouched. For example, a group
                // on rows 1..3 becomes 1..4 for an insert at row 2, and 2..4 for an insert at row
                // 1.
                if (gx.getStarty() < row && (gx.getEndy() >= row)) {
                    gx.setEndy(gx.getEndy() + 1);
                } else if (gx.getStarty() >= row && gx.getEndy() >= row) {
                    gx.setStarty(gx.getStarty() + 1);
                    gx.setEndy(gx.getEndy() + 1);

                }
            }

        }

    }

    /**
     * Inserts new column to matrix.
     *
     * @param col
     *            the column at which to insert a new blank column
     */
    protected void insertColumn(int col) {

        // A column equal to columnCount is allowed and appends a column at the right.
        if (col < 0 || col > columnCount) {
            throw new IllegalArgumentException("QuestionMatrix.insertColumn(): Invalid column: " + col + " Column count : " + rowCount);
        }

        // Each column is one row-length array, so existing columns are moved by reference and only
        // the inserted column is a fresh all-null array.
        QuestionMatrixCell newRow[] = new QuestionMatrixCell[rowCount];
        columnCount++;
        QuestionMatrixCell newArray[][] = new QuestionMatrixCell[columnCount][rowCount];

        for (int i = 0; i < columnCount; i++) {

            if (i < col) {
                newArray[i] = cells[i];
            } else if (i == col) {
                newArray[i] = newRow;
            } else {
                newArray[i] = cells[i - 1];
            }

        }

        // Validators in the insert column and to its right move one column right. Like rows, this
        // uses indices only.
        shiftColumnValidators(col, 1);

        cells = newArray;

        if (groups != null) {

            Collection collection = groups.values();
            for (Iterator keys = collection.iterator(); keys.hasNext();) {
                QuestionMatrixGroup gx = (QuestionMatrixGroup) keys.next();

                // This follows the same rule as insertRow: a spanning group widens, and a group at
                // or right of the insert point shifts right.
                if (gx.getStartx() < col && (gx.getEndx() >= col)) {
                    gx.setEndx(gx.getEndx() + 1);
                } else if (gx.getStartx() >= col && gx.getEndx() >= col) {
                    gx.setStartx(gx.getStartx() + 1);
                    gx.setEndx(gx.getEndx() + 1);

                }
            }

        }

    }

    /**
     * Compares two QuestionMatrix objects for equivalence.
     *
     * @param comparedObj
     *            the QuestionMatrix object to compare
     * @return <code>boolean</code>
     */
    public boolean isEquivalent4(QuestionMatrix comparedObj) {

        // The base comparison runs first, then dimensions, groups and cells. The first difference
        // logs at debug and returns false.
        if (!super.isEquivalent2(comparedObj)) {
            return false;
        }

        // comparing dimensions (mor efficient as deep comparison)
        if (columnCount != comparedObj.getColumnCount() || rowCount != comparedObj.getRowCount()) {
            log.debug("QuestionMatrix.isEquivalent(): false (columnCount || rowCount)");
            return false;
        }
        // Groups
        QuestionMatrixGroup affectedGroups[] = getGroups();
        QuestionMatrixGroup incomingGroups[] = comparedObj.getGroups();

        if (affectedGroups.length != incomingGroups.length) {
            log.debug("QuestionMatrix.isEquivalent(): false (groups[] length)");
            return false;
        }

        // Each group is compared once, at the first cell where it is found. The checked list
        // relies on contains, which uses equals.
        ArrayList affectedChecked = new ArrayList();

        // compare groups content
        for (int c = 0; c < columnCount; c++) {
            for (int r = 0; r < rowCount; r++) {

                QuestionMatrixGroup affectedGroup = findGroup(c, r);
                QuestionMatrixGroup incomingGroup = comparedObj.findGroup(c, r);

                if (affectedGroup != null) {

                    if (!affectedChecked.contains(affectedGroup)) {
                        if (incomingGroup != null) {
                            if (!affectedGroup.isEquivalent(incomingGroup)) {
                                log.debug("QuestionMatrix.isEquivalent(): not equivalent (groups equivalency)");
                                return false;
                            } else {// mark group as checked, so we don't
                                    // compare it again
                                affectedChecked.add(affectedGroup);
                            }
                        } else {
                            log.debug("QuestionMatrix.isEquivalent(): incoming group is null (groups equivalency)");
                            return false;
                        }

                    } // Already checked

                }
                // incoming group is not null (but affected is)
                else if (incomingGroup != null) {
                    // A position grouped only in comparedObj is logged and the comparison goes on.
                    // The group count check above must already have passed.
                    log.debug("QuestionMatrix.isEquivalent(): incoming group is NOT null (groups equivalency)");
                }

            }

        }

        // Cells
        QuestionMatrixCell affectedCells[][] = cells;
        QuestionMatrixCell incomingCells[][] = comparedObj.getCells();

        // These lengths are read from the arrays themselves, which can differ from the counts
        // after setCells installs an array of another shape.
        if (affectedCells.length != incomingCells.length) {
            log.debug("QuestionMatrix.isEquivalent(): false (cells[][] length)");
            return false;
        }

        for (int col = 0; col < affectedCells.length; col++) {

            QuestionMatrixCell affectedArray[] = affectedCells[col];
            QuestionMatrixCell incomingArray[] = incomingCells[col];

            if (affectedArray.length != incomingArray.length) {
                log.debug("QuestionMatrix.isEquivalent(): false (cells[] length)");
                return false;
            }

            // compare arrays' content
            for (int row = 0; row < affectedArray.length; row++) {

                QuestionMatrixCell affectedCell = affectedArray[row];
                QuestionMatrixCell incomingCell = incomingArray[row];

                // At each position both cells must be null or both must be equivalent. A null on
                // only one side returns false.
                if (affectedCell != null) {
                    if (incomingCell != null) {
                        if (!affectedCell.isEquivalent(incomingCell)) {
                            log.debug("QuestionMatrix.isEquivalent(): false (cells equivalency)");
                            return false;
                        }
                    } else {
                        log.debug("QuestionMatrix.isEquivalent(): false (cells equivalency)");
                        return false;
                    }

                } else {// affected cell null

                    if (incomingCell != null) {
                        log.debug("QuestionMatrix.isEquivalent(): false (cells equivalency)");
                        return false;
                    }

                }
            }

        }
        return true;

    }

    /**
     * Compare with other question for equaility on properties which will be
     * singly-persisted.
     *
     *
     * @param q
     *            the question to compare with
     *
     */
    @Override
    public boolean isEqual(Question q) {

        // Only texts are compared here: group headings, cell texts, then the base question. q must
        // be a QuestionMatrix.
        QuestionMatrix comparedObj = (QuestionMatrix) q;

        // comparing group labels
        QuestionMatrixGroup affectedGroups[] = getGroups();
        QuestionMatrixGroup incomingGroups[] = comparedObj.getGroups();

        // Groups are paired by sorted position, and the loop runs over q's group count, so this
        // matrix must have at least as many groups.
        for (int c = 0; c < incomingGroups.length; c++) {
            QuestionMatrixGroup affectedGroup = affectedGroups[c];
            QuestionMatrixGroup incomingGroup = incomingGroups[c];
            if (affectedGroup != null) {
                if (!affectedGroup.isHeadingEqual(incomingGroup)) {
                    return false;
                }
            }

        }

        // Cells
        QuestionMatrixCell affectedCells[][] = cells;

        for (int c = 0; c < affectedCells.length; c++) {

            for (int r = 0; r < affectedCells[c].length; r++) {

                // If comparedObj is smaller than this matrix, its getCell throws
                // IllegalArgumentException.
                QuestionMatrixCell affectedCell = getCell(c, r);
                QuestionMatrixCell incomingCell = comparedObj.getCell(c, r);

                if (affectedCell != null) {
                    if (!affectedCell.isTextEqual(incomingCell)) {
                        return false;
                    }

                }

            }

        }

        if (!super.isEqual(q)) {
            return false;
        }

        return true;

    }

    /**
     *
     * Deletes the specified column from the matrix.
     *
     * @param col
     *            index of the column to delete
     */
    protected void deleteColumn(int col) {

        if (col < 0 || col > columnCount) {
            throw new IllegalArgumentException("QuestionMatrix.deleteColumn(): Invalid column: " + col + " Column count : " + rowCount);
        }

        // The result is one column narrower. Columns right of col move left by reference.
        QuestionMatrixCell newArray[][] = new QuestionMatrixCell[columnCount - 1][rowCount];

        for (int i = 0; i < columnCount - 1; i++) {

            if (i < col) {
                newArray[i] = cells[i];
            } else if (i >= col) {
                newArray[i] = cells[i + 1];
            }

        }

        // The order here is important

        // 1. Delete validators !!!!! This should be only done if new column is
        // equal or lower than previous column count - this is not the case, it
        // is done regardless of column count.
        removeColumnValidators(col);

        // 2. Shift validators
        shiftColumnValidators(col, -1);

        // Now change the matrix - When validators are changed, they don't
        // interfer with the validator test
        cells = newArray;
        // The count is reduced only after validators are removed and shifted, because both helpers
        // loop over the old column count.
        columnCount--;

        // check the groups
        if (groups != null) {

            // Loop the groups
            Iterator keys = groups.values().iterator();
            Vector toDelete = new Vector();

            while (keys.hasNext()) {
                QuestionMatrixGroup gx = (QuestionMatrixGroup) keys.next();

                // A group containing col loses one column. A group that was one column wide ends
                // up with its end before its start and is deleted below. Groups to the right shift
                // left. For example, deleting column 3 turns 2..4 into 2..3, marks 3..3 for
                // deletion, and turns 4..5 into 3..4.
                if (gx.getStartx() <= col && (gx.getEndx() >= col)) {
                    gx.setEndx(gx.getEndx() - 1);
                    // Store for removal if it endx is less than startx (one
                    // column group!)
                    if (gx.getEndx() < gx.getStartx()) {
                        // Ids are collected and deleted after the loop so the Hashtable is not
                        // changed while it is being iterated.
                        toDelete.add(new Long(gx.getGroupId()));
                    }
                } else if (gx.getStartx() > col && gx.getEndx() > col) {
                    gx.setStartx(gx.getStartx() - 1);
                    gx.setEndx(gx.getEndx() - 1);

                }

            }

            // Delete one-column groups that were shrinked
            for (int x = 0; x < toDelete.size(); x++) {
                deleteGroup(((Long) toDelete.get(x)).longValue());
            }

        }
    }

    /**
     * Deletes the specified row from the matrix.
     *
     * @param row
     *            index of the row to delete
     */
    protected void deleteRow(int row) {

        if (row < 0 || row > rowCount) {
            throw new IllegalArgumentException("QuestionMatrix.deleteRow(): Invalid row: " + row + " Row count : " + rowCount);
        }

        QuestionMatrixCell newArray[][] = new QuestionMatrixCell[columnCount][rowCount - 1];

        for (int i = 0; i < columnCount; i++) {
            for (int j = 0; j < rowCount - 1; j++) {

                if (j < row) {
                    newArray[i][j] = cells[i][j];
                } else if (j >= row) {
                    newArray[i][j] = cells[i][j + 1];
                }

            }

        }

        //
        // The order here is important

        // 1. Delete validators !!!!! This should be only done if new column is
        // equal or lower than previous column count - this is not the case, it
        // is done regardless of column count.
        removeRowValidators(row);

        // 2. Shift validators
        shiftRowValidators(row, -1);

        // Now change the matrix - When validators are changed, they don't
        // interfer with the validator test
        cells = newArray;

        // This uses the old rowCount. If all rows were visible, the limit becomes the new count.
        // Deleting a row above the limit lowers it by one. For example, with 10 rows and 6
        // visible, deleting row 2 gives 5, while deleting row 8 leaves 6.
        if (visibleRowCount >= rowCount) {
            visibleRowCount = rowCount - 1;
        } else if (visibleRowCount > row) {
            visibleRowCount--;
        }

        // Reduced after the validator helpers, which loop over the old row count.
        rowCount--;

        // check the groups
        if (groups != null) {

            // Loop the groups
            Iterator keys = groups.values().iterator();
            Vector toDelete = new Vector();

            while (keys.hasNext()) {
                QuestionMatrixGroup gx = (QuestionMatrixGroup) keys.next();

                // This mirrors deleteColumn: a one-row group that loses its only row is marked for
                // deletion.
                if (gx.getStarty() <= row && (gx.getEndy() >= row)) {
                    gx.setEndy(gx.getEndy() - 1);
                    // Store for removal if it endy is less than starty (one
                    // row group!)
                    if (gx.getEndy() < gx.getStarty()) {
                        toDelete.add(new Long(gx.getGroupId()));
                    }
                } else if (gx.getStarty() > row && gx.getEndy() > row) {
                    gx.setStarty(gx.getStarty() - 1);
                    gx.setEndy(gx.getEndy() - 1);

                }

            }

            // Delete one-row groups that were shrinked
            for (int x = 0; x < toDelete.size(); x++) {
                deleteGroup(((Long) toDelete.get(x)).longValue());
            }

        }
    }

    /**
     * Sets all groups for matrix. If new group contains conflicting cells,
     * appropriate exceptions are thrown.
     *
     * @param groups
     *            the QuestionMatrixGroup array of matrix groups
     * @exception BusinessException2
     *                if group start and end colidate with existing group.
     *
     */
    protected void setGroups(QuestionMatrixGroup[] groups) throws BusinessException2 {

        // The existing groups are cleared first, so each incoming group is checked only against
        // those already added from the same array. On a conflict, the table keeps the groups added
        // up to that point.
        this.groups.clear();

        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                QuestionMatrixGroup currGroup = groups[i];
                try {
                    // intersectsGroup also throws IllegalArgumentException for coordinates outside
                    // the matrix or with the end before the start.
                    checkValidGroup(currGroup.getStartx(), currGroup.getStarty(), currGroup.getEndx(), currGroup.getEndy());
                } catch (BusinessException2 e) {
                    throw new BusinessException2("QuestionMatrix.setGroups():\n" + e.toString());
                }

                this.groups.put(new Long(currGroup.getGroupId()), currGroup);

            }

        }

    }

    /**
     * Adds a group to the matrix. If the group contains conflicting cells,
     * appropriate exceptions are thrown.
     *
     * @param group
     *            the matrix group
     * @exception BusinessException2
     *                if group start and end colidate with existing group.
     *
     */
    protected void setGroup(QuestionMatrixGroup group) {
        // BusinessException2 escapes through sneakyThrow without being declared, so callers can
        // receive it although the signature has no throws clause.
        try {

            if (group != null) {
                try {
                    checkValidGroup(group.getStartx(), group.getStarty(), group.getEndx(), group.getEndy());
                } catch (BusinessException2 e) {
                    throw new BusinessException2("QuestionMatrix.setGroup():\n" + e.toString());
                }

                // A group whose id is already present replaces the stored entry. The overlap check
                // runs against every stored group except those with id 0, including the entry
                // being replaced.
                groups.put(new Long(group.getGroupId()), group);

            }

        } catch (BusinessException2 e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * Sets all of matrix cells.
     *
     * @param c
     *            2D array of matrix cells
     */
    protected void setCells(QuestionMatrixCell[][] c) {

        // c must hold at least one column, since c[0] is read. columnCount and rowCount are not
        // changed, and the rest of the class indexes cells by them.
        int myColumnCount = columnCount;
        int myRowCount = rowCount;

        if (c.length < this.columnCount) {
            myColumnCount = c.length;
        }

        if (c[0].length < rowCount) {
            myRowCount = c[0].length;
        }

        for (int i = 0; i < myColumnCount; i++) {
            for (int j = 0; j < myRowCount; j++) {
                cells[i][j] = c[i][j];
            }

        }

        this.cells = c;

    }

    /**
     * Adds new group to the matrix. If new group contains conflicting cells,
     * appropriate exceptions are thrown.
     *
     * @param startx
     *            the starting x coordinate
     * @param starty
     *            the starting y coordinate
     * @param endx
     *            the ending x coordinate
     * @param endy
     *            the ending y coordinate
     * @return <code>QuestionMatrixGroup</code>
     * @exception BusinessException2
     *                if group start and end colidate with existing group.
     *
     */
    protected QuestionMatrixGroup createGroup(int startx, int starty, int endx, int endy) {
        // The overlap check comes first, then construction, then the duplicate-id check. The id
        // comes from the group's own constructor.
        try {

            checkValidGroup(startx, starty, endx, endy);

            QuestionMatrixGroup gx;

            try {
                gx = new QuestionMatrixGroup(startx, starty, endx, endy);
            } catch (BusinessException2 e) {
                throw new BusinessException2("QuestionMatrix.createGroup():\n" + e.toString());
            }

            Long id = new Long(gx.getGroupId());

            if (groups.containsKey(id)) { // throw exception - id exists!!!!
                throw new BusinessException2("QuestionMatrix.createGroup(): Group with id " + gx.getGroupId() + " already exists.");
            } else {
                groups.put(id, gx);
            }

            return gx;
        } catch (BusinessException2 e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Swaps two cells, moving their validators along, and persists the change.
     */
    protected void swapCell(int col1, int row1, int col2, int row2, long surveyId) {

        try {

            // Coordinates outside the array throw. Throwable is not wrapped here.
            QuestionMatrixCell cell1 = cells[col1][row1];
            QuestionMatrixCell cell2 = cells[col2][row2];

            if (cell1 == null && cell2 == null) {
                return;
            }

            // An empty position is passed to the database as id -1.
            long id1 = -1, id2 = -1;

            if (cell1 == null) {
                id1 = -1;
            } else {
                id1 = cell1.getCellId();
            }

            if (cell2 == null) {
                id2 = -1;
            } else {
                id2 = cell2.getCellId();
            }

            // Memory is swapped before the database call. If the call fails, the in-memory swap
            // remains.
            cells[col2][row2] = cell1;
            cells[col1][row1] = cell2;

            QuestionMatrixDB dbObject = new QuestionMatrixDB();

            dbObject.swapCell(col1, row1, col2, row2, id1, id2);

            // Both lists are collected before either is retargeted. Otherwise validators just
            // moved to the second position would be picked up again and sent back.
            ArrayList list1 = getValidators(col1, row1);
            ArrayList list2 = getValidators(col2, row2);

            // move validators - move list1 to loc2, list2 to loc1
            for (int i = 0; i < list1.size(); i++) {

                Validator currValidator = (Validator) list1.get(i);

                currValidator.setTargetIndex1(col2);
                currValidator.setTargetIndex2(row2);

                updateValidator(currValidator, surveyId);
            }

            for (int i = 0; i < list2.size(); i++) {

                Validator currValidator = (Validator) list2.get(i);

                currValidator.setTargetIndex1(col1);
                currValidator.setTargetIndex2(row1);

                updateValidator(currValidator, surveyId);
            }

            if (SystemGlobals.hasEnterpriseFeatures()) {
                // Refresh cache
                CacheManager.refreshSurvey(surveyId);
            }

        } catch (Exception e) {
            if (e instanceof PersistenceException) {
                ((PersistenceException) e).addMethodCallTrace("QuestionMatrix.swapCell()");
            }
            throw e;
        }

    }

    /**
     * Deletes a matrix group with specified id. Returns validators that were
     * detached from group.
     *
     * @param groupId
     *            id of the group to delete
     * @return ArrayList
     */
    protected ArrayList deleteGroup(long groupId) {

        // The group's validators are separated from the validator list and returned to the caller.
        // An unknown id throws IllegalArgumentException.
        Long id = new Long(groupId);

        if (groups.containsKey(id)) {

            // Detach validators, so they are not transfered to cells when group
            // is removed.
            ArrayList alteredValidators = detachGroupValidators(groupId);

            groups.remove(id);

            return alteredValidators;

        } else { // throw exception - id is not found!!!
            throw new IllegalArgumentException("QuestionMatrix.deleteGroup(): Group to delete is not found");
        }

    }

    /**
     * Finds group at the specified coordinates. If there is no group on that
     * location, null is returned;
     *
     * @param col
     *            the column in matrix
     * @param row
     *            the row in matrix
     * @return <code>QuestionMatrixGroup</code>
     */
    public QuestionMatrixGroup getGroupAt(int col, int row) {
        // This is like findGroup, but it walks groups in sorted order.
        QuestionMatrixGroup[] groups = getGroups();
        for (int i = 0; i < groups.length; i++) {
            if (groups[i].containsCell(col, row)) {
                return groups[i];
            }

        }
        return null;
    }

    /**
     * Searches validator list for the specified validator. Returns null if not
     * found.
     *
     * @param targetType
     *            target type (cell, splitter, group)
     * @param validatorType
     *            validator type
     * @param index1
     *            first index (column or group id)
     * @param index2
     *            second index (row in cell case)
     * @return <code>Validator</code>
     */
    public Validator findValidator(int targetType, int validatorType, int index1, int index2) {

        // Indices are compared as ints. Group targets are held as long ids, so use
        // findValidatorByTarget for them.
        for (int i = 0; i < validators.size(); i++) {
            Validator validator = (Validator) validators.get(i);
            if ((validatorType == validator.getValidatorType()) && (targetType == validator.getTargetType())) {
                if (validator.getTargetIndex1() == index1 && validator.getTargetIndex2() == index2) {
                    return validator;
                }
            }
        }

        return null;
    }

    /**
     * Finds a group validator with specified type.
     *
     * @param groupId
     *            id of the target group
     * @param validatorType
     *            validator type to look for
     * @return <code>Validator</code> if found, null if not
     */
    public Validator findValidatorByTarget(long groupId, int validatorType) {

        for (int i = 0; i < validators.size(); i++) {
            Validator validator = (Validator) validators.get(i);

            // Target type 5 is the same one getValidatorsOfGroup and detachGroupValidators pair
            // with a long group id.
            if (validatorType == validator.getValidatorType() && validator.getTargetType() == 5) {
                if (validator.getLongTargetIndex() == groupId) {
                    return validator;
                }
            }

        }

        return null;
    }

    public ArrayList getValidatorsOfGroup(long groupId) {

        // This returns null when the matrix has no validators at all, and an empty list when none
        // target this group. Callers such as cloneGroups check for null.
        if (validators == null || validators.size() == 0) {
            return null;
        }

        ArrayList list = new ArrayList();
        for (int i = 0; i < validators.size(); i++) {
            Validator v = (Validator) validators.get(i);
            if (v.getTargetType() == 5 && v.getLongTargetIndex() == groupId) {
                list.add(v);
            }

        }

        return list;
    }

    /**
     * Loads validators and groups for the survey
     *
     * @param s
     *            the survey
     * @param conn
     *            the database connection
     * @throws PersistenceException
     */
    @Override
    public void load(Survey2 s, Connection conn) throws PersistenceException {
        try {

            // matrix-questions
            QuestionMatrixDB dbObject = new QuestionMatrixDB();
            // Matrix cells, groups and validators are loaded into this object through conn.
            dbObject.load(s, this, conn);

        } catch (PersistenceException e) {
            e.addMethodCallTrace("QuestionMatrix.loadQuestionType()");
            throw e;
        }

    }

    @Override
    public void store(Connection conn) throws PersistenceException {

        try {

            QuestionMatrixDB dbObject = new QuestionMatrixDB();

            dbObject.store(this, conn);

        } catch (PersistenceException e) {
            e.addMethodCallTrace("QuestionMatrix.loadQuestionType()");
            throw e;
        }

    }

    @Override
    public void delete(Connection conn) throws PersistenceException {

        try {

            QuestionMatrixDB dbObject = new QuestionMatrixDB();

            dbObject.delete(getMatrixId(), getQuestionId(), conn);

        } catch (PersistenceException e) {
            e.addMethodCallTrace("QuestionMatrix.deleteQuestionType()");
            throw e;
        }

    }

    /**
     * Deletes all validators connected to the specified cell.
     *
     * @param col
     *            cell's column
     * @param row
     *            cell's row
     */
    public void deleteValidators(int col, int row) {

        // Only cell-level validators at (col, row), as chosen by getValidators, are removed. The
        // cache is not refreshed.
        ArrayList validators = getValidators(col, row);
        // delete validators (no REfresh cache here)
        for (int i = 0; i < validators.size(); i++) {
            removeValidator((Validator) validators.get(i));
        }

    }

    /**
     * Checks if this matrix has multiple cells with same ids.
     *
     * Only checks ids of matrix cells. Validator table is not checked
     *
     * @return <code>boolean</code>
     */
    public boolean hasDuplicateCellIds() {

        // One slot per position. Empty positions leave 0, which sorts ahead of positive ids and is
        // ignored below. For example, {0, 0, 7, 7, 9} reports 7.
        long ids[] = new long[rowCount * columnCount];
        long key = 0;

        boolean retval = false;

        int arrayCount = 0;

        // Get all cell ids
        for (int row = 0; row < rowCount; ++row) {
            for (int col = 0; col < columnCount; ++col) {
                QuestionMatrixCell cell = cells[col][row];

                if (cell != null) {
                    ids[arrayCount++] = cell.getCellId();
                }
            }
        }

        // After sorting, equal ids are adjacent, so comparing neighbours finds any repeat.
        Arrays.sort(ids);

        for (int i = 0; i < ids.length - 1; i++) {
            key = ids[i];

            // zeros are irrelevant - ignore them
            if (key != 0 && key == ids[i + 1]) {
                retval = true;
                break;

            }
        }

        // Format the log message
        if (retval) {
            String lineSeparator = System.getProperty("line.separator");
            StringBuffer sb = new StringBuffer("Error occurred in matrix question, id ");
            sb.append(this.questionId);
            sb.append(". Some matrix cells have the same id ").append(key).append(":");

            for (int row = 0; row < rowCount; ++row) {
                for (int col = 0; col < columnCount; ++col) {
                    QuestionMatrixCell cell = cells[col][row];

                    if (cell != null) {
                        long cellId = cell.getCellId();

                        // Only cells carrying the duplicate id found above are listed.
                        if (key > 0 && cellId == key) {
                            sb.append(lineSeparator);
                            sb.append("\t\t- cell ").append(col).append("x").append(row).append(", type ").append(cell.getType());
                            sb.append(", ( object ").append(cell.toString()).append(")");
                        }

                    }
                }
            }
            log.warn(sb.toString());

        }
        return retval;

    }

    /**
     * Returns the list of validators that are attached to specified cell.
     * Validator's 1st and 2nd indices must match specified coordinates.
     *
     * @param col
     *            column
     * @param row
     *            row
     * @return list
     */
    public ArrayList getValidators(int col, int row) {

        // A validator counts as cell-level only for the listed validator type numbers under target
        // types 1, 2 and 7. Others at the same indices are ignored.
        ArrayList list = new ArrayList();
        Validator validator;
        int validatorType, targetType;

        for (int i = 0; i < validators.size(); i++) {

            validator = (Validator) validators.get(i);

            validatorType = validator.getValidatorType();
            targetType = validator.getTargetType();

            if (validator.getTargetIndex1() == col && validator.getTargetIndex2() == row) {

                switch (targetType) {
                    case 1: {
                        switch (validatorType) {
                            case 3:
                            case 7:
                            case 11:
                            case 15: {
                                list.add(validator);
                            }
                                break;
                        }

                    }
                        break;

                    case 2: {
                        switch (validatorType) {

                            case 4:
                            case 8:
                            case 13:
                            case 17:
                            case 21:
                            case 25:
                            case 29: {
                                list.add(validator);
                            }
                                break;

                        }
                    }
                        break;

                    case 7:
                        if (validatorType == 6) {
                            list.add(validator);
                        }
                        break;

                    default:

                }

            }

        }

        return list;

    }

    /**
     * Returns debug string of this matrix.
     *
     * @return <code>String</code> text
     */
    public String toDebugString() {

        String x = "";
        String res = "";
        QuestionMatrixCell cell = null;

        // Rows are the outer loop and columns the inner loop, giving one tab-separated line per
        // row.
        for (int rowCnt = 0; rowCnt < rowCount; rowCnt++) {
            for (int colCnt = 0; colCnt < columnCount; colCnt++) {
                cell = cells[colCnt][rowCnt];

                if (cell == null) {
                    x = colCnt + "." + rowCnt + " null";
                } else {
                    switch (cell.getType()) {
                        case 3: {
                            x = colCnt + "." + rowCnt + "<ChBox>";
                        }
                            break;

                        case 7: {
                            x = colCnt + "." + rowCnt + " <Dec> ";
                        }
                            break;

                        case 2: {
                            x = colCnt + "." + rowCnt + " <DD> " + cell.getDropdown().getDropdownId();
                        }
                            break;

                        case 6: {
                            x = colCnt + "." + rowCnt + " <Int> ";
                        }
                            break;

                        case 1: {
                            x = colCnt + "." + rowCnt + " " + cell.getLabel();
                        }
                            break;
                        case 4: {
                            x = colCnt + "." + rowCnt + "<Radio>";
                        }
                            break;
                        case 5: {
                            x = colCnt + "." + rowCnt + "<Txt" + cell.getFieldSize() + ">";
                        }
                            break;

                        default: {
                            x = colCnt + "." + rowCnt + " FEIL!!!";
                        }

                    }

                }

                res += x + "\t";

            }
            res += "\n";
        }

        res += "\n---------------------------------\n";
        res += "Number of groups: " + groups.size();

        QuestionMatrixGroup[] sortedgroups = getGroups();

        for (int gr = 0; gr < groups.size(); gr++) {
            res += "\n\t- " + gr + ")";
            res += sortedgroups[gr].toString();
        }

        return res;

    }

    /**
     * Checks if group on specified coordinates could be made, or does it
     * intersect with another group.
     *
     * @param startx
     *            start x coordinate
     * @param starty
     *            start y coordinate
     * @param endx
     *            end x coordinate
     * @param endy
     *            end y coordinate
     * @param excludeGroupId
     *            id of a group that is not checked
     * @return <code>boolean</code>
     *
     */
    public boolean intersectsGroup(int startx, int starty, int endx, int endy, long excludeGroupId) {

        // The area must be a non-empty rectangle inside the matrix, otherwise
        // IllegalArgumentException is thrown.
        if (endx < startx || endy < starty || startx < 0 || starty < 0 || endx >= columnCount || endy >= rowCount) {
            throw new IllegalArgumentException(
                    "QuestionMatrix.groupIntersect(): " + "Group can not be created, illegal " + "arguments: " + "start : " + startx + "x" + starty + ", end: " + endx + "x" + endy);
        }

        QuestionMatrixGroup[] groups = getGroups();
        QuestionMatrixGroup currGroup;

        // End coordinates are inclusive, so width and height add 1. For example, start 1,2 and end
        // 3,2 give Rectangle(1, 2, 3, 1). Rectangle.intersects is false for rectangles that only
        // touch, so adjacent groups are allowed.
        Rectangle x = new Rectangle(startx, starty, endx - startx + 1, endy - starty + 1);

        for (int i = 0; i < groups.length; i++) {
            currGroup = groups[i];

            if (currGroup.getGroupId() != excludeGroupId) {
                Rectangle gx = new Rectangle(currGroup.getStartx(), currGroup.getStarty(), currGroup.getEndx() - currGroup.getStartx() + 1, currGroup.getEndy() - currGroup.getStarty() + 1);

                if (gx.intersects(x)) {
                    return true;
                }

            }

        }
        return false;

    }

    /**
     * Checks if the column to the left of the group can be included in the group.
     *
     * @param group
     *            the group to extend
     * @return <code>boolean</code>
     */
    public boolean canExtendGroupLeft(QuestionMatrixGroup group) {

        /*
         * Rule: Column to the left of group can be included in group, if there is no
         * other group adjacent to group.
         */

        // Check cell "to the left" of this group
        int x = group.getStartx() - 1;
        // A group already at column 0 cannot extend left.
        if (x < 0) {
            return false;
        }

        // Check if there is other group adjacent to this one
        for (int y = group.getStarty(); y <= group.getEndy(); y++) {

            // There is adjacent group
            if (getGroupAt(x, y) != null) {
                return false;
            }

            // There is cell in column to be included
            QuestionMatrixCell cell = getCell(x, y);
            if (cell != null) {
                int cellType = getCellType(x, y);

                // A cell of any listed type blocks the extension. Empty cells and other types
                // allow it.
                if (cellType == 3 || cellType == 2 || cellType == 7
                        || cellType == 6 || cellType == 4 || cellType == 4) {
                    return false;
                }

            }

        }

        return true;
    }

    /**
     * Checks whether input formula will produce circular reference issue in Matrix question.
     * If formula is invalid, will return invalid status.
     *
     * @param proxy SurveyProxy for the formula.
     * @param matrixQuestion Matrix question.
     * @param questionNumber Question number.
     * @param formula Formula to be checked.
     * @param col matrix col number of cell
     * @param row matrix row number of cell
     *
     * @return<code>int</code> 1 if the formula makes a circular reference,
     * 0 if it is valid, 2 if it is invalid
     */
    public static int setCellFormula(SurveyProxy proxy,
            QuestionMatrix matrixQuestion, int questionNumber, String formula, int col, int row) {

        // The owner name is "Q", the question number, "!", the column name, then the 1-based row.
        // For question 3, column 0 and row 4 it ends in "5".
        String ownerQuestionId = "Q" + questionNumber + "!" + Utilities.toColumnName(col, true) + (row+1);

        try {
            // The check runs on a clone, so matrixQuestion is never changed. Cloning and setCell
            // both draw new cell ids from the sequence.
            QuestionMatrix tmpMatrix = (QuestionMatrix) matrixQuestion.clone();

            QuestionMatrixCell cell = null;

            // A position outside the matrix gets a new cell, and setCell then throws
            // IllegalArgumentException, which is rethrown below.
            if (col < tmpMatrix.getColumnCount() && row < tmpMatrix.getRowCount()) {
                cell = tmpMatrix.getCell(col, row);
            }

            if (cell == null) {
                cell = new QuestionMatrixCell();
            }

            cell.setType(6);
            cell.setFormula(formula);

            tmpMatrix.setCell(cell, col, row);

            // Circularity is tested before syntax, so a formula that is both circular and invalid
            // returns 1.
            if (MatrixCircularFormulaChecker.isCircularReference(proxy,
                    tmpMatrix, ownerQuestionId, "")) {
                return 1;
            } else if (tmpMatrix.isValidFormula(formula)) {
                return 0;
            } else {
                return 2;
            }

        } catch (Exception e) {
            if (e instanceof CloneNotSupportedException) {
                return 0;
            }
            throw e;
        }

    }

    /**
     * Verifies whether input formula is valid. Supported characters are:
     * 0-9 / * + - \t ( ) . : a-z A-Z
     *
     * @param formula the Input formula.
     *
     * @return<code>boolean</code>
     */
    private boolean isValidFormula(String formula) {

        //remove whitespaces
        String formulaNoWhitespace = formula.replaceAll("\\s", "");

        //remove cell names
        String formulaNoCellNameNoSpecial = formulaNoWhitespace.replaceAll("((q|Q)[0-9]+!)?[a-zA-Z]+[0-9]+", "");

        // remove SUM function
        formulaNoCellNameNoSpecial = formulaNoCellNameNoSpecial.replaceAll("[sS][uU][mM]", "");

        // remove AVG function
        formulaNoCellNameNoSpecial = formulaNoCellNameNoSpecial.replaceAll("[aA][vV][gG]", "");

        // remove whole column
        formulaNoCellNameNoSpecial = formulaNoCellNameNoSpecial.replaceAll("\\(\\:\\)", "");

        //remove numbers and + - * / ( ) \t \s
        formulaNoCellNameNoSpecial = formulaNoCellNameNoSpecial.replaceAll("[0-9,\\.\\(\\)\\+\\-\\*/\\s]", "");

        // If there are remaining characters, the formula is invalid as all
        // valid symbols and characters were removed.
        if (!Utilities.isNullOrEmpty(formulaNoCellNameNoSpecial)) {
            // Everything allowed has been stripped above. Any character left, such as a stray
            // letter or a colon outside "(:)", makes the formula invalid. For example,
            // "SUM(A1:B3)+2" becomes "SUM(:)+2", then "(:)+2", then "+2", and finally "", so it
            // passes. "A1:B3+1" leaves ":" and fails.
            return false;
        }

        //check wrong open close parenthasis
        int closeFillterCnt = 0;
        // The running count must never go below zero and must end at zero. "(A1))" reaches -1 at
        // the last character.
        for (int pos = 0; pos < formulaNoWhitespace.length(); pos++) {
            if ("(".charAt(0) == formulaNoWhitespace.charAt(pos)) {
                ++closeFillterCnt;
            }

            if (")".charAt(0) == formulaNoWhitespace.charAt(pos)) {
                --closeFillterCnt;
            }

            if (closeFillterCnt < 0) {
                return false;
            }

        }

        if (closeFillterCnt > 0) {
            return false;
        }

        //check range have question cell names
        String regex = "((q|Q)[0-9]+!)?[a-zA-Z]+[0-9]+:((q|Q)[0-9]+!)?[a-zA-Z]+[0-9]+";
        Pattern pat = Pattern.compile(regex);
        Matcher mat = pat.matcher(formulaNoWhitespace);
        // Both ends of a range are either unqualified or qualified with the same question number.
        // "Q2!A1:Q2!B3" passes, while "Q2!A1:B3" and "Q2!A1:Q3!B3" fail. substring(1, ...) drops
        // the leading q or Q.
        while (mat.find()) {
            String s = mat.group();
            String[] temp = s.split(":");
            int posFirst = temp[0].indexOf("!");
            int posSecond = temp[1].indexOf("!");

            if (posFirst > 0 && posSecond > 0) {
                String first = temp[0].substring(1, posFirst);
                String second = temp[1].substring(1, posSecond);
                if (Utilities.isNullOrEmpty(first) || Utilities.isNullOrEmpty(second)
                        || !first.equals(second)) {
                    return false;
                }

            } else if ((posFirst > 0 && posSecond == -1) ||
                    (posFirst == -1 && posSecond > 0)) {
                return false;
            }

        }

        return true;
    }

    /**
     * Detaches group validators and returns them as array list.
     *
     * @param groupId
     *            target group id
     * @return list of detached validators
     */
    private ArrayList detachGroupValidators(long groupId) {
        // Matches are gathered first and removed in one call, so the list is not changed while it
        // is being indexed.
        ArrayList list = getValidators();
        ArrayList dList = new ArrayList();

        for (int i = 0; i < list.size(); i++) {
            Validator v = (Validator) list.get(i);
            if (v.getTargetType() == 5 && v.getLongTargetIndex() == groupId) {
                dList.add(v);
            }

        }

        list.removeAll(dList); // take off dList from list

        return dList;

    }

    private void removeColumnValidators(int col) {
        /*
         * Collect all validators in the column and delete them. This includes only
         * those defined on cell level.
         */
        ArrayList list = new ArrayList();
        // This loops over the current rowCount, so it must run before the row count changes.
        for (int i = 0; i < rowCount; i++) {
            list.addAll(getValidators(col, i));
        }

        validators.removeAll(list);
    }

    private void removeRowValidators(int row) {
        /*
         * Collect all validators in the row and delete them. This includes only those
         * defined on cell level.
         */

        ArrayList list = new ArrayList();

        for (int i = 0; i < columnCount; i++) {
            list.addAll(getValidators(i, row));
        }

        validators.removeAll(list);
    }

    private void shiftRowValidators(int row, int shift) {

        ArrayList list = new ArrayList();
        /*
         * First collect all validators which need to be moved.
         */
        for (int i = row; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                list.addAll(getValidators(j, i));
            }

        }

        for (int i = 0; i < list.size(); i++) {
            Validator v = (Validator) list.get(i);
            v.setTargetIndex2(v.getTargetIndex2() + shift);
        }
    }

    private void shiftColumnValidators(int col, int shift) {

        ArrayList list = new ArrayList();
        /*
         * First collect all validators which need to be moved.
         */
        for (int i = col; i < columnCount; i++) {
            for (int j = 0; j < rowCount; j++) {
                list.addAll(getValidators(i, j));
            }

        }

        for (int i = 0; i < list.size(); i++) {
            Validator v = (Validator) list.get(i);
            v.setTargetIndex1(v.getTargetIndex1() + shift);
        }

    }

    /**
     *
     * Checks if specified boundaries correspond with groups on this matrix.
     *
     * @param startx
     * @param starty
     * @param endx
     * @param endy
     * @throws BusinessException2
     */
    private void checkValidGroup(int startx, int starty, int endx, int endy) throws BusinessException2 {

        // Passing 0 excludes no group unless a group has id 0.
        if (intersectsGroup(startx, starty, endx, endy, 0)) {
            throw new BusinessException2("QuestionMatrix.checkValidGroup(): Group can not be created because of intersection with another group.");
        }

    }

    private static void sortGroups(QuestionMatrixGroup[] groups) {
        // Arrays.asList is a view over the array, so the sort reorders groups in place.
        Collections.sort(Arrays.asList(groups), new QuestionMatrixGroupComparator());
    }

    /**
     * Returns the cell types of this matrix, serialized to a string.
     *
     */
    public String getCellTypesString() {
        // cells[0] is read before getCellTypes checks for an empty array, so cells must hold at
        // least one column here.
        return getCellTypes(0, 0, cells.length - 1, cells[0].length - 1);
    }

    /**
     * Returns the cell types of this matrix, serialized to a string, for the specified
     * rectangle from start... to end...
     *
     */
    public String getCellTypes(int startx, int starty, int endx, int endy) {

        String result = "";

        if (cells == null || cells.length == 0) { // no cells yet
            return result;
        }

        // Output is row by row with inclusive bounds. Each entry is the cell type, or 0 when
        // empty, followed by "#@". For example, an empty cell then a type 1 cell gives "0#@1#@".
        for (int y = starty; y <= endy; y++) {
            for (int x = startx; x <= endx; x++) {
                if (cells[x][y] == null) {
                    result += "0";
                } else {
                    result += cells[x][y].getType();
                }

                result += "#@"; // separator
            }

        }

        return result;

    }

    /**
     * Returns the type of the group containing the specified cell.
     *
     * @param x
     *            column
     * @param y
     *            row
     * @return type of the group, or 0 if no group contains the cell
     */
    public int getGroupType(int x, int y) {

        QuestionMatrixGroup[] groups = getGroups();

        // getGroups always returns an array, so only an empty one leads to 0.
        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                QuestionMatrixGroup group = groups[i];
                if (group.containsCell(x,y)) {
                    return group.getGroupType();
                }
            }
        }
        return 0;// If it's 0, the cell isn't in a group
    }

    /**
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original exception, checked or not, is thrown
        // unwrapped. The return type only lets callers write "throw sneakyThrow(e)", and the
        // method never returns.
        throw (T) thrown;
    }

}
