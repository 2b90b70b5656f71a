/*
 * Tracks uploaded files and a check date for each member in two tables, so that each cluster
 * member can learn which files changed since it last looked. It also reassigns unfinished
 * scheduled tasks between executors. initializeFileRecords creates the member's check row with
 * date zero. saveUploadedFile inserts or rewrites a file row stamped with the current time.
 * getFilesToUpload returns files stamped at or after the member's check date and then moves that
 * date forward. Each method borrows its own connection from ConnectionPool2 and closes it before
 * returning.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class ClusterMemberDB {
  protected static Logger log = Logger.getLogger("com.bridalix.survey.database.ClusterMemberDB");
  /**
   * Joins every file row against the member's check row, keeping files uploaded at or after that
   * CheckDate. Because the id is matched with LIKE, any % or _ in it acts as a wildcard.
   */
  private final String selectFilesToUploadSql = "SELECT UF.FileURL, UF.UploadedCheckSum FROM OPS_UploadedFile UF, OPS_UploadedFileCheck UFC WHERE UF.UploadedDate >= UFC.CheckDate AND UFC.UniqueMemberId LIKE ?";
  private final String updateCheckDateSql = "Update OPS_UploadedFileCheck SET CheckDate = ? WHERE UniqueMemberId LIKE ?";
  /**
   * Positional insert bound as URL, upload time, checksum, so the table's columns must be in that
   * order.
   */
  private final String insertUploadedFileSql = "INSERT INTO OPS_UploadedFile VALUES (?, ?, ?)";
  private final String updateUploadedFileSql = "UPDATE OPS_UploadedFile SET FileURL = ?, UploadedDate = ?, UploadedCheckSum = ? WHERE FileURL = ? ";
  private final String selectUniqueMemberCheckSql = "SELECT * FROM OPS_UploadedFileCheck WHERE UniqueMemberId LIKE ?";
  /**
   * A new member starts at CheckDate 0, so its first getFilesToUpload returns every file whose
   * UploadedDate is at least 0.
   */
  private final String insertUniqueMemberCheckSql = "INSERT INTO OPS_UploadedFileCheck VALUES (?, 0)";
  private final String selectFileUrlSql = "SELECT FileURL FROM OPS_UploadedFile WHERE FileURL LIKE ?";

  public ClusterMemberDB() {
  }

  /**
   * Returns a map from FileURL to the stored checksum as text, then records the time of this call
   * as the member's new check date. If two rows share a URL, the row read later overwrites the
   * earlier one in the map.
   */
  public HashMap getFilesToUpload(String uniqueMemberId) throws PersistenceException {
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    HashMap returnMap = new HashMap();
    try {
      conn = ConnectionPool2.getConnection();
      // Taken before the query, not after, so a file stamped between the query and the update
      // still meets UploadedDate >= CheckDate on the next call instead of being skipped.
      long checkDate = TimeUtil.getLongTime();
      pstmt = conn.prepareStatement(selectFilesToUploadSql);
      pstmt.setString(1, uniqueMemberId);
      rset = pstmt.executeQuery();
      while(rset.next()) {
        returnMap.put(rset.getString(1), rset.getString(2));
      }
      // Closed and nulled before reuse so the finally block neither closes them twice nor leaves
      // the first statement open.
      pstmt.close();
      rset.close();
      pstmt = null;
      rset = null;
      // Runs on the same connection; the pool's connections are autocommit, so the read and this
      // update are separate commits.
      pstmt = conn.prepareStatement(updateCheckDateSql);
      pstmt.setLong(1, checkDate);
      pstmt.setString(2, uniqueMemberId);
      pstmt.execute();
      pstmt.close();
      pstmt = null;
    } catch (SQLException e) {
      throw new PersistenceException("ClusterMemberDB.getFilesToUpload(): Database error: " + e.toString(), pstmt);
    } finally {
      if (rset != null) {
        try {
          rset.close();
        } catch (SQLException e) {
          log.warn("ClusterMemberDB.getFilesToUpload(): Cannot close ResultSet \n" + e.toString());
        }
      }
      if (pstmt != null) {
        try {
          pstmt.close();
        } catch (SQLException e) {
          log.warn("ClusterMemberDB.getFilesToUpload(): Cannot close PreparedStatement\n" + e.toString());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
          log.warn("ClusterMemberDB.getFilesToUpload(): Cannot close Connection\n" + e.toString());
        }
      }
    }
    return returnMap;
  }

  /**
   * LIKE only narrows the rows; regionMatches then rechecks the suffix ignoring case, since % or _
   * inside uploadURL act as wildcards in the database. Example: uploadURL "upload/a.pdf" (12
   * chars) against stored "srv/upload/a.pdf" compares from offset 16 - 12 = 4. A stored value
   * shorter than uploadURL gives a negative offset, which regionMatches rejects.
   */
  public String getFileURL(String uploadURL) throws PersistenceException {
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    try {
      conn = ConnectionPool2.getConnection();
      pstmt = conn.prepareStatement(selectFileUrlSql);
      // Suffix match: any stored URL ending in the given text qualifies, and only the first such
      // row is used. Returns null when nothing matches.
      pstmt.setString(1, "%" + uploadURL);
      rset = pstmt.executeQuery();
      while(rset.next()) {
        String returnString = rset.getString(1);
        if (returnString.regionMatches(true, returnString.length() - uploadURL.length(), uploadURL, 0, uploadURL.length())) {
          return returnString;
        }
      }
      return null;
    } catch (SQLException e) {
      throw new PersistenceException("ClusterMemberDB.getFileURL():  Database error: " + e.toString(), pstmt);
    } finally {
      if (rset != null) {
        try {
          rset.close();
        } catch (SQLException e) {
          log.warn("ClusterMemberDB.getFileURL(): Cannot close ResultSet \n" + e.toString());
        }
      }
      if (pstmt != null) {
        try {
          pstmt.close();
        } catch (SQLException e) {
          log.warn("ClusterMemberDB.getFileURL(): Cannot close PreparedStatement\n" + e.toString());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
          log.warn("ClusterMemberDB.getFileURL(): Cannot close Connection\n" + e.toString());
        }
      }
    }
  }

  /**
   * Ensures the member has a check row, inserting one only when none exists; repeat calls change
   * nothing. Call it before getFilesToUpload, which otherwise finds no rows and updates none.
   */
  public void initializeFileRecords(String uniqueMemberId) throws PersistenceException {
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    boolean exists = false;
    try {
      conn = ConnectionPool2.getConnection();
      pstmt = conn.prepareStatement(selectUniqueMemberCheckSql);
      pstmt.setString(1, uniqueMemberId);
      rset = pstmt.executeQuery();
      // Only existence matters, so the loop stops at the first row.
      while(rset.next()) {
        exists = true;
        break;
      }
      pstmt.close();
      rset.close();
      pstmt = null;
      rset = null;
      if (!exists) {
        pstmt = conn.prepareStatement(insertUniqueMemberCheckSql);
        pstmt.setString(1, uniqueMemberId);
        pstmt.execute();
        pstmt.close();
        pstmt = null;
      }
    } catch (SQLException e) {
      throw new PersistenceException("ClusterMemberDB.checkUniqueMemberId(): Database error: " + e.toString(), pstmt);
    } finally {
      if (rset != null) {
        try {
          rset.close();
        } catch (SQLException e) {
          log.warn("ClusterMemberDB.checkUniqueMemberId(): Cannot close ResultSet \n" + e.toString());
        }
      }
      if (pstmt != null) {
        try {
          pstmt.close();
        } catch (SQLException e) {
          log.warn("ClusterMemberDB.checkUniqueMemberId(): Cannot close PreparedStatement\n" + e.toString());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
          log.warn("ClusterMemberDB.checkUniqueMemberId(): Cannot close Connection\n" + e.toString());
        }
      }
    }
  }

  public void saveUploadedFile(String uploadURL, String checkSum) throws PersistenceException {
    Connection conn = null;
    PreparedStatement pstmt = null;
    long checkSumLong;
    try {
      // A checksum that is not a decimal long, including null, is stored as -1.
      checkSumLong = Long.parseLong(checkSum);
    } catch (NumberFormatException e) {
      checkSumLong = -1L;
    }
    // uploadURL must contain "upload"; otherwise indexOf gives -1 and substring throws
    // StringIndexOutOfBoundsException. Example: "files/upload/x.pdf" is looked up as
    // "upload/x.pdf". The lookup uses its own connection, closed before this method opens one.
    String origURL = getFileURL(uploadURL.substring(uploadURL.indexOf("upload")));
    try {
      conn = ConnectionPool2.getConnection();
      if (origURL != null) {
        //update
        pstmt = conn.prepareStatement(updateUploadedFileSql);
        pstmt.setString(1, uploadURL);
        pstmt.setLong(2, TimeUtil.getLongTime());
        pstmt.setLong(3, checkSumLong);
        pstmt.setString(4, origURL);
      } else {
        pstmt = conn.prepareStatement(insertUploadedFileSql);
        pstmt.setString(1, uploadURL);
        pstmt.setLong(2, TimeUtil.getLongTime());
        pstmt.setLong(3, checkSumLong);
      }
      pstmt.execute();
    } catch (SQLException e) {
      throw new PersistenceException("ClusterMemberDB.saveUploadedFile(): " + e.toString(), pstmt);
    } finally {
      if (pstmt != null) {
        try {
          pstmt.close();
        } catch (SQLException e) {
          log.warn("ClusterMemberDB.saveUploadedFile():Cannot close PreparedStatement\n " + e.toString());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
          log.warn("ClusterMemberDB.saveUploadedFile(): Cannot close Connection\n" + e.toString());
        }
      }
    }
  }

  /**
   * Hands every task not COMPLETED, ERROR or STOPPED to subNode, except tasks whose executor
   * appears in subNodes. For ["A","B"], subNode binds at 1, "A" at 2, "B" at 3; an empty list
   * reassigns every unfinished task. A NULL Executor fails every != test, so such tasks move only
   * when the list is empty. Entries must be Strings because of the cast.
   */
  public void updateTaskExecutor(String subNode, ArrayList subNodes) throws PersistenceException {
    Connection conn = null;
    PreparedStatement pstmt = null;
    try {
      conn = ConnectionPool2.getConnection();
      StringBuffer updateSql = new StringBuffer();
      updateSql.append("UPDATE OPS_ScheduledTask ");
      updateSql.append("SET Executor = ? ");
      updateSql.append("WHERE \t\tStatus != 'COMPLETED' ");
      updateSql.append("\tAND \tStatus != 'ERROR' ");
      updateSql.append("\tAND \tStatus != 'STOPPED' ");
      for (int i = 0; i < subNodes.size(); i++) {
        updateSql.append("\tAND Executor != ? ");
      }
      pstmt = conn.prepareStatement(updateSql.toString());
      pstmt.setString(1, subNode);
      // excluded executors are bound after the new executor
      for (int i = 0; i < subNodes.size(); i++) {
        String subNodeObj = (String)subNodes.get(i);
        pstmt.setString(i + 2, subNodeObj);
      }
      pstmt.execute();
    } catch (SQLException e) {
      throw new PersistenceException("ClusterMemberDB.updateTaskExecutor(): " + e.toString(), pstmt);
    } finally {
      if (pstmt != null) {
        try {
          pstmt.close();
        } catch (SQLException e) {
          log.warn("ClusterMemberDB.updateTaskExecutor():Cannot close PreparedStatement\n " + e.toString());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
          log.warn("ClusterMemberDB.updateTaskExecutor(): Cannot close Connection\n" + e.toString());
        }
      }
    }
  }
}
