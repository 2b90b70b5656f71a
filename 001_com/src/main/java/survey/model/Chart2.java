package survey.model;

import com.bridalix.survey.util.DoublePairList;

/**
 * Chart is a class, who is used to describe model for a chart generation.
 *
 */

public class Chart2 extends Question2 implements Cloneable {
    private DoublePairList style;
    private double[] values;
    private double scale;
    private int chartType;
    private boolean showLabels;

    /**
     * Clones the chart object
     *
     * @return
     * @throws CloneNotSupportedException
     */

    public Object clone() throws CloneNotSupportedException {
        // super.clone copies Question2's options, and style is copied below. The values array is
        // not copied, so the copy and the original share it until setValues is called on one of
        // them.
        Chart2 copy = (Chart2) super.clone();
        // A null style stays null in the copy.
        if (style != null) {
            copy.style = (DoublePairList) style.clone();
        }
        return copy;
    }

    /**
     * Sets the style of the chart.
     *
     * @param style
     */

    public void setStyle(DoublePairList style) {
        this.style = style;
    }

    /**
     * Sets the base chart type of the chart.
     *
     * @param chartType
     */

    public void setChartType(int chartType) {
        this.chartType = chartType;
    }

    /**
     * Sets the values for the chart
     *
     * @param values
     */

    public void setValues(double[] values) {
        this.values = values;
    }

    /**
     * Sets the scaling of the chart.
     *
     * @param scale
     */

    public void setScale(double scale) {
        this.scale = scale;
    }

    /**
     * Sets whether the labels should be shown.
     *
     * @param showLabels
     */

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    /**
     * Gets the list of style data for the chart.
     *
     * @return
     */

    public DoublePairList getStyle() {
        return style;
    }

    /**
     * Gets the current chart type.
     *
     * @return
     */

    public int getChartType() {
        return chartType;
    }

    /**
     * Gets the values of the chart.
     *
     * @return
     */

    public double[] getValues() {
        return values;
    }

    /**
     * Gets the current scale of the chart
     *
     * @return
     */

    public double getScale() {
        return scale;
    }

    /**
     * Returns true if the labels of the chart should be shown in the chart.
     *
     * @return
     */

    public boolean isShowLabels() {
        return showLabels;
    }

    /**
     * A chart is never required in any question.
     *
     * @return
     */
    public boolean isRequired() {
        // Always false, so setRequired inherited from Question2 has no effect on how a chart
        // reports being required.
        return false;
    }
}
