/*
 * Converts surveys, responses and single questions between business objects and XML text or byte
 * streams, and builds error descriptions that point to log, debug and export folders under the
 * system home. Export methods load the survey for the user through SurveyManager2, have
 * SurveyWriter write into an in-memory byte stream, and decode the bytes with the caller's
 * encoding or the system default. Import methods wrap strings or streams in a SAX InputSource and
 * hand a reader or byte stream to SurveyXmlParser2. The folder paths are computed once when the
 * class loads, and every method is static.
 */
package survey.xml;

import com.bridalix.survey.business.AccessDeniedException;
import app.exception.SurveyException;
import strings.StringTable;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.RespondentRef;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveyDataException;
import com.bridalix.survey.business.SurveyException2;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.ImportedSurveyEvent;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.InputSource;

/**
 * Import and export of surveys, responses and questions as XML.
 */

public class SurveyXml
{
    private static final com.bridalix.survey.util.Logger logger = com.bridalix.survey.util.Logger.getLogger(StringTable.get(1698));

    /**
     * Backslashes become forward slashes so that the appended path pieces join consistently, e.g.
     * C:\app becomes C:/app.
     */
    private static final String basePath = SystemGlobals.getSystemHome().replace('\\', '/');
    public static final String logPath = basePath + StringTable.get(266806);
    public static final String debugPath = basePath + StringTable.get(266832);
    public static final String exportPath = basePath + StringTable.get(266860);
    /**
     * Used only by parseQuestionStream; ISO-8859-1 maps every byte to exactly one character, so
     * decoding cannot fail on any byte sequence.
     */
    private static final String CHARSET = "ISO-8859-1";


    public static String describe(String errMsg)
    {
        // With no subdirectory, buildMessage returns right after the message part and adds no
        // version or folder lines.
        return buildMessage(errMsg, null);
    }


    public static String describeWithDataFile(String errMsg)
    {
        // This key is the one buildMessage matches to logPath, so the description ends by pointing
        // at the log folder.
        return buildMessage(errMsg, StringTable.get(75652));
    }


    /**
     * Reads the log at logPath or, when that file is absent, a second fixed file. If neither
     * exists, a warning is logged and the FileNotFoundException names only logPath, even though
     * both files were tried.
     */
    public static StringBuffer readLogFile() throws FileNotFoundException, IOException
    {
        StringBuffer buff = new StringBuffer();
        StringBuffer readBuf = null;

        //get the log text
        File file = new File(logPath);
        if (!file.exists())
        {
            file = new File(StringTable.get(305956));
            if (!file.exists())
            {
                logger.warn(StringTable.get(306019));
                throw new FileNotFoundException(
                        StringTable.get(306072) + logPath + StringTable.get(306085)
                );
            }
        }
        try
        {
            readBuf = SurveyXml.readFileText(file);
        }
        catch(IOException e)
        {
            // Logs which file failed, then rethrows so that the caller still gets the original
            // IOException.
            logger.warn(StringTable.get(306102)+file.getName());
            throw e;
        }


        //Return the built StringBuffer
        buff.append(StringTable.get(306155));
        // This is the same system property that readFileText appends after each line, and here it
        // separates the header from the log text.
        buff.append(System.getProperty(StringTable.get(1565)));
        buff.append(readBuf);
        buff.append(StringTable.get(306181));
        return buff;
    }


    public static String describeDebug(String errMsg)
    {
        // Passes the key that buildMessage matches to debugPath.
        return buildMessage(errMsg, StringTable.get(267081));
    }


    public static String describeExport(String errMsg)
    {
        // Passes the key that buildMessage matches to exportPath.
        return buildMessage(errMsg, StringTable.get(75640));
    }


    //==========================================================================
    //    EXPORT DATA
    //==========================================================================


    public static StringBuffer exportSurveyData(User2 user, long respId, long id, String encoding) throws ImportException, AccessDeniedException, UnsupportedEncodingException
    {
        StringBuffer buff;
        SurveyProxy survey;
        ByteArrayOutputStream byteStream;

        // Loads the survey for this user and writes its response data for respId into memory. An
        // IOException from writing becomes an ImportException whose message ends with the survey
        // id, and an unknown encoding name raises UnsupportedEncodingException when the bytes are
        // decoded.
        survey = SurveyManager2.getSurvey(user, id);
        byteStream = new ByteArrayOutputStream();
        try
        {
            SurveyWriter.writeSurveyData(respId, user, survey, byteStream);
        }
        catch(IOException e)
        {
            throw new ImportException(StringTable.get(305922)+id);
        }

        // With a null or empty encoding the bytes are decoded with the system character encoding;
        // otherwise the name given is used.
        buff = new StringBuffer(byteStream.toString(encodingOrDefault(encoding)));
        return buff;
    }


    public static StringBuffer exportPage(User2 user, long id, int viewIndex, boolean formatOutput, String encoding) throws ImportException, AccessDeniedException, SurveyDataException, UnsupportedEncodingException
    {
        StringBuffer buff;
        SurveyProxy survey;
        ByteArrayOutputStream byteStream;

        survey = SurveyManager2.getSurvey(user, id);
        byteStream = new ByteArrayOutputStream();
        try
        {
            // Hidden separators are never shown in this buffered export; writePage is the variant
            // that lets the caller choose.
            SurveyWriter.writeSurvey(user, survey, viewIndex, false, formatOutput, byteStream);
        }
        catch(IOException e)
        {
            throw new ImportException(StringTable.get(305922)+id);
        }

        buff = new StringBuffer(byteStream.toString(encodingOrDefault(encoding)));
        return buff;
    }


    public static void writePage(User2 user, long id, int viewIndex, boolean showHiddenSeparators, boolean formatOutput, OutputStream writer) throws ImportException, AccessDeniedException, SurveyDataException, IOException
    {
        // Writes straight to the caller's stream with no buffering or decoding, so an IOException
        // propagates as is instead of becoming ImportException, and the stream is left open.
        SurveyProxy survey = SurveyManager2.getSurvey(user, id);
        SurveyWriter.writeSurvey(user, survey, viewIndex, showHiddenSeparators, formatOutput, writer);
    }


    public static void importResponses(User2 user, String input, long id) throws SurveyException
    {
        InputSource source;
        SurveyProxy survey;
        Reader r;
        // Parses response XML from a string into the survey loaded for this user; unlike
        // importSurvey, parser exceptions propagate unwrapped and no import event is raised.
        survey = SurveyManager2.getSurvey(user, id);
        StringReader reader = new StringReader(input);
        source = new InputSource(reader);
        // The InputSource only carries the StringReader, so getCharacterStream returns that same
        // reader.
        r = source.getCharacterStream();
        SurveyXmlParser2.parseResponses(user, survey, r);
    }


    public static SurveyProxy importSurveyText(User2 user, String input, long id, String surveyName, int mode, int viewIndex) throws SurveyException
    {
        InputSource source;
        SurveyProxy survey;
        StringReader reader = new StringReader(input);
        source = new InputSource(reader);
        // Character-stream import (isBinary false); surveyName is passed on in importSurvey's
        // responseCache position.
        survey = importSurvey(user, source, id, surveyName, mode, false, viewIndex);
        return survey;
    }


    //Import byte stream
    public static SurveyProxy importSurveyStream(User2 user, InputStream input, long id, int mode, int viewIndex, String responseCache) throws SurveyException
    {
        InputSource source;
        SurveyProxy survey;

        source = new InputSource(input);
        // Byte-stream import (isBinary true): the parser receives the raw InputStream rather than
        // a reader.
        survey = importSurvey(user, source, id, responseCache, mode, true, viewIndex);
        return survey;
    }


    /**
     * Parses a survey from the given source and raises an import event.
     * User2 user
     * InputSource inSource   The InputSource that the XML is derived from
     * long id                An id of -2 raises no import event.
     * boolean isBinary       true to read the byte stream,
     *                        false to read the character stream.
     */
    private static SurveyProxy importSurvey(User2 user, InputSource inSource, long id, String responseCache, int mode, boolean isBinary, int viewIndex) throws SurveyException
    {
        Reader r;
        InputStream is;
        SurveyProxy survey = null;
        Date now;
        long startTime;
        String pSeconds;
        String dateStr;
        String langStr;

        // Only SurveyException is converted to ImportException. Other SurveyException types
        // propagate unchanged.
        try
        {
            logger.debug(StringTable.get(305724));
            survey = null;
            // The start time comes from SystemClock, while the elapsed time below is measured
            // against System.currentTimeMillis.
            startTime = SystemClock.getCurrentTime();
            if (isBinary == true)
            {
                is = inSource.getByteStream();
                survey = SurveyXmlParser2.parseSurvey(user, id, responseCache, mode, is, viewIndex);
            }
            else
            {
                r = inSource.getCharacterStream();
                survey = SurveyXmlParser2.parseSurvey(user, id, responseCache, mode, r, viewIndex);
            }

            //Duration
            now = new Date(startTime);
            // Integer division truncates the elapsed milliseconds: 2,500 ms gives "2", and
            // anything under one second gives "0".
            pSeconds = String.valueOf((System.currentTimeMillis() - startTime) / 1000);
            langStr = user.getPreferences().getLanguage();
            // Without a language preference a fixed fallback is used, so the Locale is never built
            // from null.
            if (langStr == null)
                langStr = StringTable.get(74851);
            // The logged timestamp is the import start, shown with a medium date style and a long
            // time style in the user's language.
            DateFormat dateInstance =
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                            DateFormat.LONG,
                            new Locale(langStr)
                    );
            dateStr = "" + dateInstance.format(now);

            logger.debug(StringTable.get(305791)+
                    dateStr+
                    StringTable.get(305854)+
                    pSeconds+
                    StringTable.get(305869)
            );

            // Counters are reset on the freshly parsed survey before the import event is sent.
            survey.resetCounters();
            // Only import modes 0, 1, 2 and 4 raise the import event
            if (id != -2 && (mode == 0  ||
                    mode == 1 ||
                    mode == 2 ||
                    mode == 4))
            {
                // The event carries only the user id and the survey id, and the survey id is read
                // from the parsed survey rather than from the id argument.
                ImportedSurveyEvent event = new ImportedSurveyEvent(null);
                event.setUserId(user.getUserId());
                event.setSurveyId(survey.getSurveyId());
                EventBusManager.instance().send(event, 4, 5);
            }
        }
        catch(SurveyException e)
        {
            // Only the message of the caught exception survives, placed after a fixed prefix; its
            // type and cause are not kept.
            throw new ImportException(StringTable.get(305878)+e.getMessage());
        }
        return survey;
    }


    //==========================================================================
    //    QUESTION LEVEL
    //==========================================================================


    public static StringBuffer exportQuestion(User2 user, long id, int questNdx, String encoding) throws AccessDeniedException, ImportException, UnsupportedEncodingException
    {
        StringBuffer buff;
        SurveyProxy survey;
        ByteArrayOutputStream byteStream;
        Question question;

        // Looks up the question by index in the survey loaded for this user and exports that
        // question alone with an empty path name. An IOException becomes an ImportException naming
        // both the index and the survey id.
        survey = SurveyManager2.getSurvey(user, id);
        question = survey.getQuestionAt(questNdx);
        byteStream = new ByteArrayOutputStream();
        try
        {
            SurveyWriter.writeQuestion(question, questNdx, "", byteStream);
        }
        catch(IOException e)
        {
            throw new ImportException(StringTable.get(276289)+questNdx
                    +StringTable.get(146032)+id);
        }

        buff = new StringBuffer(byteStream.toString(encodingOrDefault(encoding)));
        return buff;
    }


    public static Question parseQuestionText(User2 user, String input, long id, int position) throws AccessDeniedException, SurveyDataException, SurveyException2, SurveyException
    {
        Question newQuestion;
        InputSource source;
        // The text goes in as characters, so no byte decoding is applied before parsing.
        StringReader reader = new StringReader(input);
        source = new InputSource(reader);
        newQuestion = parseQuestionSource(user, source, id, position);
        return newQuestion;
    }


    public static Question parseQuestionStream(User2 user, InputStream input, long id, int position) throws AccessDeniedException, SurveyDataException, SurveyException2, SurveyException
    {
        Question newQuestion;
        InputSource source;

        // The parser only ever receives characters that were already decoded as ISO-8859-1 from
        // the bytes.
        source = new InputSource(new InputStreamReader(input, Charset.forName(CHARSET)));
        newQuestion = parseQuestionSource(user, source, id, position);
        return newQuestion;
    }


    public static Question parseQuestionSource(User2 user, InputSource inSource, long id, int position) throws AccessDeniedException, SurveyDataException, SurveyException2, SurveyException
    {
        Reader r;
        SurveyProxy survey;
        Question question;

        // Only the character stream is read, so callers must supply a source that holds a reader;
        // the text and stream variants both do.
        r = inSource.getCharacterStream();
        // The survey is loaded for this user before parsing, so access failures surface as
        // AccessDeniedException.
        survey = SurveyManager2.getSurvey(user, id);
        question = SurveyXmlParser2.parseQuestion(survey, position, r);
        return question;
    }


    ////////////////////////////////////////////////////////////////////////////
    //   PRIVATE
    ////////////////////////////////////////////////////////////////////////////


    private static String buildMessage(String errMsg, String subdirectory)
    {
        // Builds the description in stages: the error text, then, only when a subdirectory is
        // given, the subdirectory, the system version and the matching folder path. For example,
        // describeDebug passes the debug key, which matches the second branch and appends
        // debugPath.
        StringBuffer buff = new StringBuffer();

        // A null or empty message is replaced by a fixed default; any other message is wrapped
        // between two fixed pieces.
        if (errMsg == null || errMsg.equals(""))
            errMsg = StringTable.get(266955);
        else
            errMsg = StringTable.get(266944)+errMsg+StringTable.get(185709);

        buff.append(StringTable.get(266977)+errMsg+StringTable.get(266998));
        // No subdirectory means describe was the caller, so the text stops here.
        if (subdirectory == null)
            return buff.toString();
        else
            buff.append(StringTable.get(267002)+subdirectory+StringTable.get(267013));

        buff.append(StringTable.get(267022));
        buff.append(SystemGlobals.getVersion()).append(StringTable.get(267063));
        buff.append(StringTable.get(267069));

        // Branches compare by value against the same StringTable entries the describe methods
        // pass. A subdirectory that matches none of the three gets no path, only the closing
        // piece.
        if (subdirectory.equals(StringTable.get(75652)))
            buff.append(StringTable.get(267072)+logPath);
        else if (subdirectory.equals(StringTable.get(267081)))
            buff.append(StringTable.get(267072)+debugPath);
        else if (subdirectory.equals(StringTable.get(75640)))
            buff.append(StringTable.get(267072)+exportPath);

        buff.append(StringTable.get(267090));
        return buff.toString();
    }


    /**
     * Reads the file line by line through FileReader with the platform default charset and appends
     * a system property value after every line, the last one included. The file's own line breaks
     * are therefore replaced by that value, and an empty file gives an empty buffer.
     */
    public static StringBuffer readFileText(File filein) throws IOException
    {
        String lineBuff;
        StringBuffer buff = new StringBuffer();

        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(filein));
            while ((lineBuff = reader.readLine()) != null)
            {
                buff.append(lineBuff);
                buff.append(System.getProperty(StringTable.get(1565)));
            }
        }
        catch(IOException e)
        {
            // Logs the absolute path before rethrowing, so that readLogFile's failure is logged
            // twice, once with the full path and once with the file name.
            logger.warn(StringTable.get(266886)+filein.getAbsolutePath());
            throw e;
        }
        return buff;
    }


    private static String encodingOrDefault(String encoding)
    {
        // Example: null or "" yields the system character encoding, while "UTF-8" is returned
        // unchanged and is only checked later, when decoding.
        if (Utilities.isNullOrEmpty(encoding))
            return SystemGlobals.getCharacterEncoding();
        else
            return encoding;
    }


    public static StringBuffer exportDropdown(User2 user, long id)
    {
        return null;
    }


    public static Dropdown importDropdownText(User2 user, String qsrc)
    {
        return null;
    }


    public static RespondentRef importRespondentRefStream(User2 user, InputStream is)
    {
        return null;
    }


    public static Dropdown importDropdownStream(User2 user, InputStream is)
    {
        return null;
    }


    public static RespondentRef importRespondentRefText(User2 user, String qsrc)
    {
        return null;
    }


    public static StringBuffer exportRespondentRef(User2 user, long id)
    {
        return null;
    }


}
