/*
 * Each of the three methods brackets one XML body between a leading and a trailing fragment taken
 * from the string table, writing all three pieces to the same caller-owned stream in encoding enc.
 * The body comes from SurveyExporter, QuestionWriter or ReportXmlWriter. Guarded debug messages
 * are logged before and after the body. The stream is not closed here. If the body writer throws,
 * the trailing fragment is never written and the exception reaches the caller.
 */
package survey.export;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Helper for the export classes: wraps each written XML part between a
 * leading and a trailing fragment.
 */
public class ExportWrapper
{
    /**
     * Shared by all three methods, so every debug message comes from one logger whose name is
     * looked up in the string table.
     */
    protected static Logger log =
        Logger.getLogger(StringTable.Table.get(197174));

    /**
     * Exports <code>surv</code> to <code>out</code> in XML, using character
     * encoding <code>enc</code>.
     */
    protected static void exportSurvey(User2 user, SurveyProxy surv, int layout, 
            boolean useMergeData, boolean isSystemSurvey, OutputStream out, 
            String enc) throws ImportException, IOException, 
            AccessDeniedException
    {
        // The guard keeps the message from being concatenated when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug(StringTable.Table.get(240707)+surv.getSurveyId());
        }

        Utilities.writeString(out, StringTable.Table.get(240766),enc);
        // Any ImportException, IOException or AccessDeniedException from the writer propagates
        // here, leaving the output with only the leading fragment.
        SurveyExporter.writeSurvey(user, surv, layout, useMergeData, isSystemSurvey,out, enc);
        // This is reached only after writeSurvey returns normally, so the closing fragment always
        // follows a complete body.
        Utilities.writeString(out, StringTable.Table.get(240786),enc);

        if (log.isDebugEnabled()) {
            log.debug(StringTable.Table.get(240805)+surv.getSurveyId());
        }
    }

    /**
     * Exports <code>quest</code> to <code>out</code> in XML, using character
     * encoding <code>enc</code>.
     */
    protected static void exportQuestion(Question quest, int index,
            String treeQName, OutputStream out, String enc) throws IOException
    {
        if (log.isDebugEnabled()) {
            // The message carries both the position index and the question id, so a failing
            // question can be located either way.
            log.debug(StringTable.Table.get(199037)+index+StringTable.Table.get(199103)+quest.getQuestionId());
        }

        Utilities.writeString(out, StringTable.Table.get(199110),enc);
        // Both index and treeQName are passed through unchanged.
        QuestionWriter.writeQuestion(quest, index, treeQName, out, enc);
        Utilities.writeString(out, StringTable.Table.get(199132),enc);

        if (log.isDebugEnabled()) {
            log.debug(StringTable.Table.get(199153)+index+StringTable.Table.get(199103)+quest.getQuestionId());
        }
    }

    /**
     * Exports the part of the survey identified by <code>surv</code>
     * and <code>reqId</code> to <code>out</code> in XML, using character
     * encoding <code>enc</code>.
     */
    protected static void exportSurveyPart(long reqId, User2 user, SurveyProxy surv,
            OutputStream out, String enc) throws ImportException, IOException
    {
        if (log.isDebugEnabled()) {
            log.debug(StringTable.Table.get(197228)+reqId+StringTable.Table.get(197289)+surv.getSurveyId());
        }

        Utilities.writeString(out, StringTable.Table.get(197300),enc);
        // reqId and surv are handed on together to select which part of the survey's report gets
        // written.
        ReportXmlWriter.writeReport(reqId, user, surv, out, enc);
        Utilities.writeString(out, StringTable.Table.get(197320),enc);

        if (log.isDebugEnabled()) {
            log.debug(StringTable.Table.get(197339)+reqId+StringTable.Table.get(197289)+surv.getSurveyId());
        }
    }
}
