/*
 * Holds a report's id, name, type, times, count, names and enabled state, plus a list of
 * ValidatorSettings items that is created lazily on the first addItem unless setItems supplies
 * one. Items are looked up and removed by matching their getFlag() value. clone() gives the copy
 * its own list with each item cloned.
 */
package app.report;

import com.bridalix.survey.business.ValidatorSettings;

import java.util.ArrayList;

/**
 * Cloneable holder for a list of settings items and related values.
 */
public class ReportSpec implements Cloneable {
    public final static int STATE_ACTIVE = 1;
    public final static int STATE_NONE = 0;
    public final static int LIMIT = 100;

    private long id;
    private long startTime;
    private long endTime;
    private long number;
    private String name;
    private int type;
    private ArrayList items;
    private boolean enabled;
    private int count;
    private String[] names;

    /**
     * Every constructor sets enabled to true; all other fields keep their defaults (0 or null), so
     * items stays null until addItem or setItems is called.
     */
    public ReportSpec() {
        super();
        enabled = true;
    }

    public ReportSpec(String name) {
        super();
        this.name = name;
        this.enabled = true;
    }

    public ReportSpec(long id, String name) {
        super();
        this.id = id;
        this.name = name;
        this.enabled = true;
    }

    /**
     * super.clone() copies fields shallowly, so names and other references are shared with the
     * original; only the item list is rebuilt, each element replaced by its own clone, so editing
     * an item in the copy leaves the original untouched. A null list stays null in the copy.
     */
    protected Object clone() throws CloneNotSupportedException {
        ReportSpec clone = (ReportSpec) super.clone();

        if (this.items != null) {
            ArrayList newlist = (ArrayList) this.items.clone();
            for (int i = 0; i < newlist.size(); i++) {
                ValidatorSettings nextItem = (ValidatorSettings) newlist.get(i);
                Object nextItemCopy = nextItem.clone();
                newlist.set(i, nextItemCopy);
            }
            clone.items = newlist;
        }
        return clone;
    }

    public void setItems(ArrayList value) {
        items = value;
    }

    public void setName(String value) {
        name = value;
    }

    public void setType(int value) {
        type = value;
    }

    public void setNumber(long value) {
        number = value;
    }

    public void setId(long value) {
        id = value;
    }

    public void setStartTime(long value) {
        startTime = value;
    }

    public void setEndTime(long value) {
        endTime = value;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Linear scan that returns the first item whose getFlag() equals id, or null when the list is
     * null or nothing matches.
     */
    public ValidatorSettings findItemById(long id) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ValidatorSettings setting = (ValidatorSettings) items.get(i);
                if (setting.getFlag() == id) {
                    return setting;
                }
            }
        }
        return null;
    }

    public ArrayList getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public long getNumber() {
        return number;
    }

    public long getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The list starts with capacity 5 on first use; duplicates are not checked, so the same item
     * can be added twice.
     */
    public void addItem(ValidatorSettings item) {
        if (items == null) {
            this.items = new ArrayList(5);
        }
        items.add(item);
    }

    /**
     * Does nothing when no item matches; otherwise removes the first match found by findItemById.
     */
    public void removeItemById(long id) {
        ValidatorSettings setting = findItemById(id);
        if (setting != null) {
            items.remove(setting);
        }
    }

    /**
     * A null list makes this a no-op; remove drops only the first element equal to the argument.
     */
    public void removeItem(ValidatorSettings setting) {
        if (items == null) {
            return;
        }
        if (items.contains(setting)) {
            items.remove(setting);
        }
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String[] getNames() {
        return names;
    }

    public void setNames(String[] names) {
        this.names = names;
    }
}
