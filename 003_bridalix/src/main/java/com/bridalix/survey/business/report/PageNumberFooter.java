/*
 * Stamps each PDF page with a "page / total" footer in 8-point text, 20 points below the bottom
 * margin and right-aligned. The total is unknown while pages are written, so onOpenDocument
 * creates a shared template on the ReportPdfWriter. Each onEndPage draws "N / " and places that
 * template after it, and onCloseDocument finally writes the count into the template, which fills
 * it in on every page.
 */
package com.bridalix.survey.business.report;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

class PageNumberFooter extends PdfPageEventHelper {

	final ReportPdfWriter exportContext;

	PageNumberFooter(ReportPdfWriter exportContext) {
		super();
		this.exportContext = exportContext;
	}

	public void onOpenDocument(PdfWriter writer, Document document) {
		// Must run before any onEndPage, since that method places this template.
		exportContext.pageTemplate = writer.getDirectContent().createTemplate(100, 100);
	}

	public void onEndPage(PdfWriter writer, Document document) {
		PdfContentByte cb = writer.getDirectContent();
		cb.saveState();
		String text = writer.getPageNumber() + " / ";
		float len = exportContext.baseFont.getWidthPoint(text, 8);
		float bottomY = document.bottom() - 20;
		cb.beginText();
		cb.setFontAndSize(exportContext.baseFont, 8);
		float charWidth = exportContext.baseFont.getWidthPoint("0", 8);

		// Leaves one digit's width at the right margin, where the template holding the total is
		// placed.
		cb.setTextMatrix(document.right() - len - charWidth, bottomY);
		cb.showText(text);
		cb.endText();
		cb.addTemplate(exportContext.pageTemplate, document.right() - charWidth, bottomY);
		cb.restoreState();
	}

	public void onCloseDocument(PdfWriter writer, Document document) {
		exportContext.pageTemplate.beginText();
		exportContext.pageTemplate.setFontAndSize(exportContext.baseFont, 8);
		exportContext.pageTemplate.setTextMatrix(0, 0);
		// Subtracts one because at close the writer's page number is one past the last page; a
		// 12-page document writes 12.
		exportContext.pageTemplate.showText(Integer.toString(writer.getPageNumber() - 1));
		exportContext.pageTemplate.endText();
	}

}
