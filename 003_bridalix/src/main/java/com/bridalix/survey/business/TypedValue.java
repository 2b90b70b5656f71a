/*
 * Plain holder that pairs an integer type with a key, a description and an enabled flag. The TYPE
 * constants cover the values 1 to 6, but no setter or constructor checks a type against them.
 */
package com.bridalix.survey.business;

/**
 * TypedValue holds a type together with an enabled flag, a description and a
 * key.
 */
public class TypedValue {

    public static final int TYPE_SIX = 6;

    public static final int TYPE_FIVE = 5;

    public static final int TYPE_FOUR = 4;

    public static final int TYPE_THREE = 3;

    public static final int TYPE_TWO = 2;

    public static final int TYPE_ONE = 1;

    private boolean enabled;

    private String description;

    private String key;

    private int type;

    public TypedValue(int type) {
        // The description and key start as null and enabled starts as false until they are set.
        this.type = type;
    }

    public TypedValue(int type, String description, String key, boolean enabled) {
        this.type = type;
        this.description = description;
        this.key = key;
        this.enabled = enabled;
    }

    public TypedValue(int type, String key) {
        // The description stays null and enabled stays false here.
        this.type = type;
        this.key = key;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Any int is accepted; nothing limits it to the TYPE constants.
     */
    public void setType(int type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getDescription() {
        return this.description;
    }

    public String getKey() {
        return this.key;
    }

    public int getType() {
        return this.type;
    }
}
