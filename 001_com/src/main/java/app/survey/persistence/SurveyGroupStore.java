package app.survey.persistence;

/**
 * The store interface SurveyGroupDao implements; no caller uses a member through this type.
 */
public interface SurveyGroupStore {
}
