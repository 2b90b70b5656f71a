/*
 * Fills a report document with counts and statistics from a survey definition and its stored
 * responses. fillReport is the entry point. It validates the report and records respondent and
 * invitation counts in the report's debug data. It then walks each chart's dataset of question
 * indices and builds one chart item per question, or a single crosstab item when chart flag 3 is
 * set. Each per-question builder picks an element by type code, has a store loader fill it, lets
 * AuditLog compute statistics, and only then builds option lists from the filled data. The flags
 * integrated and weighted, the survey id and the respondent count start are fixed once and passed
 * down unchanged.
 */
package app.report;

import app.exception.SurveyException;
import strings.StringTable;
import app.filter.SequenceCounter;

import app.survey.store.CrosstabStatistics;
import app.survey.store.EssayResponseCounter;
import app.survey.store.MatrixCountDao;
import app.survey.store.MultipleOptionLoader;
import app.survey.store.ReportDao;
import app.survey.store.ResponseCounts;
import app.survey.store.ResponseLoader;
import app.survey.store.ResponseTextLoader;
import app.survey.store.StatisticsLoader;

import survey.model.Chart2;
import survey.model.Element2;
import survey.model.Form;
import survey.model.Grid;
import survey.model.ItemList;
import survey.model.Matrix;
import survey.model.Option;
import survey.model.Question2;
import survey.model.Range;
import survey.model.RatingQuestion;
import survey.model.ScaleQuestion;
import survey.model.Section;
import survey.model.TextQuestion;

import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.util.DoublePairList;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

// 報表建置器類別
// 從Survey定義資料庫中擷取資料，以填充報表文件結構
public class ReportBuilder
{
    /**
     * Class-level logger; buildItemValues writes to it before rethrowing a failure from a tag
     * field builder.
     */
    static protected final Logger logger = Logger.getLogger(StringTable.get(184930)); 

    // 填充報表
    public static void fillReport(SurveyDocument report) throws SurveyException
    {
	// These three values are read before clearFlags runs and then handed unchanged to every
	// builder. timestamp holds the report's survey id, the same value some loaders get directly
	// from report.getSurveyId().
	boolean integrated = report.getRequired();
	boolean weighted = report.getGroupCount() > 0;
	long timestamp = report.getSurveyId();
	report.clearFlags();
	
	// Each entry is cast to ChartAttributes in the main loop, so the list must hold only that
	// type.
	ArrayList items = report.getItems();
	
	// 根據定義標識符取得問卷
	SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), 
						report.getDefinitionId());
	// Validation comes after the survey lookup but before any debug count is written. A failing
	// report throws SurveyException whose message includes the draft or non-draft status text and
	// the survey id.
	if(!report.validate()) {
	    String status = report.isDraft()? StringTable.get(334863) : StringTable.get(334868);
	    throw new SurveyException(StringTable.get(334878) + status + 
				      StringTable.get(334921) + timestamp + 
				      StringTable.get(334930));
	}
	// Starts as the survey's stored respondent count and keeps that value unless the weighted
	// branch replaces it.
	long start = survey.getStoredRespondentCount();
	// With weighted reports the start comes from the report's own debug data after loadRespondentCounts.
	// Otherwise the survey's stored and completed counts are written into it, so start flows in
	// opposite directions in the two branches.
	if (weighted) {
	    ReportDao dao = new ReportDao();
	    dao.loadRespondentCounts(report);
	    start = report.getDebug().getEndTime();
	}
	else {
	    report.getDebug().setEndTime(start);
	    report.getDebug().setTotalResponses(survey.getCompletedRespondentCount()); 
	}
	// Both branches end with the completed-responses slot holding the survey's in-progress
	// respondent count.
	report.getDebug().setCompletedResponses(survey.getInProgressRespondentCount());
	
	InvitationManager invitationManager = InvitationManager.getInstance();
	// Invitation figures are set only when the survey has at least one invitation id. Otherwise
	// the abandoned count and status are zeroed, and the start time keeps its earlier value.
	if(invitationManager.getInvitationIds(survey.getSurveyId()).size() > 0) {
	    // 設置收件者列表回應率
	    long total = Invitation.countRespondedInvitees(survey.getSurveyId());
	    long count = Invitation.countPendingInvitees(survey.getSurveyId());
	    // The responded count goes into the abandoned-responses slot and the pending count into
	    // the start-time slot.
	    report.getDebug().setAbandonedResponses(total);
	    report.getDebug().setStartTime(count);
	    // Status is the pending share of responded invitees as a whole percentage, using integer
	    // division. For example, 3 pending of 12 responded gives (3*100)/12 = 25.
	    if(count > 0)
		report.getDebug().setStatus((int) ((count * 100) / total));
	    else report.getDebug().setStatus(0);
	}
	else {
	    // 沒有邀請時重置收件者列表統計
	    report.getDebug().setAbandonedResponses(0);	
	    report.getDebug().setStatus(0);
	}
	// Template prefix that is joined with each question's number to name chart items.
	String prompt = report.getTemplate().getMessageQ();

	// Each chart is filled in place; its dataset lists question indices into the survey.
	for(int t = 0; t < items.size(); t++) {
	    ChartAttributes chart = (ChartAttributes) items.get(t);
	    IntList dataset = chart.getDataSet();
	    // j advances only when an item is stored, so in the single-question branch each dataset
	    // entry gives exactly one item.
	    int j = 0; 
	    while(j < dataset.size()) {
		int i = 0;
		String arg1 = "", arg2 = "";
		ChartItem item = new ChartItem();
		i = dataset.get(j);
		// The dataset index doubles as the shown number, except in numbering mode 3. There the
		// question's own display number is used, falling back to the index when it is null.
		Question question = survey.getQuestionAt(i);
		if(survey.getDisplayQuestionNumber() == 3) {
		    arg1 = question.getDisplayNo();
		    if(arg1 == null) arg1 = "" + i;
		}
		else arg1 = "" + i;
		// Without flag 3 the steps run in a fixed order: tag field children first, then the
		// optional flag-4 scale data as the item's style, then one parent element chosen by
		// question type.
		if(!chart.isFlagSet(3)) {
		    buildItemValues(report, question, chart, item, i, integrated, weighted, timestamp, start);
		    if(chart.isFlagSet(4))
			item.setStyle(buildQuestionData(question, integrated, weighted, timestamp));
		    Element2 element = null;
		    int type = question.getQuestionType();
		    // Question types outside 1 to 5 leave element null, so the item still gets children
		    // and names but no parent.
		    switch(type) {
			case 2: element = buildTextQuestion(report, question, 
							chart, integrated, weighted, timestamp, start); break;
			case 4: element = buildMatrix(report, 
							(QuestionMatrix) question, chart, integrated, weighted, start); break;
			case 1: element = buildEssayQuestion(report, chart, 
                                                        question, integrated, weighted, start); break;
			case 3: element = buildDropdownItems(report, question, 
							chart, integrated, weighted, timestamp, start); break;
			case 5: element = buildDropdown(report, question, 
							chart, integrated, weighted, timestamp, start); break;
		    }
		    // 如果函式返回了元素，則將其添加到項目中
		    if(element != null) {
			// The element's index records the question type it was built for.
			element.setIndex(type);
			item.setParent(element);
		    }
		    item.setName(prompt + StringTable.get(1594) + arg1);
		    item.setUnit(TextFormatter.formatText(question.getQuestionText()));
		    // The item goes to slot j, the same position as its question index in the dataset, and
		    // then j moves on.
		    chart.setItem(j++, item);
		}
		else {
		    // 兩個問題的交叉表
		    i = dataset.get(j + 1);
		    Question question2 = survey.getQuestionAt(i);
		    if(survey.getDisplayQuestionNumber() == 3) {
			arg2 = question2.getDisplayNo();
			if(arg2 == null) arg2 = "" + i;
		    }
		    else arg2 = "" + i;
		    // The crosstab matrix's visibility sets the orientation. When visible, question names
		    // the first axis and question2 the second; otherwise names, unit and format are
		    // swapped so question2 comes first.
		    Matrix piece = buildItemName(question, question2, chart, integrated, 
						weighted, timestamp, start);
		    item.setParent(piece);
		    // This branch runs on the first pass, so j is 0 and both setItem calls write slot 0.
		    chart.setItem(0, item); 
		    if(piece.isVisible()) {
			// 為第一個項目命名
			item.setName(prompt + StringTable.get(1594) + arg1);
			// 為第二個項目命名
			item.setTitle(prompt + StringTable.get(1594) + arg2);
			item.setUnit(TextFormatter.formatText(question.getQuestionText()));
			item.setFormat(TextFormatter.formatText(question2.getQuestionText()));
		    }
		    else {
			// 為第一個項目命名
			item.setName(prompt + StringTable.get(1594) + arg2);
			// 為第二個項目命名
			item.setTitle(prompt + StringTable.get(1594) + arg1);
			item.setUnit(TextFormatter.formatText(question2.getQuestionText()));
			item.setFormat(TextFormatter.formatText(question.getQuestionText()));
		    }
		    chart.setItem(j++, item); 
		    // Leaves the while loop, so a crosstab chart gets exactly one item whatever the
		    // dataset length.
		    break;
		}
	    }
	}
	// Cleared last, after every chart item has been written.
	report.setModified(false);
    }

    // 只構建一個單一問題的資料
    private static ItemList buildQuestionData(Question question, boolean integrated, boolean weighted,
					long timestamp) throws errors.SurveyException
    {
	// Loads scale response data for the whole question into a fresh ItemList. fillReport uses it
	// as the item's style when chart flag 4 is set.
	ItemList part = new ItemList();
	ResponseLoader loader = new ResponseLoader();
	loader.writeScale(question, part, integrated, weighted, timestamp);
	return part;
    }

    /**
     * Builds a Grid for a matrix question in three steps. First each non-null cell gets an element
     * chosen by cell type; then each group gets a Form; finally MatrixCountDao fills the counts
     * and AuditLog computes statistics. The cells array is indexed [column][row], matching
     * getCell(x, y). grouped tells the DAO whether any scale cell or group matrix was produced.
     */
    private static Grid buildMatrix(SurveyDocument report, QuestionMatrix question, ChartAttributes chart,
    						boolean integrated, boolean weighted, long start) throws errors.SurveyException
    {
	boolean grouped = false;
	Grid chunk = new Grid();
	chunk.setTotal(start);
	chunk.setCells(new Element2[question.getColumnCount()][question.getRowCount()]);

	LocaleMessages messages = report.getTemplate();
	// Declared outside the loops, so they keep their last assigned values from cell to cell. Only
	// the cases that build an element assign code.
	String code = null;
	String text = null;
	// 遍歷問題的所有單元格
	for(int x = 0; x < question.getColumnCount(); x++) {
	    for(int y = 0; y < question.getRowCount(); y++) {
		Element2 element = null;
		QuestionMatrixCell cell = question.getCell(x, y);
		if(cell != null) {
		    switch(cell.getType()) {
			// Dropdown cell: answer text counts for this cell are loaded before options are built,
			// because mergeExtraOptions reads the loaded ranges. Passing a null question gives
			// options without links.
			case 2: {
			    Section section = new Section();
			    ResponseTextLoader loader = new ResponseTextLoader();
			    loader.writeFormCell(question, section, x, y, integrated, weighted, report.getSurveyId());
			    Dropdown d = cell.getDropdown();
			    AuditLog.computeDropdownStatistics(section, chart, d);
			    text = report.getTemplate().getMessageM();
			    buildItemValueOptions(report, null, d, section); 
			    element = section; code = messages.getMessageDI();
			    break;
			}
			case 3: {
			    // 只處理不屬於群組或屬於類型5群組的單元格
			    QuestionMatrixGroup group = question.findGroup(x, y);
			    if(group != null && group.getGroupType() != 5) break;
			    ScaleQuestion scale = new ScaleQuestion();
			    text = report.getTemplate().getMessageJ();
			    buildScaleOptions(report, scale); 
			    scale.setAllowDecimal(true);
			    element = scale; code = messages.getMessageCI();
			    grouped = true;
			    break;
			}
			case 5: {
			    // Type-5 cells produce data only when chart flag 6 is set; otherwise they get no
			    // element.
			    if(chart.isFlagSet(6)) {
				ItemList part = new ItemList();
				ResponseLoader loader = new ResponseLoader();
				loader.writeScaleCell(question, x, y, part, integrated, weighted, report.getSurveyId());
				element = part; code = messages.getMessageSI();
			    }
			    break;
			}
			// Cases 6 and 7 differ only in chart type, 1 versus 2, which buildRangeOptions uses to
			// choose integer or decimal range labels.
			case 6: {
			    Chart2 piece = new Chart2();
			    StatisticsLoader loader = new StatisticsLoader();
			    loader.writeSectionRange(report, chart, piece, question, integrated, weighted, x, y);
			    AuditLog.computeSingleStatistics(piece, chart);
			    piece.setChartType(1);
			    text = report.getTemplate().getMessageR();
			    buildRangeOptions(report, null, piece, chart.getDecimals());
			    element = piece;
			    code = messages.getMessageFI();
			    break;
			}
			case 7: {
			    Chart2 piece = new Chart2();
			    StatisticsLoader loader = new StatisticsLoader();
			    loader.writeSectionRange(report, chart, piece, question, integrated, weighted, x, y);
			    AuditLog.computeSingleStatistics(piece, chart);
			    piece.setChartType(2);
			    text = report.getTemplate().getMessageR();
			    buildRangeOptions(report, null, piece, chart.getDecimals());
			    element = piece;
			    code = messages.getMessageFI();
			    break;
			}
		    }
		    // 插入符號標籤
		    if(code != null) {
			String match = cell.getName();
			if(!Utilities.isNullOrEmpty(match)) {
			    if(!Utilities.isNullOrEmpty(code))
				code += StringTable.get(1594);
			    code += match;
			} 
			else
			    code += StringTable.get(92506) + messages.getMessageX2() + StringTable.get(1594) + (y + 1) + 
		    		StringTable.get(186523) + messages.getMessageY() + StringTable.get(1594) + (x + 1) + StringTable.get(325);
			// Question2 elements also get text and the start count. A secondary text stored for
			// this question under the (y, x) cell key overrides the template text. ItemList
			// elements get only the caption.
			if(element instanceof Question2) {
			    ((Question2) element).setCaption(code);
			    // 如果有，設置問題文字
			    ValueStore node = report.getQuestion(question.getQuestionId());
			    if(node != null) {
				String cite = node.getSecondaryText(Utilities.cellKey(y, x));
				if(!Utilities.isNullOrEmpty(cite))
				    text = cite;
			    }
			    ((Question2) element).setText(text);
			    ((Question2) element).setLastId(start); 
			}
			else if(element instanceof ItemList) {
			    ((ItemList) element).setCaption(code);
			}
		    }
		    // Only cells that produced an element are placed; all other grid slots stay null. The
		    // element's index records the cell type.
		    if(element != null) {
			element.setIndex(cell.getType());
			chunk.setCell(x, y, element);
		    }
		}
	    }
	}
	// Chart flag 2 turns each type-1 group into one text question per row instead of a matrix, and
	// the flag is also passed to the DAO.
	boolean rows = chart.isFlagSet(2);
	// 為每個群組建置一個表單物件
	QuestionMatrixGroup[] groups = question.getGroups();
	ArrayList forms = new ArrayList();
	for(int index = 0; index < groups.length; index++) {
	    QuestionMatrixGroup group = groups[index];
	    // Group types 2 and 4 build horizontal matrices and type 3 a non-horizontal one. Type 1
	    // depends on the rows flag, and any other type adds no form. Each form's index stores its
	    // group type.
	    switch(group.getGroupType()) {
		case 1: {
		    if(rows) {
			Form section = buildGroupSection(report, chart, question, group, start, 
						integrated, weighted);
			section.setIndex(1);
			forms.add(section);
		    }
		    else {
			Form row = buildGroupMatrix(question, group, true);
			row.setIndex(1);
			forms.add(row);
			grouped = true; 
		    }
		    break;
		}
		case 2: {
		    Form row = buildGroupMatrix(question, group, true);
		    row.setIndex(2); 
		    forms.add(row);
		    grouped = true;
		    break;
		}
		case 3: {
		    Form row = buildGroupMatrix(question, group, false);
		    row.setIndex(3);
		    forms.add(row);
		    grouped = true;
		    break;
		}
		case 4: {
		    Form row = buildGroupMatrix(question, group, true);
		    row.setIndex(4);
		    forms.add(row);
		    grouped = true;
		    break;
		}
	    }
	}
	// 設置區段列表
	chunk.setRows(forms);

	// Counts are loaded only after every cell element and group form is attached, since
	// writeMatrix receives the finished grid.
	MatrixCountDao dao = new MatrixCountDao();
	dao.writeMatrix(question, chunk, grouped, integrated, rows, weighted, report.getSurveyId());
	AuditLog.computeMatrixStatistics(question, chunk, chart);
	return chunk;
    }

    // 為群組中的每一列建置一個文字問題
    private static Form buildGroupSection(SurveyDocument report, ChartAttributes chart, QuestionMatrix question, 
    		QuestionMatrixGroup group, long start, boolean integrated, boolean weighted) throws errors.SurveyException
    {
	// Group bounds are inclusive, as the loops below use <=. The Form's span fields receive the
	// end coordinates, not widths.
	int x1 = group.getStartx();
	int y1 = group.getStarty();
	int x2 = group.getEndx();
	int y2 = group.getEndy();
	// 建置表格物件
	Form form = new Form();
	form.setColumnIndex(x1);
	form.setRowIndex(y1);
	form.setColumnSpan(x2);
	form.setRowSpan(y2);

	ArrayList items = new ArrayList();
	// 群組中第一個及最後一個類型4單元格的位置
	int firstX = -1;
	int firstY = -1;
	int lastX = -1;
	int lastY = -1;
	for(int y = y1; y <= y2; y++) {
	    for(int x = x1; x <= x2; x++) {
		QuestionMatrixCell cell = question.getCell(x, y);
		if(cell != null && cell.getType() == 4) {
		    if(firstX == -1) {
			firstX = x;
			firstY = y;
		    }
		    lastX = x; 
		    lastY = y;
		}
	    }
	    
	    // One TextQuestion is built per group row, right after that row is scanned.
	    TextQuestion line = new TextQuestion();
	    line.setIndex(1);
	    line.setLastId(start);
	    line.setMultiline(false);
	    // One option per column between first and last, inclusive; type-4 cells at x=2 through x=5
	    // give 5-2+1 = 4.
	    int count = lastX - firstX + 1;
	    line.setMaxLength(count);
	    // If any column heading is missing, valid turns false, and every option label switches to
	    // its 1-based position.
	    boolean valid = true; 
	    ArrayList heads = new ArrayList();
	    for(int i = 0; i < count; i++) {
		String head = findLabelAbove(firstX + i, firstY, question);
		heads.add(head);
		if(Utilities.isNullOrEmpty(head)) valid = false;
	    }
	    // The first and last column headings become the placeholder and default text.
	    line.setPlaceholder((String)heads.get(0));
	    line.setDefaultText((String)heads.get(count - 1));
		
	    MatrixCountDao dao = new MatrixCountDao();
	    dao.loadRowCounts(question, line, firstX, lastX, lastY, integrated, weighted, report.getSurveyId());
	    AuditLog.computeRangeStatistics(line, chart);
	    String code = group.getHeading();
	    if(Utilities.isNullOrEmpty(code))
		code = group.getGroupName();
	    line.setCaption(code);
	    // The row's name is the label left of the first type-4 column on the last row. Without one
	    // it falls back to lastY - firstY + 1, so first on row 1 and last on row 3 gives 3.
	    String head = findLabel(firstX, lastY, question);
	    if(Utilities.isNullOrEmpty(head))
		head = "" + (lastY - firstY + 1);
	    line.setName(head);
	    String item = report.getTemplate().getMessageC2();
	    ValueStore node = report.getQuestion(question.getQuestionId());
	    if(node != null) {
		// The stored override is keyed by the group's start cell, so every row of the group shares
		// the same text.
		String drop = node.getTertiaryText(Utilities.cellKey(group.getStarty(), group.getStartx()));
		if(!Utilities.isNullOrEmpty(drop))
		    item = drop;
	    }
	    line.setText(item);
	    Option[] options = new Option[count];
	    for(int i = 0; i < count; i++) {
		String text = null;
		String label = (String) heads.get(i);
		// Example with a missing heading: the second column with heading Size becomes 2 followed
		// by Size inside the wrapper strings, while a column with no heading becomes just its
		// number.
		if(!valid) {
		    // 如果有缺少的標籤，則以位置編號表示
		    text = "" + (1 + i);
		    if(!Utilities.isNullOrEmpty(label))
			text += StringTable.get(92506) + label + StringTable.get(325);
		}
		else text = label;
		options[i] = new Option(text);
	    }
	    line.setOptions(options);
	    items.add(line);
	}
	form.setTextQuestions(items);
	return form;
    }

    // 為群組建置一個矩陣並放入表單中
    private static Form buildGroupMatrix(QuestionMatrix question, QuestionMatrixGroup group, boolean horizontal)
    {
	// cells, rows and columns are all indexed relative to the group's top-left corner, so cell
	// (x1, y1) lands at [0][0].
	int x1 = group.getStartx();
	int y1 = group.getStarty();
	int x2 = group.getEndx();
	int y2 = group.getEndy();
	// 建置表格物件
	Form form = new Form();
	form.setColumnIndex(x1);
	form.setRowIndex(y1);
	form.setColumnSpan(x2);
	form.setRowSpan(y2);

	// 建置矩陣
	Matrix piece = new Matrix();
	piece.setShuffled(horizontal);
	int width = x2 - x1 + 1;
	int height = y2 - y1 + 1;
	ScaleQuestion[][] cells = new ScaleQuestion[width][height];
	for(int x = x1; x <= x2; x++) {
	    for(int y = y1; y <= y2; y++) {
		int i = x - x1, j = y - y1;
		QuestionMatrixCell cell = question.getCell(x, y);
		if(cell == null) continue;
		
		ScaleQuestion scale = null;
		// Only cell types 3 and 4 become ScaleQuestion entries; null cells and other types leave
		// their slot null.
		switch(cell.getType()) {
		    case 3: {
			scale = new ScaleQuestion(); 
			break;
		    }
		    case 4: {
			scale = new ScaleQuestion(); 
			break;
		    }
		}
		if(scale != null)
		    cells[i][j] = scale;
	    }
	}
	piece.setCells(cells);
	
	// 添加列與欄的項目
	ListItem[] rows = new ListItem[width];
	ListItem[] columns = new ListItem[height];
	SequenceCounter counter = new SequenceCounter(rows.length);
	for(int x = x1; x <= x2; x++) {
	    int i = x - x1;
	    // Each label starts with the counter's next value inside the wrapper strings. Without a
	    // found label it ends with the 1-based position, so the third column reads prefix plus 3.
	    String prefix = StringTable.get(310160) + counter.next() + StringTable.get(310164), text = null;
	    text = findLabelAbove(x, y1, question);
	    if(!Utilities.isNullOrEmpty(text)) {
		text = prefix + text;
	    }
	    else text = prefix + (1 + i);
	    rows[i] = new ListItem(i, text);
	}
	counter = new SequenceCounter(columns.length);
	for(int y = y1; y <= y2; y++) {
	    int i = y - y1;
	    String prefix = StringTable.get(310160) + counter.next() + StringTable.get(310164), text = null;
	    text = findLabel(x1, y, question);
	    if(!Utilities.isNullOrEmpty(text)) {
		text = prefix + text;
	    }
	    else text = prefix + (1 + i);
	    columns[i] = new ListItem(i, text);
	}
	piece.setRows(rows);
	piece.setColumns(columns);

	form.setMatrix(piece);
	// 如果有，使用群組標題作為代碼，否則使用組名
	String code = group.getHeading();
	if(Utilities.isNullOrEmpty(code))
	    code = group.getGroupName();
	form.setCaption(code);
	return form;
    }

    // 從上方單元格中尋找文字標籤
    private static String findLabelAbove(int x, int y, QuestionMatrix question)
    {
	// Scans upward from the row above y to row 0 and returns the first non-empty label of a type-1
	// cell, with markers stripped. Returns null when there is none, including when y is 0.
	for(int yc = y - 1; yc >= 0; yc--) {
	    QuestionMatrixCell cell = question.getCell(x, yc);
	    if(cell != null && cell.getType() == 1) {
		String text = cell.getLabel();
		if(!Utilities.isNullOrEmpty(text))
		    return TextFormatter.stripMarkers(text);
	    }
	}
	return null;
    }
    
    // 從左側單元格中尋找文字標籤
    private static String findLabel(int x, int y, QuestionMatrix question)
    {
	// Scans left from the column before x to column 0 under the same rules, returning null when no
	// labeled type-1 cell exists.
	for(int xc = x - 1; xc >= 0; xc--) {
	    QuestionMatrixCell cell = question.getCell(xc, y);
	    if(cell != null && cell.getType() == 1) {
		String text = cell.getLabel();
		if(!Utilities.isNullOrEmpty(text))
		    return TextFormatter.stripMarkers(text);
	    }
	}
	return null;
    }

    /**
     * The required flag mirrors whether multiple selection is on. Counts load before options are
     * built, because mergeExtraOptions reads the loaded ranges. Stored question text overrides the
     * template default.
     */
    private static Section buildDropdown(SurveyDocument report, Question question, ChartAttributes chart, 
    	boolean integrated, boolean weighted, long timestamp, long start) throws errors.SurveyException
    {
	QuestionDropdown f = (QuestionDropdown) question;
	Dropdown d = f.getDropdown();
	Section section = new Section();
	section.setRequired(f.getDropdown().getMultipleOn());
	section.setLastId(start);
	ResponseTextLoader loader = new ResponseTextLoader();
	loader.writeForm(question, section, integrated, weighted, timestamp);
	AuditLog.computeDropdownStatistics(section, chart, d);
	String item = report.getTemplate().getMessageM();
	// 優先取得為該問題儲存的文字！
	ValueStore node = report.getQuestion(f.getQuestionId());
	if(node != null) {
	    String drop = node.getText();
	    if(!Utilities.isNullOrEmpty(drop))
		item = drop;
	}
	section.setText(item);
	buildItemValueOptions(report, f, d, section);
	return section;
    }

    /**
     * Multiple-choice question. The required flag mirrors multiple selection, and counts are
     * loaded by writeChoice before statistics and options.
     */
    private static RatingQuestion buildDropdownItems(SurveyDocument report, Question question, ChartAttributes chart, 
    	boolean integrated, boolean weighted, long timestamp, long start) throws errors.SurveyException
    {
	QuestionMultiple o = (QuestionMultiple) question;
	RatingQuestion piece = new RatingQuestion();
	piece.setRequired(o.getMultipleOn());
	piece.setLastId(start);
	MultipleOptionLoader loader = new MultipleOptionLoader();
	loader.writeChoice(question, piece, integrated, weighted, timestamp);
	// 最後一個選項帶有欄位時，加入其資料
	if(chart.isFlagSet(5) && o.getOptionCount() > 0) {
	    int index = o.getOptionCount() - 1;
	    if(o.getOption(index).getHasField()) {
		piece.setItemList(buildScaleItem(question, index, integrated, weighted, timestamp));
	    }
	}
	// Statistics are computed after the optional item list is attached.
	AuditLog.computeWeightedStatistics(piece, chart);
	String item = report.getTemplate().getMessageF2();
	// 優先取得為該問題儲存的文字！
	ValueStore node = report.getQuestion(o.getQuestionId());
	if(node != null) {
	    String drop = node.getText();
	    if(!Utilities.isNullOrEmpty(drop))
		item = drop;
	}
	piece.setText(item);
	buildOptions(report, o, piece);	
	return piece;
    }
    
    /**
     * Loads the scale data for option k of the question into a fresh ItemList.
     */
    private static ItemList buildScaleItem(Question question, int k, boolean integrated, boolean weighted, long timestamp) throws errors.SurveyException
    {
	ItemList part = new ItemList();
	ResponseLoader loader = new ResponseLoader();
	loader.writeScaleItem(question, k, part, integrated, weighted, timestamp);
	return part;
    }
    
    /**
     * Maps a rating question onto a TextQuestion. Rating level becomes the max length, min and max
     * texts the placeholder and default, the N/A switch the multiline flag, and the N/A label the
     * pattern.
     */
    private static TextQuestion buildEssayQuestion(SurveyDocument report, ChartAttributes chart, Question question, 
    	boolean integrated, boolean weighted, long start) throws errors.SurveyException
    {
	QuestionRating f = (QuestionRating) question;
	TextQuestion piece = new TextQuestion();
	piece.setMaxLength(f.getRatingLevel());
	piece.setPlaceholder(f.getMinText());
	piece.setDefaultText(f.getMaxText());
	piece.setMultiline(f.getShowNA());
	piece.setPattern(f.getNALabel());
	piece.setLastId(start);
	ResponseCounts loader = new ResponseCounts();
	loader.writeGrid(question, piece, integrated, weighted, report.getSurveyId());
	AuditLog.computeRangeStatistics(piece, chart);
	String item = report.getTemplate().getMessageC2();
	// 優先取得為該問題儲存的文字！
	ValueStore node = report.getQuestion(f.getQuestionId());
	if(node != null) {
	    String drop = node.getText();
	    if(!Utilities.isNullOrEmpty(drop))
		item = drop;
	}
	piece.setText(item);
	buildEssayOptions(report, f, piece);
	return piece;
    }

    /**
     * Numeric question: the chart type copies the numeric type, and range labels are rounded to
     * the chart's decimal count.
     */
    private static Chart2 buildTextQuestion(SurveyDocument report, Question question, ChartAttributes chart,
    	boolean integrated, boolean weighted, long timestamp, long start) throws errors.SurveyException
    {
	com.bridalix.survey.business.QuestionNumeric f = (com.bridalix.survey.business.QuestionNumeric) question;
	Chart2 piece = new Chart2();
	piece.setChartType(f.getNumericType());
	piece.setLastId(start);
	StatisticsLoader loader = new StatisticsLoader();
	loader.writeSection(report, chart, piece, question, integrated, weighted);
	AuditLog.computeSingleStatistics(piece, chart);
	String drop = report.getTemplate().getMessageR();
	// 優先取得為該問題儲存的文字！
	ValueStore node = report.getQuestion(question.getQuestionId());
	if(node != null) {
	    String item = node.getText();
	    if(!Utilities.isNullOrEmpty(item))
		drop = item;
	}
	piece.setText(drop);
	buildRangeOptions(report, f, piece, chart.getDecimals());
	return piece;
    }

    /**
     * Tag field types 4 and 5 both arrive here. Type 4 gives integer ranges (chart type 1) and any
     * other type decimal ranges (chart type 2). Stored text is looked up by the tag string.
     */
    private static Chart2 buildValueTag(SurveyDocument report, Question question, int index,
    	ChartAttributes chart, boolean integrated, boolean weighted, long timestamp, long start) throws errors.SurveyException
    {
	Chart2 piece = new Chart2();
	QuestionTagField f = question.getTagFieldAt(index);
	if(f.getTagFieldType() == 4)
	    piece.setChartType(1);
	else piece.setChartType(2); 
	piece.setLastId(start);
	
	String prefix = report.getTemplate().getMessageRW();
	piece.setCaption(prefix + StringTable.get(1594) + f.getTagString());
	StatisticsLoader loader = new StatisticsLoader();
	loader.writeSectionIndexed(report, chart, piece, question, integrated, weighted, index);
	AuditLog.computeSingleStatistics(piece, chart);
	String drop = report.getTemplate().getMessageR();
	// 優先取得為該標籤欄位儲存的文字！
	ValueStore node = report.getQuestion(question.getQuestionId());
	if(node != null) {
	    String item = node.getPrimaryText(f.getTagString());
	    if(!Utilities.isNullOrEmpty(item))
		drop = item;
	}
	piece.setText(drop);
	buildRangeOptions(report, null, piece, chart.getDecimals());
	return piece;
    }
    
    /**
     * Same as buildDropdown, but loads one tag field row and looks up stored text by the tag
     * string. Its options carry no links.
     */
    private static Section buildDropdownTag(SurveyDocument report, Question question, int index,
    	ChartAttributes chart, boolean integrated, boolean weighted, long timestamp, long start) throws errors.SurveyException
    {
	QuestionTagField f = question.getTagFieldAt(index);
	Dropdown d = question.getTagFieldAt(index).getDropdownOptions();
	Section section = new Section();
	section.setRequired(f.getDropdownOptions().getMultipleOn());
	section.setLastId(start);
	String prefix = report.getTemplate().getMessageRW();
	section.setCaption(prefix + StringTable.get(1594) + f.getTagString());
	ResponseTextLoader loader = new ResponseTextLoader();
	loader.writeFormRow(question, section, index, integrated, weighted, timestamp);
	AuditLog.computeDropdownStatistics(section, chart, d);
	String item = report.getTemplate().getMessageM();
	ValueStore node = report.getQuestion(question.getQuestionId());
	if(node != null) {
	    String drop = node.getPrimaryText(f.getTagString());
	    if(!Utilities.isNullOrEmpty(drop))
		item = drop;
	}
	section.setText(item);
	buildItemValueOptions(report, null, d, section);
	return section;
    }
    
    /**
     * Applies no stored text override: buildScaleOptions sets the template text and the two fixed
     * options.
     */
    private static ScaleQuestion buildHeadingTag(SurveyDocument report, Question question, int index,
    	ChartAttributes chart, boolean integrated, boolean weighted, long timestamp, long start) throws errors.SurveyException
    {
	QuestionTagField f = question.getTagFieldAt(index);
	ScaleQuestion piece = new ScaleQuestion();
	piece.setLastId(start);
	String prefix = report.getTemplate().getMessageRW();
	piece.setCaption(prefix + StringTable.get(1594) + f.getTagString());
	EssayResponseCounter loader = new EssayResponseCounter();
	loader.writePage(question, index, piece, integrated, weighted, timestamp);
	AuditLog.computeBinaryStatistics(piece, chart);
	buildScaleOptions(report, piece);
	return piece;
    }
    
    /**
     * Gets only a caption and scale row data; no statistics or options are computed.
     */
    private static ItemList buildImageTag(SurveyDocument report, Question question, int index,
    	boolean integrated, boolean weighted, long timestamp) throws errors.SurveyException
    {
	QuestionTagField f = question.getTagFieldAt(index);
	ItemList part = new ItemList();
	String prefix = report.getTemplate().getMessageRW();
	part.setCaption(prefix + StringTable.get(1594) + f.getTagString());
	ResponseLoader loader = new ResponseLoader();
	loader.writeScaleRow(question, index, part, integrated, weighted, timestamp);
	return part;
    }

    // 建置兩個問題的交叉表
    private static Matrix buildItemName(Question question, Question question2, ChartAttributes chart, 
    	boolean integrated, boolean weighted, long timestamp, long start) throws errors.SurveyException
    {
	Matrix piece = new Matrix();
	piece.setHeight(start);
	CrosstabStatistics crosstab = new CrosstabStatistics();
	crosstab.writePair(question, question2, piece, integrated, weighted, timestamp);
	AuditLog.mergeQuestionPair(question, question2, piece, chart);
	return piece;
    }

    // 為問題的每個標籤欄位建置子元素
    private static void buildItemValues(SurveyDocument report, Question question, ChartAttributes chart, 
    	ChartItem item, int i, boolean integrated, boolean weighted, long timestamp, long start) throws SurveyException
    {
	item.setChildren(new Element2[question.getTagFieldCount()]);
	for(int j = 0; j < question.getTagFieldCount(); j++) {
	    QuestionTagField f = question.getTagFieldAt(j);
	    Element2 element = null;
	    int type = f.getTagFieldType();
	    try {
		switch(type) {
		    case 4: element = buildValueTag(report, question, j, chart, integrated, weighted, timestamp, start); break;
		    case 5: element = buildValueTag(report, question, j, chart, integrated, weighted, timestamp, start); break;
		    case 2: element = buildHeadingTag(report, question, j, chart, integrated, weighted, timestamp, start); break;
		    case 1: element = buildDropdownTag(report, question, j, chart, integrated, weighted, timestamp, start); break;
		    case 3: element = buildImageTag(report, question, j, integrated, weighted, timestamp); break;
		}
	    }
	    catch(Exception e) {
		logger.error(StringTable.get(311632) + f.getTagString() + 
			StringTable.get(184636) + i + StringTable.get(193239) + timestamp + 
			StringTable.get(85691) + report.getDefinitionId());
		throw new SurveyException(Utilities.getStackTraceAsString(e));
	    }
	    element.setIndex(type);
	    item.setChild(j, element);
	}
    }
    
    // 從下拉選單的項目建置選項清單
    private static void buildItemValueOptions(SurveyDocument report, QuestionDropdown q, Dropdown d, Section sheet)
    {
	ArrayList list = d.getDropdownItems();
	int k = list.size();
	Option[] items = new Option[k];
	for(int j = 0; j < k; j++) {
	    DropdownItem answer = (DropdownItem) list.get(j);
	    String item = answer.getItemName();
	    String drop = answer.getItemValue();
	    if(drop == null)
		drop = item;
	    String text = TextFormatter.stripMarkers(drop);
	    String cite = null;
	    if(q != null) {
		cite = ColumnList.buildTextUrl(report, q, drop);
	    }
	    Option op = new Option(text, cite);
	    items[j] = op;
	}
	// 加入回應中出現但不在下拉選單中的值
	items = mergeExtraOptions(report, q, d, sheet, items);
	sheet.setOptions(items);
    }
    
    // 將回應中不屬於下拉選單項目的值附加到選項清單
    private static Option[] mergeExtraOptions(SurveyDocument report, QuestionDropdown q, Dropdown d, 
    			Section drop, Option[] items)
    {
	// Appends every loaded range whose name is not among the dropdown's item values, in response
	// order. Items A,B with ranges A,C give A,B,C. When nothing is extra, the input array is
	// returned as is.
	int k = items.length;
	ArrayList points = drop.getQuestions();
	String[] values = d.getItemValuesAsStringArray();
	StringList rest = new StringList();
	for(int j = 0; j < points.size(); j++) {
	    Range range = (Range) points.get(j);
	    if(!Utilities.contains(values, range.getName()))
		rest.add(range.getName());
	}
	if(rest.size() == 0) return items;
	Option[] union = new Option[k + rest.size()];
	System.arraycopy(items, 0, union, 0, k);
	for(int i = 0; i < rest.size(); i++) {
	    String text = TextFormatter.stripMarkers(rest.get(i));
	    String cite = null;
	    if(q != null) {
		cite = ColumnList.buildTextUrl(report, q, text);
	    }
	    Option op = new Option(text, cite);
	    union[k + i] = op;
	}
	return union;
    }

    // 從問題中構建選項清單
    private static void buildOptions(SurveyDocument report, QuestionMultiple q, RatingQuestion piece)
    {
	// Without option text the label falls back to the image name after the last separator string,
	// or to the whole image string when that part is empty.
	ArrayList v = q.getOptions();
	int k = v.size();
	Option[] items = new Option[k];
	for(int j = 0; j < k; j++) {
	    QuestionMultipleOption answer = (QuestionMultipleOption) v.get(j);
	    String name = answer.getText();
	    String cite = ColumnList.buildMultipleOptionUrl(report, q, j);
	    // 沒有選項文字時，使用圖片的檔案名稱
	    if(Utilities.isNullOrEmpty(name)) {
		String image = answer.getImage();
		int idx = image.lastIndexOf(StringTable.get(1716));
		name = image.substring(idx + 1);
		if(Utilities.isNullOrEmpty(name)) name = image;
	    }
	    String text = TextFormatter.stripMarkers(name);
	    Option op = new Option(text, cite);
	    items[j] = op;
	}
	piece.setOptions(items);
    }

    // 從圖表的數值範圍構建選項清單
    static private void buildRangeOptions(SurveyDocument report, com.bridalix.survey.business.QuestionNumeric q, Chart2 piece, int k)
    {
	// Each pair in the chart's style list holds a lower and upper bound rounded to k decimals. For
	// chart type 1 the upper bound is exclusive: (10, 20) reads 10 to 19, and (5, 6) collapses to
	// 5.
	DoublePairList style = piece.getStyle();
	int graph = piece.getChartType();
	int k2 = style.size();
	Option[] items = new Option[k2];
	LocaleMessages messages = report.getTemplate();
	for(int j = 0; j < k2; j++) {
	    boolean last = (j == k2 - 1);
	    double value1 = Utilities.round(style.getFirst(j), k);
	    double value2 = Utilities.round(style.getSecond(j), k);
	    StringBuffer texts = new StringBuffer();
	    String cite = null;

	    if(graph == 1) {
		// 整數範圍，上限不包含在內
		long text1 = (long) (value1);
		long text2 = (long) (value2);
		text2--;
		if(text1 == text2)
		    texts.append(text1);
		else texts.append(text1).append(StringTable.get(4672)).append(text2);
	    }
	    else {
		texts.append(value1);
		texts.append(messages.getMessageY2());
		texts.append(StringTable.get(4672));
		texts.append(value2);
		if(last) texts.append(messages.getMessageY2());
		else texts.append(messages.getMessageII());
	    }
	    // A link is built only when a numeric question is given; matrix cells and tag fields pass
	    // null.
	    if(q != null) 
		cite = ColumnList.buildRangeUrl(report, q, value1, value2);
	    Option op = new Option(texts.toString(), cite);
	    items[j] = op;
	}
	piece.setOptions(items);
    }

    // 設置量表問題的兩個選項及文字
    private static void buildScaleOptions(SurveyDocument report, ScaleQuestion scale)
    {
	// Always exactly two options, from messages S and A, plus the template J text.
	LocaleMessages messages = report.getTemplate();
	Option[] items = new Option[2];
	Option o1 = new Option(messages.getMessageS());
	Option o2 = new Option(messages.getMessageA());
	items[0] = o1;
	items[1] = o2;
	scale.setOptions(items);
	String title = messages.getMessageJ();
	scale.setText(title);
    }
    
    // 從問卷問題的行數構建選項清單，首尾選項附加提示文字
    private static void buildEssayOptions(SurveyDocument report, QuestionRating essay, TextQuestion piece)
    {
	// Builds one numbered option per rating level, plus an N/A option at index 0 when shown. k is
	// the offset that keeps numbering at 1. Level 5 with N/A gives six options: the N/A label,
	// then 1 to 5, with choice link numbers 0 to 5.
	int m = essay.getRatingLevel();
	int k = 0;
	if(essay.getShowNA()) {
	    m++;
	    k = 1;
	}
	Option[] items = new Option[m];
	if(essay.getShowNA()) {
	    String text = essay.getNALabel();
	    String cite = ColumnList.buildChoiceUrl(report, essay, 0);
	    Option op = new Option(text, cite);
	    items[0] = op;
	}
	for(int j = k; j < m; j++) {
	    String text = "" + (j + 1 - k);
	    String cite = ColumnList.buildChoiceUrl(report, essay, j + 1 - k);
	    Option op = new Option(text, cite);
	    items[j] = op;
	}
	// 設置第一個選項的文字
	String temp = items[k].getLabel();
	temp += StringTable.get(92506) + TextFormatter.stripMarkers(essay.getMinText()) + StringTable.get(325);
	items[k].setLabel(temp);
	// 設置最後一個選項的文字
	temp = items[m - 1].getLabel();
	temp += StringTable.get(92506) + TextFormatter.stripMarkers(essay.getMaxText()) + StringTable.get(325);
	items[m - 1].setLabel(temp);
	piece.setOptions(items);
    }
}
