/*
 * Serializes one respondent's answers as an XML fragment onto a caller-supplied stream.
 * writeResponses writes the respondent's dates, language code and attributes. For every non-null
 * response it then looks up the question's 1-based position, emits the tag-field values,
 * dispatches on the question type to one of the type-specific writers, and appends the response's
 * free text. All value formatting goes through toText, which returns text, an empty string, or
 * null when no value object exists. Markup pieces come from StringTable, and any exception is
 * wrapped in an ImportException that carries the stack trace text.
 */
package survey.xml;

import app.strings.StringTable;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.MatrixResponse;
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
import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;


/**
 * Stateless: every method is static and works only on its arguments and the output stream.
 */
public class ResponseXmlWriter
{

    /**
     * Writes in a fixed order: opening markup, entry date, completed date, language code,
     * attributes, responses, closing markup. Dates are written through string concatenation, so
     * their text is whatever the returned objects' toString gives. The stream is neither flushed
     * nor closed here; that is left to the caller.
     */
    protected static void writeResponses(Respondent interview, SurveyProxy survey, OutputStream out)
        throws ImportException
    {
        try
        {
            Utilities.write(out, StringTable.getString(302001));
            Utilities.write(out, StringTable.getString(302020));
            Utilities.write(out, (new StringBuilder()).append("").append(interview.getEntryDate()).toString());
            Utilities.write(out, StringTable.getString(302034));
            Utilities.write(out, StringTable.getString(302049));
            Utilities.write(out, (new StringBuilder()).append("").append(interview.getCompletedDate()).toString());
            Utilities.write(out, StringTable.getString(302067));
            Utilities.write(out, StringTable.getString(302086));
            Utilities.write(out, interview.getLanguageCode());
            Utilities.write(out, StringTable.getString(302103));
            writeAttributes(interview, out);
            Response items[] = interview.getResponses();
            // Null slots in the responses array are skipped entirely, so no markup is written for
            // them.
            for(int i = 0; i < items.length; i++)
            {
                if(items[i] != null)
                {
                    Utilities.write(out, StringTable.getString(302121));
                    // Returns the question's 1-based position, or 0 when no question has this ID;
                    // the same number is written out and then passed to getQuestionAt.
                    int questionNo = findQuestionIndex(survey, items[i].getQuestionId());
                    Utilities.write(out, StringTable.getString(301370));
                    Utilities.write(out, StringTable.getString(302136));
                    Utilities.write(out, (new StringBuilder()).append("").append(questionNo).toString());
                    Utilities.write(out, StringTable.getString(302144));
                    ResponseValue values[] = items[i].getTagFieldValues();
                    // Only non-null, non-empty tag values are written, each with its array
                    // position, so gaps stay visible: for values [a, null, c] the indices 0 and 2
                    // are written.
                    for(int j = 0; j < values.length; j++)
                        if(values[j] != null && !values[j].isEmpty())
                            writeIndexedValue(values[j], j, out);

                    Question question = survey.getQuestionAt(questionNo);
                    // The response is cast to the class that matches the question type; a mismatch
                    // throws ClassCastException, which the catch below wraps. Types outside 1 to 5
                    // add no type-specific markup, but the free text below is still written.
                    switch(question.getQuestionType())
                    {
                    case 3: // '\003'
                        writeChoiceResponse((QuestionMultiple)question, (MultipleResponse)items[i], out);
                        break;

                    case 4: // '\004'
                        writeMatrixResponse((QuestionMatrix)question, (MatrixResponse)items[i], out);
                        break;

                    case 2: // '\002'
                        writeFreeTextResponse((NumericResponse)items[i], out);
                        break;

                    case 1: // '\001'
                        writeStateResponse((RatingResponse)items[i], out);
                        break;

                    case 5: // '\005'
                        writeValueList((DropdownResponse)items[i], out);
                        break;
                    }
                    writeItemText(items[i], out);
                    Utilities.write(out, StringTable.getString(302153));
                }
            }

            Utilities.write(out, StringTable.getString(302169));
            out = null;
        }
        catch(Exception ex)
        {
            // Any exception, including I/O errors from Utilities.write and failed casts, becomes
            // an ImportException whose message is a table prefix followed by the full stack trace
            // text; anything already written stays on the stream.
            throw new ImportException((new StringBuilder()).append(StringTable.getString(301338)).append(Utilities.getStackTraceAsString(ex)).toString());
        }
    }

    /**
     * Writes one block per attribute entry, holding its key and value; nothing is written when
     * getAttributesExist is false or the map is null or empty. Iteration follows the HashMap's key
     * order, which has no fixed relation to insertion order. Keys and values are cast to String,
     * so any other type in the map throws ClassCastException.
     */
    private static void writeAttributes(Respondent interview, OutputStream out)
        throws IOException
    {
        if(!interview.getAttributesExist())
            return;
        HashMap values = interview.getAttributes();
        if(values != null && values.size() > 0)
        {
            for(Iterator i = values.keySet().iterator(); i.hasNext();)
            {
                String key = (String)i.next();
                String value = (String)values.get(key);
                Utilities.write(out, StringTable.getString(301370));
                Utilities.write(out, StringTable.getString(301898));
                Utilities.write(out, StringTable.getString(301370));
                Utilities.write(out, StringTable.getString(301912));
                Utilities.write(out, key);
                Utilities.write(out, StringTable.getString(301929));
                Utilities.write(out, StringTable.getString(301370));
                Utilities.write(out, StringTable.getString(301948));
                Utilities.write(out, value);
                Utilities.write(out, StringTable.getString(301966));
                Utilities.write(out, StringTable.getString(301370));
                Utilities.write(out, StringTable.getString(301986));
            }

        }
    }

    /**
     * Negative ratings are left out; zero and above are written as decimal text, so a rating of 3
     * yields the digit 3 between the table markup.
     */
    private static void writeStateResponse(RatingResponse qstate, OutputStream out)
        throws IOException
    {
        if(qstate.getRating() >= 0)
        {
            Utilities.write(out, StringTable.getString(301370));
            Utilities.write(out, StringTable.getString(301859));
            Utilities.write(out, (new StringBuilder()).append("").append(qstate.getRating()).toString());
            Utilities.write(out, StringTable.getString(301878));
        }
    }

    /**
     * Writes the response's numeric value as converted by toText; a null or empty result, such as
     * a long equal to Long.MIN_VALUE, writes nothing.
     */
    private static void writeFreeTextResponse(NumericResponse answerSet, OutputStream out)
        throws IOException
    {
        String answer = toText(answerSet.getNumericValue());
        if(answer != null && !answer.equals(""))
        {
            Utilities.write(out, StringTable.getString(301370));
            Utilities.write(out, StringTable.getString(301818));
            Utilities.write(out, answer);
            Utilities.write(out, StringTable.getString(301838));
        }
    }

    /**
     * Runs for every response after its type-specific markup; the free-text value gets its own
     * block only when toText gives non-empty text.
     */
    private static void writeItemText(Response item, OutputStream out)
        throws IOException
    {
        String alias = toText(item.getFreeTextValue());
        if(alias != null && !alias.equals(""))
        {
            Utilities.write(out, StringTable.getString(301370));
            Utilities.write(out, StringTable.getString(301771));
            Utilities.write(out, StringTable.getString(301486));
            Utilities.write(out, StringTable.getString(301567));
            Utilities.write(out, alias);
            Utilities.write(out, StringTable.getString(301430));
            Utilities.write(out, StringTable.getString(301370));
            Utilities.write(out, StringTable.getString(301794));
        }
    }

    /**
     * A null selection list writes nothing, but a non-null list always writes the wrapper, even if
     * every entry is skipped. Null and empty entries are dropped, so ["a", "", null] yields a
     * wrapper holding the single value a.
     */
    private static void writeValueList(DropdownResponse valueList, OutputStream out)
        throws IOException
    {
        ArrayList values = valueList.getSelectedValues();
        if(values != null)
        {
            Utilities.write(out, StringTable.getString(301370));
            Utilities.write(out, StringTable.getString(301724));
            for(int i = 0; i < values.size(); i++)
            {
                String value = (String)values.get(i);
                if(value == null || value.equals(""))
                    continue;
                Utilities.write(out, StringTable.getString(301486));
                Utilities.write(out, StringTable.getString(301567));
                Utilities.write(out, value);
                Utilities.write(out, StringTable.getString(301430));
            }

            Utilities.write(out, StringTable.getString(301370));
            Utilities.write(out, StringTable.getString(301747));
        }
    }

    /**
     * Walks options 0 to getOptionCount()-1 against the flags array, so flags must have at least
     * that many entries, or ArrayIndexOutOfBoundsException ends this respondent's output. Option
     * indices here are 0-based, unlike the 1-based question number and matrix positions.
     */
    private static void writeChoiceResponse(QuestionMultiple question, MultipleResponse answerSet, OutputStream out)
        throws IOException
    {
        int count = question.getOptionCount();
        boolean flags[] = answerSet.getOptionValues();
        // A null flag array writes no wrapper at all.
        if(flags == null)
            return;
        Utilities.write(out, StringTable.getString(301370));
        Utilities.write(out, StringTable.getString(301628));
        for(int i = 0; i < count; i++)
        {
            boolean selected = false;
            // A selected option opens a block and writes its 0-based index; the block is closed
            // after the option's field text, so that text sits inside it.
            if(flags != null && flags[i])
            {
                selected = true;
                Utilities.write(out, StringTable.getString(301486));
                Utilities.write(out, StringTable.getString(301651));
                Utilities.write(out, StringTable.getString(301486));
                Utilities.write(out, StringTable.getString(301664));
                Utilities.write(out, (new StringBuilder()).append("").append(i).toString());
                Utilities.write(out, StringTable.getString(301675));
            }
            // Field text is checked regardless of selection: with flags [false, true, false] and
            // field text on option 2, option 1 gets an index block and option 2's text is written
            // after it, outside any block.
            if(question.getOption(i).hasField)
            {
                ResponseValue answer = answerSet.getValueAt(i);
                if(answer != null && !answer.isEmpty())
                {
                    String txt = toText(answer);
                    if(txt != null || txt.equals(""))
                    {
                        Utilities.write(out, StringTable.getString(301486));
                        Utilities.write(out, StringTable.getString(301410));
                        Utilities.write(out, txt);
                        Utilities.write(out, StringTable.getString(301430));
                    }
                }
            }
            if(selected)
            {
                Utilities.write(out, StringTable.getString(301486));
                Utilities.write(out, StringTable.getString(301686));
            }
        }

        Utilities.write(out, StringTable.getString(301370));
        Utilities.write(out, StringTable.getString(301700));
    }

    /**
     * Answers are indexed [row][col] and walked column by column, so a 2x2 grid goes (row 1, col
     * 1), (row 2, col 1), (row 1, col 2), (row 2, col 2). The column count comes from the first
     * row, so a non-null array needs at least one row, and every row is assumed to be at least
     * that long.
     */
    private static void writeMatrixResponse(QuestionMatrix question, MatrixResponse answerSet, OutputStream out)
        throws IOException
    {
        ResponseValue answers[][] = answerSet.getMatrixValues();
        if(answers == null)
            return;
        Utilities.write(out, StringTable.getString(301370));
        Utilities.write(out, StringTable.getString(301465));
        for(int col = 0; col < answers[0].length; col++)
        {
            for(int row = 0; row < answers.length; row++)
            {
                ResponseValue answer = answers[row][col];
                // Null or empty cells are skipped, so only answered cells produce markup.
                if(answer == null || answer.isEmpty())
                    continue;
                // The cell type is looked up with 0-based row and col, while the markup written
                // just below uses row + 1 and col + 1.
                int cellType = question.getCellType(row, col);
                Utilities.write(out, StringTable.getString(301486));
                Utilities.write(out, StringTable.getString(301489));
                Utilities.write(out, StringTable.getString(301508));
                Utilities.write(out, StringTable.getString(301512));
                Utilities.write(out, (new StringBuilder()).append("").append(row + 1).toString());
                Utilities.write(out, StringTable.getString(301520));
                Utilities.write(out, StringTable.getString(301508));
                Utilities.write(out, StringTable.getString(301529));
                Utilities.write(out, (new StringBuilder()).append("").append(col + 1).toString());
                Utilities.write(out, StringTable.getString(301537));
                // Types 2 and 5 write the text through one pair of table markup pieces and types 6
                // and 7 through another; any other type writes only the position and the closing
                // markup.
                switch(cellType)
                {
                case 2: // '\002'
                    String txt = toText(answer);
                    if(txt != null || txt.equals(""))
                    {
                        Utilities.write(out, StringTable.getString(301508));
                        Utilities.write(out, StringTable.getString(301567));
                        Utilities.write(out, txt);
                        Utilities.write(out, StringTable.getString(301430));
                    }
                    break;

                case 5: // '\005'
                    String comboValue = toText(answer);
                    if(comboValue != null || comboValue.equals(""))
                    {
                        Utilities.write(out, StringTable.getString(301508));
                        Utilities.write(out, StringTable.getString(301567));
                        Utilities.write(out, comboValue);
                        Utilities.write(out, StringTable.getString(301430));
                    }
                    break;

                case 7: // '\007'
                    String text = toText(answer);
                    if(text != null || text.equals(""))
                    {
                        Utilities.write(out, StringTable.getString(301508));
                        Utilities.write(out, StringTable.getString(301546));
                        Utilities.write(out, text);
                        Utilities.write(out, StringTable.getString(301556));
                    }
                    break;

                case 6: // '\006'
                    String number = toText(answer);
                    if(number != null || number.equals(""))
                    {
                        Utilities.write(out, StringTable.getString(301508));
                        Utilities.write(out, StringTable.getString(301546));
                        Utilities.write(out, number);
                        Utilities.write(out, StringTable.getString(301556));
                    }
                    break;

                // Types 3 and 4 ignore the stored value and write Boolean.TRUE's text, "true";
                // reaching this point already means the cell was non-empty.
                case 3: // '\003'
                    Utilities.write(out, StringTable.getString(301508));
                    Utilities.write(out, StringTable.getString(301546));
                    Utilities.write(out, Boolean.TRUE.toString());
                    Utilities.write(out, StringTable.getString(301556));
                    break;

                case 4: // '\004'
                    Utilities.write(out, StringTable.getString(301508));
                    Utilities.write(out, StringTable.getString(301546));
                    Utilities.write(out, Boolean.TRUE.toString());
                    Utilities.write(out, StringTable.getString(301556));
                    break;
                }
                Utilities.write(out, StringTable.getString(301486));
                Utilities.write(out, StringTable.getString(301586));
            }

        }

        Utilities.write(out, StringTable.getString(301370));
        Utilities.write(out, StringTable.getString(301606));
    }

    /**
     * Writes one tag-field block holding the caller's array index and the value text from toText.
     */
    private static void writeIndexedValue(ResponseValue pv, int index, OutputStream out)
        throws IOException
    {
        String txt = toText(pv);
        if(txt != null || txt.equals(""))
        {
            Utilities.write(out, StringTable.getString(301370));
            Utilities.write(out, StringTable.getString(301372));
            Utilities.write(out, StringTable.getString(301370));
            Utilities.write(out, StringTable.getString(301392));
            Utilities.write(out, (new StringBuilder()).append("").append(index).toString());
            Utilities.write(out, StringTable.getString(301401));
            Utilities.write(out, StringTable.getString(301370));
            Utilities.write(out, StringTable.getString(301410));
            Utilities.write(out, txt);
            Utilities.write(out, StringTable.getString(301430));
            Utilities.write(out, StringTable.getString(301370));
            Utilities.write(out, StringTable.getString(301444));
        }
    }

    /**
     * Linear scan that compares lastUpdateTime with each question's getQuestionId. It returns the
     * 1-based position of the first match, for example 3 when the third question matches, and 0
     * when none does, so 0 never names a real question.
     */
    private static int findQuestionIndex(SurveyProxy survey, long lastUpdateTime)
    {
        ArrayList sessions = survey.getQuestions();
        for(int i = 0; i < sessions.size(); i++)
            if(((Question)sessions.get(i)).getQuestionId() == lastUpdateTime)
                return i + 1;

        return 0;
    }

    /**
     * Returns null only for a null value; otherwise the result depends on the type. Type 1 gives
     * the text value. Type 2 gives the long value unless it equals Long.MIN_VALUE, because
     * 0x8000000000000000L is that value and every other long passes the > test. Type 3 gives the
     * double unless it equals Double.MIN_VALUE. The two excluded values and any other type give an
     * empty string.
     */
    private static String toText(ResponseValue pv)
    {
        String result = "";
        if(pv == null)
            return null;
        switch(pv.getType())
        {
        default:
            break;

        case 1: // '\001'
            result = (new StringBuilder()).append(result).append(pv.getTextValue()).toString();
            break;

        case 2: // '\002'
            if(pv.getLongValue() > 0x8000000000000000L)
                result = (new StringBuilder()).append(result).append(pv.getLongValue()).toString();
            break;

        case 3: // '\003'
            if(pv.getDoubleValue() != Double.MIN_VALUE)
                result = (new StringBuilder()).append(result).append(pv.getDoubleValue()).toString();
            break;
        }
        return result;
    }

    /**
     * Indentation strings for one, two and three tab levels; the markup constants below carry
     * their own tabs and end each line with CRLF.
     */
    private static final String INDENT_1 = "\t";
    private static final String INDENT_2 = "\t\t";
    private static final String INDENT_3 = "\t\t\t";
    private static final String RESPONDENT_OPEN = "    <respondent>\r\n";
    private static final String RESPONDENT_CLOSE = "    </respondent>\r\n";
    private static final String ENTRY_DATE_OPEN = "\t\t<entryDate>";
    private static final String ENTRY_DATE_CLOSE = "</entryDate>\r\n";
    private static final String COMPLETED_DATE_OPEN = "\t\t<completedDate>";
    private static final String COMPLETED_DATE_CLOSE = "</completedDate>\r\n";
    private static final String LANGUAGE_CODE_OPEN = "\t\t<languageCode>";
    private static final String LANGUAGE_CODE_CLOSE = "</languageCode>\r\n";
    private static final String ATTRIBUTE_OPEN = "<attribute>\r\n";
    private static final String ATTRIBUTE_CLOSE = "</attribute>\r\n";
    private static final String ATTRIBUTE_NAME_OPEN = "\t<attributeName>";
    private static final String ATTRIBUTE_NAME_CLOSE = "</attributeName>\r\n";
    private static final String ATTRIBUTE_VALUE_OPEN = "\t<attributeValue>";
    private static final String ATTRIBUTE_VALUE_CLOSE = "</attributeValue>\r\n";
    private static final String RESPONSE_OPEN = "\t\t<response>\r\n";
    private static final String RESPONSE_CLOSE = "\t\t</response>\r\n";
    private static final String QNO_OPEN = "\t\t<qNo>";
    private static final String QNO_CLOSE = "</qNo>\r\n";
    private static final String RATING_OPEN = "\t\t<responseRating>";
    private static final String RATING_CLOSE = "</responseRating>\r\n";
    private static final String NUMERIC_OPEN = "\t\t<responseNumeric>";
    private static final String NUMERIC_CLOSE = "</responseNumeric>\r\n";
    private static final String MULTIPLE_OPEN = "\t\t<responseMultiple>\r\n";
    private static final String MULTIPLE_CLOSE = "\t\t</responseMultiple>\r\n";
    private static final String CHOICE_OPEN = "\t\t<choice>\r\n";
    private static final String CHOICE_CLOSE = "\t\t</choice>\r\n";
    private static final String INDEX_OPEN = "\t\t\t<index>";
    private static final String INDEX_CLOSE = "</index>\r\n";
    /**
     * CDATA wrapping lets the enclosed text contain < and & without escaping.
     */
    private static final String CHOICE_VALUE_OPEN = "\t\t\t<value><![CDATA[";
    private static final String CHOICE_VALUE_CLOSE = "]]></value>\r\n";
    private static final String DROPDOWN_OPEN = "\t\t<responseDropdown>\r\n";
    private static final String DROPDOWN_CLOSE = "\t\t</responseDropdown>\r\n";
    private static final String DROPDOWN_VALUE_OPEN = "\t\t<value><![CDATA[";
    private static final String DROPDOWN_VALUE_CLOSE = "]]></value>\r\n";
    private static final String FREE_TEXT_OPEN = "\t\t<responseFreeText>\r\n";
    private static final String FREE_TEXT_CLOSE = "\t\t</responseFreeText>\r\n";
    private static final String RAW_VALUE_OPEN = "\t\t<value><![CDATA[";
    private static final String RAW_VALUE_CLOSE = "]]></value>\r\n";
    private static final String MATRIX_OPEN = "\t\t<responseMatrix>\r\n";
    private static final String MATRIX_CLOSE = "\t\t</responseMatrix>\r\n";
    private static final String CELL_OPEN = "\t\t<cellResponse>\r\n";
    private static final String CELL_CLOSE = "\t\t</cellResponse>\r\n";
    private static final String COL_OPEN = "\t\t<col>";
    private static final String COL_CLOSE = "</col>\r\n";
    private static final String ROW_OPEN = "\t\t<row>";
    private static final String ROW_CLOSE = "</row>\r\n";
    private static final String PLAIN_VALUE_OPEN = "\t\t<value>";
    private static final String PLAIN_VALUE_CLOSE = "</value>\r\n";
    private static final String CELL_CDATA_OPEN = "\t\t<value><![CDATA[";
    private static final String CELL_CDATA_CLOSE = "]]></value>\r\n";
    private static final String FIELD_CDATA_OPEN = "\t\t<value><![CDATA[";
    private static final String FIELD_CDATA_CLOSE = "]]></value>\r\n";
    private static final String FIELD_VALUE_OPEN = "\t\t<value>";
    private static final String FIELD_VALUE_CLOSE = "</value>\r\n";
    private static final String ESSAY_OPEN = "\t\t<responseEssay>\r\n";
    private static final String ESSAY_CLOSE = "\t\t</responseEssay>\r\n";
    private static final String POS_OPEN = "\t\t\t<pos>";
    private static final String POS_CLOSE = "</pos>\r\n";
    private static final String POS_VALUE_CDATA_OPEN = "\t\t\t<value><![CDATA[";
    private static final String POS_VALUE_CDATA_CLOSE = "]]></value>\r\n";
}
