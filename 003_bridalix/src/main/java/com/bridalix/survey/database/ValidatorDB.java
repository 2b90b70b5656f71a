/*
 * Loads and saves the validators attached to a question, using two tables: OPS_Validator holds one
 * row per validator, keyed by question id, and OPS_ValidatorAttribute holds key/value rows keyed
 * by validator id. Loading reads a question's validator rows in a fixed order and builds a
 * subclass for each from its target type code. It copies the columns into that object, fills a
 * missing target id from the question's tag fields, and then loads the attribute map. Storing
 * takes a fresh id from SequenceManager, inserts the row and then its attributes. Updating
 * rewrites the row and replaces the attributes, and deleting removes attributes before validator
 * rows. Every method opens and closes its own pooled connection when given null, leaves a caller's
 * connection open, and passes its connection on to the helpers it calls.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorDropdown;
import com.bridalix.survey.business.ValidatorEssay;
import com.bridalix.survey.business.ValidatorMatrix;
import com.bridalix.survey.business.ValidatorMultiple;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.business.ValidatorRating;
import com.bridalix.survey.business.ValidatorText;
import com.bridalix.survey.persistence.ExtrasPersistence;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 Manages database access to Validator objects in Questions.
 */
public class ValidatorDB implements ExtrasPersistence
{

	/**
	 * Shared by all instances; it only records warnings for failures that are logged rather than
	 * thrown, such as close errors, unknown target types and updates that touch no row.
	 */
	protected static Logger log = Logger.getLogger(ValidatorDB.class.getName());
	// Queries
	private static final String INSERT_VALIDATOR_SQL =
		"INSERT INTO OPS_Validator " +
		"(ValidatorId, TargetType, ValidatorType, TargetIndex1, TargetIndex2, TargetIndex3, TargetIndex4, LongTargetIndex, " +
		"TargetId, LongValue1, LongValue2, TextValue, BigTextValue, " +
		"DoubleValue1, DoubleValue2, Description, ErrorMessage, QuestionId)  " +
		"VALUES (?, ?, ?, ?, ?, ?, ?, ?" +
		", ?, ?, ?, ?, ?" +
		", ?, ?, ?, ?, ?)";

	/**
	 * The parameter order differs from the insert: ValidatorId is the 18th and last parameter
	 * here, as the WHERE key, while the insert binds it first, so the two binding blocks cannot be
	 * swapped.
	 */
	private static final String UPDATE_VALIDATOR_SQL =
		"UPDATE OPS_Validator SET" +
		"\tTargetType = ?, ValidatorType = ?, TargetIndex1 = ?, TargetIndex2 = ?, TargetIndex3 = ?, TargetIndex4 = ?, " +
		"LongTargetIndex = ?, TargetId = ?, LongValue1 = ?, LongValue2 = ?, TextValue = ?, BigTextValue = ?, " +
		" DoubleValue1 = ?, DoubleValue2 = ?, Description = ?, ErrorMessage = ?, QuestionId = ? WHERE ValidatorId = ?";

	/**
	 * getValidators reads these columns by position (1 to 17), so adding or reordering a column
	 * means changing every rs.getXxx index there. deleteValidators reuses this query but reads
	 * only column 1.
	 */
	private static final String SELECT_VALIDATORS_SQL =
		"SELECT ValidatorId, TargetType, ValidatorType, TargetIndex1, TargetIndex2, TargetIndex3, TargetIndex4, " +
		"LongTargetIndex, TargetId, LongValue1, LongValue2, TextValue, BigTextValue, " +
		"DoubleValue1, DoubleValue2, Description, ErrorMessage " +
		"FROM OPS_Validator " +
		"WHERE QuestionId = ? " +
		"ORDER BY TargetType, ValidatorType, TargetIndex1, TargetIndex2, TargetIndex3, TargetIndex4, LongTargetIndex, TargetId";

	/**
	 * Removes only OPS_Validator rows, so deleteValidators must clear each validator's attribute
	 * rows with DELETE_VALIDATOR_ATTRIBUTES_SQL before running it.
	 */
	private static final String DELETE_VALIDATORS_SQL =
		"DELETE FROM OPS_Validator " +
		"WHERE QuestionId = ?";

	// Now the validator attributes:
	private static final String SELECT_VALIDATOR_ATTRIBUTES_SQL =
		"SELECT AttributeKey, AttributeValue " +
		"FROM OPS_ValidatorAttribute " +
		"WHERE ValidatorId = ? ";

	private static final String DELETE_VALIDATOR_ATTRIBUTES_SQL =
		"DELETE FROM OPS_ValidatorAttribute " +
		"WHERE ValidatorId = ?";

	/**
	 * ValidatorAttributeId is not generated by the database; storeValidatorAttributes supplies a
	 * new SequenceManager id for every row.
	 */
	private static final String INSERT_VALIDATOR_ATTRIBUTE_SQL =
		"INSERT INTO OPS_ValidatorAttribute (ValidatorAttributeId, ValidatorId, " +
		"\t\tAttributeKey, AttributeValue) VALUES" +
		"\t(?, ?, ?, ?) ";

	/**
	 Creates a new ValidatorDB object.
	 */
	public ValidatorDB()
	{
		super();
	}

	/**
	 * Returns a raw list of Validator subclasses for the question, in the order set by
	 * SELECT_VALIDATORS_SQL. The list is empty when the question has no rows. contextId and
	 * contextType are passed only to ValidatorPlugin.
	 */
	@Override
	public ArrayList getValidators(Question question, long contextId, int contextType, Connection con) throws PersistenceException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement prop_stmt = null;
		ResultSet prop_rs = null;

		ArrayList validators = new ArrayList(10);

		Validator v = null;
		// True only when this call obtained the connection itself; the finally block closes the
		// connection only in that case, so a caller's connection survives the call.
		boolean myConnection = false;
		try
		{
			if (con == null)
			{
				myConnection = true;
				con = ConnectionPool2.getConnection();
			}
			// get the validator:
			stmt = con.prepareStatement(SELECT_VALIDATORS_SQL);

			stmt.setLong(1, question.getQuestionId());
			rs = stmt.executeQuery();

			while (rs.next())
			{
				// Retrieve the information for a single validator:
				long validatorId = rs.getLong(1);

				// type is the target type code that picks the subclass below, and vtype is the
				// validator type code passed unchanged to each constructor.
				int type = rs.getInt(2);
				int vtype = rs.getInt(3);
				int ti1 = rs.getInt(4);
				int ti2 = rs.getInt(5);
				int ti3 = rs.getInt(6);
				int ti4 = rs.getInt(7);
				long longTargetIndex = rs.getLong(8);
				String targetId = rs.getString(9);
				long longValue1 = rs.getLong(10);
				long longValue2 = rs.getLong(11);
				String textValue = rs.getString(12);

				// Instantiate the corresponding subclass by target type:
				switch (type)
				{
				// Target type codes map one-to-one to subclasses; for example, a row with
				// TargetType 5 becomes a ValidatorMatrix.
				case 1:
					v = new ValidatorNumeric(validatorId, type, vtype);
					break;
				case 2:
					v = new ValidatorText(validatorId, type, vtype);
					break;
				case 3:
					v = new ValidatorMultiple(validatorId, type, vtype);
					break;
				case 4:
					v = new ValidatorRating(validatorId, type, vtype);
					break;
				case 5:
					v = new ValidatorMatrix(validatorId, type, vtype);
					break;
				case 6:
					v = new ValidatorEssay(validatorId, type, vtype);
					break;
				case 7:
					v = new ValidatorDropdown(validatorId, type, vtype);
					break;
				case 8:
					// Only the plugin subclass gets the TextValue column and the load context in
					// its constructor; the same textValue is also set through setTextValue below,
					// as for every other type.
					v = new ValidatorPlugin(validatorId, type, vtype, textValue, contextId, contextType);
					break;
				// Unknown codes are logged and the row is skipped by continue: no object is built,
				// its attributes are not queried and nothing is added to the list.
				default:
					log.warn("ValidatorDB.getValidators(): Unknown target type: " + type);
					continue;
				}
				v.setTargetIndex1(ti1);
				v.setTargetIndex2(ti2);
				v.setTargetIndex3(ti3);
				v.setTargetIndex4(ti4);
				v.setLongTargetIndex(longTargetIndex);
				v.setTargetId(targetId);
				v.setLongValue1(longValue1);
				v.setLongValue2(longValue2);
				v.setTextValue(textValue);
				// Columns 13 to 17 are read straight into the setters rather than into locals;
				// their indexes must match the SELECT column order.
				v.setBigTextValue(rs.getString(13));
				v.setDoubleValue1(rs.getDouble(14));
				v.setDoubleValue2(rs.getDouble(15));
				v.setDescription(rs.getString(16));
				v.setErrorMessage(rs.getString(17));

				// Runs after setTargetId, so a TargetId stored in the database wins and the
				// question's tag only fills a null one.
				applyQuestionTag(question, v);

				// Now we load the attributes for the validator:
				prop_stmt = con.prepareStatement(SELECT_VALIDATOR_ATTRIBUTES_SQL);
				// The attribute statement is prepared once per validator row, inside the outer
				// loop, while the outer ResultSet is still open on the same connection.
				prop_stmt.setLong(1, validatorId);
				prop_rs = prop_stmt.executeQuery();

				// If the table holds duplicate AttributeKey rows for one validator, the later row
				// overwrites the earlier one in this map.
				java.util.HashMap attrs = new java.util.HashMap();
				while (prop_rs.next())
				{
					String akey = prop_rs.getString(1);
					String avalue = prop_rs.getString(2);
					attrs.put(akey, avalue);
				}
				v.setAttributes(attrs);

				validators.add(v);

				// Closed at the end of each iteration and nulled, so the finally block closes only
				// what is still open after an exception part-way through a row.
				prop_rs.close();
				prop_rs = null;
				prop_stmt.close();
				prop_stmt = null;
			} // while (rs.next())

		}
		catch (SQLException sqle)
		{
			// Both statements are passed so the exception carries whichever one was in use when
			// the SQL error happened.
			throw new PersistenceException("ValidatorDB.getValidators(): "
			                               + sqle.toString(), stmt, prop_stmt);
		}

		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException sqle)
				{
					log.warn("ValidatorDB.getValidators():Cannot close ResultSet \n" + sqle.toString());
				}
			}
			if (prop_rs != null)
			{
				try
				{
					prop_rs.close();
				}
				catch (SQLException sqle)
				{
					log.warn("ValidatorDB.getValidators():Cannot close ResultSet \n" + sqle.toString());
				}
			}

			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException sqle)
				{
					log.warn("ValidatorDB.getValidators():Cannot close PreparedStatement\n" + sqle.toString());
				}
			}
			if (prop_stmt != null)
			{
				try
				{
					prop_stmt.close();
				}
				catch (SQLException sqle)
				{
					log.warn("ValidatorDB.getValidators():Cannot close PreparedStatement\n" + sqle.toString());
				}
			}
			// A connection supplied by the caller is never closed here; ownership stays with the
			// caller.
			if (myConnection && con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException sqle)
				{
					log.warn("ValidatorDB.getValidators():Cannot close Connection\n" + sqle.toString());
				}
			}
		}

		return validators;

	}

	/**
	 * Inserts every validator as a new row with a newly assigned id; it does not delete or update
	 * existing rows. Elements must be Validator instances, or the cast throws. A null con is
	 * passed through, so each storeValidator call then opens and closes its own connection.
	 */
	@Override
	public void storeValidators(ArrayList validators, long questionId, Connection con)
	{
		// Loop through all the validators
		int size = validators.size();
		for (int i = 0; i < size; i++)
		{
			Validator v = (Validator)validators.get(i);
			// Persist the individual validator:
			storeValidator(v, questionId, con);
		}
	}

	@Override
	@SneakyThrows
	public void deleteValidators(long questionId, Connection con)
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean myConnection = false;

		try
		{
			if (con == null)
			{
				myConnection = true;
				con = ConnectionPool2.getConnection();
			}
			// first delete all validator properties, by hand, to ensure that the properties are deleted as well:
			stmt = con.prepareStatement(SELECT_VALIDATORS_SQL);
			stmt.setLong(1, questionId);
			rs = stmt.executeQuery();

			long vId;
			while (rs.next())
			{
				vId = rs.getLong(1);
				// Passes this method's connection, so the helper does not open a connection of its
				// own for each validator.
				deleteValidatorAttributes(vId, con);
			}
			// Closed and nulled before stmt is reused for the delete, so the finally block does
			// not close the select twice.
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;

			// Now delete all validators:
			stmt = con.prepareStatement(DELETE_VALIDATORS_SQL);
			stmt.setLong(1, questionId);

			stmt.execute(); // throws exception if it failed
		}
		catch (SQLException sqle)
		{
			throw new PersistenceException("ValidatorDB.deleteValidators(): "
			                               + sqle.toString(), stmt);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
					log.warn("ValidatorDB.deleteValidators(): Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException sqle)
				{
					log.warn("ValidatorDB.deleteValidators(): Cannot close PreparedStatement\n" + sqle.toString());
				}
			}
			if (myConnection && con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException sqle)
				{
					log.warn("ValidatorDB.deleteValidators(): Cannot close Connection\n" + sqle.toString());
				}
			}
		}
	}

	// Updates the data record for this Validator
	@Override
	@SneakyThrows
	public void updateValidator(Validator v, long questionId, Connection con)
	{
		// Overwrites the row matching v's validator id with the current field values and
		// questionId, then replaces all of its attributes. A row count other than one is only
		// logged, not thrown, so the attributes are still rewritten when no row matched.
		PreparedStatement stmt = null;
		boolean myConnection = false;
		try
		{
			if (con == null)
			{
				myConnection = true;
				con = ConnectionPool2.getConnection();
			}
			stmt = con.prepareStatement(UPDATE_VALIDATOR_SQL);
			stmt.setInt(1, v.getTargetType());
			stmt.setInt(2, v.getValidatorType());
			stmt.setInt(3, v.getTargetIndex1());
			stmt.setInt(4, v.getTargetIndex2());
			stmt.setInt(5, v.getTargetIndex3());
			stmt.setInt(6, v.getTargetIndex4());
			stmt.setLong(7, v.getLongTargetIndex());
			stmt.setString(8, v.getTargetId());
			stmt.setLong(9, v.getLongValue1());
			stmt.setLong(10, v.getLongValue2());
			stmt.setString(11, v.getTextValue());
			stmt.setString(12, v.getBigTextValue());
			stmt.setDouble(13, v.getDoubleValue1());
			stmt.setDouble(14, v.getDoubleValue2());
			stmt.setString(15, v.getDescription());
			stmt.setString(16, v.getErrorMessage());
			// questionId is the 17th parameter and ValidatorId the 18th, matching the SET list and
			// then the WHERE clause of UPDATE_VALIDATOR_SQL.
			stmt.setLong(17, questionId);
			stmt.setLong(18, v.getValidatorId());
			int num = stmt.executeUpdate();
//			 Sanity: did the update update anything or not?
			if (num != 1)
			{
				// No, something should have happened but didn't:
				log.warn("Validator.updateValidator(): Validator "
				         + v.getValidatorId()
				         + " for question " + questionId
				         + " has not been updated in the storage.");
			}

			// Now we can update the properties of the validator:
			deleteValidatorAttributes(v.getValidatorId(), con);
			// Attributes are replaced wholesale: the delete above clears all old keys and this
			// call inserts the current map, so a key removed from the map disappears from storage.
			storeValidatorAttributes(v, con);

		}
		catch (SQLException sqle)
		{
			throw new PersistenceException("Validator.updateValidator(): "
			                               + sqle.toString(), stmt);
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException sqle)
				{
					log.warn("Validator.updateValidator():Cannot close PreparedStatement\n " + sqle.toString());
				}
			}
			if (myConnection && con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException sqle)
				{
					log.warn("Validator.updateValidator():Cannot close Connection\n" + sqle.toString());
				}
			}
		}
	}

	/**
	 * Inserts v as a new row and mutates v by giving it a new validator id. A row count other than
	 * one throws, and attributes are stored only after the row insert succeeds.
	 */
	@SneakyThrows
	private void storeValidator(Validator v, long questionId, Connection con)
	{
		PreparedStatement stmt = null;
		boolean myConnection = false;

		try
		{
			if (con == null)
			{
				myConnection = true;
				con = ConnectionPool2.getConnection();
			}
			// Database persistence for the validator

			// first get next validator id:
			long vid = SequenceManager.nextIdWithConnection(con, 18);
			// Set on v before the insert because storeValidatorAttributes reads v.getValidatorId()
			// to link each attribute row to this validator.
			v.setValidatorId(vid);

			stmt = con.prepareStatement(INSERT_VALIDATOR_SQL);
			stmt.setLong(1, vid);
			stmt.setInt(2, v.getTargetType());
			stmt.setInt(3, v.getValidatorType());
			stmt.setInt(4, v.getTargetIndex1());
			stmt.setInt(5, v.getTargetIndex2());
			stmt.setInt(6, v.getTargetIndex3());
			stmt.setInt(7, v.getTargetIndex4());
			stmt.setLong(8, v.getLongTargetIndex());
			stmt.setString(9, v.getTargetId());
			stmt.setLong(10, v.getLongValue1());
			stmt.setLong(11, v.getLongValue2());
			stmt.setString(12, v.getTextValue());
			stmt.setString(13, v.getBigTextValue());
			stmt.setDouble(14, v.getDoubleValue1());
			stmt.setDouble(15, v.getDoubleValue2());
			stmt.setString(16, v.getDescription());
			stmt.setString(17, v.getErrorMessage());
			stmt.setLong(18, questionId);

			int num = stmt.executeUpdate();
//			 Sanity: did the create create something or not?
			if (num != 1)
			{
				// No, something should have happened but didn't:
				throw new PersistenceException(2, "Validator.storeValidator(): Validator has not been created in the storage.");
			}
			else
			{
				// Now we can create the properties of the validator:
				storeValidatorAttributes(v, con);
			}
		}
		catch (SQLException sqle)
		{
			throw new PersistenceException("Validator.storeValidator(): "
			                               + sqle.toString(), stmt);
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException sqle)
				{
					log.warn("Validator.storeValidator():Cannot close PreparedStatement\n " + sqle.toString());
				}
			}
			if (myConnection && con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException sqle)
				{
					log.warn("Validator.storeValidator():Cannot close Connection\n" + sqle.toString());
				}
			}

		}
	}

	// Creates a new record in the attribute table:
	private void storeValidatorAttributes(Validator v, Connection con) throws PersistenceException
	{
		// Inserts one OPS_ValidatorAttribute row per map entry, each with its own sequence id. A
		// null or empty map inserts nothing and does not throw. Keys and values must be Strings,
		// or the casts throw.
		PreparedStatement stmt = null;
		boolean myConnection = false;

		try
		{
			if (con == null)
			{
				myConnection = true;
				con = ConnectionPool2.getConnection();
			}

			// Database persistence for the attributes
			java.util.HashMap attrs = v.getAttributes();
			int num = 0;
			if (attrs != null && attrs.size() > 0)
			{
				Object attrKeys[] = attrs.keySet().toArray();
				for (int i = 0; i < attrKeys.length; i++)
				{
					String akey = (String)attrKeys[i];
					String avalue = (String)attrs.get(akey);

					// A new statement is prepared for each attribute and closed at the end of that
					// iteration; stmt is nulled so the finally block only closes one left open by
					// an exception.
					stmt = con.prepareStatement(INSERT_VALIDATOR_ATTRIBUTE_SQL);
					stmt.setLong(1, SequenceManager.nextIdWithConnection(con, 48));
					stmt.setLong(2, v.getValidatorId());
					stmt.setString(3, akey);
					stmt.setString(4, avalue);

					num += stmt.executeUpdate();
					stmt.close();
					stmt = null;
				}
				// num adds up the reported row counts; for example, three attributes each inserted
				// once give 3. The exception fires only when every insert in the loop reported
				// zero rows.
				if (num == 0)
				{
					// No, something should have happened but didn't:
					throw new PersistenceException(2, "Validator.storeValidatorAttribute(): Validator attributes have not been created in the storage.");
				}
			}

		}
		catch (SQLException sqle)
		{
			throw new PersistenceException("Validator.storeValidatorAttribute(): "
			                               + sqle.toString(), stmt);
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException sqle)
				{
					log.warn("Validator.storeValidatorAttribute():Cannot close PreparedStatement\n " + sqle.toString());
				}
			}
			if (myConnection && con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException sqle)
				{
					log.warn("Validator.storeValidatorAttribute():Cannot close Connection\n" + sqle.toString());
				}
			}

		}
	}

	/**
	 * Removes every attribute row for one validator id. A validator with no attributes deletes
	 * zero rows, which is not an error; only an SQLException is turned into a
	 * PersistenceException.
	 */
	private void deleteValidatorAttributes(long validatorId, Connection con) throws PersistenceException
	{
		PreparedStatement stmt = null;
		boolean myConnection = false;

		try
		{
			if (con == null)
			{
				myConnection = true;
				con = ConnectionPool2.getConnection();
			}
			// Database persistence for the attributes
			stmt = con.prepareStatement(DELETE_VALIDATOR_ATTRIBUTES_SQL);
			stmt.setLong(1, validatorId);
			stmt.execute(); // may throw exception if fails

		}
		catch (SQLException sqle)
		{
			throw new PersistenceException("ValidatorDB.deleteValidatorAttributes(): "
			                               + sqle.toString(), stmt);
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException sqle)
				{
					log.warn("ValidatorDB.deleteValidatorAttributes(): Cannot close PreparedStatement\n" + sqle.toString());
				}
			}
			if (myConnection && con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException sqle)
				{
					log.warn("ValidatorDB.deleteValidatorAttributes(): Cannot close Connection\n" + sqle.toString());
				}
			}
		}
	}

	/**
	 For validators that use intexts, fills in a missing target id with the tag
	 of the question's intext tag field at the validator's first target index.
	 */
	private void applyQuestionTag(Question question, Validator validator)
	{
		// Validators that do not use intexts keep whatever target id they were loaded with.
		if (!validator.usesIntext())
		{
			return;
		}
		int ti = validator.getTargetIndex1();
		// Bounds check on the first target index; for example, with an intext count of 3, indexes
		// 0 to 2 pass, while -1 or 3 skip the lookup entirely.
		if (0 <= ti && ti < question.getIntextCount())
		{
			if (validator.getTargetId() == null)
			{
				QuestionTagField tagField = question.getTagFieldAt(ti);
				// A null tag field at a valid index leaves the target id null.
				if (tagField != null)
				{
					validator.setTargetId(tagField.getTagString());
				}
			}
		}
	}

}
