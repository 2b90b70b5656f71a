package survey.model;

/**
 * RatingQuestion is used by any question element which implements a rating-like interface.
 *
 */

public class RatingQuestion extends Question2 implements Cloneable {
    private int level;
    private ItemList itemList;
    private long weight;

    /**
     * Clones the rating question.
     *
     * @return
     * @throws CloneNotSupportedException
     */

    public Object clone() throws CloneNotSupportedException {
        // super.clone already copies the options, so only itemList needs its own copy here. level
        // and weight are primitives and need nothing.
        RatingQuestion copy = (RatingQuestion) super.clone();
        if (itemList != null) {
            // A null item list stays null in the copy.
            copy.itemList = (ItemList) itemList.clone();
        }
        return copy;
    }

    /**
     * Sets the measurement level of the question.
     *
     * @param level
     */

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Sets the item list of the question.
     *
     * @param itemList
     */

    public void setItemList(ItemList itemList) {
        this.itemList = itemList;
    }

    /**
     * Gets the item list of the question.
     *
     * @return
     */

    public ItemList getItemList() {
        return itemList;
    }

    /**
     * Sets the weight of the question.
     *
     * @param weight
     */

    public void setWeight(long weight) {
        this.weight = weight;
    }

    /**
     * Gets the weight of the question.
     *
     * @return
     */

    public long getWeight() {
        return weight;
    }
}
