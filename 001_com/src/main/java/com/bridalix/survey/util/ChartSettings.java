/*
 * Holds the display settings of one chart: free-text fields (title, subtitle, legend, footer,
 * label, format, colors), a numeric precision, a path and an open-ended map of string properties.
 * Apart from setPath, every setter stores its argument as given. Cloning gives the copy its own
 * property map, so keys put into one copy do not show up in the other.
 */
package com.bridalix.survey.util;

import java.util.Properties;

public class ChartSettings implements Cloneable {
    public static final int TYPE_BAR = 1;
    public static final int TYPE_PIE = 2;
    public static final int TYPE_LINE = 3;
    public static final int TYPE_AREA = 4;
    public static final String DESCRIPTION_KEY = "description";
    public static final String NAME_KEY = "name";
    public static final String ZONES_KEY = "zones";
    public static final String BARCHART_PREFIX = "barchart.";
    public static final String PIECHART_PREFIX = "piechart.";
    public static final String DEFAULT_KEY = "default";
    private String label;
    private String subtitle;
    private String footer;
    private String legend;
    private String title;
    private String format;
    private String colors;
    private String path;
    private Properties properties;
    /**
     * Starts at 1 for a new instance; setPrecision stores any int without a range check.
     */
    private int precision = 1;

    public ChartSettings() {
        this.properties = new Properties();
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getLegend() {
        return this.legend;
    }

    public String getColors() {
        return this.colors;
    }

    public String getFormat() {
        return this.format;
    }

    public String getFooter() {
        return this.footer;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setLegend(String legend) {
        this.legend = legend;
    }

    public void setColors(String colors) {
        this.colors = colors;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Object clone() throws CloneNotSupportedException {
        ChartSettings chartSettings = (ChartSettings)super.clone();
        // super.clone copies fields shallowly, so without this line both objects would share one
        // Properties table; the copied table still shares its String keys and values, which are
        // immutable.
        chartSettings.properties = (Properties)this.properties.clone();
        return chartSettings;
    }

    public int getPrecision() {
        return this.precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getProperty(String key) {
        // Reads the map directly rather than through Properties.getProperty; an absent key gives
        // null, and a non-String value put in through getProperties would fail this cast with
        // ClassCastException.
        return (String)this.properties.get(key);
    }

    public void putProperty(String key, String value) {
        this.properties.setProperty(key, value);
    }

    public Properties getProperties() {
        // Returns the live map, so changes made through it change this instance.
        return this.properties;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        // A null or empty path is ignored and the previously set path stays in place.
        if (Utilities.isNullOrEmpty(path)) {
            return;
        }

        // Removes at most one leading character, and only when it equals the first character of
        // string table entry 1716; a path starting with two such characters keeps the second.
        if (path.charAt(0) == strings.StringTable.getString(1716).charAt(0)) {
            path = path.substring(1);
        }

        this.path = path;
    }
}
