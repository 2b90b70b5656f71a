/*
 * Holds a session's entries in a BinaryOutput, four flags that start false, and lastKey, the name
 * of the latest entry. addEntry sets lastKey before appending. setEntries swaps the list and takes
 * lastKey from its last element, keeping the old key when the new list is empty. hasEntries also
 * answers false for a null list.
 */
package survey.session;

import encoder.StringTable;

public class Session2 {
	private String lastKey;
	private boolean dirty;
	private boolean readOnly;
	private boolean hidden;
	private boolean locked;


	private BinaryOutput entries;


	public Session2() {
		entries = new BinaryOutput();
		// Default key from the string table, kept until an entry is added or a non-empty list is
		// set.
		lastKey = StringTable.text(410687);
		dirty = false;
		readOnly = false;
		hidden = false;
		locked = false;
	}

	public BinaryOutput getEntries() {
		return entries;
	}

	public void setEntries(BinaryOutput newEntries) {
		entries = newEntries;
		int size = entries.size();
		if (size > 0) {
			SessionEntry se = entries.get(size - 1);
			lastKey = se.getName();
		}
	}

	public boolean hasEntries() {
		boolean has = false;
		if (entries != null) {
			has = entries.size() > 0;
		}
		return has;
	}

	public String getLastKey() {
		return lastKey;
	}

	public void addEntry(long maxAge, String name, String value, String path) {
		lastKey = name;
		SessionEntry se = new SessionEntry(maxAge, name, value, path);
		entries.add(se);
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean v) {
		dirty = v;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean v) {
		readOnly = v;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean v) {
		hidden = v;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean v) {
		locked = v;
	}
}
