/*
 * Keeps PipingDetails in a HashMap keyed by each entry's source name, so lookup, test and removal
 * all go by that name. Adding details whose source name is already present replaces the earlier
 * entry.
 */
package com.bridalix.survey.business;

import java.util.HashMap;

public class PipingDetailsMap {
	HashMap pipingDetailsByKey = new HashMap();

	public void addDetails(PipingDetails details) {
		pipingDetailsByKey.put(details.getSourceName(), details);
	}

	public PipingDetails getDetails(String key) {
		return (PipingDetails)pipingDetailsByKey.get(key);
	}

	public boolean isEmpty() {
		return pipingDetailsByKey.isEmpty();
	}

	public int size() {
		return pipingDetailsByKey.size();
	}

	public boolean hasDetails(String sourceName) {
		return pipingDetailsByKey.containsKey(sourceName);
	}

	public Object removeDetails(String sourceName) {
		return pipingDetailsByKey.remove(sourceName);
	}

	public void clear() {
		pipingDetailsByKey.clear();
	}

	/** Removes the first details found with the given id. */
	public void removeDetailsById(long id) {
		// Scans an array snapshot rather than the live map. The order is HashMap iteration order,
		// so "first" is unspecified when several entries share an id.
		PipingDetails[] all = toArray2();
		for (int i = 0; i < all.length; i++) {
			if (all[i].getSourceId() == id) {
				removeDetails(all[i].getSourceName());
				break;
			}
		}
	}

	public PipingDetails[] toArray2() {
		// Presizing the array to size() lets toArray fill it directly.
		return (PipingDetails[])pipingDetailsByKey.values().toArray(new PipingDetails[pipingDetailsByKey.size()]);
	}
}
