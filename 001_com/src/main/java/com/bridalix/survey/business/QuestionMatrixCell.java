/*
 * Describes one cell of a matrix question: a type code from the constants below plus the label,
 * field size, dropdown, colours and name that type uses. The comparison methods pair a cell with
 * its counterpart in another version: isEquivalent decides whether the structure matches,
 * compareAndKeepText copies non-empty text across, and setAllTexts overwrites text with one value,
 * touching only labels and dropdowns. changeType switches the type and clears the type-specific
 * fields.
 */
package com.bridalix.survey.business;

import java.io.Serializable;

import org.apache.log4j.Logger;

public  class QuestionMatrixCell implements Cloneable, Serializable
{
	private static final Logger log = Logger.getLogger(Strings.StringTable.get(1698));
	public static final int LABEL = 1;
	public static final int DROPDOWN = 2;
	public static final int CHECKBOX = 3;
	public static final int RADIO = 4;
	public static final int TEXT = 5;
	public static final int NUMERIC_INT = 6;
	public static final int NUMERIC_DEC = 7;
	public static final int IMAGE = 8;

	// members
	private long questionMatrixCellId;
	/**
	 * Zero until set, which matches none of the constants, so every type test, including
	 * isInputCell, returns false for a fresh cell.
	 */
	private int matrixCellType;
	private PipingString label;
	private int fieldSize;
	private Dropdown dropdown;
	private String backgroundColor;
	private String textColor;
	private String name;

	/**
	 * super.clone copies every field by reference; the copy then gets id 0 and its own dropdown
	 * clone, so editing the copy's dropdown leaves this one alone while the label reference stays
	 * shared.
	 */
	public Object clone()
	{
		QuestionMatrixCell newMatrixCell;
		try
		{
			newMatrixCell = (QuestionMatrixCell) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e); // the class is Cloneable
		}

		newMatrixCell.questionMatrixCellId = 0;
		if (dropdown != null)
		{
			newMatrixCell.dropdown = (Dropdown) dropdown.clone();
		}

		return newMatrixCell;
	}

	public void setQuestionMatrixCellId(long newQuestionMatrixCellId)
	{
		questionMatrixCellId = newQuestionMatrixCellId;
	}

	public void setMatrixCellType(int newMatrixCellType)
	{
		matrixCellType = newMatrixCellType;
	}

	public void setLabel(String newLabel)
	{
		label = PipingString.createPipingString(newLabel);
	}

	public void setFieldSize(int newFieldSize)
	{
		fieldSize = newFieldSize;
	}

	public void setDropdown(Dropdown newDropdown)
	{
		dropdown = newDropdown;
	}

	public void setBackgroundColor(String newBackgroundColor)
	{
		backgroundColor = newBackgroundColor;
	}

	public void setTextColor(String newTextColor)
	{
		textColor = newTextColor;
	}

	public long getQuestionMatrixCellId()
	{
		return questionMatrixCellId;
	}

	public int getType()
	{
		return matrixCellType;
	}

	public String getLabel()
	{
		return PipingString.toString(label);
	}

	public PipingString getLabelAsPipingString()
	{
		return label;
	}

	public int getFieldSize()
	{
		return fieldSize;
	}

	public Dropdown getDropdown()
	{
		return dropdown;
	}

	public String getBackgroundColor()
	{
		return backgroundColor;
	}

	public String getTextColor()
	{
		return textColor;
	}

	public boolean isEquivalent(QuestionMatrixCell newMatrixCell)
	{
		// Only structure is compared, never labels, colours or names. Types must match first;
		// DROPDOWN then compares dropdowns, which needs this cell's dropdown to be set, the text
		// and numeric types compare fieldSize, and every other type counts as equivalent once the
		// types agree.
		if (matrixCellType != newMatrixCell.getType())
		{
			log.debug(Strings.StringTable.get(76703));
			return false;
		}

		// if same type, then test for differences
		switch (matrixCellType)
		{
			// label requires no test

			case DROPDOWN:
				if (!dropdown.isEquivalent(newMatrixCell.getDropdown()))
				{
					log.debug(Strings.StringTable.get(76761));
					return false;
				}
				else
				{
					break;
				}

			case TEXT:
				if (fieldSize != newMatrixCell.getFieldSize())
				{
					log.debug(Strings.StringTable.get(76826));
					return false;
				}
				else
				{
					break;
				}

			case NUMERIC_INT:
				if (fieldSize != newMatrixCell.getFieldSize())
				{
					log.debug(Strings.StringTable.get(76884));
					return false;
				}
				else
				{
					break;
				}

			case NUMERIC_DEC:
				if (fieldSize != newMatrixCell.getFieldSize())
				{
					log.debug(Strings.StringTable.get(76949));
					return false;
				}
				else
				{
					break;
				}
			case CHECKBOX:
				break;
		}
		return true;  // they must be equivalent
	}

	public void compareAndKeepText(QuestionMatrixCell newMatrixCell)
	{
		if (newMatrixCell == null)
		{
			return;
		}

		if (getType() != newMatrixCell.getType())
		{
			return;
		}

		if (getType() == LABEL) // label only
		{
			String newLabel = newMatrixCell.getLabel();

			// A null or empty label on the other cell leaves this label as it is.
			if (newLabel != null && !(newLabel.equals("")))
			{
				setLabel(newLabel);
			}
			return;
		}

		if (getType() == DROPDOWN) // dropdown needs recursive call
		{
			// This cell's dropdown must be set, since the call is made on it without a null check.
			getDropdown().compareAndKeepText(newMatrixCell.getDropdown());
			return;
		}

		return;
	}

	public void setAllTexts(QuestionMatrixCell newMatrixCell, String newText)
	{
		if (getType() == LABEL)
		{
			// The other cell decides: newText replaces this label only when the other label is
			// non-blank after trimming, so a blank counterpart stays blank; newMatrixCell itself
			// must not be null.
			if (newMatrixCell.getLabel() != null && !(newMatrixCell.getLabel().trim().equals("")))
			{
				setLabel(newText);
			}
			return;
		}

		if (getType() == DROPDOWN)
		{
			Dropdown dropdown = getDropdown();

			if (dropdown != null)
			{
				dropdown.setAllTexts(newMatrixCell.getDropdown(), newText);
			}
			return;
		}
	}

	// sets the type and resets the type specific fields; returns false if the type is unchanged
	public boolean changeType(int matrixCellType)
	{
		if (this.matrixCellType == matrixCellType)
		{
			return false;
		}

		// The label becomes an empty PipingString, fieldSize 0, dropdown null and textColor empty;
		// backgroundColor, name and the id survive the change.
		this.matrixCellType = matrixCellType;
		label = new PipingString("");
		fieldSize = 0;
		dropdown = null;
		textColor = "";

		return true;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isCheckbox()
	{
		return (matrixCellType == CHECKBOX);
	}

	public boolean isDropdown()
	{
		return (matrixCellType == DROPDOWN);
	}

	public boolean isNumeric()
	{
		return (matrixCellType == NUMERIC_DEC
                || matrixCellType == NUMERIC_INT);
	}

	public boolean isText()
	{
		return (matrixCellType == TEXT);
	}

	public boolean isRadioButton()
	{
		return (matrixCellType == RADIO);
	}

	public boolean isInputCell()
	{
		// True for radio, checkbox, text, dropdown and both numeric types; LABEL, IMAGE and
		// unknown codes give false.
		return (isRadioButton() || isCheckbox()
                || isText() || isDropdown()
                || matrixCellType == NUMERIC_INT
                || matrixCellType == NUMERIC_DEC);
	}

	// ===== The names 003's callers use, and the cell's formula, help text and data variable.
	private String formula;
	private String helpText;
	private String dataVar;

	/**
	 * getCellId, setCellId and setType read and write the same fields as getQuestionMatrixCellId,
	 * setQuestionMatrixCellId and setMatrixCellType.
	 */
	public long getCellId() { return questionMatrixCellId; }

	public void setCellId(long cellId) { questionMatrixCellId = cellId; }

	public void setType(int type) { matrixCellType = type; }

	/** The formula whose result a numeric cell shows; null or empty for none. */
	public String getFormula() { return formula; }

	public void setFormula(String formula) { this.formula = formula; }

	public String getHelpText() { return helpText; }

	public void setHelpText(String helpText) { this.helpText = helpText; }

	/** The name exports give the cell's answer; null until set. */
	public String getDataVar() { return dataVar; }

	public void setDataVar(String dataVar) { this.dataVar = dataVar; }

	/** The labels of the two cells are equal; a missing cell is not. */
	public boolean isTextEqual(QuestionMatrixCell cell)
	{
		return cell != null && PipingString.areEqual(label, cell.getLabelAsPipingString());
	}

}
