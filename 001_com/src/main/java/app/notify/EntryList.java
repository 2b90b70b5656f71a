/*
 * Wraps a list of Score entries that can be sorted ascending by sort key through Score.compareTo
 * and then reversed for descending order.
 */
package app.notify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class EntryList {

	private ArrayList entries;


	public EntryList() {
		entries = new ArrayList();
	}


	public EntryList(int initialSize) {
		// The argument is only the starting capacity; getSize is still 0 until entries are added.
		entries = new ArrayList(initialSize);
	}


	public void addEntry(Score score) {
		entries.add(score);
	}


	public void setEntry(int i, Score score) {
		entries.set(i, score);
	}


	public Score getEntry(int i) {
		return (Score) entries.get(i);
	}


	public boolean isEmpty() {
		return entries.isEmpty();
	}


	public int getSize() {
		return entries.size();
	}


	public Iterator iterator() {
		return entries.iterator();
	}


	public void sortEntries() {
		Collections.sort(this.entries);
	}


	public void reverseEntries() {
		Collections.reverse(this.entries);
	}

}
