/*
 * Ordered holder of IndexSpec entries. getIndex(i) returns the i-th added index, and
 * DerbyUpgrade.dropIndexes walks the list from 0 to size-1.
 */
package com.bridalix.survey.upgrade;

import java.util.ArrayList;

public class IndexList {
	private ArrayList	indexes	= new ArrayList();

	public IndexList() {
	};

	public void add(IndexSpec index) {
		indexes.add(index);
	}

	public IndexSpec getIndex(int index) {
		return (IndexSpec) indexes.get(index);
	}

	public int size() {
		return indexes.size();
	}
}
