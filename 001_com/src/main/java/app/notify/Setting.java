/*
 * Plain holder for a setting's id, name, enabled flag and level; nothing is validated or derived,
 * and a new Setting starts disabled at level 0 with a null name.
 */
package app.notify;

public class Setting {

	private long id;
	private String name;
	private boolean enabled;
	private int level;


	public boolean isEnabled() {
		return enabled;
	}


	public void setEnabled( boolean newEnabled ) {
		enabled = newEnabled;
	}


	public int getLevel() {
		return level;
	}


	public void setLevel( int newLevel ) {
		level = newLevel;
	}


	public String getName() {
		return name;
	}


	public void setName( String newName ) {
		name = newName;
	}


	public long getId() {
		return id;
	}


	public void setId( long newId ) {
		id = newId;
	}

}
