/*
 * Reads one respondent from a StAX stream and builds a Respondent for the given survey, filling in
 * dates, language, attributes and per-question responses. parseRespondent pulls events until the
 * closing respondent tag and hands each response element to parseResponse. parseResponse passes
 * typed answers on to parseDropdownResponse, parseMultipleResponse and parseMatrixResponse, and
 * those call parseChoice and parseMatrixCell. Every method shares the same reader and moves it
 * forward in place, so each nested parser must consume events through its own end tag before the
 * caller's loop resumes. Bad values, unexpected child elements, missing end tags and stream errors
 * all become a BusinessException that carries the reader's current line number.
 */
package com.bridalix.survey.business.xml;

import com.bridalix.survey.business.BranchEngine;
import com.bridalix.survey.business.BranchException;
import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class imports a specific respondents.
 */

public class RespondentImporter extends AbstractXmlReader {


    /**
     * Takes a new respondent id, then walks the events up to </respondent>. At that tag it sets
     * the current response index to the survey's question count, runs branch preparation and
     * returns the respondent. It returns null only when the stream runs out before that end tag.
     * Each response element becomes one entry keyed by its qNo, and a later response with the same
     * qNo is passed to setResponse again under that key.
     */
    public static Respondent parseRespondent(SurveyProxy survey,
                                             XMLStreamReader staxr)
            throws BusinessException {
        // Holds the result of the latest parseResponse call only until it is stored. It is reset
        // at the end of each response branch, so a value from one response cannot carry into the
        // next.
        Response response = null;
        Respondent respondent = null;

        try {
            // The id is taken before any XML is read, so a failure here stops the import before
            // the reader moves. Any exception, checked or not, is turned into a BusinessException
            // that embeds the stack trace as text.
            long respondentId = RespondentManager.getNextRespondentId();
            // Every later setter in this method writes into this one object, which is also the
            // object returned at the end tag.
            respondent = RespondentManager.getNotCachedRespondent(
                    survey, respondentId);
        } catch (Exception e) {
            throw new BusinessException(
                    "Could not get next respondent for imported survey:\n"
                            + Utilities.getStackTraceAsString(e));
        }

        // This catch covers only stream errors. BusinessExceptions thrown by the branches and
        // nested parsers pass through to the caller unchanged.
        try {
            while (staxr.hasNext()) {
                staxr.next();
                // Only start and end elements matter here. Text, whitespace, comments and other
                // event types match no case and are skipped.
                switch (staxr.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        if (staxr.hasName()) {
                            String currentElement = staxr.getLocalName();
                            // Start tag names are trimmed and compared case-sensitively. The end
                            // tag check below lowercases first, so the two checks do not treat
                            // case the same way.
                            if (currentElement.trim().equals("entryDate")) {
                                long entryDate = 0;
                                try {
                                    // A NumberFormatException from reading the number is reported
                                    // with the line, for example <entryDate>abc</entryDate> gives
                                    // "Invalid entryDate (line n)". The respondent's entry date is
                                    // changed only on success.
                                    entryDate = readLong(staxr);
                                    respondent.setEntryDate(entryDate);
                                } catch (NumberFormatException nfe) {
                                    throw new BusinessException(
                                            "Invalid entryDate (line "
                                                    + staxr.getLocation().getLineNumber()
                                                    + ")");
                                }
                            } else if (currentElement.trim().equals("completedDate")) {
                                long completedDate = 0;
                                try {
                                    // Handled the same way as entryDate, with its own message
                                    // naming completedDate.
                                    completedDate = readLong(staxr);
                                    respondent.setCompletedDate(completedDate);
                                } catch (NumberFormatException nfe) {
                                    throw new BusinessException(
                                            "Invalid completedDate (line "
                                                    + staxr.getLocation().getLineNumber()
                                                    + ")");
                                }
                            } else if (currentElement.trim().equals("languageCode")) {
                                String languageCode = readElementText(staxr);
                                respondent.setLanguageCode(languageCode);
                            } else if (currentElement.trim().equals("attribute")) {
                                // The first child start element is read as the attribute key and
                                // the next one as its value. The order of the two children in the
                                // XML therefore decides which text becomes the key.
                                moveToNextStartElement(staxr);
                                String attributeKey = readAttributeKey(staxr);
                                moveToNextStartElement(staxr);
                                String attributeValue = readAttributeValue(staxr);
                                respondent
                                        .setAttribute(attributeKey, attributeValue);
                            } else if (currentElement.trim().equals("response")) {
                                // Integer.MIN_VALUE means "not yet read". The three catches below
                                // make sure control never reaches parseResponse with this value
                                // still in place.
                                int qNo = Integer.MIN_VALUE;
                                try {
                                    moveToNextStartElement(staxr);
                                    // The first start element inside response must be named qNo.
                                    // require throws XMLStreamException on any other name, and
                                    // that is reported as the "was expected" message.
                                    staxr.require(
                                            XMLStreamConstants.START_ELEMENT, null, "qNo");
                                    qNo = readInt(staxr);
                                } catch (XMLStreamException e) {
                                    throw new BusinessException("Element was <"
                                            + currentElement + "> but <" + "qNo"
                                            + "> was expected (line "
                                            + staxr.getLocation().getLineNumber() + ")");
                                } catch (NumberFormatException e) {
                                    throw new BusinessException("Invalid qNo (line "
                                            + staxr.getLocation().getLineNumber() + ")");
                                } catch (IllegalArgumentException e) {
                                    throw new BusinessException("Element was <"
                                            + currentElement + "> but <" + "qNo"
                                            + "> was expected (line "
                                            + staxr.getLocation().getLineNumber() + ")");
                                }
                                // parseResponse consumes events through </response>. This loop
                                // then resumes with whatever follows that response.
                                response = parseResponse(qNo, respondent,
                                        survey, staxr);
                                // parseResponse either returns a response or throws, so this guard
                                // is always true when reached.
                                if (response != null) {
                                    respondent.setResponse(qNo, response);
                                }
                                response = null;
                            }
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        if (staxr.hasName()) {
                            // The end tag name is trimmed and lowercased, so </Respondent> and
                            // </RESPONDENT> also finish the respondent.
                            String tagName = staxr.getLocalName().trim().toLowerCase();
                            if (tagName.equals("respondent")) {
                                try {
                                    // The current response position is set to the survey's
                                    // question count before branching is prepared, so
                                    // prepareBranch sees the respondent with every parsed response
                                    // already attached.
                                    respondent.setCurrentResponse(survey
                                            .getQuestionCount());
                                    // A BranchException from preparing branches is reported with
                                    // the line of the closing respondent tag and the inner stack
                                    // trace.
                                    BranchEngine
                                            .prepareBranch(survey, respondent);
                                    return respondent;
                                } catch (BranchException be) {
                                    throw new BusinessException(
                                            "BranchException occured at line "
                                                    + staxr.getLocation().getLineNumber()
                                                    + ":\n"
                                                    + Utilities.getStackTraceAsString(be));
                                }
                            }
                        }
                        break;
                }
            }
        } catch (XMLStreamException e) {
            throw new BusinessException("XMLStreamException occured:\n"
                    + Utilities.getStackTraceAsString(e));
        }
        // Reached only when hasNext() turns false before </respondent> appears.
        return null;
    }


    /**
     * Builds the Response for one question from the events up to </response>. At most one typed
     * element (rating, numeric, dropdown, multiple or matrix) may appear, and a second one throws.
     * Essay tag fields, free text and responseDate are gathered on the side and applied at the end
     * tag. If no typed element was seen, a plain Response is created there instead. The method
     * never returns null: it returns a response or throws.
     */
    private static Response parseResponse(int questionNumber,
                                          Respondent respondent, SurveyProxy survey, XMLStreamReader staxr)
            throws BusinessException {

        Response response = null;
        try {
            long respondentId = respondent.getRespondentId();
            // findQuestion treats qNo as 1-based, so qNo 1 is the first question. Zero, a negative
            // number, or a number larger than the question count gives null and the "Invalid qNo"
            // error.
            Question question = findQuestion(survey, questionNumber);
            if (question == null)
                throw new BusinessException("Invalid qNo (line "
                        + staxr.getLocation().getLineNumber() + ")");

            long questionId = question.getQuestionId();
            // The tag field count sizes every response created below, whatever its type.
            int numTagFields = question.getTagFieldCount();
            // Keys are the pos value turned into a decimal string, and values are ResponseValue
            // objects. A repeated pos replaces the earlier entry, so the last one wins.
            HashMap tagFieldMap = new HashMap();
            String currentElement = null;
            ResponseValue freeTextResponse = null;
            // Stays 0 when no responseDate element appears. It is still written to the response at
            // the end tag.
            long responseDate = 0;
            while (staxr.hasNext()) {
                staxr.next();
                switch (staxr.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        if (staxr.hasName()) {
                            currentElement = staxr.getLocalName();
                            // A responseEssay holds a pos child followed by a value child. pos
                            // picks the question's tag field, and that field's type decides how
                            // the value text is read.
                            if (currentElement.trim().equals("responseEssay")) {
                                ResponseValue tagResponse = new ResponseValue();
                                int position = Integer.MIN_VALUE;
                                try {
                                    moveToNextStartElement(staxr);
                                    staxr.require(
                                            XMLStreamConstants.START_ELEMENT, null, "pos");
                                    position = readInt(staxr);
                                } catch (XMLStreamException e) {
                                    throw new BusinessException("Element was <"
                                            + currentElement + "> but <" + "pos"
                                            + "> was expected (line "
                                            + staxr.getLocation().getLineNumber() + ")");
                                } catch (NumberFormatException e) {
                                    throw new BusinessException("Invalid pos (line "
                                            + staxr.getLocation().getLineNumber() + ")");
                                } catch (IllegalArgumentException e) {
                                    throw new BusinessException("Element was <"
                                            + currentElement + "> but <" + "pos"
                                            + "> was expected (line "
                                            + staxr.getLocation().getLineNumber() + ")");
                                }
                                // pos is passed unchanged as the index into the question's tag
                                // fields, so a pos of 0 picks whatever getTagFieldAt(0) returns.
                                int fieldType = question.getTagFieldAt(position)
                                        .getFieldType();
                                long rateValue = Long.MIN_VALUE;
                                try {
                                    moveToNextStartElement(staxr);
                                    // currentElement is updated to the element actually found, so
                                    // error messages name it instead of responseEssay.
                                    currentElement = staxr.getLocalName();
                                    staxr.require(
                                            XMLStreamConstants.START_ELEMENT, null, "value");
                                    // Field type 2 reads nothing and stores a null text with type
                                    // 0. Type 4 reads a long and type 5 reads a double. Every
                                    // other type stores the element text, and empty or null text
                                    // leaves the value unset.
                                    switch (fieldType) {
                                        case 2:
                                            tagResponse.setTextValue(null);
                                            tagResponse
                                                    .setType(0);
                                            break;
                                        case 4:
                                            rateValue = readLong(staxr);
                                            // The long is stored only when the read result differs
                                            // from Long.MIN_VALUE.
                                            if (rateValue != Long.MIN_VALUE) {
                                                tagResponse
                                                        .setLongValue(rateValue);
                                            }
                                            break;
                                        case 5:
                                            double sizeValue = Double.MIN_VALUE;

                                            sizeValue = readDouble(staxr);
                                            // Double.MIN_VALUE is the smallest positive double,
                                            // not the most negative one. Only a result different
                                            // from it is stored.
                                            if (sizeValue != Double.MIN_VALUE) {
                                                tagResponse
                                                        .setDoubleValue(sizeValue);
                                            }

                                            break;
                                        default:
                                            String value = readElementText(staxr);
                                            if (value != null && !value.equals("")) {
                                                tagResponse.setTextValue(value);
                                            }
                                            break;
                                    }
                                } catch (XMLStreamException e) {
                                    throw new BusinessException("Element was <"
                                            + currentElement + "> but <" + "value"
                                            + "> was expected (line "
                                            + staxr.getLocation().getLineNumber() + ")");
                                } catch (NumberFormatException e) {
                                    throw new BusinessException("Invalid value (line "
                                            + staxr.getLocation().getLineNumber() + ")");
                                } catch (IllegalArgumentException e) {
                                    throw new BusinessException("Element was <"
                                            + currentElement + "> but <" + "value"
                                            + "> was expected (line "
                                            + staxr.getLocation().getLineNumber() + ")");
                                }
                                // The position is stored as a string key, and the loop at the end
                                // tag parses it back to an int.
                                tagFieldMap.put(position + "", tagResponse);
                            } else if (currentElement.trim().equals("responseRating")) {
                                // The response is created by the first typed element, so this
                                // check rejects a second typed element for the same question.
                                if (response != null) {
                                    throw new BusinessException(
                                            "Response for question "
                                                    + questionNumber
                                                    + " has already been created");
                                } else {
                                    // The RatingResponse is created before its value is read. If
                                    // parsing fails, the exception abandons the whole response.
                                    response = new RatingResponse(numTagFields, respondentId);
                                    try {
                                        String stringVal = readElementText(staxr);
                                        int ratingValue;
                                        // String.compareTo compares the page state text character
                                        // by character. For example, page state "6.0" with text
                                        // "0" stores -1, while page state "7.0" with text "0"
                                        // stores 0. Any other text is parsed as an int either way.
                                        if (survey.getPageState().compareTo("6.5") < 0 && stringVal.equalsIgnoreCase("0")) {
                                            ratingValue = -1;
                                        } else {
                                            // Text that is not an integer, such as "3.5", throws
                                            // NumberFormatException and is reported as "Invalid
                                            // responseRating".
                                            ratingValue = (new Integer(stringVal)).intValue();
                                        }
                                        ((RatingResponse) response)
                                                .setRatingValue(ratingValue);
                                    } catch (NumberFormatException e) {
                                        throw new BusinessException(
                                                "Invalid responseRating (line "
                                                        + staxr.getLocation()
                                                        .getLineNumber() + ")");
                                    }
                                }
                            } else if (currentElement.trim().equals("responseNumeric")) {
                                if (response != null) {
                                    throw new BusinessException(
                                            "Response for question "
                                                    + questionNumber
                                                    + " has already been created");
                                } else {
                                    response = new NumericResponse(numTagFields, respondentId);
                                    ResponseValue value = null;
                                    // The question must be a QuestionNumeric here, or the cast
                                    // fails with a ClassCastException, which is not one of the
                                    // types this method catches.
                                    int ntype = ((QuestionNumeric) question)
                                            .getNumericType();
                                    try {
                                        // Numeric type 1 reads a long and type 2 reads a double.
                                        // Any other type leaves value null, and that null is
                                        // passed to setNumericValue as it is.
                                        if (ntype == 1) {
                                            long longValue = readLong(staxr);
                                            value = new ResponseValue(longValue);
                                        } else if (ntype == 2) {
                                            double doubleValue = readDouble(staxr);
                                            value = new ResponseValue(doubleValue);
                                        }
                                    } catch (NumberFormatException e) {
                                        throw new BusinessException(
                                                "Invalid responseNumeric (line "
                                                        + staxr.getLocation()
                                                        .getLineNumber() + ")");
                                    }
                                    ((NumericResponse) response)
                                            .setNumericValue(value);
                                }

                            } else if (currentElement.trim().equals("responseDropdown")) {
                                if (response != null) {
                                    throw new BusinessException(
                                            "Response for question "
                                                    + questionNumber
                                                    + " has already been created");
                                } else {
                                    // The dropdown parser consumes events through
                                    // </responseDropdown> before this loop continues.
                                    response = parseDropdownResponse(numTagFields, respondentId, staxr);
                                }
                            } else if (currentElement.trim().equals("responseMultiple")) {
                                if (response != null) {
                                    throw new BusinessException(
                                            "Response for question "
                                                    + questionNumber
                                                    + " has already been created");
                                } else {
                                    // The option count from the question sizes the
                                    // MultipleResponse. The cast requires a QuestionMultiple.
                                    response = parseMultipleResponse(
                                            numTagFields,
                                            ((QuestionMultiple) question)
                                                    .getOptionCount(),
                                            respondentId, staxr);
                                }
                            } else if (currentElement.trim().equals("responseMatrix")) {
                                if (response != null) {
                                    throw new BusinessException(
                                            "Response for question "
                                                    + questionNumber
                                                    + " has already been created");
                                } else {
                                    // The matrix parser reads column and row counts from the
                                    // question itself, so the whole QuestionMatrix is passed in.
                                    response = parseMatrixResponse(
                                            numTagFields,
                                            (QuestionMatrix) question,
                                            respondentId, staxr);
                                }
                            } else if (currentElement.trim().equals("responseFreeText")) {
                                try {
                                    // The first child of responseFreeText must be value. Its text
                                    // is kept aside and attached at the end tag, and a later
                                    // responseFreeText replaces it.
                                    moveToNextStartElement(staxr);
                                    staxr.require(
                                            XMLStreamConstants.START_ELEMENT, null, "value");
                                    String value = readElementText(staxr);
                                    freeTextResponse = new ResponseValue(value);
                                } catch (XMLStreamException e) {
                                    throw new BusinessException("Element was <"
                                            + currentElement + "> but <" + "value"
                                            + "> was expected (line "
                                            + staxr.getLocation().getLineNumber() + ")");
                                } catch (IllegalArgumentException e) {
                                    throw new BusinessException("Element was <"
                                            + currentElement + "> but <" + "value"
                                            + "> was expected (line "
                                            + staxr.getLocation().getLineNumber() + ")");
                                }
                            } else if (currentElement.trim().equals("responseDate")) {
                                responseDate = readLong(staxr);
                            }
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        // Only </response> ends this loop. End tags of child elements such as pos
                        // or value are passed over.
                        if (staxr.hasName()
                                && (staxr.getLocalName().trim()
                                .equals("response"))) {
                            if (response == null) {
                                // No typed response element was found; create a plain response.
                                response = new Response(
                                        numTagFields,
                                        respondent.getRespondentId());
                            }

                            // Add tag-fields to the response
                            Object[] tagIndexes = tagFieldMap.keySet()
                                    .toArray();
                            // The question id is set here for every response type, because none of
                            // the constructors above receive it.
                            response.setQuestionId(questionId);
                            // The key array is taken once from keySet and walked by the map's
                            // size. HashMap order is unspecified, but each key carries its own
                            // index, so order does not change the result.
                            for (int i = 0; i < tagFieldMap.size(); i++) {
                                String s = (String) tagIndexes[i];
                                // This reverses the position + "" key, for example "3" becomes tag
                                // index 3.
                                int tagIndex = Integer.parseInt(s);
                                response.setTagFieldValue(tagIndex,
                                        (ResponseValue) tagFieldMap
                                                .get(s));
                            }
                            if (freeTextResponse != null) {
                                response.setFreeTextValue(freeTextResponse);
                            }
                            // Written for every response, so a response without a responseDate
                            // element gets 0.
                            response.setResponseDate(responseDate);
                            return response;
                        }
                        break;
                }
            }
        } catch (XMLStreamException e) {
            // Stream errors raised anywhere in this method or the parsers it calls are reported
            // with the current line and stack trace.
            throw new BusinessException("XMLStreamException occured (line "
                    + staxr.getLocation().getLineNumber() + "):\n"
                    + Utilities.getStackTraceAsString(e));
        } catch (BusinessException pe) {
            // Every BusinessException from above is wrapped once more, including those from the
            // nested parsers and the invalid-qNo check. The caller's message therefore carries the
            // line where it surfaced plus the inner stack trace.
            throw new BusinessException(
                    "ParsingException occured when creating response from xml (line "
                            + staxr.getLocation().getLineNumber() + "):\n"
                            + Utilities.getStackTraceAsString(pe));
        }
        // Reached only when the stream ends before </response>.
        throw new BusinessException("A </response> end tag was missing");
    }

    /**
     * Reads a dropdown answer. Every start element inside responseDropdown must be named value,
     * and its text becomes the selected value, so a later value replaces an earlier one. Returns
     * at </responseDropdown> and throws if the stream ends first.
     */
    private static DropdownResponse parseDropdownResponse(int numTagFields,
                                                          long respondentId, XMLStreamReader staxr) throws BusinessException {
        try {
            DropdownResponse response = new DropdownResponse(numTagFields, respondentId);
            String currentElement = null;
            while (staxr.hasNext()) {
                staxr.next();
                switch (staxr.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        currentElement = staxr.getLocalName();
                        try {
                            // Any child other than value is an error here, not skipped.
                            staxr.require(
                                    XMLStreamConstants.START_ELEMENT, null, "value");
                            String value = readElementText(staxr);
                            response.setSelectedValue(value);
                        } catch (XMLStreamException e) {
                            throw new BusinessException("Element was <"
                                    + currentElement + "> but <" + "value"
                                    + "> was expected (line "
                                    + staxr.getLocation().getLineNumber() + ")");
                        } catch (IllegalArgumentException e) {
                            throw new BusinessException("Element was <"
                                    + currentElement + "> but <" + "value"
                                    + "> was expected (line "
                                    + staxr.getLocation().getLineNumber() + ")");
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        // Only </responseDropdown> returns. Any other end tag is passed over and
                        // the loop continues.
                        if (staxr.getLocalName().trim()
                                .equals("responseDropdown")) {
                            return response;
                        }
                }
            }
        } catch (XMLStreamException e) {
            throw new BusinessException("XMLStreamException occured:\n"
                    + Utilities.getStackTraceAsString(e));
        }
        throw new BusinessException("A </responseDropdown> end tag was missing");
    }


    /**
     * Creates a MultipleResponse sized by tag field count and option count, then hands each choice
     * element to parseChoice. Other start elements are ignored. Returns at </responseMultiple> and
     * throws if the stream ends first.
     */
    private static MultipleResponse parseMultipleResponse(int numTagFields,
                                                          int numOptions, long respondentId, XMLStreamReader staxr)
            throws BusinessException {
        try {
            MultipleResponse response = new MultipleResponse(numTagFields,
                    numOptions, respondentId);
            while (staxr.hasNext()) {
                staxr.next();
                switch (staxr.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        if (staxr.getLocalName().trim().equals("choice")) {
                            // parseChoice consumes events through </choice>, so its children are
                            // never seen by this loop.
                            parseChoice(response, staxr);
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        if (staxr.getLocalName().trim()
                                .equals("responseMultiple")) {
                            return response;
                        }
                }
            }
        } catch (XMLStreamException e) {
            throw new BusinessException("XMLStreamException occured:\n"
                    + Utilities.getStackTraceAsString(e));
        }
        throw new BusinessException("A </responseMultiple> end tag was missing");
    }

    /**
     * Marks one option as chosen. The first start element inside choice must be index, and a later
     * value element supplies that option's text. Example:
     * <choice><index>2</index><value>x</value></choice> sets option 2 to true with text "x". The
     * index is used as written, with no shift to zero-based.
     */
    private static void parseChoice(MultipleResponse response,
                                    XMLStreamReader staxr) throws BusinessException {
        try {
            String currentElement = null;
            int index = Integer.MIN_VALUE;
            String value = null;
            while (staxr.hasNext()) {
                staxr.next();
                switch (staxr.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        currentElement = staxr.getLocalName();
                        // Integer.MIN_VALUE means no index has been read yet, so only the first
                        // child start element is checked against the name index.
                        if (index == Integer.MIN_VALUE) {
                            try {
                                staxr.require(
                                        XMLStreamConstants.START_ELEMENT, null,
                                        "index");
                                index = readInt(staxr);
                            } catch (XMLStreamException e) {
                                throw new BusinessException("Element was <"
                                        + currentElement + "> but <" + "index"
                                        + "> was expected (line "
                                        + staxr.getLocation().getLineNumber() + ")");
                            } catch (NumberFormatException e) {
                                throw new BusinessException("Invalid index (line "
                                        + staxr.getLocation().getLineNumber() + ")");
                            } catch (IllegalArgumentException e) {
                                throw new BusinessException("Element was <"
                                        + currentElement + "> but <" + "index"
                                        + "> was expected (line "
                                        + staxr.getLocation().getLineNumber() + ")");
                            }
                        }
                        if (currentElement.trim().equals("value")) {
                            // A value element may appear after index. Empty text is later treated
                            // as no text.
                            value = readElementText(staxr);
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        if (staxr.getLocalName().trim().equals("choice")) {
                            // If the choice has no child elements, index is still
                            // Integer.MIN_VALUE when it reaches this call.
                            response.setOptionValue(index, true);
                            // Option text is set only for non-empty text. An empty or missing
                            // value still marks the option as chosen.
                            if (value != null && !value.equals("")) {
                                response.setOptionTextValue(index, new ResponseValue(
                                        value));
                            }
                            return;
                        }
                }
            }
        } catch (XMLStreamException e) {
            throw new BusinessException("XMLStreamException occured:\n"
                    + Utilities.getStackTraceAsString(e));
        }
        throw new BusinessException("A </choice> end tag was missing");
    }

    /**
     * Creates a MatrixResponse sized from the question's column and row counts, then hands each
     * cellResponse element to parseMatrixCell. Other start elements are ignored. Returns at
     * </responseMatrix> and throws if the stream ends first.
     */
    private static MatrixResponse parseMatrixResponse(int numTagFields,
                                                      QuestionMatrix question, long respondentId, XMLStreamReader staxr)
            throws BusinessException {
        try {
            int numColumns = question.getColumnCount();
            int numRows = question.getRowCount();
            MatrixResponse response = new MatrixResponse(numTagFields,
                    numColumns, numRows, respondentId);
            while (staxr.hasNext()) {
                staxr.next();
                switch (staxr.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        if (staxr.getLocalName().trim()
                                .equals("cellResponse")) {
                            // The question is passed on so the cell parser can look up each cell's
                            // type.
                            parseMatrixCell(response, question, staxr);
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        if (staxr.getLocalName().trim()
                                .equals("responseMatrix")) {
                            return response;
                        }
                }
            }
        } catch (XMLStreamException e) {
            throw new BusinessException("XMLStreamException occured:\n"
                    + Utilities.getStackTraceAsString(e));
        }
        throw new BusinessException("A </responseMatrix> end tag was missing");
    }

    /**
     * Reads one cell: a col element directly followed by row, both 1-based in the XML and stored
     * 0-based, then a value element read according to the question's type for that cell. Returns
     * at </cellResponse> and throws if the stream ends first.
     */
    private static void parseMatrixCell(MatrixResponse response,
                                        QuestionMatrix question, XMLStreamReader staxr)
            throws BusinessException {
        String currentElement = null;
        String value;
        try {
            int column = Integer.MIN_VALUE;
            int row = Integer.MIN_VALUE;
            while (staxr.hasNext()) {
                staxr.next();
                switch (staxr.getEventType()) {

                    case XMLStreamConstants.START_ELEMENT:
                        currentElement = staxr.getLocalName();
                        if (currentElement.trim().equals("col")) {
                            try {
                                staxr.require(
                                        XMLStreamConstants.START_ELEMENT, null, "col");
                                // The XML number is 1-based, so <col>1</col> gives column 0.
                                column = readInt(staxr) - 1;
                            } catch (XMLStreamException e) {
                                throw new BusinessException("Element was <"
                                        + currentElement + "> but <" + "col"
                                        + "> was expected (line "
                                        + staxr.getLocation().getLineNumber() + ")");
                            } catch (NumberFormatException e) {
                                throw new BusinessException("Invalid col (line "
                                        + staxr.getLocation().getLineNumber() + ")");
                            } catch (IllegalArgumentException e) {
                                throw new BusinessException("Element was <"
                                        + currentElement + "> but <" + "col"
                                        + "> was expected (line "
                                        + staxr.getLocation().getLineNumber() + ")");
                            }
                            try {
                                // row must be the very next start element after col, otherwise
                                // require reports that row was expected.
                                moveToNextStartElement(staxr);
                                staxr.require(
                                        XMLStreamConstants.START_ELEMENT, null, "row");
                                row = readInt(staxr) - 1;
                            } catch (XMLStreamException e) {
                                throw new BusinessException("Element was <"
                                        + currentElement + "> but <" + "row"
                                        + "> was expected (line "
                                        + staxr.getLocation().getLineNumber() + ")");
                            } catch (NumberFormatException e) {
                                throw new BusinessException("Invalid row (line "
                                        + staxr.getLocation().getLineNumber() + ")");
                            } catch (IllegalArgumentException e) {
                                throw new BusinessException("Element was <"
                                        + currentElement + "> but <" + "row"
                                        + "> was expected (line "
                                        + staxr.getLocation().getLineNumber() + ")");
                            }
                        } else if (currentElement.trim().equals("value")) {
                            // A value that appears before both col and row have been read is
                            // rejected. The message names col as the expected element.
                            if (column == Integer.MIN_VALUE
                                    || row == Integer.MIN_VALUE) {
                                throw new BusinessException("Element was <"
                                        + currentElement + "> but <" + "col"
                                        + "> was expected (line "
                                        + staxr.getLocation().getLineNumber() + ")");
                            }
                            try {
                                staxr.require(
                                        XMLStreamConstants.START_ELEMENT, null, "value");
                                value = readElementText(staxr);
                                // Cell types 2 to 5 store the raw text, 6 parses a long and 7
                                // parses a double. Any other type stores an empty ResponseValue in
                                // the cell. Example: type 6 with "42" stores 42, while "4.2"
                                // throws NumberFormatException and is reported as "Invalid value".
                                int type = question.getCellType(column, row);
                                ResponseValue v = new ResponseValue();
                                switch (type) {
                                    case 2:
                                        v.setTextValue(value);
                                        break;
                                    case 3:
                                        v.setTextValue(value);
                                        break;
                                    case 4:
                                        v.setTextValue(value);
                                        break;
                                    case 5:
                                        v.setTextValue(value);
                                        break;
                                    case 6:
                                        // new Long throws NumberFormatException for text that is
                                        // not an integer, and the catch below reports it.
                                        v.setLongValue(
                                                (new Long(value)).longValue());
                                        break;
                                    case 7:
                                        v.setDoubleValue(
                                                Double.parseDouble(value));
                                        break;
                                }
                                // The cell is stored at the 0-based column and row worked out
                                // above.
                                response.setCellValue(column, row,
                                        v);
                            } catch (XMLStreamException e) {
                                throw new BusinessException("Element was <"
                                        + currentElement + "> but <" + "value"
                                        + "> was expected (line "
                                        + staxr.getLocation().getLineNumber() + ")");

                            } catch (NumberFormatException e) {
                                throw new BusinessException("Invalid value (line "
                                        + staxr.getLocation().getLineNumber() + ")");
                            } catch (IllegalArgumentException e) {
                                throw new BusinessException("Element was <"
                                        + currentElement + "> but <" + "value"
                                        + "> was expected (line "
                                        + staxr.getLocation().getLineNumber() + ")");

                            }
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        if (staxr.getLocalName().trim()
                                .equals("cellResponse")) {
                            return;
                        }
                }
            }
        } catch (XMLStreamException e) {
            // Unlike the other parsers, this message uses the exception's toString rather than its
            // full stack trace.
            throw new BusinessException(
                    "XMLStreamException occured: \n" + e.toString());
        }
        throw new BusinessException("A </cellResponse> end tag was missing");
    }

    // Find the question belonging to the given questionNumber
    private static Question findQuestion(SurveyProxy survey, int questionNumber) {
        // Walks the list until index i matches questionNumber - 1. For example, qNo 3 returns
        // questions.get(2).
        ArrayList questions = survey.getQuestions();
        for (int i = 0; i < questions.size(); i++) {
            if (questionNumber == (i + 1)) {
                return (Question) questions.get(i);
            }
        }
        // Reached for any number below 1 or above the list size, including when the survey has no
        // questions.
        return null;
    }
}
