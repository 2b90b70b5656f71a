/*
 * Creates, loads, updates and deletes survey folders in OPS_SurveyGroup, and lists a folder's sub
 * folders and the surveys in OPS_Survey that point to it. create takes the new folder id from
 * SequenceManager type 5 before inserting. loadFolder reads the folder row and then calls
 * loadSubFolders and loadSurveyList to fill the folder's two lists. deleteFolder calls UserDB to
 * delete the folder's permissions before deleting the row. SQL errors become PersistenceException,
 * while update and delete only log row counts other than one.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.Folder;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.persistence.FolderPersistence;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JDBC storage for survey folders in OPS_SurveyGroup. Every method takes its own connection from
 * ConnectionPool2 and closes it before returning.
 */
public class SurveyFolderDB implements FolderPersistence {
   protected static Logger log = Logger.getLogger(
      "com.bridalix.survey.database.SurveyFolderDB");
   
   
	/**
	 * The placeholder order must match the setter indexes in create: id, title, parent id,
	 * description, sort order, created date.
	 */
	private static final String INSERT_FOLDER_SQL =
	      "INSERT INTO OPS_SurveyGroup (SurveyGroupId, GroupTitle, ParentGroupId, "+
		"Description, SortBy, CreatedDate) VALUES (?, ?, ?, ?, ?, ?)";

	/**
	 * loadFolder reads these columns by position 1 to 6, so reordering the SELECT list means
	 * changing those getters as well.
	 */
	private static final String SELECT_FOLDER_SQL =
	      "SELECT GroupTitle, ParentGroupId, Description, SortBy, CreatedDate, UpdatedDate "+ 
		"FROM OPS_SurveyGroup WHERE SurveyGroupId = ?";

	private static final String DELETE_FOLDER_SQL =
	      "DELETE FROM OPS_SurveyGroup WHERE SurveyGroupId = ?";
		
	/**
	 * ParentGroupId and CreatedDate are not in the SET list, so updateFolder cannot move a folder
	 * or change its creation date.
	 */
	private static final String UPDATE_FOLDER_SQL =
      "UPDATE OPS_SurveyGroup SET GroupTitle = ?, Description = ?, SortBy = ?, "+ 
		"UpdatedDate = ? WHERE SurveyGroupId = ?";

	private static final String SELECT_SUBFOLDERS_SQL =
      "SELECT SurveyGroupId, GroupTitle FROM OPS_SurveyGroup WHERE ParentGroupId = ?";

	/**
	 * loadSurveyList reads these columns by position: the id and name form the list item, and
	 * ContentType and CreatedBy become its attributes.
	 */
	private static final String SELECT_SURVEYS_SQL =
      "SELECT SurveyId, SurveyName, ContentType, CreatedBy FROM OPS_Survey WHERE SurveyGroupId = ?";
	
	
	/**
	 * Create new survey folder. This method will also create the Id for the folder. Parent folder id must 
	 * be specified.
	 *
	 * @param folder -- the folder to create, 
	 * @exception NullPointerException is thrown if the folder is null
	 * @exception IllegalArgumentException is thrown if parent folder id is not specified.
	 * @exception PersistenceException.
	 */
	@Override
	public void create(Folder folder) throws PersistenceException {
		if ( folder == null )
			throw new NullPointerException("SurveyFolderDB.create(): unable to create folder, folder object is null.");
		
		// This check runs before any id is reserved or any connection is taken, so a rejected
		// folder uses up nothing.
		if ( folder.getParentFolderId() == 0L )
			throw new IllegalArgumentException("SurveyFolderDB.create(): unable to create folder, parent folder id is 0.");
		
		PreparedStatement ps = null;
		Connection conn = null;

		try {
			conn = ConnectionPool2.getConnection();
			// The id is reserved and set on the folder before the insert runs, so if the insert
			// fails the object keeps an id that was never stored, and SequenceManager will not
			// return it again.
			long folderId = SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_5);
			folder.setId(folderId);
	
			ps = conn.prepareStatement(INSERT_FOLDER_SQL);
	
			ps.setLong(1, folderId);
			ps.setString(2, folder.getTitle());
			ps.setLong(3, folder.getParentFolderId());
			ps.setString(4, folder.getDescription());
			ps.setInt(5, folder.getSortBy());
			ps.setLong(6, folder.getCreatedDate());
	
			int cnt = ps.executeUpdate();

	      // Unlike updateFolder and deleteFolder, a row count other than 1 raises a
	      // PersistenceException with code 2 instead of only being logged.
	      if ( cnt != 1 )
	         throw new PersistenceException(2,
	            "SurveySurveyFolderDBDB.create(): Survey folder " + folder.getTitle() + " has not been created!\n");
		} catch (SQLException e) {
         throw new PersistenceException("SurveyFolderDB.create(): " + e.toString(), ps);
		} finally {
	      if (ps != null) {
	         try {
	            ps.close();
	         }
	         catch (SQLException e) {
	            log.warn("SurveyFolderDB.create(): Cannot close PreparedStatement\n " + e.toString());
	         }
	      }
         if (conn != null) {
            try {
               conn.close();
            }
            catch (SQLException e) {
               log.warn("SurveyFolderDB.create(): Cannot close Connection\n" + e.toString());
            }
         }
		}
	}


	/**
	 * Load the given folder from the storage, together with the lists of its sub folders
	 * and of the surveys it contains.
	 *
	 * @param folderId - the id of the folder to load.
	 * @exception PersistenceException is thrown if the folder is not found or on SQL error.
	 */
	@Override
	public Folder loadFolder(long folderId) {
		if ( log.isDebugEnabled() )
			log.debug("SurveyFolderDB.load(): folder " + folderId);
	
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		Folder f = null;

		// PersistenceException is passed on without being declared
		try {
      // The inner try closes resources and turns SQLException into PersistenceException; the outer
      // catch rethrows anything that escapes through sneakyThrow, because this method declares no
      // checked exception.
      try {
         conn = ConnectionPool2.getConnection();
   		ps = conn.prepareStatement(SELECT_FOLDER_SQL);
         ps.setLong(1, folderId);
         rs = ps.executeQuery();
   		
   		if ( rs.next() ){
   			// The list helpers run while this result set and connection are still open, and each
   			// one borrows its own pooled connection, so a single load holds two connections at a
   			// time.
   			f = new Folder();
   			f.setId(folderId);
   			f.setTitle(rs.getString(1));
   			f.setParentFolderId(rs.getLong(2));
   			f.setDescription(rs.getString(3));
   			f.setSortBy(rs.getInt(4));
   			f.setCreatedDate(rs.getLong(5));
   			f.setUpdatedDate(rs.getLong(6));
   			
   			// gather list of sub/child folders in this folder.
   			loadSubFolders(f);
   			
   			// gather list of surveys contained in this folder.
   			loadSurveyList(f);
   			
   			// Only the first matching row fills the folder; any further match is logged and
   			// ignored.
   			if ( rs.next() )
               log.warn("SurveyFolderDB.load(): Multiple rows matching folder " + folderId + " in the storage.");			
   		} else {
            // A missing folder raises a PersistenceException with code 3 instead of returning
            // null.
            throw new PersistenceException(3,
               "SurveyFolderDB.load(): folder with id: " + folderId + " not found in the storage.");
   		}
   		
		} catch (SQLException e) {
         throw new PersistenceException("SurveyFolderDB.load(): " + e.toString(), ps);
		} finally {
         if (rs != null) {
            try {
               rs.close();
            }
            catch (SQLException e) {
               log.warn("SurveyFolderDB.load(): Cannot close ResultSet\n" + Utilities.getStackTraceAsString(e));
            }
         }
	      
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
			      log.warn("SurveyFolderDB.load(): Cannot close PreparedStatement\n" + e.toString());
				}
			}
			
         if (conn != null) {
            try {
               conn.close();
            }
            catch (SQLException e) {
               log.warn("SurveyFolderDB.load(): Cannot close Connection\n" + e.toString());
            }
         }
		}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
		
		// f is never null here, because the only path without a row throws.
		return f;
	}


	/**
	 * Delete the given folder from the storage.
	 * @exception PersistenceException is thrown on SQLException.
	 */
	@Override
	public void deleteFolder(long folderId) throws PersistenceException {
	      
		PreparedStatement ps = null;
		Connection conn = null;
		
		try {
			// This connection is used only for the DELETE; it is not passed to
			// UserDB.deletePermissionsOfType, which is called before it.
			conn = ConnectionPool2.getConnection();

			// - delete the permissions attached to this folder.
			(new UserDB()).deletePermissionsOfType(2, folderId);

	      ps = conn.prepareStatement(DELETE_FOLDER_SQL);
      	ps.setLong(1, folderId);
	      
	      int cnt = ps.executeUpdate();
	      
	      // A missing or duplicated row is only logged, so deleting an unknown id returns normally
	      // after the permission call has run.
	      if ( cnt < 1 )
	         log.warn("SurveyFolderDB.delete(): Folder " + folderId +
	            " has not been removed from the storage.");
	      else if ( cnt > 1 )
	         log.warn("SurveyFolderDB.delete(): multiple rows were deleted for folder " +
	            folderId);

	   } catch (SQLException e) {
         throw new PersistenceException("SurveyFolderDB.delete(): " + e.toString(), ps);
	   } finally {
	      if (ps != null) {
	         try {
	            ps.close();
	         }
	         catch (SQLException e) {
	            log.warn("SurveyFolderDB.delete(): Cannot close PreparedStatement\n" + e.toString());
	         }
	      }
         if (conn != null) {
            try {
               conn.close();
            }
            catch (SQLException e) {
               log.warn("SurveyFolderDB.delete(): Cannot close Connection\n" + e.toString());
            }
         }  
		}
	}

	
	/**
	 * Update the given folder in the storage.
	 *
	 * @param folder Folder
	 * @throws PersistenceException
	 */
	@Override
	public void updateFolder(Folder folder) throws PersistenceException {
		// A null folder fails with NullPointerException at the first getter below, whereas create
		// checks for it explicitly; the finally block still closes the statement and the
		// connection.
		PreparedStatement ps = null;
		Connection conn = null;
		
		try {
			conn = ConnectionPool2.getConnection();
			ps = conn.prepareStatement(UPDATE_FOLDER_SQL);
	
			ps.setString(1, folder.getTitle());
			ps.setString(2, folder.getDescription());
			ps.setInt(3, folder.getSortBy());
			ps.setLong(4, folder.getUpdatedDate());
			ps.setLong(5, folder.getId());
	
			int cnt = ps.executeUpdate();
	
			// As in deleteFolder, an unknown id is only logged and the method returns normally.
			if (cnt < 1)
				log.warn("SurveyFolderDB.update(): no rows have been updated for folder id " + folder.getId());
			else if (cnt > 1)
				log.warn("SurveyFolderDB.update(): multiple folders have been updated in the storage, folder id " +
					folder.getId());
		} catch (SQLException e) {
			throw new PersistenceException("SurveyFolderDB.update(): " + e.toString(), ps);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					log.warn("SurveyFolderDB.update(): Cannot close PreparedStatement\n" + e.toString());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.warn("SurveyFolderDB.update(): Cannot close Connection\n" + e.toString());
				}
			}
		}
	}	


	
	//==================================================================================================
	// Private helper methods.
	//
	private void loadSubFolders(Folder f) throws PersistenceException {
		if ( log.isDebugEnabled() )
			log.debug("SurveyFolderDB.loadSubFolders(): folder " + f.getId());
		
		ListItem item = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		
		// Takes a separate pooled connection for this query and appends one ListItem of id and
		// title for each child row; a folder without children gets nothing appended.
		try {
			conn = ConnectionPool2.getConnection();
			ps = conn.prepareStatement(SELECT_SUBFOLDERS_SQL);
			ps.setLong(1, f.getId());
			
			rs = ps.executeQuery();
			
			while(rs.next()) {
				// Columns are read by name here, so this loop does not depend on the order of the
				// SELECT list.
				item = new ListItem(rs.getLong("SurveyGroupId"), rs.getString("GroupTitle"));
				f.addSubFolder(item);
			}
   		
		} catch (SQLException e) {
         throw new PersistenceException("SurveyFolderDB.loadSubFolders(): " + e.toString(), ps);
		} finally {
	      if (rs != null) {
	         try {
	            rs.close();
	         }
	         catch (SQLException e) {
	            log.warn("SurveyFolderDB.loadSubFolders(): Cannot close ResultSet\n" + e.toString());
	         }
	      }
         if (ps != null) {
            try {
               ps.close();
            } catch (SQLException e) {
               log.warn("SurveyFolderDB.loadSubFolders(): Cannot close PreparedStatement\n" + e.toString());
            }
         }
         if (conn != null) {
            try {
               conn.close();
            }
            catch (SQLException e) {
               log.warn("SurveyFolderDB.loadSubFolders(): Cannot close Connection\n" + e.toString());
            }
         }
		}
	}																			   
	

	/**
	 * Appends one ListItem for each survey whose SurveyGroupId equals the folder's id, using its
	 * own pooled connection as loadSubFolders does.
	 */
	private void loadSurveyList(Folder f) throws PersistenceException {
	   if ( log.isDebugEnabled() )
	     log.debug("SurveyFolderDB.loadSurveyList(): folder " + f.getId());

		ListItem item = null;
	   PreparedStatement ps = null;
	   ResultSet rs = null;
	   Connection conn = null;
	   
	   try {
	      conn = ConnectionPool2.getConnection();
	      ps = conn.prepareStatement(SELECT_SURVEYS_SQL);
	      ps.setLong(1, f.getId());
	      rs = ps.executeQuery();
	      
	      while(rs.next()) {
	         item = new ListItem(rs.getLong(1), rs.getString(2));
	         // The content type is stored as an Integer through the one-argument setAttribute, and
	         // the creator id as a string under "created by": a CreatedBy of 42 becomes "42", and
	         // a SQL NULL reads as 0 and becomes "0".
	         item.setAttribute(new Integer(rs.getInt(3)));
			 item.setAttribute("created by", rs.getLong(4) + "");
	         
	         f.addSurvey(item);
	      }
	      
	   } catch (SQLException e) {
         throw new PersistenceException("SurveyFolderDB.loadSurveyList(): " + e.toString(), ps);
	   } finally {
	      if (rs != null) {
	         try {
	            rs.close();
	         } catch (SQLException e) {
	            log.warn("SurveyFolderDB.loadSurveyList(): Cannot close ResultSet \n" + e.toString());
	         }
	      }
	      if ( ps != null ) {
	         try {
	            ps.close();
	         } catch (SQLException e) {
	            log.warn("SurveyFolderDB.loadSurveyList(): Cannot close PreparedStatement\n" + e.toString());
	         }
	      }
	      if (conn != null) {
	         try {
	            conn.close();
	         }
	         catch (SQLException e) {
	            log.warn("SurveyFolderDB.loadSurveyList(): Cannot close Connection\n" + e.toString());
	         }
	      }
	   }
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Never returns; the unchecked cast lets loadFolder pass on any Throwable, checked or not,
		// without declaring it.
		throw (T) thrown;
	}
}
