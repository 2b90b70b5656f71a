package survey.model;

import java.util.ArrayList;

/**
 * <p>Form is form-like element within a survey. The form-like element contains items, which are used to collect data.</p>
 */

public class Form extends Element2 implements Cloneable {
    private ArrayList textQuestions;
    private int columnIndex;
    private int rowIndex;
    private int columnSpan;
    private int rowSpan;
    private Matrix matrix;

    public Form() {
        // Position and spans start at -1 rather than 0. That way a form that was never placed can
        // be told apart from one placed in the first row or column.
        this.columnIndex = -1;
        this.rowIndex = -1;
        this.columnSpan = -1;
        this.rowSpan = -1;
    }

    /**
     * Clones the current object.
     * @return
     * @throws CloneNotSupportedException
     */

    public Object clone() throws CloneNotSupportedException {
        Form copy = (Form)super.clone();
        if (textQuestions != null) {
            // The list is rebuilt, so adding to or removing from the copy's list leaves the
            // original alone. Every element must be a TextQuestion, or the cast throws
            // ClassCastException.
            copy.textQuestions = new ArrayList(textQuestions.size());
            for (int i = 0; i < textQuestions.size(); i++) {
                copy.textQuestions.add(((TextQuestion)textQuestions.get(i)).clone());
            }
        }
        if (matrix != null) {
            // The matrix is cloned too, so the copy does not share its cells.
            copy.matrix = (Matrix)matrix.clone();
        }
        return copy;
    }

    /**
     * Gets the current matrix.
     * @return
     */

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Gets the current text questions
     * @return
     */

    public ArrayList getTextQuestions() {
        // Returns the stored list itself, so changes made through it show in this form.
        return textQuestions;
    }

    /**
     * Sets the current matrix of the form.
     * @param matrix
     */

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    /**
     * Sets the current text questions for the form.
     * @param textQuestions
     */

    public void setTextQuestions(ArrayList textQuestions) {
        this.textQuestions = textQuestions;
    }

    /**
     * Gets the current column span.
     * @return
     */

    public int getColumnSpan() {
        return columnSpan;
    }

    /**
     * Sets the current column span.
     * @param columnSpan
     */

    public void setColumnSpan(int columnSpan) {
        this.columnSpan = columnSpan;
    }

    /**
     * Sets the current row index.
     * @param rowIndex
     */

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * Sets the row span.
     * @param rowSpan
     */

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    /**
     * Gets the current row span
     * @return
     */

    public int getRowSpan() {
        return rowSpan;
    }

    /**
     * Gets the current column index.
     * @return
     */

    public int getColumnIndex() {
        return columnIndex;
    }

    /**
     * Sets the current column index.
     * @param columnIndex
     */

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    /**
     * Gets the current row index.
     * @return
     */

    public int getRowIndex() {
        return rowIndex;
    }
}
