/*
 * Declares persistence of file versions: saving one from a report context with a comment, renaming
 * by id, deleting by id and fetching by id, each failing with DataAccessException.
 */
package app.errors;

import com.bridalix.survey.bean.FileVersionBean;
import com.bridalix.survey.business.report.ReportContext;

public abstract interface FileVersionStore
{
	public abstract void saveFileVersion(ReportContext reportContext, String comment)
			throws DataAccessException;

	public abstract void setFileVersionName(long fileVersionId, String comment)
			throws DataAccessException;

	public abstract void deleteFileVersion(long fileVersionId)
			throws DataAccessException;

	public abstract FileVersionBean getFileVersion(long fileVersionId,
			String comment) throws DataAccessException;
}
