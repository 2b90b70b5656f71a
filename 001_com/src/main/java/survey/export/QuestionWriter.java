/*
 * Serialises one survey question to an output stream as a nested series of opening strings, values
 * and closing strings. The only public-facing entry point is writeQuestion, which is protected. It
 * writes the fields every question shares and switches on the numeric question type to one of five
 * type-specific writers. It then writes tag fields, validators and free-form properties. Every
 * fragment goes through Utilities.write with the caller's stream and charset, and all fixed text
 * comes from StringTable by numeric id. Nesting depth is carried only by the indent string, which
 * grows by one StringTable step for each child section.
 */
package survey.export;

import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.xml.XmlResourceWriter;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import strings.StringTable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Holds only static methods and the static logger, so no per-instance state exists. The private
 * writers depend on writeQuestion to have written the enclosing opening string first and to write
 * the closing string after them.
 */
public class QuestionWriter {

	/**
	 * Shared by every method. It is used only behind isDebugEnabled checks, so the concatenated
	 * log messages are built only when debug output is on.
	 */
	static protected Logger log = Logger
	.getLogger(StringTable.get(199220));

	
	
	/*****************************************************************************************
	 * Write a question
	 ******************************************************************************************/
	protected static void writeQuestion (Question q, int questionNo, String indent, OutputStream out, String charset) throws IOException {
		// This debug line and the one before the return both carry questionNo and the question id.
		// Together they bracket all of this question's output, so a log shows which question a
		// failed write belonged to.
		if (log.isDebugEnabled())
			log.debug(StringTable.get(239784) + questionNo + StringTable.get(239845) + q.getQuestionId());
		
		// This opening string is written at the caller's indent. Every child section below
		// receives indent plus the StringTable step string, and the closing string at the end
		// returns to this same indent.
		Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(239852), charset);
		
		Utilities.write(out, indent, charset);
		Utilities.write(out,StringTable.get(239865),charset);
			// questionNo is written exactly as passed, converted by string concatenation, so 3
			// becomes "3". It is not compared with the question's own id.
			Utilities.write(out,""+questionNo,charset);
		Utilities.write(out, StringTable.get(239879), charset);

		// The custom id is written only when trim() leaves something. A value of " " is skipped,
		// while " a " is written untrimmed, spaces included.
		String pipingString = q.getCustomId();
		if (pipingString != null && !pipingString.trim().equals("")) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(239895), charset);
				Utilities.write(out, pipingString, charset);
			Utilities.write(out, StringTable.get(239916), charset);
		}
		Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(239933), charset);
		// The same type number written here selects the type-specific writer in the switch below.
		Utilities.write(out, ""+q.getQuestionType(), charset);
		Utilities.write(out, StringTable.get(239949), charset);
		
		Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(239967), charset);
			Utilities.write(out, q.getQuestionText(), charset);
		Utilities.write(out, StringTable.get(239992), charset);
		
		//-- write question type specific data
		switch (q.getQuestionType()) {
		// Each code from 1 to 5 casts q to a specific subclass. If the object's class does not
		// match its type code, the cast throws ClassCastException after the common fields are
		// already on the stream, so partial output remains. Any other code writes no type-specific
		// section at all.
		case 1:
			writeScaleQuestion((QuestionRating)q, indent+StringTable.get(197505), out, charset);
			break;
		case 2:
			writeTextFieldQuestion((QuestionNumeric)q, indent+StringTable.get(197505), out, charset);
			break;
		case 3:
			writeMultipleOptionQuestion((QuestionMultiple)q, indent+StringTable.get(197505), out, charset);
			break;
		case 4:
			writeMatrixQuestion((QuestionMatrix)q, indent+StringTable.get(197505), out, charset);
			break;
		case 5:
			writeDropdownQuestion((QuestionDropdown)q, indent+StringTable.get(197505), out, charset); 
			break;
		default:
			break;
		}
		
		
		// Display number, text before and text after are each optional, and both null and "" skip
		// them. Unlike the custom id above, a whitespace-only value is written.
		if (q.getDisplayNo() != null && !q.getDisplayNo().equals("")) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(240013), charset);
			Utilities.write(out, q.getDisplayNo(), charset);
			Utilities.write(out, StringTable.get(240035), charset);
		}
		if (q.getTextBefore() != null && !q.getTextBefore().equals("")) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(240053), charset);
			Utilities.write(out, q.getTextBefore(), charset);
			Utilities.write(out, StringTable.get(240076), charset);
		}

		
		if (q.getTextAfter() != null && !q.getTextAfter().equals("")) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(240095), charset);
			Utilities.write(out, q.getTextAfter(), charset);
			Utilities.write(out, StringTable.get(240117), charset);
		}

		// Layout and random id are written unconditionally, unlike the optional text fields above.
		Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(240135), charset);
		Utilities.write(out, q.getQuestionLayout(), charset);
		Utilities.write(out, StringTable.get(240153), charset);

		Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(240173), charset);
			Utilities.write(out, q.getRandomId(), charset);
		Utilities.write(out, StringTable.get(240197), charset);

		// The flag itself is always written, as true or false. Columns, rows, the optional label
		// and the maximum length follow only when it is true.
		Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(240217), charset);
			Utilities.write(out, q.isFreeTextOn()+"", charset);
		Utilities.write(out, StringTable.get(240231), charset);

		if (q.isFreeTextOn()) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(240247), charset);
				Utilities.write(out, q.getFreeTextColumns()+"", charset);
			Utilities.write(out, StringTable.get(240266), charset);
	
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(240287), charset);
				Utilities.write(out, q.getFreeTextRows()+"", charset);
			Utilities.write(out, StringTable.get(240303), charset);
			
			
			// Within the free-text block the label alone is optional; null or an empty string
			// leaves its element out.
			String newline = q.getFreeTextLabel();
			if (newline != null && !newline.equals("")) {
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(240321), charset);
					Utilities.write(out, newline, charset);
				Utilities.write(out, StringTable.get(240347), charset);
			}

			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(240369), charset);
			Utilities.write(out, q.getFreeTextMaxLength()+"", charset);
			Utilities.write(out, StringTable.get(240390), charset);
		}
		
		// Weight and upload type are written only when non-zero, so a zero value leaves the
		// element out of the output entirely.
		if (q.getWeight()!=0) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(240413), charset);
			Utilities.write(out, q.getWeight()+"", charset);
			Utilities.write(out, StringTable.get(240423), charset);
		}
		
		if (q.getUploadType()!=0) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(240435), charset);
			Utilities.write(out, q.getUploadType()+"", charset);
			Utilities.write(out, StringTable.get(240449), charset);
		}

		// The rotation and hidden flags are written only when true, so the value between their
		// strings is always "true" whenever it appears.
		if (q.getAnswerRotation()) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(240465), charset);
				Utilities.write(out, q.getAnswerRotation()+"", charset);
			Utilities.write(out, StringTable.get(240483), charset);
		}
		
		if (q.getHiddenQuestion()) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(240503), charset);
				Utilities.write(out, q.getHiddenQuestion()+"", charset);
			Utilities.write(out, StringTable.get(240521), charset);
		}
		// This optional value is tested with Utilities.isNullOrEmpty rather than the inline null
		// and "" checks used above.
		if (!Utilities.isNullOrEmpty(q.getFreeTextDataVar())) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(240541), charset);
			Utilities.write(out, q.getFreeTextDataVar(), charset);
			Utilities.write(out, StringTable.get(240569), charset);
		}
		// Tag fields, validation rules and properties come after all scalar fields, in this fixed
		// order, each one indent step deeper than the question.
		writeTagFields (q, indent+StringTable.get(197505), out, charset);
		
		writeValidationRules (q, indent+StringTable.get(197505), out, charset);
		writeProperties (q, indent+StringTable.get(197505), out, charset);
	
		//write supports offline
		if (!q.isUpToDate()) {
			// The test is inverted: the value is written only when the question is not up to date,
			// so it is always "false" here. An up-to-date question emits nothing for this field.
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(240593), charset);
			Utilities.write(out, ""+q.isUpToDate(), charset);
			Utilities.write(out, StringTable.get(240612), charset);
		}

		
		// This closing string pairs with the opening string written first, at the same indent, and
		// ends the question.
		Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(240633), charset);
		if (log.isDebugEnabled())
			log.debug(StringTable.get(240647) + questionNo + StringTable.get(239845) + q.getQuestionId());
	}




	/*****************************************************************************************
	 * Write scale elements
	 ******************************************************************************************/
	private static void writeScaleQuestion (QuestionRating q, String indent, OutputStream out, String charset) throws IOException {
		// Writes the rating section for type 1. Start level and level are always written, while
		// minimum text, maximum text, the NA label, the labels string and the data variable are
		// each optional.
		if (log.isDebugEnabled())
			log.debug(StringTable.get(239463) + q.getQuestionId());

		Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(239531), charset);
		
		Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(239542), charset);
			// Numeric values are turned into text by +"" concatenation, so a start level of 1 is
			// written as "1".
			Utilities.write(out, q.getRatingStartLevel()+"", charset);
		Utilities.write(out, StringTable.get(239562), charset);
		
		Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(239584), charset);
			Utilities.write(out, q.getRatingLevel()+"", charset);
		Utilities.write(out, StringTable.get(239600), charset);

		// Null or empty minimum and maximum texts leave their elements out; whitespace is not
		// trimmed here.
		String leftHeading = q.getMinText();
		if (leftHeading != null && !leftHeading.equals("")) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(239618), charset);
				Utilities.write(out, leftHeading, charset);
			Utilities.write(out, StringTable.get(239638), charset);
		}

		String midHeading = q.getMaxText();
		if (midHeading != null && !midHeading.equals("")) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(239654), charset);
				Utilities.write(out, midHeading, charset);
			Utilities.write(out, StringTable.get(239674), charset);
		}

		// Whether the NA label is written depends on getShowNA, not on the label's own value. The
		// label is passed through +"" like the numeric fields.
		if (q.getShowNA()) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(239690), charset);
				Utilities.write(out, q.getNALabel()+"", charset);
			Utilities.write(out, StringTable.get(239710), charset);
		}
		
		// All rating labels go out as the single string returned by getRatingLabelsString, inside
		// one element.
		String rightHeading = q.getRatingLabelsString();
		if (rightHeading != null && !rightHeading.equals("")) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(239726), charset);
				Utilities.write(out, rightHeading, charset);
			Utilities.write(out, StringTable.get(239751), charset);
		}
		
		// The same pair of string-table entries wraps the data variable in the scale, text field,
		// matrix group, matrix cell and tag field writers.
		if (!Utilities.isNullOrEmpty(q.getDataVar())) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(200533), charset);
			Utilities.write(out, q.getDataVar(), charset);
			Utilities.write(out, StringTable.get(200553), charset);
		}
		
		
		// This closing string is written at the indent received, which is already one step deeper
		// than the question's own.
		Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(239772), charset);
	}

	/*****************************************************************************************
	 * Write multiple option question elements
	 ******************************************************************************************/
	private static void writeMultipleOptionQuestion (QuestionMultiple q, String indent, OutputStream out, String charset) throws IOException {
		// Writes the header fields for type 3, then one element per option in index order. The
		// header's closing string follows the last option.
		if (log.isDebugEnabled())
			log.debug(StringTable.get(239016) + q.getQuestionId());
	
		Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(239095), charset);
			
		Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(239108), charset);
			Utilities.write(out, q.getMultipleOn()+"", charset);
		Utilities.write(out, StringTable.get(239122), charset);
		
		Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(239138), charset);
			Utilities.write(out, q.getColumnCount()+"", charset);
		Utilities.write(out, StringTable.get(239161), charset);
		
		// Extra text is optional and tested with isNullOrEmpty.
		if (!Utilities.isNullOrEmpty(q.getExtraText())) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(239186), charset);
				Utilities.write(out, q.getExtraText()+"", charset);
			Utilities.write(out, StringTable.get(239211), charset);
		}
		
		
		// getOptionCount() is evaluated on every pass. The loop index is also written as each
		// option's position, so positions in the output run 0, 1, 2 in the same order as
		// getOption.
		for (int i=0; i<q.getOptionCount(); i++) {
			QuestionMultipleOption o = q.getOption(i);
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(239232), charset);
			
			

			// Option text is optional, but the position and the layout are always written.
			String text = o.getText();
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(239244), charset);
				Utilities.write(out, i+"", charset);
			Utilities.write(out, StringTable.get(239260), charset);
			
			if (text != null  && !text.equals("")) {
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(239277), charset);
					Utilities.write(out, text, charset);
				Utilities.write(out, StringTable.get(239301), charset);
			}
			
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(239320), charset);
				Utilities.write(out, o.getLayout()+"", charset);
			Utilities.write(out, StringTable.get(239331), charset);


			// Image layout is written only together with a non-empty image, so an option without
			// an image writes no image layout at all.
			String image = o.getImage();
			if (image != null && !image.equals("")) {
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(239343), charset);
					Utilities.write(out, image, charset);
				Utilities.write(out, StringTable.get(239362), charset);
				
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(239376), charset);
					Utilities.write(out, o.getImageLayout()+"", charset);
				Utilities.write(out, StringTable.get(239392), charset);
			}
			// The has-field marker is honoured only on the last option. With 4 options only i == 3
			// can write it, and the flag on any earlier option is ignored. The value written is a
			// fixed string-table entry, not one taken from the option.
			if (i==(q.getOptionCount()-1) && o.getHasField()) {
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(239409), charset);
					Utilities.write(out, StringTable.get(68888), charset);
				Utilities.write(out, StringTable.get(239422), charset);
			}
			
			// The option-level data variable uses its own opening entry but shares the closing
			// entry used by the other data variable elements.
			if (!Utilities.isNullOrEmpty(o.getDataVar())) {
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(237611), charset);
					Utilities.write(out, o.getDataVar(), charset);
				Utilities.write(out, StringTable.get(200553), charset);
			}
			
			
			
			// This closes one option. The section closing string below runs once, after the loop,
			// so an empty option list still writes the header and its closing.
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(239436), charset);
			
		}

		Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(239449), charset);
	
	}


	/*****************************************************************************************
	 * Write text field question elements
	 ******************************************************************************************/
	private static void writeTextFieldQuestion (QuestionNumeric q, String indent, OutputStream out, String charset) throws IOException {
		// Writes the type 2 section, cast to QuestionNumeric. Output order is fixed: numeric type,
		// optional prefix label, optional postfix label, optional data variable, then field size.
		if (log.isDebugEnabled())
			log.debug(StringTable.get(238771) + q.getQuestionId());
	
	 	Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(238841), charset);
		
	 	Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(238853), charset);
			Utilities.write(out, q.getNumericType()+"", charset);
		Utilities.write(out, StringTable.get(238868), charset);
	
		// Prefix and postfix labels are skipped when null or "", without trimming.
		String leftHeading = q.getPrefixLabel();
		if (leftHeading != null && !leftHeading.equals("")) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(238885), charset);
				Utilities.write(out, leftHeading, charset);
			Utilities.write(out, StringTable.get(238909), charset);
		}
		String rightHeading = q.getPostfixLabel();
		if (rightHeading != null && !rightHeading.equals("")) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(238929), charset);
				Utilities.write(out, rightHeading, charset);
			Utilities.write(out, StringTable.get(238954), charset);
		}
		
		if (!Utilities.isNullOrEmpty(q.getDataVar())) {
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(200533), charset);
				Utilities.write(out, q.getDataVar(), charset);
			Utilities.write(out, StringTable.get(200553), charset);
		}
		
	 	// Field size is always written and always last in this section, after the optional items.
	 	Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(238975), charset);
			Utilities.write(out, q.getFieldSize()+"", charset);
		Utilities.write(out, StringTable.get(238988), charset);
	 	
	 	Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(239003), charset);
	
	}

	/*****************************************************************************************
	 * Write dropdown question elements
	 ******************************************************************************************/
	private static void writeDropdownQuestion (QuestionDropdown q, String indent, OutputStream out, String charset) throws IOException {
		// The list is serialised by XmlResourceWriter.buildDropdownXml one indent step deeper and is
		// placed between this element's opening and closing strings.
		if (log.isDebugEnabled())
			log.debug(StringTable.get(238672) + q.getQuestionId());
	
	 	Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(238744), charset);	

		// Nothing is written before the builder's result, so any indenting of the list's lines
		// comes only from the indent passed to it.
		Utilities.write(out, XmlResourceWriter.buildDropdownXml(q.getDropdown(), indent + StringTable.get(197505)).toString(), charset);
		
	 	Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(238757), charset);
	
	}

 
	/*****************************************************************************************
	 * Write matrix question elements
	 ******************************************************************************************/
	private static void writeMatrixQuestion (QuestionMatrix q, String indent, OutputStream out, String charset) throws IOException {
		// Writes the type 4 section. It writes four dimension values, then every group, then every
		// cell, so all groups come before any cell in the output.
		if (log.isDebugEnabled())
			log.debug(StringTable.get(237661) + q.getQuestionId());
	
		Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(237729), charset);
		
	 	Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(237740), charset);	
			// The column and row counts written here also bound the cell loops below, so the
			// ranges walked match the counts written. The visible row count and the hidden-rows
			// label are written as given.
			Utilities.write(out, q.getColumnCount()+"", charset);
		Utilities.write(out, StringTable.get(237761), charset);
		
	 	Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(237784), charset);	
			Utilities.write(out, q.getRowCount()+"", charset);
		Utilities.write(out, StringTable.get(237802), charset);
		
	 	Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(237822), charset);	
			Utilities.write(out, q.getVisibleRowCount()+"", charset);
		Utilities.write(out, StringTable.get(237847), charset);

	 	Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(237874), charset);	
			Utilities.write(out, q.getShowHiddenRowsLabel()+"", charset);
		Utilities.write(out, StringTable.get(237903), charset);
	
		//-- write out matrix groups first
		QuestionMatrixGroup[] mg = q.getGroups();
		// The group array is walked in order. An empty array writes no group elements, and a null
		// array would throw NullPointerException at mg.length.
		for (int i=0; i<mg.length; i++) {
			QuestionMatrixGroup g = mg[i];

		 	Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(237934), charset);
	
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(237945), charset);
			// Group id and group name are both written unconditionally. Only the heading,
			// background colour and data variable are optional.
			Utilities.write(out, g.getGroupId()+"", charset);
			Utilities.write(out, StringTable.get(237958), charset);
			
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(237972), charset);
				Utilities.write(out, g.getGroupName(), charset);
			Utilities.write(out, StringTable.get(237995), charset);
			
			String heading = g.getHeading();
			if (heading != null  && !heading.equals("")) {
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(238013), charset);
					Utilities.write(out, heading, charset);
				Utilities.write(out, StringTable.get(238039), charset);
			}

			// The group's rectangle is written as four separate values in the order start x, start
			// y, end x, end y.
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(238060), charset);
				Utilities.write(out, g.getStartx()+"", charset);
			Utilities.write(out, StringTable.get(238071), charset);

			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(238083), charset);
				Utilities.write(out, g.getStarty()+"", charset);
			Utilities.write(out, StringTable.get(238094), charset);

			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(238106), charset);
				Utilities.write(out, g.getEndx()+"", charset);
			Utilities.write(out, StringTable.get(238115), charset);

			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(238125), charset);
				Utilities.write(out, g.getEndy()+"", charset);
			Utilities.write(out, StringTable.get(238134), charset);

			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(238144), charset);
				Utilities.write(out, g.getGroupType()+"", charset);
			Utilities.write(out, StringTable.get(238158), charset);

			// The group colour check trims, so a whitespace-only colour is skipped. The cell
			// colour check below does not trim, so "  " would be written there.
			String backColor = g.getBackgroundColor();
			if (backColor != null && !backColor.trim().equals("")) {
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(238173), charset);
					Utilities.write(out, backColor, charset);
				Utilities.write(out, StringTable.get(238190), charset);
			}
			
			// Row rotation is converted to text first and always written, as true or false.
			String rowRotation = g.getRowRotationOn()+"";
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(238208), charset);
				Utilities.write(out, rowRotation, charset);
			Utilities.write(out, StringTable.get(238226), charset);
			
			if (!Utilities.isNullOrEmpty(g.getDataVar())) {
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(200533), charset);
					Utilities.write(out, g.getDataVar(), charset);
				Utilities.write(out, StringTable.get(200553), charset);
			}
			
		 	// This closes one group before the next group, or the first cell, is written.
		 	Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(238245), charset);
	
		} //-- for matrixGroup

	
		//-- now write out cells
		for (int i=0; i<q.getColumnCount(); i++) {
			// Cells are walked column by column, with rows inner. Null positions are skipped, so a
			// 2x3 grid with one null cell writes 5 cell elements, each tagged with its i and j.
			for (int j=0; j<q.getRowCount(); j++) {
				// getCell is called with the column index first and the row index second. Because
				// null cells are skipped, each cell's written i and j, not its place in the
				// output, tell where it sits in the grid.
				QuestionMatrixCell c = q.getCell(i, j);
				if (c == null)
					continue;
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(238257), charset);
	
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(238267), charset);
					Utilities.write(out, i+"", charset);
				Utilities.write(out, StringTable.get(238286), charset);
	
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(238306), charset);
					Utilities.write(out, j+"", charset);
				Utilities.write(out, StringTable.get(238322), charset);
			
				String name = c.getName();
				// The cell name is optional and tested with isNullOrEmpty.
				if (!Utilities.isNullOrEmpty(name)) {
					Utilities.write(out, indent, charset);
					Utilities.write(out, StringTable.get(238339), charset);
						Utilities.write(out, name+"", charset);
					Utilities.write(out, StringTable.get(238367), charset);
					
				}
				
				// The cell type is always written, and the same value chooses the type-specific
				// branch further down.
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(238390), charset);
					Utilities.write(out, c.getType()+"", charset);
				Utilities.write(out, StringTable.get(238409), charset);
				
				// A null or "" colour is skipped, but whitespace is written as given.
				String backgroundColor = c.getBackgroundColor();
				if (backgroundColor != null && !backgroundColor.equals("")) {
					Utilities.write(out, indent, charset);
					Utilities.write(out, StringTable.get(238429), charset);
						Utilities.write(out, backgroundColor, charset);
					Utilities.write(out, StringTable.get(238445), charset);
				}
				
				String helpText = c.getHelpText();
				if (!Utilities.isNullOrEmpty(helpText)) {
					Utilities.write(out, indent, charset);
					Utilities.write(out, StringTable.get(238462), charset);
						Utilities.write(out, helpText, charset);
					Utilities.write(out, StringTable.get(238488), charset);
				}
				
				if (!Utilities.isNullOrEmpty(c.getDataVar())) {
					Utilities.write(out, indent, charset);
					Utilities.write(out, StringTable.get(200533), charset);
						Utilities.write(out, c.getDataVar(), charset);
					Utilities.write(out, StringTable.get(200553), charset);
				}
				
				
				// Types 1, 2 and 5 to 8 add type-specific data, and every other type adds nothing.
				// For example, a type 7 cell with an empty formula writes only its field size,
				// exactly like a type 5 cell.
				switch (c.getType()) {
				case 1:
					String textColor = c.getTextColor();
					if (textColor != null && !textColor.equals("")) {
						Utilities.write(out, indent, charset);
						Utilities.write(out, StringTable.get(238571), charset);
							Utilities.write(out, textColor, charset);
						Utilities.write(out, StringTable.get(238589), charset);
					}
					// falls through: type 1 cells also write their label
				case 8:
					String label = c.getLabel();
					// Only null suppresses the label, so an empty label still writes its opening
					// and closing strings.
					if (label != null) {
						Utilities.write(out, indent, charset);
						Utilities.write(out, StringTable.get(238608), charset);
							Utilities.write(out, label, charset);
						Utilities.write(out, StringTable.get(238631), charset);
					}
					break;
				case 2:
					// Cell dropdowns are indented with a different string-table entry than the
					// other dropdown call sites in this document.
					Utilities.write(out, XmlResourceWriter.buildDropdownXml(
							c.getDropdown(), indent + StringTable.get(198907)).toString(), charset);
					break;
				case 6:
				case 7:
					if (!Utilities.isNullOrEmpty(c.getFormula())) {
						Utilities.write(out, indent, charset);
						Utilities.write(out, StringTable.get(238509), charset);
							Utilities.write(out, c.getFormula()+"", charset);
						Utilities.write(out, StringTable.get(238521), charset);
					}
					// falls through: these cells also write their field size
				case 5:
					Utilities.write(out, indent, charset);
					Utilities.write(out, StringTable.get(238534), charset);
					Utilities.write(out, c.getFieldSize()+"",charset);
					Utilities.write(out, StringTable.get(238552), charset);
	
					break;
				default:
					break;
				}
	
	
				// This closes one cell. The matrix section's closing string is written only after
				// both loops finish.
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(238649), charset);
	
			
			}
		}  //-- for
	 	Utilities.write(out, indent, charset);
		Utilities.write(out, StringTable.get(238660), charset);
	
	}


	private static void writeTagFields (Question q, String indent, OutputStream out, String charset) throws IOException {
		// Each tag field is written at the received indent with its type, its position, a
		// type-specific part, its tag string and an optional data variable. Type 1 adds dropdown
		// options one step deeper, type 2 adds nothing, and any other type, such as 3, adds a
		// field size.
		if (log.isDebugEnabled())
			log.debug(StringTable.get(200304) + q.getQuestionId());
		
		for (int i=0; i<q.getTagFieldCount(); i++) {
			QuestionTagField qt = q.getTagFieldAt(i);			
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(200390), charset);
			
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(200403),charset);
			Utilities.write(out, ""+qt.getTagFieldType(),charset);
			Utilities.write(out, StringTable.get(200419),charset);
			
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(200437), charset);
			// The position written is the loop index, so the i-th tag field is always written as
			// i.
			Utilities.write(out, ""+i,charset);
			Utilities.write(out, StringTable.get(200457), charset);
			
			switch (qt.getTagFieldType()) {
			case 1:
				Utilities.write(out, XmlResourceWriter.buildDropdownXml(qt.getDropdownOptions(), indent + StringTable.get(197505)).toString(), charset);
				break;
			case 2:
				break;
			default:
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(200479), charset);
				Utilities.write(out, qt.getFieldSize()+"", charset);
				Utilities.write(out, StringTable.get(200495), charset);
				break;
			}
						
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(200513), charset);
			// The tag string is written unconditionally, unlike the optional data variable after
			// it.
			Utilities.write(out, qt.getTagString(),charset);
			Utilities.write(out, StringTable.get(200522), charset);
						
			if (!Utilities.isNullOrEmpty(qt.getDataVar())) {
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(200533), charset);
					Utilities.write(out, qt.getDataVar(), charset);
				Utilities.write(out, StringTable.get(200553), charset);
			}
						
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(200569), charset);
		}
	}


	private static void writeValidationRules (Question q, String indent, OutputStream out, String charset) throws IOException {
		// Each validator becomes one element, written in list order. If getValidators returns
		// null, bc.size() below throws NullPointerException.
		if (log.isDebugEnabled())
			log.debug(StringTable.get(199433) + q.getQuestionId());
		
		// This is a raw list, and every element must be a Validator or the cast throws
		// ClassCastException. An empty list writes nothing.
		ArrayList bc = q.getValidators();
		for (int i=0; i<bc.size(); i++) {
			Validator o = (Validator)bc.get(i);
			
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(199522), charset);
			
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(199536),charset);
			// Target type, validator type, the target indexes and the long values are all written
			// unconditionally through ""+ concatenation, so zero values still appear in the
			// output.
			Utilities.write(out, ""+o.getTargetType(),charset);
			Utilities.write(out, StringTable.get(199550),charset);
			
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(199566), charset);
			Utilities.write(out, ""+o.getValidatorType(),charset);
			Utilities.write(out, StringTable.get(199583), charset);
			
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(199602), charset);
			Utilities.write(out, ""+o.getTargetIndex1(),charset);
			Utilities.write(out, StringTable.get(199618), charset);
						
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(199636), charset);
			Utilities.write(out, ""+o.getTargetIndex2(),charset);
			Utilities.write(out, StringTable.get(199652), charset);
						
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(199670), charset);
			Utilities.write(out, ""+o.getTargetIndex3(),charset);
			Utilities.write(out, StringTable.get(199686), charset);
						
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(199704), charset);
			Utilities.write(out, ""+o.getTargetIndex4(),charset);
			Utilities.write(out, StringTable.get(199720), charset);
						
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(199738), charset);
			Utilities.write(out, ""+o.getLongTargetIndex(),charset);
			Utilities.write(out, StringTable.get(199757), charset);
						
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(199778), charset);
			// When the target id is null, only the opening and closing strings are written, giving
			// an empty element rather than the text "null" that concatenation would produce.
			if (o.getTargetId()!=null) {Utilities.write(out, ""+o.getTargetId(),charset);}
			Utilities.write(out, StringTable.get(199790), charset);
						
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(199804), charset);
			Utilities.write(out, ""+o.getLongValue1(),charset);
			Utilities.write(out, StringTable.get(199818), charset);
						
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(199834), charset);
			Utilities.write(out, ""+o.getLongValue2(),charset);
			Utilities.write(out, StringTable.get(199848), charset);
	
			
			// The text value is optional. The write calls getTextValue() again rather than using
			// the local variable that was tested.
			String operator = o.getTextValue();
			if (operator != null && !operator.equals("")) {
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(199864), charset);
					Utilities.write(out, o.getTextValue(), charset);
				Utilities.write(out, StringTable.get(199886), charset);
			}
	
			
			// The big text value is skipped when null or "".
			String value = o.getBigTextValue();
			if (value != null && !value.equals("")) {
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(199904), charset);
					Utilities.write(out, value, charset);
				Utilities.write(out, StringTable.get(199929), charset);
			}
			
			
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(199950), charset);
			// Both double values are always written, converted by concatenation.
			Utilities.write(out, ""+o.getDoubleValue1(),charset);
			Utilities.write(out, StringTable.get(199966), charset);
						
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(199984), charset);
			Utilities.write(out, ""+o.getDoubleValue2(),charset);
			Utilities.write(out, StringTable.get(200000), charset);
		
			
			// The description is optional, and like the text value it is fetched a second time for
			// the write.
			String operator2 = o.getDescription();
			if (operator2 != null && !operator2.equals("")) {
				Utilities.write(out, indent, charset);
				Utilities.write(out, StringTable.get(200018), charset);
					Utilities.write(out, o.getDescription(), charset);
				Utilities.write(out, StringTable.get(200042), charset);
			}
			
		
			
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(200062), charset);
				// The error message is written unconditionally, after all the optional fields.
				Utilities.write(out, o.getErrorMessage(), charset);
			Utilities.write(out, StringTable.get(200087), charset);
	
			// A null attribute map writes nothing. The keys are copied into an array and visited
			// in HashMap iteration order, which is neither insertion nor sorted order. j is
			// bounded by h.size(), which matches keys.length because the map is not changed in the
			// loop. Keys and values are cast to String, so any other type throws
			// ClassCastException.
			HashMap h = o.getAttributes();
			if (h != null) {
				Object[] keys = h.keySet().toArray();
				for (int j=0; j<h.size(); j++) {
					String key = (String)keys[j];
					String val = (String)h.get(key);
					Utilities.write(out, indent, charset);
					Utilities.write(out, StringTable.get(200108), charset);
	
					Utilities.write(out, indent, charset);
					Utilities.write(out, StringTable.get(200130), charset);
						Utilities.write(out, key, charset);
					Utilities.write(out, StringTable.get(200166), charset);
						
					Utilities.write(out, indent, charset);
					Utilities.write(out, StringTable.get(200197), charset);
						Utilities.write(out, val, charset);
					Utilities.write(out, StringTable.get(200234), charset);
			
				 	Utilities.write(out, indent, charset);
					Utilities.write(out, StringTable.get(200266), charset);
	
				}
			}
			
			Utilities.write(out, indent, charset);
			Utilities.write(out, StringTable.get(200289), charset);
		}
		
	}


	private static void writeProperties (Question q, String indent, OutputStream out, String charset) throws IOException {
		// Writes each attribute of the question as a record holding a key and a value, in HashMap
		// key-set order.
		if (log.isDebugEnabled())
			log.debug(StringTable.get(199275) + q.getQuestionId());
		
		// A null or empty map returns here, so a question without attributes writes no property
		// output at all.
		if (q.getAttributes() == null || q.getAttributes().size() == 0) {
			return;
		}
		HashMap h = q.getAttributes();

		// The six wrapping strings are looked up once, before the loop, and reused for every entry
		// instead of being fetched per attribute.
		String ro = StringTable.get(199360);
		String rc = StringTable.get(199374);
		String ko = StringTable.get(199389);
		String kc = StringTable.get(197507);
		String vo = StringTable.get(199406);
		String vc = StringTable.get(197526);
		
		// This repeats the early-return guard and re-checks the map returned by the second
		// getAttributes call.
		if (h !=null && h.size()>0)
		{
			Set s = h.keySet();
			for (Object key : s) 
			{
				String sKey = (String)key;
				// Keys and values are cast to String, so an entry of another type throws
				// ClassCastException. A null value is passed to Utilities.write as it is.
				String sValue = (String)h.get(key);

                            
				// Each entry is written as the record opener, the key between its strings, the
				// value between its strings, then the record closer, every piece at the same
				// indent.
				Utilities.write(out, indent, charset);
				Utilities.write(out, ro, charset);
                            
				Utilities.write(out, indent, charset);
				Utilities.write(out, ko, charset);
				Utilities.write(out, sKey,charset);
				Utilities.write(out, kc,charset);
                            
				Utilities.write(out, indent, charset);
				Utilities.write(out, vo, charset);
				Utilities.write(out, sValue,charset);
				Utilities.write(out, vc,charset);
                            
				Utilities.write(out, indent, charset);
				Utilities.write(out, rc, charset);
			}
		}
	}


}
