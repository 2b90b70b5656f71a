/*
 * Writes one survey report document to an output stream as text assembled from StringTable
 * fragments. exportSurvey opens the document through ReportManager and drives a fixed order:
 * opening fragment, header, survey-level properties, metadata, translations, questions, charts,
 * groups, closing fragment. Every helper writes straight to the same stream, so output order is
 * call order. The survey proxy supplies only the poll report id check, question indexes and group
 * row numbers, while all exported values come from the document. The property-style helpers skip
 * null or empty values, so such entries are absent from the output instead of being written empty.
 */
package survey.xml;

import app.report.ChartAttributes;
import app.report.ReportSpec;
import app.report.ReportManager;
import app.report.SurveyDocument;
import app.report.ValueStore;
import app.filter.TypedArray;
import app.strings.StringTable;

import com.bridalix.survey.business.CellValueRange;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.ValidatorSettings;
import com.bridalix.survey.util.ChartSettings;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.StringMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

public class SurveyExporter {

	/**
	 * Writes the survey with the given id to the stream.
	 */
	protected static void exportSurvey(long surveyId, User2 user, SurveyProxy survey, OutputStream stream) throws ImportException {
    	
		try {
			
			// The document is opened by id; the survey argument is used later only to turn
			// question ids into indexes and row numbers.
			SurveyDocument doc = ReportManager.openReport(user, surveyId, 0);
			
			// Prefix passed to every top-level property helper; charts and groups use a different
			// prefix of their own.
			String el = StringTable.get(277858);
			
			// The opening fragment goes out first and the closing one last, so a failure midway
			// leaves the stream holding only a partial document.
			Utilities.write(stream, StringTable.get(277861));
			
			// Export the survey itself
			
			Utilities.write(stream, StringTable.get(277873));
			Utilities.write(stream, doc.getHeader());
			Utilities.write(stream, StringTable.get(277897));
			
			Utilities.write(stream, StringTable.get(277916));
			// This writes true only when the survey's getPollReportId() equals the exported id.
			Utilities.write(stream, "" + (survey.getPollReportId() == surveyId));
			Utilities.write(stream, StringTable.get(277931));
						
			// Numbers and booleans are turned into strings by concatenation, so they are never
			// empty and are always written; notes, subtitle and other text values can be skipped.
			writeProperty(el, StringTable.get(271798), "" + doc.getRequired(), stream);
			writeProperty(el, StringTable.get(271816), "" + doc.getActive(), stream);
			writeProperty(el, StringTable.get(271824), "" + doc.getDecimal(), stream);
			writeProperty(el, StringTable.get(271848), "" + doc.getVersion(), stream);
			writeProperty(el, StringTable.get(186859), doc.getNotes(), stream);
			
			ChartSettings settings = doc.getAttributes();
			// The subtitle is written only when the document has chart settings.
			if (settings != null) {
				writeProperty(el, StringTable.get(186874), settings.getSubtitle(), stream);
			}
			
			writeProperty(el, StringTable.get(186889), "" + doc.getPublished(), stream);
			writeMetadata(el, stream, doc);
			writeTranslations(el, stream, doc);
			writeQuestions(el, survey, stream, doc);
			
			ArrayList list = doc.getItems();
			
			// Charts are written in list order, each as a self-contained block.
			for (int i = 0; i < list.size(); i++) {
				writeChart(stream, (ChartAttributes)list.get(i));
			}
			
			list = doc.getGroups();
			
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					writeGroup(survey, stream, (ReportSpec)list.get(i));
				}
			}
			
			Utilities.write(stream, StringTable.get(277947));
						
		}
		catch (Exception e) {
			// Any exception, including stream IOExceptions and cast failures on list items,
			// becomes an ImportException whose message carries the full stack trace text.
			throw new ImportException(StringTable.get(277960) + Utilities.getStackTraceAsString(e));
		}		
	}
	
	/**
	 * Footer and title go through writeProperty, error and help text are written raw between
	 * fragments only when non-empty, and each template message becomes a template property.
	 */
	private static void writeMetadata(String el, OutputStream stream, SurveyDocument doc) throws IOException {
		writeProperty(el, StringTable.get(79459), doc.getFooter(), stream);
		writeProperty(el, StringTable.get(151284), doc.getTitle(), stream);
		
		String text = doc.getErrorText();
		if (text != null && !text.equals("")) {
			Utilities.write(stream, StringTable.get(277764));
			Utilities.write(stream, text);
			Utilities.write(stream, StringTable.get(277790));
		}
		
		text = doc.getHelpText();
		if (text != null && !text.equals("")) {
			Utilities.write(stream, StringTable.get(277811));
			Utilities.write(stream, text);
			Utilities.write(stream, StringTable.get(277837));
		}
		
		HashMap map = doc.getTemplate().getMessageMap();
		
		// The message map is a HashMap, so its entries come out in no fixed order.
		for (String key : (Set<String>)map.keySet()) {
			writeTemplateProperty(el, key, (String)map.get(key), stream);
		}
	}
	
	private static void writeTranslations(String el, OutputStream stream, SurveyDocument doc) throws IOException {
		// Each key/value pair becomes one translation entry; empty values are dropped inside
		// writeTranslation.
		StringMap map = doc.getTranslations();
		
		for (String key : (Set<String>)map.keySet()) {
			writeTranslation(el, key, map.get(key), stream);
		}
	}	
	
	private static void writeQuestions(String el, SurveyProxy survey, OutputStream stream, SurveyDocument doc) throws IOException {
		
		// The written id is the question's position in the survey from indexOfQuestionId, not the
		// question id itself.
		for (long qid : (Set<Long>)doc.getQuestionMap().keySet()) {
			ValueStore vs = doc.getQuestion(qid);
			writeQuestion(el, survey.indexOfQuestionId(qid), vs, stream);
		}
	}
	
	private static void writeChart(OutputStream stream, ChartAttributes item) throws IOException {
		
		// Every chart property uses this prefix, the same one writeGroup uses.
		String el = StringTable.get(276608);
		
		Utilities.write(stream, StringTable.get(277405));
		Utilities.write(stream, StringTable.get(277425));
		Utilities.write(stream, item.getChartTitle());
		Utilities.write(stream, StringTable.get(277457));
		writeProperty(el, StringTable.get(79459), item.getChartType(), stream);
		writeProperty(el, StringTable.get(151284), item.getWarning(), stream);
		writeProperty(el, StringTable.get(271549), "" + item.getDecimals(), stream);
		writeProperty(el, StringTable.get(271566), "" + item.isVisible(), stream);
		// The flags object is written through its toString form.
		writeProperty(el, StringTable.get(271579), item.getFlags().toString(), stream);
		
		StringList list = item.getPlugins();		
		
		// Each plugin name is written as its own element in list order.
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Utilities.write(stream, StringTable.get(277483));
				Utilities.write(stream, list.get(i));
				Utilities.write(stream, StringTable.get(277505));
			}			
		}
		
		// The data set is exported only for charts that are not visible; visible charts carry
		// none.
		if (!item.isVisible()) {
			IntList list2 = item.getDataSet();
			
			if (list2 != null) {
				for (int i = 0; i < list2.size(); i++) {
					Utilities.write(stream, StringTable.get(277527));
					Utilities.write(stream, "" + list2.get(i));
					Utilities.write(stream, StringTable.get(277554));
				}			
			}			
		}
		
		// Entries inside the three attribute sections below use this second prefix; each section's
		// opening and closing fragments appear only when its map has at least one entry.
		String sEl = StringTable.get(277581);
		
		StringMap attr = item.getAttributes();
		
		if (attr != null && attr.size() > 0) {
			// a TreeMap keeps the keys sorted
			TreeMap map = new TreeMap<String, String>(attr.getMap());
			Utilities.write(stream, StringTable.get(277586));
			for (String key : (Set<String>)map.keySet()) {
				writeProperty(sEl, key, (String)map.get(key), stream);
			}
			Utilities.write(stream, StringTable.get(277611));
		}
		
		attr = item.getLabelAttributes();
		
		if (attr != null && attr.size() > 0) {
			// a TreeMap keeps the keys sorted
			TreeMap map = new TreeMap<String, String>(attr.getMap());
			Utilities.write(stream, StringTable.get(277637));
			for (String key : (Set<String>)map.keySet()) {
				writeProperty(sEl, key, (String)map.get(key), stream);
			}
			Utilities.write(stream, StringTable.get(277663));
		}
		
		attr = item.getValueAttributes();
		
		if (attr != null && attr.size() > 0) {
			// a TreeMap keeps the keys sorted
			TreeMap map = new TreeMap<String, String>(attr.getMap());
			Utilities.write(stream, StringTable.get(277690));
			for (String key : (Set<String>)map.keySet()) {
				writeProperty(sEl, key, (String)map.get(key), stream);
			}
			Utilities.write(stream, StringTable.get(277716));
		}
		
		Utilities.write(stream, StringTable.get(277743));
	}
	
	/**
	 * Writes one group: name, type, start and end times, then each ValidatorSettings item with its
	 * optional text, comparison, question row, bits and nested value ranges.
	 */
	private static void writeGroup(SurveyProxy survey, OutputStream stream, ReportSpec item) throws IOException {
		
		String el = StringTable.get(276608);
		
		Utilities.write(stream, StringTable.get(276612));
		Utilities.write(stream, StringTable.get(276631));
		Utilities.write(stream, item.getName());
		Utilities.write(stream, StringTable.get(276662));
		Utilities.write(stream, StringTable.get(276687));
		Utilities.write(stream, "" + item.getType());
		Utilities.write(stream, StringTable.get(276709));
		
		// Times are written through string concatenation, so they are always present even when
		// zero.
		writeProperty(el, StringTable.get(201573), "" + item.getStartTime(), stream);
		writeProperty(el, StringTable.get(201583), "" + item.getEndTime(), stream);
		
		ArrayList column = item.getItems();
		
		if (column != null) {
			for (int i = 0; i < column.size(); i++) {
				// Items are cast directly, so every entry in the group's item list must be a
				// ValidatorSettings.
				ValidatorSettings vSettings = (ValidatorSettings) column.get(i);
				Utilities.write(stream, StringTable.get(276731));
					
				if (vSettings.getText() != null) {
					Utilities.write(stream, StringTable.get(276756));
					Utilities.write(stream, vSettings.getText());
					Utilities.write(stream, StringTable.get(276785));
				}
				Utilities.write(stream, StringTable.get(276807));
				Utilities.write(stream, "" + vSettings.getComparison());
				Utilities.write(stream, StringTable.get(276827));
				
				Utilities.write(stream, StringTable.get(276846));
				// The flag value is looked up as a question id and written as a 1-based row, or 0
				// when no question has that id.
				Utilities.write(stream, "" + getQuestionRow(survey, vSettings.getFlag()));
				Utilities.write(stream, StringTable.get(276870));
				
				// Bits are written through their toString form only when set.
				if (vSettings.getBits() != null) {
					Utilities.write(stream, StringTable.get(276893));
					Utilities.write(stream, vSettings.getBits().toString());
					Utilities.write(stream, StringTable.get(276911));
				}
				
				ArrayList list2 = vSettings.getItems();
				
				if (list2 != null) {
					for (int i2 = 0; i2 < list2.size(); i2++) {
						
						CellValueRange vRange = (CellValueRange) list2.get(i2);
						Utilities.write(stream, StringTable.get(276928));
						
						// The min double is skipped only when it equals Double.MIN_VALUE exactly;
						// every other value, including 0.0, is written.
						if (vRange.getMinDouble() != Double.MIN_VALUE) {
							Utilities.write(stream, StringTable.get(276952));
							Utilities.write(stream, "" + vRange.getMinDouble());
							Utilities.write(stream, StringTable.get(276978));
						}
						
						if (vRange.getMaxDouble() < Double.MAX_VALUE) {
							Utilities.write(stream, StringTable.get(277002));
							Utilities.write(stream, "" + vRange.getMaxDouble());
							Utilities.write(stream, StringTable.get(277028));
						}
						
						// Long bounds are written only when strictly inside the long range: a
						// range with min Long.MIN_VALUE and max 10 writes only the max long
						// element.
						if (vRange.getMinLong() > Long.MIN_VALUE) {
							Utilities.write(stream, StringTable.get(277052));
							Utilities.write(stream, "" + vRange.getMinLong());
							Utilities.write(stream, StringTable.get(277076));
						}
						
						if (vRange.getMaxLong() < Long.MAX_VALUE) {
							Utilities.write(stream, StringTable.get(277098));
							Utilities.write(stream, "" + vRange.getMaxLong());
							Utilities.write(stream, StringTable.get(277122));
						}
						
						// Row, column and option are written only when non-negative, so -1 omits
						// them.
						if (vRange.getRow() >= 0) {
							Utilities.write(stream, StringTable.get(277144));
							Utilities.write(stream, "" + vRange.getRow());
							Utilities.write(stream, StringTable.get(277167));
						}
						
						if (vRange.getColumn() >= 0) {
							Utilities.write(stream, StringTable.get(277188));
							Utilities.write(stream, "" + vRange.getColumn());
							Utilities.write(stream, StringTable.get(277211));
						}
						if (vRange.getOption() >= 0) {
							Utilities.write(stream, StringTable.get(277232));
							Utilities.write(stream, "" + vRange.getOption());
							Utilities.write(stream, StringTable.get(277262));
						}
						// Range text is written whenever it is non-null, even when empty.
						if (vRange.getText() != null) {
							Utilities.write(stream, StringTable.get(277290));
							Utilities.write(stream, vRange.getText());
							Utilities.write(stream, StringTable.get(277313));
						}
						
						Utilities.write(stream, StringTable.get(277334));
					}
				}
				
				Utilities.write(stream, StringTable.get(277359));
			}			
		}
		
		Utilities.write(stream, StringTable.get(277385));
	}
	
	/**
	 * Same element layout as writeProperty and writeTranslation, differing only in the wrapping
	 * and name/value fragments; each structural line starts with the el prefix.
	 */
	private static void writeTemplateProperty(String el, String name, String value, OutputStream stream) throws IOException {
		
		if (value == null || value.equals(""))
			return;			
		
		Utilities.write(stream, el + StringTable.get(1726) + StringTable.get(271895) + StringTable.get(276364));
		Utilities.write(stream, el + StringTable.get(276368) + StringTable.get(270067) + StringTable.get(1728));
		Utilities.write(stream, name);
		Utilities.write(stream, StringTable.get(276564));
		Utilities.write(stream, el + StringTable.get(276368) + StringTable.get(270051) + StringTable.get(276400));
		Utilities.write(stream, value);
		Utilities.write(stream, StringTable.get(276584));
		Utilities.write(stream, el + StringTable.get(276453) + StringTable.get(271895) + StringTable.get(276364));
	}
	
	/**
	 * Translation entries are skipped when the value is null or empty, so a key with an empty
	 * translation leaves no trace.
	 */
	private static void writeTranslation(String el, String name, String value, OutputStream stream) throws IOException {
		
		if (value == null || value.equals(""))
			return;			
		
		Utilities.write(stream, el + StringTable.get(1726) + StringTable.get(271906) + StringTable.get(276364));
		Utilities.write(stream, el + StringTable.get(276368) + StringTable.get(270032) + StringTable.get(1728));
		Utilities.write(stream, name);
		Utilities.write(stream, StringTable.get(276512));
		Utilities.write(stream, el + StringTable.get(276368) + StringTable.get(270012) + StringTable.get(276400));
		Utilities.write(stream, value);
		Utilities.write(stream, StringTable.get(276536));
		Utilities.write(stream, el + StringTable.get(276453) + StringTable.get(271906) + StringTable.get(276364));
	}
	
	/**
	 * Each entry is written as an opening line, a name element, a value element and a closing
	 * line, all prefixed by el; a value of "" or null writes nothing, while "0" or "false" is
	 * written normally.
	 */
	private static void writeProperty(String el, String name, String value, OutputStream stream) throws IOException {
		if (value == null || value.equals(""))
			return;
		
		Utilities.write(stream, el + StringTable.get(1726) + StringTable.get(271443) + StringTable.get(276364));
		Utilities.write(stream, el + StringTable.get(276368) + StringTable.get(269998) + StringTable.get(1728));
		Utilities.write(stream, name);
		Utilities.write(stream, StringTable.get(276470));
		Utilities.write(stream, el + StringTable.get(276368) + StringTable.get(269983) + StringTable.get(276400));
		Utilities.write(stream, value);
		Utilities.write(stream, StringTable.get(276489));
		Utilities.write(stream, el + StringTable.get(276453) + StringTable.get(271443) + StringTable.get(276364));
	}	
	
	/**
	 * Questions without a value store or with an empty one are skipped entirely, including their
	 * enclosing element.
	 */
	private static void writeQuestion(String el, int id, ValueStore vs, OutputStream stream) throws IOException {
		
		if (!hasContent(vs))
			return;
		
		Utilities.write(stream, el + StringTable.get(1726) + StringTable.get(270585) + StringTable.get(276364));
		Utilities.write(stream, el + StringTable.get(276368) + StringTable.get(270401) + StringTable.get(1728));
		Utilities.write(stream, "" + id);
		Utilities.write(stream, StringTable.get(276371));
		Utilities.write(stream, el + StringTable.get(276368) + StringTable.get(270475) + StringTable.get(276400));
		Utilities.write(stream, vs.getText());
		Utilities.write(stream, StringTable.get(276456));
		
		// When present, the values array is written as its string form plus its type, in the same
		// layout writeArrayMap uses.
		TypedArray array = vs.getValues();
		
		if (array != null) {
			Utilities.write(stream, el + StringTable.get(276368) + StringTable.get(270411) + StringTable.get(276364));
			Utilities.write(stream, el + StringTable.get(276386) + StringTable.get(276390) + StringTable.get(276400));
			Utilities.write(stream, array.toString());
			Utilities.write(stream, StringTable.get(276411));
			Utilities.write(stream, el + StringTable.get(276386) + StringTable.get(268530) + StringTable.get(276400));
			Utilities.write(stream, "" + array.getType());
			Utilities.write(stream, StringTable.get(276429));
			Utilities.write(stream, el + StringTable.get(276449) + StringTable.get(270411) + StringTable.get(276364));
		}
		
		// The five maps are written with el extended by one more fragment, a longer prefix than
		// the question's own lines, in primary, secondary, tertiary order.
		writeValueMap(el + StringTable.get(78263), StringTable.get(270506), id, vs.getPrimaryTexts(), stream);
		writeArrayMap(el + StringTable.get(78263), StringTable.get(270518), id, vs.getPrimaryArrays(), stream);
		writeValueMap(el + StringTable.get(78263), StringTable.get(270533), id, vs.getSecondaryTexts(), stream);
		writeArrayMap(el + StringTable.get(78263), StringTable.get(270549), id, vs.getSecondaryArrays(), stream);
		writeValueMap(el + StringTable.get(78263), StringTable.get(270568), id, vs.getTertiaryTexts(), stream);

		Utilities.write(stream, el + StringTable.get(276453) + StringTable.get(270585) + StringTable.get(276364));
		
	}	
	
	/**
	 * Each map key becomes the id element and its text the value; entries with null or empty text
	 * are skipped via Utilities.isNullOrEmpty.
	 */
	private static void writeValueMap(String el, String tag, int id, StringMap map, OutputStream stream) throws IOException {
		
		for (String key : (Set<String>)map.keySet()) {
			
			String val = map.get(key);
			
			if (Utilities.isNullOrEmpty(val))
				continue;
			
			Utilities.write(stream, el + StringTable.get(1726) + tag + StringTable.get(276364));
			Utilities.write(stream, el + StringTable.get(276368) + StringTable.get(270401) + StringTable.get(1728));
			Utilities.write(stream, key);
			Utilities.write(stream, StringTable.get(276371));
			Utilities.write(stream, el + StringTable.get(276368) + StringTable.get(270475) + StringTable.get(276400));
			Utilities.write(stream, val);
			Utilities.write(stream, StringTable.get(276456));
			Utilities.write(stream, el + StringTable.get(276453) + tag + StringTable.get(276364));
		}					
	}
	
	private static void writeArrayMap(String el, String tag, int id, HashMap map, OutputStream stream) throws IOException {
		
		// Each key whose TypedArray is present produces one entry holding the array's string form
		// and type, in the same layout writeQuestion uses for its values.
		for (String key : (Set<String>)map.keySet()) {
			
			TypedArray array = null; 
			
			if (map != null)
				array = (TypedArray)map.get(key);
			
			if (array ==  null)
				continue;
			
			if (array == null)
				continue;
						
			Utilities.write(stream, el + StringTable.get(1726) + tag + StringTable.get(276364));
			Utilities.write(stream, el + StringTable.get(276368) + StringTable.get(270401) + StringTable.get(1728));
			Utilities.write(stream, key);
			Utilities.write(stream, StringTable.get(276371));
			Utilities.write(stream, el + StringTable.get(276368) + StringTable.get(270411) + StringTable.get(276364));
			Utilities.write(stream, el + StringTable.get(276386) + StringTable.get(276390) + StringTable.get(276400));
			Utilities.write(stream, array.toString());
			Utilities.write(stream, StringTable.get(276411));
			Utilities.write(stream, el + StringTable.get(276386) + StringTable.get(268530) + StringTable.get(276400));
			Utilities.write(stream, "" + array.getType());
			Utilities.write(stream, StringTable.get(276429));
			Utilities.write(stream, el + StringTable.get(276449) + StringTable.get(270411) + StringTable.get(276364));
			Utilities.write(stream, el + StringTable.get(276453) + tag + StringTable.get(276364));
		}					
	}	

	/**
	 * Returns true if the value store exists and is not empty.
	 */
	private static boolean hasContent(ValueStore existing) {
		
		// A missing store counts as no content, the same as an empty one.
		if (existing == null)
			return false;
		
		if (!existing.isEmpty())
			return true;
		
		return false;
	}
	
	/**
	 * Translate question ids into row numbers within session list.
	 * Returns 0 if the question is not in the list.
	 */
	private static int getQuestionRow(SurveyProxy survey, long id) {
		
		ArrayList list = survey.getQuestions();
		
		for (int i = 0; i < list.size(); i++) {
			if (((Question)list.get(i)).getQuestionId() == id)
				return i + 1;
		}
		
		return 0;		
	}
}
