/*
 * Describes one input field embedded in an option's text between "<<#" and "#>>", holding its
 * type, size, dropdown options, data variable and stored tag string. parse builds an instance from
 * the option text and accepts only one such tag per text. The comparison methods check type and
 * size, and for dropdowns the options too; isEqual is stricter than isEquivalent.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

import java.io.Serializable;

public class QuestionTagField implements Serializable, Cloneable {
	protected static Logger log = com.bridalix.survey.util.Logger.getLogger("com.bridalix.survey.business.QuestionTagField");
    public static final int DROPDOWN = 1;
    public static final int CHECKBOX = 2;
    public static final int TEXT = 3;
    public static final int NUMERIC_INT = 4;
    public static final int NUMERIC_DEC = 5;
    public static final String OPEN_DELIM = "<<#";
    public static final String CLOSE_DELIM = "#>>";
    private static final String TEXT_TYPE_CODE = "TXT";
    
    /**
     * The type code is the first three characters between the delimiters; the rest is the field
     * size.
     */
    private static final int TYPE_CODE_LENGTH = 3;

    
    private long tagFieldId;
    private int tagFieldType;
    private int fieldSize;
    private String dataVar;
    private Dropdown dropdownOptions;
    
    private String tagString;
    
    /**
     * Resets the id to 0 on the copy and clones the dropdown so edits to it don't reach the
     * original; the other fields are copied as they are.
     */
    public Object clone() {
		try {
			QuestionTagField copy = (QuestionTagField) super.clone();
			copy.tagFieldId = 0;
			if (dropdownOptions != null) {
				copy.dropdownOptions = (Dropdown) dropdownOptions.clone();
			}
			return copy;
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}

    /**
     * Returns null for null or blank text or when either delimiter is missing. Example: "Other
     * <<#TXT20#>>" has the opening delimiter at 6 and the closing one at 14, so the content is
     * "TXT20", giving type TEXT and size 20. A code other than TXT still returns a field, with
     * type and size left at 0. Any failure, such as a non-numeric size or content shorter than
     * three characters, is wrapped in a BusinessException.
     */
    public static QuestionTagField parse(String optionText) 
    {
		if (optionText == null || optionText.trim().equals("")) {
		    return null;
		}
		
		int openTagIndex = 0;
		int closeTagIndex = 0;
		QuestionTagField tagField = null;
	    
		try 
		{
		    openTagIndex = optionText.indexOf(OPEN_DELIM);
		    if (openTagIndex < 0) return null;
		    closeTagIndex = optionText.indexOf(CLOSE_DELIM);
		    if (closeTagIndex < 0) return null;
		    
		    tagField = new QuestionTagField();
		    
		    // text between the delimiters: type code followed by the field size
		    String tagFieldString = optionText.substring(openTagIndex + 3, closeTagIndex);
		    String tagFieldType = tagFieldString.substring(0, TYPE_CODE_LENGTH);
		    String tagFieldSize = tagFieldString.substring(TYPE_CODE_LENGTH, tagFieldString.length());
		    
		    if (tagFieldType.equalsIgnoreCase(TEXT_TYPE_CODE)) 
		    {
			    tagField.setTagFieldType(QuestionTagField.TEXT);
                tagField.setFieldSize(new Integer(tagFieldSize).intValue());
		    } 
		    
            // only one tag field is allowed in the text
		    int newOpenTagIndex = optionText.indexOf(OPEN_DELIM, closeTagIndex);
		    if (newOpenTagIndex > 0) {
                throw new com.bridalix.survey.business.BusinessException("QuestionTagField.parseOptionText(): More than one tag field is found for multiple option.");
		    }
		} 
		catch (Exception e) {
		    throw new BusinessException("QuestionTagField.parseOptionText()\n" + e.toString());
		}
		
		return tagField;
    }
    
    public void setTagString(String tagString) {
        this.tagString = tagString;
    }

    public void setTagFieldId(long tagFieldId) {
        this.tagFieldId = tagFieldId;
    }

    public void setDropdownOptions(Dropdown dropdown) {
        this.dropdownOptions = dropdown;
    }

    public void setTagFieldType(int tagFieldType) {
        this.tagFieldType = tagFieldType;
    }

    public void setFieldSize(int fieldSize) {
        this.fieldSize = fieldSize;
    }

    public long getTagFieldId() {
        return tagFieldId;
    }

    public Dropdown getDropdownOptions() {
        return dropdownOptions;
    }

    public String getTagString() {
        return tagString;
    }

    public int getTagFieldType() {
        return tagFieldType;
    }

    /**
     * getFieldType, getElementType and getAnswerType all return the same tag field type as
     * getTagFieldType.
     */
    public int getFieldType() {
        return tagFieldType;
    }

    public int getElementType() {
        return tagFieldType;
    }

    public int getAnswerType() {
        return tagFieldType;
    }

    public int getFieldSize() {
        return fieldSize;
    }
    
    /**
     * The data variable, tag string and id are not compared. For DROPDOWN fields this object's
     * dropdown options must be set, since their settings are compared.
     */
    public boolean isEquivalent(QuestionTagField questionTagField) {
    	if (tagFieldType != questionTagField.getTagFieldType()) {
    		log.debug("QuestionTagField.isEquivalent(): false (tagFieldType)");
    		return false;
    	}
    	
    	if (fieldSize != questionTagField.getFieldSize()) {
    		log.debug("QuestionTagField.isEquivalent(): false (fieldSize)");
    		return false;
    	}
    	
    	if (tagFieldType == DROPDOWN) {
    		if (!dropdownOptions.isEquivalentSettings(questionTagField.getDropdownOptions())) {
    			log.debug("QuestionTagField.isEquivalent(): false (dropdowns equivalency)");
    			return false;
    		}
    	}
    	
    	return true;
    }

    /**
     * Runs all the isEquivalent checks first, then for dropdowns also compares the options
     * themselves through Dropdown.isEquivalent.
     */
    public boolean isEqual(QuestionTagField questionTagField) {
    	// See if other comparisons will return false by calling isEquivalent().
    	if (!isEquivalent(questionTagField)) {
    		return false;
    	}

    	// See dropdowns are the same.
    	if (tagFieldType == DROPDOWN) {
    		if (!dropdownOptions.isEquivalent(questionTagField.getDropdownOptions())) {
    			log.debug("QuestionTagField.isEqual(): false (dropdowns equivalency)");
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    public boolean isCheckbox() {
    	return tagFieldType == CHECKBOX;
    }

	public String getDataVar() {
		return dataVar;
	}

	public void setDataVar(String dataVar) {
		this.dataVar = dataVar;
	}
}
