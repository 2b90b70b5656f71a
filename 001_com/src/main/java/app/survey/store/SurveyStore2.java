package app.survey.store;

import app.strings.StringTable;
import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.business.CodedRecord;
import com.bridalix.survey.business.NamedItem;
import com.bridalix.survey.business.Notice;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TextBundle;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Utilities;
import errors.SurveyDao;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.StringTokenizer;

public class SurveyStore2 implements SurveyDao {

    /**
     * Logger used for debug traces of the load steps and for warnings when a close fails; every
     * finally block catches Exception around each close, so a failed close is logged and never
     * replaces the exception or result of the method.
     */
    private static final Logger log = Logger.getLogger(StringTable.lookup(3181));

    /**
     * Six slots in this order: survey id, name, created date, creator, content type and group id.
     * This is the order saveSurvey binds its parameters, and slot 4 is the only one it may bind as
     * NULL.
     */
    private static final String INSERT_SURVEY_SQL = "INSERT INTO OPS_Survey (SurveyId, SurveyName, CreatedDate, CreatedBy, ContentType, SurveyGroupId) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * Returns name, created date, creator, content type, group id and parent id for one survey;
     * findSurvey reads result columns 1 to 6 in exactly this order, so changing the select list
     * would shift every value it sets.
     */
    private static final String SELECT_SURVEY_SQL = "SELECT\tSurveyName, CreatedDate, CreatedBy, ContentType, SurveyGroupId, ParentId " +
            " FROM\tOPS_Survey WHERE \tSurveyId = ?";

    /**
     * Lists surveys whose ParentId equals the parameter, together with the string value of their
     * attribute row named 'language code'; the comma join is an inner join, so a child without
     * that attribute row does not appear at all.
     */
    private static final String SELECT_LANGUAGE_CODES_SQL = "SELECT S.SurveyId, StringValue FROM OPS_Survey S, OPS_SurveyAttribute A " +
            "WHERE AttributeName = 'language code' AND S.SurveyId = A.SurveyId AND ParentId = ? ";

    /**
     * Single-column lookup; a NULL ParentId comes back as 0 when read with getLong.
     */
    private static final String SELECT_PARENT_ID_SQL = "SELECT ParentId FROM OPS_Survey WHERE SurveyId = ? ";

    /**
     * Removes only the OPS_Survey row itself; attribute and comment rows belong to their own
     * tables and need the separate delete statements below.
     */
    private static final String DELETE_SURVEY_SQL = "DELETE FROM OPS_Survey WHERE SurveyId = ?";

    /**
     * Five slots, with SurveyId last; CreatedBy and SurveyGroupId are not in the SET list, so they
     * keep the values written at insert time. renameSurvey binds name, date, content type, parent
     * and id in this order.
     */
    private static final String UPDATE_SURVEY_SQL = "UPDATE OPS_Survey SET SurveyName = ?, CreatedDate = ?, ContentType = ?, ParentId = ? WHERE SurveyId = ? ";

    /**
     * Seven slots: 1 row id, 2 attribute name, 3 short string value, 4 long value, 5 big text
     * value, 6 float value, 7 owning survey id. insertAttribute and saveAttributes bind by these
     * positions, so reordering the column list would put every value in the wrong column.
     */
    private static final String INSERT_ATTRIBUTE_SQL = "INSERT INTO OPS_SurveyAttribute (SurveyAttributeId, AttributeName, " +
            "\t\tStringValue, LongValue, BigTextValue, FloatValue, SurveyId) VALUES\t(?, ?, ?, ?, ?, ?, ?) ";


    /**
     * Five slots: comment row id, survey id, then three comment fields; insertComment fills slots
     * 3 to 5 from a NamedItem's name, description and id.
     */
    private static final String INSERT_COMMENT_SQL = "INSERT INTO OPS_SurveyComment (SurveyCommentId, SurveyId, " +
            "\t\tCommentText, CommentBy, EntryDate) VALUES\t(?, ?, ?, ?, ?) ";

    /**
     * All attribute rows of one survey with the same column positions the readers use: 3 short
     * string, 4 long, 5 big text.
     */
    private static final String SELECT_ATTRIBUTES_SQL = "SELECT SurveyAttributeId, AttributeName, StringValue, LongValue, " +
            "BigTextValue, FloatValue, SurveyId " +
            "FROM\tOPS_SurveyAttribute WHERE \tSurveyId = ? ";
    /**
     * Same value columns filtered by survey and attribute name; when a name has several rows,
     * callers that read only the first row see whichever the database returns first.
     */
    private static final String SELECT_ATTRIBUTE_SQL = "SELECT SurveyAttributeId, AttributeName, " +
            "StringValue, LongValue, BigTextValue, FloatValue FROM OPS_SurveyAttribute WHERE SurveyId = ? AND " +
            "AttributeName = ?";

    /**
     * Columns 3, 4 and 5 are comment text, author and entry date, the positions loadComments
     * reads.
     */
    private static final String SELECT_COMMENTS_SQL = "SELECT SurveyCommentId, SurveyId, " +
            "\t\tCommentText, CommentBy, EntryDate FROM\tOPS_SurveyComment WHERE \tSurveyId = ? ";

    /**
     * Returns a single row holding the comment count for one survey, zero when it has none.
     */
    private static final String COUNT_COMMENTS_SQL =
            "SELECT COUNT(*) FROM\tOPS_SurveyComment WHERE \tSurveyId = ? ";


    /**
     * Single-column lookups keyed by survey id; with no matching row there is no result row at
     * all, which callers must treat separately from a stored 0.
     */
    private static final String SELECT_GROUP_ID_SQL = "SELECT SurveyGroupId FROM OPS_Survey WHERE SurveyId = ?";
    private static final String SELECT_CONTENT_TYPE_SQL = "SELECT ContentType FROM OPS_Survey WHERE SurveyId = ?";

    /**
     * Parameter order is attribute name first, survey id second, the same order saveAttributes and
     * saveLanguage bind before running their deletes.
     */
    private static final String DELETE_ATTRIBUTE_BY_NAME_SQL = "DELETE FROM OPS_SurveyAttribute WHERE AttributeName = ? AND SurveyId = ? ";

    /**
     * Clears every attribute row of a survey in one statement, whatever the attribute names.
     */
    private static final String DELETE_ATTRIBUTES_SQL =
            "DELETE FROM OPS_SurveyAttribute WHERE \tSurveyId = ? ";

    /**
     * Clears every comment row of a survey in one statement.
     */
    private static final String DELETE_COMMENTS_SQL =
            "DELETE FROM OPS_SurveyComment WHERE \tSurveyId = ? ";
    /**
     * Counts only respondents whose CompletedDate is greater than 0; a row with 0 or NULL there is
     * not counted, since NULL > 0 is not true in SQL.
     */
    private static final String COUNT_COMPLETED_RESPONDENTS_SQL =
            "SELECT COUNT(*) FROM OPS_Respondent WHERE \tSurveyId = ? AND CompletedDate > 0";
    /**
     * Counts every respondent row of the survey, completed or not.
     */
    private static final String COUNT_RESPONDENTS_SQL =
            "SELECT COUNT(*) FROM OPS_Respondent WHERE \tSurveyId = ?";


    /**
     * Ordered by QuestionId, so the ids come back ascending.
     */
    private static final String SELECT_QUESTION_IDS_SQL = "SELECT QuestionId FROM OPS_Question" +
            " WHERE SurveyId = ? ORDER BY QuestionId ";

    /**
     * Counts filter rows across all reports of the survey through the report join; a report with
     * no filters adds nothing to the count.
     */
    private static final String COUNT_REPORT_FILTERS_SQL = "SELECT COUNT(RF.ReportFilterId) FROM OPS_Report R, OPS_ReportFilter RF WHERE " +
            "R.ReportId = RF.ReportId AND\tR.SurveyId = ?";

    /**
     * Only reports whose ContentType is 0 are listed.
     */
    private static final String SELECT_REPORT_IDS_SQL =
            "SELECT ReportId FROM OPS_Report WHERE SurveyId = ? AND ContentType = 0";
    /**
     * Cut-off between the two text columns in insertAttribute: a value of 255 characters goes into
     * the short string column, one of 256 characters goes into the big text column instead.
     */
    private static final int MAX_VALUE_LENGTH = 255;


    ///////////////////CREATE///////////////////

    public void saveSurvey(Survey2 survey) throws SurveyException {
        // Both checks run before a connection or a sequence id is taken, so a null survey
        // (NullPointerException) or a group id of 0 (IllegalArgumentException) leaves the pool and
        // the id sequence untouched.
        if (survey == null)
            throw new NullPointerException(StringTable.lookup(149349));

        long groupId = survey.getGroupId();
        if (groupId == 0)
            throw new IllegalArgumentException(StringTable.lookup(149416));

        PreparedStatement stmt = null;
        Connection conn = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            // The new id is allocated on the same connection and written into the survey before
            // the insert runs, so the caller's object carries the id even when the insert then
            // fails.
            survey.setSurveyId(SequenceIdAllocator.nextId(conn, 4));
            stmt = conn.prepareStatement(StringTable.lookup(149476));
            stmt.setLong(1, survey.getSurveyId());
            stmt.setString(2, survey.getName());
            stmt.setLong(3, survey.getCreatedDate());

            // Long.MIN_VALUE marks an unset creator and is stored as SQL NULL; findSurvey reads
            // NULL back as 0 through getLong and then leaves the creator unset, so the unset state
            // survives a save and reload.
            long createdBy = survey.getCreatedBy();
            if (createdBy != Long.MIN_VALUE)
                stmt.setLong(4, createdBy);
            else
                stmt.setNull(4, Types.BIGINT);

            // The content type is bound with setLong, and findSurvey reads it back with getInt.
            stmt.setLong(5, survey.getContentType());
            stmt.setLong(6, groupId);

            int rowCount = stmt.executeUpdate();

            // Anything other than exactly one inserted row counts as failure and is reported with
            // the survey name and group id.
            if (rowCount != 1) {
                throw new SurveyException(2,
                        StringTable.lookup(149600) + survey.getName() + StringTable.lookup(149644) + groupId);

            }
        } catch (SQLException e) {
            // SQL errors are rewrapped together with the statement; the finally block below still
            // closes the statement and then the connection.
            throw new SurveyException(StringTable.lookup(149654) + e.toString(), stmt);

        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(149674) + e.getMessage());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(149727) + e.getMessage());
                }
            }
        }
    }


    ///////////////////FIND BY ID///////////////////

    /**
     * Find and return a survey by ID.
     */


    public Survey2 findSurvey(long surveyId) throws SurveyException {
        // Builds the survey in stages that each use their own connection: the base row here, then
        // attribute rows through insertSurvey, then piping details, questions and responses from
        // their DAOs. A survey whose isRoot() is true also gets two state flags, linked group and
        // parent, a root flag and its child ids, and then every resource survey is loaded through
        // loadResources. Only SQLException is caught, so SurveyExceptions raised by the nested
        // calls pass out unchanged.
        log.debug(StringTable.lookup(139373) + surveyId);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection cn = null;
        Survey2 survey = null;

        try {
            survey = new Survey2(surveyId);
            cn = ConnectionPoolManager.openConnection();
            stmt = cn.prepareStatement(StringTable.lookup(139406));
            stmt.setLong(1, surveyId);
            rs = stmt.executeQuery();

            // Throw an exception if the survey is not found.
            if (!rs.next()) {
                // An unknown id stops the load at once with a SurveyException carrying the id; no
                // attribute, question or response lookup runs.
                throw new SurveyException(3, StringTable.lookup(139523) + surveyId + StringTable.lookup(113156));

            }

            survey.setName(rs.getString(1));
            survey.setCreatedDate(rs.getLong(2));

            // A 0 in the creator or parent column, which is also what getLong returns for SQL
            // NULL, leaves that field unset instead of storing 0 in the survey.
            long value = rs.getLong(3);
            if (value != 0)
                survey.setCreatedBy(value);

            survey.setContentType(rs.getInt(4));
            survey.setGroupId(rs.getLong(5));

            value = rs.getLong(6);
            if (value != 0)
                survey.setParentId(value);

            // A duplicated id only logs a warning, and the values of the first row are kept.
            if (rs.next())
                log.warn(StringTable.lookup(139556) + surveyId + StringTable.lookup(112786));

            // The base query's result set, statement and connection are closed and set to null
            // before insertSurvey and the DAOs run, so this method holds no pooled connection
            // while they open their own, and the finally block does not close the same objects a
            // second time.
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            cn.close();
            cn = null;

            log.debug(StringTable.lookup(139604) + surveyId);

            // Fills the attribute fields and text bundle from the attribute rows and, for a survey
            // that is not root, sets a coded record; the steps after this work on a survey that
            // already has its attributes.
            insertSurvey(survey);

            log.debug(StringTable.lookup(139656) + surveyId);

            // Load the piping details.
            PipingDao pipingDao = new PipingDao();
            // Piping details are looked up by survey id alone; the survey object is not passed.
            survey.setPipingDetails(pipingDao.findBySurveyId(surveyId));

            log.debug(StringTable.lookup(139704) + surveyId);

            errors.QuestionDao questionDao = new QuestionDao();
            // The question DAO receives the survey itself and its current page number, and its
            // result is added with addQuestion.
            survey.addQuestion(questionDao.findQuestion(survey, survey.getPageNumber()));

            log.debug(StringTable.lookup(139751) + surveyId);

            // Load the lists of responses.
            SurveyPageDao surveyPageDao = new SurveyPageDao();
            // The response list is fetched by survey id, with null passed as the second argument.
            survey.setResponses(surveyPageDao.listResponses(surveyId, null));

            // Both branches write flag 0 and flag 1, so a reload always overwrites them: flag 0
            // follows hasRows and flag 1 follows whether the question DAO finds a question for
            // this survey.
            if (survey.isRoot()) {
                boolean answered = hasRows(surveyId);
                if (answered) {
                    survey.setState(true, 0);
                } else {
                    survey.setState(false, 0);
                }

                boolean structured = questionDao.existsQuestion(surveyId);
                if (structured) {
                    survey.setState(true, 1);
                } else {
                    survey.setState(false, 1);
                }

                // A null connection makes loadGroupAndParent open and close its own; after it
                // returns, the parent id is reset with resetParentId(0).
                loadGroupAndParent(survey, (Connection) null);
                survey.resetParentId(0);
            }

            // Validate the survey.
            survey.placeEachQuestionOnOwnPage();

            // A fresh connection is opened and shared by the root-flag query and findChildIds;
            // because the connection passed in is non-null, findChildIds leaves closing it to this
            // method.
            if (survey.isRoot()) {
                // Retrieve root status and child IDs.
                cn = ConnectionPoolManager.openConnection();

                stmt = cn.prepareStatement(StringTable.lookup(139801));
                stmt.setLong(1, surveyId);
                rs = stmt.executeQuery();
                // The return value of next() is not checked; the first column of the first row,
                // compared with 0, becomes the root flag.
                rs.next();
                survey.setRoot(rs.getInt(1) != 0);
                rs.close();
                rs = null;
                stmt.close();
                stmt = null;

                ArrayList childIds = findChildIds(cn, survey.getSurveyId());
                survey.setChildIds(childIds);

                cn.close();
                cn = null;
            }

            // Clean out the user IDs
            survey.resetUserIds();

            // Load root survey resources.
            if (survey.isRoot()) {
                // loadResources runs findSurvey again for every resource id it finds, so loading a
                // root survey recurses once per resource; refreshChildren runs only after all of
                // them are attached.
                loadResources(survey);
                survey.refreshChildren();
            }
            log.debug(StringTable.lookup(139922) + surveyId);

        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(139964) + e.toString(), stmt);

        } finally {
            // Closes whatever is still open when an exception left the normal path early; on
            // success the variables were already closed and set to null above.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(139982) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(140025) + e.getMessage());
                }
            }
            if (cn != null) {
                try {
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(140076) + e.getMessage());
                }
            }
        }

        return survey;
    }

    ///////////////////FIND IDS///////////////////
    public ArrayList findChildIds(Connection cn, long surveyId) throws SQLException, SurveyException {
        // Uses the caller's connection when one is given; otherwise it opens one and sets closeCn,
        // so the finally block closes only a connection this method opened itself.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean closeCn = false;

        try {

            if (cn == null) {
                cn = ConnectionPoolManager.openConnection();
                closeCn = true;
            }

            // One Long per result row, built from the int value of column 1; a survey without
            // children gives an empty list, not null.
            ArrayList ids = new ArrayList();
            stmt = cn.prepareStatement(StringTable.lookup(139114));
            stmt.setLong(1, surveyId);
            rs = stmt.executeQuery();

            while (rs.next())
                ids.add(new Long(rs.getInt(1)));

            return ids;

        } catch (SQLException e) {
            // SQLException is declared in the signature, but SQL errors raised here are always
            // rethrown as SurveyException.
            throw new SurveyException(StringTable.lookup(139185) + e.toString(), stmt);

        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(139211) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(139262) + e.getMessage());
                }
            }
            if (closeCn && cn != null) {
                try {
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(139321) + e.getMessage());
                }
            }
        }
    }

    ///////////////////DELETE///////////////////

    /**
     * Delete a survey and all its resources.
     */
    public void deleteWithResources(long surveyId) throws SurveyException {
        // Removes dependent data in a fixed order before the survey row: two assignUserRole calls,
        // invitations, piping details, links, references, each question, all responses, and
        // finally the row itself. The shared connection goes to the calls that accept one; the
        // piping, question and response deletions run through their DAOs without it.
        PreparedStatement stmt = null;
        Connection cn = null;

        try {
            cn = ConnectionPoolManager.openConnection();

            // Delete user access to the survey.
            UserRepository uas = new UserRepository();
            uas.assignUserRole(3, surveyId, cn);
            uas.assignUserRole(10, surveyId, cn);

            // Remove all invitations to the survey.
            InvitationDao surveyAccessDao = new InvitationDao();
            surveyAccessDao.clearInvitation(surveyId, cn);

            // Remove all piping details.
            PipingDao pipingDao = new PipingDao();
            pipingDao.deleteBySurveyId(surveyId);

            // Remove all links to other surveys.
            clearSurveyLinks(surveyId, cn);

            // Remove all references to this survey.
            clearSurveyRefs(surveyId, cn);

            // Delete all of the questions.
            QuestionDao questionDao = new QuestionDao();
            // Question ids are read with QueryHelper.queryLongList on the shared connection; a
            // null list means there is nothing to delete, otherwise each question is deleted one
            // at a time through QuestionDao.
            LongList questionIds = QueryHelper.queryLongList(cn, StringTable.lookup(121884), surveyId, 50);
            if (questionIds != null) {
                for (int i = 0; i < questionIds.size(); i++) {
                    long questionId = questionIds.get(i).longValue();
                    questionDao.deleteQuestion(questionId);
                }
            }

            // Delete all of the responses.
            SurveyPageDao respondentDao = new SurveyPageDao();
            respondentDao.deleteResponses(surveyId);

            // Delete the survey.
            stmt = cn.prepareStatement(StringTable.lookup(106327));
            stmt.setLong(1, surveyId);
            int rowCount = stmt.executeUpdate();

            // Zero or several deleted rows are only logged; the method returns normally in both
            // cases.
            if (rowCount < 1)
                log.warn(StringTable.lookup(106369) + surveyId);

            else if (rowCount > 1)
                log.warn(StringTable.lookup(106416) + surveyId);

        } catch (SQLException e) {
            // Here the exception text carries the full stack trace from Utilities rather than just
            // e.toString().
            throw new SurveyException(StringTable.lookup(106469) + Utilities.getStackTraceAsString(e), stmt);

        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(106489) + e.getMessage());
                }
            }
            if (cn != null) {
                try {
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(106542) + e.getMessage());
                }
            }
        }
    }

    /**
     * Runs the same steps as deleteWithResources on one pooled connection, with the same
     * statements and the same row-count warnings, except that questions and responses are not
     * deleted.
     */
    public void clearSurvey(long surveyId) throws SurveyException {
        PreparedStatement stmt = null;
        Connection cn = null;

        try {
            cn = ConnectionPoolManager.openConnection();

            // Delete user access to the survey.
            UserRepository uas = new UserRepository();
            uas.assignUserRole(3, surveyId, cn);
            uas.assignUserRole(10, surveyId, cn);

            // Remove all invitations to the survey.
            InvitationDao surveyAccessDao = new InvitationDao();
            surveyAccessDao.clearInvitation(surveyId, cn);

            // Remove all piping details.
            PipingDao pipingDao = new PipingDao();
            pipingDao.deleteBySurveyId(surveyId);

            // Remove all links to other surveys.
            clearSurveyLinks(surveyId, cn);

            // Remove all references to this survey.
            clearSurveyRefs(surveyId, cn);

            // Delete the survey.
            stmt = cn.prepareStatement(StringTable.lookup(106327));
            stmt.setLong(1, surveyId);
            int rowCount = stmt.executeUpdate();

            if (rowCount < 1)
                log.warn(StringTable.lookup(106369) + surveyId);

            else if (rowCount > 1)
                log.warn(StringTable.lookup(106416) + surveyId);

        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(106469) + Utilities.getStackTraceAsString(e), stmt);

        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(106489) + e.getMessage());
                }
            }
            if (cn != null) {
                try {
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(106542) + e.getMessage());
                }
            }
        }
    }

    /**
     * Update a survey row and its attributes.
     */
    public void renameSurvey(Survey2 survey, String pageName) throws SurveyException {
        // A null pageName falls back to the survey's own page name, and that value is handed on to
        // saveAttributes, whose page-name block writes it.
        PreparedStatement stmt = null;
        Connection cn = null;

        if (pageName == null)
            pageName = survey.getPageName();

        try {
            cn = ConnectionPoolManager.openConnection();

            // Update the row in the database.
            stmt = cn.prepareStatement(StringTable.lookup(106003));
            stmt.setString(1, survey.getName());
            stmt.setLong(2, survey.getCreatedDate());
            stmt.setLong(3, survey.getContentType());
            // A parent of Long.MIN_VALUE means no parent and is stored as SQL NULL, the same
            // convention saveSurvey uses for the creator.
            if (survey.getParentId() != Long.MIN_VALUE)
                stmt.setLong(4, survey.getParentId());
            else
                stmt.setNull(4, Types.BIGINT);
            stmt.setLong(5, survey.getSurveyId());

            int rowCount = stmt.executeUpdate();

            // Zero or several updated rows only log a warning; the attribute rows are written
            // either way.
            if (rowCount < 1)
                log.warn(StringTable.lookup(106108) + survey.getSurveyId());

            else if (rowCount > 1)
                log.warn(StringTable.lookup(106155) + survey.getSurveyId());

            // Update the attribute rows.
            saveAttributes(survey, cn, pageName);

            // saveAttributes was given this method's connection, so it leaves that connection open
            // for the finally block here. The user ids are reset only after both the row update
            // and the attribute writes have succeeded, because an SQL error jumps straight to the
            // catch.
            survey.resetUserIds();

        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(106208) + e.toString(), stmt);

        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(106228) + e.getMessage());
                }
            }
            if (cn != null) {
                try {
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(106281) + e.getMessage());
                }
            }
        }
    }

    ///COMMENTS
    public ArrayList loadComments(long surveyId) throws SurveyException {
        // Each row becomes a NamedItem filled from columns 3, 4 and 5 as name, description and id;
        // insertComment writes the same three getters into slots 3 to 5, so a saved comment reads
        // back into the same fields. An unknown survey id gives an empty list, not an error.
        Connection cn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        NamedItem comment = null;

        ArrayList<NamedItem> comments = new ArrayList();

        try {
            cn = ConnectionPoolManager.openConnection();

            stmt = cn.prepareStatement(StringTable.lookup(105628));
            stmt.setLong(1, surveyId);
            rs = stmt.executeQuery();

            while (rs.next()) {
                comment = new NamedItem();
                comment.setName(rs.getString(3));
                comment.setDescription(rs.getString(4));
                comment.setId(rs.getLong(5));
                comments.add(comment);
            }

        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(105742) + e.toString(), stmt);

        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(105773) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(105829) + e.getMessage());
                }
            }
            if (cn != null) {
                try {
                    log.debug(StringTable.lookup(105893));
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(105946) + e.getMessage());
                }
            }
        }

        return comments;
    }

    /**
     * Starts at -1, so a survey with no row can be told apart from a NULL parent, which getLong
     * returns as 0; if several rows come back, the loop keeps the last one.
     */
    public long findParentId(long surveyId) throws SurveyException {
        Connection cn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long parentId = -1;

        try {
            cn = ConnectionPoolManager.openConnection();
            stmt = cn.prepareStatement(StringTable.lookup(105315));
            stmt.setLong(1, surveyId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                parentId = rs.getLong(1);
            }
        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(105367) + e.toString(), stmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(105398) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(105454) + e.getMessage());
                }
            }
            if (cn != null) {
                try {
                    log.debug(StringTable.lookup(105518));
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(105571) + e.getMessage());
                }
            }
        }
        return parentId;
    }

    public void insertComment(long surveyId, NamedItem comment) throws SurveyException {
        PreparedStatement stmt = null;
        Connection cn = null;

        try {
            cn = ConnectionPoolManager.openConnection();
            stmt = cn.prepareStatement(StringTable.lookup(104995));
            // A new comment row id is allocated on the same connection just before the insert, so
            // each call adds a new row and never replaces an earlier comment.
            stmt.setLong(1, SequenceIdAllocator.nextId(cn, 51));
            stmt.setLong(2, surveyId);
            stmt.setString(3, comment.getName());
            stmt.setString(4, comment.getDescription());
            stmt.setLong(5, comment.getId());
            stmt.execute();

        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(105114) + e.toString(), stmt);

        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(105144) + e.getMessage());
                }
            }
            if (cn != null) {
                try {
                    log.debug(StringTable.lookup(105207));
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(105259) + e.getMessage());
                }
            }
        }
    }

    ///FIND RELATED INFORMATION

    public void loadGroupAndParent(Survey2 survey, Connection cn) throws SurveyException {
        // Runs two single-row lookups keyed by the survey id on one connection: the first value
        // goes to setLinkedParentId, the second to setLinkedGroupId, and each setter runs only
        // when its query returns a row. The connection rules are the same as in findChildIds.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean closeCn = false;

        try {
            if (cn == null) {
                cn = ConnectionPoolManager.openConnection();
                closeCn = true;
            }

            stmt = cn.prepareStatement(StringTable.lookup(104649));
            stmt.setLong(1, survey.getSurveyId());
            rs = stmt.executeQuery();

            if (rs.next())
                survey.setLinkedParentId(rs.getLong(1));

            // The first result set and statement are closed and set to null before the second is
            // prepared, so the variables always hold the live objects and the finally block closes
            // only those.
            rs.close();
            rs = null;

            stmt.close();
            stmt = null;

            stmt = cn.prepareStatement(StringTable.lookup(104727));
            stmt.setLong(1, survey.getSurveyId());
            rs = stmt.executeQuery();

            if (rs.next())
                survey.setLinkedGroupId(rs.getLong(1));

        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(104783) + e.toString(), stmt);

        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(104816) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(104874) + e.getMessage());
                }
            }
            if (closeCn && cn != null) {
                try {
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(104939) + e.getMessage());
                }
            }
        }
    }

    ///SAVE LANGUAGE

    public void saveLanguage(Survey2 survey, String language) throws SurveyException {
        // Deletes the stored rows for the attribute whose name is the language argument, binding
        // name then survey id, and then inserts the survey's current value for that name. If
        // getAttribute(language) is null or empty, insertAttribute skips the insert and the call
        // only clears.
        Connection cn = null;
        PreparedStatement stmt = null;
        try {
            cn = ConnectionPoolManager.openConnection();

            // Clear existing value
            stmt = cn.prepareStatement(StringTable.lookup(102391));
            stmt.setString(1, language);
            stmt.setLong(2, survey.getSurveyId());
            stmt.execute();
            stmt.close();
            stmt = null;

            stmt = cn.prepareStatement(StringTable.lookup(102527));
            insertAttribute(cn, stmt, language, survey.getAttribute(language), survey.getSurveyId());

        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(104492) + e.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(104526) + e.getMessage());
                }
            }
            if (cn != null) {
                try {
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(104592) + e.getMessage());
                }
            }
        }
    }


    ///LOAD ATTRIBUTES

    public String loadAttributeText(long resourceId, String text) throws SurveyException {
        // Reads the first row that matches the id and name; returns null when there is none.
        // readStringValue takes the short string column when it is non-empty and the big text
        // column otherwise.
        Connection cn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String value = null;

        try {
            cn = ConnectionPoolManager.openConnection();
            stmt = cn.prepareStatement(StringTable.lookup(103952));
            stmt.setLong(1, resourceId);
            stmt.setString(2, text);
            rs = stmt.executeQuery();

            if (rs.next())
                value = readStringValue(rs);

        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(104308) + e.toString(), stmt);

        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(104334) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(104385) + e.getMessage());
                }
            }
            if (cn != null) {
                try {
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(104443) + e.getMessage());
                }
            }
        }

        return value;
    }

    /**
     * Returns the long column of the first matching row; a missing row also gives 0, so callers
     * cannot tell it from a stored 0.
     */
    public long loadAttributeLong(long resourceId, String name) throws SurveyException {
        Connection cn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long value = 0;

        try {
            cn = ConnectionPoolManager.openConnection();
            stmt = cn.prepareStatement(StringTable.lookup(103952));
            stmt.setLong(1, resourceId);
            stmt.setString(2, name);
            rs = stmt.executeQuery();

            if (rs.next())
                value = readLongValue(rs);

        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(104108) + e.toString(), stmt);

        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(104138) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(104193) + e.getMessage());
                }
            }
            if (cn != null) {
                try {
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(104255) + e.getMessage());
                }
            }
        }

        return value;
    }

    /**
     * Reads every attribute row of the survey and routes each by its name to a typed setter on the
     * survey, a setter on a new TextBundle, or one of four held values for the coded record; a
     * name that matches no branch goes to the generic setAttribute. Typed setters read column 3
     * for text, column 4 for numbers and column 5 for big text. Flags are set true only when
     * column 3 equals one StringTable entry. Opens and closes its own connection.
     */
    private void insertSurvey(Survey2 survey) throws SurveyException {
        // Retrieve the Survey properties.
        Connection cn = null;
        long surveyId = survey.getSurveyId();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String value = null;
        // The four coded-record parts can arrive in any row order, so they are held here and
        // combined into one CodedRecord only after the loop ends.
        String value102465 = null;
        String value102479 = null;
        String value102494 = null;
        String value102510 = null;

        // The bundle is created with the global language from SystemGlobals, filled by the text
        // branches below, and attached to the survey even when no text row matched.
        TextBundle textBundle = new TextBundle(SystemGlobals.getLanguage());

        try {
            cn = ConnectionPoolManager.openConnection();

            stmt = cn.prepareStatement(StringTable.lookup(103556));
            stmt.setLong(1, surveyId);
            rs = stmt.executeQuery();

            // Go through each property and set the survey attribute.
            while (rs.next()) {
                // Names are compared with case-sensitive String.equals, and the first branch that
                // matches handles the row.
                String attributeName = rs.getString(2);

                if (attributeName.equals(StringTable.lookup(102715)))
                    survey.setAttribute102715(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(103077)))
                    survey.setAttribute103077(rs.getLong(4));

                else if (attributeName.equals(StringTable.lookup(103088)))
                    survey.setAttribute103088(rs.getLong(4));

                else if (attributeName.equals(StringTable.lookup(102686)))
                    survey.setAttribute102686(rs.getString(3).equals(StringTable.lookup(71044)));

                else if (attributeName.equals(StringTable.lookup(103344)))
                    survey.setAttribute103344(rs.getString(5));

                else if (attributeName.equals(StringTable.lookup(102706)))
                    survey.setAttribute102706(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(102730)))
                    survey.setAttribute102730(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(103098)))
                    survey.setAttribute103098(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(95500)))
                    survey.setAttribute95500(rs.getString(5));

                else if (attributeName.equals(StringTable.lookup(103113)))
                    survey.setAttribute103113(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(102739)))
                    survey.setAttribute102739(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(103135)))
                    survey.setAttribute103135(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(102750)))
                    survey.setAttribute102750(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(102762)))
                    survey.setAttribute102762(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(103165)))
                    survey.setAttribute103165(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(102767)))
                    survey.setAttribute102767(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(102849)))
                    survey.setAttribute102849(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(102857)))
                    survey.setAttribute102857(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(1732)))
                    survey.setAttribute1732(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(102877)))
                    survey.setAttribute102877(rs.getString(5));

                else if (attributeName.equals(StringTable.lookup(102893)))
                    survey.setAttribute102893(rs.getString(5));

                else if (attributeName.equals(StringTable.lookup(103360)))
                    survey.setAttribute103360(rs.getString(5));

                else if (attributeName.equals(StringTable.lookup(103367)))
                    survey.setAttribute103367(rs.getString(5));

                else if (attributeName.equals(StringTable.lookup(103350)))
                    survey.setAttribute103350(rs.getString(5));

                else if (attributeName.equals(StringTable.lookup(102908)))
                    survey.setAttribute102908(rs.getString(3).equals(StringTable.lookup(71044)));

                else if (attributeName.equals(StringTable.lookup(103206)))
                    survey.setAttribute103206(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(103124)))
                    survey.setAttribute103124(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(79467)))
                    survey.setAttribute79467(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(103194)))
                    survey.setAttribute103194(rs.getLong(4));

                else if (attributeName.equals(StringTable.lookup(103002)))
                    survey.setAttribute103002(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(103000)))
                    survey.setAttribute103000(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(102987))) {
                    // Both the long column and the string column go to parseBits: a long value of
                    // 1 to 3 sets just that bit, and any other value makes parseBits read the
                    // stored text instead.
                    value = rs.getString(3);
                    survey.setAttribute102987(parseBits(rs.getInt(4), value, survey));
                } else if (attributeName.equals(StringTable.lookup(102918)))
                    survey.setAttribute102918(rs.getString(3).equals(StringTable.lookup(71044)));

                else if (attributeName.equals(StringTable.lookup(103151)))
                    survey.setAttribute103151(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(102928)))
                    survey.setAttribute102928(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(103227)))
                    survey.setAttribute103227(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(102939)))
                    survey.setAttribute102939(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(102949)))
                    survey.setAttribute102949(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(102976)))
                    survey.setAttribute102976(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(102958)))
                    survey.setAttribute102958(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(102967)))
                    survey.setAttribute102967(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(103175)))
                    survey.setAttribute103175(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(103184)))
                    survey.setAttribute103184(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(102778)))
                    survey.setAttribute102778(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(102787)))
                    survey.setAttribute102787(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(102794)))
                    survey.setAttribute102794(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(102802)))
                    survey.setAttribute102802(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(102810)))
                    survey.setAttribute102810(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(103239)))
                    survey.setAttribute103239(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(103245)))
                    survey.setAttribute103245(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(103254)))
                    survey.setAttribute103254(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(103266)))
                    survey.setAttribute103266(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(103702)))
                    survey.setAttribute103254(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(103283)))
                    survey.setAttribute103283((long) rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(103716)))
                    survey.setAttribute103374(rs.getString(5));

                else if (attributeName.equals(StringTable.lookup(103374)))
                    survey.setAttribute103374(rs.getString(5));

                else if (attributeName.equals(StringTable.lookup(91922)))
                    survey.setTemplateName(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(103020)))
                    survey.setAttribute103020(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(103036)))
                    survey.setAttribute103036(rs.getString(3));

                else if (attributeName.equals(StringTable.lookup(102827)))
                    survey.setAttribute102827(rs.getString(3).equals(StringTable.lookup(71044)));

                else if (attributeName.equals(StringTable.lookup(102837)))
                    survey.setAttribute102837(rs.getString(3).equals(StringTable.lookup(71044)));

                else if (attributeName.equals(StringTable.lookup(102818)))
                    survey.setAttribute102818(rs.getString(3));

                    // Coded record.
                else if (attributeName.equals(StringTable.lookup(102465)))
                    value102465 = rs.getString(3);

                else if (attributeName.equals(StringTable.lookup(102479)))
                    value102479 = rs.getString(3);


                else if (attributeName.equals(StringTable.lookup(102494)))
                    value102494 = rs.getString(3);

                else if (attributeName.equals(StringTable.lookup(102510)))
                    value102510 = rs.getString(3);

                else if (attributeName.equals(StringTable.lookup(103052)))
                    survey.setAttribute103052(rs.getString(3).equals(StringTable.lookup(71044)));

                else if (attributeName.equals(StringTable.lookup(103063)))
                    survey.setAttribute103063(rs.getString(3).equals(StringTable.lookup(71044)));


                else if (attributeName.equals(StringTable.lookup(103297)))
                    survey.setAttribute103297(rs.getInt(4));

                else if (attributeName.equals(StringTable.lookup(103318)))
                    survey.setAttribute103318(rs.getString(3).equals(StringTable.lookup(71044)));


                else if (attributeName.equals(StringTable.lookup(102366))) {
                    // Only a root survey takes this row, storing it under its own page name
                    // through setNamedValue; for a survey that is not root the row is read and
                    // ignored.
                    if (survey.isRoot()) {
                        survey.setNamedValue(survey.getPageName(), rs.getString(3));
                    }
                } else if (attributeName.equals(StringTable.lookup(103331)))
                    survey.setAttribute103331(rs.getLong(4));

                else if (attributeName.equals(StringTable.lookup(93754))) {
                    // Text bundle entries go through readStringValue, so a text loads from the
                    // short column or from the big text column, whichever insertAttribute chose by
                    // length.
                    textBundle.setText93754(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93742))) {
                    textBundle.setText93742(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93723))) {
                    textBundle.setText93723(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93701))) {
                    textBundle.setText93701(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93676))) {
                    textBundle.setText93676(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93653))) {
                    textBundle.setText93653(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93634))) {
                    textBundle.setText93634(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93610))) {
                    textBundle.setText93610(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93587))) {
                    textBundle.setText93587(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93563))) {
                    textBundle.setText93563(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93538))) {
                    textBundle.setText93538(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93513))) {
                    textBundle.setText93513(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93489))) {
                    textBundle.setText93489(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93465))) {
                    textBundle.setText93465(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93442))) {
                    textBundle.setText93442(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93421))) {
                    textBundle.setText93421(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93401))) {
                    textBundle.setText93401(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93380))) {
                    textBundle.setText93380(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93360))) {
                    textBundle.setText93360(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93341))) {
                    textBundle.setText93341(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93321))) {
                    textBundle.setText93321(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93294))) {
                    textBundle.setText93294(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93270))) {
                    textBundle.setText93270(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93247))) {
                    textBundle.setText93247(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93222))) {
                    textBundle.setText93222(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93195))) {
                    textBundle.setText93195(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93174))) {
                    textBundle.setText93174(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93150))) {
                    textBundle.setText93150(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93130))) {
                    textBundle.setText93130(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93106))) {
                    textBundle.setText93106(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93088))) {
                    textBundle.setText93088(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93070))) {
                    textBundle.setText93070(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93048))) {
                    textBundle.setText93048(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93024))) {
                    textBundle.setText93024(readStringValue(rs));
                } else if (attributeName.equals(StringTable.lookup(93001))) {
                    textBundle.setText93001(readStringValue(rs));
                } else
                    survey.setAttribute(attributeName, readStringValue(rs));
            }

            // A stored record needs its first two parts; the last two may be null. Otherwise a new
            // record with a randomized label is attached. It is not written here; saveAttributes
            // stores it only when the coded-record key is in the survey's change map.
            if (!survey.isRoot()) {
                // Only non-root surveys can have coded records.
                if (value102465 != null && value102479 != null) {
                    CodedRecord codedRecord = new CodedRecord(value102465, value102479, value102494, value102510);

                    survey.setCodedRecord(codedRecord);

                } else {
                    // Create a randomized coded record.
                    CodedRecord codedRecord = new CodedRecord(null, null);
                    codedRecord.randomizeLabel();
                    survey.setCodedRecord(codedRecord);
                }
            }

            // The bundle is attached after all rows are read, so the survey never sees a partly
            // filled bundle from this method.
            survey.setTextBundle(textBundle);


        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(103735) + e.toString(), stmt);

        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(103769) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(103828) + e.getMessage());
                }
            }
            if (cn != null) {
                try {
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(103895) + e.getMessage());
                }
            }
        }
    }

    /**
     * Save the persistent attributes.
     *
     * @param survey   the survey
     * @param cn       connection to use, or null to open one
     * @param pageName page name to store, or null to use the survey's own
     * @throws SurveyException generic error
     */
    public void saveAttributes(Survey2 survey, Connection cn, String pageName) throws SurveyException {
        // Writes only the attributes whose names are keys of survey.getSurveyIdMap(): it first
        // deletes the stored rows of every such name, then inserts fresh rows through one reused
        // prepared insert statement. Text bundle entries and language tags follow the same
        // delete-then-insert pattern. Values are only read from the map's keys here; their stored
        // values are never examined.
        PreparedStatement stmt = null;
        boolean closeCn = false;
        HashMap surveyIdMap = survey.getSurveyIdMap();

        try {
            if (cn == null) {
                cn = ConnectionPoolManager.openConnection();
                closeCn = true;
            }

            // A null or empty change map returns before any statement runs; when this method
            // opened the connection, the finally block still closes it because closeCn was set
            // before the return.
            if (surveyIdMap == null || surveyIdMap.size() == 0)
                return;

            // A child survey always saves its page name.
            if (!survey.isRoot())
                surveyIdMap.put(StringTable.lookup(102366), new Boolean(true));

            // Delete the stored rows of every changed attribute.
            Object[] entries = surveyIdMap.keySet().toArray();

            // Every delete runs before any insert, so a name that is written again below ends up
            // with only its new row and never with both the old and the new one.
            for (int i = 0; i < entries.length; i++) {
                String attributeName = (String) entries[i];

                // This key is not a stored row name itself; it expands into four deletes, one for
                // each part name the coded-record block writes further down.
                if (attributeName.equals(StringTable.lookup(102380))) {

                    // Clear the coded record.
                    stmt = cn.prepareStatement(StringTable.lookup(102391));
                    stmt.setString(1, StringTable.lookup(102465));
                    stmt.setLong(2, survey.getSurveyId());
                    stmt.execute();
                    stmt.close();
                    stmt = null;

                    stmt = cn.prepareStatement(StringTable.lookup(102391));
                    stmt.setString(1, StringTable.lookup(102479));
                    stmt.setLong(2, survey.getSurveyId());
                    stmt.execute();
                    stmt.close();
                    stmt = null;

                    stmt = cn.prepareStatement(StringTable.lookup(102391));
                    stmt.setString(1, StringTable.lookup(102494));
                    stmt.setLong(2, survey.getSurveyId());
                    stmt.execute();
                    stmt.close();
                    stmt = null;

                    stmt = cn.prepareStatement(StringTable.lookup(102391));
                    stmt.setString(1, StringTable.lookup(102510));
                    stmt.setLong(2, survey.getSurveyId());
                    stmt.execute();
                    stmt.close();
                    stmt = null;
                } else {
                    // Every other key, including the language-tag names handled at the end,
                    // deletes rows under its own name, so a changed name with no insert below is
                    // simply left without a row.
                    stmt = cn.prepareStatement(StringTable.lookup(102391));
                    stmt.setString(1, attributeName);
                    stmt.setLong(2, survey.getSurveyId());
                    stmt.execute();
                    stmt.close();
                    stmt = null;
                }
            }

            TextBundle textBundle = survey.getTextBundle();
            // Names in the text bundle's clear map are deleted here and re-inserted by
            // insertAttributes, which checks the same map to decide which texts to write.
            entries = textBundle.getClear().keySet().toArray();

            for (Object keyEntry : entries) {
                String attributeName = (String) keyEntry;
                stmt = cn.prepareStatement(StringTable.lookup(102391));
                stmt.setString(1, attributeName);
                stmt.setLong(2, survey.getSurveyId());
                stmt.execute();
                stmt.close();
                stmt = null;
            }

            // One insert statement is prepared and reused for every row. A slot keeps its last
            // bound value between execute calls, so each block rebinds only what it changes, and
            // the order of the blocks decides what the slots it does not touch hold.
            stmt = cn.prepareStatement(StringTable.lookup(102527));

            // Preset: no short string, long 0, no big text, float 0, and the survey id in slot 7,
            // which stays the same for every row this method inserts.
            stmt.setString(3, null);
            stmt.setLong(4, 0);
            stmt.setString(5, null);
            stmt.setDouble(6, 0);
            stmt.setLong(7, survey.getSurveyId());


            // Goes through insertAttribute, which rebinds all seven slots for each text it writes,
            // so the blocks after it start from the values bound for the last text.
            insertAttributes(cn, stmt, textBundle, survey.getSurveyId());


            // Flags are written whenever their name changed, with no value check, as the text of
            // "" + boolean, that is "true" or "false", in slot 3.
            if (surveyIdMap.get(StringTable.lookup(102686)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(102686));
                stmt.setString(3, "" + survey.getAttribute102686());
                stmt.execute();
            }

            // String attributes are written in slot 3 only when the trimmed value is non-empty, so
            // setting one to blank leaves it with no row after the delete above.
            if (surveyIdMap.get(StringTable.lookup(102706)) != null) {
                String value = survey.getAttribute102706();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102706));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102715)) != null) {
                String value = survey.getAttribute102715();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102715));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102730)) != null) {
                String value = survey.getAttribute102730();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102730));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102739)) != null) {
                String value = survey.getAttribute102739();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102739));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102750)) != null) {
                String value = survey.getAttribute102750();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102750));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102762)) != null) {
                String value = survey.getAttribute102762();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102762));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102767)) != null) {
                String value = survey.getAttribute102767();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102767));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }


            if (surveyIdMap.get(StringTable.lookup(102778)) != null) {
                String value = survey.getAttribute102778();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102778));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102787)) != null) {
                String value = survey.getAttribute102787();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102787));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102794)) != null) {
                String value = survey.getAttribute102794();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102794));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102802)) != null) {
                String value = survey.getAttribute102802();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102802));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102810)) != null) {
                String value = survey.getAttribute102810();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102810));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102818)) != null) {
                String value = survey.getAttribute102818();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102818));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            // Same flag pattern as above: always written when changed, as "true" or "false" text.
            if (surveyIdMap.get(StringTable.lookup(102827)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(102827));
                stmt.setString(3, "" + survey.getAttribute102827());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(102837)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(102837));
                stmt.setString(3, "" + survey.getAttribute102837());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(102849)) != null) {
                String value = survey.getAttribute102849();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102849));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102857)) != null) {
                String value = survey.getAttribute102857();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102857));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(1732)) != null) {
                String value = survey.getAttribute1732();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(1732));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            // These two values go into slot 5, the big text column, instead of slot 3.
            if (surveyIdMap.get(StringTable.lookup(102877)) != null) {
                String value = survey.getAttribute102877();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102877));
                    stmt.setString(5, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102893)) != null) {
                String value = survey.getAttribute102893();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102893));
                    stmt.setString(5, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102908)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(102908));
                stmt.setString(3, "" + survey.getAttribute102908());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(102918)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(102918));
                stmt.setString(3, "" + survey.getAttribute102918());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(102928)) != null) {
                String value = survey.getAttribute102928();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102928));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102939)) != null) {
                String value = survey.getAttribute102939();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102939));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102949)) != null) {
                String value = survey.getAttribute102949();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102949));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102958)) != null) {
                String value = survey.getAttribute102958();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102958));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }


            if (surveyIdMap.get(StringTable.lookup(102967)) != null) {
                String value = survey.getAttribute102967();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102967));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(102976)) != null) {

                String value = survey.getAttribute102976();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102976));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }


            // This bit set is saved only while getAttribute102908() is false. It is written as
            // BitSet.toString text, for example "{1, 3}", and parseBits drops the first and last
            // character of that text when reading it back.
            if (surveyIdMap.get(StringTable.lookup(102987)) != null) {
                if (!survey.getAttribute102908()) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102987));
                    stmt.setString(3, survey.getAttribute102987().toString());
                    stmt.execute();
                }
            }

            // Written with no null or blank check, so a null value produces a row whose short
            // string column is NULL.
            if (surveyIdMap.get(StringTable.lookup(103000)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103000));
                stmt.setString(3, survey.getAttribute103000());
                stmt.execute();
            }

            // This check and the three like it below test only for null, so an empty or blank
            // string is stored as it is.
            if (surveyIdMap.get(StringTable.lookup(103002)) != null) {
                String value = survey.getAttribute103002();
                if (value != null) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(103002));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(103020)) != null) {
                String value = survey.getAttribute103020();
                if (value != null) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(103020));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(103036)) != null) {
                String value = survey.getAttribute103036();
                if (value != null) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(103036));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(91922)) != null) {
                String value = survey.getTemplateName();
                if (value != null) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(91922));
                    stmt.setString(3, value);
                    stmt.execute();
                }
            }

            ///////RENAME
            if (surveyIdMap.get(StringTable.lookup(102366)) != null) {
                // An explicit pageName argument takes precedence over the survey's own page name;
                // null or empty means no row is written.
                String pageNameVal;
                if (pageName == null)
                    pageNameVal = survey.getPageName();
                else
                    pageNameVal = pageName;

                if (pageNameVal != null && !pageNameVal.equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(102366));
                    stmt.setString(3, pageNameVal);
                    stmt.execute();
                }
            }

            ////SAVE CODED RECORD
            if (surveyIdMap.get(StringTable.lookup(102380)) != null) {
                // Each non-empty part of the current CodedRecord is written under its own name; a
                // null record writes nothing, so the four rows deleted above stay absent.
                CodedRecord codedRecord = survey.getCodedRecord();

                if (codedRecord != null) {
                    String value = codedRecord.getValue();
                    // The four parts are checked with equals(""), not trim, so a whitespace-only
                    // part is still stored.
                    if (value != null && !value.equals("")) {
                        stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                        stmt.setString(2, StringTable.lookup(102465));
                        stmt.setString(3, value);
                        stmt.execute();
                    }

                    value = codedRecord.getLabel();
                    if (value != null && !value.equals("")) {
                        stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                        stmt.setString(2, StringTable.lookup(102479));
                        stmt.setString(3, value);
                        stmt.execute();
                    }

                    value = codedRecord.getDescription();
                    if (value != null && !value.equals("")) {
                        stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                        stmt.setString(2, StringTable.lookup(102494));
                        stmt.setString(3, value);
                        stmt.execute();
                    }

                    value = codedRecord.getNotes();
                    if (value != null && !value.equals("")) {
                        stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                        stmt.setString(2, StringTable.lookup(102510));
                        stmt.setString(3, value);
                        stmt.execute();
                    }
                }
            }

            if (surveyIdMap.get(StringTable.lookup(103052)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103052));
                stmt.setString(3, "" + survey.getAttribute103052());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103063)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103063));
                stmt.setString(3, "" + survey.getAttribute103063());
                stmt.execute();
            }

            // Numbers

            stmt.setString(3, null);

            // Numeric attributes: slot 3 was set to null just before this block, so number rows do
            // not carry the last string; the value goes into slot 4 as a long.
            if (surveyIdMap.get(StringTable.lookup(103077)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103077));
                stmt.setLong(4, survey.getAttribute103077());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103088)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103088));
                stmt.setLong(4, survey.getAttribute103088());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103098)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103098));
                stmt.setLong(4, survey.getAttribute103098());
                stmt.execute();
            }

            // Although it sits among the numbers, this value is stored as its toString text in
            // slot 5, the big text column.
            if (surveyIdMap.get(StringTable.lookup(95500)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(95500));
                stmt.setString(5, survey.getAttribute95500().toString());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103113)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103113));
                stmt.setLong(4, survey.getAttribute103113());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103124)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103124));
                stmt.setLong(4, survey.getAttribute103124());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103135)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103135));
                stmt.setLong(4, survey.getAttribute103135());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103151)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103151));
                stmt.setLong(4, survey.getAttribute103151());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103165)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103165));
                stmt.setLong(4, survey.getAttribute103165());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103175)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103175));
                stmt.setLong(4, survey.getAttribute103175());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103184)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103184));
                stmt.setLong(4, survey.getAttribute103184());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(79467)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(79467));
                stmt.setLong(4, survey.getAttribute79467());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103194)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103194));
                stmt.setLong(4, survey.getAttribute103194());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103206)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103206));
                stmt.setLong(4, survey.getAttribute103206());
                stmt.execute();
            }

            // Written only when the value is positive; 0 or a negative value leaves no row, so
            // insertSurvey finds nothing and never calls the setter.
            if (surveyIdMap.get(StringTable.lookup(103227)) != null) {
                if (survey.getAttribute103227() > 0) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(103227));
                    stmt.setLong(4, survey.getAttribute103227());
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(103239)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103239));
                stmt.setLong(4, survey.getAttribute103239());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103245)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103245));
                stmt.setLong(4, survey.getAttribute103245());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103254)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103254));
                stmt.setLong(4, survey.getAttribute103254());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103266)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103266));
                stmt.setLong(4, survey.getAttribute103266());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103283)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103283));
                stmt.setLong(4, survey.getAttribute103283());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103297)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103297));
                stmt.setLong(4, survey.getAttribute103297());
                stmt.execute();
            }

            // Written as "true" or "false" text in slot 3, the same way as the flags in the string
            // group.
            if (surveyIdMap.get(StringTable.lookup(103318)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103318));
                stmt.setString(3, "" + survey.getAttribute103318());
                stmt.execute();
            }

            if (surveyIdMap.get(StringTable.lookup(103331)) != null) {
                stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                stmt.setString(2, StringTable.lookup(103331));
                stmt.setLong(4, survey.getAttribute103331());
                stmt.execute();
            }

            // Clear values before the big text attributes.
            stmt.setString(3, null);
            stmt.setLong(4, 0);
            stmt.setDouble(6, 0);

            // Big text attributes are written after slots 3, 4 and 6 were reset, so these rows
            // carry only their slot 5 text with a null short string and zero numbers; the two here
            // also skip values that are blank after trim.
            if (surveyIdMap.get(StringTable.lookup(103344)) != null) {
                String value = survey.getAttribute103344();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(103344));
                    stmt.setString(5, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(103350)) != null) {
                String value = survey.getAttribute103350();
                if (value != null && !value.trim().equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(103350));
                    stmt.setString(5, value);
                    stmt.execute();
                }
            }

            // These three test plain emptiness without trim, so unlike the two above a
            // whitespace-only value is still written.
            if (surveyIdMap.get(StringTable.lookup(103360)) != null) {
                String value = survey.getAttribute103360();
                if (value != null && !value.equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(103360));
                    stmt.setString(5, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(103367)) != null) {
                String value = survey.getAttribute103367();
                if (value != null && !value.equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(103367));
                    stmt.setString(5, value);
                    stmt.execute();
                }
            }

            if (surveyIdMap.get(StringTable.lookup(103374)) != null) {
                String value = survey.getAttribute103374();
                if (value != null && !value.equals("")) {
                    stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
                    stmt.setString(2, StringTable.lookup(103374));
                    stmt.setString(5, value);
                    stmt.execute();
                }
            }


            // Write out the values for the language tags.
            HashMap languageMap = survey.getSurveyIdMapValues();
            // Language tags come from getSurveyIdMapValues, a map separate from the change map.
            entries = languageMap.keySet().toArray();

            for (int i = 0; i < entries.length; i++) {
                String attributeName = (String) entries[i];
                String value = (String) languageMap.get(attributeName);

                // A tag is written only when its name and value are non-null and its name is also
                // a key of the change map; insertAttribute then chooses slot 3 or 5 by the length
                // of the value.
                if (attributeName != null && value != null && surveyIdMap.get(attributeName) != null)
                    insertAttribute(cn, stmt, attributeName, value, survey.getSurveyId());
            }
        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(103392) + e.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(103427) + e.getMessage());
                }
            }
            if (closeCn && cn != null) {
                try {
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(103495) + e.getMessage());
                }
            }
        }
    }

    /**
     * For each bundle text whose name has a non-null entry in getClear(), writes the current text
     * through insertAttribute. Names missing from that map are skipped, and empty texts are
     * skipped inside insertAttribute, so a text cleared to empty ends with no row after the delete
     * in saveAttributes.
     */
    private void insertAttributes(Connection cn, PreparedStatement stmt, TextBundle textBundle,
                                  long surveyId) throws SurveyException, SQLException {
        HashMap map = textBundle.getClear();
        if (map.get(StringTable.lookup(93754)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93754), textBundle.getText93754(), surveyId);
        }
        if (map.get(StringTable.lookup(93742)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93742), textBundle.getText93742(), surveyId);
        }
        if (map.get(StringTable.lookup(93723)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93723), textBundle.getText93723(), surveyId);
        }
        if (map.get(StringTable.lookup(93701)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93701), textBundle.getText93701(), surveyId);
        }
        if (map.get(StringTable.lookup(93676)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93676), textBundle.getText93676(), surveyId);
        }
        if (map.get(StringTable.lookup(93653)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93653), textBundle.getText93653(), surveyId);
        }
        if (map.get(StringTable.lookup(93634)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93634), textBundle.getText93634(), surveyId);
        }
        if (map.get(StringTable.lookup(93610)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93610), textBundle.getText93610(), surveyId);
        }
        if (map.get(StringTable.lookup(93587)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93587), textBundle.getText93587(), surveyId);
        }
        if (map.get(StringTable.lookup(93563)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93563), textBundle.getText93563(), surveyId);
        }
        if (map.get(StringTable.lookup(93538)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93538), textBundle.getText93538(), surveyId);
        }
        if (map.get(StringTable.lookup(93513)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93513), textBundle.getText93513(), surveyId);
        }
        if (map.get(StringTable.lookup(93489)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93489), textBundle.getText93489(), surveyId);
        }
        if (map.get(StringTable.lookup(93465)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93465), textBundle.getText93465(), surveyId);
        }
        if (map.get(StringTable.lookup(93442)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93442), textBundle.getText93442(), surveyId);
        }
        if (map.get(StringTable.lookup(93421)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93421), textBundle.getText93421(), surveyId);
        }
        if (map.get(StringTable.lookup(93401)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93401), textBundle.getText93401(), surveyId);
        }
        if (map.get(StringTable.lookup(93380)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93380), textBundle.getText93380(), surveyId);
        }
        if (map.get(StringTable.lookup(93360)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93360), textBundle.getText93360(), surveyId);
        }
        if (map.get(StringTable.lookup(93341)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93341), textBundle.getText93341(), surveyId);
        }
        if (map.get(StringTable.lookup(93321)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93321), textBundle.getText93321(), surveyId);
        }
        if (map.get(StringTable.lookup(93294)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93294), textBundle.getText93294(), surveyId);
        }
        if (map.get(StringTable.lookup(93270)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93270), textBundle.getText93270(), surveyId);
        }
        if (map.get(StringTable.lookup(93247)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93247), textBundle.getText93247(), surveyId);
        }
        if (map.get(StringTable.lookup(93222)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93222), textBundle.getText93222(), surveyId);
        }
        if (map.get(StringTable.lookup(93195)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93195), textBundle.getText93195(), surveyId);
        }
        if (map.get(StringTable.lookup(93174)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93174), textBundle.getText93174(), surveyId);
        }
        if (map.get(StringTable.lookup(93150)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93150), textBundle.getText93150(), surveyId);
        }
        if (map.get(StringTable.lookup(93130)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93130), textBundle.getText93130(), surveyId);
        }
        if (map.get(StringTable.lookup(93106)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93106), textBundle.getText93106(), surveyId);
        }
        if (map.get(StringTable.lookup(93088)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93088), textBundle.getText93088(), surveyId);
        }
        if (map.get(StringTable.lookup(93070)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93070), textBundle.getText93070(), surveyId);
        }
        if (map.get(StringTable.lookup(93048)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93048), textBundle.getText93048(), surveyId);
        }
        if (map.get(StringTable.lookup(93024)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93024), textBundle.getText93024(), surveyId);
        }
        if (map.get(StringTable.lookup(93001)) != null) {
            insertAttribute(cn, stmt, StringTable.lookup(93001), textBundle.getText93001(), surveyId);
        }
    }


    /**
     * Runs one statement keyed by the survey id on the caller's connection and closes only that
     * statement; the caller keeps ownership of the connection.
     */
    private void clearSurveyLinks(long surveyId, Connection cn) throws SurveyException {
        PreparedStatement stmt = null;

        try {
            stmt = cn.prepareStatement(StringTable.lookup(102208));
            stmt.setLong(1, surveyId);
            stmt.execute();

        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(102261) + e.toString(), stmt);

        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(102297) + e.getMessage());
                }
            }
        }
    }

    /**
     * Same pattern as clearSurveyLinks with a different statement: one execute on the caller's
     * connection, statement closed, connection left open.
     */
    private void clearSurveyRefs(long surveyId, Connection cn) throws SurveyException {
        PreparedStatement stmt = null;

        try {
            stmt = cn.prepareStatement(StringTable.lookup(102056));
            stmt.setLong(1, surveyId);
            stmt.execute();

        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(102107) + e.toString(), stmt);

        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(102141) + e.getMessage());
                }
            }
        }
    }

    /**
     * Collects (id, name) pairs from columns 1 and 2 and closes everything before loading any of
     * them, because each id is then loaded with findSurvey, which opens its own connections and
     * calls loadResources again when the loaded survey is root. Each loaded survey is attached
     * under its name with setNamedSurvey.
     */
    private void loadResources(Survey2 survey) throws SurveyException {
        // Retrieve the Survey properties.
        Connection cn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long surveyId = survey.getSurveyId();
        log.debug(StringTable.lookup(101562) + surveyId);

        try {
            cn = ConnectionPoolManager.openConnection();

            stmt = cn.prepareStatement(StringTable.lookup(101625));
            stmt.setLong(1, surveyId);
            rs = stmt.executeQuery();

            // 10 is only the starting capacity of the list; any number of resource rows is
            // collected.
            ArrayList<ResourceBean> resources = new ArrayList(10);

            while (rs.next()) {
                long resourceId = rs.getLong(1);
                String text = rs.getString(2);
                ResourceBean resourceBean = new ResourceBean();
                resourceBean.setResourceId(resourceId);
                resourceBean.setResourceName(text);
                resources.add(resourceBean);
            }

            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            cn.close();
            cn = null;

            // If findSurvey fails for one resource, its SurveyException leaves this method at
            // once, and resources later in the list are not attached.
            for (int i = 0; i < resources.size(); i++) {
                ResourceBean resourceBean = (ResourceBean) resources.get(i);
                long resourceId = resourceBean.getResourceId();
                Survey2 resourceSurvey = findSurvey(resourceId);
                survey.setNamedSurvey(resourceBean.getResourceName(), resourceSurvey);
            }

            log.debug(StringTable.lookup(101781) + surveyId);

        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(101853) + e.toString(), stmt);

        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(101883) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(101938) + e.getMessage());
                }
            }
            if (cn != null) {
                try {
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(102001) + e.getMessage());
                }
            }
        }
    }

    /**
     * Test to see if a survey has counted rows.
     *
     * @param surveyId provided by caller
     * @return true if the count for the survey is above zero
     * @throws SurveyException thrown in case of a database problem
     */
    private boolean hasRows(long surveyId) throws SurveyException {
        // Reads only the first column of the first row; no row gives false. A count of 3 gives
        // true and a count of 0 gives false.
        Connection cn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean hasRows = false;

        try {
            cn = ConnectionPoolManager.openConnection();
            stmt = cn.prepareStatement(StringTable.lookup(101287));
            stmt.setLong(1, surveyId);
            rs = stmt.executeQuery();

            if (rs.next()) {
                if (rs.getLong(1) > 0)
                    hasRows = true;
                else
                    hasRows = false;
            }
        } catch (SQLException e) {
            throw new SurveyException(StringTable.lookup(101347) + e.toString(), stmt);

        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(101381) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.lookup(101439) + e.getMessage());
                }
            }
            if (cn != null) {
                try {
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(101503) + e.getMessage());
                }
            }
        }

        return hasRows;
    }

    /**
     * A bit argument of 1, 2 or 3 sets only that index; 0, a negative value or 4 and above fall
     * through to the text form. Text of three or more characters loses its first and last
     * character, and the rest is split on a delimiter from StringTable with each token parsed as
     * an index; for "{2}" the inner text "2" sets bit 2. Null or shorter text gives an empty set.
     */
    private BitSet parseBits(int bit, String value, Survey2 survey) {
        // 4 is only an initial size; BitSet grows for larger indices.
        BitSet bits = new BitSet(4);

        if (bit > 0 && bit < 4)
            bits.set(bit);

        else if (value != null && value.length() > 2) {
            String inner = value.substring(1, value.length() - 1);
            StringTokenizer tokens = new StringTokenizer(inner, StringTable.lookup(91943));

            try {
                // A token that is not a number makes parseInt throw, and a negative index makes
                // BitSet.set throw; both reach the catch below.
                while (tokens.hasMoreTokens())
                    bits.set(Integer.parseInt(tokens.nextToken()));

            } catch (Exception e) {
                survey.addNotice(new Notice(4, StringTable.lookup(101243)));
                // On a parse failure the survey gets a Notice, and the bits set from tokens before
                // the bad one are still returned.
                return bits;
            }
        }

        return bits;
    }

    /**
     * Skips a null or empty name or value, so no row is inserted. Otherwise it allocates a new row
     * id, stores the value by length, zeroes the long and float slots and binds the survey id.
     * Because it rebinds all seven slots, the shared statement in saveAttributes holds these
     * values for whichever block runs next.
     */
    private void insertAttribute(Connection cn, PreparedStatement stmt, String name, String value,
                                 long surveyId) throws SQLException, SurveyException {
        // Do not insert null or empty value.
        if (Utilities.isNullOrEmpty(value) || Utilities.isNullOrEmpty(name))
            return;

        // Put the property in the survey attribute list table.
        stmt.setLong(1, SequenceIdAllocator.nextId(cn, 12));
        stmt.setString(2, name);

        // For example, a 200-character value goes into slot 3 with slot 5 null, and a
        // 1000-character value goes into slot 5 with slot 3 null; readStringValue reverses this
        // choice.
        if (value.length() <= MAX_VALUE_LENGTH) {
            stmt.setString(3, value);
            stmt.setString(5, null);
        } else {
            stmt.setString(3, null);
            stmt.setString(5, value);
        }

        stmt.setLong(4, 0);
        stmt.setDouble(6, 0);
        stmt.setLong(7, surveyId);
        stmt.execute();
    }

    /**
     * Returns column 3 when it is non-empty; otherwise returns column 5, which is null when that
     * column is NULL too.
     */
    private String readStringValue(ResultSet rs) throws SQLException {
        String value = rs.getString(3);

        if (!Utilities.isNullOrEmpty(value))
            return value;

        else {
            value = rs.getString(5);
            return value;
        }
    }

    /**
     * Column 4 is the long value column; SQL NULL comes back as 0.
     */
    private long readLongValue(ResultSet rs) throws SQLException {
        return rs.getLong(4);
    }

    /**
     * queryLong returns the Long.MIN_VALUE default when there is no row, and that value is turned
     * into a SurveyException carrying the survey id. That exception is not an SQLException, so it
     * passes the catch unchanged; SQL failures are wrapped separately with the error text.
     */
    public long getGroupId(long surveyId) throws SurveyException {
        Connection cn = null;

        try {
            cn = ConnectionPoolManager.openConnection();
            long groupId = QueryHelper.queryLong(cn, StringTable.lookup(101074), surveyId, Long.MIN_VALUE);

            if (groupId == Long.MIN_VALUE)
                throw new SurveyException(3, StringTable.lookup(101130),
                        StringTable.lookup(101152) + surveyId + StringTable.lookup(-679));

            return groupId;

        } catch (SQLException e) {
            throw new SurveyException(2,
                    StringTable.lookup(101168) + e.toString());
        } finally {
            if (cn != null) {
                try {
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(101193) + e.getMessage());
                }
            }
        }
    }

    public int getQuestionCount(long surveyId) throws SurveyException {
        Connection cn = null;

        try {
            cn = ConnectionPoolManager.openConnection();
            // The count from QueryHelper.queryInt is returned directly; the finally block closes
            // the connection after the value has been computed.
            return QueryHelper.queryInt(cn, StringTable.lookup(100939), surveyId);

        } catch (SQLException e) {
            throw new SurveyException(2,
                    StringTable.lookup(100993) + e.toString());

        } finally {
            if (cn != null) {
                try {
                    cn.close();
                    cn = null;
                } catch (Exception e) {
                    log.warn(StringTable.lookup(101021) + e.getMessage());
                }
            }
        }
    }

}
