/*
 * Stores question conditions and their options in two tables over JDBC, implementing
 * QuestionConditionStore. Each public method either uses the caller's connection or borrows one
 * from ConnectionPool2, and it closes only a connection it borrowed. A condition row is written
 * first, and storeOptions then writes its options under the same condition id and question id.
 * Update and delete clear the options through deleteOptions before replacing or removing them. Any
 * failure is rethrown as a PersistenceException whose message carries the method name.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.QuestionConditionOption;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.QuestionConditionStore;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;

public class QuestionConditionDB implements QuestionConditionStore {

	/**
	 * Shared by all instances and used only to warn when closing a statement, result set or
	 * connection fails.
	 */
	protected static Logger log = Logger.getLogger(QuestionConditionDB.class.getName());

	/**
	 * create always binds FilterArray to NULL. The placeholder order here must match the setX
	 * indexes in create.
	 */
	private static final String INSERT_CONDITION_SQL = "INSERT INTO OPS_QuestionCondition (" 
			+ "			QuestionConditionId, ConditionName, " 
			+ "			ConditionType, FilterArray, QuestionId) VALUES " + "	(?, ?, ?, ?, ?)";

	/**
	 * Eleven placeholders, which storeOptions binds by index in this order, with the condition id
	 * and question id last.
	 */
	private static final String INSERT_OPTION_SQL = "INSERT INTO OPS_QuestionConditionOption (" 
			+ "			QuestionConditionOptionId, " 
			+ "			Position1, Position2 , TagFieldPosition, " 
			+ "			TextValue, LongValue1, LongValue2, " 
			+ "			DoubleValue1 , DoubleValue2, " 
			+ "			QuestionConditionId, QuestionId) VALUES " 
			+ "	(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * QuestionId is not in the SET list, so update never moves a condition to another question.
	 */
	private static final String UPDATE_CONDITION_SQL = "UPDATE OPS_QuestionCondition SET" 
			+ "		ConditionName = ?, " 
			+ "			ConditionType = ?, " 
			+ "			FilterArray = ? WHERE QuestionConditionId = ?";

	private static final String DELETE_CONDITION_SQL = "DELETE FROM OPS_QuestionCondition WHERE QuestionConditionId = ? ";

	private static final String DELETE_OPTIONS_SQL = "DELETE FROM OPS_QuestionConditionOption WHERE QuestionConditionId = ? ";

	private static final String SELECT_CONDITION_SQL = "SELECT " 
			+ "	QuestionConditionId, ConditionName, " 
			+ "			ConditionType, FilterArray, QuestionId FROM OPS_QuestionCondition "
			+ "WHERE QuestionConditionId = ? ";

	private static final String SELECT_OPTIONS_SQL = "SELECT " 
			+ "	QuestionConditionOptionId, " 
			+ "			Position1, Position2 , TagFieldPosition, " 
			+ "			TextValue, LongValue1, LongValue2, " 
			+ "			DoubleValue1 , DoubleValue2, " 
			+ "			QuestionConditionId, QuestionId FROM OPS_QuestionConditionOption WHERE QuestionConditionId = ? ";

	/**
	 * Holds links from report filters to a condition, and delete clears them before the condition
	 * row.
	 */
	private static final String DELETE_REPORT_FILTER_SQL = "DELETE FROM OPS_ReportFilter_QuestionCond WHERE QuestionConditionId = ?";

	@Override
	public void create(final QuestionCondition condition, Connection conn) throws PersistenceException {
		PreparedStatement ps = null;
		// Marks that the connection was borrowed here, so finally closes it while a caller's
		// connection stays open. This method issues no commit.
		boolean commitNeeded = false;

		try {
			if (conn == null) {
				conn = ConnectionPool2.getConnection();
				commitNeeded = true;
			}
			// The new id is drawn before the insert and written into the caller's condition
			// object. The object therefore carries that key on return even if a later step fails.
			condition.setConditionValue(SequenceManager.nextId(43));

			ps = conn.prepareStatement(INSERT_CONDITION_SQL);

			ps.setLong(1, condition.getConditionValue());
			ps.setString(2, condition.getConditionName());
			ps.setInt(3, condition.getConditionType());
			ps.setString(4, null);
			ps.setLong(5, condition.getQuestionId());
			// Exactly one row must be added. This PersistenceException is itself caught below and
			// wrapped again with the method name.
			if (ps.executeUpdate() != 1) {
				throw new PersistenceException(2,
						"QuestionConditionDB.create(): No row added.");
			}
			// Closing and nulling here keeps finally from closing the same statement a second
			// time.
			ps.close();
			ps = null;

			// Options use the same connection, and each is tied to the new condition id and the
			// condition's question id.
			storeOptions(condition.getOptions(), condition.getConditionValue(), condition.getQuestionId(), conn);

		} catch (Exception e) {
			// Every exception, including a PersistenceException raised above, is wrapped, and any
			// statement still open is passed along.
			throw new PersistenceException("QuestionConditionDB.create(): " + e.toString(), ps);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
					log.warn("QuestionConditionDB.create():Cannot close PreparedStatement\n" + ex.getMessage());
				}
			}
			if (commitNeeded && conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					log.warn("QuestionConditionDB.create():Cannot close Connectopn\n" + ex.getMessage());
				}
			}
		}
	}

	@Override
	public void delete(final long conditionValue, Connection conn) throws PersistenceException {
		PreparedStatement ps = null;
		boolean commitNeeded = false;

		try {
			if (conn == null) {
				conn = ConnectionPool2.getConnection();
				commitNeeded = true;
			}

			// Order matters: option rows and report-filter links, which hold the condition id, go
			// before the condition row. Each statement runs on its own. Zero matching rows is not
			// an error, so deleting an unknown id completes without complaint.
			deleteOptions(conditionValue, conn);

			ps = conn.prepareStatement(DELETE_REPORT_FILTER_SQL);
			ps.setLong(1, conditionValue);

			ps.executeUpdate();
			ps.close();
			ps = null;

			ps = conn.prepareStatement(DELETE_CONDITION_SQL);
			ps.setLong(1, conditionValue);

			ps.executeUpdate();
			ps.close();
			ps = null;

		} catch (Exception e) {
			throw new PersistenceException("QuestionConditionDB.delete(): " + e.toString(), ps);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
					log.warn("QuestionConditionDB.delete():Cannot close PreparedStatement\n" + ex.getMessage());
				}
			}
			if (commitNeeded && conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					log.warn("QuestionConditionDB.delete():Cannot close Connectopn\n" + ex.getMessage());
				}
			}
		}
	}

	@Override
	public QuestionCondition getCondition(final long conditionValue, Connection conn) throws PersistenceException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		QuestionCondition condition = null;
		boolean commitNeeded = false;
		// Raw list filled with QuestionConditionOption objects. It is handed to the condition only
		// when at least one option row exists.
		ArrayList options = new ArrayList(10);

		try {
			if (conn == null) {
				conn = ConnectionPool2.getConnection();
				commitNeeded = true;
			}

			ps = conn.prepareStatement(SELECT_CONDITION_SQL);

			ps.setLong(1, conditionValue);
			rs = ps.executeQuery();
			// FilterArray, column 4, is selected but not copied into the condition.
			if (rs.next()) {
				condition = new QuestionCondition();
				condition.setConditionValue(rs.getLong(1));
				condition.setConditionName(rs.getString(2));
				condition.setConditionType(rs.getInt(3));
				condition.setQuestionId(rs.getLong(5));
			} else {
				// A missing id throws, so condition is never null past this point. The catch below
				// wraps this exception again.
				throw new PersistenceException(2,
						"QuestionConditionDB.getCondition(): Condition with id " + conditionValue
								+ " not found in the storage.");
			}
			ps.close();
			rs.close();
			ps = null;
			rs = null;

			ps = conn.prepareStatement(SELECT_OPTIONS_SQL);

			ps.setLong(1, conditionValue);
			rs = ps.executeQuery();
			while (rs.next()) {
				QuestionConditionOption option = new QuestionConditionOption();
				option.setOptionId(rs.getLong(1));
				option.setPosition1(rs.getInt(2));
				option.setPosition2(rs.getInt(3));
				option.setTagFieldPosition(rs.getInt(4));
				option.setTextValue(rs.getString(5));
				// getLong and getDouble return 0 for SQL NULL, so wasNull decides whether the
				// setter runs. For NULL, the option keeps the value its constructor gave it.
				long l = rs.getLong(6);
				if (!rs.wasNull()) {
					option.setLongValue1(l);
				}
				l = rs.getLong(7);
				if (!rs.wasNull()) {
					option.setLongValue2(l);
				}
				double d = rs.getDouble(8);
				if (!rs.wasNull()) {
					option.setDoubleValue1(d);
				}

				d = rs.getDouble(9);
				if (!rs.wasNull()) {
					option.setDoubleValue2(d);
				}

				options.add(option);
			}
			// With no option rows, setOptions is skipped and the condition keeps whatever option
			// list it was built with.
			if (options.size() > 0) {
				condition.setOptions(options);
			}
			ps.close();
			rs.close();
			ps = null;
			rs = null;
		} catch (Exception e) {
			throw new PersistenceException("QuestionConditionDB.getCondition(): " + e.toString(), ps);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
					log.warn("QuestionConditionDB.getCondition():Cannot close ResultSet\n" + ex.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
					log.warn("QuestionConditionDB.getCondition():Cannot close PreparedStatement\n" + ex.getMessage());
				}
			}
			if (commitNeeded && conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					log.warn("QuestionConditionDB.getCondition():Cannot close Connectopn\n" + ex.getMessage());
				}
			}
		}
		return condition;
	}

	@Override
	public void update(QuestionCondition condition, Connection conn) throws PersistenceException {
		PreparedStatement ps = null;
		boolean commitNeeded = false;

		try {
			if (conn == null) {
				conn = ConnectionPool2.getConnection();
				commitNeeded = true;
			}

			ps = conn.prepareStatement(UPDATE_CONDITION_SQL);

			ps.setString(1, condition.getConditionName());
			ps.setInt(2, condition.getConditionType());
			ps.setString(3, null);
			ps.setLong(4, condition.getConditionValue());
			// The row count is not checked, so an id with no row still goes on to have its options
			// rewritten.
			ps.executeUpdate();

			// Options are replaced wholesale: all old rows are removed, then the current list is
			// inserted with fresh ids, so option ids change on every update. A null or empty list
			// leaves the condition with no options.
			deleteOptions(condition.getConditionValue(), conn);
			storeOptions(condition.getOptions(), condition.getConditionValue(), condition.getQuestionId(), conn);

		} catch (Exception e) {
			throw new PersistenceException("QuestionConditionDB.update(): " + e.toString(), ps);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
					log.warn("QuestionConditionDB.update():Cannot close PreparedStatement\n" + ex.getMessage());
				}
			}
			if (commitNeeded && conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					log.warn("QuestionConditionDB.update():Cannot close Connectopn\n" + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Removes every option row of the condition using the caller's connection, which must not be
	 * null. It neither opens nor closes connections.
	 */
	private void deleteOptions(long cond_id, Connection conn) throws PersistenceException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(DELETE_OPTIONS_SQL);

			ps.setLong(1, cond_id);
			ps.executeUpdate();
			ps.close();
			ps = null;
		} catch (Exception e) {
			throw new PersistenceException("QuestionConditionDB.deleteOptions(): " + e.toString(), ps);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
					log.warn("QuestionConditionDB.deleteOptions():Cannot close PreparedStatement\n" + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Inserts each option as one row with a new statement per option, and writes each newly drawn
	 * id back into the option object. A null or empty list returns without touching the database.
	 * A failure midway leaves the earlier options inserted.
	 */
	private void storeOptions(ArrayList options, long cond_id, long qu_id, Connection conn) throws PersistenceException {

		PreparedStatement ps = null;
		try {
			if (options == null || options.size() == 0) {
				return;
			}
			for (int i = 0; i < options.size(); i++) {
				QuestionConditionOption option = (QuestionConditionOption) options.get(i);
				option.setOptionId(SequenceManager.nextId(44));
				ps = conn.prepareStatement(INSERT_OPTION_SQL);

				ps.setLong(1, option.getOptionId());
				ps.setInt(2, option.getPosition1());
				ps.setInt(3, option.getPosition2());
				ps.setInt(4, option.getTagFieldPosition());
				ps.setString(5, option.getTextValue());

				// MIN_VALUE / MAX_VALUE mark an unset value and are stored as NULL
				if (option.getLongValue1() > Long.MIN_VALUE) {
					ps.setLong(6, option.getLongValue1());
				} else {
					ps.setNull(6, Types.BIGINT);
				}
				if (option.getLongValue2() < Long.MAX_VALUE) {
					ps.setLong(7, option.getLongValue2());
				} else {
					ps.setNull(7, Types.BIGINT);
				}
				// Double.MIN_VALUE is the smallest positive double, about 4.9e-324, not the most
				// negative one. Only that exact value is stored as NULL, and 0.0 is stored as 0.0.
				if (option.getDoubleValue1() != Double.MIN_VALUE) {
					ps.setDouble(8, option.getDoubleValue1());
				} else {
					ps.setNull(8, Types.DOUBLE);
				}
				if (option.getDoubleValue2() != Double.MAX_VALUE) {
					ps.setDouble(9, option.getDoubleValue2());
				} else {
					ps.setNull(9, Types.DOUBLE);
				}

				// Both ids come from the arguments rather than the option, so every option row of
				// one condition shares them.
				ps.setLong(10, cond_id);
				ps.setLong(11, qu_id);

				ps.executeUpdate();
				ps.close();
				ps = null;
			}

		} catch (Exception e) {
			throw new PersistenceException("QuestionConditionDB.storeOptions(): " + e.toString(), ps);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
					log.warn("QuestionConditionDB.storeOptions():Cannot close PreparedStatement\n" + ex.getMessage());
				}
			}
		}
	}
}
