/*
 * Validator records of a question. The read also filters by a context id and type and returns an
 * untyped list, while store, delete and update work by question id; only the read declares
 * PersistenceException.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Validator;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * The store operations that ValidatorDB implements.
 */
public interface ExtrasPersistence {
	ArrayList getValidators(Question question, long contextId, int contextType, Connection con) throws PersistenceException;
	void storeValidators(ArrayList validators, long questionId, Connection con);
	void deleteValidators(long questionId, Connection con);
	void updateValidator(Validator v, long questionId, Connection con);
}
