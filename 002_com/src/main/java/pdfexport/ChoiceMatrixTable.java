/*
 * Renders a matrix question as a PDF table. Its cells are stored column-first in a CellData array
 * and become labels, checkboxes, radio buttons, answer boxes, images or inline dropdown lists
 * according to each cell's type. buildTable caps the column count and then, like the grid table,
 * builds twice so every row takes the tallest measured height. Tables with more than one row get a
 * four-tone checkerboard background.
 */
package pdfexport;

import strings.StringTable;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionMatrixCell;

import java.util.ArrayList;

/**
 * Exports single choice, multiple choice, and dropdown questions to PDF
 * as a matrix table.
 * 
 */
public class ChoiceMatrixTable extends ChoiceTableBase {

	public static final int BOTTOM_ALIGN = Element.ALIGN_BOTTOM;
	public static final int MAX_COLUMNS = 16;
	public static final float SHADE_EVEN_EVEN = 0.88f;
	public static final float SHADE_ODD_EVEN = 0.92f;
	public static final float SHADE_EVEN_ODD = 0.90f;
	public static final float SHADE_ODD_ODD = 0.94f;
	
	private CellData[][] cells;
	private int maxDropdownItems;
	private boolean forbidOverflow;

	public ChoiceMatrixTable(int columns, int rows, Font font, CellData[][] cells, int maxDropdownItems, boolean forbidOverflow) {
		super(columns, rows, font);
		this.cells = cells;
		this.maxDropdownItems = maxDropdownItems;
		this.forbidOverflow = forbidOverflow;
	}

	public ChoiceTableBase buildTable(Rectangle page) throws DocumentException {
		
		// Set limits
		if (MAX_COLUMNS < this.columns) {
			if (this.forbidOverflow) {
				LOG.info(StringTable.get(444964));
				return null;
			} else {
				LOG.info(StringTable.get(445039));
				this.columns = MAX_COLUMNS;
			}
		}
		
		// First pass measures the row heights, second pass uses the tallest row as minimum height
		ChoiceTableBase measuredMatrix = buildMatrix(24f, page);
		return buildMatrix(measuredMatrix.getMaxRowHeight(), page);
	}

	private ChoiceMatrixTable buildMatrix(float baseHeight, Rectangle page) throws DocumentException {
		PdfChoiceSquare square = new PdfChoiceSquare(false);
		PdfChoiceCircle circle = new PdfChoiceCircle(false);
		PdfMatrixRectangle shadeBar = new PdfMatrixRectangle();
		PdfMatrixDropdown dropdownBar = new PdfMatrixDropdown();
		RectangleFill fillEvenEven = new RectangleFill(SHADE_EVEN_EVEN);
		RectangleFill fillOddEven = new RectangleFill(SHADE_ODD_EVEN);
		RectangleFill fillEvenOdd = new RectangleFill(SHADE_EVEN_ODD);
		RectangleFill fillOddOdd = new RectangleFill(SHADE_ODD_ODD);
		
		ChoiceMatrixTable matrix = new ChoiceMatrixTable(this.columns, this.rows, this.font, this.cells, this.maxDropdownItems, this.forbidOverflow);
		// Usable width is the page width minus 72 points. One or two columns take 60% of it, three
		// take 80%, and more take all of it.
		float widthPerc = page.getWidth() - 72f;
		float width = 0;
		if (this.columns == 1) {
			width = widthPerc*0.60f;
		} else if (this.columns == 2) {
			width = widthPerc*0.60f;
		} else if (this.columns == 3) {
			width = widthPerc*0.80f;
		} else if (this.columns > 3) {
			width = widthPerc;
		}
		matrix.setHorizontalAlignment(Element.ALIGN_LEFT);
		matrix.setTotalWidth(width);
		matrix.setLockedWidth(true);
		float[] widths = new float[this.columns];
		for (int i = 0; i < this.columns; i++) {
			// With more than three columns the label column gets weight 1.5 against 1 for the
			// others.
			if (i == 0) {
				widths[i] = (this.columns > 3) ? 1.5f : 1;
			} else {
				widths[i] = 1;
			}
		}
		
		String cellText = "";
		boolean isFirstColPlain = true;
		// isFirstColPlain ends true only when every cell in row 0 after column 0 is a label, and
		// only then is that header row bottom-aligned below.
		for (int i = 1; i < this.columns; i++) {
			if (this.cells[i][0].getType() != QuestionMatrixCell.LABEL) isFirstColPlain = false;
		}
		for (int r = 0; r < this.rows; r++) {
			for (int c = 0; c < this.columns; c++) {
				PdfPCell cell = createCell(baseHeight);
				
				// Optional shading
				if (this.rows > 1) {
					RectangleFill fill = null;
					if (r % 2 == 0) {
						fill = (c % 2 == 0) ? fillEvenEven : fillEvenOdd;
					} else {
						fill = (c % 2 == 0) ? fillOddEven : fillOddOdd;
					}
					cell.setCellEvent(fill);
				}
								
				CellData pdfCell = this.cells[c][r];
				cellText = pdfCell.getText();
				int type = pdfCell.getType();
				Paragraph paragraph = new Paragraph(cellText, this.font);
				
				// Types outside these cases add nothing beyond the shading.
				switch(type) {
				case QuestionMatrixCell.LABEL: // plain text
					if (r == 0 && isFirstColPlain) {
						cell.setVerticalAlignment(BOTTOM_ALIGN);
					}
					if (c > 0) {
						paragraph.setAlignment(Element.ALIGN_CENTER);
					}
					cell.addElement(paragraph);
					break;			
				case QuestionMatrixCell.DROPDOWN: // dropdown
					Dropdown dropdown = pdfCell.getDropdown();
					boolean multipleOn = dropdown.getMultipleOn();
					ArrayList items = dropdown.getDropdownItems();
					int itemCount = items.size();
					String[] options = toLabels(items);
					paragraph.setAlignment(Element.ALIGN_CENTER);
					// Lists of up to maxDropdownItems items appear inline as a nested table: the
					// label, then a condensed one-column choice grid using squares when multiple
					// selection is on and circles otherwise. Longer lists show only the label. The
					// column weight rises to 2, which takes effect because widths are applied only
					// after all cells are added.
					if (itemCount <= this.maxDropdownItems) {	
						PdfPTable dropdownTable = new PdfPTable(1);
						dropdownTable.getDefaultCell().setBorder(0);
						PdfPCell dropdownLabelCell = new PdfPCell(paragraph);
						dropdownLabelCell.setBorder(0);
						dropdownTable.addCell(dropdownLabelCell);
						dropdownTable.addCell(new ChoiceGridTable(1, itemCount, this.font, options, false, multipleOn, true).buildTable(page));
						cell.addElement(dropdownTable);
						widths[c] = 2;
					} else {
						cell.addElement(paragraph);
					}
					break;
				case QuestionMatrixCell.CHECKBOX: // checkbox
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setCellEvent(square);
					break;
				case QuestionMatrixCell.RADIO: // radio button
					cell.setHorizontalAlignment(Element.ALIGN_CENTER);
					cell.setCellEvent(circle);
					break;
				// Free-entry cells get an outlined box drawn in them for writing.
				case QuestionMatrixCell.TEXT:
				case QuestionMatrixCell.NUMERIC_INT:
				case QuestionMatrixCell.NUMERIC_DEC:
					cell.setCellEvent(shadeBar);
					break;
				case QuestionMatrixCell.IMAGE: // image
					Image image = pdfCell.getImage();
					if (image != null) {
						cell.setImage(image);
					}
					break;
				}
				matrix.addCell(cell);
			}
		}
		matrix.setWidths(widths);	
		return matrix;
	}


	/**
	 * Each label is the prefix entry plus the item name, or name, separator and value when the two
	 * differ. For example, name A with value 1 gives A, separator, 1. The finished list then
	 * passes through the printer's text cleaning.
	 */
	private String[] toLabels(ArrayList items) {
		String[] options = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			StringBuffer label = new StringBuffer(StringTable.get(369123));
			String name = ((DropdownItem)items.get(i)).getItemName();
			String value = ((DropdownItem)items.get(i)).getItemValue();
        	if (name.equals(value)) {
        		label.append(name);
        	} else {
        		label.append(name).append(StringTable.get(354425)).append(value);
        	}
			options[i] = label.toString();
		}
		options = com.bridalix.survey.business.pdf.SurveyPdfPrinter.cleanTexts(options);
		return options;
	}


}
