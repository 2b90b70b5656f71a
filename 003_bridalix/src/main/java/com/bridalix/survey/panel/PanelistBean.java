package com.bridalix.survey.panel;

/**
 * The PanelistBean object represents a Panelist in a compact way for listing panelists in panelist browser.
 *
 */
public class PanelistBean implements Comparable {

	private long panelistId;
	private String name;
	private String email;
	private int status;
	private boolean locked;
	/**
	 * The only sort key for compareTo. It defaults to 0, so beans that are never given one all
	 * compare equal.
	 */
	private long compareValue;

	/**
	 * Gets the compareValue.
	 *
	 * @return long
	 */
	public long getCompareValue() {
		return compareValue;
	}

	/**
	 * Sets the compareValue.
	 *
	 * @param compareValue The compareValue to set
	 */
	public void setCompareValue(long compareValue) {
		this.compareValue = compareValue;
	}

	/**
	 * Constructor <tt>PanelistBean</tt> creates an instance of this class.
	 */
	public PanelistBean() {
		super();
	}

	public String getEmail() {
		return email;
	}

	public long getId() {
		return panelistId;
	}

	public String getName() {
		return name;
	}

	public void setEmail(String newEmail) {
		email = newEmail;
	}

	public void setId(long newPanelistId) {
		panelistId = newPanelistId;
	}

	public void setName(String newName) {
		name = newName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int newStatus) {
		status = newStatus;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean newLocked) {
		locked = newLocked;
	}

	/**
	 * Runs a comparison between this object and the passed object to see if they are equal or which one is bigger.
	 *
	 * @param obj
	 * @throws ClassCastException if an object passed to compareTo method is not a PanelistBean (or child) object.
	 * @return int -- 0 if objects are equal, negative if this is smaller than parameter, positive if this is bigger than parameter.
	 */
	@Override
	public int compareTo(Object obj) {
		// null also fails instanceof, so it throws ClassCastException, not NullPointerException.
		if (!(obj instanceof PanelistBean)) {
			throw new ClassCastException("A PanelistBean object expected.");
		}
		long temp = ((PanelistBean) obj).getCompareValue();

		// Compared explicitly rather than by subtraction. For example, Long.MIN_VALUE minus 1
		// would overflow and flip the sign. Ids are ignored, so equal compareValues give 0.
		if (compareValue > temp) {
			return 1;
		}

		if (compareValue < temp) {
			return -1;
		}

		return 0;
	}


}
