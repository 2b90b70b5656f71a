/*
 * Lays out a list of choice options as a PDF grid where every option takes two adjacent columns: a
 * drawn checkbox or radio button, then its text. buildTable builds the grid twice. The first build
 * only measures rows, and the second gives every cell the tallest measured height so the rows come
 * out even. Options fill the grid row by row, or column by column when transposed, and leftover
 * cells get filler text.
 */
package pdfexport;

import strings.StringTable;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;

/**
 * Exports single choice, multiple choice, and dropdown questions to PDF
 * as a grid table.
 * 
 */
public class ChoiceGridTable extends ChoiceTableBase {
	
	private String[] options;
	private boolean squareChoices;
	protected boolean transposed;
	protected boolean narrow;

	public ChoiceGridTable(int cols, int rows, Font font, String[] options, 
			boolean transposed, boolean squareChoices, boolean condensed) {
		
		// Each requested column becomes a choice/text pair, so columns holds twice the option
		// columns; for example, 3 requested gives 6.
		super(cols*2, rows, font); // make one column for the choice to notate
		if (options == null || options.length == 0) {
			LOG.warn(StringTable.get(444155));
		}
		this.options = options;
		this.transposed = transposed;
		this.squareChoices = squareChoices;
		this.narrow = condensed;
	}
	
	public ChoiceTableBase buildTable(Rectangle page) throws DocumentException {
		// First pass measures the row heights, second pass uses the tallest row as minimum height
		ChoiceTableBase measuredGrid = buildGrid(16f, page);
		return buildGrid(measuredGrid.getMaxRowHeight(), page);
	}

	private ChoiceGridTable buildGrid(float baseHeight, Rectangle page) throws DocumentException {
		
		ChoiceGridTable grid = new ChoiceGridTable(this.columns/2, this.rows, this.font, this.options, this.transposed, this.squareChoices, this.narrow);
		grid.setTotalWidth(page.getWidth() - 72f);
		
		// Set relative column sizes
		float[] widths = new float[this.columns];
		for (int i = 0; i < this.columns; i++) {
			// Choice columns are the even indices and text columns the odd ones. With more than
			// one pair, choices get weight 16 and text gets the widest option's width in points.
			// With a single pair the ratio is 1:20, or 1:5 when condensed.
			if (i % 2 == 0) {
				widths[i] = (this.columns > 2) ? 16 : 1;
			} else {
				int baseWidth = this.narrow ? 5 : 20;
				widths[i] = (this.columns > 2) ? measureWidestOption(this.options, this.font) : baseWidth;
			}
		}
		grid.setWidths(widths);
		
		// Generate checkboxes or radio buttons on canvas layer
		PdfPCellEvent choice = null;
		if (this.squareChoices) {
			choice = new PdfChoiceSquare(true);
		} else {
			choice = new PdfChoiceCircle(true);
		}

		
		// Load cells and render one cell at a time
		int numOptions = this.options.length;
		String[] localOptions = this.transposed ? reorderOptions(this.options) : this.options;
		String optionText = "";
		// Cells are numbered from 1. Odd numbers get the choice event, and even number i gets
		// option i/2 - 1. For example, 3 options in 2 rows of 2 pairs make 8 cells: cells 1-6 hold
		// options 0-2, and cells 7 and 8 get filler.
		for (int i = 1; i <= this.rows * this.columns; i++) {
			PdfPCell cell = createCell(baseHeight);
			cell.setVerticalAlignment(Element.ALIGN_TOP);
			if (i <= numOptions*2) { // define a pair of cells
				if (i % 2 == 0) {
					optionText = localOptions[(i/2) - 1];
					cell.addElement(new Phrase(optionText, this.font));
				} else {
					cell.setCellEvent(choice);
				}
			} else { 
				cell.addElement(new Phrase(StringTable.get(369123), this.font));
			}
			grid.addCell(cell);
		}
		return grid;
	}

	/**
	 * Reorders the options so the row-major fill reads down the columns. When the options don't
	 * divide evenly, the first dim % pairs columns hold rows entries and the rest hold rows-1. For
	 * example, 5 options in 2 pairs and 3 rows give 0,3,1,4,2, so column one reads 0,1,2 and
	 * column two reads 3,4.
	 */
	private String[] reorderOptions(String[] options) {
		int dim = options.length;
		String[] reordered = null;
		if (this.transposed) {
			reordered = new String[dim];
			int colsMod = dim % (this.columns/2);
			for (int i = 0; i < dim; i++) {
				int newPos = 0;
				int colMod = i % (this.columns/2);
				if (colsMod != 0 && colMod > colsMod) {
					newPos = (this.rows * colsMod) + ((this.rows - 1) * (colMod - colsMod)) + (i / (this.columns/2));
				} else {
					newPos = (colMod * this.rows) + (i / (this.columns/2));
				}
				reordered[i] = options[newPos];
			}
		}
		return reordered;
	}
	
	/**
	 * Picks the option with the most characters (the first on ties) and returns its rendered width
	 * plus 7 points; null options yield 0.
	 */
	public static float measureWidestOption(String[] options, Font font) {
		int length = 0;
		int index = 0;
		if (options == null) {
			LOG.warn(StringTable.get(444078));
			return 0f;
		}
		for (int i = 0; i < options.length; i++) {
			if (length < options[i].length()) {
				length = options[i].length();
				index = i;
			}
		}
		Chunk widestChunk = new Chunk(options[index], font);
		return widestChunk.getWidthPoint() + 4f + 3f;
	}

}
