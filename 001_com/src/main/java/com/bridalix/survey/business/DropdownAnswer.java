package com.bridalix.survey.business;

import com.bridalix.survey.util.SystemClock;
import database.RecordPersister;
import storage.RecordItemsHolder;
import errors.SurveyException;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * Answer to a dropdown question containing items
 */
public class DropdownAnswer extends ItemContainer implements RecordItemsHolder {

    /**
     * Item texts in insertion order; addItem does not reject duplicates.
     */
    private ArrayList items;

    /**
     * Creates a new instance of this class
     */
    public DropdownAnswer(int version) {
        super(version);
        items = new ArrayList(1);
    }

    /**
     * Creates a new instance of this class
     */
    public DropdownAnswer(int version, long qid) {
        super(version, qid);
        items = new ArrayList(1);
    }

    /**
     * Checks whether this answer holds a specific item
     */
    public boolean containsItem(String txt) {
        // A null text never matches and null entries are skipped. Matching is case-sensitive,
        // unlike removeItem.
        if (items == null || txt == null)
            return false;

        for (int i = 0; i < items.size(); i++) {
            String otherTxt = (String) items.get(i);

            if (otherTxt == null)
                continue;

            if (otherTxt.equals(txt))
                return true;
        }

        return false;
    }

    /**
     * Adds an item to this answer
     */
    public void addItem(String txt) {
        items.add(txt);
        // Each added item sets the timestamp to the current SystemClock time.
        setTimestamp(SystemClock.getCurrentTime());
    }

    /**
     * Ready only when the parent is ready and no items are held.
     */
    @Override
    public boolean isReady() {
        // Ready only while the parent is ready and the list is empty.
        boolean ready = super.isReady();

        if (ready && items.size() > 0)
            ready = false;

        return ready;
    }

    /**
     * Gets an ArrayList of the items
     */
    public ArrayList getItems2() {
        // Returns the live list; changes made through it update no timestamp.
        return items;
    }

    /**
     * Removes an item
     */
    public void removeItem(String txt) {
        for (int i = 0; i < items.size(); i++) {
            String otherTxt = (String) items.get(i);

            if (otherTxt.equalsIgnoreCase(txt))
                items.remove(i);
        }
    }

    /**
     * Clears all items in the list
     */
    public void clearItems() {
        items.clear();
    }

    /**
     * Loads response data into this answer
     */
    @Override
    public void load(Connection connection, Question question)
            throws SurveyException {
        RecordPersister rp = new RecordPersister();
        rp.loadResponses(connection, question, this);
    }

    /**
     * Saves this answer
     */
    @Override
    public void save(Connection connection, Question question)
            throws SurveyException {
        RecordPersister rp = new RecordPersister();
        rp.saveResponses(connection, question, this);
    }

    /**
     * Deletes this answer
     */
    @Override
    public void delete(Connection connection, long qid)
            throws SurveyException {
        RecordPersister rp = new RecordPersister();
        // Deletes by question id and this answer's version.
        rp.deleteResponse(connection, qid, getVersion());
    }

}
