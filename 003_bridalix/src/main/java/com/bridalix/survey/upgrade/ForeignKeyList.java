/*
 * Ordered holder of ForeignKeySpec entries. getForeignKey(i) returns the i-th added key and throws
 * for any index outside 0 to size-1.
 */
package com.bridalix.survey.upgrade;

import java.util.ArrayList;

public class ForeignKeyList {
	private ArrayList	foreignKeys	= new ArrayList();

	public ForeignKeyList() {
	};

	public void add(ForeignKeySpec fk) {
		foreignKeys.add(fk);
	}

	public ForeignKeySpec getForeignKey(int index) {
		return (ForeignKeySpec) foreignKeys.get(index);
	}

	public int size() {
		return foreignKeys.size();
	}
}
