package survey.model;

/**
 * Option describes a label - value pair within a question.
 */

public class Option implements Cloneable {
    private String label;
    private String value;

    /**
     * Clones the class.
     * @return
     * @throws CloneNotSupportedException
     */

    public Object clone() throws CloneNotSupportedException {
        // A shallow copy is complete here, since label and value are Strings.
        return super.clone();
    }

    /**
     * Constructs a new Option with the specified label.
     * @param label
     */

    public Option(String label) {
        // With this constructor, value stays null until setValue is called.
        this.label = label;
    }

    /**
     * Constructs a new Option with the specified label and value.
     * @param label
     * @param value
     */

    public Option(String label, String value) {
        this.label = label;
        this.value = value;
    }

    /**
     * Gets the label of the Option.
     * @return
     */


    public String getLabel() {
        return label;
    }

    /**
     * Sets the label of the option.
     * @param label
     */

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Gets the value of the Option.
     * @return
     */

    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the option.
     * @param value
     */

    public void setValue(String value) {
        this.value = value;
    }
}
