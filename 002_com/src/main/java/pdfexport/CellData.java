/*
 * Holds one parsed table cell for PDF export: a type code, its text, and optionally a dropdown or
 * image, which the matrix builder reads according to the type.
 */
package pdfexport;

import strings.StringTable;
import com.lowagie.text.Image;
import com.bridalix.survey.business.Dropdown;

/**
 * Stub to hold parsed data for export to PDF table.
 * 
 */
public class CellData  {
	
	private static final int DEFAULT_TYPE = 0;

	private int type = DEFAULT_TYPE;
	private String text = "";
	private Dropdown dropdown;
	private Image image;

	public int getType() { return this.type; }
	public void setType(int val) { this.type = val; }
	/**
	 * A null text is replaced by a fixed string-table entry, so callers never get null here.
	 */
	public String getText() { return this.text == null ? StringTable.get(369123) : this.text; }
	public void setText(String val) { this.text = val; }
	public void setImage(Image val) { this.image = val; }
	public Image getImage() { return this.image; }
	public void setDropdown(Dropdown val) { this.dropdown = val; }
	public Dropdown getDropdown() { return this.dropdown; }

}
