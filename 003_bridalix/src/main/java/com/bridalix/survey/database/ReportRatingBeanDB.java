/*
 * Builds the rating report data for one rating question. The first query counts responses per
 * rating value and fills a frequency array. The second query counts the distinct respondents who
 * answered, and both results go into the bean. The `scoped` flag limits both queries to the
 * respondents of `reportId` through a join, and `includeUncompleted` decides whether to add the
 * completion filter. One connection serves both queries in turn and is closed in `finally`.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.ReportRatingLoader;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class reads rating report data from the OPS_ResponseRating table.
 */
public class ReportRatingBeanDB implements ReportRatingLoader {

	protected static Logger log = Logger.getLogger( "com.bridalix.survey.database.ReportRatingBeanDB" );

	/**
	 * Unscoped query with only the question bound; the trailing space lets the completion filter
	 * and the `GROUP BY` clause be appended directly.
	 */
	private static final String RATING_COUNT_QUERY =

	"SELECT RR.Value, COUNT(*) " + "FROM \tOPS_ResponseRating RR, OPS_Respondent R " + "WHERE\tRR.QuestionId = ? "
			+ "AND \tRR.RespondentId = R.RespondentId ";

	private static final String RESPONDENT_COUNT_QUERY =

	"SELECT \tCOUNT(DISTINCT(RR.RespondentId)) " + "FROM \t\tOPS_ResponseRating RR, OPS_Respondent R "
			+ "WHERE\t\tRR.QuestionId = ? " + "AND \t\tRR.RespondentId = R.RespondentId ";

	/**
	 * Loads the rating frequencies and the number of respondents for the
	 * given rating question into the bean.
	 */
	@Override
	public void getRatingRawData( Question question, ReportRatingBean bean, boolean includeUncompleted,
			boolean scoped, long reportId )
			throws PersistenceException {

		QuestionRating ratingQuestion = ( QuestionRating ) question;
		int startRating = ratingQuestion.getRatingStartLevel();
		// One slot per rating level, counted inclusively; for example, start 1 and level 5 give 5
		// slots, or 6 when N/A is shown, with slot 0 reserved for -1.
		int arraySize = ratingQuestion.getRatingLevel() - startRating + 1;

		if( ratingQuestion.getShowNA() ) arraySize++;

		int[] frequencyArray = new int[arraySize];

		// Initialize connection variables
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection con = null;

		StringBuffer sbQuery = new StringBuffer();

		try {
			con = ConnectionPool2.getConnection();
			// The scoped variant binds `reportId` as a second parameter, so its placeholder order
			// must stay question first, then report.
			if( scoped ) {
				sbQuery.append( "SELECT \tRR.Value, COUNT(*) " );
				sbQuery.append( "FROM \tOPS_ResponseRating RR, OPS_ReportRespondent F, OPS_Respondent R " );
				sbQuery.append( "WHERE \tRR.QuestionId = ? " );
				sbQuery.append( "AND F.ReportId = ? " );
				sbQuery.append( "AND RR.RespondentId = F.RespondentId " );
				sbQuery.append( "AND\tR.RespondentId = RR.RespondentId " );
			} else {
				sbQuery.append( RATING_COUNT_QUERY );

			}
			// Appended before `GROUP BY`, since it is a `WHERE` condition on the joined respondent
			// table.
			if( !includeUncompleted ) {
				sbQuery.append( "AND\tR.CompletedDate > 0 " );
			}
			sbQuery.append( "GROUP BY\tRR.Value " );
			sbQuery.append( "ORDER BY\tRR.Value" );

			if( log.isDebugEnabled() )
				log.debug( "ReportRatingBeanDB.getRatingRawData(): reportId: " + reportId + ", qId: "
						+ question.getQuestionId() + " -- " + sbQuery.toString() );
			pstmt = con.prepareStatement( sbQuery.toString() );
			pstmt.setLong( 1, question.getQuestionId() );
			if( scoped ) {
				pstmt.setLong( 2, reportId );
			}

			rs = pstmt.executeQuery();

			int rating;
			int respondentCount;

			// Each row holds one rating value and its count, so a rating with no responses keeps 0
			// in its slot.
			while( rs.next() ) {
				rating = rs.getInt( 1 );
				respondentCount = rs.getInt( 2 );

				if( ratingQuestion.getShowNA() ) {
					// -1 is the "no answer" rating
					if( rating == -1 ) {
						frequencyArray[0] = respondentCount;
					} else if( rating >= startRating && rating <= ratingQuestion.getRatingLevel() ) {
						// Ratings shift up by one to leave slot 0 for N/A. With start 1, rating 3
						// goes to index 3. Values below the start level or above getRatingLevel()
						// are skipped.
						frequencyArray[rating - startRating + 1] = respondentCount;
					}
				} else {
					// Without N/A, start 1 puts rating 3 at index 2, and a -1 row is dropped here.
					if( rating >= startRating && rating <= ratingQuestion.getRatingLevel() ) {
						frequencyArray[rating - startRating] = respondentCount;
					}
				}
			}
			rs.close();
			pstmt.close();
			// Nulled after the explicit close so the `finally` block does not close them a second
			// time.
			rs = null;
			pstmt = null;

			// Stored before the second query runs, so a failure there still leaves the frequencies
			// set in the bean.
			bean.setAbsoluteFrequencyArray( frequencyArray );

			// now count the respondents who answered the question
			sbQuery.delete( 0, sbQuery.length() );
			// The scoped form of the respondent count uses the same bindings as the frequency
			// query, with the question first and the report second.
			if( scoped ) {
				sbQuery.append( "SELECT \tCOUNT(DISTINCT(RR.RespondentId)) " );
				sbQuery.append( "FROM \tOPS_ResponseRating RR, OPS_Respondent R, OPS_ReportRespondent F " );
				sbQuery.append( "WHERE\tRR.QuestionId = ? " );
				sbQuery.append( "AND \tF.ReportId = ? " );
				sbQuery.append( "AND \tRR.RespondentId = R.RespondentId " );
				sbQuery.append( "AND \tRR.RespondentId = F.RespondentId " );
			} else {
				sbQuery.append( RESPONDENT_COUNT_QUERY );
			}
			if( !includeUncompleted ) {
				sbQuery.append( "AND\tR.CompletedDate > 0 " );
			}
			if( log.isDebugEnabled() )
				log.debug( "ReportRatingBeanDB.getRatingRawData(): reportId: " + reportId + ", qId: "
						+ question.getQuestionId() + " -- " + sbQuery.toString() );
			pstmt = con.prepareStatement( sbQuery.toString() );
			pstmt.setLong( 1, question.getQuestionId() );
			if( scoped ) {
				pstmt.setLong( 2, reportId );
			}

			rs = pstmt.executeQuery();

			// An aggregate `COUNT` without `GROUP BY` returns exactly one row, 0 when nothing
			// matches, so the result of `next()` is not checked.
			rs.next();
			bean.setTotalRespondentCountQuestion( rs.getInt( 1 ) );
			rs.close();
			pstmt.close();
			rs = null;
			pstmt = null;
		} catch( SQLException se ) {
			// The failing statement is passed along with the question id so the error can be
			// traced to the query that ran.
			throw new PersistenceException( "ReportRatingBeanDB.getRatingRawData(): question " + question.getQuestionId()
					+ ":" + se.toString(), pstmt );
		} finally {
			// Close the result set
			if( rs != null ) {
				try {
					rs.close();
				} catch( SQLException e ) {
					log.warn( "ReportRatingBeanDB.getRatingRawData():Cannot close ResultSet\n" + e.toString() );
				}
			}

			// Close the prepared statement
			if( pstmt != null ) {
				try {
					pstmt.close();
				} catch( SQLException e ) {
					log.warn( "ReportRatingBeanDB.getRatingRawData(): Cannot close PreparedStatement\n" + e.toString() );
				}
			}

			// Close the connection
			if( con != null ) {
				try {
					con.close();
				} catch( SQLException e ) {
					log.warn( "ReportRatingBeanDB.getRatingRawData():Cannot close Connection\n" + e.toString() );
				}
			}
		}
	}
}
