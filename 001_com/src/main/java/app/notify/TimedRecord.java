/*
 * Holds a record with id, name, parent id, kind and level, plus start, end and creation times and
 * a count. The constructor sets the identity fields and stamps createdTime from SystemClock;
 * start, end, count and level stay 0 until their setters run.
 */
package app.notify;

import com.bridalix.survey.util.SystemClock;

public class TimedRecord {

	/**
	 * kind is stored as given and is not checked against these values 0 to 5.
	 */
	public static final int endTime2 = 0;
	public static final int unusedTime = 1;
	public static final int PHASE_TWO = 2;
	public static final int PHASE_THREE = 3;
	public static final int PHASE_FOUR = 4;
	public static final int PHASE_FIVE = 5;

	private long startTime;
	private long parentId;
	private long id;
	private long count;
	private long endTime;
	private long createdTime;
	private int kind;
	private int level;
	private String name;


	public TimedRecord(long id, String name, long parentId, int kind) {
		this.id = id;
		this.name = name;
		this.parentId = parentId;
		this.kind = kind;
		// Taken at construction, so it reflects when the object was built rather than startTime;
		// setCreatedTime can overwrite it.
		createdTime = SystemClock.getCurrentTime();
	}


	public long getCreatedTime() {
		return createdTime;
	}


	public int getKind() {
		return kind;
	}


	public long getStartTime() {
		return startTime;
	}


	public long getEndTime() {
		return endTime;
	}


	public long getParentId() {
		return parentId;
	}


	public long getCount() {
		return count;
	}


	public long getId() {
		return id;
	}


	public String getName() {
		return name;
	}


	public void setCreatedTime(long newCreatedTime) {
		createdTime = newCreatedTime;
	}


	public void setKind(int newKind) {
		kind = newKind;
	}


	public void setStartTime(long newStartTime) {
		startTime = newStartTime;
	}


	public void setEndTime(long newEndTime) {
		endTime = newEndTime;
	}


	public void setParentId(long newParentId) {
		// No check ties parentId to any existing record or stops it equalling id.
		parentId = newParentId;
	}


	public void setCount(long newCount) {
		count = newCount;
	}


	public void setId(long newId) {
		id = newId;
	}


	public void setName(String newName) {
		name = newName;
	}


	public int getLevel() {
		return level;
	}


	public void setLevel(int newLevel) {
		level = newLevel;
	}

}
