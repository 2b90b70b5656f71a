package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

/**
 * Matrix condition, type 5. matrix[column][row] marks the cells that count, and a non-null
 * response cell counts as answered.
 */
public class BranchMatrix extends Condition {
	// --- Constants for BranchMatrix: ---
	protected static Logger log = Logger
			.getLogger("com.bridalix.survey.business.BranchMatrix");

	/** Selection may be any */
	public static final int AT_LEAST_ONE = 0;

	/** Selection may not be any */
	public static final int NONE = 1;

	/** Selection must be all */
	public static final int ALL = 2;

	// --- Variables: ---
	/** The matrix of options */
	private boolean[][] matrix;

	/** The ID of this branch condition object. */
	private long branchMatrixId;

	// constructor
	public BranchMatrix() {
		matrix = new boolean[5][5];
	}

	/** Clones this branch condition. */
	public Object clone() throws CloneNotSupportedException {
		// Only the id is reset. The matrix array is shared with the original, so editing one
		// changes both.
		BranchMatrix thisBranchCloneClone = (BranchMatrix) super.clone();
		thisBranchCloneClone.setBranchConditionId(0);
		return thisBranchCloneClone;
	}

	/**
	 * x is the number of columns and y the number of rows, matching the matrix[x][y] indexing in
	 * checkValue.
	 */
	public BranchMatrix(int x, int y) {
		matrix = new boolean[x][y];
	}

	/** ********** START ACCESSOR SECTION ********** */
	/**
	 * Sets for which options that should be considered.
	 * 
	 * @param value
	 *            The set of options that should be considered.
	 */
	public void setMatrix(boolean[][] value) {
		matrix = value;
	}

	/**
	 * Sets the ID of this branch condition object.
	 * 
	 * @param branchMatrixId
	 *            The ID to set.
	 */
	public void setBranchConditionId(long branchMatrixId) {
		this.branchMatrixId = branchMatrixId;
	}

	/**
	 * Gets for which options where selected are considered.
	 * 
	 * @return The matrix.
	 */
	public boolean[][] getMatrix() {
		return matrix;
	}

	/**
	 * Gets the type of problem the condition assigns to.
	 * 
	 * @return The problem type as a number.
	 */
	public int getType() {
		return 5;
	}

	/**
	 * Gets the ID of this branch condition object.
	 * 
	 * @return The branchMatrixId.
	 */
	public long getBranchConditionId() {
		return branchMatrixId;
	}

	// --- Methods ---
	/**
	 * Returns whether the responses meet the condition for the considered
	 * cells.
	 * 
	 * @param response
	 *            Response to check in the same order as matrix.
	 * @return whether condition is true.
	 */
	public boolean checkValue(ResponseValue[][] response)
	throws BranchException {
		// Both arrays need at least one column, since the row count is read from column 0. Rows
		// are assumed to be the same length in every column.
		int tempColumns = response.length;
		int conditionColumns = matrix.length;

		int tempRows = response[0].length;
		int conditionRows = matrix[0].length;

		if (tempColumns != conditionColumns) {
			// sizes differ: only warn, and compare the overlapping part
			log
			.warn("BranchMatrix.checkValue(): Number of columns in response ("
					+ tempColumns
					+ ") doesn't match number of columns i "
					+ "conditionArray ("
					+ conditionColumns
					+ "). branchMatrixId = " + branchMatrixId + "\n");
		}
		if (tempRows != conditionRows) {
			// sizes differ: only warn, and compare the overlapping part
			log.warn("BranchMatrix.checkValue(): Number of rows in response ("
					+ tempRows + ") doesn't match number of rows i "
					+ "conditionArray(" + conditionRows
					+ "). branchMatrixId = " + branchMatrixId + "\n");
		}

		// Only the overlap is compared. A 3 by 4 response against a 5 by 5 matrix checks 3 columns
		// by 4 rows, and marked cells outside that are ignored.
		int columns = tempColumns < conditionColumns ? tempColumns
				: conditionColumns;
		int rows = tempRows < conditionRows ? tempRows : conditionRows;

		switch (branchType) {
		case AT_LEAST_ONE:
			for (int x = 0; x < columns; x++) {
				for (int y = 0; y < rows; y++) {
					if (matrix[x][y]) {
						if (response[x][y] != null) {
							return true;
						}
					}
				}
			}
			// When no marked cell lies in the overlap, AT_LEAST_ONE is false, while NONE and ALL
			// are true.
			return false;
		case NONE:
			for (int x = 0; x < columns; x++) {
				for (int y = 0; y < rows; y++) {
					if (matrix[x][y]) {
						if (response[x][y] != null) {
							return false;
						}
					}
				}
			}
			return true;
		case ALL:
			for (int x = 0; x < columns; x++) {
				for (int y = 0; y < rows; y++) {
					if (matrix[x][y]) {
						if (response[x][y] == null) {
							return false;
						}
					}
				}
			}
			return true;
		default:
			throw new BranchException(
					"BranchMatrix.checkValue(): illegal branchType: "
					+ branchType);
		}
	}
}
