/*
 * Declares versioning operations: one records a SurveyDocument with a commit message, another
 * records an id with one, and a FileVersionBean is read back by id and locale id.
 */
package errors;

import com.bridalix.survey.bean.FileVersionBean;
import app.report.SurveyDocument;

public interface FileVersionDao {
    public void saveFileVersion(SurveyDocument doc, String commitMsg) throws SurveyException;

    public void addFileVersion(long id, String commitMsg) throws SurveyException;

    public void deleteFileVersion(long id) throws SurveyException;

    public FileVersionBean findFileVersion(long id, String localeId) throws SurveyException;
}
