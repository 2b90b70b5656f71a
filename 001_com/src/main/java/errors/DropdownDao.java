/*
 * Declares persistence operations for Dropdown objects; saveDropdown is the only one without a
 * Connection parameter, and the others run on a Connection the caller supplies.
 */
package errors;

import com.bridalix.survey.business.Dropdown;

import java.sql.Connection;

public interface DropdownDao {
    public void saveDropdown(Dropdown drop) throws SurveyException;

    public void updateDropdown(Dropdown drop, Connection conn) throws SurveyException;

    /**
     * insertDropdown and removeDropdownItem both address an entry by question id plus an int
     * index.
     */
    public void insertDropdown(Dropdown drop, long questionId, int index, Connection conn) throws SurveyException;

    public Dropdown findDropdown(long l, Connection conn) throws SurveyException;

    public void removeDropdownItem(long questionId, int index, Connection conn) throws SurveyException;

    public void deleteDropdown(long questionId, Connection conn) throws SurveyException;
}
