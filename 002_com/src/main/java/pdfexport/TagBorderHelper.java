/*
 * Page event handler that strokes a shape around chunks carrying a generic tag, choosing the shape
 * by comparing the tag to two string-table entries.
 */
package pdfexport;

import strings.StringTable;
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Renders custom borders for the PDF export.
 * 
 */
public class TagBorderHelper extends PdfPageEventHelper {

	public static final String TAG_RECTANGLE = "rectangle";
	public static final String TAG_CHECKBOX = "checkbox";

	private static final float CHECK_SIZE = 12f;

    /**
     * Draws a border around a tagged chunk.
     */
    public void onGenericTag(PdfWriter writer, Document document, Rectangle rect, String text) {
        PdfContentByte cb = writer.getDirectContent();
		// The first tag gets a box around the chunk, widened 2 points to the left and reaching 6
		// below. The second gets a 12-point square starting 3 below the chunk.
		if (StringTable.get(445110).equals(text)) {
            cb.rectangle(
            		rect.getLeft() - 2, 
            		rect.getBottom() - 6, 
            		rect.getWidth() + 2, 
            		rect.getHeight() + 8); 
        }  else if (StringTable.get(445120).equals(text)) {
            cb.rectangle(
            		rect.getLeft(), 
            		rect.getBottom() - 3, 
            		CHECK_SIZE, 
            		CHECK_SIZE);
        }
        cb.stroke();
    }

}
