package survey.model;

import java.util.ArrayList;

/**
 * Grid is a two-dimensional rectangle of Element2 instances
 *
 */

public class Grid extends Element2 implements Cloneable {
    private Element2[][] cells;
    private ArrayList rows;
    private long capacity;
    private long total;

    /**
     * Clones the class.
     *
     * @return
     * @throws CloneNotSupportedException
     */

    public Object clone() throws CloneNotSupportedException {
        Grid copy = (Grid) super.clone();
        if (cells != null) {
            // The array must be rectangular with at least one row, because the column count comes
            // from cells[0]. An empty outer array throws ArrayIndexOutOfBoundsException, and so
            // does any later row shorter than the first.
            copy.cells = new Element2[cells.length][cells[0].length];
            for (int i = 0; i < cells.length; i++) {
                for (int j = 0; j < cells[0].length; j++) {
                    Element2 element = cells[i][j];
                    // Empty cells stay null in the copy.
                    if (element != null) {
                        copy.cells[i][j] = (Element2) element.clone();
                    }
                }
            }
        }
        if (rows != null) {
            copy.rows = new ArrayList(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                // rows must hold only Form instances; each one is cloned with its own text
                // questions and matrix.
                copy.rows.add(((Form) rows.get(i)).clone());
            }
        }
        return copy;
    }

    /**
     * Sets the capacity of the grid.
     *
     * @param capacity
     */

    public void setCapacity(int capacity) {
        // The int argument widens into the long field.
        this.capacity = capacity;
    }

    /**
     * Gets the capacity of the grid.
     *
     * @return
     */

    public long getCapacity() {
        return capacity;
    }

    /**
     * Sets the cells of the grid. The cells are two-dimensional.
     *
     * @param cells
     */

    public void setCells(Element2[][] cells) {
        this.cells = cells;
    }

    /**
     * Sets a new cell in the rectangle
     *
     * @param row
     * @param column
     * @param cell
     */
    public void setCell(int row, int column, Element2 cell) {
        // Indexes outside the array throw ArrayIndexOutOfBoundsException. If cells was never set,
        // this throws NullPointerException.
        cells[row][column] = cell;
    }


    /**
     * Gets a single cell at position <em>row, column</em>
     *
     * @param row
     * @param column
     * @return
     */

    public Element2 getCell(int row, int column) {
        return cells[row][column];
    }

    /**
     * Gets the collection of row forms
     *
     * @return
     */

    public ArrayList getRows() {
        return rows;
    }

    /**
     * Sets the forms of the grid.
     *
     * @param rows
     */

    public void setRows(ArrayList rows) {
        this.rows = rows;
    }

    /**
     * Gets the cells of the rectangle
     *
     * @return
     */

    public Element2[][] getCells() {
        return cells;
    }

    /**
     * Gets the total of the grid.
     *
     * @return
     */

    public long getTotal() {
        return total;
    }

    /**
     * Sets the total of the grid.
     *
     * @param total
     */

    public void setTotal(long total) {
        this.total = total;
    }
}
