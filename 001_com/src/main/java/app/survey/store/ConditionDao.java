/*
 * Stores a ResponseConstraint as one condition row plus one row per QuestionConditionOption, and
 * reads, rewrites and removes them through JDBC prepared statements. Each public method takes a
 * caller's Connection or, when given null, opens one from ConnectionPoolManager and closes it in
 * its finally block, so a passed-in connection is never closed here. insert and update hand the
 * option list to insertOptions, which gives every option a fresh id from SequenceGenerator and
 * writes sentinel values as SQL NULL; get reverses that mapping with wasNull. update and delete
 * call deleteOptions on the same connection. Every failure in a public method reaches the caller
 * as a SurveyException carrying the statement open at that moment.
 */
package app.survey.store;

import com.bridalix.survey.business.QuestionConditionOption;
import com.bridalix.survey.business.ResponseConstraint;
import com.bridalix.survey.util.Logger;

import dao.ConditionAccessor;
import errors.SurveyException;
import strings.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Data access object for creating, updating, deleting and loading ResponseConstraint objects.
 */
public class ConditionDao implements ConditionAccessor
{
    /**
     * Shared by all instances and used here only to log failures while closing statements, result
     * sets or connections, which are never rethrown.
     */
    protected static Logger logger = Logger.getLogger(StringTable.get(277705));


    private static final String INSERT_CONDITION_SQL =
    "INSERT INTO OPS_QuestionCondition (" +
    "\t\t\tQuestionConditionId, ConditionName, " +
    "\t\t\tConditionType, FilterArray, QuestionId) VALUES " +
    "\t(" + "?, ?, ?, ?, ?)";


    /**
     * Eleven placeholders in column order; insertOptions binds them by these positions, so adding
     * or moving a column means renumbering every setter call there.
     */
    private static final String INSERT_OPTION_SQL =
    "INSERT INTO OPS_QuestionConditionOption (" +
    "\t\t\tQuestionConditionOptionId, " +
    "\t\t\tPosition1, Position2 , TagFieldPosition, " +
    "\t\t\tTextValue, LongValue1, LongValue2, " +
    "\t\t\tDoubleValue1 , DoubleValue2, " +
    "\t\t\tQuestionConditionId, QuestionId) VALUES " +
    "\t(" + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";


    private static final String UPDATE_CONDITION_SQL =
    "UPDATE OPS_QuestionCondition SET"+
    "\t\tConditionName = ?, " +
    "\t\t\tConditionType = ?, " +
    "\t\t\tFilterArray = ?" +
    " WHERE QuestionConditionId = ?";


    private static final String DELETE_CONDITION_SQL =
    "DELETE FROM OPS_QuestionCondition " +
    "WHERE QuestionConditionId = ? ";


    private static final String DELETE_OPTIONS_SQL =
    "DELETE FROM OPS_QuestionConditionOption " +
    "WHERE QuestionConditionId = ? ";

    private static final String SELECT_CONDITION_SQL =
    "SELECT " +
    "\tQuestionConditionId, ConditionName, " +
    "\t\t\tConditionType, FilterArray, QuestionId " +
    "FROM OPS_QuestionCondition " +
    "WHERE QuestionConditionId = ? ";


    private static final String SELECT_OPTIONS_SQL =
    "SELECT " +
    "\tQuestionConditionOptionId, " +
    "\t\t\tPosition1, Position2 , TagFieldPosition, " +
    "\t\t\tTextValue, LongValue1, LongValue2, " +
    "\t\t\tDoubleValue1 , DoubleValue2, " +
    "\t\t\tQuestionConditionId, QuestionId " +
    "FROM OPS_QuestionConditionOption " +
    "WHERE QuestionConditionId = ? ";


    private static final String DELETE_REPORT_FILTER_SQL = "DELETE FROM OPS_ReportFilter_QuestionCond WHERE QuestionConditionId = ?";


    /**
     * Insert a new ResponseConstraint objec into the database.
    */
    @Override
    public void insert(ResponseConstraint item, Connection connection) throws SurveyException
    {
        PreparedStatement statement = null;
        // openedConnection alone decides whether finally closes the connection, so a connection
        // supplied by the caller stays open for its further use.
        boolean openedConnection = false;


        try
        {
            if( connection == null )
            {
                connection = ConnectionPoolManager.openConnection();
                openedConnection = true;
            }

            // Assign a new id to the condition
            item.setLowerBound( SequenceGenerator.nextId(43) );

            // The new id is stored on item before any row is written, so item keeps that id even
            // when the insert below fails.
            statement = connection.prepareStatement( StringTable.get(279262) );
            // QuestionConditionId, 	ConditionName, ConditionType, FilterArray, QuestionId

            // QuestionConditionId
            statement.setLong( 1, item.getLowerBound() );

            // ConditionName
            statement.setString( 2, item.getLabel() );

            // ConditionType
            statement.setInt( 3, item.getSelectionCount() );

            // FilterArray, always null
            statement.setString( 4, null );

            // QuestionId 
            statement.setLong( 5, item.getType() );


            // Exactly one inserted row counts as success. The SurveyException thrown for any
            // other count is caught below and rewrapped with the generic insert message.
            if( statement.executeUpdate() != 1 )
            {
                throw new SurveyException( 2, StringTable.get(279403) );
            }
            // The condition row is written before any option, so a failure inside insertOptions
            // leaves the condition row and any earlier options in the database; this method does
            // not remove them.
            statement.close();
            statement = null;

            // Insert the selection options...
            insertOptions( item.getItems(), item.getLowerBound(), item.getType(), connection );
        }
        catch( Exception e )
        {
            // Every failure leaves as a SurveyException, including the row-count failure
            // above. It carries the statement that was open at that moment, or null once the
            // statement was closed.
            throw new SurveyException( StringTable.get(279562) +  e.toString(), statement );
        }
        finally
        {
            if( statement != null )
            {
                try { statement.close(); }
                catch( Exception ignore ) { logger.warn( StringTable.get(279447) + ignore.getMessage() ); }
            }
            if( openedConnection && connection != null )
            {
                try { connection.close(); }
                catch( Exception ignore ) { logger.warn( StringTable.get(279508) + ignore.getMessage() ); }
            }
        }
    } // insert

    /**
     * Delete the ResponseConstraint object with the given Id from the database.
     @param lowerBound id of the ResponseConstraint to delete.
    */
    @Override
    public void delete(long lowerBound, Connection connection) throws SurveyException
    {
        PreparedStatement statement = null;
        // As in insert, only a connection opened here is closed in finally.
        boolean openedConnection = false;

        try
        {
            if( connection == null )
            {
                connection = ConnectionPoolManager.openConnection();
                openedConnection = true;
            }

            // Options go first, then the condition row, then its report-filter links. Each step
            // runs before the next statement is prepared and no row count is checked, so an id
            // with no rows completes without error, and this method does not roll back earlier
            // deletes when a later one fails.
            deleteOptions( lowerBound, connection );

            statement = connection.prepareStatement( StringTable.get(278979) );
            statement.setLong( 1, lowerBound );
            statement.executeUpdate();
            statement.close();
            statement = null;

            // In case it is used by reports...
            statement = connection.prepareStatement( StringTable.get(279051) );
            statement.setLong(1, lowerBound);
            statement.executeUpdate();
            statement.close();
            statement = null;
        }
        catch( Exception e )
        {
            // A SurveyException from deleteOptions is wrapped again here, behind this method's own
            // message.
            throw new SurveyException( StringTable.get(279231) + e.toString(), statement );
        }
        finally
        {
            if( statement != null )
            {
                try { statement.close(); }
                catch( Exception ignore ) { logger.warn( StringTable.get(279116) + ignore.getMessage() ); }
            }
            if( openedConnection && connection != null )
            {
                try { connection.close(); }
                catch( Exception ignore ) { logger.warn( StringTable.get(279177) + ignore.getMessage() ); }
            }
        }
    } // delete


    /**
     * Get an ResponseConstraint object from the database.
     @param lowerBound id of the ResponseConstraint to fetch.
    */
    @Override
    public ResponseConstraint get(long lowerBound, Connection connection) throws SurveyException
    {
        PreparedStatement statement = null;
        ResultSet results = null;
        boolean openedConnection = false;
        // Options are collected here and attached to the result only when at least one option row
        // is found.
        ArrayList choiceItemList = new ArrayList(10);

        ResponseConstraint item;

        try
        {
            if( connection == null )
            {
                connection = ConnectionPoolManager.openConnection();
                openedConnection = true;
            }

            statement = connection.prepareStatement( StringTable.get(278309) );
            statement.setLong( 1, lowerBound );
            results = statement.executeQuery();

            // Fill properties
            if( results.next() )
            {
                item = new ResponseConstraint();
                // Columns are read by position: 1 becomes lowerBound, 2 the label, 3
                // selectionCount and 5 type; column 4 is not read.
                item.setLowerBound( results.getLong( 1 ) );
                item.setLabel( results.getString( 2 ) );
                item.setSelectionCount( results.getInt( 3 ) );
                item.setType( results.getLong( 5 ) );
            }
            else
            {
                // A missing id throws here, and the catch below wraps it once more with the
                // generic load message.
                throw new SurveyException( 2, 
                    StringTable.get(278453) + lowerBound + StringTable.get(173901) );
            }
            // Closing before the option query lets the same two variables hold it; setting them to
            // null keeps finally from closing them a second time.
            statement.close();
            results.close();
            statement = null;
            results = null;

            //// Get the selection options as well...
            //// QuestionConditionOptionId, Position1, Position2 , TagFieldPosition, TextValue,
            ////LongValue1, LongValue2, DoubleValue1 , DoubleValue2,
            //// QuestionConditionId, QuestionId
            statement = connection.prepareStatement( StringTable.get(278508) );
            statement.setLong( 1, lowerBound );
            results = statement.executeQuery();
            while( results.next() )
            {
                QuestionConditionOption choiceItem = new QuestionConditionOption();
                // Option columns are read by position as well: 1 the option id, 2 to 4 the three
                // positions, 5 the text value.
                choiceItem.setOptionId( results.getLong( 1 ) );
                choiceItem.setPosition1( results.getInt( 2 ) );

                int value = results.getInt( 3 );

                choiceItem.setPosition2( value );
                value = results.getInt( 4 );

                choiceItem.setTagFieldPosition( value );
                choiceItem.setTextValue( results.getString( 5 ) );

                long longValue = results.getLong( 6 );
                // wasNull refers to the column read last, so each check must directly follow its
                // getter. For a NULL column the setter is skipped and the option keeps its own
                // default. This is the read side of the sentinel-to-NULL mapping in insertOptions.
                if( !results.wasNull() )
                {
                    choiceItem.setLongValue1( longValue );
                }

                longValue = results.getLong( 7 );
                if( !results.wasNull() )
                {
                    choiceItem.setLongValue2( longValue );
                }

                double doubleValue = results.getDouble( 8 );
                if( !results.wasNull() )
                {
                    choiceItem.setDoubleValue1( doubleValue );
                }
                doubleValue = results.getDouble( 9 );
                if( !results.wasNull() )
                {
                    choiceItem.setDoubleValue2( doubleValue );
                }
                choiceItemList.add( choiceItem );
            }

            // With no option rows setItems is never called, so the result keeps whatever item list
            // a new ResponseConstraint starts with.
            if( choiceItemList.size() > 0 )
            {
                item.setItems( choiceItemList );
            }

            statement.close();
            results.close();
            statement = null;
            results = null;
        }
        catch( Exception e )
        {
            // Every failure here, including the missing-id case, leaves as one SurveyException.
            throw new SurveyException( StringTable.get(278942) + e.toString(), statement );
        }
        finally
        {
            if( results != null )
            {
             try { results.close(); }
             catch( Exception ignore ) { logger.warn( StringTable.get(278756) + ignore.getMessage() ); }
            }
            if( statement != null )
            {
                try { statement.close(); }
                catch( Exception ignore ) { logger.warn( StringTable.get(278815) + ignore.getMessage() ); }
            }
            if( openedConnection && connection != null )
            {
                try { connection.close(); }
                catch( Exception ignore ) { logger.warn( StringTable.get(278882) + ignore.getMessage() ); }
            }
        }
        // item is always assigned when control reaches this line, because the no-row branch
        // throws.
        return item;
    } // get


    /**
     * Update a ResponseConstraint object in the database.
    */
    @Override
    public void update(ResponseConstraint item, Connection connection) throws SurveyException
    {
        PreparedStatement statement = null;
        boolean openedConnection = false;
        try
        {
            if( connection == null )
            {
                connection = ConnectionPoolManager.openConnection();
                // Only a connection opened here is closed in finally.
                openedConnection = true;
            }
            // Update
            statement = connection.prepareStatement( StringTable.get(278039) );

            // ConditionName, ConditionType, FilterArray
            statement.setString( 1, item.getLabel() );
            // Parameters bind name, type and the always-null FilterArray in that order; parameter
            // 4, the condition id, selects the row.
            statement.setInt( 2, item.getSelectionCount() );
            statement.setString( 3, null );

            // QuestionConditionId
            statement.setLong( 4, item.getLowerBound() );

            // The updated row count is not checked, so an id with no condition row still has its
            // options deleted and inserted again below.
            statement.executeUpdate();

            // Delete allthe old options, then insert the new ones...
            deleteOptions( item.getLowerBound(), connection );

            // Options are replaced as a whole: every old row is deleted and each current element
            // gets a fresh id, so ids held on the options before the call change. A null or empty
            // list leaves the condition with no options.
            insertOptions( item.getItems(), item.getLowerBound(), item.getType(), connection );
        }
        catch( Exception e )
        {
            throw new SurveyException( StringTable.get(278278) + e.toString(), statement );
        }
        finally
        {
            // The update statement is still open at this point, having stayed open while the
            // option helpers ran on the same connection.
            if( statement != null )
            {
                try { statement.close(); }
                catch( Exception ignore ) { logger.warn( StringTable.get(278163) + ignore.getMessage() ); }
            }
            if( openedConnection && connection != null )
            {
                try { connection.close(); }
                catch( Exception ignore ) { logger.warn( StringTable.get(278224) + ignore.getMessage() ); }
            }
        }
    } // update


    // INTERNAL helper to cleanup
    private void deleteOptions( long lowerBound, Connection connection ) throws SurveyException
    {
        // Needs a non-null connection, which every caller supplies, and never closes it. The
        // deleted row count is ignored, so zero matching rows is not an error.
        PreparedStatement statement = null;

        try
        {
            statement = connection.prepareStatement( StringTable.get(277862) );
            statement.setLong( 1, lowerBound );
            statement.executeUpdate();
            statement.close();
            statement = null;
        }
        catch( Exception e )
        {
            // The statement is non-null here only when prepare or execute failed.
            throw new SurveyException( StringTable.get(278001) + e.toString(), statement );
        }
        finally
        {
            if( statement != null )
            {
                try { statement.close(); }
                catch( Exception ignore ) { logger.warn( StringTable.get(277933) + ignore.getMessage() ); }
            }
        }
    } // deleteOptions


    // INTERNAL helper for select options
    private void insertOptions( ArrayList list, long lowerBound, long type, Connection connection )
        throws SurveyException
    {
        // Uses the caller's connection and never closes it.
        PreparedStatement statement = null;

        try
        {
            // A null or empty list returns at once; finally still runs but has no statement to
            // close.
            if( list == null || list.size() == 0 )
            {
                return;
            }

            for( int index = 0; index < list.size(); index++ )
            {
                // Elements must be QuestionConditionOption. Anything else fails the cast and is wrapped as a
                // SurveyException. Each element's id is overwritten, so the caller's objects
                // see the new ids.
                QuestionConditionOption item = (QuestionConditionOption)list.get( index );

                //// Insert
                //// QuestionConditionOptionId, Position1, Position2 , TagFieldPosition, TextValue,
                ////LongValue1, LongValue2, DoubleValue1 , DoubleValue2,
                //// QuestionConditionId, QuestionId

                item.setOptionId( SequenceGenerator.nextId(44) );

                // Each option prepares its own statement and closes it before the next, so at most
                // one is open at a time. A failure partway leaves rows for earlier options in
                // place.
                statement = connection.prepareStatement( INSERT_OPTION_SQL );
                statement.setLong( 1, item.getOptionId() );
                statement.setInt( 2, item.getPosition1() );
                statement.setInt( 3, item.getPosition2() );
                statement.setInt( 4, item.getTagFieldPosition() );
                statement.setString( 5, item.getTextValue() );

                // Long.MIN_VALUE in LongValue1 is written as NULL; any other value, such as 5 or
                // -1, is written as a number. Reading NULL back in get skips the setter, so the
                // option keeps its own default.
                if( item.getLongValue1() > Long.MIN_VALUE )
                {
                    statement.setLong( 6, item.getLongValue1() );
                }
                else
                {
                    statement.setNull( 6, Types.BIGINT );
                }

                // For LongValue2 the sentinel is Long.MAX_VALUE: every value below it is stored,
                // and only Long.MAX_VALUE becomes NULL.
                if( item.getLongValue2() < Long.MAX_VALUE )
                {
                    statement.setLong( 7, item.getLongValue2() );
                }
                else
                {
                    statement.setNull( 7, Types.BIGINT );
                }

                // Double.MIN_VALUE is Java's smallest positive double, about 4.9e-324, so only
                // that exact value becomes NULL; 0.0 and negative numbers are stored as given.
                if( item.getDoubleValue1() != Double.MIN_VALUE )
                {
                    statement.setDouble( 8, item.getDoubleValue1() );
                }
                else
                {
                    statement.setNull( 8, Types.DOUBLE );
                }

                // Double.MAX_VALUE is written as NULL for DoubleValue2 in the same way; any
                // smaller value is stored.
                if( item.getDoubleValue2() != Double.MAX_VALUE )
                {
                    statement.setDouble( 9, item.getDoubleValue2() );
                }
                else
                {
                    statement.setNull( 9, Types.DOUBLE );
                }

                // The last two parameters tie the row to its condition id and to type, which goes
                // into the QuestionId column.
                statement.setLong( 10, lowerBound );
                statement.setLong( 11, type );
                statement.executeUpdate();

                statement.close();
                statement = null;
            }
        }
        catch( Exception e )
        {
            throw new SurveyException( StringTable.get(277825) + e.toString(), statement );
        }
        finally
        {
            if( statement != null )
            {
                try { statement.close(); }
                catch( Exception ignore ) { logger.warn( StringTable.get(277758) + ignore.getMessage() ); }
            }
        }
    } // insert options
} // ConditionDao
