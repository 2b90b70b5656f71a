/*
 * Renders a survey into an in-memory PDF with iText. export reloads the settings and fonts into
 * instance fields, opens a Document on a PdfWriter over the shared output stream, and then walks
 * every survey section. Intro sections print the survey intro as markup or plain text, followed by
 * any images it references. Other sections print each question's header and then an answer area
 * chosen by question type: a rating grid, a numeric blank, a choice grid, a matrix or a dropdown
 * list, followed by an optional free-text box. Helpers read the writer's vertical position to
 * start a new page before content lands near the bottom. sanitize and cleanAll run over all survey
 * text before it is drawn.
 */
package report.pdf;

import errors.SurveyException;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.StyleSheet;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.bridalix.survey.business.Condition;
import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.Branch;
import com.bridalix.survey.business.BranchNumeric;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.constants.PdfStyles;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.StringMap;
import com.bridalix.survey.view.util.Util;

import pdfexport.CellData;
import pdfexport.ChoiceGridTable;
import pdfexport.ChoiceMatrixTable;
import pdfexport.ChoiceTableBase;
import pdfexport.PageFooterHelper;
import pdfexport.TagBorderHelper;
import resources.StringTable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * <p><code>SurveyPdfExporter</code></p>
 *
 * <p>Exports a survey content by drawing it as a PDF using the iText PDF
 * package.</p>
 *
 */

public class SurveyPdfExporter {

    /**
     * Shared by every instance; its name comes from a string-table lookup.
     */
    protected static Logger log = Logger.getLogger(StringTable.get(512152));

    /**
     * Created once with the exporter; export writes the PDF into it and hands this same stream
     * object back to the caller.
     */
    private ByteArrayOutputStream output = new ByteArrayOutputStream();

    private Rectangle pageSize;
    /**
     * The six fonts start as PdfStyles defaults set in the constructor and are replaced by
     * initFonts whenever a base font can be created; most writers receive one of them as a
     * parameter rather than reading the field.
     */
    private Font titleFont;
    private Font labelFont;
    private Font sectionFont;
    private Font emphasisFont;
    private Font italicFont;
    private Font plainFont;

    /**
     * Raw key/value pairs given through setSetting; loadSettings copies them into the typed fields
     * below at the start of every export.
     */
    private StringMap settings;
    private String pageSizeName;
    private String footerPath;
    /**
     * Layout switches parsed with Utilities.isTrue in loadSettings; an absent setting reads as the
     * empty string.
     */
    private boolean pageBreaks;
    private boolean boxed;
    private boolean stacked;
    private boolean singleRow;
    private boolean splitLabels;
    private boolean compactRows;
    private boolean singleRowChoices;
    private boolean transposeMatrix;
    private boolean shrinkLargeMatrix;
    private String orientation;
    private boolean showMatrixHeader;
    /**
     * branchTemplate, rowTemplate and rowSuffix are text patterns that writeBranchNotes fills in
     * with condition descriptions and headers.
     */
    private String branchTemplate;
    /**
     * Matrix dropdowns with more items than this are listed separately under a key; it falls back
     * to 5 when the setting is not an integer.
     */
    private int maxDropdownItems;
    private String rowTemplate;
    private String rowSuffix;
    /**
     * Labels from settings inserted into generated text; most are trimmed where used, and several
     * get a suffix appended when they lack one.
     */
    private String itemNameLabel;
    private String textHeading;
    private String rowHeaderLabel;
    private String columnHeaderLabel;
    private String minLabel;
    private String maxLabel;
    private String rangeLabel;
    private String selectedLabel;
    private String noneLabel;
    private String verticalLabel;
    private String widthLabel;
    private String pointLabel;
    private String groupLabel;
    private String headerLabel;
    private String infoLabel;
    private String emptyLabel;
    private String footerLeft;
    private String footerRight;
    /**
     * When true, initFonts builds the base font from fontSpec instead of from the system property.
     */
    private boolean customFont;
    private String fontSpec;


    /**
     * Installs the PdfStyles default fonts and an empty settings map; a non-empty page-size
     * setting replaces the given page size when export runs.
     */
    public SurveyPdfExporter(Rectangle pageSize) {
        setPageSize(pageSize);
        setTitleFont(PdfStyles.titleFont);
        setLabelFont(PdfStyles.subtitleFont);
        setSectionFont(PdfStyles.headingFont);
        setEmphasisFont(PdfStyles.tenPointItalicFont);
        setItalicFont(PdfStyles.tenPointBoldFont);
        setPlainFont(PdfStyles.tenPointFont);
        settings = new StringMap();
    }

    public SurveyPdfExporter() {
        // Defaults to the PdfStyles A4 rectangle.
        this(PdfStyles.pageA4);
    }

    public void setPageSize(Rectangle pageSize) {
        this.pageSize = pageSize;
    }

    public Rectangle getPageSize() {
        return pageSize;
    }

    public Font getTitleFont() {
        return titleFont;
    }

    public void setTitleFont(Font titleFont) {
        this.titleFont = titleFont;
    }

    public void setLabelFont(Font labelFont) {
        this.labelFont = labelFont;
    }

    public void setSectionFont(Font sectionFont) {
        this.sectionFont = sectionFont;
    }

    public void setEmphasisFont(Font emphasisFont) {
        this.emphasisFont = emphasisFont;
    }

    public void setItalicFont(Font italicFont) {
        this.italicFont = italicFont;
    }

    public void setPlainFont(Font plainFont) {
        this.plainFont = plainFont;
    }

    /**
     * Settings and fonts are reloaded on each call, so setSetting must be called before export for
     * a value to apply. A SurveyException, DocumentException or IOException stops the section loop
     * and is printed, but the document is still closed afterwards, so the caller gets the pages
     * written up to that point. basePath is only used to locate matrix picture files.
     */
    public ByteArrayOutputStream export(User2 user, SurveyProxy survey, String basePath) {
        loadSettings();
        initFonts();

        Document document = new Document(pageSize);
        // Metadata is attached before the writer exists and before the document is opened.
        setDocumentInfo(document, survey);

        try {
            // Binds the writer to output; every element added to document from here on is
            // serialised into that stream.
            PdfWriter writer = PdfWriter.getInstance(document, output);
            // Asks PDF viewers to show one page at a time.
            writer.setViewerPreferences(PdfWriter.PageLayoutSinglePage);

            // The footer handler gets the footer file path and the left and right footer texts
            // from settings; a second handler is registered next. Chunks tagged with setGenericTag
            // in writeAnswerLine are reported to the page events.
            writer.setPageEvent(new PageFooterHelper(footerPath, footerLeft, footerRight));
            writer.setPageEvent(new TagBorderHelper());

            // Body
            float margin = 36; // margin: 1/2 inch * 72pt per inch
            // Margins are set before open so that the first page already uses them.
            document.setMargins(margin, margin, margin, margin);
            document.open();

            // Title
            String title = sanitize(survey.getSurveyName());
            // A title paragraph is written only when the sanitized survey name has text.
            if (!Utilities.isNullOrEmpty(title)) {
                document.add(createLeftParagraph(title, titleFont, 0, 10));
                newPageIfLow(document, writer);
            }

            // Branches
            ArrayList branches = survey.getSurveySections();
            final int size = branches.size();

            // Loop through branches
            for (int i = 0; i < size; i++) {

                // Each section's text list is consulted at index 0 before the section title, then
                // once per question inside the loop, and once more after the last question.
                SurveySection branch = (SurveySection) branches.get(i);
                writeFieldValue(branch, 0, document, writer);
                // Receives the position i rather than the section itself, because it also looks at
                // the previous section to decide the spacing.
                writeFieldLabel(i, document, survey);

                // Single-question branch case:
                if (branch.isIntroSection()) {

                    // Write initial question text, if any
                    String beforeText = survey.getSurveyIntro();
                    if (!Utilities.isNullOrEmpty(beforeText)) {
                        // Intro text that contains the marker string is treated as markup: one
                        // pattern is replaced, and the text is cut at the first match of the
                        // marker extractImageSources also searches for. That marker is found in a
                        // lowercased copy, so its case does not matter, and the images after it
                        // are loaded separately below rather than by HTMLWorker.
                        if (beforeText.indexOf(StringTable.get(197488)) != -1) {
                            beforeText = beforeText.replaceAll(StringTable.get(512499), StringTable.get(94164));

                            String lowerString = beforeText.toLowerCase();
                            if(lowerString.indexOf(StringTable.get(467477)) > -1 ) {
                                beforeText = beforeText.substring(0, lowerString.indexOf(StringTable.get(467477)));
                            }
                            BufferedReader bufReader = new BufferedReader(new StringReader(beforeText));
                            // HTMLWorker turns the markup into iText elements, which are added to
                            // the document in their original order.
                            ArrayList objs = HTMLWorker.parseToList(bufReader, new StyleSheet());
                            for (int k = 0; k < objs.size(); k++) {
                                document.add((Element) objs.get(k));
                            }
                        } else {
                            document.add(createLeftParagraph(sanitize(beforeText), labelFont, 0, 10));
                        }
                        // Scans the unmodified intro, not the cut text, so every image reference
                        // in it is seen.
                        ArrayList imgTags = extractImageSources(survey.getSurveyIntro());
                        int imageCounter = 0;
                        for(int k = 0; k < imgTags.size(); k++) {
                            String current = (String) imgTags.get(k);
                            // extractImageSources mixes plain-text entries with prefixed source
                            // entries; only prefixed entries are treated as image addresses.
                            if(current.startsWith(StringTable.get(398562))) {
                                String imageUrl = current.substring(StringTable.get(398544).length());
                                try {
                                    // The address is normalised before parsing: one replacement,
                                    // then a cut at the first occurrence of the terminator string,
                                    // trimming, and a final replacement.
                                    imageUrl = imageUrl.replaceAll(StringTable.get(333343), StringTable.get(333370));

                                    if(imageUrl.indexOf(StringTable.get(333370)) > -1) {
                                        imageUrl = imageUrl.substring(0, imageUrl.indexOf(StringTable.get(333370)));
                                    }
                                    imageUrl = imageUrl.trim();
                                    imageUrl = imageUrl.replaceAll(StringTable.get(405107), StringTable.get(3684));
                                    URL url = new URL(imageUrl);
                                    // Only http and https addresses are fetched; any other
                                    // protocol becomes an IOException, so it is logged and skipped
                                    // like a failed download.
                                    if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) {
                                        throw new IOException("Not an http or https address: " + imageUrl);
                                    }
                                    java.awt.image.BufferedImage image = ImageIO.read(url);
                                    // ImageIO.read returns null when no installed reader
                                    // understands the data; that case is turned into an
                                    // IOException so it follows the same logging path.
                                    if (image == null) {
                                        throw new IOException("Unreadable image format at " + imageUrl + ".");
                                    }
                                    // Converts the AWT image into an iText Image with no colour
                                    // override; each image goes into its own paragraph.
                                    Image it = Image.getInstance(image, null);
                                    Paragraph p = new Paragraph();
                                    p.add(it);
                                    document.add(p);
                                    imageCounter++;
                                } catch(IOException e) {
                                    log.warn(StringTable.get(398578) + imageUrl + StringTable.get(398606));
                                    if(imageUrl.startsWith(StringTable.get(398608))) {
                                        log.warn(StringTable.get(398614));
                                    }
                                    StringWriter sw = new StringWriter();
                                    e.printStackTrace(new PrintWriter(sw));
                                    log.warn(sw.toString());
                                } catch(BadElementException e) {
                                    StringWriter sw = new StringWriter();
                                    e.printStackTrace(new PrintWriter(sw));
                                    log.warn(sw.toString());
                                }
                            }
                        }
                        // If at least one image was placed, the content that follows starts on a
                        // fresh page.
                        if(imageCounter > 0) {
                            document.newPage();
                        }
                        newPageIfLow(document, writer);
                    }
                    // A page break after a section needs both the section's own flag and the
                    // global pageBreaks setting.
                    if (branch.getPageBreak() && pageBreaks) {
                        document.newPage();
                    }

                } // Single question branch

                // Multiple-question branch case: loop through questions
                else {

                    int minValue = branch.getFromQuestion();
                    int maxValue = branch.getToQuestion();
                    // Question numbers are survey-wide and inclusive at both ends; a section
                    // covering questions 3 to 5 runs j = 3, 4, 5.
                    for (int j = minValue; j <= maxValue; j++) {
                        writeFieldValue(branch, branch.indexOfQuestion(j), document, writer);
                        Question question = survey.getQuestionAt(j);
                        String qnum = getQuestionNumber(survey, j);

                        // Space between questions
                        if (j > 1) {
                            document.add(createLeftParagraph(StringTable.get(405107), emphasisFont, 0, 0));
                            newPageIfLow(document, writer);
                        }

                        // Branch notes
                        if (showMatrixHeader) {
                            writeBranchNotes(j, document, labelFont, survey);
                        }

                        // Question descriptors
                        boolean hasDropdown = false;
                        String qinfo = StringTable.get(407918) + qnum + StringTable.get(2018) + question.getQuestionText();
                        // Questions without tag fields get a single bold header paragraph;
                        // otherwise writeQuestionHeader splits the text around the tag
                        // placeholders.
                        if (question.getTagFieldCount() == 0) {
                            document.add(createLeftParagraph(sanitize(qinfo), emphasisFont, 10, 10));
                        } else {
                            hasDropdown = writeQuestionHeader(question, qnum, document, writer);
                        }

                        // Output question according to its type
                        switch (question.getQuestionType()) {
                            case 1: writeRating(question, document, plainFont, writer); break;
                            case 2: writeNumeric(question, document, plainFont, writer); break;
                            case 3: writeMultipleChoice(question, document, plainFont, writer, user); break;
                            case 4: writeMatrix(question, document, plainFont, qnum, writer, basePath, hasDropdown); break;
                            case 5: writeDropdown(question, document, plainFont, writer); break;
                        }

                        // Input box
                        writeTextBox(question, document, plainFont, writer);

                    }

                    // Closing text entry: with questions 3 to 5 the index is 5 − 3 + 2 = 4.
                    // writeFieldValue ignores indexes past the end of the list.
                    writeFieldValue(branch, maxValue - minValue + 2, document, writer);

                    // Allow page break at end of branch
                    if (branch.getPageBreak() && pageBreaks) {
                        document.newPage();
                    }
                } // Multiple question branch
            } // Branches

        } catch (SurveyException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Closing writes the final page into output; this line is reached after the three caught
        // exceptions as well.
        document.close();
        return output;
    }

    /**
     * The title is added only when it is non-empty; keywords, creator and author always come from
     * fixed string-table entries.
     */
    private void setDocumentInfo(Document document, SurveyProxy survey) {
        String title = sanitize(survey.getSurveyName());
        if (!Utilities.isNullOrEmpty(title)) {
            document.addTitle(title);
        }
        document.addKeywords(StringTable.get(513116));
        document.addCreator(StringTable.get(205287));
        document.addAuthor(StringTable.get(513133));
    }

    /**
     * With customFont on, fontSpec is split at two delimiter strings into a font name and an
     * encoding key, and the key is mapped through four known values to the encoding used to create
     * a non-embedded font. Otherwise a system property names a font that is created embedded with
     * a fixed encoding. Any exception, including a fontSpec that lacks a delimiter, leaves base
     * null, and the current fonts are kept.
     */
    private void initFonts() {
        String font = SystemGlobals.getProperty(StringTable.get(513491));
        BaseFont base = null;

        try {
            if (customFont) {
                int index = fontSpec.indexOf(StringTable.get(214635));
                int eindex = fontSpec.indexOf(StringTable.get(214637));
                String txtFont = fontSpec.substring(0, index);
                String encoding = fontSpec.substring(index + 1, eindex);
                String encodingLoaded = null;

                if(encoding.equals(StringTable.get(513529))) {
                    encodingLoaded = StringTable.get(513548);
                } else if (encoding.equals(StringTable.get(513561))) {
                    encodingLoaded = StringTable.get(513581);
                } else if (encoding.equals(StringTable.get(513595))) {
                    encodingLoaded = StringTable.get(513604);
                } else if (encoding.equals(StringTable.get(513618))) {
                    encodingLoaded = StringTable.get(513625);
                }
                base = BaseFont.createFont(txtFont, encodingLoaded, false);
            }

            else if (font != null) {
                base = BaseFont.createFont(font, StringTable.get(399200), true);
            }
        } catch (Exception e) {
            ;
        }

        // All six fonts are rebuilt from the same base: title 18 bold, label 9 italic, section 14
        // bold, emphasis 10 bold, italic 10 italic, plain 10.
        if (base != null) {
            setTitleFont(new Font(base, 18, Font.BOLD));
            setLabelFont(new Font(base, 9, Font.ITALIC));
            setSectionFont(new Font(base, 14, Font.BOLD));
            setEmphasisFont(new Font(base, 10, Font.BOLD));
            setItalicFont(new Font(base, 10, Font.ITALIC));
            setPlainFont(new Font(base, 10));
        }
    }

    /**
     * In display mode 3 the question's own display label is used, falling back to the position
     * when that label is null; every other mode uses the position itself, so question 7 gives "7".
     */
    private String getQuestionNumber(SurveyProxy survey, int number) throws SurveyException {
        Question question = survey.getQuestionAt(number);
        String qnum;
        if (survey.getDisplayQuestionNumber() == 3) {
            qnum = question.getDisplayNo();
            if (qnum == null) {
                qnum = number + "";
            }
        } else {
            qnum = number + "";
        }
        return qnum;
    }

    /**
     * The header text is split at every placeholder delimiter. A negative split limit keeps
     * trailing empty pieces, so n placeholders give n + 1 pieces, which is the
     * one-more-prompt-than-blanks layout writeAnswerLine needs. Tag field j supplies the drawing
     * for placeholder j. The return value tells export whether any dropdown key was created.
     */
    private boolean writeQuestionHeader(Question question, String qnum,
                                        Document document, PdfWriter writer)
                throws DocumentException, IOException {
        boolean hasDropdown = false;

        // Parse out data elements (dropdowns or text fields) into separate lines
        String delimiter = StringTable.get(512199);
        String originalInfo = StringTable.get(407918) + qnum + StringTable.get(2018) + question.getQuestionText();
        int numTagFields = question.getTagFieldCount();

        String[] questionPieces = originalInfo.split(delimiter, -2);
        questionPieces = cleanAll(questionPieces);
        String[] linesToBeDrawn = new String[numTagFields];

        // Create keys for linking the answer dropdowns to their contents
        HashMap dropdownMap = new HashMap();
        // Dropdown keys are keyBase followed by 1, 2, 3 and so on, numbered only among dropdown
        // fields; writeDropdownTables rebuilds exactly these keys to find the lists.
        String keyBase = StringTable.get(407918) + qnum + StringTable.get(398606);
        int matrixColumn = 1;

        for (int j = 0; j < numTagFields; j++) {
            QuestionTagField field = question.getTagFieldAt(j);
            StringBuffer sb = new StringBuffer();

            switch (field.getTagFieldType()) {
                // A dropdown field is replaced by its label and a reference to its key; its items
                // are printed as a separate keyed list after the header.
                case 1: {
                    Dropdown dropdown = field.getDropdownOptions();
                    String key = keyBase + (matrixColumn++);
                    dropdownMap.put(key, dropdown);

                    sb.append(sanitize(dropdown.getDropdownLabel() + StringTable.get(90850) +
                            itemNameLabel.trim() + StringTable.get(405107) + key + StringTable.get(191152)));
                    hasDropdown = true;
                    break;
                }

                // Field type 2 draws a single filler string instead of a blank.
                case 2: {
                    sb.append(StringTable.get(405107));
                    break;
                }

                case 3:
                case 4:
                // Text-like fields get a run of filler strings whose count is the field size
                // clamped to 12..24: size 5 gives 12, size 30 gives 24.
                case 5: {
                    int width = field.getFieldSize();
                    if (width < 12) {
                        width = 12;
                    }
                    if (24 < width) {
                        width = 24;
                    }
                    int spaces = width;
                    while (spaces-- > 0) {
                        sb.append(StringTable.get(512446));
                    }
                    break;
                }
            }
            linesToBeDrawn[j] = sb.toString();
        }

        // Combine the pieces for display
        if (originalInfo.indexOf(StringTable.get(197488)) != -1) {
            originalInfo = originalInfo.replaceAll(StringTable.get(512499), StringTable.get(94164));
            for (int j = 0; j < numTagFields; j++) {
                originalInfo = originalInfo.replaceFirst(StringTable.get(512199), Matcher.quoteReplacement(linesToBeDrawn[j]));
            }
            BufferedReader bufReader = new BufferedReader(new StringReader(originalInfo));
            try {
                ArrayList objs = HTMLWorker.parseToList(bufReader, new StyleSheet());
                for (int j = 0; j < objs.size(); j++) {
                    document.add((Element) objs.get(j));
                }
            } catch (ExceptionConverter ex) {
                Exception originalException = ex.getException();
                if (originalException instanceof IOException) {
                    writeAnswerLine(linesToBeDrawn, questionPieces, document, emphasisFont, writer);
                } else {
                    throw ex;
                }
            }
        } else {
            writeAnswerLine(linesToBeDrawn, questionPieces, document, emphasisFont, writer);
        }

        // Any dropdown choices subsequently need to be printed
        if (dropdownMap.size() > 0) {
            document.add(createLeftParagraph(StringTable.get(405107), plainFont, 0, 0));
            writeDropdownTables(dropdownMap, keyBase, document, italicFont, writer);
        }

        document.add(createLeftParagraph(StringTable.get(405107), plainFont, 0, 0));

        return hasDropdown;
    }

    /**
     * Choices run from the start level to the rating level inclusive, so start 1 and level 5 give
     * 5 values, plus one more entry when an NA label exists. Each value shows its label, or its
     * number when the label is empty. The getMinText text is appended to the first value and the
     * getMaxText text to the last; with a single value both go on the same entry.
     */
    private void writeRating(Question question, Document document, Font plainFont, PdfWriter writer)
                throws DocumentException {
        QuestionRating q = (QuestionRating) question;

        String start = sanitize(q.getMaxText());
        String end = sanitize(q.getMinText());
        String none = sanitize(q.getNALabel());

        int valueCount = q.getRatingLevel() - q.getRatingStartLevel() + 1;
        int choiceCount = Utilities.isNullOrEmpty(none) ? valueCount : valueCount + 1;
        String[] choices = new String[choiceCount];

        for (int i = 0; i < valueCount; i++) {
            int value = i + q.getRatingStartLevel();
            String label = q.getRatingLabel(value);
            choices[i] = Utilities.isNullOrEmpty(label) ? "" + value : label;

            if (i == 0 && !Utilities.isNullOrEmpty(end)) {
                choices[0] += StringTable.get(90850) + end + StringTable.get(214637);
            }
            if (i == valueCount - 1 && !Utilities.isNullOrEmpty(start)) {
                choices[valueCount - 1] += StringTable.get(90850) + start + StringTable.get(214637);
            }
        }

        if (!Utilities.isNullOrEmpty(none)) {
            choices[choiceCount - 1] = none;
        }

        // Rows are rounded up: 7 choices in 3 columns give 3 rows.
        int numCols = calcColumns(choices, plainFont);
        int numRows = (int)Math.ceil((double)choiceCount / (double)numCols);

        // Create table and add to document
        ChoiceTableBase table = new ChoiceGridTable(numCols, numRows, plainFont, choices, boxed, false, false);
        // The table is built against the current page size; a new page is started if its first row
        // would fall below the 10% line, and the low-space check runs again after it is added.
        ChoiceTableBase pdfTable = table.buildTable(getPageSize());
        newPageIfNoRoom(pdfTable, document, writer);
        document.add(pdfTable);
        newPageIfLow(document, writer);
    }

    /**
     * The answer blank is a run of filler strings whose count is the field size clamped to 12..24.
     * Every prompt array passed on has two entries for the single blank, as writeAnswerLine
     * requires.
     */
    private void writeNumeric(Question question, Document document, Font plainFont, PdfWriter writer)
                throws DocumentException {
        QuestionNumeric q = (QuestionNumeric) question;

        // Blanks
        int blankLength = q.getFieldSize();
        if (blankLength < 12) {
            blankLength = 12;
        }
        if (24 < blankLength) {
            blankLength = 24;
        }
        StringBuffer buffer = new StringBuffer();
        int spaces = blankLength;
        while (spaces-- > 0) {
            buffer.append(StringTable.get(512446));
        }

        // Min and max labels
        String[] answerBlank = new String[] { buffer.toString() };
        String labelLeft = sanitize(q.getPrefixLabel());
        String labelRight = sanitize(q.getPostfixLabel());

        // With splitLabels, the prefix label and postfix label become paragraphs of their own
        // above and below the blank; otherwise they sit on the blank's line, one on each side.
        if (splitLabels) {
            if (!Utilities.isNullOrEmpty(labelLeft)) {
                document.add(createLeftParagraph(labelLeft, plainFont, 0, 8));
            }
            writeAnswerLine(answerBlank, new String[] { "", "" }, document, plainFont, writer);
            if (!Utilities.isNullOrEmpty(labelRight)) {
                document.add(createLeftParagraph(labelRight, plainFont, 8, 0));
                newPageIfLow(document, writer);
            }
        } else {
            writeAnswerLine(answerBlank, new String[] { labelLeft, labelRight }, document, plainFont, writer);
        }
    }

    private void writeMultipleChoice(Question question, Document document, Font plainFont, PdfWriter writer, User2 user)
                throws DocumentException {
        QuestionMultiple q = (QuestionMultiple) question;

        // Passed to the grid table to mark the choices as allowing multiple selection.
        boolean selectMultiple = q.getMultipleOn();
        int numCols;

        // Multiple choices
        int numChoices = q.getOptionCount();

        String[] choiceLabels = q.getOptionTexts();
        choiceLabels = cleanAll(choiceLabels);

        ChoiceTableBase table = null;
        numCols = calcColumns(choiceLabels, plainFont);

        // With singleRow set, the table gets 1 as its first dimension and the choice count as its
        // second, with the box flag forced true; otherwise the grid size comes from calcColumns
        // and the stacked setting.
        if (singleRow) {
            table = new ChoiceGridTable(1, numChoices, plainFont, choiceLabels, true, selectMultiple, false);
        } else {
            int numRows = (int)Math.ceil((double)numChoices / (double)numCols);
            table = new ChoiceGridTable(numCols, numRows, plainFont, choiceLabels, stacked, selectMultiple, false);
        }

        // Create table and add to document
        ChoiceTableBase pdfTable = table.buildTable(getPageSize());
        newPageIfNoRoom(pdfTable, document, writer);
        document.add(pdfTable);
        newPageIfLow(document, writer);

        // Fill in a blank text line after the final choice line if applicable
        if (q.getOption(numChoices - 1).getHasField()) {

            // Text field entry
            String fieldHeading = textHeading.trim();
            document.add(createLeftParagraph(
                fieldHeading.endsWith(StringTable.get(443139)) ? fieldHeading : fieldHeading + StringTable.get(443139),
                plainFont, 2, 6));
            // The box width is twice the widest choice label, capped at the page width minus 72
            // and then raised to at least 160: a widest label of 60 gives 120, which is raised to
            // 160, and a 595-point page caps the width at 523.
            float fitLength = (ChoiceGridTable.measureWidestOption(choiceLabels, plainFont) * 2.0f);
            if (fitLength > getPageSize().getWidth() - 72) {
                fitLength = getPageSize().getWidth() - 72;
            }
            if (fitLength < 160) {
                fitLength = 160;
            }
            PdfPTable textTable = new PdfPTable(1);
            PdfPCell cell = new PdfPCell();
            // An empty cell would collapse to nothing; the 26-point minimum height gives room to
            // write.
            cell.setMinimumHeight(26);
            textTable.addCell(cell);
            textTable.setTotalWidth(fitLength);
            textTable.setLockedWidth(true);
            textTable.setHorizontalAlignment(Element.ALIGN_LEFT);
            document.add(textTable);

            // Uses the instance plain font, not the parameter.
            document.add(createLeftParagraph(StringTable.get(405107), this.plainFont, 0, 0));
            newPageIfLow(document, writer);
        }
    }

    /**
     * Dropdown questions print all their items as a choice grid; singleRowChoices and compactRows
     * play the roles that singleRow and stacked play for multiple choice.
     */
    private void writeDropdown(Question question, Document document, Font plainFont, PdfWriter writer)
                throws DocumentException {
        QuestionDropdown q = (QuestionDropdown)question;
        Dropdown dropdown = q.getDropdown();
        boolean selectMultiple = dropdown.getMultipleOn();
        ChoiceTableBase table = null;
        ArrayList dropdownItems = dropdown.getDropdownItems();
        int numChoices = dropdownItems.size();
        int numCols;

        // Multiple or single choices
        String[] choiceLabels = getChoiceLabels(dropdownItems);
        numCols = calcColumns(choiceLabels, plainFont);

        if (singleRowChoices) {
            table = new ChoiceGridTable(1, numChoices, plainFont, choiceLabels, true, selectMultiple, false);
        } else {
            int numRows = (int)Math.ceil((double)numChoices / (double)numCols);
            table = new ChoiceGridTable(numCols, numRows, plainFont, choiceLabels, compactRows, selectMultiple, false);
        }

        // Create table and add to document
        ChoiceTableBase pdfTable = table.buildTable(getPageSize());
        newPageIfNoRoom(pdfTable, document, writer);
        document.add(pdfTable);
        newPageIfLow(document, writer);
    }

    /**
     * The matrix is optionally transposed, labelled when it is tall, shrunk when more than 6 rows,
     * and converted into CellData holding labels, dropdown references or pictures before
     * ChoiceMatrixTable lays it out. Long dropdowns are printed afterwards as keyed lists.
     */
    private void writeMatrix(Question question, Document document, Font plainFont, String qnum, PdfWriter writer,
                             String basePath, boolean hasDropdown)
                throws DocumentException, IOException {
        QuestionMatrix q = (QuestionMatrix) question;

        QuestionMatrixCell[][] matrixCells = q.getCells();
        // The column count is read from the first row, so at least one row is required.
        int cols = matrixCells[0].length;
        int rows = matrixCells.length;
        boolean verticalOrientation = orientation.equals(StringTable.get(513152));

        // Transpose matrix if desired
        if (transposeMatrix) {
            QuestionMatrixCell[][] temp = matrixCells;
            matrixCells = new QuestionMatrixCell[cols][rows];
            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < rows; j++) {
                    matrixCells[i][j] = temp[j][i];
                }
            }
            int temp2 = cols;
            cols = rows;
            rows = temp2;
        }

        // Matrices with more than 16 rows get a heading label chosen by orientation, and the
        // suffix is appended when the label lacks it.
        if (16 < rows) {
            String matrixLabel;
            if (verticalOrientation) {
                log.info(StringTable.get(513157));
                matrixLabel = rowHeaderLabel.trim();
            } else {
                log.info(StringTable.get(513253));
                matrixLabel = columnHeaderLabel.trim();
            }
            if (!matrixLabel.endsWith(StringTable.get(398606))) {
                matrixLabel += StringTable.get(398606);
            }
            document.add(createLeftParagraph(matrixLabel, plainFont, 8, 8));
            newPageIfLow(document, writer);
        }

        // Use smaller font size if matrix large
        if (shrinkLargeMatrix && 6 < rows) {
            plainFont = PdfStyles.smallRomanFont;
        }

        // Matrix content (either text or pictures)
        CellData[][] contents = new CellData[rows][cols];
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                contents[y][x] = new CellData();
            }
        }
        int dropdownNumber = 1;

        // Create keys for linking the dropdowns to their contents
        HashMap dropdownMap = new HashMap();
        // One trailing separator is dropped from the question label before it is wrapped, so the
        // key does not end with the separator twice.
        String keyBase = qnum;
        if (keyBase.endsWith(StringTable.get(398606))) {
            keyBase = keyBase.substring(0, keyBase.length() - 1);
        }
        keyBase = StringTable.get(407918) + keyBase + StringTable.get(398606);

        // If the question has fill-in dropdowns as well, may need to make this key flag distinct
        if (hasDropdown) {
            keyBase += StringTable.get(3072);
        }

        // Assemble contents of the matrix cells
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {

                QuestionMatrixCell cell = matrixCells[y][x];
                CellData content = contents[y][x];

                if (cell == null) {
                    content.setText("");
                }

                else {
                    int type = cell.getType();
                    content.setType(type);

                    // Type 1 is a text label, type 2 a dropdown and type 8 a picture; any other
                    // type records only its type code.
                    switch (type) {

                        // Text (label)
                        case 1: {
                            content.setText(sanitize(cell.getLabel()));
                            break;
                        }
                        // Dropdown
                        case 2: {
                            Dropdown dropdown = cell.getDropdown();
                            content.setDropdown(dropdown);
                            String label = sanitize(dropdown.getDropdownLabel());
                            int listSize = dropdown.getDropdownItems().size();
                            // Long dropdowns are listed separately under a key
                            if (maxDropdownItems < listSize) {
                                String key = keyBase + (dropdownNumber++);
                                dropdownMap.put(key, dropdown);
                                if (!Utilities.isNullOrEmpty(label)) {
                                    label += StringTable.get(398556);
                                }
                                label += StringTable.get(214635) + itemNameLabel.trim() +
                                         StringTable.get(405107) + key + StringTable.get(214637);
                            }
                            content.setText(label);
                            break;
                        }
                        // Picture
                        case 8: {
                            StringBuffer sb = new StringBuffer();
                            // Picture cells load a file whose path is basePath, a separator and
                            // the cell label; if loading fails the cell stays empty.
                            sb.append(basePath).append(StringTable.get(399102)).append(cell.getLabel());
                            String imageName = sb.toString();
                            try {
                                content.setImage(Image.getInstance(imageName));
                            } catch (Exception e) {
                                // Just don't include cell content whenever image retrieval failed
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Draw table
        ChoiceMatrixTable matrixTable = new ChoiceMatrixTable(rows, cols, plainFont, contents, maxDropdownItems,
                verticalOrientation);
        ChoiceTableBase pdfTable = matrixTable.buildTable(getPageSize());

        // buildTable may return null, in which case neither the table nor its dropdown lists are
        // written.
        if (pdfTable != null) {
            newPageIfNoRoom(pdfTable, document, writer);
            document.add(pdfTable);
            newPageIfLow(document, writer);

            // Print keys after matrix table
            if (dropdownMap.size() > 0) {
                // Lists are printed in the same, possibly shrunk, font as the matrix.
                writeDropdownTables(dropdownMap, keyBase, document, plainFont, writer);
            }
        }
    }

    /**
     * Free text is drawn as an optional label and then a one-cell box whose height comes from 2 ×
     * rows line-break strings inside it. The box is 68% of the page width (about 405 points on a
     * 595-point page) with 20 points of space after.
     */
    private void writeTextBox(Question question, Document document, Font plainFont, PdfWriter writer)
                throws DocumentException {
        if (question.isFreeTextOn()) {
            String label = sanitize(question.getFreeTextLabel());
            if (!Utilities.isNullOrEmpty(label)) {
                document.add(createLeftParagraph(label, plainFont, 2, 6));
                newPageIfLow(document, writer);
            }
            int lines = question.getFreeTextRows();
            StringBuffer buff = new StringBuffer();
            for (int t = 0; t < 2 * lines; t++) {
                buff.append(StringTable.get(398556));
            }
            PdfPTable tableform = new PdfPTable(1);
            tableform.addCell(new PdfPCell(new Paragraph(buff.toString())));
            float pageWidth = getPageSize().getWidth();
            float[] widths = new float[] { pageWidth * 0.68f };
            tableform.setTotalWidth(widths);
            tableform.setLockedWidth(true);
            tableform.setHorizontalAlignment(Element.ALIGN_LEFT);
            tableform.setSpacingAfter(20);
            document.add(tableform);
            newPageIfLow(document, writer);
        }
    }

    /**
     * Stored values are read back only in the next export, through loadSettings.
     */
    public void setSetting(String setting, String value) {
        settings.put(setting, value);
    }

    /**
     * A missing key returns an empty string, so callers never see null and absent switches read as
     * off.
     */
    public String getSetting(String setting) {
        String value = settings.get(setting);
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Pulls every setting into its field. The page size changes only when a name is given, and the
     * footer path is resolved under the system home directory even when the footer name is empty.
     */
    private void loadSettings() {

        pageSizeName = getSetting(StringTable.get(512508));
        if (!Utilities.isNullOrEmpty(pageSizeName)) {
            setPageSize(PageSize.getRectangle(pageSizeName));
        }
        String footerName = getSetting(StringTable.get(512520));
        File footerFile = new File(SystemGlobals.getSystemHome() + StringTable.get(399102) + footerName);
        footerPath = footerFile.getAbsolutePath();
        pageBreaks = Utilities.isTrue(getSetting(StringTable.get(512539)));
        boxed = Utilities.isTrue(getSetting(StringTable.get(512559)));
        stacked = Utilities.isTrue(getSetting(StringTable.get(512583)));
        singleRow = Utilities.isTrue(getSetting(StringTable.get(512609)));
        splitLabels = Utilities.isTrue(getSetting(StringTable.get(512633)));
        compactRows = Utilities.isTrue(getSetting(StringTable.get(512658)));
        singleRowChoices = Utilities.isTrue(getSetting(StringTable.get(512684)));
        transposeMatrix = Utilities.isTrue(getSetting(StringTable.get(512708)));
        shrinkLargeMatrix = Utilities.isTrue(getSetting(StringTable.get(512732)));
        orientation = getSetting(StringTable.get(512751));
        showMatrixHeader = Utilities.isTrue(getSetting(StringTable.get(512770)));
        branchTemplate = getSetting(StringTable.get(512791));
        rowTemplate = getSetting(StringTable.get(512814));
        rowSuffix = getSetting(StringTable.get(512837));
        // A missing or non-numeric value falls back to a limit of 5 items.
        try {
            maxDropdownItems = Integer.parseInt(getSetting(StringTable.get(512857)));
        } catch (NumberFormatException e) {
            maxDropdownItems = 5;
        }
        itemNameLabel = getSetting(StringTable.get(512882));
        textHeading = getSetting(StringTable.get(512893));
        rowHeaderLabel = getSetting(StringTable.get(512908));
        columnHeaderLabel = getSetting(StringTable.get(512925));
        minLabel = getSetting(StringTable.get(512938));
        maxLabel = getSetting(StringTable.get(512953));
        rangeLabel = getSetting(StringTable.get(512965));
        selectedLabel = getSetting(StringTable.get(512979));
        noneLabel = getSetting(StringTable.get(512992));
        verticalLabel = getSetting(StringTable.get(513004));
        widthLabel = getSetting(StringTable.get(513018));
        pointLabel = getSetting(StringTable.get(513026));
        groupLabel = getSetting(StringTable.get(513037));
        headerLabel = getSetting(StringTable.get(513049));
        infoLabel = getSetting(StringTable.get(513056));
        emptyLabel = getSetting(StringTable.get(513063));
        footerLeft = getSetting(StringTable.get(513069));
        footerRight = getSetting(StringTable.get(513077));
        customFont = Utilities.isTrue(getSetting(StringTable.get(513083)));
        fontSpec = getSetting(StringTable.get(513097));
    }

    /**
     * Wraps text in a paragraph with the given alignment and vertical spacing in points.
     */
    private Paragraph createParagraph(String item, Font font, int align, float before, float after) {
        Paragraph para = new Paragraph(item, font);
        para.setAlignment(align);
        para.setSpacingBefore(before);
        para.setSpacingAfter(after);
        return para;
    }

    private Paragraph createLeftParagraph(String item, Font font, float before, float after) {
        return createParagraph(item, font, Element.ALIGN_LEFT, before, after);
    }

    /**
     * Writes the section text at the given index only when the index is inside the list and the
     * text is non-empty, so out-of-range indexes are ignored. Script tags are stripped first. Text
     * containing the marker is parsed as markup, with a tag-stripped plain paragraph as the
     * fallback when the parser fails with a wrapped IOException.
     */
    private void writeFieldValue(SurveySection branch, int counter, Document document, PdfWriter writer)
                throws DocumentException, IOException {
        if (0 <= counter && counter < branch.getTextListSize()) {
            String value = branch.getSectionText(counter);
            if (!Utilities.isNullOrEmpty(value)) {
                String filteredValue = Util.removeJavascriptTags(value);

                if (filteredValue.indexOf(StringTable.get(197488)) != -1) {
                    filteredValue = filteredValue.replaceAll(StringTable.get(512499), StringTable.get(94164));

                    BufferedReader bufReader = new BufferedReader(new StringReader(filteredValue));
                    try {
                        ArrayList objs = HTMLWorker.parseToList(bufReader, new StyleSheet());
                        for (int j = 0; j < objs.size(); j++) {
                            document.add((Element) objs.get(j));
                        }
                    } catch (ExceptionConverter ex) {
                        Exception originalException = ex.getException();
                        if (originalException instanceof IOException) {
                            document.add(createLeftParagraph(sanitize(
                                Util.removeHTMLTags(filteredValue)),
                                labelFont, 18, 0));
                        } else {
                            throw ex;
                        }
                    }
                } else {
                    document.add(createLeftParagraph(sanitize(filteredValue), labelFont, 18, 0));
                }
                newPageIfLow(document, writer);
            }
        }
    }

    /**
     * Section titles are centred with 10 points after them. 20 points before are added only when a
     * previous section exists and did not end with a page break, so the first section and titles
     * after a page break start flush.
     */
    private void writeFieldLabel(int counter, Document document, SurveyProxy survey)
                throws DocumentException {
        ArrayList fields = survey.getSurveySections();
        SurveySection field = (SurveySection) fields.get(counter);
        SurveySection prevField = null;
        if (counter > 0) {
            prevField = (SurveySection) fields.get(counter - 1);
        }

        float beforeSpace = 0;
        String label = sanitize(field.getTitle());
        if (!Utilities.isNullOrEmpty(label)) {
            if (prevField != null && ! prevField.getPageBreak()) {
                beforeSpace = 20;
            }
            document.add(createParagraph(label, sectionFont, Element.ALIGN_CENTER, beforeSpace, 10));
        }
    }

    /**
     * Describes, above question qnum, the branches that can lead to it. A branch counts when its
     * last question comes before the first question of the current section and its filter accepts
     * qnum. Each of its conditions becomes a text from the question type and condition code, is
     * placed into branchTemplate and substituted into the branch formula. Each resulting message
     * becomes one row paragraph.
     */
    private void writeBranchNotes(int qnum, Document document, Font plainFont, SurveyProxy survey) throws SurveyException, DocumentException {

        int justification = 0;
        // Branching type 1 maps to left and type 2 to centre; any other type keeps 0, which equals
        // Element.ALIGN_LEFT, so only type 2 rows get a header label below.
        switch (survey.getBranchingType()) {
            case 1: {
                justification = Element.ALIGN_LEFT;
                break;
            }
            case 2: {
                justification = Element.ALIGN_CENTER;
                break;
            }
        }

        // The three labels get the required suffix appended only when they do not already end with
        // it.
        String vertical = verticalLabel.trim().endsWith(StringTable.get(443139))
                          ? verticalLabel.trim() : verticalLabel.trim() + StringTable.get(443139);
        String point = pointLabel.trim().endsWith(StringTable.get(443139))
                       ? pointLabel.trim() : pointLabel.trim() + StringTable.get(443139);
        String group = groupLabel.trim().endsWith(StringTable.get(443139))
                       ? groupLabel.trim() : groupLabel.trim() + StringTable.get(443139);

        int startIndex = survey.getSurveySectionByQuestionNo(qnum);
        int startNum = survey.getSectionAt(startIndex).getFromQuestion();

        // Loop through branches
        ArrayList branches = survey.getBranchList();
        ArrayList branchMessages = new ArrayList();

        for (int i = 0; i < branches.size(); i++) {
            Branch branch = (Branch) branches.get(i);
            String message = "";
            boolean goodBranch = false;

            if (branch.getLastQuestionNo() < startNum && branch.getFilterValue(qnum)) {
                goodBranch = true;
                String pipingMsg = new String(branch.getFormula());

                // Every match of the key pattern in the formula is wrapped between two fixed
                // strings; appendTail copies the text after the last match.
                Pattern keypattern = Pattern.compile(StringTable.get(512463));
                Matcher matcher = keypattern.matcher(pipingMsg);
                StringBuffer stringbuf = new StringBuffer();
                while (matcher.find()) {
                    matcher.appendReplacement(stringbuf, StringTable.get(409312) + matcher.group() + StringTable.get(453956));
                }
                matcher.appendTail(stringbuf);
                message = stringbuf.toString();

                // Collect values
                ArrayList bcond = branch.getConditions();

                // Each condition looks up the question it tests, and its type picks how the
                // condition is described.
                for (int j = 0; j < bcond.size(); j++) {
                    Condition c = (Condition) bcond.get(j);
                    Question q = survey.getQuestionAt(c.getQuestionNo());
                    int type = q.getQuestionType();
                    int condition = c.getBranchType();
                    String formulaId = c.getFormulaId();
                    StringBuffer s = new StringBuffer();
                    switch (type) {
                        case 1: {
                            QuestionRating qr = (QuestionRating) q;
                            BranchRating br = (BranchRating) c;
                            // Rating conditions: code 0 is prefixed with the none label, code 1
                            // with the selected label. When NA is shown and selected, the closing
                            // character of the list is replaced by another string.
                            String selectedList = formatSelected(br.getOptions());
                            switch (condition) {
                                case 0: {
                                    s.append(noneLabel.trim() + StringTable.get(405107));
                                    break;
                                }
                                case 1: {
                                    s.append(selectedLabel.trim() + StringTable.get(405107));
                                    break;
                                }
                            }
                            if (qr.getShowNA() && br.isNoneSelected()) {
                                selectedList = selectedList.substring(0, selectedList.length() - 1);
                                selectedList += StringTable.get(512473);
                            }
                            s.append(selectedList);
                            break;
                        }
                        case 2: {
                            // Numeric conditions: kind 1 prints long values and kind 2 double
                            // values. Code 0 prints the max value, code 1 the min value and code 2
                            // a min-to-max range.
                            int kind = ((QuestionNumeric) q).getNumericType();
                            BranchNumeric nr = (BranchNumeric) c;
                            switch (condition) {
                                case 0: {
                                    if (kind == 1) {
                                        s.append(maxLabel.trim() + StringTable.get(405107) + nr.getMaxLong());
                                    } else if (kind == 2) {
                                        s.append(maxLabel.trim() + StringTable.get(405107) + nr.getMaxDouble());
                                    }
                                    break;
                                }
                                case 1: {
                                    if (kind == 1) {
                                        s.append(minLabel.trim() + StringTable.get(405107) + nr.getMinLong());
                                    } else if (kind == 2) {
                                        s.append(minLabel.trim() + StringTable.get(405107) + nr.getMinDouble());
                                    }
                                    break;
                                }
                                case 2: {
                                    if (kind == 1) {
                                        s.append(rangeLabel.trim() + StringTable.get(215039))
                                         .append(nr.getMinLong()).append(StringTable.get(186235))
                                         .append(nr.getMaxLong()).append(StringTable.get(186233));
                                    } else if (kind == 2) {
                                        s.append(rangeLabel.trim() + StringTable.get(215039))
                                         .append(nr.getMinDouble()).append(StringTable.get(186235))
                                         .append(nr.getMaxDouble()).append(StringTable.get(186233));
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            BranchMultiple bm = (BranchMultiple) c;
                            String selectedList = formatSelected(bm.getOptions());
                            switch (condition) {
                                case 0: {
                                    // Code 0 uses the vertical label when multiple answers are
                                    // allowed and the width label otherwise.
                                    if (((QuestionMultiple) q).getMultipleOn()) {
                                        s.append(vertical + StringTable.get(405107)).append(selectedList);
                                    } else {
                                        s.append(widthLabel.trim() + StringTable.get(405107)).append(selectedList);
                                    }
                                    break;
                                }
                                case 1: {
                                    s.append(group + StringTable.get(405107)).append(selectedList);
                                    break;
                                }
                                case 2: {
                                    s.append(point + StringTable.get(405107)).append(selectedList);
                                    break;
                                }
                            }
                            break;
                        }
                        case 4: {
                            BranchMatrix bm = (BranchMatrix) c;
                            String selectedList = formatSelectedCells(bm.getMatrix());
                            switch (condition) {
                                case 0: {
                                    s.append(vertical + StringTable.get(405107)).append(selectedList);
                                    break;
                                }
                                case 1: {
                                    s.append(group + StringTable.get(405107)).append(selectedList);
                                    break;
                                }
                                case 2: {
                                    s.append(point + StringTable.get(405107)).append(selectedList);
                                    break;
                                }
                            }
                            break;
                        }
                        case 5: {
                            BranchDropdown bd = (BranchDropdown)c;
                            // Dropdown selections are shown through the collection's own toString.
                            String selectedList= bd.getSelectedValues().toString();
                            switch (condition) {
                                case 0: {
                                    s.append(vertical + StringTable.get(405107)).append(selectedList);
                                    break;
                                }
                                case 1: {
                                    s.append(group + StringTable.get(405107)).append(selectedList);
                                    break;
                                }
                                case 2: {
                                    s.append(point + StringTable.get(405107)).append(selectedList);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // The template's first description placeholder receives the condition text and
                    // its first question placeholder the question label; then every occurrence of
                    // this condition's formula-id marker in the message is replaced.
                    String answer = new String(branchTemplate);

                    String cstring = s.toString();
                    answer = answer.replaceFirst(StringTable.get(512479), Matcher.quoteReplacement(cstring));
                    String qid = getQuestionNumber(survey, c.getQuestionNo());
                    answer = answer.replaceFirst(StringTable.get(512485), Matcher.quoteReplacement(qid));
                    message = message.replaceAll(StringTable.get(404814) + formulaId + StringTable.get(404817) , Matcher.quoteReplacement(answer));
                }
            }
            // Three remaining placeholders are swapped for the info, empty and header labels
            // before the message is kept.
            if (goodBranch) {
                message = message.replaceAll(StringTable.get(93526), infoLabel);
                message = message.replaceAll(StringTable.get(93529), emptyLabel);
                message = message.replaceAll(StringTable.get(93534), headerLabel);
                branchMessages.add(message);
            }
        }

        // Each kept message becomes one paragraph: the row template, whose header placeholder is
        // filled only for centred branching, then the message, a separator and the row suffix.
        for (int i = 0; i < branchMessages.size(); i++) {
            String rowBeg = new String(rowTemplate);
            String rowHeader = justification != Element.ALIGN_LEFT ? headerLabel.trim() : "";
            rowBeg = rowBeg.replaceFirst(StringTable.get(512491), rowHeader);
            String rowEnd = new String(rowSuffix);
            document.add(createLeftParagraph(rowBeg.trim() + StringTable.get(405107) + branchMessages.get(i) 
                         + StringTable.get(186235) + rowEnd.trim(), plainFont, 0, 0));
        }
    }

    /**
     * Lists the selected options as 1-based positions between an opening and a closing string:
     * {false, true, true} gives the opening, 2, a separator, 3 and the closing. The separator
     * after the last position is cut before the closing string is added.
     */
    private String formatSelected(boolean[] selectedOptions) {
        StringBuffer sb = new StringBuffer(StringTable.get(186231));
        for (int i = 0; i < selectedOptions.length; i++) {
            if (selectedOptions[i]) {
                sb.append((i + 1)).append(StringTable.get(186235));
            }
        }
        String selectedList = sb.toString();
        selectedList = selectedList.substring(0, selectedList.lastIndexOf(StringTable.get(186235))) + StringTable.get(186233);
        return selectedList;
    }

    /**
     * Outer loop over the columns of the first row, inner over rows, so row 2 column 1 is listed
     * before row 1 column 2. Each selected cell adds its 1-based row and column. The cut at the
     * last separator is skipped when none is present, and the closing string is always appended.
     */
    private String formatSelectedCells(boolean[][] selectedOptions) {
        StringBuffer sb = new StringBuffer(StringTable.get(186231));
        for (int j = 0; j < selectedOptions[0].length; j++) {
            for (int i = 0; i < selectedOptions.length; i++) {
                if (selectedOptions[i][j]) {
                    sb.append(StringTable.get(214635)).append((i + 1))
                        .append(StringTable.get(186235)).append((j + 1)).append(StringTable.get(512459));
                }
            }
        }
        String selectedList = sb.toString();
        if (selectedList.lastIndexOf(StringTable.get(186235)) > -1) {
            selectedList = selectedList.substring(0, selectedList.lastIndexOf(StringTable.get(186235)));
        }
        selectedList += StringTable.get(186233);
        return selectedList;
    }
    
    /**
     * Looks lists up by keyBase plus 1 up to the map size, so the map must hold exactly those
     * consecutive keys, as both callers build them. Each list prints its key and sanitized label,
     * then a choice grid laid out with compactRows.
     */
    private void writeDropdownTables(HashMap dropdownMap, String keyBase,
                                     Document document, Font plainFont, PdfWriter writer)
                throws DocumentException {

        int dropdownNumber;
        for (int k = 0; k < dropdownMap.size(); k++) {

            // Write dropdown key and contents
            dropdownNumber = k + 1;
            String key = keyBase + dropdownNumber;
            Dropdown dropdown = (Dropdown) dropdownMap.get(key);

            ArrayList dropdownItems = dropdown.getDropdownItems();
            int numChoices = dropdownItems.size();
            String[] choiceLabels = getChoiceLabels(dropdownItems);
            boolean selectMultiple = dropdown.getMultipleOn();
            int numCols = calcColumns(choiceLabels, plainFont);
            int numRows = (int)Math.ceil((double)numChoices / (double)numCols);

            ChoiceTableBase table = new ChoiceGridTable(numCols, numRows, plainFont, choiceLabels,
                                                compactRows, selectMultiple, false);

            // Print key and dropdown label
            String dropdownLabel = dropdown.getDropdownLabel();
            dropdownLabel = sanitize(dropdownLabel);
            document.add(createLeftParagraph(key + StringTable.get(405107) + dropdownLabel,
                                             plainFont, 8, 8));

            // Create and print table
            ChoiceTableBase pdfTable = table.buildTable(getPageSize());
            newPageIfNoRoom(pdfTable, document, writer);
            document.add(pdfTable);
            newPageIfLow(document, writer);
        }
    }

    /**
     * An item shows only its name when the name equals its value, otherwise the name, a separator
     * and the value. The labels go through cleanAll, so an empty item list yields null.
     */
    private String[] getChoiceLabels(ArrayList dropdownItems) {
        String[] choiceLabels = new String[dropdownItems.size()];
        for (int i = 0; i < dropdownItems.size(); i++) {
            StringBuffer sb = new StringBuffer();
            String itemName = ((DropdownItem) dropdownItems.get(i)).getItemName();
            String itemValue = ((DropdownItem) dropdownItems.get(i)).getItemValue();
            if (itemName.equals(itemValue)) {
                sb.append(itemName);
            } else {
                sb.append(itemName).append(StringTable.get(389396)).append(itemValue);
            }
            choiceLabels[i] = sb.toString();
        }
        return cleanAll(choiceLabels);
     }

    /**
     * Draws one paragraph of prompts with tagged blanks between them; prompts must hold one more
     * entry than answerBlanks, the last being the text after the final blank. Prompts are changed
     * in place. chunk only measures the width of the current visual line to decide where blanks
     * must wrap; it is never added to the document.
     */
    private void writeAnswerLine(String[] answerBlanks, String[] prompts,
                                 Document document, Font plainFont, PdfWriter writer)
                throws DocumentException {

        float pageWidth = getPageSize().getWidth() - 72;
        Chunk chunk = new Chunk("", plainFont);
        Paragraph currentLine = new Paragraph("", plainFont);
        // Eight extra points of leading give handwriting room between wrapped lines.
        currentLine.setLeading(currentLine.getLeading() + 8);
        for (int i = 0; i < answerBlanks.length; i++) {
            String tag;
            Chunk temp;
            if (!Utilities.isNullOrEmpty(prompts[i])) {
                if (i == 0) { // first prompt
                    prompts[i] += StringTable.get(512446);
                } else {
                    prompts[i] = StringTable.get(512446) + prompts[i] + StringTable.get(512446);
                }

                // Text after the last line break in a prompt starts a new measured line; a prompt
                // without one extends the current line.
                int index = prompts[i].lastIndexOf(StringTable.get(398556));
                if (index > -1) {
                    if (index == prompts[i].length() - 1) { // end of string
                        chunk = new Chunk("", plainFont);
                    } else {
                        chunk = new Chunk(prompts[i].substring(index + 1), plainFont);
                    }
                } else {
                    chunk.append(prompts[i]);
                }

                currentLine.add(prompts[i]);
            }
            else if (i == 0) { // first prompt
                currentLine.add("");
                chunk.append("");
            } else {
                currentLine.add(StringTable.get(92840));
                chunk.append(StringTable.get(92840));
            }
            tag = answerBlanks[i];
            // A blank of length 1 gets one generic tag and any longer blank another, so the page
            // events can treat the two kinds differently.
            tag = tag.length() == 1 ? StringTable.get(461706) : StringTable.get(512449);
            temp = new Chunk(answerBlanks[i], plainFont);
            temp.setGenericTag(tag);
            chunk.append(answerBlanks[i]);

            // If field is too long to add to page/paragraph, must create new one
            if (chunk.getWidthPoint() % pageWidth < temp.getWidthPoint()) {
                currentLine.add(StringTable.get(398556));
                chunk = new Chunk(answerBlanks[i], plainFont);
            }
            currentLine.add(temp);
        }

        // Final prompt, if any
        int endIndex = answerBlanks.length;
        // The trailing prompt, if present, is appended after a filler string.
        if (!Utilities.isNullOrEmpty(prompts[endIndex])) {
            currentLine.add(StringTable.get(512446) + prompts[endIndex]);
        }

        document.add(currentLine);
    }

    /**
     * The usable width, page width minus 72 and then 95% of that, is divided by the widest label
     * plus 22 points of padding and rounded down, with a minimum of 1. A 595-point page gives
     * 496.85; a widest label of 100 then gives 4 columns.
     */
    private int calcColumns(String[] choiceLabels, Font plainFont) {
        float marginSpace = getPageSize().getWidth() - 72;
        marginSpace *= .95; // margins
        int numCols = (int)((marginSpace) / 
                           (ChoiceGridTable.measureWidestOption(choiceLabels, plainFont)
                            + 16.0F + 6.0F)
        );
        if (numCols <= 1) {
            numCols = 1;
        }
        return numCols;
    }

    /**
     * Starts a new page when the current vertical position, measured from the bottom, is below 16%
     * of the page height: about 134.7 points on an 842-point page.
     */
    private void newPageIfLow(Document document, PdfWriter writer) {
        float currentVPos = writer.getVerticalPosition(false);
        float pageHeight = getPageSize().getHeight();
        float threshold = (float)(pageHeight * 0.16);
        if (currentVPos < threshold) {
            document.newPage();
        }
    }

    /**
     * Starts a new page when the table's first row would end below 10% of the page height. On an
     * 842-point page the limit is 84.2, so a position of 150 with a 70-point row (leaving 80)
     * breaks.
     */
    private void newPageIfNoRoom(ChoiceTableBase pdfTable, Document document, PdfWriter writer) {
        float currentVPos = writer.getVerticalPosition(false);
        float pageHeight = getPageSize().getHeight();
        float threshold = pageHeight * 0.1F;

        float rowHeight = pdfTable.getRowHeight(0);
        if (currentVPos - rowHeight < threshold) {
            document.newPage();
        }
    }

    /**
     * Null or empty text is returned unchanged; other text has script tags stripped and then
     * passes through a fixed sequence of regex replacements. The order matters because each
     * pattern sees the output of the previous ones.
     */
    protected static String sanitize(String text) {

        if (!(Utilities.isNullOrEmpty(text))) {
            text = Util.removeJavascriptTags(text.replaceAll(StringTable.get(151478), ""));
            text = text.replaceAll(StringTable.get(317198), StringTable.get(3209));
            text = text.replaceAll(StringTable.get(317203), StringTable.get(3211));
            text = text.replaceAll(StringTable.get(94164), StringTable.get(399620));
            text = text.replaceAll(StringTable.get(512199), StringTable.get(405107));
            text = text.replaceAll(StringTable.get(401567), "");
            text = text.replaceAll(StringTable.get(2917), StringTable.get(405107));
            text = text.replaceAll(StringTable.get(317208), StringTable.get(93310));
            text = text.replaceAll(StringTable.get(512212), StringTable.get(333370));
            text = text.replaceAll(StringTable.get(317214), StringTable.get(333343));
            text = text.replaceAll(StringTable.get(512219), StringTable.get(214635));
            text = text.replaceAll(StringTable.get(512225), StringTable.get(214637));
            text = text.replaceAll(StringTable.get(404835), StringTable.get(512231));
        }
        return text;
    }

    /**
     * Returns a new array with every element sanitized, leaving the input as it was; a null or
     * empty input yields null rather than an empty array.
     */
    protected static String[] cleanAll(String[] dropdownItems ) {
        String[] cleanedItems = null;
        if (dropdownItems != null && dropdownItems.length > 0) {
            cleanedItems = new String[dropdownItems.length];
            for (int i = 0; i < dropdownItems.length; i++) {
                cleanedItems[i] = sanitize(dropdownItems[i]);
            }
        }
        return cleanedItems;
    }

    /**
     * Splits text into a list in document order: the cleaned, non-empty text between image
     * markers, and each source string with the prefix export checks for. A source is taken from 10
     * characters past the marker to one character before the closing string, and scanning resumes
     * after that closing string. When no further marker exists, the rest of the text is added and
     * the loop ends.
     */
    private static ArrayList extractImageSources(String message) {
        ArrayList html = new ArrayList();

        if(message == null)
            return html;

        int end = -1;
        for(int i = 0; i < message.length(); i++) {
            int imgStart = message.toLowerCase().indexOf(StringTable.get(467477), i);
            if(imgStart > -1) {
                String text = message.substring(end + 1, imgStart);
                text = Utilities.cleanText(text);
                if(!Utilities.isNullOrEmpty(text)) {
                    html.add(text);
                }
                end = message.indexOf(StringTable.get(3211), imgStart);
                if(end > -1) {
                    String imgSrc = message.substring(imgStart + 10, end - 1);
                    if(!Utilities.isNullOrEmpty(imgSrc)) {
                        html.add(StringTable.get(398544) + imgSrc);
                    }
                    i = end;
                }
            } else {
                String text = message.substring(end + 1, message.length());
                text = Utilities.cleanText(text);
                if(!Utilities.isNullOrEmpty(text)) {
                    html.add(text);
                }
                i = message.length();
            }
        }
        return html;
    }
}
