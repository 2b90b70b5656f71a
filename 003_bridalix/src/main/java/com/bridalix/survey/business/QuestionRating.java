package com.bridalix.survey.business;

import com.bridalix.survey.database.QuestionRatingDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.Persistable;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.util.ArrayList;

/** Represents a rating question type. */
public class QuestionRating extends Question implements Persistable {

	/** The default rating level. */
	public static final int DEFAULT_RATING_LEVEL = 5;

	/** The default start level. */
	public static final int DEFAULT_START_LEVEL = 1;

	/** The separator used between rating labels */
	private static final String LABEL_SEPARATOR = "%2C";
	  
	/** The type id. */
	private long typeId;

	/** The min text. */
	private PipingString minTextPipe;

	/** The max text. */
	private PipingString maxTextPipe;

	/** The rating start level. */
	private int ratingStartLevel;

	/** The rating level. */
	private int ratingLevel = DEFAULT_RATING_LEVEL;

	/** The field that indicates whether NA is to be shown. */
	private boolean showNA;

	/** The NA label. */
	private PipingString naLabelPipe;

	/** The rating labels. */
	private ArrayList ratingLabels;

	private String dataVar;

	/**
	 * Copy all the properties but leave the type id zero.
	 */
	@Override
	public Object clone(){
		// typeId is reset so the copy is not tied to this object's type row.
		QuestionRating qr = (QuestionRating) super.clone();
		
		// Reset type id to zero
		qr.typeId = 0;
		
		// Copy the list of rating labels
    if (this.ratingLabels != null) {
      // ArrayList.clone is shallow. The copy gets its own list, but both lists hold the same
      // PipingString elements.
      ArrayList newRatingLabels = (ArrayList) this.ratingLabels.clone();
      
      for (int i = 0; i < newRatingLabels.size(); i++) {
      	PipingString label = (PipingString) newRatingLabels.get(i);
      	newRatingLabels.set(i, label);
      }
      // Now set the new labels
      qr.ratingLabels = newRatingLabels;
    }
    
		return qr;
	}
	/**
	 * Every constructor starts at level 1 with an empty label list. setRatingLabel throws until
	 * one of the setRatingLabels methods fills the list.
	 */
	public QuestionRating() {
		this.ratingStartLevel = 1;
		this.ratingLabels = new ArrayList(6);
	}

	public QuestionRating(long questionId) {
		super(questionId);
		this.ratingStartLevel = 1;
		this.ratingLabels = new ArrayList(6);
	}

	public QuestionRating(Question question) {
		super(question);
		this.ratingStartLevel = 1;
		this.ratingLabels = new ArrayList(6);
	}
	
	/** Compare the labels of the question, and keep labels for which the new
	 *  Questionl does not have translations
	 * 
	 * @param question
	 */
	@Override
	public void compareAndKeepText(Question question) {
		
		super.compareAndKeepText(question);
		
		// Merging only happens between rating questions; the cast below depends on it. Each label
		// is taken from the other question only when both sides have text.
		if (getQuestionType() == question.getQuestionType()) {
			
			QuestionRating qr = (QuestionRating) question;
			
			// Keep the min text if the new text is empty 
			if ((this.minTextPipe != null) && (! Utilities.isNullOrEmpty(this.minTextPipe.toString()))) {
				String plt = qr.getMinText();
				if (plt != null && !plt.equals("")) {
					setMinText(plt);
				}
			}

			// Keep the max text if the new text is empty
			if ((this.maxTextPipe != null) && (! Utilities.isNullOrEmpty(this.maxTextPipe.toString()))) {
				String plt = qr.getMaxText();
				if (plt != null && !plt.equals("")) {
					setMaxText(plt);
				}
			}
			
			// Keep the NA label if the new text is empty
			if ((this.naLabelPipe != null) && (! Utilities.isNullOrEmpty(this.naLabelPipe.toString()))) {
				String plt = qr.getNALabel();
				if (plt != null && !plt.equals("")) {
					setNALabel(plt);
				}
			}
			
		}		
	}
	
	/**
	 * Replace all applicable labels for the question with current label
	 * 
	 * @param question
	 * @param langCode
	 */
	@Override
	public void replaceAllLabels(Question question, String langCode) {
		super.replaceAllLabels(question, langCode);
		
		// Throws ClassCastException if the other question is not a rating question. Only labels
		// that it fills are replaced.
		QuestionRating qr = (QuestionRating) question;
		String text = qr.getMinText();
		if (text != null && !text.equals("")) {
			this.minTextPipe = PipingString.create(langCode);
		}
		text = qr.getMaxText();
		if (text != null && !text.equals("")) {
			this.maxTextPipe = PipingString.create(langCode);
		}
		
		text = qr.getNALabel();
		if (text != null && !text.equals("")) {
			this.naLabelPipe = PipingString.create(langCode);
		}
		
	}
	
	/**
	 * Verify that all labels are up to date
	 */
	@Override
	public void updateTranslationStatus() {
		super.updateTranslationStatus();
	
		// Only the min, max and NA labels are checked for the empty marker. The rating labels are
		// not checked here.
		if (isUpToDate()) {
			
			String englishText = "<@empty@>";
			
			// Check if min label still contains the empty marker
			if (this.minTextPipe != null && this.minTextPipe.indexOf(englishText) != -1) {
				upToDate = false;
				log.debug("QuestionRating.setTranslationStatus(): Min label is NOT up to date in question " + questionText);
				return;
			}
			
			// Check if max label still contains the empty marker
			if (this.maxTextPipe != null && this.maxTextPipe.indexOf(englishText) != -1) {
				upToDate = false;
				log.debug("QuestionRating.setTranslationStatus(): Max label is NOT up to date in question " + questionText);
				return;
			}

			// Check if NA label still contains the empty marker
			if (this.naLabelPipe != null && this.naLabelPipe.indexOf(englishText) != -1) {
				upToDate = false;
				log.debug("QuestionRating.setTranslationStatus(): NA label is NOT up to date in question " + questionText);
				return;
			}

			
			upToDate = true;
		}
	}
	
	

	/** Sets the min text.
	 @param minText the min text */
	public void setMinText(String minText) {
		this.minTextPipe = PipingString.create(minText);
	}

	/** Sets the max text.
	 @param maxText the max text */
	public void setMaxText(String maxText) {
		this.maxTextPipe = PipingString.create(maxText);
	}

	/** Sets the rating level.
	 @param ratingLevel the rating level */
	public void setRatingLevel(int ratingLevel) {
		this.ratingLevel = ratingLevel;
	}

	/** Returns the rating start level.
	 @return the rating start level */
	public int getRatingStartLevel() {
		return this.ratingStartLevel;
	}

	public void setRatingStartLevel(int rsl) {
		this.ratingStartLevel = rsl;
	}

	/** Sets the type id.
	 @param typeId the type id */
	public void setTypeId(long typeId) {
		this.typeId = typeId;
	}

	/** Returns the type id.
	 @return the type id */
	public long getTypeId() {
		return this.typeId;
	}

	/** Sets whether na is to be shown.
	 @param showNA whether na is to be shown */
	public void setShowNA(boolean showNA) {
		this.showNA = showNA;
	}

	/** Sets the na label.
	 @param naLabel the na label */
	public void setNALabel(String naLabel) {
		this.naLabelPipe = PipingString.create(naLabel);
	}

	/** Returns the min text.
	 @return the min text */
	public String getMinText() {
		return PipingString.toText(this.minTextPipe);
	}

	/** Returns the max text.
	 @return the max text */
	public String getMaxText() {
		return PipingString.toText(this.maxTextPipe);
	}

	/** Returns the min text.
	 @return the min text as a PipingString */
	public PipingString getMinTextPipingString() {
		return this.minTextPipe;
	}

	/** Returns the max text.
	 @return the max text as PipingString */
	public PipingString getMaxTextPipingString() {
		return this.maxTextPipe;
	}

	/** Returns the rating level.
	 @return the rating level */
	public int getRatingLevel() {
		return this.ratingLevel;
	}

	/** Returns whether na is to be shown.
	 @return whether na is to be shown */
	public boolean getShowNA() {
		return this.showNA;
	}

	/** Returns the na label.
	 @return the na label */
	public String getNALabel() {
		return PipingString.toText(this.naLabelPipe);
	}

	/** Returns the na label as a PipingString.
	 @return the na label as a PipingString */
	public PipingString getNALabelPipingString() {
		return this.naLabelPipe;
	}

	/** Sets the rating label.
	 @param ratingLabelIndex the index */
	public void setRatingLabel(int ratingLabelIndex, String ratingLabel) {
		// Only replaces an existing slot and never grows the list. An index outside 0..size-1
		// becomes an IllegalArgumentException.
		try {
			this.ratingLabels.set(ratingLabelIndex, PipingString.create(ratingLabel));
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("QuestionRating.setRatingLabel(int, String): " + "Invalid index: " + ratingLabelIndex);
		}
	}

	/** Returns the rating label.
	 @return the rating label */
	public String getRatingLabel(int ratingLabelIndex) {
		// Never throws. An index that is out of range or has an empty label yields the index as
		// text; for example, index 3 gives "3".
		if (ratingLabelIndex < 0 || ratingLabelIndex >= this.ratingLabels.size()) {
			// allow missing or zero length labels here 
			return "" + ratingLabelIndex;
		} else {
			String rl = PipingString.toText((PipingString) this.ratingLabels.get(ratingLabelIndex));
			if (Utilities.isNullOrEmpty(rl)) {
				return "" + ratingLabelIndex;
			} else {
				return rl;
			}
		}
	}

	/**
	 * Unlike getRatingLabel, a bad index throws IllegalArgumentException here. The element is
	 * returned as stored and may be null.
	 */
	public PipingString getRatingLabelPipingString(int ratingLabelIndex) {
		try {
			return (PipingString) this.ratingLabels.get(ratingLabelIndex);
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("QuestionRating.getRatingLabelAsPipingString(int): " + "Invalid index: " + ratingLabelIndex);
		}
	}

	/** Sets the rating labels.
	 @param ratingLabels the rating  labels */
	public void setRatingLabels(ArrayList ratingLabels) {
		// Null gives an empty list. The elements must be Strings, or the cast throws
		// ClassCastException. The input list is copied, not kept.
		if (ratingLabels == null) {
			this.ratingLabels = new ArrayList(6);
		}
		else {
			this.ratingLabels = new ArrayList(ratingLabels.size());

			for (int i = 0; i < ratingLabels.size(); i++) {
				this.ratingLabels.add(PipingString.create((String)ratingLabels.get(i)));
			}
		}
	}

	/**
	 * Set the labels given an array of String
	 * @param labels
	 */
	public void setRatingLabelsFromArray(String[] labels) {
		if (labels == null) {
			this.ratingLabels = new ArrayList(6);
		}
		else {
			this.ratingLabels = new ArrayList(labels.length);

			for (int i = 0; i < labels.length; i++) {
				this.ratingLabels.add(PipingString.create(labels[i]));
			}
		}
		
	}
	
	/**
	 * Encapsulate for creating a questionrating labels from a string
	 * that may containing a comma separated list of strings
	 *  
	 * @param labels
	 */
	public void setRatingLabelsFromString(String labels) {
    // The second argument to Utilities.split is a quote character. Null or empty input yields one
    // empty label, so getRatingLabel(0) returns "0".
    if (!Utilities.isNullOrEmpty(labels)) {
      setRatingLabelsFromArray(Utilities.split(labels, LABEL_SEPARATOR, '\''));
    } else { 
      // Create a single empty label if nothing is defined
      setRatingLabelsFromArray(new String[]{""});
    }		
	}
	
	
	/** Returns the rating labels.
	 @return the rating labels */
	public ArrayList getRatingLabels() {
		// Returns the live list of PipingString objects. Changes made through it alter this
		// question.
		return this.ratingLabels;
	}

	/**
	 * Empty labels come back as their index, so the result has the same size as the label list.
	 */
	public ArrayList getRatingLabelStrings() {
		ArrayList retVal = new ArrayList(this.ratingLabels.size());
		for (int i = 0; i < this.ratingLabels.size(); i++) {
			retVal.add(this.getRatingLabel(i));
		}
		return retVal;
	}

	/**
	 * The separator follows every label, including the last. For example, ["Low", "High"] gives
	 * "Low%2CHigh%2C", and an empty list gives "".
	 */
	public String getRatingLabelsString() {
		StringBuffer retVal = new StringBuffer();
		ArrayList strs = this.getRatingLabelStrings();
		for (int i = 0; i < strs.size(); i++) {
			retVal.append(strs.get(i));
			retVal.append(LABEL_SEPARATOR);
				
		}
		return retVal.toString();
	}
	
	/** Sets the rating label list.
	 @param ratingLabelList the rating label list */
	public void setRatingLabelList(ArrayList ratingLabelList) {
		// Unlike setRatingLabels, this keeps the given list itself rather than a copy. Its
		// elements must be PipingString objects, because the getters cast them.
		if (ratingLabelList == null) {
			ratingLabelList = new ArrayList(6);
		}
		this.ratingLabels = ratingLabelList;
	}

	/** Loads this question type from the database.
	 @param survey the survey
	 @param con the database connection
	 @throws PersistenceException if an error occurs */
	@Override
	public void load(Survey2 survey, Connection con) throws PersistenceException {
		try {
			new QuestionRatingDB().load(this, con);
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("QuestionRating.loadQuestionType()");
			throw e;
		}
	}

	/** Stores this question type into the database.
	 @param con the database connection
	 @throws PersistenceException if an error occurs */
	@Override
	public void store(Connection con) throws PersistenceException {
		try {
			new QuestionRatingDB().store(this, con);
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("QuestionRating.storeQuestionType()");
			throw e;
		}
	}

	/** Deletes this question type from the database.
	 @param con the database connection
	 @throws PersistenceException if an error occurs */
	@Override
	public void delete(Connection con) throws PersistenceException {
		try {
			new QuestionRatingDB().delete(getTypeId(), getQuestionId(), con);
		}
		catch (PersistenceException e) {
			e.addMethodCallTrace("QuestionRating.deleteQuestionType()");
			throw e;
		}
	}

	/** Returns whether this question type is equivalent to another.
	 @param other the other
	 @return whether this question type is equivalent to another */
	public boolean isEquivalentTo(QuestionRating other) {
		// Call super method
		if (!super.isEquivalent2(other)) {
			return false;
		}

		// Compare this.ratingLevel to other.getRatingLevel()
		if (this.ratingLevel != other.getRatingLevel()) {
			log.debug("QuestionRating.isEquivalent(): false (ratingLevel)");
			return false;
		}

		// Compare this.ratingStartLevel to other.getRatingStartLevel()
		if (this.ratingStartLevel != other.getRatingStartLevel()) {
			log.debug("QuestionRating.isEquivalent(): false (ratingStartLevel)");
			return false;
		}

		// Compare this.showNA to other.getShowNA()
		if (this.showNA != other.getShowNA()) {
			log.debug("QuestionRating.isEquivalent(): false (showNA)");
			return false;
		}

		return true;
	}

	/**
	 * Loops over this question's labels, so the other question needs at least as many or an
	 * IllegalArgumentException results. Extra labels on the other side are not compared.
	 */
	@Override
	public boolean isEqual(Question otherQuestion) {
		QuestionRating other = (QuestionRating) otherQuestion;

		// Compare min text
		if (! PipingString.areEqual(getMinTextPipingString(), other.getMinTextPipingString())) { return false; }

		// Compare max text
		if (! PipingString.areEqual(getMaxTextPipingString(), other.getMaxTextPipingString())) { return false; }

		// Compare NA label
		if (! PipingString.areEqual(getNALabelPipingString(), other.getNALabelPipingString())) { return false; }

		// Compare all rating labels to make sure they are equal

		for (int i = 0; i < ratingLabels.size(); i++) {
			if (! PipingString.areEqual(getRatingLabelPipingString(i), other.getRatingLabelPipingString(i))) {
				return false;
			}
		}

		// Now compare super class Question
		if (! super.isEqual(otherQuestion)) {
			return false;
		}

		return true;
	}
	
	public String getDataVar() {
		return dataVar;
	}

	public void setDataVar(String dataVar) {
		this.dataVar = dataVar;
	}
}
