/*
 * Persists one respondent's answer to one question across the free text, essay, essay text and
 * essay number tables, and passes the question-type values to the response object. load reads free
 * text when it is enabled, then reads essay rows outer-joined to their text and number rows,
 * taking an Oracle-specific form of that query when a config flag says so. save writes nothing for
 * an invalid response and deletes a persisted answer before inserting new rows. For absent
 * numbers, save relies on the same sentinel values that load produces for null columns. Each
 * method opens and closes a pooled connection only when it is passed null.
 */
package app.survey.store;

import errors.SurveyException;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.persistence.QuestionTypeResponse;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stores one respondent's answer to one question: an optional free text value, one essay row per
 * filled tag field with a linked text or number row, and the values of its question type.
 */
public class QuestionResponseStore implements DataAccess.QuestionResponseAccess {

    /**
     * Shared by all instances for row-count warnings, debug tracing and failures to close
     * resources.
     */
    protected static Logger logger =
		Logger.getLogger(Strings.StringTable.get(259616));

    /**
     * One free text row per question and respondent, stored with its response date.
     */
    private static final String insertFreeTextSql =
	    "INSERT INTO OPS_ResponseFreeText " +
	    "(QuestionId, " +
	    "RespondentId, " +
	    "TextValue, " +
	    "ResponseDate) VALUES (?, ?, ?, ?)";

    /**
     * Essay row keyed by a generated id; FieldIndex is the position of the tag field within the
     * question.
     */
    private static final String insertEssaySql =
	    "INSERT INTO OPS_ResponseEssay " +
	    "(ResponseEssayId, " +
	    "QuestionId, " +
	    "RespondentId, " +
	    "FieldIndex, " +
	    "ResponseDate) " +
	    "VALUES (?, ?, ?, ?, ?)";

    /**
     * Text value of one essay row, linked back to it through ResponseEssayId.
     */
    private static final String insertEssayTextSql =
	    "INSERT INTO OPS_ResponseEssayText " +
	    "(QuestionId, " +
	    "RespondentId, " +
	    "ResponseEssayId, " +
	    "TextValue) " +
	    "VALUES (?, ?, ?, ?)";

    /**
     * A number row has both a long and a decimal column; save fills the one that matches the tag
     * type and writes 0 into the other.
     */
    private static final String insertEssayNumSql =
	    "INSERT INTO OPS_ResponseEssayNum " +
	    "(QuestionId, " +
	    "RespondentId, " +
	    "ResponseEssayId, " +
	    "LongValue, " +
	    "DecValue) " +
	    "VALUES (?, ?, ?, ?, ?)";

    private static final String selectFreeTextSql =
	    "SELECT TextValue, ResponseDate " +
	    "FROM OPS_ResponseFreeText " +
	    "WHERE QuestionId = ? " +
	    "AND RespondentId = ?";

    /**
     * The outer joins keep an essay row even when it has no text or number row; the missing
     * columns then read as null.
     */
    private static final String selectEssayJoinSql =
	    "SELECT E.ResponseEssayId, E.FieldIndex, " +
	    "\t\tET.TextValue, EN.LongValue, EN.DecValue, E.ResponseDate " +
	    "FROM OPS_ResponseEssay E " +
	    "LEFT OUTER JOIN OPS_ResponseEssayText ET " +
	    "ON E.ResponseEssayId \t\t\t\t\t\t\t= ET.ResponseEssayId " +
	    "LEFT OUTER JOIN OPS_ResponseEssayNum EN " +
	    "ON E.ResponseEssayId \t\t\t\t\t\t\t= EN.ResponseEssayId " +
	    "WHERE E.QuestionId = ? " +
	    "AND E.RespondentId = ? " +
	    "ORDER BY FieldIndex";

    /**
     * Same result columns in the same order as selectEssayJoinSql, written with the (+) outer-join
     * notation that Oracle accepts.
     */
    private static final String selectEssayJoinOracleSql =
        "SELECT E.ResponseEssayId, E.FieldIndex, ET.TextValue, "
        + "EN.LongValue, EN.DecValue, E.ResponseDate "
        + " FROM OPS_ResponseEssay E, OPS_ResponseEssayText ET, OPS_ResponseEssayNum EN "
        + "WHERE E.QuestionId = ? AND E.RespondentId = ? AND "
        + "ET.ResponseEssayId(+) = E.ResponseEssayId AND EN.ResponseEssayId(+) = E.ResponseEssayId "
        + "ORDER BY FieldIndex ";

    /**
     * The four deletes match only on question and respondent, so together they clear every row of
     * that answer, whatever its essay id.
     */
    private static final String deleteFreeTextSql =
	    "DELETE FROM OPS_ResponseFreeText " +
	    "WHERE QuestionId = ? " +
	    "AND RespondentId = ? ";

    private static final String deleteEssaySql =
	    "DELETE FROM OPS_ResponseEssay " +
	    "WHERE QuestionId = ? " +
	    "AND RespondentId = ? ";

    private static final String deleteEssayTextSql =
	    "DELETE FROM OPS_ResponseEssayText " +
	    "WHERE QuestionId = ? " +
	    "AND RespondentId = ? ";

    private static final String deleteEssayNumSql =
	    "DELETE FROM OPS_ResponseEssayNum " +
	    "WHERE QuestionId = ? " +
	    "AND RespondentId = ? ";

    /**
     * Fills itemContainer from the stored rows. The response is marked answered only when at least
     * one free text or essay row is found; this method never clears the flag.
     */
    @Override
    public void load(Connection con, Question question,
	    Response itemContainer) throws SurveyException {

		PreparedStatement getResponsePStmt = null;
		ResultSet resultSet = null;
		boolean closeConnection = false;

        // This flag object decides below which of the two essay query forms is prepared.
        ConfigFlags userAgent = SystemGlobals.getErrorReporter();

		try {
			// If no usable connection was provided open one from the
			// connection pool manager.
			if (con == null) {
				closeConnection = true;
				con = ConnectionPoolManager.openConnection();
			}

			// Load freetext responses
			if (question.isFreeTextOn()) {
				// Prepare SQL statement.
				getResponsePStmt = con.prepareStatement(Strings.StringTable.get(261131));
				// Get question and respondent ids
				getResponsePStmt.setLong(1, itemContainer.getQuestionId());
				// Both ids come from the container, not from the question object.
				getResponsePStmt.setLong(2, itemContainer.getRespondentId());
				// Execute SQL statement
				resultSet = getResponsePStmt.executeQuery();
				// Response value (there can only be one)
				boolean resultFound = resultSet.next();
				// Only the first row is used; the response date it sets may still be replaced by
				// essay rows read later.
				if (resultFound) {
					itemContainer.setAnswered(true);
                    ResponseValue val = new ResponseValue();
					val.setTextValue(resultSet.getString(1));

                   	itemContainer.setFreeTextValue(val);
                    itemContainer.setResponseDate(resultSet.getLong(2));
				}
				// Checking resultFound first avoids calling next again on a result set that is
				// already exhausted.
				if (resultFound && resultSet.next()) {
					logger.warn(
						Strings.StringTable.get(261230) +
						itemContainer.getRespondentId() +
						Strings.StringTable.get(
							261300) +
						itemContainer.getQuestionId());
				}
				// Closed and nulled here so the essay query can reuse both variables and finally
				// does not close them a second time.
				resultSet.close();
				resultSet = null;
				getResponsePStmt.close();
				getResponsePStmt = null;
			}

			// Load essay responses
			if (question.getTagFieldCount() > 0) {
				// Prepare SQL statement.

                if (userAgent.isOracle()){
                    // Both query forms return the same six columns, so the reading code below does
                    // not depend on which was chosen.
                    getResponsePStmt = con.prepareStatement(selectEssayJoinOracleSql);
                }
                else{
				    getResponsePStmt = con.prepareStatement(selectEssayJoinSql);
                }

				// Get question and respondent ids
				getResponsePStmt.setLong(1, itemContainer.getQuestionId());
				getResponsePStmt.setLong(2, itemContainer.getRespondentId());
				// Execute SQL statement
				resultSet = getResponsePStmt.executeQuery();
				// Rows arrive sorted by FieldIndex, and each row marks the response answered even
				// when its value columns are null.
				while (resultSet.next()) {
					itemContainer.setAnswered(true);
					// Current essay field index
					int index = resultSet.getInt(2);

                    ResponseValue val = new ResponseValue();

					try {
						// FieldIndex selects the tag field, and its type decides which column is
						// read. Types 1 and 3 read text, 4 reads the long, 5 reads the decimal.
						// Any other type stores an empty ResponseValue.
						switch(question.getTagFieldAt(index).getTagFieldType()) {
							case 1:
								val.setTextValue(resultSet.getString(3));
								break;
							case 3:
								val.setTextValue(resultSet.getString(3));
								break;
							case 4:
								val.setLongValue(resultSet.getLong(4));
								if (resultSet.wasNull()) {
									// A null LongValue becomes Long.MIN_VALUE, the value that save
									// skips as no number.
									val.setLongValue(Long.MIN_VALUE);
								}
								break;
							case 5:
								val.setDecimalValue(resultSet.getDouble(5));
								if (resultSet.wasNull()) {
									// A null DecValue becomes Double.MIN_VALUE, the smallest
									// positive double, which save also skips as no number.
									val.setDecimalValue(Double.MIN_VALUE);
								}
								break;
						}
                    	// Each row replaces the response date, so after rows for fields 0 and 2
                    	// the date from the field 2 row remains.
                    	itemContainer.setTagFieldResponse(index, val);
                        itemContainer.setResponseDate(resultSet.getLong(6));
				    } catch (Exception e) {
						// Any failure in this block, including an SQLException while reading value
						// columns, is wrapped here and not by the outer SQLException handler.
						throw new SurveyException(2,
							Strings.StringTable.get(261312) +
							Utilities.getStackTraceAsString(e));
					}
				}
			}

			// Load the values of the question type
			if (question.getQuestionType() != Question.QUESTION_NO_TYPE) {
				((QuestionTypeResponse) itemContainer).load(con,question);
			}

		} catch (SQLException e) {
			// Carries the statement that was open when the error happened, which is null if the
			// failure came after it was closed.
			throw new SurveyException(
			        Strings.StringTable.get(261473) + e.toString(),
					getResponsePStmt);
		} finally {
			// Release resources
			if (resultSet != null) {
				try {
					// first close the resultSet
					resultSet.close();
				} catch (SQLException e) {
					// Close failures are only logged, so a load that succeeded is not turned into
					// an error.
					logger.warn(
						Strings.StringTable.get(261378) +
                        Utilities.getStackTraceAsString(e));
				}
			}
			if (getResponsePStmt != null) {
				try {
					// then close the statement
					getResponsePStmt.close();
				} catch (SQLException e) {
					logger.warn(
						Strings.StringTable.get(261422) +
                        Utilities.getStackTraceAsString(e));
				}
			}
			if (closeConnection && con != null) {
				try {
					// close the connection
					con.close();
				} catch (SQLException e) {
					logger.warn(
						Strings.StringTable.get(261050) +
                        Utilities.getStackTraceAsString(e));
				}
			}
		}
	}

    /**
     * Replaces the stored answer with the container's current values. Nothing is written and no
     * connection is opened unless the response is valid.
     */
    @Override
    public void save(Connection con, Question question,
	    Response itemContainer) throws SurveyException {

		// Returning before any connection is opened means an invalid response leaves the stored
		// rows untouched.
		if (!itemContainer.isValid()) {
			return;
		}

		// Names the step in progress with a string-table label; the catch blocks add it to the
		// error message so a failure shows which write failed.
		String col = "";
		PreparedStatement saveResponsePStmt = null;
		boolean closeConnection = false;

		try {
			// If no usable connection was provided open one from the
			// connection pool manager.
			if (con == null) {
				closeConnection = true;
				con = ConnectionPoolManager.openConnection();
			}

			// Passing the open connection makes delete reuse it instead of opening and closing its
			// own; old rows go first, so new inserts do not add to them.
			if(itemContainer.isPersisted()) {
				col = Strings.StringTable.get(260142);
				// If there are previous responses, delete them first
				delete(con,question,itemContainer);
			}

			// Save free text answer
			if (question.isFreeTextOn()) {
				col = Strings.StringTable.get(260162);
                ResponseValue val = itemContainer.getFreeTextValue();

				// A missing or empty free text value writes no row.
				if (val != null && !val.isEmpty()) {
					// Set flag, to show that this question has been answered
					itemContainer.setAnswered(true);
					// Prepare SQL statement
					saveResponsePStmt =
						con.prepareStatement(
							Strings.StringTable.get(260187));
					// Set parameters
					saveResponsePStmt.setLong(1, itemContainer.getQuestionId());
					saveResponsePStmt.setLong(2, itemContainer.getRespondentId());
					saveResponsePStmt.setString(3, val.getTextValue());
					saveResponsePStmt.setLong(4, itemContainer.getResponseDate());
					// Any count other than one is logged, and the save still continues.
					if (saveResponsePStmt.executeUpdate() != 1) {
						logger.warn(
							Strings.StringTable.get(260292) +
							question.getQuestionId() +
							Strings.StringTable.get(150961) +
							itemContainer.getRespondentId());
					}
					saveResponsePStmt.close();
					saveResponsePStmt = null;
				}
			}

			// Save responses to essay tags
			if (question.getTagFieldCount() > 0) {
                col = Strings.StringTable.get(260363);
                // Holds the id of the essay row just written, which its text or number row must
                // reference.
                long essayId = 0;

                ResponseValue[] answers = itemContainer.getTagFieldResponses();

                // Position i becomes FieldIndex: with answers [text, null, 42] for tag types 1,
                // any and 4, essay rows get FieldIndex 0 and 2, with a text row for 0 and a number
                // row of LongValue 42 and DecValue 0 for 2.
                for(int i = 0; i < answers.length; i++) {
                    if (answers[i] != null && !answers[i].isEmpty()) {
                        // Set answered flag
                        itemContainer.setAnswered(true);
                        // Get a unique 64-bit integer from the sequence generator
                        essayId = SequenceGenerator.nextId(con, 14);
                        // Prepare SQL statements
                        saveResponsePStmt = con.prepareStatement(
                                Strings.StringTable.get(260389));
                        // Set parameters
                        saveResponsePStmt.setLong(1, essayId);
                        saveResponsePStmt.setLong(2, itemContainer.getQuestionId());
                        saveResponsePStmt.setLong(3, itemContainer.getRespondentId());
                        saveResponsePStmt.setInt(4, i);
                        saveResponsePStmt.setLong(5, itemContainer.getResponseDate());
                        // Execute SQL statement
                        int inserted = saveResponsePStmt.executeUpdate();
                        if (inserted != 1)
                            logger.warn(
                                Strings.StringTable.get(260512) +
                                question.getQuestionId() +
                                Strings.StringTable.get(150961) +
                                itemContainer.getRespondentId());
                        // Closed before the value insert so the variable can hold the next
                        // statement.
                        if (saveResponsePStmt != null) {
                            saveResponsePStmt.close();
                            saveResponsePStmt = null;
                        }
                        // Insert text or number value, depending on tag type
                        try {
                            // Types 1 and 3 add a text row and types 4 and 5 add a number row; any
                            // other type leaves only the essay row.
                            switch(question.getTagFieldAt(i).getTagFieldType()) {
                            case 1:
                                if (!answers[i].isEmpty()) {
                                col = Strings.StringTable.get(260593);
                                saveResponsePStmt = con.prepareStatement(
                                    Strings.StringTable.get(260629));
                                saveResponsePStmt.setLong(1, itemContainer.getQuestionId());
                                saveResponsePStmt.setLong(2, itemContainer.getRespondentId());
                                saveResponsePStmt.setLong(3, essayId);
                                saveResponsePStmt.setString(4, answers[i].getTextValue());
                                saveResponsePStmt.execute();
                                }
                                break;
                            case 3:
                                if (!answers[i].isEmpty()) {
                                col = Strings.StringTable.get(260738);
                                saveResponsePStmt = con.prepareStatement(
                                    Strings.StringTable.get(260629));
                                saveResponsePStmt.setLong(1, itemContainer.getQuestionId());
                                saveResponsePStmt.setLong(2, itemContainer.getRespondentId());
                                saveResponsePStmt.setLong(3, essayId);
                                saveResponsePStmt.setString(4, answers[i].getTextValue());
                                saveResponsePStmt.execute();
                                }
                                break;
                            case 4:
                                long lVal =
                                    answers[i].getLongValue();
                                // Long.MIN_VALUE marks an absent number, the same value load sets
                                // for a null LongValue, so no number row is written for it.
                                if (lVal > Long.MIN_VALUE) {
                                col = Strings.StringTable.get(260770);
                                saveResponsePStmt = con.prepareStatement(
                                        Strings.StringTable.get(260809));
                                saveResponsePStmt.setLong(1, itemContainer.getQuestionId());
                                saveResponsePStmt.setLong(2, itemContainer.getRespondentId());
                                saveResponsePStmt.setLong(3, essayId);
                                saveResponsePStmt.setLong(4, lVal);
                                // The decimal column is filled with 0 rather than left null for a
                                // long value.
                                saveResponsePStmt.setDouble(5, 0);
                                saveResponsePStmt.execute();
                                }
                                break;
                            case 5:
                                double dVal =
                                    answers[i].getDecimalValue();
                                // Double.MIN_VALUE marks an absent decimal, as load sets it, so
                                // the essay row stays without a number row.
                                if (dVal != Double.MIN_VALUE) {
                                col = Strings.StringTable.get(260930);
                                saveResponsePStmt = con.prepareStatement(
                                    Strings.StringTable.get(260809));
                                saveResponsePStmt.setLong(1, itemContainer.getQuestionId());
                                saveResponsePStmt.setLong(2, itemContainer.getRespondentId());
                                saveResponsePStmt.setLong(3, essayId);
                                // The long column is filled with 0 for a decimal value.
                                saveResponsePStmt.setLong(4, 0);
                                saveResponsePStmt.setDouble(5, dVal);
                                saveResponsePStmt.execute();
                                }
                                break;
                            }
                            // Closed inside the loop so each field's statement is released before
                            // the next field prepares its own.
                            if (saveResponsePStmt != null) {
                                saveResponsePStmt.close();
                                saveResponsePStmt = null;
                            }
                        } catch (Exception e) {
                                // Any failure in the value insert, including an SQLException, is
                                // wrapped here with code 2 and its stack trace.
                                throw new SurveyException(
                                    2,
                                    Strings.StringTable.get(153271) +
                                    Utilities.getStackTraceAsString(e));
                        }
                    }
                }
			}
			// Set answered flag
			itemContainer.setAnswered(true);
			// Save the values of the question type
			if (question.getQuestionType() != Question.QUESTION_NO_TYPE) {
				col = Strings.StringTable.get(260969);
				// They are saved only when the response implements QuestionTypeResponse.
				// Otherwise this step is skipped.
				if(itemContainer instanceof QuestionTypeResponse){
					((QuestionTypeResponse) itemContainer).store(con,question);
				}
			}
		} catch (SQLException e) {
			// SQL failures report the step label in col together with the statement that was open.
			throw new SurveyException(
					Strings.StringTable.get(261094) + col +
					Strings.StringTable.get(3201) +
					e.toString(), saveResponsePStmt);
		} catch (Exception e) {
			// Any other exception is wrapped with code 2, the step label and the stack trace.
			throw new SurveyException(2,
					Strings.StringTable.get(261094) + col +
					Utilities.getStackTraceAsString(e));
		} finally {
			// Release resources
			if (saveResponsePStmt != null) {
				try {
					// first close the statement
					saveResponsePStmt.close();
				} catch (SQLException e) {
					logger.warn(
						Strings.StringTable.get(260998) +
                        Utilities.getStackTraceAsString(e));
				}
			}
			// Only a connection opened by this call is closed; the caller's connection stays open
			// for its further work.
			if (closeConnection && con != null) {
				try {
					// close the connection
					con.close();
				} catch (SQLException e) {
					logger.warn(
						Strings.StringTable.get(261050) +
                        Utilities.getStackTraceAsString(e));
				}
			}
		}
	}

    /**
     * Deletes all free text, essay, essay text and essay number rows for this question and
     * respondent, then the values of the question type when it is non-zero.
     */
    @Override
    public void delete(Connection con, Question question, Response itemContainer)
	throws SurveyException {

    	// The guard means the message string is built only when debug logging is enabled.
    	if (logger.isDebugEnabled()) {
	    	logger.debug(
		    	Strings.StringTable.get(259660) + question.getQuestionId() +
			    	Strings.StringTable.get(259702) +
				    itemContainer.getRespondentId());
    	}

	    PreparedStatement deleteResponsePStmt = null;
        // The question id is read from the question object and the respondent id from the
        // container; all four deletes bind this pair.
        long qId = question.getQuestionId();
	    long rId = itemContainer.getRespondentId();
	    // True only when this call opened the connection; when save calls delete with its own
	    // connection this stays false.
	    boolean closeConnection = false;

	    try {
		    // If no usable connection was provided open one from the
		    // connection pool manager.
		    if (con == null) {
		        closeConnection = true;
		        con = ConnectionPoolManager.openConnection();
		    }

		    // The four deletes run in sequence on one connection; each statement is closed and
		    // nulled before the next, so after an error finally closes only the one still open.
		    deleteResponsePStmt = con.prepareStatement(Strings.StringTable.get(259719));
		    deleteResponsePStmt.setLong(1,qId);
		    deleteResponsePStmt.setLong(2,rId);
		    deleteResponsePStmt.execute();
		    deleteResponsePStmt.close();
		    deleteResponsePStmt = null;

		    deleteResponsePStmt = con.prepareStatement(Strings.StringTable.get(259796));
		    deleteResponsePStmt.setLong(1,qId);
		    deleteResponsePStmt.setLong(2,rId);
		    deleteResponsePStmt.execute();
		    deleteResponsePStmt.close();
		    deleteResponsePStmt = null;

		    deleteResponsePStmt = con.prepareStatement(Strings.StringTable.get(259872));
		    deleteResponsePStmt.setLong(1,qId);
		    deleteResponsePStmt.setLong(2,rId);
		    deleteResponsePStmt.execute();
		    deleteResponsePStmt.close();
		    deleteResponsePStmt = null;

		    deleteResponsePStmt = con.prepareStatement(Strings.StringTable.get(259945));
		    deleteResponsePStmt.setLong(1,qId);
		    deleteResponsePStmt.setLong(2,rId);
		    deleteResponsePStmt.execute();
		    deleteResponsePStmt.close();
		    deleteResponsePStmt = null;

			// Delete the values of the question type
			if (question.getQuestionType() != Question.QUESTION_NO_TYPE) {
				((QuestionTypeResponse) itemContainer).delete(con,qId);
			}

		} catch (SQLException e) {
		    // Only SQLException is wrapped here, carrying the statement that was open when it
		    // failed.
		    throw new SurveyException(
		    	Strings.StringTable.get(260120) +
				e.toString(),deleteResponsePStmt);
		} finally {
		    // Release resources
		    if (deleteResponsePStmt != null) {
		        try {
		            // first close the statement
		            deleteResponsePStmt.close();
		        } catch (SQLException e) {
		            logger.warn(Strings.StringTable.get(260021) +
                                Utilities.getStackTraceAsString(e));
		        }
		    }
		    // A connection passed in by save or another caller is left open.
		    if (closeConnection && con != null) {
		        try {
		            // close the connection
		            con.close();
		        } catch (SQLException e) {
		            logger.warn(Strings.StringTable.get(260074) +
                                Utilities.getStackTraceAsString(e));
		        }
		    }
		}
	}
}
