/*
 * Writes rating statistics for one question into the given ReportRatingBean instead of returning
 * them; noAnswerVisible, surveySpecific and surveyId shape which answers count.
 */
package app.survey.store;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import errors.SurveyException;

/**
 * Data access (rating statistics dao); RatingStatisticsLoader is the JDBC implementation.
 */
public interface RatingStatisticsDao {
	void loadRatingStatistics(Question question, ReportRatingBean rating, boolean noAnswerVisible, boolean surveySpecific, long surveyId) throws SurveyException;
}
