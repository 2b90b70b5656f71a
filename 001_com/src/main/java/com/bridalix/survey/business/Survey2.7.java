package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds a survey's questions, page entries, branches and position bit set, and keeps them in step
 * when questions are inserted, deleted or moved.
 */
public class Survey2 {

	public static final int compareAndKeepText = 1;
	public static final int debug = 0;
	public static final int equals = 0;
	public static final int fatal = 2;
	public static final int get = 3;
	public static final int getCurrentQuotaValue = 1;
	public static final String getEndx = "<survey>";
	public static final int getEndy = 1;
	public static final int getFormula = 2;
	public static final int getGroupIndex = 1;
	public static final int getGroupType = 0;
	public static final int getItemValuesAsStringArray = -1;
	public static final int getLogger = 0;
	public static final int getMessage = 1;
	public static final int getQuestionMatrixGroupId = 2;
	public static final int getQuestionNumber = 3;
	public static final int getQuotaAncestorId = 4;
	public static final int getQuotaId = 1;
	public static final int getQuotaIndex = 2;
	public static final int getQuotaLimit = 2;
	public static final int getQuotaList = 4;

	private HashMap changedFields = new HashMap();

	private int order;

	private boolean skipCodeEnabled;

	private PipingString skipCodePiping;

	private String creationDate;

	private ArrayList issues;

	private PipingString arrayPiping;

	private PipingString trimPiping;

	private PipingString valuePiping;

	private PipingString warnPiping;

	private PipingString extraPiping;

	private int depth;

	protected static Logger log = Logger.getLogger(I.I_2.I(92732));

	private boolean closed;

	private PipingString helpPiping;

	private String codeText;

	private String language;

	private long matrixRevision;

	private int counter;

	private PipingString notePiping;

	private PipingString captionPiping;

	private BitSet modeFlags;

	private int questionNumber;

	private ArrayList questions;

	private ArrayList branchLabels;

	private boolean pipingTextEnabled;

	private PipingString textPiping;

	private String defaultText;

	private PipingString titlePiping;

	private long startTime;

	private long endTime;

	private PipingString footerPiping = null;

	private long surveyId;

	private long lastId;

	private PipingString headerPiping;

	private ArrayList cells;

	private PipingString prefixPiping;

	private String labelText;

	private int pageNumber;

	private int responseCount;

	private HashMap childSurveys;

	private boolean loaded;

	private LoginTexts context;

	protected ArrayList branches;

	private int bitModeValue;

	private BitSet bitSet;

	private QuotaList quotaList;

	private boolean restoring;

	/**
	 * Marks the condition as invalid when it does not fit the question it refers to.
	 */
	private void validateCondition(Question question, BranchCondition condition) {
		// The condition must be of the branch class that matches the question type, or the cast
		// fails. Types other than 1 to 5 are not checked.
		switch (question.getType()) {
			case 1: {
				BranchRating rating = (BranchRating) condition;
				QuestionRating ratingQuestion = (QuestionRating) question;
				// The selection must have one slot more than the scale size. For example, a scale
				// of 5 needs 6 entries. A null selection is not checked.
				if (rating.getSelected() != null && rating.getSelected().length != ratingQuestion.getScaleSize() + 1) {
					condition.setInvalid(true);
					if (log.isDebugEnabled()) {
						log.debug(I.I_2.I(101972));
					}
				}
				boolean otherSelected = rating.isOtherSelected();
				boolean noOtherOption = !ratingQuestion.hasOtherOption();
				if (otherSelected && noOtherOption) {
					condition.setInvalid(true);
					if (log.isDebugEnabled()) {
						log.debug(I.I_2.I(102044));
					}
				}
				if (log.isDebugEnabled() && rating.getSelected() != null) {
					log.debug(I.I_2.I(102112) + rating.getSelected().length + I.I_2.I(102194) + ratingQuestion.getScaleSize());
				}
				return;
			}
			case 2: {
				BranchNumeric numeric = (BranchNumeric) condition;
				QuestionNumeric numericQuestion = (QuestionNumeric) question;
				// A bound of exactly zero counts as unset, so 0 cannot be told apart from no bound
				// here.
				boolean hasMinimum = numeric.getMinimum() != 0L;
				boolean hasMaximum = numeric.getMaximum() != 0L;
				boolean hasMinimumDecimal = numeric.getMinimumDecimal() != 0.0;
				boolean hasMaximumDecimal = numeric.getMaximumDecimal() != 0.0;
				// a value set only in the form the question's number type does not use makes the condition invalid
				if (numericQuestion.getNumberType() == 1) {
					// Operator 0 checks only the maximum, 1 only the minimum, and 2 both. Other
					// operators pass.
					switch (numeric.getOperator()) {
						case 0:
							if (hasMaximumDecimal && !hasMaximum) {
								condition.setInvalid(true);
							}
							return;
						case 1:
							if (hasMinimumDecimal && !hasMinimum) {
								condition.setInvalid(true);
							}
							return;
						case 2:
							if (hasMinimumDecimal && !hasMinimum || hasMaximumDecimal && !hasMaximum) {
								condition.setInvalid(true);
							}
							return;
						default:
							break;
					}
				}
				else {
					switch (numeric.getOperator()) {
						case 0:
							if (hasMaximum && !hasMaximumDecimal) {
								condition.setInvalid(true);
							}
							return;
						case 1:
							if (hasMinimum && !hasMinimumDecimal) {
								condition.setInvalid(true);
							}
							return;
						case 2:
							if (hasMinimum && !hasMinimumDecimal || hasMaximum && !hasMaximumDecimal) {
								condition.setInvalid(true);
							}
							return;
						default:
							break;
					}
				}
				return;
			}
			case 3: {
				BranchMultiple multiple = (BranchMultiple) condition;
				QuestionMultiple multipleQuestion = (QuestionMultiple) question;
				if (multiple.getSelected() != null && multiple.getSelected().length != multipleQuestion.getOptionCount()) {
					condition.setInvalid(true);
				}
				return;
			}
			case 4: {
				BranchMatrix matrixCondition = (BranchMatrix) condition;
				QuestionMatrix matrix = (QuestionMatrix) question;
				boolean[][] selected = matrixCondition.getSelectedCells();
				// A null or empty selection leaves the condition valid. Columns are compared using
				// the first row only.
				if (selected != null && selected.length != 0) {
					boolean rowsMatch = selected.length == matrix.getRowCount();
					boolean columnsMatch = selected[0].length == matrix.getColumnCount();
					if (rowsMatch && columnsMatch) {
						for (int row = 0; row < matrix.getRowCount(); row++) {
							for (int column = 0; column < matrix.getColumnCount(); column++) {
								QuestionMatrixCell cell = matrix.getCell(row, column);
								// Stops at the first selected cell that is missing or is neither a
								// checkbox nor a radio button.
								if (selected[row][column] && (cell == null || !cell.isCheckbox() && !cell.isRadioButton())) {
									condition.setInvalid(true);
									return;
								}
							}
						}
						return;
					}
					condition.setInvalid(true);
					return;
				}
				return;
			}
			case 5: {
				BranchDropdown dropdown = (BranchDropdown) condition;
				QuestionDropdown dropdownQuestion = (QuestionDropdown) question;
				// When either the item list or the selection is null, nothing is checked.
				if (dropdownQuestion.getItemList() != null && dropdown.getSelectedValues() != null) {
					ArrayList list = dropdown.getSelectedValues();
					String[] itemValues = dropdownQuestion.getItemList().getItemValuesAsStringArray();
					for (int i = 0; i < list.size(); i++) {
						if (!Utilities.contains(itemValues, (String) list.get(i))) {
							condition.setInvalid(true);
							return;
						}
					}
					return;
				}
				return;
			}
			default:
				return;
		}
	}

    /**
     * Makes sure th bit set for tracking positions isn't larger
     * than the number of questions. This assumes that the bit
     * set is no smaller than the number of questions.
     */
    private void trimBitSet() {
        if (bitSet == null)
            return;

        int size = getPositionCount();
        // BitSet.length() counts up to the highest set bit only. With size 3 and bits {0,4},
        // length is 5 and the set becomes {0}. Trailing clear bits are never trimmed.
        if (bitSet.length() > size)
            bitSet = bitSet.get(0, size);
    }

	private int findEntryIndex(int pos) {
		for (int i = 0; i < cells.size(); i++) {
			ValidatorConfig entry = (ValidatorConfig) cells.get(i);
			if (entry.containsPosition(pos)) {
				return i;
			}
		}

		// this shouldn't ever happen
		return -1;
	}

	/**
	 * Checks that the entries cover all question positions in order; if not,
	 * they are replaced by a single entry holding all questions.
	 */
	private void validateCells() throws Storage.StorageException {

		log.debug(I.I_2.I(101732) + surveyId + I.I_2.I(1234));
		
		boolean updateDB = false;
		
		try {
			
			// With no questions the entries are left untouched and nothing is logged as an issue.
			if (getQuestionCount() == 0)
				return;
				
			int start = 1;
			ValidatorConfig lastEntry = null;
			for (int i = 0; i < cells.size(); i++) {
				ValidatorConfig entry = (ValidatorConfig) cells.get(i);
				int validValue = entry.getMinValue();
				// The first entry may be the empty marker 0..-1. Then start stays 1, so the next
				// entry must begin at 1.
				if (i == 0 && validValue == 0) {
					if (entry.getMaxValue() != -1) {
						updateDB = true;
					}
				}
				else {
					if (validValue != start) {
						updateDB = true;
					}
					// Each entry must begin right after the previous one ends. For 5 questions,
					// [1-2] then [3-5] passes, but [1-2] then [4-5] forces a reset.
					start = entry.getMaxValue() + 1;
				}
				lastEntry = entry;
			}
			
			// The last entry must end exactly at the question count, and an empty list always
			// forces a reset.
			if (lastEntry == null || lastEntry.getMaxValue() != getQuestionCount())
				updateDB = true;

			if (updateDB) {
				log.warn(I.I_2.I(101813) + surveyId + I.I_2.I(101887));
				issues.add(new SurveyIssue(4, I.I_2.I(101949)));
				cells.clear();
				cells.add(new ValidatorConfig(1, getQuestionCount()));
				savePages();
			}
		
		} catch (Exception e) {
			Utilities.logError(null, e, I.I_2.I(101813) + surveyId + I.I_2.I(101887));
			// The reset runs here only if it was not already tried in the try block. A save
			// failure on this second attempt is dropped.
			if (!updateDB) {
				issues.add(new SurveyIssue(4, I.I_2.I(101949)));
				cells.clear();
				cells.add(new ValidatorConfig(1, getQuestionCount()));
				try {
					savePages();
				} catch (SurveyException e1) {
					// ignored
				}
			}
		}
	
	}

	private void removeInvalidMatrixRules() throws Storage.StorageException {
		
		for (int i = 0; i < questions.size(); i++) {
			Question question = (Question) questions.get(i);
			boolean generateIssues = false;
			
			//fix for matrix question who have non-matching offset rows/columns
			if (question.getType() == 4) {
				QuestionMatrix matrix = (QuestionMatrix) question;
				ArrayList rules = question.getValidationRules();
				if (rules != null && rules.size() > 0) {
					for (int j = 0; j < rules.size(); j++) {
						ValidationRule rule = (ValidationRule) rules.get(j);
						// Only type 5 rules with a positive question id missing from this matrix
						// are removed. The issue names the 1-based question position.
						if (rule.getType() == 5) {
							long questId = rule.getQuestionId();
							if (questId > 0 && !matrix.hasQuestion(questId)) {
								//remove the rule
								log.warn(I.I_2.I(101534) + (i + 1) + I.I_2.I(101619) + surveyId + I.I_2.I(101629));
								question.removeValidationRule(rule);
								generateIssues = true;
								issues.add(new SurveyIssue(1, "" + (i + 1), I.I_2.I(101691), true));
							}
						}
					}
				}
			}
			
			// Rules are stored once per question, after all removals for it.
			if (generateIssues)
				question.updateValidationRules(surveyId);
						
		}
		
	}

	private void refreshValidity() {
	}

	private void removeQuestionFromPages(int pos) throws Storage.StorageException {
		// The position must lie inside some entry. A -1 from findEntryIndex would make cells.get
		// throw.
		int index = findEntryIndex(pos);
		ValidatorConfig entry = (ValidatorConfig) cells.get(index);
		boolean delete = false;
		log.debug(I.I_2.I(98538) + surveyId + I.I_2.I(98584) + pos + I.I_2.I(98612) + (index + 1));
		// An entry holding only the removed position is dropped, except the first entry. The first
		// entry is never dropped: when it holds just position 1 it becomes the empty marker 0..-1.
		// Any other entry loses one position from its end.
		if (entry.getMinValue() == entry.getMaxValue() && entry.getMinValue() == pos && index != 0)
			delete = true;
		else if (index == 0 && entry.getMaxValue() - 1 == 0) {
			entry.setMinValue(0);
			entry.setMaxValue(-1);
		}
		else 
			entry.setMaxValue(entry.getMaxValue() - 1);
		
		// Every later entry shifts down one place to close the gap left by the removed position.
		for (int i = index+1; i < cells.size(); i++) {
			ValidatorConfig config = (ValidatorConfig) cells.get(i);
			config.decrement();
		}

		try {
			Storage.PageStore pdao = new Database.SurveyPageDao();
			if (delete) {
				// Texts must be moved while the entry is still in the list, because moveEntryText
				// finds its neighbours at index-1 and index+1.
				moveEntryText(entry, index);
				cells.remove(index);
				pdao.deleteValues(entry.getValues());
				pdao.updatePositions(index, surveyId);
				pdao.updateIndexes(index, surveyId);
			}
			else {
				pdao.updateEntry(entry, index, surveyId);
				pdao.updatePositions(index+1, surveyId);
			}
		}
		catch (Storage.StorageException e) {
			// On a storage failure the in-memory entries are restored before the error is
			// rethrown, so memory and storage do not drift apart.
			restoreCells();
			e.addMessage(I.I_2.I(98634));
			throw e;
		}

	}

	private void moveEntryText(ValidatorConfig entryToRemove, int index) {
		// only needs to handle up to 2 values, and will tack them onto an adjacent row
		if (entryToRemove.getValueCount() > 0) {
							
			ValidatorConfig previousEntry = null;
			if (index != 0)
				previousEntry = (ValidatorConfig) cells.get(index-1);
				
			String text = mergeEntryText(entryToRemove, previousEntry);
			int pos = 0;
			// Texts go to the previous entry's last slot when that entry exists and is not single.
			// Otherwise they go to the first slot of the next entry, if there is one.
			if (index != 0 && !previousEntry.isSingle()) {
				previousEntry.setStringAt(previousEntry.getValueCount() > 0 ? previousEntry.getValueCount() - 1 : 0, text);
			}
			else if (index + 1 != cells.size()) {
				ValidatorConfig nextEntry = (ValidatorConfig) cells.get(index+1);
				String nextText = nextEntry.getString(pos);
				// The separator is added only when the next entry already has non-blank text in
				// that slot.
				if (nextText != null && !nextText.trim().equals("")) {
					text = text + I.I_2.I(97610) + nextText;
				}
				nextEntry.setStringAt(pos, text);
			}
		}
	}
	
	/**
	 * Re-tags the piping text of the child surveys and updates their quotas.
	 */
	protected void refreshQuotas() {
	    
	    // Nothing is done for an unsaved survey or one without child surveys.
	    if (!isPersisted() || childSurveys.size() == 0)
	        return;
	    
	    // Loops over a copy of the keys, and each child is put back under the same key.
	    ArrayList keys = new ArrayList(childSurveys.keySet());
	    for (Iterator itr = keys.iterator(); itr.hasNext();) {
	    	String codeText0 = (String) itr.next();
	    	Survey2 child = (Survey2) childSurveys.get(codeText0);
	        log.debug(I.I_2.I(98458) + child.getId());
	        retagChild(child);
			updateChildQuota(child, codeText0);
	        childSurveys.put(codeText0, child);
	    }
	}
	
	private void updateBranchesOnDelete(long questionId, int pos) throws Storage.StorageException {
		String questionStr = null;
		Question question = null;
		int size = branches.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				
				Branch branch = (Branch) branches.get(i);
				boolean updated = false;
				
				ArrayList conditions = branch.getConditions();
				for (int j = 0; j < conditions.size(); j++) {
					BranchCondition condition = (BranchCondition) conditions.get(j);
					int labelValue = condition.getLabel();
					// Only labels after the deleted position shift down. A label equal to pos is
					// left as it is.
					if (labelValue > pos) {
						condition.setLabel(labelValue-1);
						updated = true;
					}
				}
				
				branch.updateMinSize();
				
				//fix flags
				BitSet bitValue = new BitSet(getQuestionCount());
				BitSet flags = branch.getFlags();
				// BitSet.size() is the allocated capacity, not the question count, so every
				// allocated bit is copied. Bit pos-1 is dropped and higher bits move down one. For
				// example, pos 3 drops bit 2 and bit 3 becomes bit 2.
				for (int k = 0; k < flags.size(); k++) {
					if (k < pos-1) {
						bitValue.set(k, flags.get(k));
					}
					
					else if (k > pos-1) {
						bitValue.set(k-1, flags.get(k));
					}
				}
				branch.setFlags(bitValue);
				// Every branch is flagged negated and passed on. The updated argument tells
				// whether any of its labels changed.
				branch.setNegated(true);
				
				updateBranch(questionId, branch, updated);
			}
		}
	}
	
	private void updateBranchesOnInsert(long questionId, int pos) throws Storage.StorageException {
		String questionStr = null;
		Question question = null;
		int size = branches.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				
				Branch branch = (Branch) branches.get(i);
				boolean updated = false;
				
				ArrayList conditions = branch.getConditions();
				for (int j = 0; j < conditions.size(); j++) {
					BranchCondition condition = (BranchCondition) conditions.get(j);
					int labelValue = condition.getLabel();
					// Labels at or after the inserted position shift up, so a label equal to pos
					// moves too.
					if (labelValue >= pos) {
						condition.setLabel(labelValue+1);
						updated = true;
					}
				}
				
				branch.updateMinSize();
				
				//fix flags
				BitSet bitValue = new BitSet(getQuestionCount()+1);
				BitSet flags = branch.getFlags();
				// The new bit pos-1 starts cleared and older bits from there move up one. For
				// example, with pos 2, bit 0 stays, bit 1 is false and old bit 1 becomes bit 2.
				for (int k = 0; k < bitValue.size(); k++) {
					if (k < pos-1) {
						bitValue.set(k, flags.get(k));
					}
					else if (k == pos-1) {
						bitValue.set(k, false);
					}
					else if (k > pos-1) {
						bitValue.set(k, flags.get(k-1));
					}
				}
				branch.setFlags(bitValue);
				branch.setNegated(true);
				
				updateBranch(questionId, branch, updated);
			}
		}
		
	}

	private void updateBranchesOnMove(long questionId, int fromPos, int toPos) throws Storage.StorageException {
		String questionStr = null;
		Question question = null;
		// Positions arrive 1-based. From here fromPos and toPos are 0-based bit indexes, while
		// labels stay 1-based and are compared against fromPos+1 and toPos+1.
		fromPos--;
		toPos--;
		
		int size = branches.size();
		if (size > 0) {
			
			// With an unchanged position, no branch is touched or saved.
			if (fromPos == toPos)
				return;
				
			if (fromPos < toPos) {
				for (int i = 0; i < size; i++) {
					
					Branch branch = (Branch) branches.get(i);
					boolean updated = false;
					
					ArrayList conditions = branch.getConditions();
					for (int j = 0; j < conditions.size(); j++) {
						BranchCondition condition = (BranchCondition) conditions.get(j);
						int labelValue = condition.getLabel();
						// The moved label jumps to the target, and labels between the two
						// positions close the gap. For example, moving 2 to 5 gives label 2 as 5
						// and labels 3, 4 and 5 as 2, 3 and 4.
						if (labelValue == fromPos+1) {
							condition.setLabel(toPos+1);
							updated = true;
						}
						//fill in the gap from the fromPos location, in the direction of question movement. 
						else if (fromPos+1 < labelValue && labelValue <= toPos+1) {
							condition.setLabel(labelValue-1);
							updated = true;
						}
					}
					
					branch.updateMinSize();
					
					//fix flags
					BitSet bitValue = new BitSet(getQuestionCount());
					BitSet values = branch.getFlags();
					for (int k = 0; k < values.size(); k++) {
						// For a forward move, bits fromPos..toPos-1 take their right neighbour and
						// bit toPos takes the old fromPos bit.
						if (k >= fromPos && k < toPos) {
							bitValue.set(k, values.get(k+1));
						}
						else if (k == toPos) {
							bitValue.set(k, values.get(fromPos));
						}
						else if (k < fromPos || k > toPos) {
							bitValue.set(k, values.get(k));
						}
					}
					branch.setFlags(bitValue);
					branch.setNegated(true);
					
					updateBranch(questionId, branch, updated);
				}   
			}
			else {
				for (int i = 0; i < size; i++) {
					
					Branch branch = (Branch) branches.get(i);
					boolean updated = false;
					
					ArrayList conditions = branch.getConditions();
					for (int j = 0; j < conditions.size(); j++) {
						BranchCondition condition = (BranchCondition) conditions.get(j);
						int labelValue = condition.getLabel();
						if (labelValue == fromPos+1) {
							condition.setLabel(toPos+1);
							updated = true;
						}
						//fill in the gap from the fromPos location, in the direction of question movement. 
						else if (toPos+1 <= labelValue && labelValue < fromPos+1) {
							condition.setLabel(labelValue+1);
							updated = true;
						}
					}
					
					branch.updateMinSize();
					
					//fix flags
					BitSet bitValue = new BitSet(getQuestionCount());
					BitSet values = branch.getFlags();
					for (int k = 0; k < values.size(); k++) {
						// For a backward move, bits toPos+1..fromPos take their left neighbour and
						// bit toPos takes the old fromPos bit.
						if (k > toPos && k <= fromPos) {
							bitValue.set(k, values.get(k-1));
						}
						else if (k == toPos) {
							bitValue.set(k, values.get(fromPos));
						}
						else if (k < toPos || k > fromPos) {
							bitValue.set(k, values.get(k));
						}
					}
					branch.setFlags(bitValue);
					branch.setNegated(true);
					
					updateBranch(questionId, branch, updated);
				} 
			}
		}
	}
	
	private void updateBitSetOnDelete(int pos) throws Storage.StorageException {
		// In mode 1, or in mode 2 with no set yet, the set is just replaced by an empty one and
		// nothing is saved.
		if (bitModeValue == 1 || (bitModeValue == 2 && bitSet == null)) {
			bitSet = new BitSet(getPositionCount());
			return;
		}
		
		BitSet bitValue = new BitSet(getPositionCount());
		for (int i = 0; i < getPositionCount(); i++) {
			if (i < pos-1) {
				bitValue.set(i, bitSet.get(i));
			}
			else if (i > pos-1) {
				bitValue.set(i-1, bitSet.get(i));
			}
		}
		
		bitSet = bitValue;
		// The change is always recorded, but written at once only when the survey is persisted.
		changedFields.put(I.I_2.I(98445), new Boolean(true));
		
		if (isPersisted()) {
			saveBitSet();
		}
	}
	
	private void updateBitSetOnInsert(int pos) throws Storage.StorageException {
		if (bitModeValue == 1 || (bitModeValue == 2 && bitSet == null)) {
			bitSet = new BitSet(getPositionCount());
			return;
		}
		
		BitSet bitValue = new BitSet(getPositionCount());
		for (int i = 0; i < getPositionCount(); i++) {
			if (i < pos-1) {
				bitValue.set(i, bitSet.get(i));
			}
			else if (i == pos-1) {
				bitValue.set(i, false);
			}
			else if (i > pos-1) {
				bitValue.set(i, bitSet.get(i-1));
			}
		}
		
		bitSet = bitValue;
		changedFields.put(I.I_2.I(98445), new Boolean(true));
		
		if (isPersisted()) {
			saveBitSet();
		}
	}
	
	private void updateBitSetOnMove(int fromPos, int toPos) throws Storage.StorageException {

		// Equal positions return before the mode check, so the set is kept even in mode 1.
		if (fromPos == toPos)
			return;
			
		if (bitModeValue == 1 || (bitModeValue == 2 && bitSet == null)) {
			bitSet = new BitSet(getPositionCount());
			return;
		}
		
		BitSet bitValue = new BitSet(getPositionCount());
		fromPos--;
		toPos--;
		if (fromPos < toPos) {
			for (int i = 0; i < getPositionCount(); i++) {
				if (i >= fromPos && i < toPos) {
					bitValue.set(i, bitSet.get(i+1));
				}
				else if (i == toPos) {
					bitValue.set(i, bitSet.get(fromPos));
				}
				else if (i < fromPos || i > toPos) {
					bitValue.set(i, bitSet.get(i));
				}
			}
			
			bitSet = bitValue;
			changedFields.put(I.I_2.I(98445), new Boolean(true));
			
			if (isPersisted()) {
				saveBitSet();
			}
		}
		else if (fromPos > toPos) {
			for (int i = 0; i < getPositionCount(); i++) {
				if (i > toPos && i <= fromPos) {
					bitValue.set(i, bitSet.get(i-1));
				}
				else if (i == toPos) {
					bitValue.set(i, bitSet.get(fromPos));
				}
				else if (i < toPos || i > fromPos) {
					bitValue.set(i, bitSet.get(i));
				}
			}
			
			bitSet = bitValue;
			changedFields.put(I.I_2.I(98445), new Boolean(true));
			
			if (isPersisted()) {
				saveBitSet();
			}
		}
	}
	
	/**
	 * Joins the last text of the previous entry with the texts of the entry
	 * being removed; returns null when there is no text at all.
	 */
	private String mergeEntryText(ValidatorConfig entryToRemove, ValidatorConfig previousEntry) {
		String maxRowText = ""; 
		String currentRowText1 = "";
		String currentRowText2 = "";
		String newText = I.I_2.I(97610);

		// The previous entry must be non-null whenever the removed entry does not start at 1. Its
		// last text joins only when it has texts and is not single.
		if ((entryToRemove.getMinValue() != 1) && (previousEntry.getValueCount() > 0) && (previousEntry.isSingle() == false)) {
			int pos=previousEntry.getValueCount()-1;
			maxRowText = previousEntry.getString(pos);
			if (maxRowText == null) maxRowText = "";
		}

		if (entryToRemove.getValueCount() > 0) {

			currentRowText1 = entryToRemove.getString(0);
			currentRowText2 = entryToRemove.getString(1);
			if (currentRowText1 == null) currentRowText1 = "";
			if (currentRowText2 == null) currentRowText2 = "";
		}		

		String text = null;
		// Returns null when all three texts are empty, so callers may store null as the merged
		// text.
		if (maxRowText.equals("") && currentRowText1.equals("") && currentRowText2.equals("")) {
			//nothing
		}
		else {
			// The separator goes only between two non-blank parts. For example, "A", "B" and ""
			// give "A", the separator, then "B", with no trailing separator.
			if (!maxRowText.trim().equals("") && !currentRowText1.trim().equals(""))
				maxRowText = maxRowText.concat(newText);
			String temp = maxRowText.concat(currentRowText1);
			if (!temp.trim().equals("") && !currentRowText2.trim().equals(""))
				temp = temp.concat(newText);
			text =  temp.concat(currentRowText2);
		}
		return text;

	}
	
	/**
     * Re-tags the piping text of a child survey.
     *
     * @param child the child survey
	 */
	private void retagChild(Survey2 child) {
		log.debug(I.I_2.I(95362) + child.getId());
		
		// don't need to retag if there was no corresponding piping text
		String newId = I.I_2.I(95443);
		// In each block, a child field is cleared when the parent has no such piping, or the
		// feature is off. It gets the fixed marker only when its own text is blank, so non-blank
		// child text is kept.
		if (skipCodePiping == null || skipCodePiping.equals("") || !skipCodeEnabled)
			child.setSend((String)null);
		else {
			String child_string = child.getSkipCode();
			if (child_string == null || child_string.trim().equals("")) {
				child.setSend(newId);
			}
		}
		
		if (arrayPiping == null || arrayPiping.equals(""))
			child.setToArray(null);
		else {
			String child_string = child.getArrayText();
			if (child_string == null || child_string.trim().equals("")) {
				child.setToArray(newId);
			}
		}
		
		if (headerPiping == null || headerPiping.equals(""))
			child.setNoteText(null);
		else {
			String child_string = child.getPipingHeaderString();
			if (child_string == null || child_string.trim().equals("")) {
				child.setNoteText(newId);
			}
		}
		
		if (trimPiping == null || trimPiping.equals(""))
			child.setTrim(null);
		else {
			String child_string = child.getTrimText();
			if (child_string == null || child_string.trim().equals("")) {
				child.setTrim(newId);
			}
		}
		
		if (valuePiping == null || valuePiping.equals("")) 
			child.setValues(null);
		else {
			String child_string = child.getValueText();
			if (child_string == null || child_string.trim().equals("")) {
				child.setValues(newId);
			}
		}

		if (warnPiping == null || warnPiping.equals("")) 
			child.setWarn(null);
		else {
			String child_string = child.getWarnText();
			if (child_string == null || child_string.trim().equals("")) {
				child.setWarn(newId);
			}
		}
				
		if (extraPiping == null || extraPiping.equals("")) 
			child.setRemove(null);
		else {
			String child_string = child.getExtraText();
			if (child_string == null || child_string.trim().equals("")) {
				child.setRemove(newId);
			}
		}

		if (helpPiping == null || helpPiping.equals("")) 
			child.setHelpPipingText(null);
		else {
			String child_string = child.getHelpPipingText();
			if (child_string == null || child_string.trim().equals("")) {
				child.setHelpPipingText(newId);
			}
		}

		if (textPiping == null || textPiping.equals("") || !pipingTextEnabled) 
			child.setHint(null);
		else {
			String child_string = child.getPipingTextString();
			if (child_string == null || child_string.trim().equals("")) {
				child.setHint(newId);
			}
		}

		if (titlePiping == null || titlePiping.equals(""))
			child.setCaptionPiping(null);
		else {
			String child_string = child.getPipingTitleString();
			if (child_string == null || child_string.trim().equals("")) {
				child.setCaptionPiping(newId);
			}
		}

		if (footerPiping == null || footerPiping.equals(""))
			child.setCommentPiping(null);
		else {
			String child_string = child.getPipingFooterString();
			if (child_string == null || child_string.trim().equals("")) {
				child.setCommentPiping(newId);
			}
		}

		if (prefixPiping == null || prefixPiping.equals(""))
			child.setLabelPiping(null);
		else {
			String child_string = child.getPrefixString();
			if (child_string == null || child_string.trim().equals("")) {
				child.setLabelPiping(newId);
			}
		}

		// The child's context is merged with the parent's, using the parent's active state and
		// piping-text setting.
		LoginTexts childContext = child.getFlow();
		boolean thisActive = isActive();
		child.setContext(context.merge(childContext, thisActive, pipingTextEnabled));		
        
    }
    
}
