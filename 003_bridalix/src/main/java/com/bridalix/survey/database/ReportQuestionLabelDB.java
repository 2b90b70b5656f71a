package com.bridalix.survey.database;

import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportAttributes;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.util.TypedList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class handles storages, updates and removal of labels and intervals in
 * the OPS_ReportQuestionLabel and OPS_ReportQuestionInterval tables.
 */
public class ReportQuestionLabelDB {

	/**
	 * Rethrows any failure unchanged, so the PersistenceException from the catch below and any
	 * unchecked exception reach the caller even though this method declares no throws.
	 */
	protected static Logger log = Logger.getLogger( "com.bridalix.survey.database.ReportQuestionLabelDB" );

	private final static String DELETE_INTERVALS_BY_REPORT = "DELETE " + "FROM" + " OPS_ReportQuestionInterval "
			+ "WHERE" + " ReportId = ?";

	private final static String DELETE_LABELS_BY_REPORT = "DELETE " + "FROM" + " OPS_ReportQuestionLabel " + "WHERE"
			+ " ReportId = ?";

	private final static String DELETE_INTERVALS_BY_QUESTION = "DELETE " + "FROM" + " OPS_ReportQuestionInterval "
			+ "WHERE" + " QuestionId = ? AND ReportId = ?";

	private final static String DELETE_LABELS_BY_QUESTION = "DELETE " + "FROM" + " OPS_ReportQuestionLabel " + "WHERE"
			+ " QuestionId = ? AND ReportId = ?";

	// Insert a new label record
	private final static String INSERT_LABEL = "INSERT INTO OPS_ReportQuestionLabel"
			+ "(ReportQuestionLabelId, Label, TargetType, MappingId, QuestionId, ReportId) " + "VALUES(?, ?, ?, ?, ?, ?)";

	// Insert a new interval record
	private final static String INSERT_INTERVAL = "INSERT INTO OPS_ReportQuestionInterval"
			+ "(ReportQuestionIntervalId, Intervals, NumericType, TargetType, MappingId, QuestionId, ReportId) "
			+ "VALUES(?, ?, ?, ?, ?, ?, ?)";

	// Retrieve all labels
	private final static String SELECT_LABELS = "SELECT " + "Label, TargetType, MappingId, QuestionId " + "FROM " + "OPS_ReportQuestionLabel "
			+ "WHERE ReportId = ?";

	// Retrieve all intervals
	private final static String SELECT_INTERVALS = "SELECT " + "Intervals, NumericType, TargetType, MappingId, QuestionId " + "FROM "
			+ "OPS_ReportQuestionInterval " + "WHERE ReportId = ?";

	/**
	 * Stores the Report labels in the attributes for the given questionId
	 * object.
	 * 
	 * @param reportId
	 *            The unique report id.
	 * @param questionId
	 *            The question identifier of the question whose labels are stored.
	 * @param attr
	 *            The attribute object containing all the labels.
	 * @exception PersistenceException
	 *                Thrown for any SQL error.
	 */
	public void storeQuestionLabel( long reportId, long questionId, ReportAttributes attr ) {
		try {

			Connection con = null;
			PreparedStatement pstmt = null;

			try {

				con = ConnectionPool2.getConnection();

				// we always delete the question's intervals and labels first
				DatabaseUtils.updateForIdPairAlt( con, DELETE_INTERVALS_BY_QUESTION, questionId, reportId );
				DatabaseUtils.updateForIdPairAlt( con, DELETE_LABELS_BY_QUESTION, questionId, reportId );

				// empty attributes, nothing more to store
				if( attr.isEmpty() ) return;

				// question labels
				String title = attr.getTitle();

				if( !Utilities.isNullOrEmpty( title ) ) {
					pstmt = con.prepareStatement( INSERT_LABEL );
					pstmt.setLong( 1, SequenceManager.nextId( 58 ) );
					pstmt.setString( 2, title );
					// Label type 1 is the title, read back by case 1 in loadQuestionLabels. For
					// title rows the mapping column holds the question id as text and is ignored
					// on load.
					pstmt.setInt( 3, 1 );
					pstmt.setString( 4, "" + questionId );
					pstmt.setLong( 5, questionId );
					pstmt.setLong( 6, reportId );
					pstmt.executeUpdate();
				}

				// insert question intervals data
				TypedList data = attr.getData();

				// Interval target type 1 is loaded back as the question's main data.
				if( data != null ) storeIntervalList( con, reportId, questionId,
						1, "" + questionId, data );

				// default labels supported
				storeLabelMap( con, reportId, questionId, attr.getElementAttributes(),
						attr
								.getBarchartDataMap(), 2 );

				storeLabelMap( con, reportId, questionId, attr.getBarchartAttributes(),
						attr
								.getPiechartDataMap(), 3 );

				storeLabelMap( con, reportId, questionId, attr.getPiechartAttributes(), null,
						4 );

			} catch( SQLException ex ) {
				throw new PersistenceException( "ReportQuestionLabelDB.storeQuestionLabel(): " + ex.toString(), pstmt );
			} finally {
				if( pstmt != null ) {
					try {
						pstmt.close();
					} catch( Exception e ) {
						log
								.warn( "ReportQuestionLabelDB.storeQuestionLabel(): Cannot close PreparedStatement\n: " + e.getMessage() );
					}
				}

				if( con != null ) {
					try {
						con.close();
					} catch( Exception e ) {
						log
								.warn( "ReportQuestionLabelDB.storeQuestionLabel(): Cannot close connection\n: " + e.getMessage() );
					}
				}
			}
		} catch( Throwable t ) {
			// The throw has already happened inside rethrowUnchecked; the returned type only lets
			// the compiler see that this path ends.
			throw rethrowUnchecked( t );
		}
	}

	/**
	 * Loads the labels and intervals for the given report into the result
	 * cache.
	 */
	protected void loadQuestionLabels( Report report ) throws PersistenceException {

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection con = null;
		try {

			con = ConnectionPool2.getConnection();

			pstmt = con.prepareStatement( SELECT_LABELS );
			pstmt.setLong( 1, report.getReportId() );
			rs = pstmt.executeQuery();

			while( rs.next() ) {
				String label = rs.getString( 1 );
				int type = rs.getInt( 2 );
				String mapping = rs.getString( 3 );
				long questionId = rs.getLong( 4 );

				// The cache entry is created on demand, so a question with only interval rows or
				// only label rows still gets one.
				ReportAttributes data = report.getCachedEntry( questionId );
				if( data == null ) {
					data = new ReportAttributes();
					report.putCachedEntry( questionId, data );
				}

				switch( type ) {
					case 1:
						data.setTitle( label );
						break;
					case 2:
						data.setElementAttribute( mapping, label );
						break;
					case 3:
						data.setBarchartAttribute( mapping, label );
						break;
					case 4:
						data.setPiechartAttribute( mapping, label );
						break;
					// Rows of an unknown type are logged and skipped; loading continues.
					default:
						log
								.warn( "ReportQuestionLabelDB.loadQuestionLabels(): unable to load labels, "
										+ "unknown label type: " + type );
				}
			}

			// Closes the first query before the variables are reused, and sets them to null so
			// finally does not close them twice.
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			pstmt = con.prepareStatement( SELECT_INTERVALS );
			pstmt.setLong( 1, report.getReportId() );
			rs = pstmt.executeQuery();

			while( rs.next() ) {
				String intervals = rs.getString( 1 );
				int numType = rs.getInt( 2 );
				int type = rs.getInt( 3 );
				String mapping = rs.getString( 4 );
				long questionId = rs.getLong( 5 );

				// Rebuilds the list from the type and string form written by storeIntervalList.
				TypedList data = new TypedList( numType, intervals );
				ReportAttributes attr = report.getCachedEntry( questionId );
				if( attr == null ) {
					attr = new ReportAttributes();
					report.putCachedEntry( questionId, attr );
				}

				switch( type ) {
					case 1:
						attr.setData( data );
						break;
					case 2:
						attr.setBarchartData( mapping , data );
						break;
					case 3:
						attr.setPiechartData( mapping, data );
						break;
					default:
						log.warn( "ReportQuestionLabelDB.loadQuestionLabels(): unable to load intervals, "
								+ "unknown target type: " + type );
				}
			}
		} catch( SQLException ex ) {
			throw new PersistenceException( "ReportQuestionLabelDB.loadQuestionLabels(): "
					+ Utilities.getStackTraceAsString( ex ), pstmt );
		} finally {
			if( rs != null ) {
				try {
					rs.close();
				} catch( Exception e ) {
					log
							.warn( "ReportQuestionLabelDB.loadQuestionLabels(): Cannot close ResultSet\n: "
									+ e.getMessage() );
				}
			}
			if( pstmt != null ) {
				try {
					pstmt.close();
				} catch( Exception e ) {
					log.warn( "ReportQuestionLabelDB.loadQuestionLabels(): Cannot close PreparedStatement\n: " + e.getMessage() );
				}
			}
			if( con != null ) {
				try {
					con.close();
				} catch( Exception e ) {
					log.warn( "ReportQuestionLabelDB.loadQuestionLabels(): Cannot close Connection\n: " + e.getMessage() );
				}
			}
		}
	}

	/**
	 * Deletes all the labels and intervals in the given report.
	 * 
	 * @param con
	 *            The database connection.
	 * @param reportId
	 *            The unique report ID.
	 * @exception PersistenceException
	 *                Thrown for any SQL errors.
	 */
	protected void deleteByReportId( Connection con, long reportId ) throws PersistenceException {
		// The connection belongs to the caller and is not closed here.
		try {
			DatabaseUtils.updateForId( con, DELETE_INTERVALS_BY_REPORT, reportId );
			DatabaseUtils.updateForId( con, DELETE_LABELS_BY_REPORT, reportId );
		} catch( SQLException ex ) {
			throw new PersistenceException( 2, "ReportQuestionLabelDB.deleteByReportId() "
					+ Utilities.getStackTraceAsString( ex ) );
		}
	}

	/**
	 * Helper method for storeQuestionLabel() method.
	 * 
	 * @param con
	 *            The database connection.
	 * @param reportId
	 *            The unique report identifier
	 * @param questionId
	 *            The question identifier of the question whose labels
	 *            and intervals are to be stored.
	 * @param labels
	 *            The map of labels to insert.
	 * @param intervals
	 *            The map of intervals to insert.
	 * @param labelType
	 *            The type of the map. default mappings: 2: elements 3:
	 *            barcharts 4: piecharts
	 * @exception PersistenceException
	 *                Thrown for any SQL errors.
	 */
	private void storeLabelMap( Connection con, long reportId, long questionId,
			CloneableStringMap labels, HashMap intervals, int labelType )
			throws PersistenceException {

		PreparedStatement pstmt = null;
		try {
			pstmt = con.prepareStatement( INSERT_LABEL );
			// labels must not be null. A null intervals map only skips interval storage.
			Iterator it = labels.keySet().iterator();

			String mapping;
			String label;
			TypedList data;

			while( it.hasNext() ) {
				mapping = ( String ) it.next();
				// An empty label writes no row, but its interval list is still stored.
				label = labels.get( mapping );

				if( !Utilities.isNullOrEmpty( label ) ) {
					// One statement is reused for every row; all six parameters are set again each
					// time.
					pstmt.setLong( 1, SequenceManager.nextId( 58 ) );
					pstmt.setString( 2, label );
					pstmt.setInt( 3, labelType );
					pstmt.setString( 4, mapping );
					pstmt.setLong( 5, questionId );
					pstmt.setLong( 6, reportId );

					pstmt.executeUpdate();
				}

				// Only intervals whose mapping is also a key in labels are stored.
				if( intervals != null ) {
					data = ( TypedList ) intervals.get( mapping );
					if( data != null ) {
						storeIntervalList( con, reportId, questionId, labelType, mapping, data );
					}
				}
			}
		} catch( SQLException ex ) {
			throw new PersistenceException( "ReportQuestionLabelDB.storeLabelMap(): " + ex.toString(), pstmt );
		} finally {
			if( pstmt != null ) {
				try {
					pstmt.close();
				} catch( Exception e ) {
					log.warn( "ReportQuestionLabelDB.storeLabelMap(): Cannot close PreparedStatement\n: " + e.getMessage() );
				}
			}
		}
	}

	/**
	 * Helper method for storeLabelMap() method.
	 * 
	 * @param con
	 *            The database connection to use.
	 * @param reportId
	 *            The unique report identification
	 * @param questionId
	 *            The question identifier of the question whose intervals are to be saved
	 * @param targetType
	 *            The target type of the intervals.
	 * @param mappingId
	 *            The mapped identifier.
	 * @param data
	 *            The list of intervals to insert.
	 * @exception SQLException
	 *                Thrown for any SQL error.
	 */
	private void storeIntervalList( Connection con, long reportId, long questionId,
			int targetType, String mappingId, TypedList data )
			throws SQLException {

		PreparedStatement pstmt = null;
		try {
			pstmt = con.prepareStatement( INSERT_INTERVAL );
			pstmt.setLong( 1, SequenceManager.nextId( 59 ) );
			pstmt.setString( 2, data.toString() );
			// The type is bound as a long but read back with getInt when loading.
			pstmt.setLong( 3, data.getType() );
			pstmt.setInt( 4, targetType );
			pstmt.setString( 5, mappingId );
			pstmt.setLong( 6, questionId );
			pstmt.setLong( 7, reportId );
			pstmt.executeUpdate();
		} finally {
			if( pstmt != null ) {
				try {
					pstmt.close();
				} catch( Exception e ) {
					log
							.warn( "ReportQuestionLabelDB.storeIntervalList(): Cannot close PreparedStatement\n: "
									+ e.getMessage() );
				}
			}
		}
	}

	/**
	 * Rethrows the given throwable without it being declared.
	 */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown ) throws T {
		// The cast to T is erased, so it never fails at runtime. At the call site T is inferred as
		// RuntimeException, which lets a checked exception pass undeclared.
		throw ( T ) thrown;
	}
}
