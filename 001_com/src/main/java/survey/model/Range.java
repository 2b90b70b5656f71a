package survey.model;

/**
 * Range is used at the statistical classes and runtime objects in order to indicate a range
 * or a class of the continuos distribution of the sample.
 */

public class Range implements Cloneable {
    /**
     * A plain holder: values are only stored and read back, and none of them is derived here.
     */
    private String name;
    private int rank;
    private double minValue;
    private int size;
    private int count;
    private double maxValue;

    /**
     * Clones the object.
     * @return
     * @throws CloneNotSupportedException
     */

    public Object clone() throws CloneNotSupportedException {
        // Every field is a primitive or a String, so the shallow copy shares nothing mutable.
        return super.clone();
    }

    /** 
     * Sets the name of the range.
     * @param name
     */

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the rank of the range.
     * @param rank
     */

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Sets the minimum value of the range.
     * @param minValue
     */

    public void setMinValue(double minValue) {
        // minValue and maxValue are stored as given. Nothing checks that minValue <= maxValue.
        this.minValue = minValue;
    }

    /**
     * Sets the size of the range.
     * @param size
     */

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Returns the size of the range.
     * @return
     */

    public int getSize() {
        return size;
    }

    /**
     * Sets the count of the values within the range.
     * @param count
     */

    public void setCount(int count) {
        // count and size are separate fields, and setting one never updates the other.
        this.count = count;
    }

    /**
     * Sets the maximum value of the range. 
     * @param maxValue
     */

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public double getMaxValue() {
        return maxValue;
    }

    /**
     * Gets the rank of the range.
     * @return
     */

    public int getRank() {
        return rank;
    }

    /**
     * Gets the minimum value of the range.
     * @return
     */

    public double getMinValue() {
        return minValue;
    }
}
