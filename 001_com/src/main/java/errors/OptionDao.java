/*
 * Declares save, find, update and delete of ListItemStore records; find and delete address a
 * record by long id.
 */
package errors;

import com.bridalix.survey.business.ListItemStore;

public interface OptionDao {
    public void save(ListItemStore item) throws SurveyException;

    public ListItemStore find(long id) throws SurveyException;

    public void delete(long id) throws SurveyException;

    public void update(ListItemStore item) throws SurveyException;
}
