package survey.model;

/**
 * Element2 provides the basic properties shared by all survey elements.
 */

public class Element2 implements Cloneable {
    /**
     * index is protected, so subclasses may write it without going through setIndex.
     */
    protected int index;
    private int order;
    private String caption;
    private String name;

    /**
     * Clones the element.
     *
     * @return
     * @throws CloneNotSupportedException
     */

    public Object clone() throws CloneNotSupportedException {
        // A shallow copy is enough here: every field is a primitive or a String. Subclasses call
        // this first and then replace their own mutable fields.
        return super.clone();
    }

    /**
     * Gets the name of the element.
     *
     * @return
     */

    public String getName() {
        return name;
    }

    /**
     * Sets the name of the element.
     *
     * @param name
     */

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the caption of the element.
     *
     * @return
     */

    public String getCaption() {
        return caption;
    }

    /**
     * Sets the caption of the element.
     *
     * @param caption
     */

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Sets the index of the element.
     *
     * @param index
     */

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Gets the index of the element.
     *
     * @return
     */

    public int getIndex() {
        return index;
    }

    /**
     * Gets the maximum size of the element.
     *
     * @return
     */

    public int getMaxSize() {
        // Returns the same constant for every instance. A subclass must override this to report
        // another size.
        return 1024;
    }

    /**
     * Gets the order of the element.
     *
     * @return
     */

    public int getOrder() {
        return order;
    }

    /**
     * Sets the order of the element.
     *
     * @param order
     */

    public void setOrder(int order) {
        this.order = order;
    }
}
