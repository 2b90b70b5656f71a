/*
 * Loads and stores question validators through JDBC, using the OPS_Validator table for the
 * validator rows and a separate key-value attribute table for their translations. findAnswers
 * selects the rows for one question, turns the type code in each row into a concrete validator
 * class, copies the columns into it, and then loads that row's attributes into a map. saveAnswers
 * inserts each validator through insertValidator, which allocates a new id, writes the row and
 * then calls insertAttributes. saveAnswer updates an existing row and replaces its attributes, and
 * deleteAnswers removes the attributes of each matching validator before removing the validators.
 * Every public and private method opens a pooled connection only when given null and closes only a
 * connection it opened itself, so helpers called with the caller's connection share it.
 */
package app.survey.store;

import strings.StringTable;
import com.bridalix.survey.business.CheckboxCountValidator;
import com.bridalix.survey.business.MatrixRuleValidator;
import com.bridalix.survey.business.NonNegativeValidator;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionValidator;
import com.bridalix.survey.business.QuestionValidator2;
import com.bridalix.survey.business.QuestionValidator3;
import com.bridalix.survey.business.SumValidator;
import com.bridalix.survey.business.ValidationRule;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.util.Logger;
import errors.AnswerDao;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Saves and loads question validators.
 */
public class ValidatorDao implements AnswerDao {
	/**
	 * Shared by every method to log close failures and odd row counts instead of throwing them
	 * from finally blocks.
	 */
	private static final Logger logger = Logger.getLogger( StringTable.get( 3181 ) );

	/**
	 * Holds eighteen placeholders; insertValidator binds them in this column order, with the new
	 * id first and QuestionId last.
	 */
	private static final String INSERT_VALIDATOR = 
			"INSERT INTO OPS_Validator (ValidatorId, TargetType, ValidatorType, TargetIndex1, " +
			"TargetIndex2, TargetIndex3, TargetIndex4, LongTargetIndex, TargetId, LongValue1, " +
			"LongValue2, TextValue, BigTextValue, DoubleValue1, DoubleValue2, Description, ErrorMessage, QuestionId) " +
			" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * The first seventeen placeholders are the SET columns in order, and the eighteenth matches
	 * ValidatorId in the WHERE clause.
	 */
	private static final String UPDATE_VALIDATOR =
			"UPDATE OPS_Validator SET" +
			"\tTargetType = ?, ValidatorType = ?, TargetIndex1 = ?, TargetIndex2 = ?, TargetIndex3 = ?, TargetIndex4 = ?, LongTargetIndex = ?, " +
			"TargetId = ?, LongValue1 = ?, LongValue2 = ?, TextValue = ?, BigTextValue = ?,  DoubleValue1 = ?, DoubleValue2 = ?, " +
			"Description = ?, ErrorMessage = ?, QuestionId = ? WHERE ValidatorId = ?";

	/**
	 * findAnswers reads the seventeen selected columns by position, so changing their order here
	 * changes which setter each value reaches; the ORDER BY fixes the order of the returned list.
	 */
	private static final String SELECT_VALIDATORS = 
			"SELECT ValidatorId, TargetType, ValidatorType, TargetIndex1, TargetIndex2, TargetIndex3, TargetIndex4, LongTargetIndex, TargetId, " +
			"LongValue1, LongValue2, TextValue, BigTextValue, DoubleValue1, DoubleValue2, Description, ErrorMessage FROM OPS_Validator " +
			"WHERE QuestionId = ? ORDER BY TargetType, ValidatorType, TargetIndex1, TargetIndex2, TargetIndex3, TargetIndex4, LongTargetIndex";
	
	private static final String DELETE_VALIDATORS =
			"DELETE FROM OPS_Validator WHERE QuestionId = ?";

	/**
	 * Returns the key in column 1 and the value in column 2 for one validator id.
	 */
	private static final String SELECT_ATTRIBUTES =
			"SELECT AttributeKey, AttributeValue FROM OPS_ValidatorAttribute WHERE ValidatorId = ? ";

	private static final String DELETE_ATTRIBUTES =
			"DELETE FROM OPS_ValidatorAttribute WHERE ValidatorId = ?";

	/**
	 * The four placeholders are the new attribute id, the owning validator id, the key and the
	 * value.
	 */
	private static final String INSERT_ATTRIBUTE =
			"INSERT INTO OPS_ValidatorAttribute (ValidatorAttributeId, ValidatorId, \t\tAttributeKey, AttributeValue) VALUES\t(?, ?, ?, ?) ";




	/**
	 * Returns one QuestionValidator2 for each row of the question whose type code is known, or an
	 * empty list when there are none; visitId and visitType reach only the plugin validator.
	 */
	public ArrayList findAnswers(Question question, long visitId, int visitType, Connection connection) throws SurveyException
	{
		PreparedStatement statement, answerStatement;
		statement = answerStatement = null;
		ResultSet rs;
		ResultSet ars;
		rs = ars = null;

		ArrayList validators = new ArrayList(10);
		QuestionValidator2 validator = null;
		// True only when this method opened the connection, so a caller's connection is never
		// closed here.
		boolean closeConnection = false;

		try
		{
			if( connection == null )
			{
				closeConnection = true;
				connection = ConnectionPoolManager.openConnection();
			}
			
			statement = connection.prepareStatement( SELECT_VALIDATORS );
			statement.setLong( 1, question.getQuestionId() );
			rs = statement.executeQuery();
			while( rs.next() )
			{
				// Positions 1 to 12 follow the column order of SELECT_VALIDATORS; positions 13 to
				// 17 are read further down.
				long dbId = rs.getLong( 1 );
				int tt = rs.getInt( 2 );
				int vt = rs.getInt( 3 );
				int i1 = rs.getInt( 4 );
				int i2 = rs.getInt( 5 );
				int i3 = rs.getInt( 6 );
				int i4 = rs.getInt( 7 );
				long l =  rs.getLong( 8 );
				String targetId = rs.getString( 9 );
				long v1 = rs.getLong( 10 );
				long v2 = rs.getLong( 11 );
				String textValue = rs.getString( 12 );
				// The TargetType column chooses the class; for example a row with code 6 becomes a
				// SumValidator built from its id, this code and the ValidatorType code.
				switch( tt )
				{
					case( 1 ):
						validator = new QuestionValidator( dbId, tt, vt );
						break;
					case( 2 ):
						validator = new ValidationRule( dbId, tt, vt );
						break;
					case( 3 ):
						validator = new CheckboxCountValidator( dbId, tt, vt );
						break;
					case( 4 ):
						validator = new NonNegativeValidator( dbId, tt, vt );
						break;
					case( 5 ):
						validator = new MatrixRuleValidator( dbId, tt, vt );
						break;
					case( 6 ):
						validator = new SumValidator( dbId, tt, vt );
						break;
					case( 7 ):
						validator = new QuestionValidator3( dbId, tt, vt );
						break;
					case( 8 ):
						// Only the plugin validator also gets the TextValue column and the visit
						// context in its constructor.
						validator = new ValidatorPlugin( dbId, tt, vt, textValue, visitId, visitType );
						break;
					default:
						// Only type codes 1 to 8 pick a validator class; any other code logs
						// a warning and the row is skipped.
						logger.warn( StringTable.get( 129358 ) + tt );
						continue;
				}
				// The columns are mapped so that insertValidator and saveAnswer write them back
				// from the same getters: TargetIndex1 to min count, LongTargetIndex to range
				// start, TargetId to format, and so on.
				validator.setMinCount( i1 );
				validator.setMaxCount( i2 );
				validator.setPrecision( i3 );
				validator.setScale( i4 );
				validator.setRangeStart( l );
				validator.setFormat( targetId );
				validator.setRangeEnd( v1 );
				validator.setOffset( v2 );
				validator.setTextValue( textValue );
				validator.setPattern( rs.getString( 13 ) );
				validator.setLowerBound( rs.getDouble( 14 ) );
				validator.setUpperBound( rs.getDouble( 15 ) );
				validator.setRegex( rs.getString( 16 ) );
				validator.setErrorText( rs.getString( 17 ) );
				
				// Set tag ID for fields in the question.
				fillTagId( question, validator );

				// Read the validator attribute values.
				answerStatement = connection.prepareStatement( StringTable.get( 129409 ) );
				// Attributes are looked up by this row's own validator id, one query per
				// validator.
				answerStatement.setLong( 1, dbId );
				ars = answerStatement.executeQuery();
				// Keys are attribute keys; if a key repeats, the later row's value replaces the
				// earlier one.
				HashMap ht = new HashMap();
				while( ars.next() )
				{
					ht.put( ars.getString( 1 ), ars.getString( 2 ) );
				}
				validator.setTranslations( ht );
				validators.add( validator );
				
				// Each inner result set and statement is closed and set to null before the next
				// row prepares new ones, so the finally block closes only those still open after
				// an exception.
				ars.close();
				ars = null;
				answerStatement.close();
				answerStatement = null;
			}
		}
		catch( SQLException e )
		{
			// Both statements go into the exception; either may be null, depending on how far the
			// loop got.
			throw new SurveyException( StringTable.get( 129496 ) + e.toString(), statement, answerStatement );
		}
		finally
		{
			// Each close sits in its own try so one failing close is logged and does not stop the
			// others or hide the original exception.
			if( rs != null ) try { rs.close(); } catch( SQLException e ) { logger.warn( StringTable.get( 129526 ) + e.toString() ); }
			if( ars != null ) try { ars.close(); } catch( SQLException e ) { logger.warn( StringTable.get( 129526 ) + e.toString() ); }
			if( statement != null ) try { statement.close(); } catch( SQLException e ) { logger.warn( StringTable.get( 129579 ) + e.toString() ); }
			if( answerStatement != null ) try { answerStatement.close(); } catch( SQLException e ) { logger.warn( StringTable.get( 129579 ) + e.toString() ); }
			if( closeConnection && connection != null ) try { connection.close(); } catch( SQLException e ) { logger.warn( StringTable.get( 129639 ) + e.toString() ); }
		}
		
		return validators;
	}

	
	/**
	 * Inserts every validator in the list.
	 *  
	 * @see AnswerDao#saveAnswers
	 */
	public void saveAnswers(ArrayList answers, long visitId, Connection connection) throws SurveyException
	{
		// Each element must be a QuestionValidator2, or the cast throws ClassCastException; when
		// connection is null, each insert opens and closes its own connection.
		for( int i = 0; i < answers.size(); ++i )
		{
			insertValidator( (QuestionValidator2) answers.get( i ), visitId, connection );
		}
	}
	
	
	/**
	 * @see AnswerDao#deleteAnswers
	 */
	public void deleteAnswers( long visitId, Connection connection ) throws SurveyException
	{
		PreparedStatement statement = null;
		ResultSet rs = null;
		boolean closeConnection = false;
		
		try
		{
			// Open a connection if none was provided.
			if( connection == null )
			{
				closeConnection = true;
				connection = ConnectionPoolManager.openConnection();
			}
			
			// First delete all the attributes.
			statement = connection.prepareStatement( SELECT_VALIDATORS );
			// The value passed as visitId fills the QuestionId placeholder of the shared select.
			statement.setLong( 1, visitId );
			rs = statement.executeQuery();
			while( rs.next() )
			{
				long dbId = rs.getLong( 1 );
				// Attributes of every matched validator are removed first, one call per row, on
				// this same connection.
				deleteAttributes( dbId, connection );
			}
			// Closing and clearing here lets the statement variable be reused for the second step
			// while the finally block still closes whatever is open.
			rs.close();
			rs = null;
			statement.close();
			statement = null;

			// Then delete the validators.
			statement = connection.prepareStatement( StringTable.get( 129101 ) );
			statement.setLong( 1, visitId );
			statement.execute();
		}
		catch( SQLException e )
		{
			throw new SurveyException( StringTable.get( 129148 ) + e.toString(), statement );
		}
		finally
		{
			if( rs != null ) try { rs.close(); } catch( Exception e ) { logger.warn( StringTable.get( 129181 ) + e.getMessage() ); }
			if( statement != null ) try { statement.close(); } catch( SQLException e ) { logger.warn( StringTable.get( 129237 ) + e.toString() ); }
			if( closeConnection && connection != null ) try { connection.close(); } catch( SQLException e ) { logger.warn( StringTable.get( 129301 ) + e.toString() ); }
		}
	}


	/**
	 * @see AnswerDao#saveAnswer
	 */
	public void saveAnswer( QuestionValidator2 validator, long visitId, Connection connection ) throws SurveyException
	{
		PreparedStatement statement;
		statement = null;
		boolean closeConnection = false;

		try
		{
			// Open a connection if none was provided.
			if( connection == null )
			{
				closeConnection = true;
				connection = ConnectionPoolManager.openConnection();
			}
			
			// Parameters 1 to 16 come from the same getters insertValidator uses, with visitId in
			// 17 and the validator's getQuestionId value matching ValidatorId in 18.
			statement = connection.prepareStatement( UPDATE_VALIDATOR );

			statement.setInt( 1, validator.getDataLength() );
			statement.setInt( 2, validator.getDataType() );
			statement.setInt( 3, validator.getMinCount() );
			statement.setInt( 4, validator.getMaxCount() );
			statement.setInt( 5, validator.getPrecision() );
			statement.setInt( 6, validator.getScale() );
			statement.setLong( 7, validator.getRangeStart() );
			statement.setString( 8, validator.getFormat() );
			statement.setLong( 9, validator.getRangeEnd() );
			statement.setLong( 10, validator.getOffset() );
			statement.setString( 11, validator.getTextValue() );
			statement.setString( 12, validator.getPattern() );
			statement.setDouble( 13, validator.getLowerBound() );
			statement.setDouble( 14, validator.getUpperBound() );
			statement.setString( 15, validator.getRegex() );
			statement.setString( 16, validator.getErrorMessage() );
			statement.setLong( 17, visitId );
			statement.setLong( 18, validator.getQuestionId() );
			
			// A count other than one only logs a warning; no exception is thrown and the
			// attributes are still rewritten.
			int i = statement.executeUpdate();

			// We should have only one record to update.
			if( i != 1 )
				logger.warn( StringTable.get( 128864 ) + validator.getQuestionId() + StringTable.get( 128904 ) + 
						visitId + StringTable.get( 128919 ) );

			// Attributes are replaced rather than merged: all rows under the id are deleted, then
			// the current translations map is inserted, so an empty or null map leaves none.
			deleteAttributes( validator.getQuestionId(), connection );
			insertAttributes( validator, connection );
		}
		catch( SQLException e )
		{
			throw new SurveyException( StringTable.get( 128957 ) + e.toString(), statement );
		}
		finally
		{
			if( statement != null ) try { statement.close(); } catch( SQLException e ) { logger.warn( StringTable.get( 128987 ) + e.toString() ); }
			if( closeConnection && connection != null ) try { connection.close(); } catch( SQLException e ) { logger.warn( StringTable.get( 129048 ) + e.toString() ); }
		}
	}
	
	
	/**
	 * Inserts a new validator row and its attributes.
	 */
	private void insertValidator( QuestionValidator2 validator, long visitId, Connection connection ) throws SurveyException
	{
		PreparedStatement statement;
		statement = null;
		boolean closeConnection = false;

		try
		{
			// Open a connection if none was provided.
			if( connection == null )
			{
				closeConnection = true;
				connection = ConnectionPoolManager.openConnection();
			}
			
			// The new row id comes from SequenceIdAllocator and is stored back through
			// setQuestionId, because insertAttributes reads getQuestionId to link the attribute
			// rows to this row.
			long dbId = SequenceIdAllocator.nextId( connection, 18 );
			validator.setQuestionId( dbId );
			statement = connection.prepareStatement( INSERT_VALIDATOR );
			statement.setLong( 1, dbId );
			statement.setInt( 2, validator.getDataLength() );
			statement.setInt( 3, validator.getDataType() );
			statement.setInt( 4, validator.getMinCount() );
			statement.setInt( 5, validator.getMaxCount() );
			statement.setInt( 6, validator.getPrecision() );
			statement.setInt( 7, validator.getScale() );
			statement.setLong( 8, validator.getRangeStart() );
			statement.setString( 9, validator.getFormat() );
			statement.setLong( 10, validator.getRangeEnd() );
			statement.setLong( 11, validator.getOffset() );
			statement.setString( 12, validator.getTextValue() );
			statement.setString( 13, validator.getPattern() );
			statement.setDouble( 14, validator.getLowerBound() );
			statement.setDouble( 15, validator.getUpperBound() );
			statement.setString( 16, validator.getRegex() );
			statement.setString( 17, validator.getErrorMessage() );
			statement.setLong( 18, visitId );
			
			int i = statement.executeUpdate();

			// We should have inserted exactly one row.
			if( i != 1 )
				throw new SurveyException( 2, StringTable.get( 128648 ) );

			// Runs on the same connection, so attributes are written only after the validator row
			// exists.
			insertAttributes( validator, connection );
		}
		catch( SQLException e )
		{
			throw new SurveyException( StringTable.get( 128723 ) + e.toString(), statement );
		}
		finally
		{
			if( statement != null ) try { statement.close(); } catch( SQLException e ) { logger.warn( StringTable.get( 128752 ) + e.toString() ); }
			if( closeConnection && connection != null ) try { connection.close(); } catch( SQLException e ) { logger.warn( StringTable.get( 128812 ) + e.toString() ); }
		}
	}
	

	/**
	 * Save translations and other possible key-value type things here.
	 * 
	 * @param validator
	 * @param connection
	 * @throws SurveyException
	 */
	private void insertAttributes( QuestionValidator2 validator, Connection connection ) throws SurveyException
	{
		PreparedStatement statement;
		statement = null;
		boolean closeConnection = false;

		try
		{
			// Open a connection if none was provided.
			if( connection == null )
			{
				closeConnection = true;
				connection = ConnectionPoolManager.openConnection();
			}

			// Counts inserted attribute rows across all entries; for example three entries that
			// each insert one row give 3.
			int i = 0;
			HashMap ht = validator.getTranslations();
			// A null or empty map inserts nothing and is not an error.
			if( ht != null && ht.size() > 0 )
			{
				// Keys are copied to an array before the loop, and each key and value is cast to
				// String, so any other type throws ClassCastException.
				Object[] keys = ht.keySet().toArray();
				for( int f = 0; f < keys.length; ++f )
				{
					String language = (String) keys[ f ];
					String translation = (String) ht.get( language );
					// A statement is prepared and closed for each entry, and each entry gets its
					// own id from the allocator.
					statement = connection.prepareStatement( StringTable.get( 128260 ) );
					statement.setLong( 1, SequenceIdAllocator.nextId( connection, 48 ) );
					statement.setLong( 2, validator.getQuestionId() );
					statement.setString( 3, language );
					statement.setString( 4, translation );
					i += statement.executeUpdate();
					statement.close();
					statement = null;
				}
				// Throws only when there were entries but no rows were written.
				if( i == 0 )
					throw new SurveyException( 2, StringTable.get( 128384 ) );
			}
		}
		catch( SQLException e )
		{
			throw new SurveyException( StringTable.get( 128480 ) + e.toString(), statement );
		}
		finally
		{
			if( statement != null ) try { statement.close(); } catch( SQLException e ) { logger.warn( StringTable.get( 128518 ) + e.toString() ); }
			if( closeConnection && connection != null ) try { connection.close(); } catch( SQLException e ) { logger.warn( StringTable.get( 128587 ) + e.toString() ); }
		}
	}
	

	/**
	 * Delete the attributes for given validator.
	 * 
	 * @param validatorId ID of the validator
	 * @param connection Database connection
	 * @throws SurveyException
	 */
	private void deleteAttributes( long validatorId, Connection connection ) throws SurveyException
	{
		// Removes all attribute rows under the given id; finding none is not an error.
		PreparedStatement statement = null;
		boolean closeConnection = false;

		try
		{
			// Open a connection if none was provided.
			if( connection == null )
			{
				closeConnection = true;
				connection = ConnectionPoolManager.openConnection();
			}
			
			statement = connection.prepareStatement( StringTable.get( 128022 ) );
			statement.setLong( 1, validatorId );
			statement.execute();
		}
		catch( SQLException e )
		{
			throw new SurveyException( StringTable.get( 128079 ) + e.toString(), statement );
		}
		finally
		{
			if( statement != null ) try { statement.close(); } catch( SQLException e ) { logger.warn( StringTable.get( 128121 ) + e.toString() ); }
			if( closeConnection && connection != null ) try { connection.close(); } catch( SQLException e ) { logger.warn( StringTable.get( 128194 ) + e.toString() ); }
		}
	}


	/**
	 * Assign the tag name for those validators that target a field in the question.
	 */
	private void fillTagId( Question question, QuestionValidator2 validator )
	{
		// Only in-text validators get a tag; any other validator is left unchanged.
		if( !validator.isIntextValidator() )
			return;
		
		// The min count, read from the TargetIndex1 column, is used here as the index of a tag
		// field in the question.
		int fieldIndex = validator.getMinCount();
		// A format already set is kept; for example index 2 on a question with three tag fields
		// takes field 2's tag string, while index 3 or -1 is skipped.
		if(  0 <= fieldIndex && fieldIndex < question.getTagFieldCount() && validator.getFormat() == null )
		{
			QuestionTagField field = question.getTagFieldAt( fieldIndex );
			if( field != null )
			{
				// A field slot that holds null leaves the format null.
				validator.setFormat( field.getTagString() );
			}
		}
	}
}
