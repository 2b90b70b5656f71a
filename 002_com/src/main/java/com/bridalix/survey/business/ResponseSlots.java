package com.bridalix.survey.business;

import app.errors.DataAccessException;
import app.errors.Storable;
import app.export.ResponseSlotsDao;

import java.sql.Connection;

/**
 * The response slots. Holds a flag and a value for each slot of an answer.
 *
 */
public class ResponseSlots extends Answer implements Storable {


    /** Flag of each slot. */
    private boolean flags[];

    /** Value of each slot. */
    private PipingValue values[];

    /** Number of slots. */
    private int size;

    /**
     * Constructor for ResponseSlots.
     * @param chanr
     * @param numSlots
     */
    public ResponseSlots(int chanr, int numSlots) {
        super(chanr);
        // size always equals the length of both arrays. A negative numSlots makes array creation
        // throw NegativeArraySizeException.
        this.size =  numSlots;

        this.values = new PipingValue[numSlots];
        this.flags = new boolean[numSlots];
    }

    public ResponseSlots(int chanr, int numSlots, long timestamp) {
        super(chanr, timestamp);
        this.size =  numSlots;

        this.values = new PipingValue[numSlots];
        this.flags = new boolean[numSlots];
    }

    /**
     * Sets the flag of the slot
     * @param slot
     * @param value
     * @throws IllegalArgumentException
     */
    public void setFlag(int slot, boolean value)
        throws IllegalArgumentException {
        try{
            // An index below 0 or at or above numSlots is reported as IllegalArgumentException
            // instead of an index error.
            this.flags[slot] = value;
        }
        catch(Exception e) {
            throw new IllegalArgumentException(I.I_2.I(138621));
        }
    }

    /**
     * Sets the value of the slot
     * @param slot
     * @param value
     * @throws IllegalArgumentException
     */
    public void setValue(int slot, PipingValue value)
        throws IllegalArgumentException {
        try{
            this.values[slot] = value;
        }
        catch(Exception e) {
            throw new IllegalArgumentException(I.I_2.I(138568));
        }
    }

    /**
     * Method isFlagSet.
     * @param slot
     * @return <code>boolean</code>
     * @throws IllegalArgumentException
     */
    public boolean isFlagSet(int slot)
        throws IllegalArgumentException {
        boolean set;
        try{
            // Same range rule as setFlag. Flags that were never set read as false.
            set = this.flags[slot];
        }
        catch(Exception e) {
            throw new IllegalArgumentException(I.I_2.I(138518));
        }
        return set;
    }

    /**
     * Clears all slots.
     */
    public void clear() {
        // Resets the content but keeps the slot count.
        for(int i = 0; i < this.flags.length; i++) {
            this.flags[i] = false;
            this.values[i] = null;
        }
    }

    /**
     * Method getFlags.
     * @return <code>boolean[]</code>
     */
    public boolean[] getFlags() {
        // The internal array itself is returned, so writes to it change this answer's flags.
        return this.flags;
    }

    /**
     * Method getValue.
     * @param slot
     * @return <code>PipingValue</code>
     * @throws IllegalArgumentException
     */
    public PipingValue getValue(int slot)
        throws IllegalArgumentException {

        PipingValue value;

        try{
            // A slot that was never set, or was cleared, returns null.
            value = this.values[slot];
        }
        catch(Exception e) {
            throw new IllegalArgumentException(I.I_2.I(138466) + slot);
        }

        return value;
    }

    /**
     * Method isComplete.
     * @return <code>true</code> if the answer is complete and no slot flag is set
     */
    public boolean isComplete() {

        // Flags are consulted only when the base answer is complete. For example, with 3 slots and
        // slot 1 flagged, the result is false.
        boolean complete = super.isComplete();

        if(complete) {
            /* Any set flag makes the answer incomplete */
            for(int i = 0; i < this.size; i++) {
                if(this.flags[i]) {
                    complete = false;
                }
            }
        }

        return complete;
    }

    /**
     * Method size.
     * @return <code>int</code>
     */
    public int getSize() {
        return this.size;
    }

    public void save(Connection con, Question question) throws DataAccessException {
        ResponseSlotsDao one = new ResponseSlotsDao();
        one.save(con, question, this);
    }

    public void update(Connection con, Question question) throws DataAccessException {
        ResponseSlotsDao one = new ResponseSlotsDao();
        one.update(con, question, this);
    }

    public void remove(Connection con, long slot) throws DataAccessException {
        ResponseSlotsDao one = new ResponseSlotsDao();
        // The slot is passed along with this answer's id.
        one.remove(con, slot, this.getId());

    }

}
