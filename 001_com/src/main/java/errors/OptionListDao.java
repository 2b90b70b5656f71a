/*
 * Declares one call that returns ListItemStore records as an array.
 */
package errors;

import com.bridalix.survey.business.ListItemStore;

public interface OptionListDao {
    public ListItemStore[] listOptions() throws SurveyException;
}
