/*
 * Stores how the chart's legend looks: its side, spacing, box and border switches, and per-entry
 * colors, alternate colors and label texts. The per-entry arrays grow on demand when an index
 * beyond their end is set, and getters return null for unset or out-of-range entries.
 */
package com.bridalix.chart;

import java.awt.Color;
import java.io.Serializable;

//  Class:		LegendSettings
//
//  Description:        Describes the properties of the Chart's Legend.
//
//***********************************************************************************

public class LegendSettings implements Serializable {
    
    /**
     * Sides accepted by setPosition.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOP = 2;
    public static final int BOTTOM = 3;
    
    /**
     * Whole label array set by setLabels, kept apart from the per-index texts of setLabel.
     */
    private String[] labels;
    private int position;
    private int spacing;
    private boolean drawBox;
    private boolean drawBorder;
    private Color[] colors;
    private Color[] altColors;
    private String[] labelTexts;
    private boolean showLabels;
    
    /**
     * Defaults to the right side; other fields start as false, 0 or null.
     */
    public LegendSettings () {
        position = RIGHT;
    }

    public void setLabels (String[] labels) {
        this.labels = labels;
    }
    
    public String[] getLabels () {
        return labels;
    }
    
    public void setPosition (int position) {
        // Invalid values are rejected only when they differ from the current position.
        if (position != this.position) {
            if (position != TOP && 
                position != BOTTOM && 
                position != LEFT && 
                position != RIGHT) 
                throw new IllegalArgumentException ("Should be TOP, BOTTOM, LEFT, or RIGHT");
            this.position = position;
        }
    }
    
    public int getPosition () {
        return position;
    }
    
    public void setSpacing (int spacing) {
        // Negative spacing becomes 0.
        this.spacing = Math.max (0, spacing);
    }
    
    public int getSpacing () {
        return spacing;
    }
    
    public void setDrawBox (boolean draw) {
        if (draw != drawBox) {
            drawBox = draw;
        }
    }
    
    public boolean isDrawBox () {
        return drawBox;
    }
    
    public void setDrawBorder (boolean draw) {
        if (draw != drawBorder) {
            drawBorder = draw;
        }
    }
    
    public boolean isDrawBorder () {
        return drawBorder;
    }
    
    public void setColors (Color[] colors) {
        this.colors = colors;
    }
    
    public Color[] getColors () {
        return this.colors;
    }
    
    /**
     * Creates or grows the array so the index fits, keeping earlier colors; skipped slots stay
     * null.
     */
    public void setColor (int index, Color color) {
        if (colors == null)
            colors = new Color [index+1];
        if (index >= colors.length) {
            Color[] newArray = new Color [index+1];
            System.arraycopy (colors, 0, newArray, 0, colors.length);
            colors = newArray;
        }    
        colors[index] = color;
    }
    
    /**
     * Null when colors are unset, the index is out of range, or the slot is empty.
     */
    public Color getColor (int index) {
        Color color = null;
        if (colors != null && index >= 0 && index < colors.length && colors[index] != null)
            color = colors[index];
        return color;
    }
    
    /**
     * Same growth scheme as setColor, applied to the alternate colors.
     */
    public void setAltColor (int index, Color color) {
        if (altColors == null)
            altColors = new Color [index+1];
        if (index >= altColors.length) {
            Color[] newArray = new Color [index+1];
            System.arraycopy (altColors, 0, newArray, 0, altColors.length);
            altColors = newArray;
        }    
        altColors[index] = color;
    }
    
    public Color getAltColor (int index) {
        Color color = null;
        if (altColors != null && index >= 0 && index < altColors.length && altColors[index] != null)
            color = altColors[index];
        return color;
    }
    
    public void setLabel (int index, String text) {
        // Indices outside 0 to 999 are ignored without error.
        if (index >= 0 && index < 1000) {
            if (labelTexts == null)
                labelTexts = new String [index+1];
            if (index >= labelTexts.length) {
                String[] newLabels = new String [index+1];
                System.arraycopy (labelTexts, 0, newLabels, 0, labelTexts.length);
                labelTexts = newLabels;
            }    
            labelTexts[index] = text;
        }
    }
    
    /**
     * Null for unset texts or out-of-range indices.
     */
    public String getLabel (int index) {
        String result = null;
        if (labelTexts != null && index >= 0 && index < labelTexts.length)
            result = labelTexts[index];
        return result;
    }
    
    public boolean isShowLabels () {
        return showLabels;
    }
    
    public void setShowLabels (boolean showLabels) {
        this.showLabels = showLabels;
    }
}
