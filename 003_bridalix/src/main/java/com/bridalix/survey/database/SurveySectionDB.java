/*
 * Stores survey sections as rows of OPS_SurveyPage, each holding a page number and a question
 * range, and as name/value rows in OPS_SurveyPageAttribute for each section's display properties,
 * custom attributes and texts. Each public method takes a connection from ConnectionPool2, runs
 * its statements and closes them in a finally block, where close failures are only logged.
 * Sections are written through create or update, and both call storeAttributes on the same
 * connection; storeAttributes only inserts, so update deletes the old attribute rows first.
 * Sections are read back through loadSections or load, which build each section from its page row
 * and then fill it via loadAttributes on that connection.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.SurveyPersistence;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Set;

/**
 * SurveySectionDB handles all database operations related to a <code>SurveySection</code> object.
 * 
 * There are tables, needed to store data for every object of this class:
 * <ul>
 * <li><b>OPS_SurveyPage</b>, holding the page number and the questions on this page.</li>
 * <li><b>OPS_SurveyPageAttribute</b>, holding the attributes of the section, such as the title with its
 * background color, font color, font type and font size, and the section texts.</li>
 * </ul>
 * 
 * @see SurveySection
 * @see com.bridalix.survey.persistence.SurveyPersistence
 */
public class SurveySectionDB implements SurveyPersistence {


    //log
    protected static Logger log = Logger.getLogger("com.bridalix.survey.database.SurveySectionDB");

    //SQL statements

    /**
     * The SQL insert statement for the Section table.
     */
    private final static String INSERT_SECTION_SQL = "INSERT INTO OPS_SurveyPage "
            + "(SurveyPageId, FromQuestion, ToQuestion, PageNo, SurveyId) " + "VALUES (?, ?, ?, ?, ?)";
    /**
     * Rewrites the question range and page number of one row, found by its identifier; SurveyId is
     * left as it is.
     */
    private final static String UPDATE_SECTION_SQL = "UPDATE OPS_SurveyPage SET FromQuestion = ?, ToQuestion = ?, PageNo = ? "
            + "WHERE SurveyPageId = ?";
    /**
     * Lowers both ends of the question range of every page at or after the given page number in
     * one survey. With pages 0 (1–3), 1 (4–6) and 2 (7–9), shifting from page 1 gives 1 (3–5) and
     * 2 (6–8), while page 0 keeps 1–3.
     */
    private final static String SHIFT_QUESTIONS_BACK_SQL = "UPDATE OPS_SurveyPage SET FromQuestion = FromQuestion-1, ToQuestion = ToQuestion-1 "
            + "WHERE PageNo >= ? AND SurveyId = ?";
    /**
     * Counterpart of the statement above: adds one to both ends of the range of each page whose
     * number is the given one or higher, within one survey.
     */
    private final static String SHIFT_QUESTIONS_FORWARD_SQL = "UPDATE OPS_SurveyPage SET FromQuestion = FromQuestion+1, ToQuestion = ToQuestion+1 "
            + "WHERE PageNo >= ? AND SurveyId = ?";
    /**
     * Uses a strict '>' so the given page keeps its number. With pages 0 to 4 and n = 2, pages 3
     * and 4 become 2 and 3.
     */
    private final static String SHIFT_PAGE_NUMBERS_BACK_SQL = "UPDATE OPS_SurveyPage " + "SET PageNo = PageNo-1 "
            + "WHERE PageNo > ? AND SurveyId = ?";
    /**
     * Uses '>=', unlike the back shift, so the given page moves too. With pages 0 to 4 and n = 2,
     * pages 2, 3 and 4 become 3, 4 and 5, and number 2 is left free.
     */
    private final static String SHIFT_PAGE_NUMBERS_FORWARD_SQL = "UPDATE OPS_SurveyPage " + "SET PageNo = PageNo+1 "
            + "WHERE PageNo >= ? AND SurveyId = ?";
    /**
     * Removes one page row only; delete removes its attribute rows first, through
     * DELETE_ATTRIBUTES_SQL.
     */
    private final static String DELETE_SECTION_SQL = "DELETE FROM OPS_SurveyPage " + "WHERE SurveyPageId = ?";
    /**
     * Removes every page row of one survey; deleteAll runs it after the survey's attribute rows
     * are gone.
     */
    private final static String DELETE_SECTIONS_SQL = "DELETE FROM OPS_SurveyPage " + "WHERE SurveyId = ?";
    /**
     * Clears the attribute rows of every section of a survey at once, through the SurveyId column
     * that storeAttributes and updateAttribute fill on each row.
     */
    private final static String DELETE_SECTION_ATTRIBUTES_BY_SURVEY_SQL = "DELETE FROM OPS_SurveyPageAttribute "
            + "WHERE SurveyId = ?";

    /**
     * The SQL select statement for the Section table.
     */
    private final static String SELECT_SECTIONS_SQL = "SELECT SurveyPageId, FromQuestion, ToQuestion, PageNo "
            + "FROM OPS_SurveyPage " + "WHERE SurveyId = ? " + "ORDER BY PageNo";
    /**
     * Selects the same columns as SELECT_SECTIONS_SQL, but for one identifier; both exists and
     * load use it.
     */
    private final static String SELECT_SECTION_SQL = "SELECT SurveyPageId, FromQuestion, ToQuestion, PageNo "
            + "FROM OPS_SurveyPage " + "WHERE SurveyPageId = ? ";

    /**
     * The SQL insert statement for the Attribute table.
     */
    private final static String INSERT_ATTRIBUTE_SQL = "INSERT INTO OPS_SurveyPageAttribute "
            + "(SurveyPageAttributeId, AttributeName, " + "\tStringValue, LongValue, BigTextValue, FloatValue, "
            + "SurveyPageId, SurveyId) " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?) ";

    /**
     * The SQL select statement for the Attribute table.
     */
    private final static String SELECT_ATTRIBUTES_SQL = "SELECT SurveyPageAttributeId, AttributeName, StringValue, "
            + "LongValue, BigTextValue, FloatValue, SurveyPageId "
            + "FROM\tOPS_SurveyPageAttribute WHERE SurveyPageId = ? ";

    /**
     * Removes every attribute row of one section; update depends on this before storeAttributes
     * writes the rows again.
     */
    private final static String DELETE_ATTRIBUTES_SQL = "DELETE FROM OPS_SurveyPageAttribute "
            + "WHERE SurveyPageId = ?";

    /**
     * Removes only the rows with one attribute name in one section, so updateAttribute can replace
     * a single value and leave the section's other attributes alone.
     */
    private final static String DELETE_ATTRIBUTE_BY_NAME_SQL = "DELETE FROM OPS_SurveyPageAttribute WHERE AttributeName = ? AND SurveyPageId = ?";

    /**
     * Inserts a new row for the <code>SurveySection</code> object with a newly allocated identifier and stores
     * its attributes.
     * 
     * @param section
     *            - the <code>SurveySection</code> object to be saved in the database. Its identifier is set to
     *            the newly allocated one.
     * @param sectionNo
     *            - the page number of the section within its survey. It is <code>int</code>.
     * @param surveyId
     *            - the ID of the survey, owning this section. It is a <code>long</code> number, unique for
     *            each survey in the system.
     * @throws PersistenceException
     *             if the row has not been created or a database error occurred.
     */
    @Override
    @SneakyThrows
    public void create(SurveySection section, int sectionNo, long surveyId) {

        // Both resources start as null so the finally block can tell which of them were actually
        // opened before a failure.
        PreparedStatement statement = null;
        Connection connection = null;

        try {
            // The same connection is passed to SequenceManager and to storeAttributes, so the
            // identifier, the page row and the attribute rows are all handled through the one
            // connection taken here.
            connection = ConnectionPool2.getConnection();
            // Draws the new page identifier from sequence 17 and puts it into the section before
            // the insert, because storeAttributes reads it back as SurveyPageId for the attribute
            // rows. If the insert fails, the section still carries this identifier.
            long newId = SequenceManager.nextIdWithConnection(connection, 17);
            section.setSectionId(newId);

            // The page row is inserted first; attribute rows refer to it by SurveyPageId.
            statement = connection.prepareStatement(INSERT_SECTION_SQL);

            // set value to the placeholders in the SQL statement
            statement.setLong(1, newId);
            statement.setInt(2, section.getFromQuestion());
            statement.setInt(3, section.getToQuestion());
            // The page number is the caller's sectionNo, not a field of the section; saveAll
            // passes the list index here.
            statement.setInt(4, sectionNo);
            statement.setLong(5, surveyId);

            int count = statement.executeUpdate();

            // An insert that reports any count other than one row is treated as a failure with
            // code 2, and no attributes are stored.
            if (count != 1) {
                throw new PersistenceException(2, "SurveySectionDB.create(): "
                        + "Section " + sectionNo + " has not been created " + "for survey " + surveyId);
            }

            // Runs only once the page row exists. A newly drawn identifier has no attribute rows
            // yet, so storeAttributes, which only inserts, creates no duplicates here.
            storeAttributes(section, surveyId, connection);

        } catch (SQLException ex) {
            // SQL errors are rethrown as PersistenceException. Because of @SneakyThrows this
            // checked exception leaves the method even though the signature does not declare it.
            throw new PersistenceException("SurveySectionDB.create(): " + ex.toString(), statement);
        } finally {
            // The statement is closed before the connection. A close failure is only logged, so it
            // never replaces the exception thrown by the try block.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.create(): " + "Cannot close PreparedStatement\n "
                            + ex.toString());
                }
            }
            // Runs whether the try block succeeded or failed, so every call closes the connection
            // it took, unless taking it failed and it is still null.
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.create(): " + "Cannot close Connection\n" + ex.toString());
                }
            }
        }
    }

    /**
     * Deletes the section with the given identifier together with its attributes.
     * 
     * @param sectionId
     *            - the identifier of the section to be deleted.
     * @throws PersistenceException
     *             if a database error occurred.
     */
    @Override
    @SneakyThrows
    public void delete(long sectionId) {
        // Same resource pattern as create: null markers that the finally block checks before
        // closing.
        PreparedStatement statement = null;
        Connection connection = null;

        try {
            connection = ConnectionPool2.getConnection();
            // Attribute rows are deleted before the page row, both on one connection. If the
            // attribute delete throws, the page row is left in place.
            deleteAttributes(sectionId, connection);

            // delete the section itself
            statement = connection.prepareStatement(DELETE_SECTION_SQL);
            statement.setLong(1, sectionId);
            // The affected row count is ignored, so an identifier without a row finishes without
            // error.
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new PersistenceException("SurveySectionDB.delete(): " + ex.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.delete(): " + "Cannot close PreparedStatement\n"
                            + ex.toString());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.delete(): " + "Cannot close Connection\n" + ex.toString());
                }
            }
        }

    }

    /**
     * Deletes every section of a survey: first all attribute rows carrying the survey's
     * identifier, then all of its page rows. Both deletes run on one connection and ignore the row
     * counts, so a survey without sections passes without error.
     */
    @Override
    @SneakyThrows
    public void deleteAll(long surveyId) {
        PreparedStatement statement = null;
        Connection connection = null;

        try {
            connection = ConnectionPool2.getConnection();

            // delete survey's section attributes
            statement = connection.prepareStatement(DELETE_SECTION_ATTRIBUTES_BY_SURVEY_SQL);
            // Matches attribute rows by SurveyId rather than by page, so one statement covers
            // every section of the survey.
            statement.setLong(1, surveyId);
            statement.executeUpdate();
            // The first statement is closed and the variable cleared before the second one is
            // prepared. If that preparation throws, the finally block then does not close the
            // first statement a second time.
            statement.close();
            statement = null;

            // Page rows are deleted only after their attributes, on the same connection.
            statement = connection.prepareStatement(DELETE_SECTIONS_SQL);
            statement.setLong(1, surveyId);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new PersistenceException("SurveySectionDB.deleteAll(): survey = " + surveyId + ", "
                    + ex.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.deleteAll(): survey = " + surveyId + ", "
                            + "Cannot close PreparedStatement\n" + ex.toString());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.deleteAll(): survey = " + surveyId + ", "
                            + "Cannot close Connection\n" + ex.toString());
                }
            }
        }
    }

    /**
     * Updates the row of the <code>SurveySection</code> object and replaces its attributes: the existing
     * attributes are deleted and stored again. A section without an identifier is created instead.
     * 
     * @param section
     *            - the <code>SurveySection</code> object to be saved in the database.
     * @param sectionNo
     *            - the page number of the section within its survey. It is <code>int</code>.
     * @param surveyId
     *            - the ID of the survey, owning this section. It is a <code>long</code> number, unique for
     *            each survey in the system.
     * @throws PersistenceException
     *             if a database error occurred.
     * 
     */
    @Override
    @SneakyThrows
    public void update(SurveySection section, int sectionNo, long surveyId) {
        // A zero identifier marks a section that was never stored. It is created with a new
        // identifier instead, and the update steps below are skipped.
        if (section.getSectionId() == 0) {
            create(section, sectionNo, surveyId);
            return;
        }

        PreparedStatement statement = null;
        Connection connection = null;

        try {
            connection = ConnectionPool2.getConnection();
            // Old attribute rows are removed before the page row is updated and storeAttributes
            // writes the current set. storeAttributes only inserts, so without this delete every
            // update would duplicate the attribute rows.
            deleteAttributes(section.getSectionId(), connection);

            statement = connection.prepareStatement(UPDATE_SECTION_SQL);

            // set value to the placeholders in the SQL statement
            statement.setInt(1, section.getFromQuestion());
            statement.setInt(2, section.getToQuestion());
            statement.setInt(3, sectionNo);
            // The identifier, not the page number, selects the row, so this same statement can
            // also move the section to a different page.
            statement.setLong(4, section.getSectionId());

            // The row count is not checked here, unlike in create; the attribute rows are inserted
            // for this identifier either way.
            statement.executeUpdate();
            storeAttributes(section, surveyId, connection);
        } catch (SQLException ex) {
            throw new PersistenceException("SurveySectionDB.update(): survey = " + surveyId
                    + ", sectionNo = " + sectionNo + ", " + ex.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.update(): survey = " + surveyId + ", sectionNo = "
                            + sectionNo + ", " + "Cannot close PreparedStatement\n" + ex.toString());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.update(): survey = " + surveyId + ", sectionNo = "
                            + sectionNo + ", " + "Cannot close Connection\n" + ex.toString());
                }
            }
        }
    }

    /**
     * Like update for the page row alone: it rewrites the question range and page number but
     * leaves the attribute rows untouched. A section whose identifier is zero is still created in
     * full, attributes included, through create.
     */
    @Override
    @SneakyThrows
    public void updateRow(SurveySection section, int sectionNo, long surveyId) {
        if (section.getSectionId() == 0) {
            create(section, sectionNo, surveyId);
            return;
        }

        PreparedStatement statement = null;
        Connection connection = null;

        try {
            connection = ConnectionPool2.getConnection();
            // Unlike update, there is no deleteAttributes or storeAttributes call, so the
            // connection serves only this one statement.
            statement = connection.prepareStatement(UPDATE_SECTION_SQL);

            // set value to the placeholders in the SQL statement
            statement.setInt(1, section.getFromQuestion());
            statement.setInt(2, section.getToQuestion());
            statement.setInt(3, sectionNo);
            statement.setLong(4, section.getSectionId());
            // The affected row count is not checked, so an unknown identifier changes nothing and
            // raises no error.
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new PersistenceException("SurveySectionDB.update(): survey = " + surveyId
                    + ", sectionNo = " + sectionNo + ", " + ex.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.update(): survey = " + surveyId + ", sectionNo = "
                            + sectionNo + ", " + "Cannot close PreparedStatement\n" + ex.toString());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.update(): survey = " + surveyId + ", sectionNo = "
                            + sectionNo + ", " + "Cannot close Connection\n" + ex.toString());
                }
            }
        }
    }

    /**
     * Subtracts one from FromQuestion and ToQuestion of every page of the survey numbered
     * sectionNo or higher, in a single UPDATE; pages before sectionNo keep their ranges.
     */
    @Override
    @SneakyThrows
    public void shiftQuestionsBack(int sectionNo, long surveyId) {
        PreparedStatement statement = null;
        Connection connection = null;

        try {
            connection = ConnectionPool2.getConnection();
            statement = connection.prepareStatement(SHIFT_QUESTIONS_BACK_SQL);

            // Parameter 1 is the lowest page number that shifts (inclusive), and parameter 2
            // limits the change to one survey.
            statement.setInt(1, sectionNo);
            statement.setLong(2, surveyId);

            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new PersistenceException("SurveySectionDB.moveSectionOneQuestionUp(): " + "survey = "
                    + surveyId + ", sectionNo = " + sectionNo + ", " + ex.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.moveSectionOneQuestionUp(): survey = " + surveyId
                            + ", sectionNo = " + sectionNo + ", " + "Cannot close PreparedStatement\n"
                            + ex.toString());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.moveSectionOneQuestionUp(): survey = " + surveyId
                            + ", sectionNo = " + sectionNo + ", " + "Cannot close Connection\n"
                            + ex.toString());
                }
            }
        }
    }

    /**
     * Adds one to both ends of the question range of every page of the survey numbered sectionNo
     * or higher. For example, page 2's range 7–9 becomes 8–10, while page 1 keeps 4–6.
     */
    @Override
    @SneakyThrows
    public void shiftQuestionsForward(int sectionNo, long surveyId) {
        PreparedStatement statement = null;
        Connection connection = null;

        try {
            connection = ConnectionPool2.getConnection();
            statement = connection.prepareStatement(SHIFT_QUESTIONS_FORWARD_SQL);

            // Same two parameters as the backward shift: the first page affected, then the survey.
            statement.setInt(1, sectionNo);
            statement.setLong(2, surveyId);

            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new PersistenceException("SurveySectionDB.moveSectionOneQuestionUp(): " + "survey = "
                    + surveyId + ", sectionNo = " + sectionNo + ", " + ex.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.moveSectionOneQuestionUp(): survey = " + surveyId
                            + ", sectionNo = " + sectionNo + ", " + "Cannot close PreparedStatement\n"
                            + ex.toString());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.moveSectionOneQuestionUp(): survey = " + surveyId
                            + ", sectionNo = " + sectionNo + ", " + "Cannot close Connection\n"
                            + ex.toString());
                }
            }
        }
    }

    /**
     * Lowers by one the number of every page of the survey numbered above sectionNo. The page at
     * sectionNo is not changed, so if it still exists it shares its number with the page that
     * moves down.
     */
    @Override
    @SneakyThrows
    public void shiftPageNumbersBack(int sectionNo, long surveyId) {
        PreparedStatement statement = null;
        Connection connection = null;

        try {
            connection = ConnectionPool2.getConnection();
            statement = connection.prepareStatement(SHIFT_PAGE_NUMBERS_BACK_SQL);

            // The strict comparison in the SQL means the page numbered sectionNo itself is
            // excluded from the shift.
            statement.setInt(1, sectionNo);
            statement.setLong(2, surveyId);

            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new PersistenceException("SurveySectionDB.moveSectionOneQuestionUp(): " + "survey = "
                    + surveyId + ", sectionNo = " + sectionNo + ", " + ex.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.moveSectionOneQuestionUp(): survey = " + surveyId
                            + ", sectionNo = " + sectionNo + ", " + "Cannot close PreparedStatement\n"
                            + ex.toString());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.moveSectionOneQuestionUp(): survey = " + surveyId
                            + ", sectionNo = " + sectionNo + ", " + "Cannot close Connection\n"
                            + ex.toString());
                }
            }
        }
    }

    @Override
    public void shiftPageNumbersForward(int sectionNo, long surveyId) throws PersistenceException {
        PreparedStatement statement = null;
        Connection connection = null;

        try {
            connection = ConnectionPool2.getConnection();
            statement = connection.prepareStatement(SHIFT_PAGE_NUMBERS_FORWARD_SQL);

            // The page at sectionNo is included here, because the forward statement uses '>='.
            statement.setInt(1, sectionNo);
            statement.setLong(2, surveyId);

            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new PersistenceException("SurveySectionDB.moveSectionOneQuestionUp(): " + "survey = "
                    + surveyId + ", sectionNo = " + sectionNo + ", " + ex.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.moveSectionOneQuestionUp(): survey = " + surveyId
                            + ", sectionNo = " + sectionNo + ", " + "Cannot close PreparedStatement\n"
                            + ex.toString());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.moveSectionOneQuestionUp(): survey = " + surveyId
                            + ", sectionNo = " + sectionNo + ", " + "Cannot close Connection\n"
                            + ex.toString());
                }
            }
        }
    }

    /**
     * Loads all sections of a survey, ordered by their page number, together with their attributes.
     * 
     * @param surveyId
     *            - the identifier of the survey, for which the sections will be loaded.
     * @param connection
     *            - the connection to use. If it is <code>null</code>, a connection is opened and closed by this
     *            method.
     * @return - the list of the sections that belong to the survey.
     * @throws PersistenceException
     *             if a database error occurred.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<SurveySection> loadSections(long surveyId, Connection connection)
            throws PersistenceException {
        PreparedStatement statement = null;
        ResultSet results = null;
        SurveySection surveySection;
        // Records whether this method opened the connection, so that it closes only a connection
        // it owns and leaves a caller's connection open.
        boolean shouldCloseConnection = false;

        // Starts with room for ten sections and grows as needed; a survey without pages yields an
        // empty list, not null.
        ArrayList<SurveySection> sections = new ArrayList<SurveySection>(10);

        try {
            if (connection == null) {
                shouldCloseConnection = true;
                // Only when the caller passes null is a connection taken from the pool.
                connection = ConnectionPool2.getConnection();
            }

            statement = connection.prepareStatement(SELECT_SECTIONS_SQL);

            // set the value for placeholder
            statement.setLong(1, surveyId);

            results = statement.executeQuery();

            // Rows arrive ordered by PageNo, so the list index follows page order. The page number
            // (column 4) is selected but is not stored in the section.
            while (results.next()) {
                // The section is built from its identifier, FromQuestion and ToQuestion, and is
                // added to the list before its attributes are loaded; the list holds the same
                // object, so the attributes still reach it.
                surveySection = new SurveySection(results.getLong(1), results.getInt(2), results.getInt(3));
                sections.add(surveySection);
                // Attributes are read through the same connection for each row, so a survey with n
                // pages runs n + 1 queries.
                loadAttributes(surveySection, connection);
            }
        } catch (SQLException ex) {
            throw new PersistenceException("SurveySectionDB.loadSurveySections(): survey = " + surveyId
                    + ", " + ex.toString(), statement);
        } finally {
            if (results != null) {
                try {
                    results.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.loadSurveySections(): survey = " + surveyId + ", "
                            + "Cannot close ResultSet \n" + ex.toString());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.loadSurveySections(): survey = " + surveyId + ", "
                            + "Cannot close PreparedStatement\n" + ex.toString());
                }
            }
            // Guarded by shouldCloseConnection, so a connection passed in by the caller stays open
            // for its further use.
            if (shouldCloseConnection && connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.loadSurveySections(): survey = " + surveyId + ", "
                            + "Cannot close Connection\n" + ex.toString());
                }
            }
        }

        return sections;
    }

    /**
     * Reports whether a page row with the given identifier exists, by running the single-section
     * select and checking for a first row; no attributes are read. The connection is taken from
     * the pool and closed here.
     */
    @SneakyThrows
    public boolean exists(long surveySectionId) {
        PreparedStatement statement = null;
        ResultSet results = null;
        Connection connection = null;

        try {
            connection = ConnectionPool2.getConnection();

            statement = connection.prepareStatement(SELECT_SECTION_SQL);

            // set the value for placeholder
            statement.setLong(1, surveySectionId);

            results = statement.executeQuery();

            // The return happens inside try, so the finally block still closes the result set,
            // statement and connection before the boolean reaches the caller.
            if (results.next()) {
                return true;
            }

            return false;
        } catch (SQLException ex) {
            throw new PersistenceException("SurveySectionDB.load(): surveySectionId = " + surveySectionId
                    + ", " + ex.toString(), statement);
        } finally {
            if (results != null) {
                try {
                    results.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.load(): surveySectionId = " + surveySectionId + ", "
                            + "Cannot close ResultSet \n" + ex.toString());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.load(): surveySectionId = " + surveySectionId + ", "
                            + "Cannot close PreparedStatement\n" + ex.toString());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.load(): surveySectionId = " + surveySectionId + ", "
                            + "Cannot close Connection\n" + ex.toString());
                }
            }
        }
    }

    /**
     * Loads one section by identifier, together with its attributes, or returns null when no row
     * matches. Unlike loadSections, it always takes and closes a connection of its own.
     */
    public SurveySection load(long surveySectionId) throws PersistenceException {
        PreparedStatement statement = null;
        ResultSet results = null;
        SurveySection surveySection = null;
        Connection connection = null;

        try {
            connection = ConnectionPool2.getConnection();
            statement = connection.prepareStatement(SELECT_SECTION_SQL);
            // set the value for placeholder
            statement.setLong(1, surveySectionId);

            results = statement.executeQuery();
            // A loop rather than a single next(): if several rows came back, each would load its
            // attributes and the last one would be returned.
            while (results.next()) {
                surveySection = new SurveySection(results.getLong(1), results.getInt(2), results.getInt(3));
                // Attributes are loaded on this method's connection while the section result set
                // is still open.
                loadAttributes(surveySection, connection);
            }
        } catch (SQLException ex) {
            throw new PersistenceException("SurveySectionDB.load(): surveySectionId = " + surveySectionId
                    + ", " + ex.toString(), statement);
        } finally {
            if (results != null) {
                try {
                    results.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.load(): surveySectionId = " + surveySectionId + ", "
                            + "Cannot close ResultSet \n" + ex.toString());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.load(): surveySectionId = " + surveySectionId + ", "
                            + "Cannot close PreparedStatement\n" + ex.toString());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException ex) {
                    log.warn("SurveySectionDB.load(): surveySectionId = " + surveySectionId + ", "
                            + "Cannot close Connection\n" + ex.toString());
                }
            }
        }
        // Still null here when the query matched no row.
        return surveySection;
    }

    /**
     * Replaces all sections of a survey: it deletes every page and attribute row of the survey,
     * then creates the list's sections in order. Each section receives a new identifier, so
     * identifiers held from before the call no longer match. The raw ArrayList must hold only
     * SurveySection objects, or the cast throws ClassCastException.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void saveAll(ArrayList sections, long surveyId) {
        // Runs before any create, so no old rows of the survey remain. If a later create fails,
        // the sections created before it stay stored.
        deleteAll(surveyId);
        for (int i = 0; i < sections.size(); i++) {
            SurveySection s = (SurveySection) sections.get(i);
            // The list index becomes the page number: a list of three sections is stored as pages
            // 0, 1 and 2.
            create(s, i, surveyId);
        }
    }

    /**
     * Update a single section attribute.
     * 
     * @param section
     *            - the section holding the new value of the attribute.
     * @param attributeName
     *            - the name of the attribute to be replaced.
     * @param surveyId
     *            - the ID of the survey, owning this section.
     * @throws PersistenceException
     *             if a database error occurred.
     */
    @Override
    public void updateAttribute(SurveySection section, String attributeName, long surveyId)
            throws PersistenceException {
        PreparedStatement statement = null;
        Connection connection = null;

        try {
            connection = ConnectionPool2.getConnection();

            // delete current attribute

            statement = connection.prepareStatement(DELETE_ATTRIBUTE_BY_NAME_SQL);
            // Removes every row with this name for the section before inserting one new row, so a
            // successful call leaves exactly one row with this name.
            statement.setString(1, attributeName);
            statement.setLong(2, section.getSectionId());
            statement.execute();
            statement.close();
            // Cleared after closing so the finally block does not close the delete statement again
            // if preparing the insert fails.
            statement = null;

            // insert the new value

            statement = connection.prepareStatement(INSERT_ATTRIBUTE_SQL);

            // The attribute identifier comes from sequence 45, the same sequence storeAttributes
            // uses for its rows.
            statement.setLong(1, SequenceManager.nextIdWithConnection(connection, 45));
            statement.setString(2, attributeName);
            // Every value column starts empty (null strings, zero numbers); the branch below fills
            // only the column its attribute uses.
            statement.setString(3, null);
            statement.setLong(4, 0);
            statement.setString(5, null);
            statement.setDouble(6, 0);
            // Names are matched exactly and case-sensitively. The flags pageBreak,
            // randomQuestionOrder and isUpToDate are stored as the strings "true" or "false" in
            // StringValue, which is how loadAttributes reads them back.
            if (attributeName.equals("pageBreak")) {
                statement.setString(3, section.getPageBreak() + "");
            } else if (attributeName.equals("title")) {
                statement.setString(3, section.getTitle());
            } else if (attributeName.equals("titleBgColor")) {
                statement.setString(3, section.getTitleBgColor());
            } else if (attributeName.equals("titleColor")) {
                statement.setString(3, section.getTitleColor());
            } else if (attributeName.equals("titleFont")) {
                statement.setString(3, section.getTitleFont());
            } else if (attributeName.equals("titleSize")) {
                // The title size is the only value here that goes to LongValue; StringValue stays
                // null.
                statement.setLong(4, section.getTitleSize());
            } else if (attributeName.equals("randomQuestionOrder")) {
                statement.setString(3, section.getRandomQuestionOrder() + "");
            } else if (attributeName.equals("isUpToDate")) {
                statement.setString(3, section.isUpToDate() + "");
            } else {

                // text
                String text = section.getAttribute(attributeName);
                // Any other name is looked up among the section's custom attributes. When there is
                // no value, a row with a null StringValue is still inserted.
                if (text != null) {
                    statement.setString(3, text); // stored as String
                }
            }
            // Parameters 7 and 8 link the new row to both the section and the survey, as
            // storeAttributes does, so deleteAll and deleteAttributes remove it too.
            statement.setLong(7, section.getSectionId());
            statement.setLong(8, surveyId);
            statement.execute();

        } catch (SQLException ex) {
            throw new PersistenceException("SurveySectionDB.updateAttribute(): " + "surveyId = " + surveyId
                    + ", attributeName = " + attributeName + ", " + ex.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    log.warn("SurveySectionDB.updateAttribute(): " + "surveyId = " + surveyId
                            + ", attributeName = " + attributeName + ", "
                            + "Cannot close PrepareStatement.\n" + e.getMessage());
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    log.warn("SurveySectionDB.updateAttribute(): " + "surveyId = " + surveyId
                            + ", attributeName = " + attributeName + ", " + "Cannot close Connection\n"
                            + e.getMessage());
                }
            }
        }
    }

    // accepts a connection
    private void loadAttributes(SurveySection surveySection, Connection connection)
            throws PersistenceException {
        // Fills the given section from its attribute rows on the caller's connection and leaves
        // that connection open; only the statement and result set are closed here.
        PreparedStatement statement = null;
        ResultSet results = null;

        try {
            statement = connection.prepareStatement(SELECT_ATTRIBUTES_SQL);
            statement.setLong(1, surveySection.getSectionId());
            results = statement.executeQuery();
            while (results.next()) {
                // The name decides which column holds the value. Flags and title fields use
                // StringValue (column 3), titleSize uses LongValue (column 4), and sectionText
                // uses LongValue as the text's index, with the text in BigTextValue (column 5).
                String attrName = results.getString(2);
                if (attrName.equals("pageBreak")) {
                    // The flag becomes true only when the stored string is exactly "true". The
                    // StringValue of a flag row must not be null, because equals is called on it.
                    surveySection.setPageBreak(results.getString(3).equals("true"));
                } else if (attrName.equals("title")) {
                    surveySection.setTitle(results.getString(3));
                } else if (attrName.equals("titleBgColor")) {
                    surveySection.setTitleBgColor(results.getString(3));
                } else if (attrName.equals("titleColor")) {
                    surveySection.setTitleColor(results.getString(3));
                } else if (attrName.equals("titleFont")) {
                    surveySection.setTitleFont(results.getString(3));
                } else if (attrName.equals("titleSize")) {
                    // The size is read as an int from the long column that storeAttributes writes.
                    surveySection.setTitleSize(results.getInt(4));
                } else if (attrName.equals("randomQuestionOrder")) {
                    surveySection.setRandomQuestionOrder(results.getString(3).equals("true"));
                } else if (attrName.equals("sectionText")) {
                    String text = results.getString(5);
                    // Null or empty texts are skipped, so a sectionText row without text leaves
                    // that index unset.
                    if (!Utilities.isNullOrEmpty(text)) {
                        // Example: a row with LongValue 2 and BigTextValue "Welcome" sets the
                        // section's text at index 2.
                        surveySection.setSectionText(results.getInt(4), text);
                    }
                } else if (attrName.equals("isUpToDate")) {
                    surveySection.setIsUpToDate(results.getString(3).equals("true"));
                } else {
                    // Any unrecognized name becomes a custom attribute holding its StringValue;
                    // storeAttributes writes these back in its custom-attribute loop.
                    surveySection.setAttribute(attrName, results.getString(3));
                }
            }
        } catch (SQLException ex) {
            throw new PersistenceException("SurveySectionDB.loadSurveySectionAttributes(): "
                    + "SurveySectionId = " + surveySection.getSectionId() + ", " + ex.toString(), statement);
        } finally {
            if (results != null) {
                try {
                    results.close();
                } catch (Exception e) {
                    log.warn("SurveySectionDB.loadSurveySectionAttributes(): " + "SurveySectionId = "
                            + surveySection.getSectionId() + ", " + "Cannot close ResultSet\n: "
                            + e.getMessage());
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    log.warn("SurveySectionDB.loadSurveySectionAttributes(): " + "SurveySectionId = "
                            + surveySection.getSectionId() + ", " + "Cannot close PreparedStatement\n: "
                            + e.getMessage());
                }
            }
        }
    }

    /**
     * Stores the attributes of a survey section. These attributes are:
     * <ul>
     * <li>Page break property, if it is off.</li>
     * <li>The custom attributes of the section.</li>
     * <li>Section texts, if present.</li>
     * <li>Title, its background color and its color, if present.</li>
     * <li>Title font and size, if they differ from Arial and 12.</li>
     * <li>Random question order, if it is on.</li>
     * <li>Up-to-date flag, if it is off.</li>
     * </ul>
     * 
     * @param section
     *            - the section whose attributes are stored.
     * @param surveyId
     *            - the identifier of the survey that holds the current section.
     * @param connection
     *            - the connection to use.
     * 
     * @throws PersistenceException
     *             if the attributes cannot be stored and error has occur in the database.
     */
    private void storeAttributes(SurveySection section, long surveyId, Connection connection)
            throws PersistenceException {
        // The debug text is built only when debug logging is on.
        if (log.isDebugEnabled())
            log.debug("storing section for questions " + section.getFromQuestion() + "-"
                    + section.getToQuestion() + ", survey = " + surveyId + ", sectionId = "
                    + section.getSectionId());

        PreparedStatement statement = null;

        try {
            // we deleted these attributes right before anyway.
            if (log.isDebugEnabled())
                log.debug("SurveySectionDB.storeSurveySectionAttributes(): Attributes were deleted, " + "surveyId = " + surveyId + ", surveySectionId = "
                        + section.getSectionId());

            // One prepared insert is reused for every attribute row. Bound parameters stay in
            // place between executions, so a column that a block below does not set keeps the
            // value bound by the block before it.
            statement = connection.prepareStatement(INSERT_ATTRIBUTE_SQL);

            // Defaults for the value columns, and the two owner columns, which stay the same for
            // every row of this section.
            statement.setString(3, null);
            statement.setLong(4, 0);
            statement.setString(5, null);
            statement.setDouble(6, 0);
            statement.setLong(7, section.getSectionId());
            statement.setLong(8, surveyId);
            boolean pageBreak = section.getPageBreak();
            // pageBreak is stored only when it is false. When the section is loaded, a missing row
            // means setPageBreak is never called.
            if (!pageBreak) {
                statement.setLong(1, SequenceManager.nextIdWithConnection(connection, 45));
                statement.setString(2, "pageBreak");
                statement.setString(3, pageBreak + "");
                statement.setLong(4, 0);
                statement.setString(5, null);
                statement.setDouble(6, 0);
                statement.execute();
            }

            // and store all new
            for (String name : (Set<String>) section.getAttributes().keySet()) {
                String value = section.getAttribute(name);
                statement.setLong(1, SequenceManager.nextIdWithConnection(connection, 45));
                statement.setString(2, name);
                statement.setString(3, value);
                statement.execute();
            }

            // Each non-empty text gets its own row, with its list index in LongValue and the text
            // in BigTextValue. For example, texts "Intro", "" and "End" produce rows with indexes
            // 0 and 2 only, and loadAttributes puts them back at those indexes.
            for (int i = 0; i < section.getSectionTexts().size(); i++) {
                String text = section.getSectionText(i);

                if (!Utilities.isNullOrEmpty(text)) {
                    statement.setLong(1, SequenceManager.nextIdWithConnection(connection, 45));
                    statement.setString(2, "sectionText");
                    // StringValue is cleared because the custom-attribute loop may have left a
                    // value bound in column 3.
                    statement.setString(3, null);
                    statement.setLong(4, i);
                    statement.setString(5, text);
                    statement.execute();
                }
            }

            // store SurveySections's specific properties
            statement.setString(5, null);
            statement.setLong(4, 0);

            // save section page title
            String title = section.getTitle();
            // Title, background color and color are stored only when non-empty; each of these rows
            // binds just the identifier, name and StringValue and relies on the resets above.
            if (!Utilities.isNullOrEmpty(title)) {
                statement.setLong(1, SequenceManager.nextIdWithConnection(connection, 45));
                statement.setString(2, "title");
                statement.setString(3, title);
                statement.execute();
            }

            // section page titlebg color
            String titleBgColor = section.getTitleBgColor();
            if (!Utilities.isNullOrEmpty(titleBgColor)) {
                statement.setLong(1, SequenceManager.nextIdWithConnection(connection, 45));
                statement.setString(2, "titleBgColor");
                statement.setString(3, titleBgColor);
                statement.execute();
            }

            // section page title color
            String titleColor = section.getTitleColor();
            if (!Utilities.isNullOrEmpty(titleColor)) {
                statement.setLong(1, SequenceManager.nextIdWithConnection(connection, 45));
                statement.setString(2, "titleColor");
                statement.setString(3, titleColor);
                statement.execute();
            }

            // section page title font
            String titleFont = section.getTitleFont();
            // The font is written only when it differs from "Arial", and the size only when it is
            // not 12; loadAttributes calls these setters only for rows that exist. titleFont must
            // not be null, because equals is called on it.
            if (!titleFont.equals("Arial")) {
                statement.setLong(1, SequenceManager.nextIdWithConnection(connection, 45));
                statement.setString(2, "titleFont");
                statement.setString(3, titleFont);
                statement.execute();
            }

            // section page title size
            if (section.getTitleSize() != 12) {
                statement.setLong(1, SequenceManager.nextIdWithConnection(connection, 45));
                statement.setString(2, "titleSize");
                // StringValue is cleared for the size row, whose value sits in LongValue;
                // otherwise a string bound by an earlier row would be stored with it.
                statement.setString(3, null);
                statement.setLong(4, section.getTitleSize());
                statement.execute();
            }

            // LongValue is reset after a possible size row, so the flag rows below store 0 there;
            // FloatValue is bound to 0 again, the value it has held since the start.
            statement.setLong(4, 0);
            statement.setDouble(6, 0);

            // randomQuestionOrder is stored only when true and isUpToDate only when false, each as
            // the string form of the boolean. A section with random order off that is up to date
            // produces neither row.
            if (section.getRandomQuestionOrder()) {
                statement.setLong(1, SequenceManager.nextIdWithConnection(connection, 45));
                statement.setString(2, "randomQuestionOrder");
                statement.setString(3, section.getRandomQuestionOrder() + "");
                statement.execute();
            }

            if (!section.isUpToDate()) {
                statement.setLong(1, SequenceManager.nextIdWithConnection(connection, 45));
                statement.setString(2, "isUpToDate");
                statement.setString(3, section.isUpToDate() + "");
                statement.execute();
            }
            log.debug("SurveySectionDB.storeSurveySectionAttributes(): Attributes were successfully stored");

        } catch (SQLException ex) {
            // A SQL failure stops the remaining inserts; rows already inserted by this call are
            // not removed here.
            throw new PersistenceException("SurveySectionDB.storeSurveySectionAttributes(): surveyId = "
                    + surveyId + ", surveySectionId = " + section.getSectionId() + ", " + ex.toString(),
                    statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    log.warn("SurveySectionDB.storeSurveySectionAttributes(): " + "surveyId = " + surveyId
                            + ", surveySectionId = " + section.getSectionId() + ", "
                            + "Cannot close PreparedStatement\n: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Deletes all the attributes of a section.
     * 
     * @param sectionId
     *            - the identifier of the section whose attributes are deleted. It is <code>long</code>.
     * @param connection
     *            - the connection to use.
     * @throws PersistenceException
     *             if the attributes cannot be deleted.
     */
    private void deleteAttributes(long sectionId, Connection connection) throws PersistenceException {
        // Runs on the caller's connection and closes only its own statement, leaving the
        // connection open for the next steps of update or delete.
        PreparedStatement statement = null;

        try {
            statement = connection.prepareStatement(DELETE_ATTRIBUTES_SQL);
            statement.setLong(1, sectionId);
            // The result of execute is ignored, so a section without attribute rows is not an
            // error.
            statement.execute();
        } catch (SQLException ex) {
            throw new PersistenceException(
                    "SurveySectionDB.deleteSurveySectionAttributes(): " + "surveySectionId = " + sectionId
                            + ", " + ex.toString(), statement);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                    log.warn("SurveySectionDB.deleteSurveySectionAttributes(): " + "surveySectionId = "
                            + sectionId + ", " + "Cannot close PreparedStatement\n: " + e.getMessage());
                }
            }
        }
    }

}
