/*
 * Describes a table: id, name, kind, mode, visibility, index, x/y/w/h/z placement and an ordered
 * list of Column2 columns. Columns are appended, read by index or looked up by offset, and
 * getColumns answers with a fresh array.
 */
package app.notify;

import java.util.ArrayList;

public class Table2 implements Cloneable {

	public static final int TYPE_TEXT = 1;
	public static final int TYPE_NUMBER = 2;
	public static final int TYPE_DATE = 3;
	public static final int TYPE_BOOLEAN = 4;
	public static final int TYPE_LIST = 5;

	private long id;
	private String name;

	private int kind;
	private int mode;

	private boolean visible = true;

	private ArrayList columns = new ArrayList();
	private int index = 0;

	private long x;
	private long y;
	private long w;
	private long h;
	private long z;


	/**
	 * A new table starts with kind 0, mode 1, visible, index 0 and no columns.
	 */
	public Table2() {
		kind = 0;
		mode = 1;
	}


	public long getX() {
		return x;
	}


	public void setX(long newX) {
		x = newX;
	}


	public long getY() {
		return y;
	}


	public void setY(long newY) {
		y = newY;
	}


	public long getW() {
		return w;
	}


	public void setW(long newW) {
		w = newW;
	}


	public long getH() {
		return h;
	}


	public void setH(long newH) {
		h = newH;
	}


	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean newVisible) {
		visible = newVisible;
	}


	public int getKind() {
		return kind;
	}


	public void setKind(int newKind) {
		kind = newKind;
	}


	public String getName() {
		return name;
	}

	public void setName(String newName) {
		name = newName;
	}


	public int getMode() {
		return mode;
	}

	public void setMode(int newMode) {
		mode = newMode;
	}


	public Column2[] getColumns() {
		// The array is new, so reordering it leaves the table alone, but the Column2 objects in it
		// are the same ones the table holds.
		return (Column2[]) columns.toArray(new Column2[columns.size()]);
	}


	public Column2 getColumn(int index) {
		return (Column2) columns.get(index);
	}


	public Column2 findColumn(long offset) {
		for (int i = 0; i < columns.size(); i++) {
			Column2 c = (Column2) columns.get(i);
			// First match wins: with column offsets 0, 100, 100, findColumn(100) returns the
			// second column and findColumn(50) returns null.
			if (c.getOffset() == offset)
				return c;
		}
		return null;
	}


	public void addColumn(Column2 column) {
		columns.add(column);
	}


	public void setColumns(ArrayList newColumns) {
		// Stores the caller's list itself, so later changes to it show up in this table.
		columns = newColumns;
	}


	public int getIndex() {
		return index;
	}


	public void setIndex(int newIndex) {
		index = newIndex;
	}


	public long getId() {
		return id;
	}


	public void setId(long newId) {
		id = newId;
	}


	public long getZ() {
		return z;
	}


	public void setZ(long newZ) {
		z = newZ;
	}


	public Object clone() throws CloneNotSupportedException {
		Table2 clone = (Table2) super.clone();

		// The copy starts with id 0 and, since each Column2.clone resets width, every copied
		// column has width 0.
		clone.setId(0);

		ArrayList newColumns = new ArrayList();
		for (int i = 0; i < columns.size(); i++) {
			Column2 col = (Column2) this.columns.get(i);
			newColumns.add((Column2) col.clone());
		}
		clone.setColumns(newColumns);

		return clone;
	}


	public int getColumnCount() {
		return columns.size();
	}
}
