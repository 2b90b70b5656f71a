/*
 * All methods are empty defaults, so an implementation overrides only the events it handles.
 * InviteeExporter calls inviteeExportStarted once per export and then exactly one of
 * inviteeExportComplete or inviteeExportFailed.
 */
package com.bridalix.survey.business.invitation;

/**
 * Told about invitees being used elsewhere: an InviteeExporter reports the start, end and failure
 * of an export (referenceId, the object exported, the file and the reader's class name); reference
 * bookkeeping reports invitees referenced, released or updated. A listener implements the events
 * it needs; the others do nothing.
 */
public interface ReferenceEventListener {
	/**
	 * filePath is the absolute path of the export file and readerClassName is the full class name
	 * of the InviteeRepository in use.
	 */
	default void inviteeExportStarted(long referenceId, long objectId, String filePath, String readerClassName) {
	}

	default void inviteeExportComplete(long referenceId, long objectId, String filePath, String readerClassName) {
	}

	default void inviteeExportFailed(long referenceId, long objectId, String filePath, String readerClassName) {
	}

	default void onInviteeReferenceAdded(long fromId, long endPointId, String endPointListName, String endPointName) {
	}

	default void onInviteeReferenceRemoved(long fromId, long endPointId, String endPointListName, String endPointName) {
	}

	default void onInviteeUpdated(long fromId, long endPointId, String endPointListName, String endPointName) {
	}
}
