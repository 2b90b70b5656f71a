/*
 * Declares write operations for a QuestionRating's rows and BranchRating references; each method
 * runs on a Connection the caller supplies and reports failure as this package's SurveyException.
 */
package errors;

import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.QuestionRating;

import java.sql.Connection;

public interface RatingBranchDao {
    public void clearRating(QuestionRating q, Connection conn) throws SurveyException;

    public void insertRating(QuestionRating q, Connection conn) throws SurveyException;

    /**
     * insertRatingBranch and deleteRatingBranch take the same pair of id and BranchRating.
     */
    public void insertRatingBranch(long id, BranchRating branch, Connection conn) throws SurveyException;

    public void removeRatingRows(long questionId, Connection conn) throws SurveyException;

    public void insertRatingRow(long id, long langId, Connection conn) throws SurveyException;

    public void updateRating(QuestionRating q, Connection conn) throws SurveyException;

    public void deleteRatingBranch(long id, BranchRating branch, Connection conn) throws SurveyException;

    public void resetRating(long questionId, Connection conn) throws SurveyException;
}
