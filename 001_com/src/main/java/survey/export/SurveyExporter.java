/*
 * Writes one survey, and optionally its reports and respondent rows, to an OutputStream as nested
 * entries built from StringTable pieces. writeSurvey calls writeGroups, which writes the survey
 * body and then the reports, and then writes respondents through a RespondentTraverser.
 * writeSurveyBody is the core. It writes the survey's settings and texts, then questions through
 * QuestionWriter, sections through writeValidator, branches through writeBranch, then either
 * quotas or two up-to-date flags, then translated bodies, then piping details. Every write goes
 * through Utilities.write with the stream and an encoding string. Failures while loading data
 * become ImportException, except inside the translation loop and the per-report access check,
 * where the failure is only logged.
 */
package survey.export;

import text.StringTable;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.Branch;
import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.BranchNumeric;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.Condition;
import com.bridalix.survey.business.Invitee;
import com.bridalix.survey.business.PipingDetailsMap;
import com.bridalix.survey.business.QuestionGroup;
import com.bridalix.survey.business.QuestionGroupList;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.SurveyTexts;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.database.RespondentTraverser;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;

/** Exports Surveys and their Responses.
 *
 */
public class SurveyExporter extends ExportEntryWriter
{
    /**
     * One logger is shared by every static method here. Most debug calls are wrapped in
     * isDebugEnabled, so their concatenated messages are built only when debug output is on. The
     * report-denial handler in writeGroups and the translation handler in writeSurveyBody call
     * debug without that guard, so those messages are built on every failure.
     */
    protected static Logger logger
        = Logger.getLogger( StringTable.get(240865) );


    /**
     * Writes the survey, and its reports when reportsMode is 1. When includeResponses is set and
     * the user passes the hasSurveyAccess check, every respondent row follows. A user who fails that
     * check gets the survey without responses and no exception.
     */
    protected static void writeSurvey
        (User2 currentUser, SurveyProxy survey,
         int reportsMode, boolean includeResponses,
         boolean includeTranslations, OutputStream filterOut,
         String lineFeed)
        throws ImportException, AccessDeniedException, IOException
    {
        // The body and any reports go first. Respondent rows therefore always follow them in the
        // stream. An exception thrown out of writeGroups means no respondent query is made at all.
        writeGroups(currentUser, survey, reportsMode,
                    includeTranslations,
                    filterOut, lineFeed);
        
        // With includeResponses false the method ends after writeGroups. No access check is run
        // and nothing is read for respondents.
        if ( includeResponses )
        {
            try
            {
                // The access check here passes 7, while writeGroups passes 0 for reports. The two
                // checks can therefore answer differently for the same user and survey. A false
                // result simply skips the respondent rows.
                if ( SurveyManager2.hasSurveyAccess(currentUser, survey.getSurveyId(),
                                                 7) )
                {
                    // The traverser is built from the survey and advanced with next until next
                    // returns false. Each current respondent is handed to ResponseXmlWriter with
                    // the same survey, stream and lineFeed, so rows come out in the traverser's
                    // order.
                    RespondentTraverser loader =
                        new RespondentTraverser(survey);

                    // Wrapping the loop in try/finally means close runs whether the loop ends
                    // normally or an exception leaves writeRespondent or next. If close itself
                    // throws, Java replaces any exception already in flight with the one from
                    // close.
                    try
                    {
                        while( loader.next() )
                            ResponseXmlWriter.writeRespondent(
                                loader.getRespondent(),
                                survey, filterOut, lineFeed);
                    }
                    finally
                    {
                        // close is reached only after the constructor succeeded, since the
                        // constructor sits outside this try. A failure in the constructor goes
                        // straight to the outer PersistenceException handler, if it is of that
                        // type.
                        loader.close();
                    }
                }
            }
            catch ( PersistenceException ex )
            {
                // A PersistenceException from loading or writing respondents is turned into an
                // ImportException. Its stack trace goes into the message as text.
                throw new ImportException(StringTable.get(246567) +
                                          Utilities.getStackTraceAsString(ex));
            }
        }
    }

    
    
    /**
     * Writes the survey body and then, when reportsMode is 1, the survey's reports. A
     * PersistenceException from either step becomes an ImportException carrying the stack trace text in
     * its message.
     */
    private static void writeGroups(User2 currentUser, SurveyProxy survey,
                                    int reportsMode,
                                    boolean includeTranslations,
                                    OutputStream filterOut,
                                    String lineFeed)
        throws ImportException, AccessDeniedException, IOException
    {
        // The try covers only the body. A failure there ends the method before any report is
        // written, because the catch rethrows as ImportException.
        try {
            // The call's line-feed position gets a fixed string-table value, and the language code
            // comes from the survey itself. This method's lineFeed parameter travels on in
            // writeSurveyBody's last position, the one named encoding, so every Utilities.write
            // inside the body receives that string as its encoding argument.
            writeSurveyBody(currentUser,
                          survey,
                          StringTable.get(246300),
                          includeTranslations,
                          survey.getLanguageCode(),
                          filterOut,
                          lineFeed);
        }
        catch (PersistenceException ex)
        {
            // The message joins a string-table prefix, the survey id, a second string-table piece
            // and the stack trace text. Only that text is passed on. The PersistenceException
            // object is not given to the ImportException constructor.
            throw new ImportException(StringTable.get(246306)+survey.getSurveyId()+
                                      StringTable.get(77960) +
                                      Utilities.getStackTraceAsString(ex));
        }

        // Only the exact value 1 writes reports. 0, 2, negative or any other value skips this
        // whole block, and so skips its access check too.
        if (reportsMode == 1)
        {
            try
            {
                // The hasSurveyAccess result is computed once for the whole report list. When it is
                // true, every report is written without a per-report check.
                boolean allResponses =
                    SurveyManager2.hasSurveyAccess(currentUser, survey.getSurveyId(),
                                                0);
                // The redirect list supplies the report ids. An empty list writes no reports. A
                // null list would throw NullPointerException at size, which no handler in this
                // method catches.
                ArrayList reportIds = survey.getRedirectList();

                // Reports are written in list order. Each id is read by index, so the list is
                // walked once from 0 to size minus 1.
                for (int i = 0; i < reportIds.size(); i++)
                {
                    // Every element of getRedirectList must be a Long, or the cast throws
                    // ClassCastException.
                    long reportId = ((Long)reportIds.get(i)).longValue();

                    if (!allResponses)
                    {
                        // A SurveySecurityException inside this try leaves out only the report
                        // concerned. That covers a denial from checkAccess and one from
                        // writeReport alike. The denial is logged at debug level and the loop goes
                        // on with the next id.
                        try {
                            // checkAccess is called with 4, the report id and 1. Its return value
                            // is not read, so a denial takes effect only through the
                            // SurveySecurityException it throws.
                            AccessControl.checkAccess(currentUser,
                                                               4,
                                                               reportId,
                                                               1);
                            // writeReport runs only after checkAccess returned normally. Anything
                            // writeReport has put into the stream before it throws stays there,
                            // because the catch below only logs.
                            ReportXmlWriter.writeReport
                                (reportId, currentUser, survey,
                                 filterOut, lineFeed);
                        }
                        catch (SurveySecurityException ex4)
                        {
                            // The log line sets the report id between two string-table pieces. The
                            // exception's own message and trace are not logged, so the cause of
                            // the denial is not visible at debug level.
                            logger.debug(StringTable.get(246378)+reportId+
                                             StringTable.get(246441));
                        }
                    }
                    else
                    {
                        // In this branch a SurveySecurityException from writeReport is not caught.
                        // It leaves writeGroups and stops the export.
                        ReportXmlWriter.writeReport
                            (reportId, currentUser, survey, filterOut, lineFeed);
                    }
                }
            }
            catch (PersistenceException ex2)
            {
                // Unlike the body failure above, this message has no survey id, only a
                // string-table prefix and the stack trace text. A failure on any report, or in
                // hasSurveyAccess, ends the remaining reports.
                throw new ImportException(StringTable.get(246501)+
                                          Utilities.getStackTraceAsString(ex2));
            }
        }
    }

    
    /**
     * Writes one survey section as a block of entries. Each entry is a lineFeed, an opening piece,
     * the value and a closing piece. The number argument is the 1-based position given by
     * writeSurveyBody: the second section in the list gets 2. Optional values are left out when
     * null, empty or equal to a default, so blocks vary in length from section to section.
     */
    private static void writeValidator
        (SurveySection vc, int number,
         String lineFeed, OutputStream filterOut, String encoding)
        throws IOException
    {
        // The section id goes into the start and end debug lines, so a trace shows which section
        // an IOException interrupted.
        if ( logger.isDebugEnabled() )
            logger.debug(StringTable.get(245622)+vc.getSectionId());
    
        // The block opens with a lineFeed and a fixed piece. Every later entry also starts with
        // its own lineFeed, so entries never share a line.
        Utilities.write(filterOut, lineFeed, encoding);
        Utilities.write(
            filterOut,StringTable.get(245683),encoding);

        Utilities.write(filterOut, lineFeed, encoding);
        Utilities.write(
            filterOut,StringTable.get(245698),encoding);
        // The number is the position passed in, not a value stored on the section. Reordering the
        // list before export changes the numbers written.
        Utilities.write(filterOut,number+"", encoding);
        Utilities.write(filterOut,StringTable.get(245708), encoding);

        Utilities.write(filterOut, lineFeed, encoding);
        Utilities.write(filterOut,StringTable.get(245720),encoding);
        // The from-question and to-question values are written unconditionally, through string
        // concatenation, whatever they hold.
        Utilities.write(filterOut, vc.getFromQuestion()+"",
                                     encoding);
        Utilities.write(filterOut,StringTable.get(245736),encoding);

        Utilities.write(filterOut, lineFeed, encoding);
        Utilities.write(filterOut,StringTable.get(245754),encoding);
        Utilities.write(filterOut, vc.getToQuestion()+"",
                                     encoding);
        Utilities.write(filterOut,StringTable.get(245768),encoding);

        // The page-break value is written only when it is false. Whenever this entry appears it
        // therefore carries the text false, and a true value leaves the entry out altogether.
        boolean mandatory = vc.getPageBreak();
        if ( !mandatory)
        {
            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut,StringTable.get(245784),encoding);
            Utilities.write(filterOut, mandatory+"", encoding);
            Utilities.write(filterOut,StringTable.get(245797),encoding);
        }

        // The title, background colour and colour entries each follow the same rule. They are left
        // out when the getter returns null or the empty string. A value of a single space is not
        // empty and is written.
        String emailAddress = vc.getTitle();
        if ( !( emailAddress == null || emailAddress.equals("") ) )
        {
            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut,StringTable.get(245812),encoding);
            Utilities.write(filterOut, emailAddress, encoding);
            Utilities.write(filterOut,StringTable.get(245830),encoding);
        }

        // This getter is read once into a local, so the null check and the written value see the
        // same string.
        String newEmailAddress = vc.getTitleBgColor();
        if ( !( newEmailAddress == null || newEmailAddress.equals("") ) )
        {
            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut,StringTable.get(245844),encoding);
            Utilities.write(filterOut, newEmailAddress, encoding);
            Utilities.write(filterOut,StringTable.get(245860),encoding);
        }

        // The closing piece here is shared with the matching element in writeSurveyBody's
        // survey-level title colour, which uses the same closing string-table entry.
        String equalToQuestionId = vc.getTitleColor();
        if ( !( equalToQuestionId == null || equalToQuestionId.equals("") ) )
        {
            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut,StringTable.get(245878),encoding);
            Utilities.write(filterOut, equalToQuestionId,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241330), encoding);
        }

        String matchPattern = vc.getTitleFont();
        // The pattern is written only when it differs from the string-table entry it is compared
        // against. getTitleFont must not return null, because equals is called on it.
        if ( !matchPattern.equals(StringTable.get(98439)) )
        {
            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut,StringTable.get(245892),encoding);
            Utilities.write(filterOut, matchPattern,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241296), encoding);
        }

        // Title size is written only when it differs from 12. So 12 and an absent entry read the
        // same in the output, while 0 or 14 produce an entry with that number.
        long maxFileSize = vc.getTitleSize();
        if ( maxFileSize != 12L )
        {
            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut,StringTable.get(245905),encoding);
            Utilities.write(filterOut, maxFileSize+"", encoding);
            Utilities.write(filterOut,StringTable.get(241311), encoding);
        }

        // For a strict check a fixed string-table value is written, not the result of getRandomQuestionOrder.
        if ( vc.getRandomQuestionOrder() )
        {
            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut,StringTable.get(245922),encoding);
            Utilities.write(filterOut,StringTable.get(68888), encoding);
            Utilities.write(filterOut,StringTable.get(245945),encoding);
        }

        // i is the position in the full list, skipped entries included, so the written indices can
        // have gaps: ["a", "", "b"] writes indices 0 and 2. getSectionTexts is called again on
        // every pass through the loop.
        for ( int i=0; i < vc.getSectionTexts().size(); i++ )
        {
            String illegalString =vc.getSectionText(i);
            // isNullOrEmpty both skips the text and leaves its index unwritten. Only the loop
            // counter keeps advancing.
            if ( ! Utilities.isNullOrEmpty(illegalString) )
            {
                // Each kept text gets an opening piece, then an index entry, then a value entry,
                // then a closing piece, in that order.
                Utilities.write(filterOut, lineFeed, encoding);
                Utilities.write(filterOut,StringTable.get(245970),encoding);

                Utilities.write(filterOut, lineFeed, encoding);
                Utilities.write(filterOut,StringTable.get(245987),encoding);
                Utilities.write(filterOut, i+"", encoding);
                Utilities.write(filterOut,StringTable.get(245997), encoding);

                Utilities.write(filterOut, lineFeed, encoding);
                Utilities.write(filterOut,StringTable.get(246008),encoding);
                Utilities.write(filterOut, illegalString, encoding);
                Utilities.write(filterOut,StringTable.get(199886), encoding);

                Utilities.write(filterOut, lineFeed, encoding);
                Utilities.write(filterOut,StringTable.get(246031),encoding);
            }
        }

        // The attribute block is written only for a non-null map with entries. Keys and values are
        // cast to String, so a non-String key or value throws ClassCastException part way through
        // the block.
        HashMap props = vc.getAttributes();
        if ( props != null && props.size() > 0 )
        {
            // HashMap does not fix an iteration order. Sections with equal attributes can
            // therefore write their key and value pairs in different orders.
            Iterator keys = props.keySet().iterator();

            while( keys.hasNext() )
            {
                String key = (String)keys.next();
                String value = (String)props.get(key);

                // Each attribute pair is wrapped in its own opening and closing pieces, with key
                // and value as two separate inner entries.
                Utilities.write(filterOut, lineFeed, encoding);
                Utilities.write(filterOut,StringTable.get(246049),encoding);

                Utilities.write(filterOut, lineFeed, encoding);
                Utilities.write(filterOut,StringTable.get(246068),encoding);
                Utilities.write(filterOut, key, encoding);
                Utilities.write(filterOut,StringTable.get(246090), encoding);
    
                Utilities.write(filterOut, lineFeed, encoding);
                Utilities.write(filterOut,StringTable.get(246113),encoding);
                Utilities.write(filterOut, value, encoding);
                Utilities.write(filterOut,StringTable.get(246136),
                                           encoding);
    
                Utilities.write(filterOut, lineFeed, encoding);
                Utilities.write(filterOut,StringTable.get(246160),encoding);
            }
        }

        // The up-to-date entry appears only when isUpToDate returns false. The value written comes
        // from a second call, so it reads false when both calls agree.
        if ( !vc.isUpToDate() )
        {
            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut,StringTable.get(246180),
                                           encoding);
            Utilities.write(filterOut, vc.isUpToDate()+"",
                                         encoding);
            Utilities.write(filterOut,StringTable.get(246198),
                                           encoding);
        }

        // The closing piece is written after all optional entries, so it ends the block whichever
        // entries were left out.
        Utilities.write(filterOut, lineFeed, encoding);
        Utilities.write(filterOut,StringTable.get(246218),encoding);

        if ( logger.isDebugEnabled() )
            logger.debug(StringTable.get(246234)+vc.getSectionId());
    }

    
    /**
     * Writes one branch: title, filter array, formula, verify flag, action type and redirect
     * address. Then comes one block per condition, then a closing piece. Each condition's question
     * is looked up in the survey to choose how its details are written. A PersistenceException
     * from that lookup is rethrown with context and ends the branch part way.
     */
    private static void writeBranch
        (SurveyProxy survey,
         Branch branch, String lineFeed, OutputStream filterOut,
         String encoding)
        throws IOException, PersistenceException
    {
        // Start and end debug lines carry the survey id, not the branch id, so several branches of
        // one survey log the same id.
        if ( logger.isDebugEnabled() )
            logger.debug(StringTable.get(244241)+survey.getSurveyId());

        Utilities.write(filterOut, lineFeed, encoding);
        Utilities.write(filterOut,StringTable.get(244313),encoding);

        Utilities.write(filterOut, lineFeed, encoding);
        Utilities.write(filterOut,StringTable.get(244324),encoding);
        // Title and formula go to Utilities.write as they are. The filter array is turned into
        // text with toString first, so getFilterArray must not return null here.
        Utilities.write(filterOut, branch.getBranchTitle(),
                                     encoding);
        Utilities.write(filterOut,StringTable.get(244348),encoding);

        Utilities.write(filterOut, lineFeed, encoding);
        Utilities.write(filterOut,StringTable.get(244368),encoding);
        Utilities.write(filterOut, branch.getFilterArray().toString(),
                                     encoding);
        Utilities.write(filterOut,StringTable.get(197948),encoding);

        Utilities.write(filterOut, lineFeed, encoding);
        Utilities.write(filterOut,StringTable.get(244383),encoding);
        Utilities.write(filterOut, branch.getFormula(),
                                     encoding);
        Utilities.write(filterOut,StringTable.get(238521),encoding);

        Utilities.write(filterOut, lineFeed, encoding);
        Utilities.write(filterOut,StringTable.get(244394),encoding);
        // Values are turned into text by concatenation with the empty string. Booleans come out as
        // true or false, and integers in decimal.
        Utilities.write(filterOut, branch.isVerifyConditions()+"", encoding);
        Utilities.write(filterOut,StringTable.get(244414),encoding);
        
        Utilities.write(filterOut, lineFeed, encoding);
        Utilities.write(filterOut,StringTable.get(244436),encoding);
        Utilities.write(filterOut, branch.getActionType()+"", encoding);
        Utilities.write(filterOut,StringTable.get(244450),encoding);

        Utilities.write(filterOut, lineFeed, encoding);
        Utilities.write(filterOut,StringTable.get(244466),encoding);
        // The redirect address is concatenated with the empty string. If the getter returns a null
        // reference, the entry carries the four letters null rather than being left out.
        Utilities.write(filterOut, branch.getRedirectAddress()+"",
                                     encoding);
        Utilities.write(filterOut,StringTable.get(244496),encoding);

        // The condition count is read once, before the loop. The loop then reads conditions by
        // index through getBranchCondition.
        int numConds = branch.getConditions().size();
        for ( int i=0; i < numConds; i++ )
        {
            // Conditions are read by index, from 0 to the count taken before the loop, so they are
            // written in index order.
            Condition cond = branch.getBranchCondition(i);

            // The debug line gives the condition id, question number and branch type. It is built
            // only when debug is on.
            if ( logger.isDebugEnabled() )
                logger.debug(StringTable.get(244522)+
                                 cond.getBranchConditionId()+
                                 StringTable.get(244582)+
                                 cond.getQuestionNo()+
                                 StringTable.get(9010)+
                                 cond.getBranchType());

            // Each condition opens with a single lineFeed. Every entry inside it is preceded by
            // two lineFeed writes, while the branch-level entries above get one.
            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut,StringTable.get(244590),encoding);

            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut,StringTable.get(244611),encoding);
            // The question number, branch type and formula id are written before the question
            // lookup. These three entries appear even when the lookup then fails.
            Utilities.write(filterOut, cond.getQuestionNo()+"", encoding);
            Utilities.write(filterOut,StringTable.get(244631),encoding);
            
            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut,StringTable.get(244653),encoding);
            Utilities.write(filterOut, cond.getBranchType()+"", encoding);
            Utilities.write(filterOut,StringTable.get(244667),encoding);

            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut,StringTable.get(244683),encoding);
            Utilities.write(filterOut, cond.getFormulaId(),
                                         encoding);
            Utilities.write(filterOut,StringTable.get(244696),
                                           encoding);

            try {
                // getQuestionAt may throw a PersistenceException. That same exception object gets the
                // question number, branch id and condition id added as context and is rethrown, so
                // the caller can locate the failing condition. Lines already written for this
                // condition stay in the stream.
                Question question = survey.getQuestionAt(cond.getQuestionNo());
                // The question's type, not the condition's own class, picks the case. Each case
                // casts the condition to the matching Branch subtype. A mismatch throws
                // ClassCastException, which the PersistenceException handler below does not catch,
                // so it leaves the method unchanged.
                switch (question.getQuestionType())
                {
                    // Type 1 treats the question as a QuestionRating. It writes
                    // getRatingStartLevel and getRatingLevel, then the none-selected flag and the
                    // chosen option indices from the BranchRating.
                    case 1:
                    {
                        QuestionRating dt = (
                            QuestionRating)question;
                        BranchRating br = (BranchRating)cond;

                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(244711),encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(244729),encoding);
                        Utilities.write(filterOut,
                                               dt.getRatingStartLevel()+
                                               "", encoding);
                        Utilities.write(filterOut,StringTable.get(239562),
                                               encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(244750),encoding);
                        Utilities.write(filterOut,
                                               dt.getRatingLevel()+
                                               "", encoding);
                        Utilities.write(filterOut,StringTable.get(239600),encoding);
            
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(244767),encoding);
                        Utilities.write(filterOut, br.isNoneSelected()+"",
                                                     encoding);
                        Utilities.write(filterOut,StringTable.get(244776),encoding);

                        // Only true flags are written, each as its index: options {false, true,
                        // true} write 1 and 2. The loop is bounded by the array's length, not by
                        // the question's rating values.
                        boolean[] selectedItems = br.getOptions();
                        for ( int k=0; k < selectedItems.length; k++ )
                        {
                            if ( selectedItems[k] )
                            {
                                Utilities.write(filterOut, lineFeed, encoding);
                                Utilities.write(filterOut, lineFeed, encoding);
                                Utilities.write(filterOut,StringTable.get(244786),encoding);
                                Utilities.write(filterOut, k+
                                                             "", encoding);
                                Utilities.write(filterOut,StringTable.get(244811),
                                                       encoding);
                            }
                        }
                        // When none-selected is set, one more option entry follows any index
                        // entries. Its value is a fixed string-table piece instead of an index. It
                        // is written even if some indices were also true.
                        if ( br.isNoneSelected() )
                        {
                            Utilities.write(filterOut, lineFeed, encoding);
                            Utilities.write(filterOut, lineFeed, encoding);
                            Utilities.write(filterOut,StringTable.get(244786),
                                                   encoding);
                            Utilities.write(filterOut,StringTable.get(244837),
                                                   encoding);
                            Utilities.write(filterOut,StringTable.get(244811),
                                                   encoding);
                        }

                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(244840),encoding);
                        break;
                    }
        
                    // Type 2 writes the BranchNumeric's long minimum and maximum and then its
                    // double minimum and maximum, all four every time. The doubles print through
                    // Java's default conversion: 2.5 appears as 2.5, and 10000000.0 appears as
                    // 1.0E7.
                    case 2:
                    {
                        BranchNumeric bn = (BranchNumeric)cond;

                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(244859),encoding);

                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(244878),encoding);
                        Utilities.write(filterOut,bn.getMinLong()+
                                               "", encoding);
                        Utilities.write(filterOut,StringTable.get(244895),encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(244913),encoding);
                        Utilities.write(filterOut,bn.getMaxLong()+
                                               "", encoding);
                        Utilities.write(filterOut,StringTable.get(244930),encoding);

                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(244948),encoding);
                        Utilities.write(filterOut,bn.getMinDouble()+
                                               "", encoding);
                        Utilities.write(filterOut,StringTable.get(244967),encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(244987),encoding);
                        Utilities.write(filterOut,bn.getMaxDouble()+
                                               "", encoding);
                        Utilities.write(filterOut,StringTable.get(245006),encoding);

                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(245026),encoding);
                        break;
                    }
        
                    // Type 3 writes the option array's length first, then each true index. Options
                    // {true, false, true} write a count of 3 and the indices 0 and 2. getOptions
                    // is called twice: once for the count and once for the indices.
                    case 3:
                    {
                        BranchMultiple bm = (BranchMultiple)cond;

                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(245046),encoding);

                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(245066),encoding);
                        Utilities.write(filterOut,bm.getOptions().length+
                                               "", encoding);
                        Utilities.write(filterOut,StringTable.get(245082),encoding);
                        
                        boolean[] selected = bm.getOptions();
                        for ( int k=0; k < selected.length; k++ )
                        {
                            if ( selected[k] )
                            {
                                Utilities.write(filterOut, lineFeed, encoding);
                                Utilities.write(filterOut, lineFeed, encoding);
                                Utilities.write(filterOut,StringTable.get(245099),encoding);

                                Utilities.write(filterOut, k+
                                                             "", encoding);
                                Utilities.write(filterOut,StringTable.get(245126),
                                                       encoding);
                            }
                        }

                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(245154),encoding);
                        break;
                    }
        
                    case 4:
                    {
                        // Type 4 treats the question as a QuestionMatrix. It writes column count
                        // and row count before the cells, then one entry pair for each selected
                        // cell of the BranchMatrix.
                        QuestionMatrix qm = (QuestionMatrix)question;
                        BranchMatrix bmx = (BranchMatrix)cond;

                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(245263),encoding);

                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(245281),encoding);
                        Utilities.write(filterOut, qm.getColumnCount()+"",
                                                     encoding);
                        Utilities.write(filterOut,StringTable.get(237761),encoding);

                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(245303),encoding);
                        Utilities.write(filterOut, qm.getRowCount()+"",
                                                     encoding);
                        Utilities.write(filterOut,StringTable.get(237802),encoding);

                        boolean[][] selected = bmx.getMatrix();
                        // The loops are bounded by the question's column and row counts, not by
                        // the size of the selected array. The array must therefore be at least
                        // columnCount by rowCount, or ArrayIndexOutOfBoundsException is thrown. A
                        // 3 by 4 matrix checks 12 cells and writes one column and row pair for
                        // each true cell.
                        for ( int f=0; f < qm.getColumnCount(); f++ )
                        {
                            for ( int k=0; k < qm.getRowCount(); k++ )
                            {
                                if ( selected[f][k] )
                                {
                                    Utilities.write(filterOut, lineFeed, encoding);
                                    Utilities.write(filterOut, lineFeed, encoding);
                                    // Each selected cell is its own sub-block: an opening piece, a
                                    // column entry with f, a row entry with k, and a closing
                                    // piece. Cells come out column by column, and by row within
                                    // each column.
                                    Utilities.write(filterOut,StringTable.get(245322),encoding);

                                    Utilities.write(filterOut, lineFeed, encoding);
                                    Utilities.write(filterOut, lineFeed, encoding);
                                    Utilities.write(filterOut,StringTable.get(245339),encoding);
                                    Utilities.write(filterOut, f+
                                                                 "", encoding);
                                    Utilities.write(filterOut,StringTable.get(245348),
                                                           encoding);

                                    Utilities.write(filterOut, lineFeed, encoding);
                                    Utilities.write(filterOut, lineFeed, encoding);
                                    Utilities.write(filterOut,StringTable.get(245357),encoding);
                                    Utilities.write(filterOut, k+
                                                                 "", encoding);
                                    Utilities.write(filterOut,StringTable.get(245366),
                                                           encoding);

                                    Utilities.write(filterOut, lineFeed, encoding);
                                    Utilities.write(filterOut, lineFeed, encoding);
                                    Utilities.write(filterOut,StringTable.get(245375),encoding);
                                }
                            }
                        }

                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(245393),encoding);
                        break;
                    }
        
                    // Type 5 writes each selected dropdown value as text, in list order. Each
                    // element is cast to String. An empty list writes only the opening and closing
                    // pieces of the dropdown block.
                    case 5:
                    {
                        BranchDropdown bd = (BranchDropdown)cond;

                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(245175),encoding);

                        ArrayList choices = bd.getSelectedValues();
                        for ( int u =0; u < choices.size(); u++ )
                        {
                            Utilities.write(filterOut, lineFeed, encoding);
                            Utilities.write(filterOut, lineFeed, encoding);
                            Utilities.write(filterOut,StringTable.get(245195),encoding);
                            Utilities.write(filterOut,
                                                   (String)choices.get(u),
                                                     encoding);
                            Utilities.write(filterOut,StringTable.get(245221),
                                                   encoding);
                        }

                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut, lineFeed, encoding);
                        Utilities.write(filterOut,StringTable.get(245242),encoding);
                        break;
                    }

                    // Any other question type writes no type-specific block. The condition still
                    // has its three common entries and its closing piece.
                    default:
                        break;
                }
            }
            catch (PersistenceException ex)
            {
                ex.addMethodCallTrace(StringTable.get(245412)+
                                           cond.getQuestionNo()+
                                           StringTable.get(245487)+
                                           branch.getBranchId()+
                                           StringTable.get(245501)+
                                           cond.getBranchConditionId());
                throw ex;
            }

            // The condition's closing piece is written only when the switch ended without an
            // exception. A rethrown PersistenceException leaves this condition unclosed in the
            // stream.
            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut,StringTable.get(245520),encoding);
        }

        // The branch's closing piece follows the last condition. A branch with no conditions
        // writes its six header entries and then this piece directly.
        Utilities.write(filterOut, lineFeed, encoding);
        Utilities.write(filterOut,StringTable.get(245542),encoding);

        if ( logger.isDebugEnabled() )
            logger.debug(StringTable.get(245554)+
                          survey.getSurveyId());
    }

    
    /**
     * Writes the survey's quota tree between a list-opening and a list-closing piece. When the
     * list is null or empty, nothing is written, not even the wrapper.
     */
    private static void writeQuotas(SurveyProxy survey,
                              String lineFeed, OutputStream filterOut,
                              String encoding)
        throws IOException
    {
        QuestionGroupList qtl = survey.getQuotaList();
        // The early return comes before the debug line. An empty quota list therefore leaves no
        // trace in the log either.
        if ( qtl == null || qtl.size() == 0) return;

        if ( logger.isDebugEnabled() )
            logger.debug(StringTable.get(244108)+
                          survey.getSurveyId());

        Utilities.write(filterOut, lineFeed, encoding);
        Utilities.write(filterOut, StringTable.get(244013),
                                     encoding);

        // Top-level groups are written in list order, each through writeQuota, which handles any
        // nesting below them.
        for ( int j=0; j < qtl.size(); j++ )
            writeQuota(qtl.getGroup(j), lineFeed, filterOut, encoding);

        Utilities.write(filterOut, lineFeed, encoding);
        Utilities.write(filterOut, StringTable.get(244027),
                                     encoding);

        if ( logger.isDebugEnabled() )
            logger.debug(StringTable.get(244172)+
                          survey.getSurveyId());
    }

    
    /**
     * Writes one quota group, then its sub-groups recursively, then a closing piece. A null group
     * is skipped without output or logging. Recursion depth follows the depth of the sub-group
     * tree.
     */
    private static void writeQuota
        (QuestionGroup quota, String lineFeed, OutputStream filterOut,
         String encoding)
        throws IOException
    {
        if ( quota == null ) return;

        if ( logger.isDebugEnabled() )
            logger.debug(StringTable.get(243953)+
                          quota.getQuotaId());

        Utilities.write(filterOut, lineFeed,   encoding);
        Utilities.write(filterOut, StringTable.get(244003),   encoding);

        // Child entries use the lineFeed plus a string-table suffix. Nested sub-groups, though,
        // receive the parent's own lineFeed and not childLineFeed, so quota blocks at every depth
        // start with the same lineFeed.
        String childLineFeed = lineFeed+StringTable.get(197505);

        // Seven integer fields are always written through the inherited writeEntryInt, in a fixed
        // order: display order, level, parent id, group size, depth, max depth and min rows.
        writeEntryInt(filterOut,
                          childLineFeed,
                          StringTable.get(194538),
                          quota.getDisplayOrder(),
                          encoding);
        writeEntryInt(filterOut,
                          childLineFeed,
                          StringTable.get(194549),
                          quota.getLevel(),
                          encoding);
        writeEntryInt(filterOut,
                          childLineFeed,
                          StringTable.get(194560),
                          quota.getParentId(),
                          encoding);
        writeEntryInt(filterOut,
                          childLineFeed,
                          StringTable.get(194576),
                          quota.getGroupSize(),
                          encoding);
        writeEntryInt(filterOut,
                          childLineFeed,
                          StringTable.get(194596),
                          quota.getDepth(),
                          encoding);
        writeEntryInt(filterOut,
                          childLineFeed,
                          StringTable.get(194606),
                          quota.getMaxDepth(),
                          encoding);
        writeEntryInt(filterOut,
                          childLineFeed,
                          StringTable.get(194624),
                          quota.getMinRows(),
                          encoding);

        // The group name is checked for null only. An empty name is still written through
        // writeFieldEntry.
        if ( quota.getGroupName() != null )
            writeFieldEntry(filterOut,
                               childLineFeed,
                               StringTable.get(194642),
                               quota.getGroupName(),
                               encoding);

        // The sub-group wrapper is written only when the list is non-null and non-empty. It uses
        // the same opening and closing pieces that writeQuotas puts around the top-level list.
        if ( quota.getSubGroups() != null && 0 < quota.getSubGroups().size() )
        {
            
            Utilities.write(filterOut, lineFeed,   encoding);
            Utilities.write(filterOut, StringTable.get(244013),   encoding);

            QuestionGroupList quotaChildList = quota.getSubGroups();
            // Each child recurses with the same stream and encoding. A null child is skipped by
            // the check at the top of writeQuota.
            for ( int c=0; c < quotaChildList.size(); c++ )
                writeQuota(
                    quotaChildList.getGroup(c), lineFeed, filterOut, encoding);

            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut, StringTable.get(244027),
                                         encoding);
        }
    
        // The group's closing piece comes after any nested sub-group list, so children sit inside
        // their parent's block.
        Utilities.write(filterOut, lineFeed, encoding);
        Utilities.write(filterOut, StringTable.get(244042),
                                     encoding);

        if ( logger.isDebugEnabled() )
            logger.debug(StringTable.get(244053)+
                          quota.getQuotaId());
    }

    
    /**
     * Writes one block per piping detail, for any survey whose registry holds entries. Each block
     * has a name, a piping type and a source type, followed by entries chosen by the source type.
     * A null or empty registry writes nothing and logs nothing.
     */
    private static void writePipingDetails(SurveyProxy survey,
                               String lineFeed,  
                               OutputStream filterOut,
                               String encoding)
        throws IOException
    {
        PipingDetailsMap pipingRegistry = survey.getPipingDetails();
        if ( pipingRegistry == null ||
                 pipingRegistry.size() == 0 ) return;

        if ( logger.isDebugEnabled() )
            logger.debug(StringTable.get(243802)+
                          survey.getSurveyId());

        // The registry is turned into an array with toArray2 and walked by index. Blocks come out
        // in that array's order.
        PipingDetails[] pipingDetails =
            pipingRegistry.toArray2();
        for ( int i =0; i < pipingDetails.length; i++ )
        {
            PipingDetails detail = pipingDetails[i];
    
            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut, StringTable.get(243865),   encoding);

            // childLineFeed is rebuilt on each pass from the lineFeed and the same suffix
            // writeQuota uses, so detail entries share that spacing.
            String childLineFeed = lineFeed+StringTable.get(197505);

            // The name, piping type and source type are written for every detail. Only the entries
            // after them depend on the source type.
            writeEntry(filterOut,
                              childLineFeed,
                              StringTable.get(194279),
                              detail.getPipingName(),
                              encoding);
            writeEntryInt(filterOut,
                              childLineFeed,
                              StringTable.get(194290),
                              detail.getPipingType(),
                              encoding);
            writeEntryInt(filterOut,
                              childLineFeed,
                              StringTable.get(194301),
                              detail.getSourceType(),
                              encoding);
    
            switch ( detail.getSourceType() )
            {
                case 1:
                    // Source type 1 refers to a question. Its stored question id is converted with
                    // Utilities.getQuestionNumber before writing, so the export carries the
                    // question's number, not its id.
                    int qnumber = Utilities.getQuestionNumber(survey,
                                                              detail.getQuestionId());
                    writeEntryInt(filterOut,
                                      childLineFeed,
                                      StringTable.get(185151),
                                      qnumber,
                                      encoding);
                    writeEntryInt(filterOut,
                                      childLineFeed,
                                      StringTable.get(194355),
                                      detail.getQuestionSourceType(),
                                      encoding);
    
                    // Within source type 1, question-source type 1 adds an element name. Type 2
                    // adds matrix column, matrix row and a multiple-value delimiter. Other values
                    // add nothing beyond the question number and question-source type.
                    switch ( detail.getQuestionSourceType() )
                    {
                        case 1:
                            writeEntry(filterOut,
                                              childLineFeed,
                                              StringTable.get(194397),
                                              detail.getIntextElementName(),
                                              encoding);
                            break;
    
                        case 2:
                            writeEntryInt(filterOut,
                                              childLineFeed,
                                              StringTable.get(191598),
                                              detail.getMatrixCellCol(),
                                              encoding);
                            writeEntryInt(filterOut,
                                              childLineFeed,
                                              StringTable.get(189060),
                                              detail.getMatrixCellRow(),
                                              encoding);
                            writeFieldEntry(filterOut,
                                               childLineFeed,
                                               StringTable.get(194374),
                                               detail.getMultipleValueDelimiter(),
                                               encoding);
                            break;
    
                        default:
                            break;
                    }
                    break;
    
                case 2:
                    // Source type 2 adds a URL parameter name, written through writeFieldEntry.
                    writeFieldEntry(filterOut,
                                       childLineFeed,
                                       StringTable.get(194485),
                                       detail.getURLParamName(),
                                       encoding);
                    break;
    
                case 3:
                    // Source type 3 adds an invitee data type as an integer and an invitee data
                    // name as a field entry.
                    writeEntryInt(filterOut,
                                      childLineFeed,
                                      StringTable.get(194453),
                                      detail.getInviteeDataType(),
                                      encoding);
                    writeFieldEntry(filterOut,
                                       childLineFeed,
                                       StringTable.get(194469),
                                       detail.getInviteeDataName(),
                                       encoding);
                    break;
    
                case 4:
                    // Source type 4 adds a fixed value. Any other source type writes only the
                    // three common entries.
                    writeFieldEntry(filterOut,
                                       childLineFeed,
                                       StringTable.get(194498),
                                       detail.getFixedValue(),
                                       encoding);
                    break;
    
                default: break;
            }

            // The closing piece is written for every detail, including one whose source type
            // matched no case.
            Utilities.write(filterOut, lineFeed, encoding);
            Utilities.write(filterOut,StringTable.get(243876),
                                           encoding);

            // The debug line after each detail logs the survey id, not the detail's name, so
            // repeated lines cannot be told apart.
            if ( logger.isDebugEnabled() )
                logger.debug(StringTable.get(243888)+
                              survey.getSurveyId());
        }
    }

    
    /**
     * Writes one survey's whole body. localIndent is used for its opening and closing lines and
     * lineFeed for everything between. writeGroups calls it once per export, and the translation
     * loop calls it again per language with includeTranslations false, so nesting goes only one
     * level deep. The order is fixed: settings and texts, then questions, sections, branches,
     * quotas or flags, translations and piping details.
     */
    private static void writeSurveyBody(User2 user,
                                            SurveyProxy survey,
                                            String lineFeed,
                                            boolean includeTranslations,
                                            String languageCode, 
                                            OutputStream filterOut,
                                            String encoding)
                    throws IOException, PersistenceException
    {
        if ( logger.isDebugEnabled() )
            logger.debug(StringTable.get(240918)+
                          survey.getSurveyId());

        // loginTexts is used without a null check further down, so getSurveyTexts must not return
        // null.
        SurveyTexts loginTexts = survey.getSurveyTexts();

        // localIndent drops the last two characters of lineFeed, so lineFeed must be at least two
        // characters long or substring throws StringIndexOutOfBoundsException. A 6-character
        // lineFeed gives a 4-character localIndent. A translation's doubled lineFeed of 2n
        // characters gives 2n minus 2.
        String localIndent =
            lineFeed.substring(0,lineFeed.length()-2);

        // The opening line starts with localIndent, like the closing line at the end of the
        // method, so both wrapper lines begin with the same prefix.
        Utilities.write(
            filterOut, localIndent+StringTable.get(3209)+
                           StringTable.get(85185)+StringTable.get(197399),
                           encoding);

        // The custom id is optional: null or empty leaves the whole entry out. The survey name
        // after it is always written and is not checked for null.
        String description = survey.getCustomId();
        if ( !( description == null ||
                    description.equals("") ) )
        {
            Utilities.write(
                filterOut, lineFeed+StringTable.get(3209)+
                               StringTable.get(110335)+
                               StringTable.get(3211),
                               encoding);
            Utilities.write(filterOut,description,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(240975),
                                           encoding);
        }

        Utilities.write(
            filterOut, lineFeed+StringTable.get(3209)+
                           StringTable.get(174826)+
                           StringTable.get(197435),
                           encoding);
        Utilities.write(filterOut,survey.getSurveyName(),
                                     encoding);
        Utilities.write(filterOut,StringTable.get(240989),
                                       encoding);

        Utilities.write(
            filterOut, lineFeed+StringTable.get(3209)+
                           StringTable.get(194850)+
                           StringTable.get(197435),
                           encoding);
        // A content type of 1 is written as 0, and every other value as read. In the output 0 and
        // 1 therefore look the same, while 2 stays 2.
        int surveyStatus = survey.getContentType();
        if ( surveyStatus == 1 )
            surveyStatus = 0;
        Utilities.write(filterOut,surveyStatus+"",
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241008),
                                       encoding);

        // The heading is always written. A null heading becomes an empty value rather than a
        // missing entry, unlike the optional custom id above.
        String bannerURLName = survey.getSurveyHeading();
        if ( bannerURLName == null ) bannerURLName = "";
        Utilities.write(
            filterOut, lineFeed+StringTable.get(3209)+
                           StringTable.get(194862)+
                           StringTable.get(197435),
                           encoding);
        Utilities.write(filterOut,bannerURLName,
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241028),
                                       encoding);

        // The intro follows the same rule as the heading: null is replaced by the empty string, so
        // the entry is always present.
        String replyEmailAddress = survey.getSurveyIntro();
        if ( replyEmailAddress == null ) replyEmailAddress = "";
        Utilities.write(
            filterOut, lineFeed+StringTable.get(3209)+
                           StringTable.get(194876)+
                           StringTable.get(197435),
                           encoding);
        Utilities.write(filterOut,replyEmailAddress,
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241050),
                                       encoding);

        Utilities.write(
            filterOut, lineFeed+StringTable.get(3209)+
                           StringTable.get(196767)+
                           StringTable.get(197435),
                           encoding);
        // The version comes from SystemGlobals, not from the survey, so every exported survey
        // carries the same value for a given running system.
        Utilities.write(filterOut,SystemGlobals.getVersion()+
                                     "", encoding);
        Utilities.write(filterOut,StringTable.get(241070),
                                       encoding);

        Utilities.write(filterOut, lineFeed+StringTable.get(3209)+
                                     StringTable.get(241100)+
                                     StringTable.get(3211),
                                     encoding);
        // The created, last-modified, start and stop dates are all written through string
        // concatenation. Their text form is whatever their conversion gives, and a null reference
        // would print as null.
        Utilities.write(filterOut,survey.getCreatedDate()+"",
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241112),
                                       encoding);

        Utilities.write(filterOut, lineFeed+StringTable.get(3209)+
                                     StringTable.get(194888)+
                                     StringTable.get(3211),
                                     encoding);
        Utilities.write(filterOut,survey.getLastModified()+"",
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241129),
                                       encoding);

        Utilities.write(filterOut, lineFeed+StringTable.get(3209)+
                                     StringTable.get(187280)+
                                     StringTable.get(3211),
                                     encoding);
        Utilities.write(filterOut,survey.getStartDate()+
                                     "", encoding);
        Utilities.write(filterOut,StringTable.get(241150),
                                       encoding);

        Utilities.write(filterOut, lineFeed+StringTable.get(3209)+
                                     StringTable.get(187290)+
                                     StringTable.get(3211),
                                     encoding);
        Utilities.write(filterOut,survey.getStopDate()+"",
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241165),
                                       encoding);

        Utilities.write(filterOut, lineFeed+StringTable.get(3209)+
                                     StringTable.get(194984)+
                                     StringTable.get(3211),
                                     encoding);
        // The store-page-response setting is always written, whatever its value.
        Utilities.write(filterOut,survey.getStorePageResponseOn()+"",
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241179),
                                       encoding);

        Utilities.write(filterOut, lineFeed+StringTable.get(3209)+
                                     StringTable.get(241204)+
                                     StringTable.get(3211),
                                     encoding);
        // The branch count is written here, ahead of the branches themselves. The branches are
        // written near the end from the same getBranchList list, so the count matches the number of
        // branch entries.
        Utilities.write(filterOut,survey.getBranchList().size()+
                                     "", encoding);
        Utilities.write(filterOut,StringTable.get(241216),
                                       encoding);

        Utilities.write(filterOut, lineFeed+StringTable.get(3209)+
                                     StringTable.get(195004)+
                                     StringTable.get(3211),
                                     encoding);
        // The branching type is always written, next to the branch count above.
        Utilities.write(filterOut,survey.getBranchingType()+"",
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241233),
                                       encoding);

        // Background image and background colour are optional. Each is left out when null or
        // empty, otherwise written as an opening piece, the raw value and a closing piece.
        String proofreadInfo = survey.getBgImage();
        if ( !( proofreadInfo == null ||
                proofreadInfo.equals("") ) )
        {
            Utilities.write(
                filterOut, lineFeed+StringTable.get(3209)+
                               StringTable.get(195047)+
                               StringTable.get(197435),
                               encoding);
            Utilities.write(filterOut,proofreadInfo,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241252),
                                           encoding);
        }

        String classfInfo = survey.getBgColor();
        if ( !( classfInfo == null ||
                classfInfo.equals("") ) )
        {
            Utilities.write(filterOut,
                                     lineFeed+StringTable.get(3209)+
                                     StringTable.get(195055)+
                                     StringTable.get(3211),
                                     encoding);
            Utilities.write(filterOut,classfInfo,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241268),
                                           encoding);
        }

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(195063)+
                                 StringTable.get(3211),
                                 encoding);
        // The form width is always written, through concatenation.
        Utilities.write(filterOut,survey.getFormWidth()+
                                     "", encoding);
        Utilities.write(filterOut,StringTable.get(241281),
                                       encoding);

        // The title font is optional. Its closing piece is the same one writeValidator uses after
        // a section's pattern value.
        String printoutInfo = survey.getTitleFont();
        if ( !(printoutInfo == null ||
               printoutInfo.equals("")) )
        {
            Utilities.write(filterOut,
                                     lineFeed+StringTable.get(3209)+
                                     StringTable.get(99284)+
                                     StringTable.get(3211),
                                     encoding);
            Utilities.write(filterOut,printoutInfo,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241296),
                                           encoding);
        }

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(193776)+
                                 StringTable.get(3211),
                                 encoding);
        // The title font size is always written, even when the optional font name before it was
        // left out.
        Utilities.write(filterOut,survey.getTitleFontSize()+
                                     "", encoding);
        Utilities.write(filterOut,StringTable.get(241311),
                                       encoding);

        String printInstructs = survey.getTitleColor();
        if ( !(printInstructs == null ||
               printInstructs.equals("")) )
        {
            Utilities.write(filterOut,
                                     lineFeed+StringTable.get(3209)+
                                     StringTable.get(99273)+
                                     StringTable.get(3211),
                                     encoding);
            Utilities.write(filterOut,printInstructs,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241330),
                                           encoding);
        }

        // The font name, font colour, CSS URL and translation CSS each follow the optional
        // pattern: left out when null or empty.
        String cookieThemesPrefix =
            survey.getFont();
        if ( !(cookieThemesPrefix == null ||
               cookieThemesPrefix.equals("")) )
        {
            Utilities.write(filterOut,
                                     lineFeed+StringTable.get(3209)+
                                     StringTable.get(109795)+
                                     StringTable.get(3211),
                                     encoding);
            Utilities.write(filterOut,cookieThemesPrefix,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241346),
                                           encoding);
        }

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(195098)+
                                 StringTable.get(3211),
                                 encoding);
        // The font size is always written, between the optional font name and font colour.
        Utilities.write(filterOut,survey.getFontSize()+
                                     "", encoding);
        Utilities.write(filterOut,StringTable.get(241356),
                                       encoding);

        String computedQuestionsText = survey.getFontColor();
        if ( !(computedQuestionsText == null ||
               computedQuestionsText.equals("")) )
        {
            Utilities.write(filterOut,
                                     lineFeed+StringTable.get(3209)+
                                     StringTable.get(195131)+
                                     StringTable.get(3211),
                                     encoding);
            Utilities.write(filterOut,computedQuestionsText,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241370),
                                           encoding);
        }

        String bannerCode = survey.getCssUrl();
        if ( !(bannerCode == null ||
               bannerCode.equals("")) )
        {
            Utilities.write(filterOut,
                                     lineFeed+StringTable.get(3209)+
                                     StringTable.get(195141)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,bannerCode,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241385),
                                           encoding);
        }

        String invitationText = survey.getTranslationCSS();
        if ( !(invitationText == null ||
               invitationText.equals("")) )
        {
            Utilities.write(filterOut,
                                     lineFeed+StringTable.get(3209)+
                                     StringTable.get(195149)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,invitationText,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241401),
                                           encoding);
        }

        // The header, tablet header, mobile header, footer and thank-you note are always written,
        // with null turned into an empty value. These five entries therefore appear in every
        // exported body.
        String title = survey.getHeader();
        if ( title == null ) title = "";
        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(109872)+
                                 StringTable.get(197435),
                                 encoding);
        Utilities.write(filterOut,title,
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241428),
                                       encoding);

        String opener = survey.getTabletHeader();
        if ( opener == null ) opener = "";
        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(109879)+
                                 StringTable.get(197435),
                                 encoding);
        Utilities.write(filterOut,opener,
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241443),
                                       encoding);

        String creditText = survey.getMobileHeader();
        if ( creditText == null ) creditText = "";
        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(109892)+
                                 StringTable.get(197435),
                                 encoding);
        Utilities.write(filterOut,creditText,
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241464),
                                       encoding);

        String copyright = survey.getFooter();
        if ( copyright == null ) copyright = "";
        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(109905)+
                                 StringTable.get(197435),
                                 encoding);
        Utilities.write(filterOut,copyright,
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241485),
                                       encoding);

        String logoFileName = survey.getThankYouNote();
        if ( logoFileName == null ) logoFileName = "";
        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(195168)+
                                 StringTable.get(197435),
                                 encoding);
        Utilities.write(filterOut,logoFileName,
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241500),
                                       encoding);

        Utilities.write(filterOut, lineFeed+StringTable.get(3209)+
                                     StringTable.get(192446)+
                                     StringTable.get(197435),
                                     encoding);
        // The language code comes from the parameter, not the survey. writeGroups passes the
        // survey's own code, and the translation loop passes each translation's code.
        Utilities.write(filterOut,languageCode,
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241521),
                                       encoding);

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(195181)+
                                 StringTable.get(3211),
                                 encoding);
        // The language-switch type and the multiple-submissions setting are always written as
        // numbers or flags through concatenation.
        Utilities.write(filterOut,survey.getLanguageSwitchType()+"",
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241542),
                                       encoding);

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(195234)+
                                 StringTable.get(3211),
                                 encoding);
        Utilities.write(filterOut,survey.getMultipleSubmissions()+"",
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241566),
                                       encoding);

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(195254)+
                                 StringTable.get(3211),
                                 encoding);
        // The respondent limit, maximum upload size and column count are always written, whatever
        // their values, zero included.
        Utilities.write(filterOut,survey.getRespondentLimit()+"",
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241591),
                                       encoding);

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(195295)+
                                 StringTable.get(3211),
                                 encoding);
        Utilities.write(filterOut,survey.getMaxUploadSize()+"",
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241609),
                                       encoding);

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(195338)+
                                 StringTable.get(3211),
                                 encoding);
        Utilities.write(filterOut,survey.getColumnCount()+"",
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241628),
                                       encoding);

        // getPreventMethods must not return null. With no bits set, the element is left out.
        // With exactly one bit set, its index is written as a plain number: bit 3 alone gives "3".
        // With more bits, BitSet.toString gives the braced list: bits 1 and 4 give "{1, 4}".
        BitSet excludedLanguages = survey.getPreventMethods();
        int cardinality = excludedLanguages.cardinality();
        if ( cardinality > 0 )
        {
            Utilities.write(filterOut,
                                     lineFeed+StringTable.get(3209)+
                                     StringTable.get(195389)+
                                     StringTable.get(3211),
                                     encoding);
            // nextSetBit(0) returns the lowest set index. With exactly one bit set, that is the
            // only index.
            if ( cardinality == 1 )
                Utilities.write(filterOut,excludedLanguages.
                                           nextSetBit(0)+"",
                                         encoding);
            else
                Utilities.write(filterOut,excludedLanguages.toString(),
                                             encoding);
            Utilities.write(filterOut,StringTable.get(241651),
                                           encoding);
        }

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(195432)+
                                 StringTable.get(3211),
                                 encoding);
        // The multiple-submissions check type is written here, and the same getter's value is
        // written again further down under a different element.
        Utilities.write(filterOut,
                                 survey.getMultipleSubmissionsCheckType()+
                                 "", encoding);
        Utilities.write(filterOut,StringTable.get(241670),
                                       encoding);

        Utilities.write(filterOut,lineFeed+StringTable.get(3209)+
                                     StringTable.get(195491)+
                                     StringTable.get(3211),
                                     encoding);
        // The progress-bar setting and its text are always written. A null text prints as null
        // through concatenation if the getter returns a null reference.
        Utilities.write(filterOut,
                                 survey.getProgressBar()+
                                 "", encoding);
        Utilities.write(filterOut,StringTable.get(241697),
                                       encoding);

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(195503)+
                                 StringTable.get(3211),
                                 encoding);
        Utilities.write(filterOut,survey.getProgressBarText()+
                                     "", encoding);
        Utilities.write(filterOut,StringTable.get(241714),
                                       encoding);

        // The HTML file and the before-survey and after-survey tags are optional, each left out
        // when null or empty.
        String mobileTitle = survey.getHtmlFile();
        if ( !( mobileTitle == null ||
                mobileTitle.equals("") ) )
        {
            Utilities.write(
                filterOut, lineFeed+StringTable.get(3209)+
                               StringTable.get(174997)+
                               StringTable.get(197435),
                               encoding);
            Utilities.write(filterOut,mobileTitle,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241736),
                                           encoding);
        }

        String mobileColorHex = survey.getBeforeSurveyTag();
        if ( !( mobileColorHex == null ||
                mobileColorHex.equals("") ) )
        {
            Utilities.write(
                filterOut, lineFeed+StringTable.get(3209)+
                               StringTable.get(195552)+
                               StringTable.get(197435),
                               encoding);
            Utilities.write(filterOut,mobileColorHex,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241753),
                                           encoding);
        }

        String mobileBannerImage = survey.getAfterSurveyTag();
        if ( !( mobileBannerImage == null ||
                mobileBannerImage.equals("") ) )
        {
            Utilities.write(
                filterOut, lineFeed+StringTable.get(3209)+
                               StringTable.get(195568)+
                               StringTable.get(197435),
                               encoding);
            Utilities.write(filterOut,mobileBannerImage,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241777),
                                           encoding);
        }

        // The redirect address is optional, but the redirect-after and redirect-type entries below
        // are always written.
        String warningImage = survey.getRedirectAddress();
        if ( !( warningImage == null ||
                warningImage.equals("") ) )
        {
            Utilities.write(
                filterOut, lineFeed+StringTable.get(3209)+
                               StringTable.get(195583)+
                               StringTable.get(197435),
                               encoding);
            Utilities.write(filterOut,warningImage,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241800),
                                           encoding);
        }

        Utilities.write(
            filterOut, lineFeed+StringTable.get(3209)+
                           StringTable.get(195599)+
                           StringTable.get(3211),
                           encoding);
        Utilities.write(filterOut,(survey.getRedirectAfter())+
                                     "", encoding);
        Utilities.write(filterOut,StringTable.get(241824),
                                       encoding);

        Utilities.write(filterOut, lineFeed+StringTable.get(3209)+
                                     StringTable.get(195642)+
                                     StringTable.get(3211),
                                     encoding);
        Utilities.write(filterOut,
                                 survey.getRedirectType()+
                                 "", encoding);
        Utilities.write(filterOut,StringTable.get(241843),
                                       encoding);
    
        Utilities.write(filterOut, lineFeed+StringTable.get(3209)+
                                     StringTable.get(195655)+
                                     StringTable.get(3211),
                                     encoding);
        // The store-OP-data setting is always written.
        Utilities.write(filterOut,survey.getStoreOPDataOn()+
                                     "", encoding);
        Utilities.write(filterOut,StringTable.get(241861),
                                       encoding);

        // This value is read from the survey's attributes with a string-table key. isNullOrEmpty
        // decides whether it is written. The key used for the lookup and the element name written
        // are different string-table pieces.
        String mobileReturnLabel =
            survey.getAttribute(
                StringTable.get(195678));
        if ( !Utilities.isNullOrEmpty(mobileReturnLabel) )
        {
            Utilities.write(
                filterOut,lineFeed+StringTable.get(3209)+
                              StringTable.get(195669)+
                              StringTable.get(197435),
                              encoding);
            Utilities.write(filterOut,mobileReturnLabel,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241880),
                                           encoding);
        }

        String mobileProgressLabel =
            survey.getAttribute(
                StringTable.get(195702));
        if ( !Utilities.isNullOrEmpty(mobileProgressLabel) )
        {
            Utilities.write(filterOut,
                                     lineFeed+StringTable.get(3209)+
                                     StringTable.get(195692)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,mobileProgressLabel,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241897),
                                           encoding);
        }

        // The start button text is always written, with null as empty, while its image is
        // optional. The same pairing repeats for the next, finish, back and save buttons.
        String tnumber = survey.getStartButtonText();
        if ( tnumber == null ) tnumber = "";
        Utilities.write(
            filterOut, lineFeed+StringTable.get(3209)+
                           StringTable.get(195719)+
                           StringTable.get(197435),
                           encoding);
        Utilities.write(filterOut,tnumber,
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241915),
                                       encoding);

        String surveyRedirectUrl = survey.getStartImage();
        if ( !( surveyRedirectUrl == null ||
                surveyRedirectUrl.equals("") ) )
        {
            Utilities.write(
                filterOut, lineFeed+StringTable.get(3209)+
                               StringTable.get(195729)+
                               StringTable.get(197435),
                               encoding);
            Utilities.write(filterOut,surveyRedirectUrl,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241933),
                                           encoding);
        }

        String currencySymbol = survey.getNextButtonText();
        if ( currencySymbol == null ) currencySymbol = "";
        Utilities.write(
            filterOut, lineFeed+StringTable.get(3209)+
                           StringTable.get(195746)+
                           StringTable.get(197435),
                           encoding);
        Utilities.write(filterOut,currencySymbol,
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241958),
                                       encoding);

        String warningFileName = survey.getNextImage();
        if ( !( warningFileName == null ||
                warningFileName.equals("") ) )
        {
            Utilities.write(
                filterOut, lineFeed+StringTable.get(3209)+
                               StringTable.get(195755)+
                               StringTable.get(197435),
                               encoding);
            Utilities.write(filterOut,warningFileName,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(241975),
                                           encoding);
        }

        // The finish button text is always present. The finish image below is written only when
        // non-empty.
        String helpEmailAddress = survey.getFinishButtonText();
        if ( helpEmailAddress == null ) helpEmailAddress = "";
        Utilities.write(
            filterOut, lineFeed+StringTable.get(3209)+
                           StringTable.get(195771)+
                           StringTable.get(197435),
                           encoding);
        Utilities.write(filterOut,helpEmailAddress,
                                     encoding);
        Utilities.write(filterOut,StringTable.get(241999),
                                       encoding);

        String notificationEmailAddress = survey.getFinishImage();
        if ( !( notificationEmailAddress == null ||
                notificationEmailAddress.equals("") ) )
        {
            Utilities.write(
                filterOut, lineFeed+StringTable.get(3209)+
                               StringTable.get(195782)+
                               StringTable.get(197435),
                           encoding);
            Utilities.write(filterOut,notificationEmailAddress,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(242018),
                                           encoding);
        }

        String surveyPrefix = survey.getBackButtonText();
        if ( surveyPrefix == null ) surveyPrefix = "";
        Utilities.write(
            filterOut, lineFeed+StringTable.get(3209)+
                           StringTable.get(195800)+
                           StringTable.get(197435),
                           encoding);
        Utilities.write(filterOut,surveyPrefix,
                                     encoding);
        Utilities.write(filterOut,StringTable.get(242044),
                                       encoding);

        String lastUpdateText = survey.getBackButtonImage();
        if ( !(lastUpdateText == null ||
               lastUpdateText.equals("")) )
        {
            Utilities.write(filterOut,lineFeed+
                                     StringTable.get(3209)+
                                     StringTable.get(195809)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,lastUpdateText,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(242061),
                                           encoding);
        }

        // The back-button flag is always written, after the optional back-button image.
        Utilities.write(
            filterOut, lineFeed+StringTable.get(3209)+
                           StringTable.get(195825)+
                           StringTable.get(3211),
                           encoding);
        Utilities.write(filterOut,
                                 survey.getBackButtonOn()+
                                 "", encoding);
        Utilities.write(filterOut,StringTable.get(242085),
                                       encoding);

        // From here on, several texts come from the SurveyTexts object read at the top, not from
        // the survey. The cancel button and window title are written whenever they are non-empty.
        String loginBannerText =
            loginTexts.getCancelButton();
        if ( !(loginBannerText == null ||
               loginBannerText.equals("")) )
        {
            Utilities.write(filterOut,lineFeed+
                                     StringTable.get(3209)+
                                     StringTable.get(96652)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,loginBannerText,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(242103),
                                           encoding);
        }

        String usernameLabel =
            loginTexts.getWindowTitle();
        if ( !(usernameLabel == null ||
               usernameLabel.equals("")) )
        {
            Utilities.write(filterOut,lineFeed+
                                     StringTable.get(3209)+
                                     StringTable.get(96640)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,usernameLabel,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(242124),
                                           encoding);
        }

        // The upload control texts below are exported only when the survey has upload questions.
        if ( survey.hasUploadQuestions() )
        {
            // Each upload text is independently optional. Any one that is null or empty is skipped
            // without affecting the others.
            String emailLabel =
                loginTexts.getSurveyUploadDenied();
            if ( !(emailLabel == null ||
                   emailLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96621)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,emailLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242144),
                                               encoding);
            }

            String firstNameLabel =
                loginTexts.getSurveyUploadImageName();
            if ( !(firstNameLabel == null ||
                   firstNameLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96599)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,firstNameLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242171),
                                               encoding);
            }

            String lastNameLabel =
                loginTexts.getSurveyUploadFileNotFound();
            if ( !(lastNameLabel == null ||
                   lastNameLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96574)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,lastNameLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242201),
                                               encoding);
            }

            String phoneLabel =
                loginTexts.getSurveyUploadImagesOnly();
            if ( !(phoneLabel == null ||
                   phoneLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96551)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,phoneLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242234),
                                               encoding);
            }

            String companyLabel =
                loginTexts.getSurveyUploadTooBig();
            if ( !(companyLabel == null ||
                   companyLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96532)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,companyLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242265),
                                               encoding);
            }

            String passwordLabel =
                loginTexts.getSurveyUploadSelectTitle();
            if ( !(passwordLabel == null ||
                   passwordLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96508)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,passwordLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242292),
                                               encoding);
            }

            String passwordConfirm =
                loginTexts.getSurveyUploadSelectHelp();
            if ( !(passwordConfirm == null ||
                   passwordConfirm.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96485)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,passwordConfirm,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242324),
                                               encoding);
            }

            String addressLabel =
                loginTexts.getSurveyUploadSelectLabel();
            if ( !(addressLabel == null ||
                   addressLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96461)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,addressLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242355),
                                               encoding);
            }

            String cityLabel =
                loginTexts.getSurveyUploadButtonSelect();
            if ( !(cityLabel == null ||
                   cityLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96436)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,cityLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242387),
                                               encoding);
            }

            // Button texts for the upload dialog follow the same optional pattern as the upload
            // messages above them.
            String stateLabel =
                loginTexts.getSurveyUploadButtonUpload();
            if ( !(stateLabel == null ||
                   stateLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96411)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,stateLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242420),
                                               encoding);
            }

            String postalCodeLabel =
                loginTexts.getSurveyUploadButtonClose();
            if ( !(postalCodeLabel == null ||
                   postalCodeLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96387)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,postalCodeLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242453),
                                               encoding);
            }

            String countryLabel =
                loginTexts.getSurveyUploadButtonStart();
            if ( !(countryLabel == null ||
                   countryLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96363)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,countryLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242485),
                                               encoding);
            }

            String customField1Label =
                loginTexts.getSurveyUploadButtonBack();
            if ( !(customField1Label == null ||
                   customField1Label.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96340)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,customField1Label,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242517),
                                               encoding);
            }

            String customField2Label =
                loginTexts.getSurveyUploadNewTitle();
            if ( !(customField2Label == null ||
                   customField2Label.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96319)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,customField2Label,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242548),
                                               encoding);
            }

            String customField3Label =
                loginTexts.getSurveyUploadNewHelp();
            if ( !(customField3Label == null ||
                   customField3Label.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96299)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,customField3Label,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242577),
                                               encoding);
            }

            String customField4Label =
                loginTexts.getSurveyUploadNewImage();
            if ( !(customField4Label == null ||
                   customField4Label.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96278)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,customField4Label,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242605),
                                               encoding);
            }

            String customField5Label =
                loginTexts.getSurveyUploadNewName();
            if ( !(customField5Label == null ||
                   customField5Label.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96258)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,customField5Label,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242634),
                                               encoding);
            }
        }

        // The save-and-back flag is read once and used twice: it is written as an entry here, and
        // later it decides whether the comeback texts are exported.
        boolean acceptPaymentInformation = survey.getSaveAndBack();
        Utilities.write(filterOut,lineFeed+StringTable.get(3209)+
                                      StringTable.get(195838)+
                                      StringTable.get(3211),
                                      encoding);
        Utilities.write(filterOut,acceptPaymentInformation+"",
                                      encoding);
        Utilities.write(filterOut,StringTable.get(242662),
                                      encoding);

        // The save button text is always written, with null as empty. The save image below is
        // optional.
        String checkPayableTo =
            survey.getSaveButtonText();
        if ( checkPayableTo == null ) checkPayableTo = "";
        Utilities.write(
            filterOut, lineFeed+StringTable.get(3209)+
                           StringTable.get(195850)+
                           StringTable.get(197435),
                           encoding);
        Utilities.write(filterOut,checkPayableTo,
                                     encoding);
        Utilities.write(filterOut,StringTable.get(242679),
                                       encoding);

        String checkMailingAddress =
            survey.getSaveImage();
        if ( !(checkMailingAddress == null ||
               checkMailingAddress.equals("")) )
        {
            Utilities.write(filterOut,lineFeed+
                                     StringTable.get(3209)+
                                     StringTable.get(195859)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,checkMailingAddress,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(242696),
                                           encoding);
        }

        // The comeback texts are exported only when the save-and-back flag is true. With the flag
        // off they are dropped even when set.
        if ( acceptPaymentInformation )
        {
            String paymentCheckLabel =
                loginTexts.getSurveyComebackHelp();
            if ( !(paymentCheckLabel == null ||
                   paymentCheckLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96239)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,paymentCheckLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242720),
                                               encoding);
            }

            String paymentCreditCardLabel =
                loginTexts.getSurveyComebackEmail();
            if ( !(paymentCreditCardLabel == null ||
                   paymentCreditCardLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96219)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,paymentCreditCardLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242747),
                                               encoding);
            }

            String paymentSaveCreditCardLabel =
                loginTexts.getSurveyComebackEmailSubject();
            if ( !(paymentSaveCreditCardLabel == null ||
                   paymentSaveCreditCardLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96192)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,paymentSaveCreditCardLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242775),
                                               encoding);
            }

            String paymentAmountLabel =
                loginTexts.getSurveyComebackEmailBody();
            if ( !(paymentAmountLabel == null ||
                   paymentAmountLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96168)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,paymentAmountLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242810),
                                               encoding);
            }

            String creditCardLabel =
                loginTexts.getSurveyComebackLinkSent();
            if ( !(creditCardLabel == null ||
                   creditCardLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96145)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,creditCardLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242842),
                                               encoding);
            }

            String creditCardTypeLabel =
                loginTexts.getSurveyComebackSendButton();
            if ( !(creditCardTypeLabel == null ||
                   creditCardTypeLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96120)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,creditCardTypeLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242873),
                                               encoding);
            }

            String expirationMonthLabel =
                loginTexts.getSurveyComebackInvalidEmail();
            if ( !(expirationMonthLabel == null ||
                   expirationMonthLabel.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+
                                         StringTable.get(3209)+
                                         StringTable.get(96093)+
                                         StringTable.get(197435),
                                         encoding);
                Utilities.write(filterOut,expirationMonthLabel,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(242906),
                                               encoding);
            }
    
        }

        // The login texts are outside any condition. They are written whenever non-empty, whatever
        // the authentication type or save-and-back setting.
        String expirationDateLabel =
            loginTexts.getSurveyLoginInviteeId();
        if ( !(expirationDateLabel == null ||
               expirationDateLabel.equals("")) )
        {
            Utilities.write(filterOut,lineFeed+
                                     StringTable.get(3209)+
                                     StringTable.get(96072)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,expirationDateLabel,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(242941),
                                           encoding);
        }

        String cvnLabel =
            loginTexts.getSurveyLoginInviteeIdKey();
        if ( !(cvnLabel == null ||
               cvnLabel.equals("")) )
        {
            Utilities.write(filterOut,lineFeed+
                                     StringTable.get(3209)+
                                     StringTable.get(96048)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,cvnLabel,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(242970),
                                           encoding);
        }

        String cardTypeLabel =
            loginTexts.getSurveyLoginPassword();
        if ( !(cardTypeLabel == null ||
               cardTypeLabel.equals("")) )
        {
            Utilities.write(filterOut,lineFeed+
                                     StringTable.get(3209)+
                                     StringTable.get(96028)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,cardTypeLabel,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(243002),
                                           encoding);
        }

        String cardNumberLabel =
            loginTexts.getSurveyLoginRespondentId();
        if ( !(cardNumberLabel == null ||
               cardNumberLabel.equals("")) )
        {
            Utilities.write(filterOut,lineFeed+
                                     StringTable.get(3209)+
                                     StringTable.get(96004)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,cardNumberLabel,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(243030),
                                           encoding);
        }

        String expirationYearLabel =
            loginTexts.getSurveyLoginTicket();
        if ( !(expirationYearLabel == null ||
               expirationYearLabel.equals("")) )
        {
            Utilities.write(filterOut,lineFeed+
                                     StringTable.get(3209)+
                                     StringTable.get(95986)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,expirationYearLabel,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(243062),
                                           encoding);
        }

        String cardNameLabel =
            loginTexts.getSurveyLoginButton();
        if ( !(cardNameLabel == null ||
               cardNameLabel.equals("")) )
        {
            Utilities.write(filterOut,lineFeed+
                                     StringTable.get(3209)+
                                     StringTable.get(95968)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,cardNameLabel,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(243088),
                                           encoding);
        }

        String nameOnCheckLabel =
            loginTexts.getSurveyLoginReturnHelp();
        if ( !(nameOnCheckLabel == null ||
               nameOnCheckLabel.equals("")) )
        {
            Utilities.write(filterOut,lineFeed+
                                     StringTable.get(3209)+
                                     StringTable.get(95946)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,nameOnCheckLabel,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(243114),
                                           encoding);
        }

        String checkNumberLabel =
            loginTexts.getSurveyLoginPasswordHelp();
        if ( !(checkNumberLabel == null ||
               checkNumberLabel.equals("")) )
        {
            Utilities.write(filterOut,lineFeed+
                                     StringTable.get(3209)+
                                     StringTable.get(95922)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,checkNumberLabel,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(243144),
                                           encoding);
        }

        String bankNameLabel =
            loginTexts.getSurveyLoginInviteeHelp();
        if ( !(bankNameLabel == null ||
               bankNameLabel.equals("")) )
        {
            Utilities.write(filterOut,lineFeed+
                                     StringTable.get(3209)+
                                     StringTable.get(95899)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,bankNameLabel,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(243176),
                                           encoding);
        }

        // These two values are also read from survey attributes by string-table keys and written
        // only when non-empty, like the earlier attribute-based entries.
        String paymentMonthLabel =
            survey.getAttribute(
                StringTable.get(195886));
        if ( !Utilities.isNullOrEmpty(paymentMonthLabel) )
        {
            Utilities.write(
                filterOut,lineFeed+StringTable.get(3209)+
                              StringTable.get(195875)+
                              StringTable.get(197435),
                         encoding);
            Utilities.write(filterOut,paymentMonthLabel,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(243207),
                                           encoding);
        }

        String paymentYearLabel =
            survey.getAttribute(
                StringTable.get(195912));
        if ( !Utilities.isNullOrEmpty(paymentYearLabel) )
        {
            Utilities.write(
                filterOut,lineFeed+StringTable.get(3209)+
                              StringTable.get(195898)+
                              StringTable.get(197435),
                              encoding);
            Utilities.write(filterOut,paymentYearLabel,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(243226),
                                           encoding);
        }

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(195928)+
                                 StringTable.get(3211),
                                 encoding);
        // The display-question-number, validation type and authentication type are always written.
        Utilities.write(filterOut,survey.getDisplayQuestionNumber()+
                                     "", encoding);
        Utilities.write(filterOut,StringTable.get(243248),
                                       encoding);

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(195979)+
                                 StringTable.get(3211),
                                 encoding);
        Utilities.write(filterOut,survey.getValidationType()+
                                     "", encoding);
        Utilities.write(filterOut,StringTable.get(243271),
                                       encoding);

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(196024)+
                                 StringTable.get(3211),
                                 encoding);
        Utilities.write(filterOut,""+survey.getAuthenticationType(),
                                     encoding);
        Utilities.write(filterOut,StringTable.get(243291),
                                       encoding);

        // The password entry appears only for authentication type 1. Any other type leaves it out,
        // whatever the survey stores.
        if ( survey.getAuthenticationType() == 1 )
        {
            Utilities.write(filterOut,lineFeed+
                                     StringTable.get(3209)+
                                     StringTable.get(80288)+
                                     StringTable.get(3211),
                                     encoding);
            Utilities.write(
                filterOut,survey.getPassword(), encoding);
            Utilities.write(
                filterOut,StringTable.get(243315),encoding);
        }

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(196077)+
                                 StringTable.get(3211),
                                 encoding);
        Utilities.write(filterOut,""+survey.getInvitationsAnonymity(),
                                     encoding);
        Utilities.write(filterOut,StringTable.get(243329),
                                       encoding);

        // The plug-in class is checked for null only, so an empty string is still written. The
        // same holds for the template name and poll style below.
        if ( survey.getAuthPluginClass() != null )
        {
            Utilities.write(
                filterOut,
                lineFeed+StringTable.get(3209)+
                    StringTable.get(196120)+
                    StringTable.get(3211),encoding);
            Utilities.write(
                filterOut,survey.getAuthPluginClass(), encoding);
            Utilities.write(
                filterOut,StringTable.get(243348),encoding);
        }

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(196140)+
                                 StringTable.get(3211),
                                 encoding);
        // This entry repeats getMultipleSubmissionsCheckType under a different element from the
        // earlier one, so the value appears twice in each body.
        Utilities.write(filterOut,survey.getMultipleSubmissionsCheckType()+"",
                                     encoding);
        Utilities.write(filterOut,StringTable.get(243373),
                                       encoding);
        
        if ( survey.getTemplateName() != null )
        {
            Utilities.write(
                filterOut,lineFeed+
                     StringTable.get(3209)+
                     StringTable.get(196191)+
                     StringTable.get(197435),
                     encoding);
            Utilities.write(
                filterOut,survey.getTemplateName(), encoding);
            Utilities.write(
                filterOut,StringTable.get(243396),encoding);
        }

        if ( survey.getPollStyleCustom() != null )
        {
            Utilities.write(
                filterOut,lineFeed+
                     StringTable.get(3209)+
                     StringTable.get(196208)+
                     StringTable.get(197435),
                     encoding);
            Utilities.write(
                filterOut,survey.getPollStyleCustom(), encoding);
            Utilities.write(
                filterOut,StringTable.get(243421),encoding);
        }

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(196243)+
                                 StringTable.get(3211),
                                 encoding);
        // The poll action and poll result type are always written, through concatenation with the
        // empty string.
        Utilities.write(filterOut,""+survey.getPollAction(),
                                     encoding);
        Utilities.write(filterOut,StringTable.get(243450),
                                       encoding);

        Utilities.write(filterOut,
                                 lineFeed+StringTable.get(3209)+
                                 StringTable.get(196280)+
                                 StringTable.get(3211),
                                 encoding);
        Utilities.write(filterOut,""+
                                     survey.getPollResultType(), encoding);
        Utilities.write(filterOut,StringTable.get(243466),
                                       encoding);


        // The poll see-result text and total text are optional, each left out when null or empty.
        String multipleProtectionCookieName = survey.getPollSeeResultText();
        if ( !(multipleProtectionCookieName == null ||
               multipleProtectionCookieName.equals("")) )
        {
            Utilities.write(filterOut,lineFeed+
                                     StringTable.get(3209)+
                                     StringTable.get(196325)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,multipleProtectionCookieName,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(243486),
                                           encoding);
        }

        String multipleProtectionIPInfoName = survey.getPollTotalText();
        if ( !(multipleProtectionIPInfoName == null ||
               multipleProtectionIPInfoName.equals("")) )
        {
            Utilities.write(filterOut,lineFeed+
                                     StringTable.get(3209)+
                                     StringTable.get(196339)+
                                     StringTable.get(197435),
                                     encoding);
            Utilities.write(filterOut,multipleProtectionIPInfoName,
                                         encoding);
            Utilities.write(filterOut,StringTable.get(243508),
                                           encoding);
        }

        // The invitee block is written only when an Invitee is returned and all four of its token,
        // key, name and email are non-empty. If any one is missing, the whole block is dropped,
        // not just that field.
        Invitee invite =
            survey.getTranslator();
        if ( invite != null )
        {
            String senderReplyToEmailAddress = invite.getToken();
            String senderEmailFrom = invite.getKey();
            String emailSubject = invite.getName();
            String emailText = invite.getEmail();
            if ( !(senderReplyToEmailAddress == null ||
                   senderReplyToEmailAddress.equals("")) &&
                 !(senderEmailFrom == null ||
                   senderEmailFrom.equals("")) &&
                 !(emailSubject == null ||
                   emailSubject.equals("")) &&
                 !(emailText == null ||
                   emailText.equals("")) )
            {
                Utilities.write(filterOut,lineFeed+StringTable.get(3209)+
                                             StringTable.get(110838)+
                                             StringTable.get(197399),
                                             encoding);
        
                // Inner entries of this block begin with a different string-table piece from the
                // outer elements. The block closes with the piece used by every closing wrapper
                // line in this method.
                Utilities.write(filterOut,lineFeed+StringTable.get(197403)+
                                             StringTable.get(193610)+
                                             StringTable.get(197435),
                                             encoding);
                Utilities.write(filterOut,senderReplyToEmailAddress,encoding);
                Utilities.write(filterOut,StringTable.get(243535),encoding);
        
                Utilities.write(filterOut,lineFeed+StringTable.get(197403)+
                                             StringTable.get(193623)+
                                             StringTable.get(197435),
                                             encoding);
                Utilities.write(filterOut,senderEmailFrom,
                                             encoding);
                Utilities.write(filterOut,StringTable.get(243556),
                                               encoding);
        
                Utilities.write(filterOut,lineFeed+StringTable.get(197403)+
                                             StringTable.get(193637)+
                                             StringTable.get(197435),
                                             encoding);
                Utilities.write(filterOut,emailSubject,encoding);
                Utilities.write(filterOut,StringTable.get(243578),encoding);
        
                Utilities.write(filterOut,lineFeed+StringTable.get(197403)+
                                             StringTable.get(193652)+
                                             StringTable.get(197435),
                                             encoding);
                Utilities.write(filterOut,emailText,encoding);
                Utilities.write(filterOut,StringTable.get(243601),encoding);
        
                Utilities.write(filterOut,lineFeed+StringTable.get(197488)+
                                             StringTable.get(110838)+
                                             StringTable.get(197399),
                                             encoding);
            }
        }


        // Questions are numbered from 1 in list order: the third question gets 3. QuestionWriter
        // writes each one with the same lineFeed and encoding.
        ArrayList questions = survey.getQuestions();
        for (int i = 0; i < questions.size(); i++)
        {
            Question question = ( Question )questions.get(i);
            QuestionWriter.writeQuestion(
                question, i+ 1, lineFeed, filterOut, encoding);
        }

        // Sections are numbered the same way, and each number becomes writeValidator's number
        // argument.
        ArrayList checks = survey.getSurveySections();
        for ( int j=0; j < checks.size(); j++ )
        {
            SurveySection check = ( SurveySection )checks.get(j);
            writeValidator(check, j+1, lineFeed, filterOut, encoding);
        }
    
        Utilities.write(filterOut,lineFeed+StringTable.get(3209)+
                                     StringTable.get(194141)+
                                     StringTable.get(3211),
                                     encoding);
        // getFilterArray must not return null, since toString is called on it directly.
        Utilities.write(filterOut,survey.getFilterArray().toString(),
                                     encoding);
        Utilities.write(filterOut,StringTable.get(197948),
                                       encoding);

        // Branches are written after the questions and sections, so every question block precedes
        // every branch block in the output.
        ArrayList branches = survey.getBranchList();
        int numBranches = branches.size();
        
        for ( int b=0; b < numBranches; b++ )
            writeBranch(survey, (Branch)branches.get(b), lineFeed, filterOut,
                            encoding);

        // An unloaded survey writes its two up-to-date flags and no quotas. A loaded survey writes
        // its quotas and no flags. Exactly one of the two appears in each body.
        if ( !survey.isLoaded() )
        {
            Utilities.write(filterOut, lineFeed+StringTable.get(3209)+
                                         StringTable.get(196745)+
                                         StringTable.get(3211),
                                         encoding);
            Utilities.write(filterOut,survey.isAttributesUpToDate()+"",
                                         encoding);
            Utilities.write(filterOut,StringTable.get(243625),
                                           encoding);

            Utilities.write(
                filterOut,
                lineFeed+StringTable.get(3209)+
                    StringTable.get(99324)+
                    StringTable.get(3211),
                    encoding);
            Utilities.write(filterOut,survey.isUpToDate()+"",
                                         encoding);
            Utilities.write(filterOut,StringTable.get(243645),
                                           encoding);
        }
        else
        {
            writeQuotas(survey,
                    lineFeed, filterOut, 
                    encoding);
        }

        if ( includeTranslations )
        {
            // Translations are only considered at top level, since the nested call passes false.
            // equals is called on each language code, so a null entry in this list throws
            // NullPointerException.
            ArrayList translationCodes =
                survey.getSurveyLanguages();
            for ( int li=0; li < translationCodes.size(); li++ )
            {
                String translationLanguageCode =
                    (String)translationCodes.get(li);
                // The body's own language is skipped, which keeps the survey from being written a
                // second time as its own translation.
                if ( translationLanguageCode.equals(
                         languageCode) )
                    continue;
    
                try {
                    // Each language is fetched for the same user and survey id. A null result is
                    // skipped with no output. Only a PersistenceException reaches the handler
                    // below.
                    SurveyProxy translatedSurvey =
                        SurveyManager2.getSurveyForLanguage(
                            user,
                            survey.getSurveyId(),
                            translationLanguageCode);
                    if ( translatedSurvey != null )
                    {
                        Utilities.write(filterOut, lineFeed+
                                            StringTable.get(3209)+
                                            StringTable.get(196402)+
                                            StringTable.get(197399),
                                            encoding);

                        // The nested body gets a doubled lineFeed, so its entries use that value.
                        // Its own opening and closing lines use the doubled value minus two
                        // characters. Passing false stops any further recursion.
                        writeSurveyBody(
                            user,
                            translatedSurvey,
                            lineFeed+lineFeed,
                            false,
                            translationLanguageCode,
                            filterOut,
                            encoding);
            
                        // The translation wrapper is closed only after the nested body returns
                        // normally. A failure inside it leaves a partly written body in the
                        // stream, then the loop moves on.
                        Utilities.write(filterOut, lineFeed+
                                            StringTable.get(197488)+
                                            StringTable.get(196402)+
                                            StringTable.get(197399),
                                            encoding);
                    }
                }
                catch ( PersistenceException ex2 )
                {
                    // A PersistenceException for one language only costs that language. It is logged at
                    // debug level, the remaining languages are still written, and the export as a
                    // whole does not fail.
                    logger.debug(StringTable.get(243661)+
                                  survey.getSurveyId()+
                                  StringTable.get(77960)+
                                  Utilities.getStackTraceAsString(ex2));
                }
            }
        }

        // Piping details come after translations and just before the closing line. Each translated
        // body written above already carries its own piping details from its nested call.
        writePipingDetails(survey, lineFeed, filterOut, encoding);

        // The closing line mirrors the opening one: localIndent, the shared closing piece and the
        // same element piece. Both wrapper lines share the same prefix.
        Utilities.write(
            filterOut, localIndent+
            StringTable.get(197488)+
                StringTable.get(85185)+
            StringTable.get(197399),encoding);

        // The end debug line is reached only when the whole body, translations included, was
        // written without an uncaught exception.
        if ( logger.isDebugEnabled() )
            logger.debug(StringTable.get(243744)+
                          survey.getSurveyId());
    }
}
