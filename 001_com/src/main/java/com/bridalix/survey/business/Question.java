package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.RandomTextGenerator;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Question holds the texts, settings, tag fields and validators of a question. Its choices are
 * kept as ChoiceSelection objects.
 */
public class Question implements Cloneable {
	
	protected static final Logger log = Logger.getLogger(StringTable.getString(1698));

		
	public static final int QUESTION_TEXT = 0,
						    QUESTION_RATING = 1,
						    QUESTION_NUMERIC = 2,
						    QUESTION_MULTIPLE = 3,
							QUESTION_MATRIX = 4,
							QUESTION_DROPDOWN = 5;
		
	/** 
	 * Opening closing tag parts for piping.
	 */
	public static final String PIPE_CLOSE = "#>>", 
							   PIPE_OPEN = "<<#",
							   PIPE_PATTERN = "<<#.+?#>>";
							 
	
	public static final String PANEL_ATTRIBUTE_ID = "panelAttributeId";	
		
	public static final int TAG_TYPE_DROPDOWN = 1,
							 TAG_TYPE_DEFAULT = 0;
															
							
	private static final int INITIAL_TAG_CAPACITY = 3,
							INITIAL_VALIDATOR_CAPACITY = 5,
							FLAG_ENABLED = 1;

	
	protected ArrayList choices; 
	protected String contentText, pipingSource;	
	protected int textLimit;
	protected PipingString questionText;
	protected int flagMask;
	protected boolean strictMode;
	protected int displayMode;
	protected long questionId;
	protected String defaultLabel;
	protected PipingString dropdownSource;
	protected int dropdownLabelType;
	protected String errorMessage, itemName;
	protected int itemValue;
	protected boolean exportable;
	protected ArrayList validators;
	protected int tagFieldType;
	protected boolean valid;
	protected String tagId;
	protected boolean grouped;
	
	private boolean isEquivalent; 
	
	private long intextValidatorId;
	
	protected ArrayList tagFields; // (of QuestionTagField)
	
	
	
	//-------------------------------------------------------------------------------------------------
	
	
	/* Caches of cloned tag fields and of their cloned intext validators (keyed by tag id).
	 * They are rebuilt on access when the dropdown tags were changed after the last build.
	 */
	protected ArrayList tagFieldCache; // (of QuestionTagField)
	protected HashMap validatorCache; // (each populated as ArrayList)

	// ---------------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------------	

	public Question() {
		questionId = -1;
		dropdownLabelType = 0;
		dropdownSource = new PipingString(""); 
		defaultLabel = StringTable.getString(151865);
		exportable = true;
		valid = true;		

		displayMode = 3;
		textLimit = 50;
		flagMask = 0xFF;
		strictMode = false; 
						
		itemName = "";
		errorMessage = "";
		
 		this.tagFieldCache = new ArrayList(INITIAL_TAG_CAPACITY);
		this.validatorCache = new HashMap(INITIAL_TAG_CAPACITY);
		this.tagFields = new ArrayList(INITIAL_TAG_CAPACITY);
				
		validators = new ArrayList(INITIAL_VALIDATOR_CAPACITY);
		choices = new ArrayList(1);
		
		// Each new question gets a random 10-character tag id. The copy constructor overwrites it.
		tagId = RandomTextGenerator.generateText(10);
					
	}
    
    public Question(long qid){
        this();
        questionId = qid;
        
    }
    
    /**
	 * Creates a question based on another question. The tag field list and
	 * the caches are shared with the other question; only its range
	 * validators are taken over.
	 */
	public Question(Question other) {
		// This constructor and setTagFields create its own validator list. The range validators
		// added to it are the other question's objects, not copies.
		this();
		setEquivalent(other.isEquivalent());
		setContentText(other.getContentText());
		setPipingSource(other.getPipingSource());
		setTextLimit(other.getTextLimit());
		setQuestionText(other.getQuestionText());
		setFlagMask(other.getFlagMask());
		setStrictMode(other.isStrictMode());
		setDisplayMode(other.getDisplayMode());
		setValid(other.isValid());
		setQuestionId(other.getQuestionId());
		setDefaultLabel(other.getDefaultLabel());
		setDropdownLabelType(other.getDropdownLabelType());
		setDropdownSource(other.getDropdownSourceText());
		// Replaces the random tag id made by this().
		setTagId(other.getTagId());
		setErrorMessage(other.getErrorMessage());
		setItemName(other.getItemName());
		setItemValue(other.getItemValue());
		setExportable(other.isExportable());
		setTagFieldType(other.getTagFieldType());						
		// The same list object is used, so tag fields added through either question show up in
		// both.
		this.tagFields = other.getTagFields();
		this.addValidators(other.findRangeValidators());
		
		// The caches are shared, but the stamps are not, so each question decides on its own when
		// to rebuild the common caches.
		this.tagFieldCache = other.tagFieldCache;
		this.validatorCache = other.validatorCache;
		
	}	
	
	/**
	 * A question is valid if none of its fields contain the placeholder text
	 * checked by updateValidity().
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Merges the texts of the other question into this question: a non-empty
	 * field of this question is replaced by the other question's non-empty
	 * value. Dropdowns of the tag fields and validator error texts are merged too.
	 */
	public void mergeFrom(Question other) {
		
		log.debug(StringTable.getString(184832));
		
		if (this.questionText != null && !this.questionText.equals("")) {
			String s = other.getQuestionText();
			if (s != null && !s.equals(""))
				this.setQuestionText(s);				
		}
		
		if (this.dropdownSource != null && !this.dropdownSource.equals("")) {
			String s = other.getDropdownSourceText();
			if (s != null && !s.equals(""))
				this.setDropdownSource(s.toString());
		}
		
		if (this.errorMessage != null && !this.errorMessage.equals("")) {
			String s = other.getErrorMessage();
			if (s != null && !s.equals(""))
				this.setErrorMessage(s);
		}
		
		if (this.itemName != null && !this.itemName.equals("")) {
			String s = other.getItemName();
			if (s != null && !s.equals(""))
				this.setItemName(s);
		}	
		
		mergeTagFields(other.getTagFields());
		applyValidatorErrors(other.getValidators());
	}
	
	
	/**
	 * Merges the dropdowns of the given tag fields into the dropdowns of this question's tag fields.
	 * @param f tag fields of the other question
	 */
	protected void mergeTagFields(ArrayList f){
		
		
		// Merge tagFields
		for (int i = 0; i < f.size() && i < tagFields.size(); i++) {
			// Tag fields are paired by position. Fields beyond the shorter list are left as they
			// are.
			QuestionTagField otherField = (QuestionTagField) f.get(i);
			QuestionTagField tagField = (QuestionTagField) this.tagFields.get(i);
			if (otherField.getTagFieldType() == TAG_TYPE_DROPDOWN && tagField.getTagFieldType() == TAG_TYPE_DROPDOWN) {
				Dropdown thisDropdown = tagField.getDropdown();
				// Every text of this dropdown is set to the text of StringTable entry 92590 before
				// compareAndKeepText runs. A label or item name still holding that text afterwards
				// makes updateValidity() mark the question invalid.
				thisDropdown.setAllTexts(thisDropdown, StringTable.getString(92590));
				Dropdown otherDropdown = otherField.getDropdown();				
				thisDropdown.compareAndKeepText(otherDropdown);
			}
		}
	}
	
	
	/**
	 * Resets the error texts of this question's validators and copies the
	 * non-blank error texts of compatible validators from the given list.
	 * @param errors validators of the other question
	 */
	protected void applyValidatorErrors(ArrayList errors)
	{
		
		// Try to match other validators with this 
		for(int i= 0; i< validators.size(); i++) {
			final DataValidator thisValidator = (DataValidator) validators.get(i);
			// The error text is reset to the same text before matching, so a validator with no
			// compatible, non-blank counterpart stays marked. When several match, the last one in
			// the list wins.
			thisValidator.setErrorText(StringTable.getString(92590));
			for (int j = 0; j < errors.size(); j++) {
				final DataValidator otherValidator = (DataValidator) errors.get(j);
				// Null entries in the other list are skipped.
				if (otherValidator == null)
					continue;
				final boolean compatible = thisValidator.isCompatibleWith(otherValidator);
				if (compatible) {
					String s = otherValidator.getErrorMessage();
					if (s != null && !s.trim().equals(""))
						thisValidator.setErrorText(s);							
				}				
			}
		}
	}
	
	/**
	 * Sets the given text into every field of this question for which the
	 * other question has a non-empty value, including dropdown labels and
	 * items of the tag fields and validator error texts.
	 * @param other question whose non-empty fields are marked
	 * @param error text to set
	 */
	public void mergeFrom(Question other, String error) {
		
		// Merge general fields
		
		String s = other.getQuestionText();
		if (s != null && !s.equals(""))
			setQuestionText(error);
		
		s = other.getDropdownSourceText();
		if (s != null && !s.equals(""))
			setDropdownSource(error);
		
		s = other.getErrorMessage();
		if (s != null && !s.equals(""))
			setErrorMessage(error);
		
		s = other.getItemName();
		if (s != null && !s.equals(""))
			setItemName(error);			


		ArrayList f = other.getTagFields();		
		
		// Merge tagFields
		for (int i = 0; i < f.size(); i++) {
			QuestionTagField otherField = (QuestionTagField) f.get(i);
			// Tag fields are paired by position. This question needs at least as many tag fields
			// as the other, or get(i) throws IndexOutOfBoundsException.
			QuestionTagField tagField = (QuestionTagField) tagFields.get(i);
			if (otherField.getTagFieldType() == TAG_TYPE_DROPDOWN && tagField.getTagFieldType() == TAG_TYPE_DROPDOWN) {
				Dropdown otherDropdown = otherField.getDropdown();
				Dropdown thisDropdown = tagField.getDropdown();
				s = otherDropdown.getDropdownLabel();
				// Only the label assignment depends on this check. The item loop below runs for
				// every dropdown pair.
				if (s != null && !s.equals(""))
					thisDropdown.setDropdownLabel(error);

					ArrayList otherDropdownItems = otherDropdown
							.getDropdownItems();
					ArrayList thisDropdownItems = thisDropdown
							.getDropdownItems();

					// Items are paired by position. The other dropdown needs at least as many
					// items as this one.
					for (int j = 0; j < thisDropdownItems.size(); j++) {
						DropdownItem item2 = (DropdownItem) otherDropdownItems
								.get(j);
						s = item2.getItemValue();
						String txt = item2.getItemName();
						DropdownItem di = (DropdownItem) thisDropdownItems
								.get(j);

						// The item value is taken from the other item, falling back to its item
						// name when the value is empty.
						if (s != null && !s.equals(""))
							di.setItemValue(s);
						else
							di.setItemValue(txt);

						if (txt != null && !txt.equals(""))
							di.setItemName(error);
					}
			}
		}
		
		// Try to match other validators with this 
		ArrayList errors = other.getValidators();
		// Validators are paired by position. This question needs at least as many validators as
		// the other.
		for (int i = 0; i < errors.size(); i++) {
			s = ((DataValidator) errors.get(i)).getErrorMessage();
			if (s != null && !s.equals("")) {
				((DataValidator) validators.get(i)).setErrorText(error);
			}
		}
	}
    
    public void setEquivalent(boolean equivalence) {
        isEquivalent = equivalence;        
    }
    
	
	/**
	 * Only an existing index 0..size-1 can be replaced, not appended to. Any failure is rethrown
	 * as IllegalArgumentException with the index.
	 */
	public void setChoice(int i, ChoiceSelection z) throws IllegalArgumentException {
		try {
			choices.set(i, z);
		} catch (Exception e) {
		    throw new IllegalArgumentException(StringTable.getString(184786)+i);
        }
	}

	
	public void setChoices(ArrayList aChoices) { 
		choices = aChoices;
	}
	
	public void setContentText(String aText) {
		this.contentText = aText;
	}
	
	public void setPipingSource(String aText) {
		pipingSource = aText;
	}
	
	
	public void setTextLimit(int aTextLimit) {
		textLimit = aTextLimit;
	}


	public void setQuestionText(String text) {
		questionText = PipingString.createPipingString(text);
	}
	
	public void setFlagMask(int i) {
		flagMask = i;
	}
	
	
	public void setStrictMode(boolean texts) {
		strictMode = texts;
	}
	
	
	public void setDisplayMode(int i) {
		displayMode = i;
	}
	
	

	public void setValid(boolean b) {
		valid = b;
	}
	

	public void setQuestionId(long arg) {
		questionId = arg;
	}
	

	public void setDefaultLabel(String arg) {
		defaultLabel = arg;
	}
	

	public void setDropdownSource(String arg) {
		// Null is stored as an empty text, never as a null PipingString.
		if (arg == null)
			arg = "";
		dropdownSource = PipingString.createPipingString(arg);
	}
	

	public void setDropdownLabelType(int arg) {
		dropdownLabelType = arg;
	}
	

	public void setTagId(String arg) {
		tagId = arg;
	}
	

	public void setErrorMessage(String arg) {
		errorMessage = arg;
	}

	public void setItemName(String arg) {
		this.itemName = arg;
	}


	/**
	 * Stops at the first field containing the text of StringTable entry 92590 and sets valid to
	 * false. Item values are not checked. valid becomes true only when nothing matched.
	 */
	public void updateValidity() {
		
		String err = StringTable.getString(92590);

		
		log.debug(StringTable.getString(184168)+questionId);
		
		// Check questionText 
		if (questionText != null && questionText.indexOf(err) != -1) {
			valid = false;
			log.debug(StringTable.getString(184242) + questionId);
			return;
		}
		// Check dropdownSource
		if (dropdownSource != null && dropdownSource.indexOf(err) != -1) {
			valid = false;
			log.debug(StringTable.getString(184322) + questionId);
			return;
		}
		// Check errorMessage
		if (errorMessage != null && errorMessage.indexOf(err) != -1) {
			valid = false;
			log.debug(StringTable.getString(184400) + questionId);
			return;
		}								

		if (itemName != null && itemName.indexOf(err) != -1) {
			valid = false;
			log.debug(StringTable.getString(184475)+questionId);
			return;
		}								
	
		// Check tagFields 
		for (int i = 0; i < tagFields.size(); i++) {
			QuestionTagField qtf = (QuestionTagField) tagFields.get(i);
			if (qtf.getTagFieldType() == TAG_TYPE_DROPDOWN) {
				Dropdown dd = qtf.getDropdown();
				String label = dd.getDropdownLabel();
				if (label != null && (label.indexOf(err) != -1)) {
					valid = false;
					log.debug(StringTable.getString(184551) + qtf.getTagId() + StringTable.getString(184636)
							+ questionId);
					return;
				}
				ArrayList dropdownItems = dd.getDropdownItems();

				for (int j = 0; j < dropdownItems.size(); j++) {
					DropdownItem di = (DropdownItem) dropdownItems.get(j);
					String text = di.getItemName();
					if (text != null && (text.indexOf(err) != -1)) {
						valid = false;
						log.debug(StringTable.getString(184650) + (j + 1)
								+ StringTable.getString(172020) + questionId);
						return;
					}
				}
			}
		}

		// Check validators
		for (int i = 0; i < validators.size(); i++) {
			DataValidator validator = (DataValidator) validators.get(i);
			String errorText = validator.getErrorMessage();
			if (errorText != null && (errorText.indexOf(err) != -1)) {
				valid = false;
				log.debug(StringTable.getString(184707) + validator.getQuestionId()
						+ StringTable.getString(184636) + questionId);
				return;
			}
		}

		
		valid = true;
	}
	
	public void setItemValue(int i) {
		itemValue = i;
	}
		
	
	public void setExportable(boolean texts) {
		this.exportable = texts;
	}
	
	
	
	public void setValidators(ArrayList texts) {
		this.validators = texts;
	}
	
	/**
	 * Set grouped flag, also on every choice.
	 */
	public void setGrouped(boolean texts) {
		// The grouped flag is also passed to every choice as its cleared state.
		this.grouped = texts;
		for (int i = 0; i < choices.size(); i++) {
			ChoiceSelection cs = (ChoiceSelection) choices.get(i);
			cs.setCleared(texts);
		}
	}
	
	public void setTagFieldType(int i) {
		this.tagFieldType = i;
	}
	
	
	
	// ---------------------------------------------------------------------------------
	// Getters and setters
	// ---------------------------------------------------------------------------------	

    public boolean isEquivalent() {
        return isEquivalent;
    }

	/**
	 * An index outside 0..size-1 is rethrown as IllegalArgumentException with the index.
	 */
	public ChoiceSelection getChoice(int i) throws IllegalArgumentException {
		try {
            return (ChoiceSelection) choices.get(i);
        } catch (Exception e) {
            throw new IllegalArgumentException(StringTable.getString(184121)+i);
        }
	}

	    	
	public ArrayList getChoices() { 
		return choices;
	}

	public int getChoiceCount() { 
		return choices.size();
	}
	    
    
	public String getContentText() {
		return contentText;
	}
	
	public String getPipingSource() {
		return pipingSource;
	}
	
	/**
	 * @return null if not found.
	 */
	public DataValidator findValidator(int length, int type, String formatString)
	{
		for (int i=0; i<validators.size(); i++) {
			DataValidator validator = (DataValidator) validators.get(i);
			if (validator.getDataLength() == length &&
			    validator.getDataType() == type &&
                Utilities.stringsEqual(validator.getFormat(), formatString)) 
			{
				return validator;
			}						
		}
		return null;
	}
	
	
	/**
	 * Finds the intext validators whose format is the given id.
	 * @param id
	 * @return list of matching validators
	 */
	public ArrayList findIntextValidators(String id)
	{
		ArrayList a = new ArrayList();
		for (int i=0; i<validators.size(); i++) {
			DataValidator validator = (DataValidator) validators.get(i);
			// Both conditions must hold: the format equals the id, and the validator is an intext
			// validator.
			if (Utilities.stringsEqual(id, validator.getFormat()) && validator.isIntextValidator()) {
               a.add(validator);
			}						
		}
		return a;
	}	


	/**
	 * Finds the validators of the range length and type combinations.
	 * @return list of matching validators
	 */
	public ArrayList findRangeValidators() {
				
		
		ArrayList a = new ArrayList(2);

		for (int i = 0; i < validators.size(); i++) {
			DataValidator validator = (DataValidator) validators.get(i);
			int t = validator.getDataType();
			
			// Each block tests a different data length, so a validator is added at most once.
			if (validator.getDataLength() == 2 && 
					(t == 2 ||
					t == 10 ||
					t == 6 ||
					t == 15 ||
					t == 19 ||
					t == 23 ||
					t == 27	)) 
			{
				a.add(validator);
			}
			if (validator.getDataLength() == 1 && 
					(t == 2 ||
					 t == 10 ||
					 t == 14 ||
					 t == 18 ||
					 t == 6)) 			
			{
				a.add(validator);
			}
			if (validator.getDataLength() == 7 && 
					(t == 5 )) 			
			{
				a.add(validator);
			}			
		}
		return a;
	}
	
	
	
	
	public int getTextLimit() {
		return textLimit;
	}
	
	public String getQuestionText() {
		// Returns the text form. getQuestionPiping() returns the PipingString object itself.
		return PipingString.toString(questionText);
	}
	
	
	public PipingString getQuestionPiping() { 
		return questionText;
	}
	
	public int getFlagMask() {
		return flagMask;
	}
	

	public int getDisplayMode() {
		return displayMode;
	}
	

	public long getQuestionId() {
		return questionId;
	}
	

	public String getDefaultLabel() {
		return defaultLabel;
	}
	


	public PipingString getDropdownSource() {
		return dropdownSource;
	}

	

	public String getDropdownSourceText() {
		if (dropdownSource == null)
			return null;
		return dropdownSource.toString();
	}

	

	public int getDropdownLabelType() {
		return dropdownLabelType;
	}
	
	

	public String getTagId() {
		return tagId;
	}

	
	public QuestionTagField getTagField(int i) throws IllegalArgumentException {
		try {
			return (QuestionTagField) tagFields.get(i);
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException(StringTable.getString(184054)+i+StringTable.getString(184099)+tagFields.size());
		}
	}

	
	public int getTagFieldCount() { 
		return tagFields.size();
	}

	
	/**
	 * @param id
	 * @return qtf or null if not found
	 */
	public QuestionTagField findTagField(String id) { 
		int i = indexOfTagField(id);
		if (i == -1) {
			return null;
		} else {
			return getTagField(i);	
		}
	}
	
	
	public ArrayList getTagFields() {
		return tagFields;
	}
	
	public int tagFieldSize() {
		if (tagFields == null)
			return 0;
		return tagFields.size();
	}
	
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	
	public String getItemName() {
		return itemName;
	}	
	
	
	public int getItemValue() {
		return itemValue;
	}	
	
	
	public DataValidator findValidatorById(long id) {
		DataValidator validator = null;
		for (int i=0; i<validators.size(); i++) {
			validator = (DataValidator) validators.get(i);
			// The first validator with this id wins.
			if (validator.getQuestionId() == id) {
				return validator;
			}						
		}	
		return null;	
	}	
	
	public DataValidator findValidatorByType(int lengthId, int formatId) {
		for (int i = 0; i < validators.size(); i++) {
			DataValidator validator = (DataValidator) validators.get(i);
			if ((formatId == validator.getDataType()) &&
					(lengthId == validator.getDataLength())) {
				return validator;				
			}
		}
		return null;
	}	
	
	
	public ArrayList getValidators() {
		return validators;
	}
	
	
	public boolean isGrouped() {
		return grouped;
	}
	
	
	public int getTagFieldType() {
		return tagFieldType;
	}	
	
	
	/**
	 * Checks whether the other question has the same dropdown label type,
	 * strict mode settings, tag fields and validators.
	 */
    public boolean isEquivalentTo(Question b) {
        log.debug(StringTable.getString(183581)+ b.getQuestionId());
        // textLimit, flagMask and displayMode are compared only when this question is in strict
        // mode. Both questions must already share the same strictMode by then.
        if (this.dropdownLabelType != b.getDropdownLabelType()) {
        	log.debug(StringTable.getString(183613));
            return false;
        }
        
        if (this.strictMode != b.isStrictMode()) {
        	log.debug(StringTable.getString(183659));
            return false;        	
        }
        
        if (this.strictMode) {
            if (this.textLimit != b.getTextLimit()) {
            	log.debug(StringTable.getString(183703));
                return false;
            }
            if (this.flagMask != b.getFlagMask()) {
            	log.debug(StringTable.getString(183752));
                return false;
            }
            if (this.displayMode != b.getDisplayMode()) {
            	log.debug(StringTable.getString(183803));
                return false;        	
            }                
        }

        
        ArrayList ba = b.getTagFields();
        if (tagFields.size() != ba.size()) {
        	log.debug(StringTable.getString(183849));
            return false;        	
        }
        // Tag fields are compared by position, so the same fields in another order are not
        // equivalent.
        for (int i = 0; i < tagFields.size(); i++) {
            QuestionTagField thisqtf = (QuestionTagField) tagFields.get(i);
            QuestionTagField qtf = (QuestionTagField) ba.get(i);
            if (!thisqtf.isEquivalent(qtf)) {
            	log.debug(StringTable.getString(183896));
                return false;        	
            }
        }

        ba = b.getValidators();
        if (validators.size() != ba.size()) {
        	log.debug(StringTable.getString(183949));
            return false;        	
        }
        
        //validators
        for (int i = 0; i < validators.size(); i++) {
            DataValidator v = (DataValidator) validators.get(i);
            DataValidator vb = (DataValidator) ba.get(i);
            if (!v.isCompatibleWith(vb)) {
            	log.debug(StringTable.getString(183998));
                return false;        	
            }
        }
        
        return true;
    }
	
    
    
    /**
     * Compares the tags of the given text with the tags of the dropdown source.
     * @param t
     * @return  true if the tags are equal or the given text is null or the special value.
     */
    public boolean hasSameTags(String t) {
        // A null text, or the text of StringTable entry 92590, always matches.
        if (t == null || t.equals(StringTable.getString(92590))) {
            return true;
        }
        Pattern pattern = Pattern.compile(StringTable.getString(183106));
        Matcher sourcematcher = pattern.matcher(dropdownSource == null ? null: dropdownSource.toString());
        Matcher targetmatcher = pattern.matcher(t);
                
        int tc = 0;
        while (targetmatcher.find()) tc++;
        int sc = 0;
        while (sourcematcher.find()) sc++;
        targetmatcher.reset();
        sourcematcher.reset();
        
        if (tc != sc) {
            log.debug(StringTable.getString(183408)+ tc + StringTable.getString(183500) + sc);
            return false;
        }
        
        // Each source tag must equal the next target tag, in order.
        while (sourcematcher.find()) {
            String s = sourcematcher.group();
            if (targetmatcher.find()) {
                String tt = targetmatcher.group();
                if (!tt.equals(s)) {
                    log.debug(StringTable.getString(183513)+s);
                    return false;
                }
            } else {
                log.debug(StringTable.getString(183513) + s);
                return false;
            }
        }
        return true;
    }

	
	public boolean isStrictMode() {
		return strictMode;
	}



    /**
     * @return exportable flag.
     */
    public boolean isExportable() {
        return exportable;
    }
    
    
// ---------------------------------------------------------------------------------
// Other
// ---------------------------------------------------------------------------------	
    
	
	public void addChoice(ChoiceSelection z) { 
		choices.add(z);
	}
	
	
	public void addTagField(QuestionTagField f) { 
		tagFields.add(f);
	}

		
	public void addValidator(DataValidator v) { 
		validators.add(v);
	}		
	
	
	public void addValidators(ArrayList v) { 
		// The validator objects themselves are added, not copies.
		validators.addAll(v);
	}
	
	
	// ---------------------------------------------------------------------------------
	// Cloning
	// ---------------------------------------------------------------------------------	
	    	
    /**
     * Clones the question with deep copies of its validators, tag fields
     * and choices. The question id of the clone is set to 0.
     */
	public Object clone() throws CloneNotSupportedException {
		
	    // super.clone() copies field references, so the clone shares tagFieldCache and
	    // validatorCache with this question and a refresh on either clears both. Validators, tag
	    // fields and choices are replaced by deep copies below.
	    Question t = (Question) super.clone(); 
	    
        // The clone always gets id 0, while a new question starts at -1.
        t.questionId = 0;

	    t.validators = cloneValidators();
	    t.tagFields = cloneTagFields();
	    
	    if (choices != null) {
		    t.choices = (ArrayList) choices.clone(); 
		    for (int i = 0; i < t.choices.size(); i++) {
		        ChoiceSelection z = (ChoiceSelection) t.choices.get(i);
		        t.choices.set(i, z.clone());
		    }
	    }
	    

		return t;
	}
	
	
	/**
	 * Clones the question and clears the choices of the clone.
	 * @return the clone
	 */
	public Object copyWithoutChoices() throws CloneNotSupportedException
	{
		 // The clone's choices are deep copies, so clearing them leaves this question's choices
		 // untouched.
		 Question c = (Question) clone();
         c.clearChoices();
         return c;
	}

	
	/**
	 * @return deep copy of the validators, or null if there are none
	 */
	public ArrayList cloneValidators() throws CloneNotSupportedException
	{
		ArrayList v = null;
		// A null list gives null. An empty list gives an empty copy.
		if (validators != null) {
			v = (ArrayList) validators.clone(); 
			for (int i = 0; i < v.size(); i++) {
				DataValidator t = (DataValidator) v.get(i);
				v.set(i, t.clone());
			}
		}
		return v;
	}	
	
	
	/**
	 * @return deep copy of the tag fields, or null if there are none
	 */
	public ArrayList cloneTagFields() throws CloneNotSupportedException
	{
		ArrayList v = null;
		// A null list gives null. An empty list gives an empty copy.
		if (tagFields != null ) {
			v = (ArrayList) tagFields.clone(); 
			for (int i = 0; i < v.size(); i++) {
				QuestionTagField t = (QuestionTagField) v.get(i);
				v.set(i, t.clone());
			}
		}
		return v;
	}		
	
	
	public int indexOfChoice(ChoiceSelection z) {
		return choices.indexOf(z);
	}
	
	
	public void removeChoice(int i) throws IllegalArgumentException {
		try {
			choices.remove(i);
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException(StringTable.getString(183357)+i);
		}
	}

	
	public void clearChoices() { 
		choices.clear();
	}
	
	public void removeValidator(DataValidator j) {
		validators.remove(j);
	}
	
	
	public void removeValidatorById(long id) {
		DataValidator validator = null;		
		for (int i=0; i<validators.size(); i++) {
			validator = (DataValidator) validators.get(i);
			// Only the first validator with this id is removed.
			if (validator.getQuestionId() == id) {
				validators.remove(i);
				return;
			}						
		}		
	}			
	
	public void clearValidators() { 
		validators.clear();
	}	
	
    
    public boolean hasSameQuestionId(Question tempquestion) {
        if (questionId == tempquestion.getQuestionId()) {
            return true;
        } else {
            return false;
        }
    }
	
	
    /**
     * Saves the given validator for this question.
     * @param val
     * @throws DataAccessException
     */
    public void saveValidator(DataValidator val, long sid) throws DataAccessException {
		
		AnswerDao mvs = new ValidatorDao();
        try {
            // The cache is refreshed only after a successful save.
            mvs.saveAnswer(val, questionId, null);
            if (SystemGlobals.isLoginEnabled())
                CacheRegistry.refreshEntity(sid);
        } catch (DataAccessException e) {
            e.appendDetail(StringTable.getString(183330));
            throw e;
        }
    }
            
    /**
     * Replaces the stored validators of this question with the current list:
     * the stored ones are deleted first, then the current ones are saved.
     * @throws DataAccessException
     *
     */
    public void replaceValidators(long sid) throws DataAccessException {
        AnswerDao mvs = new ValidatorDao();
        try {
            // Deleting before saving leaves exactly the current list stored. The cache entity is
            // refreshed only when login is enabled and both calls succeeded.
            mvs.deleteAnswers( questionId, null);
            mvs.saveAnswers(validators, questionId, null);
            if (SystemGlobals.isLoginEnabled())
                CacheRegistry.refreshEntity(sid);
        } catch (DataAccessException e) {
            e.appendDetail(StringTable.getString(183292));
            throw e;
        }
    }

    
	/**
	 * main validate method.
	 * @return true if all validators passed
	 */
	public boolean validate(ItemSlots is) throws ValidationException3 {
	    return validate(is, false);
	}
	
	/**
	 * Runs every validator on the item slots.
	 * @return true if all validators passed
	 */
	public boolean validate(ItemSlots is, boolean datacheckOnly) throws ValidationException3 {
		
		ValidationException3 ve = null;
		boolean done = true;
		// Default is true.
		is.setEnabled(true);
		
		is.setText((PipingString) null);
		
		try {
			for (int i = 0; i < validators.size(); i++) {
			    DataValidator checker = (DataValidator) validators.get(i);
			    boolean success = checker.validate(this, is, datacheckOnly);				
				if (!success) {
                    done = false;
			    }
				
			}
		} catch (ValidationException3 e) {
			// A validator exception stops the loop and is rethrown with a prefix. The slots then
			// stay enabled, because the line below is never reached.
			ve = e;
			throw new ValidationException3(StringTable.getString(183270)+ve.getMessage());
		}

		// The slots are disabled when any validator returned false.
		is.setEnabled(done);
		
				
		return done;
	}

    
    public int indexOfTagField(String id) {
        for (int i = 0; i < tagFields.size(); i++) {
            QuestionTagField qtf = (QuestionTagField) tagFields.get(i);
            String tid = qtf.getTagId();
            // The first tag field with this id wins. A null id gives -1.
            if (tid.equals(id)) {
                return i;
            }
        }
        return -1;
    }


	public long getIntextValidatorId() {
		return intextValidatorId;
	}


	public void setIntextValidatorId(long intextValidatorId) {
		this.intextValidatorId = intextValidatorId;
	}
	
	

	
	// ---------------------------------------------------------------------------------
	// ConstructCaches
	// ---------------------------------------------------------------------------------	


	/**
	 * The caches are rebuilt when they were built no later than the last dropdown change.
	 */
	long dropdownChangedAt = 0L;
	/**
	 * Starts below dropdownChangedAt's 0, so the first read of either cache always rebuilds it.
	 * These stamps belong to each question, even when the cache objects are shared.
	 */
	long cacheBuiltAt = -1;
	
	
	public void setTagFields(ArrayList fields) {
		this.tagFields = fields;		
	}

	public void setTagFieldCache(ArrayList fields) {
		tagFieldCache = fields;		
	}
		
	public void setValidatorCache(HashMap cache) {
		validatorCache = cache;		
	}		
	
	
	public ArrayList getTagFieldCache() throws CloneNotSupportedException {
		// The cache counts as stale when it was built at or before the last dropdown change. A tie
		// counts as stale, so a rebuild in the same clock tick as a change is redone. For example,
		// changed at 1000 and built at 1000 is stale; built at 1001 is current.
		boolean isCacheStale =  cacheBuiltAt <= dropdownChangedAt; 		
		if (log.isDebugEnabled()){
			log.debug(StringTable.getString(183209) + getQuestionId()
                    + StringTable.getString(183253) + isCacheStale);
        }
		if (isCacheStale) {
			refreshCache();
		}
		return tagFieldCache;
	}
	
	
	public HashMap getValidatorCache() throws CloneNotSupportedException {
		if (cacheBuiltAt <= dropdownChangedAt) {
			refreshCache();
		}
		return validatorCache;
	}
	

    public void refreshCache() throws CloneNotSupportedException {	
    	boolean isCacheCurrent =  cacheBuiltAt > dropdownChangedAt; 
        if (isCacheCurrent)
            return; // No reason to refresh	
        
        if (log.isDebugEnabled())        
            log.debug(StringTable.getString(183116)+ getQuestionId());              	
        
        // The existing list and map are cleared in place rather than replaced. Any question
        // sharing them through the copy constructor or clone() sees the rebuild too.
        this.tagFieldCache.clear();
        this.validatorCache.clear();
        

        for (int i = 0; i < tagFields.size(); i++) {
            QuestionTagField qtf = (QuestionTagField) tagFields.get(i);
            tagFieldCache.add(qtf.clone());

            // Cache clones of the intext validators of this tag field
            ArrayList validators = findIntextValidators(qtf.getTagId());
            ArrayList clonevals = new ArrayList(validators.size());
            for (int j = 0; j < validators.size(); j++) {
                clonevals.add(((DataValidator) validators.get(j)).clone());
            }
            validatorCache.put(qtf.getTagId(), clonevals);
        }
        // Stamped after the build, so the cache stays current until the next checkDropdownTags()
        // moves dropdownChangedAt past this time.
        cacheBuiltAt = SystemClock.getCurrentTime();
    }

    /**
     * Add field to cache, if the cache does not contain that tagField. 	
     */
    public void addTagFieldToCache(QuestionTagField f) {    	
        // contains() uses equals(), so an equal field already cached is not added again.
        if (!tagFieldCache.contains(f)) {
            tagFieldCache.add(f);        	
        }
    }

    public void putCachedValidators(String id, ArrayList validators) {    	
    	this.validatorCache.put(id, validators);
    }    
    

	/**
	 * Remove validators for given tagfield from cache.
	 */
	public void removeCachedValidators(String tagId) {    	
    	this.validatorCache.remove(tagId);
    }    
    
	
	
	
	/**
	 * Rebuilds the tag fields and their validators from the tags of the
	 * dropdown source, taking them from the caches.
	 * @return the found tag problems, or null
	 */
	public synchronized ValidationResult checkDropdownTags() {
	    // Tags are checked against tagFieldCache before anything is removed from it or changed.
	    // Any ValidationResult returns early and leaves tag fields and validators untouched.
	    if (dropdownSource == null || dropdownSource.isNull()) {
	        return null;
	    }
	    
	    ValidationResult vr = findUnknownTags(dropdownSource.toString());
	    if (vr != null)
	        return vr; // vr contains error messages
	           
	    
	    // Figure out which validators to keep
	    ArrayList fields = new ArrayList();
	    ArrayList validators = new ArrayList();
	    //--------------------------------------------------------------------------------------
	    Pattern pattern = Pattern.compile(StringTable.getString(183106));
	    Matcher matcher = pattern.matcher(dropdownSource.toString());
	     
	    while (matcher.find()) {
	        int begin = matcher.start();
	        int end = matcher.end();
	        // Strip the tag delimiters to get the id
	        String id = dropdownSource.substring(begin + StringTable.getString(127884).length(), end 
	                - StringTable.getString(127888).length()); 
	        // The field comes from the cache, so the question's new tag fields are the cached
	        // clones, not the previous tag field objects.
	        QuestionTagField field = findTagFieldById(id);
	        // Remove new field from cache
	        tagFieldCache.remove(field);
	        fields.add(field); // add it with validators
	        
	        ArrayList fieldvalidators = (ArrayList) validatorCache.get(id);	        
	        // Modify validator format to right values. 
	        if (fieldvalidators != null) {
	            // The format is set to the tag id so that findIntextValidators(id) and the next
	            // cache rebuild find these validators under this tag.
	            for (int i = 0; i < fieldvalidators.size(); i++) {
	                ((DataValidator) fieldvalidators.get(i)).setFormat(id);
	            }
	            validators.addAll(fieldvalidators);
	        }
	    }	
	    // Replace correct validators
	    setTagFields(fields);
	    // Apply range validators
	    this.validators.removeAll(findRangeValidators());
	    // Range validators are dropped first, then the cached intext validators of the tags found
	    // in the text are appended.
	    this.validators.addAll(validators);
	    
	    // When dropdowns got changed, caches become invalid.
	    tagFieldCache.clear();
	    validatorCache.clear();        
	    // Both caches were just emptied. Moving the change stamp forward makes the next cache read
	    // rebuild them from the new tag fields.
	    dropdownChangedAt = SystemClock.getCurrentTime();
	    return null;
	}
	
	
	/**
	 * Finds tags of the text that are unknown or repeated (warnings) and cached
	 * tag fields that the text does not use (errors).
	 * @return the found problems, or null if there are none
	 */
	public ValidationResult findUnknownTags(String text) {
	    // Tags with no cached field, and every repeat of a tag already seen, become warnings.
	    // Cached fields the text never uses become errors. For example, with cache {a, b, c} and
	    // text tags a, a, d, the warnings are a and d and the errors are b and c.
	    if (text == null) {
	        return null;
	    }
	    
	    ValidationResult errors = new ValidationResult();
		HashMap tagIdToBoolean = new HashMap();

		Pattern pattern = Pattern.compile(StringTable.getString(183106));
		Matcher matcher = pattern.matcher(text.toString());

			while (matcher.find()) {
				int begin = matcher.start();
				int end = matcher.end();

				// The id is the match with the opening and closing delimiter texts cut off. Only
				// their lengths are used, so the match must start and end with them.
				String id = text.substring(begin + StringTable.getString(127884).length(), end
						- StringTable.getString(127888).length());

				QuestionTagField field = findTagFieldById(id);
				boolean duplicate = tagIdToBoolean.get(id) != null;

				if (field == null || duplicate) {
					errors.addWarning(id);
					continue;
				}

				tagIdToBoolean.put(id, new Boolean(true));
			}
        
        // tag fields that had no values used
        if (tagFieldCache.size() != tagIdToBoolean.size()) {
            for (int i = 0; i < tagFieldCache.size(); i++) {
                String id = ((QuestionTagField) tagFieldCache.get(i)).getTagId();
                if (tagIdToBoolean.get(id) == null) {
                    errors.addError(id);
                }
            }
        }
        return errors.isEmpty() ? null : errors;
	}
	
	
    /**
     * Finds a cached tag field by its tag id.
     * @param id
     * @return the field, or null if not found
     */
    public QuestionTagField findTagFieldById(String id) {
        // A null id throws instead of returning null. Only tagFieldCache is searched, not
        // tagFields.
        if (id == null) {
            throw new IllegalArgumentException(StringTable.getString(183047));
        }
        for (int i = 0; i < tagFieldCache.size(); i++) {
            QuestionTagField field = (QuestionTagField) tagFieldCache.get(i);
            if (id.equals(field.getTagId())) {
                return field;
            }            
        }
        return null;
    }	
	

}
