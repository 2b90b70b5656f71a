/*
 * Declares user storage: a user is read by id or login, group ids and totals are queried, and
 * permissions are removed by resource type and resource id.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.User2;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * The store operations that UserDB implements.
 */
public interface UserPersistence {
	ArrayList loadUserGroupIds(long userId);
	void createUser(User2 u) throws PersistenceException;
	User2 loadUser(long userId);
	User2 loadUserByLogin(String login) throws PersistenceException;
	ArrayList loadAllUsers();
	int getTotalUserCount();
	boolean isUniqueLogin(String login);
	void updateUser(User2 u) throws PersistenceException;
	void updateCommonInfo(User2 u);
	void deleteUser(long userId) throws PersistenceException;
	void deletePermissionsOfType(int resourceType, long resourceId) throws PersistenceException;
	/**
	 * Unlike deletePermissionsOfType, this one takes the caller's Connection as a third argument.
	 */
	void deletePermissions(int resourceType, long resourceId, Connection con) throws PersistenceException;
}
