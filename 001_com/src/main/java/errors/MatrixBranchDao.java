/*
 * Declares write operations for a QuestionMatrix's branch rows, cell values and BranchMatrix
 * references; insertMatrixRange and insertCellValue take no Connection, and every other method
 * runs on a Connection the caller supplies.
 */
package errors;

import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.Survey2;

import java.sql.Connection;

public interface MatrixBranchDao {
    public void insertBranch(Survey2 survey, QuestionMatrix q, Connection conn) throws SurveyException;

    public void insertMatrix(QuestionMatrix q, Connection conn) throws SurveyException;

    public void insertRow(long id, long langId, Connection conn) throws SurveyException;

    /**
     * The range is given by from and to bounds on both rows and columns, plus a question id and a
     * source id.
     */
    public void insertMatrixRange(int fromRow, int toRow, int fromColumn, int toColumn, long questionId, long sourceId) throws SurveyException;

    /**
     * Addresses one cell by row and column, with the QuestionMatrixCell to store under the id and
     * the source id.
     */
    public void insertCellValue(long id, long sourceId, QuestionMatrixCell answer, int row, int column) throws SurveyException;

    /**
     * insertBranchMatrix and deleteBranchMatrix take the same pair of id and BranchMatrix.
     */
    public void insertBranchMatrix(long id, BranchMatrix branch, Connection conn) throws SurveyException;

    public void deleteBranchMatrix(long id, BranchMatrix branch, Connection conn) throws SurveyException;

    public void deleteMatrix(QuestionMatrix q, Connection conn) throws SurveyException;

    public void removeRows(long questionId, Connection conn) throws SurveyException;

    public void resetRows(long questionId, Connection conn) throws SurveyException;
}
