/*
 * Opens the index folder that SearchIndexManager reports, anew for every call, and closes it again
 * afterwards. Because nothing stays open, a search sees whatever the index holds at that moment.
 * search joins the given queries into one BooleanQuery and turns the top documents into SearchHit
 * objects, in score order.
 */
package com.bridalix.survey.business.lucene;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Searches the administrators' search index that SearchIndexManager keeps.
 */
public class LuceneSearcher {

	/**
	 * The path is read once when the searcher is created, so a later change in SearchIndexManager
	 * does not reach an existing instance.
	 */
	private final String indexPath = SearchIndexManager.getInstance().getIndexPath();

	/**
	 * True when the index folder holds an index.
	 */
	public boolean isInitialized() {
		// try-with-resources closes the directory on every path; an I/O error reads as "no index"
		// instead of being thrown.
		try (Directory dir = FSDirectory.open(Paths.get(indexPath))) {
			return DirectoryReader.indexExists(dir);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns at most maxHits resources, best matches first. With matchAll every query must match,
	 * otherwise any one of them.
	 */
	public List<SearchHit> search(List<Query> queries, boolean matchAll, int maxHits) throws IOException {
		// An empty query list builds a BooleanQuery with no clauses, which matches no documents,
		// so the result is an empty list.
		BooleanQuery.Builder builder = new BooleanQuery.Builder();
		for (int i = 0; i < queries.size(); i++) {
			// MUST requires every query to match, while with SHOULD any one match is enough and
			// more matches raise the score.
			builder.add(queries.get(i), matchAll ? Occur.MUST : Occur.SHOULD);
		}
		List<SearchHit> hits = new ArrayList<SearchHit>();
		try (Directory dir = FSDirectory.open(Paths.get(indexPath)); DirectoryReader reader = DirectoryReader.open(dir)) {
			IndexSearcher searcher = new IndexSearcher(reader);
			// Lucene needs at least one requested hit, so maxHits 0 or a negative value still asks
			// for one document.
			TopDocs top = searcher.search(builder.build(), Math.max(1, maxHits));
			for (ScoreDoc sd : top.scoreDocs) {
				// The stored fields are loaded while the reader is still open, since the reader is
				// closed when the try block ends.
				hits.add(new SearchHit(searcher.doc(sd.doc)));
			}
		}
		return hits;
	}
}
