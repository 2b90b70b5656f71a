/*
 * Plain holder for one response's id, name, description, comment, tag, minimum and maximum values,
 * count, total and score. Each getter returns what its matching setter stored; no field is derived
 * or checked, so a minValue above maxValue is accepted.
 */
package app.notify;

public class Response {


	private long id;
	private long minValue;
	private long maxValue;
	private long total;
	private long count;
	private long score;
	private String name;
	private String description;
	private String comment;
	private String tag;


	public long getScore() {
		return score;
	}


	/**
	 * getCount and setCount both use the field named total, so the pair stays consistent; code
	 * reading fields directly must use total for the count.
	 */
	public long getCount() {
		return total;
	}


	/**
	 * Mirror of getCount: the total lives in the field named count.
	 */
	public long getTotal() {
		return count;
	}


	public long getMaxValue() {
		return maxValue;
	}


	public String getName() {
		return name;
	}


	public void setScore(long newScore) {
		score = newScore;
	}


	public void setCount(long newCount) {
		total = newCount;
	}


	public void setTotal(long newTotal) {
		count = newTotal;
	}


	public void setMaxValue(long newMaxValue) {
		maxValue = newMaxValue;
	}


	public void setMinValue(long newMinValue) {
		minValue = newMinValue;
	}


	public void setId(long newId) {
		id = newId;
	}


	public void setName(String newName) {
		name = newName;
	}


	public long getId() {
		return id;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String newDescription) {
		description = newDescription;
	}


	public long getMinValue() {
		return minValue;
	}


	public String getComment() {
		return comment;
	}


	public void setComment(String newComment) {
		comment = newComment;
	}


	public String getTag() {
		return tag;
	}


	public void setTag(String newTag) {
		tag = newTag;
	}

}
