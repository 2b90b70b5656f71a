package survey.export;

import errors.SurveyException;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.BusinessLockException;
import com.bridalix.survey.business.DetailedException;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.RespondentRef;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.ImportedSurveyEvent;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Logger;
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
 * Entry point to the survey XML import and export methods.
 */
public class SurveyXmlFacade
{
    protected static Logger log = Logger.getLogger(StringTable.Table.get(180905));

    /**
     * Backslashes become forward slashes, so the three log paths below share one separator style.
     * The value is computed once, at class load.
     */
    private static final String basePath = 
        SystemGlobals.getSystemHome().replace('\\', '/');
    
    public static final String xmlLogPath = basePath + StringTable.Table.get(180953);

    public static final String debugLogPath = basePath + StringTable.Table.get(180979);

    public static final String errorLogPath = basePath + StringTable.Table.get(181007);

    private static final String ENCODING = "ISO-8859-1";

    /**
     * Builds a description for <code>csvCode</code> without a log reference.
     */
    public static String describe(String csvCode)
    {
        // A null type makes buildDescription return right after the file sentence, with no
        // log-file text.
        return buildDescription(csvCode, null);
    }

    /**
     * Builds a description for <code>file</code> that refers to the XML log.
     */
    public static String describeXml(String file) 
    {
        return buildDescription(file, StringTable.Table.get(85185));
    }

    /**
     * Obtains StringBuffer of the xml export log
     *
     * @return
     *
     * @throws FileNotFoundException
     *             if a log file could not be found
     * @throws IOException
     *             if anything reading the file went wrong
     */
    public static StringBuffer readLogFile() throws FileNotFoundException,
            IOException
    {
        StringBuffer completeLog = new StringBuffer();

        // XML export/import log
        StringBuffer tempLog = null;
        File toRead = new File(xmlLogPath);
        // The fallback location is tried only when xmlLogPath is missing. If both are missing, the
        // exception message still names xmlLogPath.
        if(!toRead.exists())
        {
            // Fall back to the alternative log location
            toRead = new File(StringTable.Table.get(265457));
            if(!toRead.exists())
            {
                log.warn(StringTable.Table.get(265520));
                throw new FileNotFoundException(StringTable.Table.get(265573) +
                    xmlLogPath + StringTable.Table.get(265586));
            }
        }
        try
        {
            // A read failure is logged here by file name and inside readFile by full path, then
            // rethrown unchanged.
            tempLog = readFile(toRead);
        }
        catch(IOException e)
        {
            log.warn(StringTable.Table.get(265603) + toRead.getName());
            throw e;
        }
        completeLog.append(StringTable.Table.get(265656));
        // Same system property that readFile appends after every line.
        completeLog.append(System.getProperty(StringTable.Table.get(2811)));
        completeLog.append(tempLog);
        completeLog.append(StringTable.Table.get(265682));

        return completeLog;
    }
    
    /**
     * Builds a description for <code>file</code> that refers to the debug log.
     */
    public static String describeDebug(String file)
    {
        return buildDescription(file, StringTable.Table.get(181228));
    }

    /**
     * Builds a description for <code>file</code> that refers to the error log.
     */
    public static String describeError(String file)
    {
        return buildDescription(file, StringTable.Table.get(85173));
    }

    /**
     * Exports the part of the survey identified by
     * <code>surveyId</code> and <code>reqId</code>. The character encoding
     * to use is passed in as <code>enc</code>.
     * If <code>enc</code> is null or empty the default character encoding is used.
     */
    public static StringBuffer exportSurveyPartToString(User2 user, long reqId, long surveyId,
            String enc) throws ImportException, SurveyException,
            UnsupportedEncodingException
    {
        SurveyProxy surv = SurveyManager2.getSurvey(user, surveyId);
        
        //OutputStream to write data to
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try
        {
            ExportWrapper.exportSurveyPart(reqId, user, surv, out, enc);
        }
        catch(IOException e)
        {
            // The stream is in memory, so an IOException here comes from the writers. Only
            // surveyId survives in the new message; the original exception is dropped.
            throw new ImportException(StringTable.Table.get(265423) + surveyId);
        }

        // Bytes are decoded with resolveEncoding(enc), so null or empty enc means the system
        // character encoding.
        return new StringBuffer(out.toString(resolveEncoding(enc)));
    }

    /**
     * Exports the survey to StringBuffer.
     * If <code>enc</code> is null or empty then the default character encoding will
     * be used.
     */
    public static StringBuffer exportQuestionsToString(User2 user, long surveyId, 
            int layout, boolean useMergeData, String enc)
            throws ImportException, SurveyException, AccessDeniedException,
            UnsupportedEncodingException
    {
        SurveyProxy surv = SurveyManager2.getSurvey(user, surveyId);

        //OutputStream to write data to
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try
        {
            ExportWrapper.exportSurvey(user, surv, layout,
                    false, useMergeData, out, enc);
        }
        catch(IOException e)
        {
            throw new ImportException(StringTable.Table.get(265423) + surveyId);
        }

        return new StringBuffer(out.toString(resolveEncoding(enc)));
    }

    /**
     * Exports a survey to the stream <code>outStream</code>.
     */
    public static void exportSurvey(User2 user, long surveyId, int layout,
            boolean includeResults, boolean useMergeData, OutputStream outStream, 
            String enc) throws ImportException, SurveyException, 
            AccessDeniedException, IOException
    {
        SurveyProxy surv = SurveyManager2.getSurvey(user, surveyId);
        // Unlike the ToString variants, an IOException is not wrapped here; it reaches the caller,
        // who owns outStream.
        ExportWrapper.exportSurvey(user, surv, layout, includeResults, useMergeData,
                outStream, enc);
    }
    
    /**
     * Imports respondents from an XML string into the survey identified by
     * <code>surveyId</code>
     */
    public static void importRespondentsFromString(User2 user, String csvCode, long surveyId)
        throws app.exception.SurveyException
    {
        SurveyProxy surv = SurveyManager2.getSurvey(user, surveyId);
        StringReader xml = new StringReader(csvCode);
        // This InputSource only carries the StringReader; getCharacterStream hands back that same
        // reader.
        SurveyXmlParser.parseRespondents(user, surv, new InputSource(xml).getCharacterStream() );
    }
    
    /**
     * Imports a Survey from a String representation which must follow the
     * XML format
     * @return a Survey object reconstructed from the String passed
     */
    public static SurveyProxy importSurveyFromString(User2 user, 
            String csvCode, long folderId, String newName,
            int totalGroups, int useMergeData) throws app.exception.SurveyException
    {
        StringReader xml = new StringReader(csvCode);
        // The string is already decoded text, so the character-stream branch of importSurvey is
        // chosen.
        return importSurvey(user, new InputSource(xml), folderId, newName,totalGroups, false, useMergeData);
    }

    /**
     * Imports a Survey from InputStream, <code>s</code>
     * @return a Survey object reconstructed from the stream passed
     */
    public static SurveyProxy importSurveyFromStream(User2 user, 
            InputStream s, long folderId, int totalGroups, int useMergeData, 
            String newName) throws app.exception.SurveyException
    {
       // A byte stream: the parser receives raw bytes, since this InputSource has no character
       // stream set.
       return importSurvey(user, new InputSource(s),folderId, newName, totalGroups, true, useMergeData);
    }

    /**
     * Parses the survey from the byte stream of <code>source</code> if
     * <code>gettingStream</code> is true, otherwise from its character stream.
     */
    private static SurveyProxy importSurvey(User2 user, InputSource source, 
            long folderId, String newName, int totalGroups, boolean gettingStream, 
            int useMergeData) throws app.exception.SurveyException
    {
        SurveyProxy surv = null;
        try
        {
            log.debug(StringTable.Table.get(265225));
            // For benchmarking
            long milliseconds = SystemClock.getCurrentTime();

            if(gettingStream)
            {
                surv = SurveyXmlParser.parseSurveyStream(user, folderId, newName,
                    totalGroups, source.getByteStream(), useMergeData);
            }
            else
            {
                surv = SurveyXmlParser.parseSurvey(user, folderId, newName,
                    totalGroups, source.getCharacterStream(), useMergeData );
            }

            // Log the start time and duration of the import
            Date date = new Date(milliseconds);
            // Integer division truncates to whole seconds, e.g. 2999 ms gives 2.
            long ticktock = (System.currentTimeMillis() - milliseconds)/1000;

            String l = user.getPreferences().getLanguage();
            // The user's language only sets the locale for the debug log date.
            if (l == null)
            {
                // fall back to the default language
                l = StringTable.Table.get(84128);
            }
            // MEDIUM style for the date, LONG style for the time.
            DateFormat dateFormat =
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                DateFormat.LONG, new Locale(l));
            String date2 = "" + dateFormat.format(date);

            log.debug(StringTable.Table.get(265292) +
                date2 + StringTable.Table.get(265355) +
                ticktock + StringTable.Table.get(265370));

            // This runs before the event is sent, so no event fires if finishImport throws.
            surv.finishImport();
            
            //fire event
            if (folderId != -2L && 
                (useMergeData == 0 ||
                 useMergeData == 1 ||
                 useMergeData == 2 ||
                 useMergeData == 4)
                )
            {
                // No event when folderId is -2 or useMergeData is anything other than 0, 1, 2 or
                // 4.
                ImportedSurveyEvent e = new ImportedSurveyEvent(null);
                e.setUserId(user.getUserId());
                e.setSurveyId(surv.getSurveyId());
                EventBusManager.instance().send(e, 4, 5);
            }
        }
        catch(BusinessLockException e)
        {
            //unlock survey first thing!
            if (surv != null)
                surv.releaseLock();

            // surv is non-null only once parsing has returned, so unlock happens only when the
            // lock exception came from finishImport or the event step. The cause is reduced to its
            // message.
            throw new ImportException(StringTable.Table.get(265379)
                    + e.getMessage());
        }

        //return survey
        return surv;
    }

    /**
     * Exports the question at <code>questIndex</code> of the survey
     * <code>surveyId</code> to StringBuffer using character encoding <code>enc</code>.
     */
    public static StringBuffer exportQuestionToString(User2 user, long surveyId,
            int questIndex, String enc) throws SurveyException, ImportException,
            UnsupportedEncodingException
    {
        Question quest = SurveyManager2.getSurvey(user, surveyId).getQuestionAt(questIndex);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        try
        {
            // questIndex is used both to fetch the question and as the index written into the
            // export. An empty tree name is passed.
            ExportWrapper.exportQuestion(quest, questIndex, "", 
                out, enc);
        }
        catch(IOException e)
        {
            // The in-memory write failure is reported with the question index and survey id only.
            throw new ImportException(StringTable.Table.get(197126)+ questIndex
                    + StringTable.Table.get(197162) + surveyId);
        }

        return new StringBuffer(out.toString(resolveEncoding(enc)));
    }
    
    /**
     * Imports a Question from a String representation which must follow the
     * XML format
     *
     * @return a Question object reconstructed from the String passed
     */
    public static Question importQuestionFromString(User2 user, String csvCode,
            long surveyId, int questId) throws SurveyException, AccessDeniedException, 
            DetailedException, BusinessLockException
    {
        StringReader xml = new StringReader(csvCode);
        return importQuestion(user, new InputSource(xml), surveyId, questId);
    }

    /**
     * Imports a Question from InputStream <code>s</code>
     *
     * @return a Question object reconstructed from the stream passed
     */
    public static Question importQuestionFromStream(User2 user, InputStream s, long surveyId,
            int questId) throws SurveyException, AccessDeniedException, 
            DetailedException, BusinessLockException
    {
        return importQuestion(user, new InputSource(s), surveyId, questId);
    }

    /**
     * Reads a question from the character stream of <code>source</code>,
     * or from its byte stream when no character stream is set.
     *
     * @return a Question object reconstructed from the source passed
     */
    public static Question importQuestion( User2 user, InputSource source, long surveyId, 
        int questId ) throws SurveyException, AccessDeniedException, 
        DetailedException, BusinessLockException
    {
        Question quest = null;

        Reader in = source.getCharacterStream();
        if (in == null)
            in = new InputStreamReader(source.getByteStream(), Charset.forName(ENCODING));

        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        quest = SurveyXmlParser.parseQuestion(survey, questId, in);

        return quest;
    }
    
    /**
     * Not implemented; always returns null.
     */
    public static StringBuffer exportDropdownToString(User2 user, long fileNum)
    {
        return null;
    }

    /**
     * Not implemented; always returns null.
     */
    public static Dropdown importDropdownFromString(User2 user, String s)
    {
        return null;
    }

    /**
     * Not implemented; always returns null.
     */
    public static Dropdown importDropdownFromStream(User2 user, InputStream s)
    {
        return null;
    }

    /**
     * Not implemented; always returns null.
     */
    static public StringBuffer exportOptionItemToString(User2 user, long fileNum)
    {
        return null;
    }

    /**
     * Not implemented; always returns null.
     */
    public static RespondentRef importOptionItemFromString(User2 user, String xmlBase64)
    {
        return null;
    }

    /**
     * Not implemented; always returns null.
     */
    public static RespondentRef importOptionItemFromStream(User2 user, InputStream s)
    {
        return null;
    }

    /**
     * Builds a description text for <code>file</code>. When <code>type</code>
     * is not null, the text also refers to the matching log file.
     */
    private static String buildDescription(String file, String type)
    {
        StringBuffer strBuf = new StringBuffer();
        String fileName = null;

        // A null file and an empty file both take the generic-name branch.
        if (file != null && !file.equals("")) {
            fileName = StringTable.Table.get(181091) + file
                + StringTable.Table.get(3207);
        }
        else {
            fileName = StringTable.Table.get(181102);
        }
        strBuf.append(StringTable.Table.get(181124) + fileName
                + StringTable.Table.get(181145));

        // Describe-only texts end here, before any log-file sentences.
        if (type == null)
            return strBuf.toString();

        strBuf.append(StringTable.Table.get(181149)).append(type).
            append(StringTable.Table.get(181160));
        
        strBuf.append(StringTable.Table.get(181169));
        strBuf.append(SystemGlobals.getVersion())
            .append(StringTable.Table.get(181210));
        strBuf.append(StringTable.Table.get(181216));

        // type is compared with the same table entries the describe methods pass. Any other type
        // gets no path sentence, but the closing text is still appended.
        if (type.equals(StringTable.Table.get(85185)))
            strBuf.append(StringTable.Table.get(181219) + xmlLogPath);
        else if (type.equals(StringTable.Table.get(181228)))
            strBuf.append(StringTable.Table.get(181219) + debugLogPath);
        else if (type.equals(StringTable.Table.get(85173)))
            strBuf.append(StringTable.Table.get(181219) + errorLogPath);

        strBuf.append(StringTable.Table.get(181237));

        return strBuf.toString();
    }

    /**
     * The whole file is loaded into memory and decoded with FileReader's default charset.
     */
    public static StringBuffer readFile(File fileToRead) throws IOException
    {
        try
        {
            StringBuffer sb = new StringBuffer();
            // try-with-resources closes the reader even when readLine throws. The outer catch then
            // logs the absolute path and rethrows.
            try (BufferedReader bufReader = new BufferedReader(new FileReader(
                fileToRead)))
            {
                String line;

                // readLine strips line terminators and each line gets the system separator
                // appended. The result therefore always ends with a separator and uses the
                // platform's line endings. An empty file gives an empty buffer.
                while ( (line = bufReader.readLine()) != null)
                {
                    sb.append(line);
                    sb.append(System.getProperty(StringTable.Table.get(2811)));
                }
            }
            return sb;
        }
        catch(IOException e)
        {
            log.warn(StringTable.Table.get(181033) +
                fileToRead.getAbsolutePath());
            throw e;
        }
    }

    /**
     *@return the system character encoding if <code>enc</code> is null or empty,
     * otherwise <code>enc</code>
     */
    private static String resolveEncoding(String enc)
    {
        // Empty is treated like null, so "" never reaches String decoding as an encoding name.
        return (Utilities.isNullOrEmpty(enc))
            ? SystemGlobals.getCharacterEncoding()
            : enc;
    }
}
