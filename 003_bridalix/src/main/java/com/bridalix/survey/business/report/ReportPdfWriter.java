/*
 * Builds a survey report as a PDF with iText by writing three intermediate PDFs next to the output
 * file and then merging them. The constructor opens a body document, a table-of-contents document
 * and a work table-of-contents document. write() fills the body with report info, optional text
 * chapters, drilldown breadcrumbs, the element output of ReportPdfElementWriter and a summary, and
 * then closes it. Each chapter leaves a bookmark in the body file, and both TOC passes read these
 * back: the work pass only measures how many pages the TOC needs, and the final pass uses that
 * count to link its entries and pads itself with blank pages. concatenateTocAndBody stamps the
 * body pages onto those blank pages and merges the shifted bookmarks into the output file, after
 * which write() deletes the intermediates.
 */
package com.bridalix.survey.business.report;

import com.lowagie.text.Anchor;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Section;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;
import com.bridalix.survey.bean.LinkBean;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.databean.ReportDataBean;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.HtmlEntities;
import com.bridalix.survey.view.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ReportPdfWriter
{
	
	private static Logger log = 
		Logger.getLogger("com.bridalix.survey.business.report.ReportPdfWriter");
	
	// Table Of Contents keys
	private static final String KIDS_KEY = "Kids";
	private static final String QUESTION_KEY = "Question";
	/**
	 * Bookmark map key whose value holds the page number and the destination coordinates, such as
	 * "3 FitH 720"; writeTocEntries splits it on its first and last space.
	 */
	private static final String PAGE_KEY = "Page";
	/**
	 * Bookmark map key for the outline text, which writeTocEntries casts to String and needs to be
	 * non-null; the Kids key above holds nested bookmark lists that it recurses into.
	 */
	private static final String TITLE_KEY = "Title";
	
	/** Empty String. */
	static final String EMPTY = "";
	
	/**
	 * Stripped from TOC entry titles after newlines have become spaces, so a CRLF pair ends up as
	 * one space.
	 */
	static final String CARRIAGE_RETURN = "\r";
	
	/** "." */
	static final String DOT = ".";
	
	/** " " */
	static final String SPACE = " ";
	
	/** "\n" */
	static final String NEWLINE = "\n";
	
	/** "-" */
	static final String DASH = "-";
	
	/** ":" */
	static final String COLON = ":";
	
	/** "%" */
	static final String PERCENT = "%";
	
	/** "    " */
	private static final String INDENT = "    ";
	
	/** Suffix of the body file without table of contents. */
	private static final String NO_TOC_SUFFIX = "_NO_TOC";
	
	/** Suffix of the table of contents file. */
	private static final String TOC_SUFFIX = "_TOC";
	
	/** Suffix of the work table of contents file. */
	private static final String TOC_WORK_SUFFIX = "_TOC_WORK";
	
	/** Spacing before the drilldown heading */
	static final float SPACING_LARGE = 50.0f;
	
	/** Spacing before chapter and section titles */
	private static final float SPACING_MEDIUM = 30.0f;
	
	private static final int MAX_TITLE_LENGTH = 8;
	
	/**
	 * Built-in Helvetica fonts used when no font is configured; the constructor replaces all eight
	 * when the bridalix.survey.report.pdf.font property is set and that font loads.
	 */
	private Font titleFont = new Font(Font.HELVETICA, 16, Font.BOLD);
	private Font descriptionFont = new Font(Font.HELVETICA, 10, Font.ITALIC);
	private Font headingFont = new Font(Font.HELVETICA, 14, Font.BOLD);
	private Font sectionFont = new Font(Font.HELVETICA, 12, Font.BOLD);
	private Font bodyFont = new Font(Font.HELVETICA, 9, Font.NORMAL);
	private Font boldBodyFont = new Font(Font.HELVETICA, 9, Font.BOLD);
	private Font smallFont = new Font(Font.HELVETICA, 8, Font.NORMAL);
	private Font smallBoldFont = new Font(Font.HELVETICA, 8, Font.BOLD);
	
	/**
	 * Measures the page-number and leader-dot widths in the TOC; it is Helvetica with CP1252
	 * unless the configured font loads.
	 */
	BaseFont baseFont;	
	
	/* Format to use when writing float data. */ 
	private NumberFormat numberFormat = null;
	/**
	 * Maximum fraction digits for the response rate written by writeInvitationData.
	 */
	private int rateDigits = 2;
	
	/** Final PDF output file */
	private File outputFile;
	
	/** PDF output file without table of contents */
	private File noTocFile;
	
	/** PDF output file with table of contents */
	private File tocFile;
	
	/** PDF work file for the table of contents */
	private File tocWorkFile;
	
	public PdfTemplate pageTemplate;
	
	/** TOC WORK document writer */
	PdfWriter tocWorkWriter;
	
	/** TOC document writer */
	PdfWriter tocWriter;
	
	/** Document body document writer */
	PdfWriter bodyWriter;
	
	/** Report settings */
	private Report reportSettings;
	
	/** Document body */
	private Document bodyDocument;
	
	/** Document Table Of Contents */
	private Document tocDocument;
	
	/**
	 * Measuring copy of the TOC: it gets the same header and entries as tocDocument but no links.
	 * Its page count fixes where the body pages start in the final file, and it is never merged
	 * into the output.
	 */
	private Document tocWorkDocument;
	
	/**
	 * Passed to LinkResolver.appendReportFormat when the drilldown breadcrumb link targets are
	 * built.
	 */
	private int reportIndex;
	
	/**
	 * Opens all three PDF documents up front so that write() can fill them in order. A failure to
	 * prepare a file or open a document is rethrown as an unchecked SurveyException with this
	 * constructor in its trace, while font errors are only logged and leave the Helvetica defaults
	 * in place.
	 */
	public ReportPdfWriter(Report reportsettings, File outputFile, int reportIndex)
	{
		// Both formatRate methods share this locale-specific format and change its maximum
		// fraction digits on every call.
		this.numberFormat = NumberFormat.getInstance(reportsettings.getLocale());
		this.reportSettings = reportsettings;
		this.outputFile = outputFile;
		// Each intermediate name appends a suffix to the full output path, so an output of
		// /tmp/r.pdf uses /tmp/r.pdf_TOC, /tmp/r.pdf_TOC_WORK and /tmp/r.pdf_NO_TOC in the same
		// directory.
		this.tocFile = new File(this.outputFile.getAbsolutePath() + TOC_SUFFIX);
		this.tocWorkFile = new File(this.outputFile.getAbsolutePath() + TOC_WORK_SUFFIX);
		this.noTocFile = new File(this.outputFile.getAbsolutePath() + NO_TOC_SUFFIX);
		this.reportIndex = reportIndex;
		
		// Create fonts
		try
		{
			// Create base font
			this.baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
			// When the property is absent, the Helvetica Font fields declared above stay in use
			// and baseFont stays the CP1252 Helvetica.
			String bridalixSurveyReportPdfFont = SystemGlobals.getProperty("bridalix.survey.report.pdf.font");
			if (bridalixSurveyReportPdfFont != null)
			{
				// IDENTITY_H encoding with embedding lets the configured font show characters
				// outside CP1252. All eight fonts are rebuilt on it so that headings, body text
				// and measurements use the same face.
				this.baseFont = BaseFont.createFont(bridalixSurveyReportPdfFont, BaseFont.IDENTITY_H, true);
				
				// Init fonts
				this.titleFont = new Font(this.baseFont, 16, Font.BOLD);
				this.descriptionFont = new Font(this.baseFont, 10, Font.ITALIC);
				this.headingFont = new Font(this.baseFont, 14, Font.BOLD);
				this.sectionFont = new Font(this.baseFont, 12, Font.BOLD);
				this.bodyFont = new Font(this.baseFont, 9, Font.NORMAL);
				this.boldBodyFont = new Font(this.baseFont, 9, Font.BOLD);
				this.smallFont = new Font(this.baseFont, 8, Font.NORMAL);
				this.smallBoldFont = new Font(this.baseFont, 8, Font.BOLD);
				
			}
		}
		catch (DocumentException de)
		{
			log.error("ReportPdfWriter.ReportPdfWriter(): DocumentException creating font: " +
					de.getMessage());
		}
		catch (IOException ioe)
		{
			log.error("ReportPdfWriter.ReportPdfWriter(): IOException creating font: " +
					ioe.getMessage());
		}
		
		// Create files
		try
		{
			// The output, TOC and body paths go through prepareFile before any stream is opened on
			// them.
			FileManager.prepareFile(outputFile);
			FileManager.prepareFile(this.tocFile);
			FileManager.prepareFile(this.noTocFile);
		}
		catch (Exception e) // prepareFile throws its IOException unchecked (@SneakyThrows)
		{
			SurveyException ne =
					new SurveyException("Error while preparing the PDF files: " + e.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.ReportPdfWriter()");
			throw ne;
		}
		
		// Create the body document
		try
		{
			this.bodyDocument = new Document();
			FileOutputStream fos = new FileOutputStream(this.noTocFile);
			this.bodyWriter = PdfWriter.getInstance(this.bodyDocument, fos);
			// The footer event receives this instance. Body pages carry its footer, while both TOC
			// documents use RomanNumberFooter.
			this.bodyWriter.setPageEvent(new PageNumberFooter(this));
			this.bodyDocument.open();
			this.bodyDocument.add(new Chunk(EMPTY));
		}
		catch (FileNotFoundException e)
		{
			SurveyException ne = new SurveyException("ReportPdfWriter.ReportPdfWriter(): FileNotFoundException opening PDF " +
					"document: " + e.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.ReportPdfWriter()");
			throw ne;
		}
		catch (DocumentException e)
		{
			SurveyException ne =
					new SurveyException("Error while initing the iText document: " + e.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.ReportPdfWriter()");
			throw ne;
		}
		
		// Create the toc document
		try
		{
			this.tocDocument = new Document();
			this.tocWriter = PdfWriter.getInstance(this.tocDocument, new FileOutputStream(this.tocFile));
			// The TOC pages get Roman-numeral footers until writeTableOfContents removes the event
			// before it adds the blank pages.
			this.tocWriter.setPageEvent(new RomanNumberFooter(this));
			this.tocDocument.open();
			this.tocDocument.add(new Chunk(EMPTY));
		}
		catch (FileNotFoundException e)
		{
			SurveyException ne = new SurveyException("ReportPdfWriter.ReportPdfWriter(): FileNotFoundException opening PDF TOC " +
					"document: " + e.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.ReportPdfWriter()");
			throw ne;
		}
		catch (DocumentException e)
		{
			SurveyException ne =
					new SurveyException("Error while initing the iText toc document: " +
							e.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.ReportPdfWriter()");
			throw ne;
		}
		
		// Create the toc work document
		try
		{
			this.tocWorkDocument = new Document();
			this.tocWorkWriter = PdfWriter.getInstance(this.tocWorkDocument, 
					new FileOutputStream(this.tocWorkFile));
			this.tocWorkWriter.setPageEvent(new RomanNumberFooter(this));
			this.tocWorkDocument.open();
		}
		catch (FileNotFoundException e)
		{
			SurveyException ne = new SurveyException("ReportPdfWriter.ReportPdfWriter(): FileNotFoundException opening PDF " +
					"TOC work document: " + e.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.ReportPdfWriter()");
			throw ne;
		}
		catch (DocumentException e)
		{
			SurveyException ne =
					new SurveyException("Error while initing the iText toc document: " +
							e.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.ReportPdfWriter()");
			throw ne;
		}
	}
	
	/**
	 * Runs the whole report once, and the order of steps matters. The body must be closed before
	 * either TOC pass reads its bookmarks back from the noToc file. The work TOC must be closed
	 * before the final pass uses its page count. Both TOC documents must be closed before
	 * concatenateTocAndBody reads the TOC file. Because every document is closed here, one
	 * instance produces one report.
	 */
	public void write()
	{
		ReportTexts styleSheet = this.reportSettings.getStyleSheet();
		
		if (log.isDebugEnabled())
		{
			log.debug("ReportPdfWriter.write(): Writing info for report '" + this.reportSettings.getName()
					+ "', survey " + this.reportSettings.getSurveyId());
		}
		
		// Without a table of contents the header and title go into the body
		if (!this.reportSettings.getShowTOC())
		{
			this.writeDocumentHeader(this.bodyDocument);
		}
		
		// Write front page
		this.writeReportInfo(styleSheet);
		// Each of these four text chapters is skipped when its text is null or empty, and the
		// drilldown section is skipped when there are no breadcrumbs.
		this.writeExecutiveSummary(styleSheet);
		this.writeIntroduction(styleSheet);
		this.writeReviewOfPrelimResearch(styleSheet);
		this.writeMethodOfResearch(styleSheet);
		this.writeDrilldownLinks(styleSheet);
		
		if (log.isDebugEnabled())
		{
			log.debug("ReportPdfWriter.write(): Writing elements for report '" 
					+ this.reportSettings.getName()
					+ "', survey " + this.reportSettings.getSurveyId());
		}
		
		// Write elements
		this.writeElements(this.reportSettings, styleSheet, this.bodyDocument);
		
		// Write report summary
		this.writeReportSummary(styleSheet);
		
		// Close the body document
		this.bodyDocument.close();
		
		// Write and close the work table of contents document
		this.writeWorkTableOfContents(styleSheet);
		// Closing the work document fixes the page number that writeTableOfContents and
		// concatenateTocAndBody read from tocWorkWriter.
		this.tocWorkDocument.close();
		
		if (log.isDebugEnabled())
		{
			log.debug("ReportPdfWriter.write(): Writing table of contents for report '" +
					this.reportSettings.getName() + "', survey " +
					this.reportSettings.getSurveyId());
		}
		
		// Write and close the table of contents document
		this.writeTableOfContents(styleSheet);
		this.tocDocument.close();
		
		// Concatenate out final output
		this.concatenateTocAndBody();
		
		// Close all remaining streams
		this.bodyWriter.flush();
		this.tocWorkWriter.flush();
		this.tocWriter.flush();
		this.bodyWriter.close();
		this.tocWorkWriter.close();
		this.tocWriter.close();
		
		// Delete intermediate pdf files
		this.tocFile.delete();
		// The boolean results of delete are ignored, so a file that cannot be removed stays beside
		// the output and no error is raised.
		this.noTocFile.delete();
		this.tocWorkFile.delete();
		if (log.isDebugEnabled())
		{
			log.debug("ReportPdfWriter.write(): done. Report '" + this.reportSettings.getName() + 
					"', survey " + this.reportSettings.getSurveyId());
		}
	}
	
	/**
	 * Write drilldown link breadcrumbs to the written document.
	 */
	private void writeDrilldownLinks(ReportTexts styleSheet)
	{
		LinkBean breadcrumbs[] = null;
		
		try
		{
			// Any exception here is swallowed and treated like an empty breadcrumb list, so the
			// report is still written, just without the drilldown section.
			breadcrumbs = com.bridalix.survey.business.report.ReportManager.getBreadcrumbs(this.reportSettings);
		}
		catch (Exception e)
		{
			// Silently fail
		}
		
		// A null array and an empty array both mean that neither the heading nor any links are
		// written.
		if (breadcrumbs == null || breadcrumbs.length == 0)
		{
			return;
		}
		
		// Add heading
		Paragraph p = new Paragraph(Utilities.formatLabel(styleSheet.getDrilldownInfo()), this.headingFont);
		p.setSpacingBefore(SPACING_LARGE);
		try
		{
			this.bodyDocument.add(p);
		}
		catch (DocumentException de)
		{
			SurveyException ne = new SurveyException(
					"Error while adding drilldown info label to the PDF report: " +
							de.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.writeDrilldownLinks()");
			throw ne;
		}
		
		// Each breadcrumb is indented four spaces more than the one before it, so the first has no
		// indent and the third starts with eight spaces.
		String indent = EMPTY;
		for (int i = 0; i < breadcrumbs.length; i++)
		{
			LinkBean breadcrumb = breadcrumbs[i];
			String name = breadcrumb.getName();
			Anchor anchor = new Anchor(name, this.bodyFont);
			String loc = breadcrumb.getLocation();
			
			// A breadcrumb without a location is written as anchor text with no link target.
			if (loc != null)
			{
				String ref = LinkResolver.appendReportFormat(loc, this.reportIndex);
				anchor.setReference(ref);
			}
			
			Paragraph p2 = new Paragraph(indent, this.bodyFont);
			p2.add(anchor);
			try
			{
				this.bodyDocument.add(p2);
			}
			catch (DocumentException de)
			{
				SurveyException ne = new SurveyException(
						"Error while adding drilldown parents to the PDF report: " +
								de.getMessage());
				ne.addMethodCallTrace("ReportPdfWriter.writeDrilldownLinks()");
				throw ne;
			}
			
			indent = indent + INDENT;
		}
	}
	
	/**
	 * Concatenates the table of contents and the PDF body of the document
	 */
	private void concatenateTocAndBody()
	{
		try
		{
			// Check if TOC is used
			if (this.reportSettings.getShowTOC())
			{
				// Concatenate TOC with main content
				PdfReader bodyReader = new PdfReader(this.noTocFile.getAbsolutePath());
				PdfReader tocReader = new PdfReader(this.tocFile.getAbsolutePath());
				// The stamper edits the TOC file, which already ends with one blank page per body
				// page, and writes the result to the final output file.
				PdfStamper stamper = new PdfStamper(tocReader, new FileOutputStream(
						this.outputFile));
				// Opens the merged file in the viewer with the bookmark panel shown.
				stamper.setViewerPreferences(PdfWriter.PageModeUseOutlines);
				
				// Number of pages the measured TOC occupies. A work writer that reports 3 gives 2,
				// so body page 1 is stamped on final page 3.
				int tocPages = this.tocWorkWriter.getPageNumber() - 1;
				
				// Copy all pages of the body document to the TOC document
				for (int i = 1; i <= bodyReader.getNumberOfPages(); i++)
				{
					// Each body page is drawn as an imported template at identity scale and zero
					// offset under page tocPages + i. This needs the TOC file to hold at least
					// tocPages plus the body's page count pages, which the blank pages added in
					// writeTableOfContents provide.
					stamper.getUnderContent(tocPages + i).addTemplate(
							stamper.getImportedPage(bodyReader, i), 1, 0, 0, 1, 0, 0);
				}
				
				// Merge bookmarks
				List outlines = new ArrayList();
				// The TOC's own bookmarks come first, followed by the body's.
				outlines.addAll(SimpleBookmark.getBookmark(tocReader));
				
				// Offset the pages so that we don't conflict with the TOC pages
				List outlines2 = SimpleBookmark.getBookmark(bodyReader);
				// A null page filter shifts every body bookmark, so with tocPages 2 a bookmark for
				// body page 4 points at page 6, where that page was stamped.
				SimpleBookmark.shiftPageNumbers(outlines2, tocPages, null);
				outlines.addAll(outlines2);
				
				stamper.setOutlines(outlines);
				stamper.close();
			}
			else
			{
				// Copy the body pages into the final PDF
				PdfReader reader = new PdfReader(
						this.noTocFile.getAbsolutePath());
				// Without a TOC, the body file is passed through a stamper into the output file,
				// with each page stamped using the same identity template as above and no bookmark
				// changes.
				PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(this.outputFile));
				
				for (int i = 1; i <= reader.getNumberOfPages(); i++)
				{
					stamper.getUnderContent(i).addTemplate(stamper.getImportedPage(reader, i), 1, 0,0, 1, 0, 0);
				}
				
				stamper.close();
			}
		}
		catch (IOException e)
		{
			SurveyException ne = new SurveyException(
					"Error concatenating toc and body of the PDF report: " +
							e.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.concatenateTocAndBody()");
			throw ne;
		}
		catch (DocumentException e2)
		{
			SurveyException ne = new SurveyException(
					"Error concatenating toc and body of the PDF report: " +
							e2.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.concatenateTocAndBody()");
			throw ne;
		}
	}
	
	public void writeHeading(Document document)
	{
		try
		{
			// The heading is converted from ISO to CP1252 and has its markup entities unescaped
			// before it is set, centred, in the title font.
			Paragraph p = new Paragraph(
					HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(reportSettings.getHeading())),
					titleFont);
			p.setAlignment(Element.ALIGN_CENTER);
			document.add(p);
			
			// A one-column, full-width table whose single empty cell is 0.5 points high draws a
			// horizontal rule 7 points under the heading.
			PdfPTable hrTable = new PdfPTable(1);
			hrTable.setSpacingBefore(7);
			hrTable.setSpacingAfter(0);
			hrTable.setWidthPercentage(100);
			PdfPCell hr = new PdfPCell();
			hr.setFixedHeight(0.5f);
			hrTable.addCell(hr);
			document.add(hrTable);
		}
		catch (DocumentException de)
		{
			SurveyException ne = new SurveyException(
					"Error while writing heading of the PDF report: " + de.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.writeHeading()");
			throw ne;
		}
	}
	
	public void writeDescription(Document document)
	{
		try
		{
			Paragraph p = new Paragraph(reportSettings.getDescription(), descriptionFont);
			// 15 points of space separate the description from whatever follows it.
			p.setSpacingAfter(15);
			document.add(p);
		}
		catch (DocumentException de)
		{
			SurveyException ne = new SurveyException(
					"Error while writing description of the PDF report: " + de.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.writeDescription()");
			throw ne;
		}
	}
	
	public void writeReportInfo(ReportTexts styleSheet)
	{
		// First write title and dates etc.
		try
		{
			Paragraph p = new Paragraph(Utilities.formatLabel(styleSheet.getReportInfo()), headingFont);
			// Chapter number 0 with number depth 0 gives an unnumbered title, and turning off the
			// new-page trigger keeps it on the current page. The chapter's bookmark is what later
			// becomes a TOC entry.
			Chapter c = new Chapter(p, 0);
			c.setNumberDepth(0);
			c.setTriggerNewPage(false);
			this.bodyDocument.add(c);
		}
		catch (DocumentException de)
		{
			SurveyException ne = new SurveyException(
					"Error while writing report info of the PDF report: " +
							de.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.writeReportInfo()");
			throw ne;
		}
		
		// Write dates
		this.writeDates(styleSheet);
		
		// Write number of responses
		this.writeStoredAndCompletedResponses(styleSheet);
		
		// Write invitation data
		this.writeInvitationData(styleSheet);
	}
	
	public void writeDates(ReportTexts styleSheet)
	{
		// Init dates
		long creationDate = TimeUtil.getLongTime();
		String creationDateStr = DASH;
		TimeZone timeZone = this.reportSettings.getTimeZone();
		// All three dates use the report's locale and time zone, in the FULL styles for both date
		// and time.
		SimpleDateFormat sdf =	Utilities.getDateFormat(
				this.reportSettings.getLocale(), timeZone, DateFormat.FULL, DateFormat.FULL);
		if (creationDate > 0)
		{
			creationDateStr = sdf.format(new Date(creationDate));
		}
		long surveyStartDate = 0;
		long surveyStopDate = 0;
		
		// Get the survey data from the database
		try
		{
			long surveyId = this.reportSettings.getSurveyId();
			// The survey is loaded as the system user. A PersistenceException becomes a
			// SurveyException, without the method trace that the other handlers add.
			SurveyProxy surveyProxy = SurveyManager2.
					getSurvey(SystemGlobals.getSystemUser(), surveyId);
			surveyStartDate = surveyProxy.getStartDate();
			surveyStopDate = surveyProxy.getStopDate();
		}
		catch (PersistenceException e)
		{
			throw new SurveyException("Error while getting report dates : " + e.getMessage());
		}
		
		// Init dates
		String surveyStartDateStr = DASH;
		if (surveyStartDate > 0)
		{
			surveyStartDateStr = sdf.format(new Date(surveyStartDate));
		}
		String surveyStopDateStr = DASH;
		if (surveyStopDate > 0)
		{
			surveyStopDateStr = sdf.format(new Date(surveyStopDate));
		}
		
		// Write dates
		try
		{
			// Create table
			Font valueFont = new Font(this.smallFont);
			Font headerFont = new Font(this.smallBoldFont);
			// Two borderless columns split 60/40 give one label and value row each for the report
			// date, the survey start and the survey stop.
			PdfPTable hTable = new PdfPTable(new float[] { 0.6f, 0.4f });
			hTable.setSpacingBefore(5);
			hTable.setWidthPercentage(100);
			
			// Creation date
			PdfPCell cl = new PdfPCell(new Paragraph(Utilities.formatLabel(styleSheet.getReportDate()) + COLON,
					headerFont));
			cl.setBorderWidth(0);
			hTable.addCell(cl);
			cl = new PdfPCell(new Paragraph(creationDateStr, valueFont));
			cl.setBorderWidth(0);
			hTable.addCell(cl);
			
			// Start date
			cl = new PdfPCell(new Paragraph(Utilities.formatLabel(styleSheet.getStartDate()) + COLON,
					headerFont));
			cl.setBorderWidth(0);
			hTable.addCell(cl);
			cl = new PdfPCell(new Paragraph(surveyStartDateStr, valueFont));
			cl.setBorderWidth(0);
			hTable.addCell(cl);
			
			// End date
			cl = new PdfPCell(new Paragraph(Utilities.formatLabel(styleSheet.getStopDate()) + COLON,
					headerFont));
			cl.setBorderWidth(0);
			hTable.addCell(cl);
			cl = new PdfPCell(new Paragraph(surveyStopDateStr, valueFont));
			cl.setBorderWidth(0);
			hTable.addCell(cl);
			
			// Add all
			this.bodyDocument.add(hTable);
		}
		catch (DocumentException de)
		{
			SurveyException ne = new SurveyException(
					"Error while writing report dates to the PDF report: " + de.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.writeDates()");
			throw ne;
		}
	}
	
	public void writeStoredAndCompletedResponses(ReportTexts styleSheet)
	{
		ReportDataBean data = this.reportSettings.getDataBean();
		try
		{
			// Create table
			Font valueFont = new Font(this.smallFont);
			Font headerFont = new Font(this.smallBoldFont);
			PdfPTable hTable = new PdfPTable(new float[] { 0.6f, 0.4f });
			hTable.setWidthPercentage(100);
			
			// Stored responses
			if (this.reportSettings.getIncludeIncomplete())
			{
				PdfPCell cl = new PdfPCell(new Paragraph(Utilities.
				formatLabel(styleSheet.getStoredRespondents()) + COLON,
						headerFont));
				cl.setBorderWidth(0);
				hTable.addCell(cl);
				// Adding EMPTY turns the count into its decimal string.
				cl = new PdfPCell(new Paragraph(data.getTotalRespondentCount() + EMPTY,
						valueFont));
				cl.setBorderWidth(0);
				hTable.addCell(cl);
			}
			
			// Complete responses
			PdfPCell cl = new PdfPCell(new Paragraph(Utilities.
					formatLabel(styleSheet.getCompletedRespondents()) + COLON,
					headerFont));
			cl.setBorderWidth(0);
			hTable.addCell(cl);
			cl = new PdfPCell(new Paragraph(data.getCompletedRespondentCount() + EMPTY,
					valueFont));
			cl.setBorderWidth(0);
			hTable.addCell(cl);
			hTable.addCell(cl);
			
			this.bodyDocument.add(hTable);
		}
		catch (DocumentException de)
		{
			SurveyException ne = new SurveyException(
					"Error while writing stored and completed responses of the PDF report: " +
							de.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.writeStoredAndCompletedResponses()");
			throw ne;
		}
	}
	
	public void writeInvitationData(ReportTexts styleSheet)
	{
		ReportDataBean data = this.reportSettings.getDataBean();
		// With no invitees, or a negative count, nothing is written, so surveys without
		// invitations get no rate table.
		if (data.getInviteeCount() <= 0) { return; }
		
		// Write invitation data
		try
		{
			// Create table
			PdfPTable hTable = new PdfPTable(new float[] { 0.6f, 0.4f });
			hTable.setWidthPercentage(100);
			
			// Invitee count
			PdfPCell cl = new PdfPCell(new Paragraph(Utilities
					.formatLabel(styleSheet.getInviteeCount()) + COLON, smallBoldFont));
			cl.setBorderWidth(0);
			hTable.addCell(cl);
			cl = new PdfPCell(new Paragraph(data.getInviteeCount() + EMPTY, smallFont));
			cl.setBorderWidth(0);
			hTable.addCell(cl);
			
			// Responded
			cl = new PdfPCell(new Paragraph(Utilities.
					formatLabel(styleSheet.getInviteeCountResponded()) + COLON, smallBoldFont));
			cl.setBorderWidth(0);
			hTable.addCell(cl);
			cl = new PdfPCell(new Paragraph(data.getInviteeCountResponded() + EMPTY, smallFont));
			cl.setBorderWidth(0);
			hTable.addCell(cl);
			
			// Rate
			cl = new PdfPCell(new Paragraph(Utilities
					.formatLabel(styleSheet.getResponseRate()) + COLON, smallBoldFont));
			cl.setBorderWidth(0);
			hTable.addCell(cl);
			// The rate is formatted in the report locale with at most rateDigits fraction digits
			// and followed by a percent sign. For example, 33.3333 becomes 33.33% and 12.5 becomes
			// 12.5% in an English locale.
			cl = new PdfPCell(new Paragraph(formatRate(data.getResponseRate(), this.rateDigits)
					+ PERCENT, smallFont));
			cl.setBorderWidth(0);
			hTable.addCell(cl);
			
			// Add all
			this.bodyDocument.add(hTable);
		}
		catch (DocumentException de)
		{
			SurveyException ne = new SurveyException(
					"Error while writing invitation data to the PDF report: " + de.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.writeInvitationData()");
			throw ne;
		}
	}
	
	public void writeTableOfContents(ReportTexts styleSheet)
	{
		if (this.reportSettings.getShowTOC())
		{
			// When a TOC is shown, the heading, description and page header start the TOC
			// document, because write() left them out of the body in that case.
			this.writeDocumentHeader(this.tocDocument);
		}
		
		try
		{
			// Read bookmarks
			PdfReader bodyReader = new PdfReader(this.noTocFile.getAbsolutePath());
			// Add TOC heading
			Chunk tocTitleChunk = new Chunk(Utilities.formatLabel(styleSheet.getTableOfContents()), 
					headingFont);
			Paragraph tocTitleP = new Paragraph(tocTitleChunk);
			tocTitleP.setAlignment(Element.ALIGN_CENTER);
			Chapter tocTitleC = new Chapter(tocTitleP, 0);
			tocTitleC.setNumberDepth(0);
			tocTitleC.setTriggerNewPage(false);
			// An error here is logged with its stack trace and rethrown as a SurveyException
			// without a method trace, unlike the outer handlers.
			try
			{
				this.tocDocument.add(tocTitleC);
			}
			catch (DocumentException de)
			{
				log.error(Utilities.getStackTraceAsString(de));
				throw new SurveyException(de.getMessage());
			}
			
			// Add entries
			HashMap countMap = new HashMap();
			// The entries come from the bookmarks of the closed body file. writeOpacity true turns
			// each entry into a link to its page.
			List outlines = SimpleBookmark.getBookmark(bodyReader);
			Paragraph p = new Paragraph();
			this.writeTocEntries(outlines, countMap, p, EMPTY, true);
			
			this.tocDocument.add(p);
			
			// Add a blank page for every body page
			this.tocDocument.newPage();
			// The page event is removed so the blank pages get no Roman-numeral footer; the body
			// pages stamped onto them bring their own footer.
			this.tocWriter.setPageEvent(null);
			
			// The loop runs one fewer time than bodyWriter's page number, so a body writer
			// reporting 6 adds 5 pages. Read after the body is closed, this matches the body page
			// count that concatenateTocAndBody stamps onto them. The newline gives each page
			// content so that it is kept as its own page.
			for (int i = 1; i < this.bodyWriter.getPageNumber(); i++)
			{
				this.tocDocument.newPage();
				this.tocDocument.add(Chunk.NEWLINE);
			}
		}
		catch (IOException e)
		{
			SurveyException ne = new SurveyException(
					"Error while writing Table of Contents of the PDF report: " +
							e.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.writeTableOfContents()");
			throw ne;
		}
		catch (DocumentException de2)
		{
			SurveyException ne = new SurveyException(
					"Error while writing Table of Contents of the PDF report: " +
							de2.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.writeTableOfContents()");
			throw ne;
		}
	}
	
	/**
	 * Lays out the same header, title and entries as writeTableOfContents, but with no links and
	 * no blank pages, so that the page count of the closed work document tells how many pages the
	 * real TOC will take.
	 */
	public void writeWorkTableOfContents(ReportTexts styleSheet)
	{
		if (this.reportSettings.getShowTOC())
		{
			this.writeDocumentHeader(this.tocWorkDocument);
		}
		
		try
		{
			// Read bookmarks
			PdfReader bodyReader = new PdfReader(this.noTocFile.getAbsolutePath());
			
			// Add TOC heading
			Chunk tocTitleChunk = new Chunk(Utilities.formatLabel(styleSheet.getTableOfContents()), 
					headingFont);
			Paragraph tocTitleP = new Paragraph(tocTitleChunk);
			tocTitleP.setAlignment(Element.ALIGN_CENTER);
			Chapter tocTitleC = new Chapter(tocTitleP, 0);
			tocTitleC.setNumberDepth(0);
			tocTitleC.setTriggerNewPage(false);
			this.tocWorkDocument.add(tocTitleC);
			
			// Add entries
			HashMap countMap = new HashMap();
			List outlines = SimpleBookmark.getBookmark(bodyReader);
			Paragraph p = new Paragraph();
			// writeOpacity false: no link actions are attached, so the page offset computed in
			// writeTocEntries is not used in this pass.
			this.writeTocEntries(outlines, countMap, p, EMPTY, false);
			
			this.tocWorkDocument.add(p);
		}
		catch (IOException e)
		{
			SurveyException ne = new SurveyException(
					"Error while writing Table of Contents of the PDF report: " +
							e.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.writeTableOfContents()");
			throw ne;
		}
		catch (DocumentException de2)
		{
			SurveyException ne = new SurveyException(
					"Error while writing Table of Contents of the PDF report: " +
							de2.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.writeTableOfContents()");
			throw ne;
		}
	}
	
	/**
	 * Sets the page header and footer texts, then writes the heading and description into the
	 * given document. write() uses this on the body when no TOC is shown, and the TOC passes use
	 * it on both TOC documents otherwise, so the heading lands at the start of the output either
	 * way.
	 */
	public void writeDocumentHeader(Document document)
	{
		// Header without border
		HeaderFooter header = new HeaderFooter(
				new Phrase(HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(
						this.reportSettings.getHeader()))),
				false);
		header.setAlignment(Element.ALIGN_CENTER);
		header.setBorder(0);
		document.setHeader(header);
		
		// Footer without border
		HeaderFooter footer = new HeaderFooter(
				new Phrase(HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(
						this.reportSettings.getFooter()))),
				false);
		footer.setAlignment(Element.ALIGN_CENTER);
		footer.setBorder(0);
		document.setFooter(footer);
		
		this.writeHeading(document);
		this.writeDescription(document);
	}
	
	/**
	 * @param writeOpacity true: adds links to the referenced pages
	 */
	private void writeTocEntries(
			List outlines,
			HashMap countMap,
			Paragraph p,
			String heading,
			boolean writeOpacity)
	{
		// Appends one bold label chunk and one dotted-leader line per bookmark to p, then recurses
		// into the bookmark's kids. tocPageCount is read from the work writer; by the final pass
		// that document is closed, so the link offset matches the one concatenateTocAndBody uses.
		int tocPageCount = this.tocWorkWriter.getPageNumber();
		
		for (int i = 0; i < outlines.size(); i++)
		{
			HashMap outline = (HashMap) outlines.get(i);
			
			String txt = (String) outline.get(TITLE_KEY);
			String mainTxt= "";
			// Titles longer than 100 characters are cut to their first 100.
			if (txt.length() > 100){ txt = txt.substring(0, 100);}
			
			// A title with a line break is split: the text before the first break becomes mainTxt,
			// shown in bold, and the rest is kept from the first colon onwards. For example,
			// "Q1\nYour age?" gives mainTxt "Q1" and txt ": Your age?". A title without a break
			// has an empty mainTxt and is written entirely in the regular font.
			if (txt.indexOf("\n") > -1){
				mainTxt=txt.substring(0, txt.indexOf("\n"));
				if(!(Utilities.isNullOrEmpty(mainTxt)) && !(txt.trim().equals(EMPTY))){
					txt=txt.replaceFirst("\n", ": ");
					txt=txt.substring(txt.indexOf(":"));
				}
			}
			
			// Cleanup text
			txt = txt.replaceAll(NEWLINE, SPACE);
			// By this point a CRLF pair has become a space followed by CR, so removing CR leaves a
			// single space.
			txt = txt.replaceAll(CARRIAGE_RETURN, EMPTY);
			
			// Collapse the whitespace after a leading colon
			txt=txt.replaceAll("^:[\\s]{2,}", ": ");

			// heading is INDENT for nested levels and empty at the top level. The recursion always
			// passes the same INDENT, so grandchildren are not indented further than children.
			String questionPart = heading + txt;
			// Width of the printed text, made of bold mainTxt plus the regular-font part, each at
			// its own font size; it decides how many leader dots fit.
			float questionLength = boldBodyFont.getCalculatedBaseFont(false).getWidthPoint(
					mainTxt,
					boldBodyFont
							.getSize())
					+ bodyFont.getCalculatedBaseFont(false).getWidthPoint(
							questionPart,
							bodyFont.getSize());
			
			String fullText = questionPart;
			
			// Add pagecount
			String pageTempString = (String) outline.get(PAGE_KEY);
			// The page value must contain a space. The page number is the part before the first
			// space and the destination top is the part after the last, so "3 FitH 720" gives 3
			// and 720; the leading space left on the top does not stop it from parsing.
			String pageString = pageTempString.substring(0, pageTempString.indexOf(SPACE));
			String destinationString = pageTempString.substring(pageTempString.lastIndexOf(SPACE));
			
			int pageCount = 0;
			float pageCountTop = 0f;
			try
			{
				// The body page is shifted by the work writer's page number minus one, so with a
				// work writer reporting 3, body page 3 links to final page 5. If only the top
				// fails to parse, pageCount keeps its value and the top stays 0; if the page
				// fails, both stay 0.
				pageCount = new Integer(pageString).intValue() + tocPageCount - 1;
				pageCountTop = new Float(destinationString).floatValue();
			}
			catch (NumberFormatException nfe)
			{
				// Skip missing values
			}
			float pageCountLength = baseFont.getWidthPoint(pageString, bodyFont.getSize());
			
			// Create padding
			float padding = this.tocDocument.right() - questionLength - pageCountLength -
					this.tocDocument.leftMargin();
			float dotLength = baseFont.getWidthPoint(DOT, bodyFont.getSize());
			while (padding > 5)
			{
				fullText += DOT;
				padding -= dotLength;
			}
			
			// Add the text and separator
			fullText += pageString;
			
			Chunk questionChunk = new Chunk(mainTxt, this.boldBodyFont);
			// Only the final pass attaches gotoLocalPage actions. Both chunks jump to the target
			// page, fitted to width at the bookmark's top coordinate.
			if (writeOpacity)
			{
				questionChunk.setAction(PdfAction.gotoLocalPage(pageCount, new PdfDestination(
						PdfDestination.FITH, pageCountTop), this.tocWriter));
			}
			p.add(questionChunk);
			
			// Add final chunk to the toc
			Chunk c = new Chunk(fullText + NEWLINE, this.bodyFont);
			if (writeOpacity)
			{
				c.setAction(PdfAction.gotoLocalPage(pageCount, new PdfDestination(
					PdfDestination.FITH, pageCountTop), this.tocWriter));
			}
			p.add(c);
			
			// Get the kids
			Object kidsObject = outline.get(KIDS_KEY);
			if (kidsObject != null && kidsObject instanceof List)
			{
				List kids = (List) kidsObject;
				this.writeTocEntries(kids, countMap, p, INDENT, writeOpacity);
			}
		}
	}

	public void writeExecutiveSummary(ReportTexts styleSheet)
	{
		try
		{
			// Check if there is an executive summary
			if (Utilities.isNullOrEmpty(styleSheet.getExecutiveSummary()))
				return;
			
			// An unnumbered chapter on the current page with 30 points above its title, followed
			// by the text after CP1252 conversion, unescaping and formatting, in the body font.
			Paragraph p = new Paragraph(Utilities.formatLabel(
					styleSheet.getExecutiveSummaryTitle()), headingFont);
			
			Chapter c = new Chapter(p, 0);
			c.setTriggerNewPage(false);
			c.setNumberDepth(0);
			p.setSpacingBefore(SPACING_MEDIUM);
			this.bodyDocument.add(c);
			
			this.bodyDocument.add(new Paragraph(Utilities.formatText(HtmlEntities.unescapeMarkup(
					Util.convertFromISOtoCP1252(styleSheet.getExecutiveSummary()))), bodyFont));
		}
		catch (DocumentException de)
		{
			SurveyException ne = new SurveyException(
					"Error while writing executive summary of the PDF report: " +
							de.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.writeExecutiveSummary()");
			throw ne;
		}
	}
	
	
	public void writeIntroduction(ReportTexts styleSheet)
	{
		try
		{
			// Check if there is an Intro
			if (Utilities.isNullOrEmpty(styleSheet.getIntroduction()))
				return;
			
			Paragraph p = new Paragraph(Utilities.formatLabel(
					styleSheet.getIntroductionTitle()), headingFont);
			
			// Laid out like the executive summary: an unnumbered chapter that starts no new page.
			Chapter c = new Chapter(p, 0);
			c.setTriggerNewPage(false);
			c.setNumberDepth(0);
			p.setSpacingBefore(SPACING_MEDIUM);
			this.bodyDocument.add(c);
			
			this.bodyDocument.add(new Paragraph(Utilities.formatText(styleSheet.getIntroduction()), bodyFont));
		}
		catch (DocumentException de)
		{
			SurveyException ne = new SurveyException(
					"Error while writing introduction of the PDF report: " +
							de.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.writeIntroduction()");
			throw ne;
		}
	}
	
	public void writeReviewOfPrelimResearch(ReportTexts styleSheet)
	{
		try
		{
			// Check if there is a Review Of PRELIMINARY RESEARCH
			if (Utilities.isNullOrEmpty(styleSheet.getPreliminaryResearchReview()))
				return;			
			// Skipped when the review text is null or empty; otherwise laid out like the executive
			// summary.
			Paragraph p = new Paragraph(Utilities.formatLabel(
					styleSheet.getPreliminaryResearchReviewTitle()), headingFont);
			
			Chapter c = new Chapter(p, 0);
			c.setTriggerNewPage(false);
			c.setNumberDepth(0);
			p.setSpacingBefore(SPACING_MEDIUM);
			this.bodyDocument.add(c);
			
			this.bodyDocument.add(new Paragraph(Utilities.formatText(HtmlEntities.unescapeMarkup(
					Util.convertFromISOtoCP1252(styleSheet.getPreliminaryResearchReview()))), bodyFont));
		}
		catch (DocumentException de)
		{
			SurveyException ne = new SurveyException(
					"Error while writing Review Of PreliminaryResearch to the PDF report: " +
							de.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.writeReviewOfPrelimResearch()");
			throw ne;
		}
	}
	
	public void writeMethodOfResearch(ReportTexts styleSheet)
	{
		try
		{
			// Check if there is a Method Of Research
			if (Utilities.isNullOrEmpty(styleSheet.getMethodOfResearch()))
				return;
			
			// Skipped when the method text is null or empty; otherwise laid out like the executive
			// summary.
			Paragraph p = new Paragraph(Utilities.formatLabel(
					styleSheet.getMethodOfResearchTitle()), headingFont);
			
			Chapter c = new Chapter(p, 0);
			c.setTriggerNewPage(false);
			c.setNumberDepth(0);
			p.setSpacingBefore(SPACING_MEDIUM);
			this.bodyDocument.add(c);
			
			this.bodyDocument.add(new Paragraph(Utilities.formatText(HtmlEntities.unescapeMarkup(
					Util.convertFromISOtoCP1252(styleSheet.getMethodOfResearch()))), bodyFont));
		}
		catch (DocumentException de)
		{
			SurveyException ne = new SurveyException(
					"Error while writing Method Of Research to  the PDF report: " +
							de.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.writeMethodOfResearch()");
			throw ne;
		}
	}
	
	/**
	 * Writes the elements of the PDF file.
	 * 
	 * @param report report
	 * @param styleSheet stylesheet for the elements
	 * @param document PDF document
	 */
	public void writeElements(Report report, ReportTexts styleSheet, Document document)
	{
		// A new element writer is made on each call and writes into the document passed in, which
		// write() supplies as the body.
		ReportPdfElementWriter rpsw = new ReportPdfElementWriter(report);
		rpsw.writeElements(report, styleSheet, document);
	}
	
	public void writeReportSummary(ReportTexts styleSheet)
	{
		try
		{
			// The summary chapter appears when at least one of the findings or the conclusion has
			// text; its title is the report-summary label.
			if (!Utilities.isNullOrEmpty(styleSheet.getSurveyResearchFindings())||
					!Utilities.isNullOrEmpty(styleSheet.getConclusion()))
			{
				Paragraph p = new Paragraph(Utilities.formatLabel(styleSheet.getReportSummary()), 
						headingFont);
				Chapter c = new Chapter(p, 0);
				c.setTriggerNewPage(false);
				c.setNumberDepth(0);
				p.setSpacingBefore(SPACING_MEDIUM);
				
				if (!Utilities.isNullOrEmpty(styleSheet.getSurveyResearchFindings()))
				{
					Paragraph p1 = new Paragraph(Utilities.formatLabel(styleSheet
							.getSurveyResearchFindingsTitle()), sectionFont);
					p1.setSpacingBefore(SPACING_MEDIUM);
					// Each part that has text becomes an unnumbered section of the chapter, and so
					// a nested bookmark and an indented TOC entry under the summary.
					Section c1 = c.addSection(p1);
					c1.add(new Paragraph(Utilities.formatText(
							HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(styleSheet
									.getSurveyResearchFindings()))), bodyFont));
					c1.setNumberDepth(0);
				}
				
				if (!Utilities.isNullOrEmpty(styleSheet.getConclusion()))
				{
					Paragraph p1 =
							new Paragraph(Utilities.formatLabel(styleSheet.getConclusionTitle()),
									sectionFont);
					p1.setSpacingBefore(SPACING_MEDIUM);
					Section s1 = c.addSection(p1);
					s1.add(new Paragraph(Utilities.formatText(
							HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(styleSheet
									.getConclusion()))),
							bodyFont));
					s1.setNumberDepth(0);
				}
				// The chapter is added to the document only after both sections are attached,
				// because its content is laid out at the moment it is added.
				this.bodyDocument.add(c);
			}
		}
		catch (DocumentException de)
		{
			SurveyException ne = new SurveyException(
					"Error while writing Report Summary to the PDF report: " +
							de.getMessage());
			ne.addMethodCallTrace("ReportPdfWriter.writeReportSummary()");
			throw ne;
		}
	}
	
	/**
	 * Returns the given number in the string format with
	 * at most the given number of fraction digits.
	 *
	 * @param number double to format in the string format
	 * @param maxRateFractionDigits maximum number of fraction digits
	 * @return The given number in the string format with
	 * at most the given number of fraction digits.
	 */
	public String formatRate(double number, int maxRateFractionDigits)
	{
		//Set the maximum fraction digits
		this.numberFormat.setMaximumFractionDigits(maxRateFractionDigits);
		
		//Create the formatted double value
		String formattedDoubleString = this.numberFormat.format(number);
		
		//Return the formatted double value
		return formattedDoubleString;
	}
	
	/**
	 * Returns the given number in the string format with
	 * at most the given number of fraction digits.
	 *
	 * @param number double to format in the string format
	 * @param maxRateFractionDigits maximum number of fraction digits
	 * @return The given number in the string format with
	 * at most the given number of fraction digits.
	 */
	public String formatRate(Double number,int maxRateFractionDigits)
	{
		//Set the maximum fraction digits
		this.numberFormat.setMaximumFractionDigits(maxRateFractionDigits);
		
		//Create the formatted double value
		String formattedDoubleString = this.numberFormat.format(number.doubleValue());
		
		//Return the formatted double value
		return formattedDoubleString;
	}
}
