package survey.model;

import com.bridalix.survey.business.ListItem;

import java.util.ArrayList;

/**
 * <p>ItemList is a list-like element within a survey. The list-like element contains items, which are used to collect data.</p>
 */

public class ItemList extends Element2 implements Cloneable {
    private ArrayList items;

    /**
     * Clones the item list.
     * @return
     * @throws CloneNotSupportedException
     */

    public Object clone() throws CloneNotSupportedException {
        ItemList copy = (ItemList)super.clone();
        if (items != null) {
            // Every element must be a ListItem or the cast throws ClassCastException. How much
            // each item shares with its clone is up to ListItem.clone.
            copy.items = new ArrayList(items.size());
            for (int i = 0; i < items.size(); i++) {
                copy.items.add(((ListItem)items.get(i)).clone());
            }
        }
        return copy;
    }

    /**
     * Sets the items of the list element.
     * @param items
     */

    public void setItems(ArrayList items) {
        // Stores the caller's list itself, so later changes by the caller show here.
        this.items = items;
    }

    /**
     * Gets the current items of the list element.
     * @return
     */

    public ArrayList getItems() {
        return items;
    }
}
