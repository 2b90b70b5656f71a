/*
 * Declares one bulk import that takes a raw ArrayList and a raw HashMap.
 */
package errors;

import java.util.ArrayList;
import java.util.HashMap;

public interface ImportDao {
    public void importRecords(ArrayList list, HashMap map) throws SurveyException;
}
