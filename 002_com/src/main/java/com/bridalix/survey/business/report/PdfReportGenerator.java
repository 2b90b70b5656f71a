/*
 * Produces a report PDF in three passes over iText documents, then stamps them into one file. The
 * constructor opens a content document, a table-of-contents document and a second copy of that
 * contents list, each over a side file named after the output path. generate() fills the content
 * document, whose chapters become its outline entries, and closes it. It then reads those entries
 * back to lay out the same contents list twice: once without links only to learn its page count,
 * then with links and one blank page per content page. stampAndMerge() lays each content page
 * under its blank page and merges the outlines; the steps must run in this order because later
 * ones reopen closed side files and read earlier writers' page counts.
 */
package com.bridalix.survey.business.report;

import app.errors.DataAccessException;

import com.lowagie.text.Anchor;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Section;
import com.lowagie.text.factories.RomanNumberFactory;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;
import com.bridalix.survey.bean.LinkBean;
import com.bridalix.survey.business.FileStore;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.databean.ReportDataBean;
import com.bridalix.survey.util.Utilities;
import error.CodedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Builds a PDF report with the iText (com.lowagie) library.
 * The content, the table of contents and a copy of the table of contents used for page
 * counting are written to temporary files and then stamped together into the output file.
 */
public class PdfReportGenerator {
    
    private static final String kidsText = "Kids";
    private static final String questionText = "Question";
    private static final String pageText = "Page";
    private static final String titleText = "Title";
    static final String emptyText = "";
    static final String carriageReturn = "\r";
    static final String dotText = ".";
    static final String spaceText = " ";
    static final String lineFeed = "\n";
    static final String dashText = "-";
    static final String colonText = ":";
    static final String percentText = "%";

    private static final String indentText = "    ";
    private static final String noTocMarker = "_NO_TOC";
    private static final String tocMarker = "_TOC";
    private static final String tocWorkMarker = "_TOC_WORK";

    /**
     * Spacing before the link index heading, and half the side of the square template that
     * receives the total page count.
     */
    final static float defaultSize = 50.0f;

    /**
     * Spacing before each optional section heading in the content document.
     */
    private final static float headingSpacing = 30.0f;
    /**
     * Point size of all page labels; label widths are also measured at 8 points, so right
     * alignment matches the drawn size.
     */
    private final static int smallFontSize = 8;

    /**
     * Helvetica defaults; the constructor replaces all eight with the configured font when a font
     * path property is set.
     */
    private Font titleFont = new Font(Font.HELVETICA, 16, Font.BOLD);
    private Font subtitleFont = new Font(Font.HELVETICA, 10, Font.ITALIC);
    private Font headingFont = new Font(Font.HELVETICA, 14, Font.BOLD);
    private Font sectionFont = new Font(Font.HELVETICA, 12, Font.BOLD);
    private Font bodyFont = new Font(Font.HELVETICA, 9, Font.NORMAL);
    private Font boldBodyFont = new Font(Font.HELVETICA, 9, Font.BOLD);
    private Font smallFont = new Font(Font.HELVETICA, smallFontSize, Font.NORMAL);
    private Font smallBoldFont = new Font(Font.HELVETICA, smallFontSize, Font.BOLD);

    /**
     * Font for page labels, leader widths and page-number widths; the page events and the contents
     * layout both dereference it.
     */
    private BaseFont baseFont;

    /**
     * Final merged file; the three files below sit beside it and are deleted at the end of
     * generate().
     */
    private File outputFile;
    private File contentFile;
    private File tocFile;
    private File marginFile;

    /**
     * Shared by the content page events: created when the content document opens, placed on every
     * page, and filled with the total only when the document closes.
     */
    public PdfTemplate pageNumberTemplate;

    /**
     * Writer of the unlinked contents copy; its page number after closing gives the number of
     * contents pages, which sets both link targets and stamping offsets.
     */
    PdfWriter marginWriter;
    PdfWriter tocWriter;
    /**
     * Its page number after closing decides how many blank pages follow the contents list.
     */
    PdfWriter contentWriter;

    private ReportContext context;
    private Document contentDocument;
    private Document tocDocument;
    private Document marginDocument;
    /**
     * Passed to DrilldownFactory when building each link index reference.
     */
    private int linkLength;

    /**
     * Derives the side file paths, selects fonts and opens all three documents so generate() can
     * write to them; a DocumentException from opening any writer becomes a CodedException.
     */
    public PdfReportGenerator(ReportContext reportContext, File generateFile, int linkLengthNumber) throws CodedException {
        
        this.context = reportContext;
        this.outputFile = generateFile;
        // Side files are named by appending a fixed suffix to the output's absolute path, so each
        // output file gets its own set.
        this.tocFile = new File(this.outputFile.getAbsolutePath() + StringCrypt.StringTable.get(365098));
        this.marginFile = new File(this.outputFile.getAbsolutePath() + StringCrypt.StringTable.get(365103));
        this.contentFile = new File(this.outputFile.getAbsolutePath() + StringCrypt.StringTable.get(365113));
        this.linkLength = linkLengthNumber;

        try {
            // Default base font, kept when no font path is configured or loading the configured
            // one throws.
            this.baseFont = BaseFont.createFont(StringCrypt.StringTable.get(365121), StringCrypt.StringTable.get(365131), false);
        } catch (DocumentException e1) {

        } catch (java.io.IOException e1) {

        }

        try {
            // An optional configured font file overrides the base font and rebuilds every Font
            // with the same sizes and styles, embedded in the PDF (last argument true).
            String psFontFilePath = SystemGlobals.getProperty2(StringCrypt.StringTable.get(363724));

            if (psFontFilePath != null) {

                this.baseFont = BaseFont.createFont(psFontFilePath, StringCrypt.StringTable.get(363760), true);

                this.titleFont = new Font(this.baseFont, 16, Font.BOLD);
                this.subtitleFont = new Font(this.baseFont, 10, Font.ITALIC);
                this.headingFont = new Font(this.baseFont, 14, Font.BOLD);
                this.sectionFont = new Font(this.baseFont, 12, Font.BOLD);
                this.bodyFont = new Font(this.baseFont, 9, Font.NORMAL);
                this.boldBodyFont = new Font(this.baseFont, 9, Font.BOLD);
                this.smallFont = new Font(this.baseFont, smallFontSize, Font.NORMAL);
                this.smallBoldFont = new Font(this.baseFont, smallFontSize, Font.BOLD);
            }

        } catch (DocumentException e) {

        } catch (java.io.IOException e) {

        }

        try {
            FileStore.ensureFileExists(this.outputFile);

            FileStore.ensureFileExists(this.tocFile);
            FileStore.ensureFileExists(this.contentFile);
        } catch (IOException e) {
            // A failure to create the output, contents or content file is reported as one
            // CodedException carrying the IO message.
            CodedException ce = new CodedException(StringCrypt.StringTable.get(365138) + e.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(365176));
            throw ce;
        }

        try {
            this.contentDocument = new Document();
            FileOutputStream osc = new FileOutputStream(this.contentFile);
            this.contentWriter = PdfWriter.getInstance(this.contentDocument, osc);
            // Content pages get arabic labels followed by the total-page template.
            contentWriter.setPageEvent(new PageLabelWriter());
            this.contentDocument.open();
        } catch (FileNotFoundException e2) {

        } catch (DocumentException e) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(365210) + e.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(365176));
            throw ce;
        }

        try {
            this.tocDocument = new Document();
            FileOutputStream ost = new FileOutputStream(this.tocFile);
            this.tocWriter = PdfCopy.getInstance(this.tocDocument, ost);
            // Contents pages get lowercase roman labels until addTocPage removes this event before
            // the blank pages.
            tocWriter.setPageEvent(new TocPageLabelWriter());
            this.tocDocument.open();
        } catch (FileNotFoundException e2) {

        } catch (DocumentException e) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(365251) + e.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(365176));
            throw ce;

        }

        try {
            this.marginDocument = new Document();
            FileOutputStream osm = new FileOutputStream(this.marginFile);
            // Same setup as the contents document; only this copy's page count is read later.
            this.marginWriter = PdfCopy.getInstance(this.marginDocument, osm);
            marginWriter.setPageEvent(new TocPageLabelWriter());
            this.marginDocument.open();
        } catch (FileNotFoundException e2) {

        } catch (DocumentException e) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(365251) + e.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(365176));
            throw ce;

        }

    }

	/**
	 * Runs the whole pipeline in a fixed order and removes the side files afterwards; all
	 * documents are closed here, so generate() is called once per instance.
	 */
	public void generate() throws CodedException {

        ReportMessages messages = context.getPool();

        // Content sections in output order; each optional section adds its own chapter only when
        // its text is present.
        addNotesChapter(messages);
        addRegionSection(messages);
        addColumnSection(messages);
        addMinMaxSection(messages);
        addSumSection(messages);
        addLinkIndex(messages);
        addElements(context, messages, contentDocument);
        addCountSection(messages);
        // The content file must be closed before addMarginPage and addTocPage reopen it with
        // PdfReader to read its outline entries.
        this.contentDocument.close();

        // The unlinked copy is finished before the linked one because addBookmarkEntries takes the
        // contents page count from marginWriter.
        addMarginPage(messages);
        this.marginDocument.close();

        addTocPage(messages);
        this.tocDocument.close();
        // Merging needs both side files closed; the files are deleted only after merging returns,
        // so a CodedException from stampAndMerge leaves them in place.
        stampAndMerge();
        tocFile.delete();
        contentFile.delete();
        marginFile.delete();
	}	

    /**
     * Lists drill-down links found for the report under a heading; when the finder throws or
     * returns null or none, nothing is added.
     */
    private void addLinkIndex(ReportMessages messages) throws CodedException {
        LinkBean[] links = null;
        
        try {
            links = ReportLinkFinder.findLinks(context);
        } catch (Exception e) {

        }
        if (links == null || links.length == 0)
            return;
        
        Paragraph title = new Paragraph(messages.getDescription(), headingFont);
        title.setSpacingBefore(defaultSize);
        
        try {
            this.contentDocument.add(title);
        } catch (DocumentException e1) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(364943) + e1.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(365003));
            throw ce;

        }

        String indentSrt = emptyText;
        Anchor anchor;

        // Each link becomes a paragraph whose indent grows by one unit per entry: the first link
        // has no indent, the third has two units.
        for (int listIter = 0; listIter < links.length; listIter++) {
            LinkBean linkObj = links[listIter];
            String titleSrt = linkObj.getName();

            anchor = new Anchor(titleSrt, bodyFont);
            String location = linkObj.getLocation();
            // A link without a location is still listed, as plain text with no reference.
            if (location != null) {
                anchor.setReference(DrilldownFactory.buildReference(location, linkLength));
            }
            Paragraph body = new Paragraph(indentSrt, bodyFont);
            body.add(anchor);

            try {
                this.contentDocument.add(body);

            } catch (DocumentException e1) {
                CodedException ce = new CodedException(StringCrypt.StringTable.get(365041) + e1.getMessage());
                ce.addDetail(StringCrypt.StringTable.get(365003));
                throw ce;

            }

            indentSrt += StringCrypt.StringTable.get(363540);
        }
    }

    /**
     * Builds the final file from the contents file, which already holds the contents pages
     * followed by one blank page per content page, and fills those blanks.
     */
    private void stampAndMerge() throws CodedException {

        try {
     		PdfReader reader = new PdfReader(contentFile.getAbsolutePath());
       		PdfReader readerTo = new PdfReader(tocFile.getAbsolutePath());
       		PdfStamper stampTo = new PdfStamper(readerTo, new FileOutputStream(outputFile));
            // Opens the viewer with the outline panel showing.
            stampTo.setViewerPreferences(PdfWriter.PageModeUseOutlines);

            // Number of contents pages, taken as the closed writer's page number minus one; with a
            // two-page contents list this is 2, so content page 1 lands on output page 3.
            int tocPageNumbers = marginWriter.getPageNumber() - 1;

            // lay each content page under the matching page after the table of contents
            for (int k =1; k<= reader.getNumberOfPages(); k++) {
                // Imported content is drawn with an identity matrix at the origin, underneath
                // whatever the blank page holds.
                PdfImportedPage importedPage = stampTo.getImportedPage(reader, k);
                PdfContentByte background = stampTo.getUnderContent(tocPageNumbers + k);
                background.addTemplate(importedPage, 1, 0, 0, 1, 0, 0);
            }

            // Outline entries of the contents file come first, then the content's entries shifted
            // by the contents page count so they point at the stamped pages.
            List<HashMap> brook = new ArrayList<HashMap>();
            brook.addAll(SimpleBookmark.getBookmark(readerTo));
            List<HashMap> dataBookMarks = SimpleBookmark.getBookmark(reader);
            SimpleBookmark.shiftPageNumbers(dataBookMarks, tocPageNumbers, null);
            brook.addAll(dataBookMarks);

            stampTo.setOutlines(brook);

            stampTo.close();

        } catch (java.io.IOException e) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(364850) + e.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(364903));
            throw ce;
        } catch (DocumentException e) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(364850) + e.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(364903));
            throw ce;
       }
        
    }
    
	/**
	 * Writes the centered element id as a title, then a full-width one-column table with a single
	 * 0.5-point-high cell that draws a thin rule under it; used for both contents documents.
	 */
	public void addTitleBlock(Document document) throws CodedException {
        try {
            Paragraph p = new Paragraph(context.getElementId(), titleFont);
            p.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(p);

            PdfPTable table = new PdfPTable(1);
            table.setSpacingBefore(7.0f);
            table.setSpacingAfter(0.0f);
            table.setWidthPercentage(100);
            PdfPCell cell = new PdfPCell();
            cell.setFixedHeight(0.5f);
            table.addCell(cell);
            // We add the table (as an element) to the document.
            document.add(table);
            
        } catch (DocumentException e) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(364771) + e.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(364819));
            throw ce;

        }

    }

    /**
     * Writes the all-questions text in italics with 15 points below it, after the title block.
     */
    public void addSubtitleBlock(Document document) throws CodedException {
        try {
            Paragraph ps = new Paragraph(context.getAllQuestionsText(), subtitleFont);
            ps.setSpacingAfter(15.0f);
            document.add(ps);
        } catch (DocumentException e) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(364684) + e.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(364736));
            throw ce;

        }
    }

    /**
     * Adds the notes heading as chapter 0 with number depth 0, so no number is printed and no new
     * page is started, then the info, statistics and invitee tables in that order.
     */
    public void addNotesChapter( ReportMessages messages ) throws CodedException {

        try {
            Paragraph title1 = new Paragraph(messages.getNotes(), headingFont);
            Chapter chapter1 = new Chapter(title1, 0);
            chapter1.setNumberDepth(0);
            chapter1.setTriggerNewPage(false);
            this.contentDocument.add(chapter1);
        } catch (DocumentException e) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(364598) + e.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(364650));
            throw ce;
        }

        addInfoTable( messages );
        addStatsTable( messages );
        addInviteeTable( messages );
    }

    /**
     * Three borderless rows of label and value in a 60/40 table; dates use the context locale and
     * time zone.
     */
    public void addInfoTable( ReportMessages messages ) throws CodedException {

        // The config id is formatted as a millisecond timestamp; a value of zero or less keeps the
        // fixed placeholder text, and the survey start and end dates follow the same rule.
        long configId = context.getConfigId();
        String reportDateText = StringCrypt.StringTable.get(363441);
        TimeZone timeZone = context.getTimeZone();
        SimpleDateFormat sdf = Utilities.createDateFormat(context.getLocale(), timeZone, 0, 0);
        if (configId > 0) {
            reportDateText = sdf.format(new Date(configId));
        }

        long startDate = 0;
        long endDate = 0;
        long surveyId;
        try {
            surveyId = context.getSurveyId();
            // A failed survey lookup aborts the report with a CodedException carrying the data
            // error's message.
            Survey survey = SurveyManager.getSurvey(SystemGlobals.getFileSender(), surveyId);
            startDate = survey.getStartDate();
            endDate = survey.getEndDate();
        } catch (DataAccessException e) {
            throw new CodedException(StringCrypt.StringTable.get(351590) + e.getMessage());
        }

        String startDateText = StringCrypt.StringTable.get(363441);
        if (startDate > 0) {
            startDateText = sdf.format(new Date(startDate));
        }

        String endDateText = StringCrypt.StringTable.get(363441);
        if (endDate > 0) {
            endDateText = sdf.format(new Date(endDate));
        }

        try {
            Font f1 = new Font(smallFont);
            Font f2 = new Font(smallBoldFont);

        float widths[] = { 0.6f, 0.4f };

        PdfPTable infoTable = new PdfPTable( widths );

        infoTable.setSpacingBefore(5.0f);
        infoTable.setWidthPercentage(100);

            // Each label gets a fixed suffix appended; the same suffix is used for every label in
            // these tables.
            PdfPCell titleCell1 = new PdfPCell(new Paragraph(messages.getAuthorLabel() + StringCrypt.StringTable.get(363547), f2)); 
    		titleCell1.setBorderWidth(0);
        infoTable.addCell(titleCell1);

            PdfPCell dataCell1 = new PdfPCell(new Paragraph(reportDateText, f1));
    		dataCell1.setBorderWidth(0);
        infoTable.addCell(dataCell1);

            PdfPCell titleCell2 = new PdfPCell(new Paragraph(messages.getSubtitle() + StringCrypt.StringTable.get(363547), f2)); 
    		titleCell2.setBorderWidth(0);
        infoTable.addCell(titleCell2);

            PdfPCell dataCell2 = new PdfPCell(new Paragraph(startDateText, f1));
    		dataCell2.setBorderWidth(0);
        infoTable.addCell(dataCell2);

            PdfPCell titleCell3 = new PdfPCell(new Paragraph(messages.getSummary() + StringCrypt.StringTable.get(363547), f2)); 
    		titleCell3.setBorderWidth(0);
        infoTable.addCell(titleCell3);

            PdfPCell dataCell3 = new PdfPCell(new Paragraph(endDateText, f1));
    		dataCell3.setBorderWidth(0);
        infoTable.addCell(dataCell3);


        this.contentDocument.add(infoTable);

        } catch (DocumentException e) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(364516) + e.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(364569));
            throw ce;
        }

    }

    /**
     * Counts table; the first row appears only when getReportType() returns true.
     */
    public void addStatsTable( ReportMessages messages ) throws CodedException {
        ReportDataBean dataBean = context.getDataBean();

        try {
            Font f1 = new Font(smallFont);
            Font f2 = new Font(smallBoldFont);

        float widths[] = { 0.6f, 0.4f };

        PdfPTable infoTable = new PdfPTable( widths );

        infoTable.setWidthPercentage(100);

        if( context.getReportType() ) {
            PdfPCell titleCell1 = new PdfPCell(new Paragraph(messages.getDateLabel() + StringCrypt.StringTable.get(363547), f2)); 
            titleCell1.setBorderWidth(0);
            infoTable.addCell(titleCell1);

            // Numbers are turned into text by concatenation with the empty string.
            PdfPCell dataCell1 = new PdfPCell(new Paragraph(dataBean.getTotalRespondentCount() + emptyText, f1)); 
            dataCell1.setBorderWidth(0);
            infoTable.addCell(dataCell1);
        }

        PdfPCell titleCell2 = new PdfPCell(new Paragraph(messages.getTypeLabel() + StringCrypt.StringTable.get(363547), f2)); 
        titleCell2.setBorderWidth(0);
        infoTable.addCell(titleCell2);

    	PdfPCell dataCell2 = new PdfPCell(new Paragraph(dataBean.getCompletedRespondentCount() + emptyText, f1)); 
        dataCell2.setBorderWidth(0);
        infoTable.addCell(dataCell2);


        infoTable.addCell( dataCell2 );




        this.contentDocument.add(infoTable);

        } catch (DocumentException e) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(364394) + e.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(364465));
            throw ce;
        }

    }

    /**
     * Invitee table with count, responded count and response rate; skipped entirely when the
     * invitee count is zero or negative.
     */
    public void addInviteeTable( ReportMessages messages ) throws CodedException {

        ReportDataBean dataBean = context.getDataBean();
        // don't print any thing if there are no invitees
        if (dataBean.getInviteeCount() <= 0 ) {
            return;
        }

        try {
            float widths[] = { 0.6f, 0.4f };

            PdfPTable infoTable = new PdfPTable( widths );

            infoTable.setWidthPercentage(100);

            PdfPCell titleCell1 = new PdfPCell(new Paragraph(messages.getTitleLabel()  + StringCrypt.StringTable.get(363547), smallBoldFont)); 
            titleCell1.setBorderWidth(0);
            infoTable.addCell(titleCell1);

            PdfPCell dataCell1 = new PdfPCell(new Paragraph(dataBean.getInviteeCount() + emptyText, smallFont)); 
            dataCell1.setBorderWidth(0);
            infoTable.addCell(dataCell1);

            PdfPCell titleCell2 = new PdfPCell(new Paragraph(messages.getScopeLabel() + StringCrypt.StringTable.get(363547), smallBoldFont)); 
            titleCell2.setBorderWidth(0);
            infoTable.addCell(titleCell2);

            PdfPCell dataCell2 = new PdfPCell(new Paragraph(dataBean.getInviteeCountResponded() + emptyText, smallFont)); 
            dataCell2.setBorderWidth(0);
            infoTable.addCell(dataCell2);

            PdfPCell titleCell3 = new PdfPCell(new Paragraph(messages.getResponseRateLabel() + StringCrypt.StringTable.get(363547), smallBoldFont)); 
            titleCell3.setBorderWidth(0);
            infoTable.addCell(titleCell3);

            // The response rate is followed by a fixed suffix.
            PdfPCell dataCell3 = new PdfPCell(new Paragraph(dataBean.getResponseRate() + StringCrypt.StringTable.get(363439), smallFont)); 
            dataCell3.setBorderWidth(0);
            infoTable.addCell(dataCell3);
            this.contentDocument.add(infoTable);

        } catch (DocumentException e) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(364300) + e.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(364356));
            throw ce;
        }

    }

    /**
     * Lays out the linked contents list in the contents document, then appends one blank page per
     * content page for stampAndMerge to fill. Its text must match addMarginPage exactly, since the
     * contents page count is taken from that unlinked copy.
     */
    public void addTocPage( ReportMessages messages ) throws CodedException {
        this.addTitleBlock(tocDocument);
        this.addSubtitleBlock(tocDocument);

        try {
            // Reads the outline entries of the closed content file; an IOException here leaves the
            // contents list without entries and without blank pages.
            PdfReader readerTemp = new PdfReader(contentFile.getAbsolutePath());
            Chunk tocLocation = new Chunk(messages.getTocTitle(), headingFont);
            Paragraph ps = new Paragraph(tocLocation);
            ps.setAlignment(Paragraph.ALIGN_CENTER);
            // The heading is an unnumbered chapter with no forced page break, placed after the
            // title and subtitle blocks.
            Chapter chapter = new Chapter(ps, 0 );
            chapter.setNumberDepth(0);
            chapter.setTriggerNewPage(false);
            try {
                tocDocument.add(chapter);
            } catch (DocumentException e1) {
                e1.printStackTrace();
            }

            List<HashMap> bookmarkListObject = SimpleBookmark.getBookmark(readerTemp);

            Paragraph tocPs = new Paragraph();
            this.addBookmarkEntries(bookmarkListObject, new HashMap(), tocPs, emptyText, true);
            tocDocument.add(tocPs);

            // Ends the last contents page while the roman label event is still set, so that page
            // is labelled.
            tocDocument.newPage();

            // blank pages that the content pages are stamped onto later
            tocWriter.setPageEvent(null);
            // contentWriter's closed page number is the page count plus one, so the loop adds one
            // page per content page; the newline keeps each new page from being dropped as empty,
            // and with the event removed these pages carry no roman label.
            for (int k = 1; k < contentWriter.getPageNumber(); k++){
                tocDocument.newPage();
                tocDocument.add(Chunk.NEWLINE);
            }
            
        } catch (java.io.IOException e) {

        } catch (DocumentException e) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(364203) + e.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(364261));
            throw ce;

        }

    }

    /**
     * Same layout as addTocPage without links or blank pages; this document exists so its page
     * count is known before link targets are computed.
     */
    public void addMarginPage(ReportMessages messages) throws CodedException {
        this.addTitleBlock(marginDocument);
        this.addSubtitleBlock(marginDocument);

        try {
            PdfReader readerTemp = new PdfReader(contentFile.getAbsolutePath());
            Chunk tocLocation = new Chunk(messages.getTocTitle(), headingFont);
            Paragraph ps = new Paragraph(tocLocation);
            ps.setAlignment(Paragraph.ALIGN_CENTER);
            Chapter chapter = new Chapter(ps, 0 );
            chapter.setNumberDepth(0);
            chapter.setTriggerNewPage(false);
            try {
                marginDocument.add(chapter);
            } catch (DocumentException e1) {
                e1.printStackTrace();
            }

            List<HashMap> bookmarkListObject = SimpleBookmark.getBookmark(readerTemp);

            Paragraph tocPs = new Paragraph();
            // false suppresses link actions only; the text and widths are the same as in the
            // linked pass.
            this.addBookmarkEntries(bookmarkListObject, new HashMap(), tocPs, emptyText, false);
            marginDocument.add(tocPs);

        } catch (java.io.IOException e) {

        } catch (DocumentException e) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(364203) + e.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(364261));
            throw ce;

        }

    }

    /**
     * Turns a list of outline entries into contents lines: bold number, entry text, leader filler
     * and page number, recursing into child entries. Link targets are computed for the final
     * merged file.
     */
    private void addBookmarkEntries(List<HashMap> listObject, HashMap bookMarkListObject, Paragraph tocPs, String indentString, boolean isTocDoc) {
        // The closed copy's page number is its page count plus one; adding the content page and
        // subtracting one gives the merged page. With a two-page contents list, content page 5
        // links to 5 + 3 - 1 = 7, which is where stampAndMerge lays that page.
        int tocOffset = marginWriter.getPageNumber();

        for(int listIter = 0; listIter < listObject.size(); listIter++) {
            HashMap bookMarkObject = (HashMap) listObject.get(listIter);
            bookMarkObject.keySet().toArray();
            // Entry title; the number part is everything before the first separator, or empty when
            // there is none.
            String tocName = (String) bookMarkObject.get(StringCrypt.StringTable.get(364174));

            String qNumber = emptyText;
            if (tocName.indexOf(StringCrypt.StringTable.get(363437)) > -1) {
                qNumber = tocName.substring(0, tocName.indexOf(StringCrypt.StringTable.get(363437)));
            }

            String questionText = tocName;
            // Titles with a fixed prefix have their first separator replaced and keep only the
            // text from the label suffix onward.
            if (tocName.startsWith(StringCrypt.StringTable.get(364180))) {
                tocName = tocName.replaceFirst(StringCrypt.StringTable.get(363437), StringCrypt.StringTable.get(1953));
                questionText = tocName.substring(tocName.indexOf(StringCrypt.StringTable.get(363547)));
            }

            // Long entries are cut to 100 characters before the width is measured, bounding each
            // line.
            if (questionText.length() > 100) {
                questionText = questionText.substring(0, 100);
            }

            // replaceAll treats both search strings as regular expressions.
            questionText = questionText.replaceAll(StringCrypt.StringTable.get(363437), StringCrypt.StringTable.get(363554)).replaceAll(StringCrypt.StringTable.get(364189), emptyText);
            String questionNumberString = indentString + questionText;

            // Widths in points of the bold number and the indented text, used to size the leader.
            float questionNumberWidth = boldBodyFont.getCalculatedBaseFont(false).getWidthPoint(qNumber, boldBodyFont.getSize());
            float questionWidth = bodyFont.getCalculatedBaseFont(false).getWidthPoint(questionNumberString, bodyFont.getSize());
            float lengthOfQuestionData = questionNumberWidth + questionWidth;

            String filledString = questionNumberString;

            // Page data of the entry: the page number is its text up to the first delimiter and
            // the vertical position its text from the last delimiter on; a value that fails to
            // parse leaves that target at zero.
            String ndata =  (String) bookMarkObject.get(StringCrypt.StringTable.get(364191));
            String bookPageNumberString = ndata.substring(0, ndata.indexOf(StringCrypt.StringTable.get(363554)));
            String yPosition = ndata.substring(ndata.lastIndexOf(StringCrypt.StringTable.get(363554)));

            int picTocOffset = 0;
            float pdfTocOffset = 0;
            try {
                picTocOffset = Integer.valueOf(bookPageNumberString).intValue() + tocOffset -1;
                pdfTocOffset = Float.valueOf(yPosition).floatValue();
            } catch (NumberFormatException e) {

            }

            // determine how wide the page numbers will be on the resulting TOC
            float widthOfTocPageNumbers = baseFont.getWidthPoint(bookPageNumberString, bodyFont.getSize());

            // width of the gap left between the entry text and its page number
            float width = tocDocument.right() - lengthOfQuestionData - widthOfTocPageNumbers - tocDocument.leftMargin();

            // width of one filler unit
            float sep2 = baseFont.getWidthPoint(StringCrypt.StringTable.get(364196), bodyFont.getSize());

            // Appends filler units until 5 points or less of gap remain. With a 40-point gap and
            // 3-point units, twelve units are added, leaving 4 points; a gap already at 5 or below
            // gets no filler.
            while (width > 5) {
                filledString = filledString + StringCrypt.StringTable.get(364196);
                width -= sep2;
            }
            
            // The page number shown is the content page number, matching the arabic labels drawn
            // on the content pages.
            filledString = filledString + bookPageNumberString;
            
            Chunk toc =  new Chunk(qNumber, boldBodyFont);
            // Only the linked pass gets actions; both chunks jump to the merged page and fit its
            // width at the entry's vertical position.
            if (isTocDoc) {
                toc.setAction(PdfAction.gotoLocalPage(picTocOffset, new PdfDestination(PdfDestination.FITH, pdfTocOffset), tocWriter));
            }
            tocPs.add(toc);
            
            Chunk toc1 =  new Chunk(filledString + StringCrypt.StringTable.get(363437), bodyFont);
            if (isTocDoc) {
                toc1.setAction(PdfAction.gotoLocalPage(picTocOffset, new PdfDestination(PdfDestination.FITH, pdfTocOffset), tocWriter));
            }
            tocPs.add(toc1);

            // Child entries are recursed with a fixed indent rather than one that grows with
            // depth, so every nested level is indented the same.
            Object questionObject = bookMarkObject.get(StringCrypt.StringTable.get(364198));

            if( questionObject != null && questionObject instanceof List ) {
                addBookmarkEntries( (List)questionObject, bookMarkListObject, tocPs, StringCrypt.StringTable.get(363540), isTocDoc );
            }
        }
    }

    /**
     * Adds a headed section only when the region code text is non-empty; the heading is an
     * unnumbered chapter 0 with 30 points of spacing before it and no forced page break.
     */
    public void addRegionSection(ReportMessages messages) throws CodedException {
        try {
            if ( (!Utilities.isNullOrEmpty(messages.getRegionCode())) ) {
                Paragraph p1 = new Paragraph(messages.getRowLabel(),headingFont);
                Chapter minSection = new Chapter(p1,0);
                minSection.setTriggerNewPage(false);
                minSection.setNumberDepth(0);
                p1.setSpacingBefore(headingSpacing);
                this.contentDocument.add(minSection);
                this.contentDocument.add(new Paragraph(messages.getRegionCode(), bodyFont ));
            } 
        } catch (DocumentException e1) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(364076) + e1.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(364134));
            throw ce;

        }        
    }

    /**
     * Same pattern, shown when the column label is non-empty, with the total label as heading.
     */
    public void addColumnSection(ReportMessages messages) throws CodedException {
        try {
            if ( (!Utilities.isNullOrEmpty(messages.getColumnLabel())) ) {
                Paragraph columnTitle = new Paragraph(messages.getTotalLabel(),headingFont);
                Chapter columnSection = new Chapter(columnTitle,0);
                columnSection.setTriggerNewPage(false);
                columnSection.setNumberDepth(0);
                columnTitle.setSpacingBefore(headingSpacing);
                this.contentDocument.add(columnSection);
                this.contentDocument.add(new Paragraph(messages.getColumnLabel(), bodyFont ));
            }
        } catch (DocumentException e1) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(363987) + e1.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(364040));
            throw ce;

        }        
    }

    /**
     * Same pattern keyed on the min label, with the max label as heading.
     */
    public void addMinMaxSection(ReportMessages messages) throws CodedException {
        try {
            if ( (!Utilities.isNullOrEmpty(messages.getMinLabel())) ) {
                Paragraph todTitle = new Paragraph(messages.getMaxLabel(),headingFont);
                Chapter todSection = new Chapter(todTitle,0);
                todSection.setTriggerNewPage(false);
                todSection.setNumberDepth(0);
                todTitle.setSpacingBefore(headingSpacing);
                this.contentDocument.add(todSection);
                this.contentDocument.add(new Paragraph(messages.getMinLabel(), bodyFont ));
            } 
        } catch (DocumentException e1) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(363871) + e1.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(363941));
            throw ce;

        }        

    }

    /**
     * Same pattern keyed on the sum label, with the average label as heading.
     */
    public void addSumSection(ReportMessages messages) throws CodedException {
        try {
            if ( (!Utilities.isNullOrEmpty(messages.getSumLabel())) ) {
                Paragraph sumTitle = new Paragraph(messages.getAverageLabel(),headingFont);
                Chapter sumSection = new Chapter(sumTitle,0);
                sumSection.setTriggerNewPage(false);
                sumSection.setNumberDepth(0);
                sumTitle.setSpacingBefore(headingSpacing);
                this.contentDocument.add(sumSection);
                this.contentDocument.add(new Paragraph(messages.getSumLabel(), bodyFont ));
            } 
        } catch (DocumentException e1) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(363771) + e1.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(363831));
            throw ce;

        }        

    }

    /**
     * Delegates the body of the report to ReportPdfWriter, writing into the given document;
     * generate() passes the content document.
     */
    public void addElements(ReportContext reportContext, ReportMessages messages, Document doc) throws CodedException {
        ReportPdfWriter pdfWriter = new ReportPdfWriter(reportContext);
        pdfWriter.writeElements(reportContext, messages, doc);
    }

    /**
     * Adds the footer chapter when either the count or region label is non-empty, with one
     * unnumbered subsection for each of those that is present; the chapter is added to the
     * document only after its subsections are attached.
     */
    public void addCountSection(ReportMessages messages) throws CodedException {
        try {
            if ( (!Utilities.isNullOrEmpty(messages.getCountLabel())) || ( !Utilities.isNullOrEmpty(messages.getRegionLabel())) ) {
                Paragraph countTitle = new Paragraph(messages.getFooter(),headingFont);
                Chapter countSection = new Chapter(countTitle,0);
                countSection.setTriggerNewPage(false);
                countSection.setNumberDepth(0);
                countTitle.setSpacingBefore(headingSpacing);
        
                if ( ! Utilities.isNullOrEmpty( messages.getCountLabel() ) ) {
                    Paragraph countTitle1 = new Paragraph(messages.getPercentLabel(),sectionFont);
                    countTitle1.setSpacingBefore(headingSpacing);
                    Section countSubSection = countSection.addSection(countTitle1);
                    countSubSection.add(new Paragraph(messages.getCountLabel(), bodyFont ));
                    countSubSection.setNumberDepth(0);
                }
        
                if ( ! Utilities.isNullOrEmpty( messages.getRegionLabel() ) ) {
                    Paragraph countTitle2 = new Paragraph(messages.getPeriodLabel() ,sectionFont);
                    countTitle2.setSpacingBefore(headingSpacing);
                    Section periodSubSection = countSection.addSection(countTitle2);
                    periodSubSection.add(new Paragraph(messages.getRegionLabel(), bodyFont ));
                    periodSubSection.setNumberDepth(0);
                }

                this.contentDocument.add(countSection);
            }        
        } catch (DocumentException e1) {
            CodedException ce = new CodedException(StringCrypt.StringTable.get(363345) + e1.getMessage());
            ce.addDetail(StringCrypt.StringTable.get(363400));
            throw ce;
        }        
    }

	/**
	 * Page event for both contents documents: draws the lowercase roman page number right-aligned
	 * 20 points below the bottom margin.
	 */
	private class TocPageLabelWriter extends PdfPageEventHelper {

        public void onEndPage(PdfWriter writer, Document document){
            PdfContentByte cb = writer.getDirectContent();
            cb.saveState();
            int pagenumber = writer.getPageNumber();
            String pageNumberLabel = RomanNumberFactory.getString(pagenumber, true);
            // Width is measured at 8 points, the same size used to draw, so the label ends at the
            // right margin.
            float adjust = baseFont.getWidthPoint(pageNumberLabel ,8);
            float y = document.bottom() - 20;
            cb.beginText();
            cb.setFontAndSize(baseFont, smallFontSize );
            cb.setTextMatrix(document.right() - adjust, y);
            cb.showText(pageNumberLabel );
            
            cb.endText();
            cb.restoreState();
		}
        
	}
    
    /**
     * Page event for the content document: draws the page number with a suffix, then the shared
     * template that receives the total page count at close.
     */
    private class PageLabelWriter extends PdfPageEventHelper {

        public void onOpenDocument(PdfWriter writer, Document document) {
            // The template is 100 by 100 points, made once when the document opens so every page
            // can reference it before the total is known.
            pageNumberTemplate = writer.getDirectContent().createTemplate(defaultSize * 2, defaultSize * 2);
        }

        public void onEndPage(PdfWriter writer, Document document){
            PdfContentByte cb = writer.getDirectContent();
            cb.saveState();
            // Room for the template's text is reserved by measuring a fixed string, so the page
            // number ends where the template starts.
            String text = writer.getPageNumber() + StringCrypt.StringTable.get(365296);
            float adjust = baseFont.getWidthPoint(text ,8);
            float adjust1 = baseFont.getWidthPoint(StringCrypt.StringTable.get(318195) ,8);        
            float y = document.bottom() - 20;
            float x = document.right() - adjust - adjust1;
            cb.beginText();
            cb.setFontAndSize(baseFont, smallFontSize );
            cb.setTextMatrix(x, y);
            cb.showText(text);
            cb.endText();
            // the total page count is written into this template when the document closes
            cb.addTemplate(pageNumberTemplate, 
                    document.right() -  adjust1, 
                    y);
            cb.restoreState();
            
		}

		/**
		 * The writer's page number minus one is written as the total; every content page placed
		 * this template earlier, so all of them show the value.
		 */
		public void onCloseDocument(PdfWriter writer, Document document) {
            pageNumberTemplate.beginText();
            pageNumberTemplate.setFontAndSize(baseFont, smallFontSize );
            pageNumberTemplate.setTextMatrix(0, 0);
            pageNumberTemplate.showText(Integer.toString(writer.getPageNumber() - 1));
            pageNumberTemplate.endText();
		}
        
	}
        
}
