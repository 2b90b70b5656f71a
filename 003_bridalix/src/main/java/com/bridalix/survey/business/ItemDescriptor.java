/*
 * Plain holder for an item's id, owner user id, name, text and numeric type. Each constructor sets
 * just one of id or type. The other numeric fields start at zero and the strings at null until
 * they are set.
 */
package com.bridalix.survey.business;

public class ItemDescriptor {

    /**
     * The type constants run from 1 to 6, so a descriptor built with the id constructor holds type
     * 0, which matches none of them.
     */
    public static final int ITEM_TYPE_1 = 1;

    public static final int ITEM_TYPE_2 = 2;

    public static final int ITEM_TYPE_3 = 3;

    public static final int ITEM_TYPE_4 = 4;

    public static final int ITEM_TYPE_5 = 5;

    public static final int ITEM_TYPE_6 = 6;

    private long id;

    private long userId;

    private String name;

    private String text;

    private int type;

    public ItemDescriptor(long id) {
        super();
        this.id = id;
    }

    public ItemDescriptor(int type) {
        super();
        this.type = type;
    }

    //~ Methods ----------------------------------------------------------------

    public void setId(long id) {
        this.id = id;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }
}
