/*
 * Declares storage operations for ScheduledTask records, looked up by long id or by name; none of
 * the methods takes a Connection parameter.
 */
package errors;

import com.bridalix.survey.business.ScheduledTask;

public interface FileDao {
    public void saveFile(ScheduledTask file, String name) throws SurveyException;

    /**
     * A lookup by name returns an array, while findFile, which looks up by id, returns a single
     * ScheduledTask.
     */
    public ScheduledTask[] findFilesByName(String name) throws SurveyException;

    public ScheduledTask[] listFiles() throws SurveyException;

    public void updateFile(ScheduledTask file, String s) throws SurveyException;

    public String fileNameOf(long id) throws SurveyException;

    public String fileContentOf(long id) throws SurveyException;

    public void setFileName(long id, String s) throws SurveyException;

    public void insertFile(ScheduledTask file) throws SurveyException;

    public void deleteFileById(long fileId) throws SurveyException;

    public void updateFileName(long id, String s) throws SurveyException;

    public ScheduledTask findFile(long fileId) throws SurveyException;
}
