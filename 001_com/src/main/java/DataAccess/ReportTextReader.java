/*
 * Fills a ReportTextBean with the text answers to one question instead of returning them. The text
 * can come from the whole question, from one essay field by index, from one matrix cell by column
 * and row, or from one multiple-option choice by index. Every method takes includeOpenResponses,
 * and every method takes respondentId paired with specificRespondentOnly.
 */
package DataAccess;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportTextBean;
import errors.SurveyException;

/**
 * Data access (report text reader); ReportTextLoader is the JDBC implementation.
 */
public interface ReportTextReader {
	void loadEssayText(Question question, int fieldIndex, ReportTextBean essayTextBean, boolean includeOpenResponses, boolean specificRespondentOnly, long respondentId) throws SurveyException;
	void loadFreeText(Question question, ReportTextBean freeTextBean, boolean includeOpenResponses, boolean specificRespondentOnly, long respondentId) throws SurveyException;
	void loadMatrixText(Question question, int columnIndex, int rowIndex, ReportTextBean matrixTextBean, boolean includeOpenResponses, boolean specificRespondentOnly, long respondentId) throws SurveyException;
	void loadMultipleOptionText(Question question, int optionIndex, ReportTextBean multipleOptionTextBean, boolean includeOpenResponses, boolean specificRespondentOnly, long respondentId) throws SurveyException;
}
