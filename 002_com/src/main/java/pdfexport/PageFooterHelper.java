/*
 * Page event handler that writes a footer line with the current page number and a total page count
 * on every page, and optionally draws a faint background image. onOpenDocument must run first,
 * because it creates the font, the page-total template and the 10% opacity state used by the other
 * handlers. Each footer places the same template after its text. The template stays blank until
 * onCloseDocument writes the final count, which then shows on every page.
 */
package pdfexport;

import strings.StringTable;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.bridalix.survey.util.Utilities;

/**
 * Renders page footer (and page background image) for PDF export.
 * 
 */
public class PageFooterHelper extends PdfPageEventHelper {

    /** Template for constructing page total. */
    protected PdfTemplate pageTemplate;

    /** BaseFont for constructing page total. */
    protected BaseFont baseFont;

    /** GState for PDF background. */
	protected PdfGState transparency;
	
	/** Image background for drawing over PDF pages. */
	protected Image background = null;

	private String beginText;
	private String bottom;

	public PageFooterHelper(String imgPath, String beginTxt, String bottom) {
		if (!Utilities.isNullOrEmpty(imgPath)) {
			try {
				// If the image cannot be loaded, the exception is dropped and background stays
				// null, so no background is drawn.
				this.background = Image.getInstance(imgPath);
			} catch (Exception e) {/*ok for null*/ }
		}
		// Both texts must be non-null, since onEndPage trims them.
		this.beginText = beginTxt;
		this.bottom = bottom;
	}
	
    /**
     * Initialize page template for constructing page total.
     */
    public void onOpenDocument(PdfWriter writer, Document document) {
        pageTemplate = writer.getDirectContent().createTemplate(100, 100);
        pageTemplate.setBoundingBox(new Rectangle(-20, -20, 100, 100));
        try {
            baseFont = BaseFont.createFont(
            		StringTable.get(365121),
            		StringTable.get(365131),
            		false);
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
        transparency = new PdfGState();
        transparency.setFillOpacity(0.10f);
        transparency.setStrokeOpacity(0.10f);
    }

    /**
     * Render page footer and draw page background.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        PdfContentByte cb = writer.getDirectContent();
        cb.saveState();
        
        String header = new StringBuffer(beginText.trim())
        	.append(StringTable.get(369123))
        	.append(writer.getPageNumber())
        	.append(StringTable.get(369123))
        	.append(bottom.trim())
        	.append(StringTable.get(369123))
        	.toString();
        
        // The footer baseline sits 20 points below the bottom margin.
        float y = document.bottom() - 20;
        float w = baseFont.getWidthPoint(header, 9);
        cb.beginText();
        cb.setFontAndSize (baseFont, 9);
        // Odd pages start the footer at the left margin with the total right after it. Even pages
        // right-align it, leaving room for the total as wide as a fixed string measured at 12
        // points.
        if (writer.getPageNumber() % 2 == 1) {
	        cb.setTextMatrix(document.left(), y);
	        cb.showText(header);
	        cb.endText();
            cb.addTemplate(pageTemplate, document.left() + w, y);
        } else {
	        float w2 = baseFont.getWidthPoint(StringTable.get(434587), 12);
	        cb.setTextMatrix(document.right() - w - w2, y);
	        cb.showText(header);
	        cb.endText();
            cb.addTemplate(pageTemplate, document.right() - w2, y);
        }
        cb.restoreState();
        
		// Draw page background
		if (this.background != null) {
			try {		
	 			// Drawn on the under-content layer, scaled from the origin to the full page size,
	 			// at 10% opacity.
	 			PdfContentByte canvas = writer.getDirectContentUnder();
				canvas.saveState();
				canvas.setGState(transparency);
				canvas.addImage(
						this.background, 
						document.getPageSize().getWidth(), 0, 
						0, document.getPageSize().getHeight(), 
						0, 0);
				canvas.restoreState();
			} catch (DocumentException e) { ; /** ok */ }
		}
    }

    /**
     * Fill out the total number of pages before the document is closed.
     */
    public void onCloseDocument(PdfWriter writer, Document document) {
        pageTemplate.beginText();
        pageTemplate.setFontAndSize(baseFont, 9);
        pageTemplate.setTextMatrix(0, 0);
        // At close the page number is one past the last page, hence the minus one.
        pageTemplate.showText("" + (writer.getPageNumber() - 1));
        pageTemplate.endText();
    }

}
