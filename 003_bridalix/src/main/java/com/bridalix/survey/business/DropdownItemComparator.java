package com.bridalix.survey.business;

import java.util.Comparator;

class DropdownItemComparator implements Comparator {

    final Dropdown dropdown;

    DropdownItemComparator(Dropdown dropdown) {
        this.dropdown = dropdown;
    }

    @Override
    public int compare(Object object1, Object object2) {
        DropdownItem item1 = (DropdownItem) object1;
        DropdownItem item2 = (DropdownItem) object2;

        // Only alphabetically sort items that are not set to a default
        // <empty> value; otherwise compare by value.
        if (item1.getItemName().equals("<@empty@>")
                || item2.getItemName().equals("<@empty@>")) {
            return item1.getValue().compareTo(item2.getValue());
        }
        return item1.getItemName().compareTo(item2.getItemName());
    }

}
