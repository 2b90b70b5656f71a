/*
 * Exposes a list of Setting objects as a java.util.Collection by supplying iterator and size, so
 * inherited methods such as contains and toArray work over it.
 */
package app.notify;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

public class ItemCollection extends AbstractCollection {

	private ArrayList settings;


	public ItemCollection() {
		settings = new ArrayList();
	}


	public void addSetting( Setting setting ) {
		settings.add( setting );
	}


	public Setting getSetting( int i ) {
		return (Setting) settings.get( i );
	}


	public Iterator iterator() {
		return settings.iterator();
	}


	public int size() {
		return settings.size();
	}
}
