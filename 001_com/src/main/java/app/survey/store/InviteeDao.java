/*
 * Stores and reads invitees and their name/value attributes in relational tables through JDBC, and
 * wraps every SQLException in a SurveyException. Most public methods open their own pooled
 * connection from ConnectionPoolManager and close the result, the statement and the connection in
 * finally blocks; failures while closing are only logged. Other methods hand a null connection to
 * QueryHelper. Rows become Invitee objects: when a row's flag column parses as true,
 * loadAttributes fills the attributes over the same open connection, and several readers then call
 * ensureToken, which generates a missing id key and writes the row back through saveEntry. Status
 * filters given as text go through toStatusList, which rebuilds a list of integers that replaceAll
 * puts into the query text before it is prepared.
 */
package app.survey.store;

import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import app.strings.StringTable;
import errors.InvitationEntryDao;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <P>
 * Manages persistence of Invitee data objects.
 * </P>
 * 
 * <P>
 * Errors are thrown as SurveyExceptions.
 * </P>
 */

public class InviteeDao implements InvitationEntryDao {

    // ------------------------------------------------------------ static scope

    private static final Logger LOG = Logger.getLogger(StringTable.get(3181));

    // constants
    private static final String SQL_INSERT_INVITEE =
        "INSERT INTO OPS_Invitee (InviteeId, InviteeName, InviteeEmail, SentDate, IdKey, ReminderCount, Status, RespondentId, InvitationId, AttributesExist) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

    /**
     * Columns come back as name, email, sent date, id key, reminder count, status, respondent id,
     * invitation id and the attributes flag. The invitee id appears only in the WHERE clause, so a
     * reader takes the id from its own argument.
     */
    private static final String SQL_SELECT_INVITEE_BY_ID = 
        "SELECT InviteeName, InviteeEmail, SentDate, IdKey, ReminderCount, Status, RespondentId, InvitationId, AttributesExist FROM OPS_Invitee WHERE InviteeId = ? ";
    
    /**
     * Matches on invitation id and the exact email text. Whether case or trailing spaces matter
     * depends on the database's collation, because nothing here normalises the value.
     */
    private static final String SQL_COUNT_BY_EMAIL = "SELECT COUNT(*) FROM OPS_Invitee WHERE InvitationId = ? AND InviteeEmail = ?";
    
    /**
     * The join returns a row only when the invitee's invitation belongs to the given survey. The
     * first placeholder takes the invitee id and the second the survey id, which is the order
     * loadInviteeForSurvey binds them in.
     */
    private static final String SQL_SELECT_INVITEE_FOR_SURVEY = 
        "SELECT I.InviteeName, I.InviteeEmail, I.SentDate, I.IdKey, I.ReminderCount, I.Status, I.RespondentId, I.InvitationId, I.AttributesExist FROM OPS_Invitee I, OPS_Invitation Inv WHERE I.InviteeId = ? AND I.InvitationId = Inv.InvitationId AND Inv.SurveyId = ? ";

    /**
     * Reads the respondent id of one invitee. Zero marks an invitee without a response in the
     * responded and unresponded filters below.
     */
    private static final String SQL_SELECT_RESPONDENT_ID = 
        "SELECT RespondentId FROM OPS_Invitee WHERE InviteeId = ? ";

    /**
     * Rows for one invitation sorted by email, with the invitee id first and the flag ninth. No
     * invitation id column is returned, so a reader of this shape has to supply the invitation id
     * itself.
     */
    private static final String SQL_SELECT_INVITEES_BY_INVITATION = 
        "SELECT InviteeId, InviteeName, InviteeEmail, SentDate, IdKey, ReminderCount, Status, RespondentId, AttributesExist FROM OPS_Invitee WHERE InvitationId = ? ORDER BY InviteeEmail";
    
    /**
     * An invitee counts as unsent when it has no respondent, a sent date of zero or less, and a
     * status below 5. SQL_COUNT_UNSENT_INVITEES applies the same filter, so the count and the list
     * stay in step.
     */
    private static final String SQL_SELECT_UNSENT_INVITEES = 
        "SELECT InviteeId, InviteeName, InviteeEmail, SentDate, IdKey, ReminderCount, Status, RespondentId, AttributesExist FROM OPS_Invitee WHERE InvitationId = ? AND RespondentId = 0 AND SentDate <= 0 AND Status < 5 ORDER BY InviteeEmail ";
    
    /**
     * The second parameter is an inclusive upper bound on ReminderCount. For example, binding 2
     * keeps invitees reminded 0, 1 or 2 times, as long as they have no respondent and their status
     * is below 5.
     */
    private static final String SQL_SELECT_REMINDER_CANDIDATES =
        "SELECT InviteeId, InviteeName, InviteeEmail, SentDate, IdKey, ReminderCount, Status, RespondentId, InvitationId, AttributesExist FROM OPS_Invitee WHERE InvitationId = ? AND ReminderCount <= ? AND RespondentId = 0 AND Status < 5 ORDER BY InviteeEmail ";
    
    private static final String SQL_DELETE_INVITEE =
        "DELETE FROM OPS_Invitee WHERE InviteeId = ? ";

    /**
     * Removes only the OPS_Invitee rows of an invitation. Attribute rows live in
     * OPS_InviteeAttribute and need their own delete by invitation id.
     */
    private static final String SQL_DELETE_BY_INVITATION =
        "DELETE FROM OPS_Invitee WHERE InvitationId = ? ";
    
    /**
     * Eight new column values come first and the invitee id is the ninth parameter. InvitationId
     * is not among the updated columns, so this statement never moves an invitee to another
     * invitation.
     */
    private static final String SQL_UPDATE_INVITEE =
        "UPDATE OPS_Invitee SET InviteeName = ?, InviteeEmail = ?, SentDate = ?, IdKey = ?, ReminderCount = ?, Status = ?, RespondentId = ?, AttributesExist = ? WHERE InviteeId = ? ";

    private static final String SQL_COUNT_BY_INVITATION =
        "SELECT Count(*) from OPS_Invitee WHERE InvitationId = ? ";

    /**
     * Counts invitees across every invitation of one survey by joining through OPS_Invitation.
     */
    private static final String SQL_COUNT_BY_SURVEY =
        "SELECT Count(*) from OPS_Invitee I, OPS_Invitation INV WHERE INV.SurveyId = ? AND INV.InvitationId = I.InvitationId ";
    
    /**
     * An invitee counts as responded when its respondent id is positive or exactly -1. Zero is the
     * unresponded case, so a row with any other negative value falls into neither group.
     */
    private static final String SQL_COUNT_RESPONDED_BY_SURVEY =
        "SELECT Count(*) from OPS_Invitee I, OPS_Invitation INV WHERE INV.SurveyId = ? AND INV.InvitationId = I.InvitationId AND (I.RespondentId > 0 OR I.RespondentId = -1) ";

    /**
     * Each attribute row carries both the invitee id and the invitation id, so attributes can be
     * deleted by either key.
     */
    private static final String SQL_INSERT_ATTRIBUTE =
        "INSERT INTO OPS_InviteeAttribute (InviteeAttributeId, AttributeName, StringValue, InviteeId, InvitationId) VALUES\t(?, ?, ?, ?, ?) ";

    /**
     * Returns the attribute rows of one invitee sorted by attribute name, with the attribute id
     * first, then name, then value.
     */
    private static final String SQL_SELECT_ATTRIBUTES_BY_INVITEE =
        "SELECT InviteeAttributeId, AttributeName, StringValue FROM\tOPS_InviteeAttribute WHERE \tInviteeId = ? ORDER BY AttributeName";

    private static final String SQL_DELETE_ATTRIBUTES_BY_INVITEE =
        "DELETE FROM OPS_InviteeAttribute WHERE InviteeId = ? ";

    private static final String SQL_DELETE_ATTRIBUTES_BY_INVITATION =
        "DELETE FROM OPS_InviteeAttribute WHERE InvitationId = ? ";
    
    /**
     * Returns only invitee ids in email order, the same order the list queries use, so ids and
     * listed entries line up.
     */
    private static final String SQL_SELECT_INVITEE_IDS =
        "SELECT InviteeId FROM OPS_Invitee WHERE InvitationId = ? ORDER BY InviteeEmail";

    /**
     * Marker text placed inside the IN ( ) clauses below. It has to be replaced by a literal list
     * of integers before the statement is prepared, because a single JDBC parameter cannot bind a
     * list of varying length.
     */
    private static final String PLACEHOLDER_IN_STATUS = "_IN_STATUS_";
    
    /**
     * Filters ids to the statuses that replace the marker. For example, the marker replaced by
     * "1,3" yields Status IN ( 1,3 ).
     */
    private static final String SQL_SELECT_INVITEE_IDS_BY_STATUS =
        "SELECT InviteeId FROM OPS_Invitee WHERE InvitationId = ? AND Status IN ( _IN_STATUS_ ) ORDER BY InviteeEmail";

    private static final String SQL_SELECT_INVITEE_IDS_RESPONDED =
        "SELECT InviteeId FROM OPS_Invitee WHERE InvitationId = ? AND (RespondentId > 0 OR RespondentId = -1) ORDER BY InviteeEmail";
    
    /**
     * Unresponded means RespondentId is exactly 0, so -1 and positive ids are excluded here.
     */
    private static final String SQL_SELECT_INVITEE_IDS_UNRESPONDED =
        "SELECT InviteeId FROM OPS_Invitee WHERE InvitationId = ? AND RespondentId = 0 ORDER BY InviteeEmail";

    /**
     * Count counterpart of the status-filtered id query. It uses the same marker, which is
     * replaced the same way before the statement is prepared.
     */
    private static final String SQL_COUNT_BY_STATUS =
        "SELECT Count(*) from OPS_Invitee WHERE InvitationId = ? AND Status IN (_IN_STATUS_)";
    
    private static final String SQL_COUNT_RESPONDED =
        "SELECT Count(*) from OPS_Invitee WHERE InvitationId = ? AND (RespondentId > 0 OR RespondentId = -1) ";
    
    private static final String SQL_COUNT_UNRESPONDED =
        "SELECT Count(*) from OPS_Invitee WHERE InvitationId = ? AND RespondentId = 0 ";
    
    /**
     * DISTINCT returns a name once even when many invitees of the invitation carry it.
     */
    private static final String SQL_SELECT_ATTRIBUTE_NAMES = 
        "SELECT DISTINCT AttributeName FROM OPS_InviteeAttribute IA, OPS_Invitee I WHERE IA.InviteeId = I.InviteeId AND I.InvitationId = ?";
        
    /**
     * Same as the distinct name query, restricted to invitees whose status is in the substituted
     * list.
     */
    private static final String SQL_SELECT_ATTRIBUTE_NAMES_BY_STATUS = 
        "SELECT DISTINCT AttributeName FROM OPS_InviteeAttribute IA, OPS_Invitee I WHERE IA.InviteeId = I.InviteeId AND I.InvitationId = ? AND I.Status IN (_IN_STATUS_)";
    
    private static final String SQL_SELECT_ATTRIBUTE_NAMES_RESPONDED = 
        "SELECT DISTINCT AttributeName FROM OPS_InviteeAttribute IA, OPS_Invitee I WHERE IA.InviteeId = I.InviteeId AND I.InvitationId = ? AND (I.RespondentId > 0 OR I.RespondentId = -1)";
        
	private static final String SQL_SELECT_ATTRIBUTE_NAMES_UNRESPONDED = 
        "SELECT DISTINCT AttributeName FROM OPS_InviteeAttribute IA, OPS_Invitee I WHERE IA.InviteeId = I.InviteeId AND I.InvitationId = ? AND I.RespondentId = 0";

	/**
	 * Counts with the same unsent filter as SQL_SELECT_UNSENT_INVITEES: no respondent, a sent date
	 * of zero or less, and a status below 5.
	 */
	private static final String SQL_COUNT_UNSENT_INVITEES = 
		"SELECT COUNT(InviteeId) FROM OPS_Invitee WHERE InvitationId = ? AND RespondentId = 0 AND SentDate <= 0 AND Status < 5 ";
	
    
    // -------------------------------------------------------------- interface

    /**
     * Assigns an Invitee entry to an invitation.
     */
    public void assignEntry(Invitee invitee, long invitationId)
        throws SurveyException {

        PreparedStatement statement = null;
        Connection con = null;
        long inviteeId = 0;
        String qs = null;

        try {
            // One connection serves the id allocation, the insert and every attribute insert, and
            // the finally block closes it.
            con = ConnectionPoolManager.openConnection();
            // The new row id is taken from SequenceIdAllocator on the same connection before the
            // insert. The 35 is passed through unchanged.
            inviteeId = SequenceIdAllocator.nextId(con, 35);
            // The generated id is stored through setInviteeId before the insert. saveAttributes
            // reads it back with getInviteeId, so this assignment must stay ahead of the
            // attribute save.
            invitee.setInviteeId(inviteeId);

            // The insert text comes from the string table by key. The ten parameters below are
            // bound in order: id, name, email, sent date, id key, reminder count, status,
            // respondent id, invitation id and flag.
            qs = StringTable.get(113429);
            statement = con.prepareStatement(qs);
            statement.setLong(1, inviteeId);
            statement.setString(2, invitee.getInviteeName());
            statement.setString(3, invitee.getInviteeEmail());
            statement.setLong(4, invitee.getSentDate());
            statement.setString(5, invitee.getIdKey());
            statement.setInt(6, invitee.getReminderCount());
            statement.setInt(7, invitee.getStatus());
            statement.setLong(8, invitee.getRespondentId());
            statement.setLong(9, invitationId);
            // The boolean flag is stored as its string form, "true" or "false". The readers parse
            // it back with new Boolean(String), which turns "true" into true and anything else
            // into false.
            statement.setString(10, ""+invitee.getAttributesExist());

            // Any update count other than exactly one, zero included, becomes a SurveyException
            // with code 2 that names the email and the invitation id. Attributes are then never
            // written. The invitee object keeps the id set above even though no row was stored.
            if (statement.executeUpdate()!=1) {
                throw new SurveyException(2,
                        StringTable.get(113616)+invitee.getInviteeEmail()+
                        StringTable.get(113662)+invitationId);
            }

            // save attributes if need be
            if (invitee.getAttributesExist())
                saveAttributes(con, invitee, invitationId);

        } catch (SQLException sqle) {
            // Only SQLException is caught here. A SurveyException thrown by saveAttributes passes
            // through unchanged, while this one carries the driver's text and the statement.
            throw new SurveyException(StringTable.get(113676)+sqle.toString(),
                    statement);
        } finally {
            // The statement is closed before the connection. A close failure is logged and
            // dropped, so it never replaces the method's outcome.
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(113697)+e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(113751)+e.getMessage());
                }
            }
        }
    }
    
    /**
     * Runs a query text taken from the string table with the invitation id as its only parameter.
     * It returns the first column of the first row as a long, or 0 when no row comes back.
     */
    public long fetchFirstLong(long invitationId) throws SurveyException {

        PreparedStatement statement = null;
        ResultSet result = null;
        Connection con = null;

        try {
            con = ConnectionPoolManager.openConnection();
            statement = con.prepareStatement(StringTable.get(113182));
            statement.setLong(1, invitationId);
            result = statement.executeQuery();
            // Only the first row is read; any further rows are ignored.
            if (result.next()) {
                return result.getLong(1);
            }
            return 0L;
            
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(113240)+sqle.toString(),
                statement);
        } finally {
            // Resources close in reverse order of opening: result, statement, connection. Each
            // close is guarded on its own, so one failure does not stop the others.
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(113267)+e.getMessage());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(113316)+e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(113376)+e.getMessage());
                }
            }
        }
    }
    
    /**
     * Fetches the Invitee entry with the given invitee id.
     */
    public Invitee findEntry(long inviteeId) throws SurveyException
    {   
        Invitee invitee = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        Connection con = null;

        try {
            // The Invitee is created before any database work, so the same object is filled field
            // by field and returned after the finally block has closed everything.
            invitee = new Invitee();
            con = ConnectionPoolManager.openConnection();
            statement = con.prepareStatement(StringTable.get(112965));
            statement.setLong(1, inviteeId);
            result = statement.executeQuery();

            if (!result.next()) {
                LOG.warn(StringTable.get(113121)+
                    inviteeId+StringTable.get(113156));
            }
            
            // The id comes from the argument. Column 1 of the query holds the name, not the id.
            invitee.setInviteeId(inviteeId);
            invitee.setInviteeName(result.getString(1));       // inviteeName
            invitee.setInviteeEmail(result.getString(2));        // inviteeEmail
            invitee.setSentDate(result.getLong(3));    // sentDate
            invitee.setIdKey(result.getString(4));       // idKey
            invitee.setReminderCount(result.getInt(5));         // reminderCount
            invitee.setStatus(result.getInt(6));       // status
            invitee.setRespondentId(result.getLong(7));      // respondentId
            invitee.setInvitationId(result.getLong(8));      // InvitationId
            // new Boolean(String) yields true only for "true" in any letter case. A null value,
            // "1" or "yes" all read as false, and the attribute load is skipped.
            boolean hasAttributes = new Boolean(
                result.getString(9)).booleanValue(); 
            
            // load attributes if need be
            if (result.next()) {
                // A second row for the same id is only reported. The values already taken from the
                // first row are kept.
                LOG.warn(
                    StringTable.get(112736)+
                    inviteeId+StringTable.get(112786));
            }
            // Attributes are read over this still-open connection before the finally block closes
            // it.
            if (hasAttributes) {
                loadAttributes(con, invitee);
            }
            
            // When the id key is empty, ensureToken generates one and calls saveEntry. saveEntry
            // opens a second pooled connection while this one is still held.
            ensureToken(invitee);

        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(112808)+sqle.toString(),
                statement);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(112827)+e.getMessage());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(112868)+e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(112920)+e.getMessage());
                }
            }
        }
        return invitee;
    }

    
    /**
     * Loads an invitee only if it belongs to an invitation of the given survey; otherwise it
     * throws a SurveyException with code 3. Unlike findEntry, it never calls ensureToken, so an
     * empty id key is returned as it is.
     */
    public Invitee loadInviteeForSurvey(long surveyId, long inviteeId) throws SurveyException
    {   
        Invitee invitee = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        Connection con = null;

        try {
            invitee = new Invitee();
            con = ConnectionPoolManager.openConnection();
            // This statement uses the constant defined above rather than a string-table key. Its
            // parameters are bound as invitee id, then survey id.
            statement = con.prepareStatement(SQL_SELECT_INVITEE_FOR_SURVEY);
            statement.setLong(1, inviteeId);
            statement.setLong(2, surveyId);
            result = statement.executeQuery();
            
            if (result.next()) {
            
                invitee.setInviteeId(inviteeId);
                invitee.setInviteeName(result.getString(1));       // inviteeName
                invitee.setInviteeEmail(result.getString(2));        // inviteeEmail
                invitee.setSentDate(result.getLong(3));    // sentDate
                invitee.setIdKey(result.getString(4));       // idKey
                invitee.setReminderCount(result.getInt(5));         // reminderCount
                invitee.setStatus(result.getInt(6));       // status
                invitee.setRespondentId(result.getLong(7));      // respondentId
                invitee.setInvitationId(result.getLong(8));      // InvitationId
                boolean hasAttributes = new Boolean(
                    result.getString(9)).booleanValue(); 
                
                // load attributes if need be
                if (result.next()) {
                    // Extra rows are logged with the same message keys findEntry uses, and only
                    // the first row is mapped.
                    LOG.warn(
                        StringTable.get(112736)+
                        inviteeId+StringTable.get(112786));
                }
                if (hasAttributes) {
                    loadAttributes(con, invitee);
                }
            }
            else {
                // The SurveyException is raised inside the try block but is not an SQLException,
                // so it reaches the caller without being wrapped again.
                throw new SurveyException(3, 
                    StringTable.get(112661)+inviteeId+ 
                    StringTable.get(112696)+surveyId+ 
                    StringTable.get(112709));
            }
            
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(112808)+sqle.toString(),
                statement);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(112827)+e.getMessage());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(112868)+e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(112920)+e.getMessage());
                }
            }
        }
        return invitee;
    }
    
    
    /**
     * Lists all the Invitee entries associated with the given invitation id.
     */
    public ArrayList listEntries(long invitationId) 
        throws SurveyException {

        // Delegates to queryInvitees. Every returned invitee carries the given invitation id and
        // has had ensureToken applied.
        return queryInvitees(invitationId, StringTable.get(112429));
    }

    public long countResponded(long invitationId) throws SurveyException
    {
        String qs = StringTable.get(112274);
        try
        { 
            // QueryHelper receives a null connection along with the query text, the invitation id
            // and 0L, and this method returns its long result directly.
            return QueryHelper.queryLong((Connection)null, qs, invitationId, 0L);
        }
        catch (SQLException sqle)
        {
            // The message embeds the full stack trace of the SQLException, and no statement is
            // attached.
            throw new SurveyException(StringTable.get(112393)+Utilities.getStackTraceAsString(sqle) , 
                (PreparedStatement)null);
        }
    }
        
    public ArrayList countEntries(long invitationId) 
        throws SurveyException {

        // Returns the list built by queryInvitees, not a count. It uses the same query key that
        // listEntryRange wraps in a PagedQuery.
        return queryInvitees(invitationId, StringTable.get(110934));
    }

    /**
     * Lists Invitee entries associated with the given invitation id, using the
     * given number as second query parameter.
     */
    public ArrayList listEntriesPage(long invitationId, int pageNum) 
        throws SurveyException {

        PreparedStatement statement = null;
        ResultSet result = null;
        Connection con = null;
        Invitee invitee = null;
        ArrayList invitees = new ArrayList();
        String qs = null;

        try {
            con = ConnectionPoolManager.openConnection();
            qs = StringTable.get(112023);
            statement = con.prepareStatement(qs);
            statement.setLong(1, invitationId);
            // The page number is bound as the second parameter. No offset arithmetic happens in
            // this method, so how rows are paged depends on the query text.
            statement.setLong(2, pageNum);
            result = statement.executeQuery();
            
            // Rows here carry the invitation id in column 9 and the flag in column 10, unlike
            // queryInvitees. No ensureToken call is made, so an entry with an empty id key is
            // returned unchanged.
            while (result.next()) {
                invitee = new Invitee();
                invitee.setInviteeId(result.getLong(1));
                invitee.setInviteeName(result.getString(2));
                invitee.setInviteeEmail(result.getString(3));
                invitee.setSentDate(result.getLong(4));
                invitee.setIdKey(result.getString(5));
                invitee.setReminderCount(result.getInt(6));
                invitee.setStatus(result.getInt(7));
                invitee.setRespondentId(result.getLong(8));
                invitee.setInvitationId(result.getLong(9));
                boolean hasAttributes = new Boolean(
                    result.getString(10)).booleanValue(); 
    
                // load the attributes, if need be
                if (hasAttributes) 
                    loadAttributes(con, invitee);

                // Each invitee is added only after its attributes have loaded. A failure partway
                // through throws, and the partial list is discarded.
                invitees.add(invitee);
            }

        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(107990)+sqle.toString(),
                statement);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(108020)+e.getMessage());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(108072)+e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(108135)+e.getMessage());
                }
            }
        }

        return invitees;
    }
    
    /**
     * Runs two update statements for the given id.
     */
    public void resetEntry(long inviteeId) throws SurveyException {

        Connection con = null;

        try {
            
            con = ConnectionPoolManager.openConnection();
            // Both statements run on one connection, each with the invitee id as its only
            // parameter. No commit or rollback is issued here, so if the second statement fails,
            // what the first did stays however the connection's commit mode leaves it. The first
            // key is also the statement saveEntry runs after its update.
            QueryHelper.executeUpdate(con, StringTable.get(111555), inviteeId);
            QueryHelper.executeUpdate(con, StringTable.get(111910), inviteeId);
            
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(111955)+sqle.toString(),
                (PreparedStatement)null);
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(111976)+e.getMessage());
                }
            }
        }
    }

    /**
     * Runs two delete statements for the given id.
     */
    public void deleteEntry(long invitationId) throws SurveyException {
       
        Connection con = null;

        try {
            con = ConnectionPoolManager.openConnection();
            // Both statements receive the argument as their only parameter, in this order. If the
            // first throws, the second never runs.
            QueryHelper.executeUpdate(con, StringTable.get(111731), invitationId);
            QueryHelper.executeUpdate(con, StringTable.get(111788), 
                invitationId);
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(111836)+sqle.toString(),
                (PreparedStatement)null);
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(111860)+e.getMessage());
                }
            }
        }
    }
  
    /**
     * Updates the name, email or any other information associated with the specified
     * Invitee entry.
     */
    public void saveEntry(Invitee invitee) throws SurveyException {

        // The row is matched on the id held in getInviteeId, which is the field assignEntry
        // fills with the generated row id.
        PreparedStatement statement = null;
        // The row is chosen by getInviteeId, bound as the ninth parameter. All eight other columns
        // are overwritten with the invitee's current values, so fields left at their defaults
        // overwrite the stored ones.
        Connection con = null;
        int updateCount = 0;

        try {
            con = ConnectionPoolManager.openConnection();
            statement = con.prepareStatement(StringTable.get(111278));
            statement.setString(1, invitee.getInviteeName());
            statement.setString(2, invitee.getInviteeEmail());
            statement.setLong(3, invitee.getSentDate());
            statement.setString(4, invitee.getIdKey());
            statement.setInt(5, invitee.getReminderCount());
            statement.setInt(6, invitee.getStatus());
            statement.setLong(7, invitee.getRespondentId());
            // The flag column is written as one of two texts taken from the string table, chosen
            // by getAttributesExist.
            if (invitee.getAttributesExist())
                statement.setString(8, StringTable.get(71044));
            else
                statement.setString(8, StringTable.get(71398));
            statement.setLong(9, invitee.getInviteeId());
            
            updateCount = statement.executeUpdate();
             
            // A missing row, or more than one matched row, is only logged. No exception is raised,
            // and the statement below still runs.
            if (updateCount < 1) {
                LOG.warn(StringTable.get(111451)+
                    invitee.getInviteeId());
            } else if (updateCount > 1) {
                LOG.warn(StringTable.get(111500)+
                    invitee.getInviteeId());
            }
            
            // This statement, keyed the same as the first step of resetEntry, always runs with the
            // invitee id. It runs before any attribute rows are inserted, whether or not the flag
            // is set.
            QueryHelper.executeUpdate(con, StringTable.get(111555), invitee.getInviteeId());
            // saveAttributes gets getInvitationId as its inviteeId argument, while it reads
            // getInviteeId from the invitee itself.
            if (invitee.getAttributesExist())
                saveAttributes(con, invitee, invitee.getInvitationId());

        } catch (SQLException sqle) {
            // A SurveyException thrown by saveAttributes is not caught here and reaches the caller
            // as it is.
            throw new SurveyException(StringTable.get(111609)+sqle.toString(),
                statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(111630)+e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(111684)+e.getMessage());
                }
            }
        }
    }

    /**
     * Lists a range of the Invitee entries associated with the given invitation id.
     */
    public ArrayList listEntryRange(long inviteeId, int pageNum, int pageSize) 
        throws SurveyException
    {
        // The list is pre-sized to pageSize. A negative pageSize makes the ArrayList constructor
        // throw IllegalArgumentException before any connection is opened.
        ArrayList invitees = new ArrayList(pageSize);
        PagedQuery pQuery = null;
        ResultSetReader setReader = null;
        Connection con = null;
        Invitee invitee = null;
        String qs = null;

        try
        {
            con = ConnectionPoolManager.openConnection();
            qs = StringTable.get(110934);
            // PagedQuery needs prepare, then its parameters, then execute, in that order, and all
            // three use the same connection.
            pQuery = new PagedQuery(qs, pageNum, pageSize);
            pQuery.prepare(con);
            // The argument named inviteeId is bound as the query's first parameter. Each mapped
            // invitee also receives it as its invitation id.
            pQuery.setLong(1, inviteeId);
            setReader = pQuery.execute(con);
            
            while (setReader.next())
            {
                invitee = new Invitee();
                invitee.setInviteeId(setReader.getLong(1));
                invitee.setInviteeName(setReader.getString(2));    // inviteeName
                invitee.setInviteeEmail(setReader.getString(3));     // inviteeEmail
                invitee.setSentDate(setReader.getLong(4)); // sentDate
                invitee.setIdKey(setReader.getString(5));    // idKey
                invitee.setReminderCount(setReader.getInt(6));      // reminderCount
                invitee.setStatus(setReader.getInt(7));    // status
                invitee.setRespondentId(setReader.getLong(8));   // respondentId
                invitee.setInvitationId(inviteeId);
                boolean hasAttributes = new Boolean(
                    setReader.getString(9)).booleanValue(); 
    
                // load the attributes, if need be
                if (hasAttributes) 
                    loadAttributes(con, invitee);

                // ensureToken can write an entry back through saveEntry on a separate connection
                // while this result set is still open.
                ensureToken(invitee);
                invitees.add(invitee);
            }
        }
        catch (SQLException sqle)
        {
            // No PreparedStatement variable exists in this method, so null is passed as the
            // statement.
            throw new SurveyException(StringTable.get(111111)+sqle.toString(),
                (PreparedStatement)null);
        } finally {
            // The reader is closed first, then the paged query, then the connection, each guarded
            // on its own.
            if (setReader != null) {
                try {
                    setReader.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(111134)+e.getMessage());
                }
            }
            if (pQuery != null) {
                try {
                    pQuery.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(111179)+e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(111232)+e.getMessage());
                }
            }
        }
        
        return invitees;
    }

    
    public long countRespondedInvitees(long invitationId) throws SurveyException
    {
        PreparedStatement statement = null;
        ResultSet result = null;
        Connection con = null;
        String qs = null;

        try
        {
            con = ConnectionPoolManager.openConnection();
            qs = StringTable.get(110817);
            statement = con.prepareStatement(qs);
            statement.setLong(1, invitationId);
            result = statement.executeQuery();
            // The boolean from next() is not checked. The count is the first column of the first
            // row.
            result.next();
            return result.getLong(1);

        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(110592)+sqle.toString(),
                statement);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(110628)+e.getMessage());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(110686)+e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(110755)+e.getMessage());
                }
            }
        }
    }

	/**
	 * Same flow as countRespondedInvitees but with a different query key. The error and close
	 * messages share that method's keys, so log lines from the two look alike.
	 */
	public long countUnsentInvitees(long invitationId) throws SurveyException
	{
        PreparedStatement statement = null;
        ResultSet result = null;
        Connection con = null;
        String qs = null;

        try
        {
            con = ConnectionPoolManager.openConnection();
            qs = StringTable.get(110427);
            statement = con.prepareStatement(qs);
            statement.setLong(1, invitationId);
            result = statement.executeQuery();
            result.next();
            return result.getLong(1);

        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(110592)+sqle.toString(),
                statement);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(110628)+e.getMessage());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(110686)+e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(110755)+e.getMessage());
                }
            }
        }
	}
	
	/**
	 * The email is bound exactly as given, with no trimming or case folding in this method.
	 */
	public boolean hasInviteeWithEmail(long invitationId, String email) throws SurveyException {
        
        PreparedStatement statement = null;
        ResultSet result = null;
        Connection con = null;
        String qs = StringTable.get(110157);

        try
        {
            con = ConnectionPoolManager.openConnection();
            statement = con.prepareStatement(qs);
            statement.setLong(1, invitationId);
            statement.setString(2, email);
            result = statement.executeQuery();
            
            boolean has;
            // Returns true only when the first column is above zero. With no row, or a count of 0,
            // the result is false.
            if (result.next()) {
            	long count = result.getLong(1);
            	has = (count > 0);
            }
            else {
            	has = false;
            }
            return has;
        }
        catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(110234)+sqle.toString(), 
                statement);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(110262)+e.getMessage());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(110312)+e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(110373)+e.getMessage());
                }
            }
        }
    	
    }
	
    /**
     * Lists all the invitee ids associated with the given invitation id.
     */
    public long[] listInviteeIds(long invitationId)
        throws SurveyException
    {
        long[] ret = null;
       
        try
        {   
            // QueryHelper gets a null connection and two string-table texts; the first is the same
            // text countEntriesOf runs through QueryHelper.queryInt. The invitation id is the only
            // value passed.
            ret = QueryHelper.queryLongArray((Connection)null,
                StringTable.get(108544),
                StringTable.get(110078), invitationId);
        }
        catch (SQLException sqle)
        {
            // Code 2 plus the full stack trace is used here, while several other methods pass the
            // statement and the driver text instead.
            throw new SurveyException(2,
                StringTable.get(109882)+Utilities.getStackTraceAsString(sqle));
        }
        
        return ret;
    }
    
    /**
     * Lists all the invitee ids with a specific status, associated with the given invitation id.
     */
    public long[] listInviteeIdsByStatus(long invitationId, String status) throws SurveyException
    {
        long[] ret = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        Connection con = null;

        try
        {   
            // toStatusList rebuilds the caller's text, so " 1, 3 " becomes "1,3". A non-numeric
            // part throws a SurveyException before any connection is opened. replaceAll treats the
            // fetched pattern as a regular expression.
            String qs = StringTable.get(109773).replaceAll(StringTable.get(108494), toStatusList(status));
            // The array is sized from a separate count query run through QueryHelper before this
            // connection opens. If fewer rows come back than were counted, the trailing slots stay
            // 0.
            int inviteeCount = countInviteesByStatus(invitationId, status);
            ret = new long[inviteeCount];
            
            con = ConnectionPoolManager.openConnection();
            statement = con.prepareStatement(qs);
            statement.setLong(1, invitationId);
            result = statement.executeQuery();


            int inviteeNum = 0;
            int maxInviteeNum = ret.length;
            // Ids fill the array in email order. For example, with a count of 3 and 4 rows
            // returned, the fourth id is never read.
            while (result.next()) {
                ret[inviteeNum] = result.getLong(1);
                inviteeNum = inviteeNum + 1;
                // stop in case the number of records in result
                // exceeds the size of the ret array
                if (inviteeNum >= maxInviteeNum) {
                    break;
                }
            }
        
        } catch (SQLException sqle) {
            throw new SurveyException(
                StringTable.get(109882)+sqle.toString(), statement);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(109910)+e.getMessage());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(109961)+e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(110023)+e.getMessage());
                }
            }
        }
        
        return ret;        
    }
    
    /**
     * Lists all invitees with a response or lack thereof.
     */
    public long[] listInviteeIdsByResponse(long invitationId, boolean hasResponse) throws SurveyException
    {
        long[] ret;
        String sql;
        
        try
        {   
            // Each branch pairs a list query with a count text. The count texts are the ones
            // countInviteesByResponse uses, and QueryHelper receives a null connection.
            if (hasResponse) {
                sql = StringTable.get(109512);
                ret = QueryHelper.queryLongArray((Connection)null, StringTable.get(108191),
                    sql, invitationId);
            }
            else {
                sql = StringTable.get(109635);
                ret = QueryHelper.queryLongArray((Connection)null, StringTable.get(108292),
                    sql, invitationId);
            }
            
        }
        catch (SQLException sqle) {
            // Failures on either branch produce the same code 2 message with the stack trace.
            throw new SurveyException(2,
                StringTable.get(109735)+Utilities.getStackTraceAsString(sqle));
        }
        
        return ret;
        
    }
    
    /**
     * Lists all available attribute names for this invitation.
     */
    public StringList listAttributeNames(long invitationId) throws SurveyException
    {
        PreparedStatement statement = null;
        Connection con = null;

        try
        {   
            con = ConnectionPoolManager.openConnection();
            statement = con.prepareStatement(StringTable.get(109326));
            statement.setLong(1, invitationId);
            // queryStringList takes over the statement and closes both it and its result. This
            // method closes only the connection.
            return queryStringList(statement);
        }
        catch (SQLException sqle)
        {
            // This catch sees only SQLExceptions thrown while preparing or binding. Query failures
            // are already wrapped inside queryStringList, with the same message key.
            throw new SurveyException(StringTable.get(107404)+sqle.toString(), statement);
        }
        finally
        {
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(109456)+e.getMessage());
                }
            }
        }
    }
    
    /**
     * Lists attribute names for this invitation, filtered by status.
     */
    public StringList listAttributeNamesByStatus(long invitationId, String status) throws SurveyException
    {
        PreparedStatement statement = null;
        Connection con = null;

        try
        {   
            con = ConnectionPoolManager.openConnection();
            // The status text is rebuilt by toStatusList and replaced into the query text before
            // prepareStatement. Invalid status text therefore throws before any statement exists,
            // while the connection is still closed in finally.
            statement = con.prepareStatement(StringTable.get(109072).replaceAll(StringTable.get(108494), toStatusList(status)));
            statement.setLong(1, invitationId);
            return queryStringList(statement);
        }
        catch (SQLException sqle)
        {
            throw new SurveyException(StringTable.get(109232)+sqle.toString(), statement);
        }
        finally
        {
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(109267)+e.getMessage());
                }
            }
        }
    }
    
    /**
     * Lists attribute names for this invitation, filtered by response/no-response.
     */
    public StringList listAttributeNamesByResponse(long invitationId, boolean hasResponse) throws SurveyException
    {
        PreparedStatement statement = null;
        Connection con = null;

        try
        {   
            con = ConnectionPoolManager.openConnection();
            // One of two string-table query texts is picked by hasResponse. Both take the
            // invitation id as their only parameter.
            if (hasResponse)
                statement = con.prepareStatement(StringTable.get(108631));
            else
                statement = con.prepareStatement(StringTable.get(108809));
                
            statement.setLong(1, invitationId);
            return queryStringList(statement);
        }
        catch (SQLException sqle)
        {
            throw new SurveyException(StringTable.get(108962)+sqle.toString(), statement);
        }
        finally
        {
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(109005)+e.getMessage());
                }
            }
        }
    }
        
    public int countEntriesOf(long invitationId) throws SurveyException {

        PreparedStatement statement = null;
        Connection con = null;
        
        try {
            // Both local variables stay null. QueryHelper receives a null connection, and the
            // SurveyException carries a null statement.
            return QueryHelper.queryInt(con, StringTable.get(108544), invitationId);
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(108601)+sqle.toString(),
                statement);
        }
    }
    
    /**
     * Counts invitees by status.
     */
    public int countInviteesByStatus(long invitationId, String status) throws SurveyException
    {
        try
        {
            // The status list is rebuilt and replaced into the count text before QueryHelper runs
            // it. listInviteeIdsByStatus relies on this count to size its array.
            return QueryHelper.queryInt((Connection)null,
                StringTable.get(108410).replaceAll(StringTable.get(108494), toStatusList(status)),
                invitationId);
        }
        catch (SQLException sqle)
        {
            throw new SurveyException(StringTable.get(108506)+sqle.toString(),
                (PreparedStatement)null);
        }
    }
    
    /**
     * Counts responded/unresponded invitees.
     */
    public int countInviteesByResponse(long invitationId, boolean responded) throws SurveyException
    {
        try
        {
            // Picks between two count texts by the flag. listInviteeIdsByResponse pairs these same
            // two texts with its id queries.
            if (responded) // return count of responded
                return QueryHelper.queryInt((Connection)null,
                    StringTable.get(108191), invitationId);
            else // return unresponded
                return QueryHelper.queryInt((Connection)null,
                    StringTable.get(108292), invitationId);
        }
        catch (SQLException sqle)
        {
            throw new SurveyException(2,
                StringTable.get(108370)+Utilities.getStackTraceAsString(sqle));
        }
    }
    
    // --------------------------------------------------------- private methods



    private ArrayList queryInvitees(long invitationId, String qs)
        throws SurveyException
    {
        // Shared mapper for listEntries and countEntries. It binds the invitation id as the only
        // parameter and expects the id in column 1 and the flag in column 9.
        PreparedStatement statement = null;
        ResultSet result = null;
        Connection con = null;
        Invitee invitee = null;
        ArrayList invitees = new ArrayList();

        try {

            con = ConnectionPoolManager.openConnection();
            statement = con.prepareStatement(qs);
            statement.setLong(1, invitationId);
            result = statement.executeQuery();

            while (result.next()) {
                invitee = new Invitee();
                invitee.setInviteeId(result.getLong(1));   // inviteeId
                invitee.setInviteeName(result.getString(2));       // inviteeName
                invitee.setInviteeEmail(result.getString(3));        // inviteeEmail
                invitee.setSentDate(result.getLong(4));    // sentDate
                invitee.setIdKey(result.getString(5));       // idKey
                invitee.setReminderCount(result.getInt(6));         // reminderCount
                invitee.setStatus(result.getInt(7));       // status
                invitee.setRespondentId(result.getLong(8));      // respondentId
                // Every row receives the invitationId argument through setInvitationId, not a value
                // read from the row.
                invitee.setInvitationId(invitationId);              // invitationId
                // The flag is parsed with new Boolean(String), so only "true" in any letter case
                // loads attributes.
                boolean hasAttributes = new Boolean(
                    result.getString(9)).booleanValue(); 

                // load attributes if need be
                if (hasAttributes) {
                    loadAttributes(con, invitee);
                }
                // The invitee is added before ensureToken runs, so the list holds the same object
                // ensureToken may change. If ensureToken throws, the whole call fails and the list
                // is lost.
                invitees.add(invitee);
                
                // Each invitee without an id key causes a saveEntry call with its own connection.
                // For example, 100 such invitees mean 100 extra connections opened one after
                // another while this result set stays open.
                ensureToken(invitee);
            }

        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(107990)+sqle.toString(),
                statement);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(108020)+e.getMessage());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(108072)+e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(108135)+e.getMessage());
                }
            }
        }
        
        return invitees;
    }


    
    /**
     * This uses the caller's connection and leaves it open, closing only its own statement and
     * result. Attributes are looked up by getInviteeId, and each row's name and value are
     * passed to putAttribute.
     */
    private void loadAttributes(Connection con, Invitee invitee) throws SurveyException {

        PreparedStatement statement = null;
        ResultSet result = null;

        try
        {
            int num = 0;
            statement = con.prepareStatement(StringTable.get(107715));
            statement.setLong(1, invitee.getInviteeId());
            result = statement.executeQuery();
            // Each row passes column 2 as the name and column 3 as the value to setAttribute. Rows
            // come in the query's order, so for a repeated name the Invitee's setAttribute decides
            // which value is kept.
            while(result.next()) {
                // get an available name val pair and put it in the hash.
                invitee.setAttribute(result.getString(2), result.getString(3));
                num = num + 1;
            }
            
        } catch (SQLException sqle) {
            // Failures are wrapped here, and the caller's own catch block does not see them as
            // SQLExceptions.
            throw new SurveyException(StringTable.get(107839)+sqle.toString(),
                statement);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(107874)+e.getMessage());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(107928)+e.getMessage());
                }
            }
        }
    }

    
    /**
     * Inserts one row per map entry on the caller's connection and leaves that connection open.
     * The invitee's own id is bound as the fourth column, and the argument named inviteeId as the
     * fifth.
     */
    private void saveAttributes(Connection con, Invitee invitee, long inviteeId) throws SurveyException {

        PreparedStatement statement = null;

        try
        {
            HashMap attHash = invitee.getAttributes();
            // A null or empty map returns before any statement is prepared.
            if ((attHash == null) || (attHash.size() < 1))
                return;
                
            // Entries are visited in HashMap iteration order, which is not insertion order.
            Iterator i = attHash.keySet().iterator();
            while (i.hasNext()) {
                // insert each name/value pair
                String key = (String)i.next();
                String value = (String)attHash.get(key);
                // The previous statement is closed before the next one is prepared, so at most one
                // statement is open at a time. The last one is closed in finally.
                if (statement != null)
                    statement.close();
                statement = con.prepareStatement(StringTable.get(107554));
                
                // Each attribute row gets its own id from SequenceIdAllocator on the same
                // connection. The 53 is passed through unchanged.
                statement.setLong(1, SequenceIdAllocator.nextId(con, 53));
                statement.setString(2, key);
                statement.setString(3, value);
                statement.setLong(4, invitee.getInviteeId());
                statement.setLong(5, inviteeId);
                // Inserts stop at the first failure. Rows already inserted remain, since no
                // rollback happens here.
                statement.execute();
            }
            
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(107685)+sqle.toString(),
                statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(81397)+e.getMessage());
                }
            }
        }
    }


    
    /**
     * Takes ownership of a prepared and bound statement, runs it, and closes both the result and
     * the statement. Callers must not use the statement afterwards.
     */
    private StringList queryStringList(PreparedStatement statement) throws SurveyException
    {
        StringList result = new StringList();
        ResultSet rs = null;
        
        try
        {
            rs = statement.executeQuery();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            
            // Values are added in row order. When there are no rows, an empty StringList is
            // returned, not null.
            return result;
        }
        catch (SQLException sqle)
        {
            throw new SurveyException(StringTable.get(107404)+sqle.toString(), statement);
        }
        finally
        {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(107436)+e.getMessage());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    LOG.warn(StringTable.get(107491)+e.getMessage());
                }
            }
        }
    }
    
    /**
     * Rebuilds a comma separated list of numeric status values for use in an IN clause.
     */
    private static String toStatusList(String status) throws SurveyException {
        // String.valueOf turns a null status into "null", which fails to parse, so null input
        // throws like any other non-numeric text.
        StringBuffer list = new StringBuffer();
        // The text is split on commas. "1,2," keeps two parts because split drops trailing empty
        // strings, while "1,,3" and "" produce an empty part that fails to parse.
        String[] parts = String.valueOf(status).split(",");
        for (int i = 0; i < parts.length; i++) {
            int value;
            try {
                // Each part is trimmed and parsed as an int, so " 2 , 4" becomes "2,4". Signs are
                // accepted, so "-1" passes through as -1.
                value = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException nfe) {
                // Any unparsable part rejects the whole list with code 2, before any text reaches
                // the SQL.
                throw new SurveyException(2, "Invalid status list: " + status);
            }
            // A comma goes before every value except the first, so the output has no leading or
            // trailing comma.
            if (i > 0) {
                list.append(',');
            }
            list.append(value);
        }
        return list.toString();
    }

    private void ensureToken(Invitee invitee) throws SurveyException {
        // Only an id key that Utilities.isNullOrEmpty reports triggers generation. An existing key
        // is never replaced.
        if (Utilities.isNullOrEmpty(invitee.getIdKey())) {
            invitee.generateIdKey();
            // saveEntry writes every column back on its own connection, runs its follow-up
            // statement, and saves attributes again when the flag is set.
            saveEntry(invitee);
        }
        
    }



}
