/*
 * Writes one survey respondent as hand-built XML text to an output stream, one string at a time
 * through Utilities.writeString in the caller's character encoding. writeRespondent is the only
 * method callable from outside the class. It writes the respondent's dates, language code and
 * attributes. Then, for each non-null response, it looks up the question number, writes any
 * in-text field values, hands off by question type to a per-type writer, and ends with free text
 * and the response date. The helpers share getValueText, which turns a ResponseValue into text,
 * and two escapers: one for element text and one for CDATA sections.
 */
package com.bridalix.survey.business.xml;

import java.io.IOException;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class XMLRespondentWriter
{
	/**
	 * Shared by every call; each debug message is built only inside an isDebugEnabled check, so
	 * the string concatenation runs only when that check passes.
	 */
	protected static Logger log = Logger.getLogger( "com.bridalix.survey.business.xml.XMLRespondentWriter" );

	/**
	 * Indents compose by concatenation: callers often write INDENT_1 before a constant that
	 * already starts with INDENT_2, so the qNo line, for example, gets three tabs in total.
	 */
	private static final String INDENT_1 = "\t";

	private static final String INDENT_2 = "\t\t";

	private static final String INDENT_3 = "\t\t\t";

	/**
	 * Respondent tags are indented with four spaces instead of the tab constants, and lines end in
	 * CRLF.
	 */
	private static final String RESPONDENT_OPEN = "    <respondent>\r\n";

	private static final String RESPONDENT_CLOSE = "    </respondent>\r\n";

	private static final String ENTRY_DATE_OPEN = INDENT_2 + "<entryDate>";

	private static final String ENTRY_DATE_CLOSE = "</entryDate>\r\n";

	private static final String COMPLETED_DATE_OPEN = INDENT_2 + "<completedDate>";

	private static final String COMPLETED_DATE_CLOSE = "</completedDate>\r\n";

	private static final String LANGUAGE_CODE_OPEN = INDENT_2 + "<languageCode>";

	private static final String LANGUAGE_CODE_CLOSE = "</languageCode>\r\n";

	/**
	 * Attribute tags carry no indent of their own; writeAttributes writes INDENT_1 before each of
	 * them.
	 */
	private static final String ATTRIBUTE_OPEN = "<attribute>\r\n";

	private static final String ATTRIBUTE_CLOSE = "</attribute>\r\n";

	private static final String ATTRIBUTE_NAME_OPEN = INDENT_1 + "<attributeName>";

	private static final String ATTRIBUTE_NAME_CLOSE = "</attributeName>\r\n";

	/**
	 * Attribute values are wrapped in CDATA, so they go through escapeCData, while attribute names
	 * are element text and go through escapeText.
	 */
	private static final String ATTRIBUTE_VALUE_OPEN = INDENT_1 + "<attributeValue><![CDATA[";

	private static final String ATTRIBUTE_VALUE_CLOSE = "]]></attributeValue>\r\n";

	private static final String RESPONSE_OPEN = INDENT_2 + "<response>\r\n";

	private static final String RESPONSE_CLOSE = INDENT_2 + "</response>\r\n";

	private static final String QNO_OPEN = INDENT_2 + "<qNo>";

	private static final String QNO_CLOSE = "</qNo>\r\n";

	private static final String RESPONSE_RATING_OPEN = INDENT_2 + "<responseRating>";

	private static final String RESPONSE_RATING_CLOSE = "</responseRating>\r\n";

	private static final String RESPONSE_NUMERIC_OPEN = INDENT_2 + "<responseNumeric>";

	private static final String RESPONSE_NUMERIC_CLOSE = "</responseNumeric>\r\n";

	private static final String RESPONSE_MULTIPLE_OPEN = INDENT_2 + "<responseMultiple>\r\n";

	private static final String RESPONSE_MULTIPLE_CLOSE = INDENT_2 + "</responseMultiple>\r\n";

	private static final String CHOICE_OPEN = INDENT_2 + "<choice>\r\n";

	private static final String CHOICE_CLOSE = INDENT_2 + "</choice>\r\n";

	private static final String INDEX_OPEN = INDENT_3 + "<index>";

	private static final String INDEX_CLOSE = "</index>\r\n";

	private static final String CHOICE_VALUE_CDATA_OPEN = INDENT_3 + "<value><![CDATA[";

	private static final String CHOICE_VALUE_CDATA_CLOSE = "]]></value>\r\n";

	private static final String RESPONSE_DROPDOWN_OPEN = INDENT_2 + "<responseDropdown>\r\n";

	private static final String RESPONSE_DROPDOWN_CLOSE = INDENT_2 + "</responseDropdown>\r\n";

	private static final String DROPDOWN_VALUE_CDATA_OPEN = INDENT_2 + "<value><![CDATA[";

	private static final String DROPDOWN_VALUE_CDATA_CLOSE = "]]></value>\r\n";

	private static final String RESPONSE_FREE_TEXT_OPEN = INDENT_2 + "<responseFreeText>\r\n";

	private static final String RESPONSE_FREE_TEXT_CLOSE = INDENT_2 + "</responseFreeText>\r\n";

	private static final String FREE_TEXT_VALUE_CDATA_OPEN = INDENT_2 + "<value><![CDATA[";

	private static final String FREE_TEXT_VALUE_CDATA_CLOSE = "]]></value>\r\n";

	private static final String RESPONSE_MATRIX_OPEN = INDENT_2 + "<responseMatrix>\r\n";

	private static final String RESPONSE_MATRIX_CLOSE = INDENT_2 + "</responseMatrix>\r\n";

	private static final String CELL_RESPONSE_OPEN = INDENT_2 + "<cellResponse>\r\n";

	private static final String CELL_RESPONSE_CLOSE = INDENT_2 + "</cellResponse>\r\n";

	private static final String COL_OPEN = INDENT_2 + "<col>";

	private static final String COL_CLOSE = "</col>\r\n";

	private static final String ROW_OPEN = INDENT_2 + "<row>";

	private static final String ROW_CLOSE = "</row>\r\n";

	private static final String CELL_VALUE_OPEN = INDENT_2 + "<value>";

	private static final String CELL_VALUE_CLOSE = "</value>\r\n";

	private static final String CELL_VALUE_CDATA_OPEN = INDENT_2 + "<value><![CDATA[";

	private static final String CELL_VALUE_CDATA_CLOSE = "]]></value>\r\n";

	/**
	 * The matrix value constants come in a CDATA form, filled with escapeCData output, and a plain
	 * form, filled with escapeText output; writeMatrixResponse picks one by cell type.
	 */
	private static final String MATRIX_VALUE_CDATA_OPEN = INDENT_2 + "<value><![CDATA[";

	private static final String MATRIX_VALUE_CDATA_CLOSE = "]]></value>\r\n";

	private static final String MATRIX_VALUE_OPEN = INDENT_2 + "<value>";

	private static final String MATRIX_VALUE_CLOSE = "</value>\r\n";

	private static final String RESPONSE_ESSAY_OPEN = INDENT_2 + "<responseEssay>\r\n";

	private static final String RESPONSE_ESSAY_CLOSE = INDENT_2 + "</responseEssay>\r\n";

	/**
	 * The pos element holds the index of an in-text field value within its response's tag field
	 * array.
	 */
	private static final String POS_OPEN = INDENT_3 + "<pos>";

	private static final String POS_CLOSE = "</pos>\r\n";

	private static final String ESSAY_VALUE_CDATA_OPEN = INDENT_3 + "<value><![CDATA[";

	private static final String ESSAY_VALUE_CDATA_CLOSE = "]]></value>\r\n";

	/**
	 * Response dates are written as the raw number returned by getResponseDate, with no
	 * formatting.
	 */
	private static final String RESPONSE_DATE_OPEN = INDENT_3 + "<responseDate>";

	private static final String RESPONSE_DATE_CLOSE = "</responseDate>\r\n";

	/**
	 * Writes one complete respondent element; the caller owns the stream and whatever XML
	 * surrounds it, and charEncoding is passed unchanged to every writeString call. Output is
	 * written piece by piece, so if anything throws, the stream already holds a partial respondent
	 * element, and every exception, checked or not, reaches the caller only as an ExportException.
	 */
	protected static void writeRespondent( Respondent respondent, SurveyProxy survey, OutputStream out, String charEncoding ) throws ExportException
	{
		try
		{
			if ( log.isDebugEnabled() )
			{
				log.debug( "XMLRespondentWriter.writeRespondent(): start exporting respondent " + respondent.getRespondentId() );
			}
			com.bridalix.survey.util.Utilities.writeString( out, RESPONDENT_OPEN, charEncoding );

			com.bridalix.survey.util.Utilities.writeString( out, ENTRY_DATE_OPEN, charEncoding );
			// The entry and completed dates are written through string concatenation, unescaped,
			// as whatever text their values convert to.
			com.bridalix.survey.util.Utilities.writeString( out, "" + respondent.getEntryDate(), charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, ENTRY_DATE_CLOSE, charEncoding );

			com.bridalix.survey.util.Utilities.writeString( out, COMPLETED_DATE_OPEN, charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, "" + respondent.getCompletedDate(), charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, COMPLETED_DATE_CLOSE, charEncoding );

			com.bridalix.survey.util.Utilities.writeString( out, LANGUAGE_CODE_OPEN, charEncoding );
			// The language code is element text, so characters such as < and & are escaped.
			com.bridalix.survey.util.Utilities.writeString( out, escapeText( respondent.getLanguageCode() ), charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, LANGUAGE_CODE_CLOSE, charEncoding );

			// Attributes come after the three header elements and before any response;
			// writeAttributes may write nothing at all.
			writeAttributes( respondent, out, charEncoding );

			Response[] responses = respondent.getResponses();

			for ( int i = 0; i < responses.length; i++ )
			{
				Response response = responses[ i ];

				// A null slot writes nothing, not even an empty response element.
				if ( response == null )
				{
					continue;
				}

				com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_OPEN, charEncoding );

				long questionId = response.getQuestionId();
				// qNo is the question's one-based position in the survey, or 0 when no question
				// carries this id; either way it is written as is into qNo.
				int qNo = findQuestionNumber( survey, questionId );

				com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, QNO_OPEN, charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, "" + qNo, charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, QNO_CLOSE, charEncoding );

				// Tag field values are written before the type-specific element, so within a
				// response the essay elements come first.
				ResponseValue[] inTextFieldValues = response.getTagFieldValues();

				if ( log.isDebugEnabled() && inTextFieldValues.length > 0 )
				{
					log.debug( "XMLRespondentWriter.writeRespondent(): start exporting in-text field responses. QId " + questionId + ", respondent: " + respondent.getRespondentId() );
				}

				// Export all the response field values that are associated with the response, if any. May be none.
				for ( int j = 0; j < inTextFieldValues.length; j++ )
				{
					if ( inTextFieldValues[ j ] == null )
					{
						continue;
					}

					// The loop index j, not a count of written values, becomes pos, so null slots
					// leave gaps: values [null, x] produce a single essay with pos 1.
					writeEssayResponse( inTextFieldValues[ j ], j, out, charEncoding );
				}

				// The same qNo that was written to the output selects the question whose type
				// drives the switch below.
				Question question = survey.getQuestionAt( qNo );

				// The response is cast to the class matching the question type, so a mismatch
				// raises ClassCastException, which the catch turns into an ExportException.
				// Question types not listed write no type-specific element but still get free text
				// and a response date.
				switch ( question.getQuestionType() )
				{
				case Question.QUESTION_RATING:
					writeRatingResponse( (RatingResponse) response, out, charEncoding );
					break;
				case Question.QUESTION_NUMERIC:
					writeNumericResponse( (NumericResponse) response, out, charEncoding );
					break;
				case Question.QUESTION_MULTIPLE:
					writeMultipleResponse( (QuestionMultiple) question, (MultipleResponse) response, out, charEncoding );
					break;
				case Question.QUESTION_MATRIX:
					writeMatrixResponse( (QuestionMatrix) question, (MatrixResponse) response, out, charEncoding );
					break;
				case Question.QUESTION_DROPDOWN:
					writeDropdownResponse( (DropdownResponse) response, out, charEncoding );
					break;
				}

				// Free text is checked for every response, whatever the question type.
				writeFreeTextResponse( response, out, charEncoding );

				// A response date of 0 or less is left out entirely.
				if ( response.getResponseDate() > 0 )
				{
					com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_DATE_OPEN, charEncoding );
					com.bridalix.survey.util.Utilities.writeString( out, String.valueOf( response.getResponseDate() ), charEncoding );
					com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_DATE_CLOSE, charEncoding );
				}

				com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_CLOSE, charEncoding );
			}

			com.bridalix.survey.util.Utilities.writeString( out, RESPONDENT_CLOSE, charEncoding );

			if ( log.isDebugEnabled() )
			{
				log.debug( "XMLRespondentWriter.writeRespondent(): done exporting respondent " + respondent.getRespondentId() );
			}
		}
		catch ( Exception e )
		{
			// All failures, including cast and index errors from the writers, are folded into one
			// ExportException whose message carries the full stack trace as text.
			throw new ExportException( "unable to include respondents:\n" + com.bridalix.survey.util.Utilities.getStackTraceAsString( e ) );
		}
	}

	/**
	 * Writes one attribute element per entry of the respondent's attribute map, casting keys and
	 * values to String. Nothing is written when getAttributesExist is false or the map is null or
	 * empty. Entries come out in HashMap iteration order, so attribute order in the XML is not
	 * tied to insertion order.
	 */
	private static void writeAttributes( Respondent respondent, OutputStream out, String charEncoding )
 throws IOException{
		if ( !respondent.getAttributesExist() )
		{
			return;
		}

		HashMap attributes = respondent.getAttributes();
		if ( attributes == null || attributes.size() <= 0 )
		{
			return;
		}

		Iterator i = attributes.keySet().iterator();
		while ( i.hasNext() )
		{
			String keyName = (String) i.next();
			String value = (String) attributes.get( keyName );

			com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, ATTRIBUTE_OPEN, charEncoding );

			com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, ATTRIBUTE_NAME_OPEN, charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, escapeText( keyName ), charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, ATTRIBUTE_NAME_CLOSE, charEncoding );

			com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, ATTRIBUTE_VALUE_OPEN, charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, escapeCData( value ), charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, ATTRIBUTE_VALUE_CLOSE, charEncoding );

			com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, ATTRIBUTE_CLOSE, charEncoding );
		}
	}

	/**
	 * Writes the rating only when it is -1 or greater: a rating of -1 is written as
	 * <responseRating>-1</responseRating>, while -2 or lower produces no element.
	 */
	private static void writeRatingResponse( RatingResponse response, OutputStream out, String charEncoding )
 throws IOException{
		if ( log.isDebugEnabled() )
		{
			log.debug( "XMLRespondentWriter.writeRatingResponse(): start exporting rating response. QId " + response.getQuestionId() + ", respondent: " + response.getRespondentId() );
		}

		if ( response.getRating() >= -1 )
		{
			com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_RATING_OPEN, charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, response.getRating() + "", charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_RATING_CLOSE, charEncoding );
		}
	}

	/**
	 * getValueText turns a long equal to Long.MIN_VALUE into an empty string, and the element is
	 * written only when Utilities.isNullOrEmpty returns false for the text; a long value of 42
	 * becomes <responseNumeric>42</responseNumeric>.
	 */
	private static void writeNumericResponse( NumericResponse response, OutputStream out, String charEncoding )
 throws IOException{
		if ( log.isDebugEnabled() )
		{
			log.debug( "XMLRespondentWriter.writeNumericResponse(): start exporting numeric response. QId " + response.getQuestionId() + ", respondent: " + response.getRespondentId() );
		}

		String numericValue = getValueText( response.getNumericValue() );

		if ( !Utilities.isNullOrEmpty( numericValue ) )
		{
			com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_NUMERIC_OPEN, charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, escapeText( numericValue ), charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_NUMERIC_CLOSE, charEncoding );
		}
	}

	/**
	 * Writes the free-text value in CDATA only when its text is neither null nor the empty string,
	 * so a null free-text value, or one of a type getValueText does not list, writes nothing.
	 */
	private static void writeFreeTextResponse( Response response, OutputStream out, String charEncoding )
 throws IOException{
		if ( log.isDebugEnabled() )
		{
			log.debug( "XMLRespondentWriter.writeFreeTextResponse(): start exporting freetext response. QId " + response.getQuestionId() + ", respondent: " + response.getRespondentId() );
		}

		ResponseValue rv = response.getFreeTextValue();
		String freeTextValue = getValueText( rv );
		if ( freeTextValue != null && freeTextValue.equals( "" ) == false )
		{
			com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_FREE_TEXT_OPEN, charEncoding );

			com.bridalix.survey.util.Utilities.writeString( out, INDENT_2, charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, FREE_TEXT_VALUE_CDATA_OPEN, charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, escapeCData( freeTextValue ), charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, FREE_TEXT_VALUE_CDATA_CLOSE, charEncoding );

			com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
			com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_FREE_TEXT_CLOSE, charEncoding );
		}
	}

	/**
	 * Writes a responseDropdown element holding one CDATA value per selected string. A null list
	 * writes nothing, but an empty list still writes an empty responseDropdown element, and
	 * entries for which isNullOrEmpty is true are skipped inside it.
	 */
	private static void writeDropdownResponse( DropdownResponse response, OutputStream out, String charEncoding )
 throws IOException{
		if ( log.isDebugEnabled() )
		{
			log.debug( "XMLRespondentWriter.writeDropdownResponse(): start exporting dropdown response. QId " + response.getQuestionId() + ", respondent: " + response.getRespondentId() );
		}

		ArrayList selectedValues = response.getSelectedValues();

		if ( selectedValues == null )
		{
			return;
		}

		com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
		com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_DROPDOWN_OPEN, charEncoding );

		for ( int i = 0; i < selectedValues.size(); i++ )
		{
			String selectedValue = (String) selectedValues.get( i );

			if ( !Utilities.isNullOrEmpty( selectedValue ) )
			{
				com.bridalix.survey.util.Utilities.writeString( out, INDENT_2, charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, DROPDOWN_VALUE_CDATA_OPEN, charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, escapeCData( selectedValue ), charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, DROPDOWN_VALUE_CDATA_CLOSE, charEncoding );
			}
		}

		com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
		com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_DROPDOWN_CLOSE, charEncoding );
	}

	/**
	 * Writes one choice element, holding the zero-based option index, for each selected option.
	 * The loop runs over the question's option count, so the response's boolean array must have at
	 * least that many entries or the indexing throws. A null array writes nothing.
	 */
	private static void writeMultipleResponse( QuestionMultiple question, MultipleResponse response, OutputStream out, String charEncoding )
 throws IOException{
		if ( log.isDebugEnabled() )
		{
			log.debug( "XMLRespondentWriter.writeMultipleResponse(): start exporting multiple choice response. QId " + response.getQuestionId() + ", respondent: " + response.getRespondentId() );
		}

		int numOfOptions = question.getOptionCount();
		boolean[] boolValues = response.getOptionValues();

		if ( boolValues == null )
		{
			return;
		}

		com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
		com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_MULTIPLE_OPEN, charEncoding );

		for ( int i = 0; i < numOfOptions; i++ )
		{
			// optionIsSelected records whether a choice element was opened, so the matching close
			// tag is written after any field text.
			boolean optionIsSelected = false;
			if ( boolValues != null && boolValues[ i ] == true )
			{
				optionIsSelected = true;

				com.bridalix.survey.util.Utilities.writeString( out, INDENT_2, charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, CHOICE_OPEN, charEncoding );

				com.bridalix.survey.util.Utilities.writeString( out, INDENT_2, charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, INDEX_OPEN, charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, "" + i, charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, INDEX_CLOSE, charEncoding );
			}

			// Field text is checked for every option that has a field, selected or not; for an
			// unselected option the value element sits directly inside responseMultiple with no
			// choice around it. With three options and only option 2 selected, the output holds
			// one choice with index 2.
			if ( question.getOption( i ).hasField )
			{
				ResponseValue rv = response.getValueAt( i );
				if ( rv != null && !rv.isEmpty() )
				{
					String additionalText = getValueText( rv );

					if ( additionalText != null && !additionalText.equals( "" ) )
					{
						com.bridalix.survey.util.Utilities.writeString( out, INDENT_2, charEncoding );
						com.bridalix.survey.util.Utilities.writeString( out, CHOICE_VALUE_CDATA_OPEN, charEncoding );
						com.bridalix.survey.util.Utilities.writeString( out, escapeCData( additionalText ), charEncoding );
						com.bridalix.survey.util.Utilities.writeString( out, CHOICE_VALUE_CDATA_CLOSE, charEncoding );
					}
				}
			}

			if ( optionIsSelected )
			{
				com.bridalix.survey.util.Utilities.writeString( out, INDENT_2, charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, CHOICE_CLOSE, charEncoding );
			}
		}

		com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
		com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_MULTIPLE_CLOSE, charEncoding );
	}

	/**
	 * Writes one cellResponse per non-empty cell of a matrix indexed [column][row]. Rows form the
	 * outer loop and their count is taken from the first column, so every column must have at
	 * least that many rows and the matrix needs at least one column. Cells come out row by row,
	 * with one-based numbers: matrixValues[1][0] becomes col 2, row 1.
	 */
	private static void writeMatrixResponse( QuestionMatrix question, MatrixResponse response, OutputStream out, String charEncoding )
 throws IOException{
		if ( log.isDebugEnabled() )
		{
			log.debug( "XMLRespondentWriter.writeMatrixResponse(): start exporting matrix response. QId " + question.getQuestionId() + ", respondent: " + response.getRespondentId() );
		}

		ResponseValue[][] matrixValues = response.getMatrixValues();

		if ( matrixValues == null )
		{
			return;
		}

		com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
		com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_MATRIX_OPEN, charEncoding );

		for ( int row = 0; row < matrixValues[ 0 ].length; row++ )
		{
			for ( int col = 0; col < matrixValues.length; col++ )
			{
				ResponseValue rv = matrixValues[ col ][ row ];
				// A null or empty cell produces no cellResponse element at all.
				if ( rv == null || rv.isEmpty() )
				{
					continue;
				}

				int cellType = question.getCellType( col, row );

				com.bridalix.survey.util.Utilities.writeString( out, INDENT_2, charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, CELL_RESPONSE_OPEN, charEncoding );

				com.bridalix.survey.util.Utilities.writeString( out, INDENT_3, charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, COL_OPEN, charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, "" + ( col + 1 ), charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, COL_CLOSE, charEncoding );

				com.bridalix.survey.util.Utilities.writeString( out, INDENT_3, charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, ROW_OPEN, charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, "" + ( row + 1 ), charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, ROW_CLOSE, charEncoding );

				String value = null;
				// The cell type from the question decides the value form. Types 3 and 4 write the
				// literal true without reading the cell's value. Types 2 and 5 write the text in
				// CDATA, and types 6 and 7 write escaped element text. Any other type leaves a
				// cellResponse holding only col and row.
				switch ( cellType )
				{
				case 3:
					com.bridalix.survey.util.Utilities.writeString( out, INDENT_3, charEncoding );
					com.bridalix.survey.util.Utilities.writeString( out, MATRIX_VALUE_OPEN, charEncoding );
					com.bridalix.survey.util.Utilities.writeString( out, Boolean.TRUE.toString(), charEncoding );
					com.bridalix.survey.util.Utilities.writeString( out, MATRIX_VALUE_CLOSE, charEncoding );
					break;
				case 4:
					com.bridalix.survey.util.Utilities.writeString( out, INDENT_3, charEncoding );
					com.bridalix.survey.util.Utilities.writeString( out, MATRIX_VALUE_OPEN, charEncoding );
					com.bridalix.survey.util.Utilities.writeString( out, Boolean.TRUE.toString(), charEncoding );
					com.bridalix.survey.util.Utilities.writeString( out, MATRIX_VALUE_CLOSE, charEncoding );
					break;
				case 2:
					value = getValueText( rv );

					if ( !Utilities.isNullOrEmpty( value ) )
					{
						com.bridalix.survey.util.Utilities.writeString( out, INDENT_3, charEncoding );
						com.bridalix.survey.util.Utilities.writeString( out, MATRIX_VALUE_CDATA_OPEN, charEncoding );
						com.bridalix.survey.util.Utilities.writeString( out, escapeCData( value ), charEncoding );
						com.bridalix.survey.util.Utilities.writeString( out, MATRIX_VALUE_CDATA_CLOSE, charEncoding );
					}
					break;
				case 7:
					value = getValueText( rv );

					if ( !Utilities.isNullOrEmpty( value ) )
					{
						com.bridalix.survey.util.Utilities.writeString( out, INDENT_3, charEncoding );
						com.bridalix.survey.util.Utilities.writeString( out, MATRIX_VALUE_OPEN, charEncoding );
						com.bridalix.survey.util.Utilities.writeString( out, escapeText( value ), charEncoding );
						com.bridalix.survey.util.Utilities.writeString( out, MATRIX_VALUE_CLOSE, charEncoding );
					}
					break;
				case 5:
					value = getValueText( rv );

					if ( !Utilities.isNullOrEmpty( value ) )
					{
						com.bridalix.survey.util.Utilities.writeString( out, INDENT_3, charEncoding );
						com.bridalix.survey.util.Utilities.writeString( out, MATRIX_VALUE_CDATA_OPEN, charEncoding );
						com.bridalix.survey.util.Utilities.writeString( out, escapeCData( value ), charEncoding );
						com.bridalix.survey.util.Utilities.writeString( out, MATRIX_VALUE_CDATA_CLOSE, charEncoding );
					}
					break;
				case 6:
					value = getValueText( rv );

					if ( !Utilities.isNullOrEmpty( value ) )
					{
						com.bridalix.survey.util.Utilities.writeString( out, INDENT_3, charEncoding );
						com.bridalix.survey.util.Utilities.writeString( out, MATRIX_VALUE_OPEN, charEncoding );
						com.bridalix.survey.util.Utilities.writeString( out, escapeText( value ), charEncoding );
						com.bridalix.survey.util.Utilities.writeString( out, MATRIX_VALUE_CLOSE, charEncoding );
					}
					break;
				}

				com.bridalix.survey.util.Utilities.writeString( out, INDENT_2, charEncoding );
				com.bridalix.survey.util.Utilities.writeString( out, CELL_RESPONSE_CLOSE, charEncoding );
			}
		}

		com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
		com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_MATRIX_CLOSE, charEncoding );
	}

	/**
	 * Writes one responseEssay element for an in-text field value at position valueIndex.
	 * getValueText returns null only for a null rv, which the caller already filters out, so an
	 * empty string or a value of an unlisted type still yields an essay with an empty CDATA value.
	 */
	private static void writeEssayResponse( ResponseValue rv, int valueIndex, OutputStream out, String charEncoding )
 throws IOException{
		String responseValue = getValueText( rv );

		if ( responseValue == null )
		{
			return;
		}

		com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
		com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_ESSAY_OPEN, charEncoding );

		com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
		com.bridalix.survey.util.Utilities.writeString( out, POS_OPEN, charEncoding );
		com.bridalix.survey.util.Utilities.writeString( out, "" + valueIndex, charEncoding );
		com.bridalix.survey.util.Utilities.writeString( out, POS_CLOSE, charEncoding );

		com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
		com.bridalix.survey.util.Utilities.writeString( out, ESSAY_VALUE_CDATA_OPEN, charEncoding );
		com.bridalix.survey.util.Utilities.writeString( out, escapeCData( responseValue ), charEncoding );
		com.bridalix.survey.util.Utilities.writeString( out, ESSAY_VALUE_CDATA_CLOSE, charEncoding );

		com.bridalix.survey.util.Utilities.writeString( out, INDENT_1, charEncoding );
		com.bridalix.survey.util.Utilities.writeString( out, RESPONSE_ESSAY_CLOSE, charEncoding );
	}

	/**
	 * Scans the survey's question list in order and returns the one-based position of the first
	 * question whose id matches, or 0 when none does; a match at list index 2 gives 3.
	 */
	private static int findQuestionNumber( SurveyProxy survey, long questionId )
	{
		ArrayList questions = survey.getQuestions();
		for ( int i = 0; i < questions.size(); i++ )
		{
			Question q = (Question) questions.get( i );

			if ( q.getQuestionId() == questionId )
			{
				return i + 1;
			}
		}

		return 0;
	}

	/**
	 * Converts a ResponseValue to text by its type: type 1 gives the text value, type 2 the long
	 * value and type 3 the double value. Only a null rv yields null; every other case starts from
	 * an empty string, so an unlisted type gives an empty string.
	 */
	private static String getValueText( ResponseValue rv )
	{
		String valueText = "";

		if ( rv == null )
		{
			return null;
		}

		switch ( rv.getType() )
		{
		case 1:
			// String concatenation turns a null text value into the four characters null.
			valueText += rv.getTextValue();
			break;

		case 2:
			// A long equal to Long.MIN_VALUE leaves the text empty; any other long, such as 42,
			// becomes 42.
			if ( rv.getLongValue() > Long.MIN_VALUE )
			{
				valueText += rv.getLongValue();
			}
			break;

		case 3:
			// A double equal to Double.MIN_VALUE, the smallest positive double, leaves the text
			// empty; any other double, such as 2.5, becomes 2.5.
			if ( rv.getDoubleValue() != Double.MIN_VALUE )
			{
				valueText += rv.getDoubleValue();
			}
			break;

		default:
		}

		return valueText;
	}

	/**
	 * Escapes only &, < and > for use as element text; quotes and every other character pass
	 * through unchanged, and null comes back as null. For example, a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escapeText( String text )
	{
		if ( text == null )
		{
			return null;
		}

		StringBuffer sb = new StringBuffer( text.length() );
		for ( int i = 0; i < text.length(); i++ )
		{
			char c = text.charAt( i );
			switch ( c )
			{
			case '&':
				sb.append( "&amp;" );
				break;
			case '<':
				sb.append( "&lt;" );
				break;
			case '>':
				sb.append( "&gt;" );
				break;
			default:
				sb.append( c );
			}
		}
		return sb.toString();
	}

	/**
	 * Prepares text for a CDATA section by splitting each ]]> across two sections: it ends the
	 * current section after ]] and opens a new one before >. For example, a]]>b becomes
	 * a]]]]><![CDATA[>b, which inside the caller's CDATA wrapper reads back as a]]>b. Null comes
	 * back as null.
	 */
	private static String escapeCData( String text )
	{
		if ( text == null )
		{
			return null;
		}

		StringBuffer sb = new StringBuffer( text.length() );
		int start = 0;
		int idx;
		while ( ( idx = text.indexOf( "]]>", start ) ) >= 0 )
		{
			sb.append( text.substring( start, idx ) ).append( "]]]]><![CDATA[>" );
			// Resuming three characters past the match replaces each ]]> exactly once and
			// continues the search after it.
			start = idx + 3;
		}
		sb.append( text.substring( start ) );
		return sb.toString();
	}
}
