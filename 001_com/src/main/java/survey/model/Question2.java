package survey.model;

/**
 * Question2 provides basic properties of all question-level elements.
 */

public class Question2 extends Element2 implements Cloneable {
    /**
     * The statistics arrays are plain stored fields. Nothing here derives one from another or
     * checks that their lengths match.
     */
    private int[] indexes;
    private int[] counts;
    private double[] weights;
    private double[] scores;
    private double[] means;
    private double[] variances;
    private Option[] options;
    /**
     * These are boxed so that null can mean no value. When given a primitive double, a subclass
     * overload taking double, such as ScaleQuestion.setMinimum, is chosen over these setters.
     */
    private Double minimum;
    private Double maximum;
    private Double step;
    private Double average;
    private Double median;
    private Double total;
    /**
     * firstId and lastId are stored as given, with no order enforced between them.
     */
    private long firstId;
    private long lastId;
    private boolean required;
    private String text;

    /**
     * Clones the object.
     *
     * @return
     * @throws CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException {
        // Options are copied one by one, so the copy can relabel its options without changing the
        // original. The int and double arrays are not copied: both objects share them until a
        // setter replaces one.
        Question2 copy = (Question2) super.clone();
        if (options != null) {
            copy.options = new Option[options.length];
            for (int i = 0; i < options.length; i++) {
                // Every option must be non-null; a null element throws NullPointerException.
                copy.options[i] = (Option) options[i].clone();
            }
        }
        return copy;
    }

    /**
     * Gets the q-level indexes.
     *
     * @return
     */

    public int[] getIndexes() {
        return indexes;
    }

    /**
     * Get the q-level means.
     *
     * @return
     */

    public double[] getMeans() {
        return means;
    }

    /**
     * Get the q-level counts.
     *
     * @return
     */

    public int[] getCounts() {
        return counts;
    }

    /**
     * Gets the q-level variances.
     *
     * @return
     */

    public double[] getVariances() {
        return variances;
    }

    /**
     * Gets the q-level scores.
     *
     * @return
     */

    public double[] getScores() {
        return scores;
    }

    /**
     * Gets the q-level options.
     *
     * @return
     */

    public Option[] getOptions() {
        return options;
    }

    /**
     * Gets the q-level weights.
     *
     * @return
     */

    public double[] getWeights() {
        return weights;
    }

    /**
     * Gets the first ID.
     *
     * @return
     */

    public long getFirstId() {
        return firstId;
    }

    /**
     * Gets the last ID.
     *
     * @return
     */

    public long getLastId() {
        return lastId;
    }

    /**
     * Sets the q-level indexes.
     *
     * @param indexes
     */

    public void setIndexes(int[] indexes) {
        this.indexes = indexes;
    }

    /**
     * Sets the q-level weights.
     *
     * @param weights
     */

    public void setWeights(double[] weights) {
        this.weights = weights;
    }

    /**
     * Sets the q-level counts.
     *
     * @param counts
     */

    public void setCounts(int[] counts) {
        this.counts = counts;
    }

    /**
     * Sets the q-level variances.
     *
     * @param variances
     */

    public void setVariances(double[] variances) {
        this.variances = variances;
    }

    /**
     * Sets the q-level scores.
     *
     * @param scores
     */

    public void setScores(double[] scores) {
        this.scores = scores;
    }

    /**
     * Sets the q-level options.
     *
     * @param options
     */

    public void setOptions(Option[] options) {
        this.options = options;
    }

    /**
     * Sets the first identifier.
     *
     * @param firstId
     */

    public void setFirstId(long firstId) {
        this.firstId = firstId;
    }

    /**
     * Sets the last identifier.
     *
     * @param lastId
     */

    public void setLastId(long lastId) {
        this.lastId = lastId;
    }

    /**
     * Returns true if the Question2 is required to be answered.
     *
     * @return true if the Question2 is required
     */

    public boolean isRequired() {
        // Subclasses override this. ScaleQuestion always returns true, while TextQuestion and
        // Chart2 always return false, so for them setRequired has no visible effect.
        return required;
    }

    /**
     * Sets whether the Question2 is required to be answered.
     *
     * @param required
     */

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Sets the means of the question.
     *
     * @param means
     */
    public void setMeans(double[] means) {
        this.means = means;
    }

    /**
     * Gets the q-level minimum.
     *
     * @return
     */

    public Double getMinimum() {
        return minimum;
    }

    /**
     * Gets the q-level average.
     *
     * @return
     */

    public Double getAverage() {
        return average;
    }

    /**
     * Gets the q-level maximum.
     *
     * @return
     */

    public Double getMaximum() {
        return maximum;
    }

    /**
     * Gets the q-level step.
     *
     * @return
     */

    public Double getStep() {
        return step;
    }

    /**
     * Gets the q-level total.
     *
     * @return
     */

    public Double getTotal() {
        return total;
    }

    /**
     * Gets the q-level median.
     *
     * @return
     */

    public Double getMedian() {
        return median;
    }

    /**
     * Sets the minimum.
     *
     * @param minimum
     */

    public void setMinimum(Double minimum) {
        this.minimum = minimum;
    }

    /**
     * Sets the average.
     *
     * @param average
     */

    public void setAverage(Double average) {
        this.average = average;
    }

    /**
     * Sets the maximum.
     *
     * @param maximum
     */

    public void setMaximum(Double maximum) {
        this.maximum = maximum;
    }

    /**
     * Sets the single step.
     *
     * @param step
     */

    public void setStep(Double step) {
        this.step = step;
    }

    /**
     * Sets the total.
     *
     * @param total
     */

    public void setTotal(Double total) {
        this.total = total;
    }

    /**
     * Sets the median.
     *
     * @param median
     */

    public void setMedian(Double median) {
        this.median = median;
    }

    /**
     * Gets the text of the question.
     *
     * @return
     */

    public String getText() {
        return text;
    }

    /**
     * Sets the text of the question.
     *
     * @param text
     */
    public void setText(String text) {
        this.text = text;
    }

}
