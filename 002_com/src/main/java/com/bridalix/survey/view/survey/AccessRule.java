package com.bridalix.survey.view.survey;

/**
 * A check run on a respondent before a survey response is taken. Its implementations
 * (InvitationGate, SurveyRecordHandler) name their methods differently, so it declares none.
 */
public interface AccessRule {
}
