/*
 * Builds a dynamic SQL query from a set of filters, each made of a question type, a question id
 * and a list of values. push and pop maintain three parallel stacks that must stay the same
 * height. buildSql walks the stacks from bottom to top and assembles the text, giving each filter
 * its own table alias, and createStatement prepares that text and binds every value in the same
 * order. Question ids are written into the SQL text itself, while the values are bound as
 * parameters.
 */
package app.survey.store;

import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Stack;

/**
 *  Builds a prepared statement from a stack of question/value filters.
 */
public class ResponseQueryBuilder {
  protected static Logger logger = Logger.getLogger(Strings.StringTable.get(291625));

  /**
   * These three stacks run in parallel: entry i of each belongs to the same push. Stack extends
   * Vector, so get(i) counts from the bottom, and index 0 is the first filter pushed.
   */
  Stack types = new Stack();
  Stack ids = new Stack();
  Stack valueLists = new Stack();

  private final static String AND_OPERATOR = "AND";
  private final static String OR_OPERATOR = "OR";
  private final static String MULTIPLE_OPTION_TABLE = "OPS_ResponseMultipleOption";
  private final static String RATING_TABLE = "OPS_ResponseRating";
  private final static String DROPDOWN_TABLE = "OPS_ResponseDropdown";
  private final static String RESPONDENT_TABLE = "OPS_Respondent";
  private final static String VALUE_COLUMN = "Value";
  private final static String OPTION_INDEX_COLUMN = "OptionIndex";
  private final static String TEXT_VALUE_COLUMN = "TextValue";
  private final static String RESPONDENT_ID_COLUMN = "RespondentId";
  private final static String QUESTION_ID_COLUMN = "QuestionId";

  public ResponseQueryBuilder() {
  }

  /**
   *  Adds a question/value tuple of data to the sql statement under construction.
   *
   *  @param type the question type.
   *  @param id the question id.
   *  @param values an ArrayList of values, Integers or Strings
   */
  public void push(int type, long id, ArrayList values) {

    // Only types 1, 3 and 5 are accepted, which is why the switch in buildSql has no default. The
    // values list is stored by reference, so changing it after push changes the SQL and bindings
    // built later.
    if (type != 3 && type != 1 && type != 5)
      throw new IllegalArgumentException(Strings.StringTable.get(292009));

    types.push(new Integer(type));
    ids.push(new Long(id));
    valueLists.push(values);
  }

  /**
   * With nothing pushed, the first pop throws EmptyStackException before any stack is changed.
   */
  public void pop() {
    types.pop();
    ids.pop();
    valueLists.pop();
  }

  public PreparedStatement createStatement(Connection conn) throws SQLException {

    // A missing connection returns null before any SQL is built.
    if (conn == null)
      return null;

    String sql = buildSql();

    if (logger.isDebugEnabled())
      logger.debug(Strings.StringTable.get(291903) + sql);

    PreparedStatement ps = null;

    try {
      ps = conn.prepareStatement(sql);

      // values of every type but 5 are integers
      int count = 1;
      // Parameters are numbered across all filters in push order. For example, a type 1 filter
      // with values [4, 9] followed by a type 5 filter with ["x"] binds 4 and 9 as ints at
      // positions 1 and 2 and "x" as a string at position 3. This numbering follows the one entry
      // per value that append writes.
      for(int i = 0; i < types.size(); i++) {
        int qtype = ((Integer)types.get(i)).intValue();
        ArrayList values = (ArrayList)valueLists.get(i);

        for(int j = 0; j < values.size(); j++) {
          // type 5 values are strings
          if (qtype == 5) {
            String value = (String)values.get(j);
            ps.setString(count++, value);
          }
          else {
            // In a filter of any type but 5, a list holding anything but Integers fails here with
            // ClassCastException, which is not caught as an SQLException.
            int value = ((Integer)values.get(j)).intValue();
            ps.setInt(count++, value);
          }
        }
      }
    }
    catch(SQLException e) {
      // The error is logged together with the generated SQL, then rethrown to the caller.
      logger.error(Strings.StringTable.get(291957) + e.getMessage() + Strings.StringTable.get(291996) + sql);
      throw e;
    }

    return ps;
  }

  /**
   *  Builds the sql statement for the pushed questions, or null if none were pushed.
   */
  public String buildSql() {
    // With no filters pushed there is no SQL, and the caller receives null.
    if (valueLists.size() == 0)
      return null;

    StringBuffer selectClause = new StringBuffer(Strings.StringTable.get(291675));
    selectClause.append(Strings.StringTable.get(291722));
    selectClause.append(Strings.StringTable.get(2851));
    String baseAlias = Strings.StringTable.get(291737);
    selectClause.append(baseAlias);
    selectClause.append(Strings.StringTable.get(215911));
    selectClause.append(Strings.StringTable.get(2851));

    StringBuffer whereClause = new StringBuffer(Strings.StringTable.get(291742));
    whereClause.append(baseAlias);
    whereClause.append(Strings.StringTable.get(27870));
    whereClause.append(Strings.StringTable.get(291777));
    whereClause.append(Strings.StringTable.get(2851));
    whereClause.append(Strings.StringTable.get(3100));
    whereClause.append(Strings.StringTable.get(2851));
    whereClause.append(Strings.StringTable.get(291790));
    whereClause.append(Strings.StringTable.get(27870));
    whereClause.append(Strings.StringTable.get(291777));

    StringBuffer optionClause = new StringBuffer();
    StringBuffer textValueClause = new StringBuffer();

    for(int i = 0; i < types.size(); i++) {

      // Each filter's alias is a fixed prefix plus its stack index, so three filters get suffixes
      // 0, 1 and 2 and no two filters share an alias.
      String tableAlias = Strings.StringTable.get(3030) + i;

      int qtype = ((Integer)types.get(i)).intValue();

      selectClause.append(Strings.StringTable.get(2851));

      whereClause.append(Strings.StringTable.get(2851));
      whereClause.append(Strings.StringTable.get(291793));
      whereClause.append(Strings.StringTable.get(2851));

      // Each type chooses its own select fragment and the column that append writes into each
      // value entry.
      switch(qtype) {
        case 1:
          selectClause.append(Strings.StringTable.get(291797));
          append(whereClause, i, tableAlias, Strings.StringTable.get(291816));
        break;

        case 3:
          selectClause.append(Strings.StringTable.get(291822));
          append(whereClause, i, tableAlias, Strings.StringTable.get(291849));
        break;

        case 5:
          selectClause.append(Strings.StringTable.get(291861));
          append(whereClause, i, tableAlias, Strings.StringTable.get(291882));
        break;
      }

      selectClause.append(Strings.StringTable.get(2851));
      selectClause.append(tableAlias);
      selectClause.append(Strings.StringTable.get(215911));

      // optionClause gains a fragment that ends in this filter's question id, appended as the
      // Long's text rather than bound. textValueClause gains a fragment that ends in this filter's
      // alias.
      optionClause.append(Strings.StringTable.get(2851));
      optionClause.append(Strings.StringTable.get(291793));
      optionClause.append(Strings.StringTable.get(2851));
      optionClause.append(tableAlias);
      optionClause.append(Strings.StringTable.get(27870));
      optionClause.append(Strings.StringTable.get(291892));
      optionClause.append(Strings.StringTable.get(2851));
      optionClause.append(Strings.StringTable.get(3100));
      optionClause.append(Strings.StringTable.get(2851));
      optionClause.append(ids.get(i));

      textValueClause.append(Strings.StringTable.get(2851));
      textValueClause.append(Strings.StringTable.get(291793));
      textValueClause.append(Strings.StringTable.get(2851));
      textValueClause.append(Strings.StringTable.get(291790));
      textValueClause.append(Strings.StringTable.get(27870));
      textValueClause.append(Strings.StringTable.get(291777));
      textValueClause.append(Strings.StringTable.get(2851));
      textValueClause.append(Strings.StringTable.get(3100));
      textValueClause.append(Strings.StringTable.get(2851));
      textValueClause.append(tableAlias);
      textValueClause.append(Strings.StringTable.get(27870));
      textValueClause.append(Strings.StringTable.get(291777));
    }

    // drop the trailing separator
    selectClause.delete(selectClause.length() - 1, selectClause.length());

    // The four parts are joined in a fixed order, so the value entries that append writes into the
    // where part come before the per-filter id and alias fragments.
    return selectClause.toString() + whereClause.toString() + optionClause.toString() + textValueClause.toString();
  }

  /**
   * Writes one entry per value for a single filter, each naming the alias and col. A separator
   * fragment goes between neighbouring entries but not after the last, and an opening and a
   * closing fragment frame the whole list. For example, three values give three entries and two
   * separators, and an empty list leaves only the two framing fragments.
   */
  private void append(StringBuffer whereClause, int index, String tableAlias, String col) {
    ArrayList values = (ArrayList)valueLists.get(index);

    whereClause.append(Strings.StringTable.get(214635));

    for(int i = 0; i < values.size(); i++) {
      whereClause.append(tableAlias);
      whereClause.append(Strings.StringTable.get(27870));
      whereClause.append(col);
      whereClause.append(Strings.StringTable.get(2851));
      whereClause.append(Strings.StringTable.get(3100));
      whereClause.append(Strings.StringTable.get(2851));
      whereClause.append(Strings.StringTable.get(3205));

      if (i < values.size() - 1) {
        whereClause.append(Strings.StringTable.get(2851));
        whereClause.append(Strings.StringTable.get(291672));
        whereClause.append(Strings.StringTable.get(2851));
      }
    }

    whereClause.append(Strings.StringTable.get(214637));
  }
}
