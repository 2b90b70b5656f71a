package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.view.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

/**
 * Encapsulates the content of a dropdown question. The list of items may be
 * sorted or unsorted.
 */
public class Dropdown implements Serializable, Cloneable {

    protected static Logger log = Logger.getLogger(Dropdown.class.getName());

    public static final int MODE_ONE = 1;

    public static final int MODE_TWO = 2;

    public static final int MODE_THREE = 3;

    private static final int INITIAL_CAPACITY = 30;

    private long dropdownId;

    private ArrayList items;

    private String name = "New dropdown";

    private PipingString label = new PipingString("Select an item");

    private boolean multipleOn = false;

    private int dropdownSize = 1;

    private boolean sortOn = true;

    private boolean dirty;

    @Override
    public Object clone() {
        try {
            // The item list and each item are cloned, so changes to the copy's item list do not
            // reach the original. The label reference is shared, and the id is reset to 0.
            Dropdown c = (Dropdown) super.clone();
            c.dropdownId = 0;
            if (items != null) {
                ArrayList arr = (ArrayList) items.clone();
                for (int x = 0; x < arr.size(); x++) {
                    DropdownItem item = (DropdownItem) arr.get(x);
                    DropdownItem ic = (DropdownItem) item.clone();
                    arr.set(x, ic);
                }
                c.items = arr;
            }
            return c;
        } catch (Throwable t) {
            // Lets a checked CloneNotSupportedException from DropdownItem.clone escape without
            // being declared.
            throw rethrow(t);
        }
    }

    public Dropdown() {
        this.items = new ArrayList(INITIAL_CAPACITY);
        this.dirty = false;
    }

    public Dropdown(String name) {
        this();
        this.name = name;
    }

    public Dropdown(long dropdownId) {
        this();
        this.dropdownId = dropdownId;
    }

    public Dropdown(long dropdownId, String name) {
        this(name);
        this.dropdownId = dropdownId;
    }

    /**
     * Merges the non-empty label and item names of pingDropdown into this
     * dropdown. The label is only replaced when this dropdown already has one.
     */
    public void merge(Dropdown pingDropdown) {
        // The label is replaced only when this dropdown already has a non-empty one.
        if (this.getDropdownLabel() != null
                && !this.getDropdownLabel().equals("")) {
            // Replace with the incoming label if it is not blank
            String pingDropdownLabel = pingDropdown.getDropdownLabel();
            if (pingDropdownLabel != null && !pingDropdownLabel.equals("")) {
                this.setDropdownLabel(pingDropdownLabel);
            }
        }

        // Merge dropdown items
        ArrayList myItems = getItems();
        ArrayList pingItems = pingDropdown.getItems();

        for (int i = 0; i < myItems.size(); i++) {
            DropdownItem myItem = (DropdownItem) myItems.get(i);
            String myValue = myItem.getValue();

            // Items are matched by value. If several incoming items share a value, the last one
            // with a non-blank name wins.
            for (int j = 0; j < pingItems.size(); j++) {
                DropdownItem pingItem = (DropdownItem) pingItems.get(j);
                if (pingItem.getValue().equals(myValue)) {
                    // Only take a non-blank incoming name
                    String pingValue = pingItem.getItemName();
                    if (pingValue != null && !pingValue.equals("")) {
                        myItem.setItemName(pingValue);
                        myItems.set(i, myItem);
                    }
                }
            }
        }
        // setItems re-sorts when sorting is on, since item names may have changed.
        setItems(myItems);
    }

    /**
     * Copies the item values from the specified <code>Dropdown</code>; the
     * label and non-empty item names are replaced with <code>sid</code>.
     * 
     * @param pingDropdown
     *            the dropdown to copy values from
     */
    public void copyValues(Dropdown pingDropdown, String sid) {
        // Items are paired by index, so pingDropdown needs at least as many items as this one. A
        // blank incoming value falls back to the incoming name. The result is not re-sorted.
        String pingDropdownLabel = pingDropdown.getDropdownLabel();
        if (pingDropdownLabel != null && !pingDropdownLabel.equals("")) {
            this.setDropdownLabel(sid);
        }
        // Merge dropdown items
        ArrayList pingItems = pingDropdown.getItems();
        ArrayList myItems = getItems();
        for (int i = 0; i < myItems.size(); i++) {
            DropdownItem pingItem = (DropdownItem) pingItems.get(i);
            String pingVal = pingItem.getValue();
            String pingName = pingItem.getItemName();
            DropdownItem myItem = (DropdownItem) myItems.get(i);
            // Value
            if (pingVal != null && !pingVal.equals("")) {
                myItem.setValue(pingVal);
            } else {
                myItem.setValue(pingName);
            }
            if (pingName != null && !pingName.equals("")) {
                myItem.setItemName(sid);
            }

        }
    }

    /**
     * Compares the label, item count, multiple, size and sort settings of two
     * dropdowns.
     */
    public boolean isEquivalentSettings(Dropdown pingDropdown) {
        // Check labels are equivalent.
        if (this.label == null && pingDropdown.getDropdownLabel() == null) {
            // OK, both null
        } else if (this.getDropdownLabel() == null
                && pingDropdown.getDropdownLabel() != null) {
            log.debug("Dropdown.isEquivalent(): false (dropdown label) this: '"
                    + label + "', incoming: '"
                    + pingDropdown.getDropdownLabel() + "'");
            return false;
        } else if (this.getDropdownLabel() != null
                && pingDropdown.getDropdownLabel() == null) {
            log.debug("Dropdown.isEquivalent(): false (dropdown label) this: '"
                    + label + "', incoming: '"
                    + pingDropdown.getDropdownLabel() + "'");
            return false;
        } else if (this.getDropdownLabel().trim().equals("")
                && !pingDropdown.getDropdownLabel().trim().equals("")) {
            log.debug("Dropdown.isEquivalent(): false (dropdown label) this: '"
                    + label + "', incoming: '"
                    + pingDropdown.getDropdownLabel() + "'");
            return false;
        } else if (!this.getDropdownLabel().trim().equals("")
                && pingDropdown.getDropdownLabel().trim().equals("")) {
            log.debug("Dropdown.isEquivalent(): false (dropdown label) this: '"
                    + label + "', incoming: '"
                    + pingDropdown.getDropdownLabel() + "'");
            return false;
        }
        // else they are equivalent yet
        // Check items.
        ArrayList myItems = getItems();
        ArrayList pingItems = pingDropdown.getItems();
        if (myItems.size() != pingItems.size()) {
            log.debug("Dropdown.isEquivalent(): false (dropdown items size)");
            return false;
        }
        if (multipleOn != pingDropdown.getMultipleOn()
                || dropdownSize != pingDropdown.getDropdownSize()
                || sortOn != pingDropdown.getSortOn()) {
            log
                    .debug("Dropdown.isEquivalent(): false (multipleOn || dropdownSize || sortOn)");
            return false;
        }
        return true;
    }

    /**
     * Compares two dropdowns.
     * 
     * @return <code>true</code> if the properties settings are identical and
     *         they contain the same values, else <code>false</code>.
     */
    public boolean isEquivalent(Dropdown pingDropdown) {
        // Check equivalent settings first.
        if (!this.isEquivalentSettings(pingDropdown)) {
            return false;
        }
        // Now we can assume us that both piping strings are either null or not.
        if (!PipingString.areEqual(this.label, pingDropdown.getLabelPiping())) {
            return false;
        }
        ArrayList myItems = getItems();
        ArrayList pingItems = pingDropdown.getItems();
        // Compare items
        for (int i = 0; i < myItems.size(); i++) {
            DropdownItem myItem = (DropdownItem) myItems.get(i);
            DropdownItem pingItem = (DropdownItem) pingItems.get(i);

            if (!PipingString.areEqual(myItem.getItemNamePiping(), pingItem
                    .getItemNamePiping())) {
                return false;
            }

            String myValue = myItem.getValue();
            String pingValue = pingItem.getValue();
            if (myValue == null && pingValue != null) {
                return false;
            }
            if (myValue != null && pingValue == null) {
                return false;
            }
            if (!myValue.equals(pingValue)) {
                return false;
            }
        }
        return true;
    }

    public static Dropdown copy(Dropdown source) {
        if (source == null) {
            return null;
        }
        // The copy gets id 0 and an empty name. sortOn and dataVar are not copied, so the copy
        // keeps sortOn true and setItems sorts it.
        Dropdown copy = new Dropdown();
        copy.setDropdownId(0);
        copy.setName("");
        copy.setDropdownLabel(new String(source.getDropdownLabel()));
        copy.setDropdownSize(source.getDropdownSize());
        copy.setMultipleOn(source.getMultipleOn());
        ArrayList items = source.getItems();
        ArrayList copyItems = new ArrayList(items.size());
        for (int i = 0; i < items.size(); i++) {
            DropdownItem item = (DropdownItem) items.get(i);
            copyItems.add(new DropdownItem(new String(item.getItemName()), new String(item.getValue())));
        }
        copy.setItems(copyItems);
        return copy;
    }

    public void setDropdownId(long id) {
        this.dropdownId = id;
    }

    /**
     * The given list is kept, not copied, and is sorted in place when sortOn is set.
     */
    public void setItems(ArrayList itemArray) {
        this.items = itemArray;
        this.sortItems();
    }

    public void setDirty(boolean d) {
        this.dirty = d;
    }

    public void setDropdownLabel(String l) {
        this.label = PipingString.create(l);
    }

    public void setMultipleOn(boolean m) {
        this.multipleOn = m;
    }

    public void setDropdownSize(int n) {
        this.dropdownSize = n;
    }

    /**
     * Existing items are not re-sorted here. The setting takes effect at the next setItems.
     */
    public void setSortOn(boolean s) {
        this.sortOn = s;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setItemsFromText(String text, String itemSeparator) {
        // Create a new list to contain user entered items.
        ArrayList newItems = new ArrayList(5);
        // Each non-blank line becomes one item. The separator splits name from value only when it
        // appears after position 0. With "=": "Red = 1" gives name "Red " and value "1", while
        // "=1" keeps "=1" as both name and value.
        StringTokenizer st = new StringTokenizer(text, "\n");

        while (st.hasMoreTokens()) {
            String curItem = st.nextToken().trim();
            if (!curItem.equals("")) {
                String curItemName = curItem;
                String curItmValue = curItem;
                int del = curItem.indexOf(itemSeparator);
                if (del > 0) {
                    curItemName = curItem.substring(0, del);
                    curItmValue = curItem.substring(del
                            + itemSeparator.length()).trim();
                }
                newItems.add(new DropdownItem(curItemName, curItmValue));
            }
        }
        this.setItems(newItems);
        sortItems();
    }

    public void setDropdownDataVars(String text) {
        // Data vars are assigned to items by line position. Empty and whitespace-only lines
        // advance the index without setting anything. Trailing empty lines are dropped. More
        // lines than items throws IndexOutOfBoundsException.
        String[] lines = text.split("\n");
        int idx = 0;
        while (idx < lines.length) {
            String dataVar = lines[idx].trim();
            if (!dataVar.equals("")) {
                DropdownItem item = (DropdownItem) items.get(idx);
                item.setDataVar(dataVar);
            }
            idx++;
        }
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public long getDropdownId() {
        return this.dropdownId;
    }

    public ArrayList getItems() {
        return this.items;
    }

    // Returns the item name for the value, or the value itself if no item has it
    public String getItemNameByValue(String value) {
        // value must not be null.
        for (int i = 0; i < this.items.size(); i++) {
            DropdownItem dropdownItem = (DropdownItem) this.items.get(i);
            if (value.equals(dropdownItem.getValue())) {
                return dropdownItem.getItemName();
            }
        }
        return value;
    }

    public int indexOfValue(String value) {
        // Returns the first matching index, or -1 when no item has the value.
        for (int i = 0; i < this.items.size(); i++) {
            if (((DropdownItem) this.items.get(i)).getValue().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    public String getDropdownLabel() {
        return PipingString.toText(this.label);
    }

    public PipingString getLabelPiping() {
        return this.label;
    }

    public boolean getMultipleOn() {
        return this.multipleOn;
    }

    public int getDropdownSize() {
        return this.dropdownSize;
    }

    public boolean getSortOn() {
        return this.sortOn;
    }

    public String getName() {
        return this.name;
    }

    public int getSize() {
        // A fixed 4096 regardless of the number of items.
        return 1024 * 4;
    }

    /**
     * 
     * @return A String array with the current values of this Dropdown
     */
    public String[] getValues() {
        String[] values = new String[this.items.size()];
        for (int i = 0; i < this.items.size(); i++) {
            values[i] = ((DropdownItem) this.items.get(i)).getValue();
        }
        return values;
    }

    /**
     * Returns the complete list of items within this dropdown.
     * 
     * @return String a list of all items divided by '\n'
     */
    public String getItemsAsText(String itemSeparator) {
        // Output mirrors setItemsFromText. A name equal to its value is written alone, otherwise
        // as name, separator, value: "Red" / "1" with "=" gives "Red=1\n".
        StringBuffer items2 = new StringBuffer();
        for (int i = 0; i < this.items.size(); i++) {
            String itemName = ((DropdownItem) this.items.get(i)).getItemName();
            String value = ((DropdownItem) this.items.get(i)).getValue();
            // If both are equal, only append item name.
            if (itemName.equals(value)) {
                items2.append(itemName);
            } else {
                items2.append(itemName).append(itemSeparator).append(value);
            }
            items2.append("\n");
        }
        // Returned string should look like "item1\nitem2\nitem3\n";
        return items2.toString();
    }

    public String getDropdownDataVars() {
        // One line per item in list order, so line i pairs with item i when read back by
        // setDropdownDataVars.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < this.items.size(); i++) {
            DropdownItem item = (DropdownItem) items.get(i);
            buffer.append(Util.getEncodedString(item.getDataVar()));
            buffer.append("\n");
        }
        return buffer.toString();
    }

    /**
     * Sorts the list of items if sorting is enabled.
     * This is called upon setting items.
     */
    private void sortItems() {
        if (this.sortOn) {
            Collections.sort(items, new DropdownItemComparator(this));
        }
    }

    // Rethrows the given throwable unchanged, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so any throwable passes without a
        // throws clause. The return type lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }

}
