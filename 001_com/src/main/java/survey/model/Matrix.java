package survey.model;

import app.strings.StringTable;
import com.bridalix.survey.business.ListItem;

/**
 * Matrix is a matrix-like element within a survey. The matrix-like element contains items, which are used to collect data.
 */

public class Matrix extends Element2 implements Cloneable {
    private ListItem[] rows;
    private ListItem[] columns;
    private ScaleQuestion[][] cells;
    private boolean visible;
    private long width;
    private long height;
    private boolean shuffled;
    private boolean required;

    /**
     * Constructs a new Matrix
     */

    public Matrix() {
        // A new matrix is visible and not shuffled. required stays false, and width and height
        // stay 0, until they are set.
        this.visible = true;
        this.shuffled = false;
    }

    /**
     * Clones the current object.
     *
     * @return
     * @throws CloneNotSupportedException
     */

    public Object clone() throws CloneNotSupportedException {
        Matrix copy = (Matrix) super.clone();
        if (rows != null) {
            copy.rows = new ListItem[rows.length];
            for (int i = 0; i < rows.length; i++) {
                // Every row item and column item must be non-null, because clone is called on each
                // one without a check.
                copy.rows[i] = (ListItem) rows[i].clone();
            }
        }
        if (columns != null) {
            copy.columns = new ListItem[columns.length];
            for (int i = 0; i < columns.length; i++) {
                copy.columns[i] = (ListItem) columns[i].clone();
            }
        }
        if (cells != null) {
            // cells must be rectangular, with at least one row. The width comes from cells[0],
            // and a null cell stays null in the copy.
            copy.cells = new ScaleQuestion[cells.length][cells[0].length];
            for (int i = 0; i < cells.length; i++) {
                for (int j = 0; j < cells[0].length; j++) {
                    if (cells[i][j] != null) {
                        copy.cells[i][j] = (ScaleQuestion) cells[i][j].clone();
                    }
                }
            }
        }
        return copy;
    }

    /**
     * Sets the rows for the matrix.
     *
     * @param rows
     */

    public void setRows(ListItem[] rows) {
        this.rows = rows;
    }

    /**
     * Sets the collection of column items.
     *
     * @param columns
     */
    public void setColumns(ListItem[] columns) {
        this.columns = columns;
    }

    /**
     * Returns true if the matrix is required to be filled.
     *
     * @return
     */

    public boolean isRequired() {
        return required;
    }

    /**
     * Sets whether the matrix is required to be filled.
     *
     * @param required
     */

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Sets the collection of cells.
     *
     * @param cells
     */
    public void setCells(ScaleQuestion[][] cells) {
        // setCell and getCell need this array set first. While cells is null they throw
        // IllegalArgumentException.
        this.cells = cells;
    }

    /**
     * Sets an individual cell at position row, col to the collection.
     *
     * @param row
     * @param col
     * @param cell
     * @throws IllegalArgumentException
     */

    public void setCell(int row, int col, ScaleQuestion cell) throws IllegalArgumentException {
        // This checks each row's own length, so jagged arrays work. Only the upper bounds are
        // tested: a negative row or col ends in ArrayIndexOutOfBoundsException, not
        // IllegalArgumentException.
        if (cells == null || cells.length <= row || cells[row].length <= col) {
            throw new IllegalArgumentException(StringTable.getString(316362));
        }
        cells[row][col] = cell;
    }

    /**
     * Gets the rows of the matrix.
     *
     * @return
     */

    public ListItem[] getRows() {
        return rows;
    }

    /**
     * Gets the columns of the matrix.
     *
     * @return
     */
    public ListItem[] getColumns() {
        return columns;
    }

    /**
     * Returns true if the matrix is visible.
     *
     * @return
     */

    public boolean isVisible() {
        return visible;
    }

    /**
     * Gets all cells of the matrix, all rows, columns included.
     *
     * @return
     */
    public ScaleQuestion[][] getCells() {
        return cells;
    }

    /**
     * Gets a specific cell at position row,col.
     *
     * @param row
     * @param col
     * @return
     * @throws IllegalArgumentException
     */

    public ScaleQuestion getCell(int row, int col) throws IllegalArgumentException {
        if (cells == null || cells.length <= row || cells[row].length <= col) {
            // Same check and same message as setCell.
            throw new IllegalArgumentException(StringTable.getString(316362));
        }
        return cells[row][col];
    }

    /**
     * Gets the width of the matrix.
     *
     * @return
     */

    public long getWidth() {
        return width;
    }

    /**
     * Gets the height of the matrix.
     *
     * @return
     */

    public long getHeight() {
        return height;
    }

    /**
     * Returns true if the matrix is shuffled.
     *
     * @return
     */

    public boolean isShuffled() {
        return shuffled;
    }

    /**
     * Sets the matrix as shuffled.
     *
     * @param shuffled
     */

    public void setShuffled(boolean shuffled) {
        this.shuffled = shuffled;
    }

    /**
     * Sets the width of the matrix.
     *
     * @param width
     */

    public void setWidth(long width) {
        this.width = width;
    }

    /**
     * Sets the height of the matrix.
     *
     * @param height
     */

    public void setHeight(long height) {
        this.height = height;
    }

    /**
     * Sets whether the matrix is visible.
     *
     * @param visible
     */

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

}
