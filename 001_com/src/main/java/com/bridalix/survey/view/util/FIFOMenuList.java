package com.bridalix.survey.view.util;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.commons.collections.list.NodeCachingLinkedList;

/**
 * Most-recent-first list of at most listSize items. Duplicates are found by MenuListItem.equals,
 * which compares URLs.
 */
public class FIFOMenuList implements Serializable {

    private NodeCachingLinkedList menuListItems;
    private int listSize;
    private long id;
    
    public FIFOMenuList(int size) {
        listSize = size;        
        // The argument sets the node cache size of NodeCachingLinkedList, not a capacity; add
        // enforces the limit.
        menuListItems = new NodeCachingLinkedList(size);
    }
    
    public void add(MenuListItem item) {
        
        // Example with size 3: [A, B, C] plus B gives [B, A, C]; [A, B, C] plus D drops C and
        // gives [D, A, B].
        int index = menuListItems.indexOf(item);
        if (index > -1) {
            // The item exists and the rest of the list needs to be maintained
            // Therefore 'remove' is called instead of 'removeLast'
            menuListItems.remove(index);
        } else if (listSize <= menuListItems.size()) {
            // The item is not in the list and the list is too long/full
            menuListItems.removeLast();            
        }
        menuListItems.addFirst(item);
    }

    public void remove(int resourceType, long resourceId) {
        Iterator i = menuListItems.iterator();
        MenuListItem mli = null;
        
        // Loop through the list to find the item that needs to go.
        while (i.hasNext()) {
            mli = (MenuListItem) i.next();
            if ((mli.getResourceType() == resourceType) && (mli.getResourceId() == resourceId)) {
                break;
            } else {
                mli = null;
            }
        }
        // When nothing matches, mli is null, and the list only changes if it holds a null item.
        menuListItems.remove(mli);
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
    
    public long getId() {
        return id;
    }
    
    public void setId(long id) {
        this.id = id;
    }
}
