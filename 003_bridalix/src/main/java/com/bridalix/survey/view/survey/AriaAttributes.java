/*
 * Collects an accessible label and error text for a form control and renders them as ARIA
 * attribute text for HTML. Parts are added through chained calls that join pieces with the
 * separator, and toString builds the final string, so all appends must come before rendering.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.view.util.Util;

public class AriaAttributes {
    
    /**
     * Starts empty, so the first appended part gets no leading separator.
     */
    private StringBuilder label;
    private String labelledBy;
    private StringBuilder errorMessage;
    /**
     * Set once any error part is appended and never cleared, so aria-invalid stays true for this
     * instance.
     */
    private boolean invalid = false;
    private String separator;
    
    public AriaAttributes() {
        label = new StringBuilder();
        errorMessage = new StringBuilder();
        separator = " - ";
    }
    
    public AriaAttributes(String separator) {
        label = new StringBuilder();
        errorMessage = new StringBuilder();
        this.separator = separator;
    }  
    
    /**
     * The separator goes in only when the label already has text, e.g. "Q1" then "Row A" gives "Q1
     * - Row A"; null leaves the label unchanged.
     */
    public AriaAttributes appendLabel(String part) {
        if (null != part && "" != part) {
            appendLabelSeparator();
            label.append(part);
        } else {
            return this;
        }
        return this;
    }
    
    public void setLabel(String l) {
        label = new StringBuilder(l);
    }
    
    public AriaAttributes appendCellLabel(QuestionMatrixCell cell) {
        if (null != cell) {
            // Only LABEL-type cells add text; other cells and null are ignored.
            if (QuestionMatrixCell.LABEL == cell.getType()) {
                appendLabelSeparator();
                label.append(cell.getLabel());
            }
        }
        return this;
    }
    
    public AriaAttributes appendErrorMessage(String part) {
        if (null != part && "" != part) {
            invalid = true;
            appendErrorSeparator();
            errorMessage.append(part);
        } else {
            return this;
        }
        return this;
    }
    
    private void appendErrorSeparator() {
        if (0 < errorMessage.length()) {
            errorMessage.append(separator);
        }
    }
    
    private void appendLabelSeparator() {
        if (0 < label.length()) {
            label.append(separator);
        }
    }

    public String getLabelledBy() {
        return labelledBy;
    }

    public void setLabelledBy(String labelledBy) {
        this.labelledBy = labelledBy;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A set labelledBy suppresses aria-label, so a non-null but empty labelledBy emits neither
        // label attribute.
        if (0 < label.length() && null == labelledBy) {
            sb.append(" aria-label=\"").append(Util.htmlEncode(label.toString())).append("\" ");
        }
        if (null != labelledBy && false == labelledBy.isEmpty()) {
            sb.append(" aria-labelledby=\"").append(labelledBy).append("\" ");
        }
        if (0 < errorMessage.length()) {
            sb.append(" aria-errormessage=\"").append(Util.htmlEncode(errorMessage.toString())).append("\" ");
        } 
        // Always emitted, as "false" when no error text was added.
        sb.append(" aria-invalid=\"").append(invalid ? "true" : "false").append("\" ");
        return sb.toString();
    }
}
