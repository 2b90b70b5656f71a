/*
 * Writes survey, question and response XML to a caller's stream by framing each exporter's output
 * between a fixed opening piece and a fixed closing piece from StringTable. Each method writes the
 * opening piece, hands the body to SurveyExporter2, QuestionExporter or SurveyExporter, then
 * writes the closing piece. The stream is neither flushed nor closed here; SurveyXml passes in
 * either in-memory streams or streams the caller owns.
 */
package survey.xml;

import strings.StringTable;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveyDataException;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.io.OutputStream;

public class SurveyWriter 
{

    protected static void writeSurvey(User2 user, SurveyProxy survey, int viewIndex, boolean showHiddenSeparators, boolean formatOutput, OutputStream outStream) throws ImportException, IOException, SurveyDataException
    {
        Utilities.writeString(outStream, StringTable.get(297168));

        // If the exporter throws, the closing piece is never written, so the caller is left with a
        // partial document.
        SurveyExporter2.exportSurvey(user, survey, viewIndex, showHiddenSeparators, formatOutput, outStream);

        Utilities.writeString(outStream, StringTable.get(297188));
    }


    protected static void writeQuestion(Question quest, int questionIndex, String pathName, OutputStream outStream) throws IOException
    {
        Utilities.writeString(outStream, StringTable.get(277988));
        // The question index and path name go straight to QuestionExporter; SurveyXml passes an
        // empty path name.
        QuestionExporter.writeQuestion(quest, questionIndex, pathName, outStream);

        Utilities.writeString(outStream, StringTable.get(278010));
    }


    protected static void writeSurveyData(long repId, User2 user, SurveyProxy survey, OutputStream outStream) throws ImportException, IOException
    {
        Utilities.writeString(outStream, StringTable.get(276325));
        SurveyExporter.exportSurvey(repId, user, survey, outStream);

        Utilities.writeString(outStream, StringTable.get(276345));
    }


}
