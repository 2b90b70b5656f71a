/*
 * Invitee list records by list id. loadListItems takes no argument and returns an untyped list,
 * and no method declares a checked exception.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.invitation.InviteeList;
import java.util.ArrayList;

/**
 * The store operations that InviteeListDb implements.
 */
public interface ListPersistence {
	void createList(InviteeList list);
	InviteeList loadList(long listId);
	ArrayList loadListItems();
	void deleteList(long listId);
	void updateList(InviteeList list);
}
