/*
 * Holds a titled, ordered list of Choice objects with append, positional insert, removal and
 * indexed access.
 */
package app.notify;

import java.util.ArrayList;

public class Section {

	private long id;
	private String title;
	private ArrayList choices = new ArrayList( );


	public long getId() {
		return id;
	}


	public String getTitle() {
		return title;
	}


	public void setId( long newId ) {
		id = newId;
	}


	public void setTitle( String newTitle ) {
		title = newTitle;
	}


	public void addChoice( Choice choice ) {
		choices.add( choice );
	}


	/**
	 * Shifts the choice at position and later ones up by one; position must lie between 0 and the
	 * current count, else ArrayList throws.
	 */
	public void insertChoice( int position, Choice choice ) {
		choices.add( position, choice );
	}


	protected void removeChoice( int position ) {
		choices.remove( position );
	}


	public Choice getChoice( int i ) {
		return (Choice) choices.get( i );
	}


	/**
	 * Same effect as insertChoice, but protected.
	 */
	protected void placeChoice( int position, Choice choice ) {
		choices.add( position, choice );
	}


	public int getChoiceCount() {
		return choices.size( );
	}
}
