package app.survey.store;

import app.strings.StringTable;
import errors.RatingBranchDao;
import errors.SurveyException;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.EssayQuestion;
import com.bridalix.survey.business.InvalidBranchException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Every public method accepts a null connection, opens its own and closes it in finally. A
 * connection passed in is handed on to the nested calls, so they all run on it and it is never
 * closed here.
 */
public class QuestionRatingDao implements RatingBranchDao {

	private static final Logger logger = Logger.getLogger(StringTable.get(3181));

	
	private static final String INSERT_RATING = "INSERT INTO OPS_QuestionRating " +
		"(QuestionRatingId, QuestionId, MinText, MaxText, RatingLevel, ShowNA, NALabel) " +
		"VALUES (?, ?, ?, ?, ?, ?, ?)"; 
	private static final String SELECT_RATINGS = "SELECT QuestionRatingId, MinText, MaxText, " +
		"RatingLevel, ShowNA, NALabel FROM OPS_QuestionRating WHERE QuestionId = ?";
	private static final String DELETE_RATING = "DELETE FROM OPS_QuestionRating WHERE QuestionRatingId = ?";
		
	
	private static final String INSERT_BRANCH =  "INSERT INTO OPS_BranchRating " +
		"\t(BranchRatingId, BranchType, BranchTitle, " +
		"\tFilterArray, QuestionRatingId) VALUES (?, ?, ?, ?, ?)";
	private static final String INSERT_BRANCH_OPTION = "INSERT INTO OPS_BranchRatingOption " +
		"\t(Value, BranchRatingId, QuestionRatingId) VALUES (?, ?, ?)";
	private static final String SELECT_BRANCHES = "SELECT " +
		"BranchRatingId, BranchType, BranchTitle, FilterArray FROM OPS_BranchRating " +
		"WHERE QuestionRatingId = ? ";
	private static final String SELECT_BRANCH_OPTIONS = 
		"SELECT Value FROM OPS_BranchRatingOption " +
		"WHERE BranchRatingId = ? ";
	private static final String DELETE_BRANCH = "DELETE FROM OPS_BranchRating WHERE BranchRatingId = ?";
	private static final String DELETE_BRANCHES_BY_RATING = "DELETE FROM OPS_BranchRating " +
		"WHERE QuestionRatingId = ?";
	private static final String DELETE_BRANCH_OPTIONS  = "DELETE FROM OPS_BranchRatingOption " +
		"WHERE BranchRatingId = ?";
	private static final String DELETE_BRANCH_OPTIONS_BY_RATING  = "DELETE FROM OPS_BranchRatingOption " +
		"WHERE QuestionRatingId = ?";

	/**
	 * Reads in the rating of the question, based on
	 * 	the question id, and then reads in its branches.
	 * 	Throws if there is no rating for the question.
	 */
	public void insertRating(EssayQuestion eq, Connection con) throws SurveyException	{

		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		boolean doCleanup = false;

		try	{
	
			if (con == null) {
				doCleanup = true;
				conn = ConnectionPoolManager.openConnection();
			} else {
				conn = con;
			}

			ps = conn.prepareStatement(StringTable.get(182160));
			ps.setLong(1, eq.getQuestionId());
			rs = ps.executeQuery();
			// A missing row throws SurveyException with code 3. Duplicate rows are only logged,
			// and the first row is used.
			if (!rs.next()) {
				throw new SurveyException(3,
					StringTable.get(182277) + eq.getQuestionId() + StringTable.get(112786));
			}
			eq.setEssayId(rs.getLong(1));

			eq.setPrompt(rs.getString(2));
			eq.setHint(rs.getString(3));
			eq.setRows(rs.getInt(4));
			// The flag is true only when the column equals the same StringTable entry that
			// updateRating writes for spell check on. A null column throws NullPointerException
			// here.
			if (rs.getString(5).equals( StringTable.get(71044))) {
				eq.setSpellCheckOn(true);
			} else {
				eq.setSpellCheckOn(false);
			}
			eq.setDefaultAnswer(rs.getString(6));
			if (rs.next()) {
				logger.warn(StringTable.get(182330) +
					eq.getQuestionId());
			}
			
			// Must run after setEssayId above, because clearRating selects branches by the essay
			// id.
			clearRating(eq, conn);

		} catch(SQLException e) {
	
			throw new SurveyException(StringTable.get(182395) +
				e.toString(), ps);
	
		} finally	{

			if(rs != null) {
	
				try	{
					rs.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(182420) +
										ex.toString());
				}
			}

			if(ps != null) {

				try	{
					ps.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(182469) +
										ex.toString());
				}
			}

			if (doCleanup && conn != null) {

				try {
					conn.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(182526) +
										ex.toString());
				}
			}

		}

	}

	/**
	 * insert a rating object into the database under a new rating id,
	 * then write each of its branches under a new branch id.
	 */

	public void updateRating(EssayQuestion eq, Connection con) throws SurveyException	{

		PreparedStatement ps = null;
		Connection conn = null;
		boolean doCleanup = false;

		try	{
	
			if(con == null)	{
				doCleanup = true;
				conn = ConnectionPoolManager.openConnection();
			} else {
				conn = con;
			}

			ps = conn.prepareStatement(StringTable.get(181822));

			// Every call takes a new id from SequenceGenerator, so a new row is inserted rather than an
			// old one overwritten. The question's essay id is switched to that new id.
			long insertRatingId = SequenceGenerator.nextId(conn, 39);

			eq.setEssayId(insertRatingId);
			// p walks the parameter positions 1 to 7, so the order of these calls must match the
			// statement's placeholders.
			int p = 1;
			ps.setLong(p++, insertRatingId);
			ps.setLong(p++, eq.getQuestionId());
			ps.setString(p++, eq.getPrompt());
			ps.setString(p++, eq.getHint());
			ps.setInt(p++, eq.getRows());
			if(eq.getSpellCheckOn())
				ps.setString(p++, StringTable.get(71044));
			else
				ps.setString(p++, StringTable.get(71398));
			ps.setString(p++, eq.getDefaultAnswer());
 			if(ps.executeUpdate() != 1) {
				throw new SurveyException(2,
					StringTable.get(181961));
			}


			//------------ write out all of the branches under new ids --------
			ArrayList existingBranches = eq.getBranchRatings();
			// Each branch is written again under a fresh id, linked to the new essay id.
			// writeBranchRating then replaces the branch's value with that id.
			for (int i = 0; i < existingBranches.size(); i++) {
				BranchRating curbranch= (BranchRating)existingBranches.get(i);
				deleteRatingBranch(eq.getEssayId(), curbranch, conn);
			}


		} catch(SQLException e)	{

			throw new SurveyException(StringTable.get(182023) +
				e.toString(), ps);
	
		} finally {
		
			if(ps != null) {
	
				try	{
					ps.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(182050) +
										ex.toString());
				}
			}

			if(doCleanup && conn != null) {

				try	{
					conn.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(182109) +
										ex.toString());
				}
			}

		}

	}
	
	/**
	 * Resets the branch data of the given rating, then runs the
	 * 	rating statement for the rating id.
	 * 	Warns if more than one row was affected.
	 */
    public void insertRatingRow(long ratingId, long questionId, Connection con) throws SurveyException	{

		PreparedStatement ps = null;
		Connection conn = null;
		boolean doCleanup = false;

		try	{

			if(con == null)	{
				doCleanup = true;
				conn = ConnectionPoolManager.openConnection();
			} else {
				conn = con;
			}

			// The branch data of the rating is reset first, on the same connection, before the
			// statement for the rating id runs.
			resetRating(ratingId, conn);

			ps = conn.prepareStatement(StringTable.get(181533));
			ps.setLong(1, ratingId);
			
 			// Zero affected rows is not an error. More than one is only logged.
 			if(ps.executeUpdate() > 1) {
				logger.warn(StringTable.get(181591) +
						questionId);
			}
 			
		} catch(SQLException e)	{

			throw new SurveyException(StringTable.get(181683) +
				e.toString(), ps);
	
		} finally {
		
			if(ps != null) {
	
				try	{
					ps.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(181711) +
										ex.toString());
				}
			}

			if(doCleanup && conn != null) {

				try	{
					conn.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(181770) +
										ex.toString());
				}
			}

		}

    }



	/**
	 * Inserts or changes a rating branch.
	 */
	public void insertRatingBranch(long ratingId, BranchRating rating, Connection con) throws SurveyException	{

			// The branch's current value is used as its id, so the rewritten branch keeps its id.
			// Its old rows are removed first so the rewrite does not add duplicates. con may be
			// null, in which case each helper opens its own connection.
			long saveBranchId = rating.getValue();

			// remove the old data of this branch
			removeRatingRows(saveBranchId, con);

			// write the branch out to the database again under the same id
			writeBranchRating(ratingId, rating, saveBranchId, con);
			
	}


	/**
	 * The simplest case on branch rating.
	 * 	gotta make an id, and call writeBranchRating
	 */
		
	public void deleteRatingBranch(long ratingId, BranchRating rating, Connection con) throws SurveyException	{
	
		// A new id from SequenceGenerator, so each call adds a separate branch rather than replacing an
		// existing one.
		long newBranchId = SequenceGenerator.nextId(con, 21);
		writeBranchRating(ratingId, rating, newBranchId, con);
	
	}

	/**
	 * reads in the branches of the rating and, for each branch,
	 * 	its options, and adds them to the question.
	 */
		
	public void clearRating(EssayQuestion eq, Connection con) throws SurveyException	{

		PreparedStatement ps = null;
		ResultSet rs = null;
		PreparedStatement brps = null;
		ResultSet brrs = null;
		Connection conn = null;
		boolean doCleanup = false;

		
		try {
	
			if(con == null)	{
				doCleanup = true;
				conn = ConnectionPoolManager.openConnection();
			} else {
				conn = con;
			}


			// Selects by essay id, so the question's essay id must already be set.
			ps = conn.prepareStatement(StringTable.get(180975));	
			ps.setLong(1, eq.getEssayId());
			rs = ps.executeQuery();
			while (rs.next()) {
	
				BranchRating curRating = new BranchRating();
				long curBranchId = rs.getLong(1);
				curRating.setValue(curBranchId);
				curRating.setBranchType(rs.getInt(2));
				curRating.setTitle(rs.getString(3));
	
				try {
					curRating.parseFilter(rs.getString(4));
				} catch (InvalidBranchException ibe) {
					throw new SurveyException(2,
						StringTable.get(181085) +
						Utilities.getStackTraceAsString(ibe));
				}
	
				// okay, we have the filter, let's read in 
				//	all of the options that belong to this branch...
				brps = conn.prepareStatement(StringTable.get(181125));
				brps.setLong(1, curBranchId);
				brrs = brps.executeQuery();
	
			
				// one flag per choice, all false until an option row sets it
				boolean[] ratings = new boolean[eq.getRows()];
				while (brrs.next()) {
					int thisOne = brrs.getInt(1);
					if (thisOne == -1) {
						// the N/A option
						curRating.setZeroValue(true);
					} else if (thisOne < eq.getRows()) {
						ratings[thisOne] = true;
					} else {
						// option beyond the choice count: mark the branch
						//	invalid and skip the option
						curRating.setInvalid(true);
						logger.warn(
							StringTable.get(181192) + 
							thisOne + 
							StringTable.get(174006) +
							eq.getQuestionId() + 
							StringTable.get(163599) +
							curBranchId);
					}
				}
				
				// The inner statement is closed and nulled on each branch, so the next prepare
				// replaces a closed one. After that, finally only closes what an exception left
				// open.
				if (brrs != null) {
					brrs.close();
					brrs = null;
				}
				if (brps != null) {
					brps.close();
					brps = null;
				}
	
				curRating.setRatings(ratings);
				eq.addBranchRating(curRating);

			}
	
		} catch(SQLException e) {
	
			throw new SurveyException(StringTable.get(181287) +
				e.toString(), ps, brps);
	
		} finally {

			if(rs != null) {
	
				try	{
					rs.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(181329) +
										ex.toString());
				}
			}
			
			if(ps != null) {
	
				try	{
					ps.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(181394) +
										ex.toString());
				}

			}
			
			if(brrs != null) {
	
				try	{
					brrs.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(181329) +
										ex.toString());
				}

			}
			
			if(brps != null) {
	
				try	{
					brps.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(181394) +
										ex.toString());
				}

			}

			if(doCleanup && conn != null) {

				try	{
					conn.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(181467) +
										ex.toString());
				}

			}

		} //end finally

	}


	/**
	 *	removes the data stored for the given branch id.
	 *	Warns if the second statement affected more than one row.
	 */

	public void removeRatingRows(long branchId, Connection con) throws SurveyException {

		PreparedStatement ps = null;
		Connection conn = null;
		boolean doCleanup = false;
			
		try {
	
			if(con == null)	{
				doCleanup = true;
				conn = ConnectionPoolManager.openConnection();
			} else {
				conn = con;
			}

			ps = conn.prepareStatement(StringTable.get(180585));
			ps.setLong(1, branchId);
			ps.execute();
			
			// Closed and nulled before reuse, so finally closes only the second statement. Only
			// the second statement's row count is checked.
			ps.close();
			ps = null;
			
			
			ps = conn.prepareStatement(StringTable.get(180645));
			ps.setLong(1, branchId);
			if(ps.executeUpdate() > 1) {
				logger.warn( StringTable.get(180699));
			}
	 			
		} catch(SQLException ex) {
			throw new SurveyException(StringTable.get(180791) +
				ex.toString(), ps);
		} finally {

			if(ps != null) {

				try	{
					ps.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(180834) +
										ex.toString());
				}

			}

			if(doCleanup && conn != null) {

				try	{
					conn.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(180908) +
										ex.toString());
				}

			}

		} //end finally

	}
	
	/**
	 * Resets a rating by removing the branch data stored under
	 * 	the given rating id.
	 */
	
	public void resetRating(long ratingId, Connection con) throws SurveyException {

		PreparedStatement ps = null;

		Connection conn = null;
		boolean doCleanup = false;
			

		try	{

			if(con == null)	{
				doCleanup = true;
				conn = ConnectionPoolManager.openConnection();
			} else {
				conn = con;
			}

			ps = conn.prepareStatement(StringTable.get(180280));
			ps.setLong(1, ratingId);
			ps.execute();
			
			ps.close();
			ps = null;
			
			ps = conn.prepareStatement(StringTable.get(180342));
			ps.setLong(1, ratingId);
			ps.execute();

	 			
			
		} catch(SQLException ex) {

			throw new SurveyException(
			 StringTable.get(180398) + ex.toString(),
			 ps);

		} finally {
			
			if(ps != null) {
		
				try	{
					ps.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(180442) +
											ex.toString());
				}
		
			}
			
			if(doCleanup && conn != null) {

				try	{
					conn.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(180517) +
											ex.toString());
				}
			}

		} //end finally

	}

	/**
	 * writes a branch rating object out to the database, given a rating id,
	 * a branch id and the branch rating object, together with its selected
	 * options, and then sets the branch id on the branch rating.
	 */
	
	private void writeBranchRating(	long ratingId, BranchRating rating, 
									long branchId, Connection con)
										throws SurveyException	{

		PreparedStatement ps = null;
		Connection conn = null;
		boolean doCleanup = false;

		try	{
			if(con == null)	{
				doCleanup = true;
				conn = ConnectionPoolManager.openConnection();
			} else {
				conn = con;
			}

			//write out the top-level detail of the branch
			ps = conn.prepareStatement(StringTable.get(179539));
			ps.setLong(1, branchId);
			ps.setInt(2, rating.getBranchType());
			ps.setString(3, rating.getTitle());
			// The filter is stored in its toString form, which clearRating reads back through
			// parseFilter.
			ps.setString(4, rating.getFilter().toString());
			ps.setLong(5, ratingId);
 			if(ps.executeUpdate() != 1) {
				throw new SurveyException(2,
					StringTable.get(179666));
			}

			ps.close();
			ps = null;
			
			// A null ratings array throws NullPointerException after the branch row has already
			// been inserted.
			boolean[] ratings = rating.getRatings();
			// the ratings array must be set
			if (ratings == null) {
				throw new NullPointerException(
					StringTable.get(179749));
			}
			
			// now write out the options that are set...
			for (int i = 0; i < ratings.length; i++) {
				if (ratings[i]) {
					ps = conn.prepareStatement(StringTable.get(179823));
					ps.setInt(1, i);
					ps.setLong(2, branchId);
					ps.setLong(3, ratingId);
		 			if(ps.executeUpdate() != 1) {
						throw new SurveyException(2,
							StringTable.get(179918));
					}
					if( ps != null) {
						ps.close();
						ps = null;
					}
				}
			}

			// the N/A option is written with the value -1
			if (rating.getZeroValue()) {
				ps = conn.prepareStatement(StringTable.get(179823));
				ps.setInt(1, -1);
				ps.setLong(2, branchId);
				ps.setLong(3, ratingId);
 				if(ps.executeUpdate() != 1) {
					throw new SurveyException(2,
						StringTable.get(180014));
				}
				if ( ps != null) {
					ps.close();
					ps = null;
				}
			}

			// The branch id is set only after all rows are written. If an exception is thrown, the
			// branch keeps its previous value.
			rating.setValue(branchId);
			
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(180098) +
				 ex.toString(), ps);
		} finally {

			if(ps != null) {

				try	{
					ps.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(180140) +
										ex.toString());
				}
			}

			if(doCleanup && conn != null) {

				try	{
					conn.close();
				} catch(SQLException ex) {
					logger.warn(StringTable.get(180214) +
										ex.toString());
				}

			}

		} //end finally
	
	}

}
