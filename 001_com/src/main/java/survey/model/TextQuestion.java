package survey.model;

/**
 * TextQuestion is a question that accepts one-line or multiline textual responses from the Respondent.
*/

public class TextQuestion extends Question2 implements Cloneable {
    private String placeholder;
    private String defaultText;
    private String pattern;
    private int maxLength;
    private boolean multiline;

    /**
     * Clones the TextQuestion.
     * @return
     * @throws CloneNotSupportedException
     */

    public Object clone() throws CloneNotSupportedException {
        // Question2.clone copies the options. Every field added here is a String or a primitive,
        // so nothing more needs copying.
        return super.clone();
    }

    /**
     * Sets whether the TextQuestion is multi-line.
     * @param multiline
     */

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    /**
     * Sets a pattern for the TextQuestion.
     * @param pattern
     */

    public void setPattern(String pattern) {
        // This class only stores the pattern; it never checks any text against it.
        this.pattern = pattern;
    }

    /**
     * Sets the placeholder text of the TextQuestion.
     * @param placeholder
     */

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * Sets the default text of the TextQuestion.
     * @param defaultText
     */

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    /**
     * Set the maximum length of input for the Question2.
     * @param maxLength
     */

    public void setMaxLength(int maxLength) {
        // Stored as given; zero and negative values are accepted.
        this.maxLength = maxLength;
    }

    /**
     * Get true if the TextQuestion is multi-line.
     * @return
     */

    public boolean isMultiline() {
        return multiline;
    }

    /**
     * Gets the TextQuestion pattern.
     * @return
     */

    public String getPattern() {
        return pattern;
    }

    /**
     * Gets the placeholder of the TextQuestion
     * @return
     */

    public String getPlaceholder() {
        return placeholder;
    }

    /**
     * Get the TextQuestion default text.
     * @return
     */

    public String getDefaultText() {
        return defaultText;
    }

    /**
     * Gets the max length of the text input.
     * @return
     */

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Returns true if the Question2 is required to be answered.
     *
     * @return false, because a TextQuestion is never required
     */

    public boolean isRequired() {
        // Always false, so setRequired inherited from Question2 has no effect on a TextQuestion.
        return false;
    }
}
