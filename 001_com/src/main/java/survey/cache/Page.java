package survey.cache;

import app.strings.StringTable;

/**
 * Page contains collected answers, and meta information about collected answers.
 */

public class Page {
    private EntryList entries;
    private String lastKey;
    private boolean modified;
    private boolean active;
    private boolean locked;
    private boolean dirty;

    /**
     * Constructs a new Page.
     */

    public Page() {
        entries = new EntryList();
        // lastKey holds a table string until the first entry is added.
        this.lastKey = StringTable.getString(396043);
        modified = false;
        active = false;
        locked = false;
        dirty = false;
    }

    /**
     * Gets the list of entries from the page.
     * @return
     */

    public EntryList getEntries() {
        return entries;
    }

    /**
     * Sets the list of answers
     * @param entries
     */

    public void setEntries(EntryList entries) {
        this.entries = entries;
        // The list must not be empty: for an empty list getItem(-1) throws
        // IndexOutOfBoundsException. The list is stored before this line runs, so it stays
        // replaced even when this line throws.
        lastKey = entries.getItem(entries.getSize() - 1).getName();
    }

    /**
     * Returns true if the page has some answers
     * @return
     */

    public boolean hasEntries() {
        // The constructor never leaves entries null. It becomes null only after setEntries(null),
        // which stores null before throwing.
        if (entries != null) {
            return entries.getSize() > 0;
        }

        return false;
    }

    /**
     * Returns the name of the last key added to the page.
     * @return
     */

    public String getLastKey() {
        return lastKey;
    }

    /**
     * Appends a new Answer to the page
     * @param id
     * @param name
     * @param text
     * @param extra
     */

    public void addEntry(long id, String name, String text, String extra) {
        // lastKey always follows the most recent addEntry. Adding the same name twice appends two
        // answers.
        lastKey = name;

        Answer answer = new Answer(id, name, text, extra);
        entries.addItem(answer);
    }

    /**
     * Returns true if the page has been modified.
     * @return
     */

    public boolean isModified() {
        return modified;
    }

    /**
     * Sets the page as modified.
     * @param modified
     */

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Returns true if the page is active.
     * @return
     */

    public boolean isActive() {
        return active;
    }

    /**
     * Sets the page as active.
     * @param active
     */

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns true if the page is locked.
     * @return
     */

    public boolean isLocked() {
        return locked;
    }

    /**
     * Locks or unlocks the page.
     * @param locked
     */

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Returns true if the page is dirty.
     * @return
     */

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Sets the page as dirty.
     * @param dirty
     */

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
