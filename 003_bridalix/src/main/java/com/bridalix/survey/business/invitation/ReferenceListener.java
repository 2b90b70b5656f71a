/*
 * All methods are empty defaults, so a listener overrides only what it needs. InviteeImporter
 * calls referenceStarted with the file path as descr and then referenceCompleted in a finally
 * block, so completion is reported even when the import fails.
 */
package com.bridalix.survey.business.invitation;

/**
 * Told when one object (an invitation, an invitee list) starts or stops referring to another, for
 * example while an invitation imports the invitees of a list. A listener implements the events it
 * needs; the others do nothing.
 */
public interface ReferenceListener {
	default void referenceStarted(long referenceId, long objectId, String descr) {
	}

	default void referenceCompleted(long referenceId, long objectId, String descr) {
	}

	default void onListReferenceAdded(long fromId, long endPointId, String endPointName) {
	}

	default void onListReferenceRemoved(long fromId, long endPointId, String endPointName) {
	}
}
