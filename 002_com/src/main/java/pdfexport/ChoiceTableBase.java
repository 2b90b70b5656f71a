/*
 * Shared base for the choice tables: a PdfPTable subclass that remembers its column count, row
 * count and font. It supplies a cell factory, a row-height probe for the two-pass builds, and cell
 * events that draw on iText canvases. Subclasses build a fresh table in buildTable and attach
 * these events to cells, and iText calls cellLayout as each cell is drawn. Shapes are stroked on
 * canvas 3, the text layer, while fills go to canvas 1, the background, so shading stays under the
 * marks.
 */
package pdfexport;

import strings.StringTable;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPTable;
import com.bridalix.survey.util.Logger;
import survey.export.PrintStyles;

/**
 * Base class for exporting choice tables to PDF.
 * 
 */
public abstract class ChoiceTableBase extends PdfPTable {

	protected static final Logger LOG = Logger.getLogger(StringTable.get(444010));
	protected static final float CHOICE_SIZE = 12f;
	protected static final int BORDER_WIDTH = 2;
	protected static final int ALIGN_CODE = 10;
	protected static final int MIN_HEIGHT = 2;
	protected static final int MAX_PADDING = 100;
	
	protected int columns;
	protected int rows;
	protected Font font;

	/**
	 * Sets left alignment, full width, 2 points of spacing before and 10 after; a null font falls
	 * back to PrintStyles.largeFontAlias.
	 */
	public ChoiceTableBase(int cols, int rows, Font font) {
		super(cols);
		this.columns = cols;
		this.rows = rows;
		this.font = (font == null) ? PrintStyles.largeFontAlias : font;
		this.setHorizontalAlignment(Element.ALIGN_LEFT);
		this.setSpacingBefore(MIN_HEIGHT);
		this.setSpacingAfter(ALIGN_CODE);
		this.setWidthPercentage(100f);
	}

	/**
	 * Cells are borderless and aligned left and middle, with 2-point padding; the minimum height
	 * is what the second build pass raises to the tallest row.
	 */
	protected PdfPCell createCell(float minHeight) {
		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setPadding(MIN_HEIGHT);
		cell.setUseAscender(true);
		cell.setUseDescender(true);
		cell.setMinimumHeight(minHeight);
		cell.setBorder(0);
		return cell;
	}
	
	/**
	 * Scans the first rows rows using heights iText computed for this table; the result feeds the
	 * second build pass.
	 */
	protected float getMaxRowHeight() {
		float maxHeight = 0f;
		for (int i = 0; i < this.rows; i++) {
			if (maxHeight < getRowHeight(i)) {
				maxHeight = getRowHeight(i);
			}
		}
		return maxHeight;
	}
	
	public abstract ChoiceTableBase buildTable(Rectangle page) throws DocumentException;
	
	/**
	 * Cell renderer for iText. Draws a round radio button on
	 * canvas layer. Event for exporting single choice questions
	 * that are grouped together. 
	 */
	class PdfChoiceCircle implements PdfPCellEvent {
		private boolean alignTop;
		private final ChoiceTableBase owner;
		public PdfChoiceCircle(boolean left) {
			this.owner = ChoiceTableBase.this;
			this.alignTop = left;
		}
		/**
		 * Diameter is CHOICE_SIZE, 12 points. When top-aligned, the circle's bounding box touches
		 * the cell's top-left corner; otherwise it is centered in the cell.
		 */
		public void cellLayout(PdfPCell cell, Rectangle rect, PdfContentByte[] canvas) {
			PdfContentByte cb = canvas[3];
			float cx = (rect.getLeft() + rect.getRight())/2;
			float cy = (rect.getTop() + rect.getBottom())/2;
			float radius = CHOICE_SIZE/2;
			if (this.alignTop) { // justify top
				cb.circle(rect.getLeft() + radius, rect.getTop() - radius, radius);
			} else { // align middle
				cb.circle(cx, cy, radius);
			}
			cb.stroke();
		}
	}

	/**
	 * Cell renderer for iText. Draws a square checkbox on
	 * canvas layer. Event for exporting multiple choice questions
	 * that are grouped together. 
	 */
	class PdfChoiceSquare implements PdfPCellEvent {
		private boolean alignTop;
		private final ChoiceTableBase owner;
		public PdfChoiceSquare(boolean left) {
			this.owner = ChoiceTableBase.this;
			this.alignTop = left;
		}
		public void cellLayout(PdfPCell cell, Rectangle rect, PdfContentByte[] canvas) {
			PdfContentByte cb = canvas[3];
			// dx and dy center the 12-point box; for example, a 40-point-wide cell gives dx =
			// (40-12)/2 = 14.
			float dx = ((rect.getRight() - rect.getLeft()) - CHOICE_SIZE) / 2;
			float dy = ((rect.getTop() - rect.getBottom()) - CHOICE_SIZE) / 2;
			if (this.alignTop) { // align top
				cb.rectangle(rect.getLeft(), rect.getTop() - CHOICE_SIZE, CHOICE_SIZE, CHOICE_SIZE);
			} else { // align middle
				cb.rectangle(rect.getLeft() + dx, rect.getBottom() + dy, CHOICE_SIZE, CHOICE_SIZE);
			}
			cb.stroke();
		}
	}

	/**
	 * Cell renderer for iText. Draws an empty square on
	 * canvas layer. Event for exporting matrix choice questions
	 * that are grouped together. 
	 */
	class PdfMatrixRectangle implements PdfPCellEvent {
		
		private final ChoiceTableBase owner;
		
		PdfMatrixRectangle() {
			this.owner = ChoiceTableBase.this;
		}
		
		public void cellLayout(PdfPCell cell, Rectangle rect, PdfContentByte[] canvas) {
			PdfContentByte cb = canvas[3];
			// The box covers 90% of the width and 80% of the height and is centered vertically. In
			// a one-row table it starts at the cell's left edge instead of being centered
			// horizontally.
			float width = (float)(rect.getWidth() * 0.9);
			float height = (float)(rect.getHeight() * 0.8);
			float dx = ((rect.getRight() - rect.getLeft()) - width) / 2;
			float dy = ((rect.getTop() - rect.getBottom()) - height) / 2;
			cb.rectangle(
					(this.owner.rows == 1) ? rect.getLeft() : rect.getLeft() + dx,
					rect.getBottom() + dy,
					width,
					height);
			cb.stroke();
		}
	}

	/**
	 * Cell padding rendered for iText.
	 */
	class PdfMatrixDropdown implements PdfPCellEvent {
		
		private final ChoiceTableBase owner;
		
		PdfMatrixDropdown() {
			this.owner = ChoiceTableBase.this;
		}
		
		/**
		 * Padding is derived from the laid-out cell: 10% of its height at top and bottom and 5% of
		 * its width on each side. For example, a cell 30 high and 100 wide gets 3 and 5.
		 */
		public void cellLayout(PdfPCell cell, Rectangle rect, PdfContentByte[] canvas) {
			cell.setPaddingTop((float)(rect.getHeight() * 0.1));
			cell.setPaddingBottom((float)(rect.getHeight() * 0.1));
			cell.setPaddingLeft((float)(rect.getWidth() * 0.05));
			cell.setPaddingRight((float)(rect.getWidth() * 0.05));
		}
	}

	/**
	 * Renderer for cell backgrounds.
	 */
	class RectangleFill implements PdfPCellEvent {
		private float gray = 0.1f;
		private final ChoiceTableBase owner;
		
		public RectangleFill(float gray) {
			this.owner = ChoiceTableBase.this;
			this.gray = gray;
		}
		public float getGray() {
			return this.gray;
		}
		/**
		 * Paints the whole cell rectangle. Gray runs from 0 (black) to 1 (white), so the matrix
		 * shades are light grays.
		 */
		public void cellLayout(PdfPCell cell, Rectangle rect, PdfContentByte[] canvas) {
			PdfContentByte cb = canvas[1];
			cb.setGrayFill(this.gray);
			cb.rectangle (
					rect.getLeft(),
					rect.getBottom(),
					rect.getWidth(),
					rect.getHeight());
			cb.fill();
		}
	}
	
}
