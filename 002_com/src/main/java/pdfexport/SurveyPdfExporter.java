/*
 * Renders a survey as a PDF in memory with the iText (com.lowagie) library. renderPdf first copies
 * the key/value settings into typed fields through loadSettings. It then opens a Document on the
 * instance's byte buffer and walks the survey's pages: text pages emit plain or HTML text, and
 * question pages emit, for each question, its intro text, the branch-condition labels that point
 * at it, its text or flowed piping fields, a body chosen by question type and an optional answer
 * box. Every writer shares the page size and fonts held in fields. After most blocks they call
 * breakPageIfNearBottom or breakPageIfRowDoesNotFit, which read the writer's vertical position to
 * force page breaks. Settings must be stored with setSetting before renderPdf, and the one buffer
 * made in the constructor receives every render of an instance.
 */
package pdfexport;

import app.errors.DataAccessException;
import strings.StringTable;
import survey.export.PrintStyles;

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
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.bridalix.survey.business.BranchCondition;
import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.BranchMatrixCondition;
import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyPage;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.AttributeMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;

/**
 * Holds the fonts, page size, raw settings map and the typed settings derived from it. Private
 * writers use the typed settings, which are valid only after loadSettings has run at the start of
 * renderPdf.
 */
public class SurveyPdfExporter {

	/* constants */

	private static final Logger logger = Logger.getLogger(StringTable.get(444010));

	/**
	 * Added, with COL_H_PADDING, to the widest label width in computeColumns to give the width one
	 * choice column needs.
	 */
	private static final float MIN_COL_WIDTH = 16.0f;
	private static final float COL_H_PADDING = 6.0f;
	/**
	 * Applied to all four page sides; computeColumns subtracts it twice from the page width.
	 */
	private static final float PAGE_MARGIN = 36.0f;
	/**
	 * Used as the space after a free-text answer box and as the space before a page heading that
	 * follows a page without a break.
	 */
	private static final float LABEL_SPACING = 20.0f;
	private static final float PARAGRAPH_SPACING = 10.0f;

	/* fields */

	private ByteArrayOutputStream output;

	/**
	 * Can be replaced during loadSettings, so the size used for layout may differ from the one
	 * given to the constructor.
	 */
	private Rectangle pageSize;
	/**
	 * These six fonts get PrintStyles defaults in the constructor; writeMatrix may switch to a
	 * smaller font for one matrix only, through its local parameter.
	 */
	private Font titleFont;
	private Font itemFont;
	private Font headingFont;
	private Font questionFont;
	private Font boldFont;
	private Font largeFont;

	/* export settings */

	private AttributeMap settings;
	/**
	 * All fields from here to questionPrefix are filled by loadSettings from the settings map. A
	 * missing key reads as an empty string, so none of them is null after loading.
	 */
	private String pageSizeName;
	private String logoPath;
	private String footerLeft;
	private String footerRight;
	/**
	 * Passed into the rating table builder in the same argument position that the choice and
	 * dropdown tables use for their border flags.
	 */
	private boolean compactLayout;
	private boolean borderedChoices;
	private boolean singleColumnChoice;
	private boolean scaleLabels;
	private boolean borderedDropdowns;
	private boolean singleColumnDropdown;
	/**
	 * When set, writeMatrix swaps rows and columns before it builds cell data.
	 */
	private boolean transposeMatrix;
	private boolean useSmallFont;
	/**
	 * writeMatrix compares this with a table string to choose vertical layout; its empty default
	 * never matches.
	 */
	private String layoutMode;
	/**
	 * Holds three placeholders that writeBranchLabels replaces with the question prefix and the
	 * two halves of a condition label.
	 */
	private String conditionTemplate;
	/**
	 * Matrix dropdowns with more items than this get a reference and a separate item listing below
	 * the matrix; the default is 5.
	 */
	private int dropdownLimit;
	/**
	 * Trimmed and placed inside every dropdown reference text, both in piping fields and in matrix
	 * cells.
	 */
	private String valueLabel;
	private String answerLabel;
	private String verticalHeader;
	private String horizontalHeader;
	private String containsLabel;
	private String exactLabel;
	private String rangeLabel;
	private String highLabel;
	private String lowLabel;
	private String notLabel;
	private String equalLabel;
	private String greaterThanLabel;
	private String lessThanLabel;
	private String questionPrefix;

	/* constructors */

	public SurveyPdfExporter(Rectangle pageSize) {
		// The settings map starts empty, so every getSetting returns an empty string until
		// setSetting stores a value.
		setPageSize(pageSize);
		this.output = new ByteArrayOutputStream();
		this.setTitleFont(PrintStyles.titleFontAlias);
		this.setItemFont(PrintStyles.mediumBoldFontAlias);
		this.setHeadingFont(PrintStyles.headingFontAlias);
		this.setQuestionFont(PrintStyles.largeItalicFontAlias);
		this.setBoldFont(PrintStyles.largeBoldFontAlias);
		this.setLargeFont(PrintStyles.largeFontAlias);
		this.settings = new AttributeMap();
	}

	/**
	 * Uses the PrintStyles default page size.
	 */
	public SurveyPdfExporter() {
		this(PrintStyles.pageSize);
	}

	/* properties */

	public void setPageSize(Rectangle pageSize) {
		// loadSettings calls this again when a page-size setting is present, and that value takes
		// the place of this one.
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

	public void setItemFont(Font itemFont) {
		this.itemFont = itemFont;
	}

	public void setHeadingFont(Font headingFont) {
		this.headingFont = headingFont;
	}

	public void setLargeFont(Font largeFont) {
		this.largeFont = largeFont;
	}

	public void setQuestionFont(Font questionFont) {
		this.questionFont = questionFont;
	}

	public void setBoldFont(Font boldFont) {
		this.boldFont = boldFont;
	}

	/**
	 * Build PDF representation of questionnaire.
	 */
	public ByteArrayOutputStream renderPdf(User user, Survey s, String path) {
		// Load export settings with defaults.
		this.loadSettings();

		// Set document properties.
		Document doc = new Document(this.getPageSize());
		// Metadata is added to the Document before the writer is attached and the document is
		// opened.
		this.writeMetadata(doc, s);

		// A data-access, document or IO error stops rendering. The stack trace is printed, the
		// document is still closed below and the buffer is returned holding whatever had been
		// written.
		try {
			// Create writer for document.
			PdfWriter w = PdfWriter.getInstance(doc, output);
			w.setViewerPreferences(1);

			// Register page event handlers.
			w.setPageEvent(new PageFooterHelper(logoPath, footerLeft, footerRight));
			// iText keeps both handlers when a second page event is set, so the footer helper and
			// the tag border helper both receive page and generic-tag events.
			w.setPageEvent(new TagBorderHelper());

			// Set margins.
			doc.setMargins(PAGE_MARGIN, PAGE_MARGIN, PAGE_MARGIN, PAGE_MARGIN);

			// Open document.
			doc.open();

			// Write title paragraph, if present.
			String title = escape(s.getTitle());
			// The title is tested after escaping, so a title that escapes to nothing adds no
			// paragraph.
			if (!Utilities.isNullOrEmpty(title)) {
				Paragraph p = this.makeParagraph(title, titleFont, 0.0f, PARAGRAPH_SPACING);
				doc.add(p);
				this.breakPageIfNearBottom(doc, w);
			}

			// For each page in the survey...
			ArrayList pages = s.getPages();
			// Pages are indexed so that writeItemHeading can look at the page before this one.
			for (int i = 0, pageCount = pages.size(); i < pageCount; ++i) {
				SurveyPage p = (SurveyPage) pages.get(i);

				// Print introductory text.
				this.writeItemText(p, 0, doc, w);

				// Print section heading.
				this.writeItemHeading(i, doc, s);

				// Text pages print the survey's page text and then break the page only when the
				// page is flagged for it. No questions are written on these pages.
				if (p.isTextPage()) {
					// Text page: Print text, then break page if necessary.
					String text = s.getPageText();
					if (!Utilities.isNullOrEmpty(text)) {
						// Text that contains the marker table string goes through HTMLWorker and
						// becomes iText elements; any other text is escaped and added as one
						// paragraph.
						if (text.indexOf(StringTable.get(283924)) == -1) {
							Paragraph para = this.makeParagraph(escape(text), itemFont, 0.0f, 10.0f);
							doc.add(para);
						} else {
							BufferedReader reader = new BufferedReader(new StringReader(text));
							ArrayList xhtmlItems = HTMLWorker.parseToList(reader, new StyleSheet());
							for (int j = 0; j < xhtmlItems.size(); ++j)
								doc.add((Element) xhtmlItems.get(j));
						}
						this.breakPageIfNearBottom(doc, w);
					}
					// The break comes after the text, so the next page's heading starts on a fresh
					// PDF page.
					if (p.isPageBreak())
						doc.newPage();
				} else {
					// Questions page: For each question in this page...
					for (int k = p.getFirstQuestion(), lastQ = p.getLastQuestion(); k <= lastQ; ++k) {

						// Page items are slotted around the questions, so the item at this index
						// is printed just before question k.
						int itemIndex = p.getItemIndex(k);

						// Write introductory text for the question.
						this.writeItemText(p, itemIndex, doc, w);

						// Select the question from the survey.
						Question q = s.getQuestion(k);

						// Get question number label.
						String numStr = this.numberLabel(s, k);

						// If this is not the first question, print separator.
						if (k > 1) {
							// k is the survey-wide question index, so every question after the
							// first in the whole survey gets a separator, including the first
							// question on a later page.
							Paragraph paraSep = this.makeParagraph(StringTable.get(369123), questionFont, 0.0f, 0.0f);
							doc.add(paraSep);
							this.breakPageIfNearBottom(doc, w);
						}

						// Write branch condition labels.
						this.writeBranchLabels(k, doc, itemFont, s);

						// Write question text.
						String qTextString = StringTable.get(371869) + numStr + StringTable.get(1953) + q.getQuestionText();
						// Passed on to writeMatrix so that matrix dropdown references printed
						// there do not repeat the piping references printed for the same question.
						boolean writtenDropdown = false;
						// A question without tag fields prints as one paragraph. Otherwise
						// writePipingFields splits the text around the fields and lists any
						// dropdowns after it.
						if (q.getTagFieldCount() == 0) {
							// If there are no piping fields, print the question
							// text in the question font.
							Paragraph paraQuest = this.makeParagraph(escape(qTextString), questionFont, 10.0f, 10.0f);
							doc.add(paraQuest);
						} else {
							// Otherwise, text is broken into paragraphs.
							writtenDropdown = this.writePipingFields(q, numStr, doc, w);
						}

						// Render question based on type.
						switch (q.getQuestionType()) {
							// Question types 1 to 5 map to rating, numeric, multiple choice,
							// matrix and dropdown. Any other type gets only its text and answer
							// box.
							case 1:
								this.writeRating(q, doc, largeFont, w);
								break;
							case 2:
								this.writeNumeric(q, doc, largeFont, w);
								break;
							case 3:
								this.writeMultipleChoice(q, doc, largeFont, w, user);
								break;
							case 4:
								this.writeMatrix(q, doc, largeFont, numStr, w, path, writtenDropdown);
								break;
							case 5:
								this.writeDropdown(q, doc, largeFont, w);
								break;
							default:
								break;
						}

						// Render answer box.
						this.writeAnswerBox(q, doc, largeFont, w);
					}

					// Writes the page item that follows all the questions. For example, with
					// questions 3 to 5 it asks for item 5; writeItemText ignores an index past the
					// page's items.
					this.writeItemText(p, p.getLastQuestion() - p.getFirstQuestion() + 2, doc, w);

					// Insert page break.
					if (p.isPageBreak())
						doc.newPage();
				}
			}
		} catch (DataAccessException x) {
			x.printStackTrace();
		} catch (DocumentException x) {
			x.printStackTrace();
		} catch(IOException x) {
			x.printStackTrace();
		}

		// Close document and return output.
		doc.close();
		// Returns the instance's buffer, which a second render on the same instance writes into
		// again.
		return output;
	}

	/**
	 * Determines label for question based on the survey's labeling mode
	 * setting.
	 */
	private String numberLabel(Survey s, int questionIx) throws DataAccessException {
		Question q = s.getQuestion(questionIx);
		// Only label mode 3 uses the question's display number, and only when that number is
		// non-null. Any other mode, or a null display number, gives the index, for example "4" for
		// question 4.
		return s.getLabelMode() == 3 ? (q.getDisplayNo() != null ? q.getDisplayNo() : "" + questionIx) : "" + questionIx;
	}

	/**
	 * Create paragraphs with question piping fields; dropdowns are listed
	 * separately below the question text.
	 * 
	 * Returns true if a dropdown was written.
	 */
	private boolean writePipingFields(Question q, String numStr, Document doc, PdfWriter w) throws DocumentException {

		// Prefix question text with number.
		boolean writtenDropdown = false;
		// Built the same way as the question text in renderPdf, so the number prefix shows up in
		// the first text block.
		String qTextString = StringTable.get(371869) + numStr + StringTable.get(1953) + q.getQuestionText();

		int fieldCount = q.getTagFieldCount();
		// Splitting with a negative limit keeps trailing empty blocks, so n separators give n+1
		// blocks, and addFlowParagraph reads one block more than there are fields. The split comes
		// before escape because escape rewrites this same separator string.
		String[] qTextBlocks = qTextString.split(StringTable.get(444030), -2);
		for (int i = 0; i < qTextBlocks.length; ++i)
			qTextBlocks[i] = escape(qTextBlocks[i]);

		// Extract piping fields.
		String fields[] = new String[fieldCount];
		HashMap dropdowns = new HashMap();
		// Dropdown references are this prefix plus 1, 2, …. writeDropdownGroup looks them up again
		// by the same keys, so the numbering must stay contiguous from 1.
		String refStr = StringTable.get(371869) + numStr + StringTable.get(364196);
		for (int i = 0, refIx = 1; i < fieldCount; ++i) {
			QuestionTagField f = q.getTagFieldAt(i);
			StringBuffer b = new StringBuffer();
			switch (f.getTagFieldType()) {
				case 1:
					Dropdown d = f.getDropdown();
					// refIx advances only for dropdown fields. For example, fields typed 3, 1, 1
					// get references 1 and 2.
					String ref = refStr + (refIx++);

					dropdowns.put(ref, d);
					// A dropdown field shows the dropdown label, the value label and the
					// reference, and the dropdown's items are listed after the paragraph.
					b.append(escape(d.getDropdownLabel() + StringTable.get(95584) + valueLabel.trim() + StringTable.get(369123) + ref + StringTable.get(211400)));
					writtenDropdown = true;
					break;
				case 2:
					b.append(StringTable.get(369123));
					break;
				case 3:
				case 4:
				case 5:
					// The field width is clamped to between 12 and 24 filler strings: size 5 gives
					// 12, size 30 gives 24 and size 18 stays 18.
					int gridWidth = 12 < f.getFieldSize() ? f.getFieldSize() : 12;
					gridWidth = 24 < gridWidth ? 24 : gridWidth;
					for (int j = gridWidth; j > 0; --j)
						b.append(StringTable.get(444222));
					break;
				default:
					break;
			}
			// An unknown field type leaves an empty string, which still takes a slot between text
			// blocks.
			fields[i] = b.toString();
		}

		// The flowed text goes first, then the referenced dropdown listings, then a spacer
		// paragraph in the large font.
		this.addFlowParagraph(fields, qTextBlocks, doc, questionFont, w);
		if (dropdowns.size() > 0)
			this.writeDropdownGroup(dropdowns, refStr, doc, boldFont, w);
		doc.add(this.makeParagraph(StringTable.get(369123), largeFont, 0.0f, 0.0f));

		return writtenDropdown;
	}

	/**
	 * Render a rating question into the document.
	 */
	private void writeRating(Question q, Document doc, Font font, PdfWriter w) throws DocumentException {
		QuestionRating rq = (QuestionRating) q;
		String highLabel = escape(rq.getHighLabel());
		String lowLabel = escape(rq.getLowLabel());
		String noneLabel = escape(rq.getNoneLabel());
		int ratingCount = rq.getRatingCount();
		// Create array of column headers.
		int columnCount = (Utilities.isNullOrEmpty(noneLabel) ? ratingCount : ratingCount + 1);
		String[] headers = new String[columnCount];
		for (int i = 0; i < ratingCount; ++i) {
			// Give every item in the choice array a value. Append the user-set
			// labels for high and low choices (first and last).
			headers[i] = "" + (i + 1);
			// The low label goes on the first header and the high label on the last. With a single
			// rating both end up on header "1".
			if (i == 0 && !Utilities.isNullOrEmpty(lowLabel))
				headers[0] += StringTable.get(95584) + lowLabel + StringTable.get(343201);
			if (i == ratingCount - 1 && !Utilities.isNullOrEmpty(highLabel))
				headers[ratingCount - 1] += StringTable.get(95584) + highLabel + StringTable.get(343201);
		}
		if (!Utilities.isNullOrEmpty(noneLabel))
			headers[columnCount - 1] = noneLabel;
		// Compute the column count from the widest label.
		int nCols = computeColumns(headers, font);
		ChoiceTableBase table = new ChoiceGridTable(nCols, (int) Math.ceil((double) columnCount / nCols), font, headers, compactLayout, false, false).buildTable(this.getPageSize());
		// The page breaks before the table when its first row would reach the bottom 10% of the
		// page.
		this.breakPageIfRowDoesNotFit(table, doc, w);
		doc.add(table);
		this.breakPageIfNearBottom(doc, w);
	}

	/**
	 * Write numeric field.
	 */
	private void writeNumeric(Question q, Document doc, Font font, PdfWriter w) throws DocumentException {
		QuestionNumeric nq = (QuestionNumeric) q;
		// Initialize text field with the right size.
		int gridWidth = 12 < nq.getInputLength() ? nq.getInputLength() : 12;
		gridWidth = 24 < gridWidth ? 24 : gridWidth;
		StringBuffer b = new StringBuffer();
		for (int j = gridWidth; j > 0; --j)
			b.append(StringTable.get(444222));
		String answerField = b.toString();
		// Get right and left labels.
		String left = escape(nq.getLeftLabel());
		String right = escape(nq.getRightLabel());
		// Write paragraph with answer field and labels at left and right.
		if (this.scaleLabels) {
			if (!Utilities.isNullOrEmpty(left)) {
				Paragraph l = this.makeParagraph(left, font, 0.0f, 8.0f);
				doc.add(l);
			}
			// The two empty pieces make addFlowParagraph write the field alone. The arrays are new
			// because addFlowParagraph changes the pieces it gets.
			this.addFlowParagraph(new String[] { answerField }, new String[] { "", "" }, doc, font, w);
			if (!Utilities.isNullOrEmpty(right)) {
				Paragraph r = this.makeParagraph(right, font, 8.0f, 0.0f);
				doc.add(r);
				this.breakPageIfNearBottom(doc, w);
			}
		} else {
			this.addFlowParagraph(new String[] { answerField }, new String[] { left, right }, doc, font, w);
		}
	}

	/**
	 * Render a multiple choice question into the document.
	 */
	private void writeMultipleChoice(Question q, Document doc, Font font, PdfWriter w, User user) throws DocumentException {
		OptionQuestion mq = (OptionQuestion) q;
		boolean multi = mq.isMultiple();
		int choiceCount = mq.getChoiceCount();
		String[] choiceArray = escapeAll(mq.getChoices());
		int nCols = this.computeColumns(choiceArray, font);

		// Initialize matrix of items.
		ChoiceTableBase table;
		// Single-column mode puts one choice per row, so the row count equals the choice count.
		if (this.singleColumnChoice) {
			table = new ChoiceGridTable(1, choiceCount, font, choiceArray, true, multi, false);
		} else {
			// The row count rounds up. For example, 7 choices at 3 columns give 3 rows, and the
			// last row is partly empty.
			table = new ChoiceGridTable(nCols, (int) Math.ceil((double) choiceCount / nCols), font, choiceArray, this.borderedChoices, multi, false);
		}

		// Render and write the table.
		ChoiceTableBase result = table.buildTable(this.getPageSize());
		this.breakPageIfRowDoesNotFit(result, doc, w);
		doc.add(result);
		this.breakPageIfNearBottom(doc, w);

		// Render "other" answer field.
		if (mq.getOptionAt(choiceCount - 1).getHasField()) {
			String header = answerLabel.trim();
			// The header gets the table suffix added only when it does not already end with it, so
			// it never appears twice.
			header = header.endsWith(StringTable.get(363547)) ? header : header + StringTable.get(363547);
			Paragraph hp = this.makeParagraph(header, font, 2.0f, 6.0f);
			doc.add(hp);
			// The box is twice the widest choice, capped at the page width minus 72 and floored at
			// 160. A widest choice of 50 gives 160; a widest of 300 on a 612-point page gives 540.
			float w2 = ChoiceGridTable.measureWidestOption(choiceArray, font) * 2.0f;
			w2 = w2 < getPageSize().getWidth() - 72.0f ? w2 : getPageSize().getWidth() - 72.0f;
			w2 = w2 < 160.0f ? 160.0f : w2;
			PdfPTable answerTable = new PdfPTable(1);
			PdfPCell cell = new PdfPCell();
			// The cell is empty, so only this minimum height gives the writing box its size.
			cell.setMinimumHeight(26.0f);
			answerTable.addCell(cell);
			answerTable.setTotalWidth(w2);
			answerTable.setLockedWidth(true);
			answerTable.setHorizontalAlignment(Paragraph.ALIGN_LEFT);
			doc.add(answerTable);
			doc.add(this.makeParagraph(StringTable.get(369123), largeFont, 0.0f, 0.0f));
			this.breakPageIfNearBottom(doc, w);
		}
	}

	/**
	 * Render a dropdown question into the document.
	 */
	private void writeDropdown(Question q, Document doc, Font font, PdfWriter w) throws DocumentException {
		// Same layout as multiple choice, but the labels combine item name and value, and the
		// dropdown-specific column and border settings apply.
		Dropdown d = ((DropdownQuestion) q).getDropdown();

		// Get choices.
		boolean multi = d.getMultipleOn();
		ArrayList choices = d.getDropdownItems();
		int choiceCount = choices.size();
		String[] choiceArray = this.getItemLabels(choices);
		int nCols = computeColumns(choiceArray, font);

		// Initialize matrix of choice items.
		ChoiceTableBase table;
		if (singleColumnDropdown) {
			table = new ChoiceGridTable(1, choiceCount, font, choiceArray, true, multi, false);
		} else {
			table = new ChoiceGridTable(nCols, (int) Math.ceil((double) choiceCount / nCols), font, choiceArray, borderedDropdowns, multi, false);
		}

		// Write matrix of items.
		ChoiceTableBase result = table.buildTable(this.getPageSize());
		this.breakPageIfRowDoesNotFit(result, doc, w);
		doc.add(result);
		this.breakPageIfNearBottom(doc, w);
	}

	/**
	 * Render a matrix question into the document.
	 */
	private void writeMatrix(Question q, Document doc, Font font, String numStr, PdfWriter w, String path, boolean writtenDropdown) throws DocumentException, IOException {
		MatrixQuestion mq = (MatrixQuestion) q;
		int row;
		int col;
		// Get cell matrix.
		QuestionMatrixCell[][] matrix = mq.getCells();
		// Reads the width from row 0, so the cell grid is taken as rectangular with at least one
		// row.
		int cols = matrix[0].length;
		int rows = matrix.length;
		int maxDropdowns = dropdownLimit;
	
		// Transpose the matrix, if necessary.
		boolean vertical = this.layoutMode.equals(StringTable.get(444771));
		// The transpose builds a new cols×rows grid with new[r][c] = old[c][r]; for example, a 2×3
		// grid becomes 3×2. row and col are used as temporaries to swap the two counts.
		if (transposeMatrix) {
			QuestionMatrixCell[][] tmp = matrix;
			QuestionMatrixCell[][] matrixTrans = new QuestionMatrixCell[cols][rows];
			for (int r = 0; r < cols; ++r)
				for (int c = 0; c < rows; ++c)
					matrixTrans[r][c] = tmp[c][r];
			matrix = matrixTrans;
			row = cols;
			col = rows;
			rows = row;
			cols = col;
		}

		// Add header, if necessary.
		if (16 < rows) {
			String header;
			if (vertical) {
				logger.info(StringTable.get(444776));
				header = verticalHeader.trim();
			} else {
				logger.info(StringTable.get(444872));
				header = horizontalHeader.trim();
			}
			header = header.endsWith(StringTable.get(364196)) ? header : header + StringTable.get(364196);
			Paragraph hp = this.makeParagraph(header, font, 8.0f, 8.0f);
			doc.add(hp);
			this.breakPageIfNearBottom(doc, w);
		}

		// Reduce font size if necessary.
		if (this.useSmallFont && 6 < rows)
			font = PrintStyles.smallFont;

		// Initialize data array.
		CellData[][] cellData = new CellData[rows][cols];
		for (int c = 0; c < cols; ++c)
			for (int r = 0; r < rows; ++r)
				cellData[r][c] = new CellData();

		// Expand each cell of the matrix.
		int ddRef = 1;
		HashMap matrixDropdowns = new HashMap();
		// Drops a trailing suffix from the number so that the reference prefix below does not
		// repeat it.
		if (numStr.endsWith(StringTable.get(364196)))
			numStr = numStr.substring(0, numStr.length() - 1);
		String refStr = StringTable.get(371869) + numStr + StringTable.get(364196);
		// The extra table string sets these references apart from the piping references already
		// printed for the same question.
		if (writtenDropdown)
			refStr = refStr + StringTable.get(156448);
		// Cells are visited column by column, so references number down each column first. With
		// four large dropdowns in a 2×2 grid, the first column gets 1 and 2 and the second gets 3
		// and 4.
		for (col = 0; col < cols; ++col)
			for (row = 0; row < rows; ++row) {
				// Select a cell.
				QuestionMatrixCell cell = matrix[row][col];
				CellData cellDatum = cellData[row][col];
				if (cell == null) {
					cellDatum.setText("");
				} else {
					// For each possible type...
					int type = cell.getType();
					cellDatum.setType(type);
					switch (type) {
						case 1:
							cellDatum.setText(escape(cell.getLabel()));
							break;
						case 2:
							Dropdown d = cell.getDropdown();
							cellDatum.setDropdown(d);
							String choiceLabel = escape(d.getDropdownLabel());
							int choiceItemCount = d.getDropdownItems().size();
							// Only dropdowns longer than dropdownLimit get a reference added to
							// their label and a listing below the matrix. The rest keep just their
							// label, and the limit is also passed to ChoiceMatrixTable.
							if (maxDropdowns < choiceItemCount) {
								String ref = refStr + (ddRef++);
								matrixDropdowns.put(ref, d);
								// A non-empty label gets one table string before the reference
								// text; an empty label is followed by the reference text directly.
								choiceLabel = (!Utilities.isNullOrEmpty(choiceLabel) ? choiceLabel + StringTable.get(363437) : choiceLabel) + StringTable.get(343199) + valueLabel.trim() + StringTable.get(369123) + ref + StringTable.get(343201);
							}
							cellDatum.setText(choiceLabel);
							break;
						case 8:
							// The image path is the given directory, a separator string and the
							// cell label. Any load failure is swallowed, which leaves the cell
							// with no image and no text.
							StringBuffer imageName = new StringBuffer();
							imageName.append(path).append(StringTable.get(363662)).append(cell.getLabel());
							Image cellImage;
							try {
								cellImage = Image.getInstance(imageName.toString());
								cellDatum.setImage(cellImage);
							} catch(Exception x1) {}
							break;
						default:
							break;
					}
				}
			}

		// Initialize and write matrix.
		ChoiceTableBase table = new ChoiceMatrixTable(rows, cols, font, cellData, dropdownLimit, vertical).buildTable(this.getPageSize());
		// When buildTable returns null, neither the matrix nor its dropdown listings are written.
		if (table != null) {
			this.breakPageIfRowDoesNotFit(table, doc, w);
			doc.add(table);
			this.breakPageIfNearBottom(doc, w);
			// Write dropdown contents, if necessary.
			if (matrixDropdowns.size() > 0)
				this.writeDropdownGroup(matrixDropdowns, refStr, doc, font, w);
		}
	}

	/**
	 * Write answer box for a question, if it has one.
	 */
	private void writeAnswerBox(Question q, Document doc, Font font, PdfWriter w) throws DocumentException {
		// Skip if no answer box is requested.
		if (!q.isFreeTextOn())
			return;
		// Create label.
		String label = escape(q.getFreeTextLabel());
		if (!Utilities.isNullOrEmpty(label)) {
			Paragraph p = this.makeParagraph(label, font, 2.0f, 6.0f);
			doc.add(p);
			this.breakPageIfNearBottom(doc, w);
		}
		// Create answer table.
		int lineCount = q.getFreeTextRows();
		// The cell holds two copies of the table string for each configured row. For example, 3
		// rows give 6 copies, and these set the box height.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 2 * lineCount; ++i)
			sb.append(StringTable.get(363437));
		PdfPTable answerTable = new PdfPTable(1);
		PdfPCell answerCell = new PdfPCell(new Paragraph(sb.toString()));
		answerTable.addCell(answerCell);
		// The box is fixed at 68% of the page width; on a 612-point page that is about 416 points.
		float width = getPageSize().getWidth() * 0.68f;
		answerTable.setTotalWidth(new float[] { width });
		answerTable.setLockedWidth(true);
		answerTable.setHorizontalAlignment(Paragraph.ALIGN_LEFT);
		answerTable.setSpacingAfter(LABEL_SPACING);
		doc.add(answerTable);
		this.breakPageIfNearBottom(doc, w);
	}

	/**
	 * Add title, author, and description of document.
	 */
	private void writeMetadata(Document doc, Survey s) {
		String title = escape(s.getTitle());
		if (!Utilities.isNullOrEmpty(title)) {
			doc.addTitle(title);
		}
		doc.addKeywords(StringTable.get(444735));
		doc.addCreator(StringTable.get(286748));
		doc.addAuthor(StringTable.get(444752));
	}

	public void setSetting(String key, String value) {
		this.settings.set(key, value);
	}

	/**
	 * A missing key becomes an empty string, so the trims and parses in loadSettings and the
	 * writers never see null.
	 */
	public String getSetting(String key) {
		String s = settings.get(key);
		s = s == null ? "" : s;
		return s;
	}

	/**
	 * Obtain export settings.
	 */
	private void loadSettings() {
		// Load logo path and page size.
		this.pageSizeName = getSetting(StringTable.get(444263));
		// The page size from the settings, when given, replaces whatever was passed to the
		// constructor or to setPageSize() before rendering.
		if (!Utilities.isNullOrEmpty(pageSizeName))
			this.setPageSize(PageSize.getRectangle(pageSizeName));
		String logoName = getSetting(StringTable.get(444275));
		// The logo path is built from the root directory even when no logo name is set, and is
		// handed to the footer helper as it stands.
		File logoFile = new File(SystemGlobals.getRootDirectory() + StringTable.get(363662) + logoName);
		this.logoPath = logoFile.getAbsolutePath();

		// Load layout settings.
		this.compactLayout = Utilities.parseBoolean(getSetting(StringTable.get(444294)));
		this.borderedChoices = Utilities.parseBoolean(getSetting(StringTable.get(444318)));
		this.singleColumnChoice = Utilities.parseBoolean(getSetting(StringTable.get(444344)));
		this.scaleLabels = Utilities.parseBoolean(getSetting(StringTable.get(444368)));
		this.borderedDropdowns = Utilities.parseBoolean(getSetting(StringTable.get(444393)));
		this.singleColumnDropdown = Utilities.parseBoolean(getSetting(StringTable.get(444419)));
		this.transposeMatrix = Utilities.parseBoolean(getSetting(StringTable.get(444443)));
		this.useSmallFont = Utilities.parseBoolean(getSetting(StringTable.get(444467)));
		this.layoutMode = getSetting(StringTable.get(444486));
		this.conditionTemplate = getSetting(StringTable.get(444505));
		// The default of 5 stays when the setting is missing or not an integer, because the parse
		// throws and the exception is ignored.
		this.dropdownLimit = 5;
		try {
			this.dropdownLimit = Integer.parseInt(getSetting(StringTable.get(444522)));
		} catch (NumberFormatException x) {
		}

		// Load user-defined strings.
		this.valueLabel = getSetting(StringTable.get(444547));
		this.answerLabel = getSetting(StringTable.get(444558));
		this.verticalHeader = getSetting(StringTable.get(444573));
		this.horizontalHeader = getSetting(StringTable.get(444590));
		this.containsLabel = getSetting(StringTable.get(444603));
		this.exactLabel = getSetting(StringTable.get(444618));
		this.rangeLabel = getSetting(StringTable.get(444630));
		this.highLabel = getSetting(StringTable.get(444644));
		this.lowLabel = getSetting(StringTable.get(444657));
		this.equalLabel = getSetting(StringTable.get(444669));
		this.notLabel = getSetting(StringTable.get(444683));
		this.greaterThanLabel = getSetting(StringTable.get(444691));
		this.lessThanLabel = getSetting(StringTable.get(444702));
		this.questionPrefix = getSetting(StringTable.get(444714));
		this.footerLeft = getSetting(StringTable.get(444721));
		this.footerRight = getSetting(StringTable.get(444729));
	}

	/* Ancillary paragraph and text composing routines. */

	private Paragraph makeAlignedParagraph(String text, Font f, int align, float spaceBefore, float spaceAfter) {
		// All paragraphs in this class come from here, so the alignment and the spacing before and
		// after are always set explicitly.
		Paragraph p = new Paragraph(text, f);
		p.setAlignment(align);
		p.setSpacingBefore(spaceBefore);
		p.setSpacingAfter(spaceAfter);
		return p;
	}

	private Paragraph makeParagraph(String s, Font f, float spaceBefore, float spaceAfter) {
		return this.makeAlignedParagraph(s, f, Paragraph.ALIGN_LEFT, spaceBefore, spaceAfter);
	}

	/**
	 * Write labels for the branch conditions of preceding questions that
	 * apply to question k.
	 */
	private void writeBranchLabels(int k, Document doc, Font font, Survey s) throws DataAccessException, DocumentException {
		// Numbering style 2 gives style 1, which puts the question prefix into the template. Every
		// other style leaves the prefix placeholder empty.
		int labelStyle = 0;

		// Map question numbering mode to style.
		switch (s.getNumberingStyle()) {
			case 1:
				labelStyle = 0;
				break;
			case 2:
				labelStyle = 1;
				break;
			default:
				break;
		}

		// Maps each branch condition object of every earlier question to its built label. HashMap
		// order is unspecified, so several labels for one question can print in any order.
		HashMap smap = new HashMap();

		// Each comparison label is trimmed and given the table suffix once, so a setting that
		// already ends with it is not doubled.
		String eqLabel = equalLabel.trim().endsWith(StringTable.get(363547)) ? equalLabel.trim() : equalLabel.trim() + StringTable.get(363547);
		String gtLabel = greaterThanLabel.trim().endsWith(StringTable.get(363547)) ? greaterThanLabel.trim() : greaterThanLabel.trim() + StringTable.get(363547);
		String ltLabel = lessThanLabel.trim().endsWith(StringTable.get(363547)) ? lessThanLabel.trim() : lessThanLabel.trim() + StringTable.get(363547);

		// For each question preceding this one...
		for (int i = 1; i < k; ++i) {

			// Select the question.
			Question q = s.getQuestion(i);

			// Branch conditions are read through the option count and option accessor of each
			// earlier question.
			int qType = q.getQuestionType();
			int bCondCount = q.getOptionCount();

			// Is there at least one branch condition.
			if (bCondCount > 0) {

				// For each branch condition...
				for (int bCond = 0; bCond < bCondCount; ++bCond) {

					BranchCondition bc = q.getOption(bCond);
					int condType = bc.getConditionType();
					StringBuffer b = new StringBuffer();

					switch (qType) {

						// For rating questions, condition 0 uses the low label and condition 1 the
						// high label, each followed by the selected rating numbers.
						case 1:
							// Construct branch label based on condition.
							boolean[] ratings = ((BranchRating) bc).getSelectedRatings();
							String vals = this.describeSelectedValues(ratings);
							switch (condType) {
								case 0:
									b.append(lowLabel.trim() + StringTable.get(369123)).append(vals);
									break;
								case 1:
									b.append(highLabel.trim() + StringTable.get(369123)).append(vals);
									break;
								default:
									break;
							}
							break;

						// For numeric questions, range mode 1 prints values and mode 2 prints
						// counts. Condition 0 shows the to-side, 1 the from-side and 2 both inside
						// the range delimiters; other modes add nothing.
						case 2:
							// Construct branch label based on condition.
							int rangeType = ((QuestionNumeric) q).getRangeMode();
							BranchMatrixCondition bmc = (BranchMatrixCondition) bc;
							switch (condType) {
								case 0:
									if (rangeType == 1) {
										b.append(exactLabel.trim() + StringTable.get(369123)).append(bmc.getToValue());
									} else if (rangeType == 2) {
										b.append(exactLabel.trim() + StringTable.get(369123)).append(bmc.getToCount());
									}
									break;
								case 1:
									if (rangeType == 1) {
										b.append(containsLabel.trim() + StringTable.get(369123)).append(bmc.getFromValue());
									} else if (rangeType == 2) {
										b.append(containsLabel.trim() + StringTable.get(369123)).append(bmc.getFromCount());
									}
									break;
								case 2:
									if (rangeType == 1) {
										b.append(rangeLabel.trim() + StringTable.get(425774)).append(bmc.getFromValue()).append(StringTable.get(193264)).append(bmc.getToValue()).append(StringTable.get(193262));
									} else if (rangeType == 2) {
										b.append(rangeLabel.trim() + StringTable.get(425774)).append(bmc.getFromCount()).append(StringTable.get(193264)).append(bmc.getToCount()).append(StringTable.get(193262));
									}
									break;
								default:
									break;
							}
							break;

						// For condition 0 on option questions, multiple-answer questions use the
						// equal label and single-answer questions the not label.
						case 3:
							// Construct branch label based on condition.
							boolean[] options = ((BranchMultiple) bc).getSelectedOptions();
							String values = this.describeSelectedValues(options);

							switch (condType) {
								case 0:
									if (((OptionQuestion) q).isMultiple()) {
										b.append(eqLabel + StringTable.get(369123)).append(values);
									} else {
										b.append(notLabel.trim() + StringTable.get(369123)).append(values);
									}
									break;
								case 1:
									b.append(ltLabel + StringTable.get(369123)).append(values);
									break;
								case 2:
									b.append(gtLabel + StringTable.get(369123)).append(values);
									break;
								default:
									break;
							}
							break;

						case 4:
							// Construct branch label based on condition.
							boolean[][] grid = ((BranchMatrix) bc).getSelectedCells();
							String selectedValues = this.describeSelectedCells(grid);

							switch (condType) {
								case 0:
									b.append(eqLabel + StringTable.get(369123)).append(selectedValues);
									break;
								case 1:
									b.append(ltLabel + StringTable.get(369123)).append(selectedValues);
									break;
								case 2:
									b.append(gtLabel + StringTable.get(369123)).append(selectedValues);
									break;
								default:
									break;
							}
							break;

						case 5:
							// Construct branch label based on condition.
							String value = ((BranchDropdown) bc).getSelectedValue().toString();
							switch (condType) {
								case 0:
									b.append(eqLabel + StringTable.get(369123)).append(value);
									break;
								case 1:
									b.append(ltLabel + StringTable.get(369123)).append(value);
									break;
								case 2:
									b.append(gtLabel + StringTable.get(369123)).append(value);
									break;
								default:
									break;
							}
							break;

						default:
							break;
					}

					// Append question number label.
					b.append(numberLabel(s, i));

					// Map the label to the condition.
					smap.put(bc, b.toString());
				}
			}
		}

		// Add labels to document.
		if (smap.size() > 0) {
			// Check each condition applied to the current question.
			Iterator iter = smap.keySet().iterator();
			// Only conditions whose appliesTo(k) is true are printed, so a question shows just the
			// branches that lead to it.
			while (iter.hasNext()) {
				BranchCondition bc = (BranchCondition) iter.next();
				if (bc.appliesTo(k)) {
					// Assign the right keyword to the question number.
					String labelTemplate = this.conditionTemplate;
					// Each placeholder is replaced once. quoteReplacement makes dollar signs and
					// backslashes in labels literal instead of group references.
					labelTemplate = labelTemplate.replaceFirst(StringTable.get(444243), Matcher.quoteReplacement(labelStyle == 0 ? "" : this.questionPrefix.trim()));
					// Split the label into its two parts.
					String doubleLabel = (String) smap.get(bc);
					// The split falls after the last closing string: the first part is the
					// condition with its closing string, and the second is the question number
					// appended after it. If the closing string is absent, lastIndexOf gives -1, so
					// the first part is empty and the second is the whole label.
					String firstQuest = doubleLabel.substring(0, doubleLabel.lastIndexOf(StringTable.get(193262)) + 1);
					String secondQuest = doubleLabel.substring(doubleLabel.lastIndexOf(StringTable.get(193262)) + 1);
					labelTemplate = labelTemplate.replaceFirst(StringTable.get(444251), Matcher.quoteReplacement(firstQuest));
					labelTemplate = labelTemplate.replaceFirst(StringTable.get(444257), Matcher.quoteReplacement(secondQuest));
					// Insert label into document.
					Paragraph p = this.makeParagraph(labelTemplate, font, 0.0f, 0.0f);
					doc.add(p);
				}
			}
		}
	}

	/**
	 * Describe a set of Boolean values as a conditional.
	 */
	private String describeSelectedValues(boolean[] b) {
		// Starts with the opening string and appends each selected 1-based index followed by a
		// separator. Cutting at the last separator removes the trailing one before the closing
		// string; for {false, true, true} the result is opening, 2, separator, 3, closing.
		StringBuffer s = new StringBuffer(StringTable.get(193260));
		for (int i = 0; i < b.length; ++i)
			if (b[i])
				s.append("" + (i + 1) + StringTable.get(193264));
		String svals = s.toString();
		String result = svals.substring(0, svals.lastIndexOf(StringTable.get(193264))) + StringTable.get(193262);
		return result;
	}

	/**
	 * Describe a matrix of Boolean values.
	 */
	private String describeSelectedCells(boolean[][] b) {
		// Walks columns first, adding one 1-based row/column entry per selected cell. The text
		// from the last separator on is cut only when a separator is present, so an empty
		// selection gives just the opening and closing strings.
		StringBuffer s = new StringBuffer(StringTable.get(193260));
		for (int j = 0; j < b[0].length; ++j)
			for (int i = 0; i < b.length; ++i)
				if (b[i][j])
					s.append(StringTable.get(343199) + (i + 1) + StringTable.get(193264) + (j + 1) + StringTable.get(444239));
		String svals = s.toString();
		if (svals.lastIndexOf(StringTable.get(193264)) > -1)
			svals = svals.substring(0, svals.lastIndexOf(StringTable.get(193264)));
		String result = svals + StringTable.get(193262);
		return result;
	}

	/**
	 * Write dropdown groups into the document.
	 */
	private void writeDropdownGroup(HashMap dropdowns, String refStr, Document doc, Font font, PdfWriter w) throws DocumentException {
		// Keys are rebuilt as refStr plus 1 to size, so a map whose keys skip a number would give
		// a null dropdown here.
		for (int i = 0; i < dropdowns.size(); ++i) {
			// Get next dropdown.
			String ref = refStr + (i + 1);
			Dropdown d = (Dropdown) dropdowns.get(ref);
			// Get dropdown items.
			ArrayList choices = d.getDropdownItems();
			int choiceCount = choices.size();
			String[] choiceArray = this.getItemLabels(choices);
			boolean multi = d.getMultipleOn();
			int nCols = computeColumns(choiceArray, font);
			// Build dropdown item matrix.
			ChoiceGridTable table = new ChoiceGridTable(nCols, (int) Math.ceil((double) choiceCount / nCols), font, choiceArray, this.borderedDropdowns, multi, false);
			String ddLabel = escape(d.getDropdownLabel());
			// Write dropdown label.
			Paragraph ddl = this.makeParagraph(ref + StringTable.get(369123) + ddLabel, font, 8.0f, 8.0f);
			doc.add(ddl);
			// Render and write table.
			ChoiceTableBase result = table.buildTable(this.getPageSize());
			this.breakPageIfRowDoesNotFit(result, doc, w);
			doc.add(result);
			this.breakPageIfNearBottom(doc, w);
		}
	}

	/**
	 * Take dropdown items, calculate labels to display.
	 */
	private String[] getItemLabels(ArrayList choices) {
		String[] choiceArray = new String[choices.size()];
		for (int i = 0; i < choices.size(); ++i) {
			StringBuffer b = new StringBuffer();
			String name = ((DropdownItem) choices.get(i)).getItemName();
			String value = ((DropdownItem) choices.get(i)).getItemValue();
			// An item whose name equals its value shows the name once. Otherwise name and value
			// are joined by a table string, and the joined labels are escaped together at the end.
			if (name.equals(value)) {
				b.append(name);
			} else {
				b.append(name).append(StringTable.get(354425)).append(value);
			}
			choiceArray[i] = b.toString();
		}
		return escapeAll(choiceArray);
	}

	/**
	 * Given answer fields and the text pieces around them, add a flowed
	 * paragraph to the document.
	 */
	private void addFlowParagraph(String[] choices, String[] pieceArray, Document doc, Font font, PdfWriter w) throws DocumentException {
		// Calculate maximum width of row.
		float maxWidth = getPageSize().getWidth() - 72.0f;
		// Initialize paragraph.
		Chunk cp = new Chunk("", font);
		Paragraph p = new Paragraph("", font);
		// Set increased leading.
		float leading = p.getLeading();
		// Extra leading gives tagged field chunks room between lines; the page events registered
		// in renderPdf receive the generic tags.
		p.setLeading(leading + 8.0f);
		// For each answer field...
		int iter = 0;
		for (int i = 0; i < choices.length; ++i) {

			// Add the text piece before this field.
			if (!Utilities.isNullOrEmpty(pieceArray[i])) {
				// The first piece gets filler after it, and later pieces get filler on both sides.
				// This changes the caller's array in place.
				if (i == 0) {
					pieceArray[i] = pieceArray[i] + StringTable.get(444222);
				} else {
					pieceArray[i] = StringTable.get(444222) + pieceArray[i] + StringTable.get(444222);
				}
				p.add(pieceArray[i]);
				cp.append(pieceArray[i]);
			} else {
				// An empty piece adds nothing before the first field and a table string between
				// later fields.
				String piece = iter == 0 ? "" : StringTable.get(444225);
				p.add(piece);
				cp.append(piece);
			}

			// Tag the chunk of the answer field.
			String choice = choices[iter];
			// A one-character field gets a different generic tag from longer fields.
			String tag = choice.length() == 1 ? StringTable.get(395253) : StringTable.get(444229);
			Chunk choiceChunk = new Chunk(choice, font);
			choiceChunk.setGenericTag(tag);

			// Wrap to next line if necessary.
			cp.append(choice);
			// The remainder is the width used on the current line. If it is smaller than the
			// field, the field crossed a line edge. With a 540-point line, a running width of 560
			// and a 40-point field give 20 < 40, so a line break is added and measuring restarts
			// from the field; a running width of 300 does not break.
			if (cp.getWidthPoint() % maxWidth < choiceChunk.getWidthPoint()) {
				p.add(StringTable.get(363437));
				cp = new Chunk(choice, font);
			}

			// Write choice.
			p.add(choiceChunk);
			iter++;
		}
		String pieceEnd;
		// Reads one more piece than there are fields, so pieceArray must have choices.length + 1
		// entries.
		pieceEnd = pieceArray[choices.length];
		if (!Utilities.isNullOrEmpty(pieceEnd)) {
			p.add(StringTable.get(444222) + pieceEnd);
		}
		doc.add(p);
	}

	/**
	 * Write the item text at the given index of a page.
	 */
	private void writeItemText(SurveyPage p, int itemIx, Document doc, PdfWriter w) throws DocumentException, IOException {
		// An index outside the page's items is ignored, so callers can ask for slots that may not
		// exist.
		if (0 <= itemIx && itemIx < p.getItemCount()) {
			String itemText = p.getItemText(itemIx);
			// If there is text at this index...
			if (!Utilities.isNullOrEmpty(itemText)) {

				if (itemText.indexOf(StringTable.get(283924)) == -1) {
					// Write text as one paragraph.
					Paragraph para = this.makeParagraph(escape(itemText), itemFont, 18.0f, 0.0f);
					doc.add(para);
				} else {
					// Write text with formatting.
					BufferedReader reader = new BufferedReader(new StringReader(itemText));
					ArrayList xhtmlItems;
					try {
						// If HTML parsing fails with a wrapped IOException, the text falls back to
						// a plain paragraph with its tags stripped; any other wrapped exception is
						// rethrown.
						xhtmlItems = HTMLWorker.parseToList(reader, new StyleSheet());
						for (int i = 0; i < xhtmlItems.size(); ++i)
							doc.add((Element) xhtmlItems.get(i));
					} catch (ExceptionConverter x) {
						if (x.getException() instanceof java.io.IOException) {
							doc.add(this.makeParagraph(escape(Util.removeHTMLTags(itemText)), itemFont, 18.0f, 0.0f));
						} else {
							throw x;
						}
					}
				}
				this.breakPageIfNearBottom(doc, w);
			}
		}
	}

	/**
	 * Write heading for page x.
	 */
	private void writeItemHeading(int pageIx, Document doc, Survey s) throws DocumentException {
		ArrayList pages = s.getPages();
		SurveyPage p = (SurveyPage) pages.get(pageIx);
		SurveyPage ppage = null;
		if (pageIx > 0)
			ppage = (SurveyPage) pages.get(pageIx - 1);
		float leading = 0.0f;
		// If there is a heading...
		String head = escape(p.getTitle());
		if (!Utilities.isNullOrEmpty(head)) {
			// Add margin to separate the heading from the previous
			// paragraph.
			if (ppage != null && !ppage.isPageBreak())
				leading = LABEL_SPACING;
			Paragraph q = this.makeAlignedParagraph(head, headingFont, Paragraph.ALIGN_CENTER, leading, 10.0f);
			doc.add(q);
		}
	}

	/**
	 * Calculate the number of columns for a choice item array.
	 */
	private int computeColumns(String[] choiceArray, Font font) {
		// Usable width is (page width − 72) × 0.95. On a 612-point page that is 513, and a widest
		// label of 100 gives 513 / 122 = 4.2, so 4 columns. The result is never below 1.
		float maxWidth = PAGE_MARGIN * 2;
		maxWidth = (float) ((getPageSize().getWidth() - maxWidth) * 0.95);
		float maxLabelWidth = ChoiceGridTable.measureWidestOption(choiceArray, font);
		int nCols = (int) (maxWidth / (maxLabelWidth + MIN_COL_WIDTH + COL_H_PADDING));
		return nCols > 1 ? nCols : 1;
	}

	/**
	 * If writer is near the bottom of the page, insert page break.
	 */
	private void breakPageIfNearBottom(Document doc, PdfWriter w) {
		// getVerticalPosition(false) measures from the page bottom. The page breaks when less than
		// 16% of the height is left, about 127 points on a 792-point page.
		float currentY = w.getVerticalPosition(false);
		if (currentY < (float) (this.getPageSize().getHeight() * 0.16))
			doc.newPage();
	}

	/**
	 * If current row does not fit bottom of page, insert page break.
	 */
	private void breakPageIfRowDoesNotFit(ChoiceTableBase table, Document doc, PdfWriter w) {
		// The page breaks when the first row would end below 10% of the page height. On a
		// 792-point page that is 79.2, so y = 150 with an 80-point row leaves 70 and breaks.
		float currentY = w.getVerticalPosition(false);
		float height = this.getPageSize().getHeight() * 0.1f;
		float yPlusHeight = currentY - table.getRowHeight(0);
		if (yPlusHeight < height)
			doc.newPage();
	}

	/**
	 * Clean up text for output to the PDF.
	 */
	protected static String escape(String text) {
		// Null or empty text is returned as it is. Each table string is used as a regex pattern by
		// replaceAll, and one of the replacements rewrites the piping separator, which is why
		// writePipingFields splits its text before escaping.
		if (!Utilities.isNullOrEmpty(text)) {
			text = text.replaceAll(StringTable.get(137746), "").replaceAll(StringTable.get(254017), StringTable.get(2873)).replaceAll(StringTable.get(254022), StringTable.get(2875)).replaceAll(StringTable.get(444030), StringTable.get(369123)).replaceAll(StringTable.get(365891), "").replaceAll(StringTable.get(2738), StringTable.get(369123)).replaceAll(StringTable.get(254027), StringTable.get(444043)).replaceAll(StringTable.get(444047), StringTable.get(192477)).replaceAll(StringTable.get(254033), StringTable.get(192450)).replaceAll(StringTable.get(444054), StringTable.get(343199)).replaceAll(StringTable.get(444060), StringTable.get(343201)).replaceAll(StringTable.get(371566), StringTable.get(369123));
		}
		return text;
	}

	protected static String[] escapeAll(String[] values) {
		// Returns null for a null or empty array, and otherwise a new array with every element
		// escaped.
		String[] result = null;
		if (values != null && values.length > 0) {
			result = new String[values.length];
			for (int i = 0; i < values.length; ++i)
				result[i] = escape(values[i]);
		}
		return result;
	}

}
