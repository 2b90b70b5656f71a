/*
 * Serializes one survey question to an output stream as a nested text structure, one field at a
 * time. writeQuestion is the only non-private method. It writes the common question fields, then
 * calls a writer chosen by getQuestionType, and later writes the tag fields and validators. Each
 * nested writer receives the caller's indentation prefix with a fixed table string appended. Most
 * fields are written as the indentation, a leading StringTable string, the value and a trailing
 * table string, and optional fields are skipped when null or empty.
 */
package survey.xml;

import strings.StringTable;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.xml.XmlResourceWriter;
import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes survey questions and their parts to an output stream.
 */
public class QuestionExporter
{
	/**
	 * Writes the whole question: an opening string, then num, custom id, type and text, then the
	 * type-specific part, then the display and layout fields, then tag fields and validators, then
	 * index and version, and finally a closing string. The caller supplies num, which is written
	 * as given and is not taken from the question. All writes go straight to os with no buffering
	 * here, so an IOException partway through leaves a partial record in the stream.
	 */
	protected static void writeQuestion (Question q, int num, String tabs, OutputStream os) throws IOException
	{
		// The opening table string is written first and the closing one at the very end, so every
		// later write for this question falls between them.
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(296421));
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(296434));
		Utilities.write (os, num+"");
		Utilities.write (os, StringTable.get(296448));
		
		String helpText = q.getCustomId();
		// The custom id is trimmed before the empty test, so a whitespace-only id is left out. The
		// display number and text before/after checks below do not trim, so whitespace-only values
		// there are still written.
		if (helpText != null && !helpText.trim().equals(""))
		{
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(296464));
			Utilities.write (os, helpText);
			Utilities.write (os, StringTable.get(296485));
		}
		
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(296502));
		Utilities.write (os, q.getQuestionType()+"");
		Utilities.write (os, StringTable.get(296518));

		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(296536));
		Utilities.write (os, q.getQuestionText());
		Utilities.write (os, StringTable.get(296561));

		// Each case casts q to the subclass for its type code, so a question whose type code does
		// not match its class throws ClassCastException. Type codes other than 1 to 5 write no
		// type-specific part at all.
		switch (q.getQuestionType())
		{
			case 1:
				// The QuestionRating data for type 1 goes to writeTextQuestion, one level deeper
				// than the common fields.
				writeTextQuestion ((QuestionRating)q, tabs+StringTable.get(78263), os);
				break;
			case 2:
				writeSingleLineQuestion ((QuestionNumeric)q, tabs+StringTable.get(78263), os);
				break;
			case 3:
				writeOptionQuestion ((QuestionMultiple)q, tabs+StringTable.get(78263), os);
				break;
			case 4:
				writeMatrixQuestion ((QuestionMatrix)q, tabs+StringTable.get(78263), os);
				break;
			case 5:
				writeDropdownQuestion ((QuestionDropdown)q, tabs+StringTable.get(78263), os);
				break;
		}
		
		if (q.getDisplayNo () != null && !q.getDisplayNo().equals(""))
		{
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(296582));
			Utilities.write (os, q.getDisplayNo());
			Utilities.write (os, StringTable.get(296604));
		}

		if (q.getTextBefore () != null && !q.getTextBefore().equals(""))
		{
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(296622));
			Utilities.write (os, q.getTextBefore());
			Utilities.write (os, StringTable.get(296645));
		}

		if (q.getTextAfter () != null && !q.getTextAfter().equals(""))
		{
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(296664));
			Utilities.write (os, q.getTextAfter());
			Utilities.write (os, StringTable.get(296686));
		}

		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(296704));
		// Unlike the surrounding text fields, layout and random id are written with no null or
		// empty check.
		Utilities.write (os, q.getQuestionLayout());
		Utilities.write (os, StringTable.get(296722));
		
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(296742));
		Utilities.write (os, q.getRandomId());
		Utilities.write (os, StringTable.get(296766));		
		
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(296786));
		// Concatenating a boolean with an empty string yields "true" or "false", so the flag is
		// always present whatever its value.
		Utilities.write (os, q.isFreeTextOn()+"");
		Utilities.write (os, StringTable.get(296800));
		
		// Free-text columns, rows, label and max length are only written when free text is on.
		// Otherwise they are left out even if they are set.
		if (q.isFreeTextOn())
		{
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(296816));
			Utilities.write (os, q.getFreeTextColumns()+"");
			Utilities.write (os, StringTable.get(296835));
			
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(296856));
			Utilities.write (os, q.getFreeTextRows()+"");
			Utilities.write (os, StringTable.get(296872));
			
			String pattern = q.getFreeTextLabel();
			if (pattern != null && !pattern.equals(""))
			{
				Utilities.write (os, tabs);
				Utilities.write (os, StringTable.get(296890));
				Utilities.write (os, pattern);
				Utilities.write (os, StringTable.get(296916));
			}
			
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(296938));
			Utilities.write (os, q.getFreeTextMaxLength()+"");
			Utilities.write (os, StringTable.get(296959));		
		}
		
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(296982));
		Utilities.write (os, q.getQuestionId()+"");
		Utilities.write (os, StringTable.get(296992));
		
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(297004));
		Utilities.write (os, q.isEnabled()+"");
		Utilities.write (os, StringTable.get(297018));
		
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(297034));
		Utilities.write (os, q.getPosition()+"");
		Utilities.write (os, StringTable.get(297052));
		
		// Tag fields and validators are nested one level deeper and written between position and
		// index. This keeps them inside the question's opening and closing strings.
		writeTagFields (q, tabs+StringTable.get(78263), os);
		writeValidators (q, tabs+StringTable.get(78263), os);

		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(297072));
		Utilities.write (os, q.getIndex()+"");
		Utilities.write (os, StringTable.get(297092));
		
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(297114));
		Utilities.write (os, q.getVersion()+"");
		Utilities.write (os, StringTable.get(297133));
		
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(297154));
	}

	/**
	 * Brackets the dropdown text between two table strings. The dropdown text comes from
	 * XmlResourceWriter.buildDropdownXml with a prefix one level deeper than tabs, and it is
	 * written in one piece through toString.
	 */
	private static void writeDropdownQuestion (QuestionDropdown d, String tabs, OutputStream os) throws IOException
	{
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(295732));
		Utilities.write (os, XmlResourceWriter.buildDropdownXml(d.getDropdown(), tabs+StringTable.get(78263)).toString());
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(295745));
	}
		
	/**
	 * Writes the column and row counts, then every group, then every non-null cell, all inside one
	 * opening and closing pair. Groups come before cells, so a reader meets the group rectangles
	 * before the cells they cover.
	 */
	private static void writeMatrixQuestion (QuestionMatrix m, String tabs, OutputStream os) throws IOException
	{
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(295010));

		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(295021));
		Utilities.write (os, m.getColumnCount()+"");
		Utilities.write (os, StringTable.get(295042));
		
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(295065));
		Utilities.write (os, m.getRowCount()+"");
		Utilities.write (os, StringTable.get(295083));
		
		QuestionMatrixGroup [] gr = m.getGroups();

		// Each group writes its id, name, optional heading, the start and end coordinates, its
		// type and an optional background colour.
		for (int i = 0; i < gr.length; i++)
		{
			QuestionMatrixGroup g = gr[i];
		
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(295103));
		
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(295114));
			Utilities.write (os, g.getGroupId()+"");
			Utilities.write (os, StringTable.get(295127));

			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(295141));
			Utilities.write (os, g.getGroupName());
			Utilities.write (os, StringTable.get(295164));
			
			String heading = g.getHeading();
			if (heading != null && !heading.equals(""))
			{
				Utilities.write (os, tabs);
				Utilities.write (os, StringTable.get(295182));
				Utilities.write (os, heading);
				Utilities.write (os, StringTable.get(295208));
			}
			
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(295229));
			Utilities.write (os, g.getStartx()+"");
			Utilities.write (os, StringTable.get(295240));
			
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(295252));
			Utilities.write (os, g.getStarty()+"");
			Utilities.write (os, StringTable.get(295263));
			
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(295275));
			Utilities.write (os, g.getEndx()+"");
			Utilities.write (os, StringTable.get(295284));

			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(295294));
			Utilities.write (os, g.getEndy()+"");
			Utilities.write (os, StringTable.get(295303));
			
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(295313));
			Utilities.write (os, g.getGroupType()+"");
			Utilities.write (os, StringTable.get(295327));

			String backColor = g.getBackgroundColor();
			// The group background colour is trimmed before the empty test, so a whitespace-only
			// colour is dropped. The cell colour check further down does not trim.
			if (backColor != null && !backColor.trim().equals(""))
			{
				Utilities.write (os, tabs);
				Utilities.write (os, StringTable.get(295342));
				Utilities.write (os, backColor);
				Utilities.write (os, StringTable.get(295359));
			}
						
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(295377));
		}

		// Cells are visited column by column, with x outer and y inner. For 2 columns and 3 rows
		// the order is (0,0), (0,1), (0,2), (1,0), (1,1), (1,2).
		for (int x = 0; x < m.getColumnCount(); x++)
		{
			for (int y = 0; y < m.getRowCount(); y++)
			{
				QuestionMatrixCell c = m.getCell(x, y);
				// Null cells write nothing. Because the loop writes x and y explicitly for each
				// cell it emits, the gaps left by null cells do not shift the positions of later
				// cells.
				if (c != null)
				{
					Utilities.write (os, tabs);
					Utilities.write (os, StringTable.get(295389));
					
					Utilities.write (os, tabs);
					Utilities.write (os, StringTable.get(295399));
					Utilities.write (os, x+"");
					Utilities.write (os, StringTable.get(295418));

					Utilities.write (os, tabs);
					Utilities.write (os, StringTable.get(295438));
					Utilities.write (os, y+"");
					Utilities.write (os, StringTable.get(295454));

					String cellName = c.getName ();
					if (!Utilities.isNullOrEmpty(cellName))
					{
					
						Utilities.write (os, tabs);
						Utilities.write (os, StringTable.get(295471));
						Utilities.write (os, cellName+"");
						Utilities.write (os, StringTable.get(295499));
					}
														
					Utilities.write (os, tabs);
					Utilities.write (os, StringTable.get(295522));
					Utilities.write (os, c.getType()+"");
					Utilities.write (os, StringTable.get(295541));
					
					String bgcolor = c.getBackgroundColor();
					if (bgcolor != null && !bgcolor.equals(""))
					{
						Utilities.write (os, tabs);
						Utilities.write (os, StringTable.get(295561));
						Utilities.write (os, bgcolor);
						Utilities.write (os, StringTable.get(295577));
					}

					// Extra cell fields depend on the cell type. Type 1 writes a text colour and a
					// label, type 8 writes only a label, type 2 writes a dropdown, and types 5, 6
					// and 7 write a field size. Any other type writes only the common cell fields.
					switch (c.getType())
					{
						case 1:
							String textColor = c.getTextColor();
							if (textColor != null && !textColor.equals(""))
							{
								Utilities.write (os, tabs);
								Utilities.write (os, StringTable.get(295631));
								Utilities.write (os, textColor);
								Utilities.write (os, StringTable.get(295649));
							}
							// falls through: type 1 cells also write their label

						case 8:
							String label = c.getLabel();
							// The label is only tested for null, so an empty label is still
							// written, unlike the other optional strings in this file.
							if (label != null)
							{
								Utilities.write (os, tabs);
								Utilities.write (os, StringTable.get(295668));
								Utilities.write (os, label);
								Utilities.write (os, StringTable.get(295691));
							}
							break;

						case 2:
							// Here the dropdown text is written without the indentation and the
							// wrapping table strings that writeDropdownQuestion adds. Its prefix
							// is extended with a different table string than the one used
							// elsewhere for nesting.
							Utilities.write (os, XmlResourceWriter.buildDropdownXml(c.getDropdown(), tabs+StringTable.get(277858)).toString());
							break;

						case 5:
						case 6:
						case 7:
							Utilities.write (os, tabs);
							Utilities.write (os, StringTable.get(295594));
							Utilities.write (os, c.getFieldSize()+"");
							Utilities.write (os, StringTable.get(295612));
							break;
					}
					
					Utilities.write (os, tabs);
					Utilities.write (os, StringTable.get(295709));
				}
			}
		}
		
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(295720));
	}

	/**
	 * Writes the multiple flag and column count, then one block per option. An option's position
	 * is its loop index i, not a value stored on the option.
	 */
	private static void writeOptionQuestion (QuestionMultiple o, String tabs, OutputStream os) throws IOException
	{
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(295934));
		
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(295947));
		Utilities.write (os, o.getMultipleOn()+"");
		Utilities.write (os, StringTable.get(295961));

		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(295977));
		Utilities.write (os, o.getColumnCount()+"");
		Utilities.write (os, StringTable.get(296000));
				
		for (int i = 0; i < o.getOptionCount(); i++)
		{
			QuestionMultipleOption op = o.getOption(i);

			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(296025));
			
			String text = op.getText();
			
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(296037));
			Utilities.write (os, i+"");
			Utilities.write (os, StringTable.get(296053));
			
			// The index is always written but the text only when it is non-empty, so an option
			// with no text still keeps its place in the order.
			if (text != null && !text.equals(""))
			{
				Utilities.write (os, tabs);
				Utilities.write (os, StringTable.get(296070));
				Utilities.write (os, text);
				Utilities.write (os, StringTable.get(296094));
			}

			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(296113));
			Utilities.write (os, op.getLayout()+"");
			Utilities.write (os, StringTable.get(296124));
			
			String image = op.getImage();
			// Image layout belongs to the image and is written only when an image is present.
			if (image != null && !image.equals(""))
			{
				Utilities.write (os, tabs);
				Utilities.write (os, StringTable.get(296136));
				Utilities.write (os, image);
				Utilities.write (os, StringTable.get(296155));

				Utilities.write (os, tabs);
				Utilities.write (os, StringTable.get(296169));
				Utilities.write (os, op.getImageLayout()+"");
				Utilities.write (os, StringTable.get(296185));
			}
						
			// The field marker is considered only for the last option. getHasField on any earlier
			// option is ignored. With 4 options, only i == 3 can write it. The value written is a
			// fixed table string, not data from the option.
			if (i == o.getOptionCount()-1 && op.getHasField())
			{
				Utilities.write (os, tabs);
				Utilities.write (os, StringTable.get(296202));
				Utilities.write (os, StringTable.get(71044));
				Utilities.write (os, StringTable.get(296215));
			}
			
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(296229));
		}
		
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(296242));
	}
	
	/**
	 * Writes the numeric type, then the prefix and postfix labels when they are non-empty, then
	 * the field size, which is always written.
	 */
	private static void writeSingleLineQuestion (QuestionNumeric t, String tabs, OutputStream os) throws IOException
	{
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(295759));
		
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(295771));
		Utilities.write (os, t.getNumericType()+"");
		Utilities.write (os, StringTable.get(295786));
		
		String primText = t.getPrefixLabel();
		if (primText != null && !primText.equals(""))
		{
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(295803));
			Utilities.write (os, primText);
			Utilities.write (os, StringTable.get(295827));
		}
		
		String secText = t.getPostfixLabel();
		if (secText != null && !secText.equals(""))
		{
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(295847));
			Utilities.write (os, secText);
			Utilities.write (os, StringTable.get(295872));
		}

		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(295893));
		Utilities.write (os, t.getFieldSize()+"");
		Utilities.write (os, StringTable.get(295906));
		
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(295921));
	}

	/**
	 * Writes the rating level, then the min and max texts when they are non-empty, inside an
	 * opening and closing pair.
	 */
	private static void writeTextQuestion (QuestionRating e, String tabs, OutputStream os) throws IOException
	{
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(296256));
		
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(296267));
		Utilities.write (os, e.getRatingLevel()+"");
		Utilities.write (os, StringTable.get(296283));

		String prompt = e.getMinText();
		if (prompt != null && !prompt.equals(""))
		{
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(296301));
			Utilities.write (os, prompt);
			Utilities.write (os, StringTable.get(296321));
		}

		String hint = e.getMaxText();
		if (hint != null && !hint.equals(""))
		{
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(296337));
			Utilities.write (os, hint);
			Utilities.write (os, StringTable.get(296357));
		}
		
		// The NA label depends only on getShowNA. When the flag is true the label is written
		// without a null or empty check.
		if (e.getShowNA())
		{
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(296373));
			Utilities.write (os, e.getNALabel());
			Utilities.write (os, StringTable.get(296393));
		}
		
		Utilities.write (os, tabs);
		Utilities.write (os, StringTable.get(296409));
	}

	/**
	 * Writes one block per tag field, using the loop index i as the field's position. Questions
	 * with no tag fields write nothing, not even an empty wrapper.
	 */
	private static void writeTagFields (Question q, String tabs, OutputStream os) throws IOException
	{
		for (int i = 0; i < q.getTagFieldCount(); i++)
		{
			QuestionTagField f = q.getTagFieldAt(i);

			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278813));

			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278826));
			Utilities.write (os, f.getTagFieldType()+"");
			Utilities.write (os, StringTable.get(278842));

			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278860));
			Utilities.write (os, i+"");
			Utilities.write (os, StringTable.get(278880));

			// Type 1 writes dropdown options through buildDropdownXml and type 2 writes nothing
			// extra. Every other type code falls to default and writes a field size.
			switch (f.getTagFieldType())
			{
				case 1:
					Utilities.write (os, XmlResourceWriter.buildDropdownXml(f.getDropdownOptions(), tabs+StringTable.get(78263)).toString());
					break;

				case 2:
					break;

				default:
					Utilities.write (os, tabs);
					Utilities.write (os, StringTable.get(278902));
					Utilities.write (os, f.getFieldSize()+"");
					Utilities.write (os, StringTable.get(278918));
					break;
			}

			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278936));
			// The tag string is written for every type, after the type-specific part.
			Utilities.write (os, f.getTagString());
			Utilities.write (os, StringTable.get(278945));

			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278956));
		}
	}
	
	/**
	 * Writes one block per validator. The block holds the target type, validator type, four target
	 * indexes and the long target index, the target id, two long values, optional text values, two
	 * double values, an optional description, the error message and any attributes.
	 */
	private static void writeValidators (Question q, String tabs, OutputStream os) throws IOException
	{
		ArrayList validators = q.getValidators();
		// Every element of the list is cast to Validator, so any other element type
		// throws ClassCastException. An empty list writes nothing.
		for (int i = 0; i < validators.size(); i++)
		{
			Validator v = (Validator)validators.get(i);
		
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278031));
		
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278045));
			Utilities.write (os, v.getTargetType()+"");
			Utilities.write (os, StringTable.get(278059));

			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278075));
			Utilities.write (os, v.getValidatorType()+"");
			Utilities.write (os, StringTable.get(278092));

			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278111));
			Utilities.write (os, v.getTargetIndex1()+"");
			Utilities.write (os, StringTable.get(278127));

			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278145));
			Utilities.write (os, v.getTargetIndex2()+"");
			Utilities.write (os, StringTable.get(278161));

			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278179));
			Utilities.write (os, v.getTargetIndex3()+"");
			Utilities.write (os, StringTable.get(278195));

			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278213));
			Utilities.write (os, v.getTargetIndex4()+"");
			Utilities.write (os, StringTable.get(278229));
			
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278247));
			Utilities.write (os, v.getLongTargetIndex()+"");
			Utilities.write (os, StringTable.get(278266));
			
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278287));

			// When the target id is null, the leading and trailing strings around it are still
			// written, leaving an empty value between them instead of dropping the field.
			if (v.getTargetId() != null)
			{
				Utilities.write (os, v.getTargetId()+"");
			}
			
			Utilities.write (os, StringTable.get(278299));
			
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278313));         
			Utilities.write (os, v.getLongValue1()+"");
			Utilities.write (os, StringTable.get(278327));

			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278343));
			Utilities.write (os, v.getLongValue2()+"");
			Utilities.write (os, StringTable.get(278357));

			String textValue = v.getTextValue();
			if (textValue != null && !textValue.equals(""))
			{
				Utilities.write (os, tabs);
				Utilities.write (os, StringTable.get(278373));
				Utilities.write (os, v.getTextValue());
				Utilities.write (os, StringTable.get(278395));
			}

			String pattern = v.getBigTextValue();
			if (pattern != null && !pattern.equals(""))
			{
				Utilities.write (os, tabs);
				Utilities.write (os, StringTable.get(278413));
				Utilities.write (os, pattern);
				Utilities.write (os, StringTable.get(278438));
			}
						
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278459));
			Utilities.write (os, v.getDoubleValue1()+"");
			Utilities.write (os, StringTable.get(278475));

			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278493));
			Utilities.write (os, v.getDoubleValue2()+"");
			Utilities.write (os, StringTable.get(278509));

			// The value stored in regex is the description, and it is written only when it is
			// non-empty.
			String regex = v.getDescription();
			if (regex != null && !regex.equals(""))
			{
				Utilities.write (os, tabs);
				Utilities.write (os, StringTable.get(278527));
				Utilities.write (os, v.getDescription());
				Utilities.write (os, StringTable.get(278551));
			}
			
			// The error message is written on every validator with no null or empty check.
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278571));
			Utilities.write (os, v.getErrorMessage());
			Utilities.write (os, StringTable.get(278596));

			// Each attribute entry becomes a nested block holding the key and its value. Keys and
			// values are cast to String, so entries of any other type throw ClassCastException.
			// Entries come out in HashMap iteration order, which need not match the order they
			// were added.
			HashMap translations = v.getAttributes();
			if (translations != null)
			{
				Object [] arr = translations.keySet().toArray();
				// The loop is bounded by the map size, which equals the length of the key array
				// taken just before, as long as the map is not changed while this loop runs.
				for (int j = 0; j < translations.size(); j++)
				{
					String key = (String)arr[j];
					String trans = (String)translations.get(key);

					Utilities.write (os, tabs);
					Utilities.write (os, StringTable.get(278617));
			
					Utilities.write (os, tabs);
					Utilities.write (os, StringTable.get(278639));
					Utilities.write (os, key);
					Utilities.write (os, StringTable.get(278675));

					Utilities.write (os, tabs);
					Utilities.write (os, StringTable.get(278706));
					Utilities.write (os, trans);
					Utilities.write (os, StringTable.get(278743));
					
					Utilities.write (os, tabs);
					Utilities.write (os, StringTable.get(278775));
				}
			}

			// The closing string for this validator comes after its attributes, so the attribute
			// blocks sit inside the validator block.
			Utilities.write (os, tabs);
			Utilities.write (os, StringTable.get(278798));
		}
	}
}
