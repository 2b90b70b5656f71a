package app.survey.store;

/**
 * The store interface QuestionMatrixStore implements; no caller uses a member through this type.
 */
public interface Repository {
}
