/*
 * Wraps one Lucene search result as an immutable value, copying the stored fields of its Document
 * once so callers never read the index document again.
 */
package com.bridalix.survey.business.lucene;

import org.apache.lucene.document.Document;

/**
 * One resource found by LuceneSearcher, read from the stored fields of its index document (see
 * SearchIndexManager).
 */
public class SearchHit {

	private final long id;
	private final String category;
	private final String resourceName;
	private final String path;
	private final String login;

	/**
	 * Fields absent from the document come back null from Document.get; a missing or non-numeric
	 * id makes Long.parseLong throw, so id stays 0.
	 */
	SearchHit(Document doc) {
		long docId = 0;
		try {
			docId = Long.parseLong(doc.get("id"));
		} catch (NumberFormatException e) {
			// an id that is not a number stays 0
		}
		id = docId;
		category = doc.get("category");
		resourceName = doc.get("surveyName");
		path = doc.get("path");
		login = doc.get("login");
	}

	public long getId() {
		return id;
	}

	/** "2" folder, "3" survey, "12" user */
	public String getCategory() {
		return category;
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getPath() {
		return path;
	}

	public String getLogin() {
		return login;
	}
}
