/*
 * Declares storage of ChartAttributes entries under a long id; insertProgress and updateProgress
 * also take an int index, while saveProgress takes none.
 */
package errors;

import app.report.ChartAttributes;

import java.util.ArrayList;

public interface ProgressDao {
    public void insertProgress(ChartAttributes progress, int index, long id) throws SurveyException;

    public void saveProgress(ChartAttributes progress, long id) throws SurveyException;

    public ArrayList listProgress(long id) throws SurveyException;

    /**
     * Takes a second id in place of a ChartAttributes object.
     */
    public void setProgress(long id, long langId) throws SurveyException;

    public void updateProgress(ChartAttributes progress, int index, long id) throws SurveyException;

    public void deleteProgress(long id) throws SurveyException;
}
