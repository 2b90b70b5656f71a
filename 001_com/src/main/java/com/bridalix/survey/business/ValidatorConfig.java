/*
 * Holds the settings of one validator entry: a min..max position range, a list of piping-string
 * values, a key, display fields and string attributes. Setting the range or replacing the list
 * calls ensureCapacity, which pads the list with nulls to max − min + 3 entries but never trims
 * it. copyFrom and setAllValues overwrite only values that are already non-empty. updateValidity
 * sets the valid flag by searching the key and every value for one catalog text. clone gives the
 * copy a zero counter, its own attribute map and a cloned value list, and sameShape and
 * equalsContent compare two configurations.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ValidatorConfig implements Cloneable {

	protected static Logger logger =
	    Logger.getLogger(Localizer.MessageCatalog.getMessage(97613));

	public final static long DEFAULT_FONT_SIZE = 12;

	public final static String DEFAULT_FONT = "Arial";

	public final static boolean DEFAULT_EMPTY = false;

	public final static boolean DEFAULT_STRICT_MATCH = true;

	public final static boolean DEFAULT_VALID = true;

	/**
	 * Lower end of the position range. Only the constructor checks it against maxValue; the
	 * setters, increment and decrement accept any pair.
	 */
	private int minValue;

	private boolean strictMatch;

	/**
	 * Shown only in debug messages here, and reset to 0 in every clone.
	 */
	private long counter;

	private PipingString key;

	private String label;

	private String valueText;

	private String hint;

	private int fontSize;

	private boolean empty;

	private int maxValue;

	/**
	 * Raw map filled by putAttribute with String keys and values; getAttribute casts the value
	 * back to String.
	 */
	protected HashMap attributes;

	/**
	 * Holds at least maxValue − minValue + 3 entries after ensureCapacity, and entries may be
	 * null.
	 */
	protected PipingStringList values;

	private boolean valid;

	public ValidatorConfig(int min, int max) throws IllegalArgumentException {

		logger.debug(Localizer.MessageCatalog.getMessage(98288) + min
		    + Localizer.MessageCatalog.getMessage(98355) + max);

		// Accepts min ≤ max plus the two pairs (0, −1) and (1, 0). For example (3, 2) throws,
		// while (0, −1) is the pair isSingle reports.
		if (!(min <= max || (min == 0 && max == -1) || (min == 1 && max == 0))) {
			throw new IllegalArgumentException(Localizer.MessageCatalog.getMessage(98362)
			    + min + Localizer.MessageCatalog.getMessage(98408) + max
			    + Localizer.MessageCatalog.getMessage(1234));
		}

		attributes = new HashMap();
		minValue = min;
		maxValue = max;
		values = new PipingStringList(5);
		// With min 1 and max 3 this pads the list to 5 entries. With the single pair (0, −1) it
		// pads to 2.
		ensureCapacity();

		strictMatch = DEFAULT_STRICT_MATCH;
		hint = Localizer.MessageCatalog.getMessage(98439);
		fontSize = (int) DEFAULT_FONT_SIZE;
		valid = DEFAULT_VALID;
	}

	public ValidatorConfig(long counter, int min, int max)
	    throws IllegalArgumentException {

		this(min, max);
		setCounter(counter);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {

		// super.clone copies every field, so the steps below replace the fields the copy must not
		// share.
		ValidatorConfig vc = (ValidatorConfig) super.clone();

		// Reset the counter of the copy
		vc.counter = 0;

		// Clone the attributes
		if (attributes != null) {
			// The copy gets its own map, but the keys and values put into it are the same objects.
			vc.attributes = new HashMap();
			for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				vc.attributes.put(entry.getKey(), entry.getValue());
			}
		}

		// Clone the values
		if (values != null) {
			vc.values = (PipingStringList) values.clone();
		}

		return vc;
	}

	public boolean isValid() {

		return valid;
	}

	public void copyFrom(ValidatorConfig vc) {

		logger.debug(Localizer.MessageCatalog.getMessage(98246));

		// The key is replaced only when this config already has a key and vc's key text is
		// non-empty.
		if (key != null && !key.equals("")) {
			String keyString = vc.getKeyString();
			if (keyString != null && !keyString.equals("")) {
				setKey(keyString);
			}
		}

		PipingStringList valuesToCopy = vc.getValues();

		// Walks only indexes present in both lists and fills no empty slot. An index is
		// overwritten only when both the existing and the incoming text are non-empty.
		for (int i = 0; i < values.size() && i < valuesToCopy.size(); i++) {

			PipingString existing = values.get(i);

			if (existing == null
			    || Utilities.isNullOrEmpty(existing.toString())) {
				// only existing non-empty values are replaced
				continue;
			}

			PipingString valueToCopy = valuesToCopy.get(i);

			if (valueToCopy == null) {
				continue;
			}

			if (!Utilities.isNullOrEmpty(valueToCopy.toString())) {
				setStringAt(i, valueToCopy.toString());
			}
		}
	}

	/**
	 * Unlike copyFrom, this writes the given value and not vc's, and the key changes only when vc
	 * has a non-empty key.
	 */
	public void setAllValues(ValidatorConfig vc, String value) {

		String keyString = vc.getKeyString();
		if (keyString != null && !keyString.equals("")) {
			setKey(value);
		}

		for (int i = 0; i < values.size(); i++) {

			// Null or empty slots stay as they are, so only slots that already hold text get the
			// value.
			if (PipingString.isNullOrEmpty(values.get(i))) {
				continue;
			}

			setStringAt(i, value);
		}
	}

	public void putAttribute(String attribute, String value) {

		attributes.put(attribute, value);
	}

	public void setMinValue(int min) {

		minValue = min;
		ensureCapacity();
	}

	public void setValid(boolean valid) {

		this.valid = valid;
	}

	public void setStrictMatch(boolean strictMatch) {

		this.strictMatch = strictMatch;
	}

	public void setValues(PipingStringList values) {

		this.values = values;
		ensureCapacity();
	}

	public void setValueAt(int i, String value) {

		ensureCapacity();
		values.set(i, PipingString.createPipingString(value));
	}

	public void setStringAt(int i, String value) {

		if (i < 0) {
			throw new IllegalArgumentException(Localizer.MessageCatalog.getMessage(98199)
			    + i);
		}
		// Pad the list so that position i is available.
		for (int positionsToFill = values.size(); positionsToFill <= i; positionsToFill++) {

			// For example, with size 2 and i = 4, nulls are inserted at 2, 3 and 4, so the list
			// reaches size 5 before the set.
			values.insert(positionsToFill, null);
		}

		if (value != null) {
			values.set(i, PipingString.createPipingString(value));
		}
		else {
			values.set(i, null);
		}
	}

	public void removeAt(int i) {

		// Removes the value at position i
		values.remove(i);
	}

	/**
	 * Joins the text at <code>index</code> and <code>index+1</code> into one value at
	 * <code>index</code>.
	 * <p>
	 * A <code>null</code> value is treated as "".
	 * 
	 * @param index the index of the first string.
	 */
	public void removeAndJoin(int index) {

		// A negative index does nothing. An index past the end reads both texts as "".
		if (index >= 0) {
			String previousString = "";
			String nextString = "";

			if (index >= 0 && index < values.size()) {
				previousString = getString(index);
				if (previousString == null) {
					previousString = "";
				}
			}
			if (index >= 0 && index + 1 < values.size()) {
				nextString = getString(index + 1);
				if (nextString == null) {
					nextString = "";
				}
			}

			// Read before the removals. It is used only when both texts are non-blank.
			String separator = Localizer.MessageCatalog.getMessage(98190);
			removeAt(index);
			// The second removal takes the entry that was at index + 1, because the first one
			// shifted it down.
			if (index < values.size()) {
				// If not the last item
				removeAt(index);
			}
			// Two blank texts leave null at index. For example, "a" and "" give "a", and "a" and
			// "b" give "a", the separator and "b".
			if (previousString.trim().equals("") && nextString.trim().equals("")) {
				setValueAt(index, null);
			}
			else {
				if (!previousString.trim().equals("")
				    && !nextString.trim().equals("")) {
					previousString = previousString.concat(separator);
				}
				setValueAt(index, previousString.concat(nextString));
			}
		}
	}

	public void setCounter(long counter) {

		this.counter = counter;
	}

	public void setKey(String key) {

		this.key = PipingString.createPipingString(key);
	}

	public void setLabel(String label) {

		this.label = label;
	}

	public void setValueText(String valuetext) {

		valueText = valuetext;
	}

	public void setHint(String hint) {

		this.hint = hint;
	}

	public void setFontSize(int fontsize) {

		fontSize = fontsize;
	}

	public void setEmpty(boolean empty) {

		this.empty = empty;
	}

	public void setMaxValue(int max) {

		maxValue = max;
		ensureCapacity();
	}

	public void setRange(int min, int max) {

		minValue = min;
		maxValue = max;
		ensureCapacity();
	}

	public void updateValidity() {

		String searchString = Localizer.MessageCatalog.getMessage(95443);
		logger.debug(Localizer.MessageCatalog.getMessage(97920) + counter);

		// The first hit, in the key or in any value, marks the config invalid and stops the
		// search. The flag becomes true only when nothing matches.
		if (key != null && key.indexOf(searchString) != -1) {
			valid = false;
			logger.debug(Localizer.MessageCatalog.getMessage(98005) + counter);
			return;
		}

		for (int i = 0; i < values.size(); i++) {
			String value = getString(i);
			boolean invalid = value != null && value.indexOf(searchString) != -1;
			if (invalid) {
				valid = false;
				logger.debug(Localizer.MessageCatalog.getMessage(98094) + i
				    + Localizer.MessageCatalog.getMessage(98152) + counter);
				return;
			}
		}

		valid = true;
	}

	public String getAttribute(String attribute) {

		return (String) attributes.get(attribute);
	}

	public HashMap getAttributes() {

		return attributes;
	}

	public void removeAttribute(String attribute) {

		attributes.remove(attribute);
	}

	public int getMinValue() {

		return minValue;
	}

	public boolean isStrictMatch() {

		return strictMatch;
	}

	public PipingStringList getValues() {

		return values;
	}

	public int getValueCount() {

		return values.size();
	}

	public int indexOfPosition(int pos) {

		// Position minValue maps to index 1, minValue + 1 to index 2 and so on. For example, with
		// min 3 and pos 5 the result is 3. Index 0 is never returned, and −1 means pos falls
		// outside indexes 1 to size − 1.
		int position = minValue;
		int answer = -1;

		for (int i = 1; i < values.size(); i++) {
			if (position == pos) {
				answer = i;
			}
			position++;
		}

		return answer;
	}

	public int nextIndex(int i) {

		// For the last index this returns size, one past the end. Negative or too-large input
		// gives −1.
		return i >= 0 && i < values.size() ? i + 1 : -1;
	}

	public String getString(int i) {

		// Indexes at or past the end give null instead of throwing. Negative indexes go straight
		// to the list.
		return i >= values.size() ? null : PipingString.toString(values.get(i));
	}

	public PipingString getPiping(int i) {

		return i >= values.size() ? null : values.get(i);
	}

	public long getCounter() {

		return counter;
	}

	public String getKeyString() {

		return PipingString.toString(key);
	}

	public PipingString getKeyPiping() {

		return key;
	}

	public String getLabel() {

		return label;
	}

	public String getValueText() {

		return valueText;
	}

	public String getHint() {

		return hint;
	}

	public int getFontSize() {

		return fontSize;
	}

	public boolean isEmpty() {

		return empty;
	}

	public int getMaxValue() {

		return maxValue;
	}

	public boolean containsPosition(int pos) {

		return pos >= minValue && pos <= maxValue;
	}

	public void decrement() {

		// Shifts the range only. The value list keeps its size and contents.
		minValue--;
		maxValue--;
	}

	public void increment() {

		minValue++;
		maxValue++;
	}

	public boolean isSingle() {

		return minValue == 0 && maxValue == -1;
	}

	/**
	 * Compares range, flags and list length, not the texts. The debug message names the first
	 * field that differs.
	 */
	public boolean sameShape(ValidatorConfig vc) {

		if (minValue != vc.getMinValue()) {
			logger.debug(Localizer.MessageCatalog.getMessage(97660));
			return false;
		}

		if (maxValue != vc.getMaxValue()) {
			logger.debug(Localizer.MessageCatalog.getMessage(97711));
			return false;
		}

		if (strictMatch != vc.isStrictMatch()) {
			logger.debug(Localizer.MessageCatalog.getMessage(97760));
			return false;
		}

		if (empty != vc.isEmpty()) {
			logger.debug(Localizer.MessageCatalog.getMessage(97808));
			return false;
		}

		if (values.size() != vc.getValues().size()) {
			logger.debug(Localizer.MessageCatalog.getMessage(97866));
			return false;
		}

		return true;
	}

	public boolean equalsContent(ValidatorConfig vc) {

		if (!sameShape(vc)) {
			return false;
		}

		if (!PipingString.equals(key, vc.getKeyPiping())) {
			return false;
		}

		if (!values.sameAs(vc.getValues())) {
			return false;
		}

		return true;
	}

	/**
	 * Pads the values list with empty entries up to the size the current range needs.
	 */
	private void ensureCapacity() {

		// For example, min 2 and max 4 need 5 entries. A range whose max is more than two below
		// min gives a size under 1 and returns at once.
		int arraySize = maxValue - minValue + 3;
		if (arraySize < 1) {
			return;
		}

		if (values == null) {
			values = new PipingStringList(arraySize);
		}

		// Only adds entries, so a list longer than the range needs keeps its extra entries.
		for (int i = getValueCount(); i < arraySize; i++) {
			values.add((PipingString) null);
		}
	}

	/**
	 * Returns the number of positions covered by the range, plus two.
	 */
	public int getCapacity() {

		// One less than the list size that ensureCapacity pads to. For example, min 1 and max 3
		// give 4, while the list holds at least 5.
		return maxValue - minValue + 2;
	}
}
