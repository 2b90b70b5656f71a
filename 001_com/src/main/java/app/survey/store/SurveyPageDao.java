/*
 * Stores survey page rows and their named attributes through JDBC, turning each TableRow into one
 * page record plus many attribute records and back again. Each public method opens a pooled
 * connection, runs its statements, and closes statements and connection in finally blocks, logging
 * close failures as warnings and wrapping any SQLException in a SurveyException. Writes go through
 * insertResponse or updateResponse, and both hand their open connection to insertAttributes. Reads
 * go through listResponses or findById, and both call loadAttributes for each row. A row's
 * position serves as its page id, so it must be set before attributes are written or read.
 */
package app.survey.store;

import com.bridalix.survey.business.TableRow;
import com.bridalix.survey.util.Logger;
import errors.ResponseDao;
import errors.SurveyException;
import strings.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Has no instance fields; all state lives in the database and in the pooled connections each
 * method opens.
 */
public class SurveyPageDao implements ResponseDao {

    /**
     * Receives warnings from failed closes in every method and two debug markers around the
     * attribute writes.
     */
    private static final Logger log = Logger.getLogger(StringTable.get(3181));

    private static final String INSERT_PAGE_SQL = "INSERT INTO OPS_SurveyPage (SurveyPageId, FromQuestion, ToQuestion, PageNo, SurveyId) VALUES (?, ?, ?, ?, ?)";

    private static final String UPDATE_PAGE_SQL = "UPDATE OPS_SurveyPage SET \tFromQuestion = ?, \tToQuestion = ?, \tPageNo = ? WHERE SurveyPageId = ?";

    private static final String DELETE_PAGE_BY_ID_SQL = "DELETE FROM OPS_SurveyPage WHERE SurveyPageId = ?";

    private static final String DELETE_PAGES_BY_SURVEY_SQL = "DELETE FROM OPS_SurveyPage WHERE SurveyId = ?";

    private static final String DELETE_ATTRIBUTES_BY_SURVEY_SQL = "DELETE FROM OPS_SurveyPageAttribute WHERE SurveyId = ?";

    private static final String SELECT_PAGES_BY_SURVEY_SQL = "SELECT SurveyPageId, FromQuestion, ToQuestion, PageNo FROM OPS_SurveyPage WHERE SurveyId = ? ORDER BY PageNo";

    private static final String SELECT_PAGE_BY_ID_SQL = "SELECT SurveyPageId, FromQuestion, ToQuestion, PageNo FROM OPS_SurveyPage WHERE SurveyPageId = ? ";

    private static final String INSERT_ATTRIBUTE_SQL = "INSERT INTO OPS_SurveyPageAttribute (SurveyPageAttributeId, AttributeName, \t\tStringValue, LongValue, BigTextValue, FloatValue, SurveyPageId, SurveyId) VALUES\t(?, ?, ?, ?, ?, ?, ?, ?) ";

    private static final String SELECT_ATTRIBUTES_SQL = "SELECT SurveyPageAttributeId, AttributeName, \t\tStringValue, LongValue, BigTextValue, FloatValue, SurveyPageId FROM\tOPS_SurveyPageAttribute WHERE \tSurveyPageId = ? ";

    private static final String DELETE_ATTRIBUTES_BY_PAGE_SQL = "DELETE FROM OPS_SurveyPageAttribute WHERE \tSurveyPageId = ? ";

    private static final String DELETE_ATTRIBUTE_BY_NAME_SQL = "DELETE FROM OPS_SurveyPageAttribute WHERE AttributeName = ? AND SurveyPageId = ? ";

    /**
     * Inserts one page record under a freshly allocated id, then writes all of the row's
     * attributes on the same connection.
     */
    public void insertResponse(TableRow row, int pageNo, long surveyId)
            throws SurveyException {

        PreparedStatement statement = null;
        Connection con = null;
        try {
            con = ConnectionPoolManager.openConnection();
            // The id comes from the sequence allocator on this same connection, before the
            // statement is prepared.
            long pageId = SequenceIdAllocator.nextId(con, 17);
            // The row is given its id before the insert so that insertAttributes keys every
            // attribute record by it; the row keeps this id even if a later step fails.
            row.setPosition(pageId);
            statement = con.prepareStatement(StringTable.get(124583));
            statement.setLong(1, pageId);
            statement.setInt(2, row.getStartIndex());
            statement.setInt(3, row.getEndIndex());
            statement.setInt(4, pageNo);
            statement.setLong(5, surveyId);

            // Exactly one inserted row is expected. A count of 0 throws code 2 with the page
            // number and survey id in the message; that SurveyException is not caught by the
            // SQLException handler, so it passes straight through the finally block.
            int cnt = statement.executeUpdate();
            if (cnt != 1) {
                throw new SurveyException(
                        2,
                        StringTable.get(124692) + pageNo +
                                StringTable.get(124727) +
                                surveyId);
            }
            // The page statement is still open here; the attribute writes share the connection,
            // which is closed only after they finish.
            insertAttributes(row, surveyId, con);
        } catch (SQLException ce) {
            throw new SurveyException(StringTable.get(124761) + ce.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException se) {
                    log.warn(StringTable.get(124788) + se.toString());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException se) {
                    log.warn(StringTable.get(124847) + se.toString());
                }
            }
        }
    }

    /**
     * Deletes data keyed by one survey id in two steps on one connection; update counts are
     * ignored, so matching zero rows is not an error.
     */
    public void clearResponses(long surveyId) throws SurveyException {

        PreparedStatement statement = null;
        Connection con = null;

        try {
            con = ConnectionPoolManager.openConnection();
            // This runs before the statement below; its statement is closed and nulled first.
            statement = con.prepareStatement(DELETE_ATTRIBUTES_BY_SURVEY_SQL);
            statement.setLong(1, surveyId);
            statement.executeUpdate();
            statement.close(); statement = null;
            // The second statement is bound to the same survey id as the first.
            statement = con.prepareStatement(StringTable.get(124397));
            statement.setLong(1, surveyId);
            statement.executeUpdate();
        } catch (SQLException ce) {
            throw new SurveyException(StringTable.get(124447) +
                    ce.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException se) {
                    log.warn(StringTable.get(124474) + se.toString());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException se) {
                    log.warn(StringTable.get(124532) + se.toString());
                }
            }
        }
    }

    /**
     * Same two-step shape as clearResponses, but both statements are keyed by a page id.
     */
    public void deleteResponses(long pageId) throws SurveyException {

        PreparedStatement statement = null;
        Connection con = null;

        try {
            con = ConnectionPoolManager.openConnection();
            statement = con.prepareStatement(StringTable.get(124151));
            statement.setLong(1, pageId);
            statement.executeUpdate();
            // Nulling the closed statement keeps the finally block from closing it a second time
            // and lets the catch report the statement that actually failed.
            statement.close(); statement = null;
            statement = con.prepareStatement(StringTable.get(124206));
            statement.setLong(1, pageId);
            statement.executeUpdate();
        } catch (SQLException ce) {
            throw new SurveyException(StringTable.get(124252) +
                    ce.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException se) {
                    log.warn(StringTable.get(124282) + se.toString());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException se) {
                    log.warn(StringTable.get(124343) + se.toString());
                }
            }
        }
    }

    /**
     * Rewrites an existing page record under the row's current position; the row must already
     * carry an id, whether from insertResponse or from a load.
     */
    public void updateResponse(TableRow row, int pageNo, long surveyId)
            throws SurveyException {

        PreparedStatement statement = null;
        Connection con = null;

        try {
            con = ConnectionPoolManager.openConnection();
            statement = con.prepareStatement(StringTable.get(123918));
            statement.setInt(1, row.getStartIndex());
            statement.setInt(2, row.getEndIndex());
            statement.setInt(3, pageNo);
            statement.setLong(4, row.getPosition());
            // The update count is not checked, so a position matching no page still goes on to
            // rewrite attributes.
            statement.executeUpdate();
            // insertAttributes deletes the row's old attributes first, so this replaces them
            // rather than adding to them.
            insertAttributes(row, surveyId, con);
        } catch (SQLException ce) {
            throw new SurveyException(StringTable.get(124015) +
                    ce.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException se) {
                    log.warn(StringTable.get(124042) + se.toString());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException se) {
                    log.warn(StringTable.get(124100) + se.toString());
                }
            }
        }
    }

    /**
     * Returns every page row for a survey, each with its attributes loaded. Callers may pass their
     * own connection or null; this method closes only a connection it opened itself.
     */
    public ArrayList listResponses(long surveyId, Connection con)
            throws SurveyException {

        PreparedStatement statement = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList(10);
        // only a connection opened here is closed here
        boolean close = false;
        try {
            if (con == null) {
                close = true;
                con = ConnectionPoolManager.openConnection();
            }
            statement = con.prepareStatement(StringTable.get(123586));
            statement.setLong(1, surveyId);
            rs = statement.executeQuery();
            while (rs.next()) {
                // Columns 1 to 3 build the row; column 4 is selected but not read.
                TableRow row = new TableRow(rs.getLong(1),
                        rs.getInt(2),
                        rs.getInt(3));

                list.add(row);
                // The attribute query runs on the same connection while the outer result set is
                // still open, so n pages cost n + 1 queries.
                loadAttributes(row, con);
            }
        } catch (SQLException ce) {
            throw new SurveyException(StringTable.get(123695) +
                    ce.toString(), statement);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                    log.warn(StringTable.get(123731) + se.toString());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException se) {
                    log.warn(StringTable.get(123791) + se.toString());
                }
            }
            if (close && con != null) {
                try {
                    con.close();
                } catch (SQLException se) {
                    log.warn(StringTable.get(123858) + se.toString());
                }
            }
        }
        // A survey with no pages yields an empty list, not null.
        return list;
    }

    /**
     * Returns null when no page has the id. If the query yields more than one row, each replaces
     * the previous one and the last is returned.
     */
    public TableRow findById(long pageId) throws SurveyException {

        PreparedStatement statement = null;
        ResultSet rs = null;
        TableRow row = null;
        Connection con = null;

        try {
            con = ConnectionPoolManager.openConnection();
            statement = con.prepareStatement(StringTable.get(123309));
            statement.setLong(1, pageId);
            rs = statement.executeQuery();
            while (rs.next()) {
                row = new TableRow(rs.getLong(1),
                        rs.getInt(2),
                        rs.getInt(3));
                loadAttributes(row, con);
            }
        } catch (SQLException ce) {
            throw new SurveyException(StringTable.get(123407) +
                    ce.toString(), statement);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                    log.warn(StringTable.get(123432) + se.toString());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException se) {
                    log.warn(StringTable.get(123481) + se.toString());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException se) {
                    log.warn(StringTable.get(123537) + se.toString());
                }
            }
        }
        return row;
    }

    /**
     * Clears by the given id, then inserts the rows in list order, using each row's list index as
     * its page number. Three rows give page numbers 0, 1 and 2, each with a new id. Every call
     * opens and closes its own connection.
     */
    public void saveResponses(ArrayList responses, long pageId)
            throws SurveyException {

        this.clearResponses(pageId);

        for (int i = 0; i < responses.size(); i++) {
            insertResponse((TableRow) responses.get(i), i, pageId);
        }
    }

    /**
     * Writes a single named attribute of a row. It first runs a statement bound to the name and
     * the row's position, then inserts one attribute record whose columns depend on the name.
     */
    public void insertResponseText(TableRow row, String attrib,
                                   long surveyId)
            throws SurveyException {
        PreparedStatement statement = null;
        Connection con = null;

        try {
            con = ConnectionPoolManager.openConnection();

            // Parameter 1 is the attribute name and parameter 2 the row's position; this must
            // finish before the insert below.
            statement = con.prepareStatement(StringTable.get(123067));
            statement.setString(1, attrib);
            statement.setLong(2, row.getPosition());
            statement.execute();


            statement.close(); statement = null;
            statement = con.prepareStatement(StringTable.get(122217));
            // The attribute id is drawn after the insert statement has been prepared, on the same
            // connection.
            long aid = SequenceIdAllocator.nextId(con, 45);
            statement.setLong(1, aid);
            statement.setString(2, attrib);
            // Defaults for every value column; the branch below overwrites only the column its
            // attribute uses.
            statement.setString(3, null);
            statement.setLong(4, 0);
            statement.setString(5, null);
            statement.setDouble(6, 0.0f);

            if (attrib.equals(StringTable.get(122401))) {
                // Boolean flags are stored as the text "true" or "false".
                statement.setString(3, "" + row.isPinned());
            } else if (attrib.equals(StringTable.get(122423))) {
                String text = row.getHeaderText();
                statement.setString(3, text);
            } else if (attrib.equals(StringTable.get(122429))) {
                String text = row.getLabel();
                statement.setString(3, text);
            } else if (attrib.equals(StringTable.get(122442))) {
                String text = row.getDelimiter();
                statement.setString(3, text);
            } else if (attrib.equals(StringTable.get(122453))) {
                String text = row.getPadding();
                statement.setString(3, text);
            } else if (attrib.equals(StringTable.get(122463))) {
                int spacing = row.getSpacing();
                // Spacing goes into the numeric column, and the string column keeps its null
                // default.
                statement.setLong(4, spacing);
            } else if (attrib.equals(StringTable.get(122473))) {
                statement.setString(3, row.isWrapped() + "");
            } else {
                // Any other name is looked up among the row's free attributes; a missing value
                // leaves column 3 null.
                String text = row.getAttribute(attrib);
                if (text != null) {
                    statement.setString(3, text);
                }
            }
            // Every record is linked to both the row's position and the survey id.
            statement.setLong(7, row.getPosition());
            statement.setLong(8, surveyId);
            statement.execute();
        } catch (SQLException ce) {
            throw new SurveyException(StringTable.get(123149) +
                    ce.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception ce) {
                    log.warn(StringTable.get(123184) + ce.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ce) {
                    log.warn(StringTable.get(123250) + ce.getMessage());
                }
            }
        }
    }

    /**
     * Reads every attribute record for the row's position and applies each one to the row. It uses
     * the caller's connection and leaves it open.
     */
    private void loadAttributes(TableRow row, Connection con)
            throws SurveyException {

        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            statement = con.prepareStatement(StringTable.get(122710));
            statement.setLong(1, row.getPosition());

            rs = statement.executeQuery();
            while (rs.next()) {
                // The name in column 2 picks the setter; unrecognised names fall through to the
                // free attribute map at the end.
                String attr = rs.getString(2);
                if (attr.equals(StringTable.get(122401))) {
                    String text = rs.getString(3);
                    // The flag becomes true only when the stored text equals one fixed table
                    // string, so a record for this name must hold non-null text.
                    row.setPinned(text.equals(StringTable.get(71044)));
                } else if (attr.equals(StringTable.get(122423))) {
                    String text = rs.getString(3);
                    row.setHeaderText(text);
                } else if (attr.equals(StringTable.get(122429))) {
                    String text = rs.getString(3);
                    row.setLabel(text);
                } else if (attr.equals(StringTable.get(122442))) {
                    String text = rs.getString(3);
                    row.setDelimiter(text);
                } else if (attr.equals(StringTable.get(122453))) {
                    String text = rs.getString(3);
                    row.setPadding(text);
                } else if (attr.equals(StringTable.get(122463))) {
                    // Spacing is read from the numeric column, matching where insertAttributes and
                    // insertResponseText store it.
                    int spacing = rs.getInt(4);
                    row.setSpacing(spacing);
                } else if (attr.equals(StringTable.get(122473))) {
                    String text = rs.getString(3);
                    row.setWrapped(text.equals(StringTable.get(71044)));
                } else if (attr.equals(StringTable.get(122411))) {
                    // Cell records carry the cell index in column 4 and the cell text in column 5,
                    // mirroring the cell loop in insertAttributes.
                    row.setCellText(rs.getInt(4), rs.getString(5));

                } else if (attr.equals(StringTable.get(122493))) {
                    String text = rs.getString(3);
                    row.setValid(text.equals(StringTable.get(71044)));
                } else {
                    // Names written through insertResponseText's fallback branch come back here as
                    // free attributes.
                    row.putAttribute(attr, rs.getString(3));
                }
            }
        } catch (SQLException ce) {
            throw new SurveyException(StringTable.get(122874) +
                    ce.toString(), statement);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ce) {
                    log.warn(StringTable.get(122919) + ce.getMessage());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception ce) {
                    log.warn(StringTable.get(122989) + ce.getMessage());
                }
            }
        }
    }

    /**
     * Replaces all attribute records of a row: it deletes the old ones, then inserts the pinned
     * flag, the free attributes, the cells, the non-blank texts, and spacing, wrapped and valid.
     * For example, a row with 2 free attributes, 3 cells, header text "Intro" and a blank label
     * writes 1 + 2 + 3 + 1 + 3 = 10 records, each under its own new id.
     */
    private void insertAttributes(TableRow row, long surveyId,
                                  Connection con) throws SurveyException {
        PreparedStatement statement = null;
        try {
            // Deleting first makes this a replace, which lets updateResponse call it on a row that
            // already has attributes.
            deleteAttributes(row.getPosition(), con);
            log.debug(StringTable.get(122148));

            // A single prepared statement is reused throughout. JDBC keeps bound parameters
            // between executions, so parameters 7 and 8, set once here, apply to every record
            // below.
            statement = con.prepareStatement(StringTable.get(122217));
            statement.setLong(7, row.getPosition());
            statement.setLong(8, surveyId);
            long aid = SequenceIdAllocator.nextId(con, 45);
            statement.setLong(1, aid);
            statement.setString(2, StringTable.get(122401));
            statement.setString(3, row.isPinned() + "");
            statement.setLong(4, 0);
            statement.setString(5, null);
            statement.setDouble(6, 0.0f);
            statement.execute();

            // Each free attribute becomes one record. Columns 4 to 6 keep the values bound for the
            // pinned record.
            for (Iterator i = row.getAttributes().keySet().iterator();
                 i.hasNext();) {
                String attr = (String) i.next();
                String val = row.getAttribute(attr);
                aid = SequenceIdAllocator.nextId(con, 45);
                statement.setLong(1, aid);
                statement.setString(2, attr);
                statement.setString(3, val);
                statement.execute();
            }

            // Each cell becomes one record, with its index in column 4 and its text in column 5.
            for (int i = 0; i < row.getCells().size(); i++) {
                String text = row.getCellText(i);
                aid = SequenceIdAllocator.nextId(con, 45);
                statement.setLong(1, aid);
                statement.setString(2, StringTable.get(122411));
                statement.setLong(4, i);
                statement.setString(5, text);
                statement.execute();
            }

            // Reset after the cell loop so later records do not carry the last cell's index and
            // text.
            statement.setString(5, null);
            statement.setLong(4, 0);

            // Blank texts are skipped: "  " trims to "" and no record is written, so
            // loadAttributes leaves that field of the row unset.
            String text = row.getHeaderText();
            if (text != null && !text.trim().equals("")) {
                aid = SequenceIdAllocator.nextId(con, 45);
                statement.setLong(1, aid);
                statement.setString(2, StringTable.get(122423));
                statement.setString(3, text);
                statement.execute();
            }
            text = row.getLabel();
            if (text != null && !text.trim().equals("")) {
                aid = SequenceIdAllocator.nextId(con, 45);
                statement.setLong(1, aid);
                statement.setString(2, StringTable.get(122429));
                statement.setString(3, text);
                statement.execute();
            }

            text = row.getDelimiter();
            if (text != null && !text.trim().equals("")) {
                aid = SequenceIdAllocator.nextId(con, 45);
                statement.setLong(1, aid);
                statement.setString(2, StringTable.get(122442));
                statement.setString(3, text);
                statement.execute();
            }

            text = row.getPadding();
            if (text != null && !text.trim().equals("")) {
                aid = SequenceIdAllocator.nextId(con, 45);
                statement.setLong(1, aid);
                statement.setString(2, StringTable.get(122453));
                statement.setString(3, text);
                statement.execute();
            }

            // Spacing is always written, with a null string and the spacing in the numeric column.
            aid = SequenceIdAllocator.nextId(con, 45);
            statement.setLong(1, aid);
            statement.setString(2, StringTable.get(122463));
            statement.setString(3, null);
            statement.setLong(4, row.getSpacing());
            statement.execute();

            // Wrapped and valid are always written, stored as "true" or "false" text.
            aid = SequenceIdAllocator.nextId(con, 45);
            statement.setLong(1, aid);
            statement.setString(2, StringTable.get(122473));
            statement.setString(3, row.isWrapped() + "");
            statement.setDouble(6, 0.0f);
            statement.execute();

            aid = SequenceIdAllocator.nextId(con, 45);
            statement.setLong(1, aid);
            statement.setString(2, StringTable.get(122493));
            statement.setString(3, row.isValid() + "");
            statement.setDouble(6, 0.0f);
            statement.execute();

            log.debug(StringTable.get(122504));
        } catch (SQLException ce) {
            throw new SurveyException(StringTable.get(122585) +
                    ce.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception ce) {
                    log.warn(StringTable.get(122631) + ce.getMessage());
                }
            }
        }
    }

    /**
     * Deletes all attribute records for one page id on the caller's connection, which stays open.
     * The update count is ignored.
     */
    private void deleteAttributes(long pageId, Connection con)
            throws SurveyException {
        PreparedStatement statement = null;
        try {
            statement = con.prepareStatement(StringTable.get(121960));
            statement.setLong(1, pageId);
            statement.execute();
        } catch (SQLException ce) {
            throw new SurveyException(StringTable.get(122021) +
                    ce.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception ce) {
                    log.warn(StringTable.get(122068) + ce.getMessage());
                }
            }
        }
    }
}
