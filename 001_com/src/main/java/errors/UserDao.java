/*
 * Declares persistence of User objects, looked up by long id or by name, plus role assignment;
 * assignUserRole is the only method with a Connection parameter, and the listings return raw
 * ArrayLists.
 */
package errors;

import com.bridalix.survey.business.User;

import java.sql.Connection;
import java.util.ArrayList;

public interface UserDao {
    public ArrayList listUsersOf(long surveyId) throws SurveyException;

    public void saveUser(User u) throws SurveyException;

    public User findUser(long id) throws SurveyException;

    public User findUserByName(String s) throws SurveyException;

    public ArrayList listUsers() throws SurveyException;

    public int countUsers() throws SurveyException;

    public void updateUser(User user) throws SurveyException;

    public void deleteUser(User u) throws SurveyException;

    public void deleteUserById(long id) throws SurveyException;

    /**
     * assignUserRole and assignUser take the same role and id and differ only in the Connection
     * parameter.
     */
    public void assignUserRole(int role, long id, Connection conn) throws SurveyException;

    public void assignUser(int role, long id) throws SurveyException;

    public boolean existsUser(String name) throws SurveyException;
}
