/*
 * Holds one choice's id, label, value, note, flags, position and maximum length, plus an ordered
 * list of Label options. Options are appended by addOption and read by index through getOption,
 * which answers null past the end. isExpanded reads flags against the ROLE_E constant.
 */
package app.notify;

import java.util.ArrayList;

public class Choice {

	public static final int KIND_DEFAULT = 0;

	public static final int ROLE_A = 0;
	public static final int ROLE_B = 1;
	public static final int ROLE_C = 2;
	public static final int ROLE_D = 3;
	public static final int ROLE_E = 4;
	public static final int ROLE_F = 5;
	public static final int ROLE_G = 6;

	private long choiceId;
	private String label;
	private String value;
	private int flags;
	private int position;
	private int maxLength;

	/**
	 * Raw list; every element is a Label because addOption is the only way in, which is what lets
	 * getOption cast without checking.
	 */
	private ArrayList options = new ArrayList();
	private String note;

	public static final int MODE_GET = 0;
	public static final int MODE_ADD = 1;

	public static final int MODE_SIZE = 1;


	public int getPosition() {
		return position;
	}


	public int getMaxLength() {
		return maxLength;
	}


	public void setPosition(int newPosition) {
		position = newPosition;
	}


	public void setMaxLength(int newMaxLength) {
		maxLength = newMaxLength;
	}


	public String getValue() {
		return value;
	}


	public String getLabel() {
		return label;
	}


	public long getChoiceId() {
		return choiceId;
	}


	public int getFlags() {
		return flags;
	}


	public void setValue(String newValue) {
		value = newValue;
	}


	public void setLabel(String newLabel) {
		label = newLabel;
	}


	public void setChoiceId(long newChoiceId) {
		choiceId = newChoiceId;
	}


	public void setFlags(int newFlags) {
		flags = newFlags;
	}


	public Label getOption(int i) {
		// An index at or past the count gives null, e.g. with 2 options getOption(2) is null; a
		// negative index still reaches ArrayList.get and throws.
		if (i >= options.size()) {
			return null;
		} else {
			return (Label) options.get(i);
		}
	}


	public void addOption(Label label) {
		options.add(label);
	}


	public int getOptionCount() {
		return options.size();
	}


	public String getNote() {
		return note;
	}


	public void setNote(String newNote) {
		note = newNote;
	}


	public boolean isExpanded() {
		// Exact equality, not a bit test: flags 4 gives true, but 5 or 12 gives false.
		return flags == ROLE_E;
	}

}
