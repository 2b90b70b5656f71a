/*
 * Orders ListItem objects by name, ignoring case; any other object type throws ClassCastException.
 */
package com.bridalix.survey.business;

import java.util.Comparator;

final class ListItemNameComparator2 implements Comparator
  {
    public int compare(Object o1, Object o2)
    {
      ListItem p1 = (ListItem) o1;
      ListItem p2 = (ListItem) o2;

      return p1.getListItemName().compareToIgnoreCase(p2.getListItemName());
    }
  }
