/*
 * Reads and writes survey piping rows in OPS_SurveyPiping, one PipingDetails object per row.
 * loadPipingDetails maps the fourteen selected columns into PipingDetails objects gathered in a
 * PipingDetailsMap. storePipingDetails saves a piping by deleting any existing row with its id and
 * inserting it again under a new id, within one transaction. The delete methods remove one piping
 * or all pipings of a survey through DatabaseUtils.updateForId. storePipingDetails and
 * deletePipingDetails declare no checked exceptions, yet still let PersistenceException and any
 * other failure out through sneakyThrow.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingDetailsMap;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/* Loads, adds, updates and deletes survey piping settings in the database. */

public class SurveyPipingDB {

    protected static Logger log = Logger.getLogger("com.bridalix.survey.database.SurveyPipingDB");

    /**
     * Column order here fixes the getter indices in loadPipingDetails, so adding or moving a
     * column means updating both. The tab inside the string is only whitespace to SQL.
     */
    private static final String loadPipingQuery =
        "SELECT SurveyPipingId, PipingName, PipingType, PipingSourceType, QuestionId,\t" +
            "QuestionSourceType, IntextName, MatrixCellCol, MatrixCellRow, URLParamName, " +
            "InviteeDataType, InviteeDataName, FixedValue, MultipleValuesDelim " +
            "FROM OPS_SurveyPiping WHERE SurveyId = ?";

    /* insert the piping */
    private static final String insertPipingQuery =
        "INSERT INTO OPS_SurveyPiping (SurveyPipingId, PipingName, PipingType, "+
        "PipingSourceType, QuestionId,\tQuestionSourceType, IntextName, MatrixCellCol, "+
        "MatrixCellRow, URLParamName, InviteeDataType, InviteeDataName, FixedValue, "+
        "MultipleValuesDelim, SurveyId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";


    /* delete a piping */
    private static final String deletePipingByIdQuery =
        "DELETE FROM OPS_SurveyPiping WHERE SurveyPipingId = ?";

    /* delete all pipings for given survey */
    private static final String deletePipingBySurveyQuery =
        "DELETE FROM OPS_SurveyPiping WHERE SurveyId = ?";




    /** loads all piping details for given survey */
    public PipingDetailsMap loadPipingDetails( long surveyId)throws PersistenceException {

        PipingDetailsMap details = new PipingDetailsMap(); // return value
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            con = ConnectionPool2.getConnection();
            pstmt = con.prepareStatement(loadPipingQuery);

            pstmt.setLong(1, surveyId);

            rs = pstmt.executeQuery();

            // A survey with no pipings gives an empty map, not null.
            while (rs.next()) {
                PipingDetails piping = new PipingDetails();

                // Indices follow loadPipingQuery's column order one to one, from 1 SurveyPipingId
                // through 14 MultipleValuesDelim.
                piping.setPipingId(rs.getLong(1));
                piping.setPipingName(rs.getString(2));
                piping.setPipingType(rs.getInt(3));
                piping.setPipingSourceType(rs.getInt(4));
                piping.setQuestionId(rs.getLong(5));
                piping.setQuestionSourceType(rs.getInt(6));
                piping.setIntextElementName(rs.getString(7));
                piping.setMatrixCellCol(rs.getInt(8));
                piping.setMatrixCellRow(rs.getInt(9));
                piping.setURLParamName(rs.getString(10));
                piping.setInviteeDataType(rs.getInt(11));
                piping.setInviteeDataName(rs.getString(12));
                piping.setFixedValue(rs.getString(13));
                piping.setMultipleValueDelimiter(rs.getString(14));

                details.addDetails(piping);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("SurveyPipingDB.loadPipingDetails(): "
                             + e.toString(), pstmt);
        }
        finally {
            if (rs != null) {
                try { rs.close(); } catch (Exception e) {log.warn(
                    "SurveyPipingDB.loadPipingDetails(): Cannot close ResultSet\n: " + e.getMessage());}
            }
            if (pstmt != null) {
                try { pstmt.close(); } catch (Exception e) {log.warn(
                    "SurveyPipingDB.loadPipingDetails(): Cannot close PreparedStatement\n: "+e.getMessage());}
            }
            if (con != null) {
                try { con.close(); } catch (Exception e) {log.warn(
                    "SurveyPipingDB.loadPipingDetails(): Cannot close Connection\n: " + e.getMessage());}
            }
        }
        return details;
    }


    /**
     * Updates or adds a piping details to database
     */
    public void storePipingDetails(long surveyId, PipingDetails piping)   {
        // This outer try catches every Throwable, including the PersistenceException built below,
        // and rethrows it unchanged via sneakyThrow, since the method declares no throws clause.
        try {
            Connection con = null;
            PreparedStatement pstmt = null;

            try {
                con = ConnectionPool2.getConnection();
                // Auto-commit is turned off so the delete and the insert commit together; if the
                // insert fails, the rollback in the finally block undoes the delete as well.
                con.setAutoCommit(false);

                // delete existing piping definition, in one transaction with the insert below
                if (piping.getPipingId() > 0) {
                    // An id of 0 or less means the piping has no row yet, so nothing is deleted
                    // and the save is a plain insert.
                    DatabaseUtils.updateForId(con, deletePipingByIdQuery, piping.getPipingId());
                }

                /* an update is done by deleting the old piping and inserting it as a new one */
                pstmt = con.prepareStatement(insertPipingQuery);

                // set new piping identifier
                long newId = SequenceManager.nextId(60);
                // Updates also receive a fresh id, written back into the caller's object once the
                // insert is committed. Any value still holding the old id no longer matches a row.

                pstmt.setLong(1, newId);
                // Bind order follows the column list of insertPipingQuery, with SurveyId last at
                // index 15.
                pstmt.setString(2, piping.getPipingName());
                pstmt.setInt(3, piping.getPipingType());
                pstmt.setInt(4, piping.getPipingSourceType());
                pstmt.setLong(5, piping.getQuestionId());
                pstmt.setInt(6, piping.getQuestionSourceType());
                pstmt.setString(7, piping.getIntextElementName());
                pstmt.setInt(8, piping.getMatrixCellCol());
                pstmt.setInt(9, piping.getMatrixCellRow());
                pstmt.setString(10, piping.getURLParamName());
                pstmt.setInt(11, piping.getInviteeDataType());
                pstmt.setString(12, piping.getInviteeDataName());
                pstmt.setString(13, piping.getFixedValue());
                pstmt.setString(14, piping.getMultipleValueDelimiter());
                pstmt.setLong(15, surveyId);

                pstmt.executeUpdate();
                con.commit();
                // Set only after the commit, so a failed save leaves the caller's object with its
                // previous id.
                piping.setPipingId(newId);
            }
            catch (SQLException e) {
                throw new PersistenceException("SurveyPipingDB.storePipingDetails(): " + e.toString(), pstmt);
            }
            finally {
                if (pstmt != null) {
                    try { pstmt.close(); } catch (Exception e) {log.warn(
                        "SurveyPipingDB.storePipingDetails():  Cannot close PreparedStatement\n: "+e.getMessage());}
                }
                // After a successful commit, the rollback below has nothing left to undo.
                // setAutoCommit(true) then resets the mode before close; if the rollback itself
                // throws, that reset is skipped, but close still runs.
                if (con != null) {
                    // undoes the delete when the save did not reach the commit
                    try { con.rollback(); con.setAutoCommit(true); } catch (Exception e) {log.warn(
                        "SurveyPipingDB.storePipingDetails(): Cannot roll back\n: "+e.getMessage());}
                    try { con.close(); } catch (Exception e) {log.warn(
                        "SurveyPipingDB.storePipingDetails(): Cannot close connection\n: "+e.getMessage());}
                }
            }
        }
        catch (Throwable t) {
            // The throw keyword tells the compiler this path never completes normally, although
            // sneakyThrow itself always throws before returning.
            throw sneakyThrow(t);
        }
    }


    /**
     * Delete all piping details associated to a survey.
     */
    public void deleteAllPipingDetails( long surveyId)  throws PersistenceException{
        try {
        	Connection theConnection = null;
            // Removes the piping rows whose SurveyId matches the given survey.
            DatabaseUtils.updateForId(theConnection, deletePipingBySurveyQuery, surveyId);
        }
        catch (SQLException e) {
            // SQL failures are wrapped with code 2 and the full stack trace as text.
            throw new PersistenceException(2, "SurveyPipingDB.deleteAllPipingDetails() "+Utilities.getStackTraceAsString(e));
        }
    }


    /**
    * Delete piping details from the database
    */
    public void deletePipingDetails(long pipingId) {
        try {
            try {
            	Connection theConnection = null;
                // A PersistenceException carrying code 2 and the stack trace text reaches the
                // caller through sneakyThrow, even though the method declares no throws clause.
                DatabaseUtils.updateForId(theConnection, deletePipingByIdQuery, pipingId);
            }
            catch (SQLException e) {
                throw new PersistenceException(2, "SurveyPipingDB.deletePipingDetails() "+Utilities.getStackTraceAsString(e));
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler asks for no throws
        // clause. The cast is erased at runtime, so the original Throwable is thrown with its own
        // type and stack trace.
        throw (T) thrown;
    }
}
