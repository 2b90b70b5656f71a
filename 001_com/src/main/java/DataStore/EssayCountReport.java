/*
 * Writes essay answer counts for one question into the given ReportCountBean. otherChoice picks
 * the choice to count, and relevantWaveId is paired with relevantWave.
 */
package DataStore;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportCountBean;
import errors.SurveyException;

/**
 * Data access (essay count report); EssayCountLoader is the JDBC implementation.
 */
public interface EssayCountReport {
	void countEssays(Question question, int otherChoice, ReportCountBean countBean, boolean countAllPages, boolean relevantWave, long relevantWaveId) throws SurveyException;
}
