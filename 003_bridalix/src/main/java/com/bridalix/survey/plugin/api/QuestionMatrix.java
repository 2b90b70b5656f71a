/*
 * Exposes a matrix-type survey question to plugins as a grid of typed cells and named rectangular
 * cell groups, backed by a business-layer matrix object. Each mutator checks modify access,
 * obtains the business matrix, validates the position, removes the cell's validators and installs
 * a new cell through the survey proxy. Readers go through a separate lookup whose failures become
 * SurveySystemException, and they report empty cells as null, 0 or false. The business matrix is
 * looked up through SurveyManager on each call unless keepBusinessObject has pinned it, and
 * releaseBusinessObject unpins it.
 */
package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.BusinessException2;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.ValidatorNumeric;

public class QuestionMatrix extends Question {
	/**
	 * Pinned business question set by keepBusinessObject; while null, every read or write fetches
	 * the question again by survey id and question number.
	 */
	private com.bridalix.survey.business.QuestionMatrix businessMatrix = null;
	/**
	 * When non-null, getBusinessSurvey2 returns this proxy instead of asking SurveyManager.
	 */
	private SurveyProxy businessSurvey = null;
	/**
	 * Cell type codes; the setCell*Type methods pass these same numbers to createCell, and
	 * getCellType reports 0 for a position with no cell.
	 */
	public static final int CELL_EMPTY = 0;
	public static final int CELL_LABEL = 1;
	public static final int CELL_DROPDOWN = 2;
	public static final int CELL_CHECKBOX = 3;
	public static final int CELL_RADIO = 4;
	public static final int CELL_TEXT = 5;
	public static final int CELL_NUMERIC_INT = 6;
	public static final int CELL_NUMERIC_DEC = 7;
	public static final int CELL_IMAGE = 8;
	/**
	 * Group type codes; updateGroupCells turns group cells into checkboxes for 2 and 4, into
	 * radios for 1 and 3, and treats 5 as removing radio cells.
	 */
	public static final int CELLGROUP_ONE_PER_ROW = 1;
	public static final int CELLGROUP_RANKING = 2;
	public static final int CELLGROUP_INTERSECTION = 3;
	public static final int CELLGROUP_ANY_CELL = 4;
	public static final int CELLGROUP_CUSTOMIZED = 5;

	protected QuestionMatrix(long surveyId, int questionNo, int questionType, User2 user) {
		super(surveyId, questionNo, questionType, user);
	}

	protected QuestionMatrix(long surveyId, int questionNo, String questionText, int questionType, User2 user) {
		super(surveyId, questionNo, questionText, questionType, user);
	}

	/**
	 * Changes the existing cell object in place rather than installing a new one through the
	 * proxy, so an empty position (null cell) is rejected instead of being created.
	 */
	public void setCellBackgroundColor(int col, int row, String color) throws SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		QuestionMatrixCell cell = this.getCell(col, row);
		if (cell == null) {
			throw new IllegalArgumentException("Unable to set background color: cell " + col + "x" + row + " is empty.");
		} else {
			cell.setBackgroundColor(color);
		}
	}

	/**
	 * Validators are deleted before the new cell is installed so a numeric check left from a
	 * previous integer or decimal cell does not apply to the checkbox.
	 */
	public void setCellCheckboxType(int col, int row) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		com.bridalix.survey.business.QuestionMatrix matrix = this.getBusinessMatrixForWrite();
		this.validateCellPosition(matrix, col, row);

		try {
			matrix.deleteValidators(col, row);
			this.createCell(matrix, col, row, 3);
		} catch (Throwable e) {
			throw new SurveySystemException(e);
		}
	}

	/**
	 * Order matters: validators are cleared first, then the cell is created, then the numeric
	 * validator is added; reversing the last two steps would let the delete remove the new
	 * validator.
	 */
	public void setCellDecimalType(int col, int row, int fieldSize, String errorMessage) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		com.bridalix.survey.business.QuestionMatrix matrix = this.getBusinessMatrixForWrite();
		this.validateCellPosition(matrix, col, row);

		try {
			matrix.deleteValidators(col, row);
			// createCell returns the instance it handed to setMatrixCell, so the field size is set
			// on that same object.
			this.createCell(matrix, col, row, 7).setFieldSize(fieldSize);
			this.applyCellInput(matrix, col, row, errorMessage);
		} catch (Throwable e) {
			throw new SurveySystemException(e);
		}
	}

	/**
	 * The dropdown is fully built before the old validators are deleted, so if parsing the items
	 * text throws, the existing cell and its validators stay as they were.
	 */
	public void setCellDropdownType(int col, int row, String label, String items, boolean sortOn) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		com.bridalix.survey.business.QuestionMatrix matrix = this.getBusinessMatrixForWrite();
		this.validateCellPosition(matrix, col, row);

		try {
			String separator = SystemGlobals.getFieldSeparator();
			Dropdown dropdown = new Dropdown();
			dropdown.setDropdownLabel(label);
			// Items arrive as one string split on the system-wide field separator, not on a
			// caller-chosen delimiter.
			dropdown.setItemsFromText(items, separator);
			dropdown.setSortOn(sortOn);
			matrix.deleteValidators(col, row);
			this.createCell(matrix, col, row, 2).setDropdown(dropdown);
		} catch (Throwable e) {
			throw new SurveySystemException(e);
		}
	}

	public void setCellEmpty(int col, int row) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		com.bridalix.survey.business.QuestionMatrix matrix = this.getBusinessMatrixForWrite();
		this.validateCellPosition(matrix, col, row);

		try {
			matrix.deleteValidators(col, row);
			// Passing a null cell clears the position entirely, including its background color,
			// unlike the typed setters, which carry the color over.
			this.getBusinessSurvey2().setMatrixCell(matrix, (QuestionMatrixCell)null, col, row);
		} catch (Throwable e) {
			throw new SurveySystemException(e);
		}
	}

	public void setCellGroupBackgroundColor(String groupName, String color) throws SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		QuestionMatrixGroup group = this.findGroup(groupName);
		if (group == null) {
			throw new IllegalArgumentException("Cell group " + groupName + " not found.");
		} else {
			group.setBackgroundColor(color);
		}
	}

	public void setCellGroupHeading(String groupName, String heading) throws SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		QuestionMatrixGroup group = this.findGroup(groupName);
		if (group == null) {
			throw new IllegalArgumentException("Cell group " + groupName + " not found.");
		} else if (group.getStarty() > 1) {
			throw new IllegalArgumentException("The cellgroup " + groupName + " doesn't start at the first or second row in the matrix.");
		} else {
			group.setHeading(heading);
		}
	}

	public void setCellGroupName(String oldName, String newName) throws SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		// Renaming to the same name, including null to null, is a no-op; otherwise the new name's
		// uniqueness is checked before the old name's existence.
		if (oldName == newName || oldName != null && oldName.equals(newName)) {
			;
		} else if (this.findGroup(newName) != null) {
			throw new IllegalArgumentException("Matrix cellgroup with name " + newName + " already exists.");
		} else {
			QuestionMatrixGroup group = this.findGroup(oldName);
			if (group == null) {
				throw new IllegalArgumentException("Cell group " + oldName + " not found.");
			} else {
				group.setGroupName(newName);
			}
		}
	}

	public void setCellGroupType(String groupName, int groupType) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		QuestionMatrixGroup group = this.findGroup(groupName);
		if (group == null) {
			throw new IllegalArgumentException("Cell group " + groupName + " not found.");
		} else {
			// The group's current bounds are rechecked because switching to ranking requires a
			// square group even if the group was created with another type.
			this.validateRankingGroup(groupType, group.getStartx(), group.getStarty(), group.getEndx(), group.getEndy());
			// The cells are rewritten for the new type before the type is stored on the group;
			// passing 5 removes radio cells inside the group.
			this.updateGroupCells(this.getBusinessMatrixForWrite(), group, groupType, group.getStartx(), group.getEndx(), group.getStarty(), group.getEndy());
			group.setGroupType(groupType);
		}
	}

	public void setCellImageType(int col, int row, String imageUrl) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		com.bridalix.survey.business.QuestionMatrix matrix = this.getBusinessMatrixForWrite();
		this.validateCellPosition(matrix, col, row);

		try {
			matrix.deleteValidators(col, row);
			// The image URL is stored in the cell's label field; getCellImageRelativeURL reads it
			// back through getCellLabel.
			this.createCell(matrix, col, row, 8).setLabel(imageUrl);
		} catch (Throwable e) {
			throw new SurveySystemException(e);
		}
	}

	public void setCellIntegerType(int col, int row, int fieldSize, String errorMessage) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		com.bridalix.survey.business.QuestionMatrix matrix = this.getBusinessMatrixForWrite();
		this.validateCellPosition(matrix, col, row);

		try {
			matrix.deleteValidators(col, row);
			this.createCell(matrix, col, row, 6).setFieldSize(fieldSize);
			this.applyCellInput(matrix, col, row, errorMessage);
		} catch (Throwable e) {
			throw new SurveySystemException(e);
		}
	}

	public void setCellLabelType(int col, int row, String label, String labelColor) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		com.bridalix.survey.business.QuestionMatrix matrix = this.getBusinessMatrixForWrite();
		this.validateCellPosition(matrix, col, row);

		try {
			matrix.deleteValidators(col, row);
			QuestionMatrixCell cell = this.createCell(matrix, col, row, 1);
			cell.setLabel(label);
			cell.setTextColor(labelColor);
		} catch (Throwable e) {
			throw new SurveySystemException(e);
		}
	}

	public void setCellRadioType(int col, int row) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		com.bridalix.survey.business.QuestionMatrix matrix = this.getBusinessMatrixForWrite();
		this.validateCellPosition(matrix, col, row);

		try {
			// A radio cell must sit inside a group of type 3 or 1; a cell outside any group, or in
			// a ranking, any-cell or customized group, is refused.
			QuestionMatrixGroup group = matrix.getGroupAt(col, row);
			if (group == null || group.getGroupType() != 3 && group.getGroupType() != 1) {
				throw new IllegalArgumentException("Radio button can exist only inside cellgroup of types CELLGROUP_INTERSECTION or " + "CELLGROUP_ONE_PER_ROW.");
			}

			matrix.deleteValidators(col, row);
			this.createCell(matrix, col, row, 4);
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Throwable e) {
			throw new SurveySystemException(e);
		}
	}

	public void setCellTextType(int col, int row, int fieldSize) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		com.bridalix.survey.business.QuestionMatrix matrix = this.getBusinessMatrixForWrite();
		this.validateCellPosition(matrix, col, row);

		try {
			matrix.deleteValidators(col, row);
			// Unlike the integer and decimal setters, a text cell gets no numeric validator, only
			// a field size.
			this.createCell(matrix, col, row, 5).setFieldSize(fieldSize);
		} catch (Throwable e) {
			throw new SurveySystemException(e);
		}
	}

	public void setSize(int columns, int rows) throws SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		// Both dimensions must be at least 1; for example 0x3 or 4x-1 is rejected before the proxy
		// is called.
		if (columns > 0 && rows > 0) {
			try {
				this.getBusinessSurvey2().setMatrixSize(this.getBusinessMatrixForWrite(), columns, rows);
			} catch (Throwable e) {
				throw new SurveySystemException(e);
			}
		} else {
			throw new IllegalArgumentException("Invalid matrix size: " + columns + "x" + rows);
		}
	}

	public String getCellBackgroundColor(int col, int row) throws SurveySystemException {
		QuestionMatrixCell cell = this.getCell(col, row);
		return cell == null ? null : cell.getBackgroundColor();
	}

	public String getCellBackgroundColor(String groupName) throws SurveySystemException {
		QuestionMatrixGroup group = this.findGroup(groupName);
		if (group == null) {
			throw new IllegalArgumentException("Cell group " + groupName + " not found.");
		} else {
			return group.getBackgroundColor();
		}
	}

	public String[] getCellDropdownItems(int col, int row) throws SurveySystemException {
		QuestionMatrixCell cell = this.getCell(col, row);
		// Cells of any other type, as well as empty positions, yield null rather than an empty
		// array.
		return cell != null && cell.getType() == QuestionMatrixCell.DROPDOWN ? PluginUtil.convertDropdownItems(cell.getDropdown().getItems()) : null;
	}

	public String getCellDropdownLabel(int col, int row) throws SurveySystemException {
		QuestionMatrixCell cell = this.getCell(col, row);
		return cell != null && cell.getType() == QuestionMatrixCell.DROPDOWN ? cell.getDropdown().getDropdownLabel() : null;
	}

	public boolean getCellDropdownSortOn(int col, int row) throws SurveySystemException {
		QuestionMatrixCell cell = this.getCell(col, row);
		// False is returned both for a dropdown without sorting and for a non-dropdown cell, so
		// callers cannot tell these apart from this value.
		return cell != null && cell.getType() == QuestionMatrixCell.DROPDOWN ? cell.getDropdown().getSortOn() : false;
	}

	public int getCellFieldSize(int col, int row) throws SurveySystemException {
		QuestionMatrixCell cell = this.getCell(col, row);
		// An empty position reports 0; other cell types report whatever field size the cell holds.
		return cell != null ? cell.getFieldSize() : 0;
	}

	public int getCellGroupEndCol(String groupName) throws SurveySystemException {
		QuestionMatrixGroup group = this.findGroup(groupName);
		if (group == null) {
			throw new IllegalArgumentException("Cell group " + groupName + " not found.");
		} else {
			return group.getEndx();
		}
	}

	public int getCellGroupEndRow(String groupName) throws SurveySystemException {
		QuestionMatrixGroup group = this.findGroup(groupName);
		if (group == null) {
			throw new IllegalArgumentException("Cell group " + groupName + " not found.");
		} else {
			return group.getEndy();
		}
	}

	public String getCellGroupHeading(String groupName) throws SurveySystemException {
		QuestionMatrixGroup group = this.findGroup(groupName);
		if (group == null) {
			throw new IllegalArgumentException("Cell group " + groupName + " not found.");
		} else {
			return group.getHeading();
		}
	}

	/**
	 * Looks up the group by position rather than by name; an IllegalArgumentException from the
	 * matrix passes through as-is, and any other failure is wrapped.
	 */
	public String getCellGroupName(int col, int row) throws SurveySystemException {
		com.bridalix.survey.business.QuestionMatrix matrix = this.getBusinessMatrixForRead();

		try {
			QuestionMatrixGroup group = matrix.findGroup(col, row);
			return group == null ? null : group.getGroupName();
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Throwable e) {
			throw new SurveySystemException(e);
		}
	}

	public String[] getCellGroupNames() throws SurveySystemException {
		com.bridalix.survey.business.QuestionMatrix matrix = this.getBusinessMatrixForRead();
		String[] names = null;

		try {
			// Names come back in the order getGroups returns the groups; if the matrix has no
			// group array, null is returned instead of an empty array.
			QuestionMatrixGroup[] groups = matrix.getGroups();
			if (groups != null) {
				names = new String[groups.length];

				for(int i = 0; i < groups.length; ++i) {
					names[i] = groups[i].getGroupName();
				}
			}

			return names;
		} catch (Throwable e) {
			throw new SurveySystemException(e);
		}
	}

	public int getCellGroupStartCol(String groupName) throws SurveySystemException {
		QuestionMatrixGroup group = this.findGroup(groupName);
		if (group == null) {
			throw new IllegalArgumentException("Cell group " + groupName + " not found.");
		} else {
			return group.getStartx();
		}
	}

	public int getCellGroupStartRow(String groupName) throws SurveySystemException {
		QuestionMatrixGroup group = this.findGroup(groupName);
		if (group == null) {
			throw new IllegalArgumentException("Cell group " + groupName + " not found.");
		} else {
			return group.getStarty();
		}
	}

	public int getCellGroupType(String groupName) throws SurveySystemException {
		QuestionMatrixGroup group = this.findGroup(groupName);
		if (group == null) {
			throw new IllegalArgumentException("Cell group " + groupName + " not found.");
		} else {
			return group.getGroupType();
		}
	}

	public String getCellImageRelativeURL(int col, int row) throws SurveySystemException {
		return this.getCellLabel(col, row);
	}

	public String getCellLabel(int col, int row) throws SurveySystemException {
		QuestionMatrixCell cell = this.getCell(col, row);
		return cell != null ? cell.getLabel() : null;
	}

	public String getCellLabelColor(int col, int row) throws SurveySystemException {
		QuestionMatrixCell cell = this.getCell(col, row);
		return cell != null ? cell.getTextColor() : null;
	}

	public int getCellType(int col, int row) throws SurveySystemException {
		QuestionMatrixCell cell = this.getCell(col, row);
		// An empty position yields 0, which equals CELL_EMPTY.
		return cell != null ? cell.getType() : 0;
	}

	public int getColumnCount() throws SurveySystemException {
		return this.getBusinessMatrixForRead().getColumnCount();
	}

	public int getRowCount() throws SurveySystemException {
		return this.getBusinessMatrixForRead().getRowCount();
	}

	/**
	 * Steps run in order: reject a duplicate name, check that a ranking group is square, create
	 * the group over the rectangle, rewrite its cells for the type, then set name and type and
	 * clear the group flag.
	 */
	public void addCellGroup(String groupName, int groupType, int startCol, int startRow, int endCol, int endRow) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		QuestionMatrixGroup existing = this.findGroup(groupName);
		QuestionMatrixGroup newGroup = null;
		if (existing != null) {
			throw new IllegalArgumentException("Matrix cellgroup with name " + groupName + " already exists.");
		} else {
			this.validateRankingGroup(groupType, startCol, startRow, endCol, endRow);
			com.bridalix.survey.business.QuestionMatrix matrix = this.getBusinessMatrixForWrite();

			try {
				newGroup = this.getBusinessSurvey2().addMatrixGroup(matrix, startCol, startRow, endCol, endRow);
				// Null is passed for the group; updateGroupCells only uses the bounds and type to
				// rewrite cells.
				this.updateGroupCells(matrix, (QuestionMatrixGroup)null, groupType, startCol, endCol, startRow, endRow);
				newGroup.setGroupName(groupName);
				newGroup.setGroupType(groupType);
				this.getBusinessSurvey2().setMatrixGroupFlag(matrix, newGroup, false);
			} catch (BusinessException2 e) {
				throw new IllegalArgumentException(e.getMessage());
			} catch (Throwable e) {
				PluginUtil.getExceptionToThrow(e);
			}

		}
	}

	public void deleteCellGroup(String groupName) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();
		QuestionMatrixGroup group = this.findGroup(groupName);
		if (group == null) {
			throw new IllegalArgumentException("Cell group " + groupName + " not found.");
		}
		com.bridalix.survey.business.QuestionMatrix matrix = this.getBusinessMatrixForWrite();
		// Running the type-5 branch first removes radio cells from the group's area while its
		// bounds are still known; checkbox, label, image and other cells stay after the group is
		// gone.
		this.updateGroupCells(matrix, group, 5, group.getStartx(), group.getEndx(), group.getStarty(), group.getEndy());

		try {
			this.getBusinessSurvey2().deleteMatrixGroup(matrix, group.getGroupId());
		} catch (Throwable e) {
			PluginUtil.getExceptionToThrow(e);
		}

	}

	public void deleteColumn(int col) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();

		try {
			this.getBusinessSurvey2().deleteMatrixColumn(this.getBusinessMatrixForWrite(), col);
		} catch (Throwable e) {
			PluginUtil.getExceptionToThrow(e);
		}

	}

	public void deleteRow(int row) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();

		try {
			this.getBusinessSurvey2().deleteMatrixRow(this.getBusinessMatrixForWrite(), row);
		} catch (Throwable e) {
			PluginUtil.getExceptionToThrow(e);
		}

	}

	public void insertColumn(int col) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();

		try {
			this.getBusinessSurvey2().insertMatrixColumn(this.getBusinessMatrixForWrite(), col);
		} catch (Throwable e) {
			PluginUtil.getExceptionToThrow(e);
		}

	}

	public void insertRow(int row) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		super.checkModifyAccess();

		try {
			this.getBusinessSurvey2().insertMatrixRow(this.getBusinessMatrixForWrite(), row);
		} catch (Throwable e) {
			PluginUtil.getExceptionToThrow(e);
		}

	}

	/**
	 * Pins the business question so that all later reads and writes on this object work on the
	 * same instance, and hands it to the base class as its question object.
	 */
	public void keepBusinessObject() throws SurveySystemException {
		try {
			this.businessMatrix = (com.bridalix.survey.business.QuestionMatrix)SurveyManager.getBusinessSurvey(this.user, this.surveyId).getQuestionAt(this.questionNo);
			super.setQuestionObject(this.businessMatrix);
		} catch (Throwable e) {
			throw new SurveySystemException(e);
		}
	}

	/**
	 * Unpins the question; later calls fall back to a fresh lookup through SurveyManager each
	 * time.
	 */
	public void releaseBusinessObject() {
		this.businessMatrix = null;
		super.releaseBusinessObject();
	}

	/**
	 * Builds a fresh cell of the given type; only the background color is carried over from the
	 * previous cell, and only when the new type is not 0, so label, field size and dropdown
	 * settings are dropped.
	 */
	private QuestionMatrixCell createCell(com.bridalix.survey.business.QuestionMatrix matrix, int col, int row, int cellType) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		QuestionMatrixCell cell = new QuestionMatrixCell();
		QuestionMatrixCell oldCell = matrix.getCell(col, row);
		cell.setType(cellType);
		if (oldCell != null && cellType != 0) {
			cell.setBackgroundColor(oldCell.getBackgroundColor());
		}

		try {
			this.getBusinessSurvey2().setMatrixCell(matrix, cell, col, row);
		} catch (Throwable e) {
			// Failures from the proxy go to PluginUtil.getExceptionToThrow rather than being
			// wrapped directly.
			PluginUtil.getExceptionToThrow(e);
		}

		return cell;
	}

	/**
	 * Reads through the non-write lookup, so position bounds are not checked here; the business
	 * matrix's getCell decides what an out-of-range position returns.
	 */
	private QuestionMatrixCell getCell(int col, int row) throws SurveySystemException {
		return this.getBusinessMatrixForRead().getCell(col, row);
	}

	/**
	 * Linear scan comparing each stored name with equals; a null groupName never matches, so it
	 * reports as not found.
	 */
	private QuestionMatrixGroup findGroup(String groupName) throws SurveySystemException {
		com.bridalix.survey.business.QuestionMatrix matrix = this.getBusinessMatrixForRead();

		try {
			QuestionMatrixGroup[] groups = matrix.getGroups();
			if (groups != null) {
				for(int i = 0; i < groups.length; ++i) {
					if (groups[i].getGroupName().equals(groupName)) {
						return groups[i];
					}
				}

				return null;
			} else {
				return null;
			}
		} catch (Throwable e) {
			throw new SurveySystemException(e);
		}
	}

	/**
	 * Performs the same lookup as the read variant; it differs only in handing failures to
	 * PluginUtil.getExceptionToThrow, which lets lock and respondent exceptions be declared on
	 * write paths.
	 */
	private com.bridalix.survey.business.QuestionMatrix getBusinessMatrixForWrite() throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
		if (this.businessMatrix != null) {
			return this.businessMatrix;
		} else {
			try {
				return (com.bridalix.survey.business.QuestionMatrix)SurveyManager.getBusinessSurvey(this.user, this.surveyId).getQuestionAt(this.questionNo);
			} catch (Throwable e) {
				PluginUtil.getExceptionToThrow(e);
				return null;
			}
		}
	}

	/**
	 * Any failure during the lookup, including a failed cast when the question is not a matrix, is
	 * wrapped as SurveySystemException.
	 */
	private com.bridalix.survey.business.QuestionMatrix getBusinessMatrixForRead() throws SurveySystemException {
		if (this.businessMatrix != null) {
			return this.businessMatrix;
		} else {
			try {
				return (com.bridalix.survey.business.QuestionMatrix)SurveyManager.getBusinessSurvey(this.user, this.surveyId).getQuestionAt(this.questionNo);
			} catch (Throwable e) {
				throw new SurveySystemException(e);
			}
		}
	}

	/**
	 * Without a preset proxy, each call asks SurveyManager again for the current user and survey.
	 */
	private SurveyProxy getBusinessSurvey2() throws SurveySystemException {
		if (this.businessSurvey != null) {
			return this.businessSurvey;
		} else {
			try {
				return SurveyManager.getBusinessSurvey(this.user, this.surveyId);
			} catch (Throwable e) {
				throw new SurveySystemException(e);
			}
		}
	}

	// Adds a numeric validator with the given error message for the cell.
	private void applyCellInput(com.bridalix.survey.business.QuestionMatrix matrix, int col, int row, String errorMessage) {
		// The validator is registered on the matrix, not on the cell; it is tied to the cell only
		// through the two target indexes set below, column first and row second.
		ValidatorNumeric validator = new ValidatorNumeric(1, 3);
		validator.setErrorMessage(errorMessage);
		validator.setTargetIndex1(col);
		validator.setTargetIndex2(row);
		matrix.addValidator(validator);
	}

	private void validateRankingGroup(int groupType, int startCol, int startRow, int endCol, int endRow) {
		// Only ranking groups are checked: the span differences must match, for example columns 1
		// to 3 with rows 0 to 2 passes (2 and 2), while rows 0 to 3 fails (3 against 2).
		if (groupType == 2 && endCol - startCol != endRow - startRow) {
			throw new IllegalArgumentException("Column and row count in ranking cellgroup should be equal.");
		}
	}

	private void validateCellPosition(com.bridalix.survey.business.QuestionMatrix matrix, int col, int row) {
		// Positions are zero-based; in a 3x2 matrix, columns 0 to 2 and rows 0 to 1 pass, so
		// column 3 or row -1 is rejected with both sizes in the message.
		if (col >= 0 && col < matrix.getColumnCount() && row >= 0 && row < matrix.getRowCount()) {
		} else {
			throw new IllegalArgumentException("Invalid cell positions: " + col + "x" + row + ". Matrix size: " + matrix.getColumnCount() + "x" + matrix.getRowCount());
		}
	}

	// Fills the group's input cells for the given group type, or clears its radio cells when the type is 5.
	private void updateGroupCells(com.bridalix.survey.business.QuestionMatrix matrix, QuestionMatrixGroup group, int groupType, int startCol, int endCol, int startRow, int endRow) throws SurveySystemException {
		try {
			int col;
			QuestionMatrixCell cell;
			int row;
			// Bounds are inclusive on both ends, so a group from (0,0) to (1,1) covers four cells.
			if (groupType != 5) {
				for(row = startRow; row <= endRow; ++row) {
					for(col = startCol; col <= endCol; ++col) {
						cell = matrix.getCell(col, row);
						// Label and image cells are kept as they are; every other position,
						// including an empty one, is replaced with a fresh input cell.
						if (cell == null || cell.getType() != QuestionMatrixCell.IMAGE && cell.getType() != QuestionMatrixCell.LABEL) {
							// A cell without a background color gets an empty string rather than
							// null.
							String color = "";
							if (cell != null && cell.getBackgroundColor() != null) {
								color = cell.getBackgroundColor();
							}

							QuestionMatrixCell newCell = new QuestionMatrixCell();
							newCell.setBackgroundColor(color);
							// Ranking and any-cell groups use checkboxes; one-per-row and
							// intersection groups use radios. For example, an intersection group
							// over 2x2 with one label cell ends up with three radio cells.
							if (groupType != 4 && groupType != 2) {
								newCell.setType(4);
							} else {
								newCell.setType(3);
							}

							// Validators are removed because the replacement is never a numeric
							// cell.
							matrix.deleteValidators(col, row);
							this.getBusinessSurvey2().setMatrixCell(matrix, newCell, col, row);
						}
					}
				}
			} else {
				for(row = startRow; row <= endRow; ++row) {
					for(col = startCol; col <= endCol; ++col) {
						cell = matrix.getCell(col, row);
						// Only radio cells are cleared, since radios are not allowed outside
						// one-per-row or intersection groups; checkboxes and other cells remain.
						if (cell != null && cell.getType() == QuestionMatrixCell.RADIO) {
							this.getBusinessSurvey2().setMatrixCell(matrix, (QuestionMatrixCell)null, col, row);
						}
					}
				}
			}

		} catch (Throwable e) {
			throw new SurveySystemException(e);
		}
	}
}
