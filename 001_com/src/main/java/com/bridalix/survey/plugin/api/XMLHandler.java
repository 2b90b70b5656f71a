/*
 * Bridges plugin callers to SurveyXml for exporting questions and surveys as XML and importing
 * them back. Export methods pass the actor's business user and the system character encoding, or
 * the caller's encoding for header text. They turn a business SurveyException into
 * SurveySecurityException and other failures into SurveySystemException. Import methods parse XML
 * into business objects, then store them through SurveyManager2 or the survey proxy. An
 * XmlFormatException becomes ParsingException with only its message.
 */
package com.bridalix.survey.plugin.api;

import app.strings.StringTable;

import survey.xml.SurveyXml;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class XMLHandler {

    public static StringBuffer getQuestion(User actor, long questionId,
            int indent) throws SurveySecurityException, SurveySystemException {
        try {
            return SurveyXml.exportQuestion(actor.getUserObject(), questionId,
                indent, SystemGlobals.getCharacterEncoding());
        }
        catch (Exception jz) {
            if (jz instanceof com.bridalix.survey.business.SurveyException)
                throw new SurveySecurityException(jz);
            else
                throw new SurveySystemException(jz);
        }
    }

    public static String getQuestionXMLHeader(String encoding) {
        return SurveyXml.describeDebug(encoding);
    }

    /**
     * Exports with content mode 3, the mode writeSurvey also uses when text is not embedded.
     */
    public static StringBuffer getSurvey(User actor, long surveyId)
            throws SurveySecurityException, SurveySystemException {
        try {
            return SurveyXml.exportPage(actor.getUserObject(), surveyId,
                3, true, SystemGlobals
                    .getCharacterEncoding());
        }
        catch (Exception jz) {
            if (jz instanceof com.bridalix.survey.business.SurveyException)
                throw new SurveySecurityException(jz);
            else
                throw new SurveySystemException(jz);
        }
    }

    public static void writeSurvey(User actor, long surveyId,
            boolean embedText, boolean embedScript, OutputStream os)
            throws SurveySecurityException, SurveySystemException,
            IOException {
        try {
            // Content mode is 3 unless text is embedded, which selects 1; embedScript and true go
            // straight to writePage.
            int content = 3;
            if (embedText) {
                content = 1;
            }
            SurveyXml.writePage(actor.getUserObject(), surveyId, content,
                embedScript, true, os);
        }
        catch (IOException jz) {
            // IOException is rethrown unchanged ahead of the general catch, so stream failures
            // reach the caller as IOException rather than wrapped.
            throw jz;
        }
        catch (Exception jz) {
            if (jz instanceof com.bridalix.survey.business.SurveyException)
                throw new SurveySecurityException(jz);
            else
                throw new SurveySystemException(jz);
        }
    }

    public static String getSurveyXMLHeader(String encoding) {
        return SurveyXml.describeWithDataFile(encoding);
    }

    public static String getXMLVersionHeader(String encoding) {
        return SurveyXml.describe(encoding);
    }

    /**
     * Returns what SurveyXml.readLogFile reads; FileNotFoundException and IOException propagate
     * unwrapped.
     */
    public static StringBuffer getSurveyDTD() throws FileNotFoundException,
            IOException {
        return SurveyXml.readLogFile();
    }

    /**
     * Appends by inserting at question count + 1, e.g. position 6 for a survey with 5 questions.
     * The survey lookup runs outside any try, so its exceptions are not translated here.
     */
    public static void addQuestion(User actor, long surveyId, String questionXML)
            throws ParsingException, SurveySystemException {
        SurveyProxy survey = SurveyManager
            .getBusinessSurvey(actor.getUserObject(), surveyId);
        insertQuestion(actor, surveyId, survey.getQuestionCount() + 1,
            questionXML);
    }

    /**
     * Imports the XML into the given folder, stores the result with updateSurvey and returns its
     * id. The StringTable text and the arguments 1 and 0 are passed to the import as given.
     */
    public static long createSurvey(User actor, String surveyXML, long folderId)
            throws ParsingException, SurveySystemException {
        try {
            SurveyProxy survey = SurveyXml.importSurveyText(actor.getUserObject(),
                surveyXML, folderId, StringTable.get(258053), 1, 0);
            SurveyManager2.updateSurvey(actor.getUserObject(), survey);
            return survey.getSurveyId();
        }
        catch (Exception jz) {
            if (jz instanceof com.bridalix.survey.business.XmlFormatException)
                throw new ParsingException(jz.getMessage());
            else
                throw new SurveySystemException(jz);
        }
    }

    /**
     * Parses the question for this survey and position, then inserts it into the loaded survey at
     * that position.
     */
    public static void insertQuestion(User actor, long surveyId, int position,
            String questionXML) throws ParsingException, SurveySystemException {
        try {
            com.bridalix.survey.business.Question question = SurveyXml.parseQuestionText(
                actor.getUserObject(), questionXML, surveyId, position);
            SurveyProxy survey = SurveyManager.getBusinessSurvey(actor.getUserObject(), surveyId);
            // the new question takes the page of the question now at that position, read before
            // preparePosition shifts the questions from that position on
            question.setPageId(survey.getQuestionAt(position).getPageId());
            survey.preparePosition(position);
            survey.addQuestion(question, position);
        }
        catch (Exception jz) {
            if (jz instanceof com.bridalix.survey.business.XmlFormatException)
                throw new ParsingException(jz.getMessage());
            else
                throw new SurveySystemException(jz);
        }
    }
}
