package survey.model;

/**
 * ScaleQuestion keeps information about distinct selectable values within a question.
 */

public class ScaleQuestion extends Question2 implements Cloneable {
    /**
     * ID of the question.
     */
    private long id;

    /**
     * The count of this answer.
     */
    private long count;

    private double minimum2;

    private double maximum2;

    private double stepSize;

    private double defaultValue;

    private boolean allowDecimal = false;

    /**
     * Constructs a new ScaleQuestion.
     */


    public ScaleQuestion() {
    }

    /**
     * Clones the class.
     *
     * @return
     * @throws CloneNotSupportedException
     */

    public Object clone() throws CloneNotSupportedException {
        // Question2.clone still copies the options. Every field added here is a primitive, so
        // nothing more needs copying.
        return super.clone();
    }


    /**
     * Constructs a new ScaleQuestion with the specified identifier.
     *
     * @param id
     */

    public ScaleQuestion(long id) {
        this.id = id;
    }

    /**
     * Gets the  ID.
     *
     * @return
     */

    public long getId() {
        return id;
    }

    /**
     * Gets the count of this answer.
     *
     * @return
     */

    public long getCount() {
        return count;
    }

    public double getMinimum2() {
        return minimum2;
    }

    public double getMaximum2() {
        return maximum2;
    }

    public double getStepSize() {
        return stepSize;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the ID.
     *
     * @param id Question identifier
     */

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Sets the count of this answer.
     *
     * @param count
     */

    public void setCount(long count) {
        this.count = count;
    }

    /**
     * This overloads Question2.setMinimum(Double) rather than overriding it. A primitive double
     * argument selects this method and sets minimum2, while a Double object selects the inherited
     * one. getMinimum still reads the inherited field, so read this value with getMinimum2.
     */
    public void setMinimum(double minimum) {
        this.minimum2 = minimum;
    }

    /**
     * The same overload rule as setMinimum applies: this pairs with getMaximum2, not getMaximum.
     */
    public void setMaximum(double maximum) {
        this.maximum2 = maximum;
    }

    public void setStepSize(double stepSize) {
        this.stepSize = stepSize;
    }

    public void setDefaultValue(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Returns true if the Question2 is required to be answered.
     * A ScaleQuestion is always required.
     *
     * @return true, because a ScaleQuestion is always required
     */

    public boolean isRequired() {
        // Always true; the value given to setRequired is ignored.
        return true;
    }

    public boolean isAllowDecimal() {
        return allowDecimal;
    }

    public void setAllowDecimal(boolean allowDecimal) {
        this.allowDecimal = allowDecimal;
    }
}
