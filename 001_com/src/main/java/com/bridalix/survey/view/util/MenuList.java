/*
 * Wraps an ArrayList of MenuListItem objects kept in the order they are added. It offers index
 * access, iteration and in-place reversal, plus a boolean switch and three free-form string
 * attributes that travel with the list. It implements Serializable; MenuListItem does too, which
 * lets the stored items be serialized along with it.
 */
package com.bridalix.survey.view.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Holds the list of MenuListItems of a menu list.
 */
public class MenuList implements Serializable {

    /**
     * A raw list; get casts each element back to MenuListItem, and add and set accept only that
     * type.
     */
    private ArrayList menuListItems;
    private boolean menuSwitch;
    private String attribute1;
    private String attribute2;
    private String attribute3;
    
    public MenuList() {
        menuListItems = new ArrayList();
    }

    public void add(MenuListItem item) {

        menuListItems.add(item);
    }

    /**
     * Replaces the item at index, which must lie in 0..size()-1 or ArrayList throws
     * IndexOutOfBoundsException.
     */
    public void set(int index, MenuListItem item) {
        menuListItems.set(index, item);
    }

    public MenuListItem get(int index) {
        return (MenuListItem) menuListItems.get(index);
    }

    public boolean isEmpty() {
        return menuListItems.isEmpty();
    }

    public int size() {
        return menuListItems.size();
    }

    

    public Iterator iterator() {
        return menuListItems.iterator();
    }
    
    /**
     * Reverses the stored order itself, so later get and iterator calls see the new order.
     */
    public void reverse(){
        Collections.reverse(menuListItems);
    }
    
    public boolean getMenuSwitch(){
        return this.menuSwitch;
    }
    
    public void setMenuSwitch( boolean value ){
        this.menuSwitch = value;
    }

    public String getAttribute1() {
        return attribute1;
    }

    public String getAttribute2() {
        return attribute2;
    }

    public String getAttribute3() {
        return attribute3;
    }

    public void setAttribute1(String attribute1) {
        this.attribute1 = attribute1;
    }

    public void setAttribute2(String attribute2) {
        this.attribute2 = attribute2;
    }

    public void setAttribute3(String attribute3) {
        this.attribute3 = attribute3;
    }
}
