/*
 * Holds one node of a report tree: a label, level, parent id, start and end ids, length,
 * visibility, order, tags and a list of QuestionCondition children. Children are added with
 * addChild, looked up by question id with findChild and removed by id or by object, and the list
 * is created on the first add. clone() copies the node and its child list, so the copy's list can
 * change without touching this node.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.business.QuestionCondition;

import java.util.ArrayList;

/**
 * Represents a node on the report tree.
 */
public class ReportNode implements Cloneable {

    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_NONE = 0;
    public static final int TYPE_CUSTOM = 100;
    /**
     * Holds only QuestionCondition objects; clone() and findChild() cast every element and throw
     * ClassCastException otherwise. The list is null until addChild() or setChildren() runs.
     */
    private ArrayList children;
    private String label;
    private int level;
    private long parentId;
    private long length;
    private long startId;
    private long endId;
    private boolean visible;
    private int order;
    private String[] tags;

    /**
     * visible starts true in every constructor; numeric fields start at zero, and label, tags and
     * children start at null.
     */
    public ReportNode() {
        visible = true;
    }

    /**
     * Creates a new node with the specified label.
     *
     * @param label the node label
     */
    public ReportNode(String label) {
        this.label = label;
        this.visible = true;
    }

    /**
     * The id argument is stored in length, so getLength() returns it, while startId, endId and
     * parentId stay zero.
     */
    public ReportNode(long id, String label) {
        this.length = id;
        this.label = label;
        this.visible = true;
    }

    /**
     * super.clone() copies the scalar fields and shares the tags array. The child list is copied,
     * and each element is replaced by its own clone(), so adding or removing children on either
     * node leaves the other unchanged.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // call super for the plain fields and then
        // duplicate children
        ReportNode clone = (ReportNode) super.clone();
        if (children != null) {
            ArrayList list = (ArrayList) children.clone();
            for (int i = 0; i < list.size(); i++) {
                list.set(i, ((QuestionCondition) list.get(i)).clone());
            }
            clone.children = list;
        }
        return clone;
    }

    /**
     * Stores the caller's list itself, not a copy, so later edits through either reference are
     * shared.
     */
    public void setChildren(ArrayList alist) {
        children = alist;
    }

    public void setLabel(String val) {
        label = val;
    }

    public void setLevel(int val) {
        level = val;
    }

    public void setParentId(long val) {
        parentId = val;
    }

    public void setLength(long val) {
        length = val;
    }

    public void setStartId(long val) {
        startId = val;
    }

    public void setEndId(long val) {
        endId = val;
    }

    public void setVisible(boolean val) {
        visible = val;
    }

    /**
     * A linear scan returns the first condition whose question id equals fcid. It returns null
     * when no condition matches or the list is still null.
     */
    public QuestionCondition findChild(long fcid) {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                QuestionCondition fc = (QuestionCondition) children.get(i);
                if (fc.getQuestionId() == fcid) {
                    return fc;
                }
            }
        }
        return null;
    }

    public ArrayList getChildren() {
        return children;
    }

    public String getLabel() {
        return label;
    }

    public int getLevel() {
        return level;
    }

    public long getParentId() {
        return parentId;
    }

    public long getLength() {
        return length;
    }

    public long getStartId() {
        return startId;
    }

    public long getEndId() {
        return endId;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Creates the list with capacity 5 on the first add; the same condition can be added more than
     * once.
     */
    public void addChild(QuestionCondition child) {
        if (children == null) {
            children = new ArrayList(5);
        }
        children.add(child);
    }

    /**
     * Uses findChild, so only the first condition with that id is removed. ArrayList.remove then
     * drops the first element equal to it.
     */
    public void removeChildById(long id) {
        QuestionCondition child = findChild(id);
        if (child != null) {
            children.remove(child);
        }
    }

    public void removeChild(QuestionCondition child) {
        if (children == null) {
            return;
        }
        if (children.contains(child)) {
            children.remove(child);
        }
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * @return the tags
     */
    public String[] getTags() {
        return tags;
    }

    /**
     * @param tags the tags to set
     */
    public void setTags(String[] tags) {
        this.tags = tags;
    }
}
