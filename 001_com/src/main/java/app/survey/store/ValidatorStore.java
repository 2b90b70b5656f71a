/*
 * Reads, writes, updates and deletes question response validators and their key/value attributes
 * in the database. Every method that takes a Connection treats null as "open one from
 * ConnectionPoolManager" and then closes it in its finally block. A caller's connection is left
 * open, so the helpers it calls run on that same connection. Loading builds a concrete Validator
 * subclass for each row from its target type, then fills in the shared fields and attributes.
 * Inserting assigns each validator a fresh id before writing its attributes. Updating rewrites the
 * row, then replaces its attributes by deleting and reinserting them.
 */
package app.survey.store;

import com.bridalix.survey.business.ValidatorDropdown;
import com.bridalix.survey.business.ValidatorText;
import com.bridalix.survey.business.ValidatorEssay;
import com.bridalix.survey.business.ValidatorMatrix;
import com.bridalix.survey.business.ValidatorMultiple;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.ValidatorRating;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.util.Logger;

import errors.SurveyException;
import app.survey.store.QuestionRelations;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**	A data loader and storer for response validators
 * that relate to questions.
 *
 */
public class ValidatorStore implements QuestionRelations {
	protected static Logger log = Logger.getLogger(Strings.StringTable.get(275990));
	/**
	 * There are eighteen placeholders, with ValidatorId first and QuestionId last; insertValidator
	 * binds them by position in exactly this order, so a column added here must also be added
	 * there, with the later indexes shifted.
	 */
	private static final String INSERT_VALIDATOR_SQL =
		"INSERT INTO OPS_Validator "
		+ "(ValidatorId, TargetType, ValidatorType, TargetIndex1, TargetIndex2, "
		+ "TargetIndex3, TargetIndex4, LongTargetIndex, TargetId, LongValue1, "
		+ "LongValue2, TextValue, BigTextValue, DoubleValue1, DoubleValue2, "
		+ "Description, ErrorMessage, QuestionId) "
		+ " VALUES "
		+ "(?, ?, ?, ?, ?, "
		+ "?, ?, ?, ?, ?, "
		+ "?, ?, ?, ?, ?, "
		+ "?, ?, ?)";

	/**
	 * ValidatorId is the last placeholder (18), in the WHERE clause, and QuestionId is 17; update
	 * binds by these positions.
	 */
	private static final String UPDATE_VALIDATOR_SQL =
		"UPDATE OPS_Validator SET"
		+ "\tTargetType = ?, ValidatorType = ?, TargetIndex1 = ?, TargetIndex2 = ?, "
		+ "TargetIndex3 = ?, TargetIndex4 = ?, LongTargetIndex = ?, TargetId = ?, "
		+ "LongValue1 = ?, LongValue2 = ?, TextValue = ?, BigTextValue = ?, "
		+ " DoubleValue1 = ?, DoubleValue2 = ?, Description = ?, ErrorMessage = ?, "
		+ "QuestionId = ? WHERE ValidatorId = ?";

	/**
	 * loadValidators reads these seventeen columns by position, so reordering them breaks it; the
	 * ORDER BY fixes the order of the returned list.
	 */
	private static final String SELECT_VALIDATORS_SQL =
		"SELECT ValidatorId, TargetType, ValidatorType, TargetIndex1, TargetIndex2, "
		+ "TargetIndex3, TargetIndex4, LongTargetIndex, TargetId, LongValue1, "
		+ "LongValue2, TextValue, BigTextValue, DoubleValue1, DoubleValue2, "
		+ "Description, ErrorMessage "
		+ "FROM OPS_Validator "
		+ "WHERE QuestionId = ? "
		+ "ORDER BY TargetType, ValidatorType, TargetIndex1, TargetIndex2, "
		+ "TargetIndex3, TargetIndex4, LongTargetIndex";

	private static final String DELETE_VALIDATORS_SQL =
		"DELETE FROM OPS_Validator WHERE QuestionId = ?";
		
	private static final String SELECT_ATTRIBUTES_SQL =
		"SELECT AttributeKey, AttributeValue "
		+ "FROM OPS_ValidatorAttribute WHERE ValidatorId = ? ";
		
	private static final String DELETE_ATTRIBUTES_SQL =
		"DELETE FROM OPS_ValidatorAttribute WHERE ValidatorId = ?";
		
	private static final String INSERT_ATTRIBUTE_SQL =
		"INSERT INTO OPS_ValidatorAttribute "
		+ "(ValidatorAttributeId, ValidatorId, " 
		+ "\t\tAttributeKey, AttributeValue) VALUES\t"
		+ "(?, ?, ?, ?) ";


	
	/**
	 * Returns the question's validators in the SELECT sort order, or an empty list when none are
	 * stored. Attributes are fetched with one extra query per validator on the same connection.
	 * surveyId and languageId are used in this method only for target type 8.
	 */
	@Override
	public ArrayList loadValidators(
		Question q,
		long surveyId,
		int languageId,
		Connection conn) throws SurveyException {

		PreparedStatement vps = null;	// get validators
		ResultSet vrs = null;
		PreparedStatement aps = null;	// get attributes
		ResultSet ars = null;

		ArrayList validators = new ArrayList(10);
		Validator validator = null;
		

		// Marks whether this method opened the connection, so that finally closes only a
		// connection it owns.
		boolean ownConnection = false;
		try {
			if (conn == null) {
				ownConnection = true;
				conn = ConnectionPoolManager.openConnection();
			}

    			// Get validators for a question
    		vps = conn.prepareStatement(SELECT_VALIDATORS_SQL);
    		vps.setLong(1, q.getQuestionId());
    		vrs = vps.executeQuery();
    		while (vrs.next()) {

    			// Columns 1 to 12 are read into locals before the switch because the plugin
    			// constructor needs textValue and every branch needs vid and both types.
    			long vid = vrs.getLong(1);
    			int targetType = vrs.getInt(2);
    			int validatorType = vrs.getInt(3);
    			int targetIndex1 = vrs.getInt(4);
    			int targetIndex2 = vrs.getInt(5);
    			int targetIndex3 = vrs.getInt(6);
    			int targetIndex4 = vrs.getInt(7);
    			long longTargetIndex = vrs.getLong(8);
    			String targetId = vrs.getString(9);
    			long longvalue1 = vrs.getLong(10);
    			long longvalue2 = vrs.getLong(11);
    			String textValue = vrs.getString(12);
    			

				// Each known target type code from 1 to 8 selects a Validator subclass; an unknown
				// code is logged and the row is skipped.
				switch (targetType) {

				case 1 : 
					validator = new ValidatorNumeric(vid, targetType, validatorType);
					break;

				case 2 : 
					validator = new ValidatorText(vid, targetType, validatorType);
					break;

				case 3 : 
					validator = new ValidatorMultiple(vid, targetType, validatorType);
					break;

				case 4 :
					validator = new ValidatorRating(vid, targetType, validatorType) ;
					break;

				case 5 : 
					validator = new ValidatorMatrix(vid, targetType, validatorType);
					break;

				case 6 : 
					validator = new ValidatorEssay(vid, targetType, validatorType);
					break;

				case 7 :
					validator = new ValidatorDropdown(vid, targetType, validatorType);
					break;

				// Unlike the other types, this constructor also takes the text value and the
				// survey and language ids.
				case 8 :

						// Note: ValidatorPlugin needs special parameters
					validator = new ValidatorPlugin(
					    vid,
						targetType,
						validatorType,
						textValue,
						surveyId,
						languageId);
	    			break;

				default : 
					log.warn(Strings.StringTable.get(277371)
						+  targetType);
					// Moves to the next row before any setters or attribute query run, so a row of
					// unknown type never reaches the list and opens no attribute statement.
					continue;
				}
				
				// These fields are shared by every subclass; columns 13 to 17 are read straight
				// from the row here.
				validator.setTargetIndex1(targetIndex1);
				validator.setTargetIndex2(targetIndex2);
				validator.setTargetIndex3(targetIndex3);
				validator.setTargetIndex4(targetIndex4);
				validator.setLongTargetIndex(longTargetIndex);
				validator.setTargetId(targetId);
				validator.setLongValue1(longvalue1);
				validator.setLongValue2(longvalue2);
				validator.setTextValue(textValue);
				validator.setBigTextValue(vrs.getString(13));
				validator.setDoubleValue1(vrs.getDouble(14));
				validator.setDoubleValue2(vrs.getDouble(15));
				validator.setDescription(vrs.getString(16));
				validator.setErrorMessage(vrs.getString(17));
				// Has to run after setTargetIndex1 and setTargetId, because it reads both and
				// fills the target id only when the column was null.
				assignIntextTagId(q, validator);

					// Now get validator attributes
				aps = conn.prepareStatement(Strings.StringTable.get(277422));
				aps.setLong(1, vid);
				ars = aps.executeQuery();
				// If a key appears twice, the later row's value replaces the earlier one.
				HashMap attributes = new HashMap();
				while (ars.next()) {
					attributes.put(
					    ars.getString(1),ars.getString(2));
    			}
				validator.setAttributes(attributes);

				validators.add(validator);

				// Closing and nulling these each loop keeps one statement open at a time and stops
				// finally from closing them again.
				ars.close();
				ars = null;
				aps.close();
				aps = null;
    		}
		}

		catch (SQLException e) {
			// Either statement may still be null here, depending on where the failure happened.
			throw new SurveyException(
				Strings.StringTable.get(277675)
				+  e.toString(), vps, aps);
		}
		finally {
			// Result sets are closed before their statements, and the connection last. A close
			// failure is only logged, so it cannot replace an exception already on its way out.
			if (vrs != null) {
				try {
					vrs.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(277509)
						+  e.toString());
				}
			}
			if (ars != null) {
				try {
					ars.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(277509)
						+  e.toString());
				}
			}
			if (vps != null) {
				try {
					vps.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(277562)
						+  e.toString());
				}
			}
			if (aps != null) {
				try {
					aps.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(277562)
						+  e.toString());
				}
			}
			if (ownConnection && conn != null) {
				try {
					conn.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(277622)
						+  e.toString());
				}
			}
		}

		return validators;
	}

	@Override
	public void insertAll(
		ArrayList validators,
		long questionId,
		Connection conn) throws SurveyException {

		// Inserts in list order, and each element must be a Validator or the cast throws. If one
		// insert fails, this method does not undo the ones before it. With a null conn, each
		// insert opens and closes its own connection.
		for (int i = 0; i < validators.size(); ++i) {
			Validator validator = (Validator) validators.get(i);
			insertValidator(validator, questionId, conn);
		}
	}

	@Override
	public void deleteByQuestion(
		long questionId,
		Connection conn) throws SurveyException {

		PreparedStatement ps = null;
		ResultSet vrs = null;
		boolean ownConnection = false;
		try {
			if (conn == null) {
				ownConnection = true;
				conn = ConnectionPoolManager.openConnection();
			}
			
				// First get validators for a question
			ps = conn.prepareStatement(
				"SELECT ValidatorId, TargetType, ValidatorType, "
    			+ "TargetIndex1, TargetIndex2, TargetIndex3, "
				+ "TargetIndex4, LongTargetIndex, TargetId, LongValue1, "
				+ "LongValue2, TextValue, BigTextValue, DoubleValue1, "
				+ "DoubleValue2, Description, ErrorMessage "
				+ "FROM OPS_Validator "
				+ "WHERE QuestionId = ? "
				+ "ORDER BY TargetType, ValidatorType, TargetIndex1, "
				+ "TargetIndex2, TargetIndex3, TargetIndex4, "
				+ "LongTargetIndex" );
			ps.setLong(1, questionId);
			vrs = ps.executeQuery();

				// And delete their attributes
			while (vrs.next()) {
				long validatorId = vrs.getLong(1);
				deleteAttributes(validatorId, conn);
			}
			// The statement is closed and nulled before ps is reused for the delete, so it isn't
			// leaked or closed twice.
			vrs.close();
			vrs = null;
			ps.close();
			ps = null;

				// Delete all validators of the question
			ps = conn.prepareStatement(Strings.StringTable.get(277114));
			ps.setLong(1, questionId);
			ps.execute();

		}
		catch (SQLException e) {
			throw new SurveyException(
				Strings.StringTable.get(277338)
				+  e.toString(), ps);
		}
		finally {
			if (vrs != null) {

				try {
					vrs.close();
				}
				catch (Exception e) {
					log.warn(Strings.StringTable.get(277161)
						+  e.getMessage());
				}
			}

			if (ps != null) {

				try {
					ps.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(277217)
						+  e.toString());
				}
			}

			if (ownConnection && conn != null) {

				try {
					conn.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(277281)
						+  e.toString());
				}
			}
		}
	}

	/**
	 * Writes every stored field and sets QuestionId from the argument, so the update can also move
	 * the row to another question.
	 */
	@Override
	public void update(
		Validator validator,
		long questionId,
		Connection conn)  throws SurveyException {

		PreparedStatement ps = null;
		boolean ownConnection = false;
		try {
			if (conn == null) {
				ownConnection = true;
				conn = ConnectionPoolManager.openConnection();
			}

			ps = conn.prepareStatement(UPDATE_VALIDATOR_SQL);
			ps.setInt(1, validator.getTargetType());
			ps.setInt(2, validator.getValidatorType());
			ps.setInt(3, validator.getTargetIndex1());
			ps.setInt(4, validator.getTargetIndex2());
			ps.setInt(5, validator.getTargetIndex3());
			ps.setInt(6, validator.getTargetIndex4());
			ps.setLong(7, validator.getLongTargetIndex());
			ps.setString(8, validator.getTargetId());
			ps.setLong(9, validator.getLongValue1());
			ps.setLong(10, validator.getLongValue2());
			ps.setString(11, validator.getTextValue());
			ps.setString(12, validator.getBigTextValue());
			ps.setDouble(13, validator.getDoubleValue1());
			ps.setDouble(14, validator.getDoubleValue2());
			ps.setString(15, validator.getDescription());
			ps.setString(16, validator.getErrorMessage());
			ps.setLong(17, questionId);
			ps.setLong(18, validator.getValidatorId());

			int count = ps.executeUpdate();
			// A count other than 1, for example 0 when the id is not stored, is only logged; the
			// attributes are still replaced after it.
			if (count != 1) {
				log.warn(Strings.StringTable.get(276877)
					+  validator.getValidatorId()
						+  Strings.StringTable.get(276917)
					+  questionId
									+  Strings.StringTable.get(276932));
    			}
			// Deleting and then inserting leaves the stored attributes equal to the current map.
			// An empty or null map leaves none.
			deleteAttributes(validator.getValidatorId(), conn);
			insertAttributes(validator, conn);
		}
		catch (SQLException e) {
			throw new SurveyException(
				Strings.StringTable.get(277084)
				+  e.toString(), ps);
		}
		finally {
			if (ps != null) {
				try {
					ps.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(276970)
						+  e.toString());
				}
			}

			if (ownConnection && conn != null) {
				try {
					conn.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(277031)
						+  e.toString());
				}
			}
		}
	}

		// Helpers

	private void insertValidator(
		Validator validator,
		long questionId,
		Connection conn)  throws SurveyException {

		PreparedStatement ps = null;
		boolean ownConnection = false;
		try {
			if (conn == null) {
				ownConnection = true;
				conn = ConnectionPoolManager.openConnection();
			}

			// The new id is set on the validator before the insert, so the caller's object holds
			// it and insertAttributes can write it as the foreign value.
			long vid = SequenceGenerator.nextId(conn, 18);
			validator.setValidatorId(vid);

			ps = conn.prepareStatement(INSERT_VALIDATOR_SQL);
			ps.setLong(1, vid);
			ps.setInt(2, validator.getTargetType());
			ps.setInt(3, validator.getValidatorType());
			ps.setInt(4, validator.getTargetIndex1());
			ps.setInt(5, validator.getTargetIndex2());
			ps.setInt(6, validator.getTargetIndex3());
			ps.setInt(7, validator.getTargetIndex4());
			ps.setLong(8, validator.getLongTargetIndex());
			ps.setString(9, validator.getTargetId());
			ps.setLong(10, validator.getLongValue1());
			ps.setLong(11, validator.getLongValue2());
			ps.setString(12, validator.getTextValue());
			ps.setString(13, validator.getBigTextValue());
			ps.setDouble(14, validator.getDoubleValue1());
			ps.setDouble(15, validator.getDoubleValue2());
			ps.setString(16, validator.getDescription());
			ps.setString(17, validator.getErrorMessage());
			ps.setLong(18, questionId);

			int count = ps.executeUpdate();
			// This SurveyException is not an SQLException, so it leaves the method unchanged
			// and attributes are never written for the row.
			if (count != 1) {
				throw new SurveyException(
					2, 
					Strings.StringTable.get(276661));
			}

			// Runs only after the row insert reports exactly one row, on the same connection.
			insertAttributes(validator, conn);
		}
		catch (SQLException e) {
			throw new SurveyException(
				Strings.StringTable.get(276848)
				+  e.toString(), ps);
		}
		finally {
			if (ps != null) {
				try {
					ps.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(276736)
						+  e.toString());
				}
			}

			if (ownConnection && conn != null) {
				try {
					conn.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(276796)
						+  e.toString());
				}
			}
		}
	}

	private void insertAttributes(
	    Validator validator,
		Connection conn) throws SurveyException {

		PreparedStatement ps = null;
		boolean ownConnection = false;
		try {
			if (conn == null) {
				ownConnection = true;
				conn = ConnectionPoolManager.openConnection();
			}

			// Sums the rows reported by each insert, to find a map whose inserts all came back
			// zero.
			int count = 0;
			HashMap attributes = validator.getAttributes();
			// A null or empty map writes nothing and does not throw.
			if (attributes != null && attributes.size() > 0) {

				// Keys and values are cast to String, so any other type throws ClassCastException.
				Object[] keys = attributes.keySet().toArray();

				for (int i = 0; i < keys.length; ++i) {
					String key = (String) keys[i];
					String value = (String) attributes.get(key);

					// Each attribute gets its own statement and its own id from SequenceGenerator;
					// the statement is closed before the next pass.
					ps = conn.prepareStatement(Strings.StringTable.get(276273));
					ps.setLong(1, SequenceGenerator.nextId(conn, 48));
					ps.setLong(2, validator.getValidatorId());
					ps.setString(3, key);
					ps.setString(4, value);

					count += ps.executeUpdate();
					ps.close();
					ps = null;
    			}
				// Thrown only when the map had entries but every insert reported zero rows; for
				// example, three attributes with counts 0, 0, 0 throw, while 0, 1, 0 do not.
				if (count == 0) {
					throw new SurveyException(
						2, 
			Strings.StringTable.get(276397));
    			}
    		}
		}
		catch (SQLException e) {
			throw new SurveyException(
				Strings.StringTable.get(276623)
				+  e.toString(), ps);
		}
		finally {
			if (ps != null) {
				try {
					ps.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(276493)
						+  e.toString());
				}
			}

			if (ownConnection && conn != null) {
				try {
					conn.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(276562)
						+  e.toString());
				}
			}
		}
	}

	/**
	 * Deletes all attribute rows of the validator; when there are none the delete simply affects
	 * zero rows.
	 */
	private void deleteAttributes(
		long validatorId,
		Connection conn) throws SurveyException {

		PreparedStatement ps = null;
		boolean ownConnection = false;

		try {
			if (conn == null) {
				ownConnection = true;
				conn = ConnectionPoolManager.openConnection();
			}

			ps = conn.prepareStatement(Strings.StringTable.get(276035));
			ps.setLong(1, validatorId);
			ps.execute();
		}

		catch (SQLException e) {
			throw new SurveyException(
				Strings.StringTable.get(276231)
				+  e.toString(), ps);
		}

		finally {
			if (ps != null) {
				try {
					ps.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(276092)
						+  e.toString());
				}
			}

			if (ownConnection && conn != null) {
				try {
					conn.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(276165)
						+  e.toString());
				}
			}
		}
	}

	/** Assign the tag id value to the validators of 
	 * intext question questions. */
	private void assignIntextTagId(Question q, Validator v) {
	
		// Validators that do not use intext are left unchanged.
		if (!v.usesIntext()) return;

		int index = v.getTargetIndex1();	// targetIndex1 defines the answer tag
		// The index must fall within the question's intext fields, and a target id that is already
		// set is kept. For example, with three fields, index 2 takes field 2's tag string, while
		// index 3 or -1 changes nothing.
		if (0 <= index && index < q.getIntextCount() && 
				v.getTargetId() == null) {
			
			QuestionTagField tf = q.getTagFieldAt(index);
			// A null tag field leaves the target id null.
			if (tf != null) {
				v.setTargetId(tf.getTagString());
			}
		}
	}
	
} // end of class
