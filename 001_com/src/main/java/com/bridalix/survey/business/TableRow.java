package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.HashMap;

//#/** Represents a row of a table: a list of cells spanning the columns
//#	startIndex to endIndex, plus a header and a set of attributes.
//#*/
public class TableRow implements Cloneable {
		//#/* 	A flag that tells whether this row contains valid data.
	//#			The initial value of this variable is true, and is
	//#			changed to false if updateValidity() finds that
	//#			the row contains invalid data.
	//#	*/
	private boolean valid;

	private static final Logger logger = Logger.getLogger(Convenience.Strings.get(1698));
		//#/* The position of this row. */
	private long position;

	private boolean pinned;

		//#/* The header of this row. */
	private PipingString header;

		//#/*	The label of this row. */
	private String label;

		//#/*	This row's delimiter. */
	private String delimiter;

		//#/*	The padding of this row. */
	private String padding;

		//#/*	The spacing of this row. */
	private int spacing;

		//#/*	Whether the cells in this row are wrapped (true)
	//#	or not (false).
	//#*/
	private boolean wrapped;

		//#/*	The attributes of this row (name to value). */
	protected HashMap attributes;

		//#/* The cells of this TableRow object. */
	protected PipingStringList cells;

		//#/* 	The column index of the first cell of this row. */
	private int startIndex;

	private int endIndex;

	public TableRow(int startIndex, int endIndex) throws IllegalArgumentException {
		logger.debug(Convenience.Strings.get(95343) + startIndex + Convenience.Strings.get(95410) + endIndex);
		
		// Check the start and end indices. A start index that is
		// greater than the end index is only allowed for the pairs
		// [0, -1] (an empty row) and [1, 0].
		if (startIndex > endIndex && !(startIndex==0 && endIndex==-1) && !(startIndex==1 && endIndex==0))
			throw new IllegalArgumentException(Convenience.Strings.get(95417) + startIndex + Convenience.Strings.get(95463) + endIndex + Convenience.Strings.get(325));

		setStartIndex(startIndex);
		setEndIndex(endIndex);

		attributes = new HashMap();
		cells = new PipingStringList(5);
		// A new row starts pinned and valid, with spacing 12. isCompatibleWith compares pinned, so
		// freshly built rows match on it until setPinned is called.
		pinned = true;
		padding = Convenience.Strings.get(95494);
		spacing = 12;
		valid = true;
	}

	public TableRow(long position, int startIndex, int endIndex) throws IllegalArgumentException {
		this(startIndex, endIndex);

		setPosition(position);
	}
	
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies field references, so header, label, delimiter and padding stay shared
		// with the original. attributes gets a shallow HashMap copy, whose keys and values remain
		// shared, and cells is replaced by cells.clone().
		TableRow that = (TableRow) super.clone();
		
		if (this.attributes != null) that.attributes = (HashMap) this.attributes.clone();
		if (this.cells != null) that.cells = (PipingStringList) this.cells.clone();
				
		return that;
	}
	
	public boolean isValid() {
		return valid;
	}

	//#/* Copies the contents of the given row into this row object.
	//#	The header and each cell are only replaced where both this row
	//#	and the given row have non-empty text.
	//#*/
	public void copyFrom(TableRow that) {
		logger.debug(Convenience.Strings.get(95301));
		// The header is only considered when this row already has one, so a missing header here is
		// never filled from that.
		if (!(this.header == null || this.header.equals("")))
		{
			String thatHeader = that.getHeaderText();
			if (!(thatHeader == null || thatHeader.equals("")))
			{
				this.setHeaderText(thatHeader);
			}
		}

	    PipingStringList thoseCells = that.getCells();
		// Only indices present in both rows are visited. Extra cells on either side are left
		// untouched, and blank cells in this row are never filled.
		for (int i = 0; i < this.cells.size() && i < thoseCells.size(); i++)
		{
			PipingString thisCell = this.cells.get(i);
			if (thisCell == null || Utilities.isNullOrEmpty(thisCell.toString()))
			{
				// This cell is blank; it is left as is.
				continue;
			}
			PipingString thatCell = thoseCells.get(i);
			if (!(thatCell == null || Utilities.isNullOrEmpty(thatCell.toString())))
			{
				// Both cells are non-blank; thatCell takes the place of thisCell.
				this.setCellText(i, thatCell.toString());
			}
		}		
	}
	
	//#/* Replaces the header (if the given row has one) and every
	//#	non-empty cell of this row with the given delimiter.
	//#*/
	public void mergeWith(TableRow that, String delimiter) {
		String thatHeader = that.getHeaderText();
		if (thatHeader != null && !thatHeader.equals("")) {
			this.setHeaderText(delimiter);
		}

		for (int i = 0; i < this.cells.size(); i++) {
			// Only this row's cells decide what is overwritten. The cells of that are never read,
			// and the delimiter argument is used rather than the delimiter field.
			if (!PipingString.isNullOrEmpty(this.cells.get(i)))
			{
				this.setCellText(i, delimiter);			
			}
		}
	}

	//#/* Inserts the given attribute into this TableRow's attributes.
	//#*/
	public void putAttribute(String name, String value)
	{
		attributes.put(name, value);
	}

	//#/* Sets the column index of the first cell in this row.
	//#*/
	public void setStartIndex(int startIndex)
	{
		this.startIndex = startIndex;
	}
	
	//#/**
	//#	Sets or clears the valid flag for this row. 
	//#*/
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}
	
	public void setCells(PipingStringList cells) {
		// Keeps the given list itself, so later cell edits on this row change that list too.
		this.cells = cells;
	}

	//#/** Inserts a new cell with the given text at the given index.
	//#*/
	public void setCell(int colIndex, String text)
	{
		cells.insert(colIndex, PipingString.createPipingString(text));		
	}
	
	//#/** Sets the text of the specified cell of this row, adding empty
	//#	cells up to the given index where needed. If the text is null,
	//#	the cell is set to null.
	//#*/
	public void setCellText(int colIndex, String text)
	{
		// A negative index is rejected before any padding is done.
		if (colIndex < 0)
		{
			throw new IllegalArgumentException (Convenience.Strings.get(95254) + colIndex);
		}
		
		// Pads with null cells until colIndex exists. For example, with 2 cells, setCellText(4,
		// "x") inserts nulls at 2, 3 and 4, then sets cell 4, which leaves 5 cells.
		for (int i = cells.size(); i <= colIndex; i++) cells.insert(i, null);
		if (text != null)
			cells.set(colIndex, PipingString.createPipingString(text));
		else
			cells.set(colIndex, null);
	}
	
		

	//#/** Deletes the specified cell from the row. This does not
	//#	affect the startIndex or endIndex.
	//#*/
	public void removeCell(int colIndex)
	{
		cells.remove(colIndex);
	}
	
	//#/** Joins the cell [i] with its right-hand neighbor [i+1] into
	//#	a single cell at [i].
	//#*/
	public void joinCells(int colIndex)
	{
		if (colIndex >= 0)
		{
			// Save the text of the 2 cells.
			String text1 = "";
			String text2 = "";
			if (colIndex < cells.size())
			{
				text1 = getCellText(colIndex);
				if (text1 == null) text1 = "";
			}
			if (colIndex+1 < cells.size())
			{
				text2 = getCellText(colIndex+1);
				if (text2 == null) text2 = "";
			}
			String separator = Convenience.Strings.get(95245);
			
			// Delete the 2 cells and merge them to one.
			removeCell(colIndex);
			if (colIndex < cells.size()) removeCell(colIndex);

			if (text1.trim().equals("") && text2.trim().equals(""))
			{
				// When both texts are blank, the joined cell is created from null text.
				setCell(colIndex, null);
			}
			else
			{
				// We only add the separator if both strings
				// are significant (i.e. non-empty).
				if (!text1.trim().equals("") && !text2.trim().equals(""))
				{
					text1 += separator;
				}
				setCell(colIndex, text1 + text2);
			}
		}
	}
	
	public void setPosition(long position)
	{
		this.position = position;
	}
	
	//#/** Sets the header of the row. */
	public void setHeaderText(String header) {
		this.header = PipingString.createPipingString(header);
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public void setPadding(String padding) {
		this.padding = padding;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setWrapped(boolean wrapped) {
		this.wrapped = wrapped;
	}
	
	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	//#/* Checks the text of the header plus the text of all cells
	//#	for a forbidden pattern. If there is a hit, the row is
	//#	declared invalid.
	//#*/
	public void updateValidity()
	{
		// The header is checked before the cells, and the first hit returns. With no hit, valid is
		// set back to true, which undoes an earlier setValid(false).
		String pattern = Convenience.Strings.get(92590);
		logger.debug(Convenience.Strings.get(94975) + this.position);
		
		if (this.header != null)
		{
			if (header.indexOf(pattern) != -1)
			{
				valid = false;
				logger.debug(Convenience.Strings.get(95060) + this.position);
				return;
			}
		}
		
		for (int i = 0; i < cells.size(); i++)
		{
			boolean isForbidden = false;
			String cellText = getCellText(i);

			if (cellText != null && cellText.indexOf(pattern) != -1)
			{
				isForbidden = true;
			}
			if (isForbidden)
			{
				valid = false;
				logger.debug(Convenience.Strings.get(95149) + i + Convenience.Strings.get(95207) + this.position);
				return;
			}
		}


		// Row seems to be OK.
		valid = true;
	}
	
  	public String getAttribute(String name)
	{
		return (String) attributes.get(name);
	}
	
	/**
	 * Returns the live map rather than a copy, so changes made by the caller affect this row.
	 */
	public HashMap getAttributes()
	{
		return attributes;
	}
  	
	public void removeAttribute(String name)
	{
		attributes.remove(name);
	}
	
	//#/* Returns the column index of the first cell in this row.
	//#*/
	public int getStartIndex()
	{
		return startIndex;
	}
	
	public boolean isPinned() {
		return pinned;
	}

	/**
	 * Returns the live list, so changes made by the caller affect this row's cells.
	 */
	public PipingStringList getCells() {
		return cells;
	}
	
	public int getCellCount() {
		return cells.size();
	}
	
	//#/** Returns the cell index that corresponds to the given column
	//#	index, counting columns from startIndex, or -1 if none matches.
	//#*/
	public int findCellIndex(int index) {
		int i, colIndex = -1;

		int colIndex0 = this.getStartIndex();
		// Cell i is matched to column startIndex + i, starting from cell 0. With startIndex 3,
		// index 4 gives 1. A row without cells always gives -1.
		for (i = 0; i < cells.size(); i++)
		{
			if (colIndex0 == index)
			{
				colIndex = i;
			}
			colIndex0++;
		}
		
		return colIndex;
	}
	
	//#/** Finds the text of the given cell index in this row.
	//#	The index is 0-based: index 0 is the first cell. 
	//#*/
	public String getCellText(int cellIndex) {
		// Only the upper bound is checked. Beyond the last cell null is returned, which
		// updateValidity skips and joinCells treats as blank.
		if (cellIndex >= cells.size()) {
			return null;
		} else {
			return PipingString.toString(cells.get(cellIndex));
		}
	}
	
	//#/** Finds the cell of the given cell index in this row.
	//#	The index is 0-based: index 0 is the first cell.
	//#*/
	public PipingString getCell(int cellIndex) {
		if (cellIndex >= cells.size()) {
			return null;
		} else {
			return cells.get(cellIndex);
		}
	}
	
	public long getPosition()
	{
		return position;
	}
	
	public String getHeaderText() {
		return PipingString.toString(header);
	}
	
	public PipingString getHeader() {
		return header;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getDelimiter() {
		return delimiter;
	}
	
	public String getPadding() {
		return padding;
	}
	
	public int getSpacing() {
		return spacing;
	}
	
	public boolean isWrapped() {
		return wrapped;
	}
	
	//#/*	Returns the column index of the last cell of this row.
	//#*/
	public int getEndIndex()
	{
		return endIndex;
	}
	
	//#/* Checks whether the given index is contained in this row.
	//#	The check is carried out by comparing the given index
	//#	against startIndex and endIndex.
	//#*/
	public boolean containsIndex(int index)
	{
		// Both ends are inclusive. The result is false for every index on an inverted row such as
		// [0, -1] or [1, 0].
		if (index >= startIndex && index <= endIndex)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	//#/** Decrements the values of startIndex and endIndex by 1.
	//#	No error checking is performed here.
	//#*/
	public void shiftLeft() {
		// Nothing stops startIndex from going below 0. [0, -1] becomes [-1, -2], which isEmpty no
		// longer reports as empty.
		startIndex--;
		endIndex--;
	}

	//#/** Increments the values of startIndex and endIndex by 1.
	//#*/
	public void shiftRight() {
		// Applied to an empty row [0, -1], this gives [1, 0], the other inverted pair the
		// constructor accepts. isEmpty then reports false.
		startIndex++;
		endIndex++;
	}

	//#/** Finds whether this row is empty, i.e. has
	//#	startIndex = 0 and endIndex = -1.
	//#*/
	public boolean isEmpty() {
		if (startIndex == 0 && endIndex == -1)
			return true;
		else
			return false;
	}

	//#/** Decides whether the passed row is compatible with this row
	//#	by checking whether their indices, flags and cell counts match.
	//#*/
	public boolean isCompatibleWith(TableRow other) {
		// Checks run in this order, and the first mismatch is logged and returns false. Position,
		// header, label, attributes and cell contents are not compared.
		if (this.startIndex != other.getStartIndex()) {
			logger.debug(Convenience.Strings.get(94715));
			return false;
		}
		else if (this.endIndex != other.getEndIndex()) {
			logger.debug(Convenience.Strings.get(94766));
			return false;
		}
		else if (this.pinned != other.isPinned()) {
			logger.debug(Convenience.Strings.get(94815));
			return false;
		}
		else if (this.wrapped != other.isWrapped()) {
			logger.debug(Convenience.Strings.get(94863));
			return false;
		}
		else if (this.cells.size() != other.getCells().size()) {
			logger.debug(Convenience.Strings.get(94921));
			return false;
		}
		else {
			return true;
		}
	}
	
	
}
