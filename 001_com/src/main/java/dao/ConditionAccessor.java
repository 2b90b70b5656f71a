/*
 * Inserts, reads, updates and deletes ResponseConstraint records on a Connection the caller
 * supplies. get and delete take a single long key, passed as lowerBound.
 */
package dao;

import com.bridalix.survey.business.ResponseConstraint;
import errors.SurveyException;
import java.sql.Connection;

/**
 * Data access (condition accessor); app.survey.store.ConditionDao is the JDBC implementation.
 */
public interface ConditionAccessor {
	void insert(ResponseConstraint item, Connection connection) throws SurveyException;
	void delete(long lowerBound, Connection connection) throws SurveyException;
	ResponseConstraint get(long lowerBound, Connection connection) throws SurveyException;
	void update(ResponseConstraint item, Connection connection) throws SurveyException;
}
