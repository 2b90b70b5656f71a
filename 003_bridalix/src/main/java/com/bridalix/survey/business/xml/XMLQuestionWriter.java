/*
 * Serializes one survey question into indented XML text and writes it piece by piece to an
 * OutputStream through Utilities.writeString, using the caller's character encoding for every
 * fragment. writeQuestion is the entry point: it writes the fields common to all questions and
 * dispatches on the question type code to one type-specific writer (rating, numeric, multiple,
 * matrix or dropdown). It then appends in-text tag fields, validators and attributes. Each nested
 * writer receives the caller's indent plus one tab, and every line ends with a carriage return and
 * line feed. Optional text values are left out when null or empty, and free text goes inside CDATA
 * sections. Dropdown contents are built by XmlResourceWriter.buildDropdownXml and written as one
 * chunk.
 */
package com.bridalix.survey.business.xml;

import java.io.IOException;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

// This class handles generating the xml format data from a question

public class XMLQuestionWriter {

    /**
     * Shared by all the static writers, but only used behind isDebugEnabled() checks, so the
     * concatenated log messages are built only when debug output is on.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.business.xml.XMLQuestionWriter");

    /**
     * Writes one complete <question> element. indentStr prefixes the element's own opening and
     * closing lines, and child lines add a tab either as a literal "\t" or by passing indentStr +
     * '\t' down. qIndex is written as questionNo exactly as given, not taken from the question.
     * Output goes straight to os as it is produced, so an IOException part way through leaves a
     * partial element in the stream.
     */
    protected static void writeQuestion(Question q, int qIndex, String indentStr, OutputStream os, String charEnc) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("XMLQuestionWriter.writeQuestion(): start exporting question " + qIndex + ". QId " + q.getQuestionId());
        }
        // Each output line is assembled from two writes: the indent, then a literal holding any
        // extra tabs, the tag, and the closing "\r\n".
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"<question>\r\n", charEnc);
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"\t<questionNo>", charEnc);
        // Concatenating with "" turns the int into its decimal text. For example, qIndex 3 yields
        // <questionNo>3</questionNo>.
        Utilities.writeString(os,qIndex + "", charEnc);
        Utilities.writeString(os,"</questionNo>\r\n", charEnc);
        String cdata;
        // cdata is a scratch variable that is reassigned for each optional text field below, so
        // its value only matters right after each assignment.
        cdata = q.getCustomId();
        // customId is the only field here tested with trim(), so a value of only spaces is
        // omitted. The later text fields compare with "" directly, so a whitespace-only displayNo,
        // for instance, is still written.
        if (cdata!=null && !cdata.trim().equals("")) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<customId><![CDATA[", charEnc);
            Utilities.writeString(os,cdata, charEnc);
            Utilities.writeString(os,"]]></customId>\r\n", charEnc);
        }
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"\t<questionType>", charEnc);
        // The type code is written as a plain integer, and the same value selects the
        // type-specific writer in the switch below.
        Utilities.writeString(os,q.getQuestionType() + "", charEnc);
        Utilities.writeString(os,"</questionType>\r\n", charEnc);
        Utilities.writeString(os,indentStr, charEnc);
        // Question text is written unconditionally and placed in a CDATA section, so characters
        // such as < and & in it need no entity escaping.
        Utilities.writeString(os,"\t<questionText><![CDATA[", charEnc);
        Utilities.writeString(os,q.getQuestionText(), charEnc);
        Utilities.writeString(os,"]]></questionText>\r\n", charEnc);
        // The cast in each case depends on the type code matching the object's actual subclass,
        // and a mismatch throws ClassCastException. Type codes with no case here get no
        // type-specific element and simply continue with the common fields. The type block is
        // nested one tab deeper than the question's own child tags.
        switch(q.getQuestionType()) {
            case Question.QUESTION_RATING:
                writeRating((QuestionRating)q, indentStr + '\t', os, charEnc);
                break;
            case Question.QUESTION_NUMERIC:
                writeNumeric((QuestionNumeric)q, indentStr + '\t', os, charEnc);
                break;
            case Question.QUESTION_MULTIPLE:
                writeMultiple((QuestionMultiple)q, indentStr + '\t', os, charEnc);
                break;
            case Question.QUESTION_MATRIX:
                writeMatrix((QuestionMatrix)q, indentStr + '\t', os, charEnc);
                break;
            case Question.QUESTION_DROPDOWN:
                writeDropdown((QuestionDropdown)q, indentStr + '\t', os, charEnc);
                break;
        }
        // displayNo, textBefore and textAfter are each written only when non-null and non-empty.
        // Their order here fixes their order in the output.
        if (q.getDisplayNo()!=null && !q.getDisplayNo().equals("")) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<displayNo><![CDATA[", charEnc);
            Utilities.writeString(os,q.getDisplayNo(), charEnc);
            Utilities.writeString(os,"]]></displayNo>\r\n", charEnc);
        }
        if (q.getTextBefore()!=null && !q.getTextBefore().equals("")) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<textBefore><![CDATA[", charEnc);
            Utilities.writeString(os,q.getTextBefore(), charEnc);
            Utilities.writeString(os,"]]></textBefore>\r\n", charEnc);
        }
        if (q.getTextAfter()!=null && !q.getTextAfter().equals("")) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<textAfter><![CDATA[", charEnc);
            Utilities.writeString(os,q.getTextAfter(), charEnc);
            Utilities.writeString(os,"]]></textAfter>\r\n", charEnc);
        }
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"\t<questionLayout>", charEnc);
        // The layout value is written as raw element text, without a CDATA wrapper and without a
        // null or empty check.
        Utilities.writeString(os,q.getQuestionLayout(), charEnc);
        Utilities.writeString(os,"</questionLayout>\r\n", charEnc);
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"\t<relationKey><![CDATA[", charEnc);
        // relationKey is filled from getRandomId() and written for every question, wrapped in
        // CDATA.
        Utilities.writeString(os,q.getRandomId(), charEnc);
        Utilities.writeString(os,"]]></relationKey>\r\n", charEnc);
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"\t<freeTextOn>", charEnc);
        // The boolean prints as "true" or "false". The columns, rows, optional label and
        // max-length elements that follow appear only when it is true, so a question with free
        // text off carries just this flag.
        Utilities.writeString(os,q.isFreeTextOn()+"", charEnc);
        Utilities.writeString(os,"</freeTextOn>\r\n", charEnc);
        if (q.isFreeTextOn()) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<freeTextColumns>", charEnc);
            Utilities.writeString(os,q.getFreeTextColumns()+"", charEnc);
            Utilities.writeString(os,"</freeTextColumns>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<freeTextRows>", charEnc);
            Utilities.writeString(os,q.getFreeTextRows()+"", charEnc);
            Utilities.writeString(os,"</freeTextRows>\r\n", charEnc);
            // Inside the free-text block the label is the only optional part. Columns, rows and
            // max length are written whenever the flag is on.
            cdata = q.getFreeTextLabel();
            if (cdata!=null && !cdata.equals("")) {
               Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t<freeTextLabel><![CDATA[", charEnc);
                Utilities.writeString(os,cdata, charEnc);
                Utilities.writeString(os,"]]></freeTextLabel>\r\n", charEnc);
            }
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<freeTextMaxLength>", charEnc);
            Utilities.writeString(os,q.getFreeTextMaxLength()+"", charEnc);
            Utilities.writeString(os,"</freeTextMaxLength>\r\n", charEnc);
        }
        // A zero weight produces no element at all, so output only has <weight> for non-zero
        // values. For example, weight 5 gives <weight>5</weight>.
        if (q.getWeight()!=0) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<weight>", charEnc);
            Utilities.writeString(os,q.getWeight()+"", charEnc);
            Utilities.writeString(os,"</weight>\r\n", charEnc);
        }
        // uploadType follows the same rule as weight: a value of 0 writes nothing.
        if (q.getUploadType() != 0) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<uploadType>", charEnc);
            Utilities.writeString(os,q.getUploadType()+"", charEnc);
            Utilities.writeString(os,"</uploadType>\r\n", charEnc);
        }
        // The upload block needs a non-null, non-empty uploadTypes collection, which is written
        // through its toString(). The file count limit and the instructions are nested in this
        // check, so they never appear without uploadTypes.
        if (q.getUploadTypes() != null && 0 < q.getUploadTypes().size()) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<uploadTypes>", charEnc);
            Utilities.writeString(os,q.getUploadTypes().toString(), charEnc);
            Utilities.writeString(os,"</uploadTypes>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<uploadFileCountLimit>", charEnc);
            Utilities.writeString(os,q.getUploadFileCountLimit()+"", charEnc);
            Utilities.writeString(os,"</uploadFileCountLimit>\r\n", charEnc);
            cdata = q.getUploadFileInstructions();
            // Instructions are tested with Utilities.isNullOrEmpty rather than the inline null/""
            // comparison used elsewhere. They are written only inside the uploadTypes branch.
            if (!Utilities.isNullOrEmpty(cdata)) {
                Utilities.writeString(os,"\t<uploadFileInstructions><![CDATA[", charEnc);
                Utilities.writeString(os,cdata, charEnc);
                Utilities.writeString(os,"]]></uploadFileInstructions>\r\n", charEnc);
            }
        }
        // Written only when the flag is true, so the element text here can only be "true". The
        // same pattern applies to hiddenQuestion below.
        if (q.getAnswerRotation()) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<answerRotation>", charEnc);
            Utilities.writeString(os,q.getAnswerRotation()+"", charEnc);
            Utilities.writeString(os,"</answerRotation>\r\n", charEnc);
        }
        if (q.getHiddenQuestion()) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<hiddenQuestion>", charEnc);
            Utilities.writeString(os,q.getHiddenQuestion()+"", charEnc);
            Utilities.writeString(os,"</hiddenQuestion>\r\n", charEnc);
        }
        // freeTextDataVar is checked independently of freeTextOn, so it can appear even when free
        // text is disabled.
        if (!Utilities.isNullOrEmpty(q.getFreeTextDataVar())) {
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t<freeTextDataVar><![CDATA[", charEnc);
                Utilities.writeString(os,q.getFreeTextDataVar(), charEnc);
                Utilities.writeString(os,"]]></freeTextDataVar>\r\n", charEnc);
        }
        // The three sub-writers run in a fixed order: tag fields, then validators, then
        // attributes. Each receives indentStr + '\t' so its elements sit as children of
        // <question>. Each writes nothing when its collection is empty.
        writeInTextFields(q,indentStr + '\t', os, charEnc);
        writeValidators(q,indentStr + '\t', os, charEnc);
        writeAttributes(q,indentStr + '\t', os, charEnc);

        // This is the reverse of the flags above: the element is emitted only when isUpToDate() is
        // false, so its text can only be "false".
        if (q.isUpToDate() == false) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<isQuestUpToDate>", charEnc);
            Utilities.writeString(os,q.isUpToDate()+"", charEnc);
            Utilities.writeString(os,"</isQuestUpToDate>\r\n", charEnc);
        }
        // The closing tag uses the same indent as the opening tag so the element lines up.
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"</question>\r\n", charEnc);
        if (log.isDebugEnabled()) {
            log.debug("XMLQuestionWriter.writeQuestion(): done exporting question " + qIndex + ". QId " + q.getQuestionId());
        }
    }

    // Specific question type writing methods below
    private static void writeRating(QuestionRating question, String indentStr, OutputStream os, String charEnc) throws IOException {
        // Writes the <rating> block. indentStr here already carries the extra tab added by
        // writeQuestion, and child tags add one more literal tab.
        if (log.isDebugEnabled()) {
            log.debug("XMLQuestionWriter.writeRatingXML(): exporting rating question. Id: " + question.getQuestionId());
        }
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"<rating>\r\n", charEnc);
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"\t<ratingStartLevel>", charEnc);
        // Start level and level count are written for every rating question as plain numbers. Note
        // that the element name ratingLevels is filled from getRatingLevel().
        Utilities.writeString(os,question.getRatingStartLevel()+"", charEnc);
        Utilities.writeString(os,"</ratingStartLevel>\r\n", charEnc);
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"\t<ratingLevels>", charEnc);
        Utilities.writeString(os,question.getRatingLevel()+"", charEnc);
        Utilities.writeString(os,"</ratingLevels>\r\n", charEnc);
       String cdata;
        cdata = question.getMinText();
        // The min and max end-point texts are each optional and are skipped when null or empty.
        if (cdata!=null && !cdata.equals("")) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<minText><![CDATA[", charEnc);
            Utilities.writeString(os,cdata, charEnc);
            Utilities.writeString(os,"]]></minText>\r\n", charEnc);
        }
        cdata = question.getMaxText();
        if (cdata!=null && !cdata.equals("")) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<maxText><![CDATA[", charEnc);
            Utilities.writeString(os,cdata, charEnc);
            Utilities.writeString(os,"]]></maxText>\r\n", charEnc);
        }
        // No separate show-N/A flag is written. NALabel appears only when getShowNA() is true, and
        // then its label is written without any null or empty check.
        if (question.getShowNA()) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<NALabel><![CDATA[", charEnc);
            Utilities.writeString(os,question.getNALabel(), charEnc);
            Utilities.writeString(os,"]]></NALabel>\r\n", charEnc);
        }
        // The rating labels arrive as one pre-joined string from getRatingLabelsString() and are
        // written as a single CDATA value, not as one element per label.
        cdata = question.getRatingLabelsString();
        if (cdata!=null && !cdata.equals("")) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<ratingLabels><![CDATA[", charEnc);
            Utilities.writeString(os,cdata, charEnc);
            Utilities.writeString(os,"]]></ratingLabels>\r\n", charEnc);
        }
        // dataVar uses the shared Utilities.isNullOrEmpty test and is the last child before the
        // closing tag.
        if (!Utilities.isNullOrEmpty(question.getDataVar())) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<dataVar><![CDATA[", charEnc);
            Utilities.writeString(os,question.getDataVar(), charEnc);
            Utilities.writeString(os,"]]></dataVar>\r\n", charEnc);
        }
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"</rating>\r\n", charEnc);
    }

    /**
     * Writes the <multiple> block: two settings, an optional extra-text value, then one <option>
     * element per option in index order from 0 to getOptionCount()-1. No options means no <option>
     * elements.
     */
    private static void writeMultiple(QuestionMultiple question, String indentStr, OutputStream os, String charEnc) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("XMLQuestionWriter.writeMultipleXML(): exporting multiple choice question. Id: " + question.getQuestionId());
        }
       Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"<multiple>\r\n", charEnc);
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"\t<multipleOn>", charEnc);
        // getMultipleOn() is turned into text by concatenation and written without a condition, as
        // is the column count below.
        Utilities.writeString(os,question.getMultipleOn()+"", charEnc);
        Utilities.writeString(os,"</multipleOn>\r\n", charEnc);
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"\t<multipleColumnCount>", charEnc);
        Utilities.writeString(os,question.getColumnCount()+"", charEnc);
        Utilities.writeString(os,"</multipleColumnCount>\r\n", charEnc);
        // The value comes from getExtraText() but is written under the element name otherDataVar,
        // and only when non-empty.
        if (!Utilities.isNullOrEmpty(question.getExtraText())) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<otherDataVar><![CDATA[", charEnc);
            Utilities.writeString(os,question.getExtraText(), charEnc);
            Utilities.writeString(os,"]]></otherDataVar>\r\n", charEnc);
        }
        QuestionMultipleOption option;
        String cdata;
        // getOptionCount() is re-read on every pass, and each option's position is written
        // explicitly as optionIndex. For example, three options produce indexes 0, 1 and 2.
        for(int i=0;i<question.getOptionCount();i++) {
            option = question.getOption(i);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<option>\r\n", charEnc);
            cdata = option.getText();
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t\t<optionIndex>", charEnc);
            Utilities.writeString(os,i+"", charEnc);
            Utilities.writeString(os,"</optionIndex>\r\n", charEnc);
            // Option text is optional, so an option with no text still gets its index and layout
            // elements.
            if (cdata!=null && !cdata.equals("")) {
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t\t<optionText><![CDATA[", charEnc);
                Utilities.writeString(os,cdata, charEnc);
                Utilities.writeString(os,"]]></optionText>\r\n", charEnc);
            }
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t\t<layout>", charEnc);
            // Layout is written for every option, whether or not it has text or an image.
            Utilities.writeString(os,option.getLayout()+"", charEnc);
            Utilities.writeString(os,"</layout>\r\n", charEnc);
            cdata = option.getImage();
            // imageLayout is nested under the image check, so it is only written together with a
            // non-empty image value.
            if (cdata!=null && !cdata.equals("")) {
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t\t<image><![CDATA[", charEnc);
                Utilities.writeString(os,cdata, charEnc);
                Utilities.writeString(os,"]]></image>\r\n", charEnc);
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t\t<imageLayout>", charEnc);
                Utilities.writeString(os,option.getImageLayout()+"", charEnc);
                Utilities.writeString(os,"</imageLayout>\r\n", charEnc);
            }
            // hasField is considered only for the last option. With three options, only i == 2 is
            // tested, and a true getHasField() on options 0 or 1 writes nothing. When written, the
            // value is the literal "true".
            if (i == question.getOptionCount()-1 && option.getHasField()) {
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t\t<hasField>", charEnc);
                Utilities.writeString(os,"true", charEnc);
                Utilities.writeString(os,"</hasField>\r\n", charEnc);
            }
            // The per-option dataVar is optional and placed after hasField, just before the option
            // is closed.
            if (!Utilities.isNullOrEmpty(option.getDataVar())) {
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t\t<dataVar><![CDATA[", charEnc);
                Utilities.writeString(os,option.getDataVar(), charEnc);
                Utilities.writeString(os,"]]></dataVar>\r\n", charEnc);
            }
        // Each <option> is closed inside the loop, so options never nest.
        Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t</option>\r\n", charEnc);
        }

        // The closing tag aligns with the opening <multiple> line.
        Utilities.writeString(os,indentStr, charEnc);

        Utilities.writeString(os,"</multiple>\r\n", charEnc);
    }

    /**
     * Writes the <numeric> block. numericType and fieldSize are written for every numeric
     * question. Prefix label, postfix label and dataVar are each skipped when null or empty.
     */
    private static void writeNumeric(QuestionNumeric question, String indentStr, OutputStream os, String charEnc) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("XMLQuestionWriter.writeNumericXML(): exporting numeric question. Id: " + question.getQuestionId());
        }
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"<numeric>\r\n", charEnc);
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"\t<numericType>", charEnc);
        Utilities.writeString(os,question.getNumericType()+"", charEnc);
        Utilities.writeString(os,"</numericType>\r\n", charEnc);
        String cdata;
        // cdata is reused for the prefix and then the postfix label. Each is checked separately,
        // so either can appear alone.
        cdata = question.getPrefixLabel();
        if (cdata!=null && !cdata.equals("")) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<prefixLabel><![CDATA[", charEnc);
            Utilities.writeString(os,cdata, charEnc);
            Utilities.writeString(os,"]]></prefixLabel>\r\n", charEnc);
        }
        cdata = question.getPostfixLabel();
        if (cdata!=null && !cdata.equals("")) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<postfixLabel><![CDATA[", charEnc);
            Utilities.writeString(os,cdata, charEnc);
            Utilities.writeString(os,"]]></postfixLabel>\r\n", charEnc);
        }
        // dataVar sits between the labels and fieldSize, which fixes the element order a reader of
        // this output will see.
        if (!Utilities.isNullOrEmpty(question.getDataVar())) {
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<dataVar><![CDATA[", charEnc);
            Utilities.writeString(os,question.getDataVar(), charEnc);
            Utilities.writeString(os,"]]></dataVar>\r\n", charEnc);
        }
        Utilities.writeString(os,indentStr, charEnc);
        // fieldSize comes last and is written without a condition.
        Utilities.writeString(os,"\t<fieldSize>", charEnc);
        Utilities.writeString(os,question.getFieldSize()+"", charEnc);
        Utilities.writeString(os,"</fieldSize>\r\n", charEnc);
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"</numeric>\r\n", charEnc);
    }

    private static void writeDropdown(QuestionDropdown question, String indentStr, OutputStream os, String charEnc) throws IOException {
        // Wraps the dropdown definition in a <dropdown> element. The inner markup is produced
        // entirely by XmlResourceWriter.buildDropdownXml, which is given indentStr + '\t' so its
        // lines nest one level inside this element.
        if (log.isDebugEnabled()) {
            log.debug("XMLQuestionWriter.writeDropdownXML(): exporting dropdown question. Id: " + question.getQuestionId());
        }
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"<dropdown>\r\n", charEnc);
        // The builder's toString() result is written in a single call, so indentation and line
        // endings inside it are whatever buildDropdownXml produced.
        Utilities.writeString(os, XmlResourceWriter.buildDropdownXml(question.getDropdown(), indentStr + '\t').toString(), charEnc);
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"</dropdown>\r\n", charEnc);
    }

    /**
     * Writes the <matrix> block in three parts: four header values, one <group> per entry of
     * getGroups(), then one <cell> per non-null cell visited column by column.
     */
    private static void writeMatrix(QuestionMatrix question, String indentStr, OutputStream os, String charEnc) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("XMLQuestionWriter.writeMatrixXML(): exporting rating question. Id: " + question.getQuestionId());
        }
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"<matrix>\r\n", charEnc);
        Utilities.writeString(os,indentStr, charEnc);
        // Column and row counts written here are the same values that bound the cell loops below.
        Utilities.writeString(os,"\t<matrixColumnCount>", charEnc);
        Utilities.writeString(os,question.getColumnCount()+"", charEnc);
        Utilities.writeString(os,"</matrixColumnCount>\r\n", charEnc);
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"\t<matrixRowCount>", charEnc);
        Utilities.writeString(os,question.getRowCount()+"", charEnc);
        Utilities.writeString(os,"</matrixRowCount>\r\n", charEnc);
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"\t<matrixVisibleRowCount>", charEnc);
        Utilities.writeString(os,question.getVisibleRowCount()+"", charEnc);
        Utilities.writeString(os,"</matrixVisibleRowCount>\r\n", charEnc);
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"\t<matrixShowHiddenRowsLabel>", charEnc);
        Utilities.writeString(os,question.getShowHiddenRowsLabel()+"", charEnc);
        Utilities.writeString(os,"</matrixShowHiddenRowsLabel>\r\n", charEnc);
        String cdata;
        // groups.length is read directly, so getGroups() must return an array. A null would throw
        // NullPointerException before any group is written.
        QuestionMatrixGroup[] groups = question.getGroups();
        QuestionMatrixGroup group;
        for(int i=0;i<groups.length;i++) {
            group = groups[i];
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<group>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t\t<groupKey>", charEnc);
            // groupKey is filled from getGroupId(), and groupName is written unconditionally in
            // CDATA.
            Utilities.writeString(os,group.getGroupId()+"", charEnc);
            Utilities.writeString(os,"</groupKey>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t\t<groupName><![CDATA[", charEnc);
            Utilities.writeString(os,group.getGroupName(), charEnc);
            Utilities.writeString(os,"]]></groupName>\r\n", charEnc);
            // Heading is the only optional text of a group before its coordinates. An empty
            // heading is omitted.
            cdata = group.getHeading();
            if (cdata!=null && !cdata.equals("")) {
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t\t<groupHeading><![CDATA[", charEnc);
                Utilities.writeString(os,cdata, charEnc);
                Utilities.writeString(os,"]]></groupHeading>\r\n", charEnc);
            }
            // The four bounds startx, starty, endx and endy plus groupType are written for every
            // group as concatenated text.
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t\t<startx>", charEnc);
            Utilities.writeString(os,group.getStartx()+"", charEnc);
            Utilities.writeString(os,"</startx>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t\t<starty>", charEnc);
            Utilities.writeString(os,group.getStarty()+"", charEnc);
            Utilities.writeString(os,"</starty>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t\t<endx>", charEnc);
            Utilities.writeString(os,group.getEndx()+"", charEnc);
            Utilities.writeString(os,"</endx>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t\t<endy>", charEnc);
            Utilities.writeString(os,group.getEndy()+"", charEnc);
            Utilities.writeString(os,"</endy>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t\t<groupType>", charEnc);
            Utilities.writeString(os,group.getGroupType()+"", charEnc);
            Utilities.writeString(os,"</groupType>\r\n", charEnc);
            cdata = group.getBackgroundColor();
            // Background colour is trimmed before the empty test, so whitespace-only colours are
            // dropped. It is written as raw text, not CDATA.
            if (cdata!=null && !cdata.trim().equals("")) {
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t\t<groupBgColor>", charEnc);
                Utilities.writeString(os,cdata, charEnc);
                Utilities.writeString(os,"</groupBgColor>\r\n", charEnc);
            }
            // every tag is written, none is optional
            cdata = group.getRowRotationOn()+"";
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t\t<rowRotationOn>", charEnc);
            Utilities.writeString(os,cdata, charEnc);
            Utilities.writeString(os,"</rowRotationOn>\r\n", charEnc);
            // The group's dataVar is optional and written just before the group is closed.
            if (!Utilities.isNullOrEmpty(group.getDataVar())) {
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t<dataVar><![CDATA[", charEnc);
                Utilities.writeString(os,group.getDataVar(), charEnc);
                Utilities.writeString(os,"]]></dataVar>\r\n", charEnc);
            }
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t</group>\r\n", charEnc);
        }
        QuestionMatrixCell cell;
        // Outer loop over columns and inner loop over rows gives column-major order. For 2 columns
        // and 3 rows the visit order is (0,0),(0,1),(0,2),(1,0),(1,1),(1,2).
        for(int col=0;col<question.getColumnCount();col++) {
            for(int row=0;row<question.getRowCount();row++) {
                cell = question.getCell(col,row);
                // Null cells are skipped entirely. Because gaps produce no element, each written
                // cell carries its own column and row position.
                if (cell==null)
                    continue;
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t<cell>\r\n", charEnc);
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t\t<columnPosition>", charEnc);
                Utilities.writeString(os,col+"", charEnc);
                Utilities.writeString(os,"</columnPosition>\r\n", charEnc);
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t\t<rowPosition>", charEnc);
                Utilities.writeString(os,row+"", charEnc);
                Utilities.writeString(os,"</rowPosition>\r\n", charEnc);
                // Cell name is optional and written in CDATA. The concatenation with "" does not
                // change the string.
                cdata = cell.getName();
                if (!Utilities.isNullOrEmpty(cdata)) {
                    Utilities.writeString(os,indentStr, charEnc);
                    Utilities.writeString(os,"\t\t<matrixCellName><![CDATA[", charEnc);
                    Utilities.writeString(os,cdata+"", charEnc);
                    Utilities.writeString(os,"]]></matrixCellName>\r\n", charEnc);
                }
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t\t<matrixCellType>", charEnc);
                // The cell type number is written for every cell and also selects the extra fields
                // in the switch below.
                Utilities.writeString(os,cell.getType()+"", charEnc);
                Utilities.writeString(os,"</matrixCellType>\r\n", charEnc);
                // Cell background colour is checked without trim(), unlike the group colour above.
                cdata = cell.getBackgroundColor();
                if (cdata!=null && !cdata.equals("")) {
                    Utilities.writeString(os,indentStr, charEnc);
                    Utilities.writeString(os,"\t\t<cellBgColor>", charEnc);
                    Utilities.writeString(os,cdata, charEnc);
                    Utilities.writeString(os,"</cellBgColor>\r\n", charEnc);
                }
                // Help text and dataVar are optional and are written for any cell type before the
                // type-specific fields.
                cdata = cell.getHelpText();
                if (!Utilities.isNullOrEmpty(cdata)) {
                    Utilities.writeString(os,indentStr, charEnc);
                    Utilities.writeString(os,"\t\t<cellHelpText><![CDATA[", charEnc);
                    Utilities.writeString(os,cdata, charEnc);
                    Utilities.writeString(os,"]]></cellHelpText>\r\n", charEnc);
                }
                if (!Utilities.isNullOrEmpty(cell.getDataVar())) {
                    Utilities.writeString(os,indentStr, charEnc);
                    Utilities.writeString(os,"\t<dataVar><![CDATA[", charEnc);
                    Utilities.writeString(os,cell.getDataVar(), charEnc);
                    Utilities.writeString(os,"]]></dataVar>\r\n", charEnc);
                }
                // The cases rely on deliberate fall-through. Type 1 writes a text colour and then
                // continues into type 8's label. Types 6 and 7 write a formula and continue into
                // type 5's field size. Types not listed add nothing.
                switch(cell.getType()) {
                    case 1:
                        // Reached only for type 1. After the optional colour, execution falls into
                        // case 8 and also writes the label.
                        cdata = cell.getTextColor();
                        if (cdata!=null && !cdata.equals("")) {
                            Utilities.writeString(os,indentStr, charEnc);
                            Utilities.writeString(os,"\t\t<cellTextColor>", charEnc);
                            Utilities.writeString(os,cdata, charEnc);
                            Utilities.writeString(os,"</cellTextColor>\r\n", charEnc);
                        }
                    case 8:
                         cdata = cell.getLabel();
                        // The label is written whenever it is non-null, even when empty. For
                        // example, "" gives <cellLabel><![CDATA[]]></cellLabel>.
                        if (cdata!=null) {
                            Utilities.writeString(os,indentStr, charEnc);
                            Utilities.writeString(os,"\t\t<cellLabel><![CDATA[", charEnc);
                            Utilities.writeString(os,cdata, charEnc);
                            Utilities.writeString(os,"]]></cellLabel>\r\n", charEnc);
                        }
                    break;
                    case 2:
                        // A dropdown cell embeds the builder's output two tabs deeper than
                        // indentStr, matching the depth of the other cell children.
                        Utilities.writeString(os, XmlResourceWriter.buildDropdownXml(cell.getDropdown(), indentStr + "\t\t").toString(), charEnc);
                        break;
                    case 6:
                    case 7:
                        // For types 6 and 7 the formula is optional and written as raw text.
                        // Execution then falls through so these types also get cellFieldSize.
                        if (!Utilities.isNullOrEmpty(cell.getFormula())) {
                            Utilities.writeString(os,indentStr, charEnc);
                            Utilities.writeString(os,"\t\t<formula>", charEnc);
                            Utilities.writeString(os,cell.getFormula()+"", charEnc);
                            Utilities.writeString(os,"</formula>\r\n", charEnc);
                        }
                    case 5:
                        // Reached directly for type 5 and by fall-through from 6 and 7. The break
                        // below ends all three.
                        Utilities.writeString(os,indentStr, charEnc);
                        Utilities.writeString(os,"\t\t<cellFieldSize>", charEnc);
                        Utilities.writeString(os,cell.getFieldSize()+"", charEnc);
                        Utilities.writeString(os,"</cellFieldSize>\r\n", charEnc);
                    break;
                }
                // Each cell is closed inside the inner loop, right after its type-specific fields.
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t</cell>\r\n", charEnc);
            }
        }
        Utilities.writeString(os,indentStr, charEnc);
        Utilities.writeString(os,"</matrix>\r\n", charEnc);
    }

    private static void writeInTextFields(Question q, String indentStr, OutputStream os, String charEnc) throws IOException {
        // Writes one <tagField> element for each in-text field from index 0 to
        // getTagFieldCount()-1, at the indent received from writeQuestion. A count of 0 writes
        // nothing beyond the debug log.
        if (log.isDebugEnabled()) {
            log.debug("XMLQuestionWriter.writeInTextFieldsXML(): exporting in-text fields for question. Id: " + q.getQuestionId());
        }
        QuestionTagField field;
        for(int i=0;i<q.getTagFieldCount();i++) {
            field = q.getTagFieldAt(i);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"<tagField>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<tagFieldType>", charEnc);
            Utilities.writeString(os,field.getTagFieldType()+"", charEnc);
            Utilities.writeString(os,"</tagFieldType>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<tagFieldPosition>", charEnc);
            // The loop index is written as tagFieldPosition, so position reflects order in the
            // question's list rather than any stored value.
            Utilities.writeString(os,i+"", charEnc);
            Utilities.writeString(os,"</tagFieldPosition>\r\n", charEnc);
            // Type 1 embeds the dropdown options one tab deeper. Type 2 adds no extra element.
            // Every other type writes tagFieldSize.
            switch (field.getTagFieldType()) {
                case 1:
                    Utilities.writeString(os, XmlResourceWriter.buildDropdownXml(field.getDropdownOptions(), indentStr + '\t').toString(), charEnc);
                    break;
                case 2:
                    break;
                default:
                    Utilities.writeString(os,indentStr, charEnc);
                    Utilities.writeString(os,"\t<tagFieldSize>", charEnc);
                    Utilities.writeString(os,field.getFieldSize()+"", charEnc);
                    Utilities.writeString(os,"</tagFieldSize>\r\n", charEnc);
                    break;
            }
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<tagId>", charEnc);
            // The tag string is written as raw element text without a CDATA wrapper or null check.
            Utilities.writeString(os,field.getTagString(), charEnc);
            Utilities.writeString(os,"</tagId>\r\n", charEnc);
            // dataVar is optional and is the last child of each tag field.
            if (!Utilities.isNullOrEmpty(field.getDataVar())) {
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t<dataVar><![CDATA[", charEnc);
                Utilities.writeString(os,field.getDataVar(), charEnc);
                Utilities.writeString(os,"]]></dataVar>\r\n", charEnc);
            }
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"</tagField>\r\n", charEnc);
        }
    }

    private static void writeValidators(Question q, String indentStr, OutputStream os, String charEnc) throws IOException {
        // Writes one <validator> element per entry of getValidators(), in list order.
        if (log.isDebugEnabled()) {
            log.debug("XMLQuestionWriter.writeValidatorsXML(): exporting question validators for question. Id: " + q.getQuestionId());
        }

        // The list is untyped, so each element is cast to Validator. A non-Validator entry throws
        // ClassCastException, and a null list would fail at size().
        ArrayList validators = q.getValidators();
        Validator validator;
        for(int i=0;i<validators.size();i++) {
            validator = (Validator)validators.get(i);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"<validator>\r\n", charEnc);
            // Target type, validator type, the four target indexes and longTargetIndex are written
            // for every validator, whatever their values.
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<targetType>", charEnc);
            Utilities.writeString(os,validator.getTargetType()+"", charEnc);
            Utilities.writeString(os,"</targetType>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<validatorType>", charEnc);
            Utilities.writeString(os,validator.getValidatorType()+"", charEnc);
            Utilities.writeString(os,"</validatorType>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<targetIndex1>", charEnc);
            Utilities.writeString(os,validator.getTargetIndex1()+"", charEnc);
            Utilities.writeString(os,"</targetIndex1>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<targetIndex2>", charEnc);
            Utilities.writeString(os,validator.getTargetIndex2()+"", charEnc);
            Utilities.writeString(os,"</targetIndex2>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<targetIndex3>", charEnc);
            Utilities.writeString(os,validator.getTargetIndex3()+"", charEnc);
            Utilities.writeString(os,"</targetIndex3>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<targetIndex4>", charEnc);
            Utilities.writeString(os,validator.getTargetIndex4()+"", charEnc); 
            Utilities.writeString(os,"</targetIndex4>\r\n", charEnc);

            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<longTargetIndex>", charEnc);
            Utilities.writeString(os,validator.getLongTargetIndex()+"", charEnc);
            Utilities.writeString(os,"</longTargetIndex>\r\n", charEnc);

            // The targetId element is always opened and closed. Only its content depends on the
            // value, so a null id gives <targetId></targetId> rather than no element.
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<targetId>", charEnc);
            if (validator.getTargetId()!=null) {
                Utilities.writeString(os,validator.getTargetId()+"", charEnc);
            }
            Utilities.writeString(os,"</targetId>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            // Both long values are written unconditionally through string concatenation.
            Utilities.writeString(os,"\t<longValue1>", charEnc);
            Utilities.writeString(os,validator.getLongValue1()+"", charEnc);
            Utilities.writeString(os,"</longValue1>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<longValue2>", charEnc);
            Utilities.writeString(os,validator.getLongValue2()+"", charEnc);
            Utilities.writeString(os,"</longValue2>\r\n", charEnc);

            String cdata = validator.getTextValue();
            // textValue is optional. The test uses the cached cdata, but the write fetches
            // getTextValue() again.
            if (cdata!=null && !cdata.equals("")) {
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t<textValue><![CDATA[", charEnc);
                Utilities.writeString(os,validator.getTextValue(), charEnc);
                Utilities.writeString(os,"]]></textValue>\r\n", charEnc);
            }
            // bigTextValue follows the same null/empty rule and is written from the cached value.
            cdata = validator.getBigTextValue();
            if (cdata!=null && !cdata.equals("")) {
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t<bigTextValue><![CDATA[", charEnc);
                Utilities.writeString(os,cdata, charEnc);
                Utilities.writeString(os,"]]></bigTextValue>\r\n", charEnc);
            }
            Utilities.writeString(os,indentStr, charEnc);
            // Both double values are written for every validator, using Java's default
            // number-to-text conversion.
            Utilities.writeString(os,"\t<doubleValue1>", charEnc);
            Utilities.writeString(os,validator.getDoubleValue1()+"", charEnc);
            Utilities.writeString(os,"</doubleValue1>\r\n", charEnc);
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<doubleValue2>", charEnc);
            Utilities.writeString(os,validator.getDoubleValue2()+"", charEnc);
            Utilities.writeString(os,"</doubleValue2>\r\n", charEnc);

            // The description is optional, while errorMessage below is written for every validator
            // in CDATA.
            cdata = validator.getDescription();
            if (cdata!=null && !cdata.equals("")) {
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,"\t<description><![CDATA[", charEnc);
                Utilities.writeString(os,validator.getDescription(), charEnc);
                Utilities.writeString(os,"]]></description>\r\n", charEnc);
            }
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"\t<errorMessage><![CDATA[", charEnc);
            Utilities.writeString(os,validator.getErrorMessage(), charEnc);
            Utilities.writeString(os,"]]></errorMessage>\r\n", charEnc);

            // Finally handle the attributes (if any exist)
            HashMap hm = validator.getAttributes();
            String attrName,attrValue;
            // If the validator has attributes, run through them now
            if (hm!=null) {
                // The keys are copied to an array and then indexed up to hm.size(). The attribute
                // order is the map's key iteration order, which HashMap does not define.
                Object[] keys = hm.keySet().toArray();
                for(int j=0;j<hm.size();j++) {
                    attrName = (String)keys[j];
                    // The value is cast to String, so the map must hold String values or a
                    // ClassCastException results.
                    attrValue = (String)hm.get(attrName);
                    Utilities.writeString(os,indentStr, charEnc);
                    Utilities.writeString(os,"\t<validatorAttribute>\r\n", charEnc);
                    Utilities.writeString(os,indentStr, charEnc);
                    Utilities.writeString(os,"\t\t<validatorAttributeName><![CDATA[", charEnc);
                    Utilities.writeString(os,attrName, charEnc);
                    Utilities.writeString(os,"]]></validatorAttributeName>\r\n", charEnc);
                    Utilities.writeString(os,indentStr, charEnc);
                    Utilities.writeString(os,"\t\t<validatorAttributeValue><![CDATA[", charEnc);
                    Utilities.writeString(os,attrValue, charEnc);
                    Utilities.writeString(os,"]]></validatorAttributeValue>\r\n", charEnc);
                    Utilities.writeString(os,indentStr, charEnc);
                    Utilities.writeString(os,"\t</validatorAttribute>\r\n", charEnc);
                }
            }

            // The validator is closed after its attributes, so attributes are the last children of
            // each validator.
            Utilities.writeString(os,indentStr, charEnc);
            Utilities.writeString(os,"</validator>\r\n", charEnc);
        } // End of for(int i=0;i<validators.size();i++)

    }

    // This method handles inserting appropriate XML representing the
    // attributes associated with this question
    private static void writeAttributes(Question q, String indentStr, OutputStream os, String charEnc) throws IOException {
        // Writes one <attribute> element per entry of the question's attribute map, at the indent
        // received from writeQuestion. A null or empty map returns before anything except the
        // debug log is written.
        if (log.isDebugEnabled()) {
            log.debug("XMLQuestionWriter.writeAttributesXML(): exporting question attributes. Question id: " + q.getQuestionId());
        }

        // If there are no attributes to export then just return
        if (q.getAttributes() == null || q.getAttributes().size() == 0) return;

        // The map is fetched again after the early-return guard, so the loop works on the same
        // non-empty map.
        HashMap hm = q.getAttributes();
        // The tag fragments are built once, outside the loop. The name and value fragments start
        // with a tab and the begin/end fragments do not, so name and value sit one level inside
        // <attribute>.
        String attrBegin = "<attribute>\r\n";
        String attrEnd = "</attribute>\r\n";
        String attrNBegin = "\t<attributeName>";
        String attrNEnd = "</attributeName>\r\n";
        String attrVBegin = "\t<attributeValue><![CDATA[";
        String attrVEnd = "]]></attributeValue>\r\n";
        if (hm != null && hm.size() > 0) {
            // Entries follow HashMap key iteration order, which is unspecified, so the attribute
            // order can differ between runs or maps with the same content.
            Iterator i = hm.keySet().iterator();
            String attrName,attrValue;
            while(i.hasNext()) {
                attrName = (String)i.next();
                // The key is written as plain element text and the value inside CDATA. The value
                // is cast to String, so a non-String value throws ClassCastException.
                attrValue = (String)hm.get(attrName);
                Utilities.writeString(os,indentStr, charEnc);

                Utilities.writeString(os,attrBegin, charEnc);

                Utilities.writeString(os,indentStr, charEnc);

                Utilities.writeString(os,attrNBegin, charEnc);
                Utilities.writeString(os,attrName, charEnc);
                Utilities.writeString(os,attrNEnd, charEnc);

                Utilities.writeString(os,indentStr, charEnc);

                Utilities.writeString(os,attrVBegin, charEnc);
                Utilities.writeString(os,attrValue, charEnc);
                Utilities.writeString(os,attrVEnd, charEnc);

                // The closing tag uses the bare indent, lining up with the opening <attribute>
                // line.
                Utilities.writeString(os,indentStr, charEnc);
                Utilities.writeString(os,attrEnd, charEnc);
            }
        }
    }
}
