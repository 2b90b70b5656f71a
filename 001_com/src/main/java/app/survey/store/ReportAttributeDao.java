/*
 * Saves and loads a report's text labels as name/value rows keyed by the report's survey id, and
 * on save also runs one statement bound to three of the definition's strings. Each public method
 * opens its own pooled connection and closes it, together with any open statement or result set,
 * in its finally block. All three first make sure the definition has a ReportTexts, building one
 * for a locale taken from the description or from a default locale string and storing it back on
 * the definition. saveReportAttributes only adds rows, replaceReportAttributes deletes rows by
 * label name before adding them again, and loadReportAttributes routes each stored value to the
 * ReportTexts setter whose name string matches. Only SQLException is turned into a
 * SurveyException.
 */
package app.survey.store;

import com.bridalix.survey.business.report.ReportDefinition;
import com.bridalix.survey.business.report.ReportTexts;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import errors.SurveyException;
import strings.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

 /**
  * Data access object for the attributes associated with a report, e.g. report labels.<p>
 */
public class ReportAttributeDao
{
    /**
     * Used only to log failures while closing resources in the finally blocks.
     */
    protected static Logger logger = Logger.getLogger(StringTable.get(350020));

    /**
     * An attribute row holds its own id, the label name, its text value in BigTextValue, and the
     * report id it belongs to.
     */
    private static final String INSERT_ATTRIBUTE_SQL = "INSERT INTO OPS_ReportAttribute(ReportAttributeId, AttributeName, BigTextValue, ReportId) VALUES(?, ?, ?, ?)";
    private static final String UPDATE_REPORT_SQL = "UPDATE OPS_Report SET Heading = ?, Header = ?, Footer = ? WHERE reportId = ? ";
    /**
     * Attributes are removed by name and report together, one name per execution.
     */
    private static final String DELETE_ATTRIBUTE_SQL = "DELETE FROM OPS_ReportAttribute WHERE AttributeName = ? AND ReportId = ? ";
    private static final String SELECT_ATTRIBUTES_SQL = "SELECT AttributeName, BigTextValue FROM OPS_ReportAttribute WHERE reportId = ?";


    /**
     * Save report attributes (labels, intros, etc) to the database.<p>
     @param  reportDefinition  The report definition.
     @exception SurveyException  If there was a database problem.
    */
    public void saveReportAttributes(ReportDefinition reportDefinition)
        throws SurveyException
    {
        Connection connection = null;
        PreparedStatement statement = null;

        try
        {
            // The connection is always opened here and always closed in finally; callers cannot
            // supply one.
            connection = ConnectionPoolManager.openConnection();
            ReportTexts labels = reportDefinition.getSettings();
            // A definition without labels gets a ReportTexts for the locale named by its
            // description, or for the default locale when the description has no text. The new
            // labels are stored back on the definition, so the caller sees that change.
            if ( labels == null )
            {
                String lang = reportDefinition.getDescription();
                // An empty or absent description falls back to the default locale string.
                if ( Utilities.isNotEmpty(lang) )
                    labels = new ReportTexts( new Locale(lang ) );
                else
                    labels = new ReportTexts( new Locale( StringTable.get(84128) ) );
                reportDefinition.setSettings( labels );
            }

            // The locale is rebuilt from the description for getNonDefaultValues. It is the same locale used
            // above whenever labels were created here.
            String lang = reportDefinition.getDescription();
            // Only the entries returned by getNonDefaultValues are written; an empty map inserts
            // no attribute rows, but the final update still runs.
            HashMap labelMap = labels.getNonDefaultValues( Utilities.isNotEmpty(lang) ?
                new Locale( lang ) : new Locale( StringTable.get(84128) ) );

            // Insert them.
            long reportId = reportDefinition.getSurveyId();
            Set entries=labelMap.keySet();
            // HashMap key order is unspecified, so the order in which rows are inserted, and in
            // which ids are drawn, can differ between runs.
            for( Iterator it=entries.iterator(); it.hasNext(); )
            {
                String name = (String)it.next();
                String value = (String)labelMap.get(name);

                // A fresh statement is prepared for each row and closed right after, so finally
                // only ever sees the one that was open when a failure occurred.
                statement = connection.prepareStatement(StringTable.get(350391));
                // Ids come from SequenceGenerator on this same connection. Nothing here deletes
                // existing rows, so saving the same report twice inserts its labels twice.
                statement.setLong(1, SequenceGenerator.nextId(connection, 46) );
                statement.setString(2, name);
                statement.setString(3, value);
                statement.setLong(4, reportId);
                statement.executeUpdate();
                statement.close();
                statement = null;
            }

            // Update the strings in the report
            statement = connection.prepareStatement(StringTable.get(350500));
            statement.setString(1, reportDefinition.getQuestionNumberText());
            statement.setString(2, reportDefinition.getReportName());
            statement.setString(3, reportDefinition.getSubtitle());
            statement.setLong(4, reportId);

            statement.execute();
            statement.close();
            statement = null;
        }
        catch( SQLException e )
        {
            // Only SQLException is caught. A RuntimeException, such as a ClassCastException from a
            // map entry that is not a String, leaves unwrapped after finally has closed the
            // resources.
            throw new SurveyException(StringTable.get(350705) + e.toString(), statement);
        }
        finally
        {
            if (statement != null)
            {
                try { statement.close(); }  catch(Exception ignore) { logger.warn(StringTable.get(350578) + ignore.getMessage()); }
            }
            if (connection != null)
            {
                try { connection.close(); }  catch(Exception ignore) { logger.warn(StringTable.get(350645) + ignore.getMessage()); }
            }
        }
    } // saveReportAttributes



    /**
     * Replace report attributes.<p>
     @param  reportDefinition  The report definition.
     @exception SurveyException  If there was a database problem.
    */
    public void replaceReportAttributes(ReportDefinition reportDefinition)
        throws SurveyException
    {
        Connection connection = null;
        PreparedStatement statement = null;

        try
        {
            // As in saveReportAttributes, the connection is opened here and always closed in
            // finally.
            connection = ConnectionPoolManager.openConnection();

            // First reset attributes
            ReportTexts labels = reportDefinition.getSettings();
            String lang = reportDefinition.getDescription();
            Locale locale = null;
            // One locale is used both for building missing labels and for getNonDefaultValues below.
            if( Utilities.isNotEmpty( lang ) )
            {
                locale = new Locale( lang );
            }
            else
            {
                locale = new Locale( StringTable.get(84128) );
            }

            if( labels == null )
            {
                // Labels created here use the same locale as the getNonDefaultValues call below
                // and are stored back on the definition.
                labels = new ReportTexts( locale );
                reportDefinition.setSettings( labels );
            }

            // Remove existing ones, then put them back.
            HashMap labelEnumMap = labels.getValueMap();
            HashMap labelMap;
            // Both the deletes and the inserts key on this survey id.
            long reportId = reportDefinition.getSurveyId();

            // First delete the existing ones.
            Set entries=labelEnumMap.keySet();
            // Deletion is driven by the names from getValueMap and insertion by those from
            // getNonDefaultValues. A name present in the first but not the second ends up deleted with no
            // replacement row.
            for( Iterator it=entries.iterator(); it.hasNext(); )
            {
                String name = (String)it.next();
                // Each name gets its own DELETE bound to the name and the report id; a name with
                // no stored row simply deletes nothing.
                statement = connection.prepareStatement(StringTable.get(350317));
                statement.setString(1, name);
                statement.setLong(2, reportId);
                statement.execute();

                statement.close();
                statement = null;
            }

            // Values are read after the deletes, and any rows removed above that this map does not
            // contain stay removed.
            labelMap = labels.getNonDefaultValues( locale );

            // Now insert them back in.
            entries=labelMap.keySet();

            String name, value;
            for( Iterator it=entries.iterator(); it.hasNext(); )
            {
                name = (String)it.next();
                value = (String)labelMap.get(name);

                statement = connection.prepareStatement(StringTable.get(350391));
                // Every row written here gets a new id, so a label that was deleted and written
                // back no longer has its old id.
                statement.setLong(1, SequenceGenerator.nextId(connection, 46) );
                statement.setString(2, name);
                statement.setString(3, value);
                statement.setLong(4, reportId);
                statement.executeUpdate();
                statement.close();
                statement = null;
            }

            // Update the strings in the report
            statement = connection.prepareStatement(StringTable.get(350500));
            statement.setString(1, reportDefinition.getQuestionNumberText());
            statement.setString(2, reportDefinition.getReportName());
            statement.setString(3, reportDefinition.getSubtitle());
            statement.setLong(4, reportId);

            statement.execute();
            statement.close();
            statement = null;
        }
        catch( SQLException e )
        {
            // Uses the same message as saveReportAttributes, so the text alone does not tell the
            // two apart.
            throw new SurveyException(StringTable.get(350705) + e.toString(), statement);
        }
        finally
        {
            if (statement != null)
            {
                try { statement.close(); }  catch(Exception ignore) 
                        { logger.warn(StringTable.get(350578) + ignore.getMessage()); }
            }
            if (connection != null)
            {
                try { connection.close(); }  catch(Exception ignore) 
                        { logger.warn(StringTable.get(350645) + ignore.getMessage()); }
            }
        }
    } // replaceReportAttributes


    /**
     * Fill report labels from the stored report attributes.
     @param  reportDefinition  The report definition to process.
     @exception SurveyException  If there was a database problem.
    */
    public void loadReportAttributes(ReportDefinition reportDefinition)
        throws SurveyException
    {
        PreparedStatement statement = null;
        ResultSet results = null;
        Connection connection = null;

        try
        {
            // The connection is opened here and closed in finally after the result set and
            // statement.
            connection = ConnectionPoolManager.openConnection();

            ReportTexts labelHash = reportDefinition.getSettings();
            // As in the save methods, a definition without labels gets a new ReportTexts for the
            // description's locale or the default one, stored back on the definition.
            if ( labelHash == null )
            {
                String lang = reportDefinition.getDescription();
                if ( lang != null && Utilities.isNotEmpty(lang) )
                    labelHash = new ReportTexts( new Locale(lang ) );
                else
                    labelHash = new ReportTexts( new Locale( StringTable.get(84128) ) );
                reportDefinition.setSettings( labelHash );
            }

            // All attribute rows for the report are read in one query, keyed by the survey id.
            statement = connection.prepareStatement(StringTable.get(350066));
            statement.setLong(1, reportDefinition.getSurveyId());
            results = statement.executeQuery();

            String attributeName;
            String attributeValue;

            // Each row is compared with the name strings in order, and the first equal one chooses
            // the setter. A name matching none is skipped, and a later row with the same name
            // overwrites the value set by an earlier one.
            while (results.next())
            {
                // A NULL AttributeName makes equals throw NullPointerException, which is not an
                // SQLException and so leaves this method unwrapped.
                attributeName = results.getString(1);
                // A NULL BigTextValue is passed on to the setter as null.
                attributeValue = results.getString(2);

                if ( attributeName.equals(StringTable.get(188164)) )
                {
                    // The setters write into the definition's own ReportTexts, so loaded values
                    // are seen through getSettings after return; nothing is returned.
                    labelHash.setReportDate(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(187280)) )
                {
                    labelHash.setStartDate(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(187290)) )
                {
                    labelHash.setStopDate(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188175)) )
                {
                    labelHash.setStoredRespondents(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188193)) )
                {
                    labelHash.setCompletedRespondents(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188214)) )
                {
                    labelHash.setInviteeCount(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188227)) )
                {
                    labelHash.setInviteeCountResponded(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188249)) )
                {
                    labelHash.setResponseRate(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188262)) )
                {
                    labelHash.setConclusionTitle(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188278)) )
                {
                    labelHash.setExecutiveSummaryTitle(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188325)) )
                {
                    labelHash.setIntroductionTitle(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188343)) )
                {
                    labelHash.setMethodOfResearchTitle(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188365)) )
                {
                    labelHash.setPreliminaryResearchReviewTitle(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188396)) )
                {
                    labelHash.setSurveyResearchFindingsTitle(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188424)) )
                {
                    labelHash.setFrequencyTable(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188439)) )
                {
                    labelHash.setRatingItems(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188451)) )
                {
                    labelHash.setNumericItems(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188464)) )
                {
                    labelHash.setDropdownItems(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188478)) )
                {
                    labelHash.setMultipleItems(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188492)) )
                {
                    labelHash.setCheckboxItems(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188506)) )
                {
                    labelHash.setCheckboxChecked(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188522)) )
                {
                    labelHash.setCheckboxNotChecked(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(296168)) )
                {
                    // Comparison uses String.equals, so names must match exactly, including case.
                    labelHash.setWeight(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188541)) )
                {
                    labelHash.setCode(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188546)) )
                {
                    labelHash.setAbsoluteFrequency(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188564)) )
                {
                    labelHash.setCumulativeAbsoluteFrequency(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188592)) )
                {
                    labelHash.setRelativeFrequency(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188610)) )
                {
                    labelHash.setCumulativeRelativeFrequency(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188638)) )
                {
                    labelHash.setAdjustedFrequency(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188656)) )
                {
                    labelHash.setCumulativeAdjustedFrequency(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188684)) )
                {
                    labelHash.setNotAnswered(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188696)) )
                {
                    labelHash.setTotalAnswered(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188710)) )
                {
                    labelHash.setSum(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188714)) )
                {
                    labelHash.setIntervalUnder(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188728)) )
                {
                    labelHash.setIntervalOver(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188741)) )
                {
                    labelHash.setIntervalBetween(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188757)) )
                {
                    labelHash.setIntervalInclusive(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188775)) )
                {
                    labelHash.setIntervalExclusive(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188793)) )
                {
                    labelHash.setAverage(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188801)) )
                {
                    labelHash.setMedian(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188808)) )
                {
                    labelHash.setMinimum(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188816)) )
                {
                    labelHash.setMaximum(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188824)) )
                {
                    labelHash.setVariance(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188833)) )
                {
                    labelHash.setStdDeviation(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188846)) )
                {
                    labelHash.setTextListTitle(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188860)) )
                {
                    labelHash.setTextListTitleLastChoice(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188884)) )
                {
                    labelHash.setDrilldownInfo(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188898)) )
                {
                    labelHash.setTableOfContents(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188914)) )
                {
                    labelHash.setIntroduction(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188927)) )
                {
                    labelHash.setQuestionTitle(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188941)) )
                {
                    labelHash.setNumericCellElementTitle(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188965)) )
                {
                    labelHash.setDropdownCellElementTitle(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188990)) )
                {
                    labelHash.setCheckboxCellElementTitle(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(189015)) )
                {
                    labelHash.setTextInputCellElementTitle(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(189041)) )
                {
                    labelHash.setInTextElementTitle(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(189060)) )
                {
                    labelHash.setRow(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(189064)) )
                {
                    labelHash.setColumn(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(189071)) )
                {
                    labelHash.setNoDataToReport(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(189086)) )
                {
                    labelHash.setExecutiveSummary(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(189103)) )
                {
                    labelHash.setConclusion(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188914)) )
                {
                    labelHash.setIntroduction(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(189114)) )
                {
                    labelHash.setMethodOfResearch(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(189131)) )
                {
                    labelHash.setSurveyResearchFindings(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(189103)) )
                {
                    labelHash.setConclusion(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(189154)) )
                {
                    labelHash.setPreliminaryResearchReview(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(189180)) )
                {
                    labelHash.setNumberSequence(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(189195)) )
                {
                    labelHash.setRelativeFrequencyColumn(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(189219)) )
                {
                    labelHash.setRelativeFrequencyRow(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188300)) )
                {
                    labelHash.setReportInfo(attributeValue);
                }
                else if ( attributeName.equals(StringTable.get(188311)) )
                {
                    labelHash.setReportSummary(attributeValue);
                }
            }
        }
        catch( SQLException e )
        {
            // Unlike the save methods, the message carries the full stack trace text from
            // Utilities.getStackTraceAsString instead of e.toString().
            throw new SurveyException(StringTable.get(350295)
                +  Utilities.getStackTraceAsString(e), statement);
        }
        finally
        {
            // The result set, statement and connection are closed in that order. Each close
            // failure is only logged, so it never replaces an exception already on its way out.
            if (results != null)
            {
                try {  results.close(); }  catch(Exception ignore)
                            { logger.warn(StringTable.get(350145) + ignore.getMessage()); }
            }
            if (statement != null)
            {
                try {  statement.close(); }  catch(Exception ignore)
                            { logger.warn(StringTable.get(350192) + ignore.getMessage()); }
            }
            if (connection != null)
            {
                try {  connection.close(); }  catch(Exception ignore)
                            { logger.warn(StringTable.get(350247) + ignore.getMessage()); }
            }
        }
    } // loadReportAttributes
}  // ReportAttributeDao
