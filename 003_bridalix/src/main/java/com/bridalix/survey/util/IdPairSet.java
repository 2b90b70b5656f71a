/*
 * Keeps two separate LongPairList collections, one per kind of pair, both filled in (survey id,
 * report id) order; the getters return the lists themselves, so callers see later additions.
 */
package com.bridalix.survey.util;

/**
 * The (survey id, report id) pairs of reports whose cached data can be deleted: reports declared
 * for deletion, and drill-down reports whose cached files are old.
 */
public class IdPairSet {

	private LongPairList reportPairs = new LongPairList();
	private LongPairList drilldownPairs = new LongPairList();

	public void addReportPair(long surveyId, long reportId) {
		reportPairs.add(surveyId, reportId);
	}

	public void addDrilldownPair(long surveyId, long reportId) {
		drilldownPairs.add(surveyId, reportId);
	}

	public LongPairList getReportPairs() {
		return reportPairs;
	}

	public LongPairList getDrilldownPairs() {
		return drilldownPairs;
	}
}
