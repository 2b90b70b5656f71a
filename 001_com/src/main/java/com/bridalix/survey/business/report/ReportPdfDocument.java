package com.bridalix.survey.business.report;

import errors.SurveyException;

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
import com.lowagie.text.Rectangle;
import com.lowagie.text.Section;
import com.lowagie.text.factories.RomanNumberFactory;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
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
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.databean.ReportDataBean;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.HtmlEntities;
import com.bridalix.survey.view.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * This class is responsible for putting together an entire report for PDF
 * output. It does not generate the individual chart/table on a page, it
 * just lays them out.
 */

public class ReportPdfDocument {
    private static Logger logger = Logger.getLogger(I.I_2.I(398323));


    private static final String KIDS = "Kids";
    private static final String QUESTION = "Question";
    private static final String PAGE = "Page";
    private static final String TITLE = "Title";

    static final String EMPTY = "";
    static final String CARRIAGE_RETURN = "\r";
    static final String DOT = ".";
    static final String SPACE = " ";
    static final String NEWLINE = "\n";
    static final String DASH = "-";
    static final String COLON = ":";
    static final String PERCENT = "%";
    private static final String INDENT = "    ";
    private static final String NO_TOC_SUFFIX = "_NO_TOC";
    private static final String TOC_SUFFIX = "_TOC";
    private static final String TOC_WORK_SUFFIX = "_TOC_WORK";

    static final float LINK_SPACING_BEFORE = 50f;


    private static final float SECTION_SPACING_BEFORE = 30f;

    private static final int BOOKMARK_LEVEL = 8;

    private Font titleFont = new Font(Font.HELVETICA, 16, Font.BOLD);
    private Font subtitleFont = new Font(Font.HELVETICA, 10, Font.ITALIC);
    private Font chapterFont = new Font(Font.HELVETICA, 14, Font.BOLD);
    private Font sectionFont = new Font(Font.HELVETICA, 12, Font.BOLD);
    private Font bodyFont = new Font(Font.HELVETICA, 9, Font.NORMAL);
    private Font bodyBoldFont = new Font(Font.HELVETICA, 9, Font.BOLD);
    private Font smallFont = new Font(Font.HELVETICA, 8, Font.NORMAL);
    private Font smallBoldFont = new Font(Font.HELVETICA, 8, Font.BOLD);

    private BaseFont baseFont = null;

    private NumberFormat numberFormat = null;
    private int responseRateDigits = 2;

    public PdfTemplate pageNumberTemplate;


    /** The target location of the pdf */
    private File outputFile;

    /** Location of the report content */
    private File contentFile;

    /** Location of the initial Table of Contents */
    private File tocFile;

    /** Location of the Table of Contents without links, used to count its pages */
    private File noTocFile;


    /** The writer of the content */
    PdfWriter contentWriter;

    /** The writer of the Table of Contents */
    PdfWriter tocWriter;

    /** The writer of the Table of Contents without links */
    PdfWriter noTocWriter;



    /** The report we are building */
    private ReportDefinition reportDefinition;

    /** The content of the target pdf file */
    private Document contentDocument;

    /** The generated Table of Contents */
    private Document tocDocument;

    /** The Table of Contents without links */
    private Document noTocDocument;


    /** Level appended to the link URLs */
    private int level;

    /**
     * Constructs the pdf document
     *
     * @param reportDefinition the report to build
     * @param outputFile the target pdf file
     * @param level level appended to the link URLs
     * @throws ReportException
     */
    public ReportPdfDocument(ReportDefinition reportDefinition, File outputFile, int level) throws ReportException {

        // Numbers are formatted with the report's locale, so separators follow the report
        // language.
        this.numberFormat = NumberFormat.getInstance(reportDefinition.getLocale());
        this.reportDefinition = reportDefinition;
        this.outputFile = outputFile;
        // The temporary files sit next to the output file, named after its full path plus a
        // suffix. build() deletes them once the merge is done.
        this.tocFile = new File(this.outputFile.getAbsolutePath() + I.I_2.I(400748));
        this.noTocFile = new File(this.outputFile.getAbsolutePath() + I.I_2.I(400753));
        this.contentFile = new File(this.outputFile.getAbsolutePath() + I.I_2.I(400763));
        this.level = level;


        // Get the default BaseFont
        try {
            // The default base font is not embedded. It is used for the page labels and for width
            // measurement. If it cannot be created, it is left null.
            baseFont = BaseFont.createFont(I.I_2.I(400771),
                                           I.I_2.I(400781), BaseFont.NOT_EMBEDDED);

        } catch (DocumentException e) {
            // Ignored
        } catch (IOException e) {
            // Ignored
        }


        // Now see if we have a replacement font in the system config
        try {
            String path = SystemGlobals.getProperty(I.I_2.I(399164));
            if(path != null) {
                // A font path set in the system config replaces every font with embedded ones of
                // the same sizes and styles. If it fails to load, the Helvetica fonts set above
                // stay in use.
                baseFont = BaseFont.createFont(path, I.I_2.I(399200), BaseFont.EMBEDDED);
                titleFont = new Font(baseFont, 16, Font.BOLD);
                subtitleFont = new Font(baseFont, 10, Font.ITALIC);
                chapterFont = new Font(baseFont, 14, Font.BOLD);
                sectionFont = new Font(baseFont, 12, Font.BOLD);
                bodyFont = new Font(baseFont, 9, Font.NORMAL);
                bodyBoldFont = new Font(baseFont, 9, Font.BOLD);
                smallFont = new Font(baseFont, 8, Font.NORMAL);
                smallBoldFont = new Font(baseFont, 8, Font.BOLD);
            }
        } catch (DocumentException e) {
            // Ignored, the current fonts stay in use
        } catch (IOException e) {
            // Ignored, the current fonts stay in use
        }


        // First create all the files we will need
        try {
            FileManager.prepareFile(this.outputFile);
            FileManager.prepareFile(this.tocFile);
            FileManager.prepareFile(this.contentFile);
        } catch (Exception e) {
            ReportException reportError = new ReportException(I.I_2.I(400788) + e.getMessage());
            reportError.addTrace(I.I_2.I(400826));
            throw reportError;
        }


        // Initialize the documents

        try {
            contentDocument = new Document();
            FileOutputStream fileOutputStream = new FileOutputStream(this.contentFile);
            contentWriter = PdfWriter.getInstance(contentDocument, fileOutputStream);
            // Content pages get arabic "page of total" labels, and they keep them when they are
            // laid into the output.
            contentWriter.setPageEvent(new PageLabelWriter());
            contentDocument.open();
        } catch (FileNotFoundException e) {
            ReportException reportError = new ReportException(I.I_2.I(400860) + e.getMessage());
            reportError.addTrace(I.I_2.I(400826));
            throw reportError;
        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(400860) + e.getMessage());
            reportError.addTrace(I.I_2.I(400826));
            throw reportError;
        }


        // Now create the temporary tocDocument

        try {
            tocDocument = new Document();
            FileOutputStream fileOutputStream = new FileOutputStream(this.tocFile);
            tocWriter = PdfWriter.getInstance(tocDocument, fileOutputStream);
            // Both TOC documents get the same roman labels, so they lay out the same way.
            tocWriter.setPageEvent(new TocPageLabelWriter());
            tocDocument.open();
        } catch (FileNotFoundException e) {
            ReportException reportError = new ReportException(I.I_2.I(400901) + e.getMessage());
            reportError.addTrace(I.I_2.I(400826));
            throw reportError;
        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(400901) + e.getMessage());
            reportError.addTrace(I.I_2.I(400826));
            throw reportError;
        }

        // Now create the document for the TOC without links

        try {
            noTocDocument = new Document();
            FileOutputStream fileOutputStream = new FileOutputStream(this.noTocFile);
            noTocWriter = PdfWriter.getInstance(noTocDocument, fileOutputStream);
            noTocWriter.setPageEvent(new TocPageLabelWriter());
            noTocDocument.open();
        } catch (FileNotFoundException e) {
            ReportException reportError = new ReportException(I.I_2.I(400901) + e.getMessage());
            reportError.addTrace(I.I_2.I(400826));
            throw reportError;
        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(400901) + e.getMessage());
            reportError.addTrace(I.I_2.I(400826));
            throw reportError;
        }


    }


    /**
     * This is the heart of the report generation. Writes the content and
     * the TOC to temporary pdf files and merges them into the output file.
     *
     * @throws ReportException
     */
    public void build() throws ReportException {

        // We will reuse the localized labels many times
        ReportTexts settings = reportDefinition.getSettings();

        if (logger.isDebugEnabled()) {
            logger.debug(I.I_2.I(400527) + reportDefinition.getReportType() + I.I_2.I(400578) + reportDefinition.getSurveyId());
        }

        // The order of these calls is the order of the content pages. Each Chapter added to the
        // document also becomes a bookmark, and the bookmarks become the TOC entries.
        addTitlePage(settings);
        addDescription(settings);
        addSubtitle(settings);
        addNotes(settings);
        addTerms(settings);
        addLinkList(settings);

        if (logger.isDebugEnabled()) {
            logger.debug(I.I_2.I(400589) + reportDefinition.getReportType() + I.I_2.I(400578) + reportDefinition.getSurveyId());
        }

        // The question sections are written straight into contentDocument. They take their
        // bookmarks, and so their TOC entries, from the chapters added there.
        addReportContent(reportDefinition, settings, contentDocument);


        addInstructions(settings);

        // The content must be closed before anything below reads contentFile with a PdfReader.
        // Both TOC passes build their entries from its bookmarks.
        contentDocument.close();

        addBodyWithoutToc(settings);

        // Must be closed before addTableOfContents, because the TOC page count read from
        // noTocWriter sets the link targets and the page offset in mergePages.
        noTocDocument.close();


        if (logger.isDebugEnabled()) {
            logger.debug(I.I_2.I(400644) + reportDefinition.getReportType() + I.I_2.I(400578) + reportDefinition.getSurveyId());
        }

        // This must come after the no-link TOC has been written and closed. It reuses that TOC's
        // page count.
        addTableOfContents(settings);


        // mergePages opens the TOC file as the base of the output, so it must be closed first.
        tocDocument.close();

        mergePages();

        // The temporary files are removed only when every step above has returned normally; an
        // exception leaves them in place.
        tocFile.delete();
        contentFile.delete();
        noTocFile.delete();


        if (logger.isDebugEnabled()) {
            logger.debug(I.I_2.I(400708) + reportDefinition.getReportType() + I.I_2.I(400578) + reportDefinition.getSurveyId());
        }

    }

    /**
     * Adds a list of links to the report
     *
     * @param reportLabels language-specific labels
     *
     * @throws ReportException
     */
    private void addLinkList(ReportTexts reportLabels) throws ReportException {

        // Get the links to list
        LinkBean[] links = null;
        try {
            links = ReportManager.getBreadcrumbs(reportDefinition);

        } catch (Exception ex) {
            // Eat the error for this
        }


        // A failed or empty breadcrumb lookup adds no link list at all, not even its title.
        if(links == null || links.length == 0) {
            return;
        }


        Paragraph para = new Paragraph(Utilities.formatLabel(reportLabels.getDrilldownInfo()), chapterFont);
        para.setSpacingBefore(LINK_SPACING_BEFORE);
        try {
            contentDocument.add(para);
        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(400372) + e.getMessage());
            reportError.addTrace(I.I_2.I(400432));
            throw reportError;
        }

        String indent = EMPTY;

        for(int idx = 0; idx < links.length; idx++) {

            LinkBean link = links[idx];

            String linkName = link.getName();
            Anchor linkAnchor = new Anchor(linkName, bodyFont);

            String href = link.getLocation();
            // A link without a location is shown as plain text with no reference.
            if(href != null) {
                linkAnchor.setReference(DrilldownUrls.appendLevel(href, level));
            }

            Paragraph linkPara = new Paragraph(indent, bodyFont);
            linkPara.add(linkAnchor);
            try {
                contentDocument.add(linkPara);
            } catch (DocumentException e) {
                ReportException reportError = new ReportException(I.I_2.I(400470) + e.getMessage());
                reportError.addTrace(I.I_2.I(400432));
                throw reportError;
            }

            // The indent grows by one fixed step per link, so each link sits one step deeper than
            // the one before.
            indent += I.I_2.I(398982);
        }



    }

    /**
     * Generates the final pdf file with the proper TOC entries and
     * hyperlinks
     *
     * @throws ReportException
     */
    private void mergePages() throws ReportException {
        try {

            PdfReader contentReader = new PdfReader(contentFile.getAbsolutePath());
            PdfReader tocReader = new PdfReader(tocFile.getAbsolutePath());

            // The output is stamped from the TOC file, so the TOC pages come first and the content
            // is added over the remaining pages.
            PdfStamper writer = new PdfStamper(tocReader, new FileOutputStream(this.outputFile));
            // Opens the viewer with the bookmark pane showing.
            writer.setViewerPreferences(PdfWriter.PageModeUseOutlines);

            // After close, a PdfWriter's page number is one past the last page, so subtracting 1
            // gives the number of TOC pages. This relies on noTocDocument being closed in build()
            // before this method runs. Example: a TOC of 2 pages leaves getPageNumber() at 3, so
            // tocPages is 2.
            int tocPages = this.noTocWriter.getPageNumber() -1;

            // Append each page
            for (int p = 1; p <= contentReader.getNumberOfPages(); p++) {
                PdfImportedPage contentPage = writer.getImportedPage(contentReader, p);
                // The TOC file already holds one blank page for each content page, added at the
                // end of addTableOfContents. Each content page is laid under its blank page, so
                // content page 1 lands on page tocPages + 1. The TOC with links must therefore
                // take exactly as many pages as the TOC without links. Both are built from the
                // same text, fonts, header and footer for that reason.
                writer.getUnderContent(tocPages + p).addTemplate(contentPage, 1.0f, 0, 0, 1.0f, 0.0f, 0.0f);
            }

            // Add the bookmarks from the content pages
            ArrayList bookmarks = new ArrayList();

            // First should be the TOC
            List tempBookmarks = SimpleBookmark.getBookmark(tocReader);
            // The TOC file's own bookmarks already point at the right pages, since those pages
            // stay first.
            bookmarks.addAll(tempBookmarks);

            // Since they start at page 1 again, we need to offset the page values
            tempBookmarks = SimpleBookmark.getBookmark(contentReader);
            // Content bookmarks count from page 1 of the content file, so they are moved down by
            // the TOC page count. Example: with 2 TOC pages, content page 1 becomes page 3.
            SimpleBookmark.shiftPageNumbers(tempBookmarks, tocPages, null);
            bookmarks.addAll(tempBookmarks);


            writer.setOutlines(bookmarks);



            // Finally, we are done
            writer.close();


        } catch (IOException e) {
            ReportException reportError = new ReportException(I.I_2.I(400279) + e.getMessage());
            reportError.addTrace(I.I_2.I(400332));
            throw reportError;

        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(400279) + e.getMessage());
            reportError.addTrace(I.I_2.I(400332));
            throw reportError;
        }

    }


    /**
     * Adds the question number text as a centered title followed by a
     * horizontal line
     *
     * @param document the pdf document we are building
     * @throws ReportException
     */
    public void addQuestionNumberText(Document document) throws ReportException {
        // Add the title
        try {
            Paragraph para = new Paragraph(HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(reportDefinition.getQuestionNumberText())), titleFont);
            para.setAlignment(Element.ALIGN_CENTER);
            document.add(para);

            // Add a horizontal line
            PdfPTable hrTable = new PdfPTable(1);
            hrTable.setSpacingBefore(7);
            hrTable.setSpacingAfter(0);
            hrTable.setWidthPercentage(100f);
            PdfPCell hrCell = new PdfPCell();
            hrCell.setFixedHeight(0.5f);
            hrTable.addCell(hrCell);
            document.add(hrTable);

        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(400200) + e.getMessage());
            reportError.addTrace(I.I_2.I(400248));
            throw reportError;
        }
    }


    /**
     * Adds the report title below the survey title
     *
     * @param document the pdf document we are building
     * @throws ReportException
     */
    public void addReportTitle(Document document) throws ReportException {
        // Add the title
        try {
            Paragraph para = new Paragraph(reportDefinition.getReportTitle(), subtitleFont);
            para.setSpacingAfter(15f);
            document.add(para);
        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(400113) + e.getMessage());
            reportError.addTrace(I.I_2.I(400165));
            throw reportError;
        }
    }

    /**
     * Adds basic information about the report and survey.
     *
     * @param reportLabels language-specific labels
     * @throws ReportException
     */
    public void addTitlePage(ReportTexts reportLabels) throws ReportException {

        // Add the title of the report
        try {

            Paragraph titlePara = new Paragraph(Utilities.formatLabel(reportLabels.getReportInfo()), chapterFont);
            // Chapter number 0 with number depth 0 gives an unnumbered heading that still yields a
            // bookmark. With setTriggerNewPage(false) it stays on the current page instead of
            // starting a new one.
            Chapter titleChapter = new Chapter(titlePara, 0);
            titleChapter.setNumberDepth(0);
            titleChapter.setTriggerNewPage(false);
            contentDocument.add(titleChapter);

        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(400027) + e.getMessage());
            reportError.addTrace(I.I_2.I(400079));
            throw reportError;
        }

        

        // Insert a table with various other facts
        addMetadataTable(reportLabels);

        addRespondentTable(reportLabels);

        addInviteeTable(reportLabels);
    }


    /**
     * Adds a table containing metadata information for the report
     *
     * @param reportLabels language-specific labels
     * @throws ReportException
     */
    public void addMetadataTable(ReportTexts reportLabels) throws ReportException {


        // Get the current printing time
        long timestamp = SystemClock.getCurrentTime();
        String timeString = I.I_2.I(398560);

        TimeZone timeZone = reportDefinition.getTimeZone();
        SimpleDateFormat respondedFormat =
            Utilities.createDateFormat(reportDefinition.getLocale(), timeZone,
                                       0, 0);
        // A timestamp of 0 or less keeps the placeholder text instead of a formatted date. The
        // created and modified times below follow the same rule.
        if(timestamp > 0) {
            timeString = respondedFormat.format(new Date(timestamp));
        }


        // Now get information about the creation time of the survey

        long surveyCreatedTime = 0L;
        long surveyModifiedTime = 0L;

        try {
            long surveyId = reportDefinition.getSurveyId();
            // A failed survey lookup aborts the report. Unlike the breadcrumbs, this error is not
            // ignored.
            SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
            surveyCreatedTime = survey.getStartDate();
            surveyModifiedTime = survey.getStopDate();
        } catch (PersistenceException e) {
            throw new ReportException(I.I_2.I(384565) + e.getMessage());
        }

        String surveyCreatedTimeString = I.I_2.I(398560);
        if(surveyCreatedTime > 0L) {
            surveyCreatedTimeString = respondedFormat.format(new Date(surveyCreatedTime));
        }

        String surveyModifiedTimeString = I.I_2.I(398560);
        if(surveyModifiedTime > 0L) {
            surveyModifiedTimeString = respondedFormat.format(new Date(surveyModifiedTime));
        }


        try {
            Font englishFont = new Font((Font)smallFont);
            Font labelFont = new Font(smallBoldFont);


            // Now add the metadata table
            PdfPTable metadataTable = new PdfPTable(new float[]{ 0.6f, 0.4f });
            metadataTable.setSpacingBefore(5f);
            metadataTable.setWidthPercentage(100f);

            PdfPCell printedTimeCell = new PdfPCell(new Paragraph(Utilities.formatLabel(reportLabels.getReportDate()) + I.I_2.I(398989), labelFont));
            printedTimeCell.setBorderWidth(0f);
            metadataTable.addCell(printedTimeCell);
            printedTimeCell = new PdfPCell(new Paragraph(timeString, englishFont));
            printedTimeCell.setBorderWidth(0f);
            metadataTable.addCell(printedTimeCell);

            PdfPCell createdTimeCell = new PdfPCell(new Paragraph(Utilities.formatLabel(reportLabels.getStartDate()) + I.I_2.I(398989), labelFont));
            createdTimeCell.setBorderWidth(0f);
            metadataTable.addCell(createdTimeCell);
            createdTimeCell = new PdfPCell(new Paragraph(surveyCreatedTimeString, englishFont));
            createdTimeCell.setBorderWidth(0f);
            metadataTable.addCell(createdTimeCell);

            PdfPCell modifiedTimeCell = new PdfPCell(new Paragraph(Utilities.formatLabel(reportLabels.getStopDate()) + I.I_2.I(398989), labelFont));
            modifiedTimeCell.setBorderWidth(0f);
            metadataTable.addCell(modifiedTimeCell);
            modifiedTimeCell = new PdfPCell(new Paragraph(surveyModifiedTimeString, englishFont));
            modifiedTimeCell.setBorderWidth(0f);
            metadataTable.addCell(modifiedTimeCell);

            contentDocument.add(metadataTable);

        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(399945) + e.getMessage());
            reportError.addTrace(I.I_2.I(399998));
            throw reportError;
        }

    }

    /**
     * Adds a table with information about the respondents
     *
     * @param reportLabels language-specific labels
     * @throws ReportException
     */
    public void addRespondentTable(ReportTexts reportLabels) throws ReportException {
        ReportDataBean dataBean = reportDefinition.getDataBean();

        try {
            Font englishFont = new Font((Font)smallFont);
            Font labelFont = new Font(smallBoldFont);

            PdfPTable respondentTable = new PdfPTable(new float[]{ 0.6f, .4f });
            respondentTable.setWidthPercentage(100f);


            // The total respondent row is shown only when the report is ready. The completed row
            // is always shown.
            if(reportDefinition.isReady()) {
                PdfPCell respondentCountCell= new PdfPCell(new Paragraph(Utilities.formatLabel(reportLabels.getStoredRespondents()) + I.I_2.I(398989), labelFont));
                respondentCountCell.setBorderWidth(0f);
                respondentTable.addCell(respondentCountCell);
                respondentCountCell = new PdfPCell(new Paragraph(dataBean.getTotalRespondentCount() + EMPTY, englishFont));
                respondentCountCell.setBorderWidth(0f);
                respondentTable.addCell(respondentCountCell);
            }

            PdfPCell respondentCountCell= new PdfPCell(new Paragraph(Utilities.formatLabel(reportLabels.getCompletedRespondents()) + I.I_2.I(398989), labelFont));
            respondentCountCell.setBorderWidth(0f);
            respondentTable.addCell(respondentCountCell);
            respondentCountCell = new PdfPCell(new Paragraph(dataBean.getCompletedRespondentCount() + EMPTY, englishFont));
            respondentCountCell.setBorderWidth(0f);
            respondentTable.addCell(respondentCountCell);
            respondentTable.addCell(respondentCountCell);

            contentDocument.add(respondentTable);
        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(399823) + e.getMessage());
            reportError.addTrace(I.I_2.I(399894));
            throw reportError;
        }
    }


    /**
     * Adds a table with information about the invitees.
     *
     * @param reportLabels language-specific labels
     * @throws ReportException
     */
    public void addInviteeTable(ReportTexts reportLabels) throws ReportException {
        ReportDataBean dataBean = reportDefinition.getDataBean();

        try {
            // Insert a table with invitee counts
            if (dataBean.getInviteeCount() > 0) {

                // Now add the invitee table
                PdfPTable metadataTable = new PdfPTable(new float[]{ 0.6f, 0.4f });
                metadataTable.setWidthPercentage(100f);

                PdfPCell inviteeCountCell = new PdfPCell(new Paragraph(Utilities.formatLabel(reportLabels.getInviteeCount()) + I.I_2.I(398989), smallBoldFont));
                inviteeCountCell.setBorderWidth(0f);
                metadataTable.addCell(inviteeCountCell);
                inviteeCountCell = new PdfPCell(new Paragraph(dataBean.getInviteeCount() + EMPTY, smallFont));
                inviteeCountCell.setBorderWidth(0f);
                metadataTable.addCell(inviteeCountCell);

                PdfPCell respondedCell = new PdfPCell(new Paragraph(Utilities.formatLabel(reportLabels.getInviteeCountResponded()) + I.I_2.I(398989), smallBoldFont));
                respondedCell.setBorderWidth(0f);
                metadataTable.addCell(respondedCell);
                respondedCell = new PdfPCell(new Paragraph(dataBean.getInviteeCountResponded() + EMPTY, smallFont));
                respondedCell.setBorderWidth(0f);
                metadataTable.addCell(respondedCell);

                PdfPCell responseRateCell = new PdfPCell(new Paragraph(Utilities.formatLabel(reportLabels.getResponseRate()) + I.I_2.I(398989), smallBoldFont));
                responseRateCell.setBorderWidth(0f);
                metadataTable.addCell(responseRateCell);
                // The response rate is formatted as given, with no scaling by 100, and then gets
                // the percent suffix.
                responseRateCell = new PdfPCell(new Paragraph(formatPercent(dataBean.getResponseRate(), responseRateDigits) + I.I_2.I(398558), smallFont));
                responseRateCell.setBorderWidth(0f);
                metadataTable.addCell(responseRateCell);

                contentDocument.add(metadataTable);
            }
        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(399729) + e.getMessage());
            reportError.addTrace(I.I_2.I(399785));
            throw reportError;
        }
    }

    /**
     * Writes the Table of Contents with links into tocDocument, built from
     * the bookmarks of the content file, and then adds one blank page for
     * each content page for the content to be laid over.
     *
     * @param reportLabels language-specific labels
     * @throws ReportException
     */
    public void addTableOfContents(ReportTexts reportLabels) throws ReportException {

        // Add a header and footer

        HeaderFooter header = new HeaderFooter(new Phrase(HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(reportDefinition.getReportName()))), false);
        header.setAlignment(Element.ALIGN_CENTER);
        header.setBorder(Rectangle.NO_BORDER);
        tocDocument.setHeader(header);
        HeaderFooter footer = new HeaderFooter(new Phrase(HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(reportDefinition.getSubtitle()))), false);
        footer.setAlignment(Element.ALIGN_CENTER);
        footer.setBorder(Rectangle.NO_BORDER);
        tocDocument.setFooter(footer);


        // Add the title
        addQuestionNumberText(tocDocument);

        // Add the report title
        addReportTitle(tocDocument);



        PdfReader contentReader = null;
        try {
            contentReader = new PdfReader(contentFile.getAbsolutePath());

            Chunk tocChunk = new Chunk(Utilities.formatLabel(reportLabels.getTableOfContents()), chapterFont);
            Paragraph tocPara = new Paragraph(tocChunk);
            tocPara.setAlignment(Element.ALIGN_CENTER);

            Chapter tocChapter = new Chapter(tocPara, 0);
            tocChapter.setNumberDepth(0);
            tocChapter.setTriggerNewPage(false);
            try {
                tocDocument.add(tocChapter);
            } catch (DocumentException de) {
                logger.error(Utilities.getStackTraceAsString(de));
                throw new ReportException(de.getMessage());
            }


            List bookmarks = SimpleBookmark.getBookmark(contentReader);

            Paragraph bookmarkListParagraph = new Paragraph();
            HashMap annotationMap = new HashMap();
            // Same entries as the no-link TOC, but here each line links to its target page.
            addBookmarkEntries(bookmarks, annotationMap, bookmarkListParagraph, EMPTY, true);
            tocDocument.add(bookmarkListParagraph);

            // Ends the last TOC page so the blank pages for the content start on a fresh page.
            tocDocument.newPage();
            // The page event is removed after the last TOC page has ended. The blank pages then
            // get no roman label, and the labels drawn on the content pages laid over them show
            // through.
            tocWriter.setPageEvent(null);
            // contentDocument is closed by now, so getPageNumber() is one past its last page and
            // the loop runs once per content page. Example: 5 content pages give 6, so the loop
            // runs for indexes 1 to 5. The added NEWLINE keeps each page from being empty, because
            // newPage() on an empty page adds nothing.
            for(int pageIdx = 1; pageIdx < contentWriter.getPageNumber(); pageIdx++) {
                tocDocument.newPage();
                tocDocument.add(Chunk.NEWLINE);
            }

        } catch (IOException e) {
            ReportException reportError = new ReportException(I.I_2.I(399632) + e.getMessage());
            reportError.addTrace(I.I_2.I(399690));
            throw reportError;
        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(399632) + e.getMessage());
            reportError.addTrace(I.I_2.I(399690));
            throw reportError;
        }

    }

    /**
     * Writes the Table of Contents without links into noTocDocument. Its
     * page count gives the offset of the content pages in the final file.
     *
     * @param reportLabels language-specific labels
     * @throws ReportException
     */
    public void addBodyWithoutToc(ReportTexts reportLabels) throws ReportException {

        // Add a header and footer

        HeaderFooter header = new HeaderFooter(new Phrase(HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(reportDefinition.getReportName()))), false);
        header.setAlignment(Element.ALIGN_CENTER);
        header.setBorder(Rectangle.NO_BORDER);
        noTocDocument.setHeader(header);
        HeaderFooter footer = new HeaderFooter(new Phrase(HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(reportDefinition.getSubtitle()))), false);
        footer.setAlignment(Element.ALIGN_CENTER);
        footer.setBorder(Rectangle.NO_BORDER);
        noTocDocument.setFooter(footer);


        // Add the title
        addQuestionNumberText(noTocDocument);

        // Add the report title
        addReportTitle(noTocDocument);



        PdfReader contentReader = null;
        try {
            contentReader = new PdfReader(contentFile.getAbsolutePath());

            Chunk tocChunk = new Chunk(Utilities.formatLabel(reportLabels.getTableOfContents()), chapterFont);
            Paragraph tocPara = new Paragraph(tocChunk);
            tocPara.setAlignment(Element.ALIGN_CENTER);

            Chapter tocChapter = new Chapter(tocPara, 0);
            tocChapter.setNumberDepth(0);
            tocChapter.setTriggerNewPage(false);
            noTocDocument.add(tocChapter);

            List bookmarks = SimpleBookmark.getBookmark(contentReader);

            Paragraph bookmarkListParagraph = new Paragraph();
            HashMap annotationMap = new HashMap();
            // Lines without links. This copy exists only so its page count can be read before the
            // linked TOC is written.
            addBookmarkEntries(bookmarks, annotationMap, bookmarkListParagraph, EMPTY, false);
            noTocDocument.add(bookmarkListParagraph);

        } catch (IOException e) {
            ReportException reportError = new ReportException(I.I_2.I(399632) + e.getMessage());
            reportError.addTrace(I.I_2.I(399690));
            throw reportError;
        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(399632) + e.getMessage());
            reportError.addTrace(I.I_2.I(399690));
            throw reportError;
        }

    }


    /**
     * Adds one TOC line for each bookmark entry, descending into the child
     * entries.
     *
     * @param bookmarkEntries the bookmark entries to list
     * @param annotationMap passed on to the child entries
     * @param bookmarkParagraph the paragraph receiving the lines
     * @param prefix text put in front of each title
     * @param addLinks whether the lines link to their pages
     */
    private void addBookmarkEntries(List bookmarkEntries, HashMap annotationMap, Paragraph bookmarkParagraph, String prefix, boolean addLinks) {

        // Offset the page numbers to allow for the TOC
        int tocOffset = noTocWriter.getPageNumber();

        HashMap mapEntry;
        String title;
        String titlePrefix;
        String pageRef;
        String pageNumText;
        String yLocationText;

        for(int idx = 0; idx < bookmarkEntries.size(); idx++) {

            mapEntry = (HashMap)bookmarkEntries.get(idx);

            title = (String)mapEntry.get(I.I_2.I(399614));
            titlePrefix = EMPTY;

            // Truncate long titles
            if(title.length() > 100) {
                title = title.substring(0, 100);
            }

            if(title.indexOf(I.I_2.I(398556)) > -1) {
                titlePrefix = title.substring(0, title.indexOf(I.I_2.I(398556)));
                title = title.replaceFirst(I.I_2.I(398556), I.I_2.I(2018));
                title = title.substring(title.indexOf(I.I_2.I(398989)));
            }


            String titleNL = title.replaceAll(I.I_2.I(398556), I.I_2.I(398885)).replaceAll(I.I_2.I(399620), EMPTY);

            String titleAndFiller = prefix + titleNL;
            float titleWidth = bodyBoldFont.getCalculatedBaseFont(false).getWidthPoint(titlePrefix, bodyBoldFont.getSize())
                             + bodyFont.getCalculatedBaseFont(false).getWidthPoint(titleAndFiller, bodyFont.getSize());

            pageRef = (String)mapEntry.get(I.I_2.I(399622));
            // The page number is the text before the first separator of the bookmark's page
            // reference. The y position is the text from the last separator on.
            pageNumText = pageRef.substring(0, pageRef.indexOf(I.I_2.I(398885)));
            yLocationText = pageRef.substring(pageRef.lastIndexOf(I.I_2.I(398885)));

            // Determine the target page and position
            int pageNum = 0;
            float topY = 0f;
            try {
                // The link target is an absolute page in the merged file. Example: content page 3
                // with a 2-page TOC gives 3 + 3 - 1 = 5. The displayed page number stays
                // pageNumText, the content-relative number that matches the labels PageLabelWriter
                // drew on the content pages. If either value does not parse, pageNum and topY stay
                // 0.
                pageNum = new Integer(pageNumText).intValue() + tocOffset -1;
                topY = new Float(yLocationText).floatValue();
            } catch (NumberFormatException e) {
                // Do nothing, leave pageNum and topY at 0
            }

            float pageNumWidth = baseFont.getWidthPoint(pageNumText, bodyFont.getSize());


            // Free width left on the line between the title and the page number.
            float fillerWidth = tocDocument.right() - titleWidth - pageNumWidth - tocDocument.leftMargin();
            float dotWidth = baseFont.getWidthPoint(I.I_2.I(398606), bodyFont.getSize());

            // The filler string is appended until 5 points or less remain, so the filler string
            // must have a positive width or the loop never ends. Example: 313 points free and a
            // filler 2.5 points wide give 124 copies, leaving 3 points.
            while(fillerWidth > 5f) {
                titleAndFiller += I.I_2.I(398606);
                fillerWidth -= dotWidth;
            }
            pageRef = titleAndFiller + pageNumText;

            Chunk prefixChunk = new Chunk(titlePrefix, bodyBoldFont);
            if(addLinks) {
                // The bold prefix and the rest of the line both link to the same page and y
                // position, scrolled to fit the page width.
                prefixChunk.setAction(PdfAction.gotoLocalPage(pageNum, new PdfDestination(PdfDestination.FITH, topY), tocWriter));
            }
            bookmarkParagraph.add(prefixChunk);

            Chunk chunk = new Chunk(pageRef + I.I_2.I(398556), bodyFont);
            if(addLinks) {
                chunk.setAction(PdfAction.gotoLocalPage(pageNum, new PdfDestination(PdfDestination.FITH, topY), tocWriter));
            }
            bookmarkParagraph.add(chunk);


            // Look for kids
            Object kidsObject = mapEntry.get(I.I_2.I(399627));
            if(kidsObject != null && kidsObject instanceof List) {
                // Children at every depth get the same fixed prefix; it is not added to the
                // parent's prefix.
                addBookmarkEntries((List) kidsObject, annotationMap, bookmarkParagraph, I.I_2.I(398982), addLinks);
            }


        }
    }



    /**
     * Adds the description section to the report. This method is called once
     * for the report.
     *
     * @param reportLabels language-specific labels
     * @throws ReportException
     */
    public void addDescription(ReportTexts reportLabels) throws ReportException {
        try {
            // Add the description section
            if(!Utilities.isNullOrEmpty(reportLabels.getExecutiveSummary())) {
                Paragraph descriptionParagraph = new Paragraph(Utilities.formatLabel(reportLabels.getExecutiveSummaryTitle()), chapterFont);
                Chapter descriptionChapter = new Chapter(descriptionParagraph, 0);
                descriptionChapter.setTriggerNewPage(false);
                descriptionChapter.setNumberDepth(0);
                descriptionParagraph.setSpacingBefore(SECTION_SPACING_BEFORE);

                contentDocument.add(descriptionChapter);
                contentDocument.add(new Paragraph(Utilities.formatText(HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(reportLabels.getExecutiveSummary()))), bodyFont));
            }
        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(399516) + e.getMessage());
            reportError.addTrace(I.I_2.I(399574));
            throw reportError;
        }
    }

    /**
     * Adds the subtitle section to the report. This method is called once
     * for the report.
     *
     * @param reportLabels language-specific labels
     * @throws ReportException
     */
    public void addSubtitle(ReportTexts reportLabels) throws ReportException {
        try {
            // Add the subtitle section
            if(!Utilities.isNullOrEmpty(reportLabels.getIntroduction())) {
                Paragraph subtitleParagraph = new Paragraph(Utilities.formatLabel(reportLabels.getIntroductionTitle()), chapterFont);
                Chapter subtitleChapter = new Chapter(subtitleParagraph, 0);
                subtitleChapter.setTriggerNewPage(false);
                subtitleChapter.setNumberDepth(0);
                subtitleParagraph.setSpacingBefore(SECTION_SPACING_BEFORE);

                contentDocument.add(subtitleChapter);
                contentDocument.add(new Paragraph(Utilities.formatText(reportLabels.getIntroduction()), bodyFont));
            }
        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(399427) + e.getMessage());
            reportError.addTrace(I.I_2.I(399480));
            throw reportError;
        }
    }

    /**
     * Adds the notes section to the report. This method is called once
     * for the report.
     *
     * @param reportLabels language-specific labels
     * @throws ReportException
     */
    public void addNotes(ReportTexts reportLabels) throws ReportException {
        try {
            // Add the notes section
            if(!Utilities.isNullOrEmpty(reportLabels.getPreliminaryResearchReview())) {
                Paragraph notesParagraph = new Paragraph(Utilities.formatLabel(reportLabels.getPreliminaryResearchReviewTitle()), chapterFont);
                Chapter notesChapter = new Chapter(notesParagraph, 0);
                notesChapter.setTriggerNewPage(false);
                notesChapter.setNumberDepth(0);
                notesParagraph.setSpacingBefore(SECTION_SPACING_BEFORE);

                contentDocument.add(notesChapter);
                contentDocument.add(new Paragraph(Utilities.formatText(HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(reportLabels.getPreliminaryResearchReview()))), bodyFont));
            }
        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(399311) + e.getMessage());
            reportError.addTrace(I.I_2.I(399381));
            throw reportError;
        }
    }

    /**
     * Adds the terms section to the report. This method is called once
     * for the report.
     *
     * @param reportLabels language-specific labels
     * @throws ReportException
     */
    public void addTerms(ReportTexts reportLabels) throws ReportException {
        try {
            // Add the terms section
            if(!Utilities.isNullOrEmpty(reportLabels.getMethodOfResearch())) {
                Paragraph termsParagraph = new Paragraph(Utilities.formatLabel(reportLabels.getMethodOfResearchTitle()), chapterFont);
                Chapter termsChapter = new Chapter(termsParagraph, 0);
                termsChapter.setTriggerNewPage(false);
                termsChapter.setNumberDepth(0);
                termsParagraph.setSpacingBefore(SECTION_SPACING_BEFORE);

                contentDocument.add(termsChapter);
                contentDocument.add(new Paragraph(Utilities.formatText(HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(reportLabels.getMethodOfResearch()))), bodyFont));
            }
        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(399211) + e.getMessage());
            reportError.addTrace(I.I_2.I(399271));
            throw reportError;
        }
    }

    /**
     * Adds the main part of the report, namely the sections for each question.
     *
     * @param reportDefinition the report to build
     * @param reportLabels language-specific labels
     * @param document the pdf document we are building
     * @throws ReportException
     */
    public void addReportContent(ReportDefinition reportDefinition, ReportTexts reportLabels, Document document) throws ReportException {
        PdfReportBuilder builder = new PdfReportBuilder(reportDefinition);
        builder.generate(reportDefinition, reportLabels, document);
    }



    /**
     * Adds the instructions section and additional comments section
     * when they have a value.
     *
     * @param reportLabels language-specific labels
     * @throws ReportException
     */
    public void addInstructions(ReportTexts reportLabels) throws ReportException {
        try {
            // Add the instructions and comments
            if(!Utilities.isNullOrEmpty(reportLabels.getSurveyResearchFindings()) ||  !Utilities.isNullOrEmpty(reportLabels.getConclusion())) {

                Paragraph additionalParagraph = new Paragraph(Utilities.formatLabel(reportLabels.getReportSummary()), chapterFont);
                Chapter additionalSection = new Chapter(additionalParagraph, 0);
                additionalSection.setTriggerNewPage(false);
                additionalSection.setNumberDepth(0);
                additionalParagraph.setSpacingBefore(SECTION_SPACING_BEFORE);


                if(!Utilities.isNullOrEmpty(reportLabels.getSurveyResearchFindings())) {

                    Paragraph sectionParagraph = new Paragraph(Utilities.formatLabel(reportLabels.getSurveyResearchFindingsTitle()), sectionFont);
                    sectionParagraph.setSpacingBefore(SECTION_SPACING_BEFORE);
                    // The sections become child bookmarks of the chapter and appear as indented
                    // TOC entries.
                    Section instructionsSection = additionalSection.addSection(sectionParagraph);
                    instructionsSection.add(new Paragraph(Utilities.formatText(HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(reportLabels.getSurveyResearchFindings()))), bodyFont));
                    instructionsSection.setNumberDepth(0);
                }

                if(!Utilities.isNullOrEmpty(reportLabels.getConclusion())) {

                    Paragraph sectionParagraph = new Paragraph(Utilities.formatLabel(reportLabels.getConclusionTitle()), sectionFont);
                    sectionParagraph.setSpacingBefore(SECTION_SPACING_BEFORE);
                    Section commentsSection = additionalSection.addSection(sectionParagraph);
                    commentsSection.add(new Paragraph(Utilities.formatText(HtmlEntities.unescapeMarkup(Util.convertFromISOtoCP1252(reportLabels.getConclusion()))), bodyFont));
                    commentsSection.setNumberDepth(0);
                }

                contentDocument.add(additionalSection);
            }
        } catch (DocumentException e) {
            ReportException reportError = new ReportException(I.I_2.I(398379) + e.getMessage());
            reportError.addTrace(I.I_2.I(398434));
            throw reportError;
        }
    }




    /**
     * Draws the page number and the total page count at the bottom right
     * corner of each page
     */
    private class PageLabelWriter extends PdfPageEventHelper {


        public void onOpenDocument(PdfWriter writer, Document document) {
            // A 100 x 100 template is enough for the total page count at 8 points. It is stored in
            // the outer field so onEndPage and onCloseDocument share it.
            pageNumberTemplate = writer.getDirectContent().createTemplate(100, 100);
        }


        public void onEndPage(PdfWriter writer, Document document) {

            PdfContentByte cb = writer.getDirectContent();
            cb.saveState();

            // The page number is drawn now and the total page count is drawn into a shared
            // template. That count is not known until the document closes.
            String text = writer.getPageNumber() + I.I_2.I(400946);
            float textBase = document.bottom() -20;

            float width = baseFont.getWidthPoint(text, 8);


            cb.beginText();
            cb.setFontAndSize(baseFont, 8);

            // Space reserved to the right of the page number for the total, which is drawn from
            // pageNumberTemplate.
            float totalSpace = baseFont.getWidthPoint(I.I_2.I(192062), 8);

            cb.setTextMatrix(document.right() - width - totalSpace, textBase);
            cb.showText(text);
            cb.endText();

            cb.addTemplate(pageNumberTemplate, document.right() - totalSpace, textBase);

            cb.restoreState();
        }

        public void onCloseDocument(PdfWriter writer, Document document) {
            pageNumberTemplate.beginText();
            pageNumberTemplate.setFontAndSize(baseFont, 8);
            pageNumberTemplate.setTextMatrix(0, 0);
            // At close the writer's page number is one past the last page, so subtracting 1 gives
            // the page count. Every page shows this value because each one references the same
            // template.
            pageNumberTemplate.showText(Integer.toString(writer.getPageNumber() -1));
            pageNumberTemplate.endText();
        }
    }


    /**
     * This page event helper just adds 'page number' labels to the document
     */
    private class TocPageLabelWriter extends PdfPageEventHelper {


        public void onEndPage(PdfWriter writer, Document document) {

            PdfContentByte cb = writer.getDirectContent();
            cb.saveState();

            // TOC pages are numbered in lowercase roman numerals, so they stay apart from the
            // arabic content numbers.
            String romanNumber = RomanNumberFactory.getString(writer.getPageNumber(), true);

            String text = romanNumber;
            float textBase = document.bottom() -20;

            float width = baseFont.getWidthPoint(text, 8);


            cb.beginText();
            cb.setFontAndSize(baseFont, 8);
            cb.setTextMatrix(document.right() - width, textBase);
            cb.showText(text);
            cb.endText();

            cb.restoreState();
        }


    }

    


    /**
     * Formats a number, rounding it off to the specified number of places.
     *
     * @param doubleValue the value to format
     * @param decimalPlaces The number of decimal places to round to
     * @return the formatted number
     */

    public String formatPercent(double doubleValue, int decimalPlaces) {
        // This changes the shared formatter, so the digit setting stays in effect for later calls
        // too. Example: 45.678 with 2 digits formats as 45.68 in an English locale.
        numberFormat.setMaximumFractionDigits(decimalPlaces);
        return numberFormat.format(doubleValue);
    }



    /**
     * Formats a Double number, rounding it off to the specified number of places.
     *
     * @param number the value to format
     * @param decimalPlaces The number of decimal places to round to
     * @return the formatted number
     */

    public String formatNumber(Double number, int decimalPlaces) {
        // Shares the formatter with formatPercent, so each call resets the fraction digits first.
        numberFormat.setMaximumFractionDigits(decimalPlaces);
        return numberFormat.format(number.doubleValue());
    }


}
