package com.bridalix.chart;

import java.awt.Color;
import java.io.Serializable;

/**
 * Holder for a single x value or x y data point.
 */
public class DataPoint implements Serializable {
    /**
     * The value referenced if appropriate.
     */
    public Double value;

    /**
     * Additional label for the value
     */
    protected String label;

    /**
     * Color for individual data points
     */
    Color color;

    /**
     * Default color.
     */
    private static final Color DEFAULT_COLOR = java.awt.Color.black;

    /**
     * The data group for the value
     */
    private int group;

    /**
     * The position index.
     */
    private int index;

    /**
     * User object associated with the data point.
     */
    Object userObject;

    /**
     * Flag whether the data point is selected or not.
     */
    private boolean selected;

    /**
     * Creates an empty data point object.
     * @param index the index of the data point
     */
    public DataPoint(int index) {
        // Without a value, hasValue is false, getValue returns NaN and getLongValue returns 0. The
        // group stays 0 until setGroup is called.
        this.index = index;
    }

    /**
     * Creates a new data point object.
     * @param index the index of the data point
     * @param value the value of the data point
     */
    public DataPoint(int index, double value) {
        this.index = index;
        // A NaN argument is stored as a value, but hasValue still reports false for it.
        this.value = new Double(value);
    }

    /**
     * Creates a new data point object.
     * @param index the index of the data point
     * @param value the value of the data point
     * @param label the label of the data point
     * @param userObject an arbitrary user object
     */
    public DataPoint(int index, double value, String label, Object userObject) {
        this.index = index;
        this.value = new Double(value);
        this.label = label;
        this.userObject = userObject;
    }

    /**
     * Sets the value and label for the data point.
     * @param value the value of the data point
     * @param label the label of the data point
     * @param userObject an arbitrary user object
     */
    public void setValues(double value, String label, Object userObject) {
        this.value = new Double(value);
        this.label = label;
        this.userObject = userObject;
    }

    /**
     * Sets the value for the data point.
     * @param value the value of the data point
     */
    public void setValue(double value) {
        this.value = new Double(value);
    }

    /**
     * Returns the value as a long or 0 if no value is found.
     * @return the value as a long
     */
    public long getLongValue() {
        if (this.value != null) {
            // Conversion follows Java narrowing: NaN becomes 0, the fraction is dropped, and
            // values beyond the long range saturate.
            return this.value.longValue();
        }
        return 0;
    }

    /**
     * Returns the value.
     * @return the value or {@link Double#NaN}
     */
    public double getValue() {
        if (this.value != null) {
            // Unboxing is safe here because null was ruled out above.
            return (double) this.value;
        } 
        return Double.NaN;
    }

    /**
     * Returns whether the data point has a set value.
     * @return if there is a value set for the data point
     */
    public boolean hasValue() {
        // Both a missing value and a stored NaN count as no value.
        return this.value != null && !this.value.isNaN();
    }

    /**
     * Clears the value stored for the data point.
     */
    public void clearValue() {
        this.value = null;
    }

    /**
     * Sets the label of the data point.
     * @param label the label of the data point
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns the label of the data point.
     * @return the label of the data point
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * Sets the color of the data point.
     * @param color the color of the data point
     */
    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Sets the index of the data point within its data series.
     * @param index the index of the data point
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns the index of the data point within the group it belongs to.
     * @return the index of the data point
     */
    public int getIndex() {
        return this.index;
    }

    /**
     * Sets the index of the series the data point belongs to.
     * @param group the index of the group
     */
    public void setGroup(int group) {
        this.group = group;
    }

    /**
     * Returns the index of the series the data point belongs to.
     * @return the index of the group 
     */
    public int getGroup() {
        return this.group;
    }

    /**
     * Returns the user object associated with this data point.
     * @return the user object
     */
    public Object getUserObject() {
        return this.userObject;
    }

    /**
     * Sets whether the data point is selected by the user.
     * @param selected <code>true</code> if the data point is selected
     * @return the new selection state
     */
    public boolean setSelected(boolean selected) {
       this.selected = selected;
       // The return is always the argument just set.
       return this.selected;
    }

    /**
     * Returns if the data point is currently selected.
     * @return <code>true</code> if the data point is selected
     */
    public boolean isSelected() {
        return selected;   
    }

    /**
     * Toggles whether the data point is currently selected.
     * @return the new selection state
     */
    public boolean toggleSelected() {
        this.selected = !this.selected;
        return this.selected;
    }

    /**
     * Returns a string representation of the data point.
     * @return a string representation of the data point
     */
    @Override
    public String toString() {
        // The format is group:index, then the label, then the value, for example "1:4 Q1 2.5". A
        // missing label prints as "null". A missing value is omitted when a label exists and
        // printed as 0 when both are missing.
        if (this.label != null && this.value != null) {
            return this.group + ":" + this.index + " " + this.label + " "
                    + this.value.doubleValue();
        } else if (this.value != null) {
            return this.group + ":" + this.index + " null "
                    + this.value.doubleValue();
        } else if (this.label != null) {
            return this.group + ":" + this.index + " " + this.label;
        } else {
            return this.group + ":" + this.index + " null 0";
        }
    }
}
