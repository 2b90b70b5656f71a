package search;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

import strings.StringTable;

/**
 * Runs searches on the index and converts the hits into {@link SearchResult} objects.
 */
public class LuceneSearcher {
	protected static Logger log = Logger
			.getLogger(StringTable.get(425919));

	public boolean isSearcherAvailable() {
		// Every acquire is paired with a release, even when the result is only tested for null.
		IndexSearcher searcher = LuceneIndex.getInstance().acquireSearcher();
		boolean result = (searcher != null);
		LuceneIndex.getInstance().releaseSearcher(searcher);
		return result;
	}

	/**
	 * Searches the index with a combination of the given queries.
	 * 
	 * @param chain
	 *            set of queries to combine
	 * @param and
	 *            true if all queries must match; false if any may match
	 * @param maxResults
	 *            maximum number of results to return
	 * @return list of {@link SearchResult}
	 * @throws IOException
	 * @throws ParseException
	 */
	public ArrayList search(ArrayList chain, boolean and,
			int maxResults) throws IOException, ParseException {
		ArrayList dummy = new ArrayList();
		IndexSearcher searcher = null;

		try {
			searcher = LuceneIndex.getInstance().acquireSearcher();			
			if (searcher == null)
				return dummy;
			BooleanQuery any = new BooleanQuery();
			for (int i = 0; i < chain.size(); i++) {
				any.add((Query) chain.get(i), (and ? BooleanClause.Occur.MUST
						: BooleanClause.Occur.SHOULD));
			}

			// maxResults caps the number of hits requested from the searcher.
			TopDocs hits = searcher.search(any, maxResults);
			ScoreDoc[] docs = hits.scoreDocs;
			int count = 0;
			for (ScoreDoc sd : docs) {
				Document doc = searcher.doc(sd.doc);
				SearchResult sr = new SearchResult();
				fillResult(doc, sr);
				dummy.add(sr);
				if (maxResults <= ++count)
					break;
			}
		} catch (IOException e) {

			log.error(StringTable.get(425974) + e.getMessage());
			throw e;
		}

		finally {
			// The searcher is released on every path once it has been acquired, including when the
			// search throws.
			if (searcher != null) {
				LuceneIndex.getInstance().releaseSearcher(searcher);
			}
		}

		return dummy;
	}

	private void fillResult(Document doc, SearchResult sr) {
		// return default values for missing fields
		String itemString = getStringField(doc, StringTable.get(424618), null);

		// The ID stays 0 when the stored field is missing or empty. A non-numeric value throws
		// NumberFormatException.
		if (!Utilities.isNullOrEmpty(itemString)) {
			sr.setId(Long.parseLong(itemString));
		}
		sr.setName(getStringField(doc, StringTable.get(425139), null));

		sr.setCategory(getStringField(doc, StringTable.get(424609), null));
		sr.setPath(getStringField(doc, StringTable.get(425150), null));

		sr.setLogin(getStringField(doc, StringTable.get(425064), null));
	}

	private String getStringField(Document doc, String field, String def) {
		// Returns the given default when the document has no such field.
		IndexableField value = doc.getField(field);
		if (value == null)
			return def;
		return value.stringValue();
	}

	private long getLongField(Document doc, String field, long def) {
		IndexableField value = doc.getField(field);
		if (value == null)
			return def;
		return value.numericValue().longValue();
	}

	private int getIntField(Document doc, String field, int def) {
		IndexableField value = doc.getField(field);
		if (value == null)
			return def;
		return value.numericValue().intValue();
	}
}
