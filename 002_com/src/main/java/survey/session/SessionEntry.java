package survey.session;

import com.bridalix.survey.util.SystemClock;

/**
 * One named value with a path and a max age; created is stamped from SystemClock.getCurrentTime() at construction
 * and can be overwritten later.
 */
public class SessionEntry {
	private long created;
	private long maxAge;
	private String name;
	private String value;
	private String path;


	public SessionEntry(long maxAge, String name, String value, String path) {
		this.name = name;
		this.maxAge = maxAge;
		created = SystemClock.getCurrentTime();
		this.value = value;
		this.path = path;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(long maxAge) {
		this.maxAge = maxAge;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
