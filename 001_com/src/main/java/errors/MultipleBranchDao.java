/*
 * Declares write operations for a QuestionMultiple's rows and BranchMultiple references; each
 * method runs on a Connection the caller supplies and reports failure as this package's
 * SurveyException.
 */
package errors;

import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.QuestionMultiple;

import java.sql.Connection;

public interface MultipleBranchDao {
    public void updateMultiple(QuestionMultiple q, Connection conn) throws SurveyException;

    public void insertMultiple(QuestionMultiple q, Connection conn) throws SurveyException;

    public void insertMultipleRow(long id, long langId, Connection conn) throws SurveyException;

    /**
     * insertMultipleBranch and deleteMultipleBranch take the same pair of id and BranchMultiple.
     */
    public void insertMultipleBranch(long id, BranchMultiple branch, Connection conn) throws SurveyException;

    public void deleteMultipleBranch(long id, BranchMultiple branch, Connection conn) throws SurveyException;

    public void clearMultiple(QuestionMultiple q, Connection conn) throws SurveyException;

    public void removeMultipleRows(long id, Connection conn) throws SurveyException;

    public void resetMultiple(long questionId, Connection conn) throws SurveyException;
}
