/*
 * Models a survey question laid out as a grid of cells indexed [x][y], plus rectangular groups
 * stored by group id. Validators from the base class are tied to the grid in two ways. Some point
 * at a cell through their min count (column) and max count (row). Others point at a group through
 * their range start when their data length equals MATRIX_VALIDATOR_TYPE. Every structural edit
 * (insert, remove, resize, swap) therefore re-indexes the cells, adjusts or drops the groups, and
 * shifts or deletes the matching validators in step. Persistence goes through QuestionMatrixStore,
 * keyed by the dropdown id and question id, and several writes then refresh the entity cache when
 * enterprise features are on.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Vector;
import errors.SurveyException;
import app.survey.store.SequenceIdAllocator;
import app.survey.store.QuestionMatrixStore;
import common.SurveyObjectListener;

public class MatrixQuestion extends Question implements SurveyObjectListener {
	private static final Logger logger = Logger.getLogger(I.I_2.I(1698));

	public static final int MATRIX_TYPE = 5;
	/**
	 * A validator whose data length equals this value is treated as belonging to a group rather
	 * than a cell; its range start holds that group's id.
	 */
	public static final int MATRIX_VALIDATOR_TYPE = 5;
	
	/**
	 * Passed with the question id to the store for reads, writes and deletes; clone sets it to 0
	 * on the copy.
	 */
	private long dropdownId;
	private int width;
	private int height;
	/**
	 * Maps a group id, boxed as Long, to its group. The map has no order, so getGroups sorts the
	 * array it builds.
	 */
	private Hashtable groupsById = new Hashtable();
	/**
	 * Indexed column first, then row: width arrays of height entries each. A null entry is an
	 * empty position.
	 */
	private QuestionMatrixCell[][] cells;
	
	/**
	 * super.clone makes the copy, which is then given its own group map and cell array built from
	 * this question's, so later structural edits to one grid do not reach the other.
	 */
	public Object clone() {
		MatrixQuestion question = (MatrixQuestion) super.clone();
		
		question.dropdownId = 0;
		// The copy is passed in so that its validators, not this question's, are re-pointed to the
		// cloned groups' ids.
		question.groupsById = cloneGroups(question);
		question.cells = cloneCells();
		
		return question;
	}
	
	/**
	 * Each group is cloned and stored under the clone's id. Validators of the given question whose
	 * range start equals the original group's id are then set to the clone's id, so group branches
	 * stay attached. getItemsForGroup returns null when the question has no validators at all,
	 * hence the null check before the loop.
	 */
	protected Hashtable cloneGroups(MatrixQuestion question) {
		if (groupsById == null) {
			return null;
		}

		Hashtable newGroups = new Hashtable(groupsById.size());
		Iterator iter = groupsById.values().iterator();
		Object key = null;
		QuestionMatrixGroup group = null;

		while (iter.hasNext()) {
			group = (QuestionMatrixGroup) iter.next();
			
			QuestionMatrixGroup newGroup = (QuestionMatrixGroup) group.clone();
			newGroups.put(new Long(newGroup.getGroupId()), newGroup);
			
			// Make sure the immediate branches are correct for validators
			ArrayList groupBranches = question.getItemsForGroup(group.getGroupId());
			
			if (groupBranches != null) {
				for (int i=0; i<groupBranches.size(); i++) {
					QuestionValidator2 validator = (QuestionValidator2) groupBranches.get(i);
					
					validator.setRangeStart(newGroup.getGroupId());
				}
			}
		}
		
		return newGroups;
	}

	/**
	 * Builds a width-by-height array in which each non-empty position holds a clone of the source
	 * cell. Each clone gets a new id from the allocator instead of keeping the source cell's id.
	 * Empty positions stay null.
	 */
	protected QuestionMatrixCell[][] cloneCells() {
		if (cells == null) {
			return null;
		}

		try {
			QuestionMatrixCell[][] newCells = new QuestionMatrixCell[width][height];
			QuestionMatrixCell cell = null;
			
			for (int x=0; x<newCells.length; x++) {
				for (int y=0; y<newCells[x].length; y++) {
					cell = cells[x][y];
					QuestionMatrixCell newCell = null;

					if (cell != null) {
						newCell = (QuestionMatrixCell) cell.clone();
						newCell.setQuestionMatrixCellId(SequenceIdAllocator.nextId(11));
					}

					newCells[x][y] = newCell;
				}
			}

			return newCells;
		}
		catch (SurveyException e) {
			// clone declares no checked exceptions, so an allocation failure is rethrown as an
			// unchecked exception with the stack trace appended to its message.
			throw new MissingResourceException(
					I.I_2.I(168187).concat(Utilities.getStackTraceAsString(e)), 
					I.I_2.I(168241), 
					I.I_2.I(168260));
		}
	}	


	/**
	 * The default grid is 5 by 5, with every position empty and no groups.
	 */
	public MatrixQuestion() {
		width = 5;
		height = 5;
		
		cells = new QuestionMatrixCell[width][height];
	}
	
	public MatrixQuestion(long questionId) {
		super(questionId);
		
		width = 5;
		height = 5;
		
		cells = new QuestionMatrixCell[width][height];
	}

	public MatrixQuestion(Question other) {
		super(other);
		
		width = 5;
		height = 5;
		
		cells = new QuestionMatrixCell[width][height];
	}
	
	/**
	 * The dimensions are used as given; a negative width or height makes the array creation throw
	 * NegativeArraySizeException.
	 */
	public MatrixQuestion(long questionId, int width, int height) {
		super(questionId);
		
		this.width = width;
		this.height = height;
		
		cells = new QuestionMatrixCell[width][height];
	}

	public MatrixQuestion(int width, int height) {
		this.width = width;
		this.height = height;
		
		cells = new QuestionMatrixCell[width][height];
	}
	
	/**
	 * Only the base class text comparison runs here; groups and cells are left untouched.
	 */
	public void copyFrom(Question question) {
		super.compareAndKeepText(question);
	}
	
	/**
	 * This method overrides the copy method of Question. Here 'other'
	 * is expected to be of type MatrixQuestion.
	 * Furthermore the texts of the equivalent groups and of the cells
	 * are copied from the other question to this one.
	 * <p>
	 * @param other The Question to copy This objects properties from, must be of same type.
	 * @param text The text key passed on to the groups and cells
	 */

	public void copyWithText(Question other, String text) {
		// Base labels are replaced first. Group texts and then cell texts are copied only after
		// that.
		super.replaceAllLabels(other, text);

		MatrixQuestion m2 = (MatrixQuestion) other;
		QuestionMatrixGroup[] otherGroups = m2.getGroups();
		QuestionMatrixGroup[] myGroups = this.getGroups();
		
		// Each group here is compared with every group of other. If several are equivalent, their
		// texts are applied in turn and the last one wins.
		for (int i = 0; i < myGroups.length; i++) {
			QuestionMatrixGroup myGroup = myGroups[i];
			
			for (int j = 0; j < otherGroups.length; j++) {
				QuestionMatrixGroup otherGroup = otherGroups[j];
				
				if (otherGroup != null && myGroup.isEquivalent(otherGroup)) {
					myGroup.setAllTexts(otherGroup, text);
				}
			}
		}
					
		QuestionMatrixCell[][] otherCells = m2.getCells();
		
		// Other's cells are read using this question's width and height, so other must be at least
		// as large. A cell text is copied only where other has a cell, and this grid is expected
		// to hold a cell at each such position.
		for (int x=0; x<this.width; x++) {
			for (int y=0; y<this.height; y++) {
				QuestionMatrixCell otherCell = otherCells[x][y];
				QuestionMatrixCell myCell = this.cells[x][y];
				
				if (otherCell != null) {
					myCell.setAllTexts(otherCell, text);
				}
			}
		}
	}

	/**
	 * Baseclass override. 
	 * If the question is validated by the base class then it iterates
	 * through all groups and cells and checks their texts for the
	 * variable flag and sets upToDate accordingly.
	 */
	public void validate2() {
		super.updateTranslationStatus();

		// The cell and group checks run only when the base class validated. upToDate is set to true
		// only when no group heading, label cell (type 1), dropdown label or dropdown item name
		// contains the variable flag. The first hit sets it to false and stops.
		if (!isUpToDate()) {
			return;
		}
		
		String varFlag = I.I_2.I(92590);
		QuestionMatrixGroup[] groups = getGroups();
		
		for (int i = 0; i < groups.length; i++) {
			QuestionMatrixGroup group = groups[i];
			String text = group.getHeading();
			
			if (text != null && text.indexOf(varFlag) != -1) {
				upToDate = false;
				logger.debug(I.I_2.I(167800) + group.getGroupName() +
													I.I_2.I(167871) + questionId);
				return;
			}
		}	    	
	    
		// Cells are scanned column by column. Empty positions are skipped, and cells of any type
		// other than 1 or 2 are not inspected.
		for (int x=0; x<width; x++) {
			for (int y=0; y<height; y++) {
				QuestionMatrixCell cell = cells[x][y];

				if (cell == null) {
					continue;
				}
				
				if (cell.getType() == 1) {
				    String lab = cell.getLabel();
					if (lab != null && lab.indexOf(varFlag) != -1) {
						upToDate = false;
						logger.debug(I.I_2.I(167904) + x + 
								I.I_2.I(167966) + y +
													I.I_2.I(167969) + questionId);
						return;
					}
				}
				else if (cell.getType() == 2) {
					// A type 2 cell is expected to carry a dropdown. Its label is checked before
					// its items.
					Dropdown dropdown = cell.getDropdown();
					String dropdownLabel = dropdown.getDropdownLabel();
					
					if (dropdownLabel != null && dropdownLabel.indexOf(varFlag) != -1) {
						upToDate = false;
						logger.debug(I.I_2.I(168002) + x 
								+ I.I_2.I(167966) + y
								+ I.I_2.I(168091) + questionId);
						return;
					}
					
					ArrayList dropdownItems = dropdown.getDropdownItems();
					
					// Items are numbered from 1 in the log, so the item at index 0 is reported as
					// 1.
					for (int i = 0; i < dropdownItems.size(); i++) {
						DropdownItem dropdownItem = (DropdownItem) dropdownItems.get(i);
						String itemName = dropdownItem.getItemName();
						
						if (itemName != null && itemName.indexOf(varFlag) != -1) {
							upToDate = false;
							logger.debug(I.I_2.I(168107)
									+ (i + 1) + I.I_2.I(168170)
									+ x + I.I_2.I(167966) + y
									+ I.I_2.I(167969) + questionId);
							return;
						}
					}
				}
			}
		}
		
		// Reached only when no group heading or cell text matched, so the question counts as up to
		// date.
		upToDate = true;
	}
	
	
	/**
	 * Places the cell at the given position and gives it a new cell id.
	 */
	public void setCell(QuestionMatrixCell cell, int x, int y) throws IllegalArgumentException {
		// An out-of-range position and an allocation failure both surface as
		// IllegalArgumentException naming x and y. Passing null clears the position without
		// allocating an id.
		try {
			cells[x][y] = cell;
			
			if (cell != null) {
				cell.setQuestionMatrixCellId(SequenceIdAllocator.nextId(11));
			}
		}
		catch (Exception e) {
			throw new IllegalArgumentException(I.I_2.I(167757) + 
					x + I.I_2.I(78202) + y + e.toString());
		}
	}

	public void setCellAndSave(QuestionMatrixCell cell, int x, int y, long entityId) 
											throws IllegalArgumentException, SurveyException {
		// The grid is changed, and the cell given its new id, before the store call. If the store
		// fails, the cell stays placed in memory while the exception is rethrown with extra
		// detail.
		setCell(cell,x,y);										
		try
		{
			QuestionMatrixStore store = new QuestionMatrixStore();
			store.saveCell(getDropdownId2(), getQuestionId(), cell, x, y);
			
			// The cache refresh runs only after a successful save, and only when enterprise
			// features are on.
			if (SystemGlobals.hasEnterpriseFeatures()) {
				CacheRegistry.refreshEntity(entityId);
			}
		}
		catch (SurveyException dae)
		{
			dae.appendDetail(I.I_2.I(167722));
			throw dae;
		}
	}
	
	/**
	 * Keeps the overlapping top-left region of the grid. For example, going from 5x5 to 3x7 copies
	 * columns 0 to 2 with 5 rows each and leaves rows 5 and 6 empty. Cells and validators in the
	 * dropped columns 3 and 4 are discarded. A call with the same size does nothing.
	 */
	protected void resize(int newWidth, int newHeight) {
		if (newWidth == width && newHeight == height) {
			return;
		}
		
		QuestionMatrixCell[][] newCells = new QuestionMatrixCell[newWidth][newHeight];
		int transferWidth = width > newWidth ? newWidth : width;

		if (newHeight < height) {
			for (int x=0; x<transferWidth; x++) {
				System.arraycopy(cells[x], 0, newCells[x], 0, newHeight);
			}
		}
		else {
			for (int x=0; x<transferWidth; x++) {
				System.arraycopy(cells[x], 0, newCells[x], 0, height);
			}
		}

		// Validators in the dropped columns and rows are removed while width and height still hold
		// the old size, because removeItemsInColumn and removeItemsInRow loop over those fields.
		if (newWidth < width) {
			for (int x=newWidth; x<width; x++) {
				removeItemsInColumn(x);
			}
		}
		
		if (newHeight < height) {
			for (int y=newHeight; y<height; y++) {
				removeItemsInRow(y);
			}
		}

		int oldWidth = width;
		int oldHeight = height;
		
		cells = newCells;
		width = newWidth;
		height = newHeight;
		
		// Make sure all groups fit.
		if (oldWidth > width || oldHeight > height) {
			Vector removeList = new Vector();
			Iterator iter = groupsById.values().iterator();
			QuestionMatrixGroup group = null;
			
			while (iter.hasNext()) {
				group = (QuestionMatrixGroup) iter.next();
				
				// Check start cells
				if (group.getStartx() > width - 1 || group.getStarty() > height - 1) {
					removeList.add(new Long(group.getGroupId()));
				}
				else {
					if (group.getEndx() >= width) {
						group.setEndx(width - 1);
					}
					
					if (group.getEndy() >= height) {
						group.setEndy(height - 1);
					}
				}
			}
			
			Long id = null;

			for (int i=0; i<removeList.size(); i++) {
				id = (Long) removeList.get(i);
				removeGroup(id.longValue());
			}
		}
	}
	
	public void setDropdownId(long dropdownId) {
		this.dropdownId = dropdownId;
	}
	
	/**
	 * Returns null for an empty position. An index outside the grid becomes
	 * IllegalArgumentException.
	 */
	public QuestionMatrixCell getCell(int x, int y) throws IllegalArgumentException {
		try {
			return cells[x][y];
		}
		catch (Exception e) {
			throw new IllegalArgumentException(I.I_2.I(167696) + e.toString());
		}
	}

	/**
	 * toArray fills the presized array, and the sort works on that new array, so the map itself is
	 * not reordered.
	 */
	public QuestionMatrixGroup[] getGroups() {
		QuestionMatrixGroup[] groups = new QuestionMatrixGroup[groupsById.size()];
		
		groups = (QuestionMatrixGroup[]) groupsById.values().toArray(groups);
		sortGroups(groups);
		
		return groups;
	}
	
	/**
	 * Unlike hasGroup, an unknown id is treated as an error rather than a false result.
	 */
	public QuestionMatrixGroup getGroup(long groupId) {
		Long id = new Long(groupId);
		
		if (groupsById.containsKey(id)) {
			return (QuestionMatrixGroup) groupsById.get(id);
		}
		else {
			throw new IllegalArgumentException(I.I_2.I(167640) + groupId 
					+ I.I_2.I(167682));
		}
	}
	
	public boolean hasGroup(long groupId) {
		Long id = new Long(groupId);
		
		if (groupsById.containsKey(id)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns the first covering group in the map's iteration order, or null if none covers the
	 * cell. getGroupAt does the same over the sorted array.
	 */
	public QuestionMatrixGroup findGroup(int x, int y) throws IllegalArgumentException {
		Iterator iter = groupsById.values().iterator();
    	QuestionMatrixGroup group = null;

    	while (iter.hasNext()) {
    		group = (QuestionMatrixGroup) iter.next();
    		
    		if (group.containsCell(x, y)) {
    			return group;
    		}
    	}
    	
    	return null;
	}

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getDropdownId2() {
        return dropdownId;
    }

    /**
     * The field itself is returned, so writes through the result change this question's grid
     * directly.
     */
    public QuestionMatrixCell[][] getCells() {
        return cells;
    }

    /**
     * Callers must ask only for positions that hold a cell, since getCell returns null for an
     * empty one.
     */
    public int getCellType(int x, int y) throws IllegalArgumentException {
        QuestionMatrixCell cell = getCell(x, y);
        return cell.getType();
    }

    /**
     * rowIndex may range from 0 to height, where height appends a row. For example, with height 3
     * and rowIndex 1, new rows 0, 2 and 3 take old rows 0, 1 and 2, and row 1 starts empty in
     * every column.
     */
    protected void insertRow(int rowIndex) throws IllegalArgumentException {
		if (rowIndex < 0 || rowIndex > height) {
			throw new IllegalArgumentException(I.I_2.I(167598) + rowIndex + 
													I.I_2.I(166965) + height);
		}

		QuestionMatrixCell nullCell = null;
		height++;
		
		QuestionMatrixCell[][] newCells = new QuestionMatrixCell[width][height];
		
		for (int x =0; x<width; x++) {
			for (int y =0; y<height; y++) {
				if (y < rowIndex) {
					newCells[x][y] = cells[x][y];
				}
				else if (y == rowIndex) {
					newCells[x][y] = nullCell;
				}
				else {
					newCells[x][y] = cells[x][y-1];
				}
			}
		}
		
		// shiftRows runs with height already incremented, so its scan covers every old row from
		// rowIndex down. Validators found there move one row lower.
		shiftRows(rowIndex, 1);
		
		cells = newCells;

		// Adjust any groups that may be affected.
		if (groupsById != null) {
			Iterator iter = groupsById.values().iterator();
			QuestionMatrixGroup group = null;
			
			while (iter.hasNext()) {
				group = (QuestionMatrixGroup) iter.next();
				
				// A group that starts above the inserted row and reaches it grows by one row. A
				// group that starts at or below it moves down one row. Groups wholly above are
				// unchanged. For example, inserting at row 2 turns y 1 to 3 into 1 to 4, and y 2
				// to 3 into 3 to 4.
				if (group.getStarty() < rowIndex && group.getEndy() >= rowIndex) {
					// Elongate group
					group.setEndy(group.getEndy() + 1);
				}
				else if (group.getStarty() >= rowIndex && group.getEndy() >= rowIndex) {
					// Shift down
					group.setStarty(group.getStarty() + 1);
					group.setEndy(group.getEndy() + 1);
				}
			}
		}
	}

    /**
     * Columns are whole arrays, so the existing columns are moved by reference and a new empty
     * column of height entries goes in at columnIndex. A columnIndex equal to width appends a
     * column.
     */
    protected void insertColumn(int columnIndex) throws IllegalArgumentException {
		if (columnIndex < 0 || columnIndex > width) {
			throw new IllegalArgumentException(I.I_2.I(167550) + columnIndex + 
													I.I_2.I(167027) + height);
		}

		QuestionMatrixCell[] newColumn = new QuestionMatrixCell[height];
		width++;
		
		QuestionMatrixCell[][] newCells = new QuestionMatrixCell[width][height];
		
		for (int x =0; x<width; x++) {
			if (x < columnIndex) {
				newCells[x] = cells[x];
			}
			else if (x == columnIndex) {
				newCells[x] = newColumn;
			}
			else {
				newCells[x] = cells[x-1];
			}
		}

		shiftColumns(columnIndex, 1);
		
		cells = newCells;
		
		// Adjust any groups that may be affected.
		if (groupsById != null) {
			Iterator iter = groupsById.values().iterator();
			QuestionMatrixGroup group = null;
			
			while (iter.hasNext()) {
				group = (QuestionMatrixGroup) iter.next();
				
				// A group that starts left of the inserted column and reaches it grows by one
				// column. A group that starts at or right of it moves right one column.
				if (group.getStartx() < columnIndex && group.getEndx() >= columnIndex) {
					// Elongate group
					group.setEndx(group.getEndx() + 1);
				}
				else if (group.getStartx() >= columnIndex && group.getEndx() >= columnIndex) {
					// Shift right
					group.setStartx(group.getStartx() + 1);
					group.setEndx(group.getEndx() + 1);
				}
			}
		}
	}

    /**
     * Checks run cheapest first: base equivalence, then dimensions, then group count, then groups
     * by position, then cells. The first difference found returns false.
     */
    public boolean isEquivalent3(MatrixQuestion other) {
		if (!super.isEquivalent2(other)) {
			return false;
		}
		
		if (width != other.getWidth() || height != other.getHeight()) {
		    logger.debug(I.I_2.I(167044));
			return false;
		}
		
		// Groups
		QuestionMatrixGroup[] oldGroups = getGroups();
		QuestionMatrixGroup[] newGroups = other.getGroups();
		
		if (oldGroups.length != newGroups.length) {
			logger.debug(I.I_2.I(167107));
			return false;
		}
		
		QuestionMatrixGroup oldGroup = null;
		QuestionMatrixGroup newGroup = null;
		ArrayList processedGroups = new ArrayList();
		
		// Groups are matched by position. At each cell covered by a group here, other must have an
		// equivalent group at the same cell. processedGroups ensures each group here is compared
		// once, at its first covered cell in column-major order.
		for (int x=0; x<width; x++) {
			for (int y=0; y<height; y++) {
				oldGroup = findGroup(x, y);
				newGroup = other.findGroup(x, y);
				
				if (oldGroup != null) {
					if (!processedGroups.contains(oldGroup)) {
						if (newGroup == null) {
			                logger.debug(I.I_2.I(167162));
							return false;
						}
						
						if (!oldGroup.isEquivalent(newGroup)) {
			                logger.debug(I.I_2.I(167237));
							return false;
						}
						
						processedGroups.add(oldGroup);
					}
				}
				else if (newGroup != null) {
				    logger.debug(I.I_2.I(167304));
				}
			}
		}

		// Cells	
		QuestionMatrixCell[][] newCells = other.getCells();
		
		if (cells.length != newCells.length) {
			logger.debug(I.I_2.I(167383));
			return false;
		}
		
		QuestionMatrixCell cell = null;
		QuestionMatrixCell otherCell = null;
		
		// Empty positions must line up with empty positions, and two present cells must be
		// equivalent.
		for (int x=0; x<cells.length; x++) {
			QuestionMatrixCell[] oldColumn = cells[x];
			QuestionMatrixCell[] newColumn = newCells[x];
			
			if (oldColumn.length != newColumn.length) {
				logger.debug(I.I_2.I(167439));
				return false;
			}
			
			for (int y=0; y<oldColumn.length; y++) {
				cell = oldColumn[y];
				otherCell = newColumn[y];
				
				if (cell != null) {
					if (otherCell != null) {
						if (!cell.isEquivalent(otherCell)) {
							logger.debug(I.I_2.I(167493));
							return false;
						}
					}
					else {
						logger.debug(I.I_2.I(167493));
						return false;
					}
				}
				else {
					if (otherCell != null) {
						logger.debug(I.I_2.I(167493));
						return false;
					}
				}
			}
		}
				
		return true;
	}

    /**
     * Drops one column by copying the column references on either side of it. For example,
     * removing column 1 of 4 makes new columns 0, 1 and 2 point at old columns 0, 2 and 3.
     */
    protected void removeColumn(int columnNumber) throws IllegalArgumentException {
		if (columnNumber < 0 || columnNumber > width) {
			throw new IllegalArgumentException(I.I_2.I(166979) + columnNumber + 
													I.I_2.I(167027) + height);
		}
		
		QuestionMatrixCell[][] newCells = new QuestionMatrixCell[width - 1][height];
		
		for (int x =0; x<width-1; x++) {
			if (x < columnNumber) {
				newCells[x] = cells[x];
			}
			else if (x >= columnNumber) {
				newCells[x] = cells[x + 1];
			}
		}

		// Validators in the removed column are deleted before the shift. If the shift came first,
		// validators from the next column would move into columnNumber and then be deleted. Width
		// is decremented afterwards, so the shift scan still reaches the last old column.
		removeItemsInColumn(columnNumber);
		shiftColumns(columnNumber, -1);
		
		cells = newCells;
		width--;
		
		// Delete and adjust groups.
		if (groupsById != null) {
			Iterator iter = groupsById.values().iterator();
			QuestionMatrixGroup group = null;
			Vector deleteList = new Vector();
			
			while (iter.hasNext()) {
				group = (QuestionMatrixGroup) iter.next();
				
				// A group covering the column loses one column, and one that was a single column
				// wide ends up with endx below startx and is deleted. For example, x 2 to 4
				// becomes 2 to 3, while x 3 to 3 becomes 3 to 2 and is deleted. Groups right of
				// the column move left.
				if (group.getStartx() <= columnNumber && group.getEndx() >= columnNumber) {
					// Shrink group
					group.setEndx(group.getEndx() - 1);
					
					// Make sure it still has a size of at least 1x1.
					if (group.getEndx() < group.getStartx()) {
						deleteList.add(new Long(group.getGroupId()));
					}
				}
				else if (group.getStartx() > columnNumber && group.getEndx() > columnNumber) {
					// Shift left
					group.setStartx(group.getStartx() - 1);
					group.setEndx(group.getEndx() - 1);
				}
			}
			
			// Groups are removed after the iteration, since removing them
			// inside the loop would throw a ConcurrentModificationException.
			Long id = null;

			for (int i=0; i<deleteList.size(); i++) {
				id = (Long) deleteList.get(i);
				removeGroup(id.longValue());
			}
		}
	}

    protected void removeRow(int rowNumber) throws IllegalArgumentException {
		if (rowNumber < 0 || rowNumber > height) {
			throw new IllegalArgumentException(I.I_2.I(166923) + rowNumber + 
													I.I_2.I(166965) + height);
		}

		QuestionMatrixCell[][] newCells = new QuestionMatrixCell[width][height - 1];
		
		for (int x =0; x<width; x++) {
			for (int y =0; y<height-1; y++) {
				if (y < rowNumber) {
					newCells[x][y] = cells[x][y];
				}
				else if (y >= rowNumber) {
					newCells[x][y] = cells[x][y + 1];
				}
			}
		}

		// As in removeColumn, validators in the removed row go first, and lower rows shift up
		// while height still holds its old value.
		removeItemsInRow(rowNumber);
		shiftRows(rowNumber, -1);
		
		cells = newCells;
		height--;

		// Delete and adjust groups.
		if (groupsById != null) {
			Iterator iter = groupsById.values().iterator();
			QuestionMatrixGroup group = null;
			Vector deleteList = new Vector();
			
			while (iter.hasNext()) {
				group = (QuestionMatrixGroup) iter.next();
				
				if (group.getStarty() <= rowNumber && group.getEndy() >= rowNumber) {
					// Shrink group
					group.setEndy(group.getEndy() - 1);
					
					// Make sure it still has a size of at least 1x1.
					if (group.getEndy() < group.getStarty()) {
						deleteList.add(new Long(group.getGroupId()));
					}
				}
				else if (group.getStarty() > rowNumber && group.getEndy() > rowNumber) {
					// Shift up
					group.setStarty(group.getStarty() - 1);
					group.setEndy(group.getEndy() - 1);
				}
			}
			
			// Groups are removed after the iteration, since removing them
			// inside the loop would throw a ConcurrentModificationException.
			Long id = null;

			for (int i=0; i<deleteList.size(); i++) {
				id = (Long) deleteList.get(i);
				removeGroup(id.longValue());
			}
		}
	}

    protected void setGroups(QuestionMatrixGroup[] groups) throws ValidationException2 {
		// The map is cleared first. Each group is then checked only against the groups already
		// added from this array, and a failure leaves the earlier ones in place. Every group must
		// also lie inside the current grid, or overlapsGroup throws. A null array leaves no
		// groups.
		groupsById.clear();
		
		if (groups != null) {
			QuestionMatrixGroup group = null;
			
			for (int i =0; i<groups.length; i++) {
				group = groups[i];

				try
				{
					ensureNoOverlap(group.getStartx(), group.getStarty(), group.getEndx(), group.getEndy());
				}
				catch (ValidationException2 ve)
				{
					throw new ValidationException2(I.I_2.I(166894) + ve.toString());
				}
				
				groupsById.put(new Long(group.getGroupId()), group);
			}
		}
	}
	
	/**
	 * A null group is ignored. A group is checked against all current groups before being stored
	 * under its id.
	 */
	protected void addGroup(QuestionMatrixGroup group) throws ValidationException2 {
		if (group != null) {
			try {
				ensureNoOverlap(group.getStartx(), group.getStarty(), group.getEndx(), group.getEndy());
			}
			catch(ValidationException2 ve2)
			{
				throw new ValidationException2(I.I_2.I(166866) + ve2.toString());
			}
			groupsById.put(new Long(group.getGroupId()), group);
		}
	}
	
    /**
     * Afterwards the question holds the given array itself, while width and height keep their
     * values. The caller must therefore pass an array with matching dimensions and at least one
     * column.
     */
    protected void setCells(QuestionMatrixCell[][] cells) {
		int transferWidth = this.width;
		int transferHeight = this.height;
		
		if (cells.length < this.width) {
			transferWidth = cells.length;
		}
		
		if (cells[0].length < this.height) {
			transferHeight = cells[0].length;
		}
		
		for (int x =0; x<transferWidth; x++) {
			for (int y =0; y<transferHeight; y++) {
				this.cells[x][y] = cells[x][y];
			}
		}
		
		this.cells = cells;
	}
	
	/**
	 * The overlap check runs before construction, so an invalid or overlapping rectangle never
	 * produces a group. Construction failures and id collisions are both reported as
	 * ValidationException2.
	 */
	protected QuestionMatrixGroup createGroup(int startX, int startY, int endX, int endY) throws ValidationException2 {
		ensureNoOverlap(startX, startY, endX, endY);
		
		QuestionMatrixGroup group;
		
		try {
			group = new QuestionMatrixGroup(startX, startY, endX, endY);
		}
		catch (BusinessException2 ve2)
		{
			throw new ValidationException2(I.I_2.I(166773) + ve2.toString());
		}
		
		Long id = new Long(group.getGroupId());
		
		if (groupsById.containsKey(id)) {
			throw new ValidationException2(I.I_2.I(166804) 
										+ group.getGroupId()
										+ I.I_2.I(166849));
		}
		
		groupsById.put(id, group);
		
		return group;
	}

	/**
	 * Swaps two positions in memory, asks the store to delete the branch option pair for both, and
	 * moves each position's validators to the other position. An empty side is passed to the store
	 * as id -1. When both positions are empty, nothing happens.
	 */
	protected void swapCells(int srcX, int srcY, int targetX, int targetY, long entityId) throws SurveyException {
        try {
        	QuestionMatrixCell cell = cells[srcX][srcY];
        	QuestionMatrixCell otherCell = cells[targetX][targetY];

        	if (cell == null && otherCell == null) {
        		return;
        	}
        	
        	long sourceCellId = cell == null ? -1 : cell.getQuestionMatrixCellId();
        	long targetCellId = otherCell == null ? -1 : otherCell.getQuestionMatrixCellId();

        	cells[targetX][targetY] = cell;
        	cells[srcX][srcY] = otherCell;

        	QuestionMatrixStore store = new QuestionMatrixStore();
        	
        	store.deleteBranchOptionPair(srcX, srcY, targetX, targetY, sourceCellId, targetCellId);
        	
        	// Both lists are gathered before any validator is moved. Otherwise validators just
        	// moved to the target would be collected again and sent back.
        	ArrayList srcItems = getItemsAt(srcX, srcY);
        	ArrayList targetItems = getItemsAt(targetX, targetY);

			for (int i = 0; i < srcItems.size(); i++) {
				Validator validator = (Validator) srcItems.get(i);
				
				validator.setTargetIndex1(targetX);
				validator.setTargetIndex2(targetY);
				updateValidator(validator, entityId);
			}
			
			for (int i = 0; i < targetItems.size(); i++) {
				Validator validator = (Validator) targetItems.get(i);
				
				validator.setTargetIndex1(srcX);
				validator.setTargetIndex2(srcY);
				updateValidator(validator, entityId);
			}
			
			if (SystemGlobals.hasEnterpriseFeatures()) {
				CacheRegistry.refreshEntity(entityId);
			}
		} catch (SurveyException e) {
			e.appendDetail(I.I_2.I(166747));
			throw e;
		}
	}

    /**
     * The group's validators are removed before its map entry. An unknown id throws, so callers
     * check hasGroup or work from current ids.
     */
    protected void removeGroup(long groupId) throws IllegalArgumentException {
		Long id = new Long(groupId);
		
		if (groupsById.containsKey(id)) {
			removeGroupValidators(groupId);
			groupsById.remove(id);
		}
		else {
			throw new IllegalArgumentException(I.I_2.I(166688));
		}
	}

    public QuestionMatrixGroup getGroupAt(int startx, int starty) {
    	QuestionMatrixGroup[] groups = getGroups();
    	
    	for (int i = 0; i < groups.length; i++) {
    		if (groups[i].containsCell(startx, starty)) {
    			return groups[i];
    		}
    	}
    	
    	return null;
	}
	
    /**
     * Returns the first validator whose data type, data length, min count and max count all equal
     * the arguments, or null if none matches.
     */
    public QuestionValidator2 findElement(int length, int type, int minCount, int maxCount) {
    	QuestionValidator2 validator;

    	for (int i = 0; i < validators.size(); i++) {
    		validator = (QuestionValidator2) validators.get(i);

    		if (type == validator.getDataType() && length == validator.getDataLength() 
    				&& validator.getMinCount() == minCount && validator.getMaxCount() == maxCount) {
    			return validator;
    		}
    	}

    	return null;
    }
    	
    /**
     * Finds a group validator: matching data type, data length equal to MATRIX_VALIDATOR_TYPE, and
     * range start equal to id.
     */
    public QuestionValidator2 findByIdAndType(long id, int type) {
    	QuestionValidator2 validator;

    	for (int i = 0; i < validators.size(); i++) {
    		validator = (QuestionValidator2) validators.get(i);

    		if (type == validator.getDataType() && validator.getDataLength() == MatrixQuestion.MATRIX_VALIDATOR_TYPE && validator.getRangeStart() == id) {
    			return validator;
    		}
    	}

    	return null;
    }
    	
    /**
     * Returns null when the question has no validators at all, but an empty list when it has
     * validators and none belong to the group. Callers must handle both results.
     */
    public ArrayList getItemsForGroup(long groupId) {
    	if (validators == null || validators.size() == 0) {
    		return null;
    	}
	    	
       	QuestionValidator2 validator;
    	ArrayList list = new ArrayList();
    	
    	for (int i = 0; i < validators.size(); i++) {
    		validator = (QuestionValidator2) validators.get(i);
    		
    		if (validator.getDataLength() == MatrixQuestion.MATRIX_VALIDATOR_TYPE && validator.getRangeStart() == groupId) {
    			list.add(validator);
    		}
    	}

    	return list;
    }

	/**
	 * Delegates to the store's loadMatrix with the survey, this question and the connection; a
	 * failure is rethrown with added detail.
	 */
	public void saveTo(Survey2 survey, Connection conn) throws SurveyException {
		try
		{
			QuestionMatrixStore store = new QuestionMatrixStore();
			store.loadMatrix(survey, this, conn);
		}
		catch (SurveyException dae)
		{
			dae.appendDetail(I.I_2.I(166654));
			throw dae;
		}
	}


	public void save(Connection conn) throws SurveyException {
		try {
			QuestionMatrixStore store = new QuestionMatrixStore();
			store.saveMatrix(this, conn);
		}
		catch (SurveyException dae)
		{
			dae.appendDetail(I.I_2.I(166654));
			throw dae;
		}
	}

	/**
	 * Deletes by dropdown id and question id. The in-memory grid and groups are left as they are.
	 */
	public void delete(Connection conn) throws SurveyException {
		try
		{
			QuestionMatrixStore store = new QuestionMatrixStore();
			store.deleteMatrix(getDropdownId2(), getQuestionId(), conn);
		}
		catch (SurveyException dae)
		{
			dae.appendDetail(I.I_2.I(166618));
			throw dae;
		}
	}

    /**
     * Removes the validators that belong to the cell at the given position.
     */
    public void deleteItemsAt(int cellX, int cellY) 
    {
    	// getItemsAt returns a new list, so removing validators from the question while walking
    	// that list does not disturb the loop.
    	ArrayList items = getItemsAt(cellX, cellY);
    	
    	for (int i = 0; i < items.size(); i++)
    	{
			removeValidator((Validator) items.get(i));
    	}
    }

    public void saveBranches(Condition choiceSelection, Connection conn, long entityId) throws SurveyException 
	{
		try
		{
			QuestionMatrixStore store = new QuestionMatrixStore();
			// choiceSelection must be a BranchMatrix, or the cast throws ClassCastException.
			store.insertBranch(getDropdownId2(), (BranchMatrix)choiceSelection, conn);
			
			if (SystemGlobals.hasEnterpriseFeatures())
			{
				CacheRegistry.refreshEntity(entityId);
			}
		}
		catch (SurveyException dae)
		{
			dae.appendDetail(I.I_2.I(166580));
			throw dae;
		}
	}
	
	/**
	 * Only the store's branches for the group are deleted. The group stays in groupsById.
	 */
	public void deleteGroup(long groupId, Connection conn, long entityId) throws SurveyException
	{
		try
		{
			QuestionMatrixStore store = new QuestionMatrixStore();
			store.deleteBranches(groupId, conn);
			
			if (SystemGlobals.hasEnterpriseFeatures())
			{
				CacheRegistry.refreshEntity(entityId);
			}
		}
		catch (SurveyException dae)
		{
			dae.appendDetail(I.I_2.I(166541));
			throw dae;
		}		
	}

	public void deleteByDropdown(Connection conn, long entityId) throws SurveyException 
	{
		try
		{
			QuestionMatrixStore store = new QuestionMatrixStore();
			store.deleteCellsAndGroups(getDropdownId2(), conn);
			
			if (SystemGlobals.hasEnterpriseFeatures())
			{
				CacheRegistry.refreshEntity(entityId);
			}			
		}
		catch (SurveyException dae)
		{
			dae.appendDetail(I.I_2.I(166491));
			throw dae;
		}
	}
	
	public void updateBranches(Condition choiceSelection, Connection conn, long entityId) throws SurveyException
	{
		try{
			QuestionMatrixStore store = new QuestionMatrixStore();
			store.replaceBranch(getDropdownId2(), (BranchMatrix) choiceSelection, conn);
			
			if (SystemGlobals.hasEnterpriseFeatures())
			{
				CacheRegistry.refreshEntity(entityId);
			}
		}
		catch (SurveyException dae)
		{
			dae.appendDetail(I.I_2.I(78432));
			throw dae;
		}
	}
	
	/**
	 * Collects every non-empty cell's id into an array sized for the whole grid. Slots left
	 * unfilled stay 0. After sorting, equal ids sit next to each other. For example, ids 7, 3 and
	 * 7 in a 2x2 grid with one empty position sort to [0, 3, 7, 7], and the duplicate 7 is found
	 * at index 2.
	 */
	public boolean hasDuplicateIds() {
		long[] cellIds = new long[height * width];
		QuestionMatrixCell cell = null;
		int counter = 0;
		boolean foundDupe = false;
		
		for (int y=0; y<height; y++) {
			for (int x=0; x<width; x++) {
				cell = cells[x][y];
				
				if (cell != null) {
					cellIds[counter] = cell.getQuestionMatrixCellId();
					counter++;
				}
			}
		}
		
		Arrays.sort(cellIds);
		long prevId = 0;
		long curId = 0;
		
		for (int i=0; i<cellIds.length-1; i++) {
			curId = cellIds[i];
			// Zero is excluded so that the unfilled slots never count as duplicates. Only the
			// first duplicated id is reported.
			if (curId != 0 && curId == cellIds[i+1]) {
				prevId = curId;
				foundDupe = true;
				break;
			}
		}
			
		// Gather data for troubleshooting and log it.
		if (foundDupe) {
			String newLine = System.getProperty(I.I_2.I(1565));
			StringBuffer error = new StringBuffer(I.I_2.I(78325));
			error.append(questionId);
			error.append(I.I_2.I(78364))
			   							  .append(prevId)
			   							  .append(I.I_2.I(1718));
			
			for (int y=0; y<height; y++) {
				for (int x=0; x<width; x++) {
					cell = cells[x][y];
					
					if (cell != null) {
						long curCellId = cell.getQuestionMatrixCellId();
						
						// Every position holding the duplicated id is added to the log message
						// with its coordinates, type and text.
						if (prevId > 0 && curCellId == prevId) {
							error.append(newLine)
							     .append(I.I_2.I(78402)).append(x)
							     .append(I.I_2.I(77204)).append(y)
							     .append(I.I_2.I(78412)).append(cell.getType())
								 .append(I.I_2.I(78420))
								 .append(cell.toString())
								 .append(I.I_2.I(325));
						}
					}
				}
			}
					
			logger.warn(error.toString());
		}
		
		return foundDupe;
	}

    /**
     * A validator belongs to the cell when its min count equals cellX, its max count equals cellY,
     * and its data length and data type form one of the accepted pairs below. Group validators,
     * with data length 5, are never returned. Each call builds a new list.
     */
    public ArrayList getItemsAt(int cellX, int cellY) {
    	ArrayList list = new ArrayList();
    	QuestionValidator2 validator;
    	
    	for (int i = 0; i < validators.size(); i++) {
    		validator = (QuestionValidator2) validators.get(i);
    		
    		int type = validator.getDataType();
    		int length = validator.getDataLength();
    			    		
    		if (validator.getMinCount() == cellX && validator.getMaxCount() == cellY) {
    			switch (length) {
    				case 1: {
    					if (type == 3 
    					  || type == 7
    					  || type == 11
    					  || type == 15) {
    						
							list.add(validator);
    					}
    					
    					break;
    				}
		    				
    				case 2: {
    					if (type == 4 
    							|| type == 8
    							|| type == 13
    							|| type == 17
    							|| type == 21
    							|| type == 25
    							|| type == 29) {
    						
							list.add(validator);
    					}
    					
    					break;
    				}

    				case 7: {
    					if (type == 6) {
							list.add(validator);
    					}
    					
    					break;
    				}
    				
    				default: {
    					break;
    				}
    			}
    		}
    	}
    	
    	return list;
    }
		
    /**
     * Builds text row by row, giving each position its coordinates and a type-specific detail,
     * then appends the group count and each group in sorted order.
     */
    public String describe() {
		String msg = "";
		QuestionMatrixCell cell = null;
		String tmpStr = "";
		
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				cell = cells[x][y];
				
				if (cell == null) {
					tmpStr = x + I.I_2.I(78202) + y + I.I_2.I(78204);
				}
				else {
					switch (cell.getType()) {
						case 1:
							tmpStr = x + I.I_2.I(78202) + y + I.I_2.I(1594) + cell.getLabel();
							break;

						case 2:
							tmpStr = x + I.I_2.I(78202) + y + I.I_2.I(78210) + cell.getDropdown().getDropdownId();
							break;

						case 3:
							tmpStr = x + I.I_2.I(78202) + y + I.I_2.I(78217);
							break;
						
						case 4:
							tmpStr = x + I.I_2.I(78202) + y + I.I_2.I(78225);
							break;

						case 5:
							tmpStr = x + I.I_2.I(78202) + y + I.I_2.I(78233)
        							   + cell.getFieldSize() + I.I_2.I(1728);
							break;

						case 6:
							tmpStr = x + I.I_2.I(78202) + y + I.I_2.I(78238);
							break;

						case 7:
							tmpStr = x + I.I_2.I(78202) + y + I.I_2.I(78246);
							break;

						default:
							tmpStr = x + I.I_2.I(78202) + y + I.I_2.I(78254);
							break;
					}
				}
				
				msg += tmpStr + I.I_2.I(78263);
			}
			
			msg += I.I_2.I(68806);
		}

		msg += I.I_2.I(78265);

		int groupCount = 0;
		QuestionMatrixGroup[] groups = getGroups();
		
		msg += I.I_2.I(78301) + groupsById.size();
		// The groups array is built from the same map, so its length equals the map size that
		// bounds this loop.
		while (groupCount < groupsById.size()) {
			msg += I.I_2.I(78320) + groupCount + I.I_2.I(325);
			msg += groups[groupCount].toString();
			groupCount++;
		}
		
		return msg;
	}

	// Delete all QuestionValidator2 which is associated 
	// with deleted group 
	private void removeGroupValidators(long groupId) {
		// Matching validators are gathered first and removed with one removeAll on the list
		// getValidators returned. Only validators with data length MATRIX_VALIDATOR_TYPE are
		// considered.
		ArrayList tmpList = getValidators();
		QuestionValidator2 validator;
		ArrayList groupsList = new ArrayList();		// This is a list for all validators which needs to be removed .

		for (int i = 0; i < tmpList.size(); i++) {
			validator = (QuestionValidator2) tmpList.get(i);
			
			if (validator.getDataLength() == MatrixQuestion.MATRIX_VALIDATOR_TYPE) {
				if (validator.getRangeStart() == groupId) {
					groupsList.add(validator);
				}
			}
		}
	
		// removeAll doesn't change the order of elements in the list.
		tmpList.removeAll(groupsList);
	}
    	
    /**
     * Used when removing cells to delete all elements that are associated 
     * with that position.
     * @param columnNumber Zero based column number
     */
    private void removeItemsInColumn(int columnNumber) {
		// Loops over the current height, so callers invoke it before changing the grid's
		// dimensions.
		ArrayList columnList = new ArrayList();
		
		for (int y = 0; y < height; y++) {
			columnList.addAll(getItemsAt(columnNumber, y));
		}
	
		// removeAll doesn't change the order of the remaining elements in the list.
		validators.removeAll(columnList);
    }

    /**
     * Used when removing cells to delete all elements that are associated 
     * with that position.
     * @param rowNumber Zero based row number
     */
    private void removeItemsInRow(int rowNumber) {
		ArrayList rowList = new ArrayList();
		
		for (int x = 0; x < width; x++) {
			rowList.addAll(getItemsAt(x, rowNumber));
		}
	
		// removeAll doesn't change the order of the remaining elements in the list.
		validators.removeAll(rowList);
    }


    /**
     * Shifts the row position of all items in the given row and the rows
     * below it by shiftSize.
     * Companion method to insertRow and removeRow.
     * @param rowNumber Zero based row number
     */
    private void shiftRows(int rowNumber, int shiftSize) {
    	// All affected validators are gathered before any is changed. Shifting inside the scan
    	// would let a validator moved down one row be found and shifted again. Max count carries
    	// the row, so an insert at row 1 moves validators at rows 1 and 2 to rows 2 and 3.
    	ArrayList shiftList = new ArrayList();
    	
    	for (int y = rowNumber; y < height; y++) {
			for (int x = 0; x < width; x++) {
				shiftList.addAll(getItemsAt(x, y));
			}
		}
    	
    	for (int i = 0; i < shiftList.size(); i++) {
    		QuestionValidator2 validator = (QuestionValidator2) shiftList.get(i);
    			
    		validator.setMaxCount(validator.getMaxCount() + shiftSize);
    	}
    }
    	
    /**
     * Shifts the column position of all items in the given column and the
     * columns right of it by shiftSize.
     * Companion method to insertColumn and removeColumn.
     * @param columnNumber Zero based column number
     */
    private void shiftColumns(int columnNumber, int shiftSize) {
    	// As in shiftRows, collection comes before any change, and min count carries the column.
    	ArrayList shiftList = new ArrayList();
    	
    	for (int x = columnNumber; x < width; x++) {
			for (int y = 0; y < height; y++) {
				shiftList.addAll(getItemsAt(x, y));
			}
		}
    	
    	for (int i = 0; i < shiftList.size(); i++) {
    		QuestionValidator2 validator = (QuestionValidator2) shiftList.get(i);
    			
    		validator.setMinCount(validator.getMinCount() + shiftSize);
    	}
    }

	/**
	 * Rejects rectangles that are inverted or fall outside the grid with IllegalArgumentException.
	 * The group with id ignoreGroupId is skipped, so a group can be checked against all the
	 * others.
	 */
	public boolean overlapsGroup(int startx, int starty, int endx, int endy, long ignoreGroupId) {
		if (endx < startx || endy < starty || startx < 0 || starty < 0 || endx >= width || endy >= height) {
			throw new IllegalArgumentException(I.I_2.I(77117) + startx + 
											I.I_2.I(77204) + starty + I.I_2.I(77206) +
											endx + I.I_2.I(77204) + endy);
		}
	
		QuestionMatrixGroup[] groups = getGroups();
		QuestionMatrixGroup group = null;
		
		// Corners are inclusive, so (1,1)-(2,2) becomes Rectangle(1,1,2,2) covering columns 1 and
		// 2. Rectangle.intersects needs a shared area, so groups that only touch along an edge,
		// such as that one and (3,0)-(3,3), do not count as overlapping.
		Rectangle newGroup = new Rectangle(startx, starty, endx - startx + 1, endy - starty + 1);
		Rectangle compGroup = null;
		
		for (int i=0; i<groups.length; i++) {
			group = groups[i];
			
			if (group.getGroupId() == ignoreGroupId) {
				continue;
			}
			
			compGroup = new Rectangle(group.getStartx(),
										group.getStarty(),
										group.getEndx() - group.getStartx() + 1,
										group.getEndy() - group.getStarty() + 1);
										
			if (compGroup.intersects(newGroup)) {
				return true;
			}
		}
					
		return false;
	}
	
	private void ensureNoOverlap(int startx, int starty, int endx, int endy) throws ValidationException2 {
		// Passes 0 as the id to skip, so every current group with a nonzero id is compared.
		if (overlapsGroup(startx, starty, endx, endy, 0)) {
			throw new ValidationException2(I.I_2.I(77014));
		}
	}
	
	/**
	 * Sorts an array of QuestionMatrixGroups by upperleft corner starting 
	 * with the topmost orientation and then moving progressively left to right, 
	 * top to bottom.
	 */
    private static void sortGroups(QuestionMatrixGroup[] groups) {
    	// Arrays.asList is backed by the array, so sorting the list reorders the array in place.
    	// Groups sort by start row, then start column. For example, groups starting at (3,0),
    	// (0,2) and (1,0) sort to (1,0), (3,0), (0,2).
    	Collections.sort(Arrays.asList(groups), new Comparator() {
    		public int compare(Object arg0, Object arg1) {
				QuestionMatrixGroup group1 = (QuestionMatrixGroup) arg0;
				QuestionMatrixGroup group2 = (QuestionMatrixGroup) arg1;
				
				if (group1.getStarty() == group2.getStarty()
						&& group1.getStartx() == group2.getStartx()) {
					
					return 0;
				}
				
				// Ascending order: by row first, then by column
				if (group1.getStarty() > group2.getStarty()) {
					return 1;
				}
				else if (group1.getStarty() < group2.getStarty()) {
					return -1;
				}
				else if (group1.getStarty() == group2.getStarty()) {
					if (group1.getStartx() > group2.getStartx()) {
						return 1;
					}
					else if (group1.getStartx() < group2.getStartx()) {
						return -1;
					}
				}
	
				return 0;	// equal
    		}
    	});
	}
}
