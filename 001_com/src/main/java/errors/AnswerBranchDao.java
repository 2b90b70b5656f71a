/*
 * Declares the write operations for a TextQuestion's branch and its RangeTarget references; every
 * method works on a Connection the caller passes in and reports failure as this package's
 * SurveyException.
 */
package errors;

import com.bridalix.survey.business.RangeTarget;
import com.bridalix.survey.business.TextQuestion;

import java.sql.Connection;

public interface AnswerBranchDao {
    public void insertAnswerBranch(TextQuestion q, Connection conn) throws SurveyException;

    public void updateAnswerBranch(TextQuestion q, Connection conn) throws SurveyException;

    /**
     * Reference rows are addressed by a branch id plus a RangeTarget, and deleteAnswerBranchRef
     * takes the same pair.
     */
    public void insertAnswerBranchRef(long branchId, RangeTarget ref, Connection conn) throws SurveyException;

    public void removeAnswerRows(long questionId, Connection conn) throws SurveyException;

    public void insertAnswerRow(long questionId, long langId, Connection conn) throws SurveyException;

    public void deleteAnswerBranchRef(long branchId, RangeTarget ref, Connection conn) throws SurveyException;

    public void resetAnswerBranch(long questionId, Connection conn) throws SurveyException;

    public void clearAnswerBranch(TextQuestion q, Connection conn) throws SurveyException;
}
