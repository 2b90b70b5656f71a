/*
 * Writes one survey respondent and all of their answers to an output stream. Each piece of text
 * goes out through Utilities.write, with the enc argument passed on every call. writeRespondent is
 * the entry point and fixes the order: the respondent's dates and language code, then the
 * attributes via writeAttributes, then one block per non-null response. For each response it finds
 * the question's 1-based position with findQuestionNumber, writes the indexed tag values, and then
 * picks a type-specific writer from the question type. All writers turn ResponseValue objects into
 * text through answerText and put StringTable lookups around the values. The class keeps no
 * mutable state, and every method works only on its arguments.
 */
package survey.export;

import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import strings.StringTable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ResponseXmlWriter {
   /**
    * Shared by all the static methods. Every debug message in this class is built inside an
    * isDebugEnabled check, so the concatenation only runs when debug output is on.
    */
   protected static Logger                 logger                  = Logger.getLogger(StringTable.get(246630));
   
   /**
    * Each fragment pair below is built from these indents. The opening string carries tab
    * indentation and the closing string ends in CRLF, so a value written between them forms one
    * indented line.
    */
   private static final String             indent1                 = "\t";
   private static final String             indent2                 = "\t\t";
   private static final String             indent3                 = "\t\t\t";
   
   /**
    * The respondent wrapper is indented with four spaces rather than the tab constants, and both
    * of its lines end in CRLF.
    */
   private static final String             respondentOpen          = "    <respondent>\r\n";
   private static final String             respondentClose         = "    </respondent>\r\n";
   
   private static final String             entryDateOpen           = indent2 + "<entryDate>";
   private static final String             entryDateClose          = "</entryDate>\r\n";
   
   private static final String             completedDateOpen       = indent2 + "<completedDate>";
   private static final String             completedDateClose      = "</completedDate>\r\n";

   private static final String             languageCodeOpen        = indent2 + "<languageCode>";
   private static final String             languageCodeClose       = "</languageCode>\r\n";
   
   private static final String             attributeOpen           = "<attribute>\r\n";
   private static final String             attributeClose          = "</attribute>\r\n";
   
   private static final String             attributeNameOpen       = "\t<attributeName>";
   private static final String             attributeNameClose      = "</attributeName>\r\n";
   
   /**
    * The CDATA wrapper lets attribute text containing markup characters sit between the fragments
    * without entity escaping.
    */
   private static final String             attributeValueOpen      = "\t<attributeValue><![CDATA[";
   private static final String             attributeValueClose     = "]]></attributeValue>\r\n";


   private static final String             responseOpen            = indent2 + "<response>\r\n";
   private static final String             responseClose           = indent2 + "</response>\r\n";

   private static final String             qNoOpen                 = indent2 + "<qNo>";
   private static final String             qNoClose                = "</qNo>\r\n";

   private static final String             responseRatingOpen      = indent2 + "<responseRating>";
   private static final String             responseRatingClose     = "</responseRating>\r\n";
   
   private static final String             responseNumericOpen     = indent2 + "<responseNumeric>";
   private static final String             responseNumericClose    = "</responseNumeric>\r\n";

   private static final String             responseMultipleOpen    = indent2 + "<responseMultiple>\r\n";
   private static final String             responseMultipleClose   = indent2 + "</responseMultiple>\r\n";

   private static final String             choiceOpen              = indent2 + "<choice>\r\n";
   private static final String             choiceClose             = indent2 + "</choice>\r\n";

   private static final String             indexOpen               = indent3 + "<index>";
   private static final String             indexClose              = "</index>\r\n";

   private static final String             choiceValueOpen         = indent3 + "<value><![CDATA[";
   private static final String             choiceValueClose        = "]]></value>\r\n";

   private static final String             responseDropdownOpen    = indent2 + "<responseDropdown>\r\n";
   private static final String             responseDropdownClose   = indent2 + "</responseDropdown>\r\n";

   private static final String             valueCdataOpen          = indent2 + "<value><![CDATA[";
   private static final String             valueCdataClose         = "]]></value>\r\n";

   private static final String             responseFreeTextOpen    = indent2 + "<responseFreeText>\r\n";
   private static final String             responseFreeTextClose   = indent2 + "</responseFreeText>\r\n";

   private static final String             textValueCdataOpen      = indent2 + "<value><![CDATA[";
   private static final String             textValueCdataClose     = "]]></value>\r\n";

   private static final String             responseMatrixOpen      = indent2 + "<responseMatrix>\r\n";
   private static final String             responseMatrixClose     = indent2 + "</responseMatrix>\r\n";

   private static final String             cellResponseOpen        = indent2 + "<cellResponse>\r\n";
   private static final String             cellResponseClose       = indent2 + "</cellResponse>\r\n";

   private static final String             colOpen                 = indent2 + "<col>";
   private static final String             colClose                = "</col>\r\n";

   private static final String             rowOpen                 = indent2 + "<row>";
   private static final String             rowClose                = "</row>\r\n";

   private static final String             valueOpen               = indent2 + "<value>";
   private static final String             valueClose              = "</value>\r\n";

   private static final String             plainValueCdataOpen     = indent2 + "<value><![CDATA[";
   private static final String             plainValueCdataClose    = "]]></value>\r\n";

   private static final String             cdataValueOpen          = indent2 + "<value><![CDATA[";
   private static final String             cdataValueClose         = "]]></value>\r\n";

   private static final String             pairValueOpen           = indent2 + "<value>";
   private static final String             pairValueClose          = "</value>\r\n";

   private static final String             responseEssayOpen       = indent2 + "<responseEssay>\r\n";
   private static final String             responseEssayClose      = indent2 + "</responseEssay>\r\n";

   private static final String             posOpen                 = indent3 + "<pos>";
   private static final String             posClose                = "</pos>\r\n";

   private static final String             essayValueCdataOpen     = indent3 + "<value><![CDATA[";
   private static final String             essayValueCdataClose    = "]]></value>\r\n";

   private static final String             responseDateOpen        = indent3 + "<responseDate>";
   private static final String             responseDateClose       = "</responseDate>\r\n";

   /**
    * Writes one respondent block in a fixed order: header fields, attributes, one block per
    * answered response, then a closing string. Any exception on the way is caught and rethrown as
    * ImportException, including IOException from writes and ClassCastException from the type
    * dispatch. Bytes already written stay on the stream, so a failure can leave a partial block
    * behind.
    */
   protected static void writeRespondent(Respondent r, SurveyProxy srv, OutputStream output, String enc) throws ImportException {

      try {
         if (logger.isDebugEnabled())
            logger.debug(StringTable.get(247852) + r.getRespondentId());

         Utilities.write(output, StringTable.get(247919), enc);
         
         Utilities.write(output, StringTable.get(247938), enc);
         // Concatenating with an empty string writes the string form of whatever getEntryDate
         // returns; the same applies to getCompletedDate below.
         Utilities.write(output, "" + r.getEntryDate(), enc);
         Utilities.write(output, StringTable.get(247952), enc);
         
         Utilities.write(output, StringTable.get(247967), enc);
         Utilities.write(output, "" + r.getCompletedDate(), enc);
         Utilities.write(output, StringTable.get(247985), enc);
         
         Utilities.write(output, StringTable.get(248004), enc);
         Utilities.write(output, r.getLanguageCode(), enc);
         Utilities.write(output, StringTable.get(248021), enc);
         
         writeAttributes(r, output, enc);

         // Null slots in the response array are skipped, so a sparse array only produces blocks
         // for answered positions.
         Response[] answers = r.getResponses();

         for (int i = 0; i < answers.length; i++) {

            Response ic = answers[i];
            if (ic == null)
               continue;

            Utilities.write(output, StringTable.get(248039), enc);
            
            long qid = ic.getQuestionId();
            
            // This is the 1-based position, or 0 when no question has this id. The number is
            // written out as it is before the question lookup below.
            int q = findQuestionNumber(srv, qid);
            
            Utilities.write(output, StringTable.get(246687), enc);
            
            Utilities.write(output, StringTable.get(248054), enc);
            Utilities.write(output, "" + q, enc);
            Utilities.write(output, StringTable.get(248062), enc);
            
            // The index written for each tag value is its array position j, counted before null
            // entries are skipped. For example, values [a, null, c] are written with indexes 0 and
            // 2, so gaps stay visible.
            ResponseValue[] items = ic.getTagFieldValues();

            if (logger.isDebugEnabled() && 0 < items.length)
               logger.debug(StringTable.get(248071) + qid + StringTable.get(246863) + r.getRespondentId());

            for (int j = 0; j < items.length; j++) {
               ResponseValue item = items[j];
               if (item == null)
                  continue;

               writeIndexedValue(item, j, output, enc);
            }

            // The question is fetched with the same number that was written to the output, and its
            // type chooses the writer. Type 2 casts to NumericResponse and goes to
            // writeRatingResponse, which prints the numeric value. Type 1 casts to RatingResponse
            // and goes to writeNumericResponse, which prints the rating. A response of the wrong
            // class throws ClassCastException, which the outer catch wraps. Types not listed write
            // nothing specific to their type.
            Question question = srv.getQuestionAt(q);
            switch (question.getQuestionType()) {
            
            case 2:
               writeRatingResponse((NumericResponse)ic, output, enc);
               break;
               
            case 1:
               writeNumericResponse((RatingResponse)ic, output, enc);
               break;
               
            case 5:
               writeDropdownResponse((DropdownResponse)ic, output, enc);
               break;
         
            case 3:
               writeMultipleResponse((QuestionMultiple)question, (MultipleResponse)ic, output, enc);
               break;
               
            case 4:
               writeMatrixResponse((QuestionMatrix)question, (MatrixResponse)ic, output, enc);
               break;
            }
            
            // writeResponseDate writes the response's free-text value. The numeric date that
            // follows is written only when it is above zero, so 0 and negative values leave it
            // out.
            writeResponseDate(ic, output, enc);
            
            if (ic.getResponseDate() > 0L) {
               Utilities.write(output, StringTable.get(248156), enc);
               Utilities.write(output, String.valueOf(ic.getResponseDate()), enc);
               Utilities.write(output, StringTable.get(248174), enc);
            }
            
            Utilities.write(output, StringTable.get(248192), enc);
         }

         Utilities.write(output, StringTable.get(248208), enc);

         if (logger.isDebugEnabled())
            logger.debug(StringTable.get(248228) + r.getRespondentId());
      } 
      catch (Exception x) {
         // The full stack trace is flattened into the message text, so the ImportException carries
         // the cause only as text.
         throw new ImportException(StringTable.get(248294) + Utilities.getStackTraceAsString(x));
      }
   }
   
   /**
    * Writes each attribute key and value between looked-up fragments, and returns at once when the
    * respondent reports none. Order follows HashMap key iteration, which has no defined order.
    * Every value is cast to String, so a value of another type throws ClassCastException, which
    * writeRespondent wraps. A null value is passed on to Utilities.write as it is.
    */
   private static void writeAttributes(Respondent r, OutputStream output, String enc) throws IOException {
      
      if (! r.getAttributesExist())
         return;
      
      HashMap attrs = r.getAttributes();
      if (attrs != null && attrs.size() > 0){
         for (String key:(Set<String>)attrs.keySet()) {
            String value = (String)attrs.get(key);
            Utilities.write(output, StringTable.get(246687), enc);
            Utilities.write(output, StringTable.get(247737), enc);
            
            Utilities.write(output, StringTable.get(246687), enc);
            Utilities.write(output, StringTable.get(247751), enc);
            Utilities.write(output, key, enc);
            Utilities.write(output, StringTable.get(247768), enc);
            
            Utilities.write(output, StringTable.get(246687), enc);
            Utilities.write(output, StringTable.get(247787), enc);
            Utilities.write(output, value, enc);
            Utilities.write(output, StringTable.get(247814), enc);
            
            Utilities.write(output, StringTable.get(246687), enc);
            Utilities.write(output, StringTable.get(247837), enc);
         }
      }
   }

   /**
    * Receives the RatingResponse that writeRespondent sends for question type 1 and prints its
    * rating. A rating of -1 or more is written and anything lower is skipped; for example, -1 is
    * written and -2 produces no output.
    */
   private static void writeNumericResponse(RatingResponse item, OutputStream output, String enc) throws IOException {

      if (logger.isDebugEnabled())
         logger.debug(StringTable.get(247617) + item.getQuestionId() + StringTable.get(246863) + item.getRespondentId());

      if (item.getRating() >= -1) {
         Utilities.write(output, StringTable.get(246687), enc);

         Utilities.write(output, StringTable.get(247698), enc);
         Utilities.write(output, "" + item.getRating(), enc);
         Utilities.write(output, StringTable.get(247717), enc);
      }
   }

   /**
    * Receives the NumericResponse that writeRespondent sends for question type 2. It writes the
    * numeric value only when answerText yields non-empty text, so an unset number (see answerText)
    * or a null value writes nothing.
    */
   private static void writeRatingResponse(NumericResponse rr, OutputStream output, String enc) throws IOException {

      if (logger.isDebugEnabled())
         logger.debug(StringTable.get(247493) + rr.getQuestionId() + StringTable.get(246863) + rr.getRespondentId());

      String value = answerText(rr.getNumericValue());
      if (! Utilities.isNullOrEmpty(value)) {
         Utilities.write(output, StringTable.get(246687), enc);

         Utilities.write(output, StringTable.get(247576), enc);
         Utilities.write(output, value, enc);
         Utilities.write(output, StringTable.get(247596), enc);
      }
   }

   /**
    * Despite its name, this writes the response's free-text value through answerText. It returns
    * early on null or empty text, so no wrapper is written for a blank answer.
    */
   private static void writeResponseDate(Response ic, OutputStream output, String enc) throws IOException {

      if (logger.isDebugEnabled())
         logger.debug(StringTable.get(247361) + ic.getQuestionId() + StringTable.get(246863) + ic.getRespondentId());

      String date = answerText(ic.getFreeTextValue());
      if (date == null || date.equals("")) 
         return;

      Utilities.write(output, StringTable.get(246687), enc);

      Utilities.write(output, StringTable.get(247446), enc);
      Utilities.write(output, StringTable.get(246899), enc);
      Utilities.write(output, StringTable.get(246980), enc);
      Utilities.write(output, date, enc);
      Utilities.write(output, StringTable.get(246747), enc);
      Utilities.write(output, StringTable.get(246687), enc);
      Utilities.write(output, StringTable.get(247469), enc);
   }

   private static void writeDropdownResponse(DropdownResponse da, OutputStream output, String enc) throws IOException {

      if (logger.isDebugEnabled())
         logger.debug(StringTable.get(247229) + da.getQuestionId() + StringTable.get(246863) + da.getRespondentId());

      // The wrapper is written whenever the list is non-null, even when it is empty or holds only
      // blanks. Null or empty entries are skipped inside it; for example, ["x", "", "y"] writes
      // two values. Each element is cast to String.
      ArrayList items = da.getSelectedValues();
      if (items != null) {
         Utilities.write(output, StringTable.get(246687), enc);

         Utilities.write(output, StringTable.get(247314), enc);

         for (int i = 0; i < items.size(); i++) {
            String value = (String)items.get(i);
            if (! Utilities.isNullOrEmpty(value)) {
               Utilities.write(output, StringTable.get(246899), enc);
               Utilities.write(output, StringTable.get(246980), enc);
               Utilities.write(output, value, enc);
               Utilities.write(output, StringTable.get(246747), enc);
            }
         }

         Utilities.write(output, StringTable.get(246687), enc);
         Utilities.write(output, StringTable.get(247337), enc);
      }
   }

   /**
    * Writes each selected option of a multiple-choice answer, plus the extra text for options that
    * allow it. It walks every option of the question, not just the answer array.
    */
   private static void writeMultipleResponse(QuestionMultiple q, MultipleResponse ca, OutputStream output, String enc) throws IOException {

      if (logger.isDebugEnabled())
         logger.debug(StringTable.get(247041) + ca.getQuestionId() + StringTable.get(246863) + ca.getRespondentId());

      // The loop bound comes from the question, so the answer's boolean array must hold at least
      // this many entries, or items[i] throws.
      int rows = q.getOptionCount();
      
      boolean[] items = ca.getOptionValues();
      
      if (items != null) {
         Utilities.write(output, StringTable.get(246687), enc);
         
         Utilities.write(output, StringTable.get(247133), enc);
         
         for (int i = 0; i < rows; i++) {
            boolean isSelected = false;
            
            // A selected option opens a choice and writes its zero-based index i. The matching
            // close is written only after the extra-text step, so that text lands inside the
            // choice.
            if (items != null && items[i]) {
               isSelected = true;
               Utilities.write(output, StringTable.get(246899), enc);
               Utilities.write(output, StringTable.get(247156), enc);
               Utilities.write(output, StringTable.get(246899), enc);
               Utilities.write(output, StringTable.get(247169), enc);
               Utilities.write(output, "" + i, enc);
               Utilities.write(output, StringTable.get(247180), enc);
            }

            // the extra text of a choice is kept in the last item of the answer
            if (q.getOption(i).hasField) {
               // The position is taken from the boolean array's length, so every option with
               // hasField reads this same last value. Two such options would both emit the same
               // text. For an unselected option with a field, the text is written outside any
               // choice.
               ResponseValue item = ca.getValueAt(items.length - 1);
               
               if (item != null && ! item.isEmpty()) {
                  String value = answerText(item);
                  if (value != null && ! value.equals("")) {
                        Utilities.write(output, StringTable.get(246899), enc);
                        Utilities.write(output, StringTable.get(246727), enc);
                        Utilities.write(output, value, enc);
                        Utilities.write(output, StringTable.get(246747), enc);
                  }
               }
            }
            
            if (isSelected) {
               Utilities.write(output, StringTable.get(246899), enc);
               Utilities.write(output, StringTable.get(247191), enc);
            }
         }

         Utilities.write(output, StringTable.get(246687), enc);
         Utilities.write(output, StringTable.get(247205), enc);
      } 
   }

   /**
    * Writes the non-empty cells of a matrix answer. Each cell gets a 1-based row and column,
    * followed by a value whose form depends on the cell type the question assigns to that
    * position.
    */
   private static void writeMatrixResponse(QuestionMatrix qm, MatrixResponse ma, OutputStream output, String enc) throws IOException {

      if (logger.isDebugEnabled())
         logger.debug(StringTable.get(246782) + qm.getQuestionId() + StringTable.get(246863) + ma.getRespondentId());

      ResponseValue[][] items = ma.getMatrixValues();
      if (items != null) {
         Utilities.write(output, StringTable.get(246687), enc);
         
         Utilities.write(output, StringTable.get(246878), enc);

         // The walk is column-major: the outer loop runs over columns and the inner loop over
         // rows. The column count is read from the first row, so a non-null matrix must have at
         // least one row.
         for (int c = 0; c < items[0].length; c++) {
            for (int r = 0; r < items.length; r++) {
               // Null or empty cells are skipped before anything is written, so unanswered cells
               // leave no trace in the output.
               ResponseValue item = items[r][c];
               if (item == null || item.isEmpty())
                  continue;
               
               int type = qm.getCellType(r, c);

               Utilities.write(output, StringTable.get(246899), enc);
               Utilities.write(output, StringTable.get(246902), enc);
               
               Utilities.write(output, StringTable.get(246921), enc);
               Utilities.write(output, StringTable.get(246925), enc);
               // Indexes are written 1-based; the cell at r = 0, c = 2 is written as row 1, column
               // 3.
               Utilities.write(output, "" + (r + 1), enc);
               Utilities.write(output, StringTable.get(246933), enc);
               
               Utilities.write(output, StringTable.get(246921), enc);
               Utilities.write(output, StringTable.get(246942), enc);
               Utilities.write(output, "" + (c + 1), enc);
               Utilities.write(output, StringTable.get(246950), enc);

               // The cell type picks the value form. Types 2 and 5 write the text through the same
               // fragments as other text values. Types 3 and 4 write a fixed true. Types 6 and 7
               // write the text through the fragments used for that fixed value. Any other type
               // writes only the row and column.
               switch (type) {
               
               case 2:
                  String value = answerText(item);
                  if (! Utilities.isNullOrEmpty(value)) {
                     Utilities.write(output, StringTable.get(246921), enc);
                     Utilities.write(output, StringTable.get(246980), enc);
                     Utilities.write(output, value, enc);
                     Utilities.write(output, StringTable.get(246747), enc);
                  }
                  break;
               
               case 3:
                  Utilities.write(output, StringTable.get(246921), enc);
                  Utilities.write(output, StringTable.get(246959), enc);
                  // The cell's own content is not read here; a non-empty cell of this type is
                  // marked by the literal string true.
                  Utilities.write(output, Boolean.TRUE.toString(), enc);
                  Utilities.write(output, StringTable.get(246969), enc);
                  break;
                  
               case 4:
                  Utilities.write(output, StringTable.get(246921), enc);
                  Utilities.write(output, StringTable.get(246959), enc);
                  Utilities.write(output, Boolean.TRUE.toString(), enc);
                  Utilities.write(output, StringTable.get(246969), enc);
                  break;
               
               case 5:
                  value = answerText(item);
                  if (! Utilities.isNullOrEmpty(value)) {
                     Utilities.write(output, StringTable.get(246921), enc);
                     Utilities.write(output, StringTable.get(246980), enc);
                     Utilities.write(output, value, enc);
                     Utilities.write(output, StringTable.get(246747), enc);
                  }
                  break;
   
               case 6:
                  value = answerText(item);
                  if (! Utilities.isNullOrEmpty(value)) {
                     Utilities.write(output, StringTable.get(246921), enc);
                     Utilities.write(output, StringTable.get(246959), enc);
                     Utilities.write(output, value, enc);
                     Utilities.write(output, StringTable.get(246969), enc);
                  }
                  break;

               case 7:
                  value = answerText(item);
                  if (! Utilities.isNullOrEmpty(value)) {
                     Utilities.write(output, StringTable.get(246921), enc);
                     Utilities.write(output, StringTable.get(246959), enc);
                     Utilities.write(output, value, enc);
                     Utilities.write(output, StringTable.get(246969), enc);
                  }
                  break;
               }

               Utilities.write(output, StringTable.get(246899), enc);
               Utilities.write(output, StringTable.get(246999), enc);
            }
         }

         Utilities.write(output, StringTable.get(246687), enc);
         Utilities.write(output, StringTable.get(247019), enc);
      }
   }
   
   /**
    * Writes one tag value with its array position. Only a null from answerText skips it, so an
    * empty string still produces an entry, unlike the type writers, which also skip empty text.
    */
   private static void writeIndexedValue(ResponseValue item, int index, OutputStream output, String enc) throws IOException {
      
      String value = answerText(item);
      
      if (value != null) {
         Utilities.write(output, StringTable.get(246687), enc);
         Utilities.write(output, StringTable.get(246689), enc);
         Utilities.write(output, StringTable.get(246687), enc);
         Utilities.write(output, StringTable.get(246709), enc);
         Utilities.write(output, "" + index, enc);
         Utilities.write(output, StringTable.get(246718), enc);
         Utilities.write(output, StringTable.get(246687), enc);
         Utilities.write(output, StringTable.get(246727), enc);
         Utilities.write(output, value, enc);
         Utilities.write(output, StringTable.get(246747), enc);
         
         Utilities.write(output, StringTable.get(246687), enc);
         Utilities.write(output, StringTable.get(246761), enc);
      }
   }
   
   // 1-based position of the question in the survey, 0 if it is not found
   private static int findQuestionNumber(SurveyProxy srv, long qid) {
      
      // A linear scan of the survey's question list: the first question with a matching id wins,
      // and the returned position is its 0-based index plus one. For example, a match at index 0
      // returns 1.
      ArrayList questions = srv.getQuestions();
      for (int i = 0; i < questions.size(); i++) {
         Question q = (Question)questions.get(i);
         if (q.getQuestionId() == qid)
            return i + 1;
      }
      
      return 0;
   }
   
   /**
    * Turns a value into text by its type. It returns null only for a null value. It returns an
    * empty string for an unset number or an unknown type, so callers that test for empty treat
    * both the same way.
    */
   private static String answerText(ResponseValue av) {
      String r = "";
      if (av == null)
         return null;
      
      // 1 = text, 2 = long, 3 = double; MIN_VALUE marks an unset number
      switch (av.getType()) {
      case 1:
         // Appending to a string turns a null text value into the four characters null, not an
         // empty string.
         r += av.getTextValue();
         break;
      case 2:
         // For example, a long value of Long.MIN_VALUE leaves r as "", while 42 gives "42".
         if (av.getLongValue() > Long.MIN_VALUE)
            r += av.getLongValue();
         break;
      case 3:
         if (av.getDoubleValue() != Double.MIN_VALUE)
            r += av.getDoubleValue();
         break;
      default:
         break;
      }
      return r;
   }
}
