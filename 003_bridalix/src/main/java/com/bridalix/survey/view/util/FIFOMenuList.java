/*
 * Keeps a bounded list of menu entries with the newest first. add puts an item at the head, after
 * removing any entry equal to it (MenuListItem equality compares only the URL) or, when the list
 * is full, the entry at the tail. remove deletes the first entry that matches a resource type and
 * id rather than a URL, and iterator walks from newest to oldest.
 */
package com.bridalix.survey.view.util;

import com.bridalix.survey.util.Logger;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.commons.collections.list.NodeCachingLinkedList;

public class FIFOMenuList implements Serializable {

	private static Logger log = Logger.getLogger("com.bridalix.survey.view.util.FIFOMenuList");
	private int maxSize;
	/**
	 * The head holds the newest item. The constructor passes maxSize as the commons-collections
	 * node cache size, so up to that many removed nodes are kept for reuse.
	 */
	private NodeCachingLinkedList nodes;
	private long id;
			
	public FIFOMenuList(int maxSize) {
		this.maxSize = maxSize;
		this.nodes = new NodeCachingLinkedList(maxSize);
	}
	
	public void add(MenuListItem item) {
		StringBuffer sb = null;
		long t = 0;
		// The logged figures are cumulative nanoseconds from this start point, not per step, and
		// they are gathered only while debug logging is on.
		if (log.isDebugEnabled()) {
			sb = new StringBuffer();
			sb.append("FIFOMenuList.add: ");
			t = System.nanoTime();			
		}		
		// The lookup uses MenuListItem.equals, so an item with the same URL counts as present.
		// Example with maxSize 3 and [C,B,A]: adding D drops A and gives [D,C,B]; adding B again
		// takes it out of index 2 and gives [B,D,C], so the size stays the same.
		int index = nodes.indexOf(item);
		if (log.isDebugEnabled()) {
			sb.append("1: ").append(System.nanoTime()-t).append(" ns, ");
		}
		if (index > -1) {			// already in the list
			nodes.remove(index);
		}
		else if (maxSize <= this.nodes.size()) {	// list already at max, need to expel one
			this.nodes.removeLast();
		}	
		if (log.isDebugEnabled()) {
			sb.append("2: ").append(System.nanoTime()-t).append("ns , ");
		}			
		
		this.nodes.addFirst(item);
		
		if (log.isDebugEnabled()) {
			sb.append("done: ").append(System.nanoTime()-t);
			log.debug(sb.toString());
		}
	}
	
	public void remove(int resourceType, long resourceId) {
		MenuListItem found = null;
		for (Iterator iter = this.nodes.iterator(); iter.hasNext();) {
			MenuListItem mli = (MenuListItem) iter.next();
			if (mli.getResourceType() == resourceType
			&&	mli.getResourceId() == resourceId) {
				found = mli;
				break;
			}
		}
		this.nodes.remove(found);
	}	

	public boolean isEmpty() {
		return nodes.isEmpty();
	}	
	
	public int size() {
		return nodes.size();
	}	
	
	public Iterator iterator() {
		return this.nodes.iterator();
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
}
