/*
 * Holds a named, ranked score whose sort key drives compareTo, so Collections.sort orders Scores
 * ascending by that key.
 */
package app.notify;

import app.strings.StringTable;

public class Score implements Comparable {

	private long sortKey;
	private String description;
	private String name;
	private int rank;
	private long score;


	/**
	 * The sort key lives in the field named score, and the id in the field named sortKey; each
	 * getter and setter pair uses the same field.
	 */
	public long getSortKey() {
		return score;
	}


	public void setSortKey(long value) {
		this.score = value;
	}


	public String getName() {
		return name;
	}


	public long getId() {
		return sortKey;
	}


	public String getDescription() {
		return description;
	}


	public void setName(String newName) {
		name = newName;
	}


	public void setId(long newId) {
		sortKey = newId;
	}


	public void setDescription(String newDescription) {
		description = newDescription;
	}


	public int getRank() {
		return rank;
	}


	public void setRank(int newRank) {
		rank = newRank;
	}


	public int compareTo(Object obj) {
		// A null argument also fails instanceof, so null gets ClassCastException rather than
		// NullPointerException.
		if (obj instanceof Score == false) {
			throw new ClassCastException(StringTable.get(232297));
		}

		long target = ((Score) obj).getSortKey();
		if (score > target) {
			return 1;
		} else if (score < target) {
			return -1;
		} else {
			return 0;
		}
	}
}
