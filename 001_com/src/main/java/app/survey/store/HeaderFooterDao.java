/*
 * Stores and reads page records through JDBC, mapping each row onto a RespondentRef or, for
 * listings, onto ListItem id-name pairs. Every public method opens its own pooled connection from
 * ConnectionPoolManager and runs one statement whose SQL text is looked up from StringTable by
 * numeric key. Each method closes its result set, statement and connection in its finally block.
 * SQL errors are wrapped in SurveyException together with the statement. savePage and findPage
 * also throw codes 2 and 3 for a wrong row count or a missing row.
 */
package app.survey.store;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.RespondentRef;
import com.bridalix.survey.util.Logger;

import app.strings.StringTable;
import errors.SurveyException;
import errors.PageDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class HeaderFooterDao implements PageDao {
	
	private static final Logger log = Logger.getLogger(StringTable.get(3181));

	private static final String SQL_INSERT_PAGE = "INSERT INTO OPS_HeaderFooter (HeaderFooterId, HeaderFooterName, HeaderFooterText, UserId, Type) VALUES (?, ?, ?, ?, ?)";

	private static final String SQL_SELECT_PAGES_BY_TYPE = "SELECT\tHeaderFooterId, HeaderFooterName FROM\tOPS_HeaderFooter WHERE Type = ?";

	private static final String SQL_SELECT_PAGE = "SELECT\tHeaderFooterName, HeaderFooterText, Type, UserId FROM\tOPS_HeaderFooter WHERE \tHeaderFooterId = ?";
	
	private static final String SQL_DELETE_PAGE = "DELETE FROM OPS_HeaderFooter WHERE HeaderFooterId = ?";
	
	private static final String SQL_UPDATE_PAGE = "UPDATE\tOPS_HeaderFooter SET \tHeaderFooterName = ?, \t\tHeaderFooterText = ?, \t\tUserId = ? WHERE\tHeaderFooterId = ? ";

	public HeaderFooterDao() {	
	}

	/**
	 * Takes the new id from SequenceIdAllocator on the same connection and writes it into the page
	 * before the insert, so the caller's object holds the id even when the insert then fails. The
	 * id goes in parameter 1, followed by name, value, survey id and type.
	 */
	public void savePage(RespondentRef page) throws SurveyException {
		PreparedStatement ps = null;
		Connection conn = null;

		try {
			conn = ConnectionPoolManager.openConnection();
			long nextId = SequenceIdAllocator.nextId(conn,
					26);
			page.setRespondentId(nextId);
			ps = conn.prepareStatement(StringTable.get(286581));
			ps.setLong(1, nextId);
			ps.setString(2, page.getName());
			ps.setString(3, page.getValue());
			ps.setLong(4, page.getSurveyId());
			ps.setInt(5, page.getType());
			int rows = ps.executeUpdate();
			// Exactly one inserted row is required; any other count throws code 2 with the id
			// appended. That exception is not an SQLException, so it passes the catch below
			// unchanged.
			if (rows != 1) {
                   throw new SurveyException(
					2, StringTable
					.get(286700)
							+ page.getRespondentId());
			}
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(286768) + ex.toString(), ps);
		} finally {
			// Closed in reverse order of opening; close failures are only logged, so they never
			// replace an exception already leaving the try block.
			if (ps != null)
				try {
					ps.close();
				} catch (Exception ex1) {
					log.warn(StringTable.get(286794)
							+ ex1.getMessage());
				}

			if (conn != null)
				try {
					conn.close();
				} catch (Exception ex2) {
					log.warn(StringTable.get(286849) + ex2.getMessage());
				}

		}
	}

	/**
	 * The returned page always carries the requested id. Name, text, type and user id are read
	 * from the row.
	 */
	public RespondentRef findPage(long id) throws SurveyException {
		RespondentRef page = new RespondentRef(id);
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;

		try {
			conn = ConnectionPoolManager.openConnection();
			ps = conn.prepareStatement(StringTable.get(286202));
			ps.setLong(1, id);
			rs = ps.executeQuery();
			// there should be one id, page reference
			if (rs.next()) {
				page.setName(rs.getString(1));
				page.setValue(rs.getString(2));
				page.setType(rs.getInt(3));
				page.setSurveyId(rs.getLong(4));
				// if more than one set warning
				if (rs.next()) {
			   log.warn(StringTable.get(286352) + id
	    + StringTable.get(112786));
				}
			} else {
				throw new SurveyException(
						3, StringTable.get(286306) + id + StringTable.get(113156));
			}
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(286413) + ex.toString(), ps);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception ex1) {
					log.warn(StringTable.get(286437)
							+ ex1.getMessage());
				}
			if (ps != null)
				try {
					ps.close();
				} catch (Exception ex2) {
					log.warn(StringTable.get(286482)
							+ ex2.getMessage());
				}

			if (conn != null)
				try {
					conn.close();
				} catch (Exception ex3) {
					log.warn(StringTable.get(286535) + ex3.getMessage());
				}

		}

		return page;
	}

	/**
	 * Returns a raw ArrayList of ListItem, each pairing the id in column 1 with the name in column
	 * 2, in result order. No matching rows give an empty list, not null or an exception.
	 */
	public ArrayList listPages(int type) throws SurveyException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		ArrayList answer = new ArrayList(5);

		try {
			conn = ConnectionPoolManager.openConnection();
			ps = conn.prepareStatement(StringTable.get(285941));
			ps.setInt(1, type);
			rs = ps.executeQuery();
			while (rs.next()) {
				long id = rs.getLong(1);
				ListItem item = new ListItem(id, rs.getString(2));
				answer.add(item);
			}
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(286018) + ex.toString(),
					ps);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception ex1) {
					log.warn(StringTable.get(286046)
							+ ex1.getMessage());
				}
			if (ps != null)
				try {
					ps.close();
				} catch (Exception ex2) {
					log.warn(StringTable.get(286095)
							+ ex2.getMessage());
				}

			if (conn != null)
				try {
					conn.close();
				} catch (Exception ex3) {
					log.warn(StringTable.get(286152) + ex3.getMessage());
				}

		}

		return answer;
	}

	/**
	 * Calls UserRepository.assignUser with column type 7 when type is 2 and 6 otherwise, and only
	 * then runs the statement keyed by id. The repository call is not given this method's
	 * connection. A row count other than one is logged, not thrown.
	 */
	public void movePage(long id, int type) throws SurveyException {
		PreparedStatement ps = null;
		Connection conn = null;

		try {
			conn = ConnectionPoolManager.openConnection();

			UserRepository ur = new UserRepository();

			int columnType = 6;
			if (type == 2)
				columnType = 7;
			ur.assignUser(columnType, id);

			ps = conn.prepareStatement(StringTable.get(285627));
			ps.setLong(1, id);

			int rows = ps.executeUpdate();
			if (rows < 1) {
				log.warn(StringTable.get(285681) + id);
			} else if (rows > 1) {
				log.warn(StringTable.get(285741) + id);
			}

		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(285812) + ex.toString(), ps);
		} finally {
			if (ps != null)
				try {
					ps.close();
				} catch (Exception ex1) {
					log.warn(StringTable.get(285838)
							+ ex1.getMessage());
				}
			if (conn != null)
				try {
					conn.close();
				} catch (Exception ex2) {
					log.warn(StringTable.get(285893) + ex2.getMessage());
				}
		}
	}
	
	/**
	 * Rewrites name, text and user id of the row keyed by the page's respondent id; the type
	 * written by savePage is not changed. Unlike savePage, zero or several affected rows only log
	 * a warning.
	 */
	public void updatePage(RespondentRef page) throws SurveyException {
		PreparedStatement ps = null;
		Connection conn = null;
		
		try {
			conn = ConnectionPoolManager.openConnection();
	 
			ps = conn.prepareStatement(StringTable.get(285258));
			ps.setString(1, page.getName());
			ps.setString(2, page.getValue());
			ps.setLong(3, page.getSurveyId());
			ps.setLong(4, page.getRespondentId());
			
			int rows = ps.executeUpdate();
			
			if (rows < 1) {
				log.warn(StringTable.get(285372) + page.getRespondentId());
			} else if (rows > 1) {
				log.warn(StringTable.get(285432) + page.getRespondentId());
			}
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(285498) + ex.toString(), ps);
		} finally {
			if (ps != null)
				try {
					ps.close();
				} catch (Exception ex1) {
					log.warn(StringTable.get(285524)
							+ ex1.getMessage());
				}
			if (conn != null)
				try {
					conn.close();
				} catch (Exception ex2) {
					log.warn(StringTable.get(285579) + ex2.getMessage());
				}
		}
	}

}
