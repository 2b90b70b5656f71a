package app.notify;

import app.strings.StringTable;

import java.util.ArrayList;

/**
 * A panel made up of sections, each holding choices.
 */

public class Panel {

	/**
	 * Mode constants carried by the panel.
	 */
	public static final int MODE_ADD = 0;
	public static final int MODE_APPEND = 1;


	/**
	 * Literal fallback name, not looked up in the string table.
	 */
	public static final String DEFAULT_NAME = "My panel";

	/**
	 * The name of the panel.
	 */
	private String name;
	
	private long parentId;

	/**
	 * The ID of the panel.
	 */
	private long id;

	private long updatedAt;


	private long createdAt;
	
	
	private long deadline;
	

	/**
	 * Starts at 0. It changes through setDepth or the protected increment and decrement, which
	 * have no bounds. saveQuestion uses it as the index of definitions without columns.
	 */
	private int depth;
	
	private int version;

	
	private boolean enabled;

	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * All sections in this panel; each section includes choices.
	 */
	private ArrayList sections = new ArrayList();


	/**
	 * Constructs a new panel with no depth and version 0.
	 *
	 * @param id the ID of this panel. 
	 */
	protected Panel(long id) {

		// A new panel has no sections and no name.
		this.id = id;
		this.depth = 0;
		this.version = 0;
	}


	public String getName() {
		return name;
	}


	public long getUpdatedAt() {
		return updatedAt;
	}
	
	
	public long getParentId() {
		return parentId;
	}

	public long getId() {
		return id;
	}


	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}


	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}


	public void setParentId(long parentId) {
		this.parentId = parentId;
	}


	/**
	 * @param id the panel's ID.
	 */
	public void setId(long id) {
		this.id = id;
	}


	public void addSection(Section s) {
		sections.add(s);
	}


	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to sectionCount() - 1.
	 */
	public Section getSection(int i) {
		return (Section) sections.get(i);
	}
	

	/**
	 * Returns the index of the section holding the choice with the given ID, or 0 if none does.
	 */
	public int findSectionIndex(long aid) {

		// Returns 0 both for the first section and when no section holds the choice, so callers
		// cannot tell those two cases apart.
		for (int i = 0; i < sections.size(); i++) {
			Section section = (Section) sections.get(i);
		
			for (int j = 0; j < section.getChoiceCount(); j++) {
				Choice c = section.getChoice(j);
				if (c.getChoiceId() == aid)
					return i;
			}
		}
		
		return 0;
	}


	public int sectionCount() {
		return sections.size();
	}


	/**
	 * @return Returns the depth.
	 */
	public int getDepth() {
		return depth;
	}


	/**
	 * @param index The depth to set.
	 */
	public void setDepth(int index) {
		this.depth = index;
	}
	
	/**
	 * Only subclasses and this package can step the depth.
	 */
	protected void incrementDepth() {
		this.depth++;
	}
	
	protected void decrementDepth() {
		this.depth--;
	}

	
	/**
	 * @return Returns the createdAt.
	 */
	public long getCreatedAt() {
		return createdAt;
	}
	

	/**
	 * @return Returns the deadline.
	 */
	public long getDeadline() {
		return deadline;
	}

	/**
	 * @param createdAt The createdAt to set.
	 */
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}


	
	/**
	 * @param deadline The deadline to set.
	 */
	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}
	

	/**
	 * Scans sections in order and returns the first choice with this ID, or null if none has it.
	 * QuestionManager treats null as an attribute missing from the panel.
	 */
	public Choice findAttribute(long cid) {

		int sectionCount = sectionCount();

		for (int j = 0; j < sectionCount; j++) {
			Section section = getSection(j);
			int choiceCount = section.getChoiceCount();
			
			for (int i = 0; i < choiceCount; i++) {
				Choice attr = section.getChoice(i);
				if (attr.getChoiceId() == cid)
					return attr;
			}
		}

		return null;
	}


	public int getVersion() {
		return version;
	}


	public void setVersion(int version) {
		this.version = version;
	}
	
	
	public String toString() {

		return StringTable.I(79282) + name + StringTable.I(-1354) + updatedAt;
	}

	/**
	 * Shifts later sections up by one. The index must be between 0 and sectionCount().
	 */
	protected void insertSection(int index, Section section) {
		sections.add(index, section);
	}

	protected void removeSection(int index) {
		sections.remove(index);
	}
	
}
