/*
 * Each test fills a User2 held in memory through insertResource with records from the record
 * helper, then asks AccessControl about one resource type and id. The cases cover permission 0 as
 * a wildcard, exact permission matches, lookups that must match both type and id, the super user
 * record, the built-in root folder, the check methods that throw, the sorted id list and
 * revocation.
 */
package com.bridalix.survey.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

/**
 * AccessControl's permission rules on a User2 holding ResourcePermissions records.
 */
public class AccessControlTest {

	/**
	 * Builds one record for a resource type and id with a timestamp; the permission list may be
	 * empty, as it is for the super user record.
	 */
	private static ResourcePermissions record(int type, long id, long timestamp, int... permissions) {
		ResourcePermissions r = new ResourcePermissions();
		r.setResourceType(type);
		r.setResourceId(id);
		r.setTimestamp(timestamp);
		for (int p : permissions)
			r.addPermission(p);
		return r;
	}

	@Test
	public void permissionZeroGrantsEveryAccessType() {
		User2 user = new User2();
		// Permission 0 acts as a wildcard: access types 5 and 17 are both granted though neither
		// was added.
		user.insertResource(record(3, 42L, 1L, 0));
		assertTrue(AccessControl.hasAccess(user, 3, 42L, 5));
		assertTrue(AccessControl.hasAccess(user, 3, 42L, 17));
	}

	@Test
	public void onlyTheHeldAccessTypeIsGranted() {
		User2 user = new User2();
		user.insertResource(record(3, 42L, 1L, 2));
		assertTrue(AccessControl.hasAccess(user, 3, 42L, 2));
		// Only the access type 2 that was added is granted; holding 2 does not cover 5.
		assertFalse(AccessControl.hasAccess(user, 3, 42L, 5));
	}

	@Test
	public void missingRecordRefuses() {
		User2 user = new User2();
		user.insertResource(record(3, 42L, 1L, 0));
		// The only record is on id 42, so id 43 finds nothing to match; a null user is refused,
		// not an exception.
		assertFalse(AccessControl.hasAccess(user, 3, 43L, 1));
		assertFalse(AccessControl.hasAccess(null, 3, 42L, 1));
	}

	@Test
	public void recordOfAnotherResourceTypeRefuses() {
		User2 user = new User2();
		user.insertResource(record(2, 42L, 1L, 0));
		// The lookup key is type and id together: a type 2 record on id 42 grants nothing for type
		// 3 on id 42.
		assertFalse(AccessControl.hasAccess(user, 3, 42L, 1));
		// with records of two types on the same id, each type finds its own record
		user.insertResource(record(3, 42L, 2L, 4));
		// Type 3 now finds its own record holding 4, while type 2 still finds the wildcard record
		// inserted first.
		assertTrue(AccessControl.hasAccess(user, 3, 42L, 4));
		assertFalse(AccessControl.hasAccess(user, 3, 42L, 1));
		assertTrue(AccessControl.hasAccess(user, 2, 42L, 1));
	}

	@Test
	public void superUserIsTheHolderOfRecordZeroZero() {
		User2 plain = new User2();
		plain.insertResource(record(3, 42L, 1L, 0));
		assertFalse(AccessControl.isSuperUser(plain));

		User2 admin = new User2();
		// A record of type 0 on id 0, with no permissions at all, is what makes this user a super
		// user.
		admin.insertResource(record(0, 0L, 1L));
		assertTrue(AccessControl.isSuperUser(admin));
		// a super user needs no record on the resource
		assertTrue(AccessControl.hasAccess(admin, 3, 99L, 7));
	}

	@Test
	public void rootFolderGrantsTypesOneAndEightOnly() {
		User2 user = new User2();
		// No record is inserted, so these grants come from id -2 under type 2 alone; the same id
		// under type 3 gets nothing.
		assertTrue(AccessControl.hasAccess(user, 2, -2L, 1));
		assertTrue(AccessControl.hasAccess(user, 2, -2L, 8));
		assertFalse(AccessControl.hasAccess(user, 2, -2L, 2));
		assertFalse(AccessControl.hasAccess(user, 3, -2L, 1));
	}

	@Test
	public void checkAccessThrowsWhereHasAccessRefuses() throws Exception {
		User2 user = new User2();
		user.insertResource(record(3, 42L, 1L, 2));
		// The held type 2 passes without a throw; the try blocks below expect
		// SurveySecurityException, and fail runs only if nothing was thrown.
		AccessControl.checkAccess(user, 3, 42L, 2);
		try {
			AccessControl.checkAccess(user, 3, 42L, 5);
			fail("access type 5 is not held");
		} catch (SurveySecurityException expected) {
		}
		try {
			AccessControl.checkSuperUser(user);
			fail("not a super user");
		} catch (SurveySecurityException expected) {
		}
	}

	@Test
	public void accessibleIdsOfATypeAtALevel() {
		User2 user = new User2();
		user.insertResource(record(3, 30L, 1L, 4));
		user.insertResource(record(3, 10L, 2L, 0));
		user.insertResource(record(3, 20L, 3L, 2));
		user.insertResource(record(2, 40L, 4L, 0));
		// Worked case: among the type 3 records, 10 has the wildcard and 30 holds 4, while 20
		// holds only 2 and 40 is type 2, so the result is 10 and 30.
		ArrayList ids = AccessControl.listAccessibleResourceIds(user, 3, 4);
		assertEquals(2, ids.size());
		// 10 comes before 30 although 30 was inserted first and has the earlier timestamp, so the
		// list is in ascending id order.
		assertEquals(Long.valueOf(10L), ids.get(0));
		assertEquals(Long.valueOf(30L), ids.get(1));
		// type 10 is looked up as type 3
		assertEquals(ids, AccessControl.listAccessibleResourceIds(user, 10, 4));
	}

	@Test
	public void revokeRemovesOnlyTheRecordOfThatResource() {
		User2 user = new User2();
		user.insertResource(record(3, 42L, 7L, 0));
		user.insertResource(record(3, 43L, 8L, 0));
		// true reports that a record was removed; the second call finds none left and returns
		// false.
		assertTrue(AccessControl.revokeAccess(user, 3, 42L, false));
		assertFalse(AccessControl.hasAccess(user, 3, 42L, 1));
		assertTrue(AccessControl.hasAccess(user, 3, 43L, 1));
		assertFalse(AccessControl.revokeAccess(user, 3, 42L, false));
	}
}
