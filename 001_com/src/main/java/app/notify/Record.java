package app.notify;

/**
 * Plain data holder with no validation or defaults of its own.
 */
public class Record {
	/**
	 * Stays 0 until setId is called.
	 */
	private long id;
	
	private String name;
	private String title;
	private String description;
	private String value;
	
	private long createdAt;
	private long updatedAt;
	
	
	/**
	 * @return Returns the id.
	 */
	public long getId() {
		return id;
	}


	/**
	 * @return Returns the createdAt.
	 */
	public long getCreatedAt() {
		return createdAt;
	}


	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}


	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}


	/**
	 * @return Returns the title.
	 */
	public String getTitle() {
		return title;
	}


	/**
	 * @return Returns the updatedAt.
	 */
	public long getUpdatedAt() {
		return updatedAt;
	}


	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}


	/**
	 * @param createdAt The createdAt to set.
	 */
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}


	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}


	/**
	 * @param id The id to set.
	 */
	public void setId(long id) {
		this.id = id;
	}


	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * @param title The title to set.
	 */
	public void setTitle(String title) {
		this.title = title;
	}


	/**
	 * @param updatedAt The updatedAt to set.
	 */
	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}


	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

}
