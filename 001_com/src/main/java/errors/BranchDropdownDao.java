/*
 * Declares the write operations for a QuestionDropdown's branch rows and their BranchDropdown
 * references; each method takes a Connection from the caller instead of opening one, and reports
 * failure as this package's SurveyException.
 */
package errors;

import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.QuestionDropdown;

import java.sql.Connection;

public interface BranchDropdownDao {
    public void clearDropdownBranch(QuestionDropdown q, Connection conn) throws SurveyException;

    public void insertDropdownBranch(QuestionDropdown q, Connection conn) throws SurveyException;

    public void insertDropdownRow(long id, long langId, Connection conn) throws SurveyException;

    public void removeDropdownBranches(long questionId, Connection conn) throws SurveyException;

    public void updateDropdownBranch(QuestionDropdown q, Connection conn) throws SurveyException;

    /**
     * insertDropdownBranchRef and deleteDropdownBranchRef take the same pair of id and
     * BranchDropdown.
     */
    public void insertDropdownBranchRef(long id, BranchDropdown branch, Connection conn) throws SurveyException;

    public void deleteDropdownBranchRef(long id, BranchDropdown branch, Connection conn) throws SurveyException;

    public void resetDropdownBranch(long questionId, Connection conn) throws SurveyException;
}
