package com.bridalix.survey.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * A lightweight wrapper for a list of integers.
*/
public class IntList2 implements Cloneable {

    // Attributes ------------------------------

    private ArrayList list;
    /**
     * Once set by makeImmutable, every mutator below throws UnsupportedOperationException.
     */
    private boolean immutable;

    // Constructors ----------------------------

    /**
     * Create an empty list of integer.
     */
    public IntList2() {

        list = new ArrayList();
    }

    // Public methods --------------------------

    public Object clone() throws CloneNotSupportedException {

        // super.clone copies the immutable flag, so a clone of a frozen list is frozen too. The
        // element list is then rebuilt, so the clone has its own list.
        IntList2 clone = (IntList2)super.clone();
        if (this.list != null) {

            ArrayList cloneList = new ArrayList(this.list.size());
            for (int i = 0; i < this.list.size(); i++) {

                Integer I = (Integer)this.list.get(i);
                cloneList.add(new Integer(I.intValue()));
            }
            clone.list = cloneList;
        }
        return clone;
    }

    /**
     * Add a integer to this list.
     * @param s Integer to add.
     */
    public void add(Integer s) {

        if (immutable) {

            throw new UnsupportedOperationException(StringTable.getString(-18169));
        }
        list.add(s);
    }

    public void add(int s) {

        if (immutable) {

            throw new UnsupportedOperationException(StringTable.getString(-18169));
        }
        list.add(new Integer(s));
    }

    /**
     * Set the value at the specified index position to the value passed in.
     * @param idx Index to add the integer at, must be equal or < the current size.
     * @param s Integer to add, can be null
     */
    public void set(int idx, Integer s) {

        if (immutable) {

            throw new UnsupportedOperationException(StringTable.getString(-18218));
        }
        // idx must be an existing position; ArrayList.set does not grow the list.
        list.set(idx, s);
    }

    /**
     * Get the integer at the specified index position, which can be null.
     * @param idx Index of the integer, must be < the current size.
     */
    public Integer get(int idx) {

        return (Integer)list.get(idx);
    }

    /**
     * Get the integer at position <em>idx</em> without knowing about whether the value was set,
     * and thereby without having to worry about being forced to check whether the value returned is
     * <tt>null</tt>.
     */
    public int getInt(int idx) {

        Integer item = (Integer)list.get(idx);
        // A null entry reads as 0.
        return item == null ? 0 : item.intValue();
    }

    public boolean isEmpty() {

        return list.isEmpty();
    }

    public int size() {

        return list.size();
    }

    /**
     * @return An iterator over the list, returned in its constant, unmodifiable form.
     */
    public Iterator iterator() {

        // The view is read-only, so calling remove on this iterator throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(list).iterator();
    }

    public void sort() {

        if (immutable) {

            throw new UnsupportedOperationException(StringTable.getString(-18276));
        }
        // Natural Integer order. A null element makes the sort throw NullPointerException.
        Collections.sort(list);
    }

    public void reverse() {

        if (immutable) {

            throw new UnsupportedOperationException(StringTable.getString(-18276));
        }
        Collections.reverse(list);
    }

    public void addAll(IntList2 list) {

        if (immutable) {

            throw new UnsupportedOperationException(StringTable.getString(-18169));
        }
        for (int i = 0; i < list.size(); i++) {

            Integer s = list.get(i);
            // Values already present are skipped by equals. Repeats within the argument are added
            // only once.
            if (!this.list.contains(s)) {

                this.list.add(s);
            }
        }
    }

    public int[] toIntArray() {

        int[] a = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {

            // Null entries become 0 in the array.
            a[i] = getInt(i);
        }
        return a;
    }

    public ArrayList toList() {

        // Returns the backing list itself. Changes made through it show in this object, and the
        // immutable flag does not check them.
        return list;
    }

    public void makeImmutable() {

        // There is no way to clear the flag again.
        this.immutable = true;
    }
}
