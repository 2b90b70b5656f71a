/*
 * Keeps users and their group memberships. Users can be found by id or login, listed in an untyped
 * ArrayList, or counted, and isLoginAvailable lets a caller test a login before insertUser.
 */
package DataStore;

import com.bridalix.survey.business.User;
import errors.SurveyException;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * Data access (user store); app.survey.store.UserDao is the JDBC implementation.
 */
public interface UserStore {
	ArrayList listGroupIds(long userId) throws SurveyException;
	void insertUser(User user) throws SurveyException;
	User findUser(long userId) throws SurveyException;
	User findUserByLogin(String login) throws SurveyException;
	ArrayList listUsers() throws SurveyException;
	int countUsers() throws SurveyException;
	boolean isLoginAvailable(String login) throws SurveyException;
	void saveUser(User user) throws SurveyException;
	void saveUserDetails(User user) throws SurveyException;
	void deleteUser(long userId) throws SurveyException;
	void addMembership(int groupId, long userId) throws SurveyException;
	/**
	 * Same as the two-argument form, but it runs on the caller's Connection so the membership can
	 * join the caller's transaction. Note that groupId is an int while userId is a long.
	 */
	void addMembership(int groupId, long userId, Connection conn) throws SurveyException;
}
