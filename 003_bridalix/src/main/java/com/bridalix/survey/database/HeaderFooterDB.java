/*
 * Reads and writes header/footer records in the OPS_HeaderFooter table through JDBC, implementing
 * the RecordStore create, load, list, update and delete operations. Each method borrows a
 * connection from ConnectionPool2 and runs a prepared statement. Each method then closes the
 * result set (where there is one), the statement and the connection in a finally block, logging
 * rather than throwing if a close fails. An SQLException is rethrown as a PersistenceException
 * that carries the statement. Instances hold no state: only the static logger and SQL strings are
 * shared, and delete clears user permissions before it removes the row.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.ItemDescriptor;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.RecordStore;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class HeaderFooterDB implements RecordStore {

    protected static Logger log = Logger.getLogger("com.bridalix.survey.database.HeaderFooterDB");
	/**
	 * The placeholder order here (id, name, text, user, type) must match the setXxx indices 1 to 5
	 * used in create.
	 */
	private static final String INSERT_SQL=
		"INSERT INTO OPS_HeaderFooter (HeaderFooterId, HeaderFooterName, HeaderFooterText, UserId, Type)" +
		" VALUES (?, ?, ?, ?, ?)";

	/**
	 * Selects only id and name, so loadList can build lightweight ListItem entries without
	 * fetching the text column.
	 */
	private static final String LIST_SQL=
		"SELECT\tHeaderFooterId, HeaderFooterName" + 
		" FROM\tOPS_HeaderFooter" + 
		" WHERE Type = ?";
	
	/**
	 * The column order here fixes the indices load reads: name 1, text 2, type 3, user 4.
	 */
	private static final String LOAD_SQL=
		"SELECT\tHeaderFooterName, HeaderFooterText, Type, UserId" + 
		" FROM\tOPS_HeaderFooter" + 
		" WHERE " +
		"\tHeaderFooterId = ?";
	
	private static final String DELETE_SQL=
		"DELETE FROM OPS_HeaderFooter" + 
		" WHERE HeaderFooterId = ?";


	/**
	 * Type is not in the SET list, so an update never changes a record's type.
	 */
	private static final String UPDATE_SQL=
		"UPDATE\tOPS_HeaderFooter" + 
		" SET " +
		"\tHeaderFooterName = ?, " +
		"\t\tHeaderFooterText = ?, " +  
		"\t\tUserId = ?" + 
		" WHERE" +
		"\tHeaderFooterId = ? ";

	/**
	 * @see com.bridalix.survey.persistence.RecordStore#create(com.bridalix.survey.business.ItemDescriptor)
	 */
	@Override
	public void create(ItemDescriptor item) {
		PreparedStatement stmt = null;
		Connection c = null;
		try {
			c = ConnectionPool2.getConnection(); 
			
			// allocate a new id for the header/footer
			long ID = SequenceManager.nextIdWithConnection(c, 26);
			item.setId(ID);
			
			stmt = c.prepareStatement(INSERT_SQL);
			stmt.setLong(1, ID);	
			stmt.setString(2, item.getName());
			stmt.setString(3, item.getText());
			stmt.setLong(4, item.getUserId());
			stmt.setInt(5, item.getType());
			
			// executeUpdate returns the affected row count, and any count other than 1 is raised
			// as error code 2. This exception is not an SQLException, so it bypasses the catch
			// below, but the finally block still closes the resources.
			if(stmt.executeUpdate() != 1){
			 		throw new PersistenceException(2,
					"HeaderFooterDB.create(): no rows have been added for header/footer " + item.getId());
			}
			
		} catch (SQLException e){
			// stmt can still be null here if getting the connection or preparing the statement
			// failed.
			throw new PersistenceException(
			"HeaderFooterDB.create(): "+e.toString(),stmt);
		} finally{
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ignore) {
					log
						.warn(
							"HeaderFooterDB.create():" + "Cannot close PreparedStatement"
								+ ignore.getMessage());
				}
			}
			if (c != null) {
				try {
					c.close();
				} catch (Exception ignore) {
					log
						.warn(
							"HeaderFooterDB.create():" + "Cannot close Connection" + ignore.getMessage());
				}
			}
		}
	}

	/**
	 * @see com.bridalix.survey.persistence.RecordStore#load(long)
	 */
	@Override
	public ItemDescriptor load(long id) {
		// The descriptor is built with the requested id up front, so the caller gets that id back
		// and only the other fields come from the row.
		ItemDescriptor hfd = new ItemDescriptor(id);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection c = null;
	
		try {
			c = ConnectionPool2.getConnection(); 
			stmt = c.prepareStatement(LOAD_SQL);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			
			if(rs.next()){
				//set data to template descriptor
				hfd.setName(rs.getString(1));
				hfd.setText(rs.getString(2));
				hfd.setType(rs.getInt(3));
				hfd.setUserId(rs.getLong(4));
			} else {
				// A missing row raises error code 3 instead of returning a half-filled descriptor.
				throw new PersistenceException(
					3,"HeaderFooterDB.load(): header/footer with id "
					+id+" not found in the storage");
			}
			
			// A second matching row is only logged, and the values already copied from the first
			// row are kept.
			if (rs.next()) {
				log.warn(
					"HeaderFooterDB.load(): Multiple rows matching header/footer "
						+ id
						+ " found in the storage");
			}
		} catch (SQLException e){
			throw new PersistenceException(
			"HeaderFooterDB.load(): "+e.toString(),stmt);
		} finally{
			// Resources are closed in reverse order of opening (result set, statement,
			// connection), and each close is guarded on its own so that one failure does not skip
			// the rest.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ignore) {
					log
						.warn(
							"HeaderFooterDB.load():"
								+ "Cannot close ResultSet"
								+ ignore.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ignore) {
					log
						.warn(
							"HeaderFooterDB.load():" + "Cannot close PreparedStatement"
								+ ignore.getMessage());
				}
			}
			if (c != null) {
				try {
					c.close();
				} catch (Exception ignore) {
					log
						.warn(
							"HeaderFooterDB.load():" + "Cannot close Connection" + ignore.getMessage());
				}
			}
		}	
		return hfd;
	}

	/**
	 * @see com.bridalix.survey.persistence.RecordStore#loadList(int)
	 */
	@Override
	public ArrayList loadList(int type) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection c = null;
		// A type with no rows yields this empty list, not null.
		ArrayList it = new ArrayList(5);
		
		try {
			c = ConnectionPool2.getConnection(); 
			stmt = c.prepareStatement(LIST_SQL);
			stmt.setInt(1, type);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				long hfid = rs.getLong(1);
				ListItem li = new ListItem(hfid, rs.getString(2));
				it.add(li);
			}
		} catch (SQLException e){
			throw new PersistenceException(
			"HeaderFooterDB.loadList(): "+e.toString(),stmt);
		} finally{
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ignore) {
					log
						.warn(
							"HeaderFooterDB.loadList():"
								+ "Cannot close ResultSet"
								+ ignore.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ignore) {
					log
						.warn(
							"HeaderFooterDB.loadList():" + "Cannot close PreparedStatement"
								+ ignore.getMessage());
				}
			}
			if (c != null) {
				try {
					c.close();
				} catch (Exception ignore) {
					log
						.warn(
							"HeaderFooterDB.loadList():" + "Cannot close Connection" + ignore.getMessage());
				}
			}
		}
		return it;
	}

	/**
	 * @see com.bridalix.survey.persistence.RecordStore#delete(long, int)
	 */
	@Override
	public void delete(long id, int type) {
		PreparedStatement stmt = null;
		Connection c = null;
		try {
			c = ConnectionPool2.getConnection(); 
			
			//remove user permissions (footers use a different permission type)
			UserDB us = new UserDB();
			// The permission type is picked from the record type, for example type 1 gives 6, type
			// 2 gives 7, and any other value gives 6.
			int permissionType = 6;
			if (type == 2) permissionType = 7;
			// Runs before the row delete, through a separate UserDB object that is not given
			// connection c.
			us.deletePermissionsOfType(permissionType, id);
			
			//delete header/footer record
			stmt = c.prepareStatement(DELETE_SQL);
			stmt.setLong(1, id);
			
			int delRecords = stmt.executeUpdate();
		
			// Zero or several deleted rows are only logged, unlike create, which throws when the
			// count is not exactly 1.
			if (delRecords < 1) {
				log.warn("HeaderFooterDB.delete(): No rows removed for header/footer "+id);
			} else if (delRecords >  1){
				log.warn("HeaderFooterDB.delete(): multiple many rows removed for header/footer "+id);
			}
		} catch (SQLException e){
			throw new PersistenceException(
			"HeaderFooterDB.delete(): "+e.toString(),stmt);
		} finally{
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ignore) {
					log
						.warn(
							"HeaderFooterDB.delete():" + "Cannot close PreparedStatement"
								+ ignore.getMessage());
				}
			}
			if (c != null) {
				try {
					c.close();
				} catch (Exception ignore) {
					log
						.warn(
							"HeaderFooterDB.delete():" + "Cannot close Connection" + ignore.getMessage());
				}
			}
		}		
	}
	
	/**
	 * Overwrites name, text and user for the row whose id matches item, and logs rather than
	 * throws when no row matches.
	 */
	@Override
	public void update(ItemDescriptor item){
		PreparedStatement stmt = null;
		Connection c = null;
		try {
			c = ConnectionPool2.getConnection(); 
			stmt = c.prepareStatement(UPDATE_SQL);
			stmt.setString(1, item.getName());
			stmt.setString(2, item.getText());
			stmt.setLong(3, item.getUserId());
			// The id binds to the fourth placeholder, the one in the WHERE clause, after the three
			// SET values.
			stmt.setLong(4, item.getId());
			
			int ret = stmt.executeUpdate();
			if (ret < 1) {
				log.warn("HeaderFooterDB.update(): No rows updated for header/footer "+item.getId());
			} else if (ret > 1){
				log.warn("HeaderFooterDB.update(): multiple rows updated for header/footer "+item.getId());
			}
		} catch (SQLException e){
			throw new PersistenceException(
			"HeaderFooterDB.update(): "+e.toString(),stmt);
		} finally{
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ignore) {
					log
						.warn(
							"HeaderFooterDB.update():" + "Cannot close PreparedStatement"
								+ ignore.getMessage());
				}
			}
			if (c != null) {
				try {
					c.close();
				} catch (Exception ignore) {
					log
						.warn(
							"HeaderFooterDB.update():" + "Cannot close Connection" + ignore.getMessage());
				}
			}
		}	
	}
}
