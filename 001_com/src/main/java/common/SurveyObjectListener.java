package common;

/**
 * Marks the question types whose rows are saved, updated and deleted with the survey.
 */
public interface SurveyObjectListener {
}
