/*
 * Reads and writes panel members over JDBC: verified panelists in OPS_Panelist, pending
 * registrations in OPS_PanelistUnverified, typed attribute values in OPS_PanelistAttribute and
 * survey history in OPS_PanelistHistory. Most methods take their own connection from
 * ConnectionPool2, run one of the prepared SQL strings declared below, and close result set,
 * statement and connection in a finally block, logging close failures instead of throwing them.
 * Every caught SQLException is rewrapped as a PersistenceException. Several methods chain:
 * loadPanelist fills attributes through loadAttributes, deleteAll calls deletePanelist per id,
 * which calls deletePanelistAttributes, and loadPanelistSurveyList calls three private lookups per
 * history row, each taking a further pooled connection.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.panel.PanelAttributeResponse;
import com.bridalix.survey.panel.PanelAttributeResponseList;
import com.bridalix.survey.panel.Panelist;
import com.bridalix.survey.panel.PanelistAccount;
import com.bridalix.survey.panel.PanelistBean;
import com.bridalix.survey.panel.PanelistBeanList;
import com.bridalix.survey.panel.PanelistSurveyEntry;
import com.bridalix.survey.panel.PanelistSurveyParticipation;
import com.bridalix.survey.panel.PanelistSurveyParticipationList;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.view.admin.panel.PanelSettings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

/**
 * Holds no instance fields, so each call works only from its arguments and the database.
 */
public class PanelistDB {

    /**
     * Receives warnings about failed closes and about row counts that are zero or greater than
     * one, plus a single debug line in getTotalPanelistCount.
     */
    protected static Logger log  =  Logger.getLogger("com.bridalix.survey.database.PanelistDB");
    private static final String LANGUAGE_CODE_NAME = "language code";
    /**
     * LIKE lets '%' and '_' inside the given email act as wildcards, so emailExists can match more
     * than one stored address. Without those characters it behaves like an equality test, subject
     * to the database's collation.
     */
    private static final String SQL_COUNT_BY_EMAIL = "SELECT COUNT(*) FROM OPS_Panelist WHERE PanelistEmail LIKE ? AND PanelId = ?";
    private static final String SQL_COUNT_BY_PANEL = "SELECT COUNT(*) FROM OPS_Panelist WHERE PanelId = ?";
    /**
     * Column order here is the binding order in createPanelist. LastLoginDate, LastUpdatedDate and
     * LastRespondedDate receive the panelist's verification, modified and password-change dates.
     */
    private static final String SQL_INSERT_PANELIST = "INSERT INTO OPS_Panelist (PanelistId, PanelId, PanelistName, PanelistEmail, Password, CreatedDate, LastLoginDate, LastUpdatedDate, LastRespondedDate, ProfileTicket, PanelistStatus) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
    private static final String SQL_INSERT_UNVERIFIED_PANELIST = "INSERT INTO OPS_PanelistUnverified (PanelistUnverifiedId, PanelId, RegistrationKey, PanelistName, PanelistEmail, PanelistPassword, RegistrationDate) VALUES (?, ?, ?, ?, ?, ?, ?)";
    private static final String SQL_INSERT_ATTRIBUTE_BIG_VALUE = "INSERT INTO OPS_PanelistAttribute (PanelistAttributeId, PanelistId, PanelAttributeId, PanelistAttributeBigValue) VALUES (?, ?, ?, ?) ";
    private static final String SQL_INSERT_ATTRIBUTE_VALUE = "INSERT INTO OPS_PanelistAttribute (PanelistAttributeId, PanelistId, PanelAttributeId, PanelistAttributeValue) VALUES (?, ?, ?, ?) ";
    private static final String SQL_INSERT_ATTRIBUTE_DEC_VALUE = "INSERT INTO OPS_PanelistAttribute (PanelistAttributeId, PanelistId, PanelAttributeId, PanelistAttributeDecValue) VALUES (?, ?, ?, ?) ";
    private static final String SQL_INSERT_ATTRIBUTE_INT_VALUE = "INSERT INTO OPS_PanelistAttribute (PanelistAttributeId, PanelistId, PanelAttributeId, PanelistAttributeIntValue) VALUES (?, ?, ?, ?) ";
    private static final String SQL_SELECT_PANELIST_BY_ID = "SELECT PanelistId, PanelId, PanelistName, PanelistEmail, CreatedDate, LastLoginDate, LastUpdatedDate, LastRespondedDate, ProfileTicket, Password, PanelistStatus, RequestedEmail, PwChangeRequestKey, PwChangeRequestExpDate, LoginAttempts, LastPwChangeDate, LastPulledDate FROM OPS_Panelist WHERE PanelistId = ?";
    /**
     * Exact equality on the email, unlike the LIKE used by the count query above.
     */
    private static final String SQL_SELECT_ID_BY_EMAIL = "SELECT PanelistId FROM OPS_Panelist WHERE PanelId = ? AND PanelistEmail = ?";
    private static final String SQL_SELECT_REQUESTED_EMAIL = "SELECT RequestedEmail FROM OPS_Panelist WHERE PanelistId = ?";
    private static final String SQL_SELECT_REQUESTED_EMAIL_KEY = "SELECT RequestedEmailKey FROM OPS_Panelist WHERE PanelistId = ?";
    /**
     * Both bounds are inclusive. deleteAll walks consecutive windows with this query, so no id
     * between the panel's minimum and maximum is skipped.
     */
    private static final String SQL_SELECT_IDS_IN_RANGE = "SELECT PanelistId FROM OPS_Panelist WHERE PanelId = ? AND PanelistId >= ? AND PanelistId <= ?";
    private static final String SQL_SELECT_MIN_ID = "SELECT MIN(panelistId) FROM OPS_Panelist WHERE PanelId = ?";
    private static final String SQL_SELECT_MAX_ID = "SELECT MAX(panelistId) FROM OPS_Panelist WHERE PanelId = ?";
    /**
     * Ordering by id gives LimitedSelect a stable row order across calls with different start
     * indexes.
     */
    private static final String SQL_SELECT_PANELIST_LIST = "SELECT PanelistId, PanelistName, PanelistEmail, PanelistStatus, LoginAttempts FROM OPS_Panelist WHERE PanelId = ? ORDER BY PanelistId";
    /**
     * Keeps only panelists whose status is not 1. loadSampleList type 1 runs the same text inline.
     */
    private static final String SQL_SELECT_ACTIVE_PANELISTS = "SELECT PanelistId, PanelistName, PanelistEmail FROM OPS_Panelist WHERE PanelId = ? AND PanelistStatus <> 1";
    /**
     * The five sample queries share one shape: panelists of one panel with status other than 1,
     * returned once each. The first four order by a per-panelist history figure with the id as
     * tie-break, and the last orders only by LastPulledDate. loadSampleList repeats each text
     * inline for types 2 to 6.
     */
    private static final String SQL_SELECT_SAMPLE_BY_INVITEE_COUNT = "SELECT P.PanelistId, P.PanelistName, P.PanelistEmail FROM OPS_Panelist P LEFT OUTER JOIN OPS_PanelistHistory H ON P.PanelistId = H.PanelistId WHERE PanelId = ? AND PanelistStatus <> 1 GROUP BY P.PanelistId, P.PanelistName, P.PanelistEmail ORDER BY (SELECT Count(PHI.InviteeId) FROM OPS_PanelistHistory PHI WHERE PHI.EntryType = 0 AND PHI.PanelistId = P.PanelistId), P.PanelistId";
    private static final String SQL_SELECT_SAMPLE_BY_RESPONDENT_COUNT = "SELECT P.PanelistId, P.PanelistName, P.PanelistEmail FROM OPS_Panelist P LEFT OUTER JOIN OPS_PanelistHistory H ON P.PanelistId = H.PanelistId WHERE PanelId = ? AND PanelistStatus <> 1 GROUP BY P.PanelistId, P.PanelistName, P.PanelistEmail ORDER BY (SELECT Count(PHI.PanelistId) FROM OPS_PanelistHistory PHI WHERE PHI.RespondentId > 0 AND PHI.PanelistId = P.PanelistId GROUP BY PHI.PanelistId), P.PanelistId";
    private static final String SQL_SELECT_SAMPLE_BY_MAX_INVITEE = "SELECT P.PanelistId, P.PanelistName, P.PanelistEmail FROM OPS_Panelist P LEFT OUTER JOIN  OPS_PanelistHistory H ON P.PanelistId = H.PanelistId WHERE PanelId = ? AND (H.EntryType IS NULL OR H.EntryType = 0) AND PanelistStatus <> 1 GROUP BY P.PanelistId, P.PanelistName, P.PanelistEmail ORDER BY MAX(H.InviteeId) ASC, P.PanelistId";
    private static final String SQL_SELECT_SAMPLE_BY_LAST_ENTRY_DATE =  "SELECT P.PanelistId, P.PanelistName, P.PanelistEmail FROM OPS_Panelist P LEFT OUTER JOIN OPS_PanelistHistory H ON P.PanelistId = H.PanelistId WHERE PanelId = ? AND PanelistStatus <> 1 GROUP BY P.PanelistId, P.PanelistName, P.PanelistEmail ORDER BY (SELECT Max(PHI.EntryDate) FROM OPS_PanelistHistory PHI WHERE PHI.RespondentId > 0 AND (PHI.EntryType = 3 OR PHI.EntryType = 4) AND PHI.PanelistId = P.PanelistId GROUP BY PHI.PanelistId), P.PanelistId";
    private static final String SQL_SELECT_SAMPLE_BY_LAST_PULLED = "SELECT P.PanelistId, P.PanelistName, P.PanelistEmail FROM OPS_Panelist P WHERE PanelId = ? AND PanelistStatus <> 1 ORDER BY P.LastPulledDate ASC";
    private static final String SQL_SELECT_UNVERIFIED_PANELIST = "SELECT PanelistUnverifiedId, PanelId, RegistrationKey, PanelistName, PanelistEmail, PanelistPassword, RegistrationDate FROM OPS_PanelistUnverified WHERE PanelistUnverifiedId = ?";
    private static final String SQL_SELECT_SURVEY_CUSTOM_ID = "SELECT StringValue FROM OPS_SurveyAttribute WHERE surveyId = ? AND AttributeName LIKE 'customId'";
    private static final String SQL_DELETE_PANELIST = "DELETE FROM OPS_Panelist WHERE PanelistId = ? ";
    private static final String SQL_UPDATE_PANELIST = "UPDATE OPS_Panelist SET PanelistName = ?, PanelistEmail = ?, Password = ?, LastLoginDate = ?, LastUpdatedDate = ?, LastRespondedDate = ?, LastPulledDate = ?, ProfileTicket = ?, PanelistStatus = ?, PwChangeRequestKey = ?, PwChangeRequestExpDate = ?, LoginAttempts = ?, LastPwChangeDate = ? WHERE PanelistId = ? ";
    private static final String SQL_UPDATE_REQUESTED_EMAIL = "UPDATE OPS_Panelist SET RequestedEmail = ?, RequestedEmailKey = ? WHERE PanelistId = ? ";
    private static final String SQL_DELETE_UNVERIFIED_PANELIST = "DELETE FROM OPS_PanelistUnverified WHERE PanelistUnverifiedId = ? ";
    private static final String SQL_SELECT_ATTRIBUTE_IDS = "SELECT DISTINCT PanelAttributeId FROM OPS_PanelistAttribute WHERE PanelistId = ? ";
    /**
     * The four value columns appear in the order in which loadAttributes tests them for NULL.
     */
    private static final String SQL_SELECT_ATTRIBUTES = "SELECT PanelistAttributeId, PanelistAttributeValue, PanelistAttributeBigValue, PanelistAttributeIntValue, PanelistAttributeDecValue FROM OPS_PanelistAttribute WHERE PanelistId = ? AND PanelAttributeId = ?";
    private static final String SQL_SELECT_INVITEE_TICKET = "Select IdKey FROM OPS_Invitee WHERE InviteeId = ?";
    private static final String SQL_DELETE_ATTRIBUTES = "DELETE FROM OPS_PanelistAttribute WHERE PanelistId = ? ";
    /**
     * The second parameter is matched against PanelAttributeId, so it removes every row of one
     * attribute definition for that panelist.
     */
    private static final String SQL_DELETE_ATTRIBUTE = "DELETE FROM OPS_PanelistAttribute WHERE PanelistId = ? AND PanelAttributeId = ?";
    /**
     * Because these are inner joins, a history row appears only when its invitee, its survey and a
     * survey attribute named 'stop date' all exist. Only EntryType 0 rows are returned, and
     * A.LongValue is the fourth column.
     */
    private static final String SQL_SELECT_SURVEY_HISTORY = "SELECT H.InviteeId, H.SurveyId, S.SurveyName, A.LongValue FROM OPS_PanelistHistory H, OPS_Invitee I, OPS_Survey S, OPS_SurveyAttribute A WHERE H.PanelistId = ? AND H.InviteeId = I.InviteeId AND H.SurveyId = S.SurveyId AND S.SurveyId = A.SurveyId AND AttributeName LIKE 'stop date' AND EntryType = 0";
    /**
     * Has no invitee condition, so loadPanelistSurveyList filters these rows by invitee in Java.
     */
    private static final String SQL_SELECT_RESPONDENT_ENTRIES = "SELECT RespondentId, EntryDate, InviteeId FROM OPS_PanelistHistory WHERE PanelistId = ? AND SurveyId = ? AND EntryType = 2";
    /**
     * A completion is the EntryType 3 row for the same panelist, survey and respondent. The caller
     * uses only the first such row's date.
     */
    private static final String SQL_SELECT_COMPLETION_DATE = "SELECT EntryDate, InviteeId FROM OPS_PanelistHistory WHERE PanelistId = ? AND SurveyId = ? AND EntryType = 3 AND RespondentId = ?";
    private static final String SQL_INSERT_HISTORY = "INSERT INTO OPS_PanelistHistory(PanelistHistoryId, EntryDate, SurveyId, SurveyName, EntryType, PanelistId, InviteeId, RespondentId) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Width of each id window in deleteAll. Because both bounds are inclusive, a window spans
     * BATCH_SIZE + 1 ids, for example 1 to 5001.
     */
    private static final int BATCH_SIZE = 5000;
    private static final String SQL_SELECT_LANGUAGE_CODE = "SELECT StringValue FROM OPS_SurveyAttribute WHERE AttributeName LIKE 'language code' AND SurveyId = ?";
    /**
     * Matches all four values exactly. isHistoryItemExist turns the count into a boolean.
     */
    private static final String SQL_COUNT_HISTORY = "SELECT Count(*) FROM OPS_PanelistHistory WHERE SurveyId = ? AND InviteeId = ? AND PanelistId = ? AND EntryType = ?";
    private static final String SQL_DELETE_HISTORY = "DELETE FROM OPS_PanelistHistory WHERE PanelistId = ?";
    private static final String SQL_COUNT_ALL = "SELECT Count(*) FROM OPS_Panelist";

    /**
     * Assigns a fresh id and inserts one OPS_Panelist row. A null panelist, or an insert that
     * reports a row count other than 1, raises code 2. That exception is not an SQLException, so
     * it passes the catch unchanged while the finally block still releases the statement and
     * connection.
     */
    public void createPanelist(Panelist panelist) throws PersistenceException {
        if(panelist == null) {
            throw new PersistenceException(2, "PanelistDB.createPanelist(): panelist is null");
        }
        PreparedStatement pStmt = null;
        Connection conn = null;
        try {
            conn = ConnectionPool2.getConnection();
            // The id comes from SequenceManager before the insert and is written into the panelist
            // at once. The caller's object therefore keeps that id even if the insert later fails.
            long id = SequenceManager.nextId(65);
            panelist.setId(id);

            pStmt = conn.prepareStatement(SQL_INSERT_PANELIST);
            pStmt.setLong(1, panelist.getId());
            pStmt.setLong(2, panelist.getPanelId());
            pStmt.setString(3, panelist.getName());
            pStmt.setString(4, panelist.getEmail());
            pStmt.setString(5, panelist.getPassword());
            // CreatedDate is written only here. updatePanelist never sets it, so the value given
            // at creation is kept.
            pStmt.setLong(6, panelist.getCreatedDate());
            pStmt.setLong(7, panelist.getVerificationDate());
            pStmt.setLong(8, panelist.getModifiedDate());
            pStmt.setLong(9, panelist.getPasswordChangeDate());
            pStmt.setString(10, panelist.getProfileTicket());
            pStmt.setInt(11, panelist.getStatus());
            int count = pStmt.executeUpdate();
            if(count != 1) {
                throw new PersistenceException(2, "PanelistDB.createPanelist(): No row added for panelist " + panelist.getName() + "(email: " + panelist.getEmail() + ")");
            }
        } catch(SQLException ex) {
            // The statement is handed to PersistenceException and may still be null if
            // prepareStatement itself failed.
            throw new PersistenceException( "PanelistDB.createPanelist(): " + ex.toString(), pStmt);
        }
        finally {
            // The statement is closed before the connection. A failure on either close is only
            // logged, so it never replaces an exception already leaving the try block.
            if (pStmt != null) {
                try {
                    pStmt.close();
                pStmt = null;
            } catch (Exception e) {
                log.warn("PanelistDB.createPanelist(): Cannot close PreparedStatement\n: " + e.getMessage());
            }
        }
        if (conn != null) {
                try {
                    conn.close();
                conn = null;
            } catch (Exception e) {
                log.warn("PanelistDB.createPanelist(): Cannot close Connection\n: " + e.getMessage());
            }
        }
        }
    }

    /**
     * Stores a pending registration under a new sequence id, which is set on the account before
     * the insert. The activation code is written as RegistrationKey and the lastLogin value as
     * RegistrationDate, and loadUnverifiedPanelist reads them back with the same pairing. A null
     * account, or a row count other than 1, raises PersistenceException with code 2.
     */
    public void createUnverifiedPanelist(PanelistAccount unverifiedPanelist) throws PersistenceException {
        if(unverifiedPanelist == null) {
            throw new PersistenceException(2, "PanelistDB.create(): unverifiedPanelist is null");
        }

        PreparedStatement pStmt = null;
        Connection conn = null;
        try {
            conn = ConnectionPool2.getConnection();
            long id = SequenceManager.nextId(68);
            unverifiedPanelist.setAccountId(id);
            pStmt = conn.prepareStatement(SQL_INSERT_UNVERIFIED_PANELIST);
            pStmt.setLong(1, id);
            pStmt.setLong(2, unverifiedPanelist.getPanelId());
            pStmt.setString(3, unverifiedPanelist.getActivationCode());
            pStmt.setString(4, unverifiedPanelist.getName());
            pStmt.setString(5, unverifiedPanelist.getEmail());
            pStmt.setString(6, unverifiedPanelist.getPassword());
            pStmt.setLong(7, unverifiedPanelist.getLastLogin());
            int count = pStmt.executeUpdate();
            if(count != 1) {
                throw new PersistenceException(2, "PanelistDB.createUnverifiedPanelist(): No row added for unverified panelist " + unverifiedPanelist.getName() + "(email: " + unverifiedPanelist.getEmail() + ")");
            }
        } catch(SQLException ex) {
            throw new PersistenceException( "PanelistDB.createUnverifiedPanelist(): " + ex.toString(), pStmt);
        }
        finally {
            if (pStmt != null) {
                try {
                    pStmt.close();
                pStmt = null;
            } catch (Exception e) {
                log.warn("PanelistDB.createUnverifiedPanelist(): Cannot close PreparedStatement\n: " + e.getMessage());
            }
        }
        if (conn != null) {
                try {
                    conn.close();
                conn = null;
            } catch (Exception e) {
                log.warn("PanelistDB.createUnverifiedPanelist(): Cannot close Connection\n: " + e.getMessage());
            }
        }
        }
    }

    /**
     * Returns null when no row has this id. If several rows match, the first is used and a warning
     * is logged. Column 14 (PwChangeRequestExpDate) is loaded into lastSurveyDate, column 15
     * (LoginAttempts) into loginCount, column 16 (LastPwChangeDate) into lastInviteDate and column 17
     * (LastPulledDate) into profileDate. This mirrors the pairing in updatePanelist.
     */
    public Panelist loadPanelist(long panelistId) throws PersistenceException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool2.getConnection();
            pStmt = conn.prepareStatement(SQL_SELECT_PANELIST_BY_ID);
            pStmt.setLong(1, panelistId);
            rs = pStmt.executeQuery();
            Panelist p = null;
            if(rs.next()) {
                p = new Panelist();
                p.setId(panelistId);
                p.setPanelId(rs.getLong(2));
                p.setName(rs.getString(3));
                p.setEmail(rs.getString(4));
                p.setCreatedDate(rs.getLong(5));
                p.setVerificationDate(rs.getLong(6));
                p.setModifiedDate(rs.getLong(7));
                p.setPasswordChangeDate(rs.getLong(8));
                p.setProfileTicket(rs.getString(9));
                p.setPassword(rs.getString(10));
                p.setStatus(rs.getInt(11));
                p.setRequestedEmail(rs.getString(12));
                p.setPwChangeRequestKey(rs.getString(13));
                p.setLastSurveyDate(rs.getLong(14));
                p.setLoginCount(rs.getInt(15));
                p.setLastInviteDate(rs.getLong(16));
                p.setProfileDate(rs.getLong(17));
            } else {
                return null;
            }
            if(rs.next()) {
                log.warn("PanelistDB.load(): Multiple rows matching panelist " + p.getId() + " in db.");
            }
            // The result set and statement are released here, before loadAttributes runs, while
            // conn stays open until finally. loadAttributes takes its own connection, so two
            // pooled connections are held during that call.
            rs.close();
            rs = null;
            pStmt.close();
            pStmt = null;
            // Attribute responses are put into this same Panelist before it is returned. If
            // loadAttributes throws, no panelist is returned at all.
            loadAttributes(p);
            return p;
        } catch(SQLException ex) {
            throw new PersistenceException( "PanelistDB.load(): " + ex.toString(), pStmt);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                rs = null;
            } catch (Exception e) {
                log.warn("PanelistDB.load():Cannot close ResultSet\n" + e.getMessage());
            }
        }
        if(pStmt!=null) {
            try {
                pStmt.close();
                pStmt = null;
            } catch(Exception e) {
                log.warn("PanelistDB.load():Cannot close PreparedStatement\n" + e.getMessage());
            }
        }
        if(conn!=null) {
            try {
                conn.close();
                conn = null;
            } catch(Exception e) {
                log.warn("PanelistDB.load():Cannot close Connection\n" + e.getMessage());
            }
        }
        }
    }

    /**
     * Returns one page of a panel's panelists in id order, each bean carrying id, name, email,
     * status and possibly a locked flag. LimitedSelect receives startIndex and count to bound the
     * rows, and count also sizes the list up front. An SQLException is wrapped with a null
     * statement because only LimitedSelect holds one.
     */
    public PanelistBeanList loadPanelistList(long panelId, int startIndex, int count) throws PersistenceException {
        Connection conn = null;
        LimitedSelect ls = null;
        LimitedResultSet lrs = null;
        PanelistBeanList plist = new PanelistBeanList(count);
        try {
            conn = ConnectionPool2.getConnection();
            ls = new LimitedSelect(SQL_SELECT_PANELIST_LIST, startIndex, count);
            ls.prepare(conn);
            ls.setLongParameter(1, panelId);
            PanelistBean pb;
            // Read once per call, not once per row. A panelist is marked locked when LoginAttempts
            // has reached this limit: with a limit of 3, attempts of 3 or 4 lock the panelist and
            // 2 does not. The flag is only ever set to true here.
            int loginMaxAttempts = PanelSettings.getLoginMaxAttempts();
            // The update clause of the for loop adds the bean after the body has filled it. The
            // loop header also assigns lrs, so the finally block can close it.
            for(lrs = ls.executeQuery(conn); lrs.next(); plist.addBean(pb))
            {
                pb = new PanelistBean();
                pb.setId(lrs.getLong(1));
                pb.setName(lrs.getString(2));
                pb.setEmail(lrs.getString(3));
                pb.setStatus(lrs.getInt(4));
                if(loginMaxAttempts <= lrs.getInt(5)) {
                    pb.setLocked(true);
                }
            }
        } catch(SQLException ex) {
            throw new PersistenceException( "PanelistDB.loadList(): " + ex.toString(), null);
        }
        finally {
            if (lrs != null) {
                try {
                    lrs.close();
                lrs = null;
            } catch (Exception e) {
                log.warn("PanelistDB.loadList():Cannot close ResultSet\n" + e.getMessage());
            }
        }
        if(ls!=null) {
            try {
                ls.close();
                ls = null;
            } catch(Exception e) {
                log.warn("PanelistDB.loadList():Cannot close PreparedStatement\n" + e.getMessage());
            }
        }
        if(conn!=null) {
            try {
                conn.close();
                conn = null;
            } catch(Exception e) {
                log.warn("PanelistDB.loadList():Cannot close Connection\n" + e.getMessage());
            }
        }
        }
        return plist;
    }

    /**
     * Builds the candidate list for sampling a panel, where entryType picks both the query and its
     * ordering. Every type other than 1 is rejected with SurveyException when
     * SampleDefinitionManager reports no subquery support; type 1 is always allowed. A type
     * outside 1 to 6 gets past that check only when subqueries are supported, and then fails with
     * PersistenceException code 2 because no SQL was chosen.
     */
    public com.bridalix.survey.panel.PanelistBeanList loadSampleList(long panelId, int entryType)
            throws com.bridalix.survey.exception.SurveyException, PersistenceException
    {
        if(entryType != 1)
            if(!com.bridalix.survey.panel.SampleDefinitionManager.isSubQuerySupported())
                throw new com.bridalix.survey.exception.SurveyException("Current sample type is not supported");
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        // Created before the try, so a query with no rows yields an empty list, not null.
        com.bridalix.survey.panel.PanelistBeanList plist = new com.bridalix.survey.panel.PanelistBeanList();
        try
        {
            String sql = null;
            switch(entryType)
            {
            case 1:
                // A plain filter with no ORDER BY; the row order is set afterwards by the random
                // sort below.
                sql = "SELECT PanelistId, PanelistName, PanelistEmail FROM OPS_Panelist WHERE PanelId = ? AND PanelistStatus <> 1";
                break;

            case 2:
                // Ranks panelists by their highest EntryType 0 invitee id, lowest first, with the
                // panelist id as tie-break. The WHERE keeps joined rows that have EntryType 0 or
                // no history at all, so a panelist whose history holds only other entry types
                // drops out. Where panelists without history, whose maximum is NULL, appear in the
                // order depends on the database.
                sql = "SELECT P.PanelistId, P.PanelistName, P.PanelistEmail FROM OPS_Panelist P LEFT OUTER JOIN  OPS_PanelistHistory H ON P.PanelistId = H.PanelistId WHERE PanelId = ? AND (H.EntryType IS NULL OR H.EntryType = 0) AND PanelistStatus <> 1 GROUP BY P.PanelistId, P.PanelistName, P.PanelistEmail ORDER BY MAX(H.InviteeId) ASC, P.PanelistId";
                break;

            case 3:
                // Orders by each panelist's latest EntryDate among history rows with a positive
                // RespondentId and EntryType 3 or 4. The outer join and GROUP BY return each
                // panelist once, however many history rows match. Panelists with no such row get a
                // NULL sort key.
                sql = "SELECT P.PanelistId, P.PanelistName, P.PanelistEmail FROM OPS_Panelist P LEFT OUTER JOIN OPS_PanelistHistory H ON P.PanelistId = H.PanelistId WHERE PanelId = ? AND PanelistStatus <> 1 GROUP BY P.PanelistId, P.PanelistName, P.PanelistEmail ORDER BY (SELECT Max(PHI.EntryDate) FROM OPS_PanelistHistory PHI WHERE PHI.RespondentId > 0 AND (PHI.EntryType = 3 OR PHI.EntryType = 4) AND PHI.PanelistId = P.PanelistId GROUP BY PHI.PanelistId), P.PanelistId";
                break;

            case 4:
                // Orders by the number of EntryType 0 history rows, fewest first. COUNT without
                // GROUP BY yields 0 rather than NULL for a panelist with none, so counts of 0, 2
                // and 5 sort in that order, with ties broken by id.
                sql = "SELECT P.PanelistId, P.PanelistName, P.PanelistEmail FROM OPS_Panelist P LEFT OUTER JOIN OPS_PanelistHistory H ON P.PanelistId = H.PanelistId WHERE PanelId = ? AND PanelistStatus <> 1 GROUP BY P.PanelistId, P.PanelistName, P.PanelistEmail ORDER BY (SELECT Count(PHI.InviteeId) FROM OPS_PanelistHistory PHI WHERE PHI.EntryType = 0 AND PHI.PanelistId = P.PanelistId), P.PanelistId";
                break;

            case 5:
                // Orders by the number of history rows with a positive RespondentId. The
                // subquery's own GROUP BY returns no row when there are none, so those panelists
                // get NULL instead of 0, and their place depends on how the database sorts NULL.
                sql = "SELECT P.PanelistId, P.PanelistName, P.PanelistEmail FROM OPS_Panelist P LEFT OUTER JOIN OPS_PanelistHistory H ON P.PanelistId = H.PanelistId WHERE PanelId = ? AND PanelistStatus <> 1 GROUP BY P.PanelistId, P.PanelistName, P.PanelistEmail ORDER BY (SELECT Count(PHI.PanelistId) FROM OPS_PanelistHistory PHI WHERE PHI.RespondentId > 0 AND PHI.PanelistId = P.PanelistId GROUP BY PHI.PanelistId), P.PanelistId";
                break;

            case 6:
                // Orders only by LastPulledDate, oldest first, with no id tie-break and without
                // reading history.
                sql = "SELECT P.PanelistId, P.PanelistName, P.PanelistEmail FROM OPS_Panelist P WHERE PanelId = ? AND PanelistStatus <> 1 ORDER BY P.LastPulledDate ASC";
                break;

            default:
                break;
            }
            // Thrown inside the try but not an SQLException, so it leaves the method unchanged. No
            // connection or statement has been opened yet at this point.
            if(sql == null)
                throw new PersistenceException(2, "PanelistDB.loadSampleList(): select statement is null!");
            conn = ConnectionPool2.getConnection();
            pStmt = conn.prepareStatement(sql);
            pStmt.setLong(1, panelId);
            rs = pStmt.executeQuery();
            // A new unseeded Random is created per call, so two calls normally shuffle type 1
            // differently.
            Random random = new Random();
            com.bridalix.survey.panel.PanelistBean pb;
            while(rs.next())
            {
                pb = new com.bridalix.survey.panel.PanelistBean();
                // type 1 gets a random sort key so the list is shuffled
                if(entryType == 1)
                    pb.setCompareValue(random.nextLong());
                pb.setId(rs.getLong(1));
                pb.setName(rs.getString(2));
                pb.setEmail(rs.getString(3));
                plist.addBean(pb);
            }

            if(entryType == 1)
                plist.sort();
        }
        catch(SQLException ex)
        {
            throw new PersistenceException("PanelistDB.loadSampleList(): " + ex.toString(), pStmt);
        }
        finally
        {
            if(rs != null)
                try
                {
                    rs.close();
                    rs = null;
                }
                catch(Exception e)
                {
                    log.warn("PanelistDB.loadSampleList():Cannot close ResultSet\n" + e.getMessage());
                }
            if(pStmt != null)
                try
                {
                    pStmt.close();
                    pStmt = null;
                }
                catch(Exception e)
                {
                    log.warn("PanelistDB.loadSampleList():Cannot close PreparedStatement\n" + e.getMessage());
                }
            if(conn != null)
                try
                {
                    conn.close();
                    conn = null;
                }
                catch(Exception e)
                {
                    log.warn("PanelistDB.loadSampleList():Cannot close Connection\n" + e.getMessage());
                }
        }
        return plist;
    }

    /**
     * Looks up the pending account by the account id already set on the argument, then copies the
     * stored fields into that same object and returns it. When no row matches it returns null and
     * leaves the argument's fields untouched. RegistrationDate goes into lastLogin, matching how
     * createUnverifiedPanelist stored it. A null argument fails on getAccountId after the
     * connection is taken, and the finally block still closes it.
     */
    public PanelistAccount loadUnverifiedPanelist(PanelistAccount unverifiedPanelist) throws PersistenceException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool2.getConnection();
            pStmt = conn.prepareStatement(SQL_SELECT_UNVERIFIED_PANELIST);
            pStmt.setLong(1, unverifiedPanelist.getAccountId());
            rs = pStmt.executeQuery();
            if(rs.next()) {
                unverifiedPanelist.setPanelId(rs.getLong(2));
                unverifiedPanelist.setActivationCode(rs.getString(3));
                unverifiedPanelist.setName(rs.getString(4));
                unverifiedPanelist.setEmail(rs.getString(5));
                unverifiedPanelist.setPassword(rs.getString(6));
                unverifiedPanelist.setLastLogin(rs.getLong(7));
            } else {
                return null;
            }
            if(rs.next()) {
                log.warn("PanelistDB.loadUnverifiedPanelist(): Multiple rows matching unverified panelist " + unverifiedPanelist.getAccountId() + " in db.");
            }
            rs.close();
            rs = null;
            pStmt.close();
            pStmt = null;
        } catch(SQLException ex) {
            throw new PersistenceException("PanelistDB.loadUnverifiedPanelist(): " + ex.toString(), pStmt);
        } finally {
        if (rs != null) {
                try {
                    rs.close();
                rs = null;
            } catch (Exception e) {
                log.warn("PanelistDB.loadUnverifiedPanelist():Cannot close ResultSet\n" + e.getMessage());
            }
        }
        if(pStmt!=null) {
            try {
                pStmt.close();
                pStmt = null;
            } catch(Exception e) {
                log.warn("PanelistDB.loadUnverifiedPanelist():Cannot close PreparedStatement\n" + e.getMessage());
            }
        }
        if(conn!=null) {
            try {
                conn.close();
                conn = null;
            } catch(Exception e) {
                log.warn("PanelistDB.loadUnverifiedPanelist():Cannot close Connection\n" + e.getMessage());
            }
        }
        }
        return unverifiedPanelist;
    }

    /**
     * Removes every panelist of a panel one at a time through deletePanelist, so each panelist's
     * history and attributes go with it. It reads the panel's smallest and largest id, then scans
     * inclusive id windows of BATCH_SIZE. For a minimum of 100 and a maximum of 12000, the windows
     * are 100-5100, 5101-10101 and 10102-15102, and the loop ends once endId reaches maxId.
     */
    public void deleteAll(long panelId) throws PersistenceException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        int minId = 0;
        int maxId = 0;
        try {
            conn = ConnectionPool2.getConnection();

            pStmt = conn.prepareStatement(SQL_SELECT_MIN_ID);
            pStmt.setLong(1, panelId);
            rs = pStmt.executeQuery();
            if (rs.next()) {
                // MIN over a panel with no rows is SQL NULL, which getInt reads as 0. MAX behaves
                // the same way below.
                minId = rs.getInt(1);
            }
            rs.close();
            pStmt.close();
            rs = null;
            pStmt = null;

            pStmt = conn.prepareStatement(SQL_SELECT_MAX_ID);
            pStmt.setLong(1, panelId);
            rs = pStmt.executeQuery();
            if (rs.next()) {
                maxId = rs.getInt(1);
            }
            rs.close();
            pStmt.close();
            rs = null;
            pStmt = null;

            // delete in id ranges of BATCH_SIZE
            int startId = minId;
            int endId = 0;
            // Checked before each window. With maxId 0 (an empty panel) nothing runs. With minId
            // equal to maxId, for example both 50, one window from 50 to 5050 still covers the
            // single id.
            while (endId < maxId) {
                endId = startId + BATCH_SIZE ;
                pStmt = conn.prepareStatement(SQL_SELECT_IDS_IN_RANGE);
                pStmt.setLong(1, panelId);
                pStmt.setInt(2, startId);
                pStmt.setInt(3, endId);
                rs = pStmt.executeQuery();
                while (rs.next()) {
                    // deletePanelist takes another pooled connection for each id while this
                    // window's result set stays open on conn, so two connections are in use during
                    // each deletion.
                    deletePanelist(rs.getLong(1));
                }
                rs.close();
                pStmt.close();
                rs = null;
                pStmt = null;
                // The next window starts just past the inclusive end, so windows never overlap.
                startId = endId + 1;
            }
        } catch (SQLException ex) {
            throw new PersistenceException("PanelistDB.deleteAll(): "  + ex.toString(), pStmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                rs = null;
            } catch (Exception e) {
                log.warn("PanelistDB.deleteAll():Cannot close ResultSet\n" + e.getMessage());
            }
        }
        if(pStmt!=null) {
            try {
                pStmt.close();
                pStmt = null;
            } catch(Exception e) {
                log.warn("PanelistDB.deleteAll():Cannot close PreparedStatement\n" + e.getMessage());
            }
        }
        if(conn!=null) {
            try {
                conn.close();
                conn = null;
            } catch(Exception e) {
                log.warn("PanelistDB.deleteAll():Cannot close Connection\n" + e.getMessage());
            }
        }
        }
    }

    /**
     * Deletes the panelist's history rows, then its attribute rows, then the panelist row itself,
     * so the dependent rows are gone before the main row. deletePanelistAttributes runs on its own
     * connection. A missing or duplicated panelist row is only logged, never thrown.
     */
    public void deletePanelist(long panelistId) throws PersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            if (false) {
                throw (SQLException) null;
            }
            con = ConnectionPool2.getConnection();
            // The row count of the history delete is not checked.
            DatabaseUtils.updateForId(con, SQL_DELETE_HISTORY, panelistId);
            deletePanelistAttributes(panelistId);
            int count = DatabaseUtils.updateForId(con, SQL_DELETE_PANELIST, panelistId);
            if(count < 1) {
                log.warn("PanelistDB.delete(): No rows removed for panelist " + panelistId);
            } else if(count > 1) {
                log.warn("PanelistDB.delete(): Multiple rows removed for panelist " + panelistId);
            }
        } catch(SQLException ex) {
            throw new PersistenceException("PanelistDB.delete(): " + ex.toString(), stmt);
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (Exception e) {
                    log.warn("PanelistDB.delete():Cannot close PreparedStatement\n" + e.getMessage());
                }
            }

            if (con != null) {
                try {
                    con.close();
                    con = null;
                } catch (Exception e) {
                    log.warn("PanelistDB.delete():Cannot close Connection\n" + e.getMessage());
                }
            }
        }
    }

    /**
     * Removes one pending registration by id through DatabaseUtils on a pooled connection. Zero or
     * several deleted rows produce only a warning, so deleting an id that is already gone does not
     * fail.
     */
    public void deleteUnverifiedPanelist(long unverifiedPanelistId) throws PersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            if (false) {
                throw (SQLException) null;
            }
            con = ConnectionPool2.getConnection();
            int count = DatabaseUtils.updateForId(con, SQL_DELETE_UNVERIFIED_PANELIST, unverifiedPanelistId);
            if(count < 1) {
                log.warn("PanelistDB.deleteUnverifiedPanelist(): No rows removed for unverified panelist " + unverifiedPanelistId);
            } else if(count > 1) {
                log.warn("PanelistDB.deleteUnverifiedPanelist(): Multiple rows removed for unverified panelist " + unverifiedPanelistId);
            }
        } catch(SQLException ex) {
            throw new PersistenceException("PanelistDB.deleteUnverifiedPanelist(): " + ex.toString(), stmt);
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                stmt = null;
            } catch (Exception e) {
                log.warn("PanelistDB.deleteUnverifiedPanelist():Cannot close PreparedStatement\n" + e.getMessage());
            }
        }

        if(con!=null) {
            try {
                con.close();
                con = null;
            } catch(Exception e) {
                log.warn("PanelistDB.deleteUnverifiedPanelist():Cannot close Connection\n" + e.getMessage());
            }
        }

        }
    }

    /**
     * Rewrites all mutable columns of the row with the panelist's id; PanelId, CreatedDate,
     * RequestedEmail and RequestedEmailKey are not touched. The affected row count is not checked,
     * so an unknown id changes nothing and raises no error. A null panelist fails on getName after
     * the connection and statement exist, and both are still closed in finally.
     */
    public void updatePanelist(Panelist panelist) throws PersistenceException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = ConnectionPool2.getConnection();
            pStmt = conn.prepareStatement(SQL_UPDATE_PANELIST);
            pStmt.setString(1, panelist.getName());
            pStmt.setString(2, panelist.getEmail());
            pStmt.setString(3, panelist.getPassword());
            pStmt.setLong(4, panelist.getVerificationDate());
            pStmt.setLong(5, panelist.getModifiedDate());
            pStmt.setLong(6, panelist.getPasswordChangeDate());
            // LastPulledDate takes the profile date, the same pairing loadPanelist reads back from
            // column 17.
            pStmt.setLong(7, panelist.getProfileDate());
            pStmt.setString(8, panelist.getProfileTicket());
            pStmt.setInt(9, panelist.getStatus());
            pStmt.setString(10, panelist.getPwChangeRequestKey());
            pStmt.setLong(11, panelist.getLastSurveyDate());
            pStmt.setInt(12, panelist.getLoginCount());
            pStmt.setLong(13, panelist.getLastInviteDate());
            pStmt.setLong(14, panelist.getId());
            pStmt.executeUpdate();
        } catch (SQLException e) {
            throw new PersistenceException("ReportQuestionLabelDB.updateInfo(): " + e.toString(), pStmt);
        } finally {
        if (pStmt != null) {
                try {
                    pStmt.close();
                    pStmt = null;
                } catch (Exception e) {
                    log.warn("ReportQuestionLabelDB.updateInfo(): Cannot close PreparedStatement\n: " + e.getMessage());
                }
            }

        if (conn != null) {
                try {
                    conn.close();
                    conn = null;
                } catch (Exception e) {
                    log.warn("ReportQuestionLabelDB.updateInfo(): Cannot close connection\n: " + e.getMessage());
                }
        }
        }
    }

    /**
     * Returns true from inside the try when the count is positive; the finally block still closes
     * everything before that value reaches the caller. A count of 0 falls through to false.
     */
    public boolean emailExists(String email, long panelId) throws PersistenceException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool2.getConnection();
            pStmt = conn.prepareStatement(SQL_COUNT_BY_EMAIL);
            pStmt.setString(1, email);
            pStmt.setLong(2, panelId);
            rs = pStmt.executeQuery();
            if(rs.next() && rs.getInt(1) > 0) {
                return true;
            }
        } catch(SQLException ex) {
            throw new PersistenceException("PanelistDB.emailExists(): " + ex.toString(), pStmt);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                rs = null;
            } catch (Exception e) {
                log.warn("PanelistDB.emailExists():Cannot close ResultSet\n" + e.getMessage());
            }
        }
        if(pStmt!=null) {
            try {
                pStmt.close();
                pStmt = null;
            } catch(Exception e) {
                log.warn("PanelistDB.emailExists():Cannot close PreparedStatement\n" + e.getMessage());
            }
        }
        if(conn!=null) {
            try {
                conn.close();
                conn = null;
            } catch(Exception e) {
                log.warn("PanelistDB.emailExists():Cannot close Connection\n" + e.getMessage());
            }
        }
        }

        return false;
    }

    /**
     * Deletes every attribute row of one panelist on its own connection. The execute() result and
     * the row count are ignored, so a panelist without attributes is not an error.
     */
    public void deletePanelistAttributes(long panelistId) throws PersistenceException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        try {
            conn = ConnectionPool2.getConnection();
            pStmt = conn.prepareStatement(SQL_DELETE_ATTRIBUTES);
            pStmt.setLong(1, panelistId);
            pStmt.execute();
        } catch(SQLException ex) {
            throw new PersistenceException("Panelist.deleteAttributes(): " + ex.toString(), pStmt);
        }
        finally {
            if(pStmt!=null)
                try {
                    pStmt.close();
                    pStmt = null;
                } catch(Exception e) {
                    log.warn("Panelist.deleteAttributes(): Cannot close PreparedStatement\n" + e.getMessage());
                }
            if(conn!=null) {
                try {
                    conn.close();
                    conn = null;
                } catch(Exception e) {
                    log.warn("PanelistDB.deleteAttributes():Cannot close Connection\n" + e.getMessage());
                }
            }
        }
    }

    /**
     * Stores one text value in PanelistAttributeBigValue and gives the other three value columns
     * no value; loadAttributes uses that to tell the kind of value apart. The row id comes from
     * SequenceManager over this same connection, after the statement is prepared.
     */
    public void insertPanelistAttributeBigText(long panelistId, long panelAttributeId, String text)
            throws PersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = ConnectionPool2.getConnection();
            stmt = con.prepareStatement(
                    SQL_INSERT_ATTRIBUTE_BIG_VALUE);
            long id = SequenceManager.nextIdWithConnection(con, 66);
            stmt.setLong(1, id);
            stmt.setLong(2, panelistId);
            stmt.setLong(3, panelAttributeId);
            stmt.setString(4, text);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            throw new PersistenceException("PanelistDB.insertPanelistAttributeBigText(): " + ex.toString(),stmt);
        }
        finally {
            if(stmt!=null) {
                try {
                    stmt.close();
                    stmt=null;
                } catch(Exception e) {
                    log.warn("PanelistDB.insertPanelistAttributeBigText(): Cannot close PreparedStatement\n: " + e.getMessage());
                }
            }
            if(con!=null) {
                try {
                    con.close();
                    con=null;
                } catch(Exception e) {
                    log.warn("PanelistDB.insertPanelistAttributeBigText(): Cannot close connection\n: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Works like insertPanelistAttributeBigText but writes PanelistAttributeValue, the column
     * loadAttributes checks first.
     */
    public void insertPanelistAttributeText(long panelistId, long panelAttributeId, String text)
            throws PersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = ConnectionPool2.getConnection();
            stmt = con.prepareStatement(SQL_INSERT_ATTRIBUTE_VALUE);
            long id = SequenceManager.nextIdWithConnection(con, 66);
            stmt.setLong(1, id);
            stmt.setLong(2, panelistId);
            stmt.setLong(3, panelAttributeId);
            stmt.setString(4, text);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            throw new PersistenceException("PanelistDB.insertPanelistAttributeBigText(): " + ex.toString(),stmt);
        }
        finally {
            if(stmt!=null) {
                try {
                    stmt.close();
                    stmt=null;
                } catch(Exception e) {
                    log.warn("PanelistDB.insertPanelistAttributeBigText(): Cannot close PreparedStatement\n: " + e.getMessage());
                }
            }
            if(con!=null) {
                try {
                    con.close();
                    con=null;
                } catch(Exception e) {
                    log.warn("PanelistDB.insertPanelistAttributeBigText(): Cannot close connection\n: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Writes a long into PanelistAttributeIntValue. loadAttributes returns it as a long response
     * only when both text columns are NULL.
     */
    public void insertPanelistAttributeInt(long panelistId, long panelAttributeId, long intValue)
            throws PersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = ConnectionPool2.getConnection();
            stmt = con.prepareStatement(
                    SQL_INSERT_ATTRIBUTE_INT_VALUE);
            long id = SequenceManager.nextIdWithConnection(con, 66);
            stmt.setLong(1, id);
            stmt.setLong(2, panelistId);
            stmt.setLong(3, panelAttributeId);
            stmt.setLong(4, intValue);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            throw new PersistenceException("PanelistDB.insertPanelistAttributeInt(): " + ex.toString(),stmt);
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (Exception e) {
                    log.warn("PanelistDB.insertPanelistAttributeInt(): Cannot close PreparedStatement\n: " + e.getMessage());
                }
            }
            if(con!=null) {
                try {
                    con.close();
                    con=null;
                } catch(Exception e) {
                    log.warn("PanelistDB.insertPanelistAttributeInt(): Cannot close connection\n: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Writes a double into PanelistAttributeDecValue, the last column loadAttributes considers, so
     * it is read back only when the other three are NULL.
     */
    public void insertPanelistAttributeDec(long panelistId, long panelAttributeId, double decValue)
            throws PersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = ConnectionPool2.getConnection();
            stmt = con.prepareStatement(
                    SQL_INSERT_ATTRIBUTE_DEC_VALUE);
            long id = SequenceManager.nextIdWithConnection(con, 66);
            stmt.setLong(1, id);
            stmt.setLong(2, panelistId);
            stmt.setLong(3, panelAttributeId);
            stmt.setDouble(4, decValue);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            throw new PersistenceException("PanelistDB.insertPanelistAttributeDec(): " + ex.toString(),stmt);
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (Exception e) {
                    log.warn("PanelistDB.insertPanelistAttributeDec(): Cannot close PreparedStatement\n: " + e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                    con = null;
                } catch (Exception e) {
                    log.warn("PanelistDB.insertPanelistAttributeDec(): Cannot close connection\n: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Appends one history row with a new sequence id taken on the same connection. No duplicate
     * check is made here; isHistoryItemExist offers that test as a separate call.
     */
    public void insertPanelistHistoryItem(PanelistSurveyEntry entry) throws PersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = ConnectionPool2.getConnection();
            stmt = con.prepareStatement(SQL_INSERT_HISTORY);
            long id = SequenceManager.nextIdWithConnection(con, 67);
            stmt.setLong(1, id);
            stmt.setLong(2, entry.getEntryDate()) ;
            stmt.setLong(3, entry.getSurveyId());
            stmt.setString(4, entry.getSurveyName());
            stmt.setLong(5, entry.getEntryType());
            stmt.setLong(6, entry.getPanelistId());
            stmt.setLong(7, entry.getInviteeId());
            stmt.setLong(8, entry.getRespondentId());
            stmt.executeUpdate();
        } catch (SQLException ex) {
            throw new PersistenceException( "PanelistDB.insertPanelistHistoryItem(): " + ex.toString(), stmt);
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                stmt = null;
            } catch (Exception e) {
                log.warn("PanelistDB.insertPanelistHistoryItem(): Cannot close PreparedStatement\n: " + e.getMessage());
            }
        }
        if(con!=null) {
            try {
                con.close();
                con=null;
            } catch(Exception e) {
                log.warn("PanelistDB.insertPanelistHistoryItem(): Cannot close connection\n: " + e.getMessage());
            }
        }

        }
    }

    /**
     * Returns true when at least one history row matches survey, invitee, panelist and entry type
     * exactly.
     */
    public boolean isHistoryItemExist(long surveyId, long inviteeId, long panelistId, int entryType) throws PersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            con = ConnectionPool2.getConnection();
            stmt = con.prepareStatement(SQL_COUNT_HISTORY);
            stmt.setLong(1, surveyId);
            stmt.setLong(2, inviteeId);
            stmt.setLong(3, panelistId);
            stmt.setInt(4, entryType);

            ResultSet rs = stmt.executeQuery();
            // COUNT(*) always yields exactly one row, so the result of next() is not checked
            // before the value is read.
            rs.next();

            return (rs.getInt(1) > 0);
        } catch (SQLException ex) {
            throw new PersistenceException( "PanelistDB.isHistortItemExist(): " + ex.toString(), stmt);
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                stmt = null;
            } catch (Exception e) {
                log.warn("PanelistDB.isHistortItemExist(): Cannot close PreparedStatement\n" + e.getMessage());
            }
        }
        if (con != null) {
                try {
                    con.close();
                con = null;
            } catch (Exception e) {
                log.warn("PanelistDB.isHistortItemExist(): Cannot close Connection\n" + e.getMessage());
            }
        }
        }
    }

    /**
     * Builds one participation per survey start of a panelist, plus a placeholder for each
     * invitation with no start. It walks EntryType 0 history rows and looks up the invitee ticket,
     * the survey's custom id and its language code. Each EntryType 2 row for that survey whose
     * invitee matches becomes a participation carrying its completion date. For example, invitee
     * 11 with starts by respondents 21 and 22, where only 21 has an EntryType 3 row, yields two
     * participations, the second with completion date 0.
     */
    public PanelistSurveyParticipationList loadPanelistSurveyList(long panelistId) throws PersistenceException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        PreparedStatement pStmt2 = null;
        PreparedStatement pStmt3 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        ResultSet rs3 = null;
        PanelistSurveyParticipationList participationList = new PanelistSurveyParticipationList();
        try {
            conn = ConnectionPool2.getConnection();
            pStmt = conn.prepareStatement(SQL_SELECT_SURVEY_HISTORY);
            pStmt.setLong(1, panelistId);
            rs = pStmt.executeQuery();
            while(rs.next()) {
                long inviteeId = rs.getLong(1);
                long surveyId  = rs.getLong(2);
                String surveyName = rs.getString(3);
                // This is the LongValue of the survey's 'stop date' attribute from the join, and
                // it is the value passed to setProgress below.
                long startDate = rs.getLong(4);
                // Each helper opens and closes its own pooled connection per history row while
                // conn and rs stay open, so the method holds two connections at once during these
                // calls.
                String ticket = getInviteeTicket(inviteeId);
                String customId = getSurveyCustomId(surveyId);
                String languageCode = getLanguageCode(surveyId);
                pStmt2 = conn.prepareStatement(SQL_SELECT_RESPONDENT_ENTRIES);
                pStmt2.setLong(1, panelistId);
                pStmt2.setLong(2, surveyId);
                long respondentStartDate = 0;
                long respondentId = 0;
                // Stays true until some start row matches this invitation's invitee, which decides
                // whether the placeholder below is added.
                boolean justInvited = true;
                rs2 = pStmt2.executeQuery();
                while(rs2.next())
                {
                    PanelistSurveyParticipation participation = new PanelistSurveyParticipation();
                    respondentId = rs2.getLong(1);
                    respondentStartDate = rs2.getLong(2);
                    // Starts recorded under another invitation of the same survey are skipped. A
                    // panelist invited twice to one survey therefore has each start listed under
                    // its own invitation only.
                    if(inviteeId != rs2.getLong(3))
                        continue;
                    pStmt3 = conn.prepareStatement(SQL_SELECT_COMPLETION_DATE);
                    pStmt3.setLong(1, panelistId);
                    pStmt3.setLong(2, surveyId);
                    pStmt3.setLong(3, respondentId);
                    long completionDate = 0;
                    rs3 = pStmt3.executeQuery();
                    // Only the first completion row counts; with none, the date stays 0.
                    if(rs3.next())
                        completionDate = rs3.getLong(1);
                    // Closed inside the loop because a new statement is prepared for every
                    // matching start row.
                    rs3.close();
                    pStmt3.close();
                    rs3 = null;
                    pStmt3 = null;
                    participation.setCompletedDate(completionDate);
                    participation.setInviteeId(inviteeId);
                    participation.setSurveyName(surveyName);
                    participation.setStartDate(respondentStartDate);
                    participation.setSurveyId(surveyId);
                    participation.setProgress(startDate);
                    participation.setNote(ticket);
                    participation.setDescription(customId);
                    participation.setLanguageCode(languageCode);
                    participation.setRespondentId(respondentId);
                    participationList.addParticipation(participation);
                    justInvited = false;
                }
                // Closed once per history row, since pStmt2 is prepared again for the next one.
                rs2.close();
                rs2 = null;
                pStmt2.close();
                pStmt2 = null;
                // A placeholder carries only the invitation fields; start date, completion date
                // and respondent id are not set on it.
                if(justInvited)
                {
                    PanelistSurveyParticipation participation = new PanelistSurveyParticipation();
                    participation.setInviteeId(inviteeId);
                    participation.setSurveyName(surveyName);
                    participation.setSurveyId(surveyId);
                    participation.setProgress(startDate);
                    participation.setNote(ticket);
                    participation.setDescription(customId);
                    participation.setLanguageCode(languageCode);
                    participationList.addParticipation(participation);
                }
            }
        }
        catch(SQLException e) {
            // The outer statement is reported even when the failure came from one of the inner
            // statements or a helper.
            throw new PersistenceException("PanelistDB.PanelistSurveyList(): " + e.toString(), pStmt);
        }
        finally {
            if(rs != null)
                try {
                    rs.close();
                    rs = null;
                }
                catch(Exception e) {
                    log.warn("PanelistDB.PanelistSurveyList():Cannot close ResultSet 1\n" + e.getMessage());
                }
            if(rs2 != null)
                try {
                    rs2.close();
                    rs2 = null;
                }
                catch(Exception e) {
                    log.warn("PanelistDB.PanelistSurveyList():Cannot close ResultSet 2\n" + e.getMessage());
                }
            if(rs3 != null)
                try {
                    rs3.close();
                    rs3 = null;
                }
                catch(Exception e) {
                    log.warn("PanelistDB.PanelistSurveyList():Cannot close ResultSet 3\n" + e.getMessage());
                }
            // pStmt2 and pStmt3 are still open here only when the loop was left by an exception.
            if(pStmt3 != null)
                try {
                    pStmt3.close();
                }
                catch(Exception e) {
                    log.warn("PanelistDB.PanelistSurveyList(): Cannot close PreparedStatement\n" + e.getMessage());
                }
            if(pStmt2 != null)
                try {
                    pStmt2.close();
                }
                catch(Exception e) {
                    log.warn("PanelistDB.PanelistSurveyList(): Cannot close PreparedStatement\n" + e.getMessage());
                }
            if(pStmt != null)
                try {
                    pStmt.close();
                    pStmt = null;
                }
                catch(Exception e) {
                    log.warn("PanelistDB.PanelistSurveyList(): Cannot close PreparedStatement\n" + e.getMessage());
                }
            if(conn != null)
                try {
                    conn.close();
                    conn = null;
                }
                catch(Exception e) {
                    log.warn("PanelistDB.PanelistSurveyList(): Cannot close Connection\n" + e.getMessage());
                }
        }
        return participationList;

    }

    /**
     * Returns the id of the first panelist of the panel whose email equals the argument exactly,
     * or -1 when none does. Because the query uses =, wildcard characters in the email have no
     * special effect.
     */
    public long getPanelistId(long panelId, String email) throws PersistenceException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool2.getConnection();
            pStmt = conn.prepareStatement(SQL_SELECT_ID_BY_EMAIL);
            pStmt.setLong(1, panelId);
            pStmt.setString(2, email);
            rs = pStmt.executeQuery();
            if(rs.next()) {
                return rs.getLong(1);
            } else {
                return -1;
            }
        } catch(SQLException ex) {
            throw new PersistenceException( "PanelistDB.getPanelistId(): " + ex.toString(), pStmt);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                rs = null;
            } catch (Exception e) {
                log.warn("PanelistDB.getPanelistId():Cannot close ResultSet 1\n" + e.getMessage());
            }
        }
        if (pStmt != null) {
                try {
                    pStmt.close();
                pStmt = null;
            } catch (Exception e) {
                log.warn("PanelistDB.getPanelistId(): Cannot close PreparedStatement\n" + e.getMessage());
            }
        }
        if (conn != null) {
            try {
                conn.close();
            conn = null;
        } catch (Exception e) {
            log.warn("PanelistDB.getPanelistId(): Cannot close Connection\n" + e.getMessage());
        }
        }
        }
    }

    /**
     * Returns the pending new email stored by setRequestedEmail. It returns null both when the
     * panelist row is missing and when the column is NULL, so callers cannot tell the two apart.
     */
    public String getRequestedEmail(long panelistId) throws PersistenceException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool2.getConnection();
            pStmt = conn.prepareStatement(SQL_SELECT_REQUESTED_EMAIL);
            pStmt.setLong(1, panelistId);
            rs = pStmt.executeQuery();
            if(rs.next()) {
                return rs.getString(1);
            } else {
                return null;
            }
        } catch(SQLException ex) {
            throw new PersistenceException( "PanelistDB.getRequestedEmail(): " + ex.toString(), pStmt);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                rs = null;
            } catch (Exception e) {
                log.warn("PanelistDB.getRequestedEmail():Cannot close ResultSet 1\n" + e.getMessage());
            }
        }
        if (pStmt != null) {
                try {
                    pStmt.close();
                pStmt = null;
            } catch (Exception e) {
                log.warn("PanelistDB.getRequestedEmail(): Cannot close PreparedStatement\n" + e.getMessage());
            }
        }
        if(conn!=null) {
            try {
                conn.close();
                conn=null;
            } catch(Exception e) {
                log.warn("PanelistDB.getRequestedEmail(): Cannot close Connection\n" + e.getMessage());
            }
        }

        }
    }

    /**
     * Reads the key stored beside the requested email, with the same null results for a missing
     * row or a NULL column.
     */
    public String getRequestedEmailKey(long panelistId) throws PersistenceException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool2.getConnection();
            pStmt = conn.prepareStatement(SQL_SELECT_REQUESTED_EMAIL_KEY);
            pStmt.setLong(1, panelistId);
            rs = pStmt.executeQuery();
            if(rs.next()) {
                return rs.getString(1);
            } else {
                return null;
            }
        } catch(SQLException ex) {
            throw new PersistenceException( "PanelistDB.getRequestedEmailKey(): " + ex.toString(), pStmt);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                rs = null;
            } catch (Exception e) {
                log.warn("PanelistDB.getRequestedEmailKey():Cannot close ResultSet 1\n" + e.getMessage());
            }
        }
        if(pStmt!=null) {
                try {
                    pStmt.close();
                pStmt=null;
            } catch(Exception e) {
                log.warn("PanelistDB.getRequestedEmailKey(): Cannot close PreparedStatement\n" + e.getMessage());
            }
        }
        if(conn!=null) {
            try {
                conn.close();
            conn = null;
        } catch(Exception e) {
                log.warn("PanelistDB.getRequestedEmailKey(): Cannot close Connection\n" + e.getMessage());
        }
        }

        }
    }

    /**
     * Counts the panelists of one panel. COUNT(*) returns a row even for an unknown panel, giving
     * 0.
     */
    public int getPanelistCount(long panelId) throws PersistenceException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPool2.getConnection();
            pStmt = conn.prepareStatement(SQL_COUNT_BY_PANEL);
            pStmt.setLong(1, panelId);
            rs = pStmt.executeQuery();
            rs.next();
            return rs.getInt(1);
        } catch(SQLException ex) {
            throw new PersistenceException( "PanelistDB.getPanelistCount(): " + ex.toString(), pStmt);
        }
        finally {
            if(rs != null)
                try {
                    rs.close();
                    rs = null;
                }
                catch(Exception e) {
                    log.warn("PanelistDB.getPanelistCount():Cannot close ResultSet 1\n" + e.getMessage());
                }
            if(pStmt != null)
                try {
                    pStmt.close();
                    pStmt = null;
                }
                catch(Exception e) {
                    log.warn("PanelistDB.getPanelistCount(): Cannot close PreparedStatement\n" + e.getMessage());
                }
            if(conn != null)
                try {
                    conn.close();
                    conn = null;
                }
                catch(Exception e) {
                    log.warn("PanelistDB.getPanelistCount(): Cannot close Connection\n" + e.getMessage());
                }
        }
    }

    /**
     * Writes the requested email and its key together in one update. A row count other than 1,
     * such as 0 for an unknown panelist id, raises PersistenceException code 2.
     */
    public void setRequestedEmail(long panelistId, String requestedEmail, String requestedEmailKey) throws PersistenceException {
        PreparedStatement pStmt = null;
        Connection conn = null;
        try {
            conn = ConnectionPool2.getConnection();
            pStmt = conn.prepareStatement(SQL_UPDATE_REQUESTED_EMAIL);
            pStmt.setString(1, requestedEmail);
            pStmt.setString(2, requestedEmailKey);
            pStmt.setLong(3, panelistId);
            int count = pStmt.executeUpdate();
            if(count != 1) {
                throw new PersistenceException(
                    2, "PanelistDB.setRequestedEmail(): No " +
                    "requested email information could be stored for panelist id " + panelistId);
            }
        } catch(SQLException e) {

            throw new PersistenceException( "PanelistDB.setRequestedEmail(): " + e.toString(), pStmt);
        }
        finally {
            if (pStmt != null) {
                try {
                    pStmt.close();
                pStmt = null;
            } catch (Exception e) {
                log.warn("PanelistDB.setRequestedEmail(): Cannot close PreparedStatement\n: " + e.getMessage());
            }
        }
        if (conn != null) {
                try {
                    conn.close();
                conn = null;
            } catch (Exception e) {
                log.warn("PanelistDB.setRequestedEmail(): Cannot close Connection\n: " + e.getMessage());
            }
        }
        }
    }

    /**
     * Returns the survey's customId attribute text, or the preset empty string when the survey has
     * no such attribute; a NULL StringValue comes back as null. LIKE without wildcards compares
     * the whole attribute name.
     */
    private String getSurveyCustomId(long surveyId) throws PersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String customId = "";
        try {
            con = ConnectionPool2.getConnection();
            stmt = con.prepareStatement(SQL_SELECT_SURVEY_CUSTOM_ID);
            stmt.setLong(1, surveyId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                customId = rs.getString(1);
            }
        }
        catch (SQLException ex) {
            throw new PersistenceException("PanelistDB.getSurveyCustomId(): " + ex.toString(), stmt);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                rs = null;
            } catch (Exception e) {
                log.warn("PanelistDB.getSurveyCustomId():Cannot close ResultSet\n" + e.getMessage());
            }
        }
        if (stmt != null) {
                try {
                    stmt.close();
                stmt = null;
            } catch (Exception e) {
                log.warn("PanelistDB.getSurveyCustomId(): Cannot close PreparedStatement\n" + e.getMessage());
            }
        }
        if (con != null) {
            try {
                con.close();
            con = null;
        } catch (Exception e) {
            log.warn("PanelistDB.getSurveyCustomId(): Cannot close Connection\n" + e.getMessage());
        }
        }
        }
        return customId;
    }

    /**
     * Reads the invitee's IdKey, which loadPanelistSurveyList stores as the participation note. It
     * returns an empty string when the invitee row is missing.
     */
    private String getInviteeTicket(long inviteeId) throws PersistenceException {
        String ticket = "";
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = ConnectionPool2.getConnection();
            stmt = con.prepareStatement(SQL_SELECT_INVITEE_TICKET);
            stmt.setLong(1, inviteeId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                ticket = rs.getString(1);
            }
        }
        catch (SQLException ex) {
            throw new PersistenceException("PanelistDB.getInviteeTicket(): " + ex.toString(), stmt);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                rs = null;
            } catch (Exception e) {
                log.warn("PanelistDB.getInviteeTicket():Cannot close ResultSet\n" + e.getMessage());
            }
        }
        if (stmt != null) {
                try {
                    stmt.close();
                stmt = null;
            } catch (Exception e) {
                log.warn("PanelistDB.getInviteeTicket(): Cannot close PreparedStatement\n" + e.getMessage());
            }
        }
        if (con != null) {
                try {
                    con.close();
                con = null;
            } catch (Exception e) {
                log.warn("PanelistDB.getInviteeTicket(): Cannot close Connection\n" + e.getMessage());
            }
        }
        }

        return ticket;
    }

    /**
     * Returns the survey's language code attribute, or an empty string when the survey has none; a
     * NULL value comes back as null.
     */
    private String getLanguageCode(long surveyId) throws PersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String languageCode = "";
        try {
            con = ConnectionPool2.getConnection();
            stmt = con.prepareStatement(SQL_SELECT_LANGUAGE_CODE);
            stmt.setLong(1, surveyId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                languageCode = rs.getString(1);
            }
        }
        catch (SQLException ex) {
            throw new PersistenceException("PanelistDB.getLanguageCode(): " + ex.toString(), stmt);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                rs = null;
            } catch (Exception e) {
                log.warn("PanelistDB.getPanelistCount():Cannot close ResultSet\n" + e.getMessage());
            }
        }
        if (stmt != null) {
                try {
                    stmt.close();
                stmt = null;
            } catch (Exception e) {
                log.warn("PanelistDB.getLanguageCode(): Cannot close PreparedStatement\n" + e.getMessage());
            }
        }
        if (con != null) {
                try {
                    con.close();
                con=null;
            } catch (Exception e) {
                log.warn("PanelistDB.getLanguageCode(): Cannot close Connection\n" + e.getMessage());
            }
        }
        }
        return languageCode;
    }

    /**
     * Rebuilds the panelist's attribute responses from OPS_PanelistAttribute, producing one
     * PanelAttributeResponseList per distinct PanelAttributeId with one response per stored row.
     * It uses its own connection, separate from the caller's. The statement for each attribute id
     * is opened and closed inside the loop, so only one is open at a time.
     */
    private void loadAttributes(Panelist panelist) throws PersistenceException {
        Connection conn = null;
        PreparedStatement pStmt = null;
        PreparedStatement attrPStmt = null;
        ResultSet rs = null;
        ResultSet attrRs = null;

        try {
            conn = ConnectionPool2.getConnection();
            pStmt = conn.prepareStatement(SQL_SELECT_ATTRIBUTE_IDS);
            pStmt.setLong(1, panelist.getId());
            rs = pStmt.executeQuery();
            while(rs.next()) {
                long attributeId = rs.getLong(1);
                attrPStmt = conn.prepareStatement(SQL_SELECT_ATTRIBUTES);
                attrPStmt.setLong(1, panelist.getId());
                attrPStmt.setLong(2, attributeId);
                attrRs = attrPStmt.executeQuery();
                PanelAttributeResponseList responseList = new PanelAttributeResponseList();
                while(attrRs.next()) {
                    // wasNull must be read right after each getter because it reports only the
                    // last column fetched. getLong and getDouble return 0 for NULL, which would
                    // otherwise look like a stored zero.
                    String s = attrRs.getString(2);
                    boolean valueIsntNull = !attrRs.wasNull();
                    String bs = attrRs.getString(3);
                    boolean bsIsntNull = !attrRs.wasNull();
                    long l = attrRs.getLong(4);
                    boolean lIsntNull = !attrRs.wasNull();
                    double d = attrRs.getDouble(5);
                    boolean dIsntNull = !attrRs.wasNull();
                    PanelAttributeResponse response = null;
                    // The first non-NULL column wins, in the order text, big text, integer,
                    // decimal. A row holding only IntValue 42 becomes a long response, and a row
                    // with all four columns NULL is skipped.
                    if(valueIsntNull) {
                        response = new PanelAttributeResponse(s);
                    } else
                    if(bsIsntNull) {
                        response = new PanelAttributeResponse(bs);
                    } else
                    if(lIsntNull) {
                        response = new PanelAttributeResponse(l);
                    } else
                    if(dIsntNull) {
                        response = new PanelAttributeResponse(d);
                    }
                    if(response != null) {
                        responseList.addResponse(response);
                    }
                }
                attrRs.close();
                attrRs = null;
                attrPStmt.close();
                attrPStmt = null;
                // Called even when every row was skipped, so each attribute id found in the table
                // gets an entry, possibly an empty list.
                panelist.putAttributeResponses(attributeId, responseList);
            }
        } catch(SQLException ex) {
            throw new PersistenceException( "PanelistDB.loadAttributes(): " + ex.toString(), pStmt);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                rs = null;
            } catch (Exception e) {
                log.warn("PanelistDB.loadAttributes(): Cannot close ResultSet\n: " + e.getMessage());
            }
        }
        if (attrRs != null) {
                try {
                    attrRs.close();
                attrRs = null;
            } catch (Exception e) {
                log.warn("PanelistDB.loadAttributes(): Cannot close ResultSet\n: " + e.getMessage());
            }
        }
        if (pStmt != null) {
                try {
                    pStmt.close();
                pStmt = null;
            } catch (Exception e) {
                log.warn("PanelistDB.loadAttributes(): Cannot close PreparedStatement\n" + e.getMessage());
            }
        }
        if(attrPStmt!=null) {
                try {
                    attrPStmt.close();
                attrPStmt = null;
            } catch (Exception e) {
                log.warn("PanelistDB.loadAttributes(): Cannot close PreparedStatement\n" + e.getMessage());
            }
        }
        if(conn!=null) {
            try {
                conn.close();
                conn = null;
            } catch(Exception e) {
                log.warn("PanelistDB.loadAttributes():Cannot close Connection\n" + e.getMessage());
            }
        }
        }
    }

    /**
     * Deletes all of this panelist's rows for one PanelAttributeId: the second argument is matched
     * against that column, not against PanelistAttributeId. DatabaseUtils is given null instead of
     * a connection, and any SQLException is rewrapped with no statement.
     */
    public void deletePanelistAttribute(long panelistId, long panelistAttributeId) throws PersistenceException
    {
        try
        {
            DatabaseUtils.updateForIdPairAlt(null, SQL_DELETE_ATTRIBUTE, panelistId, panelistAttributeId);
        }
        catch(SQLException e)
        {
            throw new PersistenceException("PanelistDB.deletePanelistAttribute(): " + e.toString(), null);
        }
    }

    /**
     * Counts panelists across all panels through DatabaseUtils.queryInt. An SQLException becomes
     * PersistenceException code 2 carrying only its message.
     */
    public int getTotalPanelistCount() throws PersistenceException
    {
        log.debug("PanelistDB.getTotalPanelistCount(): start ");
        try
        {
            return DatabaseUtils.queryInt(null, SQL_COUNT_ALL);
        }
        catch(SQLException e)
        {
            throw new PersistenceException(2, e.getMessage());
        }
    }
}
