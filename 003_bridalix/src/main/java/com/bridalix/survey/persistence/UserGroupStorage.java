/*
 * Declares user group storage by long id, with membership edited as (group id, user id) pairs; no
 * call declares a checked exception, and results use raw Hashtable and ArrayList.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.UserGroup;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The store operations that UserGroupDB implements.
 */
public interface UserGroupStorage {
	Hashtable getMembers(long userGroupId);
	void createGroup(UserGroup ug);
	UserGroup loadGroup(long groupId);
	ListItem loadAsListItem(long groupId);
	ArrayList loadAllGroups();
	void deleteGroup(long groupId);
	void updateGroup(UserGroup userGroup);
	void addGroupMember(long userGroupId, long userId);
	void deleteGroupMember(long userGroupId, long userId);
}
