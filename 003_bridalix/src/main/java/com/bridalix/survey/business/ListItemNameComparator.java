/*
 * Orders ListItem objects by the natural String order of their list item names; both arguments
 * must be ListItem instances.
 */
package com.bridalix.survey.business;

import java.util.Comparator;

class ListItemNameComparator implements Comparator {
	
	final UserGroup group;
	
	ListItemNameComparator(UserGroup group) {
		this.group = group;
	}
	
    public int compare(Object item1, Object item2) {
    	ListItem r1 = (ListItem)item1;
    	ListItem r2 = (ListItem)item2;	
    	
    	return r1.getListItemName().compareTo(r2.getListItemName());

    }

}
