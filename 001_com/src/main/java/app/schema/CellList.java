/*
 * Ordered list of Cell objects backed by a raw ArrayList, indexed from zero.
 */
package app.schema;

import java.util.ArrayList;

public class CellList {
	private ArrayList items = new ArrayList();

	public void addCell(Cell item) {
		items.add(item);
	}

	public Cell getCell(int index) {
		return (Cell) items.get(index);
	}

	public int size() {
		return items.size();
	}
}
