package survey.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * EntryList holds an ordered list of answers.
 */

public class EntryList {
    private ArrayList items;

    /**
     * Constructs a new EntryList.
     */

    public EntryList() {
        items = new ArrayList();
    }

    /**
     * Adds a new answer
     * @param item Answer
     */

    public void addItem(Answer item) {
        items.add(item);
    }

    /**
     * Gets a specific answer at i position
     * @param i
     * @return
     */

    public Answer getItem(int i) {
        // The cast holds because addItem only accepts Answer. An index outside 0..getSize()-1
        // throws IndexOutOfBoundsException.
        return (Answer)items.get(i);
    }

    /**
     * Gets true if the answer list is empty
     * @return
     */

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Gets the number of items in the list.
     * @return
     */

    public int getSize() {
        return items.size();
    }

    /**
     * Gets an iterator for the current list
     * @return
     */

    public Iterator iterator() {
        // This iterates the live list. Calling addItem during iteration makes the iterator fail
        // with ConcurrentModificationException.
        return items.iterator();
    }

    /**
     * Sets the list in reverse order.
     */

    public void reverse() {
        // Reverses in place, so later getItem indexes count from the other end.
        Collections.reverse(items);
    }
}
