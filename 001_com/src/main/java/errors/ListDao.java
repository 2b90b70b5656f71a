/*
 * Declares storage of ListItemGroup objects and of the links between a list id and item ids;
 * findListItems returns a Hashtable and listAll returns a raw ArrayList.
 */
package errors;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ListItemGroup;

import java.util.ArrayList;
import java.util.Hashtable;

public interface ListDao {
    public Hashtable findListItems(long listId) throws SurveyException;

    public void saveList(ListItemGroup list) throws SurveyException;

    public ListItemGroup findList(long listId) throws SurveyException;

    public ListItem findListItem(long id) throws SurveyException;

    public ArrayList listAll() throws SurveyException;

    public void deleteList(long listId) throws SurveyException;

    public void updateList(ListItemGroup list) throws SurveyException;

    /**
     * insertListItem and deleteListItem address a link by the pair of list id and item id.
     */
    public void insertListItem(long listId, long itemId) throws SurveyException;

    public void deleteListItem(long listId, long itemId) throws SurveyException;
}
