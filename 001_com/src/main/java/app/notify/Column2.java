package app.notify;

import com.bridalix.survey.util.StringList;

public class Column2 implements Cloneable {

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_RIGHT = 1;
	public static final int ALIGN_CENTER = 0;
	public static final int ALIGN_JUSTIFY = 1;

	private long width;
	private long offset;
	private int align;
	private int span;
	private StringList values = new StringList();


	/**
	 * Align and span both start at 0.
	 */
	public Column2() {
		align = ALIGN_LEFT;
		span = ALIGN_CENTER;
	}


	public StringList getValues() {
		return values;
	}


	public void setValues(StringList newValues) {
		values = newValues;
	}


	public long getOffset() {
		return offset;
	}


	public void setOffset(long newOffset) {
		offset = newOffset;
	}


	public long getWidth() {
		return width;
	}


	public void setWidth(long newWidth) {
		width = newWidth;
	}


	public int getAlign() {
		return align;
	}


	public void setAlign(int newAlign) {
		align = newAlign;
	}


	public int getSpan() {
		return span;
	}


	public void setSpan(int newSpan) {
		span = newSpan;
	}


	/**
	 * The copy gets its own copy of the StringList values. Its width is reset to 0 and must be
	 * set again, while offset, align and span carry over.
	 */
	public Object clone() throws CloneNotSupportedException {

		Column2 clone = (Column2) super.clone();
		clone.values = (StringList) values.clone();

		clone.setWidth(0);

		return clone;
	}
}
