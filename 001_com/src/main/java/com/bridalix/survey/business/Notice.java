/*
 * Holds a mutable notice made of an integer kind, a title, a text and a flag, each with a getter
 * and setter. The TYPE_ constants name kinds 1 to 5, but no constructor or setter checks kind
 * against them.
 */
package com.bridalix.survey.business;

public class Notice {
    public static final int TYPE_FIVE = 5;
    public static final int TYPE_FOUR = 4;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_ONE = 1;
    private boolean flag;
    private String title;
    private String text;
    private int kind;

    /**
     * Title and text stay null and flag stays false until their setters are called.
     */
    public Notice(int kind) {
        this.kind = kind;
    }

    public Notice(int kind, String title, String text, boolean flag) {
        this.kind = kind;
        this.title = title;
        this.text = text;
        this.flag = flag;
    }

    /**
     * Title stays null and flag stays false.
     */
    public Notice(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public boolean isFlag() {
        return this.flag;
    }

    public String getTitle() {
        return this.title;
    }

    public String getText() {
        return this.text;
    }

    public int getKind() {
        return this.kind;
    }
}
