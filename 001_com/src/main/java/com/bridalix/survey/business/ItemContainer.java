package com.bridalix.survey.business;

import com.bridalix.survey.util.SystemClock;

/**
 * This object implements a container for a default item and a number of
 * items used for piping.
 */
public class ItemContainer {

    /** Contains items (dynamic content) for manipulation. */
    private PipingValue[] items;
    private PipingValue defaultItem;

    /** Id of the owner. */
    private long ownerId;

    /** Version of the owner. */
    private long version;

    /** Indicates if the container is enabled. */
    private boolean enabled;

    /** Indicates if the container is active. */
    private boolean active;

    /** Contains the piping representation. */
    private PipingString pipingString;

    /** Timestamp of the latest item change. */
    private long timestamp;

    /**
     * Create an item container with the given number of items.
     */
    public ItemContainer(int length) {
        // Slots start null and the container starts active but not enabled.
        this.items = new PipingValue[length];
        this.active = true;
    }

    public ItemContainer(int length, long version) {
        this.items = new PipingValue[length];
        this.version = version;
        this.active = true;
    }

    public void setPipingString(PipingString ps) { this.pipingString = ps; }

    public void setItem(int index, PipingValue item)
    throws IllegalArgumentException {
        // An index outside the array is reported as an IllegalArgumentException that names the
        // index. The timestamp changes only when the store succeeds.
        try {
            this.items[index] = item;
            setTimestamp(SystemClock.getCurrentTime());
        } catch(Exception e) {
            throw new IllegalArgumentException(I.I_2.I(94261) + index);
        }
    }

    public void setOwnerId(long id) { this.ownerId = id; }

    public void setVersion(long version) { this.version = version; }

    public void setDefaultItem(PipingValue item) {
        this.defaultItem = item;
        setTimestamp(SystemClock.getCurrentTime());
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void setActive(boolean active) { this.active = active; }

    public PipingString getPipingString() { return this.pipingString; }

    public PipingValue getItem(int index)
    throws IllegalArgumentException {
        try {
            // An index out of range is reported the same way, with the cause's text appended.
            return this.items[index];
        } catch(Exception e) {
            throw new IllegalArgumentException(I.I_2.I(94216) + index +
            I.I_2.I(77960) + e.toString());
        }

    }

    /** Return all items. */
    public PipingValue[] getItems()         { return this.items; }
    public long getOwnerId()                { return this.ownerId; }
    public long getVersion()                { return this.version; }
    public PipingValue getDefaultItem()     { return this.defaultItem; }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** Returns the timestamp.  */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Check to see if the container is ready to be enabled.  This means that
     * all prerequisite items must be ready.
     */
    public boolean isReady() {
        // Null slots and a null default item count as ready, so a container with nothing in it is
        // ready. Any item not ready makes the result false.
        boolean ready = true;
        if(this.defaultItem!=null && !this.defaultItem.isEnabled()) ready = false;
        if(ready) {
            if(this.items!=null) {
                for(int i=0; i<this.items.length; i++) {
                    if(items[i]!=null && !items[i].isEnabled()) {
                        return false;
                    }
                }
            }
        }
        return ready;
    }

    public boolean isEnabled() { return this.enabled; }
    public boolean isActive() { return this.active; }

    public void removeItem(int index)
    throws IllegalArgumentException {
        try {
            // Unlike setItem, clearing a slot leaves the timestamp unchanged.
            this.items[index] = null;
        } catch(Exception e) {
            throw new IllegalArgumentException(I.I_2.I(94169) + index);
        }
    }
}
