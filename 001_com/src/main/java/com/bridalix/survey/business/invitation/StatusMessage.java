/*
 * Holds a numeric code and a message text with visible and persistent flags; the text starts as a
 * StringTable default, visible starts true, persistent false and code 0.
 */
package com.bridalix.survey.business.invitation;

import strings.StringTable;

/**
 * A status message with a code, a text and visible and persistent flags.
 */
public class StatusMessage {
    private long code;
    private String message = StringTable.get(203921);
    private boolean visible = true;
    private boolean persistent;

    public StatusMessage() {
    }

    public StatusMessage(String message) {
        this();
        this.message = message;
    }

    public StatusMessage(long code) {
        this();
        this.code = code;
    }

    /**
     * Chains through the message constructor, so both text and code are set; the other
     * constructors leave the unset one at its default.
     */
    public StatusMessage(long code, String message) {
        this(message);
        this.code = code;
    }

    public void setCode(long code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public long getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
}
