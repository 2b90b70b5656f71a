/*
 * loadCatalog returns nothing, so it works by filling the catalog list and the dynamic lookup
 * group map that the caller passes in.
 */
package DataAccess;

import errors.SurveyException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data access (lookup source); SurveyLookup is the JDBC implementation.
 */
public interface LookupSource {
	void loadCatalog(ArrayList catalog, HashMap dynamicLookupGroups) throws SurveyException;
}
