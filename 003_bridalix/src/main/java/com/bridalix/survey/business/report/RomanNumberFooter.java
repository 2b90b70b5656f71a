/*
 * Writes the page number in Roman numerals at 8 points on each page end, right-aligned to the
 * right margin and 20 points below the bottom margin.
 */
package com.bridalix.survey.business.report;

import com.lowagie.text.Document;
import com.lowagie.text.factories.RomanNumberFactory;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

class RomanNumberFooter extends PdfPageEventHelper {

	final ReportPdfWriter exportContext;

	RomanNumberFooter(ReportPdfWriter exportContext) {
		super();
		this.exportContext = exportContext;
	}

	public void onEndPage(PdfWriter writer, Document document) {
		PdfContentByte cb = writer.getDirectContent();
		cb.saveState();
		// The true flag asks for lowercase numerals, so page 4 prints as "iv".
		String text = RomanNumberFactory.getString(writer.getPageNumber(), true);
		float len = exportContext.baseFont.getWidthPoint(text, 8);
		float bottomY = document.bottom() - 20;
		cb.beginText();
		cb.setFontAndSize(exportContext.baseFont, 8);
		cb.setTextMatrix(document.right() - len, bottomY);
		cb.showText(text);
		cb.endText();
		cb.restoreState();
	}
}
